package com.bririlia.onechannel.ui.tvplaying;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.bririlia.onechannel.R;
import com.bririlia.onechannel.base.BaseActivity;
import com.bririlia.onechannel.common.Common;
import com.bririlia.onechannel.data.model.App;
import com.bririlia.onechannel.data.model.Box;
import com.bririlia.onechannel.data.model.TvChannel;
import com.bririlia.onechannel.util.Tools;

import java.util.List;

/**
 * Player screen. It asks the CMS for the box, the channel and an app update, plays the first
 * channel in TvPlayingFragment and switches channels with the remote's digit keys.
 */
public class TvPlayingActivity extends BaseActivity implements TvPlayingContract.View, TvPlayingFragment.TVPlayingClickListener {
    TvPlayingContract.Presenter presenter;
    TvPlayingFragment fragment;
    List<TvChannel> channels;
    String inputNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_playing);
        presenter = new TvPlayingPresenter(this);
        String msg = getIntent().getStringExtra("msg");
        if (msg != null && !msg.isEmpty()) {
            showDialog(msg);
        }
        presenter.getInfo();
        presenter.getListChannel();
        presenter.updateApk();
    }

    @Override
    public void onInfoResponse(Box box) {
        if (box != null) {
            Common.setBoxId(box.getId());
        } else {
            showDialogNoInterNet("");
        }
    }

    @Override
    public void onListChanelResponse(List<TvChannel> list) {
        if (list == null) {
            showDialogNoInterNet("");
            return;
        }
        channels = list;
        fragment = new TvPlayingFragment(list.get(0), 0, this, presenter);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Hands the APK link to the system when the CMS offers a newer version than the installed one.
     */
    @Override
    public void onUpdateApkReponse(App app) {
        try {
            if (app.getVersion_code() > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getLink())));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like LoginActivity's dialog, but Try again starts this screen again.
     */
    @Override
    public void showDialogNoInterNet(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str != null && !str.isEmpty() ? str : getString(R.string.no_internet));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.button_setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        builder.setNegativeButton(getString(R.string.button_try_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (Tools.isInternetAvailable()) {
                    startActivity(new Intent(TvPlayingActivity.this, TvPlayingActivity.class));
                    finish();
                } else {
                    showDialogNoInterNet("");
                }
            }
        });
        builder.create().show();
    }

    /**
     * Digits are collected up to two and shown by the fragment. The second digit plays the channel
     * at that 1-based place in the list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fragment != null && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            inputNumber += keyCode - KeyEvent.KEYCODE_0;
            fragment.inputChannel(inputNumber);
            if (inputNumber.length() == 2) {
                playInputNumber();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A click on the video, or the remote's OK, plays a one-digit number at once.
     */
    @Override
    public void onClickTvPlaying() {
        if (!inputNumber.isEmpty()) {
            fragment.setInputNumberVisible(View.GONE);
            playInputNumber();
        }
    }

    private void playInputNumber() {
        int number = Integer.parseInt(inputNumber);
        inputNumber = "";
        if (number >= 1 && number <= channels.size()) {
            fragment.setChanel(channels.get(number - 1), number - 1);
        } else {
            fragment.setInputNumberVisible(View.GONE);
        }
    }
}
