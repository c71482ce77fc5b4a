/*
 * Wraps one StickerDao under the "sticker" JSON key; equals and hashCode use only the sticker's
 * id, so a list can find an entry from a new wrapper around any StickerDao with that id.
 */
package com.ralderel.oreo.dao;

import com.google.gson.annotations.SerializedName;

public class _StickerDao extends BaseDao {

    @SerializedName("sticker")
    private StickerDao sticker;

    public _StickerDao(StickerDao sticker) {
        this.sticker = sticker;
    }

    public StickerDao getSticker() {
        return sticker;
    }

    public void setSticker(StickerDao sticker) {
        this.sticker = sticker;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        _StickerDao that = (_StickerDao) o;

        // getId() is called on both wrapped stickers, so neither may be null when wrappers are
        // compared.
        return sticker.getId() == that.sticker.getId();
    }

    @Override
    public int hashCode() {
        return sticker.getId();
    }

}
