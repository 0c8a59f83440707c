package com.alvetix.dukiplayer.local;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.core.util.JsonArrayUtils;
import com.alvetix.dukiplayer.model.VideoFile;
import com.alvetix.dukiplayer.util.JsonArrayStore;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top fragment of the panel for a local video: plays the VideoFile of the "item" argument.
 */
public class LocalPlayerFragment extends Fragment {

    private VideoView videoView = null;
    private MediaController mediaController = null;
    private boolean minimized = false;

    public LocalPlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_player_local, container, false);
        // The "item" argument must hold a VideoFile; its path is played and recorded below.
        VideoFile item = (VideoFile) getArguments().getSerializable("item");

        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        mediaController = new MediaController(getActivity());
        // setMinimized may run before the view exists and only stores the flag then, so a view
        // created while minimized starts without the controller.
        if (!minimized) {
            videoView.setMediaController(mediaController);
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The open list fragment answers this by playing its next item when autoplay is on.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("com.alvetix.dukiplayer.local.AUTOPLAY"));
                }
            }
        });
        videoView.setVideoPath(item.getPath());
        videoView.start();
        // Recorded as soon as playback starts, not when the video completes.
        addToRecent(item);
        return rootView;
    }

    /**
     * While the panel is minimized the controls are hidden and a tap does not bring them back;
     * once it is maximized again a tap shows them.
     */
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
        if (videoView != null) {
            // Taking the controller away hides it.
            videoView.setMediaController(minimized ? null : mediaController);
        }
    }

    public void releasePlayer() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Appends the video to the "recent" cache, newest last, the order LocalFragment.loadRecent
     * reads it in. An earlier entry of the same file is dropped, so a video played again moves to
     * the end.
     */
    private void addToRecent(VideoFile item) {
        try {
            // JsonArrayStore.cachedRecent is a shared in-memory list: the cache is read once, and
            // later calls reuse and change that list.
            if (JsonArrayStore.cachedRecent == null) {
                JsonArrayStore.cachedRecent = CacheUtils.readCache("recent");
            }
            // When the cache holds nothing yet, the list starts empty.
            if (JsonArrayStore.cachedRecent == null) {
                JsonArrayStore.cachedRecent = new JSONArray();
            }
            // Every add drops the earlier entry for the same path, so at most one can exist; the
            // loop stops at it because removal shifts the later indexes.
            for (int i = 0; i < JsonArrayStore.cachedRecent.length(); i++) {
                if (item.getPath().equals(JsonArrayStore.cachedRecent.getJSONObject(i).getString("path"))) {
                    JsonArrayStore.cachedRecent = JsonArrayUtils.removeJsonItem(JsonArrayStore.cachedRecent, i);
                    break;
                }
            }
            JsonArrayStore.cachedRecent.put(CacheUtils.videoFileToJson(item));
            // The whole list is written each time, wrapped in an object under "filesArr".
            JSONObject data = new JSONObject();
            data.put("filesArr", JsonArrayStore.cachedRecent);
            CacheUtils.writeCache(data.toString(), "recent");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
