package com.alvetix.dukiplayer.model;

import java.io.Serializable;

/**
 * Serializable value holder; setDate's parameter is named visitDate but fills date.
 */
public class HistoryEntry implements Serializable{
    private String title;
    private String url;
    private String date;
    private String time;
    private String source;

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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
