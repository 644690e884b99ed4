package com.bradedex.zzplay.data;

import com.bradedex.play.module.CourseInfo;

public class SettingsHolder {
    private static CourseInfo settings = null;

    /**
     * isFreeCourse() is called once at creation, and its return value is discarded.
     */
    public static CourseInfo getSettings(){
        if (settings == null){
            settings = new CourseInfo();
            settings.isFreeCourse();
        }
        return settings;
    }

    /**
     * Only drops the reference; the next getSettings creates a new CourseInfo.
     */
    public static void clearSettings(){
        if (settings != null){
            settings = null;
        }
    }
}
