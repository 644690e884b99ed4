package com.bradedex.zzplay;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a phone would, for tests marked @LazyApplication(LazyLoad.ON): shared storage is
 * mounted before the system creates CiDaoApplication from the manifest (Robolectric's default is
 * "removed", which a phone never reports at start).
 */
public final class Phone {
    private Phone() {
    }

    public static Application start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return RuntimeEnvironment.getApplication();
    }
}
