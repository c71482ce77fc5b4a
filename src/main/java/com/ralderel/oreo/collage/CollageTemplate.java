/*
 * Describes one collage layout: the cell rectangles as canvas fractions, their count, an
 * orientation type and an aspect ratio. It derives the output canvas size from these. Both sides
 * start at PhotoHelper.getMaximumOutputSize(screenWidth). Portrait shrinks the width, landscape
 * shrinks the height, and any other type keeps a square.
 */
package com.ralderel.oreo.collage;

import android.graphics.RectF;

import com.ralderel.oreo.helper.PhotoHelper;

import java.util.List;

public class CollageTemplate {
    public static int TYPE_SQUARE = 2000;
    public static int TYPE_LANDSCAPE = 2001;
    public static int TYPE_PORTRAIT = 2002;

    public static int RATIO_3_TO_4 = 3000;
    public static int RATIO_9_TO_16 = 3001;

    private List<RectF> rects;
    private int type;
    private int amount;
    private int screenWidth;
    private int ratio;

    public CollageTemplate(int ratio, int type, int amount, List<RectF> rects, int screenWidth) {
        this.type = type;
        this.amount = amount;
        this.rects = rects;
        this.screenWidth = screenWidth;
        this.ratio = ratio;
    }

    public int getType() {
        return type;
    }

    /**
     * Multiplying before dividing keeps integer precision. A base of 2000 in portrait gives 1500
     * at 3:4 and 1125 at 9:16. Any ratio other than RATIO_3_TO_4 is treated as 9:16.
     */
    public int getWidth() {
        int ret = PhotoHelper.getMaximumOutputSize(screenWidth);
        if(type == TYPE_PORTRAIT) {
            if(ratio == RATIO_3_TO_4) {
                ret = ret * 3 / 4;
            } else {
                ret = ret * 9 / 16;
            }
        }

        return ret;
    }

    public int getHeight() {
        int ret = PhotoHelper.getMaximumOutputSize(screenWidth);
        if(type == TYPE_LANDSCAPE) {
            if(ratio == RATIO_3_TO_4) {
                ret = ret * 3 / 4;
            } else {
                ret = ret * 9 / 16;
            }
        }

        return ret;
    }

    public int getAmount() {
        return amount;
    }

    public List<RectF> getRects() {
        return rects;
    }
}
