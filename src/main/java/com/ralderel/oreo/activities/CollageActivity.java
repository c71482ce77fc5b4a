/*
 * Lets the user arrange picked photos into a grid collage, move or swap photos between cells by
 * dragging, delete them by dropping on a strip, switch among templates with the same cell count,
 * and export the result as a full-size JPEG. Setup waits for the description text to be measured,
 * sizes the preview frame from the first template, builds one draggable image view and one blank
 * placeholder per template rect, then decodes the photos on a worker thread that reports back
 * through a Handler. While a long-pressed bitmap sits in selectedBmp, dispatchTouchEvent takes
 * over every touch to move a thumbnail, highlight the cell under the finger and handle the drop.
 * Saving runs on another thread: it redraws each cell at template resolution, in 300-pixel tiles
 * when region decoding works, writes the file and opens DecorationActivity. selectedBmp is shared
 * by loading, dragging, importing and saving, and each of these sets it back to null when done.
 */
package com.ralderel.oreo.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.collage.CollageItem;
import com.ralderel.oreo.collage.CollageTemplate;
import com.ralderel.oreo.collage.CollageTemplateFactory;
import com.ralderel.oreo.collage.DraggableCollage;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.MatrixHelper;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.ralderel.oreo.views.CollageBlankView;
import com.ralderel.oreo.views.CollageTemplateView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import net.yazeed44.imagepicker.PickerActivity;

import rapid.decoder.BitmapDecoder;

public class CollageActivity extends ActionBarActivity {

    /**
     * Paths from the launching intent. Index i feeds cell i during the initial load, and the same
     * array is handed back when the user leaves through the exit dialog.
     */
    private String[] imagePaths;
    private FrameLayout layout;
    private FrameLayout deleteBtn;
    /**
     * Created inside the first layout callback of tv_desc, before updateCollageLayout first runs;
     * that method reads it.
     */
    private CollageTemplateAdapter templateAdapter;

    private ImageView selectedBmpThumbnail; // thumbnail bitmap when touch-moving collage image
    private int selectedBmpThumbnailSize;   // size of thumbnail bitmap, when touch-moving
    private float deleteBtnYRange;          // height to show delete button
    private float deleteBtnXRange;          // x range to dertmine delete button

    /**
     * Index into templateAdapter. The adapter highlights it and saveImage takes the output size
     * from it. Although restored from saved state, it is set back to 0 in the layout callback.
     */
    private int selectedTemplate = 0;
    private int loadedImgCount = 0;

    private int bgColor = Color.WHITE;    // default background color

    private int selectedCollage = 0;      // selected collage index to add image
    private Bitmap selectedBmp = null;    // selected bitmap
    private int selectedTouchDif = 0;     // height of statusbar and actionbar

    /**
     * Last highlighted cell index, or -1 for none, so the highlight loop in dispatchTouchEvent
     * runs only when the finger enters a different cell or leaves all cells.
     */
    private int prevTarget = -1;          // index of previous target collage
    private ProgressDialog loading = null;

    private boolean touchMoveEndChecker = true; // marked when touch move event has initialize or eneded successfully

    /**
     * On-screen pixel size of the collage frame, set by updateCollageLayout. It sizes the cells,
     * scales the decodes, and converts on-screen positions to export pixels in saveImage.
     */
    private int previewCollageWidth;
    private int previewCollageHeight;
    /**
     * Measured height of tv_desc. It is added to the vertical space reserved above and around the
     * frame so the frame sits below the text.
     */
    private int textviewDescHeight;
    /**
     * One item per template rect, in rect order. Each item's id equals its index, and
     * selectedCollage and getCollageTargetIndex rely on that.
     */
    private List<CollageItem> collageItems;

    private DrawHelper drawHelper;

    /**
     * Set in onCreateOptionsMenu and null until then; setMenuDoneEnable checks for this.
     */
    private MenuItem btn_done;

