/*
 * Retrofit interface for the backend API. Activation posts a model and needs no headers; every
 * other call takes caller-supplied headers. Most replies come back as a raw JsonObject for the
 * caller to parse, and writeLog's reply is declared as a String.
 */
package com.bririlia.onechannel.data.network;

import com.bririlia.onechannel.data.model.ActiveAppModel;
import com.bririlia.onechannel.data.model.LogModel;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NetworkService {
    /**
     * LoginPresenter calls this before any token exists and reads data.token from the returned
     * body.
     */
    @POST("active-code")
    Call<JsonObject> activeTvMax(@Body ActiveAppModel activeAppModel);

    @GET("categories")
    Call<JsonObject> getCategories(@HeaderMap Map<String, String> headers, @Query("type") String id);

    @GET("types")
    Call<JsonObject> getType(@HeaderMap Map<String, String> headers);

    /**
     * Every query value is a String, and Retrofit leaves out a query parameter whose value is
     * null.
     */
    @GET("movies")
    Call<JsonObject> getMovie(@HeaderMap Map<String, String> headers, @Query("cate") String cate, @Query("page") String page, @Query("limit") String limit, @Query("keyword") String keyword);

    @GET("broadcast")
    Call<JsonObject> getBroadcast(@HeaderMap Map<String, String> headers, @Query("chanel_id") String id, @Query("day") String day);

    @GET("chanels")
    Call<JsonObject> getListChannel(@HeaderMap Map<String, String> headers);

    @GET("info")
    Call<JsonObject> getInfo(@HeaderMap Map<String, String> headers);

    @GET("version/one")
    Call<JsonObject> getUpdateApp(@HeaderMap Map<String, String> headers);

    /**
     * The LogModel body is serialized by Gson using its field names as keys.
     */
    @POST("logs-chanel")
    Call<String> writeLog(@HeaderMap Map<String, String> headers, @Body LogModel model);

}
