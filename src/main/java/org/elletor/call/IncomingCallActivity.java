/*
 * Shows a full-screen incoming-call screen that turns the screen on and appears over the lock
 * screen, filling the caller name and call type from the launching intent's extras. Answering
 * starts the main activity through answerIntent, stops IncomingCallService and closes this screen;
 * declining sends ACTION_DECLINE_CALL to that service and closes it. The static instance field is
 * set in onCreate and cleared in onDestroy, so other code can reach the screen while it exists.
 * Two pulse rings animate in a self-restarting loop that stops once the activity is finishing or
 * destroyed.
 */
package org.elletor.call;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.qtproject.example.takmessenger.R;
import org.elletor.service.IncomingCallService;

public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Holds the most recently created screen and is set back to null in onDestroy.
     */
    public static IncomingCallActivity instance;
    private static final String TAG = "IncomingCallActivity";

    private String mCallerName;
    private String mCallId;
    private String mCallType;

    @Override
    public void finish() {
        Log.d(TAG, "finish() called");
        super.finish();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        Log.d(TAG, "onCreate() called");

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves the field null; mCallId then goes into the answer intent
            // unchanged.
            mCallerName = intent.getStringExtra("caller_name");
            mCallId = intent.getStringExtra("call_id");
            mCallType = intent.getStringExtra("call_type");

            Log.d(TAG, "Intent received");
            Log.d(TAG, "caller_name: " + mCallerName);
            Log.d(TAG, "call_id: " + mCallId);

            Log.d(TAG, "flags: " + intent.getFlags());
            Log.d(TAG, "action: " + intent.getAction());
        } else {
            Log.e(TAG, "Intent is NULL ❌");
        }

        // Set flags to turn on screen and show over lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Log.d(TAG, "Using setShowWhenLocked + setTurnScreenOn");
            // These activity methods exist from API 27; the legacy branch also adds KEEP_SCREEN_ON
            // and DISMISS_KEYGUARD, which this branch does not set.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            Log.d(TAG, "Using legacy window flags");
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }

        View decorView = getWindow().getDecorView();
        // Lets the layout extend under the status bar; together with the transparent status bar
        // colour below, content shows through it.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // The Resources.getColor(int, Theme) overload needs API 23 or later.
        getWindow().setNavigationBarColor(getResources().getColor(R.color.blackShadow, null));

        setContentView(R.layout.activity_incoming_call);

        TextView callerName = findViewById(R.id.callerNameTextView);
        TextView callType = findViewById(R.id.callTypeTextView);
        callerName.setText(mCallerName);
        callType.setText(mCallType);

        FloatingActionButton btnAnswer = findViewById(R.id.answerButton);
        FloatingActionButton btnDecline = findViewById(R.id.declineButton);

        // The click handlers only forward to handleAnswer and handleDecline, which hold the real
        // work.
        btnAnswer.setOnClickListener(v -> onAnswerButtonClick(v));
        btnDecline.setOnClickListener(v -> onDeclineButtonClick(v));

        // Start pulse animation
        startPulse(findViewById(R.id.answerPulseRing));
        // Each ring runs its own independent AnimatorSet loop.
        startPulse(findViewById(R.id.declinePulseRing));

        Log.d(TAG, "UI initialized");
    }

    private void onAnswerButtonClick(View v) {
        handleAnswer();
    }

    private void onDeclineButtonClick(View v) {
        handleDecline();
    }

    /**
     * Opens the main activity to answer the call; the ringing notification's answer action sends it
     * too.
     */
    public static Intent answerIntent(Context context, String callId) {
        // The extras SERVICE, ACTION and ID are what the main activity reads to recognise an
        // answer request for this call id.
        Intent mainIntent = new Intent(context, org.qtproject.example.takmessenger.CustomMainActivity.class);
        mainIntent.putExtra("SERVICE", "incoming_call");
        mainIntent.putExtra("ACTION", "answer");
        mainIntent.putExtra("ID", callId);

        // NEW_TASK allows starting from a non-activity context such as a notification; SINGLE_TOP
        // with CLEAR_TOP lets an existing main activity receive the intent instead of a new copy
        // being stacked.
        int callFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_NEW_TASK;
        mainIntent.setFlags(callFlags);
        return mainIntent;
    }

    private void handleAnswer() {
        Log.d(TAG, "handleAnswer() clicked");
        // The main activity is started first, then the service is stopped, and the screen finishes
        // last.
        startActivity(answerIntent(this, mCallId));

        // The application context is used for the service calls so they do not depend on this
        // activity, which finishes right after.
        Context context = getApplicationContext();
        Intent stopServiceIntent = new Intent(context, IncomingCallService.class);
        context.stopService(stopServiceIntent);

        finish();
    }

    private void handleDecline() {
        Log.d(TAG, "handleDecline() clicked");

        Context context = getApplicationContext();

        Intent serviceIntent = new Intent(context, IncomingCallService.class);
        serviceIntent.setAction("ACTION_DECLINE_CALL");
        // startForegroundService needs API 26, and the platform then expects the service to call
        // startForeground promptly.
        context.startForegroundService(serviceIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent() called");

        // Only logged: the fields and views keep the values from the intent read in onCreate.
        if (intent != null) {
            Log.d(TAG, "New intent caller_name: " + intent.getStringExtra("caller_name"));
            Log.d(TAG, "New intent call_id: " + intent.getStringExtra("call_id"));
        }
    }

    /**
     * Loops until the screen finishes: each cycle grows the ring from 1x to 1.8x while fading it
     * out over 1200 ms, then starts a new cycle.
     */
    private void startPulse(View ring) {
        // The previous cycle ended with alpha at 0, so visibility is restored before each new
        // cycle.
        ring.setAlpha(1f); // reset visibility

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(ring, View.SCALE_X, 1f, 1.8f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 1f, 1.8f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(ring, View.ALPHA, 1f, 0f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, alpha);
        set.setDuration(1200);
        set.setInterpolator(new AccelerateDecelerateInterpolator());

        // Repeat recursively
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Scale is put back from 1.8 to 1; alpha is reset at the start of the next
                // startPulse call.
                ring.setScaleX(1f);
                ring.setScaleY(1f);
                // Without this check the loop would keep restarting on a screen that is closing.
                if (!isFinishing() && !isDestroyed()) {
                    startPulse(ring);
                }
            }
        });

        set.start();
    }
}
