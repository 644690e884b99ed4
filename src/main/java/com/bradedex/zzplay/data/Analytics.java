/*
 * Keeps local state behind one lazily created instance. It holds per-event counters fed by record
 * and resume times per activity class, which a later pause turns into a page_ event labelled with
 * the visible span. It also runs a login timer and a pausable timer. Every public log method
 * funnels into record with a label built from its arguments, and each resume/pause pair routes to
 * pageResumed and pagePaused.
 */
package com.bradedex.zzplay.data;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.bradedex.player.tool.StatTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's usage statistics. Events stay on the device: each one is counted and written to the
 * log, nothing is sent anywhere. The second-resolution timer and the first-use flag come from
 * StatTracker.
 */
public class Analytics extends StatTracker {
    private static final String TAG = "Analytics";

    private static Analytics instance;

    /**
     * Counts by event name alone, so different labels never split a counter.
     */
    private final Map<String, Integer> eventCounts = new HashMap<>();
    /**
     * Keyed by the activity's simple class name and holding elapsedRealtime ms, so two live
     * instances of one activity class share an entry.
     */
    private final Map<String, Long> pageResumeTimes = new HashMap<>();

    private Context appContext;
    /**
     * Set only by markNewUser and never cleared here; logConversion reads it.
     */
    private boolean newUser = false;

    // The login timer runs from init (app start) until endLoginTimer.
    private long loginStartMs;
    /**
     * Stays 0 from init until endLoginTimer stamps it.
     */
    private long loginEndMs;

    // pauseTimer adds the running span here, so a paused timer keeps what it measured.
    private long pausedSeconds;
    private boolean timerRunning;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public static Analytics get() {
        return getInstance();
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        loadChannel(appContext);
        loginStartMs = SystemClock.elapsedRealtime();
        loginEndMs = 0;
    }

    /**
     * For example, logEvent("share") then logEvent("share", "wx") logs "share #1" then "share [wx]
     * #2"; a null or empty label adds no brackets.
     */
    private synchronized void record(String event, String label) {
        Integer count = eventCounts.get(event);
        count = count == null ? 1 : count + 1;
        eventCounts.put(event, count);
        Log.d(TAG, event + (label == null || label.isEmpty() ? "" : " [" + label + "]") + " #" + count);
    }

    public void logEvent(String event) {
        record(event, null);
    }

    public void logEvent(String event, String label) {
        record(event, label);
    }

    public void logEventWithLabel(String event, String label) {
        record(event, label);
    }

    public void logConversion(String event, String label) {
        // With the flag set, the label "buy" becomes "new_user buy".
        record(event, newUser ? "new_user " + label : label);
    }

    public void markNewUser() {
        newUser = true;
    }

    public void logFullscreenVideo() {
        record("fullscreen_video", null);
    }

    public void logLearnResult(int questId, int itemIdx, String duration) {
        record(Z1_LEARN_FINISH, questId + "-" + itemIdx + "-" + duration);
    }

    public void logQuestAction(String action, int day, int stepItemIdx, int questId) {
        record(action, questId + "-" + day + "-" + stepItemIdx);
    }

    public void logQuestion(int day, int answerCount, String tag) {
        record(tag, day + "-" + answerCount);
    }

    public void logTimeCost(String event, long costMs) {
        record(event, costMs + "ms");
    }

    public void logDuration(String event, int seconds) {
        record(event, seconds + "s");
    }

    public void logEventWithTime(String event, int seconds) {
        record(event, seconds + "s");
    }

    public void endLoginTimer() {
        loginEndMs = SystemClock.elapsedRealtime();
    }

    public long getLoginTimeCost() {
        // Milliseconds from init to endLoginTimer; both stamps use elapsedRealtime, which keeps
        // counting through deep sleep.
        return loginEndMs - loginStartMs;
    }

    @Override
    public void startTimer() {
        // Clears what an earlier run kept, so each startTimer begins from zero.
        pausedSeconds = 0;
        timerRunning = true;
        super.startTimer();
    }

    public void pauseTimer() {
        // A second pause without a new start adds nothing, because the flag is already down.
        if (timerRunning) {
            super.stopTimer();
            pausedSeconds += super.getElapsedSeconds();
            timerRunning = false;
        }
    }

    @Override
    public void stopTimer() {
        // Unlike pauseTimer, this does not add the running span to pausedSeconds.
        timerRunning = false;
        super.stopTimer();
    }

    /** Seconds measured since startTimer, without the spans during which the timer was paused. */
    public int getDurationSeconds() {
        // While the timer runs, this stops the base timer so its elapsed seconds can be read and
        // added; otherwise only the seconds pauseTimer kept are returned.
        if (timerRunning) {
            super.stopTimer();
            return (int) pausedSeconds + super.getElapsedSeconds();
        }
        return (int) pausedSeconds;
    }

    private synchronized void pageResumed(Activity activity) {
        pageResumeTimes.put(activity.getClass().getSimpleName(), SystemClock.elapsedRealtime());
    }

    private void pagePaused(Activity activity) {
        String page = activity.getClass().getSimpleName();
        Long resumedAt;
        synchronized (this) {
            // Removing the entry means that a pause with no matching resume, or a second pause,
            // logs nothing.
            resumedAt = pageResumeTimes.remove(page);
        }
        if (resumedAt != null) {
            // For example, resumed at 10000 ms and paused at 13500 ms gives the event
            // page_MainActivity with the label 3500ms.
            record("page_" + page, (SystemClock.elapsedRealtime() - resumedAt) + "ms");
        }
    }

    public void onActivityResume(Activity activity) {
        pageResumed(activity);
    }

    public void onActivityPause(Activity activity) {
        pagePaused(activity);
    }

    public void onResume(Activity activity) {
        pageResumed(activity);
    }

    public void onPause(Activity activity) {
        pagePaused(activity);
    }

    public void onPageResume(Activity activity) {
        pageResumed(activity);
    }

    public void onPagePause(Activity activity) {
        pagePaused(activity);
    }

    public void trackResume(Activity activity) {
        pageResumed(activity);
    }

    public void trackPause(Activity activity) {
        pagePaused(activity);
    }

    public void resumeSession(Activity activity) {
        // Only this resume variant also calls markSessionStarted; pauseSession is a plain page
        // pause.
        markSessionStarted();
        pageResumed(activity);
    }

    public void pauseSession(Activity activity) {
        pagePaused(activity);
    }
}
