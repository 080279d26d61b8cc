/*
 * Restores the Firebase topic subscriptions from preferences whenever this receiver gets a
 * broadcast. Any exception is swallowed and only logged in debug builds.
 */
package com.zennoria.soccer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zennoria.Application;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Application.debug) {
			Log.d("debug", "debug: " + "BootReceiver.onReceive()");
		}
        try {
			CloudMessagingService.restoreSubscriptions(context);
        } catch( Exception e) {
			if (Application.debug) {
				Log.d("debug", "debug: could not initialize topic subscriptions" + e.getMessage());
			}
        }

	}
}
