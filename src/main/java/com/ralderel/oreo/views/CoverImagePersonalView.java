/*
 * A compound view that inflates a layout holding a cover image and a close image and cross-fades
 * between them. At construction, cover_image shows a lock icon if StorageHelper reports
 * "personal_sticker" as not purchased. updateLockCoverIcon later restores the normal cover once
 * the purchase exists. setPersonalStickerCoverActive swaps which of the two images is visible with
 * 200 ms opacity animations, and mCoverActive tracks which side is currently shown.
 */
package com.ralderel.oreo.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.StorageHelper;

/**
 * 
 * Custom cover view of the personal sticker item,
 * showing a lock icon until it is purchased.
 *
 */

public class CoverImagePersonalView extends LinearLayout {
	
	private ImageView cover_image;
	private ImageView cover_image_close;
	private ObjectAnimator coverImageAnim, coverImageCloseAnim;
	
	/**
	 * Starts false, so calling setPersonalStickerCoverActive(false) first does nothing. Only a
	 * change of state starts an animation.
	 */
	private boolean mCoverActive = false;
	/**
	 * True only while the lock icon is shown, so updateLockCoverIcon swaps the image at most once
	 * and never re-locks it.
	 */
	private boolean isCoverLock = false;

	public CoverImagePersonalView(Context context) {
		super(context);
		initInflate();
		initInstances();
	}
	public CoverImagePersonalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInflate();
        initInstances();
        initWithAttrs(attrs);
	}
	
	public CoverImagePersonalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInflate();
        initInstances();
        initWithAttrs(attrs);
    }
	/**
	 * Inflating with this view as the parent attaches the layout's children to it. This must run
	 * before initInstances, whose findViewById calls look those children up.
	 */
	private void initInflate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.personalitem_cover, this);
    }
	
	private void initInstances() {
		cover_image = (ImageView)findViewById(R.id.cover_image);
		// Purchase state is read once here, so a purchase made later is shown only after
		// updateLockCoverIcon is called.
		if(!StorageHelper.isPurchased("personal_sticker") ) {
			cover_image.setImageResource(R.drawable.lock_icon);
			isCoverLock = true;
		}
		cover_image_close = (ImageView)findViewById(R.id.cover_image_close);
    }
	public void updateLockCoverIcon() {
		if( StorageHelper.isPurchased("personal_sticker") && isCoverLock) {
			cover_image.setImageResource(R.drawable.cover_image);
			isCoverLock = false;
		}
	}
 
	 private void initWithAttrs(AttributeSet attrs) {
	 }
	/**
	 * Each change builds new animators with fixed start values instead of the current opacity.
	 * true fades the cover from 1 to 0 and the close image from 0 to 1, and false does the
	 * reverse.
	 */
	public void setPersonalStickerCoverActive(boolean active) {
		if(mCoverActive != active){
			mCoverActive = active;
			if(active){
				coverImageAnim = ObjectAnimator.ofFloat(cover_image, "alpha", 1, 0); //this will set opacity
				coverImageAnim.setDuration(200);
				coverImageAnim.start(); //start animation
				coverImageCloseAnim = ObjectAnimator.ofFloat(cover_image_close, "alpha", 0, 1); //this will set opacity
				coverImageCloseAnim.setDuration(200);
				coverImageCloseAnim.start();
			}else{
				coverImageAnim = ObjectAnimator.ofFloat(cover_image, "alpha", 0, 1); //this will set opacity
				coverImageAnim.setDuration(200);
				coverImageAnim.start(); //start animation
				coverImageCloseAnim = ObjectAnimator.ofFloat(cover_image_close, "alpha", 1, 0); //this will set opacity
				coverImageCloseAnim.setDuration(200);
				coverImageCloseAnim.start();
			}
		}
	}

}
