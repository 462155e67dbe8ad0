package com.lorvatix.appmanagement.utils;

/**
 * The hooks an AsynchronousTask calls on its activity, each with the task's number.
 */
public interface IAsyncTask {

	void onPreExecute(Integer result);

	void doInBackground(Integer result) throws Exception;

	void onProgressUpdate(Integer result);

	void onPostExecute(Integer result);

	void onException(Exception aExp, Integer result);

	String getMsg(Integer result);
}
