/*
 * An HSV color picker with two panels: hue and saturation across the upper two thirds, and a value
 * strip below. A touch moves the tracker of the panel where the gesture began, then reports the
 * new color to the registered listener and redraws. updateColorValue sets all three components
 * from outside without notifying the listener. The panel rectangles and the hue and saturation
 * shaders are built on the first draw and reused afterwards, and touch handling reads those
 * rectangles, so it relies on a draw having happened.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.DrawHelper;

public class ColorPickerView extends View {

    private int padding;
    private Paint mHuePaint = null;
    private Paint mSatPaint = null;
    private Paint mHueSatTrackerPaint;
    private Paint mHueSatTrackerFillPaint;
    private Paint mValTrackerPaint;
    private Paint mValTrackerFillPaint;
    private float mDensity = 1f;
    /**
     * Tracker sizes are given in dp here and multiplied by the screen density once in init, which
     * runs once per instance.
     */
    private float PALETTE_CIRCLE_TRACKER_RADIUS = 10f;
    private float TRIANGLE_TRACKER_OFFSET = 2f;
    /**
     * The current color as HSV: hue in degrees from 0 to 360, saturation and value from 0 to 1. It
     * starts at pure red at full brightness.
     */
    private float mHue = 0f;
    private float mSat = 1f;
    private float mVal = 1f;
    /**
     * Where the current gesture began; its panel decides which component the gesture edits. Null
     * means no gesture is active.
     */
    private Point mStartTouchPoint = null;
    private RectF mHueSatRect;
    private RectF mValRect;
    private OnColorChangedListener mListener;

    public ColorPickerView(Context context) {
        super(context);
        init(context);
    }

    public ColorPickerView(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPickerView(final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        padding = DrawHelper.getInstance(context).convertPixelFromDp(10);

        mDensity = getContext().getResources().getDisplayMetrics().density;
        PALETTE_CIRCLE_TRACKER_RADIUS *= mDensity;
        TRIANGLE_TRACKER_OFFSET *= mDensity;

        initPaintTools();

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void initPaintTools() {
        mHueSatTrackerPaint = new Paint();
        mHueSatTrackerFillPaint = new Paint();
        mValTrackerPaint = new Paint();
        mValTrackerFillPaint = new Paint();

        mHueSatTrackerPaint.setStyle(Paint.Style.STROKE);
        mHueSatTrackerPaint.setStrokeWidth(2f * mDensity);
        mHueSatTrackerPaint.setAntiAlias(true);
        mHueSatTrackerFillPaint.setStyle(Paint.Style.FILL);

        mValTrackerPaint.setColor(getResources().getColor(R.color.gray_primary_light));
        mValTrackerPaint.setStyle(Paint.Style.STROKE);
        mValTrackerPaint.setStrokeWidth(2f * mDensity);
        mValTrackerPaint.setAntiAlias(true);
        mValTrackerFillPaint.setColor(Color.BLACK);
        mValTrackerFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangles are computed once, from the size measured at the first draw, and kept
        // after that. With a measured size of 400 by 330 and padding 10, width is 390, height 310
        // and mainHeight about 206.7, so the hue panel spans y 15 to 206.7 and the value strip
        // spans y 226.7 to 320.
        if ((mHueSatRect == null) ||
                (mValRect == null)) {
            float width = (float) getMeasuredWidth() - padding;
            float height = (float) getMeasuredHeight() - padding * 2;
            float mainHeight = 2.0f * height / 3.0f;
            float subHeight = height / 3.0f;
            float subTop = mainHeight + padding;

            mHueSatRect = new RectF(padding,
                    1.5f * padding,
                    width,
                    mainHeight);

            mValRect = new RectF(padding,
                    padding + subTop,
                    width,
                    subTop + subHeight);
        }
        drawHueSatPanel(canvas, mHueSatRect);
        drawValPanel(canvas, mValRect);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean trackersMoved = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mStartTouchPoint = new Point((int) event.getX(),
                        (int) event.getY());
                trackersMoved = moveTrackersIfNeeded(event);
                break;
            }
            // The start point is cleared before the call, so lifting the finger never moves a
            // tracker; only down and move events change the color.
            case MotionEvent.ACTION_UP: {
                mStartTouchPoint = null;
                trackersMoved = moveTrackersIfNeeded(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                trackersMoved = moveTrackersIfNeeded(event);
                break;
            }
        }

        // The listener receives the full HSV color, including value, each time a tracker moves, so
        // one drag reports many colors.
        if (trackersMoved) {
            if (mListener != null) {
                mListener.onColorChanged(Color.HSVToColor(new float[]{ mHue,
                        mSat,
                        mVal
                }));
            }
            invalidate();
        }
        // Always consumes the event, so the later move and up events of the gesture keep arriving.
        return true;
    }

    private boolean moveTrackersIfNeeded(final MotionEvent event) {
        if (mStartTouchPoint == null) {
            // No touch in progress.
            return false;
        }

        boolean update = false;
        int startX = mStartTouchPoint.x;
        int startY = mStartTouchPoint.y;

        // The start point, not the current point, picks the panel. A drag that leaves the hue
        // panel keeps editing hue and saturation, with the position clamped to the panel's edges.
        if (mHueSatRect.contains(startX,
                startY)) {
            float[] result = pointToHueSat(event.getX(),
                    event.getY());
            mHue = result[0];
            mSat = result[1];
            update = true;
        } else if (mValRect.contains(startX,
                startY)) {
            mVal = pointToVal(event.getX());
            update = true;
        }
        return update;
    }

    private float[] pointToHueSat(float x,
            float y) {
        RectF rect = mHueSatRect;
        float[] result = new float[2];
        float width = rect.width();
        float height = rect.height();

        // Coordinates outside the rectangle are clamped to its edges before conversion.
        if (x < rect.left) {
            x = 0f;
        } else if (x > rect.right) {
            x = width;
        } else {
            x = x - rect.left;
        }

        if (y < rect.top) {
            y = 0f;
        } else if (y > rect.bottom) {
            y = height;
        } else {
            y = y - rect.top;
        }

        // Hue grows from left to right and saturation falls from top to bottom. In a panel 360
        // wide and 200 high starting at x 10, a touch at x 190 and 50 below the top gives hue 180
        // and saturation 0.75.
        result[0] = 360f * x / width;
        result[1] = 1f - (1f / height * y);
        return result;
    }

    private float pointToVal(float x) {
        RectF rect = mValRect;
        float width = rect.width();

        if (x < rect.left) {
            x = 0f;
        } else if (x > rect.right) {
            x = width;
        } else {
            x = x - rect.left;
        }
        // Value runs opposite to x: the left edge gives 1 and the right edge 0. In a 200 wide
        // strip, a point 50 right of the left edge gives 0.75.
        return 1f - (1f / width * x);
    }

    private void drawHueSatPanel(final Canvas canvas,
            final RectF rect) {
        // Built once from 360 stops, hue 0 through 359 at full saturation and value, laid left to
        // right across the rectangle passed on the first draw.
        if (mHuePaint == null) {
            int[] colors = new int[360];
            int idx = colors.length - 1;
            for (; idx >= 0; --idx) {
                colors[idx] = Color.HSVToColor(new float[]{ idx, 1f, 1f });
            }
            LinearGradient mHueShader = new LinearGradient(rect.left,
                    rect.top,
                    rect.right,
                    rect.top,
                    colors,
                    null,
                    Shader.TileMode.CLAMP);
            mHuePaint = new Paint();
            mHuePaint.setShader(mHueShader);
        }
        // A vertical overlay from transparent at the top to white at the bottom, drawn over the
        // hue gradient. The top row shows full saturation and the bottom row washes out to white,
        // matching pointToHueSat.
        if (mSatPaint == null) {
            LinearGradient mSatShader = new LinearGradient(rect.left,
                    rect.top,
                    rect.left,
                    rect.bottom,
                    Color.TRANSPARENT,
                    Color.WHITE,
                    Shader.TileMode.CLAMP);
            mSatPaint = new Paint();
            mSatPaint.setShader(mSatShader);
        }

        canvas.drawRect(rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                mHuePaint);
        canvas.drawRect(rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                mSatPaint);

        // The tracker is a dark ring just inside a white ring, then a fill in the current hue and
        // saturation at full value, so it stays visible anywhere on the panel.
        Point p = hueSatToPoint(mHue,
                mSat);

        mHueSatTrackerPaint.setColor(getResources().getColor(R.color.gray_primary_dark));
        canvas.drawCircle(p.x,
                p.y,
                PALETTE_CIRCLE_TRACKER_RADIUS - 1f * mDensity,
                mHueSatTrackerPaint);

        mHueSatTrackerPaint.setColor(Color.WHITE);
        canvas.drawCircle(p.x,
                p.y,
                PALETTE_CIRCLE_TRACKER_RADIUS,
                mHueSatTrackerPaint);

        mHueSatTrackerFillPaint.setColor(Color.HSVToColor(new float[]{ mHue,
                mSat,
                1.0f
        }));
        canvas.drawCircle(p.x,
                p.y,
                PALETTE_CIRCLE_TRACKER_RADIUS - 2f * mDensity,
                mHueSatTrackerFillPaint);
    }

    private Point hueSatToPoint(float hue,
            float sat) {
        RectF rect = mHueSatRect;
        float height = rect.height();
        float width = rect.width();
        Point p = new Point();
        // The inverse of pointToHueSat: hue 180 in a 360 wide panel at left 10 maps to x 190, and
        // saturation 1 maps to the top edge. The int cast truncates.
        p.x = (int) (hue * width / 360f + rect.left);
        p.y = (int) (height - (sat * height) + rect.top);
        return p;
    }

    private void drawValPanel(final Canvas canvas,
            final RectF rect) {
        // Rebuilt on each draw because the strip's left end is the current hue and saturation at
        // full value, fading to black at the right.
        LinearGradient mValShader = new LinearGradient(rect.left,
                rect.top,
                rect.right,
                rect.top,
                Color.HSVToColor(new float[]{ mHue,
                        mSat,
                        1.0f
                }),
                Color.BLACK,
                Shader.TileMode.CLAMP);
        Paint mValPaint = new Paint();
        mValPaint.setShader(mValShader);
        canvas.drawRect(rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                mValPaint);

        float x = valToPoint(mVal).x;
        // The marker triangles are sized from a quarter of the strip height and centered on the
        // value's x. The first triangle points down from just above the top edge, and the second
        // points up from just below the bottom edge.
        float offset = rect.height() / 4f;
        Path p;

        p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(x - offset + TRIANGLE_TRACKER_OFFSET,
                rect.top - TRIANGLE_TRACKER_OFFSET);
        p.lineTo(x + offset - TRIANGLE_TRACKER_OFFSET,
                rect.top - TRIANGLE_TRACKER_OFFSET);
        p.lineTo(x,
                rect.top + offset - TRIANGLE_TRACKER_OFFSET);
        p.close();
        canvas.drawPath(p,
                mValTrackerPaint);
        canvas.drawPath(p,
                mValTrackerFillPaint);

        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(x - offset + TRIANGLE_TRACKER_OFFSET,
                rect.bottom + TRIANGLE_TRACKER_OFFSET);
        p.lineTo(x + offset - TRIANGLE_TRACKER_OFFSET,
                rect.bottom + TRIANGLE_TRACKER_OFFSET);
        p.lineTo(x,
                rect.bottom - offset + TRIANGLE_TRACKER_OFFSET);
        p.close();
        canvas.drawPath(p,
                mValTrackerPaint);
        canvas.drawPath(p,
                mValTrackerFillPaint);
    }

    private Point valToPoint(float val) {
        RectF rect = mValRect;
        float width = rect.width();
        Point p = new Point();
        // Value 1 sits at the left edge and 0 at the right, matching pointToVal; the point's y is
        // the top of the strip.
        p.x = (int) (rect.right - ((val * width) / 1f));
        p.y = (int) rect.top;
        return p;
    }

    public void setOnColorChangedListener(final OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Receives the picked color as an ARGB int made by Color.HSVToColor, which is always fully
     * opaque.
     */
    public interface OnColorChangedListener {

        void onColorChanged(final int color);
    }

    /**
     * Replaces all three components from a color. For example, 0xFF808080 gives hue 0, saturation
     * 0 and value about 0.5. Alpha is ignored and the listener is not called.
     */
    public void updateColorValue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mHue = hsv[0];
        mSat = hsv[1];
        mVal = hsv[2];
        invalidate();
    }
}
