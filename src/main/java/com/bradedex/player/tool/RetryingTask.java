/*
 * Runs a caller-supplied attempt on an AsyncTask worker thread and repeats it until it succeeds,
 * the attempt budget runs out, or ErrorMessages reports code 404. onStart runs before the work and
 * onResult after it, both on the main thread, with the last attempt's outcome.
 */
package com.bradedex.player.tool;

import android.os.AsyncTask;

import app.network.ErrorMessages;

public class RetryingTask extends AsyncTask<Void, Void, Boolean> {
  /**
   * Counts total attempts, not extra ones: retries=3 allows up to three calls to attempt(), and a
   * value of 0 or below is raised to 1.
   */
  private int remainingRetries = 1;
  private RetryCallback callback;

  public interface RetryCallback {
    boolean attempt();

    void onStart();

    void onResult(boolean result);
  }

  public RetryingTask(int retries, RetryCallback callback) {
    this.callback = callback;
    this.remainingRetries = Math.max(1, retries);
  }

  public RetryingTask(RetryCallback callback) {
    this.callback = callback;
    this.remainingRetries = 1;
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    boolean result = false;
    while (remainingRetries > 0) {
      result = callback.attempt();
      if (result) {
        result = true;
        break;
      }
      // Read from shared static state after each failed attempt. A 404 ends the loop at once, so
      // result stays false and the remaining attempts are not used.
      int errorCode = ErrorMessages.getErrorCode();
      if (errorCode == 404) {
        break;
      }
      remainingRetries--;
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);

    callback.onResult(result.booleanValue());
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    callback.onStart();
  }
}
