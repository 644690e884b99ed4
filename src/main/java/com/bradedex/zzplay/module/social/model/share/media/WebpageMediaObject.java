/*
 * Web page payload holding a target URL; it is the only media type QqPlatform shares, sent as
 * "targetUrl".
 */
package com.bradedex.zzplay.module.social.model.share.media;

import android.os.Bundle;

import com.bradedex.zzplay.module.social.model.share.MediaObject2;

/**
 * web page
 */

public class WebpageMediaObject implements MediaObject2 {

    private final String url;

    /**
     * Stored as given; neither the constructor nor checkArgs validates the URL.
     */
    public WebpageMediaObject(String urlString) {
        url = urlString;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int type() {
        return TYPE_WEBPAGE;
    }

    @Override
    public boolean checkArgs() {
        return true;
    }

    @Override
    public void serialize(Bundle bundle) {

    }

    @Override
    public void deserialize(Bundle bundle) {

    }
}
