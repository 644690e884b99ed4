/*
 * Shares one LessonListLoader made on first request. clearStore only drops the reference, so the
 * next getStore creates a fresh loader.
 */
package com.bradedex.zzplay.data;

import com.bradedex.play.module.LessonListLoader;

public class FeatureHolder {

    private static LessonListLoader store = null;

    public static LessonListLoader getStore(){
        if (store == null){
            store = new LessonListLoader();
        }
        return store;
    }

    public static void clearStore(){
        if (store != null){
            store = null;
        }
    }

}
