/*
 * Runs the two steps of making a personal doodle for the row and column passed in the intent: a
 * camera fragment, then an adjust fragment, both placed in R.id.fragment_container. Progress
 * arrives as Integer codes posted on the default EventBus. onEventMainThread reacts to them by
 * swapping fragments, finishing on errors, or returning the row, column and final image name with
 * RESULT_OK. Registration in onCreate is paired with unregistration in onDestroy.
 */
package com.ralderel.oreo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.dialog.ConfirmDialogFragment;
import com.ralderel.oreo.files.FileManager;
import com.ralderel.oreo.fragment.PersonalDoodleAdjustFragment;
import com.ralderel.oreo.fragment.PersonalDoodleCameraFragment;
import com.ralderel.oreo.helper.VariableHelper;

import de.greenrobot.event.EventBus;

public class PersonalDoodleActivity extends ActionBarActivity {

    private Context mContext;

    /**
     * Both are read from the intent extras and sent back unchanged in the result.
     */
    private int row = -1;
    private int column = -1;

    CameraState cameraState = CameraState.OPEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_doodle);

        // show up -
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        row = getIntent().getExtras().getInt("personal_row");
        column = getIntent().getExtras().getInt("personal_column");

        // The camera fragment is the first step; a recreated activity keeps the restored one. After
        // that, onEventMainThread swaps fragments.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PersonalDoodleCameraFragment()).commit();

        EventBus.getDefault().register(this);
    }

    /**
     * Derives the final image name from row and column; on SAVE_STICKER_OK it is returned as
     * personal_path.
     */
    public String getFinalPersonalDoodleImageName() {
        return FileManager.getPersonalStickerImageName(row, column, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * EventBus calls this on the main thread for every Integer posted to the default bus while
     * registered; values not in the switch are ignored. commitAllowingStateLoss is used because an
     * event can arrive after onSaveInstanceState, where commit would throw.
     */
    public void onEventMainThread(Integer arg) {
        switch (arg) {
            // Both error codes finish with no result set, so the caller gets RESULT_CANCELED.
            case VariableHelper.EVENTBUS_P_DOODLE_CAMERA_ERROR:
                Toast.makeText(mContext, R.string.error_camera, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case VariableHelper.EVENTBUS_P_DOODLE_TAKE_PHOTO_OK:

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PersonalDoodleAdjustFragment()).commitAllowingStateLoss();
                break;
            case VariableHelper.EVENTBUS_P_DOODLE_TAKE_PHOTO_ERROR:
                Toast.makeText(mContext, R.string.error_save_photo, Toast.LENGTH_SHORT).show();
                finish();
                break;
            // Retaking replaces the adjust fragment with a new camera fragment rather than popping
            // back, since no transaction here is added to the back stack.
            case VariableHelper.EVENTBUS_P_DOODLE_RETAKE_PHOTO:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PersonalDoodleCameraFragment()).commitAllowingStateLoss();
                break;
            // Success hands back personal_row, personal_column and personal_path.
            case VariableHelper.EVENTBUS_P_DOODLE_SAVE_STICKER_OK:
                Intent data = new Intent();
                data.putExtra("personal_row", row);
                data.putExtra("personal_column", column);
                data.putExtra("personal_path", getFinalPersonalDoodleImageName());
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up asks for confirmation first. Confirming closes without a result, so the caller
            // sees RESULT_CANCELED.
            case android.R.id.home: // show up -
                backToDecoration();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private enum CameraState {
        OPEN,
        TAKE_PHOTO,
        FINISH
    }

    /**
     * Only onConfirm acts; cancelling leaves the activity and its current fragment as they are.
     */
    private void backToDecoration() {
        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
        confirm.setContext(mContext);
        confirm.setTitle("");
        confirm.setDescription(getResources().getString(R.string.dialog_exit_decor_msg));
        confirm.setOnConfirmDialogListener(new ConfirmDialogFragment.OnConfirmDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        confirm.setPositiveButtonLabel(getResources().getString(R.string.txt_ok));
        confirm.setNegativeButtonLabel(getResources().getString(R.string.txt_cancel));
        confirm.show(getSupportFragmentManager(), "");
    }
}
