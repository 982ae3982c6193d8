/*
 * Shows one icon per app theme in a list view and marks the theme the contact currently uses as
 * selected. The theme list is read once, at construction, from the application object. The contact
 * is shared with the caller and is changed when appThemeChanged is called. notifyDataSetChanged
 * then makes each visible row run getView again, so the selected state follows the new theme.
 */
package net.elnovik.faketime.setting;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;

/**
 * Adapter
 * 
 */
public class AppThemeAdapter extends BaseAdapter implements
ContactAppThemeListener {

	private List<AppTheme> appThemeList;
	private Context context;
	private Contact contact;


	public AppThemeAdapter(Context context, Contact contact) {
		super();
		this.context = context;
		this.contact = contact;
		// The context must be an Activity whose application is MainApplication; otherwise these
		// casts throw ClassCastException.
		Application application = ((Activity) context).getApplication();
		this.appThemeList = ((MainApplication) application)
				.getAppThemesFromResource();
	}

	@Override
	public void appThemeChanged(AppTheme appTheme) {
		contact.setThemeApp(appTheme);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null theme list gives an empty adapter instead of a NullPointerException.
		return appThemeList == null ? 0 : appThemeList.size();
	}

	@Override
	public AppTheme getItem(int location) {
		return appThemeList.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The position also serves as the item id, since the list is only read here.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled. Only a fresh row is inflated and given a ViewHolder in its tag; a
		// reused row reads its holder back and skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_app_theme, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageViewAppThemeIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppTheme appTheme = getItem(position);
		holder.imageView.setImageResource(appTheme.srcDrawableButton);
		// The selected state is worked out again on every bind, so a recycled row never keeps the
		// highlight of the theme it showed before.
		holder.imageView.setSelected(appTheme.title.equals(contact
				.getThemeApp()));
		Log.d("FAKETIME", "Changed "+contact.getThemeApp()+"/"+appTheme.title);
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
	}
}
