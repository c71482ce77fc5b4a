/*
 * Lets the user place one picked photo inside a crop frame of a chosen aspect ratio, choose a
 * background colour, align, rotate and mirror it, and then renders the result at the template's
 * full resolution into a JPEG. Real setup waits for the first layout pass of the description text:
 * the listener picks 3:4 or 9:16 templates from the photo's bounds, sizes the preview with
 * updateCollageLayout and starts loadImage on a worker thread. Choosing next runs saveImage on a
 * worker thread, and its 1 or 0 result goes to afterSaveImageMsgHandler. The UI listeners and both
 * background jobs share fields such as templates, activeTemplateIndex, the preview size, bgColor
 * and isFlip, and tmpBmp carries decoded bitmaps from a worker thread to the UI thread.
 */
package com.ralderel.oreo.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderel.oreo.R;
import com.ralderel.oreo.collage.CollageItem;
import com.ralderel.oreo.collage.CollageTemplate;
import com.ralderel.oreo.collage.CollageTemplateFactory;
import com.ralderel.oreo.collage.DraggableCollage;
import com.ralderel.oreo.collage.DraggableCollage.ALIGN;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.MatrixHelper;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.views.ColorPickerView;
import com.ralderel.oreo.views.ColorShapeView;
import com.flurry.android.FlurryAgent;

import java.util.List;

import rapid.decoder.BitmapDecoder;
import rapid.decoder.BitmapLoader;

public class CropActivity extends ActionBarActivity {

	private Context mContext;

	/**
	 * Crop templates for the detected ratio, indexed by activeTemplateIndex; the ratio buttons
	 * select index 0 for square, 1 for landscape and 2 for portrait.
	 */
	private List<CollageTemplate> templates;
	private int activeTemplateIndex = 0;
	private FrameLayout layout;
	private CollageItem collageItem;

	private DrawHelper drawHelper;
	private String imagePath;

	/**
	 * Holds the bitmap that loadImage hands to a UI runnable, or the current tile in saveImage; it
	 * is set back to null after each hand-off or recycle.
	 */
	private Bitmap tmpBmp;
	/**
	 * Measured height of the description text, which updateCollageLayout adds to the frame's top
	 * offset; it stays 0 until the first layout pass.
	 */
	private int textviewDescHeight = 0;
	private float tab_height;

	private ObjectAnimator animCustomColor;
	/**
	 * Y positions of the custom colour picker when it is open (up) and when it is closed (down),
	 * computed once in init.
	 */
	private float ofFloatUp, ofFloatDown;
	private boolean isCustomToggled = false;
	private int bgColor = Color.WHITE;

	private ColorPickerView bgPicker;
	private ColorShapeView bgCustom;
	private ImageView bgWhite, bgBlack;

	private ImageView btn_crop_square, btn_crop_landscape, btn_crop_portrait;
	private ImageView btn_moveX, btn_moveY;
	private ImageView btn_fit_fill;

	private boolean isFlip = false;
	/**
	 * One flag per bottom tab panel, written only through animatePanel so that each flag matches
	 * its panel's position.
	 */
	private boolean isBGShow = false, isRatioShow = false, isAlignShow = false;
	private static final int TYPE_BG = 2000, TYPE_RATIO = 2001, TYPE_ALIGN = 2002;

	/**
	 * The alignment the X button applies on its next click; it cycles RIGHT, LEFT, CENTER_X and
	 * back to RIGHT, so the first click aligns the image right.
	 */
	private ALIGN move_x_state = ALIGN.RIGHT;
	/**
	 * Same cycle for the Y button: BOTTOM, TOP, CENTER_Y, then BOTTOM again.
	 */
	private ALIGN move_y_state = ALIGN.BOTTOM;

	private Animation bgAnimationIn;
	private Animation bgAnimationOut;

	/**
	 * When false, the next fit/fill click fills the frame; any ratio change resets it to false.
	 */
	private boolean isToggleFit = false;
	/**
	 * Pixel size of the on-screen crop frame, set by updateCollageLayout; saveImage divides by it
	 * to turn preview-space sizes into export pixels.
	 */
	private int previewCollageWidth, previewCollageHeight;

	private ProgressDialog loading = null;
	private MenuItem btn_done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setContentView(R.layout.activity_crop);

		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("imagePath");
			activeTemplateIndex = savedInstanceState.getInt("activeTemplateIndex");
			previewCollageWidth = savedInstanceState.getInt("previewCollageWidth");
			previewCollageHeight = savedInstanceState.getInt("previewCollageHeight");

