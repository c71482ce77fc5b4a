/*
 * MenuSticker runs the sticker and doodle menus of the decoration screen. It parses the stored
 * sticker-set JSON into a horizontal list of set covers. Tapping a cover slides up a panel (the
 * grip) that shows either that set's stickers, cut from one big sheet image, or a six-slot
 * personal page. Tapping a sticker decodes its region of the sheet at full size, trims transparent
 * borders, caches it in usedStickerPositionDatas and places it on the activity's draggable canvas.
 * Adapters and the personal page check that shared cache before recycling any bitmap. A separate
 * doodle palette, with a color picker and a texture list, edits the canvas's active doodle.
 */
package com.ralderel.oreo.menu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ralderel.oreo.R;
import com.ralderel.oreo.activities.DecorationActivity;
import com.ralderel.oreo.activities.PersonalDoodleActivity;
import com.ralderel.oreo.activities.ShopActivity;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.InAppHelper;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.ralderel.oreo.http.HTTPEngine;
import com.ralderel.oreo.util.Texture;
import com.ralderel.oreo.views.ColorPickerView;
import com.ralderel.oreo.views.CoverImageView;
import com.ralderel.oreo.views.TextureImageView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import net.yazeed44.imagepicker.PickerActivity;

import rapid.decoder.BitmapDecoder;

/**
 * One instance is tied to one DecorationActivity. The pair selectedStickerID and isStickerGripUp
 * decides what a cover tap does and which cover is highlighted.
 */
public class MenuSticker {

    /**
     * Id of the built-in personal set, which addPersonalSticker puts at the front of the cover
     * list. Code that acts only on downloaded sets tests for ids of 0 or more, so this id never
     * matches one of them.
     */
    private final int STICKER_ID_PERSONAL;
    /**
     * Means no set is selected. It is set by the constructor, reset and destroyStickerSet, so the
     * next cover tap takes the select path instead of the toggle path.
     */
    private final int STICKER_ID_NONE;

    private DrawHelper drawHelper;

    private DecorationActivity mAc;

    private FrameLayout stickerGrip;
    private LinearLayout grip_body;
    private FrameLayout grip_overlay;
    private View grip_header_toggle;
    private View sticker_header_text;
    private LinearLayout personal;
    private View menu_doodle_3rd_tier;
    private GridViewWithHeaderAndFooter grid;
    private HListView coverListView;

    private TextView txtStickerName;
    private TextView txtStickerCopyright;
    private TextView txtStickerExpire;
    private ImageView btnShop;

    private StickerAdapter stickerAdapter;

    /**
     * Id of the set whose grid or personal page fills the grip. Each tapped cover is compared with
     * it to choose between toggling the grip and switching sets.
     */
    private int selectedStickerID;

    private StickerCoverAdapter stickerCoverAdapter;
    /**
     * Target y positions of the grip, computed once in initStickerGripMoveSize before the first
     * move.
     */
    private float stickerGripMoveUp;
    private float stickerGripMoveDown;

    /**
     * Lets the move methods animate only on a real change. It also limits the cover highlight to
     * while the grip is open.
     */
    public boolean isStickerGripUp;

    /**
     * Scaled-down copy of the whole sheet. It lives only while
     * setStickerImageToGripIfCurrentlyOpen slices thumbnails from it, and is recycled and nulled
     * afterwards.
     */
    private Bitmap stickerPack = null;

    private TextureAdapter textureAdapter;
    private HListView textureListview;

    private LinearLayout btn_color, btn_texture;
    private TextView tv_color, tv_texture;

    /**
     * The six personal slots in row-major order, created once by initPersonalSticker.
     * getPersonalStickerIndex maps a row and column into this list.
     */
    private List<PersonalStickerImageView> personalStickerImageViews;
    /**
     * Static, so the slot chosen before launching the picker or doodle editor is still readable
     * when the result comes back.
     */
    public static int PERSONAL_ROW;
    public static int PERSONAL_COLUMN;

    private boolean isDoodleTab;
    private ColorPickerView colorPickerView;
    private boolean isColorToggled;
    private boolean isInitPersonalSticker;

    private IInAppBillingService mService;
    /**
     * Y values for the doodle palette slide. It is hidden at the tab height plus 50 dp and shown
     * at 0.
     */
    private float ofFloatDown;
    private float ofFloatUp;
    private ObjectAnimator anim;
    /**
     * Scratch reference to the bitmap currently being worked on, shared by several methods. Each
     * of them sets it back to null when done.
     */
    private Bitmap tmpBmp;
    /**
     * Stickers already placed on the canvas, holding their full-size trimmed bitmaps. Entries
     * match by set id, row and column. A repeat tap reuses the cached bitmap, and
     * StickerAdapter.clear and the personal-page cleanup skip any bitmap found here.
     */
    private List<StickerPositionData> usedStickerPositionDatas;
    private ConfirmDialogFragment confirm;
    private boolean isPersoncalStickerCoverNeedChange;
    /**
     * Listeners read mService at click time, so a service set here also serves purchase buttons
     * that were wired earlier.
     */
    public void setmService(IInAppBillingService mService) {
        this.mService = mService;
    }

    /**
     * The context must be the DecorationActivity, because it is cast and used for every view
     * lookup. init runs last, after the ids and flags it reads are set.
     */
    public MenuSticker(Context context, IInAppBillingService mService) {

        // Both ids are negative.
        STICKER_ID_PERSONAL = -1;
        STICKER_ID_NONE = -2;

        this.selectedStickerID = STICKER_ID_NONE;
        personalStickerImageViews = null;
        isDoodleTab = false;

        colorPickerView = null;
        isColorToggled = false;
        isInitPersonalSticker = false;
        isPersoncalStickerCoverNeedChange = false;

        mAc = (DecorationActivity) context;
        drawHelper = DrawHelper.getInstance(context);

        this.mService = mService;
        // Example: a tab height of 120 px, with 50 dp converting to 100 px, hides the palette at y
        // = 220.
        ofFloatDown = context.getResources().getDimension(R.dimen.decor_menu_tab_and_element_height) + drawHelper.convertPixelFromDp(50);
        ofFloatUp = 0;

        init();
    }

