package net.elnovik.faketime;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Drawer listing nav_drawer_main. A selected row is checked, the drawer closes and the hosting
 * activity is told through NavigationDrawerCallbacks. On first start row 0 is selected so the home
 * content shows.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the callbacks, otherwise this cast throws.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is the whole view; from the <fragment> tag it takes the drawer id, so its
        // checked row survives a recreation.
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(0xFFFFFFFF);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.nav_drawer_main)));
        mDrawerListView.setOnItemClickListener(this);
        return mDrawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity's onCreate, so setUp has been called by now.
        if (savedInstanceState == null) selectItem(0);
    }

    /**
     * Called by the activity once its layout is set: fragmentId is this fragment's view in the
     * drawer layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    /**
     * Checks the row, closes the drawer and calls back, even when the row is already selected.
     */
    public void selectItem(int position) {
        if (mDrawerListView != null) mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null) mCallbacks.onNavigationDrawerItemSelected(position);
    }
}
