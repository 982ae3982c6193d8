package net.elnovik.faketime.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.incoming.IncomingCallActivity;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.faketime.util.ContactUtil;

/**
 * Call setup for the activity's contact: theme, delay, voice or video, and start.
 */
public class FakeTimeSettingFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

	/** Delays offered, in milliseconds like the alarm time; the last is the DataStore maximum. */
	static final int[] DELAYS = { 5000, 10000, 30000, 60000, 300000, 1800000 };
	static final String[] DELAY_LABELS = { "5 sec", "10 sec", "30 sec", "1 min", "5 min", "30 min" };

	private FakeTimeSettingActivity activity;
	private AppThemeAdapter adapter;
	private ListView listView;
	private Spinner spinnerDelay;
	private RadioGroup radioGroupCallType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (FakeTimeSettingActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_facetime_setting, container, false);
		// A click on the contact goes to the activity, which opens the editor.
		view.findViewById(R.id.viewContact).setOnClickListener(activity);
		listView = (ListView) view.findViewById(R.id.listViewAppThemes);
		listView.setOnItemClickListener(this);
		radioGroupCallType = (RadioGroup) view.findViewById(R.id.radioGroupCallType);
		view.findViewById(R.id.buttonStart).setOnClickListener(this);

		ArrayAdapter<String> delays = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, DELAY_LABELS);
		delays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDelay = (Spinner) view.findViewById(R.id.spinnerDelay);
		spinnerDelay.setAdapter(delays);
		// The largest offered delay not above the stored one; the unset default (5) shows the first.
		int schedule = DataStore.getSchedule(activity.getApplicationContext());
		int i = DELAYS.length - 1;
		while (i > 0 && DELAYS[i] > schedule) i--;
		spinnerDelay.setSelection(i);
		spinnerDelay.setOnItemSelectedListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity loads its contact after this view is inflated and reloads it after an edit,
		// so the contact is shown again on every resume.
		((TextView) getView().findViewById(R.id.textViewName)).setText(activity.contact.getName());
		ContactUtil.setPhotoCalling(activity, (ImageView) getView().findViewById(R.id.imageViewPhoto), activity.contact);
		adapter = new AppThemeAdapter(activity, activity.contact);
		listView.setAdapter(adapter);
	}

	/**
	 * A chosen theme is stored on the contact, saved and counted in the usage statistic.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppTheme appTheme = adapter.getItem(position);
		adapter.appThemeChanged(appTheme);
		activity.dataStore.addContactOrUpdate(activity.contact, activity.contact.getSource());
		try {
			((MainApplication) activity.getApplication()).updateAppThemeUsedStatistic(appTheme);
		} catch (Exception e) {
			Log.e(MainApplication.TAG, "theme statistic", e);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		DataStore.setSchedule(activity.getApplicationContext(), DELAYS[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Start: the incoming call rings after the stored delay, even with the app in the background.
	 */
	@Override
	public void onClick(View v) {
		Context context = activity.getApplicationContext();
		DataStore.setSchedule(context, DELAYS[spinnerDelay.getSelectedItemPosition()]);
		Intent intent = new Intent(context, IncomingCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("FakeCallType", (radioGroupCallType.getCheckedRadioButtonId() == R.id.radioVideo
				? DataStore.FakeCallType.video : DataStore.FakeCallType.voice).toString());
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + DataStore.getSchedule(context),
				PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		Toast.makeText(context, getString(R.string.setting_call_scheduled, spinnerDelay.getSelectedItem()),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Back always leaves the screen.
	 */
	public boolean onBackPressed() {
		return true;
	}
}
