/*
 * Text payload holding a string; it reports TYPE_TEXT, checkArgs accepts any text including null,
 * and nothing is written to or read from a Bundle.
 */
package com.bradedex.zzplay.module.social.model.share.media;

import android.os.Bundle;

import com.bradedex.zzplay.module.social.model.share.MediaObject2;

/**
 * 文本
 */

public class TextMediaObject implements MediaObject2 {

    private String text;

    public TextMediaObject(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int type() {
        return TYPE_TEXT;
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
