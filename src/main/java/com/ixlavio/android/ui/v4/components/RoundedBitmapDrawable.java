package com.ixlavio.android.ui.v4.components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap into a circle: the bitmap is scaled to width x height and clipped to the oval
 * that lies margin pixels inside that box. A border of borderWidth pixels is drawn around the
 * circle when a border color is given.
 */
public class RoundedBitmapDrawable extends Drawable {

    private final int width;
    private final int height;
    private final int margin;
    private final int borderWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint;
    private final BitmapShader shader;
    private final Bitmap bitmap;
    private final RectF oval = new RectF();

    public RoundedBitmapDrawable(Bitmap bitmap, int width, int height, int margin, int borderWidth, Integer borderColor) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.borderWidth = borderWidth;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        if (borderColor != null && borderWidth > 0) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
        } else {
            borderPaint = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float w = getBounds().width() > 0 ? getBounds().width() : width;
        float h = getBounds().height() > 0 ? getBounds().height() : height;
        Matrix matrix = new Matrix();
        matrix.setScale(w / bitmap.getWidth(), h / bitmap.getHeight());
        matrix.postTranslate(getBounds().left, getBounds().top);
        shader.setLocalMatrix(matrix);
        float scaledMargin = margin * w / width;
        oval.set(getBounds().left + scaledMargin, getBounds().top + scaledMargin,
                getBounds().left + w - scaledMargin, getBounds().top + h - scaledMargin);
        canvas.drawOval(oval, paint);
        if (borderPaint != null) {
            float half = borderWidth / 2f;
            oval.inset(half, half);
            canvas.drawOval(oval, borderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