    /**
     * The launching intent must carry extras holding pickedImagesKey, because getExtras() is
     * dereferenced directly. All further setup is deferred to layout callbacks, because it needs
     * measured view sizes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_collage);

        // Some restored values do not survive: initGridCollage resets selectedTemplate to 0 and
        // recomputes the preview size and the text height once layout runs.
        if(savedInstanceState != null) {
            selectedCollage = savedInstanceState.getInt("selectedCollage");
            selectedTemplate = savedInstanceState.getInt("selectedTemplate");
            loadedImgCount = savedInstanceState.getInt("loadedImgCount");
            previewCollageWidth = savedInstanceState.getInt("previewCollageWidth");
            previewCollageHeight = savedInstanceState.getInt("previewCollageHeight");
            textviewDescHeight = savedInstanceState.getInt("textviewDescHeight");
        }

        drawHelper = DrawHelper.getInstance(this);
        selectedBmpThumbnail = (ImageView) findViewById(R.id.collage_selected_thumbnail);
        selectedBmpThumbnail.setVisibility(View.GONE);
        selectedBmpThumbnailSize = drawHelper.convertPixelFromDp(100);
        // Touches reaching the activity are offset by the status and action bars; subtracting this
        // puts them in the same space as layout.getTop() and the cell positions.
        selectedTouchDif = (int) drawHelper.getStatusbarAndActionbarHieght();

        // get the delete button position to detect dropping an image onto it
        deleteBtn = (FrameLayout) findViewById(R.id.collage_delete);
        ViewTreeObserver deleteBtnViewTree = deleteBtn.getViewTreeObserver();
        if (deleteBtnViewTree.isAlive()) {
            // The listener removes itself on its first call, so both ranges are computed once from
            // the first measured size. The pre-JELLY_BEAN branch calls the older name of the same
            // removal method.
            deleteBtnViewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        deleteBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        deleteBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Screen height minus the bars and the button's own height. For example, with
                    // a 1920 px screen, 210 px of bars and a 150 px button, the result is 1560,
                    // and any drop with y of at least 1560 deletes.
                    deleteBtnYRange = drawHelper.getScreenHeight() -
                            (drawHelper.getStatusbarAndActionbarHieght() + deleteBtn.getHeight());
                    // Distance from the screen centre to the icon's left edge inside the button,
                    // widened by 20 dp.
                    deleteBtnXRange = (drawHelper.getScreenWidth() / 2) - deleteBtn.findViewById(R.id
                            .collage_delete_icon).getLeft();
                    deleteBtnXRange += drawHelper.convertPixelFromDp(20);
                }
            });
        }

        // The order of this array decides which cell each photo lands in.
        imagePaths = getIntent().getExtras().getStringArray("pickedImagesKey");

        initGridCollage();
    }

    /**
     * The keys must match the ones read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedCollage", selectedCollage);
        outState.putInt("selectedTemplate", selectedTemplate);
        outState.putInt("loadedImgCount", loadedImgCount);
        outState.putInt("previewCollageWidth", previewCollageWidth);
        outState.putInt("previewCollageHeight", previewCollageHeight);
        outState.putInt("textviewDescHeight", textviewDescHeight);
        super.onSaveInstanceState(outState);
    }

    /* FUNCTION FOR MODE "GRID"**************************************************** */

