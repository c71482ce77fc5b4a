/*
 * Checks the shape of CollageTemplateFactory's output at a size of 1080. For 1 to 12 images, every
 * list holds at least two templates, each with one rect per image lying strictly inside the unit
 * square, with no two rects overlapping. The 3:4 crop templates must be exactly three single
 * full-frame rects, typed square, landscape and portrait in that order.
 */
package com.ralderel.oreo.collage;

import static org.junit.Assert.*;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollageTemplateFactoryTest {

    @Test
    public void collageTemplatesHoldOneRectPerImage() {
        for (int count = 1; count <= 12; count++) {
            List<CollageTemplate> templates = CollageTemplateFactory.getCollageTemplate(count, 1080);
            assertTrue(templates.size() >= 2);
            for (CollageTemplate template : templates) {
                assertEquals(count, template.getAmount());
                assertEquals(count, template.getRects().size());
                List<RectF> rects = template.getRects();
                for (int i = 0; i < count; i++) {
                    RectF r = rects.get(i);
                    // The bounds are strict, so a rect touching an edge, such as left 0, fails;
                    // the message shows the failing rect.
                    assertTrue(r.toString(), 0 < r.left && r.left < r.right && r.right < 1);
                    assertTrue(r.toString(), 0 < r.top && r.top < r.bottom && r.bottom < 1);
                    for (int j = i + 1; j < count; j++)
                        assertFalse(RectF.intersects(r, rects.get(j)));
                }
            }
        }
    }

    @Test
    public void cropTemplatesAreSquareLandscapePortraitFullRects() {
        List<CollageTemplate> templates = CollageTemplateFactory.getCropTemplate(CollageTemplate.RATIO_3_TO_4, 1080);
        int[] types = {CollageTemplate.TYPE_SQUARE, CollageTemplate.TYPE_LANDSCAPE, CollageTemplate.TYPE_PORTRAIT};
        assertEquals(3, templates.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], templates.get(i).getType());
            assertEquals(1, templates.get(i).getRects().size());
            // A full frame is the whole unit square, 0,0 to 1,1.
            assertEquals(new RectF(0, 0, 1, 1), templates.get(i).getRects().get(0));
        }
    }
}
