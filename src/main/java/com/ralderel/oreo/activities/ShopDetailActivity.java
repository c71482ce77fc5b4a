/*
 * Shows the details of one shop sticker and lets the user download it, buying it first through
 * Google Play in-app billing when it has a purchase id. onCreate only binds the billing service.
 * The screen is filled in by init once the connection arrives, because init may ask the service to
 * restore an earlier purchase. The button leads either to a purchase that ends in onActivityResult
 * or to a confirm dialog. Both paths reach loadBigSticker, which copies a bundled drawable or
 * downloads the cover and big images, and finishLoadingBigSticker reports the outcome in a dialog.
 */
package com.ralderel.oreo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ralderel.oreo.R;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.dao.StickerDao;
import com.ralderel.oreo.dao._StickerDao;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DialogHelper;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.InAppHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.ralderel.oreo.util.DownloadImageUtil;

import java.io.File;

import rapid.decoder.BitmapDecoder;
import rapid.decoder.BitmapLoader;
import rapid.decoder.Decodable;
import rapid.decoder.cache.CacheSource;

public class ShopDetailActivity extends ActionBarActivity {
	/**
	 * Intent extra holding the int id of the sticker to show.
	 */
	public static final String EXTRA_STICKER_ID = "extra_sticker_id";

    private ImageView smallSticker;
    private ProgressDialog loading;
    private IInAppBillingService mService;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	setContentView(R.layout.activity_shop_detail);
    	
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent go only to the Play Store app's billing
        // service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}
	
	/**
	 * Every connection calls init, but the isInit flag keeps the screen from being built twice
	 * after a reconnect. A disconnect clears mService, so later billing calls get null.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection () {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	mService = IInAppBillingService.Stub.asInterface(service);
        	init ();
        }
    };
    
    /**
     * -1 means the id has not yet been read from the intent. Once found, the sticker is cached in
     * the next field.
     */
    private int stickerId = -1;
    private StickerDao sticker = null;
    boolean isInit = false;
    /**
     * The whole body is inside a try. Any exception, such as an id with no matching sticker, shows
     * an error dialog whose OK button closes the activity. isInit becomes true only after a run
     * completes, so a failed run is attempted again on the next service connection.
     */
    private void init () {
    	try {
    		if (!isInit) {
    			final Button downloadBtn = (Button)findViewById (R.id.btn_download);
    			final TextView copyrightTxt = (TextView)findViewById(R.id.tv_copyright);
    			
    			if (sticker == null) {
    				if (stickerId == -1) {
    					Bundle extras = getIntent().getExtras();
    					// Bundle.getInt returns 0 when the key is absent.
    					stickerId = extras.getInt (EXTRA_STICKER_ID);
    				}
    		        
    				// Linear search over the stored collection. If nothing matches, sticker stays
    				// null and the next line's call throws into the catch below.
    				StickerCollectionDao allStickers = StorageHelper.getAllStickerSetDao();
    				for (_StickerDao stickerDao : allStickers.getStickers()) {
    					if (stickerDao.getSticker().getId() == stickerId) {
    						sticker = stickerDao.getSticker();
    						break;
    					}
    				}
    			}
    			
    			((TextView)findViewById (R.id.sticker_title)).setText(sticker.getStickerName());
    			// An empty description hides the description view instead of leaving a blank line.
    			if (sticker.getStickerDesc().length() == 0) {
    				findViewById (R.id.sticker_desc).setVisibility(View.GONE);
    			} else {
    				((TextView)findViewById (R.id.sticker_desc)).setText(sticker.getStickerDesc());
    			}
    			((TextView)findViewById (R.id.sticker_expire)).setText(VariableHelper.getExpireDayLeftString(getResources(), sticker.getStickerExpire()));
            	
    			copyrightTxt.setText(sticker.getCopyright());
            	
    			// isFree stays true for stickers with no purchase id. For paid stickers it becomes
    			// true again only when the purchase is recorded locally or can be restored from
    			// the billing service. In that case the button reads "redownload" and the click
    			// goes straight to the download confirm.
    			boolean isFree = true;
            	// When the sticker is already downloaded, the button is disabled and no click
            	// listener is attached.
            	if (FileManager.isStickerLoaded (sticker.getId(), 2)) {
            		downloadBtn.setText (R.string.txt_downloaded);
            		downloadBtn.setAlpha (0.5f);
            		downloadBtn.setEnabled (false);
            	} else {
        			if (sticker.getPurchaseId().length() > 0) { //sticker need purchase
        				isFree = false;
        				// Short-circuit evaluation: the billing service is asked only when no
        				// local purchase record exists.
        				if (StorageHelper.isPurchased (sticker.getPurchaseId()) || InAppHelper.restoreInAppPurchaseIfAny (mService, getPackageName(), sticker.getPurchaseId())) {
        					downloadBtn.setText (R.string.txt_redownload);
        					isFree = true;
        				} else {
        					downloadBtn.setBackgroundResource (R.drawable.selector_button_blue);
        					downloadBtn.setText (R.string.txt_purchase);
        					try {
        						if (sticker.getStickerPrice().length() > 0) {
        							// The price is added after the label when present. The try
        							// ignores a price lookup that throws.
        							downloadBtn.setText (getResources().getText(R.string.txt_purchase_with_price) + " " + sticker.getStickerPrice());
        						}
	        				} catch (Exception e) {}
        				}
        			}
        			
        			// A final copy is needed so the anonymous listener can capture the value.
        			final boolean isStickerForFree = isFree;
        			
	            	downloadBtn.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					if (!isStickerForFree) {
	    						// The purchase state is checked again at click time. If the item
	    						// is already owned, the purchase is recorded and the download
	    						// starts without a confirm dialog.
	    						if (InAppHelper.restoreInAppPurchaseIfAny (mService, getPackageName(), sticker.getPurchaseId())) {
	    							Toast.makeText(ShopDetailActivity.this, R.string.warn_already_purchase, Toast.LENGTH_SHORT).show();
	    							StorageHelper.setPurchasedId (sticker.getPurchaseId());
	    							loadBigSticker(sticker.getId(), sticker.getBigImageUrl(), sticker.getCoverImageUrl());
	    						} else {
	    							// The outcome comes back through onActivityResult.
	    							InAppHelper.makeNewPurchaseInApp (ShopDetailActivity.this, mService, getPackageName(), sticker.getPurchaseId());
	    						}
	    					} else {
	    				        ConfirmDialogFragment confirm = DialogHelper.confirm(ShopDetailActivity.this, R.string.txt_null, R.string.dialog_download_msg, new ConfirmDialogFragment.OnConfirmDialogListener() {
									@Override
									public void onConfirm() {
										loadBigSticker(sticker.getId(), sticker.getBigImageUrl(), sticker.getCoverImageUrl());
									}
									@Override
									public void onCancel() {}
	    				        });
	    				        confirm.show(getSupportFragmentManager(), "");
	    					}
	    				}
	    			});
            	}
            	downloadBtn.setVisibility(View.VISIBLE);
            	
