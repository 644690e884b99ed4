package com.bradedex.playback.module.media;

/**
 * What FFmpegRunner reports about a run. Every method does nothing here, so a caller overrides
 * only what it waits for. The runner calls them on its worker thread.
 */
public class NoOpCommandCallback {

    /**
     * All commands of the run succeeded; cmdId is the id of the last one (null for executeArgs).
     */
    public void onSuccess(String cmdId) {
    }

    /**
     * A command failed or the run was cancelled; later commands of the run are not started.
     */
    public void onFailure(String error) {
    }

    /**
     * Seconds of media the running command has written so far.
     */
    public void onProgress(long currentProgressTime) {
    }

    /**
     * One command of an executeList run finished without error.
     */
    public void onCommandDone(String cmdId) {
    }
}
