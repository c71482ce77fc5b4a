/*
 * Builds an AlertDialog from values that must be set through the setters before the fragment is
 * shown. onCreateDialog reads them when it builds the dialog, so a later setter call does not
 * change a dialog already built. An explicitly set context takes priority over the host activity.
 * The listener is optional: without one, the buttons only close the dialog.
 */
package com.ralderel.oreo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Yes/no dialog. An empty title shows none; without a negative label there is no negative
 * button. Each button calls its listener method, then the dialog closes.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public interface OnConfirmDialogListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * These are plain members, not fragment arguments, so they are not kept when the system
     * recreates the fragment; a recreated instance starts with the empty defaults and no listener.
     */
    private Context context;
    private String title = "";
    private String description = "";
    private String positiveButtonLabel = "";
    private String negativeButtonLabel = "";
    private OnConfirmDialogListener listener;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPositiveButtonLabel(String positiveButtonLabel) {
        this.positiveButtonLabel = positiveButtonLabel;
    }

    public void setNegativeButtonLabel(String negativeButtonLabel) {
        this.negativeButtonLabel = negativeButtonLabel;
    }

    public void setOnConfirmDialogListener(OnConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to the host activity when setContext was never called.
        AlertDialog.Builder builder = new AlertDialog.Builder(context != null ? context : getActivity());
        if (title != null && title.length() > 0)
            builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onConfirm();
                // dismissAllowingStateLoss still closes the dialog after the host has saved its
                // state, where plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        if (negativeButtonLabel != null && negativeButtonLabel.length() > 0) {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onCancel();
                    dismissAllowingStateLoss();
                }
            });
        }
        return builder.create();
    }
}
