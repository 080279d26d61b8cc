/*
 * Callback that receives a finished request's task id, url and result text.
 */
package com.zennoria.soccer.util;

public interface AsyncTaskListener {

	public void onTaskComplete(int taskIdentifier, String url, String result);

}
