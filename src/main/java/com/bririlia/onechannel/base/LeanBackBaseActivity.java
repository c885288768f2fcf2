/*
 * Base activity giving subclasses three modal UIs: a one-button message dialog, a spinner progress
 * dialog and a hand-built loading alert. Each loading variant keeps its dialog in a field so that
 * a later call with false dismisses that same instance. Only the most recent instance is tracked,
 * so a false call dismisses only the dialog from the latest true call.
 */
package com.bririlia.onechannel.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bririlia.onechannel.R;

public class LeanBackBaseActivity extends FragmentActivity {

    /**
     * Spinner dialog created by showLoadingScreen(true) and dismissed by showLoadingScreen(false).
     */
    ProgressDialog dialog;
    /**
     * Alert created by setProgressDialog(true) and dismissed by setProgressDialog(false).
     */
    AlertDialog loadingDialog;

    public void showDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back does not close it; only the Ok button dismisses it.
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showLoadingScreen(boolean b) {
        if (b) {
            dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage("Loading ...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Context.getDrawable(int) exists only from API 21, hence the guard; older devices
                // keep the default spinner drawable.
                dialog.setIndeterminateDrawable(getDrawable(R.drawable.jc_loading));
            }
            dialog.show();
            // Sized after show() so the wrap-content size applies to the window that is actually
            // displayed.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            // A false call made before any true call finds dialog null, and the check turns it
            // into a no-op.
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }
    /**
     * The row of spinner and text is built on every call, even for false, where it is simply
     * discarded.
     */
    public void setProgressDialog(boolean b) {
        int llPadding = 30;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(llPadding, llPadding, llPadding, llPadding);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        ll.setLayoutParams(llParam);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        // Right padding of 30 separates the spinner from the text beside it.
        progressBar.setPadding(0, 0, llPadding, 0);
        progressBar.setLayoutParams(llParam);

        // The text gets a fresh params object because the first one is already attached to the row
        // and the progress bar.
        llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        llParam.gravity = Gravity.CENTER;
        TextView tvText = new TextView(this);
        tvText.setText("Loading ...");
        tvText.setTextColor(Color.parseColor("#000000"));
        tvText.setTextSize(20);
        tvText.setLayoutParams(llParam);

        ll.addView(progressBar);
        ll.addView(tvText);
        if (b) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Unlike showDialog this one is cancelable, so back can close it; loadingDialog still
            // refers to it afterwards, and a later false call dismisses it again.
            builder.setCancelable(true);
            builder.setView(ll);
            loadingDialog = builder.create();
            loadingDialog.show();
            if (loadingDialog.getWindow() != null) {
                // Copies the current window attributes and overrides only width and height, so
                // every other attribute is kept.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(loadingDialog.getWindow().getAttributes());
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                loadingDialog.getWindow().setAttributes(layoutParams);
            }
        }else{
            if (loadingDialog != null) {
                loadingDialog .dismiss();
            }
        }
    }
}
