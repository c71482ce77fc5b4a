/*
 * Builds the black-and-white cutout for a personal doodle sticker from the temporary captured
 * photo. The photo is decoded at 256x256, rotated 90 degrees, and its pixels are kept in mInData
 * as the unchanging source. Each threshold chosen on the seek bar reruns applyLuminanceFilter,
 * which writes transparent or white pixels into mOutData and then into the shared contrastBmp
 * shown in the preview. The OK button saves whatever contrastBmp holds at that moment as a PNG and
 * posts an Integer result code on the default EventBus.
 */
package com.ralderel.oreo.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralderel.oreo.R;
import com.ralderel.oreo.activities.PersonalDoodleActivity;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.helper.VariableHelper;

import de.greenrobot.event.EventBus;

import rapid.decoder.BitmapDecoder;

public class PersonalDoodleAdjustFragment extends Fragment {
    private ImageView imageView;
    private Bitmap contrastBmp;
    /**
     * Keeps the threshold away from both ends of the 0..255 range: progress 0..215 plus this
     * offset gives thresholds from 20 to 235.
     */
    private int thresholdOffset = 20;
    /**
     * Side length of the square working image; both pixel arrays and contrastBmp are sized
     * imgWidth*imgWidth.
     */
    private int imgWidth = 256;
    //inData will hold image data of the original image
    private int []mInData;

    //outData will hold image data after applying the luminance threshold
    private int []mOutData;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_persona_doodle_adjust, container, false);
        initInstances(rootView);
        return rootView;
    }

    private void initInstances(View rootView) {
        imageView = (ImageView) rootView.findViewById(R.id.personal_doodle_preview);
        DrawHelper drawHelper = DrawHelper.getInstance(getActivity());
        // Square preview whose side is the screen width minus 20dp.
        int outputSizeWidth = drawHelper.getScreenWidth() - drawHelper.convertPixelFromDp(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(outputSizeWidth, outputSizeWidth);
        imageView.setLayoutParams(params);


        Matrix mtx = new Matrix();
        mtx.postRotate(90);


        // The file is decoded scaled to 256x256 and then rotated 90 degrees, and a square stays
        // 256x256 after the rotation, so the pixel arrays below match it.
        Bitmap oriBmp = Bitmap.createBitmap(BitmapDecoder.from(FileManager.getTmpPersonalDoodleImageName())
                .scale(imgWidth, imgWidth).decode(), 0, 0, imgWidth, imgWidth, mtx ,true);
        imageView.setImageBitmap(oriBmp);

        mInData = new int[imgWidth*imgWidth];
        mOutData = new int[imgWidth*imgWidth];

        // mInData is filled once and never written again, so each threshold change starts from the
        // original photo instead of an earlier result.
        oriBmp.getPixels(mInData,0,imgWidth,0,0,imgWidth,imgWidth);

        // A single reusable output bitmap: every filter pass overwrites it, and the OK button
        // saves it.
        contrastBmp = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888);

        SeekBar seekbarThreshold = (SeekBar) rootView.findViewById(R.id.seekber_threshold);
        // max = 255 - 40 = 215, so the starting progress is 107 and the starting threshold is 107
        // + 20 = 127.
        int max = 255 - (thresholdOffset * 2);
        seekbarThreshold.setMax(max);
        seekbarThreshold.setProgress(max / 2);
        // The listener is attached only after setProgress, so the first filter pass has to be
        // started here.
        applyLuminanceFilter(max / 2 + thresholdOffset);
        seekbarThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags are handled, and the offset turns progress back into a
                    // threshold.
                    applyLuminanceFilter(thresholdOffset + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = false;
                try {
                    // The cast requires the host activity to be a PersonalDoodleActivity. Any
                    // exception from the cast or from writing the file leaves success false and
                    // posts the error code.
                    String path = ((PersonalDoodleActivity)getActivity()).getFinalPersonalDoodleImageName();
                    success = FileManager.writeBitmapPNG(path, contrastBmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (success) {
                    EventBus.getDefault().post(new Integer(VariableHelper.EVENTBUS_P_DOODLE_SAVE_STICKER_OK));
                } else {
                    EventBus.getDefault().post(new Integer(VariableHelper.EVENTBUS_P_DOODLE_TAKE_PHOTO_ERROR));
                }
            }
        });
    }

    /**
     * Any pixel brighter than threshold becomes transparent and any other pixel opaque white, so
     * only the dark parts of the photo remain as the sticker shape.
     */
    private void applyLuminanceFilter(int threshold) {
        final int size = imgWidth * imgWidth;

        //the pixel array contains the current pixel
        float []pixels = new float[3];

        //do for every pixel in the original image
        for( int i = 0; i < size; ++i ) {
            //get current pixel color
            pixels[0]= (float)((mInData[i]>>0) & 0xFF);
            // In a packed ARGB int, bits 0-7 hold blue, 8-15 green and 16-23 red, so pixels[0] is
            // blue and pixels[2] is red. Alpha is ignored.
            pixels[1]= (float)((mInData[i]>>8) & 0xFF);
            pixels[2]= (float)((mInData[i]>>16) & 0xFF);

            //perform a weighted average
            final float blackWhiteLvl = 0.07210f * pixels[0] + 0.71540f * pixels[1] + 0.21250f * pixels[2];

            // bright pixels become transparent, dark pixels opaque white
            if (blackWhiteLvl > threshold) {
                // The weights add up to 1.0, so the level stays in 0..255. For example, a mid gray
                // of 128 in every channel gives 128, which is above the default 127 and becomes
                // transparent.
                mOutData[i] = Color.TRANSPARENT;
            } else {
                mOutData[i] = Color.WHITE;
            }
        }

        // The bitmap is set on the view again after its pixels change so the preview shows the new
        // result.
        contrastBmp.setPixels(mOutData, 0, imgWidth, 0, 0, imgWidth, imgWidth);
        imageView.setImageBitmap(contrastBmp);
    }
}
