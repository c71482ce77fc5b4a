/*
 * Round-trip test of one sticker set through StorageHelper. The catalog is parsed with the date
 * format the home screen uses, and three update times are set that the JSON lacks. The set is
 * saved, read back and checked accessor by accessor against the key that fed it. The stored JSON
 * must also equal plain Gson's serialization of what was read back.
 */
package com.ralderel.oreo.helper;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerCatalogTest {

    // The bundled set 10 of MainActivity, its empty values filled (and hashtags added) so that
    // each key shows in its accessor.
    private static final String CATALOG = ("{'stickers':[{'sticker':{'id':10,"
            + "'cover_image':'https://s.example/c.jpg','big_image':'https://s.example/b.jpg',"
            + "'small_image':'https://s.example/s.jpg','cover_blank_image':'https://s.example/cb.jpg',"
            + "'preview_image':'https://s.example/p.jpg','row':12,'column':4,'background_color':'#808284',"
            + "'width_big':'256','height_big':'256','width_small':'128','height_small':'128',"
            + "'overlay_color':'#000000','created_at':'2015-03-13 17:20:45 +0700',"
            + "'updated_at':'2015-05-19 14:29:22 +0700','apple_purchase_id':'','google_purchase_id':'set_10',"
            + "'title':'Get this set for free!','description':'Limited time only','is_doodle':true,"
            + "'sticker_name':'Nature Doodle','copyright':'(c) Example Studio','sticker_price':'$0.99',"
            + "'sticker_desc':'Leaves','expire_date':'2015-06-19 14:29:22 +0700','hashtags':'#nature'}}]}")
            .replace('\'', '"');

    @Test
    public void bundledCatalogParsesAndSavesBackWithEveryField() {
        // StorageHelper is given the application before any save or read below.
        StorageHelper.init(RuntimeEnvironment.getApplication());
        // parsed as MainActivity parses the bundled catalog
        StickerCollectionDao parsed = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
                .fromJson(CATALOG, StickerCollectionDao.class);
        // These times are not keys in the JSON, so they are set by hand; 1, 2 and 3 differ so that
        // a swapped field would show.
        parsed.getStickerAt(0).setCoverUpdateAt(1L);
        parsed.getStickerAt(0).setSmallUpdateAt(2L);
        parsed.getStickerAt(0).setBigUpdateAt(3L);
        StorageHelper.saveAllStickerSetJson(parsed);

        StickerCollectionDao stored = StorageHelper.getAllStickerSetDao();
        assertEquals(1, stored.size());
        // Looked up by id 10 rather than by position.
        StickerDao s = stored.getStickerFromId(10);
        assertEquals(10, s.getId());
        assertEquals("https://s.example/c.jpg", s.getCoverImageUrl());
        assertEquals("https://s.example/b.jpg", s.getBigImageUrl());
        assertEquals("https://s.example/s.jpg", s.getSmallImageUrl());
        assertEquals("https://s.example/cb.jpg", s.getCoverImageBlankUrl());
        assertEquals("https://s.example/p.jpg", s.getPreviewImageUrl());
        assertEquals(12, s.getRow());
        assertEquals(4, s.getColumn());
        assertEquals("#808284", s.getBackgroundColorCode());
        assertEquals("#000000", s.getOverlayColorCode());
        // Both dates come back as the original text, zone offset included, not reformatted.
        assertEquals("2015-03-13 17:20:45 +0700", s.getCreatedAt());
        assertEquals("2015-05-19 14:29:22 +0700", s.getUpdatedAt());
        // The millisecond form must equal VariableHelper.parseDate of the same text and be above
        // 0, so a parse that gave 0 fails here.
        assertEquals(VariableHelper.parseDate("2015-05-19 14:29:22 +0700"), s.getMillisUpdatedAt());
        assertTrue(s.getMillisUpdatedAt() > 0);
        // The purchase id comes from google_purchase_id; the empty apple_purchase_id is not read
        // back.
        assertEquals("set_10", s.getPurchaseId());
        assertTrue(s.isDoodle());
        assertEquals("Nature Doodle", s.getStickerName());
        assertEquals("(c) Example Studio", s.getCopyright());
        assertEquals("$0.99", s.getStickerPrice());
        assertEquals("Leaves", s.getStickerDesc());
        assertEquals("2015-06-19 14:29:22 +0700", s.getStickerExpire());
        assertEquals("#nature", s.getHashtags());
        assertEquals(1L, s.getCoverUpdateAt());
        assertEquals(2L, s.getSmallUpdateAt());
        assertEquals(3L, s.getBigUpdateAt());
        // saving again gives the same json
        assertEquals(StorageHelper.getAllStickerSetJson(), new Gson().toJson(stored));
    }
}
