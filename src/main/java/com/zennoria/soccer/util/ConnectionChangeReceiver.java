/*
 * Watches connectivity. checkOnline opens the Disconnected screen when there is no connected
 * active network, and each received broadcast finishes the stored activity once the network is
 * back.
 */
package com.zennoria.soccer.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zennoria.soccer.Disconnected;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
	/**
	 * Screen to close when the connection returns; null means there is nothing to close.
	 */
	public static Activity activity;

	public static boolean isOnline(Context context)
	{
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static void checkOnline(Context context)
	{
		if (!isOnline(context)) {
			Intent i = new Intent(context, Disconnected.class);
			// Starting an activity from a context that is not an activity requires a new task.
			if (!(context instanceof Activity)) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (activity != null && isOnline(context)) {
			activity.finish();
		}
	}
}
