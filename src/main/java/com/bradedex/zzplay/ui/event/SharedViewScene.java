/*
 * Carries a final scene index plus an optional view and location array. Both stay mutable and are
 * left null by the one-argument constructor.
 */
package com.bradedex.zzplay.ui.event;

import android.view.View;

public class SharedViewScene {
    public final int sceneIdx;
    public int[] location;
    public View sharedView;

    public SharedViewScene(int sceneIdx) {
        this.sceneIdx = sceneIdx;
    }

    public SharedViewScene(int sceneIdx, View sharedView, int[] location) {
        this.sceneIdx = sceneIdx;
        this.sharedView = sharedView;
        this.location = location;
    }
}
