/*
 * Draws one color swatch as a rounded rectangle inset by the padding. Depending on its state, the
 * swatch is a translucent blank labeled NONE, a hue wheel for the two custom states, or a solid
 * fill. When selected, it adds an outline, and in CUSTOM_TOGGLE it also gets a translucent cover
 * labeled Hide. The state setters only record the state, so the caller must invalidate;
 * setItemSelected redraws only when the flag actually changes.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.DrawHelper;

public class ColorShapeView extends View {
    private int padding;
    private int radius;
    private int stroke;
    private Paint fillPaint;
    private Paint strokePaint;
    private int color;

    private boolean isItemSelected = false;

    public enum ColorState {
        NONE, CUSTOM, CUSTOM_TOGGLE, NORMAL
    }

    /**
     * Null until a state setter runs; onDraw then takes the solid branch and paints fillPaint,
     * which starts white.
     */
    private ColorState colorState;

    public ColorShapeView(Context context) {
        super(context);
        init(context);
    }

    public ColorShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        radius = DrawHelper.getInstance(context).convertPixelFromDp(5);
        padding = DrawHelper.getInstance(context).convertPixelFromDp(3);
        stroke = DrawHelper.getInstance(context).convertPixelFromDp(3);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getContext().getResources().getColor(R.color.gray_primary_light));
        strokePaint.setStrokeWidth(stroke);
    }

    public void setColorNone() {
        colorState = ColorState.NONE;
    }

    public void setColorCustom() {
        colorState = ColorState.CUSTOM;
    }

    public void setColorCustomToggle() {
        colorState = ColorState.CUSTOM_TOGGLE;
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    /**
     * Also restores the fill color, which the NONE branch of onDraw overwrites on the shared
     * fillPaint.
     */
    public void setColor(int color) {
        colorState = ColorState.NORMAL;
        fillPaint.setColor(color);
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    public void setItemSelected(boolean itemSelected) {
        if (isItemSelected != itemSelected) {
            isItemSelected = itemSelected;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (colorState == ColorState.NONE) {
            // This changes the shared fill paint for good, so switching back to a plain color
            // needs setColor again.
            fillPaint.setColor(getContext().getResources().getColor(R.color.white_alpha_low));
            canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding), radius, radius, fillPaint);
            drawText(canvas, "NONE", width / 6, width, height);
        }
        else if (colorState == ColorState.CUSTOM || colorState == ColorState.CUSTOM_TOGGLE) {
            // White at the center fading to fully transparent at half the width, so the wheel is
            // pale in the middle and shows pure hue at the rim.
            RadialGradient radial_gradient = new RadialGradient(width / 2, height / 2, width / 2, Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP);

            // Twelve hues at 30 degree steps plus a copy of the first, so the sweep ends on red
            // where it began and shows no seam.
            int[] colors = new int[13];
            float[] hsv = new float[3];
            hsv[1] = 1;
            hsv[2] = 1;
            for (int i = 0; i < 12; i++) {
                hsv[0] = i * 30;
                colors[i] = Color.HSVToColor(hsv);
            }
            colors[12] = colors[0];

            SweepGradient sweep_gradient = new SweepGradient(width / 2, height / 2, colors, null);
            // The radial layer is composited over the hue sweep.
            ComposeShader shader = new ComposeShader(sweep_gradient, radial_gradient, PorterDuff.Mode.SRC_OVER);
            
            Paint gradientPaint = new Paint();
            // Switches the whole view to a software layer before drawing with the composed shader;
            // this runs on every draw in the custom states.
            setLayerType(View.LAYER_TYPE_SOFTWARE, gradientPaint);
            gradientPaint.setDither(true);
            gradientPaint.setShader(shader);
            canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding), radius, radius, gradientPaint);

        }
        else {
            canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding), radius, radius, fillPaint);
        }

        // The outline is drawn last so it sits on top of the fill and of any Hide cover.
        if (isItemSelected) {
            if (colorState == ColorState.CUSTOM_TOGGLE) {
                Paint paint = new Paint();
                paint.setColor(getContext().getResources().getColor(R.color.white_alpha_low));
                canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding), radius, radius, paint);
                drawText(canvas, "Hide", width / 6, width, height);
            }
            canvas.drawRoundRect(new RectF(padding, padding, width - padding, height - padding), radius, radius, strokePaint);
        }
        super.onDraw(canvas);
    }
    /**
     * The text size comes from the caller, width / 6 here. The x position centers the measured
     * text, and the baseline drops by a quarter of the size to sit near the middle, so a 120 by 60
     * view uses size 20 and baseline 35.
     */
    private void drawText(Canvas canvas, String text, int size, int width, int height) {
        Paint paintText = new Paint();
        paintText.setColor(Color.BLACK);
        paintText.setTextSize(size);
        canvas.drawText(text, width/2 - paintText.measureText(text)/2, height / 2 + size / 4, paintText);
    }

}
