/*
 * Runs the app's home screen: a full-screen carousel of images with fading titles, a start button
 * that opens a menu of three action buttons, and settings and shop buttons. During onCreate the
 * first launch seeds a default sticker collection from embedded JSON and copies bundled sticker
 * images to files on a background task, then asks the server for sticker updates. Each image
 * action closes the menu, requests runtime permissions, and launches the picker or the camera.
 * onActivityResult then routes results to the crop or collage screens. Shared state includes
 * mCurrentPhotoPath, kept across recreation, and button geometry recomputed in onResume for the
 * menu animations.
 */
package com.ralderel.oreo.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.ralderel.oreo.R;
import com.ralderel.oreo.carousel.CarouselManager;
import com.ralderel.oreo.carousel.UpdateCarousel;
import com.ralderel.oreo.dao.StickerCollectionDao;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.PermissionHelper;
import com.ralderel.oreo.helper.PhotoHelper;
import com.ralderel.oreo.helper.StorageHelper;
import com.ralderel.oreo.helper.VariableHelper;
import com.ralderel.oreo.http.HTTPEngine;
import com.ralderel.oreo.http.HTTPEngineListener;
import com.ralderel.oreo.util.LumisLog;
import com.ralderel.oreo.util.RatingManager;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.yazeed44.imagepicker.PickerActivity;

