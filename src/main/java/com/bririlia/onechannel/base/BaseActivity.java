/*
 * Shows a message dialog in one of two ways: below Android 5.0 a platform AlertDialog, from 5.0 on
 * the app's DialogBuilder shown through the fragment manager, while each screen supplies its own
 * no-internet dialog.
 */
package com.bririlia.onechannel.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;

import com.bririlia.onechannel.R;
import com.bririlia.onechannel.util.DialogBuilder;

/**
 * Base of both screens: the dialogs of LeanBackBaseActivity, a dialog with an optional close
 * button, and the no-internet dialog that each screen builds for itself.
 */
public abstract class BaseActivity extends LeanBackBaseActivity {

    /**
     * TvPlayingActivity's version falls back to the no_internet text when str is null or empty,
     * and offers Settings and Try again.
     */
    public abstract void showDialogNoInterNet(String str);

    public void showDialog(String str, int number) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Only this branch swaps a null or empty message for the internet_have_problem text,
            // and it adds Close whatever number is.
            if (str != null && !str.isEmpty()) {
                builder.setMessage(str);
            } else
                builder.setMessage(getString(R.string.internet_have_problem));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getString(R.string.button_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            DialogBuilder builder = new DialogBuilder();
            builder.setMessage(str);
            // Here number decides the button: 1 adds Close, which cancels the dialog, and any
            // other value shows the message without a button.
            if (number == 1) {
                builder.setNegativeButton(getString(R.string.button_close),
                        new DialogBuilder.OnDialogNotifiCallback() {
                            @Override
                            public void onButton1(Dialog dialog) {
                                dialog.cancel();
                            }
                        });
            }
            builder.show(getFragmentManager(), "");
        }
    }
}