            	// The code expects the color as "#RRGGBB". substring(1, 7) takes the six hex
            	// digits and "#66" puts an alpha byte in front, which gives Color.parseColor the
            	// #AARRGGBB form, a translucent version of the sticker color. A shorter code
            	// throws into the error dialog.
            	findViewById (R.id.sticker_bg).setBackgroundColor(Color.parseColor("#66" + sticker.getBackgroundColorCode().substring(1, 7)));
            	smallSticker =  (ImageView)findViewById(R.id.img_preview);
            	
            	final String smallPath = FileManager.getStickerImageName(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_SMALL);
            	// The big-image path is checked for emptiness below, while the small path is
            	// checked by testing whether the file exists.
            	final String bigPath = FileManager.getStickerImageNameIfFileExist(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_BIG);
            	
            	boolean hasSmallImage = new File(smallPath).exists();
            	if (hasSmallImage || bigPath.length() > 0) {
            		copyrightTxt.setVisibility (View.VISIBLE);
            		BitmapLoader bitmapLoader;
            		// The big image is first scaled to half size, then the result is shrunk to the
            		// screen width if it is still wider. For example, a 2400-pixel big image gives
            		// 1200, which on a 1080 screen is multiplied by 1080/1200 = 0.9, for an
            		// overall scale of 0.45. A 1440-pixel small image gives 1080/1440 = 0.75.
            		float scale = 1.0f;
            		if (hasSmallImage) {
            			bitmapLoader = BitmapDecoder.from(smallPath);
            		} else {
            			scale = 0.5f;
            			bitmapLoader = BitmapDecoder.from(bigPath);
            		}
            		
            		final int imgW = bitmapLoader.sourceWidth();
            		final int screenW = DrawHelper.getInstance(this).getScreenWidth();
            		
        			if (imgW*scale > screenW) {
        				scale *= (float) screenW / (imgW * scale);
        			}
					// This decode runs synchronously on the UI thread.
					smallSticker.setImageBitmap(bitmapLoader.scaleBy(scale).filterBitmap(true).decode());
					
	            	// The small image is downloaded again when its stored update time is older
	            	// than the sticker's update time. It is then redrawn to fit the screen width,
	            	// using the width measured before the refresh.
	            	if (hasSmallImage && sticker.getSmallUpdateAt() < sticker.getMillisUpdatedAt()) {
	            		DownloadImageUtil.updateStickerImage(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_SMALL, sticker.getSmallImageUrl(), sticker.getUpdatedAt(), new DownloadImageUtil.OnUpdateStickerListener () {
		    				@Override
		    				public void onSuccess(String imagePath) {
		    					if (imgW <= screenW) {
		    						smallSticker.setImageBitmap(BitmapDecoder.from(smallPath).decode());
		    					} else {
		    						smallSticker.setImageBitmap(BitmapDecoder.from(smallPath).scaleBy((float)screenW/(float)imgW).filterBitmap(true).decode());
		    					}
		    				}
		    			});
	            	}
	            	
            	} else {
            		// no local preview yet: download the small image first
            		final ProgressBar loadingProgress = (ProgressBar)findViewById(R.id.loading_progress);
            		loadingProgress.setVisibility(View.VISIBLE);
            		DownloadImageUtil.loadFromUrlAndSave(sticker.getSmallImageUrl(), smallPath, new DownloadImageUtil.OnLoadFromUrlListener () {
            			@Override
            			public void onSuccess(final String imagePath) {
            				new Thread(new Runnable() {
            					@Override
            					public void run() {
            						int imgW = BitmapDecoder.from(imagePath).sourceWidth();
            						int screenW = DrawHelper.getInstance(ShopDetailActivity.this).getScreenWidth();
            						Decodable.OnBitmapDecodedListener listener = new Decodable.OnBitmapDecodedListener() {
            							@Override
            							public void onBitmapDecoded(Bitmap bitmap, CacheSource cacheSource) {
            								loadingProgress.setVisibility(View.GONE);
            								copyrightTxt.setVisibility(View.VISIBLE);
            							}
            							@Override
            							public void onCancel() {}
            						};
            						if (imgW <= screenW) {
            							BitmapDecoder.from(imagePath).into(smallSticker, listener);
            						} else {
            							BitmapDecoder.from(imagePath).scaleBy((float)screenW/(float)imgW).filterBitmap(true).into(smallSticker, listener);
            						}
            					}
            				}).start();
            			}
            			
            			@Override
            			public void onProgress(int progress) {
            				// Progress updates are best effort, and any exception is swallowed.
            				try {
            					loadingProgress.setProgress(progress);
            				} catch (Exception e) {}
            			}
            			
            			@Override
            			public void onFail() {
            				findViewById(R.id.loading_progress).setVisibility(View.GONE);
            				Toast.makeText(ShopDetailActivity.this, R.string.warn_cannot_connect, Toast.LENGTH_SHORT).show();
            			}
            		});
            	}
            	
