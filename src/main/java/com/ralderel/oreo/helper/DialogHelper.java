/*
 * Builds ConfirmDialogFragment instances from string resource ids. The title and message ids are
 * resolved through the context's resources. The fragment is then filled with the context, both
 * texts, the button labels and the listener, and returned without being shown, so the caller
 * decides when to display it.
 */
package com.ralderel.oreo.helper;

import android.content.Context;

import com.ralderel.oreo.dialog.ConfirmDialogFragment;

public class DialogHelper {

    private static String getString(Context context, int rId) {
        // Resources.getString throws Resources.NotFoundException for an id it does not know.
        return context.getResources().getString(rId);
    }

    public static ConfirmDialogFragment confirm(Context context, int rIdTitle, int rIdMessage, ConfirmDialogFragment.OnConfirmDialogListener actionListener) {
        // The short form uses the literal labels "OK" and "CANCEL", which are plain strings rather
        // than resources.
        return confirm(context, rIdTitle, rIdMessage, "OK", "CANCEL", actionListener);
    }

    public static ConfirmDialogFragment confirm(Context context, int rIdTitle, int rIdMessage, String positiveButtonLabel, String negativeButtonLabel, ConfirmDialogFragment.OnConfirmDialogListener actionListener) {
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setContext(context);
        confirmDialog.setTitle(getString(context, rIdTitle));
        confirmDialog.setDescription(getString(context, rIdMessage));
        confirmDialog.setOnConfirmDialogListener(actionListener);
        confirmDialog.setPositiveButtonLabel(positiveButtonLabel);
        confirmDialog.setNegativeButtonLabel(negativeButtonLabel);
        return confirmDialog;
    }
}
