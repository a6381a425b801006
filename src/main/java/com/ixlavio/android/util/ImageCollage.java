/*
 * Composes collage bitmaps from lists of bitmaps in two ways. drawCollage makes a 660-pixel white
 * square and, by the number of bitmaps capped at six, calls one of the fixed layout helpers, which
 * scale each source into a cell and keep a gap of twice SPACING between neighbours. drawGrid makes
 * a 210-pixel square using CollageLoader's gapped layout and centered crops. joinHorizontal places
 * two bitmaps side by side.
 */
package com.ixlavio.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Image Collage
 * <p/>
 * Usage:
 * Bitmap bitmap = ImageCollage.drawCollage(bitmaps);
 * imageView.setImageBitmap(bitmap);
 * <p/>
 */
public class ImageCollage {
    // sqrt(pow(660, 2) / 2)
    public static final int CANVAS_SIDE = (int) Math.sqrt(217800.0);
    /**
     * Resolved once, when the class loads, from the application's dimension resource, so the
     * application context must be available by then.
     */
    public static final int SPACING = OncamApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
    /**
     * Cell sizes are fractions of the 660-pixel canvas: 440 is two thirds, 330 a half, 220 a third
     * and 165 a quarter.
     */
    public static final int MEDIUM_SIZE = 440;
    public static final int LARGE_SIZE = 660;
    public static final int SMALL_SIZE = 330;
    public static final int XSMALL_SIZE = 220;
    public static final int TINY_SIZE = 165;
    /**
     * The most bitmaps drawCollage draws.
     */
    public static final int MAX_CELLS = 6;

