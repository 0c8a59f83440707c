package com.alvetix.dukiplayer.model;

import java.io.Serializable;

/**
 * A page of the browser history: its title, url, and the date and time of the visit. YouTubeApi
 * carries a video in it too (see YouTubeApi.fetchVideos).
 */
public class HistoryEntry implements Serializable{
    private String title;
    private String url;
    private String date;
    private String time;
    private String duration;

    public HistoryEntry() {
    }

    public HistoryEntry(String title, String url, String date, String time) {
        this.title = title;
        this.url = url;
        this.date = date;
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String visitDate) {
        this.date = visitDate;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
