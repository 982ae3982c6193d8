/*
 * Shows the stored contacts as a sorted list and opens another screen when one is tapped. The
 * fragment owns one DataStore, and both onCreateView and onResume load every contact from it into
 * a shared list sorted by Contact.compareTo. ContactAdapter reads that same list to build the
 * rows. A tap checks the contact's source and video: a usable video marks the contact active,
 * saves it and opens the time-setting screen; otherwise a user contact opens the editor and an
 * asset or drm contact shows a toast.
 */
package net.elnovik.faketime.contacts;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import net.elnovik.faketime.R;
import net.elnovik.faketime.contact.ContactCRUDActivity;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.faketime.setting.FakeTimeSettingActivity;
import net.elnovik.faketime.util.ContactUtil;

public class ContactsFragment extends Fragment implements OnItemClickListener{

	private List<Contact> contacts;
	private DataStore dataStore;
	private ContactAdapter adapter;
	private static Drawable drawableSvgVideo;
	
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder{
		ImageView imgPhotoProfile;
		TextView tvName;
		TextView tvNumber;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The data store opens with the first view and closes in onDestroy, so the list and the
		// database live as long as the fragment.
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		if (dataStore == null) {
			this.dataStore = new DataStore(getActivity());
		}
		contacts = dataStore.getContacts(null);
		Collections.sort(contacts);
		adapter = new ContactAdapter();
		ListView listView;
		 		 
		listView = (ListView) view.findViewById(R.id.listViewContacts);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		
		return view;
	}
	
	/**
	 * Reloads and re-sorts on every resume, so the rows show what the store holds now rather than
	 * the list read in onCreateView; notifyDataSetChanged then makes the list view ask the adapter
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		contacts = dataStore.getContacts(null);
		Collections.sort(contacts);
		adapter.notifyDataSetChanged();
	}
	
	
	
	@Override
	public void onDestroy() {		
		dataStore.close();
		super.onDestroy();
	}
	
	/**
	 * Reads the fragment's contacts field directly, so replacing that list and calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	class ContactAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {			
			return contacts == null? 0:contacts.size();
		}

		@Override
		public Contact getItem(int position) {			
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {			
			// The id is only the row index, so it changes whenever the sorted order changes.
			return position;
		}
		
		@Override
		public void notifyDataSetChanged() {				
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;			
			// A null convertView means there is no row to reuse, so one is inflated and its views
			// cached; otherwise the cached holder comes from the tag.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.imgPhotoProfile = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.textViewName);
				viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.textViewNumber);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Contact contact;
			contact = getItem(position);
			viewHolder.tvName.setText(contact.getName());
			viewHolder.tvNumber.setText(contact.getNumber());
			ContactUtil.setPhoto(getActivity(),viewHolder.imgPhotoProfile, R.drawable.userprofile, contact);
	        			
			return convertView;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the same sorted list the adapter shows, so contacts.get(position) is
		// the tapped row.
		Contact contact = contacts.get(position);		
		switch(contacts.get(position).getSource()){
		case user:
			// Marking the contact active and saving it happen before the next screen starts, so
			// the stored contact already carries the flag.
			if (ContactUtil.isContainValidVideo(contact)) {
					contact.setActive(true);
					this.dataStore.addContactOrUpdate(contact, contact.getSource());
					Intent intent = new Intent(getActivity(),FakeTimeSettingActivity.class);
					intent.putExtra(Contact.class.getName(), contact);
					startActivity(intent);

					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);					
				} else {
					// Without a usable video, a user contact goes to the editor instead, started
					// for a result with request code 0.
					Intent intent = new Intent(getActivity(), ContactCRUDActivity.class);
					intent.putExtra(Contact.class.getName(), contact);
					startActivityForResult(intent, 0);
				}
			break;
		// Asset and drm contacts share one branch; unlike user contacts they never open the
		// editor, and a missing video only shows a toast.
		case asset:
		case drm:
			if (ContactUtil.isContainValidVideo(contact)) {
				contact.setActive(true);
				this.dataStore.addContactOrUpdate(contact, contact.getSource());

				Intent intent = new Intent(getActivity(),FakeTimeSettingActivity.class);
				intent.putExtra(Contact.class.getName(), contact);
				startActivity(intent);

				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				Toast.makeText(getActivity(), "Video not found!", Toast.LENGTH_LONG).show();
			}
			break;
		}	
	}
	
}
