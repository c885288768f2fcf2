/*
 * Activation screen. On start it reads the device MAC and id, then takes one of three paths: it
 * re-submits a stored activation code, jumps straight to playback when only a token is stored, or
 * waits for the user to enter a code. LoginPresenter sends the request and answers through
 * onTokenReponse, which always opens TvPlayingActivity, storing and installing the token when one
 * arrived or passing a message when none did. A connectivity receiver, registered in onCreate and
 * removed in onDestroy, restarts the screen when the network comes back unless a stored-code
 * request is in flight, as tracked by networkCheking.
 */
package com.bririlia.onechannel.ui.login;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bririlia.onechannel.Constant;
import com.bririlia.onechannel.R;
import com.bririlia.onechannel.admin.DevAdminReceiver;
import com.bririlia.onechannel.base.BaseActivity;
import com.bririlia.onechannel.common.Common;
import com.bririlia.onechannel.data.model.ActiveAppModel;
import com.bririlia.onechannel.data.network.NetworkStateReceiver;
import com.bririlia.onechannel.ui.tvplaying.TvPlayingActivity;
import com.bririlia.onechannel.util.Tools;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, LoginContract.View, NetworkStateReceiver.NetworkStateReceiverListener {
    Button btnActiveApp;
    EditText edtMacAddress;
    EditText edtActiveCode;
    String macAddress;
    String device_id;
    LoginContract.Presenter presenter;
    /**
     * Localized no-internet text, loaded in initView.
     */
    String noInternet;
    /**
     * Overlay hidden in initView when no code is stored, and in onTokenReponse when no token came
     * back.
     */
    RelativeLayout loading;
    DevicePolicyManager mDPM;
    ComponentName mDeviceAdminSample;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Set true only when initView sends a stored code while online. networkAvailable restarts the
     * screen only while it is false, and networkUnavailable clears it. Button submissions never
     * set it.
     */
    private boolean networkCheking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminSample = new ComponentName(LoginActivity.this, DevAdminReceiver.class);
        btnActiveApp = findViewById(R.id.btnActiveApp);
        loading = findViewById(R.id.loading);
        btnActiveApp.setOnClickListener(this);
        edtMacAddress = findViewById(R.id.edtMacAddress);
        edtActiveCode = findViewById(R.id.edtActiveCode);
        // Must run after the views are bound, since it writes into edtMacAddress and
        // edtActiveCode.
        initView();
        addNetworkReceiver();
    }


    /**
     * Picks the start path from preferences. A stored code while online fills the fields, sets
     * networkCheking and sends the request. A stored code while offline shows a toast and waits
     * for the receiver. No code but a token installs the header and opens playback without any
     * network call. With neither, the form stays up.
     */
    private void initView() {
        macAddress = Tools.getMacAddress();
        device_id = Tools.getDeviceId(this);
        edtMacAddress.setText(macAddress);
        presenter = new LoginPresenter(this);
        Tools.setContext(getApplicationContext());
        noInternet = getResources().getString(R.string.no_internet);
        SharedPreferences pref = getSharedPreferences(Constant.SHARE_PREF_NAME, Context.MODE_PRIVATE);
        String token = pref.getString(Constant.TOKEN, null);
        String activaedApp = pref.getString(Constant.KEY_ACTIVATE_APP, null);
        // Logs only whether a code exists, never the code itself.
        Log.e("ActivateKey", "k:" + (activaedApp != null));
        if (activaedApp != null) {
            edtActiveCode.setText(activaedApp);
            ActiveAppModel model = new ActiveAppModel(macAddress, activaedApp, device_id);
            if (Tools.isInternetAvailable()) {
                networkCheking = true;
                presenter.activeTvMax(model);
            } else {
                Toast.makeText(this, noInternet, Toast.LENGTH_SHORT).show();
                // Left false so the next connectivity-available event restarts this activity and
                // retries the stored code.
                networkCheking = false;
            }
        } else {
            loading.setVisibility(View.GONE);
            // A token without a stored code skips activation entirely.
            if (token != null) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("token", token);
                Common.setHeaders(headers);
                startActivity(new Intent(getApplicationContext(), TvPlayingActivity.class));
                // Finishing keeps this screen out of the back stack behind playback.
                finish();
            }
        }


    }

    private void addNetworkReceiver() {
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Pairs with addNetworkReceiver; unregisterReceiver throws if the receiver is not registered,
     * so this relies on onCreate having run.
     */
    private void removeNetworkReceiver() {
        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnActiveApp:
                ActiveAppModel model = new ActiveAppModel(macAddress, edtActiveCode.getText().toString(), device_id);
                if (Tools.isInternetAvailable()) {
                    // The code is saved before any response arrives, so even a rejected code is
                    // re-sent by initView on the next launch.
                    SharedPreferences pref = getSharedPreferences(Constant.SHARE_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(Constant.KEY_ACTIVATE_APP, edtActiveCode.getText().toString());
                    editor.apply();
                    presenter.activeTvMax(model);
                } else {
                    Toast.makeText(this, noInternet, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void showDialogNoInterNet(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (str != null && !str.isEmpty()) {
            builder.setMessage(str);
        } else
            builder.setMessage(getString(R.string.no_internet));
        builder.setCancelable(true);

        builder.setPositiveButton(
                getString(R.string.button_setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });

        builder.setNegativeButton(
                getString(R.string.button_try_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Uses the current text of the field, not the stored preference, and does
                        // not save it.
                        ActiveAppModel model = new ActiveAppModel(macAddress, edtActiveCode.getText().toString(), device_id);
                        if (Tools.isInternetAvailable()) {
                            presenter.activeTvMax(model);
                        } else {
                            showDialogNoInterNet(noInternet);
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onTokenReponse(String token, String msg) {
        // A non-null token is saved for later launches, installed as the "token" header, and
        // playback opens with an empty "msg" extra.
        if (token != null) {
            SharedPreferences pref = getSharedPreferences(Constant.SHARE_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(Constant.TOKEN, token);
            editor.apply();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", token);
            Common.setHeaders(headers);
            Intent playingIntent = new Intent(getApplicationContext(), TvPlayingActivity.class);
            playingIntent.putExtra("msg", "");
            startActivity(playingIntent);
            this.finish();
        } else {
            // No token: playback still opens, carrying msg as the "msg" extra, and the stored
            // activation code is kept.
            loading.setVisibility(View.GONE);
            Intent playingIntent = new Intent(getApplicationContext(), TvPlayingActivity.class);
            playingIntent.putExtra("msg", msg);
            startActivity(playingIntent);
            this.finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 2 re-runs initView only when the first result is granted, which creates
            // a new presenter and may resend a stored code; other codes are ignored.
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initView();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate, including for the instance that
        // networkAvailable finishes.
        removeNetworkReceiver();
    }

    @Override
    public void networkAvailable() {
        Log.e("Check network", "networkAvailable: " + networkCheking + "/");
        // With no stored-code request pending, the activity finishes and starts a fresh instance
        // whose onCreate runs initView again. For example, when a stored code met no network, it
        // is re-sent once connectivity returns.
        if (!networkCheking) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public void networkUnavailable() {
        // Clearing the flag means the next availability event always triggers a restart.
        networkCheking = false;
    }
}
