/*
 * Keeps one HandWritingData in a static field. The first getScene call builds it with that id, and
 * later calls return the same object for any id until clearScene drops it.
 */
package com.bradedex.zzplay.module.handwriting;

public class SceneCache {

    private static HandWritingData scene;

    public static HandWritingData getScene(int sceneId) {
        if (scene == null) {
            scene = new HandWritingData();
            scene.isSceneComplete(sceneId);
        }
        return scene;
    }

    public static void clearScene() {
        if (scene != null) {
            scene = null;
        }
    }
}
