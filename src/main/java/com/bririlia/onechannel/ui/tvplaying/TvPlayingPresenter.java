/*
 * Carries out the tv-playing screen's server requests through NetworkService and reports results
 * to the view. Each method enqueues an asynchronous Retrofit call with Common.getHeaders(),
 * unwraps the reply's "data" object with Gson and hands a model to the view. Failures are handled
 * per call: the channel list and box info report null on transport failure, box-info HTTP errors
 * open dialogs on TvPlayingActivity, log writes only log, and the update check stays silent.
 */
package com.bririlia.onechannel.ui.tvplaying;

import android.util.Log;

import com.bririlia.onechannel.Constant;
import com.bririlia.onechannel.R;
import com.bririlia.onechannel.common.Common;
import com.bririlia.onechannel.data.model.App;
import com.bririlia.onechannel.data.model.Box;
import com.bririlia.onechannel.data.model.LogModel;
import com.bririlia.onechannel.data.model.TvChannel;
import com.bririlia.onechannel.data.network.NetworkBuilder;
import com.bririlia.onechannel.data.network.NetworkService;
import com.bririlia.onechannel.util.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TvPlayingPresenter implements TvPlayingContract.Presenter {
    TvPlayingContract.View view;
    NetworkService networkService;

    public TvPlayingPresenter(TvPlayingContract.View view) {
        // The service is taken once from NetworkBuilder and reused for every request.
        networkService = NetworkBuilder.getNetworkService();
        this.view = view;
    }

    /**
     * Expects data.chanels to be a single channel object, which is wrapped in a one-element list.
     * Any HTTP error or transport failure passes null, so the view must accept a null list.
     */
    @Override
    public void getListChannel() {
        Call<JsonObject> call = networkService.getListChannel(Common.getHeaders());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body().get("data").getAsJsonObject().get("chanels").getAsJsonObject();
                    TvChannel tvChannel = new Gson().fromJson(jsonObject, TvChannel.class);
                    List<TvChannel> list = new ArrayList<>();
                    list.add(tvChannel);
                    view.onListChanelResponse(list);
                } else {
                    Log.d("onResponse code ", response.code() + "");
                    view.onListChanelResponse(null);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("ListChannel onFailure", t.getMessage() + "");
                view.onListChanelResponse(null);
            }
        });
    }

    /**
     * Fire-and-forget: the outcome is only logged and nothing reaches the view, so a failed log
     * write never affects playback.
     */
    @Override
    public void writeLog(LogModel model) {
        Call<String> call = networkService.writeLog(Common.getHeaders(), model);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    Log.d("binh", "write log succesful");
                } else {
                    Log.d("binh", "write log error" + response.message());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d("binh", "write log error" + t.getMessage());

            }
        });
    }

    /**
     * Asks the server for an app update. A JSON null in data.app means there is nothing to offer
     * and the view is not called; otherwise the parsed App is passed on. Transport failures are
     * ignored.
     */
    @Override
    public void updateApk() {
        Call<JsonObject> call = networkService.getUpdateApp(Common.getHeaders());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    if (response.body().get("data").getAsJsonObject().get("app").isJsonNull())
                        return;
                    JsonObject jsonObject = response.body().get("data").getAsJsonObject().get("app").getAsJsonObject();
                    App app = new Gson().fromJson(jsonObject, App.class);
                    view.onUpdateApkReponse(app);
                } else {
                    try {
                        String error_body = response.errorBody().string();
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(error_body, JsonObject.class);
                        String message = jsonObject.get("erros").getAsJsonObject().get("message").getAsString();
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches the box record from data.box. On a transport failure the view receives null; on an
     * HTTP error the view is cast to TvPlayingActivity and shown dialogs instead, so
     * onInfoResponse is not called at all.
     */
    @Override
    public void getInfo() {
        Call<JsonObject> call = networkService.getInfo(Common.getHeaders());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {

                    JsonObject jsonObject = response.body().get("data").getAsJsonObject().get("box").getAsJsonObject();
                    Box box = new Gson().fromJson(jsonObject, Box.class);
                    view.onInfoResponse(box);
                } else {
                    Gson gson = new Gson();
                    try {
                        // Error bodies are expected in the form {"erros": {"message": ...}}. Any other
                        // body gives the HTTP status message instead.
                        String error_body = response.errorBody().string();
                        String message;
                        try {
                            JsonObject jsonObject = gson.fromJson(error_body, JsonObject.class);
                            message = jsonObject.get("erros").getAsJsonObject().get("message").getAsString();
                        } catch (RuntimeException e) {
                            message = response.message();
                        }
                        ((TvPlayingActivity) view).showDialog(message);
                        // After the server message is shown, the status code picks a further
                        // dialog: ACC_CANCEL and ACC_NOTFOUND share the notify_acc_cancel string,
                        // ACC_END and ACC_PAUSE have their own, each filled with
                        // Tools.getMacAddress(), and any other code goes to showDialogNoInterNet
                        // with the message and that value appended.
                        int code = response.code();
                        Log.e("Check code", "getcode" + code + message);
                        if (code == Constant.ACC_CANCEL) {
                            ((TvPlayingActivity) view).showDialog(((TvPlayingActivity)view).getResources().getString(R.string.notify_acc_cancel,Tools.getMacAddress()), 2);
                        } else if (code == Constant.ACC_END) {
                            ((TvPlayingActivity) view).showDialog(((TvPlayingActivity)view).getResources().getString(R.string.notify_no_active,Tools.getMacAddress()), 2);
                        } else if (code == Constant.ACC_PAUSE) {
                            ((TvPlayingActivity) view).showDialog(((TvPlayingActivity)view).getResources().getString(R.string.notify_acc_pause,Tools.getMacAddress()), 2);
                        }else if (  code == Constant.ACC_NOTFOUND){
                            Log.e("Check view","getInfo");
                            ((TvPlayingActivity) view).showDialog(((TvPlayingActivity)view).getResources().getString(R.string.notify_acc_cancel,Tools.getMacAddress()), 2);
                        } else {
                            ((TvPlayingActivity) view).showDialogNoInterNet(message+"MAC:"+Tools.getMacAddress());
                        }
                    } catch (IOException e) {
                        // Reached only when the error body cannot be read.
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("getInfo onFailure", t.getMessage() + "");
                view.onInfoResponse(null);
            }
        });
    }
}
