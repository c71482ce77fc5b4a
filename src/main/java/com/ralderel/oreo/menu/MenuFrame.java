/*
 * Runs the frame menu of DecorationActivity: a strip lists frame choices, and a slide-up color
 * picker tier recolors the active frame. A tap first clears any frame image. For a border it
 * shrinks the GPUImage view and the draggable overlay inside a colored background; otherwise it
 * removes that border and adds a frame bitmap to the overlay's sticker list. The tap handler, the
 * picker callback and the getters the activity reads all share selectedFrameIndex,
 * currentFrameWidth and currentFrameColor. currentFrameWidth is 0 without a border and the
 * standard width with one.
 */
package com.ralderel.oreo.menu;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderel.oreo.R;
import com.ralderel.oreo.activities.DecorationActivity;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.FrameImageHelper;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.views.ColorPickerView;
import com.ralderel.oreo.views.ColorShapeView;
import com.ralderel.oreo.views.FrameImageView;
import com.flurry.android.FlurryAgent;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public class MenuFrame {

    private int selectedFrameIndex = 0;
    private int currentFrameWidth = 0;
    private int currentFrameColor = Color.WHITE;
    /**
     * True while the picker tier is shown or sliding in; it guards show and hide so each runs once
     * per toggle.
     */
    private boolean isCustomToggled = false;
    ColorPickerView colorPickerView;

    private FrameAdapter adapter;
    private DecorationActivity mAc;
    private DrawHelper drawHelper;
    /**
     * The y positions the tier slides between: ofFloatDown, one menu tab-and-element height, is
     * the hidden spot, and 0 is the shown spot.
     */
    private float ofFloatDown;
    private float ofFloatUp;
    private ObjectAnimator anim;
    RelativeLayout frame3rdTier;

    /**
     * Border width in pixels for 10dp. The scale factors give the share of the bitmap left after a
     * border on both sides: width 1000 with border 30 gives 940/1000 = 0.94.
     */
    private final int STD_FRAME_WIDTH;
    private final float STD_SCALE_DOWN_TO_FRAME_X ;
    private final float STD_SCALE_DOWN_TO_FRAME_Y ;

    public MenuFrame(Context context, int selected_frame, int saveFrameWidth, int saveFrameColor) {

        mAc = (DecorationActivity) context;
        frame3rdTier = (RelativeLayout) mAc.findViewById(R.id.menu_frame_3rd_tier);
        drawHelper = DrawHelper.getInstance(context);
        this.ofFloatDown = context.getResources().getDimension(R.dimen.decor_menu_tab_and_element_height);
        this.ofFloatUp = 0;

        initColorPickerBar();
        init(selected_frame, saveFrameWidth, saveFrameColor);

        // These finals are assigned after init. init only registers listeners, which read them
        // later, when a tap or color change arrives.
        this.STD_FRAME_WIDTH = drawHelper.convertPixelFromDp(10);
        this.STD_SCALE_DOWN_TO_FRAME_X = (float) (drawHelper.getBmpWidth() - STD_FRAME_WIDTH * 2) / drawHelper.getBmpWidth();
        this.STD_SCALE_DOWN_TO_FRAME_Y = (float) (drawHelper.getBmpHeight() - STD_FRAME_WIDTH * 2) / drawHelper.getBmpHeight();

    }

    public int getCurrentFrameColor() {
        return currentFrameColor;
    }

    public int getCurrentFrameWidth() {
        return currentFrameWidth;
    }

    private void init(int selected_frame, int saveFrameWidth, int saveFrameColor) {

        // Thumbnail side: the menu element height less 10dp, used for square list items.
        int imageWidth = (int) (mAc.getResources().getDimension(R.dimen.decor_menu_element_height) - drawHelper.convertPixelFromDp(10));

        this.currentFrameWidth = saveFrameWidth;
        this.currentFrameColor = saveFrameColor;

        HListView frame_pallate = (HListView) mAc.findViewById(R.id.frame_layout);
        adapter = new FrameAdapter(imageWidth);
        frame_pallate.setAdapter(adapter);
        frame_pallate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

                PhotoHelper.setCollageOriginalNeedOverWrite();

                selectedFrameIndex = index;
                // Clears the previous frame image before the new choice is drawn.
                mAc.getDraggable().clearFrameImage();

                if (FrameImageHelper.isBorderFrame(index)) {

                    FlurryAgent.logEvent("Frame Button CLicked");

                    showCustomColor();
                    drawFrameBorderColor(currentFrameColor);
                } else {

                    // Leaving a border choice undoes its margin and scale first; width 0 means
                    // there is nothing to undo.
                    if (currentFrameWidth != 0)
                        updateGpuImageMargin(0);

                    if (FrameImageHelper.isNoneFrame(index)) {

                        FlurryAgent.logEvent("None Frame Button CLicked");
                        // Do nothing
                    } else {
                        FlurryAgent.logEvent("Frame Button CLicked");
                        mAc.getDraggable().setFrameImageColor(currentFrameColor);
                        drawFrameImageColor(adapter.getItem(selectedFrameIndex));
                        showCustomColor();
                    }
                }

                // Refreshes thumbnails so the selection mark follows selectedFrameIndex.
                adapter.notifyDataSetChanged();
            }
        });

        // Restores saved state. The width is only recorded here; the GPUImage layout is not
        // changed.
        selectedFrameIndex = selected_frame;
        currentFrameWidth = saveFrameWidth;
        frame_pallate.setSelection(selected_frame);
    }

    private void initColorPickerBar() {
        colorPickerView = (ColorPickerView) mAc.findViewById(R.id.frame_color_picker);
        // The picker spans the screen width at the tab-and-element height, the same distance the
        // tier animation slides.
        colorPickerView.setLayoutParams(new LinearLayout.LayoutParams(drawHelper.getScreenWidth(), (int) mAc.getResources().getDimension(R.dimen.decor_menu_tab_and_element_height)));

        colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {

                // The chosen color is kept even when no frame is selected, and the next frame
                // picked uses it.
                currentFrameColor = color;

                if (FrameImageHelper.isBorderFrame(selectedFrameIndex))
                    drawFrameBorderColor(color);
                else
                    mAc.getDraggable().setFrameImageColor(color);
            }
        });

        View.OnClickListener dismissCustomColor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCustomColor();
            }
        };
        // Both the background area and the close button dismiss the picker tier.
        mAc.findViewById(R.id.menu_frame_custom_color_dismiss).setOnClickListener(dismissCustomColor);
        mAc.findViewById(R.id.btn_close_menu_frame_custom_color).setOnClickListener(dismissCustomColor);
    }

    // 프레임 종류 중, 보더배경 칼라타입
    private void drawFrameBorderColor(int color) {
        // The border is this background showing through the margin around the shrunken GPUImage
        // view.
        mAc.findViewById(R.id.gpuimage_bg).setBackgroundColor(color);
        currentFrameColor = color;

        // The margin is added only when none exists, so repeated color changes do not shrink and
        // scale the view again.
        if (currentFrameWidth == 0) {
            updateGpuImageMargin(STD_FRAME_WIDTH);
        }
    }

    private void drawFrameImageColor(String imageName) {

        if (currentFrameWidth != 0)
            updateGpuImageMargin(0);

        // FrameImageHelper builds a frame bitmap at the current bitmap size and reports it through
        // onFrameCreated. There it is wrapped as a DraggableBitmap with its matrix, appended to
        // the overlay's sticker list and redrawn.
        FrameImageHelper imageHelper = new FrameImageHelper(mAc, imageName, drawHelper.getBmpWidth(), drawHelper.getBmpHeight(), new FrameImageHelper.FrameImageListener() {
            @Override
            public void onFrameCreated(Bitmap frame, Matrix frameMtx) {

                DraggableBitmap dBmp = new DraggableBitmap(frame, true);
                dBmp.setCurrentMatrix(frameMtx);
                mAc.getDraggable().getStickerOverlayList().add(dBmp);
                mAc.getDraggable().invalidate();
            }
        });

        imageHelper.drawFrame();
    }

    private void updateGpuImageMargin(int frameWidth) {
        currentFrameWidth = frameWidth;
        // Both views get the bitmap size less the border on each side, offset by the base view
        // margins plus the border. For 1000x800 with border 30, the size is 940x740.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(drawHelper.getBmpWidth() - frameWidth * 2, drawHelper.getBmpHeight() - frameWidth * 2);
        params.setMargins(drawHelper.getViewMarginLeft() + frameWidth, drawHelper.getViewMarginTop() + frameWidth, frameWidth, frameWidth);
        mAc.getGPUImage().setLayoutParams(params);

        // Width 0 multiplies by the inverse factors to undo an earlier scale-down. Callers pass 0
        // only when a border is set and add a border only when none is set, so the two calls
        // alternate.
        if (frameWidth == 0)
            mAc.getDraggable().scaleToFrame(1/STD_SCALE_DOWN_TO_FRAME_X, 1/STD_SCALE_DOWN_TO_FRAME_Y);
        else
            mAc.getDraggable().scaleToFrame(STD_SCALE_DOWN_TO_FRAME_X, STD_SCALE_DOWN_TO_FRAME_Y);
        mAc.getDraggable().setLayoutParams(params);
    }

    public void showCustomColor() {
        if (!isCustomToggled) {
            isCustomToggled = true;
            colorPickerView.updateColorValue(currentFrameColor);
            frame3rdTier.setVisibility(View.VISIBLE);
            // Slides the tier from the hidden y up to 0 in 200 ms.
            anim = ObjectAnimator.ofFloat(frame3rdTier, "y", new float[]{ofFloatDown, ofFloatUp});
            anim.setDuration(200);
            anim.start();
        }
    }

    public void hideCustomColor() {
        // The tier is hidden only when the animation ends, so the slide-out stays visible, and
        // not if it was shown again meanwhile. The listener then removes itself.
        if (isCustomToggled) {
            isCustomToggled = false;
            anim = ObjectAnimator.ofFloat(frame3rdTier, "y", new float[]{ofFloatUp, ofFloatDown});
            anim.setDuration(200);
            anim.start();
            adapter.notifyDataSetChanged();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!isCustomToggled)
                        frame3rdTier.setVisibility(View.GONE);
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public int getSelectedFrameIndex() {
        return selectedFrameIndex;
    }

    public void destroy() {
        try {

            // Empties the strip and detaches the click listener; the list view is looked up again
            // by id because no field keeps it. A repeated call throws on the null adapter, and the
            // catch only prints it.
            adapter.clear();
            ((HListView) mAc.findViewById(R.id.frame_layout)).setOnItemClickListener(null);
            adapter = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class FrameAdapter extends BaseAdapter {
        public final String frameNone = "none";
        public final String frameBorder = "border";
        private String[] frameImages;
        private int imageWidth;

        private FrameAdapter(int imageWidth) {
            this.imageWidth = imageWidth;
            // Entries come straight from FrameImageHelper.frameList, whose indices also drive
            // isBorderFrame and isNoneFrame in the tap handler.
            frameImages = FrameImageHelper.frameList;
        }

        @Override
        public int getCount() {
            return frameImages.length;
        }

        @Override
        public String getItem(int position) {
            return frameImages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FrameImageView item;

            if (convertView != null && convertView instanceof ColorShapeView) {
                item = (FrameImageView) convertView;
            } else {

                item = new FrameImageView(mAc);
                // Only new items get the square size; recycled ones keep theirs.
                item.setLayoutParams(new AbsHListView.LayoutParams(imageWidth, imageWidth));
            }

            item.setItemSelected(position == selectedFrameIndex);
            // The thumbnail resource is the entry name with _256 appended.
            item.setFrameImage(getItem(position) + "_256");
            return item;
        }

        public void clear() {
            // Replacing the field with an empty array makes the count 0 without altering
            // FrameImageHelper.frameList.
            frameImages = new String[0];
            notifyDataSetChanged();
        }
    }
}
