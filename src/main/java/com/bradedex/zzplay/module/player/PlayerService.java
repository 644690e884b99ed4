/*
 * Bound service that holds the Player singleton for its own lifetime. onCreate fetches or creates
 * the player and registers as its listener. Clients reach the same instance through the binder's
 * getPlayer. onDestroy unregisters and releases it, and the listener methods do nothing.
 */
package com.bradedex.zzplay.module.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class PlayerService extends Service implements Player.PlaybackListener {
    public class PlayerBinder extends Binder {
        public Player getPlayer() {
            return player;
        }
    }

    private final Binder binder = new PlayerBinder();
    private Player player;

    public PlayerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = Player.getInstance(this);
        player.addCallback(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before release, because release clears the singleton and a later onCreate
        // builds a new Player.
        player.removeCallback(this);
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPlayModeChanged(Player.PlayMode mode) {

    }

    @Override
    public void onSortChanged(boolean sorted) {

    }

    @Override
    public void onWordChanged(int index, String word) {

    }

    @Override
    public void onPlayStateChanged(int state) {

    }
}
