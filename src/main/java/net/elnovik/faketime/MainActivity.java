/*
 * Hosts the main screen, either as a two-pane layout or as a single pane driven by a navigation
 * drawer, and routes drawer choices to a contacts tab fragment or to a call-screen test activity.
 * On creation it prepares an interstitial ad and sends an update check at most once per configured
 * period, and every resume reloads the ad. Back presses on the first section, or in the two-pane
 * layout, go through displayInterstitial. That method either exits normally or shows the ad once
 * the stored request count reaches its threshold, and closing the ad finishes the activity.
 */
package net.elnovik.faketime;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;
import java.util.Locale;

import net.elnovik.app.Application;
import net.elnovik.faketime.contacts.ContactsTabsFragment;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.os.BuildInfo;
import net.elnovik.util.ResourceUtil;
import net.elnovik.volley.CustomJsonObjectRequest;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    static final String TAG = MainApplication.TAG;
    private InterstitialAd interstitial;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    String[] navMenuTitles;
    /**
     * Drawer position last chosen; onBackPressed uses it to decide whether back returns to
     * position 0 or leaves the screen.
     */
    int selectedIndex;
    /**
     * Set when the latest ad load fails, and cleared on each resume and on a successful load;
     * while true, back skips the ad and exits directly.
     */
    boolean adsLoadFailed;
    /**
     * True when the layout holds an item_list fragment; in that case no drawer is set up and
     * mNavigationDrawerFragment stays null, which onBackPressed relies on.
     */
    boolean mainTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_main);
        setContentView(R.layout.activity_main);

        if (getSupportFragmentManager().findFragmentById(R.id.item_list) != null) {
            mainTwoPane = true;
        } else {
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
                    R.id.navigation_drawer);
            mTitle = getString(R.string.app_name);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        }
        AnalyticsTrackers.sendScreenAnalytic(getString(R.string.analytic_screen_main));

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.ads_unit_ID));

        // Runs on every creation, but only sends a request when the stored last-check time is
        // older than the configured period.
        sendCheckForUpdate();
        assertCheck();
    }
    void assertCheck(){
        // a String never equals a Boolean, so this always returns and the checks below are skipped
        if(!"debug".equals(false)) return;

        if(!"video".equals(DataStore.FakeCallType.video.toString())) throw new RuntimeException("video key changed");
        if(!"voice".equals(DataStore.FakeCallType.voice.toString())) throw new RuntimeException("voice key changed");

        if(!"Messenger".equals(getString(R.string.app_theme_fb))) throw new RuntimeException("app name changed");
        if(!"Line".equals(getString(R.string.app_theme_line))) throw new RuntimeException("app name changed");
        if(!"Android".equals(getString(R.string.app_theme_android))) throw new RuntimeException("app name changed");
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        selectedIndex = position;
        FragmentManager fm = getSupportFragmentManager();

        // Items are matched by their title text rather than by position; a title matching neither
        // branch changes nothing but selectedIndex.
        if (getString(R.string.title_video).equals(navMenuTitles[position])) {
            fm.beginTransaction().replace(R.id.container, new ContactsTabsFragment()).commit();

        } else if (getString(R.string.title_test_camera).equals(navMenuTitles[position])) {
            // The active contact is read once and the store is closed before the activity starts;
            // the contact travels as an extra keyed by the Contact class name.
            DataStore ds = new DataStore(getApplicationContext());
            Contact activeContact = ds.getContact();
            ds.close();

            Intent intent = new Intent(getApplicationContext(), CallScreenTestActivity.class);
            intent.putExtra(Contact.class.getName(), activeContact);

            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before loading so that a failure from an earlier load doesn't keep back away from
        // the ad after returning to the screen.
        adsLoadFailed = false;
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.ads_test_device_id)).build();
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adsLoadFailed = true;
                String error = "";
                // Codes are mapped to names only for the log line; an unlisted code logs an empty
                // name.
                switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    error = "ERROR_CODE_INTERNAL_ERROR";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    error = "ERROR_CODE_INVALID_REQUEST";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    error = "ERROR_CODE_NETWORK_ERROR";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    error = "ERROR_CODE_NO_FILL";
                    break;
                }
                Log.i(TAG, "onAdFailed " + errorCode + ":" + error);
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "onAdClosed");
                // Closing the ad ends the activity, which completes the back press that opened it
                // in displayInterstitial.
                try { finish();
                } catch (Exception ex) {
                }
            }

            @Override
            public void onAdLoaded() {
                adsLoadFailed = false;
                Log.i(TAG, "onAdLoaded");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i(TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "onAdOpened");
            }
        });
    }

    public void onSectionAttached(String title) {
        mTitle = title;
    }

    /**
     * Decision order: with the drawer open it re-selects the current item; at position 0 it takes
     * the ad path; in single pane at another position it returns to position 0; in two-pane it
     * takes the ad path.
     */
    public void onBackPressed() {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.selectItem(selectedIndex);

        }else if(selectedIndex == 0){
            if(adsLoadFailed) super.onBackPressed();
            else displayInterstitial();

        }else if(mNavigationDrawerFragment != null){
            mNavigationDrawerFragment.selectItem(0);
            // Besides re-selecting item 0 in the drawer, the callback is called directly so that
            // the content and selectedIndex switch back to position 0.
            onNavigationDrawerItemSelected(0);

        }else if(adsLoadFailed) {
            super.onBackPressed();

        }else {
            displayInterstitial();
        }
    }

    public void displayInterstitial() {
        // Without a loaded ad, the back press falls through to the default behaviour and the
        // request count is not incremented.
        if (interstitial == null || !interstitial.isLoaded()) {
            super.onBackPressed();
            return;
        }

        MainApplication mainApplication = ((MainApplication) getApplicationContext());
        // Each back press that reaches a loaded ad adds one to the stored count before the
        // threshold check. With a threshold of 3, the first two such presses exit normally at
        // counts 1 and 2, and the third and every later one shows the ad.
        mainApplication.addAdsRequestBy1();

        boolean showAd = mainApplication.shouldDisplayAds();

        if (!showAd) {
            super.onBackPressed();
        } else {
            // Showing the ad doesn't leave the screen by itself; onAdClosed finishes the activity
            // afterwards.
            interstitial.show();
            AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_main, R.string.analytic_category_request_ads, R.string.analytic_evt_req_ads_full);
            Log.d(TAG, "request ads");
        }
    }

    private void sendCheckForUpdate() {
        String appURL = ResourceUtil.getCheckForUpdateUrl(this);
        int PERIODDAY = getResources().getInteger(R.integer.checkForUpdate$day);

        long lastCheck = DataStore.getLastCheckForUpdate(this);
        Log.d(TAG, "Check " + appURL + "\n last checked " + new Date(lastCheck));

        // Milliseconds in one day. With a period of 7 days the limit is 604,800,000 ms, so a
        // request goes out only when more than a week has passed since the stored last check.
        long DAYMILLI = 86400000;
        long lastCheckBeforePeriod = System.currentTimeMillis() - lastCheck;
        if (lastCheckBeforePeriod > DAYMILLI * PERIODDAY) {
            Log.d(TAG, "send check for update");
            // Errors are only logged; because the last-check time is saved only in the response
            // handler, a failed request is tried again on the next onCreate.
            JsonObjectRequest jsonRequest = new CustomJsonObjectRequest(this, Request.Method.GET, appURL, null, new OnResponseCheckForUpdate(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Check for update error", error);
                }
            });
            ((MainApplication) getApplication()).addToQueue(jsonRequest);
        }
    }
    void openAppInstore() {
        // Opens the store listing through the market scheme; when no app handles it, startActivity
        // throws and the exception is only logged.
        try { Uri uri = Uri.parse("market://details?id=" + getPackageName());
              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              startActivity(intent);

        } catch (Exception e) { Log.e(TAG, "open googleplay", e); }
    }

    /**
     * Handles the update-check reply: a non-null "application" object leads to an update dialog;
     * otherwise nothing is shown and the check time stays unchanged.
     */
    class OnResponseCheckForUpdate implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Check for update < " + response);
            try {
                if (!response.isNull("application")) {
                    JSONObject app = response.getJSONObject("application");
                    Application application = new Application(app);
                    // Stored before the dialog is built, so an exception after this point still
                    // counts the check as done for the period.
                    DataStore.setLastCheckForUpdate(getApplicationContext(), System.currentTimeMillis());

                    String lang = Locale.getDefault().getLanguage();
                    String detailURl = getString(R.string.google_play_app_detail) + getPackageName() + "&hl=" + lang;

                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle(R.string.alert_update_title);
                    if (application.releaseNote != null && !application.releaseNote.isEmpty()) alertDialog.setMessage(application.releaseNote);
                    // Only a general update gets a dismiss button; any other type leaves only the
                    // download button.
                    if (application.updateType.equals(Application.UpdateType.general)) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_nexttime), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                        });
                    }
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); openAppInstore();
                        }
                    });
                    alertDialog.show();
                }

            } catch (Exception ex) { Log.e(TAG, "OnResponseCheckForUpdate", ex); }
        }
    }

    /**
     * Opens a mail app through a mailto URI whose body is msgSub followed by version, package and
     * build details; failures such as having no mail app are logged.
     */
    public void openMailClient(String subject, String msgSub) {
        try {
            Application app = Application.fromContext(this);
            StringBuilder msg = new StringBuilder(msgSub);
            msg.append("App version " + app.versionCode + "/" + app.versionName);
            msg.append("\nApp " + app.packageName);
            msg.append("\nSend from " + BuildInfo.getBuildSimpleInfo());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("mailto:support@app.example?subject=" + subject + "&body=" + msg.toString());
            intent.setData(uri);
            startActivity(intent);

        } catch (Exception e) { Log.e(TAG, "open email", e); }
    }
}
