/*
 * One cell of a collage layout. It converts a rectangle given as fractions of the canvas into
 * pixel bounds. It keeps the DraggableCollage view that draws the cell's image, and the blank
 * placeholder view shown while the cell is empty. Image calls pass the cell size to the
 * DraggableCollage and toggle the placeholder, while hasImage and path track what the cell holds.
 * setDraggable must be called before any image method, and setBlankView before deleteImage,
 * deleteImageWithoutRecycle or replaceImage, because these use them without null checks.
 */
package com.ralderel.oreo.collage;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.views.CollageBlankView;

public class CollageItem {
    private int left, right, top, bottom;
    private DraggableCollage draggableCollage;
    private CollageBlankView blankView;
    private boolean hasImage;
    private int id;
    private String path;

    public CollageItem(int id, RectF rect, int width, int height) {
        this.id = id;
        updateSize(rect, width, height);
    }

    public String getPath() {
        return path;
    }

    /**
     * Fractions are multiplied by the canvas size and truncated to int. A rect from 0.5 to 1.0
     * across on a 1000-wide canvas gives left 500 and right 1000, so getWidth returns 500.
     */
    public void updateSize(RectF rect, int width, int height){
        left = (int)(rect.left * width);
        top = (int)(rect.top * height);
        right = (int)(rect.right * width);
        bottom = (int)(rect.bottom * height);
    }

    public void resetImageMatrix(boolean isFullImageInside, boolean isFixAngle) {
        if(draggableCollage != null)
            draggableCollage.resetMatrix(getWidth(), getHeight(), isFullImageInside, isFixAngle);
    }

    public int getId() {
        return id;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    /**
     * Works like setImage, except that the placeholder's visibility is left as it is.
     */
    public void setImageInBackground(Bitmap bmp, String path, boolean isFullImageInside) {
        hasImage = true;
        draggableCollage.addCollage(new DraggableBitmap(bmp), getWidth(), getHeight(), isFullImageInside);
        this.path = path;
    }

    public void setImage(Bitmap bmp, String path, boolean isFullImageInside) {
        hasImage = true;
        draggableCollage.addCollage(new DraggableBitmap(bmp), getWidth(), getHeight(), isFullImageInside);
        if(blankView != null)
            blankView.setVisibility(View.GONE);
        this.path = path;
    }

    /**
     * Recycles the bitmap but leaves hasImage, path and the placeholder unchanged.
     */
    public void destroyImage(){
        //clear Cache & Destroy Entire Bitmap
        draggableCollage.destroyDrawingCache();
        draggableCollage.destroy();
    }

    public void deleteImage() {
        hasImage = false;
        // destroy immediately to let them unload in memory
        draggableCollage.destroy();
        // show blank view icon
        blankView.setVisibility(View.VISIBLE);
        this.path = null;
    }

    public void deleteImageWithoutRecycle() {
        hasImage = false;
        // drops the bitmap reference without recycling it
        draggableCollage.clearListWithoutRecycle();
        blankView.setVisibility(View.VISIBLE);
        this.path = null;
    }

    /**
     * An empty cell just hides the placeholder, while a filled one first drops its old bitmap
     * without recycling it. The new image always uses fill scaling (false), and invalidate forces
     * a redraw.
     */
    public void replaceImage(Bitmap bmp, String path) {
        if(!hasImage) {
            hasImage = true;
            blankView.setVisibility(View.GONE);
        } else {
            draggableCollage.clearListWithoutRecycle();
        }
        draggableCollage.addCollage(new DraggableBitmap(bmp), getWidth(), getHeight(), false);
        draggableCollage.invalidate();
        this.path = path;
    }


    public DraggableCollage getDraggable() {
        return draggableCollage;
    }

    public void setDraggable(DraggableCollage draggableCollage) {
        this.draggableCollage = draggableCollage;
    }

    public View getBlankView() {
        return blankView;
    }

    public void setBlankView(CollageBlankView blankView) {
        this.blankView = blankView;
    }
}