            	isInit = true;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		// Built directly rather than through DialogHelper, so it can have a title, a single OK
    		// label and a dismiss followed by finish().
    		final ConfirmDialogFragment confirm = new ConfirmDialogFragment();
            confirm.setContext (this);
            confirm.setTitle(getResources().getString(R.string.txt_error));
            confirm.setDescription(getResources().getString(R.string.error_sticker_server_fail));
            confirm.setOnConfirmDialogListener (new ConfirmDialogFragment.OnConfirmDialogListener() {
                @Override
                public void onConfirm() {
                	confirm.dismiss();
                	finish();
                }
                @Override
                public void onCancel() {}
            });
            confirm.setPositiveButtonLabel(getResources().getString(R.string.txt_ok));
            confirm.show(getSupportFragmentManager(), "");
    		
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
       super.onActivityResult(requestCode, resultCode, data);
       // Only results with request code 102 are handled. INAPP_PURCHASE_DATA is the billing extra
       // with the purchase details, from which the id is extracted and stored before the download
       // starts.
       if (requestCode == 102) {   
          if (resultCode == RESULT_OK && data != null) {   
             String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
             String pId = InAppHelper.getPurchaseId(getPackageName(), purchaseData);
             StorageHelper.setPurchasedId (pId);
             loadBigSticker(sticker.getId(), sticker.getBigImageUrl(), sticker.getCoverImageUrl());
          }
       }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is unbound only while mService is set, that is, after a connection and
        // before a disconnect.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
    
