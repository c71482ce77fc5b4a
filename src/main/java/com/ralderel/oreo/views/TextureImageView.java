/*
 * A texture-choice cell showing a rendered sample, a name and a frame whose colours swap when the
 * cell is selected. setTextureData scales a mask to fit the frame size, has DrawHelper paint the
 * texture through that mask into a new bitmap, and shows the bitmap. setTextureSelected only
 * recolours the frame and the name.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.util.Texture;

public class TextureImageView extends LinearLayout {
	private ImageView texture_image;
	private LinearLayout texture_frame;
	private TextView texture_name;
	private Bitmap tmpBmp;

	public TextureImageView(Context context) {
		super(context);
		this.initInflate();
		this.initInstances();
	}

	public TextureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	public TextureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	private void initInflate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.element_menu_texture_image, this);
	}

	private void initInstances() {
		texture_image = (ImageView) findViewById(R.id.texture);
		texture_frame = (LinearLayout) findViewById(R.id.texture_frame);
		texture_name = (TextView) findViewById(R.id.texture_name);
	}

	private void initWithAttrs(AttributeSet attrs) {

	}

	public void setTextureSelected(boolean selected) {
		if (selected) {
			texture_frame.setBackgroundColor(Color.WHITE);
			texture_name.setTextColor(getResources().getColor(R.color.gray_primary));
		} else {
			texture_frame.setBackgroundColor(getResources().getColor(R.color.gray_primary));
			texture_name.setTextColor(Color.WHITE);
		}
	}

	public void setTextureData(int frameSize, Texture texture, int color, Bitmap mask) {
		// Scaling by the longer side keeps the aspect ratio and fits both sides within frameSize.
		int origMaskSize = Math.max(mask.getWidth(), mask.getHeight());
		float scale = frameSize / (float) origMaskSize;
		// One pixel is taken off each side. For example, a 200 by 100 mask with frameSize 100
		// gives scale 0.5 and a 99 by 49 bitmap. A side that rounds to 1 or less gives zero or
		// less, which createBitmap rejects.
		tmpBmp = Bitmap.createBitmap(Math.round(mask.getWidth() * scale) - 1, Math.round(mask.getHeight() * scale) - 1, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(tmpBmp);
		DrawHelper.getInstance(getContext()).drawTexture(canvas, texture, color, mask, scale);

		texture_image.setImageBitmap(tmpBmp);
		// The ImageView still holds the bitmap, so clearing the field does not free it.
		tmpBmp = null;

		texture_name.setText(texture.getName());
	}
}
