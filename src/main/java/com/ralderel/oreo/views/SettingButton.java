/*
 * A button-like row whose single label can come from a custom XML attribute or from setText. The
 * shorter constructors chain to the three-argument one with null attributes and a zero default
 * style. So every path inflates the layout, finds the label, then reads the attributes.
 */
package com.ralderel.oreo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderel.oreo.R;

public class SettingButton extends LinearLayout {
	private TextView btn_text;

	public SettingButton(Context context) {
		this(context, null);
	}

	public SettingButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initInflate();
		this.initInstances();
		this.loadStateFromAttrs(attrs);
	}

	private void initInflate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.element_setting_button, this);
	}

	private void initInstances() {
		btn_text = (TextView) findViewById(R.id.btn_text);
	}

	private void loadStateFromAttrs(AttributeSet attributeSet) {
		// Instances built in code pass null here and keep the label from the layout.
		if (attributeSet == null)
			return;

		TypedArray typedArray = null;
		try {
			typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.SettingButton);
			// An unset attribute gives null.
			btn_text.setText(typedArray.getString(R.styleable.SettingButton_settingText));
		} finally {
			// The array is recycled even if reading it throws; the null check covers
			// obtainStyledAttributes failing before assignment.
			if (typedArray != null)
				typedArray.recycle();
		}
	}

	public void setText(String t) {
		btn_text.setText(t);
	}
}
