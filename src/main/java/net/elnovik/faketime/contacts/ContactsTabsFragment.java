/*
 * Hosts a two-page pager of contact lists and an add button that starts the contact editor with a
 * new, blank contact. Its own DataStore is opened in onCreate with the application context and
 * closed in onDestroy. On each resume the store counts user contacts, and the add button is hidden
 * once that count reaches DataStore.LIMIT_NUM_CONTACT. A page-change listener sends at most one
 * screen analytic, for page 1.
 */
package net.elnovik.faketime.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import net.elnovik.faketime.AnalyticsTrackers;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.contact.ContactCRUDActivity;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.faketime.persist.DataStore.Source;
import net.elnovik.telephony.TelephonyInfo;
import net.elnovik.telephony.TelephonyInfo.TELEPHONY_INFO;

public class ContactsTabsFragment extends Fragment implements OnClickListener, OnPageChangeListener{
	String[] titles;
	ViewPager viewPager;
	View addContactView;
	boolean morePageSelectedAnalyticSent;
	DataStore dataStore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened in onCreate, which runs before onCreateView and onResume, so both can rely on it.
		this.dataStore = new DataStore(getActivity().getApplicationContext());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final int countContactUser = this.dataStore.getContacts(Source.user, null).size();
		// If the limit were 5, four user contacts would leave the button visible and five would
		// hide it; INVISIBLE keeps the button's space in the layout. addContactView is set in
		// onCreateView, which the fragment lifecycle runs before onResume.
		addContactView.setVisibility(countContactUser < DataStore.LIMIT_NUM_CONTACT? View.VISIBLE: View.INVISIBLE);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		titles = getResources().getStringArray(R.array.contacts_group);
		View view = inflater.inflate(R.layout.fragment_contacts_tabs, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
	    viewPager.setAdapter(new ContactsPagerAdapter(getChildFragmentManager()));
	    viewPager.addOnPageChangeListener(this);
	    addContactView = view.findViewById(R.id.addContact);
	    addContactView.setOnClickListener(this);
	    return view; 
	}
	
	@Override
	public void onClick(View v) {
		Contact contact = new Contact();
		// The uid joins the value TelephonyInfo returns for IMEI and the current time in
		// milliseconds with an underscore, so taps in different milliseconds give different ids.
		contact.setUid(TelephonyInfo.getInfo(getActivity(), TELEPHONY_INFO.IMEI) + "_" + System.currentTimeMillis());
		contact.setName("");
		contact.setNumber("");
		contact.setSource(Source.user);
		contact.setCreated(System.currentTimeMillis());	
		Intent intent = new Intent(getActivity(), ContactCRUDActivity.class);		
		intent.putExtra(Contact.class.getName(), contact);
		// The request code is sent twice: once as an extra the started screen can read, and once
		// as the code its result comes back with.
		intent.putExtra("requestCode", MainApplication.REQUEST_CREATE_CONTACT);
		startActivityForResult(intent, MainApplication.REQUEST_CREATE_CONTACT);
		
		getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
	
	class ContactsPagerAdapter extends FragmentStatePagerAdapter{

		public ContactsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {			
			// Fixed at two pages, so the titles from R.array.contacts_group need at least two
			// entries for getPageTitle.
			return 2;
		}

		@Override
		public Fragment getItem(int pos) {
			// Page 0 is a ContactsFragment and page 1 a ContactsStoreFragment; any other position
			// returns null.
			Fragment fragment = null;
			switch(pos){
			case 0:
				fragment = new ContactsFragment();
				break;
			case 1:
				fragment = new ContactsStoreFragment();
				break;
				
			}
			return fragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
	}
	
	@Override
	public void onPageSelected(int position) {
		// The flag is set after every selection, so the event is sent only if the first selection
		// reported is page 1, and at most once per fragment instance.
		if(1 == position & ! morePageSelectedAnalyticSent){
			AnalyticsTrackers.sendScreenAnalytic("screen more...");
		}
		morePageSelectedAnalyticSent = true;
	}	
	
	@Override
	public void onDestroy() {
		this.dataStore.close();		
		super.onDestroy();
	}


}
