/*
 * A DialogFragment whose AlertDialog is built only when the fragment manager asks for it, from the
 * message and button stored by the setters, so the setters have to run before show is called.
 */
package com.bririlia.onechannel.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message dialog shown with show(getFragmentManager(), tag). It has a button only when
 * setNegativeButton was called, and that button hands the dialog to the callback.
 */
public class DialogBuilder extends DialogFragment {
    private String message;
    private String negativeText;
    private OnDialogNotifiCallback negativeCallback;

    public interface OnDialogNotifiCallback {
        void onButton1(Dialog dialog);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButton(String text, OnDialogNotifiCallback callback) {
        negativeText = text;
        negativeCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The callback, not the text, decides whether a button is added: without one the dialog
        // has no button at all, as with showDialog(str, 2).
        if (negativeCallback != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The listener's DialogInterface is the dialog built here, so the cast holds,
                    // and the callback chooses whether to cancel or dismiss it.
                    negativeCallback.onButton1((Dialog) dialog);
                }
            });
        }
        return builder.create();
    }
}
