/*
 * Fetches a URL's text off the UI thread and hands it, with a caller-chosen task id, to an
 * AsyncTaskListener on the UI thread. The constructor appends the device id as a query parameter.
 * execute starts the single AsyncTask, while get and getIt block the caller until the result
 * arrives.
 */
package com.zennoria.soccer.util;

import android.os.AsyncTask;
import android.util.Log;

import com.zennoria.Application;
import com.zennoria.HttpUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class GetURLContents {

	private AsyncTask<URL, Void, String> job = new GetURLJob();
	private AsyncTaskListener atl;
	private URL url;
	private int taskId;

	public static HttpUtil hu;

	public GetURLContents(AsyncTaskListener atl, String url) {
		if (Application.debug) {
			Log.d("debug", "debug: " + url);
		}

		this.atl = atl;
		try {
			// The device id is appended with "&", so the url must already carry a query string. If
			// the url is malformed, url stays null and the listener is not called.
			this.url = new URL(url.concat("&dev=" + Application.getCachedDeviceId()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private class GetURLJob extends AsyncTask<URL, Void, String> {

		@Override
		protected String doInBackground(URL... params) {
			String result = null;
			try {
				// One HttpUtil is created lazily on first use and then shared by every instance
				// through the static field.
				if (hu == null) {
					hu = new HttpUtil();
				}
				result = hu.URLToString(params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (atl != null && url != null) {
				// Everything from "&sid=" onward is cut before reporting, including the appended
				// dev parameter. For example, "…?q=1&sid=ab&dev=x" is reported as "…?q=1".
				atl.onTaskComplete(taskId, url.toString().replaceAll("&sid=.*", ""), s);
			}
		}
	};

	public void finalize() {
		url = null;
		job = null;
		atl = null;
	}

	public void execute(int taskId) {
		this.taskId = taskId;
		// An AsyncTask can be executed only once, so each instance serves one request.
		job.execute(url);
	}

	public String get() {
		String s = null;
		try {
			s = job.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public boolean cancel() {
		return job.cancel(true);
	}
	
	public String getIt(int taskId) {
		execute(taskId);
		return get();	
	}
	public boolean running(){
		return job.getStatus()==AsyncTask.Status.RUNNING;
	}
	public boolean pending(){
		return job.getStatus()==AsyncTask.Status.PENDING;
	}
	public boolean finished(){
		return job.getStatus()==AsyncTask.Status.FINISHED;
	}
}
