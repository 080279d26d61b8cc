/*
 * Callbacks for JSON text that was retrieved or failed, tagged with a view id.
 */
package com.zennoria.soccer.util;

public interface JSONAsyncActivity {

	public void onJSONRetrieved(int viewId, String json);

	void onJSONFailed(int viewID, String json);

}
