/*
 * Runs app-wide set-up: it seeds the contact store at start-up, creates the content directory on a
 * background thread and owns one shared Volley request queue. It builds the list of call-screen
 * themes from parallel resource arrays, caches it, and orders a copy by how recently each theme
 * was used. The use times are kept as JSON in the default shared preferences. Contacts are matched
 * to a theme by name, falling back to the first theme. It also keeps the stored ad request count
 * and decides when that count is high enough to show ads.
 */
package net.elnovik.faketime;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {
    public static final String TAG = "FAKETIME";
    public static int REQUEST_CREATE_CONTACT = 7;

    static final String PREF_APPTHEME_USED_STAT = "pref_apptheme_used_stat";
    private RequestQueue queue;
    private List<AppTheme> appThemeList, appThemeListSorted;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            DataStore ds = new DataStore(getApplicationContext());
            // The first start seeds contacts from the bundled asset and later starts reset them
            // from it; any failure is logged so the rest of start-up still runs.
            if (!ds.isContactFromAssetInit()) {
                ds.initContactsFromAsset(getApplicationContext());
            } else {
                ds.resetContactsFromAsset(getApplicationContext());
            }
            ds.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        queue = getRequestQueue();
        createDirCreatorThread();

        try{
            AnalyticsTrackers.initialize(this);
        } catch (Exception e) {
            Log.e(TAG, "ini analytic error "+e.getMessage(), e);
        }
    }

    public synchronized List<AppTheme> getSortedAppThemesFromResource() {
        // The sorted copy is rebuilt when it is missing or its size no longer matches the cached
        // theme list; otherwise the same list object is sorted again in place and returned, so
        // callers share it.
        if (appThemeListSorted == null || appThemeListSorted.size() != appThemeList.size()) {
            appThemeListSorted = new ArrayList<AppTheme>(getAppThemesFromResource());
        }
        // Most recently used first; themes never used follow in their resource order.
        final Map<String, Long> usedTime = new HashMap<String, Long>();
        try {
            JSONArray jsonArray = getAppThemeUsedStatistic();
            // If reading fails, the entries collected before the failure are kept and the sort
            // uses them.
            for (int i = 0; i < jsonArray.length(); i++) {
                usedTime.put(jsonArray.getJSONObject(i).getString("title"), jsonArray.getJSONObject(i).getLong("time"));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Collections.sort(appThemeListSorted, new Comparator<AppTheme>() {
            @Override
            public int compare(AppTheme lhs, AppTheme rhs) {
                // A theme without a stored time counts as 0, behind every used one: Line at 200,
                // Messenger at 100 and an unused Android sort as Line, Messenger, Android. The
                // longs are compared rather than subtracted, so nothing overflows into int.
                long l = usedTime.containsKey(lhs.title) ? usedTime.get(lhs.title) : 0;
                long r = usedTime.containsKey(rhs.title) ? usedTime.get(rhs.title) : 0;
                return l > r ? -1 : (l < r ? 1 : 0);
            }
        });
        return appThemeListSorted;
    }

    /**
     * Keeps a JSON array of title/time pairs: a title already present gets its time refreshed, and
     * a new title is appended. For example, using Messenger when only Line is stored appends a
     * second entry. commit writes the preference synchronously.
     */
    public void updateAppThemeUsedStatistic(AppTheme appThemeUsed) throws JSONException {
        JSONArray jsonArray = getAppThemeUsedStatistic();
        boolean matched = false;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.getString("title").equals(appThemeUsed.title)) {
                matched = true;
                jsonObject.put("time", System.currentTimeMillis());
                break;
            }
        }
        if (!matched) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", appThemeUsed.title);
            jsonObject.put("time", System.currentTimeMillis());
            jsonArray.put(jsonObject);
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_APPTHEME_USED_STAT, jsonArray.toString()).commit();
    }

    /**
     * Returns an empty array when nothing is stored; a malformed stored string raises
     * JSONException.
     */
    JSONArray getAppThemeUsedStatistic() throws JSONException {
        String jdata = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_APPTHEME_USED_STAT, null);
        JSONArray jsonArray;
        if (jdata == null) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = new JSONArray(jdata);
        }
        return jsonArray;
    }

    public synchronized List<AppTheme> getAppThemesFromResource() {
        // Built once and cached; only a null or empty list triggers a rebuild.
        if (appThemeList == null || appThemeList.size() == 0) {
            appThemeList = new ArrayList<AppTheme>();

            Resources rs = getResources();
            String[] appThemeTitles = rs.getStringArray(R.array.app_theme_titles);
            TypedArray trVoice = rs.obtainTypedArray(R.array.app_theme_layout_voice);
            TypedArray trVideo = rs.obtainTypedArray(R.array.app_theme_layout_video);
            TypedArray trButton = rs.obtainTypedArray(R.array.app_theme_buttons);
            TypedArray trOnCallVoice = rs.obtainTypedArray(R.array.app_theme_layout_oncall_voice);
            TypedArray trOnCallVideo = rs.obtainTypedArray(R.array.app_theme_layout_oncall_video);
            TypedArray trAudio = rs.obtainTypedArray(R.array.app_ringtone);

            // The titles array sets the number of themes, and the same index is read from each
            // typed array; a slot without a resource id takes the default passed to getResourceId.
            for (int i = 0; i < appThemeTitles.length; i++) {
                AppTheme appTheme = new AppTheme();
                appTheme.title = appThemeTitles[i];
                appTheme.srcLayoutVoice = trVoice.getResourceId(i, R.layout.fragment_incomingcall_facebook_voice);
                appTheme.srcLayoutVideo = trVideo.getResourceId(i, R.layout.fragment_incomingcall_facebook_video);
                appTheme.srcLayoutOnVoiceCall = trOnCallVoice.getResourceId(i, R.layout.fragment_oncall_line_voice);
                appTheme.srcLayoutOnVideoCall = trOnCallVideo.getResourceId(i, R.layout.fragment_oncall_line_video);
                appTheme.srcDrawableButton = trButton.getResourceId(i, R.drawable.button_app_facebook_messenger);
                appTheme.srcAudio = trAudio.getResourceId(i, R.raw.call_hangouts);
                appThemeList.add(appTheme);
            }
            // TypedArrays are recycled after use so the framework can reuse them.
            trVoice.recycle();
            trVideo.recycle();
            trButton.recycle();
            trOnCallVoice.recycle();
            trOnCallVideo.recycle();
            trAudio.recycle();
        }
        return appThemeList;
    }

    /**
     * Uses an exact, case-sensitive title match; an unknown name returns the first theme.
     */
    public AppTheme getAppThemeFromName(String app) {
        List<AppTheme> appThemeList = getAppThemesFromResource();
        for (AppTheme appTheme : appThemeList) {
            if (appTheme.title.equals(app)) return appTheme;
        }
        return appThemeList.get(0);
    }

    /**
     * Matches the contact's theme name after trimming both sides and ignoring case, falling back
     * to the first theme.
     */
    public AppTheme getAppThemeFor(Contact contact) {
        final String appFindName = contact.getThemeApp().trim();
        if(appThemeList == null) appThemeList = getAppThemesFromResource();
        for (AppTheme appTheme : appThemeList) {
            if (appFindName.equalsIgnoreCase(appTheme.title.trim())) return appTheme;
        }
        return appThemeList.get(0);
    }

    /**
     * Opens the store only to read the active contact and closes it before the lookup.
     */
    public AppTheme getAppThemeForActiveContact() {
        DataStore ds = new DataStore(this);
        Contact contact = ds.getContact(); ds.close();
        return getAppThemeFor(contact);
    }
    /**
     * Creates the content directory off the main thread when it does not exist yet; errors are
     * logged.
     */
    void createDirCreatorThread(){
        new Thread(){
            public void run(){
                try{
                    File dir = new File(DataStore.getDirContent(MainApplication.this));
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    Log.d(TAG, "Directory checked: " + dir.getAbsolutePath());

                } catch(Exception ex){
                    Log.e(TAG, "Cann't create dir"+DataStore.getDirContent(MainApplication.this));
                }
            }
        }.start();
    }
    void createLogsAndSendThread(){

    }
    /**
     * Adds one to the stored ad request count and returns the total DataStore reports.
     */
    public int addAdsRequestBy1(){
        int currentTotal = DataStore.addAdsRequestCount(this, 1);
        Log.d(TAG, "current ads count = "+currentTotal);
        return currentTotal;
    }
    /**
     * Ads are due once the stored count reaches ads_free_count_allow: with a value of 3, counts 0
     * to 2 give false and 3 or more give true.
     */
    public boolean shouldDisplayAds(){
        int max = getResources().getInteger(R.integer.ads_free_count_allow);
        int current = DataStore.getAdsRequestCount(this);
        return current  >= max;
    }
    public String getStatFs(){
        StringBuilder sb = new StringBuilder();
        try{
            StatFs stats = new StatFs(Environment.getExternalStorageDirectory()+"/");
            sb.append("storage "+Environment.getExternalStorageDirectory());
            sb.append("\navailable space ");
            // The cast to long comes before the multiply so that large volumes don't overflow int;
            // for example, 4,096-byte blocks × 1,000,000 available blocks is 4,096,000,000, beyond
            // the int range.
            long size = (long) stats.getBlockSize() * stats.getAvailableBlocks();
            sb.append(Formatter.formatFileSize(this, size));

        } catch(Exception e){}

        // After an exception, the text built so far is returned, possibly empty.
        return sb.toString();
    }

    /**
     * Lazily creates one queue for the whole app; onCreate calls this early so that all requests
     * share it.
     */
    public RequestQueue getRequestQueue() {
        if (queue == null)  queue = Volley.newRequestQueue(this);
        return queue;
    }

    public <T> void addToQueue(Request<T> req) {
        this.getRequestQueue().add(req);
    }
}
