/*
 * Runs the text-sticker editor of the decoration screen. It shows a third-tier menu with typing,
 * font and colour tabs, draws the current text, colour and typeface into a bitmap, and adds or
 * updates that bitmap as a draggable sticker. ShowTextPallate3rdTier loads state from the sticker
 * being edited or from defaults, then swapTextPallate switches tabs. Each keystroke, font tap or
 * colour pick goes through updateTmpTextSticker, which renders with drawText. finishText and
 * hideTextPallate3rdTier close the panel, either keeping the sticker or deleting it, and a
 * global-layout listener works out from the root view's height whether the keyboard is open and
 * moves between tabs as it opens or closes.
 */
package com.ralderel.oreo.menu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.activities.DecorationActivity;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.views.ColorPickerView;
import com.ralderel.oreo.views.ColorShapeView;
import com.ralderel.oreo.views.TextFontButtonView;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MenuText {

    private EditText txt_input;
    private InputMethodManager inputMethodManager;
    private DecorationActivity mAc;

    private int mColor;
    private String mText;
    private Typeface mFont;
    /**
     * Holds one of the four TEXT_PALLATE_ constants below. It starts at NONE and is set back to
     * NONE when the panel hides; the keyboard listener reads it to decide what to do when the
     * keyboard closes.
     */
    private int mTextPallate = 2000;
    private final int TEXT_PALLATE_NONE = 2000;
    private final int TEXT_PALLATE_TYPE = 2001;
    private final int TEXT_PALLATE_FONT = 2002;
    private final int TEXT_PALLATE_COLOR = 2003;

    private int menuHeight;
    private int imageWidth;
    private int colorPickerViewHeight;

    private ColorPickerView colorPickerView;
    private boolean isCustomToggled = false;
    /**
     * Index into the colour grid, where position 0 is the custom-colour slot and preset colour i
     * sits at i + 1.
     */
    private int textColorSelectedPosition = 1;
    private ObjectAnimator anim;
    /**
     * Y positions used to animate the custom colour picker: up is where it rests when open, down
     * is the bottom edge of the menu body, where it is out of view.
     */
    private float ofFloatUp, ofFloatDown;
    private TextColorAdapter colorAdapter;
    private TextFontAdapter fontAdapter;

    /**
     * Sticker that edits apply to. When it is null, the next updateTmpTextSticker creates and adds
     * a new sticker.
     */
    private DraggableBitmap tmpTextSticker = null;
    private Bitmap tmpBitmapText;

    /**
     * True while the panel is open. The TextWatcher ignores changes while it is false, so clearing
     * txt_input on hide does not redraw or reset mText.
     */
    private boolean isShow = false;

    private ImageView btn_add;
    private ImageView btn_edit;

    private DrawHelper drawHelper;
    private final static int column = 4;

    /**
     * The colour and font grids are built on first use only; these flags stop the adapters and
     * listeners from being created twice.
     */
    private boolean isInitMenuTextColor = false;
    private boolean isInitMenuTextFont = false;

    /**
     * Matrix the edited sticker had before it was moved to the top-centre for editing. finishText
     * puts it back; it is null when the sticker is new.
     */
    private Matrix curMtx;

    /**
     * The context is cast to DecorationActivity, so any other Context fails here. init needs
     * drawHelper and the view lookups, which is why it runs last.
     */
    public MenuText(Context context) {
        mAc = ((DecorationActivity) context);

        drawHelper = DrawHelper.getInstance(context);
        inputMethodManager = (InputMethodManager) mAc.getSystemService(Context.INPUT_METHOD_SERVICE);
        txt_input = (EditText) mAc.findViewById(R.id.txt_input);
        txt_input.addTextChangedListener(textChangedListener);
        initKeyboardDetector();
        init();
    }


    /**
     * What happens depends on mText rather than the flag. With non-empty text and a saved matrix,
     * the sticker returns to its earlier placement; a new sticker stays where it was added. With
     * empty text, the active sticker is deleted.
     */
    public void finishText(boolean isSaveText){
        //If text empty -> delete.  else -> restore the sticker's previous matrix
        boolean isSaveingText = !((mText==null)||mText.length()<1);
        if(isSaveingText) {
            if(curMtx != null) {
                tmpTextSticker.setCurrentMatrix(curMtx);
                mAc.getDraggable().invalidate();
            }
        }else{
            mAc.getDraggable().deleteActiveSticker();
        }
        // Cleared so that the next Add or Edit starts from a fresh target rather than this
        // sticker.
        tmpTextSticker = null;
        mAc.getDraggable().disableForceFocusOnLatestOnly();
        hideTextPallate3rdTier();
    }


    private boolean mIsKeyboardOpened = false;
    private void swapTextPallate(int text_pallate_no) {
        // Font and colour cannot be chosen with no text. For TYPE the condition short-circuits
        // before mText is read, so it is safe for the keyboard listener to call this before mText
        // is set.
        if((text_pallate_no == TEXT_PALLATE_FONT || text_pallate_no == TEXT_PALLATE_COLOR) && mText.equals("")){
            Toast.makeText(mAc, mAc.getResources().getString(R.string.warn_no_text), Toast.LENGTH_SHORT).show();
            return;
        }

        // When leaving the colour tab, the custom picker slides down first, while mTextPallate
        // still says COLOR.
        if (mTextPallate == TEXT_PALLATE_COLOR) {
            resetCustomColorButton();
        }
        mTextPallate = text_pallate_no;

        LinearLayout menu_text_header = (LinearLayout) mAc.findViewById(R.id.menu_text_3rd_tier_header);
        LinearLayout btn_type = (LinearLayout) menu_text_header.findViewById(R.id.btn_type);
        LinearLayout btn_font = (LinearLayout) menu_text_header.findViewById(R.id.btn_font);
        LinearLayout btn_color = (LinearLayout) menu_text_header.findViewById(R.id.btn_color);

        // Every header button is reset here. The chosen one is then disabled and marked selected
        // below, so tapping the current tab again does nothing.
        btn_type.setEnabled(true);
        btn_font.setEnabled(true);
        btn_color.setEnabled(true);

        btn_type.setSelected(false);
        btn_font.setSelected(false);
        btn_color.setSelected(false);

        mAc.findViewById(R.id.menu_text_font_pallate).setVisibility(View.GONE);
        mAc.findViewById(R.id.menu_text_color_pallate).setVisibility(View.GONE);


        if (text_pallate_no == TEXT_PALLATE_TYPE) {
            FlurryAgent.logEvent("Font Typing CLicked");
            mAc.findViewById(R.id.menu_text_3rd_tier_body).setVisibility(View.GONE);
            txt_input.setVisibility(View.VISIBLE);

            btn_type.setEnabled(false);
            btn_type.setSelected(true);
            menuTextType();

        } else {
            txt_input.setVisibility(View.GONE);
            // The body is not shown while the keyboard is up. Hiding the keyboard fires the layout
            // listener, which sees mTextPallate already set to FONT or COLOR and makes the body
            // visible then.
            if (mIsKeyboardOpened) {
                inputMethodManager.hideSoftInputFromWindow(txt_input.getWindowToken(), 0);

            }else{
                mAc.findViewById(R.id.menu_text_3rd_tier_body).setVisibility(View.VISIBLE);
            }

            if (text_pallate_no == TEXT_PALLATE_FONT) {
                FlurryAgent.logEvent("Font Style CLicked");
                btn_font.setEnabled(false);
                btn_font.setSelected(true);
                menuTextFont();
            } else if (text_pallate_no == TEXT_PALLATE_COLOR) {
                FlurryAgent.logEvent("Font Color CLicked");
                btn_color.setEnabled(false);
                btn_color.setSelected(true);
                menuTextColor();
            }
        }
    }

    public boolean isShow(){
        return isShow;
    }
    public void ShowTextPallate3rdTier() {
        isShow = true;

        if (tmpTextSticker != null) {
            DraggableBitmap.TextBitmapData txtData = tmpTextSticker.getTextData();
            mText = txtData.text;
            mColor = txtData.color;
            mFont = txtData.font;
            txt_input.setText(mText);
            txt_input.setSelection(mText.length());

            // Saves the real placement, then swaps it for a plain horizontal translation that
            // centres the bitmap at the top, dropping any scale or rotation while editing. For
            // example, a 1000 px canvas and a 400 px sticker give a 300 px shift.
            curMtx = tmpTextSticker.getCurrentMatrix();

            Matrix marginMtx = new Matrix();
            marginMtx.postTranslate((drawHelper.getBmpWidth()-tmpTextSticker.mBitmap.getWidth())/2, 0);
            Matrix newMtx = new Matrix();
            newMtx.postConcat(marginMtx);
            tmpTextSticker.setCurrentMatrix(newMtx);
            mAc.getDraggable().focusLatestSticker(true);

        } else {
            mText = "";
            // The first preset is the default colour, so the search below finds it at index 0 and
            // selects grid position 1.
            mColor = drawHelper.getDefaultColors()[0];
            mFont = Typeface.DEFAULT;
            curMtx = null;
            mAc.getDraggable().activeBitmapNull();
        }
        // The colour grid highlights the text's colour: its preset, or else the custom slot.
        textColorSelectedPosition = 0;
        // Example: if mColor equals the third preset (index 2), position 3 is highlighted. A
        // colour that matches no preset leaves position 0, the custom slot.
        for (int i = 0; i < drawHelper.getDefaultColors().length; i++) {
            if (drawHelper.getDefaultColors()[i] == mColor) {
                textColorSelectedPosition = i + 1;
                break;
            }
        }
        if (colorAdapter != null) {
            colorAdapter.notifyDataSetChanged();
        }

        mAc.findViewById(R.id.menu_bar).setVisibility(View.GONE);
        mAc.findViewById(R.id.menu_bar_2nd_tier).setVisibility(View.GONE);
        mAc.findViewById(R.id.menu_text_3rd_tier).setVisibility(View.VISIBLE);
        swapTextPallate(TEXT_PALLATE_TYPE);
    }

    public void hideTextPallate3rdTier() {
        mAc.getDraggable().disableForceFocusOnLatestOnly();

        isShow = false;
        if (mTextPallate == TEXT_PALLATE_COLOR) {
            resetCustomColorButton();
        }
        // This runs after isShow is set to false, so clearing the field does not reach
        // updateTmpTextSticker or overwrite mText.
        txt_input.setText("");
        mTextPallate = TEXT_PALLATE_NONE;
        inputMethodManager.hideSoftInputFromWindow(txt_input.getWindowToken(), 0);

        mAc.findViewById(R.id.menu_bar).setVisibility(View.VISIBLE);
        mAc.findViewById(R.id.menu_bar_2nd_tier).setVisibility(View.VISIBLE);
        mAc.findViewById(R.id.menu_text_3rd_tier).setVisibility(View.GONE);
        mAc.toMenuSticker();
    }


    /**
     * Sizes the menu body and the picker. For example, with a 1920 px screen height, a 100 px tab
     * height, a 1080 px width, and 10 dp and 5 dp at 30 px and 15 px: menuHeight = 860, imageWidth
     * = 1050 / 4 = 262, colorPickerViewHeight = 860 - 277 = 583, ofFloatUp = 277 and ofFloatDown =
     * 860. The picker then slides from the bottom edge up to just below one row of swatches.
     */
    private void init(){
        menuHeight = (int)(drawHelper.getScreenHeight() / 2 - mAc.getResources().getDimension(R.dimen.decor_menu_tab_height));
        imageWidth = (drawHelper.getScreenWidth() - drawHelper.convertPixelFromDp(10)) / column;

        colorPickerViewHeight = menuHeight - (imageWidth + drawHelper.convertPixelFromDp(5));
        ofFloatUp = menuHeight - colorPickerViewHeight;
        ofFloatDown = ofFloatUp + colorPickerViewHeight;

        mAc.findViewById(R.id.menu_text_3rd_tier_body).getLayoutParams().height = menuHeight;

        LinearLayout menu_text_header = (LinearLayout) mAc.findViewById(R.id.menu_text_3rd_tier_header);
        menu_text_header.findViewById(R.id.btn_type).setOnClickListener(new OnMenuTextClick(TEXT_PALLATE_TYPE));
        menu_text_header.findViewById(R.id.btn_font).setOnClickListener(new OnMenuTextClick(TEXT_PALLATE_FONT));
        menu_text_header.findViewById(R.id.btn_color).setOnClickListener(new OnMenuTextClick(TEXT_PALLATE_COLOR));

        mAc.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Font Done CLicked");
                finishText(true);
            }
        });

        btn_add = (ImageView) mAc.findViewById(R.id.btn_text_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Font Add CLicked");
                // A null target makes the first keystroke create a new sticker instead of editing
                // the selected one.
                tmpTextSticker = null;
                ShowTextPallate3rdTier();
            }
        });

        btn_edit = (ImageView) mAc.findViewById(R.id.btn_text_edit);
        // Edit stays dimmed and inactive until enableEditText supplies a text sticker to edit.
        btn_edit.setEnabled(false);
        btn_edit.setAlpha(0.3f);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Font Edit CLicked");
                ShowTextPallate3rdTier();
            }
        });
    }

    private class OnMenuTextClick implements View.OnClickListener {
        private int text_pallate_no;
        public OnMenuTextClick(int text_pallate_no) {
            this.text_pallate_no = text_pallate_no;
        }

        @Override
        public void onClick(View v) {
            swapTextPallate(text_pallate_no);
        }
    }


    /**
     * Makes the given sticker the edit target and turns the Edit button on. disableEditText undoes
     * both.
     */
    public void enableEditText(DraggableBitmap activeBmpText) {
        tmpTextSticker = activeBmpText;
        btn_edit.setEnabled(true);
        btn_edit.setAlpha(1.0f);
    }

    public void disableEditText() {
        tmpTextSticker = null;
        btn_edit.setEnabled(false);
        btn_edit.setAlpha(0.3f);
    }


    private String getColorCode(int color) {
        // Formats as lowercase #rrggbb and drops alpha; for example, Color.RED gives "#ff0000".
        return String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
    }

    private void menuTextColor() {
        mAc.findViewById(R.id.menu_text_color_pallate).setVisibility(View.VISIBLE);
        // The custom picker is hidden each time the tab opens, even if it was left toggled.
        mAc.findViewById(R.id.menu_text_color_custom).setVisibility(View.INVISIBLE);
        final GridView gridColor = (GridView) mAc.findViewById(R.id.menu_text_color_grid);
        if (!isInitMenuTextColor) {

            colorAdapter = new TextColorAdapter(drawHelper.getDefaultColors(), imageWidth);
            gridColor.setAdapter(colorAdapter);
            gridColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    textColorSelectedPosition = position;
                    // Tapping the custom slot toggles the picker. On opening, the picker is seeded
                    // with the current colour and slides up from below the body over 200 ms.
                    if (position == colorAdapter.colorCustomIndex) {
                        if (!isCustomToggled) {
                            isCustomToggled = true;
                            colorPickerView.updateColorValue(mColor);
                            mAc.findViewById(R.id.menu_text_color_custom).setVisibility(View.VISIBLE);
                            anim = ObjectAnimator.ofFloat(mAc.findViewById(R.id.menu_text_color_custom), "y", ofFloatDown, ofFloatUp);
                            anim.setDuration(200);
                            anim.start();

                        } else {
                            resetCustomColorButton();
                        }
                    } else {
                        // A preset position maps straight to its colour, because the adapter
                        // stores presets shifted by one.
                        mColor = colorAdapter.getItem(position);
                    }

                    // This also runs for the custom slot, where mColor is unchanged, so the
                    // sticker just re-renders. The data change refreshes the highlight, and
                    // through getView it closes the picker when a preset was picked.
                    updateTmpTextSticker();
                    colorAdapter.notifyDataSetChanged();
                }
            });

            colorPickerView = (ColorPickerView) mAc.findViewById(R.id.text_color_picker);
            colorPickerView.setLayoutParams(new LinearLayout.LayoutParams(drawHelper.getScreenWidth(), colorPickerViewHeight));
            colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    mColor = color;
                    updateTmpTextSticker();
                }
            });
            isInitMenuTextColor = true;
        }
    }


    /**
     * Does nothing unless the picker is open. The isCustomToggled check also stops the loop
     * getView → reset → notifyDataSetChanged → getView.
     */
    public void resetCustomColorButton() {
        if (isCustomToggled) {
            isCustomToggled = false;
            anim = ObjectAnimator.ofFloat(mAc.findViewById(R.id.menu_text_color_custom), "y", ofFloatUp, ofFloatDown);
            anim.setDuration(200);
            anim.start();
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Backs the colour grid. Slot 0 is the custom button, holding WHITE only as a placeholder
     * because it is drawn with setColorCustom; the presets follow from index 1.
     */
    private class TextColorAdapter extends BaseAdapter {
        private int[] textColors;
        private int imageWidth;
        public final int colorCustomIndex = 0;

        private TextColorAdapter(int[] textColorsIn, int imageWidth) {
            this.textColors = new int[textColorsIn.length + 1];
            this.textColors[colorCustomIndex] = Color.WHITE;
            for (int i = 0; i < textColorsIn.length; i++) {
                this.textColors[i + 1] = textColorsIn[i];
            }
            this.imageWidth = imageWidth;
        }

        @Override
        public int getCount() {
            return this.textColors.length;
        }

        @Override
        public Integer getItem(int i) {
            return this.textColors[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //sqaure view
            ColorShapeView item;
            if (convertView == null || !(convertView instanceof ColorShapeView)) {
                item = new ColorShapeView(mAc);
                item.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
            } else {
                item = (ColorShapeView) convertView;
            }
            item.setItemSelected(position == textColorSelectedPosition);
            if (position == colorCustomIndex) {
                item.setColorCustom();
                // Moving the selection off the custom slot collapses the picker during the redraw.
                // This is how picking a preset closes an open picker.
                if (textColorSelectedPosition != colorCustomIndex) {
                    resetCustomColorButton();
                } else if (isCustomToggled) {
                    item.setColorCustomToggle();
                }
            } else {
                item.setColor(textColors[position]);
            }

            return item;
        }
    }


    private void menuTextType() {
        txt_input.requestFocus();
        inputMethodManager.showSoftInput(txt_input, 0);
    }

    private void menuTextFont() {
        GridView grid = (GridView) mAc.findViewById(R.id.menu_font_grid);
        mAc.findViewById(R.id.menu_text_font_pallate).setVisibility(View.VISIBLE);

        if (!isInitMenuTextFont) {
            final int layoutWidth = drawHelper.getScreenWidth() - drawHelper.convertPixelFromDp(10);
            int imageWidth = layoutWidth / column;
            fontAdapter = new TextFontAdapter(imageWidth);
            grid.setAdapter(fontAdapter);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only item views attached at this moment are cleared. The adapter keeps no
                    // selected index, so the highlight lives in the views alone.
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        parent.getChildAt(i).setSelected(false);
                    }
                    view.setSelected(true);
                    mFont = fontAdapter.getItem(position);
                    updateTmpTextSticker();
                }
            });
            isInitMenuTextFont = true;
        }

    }


    private class TextFontAdapter extends BaseAdapter {

        private List<Typeface> fonts;
        private int imageWidth;


        public TextFontAdapter(int imageWidth) {
            initFonts();
            this.imageWidth = imageWidth;
        }

        /**
         * Lists the asset folder "fonts" and sorts the names case-insensitively, so grid positions
         * stay in a fixed order. If listing throws IOException, the list stays empty and the grid
         * shows nothing.
         */
        private void initFonts() {
            String[] fontNames = {};
            try {
                fontNames = mAc.getAssets().list("fonts");
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<String> sortFonts = new ArrayList<>(Arrays.asList(fontNames));
            Collections.sort(sortFonts, String.CASE_INSENSITIVE_ORDER);

            fonts = new ArrayList<>();
            for (int i = 0; i < sortFonts.size(); i++) {
                fonts.add(Typeface.createFromAsset(mAc.getAssets(), "fonts/" + sortFonts.get(i)));
            }
        }


        @Override
        public int getCount() {
            return this.fonts.size();
        }

        @Override
        public Typeface getItem(int i) {
            return this.fonts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextFontButtonView item;
            if (convertView == null || !(convertView instanceof TextFontButtonView)) {
                item = new TextFontButtonView(parent.getContext());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageWidth, imageWidth);
                item.setLayoutParams(params);
            } else {
                item = (TextFontButtonView) convertView;
            }
            item.setTextFont(this.getItem(position));
            // These four positions get a smaller preview size. With imageWidth 262, they get 262 /
            // 4.5 ≈ 58.2 instead of the integer 262 / 3 = 87.
            if(Arrays.asList(12, 14, 21, 23).contains(position)){
                item.setTextSize(imageWidth/4.5f);
            }else{
                item.setTextSize(imageWidth/3);
            }

            return item;
        }
    }


    private Bitmap drawText(String text, int textColor, Typeface textFont) {

        // The size is a quarter of the canvas width, reduced for long text. With a 1000 px canvas:
        // "Hello" (5 chars) gives min(250, 2000 / 6 = 333) = 250, and 15 chars give min(250, 125)
        // = 125. Shrinking starts at 8 characters (2000 / 9 = 222).
        int textSize = Math.min(drawHelper.getBmpWidth()/4, drawHelper.getBmpWidth() * 2 / (text.length() + 1));

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTypeface(textFont);
        textPaint.setTextSize(textSize);


        // The layout width is the summed glyph width, so StaticLayout does not wrap a single line.
        // Empty text sums to 0 and falls back to 5 dp, keeping the width positive.
        float textLengthFloat = 0;
        int textLength = text.length();
        float widths[] = new float[textLength];
        textPaint.getTextWidths(text, widths);
        for (int i = 0; i < textLength; i++) {
            textLengthFloat += widths[i];
        }
        if (textLengthFloat == 0) {
            textLengthFloat = drawHelper.convertPixelFromDp(5);
        }

        StaticLayout mTextLayout = new StaticLayout(text, textPaint, (int) Math.ceil(textLengthFloat), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, textLength, bounds);


        int margin = drawHelper.convertPixelFromDp(5);
        int bmpWidth = margin*2 + mTextLayout.getWidth();
        // When the layout is at least as tall as the glyph bounds, this reduces to 2 * margin +
        // layout height; taller bounds add the overflow. For example, with margin 15: layout 300
        // and bounds 280 give 330, while bounds 320 give 30 + 640 - 300 = 370.
        int bmpHeight = margin*2 + Math.max(mTextLayout.getHeight(), bounds.height())*2 - mTextLayout.getHeight();

        tmpBitmapText = Bitmap.createBitmap(
                bmpWidth, bmpHeight,
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(tmpBitmapText);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);

        c.drawPaint(paint);
        c.save();

        // Indents by the margin and centres the layout vertically. In the 370 px example the text
        // starts at y = 35.
        c.translate(margin, (bmpHeight-mTextLayout.getHeight())/2);
        mTextLayout.draw(c);
        c.restore();

        return tmpBitmapText;
    }

    /**
     * The first call after opening creates the sticker, places it at the top-centre and focuses
     * it. Later calls swap the bitmap and text data on the same sticker. The bitmap field is
     * cleared afterwards, so only the sticker keeps a reference to it.
     */
    public void updateTmpTextSticker() {
        PhotoHelper.setCollageOriginalNeedOverWrite();

        tmpBitmapText = drawText(mText, mColor, mFont);
        if (tmpTextSticker == null) {
            tmpTextSticker = new DraggableBitmap(tmpBitmapText, new DraggableBitmap.TextBitmapData(mText, mColor, mFont));
            mAc.getDraggable().addOverlaySticker(tmpTextSticker, (drawHelper.getBmpWidth() - tmpBitmapText.getWidth()) / 2, 0);

            mAc.getDraggable().focusLatestSticker(true);

        } else {
            tmpTextSticker.updateBitmap(tmpBitmapText);
            tmpTextSticker.updateTextBitmapData(mText, mColor, mFont);
        }
        tmpBitmapText = null;
        mAc.getDraggable().invalidate();
    }

    // Text input listener
    private TextWatcher textChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            final String newText = s.toString();
            if (isShow) {
                mText = newText;
                updateTmpTextSticker();
            }
        }
    };

    private void initKeyboardDetector(){
        // A height gap above 30% of the screen height counts as an open keyboard; for a 1920 px
        // screen, that is more than 576 px.
        final int keyboardHeight = (int) (drawHelper.getScreenHeight() * 0.3);
        final View activityRootView = mAc.findViewById(R.id.layout_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView().getHeight()
                                - activityRootView.getHeight();
                        if (heightDiff > keyboardHeight) {
                            if (!mIsKeyboardOpened) {
                                mIsKeyboardOpened = true;
                                // Opening the keyboard always brings the typing tab forward, even
                                // if it was opened from another tab.
                                swapTextPallate(TEXT_PALLATE_TYPE);
                            }

                        } else {
                            if (mIsKeyboardOpened) {
                                mIsKeyboardOpened = false;
                                try {
                                    if (mAc.isInTextPallate()) {
                                        if (mTextPallate == TEXT_PALLATE_TYPE) {
                                            // Closing the keyboard on the typing tab moves on to
                                            // fonts when there is text. With empty text it calls
                                            // finishText, which deletes the active sticker and
                                            // closes the panel.
                                            if (mText.length() > 0) {
                                                swapTextPallate(TEXT_PALLATE_FONT);
                                            } else {
                                                finishText(false);
                                            }
                                        } else if (mTextPallate != TEXT_PALLATE_NONE) {
                                            // Pairs with swapTextPallate, which hides the keyboard
                                            // instead of showing the body; the body appears once
                                            // the keyboard is gone.
                                            mAc.findViewById(R.id.menu_text_3rd_tier_body).setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (NullPointerException ex) {

                                }
                            }
                        }
                    }


                });
    }

    /**
     * Posts work to the UI thread to detach both grid adapters, since views must be changed there.
     * The grids exist in the layout whether or not their tabs were ever opened.
     */
    public void destroy() {
        try {
            mAc.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GridView gridFont = (GridView)mAc.findViewById(R.id.menu_font_grid);
                    gridFont.setAdapter(null);

                    GridView gridColor = (GridView)mAc.findViewById(R.id.menu_text_color_grid);
                    gridColor.setAdapter(null);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
