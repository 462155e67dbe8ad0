/*
 * Wraps an IAsyncTask activity's hooks in the AsyncTask lifecycle. onPreExecute shows the optional
 * progress dialog and calls the activity's own onPreExecute on the UI thread. doInBackground runs
 * the numbered task on a worker thread and captures any exception as its result. onPostExecute
 * dismisses the dialog and then calls either onPostExecute or onException.
 */
package com.lorvatix.appmanagement.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Runs one numbered task of an IAsyncTask activity off the UI thread. An exception from
 * doInBackground goes to onException instead of onPostExecute.
 */
public class AsynchronousTask extends AsyncTask<Void, Void, Exception> {

	private Activity mActivity;
	private IAsyncTask iAsyncTask;
	private int task;
	private boolean showProgress;
	private ProgressDialog progressDialog = null;

	public AsynchronousTask(Activity activity, int task, boolean showProgress) {
		mActivity = activity;
		// The activity must implement IAsyncTask, or this cast throws ClassCastException in the
		// constructor.
		iAsyncTask = (IAsyncTask) activity;
		this.task = task;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progressDialog = ProgressDialog.show(mActivity, "", iAsyncTask.getMsg(task));
		}
		iAsyncTask.onPreExecute(task);
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			iAsyncTask.doInBackground(task);
			return null;
		} catch (Exception aExp) {
			// Returning the exception instead of throwing it carries it back to the UI thread as
			// the task's result.
			return aExp;
		}
	}

	@Override
	protected void onPostExecute(Exception aExp) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (aExp == null) {
			iAsyncTask.onPostExecute(task);
		} else {
			iAsyncTask.onException(aExp, task);
		}
	}
}
