/*
 * A filled circle with a movable center, a changeable radius, a fixed colour type and a fixed slot
 * id. draw sets the paint to fill, picks a colour from the type and paints the circle at its
 * current center and radius. The position type is only stored here; LoaderView reads it to decide
 * where each center goes.
 */
package com.example.circleloader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Circle {

    /**
     * Slot ids that LoaderView.updateCenters compares against; they are only matched, never used
     * in arithmetic.
     */
    public static final int POSITION_TOP_LARGE = 2;
    public static final int POSITION_LEFT_LARGE = 3;
    public static final int POSITION_RIGHT_LARGE = 4;
    public static final int POSITION_BOTTOM_SMALL = 6;
    public static final int POSITION_LEFT_SMALL = 7;
    public static final int POSITION_RIGHT_SMALL = 8;

    /**
     * Base radii in pixels. LoaderView.updateRadius shrinks them to about 45 and 35 midway through
     * each pulse, then brings them back.
     */
    public static final int CIRCLE_RADIUS_SMALL = 50;
    public static final int CIRCLE_RADIUS_LARGE = 70;

    /**
     * The type picks the colour in draw and the radius in updateRadius. CIRCLE_TYPE_SMALL has the
     * same value as POSITION_BOTTOM_SMALL, but the two are compared against different fields.
     */
    public static final int CIRCLE_TYPE_LARGE = 5;
    public static final int CIRCLE_TYPE_SMALL = 6;

    private int radius;
    private int positionType;

    private int centerX;
    private int centerY;

    private int type;

    public Circle(int centerX, int centerY, int radius, int type, int positionType) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.type = type;
        this.positionType = positionType;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getRadius() {
        return radius;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * The fill style is set on every call because one paint is shared by all circles. The type's
     * colour overrides whatever the caller set, and a type with no case here keeps the paint's
     * previous colour.
     */
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        switch (type) {
            case CIRCLE_TYPE_LARGE: {
                paint.setColor(Color.parseColor("#ffD800"));
            } break;
            case CIRCLE_TYPE_SMALL: {
                paint.setColor(Color.parseColor("#00aff0"));
            } break;
        }
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    public int getType() {
        return type;
    }

    public int getPositionType() {
        return positionType;
    }

    /**
     * Called by updateCenters on every animation frame; the radius is left unchanged.
     */
    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

}
