/*
 * Screen shown while the device is offline. It registers itself in
 * ConnectionChangeReceiver.activity for its lifetime and clears that reference on destroy. Back
 * and the click handler leave the screen only when isOnline reports a connection; otherwise a
 * toast repeats the disconnected message.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zennoria.soccer.util.ConnectionChangeReceiver;

public class Disconnected extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_disconnected );

		ConnectionChangeReceiver.activity = this;
	}

	protected void onDestroy()
	{
		// Cleared before super.onDestroy so the receiver no longer holds this activity once it is
		// gone.
		ConnectionChangeReceiver.activity = null;
		super.onDestroy( );
	}

    public void onBackPressed()
    {
        if ( !ConnectionChangeReceiver.isOnline( this ) )
    	{
        	Toast.makeText( this, getResources().getString(R.string.message_disconnected), Toast.LENGTH_SHORT ).show();
    	}
    	else
    	{
	        super.onBackPressed();
    	}
    }

	public void onClickHandler( View v )
	{
		if ( !ConnectionChangeReceiver.isOnline( this ) )
    	{
        	Toast.makeText( this, getResources().getString( R.string.message_disconnected ), Toast.LENGTH_SHORT ).show();
    	}
    	else
    	{
	        finish();
    	}
	}
}
