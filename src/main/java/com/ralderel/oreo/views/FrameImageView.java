/*
 * A selectable thumbnail cell whose picture is chosen by drawable name and whose border colour
 * shows whether it is selected. The constructors inflate the layout, look up the picture and
 * border, then keep the context used for name lookups. The selected flag starts false, and
 * setItemSelected keeps it in step with the border colour.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralderel.oreo.R;

public class FrameImageView extends RelativeLayout {
	private ImageView image;
	private Context context;
	private boolean isItemSelected = false;
	private FrameLayout border;

	public FrameImageView(Context context) {
		super(context);
		this.initInflate();
		this.initInstances();
		this.init(context);
	}

	public FrameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initInflate();
		this.initInstances();
		this.init(context);
	}

	public FrameImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initInflate();
		this.initInstances();
		this.init(context);
	}

	private void initInflate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.element_menu_frame_image, this);
	}

	private void initInstances() {
		image = (ImageView) findViewById(R.id.frame_preview);
		border = (FrameLayout) findViewById(R.id.frame_select);
	}

	private void init(Context context) {
		this.context = context;
	}

	public void setFrameImage(String filename) {
		// getIdentifier returns 0 when no drawable has this name, so an unknown name leaves the
		// current picture in place.
		int rid = getResources().getIdentifier(filename, "drawable", context.getPackageName());
		if (rid != 0) {
			image.setImageResource(rid);
		}
	}

	public boolean isItemSelected() {
		return this.isItemSelected;
	}

	public void setItemSelected(boolean isItemSelected) {
		// Repeating the current state does nothing, so a first call with false leaves the border
		// as the layout drew it.
		if (this.isItemSelected == isItemSelected)
			return;

		if (isItemSelected) {
			border.setBackgroundColor(getResources().getColor(R.color.font_color_highlight));
		} else {
			border.setBackgroundColor(Color.BLACK);

		}
		this.isItemSelected = isItemSelected;
	}
}
