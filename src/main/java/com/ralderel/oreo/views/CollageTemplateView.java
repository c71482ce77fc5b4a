/*
 * Previews a collage template. setValue stores a list of rectangles in fractional 0 to 1
 * coordinates, with a position and a type, and each draw scales the rectangles onto the area
 * inside the padding, over a white background. The selection flag only switches both paints
 * between partial and full opacity; neither setter requests a redraw, so a change shows on the
 * next draw.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.DrawHelper;

import java.util.List;

public class CollageTemplateView extends View {
    private int padding;

    private Paint paintBG;
    private Paint paintGrid;

    private int position;
    private int type;
    /**
     * Fractions of the inner area, iterated on every draw, so setValue must supply a non-null list
     * before the view is first drawn.
     */
    private List<RectF> rects;

    private boolean isTemplateSelected = false;

    public CollageTemplateView(Context context) {
        super(context);
        init(context);
    }

    public CollageTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CollageTemplateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        padding = DrawHelper.getInstance(context).convertPixelFromDp(5);

        paintBG = new Paint();
        paintBG.setStyle(Paint.Style.FILL);
        paintBG.setColor(Color.WHITE);

        paintGrid = new Paint();
        paintGrid.setStyle(Paint.Style.FILL);
        paintGrid.setColor(getResources().getColor(R.color.gray_primary_light));
    }

    public void setValue(int position, int type, List<RectF> rects) {
        this.position = position;
        this.type = type;
        this.rects = rects;
    }

    public int getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }

    public List<RectF> getRects() {
        return rects;
    }

    public void setTemplateSelected(boolean templateSelected) {
        isTemplateSelected = templateSelected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inner area excludes the padding on both sides, so a 110 px wide view with 5 px
        // padding gives width 100.
        int width = getMeasuredWidth() - padding * 2;
        int height = getMeasuredHeight() - padding * 2;

        // Alpha is set on every draw because both paints are kept between draws and would
        // otherwise keep the last value.
        if (!isTemplateSelected) {
            paintBG.setAlpha(100);
            paintGrid.setAlpha(100);
        }
        else {
            paintBG.setAlpha(255);
            paintGrid.setAlpha(255);
        }

        canvas.drawRect(padding / 2, padding / 2, padding / 2 + width, padding / 2 + height, paintBG);

        // Left and top are scaled by the inner size and shifted by the padding, so in the example
        // above a rect with left 0.5 starts at x 55.
        for (RectF rect : rects) {
            canvas.drawRect(padding + rect.left * width, padding + rect.top * height, rect.right * width, rect.bottom * height, paintGrid);
        }

        super.onDraw(canvas);
    }
}
