/*
 * Shows the settings screen for the stored contact and routes action bar items to editing or
 * deleting it. onCreate opens a DataStore and loads the contact. Delete and onActivityResult reuse
 * the same store, and onDestroy closes it, so the store lives as long as the activity. Editing
 * launches ContactCRUDActivity for a result, and on return the contact is reloaded so later menu
 * actions see the stored version. Back navigation is first offered to the embedded settings
 * fragment, which can refuse it.
 */
package net.elnovik.faketime.setting;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.elnovik.faketime.AnalyticsTrackers;
import net.elnovik.faketime.R;
import net.elnovik.faketime.contact.ContactCRUDActivity;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.faketime.util.ContactUtil;

/**
 * Setting
 * 
 */
public class FakeTimeSettingActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Loaded in onCreate and reloaded after each edit. The menu, the delete dialog and onEditImpl
	 * all read it.
	 */
	Contact contact;
	DataStore dataStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facetime_setting);
		
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(getString(R.string.app_name));
		
		// Opened here and closed in onDestroy; each method below that touches the store depends on
		// this line having run.
		dataStore = new DataStore(getApplicationContext());
		contact = dataStore.getContact();

		AnalyticsTrackers.sendScreenAnalytic(getString(R.string.analytic_screen_setting));
	}

	@Override
	public void onBackPressed() {
		FakeTimeSettingFragment fragment = (FakeTimeSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentSetting);
		// The fragment returns true when it allows leaving. Only then does the activity finish,
		// with a slide animation; otherwise the press is used up by the fragment.
		if (fragment.onBackPressed()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are ignored. Whatever the edit screen left in storage is
		// read back, so later menu actions use the stored contact.
		contact = dataStore.getContact();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true. Any id other than edit and delete, such as the home-as-up
        // arrow enabled in onCreate, is handled as back.
        switch (item.getItemId()) {
        case R.id.action_edit_contact:
            onEditImpl();
		break;
		case R.id.action_delete_contact:
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Delete " + contact.getName());
			dialog.setMessage("This contact will be deleted");
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// OK sits in the neutral button slot. Asset contacts are never deleted from the store,
			// but the dialog still closes and navigates back.
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (contact.getSource() != DataStore.Source.asset) {
						int affect = dataStore.delete(contact);
						Log.d("FAKETIME:Contact", "delete " + affect + " contact");
						dataStore.silentDeleteFiles();
					}
					dialog.dismiss();
					// Goes through the same fragment check as a hardware back press.
					onBackPressed();
				}
			});
			dialog.show();
		break;
        default:
    		onBackPressed();
        }
		return true;
	}

	@Override
	public void onClick(View v) {
		onEditImpl();
	}

	/**
	 * For every source the contact is passed to ContactCRUDActivity as an extra keyed by the
	 * Contact class name, with request code 0. onActivityResult does not inspect that code.
	 */
	private void onEditImpl() {
		switch (contact.getSource()) {
		case user:
			if (ContactUtil.isContainValidImageProfile(contact) & ContactUtil.isContainValidVideo(contact)) {// has all profile images and videos
				Intent intents = new Intent(FakeTimeSettingActivity.this,
						ContactCRUDActivity.class);
				intents.putExtra(Contact.class.getName(), contact);
				startActivityForResult(intents, 0);
			} else {
				Intent intents = new Intent(FakeTimeSettingActivity.this,
						ContactCRUDActivity.class);
				intents.putExtra(Contact.class.getName(), contact);
				startActivityForResult(intents, 0);
			}
			break;
		case drm:
		case asset:
			Intent intents = new Intent(FakeTimeSettingActivity.this,
					ContactCRUDActivity.class);
			intents.putExtra(Contact.class.getName(), contact);
			startActivityForResult(intents, 0);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		// With no loaded contact no menu is shown. User contacts get delete and edit; drm and
		// asset contacts get edit only.
		if (contact != null) {
			switch (contact.getSource()) {
			case user:
				getMenuInflater().inflate(R.menu.contact_delete_edit_action, menu);
				break;
			case drm:
			case asset:
				getMenuInflater().inflate(R.menu.contact_edit_only_action, menu);
				break;
			}
			result = true;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Closes the store opened in onCreate before the activity is torn down.
		dataStore.close();
		super.onDestroy();
	}
}
