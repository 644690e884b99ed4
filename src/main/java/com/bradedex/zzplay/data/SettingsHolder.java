package com.bradedex.zzplay.data;

import com.bradedex.play.module.CourseInfo;
import com.bradedex.player.tool.AppUtil;

import app.network.AppHelper;

public class SettingsHolder {
    private static CourseInfo settings = null;

    /**
     * isFreeCourse() is called once at creation, and its return value is discarded.
     */
    public static CourseInfo getSettings(){
        if (settings == null){
            settings = new CourseInfo();
            // The current book's course, where one ships with the app's data; else it stays empty.
            settings.loadFromFile(AppUtil.getDataDir() + "course/"
                    + AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()) + ".json");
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
