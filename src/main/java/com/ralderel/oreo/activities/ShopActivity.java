/*
 * Shows the shop as a two-page pager, one page for stickers and one for stamps, with custom tab
 * views that follow the pager's current page and carry a notification dot per tab. onCreate sets
 * up the pager and tabs, starts a background refresh of the sticker list, and opens the stamp page
 * when the launching intent asks for it. The dots come from counters kept in StorageHelper.
 * Selecting a page clears that page's counter, and an EventBus integer event re-reads both
 * counters. The activity registers with EventBus in onCreate and unregisters in onDestroy.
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

import com.ralderel.oreo.R;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.fragment.ShopFragment;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.ralderel.oreo.http.HTTPEngine;
import com.ralderel.oreo.http.HTTPEngineListener;

import de.greenrobot.event.EventBus;

public class ShopActivity extends ActionBarActivity {
	public static final String EXTRA_IS_DOODLE = "extra_is_doodle";
	private StickerTypePagerAdapter mDemoCollectionPagerAdapter;
	private ViewPager mViewPager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	setContentView(R.layout.activity_shop);
    	EventBus.getDefault().register(this);
    	
		// These views must be looked up before the page listener, setActiveTab or setNotiOnTab can
		// run, because those methods use them directly.
		tabStickerSelect = findViewById (R.id.tab_sticker_select);
		tabStampSelect = findViewById (R.id.tab_stamp_select);
		
		tabStickerNoti = findViewById (R.id.tab_sticker_noti);
		tabStampNoti = findViewById (R.id.tab_stamp_noti);
		
    	mDemoCollectionPagerAdapter = new StickerTypePagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.shop_pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        // Keeps the tab highlight in step when the user swipes. Any later setCurrentItem call that
        // changes the page also comes through here.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setActiveTab (position);
            }
        });
        
        findViewById (R.id.tab_sticker).setOnClickListener(
    		new OnTabCLickListener(StickerTypePagerAdapter.tab_sticker)
        );
        findViewById (R.id.tab_stamp).setOnClickListener(
    		new OnTabCLickListener(StickerTypePagerAdapter.tab_stamp)
        );
        
        // Refreshes the stored sticker list in the background. A null, unsuccessful or failed
        // response is ignored, so the shop keeps its stored data.
        HTTPEngine.getInstance().loadStickers(new HTTPEngineListener<StickerCollectionDao>() {
			
			@Override
			public void onResponse(StickerCollectionDao data, String rawData) {
				if (data == null || !data.isSuccess()) return;
				StorageHelper.updateStickerFromServer(data, false);
			}
			
			@Override
			public void onFailure(StickerCollectionDao data, String rawData) {}
		});
        
        // getExtras() returns null when the activity is started without extras. The catch then
        // leaves the pager on the sticker page.
        try {
        	boolean isDoodleTab = getIntent().getExtras().getBoolean(EXTRA_IS_DOODLE, false);
        	if (isDoodleTab) {
        		mViewPager.setCurrentItem(StickerTypePagerAdapter.tab_stamp);
        	}
        } catch (Exception e) {}
        
        // The dots are set from the stored counters first. The setActiveTab call below then clears
        // the counter and dot of whichever page is current.
        setNotiOnTab (StickerTypePagerAdapter.tab_sticker, StorageHelper.getNotifyShopSticker() > 0);
        setNotiOnTab (StickerTypePagerAdapter.tab_stamp, StorageHelper.getNotifyShopStamp() > 0);
         
        setActiveTab (mViewPager.getCurrentItem());
	}
	
	/**
	 * Handles EventBus posts of Integer values and reacts only to the sticker-data update code. A
	 * dot is shown only when its counter is positive and its page is not on screen. For example, a
	 * stamp counter of 3 while the stamp page is showing keeps the stamp dot hidden and leaves the
	 * counter unchanged.
	 */
	public void onEvent(Integer arg) {
		if (arg.intValue() == VariableHelper.EVENTBUS_UPDATE_STICKER_DATA) {
			try {
				setNotiOnTab (StickerTypePagerAdapter.tab_sticker, StorageHelper.getNotifyShopSticker() > 0 && mViewPager.getCurrentItem() != StickerTypePagerAdapter.tab_sticker);	
				setNotiOnTab (StickerTypePagerAdapter.tab_stamp, StorageHelper.getNotifyShopStamp() > 0 && mViewPager.getCurrentItem() != StickerTypePagerAdapter.tab_stamp);
			} catch (Exception e) {}
		}
	}
	
	private View tabStickerSelect, tabStampSelect, tabStickerNoti, tabStampNoti;
	/**
	 * Any tab_no other than tab_sticker is treated as the stamp tab. Viewing a tab resets its
	 * stored counter to 0 and hides its dot, so a dot counts only unseen updates.
	 */
	private void setActiveTab (int tab_no) {
		if (tab_no == StickerTypePagerAdapter.tab_sticker) {
			tabStickerSelect.setVisibility (View.VISIBLE);
			tabStampSelect.setVisibility (View.GONE);
			
			if (StorageHelper.getNotifyShopSticker() > 0) {
				StorageHelper.setNotifyShopSticker (0);
				setNotiOnTab (tab_no, false);
			}
		} else {
			tabStickerSelect.setVisibility (View.GONE);
			tabStampSelect.setVisibility (View.VISIBLE);
			
			if (StorageHelper.getNotifyShopStamp() > 0) {
				StorageHelper.setNotifyShopStamp (0);
				setNotiOnTab (tab_no, false);
			}
		}
	}
	
	/**
	 * As in setActiveTab, every value other than tab_sticker controls the stamp dot.
	 */
	private void setNotiOnTab (int tab_no, boolean isShowNoti) {
		int visibility = View.GONE;
		if (isShowNoti) visibility = View.VISIBLE;
		
		if (tab_no == StickerTypePagerAdapter.tab_sticker) {
			tabStickerNoti.setVisibility (visibility);
		} else {
			tabStampNoti.setVisibility (visibility);
		}
	}
	
	/**
	 * Both the back key and the action-bar up button close the shop through here.
	 */
	private void beforeExit () {
		finish();
	}
	
	/**
	 * Positions 0 and 1 match the tab constants. Each call builds a new ShopFragment whose
	 * "is_doodle_tab" argument is true only for the stamp position.
	 */
	public class StickerTypePagerAdapter extends FragmentStatePagerAdapter {
		public StickerTypePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public static final int tab_sticker = 0;
		public static final int tab_stamp = 1;

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new ShopFragment();
			Bundle args = new Bundle();
			args.putBoolean ("is_doodle_tab", (i == tab_stamp) ? true : false);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return 2; //return '2' : sticker & stamp;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions other than the two tabs get an empty title.
			CharSequence title = "";
			if (position == tab_sticker) {
				title = getResources().getText(R.string.tab_sticker);
			} else if (position == tab_stamp) {
				title = getResources().getText(R.string.tab_stamp);
			}
			return title;
		}
	}
	
	private class OnTabCLickListener implements View.OnClickListener {
		private int tab_no = 0;
		public OnTabCLickListener (int tab_no) {
			this.tab_no = tab_no;
		}
		
		@Override
		public void onClick(View c) {
			try {
				setActiveTab (tab_no);
				mViewPager.setCurrentItem (tab_no);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and the item is still passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                beforeExit();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onBackPressed () {
		beforeExit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
}
