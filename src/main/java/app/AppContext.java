/*
 * Exposes the application-wide Context held by CiDaoApplication through a static getter.
 */
package app;

import android.content.Context;

import com.bradedex.zzplay.CiDaoApplication;

public class AppContext {
    public static Context getContext() {
        return CiDaoApplication.getAppContext();
    }
}
