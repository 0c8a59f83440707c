// Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment of the YouTube
// Android Player API (no registry serves it; its player is the YouTube app). Its view is a
// PlaceholderPlayer, which plays nothing.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener onInitializedListener = null;
    private PlaceholderPlayer player = null;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /**
     * The listener gets the player once this fragment's view exists (at once if it already does).
     * The developer key is not checked.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        onInitializedListener = listener;
        reportInitialized();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        player = new PlaceholderPlayer(getActivity());
        reportInitialized();
        return player;
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }

    private void reportInitialized() {
        if (player != null && onInitializedListener != null) {
            YouTubePlayer.OnInitializedListener listener = onInitializedListener;
            onInitializedListener = null;
            // Always false here; the real fragment passes true when it restores a player it held
            // before.
            listener.onInitializationSuccess(this, player, false);
        }
    }
}
