/*
 * Declares the two backend GET requests that confirm a pushed call: the dialog list queried by
 * call id, and a conference's status addressed by id.
 */
package org.qtproject.example.takmessenger;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RetrofitAPICall {

    @GET("call-aux/api/v1/dlg-list")
    Call<ResponseObject> getData(
            @Query("call_id") String callId
    );

    //Video Conference Status
    @GET("video-conference/api/v1/conference/{conferenceId}/status")
    Call<StatusResponse> getVideoConferenceState(
            @Path("conferenceId") String conferenceId
    );
}