    /**
     * Callers pass the sticker's big and cover image URLs as the second and third arguments.
     */
    private void loadBigSticker (final int id, final String bigPath, final String coverPath) {
    	loading = new ProgressDialog(this);
        loading.setMessage(getResources().getString(R.string.progress_downloading)); //Downloading
        loading.setIndeterminate(false);
        loading.setCancelable(false);
        
        // getIdentifier returns 0 when the app bundles no matching drawable. A nonzero id means
        // the big image is copied from resources instead of downloaded.
        final int bigId = getResources().getIdentifier("sticker_big_" + sticker.getId(), "drawable", getPackageName());
        
        if (bigId != 0) {
        	loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		loading.show ();
        	new Thread(new Runnable(){
	            public void run(){
	            	FileManager.writeBitmapPNG (FileManager.getStickerImageName(sticker.getId(), FileManager.STICKER_IMAGE_TYPE_BIG), BitmapFactory.decodeResource(getResources(), bigId));
	            	// The result is checked on the UI thread because it opens a dialog. Success is
	            	// judged by whether the big image file now exists.
	            	runOnUiThread(new Runnable (){
    					@Override
    					public void run() {
    						if (FileManager.isStickerLoaded (sticker.getId(), FileManager.STICKER_IMAGE_TYPE_BIG)) {
    							finishLoadingBigSticker (true);
    						} else {
    							finishLoadingBigSticker (false);
    						}
    					}
    	            });
	           }
	       }).start();
        } else {
        	// The bar is split so that cover progress fills 0–10 and big-image progress fills
        	// 10–100. For example, cover progress 50 shows 5, and big-image progress 50 shows
        	// 90*50/100 + 10 = 55.
        	loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		loading.show();
        	DownloadImageUtil.loadFromUrlAndSave(coverPath, FileManager.getStickerImageName(id, FileManager.STICKER_IMAGE_TYPE_COVER), new DownloadImageUtil.OnLoadFromUrlListener () {
				@Override
				public void onSuccess(String imagePath) {
					// The big image is downloaded only after the cover succeeds. A failure at
					// either step reports failure.
					DownloadImageUtil.loadFromUrlAndSave(bigPath, FileManager.getStickerImageName(id, FileManager.STICKER_IMAGE_TYPE_BIG), new DownloadImageUtil.OnLoadFromUrlListener () {
						@Override
						public void onSuccess(String imagePath) {
							finishLoadingBigSticker (true);
						}
						
						@Override
						public void onProgress(int progress) {
							loading.setProgress ((90*progress)/100 + 10);
						}
						
						@Override
						public void onFail() {
							finishLoadingBigSticker (false);
						}
					});
				}
				
				@Override
				public void onProgress(int progress) {
					loading.setProgress (progress/10); //! 0 - 10
				}
				
				@Override
				public void onFail() {
					finishLoadingBigSticker (false);
				}
			});
        }
        
    }
    
    private void finishLoadingBigSticker (boolean success) {
    	// The progress dialog may never have been created or shown, hence the checks.
    	if (loading != null && loading.isShowing()) loading.dismiss();
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(ShopDetailActivity.this);
    	DialogInterface.OnClickListener onConfirm = null;
		// On success, OK sets RESULT_OK and closes the activity. On failure the listener stays
		// null, so OK only closes the alert and leaves the user on this screen.
		if (success) {
			alert.setMessage(getResources().getString(R.string.dialog_download_sticker_success));
			onConfirm = new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface diag, int whichButton) {
					setResult (RESULT_OK);
					finish();
				}
			};
		} else {
			alert.setMessage(getResources().getString(R.string.dialog_download_sticker_error));
		}
		alert.setPositiveButton(R.string.txt_ok, onConfirm);
		alert.show();
		
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity, and the item is still passed to the superclass.
            case android.R.id.home:
                finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
