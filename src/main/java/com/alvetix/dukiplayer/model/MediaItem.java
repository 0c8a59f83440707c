/*
 * Plain serializable bean of six strings, each with a getter and setter and no checks. A new
 * instance has every field null, and nothing here ties the fields together or validates the urls.
 */
package com.alvetix.dukiplayer.model;

import java.io.Serializable;

/**
 * An item of the LiveLeak feed: its title, description, publish date, creator, thumbnail url and
 * player url.
 */
public class MediaItem implements Serializable{
    private String title;
    private String thumbnailUrl;
    private String playerUrl;
    /**
     * Free text; no date parsing or format is enforced here.
     */
    private String publishDate;
    private String creator;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getPlayerUrl() {
        return playerUrl;
    }

    public void setPlayerUrl(String playerUrl) {
        this.playerUrl = playerUrl;
    }
}
