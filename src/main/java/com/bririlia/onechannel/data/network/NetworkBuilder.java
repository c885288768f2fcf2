/*
 * Lazily builds one shared Retrofit instance over an OkHttp client with 5-second connect, write
 * and read timeouts and a Gson converter, and creates NetworkService proxies from it.
 */
package com.bririlia.onechannel.data.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkBuilder {

    /**
     * Created on the first getClient call and reused after that, so the baseUrl passed to any
     * later call has no effect.
     */
    private static Retrofit retrofit = null;
    private static String BASE_URL = "https://cms.tvservice.example/api/";

    public static Retrofit getClient(String baseUrl) {
        if (retrofit == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Each call creates a new proxy over the shared instance, always using BASE_URL.
     */
    public static NetworkService getNetworkService() {
        return getClient(BASE_URL).create(NetworkService.class);
    }
}
