package com.ixlavio.android.ui.v4;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits on one line within the view width
 * minus padding. It never grows past the size it had when it was constructed.
 */
public class AutoResizeTextView extends TextView {
  private Paint paint;
  private float originalTextSize;

  public AutoResizeTextView(Context context) {
      super(context);
      init();
  }
  public AutoResizeTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
  }

  private void init() {
      paint = new Paint();
      paint.set(this.getPaint());
      // The size is captured once, at construction. Every resize starts from this value, so the
      // setTextSize calls made here never lower the upper bound.
      originalTextSize = this.getTextSize();
  }

  /**
   * Shrinks the text size until the text fits in the specified width
   * @param text the text to fit
   * @param width the available width, nothing is done if it is 0
   */
  private void resizeText(String text, int width) {
      // Don't do anything if there is no width or no text
      if (width <= 0 || text.isEmpty()) {
          return;
      }

      // Get the available space without overflowing the view
      int availableSpace = width - getPaddingLeft() - getPaddingRight();
      if (availableSpace <= 2) {
          return;
      }

      // Restore the original text size
      paint.set(this.getPaint());
      // Copying the view's paint keeps the typeface and flags, so measurements match what will be
      // drawn. Only the size is reset.
      paint.setTextSize(originalTextSize);

      float textWidth = paint.measureText(text);
      // Check if it fits on the available space
      if(textWidth <= availableSpace) {
          // It does, set the textSize to the original number
          this.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
      } else {
          // It doesn't, search for the largest size that fits
          float top = originalTextSize;
          // Binary search between a 2 px floor and the original size. It stops once the gap is 0.5
          // px or less: from 40 px that takes about 7 halvings. bottom is either the floor or a
          // size measured narrower than the space.
          float bottom = 2;
          float middle;
          // Check iteratively the best size dividing by two 
          while (top - bottom > 0.5f) {
              middle = (top + bottom) / 2;

              paint.setTextSize(middle);

              // Set it up for the next iteration
              if (paint.measureText(text) >= availableSpace) {
                  top = middle;
              } else {
                  bottom = middle;
              }
          }
          this.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottom);
      }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // When the spec is UNSPECIFIED its size can be 0, so the width measured by the superclass is used.
      int parentWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
              ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
      int height = getMeasuredHeight();
      resizeText(getText().toString(), parentWidth);
      setMeasuredDimension(parentWidth, height);
  }

  @Override
  protected void onTextChanged(final CharSequence text, final int start,
          final int before, final int after) {
      // getWidth() is 0 before the first layout. The resize then waits for onMeasure or
      // onSizeChanged.
      resizeText(text.toString(), getWidth());
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
      if(width != oldwidth || height != oldheight) {
          resizeText(getText().toString(), width);
      }
  }
}
