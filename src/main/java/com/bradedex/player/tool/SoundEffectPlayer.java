/*
 * Plays short effect files from the app cache directory by numeric tag, one at a time through a
 * single MediaPlayer that is released before each new effect and on completion. playTag checks a
 * preference switch, maps the tag to a file name and calls playFile, which skips empty or missing
 * paths. It posts no events and has an implicit public constructor, so each instance keeps its own
 * player.
 */
package com.bradedex.player.tool;

import android.media.MediaPlayer;

import app.network.AppHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundEffectPlayer {
    public static final int TAG_0 = 0;
    public static final int TAG_1 = 1;
    public static final int TAG_2 = 2;
    public static final int TAG_3 = 3;
    public static final int TAG_4 = 4;
    public static final int TAG_5 = 5;
    public static final int TAG_6 = 6;
    public static final int TAG_7 = 7;
    public static final int TAG_8 = 8;
    public static final int TAG_9 = 9;
    public static final int TAG_201 = 201;

    public static final String FILE_1 = "1.dat";
    public static final String FILE_2 = "2.dat";
    public static final String FILE_3 = "3.dat";
    public static final String FILE_4 = "4.dat";
    public static final String FILE_5 = "5.dat";
    public static final String FILE_6 = "6.dat";
    public static final String FILE_7 = "7.dat";
    public static final String FILE_8 = "8.dat";
    public static final String FILE_9 = "9.dat";
    public static final String FILE_10 = "10.dat";
    public static final String FILE_201 = "201.dat";

    protected MediaPlayer player = null;

    private void releasePlayer() {
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        if(player != null) {
            return player.isPlaying();
        }
        return false;
    }

    public void playTag(int tag) {
        // When effects are switched off in preferences, nothing plays and any current effect
        // continues.
        if (AppPreferences.isCloseVoiceEffect()) {
            return;
        }

        String fileName = "";
        // TAG_0 and any unlisted tag reach default and return without stopping the current effect.
        switch (tag) {
            case TAG_1:
                fileName = FILE_1;
                break;
            case TAG_2:
                fileName = FILE_2;
                break;
            case TAG_3:
                fileName = FILE_3;
                break;
            case TAG_4:
                fileName = FILE_4;
                break;
            case TAG_5:
                fileName = FILE_5;
                break;
            case TAG_6:
                fileName = FILE_6;
                break;
            case TAG_7:
                fileName = FILE_8;
                break;
            case TAG_8:
                fileName = FILE_9;
                break;
            case TAG_9:
                fileName = FILE_10;
                break;
            case TAG_201:
                fileName = FILE_201;
                break;
            default:
                return;
        }
        // Example: TAG_3 plays 3.dat inside the app cache directory.
        String localFile = AppHelper.getAppCacheDir() + "/" + fileName;
        playFile(localFile);
    }

    protected void playFile(String playItem) {
        // Empty and missing paths return before releasePlayer, so an absent effect file never
        // interrupts the sound already playing.
        if(playItem.length() == 0){
            return;
        }

        if(!AppHelper.fileExists(playItem)){
            return;
        }

        releasePlayer();

        player = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(playItem);
            try {
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer pMediaPlayer) {
                    // Releasing on completion makes isPlaying return false afterwards.
                    releasePlayer();
                }
            });
            player.start();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        releasePlayer();
    }
}
