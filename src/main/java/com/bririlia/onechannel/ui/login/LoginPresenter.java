/*
 * Sends the activation request asynchronously and turns the result into either a call to
 * onTokenReponse or a dialog on the activity. Success reads data.token from the body. An HTTP
 * error picks a localized message by status code, each formatted with the MAC address. A transport
 * failure reports the channel-load error. The casts require the view to be a LoginActivity.
 */
package com.bririlia.onechannel.ui.login;

import android.util.Log;

import com.bririlia.onechannel.Constant;
import com.bririlia.onechannel.R;
import com.bririlia.onechannel.data.model.ActiveAppModel;
import com.bririlia.onechannel.data.network.NetworkBuilder;
import com.bririlia.onechannel.data.network.NetworkService;
import com.bririlia.onechannel.util.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPresenter implements LoginContract.Presenter {
    LoginContract.View view;
    NetworkService networkService;

    public LoginPresenter(LoginContract.View view) {
        // The proxy is built once per presenter over NetworkBuilder's shared Retrofit instance.
        networkService = NetworkBuilder.getNetworkService();
        this.view = view;
    }

    @Override
    public void activeTvMax(ActiveAppModel activeAppModel) {
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch the
        // activity's views.
        networkService.activeTvMax(activeAppModel).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // Expects a body of the form {"data":{"token":"..."}}; a missing key throws
                    // inside the callback and never reaches the view.
                    JsonObject res = response.body().get("data").getAsJsonObject();
                    String token = res.get("token").getAsString();
                    view.onTokenReponse(token, "");
                } else {
                    Gson gson = new Gson();
                    String erros;
                    try {
                        // The error body is read as erros.message and only logged, or the HTTP status
                        // message when it has none. The user-facing text comes from the status code.
                        String error_body = response.errorBody().string();
                        try {
                            erros = gson.fromJson(error_body, JsonObject.class).get("erros").getAsJsonObject().get("message").getAsString();
                        } catch (RuntimeException e) {
                            erros = response.message();
                        }
                        int code = response.code();
                        Log.e("activeTvMax", "getcode" + code + erros);
                        // Status 402, and any code with no branch (for example 404 or 500), shows
                        // a dialog with request code 2 and keeps this screen open. Statuses 403
                        // and 401 go on to playback with a message via onTokenReponse(null, ...).
                        if (code == Constant.ACC_CANCEL) {
                            ((LoginActivity) view).showDialog(((LoginActivity)view).getResources().getString(R.string.notify_acc_cancel, Tools.getMacAddress()), 2);
                        } else if (code == Constant.ACC_END) {
                            view.onTokenReponse(null, ((LoginActivity)view).getResources().getString(R.string.notify_no_active, Tools.getMacAddress()));
                        } else if (code == Constant.ACC_PAUSE) {
                            view.onTokenReponse(null, ((LoginActivity)view).getResources().getString(R.string.notify_acc_pause, Tools.getMacAddress()));
                        } else {
                            ((LoginActivity)view).showDialog(((LoginActivity)view).getResources().getString(R.string.notify_code_error, Tools.getMacAddress()), 2);
                        }
                    } catch (IOException e) {
                        // When the error body cannot be read, only the stack trace is printed and
                        // the screen stays as it is.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("activeTvMax onFailure", t.getMessage() + "");
                // A network-level failure, such as hitting the 5-second timeout, passes a null
                // token, so playback opens carrying the channel-load error message.
                view.onTokenReponse(null, ((LoginActivity)view).getResources().getString(R.string.error_source_load_channel, Tools.getMacAddress()));

            }
        });

    }
}
