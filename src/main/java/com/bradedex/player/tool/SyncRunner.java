/*
 * Runs a background sync as a small state machine and reports its outcome. start() marks the
 * runner busy, builds a SyncTask, registers it as the sync manager's progress reporter and
 * executes it. The task's worker thread runs performStep through login (3), starting the sync (4)
 * and, if needed, continuing it (5). Progress reaches the listener through publishProgress;
 * onPostExecute clears the running flag, turns the final code into an EventBus post and calls
 * onFinish.
 */
package com.bradedex.player.tool;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.ui.event.EventModels;
import app.network.ErrorMessages;
import de.greenrobot.event.EventBus;

public class SyncRunner {

    /**
     * Set true by start and reset only in onPostExecute, so isRunning reports whether a launched
     * task has not yet delivered its result.
     */
    protected boolean running = false;
    /**
     * Called from the task's onPreExecute, onProgressUpdate and onPostExecute, so callbacks run on
     * the UI thread; all are skipped when no listener was given.
     */
    public interface SyncListener {
        void onStart();
        void onProgress(int percentage, String msg);
        void onFinish();
    }

    private SyncTask task;

    // Runs one sync step and returns the resulting state code
    public int performStep(int bg_sync_last, QuestSyncPresenter point_manager) {
        int bg_sync_now;
        switch (bg_sync_last) {
            // Login success yields 8 so the caller goes on to state 4; failure yields 4, which
            // showResult reports as an error.
            case 3:
                if (!point_manager.Login(point_manager.getEffectiveEmail(),
                        point_manager.getEffectivePassword(), AppPreferences.getDefaultNoteType(),
                        AppPreferences.getIdentifyMkey(), "il")) {
                    String message = String.format("Fail to Login! %s", point_manager.ErrorMsg());
                    bg_sync_now = 4;
                    break;
                }
                bg_sync_now = 8;
                break;
            // Example: StartSync returning 0 gives 7; returning 1 gives 8; any other value gives 9
            // only when IsCloudConsist is false, otherwise 8.
            case 4:
                int start_result = point_manager.StartSync();
                if (start_result == 0) {
                    bg_sync_now = 7;
                    break;
                }
                if (start_result != 1 && !point_manager.IsCloudConsist()) {
                    bg_sync_now = 9;
                    break;
                }
                bg_sync_now = 8;
                break;
            // ContinueSync returning 0 maps to 10, any other value to 11.
            case 5:
                point_manager.ConvertWaitCode();
                if (point_manager.ContinueSync() == 0) {
                    bg_sync_now = 10;
                    break;
                }
                bg_sync_now = 11;
                break;
            default:
                bg_sync_now = 12;
                break;
        }
        return bg_sync_now;
    }

    public void checkAbort() {
        if (!isRunning()) {
        }
    }

