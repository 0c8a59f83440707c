/*
 * Data holder with no logic: each field is read or written only through its own accessor, and
 * nothing is validated or derived on the way in or out.
 */
package com.alvetix.dukiplayer.model;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Serializable holder for one YouTube video's details: title, description, publish date, channel
 * title and video id, with the view, like and dislike counts as BigIntegers; publishDate can be set
 * but has no getter.
 */
public class VideoDetails implements Serializable{
    private String channelTitle;
    private String description;
    private String title;
    private String videoId;
    /**
     * Stored as whatever string the setter receives; no date format is parsed or checked here.
     */
    private String publishDate;
    /**
     * Each of the three counts stays null until its setter is called, since no default of zero is
     * assigned; BigInteger puts no upper bound on the values.
     */
    private BigInteger viewCount;
    private BigInteger likeCount;
    private BigInteger dislikeCount;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViewCount(BigInteger viewCount) {
        this.viewCount = viewCount;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public void setLikeCount(BigInteger likeCount) {
        this.likeCount = likeCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDislikeCount(BigInteger dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public BigInteger getViewCount() {
        return viewCount;
    }
    /**
     * Takes any string, including null, without checking it.
     */
    public void setVideoId(String videoId){
        this.videoId = videoId;
    }
    public BigInteger getLikeCount() {
        return likeCount;
    }
    public BigInteger getDislikeCount() {
        return dislikeCount;
    }
}
