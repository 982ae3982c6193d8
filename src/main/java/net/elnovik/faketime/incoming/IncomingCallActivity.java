package net.elnovik.faketime.incoming;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;

/**
 * Rings the active contact in its theme; the optional "FakeCallType" extra ("voice" or "video")
 * picks the layout, voice when absent.
 */
public class IncomingCallActivity extends FragmentActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown over the lock screen, like the on-call screens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			DataStore ds = new DataStore(getApplicationContext());
			Contact contact = ds.getContact();
			ds.close();
			AppTheme appTheme = ((MainApplication) getApplication()).getAppThemeFor(contact);
			String callType = getIntent().getStringExtra("FakeCallType");
			if (callType == null) callType = DataStore.FakeCallType.voice.toString();

			Bundle argument = new Bundle();
			argument.putSerializable(Contact.class.getName(), contact);
			argument.putSerializable(AppTheme.class.getName(), appTheme);
			argument.putString("FakeCallType", callType);
			argument.putInt("layout", DataStore.FakeCallType.video.toString().equals(callType)
					? appTheme.srcLayoutVideo : appTheme.srcLayoutVoice);
			Fragment fragment = new IncomingCallScreenFragment();
			fragment.setArguments(argument);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/** Back is ignored: the call is left by accept, decline or the timeout, which stop the ringing. */
	@Override
	public void onBackPressed() {
	}
}
