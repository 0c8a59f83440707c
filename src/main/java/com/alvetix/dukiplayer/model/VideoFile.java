/*
 * Serializable record of a video on disk: id, name, folder name, formatted duration, path and
 * extension, read by CacheUtils.videoFileToJson.
 */
package com.alvetix.dukiplayer.model;

import java.io.Serializable;

public class VideoFile implements Serializable{
    /**
     * Package-private and with no setter, so the id is set only by the six-argument constructor or
     * by code in this package; the no-argument constructor leaves it 0.
     */
    int videoId;
    private String path;
    private String duration;
    private String ext;
    private String name;
    private String dirName;

    public VideoFile(){

    }
    /**
     * Argument order differs from field order: name and dirName come before duration, path and
     * ext. Duration has no setter, so it is fixed here.
     */
    public VideoFile(int videoId, String name, String dirName, String duration, String path, String ext){
        this.videoId = videoId;
        this.name = name;
        this.dirName = dirName;
        this.duration = duration;
        this.path = path;
        this.ext = ext;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getDirName() {
        return dirName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPath() {
        return path;
    }

    public String getExt() {
        return ext;
    }
}
