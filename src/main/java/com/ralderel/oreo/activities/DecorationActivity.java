/*
 * Runs the photo decoration screen. The user layers stickers, doodles, text, a colour filter and a
 * frame over a preview photo, and the screen then renders and saves a full-resolution copy.
 * onCreate binds the in-app billing service, sizes the preview and the overlay view, and opens the
 * sticker palette. Each tab button goes through setActivePallate, which slides palettes in and out
 * and builds each menu object only when it is first needed. Done runs saveImage on a worker thread
 * and posts its result to a handler on the UI thread, which may show an interstitial ad before
 * opening ResultActivity. The saved* fields keep the filter and frame choices while menus are torn
 * down and across recreation.
 */
package com.ralderel.oreo.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ralderel.oreo.R;
import com.ralderel.oreo.dao._StickerDao;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.draggable.DraggableImageView;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.FrameImageHelper;
import com.ralderel.oreo.helper.InAppHelper;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.ralderel.oreo.menu.MenuFilter;
import com.ralderel.oreo.menu.MenuFrame;
import com.ralderel.oreo.menu.MenuSticker;
import com.ralderel.oreo.menu.MenuText;
import com.ralderel.oreo.util.Texture;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import rapid.decoder.BitmapDecoder;

public class DecorationActivity extends ActionBarActivity {
	private Context mContext;
	/**
	 * Null until onServiceConnected fires, and set back to null on disconnect. It is handed to
	 * MenuSticker when the sticker menu is built and again whenever the connection arrives.
	 */
	private IInAppBillingService mService;

	private GPUImageView 			gpuImg;
	private DraggableImageView 		mDraggable;
	private ObjectAnimator 			anim;
	/**
	 * Scratch bitmap shared by saveImage and the personal-sticker import. In saveImage it is
	 * recycled and nulled after every draw, so only one tile or overlay is held at a time.
	 */
	private Bitmap 					tmpBmp;
	private ProgressDialog 			loading;
	private ConfirmDialogFragment	confirm;
	private InterstitialAd 			interstitial;
	private MenuItem 				btn_done;
	/**
	 * Palette animation targets for the "y" property. Up is 0, and down is the menu height, so a
	 * lowered palette sits fully below its area.
	 */
	private float 					ofFloatDown;
	private float 					ofFloatUp;
	private DrawHelper				drawHelper;
	private String					stickerBigImagePath;
	
	/**
	 * Code of the palette now shown. It starts equal to PALLATE_STICKER, so the first
	 * setActivePallate(PALLATE_STICKER) from onCreate skips the branch that closes the old
	 * palette, while no menu object exists yet.
	 */
	private int 				mPallate = 1000;
	private final int 			PALLATE_STICKER = 1000;
	private final int 			PALLATE_FILTER 	= 1001;
	private final int 			PALLATE_TEXT 	= 1002;
	private final int 			PALLATE_FRAME 	= 1003;
	private final int 			PALLATE_DOODLE 	= 1004;
	
	/**
	 * Filter and frame choices kept while their menus are destroyed. savedFrameWidth is measured
	 * in preview pixels, and saveImage scales it to the output size.
	 */
	private int savedFilterIndex = 0;
	private int savedFrameIndex = 0;
	private int savedFrameWidth = 0;
	private int savedFrameColor = Color.WHITE;
	
	/**
	 * Filled by saveImage with the hashtags of the stickers used, then passed to ResultActivity as
	 * "hashtag_str".
	 */
	String hashtag = "";
	
	private MenuSticker menuSticker = null;
	private MenuFilter menuFilter = null;
	private MenuText menuText = null;
	private MenuFrame menuFrame = null;
	
	// Ads
	private AdRequest adRequest = null;
	
