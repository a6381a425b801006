package com.ixlavio.android.ui.v4.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crop view of OncamCropImageActivity. It works on the shared temp.jpg on external storage that
 * the screens fill before they open the crop screen: the picture is shown fitted to the view with
 * a square crop frame that the user drags to move, or drags by a corner to resize. cropAndSave
 * writes the framed part back to the same temp.jpg, which the caller reads on RESULT_OK.
 */
public class CropImageView extends View {

    private static final String TAG = CropImageView.class.getSimpleName();

    private static final String TEMP_FILE_NAME = "temp.jpg";

    /** Smallest frame side, in bitmap pixels. */
    private static final float MIN_CROP_SIDE = 32f;

    /** How close to a corner a touch has to land to resize, in dp. */
    private static final float CORNER_TOUCH_DP = 24f;

    private static final int DRAG_NONE = 0;
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_RESIZE = 2;

    private Bitmap bitmap;
    private File imageFile;

    /** The crop frame, in bitmap coordinates. */
    private final RectF cropRect = new RectF();

    /** Bitmap-to-view mapping of the last draw (fit-center). */
    private float scale = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int dragMode = DRAG_NONE;
    /** The fixed corner while resizing, in bitmap coordinates. */
    private float anchorX, anchorY;
    private float lastX, lastY;
    private float cornerTouchPx;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
        cornerTouchPx = CORNER_TOUCH_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * Loads temp.jpg, sampled down to about the screen size, and puts the largest centred square
     * frame on it. Without a readable picture the view stays empty and cropAndSave writes nothing.
     */
    public void initialize(Activity activity) {
        imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + TEMP_FILE_NAME);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sampleSize = 1;
        // Halve until the longer side fits the screen's longer side.
        while (maxSide > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        try {
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
        } catch (OutOfMemoryError e) {
            Log.ERROR(TAG, "Not enough memory to load the picture to crop");
            bitmap = null;
        }

        if (bitmap == null) {
            Log.ERROR(TAG, "No picture to crop at " + imageFile.getAbsolutePath());
            cropRect.setEmpty();
        } else {
            float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float left = (bitmap.getWidth() - side) / 2f;
            float top = (bitmap.getHeight() - side) / 2f;
            cropRect.set(left, top, left + side, top + side);
        }
        invalidate();
    }

    /**
     * Writes the framed part of the picture back to temp.jpg.
     */
    public void cropAndSave() {
        if (bitmap == null || imageFile == null || cropRect.isEmpty()) {
            Log.ERROR(TAG, "Nothing to crop");
            return;
        }
        Rect area = new Rect(Math.round(cropRect.left), Math.round(cropRect.top),
                Math.round(cropRect.right), Math.round(cropRect.bottom));
        area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        FileOutputStream out = null;
        try {
            Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
            out = new FileOutputStream(imageFile);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            if (cropped != bitmap) {
                cropped.recycle();
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Failed saving the cropped picture: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        offsetX = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        offsetY = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;

        RectF imageArea = new RectF(offsetX, offsetY, offsetX + bitmap.getWidth() * scale,
                offsetY + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, imageArea, bitmapPaint);

        RectF frame = toView(cropRect);
        // Shade the picture outside the frame: above, below, left, right.
        canvas.drawRect(imageArea.left, imageArea.top, imageArea.right, frame.top, shadePaint);
        canvas.drawRect(imageArea.left, frame.bottom, imageArea.right, imageArea.bottom, shadePaint);
        canvas.drawRect(imageArea.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageArea.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    private RectF toView(RectF r) {
        return new RectF(offsetX + r.left * scale, offsetY + r.top * scale,
                offsetX + r.right * scale, offsetY + r.bottom * scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale <= 0f) {
            return super.onTouchEvent(event);
        }
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            float slop = cornerTouchPx / scale;
            dragMode = DRAG_NONE;
            // A touch near a corner resizes around the opposite corner.
            float[][] corners = {
                    {cropRect.left, cropRect.top, cropRect.right, cropRect.bottom},
                    {cropRect.right, cropRect.top, cropRect.left, cropRect.bottom},
                    {cropRect.left, cropRect.bottom, cropRect.right, cropRect.top},
                    {cropRect.right, cropRect.bottom, cropRect.left, cropRect.top}};
            for (float[] c : corners) {
                if (Math.abs(x - c[0]) <= slop && Math.abs(y - c[1]) <= slop) {
                    dragMode = DRAG_RESIZE;
                    anchorX = c[2];
                    anchorY = c[3];
                    break;
                }
            }
            if (dragMode == DRAG_NONE && cropRect.contains(x, y)) {
                dragMode = DRAG_MOVE;
            }
            lastX = x;
            lastY = y;
            return dragMode != DRAG_NONE;
        }
        case MotionEvent.ACTION_MOVE:
            if (dragMode == DRAG_MOVE) {
                moveFrame(x - lastX, y - lastY);
            } else if (dragMode == DRAG_RESIZE) {
                resizeFrame(x, y);
            }
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragMode = DRAG_NONE;
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves the frame, kept inside the picture.
     */
    private void moveFrame(float dx, float dy) {
        dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
        dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    /**
     * Resizes the square frame around the anchor corner towards the touch, kept inside the picture
     * and no smaller than MIN_CROP_SIDE.
     */
    private void resizeFrame(float x, float y) {
        float dirX = x >= anchorX ? 1f : -1f;
        float dirY = y >= anchorY ? 1f : -1f;
        float side = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY));
        float roomX = dirX > 0 ? bitmap.getWidth() - anchorX : anchorX;
        float roomY = dirY > 0 ? bitmap.getHeight() - anchorY : anchorY;
        side = Math.min(side, Math.min(roomX, roomY));
        side = Math.max(side, Math.min(MIN_CROP_SIDE, Math.min(roomX, roomY)));
        float otherX = anchorX + dirX * side;
        float otherY = anchorY + dirY * side;
        cropRect.set(Math.min(anchorX, otherX), Math.min(anchorY, otherY),
                Math.max(anchorX, otherX), Math.max(anchorY, otherY));
    }
}
