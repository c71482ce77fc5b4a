/*
 * Runs a two-page sticker management screen. A ViewPager holds one StickerManageFragment per tab:
 * stickers at position 0 and stamps at 1, told apart by an is_doodle_tab argument. Two indicator
 * views mark the active tab. Page swipes and tab clicks both go through setActiveTab, so the
 * indicator and the pager stay in step. Leaving by the up button or by back runs beforeExit, which
 * rebuilds the stored sticker list from both fragments' orderings, saves it and finishes the
 * activity.
 */
package com.ralderel.oreo.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.dao._StickerDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.fragment.StickerManageFragment;
import com.ralderel.oreo.helper.StorageHelper;

import java.util.ArrayList;
import java.util.List;

public class StickerManageActivity extends ActionBarActivity {

	private ViewPager mViewPager;
	private StickerTypePagerAdapter adapter;
	private View tabStickerSelect, tabStampSelect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_sticker_manage);
		tabStickerSelect = findViewById(R.id.tab_sticker_select);
		tabStampSelect = findViewById(R.id.tab_stamp_select);

		// init tab to stickerSet(position 0)
		adapter = new StickerTypePagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.sticker_manage_pager);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setActiveTab(position);
			}
		});

		findViewById(R.id.tab_sticker).setOnClickListener(new OnTabCLickListener(StickerTypePagerAdapter.stickerTab));
		findViewById(R.id.tab_stamp).setOnClickListener(new OnTabCLickListener(StickerTypePagerAdapter.stampTab));
		// Sets the indicator for the page the pager starts on, because the page-change listener is
		// not called for the initial page.
		setActiveTab(mViewPager.getCurrentItem());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// beforeExit calls finish itself, and the super call below still runs afterwards.
			beforeExit();
			break;

		default:
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any position other than stickerTab, including an out-of-range value, shows the stamp
	 * indicator.
	 */
	private void setActiveTab(int tab_no) {
		if (tab_no == StickerTypePagerAdapter.stickerTab) {
			tabStickerSelect.setVisibility(View.VISIBLE);
			tabStampSelect.setVisibility(View.GONE);
		} else {
			tabStickerSelect.setVisibility(View.GONE);
			tabStampSelect.setVisibility(View.VISIBLE);
		}
	}

	public class StickerTypePagerAdapter extends FragmentStatePagerAdapter {

		public static final int stickerTab = 0, stampTab = 1;
		/**
		 * Both fragments are created once in the constructor, and getItem returns them on every
		 * call; a position other than 0 or 1 gets null.
		 */
		StickerManageFragment stickerFragment, stampFragment;

		public StickerTypePagerAdapter(FragmentManager fm) {
			super(fm);
			stickerFragment = new StickerManageFragment();
			Bundle args = new Bundle();
			args.putBoolean("is_doodle_tab", false);
			stickerFragment.setArguments(args);

			stampFragment = new StickerManageFragment();
			Bundle args2 = new Bundle();
			args2.putBoolean("is_doodle_tab", true);
			stampFragment.setArguments(args2);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == stickerTab) {
				return stickerFragment;
			} else if (position == stampTab) {
				return stampFragment;
			}

			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == stickerTab)
				return getResources().getText(R.string.tab_sticker);
			else if (position == stampTab)
				return getResources().getText(R.string.tab_stamp);
			else
				return "";
		}
	}

	private class OnTabCLickListener implements View.OnClickListener {
		private int tab_no;

		public OnTabCLickListener(int tab_no) {
			super();
			this.tab_no = tab_no;
		}

		@Override
		public void onClick(View v) {
			try {
				// The indicator changes at once, and if the page actually changes, onPageSelected
				// sets it again.
				setActiveTab(tab_no);
				mViewPager.setCurrentItem(tab_no);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Items whose big image is not loaded keep their old order at the front of the new list.
	 * Loaded items are reordered by the fragments' id arrays, sticker tab first, then stamp tab.
	 * For example, old [A unloaded, B loaded id 5, C loaded id 7] with sorted ids [7, 5] becomes
	 * [A, C, B]. Loaded items whose id is in neither array are left out of the saved list.
	 */
	private void beforeExit() {
		try {
			List<_StickerDao> oldList = StorageHelper.getAllStickerSetDao().getStickers();
			List<_StickerDao> newList = new ArrayList<_StickerDao>();
			List<_StickerDao> purchasedList = new ArrayList<_StickerDao>();

			// seperate purchased and free sticker
			for (_StickerDao item : oldList) {
				if (!FileManager.isStickerLoaded(item.getSticker().getId(), FileManager.STICKER_IMAGE_TYPE_BIG)) {
					newList.add(item);
				} else {
					purchasedList.add(item);
				}
			}

			// Stamp-tab ids are appended after sticker-tab ids, so sticker ordering comes first in
			// the saved list.
			// instantiateItem hands back the pages the pager shows, also those restored after a recreate.
			List<Integer> sortedStickers = ((StickerManageFragment) adapter.instantiateItem(mViewPager, StickerTypePagerAdapter.stickerTab))
					.getSortedIdArray();
			sortedStickers.addAll(((StickerManageFragment) adapter.instantiateItem(mViewPager, StickerTypePagerAdapter.stampTab))
					.getSortedIdArray());

			for (int id : sortedStickers) {
				try {
					// The lookup depends on _StickerDao equality matching a wrapper built from the
					// id alone. Each match is removed, so an id that appears twice adds its item
					// only once.
					int index = purchasedList.indexOf(new _StickerDao(new StickerDao(id)));
					if (index != -1) {
						newList.add(purchasedList.get(index));
						purchasedList.remove(index);
					}
				} catch (NumberFormatException nfe) {
				}
			}

			StorageHelper.saveAllStickerSetJson(new StickerCollectionDao(newList));
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, R.string.error_save_data, Toast.LENGTH_SHORT).show();
		}
		// finish runs whether or not saving succeeded; on failure the user sees only a toast.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes through beforeExit instead of the default behaviour, so the order is saved
		// before the activity closes.
		beforeExit();
	}
}
