/*
 * Displays the image named first in FileManager's sorted list from the gallery folder, decoded at
 * full size into result_image, and offers three menu actions. onCreate sets the image field only
 * when that list is non-empty, and the share action reads the same field. Up finishes without
 * setting a result, while the home action finishes with RESULT_OK, so the caller can tell the two
 * exits apart.
 */
package com.ralderel.oreo.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.files.FileManager;

import java.io.File;
import java.util.List;

/**
 * Shows the image just saved (the newest in the gallery folder). Share sends it with the
 * "hashtag_str" extra; home returns RESULT_OK, back RESULT_CANCELED.
 */
public class ResultActivity extends ActionBarActivity {

	private File image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		List<String> names = FileManager.getSortedImageNames();
		if (names.size() > 0) {
			image = new File(FileManager.getGalleryFolder(), names.get(0));
			((ImageView) findViewById(R.id.result_image)).setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_share:
				// image stays null when the gallery folder listed no names at creation time; the
				// share item then just consumes the click.
				if (image != null) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
					// The caption is taken from the intent that started this activity; when that
					// extra is absent, getStringExtra yields null and the text extra is null.
					share.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("hashtag_str"));
					startActivity(Intent.createChooser(share, null));
				}
				return true;
			case R.id.action_home:
				// RESULT_OK is what tells the caller to go home as well; the up button finishes
				// with no result set.
				setResult(RESULT_OK);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
