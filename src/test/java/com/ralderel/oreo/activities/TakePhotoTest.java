/*
 * Robolectric tests of taking a photo with the home screen's center button. When both permissions
 * are granted and a camera app is registered, the activity must start ACTION_IMAGE_CAPTURE with an
 * output in the camera folder. On RESULT_OK it must then open CropActivity with that file's path.
 * When the camera permission is refused, it must toast an error and start nothing but the
 * permission prompt. MediaStoreProvider plays the media store: call maps a file path to a numbered
 * content Uri and openFile opens that file again, so the test writes the shot through the very Uri
 * the activity sent.
 */
package com.ralderel.oreo.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.ralderel.oreo.R;
import com.ralderel.oreo.TestSupport;
import com.ralderel.oreo.files.FileManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** A camera app installed for ACTION_IMAGE_CAPTURE, so resolveActivity finds one. */
    private static void installCameraApp() {
        // The filter carries CATEGORY_DEFAULT because Intent.resolveActivity asks the package
        // manager for default-only matches, and a filter without that category would not be found.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /**
     * The system media store as seen by an app targeting API 23: starting ACTION_IMAGE_CAPTURE turns a file
     * EXTRA_OUTPUT into a content Uri (MediaStore.scanFile); the camera app writes through that Uri.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Links each handed-out Uri to the file it was made for; the map lives only as long as
         * this provider instance.
         */
        private final Map<Uri, File> files = new HashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Ids count from 1 by map size: the first path gets id 1, the second id 2. The method
            // name and extras are ignored, and the Uri is returned under EXTRA_STREAM.
            Uri uri = MediaStore.Files.getContentUri("external", files.size() + 1);
            files.put(uri, new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string into open flags; for "w" these include create and
            // truncate, so the camera's write replaces whatever the file held.
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Lets the test find out which file the activity's EXTRA_OUTPUT Uri stands for.
         */
        File fileOf(Uri uri) {
            return files.get(uri);
        }

        /**
         * The remaining operations return fixed values: no rows, no inserts, no changes, and every
         * Uri is typed image/jpeg.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPhotoOpensCrop() throws Exception {
        // With both permissions granted, the click goes straight to the capture intent and no
        // prompt is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installCameraApp();
        // Registering under MediaStore.AUTHORITY routes the resolver's media store calls, and
        // openOutputStream on the output Uri, to this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity main = TestSupport.home();

        main.findViewById(R.id.btn_center).performClick();

        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
        // The output must be a Uri this provider handed out, so fileOf finds its file.
        Uri out = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = media.fileOf(out);
        // Canonical paths are compared so that two spellings of the same camera folder still count
        // as equal.
        assertEquals(new File(FileManager.getCameraFolder()).getCanonicalPath(), photo.getParentFile().getCanonicalPath());

        // the camera app writes its shot to EXTRA_OUTPUT and answers OK
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // Writing through the resolver reaches openFile, so the 40 by 30 JPEG lands in photo.
        try (OutputStream o = main.getContentResolver().openOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // Data is null because the shot is read from EXTRA_OUTPUT, not from the result intent.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, null);

        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the file path under "pickedImageKey", not the content Uri.
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("pickedImageKey"));
        // A decoded width of 40 shows that the crop screen gets the shot written above.
        assertEquals(40, BitmapFactory.decodeFile(crop.getStringExtra("pickedImageKey")).getWidth());
    }

    @Test
    public void refusedPermissionShowsErrorAndOpensNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the camera is refused, so the click has to ask for permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        installCameraApp();
        MainActivity main = TestSupport.home();

        main.findViewById(R.id.btn_center).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_TAKE_PHOTO_PERMISSION, asked.requestCode);
        // Answers line up with requestedPermissions index by index: CAMERA is denied and any other
        // is granted, so [CAMERA, WRITE_EXTERNAL_STORAGE] gives [DENIED, GRANTED].
        int[] answers = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = Manifest.permission.CAMERA.equals(asked.requestedPermissions[i])
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // The answers are delivered as the system would deliver them after the prompt.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);

        assertEquals(main.getString(R.string.error_permission_not_grant), ShadowToast.getTextOfLatestToast());
        // only the system's permission prompt was started: no camera, no crop
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // Null means no further activity was started after the prompt.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
