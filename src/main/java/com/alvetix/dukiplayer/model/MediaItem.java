package com.alvetix.dukiplayer.model;

import java.io.Serializable;

/**
 * Serializable value holder; videoId and duration are strings here, unlike VideoFile.
 */
public class MediaItem implements Serializable{
    private String videoId;
    private String duration;
    private String path;
    private String ext;
    private String name;
    private String dirName;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
