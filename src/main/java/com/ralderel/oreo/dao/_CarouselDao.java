/*
 * Wraps one CarouselDao under the "carousel" JSON key and compares wrappers by carousel id, so
 * list searches match on id alone.
 */
package com.ralderel.oreo.dao;

import com.google.gson.annotations.SerializedName;

public class _CarouselDao extends BaseDao{

    @SerializedName("carousel")
    private CarouselDao carousel;

    public CarouselDao getCarousel() {
        return carousel;
    }

    public void setCarousel(CarouselDao carousel) {
        this.carousel = carousel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof _CarouselDao))
            return false;

        _CarouselDao that = (_CarouselDao) o;

        // Equal when both carousels are null, or when both are present with the same getId(); one
        // null and one present is unequal.
        return !(carousel != null ? that.carousel == null || carousel.getId() != that.carousel.getId() : that.carousel != null);
    }

    @Override
    public int hashCode() {
        return carousel != null ? carousel.hashCode() : 0;
    }

}
