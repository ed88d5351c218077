/*
 * Builds the audio attributes and focus requests that a call and its ringtone use, once per
 * context. Callers pass the requests to the AudioManager held here. Nothing in this class requests
 * or abandons focus itself.
 */
package org.qtproject.example.takmessenger;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The audio focus requests of a call and of its ringing.
 */
public class CallAudioFocus {
    public final AudioManager audioManager;
    /**
     * Public so that a ringtone player can use the same attributes as ringtoneFocusRequest; the
     * call attributes stay local to the constructor.
     */
    public final AudioAttributes ringtoneAttributes;
    public final AudioFocusRequest callFocusRequest;
    public final AudioFocusRequest ringtoneFocusRequest;

    public CallAudioFocus(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes callAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        ringtoneAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Both requests ask for exclusive transient focus, so while either is held, other apps are
        // expected to go silent rather than duck.
        callFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(callAttributes)
                .build();
        ringtoneFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(ringtoneAttributes)
                .build();
    }
}
