/*
 * An AsyncTask base that holds its target only through a WeakReference and passes it to subclass
 * hooks in each phase, skipping a hook once the target is collected. runInBackground runs on the
 * worker thread, while onTargetPreExecute and onTargetResult run on the UI thread.
 */
package com.bradedex.player.tool;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakTargetTask<Params, Progress, Result, WeakTarget>
        extends AsyncTask<Params, Progress, Result> {

    private WeakReference<WeakTarget> targetRef;
    
    public WeakTargetTask(final WeakTarget target) {
        targetRef = new WeakReference<WeakTarget>(target);
    }
    
    @Override
    protected Result doInBackground(Params... params) {
        WeakTarget target = targetRef.get();
        
        if (target != null) {
            return runInBackground(target, params);
        }
        
        // A collected target yields null here; onPostExecute then finds no target either and skips
        // onTargetResult.
        return null;
    }

    @Override
    protected void onPreExecute() {
        WeakTarget target = targetRef.get();

        if (target != null) {
            onTargetPreExecute(target);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        WeakTarget target = targetRef.get();

        if (target != null) {
            onTargetResult(target, result);
        }
    }

    protected abstract Result runInBackground(WeakTarget target, Params... params);

    /**
     * An optional hook that does nothing unless a subclass overrides it.
     */
    protected void onTargetPreExecute(WeakTarget target) {
    }

    protected abstract void onTargetResult(WeakTarget target, Result result);
}
