/*
 * Small platform helpers: flags adds FLAG_IMMUTABLE to PendingIntent flags from API 23 on, and
 * isScreenOn reports whether the device is interactive.
 */
package com.zennoria.soccer.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class AppUtils {

	public static int flags(int flags) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags; }

	public static boolean isScreenOn(Context c) { return ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive(); }
}
