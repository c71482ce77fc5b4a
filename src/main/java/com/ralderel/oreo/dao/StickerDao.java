/*
 * Gson model of one sticker set, with each server key mapped onto a field through SerializedName.
 * Most string fields start as "", so a key missing from the JSON leaves an empty string rather
 * than null. The public no-arg constructor lets Gson create instances with these initializers run.
 * Apart from updated_at, only the three local update times can be changed after creation, each
 * through its own setter.
 */
package com.ralderel.oreo.dao;

import com.google.gson.annotations.SerializedName;
import com.ralderel.oreo.helper.VariableHelper;

/**
 * One sticker set of the catalog ("sticker" entry). Dates stay strings ("2015-03-13 17:20:45 +0700");
 * the cover/small/big update times are local and saved with the catalog.
 */
public class StickerDao {

    @SerializedName("id")
    private int id;

    @SerializedName("cover_image")
    private String coverImageUrl = "";

    @SerializedName("big_image")
    private String bigImageUrl = "";

    @SerializedName("small_image")
    private String smallImageUrl = "";

    @SerializedName("cover_blank_image")
    private String coverImageBlankUrl = "";

    @SerializedName("preview_image")
    private String previewImageUrl = "";

    @SerializedName("row")
    private int row;

    @SerializedName("column")
    private int column;

    @SerializedName("background_color")
    private String backgroundColorCode = "";

    @SerializedName("overlay_color")
    private String overlayColorCode = "";

    @SerializedName("created_at")
    private String createdAt = "";

    @SerializedName("updated_at")
    private String updatedAt = "";

    @SerializedName("google_purchase_id")
    private String purchaseId = "";

    @SerializedName("is_doodle")
    private boolean isDoodle;

    @SerializedName("sticker_name")
    private String stickerName = "";

    @SerializedName("copyright")
    private String copyright = "";

    @SerializedName("sticker_price")
    private String stickerPrice = "";

    @SerializedName("sticker_desc")
    private String stickerDesc = "";

    @SerializedName("expire_date")
    private String stickerExpire = "";

    @SerializedName("hashtags")
    private String hashtags = "";

    /**
     * These are 0 until a setter stores a time, and their keys let Gson write the stored values
     * out and read them back.
     */
    @SerializedName("cover_update_at")
    private long coverUpdateAt;

    @SerializedName("small_update_at")
    private long smallUpdateAt;

    @SerializedName("big_update_at")
    private long bigUpdateAt;

    /**
     * Used by Gson, so every field initializer runs and the "" defaults stay in place for keys the
     * JSON lacks.
     */
    public StickerDao() {
    }

    /**
     * Only the id is set; every other field keeps its default, "" for strings and 0 or false
     * otherwise.
     */
    public StickerDao(int id) {
        this.id = id;
    }

    /**
     * Builds a set from local values: the URL, date and text fields stay "" and the three update
     * times stay 0.
     */
    public StickerDao(int id, int row, int column, String backgroundColorCode, String overlayColorCode, boolean isDoodle) {
        this.id = id;
        this.row = row;
        this.column = column;
        this.backgroundColorCode = backgroundColorCode;
        this.overlayColorCode = overlayColorCode;
        this.isDoodle = isDoodle;
    }

    public int getId() {
        return id;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public String getCoverImageBlankUrl() {
        return coverImageBlankUrl;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String getBackgroundColorCode() {
        return backgroundColorCode;
    }

    public String getOverlayColorCode() {
        return overlayColorCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * This is the only setter for a server field; the method name uses the JSON key's spelling.
     * getMillisUpdatedAt parses whatever value is stored here.
     */
    public void setUpdated_at(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * -1 when updated_at does not parse.
     */
    public long getMillisUpdatedAt() {
        return VariableHelper.parseDate(updatedAt);
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public boolean isDoodle() {
        return isDoodle;
    }

    public String getStickerName() {
        return stickerName;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getStickerPrice() {
        return stickerPrice;
    }

    public String getStickerDesc() {
        return stickerDesc;
    }

    public String getStickerExpire() {
        return stickerExpire;
    }

    public String getHashtags() {
        return hashtags;
    }

    public long getCoverUpdateAt() {
        return coverUpdateAt;
    }

    /**
     * Each of the three update times has its own getter and setter, so the time for one image kind
     * can change without touching the others.
     */
    public void setCoverUpdateAt(long coverUpdateAt) {
        this.coverUpdateAt = coverUpdateAt;
    }

    public long getSmallUpdateAt() {
        return smallUpdateAt;
    }

    public void setSmallUpdateAt(long smallUpdateAt) {
        this.smallUpdateAt = smallUpdateAt;
    }

    public long getBigUpdateAt() {
        return bigUpdateAt;
    }

    public void setBigUpdateAt(long bigUpdateAt) {
        this.bigUpdateAt = bigUpdateAt;
    }

}
