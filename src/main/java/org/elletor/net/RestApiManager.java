/*
 * Holds one shared Retrofit setup for a REST base URL. Its OkHttp client pins certificates for two
 * hosts, uses 30-second connect, read and write timeouts, and retries failed connections, and Gson
 * converts bodies. getInstance creates the single instance lazily, and create turns the stored
 * builder into service implementations.
 */
package org.elletor.net;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import com.google.gson.Gson;

public class RestApiManager {

    private final String mBaseUrl;

    private final Retrofit.Builder mRetrofitBuilder;
    private Context mContext;

    //singleton
    private static volatile RestApiManager mInstance = null;

    private RestApiManager(Context context, String baseUrl) {

        mContext = context;
        mBaseUrl = baseUrl;

        // Connections to either host fail unless a certificate in the server chain matches this
        // SHA-256 pin.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("service-host.example", "sha256/V2CXHrDQ/LtJ45vKh8Jny78gocaD+cVENaNODPCzfSI=")
                .add("www.service-host.example", "sha256/V2CXHrDQ/LtJ45vKh8Jny78gocaD+cVENaNODPCzfSI=")
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        mRetrofitBuilder = new Retrofit
                .Builder()
                .baseUrl(mBaseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()));
    }

    /**
     * Double-checked locking over the volatile field builds the instance only once. After the
     * first call, context and baseUrl are ignored, so the first caller's URL applies to every
     * caller.
     */
    public static RestApiManager getInstance(Context context, String baseUrl) {

        if (mInstance == null) {
            synchronized (RestApiManager.class) {
                if (mInstance == null) {
                    mInstance = new RestApiManager(context, baseUrl);
                }
            }
        }

        return mInstance;
    }

    public <T> T create(final Class<T> service) {

        // Each call builds a new Retrofit from the same builder, so all services share one client
        // and base URL.
        Retrofit retrofitClient = mRetrofitBuilder
                .build();

        return retrofitClient.create(service);
    }
}