    /**
     * Finds the grip views, wires the remove button and builds the grip before loading the JSON.
     * The order matters because the cover click listener that loadStickerJSON installs uses grid,
     * stickerGrip and personal.
     */
    private void init() {
        usedStickerPositionDatas = new ArrayList<>();
        personal = (LinearLayout) mAc.findViewById(R.id.grip_body_personal);
        // Starting hidden matters: the cover click handler treats GONE as the sign that
        // initPersonalSticker still has to run.
        personal.setVisibility(View.GONE);
        grip_body = (LinearLayout) mAc.findViewById(R.id.grip_body);
        grip_overlay = (FrameLayout) mAc.findViewById(R.id.grip_overlay);
        grip_overlay.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only downloaded sets (id of 0 or more) can be removed; for the negative personal
                // and none ids a tap does nothing. The grip closes first, then the set's files are
                // deleted and the covers are rebuilt from the JSON.
                if (selectedStickerID >= 0) {
                    moveStickerGripDown();
                    FileManager.removeAllStickerSetImagesInDisk(selectedStickerID);
                    refreshStickerPallate();
                }
            }
        });

        grip_header_toggle = mAc.findViewById(R.id.grip_header_toggle);
        sticker_header_text = mAc.findViewById(R.id.sticker_header_text);
        menu_doodle_3rd_tier = mAc.findViewById(R.id.menu_doodle_3rd_tier);
        initSticker3rdTier();

        loadStickerJSON();
    }

    /**
     * @param isDoodleTab true if the current page is the doodle tab
     */
    public void setDoodleTab(boolean isDoodleTab) {
        // Switching tabs rebuilds the covers, because both cover-building paths keep only sets
        // whose doodle flag equals isDoodleTab.
        this.isDoodleTab = isDoodleTab;
        refreshStickerPallate();
    }

    /**
     * Does nothing until the cover adapter exists. clear recycles every cover, so the following
     * loadStickerJSON goes through updateStickersSet with an empty old list and decodes each cover
     * afresh. The personal cover is then re-added at the front.
     */
    public void refreshStickerPallate() {
        if (this.stickerCoverAdapter != null) {
            this.stickerCoverAdapter.clear();
            loadStickerJSON();

            if (personal != null) {
                personal.setVisibility(View.GONE);
            }

            // The shop icon shows its notification variant while getNotifyShop is positive.
            if (StorageHelper.getNotifyShop() > 0) {
                btnShop.setImageResource(R.drawable.icon_03add_shop_noti);
            } else {
                btnShop.setImageResource(R.drawable.icon_03add_shop);
            }

        }
    }

    /**
     * An empty stored string means there are no sets, and nothing is applied. In that case the
     * cover adapter and its click listener are not created by this call.
     */
    public void loadStickerJSON() {
        String json = StorageHelper.getAllStickerSetJson();

        if (json.length() > 0) {
            Gson gson = new Gson();
            StickerCollectionDao data = gson.fromJson(json, StickerCollectionDao.class);
            applyStickerToApp(data);
        }
    }

    /**
     * The first call creates the cover adapter and installs the cover click listener; later calls
     * only replace the items. In both branches addPersonalSticker then inserts the personal cover
     * at index 0.
     */
    private void applyStickerToApp(final StickerCollectionDao data) {

        if (this.stickerCoverAdapter == null) {
            coverListView = (HListView) mAc.findViewById(R.id.stickers_layout);
            this.stickerCoverAdapter = new StickerCoverAdapter(data);
            coverListView.setAdapter(stickerCoverAdapter);

            coverListView.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView, View view, int position, long l) {
                    FlurryAgent.logEvent("Sticker Cover Clicked");
                    final StickerDao sticker = stickerCoverAdapter.getItem(position);
                    int imageWidth;

                    // Tapping the set that is already selected only opens or closes the grip.
                    if (selectedStickerID == sticker.getId()) {
                        if (isStickerGripUp) {
                            MenuSticker.this.moveStickerGripDown();
                        } else {
                            MenuSticker.this.moveStickerGripUp();
                        }
                    } else {
                        selectedStickerID = sticker.getId();
                        setBackgroundColorAlphaFromCode(grip_body, AlphaLevel.high_alpha, sticker.getBackgroundColorCode());
                        stickerGrip.setVisibility(View.VISIBLE);
                        moveStickerGripUp();

                        // The screen width minus 30 dp of margin is split over the set's columns
                        // using integer division. For example, a 1080 px screen with 30 dp as 90
                        // px and 4 columns gives 990 / 4 = 247 px per cell.
                        imageWidth = (drawHelper.getScreenWidth() - drawHelper.convertPixelFromDp(30)) / sticker.getColumn();
                        if (sticker.getId() == STICKER_ID_PERSONAL) {
                            // The personal page is rebuilt only while it is hidden, which means on
                            // first open or when coming from another set.
                            if (personal.getVisibility() == View.GONE) {
                                initPersonalSticker();
                            }
                            grid.setVisibility(View.GONE);
                            personal.setVisibility(View.VISIBLE);

                            grip_overlay.setVisibility(View.GONE);
                            setTextHeaderVisible(false);
                        } else {
                            setTextHeaderVisible(true);
                            // Leaving the personal page: slot bitmaps that are not in the used
                            // cache are recycled. Slots that were placed on the canvas keep their
                            // bitmaps.
                            if (personal.getVisibility() == View.VISIBLE && personalStickerImageViews != null) {
                                for (PersonalStickerImageView img : personalStickerImageViews) {
                                    if (!usedStickerPositionDatas.contains(img.getPositionData())) {
                                        img.getPositionData().recycleBitmap();
                                    }
                                }
                            }

                            boolean isExpired;

                            // An expired set shows a low-alpha overlay, and
                            // setStickerImageToGripIfCurrentlyOpen then installs no grid click
                            // listener.
                            isExpired = VariableHelper.isStickerExpire(mAc.getResources(), sticker.getStickerExpire());
                            if (isExpired) {
                                grip_overlay.setVisibility(View.VISIBLE);
                                setBackgroundColorAlphaFromCode(grip_overlay, AlphaLevel.low_alpha, sticker.getOverlayColorCode());
                            } else {
                                grip_overlay.setVisibility(View.GONE);
                            }

                            grid.setVisibility(View.VISIBLE);
                            personal.setVisibility(View.GONE);

                            grid.setNumColumns(sticker.getColumn());

                            // When the adapter is reused, clear recycles the previous set's
                            // thumbnails unless they are cached, and the cell width follows the
                            // new column count.
                            if (stickerAdapter != null) {
                                stickerAdapter.setImageWidth(imageWidth);
                                stickerAdapter.clear();
                                stickerAdapter.notifyDataSetChanged();
                            } else {
                                stickerAdapter = new StickerAdapter(imageWidth);
                                grid.setAdapter(stickerAdapter);
                            }
                            // The path must reach the activity first, because the slicing and
                            // click code read it back through getStickerBigImagePath.
                            String stickerBigPath = FileManager.getStickerImageNameIfFileExist(selectedStickerID, FileManager.STICKER_IMAGE_TYPE_BIG);
                            mAc.setStickerBigImagePath(stickerBigPath);
                            setStickerImageToGripIfCurrentlyOpen(sticker, stickerBigPath, isExpired);
                        }
                    }
                    // Redraws the covers so the highlight follows the new selection and grip
                    // state.
                    stickerCoverAdapter.notifyDataSetChanged();
                }
            });
        } else {
            this.stickerCoverAdapter.updateStickersSet(data);
        }
        this.stickerCoverAdapter.addPersonalSticker();
    }

    private void setStickerImageToGripIfCurrentlyOpen(final StickerDao sticker, final String stickerPath, final boolean isExpired) {
        // Fills the grid only if the sheet file exists, the grid adapter exists and the set is
        // still the selected one. The sheet is decoded scaled down and cut into row × column equal
        // cells. Each cell becomes a thumbnail, unless a cached full-size bitmap for that cell
        // already exists, in which case that bitmap is shown.
        if (stickerPath.length() != 0 && stickerAdapter != null) {
            if (sticker.getId() == selectedStickerID) {

                stickerPack = null;
                if (sticker.getStickerName() == null) {
                    txtStickerName.setText("");
                } else {
                    txtStickerName.setText(sticker.getStickerName());
                }

                if (sticker.getCopyright() == null) {
                    txtStickerCopyright.setText("");
                } else {
                    txtStickerCopyright.setText(sticker.getCopyright());
                }

                txtStickerExpire.setText(VariableHelper.getExpireDayLeftString(mAc.getResources(), sticker.getStickerExpire()));

                final int row, column;

                row = sticker.getRow();
                column = sticker.getColumn();

                BitmapFactory.Options dbo = new BitmapFactory.Options();
                dbo.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(mAc.getStickerBigImagePath(), dbo);
                // Decodes at half size at most, and smaller when the sheet is wider than the
                // screen. A 4000 px sheet on a 1080 px screen gives min(0.5, 0.27) = 0.27; a 1500
                // px sheet gives 0.5.
                float scaleDown = Math.min(.5f, drawHelper.getScreenWidth() / (float) dbo.outWidth);
                stickerPack = BitmapDecoder
                        .from(stickerPath)
                        .scaleBy(scaleDown)
                        .filterBitmap(true)
                        .decode();

                stickerAdapter.clear();
                if (stickerPack != null && stickerPack.getWidth() > 0) {

                    // Cell sizes use integer division of the scaled sheet. A 1080 × 720 sheet with
                    // 4 columns and 3 rows gives 270 × 240 cells; leftover pixels at the right and
                    // bottom edges are not used.
                    int stickerWidth = stickerPack.getWidth() / column;
                    int stickerHeight = stickerPack.getHeight() / row;
                    int reusedIndex;
                    for (int i = 0; i < column * row; ++i) {
                        // Cell i sits at row i / column and column i % column; with 4 columns, i =
                        // 6 is row 1, column 2. A probe with a null bitmap still finds a cached
                        // entry, because equality ignores the bitmap.
                        reusedIndex = usedStickerPositionDatas.indexOf(new StickerPositionData(null, selectedStickerID, i / column, i % column));
                        if (reusedIndex >= 0) {
                            // Shows the cached full-size bitmap, so the grid and the cache share
                            // it. StickerAdapter.clear leaves it alone because it is in the used
                            // list.
                            stickerAdapter.add(usedStickerPositionDatas.get(reusedIndex).getBitmap(), selectedStickerID, i / column, i % column);
                        } else {
                            tmpBmp = Bitmap.createBitmap(stickerPack, ((i % column) * stickerWidth), ((i / column) * stickerHeight), stickerWidth, stickerHeight);
                            stickerAdapter.add(tmpBmp, selectedStickerID, i / column, i % column);
                        }
                    }
                    tmpBmp = null;
                    stickerAdapter.notifyDataSetChanged();
                    if (isExpired) {
                        grid.setOnItemClickListener(null);
                    } else {
                        grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    StickerPositionData stickerPositionData = stickerAdapter.getItem(i);
                                    // Usage is reported before any decoding, so it is sent even
                                    // when the later decode fails.
                                    HTTPEngine.getInstance().logStickerUsage(stickerPositionData.stickerId, stickerPositionData.row, stickerPositionData.column, null);
                                    int usedIndex = usedStickerPositionDatas.indexOf(stickerPositionData);
                                    if (usedIndex == -1) {
                                        BitmapFactory.Options dbo = new BitmapFactory.Options();
                                        dbo.inJustDecodeBounds = true;

                                        BitmapFactory.decodeFile(mAc.getStickerBigImagePath(), dbo);
                                        // Region sizes come from the full-size sheet, not the
                                        // scaled one. A 4000 × 3000 sheet with 4 columns and 3
                                        // rows gives 1000 × 1000 regions, so row 1, column 2
                                        // decodes Rect(2000, 1000, 3000, 2000).
                                        int stickerRegionWidth = (dbo.outWidth / column);
                                        int stickerRegionHeight = (dbo.outHeight / row);
                                        Log.w("fah", stickerPositionData.column * stickerRegionWidth + " " +
                                                stickerPositionData.row * stickerRegionHeight + " " +
                                                (stickerPositionData.column + 1) * stickerRegionWidth + " " +
                                                (stickerPositionData.row + 1) * stickerRegionHeight);

                                        // BitmapRegionDecoder reads only the requested rectangle
                                        // from the file, so the sheet is never decoded whole at
                                        // full size. The decoder is recycled right after use.
                                        BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(mAc.getStickerBigImagePath(), false);
                                        tmpBmp = regionDecoder.decodeRegion(new Rect(
                                                        stickerPositionData.column * stickerRegionWidth,
                                                        stickerPositionData.row * stickerRegionHeight,
                                                        (stickerPositionData.column + 1) * stickerRegionWidth,
                                                        (stickerPositionData.row + 1) * stickerRegionHeight
                                                ),
                                                new BitmapFactory.Options()
                                        );
                                        regionDecoder.recycle();
                                        Log.w("fah", "yay");
                                        // On success the item's thumbnail is replaced by the
                                        // full-size region. If decoding returns null, the
                                        // thumbnail itself is trimmed and used.
                                        if (tmpBmp != null) {
                                            stickerPositionData.setBitmap(tmpBmp);
                                        }
                                        // The entry passed on is the grid adapter's own item, so
                                        // adding it to the used list also protects its bitmap from
                                        // StickerAdapter.clear.
                                        updateBitmapToTrim(stickerPositionData);
                                        usedStickerPositionDatas.add(stickerPositionData);
                                        addSticker(stickerPositionData.getBitmap(), sticker.isDoodle(), sticker.getId());
                                        tmpBmp = null;
                                    } else {
                                        addSticker(usedStickerPositionDatas.get(usedIndex).bitmap, sticker.isDoodle(), sticker.getId());
                                    }
                                    // The grip closes only after a successful placement.
                                    moveStickerGripDown();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Slicing is finished, so the scaled sheet is recycled and its reference
                    // dropped.
                    stickerPack.recycle();
                    stickerPack = null;
                }
            }
        }
    }

    /**
     * Crops fully transparent borders and keeps up to 5 px of border on each side. Four scans over
     * one pixel array find the first non-transparent row from the top and from the bottom, and the
     * first such column from the left and from the right. Only pixels exactly equal to
     * Color.TRANSPARENT count as empty. If every pixel is empty, all margins stay 0 and a
     * full-size bitmap is returned.
     */
    private Bitmap getBitmapTrim(Bitmap picToCrop) {
        int unusedSpaceColor = Color.TRANSPARENT;
        int[] pixels = new int[picToCrop.getHeight() * picToCrop.getWidth()];

        int marginTop = 0;
        int marginBottom = 0;
        int marginLeft = 0;
        int marginRight = 0;

        // The array is row-major, so pixel (x, y) sits at index y * width + x.
        picToCrop.getPixels(pixels, 0, picToCrop.getWidth(), 0, 0, picToCrop.getWidth(), picToCrop.getHeight());

        //top
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] != unusedSpaceColor) {
                // Integer division turns the first hit's index into its row. Width 100 with a
                // first hit at index 2350 gives 23 empty rows.
                marginTop = i / picToCrop.getWidth();
                break;
            }
        }

        //left
        for (int i = 0; i < picToCrop.getWidth(); ++i) {
            // Walks column i from top to bottom by stepping one row width at a time, so the first
            // hit marks the leftmost used column. Setting i to the width ends the outer loop.
            for (int j = i; j < pixels.length; j += picToCrop.getWidth()) {
                if (pixels[j] != unusedSpaceColor) {
                    marginLeft = j % picToCrop.getWidth();
                    i = picToCrop.getWidth();
                    break;
                }
            }
        }

        //bottom
        for (int i = pixels.length - 1; i >= 0; --i) {
            if (pixels[i] != unusedSpaceColor) {
                // Counts rows from the end of the array. For example, width 100 and height 50 give
                // 5000 pixels; a last non-empty pixel at index 4349 gives (5000 - 1 - 4349) / 100 = 6.
                marginBottom = (pixels.length - 1 - i) / picToCrop.getWidth();
                break;
            }
        }

        //right
        for (int i = pixels.length - 1; i >= 0; --i) {
            // The outer i starts on the bottom row and moves left, so columns are tried from the
            // rightmost inward. The inner j climbs that column, and setting i to -1 ends both
            // loops on the first hit.
            for (int j = i; j >= 0; j -= picToCrop.getWidth()) {
                if (pixels[j] != unusedSpaceColor) {
                    // For example, width 100 with the hit in column 89 gives 100 - 1 - 89 = 10, and 5
                    // after the padding is taken off.
                    marginRight = picToCrop.getWidth() - 1 - (j % picToCrop.getWidth());
                    i = -1;
                    break;
                }
            }
        }

        // The clamps keep small margins from going negative; for example, a top margin of 3
        // becomes 0.
        int padding = 5;

        marginLeft = Math.max(0, marginLeft - padding);
        marginTop = Math.max(0, marginTop - padding);
        marginRight = Math.max(0, marginRight - padding);
        marginBottom = Math.max(0, marginBottom - padding);

        // The crop size is the full size minus both margins, which stays positive because the left
        // margin is never past the right edge of the content.
        return Bitmap.createBitmap(
                picToCrop,
                marginLeft,
                marginTop,
                picToCrop.getWidth() - marginLeft - marginRight,
                picToCrop.getHeight() - marginTop - marginBottom
        );
    }

    private void setBackgroundColorAlphaFromCode(View target, AlphaLevel alpha, String colorCode) {
        // The target's background must be a GradientDrawable, and colorCode must be a '#RRGGBB'
        // string. Characters 1 to 6 are kept and prefixed with the alpha, so '#336699' with
        // high_alpha becomes '#cc336699'. A shorter code makes substring throw.
        GradientDrawable drawable = (GradientDrawable) target.getBackground();
        String alphaStr = "#";
        switch (alpha) {
            case full:
                alphaStr += "ff";
                break;
            case high_alpha:
                alphaStr += "cc";
                break;
            case low_alpha:
            default:
                alphaStr += "88";
                break;
        }

        int color = Color.parseColor(alphaStr + colorCode.substring(1, 7));
        drawable.setColor(color);
    }

    /**
     * Clears the selection and hides the grip; it animates down only if it was up.
     */
    public void reset() {
        selectedStickerID = STICKER_ID_NONE;
        moveStickerGripDown();
        stickerGrip.setVisibility(View.GONE);
    }

    private void addSticker(Bitmap bmp, boolean isDoodle, int stickerId) {

        // Marks the collage original for overwrite, then wraps the bitmap and tags it with the
        // doodle flag and set id. The position passed is 90% of the free space on each axis: a
        // 1000 × 800 canvas and a 200 × 100 sticker give (720, 630). The newest sticker is focused
        // last.
        PhotoHelper.setCollageOriginalNeedOverWrite();
        DraggableBitmap stamp = new DraggableBitmap(bmp);
        final int stickerWidth = stamp.mBitmap.getWidth();
        final int stickerHeight = stamp.mBitmap.getHeight();

        stamp.setDoodle(isDoodle);
        stamp.setStickerId(stickerId);
        mAc.getDraggable().addOverlaySticker(
                stamp,
                (int) ((drawHelper.getBmpWidth() - stickerWidth) * 0.9),
                (int) ((drawHelper.getBmpHeight() - stickerHeight) * 0.9)
        );

        mAc.getDraggable().focusLatestSticker(false);
    }

    /**
     * Example: a view height of 1600 px, with 1 dp = 3 px and 10 dp = 30 px, gives a down position
     * of 1600 + 30 - 3 = 1627.
     */
    private void initStickerGripMoveSize() {
        stickerGripMoveUp = drawHelper.convertPixelFromDp(1f);
        stickerGripMoveDown = drawHelper.getViewHeight() + drawHelper.convertPixelFromDp(10f) - stickerGripMoveUp;
    }

    private void setTextHeaderVisible(boolean isVisible) {

        // The header toggle and name text are hidden for the personal page and shown for
        // downloaded sets.
        int visible = View.GONE;
        if (isVisible) {
            visible = View.VISIBLE;
        }

        grip_header_toggle.setVisibility(visible);
        sticker_header_text.setVisibility(visible);
    }

    /**
     * Builds the grip. The move sizes are computed before the first move, and that move uses a
     * duration of 0 so the grip starts closed with no visible slide.
     */
    private void initSticker3rdTier() {
        stickerGrip = (FrameLayout) mAc.findViewById(R.id.menu_sticker_3rd_tier);
        grid = (GridViewWithHeaderAndFooter) stickerGrip.findViewById(R.id.grip_body_grid);
        txtStickerCopyright = new TextView(mAc);
        txtStickerCopyright.setText("");
        txtStickerCopyright.setTextColor(mAc.getResources().getColor(R.color.gray_primary_dark));
        txtStickerCopyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAc.getResources().getDimension(R.dimen.p_sticker_button_font_small));
        txtStickerCopyright.setGravity(Gravity.CENTER_HORIZONTAL);
        // The footer is added only here; later set switches just change its text.
        grid.addFooterView(txtStickerCopyright);
        txtStickerName = (TextView) stickerGrip.findViewById(R.id.txt_sticker_name);
        txtStickerExpire = (TextView) stickerGrip.findViewById(R.id.txt_sticker_expire);

        // Looked up again inside the grip, replacing the reference that init found.
        personal = (LinearLayout) stickerGrip.findViewById(R.id.grip_body_personal);

        initStickerGripMoveSize();
        moveStickerGripWithAnimation(stickerGripMoveDown, 0, 0);
        isStickerGripUp = false;

        grip_header_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStickerGripUp) {
                    MenuSticker.this.moveStickerGripDown();
                } else {
                    MenuSticker.this.moveStickerGripUp();
                }
            }
        });

        // The shop button passes the current tab so the shop opens in the matching mode.
        btnShop = (ImageView) mAc.findViewById(R.id.btn_shop);
        btnShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mAc, ShopActivity.class);
                intent.putExtra("extra_is_doodle", isDoodleTab);
                // REQUEST_STICKER_SHOP marks the shop result. The extra tells the shop which mode,
                // doodle or sticker, is active.
                mAc.startActivityForResult(intent, VariableHelper.REQUEST_STICKER_SHOP);
            }
        });
    }

    /**
     * Runs lazily on the first animateDoodleColorPallate call. Color changes apply only when the
     * active canvas bitmap is a doodle. A texture tap with no active bitmap throws, and the
     * exception is ignored.
     */
    private void initDoodlePallate() {
        colorPickerView = (ColorPickerView) mAc.findViewById(R.id.doodle_color_picker);

        // The picker spans the screen width and takes the height of one tab row.
        colorPickerView.setLayoutParams(new LinearLayout.LayoutParams(drawHelper.getScreenWidth(), (int) mAc.getResources().getDimension(R.dimen.decor_menu_tab_and_element_height)));
        colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                DraggableBitmap dBmp = mAc.getDraggable().getActiveBitmap();
                if (dBmp != null && dBmp.isDoodle()) {
                    dBmp.setDoodleColor(color);
                    mAc.getDraggable().invalidate();
                }
            }
        });
        initTextureAdapter();
        textureListview.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    mAc.getDraggable().getActiveBitmap().setDoodleTexture(textureAdapter.getItem(i));
                    mAc.getDraggable().invalidate();
                    // Redraws the list, because getView highlights the texture that is now active.
                    textureAdapter.notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
        });

        btn_color = (LinearLayout) mAc.findViewById(R.id.btn_color_menu_doodle_color);
        btn_texture = (LinearLayout) mAc.findViewById(R.id.btn_texture_menu_doodle_color);
        tv_color = (TextView) btn_color.findViewById(R.id.tv_color_doodle);
        tv_texture = (TextView) btn_texture.findViewById(R.id.tv_texture_doodle);
        btn_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_color.setTypeface(null, Typeface.BOLD);
                tv_texture.setTypeface(null, Typeface.NORMAL);
                colorPickerView.setVisibility(View.VISIBLE);
            }
        });
        btn_texture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // destroyDoodlePattern nulls the adapter, so the texture tab rebuilds it on
                // demand.
                if (textureAdapter == null) {
                    initTextureAdapter();
                }
                tv_color.setTypeface(null, Typeface.NORMAL);
                tv_texture.setTypeface(null, Typeface.BOLD);
                colorPickerView.setVisibility(View.GONE);
            }
        });

        mAc.findViewById(R.id.btn_close_menu_doodle_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDoodleColorPallate(false);
            }
        });
    }

    private void initTextureAdapter() {
        if (textureListview == null) {
            textureListview = (HListView) mAc.findViewById(R.id.texture_listview);
        }
        // Thumbnails are square, with the tab height minus 10 dp as the side. Each call makes and
        // attaches a new adapter.
        textureAdapter = new TextureAdapter((int) (mAc.getResources().getDimension(R.dimen.decor_menu_tab_and_element_height) - drawHelper.convertPixelFromDp(10f)));
        textureListview.setAdapter(textureAdapter);
    }

    public boolean isColorToggled() {
        return isColorToggled;
    }

    /**
     * Showing first syncs the picker with the active bitmap's doodle color and refreshes the
     * texture highlights; a missing active bitmap is ignored. A show always reopens on the color
     * tab, and hiding only slides the tier away without setting it GONE.
     */
    public void animateDoodleColorPallate(boolean isShow) {

        if (colorPickerView == null) {
            initDoodlePallate();
        }

        if (isShow) {
            try {
                colorPickerView.updateColorValue(mAc.getDraggable().getActiveBitmap().getDoodleColor());
                textureAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
        if (isColorToggled != isShow) { //only animate when the state actually changes
            if (isShow) {
                tv_color.setTypeface(null, Typeface.BOLD);
                tv_texture.setTypeface(null, Typeface.NORMAL);
                menu_doodle_3rd_tier.setVisibility(View.VISIBLE);
                colorPickerView.setVisibility(View.VISIBLE);
                // Slides the tier from ofFloatDown to ofFloatUp (0) over 200 ms; hiding runs the
                // reverse.
                anim = ObjectAnimator.ofFloat(menu_doodle_3rd_tier, "y", ofFloatDown, ofFloatUp);
            } else {
                anim = ObjectAnimator.ofFloat(menu_doodle_3rd_tier, "y", ofFloatUp, ofFloatDown);
            }
            anim.setDuration(200);
            anim.start();
            isColorToggled = isShow;
        }
    }

    private int getPersonalStickerIndex(int row, int column) {
        // Row-major index for three columns: row 1, column 2 gives 5. This matches the order in
        // which initPersonalSticker adds the slots.
        return row * 3 + column;
    }

    private void initPersonalSticker() {
        // The six slot wrappers are created only once. Their StickerPositionData objects persist,
        // so the used list keeps matching them across visits. The purchase state is read each
        // time, so a later purchase takes effect on the next visit.
        boolean isPurchased = StorageHelper.isPurchased("personal_sticker");
        if (!isInitPersonalSticker) {
            personalStickerImageViews = new ArrayList<>();
            personalStickerImageViews.add(new PersonalStickerImageView((ImageView) mAc.findViewById(R.id.sticker_personal_01), new StickerPositionData(null, STICKER_ID_PERSONAL, 0, 0)));
            personalStickerImageViews.add(new PersonalStickerImageView((ImageView) mAc.findViewById(R.id.sticker_personal_02), new StickerPositionData(null, STICKER_ID_PERSONAL, 0, 1)));
            personalStickerImageViews.add(new PersonalStickerImageView((ImageView) mAc.findViewById(R.id.sticker_personal_03), new StickerPositionData(null, STICKER_ID_PERSONAL, 0, 2)));
            personalStickerImageViews.add(new PersonalStickerImageView((ImageView) mAc.findViewById(R.id.sticker_personal_04), new StickerPositionData(null, STICKER_ID_PERSONAL, 1, 0)));
            personalStickerImageViews.add(new PersonalStickerImageView((ImageView) mAc.findViewById(R.id.sticker_personal_05), new StickerPositionData(null, STICKER_ID_PERSONAL, 1, 1)));
            personalStickerImageViews.add(new PersonalStickerImageView((ImageView) mAc.findViewById(R.id.sticker_personal_06), new StickerPositionData(null, STICKER_ID_PERSONAL, 1, 2)));
            isInitPersonalSticker = true;
        }
        if (isPurchased) {
            personalStickerAvailable();
        } else {
            Button personalBtn = (Button) personal.findViewById(R.id.personal_btn);
            personalBtn.setVisibility(View.VISIBLE);
            personalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w("fah", "personal_sticker");
                    // An earlier purchase reported by the billing service is restored and recorded
                    // locally. Otherwise a new purchase flow starts.
                    if (InAppHelper.restoreInAppPurchaseIfAny(mService, mAc.getPackageName(), "personal_sticker")) {
                        Toast.makeText(mAc, R.string.warn_already_purchase, Toast.LENGTH_SHORT).show();
                        StorageHelper.setPurchasedId("personal_sticker");
                        personalStickerAvailable();
                    } else {
                        InAppHelper.makeNewPurchaseInApp(mAc, mService, mAc.getPackageName(), "personal_sticker");
                    }
                }
            });
            // Until purchase, every slot shows a placeholder and starts the purchase flow when
            // tapped.
            for (PersonalStickerImageView personalStickerImageView : this.personalStickerImageViews)
                setNotPurchasedToPersonalSticker(personalStickerImageView.getImageView());
        }
    }

    /**
     * Puts the personal page in its purchased state: hides the buy button, sets the tab's title
     * and text, frees and hides the tutorial image, then fills each slot from its saved file or
     * with a placeholder. It needs the slot list from initPersonalSticker and an existing cover
     * adapter.
     */
    public void personalStickerAvailable() {
        this.isPersoncalStickerCoverNeedChange = true;

        this.stickerCoverAdapter.notifyDataSetChanged();

        if (personal == null) {
            personal = (LinearLayout) mAc.findViewById(R.id.grip_body_personal);
        }

        personal.findViewById(R.id.personal_btn).setVisibility(View.GONE);
        if (isDoodleTab) {
            ((ImageView) personal.findViewById(R.id.personal_desc_title)).setImageResource(R.drawable.screen_08pstamp_title);
            ((TextView) personal.findViewById(R.id.personal_desc)).setText(R.string.txt_personal_doodle_desc_purchased);
        } else {
            ((ImageView) personal.findViewById(R.id.personal_desc_title)).setImageResource(R.drawable.screen_08psticker_title);
            ((TextView) personal.findViewById(R.id.personal_desc)).setText(R.string.txt_personal_sticker_desc_purchased);
        }

        ImageView tutorial = (ImageView) personal.findViewById(R.id.personal_tutorial);
        // Recycles the tutorial's bitmap. Any failure, such as a drawable that is not a
        // BitmapDrawable, is ignored.
        try {
            ((BitmapDrawable) tutorial.getDrawable()).getBitmap().recycle();
        } catch (Exception e) {

        }
        tutorial.setImageDrawable(null);
        tutorial.setVisibility(View.GONE);
        personal.findViewById(R.id.personal_purchased).setVisibility(View.VISIBLE);

        ImageView img;
        StickerPositionData data;
        String path;
        for (final PersonalStickerImageView personalStickerImageView : personalStickerImageViews) {
            img = personalStickerImageView.getImageView();
            data = personalStickerImageView.getPositionData();

            // An empty path means no file is saved for that slot and tab.
            path = FileManager.getPersonalStickerImageNameIfFileExist(data.row, data.column, isDoodleTab);

            if (path.length() > 0) {
                setBitmapToPersonalSticker(path, data.row, data.column, false);
            } else {
                setNullToPersonalSticker(img, data.row, data.column);
            }
        }
    }

    /**
     * Swaps data's bitmap for its trimmed version and recycles the untrimmed one, then redraws the
     * grid so it shows the trimmed bitmap.
     */
    private void updateBitmapToTrim(final StickerPositionData data) {
        this.tmpBmp = data.getBitmap();
        data.setBitmap(getBitmapTrim(this.tmpBmp));
        try {
            // A trim that covers the whole immutable bitmap returns that same bitmap.
            if (data.getBitmap() != this.tmpBmp)
                this.tmpBmp.recycle();
        } catch (Exception e) {

        }
        this.tmpBmp = null;
        this.stickerAdapter.notifyDataSetChanged();
    }

    /**
     * Loads a saved image into slot (row, column): decodes it, trims it, shows it, places it on
     * tap and offers deletion on long press. With applyAfterFinish it is also cached and placed on
     * the canvas at once. The file must decode, because a null bitmap fails in getBitmapTrim.
     */
    public void setBitmapToPersonalSticker(String path, final int row, final int column, boolean applyAfterFinish) {
        final PersonalStickerImageView personalStickerImageView = personalStickerImageViews.get(getPersonalStickerIndex(row, column));
        final ImageView img = personalStickerImageView.getImageView();
        final StickerPositionData data = personalStickerImageView.getPositionData();
        this.tmpBmp = getBitmapTrim(BitmapFactory.decodeFile(path));
        data.setBitmap(this.tmpBmp);
        img.setImageBitmap(this.tmpBmp);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the slot's bitmap at tap time rather than the one loaded here, so a
                // cleared slot only closes the grip.
                MenuSticker.this.tmpBmp = personalStickerImageViews.get(getPersonalStickerIndex(row, column)).getPositionData().bitmap;
                if (MenuSticker.this.tmpBmp != null) {
                    // Recorded as used, so leaving the personal page does not recycle it.
                    if (!usedStickerPositionDatas.contains(data))
                        usedStickerPositionDatas.add(data);
                    addSticker(MenuSticker.this.tmpBmp, isDoodleTab, STICKER_ID_PERSONAL);
                }
                MenuSticker.this.moveStickerGripDown();
            }
        });
        img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                confirm = new ConfirmDialogFragment();
                confirm.setContext(mAc);
                confirm.setTitle("");
                confirm.setDescription(mAc.getResources().getString(R.string.dialog_personal_delete));
                confirm.setOnConfirmDialogListener(new ConfirmDialogFragment.OnConfirmDialogListener() {
                    @Override
                    public void onConfirm() {

                        // Dropping the slot from the used list first keeps later lookups from
                        // finding the recycled bitmap. A used slot's bitmap is still drawn on the
                        // canvas, so the slot lets go of it instead of recycling it.
                        int usedIndex = usedStickerPositionDatas.indexOf(data);
                        if (usedIndex != -1) {
                            usedStickerPositionDatas.remove(usedIndex);
                            data.setBitmap(null);
                        }
                        setNullToPersonalSticker(img, row, column);
                        data.recycleBitmap();
                        // The saved file is deleted last, after the slot shows its empty state.
                        FileManager.deleteFile(FileManager.getPersonalStickerImageNameIfFileExist(row, column, isDoodleTab));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                confirm.setPositiveButtonLabel(mAc.getResources().getString(R.string.txt_ok));
                confirm.setNegativeButtonLabel(mAc.getResources().getString(R.string.txt_cancel));
                confirm.show(mAc.getSupportFragmentManager(), "");
                return false;
            }
        });
        // This adds without a duplicate check, unlike the tap path.
        if (applyAfterFinish) {
            usedStickerPositionDatas.add(data);
            addSticker(data.getBitmap(), isDoodleTab, STICKER_ID_PERSONAL);
        }
    }

    /**
     * Empty slot: shows the tab's placeholder. A tap opens the doodle editor on the doodle tab and
     * the image picker otherwise; a long press does nothing.
     */
    private void setNullToPersonalSticker(ImageView img, final int row, final int column) {
        if (isDoodleTab) {
            img.setImageResource(R.drawable.personal_stamp_placholder);
        } else {
            img.setImageResource(R.drawable.personal_sticker_placholder);
        }
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in static fields before launching, together with REQUEST_PERSONAL_DOODLE
                // for the doodle editor or REQUEST_PERSONAL_STICKER for the image picker.
                MenuSticker.PERSONAL_ROW = row;
                MenuSticker.PERSONAL_COLUMN = column;
                if (isDoodleTab) {
                    Intent intent = new Intent(mAc, PersonalDoodleActivity.class);
                    intent.putExtra("personal_row", PERSONAL_ROW);
                    intent.putExtra("personal_column", PERSONAL_COLUMN);
                    mAc.startActivityForResult(intent, VariableHelper.REQUEST_PERSONAL_DOODLE);
                } else
                    mAc.startActivityForResult(new Intent(mAc, PickerActivity.class), VariableHelper.REQUEST_PERSONAL_STICKER);
            }
        });
        img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return false;
            }
        });
    }

    /**
     * Unpurchased slot: shows the sticker placeholder, and a tap starts the purchase flow.
     */
    private void setNotPurchasedToPersonalSticker(ImageView img) {
        img.setImageResource(R.drawable.personal_sticker_placholder);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppHelper.makeNewPurchaseInApp(mAc, mService, mAc.getPackageName(), "personal_sticker");
            }
        });
        img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return false;
            }
        });
    }

    /**
     * Slides the grip fully up over 300 ms. It does not redraw the covers, so callers such as the
     * cover click handler do that.
     */
    public void moveStickerGripUp() {
        if (!isStickerGripUp) {
            moveStickerGripWithAnimation(stickerGripMoveUp, 180, 300);
            isStickerGripUp = true;
        }
    }

    /**
     * Closing also redraws the covers to clear the active highlight.
     */
    public void moveStickerGripDown() {
        if (isStickerGripUp) {
            moveStickerGripWithAnimation(stickerGripMoveDown, 0, 300);
            isStickerGripUp = false;
            stickerCoverAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as moveStickerGripDown, but with duration 0, so the grip jumps closed.
     */
    public void moveStickerGripDownWithOutAnimate() {
        if (isStickerGripUp) {
            moveStickerGripWithAnimation(stickerGripMoveDown, 0, 0);
            isStickerGripUp = false;
            stickerCoverAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves only y, through the view's property animator; a duration of 0 moves it immediately.
     */
    private void moveStickerGripWithAnimation(float y, float rotation, int duration) {
        stickerGrip
                .animate()
                .y(y)
                .setDuration(duration);
    }

    /**
     * Empties and detaches the texture list. Exceptions, for example when it was never built, are
     * ignored.
     */
    public void destroyDoodlePattern() {
        try {
            textureAdapter.clear();
            textureListview.setAdapter(null);
            textureAdapter = null;
        } catch (Exception e) {
        }
    }

    /**
     * Recycles each cached full-size bitmap, nulls its reference and empties the cache, so later
     * taps decode afresh.
     */
    public void destroyUsedStickers() {
        try {
            if (usedStickerPositionDatas != null && usedStickerPositionDatas.size() > 0) {
                for (StickerPositionData data : usedStickerPositionDatas) {
                    try {
                        data.getBitmap().recycle();
                    } catch (Exception e) {

                    }
                    data.setBitmap(null);
                }
                usedStickerPositionDatas.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deselects and clears the grid, recycling thumbnails that are not cached. The notify is
     * posted with runOnUiThread.
     */
    public void destroyStickerSet() {
        selectedStickerID = STICKER_ID_NONE;
        try {
            if (this.stickerAdapter != null) {
                this.stickerAdapter.clear();
                mAc.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stickerAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles every cover bitmap through clear and posts the notify with runOnUiThread.
     */
    public void destroyStickerCover() {
        try {
            if (stickerCoverAdapter != null) {
                stickerCoverAdapter.clear();
                mAc.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stickerCoverAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each item pairs a cover bitmap, scaled to coverImgSize, with its set. A set gets a cover
     * only if its big sheet is loaded, its cover file exists and its doodle flag matches the tab.
     */
    private class StickerCoverAdapter extends BaseAdapter {

        private List<StickerCoverItem> stickerCoverItems;
        private int coverImgSize;
        private Bitmap stickerCoverPlaceholder;

        private StickerCoverAdapter(StickerCollectionDao stickerCollectionDao) {
            this.stickerCoverItems = new ArrayList<>();
            // The cover side is the element height, capped at 256 px.
            this.coverImgSize = Math.min(256, (int) mAc.getResources().getDimension(R.dimen.decor_menu_element_height));
            this.stickerCoverPlaceholder = BitmapDecoder.from(mAc.getResources(), R.drawable.sticker_set_placeholder).scale(coverImgSize, coverImgSize).decode();

            for (int i = 0; i < stickerCollectionDao.size(); ++i) {
                //only sets matching the current tab (doodle or sticker)
                if (!(isDoodleTab ^ stickerCollectionDao.getStickerAt(i).isDoodle())) {
                    StickerDao sticker = stickerCollectionDao.getStickerAt(i);
                    String coverSticker;
                    try {
                        coverSticker = FileManager.getStickerImageNameIfFileExist(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_COVER);
                        if (FileManager.isStickerLoaded(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_BIG) && coverSticker.length() > 0) {
                            this.addCoverItemWithExistCoverBmp(BitmapDecoder.from(coverSticker).scale(coverImgSize, coverImgSize).decode(), sticker);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Empties the list before recycling, so the adapter never lists a recycled cover.
         * notifyDataSetChanged is left to the caller.
         */
        public void clear() {
            List<StickerCoverItem> tmpStickers = new ArrayList<>(this.stickerCoverItems);
            this.stickerCoverItems.clear();
            for (StickerCoverItem stickerCoverItem : tmpStickers) {
                try {
                    stickerCoverItem.bmp.recycle();
                } catch (Exception e) {
                }
                stickerCoverItem.bmp = null;
            }
        }

        public void addPersonalSticker() {
            // The null cover bitmap is never read, because getView handles the personal id
            // separately. The first code colors grip_body when this cover is selected.
            this.stickerCoverItems.add(0, new StickerCoverItem(null, new StickerDao(STICKER_ID_PERSONAL, 1, 1, "#d1d2d4", "#000000", false)));
            notifyDataSetChanged();
        }

        public void addCoverItemWithExistCoverBmp(Bitmap coverBmp, StickerDao sticker) {
            this.stickerCoverItems.add(new StickerCoverItem(coverBmp, sticker));
        }

        /**
         * Rebuilds the list in the collection's order. Old cover bitmaps are reused by set id, and
         * only covers new to the list are decoded.
         */
        public void updateStickersSet(StickerCollectionDao stickerCollectionDao) {
            List<StickerCoverItem> oldList = new ArrayList<>(this.stickerCoverItems);
            this.stickerCoverItems.clear();

            for (int i = 0; i < stickerCollectionDao.size(); ++i) {
                StickerDao sticker = stickerCollectionDao.getStickerAt(i);
                String coverSticker;
                coverSticker = FileManager.getStickerImageNameIfFileExist(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_COVER);

                if (FileManager.isStickerLoaded(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_BIG) && coverSticker.length() > 0) {
                    if (!(isDoodleTab ^ stickerCollectionDao.getStickerAt(i).isDoodle())) {
                        // Linear search by id; oldIndex ends equal to the list size when nothing
                        // matches. Old ids [5, 8] give 1 for id 8 and 2 for id 9, which then
                        // decodes a new cover.
                        int oldIndex = 0;
                        for (StickerCoverItem item : oldList) {
                            if (item.sticker.getId() == sticker.getId()) {
                                break;
                            }
                            ++oldIndex;
                        }
                        if (oldIndex != oldList.size()) {
                            addCoverItemWithExistCoverBmp(oldList.get(oldIndex).bmp, sticker);
                        } else {
                            addCoverItemWithExistCoverBmp(BitmapDecoder.from(coverSticker).scale(coverImgSize, coverImgSize).decode(), sticker);
                        }
                    }
                }
            }
            oldList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.stickerCoverItems.size();
        }

        @Override
        public StickerDao getItem(int i) {
            return this.stickerCoverItems.get(i).sticker;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StickerDao sticker = this.stickerCoverItems.get(position).sticker;
            CoverImageView item;
            if (convertView != null && convertView instanceof CoverImageView) {
                item = (CoverImageView) convertView;
            } else {
                item = new CoverImageView(mAc);
            }
            if (sticker.getId() == STICKER_ID_PERSONAL) {
                item.setCoverImagePersonal(isDoodleTab);
            } else {
                // A cover that was recycled is decoded again from its file and stored back into
                // the item.
                if (this.stickerCoverItems.get(position).bmp.isRecycled()) {
                    try {
                        String coverSticker = FileManager.getStickerImageNameIfFileExist(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_COVER);
                        this.stickerCoverItems.get(position).bmp = BitmapDecoder.from(coverSticker).scale(coverImgSize, coverImgSize).decode();
                        item.setCoverImage(this.stickerCoverItems.get(position).bmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    item.setCoverImage(this.stickerCoverItems.get(position).bmp);
                }
            }

            // A cover is highlighted only while it is selected and the grip is up.
            if (selectedStickerID == sticker.getId() && MenuSticker.this.isStickerGripUp) {
                item.setStickerCoverActive(true);
            } else {
                item.setStickerCoverActive(false);
            }

            return item;
        }

        private class StickerCoverItem {
            private Bitmap bmp;
            private StickerDao sticker;

            private StickerCoverItem(Bitmap bmp, StickerDao sticker) {
                this.bmp = bmp;
                this.sticker = sticker;
            }

            /**
             * Items are equal when their sets share an id; the bitmap is ignored.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof StickerCoverItem)) return false;

                StickerCoverItem that = (StickerCoverItem) o;

                return sticker.getId() == that.sticker.getId();

            }

            @Override
            public int hashCode() {
                return sticker.getId();
            }
        }
    }

    /**
     * Grid thumbnails of the selected set, each a StickerPositionData shown as a square ImageView
     * imageWidth wide.
     */
    private class StickerAdapter extends BaseAdapter {

        private List<StickerPositionData> stickers;
        private int imageWidth;

        public StickerAdapter(int imageWidth) {
            this.stickers = new ArrayList<>();
            this.imageWidth = imageWidth;
        }

        public void setImageWidth(int imageWidth) {
            this.imageWidth = imageWidth;
        }

        /**
         * A second entry with the same set, row and column is ignored.
         */
        public void add(Bitmap bmp, int stickerId, int row, int column) {
            StickerPositionData stickerData = new StickerPositionData(bmp, stickerId, row, column);
            if (!this.stickers.contains(stickerData)) {
                this.stickers.add(stickerData);
            }
        }

        /**
         * Recycles thumbnails except those in the used list, which the cache still holds. Only the
         * recycled entries have their bitmap field nulled.
         */
        public void clear() {
            List<StickerPositionData> tmpStickers = new ArrayList<>(this.stickers);
            this.stickers.clear();
            for (StickerPositionData sticker : tmpStickers) {
                if (!usedStickerPositionDatas.contains(sticker)) {
                    try {
                        sticker.getBitmap().recycle();
                    } catch (Exception e) {
                    }
                    sticker.setBitmap(null);
                }
            }
        }

        @Override
        public int getCount() {
            return this.stickers.size();
        }

        @Override
        public StickerPositionData getItem(int i) {
            return this.stickers.get(i);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView item;
            if (convertView != null && convertView instanceof ImageView) {
                item = (ImageView) convertView;
            } else {
                item = new ImageView(parent.getContext());
            }

            // Layout params are set on every bind, because imageWidth changes with the column
            // count.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(this.imageWidth, this.imageWidth);
            item.setLayoutParams(params);
            item.setImageBitmap(this.stickers.get(position).getBitmap());

            return item;
        }
    }

    /**
     * Identity is the set id, row and column only. The bitmap is left out of equals and hashCode,
     * so a probe with a null bitmap finds the real entry in a list.
     */
    private class StickerPositionData {
        private Bitmap bitmap;
        private int stickerId;
        private int row;
        private int column;

        private StickerPositionData(Bitmap bitmap, int stickerId, int row, int column) {
            this.bitmap = bitmap;
            this.stickerId = stickerId;
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof StickerPositionData)) return false;

            StickerPositionData that = (StickerPositionData) o;

            if (stickerId != that.stickerId) return false;
            if (row != that.row) return false;
            return column == that.column;

        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal positions hash alike.
            int result = stickerId;
            result = 31 * result + row;
            result = 31 * result + column;
            return result;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        /**
         * A null or failing bitmap is ignored, and the field is nulled in every case.
         */
        public void recycleBitmap() {
            try {
                this.bitmap.recycle();
            } catch (Exception e) {

            }
            this.bitmap = null;
        }

        public void setBitmap(Bitmap bmp) {
            this.bitmap = bmp;
        }
    }

    private class TextureAdapter extends BaseAdapter {

        private List<Texture> textures;
        private int imageWidth;

        /**
         * Fifteen textures in a fixed order, with NONE first.
         */
        private TextureAdapter(int imageWidth) {
            this.textures = new ArrayList<>();
            this.textures.add(Texture.NONE);
            this.textures.add(Texture.PAPER);
            this.textures.add(Texture.GLITTER);
            this.textures.add(Texture.HALFTONE);
            this.textures.add(Texture.LEATHER);
            this.textures.add(Texture.SPARKLES);
            this.textures.add(Texture.RAINBOW);
            this.textures.add(Texture.WOOD);
            this.textures.add(Texture.POLKADOT);
            this.textures.add(Texture.WEAVE);
            this.textures.add(Texture.JEANS);
            this.textures.add(Texture.VINTAGE);
            this.textures.add(Texture.WATERCOLOR);
            this.textures.add(Texture.CROSS);
            this.textures.add(Texture.CARDBOARD);
            this.imageWidth = imageWidth;
        }

        public void clear() {
            this.textures.clear();
        }

        @Override
        public int getCount() {
            return this.textures.size();
        }

        @Override
        public Texture getItem(int i) {
            return this.textures.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextureImageView item;
            if (convertView != null && convertView instanceof TextureImageView) {
                item = (TextureImageView) convertView;
            } else {
                item = new TextureImageView(mAc);
                // Layout params are set only on new views; a reused view keeps its size, which is
                // the same for the adapter's whole life.
                item.setLayoutParams(new AbsHListView.LayoutParams(this.imageWidth, this.imageWidth));
            }
            // The preview and its highlight come from the active bitmap's texture, color and
            // image. With no active bitmap the exception is printed and the view is returned
            // unconfigured.
            try {
                item.setTextureSelected(mAc.getDraggable().getActiveBitmap().getDoodleTexture() == getItem(position));
                item.setTextureData(
                        this.imageWidth,
                        getItem(position),
                        mAc.getDraggable().getActiveBitmap().getDoodleColor(),
                        mAc.getDraggable().getActiveBitmap().mBitmap
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }
    }

    /**
     * Chooses the alpha prefix used by setBackgroundColorAlphaFromCode.
     */
    private enum AlphaLevel {
        full(1), high_alpha(2), low_alpha(3);

        private int value;

        private AlphaLevel(int value) {
            this.value = value;
        }
    }

    /**
     * Binds one slot view to its position data; both are set once, in initPersonalSticker.
     */
    private class PersonalStickerImageView {
        private ImageView imageView;
        private StickerPositionData positionData;

        private PersonalStickerImageView(ImageView imageView, StickerPositionData positionData) {
            this.imageView = imageView;
            this.positionData = positionData;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public StickerPositionData getPositionData() {
            return this.positionData;
        }
    }
}
