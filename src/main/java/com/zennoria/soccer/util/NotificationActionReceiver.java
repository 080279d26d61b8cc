/*
 * Handles notification action broadcasts. A mute-match action mutes the match described by the
 * extras through a new SoccerNotifications. A delete-goal action forwards the extras to
 * CloudMessagingService.dispatchAction.
 */
package com.zennoria.soccer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zennoria.Application;

public class NotificationActionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Application.debug) {
			Log.d("debug", "debug: " + "NotificationActionReceiver.onReceive()");
		}

		// Broadcasts without an action are ignored, which also keeps the startsWith calls below
		// from failing on null.
		if (intent.getAction() == null) {
			return;
		}

		// Both checks match by prefix and are independent, so one action string can trigger both
		// branches.
		if (intent.getAction().startsWith(PushService.ACTION_MUTE_MATCH)){
			SoccerNotifications nh= new SoccerNotifications(context);
			SharedPreferences prefs = SoccerUtils.getPreferences(context);
			if (prefs != null) {
				nh.muteMatch(prefs, intent.getExtras());
			}
		}

		if (intent.getAction().startsWith(PushService.ACTION_DELETE_MATCH_GOAL)){
			CloudMessagingService.dispatchAction(intent.getExtras());
		}


	}
}
