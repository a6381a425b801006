/*
 * Shows a round badge whose image is a bitmap built in code: a border drawable, a tinted inner
 * drawable centred on it, and text drawn on top. The decoded drawables, the bitmap Paint and the
 * Canvas are static, so all instances share one cache tied to the last resource ids decoded.
 * setColor, setColorAndDrawables and setText each rebuild the whole image.
 */
package tyrantgit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StreamPointView extends ImageView {

	/**
	 * Shared by every instance; its colour filter is set for the inner image and cleared
	 * afterwards so the next border is drawn untinted.
	 */
	private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private static final Canvas sCanvas = new Canvas();
	private static Bitmap sHeart;
	private static Bitmap sHeartBorder;
	/**
	 * Resource ids the cached bitmaps were decoded from; createHeart compares them with this
	 * view's ids to decide whether to decode again.
	 */
	private static int sHeartResId;
	private static int sHeartBorderResId;

	/**
	 * Both ids default to the same drawable, so unless changed the border and the inner image are
	 * the same picture.
	 */
	private int mHeartResId = (R.drawable.ic_round);
	private int mHeartBorderResId = (R.drawable.ic_round);
	/**
	 * Per-instance text paint, configured by setText and used only for the text layer.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";

	public StreamPointView(Context context) {
		super(context);
	}

	public StreamPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StreamPointView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setColor(int color) {
		final Bitmap heart = createHeart(color);
		setImageDrawable(new BitmapDrawable(getResources(), heart));
	}

	public void setColorAndDrawables(int color, int resId,
			int borderResId) {

		// Dropping the cached bitmaps forces createHeart to decode the new resources.
		if (resId != mHeartResId) {
			sHeart = null;
		}
		if (borderResId != mHeartBorderResId) {
			sHeartBorder = null;
		}
		mHeartResId = resId;
		mHeartBorderResId = borderResId;

		setColor(color);
	}

	/**
	 * Create a heart bitmap with the color.
	 *
	 * @param color the color of the heart
	 * @return Bitmap of heart, or null if the bitmap could not be allocated
	 */
	public Bitmap createHeart(int color) {
		if (sHeart == null || sHeartResId != mHeartResId) {
			sHeart = BitmapFactory.decodeResource(getResources(), mHeartResId);
			sHeartResId = mHeartResId;
		}
		if (sHeartBorder == null || sHeartBorderResId != mHeartBorderResId) {
			sHeartBorder = BitmapFactory.decodeResource(getResources(), mHeartBorderResId);
			sHeartBorderResId = mHeartBorderResId;
		}
		final Bitmap heart = sHeart;
		final Bitmap heartBorder = sHeartBorder;
		// The output bitmap takes the border's size, so the border is drawn at its full size and
		// the inner image is centred inside it.
		final Bitmap bitmap = createBitmapSafely(heartBorder.getWidth(), heartBorder.getHeight());
		if (bitmap != null) {
			final Canvas canvas = sCanvas;
			canvas.setBitmap(bitmap);

			final Paint paint = sPaint;
			canvas.drawBitmap(heartBorder, 0, 0, paint);
			// SRC_ATOP keeps the inner image's alpha but replaces its colour, so only its opaque
			// pixels are tinted.
			paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			// Centres the inner image on the border; a 100x100 border with an 80x80 image draws it
			// at (10, 10).
			canvas.drawBitmap(heart, (heartBorder.getWidth() - heart.getWidth()) / 2.0f,
					(heartBorder.getHeight() - heart.getHeight()) / 2.0f, paint);

			// The text given to setText, empty until it is first called.
			drawText(canvas, this.paint, text);

			paint.setColorFilter(null);
			// Detaches the bitmap from the shared canvas so the next call can attach its own.
			canvas.setBitmap(null);
		}
		return bitmap;
	}

	/**
	 * Returns null instead of throwing when the allocation runs out of memory.
	 */
	private static Bitmap createBitmapSafely(int width, int height) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void setText(String text,int textColor,int color) {
		// Text is drawn only when the bitmap is rebuilt, so this method ends by calling setColor
		// once the text and paint are set.
		this.text = text;

		int textSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
		paint.setAntiAlias(true);

		paint.setDither(true);
		paint.setTextSize(textSize);
		paint.setColor(textColor);

		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// 居中绘制
		paint.setTextAlign(Paint.Align.CENTER);

		setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * 绘制文字到画布水平居中、三分之二高度处
	 *
	 * @param canvas 画布
	 * @param paint  文字画笔
	 * @param text   文字
	 */
	public static void drawText(Canvas canvas, Paint paint, String text) {
		// The bounds are measured into rect but the position comes only from the canvas size;
		// integer division makes a height of 100 give 100/3*2 = 66.
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		// Y坐标为画布高度的三分之二
		int yPos = canvas.getHeight()/3*2;
		// X坐标为画布宽度 / 2，配合居中对齐将文字画在水平中间
		canvas.drawText(text, canvas.getWidth() / 2, yPos, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}
}