    private void initGridCollage() {
        // Everything below waits for tv_desc to be measured, because updateCollageLayout subtracts
        // its height when fitting the frame to the screen.
        final TextView tvDesc = (TextView) findViewById(R.id.tv_desc);
        ViewTreeObserver tvDescViewTree = tvDesc.getViewTreeObserver();
        if (tvDescViewTree.isAlive()) {
            tvDescViewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        tvDesc.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        tvDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    textviewDescHeight = tvDesc.getMeasuredHeight();

                    // Templates are chosen by photo count and screen width. The list can mix
                    // orientation types, which matters to getView and to updateCollageLayout.
                    templateAdapter = new CollageTemplateAdapter(CollageTemplateFactory.getCollageTemplate
                            (imagePaths.length, drawHelper.getScreenWidth()));

                    // default template (always 1st one)
                    selectedTemplate = 0;

                    // construct layout to hold all collage image and blank
                    layout = (FrameLayout) findViewById(R.id.collage_layout);
                    // Because selectedTemplate already points at this template, the type check
                    // inside updateCollageLayout is false here. collageItems, which is still null
                    // at this point, is therefore not touched.
                    CollageTemplate currTemplate = templateAdapter.getItem(selectedTemplate);
                    updateCollageLayout(currTemplate);

                    // show progress dialog when loading
                    loading = new ProgressDialog(CollageActivity.this);
                    loading.setMessage(getResources().getString(R.string.progress_import_photo));
                    loading.setCancelable(false);
                    // Not cancelable. The dialog stays up until afterLoadCollageImageMsgHandler
                    // dismisses it when the worker thread finishes.
                    loading.show();

                    // init collage objects
                    collageItems = new ArrayList<>();
                    // Each rect gets a DraggableCollage for its photo and a CollageBlankView
                    // placeholder at the same position. The image view is added before the blank,
                    // so the blank draws on top of it.
                    for (int i = 0; i < currTemplate.getAmount(); i++) {
                        // The item gets the template rect plus the preview size. updateCollageItem
                        // then reads the item's pixel position and size from it.
                        final CollageItem collageItem = new CollageItem
                                (i, currTemplate.getRects().get(i), previewCollageWidth, previewCollageHeight);
                        final DraggableCollage img = new DraggableCollage(CollageActivity.this);
                        final CollageBlankView blank = new CollageBlankView(CollageActivity.this);
                        collageItem.setDraggable(img);
                        collageItem.setBlankView(blank);
                        updateCollageItem(collageItem);
                        img.setBackgroundColor(bgColor);
                        img.setOnLongPressListener(new DraggableCollage.OnCollageLongPressListener() {
                            @Override
                            public void onLongPress(MotionEvent event) {
                                // The cell hides its photo and hands the bitmap to selectedBmp,
                                // which switches dispatchTouchEvent into drag mode. The event is
                                // cell-local, so the offsets of the cell and of the layout are
                                // added to place the thumbnail under the finger.
                                img.hideImage();
                                selectedCollage = collageItem.getId();
                                selectedBmp = img.getActiveCollageImage();
                                selectedBmpThumbnail.setVisibility(View.VISIBLE);
                                selectedBmpThumbnail.setImageBitmap(selectedBmp);
                                updateSelectedBmpThumbnailPosition(event.getX() + img.getLeft() + layout
                                        .getLeft(), event.getY() + img.getTop() + layout.getTop());
                                showDeleteBtn(true);
                            }
                        });
                        blank.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only an empty cell opens the picker. REQUEST_IMPORT_IMAGE is
                                // matched in onActivityResult, and selectedCollage records which
                                // cell receives the result.
                                if (!collageItem.isHasImage()) {
                                    selectedCollage = collageItem.getId();
                                    Intent targetIntent = new Intent(CollageActivity.this, PickerActivity.class);
                                    startActivityForResult(targetIntent, VariableHelper.REQUEST_IMPORT_IMAGE);
                                }
                            }
                        });
                        // The blank stays hidden during loading. The load handler then shows it
                        // only for cells that got no image.
                        blank.setVisibility(View.GONE);
                        layout.addView(img);
                        layout.addView(blank);
                        collageItems.add(collageItem);
                    }

                    /** load collage image in background **/
                    new Thread() {
                        @Override
                        public void run() {
                            // The return value of loadCollageImage (1 on success, 0 on an
                            // exception) becomes msg.what of an empty message posted to the main
                            // thread.
                            afterLoadCollageImageMsgHandler.sendEmptyMessage(loadCollageImage());
                        }
                    }.start();

                    // setup template collage
                    HListView listView = (HListView) findViewById(R.id.collage_template);
                    listView.setAdapter(templateAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Tapping the current template does nothing. A template with a
                            // different cell count only shows an error toast, so the cells and
                            // their photos always match one to one.
                            if (position != selectedTemplate) {
                                CollageTemplate selected = templateAdapter.getItem(position);
                                if (collageItems.size() != selected.getAmount()) {
                                    Toast.makeText(CollageActivity.this, R.string.txt_error, Toast.LENGTH_SHORT).show();
                                } else {
                                    updateCollageLayout(selected);
                                    CollageItem item;
                                    for (int i = 0; i < selected.getAmount(); i++) {
                                        item = collageItems.get(i);
                                        item.updateSize(selected.getRects().get(i), previewCollageWidth,
                                                previewCollageHeight);
                                        // Each cell's image matrix is reset after its size
                                        // changes.
                                        item.resetImageMatrix(false, true);
                                        updateCollageItem(item);
                                    }
                                    // Updated only after the loop, so the updateCollageLayout call
                                    // above compares the new template's type against the old one.
                                    selectedTemplate = position;
                                    templateAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Built as a field while the activity is constructed on the main thread, so messages from the
     * loader thread are handled on the main thread, where views may be changed.
     */
    private Handler afterLoadCollageImageMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // Clearing selectedBmp keeps dispatchTouchEvent out of drag mode after loading,
                // whatever value the loader thread left in it.
                selectedBmp = null;
                loading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each blank's visibility follows whether its cell got an image. Exceptions are caught
            // per cell, so one failing cell does not stop the rest.
            for (CollageItem item : collageItems) {
                try {
                    if (item.isHasImage()) {
                        item.getBlankView().setVisibility(View.GONE);
                    } else {
                        item.getBlankView().setVisibility(View.VISIBLE);
                    }
                    item.getDraggable().invalidate();
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Load collage image in background
     */
    private int loadCollageImage() {
        // Runs on the worker thread. It decodes imagePaths[i] for cell i, scaled to the preview
        // size. The first exception ends the loop and returns 0, leaving the later cells empty. It
        // needs at least as many paths as cells; with fewer, the index exception also ends the
        // loop with 0.
        try {
            for (int i = 0; i < collageItems.size(); i++) {
                // Writes the shared selectedBmp field from the worker thread. It is set back to
                // null once the item has taken the bitmap.
                selectedBmp = BitmapDecoder.from(imagePaths[i])
                        .scaleBy(PhotoHelper.getAspectRationScale(imagePaths[i], previewCollageWidth,
                                previewCollageHeight, false))
                        .config(Bitmap.Config.ARGB_8888)
                        .decode();

                if (selectedBmp != null) {
                    CollageItem item = collageItems.get(i);
                    if (item != null) {
                        item.setImageInBackground(selectedBmp, imagePaths[i], false);
                        selectedBmp = null;
                    }
                }
            }

            return 1; // RETURN 1 = SUCCESS
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Fits the template into the screen space left after a 20 dp margin and the reserved heights.
     * For example, on a 1080x1920 screen with a 60 px margin, 450 px reserved and a 2000x2000
     * template, the scale is min(1020/2000, 1410/2000) = 0.51, giving a 1020x1020 preview.
     */
    private void updateCollageLayout(CollageTemplate template) {
        int layout_margin = drawHelper.convertPixelFromDp(20);
        int collageWidth = template.getWidth();
        int collageHeight = template.getHeight();
        // Vertical space taken by the template strip, the bars and the description text.
        int diffHeight = (int) (getResources().getDimension(R.dimen.decor_menu_element_height) + drawHelper
                .getStatusbarAndActionbarHieght() + textviewDescHeight);

        float scale = Math.min(
                (float) (drawHelper.getScreenWidth() - layout_margin) / (float) collageWidth,
                (float) (drawHelper.getScreenHeight() - (layout_margin + diffHeight)) / (float) collageHeight);
        previewCollageWidth = (int) (collageWidth * scale);
        previewCollageHeight = (int) (collageHeight * scale);

        FrameLayout.LayoutParams params = drawHelper.getLayoutParams(previewCollageWidth, previewCollageHeight, diffHeight);
        // Pushes the frame down by the description height, on top of whatever margin the helper
        // set.
        params.topMargin += textviewDescHeight;
        layout.setLayoutParams(params);
        layout.setBackgroundColor(bgColor);

        // Cells are resized here only when the orientation type changes. The NullPointerException
        // catch covers the case where collageItems does not exist yet.
        if (template.getType() != templateAdapter.getItem(selectedTemplate).getType()) {
            try {
                for (int i = 0; i < collageItems.size(); i++) {
                    collageItems.get(i).updateSize(template.getRects().get(i), previewCollageWidth, previewCollageHeight);
                    updateCollageItem(collageItems.get(i));
                }
            } catch (NullPointerException e) {
                // do nothing
            }
        }
    }

    private void updateCollageItem(CollageItem item) {
        // The image view and the blank share one params object, so the placeholder covers exactly
        // the same cell.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.getWidth(), item.getHeight());
        params.leftMargin = item.getLeft();
        params.topMargin = item.getTop();
        item.getDraggable().setLayoutParams(params);
        item.getBlankView().setLayoutParams(params);
    }

    /**
     * this function is dispatch touch event only when "selectedBmp" is not null or empty
     * "selectedBmp" will be set, after user long tap on a photo. (function "setOnLongPressListener")
     *
     * @param event Motion event
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Drag mode lasts only while selectedBmp is non-null. In that mode every event is consumed
        // with true, so child views receive none.
        if (selectedBmp != null) {
            float x = event.getX();
            float y = event.getY() - selectedTouchDif;

            // Masking strips the pointer index bits, so secondary-pointer actions match their base
            // constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // DOWN, POINTER_DOWN and MOVE fall through into each other, so all three end with
                // the checker false and run the same move handling.
                case MotionEvent.ACTION_DOWN:
                    touchMoveEndChecker = true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMoveEndChecker = false;
                case MotionEvent.ACTION_MOVE: {
                    touchMoveEndChecker = false;
                    updateSelectedBmpThumbnailPosition(x, y);
                    // The hit test uses the same bar-adjusted coordinates as the thumbnail.
                    int collageTarget = getCollageTargetIndex(x, y);

                    // focus collage target when user touch different one
                    if (prevTarget != collageTarget) {
                        // All highlights are cleared first. Then only the cell under the finger is
                        // marked, with its blank at half alpha; -1 leaves every cell unmarked.
                        for (int i = 0; i < collageItems.size(); i++) {
                            collageItems.get(i).getDraggable().setTarget(false);
                            collageItems.get(i).getBlankView().setAlpha(1.0f);
                        }
                        if (collageTarget != -1) {
                            collageItems.get(collageTarget).getDraggable().setTarget(true);
                            collageItems.get(collageTarget).getBlankView().setAlpha(0.5f);
                        }
                        prevTarget = collageTarget;
                    }
                }
                // falls through: only marks the move as ended, since the checker is false here
                case MotionEvent.ACTION_UP:
                    // On a real ACTION_UP this is true, because every earlier pass through this
                    // switch ends by setting it at the bottom of this case. Actions not listed,
                    // such as cancel, change nothing and are still consumed.
                    if (touchMoveEndChecker) {
                        if (isToDelete(x, y)) {
                            // A drop on the delete strip clears the source cell and recycles the
                            // dragged bitmap. The showImage below then runs on the now empty cell.
                            collageItems.get(selectedCollage).deleteImage();
                            selectedBmp.recycle();
                            selectedBmp = null;
                        } else {
                            // Moving cell 0's photo A onto a cell 2 that holds B leaves B in cell
                            // 0 and A in cell 2. Moving onto an empty cell moves A there and
                            // empties cell 0.
                            CollageItem sourceItem = collageItems.get(selectedCollage);
                            int collageTarget = getCollageTargetIndex(x, y);
                            if (collageTarget != -1) {
                                CollageItem targetItem = collageItems.get(collageTarget);
                                // A drop on the source cell itself or outside every cell changes
                                // nothing. showImage below then reveals the hidden photo again.
                                if (!sourceItem.equals(targetItem)) {
                                    if (targetItem.isHasImage()) {
                                        // When the target is filled, the two cells swap bitmaps
                                        // and paths. sourcePath is saved first because replaceImage
                                        // overwrites sourceItem's path.
                                        Bitmap targetBmp = targetItem.getDraggable().getActiveCollageImage();
                                        String sourcePath = sourceItem.getPath();
                                        sourceItem.replaceImage(targetBmp, targetItem.getPath());
                                        targetItem.replaceImage(selectedBmp, sourcePath);
                                    } else {
                                        targetItem.replaceImage(selectedBmp, sourceItem.getPath());
                                        // The bitmap now belongs to targetItem, so the source cell
                                        // is cleared without recycling it.
                                        sourceItem.deleteImageWithoutRecycle();
                                    }
                                }
                            }
                        }

                        // Ends drag mode: reveals the source cell, clears selectedBmp and the
                        // thumbnail, fades the delete strip and removes all highlights.
                        collageItems.get(selectedCollage).getDraggable().showImage();
                        selectedBmp = null;
                        selectedBmpThumbnail.setImageDrawable(null);
                        selectedBmpThumbnail.setVisibility(View.GONE);
                        showDeleteBtn(false);
                        for (int i = 0; i < collageItems.size(); i++)
                            collageItems.get(i).getDraggable().setTarget(false);
                    }

                    touchMoveEndChecker = true;
                    break;
            }
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * this function is to determine if bmp is to delete
     *
     * @param x float
     * @param y float
     * @return boolean (true if to delete)
     */
    private boolean isToDelete(float x, float y) {
        // Only y is tested, so a drop anywhere across the width at or below deleteBtnYRange counts
        // as a delete.
        return y >= deleteBtnYRange;
    }

    /**
     * this funciton is to define target index of collage
     *
     * @param x float
     * @param y float
     * @return int (index of collage, -1 if not found or nor target)
     */
    private int getCollageTargetIndex(float x, float y) {
        // Cell bounds are shifted by the layout offset into touch space. Edges are inclusive and
        // the first match wins, so a point on a border shared by two cells returns the lower
        // index.
        int i;
        CollageItem item;
        int left, top, right, bottom;
        for (i = 0; i < collageItems.size(); i++) {
            item = collageItems.get(i);
            left = item.getLeft() + layout.getLeft();
            top = item.getTop() + layout.getTop();
            right = item.getRight() + layout.getLeft();
            bottom = item.getBottom() + layout.getTop();
            if (left <= x && x <= right &&
                    top <= y && y <= bottom) {
                return i;
            }
        }
        return -1;
    }


    /**
     * this function is to update selected bitmap thumbnail's position
     *
     * @param x
     * @param y
     */
    private void updateSelectedBmpThumbnailPosition(float x, float y) {
        // Centres the square thumbnail on the point. With x = 500 and a 300 px thumbnail,
        // leftMargin is 350.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(selectedBmpThumbnailSize, selectedBmpThumbnailSize);
        params.leftMargin = (int) (x - (selectedBmpThumbnailSize / 2));
        params.topMargin = (int) (y - (selectedBmpThumbnailSize / 2));

        selectedBmpThumbnail.setLayoutParams(params);
    }

    /**
     * this function is to show / hide delete button of collage
     *
     * @param isShow boolean
     */
    private void showDeleteBtn(boolean isShow) {
        // Only alpha changes, over 200 ms. The strip stays in the layout whether shown or hidden.
        ObjectAnimator animate;
        if (isShow) animate = ObjectAnimator.ofFloat(deleteBtn, "alpha", 0, 1);
        else animate = ObjectAnimator.ofFloat(deleteBtn, "alpha", 1, 0);

        animate.setDuration(200);
        animate.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the picker that a blank cell opened. The image is decoded at
        // preview scale and placed into the selectedCollage cell. A null decode is turned into an
        // exception so that it shares the error toast.
        if (requestCode == VariableHelper.REQUEST_IMPORT_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                String path = data.getStringExtra("pickedImageKey");
                selectedBmp = BitmapDecoder.from(path)
                        .scaleBy(PhotoHelper.getAspectRationScale(path, previewCollageWidth,
                                previewCollageHeight, false))
                        .decode();

                if (selectedBmp != null) {
                    collageItems.get(selectedCollage).setImage(selectedBmp, path, false);
                    collageItems.get(selectedCollage).getDraggable().invalidate();
                } else {
                    throw new NullPointerException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_import_photo, Toast.LENGTH_SHORT).show();
            }

            // Cleared in every case, so a finished import never leaves dispatchTouchEvent in drag
            // mode.
            selectedBmp = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_collage, menu);
        // Kept so that setMenuDoneEnable can toggle the done action after a save.
        btn_done = menu.findItem(R.id.action_done);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes through the same exit confirmation as the back key.
                beforeExit();
                break;
            case R.id.action_done:
                // The save dialog is shown on the UI thread and saveImage runs on a new thread.
                // Its result reaches afterSaveImageMsgHandler as msg.what.
                loading = new ProgressDialog(this);
                loading.setMessage(getResources().getString(R.string.progress_save_photo));
                loading.setCancelable(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.show();
                        new Thread() {
                            @Override
                            public void run() {
                                afterSaveImageMsgHandler.sendEmptyMessage(saveImage());
                            }
                        }.start();
                    }
                });
                break;
            default:
                break;
        }


        // Every item, including the two handled above, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void setMenuDoneEnable(boolean value) {
        // Does nothing before the menu has been created.
        if (btn_done != null) {
            btn_done.setEnabled(value);
            invalidateOptionsMenu();
        }
    }

    private Handler afterSaveImageMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loading.dismiss();
            setMenuDoneEnable(true);
            // A result of 1 means the file was written: move on to DecorationActivity and finish.
            // Any other value keeps the user here with an alert.
            if (msg.what == 1) {
                startActivity(new Intent(CollageActivity.this, DecorationActivity.class));
                finish();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(CollageActivity.this);
                alert.setMessage(getResources().getString(R.string.error_save_photo));
                alert.setPositiveButton(R.string.txt_ok, null);
                alert.show();
            }
        }
    };

    /**
     * Runs on the save thread and returns 1 or 0 for the handler. It renders each cell into a
     * bitmap of the template's size, replaying the on-screen matrix scaled from preview to
     * template pixels, then writes a JPEG and updates PhotoHelper.
     */
    private int saveImage() {
        // condition if no stored image
        if (collageItems.size() == 0)
            return 0;

        // The output has the template's own pixel size, not the preview size.
        CollageTemplate template = templateAdapter.getItem(selectedTemplate);
        int width = template.getWidth();
        int height = template.getHeight();
        // The size of each on-screen bitmap is recorded here, because the matrix scale is relative
        // to those pixels. A size of 0x0 marks an empty cell, which the drawing loop skips.
        int[] imgW = new int[collageItems.size()];
        int[] imgH = new int[collageItems.size()];
        int x, y;
        // A cell whose draggable or active bitmap is missing also gets 0x0 through the
        // NullPointerException catch.
        for (int i = 0; i < collageItems.size(); i++) {
            try {
                CollageItem collage = collageItems.get(i);
                if (collage.getDraggable().getActiveBitmap().mBitmap == null) {
                    imgW[i] = 0;
                    imgH[i] = 0;
                } else {
                    imgW[i] = collage.getDraggable().getActiveBitmap().mBitmap.getWidth();
                    imgH[i] = collage.getDraggable().getActiveBitmap().mBitmap.getHeight();
                }
            } catch (NullPointerException e) {
                imgW[i] = 0;
                imgH[i] = 0;
            }
        }

        // The whole canvas is filled with bgColor first, so empty cells and uncovered areas show
        // the background.
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(finalBitmap);
        c.drawColor(bgColor);
        Paint paint = new Paint();
        // setup anti alias and filter
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        for (int i = 0; i < collageItems.size(); i++) {
            if (imgW[i] != 0 || imgH[i] != 0) {
                CollageItem collage = collageItems.get(i);
                DraggableCollage mDraggable = collage.getDraggable();
                DraggableBitmap mDragBmp = mDraggable.getActiveBitmap();
                MatrixHelper importMtxData = MatrixHelper.getMatrixData(mDragBmp.getCurrentMatrix());

                int importWidth = imgW[i];
                int importHeight = imgH[i];
                // Bitmap size times the matrix scale gives the drawn size on screen; times
                // template/preview converts that to output pixels. For example, an 800 px bitmap
                // at scale 1.2 draws 960 px wide; with a template 2000 wide and a preview 1000
                // wide, exportWidth is 1920.
                int exportWidth = (int) ((float) importWidth * importMtxData.getScale() * width / previewCollageWidth);
                int exportHeight = (int) ((float) importHeight * importMtxData.getScale() * height / previewCollageHeight);

                float scaleDown = 1f;
                // The export size is capped at twice the template size. The draw later scales by
                // 1/scaleDown, so the drawn size is restored while the decode stays smaller. For
                // example, 5000 wide against a 2000 template gives scaleDown 0.8, so 4000 is
                // decoded and drawn at 1.25 times.
                if (exportWidth > width * 2 || exportHeight > height * 2) {
                    scaleDown = Math.min((float) (width * 2) / exportWidth, (float) (height * 2) / exportHeight);
                    exportWidth = Math.round(exportWidth * scaleDown);
                    exportHeight = Math.round(exportHeight * scaleDown);
                }

                // The cell's bounds as fractions of the collage. Multiplied by the preview or
                // template size, they give pixel bounds.
                RectF percentRect = template.getRects().get(i);

                // if region decoding is supported, decode the image in parts
                if (BitmapDecoder.from(collage.getPath()).region(1, 1).decode() != null) {
                    // enable partial drawing for big bitmap
                    int decodePartialSize = 300;
                    // Tile counts per axis. For an export 1920 wide, ceil(1920/300) = 7 columns,
                    // and the last column is sized by the remainder, about 120 px.
                    int loopW = (int) Math.ceil(((double) exportWidth / (double) decodePartialSize));
                    int loopH = (int) Math.ceil(((double) exportHeight / (double) decodePartialSize));
                    int srcW = BitmapDecoder.from(collage.getPath()).sourceWidth();
                    int srcH = BitmapDecoder.from(collage.getPath()).sourceHeight();
                    // Factor from source pixels to export pixels, taken from the widths and used
                    // for both axes.
                    float scalePartial = (float) exportWidth / (float) srcW;

                    // count how many times drawing is processed
                    int drawCnt = 0;

                    // x y position to display image
                    PointF exportMovePos = DraggableCollage.calculateMove(importMtxData.getX(),
                            importMtxData.getY(),
                            importMtxData.getScale(),
                            importMtxData.getRadian(),
                            importWidth,
                            importHeight,
                            exportWidth,
                            exportHeight);
                    PointF collageMovePos = DraggableCollage.calculateMove(percentRect.left * previewCollageWidth,
                            percentRect.top * previewCollageHeight,
                            importMtxData.getScale(),
                            importMtxData.getRadian(),
                            importWidth,
                            importHeight,
                            exportWidth,
                            exportHeight);

                    /*****************************************/
                    // start decoding foreach small region
                    /*****************************************/
                    int partialWidth, partialHeight, partialTop, partialLeft;
                    RectF r;
                    Matrix mtx;
                    for (y = 0; y < loopH; y++) {
                        partialTop = y * decodePartialSize;
                        partialHeight = decodePartialSize;
                        if (y == loopH - 1) {
                            partialHeight = (int) (srcH * scalePartial) - partialTop;
                        }

                        for (x = 0; x < loopW; x++) {
                            partialLeft = x * decodePartialSize;
                            partialWidth = decodePartialSize;
                            if (x == loopW - 1) {
                                partialWidth = (int) (srcW * scalePartial) - partialLeft;
                            }

                        /* this function is to avoid drawing outside of the collage box
                         * if image does not throw with collage, it will be ignored
                         * calculate it from unscale size*/
                            r = new RectF(0, 0, partialWidth, partialHeight);
                            // Translate by cell, image and tile offsets, then rotate about the
                            // origin, then undo scaleDown. Mapping the tile rect through this
                            // gives its bounds on the output canvas.
                            mtx = new Matrix();
                            mtx.postTranslate(collageMovePos.x + exportMovePos.x + partialLeft,
                                    collageMovePos.y + exportMovePos.y + partialTop);
                            mtx.postRotate((float) Math.toDegrees(importMtxData.getRadian()));
                            mtx.postScale(1 / scaleDown, 1 / scaleDown);
                            mtx.mapRect(r);

                            // condition to ignore out of box image
                            if (r.right < 0 || width < r.left || r.bottom < 0 || height < r.top) {
                                Log.w("fah", "out of box");
                            } else {
                                drawCnt++;
                                try {
                                    // Each tile is decoded from the scaled region and sized one
                                    // pixel wider and taller than its step, so neighbouring tiles
                                    // overlap by one pixel.
                                    selectedBmp = BitmapDecoder.from(collage.getPath())
                                            .scaleBy(scalePartial)
                                            .region(partialLeft, partialTop, partialLeft + partialWidth,
                                                    partialTop + partialHeight)
                                            .scale(partialWidth + 1, partialHeight + 1)
                                            .config(Bitmap.Config.ARGB_8888)
                                            .decode();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (selectedBmp != null) {
                                    c.save();
                                    // The canvas matrix is identity here, so the clip is given
                                    // directly in output pixels. It limits drawing to this cell's
                                    // percentage rect scaled to the template size.
                                    c.clipRect((int) (percentRect.left * width),
                                            (int) (percentRect.top * height),
                                            (int) (percentRect.right * width),
                                            (int) (percentRect.bottom * height));
                                    c.drawBitmap(selectedBmp, mtx, paint);
                                    c.restore();
                                    // Each tile is recycled right after drawing, so only one tile
                                    // bitmap is held at a time.
                                    selectedBmp.recycle();
                                    selectedBmp = null;
                                } else {
                                    Log.w("fah", "null");
                                }
                            }
                        }
                    }
                } else {
                    // otherwise decode the whole image
                    Log.w("fah", "decode old method");
                    // source size of the image
                    int oriWidth = BitmapDecoder.from(collage.getPath()).sourceWidth();
                    int oriHeight = BitmapDecoder.from(collage.getPath()).sourceHeight();

                    // if export is less than original size, scale image while decode (to save memory)
                    if (exportWidth < oriWidth && exportHeight < oriHeight)
                        selectedBmp = BitmapDecoder.from(collage.getPath()).scale(exportWidth, exportHeight).decode();
                    else
                        selectedBmp = BitmapDecoder.from(collage.getPath()).decode();

                    // if bitmap found
                    if (selectedBmp != null) {

                        /************************************************/
                        // calculate matrix
                        float scale = (float) exportWidth / (float) selectedBmp.getWidth();
                        PointF moveDraggableBitmap = DraggableCollage.calculateMove(importMtxData.getX(),
                                importMtxData.getY(),
                                importMtxData.getScale(),
                                importMtxData.getRadian(),
                                importWidth,
                                importHeight,
                                selectedBmp.getWidth(),
                                selectedBmp.getHeight());
                        PointF moveCollagePosition = DraggableCollage.calculateMove(percentRect.left * previewCollageWidth,
                                percentRect.top * previewCollageHeight,
                                importMtxData.getScale(),
                                importMtxData.getRadian(),
                                importWidth,
                                importHeight,
                                selectedBmp.getWidth(),
                                selectedBmp.getHeight());

                        c.save();
                        // As in the tiled path, the clip is in output pixels: it is set before the
                        // rotate, scale and translate below.
                        c.clipRect((int) (percentRect.left * width),
                                (int) (percentRect.top * height),
                                (int) (percentRect.right * width),
                                (int) (percentRect.bottom * height));
                        // Canvas transforms apply to the drawn bitmap in reverse call order: the
                        // two translates first, then the scale (including 1/scaleDown), then the
                        // rotation.
                        c.rotate((float) Math.toDegrees(importMtxData.getRadian()));
                        c.scale(scale / scaleDown, scale / scaleDown);
                        c.translate(moveCollagePosition.x, moveCollagePosition.y);
                        c.translate(moveDraggableBitmap.x, moveDraggableBitmap.y);
                        c.drawBitmap(selectedBmp, 0, 0, paint);
                        c.restore();
                        selectedBmp.recycle();
                        selectedBmp = null;
                    }
                    /********************************************************* */
                }
            }
        }

        // create file name
        String image = FileManager.getOriginalImageName();

        // write original photo
        if (FileManager.writeBitmapJPG(image, finalBitmap)) {
            // after writing, destroy image
            c.drawColor(bgColor);
            // Success path: the output bitmap and every cell's image are released. They are
            // released only after the write succeeds, so a failed save keeps the editor intact.
            if (finalBitmap != null && !finalBitmap.isRecycled())
                finalBitmap.recycle();
            // the on-screen bitmaps go only once the file is written, so a failed save keeps them
            for (CollageItem collage : collageItems)
                collage.destroyImage();

            // The saved file becomes the main photo, and a copy scaled to fit the screen width is
            // stored as the preview before returning 1.
            PhotoHelper.setCollageOriginalSaved();
            PhotoHelper.setMainPhotoPath(image);
            selectedBmp = BitmapDecoder.from(image)
                    .scaleBy(PhotoHelper.getAspectRationScale(image, drawHelper.getScreenWidth(),
                            drawHelper.getScreenWidth(), true))
                    .config(Bitmap.Config.ARGB_8888)
                    .decode();
            PhotoHelper.setPreviewPhoto(selectedBmp);
            selectedBmp = null;
            return 1;
        }

        // after fail writing, destroy image
        c.drawColor(bgColor);
        // Failure path: only the output bitmap is released, and 0 makes the handler show the error
        // alert.
        if (finalBitmap != null && !finalBitmap.isRecycled())
            finalBitmap.recycle();

        return 0;
    }

    /**
     * Feeds the horizontal template strip. maxWidth, read from the menu element height, sets the
     * side length of each thumbnail.
     */
    private class CollageTemplateAdapter extends BaseAdapter {

        private List<CollageTemplate> templates;
        private int maxWidth;

        private CollageTemplateAdapter(List<CollageTemplate> templates) {
            this.templates = templates;
            this.maxWidth = (int) getResources().getDimension(R.dimen.decor_menu_element_height);
        }

        @Override
        public int getCount() {
            return this.templates.size();
        }

        @Override
        public CollageTemplate getItem(int position) {
            return this.templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view at the same position only gets its selection refreshed. One at
            // another position is reused only if its orientation type matches; otherwise a new
            // view is built.
            CollageTemplate template = getItem(position);
            CollageTemplateView view = null;
            if (convertView != null && convertView instanceof CollageTemplateView) {
                view = (CollageTemplateView) convertView;
                if (view.getPosition() == position) {
                    view.setTemplateSelected(position == selectedTemplate);
                    return view;
                } else {
                    if (view.getType() != template.getType())
                        view = null;
                }
            }

            if (view == null) {
                view = new CollageTemplateView(CollageActivity.this);
                int w = maxWidth, h = maxWidth;
                // Portrait thumbnails are narrowed and landscape ones shortened to three quarters.
                // With maxWidth 120, a portrait view is 90x120 and a landscape view 120x90.
                if (template.getType() == CollageTemplate.TYPE_PORTRAIT) {
                    w = w * 3 / 4;
                } else if (template.getType() == CollageTemplate.TYPE_LANDSCAPE) {
                    h = h * 3 / 4;
                }
                AbsHListView.LayoutParams params = new AbsHListView.LayoutParams(w, h);
                view.setLayoutParams(params);
            }

            view.setValue(position, template.getType(), template.getRects());
            view.setTemplateSelected(position == selectedTemplate);
            return view;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it goes through the same confirmation as up navigation.
        beforeExit();
    }

    /**
     * On confirm, every cell's draggable is destroyed and the activity finishes with
     * RESULT_CANCELED, carrying the original paths under pickedImagesKey. Cancel leaves everything
     * as it is.
     */
    private void beforeExit() {
        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
        confirm.setContext(this);
        confirm.setTitle("");
        confirm.setDescription(getResources().getString(R.string.dialog_exit_collage_msg));
        confirm.setOnConfirmDialogListener(new ConfirmDialogFragment.OnConfirmDialogListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                for (CollageItem item : CollageActivity.this.collageItems) {
                    item.getDraggable().destroy();
                }
                Intent data = new Intent().putExtra("pickedImagesKey", imagePaths);
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
        confirm.setPositiveButtonLabel(getResources().getString(R.string.txt_ok));
        confirm.setNegativeButtonLabel(getResources().getString(R.string.txt_cancel));
        confirm.show(getSupportFragmentManager(), "");
    }
}
