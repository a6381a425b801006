/*
 * A square View that holds six dots around its center, large and small alternating every 60
 * degrees, and paints them each frame. CircleAnimator calls updateCenters to slide all the dots
 * along their rays to a given distance and updateRadius to resize them by type. Both methods
 * change the Circle objects in place and invalidate, and onDraw only paints the list. The ring
 * radius is a quarter of the display width and is fixed at construction. Attaching the view starts
 * the animator and detaching stops it.
 */
package com.example.circleloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LoaderView extends View {

    private Paint mPaint = new Paint();

    /**
     * Filled once by the first updateCenters call; after that its six entries are moved and
     * resized in place.
     */
    private ArrayList<Circle> mCircleList;

    private CircleAnimator mAnimator;

    /**
     * The rest distance from the view center to each dot center, for example 270 px on a display
     * 1080 px wide.
     */
    private int radius;

    private int mCenterX;
    private int mCenterY;

    public LoaderView(Context context) {
        this(context, null);
    }

    public LoaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint.setColor(Color.MAGENTA);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeWidth(10f);

        mCircleList = new ArrayList<Circle>();

        // This reads the whole display's metrics rather than this view's size, because the size is
        // decided here before any layout takes place.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        radius = metrics.widthPixels / 2 / 2;
        mAnimator = new CircleAnimator(this, radius);

        // The side length fits the ring, a full large dot on each side, plus 10 px. A radius of
        // 270 gives 540 + 140 + 10 = 690, so mCenterX and mCenterY are both 345.
        int width = radius * 2 + Circle.CIRCLE_RADIUS_LARGE * 2 + 10;
        int height = radius * 2 + Circle.CIRCLE_RADIUS_LARGE * 2 + 10;

        // Fixed-size params of the RelativeLayout type; LoaderViewContainer adds this view without
        // params of its own.
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        mCenterX = width / 2;
        mCenterY = height / 2;

        // mCircleList is still empty at this point, so this call creates the six dots instead of
        // moving them.
        updateCenters(radius);
    }

    public void updateCenters(float radius) {
        // spaceX = r·sin60 and spaceY = r·cos60 place the side dots 30° above and below
        // horizontal. With r at 270, spaceX is about 233.8 and spaceY is 135, each truncated to an
        // int when applied.
        float spaceX = (float) (radius * Math.sin(Math.toRadians(60.0)));
        float spaceY = (float) (radius * Math.cos(Math.toRadians(60.0)));

        // An empty list means this is the first call; the else branch builds the dots at the
        // current distance.
        if(mCircleList != null && mCircleList.size() != 0) {
            for(Circle circle : mCircleList) {
                // Only the position type decides a dot's offset, so a distance of 0 stacks all six
                // dots on the view center.
                switch(circle.getPositionType()) {
                    case Circle.POSITION_LEFT_LARGE: {
                        circle.setCenter((int)(mCenterX - spaceX), (int)(mCenterY + spaceY));
                    } break;
                    case Circle.POSITION_RIGHT_LARGE: {
                        circle.setCenter((int)(mCenterX + spaceX), (int)(mCenterY + spaceY));
                    } break;
                    case Circle.POSITION_TOP_LARGE: {
                        circle.setCenter(mCenterX, (int)(mCenterY - radius));
                    } break;
                    case Circle.POSITION_BOTTOM_SMALL: {
                        circle.setCenter(mCenterX, (int)(mCenterY + radius));
                    } break;
                    case Circle.POSITION_LEFT_SMALL: {
                        circle.setCenter((int)(mCenterX - spaceX), (int)(mCenterY - spaceY));
                    } break;
                    case Circle.POSITION_RIGHT_SMALL: {
                        circle.setCenter((int)(mCenterX + spaceX), (int)(mCenterY - spaceY));
                    } break;
                }
            }
        } else {
            // Large dots start at radius 70 and small dots at 50, taken from the constants passed
            // to Circle.
            mCircleList = new ArrayList<Circle>();
            mCircleList.add(new Circle(mCenterX, (int)(mCenterY - radius), Circle.CIRCLE_RADIUS_LARGE, Circle.CIRCLE_TYPE_LARGE, Circle.POSITION_TOP_LARGE));
            mCircleList.add(new Circle(mCenterX, (int)(mCenterY + radius), Circle.CIRCLE_RADIUS_SMALL, Circle.CIRCLE_TYPE_SMALL, Circle.POSITION_BOTTOM_SMALL));

            mCircleList.add(new Circle((int)(mCenterX + spaceX), (int)(mCenterY + spaceY), Circle.CIRCLE_RADIUS_LARGE, Circle.CIRCLE_TYPE_LARGE, Circle.POSITION_RIGHT_LARGE));
            mCircleList.add(new Circle((int)(mCenterX + spaceX), (int)(mCenterY - spaceY), Circle.CIRCLE_RADIUS_SMALL, Circle.CIRCLE_TYPE_SMALL, Circle.POSITION_RIGHT_SMALL));

            mCircleList.add(new Circle((int)(mCenterX - spaceX), (int)(mCenterY + spaceY), Circle.CIRCLE_RADIUS_LARGE, Circle.CIRCLE_TYPE_LARGE, Circle.POSITION_LEFT_LARGE));
            mCircleList.add(new Circle((int)(mCenterX - spaceX), (int)(mCenterY - spaceY), Circle.CIRCLE_RADIUS_SMALL, Circle.CIRCLE_TYPE_SMALL, Circle.POSITION_LEFT_SMALL));
        }

        invalidate();
    }

    /**
     * Large dots lose 50 px per unit of fraction and small dots lose 30 px, reaching their minimum
     * at 0.5 and then growing back. A fraction of 0.25 gives 57 and 42, and 0.75 gives the same.
     */
    public void updateRadius(float fraction) {
        int largeCircleRadius = 0;
        int smallCircleRadius = 0;
        // Circles shrink during the first half of the cycle and grow back during the second half
        if(fraction < 0.5) {
            largeCircleRadius = (int)(Circle.CIRCLE_RADIUS_LARGE - (50 * fraction));
            smallCircleRadius = (int)(Circle.CIRCLE_RADIUS_SMALL - (30 * fraction));
        } else if(fraction >= 0.5) {
            float overHalf = (float)(fraction - 0.5);
            largeCircleRadius = (int)(Circle.CIRCLE_RADIUS_LARGE - (50 * 0.5) + (50 * overHalf));
            smallCircleRadius = (int)((overHalf * 30) + (Circle.CIRCLE_RADIUS_SMALL - (30 * 0.5)));
        }

        // The radius is set by type, so all dots of one size stay in step whatever their position.
        for(Circle circle : mCircleList) {
            switch (circle.getType()) {
                case Circle.CIRCLE_TYPE_LARGE: {
                    circle.setRadius(largeCircleRadius);
                } break;

                case Circle.CIRCLE_TYPE_SMALL: {
                    circle.setRadius(smallCircleRadius);
                } break;
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No geometry is computed here; it paints whatever state the last update left.
        super.onDraw(canvas);
        for(Circle circle : mCircleList) {
            circle.draw(canvas, mPaint);
        }
    }

    /**
     * Hands off to the animator, whose first inward leg begins 1000 ms later.
     */
    public void startCircleAnimation() {
        mAnimator.startAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // starts over what a detach stopped; a cycle already pending is dropped first
        mAnimator.stopAnimation();
        mAnimator.startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This also cancels the pulse, so attaching again creates it anew.
        mAnimator.stopAnimation();
    }
}
