/*
 * Drives the horizontal filter strip of DecorationActivity. An adapter shows one thumbnail per
 * effect index. A tap stores the index, logs an analytics event, builds a GPUImage lookup filter
 * from a drawable named after the index and hands it to the activity. The current index,
 * mCurrentEffect, is shared by the click handler, by getView, which frames the selected thumbnail
 * in white, and by the getters the activity reads. destroy empties the strip and detaches the
 * click listener.
 */
package com.ralderel.oreo.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralderel.oreo.R;
import com.ralderel.oreo.activities.DecorationActivity;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.views.FilterImageView;
import com.flurry.android.FlurryAgent;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class MenuFilter {
    /**
     * Number of effects, indices 0 to 13. It sets the adapter's item count, so it has to match the
     * fx_ constants and the lookup_filter_ drawables.
     */
    private final int max_fx_int = 14;
    private final int fx_none = 0;
    private final int fx_sunrise = 1;
    private final int fx_scenic = 2;
    private final int fx_brick = 3;
    private final int fx_vintage = 4;
    private final int fx_field = 5;
    private final int fx_ocean = 6;
    private final int fx_ginger = 7;
    private final int fx_autumn = 8;
    private final int fx_expresso = 9;
    private final int fx_chrome = 10;
    private final int fx_amatorka = 11;
    private final int fx_sepia = 12;
    private final int fx_mono = 13;
    /**
     * Index of the effect shown as selected; 0 means no effect.
     */
    private int mCurrentEffect;

    private HListView filterContainer;
    private FilterAdapter adapter;
    private DecorationActivity mAc;
    /**
     * Lookup bitmap last decoded by applyFilter; each call replaces it.
     */
    private Bitmap filterBmp;


    public MenuFilter(Context context, int selected_filter) {

        // The context has to be a DecorationActivity, because views and the filter target are
        // reached through it; any other context fails this cast.
        mAc = (DecorationActivity) context;

        init(selected_filter);
    }

    private void init(int selected_filter) {

        filterContainer = (HListView) mAc.findViewById(R.id.filters_layout);
        adapter = new FilterAdapter();
        filterContainer.setAdapter(adapter);
        filterContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                PhotoHelper.setCollageOriginalNeedOverWrite();

                mCurrentEffect = i;
                logFlurryFilter(i);
                applyFilter(i);
                // Redraws the visible thumbnails so the white frame moves to the new selection.
                adapter.notifyDataSetChanged();
            }
        });
        // This only scrolls to the saved index and marks it selected; it does not call
        // applyFilter.
        filterContainer.setSelection(selected_filter);
        mCurrentEffect = selected_filter;
    }

    /**
     * Every index, 0 included, takes the same path. Index 5 resolves the drawable lookup_filter_5
     * by name in the app package, decodes it and sets it as the table of a new
     * GPUImageLookupFilter, which replaces the activity's current filter.
     */
    public void applyFilter(int filterIndex) {
        GPUImageLookupFilter filter = new GPUImageLookupFilter();
        int resId = mAc.getResources().getIdentifier(getDrawableFilterName(filterIndex), "drawable", mAc.getPackageName());
        filterBmp = BitmapFactory.decodeResource(mAc.getResources(), resId);
        filter.setBitmap(filterBmp);
        mAc.setFilter(filter);
    }

    public void destroy() {
        try {

            // clear drops the count to 0 so the strip shows nothing. Once adapter is nulled, a
            // second destroy throws here, and the catch only prints it.
            adapter.clear();
            filterContainer.setOnItemClickListener(null);
            adapter = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCurrentEffect() {
        return mCurrentEffect;
    }

    public boolean isFilterNone() {
        if (mCurrentEffect == fx_none) return true;
        return false;
    }

    /**
     * Gives the display name per index, used as the item label and to build the thumbnail resource
     * name. Any index outside 0 to 13 gives an empty name.
     */
    private String getFxName(int fx_num) {
        String name;
        switch (fx_num) {
            case fx_none:
                name = "None";
                break;
            case fx_sunrise:
                name = "Sunrise";
                break;
            case fx_scenic:
                name = "Scenic";
                break;
            case fx_brick:
                name = "Brick";
                break;
            case fx_vintage:
                name = "Vintage";
                break;
            case fx_field:
                name = "Field";
                break;
            case fx_ocean:
                name = "Ocean";
                break;
            case fx_ginger:
                name = "Ginger";
                break;
            case fx_autumn:
                name = "Autumn";
                break;
            case fx_expresso:
                name = "Expresso";
                break;
            case fx_chrome:
                name = "Chrome";
                break;
            case fx_amatorka:
                name = "Amatorka";
                break;
            case fx_sepia:
                name = "Sepia";
                break;
            case fx_mono:
                name = "Mono";
                break;
            default:
                name = "";
        }
        return name;
    }

    /**
     * Logs one analytics event per known index; other indices log nothing.
     */
    private void logFlurryFilter(int fx_num) {

        switch (fx_num) {
            case fx_none:
                FlurryAgent.logEvent("Filter None CLicked");
                break;
            case fx_sunrise:
                FlurryAgent.logEvent("Filter Sunrise CLicked");
                break;
            case fx_scenic:
                FlurryAgent.logEvent("Filter Scenic CLicked");
                break;
            case fx_brick:
                FlurryAgent.logEvent("Filter Brick CLicked");
                break;
            case fx_vintage:
                FlurryAgent.logEvent("Filter Vintage CLicked");
                break;
            case fx_field:
                FlurryAgent.logEvent("Filter Field CLicked");
                break;
            case fx_ocean:
                FlurryAgent.logEvent("Filter Ocean CLicked");
                break;
            case fx_ginger:
                FlurryAgent.logEvent("Filter Ginger CLicked");
                break;
            case fx_autumn:
                FlurryAgent.logEvent("Filter Autumn CLicked");
                break;
            case fx_expresso:
                FlurryAgent.logEvent("Filter Expresso CLicked");
                break;
            case fx_chrome:
                FlurryAgent.logEvent("Filter Chrome CLicked");
                break;
            case fx_amatorka:
                FlurryAgent.logEvent("Filter Amatorka CLicked");
                break;
            case fx_sepia:
                FlurryAgent.logEvent("Filter Sepia CLicked");
                break;
            case fx_mono:
                FlurryAgent.logEvent("Filter Mono CLicked");
                break;
            default:
                break;
        }


    }
    private String getDrawableFilterName(int filterIndex) {
        return "lookup_filter_" + filterIndex;
    }

    private class FilterAdapter extends BaseAdapter {

        /**
         * The item count is kept in a field, so clear can empty the list without touching the
         * effect constants.
         */
        int cnt = max_fx_int;

        @Override
        public int getCount() {
            return cnt;
        }

        @Override
        public String getItem(int position) {

            return getFxName(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FilterImageView item;
            // Reuses a recycled view only if it is already a FilterImageView; anything else is
            // replaced by a new one.
            if (convertView != null && convertView instanceof FilterImageView) {
                item = (FilterImageView) convertView;
            } else {
                item = new FilterImageView(mAc);
            }

            // The thumbnail name is fx_ plus the lowercased label with spaces removed, so index 9
            // (Expresso) gives fx_expresso.
            String picName = "fx_" + getFxName(position).replaceAll(" ", "").toLowerCase();

            if (position == mCurrentEffect) {
                item.setFrameColor(Color.WHITE);
            } else {
                item.setFrameColor(mAc.getResources().getColor(R.color.gray_primary));
            }

            // getIdentifier gets a fully qualified package:drawable/name string, so its type and
            // package arguments stay null; it returns 0 when no such drawable exists.
            item.setImageResource(mAc.getResources().getIdentifier(
                    "com.ralderel.oreo:drawable/" + picName,
                    null,
                    null));
            item.setName(getFxName(position));
            return item;
        }

        public void clear() {
            cnt = 0;
            notifyDataSetChanged();
        }
    }
}
