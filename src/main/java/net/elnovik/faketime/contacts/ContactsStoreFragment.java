package net.elnovik.faketime.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.elnovik.faketime.MainActivity;
import net.elnovik.faketime.R;
import net.elnovik.faketime.menu.MenuInfo;

/**
 * The "more" tab of the contacts tabs: a list of MenuInfo rows. Its only row sends feedback by mail
 * through MainActivity.
 */
public class ContactsStoreFragment extends Fragment implements OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MenuInfo feedback = new MenuInfo(ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_dialog_email),
                getString(R.string.menu_feedback));
        feedback.desc = getString(R.string.menu_feedback_desc);

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new MenuAdapter(new MenuInfo[] { feedback }));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only MainActivity builds the mail; hosted anywhere else the row does nothing. The body
        // ends with blank lines so the app and device details follow below the user's text.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openMailClient(getString(R.string.app_name) + " feedback", "\n\n");
        }
    }

    /**
     * Reuses the contact row: icon in the photo, title in the name, description in the number.
     */
    class MenuAdapter extends ArrayAdapter<MenuInfo> {

        MenuAdapter(MenuInfo[] menus) {
            super(getActivity(), R.layout.item_contact, menus);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact, parent, false);
            }
            MenuInfo menu = getItem(position);
            ((ImageView) convertView.findViewById(R.id.imageViewPhoto)).setImageDrawable(menu.icon);
            ((TextView) convertView.findViewById(R.id.textViewName)).setText(menu.titleString);
            ((TextView) convertView.findViewById(R.id.textViewNumber)).setText(menu.desc);
            return convertView;
        }
    }
}
