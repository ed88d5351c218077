/*
 * Runs a two-step token refresh against the SSO API and keeps the resulting registration data in
 * one shared instance. startRefreshTokenFlow posts init-refresh and, on HTTP 200, builds a request
 * body from the returned flow id plus the stored uuid and session token, then calls refreshToken.
 * A 200 from that second call overwrites the stored jwt and session token and hands the data to
 * the listener. The uuid has to be set beforehand, through updateRegistrationDataFromVoipConfig or
 * setRegisterationData. Both steps run asynchronously through Retrofit's enqueue, and failures at
 * either step reach the listener's onError.
 */
package org.elletor.sso;

import android.content.Context;
import android.util.Log;

import org.elletor.net.RestApiManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class SsoController {
    private static final String TAG = "SsoController";
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile SsoController mInstance;
    private final SsoApiInterface mSsoApiInterface;
    private RegisterationData mRegisterationData;


    private SsoController(Context context, RestApiManager restApiManager) {
        mSsoApiInterface = restApiManager.create(SsoApiInterface.class);
        mRegisterationData = new RegisterationData();
    }

    /**
     * The first call's arguments fix the instance; later calls return it and ignore the arguments
     * they pass.
     */
    public static SsoController getInstance(Context applicationContext, RestApiManager restApiManager) {
        if (mInstance == null) {
            synchronized (SsoController.class) {
                if (mInstance == null) {
                    mInstance = new SsoController(applicationContext, restApiManager);
                }
            }
        }
        return mInstance;
    }

    /**
     * Only the jwt and session token change; the uuid stays as loaded from the config, so the next
     * refresh can send it again.
     */
    private void updateRegistrationDataFromRefreshToken(RefreshTokenResponse body) {
        mRegisterationData.setJwt(body.getJwt());
        mRegisterationData.setSessionToken(body.getSessionToken());
    }


    /**
     * Also the second step of startRefreshTokenFlow, but it can be called directly with a prepared
     * body.
     */
    public void refreshToken(RefreshTokenRequestBody body, SsoRefreshTokenInterface listener) {
        Call<RefreshTokenResponse> requestCall = mSsoApiInterface.refreshToken(body);
        requestCall.enqueue(new Callback<RefreshTokenResponse>() {
            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                Log.d(TAG, String.format("Success to start refresh token with status code: %s", String.valueOf(response.raw().code())));
                // 200 updates the data and reports it; 400 is logged too, and it and any other code
                // go to onError.
                switch (response.raw().code()) {
                    case 200: {
                        // The stored object is changed in place, so the listener gets the same
                        // instance that registrationData() returns.
                        updateRegistrationDataFromRefreshToken(response.body());
                        listener.onFinished(mRegisterationData);
                        break;
                    }
                    case 400: {
                        Log.d(TAG, new StringBuilder("Failed to refresh token due to Bad Request. HTTP code: ").append(response.raw().code()).toString());
                    }
                    default: {
                        Throwable throwable = new Throwable(new StringBuilder("Refresh token failed. HTTP code: ").append(response.raw().code()).toString());
                        listener.onError(throwable);
                    }
                }
            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                Log.e(TAG, new StringBuilder("Failed to start refresh token due to:  ").append(t.toString()).toString());
                listener.onError(t);
            }
        });
    }

    /**
     * Returns the shared object itself, which later refreshes keep changing.
     */
    public RegisterationData registrationData() {
        return mRegisterationData;
    }

    /**
     * Later refreshes change the new object; references to the old one stop seeing updates.
     */
    public void setRegisterationData(RegisterationData data) {
        mRegisterationData = data;
    }

    public void startRefreshTokenFlow(SsoRefreshTokenInterface listener) {
        Call<FlowIdResponse> requestCall = mSsoApiInterface.initRefresh();
        requestCall.enqueue(new Callback<FlowIdResponse>() {

            @Override
            public void onResponse(Call<FlowIdResponse> call, Response<FlowIdResponse> response) {
                Log.d(TAG, String.format("Success to start refresh token with status code: %s", String.valueOf(response.raw().code())));
                // Only 200 goes on to the second step; other codes go to onError.
                if (response.raw().code() == 200) {
                    FlowIdResponse networkResponse = response.body();
                    // The uuid and session token are read when the response arrives, not when the
                    // flow started, so changes made in between are sent.
                    String uuid = mRegisterationData.getUuid();
                    String sessionToken = mRegisterationData.getSessionToken();
                    String flowId = networkResponse.getFlowId();
                    RefreshTokenRequestBody flowIdRequestBody = new RefreshTokenRequestBody(flowId, uuid, sessionToken);
                    refreshToken(flowIdRequestBody, listener);
                } else {
                    listener.onError(new Throwable(new StringBuilder("Init refresh token failed. HTTP code: ").append(response.raw().code()).toString()));
                }
            }

            @Override
            public void onFailure(Call<FlowIdResponse> call, Throwable t) {
                Log.e(TAG, new StringBuilder("Failed to start refresh token due to:  ").append(t.toString()).toString());
                listener.onError(t);
            }
        });
    }

    /**
     * Missing keys become empty strings, clearing any earlier value: {"userId":"u1"} sets uuid to
     * "u1" and both jwt and session token to "". A failure partway keeps the fields already set;
     * if "jwt" holds an object, uuid is updated before getAsString throws.
     */
    public void updateRegistrationDataFromVoipConfig(String jsonConfig) {
        try {
            // A top level that is an array or primitive makes getAsJsonObject throw, and the catch
            // below takes it.
            JsonObject jsonObject = JsonParser.parseString(jsonConfig).getAsJsonObject();
            mRegisterationData.setUuid(!jsonObject.has("userId") ? "" : jsonObject.get("userId").getAsString());
            mRegisterationData.setJwt(!jsonObject.has("jwt") ? "" : jsonObject.get("jwt").getAsString());
            mRegisterationData.setSessionToken(!jsonObject.has("session_token") ? "" : jsonObject.get("session_token").getAsString());
            Log.d(TAG, "Success to update regsitration date from json config");
        } catch (Throwable e) {
            // The config may carry the jwt and session token, so its content is not logged
            Log.e(TAG, "Could not parse malformed JSON config");
        }
    }
}
