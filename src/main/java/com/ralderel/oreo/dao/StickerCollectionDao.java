/*
 * Wraps a Gson-mapped list of _StickerDao entries under the "stickers" key and lets callers work
 * with plain StickerDao objects. Lookups, membership tests and adds build a throwaway _StickerDao
 * around the sticker, or around a new StickerDao made from an id, and rely on its id-based equals
 * to find the matching entry.
 */
package com.ralderel.oreo.dao;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StickerCollectionDao extends BaseDao {

    @SerializedName("stickers")
    private List<_StickerDao> stickers;

    public List<_StickerDao> getStickers() {
        return stickers;
    }

    public void setStickers(List<_StickerDao> stickers) {
        this.stickers = stickers;
    }

    public StickerCollectionDao(List<_StickerDao> stickers) {
        this.stickers = stickers;
    }

    public StickerDao getStickerAt(int position) {
        return stickers.get(position).getSticker();
    }

    public StickerDao getStickerFromId(int stickerId) {
        StickerDao sticker = null;

        try {
            // If no entry has this id, indexOf gives -1 and get throws; the catch logs that and
            // the method returns null.
            sticker = stickers.get(stickers.indexOf(new _StickerDao(new StickerDao(stickerId)))).getSticker();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return sticker;
    }

    public int size() {
        return stickers.size();
    }

    public void clear() {
        stickers.clear();
    }

    public boolean contains(StickerDao sticker) {
        return stickers.contains(new _StickerDao(sticker));
    }

    public int indexOf(StickerDao sticker){
        return stickers.indexOf(new _StickerDao(sticker));
    }

    public void add(StickerDao sticker) {
        stickers.add(new _StickerDao(sticker));
    }

}
