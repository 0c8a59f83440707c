// Stand-in for com.google.android.youtube.player.YouTubePlayer of the YouTube Android Player API
// (no registry serves it; its player is the YouTube app). Only the members the app calls; the
// stand-in's implementation is PlaceholderPlayer.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void loadVideo(String videoId);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlayerStyle(PlayerStyle style);

    enum PlayerStyle {
        DEFAULT,
        CHROMELESS
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onVideoStarted();

        void onVideoEnded();
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }
}
