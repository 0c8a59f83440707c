package com.alvetix.dukiplayer.local;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.model.HistoryEntry;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Top fragment of the panel for a YouTube video: plays the HistoryEntry of the "item" argument,
 * whose url is the video id, in a YouTubePlayerSupportFragment of its own.
 */
public class YouTubePlayerFragment extends Fragment {

    private YouTubePlayer player = null;
    private boolean minimized = false;

    public YouTubePlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_player_youtube, container, false);
        final HistoryEntry item = (HistoryEntry) getArguments().getSerializable("item");

        YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.youtube_player, playerFragment).commit();
        // The player arrives asynchronously; until then player is null, and setMinimized only
        // stores the flag.
        playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                player = youTubePlayer;
                player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onLoaded(String videoId) {

                    }

                    @Override
                    public void onVideoStarted() {

                    }

                    @Override
                    public void onVideoEnded() {
                        // The open list fragment answers this by playing its next item when
                        // autoplay is on.
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("com.alvetix.dukiplayer.local.AUTOPLAY"));
                        }
                    }
                });
                // Applies a minimized state that was set before the player was ready.
                player.setPlayerStyle(minimized ? YouTubePlayer.PlayerStyle.CHROMELESS : YouTubePlayer.PlayerStyle.DEFAULT);
                // A restored player already has its video; loading it again would restart it.
                if (!wasRestored) {
                    player.loadVideo(item.getUrl());
                }
            }
        });
        return rootView;
    }

    /**
     * While the panel is minimized the player shows no controls.
     */
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
        if (player != null) {
            player.setPlayerStyle(minimized ? YouTubePlayer.PlayerStyle.CHROMELESS : YouTubePlayer.PlayerStyle.DEFAULT);
        }
    }

    @Override
    public void onDestroyView() {
        // The player goes with the child fragment's view.
        player = null;
        super.onDestroyView();
    }
}
