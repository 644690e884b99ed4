/*
 * Holds one final scene index int, fixed when the object is built.
 */
package com.bradedex.zzplay.ui.event;

public class SceneIndex {
    public final int sceneIdx;
    public SceneIndex(int sceneIdx) {
        this.sceneIdx = sceneIdx;
    }
}
