// Stand-in for com.google.android.youtube.player.YouTubeThumbnailLoader of the YouTube Android
// Player API (no registry serves it). Only the members YoutubeFragment implements.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void setVideo(String videoId);

    void setPlaylist(String playlistId);

    void setPlaylist(String playlistId, int skipTo);

    void next();

    void previous();

    void first();

    boolean hasNext();

    boolean hasPrevious();

    void release();

    /**
     * Empty here; the real listener declares onThumbnailLoaded and onThumbnailError.
     */
    interface OnThumbnailLoadedListener {
    }
}
