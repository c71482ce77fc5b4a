/*
 * Inflates a layout holding a cover image and a close icon, and switches between two modes. A
 * personal cover takes its icons from drawables chosen by a purchase check and a doodle flag; the
 * other mode shows a given bitmap. When the active flag changes, setStickerCoverActive fades the
 * icons over 200 ms: the close icon fades in on activation and out on deactivation, and in
 * personal mode the cover image fades the opposite way.
 */
package com.ralderel.oreo.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.StorageHelper;

public class CoverImageView extends LinearLayout {

    private ImageView cover_image;
    private ImageView cover_close;
    /**
     * Decides whether activation also fades the cover image; set by whichever of the two setters
     * ran last.
     */
    private boolean isPersonalCover = false;
    /**
     * Starts false, so a first call with false does nothing.
     */
    private boolean mCoverActive = false;
    
    public CoverImageView(Context context) {
        super(context);
        initInflate();
        initInstances();
    }
    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInflate();
        initInstances();
        initWithAttrs(attrs);
    }
    public CoverImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInflate();
        initInstances();
        
        initWithAttrs(attrs);
    }
    /**
     * Must run before initInstances, which looks up the two icons among the inflated children.
     */
    private void initInflate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.element_menu_cover_image, this);
    }
    private void initInstances() {
        cover_image = (ImageView) findViewById(R.id.cover_image);
        cover_close = (ImageView) findViewById(R.id.cover_close);
    }
    private void initWithAttrs(AttributeSet attrs) {
    }

    public void setCoverImagePersonal(boolean isDoodle) {
        isPersonalCover = true;
        cover_close.setImageResource(R.drawable.personal_sticker_icon_close);
        // When the purchase check for "personal_sticker" fails, the lock variants are shown. In
        // both cases isDoodle picks the stamp drawables over the sticker ones.
        if (!StorageHelper.isPurchased("personal_sticker")) {
            if (isDoodle) {
                cover_image.setImageResource(R.drawable.personal_stamp_icon_lock);
            }
            else {
                cover_image.setImageResource(R.drawable.personal_sticker_icon_lock);
            }
        }
        else {
            if (isDoodle) {
                cover_image.setImageResource(R.drawable.personal_stamp_icon);
            }
            else {
                cover_image.setImageResource(R.drawable.personal_sticker_icon);
            }
        }
    }

    public void setCoverImage(Bitmap bmp) {
        isPersonalCover = false;
        cover_image.setImageBitmap(bmp);
        // Alpha is reset because an earlier activation in personal mode may have faded the image
        // to 0.
        cover_image.setAlpha(1.0f);
        cover_close.setImageResource(R.drawable.cover_close);
    }

    private ObjectAnimator coverImageAnim;
    private ObjectAnimator coverImageCloseAnim;
    /**
     * Nothing happens when the flag is unchanged, so repeated calls do not restart the fades. Each
     * fade starts from its fixed start value, for example 0 to 1, whatever the current alpha is.
     */
    public void setStickerCoverActive(boolean isActive) {
        if (mCoverActive != isActive) {
            mCoverActive = isActive;
            if (isPersonalCover) {
                if (isActive) {
                    coverImageAnim = ObjectAnimator.ofFloat(cover_image, "alpha", 1, 0);
                    coverImageAnim.setDuration(200);
                    coverImageAnim.start();
                }
                else {
                    coverImageAnim = ObjectAnimator.ofFloat(cover_image, "alpha", 0, 1);
                    coverImageAnim.setDuration(200);
                    coverImageAnim.start();
                }
            }

            if (isActive) {
                coverImageCloseAnim = ObjectAnimator.ofFloat(cover_close, "alpha", 0, 1);
                coverImageCloseAnim.setDuration(200);
                coverImageCloseAnim.start();
            }
            else {
                coverImageCloseAnim = ObjectAnimator.ofFloat(cover_close, "alpha", 1, 0);
                coverImageCloseAnim.setDuration(200);
                coverImageCloseAnim.start();
            }
        }
    }

}
