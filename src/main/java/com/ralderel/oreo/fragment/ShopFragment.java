/*
 * Lists the shop's stickers for either the doodle tab or the regular tab, chosen by a fragment
 * argument. The adapter reads the stored sticker set, skips entries of the other kind and expired
 * ones, and orders stickers not yet downloaded before downloaded ones. The list reloads when
 * EVENTBUS_UPDATE_STICKER_DATA is posted on the default EventBus. Cover and preview images load
 * asynchronously per row. A row tap opens ShopDetailActivity, and the returned result redraws the
 * rows so their state is checked again.
 */
package com.ralderel.oreo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.activities.ShopDetailActivity;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.ralderel.oreo.util.DownloadImageUtil;
import com.ralderel.oreo.views.StickerShopListItemView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rapid.decoder.BitmapDecoder;
import rapid.decoder.BitmapLoader;

public class ShopFragment extends Fragment {
    /**
     * Argument key naming a boolean: true shows doodle stickers, and false or absent shows the
     * others.
     */
    public static final String KEY_IS_DOODLE_TAB = "is_doodle_tab";
    private boolean is_doodle_tab;
    private StickerListAdapter adapter;
    private ListView stickers;
    /**
     * Static, so every ShopFragment instance shares the value set by the most recent onCreateView.
     * It is capped at 256 pixels.
     */
    private static int coverImgSize;
    /**
     * Pixel width left for a preview image next to the cover column: the screen width minus the
     * cover dimension.
     */
    private static float expectedPreviewWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop, container, false);

        is_doodle_tab = false;
        try {
            // If no arguments were set, getArguments() returns null and the exception is
            // swallowed, so the tab stays non-doodle.
            is_doodle_tab = getArguments().getBoolean(KEY_IS_DOODLE_TAB);
        } catch (Exception e) {

        }

        coverImgSize = (int) Math.min(256, getResources().getDimension(R.dimen.shop_sticker_cover_size));
        expectedPreviewWidth = DrawHelper.getInstance(getActivity()).getScreenWidth() - getResources().getDimension(R.dimen.shop_sticker_cover_size);


        stickers = (ListView) rootView.findViewById(R.id.sticker_list);
        // A recreated view replaces the adapter, so the old one leaves the bus.
        if (adapter != null) {
            EventBus.getDefault().unregister(adapter);
        }
        adapter = new StickerListAdapter(is_doodle_tab);
        stickers.setAdapter(adapter);

        stickers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ShopDetailActivity.class);
                // The detail screen receives the sticker's own id; getItemId is not used for this.
                intent.putExtra("extra_sticker_id", adapter.getItem(position).getId());
                startActivityForResult(intent, VariableHelper.REQUEST_STICKER_SHOP_DETAIL);
            }
        });

        return rootView;
    }


    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.clear();
            EventBus.getDefault().unregister(adapter);
        }
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(adapter != null){
            // Rows are redrawn because getView checks the downloaded state of each sticker again,
            // for example after a purchase in the detail screen.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the filtered sticker list and is itself an EventBus subscriber. onEvent and
     * updateStickerData rebuild the list in place.
     */
    public class StickerListAdapter extends BaseAdapter {
        private List<StickerDao> stickerList;
        private boolean isDoodle;

        public StickerListAdapter(boolean isDoodle) {
            this.isDoodle = isDoodle;
            stickerList = new ArrayList<StickerDao>();
            // The list is filled before registration, so it is ready before any event can trigger
            // a reload.
            this.updateStickerData();
            // Once registered, onEvent receives every Integer posted on the default bus, until the
            // fragment replaces the adapter or is destroyed.
            EventBus.getDefault().register(this);
        }

        public void clear() {
            stickerList.clear();
        }


        // Reloads the list when EVENTBUS_UPDATE_STICKER_DATA is posted
        public void onEvent(Integer arg) {
            // Every other Integer code on the bus is ignored here.
            if (arg.intValue() == VariableHelper.EVENTBUS_UPDATE_STICKER_DATA) {
                updateStickerData();
            }
        }

        /**
         * Order: stickers whose big image is not on disk come first, followed by those whose big
         * image is on disk, each group in stored order. For example, stored A(done), B, C(done)
         * becomes B, A, C.
         */
        public void updateStickerData() {
            stickerList.clear();
            StickerCollectionDao data = StorageHelper.getAllStickerSetDao();
            stickerList = new ArrayList<StickerDao>();

            List<StickerDao> purchasedList = new ArrayList<StickerDao>();
            for (int i = 0; i < data.size(); i++) {
                StickerDao item = data.getStickerAt(i);
                // XOR is true when the sticker's kind differs from this tab's kind, so such
                // stickers are skipped.
                if ((isDoodle ^ item.isDoodle())) {
                    continue;
                }
                // Expired stickers are left out of the shop entirely.
                if (VariableHelper.isStickerExpire(ShopFragment.this.getResources(), item.getStickerExpire())) {
                    Log.w("fah", "hide " + item.getStickerName());
                    continue;
                }

                // A big image already on disk puts the sticker in the second group.
                if (FileManager.isStickerLoaded(item.getId(), FileManager.STICKER_IMAGE_TYPE_BIG)) {
                    purchasedList.add(item);
                } else {
                    stickerList.add(item);
                }
            }

            stickerList.addAll(purchasedList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return stickerList.size();
        }

        @Override
        public StickerDao getItem(int position) {
            return stickerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item clicks read the sticker through getItem instead.
            return 0;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StickerShopListItemView item;
            // A recycled row is reused only if it is a StickerShopListItemView; otherwise a new
            // one is made.
            if (convertView != null && (convertView instanceof StickerShopListItemView)) {
                item = (StickerShopListItemView) convertView;
            } else {
                item = new StickerShopListItemView(getActivity());
            }

            final StickerDao sticker = getItem(position);
            // The tag records which sticker this row now shows. The asynchronous callbacks compare
            // against it, because a recycled row may have moved on to another sticker before its
            // image arrives.
            item.setTag(Integer.valueOf(sticker.getId()));
            item.resetImage();
            final StickerShopListItemView view = item;

            DownloadImageUtil.loadFromDiskOrUrlAndSave(sticker.getId(), sticker.getCoverImageBlankUrl(),
                    FileManager.getStickerImageName(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_COVER_BLANK),
                    new DownloadImageUtil.OnLoadFromDiskOrUrlListener() {
                @Override
                public void onSuccess(String imagePath) {
                    // If the row now shows another sticker, the loaded cover is dropped so it does
                    // not appear on the wrong row.
                    if (Integer.valueOf(sticker.getId()).equals(view.getTag())) {
                        view.setCoverImage( BitmapDecoder.from(imagePath)
                                .scale(coverImgSize, coverImgSize).decode() );
                    }
                }

                @Override
                public void onFail() {

                }
            });

            DownloadImageUtil.loadFromDiskOrUrlAndSave(sticker.getId(), sticker.getPreviewImageUrl(),
                    FileManager.getStickerImageName(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_PREVIEW),
                    new DownloadImageUtil.OnLoadFromDiskOrUrlListener() {
                @Override
                public void onSuccess(String imagePath) {
                    if (Integer.valueOf(sticker.getId()).equals(view.getTag())) {
                        BitmapLoader loader = BitmapDecoder.from(imagePath);
                        // The preview is scaled to fill the width next to the cover. For example,
                        // a 1200-pixel-wide source with 600 pixels available gives a scale of 0.5.
                        float scale = ShopFragment.expectedPreviewWidth / loader.sourceWidth();
                        view.setPreviewImage(loader.scaleBy(scale).decode());
                    }
                }

                @Override
                public void onFail() {

                }
            });

            // The first flag is true if the small image is on disk or isDateLessThan holds for the
            // creation date with -30. The second flag is true if the big image is on disk.
            item.updateView(sticker.getStickerName(), sticker.getStickerExpire(), sticker.getStickerPrice(),
                            FileManager.isStickerLoaded(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_SMALL)
                            || VariableHelper.isDateLessThan(ShopFragment.this.getResources(), sticker.getCreatedAt(), -30),
                    FileManager.isStickerLoaded(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_BIG));

            return item;
        }

    }


}
