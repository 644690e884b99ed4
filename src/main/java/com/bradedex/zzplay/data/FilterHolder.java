/*
 * Shares one SyncRunner, created on the first getFilter call and never cleared here.
 */
package com.bradedex.zzplay.data;

import com.bradedex.player.tool.SyncRunner;

public class FilterHolder {
    private static SyncRunner filter = null;

    public static SyncRunner getFilter(){
        if (filter == null){
            filter = new SyncRunner();
        }
        return filter;
    }
}
