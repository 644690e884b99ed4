/*
 * Keeps one lazily created MassLibary and calls Initial once on creation; release disposes it, so
 * a later getInstance builds a new one.
 */
package app.player;

import com.bradedex.voltmemomobile.PackCore.MassLibary;

public class MassLibraryHolder {
    private static MassLibary instance;

    public static MassLibary getInstance() {
        if (instance == null) {
            instance = new MassLibary();
            instance.Initial();
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.Dispose();
            instance = null;
        }
    }
}
