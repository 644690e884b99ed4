/*
 * Downloads one file from a URL to a local path on a background AsyncTask and runs an optional
 * callback on the main thread once the work ends. It tries at most three times and stops early on
 * a 404.
 */
package com.bradedex.play.presenter;

import android.os.AsyncTask;

import app.network.ErrorMessages;
import app.network.FileTransfer;

public class FileDownloadTask extends AsyncTask<String, String, Boolean>{
	
	private String url;
	private String path;

	private Runnable onComplete;
	
	public FileDownloadTask(String file_url, String file_path) {
		this.url = file_url;
		this.path = file_path;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean succ = false;
		// Attempt budget: a download that keeps failing with a non-404 error is tried three times,
		// while a 404 code read from the shared ErrorMessages after any attempt ends the loop at
		// once.
		int count = 3;
		while ((!succ) && (count > 0)) {
			succ = FileTransfer.downloadFile(url, path);
			if (ErrorMessages.getErrorCode() == 404) break;
			count--;
		}
		return succ;
	}
	
	public void start() {
		super.execute();		
	}

	/**
	 * start() uses AsyncTask's default executor; this variant uses the shared thread pool, so the
	 * download can run alongside other tasks.
	 */
	public void startOnExecutor() {
		super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public FileDownloadTask(String file_url, String file_path, Runnable onComplete) {
		this.onComplete = onComplete;
		this.url = file_url;
		this.path = file_path;
	}
	
	@Override
	protected void onPostExecute(final Boolean succ) {
		// The callback runs whether the download succeeded or failed, and it is not given the
		// result flag.
		if(onComplete != null)
			onComplete.run();
	}
}