	/**
	 * The connection can arrive before or after the sticker menu exists. When the menu already
	 * exists it gets the service here, and otherwise setActivePallate passes mService in when it
	 * builds the menu.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			
			if (menuSticker != null) {
				menuSticker.setmService(mService);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);		
		
		setContentView(R.layout.activity_decoration);
		// Binds to the Play Store billing service by action plus explicit package. The connection
		// is released in onDestroy.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		mContext = this;

		drawHelper = DrawHelper.getInstance(mContext);
		ofFloatUp = 0;
		ofFloatDown = getResources().getDimension( R.dimen.decor_menu_tab_and_element_height );
		
		// initMainPhoto must run before setActivePallate so that gpuImg and mDraggable exist by
		// the time any menu is built.
		initMenuButtonClickListener();
		
		initStickerController();
		initMainPhoto();
		
		setActivePallate(PALLATE_STICKER);
	
		// The interstitial is created and loaded only when ads have not been removed, so it can be
		// ready by the time a save finishes. Every later use checks interstitial for null.
		if (!StorageHelper.isAdRemove()) {
			interstitial = new InterstitialAd(getApplicationContext());
			interstitial.setAdUnitId(getResources().getString(R.string.ads_id));
			
			adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		}
		
		// Restoring runs after the sticker palette has already opened. savedFilterIndex reaches
		// the filter menu through onResume, which builds MenuFilter with it.
		if (savedInstanceState != null) {
			savedFilterIndex = savedInstanceState.getInt("savedFilterIndex");
			savedFrameIndex = savedInstanceState.getInt("savedFrameIndex");
			savedFrameWidth = savedInstanceState.getInt("savedFrameWidth");
			savedFrameColor = savedInstanceState.getInt("savedFrameColor");
			stickerBigImagePath = savedInstanceState.getString("stickerBigImagePath");
			
			// The frame menu is rebuilt at once only when a border width was saved. Otherwise it
			// is built lazily the next time the Frame tab opens.
			if (savedFrameWidth > 0) {
				menuFrame = new MenuFrame(mContext, savedFrameIndex, savedFrameWidth, savedFrameColor);
			}
		}
	}
	
	public String getStickerBigImagePath() {
		return stickerBigImagePath;
	}

	public void setStickerBigImagePath(String stickerBigImagePath) {
		this.stickerBigImagePath = stickerBigImagePath;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {		
		// Live menu values win when a menu exists. Otherwise the values stashed earlier by
		// clearMenuMemory or by restoring are written out as they are.
		if (menuFilter != null) {
			savedFilterIndex = menuFilter.getCurrentEffect();
		}
		
		if (menuFrame != null) {
			savedFrameIndex = menuFrame.getSelectedFrameIndex();
			savedFrameWidth = menuFrame.getCurrentFrameWidth();
			savedFrameColor = menuFrame.getCurrentFrameColor();
		}
		
		outState.putInt("savedFilterIndex", savedFilterIndex);
		outState.putInt("savedFrameIndex", savedFrameIndex);
		outState.putInt("savedFrameWidth", savedFrameWidth);
		outState.putInt("savedFrameColor", savedFrameColor);
		outState.putString("stickerBigImagePath", stickerBigImagePath);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-sets the preview image and reapplies the current filter on every resume. This also
		// rebuilds the filter menu from savedFilterIndex after clearMenuMemory has nulled it.
		if (gpuImg != null) {
			gpuImg.setImage(PhotoHelper.getPreviewPhoto());
			
			if (menuFilter == null) {
				menuFilter = new MenuFilter(mContext, savedFilterIndex);
			}
			
			menuFilter.applyFilter(menuFilter.getCurrentEffect());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_decoration, menu);
		btn_done = menu.findItem( R.id.action_done );
		
		return true;
	}

	/**
	 * Has no effect until onCreateOptionsMenu has inflated the menu and found the Done item.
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
			case android.R.id.home:
				beforeExit();
				break;
			case R.id.action_done:
				FlurryAgent.logEvent("Decoration Done Clicked");
	
				// Any exception while lowering the sticker cover is ignored, so the save still
				// goes on.
				try {
					// Hide sticker cover
					menuSticker.moveStickerGripDown();
				} catch (Exception e) {
				}	
				
				// While the text editor is open, the first Done only commits the text, and a
				// second Done starts the save.
				if (menuText != null && menuText.isShow()) {
					menuText.finishText(true);
					
					break;
				}
			
				// The dialog cannot be cancelled by the user and is dismissed only by
				// afterSaveImageMsgHandler once saving ends.
				loading = new ProgressDialog(mContext);
				loading.setMessage( getResources().getString( R.string.progress_save_photo ) );
				loading.setCancelable(false);
	
				// Done is disabled to block a second save, and menu resources are released before
				// the memory-heavy full-size render starts. saveImage returns 1 or 0, which
				// becomes msg.what in the handler.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading.show();
						
						mDraggable.activeBitmapNull();
						setMenuDoneEnable(false);
						clearMenuMemory();
						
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
	
	public DraggableImageView getDraggable() {
		return mDraggable;
	}
	
	public GPUImageView getGPUImage() {
		return gpuImg;
	}
	
	/**
	 * Flip and trash act on whichever sticker mDraggable currently holds as active.
	 */
	private void initStickerController() {
		findViewById( R.id.btn_sticker_flip ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDraggable.flipActiveBitmap();
			}
		} );
		
		findViewById( R.id.btn_sticker_trash ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDraggable.deleteActiveSticker();
			}
		} );
	}
	
	/**
	 * The GL preview, its background and the overlay view share one set of layout params, so
	 * sticker positions line up with the photo. The reserved menu height adds the palette height
	 * to the status and action bars.
	 */
	private void initMainPhoto() {
		int mainPhotoWidth = PhotoHelper.getPreviewPhoto().getWidth();
		int mainPhotoHeight = PhotoHelper.getPreviewPhoto().getHeight();

		int menuHeight = (int) ( getResources().getDimension( R.dimen.decor_menu_tab_and_element_height ) + drawHelper.getStatusbarAndActionbarHieght() );
		
		FrameLayout.LayoutParams 
		lp = drawHelper.getLayoutParams( mainPhotoWidth, mainPhotoHeight, menuHeight);
		
		gpuImg = (GPUImageView) findViewById( R.id.gpuimage );
		gpuImg.setLayoutParams( lp );
		gpuImg.setImage( PhotoHelper.getPreviewPhoto() );
		gpuImg.setPreserveEGLContextOnPause( true );
		
		findViewById( R.id.gpuimage_bg ).setLayoutParams( lp );
		
		mDraggable = (DraggableImageView) findViewById(R.id.layout_main_photo);
		mDraggable.setLayoutParams(lp);
		// The controller appears only while a sticker is active and the text editor is closed. If
		// the editor is open, the method returns before it syncs the doodle colour palette or the
		// text editing state.
		mDraggable.setOnStickerActiveListener(new DraggableImageView.OnStickerActiveListener() {	
			@Override
			public void onStickerActive(boolean isActive, DraggableBitmap activeBmp) {
				View mStickerController = findViewById(R.id.layout_sticker_controller);
				
				if (isActive) {
					if (mStickerController.getVisibility() != View.VISIBLE) {
						if (!(menuText != null && menuText.isShow())) {
							mStickerController.setVisibility(View.VISIBLE);
						} else return;
					}
					
					if (activeBmp.isDoodle() && menuSticker != null) {
						menuSticker.animateDoodleColorPallate(true);
					} else if (menuSticker != null && menuSticker.isColorToggled()) {
						menuSticker.animateDoodleColorPallate(false);
					}
					
					// In the Text tab, with the editor closed, a text sticker becomes editable and
					// any other sticker disables editing.
					if (mPallate == PALLATE_TEXT && !menuText.isShow()) {
						if (activeBmp.getTextData() != null) {
							menuText.enableEditText(activeBmp);
						} else {
							menuText.disableEditText();
						}
					}
				} else {
					if (mStickerController.getVisibility() != View.INVISIBLE) {
						mStickerController.setVisibility(View.INVISIBLE);
					}
					
					if (menuSticker != null && menuSticker.isColorToggled()) {
						menuSticker.animateDoodleColorPallate(false);
					}
					
					if (mPallate == PALLATE_TEXT && !menuText.isShow()) 
						menuText.disableEditText();
				}
			}
		});
		// The screen starts with no active sticker.
		mDraggable.activeBitmapNull();
		
		iniBackgroundGradient();
	}
	
	/**
	 * Shrinking the photo to 10x10 makes the dominant-colour pass cheap. The small copy is
	 * recycled right after, and the returned colours become a top-to-bottom gradient for the root
	 * layout.
	 */
	private void iniBackgroundGradient() {
		Bitmap resizeBmp = Bitmap.createScaledBitmap(PhotoHelper.getPreviewPhoto(), 10, 10, true);
		int[] dominantColor = drawHelper.getDominantColor(resizeBmp);
		resizeBmp.recycle();
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, dominantColor);
		gd.setCornerRadius(0.5f);
		
		findViewById( R.id.layout_root ).setBackgroundDrawable(gd);
	}
	
	/**
	 * Switches back to the sticker palette without logging and frees menu resources. Filter and
	 * frame state is copied into the saved* fields before those menus are destroyed, because
	 * saveImage reads only the saved* values. The sticker menu object is kept, and only its sets
	 * and patterns are freed.
	 */
	private void clearMenuMemory() {
		setActivePallate(PALLATE_STICKER, false);
		
		if (menuSticker != null) {
			menuSticker.destroyStickerSet();
			menuSticker.destroyDoodlePattern();
		}
		
		if (menuFilter != null) {
			savedFilterIndex = menuFilter.getCurrentEffect();
			menuFilter.destroy();
			menuFilter = null;
		}
		
		if (menuFrame != null) {
			savedFrameIndex = menuFrame.getSelectedFrameIndex();
			savedFrameWidth = menuFrame.getCurrentFrameWidth();
			savedFrameColor = menuFrame.getCurrentFrameColor();
			
			menuFrame.destroy();
			menuFrame = null;
		}
		
		if (menuText != null) {
			menuText.destroy();
			menuText = null;
		}
	}
	
	/**
	 * Full teardown. It also clears the shared preview photo in PhotoHelper, so the preview cannot
	 * be rebuilt afterwards. It is reached from the exit confirm, from a successful ResultActivity
	 * return and from onDestroy.
	 */
	private void clearActivityMemory() {
		gpuImg.destroy();
		mDraggable.destroy();
		
		clearMenuMemory();
		
		if (menuSticker != null) {
			menuSticker.destroyStickerCover();
			menuSticker.destroyUsedStickers();

			menuSticker = null;
		}

		PhotoHelper.clearPhoto();
		
		if (interstitial != null) {
			interstitial.setAdListener(null);
			interstitial = null;
		}
	}
	
	/**
	 * Returns 1 on success and 0 on failure. An original collage is copied byte for byte to a new
	 * gallery file with nothing drawn on it. Any other photo is re-rendered from the full-size
	 * source with its filter, stickers and frame.
	 */
	private int saveImage() {
		if (PhotoHelper.isCollageOriginal()) {
			try {
				InputStream in = new FileInputStream(new File(PhotoHelper.getMainPhotoPath()));
				
				String image = FileManager.getGalleryImageName();
				OutputStream out = new FileOutputStream(new File(image));
				
				// Copies in 1 KB chunks until read returns -1 at end of file, and stops as well if
				// it returns 0.
				byte[] buf = new byte[1024];
		    	int len;
		    	while ( ( len = in.read(buf) ) > 0 ) out.write(buf, 0, len);
		    	in.close();
		    	out.close();
		    	
		    	FileManager.scanImageAfterSave(DecorationActivity.this, image);
		    	return 1;
			} catch (Exception e) {
				return 0;
			}
		} else {
			Paint paint = new Paint();
			paint.setAntiAlias(true);    
			paint.setFilterBitmap(true);    
			paint.setDither(true);

			// Source dimensions are read from the file rather than the preview. Below they become
			// the output size once the border is added.
			int width = BitmapDecoder.from(PhotoHelper.getMainPhotoPath()).sourceWidth();
			int height = BitmapDecoder.from(PhotoHelper.getMainPhotoPath()).sourceHeight();
			
			int previewWidth = gpuImg.getWidth();
			int previewHeight = gpuImg.getHeight();
			
			// The border is converted from preview pixels to source pixels along the longer side.
			// For example, width 3000, height 2000, preview width 600 and savedFrameWidth 10 give
			// framePixel 50 and scaleFrame (3000-100)/3000, about 0.9667. The height becomes 1933
			// + 100 = 2033, while the width stays 3000.
			int framePixel = 0;
			float scaleFrame = 1;
			if (width >= height) {
				framePixel =  (int) (( (float) width / previewWidth ) * savedFrameWidth);
				scaleFrame = (float) ( ( width - ( framePixel * 2 ) ) ) / width;
			
				// For a square the formula would give the same size back, but float truncation
				// would lose a pixel (2999 instead of 3000), so the height is left as it is.
				if (width != height) {
					height = (int)( (float) height * scaleFrame );
					height += framePixel * 2;
				}
			} else {
				framePixel =  (int) (( (float) height / previewHeight ) * savedFrameWidth);
				scaleFrame = (float) ( ( height - ( framePixel * 2 ) ) ) / height;
				 
				width = (int)( (float) width * scaleFrame );
				width += framePixel * 2;
			}
			
			// The canvas is filled with the frame colour first, so any area the photo does not
			// cover shows as border.
			Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(finalBitmap);
			canvas.drawColor(savedFrameColor);
			
			Matrix mtx = null;
			
			// Decode the photo piece by piece when region decoding is supported
			if (BitmapDecoder.from(PhotoHelper.getMainPhotoPath()).region(1, 1).decode() != null) {
				int decodePartialSize = 300;
				int wCount = (int) Math.ceil( (float) width / decodePartialSize );
				int hCount = (int) Math.ceil( (float) height / decodePartialSize );
				
				int topOff = 0, leftOff = 0;
				int regionWidth = 0, regionHeight = 0;
				
				for (int h = 0; h < hCount; h++) {
					topOff = h * decodePartialSize;
					regionHeight = decodePartialSize;
					// The last row and column take the remainder. For example, a height of 2033
					// gives 7 rows, and the last one is 2033 - 1800 = 233 pixels.
					if (h == (hCount - 1)) regionHeight = height - topOff;
					
					for (int w = 0; w < wCount; w++) {
						leftOff = w * decodePartialSize;
						regionWidth = decodePartialSize;
						if (w == (wCount - 1)) regionWidth = width - leftOff;
						
						// Each tile is scaled by scaleFrame and rounded up by one extra pixel so
						// neighbouring tiles overlap instead of leaving seams.
						tmpBmp = BitmapDecoder.from(PhotoHelper.getMainPhotoPath())
											.region(leftOff, topOff, (leftOff + regionWidth), (topOff + regionHeight))
											.scale(((int) Math.ceil(regionWidth * scaleFrame) + 1), ((int) Math.ceil(regionHeight * scaleFrame) + 1))
											.config(Bitmap.Config.ARGB_8888)
											.decode();
						
						mtx = new Matrix();
						// With a filter chosen, the tile goes through the GPU filter, and the
						// result is flipped vertically about its centre before it is positioned.
						if (savedFilterIndex != 0) {
							tmpBmp = gpuImg.getBitmapWithFilterApplied(tmpBmp);
							mtx.postScale(1, -1, tmpBmp.getWidth() / 2, tmpBmp.getHeight() / 2);
						}
						
						// Places the tile at its scaled offset inside the border.
						mtx.postTranslate(framePixel + (leftOff * scaleFrame), framePixel + (topOff * scaleFrame));
						
						canvas.drawBitmap(tmpBmp, mtx, paint);
						
						tmpBmp.recycle();
						tmpBmp = null;
					}
				}
			} else {
				// Fallback when region decoding fails: the whole photo is decoded scaled by
				// scaleFrame and drawn once at the border offset.
				tmpBmp = BitmapDecoder.from(PhotoHelper.getMainPhotoPath())
									.scaleBy(scaleFrame)
									.config(Bitmap.Config.ARGB_8888)
									.decode();
				
				mtx = new Matrix();
				if (savedFilterIndex != 0) {
					tmpBmp = gpuImg.getBitmapWithFilterApplied(tmpBmp);
					mtx.postScale(1, -1, tmpBmp.getWidth() / 2, tmpBmp.getHeight() / 2);
				}
				
				mtx.postTranslate(framePixel, framePixel);
				
				canvas.drawBitmap(tmpBmp, mtx, paint);
				
				tmpBmp.recycle();
				tmpBmp = null;
			}
			
			// Counts how many times each sticker id is placed, for the analytics event. An id of
			// -1 is not counted.
			HashMap<Integer, Integer> stickerIds = new HashMap<>();
			
			// Sticker matrices are in the drawing space of drawHelper's bitmap. They are scaled to
			// the output size and then shifted by the border.
			float scaleStickerX = (float) width / drawHelper.getBmpWidth();
			float scaleStickerY = (float) height / drawHelper.getBmpHeight();
			
			for(DraggableBitmap db : mDraggable.getStickerOverlayList()) {
				mtx = new Matrix(db.getCurrentMatrix());
				
				mtx.postScale(scaleStickerX, scaleStickerY);
				mtx.postTranslate(framePixel, framePixel);
				
				// Overlays flagged as frame images are skipped here, because the frame is drawn at
				// the end.
				if (!db.isFrameImage()) {
					if (db.getStickerId() != -1) {
						int key = db.getStickerId();
						
						if (stickerIds.containsKey(key)) {
							stickerIds.put(key, stickerIds.get(key) + 1);
						} else {
							stickerIds.put(key, 1);
						}
					}
					
					if (db.isDoodle()) {
						// A textured doodle is rendered into a temporary bitmap shaped by its
						// mask. A coloured doodle is tinted by a LightingColorFilter, which
						// multiplies each channel by the colour and adds 0. Any other doodle is
						// drawn unchanged.
						if (db.getDoodleTexture() != Texture.NONE) {
							tmpBmp = Bitmap.createBitmap(db.mBitmap.getWidth(), db.mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(tmpBmp);
							
							drawHelper.drawTexture(c, db.getDoodleTexture(), db.getDoodleColor(), db.mBitmap, 1);
							
							canvas.drawBitmap(tmpBmp, mtx, paint);
							
							tmpBmp.recycle();
							tmpBmp = null;
						} else if (db.getDoodleColor() != -1) {
							Paint p = new Paint(paint);
							ColorFilter filter = new LightingColorFilter(db.getDoodleColor(), 0);
							p.setColorFilter(filter);
							
							canvas.drawBitmap(db.mBitmap, mtx, p);
						} else {
							canvas.drawBitmap(db.mBitmap, mtx, paint);
						}
					} else {
						canvas.drawBitmap(db.mBitmap, mtx, paint);
					}
				}
			}
			
			// Reset on every save. Only stickers found in the stored sticker sets add their
			// hashtags and their use counts.
			hashtag = "";
			CustomEvent event = new CustomEvent("Save image");
			for (_StickerDao sticker : StorageHelper.getAllStickerSetDao().getStickers()) {
				int key = sticker.getSticker().getId();
				
				if (stickerIds.containsKey(key)) {
					hashtag += sticker.getSticker().getHashtags() + " ";
					
					event.putCustomAttribute("stickerId " + key, stickerIds.get(key));
				}
			}
			
			// An image frame is tinted with the frame colour and drawn by FrameImageHelper through
			// its callback. Border or no-frame styles fall to the branch below.
			if (!FrameImageHelper.isBorderFrame(savedFrameIndex) && !FrameImageHelper.isNoneFrame(savedFrameIndex)) {
				Paint p = new Paint(paint);
				
				ColorFilter filter = new LightingColorFilter(savedFrameColor, 0);
				p.setColorFilter(filter);
				
				new FrameImageHelper(mContext, FrameImageHelper.getFrameImageName(savedFrameIndex), width, height, 
									 new FrameImageHelper.FrameImageListener() {
							@Override
							public void onFrameCreated(Bitmap frame, Matrix frameMtx) {
								canvas.drawBitmap(frame, frameMtx, p);
							}
				}).drawFrame();
			} else {
				// The four edge bands are painted after the photo and stickers, so anything that
				// spills into the border is covered by a clean edge of framePixel width.
				if (savedFrameWidth > 0) {
					Paint fillPaint = new Paint();
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setColor(savedFrameColor);
					
					// Left
					canvas.drawRect(0, 0, framePixel, finalBitmap.getHeight(), fillPaint);
					
					// Top
					canvas.drawRect(0, 0, finalBitmap.getWidth(), framePixel, fillPaint);
					
					// Bottom
					canvas.drawRect(0, finalBitmap.getHeight() - framePixel, finalBitmap.getWidth(), finalBitmap.getHeight(), fillPaint);
					
					// Right
					canvas.drawRect(finalBitmap.getWidth() - framePixel, 0, finalBitmap.getWidth(), finalBitmap.getHeight(), fillPaint);
				}
			}
			
			// Collages marked for overwrite make the main photo path the new camera photo path.
			if (PhotoHelper.isCollageNeedOverWrite()) {
				PhotoHelper.setCameraPhotoPath(PhotoHelper.getMainPhotoPath());
			}
			
			String image = FileManager.getGalleryImageName();
	    	
			// On success the file is added to the media scanner, collage state is reset and the
			// sticker event is logged. Both outcomes recycle the final bitmap.
			if (FileManager.writeBitmapJPG(image, finalBitmap)) {
				FileManager.scanImageAfterSave(DecorationActivity.this, image);
				
				if (finalBitmap != null && !finalBitmap.isRecycled()) {
					finalBitmap.recycle();
				}
				
				canvas.drawColor(Color.WHITE);
				PhotoHelper.resetCollageState();
				Answers.getInstance().logCustom(event);
				
				return 1;
			} else {
				if (finalBitmap != null && !finalBitmap.isRecycled()) {
					finalBitmap.recycle();
				}
				
				canvas.drawColor(Color.WHITE);
				return 0;
			}
		}
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there even though saveImage posts from a
	 * worker thread. With msg.what 1, a loaded interstitial is shown and ResultActivity opens when
	 * the ad closes; otherwise ResultActivity opens right away. Any other value shows an error
	 * alert.
	 */
	private Handler afterSaveImageMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loading.dismiss();
			
			setMenuDoneEnable(true);
			
			if (msg.what == 1) {
				if (interstitial != null && interstitial.isLoaded()) {
					interstitial.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
			    				
							toResultActivity();
			    				
							interstitial.setAdListener(null);
						}
			    	});
					
					interstitial.show();
				} else {
					toResultActivity();
				}
			} else {			
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(getResources().getString(R.string.error_save_photo));
				alert.setPositiveButton(R.string.txt_ok, null);
				alert.show();
			}
		}
	};
	
	private void toResultActivity() {
		Intent intent = new Intent(mContext, ResultActivity.class);	    		
		intent.putExtra("hashtag_str", hashtag);
		startActivityForResult(intent, VariableHelper.REQUEST_RESULT);
	}
	
	/**
	 * A RESULT_OK from ResultActivity ends this screen. Any other result reloads the ad so the
	 * next save can show one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		if (requestCode == VariableHelper.REQUEST_RESULT) {
			if (resultCode == RESULT_OK) {
				clearActivityMemory();
				finish();
			} else {
				if (interstitial != null && adRequest != null) interstitial.loadAd(adRequest);
			}
		} else if (requestCode == 102) {
			// Request 102 returns a purchase. Only the product id "personal_sticker" is stored,
			// and it unlocks the personal sticker slot.
			if (menuSticker != null && resultCode == RESULT_OK) {
				if (data != null) {
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					
					String pId = InAppHelper.getPurchaseId(getPackageName(), purchaseData);
					if (pId.equals("personal_sticker")) {
						StorageHelper.setPurchasedId(pId);
						
						menuSticker.personalStickerAvailable();
					}
				}
			}
		} else {
			if (menuSticker != null) {
				if (requestCode == VariableHelper.REQUEST_PERSONAL_STICKER) {
					boolean success = false;
					String path = "";
					
					// The picked image is decoded at a scale chosen by PhotoHelper for a 300x300
					// bound and written as a PNG. On success it is handed to
					// PersonalStickerBgActivity, and any failure leaves success false and shows a
					// toast.
					if (resultCode == RESULT_OK && data != null) {
						try {
							String pStickerPath = data.getStringExtra("pickedImageKey");
	
							tmpBmp = BitmapDecoder.from(pStickerPath)
												.scaleBy(PhotoHelper.getAspectRationScale(pStickerPath, 300, 300, true))
												.config(Bitmap.Config.ARGB_8888)
												.decode();
							
							path = FileManager.getPersonalStickerImageName(MenuSticker.PERSONAL_ROW, MenuSticker.PERSONAL_COLUMN, false);
							success = FileManager.writeBitmapPNG(path, tmpBmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (success) {
						Intent intent = new Intent(mContext, PersonalStickerBgActivity.class);
						intent.putExtra("personal_row", MenuSticker.PERSONAL_ROW);
						intent.putExtra("personal_column", MenuSticker.PERSONAL_COLUMN);
						intent.putExtra("personal_path", path);
						startActivityForResult(intent, VariableHelper.REQUEST_PERSONAL_STICKER_BG);
					} else {
						Toast.makeText(mContext, R.string.error_save_photo, Toast.LENGTH_SHORT).show();
					}
				} else if (requestCode == VariableHelper.REQUEST_PERSONAL_STICKER_BG || requestCode == VariableHelper.REQUEST_PERSONAL_DOODLE) {
					if (resultCode == RESULT_OK) {
						menuSticker.moveStickerGripDownWithOutAnimate();
						
						// The row and column default to -1 when missing, so an empty path or a
						// missing index shows the error toast instead.
						String path = data.getExtras().getString("personal_path");
						int row = data.getIntExtra("personal_row", -1);
						int column = data.getIntExtra("personal_column", -1);
						
						if (path.length() > 0 && row >= 0 && column >= 0) {
							menuSticker.setBitmapToPersonalSticker(path, row, column, true);
						} else {
							Toast.makeText(mContext, R.string.error_save_photo, Toast.LENGTH_SHORT).show();
						}
					}
				} else if (requestCode == VariableHelper.REQUEST_STICKER_SHOP) {
					menuSticker.refreshStickerPallate();
				}
			}
		}
	}
	
	private void initMenuButtonClickListener() {
		findViewById( R.id.btn_sticker ).setOnClickListener( new OnMenuClick( PALLATE_STICKER ) );
		findViewById( R.id.btn_doodle ).setOnClickListener( new OnMenuClick( PALLATE_DOODLE ) );
		findViewById( R.id.btn_filter ).setOnClickListener( new OnMenuClick( PALLATE_FILTER ) );
		findViewById( R.id.btn_text ).setOnClickListener( new OnMenuClick( PALLATE_TEXT ) );
		findViewById( R.id.btn_frame ).setOnClickListener( new OnMenuClick( PALLATE_FRAME ) );
	}
	
	public void toMenuSticker() {
		setActivePallate(PALLATE_STICKER);
	}
	
	/**
	 * Tab taps always log through this overload. clearMenuMemory calls the two-argument form with
	 * false to switch tabs silently.
	 */
	private void setActivePallate(int pallate_no) {
		setActivePallate(pallate_no, true);
	}
	
	private void setActivePallate(int pallate_no, boolean isReportFlurry) {
		// Disable Old
		if (mPallate != pallate_no) {
			// Re-enables the old tab button and slides its palette down.
			View old_btn = getBtnFromNo(mPallate);
			old_btn.setEnabled(true);
			old_btn.setSelected(false);
			anim = ObjectAnimator.ofFloat(getPallateFromNo(mPallate), "y", ofFloatUp, ofFloatDown);
			anim.setDuration(200);
			anim.start();
			
			if (mPallate == PALLATE_FRAME) {
				menuFrame.hideCustomColor();
			} else if (mPallate == PALLATE_STICKER || mPallate == PALLATE_DOODLE) {
				menuSticker.reset();
				
				// The selection is kept when switching to Text, so the active text sticker can be
				// edited there.
				if (pallate_no != PALLATE_TEXT) {
					mDraggable.clearSelection();
				}
			}
		}
	
		// Enabled New pallate
		View new_btn = getBtnFromNo(pallate_no);
		// Disabling the selected tab button makes tapping it again do nothing.
		new_btn.setEnabled(false);
		new_btn.setSelected(true);
		
		getPallateFromNo(pallate_no).setVisibility(View.VISIBLE);
		anim = ObjectAnimator.ofFloat(getPallateFromNo(pallate_no), "y", ofFloatDown, ofFloatUp);
		anim.setDuration(200);
		anim.start();
	
		switch(pallate_no) {
			case PALLATE_STICKER:
				if (isReportFlurry) FlurryAgent.logEvent("Sticker Tab Clicked");
				if (menuSticker == null) menuSticker = new MenuSticker(mContext, mService);
				
				menuSticker.setDoodleTab(false);
				break;
			case PALLATE_DOODLE:
				if (isReportFlurry) FlurryAgent.logEvent("Doodle Tab Clicked");
				if (menuSticker == null) menuSticker = new MenuSticker(mContext, mService);
				
				menuSticker.setDoodleTab(true);
				break;
			// The filter and frame menus take their saved values when first built, and the saved
			// index is then zeroed.
			case PALLATE_FILTER:
				if (isReportFlurry) FlurryAgent.logEvent("Filter Tab CLicked");
				if (menuFilter == null) {
					menuFilter = new MenuFilter(mContext, savedFilterIndex);
					
					savedFilterIndex = 0;
				}
				break;
			case PALLATE_TEXT:
				if (isReportFlurry) FlurryAgent.logEvent("Font Tab CLicked");
				if (menuText == null) {
					menuText = new MenuText(mContext);
				}
				
				// The text editor opens enabled only when the active sticker carries text.
				if (mDraggable.getActiveBitmapText() == null) {
					menuText.disableEditText();
				} else {
					menuText.enableEditText(mDraggable.getActiveBitmapText());
				}
				break;
			case PALLATE_FRAME:
				if (isReportFlurry) FlurryAgent.logEvent("Frame Tab CLicked");
				if (menuFrame == null) {
					menuFrame = new MenuFrame(mContext, savedFrameIndex, savedFrameWidth, savedFrameColor);
					
					savedFrameIndex = 0;
				}
				break;
		}
		
		mPallate = pallate_no;
	}
	
	/**
	 * Sticker and Doodle share one palette view. An unknown code returns null.
	 */
	private View getPallateFromNo(int pallate_no) {
		View view = null;
		
		switch (pallate_no) {
			case PALLATE_STICKER:
			case PALLATE_DOODLE:
				view = findViewById( R.id.menu_sticker_pallate );
				break;
			case PALLATE_TEXT:
				view = findViewById( R.id.menu_text_pallate );
				break;
			case PALLATE_FILTER:
				view = findViewById( R.id.menu_filter_pallate );
				break;
			case PALLATE_FRAME:
				view = findViewById( R.id.menu_frame_pallate );
				break;
		}
		
		return view;
	}
	
	private View getBtnFromNo(int pallate_no) {
		View view = null;
		
		switch (pallate_no) {
			case PALLATE_STICKER:
				view = findViewById( R.id.btn_sticker );
				break;
			case PALLATE_TEXT:
				view = findViewById( R.id.btn_text );
				break;
			case PALLATE_FILTER:
				view = findViewById( R.id.btn_filter );
				break;
			case PALLATE_FRAME:
				view = findViewById( R.id.btn_frame );
				break;
			case PALLATE_DOODLE:
				view = findViewById( R.id.btn_doodle );
				break;
		}
		
		return view;
	}
	
	/**
	 * Each instance binds one tab button to its palette code.
	 */
	private class OnMenuClick implements View.OnClickListener {
		private int pallate_no = 0;
		
		public OnMenuClick(int pallate_no) {
			this.pallate_no = pallate_no;
		}
		
		@Override
		public void onClick(View v) {
			setActivePallate(pallate_no);
		}
	}
	
	/**
	 * Sets the filter on the live preview. saveImage later applies the same GPU filter to each
	 * full-size tile.
	 */
	public void setFilter(GPUImageLookupFilter filter) {
		gpuImg.setFilter(filter);
	}
	
	/**
	 * Back first closes the text editor, then lowers the sticker cover on the sticker or doodle
	 * tab, and only then asks before exiting.
	 */
	@Override
	public void onBackPressed() {
		// Back to disable text edit
		if (menuText != null && menuText.isShow()) {
			menuText.finishText(true);
		} else if ( ( menuSticker != null )
				&& ( (mPallate == PALLATE_STICKER) || (mPallate == PALLATE_DOODLE) ) 
				&& ( menuSticker.isStickerGripUp ) ) {
			// Hide sticker cover
			menuSticker.moveStickerGripDown();
		} else {
			beforeExit();
		}
	}
	
	public boolean isInTextPallate() {
		return (mPallate == PALLATE_TEXT);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session and resumes the GL preview that onStop paused.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY" );
		
		if (gpuImg != null) gpuImg.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		gpuImg.onPause();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Confirming deletes the camera photo, frees all memory and finishes the activity. Cancelling
	 * only closes the dialog.
	 */
	private void beforeExit() {
		confirm = new ConfirmDialogFragment();
		confirm.setContext(mContext);
		
		confirm.setTitle("");
		confirm.setDescription( getResources().getString(R.string.dialog_exit_decor_msg) );
		confirm.setOnConfirmDialogListener(new ConfirmDialogFragment.OnConfirmDialogListener() {
			@Override
			public void onConfirm() {
				PhotoHelper.deletePhotoPath(StorageHelper.PHOTO_PATH_TYPE_CAMERA);
				
				clearActivityMemory();
				
				DecorationActivity.this.finish();
			}
			
			@Override
			public void onCancel() {
			}
		});
		
		confirm.setPositiveButtonLabel( getResources().getString(R.string.txt_ok) );
		confirm.setNegativeButtonLabel( getResources().getString(R.string.txt_cancel) );
		
		confirm.show(getSupportFragmentManager(), "");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		clearActivityMemory();
		
		// Unbinds only while a service connection is held.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
}
