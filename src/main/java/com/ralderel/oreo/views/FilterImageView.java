/*
 * A list cell that inflates a fixed layout into itself, holding a picture, a caption and a
 * coloured frame around them. Each constructor inflates before looking up the child views, because
 * the lookups only find children once the layout is attached. The setters then write straight to
 * those children.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderel.oreo.R;

public class FilterImageView extends LinearLayout {
	private ImageView filter_image;
	private TextView filter_name;
	private FrameLayout filter_frame;

	public FilterImageView(Context context) {
		super(context);
		this.initInflate();
		this.initInstances();
	}

	public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	public FilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	private void initInflate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children directly to this view.
		inflater.inflate(R.layout.element_menu_filter_image, this);
	}

	private void initInstances() {
		filter_image = (ImageView) findViewById(R.id.filter);
		filter_name = (TextView) findViewById(R.id.filter_name);
		filter_frame = (FrameLayout) findViewById(R.id.filter_frame);
	}

	private void initWithAttrs(AttributeSet attrs) {

	}

	public void setName(String name) {
		filter_name.setText(name);
	}

	/**
	 * The colour is a packed ARGB int, not a resource id, so the caller must resolve a colour
	 * resource first.
	 */
	public void setFrameColor(int color) {
		filter_frame.setBackgroundColor(color);
	}

	public void setImageResource(int resource) {
		filter_image.setImageResource(resource);
	}
}
