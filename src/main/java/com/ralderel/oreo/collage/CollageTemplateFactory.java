package com.ralderel.oreo.collage;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Rects are fractions of the canvas. Collage cells leave gaps where the background (the border
 * colour) shows.
 */
public class CollageTemplateFactory {
    /**
     * Gap between cells and at the edges, as a fraction of the canvas's long side.
     */
    private static final float GAP = 0.02f;

    /**
     * Square, landscape and portrait, in this order, each a single full rect.
     */
    public static List<CollageTemplate> getCropTemplate(int ratio, int screenWidth) {
        List<CollageTemplate> templates = new ArrayList<>();
        int[] types = {CollageTemplate.TYPE_SQUARE, CollageTemplate.TYPE_LANDSCAPE, CollageTemplate.TYPE_PORTRAIT};
        for (int type : types) {
            List<RectF> rects = new ArrayList<>();
            rects.add(new RectF(0, 0, 1, 1));
            templates.add(new CollageTemplate(ratio, type, 1, rects, screenWidth));
        }
        return templates;
    }

    /**
     * The images are split into about sqrt(imageCount) lines: square in rows (the default) and in
     * columns, portrait in rows, landscape in columns. Each template has imageCount rects.
     */
    public static List<CollageTemplate> getCollageTemplate(int imageCount, int screenWidth) {
        int ratio = CollageTemplate.RATIO_3_TO_4;
        int lines = (int) Math.ceil(Math.sqrt(imageCount));
        int[] counts = new int[lines];
        for (int i = 0; i < lines; i++) {
            counts[i] = imageCount / lines + (i >= lines - imageCount % lines ? 1 : 0);
        }

        List<CollageTemplate> templates = new ArrayList<>();
        templates.add(new CollageTemplate(ratio, CollageTemplate.TYPE_SQUARE, imageCount, makeRects(counts, false, GAP, GAP), screenWidth));
        // a full square grid looks the same in columns
        if (lines * lines != imageCount) {
            templates.add(new CollageTemplate(ratio, CollageTemplate.TYPE_SQUARE, imageCount, makeRects(counts, true, GAP, GAP), screenWidth));
        }
        templates.add(new CollageTemplate(ratio, CollageTemplate.TYPE_PORTRAIT, imageCount, makeRects(counts, false, GAP * 4 / 3, GAP), screenWidth));
        templates.add(new CollageTemplate(ratio, CollageTemplate.TYPE_LANDSCAPE, imageCount, makeRects(counts, true, GAP, GAP * 4 / 3), screenWidth));
        return templates;
    }

    /**
     * counts[i] cells in line i; lines are rows stacked top to bottom, or columns left to right.
     */
    private static List<RectF> makeRects(int[] counts, boolean inColumns, float gapX, float gapY) {
        List<RectF> rects = new ArrayList<>();
        float gapAcross = inColumns ? gapX : gapY;
        float gapAlong = inColumns ? gapY : gapX;
        float lineSize = (1 - (counts.length + 1) * gapAcross) / counts.length;
        for (int i = 0; i < counts.length; i++) {
            float lineStart = gapAcross + i * (lineSize + gapAcross);
            float cellSize = (1 - (counts[i] + 1) * gapAlong) / counts[i];
            for (int j = 0; j < counts[i]; j++) {
                float cellStart = gapAlong + j * (cellSize + gapAlong);
                if (inColumns)
                    rects.add(new RectF(lineStart, cellStart, lineStart + lineSize, cellStart + cellSize));
                else
                    rects.add(new RectF(cellStart, lineStart, cellStart + cellSize, lineStart + lineSize));
            }
        }
        return rects;
    }
}
