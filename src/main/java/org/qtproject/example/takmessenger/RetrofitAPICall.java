package org.qtproject.example.takmessenger;

import p9.b_2;

import r9.f_2;
import r9.s_2;
import r9.t_2;

public interface RetrofitAPICall {

    /**
     * The paths have no leading slash, so they resolve relative to the base URL, including any
     * path it carries.
     */
    @f_2("call-aux/api/v1/dlg-list")
    b_2<ResponseObject> getData(
            @t_2("call_id") String callId
    );

    //Video Conference Status
    @f_2("video-conference/api/v1/conference/{conferenceId}/status")
    b_2<StatusResponse> getVideoConferenceState(
            @s_2("conferenceId") String conferenceId
    );
}
