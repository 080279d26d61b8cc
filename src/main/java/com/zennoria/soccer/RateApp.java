/*
 * Opens the store's details page for this package and closes at once; when no app handles the
 * market link, the screen simply closes.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class RateApp extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		try {
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + getPackageName() ) ) );
		} catch ( ActivityNotFoundException e ) {
		}
		finish();
	}
}