    /**
     * Progress travels as a pair of strings (percentage text, message); the result is the final
     * state code.
     */
    public class SyncTask extends AsyncTask<Void,String ,Integer> implements SyncManager.ProgressReportDelegate {
        protected SyncListener delegate = null;
        protected boolean couldAbort = false;

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result = 0;
            int bg_sync_ans = -1;
            QuestSyncPresenter point_manager;
            point_manager = PresenterHolder.getPresenter();
            // The percentage is sent as text because the progress type is String; onProgressUpdate
            // parses it back.
            publishProgress(String.format("%d", 0), "同步启动");
            bg_sync_ans = performStep(3, point_manager);
            // Logged in (8), the sync itself starts (state 4).
            if (bg_sync_ans == 8) {
                bg_sync_ans = performStep(4, point_manager);
            }
            // Both branches run state 5, so whenever step 4 gave 9 the result becomes 10 or 11.
            if (isNoChange(bg_sync_ans)) {
                if (!point_manager.CanAutoSync()) {
                    bg_sync_ans = performStep(5, point_manager);
                } else {
                    bg_sync_ans = performStep(5, point_manager);
                }
                publishProgress(String.format("%d", 100), "同步结束");
                result = bg_sync_ans;
            } else {
                // Login failure (4), start failure (7) or direct success (8) are returned
                // unchanged.
                result = bg_sync_ans;
                publishProgress(String.format("%d", 100), "同步结束");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer bg_sync_ans) {
            // Cleared first so isRunning already returns false when the listener's onFinish runs.
            running = false;
            showResult(bg_sync_ans);
            if (delegate != null) {
                delegate.onFinish();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // progress[0] is always produced with %d, so parsing succeeds; an empty or null
            // message falls back to a default text.
            int percent = Integer.parseInt(progress[0]);
            String msg = progress[1];
            if (TextUtils.isEmpty(msg)) {
                msg = "正在通信";
            }
            if (delegate != null) {
                delegate.onProgress(percent, msg);
            }
        }

        public SyncTask() {
        }

        public void setCouldAbort(boolean couldAbort) {
            this.couldAbort = couldAbort;
        }

        public void setDelegate(SyncListener delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            if (delegate != null) {
                delegate.onStart();
            }
        }

        @Override
        public void reportProgress(int nPercent, String msg) {
            String message = String.format("%d %s", nPercent, msg);
            publishProgress(String.format("%d", nPercent), msg);
        }
    }

    /**
     * Codes 4, 6, 7 and 10 post the error text and code from ErrorMessages; 11 posts code 0 with
     * "sync", 8 posts code 0 with "direct"; 9 and unknown codes post nothing.
     */
    private void showResult(int bg_sync_ans) {
        switch(bg_sync_ans) {
            case 4: {
                String errorMsg = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                // Both branches post the same event; only the debug log key differs for error code
                // 18.
                if (errorCode == 18) {
                    AppUtil.logDebug("s_login_fail");
                    EventBus.getDefault().post( new EventModels.ErrorInfo(errorCode, errorMsg));
                } else {
                    AppUtil.logDebug("s_error_code_msg");
                    EventBus.getDefault().post( new EventModels.ErrorInfo(errorCode, errorMsg));
                }
                break;
            }
            case 6: {
                String errorMsg = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                AppUtil.logDebug("s_error_code_msg");
                EventBus.getDefault().post( new EventModels.ErrorInfo(errorCode, errorMsg));
                break;
            }
            case 10: {
                AppUtil.logDebug("s_error_code_msg");
                String errorMsg = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                EventBus.getDefault().post( new EventModels.ErrorInfo(errorCode, errorMsg));
                break;
            }
            case 7: {
                String errorMsg = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                AppUtil.logDebug("s_error_code_msg");
                EventBus.getDefault().post( new EventModels.ErrorInfo(errorCode, errorMsg));
                break;
            }
            case 9: {
                break;
            }
            case 11: {
                AppUtil.logDebug("s_sync_succ");
                EventBus.getDefault().post( new EventModels.ErrorInfo(0, "sync"));
                break;
            }
            case 8: {
                AppUtil.logDebug("s_sync_succ");
                EventBus.getDefault().post( new EventModels.ErrorInfo(0, "direct"));
                break;
            }
            default:
                String msg = String.format("Error, incorrect answer %d", bg_sync_ans);

                break;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The task is registered as progress reporter before execute so manager progress reaches it,
     * and the delegate is set first because onPreExecute reads it.
     */
    public void start(boolean couldAbort, SyncListener delegate) {
        SyncManager quest_sync = PresenterHolder.getPresenter();
        running = true;
        task = new SyncTask();
        task.setDelegate(delegate);
        task.setCouldAbort(couldAbort);
        quest_sync.setProgressReport(task);
        task.execute();
    }

    /**
     * Only 9, which state 4 produces when the cloud is not consistent, counts as no change.
     */
    public boolean isNoChange(int bg_sync_ans) {
        return bg_sync_ans == 9;
    }
}
