/*
 * Starts the incoming-call screen as soon as it is created and finishes at once, so it does not
 * stay on the back stack.
 */
package net.elnovik.faketime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.elnovik.faketime.incoming.IncomingCallActivity;

public class QuickLaunchActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = new Intent(this, IncomingCallActivity.class);
		startActivity(in);
		finish();
	}
}
