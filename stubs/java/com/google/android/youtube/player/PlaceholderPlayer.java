// Stand-in for the YouTube Android Player API's player (no registry serves it; the real player is
// the YouTube app): the YouTubePlayer that YouTubePlayerSupportFragment hands out, shown as a
// plain black view with a line naming the video. It plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlaceholderPlayer extends FrameLayout implements YouTubePlayer {

    private final TextView label;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener stateChangeListener = null;
    private int loadCount = 0;
    private boolean playing = false;
    private boolean released = false;

    PlaceholderPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Reports onLoading, onLoaded and onVideoStarted on the main thread; the video then "plays"
     * until endVideo is called or another video is loaded.
     */
    @Override
    public void loadVideo(final String videoId) {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
        final int load = ++loadCount;
        playing = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released || load != loadCount) {
                    return;
                }
                if (stateChangeListener != null) {
                    stateChangeListener.onLoading();
                    stateChangeListener.onLoaded(videoId);
                }
                label.setText("YouTube video " + videoId + " is playing");
                playing = true;
                if (stateChangeListener != null) {
                    stateChangeListener.onVideoStarted();
                }
            }
        });
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * The line over the video is this player's only chrome: CHROMELESS hides it, DEFAULT shows it.
     */
    @Override
    public void setPlayerStyle(PlayerStyle style) {
        label.setVisibility(style == PlayerStyle.CHROMELESS ? GONE : VISIBLE);
    }

    /**
     * Stand-in only, not part of the real API: the device's end of playback. The real player ends a
     * video when it has played through; this one ends the playing video when the host calls this,
     * reporting onVideoEnded.
     */
    public void endVideo() {
        if (released || !playing) {
            return;
        }
        playing = false;
        if (stateChangeListener != null) {
            stateChangeListener.onVideoEnded();
        }
    }

    /**
     * Called by YouTubePlayerSupportFragment when its view goes: pending reports are dropped and
     * the player takes no more videos.
     */
    void release() {
        released = true;
        playing = false;
        stateChangeListener = null;
    }
}
