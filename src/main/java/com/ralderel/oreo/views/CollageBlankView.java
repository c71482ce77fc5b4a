/*
 * Fills the view with a faint black tint and draws a centered plus sign in light gray, sizing
 * everything from the measured width and height at each draw.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralderel.oreo.R;

public class CollageBlankView extends View {
    private Paint mPaint;

    public CollageBlankView(Context context) {
        super(context);
        init(context);
    }

    public CollageBlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CollageBlankView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * One stroke paint is made here and reused on every draw; only its stroke width changes later.
     */
    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.gray_primary_light));
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Arm length is a third of the shorter side, using integer division. A 300 by 600 view
        // gives 100, so the stroke is 10, the horizontal arm runs from x 100 to 200 at y 300, and
        // the vertical arm from y 250 to 350 at x 150.
        int add_size = Math.min(width, height) / 3;

        super.onDraw(canvas);
        canvas.drawColor(Color.argb(15, 0, 0, 0));

        mPaint.setStrokeWidth(add_size / 10);

        Path path = new Path();
        path.moveTo((width - add_size) / 2, height / 2);
        path.lineTo((width + add_size) / 2, height / 2);
        path.moveTo(width / 2, (height - add_size) / 2);
        path.lineTo(width / 2, (height + add_size) / 2);
        canvas.drawPath(path, mPaint);
    }


}
