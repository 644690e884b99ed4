/*
 * Image payload holding a Bitmap, given directly or decoded from a file; it reports TYPE_IMAGE,
 * checkArgs accepts any content, and it writes nothing to a Bundle.
 */
package com.bradedex.zzplay.module.social.model.share.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.bradedex.zzplay.module.social.model.share.MediaObject2;

import java.io.File;

/**
 * 图片
 */

public class ImageMediaObject implements MediaObject2 {

    private Bitmap bitmap;

    public ImageMediaObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded, so bitmap may be null
     * after this constructor.
     */
    public ImageMediaObject(File file) {
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    public int type() {
        return TYPE_IMAGE;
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
