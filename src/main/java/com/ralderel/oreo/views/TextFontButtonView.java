/*
 * A font-sample cell that inflates a layout holding one label and lets callers change that label's
 * typeface and size. Each constructor inflates before the lookup, so the label exists when it is
 * found.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderel.oreo.R;

public class TextFontButtonView extends LinearLayout {
	private TextView text;

	public TextFontButtonView(Context context) {
		super(context);
		this.initInflate();
		this.initInstances();
	}

	public TextFontButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initInflate();
		this.initInstances();
	}

	public TextFontButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initInflate();
		this.initInstances();
	}

	private void initInflate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.element_menu_text_font, this);
	}

	private void initInstances() {
		text = (TextView) findViewById(R.id.text);
	}

	private void initWithAttrs(AttributeSet attrs) {

	}

	public void setTextFont(Typeface typeface) {
		text.setTypeface(typeface);
	}

	public void setTextSize(float size) {
		// The size is taken in raw pixels, not scaled pixels, so callers must convert it
		// themselves; for example, 48 gives 48 pixels on every screen density.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
