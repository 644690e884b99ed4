/*
 * Keeps one QuestSyncPresenter, created on first request and returned by all three getters.
 */
package com.bradedex.zzplay.data;

import com.bradedex.play.presenter.QuestSyncPresenter;

public class PresenterHolder {
    private static QuestSyncPresenter presenter = null;

    public static QuestSyncPresenter getPresenter(){
        if (presenter == null){
            presenter = new QuestSyncPresenter();
        }
        return presenter;
    }

    // The login, settings and talk-room screens reach the same presenter under these names.
    public static QuestSyncPresenter get(){
        return getPresenter();
    }

    public static QuestSyncPresenter getInstance(){
        return getPresenter();
    }

    public static void releaseSync(){
        if (presenter != null){
            // release runs before the reference is dropped, so the next getter builds a new
            // presenter rather than handing back a released one.
            presenter.release();
            presenter = null;
        }
    }
}