			textviewDescHeight = savedInstanceState.getInt("textviewDescHeight");
			isToggleFit = savedInstanceState.getBoolean("isToggleFit");
			isFlip = savedInstanceState.getBoolean("isFlip");
		}

		mContext = this;
		// drawHelper and tab_height must be ready before init runs, because init reads screen
		// sizes and bar heights from them.
		drawHelper = DrawHelper.getInstance(mContext);

		// find the tab_height (each height depends on what screen we're using)
		tab_height = this.getResources().getDimension(R.dimen.decor_menu_tab_height);

		// The launching intent must carry this extra; it is the only source of the photo path, and
		// it is read even after a state restore.
		imagePath = this.getIntent().getExtras().getString("pickedImageKey");

		init();

	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

		// Writes the same keys that onCreate reads back from savedInstanceState.
		outState.putString("imagePath", imagePath);
		outState.putInt("activeTemplateIndex", activeTemplateIndex);
		outState.putInt("previewCollageWidth", previewCollageWidth);
		outState.putInt("previewCollageHeight", previewCollageHeight);

		outState.putInt("textviewDescHeight", textviewDescHeight);
		outState.putBoolean("isToggleFit", isToggleFit);
		outState.putBoolean("isFlip", isFlip);

		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_crop, menu);
		// Kept so that setMenuDoneEnable can reach the item; it is null until the menu has been
		// inflated.
		btn_done = menu.findItem(R.id.action_done);
		return true;
	}

	/**
	 * Does nothing if the options menu has not been created yet.
	 */
	private void setMenuDoneEnable(boolean value) {
		if (btn_done != null) {
			btn_done.setEnabled(value);
			invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button and the back key both go through cancelCrop, which discards the
			// camera photo.
			case android.R.id.home:
				cancelCrop();
				break;
			case R.id.action_next:
				// The dialog cannot be cancelled, so the user cannot interact with the screen
				// while the save runs.
				loading = new ProgressDialog(mContext);
				loading.setMessage(getResources().getString(R.string.progress_processing));
				loading.setCancelable(false);

				FlurryAgent.logEvent("Crop Done Clicked");

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loading.show();
						// saveImage runs off the UI thread; its 1 or 0 result travels as msg.what
						// to afterSaveImageMsgHandler, which was created on the main thread and
						// handles the message there.
						new Thread() {
							@Override
							public void run() {
								afterSaveImageMsgHandler.sendEmptyMessage(saveImage());
							}
						}.start();
					}
				});
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Renders the framed photo at the template's own pixel size from the source file, not from the
	 * preview bitmap, writes it as a JPEG and prepares a screen-width preview; it returns 1 on
	 * success and 0 if the write fails.
	 */
	private int saveImage() {
		CollageTemplate template = templates.get(activeTemplateIndex);
		int width = template.getWidth();
		int height = template.getHeight();

		// The preview bitmap's size and matrix are captured first, because
		// collageItem.destroyImage is called next and only these captured values are used after
		// that.
		DraggableBitmap mDragBmp = collageItem.getDraggable().getActiveBitmap();
		int importWidth = mDragBmp.mBitmap.getWidth();
		int importHeight = mDragBmp.mBitmap.getHeight();
		MatrixHelper importMtxData = MatrixHelper.getMatrixData(mDragBmp.getCurrentMatrix());

		collageItem.destroyImage();

		Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(finalBitmap);
		c.drawColor(this.bgColor);
		if (this.isFlip) {
			// Mirrors the whole canvas: scaling by -1 then translating by -width maps a point at x
			// to width - x, so with width 1080 a pixel drawn at 0 lands at 1080.
			c.scale(-1f, 1f);
			c.translate(-width, 0);
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		// Preview bitmap width times its on-screen scale gives its width in preview pixels, and
		// width/previewCollageWidth converts that to output pixels; e.g. 800 * 0.9 = 720 preview
		// px, times 2048/1024 gives 1440, plus 1 gives 1441, the extra pixel making up for the int
		// truncation.
		int exportWidth = (int) (((importWidth * importMtxData.getScale()) * width) / (previewCollageWidth)) + 1;
		int exportHeight = (int) (((importHeight * importMtxData.getScale()) * height) / (previewCollageHeight)) + 1;

		float scaleDown = 1.0f;
		// Limits the drawn image to twice the template size on each axis; e.g. a 1000x1000
		// template with export 4000x3000 gives scaleDown = min(2000/4000, 2000/3000) = 0.5 and
		// export 2000x1500, and the matrices later scale by 1/scaleDown to restore the on-canvas
		// size.
		if (exportWidth > width * 2 || exportHeight > height * 2) {
			scaleDown = Math.min((width * 2f) / exportWidth, (height * 2f) / exportHeight);
			exportWidth = Math.round(exportWidth * scaleDown);
			exportHeight = Math.round(exportHeight * scaleDown);
		}

		// A 1x1 region decode works as a probe: if it returns a bitmap, the file can be decoded in
		// regions and the tiled path is used; otherwise the whole image is decoded at once.
		if (BitmapDecoder.from(imagePath).region(1, 1).decode() != null) {
			int decodePartialSize = 300;
			
			// Tiles are 300 export pixels square; e.g. exportWidth 1441 gives ceil(4.8) = 5
			// columns.
			int loopW = (int) Math.ceil(exportWidth / (double) decodePartialSize);
			int loopH = (int) Math.ceil(exportHeight / (double) decodePartialSize);
			
			int srcW = BitmapDecoder.from(imagePath).sourceWidth();
			int srcH = BitmapDecoder.from(imagePath).sourceHeight();
			
			// One factor maps source pixels to export pixels on both axes, so the tiles keep the
			// source's aspect ratio.
			float scalePartial = (float) exportWidth / srcW;
			
			//for debugging
			int drawCnt = 0;
			
			
			// The translation from DraggableCollage.calculateMove is computed once for the
			// export-sized image, and each tile adds its own left and top offsets to it.
			PointF exportMovePos = DraggableCollage.calculateMove(importMtxData.getX(), importMtxData.getY(),
							importMtxData.getScale(), importMtxData.getRadian(), 
							importWidth, importHeight, exportWidth, exportHeight);
			
			
			for (int i = 0; i < loopH; i++) {
				int partialTop = i * decodePartialSize;
				
				int partialHeight = decodePartialSize;
				// The last row takes whatever is left of the scaled source height; e.g. a scaled
				// height of 1000 gives 4 rows with the last at top 900 and height 100.
				if (i == loopH - 1)
					partialHeight = (int) (srcH * scalePartial) - partialTop;
				
				for (int j = 0; j < loopW; j++) {
					int partialLeft = j * decodePartialSize;
					
					int partialWidth = decodePartialSize;
					if (j == loopW - 1)
						partialWidth = (int) (srcW * scalePartial) - partialLeft;
					
					//check if it hides outside window.
					RectF r = new RectF(0, 0, partialWidth, partialHeight);
					
					Matrix mtx = new Matrix();
					// post-operations apply in call order: move the tile to its place, rotate
					// about the canvas origin by the preview rotation, then undo scaleDown.
					mtx.postTranslate(exportMovePos.x + partialLeft, exportMovePos.y + partialTop);
					mtx.postRotate((float) Math.toDegrees(importMtxData.getRadian()));
					mtx.postScale(1 / scaleDown, 1 / scaleDown);
					mtx.mapRect(r);
					
					// Tiles that fall fully outside the canvas are skipped without being decoded,
					// which saves decoding for photos zoomed far past the frame.
					if ((r.right < 0) || (width < r.left) 
							|| (r.bottom < 0) || (height < r.top)) {
						//hides outside window.
						continue;
					}
					
					drawCnt ++;

					// The region is given in already-scaled coordinates; decoding it one pixel
					// larger than the tile spacing makes each tile overlap its right and bottom
					// neighbours by one pixel, so no gap shows between them.
					tmpBmp = BitmapDecoder.from(imagePath)
							.scaleBy(scalePartial)
							.region(partialLeft, partialTop,
									(partialLeft + partialWidth),
									(partialTop + partialHeight))
							.scale(partialWidth + 1, partialHeight + 1)
							.config(Bitmap.Config.ARGB_8888).decode();

					// A tile that fails to decode is skipped, and the background colour shows in
					// its place.
					if (tmpBmp != null) {
						c.drawBitmap(tmpBmp, mtx, paint);
						// Each tile is recycled right after it is drawn, so only one tile bitmap
						// is held at a time.
						tmpBmp.recycle();
						tmpBmp = null;
					}
				}
			}
			
		}
		else {
			Log.w("fah", "decode old method");
			// Fallback path: the whole image is decoded into one bitmap.
			int oriWidth = BitmapDecoder.from(imagePath).sourceWidth();
			int oriHeight = BitmapDecoder.from(imagePath).sourceHeight();
			
			// The image is downsampled only when the source is larger than the export size on both
			// axes; otherwise it is decoded at full size and the matrix scales it.
			if (exportWidth < oriWidth && exportHeight < oriHeight) {
				tmpBmp = BitmapDecoder.from(imagePath).scale(exportWidth, exportHeight)
						.config(Bitmap.Config.ARGB_8888).decode();
			}
			else {
				tmpBmp = BitmapDecoder.from(imagePath)
						.config(Bitmap.Config.ARGB_8888).decode();
			}
			if (tmpBmp != null) {
				// Maps the decoded width onto the export width; e.g. a 3000 px wide decode with
				// exportWidth 1500 gives 0.5.
				float scale = (float) exportWidth / tmpBmp.getWidth();
				
				PointF moveDraggableBitmap = DraggableCollage.calculateMove(
						importMtxData.getX(), importMtxData.getY(), importMtxData.getScale(),
						importMtxData.getRadian(), importWidth, importHeight, 
						tmpBmp.getWidth(), tmpBmp.getHeight());
				
				
				RectF r = new RectF(0, 0, tmpBmp.getWidth(), tmpBmp.getHeight());
				Matrix mtx = new Matrix();
				mtx.postTranslate(moveDraggableBitmap.x, moveDraggableBitmap.y);
				mtx.postRotate((float) Math.toDegrees(importMtxData.getRadian()));
				mtx.postScale(scale / scaleDown, scale / scaleDown);
				mtx.mapRect(r);

				c.drawBitmap(tmpBmp, mtx, paint);
				tmpBmp.recycle();
				tmpBmp = null;
			}
		}
		
		// The camera file is removed only after all decoding from imagePath has finished.
		deletePhotoFromCamera();

		String image = FileManager.getOriginalImageName();

		// On a successful write, the saved path and a preview bitmap are recorded in PhotoHelper
		// for the next screen.
		if (FileManager.writeBitmapJPG(image, finalBitmap)) { 
			
			// case for target phone can encode and save image
			c.drawColor(bgColor);

			if (finalBitmap != null && !finalBitmap.isRecycled()) {
				finalBitmap.recycle();
			}

			PhotoHelper.setCollageOriginalSaved();
			PhotoHelper.setMainPhotoPath(image);
			
			

			// The preview is decoded from the written JPEG, using the screen width as both limits.
			tmpBmp = BitmapDecoder.from(image)
					.scaleBy(
					PhotoHelper.getAspectRationScale(image, drawHelper.getScreenWidth(), drawHelper.getScreenWidth(), true))
					.config(Bitmap.Config.ARGB_8888).decode();

			PhotoHelper.setPreviewPhoto(tmpBmp);

			// The bitmap now belongs to PhotoHelper, so the field is cleared without recycling it.
			tmpBmp = null;

			return 1;

		} else {
			// case can't encode image
			c.drawColor(bgColor);

			if (finalBitmap != null && !finalBitmap.isRecycled()) {
				finalBitmap.recycle();
			}
		}

		// Reached only when the JPEG could not be written; the handler then shows the save error.
		return 0;

	}

	/**
	 * Deletes the camera capture, if there is one, and triggers a media scan of its path; it does
	 * nothing for a null or empty path.
	 */
	private void deletePhotoFromCamera() {
		String cameraPath = PhotoHelper.getCameraPhotoPath();
		if (cameraPath != null && cameraPath.length() > 0) {
			FileManager.deleteFile(cameraPath);
			FileManager.scanImageAfterSave(this, cameraPath);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a dialog that is still showing keeps it from outliving the activity's window.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}

	/**
	 * Finds the views, computes the picker positions and wires every listener right away, while
	 * template setup waits for the description's first layout pass; by the time that callback
	 * runs, the ratio buttons it restyles have already been assigned.
	 */
	public void init() {

		// do it as early as possible
		bgCustom = (ColorShapeView) findViewById(R.id.btn_bg_custom);
		bgPicker = (ColorPickerView) findViewById(R.id.bg_custom_picker);

		int colorPickerHeight = (int) getResources().getDimension(R.dimen.decor_menu_tab_and_element_height);
		int tabHeight = (int) getResources().getDimension(R.dimen.decor_menu_tab_height_x2);
		// The picker's open position sits one picker height plus two tab rows above the bottom;
		// e.g. screen 1920, bars 200, picker 300 and tabs 240 give up = 1180 and down = 1480.
		ofFloatUp = drawHelper.getScreenHeight() - (drawHelper.getStatusbarAndActionbarHieght() + colorPickerHeight + tabHeight);
		ofFloatDown = ofFloatUp + colorPickerHeight;

		final TextView tvDesc = (TextView) findViewById(R.id.tv_desc);
		
		ViewTreeObserver viewTree = tvDesc.getViewTreeObserver();  
		if (viewTree.isAlive()) {
			// The listener removes itself first, so the setup runs only once;
			// removeGlobalOnLayoutListener is the older API's name for the same call.
			viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						tvDesc.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
					} else {
						tvDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					
					// updateCollageLayout needs this height, so it must be measured before the
					// first layout call below.
					textviewDescHeight = tvDesc.getMeasuredHeight();
					
					loading = new ProgressDialog(CropActivity.this);
					loading.setMessage(getResources().getString(R.string.progress_import_photo));
					loading.setCancelable(false);
					loading.show();
		
					int ratio = CollageTemplate.RATIO_3_TO_4;
					try {
						BitmapFactory.Options dbo = new BitmapFactory.Options();
						// Only the bounds are read, so no pixel memory is allocated for this
						// check.
						dbo.inJustDecodeBounds = true;
		
						BitmapFactory.decodeFile(imagePath, dbo);
		
						float sideA = Math.max(dbo.outWidth, dbo.outHeight);
						float sideB = Math.min(dbo.outWidth, dbo.outHeight);
		
						// pick whichever of 9:16 and 3:4 is closer to the photo's side ratio
						if (Math.abs(sideB / sideA - 0.5625f) < Math.abs(sideB / sideA - 0.75f)) {
		
							// E.g. 1080x1920 gives 0.5625 and picks 9:16, while 3000x4000 gives
							// exactly 0.75 and keeps 3:4; if the bounds read fails both sides are
							// 0, 0/0 is NaN, the comparison is false and 3:4 stays.
							ratio = CollageTemplate.RATIO_9_TO_16;
							btn_crop_portrait.setImageResource(R.drawable.selector_crop_916);
							btn_crop_landscape.setImageResource(R.drawable.selector_crop_169);
		
						}
		
					} catch (Exception e) {
						e.printStackTrace();
					}
		
					// set tab height
					int height = bgCustom.getMeasuredHeight();
					// Makes the custom colour button square by using its measured height for both
					// sides.
					bgCustom.setLayoutParams(new LinearLayout.LayoutParams(height, height));
		
					templates = CollageTemplateFactory.getCropTemplate(ratio, drawHelper.getScreenWidth());
		
					layout = (FrameLayout) findViewById(R.id.collage_layout);
					layout.setBackgroundColor(bgColor);
		
					// The index always restarts at 0 (square) here, even after a restored state.
					activeTemplateIndex = 0;
					// collageItem is still null at this point, so updateCollageLayout only sets
					// the preview size, which the CollageItem constructor below uses; its
					// null-pointer catch absorbs the item update.
					updateCollageLayout(templates.get(activeTemplateIndex));
		
					collageItem = new CollageItem(activeTemplateIndex, templates.get(activeTemplateIndex).getRects().get(0),
							previewCollageWidth, previewCollageHeight);
					
					DraggableCollage img = new DraggableCollage(CropActivity.this);
					collageItem.setDraggable(img);
					
					// Places the draggable view at the item's position before it is added to the
					// frame.
					updateCollageItem(collageItem);
		
					layout.addView(img);
					
					new Thread() {
						@Override
						public void run() {
							// Decoding runs off the UI thread; afterLoadImageMsgHandler gets 1 on
							// success or 0 on failure.
							afterLoadImageMsgHandler.sendEmptyMessage(loadImage());
						}
					}.start();
				} 
			});
		}

		// then add listener to each button
		findViewById(R.id.btn_bg).setOnClickListener(new OnBtnTabClickListener(TYPE_BG));
		findViewById(R.id.btn_ratio).setOnClickListener(new OnBtnTabClickListener(TYPE_RATIO));
		findViewById(R.id.btn_align).setOnClickListener(new OnBtnTabClickListener(TYPE_ALIGN));
		
		// bg animation
		initBgAnimation();

		// bg
		bgWhite = (ImageView) findViewById(R.id.btn_bg_white);
		bgBlack = (ImageView) findViewById(R.id.btn_bg_black);
		
		bgWhite.setOnClickListener(new OnBgClickListener(Color.WHITE));
		bgBlack.setOnClickListener(new OnBgClickListener(Color.BLACK));
		bgCustom.setColorCustom();
		bgCustom.setStrokeColor(getResources().getColor(R.color.font_color_highlight));
		
		bgCustom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The custom button toggles: the first click opens the picker and the next one
				// closes it.
				if (isCustomToggled == false) {

					isCustomToggled = true;

					// make another 2 buttons normal
					bgWhite.setSelected(false);
					bgBlack.setSelected(false);

					// set selected
					bgCustom.setItemSelected(true);

					// make sure bgColor is not black
					if (bgColor == Color.BLACK)
						bgColor = Color.WHITE;

					// The picker starts from the current colour, which is white if black was
					// selected.
					bgPicker.updateColorValue(bgColor);
					layout.setBackgroundColor(bgColor);

					bgPicker.setVisibility(View.VISIBLE);

					// The picker slides from its closed position up to its open position in 200
					// ms.
					animCustomColor = ObjectAnimator.ofFloat(bgPicker, "y", new float[] { ofFloatDown, ofFloatUp });
					animCustomColor.setDuration(200);
					animCustomColor.start();

				} else {
					resetCustomColorPicker();

				}
			}
		});

		// Each picker change updates bgColor and the preview background at once.
		bgPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int color) {
				bgColor = color;
				layout.setBackgroundColor(color);
			}
		});

		// ratio btn
		btn_crop_square = (ImageView) findViewById(R.id.btn_crop_square);
		btn_crop_landscape = (ImageView) findViewById(R.id.btn_crop_landscape);
		btn_crop_portrait = (ImageView) findViewById(R.id.btn_crop_portrait);

		btn_crop_square.setOnClickListener(new OnRatioClickListener(CollageTemplate.TYPE_SQUARE));
		btn_crop_landscape.setOnClickListener(new OnRatioClickListener(CollageTemplate.TYPE_LANDSCAPE));
		btn_crop_portrait.setOnClickListener(new OnRatioClickListener(CollageTemplate.TYPE_PORTRAIT));

		// alignment btn
		btn_moveX = (ImageView) findViewById(R.id.align_move_x);
		// The constructor argument only chooses the X, Y or fit group; the alignment actually
		// applied comes from move_x_state or move_y_state.
		btn_moveX.setOnClickListener(new OnAlignClickListener(ALIGN.LEFT));

		btn_moveY = (ImageView) findViewById(R.id.align_move_y);
		btn_moveY.setOnClickListener(new OnAlignClickListener(ALIGN.TOP));

		btn_fit_fill = (ImageView) findViewById(R.id.align_fit_fill);
		btn_fit_fill.setOnClickListener(new OnAlignClickListener(ALIGN.FIT));

		findViewById(R.id.align_rotate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// isFlip is passed along because the view is shown mirrored.
					collageItem.getDraggable().rotateCounterClockwiseToPerpendicular(isFlip);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.align_flip).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ObjectAnimator flip;

				if (!isFlip) {
					// Only the view's rotationY is animated; the flag toggled below is what
					// saveImage reads to mirror the output.
					flip = ObjectAnimator.ofFloat(collageItem.getDraggable(), "rotationY", new float[] { 0, 180 });
				} else {
					flip = ObjectAnimator.ofFloat(collageItem.getDraggable(), "rotationY", new float[] { 180, 0 });
				}

				isFlip = !isFlip;
				flip.setDuration(200);
				flip.start();
			}
		});

		// set defaults
		bgWhite.setSelected(true);
		btn_crop_square.setSelected(true);
		
		// The ratio panel is the one open at start, so its flag is set to match.
		findViewById(R.id.btn_ratio).setSelected(true);
		isRatioShow = true;
	}

	/**
	 * Does nothing unless the picker is open; it slides the picker back down without hiding it.
	 */
	public void resetCustomColorPicker() {
		if (isCustomToggled) {

			isCustomToggled = false;
			animCustomColor = ObjectAnimator.ofFloat(bgPicker, "y", new float[] { ofFloatUp, ofFloatDown });
			animCustomColor.setDuration(200);
			animCustomColor.start();

		}
	}

	/**
	 * Decodes the photo at preview size on a worker thread and posts it to the collage item on the
	 * UI thread; it returns 0 when decoding fails or throws, and 1 once the bitmap has been
	 * posted.
	 */
	private int loadImage() {
		try {
			
			//need to check large image
			//calculate sample rate for target "preview layout" size image
			BitmapLoader loader = BitmapDecoder.from(imagePath);
			int baseWidth = loader.sourceWidth();
			int baseHeight = loader.sourceHeight();
			
			// The scale is limited to 1, so the preview never enlarges a small photo.
			final float scale = Math.min(1, PhotoHelper.getAspectRationScale(imagePath, previewCollageWidth, previewCollageHeight, true));
			// The same 1x1 region probe as in saveImage: without region support, the image is
			// decoded whole at the preview scale.
			if (loader.region(1, 1).decode() == null) {
				tmpBmp = BitmapDecoder.from(imagePath).scaleBy(scale).config(Bitmap.Config.ARGB_8888).decode();
			}
			else {
				baseWidth = (int) (baseWidth * scale);
				baseHeight = (int) (baseHeight * scale);
				
				tmpBmp = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888); //large size might occurs 'out of memory
				
				final int decodePartialSize = 300;
				// E.g. 1000x750 at 300 px tiles gives 4 columns by 3 rows, with the last column
				// 100 wide and the last row 150 tall.
				final int loopW = (int) Math.ceil((float) baseWidth / decodePartialSize);
				final int loopH = (int) Math.ceil((float) baseHeight / decodePartialSize);
				
				Canvas canvas = new Canvas(tmpBmp);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);
				
				for (int i = 0; i < loopH; i++) {
					int partialTop = i * decodePartialSize;
					int partialHeight = decodePartialSize;
					if (i == loopH - 1)
						partialHeight = baseHeight - partialTop;
					
					for (int j = 0; j < loopW; j++) {
						int partialLeft = j * decodePartialSize;
						int partialWidth = decodePartialSize;
						if (j == loopW - 1)
							partialWidth = baseWidth - partialLeft;
						
						try {
							// Each region is decoded at the preview scale and drawn straight into
							// the canvas at its offset, so no tile bitmap is kept; a failed tile
							// leaves its area empty.
							BitmapDecoder.from(imagePath).scaleBy(scale)
							.region((int)Math.floor(partialLeft), (int) Math.floor(partialTop),
									(int) Math.ceil(partialLeft + partialWidth),
									(int) Math.ceil(partialTop + partialHeight))
							.draw(canvas, partialLeft, partialTop);
						} catch (Exception e) {
							//if error on decode or draw partial image does not matter even all are fail, the previous step (get bound) will success
							e.printStackTrace();
						}		
					}
				}
			}
			
			
			if (tmpBmp != null) {
				// Setting the image and the gradient touches views, so both run on the UI thread,
				// which also clears tmpBmp after use.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						collageItem.setImage(tmpBmp, imagePath, true);
						collageItem.getDraggable().invalidate();
						iniBackgroundGradient(tmpBmp);

						tmpBmp = null;
					}
				});
			}
			else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	/**
	 * Slides one tab panel between one and two tab heights above the bottom of the content area
	 * and records its flag; e.g. screen 1920, bars 200 and tab 120 move a shown panel from y 1600
	 * to 1480. An unknown type leaves panel null and nothing happens.
	 */
	private void animatePanel(int type, boolean isShow) {
		LinearLayout panel = null;
		LinearLayout btn = null;

		// find targets
		if (type == TYPE_RATIO) {
			panel = (LinearLayout) findViewById(R.id.menu_crop_ratio);
			btn = (LinearLayout) findViewById(R.id.btn_ratio);
			isRatioShow = isShow;

		} else if (type == TYPE_ALIGN) {
			panel = (LinearLayout) findViewById(R.id.menu_crop_align);
			btn = (LinearLayout) findViewById(R.id.btn_align);
			isAlignShow = isShow;

		} else if (type == TYPE_BG) {
			panel = (LinearLayout) findViewById(R.id.menu_crop_bg);
			btn = (LinearLayout) findViewById(R.id.btn_bg);
			isBGShow = isShow;
		}

		if (panel != null && btn != null) {

			ObjectAnimator anim;

			if (isShow) {
				panel.setVisibility(View.VISIBLE);

				anim = ObjectAnimator.ofFloat(panel, "y", new float[] { drawHelper.getScreenHeight() - drawHelper.getStatusbarAndActionbarHieght() - tab_height,
						drawHelper.getScreenHeight() - drawHelper.getStatusbarAndActionbarHieght() - tab_height * 2 });

				btn.setSelected(true);

			} else {

				anim = ObjectAnimator.ofFloat(panel, "y", new float[] { drawHelper.getScreenHeight() - drawHelper.getStatusbarAndActionbarHieght() - tab_height * 2,
						drawHelper.getScreenHeight() - drawHelper.getStatusbarAndActionbarHieght() - tab_height });

				btn.setSelected(false);
			}

			anim.setDuration(200);
			anim.start();
		}

	}

	/*
	 * animationIn leads to animationOut
	 */
	private void initBgAnimation() {
		bgAnimationIn = AnimationUtils.loadAnimation(this, R.anim.animated_flip_to_middle);
		// When the in-animation ends, the out-animation starts on the same view, so the two play
		// as one flip-through.
		bgAnimationIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				collageItem.getDraggable().clearAnimation();
				collageItem.getDraggable().setAnimation(bgAnimationOut);
				collageItem.getDraggable().startAnimation(bgAnimationOut);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		bgAnimationOut = AnimationUtils.loadAnimation(this, R.anim.animated_flip_from_middle);
	}

	/**
	 * clearAnimation cancels any flip still running, so rapid clicks restart the effect from the
	 * beginning.
	 */
	private void animateFlipInOut() {
		collageItem.getDraggable().clearAnimation();
		collageItem.getDraggable().setAnimation(bgAnimationIn);
		collageItem.getDraggable().startAnimation(bgAnimationIn);
	}

	/**
	 * Applies toState when applyMove is set, shows that state's icon and stores the next state in
	 * the cycle; while mirrored, LEFT and RIGHT are swapped so that the image moves to the side
	 * the icon shows.
	 */
	private void toggleMoveXButton(ALIGN toState, boolean applyMove) {
		switch (toState) {
			case LEFT:
				if (applyMove) {
					if (isFlip)
						collageItem.getDraggable().performAlign(ALIGN.RIGHT);
					else
						collageItem.getDraggable().performAlign(ALIGN.LEFT);
				}

				btn_moveX.setImageResource(R.drawable.icon_02align_alignleft);
				move_x_state = ALIGN.CENTER_X;
				break;

			case CENTER_X:
				if (applyMove)
					collageItem.getDraggable().performAlign(ALIGN.CENTER_X);

				btn_moveX.setImageResource(R.drawable.icon_02align_aligncenterx);
				move_x_state = ALIGN.RIGHT;
				break;

			case RIGHT:
				if (isFlip)
					collageItem.getDraggable().performAlign(ALIGN.LEFT);
				else
					collageItem.getDraggable().performAlign(ALIGN.RIGHT);

				btn_moveX.setImageResource(R.drawable.icon_02align_alignright);
				move_x_state = ALIGN.LEFT;
				break;

			default:
				break;
		}
	}

	/**
	 * Same cycle for the vertical axis; no swap is needed because the flip is horizontal only.
	 */
	private void toggleMoveYButton(ALIGN toState, boolean applyMove) {
		switch (toState) {
			case TOP:
				if (applyMove)
					collageItem.getDraggable().performAlign(ALIGN.TOP);

				btn_moveY.setImageResource(R.drawable.icon_02align_aligntop);
				move_y_state = ALIGN.CENTER_Y;
				break;

			case CENTER_Y:
				if (applyMove)
					collageItem.getDraggable().performAlign(ALIGN.CENTER_Y);

				btn_moveY.setImageResource(R.drawable.icon_02align_aligncentery);
				move_y_state = ALIGN.BOTTOM;
				break;

			case BOTTOM:
				if (applyMove)
					collageItem.getDraggable().performAlign(ALIGN.BOTTOM);

				btn_moveY.setImageResource(R.drawable.icon_02align_aligndown);
				move_y_state = ALIGN.TOP;
				break;

			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session covers the time the activity is started.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Picks the template index for a ratio button, resets the fit toggle, plays the flip warning
	 * and relays out the frame.
	 */
	private class OnRatioClickListener implements View.OnClickListener {
		private int type;

		public OnRatioClickListener(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {

			btn_crop_square.setSelected(false);
			btn_crop_landscape.setSelected(false);
			btn_crop_portrait.setSelected(false);

			v.setSelected(true);

			// Clicking the ratio that is already active only triggers noticeCannotMove before the
			// same relayout.
			if (type == CollageTemplate.TYPE_SQUARE) {
				if (activeTemplateIndex == 0) {
					// move image to for center enforce
					collageItem.getDraggable().noticeCannotMove();
				}

				activeTemplateIndex = 0;
				FlurryAgent.logEvent("Crop 1:1 Clicked");
				
			} else if (type == CollageTemplate.TYPE_LANDSCAPE) {
				if (activeTemplateIndex == 1) {
					// move image to for center enforce
					collageItem.getDraggable().noticeCannotMove();
				}

				activeTemplateIndex = 1;
				FlurryAgent.logEvent("Crop 4:3 Clicked");
				
			} else if (type == CollageTemplate.TYPE_PORTRAIT) {
				if (activeTemplateIndex == 2) {
					// move image to for center enforce
					collageItem.getDraggable().noticeCannotMove();
				}

				activeTemplateIndex = 2;
				FlurryAgent.logEvent("Crop 3:4 Clicked");
			}

			// reset fill toggle when ratio changed
			isToggleFit = false;
			btn_fit_fill.setSelected(false);

			// flip in-out that warn user about the edit
			animateFlipInOut();

			// Recomputes the preview size for the new template and resets the image matrix inside
			// it.
			updateCollageLayout(templates.get(activeTemplateIndex));
		}
	}

	/**
	 * Selects one preset background colour, clears the other selections and closes the custom
	 * picker.
	 */
	private class OnBgClickListener implements View.OnClickListener {
		private int color;

		private OnBgClickListener(int color) {
			this.color = color;
		}

		@Override
		public void onClick(View v) {

			bgWhite.setSelected(false);
			bgBlack.setSelected(false);
			bgCustom.setItemSelected(false);

			v.setSelected(true);
			resetCustomColorPicker();

			// set background color
			bgColor = color;
			layout.setBackgroundColor(bgColor);

			// flip in-out that warn user about the edit
			animateFlipInOut();
		}
	}

	/**
	 * Applies the next X or Y alignment in its cycle, or alternates fill and fit; exceptions are
	 * caught, for example a click made before collageItem exists.
	 */
	private class OnAlignClickListener implements View.OnClickListener {
		private ALIGN align_state;

		private OnAlignClickListener(ALIGN align_state) {
			this.align_state = align_state;
		}

		@Override
		public void onClick(View v) {
			try {

				switch (align_state) {
					case LEFT:
					case CENTER_X:
					case RIGHT:
						toggleMoveXButton(move_x_state, true);
						break;

					case TOP:
					case CENTER_Y:
					case BOTTOM:
						toggleMoveYButton(move_y_state, true);
						break;

					case FILL:
					case FIT:
						// The first click fills and the next one fits, and so on; each click shows
						// the icon of the mode just applied.
						if (isToggleFit) {
							collageItem.getDraggable().performAlign(ALIGN.FIT);
							btn_fit_fill.setImageResource(R.drawable.icon_02align_stretchtofit);
						} else {
							collageItem.getDraggable().performAlign(ALIGN.FILL);
							btn_fit_fill.setImageResource(R.drawable.icon_02align_stretchtoside);
						}

						// toggle fill/fit
						isToggleFit = !isToggleFit;

						// reset transformation toggle
						toggleMoveXButton(ALIGN.CENTER_X, false);
						toggleMoveYButton(ALIGN.CENTER_Y, false);

						break;

					default:
						break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the three panels exclusive: opening one closes any other that is open, and clicking
	 * the tab of the panel already shown does nothing.
	 */
	private class OnBtnTabClickListener implements View.OnClickListener {
		private int type;

		private OnBtnTabClickListener(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {

			switch (type) {
				case TYPE_BG:
					if (isBGShow == false) {

						animatePanel(TYPE_BG, true);
						if (isRatioShow == true)
							animatePanel(TYPE_RATIO, false);
						if (isAlignShow == true)
							animatePanel(TYPE_ALIGN, false);
					}
					break;

				case TYPE_RATIO:
					// The ratio and align tabs close the custom colour picker, but the background
					// tab leaves it as it is.
					resetCustomColorPicker();
					if (isRatioShow == false) {
						animatePanel(TYPE_RATIO, true);
						if (isAlignShow == true)
							animatePanel(TYPE_ALIGN, false);
						if (isBGShow == true)
							animatePanel(TYPE_BG, false);
					}
					break;

				case TYPE_ALIGN:
					resetCustomColorPicker();
					if (isAlignShow == false) {
						animatePanel(TYPE_ALIGN, true);
						if (isRatioShow == true)
							animatePanel(TYPE_RATIO, false);
						if (isBGShow == true)
							animatePanel(TYPE_BG, false);
					}
					break;
			}
		}
	}

	private Handler afterLoadImageMsgHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			// The progress dialog is dismissed for both results.
			loading.dismiss();
			
			// On failure, the dialog's OK button closes the activity; onCancel does nothing.
			if (msg.what == 0) {
				// display error message: unable to import photo
				final ConfirmDialogFragment confirm = new ConfirmDialogFragment();
				confirm.setContext(CropActivity.this);
				confirm.setTitle(getResources().getString(R.string.txt_error));
				confirm.setDescription(getResources().getString(R.string.error_import_photo));
	
				confirm.setOnConfirmDialogListener(new ConfirmDialogFragment.OnConfirmDialogListener() {
					@Override
					public void onConfirm() {
						confirm.dismiss();
						finish();
					}
	
					@Override
					public void onCancel() {
	
					}
				});
	
				confirm.setPositiveButtonLabel(getResources().getString(R.string.txt_ok));
				confirm.show(getSupportFragmentManager(), "");
			}
		}
	};
	
	private Handler afterSaveImageMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			loading.dismiss();
			// The done item is re-enabled for both results.
			setMenuDoneEnable(true);

			// On success this screen is replaced by DecorationActivity; on failure an alert
			// appears and the user stays here.
			if (msg.what == 1) {
				Intent i = new Intent(CropActivity.this, DecorationActivity.class);
				startActivity(i);
				finish();
				
			} else {
				// display error message: unable to save photo
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(getResources().getString(R.string.error_save_photo));
				alert.setPositiveButton(R.string.txt_ok, null);
				alert.show();
			}
		}
	};

	/**
	 * Fits the template into the space left after the margin, bars, two tab rows, description and
	 * 5 dp, using the smaller of the width and height scales; e.g. screen 1080x1920, margin 60 and
	 * diffHeight 515 give min(1021/2048, 1346/2048) for a 2048 square, so a 1021x1021 preview.
	 */
	private void updateCollageLayout(CollageTemplate template) {
		// canculate scale and margin
		int layout_margin = drawHelper.convertPixelFromDp(20);

		int collageWidth = template.getWidth();
		int collageHeight = template.getHeight();
		int diffHeight = (int) (getResources().getDimension(R.dimen.decor_menu_tab_height_x2)
				+ drawHelper.getStatusbarAndActionbarHieght() + textviewDescHeight + drawHelper.convertPixelFromDp(5));

		// display_height - 10dp margin for each side.
		float scale = Math.min((float) (drawHelper.getScreenWidth() + 1 - layout_margin) / collageWidth, (float)
				(drawHelper.getScreenHeight() + 1 - (layout_margin + diffHeight)) / collageHeight);

		previewCollageWidth = (int) (collageWidth * scale);
		previewCollageHeight = (int) (collageHeight * scale);

		FrameLayout.LayoutParams params = drawHelper.getLayoutParams(previewCollageWidth, previewCollageHeight, diffHeight);
		// The frame moves down by the description's height so it sits below the text.
		params.topMargin += textviewDescHeight;
		layout.setLayoutParams(params);

		// resize item based on new layout size

		try {
			// Resizes the item to the template's first rectangle and resets its image matrix; on
			// the first call collageItem is still null, and the exception is caught.
			collageItem.updateSize(templates.get(activeTemplateIndex).getRects().get(0),
					previewCollageWidth, previewCollageHeight);

			updateCollageItem(collageItem);
			collageItem.resetImageMatrix(true, false);
		} catch (NullPointerException e) {
			// Photo has not loaded yet
		}

	}

	/**
	 * Sizes the draggable view to the item and places it with left and top margins inside the
	 * frame.
	 */
	private void updateCollageItem(CollageItem item) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.getWidth(), item.getHeight());

		// set the position of each item
		params.leftMargin = item.getLeft();
		params.topMargin = item.getTop();

		item.getDraggable().setLayoutParams(params);
	}

	/**
	 * Scaling to 10x10 keeps the colour search small; the colours returned become the gradient's
	 * stops from top to bottom, and only the small copy is recycled.
	 */
	private void iniBackgroundGradient(Bitmap bmpForGradient) {

		// get dominant color
		Bitmap resizeBmp = Bitmap.createScaledBitmap(bmpForGradient, 10, 10, true);

		int[] dominantColor = drawHelper.getDominantColor(resizeBmp);

		resizeBmp.recycle();

		// create gradient background
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, dominantColor);
		gd.setCornerRadius(0.5f);

		findViewById(R.id.layout_root).setBackgroundDrawable(gd);

	}

	@Override
	public void onBackPressed() {
		cancelCrop();
	}

	/**
	 * Deletes any camera capture, clears the photo state in PhotoHelper and closes the activity
	 * without saving.
	 */
	private void cancelCrop() {
		deletePhotoFromCamera();
		PhotoHelper.clearPhoto();
		finish();
	}

}
