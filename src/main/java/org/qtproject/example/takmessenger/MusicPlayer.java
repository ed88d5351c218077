/*
 * Holds the playlist, the current index and at most one MediaPlayer. Every track change goes
 * through startTrack, which releases the old player before it prepares the new one. When a track
 * completes, the next one is chosen by the loop and shuffle rules and the state is reported to the
 * native side. Changing loop or shuffle only affects the next change, not the track that is
 * playing.
 */
package org.qtproject.example.takmessenger;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Process-wide playlist player over MediaPlayer. Each track that starts asks the native side for
 * its tag (loadMusicTag), which comes back through onLoadMusicTag and is logged; playerState reports
 * the state.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "MusicPlayer";
    public static final int LOOP_NONE = 0;
    public static final int LOOP_ONE = 1;
    public static final int LOOP_ALL = 2;

    private static MusicPlayer mInstance;
    private final List<String> mPlaylist = new ArrayList<>();
    private final Random mRandom = new Random();
    private MediaPlayer mPlayer;
    /**
     * -1 means no track has been chosen; only startTrack and clearPlaylist write this field.
     */
    private int mIndex = -1;
    private int mLoopState = LOOP_NONE;
    private boolean mShuffle = false;
    /**
     * Kept so that each newly created MediaPlayer gets the same speed, since startTrack always
     * builds a fresh player.
     */
    private float mRate = 1.0f;

    private MusicPlayer() {
    }

    public static synchronized MusicPlayer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MusicPlayer();
        }
        return mInstance;
    }

    public void addToPlaylist(String path, boolean play) {
        mPlaylist.add(path);
        if (play) {
            // Playing the added path jumps straight to it; for example, with three tracks already
            // listed it starts index 3.
            startTrack(mPlaylist.size() - 1);
        }
    }

    public void clearPlaylist() {
        // Stops first so that no player is left running a track the list no longer holds.
        stop();
        mPlaylist.clear();
        mIndex = -1;
    }

    public void setLoopState(int loopState) {
        mLoopState = loopState;
    }

    public void setShuffleState(boolean shuffle) {
        mShuffle = shuffle;
    }

    /**
     * The index after the current one: random with shuffle, wrapping only with LOOP_ALL; -1 at the
     * end of the list.
     */
    private int nextIndex() {
        if (mPlaylist.isEmpty()) {
            return -1;
        }
        if (mShuffle) {
            // Shuffle may repeat the current track and ignores the loop mode, so on a non-empty
            // list it never returns -1.
            return mRandom.nextInt(mPlaylist.size());
        }
        if (mIndex + 1 < mPlaylist.size()) {
            return mIndex + 1;
        }
        // For example, with three tracks at index 2, LOOP_ALL gives 0; otherwise the result is -1
        // and playback ends.
        return mLoopState == LOOP_ALL ? 0 : -1;
    }

    public void next() {
        int index = nextIndex();
        if (index >= 0) {
            startTrack(index);
        }
    }

    public void previous() {
        if (mPlaylist.isEmpty()) {
            return;
        }
        int index = mIndex - 1;
        if (index < 0) {
            // From the first track, LOOP_ALL wraps to the last; otherwise the first track
            // restarts.
            index = mLoopState == LOOP_ALL ? mPlaylist.size() - 1 : 0;
        }
        startTrack(index);
    }

    public void play() {
        if (mPlayer != null) {
            // A non-null player is paused or playing, because completion and stop both replace or
            // release it, so start resumes it.
            mPlayer.start();
        } else if (!mPlaylist.isEmpty()) {
            // With no player, starts from the current index, or from the first track when none has
            // been chosen.
            startTrack(Math.max(mIndex, 0));
        }
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void playPause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            // The field is nulled after release so that later calls see no player rather than a
            // released one.
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setPlaybackRate(float rate) {
        mRate = rate;
        if (mPlayer != null) {
            // Applies at once to the current player and is stored for later tracks.
            mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(rate));
        }
    }

    public void setPosition(int position) {
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    public String currentItem() {
        return mIndex >= 0 && mIndex < mPlaylist.size() ? mPlaylist.get(mIndex) : "";
    }

    public void onLoadMusicTag(String artist, String album, String title) {
        Log.d(TAG, "tag of " + currentItem() + ": " + artist + " / " + album + " / " + title);
    }

    public void playerState() {
        boolean isPlay = mPlayer != null && mPlayer.isPlaying();
        int position = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        int duration = mPlayer != null ? mPlayer.getDuration() : 0;
        // The first two arguments are always 0; position and duration are in milliseconds, and
        // both are 0 without a player.
        CustomMainActivity.playerStateSignal(0, 0, isPlay, mIndex, position, duration);
    }

    private void startTrack(int index) {
        // Releases the previous player first, so only one exists at a time.
        stop();
        mIndex = index;
        String path = mPlaylist.get(index);
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(path);
            mPlayer.setOnCompletionListener(this);
            // prepare is synchronous and blocks the calling thread while the source loads.
            mPlayer.prepare();
            if (mRate != 1.0f) {
                mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(mRate));
            }
            mPlayer.start();
            // The tag is requested only after playback has started, so a file that fails to play
            // never asks for one.
            CustomMainActivity.loadMusicTag(path);
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "cannot play " + path, e);
            // On failure mIndex still points at the bad track and no player remains, so play would
            // try that track again.
            stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // LOOP_ONE replays the same index. At the end of the list without looping, the player is
        // released and playerState reports the old index with position 0.
        int index = mLoopState == LOOP_ONE ? mIndex : nextIndex();
        if (index >= 0) {
            startTrack(index);
        } else {
            stop();
        }
        playerState();
    }
}