/**
 * EventBus registration in onCreate is paired with unregistration in onDestroy. The Flurry session
 * opened in onStart is closed in onStop, so each visible period of this screen is one session.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentPhotoPath. The camera app runs as
     * a separate activity, and this one may be recreated before the photo result arrives; without
     * the key the path would be lost.
     */
    public static final String EXTRA_PICTURE_PATH = "picture_path";

    /**
     * REQUEST_TAKE_PHOTO comes back through onActivityResult. Codes 11 to 13 come back through
     * onRequestPermissionsResult. VariableHelper's codes 105, 106, 107 and 110, used in this
     * class, must stay distinct from these.
     */
    public static final int REQUEST_TAKE_PHOTO = 10;

    /**
     * Each of the three codes leads to one follow-up in onRequestPermissionsResult: 11 to
     * takePictureAfterGetPermission, 12 to chooseImageAfterGetPermission, 13 to
     * doCollageAfterGetPermission. A follow-up runs only when every permission it needs is
     * reported granted.
     */
    public static final int REQUEST_TAKE_PHOTO_PERMISSION = 11;
    public static final int REQUEST_CHOOSE_PHOTO_PERMISSION = 12;
    public static final int REQUEST_DO_COLLAGE_PERMISSION = 13;

    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    private static final String GALLERY_READ_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Requested together with CAMERA before createImageFile makes the output file in FileManager's
     * camera folder.
     */
    private static final String GALLERY_WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Width in x and height in y, in pixels. It is set in onCreate and again in onResume, sizes
     * every carousel page, and supplies the start and end points of the menu button animations.
     */
    private Point screenSize;
    private DrawHelper drawHelper;
    /**
     * The pager starts frozen, neither scrollable nor auto-scrolling. The UpdateCarousel finish
     * callback unlocks it 1500 ms after it fires.
     */
    private AutoScrollViewPager mpager;
    private MyPagerAdapter mPagerAdapter;
    private ImageView startButton;
    private ImageView settingButton;
    private ImageView shopButton;
    private ImageView shopNotice;
    private TextView carouselTitle;
    private LinearLayout carouselTitleBg;
    /**
     * Title of the page last handled by the page listener. A new page's title is compared with it
     * to decide whether to fade out, fade in, or do nothing.
     */
    private String prevCarouselTitle;
    /**
     * Hidden in onCreate and made visible when the start button opens the menu.
     */
    private View imageOptionPanel;
    private View bottomPanel;
    /**
     * Non-cancelable progress dialog, shown only while the bundled sticker images are copied on
     * first run.
     */
    private ProgressDialog loading;

    /**
     * Number of carousel pages. It sets the size of carouselImages, the adapter count and the
     * length passed to UpdateCarousel, so all three always agree.
     */
    private int carouselLength = 3;
    /**
     * Last position handled by onPageScrolled. Starting at 0 means page 0 triggers no listener
     * work; onCreate sets its title directly instead.
     */
    private int currentCarousel = 0;

    private View btn_right;
    private View btn_left;
    private View btn_center;
    private View fadeLayer;
    /**
     * Used as a raw pixel coordinate, not converted from dp. It is btn_right's final x and is also
     * subtracted from btn_left's final x.
     */
    private int buttonCenterDistance = 32;
    /**
     * Pixel size read from R.dimen.main_menu_icon_width in onResume. btn_center's open animation
     * subtracts it from mid-screen height.
     */
    private int buttonHeigthPixel;
    /**
     * Computed in onResume as 1.5 × icon size + 15 dp in pixels. For example, a 96 px icon at
     * density 2 gives 144 + 30 = 174 px.
     */
    private int buttonLeftPadding;

    /**
     * Absolute path of the file handed to the camera. createImageFile sets it, onSaveInstanceState
     * and onCreate carry it across recreation, and the REQUEST_TAKE_PHOTO branch of
     * onActivityResult reads it.
     */
    private String mCurrentPhotoPath;
    /**
     * One ImageView per page, created once in onCreate. The adapter hands these same instances to
     * the pager and never drops them.
     */
    private List<ImageView> carouselImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also called in onResume, so fullscreen mode is applied again each time the screen
        // returns.
        hideStatusBar();
        setContentView(R.layout.activity_main);
        LumisLog.log("Oncreate mainactivity");

        // The DrawHelper singleton supplies the screen size here and the dp-to-pixel conversion in
        // onResume.
        drawHelper = DrawHelper.getInstance(this);
        screenSize = new Point(drawHelper.getScreenWidth(), drawHelper.getScreenHeight());
        // From here on, Integer events posted to the default bus reach onEvent. The matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);

        // On the first launch this may show a blocking progress dialog while sticker images are
        // copied. In every case it ends with a server check.
        initPreLoadStickersAndCheckFromServer();


        carouselTitle = (TextView) findViewById(R.id.carousel_title);
        carouselTitleBg = (LinearLayout) findViewById(R.id.carousel_title_bg);


        // Builds each page as a full-screen, center-cropped ImageView. It fills each page with the
        // image CarouselManager assigns to that position before the pager exists, so page views
        // are ready when the adapter asks for them.
        carouselImages = new ArrayList<>();
        for (int i = 0; i < carouselLength; i++) {
            ImageView new_view = new ImageView(this);
            new_view.setLayoutParams(new LinearLayout.LayoutParams(screenSize.x, screenSize.y));
            new_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int id = CarouselManager.getActiveCarouselIdAtPosition(i);
            carouselImages.add(new_view);
            CarouselManager.setCarouselImageToView(id, screenSize, new_view);
        }
        // UpdateCarousel receives the same views and size, so it can refresh the images in place.
        // Its finish callback may replace the visible title and then unlocks the pager.
        new UpdateCarousel(carouselImages, screenSize, carouselLength)
                .run(new UpdateCarousel.OnUpdateCarouselFinishListener() {
                    @Override
                    public void onFinish(boolean isUpdateTitle, String title) {
                        if (isUpdateTitle) {
                            carouselTitle.setText(title);
                            Animation anim;
                            // An empty title hides the title background and a non-empty one shows
                            // it. This matches the rule used in onResume and at first display.
                            if (title.length() == 0) {
                                anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_fade_out);
                            } else {
                                anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_fade_in);
                            }
                            // A zero duration combined with fill-after applies the end alpha at
                            // once and keeps it after the animation ends.
                            anim.setDuration(0);
                            anim.setFillAfter(true);
                            carouselTitleBg.startAnimation(anim);
                        }
                        // The placeholder fades from opaque to clear over 500 ms after a 1000 ms
                        // delay. The carousel beneath it therefore appears 1.5 s after the
                        // callback.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(findViewById(R.id.carousel_placeholder), "alpha", 1f, 0f);
                        anim.setDuration(500);
                        anim.setStartDelay(1000);
                        anim.start();
                        Timer timer = new Timer();
                        // 1500 ms equals the placeholder's 1000 ms delay plus its 500 ms fade.
                        // Scrolling is unlocked and auto-scroll starts, with 5000 ms between
                        // pages, only once the placeholder is fully gone.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mpager.startAutoScroll(5000);
                                mpager.setScrollable(true);
                            }
                        }, 1500);
                    }
                });

        btn_right = findViewById(R.id.btn_right);
        btn_left = findViewById(R.id.btn_left);
        btn_center = findViewById(R.id.btn_center);
        fadeLayer = findViewById(R.id.fade_layer);

        mPagerAdapter = new MyPagerAdapter();

        mpager = (AutoScrollViewPager) findViewById(R.id.main_carousel);
        // Pages advance every 5000 ms once auto-scroll starts. The pager stays locked and paused
        // here until the UpdateCarousel callback releases it.
        mpager.setInterval(5000);
        mpager.setScrollable(false);
        mpager.stopAutoScroll();
        // Cycling lets auto-scroll carry on after the last of the carouselLength pages instead of
        // stopping there.
        mpager.setCycle(true);
        mpager.setAdapter(mPagerAdapter);
        // Slows page transitions to three times their normal scroll duration.
        mpager.setScrollDurationFactor(3);

        // Shared by the page listener. fadeIn fills both before and after so the title holds its
        // faded-in state. fadeOutWithListener is a separate instance from fadeOut because its
        // listener is replaced on each page change; it should fire only for title swaps, not for
        // the plain fade-outs.
        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        fadeIn.setFillBefore(true);
        fadeIn.setFillAfter(true);
        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        fadeOut.setDuration(100);
        fadeOut.setFillAfter(true);
        final Animation fadeOutWithListener = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        fadeOutWithListener.setDuration(100);
        fadeOutWithListener.setFillAfter(true);

        // Shows page 0's title immediately and seeds prevCarouselTitle, so the first page change
        // has something to compare against. An empty title hides the background with no visible
        // animation.
        String firstCarouselTitle = StorageHelper.getCarouselTitle(CarouselManager.getActiveCarouselIdAtPosition(0));
        prevCarouselTitle = firstCarouselTitle;
        carouselTitle.setText(firstCarouselTitle);
        if (firstCarouselTitle.length() == 0) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
            anim.setDuration(0);
            anim.setFillAfter(true);
            carouselTitleBg.startAnimation(anim);
        }

        mpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during a swipe. This guard makes the title and
                // image work run once per change of reported position.
                if (currentCarousel != position) {
                    final int carouselId = CarouselManager.getActiveCarouselIdAtPosition(position);
                    final String carouselTxt = StorageHelper.getCarouselTitle(carouselId);
                    // The listener is set again for each change so it captures this page's
                    // carouselTxt. When the old title finishes fading out, the new text is set. An
                    // empty new text fades out both title and background. Otherwise the title
                    // fades in, and the background fades in only when its view alpha is below 1.
                    fadeOutWithListener.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            carouselTitle.setText(carouselTxt);
                            if (carouselTxt.length() == 0) {
                                carouselTitle.startAnimation(fadeOut);
                                carouselTitleBg.startAnimation(fadeOut);
                            } else {
                                if (carouselTitleBg.getAlpha() < 1.0f) {
                                    carouselTitleBg.startAnimation(fadeIn);
                                }
                                carouselTitle.startAnimation(fadeIn);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // Four cases apply. If the old title is non-empty and differs, it fades out
                    // and the listener swaps the text. If the old title is non-empty and the same,
                    // nothing happens. If the old title is empty and the new one is not, the text
                    // is set and faded in directly. If both are empty, nothing happens. For titles
                    // "A", "A", "" on pages 0 to 2, moving 0→1 does nothing and moving 1→2 fades
                    // out and then hides the background.
                    if (prevCarouselTitle.length() > 0) {
                        if (!prevCarouselTitle.equals(carouselTxt)) {
                            carouselTitle.startAnimation(fadeOutWithListener);
                        }
                    } else {
                        if (carouselTxt.length() > 0) {
                            carouselTitle.setText(carouselTxt);
                            carouselTitle.startAnimation(fadeIn);
                        }
                    }
                    // Updated before the fade finishes, so a quick second page change compares
                    // against this page's title, not the one still fading.
                    prevCarouselTitle = carouselTxt;
                    currentCarousel = position;

                    int id = CarouselManager.getActiveCarouselIdAtPosition(position);
                    try {
                        // A page whose ImageView has lost its bitmap is filled again from
                        // CarouselManager. A drawable that is not a BitmapDrawable throws
                        // ClassCastException here; the catch prints it so paging carries on.
                        BitmapDrawable bd = (BitmapDrawable) carouselImages.get(position).getDrawable();
                        if (bd == null || bd.getBitmap() == null) {
                            // re-import carousel image when it has no bitmap
                            Log.w("fah", "re-import " + id);
                            CarouselManager.setCarouselImageToView(id, screenSize, carouselImages.get(position));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Recovers the camera output path after recreation, so the REQUEST_TAKE_PHOTO result can
        // still name the file.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString(EXTRA_PICTURE_PATH);
        }

        startButton = (ImageView) findViewById(R.id.start_button);
        // settingButton being visible means the menu is closed. That field is assigned further
        // down in onCreate, which is fine because a click can only arrive after onCreate returns.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingButton.getVisibility() != View.VISIBLE) {
                    resetStartButton();
                } else {
                    // Opening the menu dims the screen with fadeLayer from alpha 0 to 0.7 over 700
                    // ms. It also turns the start button −135° about its center over 500 ms, and
                    // all three action buttons slide in over 200 ms.
                    Animation fadeIn = new AlphaAnimation(0.0f, 0.7f);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setDuration(700);
                    fadeIn.setFillAfter(true);
                    fadeLayer.startAnimation(fadeIn);

                    RotateAnimation rotateLeft = new RotateAnimation(0, -135, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateLeft.setInterpolator(new DecelerateInterpolator());
                    rotateLeft.setDuration(500);
                    rotateLeft.setFillAfter(true);
                    startButton.startAnimation(rotateLeft);
                    imageOptionPanel.setVisibility(View.VISIBLE);

                    // btn_right moves in x from mid-screen to buttonCenterDistance. On a 1080 px
                    // wide screen that is 540 to 32.
                    ObjectAnimator btnRightAnim = ObjectAnimator.ofFloat(btn_right, "x", screenSize.x / 2, buttonCenterDistance);
                    btnRightAnim.setDuration(200);
                    btnRightAnim.start();

                    // btn_left enters from just past the left edge (−width) to mid-screen minus
                    // buttonLeftPadding minus 32. With 1080 px width and 174 px padding that is
                    // 540 − 174 − 32 = 334.
                    ObjectAnimator btnLeftAnim = ObjectAnimator.ofFloat(btn_left, "x", btn_left.getWidth() * -1,
                            screenSize.x / 2 - buttonLeftPadding - buttonCenterDistance);
                    btnLeftAnim.setDuration(200);
                    btnLeftAnim.start();

                    // btn_center drops in y from just above the top (−height) to mid-screen height
                    // minus the icon size. With 1920 px height and a 96 px icon that is 960 − 96 =
                    // 864.
                    ObjectAnimator btnCenterAnim = ObjectAnimator.ofFloat(btn_center, "y", btn_center.getHeight() * -1,
                            screenSize.y / 2 - buttonHeigthPixel);
                    btnCenterAnim.setDuration(200);
                    btnCenterAnim.start();

                    // Hiding settingButton is what marks the menu as open for this listener and
                    // for onBackPressed. The shop badge is hidden with it.
                    settingButton.setVisibility(View.GONE);
                    shopButton.setVisibility(View.GONE);
                    shopNotice.setVisibility(View.GONE);
                }

            }
        });

        settingButton = (ImageView) findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launchSetting ignores its View argument, so null is accepted.
                launchSetting(null);
            }
        });

        shopButton = (ImageView) findViewById(R.id.shop_button);
        shopNotice = (ImageView) findViewById(R.id.shop_notice);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchShop();
            }
        });

        imageOptionPanel = findViewById(R.id.image_option_panel);
        bottomPanel = findViewById(R.id.bottom_panel);

        // Initial state: action menu panel hidden, bottom panel shown.
        imageOptionPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The preload branch runs only while StorageHelper's preload flag is unset. If no sticker-set
     * JSON is stored yet, it stores the embedded collection, then copies the bundled images for
     * the six ids on an AsyncTask. Once the preload flag is set, later launches go straight to
     * checkStickerFromServer. The server check runs after local data exists on both paths.
     */
    private void initPreLoadStickersAndCheckFromServer() {
        // Bundled sticker ids. Each needs drawables named sticker_cover_<id>,
        // sticker_cover_blank_<id> and sticker_big_<id>, and an entry in the embedded collection.
        final int[] initIds = new int[]{2, 5, 6, 7, 8, 10};
        if (!StorageHelper.isStickerPreload()) {
            // The seed is written only when nothing is stored. If a first launch is interrupted
            // after saving the JSON but before the flag is set, the next launch skips this and
            // repeats only the image copy.
            if (StorageHelper.getAllStickerSetJson().length() == 0) {
                // Six sticker entries, each wrapped in a "sticker" object inside the "stickers"
                // array. Their field names must match what StickerCollectionDao maps for Gson to
                // fill them.
                String iniStr = "{\n" +
                        "    \"stickers\": [\n" +
                        "        {\n" +
                        "            \"sticker\": {\n" +
                        "                \"id\": 10,\n" +
                        "                \"cover_image\": \"https://stickers.example/uploads/sticker_cover/image/10/sticker_cover.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"big_image\": \"https://stickers.example/uploads/sticker_big/image/10/sticker_big.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"small_image\": \"https://stickers.example/uploads/sticker_small/image/10/sticker_small.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"cover_blank_image\": \"https://stickers.example/uploads/cover_blank/image/10/cover_blank.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"preview_image\": \"https://stickers.example/uploads/preview/image/10/preview.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"row\": 12,\n" +
                        "                \"column\": 4,\n" +
                        "                \"background_color\": \"#808284\",\n" +
                        "                \"width_big\": \"256\",\n" +
                        "                \"height_big\": \"256\",\n" +
                        "                \"width_small\": \"128\",\n" +
                        "                \"height_small\": \"128\",\n" +
                        "                \"overlay_color\": \"#000000\",\n" +
                        "                \"created_at\": \"2015-03-13 17:20:45 +0700\",\n" +
                        "                \"updated_at\": \"2015-05-19 14:29:22 +0700\",\n" +
                        "                \"apple_purchase_id\": \"\",\n" +
                        "                \"google_purchase_id\": \"\",\n" +
                        "                \"title\": \"Get this set for free!\",\n" +
                        "                \"description\": \"Limited time only\",\n" +
                        "                \"is_doodle\": true,\n" +
                        "                \"sticker_name\": \"Nature Doodle\",\n" +
                        "                \"copyright\": \"© Example Studio\",\n" +
                        "                \"sticker_price\": \"\",\n" +
                        "                \"sticker_desc\": \"\",\n" +
                        "                \"expire_date\": \"\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"sticker\": {\n" +
                        "                \"id\": 8,\n" +
                        "                \"cover_image\": \"https://stickers.example/uploads/sticker_cover/image/8/sticker_cover.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"big_image\": \"https://stickers.example/uploads/sticker_big/image/8/sticker_big.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"small_image\": \"https://stickers.example/uploads/sticker_small/image/8/sticker_small.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"cover_blank_image\": \"https://stickers.example/uploads/cover_blank/image/8/cover_blank.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"preview_image\": \"https://stickers.example/uploads/preview/image/8/preview.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"row\": 12,\n" +
                        "                \"column\": 4,\n" +
                        "                \"background_color\": \"#808284\",\n" +
                        "                \"width_big\": \"256\",\n" +
                        "                \"height_big\": \"256\",\n" +
                        "                \"width_small\": \"128\",\n" +
                        "                \"height_small\": \"128\",\n" +
                        "                \"overlay_color\": \"#000000\",\n" +
                        "                \"created_at\": \"2015-01-29 17:26:04 +0700\",\n" +
                        "                \"updated_at\": \"2015-05-19 14:06:59 +0700\",\n" +
                        "                \"apple_purchase_id\": \"\",\n" +
                        "                \"google_purchase_id\": \"\",\n" +
                        "                \"title\": \"Get this set for free!\",\n" +
                        "                \"description\": \"Limited time only\",\n" +
                        "                \"is_doodle\": true,\n" +
                        "                \"sticker_name\": \"Wishful\",\n" +
                        "                \"copyright\": \"© Example Studio\",\n" +
                        "                \"sticker_price\": \"\",\n" +
                        "                \"sticker_desc\": \"\",\n" +
                        "                \"expire_date\": \"\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"sticker\": {\n" +
                        "                \"id\": 7,\n" +
                        "                \"cover_image\": \"https://stickers.example/uploads/sticker_cover/image/7/sticker_cover.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"big_image\": \"https://stickers.example/uploads/sticker_big/image/7/sticker_big.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"small_image\": \"https://stickers.example/uploads/sticker_small/image/7/sticker_small.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"cover_blank_image\": \"https://stickers.example/uploads/cover_blank/image/7/cover_blank.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"preview_image\": \"https://stickers.example/uploads/preview/image/7/preview.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"row\": 12,\n" +
                        "                \"column\": 4,\n" +
                        "                \"background_color\": \"#d1d2d4\",\n" +
                        "                \"width_big\": \"256\",\n" +
                        "                \"height_big\": \"256\",\n" +
                        "                \"width_small\": \"128\",\n" +
                        "                \"height_small\": \"128\",\n" +
                        "                \"overlay_color\": \"#000000\",\n" +
                        "                \"created_at\": \"2015-01-29 17:26:04 +0700\",\n" +
                        "                \"updated_at\": \"2015-05-19 14:07:47 +0700\",\n" +
                        "                \"apple_purchase_id\": \"\",\n" +
                        "                \"google_purchase_id\": \"\",\n" +
                        "                \"title\": \"Get this set for free!\",\n" +
                        "                \"description\": \"Limited time only\",\n" +
                        "                \"is_doodle\": false,\n" +
                        "                \"sticker_name\": \"Happy Days\",\n" +
                        "                \"copyright\": \"© Example Studio\",\n" +
                        "                \"sticker_price\": \"\",\n" +
                        "                \"sticker_desc\": \"\",\n" +
                        "                \"expire_date\": \"\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"sticker\": {\n" +
                        "                \"id\": 6,\n" +
                        "                \"cover_image\": \"https://stickers.example/uploads/sticker_cover/image/6/sticker_cover.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"big_image\": \"https://stickers.example/uploads/sticker_big/image/6/sticker_big.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"small_image\": \"https://stickers.example/uploads/sticker_small/image/6/sticker_small.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"cover_blank_image\": \"https://stickers.example/uploads/cover_blank/image/6/cover_blank.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"preview_image\": \"https://stickers.example/uploads/preview/image/6/preview.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"row\": 12,\n" +
                        "                \"column\": 4,\n" +
                        "                \"background_color\": \"#808284\",\n" +
                        "                \"width_big\": \"256\",\n" +
                        "                \"height_big\": \"256\",\n" +
                        "                \"width_small\": \"128\",\n" +
                        "                \"height_small\": \"128\",\n" +
                        "                \"overlay_color\": \"#000000\",\n" +
                        "                \"created_at\": \"2015-01-29 17:26:04 +0700\",\n" +
                        "                \"updated_at\": \"2015-05-19 14:28:28 +0700\",\n" +
                        "                \"apple_purchase_id\": \"\",\n" +
                        "                \"google_purchase_id\": \"\",\n" +
                        "                \"title\": \"Get this set for free!\",\n" +
                        "                \"description\": \"Limited time only\",\n" +
                        "                \"is_doodle\": false,\n" +
                        "                \"sticker_name\": \"Blossom\",\n" +
                        "                \"copyright\": \"© Example Studio\",\n" +
                        "                \"sticker_price\": \"\",\n" +
                        "                \"sticker_desc\": \"\",\n" +
                        "                \"expire_date\": \"\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"sticker\": {\n" +
                        "                \"id\": 5,\n" +
                        "                \"cover_image\": \"https://stickers.example/uploads/sticker_cover/image/5/sticker_cover.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"big_image\": \"https://stickers.example/uploads/sticker_big/image/5/sticker_big.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"small_image\": \"https://stickers.example/uploads/sticker_small/image/5/sticker_small.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"cover_blank_image\": \"https://stickers.example/uploads/cover_blank/image/5/cover_blank.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"preview_image\": \"https://stickers.example/uploads/preview/image/5/preview.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"row\": 12,\n" +
                        "                \"column\": 4,\n" +
                        "                \"background_color\": \"#d1d2d4\",\n" +
                        "                \"width_big\": \"256\",\n" +
                        "                \"height_big\": \"256\",\n" +
                        "                \"width_small\": \"128\",\n" +
                        "                \"height_small\": \"128\",\n" +
                        "                \"overlay_color\": \"#000000\",\n" +
                        "                \"created_at\": \"2015-01-29 17:26:04 +0700\",\n" +
                        "                \"updated_at\": \"2015-05-19 14:28:11 +0700\",\n" +
                        "                \"apple_purchase_id\": \"\",\n" +
                        "                \"google_purchase_id\": \"\",\n" +
                        "                \"title\": \"Get this set for free!\",\n" +
                        "                \"description\": \"Limited time only\",\n" +
                        "                \"is_doodle\": false,\n" +
                        "                \"sticker_name\": \"Classic\",\n" +
                        "                \"copyright\": \"© Example Studio\",\n" +
                        "                \"sticker_price\": \"\",\n" +
                        "                \"sticker_desc\": \"\",\n" +
                        "                \"expire_date\": \"\"\n" +
                        "            }\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"sticker\": {\n" +
                        "                \"id\": 2,\n" +
                        "                \"cover_image\": \"https://stickers.example/uploads/sticker_cover/image/2/sticker_cover.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"big_image\": \"https://stickers.example/uploads/sticker_big/image/2/sticker_big.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"small_image\": \"https://stickers.example/uploads/sticker_small/image/2/sticker_small.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"cover_blank_image\": \"https://stickers.example/uploads/cover_blank/image/2/cover_blank.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"preview_image\": \"https://stickers.example/uploads/preview/image/2/preview.jpg?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1432025422&Signature=YOUR_SIGNATURE\",\n" +
                        "                \"row\": 12,\n" +
                        "                \"column\": 4,\n" +
                        "                \"background_color\": \"#808284\",\n" +
                        "                \"width_big\": \"256\",\n" +
                        "                \"height_big\": \"256\",\n" +
                        "                \"width_small\": \"128\",\n" +
                        "                \"height_small\": \"128\",\n" +
                        "                \"overlay_color\": \"#000000\",\n" +
                        "                \"created_at\": \"2015-01-29 17:26:04 +0700\",\n" +
                        "                \"updated_at\": \"2015-05-19 14:05:18 +0700\",\n" +
                        "                \"apple_purchase_id\": \"\",\n" +
                        "                \"google_purchase_id\": \"\",\n" +
                        "                \"title\": \"Get this set for free!\",\n" +
                        "                \"description\": \"Limited time only\",\n" +
                        "                \"is_doodle\": true,\n" +
                        "                \"sticker_name\": \"City Doodle\",\n" +
                        "                \"copyright\": \"© Example Studio\",\n" +
                        "                \"sticker_price\": \"\",\n" +
                        "                \"sticker_desc\": \"\",\n" +
                        "                \"expire_date\": \"\"\n" +
                        "            }\n" +
                        "        }\n" +
                        "    ]\n" +
                        "}";
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

                // Parses the embedded collection and stores it through StorageHelper, the same
                // store that checkStickerFromServer later updates.
                StickerCollectionDao collection = gson.fromJson(iniStr, StickerCollectionDao.class);

                StorageHelper.saveAllStickerSetJson(collection);
            }
            // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
            // thread. The non-cancelable dialog, with a maximum of six, keeps the user on this
            // screen until every id is handled.
            new AsyncTask<Void, Integer, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    loading = new ProgressDialog(MainActivity.this);
                    loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    loading.setMax(initIds.length);
                    loading.setMessage(getResources().getString(R.string.progress_init_default_sticker));
                    loading.setCancelable(false);
                    loading.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0; i < initIds.length; i++) {
                        int id = initIds[i];
                        // Resource ids are looked up by names built from the sticker id. Id 7, for
                        // example, gives sticker_cover_7, sticker_cover_blank_7 and sticker_big_7.
                        int coverId = getResources().getIdentifier("sticker_cover_" + id, "drawable", getPackageName());
                        int coverBlankId = getResources().getIdentifier("sticker_cover_blank_" + id, "drawable", getPackageName());
                        int bigId = getResources().getIdentifier("sticker_big_" + id, "drawable", getPackageName());

                        // Each image type is decoded and written as PNG only when FileManager does
                        // not already report it loaded, so a repeated run skips files that were
                        // finished.
                        if (!FileManager.isStickerLoaded(id, FileManager.STICKER_IMAGE_TYPE_COVER)) {
                            FileManager.writeBitmapPNG(FileManager.getStickerImageName(id, FileManager.STICKER_IMAGE_TYPE_COVER), BitmapFactory.decodeResource(getResources(), coverId));
                        }
                        if (!FileManager.isStickerLoaded(id, FileManager.STICKER_IMAGE_TYPE_COVER_BLANK)) {
                            FileManager.writeBitmapPNG(FileManager.getStickerImageName(id, FileManager.STICKER_IMAGE_TYPE_COVER_BLANK), BitmapFactory.decodeResource(getResources(), coverBlankId));
                        }
                        if (!FileManager.isStickerLoaded(id, FileManager.STICKER_IMAGE_TYPE_BIG)) {
                            FileManager.writeBitmapPNG(FileManager.getStickerImageName(id, FileManager.STICKER_IMAGE_TYPE_BIG), BitmapFactory.decodeResource(getResources(), bigId));
                        }
                        // Reports 1 through 6 after each id, so the bar reaches its maximum
                        // exactly when the last id is done.
                        publishProgress(i + 1);
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    loading.setProgress(values[0]);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    loading.dismiss();
                    // The flag is set only after every copy has finished, so an interrupted run
                    // repeats the whole step on the next launch.
                    StorageHelper.setStickerPreload(true);
                    checkStickerFromServer();
                }
            }.execute();
        } else {
            checkStickerFromServer();
        }
    }


    /**
     * Loads the sticker collection through HTTPEngine and passes a successful response to
     * StorageHelper.updateStickerFromServer. A null response, a response with isSuccess false, or
     * the failure callback is only logged, with nothing shown to the user. The shop badge is not
     * touched here.
     */
    public void checkStickerFromServer() {
        HTTPEngine.getInstance().loadStickers(new HTTPEngineListener<StickerCollectionDao>() {
            @Override
            public void onResponse(StickerCollectionDao response, String rawJSONString) {
                if (response == null) {
                    Log.e("fah", "check sticker but no internet");
                } else {
                    if (response.isSuccess()) {
                        StorageHelper.updateStickerFromServer(response, true);
                    } else {
                        Log.e("fah", "check sticker error: " + response.getReason());
                    }
                }
            }

            @Override
            public void onFailure(StickerCollectionDao response, String rawJSONString) {
                Log.e("fah", "check sticker success but response fail");
            }
        });
    }

    /**
     * Receives Integer events posted to the default EventBus. Only EVENTBUS_UPDATE_STICKER_DATA
     * acts, by refreshing the shop badge; any other value is ignored.
     */
    public void onEvent(Integer arg) {
        if (arg.intValue() == VariableHelper.EVENTBUS_UPDATE_STICKER_DATA) {
            updateShopNotice();
        }
    }

    /**
     * Shows the badge when the stored shop notify count is above zero. Zero or a negative count
     * hides it.
     */
    private void updateShopNotice() {
        if (StorageHelper.getNotifyShop() > 0) {
            shopNotice.setVisibility(View.VISIBLE);
        } else {
            shopNotice.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses the menu opening: the fade layer goes from 0.7 back to 0 over 700 ms, the start
     * button turns from −135° back to 0°, and the three buttons slide out over 200 ms. It runs
     * from the start button, from back, and at the start of each image action.
     */
    private void resetStartButton() {
        Animation fadeOut = new AlphaAnimation(0.7f, 0.0f);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(700);
        fadeOut.setFillAfter(true);
        fadeLayer.startAnimation(fadeOut);

        RotateAnimation rotateLeft = new RotateAnimation(-135, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateLeft.setInterpolator(new DecelerateInterpolator());
        rotateLeft.setDuration(500);
        rotateLeft.setFillAfter(true);
        startButton.startAnimation(rotateLeft);

        // btn_right returns from buttonCenterDistance to mid-screen, for example 32 to 540 on a
        // 1080 px wide screen.
        ObjectAnimator btnRightAnim = ObjectAnimator.ofFloat(btn_right, "x", buttonCenterDistance, screenSize.x / 2);
        btnRightAnim.setDuration(200);
        btnRightAnim.start();

        // btn_left slides from its open x back to −width, just past the left edge.
        ObjectAnimator btnLeftAnim = ObjectAnimator.ofFloat(btn_left, "x", screenSize.x / 2 - buttonLeftPadding - buttonCenterDistance,
                btn_left.getWidth() * -1);
        btnLeftAnim.setDuration(200);
        btnLeftAnim.start();

        // btn_center rises from mid-screen minus its measured height to −height, above the top
        // edge.
        ObjectAnimator btnCenterAnim = ObjectAnimator.ofFloat(btn_center, "y", screenSize.y / 2 - btn_center.getHeight(),
                btn_center.getHeight() * -1);
        btnCenterAnim.setDuration(200);
        btnCenterAnim.start();

        // Restoring settingButton's visibility marks the menu as closed for the start button and
        // onBackPressed.
        settingButton.setVisibility(View.VISIBLE);
        shopButton.setVisibility(View.VISIBLE);
        // The badge is recomputed from storage rather than simply shown, because opening the menu
        // hid it regardless of the count.
        updateShopNotice();
    }

    //Hide StatusBar
    private void hideStatusBar() {
        // Below API 16 the window-level FLAG_FULLSCREEN is used. From API 16 on, the decor view's
        // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideStatusBar();

        // Extra spacing in dp, converted to pixels below for buttonLeftPadding.
        float EXTRA_PADDING = 15;

        // getDimension returns pixels as a float, and the cast drops any fraction. This runs on
        // every resume, so the menu geometry follows the current configuration.
        buttonHeigthPixel = (int) getResources().getDimension(R.dimen.main_menu_icon_width);
        buttonLeftPadding = (int) (buttonHeigthPixel * 1.5 + drawHelper.convertPixelFromDp(EXTRA_PADDING));

        screenSize = new Point(drawHelper.getScreenWidth(), drawHelper.getScreenHeight());

        // Re-applies the current page's title and background state immediately. prevCarouselTitle
        // is reset with it, so the next page change compares against what is actually shown.
        if (mpager != null) {
            String firstCarouselTitle = StorageHelper.getCarouselTitle(CarouselManager.getActiveCarouselIdAtPosition(mpager.getCurrentItem()));
            prevCarouselTitle = firstCarouselTitle;
            carouselTitle.setText(firstCarouselTitle);
            if (firstCarouselTitle.length() == 0) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
                anim.setDuration(0);
                anim.setFillAfter(true);
                carouselTitleBg.startAnimation(anim);
            } else {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
                anim.setDuration(0);
                anim.setFillAfter(true);
                carouselTitleBg.startAnimation(anim);
            }
        }
    }

    private void launchShop() {
        Intent intent = new Intent(this, ShopActivity.class);
        // REQUEST_STICKER_SHOP makes onActivityResult refresh the shop notice when the shop closes.
        startActivityForResult(intent, VariableHelper.REQUEST_STICKER_SHOP);
    }

    public void launchSetting(View view) {
        // overridePendingTransition must follow startActivity to apply the slide animations to
        // this transition.
        FlurryAgent.logEvent("Setting Clicked");
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_in_left_to_right, R.anim.anim_in_right_to_left);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The path is stored before super. It may be null if no photo has been started.
        outState.putString(EXTRA_PICTURE_PATH, mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    public void onClick(View v) {
        // Uses the clicked view's id directly as the page index to show.
        mpager.setVisibility(View.VISIBLE);
        mpager.setCurrentItem(v.getId());
    }

    public void chooseImage(View v) {
        // The menu is closed first, so it is already shut when the user comes back from the
        // picker.
        resetStartButton();
        FlurryAgent.logEvent("Library Clicked");
        // A true return lets the follow-up run at once. Otherwise the picker opens only from
        // onRequestPermissionsResult, once read permission is granted.
        if (PermissionHelper.requestPermission(new String[]{GALLERY_READ_PERMISSION}, this, REQUEST_CHOOSE_PHOTO_PERMISSION, null)) {
            chooseImageAfterGetPermission();
        }
    }

    private void chooseImageAfterGetPermission() {
        // Single-image pick. The path comes back under "pickedImageKey" and is handled in the
        // REQUEST_IMPORT_IMAGE branch.
        Intent pickIntent = new Intent(this, PickerActivity.class);
        startActivityForResult(pickIntent, VariableHelper.REQUEST_IMPORT_IMAGE);
    }

    public void doCollage(View v) {
        // Same permission flow as chooseImage, but with code 13 and no analytics event.
        resetStartButton();
        if (PermissionHelper.requestPermission(new String[]{GALLERY_READ_PERMISSION}, this, REQUEST_DO_COLLAGE_PERMISSION, null)) {
            doCollageAfterGetPermission();
        }
    }

    private void doCollageAfterGetPermission() {
        Intent pickIntent = new Intent(this, PickerActivity.class);
        // The multiple-pick flag makes the picker return an array under "pickedImagesKey", which
        // is handled as REQUEST_IMPORT_IMAGE_COLLAGE.
        pickIntent.putExtra("pickedMultipleKey", true);
        startActivityForResult(pickIntent, VariableHelper.REQUEST_IMPORT_IMAGE_COLLAGE);
    }

    public void takePicture(View v) {
        resetStartButton();
        FlurryAgent.logEvent("Camera Clicked");
        String desc = getResources().getString(R.string.desc_take_photo_permission);
        // The photo flow needs both camera and write permission, and it is the only request that
        // passes an explanation string to PermissionHelper.
        if (PermissionHelper.requestPermission(new String[]{CAMERA_PERMISSION, GALLERY_WRITE_PERMISSION}, this, REQUEST_TAKE_PHOTO_PERMISSION, desc)) {
            takePictureAfterGetPermission();
        }
    }

    private void takePictureAfterGetPermission() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(this, R.string.error_cannot_write_file_for_camera, Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT tells the camera app to write the full image into the file just
                // created. Only the path kept in mCurrentPhotoPath identifies it when the result
                // returns.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_TAKE_PHOTO_PERMISSION) {
            if (PermissionHelper.checkPermission(CAMERA_PERMISSION, permissions, grantResults) && PermissionHelper.checkPermission(GALLERY_WRITE_PERMISSION, permissions, grantResults)) {
                takePictureAfterGetPermission();
            } else {
                Toast.makeText(this, R.string.error_permission_not_grant, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CHOOSE_PHOTO_PERMISSION) {
            if (PermissionHelper.checkPermission(GALLERY_READ_PERMISSION, permissions, grantResults)) {
                chooseImageAfterGetPermission();
            } else {
                Toast.makeText(this, R.string.error_permission_not_grant, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_DO_COLLAGE_PERMISSION) {
            if (PermissionHelper.checkPermission(GALLERY_READ_PERMISSION, permissions, grantResults)) {
                doCollageAfterGetPermission();
            } else {
                Toast.makeText(this, R.string.error_permission_not_grant, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Creates an empty JPEG file in FileManager's camera folder and records its path in
     * mCurrentPhotoPath. It must run before the camera starts. The prefix is JPEG_, a
     * yyyyMMdd_HHmmss timestamp and an underscore; createTempFile adds a unique number and .jpg.
     * It throws IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String storageDir = FileManager.getCameraFolder();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                new File(storageDir)      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LumisLog.log("onActivityResult");
        // Each branch acts only for the request code it started. REQUEST_STICKER_SHOP ignores the
        // result code; the others need RESULT_OK, except the collage return, which acts on
        // RESULT_CANCELED.
        switch (requestCode) {
            case VariableHelper.REQUEST_STICKER_SHOP:
                updateShopNotice();
                break;
            case REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Recording the camera path, while the import branches set it to null, lets
                    // later screens tell a camera photo from a picked one.
                    PhotoHelper.setCameraPhotoPath(mCurrentPhotoPath);
                    Intent intent = new Intent(this, CropActivity.class);
                    intent.putExtra("pickedImageKey", mCurrentPhotoPath);
                    startActivity(intent);
                }
                break;
            case VariableHelper.REQUEST_IMPORT_IMAGE:
                if (resultCode == RESULT_OK) {
                    try {
                        // A null data intent throws inside this try and ends in the import error
                        // toast instead of opening CropActivity.
                        String path = data.getStringExtra("pickedImageKey");
                        PhotoHelper.setCameraPhotoPath(null);
                        Intent intent = new Intent(this, CropActivity.class);
                        intent.putExtra("pickedImageKey", path);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, R.string.error_import_photo, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case VariableHelper.REQUEST_IMPORT_IMAGE_COLLAGE:
                if (resultCode == RESULT_OK) {
                    // The picked paths go to CollageActivity. It is started for a result so that a
                    // cancel returns to the REQUEST_COLLAGE_ACTIVITY branch.
                    String[] paths = data.getStringArrayExtra("pickedImagesKey");
                    PhotoHelper.setCameraPhotoPath(null);
                    Intent intent = new Intent(this, CollageActivity.class);
                    intent.putExtra("pickedImagesKey", paths);
                    startActivityForResult(intent, VariableHelper.REQUEST_COLLAGE_ACTIVITY);
                }
                break;
            case VariableHelper.REQUEST_COLLAGE_ACTIVITY:
                // collage cancelled: reopen the picker with the returned images
                // Cancelling the collage with data reopens the multi-picker with the same images.
                // That loops picker (107), collage (105), picker again until the user finishes or
                // backs out without data.
                if (resultCode == RESULT_CANCELED) {
                    if (data != null) {
                        String[] paths = data.getStringArrayExtra("pickedImagesKey");
                        Intent pickIntent = new Intent(this, PickerActivity.class);
                        pickIntent.putExtra("pickedImagesKey", paths);
                        pickIntent.putExtra("pickedMultipleKey", true);
                        startActivityForResult(pickIntent, VariableHelper.REQUEST_IMPORT_IMAGE_COLLAGE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // adding counter for app opened
        RatingManager.increaseCurrentCounter(this);
        RatingManager.getCurrentCounter(this);

        // checking if should display dialog box or not
        boolean shouldDisplayRatingDialog = RatingManager.shouldDisplayDialog(this);
        if (shouldDisplayRatingDialog) {
            RatingManager.showRatingDialog(this);
        }
        Log.e("kee", "Should display rating dialog >>>>>> " + shouldDisplayRatingDialog);

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so the bus stops delivering to this activity once
        // it is gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, as the start button does. Only with the menu closed does
        // it leave the screen.
        if (settingButton.getVisibility() != View.VISIBLE) {
            resetStartButton();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Serves the prebuilt carouselImages as pages. Because instantiateItem returns the view
     * itself, isViewFromObject can compare by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return carouselLength;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The "Added" tag marks a view already placed in the container. Later calls for the
            // same position return it without adding it again, since a view that already has a
            // parent cannot be added a second time.
            ImageView view = carouselImages.get(position);

            if (view.getTag() == null) {
                view.setTag("Added");
                // addView with an index greater than the child count throws, so the view is
                // appended when too few children exist. Position 2 with one child appends, while
                // position 2 with two children inserts at index 2.
                if (container.getChildCount() < position) {
                    container.addView(view);
                } else {
                    container.addView(view, position);
                }
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup v, int i, Object o) {
        }
    }
}