    /**
     * Draw the single bitmap with with fill mode
     *
     * @param canvasToDraw Canvas
     * @param bitmapToDraw Bitmap
     * @param shiftY       int
     * @return the canvas
     */
    public static Canvas drawSingle(Canvas canvasToDraw, Bitmap bitmapToDraw, int shiftY) {
        // Stretches the bitmap to 660x660 without filtering, ignoring its aspect ratio.
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(bitmapToDraw, LARGE_SIZE, LARGE_SIZE, false), 0, shiftY, null);
        return canvasToDraw;
    }

    /**
     * Draw the sparse bitmaps with with fill mode
     *
     * @param canvasToDraw Canvas
     * @param listToDraw   ArrayList
     * @param index        int
     * @param shiftY       int
     * @return the canvas
     */
    public static Canvas drawPair(Canvas canvasToDraw, ArrayList<Bitmap> listToDraw, int index, int shiftY) {
        int bitmapWidth = listToDraw.get(index).getWidth();
        int bitmapHeight = listToDraw.get(index).getHeight();
        // Crops a centered 330x660 strip; the source must be at least 330 wide and 660 tall, or
        // the crop falls outside it and createBitmap throws. A 660x660 source gives left 165, top
        // 0.
        int left = (bitmapWidth - SMALL_SIZE) / 2;
        int top = (bitmapHeight - LARGE_SIZE) / 2;
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(
                Bitmap.createBitmap(listToDraw.get(index), left, top, SMALL_SIZE, LARGE_SIZE),
                SMALL_SIZE - SPACING,
                LARGE_SIZE, false), 0, shiftY, null);

        bitmapWidth = listToDraw.get(index + 1).getWidth();
        bitmapHeight = listToDraw.get(index + 1).getHeight();
        left = (bitmapWidth - SMALL_SIZE) / 2;
        top = (bitmapHeight - LARGE_SIZE) / 2;
        // The second half starts at 330 + SPACING while the first ends at 330 - SPACING, leaving a
        // gap of twice SPACING.
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(
                Bitmap.createBitmap(listToDraw.get(index + 1), left, top, SMALL_SIZE, LARGE_SIZE),
                SMALL_SIZE - SPACING,
                LARGE_SIZE, false), SMALL_SIZE + SPACING, shiftY, null);
        return canvasToDraw;
    }

    /**
     * Draw the sparse triple bitmap with with fill mode
     *
     * @param canvasToDraw Canvas
     * @param listToDraw   ArrayList
     * @param index        int
     * @param shiftY       int
     * @return the canvas
     */
    public static Canvas drawTriple(Canvas canvasToDraw, ArrayList<Bitmap> listToDraw, int index, int shiftY) {
        int bitmapWidth = listToDraw.get(index).getWidth();
        int bitmapHeight = listToDraw.get(index).getHeight();
        int left = (bitmapWidth - SMALL_SIZE) / 2;
        int top = (bitmapHeight - LARGE_SIZE) / 2;
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(
                Bitmap.createBitmap(listToDraw.get(index), left, top, SMALL_SIZE, LARGE_SIZE),
                SMALL_SIZE - SPACING,
                LARGE_SIZE, false), 0, shiftY, null);

        // The right column holds two squares of side 330 - SPACING, the lower one starting at 330
        // + SPACING, so both end at 660.
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 1),
                SMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), SMALL_SIZE + SPACING, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 2),
                SMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), SMALL_SIZE + SPACING, SMALL_SIZE + shiftY + SPACING, null);

        return canvasToDraw;
    }

    /**
     * Draw the sparse quad bitmaps with with fill mode
     *
     * @param canvasToDraw Canvas
     * @param listToDraw   ArrayList
     * @param index        int
     * @param shiftY       int
     * @return the canvas
     */
    public static Canvas drawQuad(Canvas canvasToDraw, ArrayList<Bitmap> listToDraw, int index, int shiftY) {
        // Four squares of side 330 - SPACING in a 2x2 grid, rows and columns starting at 0 and 330
        // + SPACING.
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index),
                SMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), 0, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 1),
                SMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), SMALL_SIZE + SPACING, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 2),
                SMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), 0, SMALL_SIZE + shiftY + SPACING, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 3),
                SMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), SMALL_SIZE + SPACING, SMALL_SIZE + shiftY + SPACING, null);

        return canvasToDraw;
    }

    /**
     * Draw the sparse quadrate bitmaps with with fill mode
     *
     * @param canvasToDraw Canvas
     * @param listToDraw   ArrayList
     * @param index        int
     * @param shiftY       int
     * @return the canvas
     */
    public static Canvas drawQuint(Canvas canvasToDraw, ArrayList<Bitmap> listToDraw, int index, int shiftY) {
        // A left column 220 - SPACING wide and 660 - SPACING tall, then a 2x2 block of (220 -
        // SPACING) x (330 - SPACING) cells with columns at 220 + SPACING and 440 + SPACING.
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index),
                XSMALL_SIZE - SPACING, LARGE_SIZE - SPACING, false), 0, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 1),
                XSMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), XSMALL_SIZE + SPACING, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 2),
                XSMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), XSMALL_SIZE + XSMALL_SIZE + SPACING, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 3),
                XSMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), XSMALL_SIZE + SPACING, SMALL_SIZE + shiftY + SPACING, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 4),
                XSMALL_SIZE - SPACING, SMALL_SIZE - SPACING, false), XSMALL_SIZE + XSMALL_SIZE + SPACING, SMALL_SIZE + shiftY + SPACING, null);

        return canvasToDraw;
    }

    /**
     * Draw the sparse quadrate bitmaps with with fill mode
     *
     * @param canvasToDraw Canvas
     * @param listToDraw   ArrayList
     * @param index        int
     * @param shiftY       int
     * @return the canvas
     */
    public static Canvas drawSix(Canvas canvasToDraw, ArrayList<Bitmap> listToDraw, int index, int shiftY) {
        // Two columns by three rows of (330 - SPACING) x (220 - SPACING) cells; rows start at 0,
        // 220 + SPACING and 440 + SPACING, so the last ends at 660.
        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index),
                SMALL_SIZE - SPACING, XSMALL_SIZE - SPACING, false), 0, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 1),
                SMALL_SIZE - SPACING, XSMALL_SIZE - SPACING, false), SMALL_SIZE + SPACING, shiftY, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 2),
                SMALL_SIZE - SPACING, XSMALL_SIZE - SPACING, false), 0, XSMALL_SIZE + shiftY + SPACING, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 3),
                SMALL_SIZE - SPACING, XSMALL_SIZE - SPACING, false), SMALL_SIZE + SPACING, XSMALL_SIZE + shiftY + SPACING, null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 4),
                SMALL_SIZE - SPACING, XSMALL_SIZE - SPACING, false),
                0,
                XSMALL_SIZE + shiftY + SPACING + XSMALL_SIZE,
                null);

        canvasToDraw.drawBitmap(Bitmap.createScaledBitmap(listToDraw.get(index + 5),
                SMALL_SIZE - SPACING,
                XSMALL_SIZE - SPACING, false), SMALL_SIZE + SPACING, XSMALL_SIZE + shiftY + SPACING + XSMALL_SIZE, null);
        return canvasToDraw;
    }

    /**
     * Draw the sparse quadrate bitmap with with fill mode
     *
     * @param listToDraw ArrayList
     * @return the collage bitmap
     */
    static public Bitmap drawCollage(ArrayList<Bitmap> listToDraw) {

        Bitmap composite = Bitmap.createBitmap(LARGE_SIZE, LARGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composite);
        canvas.drawColor(Color.WHITE);

        // Only the first six bitmaps are used when more are given.
        int bitmapCount = listToDraw.size() < MAX_CELLS ? listToDraw.size() : MAX_CELLS;

        // Maximum allowable is 6
        if (bitmapCount == 6) {
            drawSix(canvas, listToDraw, 0, 0);
        } else if (bitmapCount == 5) {
            drawQuint(canvas, listToDraw, 0, 0);
        } else if (bitmapCount == 4) {
            drawQuad(canvas, listToDraw, 0, 0);
        } else if (bitmapCount == 3) {
            drawTriple(canvas, listToDraw, 0, 0);
        } else if (bitmapCount == 2) {
            drawPair(canvas, listToDraw, 0, 0);
        } else {
            // Zero or one bitmap ends here, and an empty list makes get(0) throw.
            drawSingle(canvas, listToDraw.get(0), 0);
        }
        return composite;
    }

    /**
     * Joint the two bitmap with with flat modes
     *
     * @param list ArrayList
     * @return the Joint bitmap
     */
    static public Bitmap joinHorizontal(ArrayList<Bitmap> list) {
        Bitmap bitmapFirst = list.get(0);
        Bitmap bitmapLast = list.get(1);
        // Width is the sum of both widths and height is the first bitmap's; a taller second bitmap
        // is cut off at the bottom and a shorter one leaves white below it. Only the first two
        // list entries are used.
        Bitmap bitmpaJointed = Bitmap.createBitmap(
                bitmapFirst.getWidth() + bitmapLast.getWidth(),
                bitmapFirst.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas finalCanvas = new Canvas(bitmpaJointed);
        finalCanvas.drawColor(Color.WHITE);
        finalCanvas.drawBitmap(bitmapFirst, 0f, 0f, null);
        finalCanvas.drawBitmap(bitmapLast, bitmapFirst.getWidth(), 0f, null);
        return bitmpaJointed;
    }

    public static Bitmap drawGrid(List<Bitmap> bitmaps){
        final int COLLAGE_SIZE = 210;
        Bitmap composite = Bitmap.createBitmap(COLLAGE_SIZE, COLLAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composite);
        canvas.drawColor(Color.WHITE);

        final int imageCount = bitmaps.size();
        // Uses CollageLoader's static gapped layout, so the list must hold at most six bitmaps; a
        // null entry leaves its cell white.
        List<Rect> layoutRects = CollageLoader.layoutRects(imageCount);
        for (int i = 0; i < imageCount ; i++){
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap != null){
                Rect rect = layoutRects.get(i);
                rect = CollageLoader.fitRect(rect, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, rect, layoutRects.get(i), null);
            }
        }
        return composite;
    }

}
