/*
 * Retrofit declarations for the two-step token refresh: init-refresh returns a flow id that
 * refresh sends back for new tokens.
 */
package org.elletor.sso;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SsoApiInterface {
    @POST("uaa-dragon/api/v1/init-refresh")
    Call<FlowIdResponse> initRefresh();

    @POST("uaa-dragon/api/v1/refresh")
    Call<RefreshTokenResponse> refreshToken(@Body RefreshTokenRequestBody body);
}
