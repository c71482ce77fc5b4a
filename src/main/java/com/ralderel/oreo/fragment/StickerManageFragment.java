/*
 * Lists the downloaded stickers of one tab (doodle or regular) in a drag-and-drop list where the
 * user can reorder them and delete them. onCreateView builds a MatrixCursor of id, name, expire
 * text and cover path, and it records the same ids in idSort in the same row order.
 * getSortedIdArray turns the adapter's current row-to-cursor mapping back into sticker ids. A
 * row's delete button asks for confirmation, removes that sticker's big image from disk and hides
 * the row.
 */
package com.ralderel.oreo.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralderel.oreo.R;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.dao._StickerDao;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickerManageFragment extends Fragment {
    public static final String KEY_IS_DOODLE_TAB = "is_doodle_tab";
    private DragSortListView stickers;
    private StickerListAdapter adapter;
    private boolean is_doodle_tab;
    private ConfirmDialogFragment confirm;
    /**
     * Sticker ids in the original cursor row order, so idSort.get(row) is the id of cursor row
     * `row`.
     */
    private List<Integer> idSort;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sticker_manage, container, false);

        is_doodle_tab = false;
        try {
            // Missing arguments throw inside the try, leaving the tab as non-doodle.
            is_doodle_tab = getArguments().getBoolean(KEY_IS_DOODLE_TAB);
        } catch (Exception e) {

        }

        stickers = (DragSortListView) rootView.findViewById(R.id.sticker_list);

        // These column names must match the cursor's column names below, because the adapter maps
        // them in order to the title, expire and cover views.
        String[] cols = new String[]{ "Sticker name", "Expire Date", "Cover path" };
        adapter = new StickerListAdapter(getActivity(), cols,
                new int[]{ R.id.sticker_title, R.id.sticker_expire, R.id.cover });
        stickers.setAdapter(adapter);

        // init cursor
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "Sticker name", "Expire Date", "Cover path"});
        // Only downloaded stickers are listed here, because the filter below skips any sticker
        // whose big image is not on disk.
        StickerCollectionDao datas = StorageHelper.getAllStickerSetDao();

        idSort = new ArrayList<Integer>();

        for (_StickerDao data : datas.getStickers()) {
            // A sticker is skipped if its kind differs from this tab's kind (XOR) or its big image
            // is not on disk.
            StickerDao sticker = data.getSticker();

            // filter invalid items
            if ((is_doodle_tab ^ sticker.isDoodle()) || !FileManager.isStickerLoaded(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_BIG)) {
                continue;
            }

            // The blank cover is preferred and the cover is the fallback, and an empty path
            // means neither file exists.
            String path = FileManager.getStickerImageNameIfFileExist(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_COVER_BLANK);
            if (path.length() == 0) {
                path = FileManager.getStickerImageNameIfFileExist(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_COVER);
            }

            // The id goes in column 0 (_id), which getSortedIdArray reads back.
            cursor.newRow().add(sticker.getId()).add(sticker.getStickerName())
                .add(VariableHelper.getExpireDayLeftString(getResources(), sticker.getStickerExpire()))
                .add(path);

            idSort.add(sticker.getId());
        }

        // The adapter was created with a null cursor and gets its data here.
        adapter.changeCursor(cursor);

        return rootView;
    }


    /**
     * Returns ids in the order currently on screen. For example, after the third row is dragged to
     * the top, the positions [2, 0, 1] give the ids of cursor rows 2, 0 and 1.
     */
    public List<Integer> getSortedIdArray() {
        ArrayList<Integer> posList = adapter.getCursorPositions();

        List<Integer> ret = new ArrayList<Integer>();

        Cursor cursor = adapter.getCursor();
        for (int i = 0; i < posList.size(); i++) {
            cursor.moveToPosition(posList.get(i));
            try {
                // Column 0 is read as a string and parsed. A value that cannot be parsed is logged
                // and left out, so the result can be shorter than the list.
                int stickerId = Integer.parseInt(cursor.getString(0));
                ret.add(stickerId);
            } catch (NumberFormatException e) {
                Log.e("fah", "cannot cast " + cursor.getString(0));
            }
        }

        return ret;
    }

    public class StickerListAdapter extends SimpleDragSortCursorAdapter {

        public StickerListAdapter(Context context, String[] cols, int[] ids) {
            // The layout element_sticker_manage_item must contain sticker_title, sticker_expire,
            // cover and btn_delete.
            super(context, R.layout.element_sticker_manage_item, null, cols, ids, 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // position is the displayed position at the time this row was bound, and it is
            // captured for the confirm callback below.
            v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm = new ConfirmDialogFragment();
                    confirm.setContext(getActivity());
                    confirm.setTitle("");
                    confirm.setDescription(getResources().getString(R.string.dialog_delete_sticker_msg));
                    confirm.setOnConfirmDialogListener(new ConfirmDialogFragment.OnConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            // Maps the displayed position to its cursor row through the drag
                            // mapping, then to the sticker id recorded for that row.
                            int removedId = idSort.get(getCursorPositions().get(position));

                            Log.w("fah", "remove " + removedId);
                            FileManager.removeStickerSetImageInDisk(removedId, FileManager.STICKER_IMAGE_TYPE_BIG);
                            // The row is removed from the adapter's position mapping, and the
                            // sticker's big image has already been deleted from disk just above.
                            StickerListAdapter.this.remove(position);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    confirm.setPositiveButtonLabel(getResources().getString(R.string.txt_ok));
                    confirm.setNegativeButtonLabel(getResources().getString(R.string.txt_cancel));
                    confirm.show(getFragmentManager(), "");
                }
            });

            return v;
        }
    }
}
