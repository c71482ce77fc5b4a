/*
 * A row in a sticker shop list that shows a square cover, a preview, a title, a time-left line and
 * either a price or a download state. Callers fill the text and state with updateView and hand
 * over the cover and preview bitmaps through the setters. The view keeps those bitmaps so
 * resetImage can recycle them and show the placeholder again. The cover size is fixed once, at
 * construction.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.VariableHelper;

public class StickerShopListItemView extends LinearLayout {
	private FrameLayout root;
	private ImageView cover_image;
	private ImageView cover_image_new;
	private ImageView preview_image;
	private TextView title;
	private TextView expire;
	private TextView price;
	private ImageView badge_image;
	private int coverWidth;

	private Bitmap coverBmp;
	private Bitmap previewBmp;

	public StickerShopListItemView(Context context) {
		super(context);
		this.initInflate();
		this.initInstances();
	}

	public StickerShopListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	public StickerShopListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	private void initInflate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.element_shop_item, this);
	}

	private void initInstances() {
		root = (FrameLayout) findViewById(R.id.root);
		cover_image = (ImageView) findViewById(R.id.cover);
		cover_image_new = (ImageView) findViewById(R.id.cover_new);
		badge_image = (ImageView) findViewById(R.id.badge);
		title = (TextView) findViewById(R.id.sticker_title);
		expire = (TextView) findViewById(R.id.sticker_expire);
		price = (TextView) findViewById(R.id.sticker_price);
		preview_image = (ImageView) findViewById(R.id.sticker_preview);

		// Cover is a square 30% of the screen width
		coverWidth = (int) (DrawHelper.getInstance(getContext()).getScreenWidth() * 0.3);
		findViewById(R.id.cover_layout).setLayoutParams(new LayoutParams(coverWidth, coverWidth));
	}

	private void initWithAttrs(AttributeSet attrs) {

	}

	public int getCoverWidth() {
		return coverWidth;
	}

	/**
	 * The images are taken off the views before their bitmaps are recycled. When no bitmap is
	 * held, recycle is called on null and the exception is caught, so this also runs on a fresh
	 * row.
	 */
	public void resetImage() {
		cover_image.setImageResource(R.drawable.sticker_set_placeholder);
		preview_image.setImageDrawable(null);

		try {
			coverBmp.recycle();
		} catch (Exception e) {
		}
		coverBmp = null;
		try {
			previewBmp.recycle();
		} catch (Exception e) {
		}
		previewBmp = null;
	}

	public ImageView getCoverImage() {
		return cover_image;
	}

	public ImageView getPreviewImage() {
		return preview_image;
	}

	/**
	 * The bitmap is stored as given, so a later resetImage recycles the same object the caller
	 * passed in.
	 */
	public void setCoverImage(Bitmap bmp) {
		coverBmp = bmp;
		cover_image.setImageBitmap(coverBmp);
		cover_image.setScaleType(ScaleType.FIT_CENTER);
	}

	public void setPreviewImage(Bitmap bmp) {
		previewBmp = bmp;
		preview_image.setImageBitmap(previewBmp);
	}

	public void updateView(String stickerName, String expireDate, String priceText, boolean isSmallDownloaded, boolean isBigDownloaded) {
		// Set title
		title.setText(stickerName);

		// Set expire
		expire.setText(VariableHelper.getExpireDayLeftString(getResources(), expireDate));

		// A fully downloaded set overrides everything below: middle-gray background, a green
		// downloaded label, no badge and no new marker, whatever priceText and isSmallDownloaded
		// are.
		if (!isBigDownloaded) {
			root.setBackgroundColor(getResources().getColor(R.color.gray_primary));

			// Set price
			if (priceText == null) {
				price.setText("");
				badge_image.setVisibility(View.GONE);
			} else if (priceText.length() == 0) {
				price.setText("");
				badge_image.setVisibility(View.VISIBLE);
			} else {
				price.setText(priceText);
				price.setTextColor(Color.WHITE);
				badge_image.setVisibility(View.GONE);
			}

			// The new marker on the cover shows only while the small set has not been downloaded.
			if (isSmallDownloaded) {
				cover_image_new.setVisibility(View.GONE);
			} else {
				cover_image_new.setVisibility(View.VISIBLE);
			}
		} else {
			root.setBackgroundColor(getResources().getColor(R.color.gray_primary_middle));

			// Set price
			badge_image.setVisibility(View.GONE);
			price.setText(R.string.txt_downloaded);
			price.setTextColor(getResources().getColor(R.color.green_button_bg));
			cover_image_new.setVisibility(View.GONE);
		}
	}
}
