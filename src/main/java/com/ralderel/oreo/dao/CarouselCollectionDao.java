/*
 * Holds the list of wrapped carousel entries that Gson maps to and from the "carousels" JSON key,
 * with plain accessors.
 */
package com.ralderel.oreo.dao;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CarouselCollectionDao extends BaseDao{

    @SerializedName("carousels")
    private List<_CarouselDao> carousels;

    public List<_CarouselDao> getCarousels() {
        return carousels;
    }

    public void setCarousels(List<_CarouselDao> carousels) {
        this.carousels = carousels;
    }

}
