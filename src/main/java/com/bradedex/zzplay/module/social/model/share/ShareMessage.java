/*
 * Mutable holder for one share: a title, a description, a thumbnail given as URL or Bitmap, and
 * the media payload. Every field starts as null and no setter checks its input. QqPlatform reads
 * the title, description and thumb URL, and requires the media to be a WebpageMediaObject.
 */
package com.bradedex.zzplay.module.social.model.share;

import android.graphics.Bitmap;

/**
 * 分享消息对象
 */

public class ShareMessage {

    /**
     * 标题
     */
    private String title;
    /**
     * 描述
     */
    private String description;

    /**
     * 缩略图url
     */
    private String thumbUrl;

    /**
     * 缩略图bitmap
     */
    private Bitmap thumbBitmap;

    /**
     * 媒体信息
     */
    private MediaObject2 mediaObject;

    public String getDescription() {
        return description;
    }

    /**
     * Null until set; QqPlatform reports a format error when it is null.
     */
    public MediaObject2 getMediaObject() {
        return mediaObject;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    /**
     * QqPlatform sends it only when non-empty: as a single string for QQ chat and as a one-item
     * list for QZone.
     */
    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMediaObject(MediaObject2 mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
