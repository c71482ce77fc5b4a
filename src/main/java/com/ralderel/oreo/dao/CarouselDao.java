/*
 * Gson model of one carousel entry, with id, image and title filled from the JSON keys of the same
 * names and exposed only through getters.
 */
package com.ralderel.oreo.dao;

import com.google.gson.annotations.SerializedName;

/**
 * One carousel entry; identity is the id, as in _CarouselDao.equals.
 */
public class CarouselDao {

    @SerializedName("id")
    private int id;

    @SerializedName("image")
    private String image;

    @SerializedName("title")
    private String title;

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return id;
    }

}
