/*
 * Turns Firebase data pushes into call wake-ups. The "body" entry picks a scenario, a
 * certificate-pinned Retrofit client asks the backend to confirm the call, and only a positive
 * answer launches anything. A "groupcall" push checks the conference status and, on HTTP 200,
 * records the caller and group ids in static fields and brings up CustomMainActivity through
 * WakeUpNavatel. A "voipcall" push looks up the dialog list for the call id and, when the first
 * dialog holds a non-empty call id, starts IncomingCallService in the foreground. Both checks are
 * enqueued, so any launch happens in Retrofit's callback after onMessageReceived has returned.
 */
package org.qtproject.example.takmessenger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elletor.call.CallUtility;
import org.elletor.service.IncomingCallService;
import org.elletor.utils.IniUtils;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

        private static final String TAG = "takmessenger";
        private static boolean activeStageChoice;

        /**
         * Default backend root. Each qualifying push replaces it with the network/base_url ini
         * value, passing the current value as the fallback, so a value read earlier persists.
         * Retrofit rejects a base URL whose path does not end in a slash.
         */
        private static String BaseUrl="https://messenger.example/";

        public static String voipCallerId = "";
        public static String voipCallerNickname = "";

        public static String voipCallId = "";

        /**
         * Written together with liveGroupId only when a group-call status check answers 200; both
         * keep the last woken call's ids until the next such answer.
         */
        public static String liveCallerId = "";
        public static String liveGroupId = "";





        /**
         * Reads the registration token of the default Firebase app. Any exception, such as
         * Firebase not being initialised, yields an empty string instead.
         */
        public static String getToken()
        {
            String Token;
            try
            {
               Token = FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getToken();
            }
            catch (Exception ex)
            {
                Token = "";
            }

            return Token;
        }
        /**
         * Only delegates to the superclass; the new token is not kept here, so getToken is the way
         * to read it.
         */
        @Override
        public void onNewToken(String token) {
            super.onNewToken(token);
        }

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {


            Log.d(TAG, "Firebase push notification received. data:  " + remoteMessage.getData());


            // Pushes without a "body" data entry are dropped after the log line above, including
            // notification-only messages whose data map is empty.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0 && remoteMessage.getData().get("body")!=null )
            {

                Context context = getApplicationContext();

                BaseUrl  = org.elletor.utils.IniUtils.getValue(
                        context,"network","base_url",BaseUrl);



                String ActionType = remoteMessage.getData().get("body").toString();



                try {


                    //composing Retrofit Objects
                    CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
                    // Both host names are accepted only when the server's certificate chain
                    // contains a key matching this pin; any other chain fails the request, which
                    // then ends in onFailure.
                    pinnerBuilder.add("messenger.example", "sha256/V2CXHrDQ/LtJ45vKh8Jny78gocaD+cVENaNODPCzfSI=");
                    pinnerBuilder.add("www.messenger.example", "sha256/V2CXHrDQ/LtJ45vKh8Jny78gocaD+cVENaNODPCzfSI=");
                    CertificatePinner certificatePinner = pinnerBuilder.build();

                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    clientBuilder.certificatePinner(certificatePinner);
                    // Each phase may take up to 30 seconds, and OkHttp retries a failed
                    // connection, so a confirmation can arrive well after the push.
                    clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
                    clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
                    clientBuilder.writeTimeout(30L, TimeUnit.SECONDS); // write timeout
                    clientBuilder.retryOnConnectionFailure(true);
                    OkHttpClient client = clientBuilder.build();

                    Log.d(TAG, "base url is : "+BaseUrl);

                    Retrofit.Builder builder = new Retrofit.Builder();
                    // A malformed base URL makes this throw IllegalArgumentException, which the
                    // final catch only prints, so the push is then ignored.
                    builder.baseUrl(BaseUrl);
                    builder.client(client);

                    Gson gson = new Gson();
                    GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
                    builder.addConverterFactory(converterFactory);
                    //####composing Retrofit Objects




                    RetrofitAPICall api = builder.build().create(RetrofitAPICall.class);



                    // group call
                    if(ActionType.equals("groupcall")){
                        final String conferenceId = remoteMessage.getData().get("conference-id");
                        final String callerId = remoteMessage.getData().get("caller-uuid");

                        Log.d(TAG, "conferenceId "+conferenceId + " callerId "+ callerId);

                        // The push alone does not wake the app; the conference status endpoint is
                        // asked first, with the conference id from the push placed in the path.
                        Call<StatusResponse> call = api.getVideoConferenceState(conferenceId);

                        call.enqueue(new Callback<StatusResponse>() {
                            @Override
                            public void onResponse(final Call<StatusResponse> call,
                                                   final Response<StatusResponse> response) {
                                // Only 200 wakes the app; 404 is logged, and any other code, such
                                // as 500, passes silently.
                                if (response.code() == 200)
                                {
                                    Log.d(TAG, "request is successfull 200 ok" );
                                    // getLiveCallerId / getLiveGroupId read the woken call's ids.
                                    liveCallerId = callerId;
                                    liveGroupId = conferenceId;
                                    WakeUpNavatel(context, "groupcall", conferenceId, callerId);
                                }
                                else if (response.code() == 404)
                                {
                                    Log.d(TAG, "request is successfull 404 NOT FOUND" );
                                }
                            }
                            @Override
                            public void onFailure(final Call<StatusResponse> call, final Throwable t) {
                                Log.e(TAG, "check voip call failed:  " +t.toString());
                            }
                        });
                    }
                    else if(ActionType.equals("voipcall")){
                        final String phoneNumber = remoteMessage.getData().get("PhoneNumber");
                        final String callId = remoteMessage.getData().get("callid");
                        final String nickname = remoteMessage.getData().get("nickname");
                        String nickToUse = nickname;

                        // A missing or blank nickname, such as "  ", becomes "User", so the
                        // incoming-call service always gets a caller name.
                        if(nickToUse == null || nickToUse.trim().isEmpty())
                        {
                            nickToUse = "User";
                        }
                        // The raw call_type entry is converted to its display form before the
                        // lookup, and that converted value is what the service receives.
                        String callType = CallUtility.convertPureCallTypeToDisplayOne(remoteMessage.getData().get("call_type"));

                        Log.d(TAG, "voipcall push "+ callId);

                        Call<ResponseObject> call = api.getData(callId);

                        // nickToUse is reassigned above, so it is not effectively final and the
                        // anonymous callback cannot capture it; this copy can be captured.
                        final String finalNickToUse = nickToUse;
                        call.enqueue(new Callback<ResponseObject>() {

                            @Override
                            public void onResponse(final Call<ResponseObject> call, final Response<ResponseObject> response) {
                                // Each guard below logs and returns without starting the service:
                                // a non-2xx code, a null body, a null or empty dialog list, or a
                                // first dialog without children. Only the first dialog is
                                // inspected.
                                if (!response.isSuccessful()) {
                                    Log.e(TAG, "Response not successful: " + response.code());
                                    return;
                                }

                                ResponseObject responseObject = response.body();
                                if (responseObject == null)
                                {
                                    Log.e(TAG, "Response body is null");
                                    return;
                                }

                                if(responseObject.getDialog() == null || responseObject.getDialog().isEmpty())
                                {
                                    Log.e(TAG, "Dialog list is null or empty");
                                    return;
                                }

                                if(responseObject.getDialog().get(0).getChildren() == null)
                                {
                                    Log.e(TAG, "Children is null");
                                    return;
                                }


                                String call_id = responseObject.getDialog().get(0).getChildren().getCallid();
                                Log.d(TAG, "check voip call response: " +call_id);

                                // The returned call id only serves as a presence check; the
                                // service is started with callId from the push, not with this
                                // value.
                                if(call_id == null || call_id.isEmpty())
                                {
                                    Log.e(TAG, "CallId is null or empty");
                                }
                                else
                                {

                                    startIncomingCallService(context, callId, finalNickToUse, callType);
                                }
                            }
                            @Override
                            public void onFailure(final Call<ResponseObject> call, final Throwable t) {
                                Log.e(TAG, "check voip call failed:  " +t.toString());
                            }
                        });
                    }
                    else
                    {
                        Log.d(TAG, "message push");
                    }
                } catch (Exception ex) {
                    // Only exceptions thrown while building the client or enqueuing land here;
                    // failures of the requests themselves reach the onFailure callbacks.
                    ex.printStackTrace();
                }
            }
        }

    /**
     * Starts IncomingCallService in the foreground with the Firebase provider tag, call id, caller
     * name and display call type. It does nothing when CustomMainActivity is the top activity and
     * is not flagged as running in the background.
     */
    private void startIncomingCallService(Context context, String call_id, String caller_name, String call_type)
    {

        // check application is active or not
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        String activity= "";
        // If no task is reported, activity stays empty, the check below fails, and the service is
        // started.
        if (taskInfo.size() > 0) {
            activity = taskInfo.get(0).topActivity.getClassName();
        }
        Log.d(TAG, "TOP ACTIVITY: " + activity);

        Intent intent = null;
        if(activity.equals("org.qtproject.example.takmessenger.CustomMainActivity") && !CustomMainActivity.mAppIsRunningInBackGround)
        {

            return;
        }


        intent = new Intent(context, IncomingCallService.class);
        intent.setAction("START_SERVICE");
        intent.putExtra("provider", IncomingCallService.Provider.FIREBASE);
        intent.putExtra("call_id", call_id);
        intent.putExtra("caller_name", caller_name);
        intent.putExtra("call_type", call_type);

        context.startForegroundService(intent);

    }

        /**
         * Brings CustomMainActivity to the front for a confirmed push, passing the scenario and
         * ids as extras. It does not do this when the app's own package is on top and not flagged
         * as background, or when a permission request is under way.
         */
        public void WakeUpNavatel(Context context, String ScenarioType, String conferenceId, String callerId) {



            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // The first in the list of RunningTasks is always the foreground task.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
            String activity = "";
            if (taskInfo.size() > 0) {
                activity = taskInfo.get(0).topActivity.getPackageName();
            }
            Log.d(TAG, "TOP ACTIVITY: " + activity);


            // Compares package names, unlike startIncomingCallService, so any of the app's
            // activities on top counts as visible; the background flag overrides this.
            if(!activity.equals("org.qtproject.example.takmessenger") || CustomMainActivity.mAppIsRunningInBackGround){

               Log.d(TAG, "TOP ACTIVITY: STEP 1");
                // The launch is skipped while mPermissionRequested is set or while the system
                // permission controller package is the top task.
                if (!CustomMainActivity.mPermissionRequested) {
                    if (!activity.equals("com.google.android.permissioncontroller")) {
                        Log.d(TAG, "TOP ACTIVITY: STEP 2");
                        CustomMainActivity.mStartedFromFireBase = true;
                        Intent i = new Intent(context, CustomMainActivity.class);
                        // NEW_TASK is needed to start an activity from a non-activity context.
                        // CLEAR_TOP with SINGLE_TOP reuses a running instance at the top, which
                        // then receives the intent through onNewIntent.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("TYPE","push");
                        i.putExtra("VALUE",ScenarioType);
                        i.putExtra("conferenceId",conferenceId);
                        i.putExtra("callerId",callerId);
                        context.startActivity(i);

                    }
                }
            }
        }

}
