/*
 * Settings screen with two tappable rows, each opening another activity: sticker management or
 * email registration. Those activities start on top of this one without finishing it, so back from
 * them returns here.
 */
package com.ralderel.oreo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.ralderel.oreo.R;

/**
 * Two rows: manage stickers and register with email. Up and back return home.
 */
public class SettingActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.setting_manage_stickers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, StickerManageActivity.class));
			}
		});
		findViewById(R.id.setting_register_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, EmailRegisterActivity.class));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar's up item is handled here; every other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
