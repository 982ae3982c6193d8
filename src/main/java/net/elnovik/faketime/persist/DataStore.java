/*
 * Stores fake-call contacts in a SQLite contact table as JSON text, with a source tag and an
 * active flag, and keeps app settings in the default SharedPreferences. initContactsFromAsset
 * seeds four bundled contacts, and resetContactsFromAsset later restores their drawable and raw
 * media; both write through addContactOrUpdate, which keeps at most one row active. getContacts
 * and getContact read rows back into Contact objects. silentDeleteFiles relies on getContacts
 * setting contactsReadFailed on the same instance before it decides whether to delete unreferenced
 * files in the getDirContent directory. The constructor and the seeding methods run checkAccess,
 * so they need a MainActivity or MainApplication context.
 */
package net.elnovik.faketime.persist;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.elnovik.faketime.MainActivity;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Photo;
import net.elnovik.faketime.dao.Video;

public class DataStore extends DatabaseHelper {
    public static final String COLUMN_CLOG_CONTACT_ID = "cid";
    public static final String COLUMN_CLOG_CONTACT_NAME = "cname";
    public static final String COLUMN_CLOG_CONTACT_NUMBER = "cnumber";
    public static final String COLUMN_CLOG_CREATED = "created_date";
    public static final String COLUMN_CLOG_ID = "id";
    public static final String COLUMN_CLOG_TYPE = "type";
    public static final String COLUMN_CONTACT_ACTIVE = "active";
    public static final String COLUMN_CONTACT_CONTACT = "contact";
    public static final String COLUMN_CONTACT_CREATED = "created_date";
    public static final String COLUMN_CONTACT_SOURCE = "source";
    public static final String COLUMN_CONTACT_UID = "uid";
    public static final String COLUMN_CONTACT_UPDATED = "updated_date";
    public static final int LIMIT_NUM_CONTACT = 3;
    static final String PREF_ADS_COUNT = "pref_ads_count";
    static final String PREF_CALLING_LAYOUT = "pref_calling_layout";
    static final String PREF_HINT_VIDEO = "pref_hint_press_video";
    static final String PREF_IS_LEARN_SWITCH_APPTHEME = "pref_is_learn_switch_apptheme";
    static final String PREF_PERIOD_CHECK_UPDATE = "pref_checkupdate_period";
    static final String PREF_SCHEDULE_TIME = "pref_time";
    static final String PREF_WALKTHROUGH = "pref_walk";
    static final String TAG = "FAKETIME:DB";
    public static final long VIDEO_SIZE_LIMITED = 157286400;
    public static final long VIDEO_SIZE_MIN = 102400;
    /**
     * Cached result of getDirContent. The first call fixes it for the whole process, including the
     * package name taken from that call's context.
     */
    static String dirContent;
    final int MAX_LOGS;
    /**
     * Set by getContacts when reading the contact table failed, so its list may lack contacts.
     */
    private boolean contactsReadFailed;

    public enum CallType {
        reject,
        accept
    }

    public enum FakeCallType {
        voice,
        video
    }

    /**
     * Stored as text through toString in the source column, so renaming a constant breaks matching
     * against rows already written.
     */
    public enum Source {
        drm,
        asset,
        user
    }

    /**
     * Constant names are the SQL table names through toString, so renaming one points every query
     * at a different table.
     */
    enum TABLE {
        contact,
        calllog
    }

    /**
     * Builds the path lazily on the first call. A release string containing "4.4" selects a hidden
     * folder under the app's own Android/data directory on external storage; any other release
     * selects a hidden folder at the external storage root. A failed mkdirs is ignored. An
     * exception is only logged, and the cached value may be null or a directory that does not
     * exist.
     */
    public static final String getDirContent(Context context) {
        if (dirContent == null) {
            try {
                if (("" + Build.VERSION.RELEASE).toLowerCase().contains("4.4")) {
                    dirContent = Environment.getExternalStorageDirectory() + File.separator + "/Android/data/" + context.getPackageName() + File.separator + ".videocall";
                } else {
                    dirContent = Environment.getExternalStorageDirectory() + File.separator + ".videocall";
                }
                File aDirectory = new File(dirContent);
                if (!aDirectory.exists()) {
                    aDirectory.mkdirs();
                }
            } catch (Exception e) {
                Log.e("FAKETIME", "write dirs failed", e);
            }
        }
        return dirContent;
    }

    // Only the main activity or the application may open the store
    void checkAccess(Context context) {
        if (!(context instanceof MainActivity) & !(context instanceof MainApplication)) {
            Log.e("DatabaseHelper", "Not call from Main " + context.toString());
            throw new IllegalAccessError("");
        }
    }

    /**
     * The database name and version come from string resources. A version string that is not an
     * integer makes Integer.parseInt throw NumberFormatException before the access check runs.
     */
    public DataStore(Context context) {
        super(context, context.getString(R.string.app_db_name), Integer.parseInt(context.getString(R.string.app_db_version)));
        this.MAX_LOGS = 30;
        // This runs after super, so a disallowed context still fails construction, but only once
        // the helper has been built.
        checkAccess(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSchemaContact = "create table if not exists " + TABLE.contact.toString() + "(" + COLUMN_CONTACT_UID + " TEXT PRIMARY KEY NOT NULL, " + COLUMN_CONTACT_CONTACT + " TEXT, " + COLUMN_CONTACT_SOURCE + " TEXT, " + COLUMN_CONTACT_ACTIVE + " INTEGER, " + COLUMN_CONTACT_CREATED + " DATETIME, " + COLUMN_CONTACT_UPDATED + " DATETIME" + ")";
        String createSchemaCallLogs = "create table if not exists " + TABLE.calllog.toString() + "(" + COLUMN_CLOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COLUMN_CLOG_CONTACT_ID + " INTEGER, " + COLUMN_CLOG_CONTACT_NAME + " TEXT, " + COLUMN_CLOG_CONTACT_NUMBER + " TEXT, " + COLUMN_CLOG_TYPE + " TEXT, " + COLUMN_CLOG_CREATED + " DATETIME" + ")";
        try {
            db.execSQL(createSchemaContact);
            db.execSQL(createSchemaCallLogs);
            Log.d("DatabaseHelper", "create table success");
        } catch (Exception e) {
            Log.e("DatabaseHelper", "create db using " + createSchemaContact + "\n" + " and " + createSchemaCallLogs, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads only rows with source asset. Each uid must parse as 1 to 4: a non-numeric uid throws
     * NumberFormatException, and any other number throws IllegalArgumentException from
     * resetAssetContactPhotoVideo. The rows keep their stored name, number and active flag, and
     * get their bundled media back.
     */
    public void resetContactsFromAsset(Context context) throws IOException {
        checkAccess(context);
        for (Contact aContact : getContacts(Source.asset, null)) {
            resetAssetContactPhotoVideo(aContact, Integer.parseInt(aContact.getUid()));
            addContactOrUpdate(aContact, Source.asset);
        }
    }

    /**
     * Replaces every photo and video on the contact with exactly one raw resource each, chosen by
     * res. Case 4 reuses the contact_3 drawable with photo uid "4".
     */
    private void resetAssetContactPhotoVideo(Contact aContact, int res) {
        switch (res) {
            case 1:
                Photo photo = new Photo();
                photo.setUid("1");
                photo.setRaw(R.drawable.contact_1);
                aContact.removeAllPhoto();
                aContact.addPhoto(photo);
                Video vid12 = new Video();
                vid12.setUid("12");
                vid12.setRaw(R.raw.vid_1_2);
                aContact.removeAllVideo();
                aContact.addVideo(vid12);
                return;
            case 2:
                Photo photo2 = new Photo();
                photo2.setUid("2");
                photo2.setRaw(R.drawable.contact_2);
                aContact.removeAllPhoto();
                aContact.addPhoto(photo2);
                Video vid2 = new Video();
                vid2.setUid("2");
                vid2.setRaw(R.raw.vid_2_minah);
                aContact.removeAllVideo();
                aContact.addVideo(vid2);
                return;
            case 3:
                Photo photo3 = new Photo();
                photo3.setUid("3");
                photo3.setRaw(R.drawable.contact_3);
                aContact.removeAllPhoto();
                aContact.addPhoto(photo3);
                Video vid3 = new Video();
                vid3.setUid("3");
                vid3.setRaw(R.raw.vid_3_horror);
                aContact.removeAllVideo();
                aContact.addVideo(vid3);
                return;
            case 4:
                Photo photo4 = new Photo();
                photo4.setUid("4");
                photo4.setRaw(R.drawable.contact_3);
                aContact.removeAllPhoto();
                aContact.addPhoto(photo4);
                Video vid4 = new Video();
                vid4.setUid("4");
                vid4.setRaw(R.raw.vid_4_maki);
                aContact.removeAllVideo();
                aContact.addVideo(vid4);
                return;
            default:
                throw new IllegalArgumentException("not support asset " + res);
        }
    }

    /**
     * Inserts or updates the four bundled rows with uids 1 to 4. Because addContactOrUpdate
     * matches on uid, a second run updates the same rows instead of adding duplicates. Saving uid
     * 1 as active also marks every other row inactive, including user contacts.
     */
    public void initContactsFromAsset(Context context) throws IOException {
        checkAccess(context);
        Contact aContact = new Contact();
        aContact.setUid("1");
        aContact.setSource(Source.asset);
        aContact.setActive(true);
        aContact.setName("Mririan");
        aContact.setNumber("+0-000-0000-01");
        resetAssetContactPhotoVideo(aContact, 1);
        addContactOrUpdate(aContact, Source.asset);
        Contact aContact2 = new Contact();
        aContact2.setUid("2");
        aContact2.setSource(Source.asset);
        aContact2.setActive(false);
        aContact2.setName("Minah");
        aContact2.setNumber("");
        resetAssetContactPhotoVideo(aContact2, 2);
        addContactOrUpdate(aContact2, Source.asset);
        Contact aContact3 = new Contact();
        aContact3.setUid("3");
        aContact3.setSource(Source.asset);
        aContact3.setActive(false);
        aContact3.setName("Unknown");
        aContact3.setNumber("6969696969");
        resetAssetContactPhotoVideo(aContact3, 3);
        addContactOrUpdate(aContact3, Source.asset);
        Contact aContact4 = new Contact();
        aContact4.setUid("4");
        aContact4.setSource(Source.asset);
        aContact4.setActive(false);
        aContact4.setName("Maki");
        aContact4.setNumber("");
        resetAssetContactPhotoVideo(aContact4, 4);
        addContactOrUpdate(aContact4, Source.asset);
        Log.d(TAG, "inserted asset contact= " + getContacts(Source.asset, null).size());
    }

    /**
     * Counts rows with source asset. With no matching row the cursor is empty and count stays 0.
     * The result is true only when exactly four asset rows exist, so three or five both give
     * false, as does a query error.
     */
    public boolean isContactFromAssetInit() {
        String query = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count = 0;
        try {
            query = "select count(" + COLUMN_CONTACT_UID + ") as count " + " from " + TABLE.contact.toString() + " where " + COLUMN_CONTACT_SOURCE + "=? " + " group by " + COLUMN_CONTACT_SOURCE;
            db = getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{Source.asset.toString()});
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            Log.e(TAG, "count asset error using " + query, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count == 4;
    }

    public static int getDrawable(Context context, Photo photo) {
        return photo.getRaw(context);
    }

    /**
     * Returns the number of rows removed, which is 0 when the uid is absent. Media files stay on
     * disk until silentDeleteFiles runs.
     */
    public int delete(Contact contact) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE.contact.toString(), "uid=?", new String[]{contact.getUid()});
    }

    /**
     * Synchronized so the existence check and the following insert or update are not interleaved
     * by another caller on this instance. The return value differs by path: after an insert it is
     * the new row id, or -1 on failure as SQLiteDatabase.insert reports; after an update it is the
     * number of affected rows, normally 1.
     */
    public synchronized long addContactOrUpdate(Contact contact, Source src) {
        SQLiteDatabase db;
        long id;
        db = getWritableDatabase();
        String query = "select *  from " + TABLE.contact.toString() + " where uid=?";
        Cursor cursor = db.rawQuery(query, new String[]{contact.getUid()});
        boolean toupdate = false;
        while (cursor.moveToNext()) {
            toupdate = true;
        }
        cursor.close();
        ContentValues cv = new ContentValues();
        cv.put("uid", contact.getUid());
        cv.put(COLUMN_CONTACT_CONTACT, contact.toJson().toString());
        cv.put(COLUMN_CONTACT_SOURCE, src.toString());
        cv.put(COLUMN_CONTACT_ACTIVE, contact.isActive() ? 1 : 0);
        long now = System.currentTimeMillis();
        // created_date is written only on insert, so an update keeps the original creation time
        // and refreshes only updated_date.
        if (!toupdate) {
            cv.put("created_date", now);
            cv.put("updated_date", now);
            id = db.insert(TABLE.contact.toString(), null, cv);
            Log.i(TAG, "insert " + id);
        } else {
            cv.put("updated_date", now);
            String where = "uid=?";
            id = db.update(TABLE.contact.toString(), cv, where, new String[]{contact.getUid()});
            Log.i(TAG, "update " + id);
        }
        Log.i(TAG, contact.toJson().toString());
        cv.clear();
        cv.put(COLUMN_CONTACT_ACTIVE, 0);
        // Only one contact may be active at a time
        if (contact.isActive()) {
            int nRow = db.update(TABLE.contact.toString(), cv, "uid!=?", new String[]{contact.getUid()});
            Log.i(TAG, nRow + " row updated to inactive");
        }
        return id;
    }

    /**
     * If several rows are active, the last one the cursor returns wins. With none active, it falls
     * back to the first contact of the full list, which getContacts marks active only in memory.
     * With an empty table, get(0) throws IndexOutOfBoundsException.
     */
    public Contact getContact() {
        Contact aContact = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE.contact.toString() + " where " + COLUMN_CONTACT_ACTIVE + "=?", new String[]{"1"});
            while (cursor.moveToNext()) {
                aContact = new Contact(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "get active contact", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (aContact == null) {
            aContact = getContacts(null).get(0);
        }
        return aContact;
    }

    public List<Contact> getContacts(String order) {
        return getContacts(null, order);
    }

    /**
     * order is appended unchanged after the query text. Without src the query ends with the table
     * name, so the caller must supply a leading space, for example " order by created_date". A
     * null src passes null selection args, which suits the query having no placeholder.
     */
    public List<Contact> getContacts(Source src, String order) {
        List<Contact> contacts = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        String query = "select * from " + TABLE.contact.toString();
        // Cleared on every call, so the flag always describes the most recent read on this
        // instance.
        contactsReadFailed = false;
        if (src != null) {
            query = query + " where " + COLUMN_CONTACT_SOURCE + "=? ";
        }
        try {
            cursor = db.rawQuery(query + (order == null ? "" : order), src == null ? null : new String[]{src.toString()});
            while (cursor.moveToNext()) {
                contacts.add(new Contact(cursor));
            }
        } catch (Exception e) {
            contactsReadFailed = true;
            Log.e(TAG, "get all contact: cursor=" + cursor + " order=" + order, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        boolean active = false;
        Iterator<Contact> it = contacts.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Contact c = it.next();
            if (c.isActive()) {
                active = true;
                break;
            }
        }
        // Without an active contact the first one is taken as active
        if (!active && contacts.size() > 0 && src == null) {
            contacts.get(0).setActive(true);
        }
        return contacts;
    }

    /**
     * Returns right after starting the background thread and does not wait for the deletions.
     */
    public void silentDeleteFiles() {
        final HashSet<String> files = new HashSet<>();
        // This read refreshes contactsReadFailed, so the check below sees the outcome of this
        // exact call.
        List<Contact> contacts = getContacts(null);
        // After a failed read the list may lack contacts whose files are still in use, so nothing
        // is deleted.
        if (contactsReadFailed) {
            return;
        }
        // Collects every file path a stored contact refers to: each photo and its thumbnail, each
        // video, and the video's thumbnail photo with that photo's own thumbnail. Null paths are
        // skipped.
        Iterator<Contact> it = contacts.iterator();
        while (it.hasNext()) {
            Contact contact = it.next();
            List<Photo> photos = contact.getPhotos();
            Iterator<Photo> itPhoto = photos.iterator();
            while (itPhoto.hasNext()) {
                Photo aPhoto = itPhoto.next();
                String photoPath = aPhoto.getFilePath();
                if (photoPath != null) {
                    files.add(photoPath);
                }
                String photoThumbPath = aPhoto.getFilePathThumb();
                if (photoThumbPath != null) {
                    files.add(photoThumbPath);
                }
            }
            List<Video> videos = contact.getVideos();
            Iterator<Video> itVideo = videos.iterator();
            while (itVideo.hasNext()) {
                Video aVideo = itVideo.next();
                String videoPath = aVideo.getFilePath();
                if (videoPath != null) {
                    files.add(videoPath);
                }
                Photo photoThumb = aVideo.getPhotoThumb();
                if (photoThumb != null) {
                    String thumbPath = photoThumb.getFilePath();
                    if (thumbPath != null) {
                        files.add(thumbPath);
                    }
                    String thumbThumbPath = photoThumb.getFilePathThumb();
                    if (thumbThumbPath != null) {
                        files.add(thumbThumbPath);
                    }
                }
            }
        }
        // Delete files in the content directory that no contact refers to
        Thread delThread = new Thread() {
            @Override
            public void run() {
                File fDirContent = new File(DataStore.getDirContent(DataStore.this.context));
                if (fDirContent.exists()) {
                    File[] listFiles = fDirContent.listFiles();
                    if (listFiles != null) {
                        for (File aFile : listFiles) {
                            // Matching compares absolute paths as exact strings, so a stored path
                            // in another form, such as a relative path, counts as unreferenced and
                            // its file is deleted. Only direct children that are files are
                            // removed; subdirectories and their contents are left alone. The
                            // result of delete is not checked.
                            if (!files.contains(aFile.getAbsolutePath()) && aFile.isFile()) {
                                aFile.delete();
                                Log.d(DataStore.TAG, "deleted " + aFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        };
        delThread.start();
    }

    public List<CallLog> getCallLogs() {
        List<CallLog> logs = new ArrayList<>();
        return logs;
    }

    public int addCallLog(CallLog clog) {
        return 0;
    }

    public static int getSchedule(Context context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 5 when nothing has been stored yet.
        return spf.getInt(PREF_SCHEDULE_TIME, 5);
    }

    /**
     * Clamps the value into the range 0 to 1800000, so -10 is stored as 0 and 2000000 as 1800000.
     * commit writes synchronously on the calling thread.
     */
    public static void setSchedule(Context context, int time) {
        if (time < 0) {
            time = 0;
        } else if (time > 1800000) {
            time = 1800000;
        }
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        spf.edit().putInt(PREF_SCHEDULE_TIME, time).commit();
    }

    public static int getCallingScreenResource(Context context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns a layout resource id and falls back to a fixed incoming-call layout when none is
        // stored.
        return spf.getInt(PREF_CALLING_LAYOUT, R.layout.fragment_incomingcall_screen_circirprofile_white);
    }

    public static int getHintVideoCount(Context context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        return spf.getInt(PREF_HINT_VIDEO, 0);
    }

    public static boolean isWalkthroughDisplayed(Context context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        return spf.getBoolean(PREF_WALKTHROUGH, false);
    }

    public static void setWalkthroughDisplayed(Context context, boolean displayed) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        spf.edit().putBoolean(PREF_WALKTHROUGH, displayed).commit();
    }

    public void setLearnSwitchApptheme(boolean learned) {
        // Uses the context held by the DatabaseHelper instead of a parameter. It writes to the
        // same default preferences that isLearnSwitchAppTheme reads through its own context
        // argument.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this.context);
        spf.edit().putBoolean(PREF_IS_LEARN_SWITCH_APPTHEME, learned).commit();
    }

    public boolean isLearnSwitchAppTheme(Context context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        return spf.getBoolean(PREF_IS_LEARN_SWITCH_APPTHEME, false);
    }

    public static void setLastCheckForUpdate(Context context, long lastTime) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong(PREF_PERIOD_CHECK_UPDATE, lastTime).commit();
    }

    public static long getLastCheckForUpdate(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no value has been stored yet.
        return pref.getLong(PREF_PERIOD_CHECK_UPDATE, 0L);
    }

    /**
     * Reads the stored count, which defaults to 0, then writes back count + 1, so the first call
     * stores 1.
     */
    public static void setIncrementVideoCount(Context context) {
        int count = getHintVideoCount(context);
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        spf.edit().putInt(PREF_HINT_VIDEO, count + 1).commit();
    }

    /**
     * A stored negative count restarts from 0, and the absolute value of countToAdd is added. For
     * example, a stored 3 with countToAdd of -2 gives 5, which is both stored and returned.
     */
    public static int addAdsRequestCount(Context context, int countToAdd) {
        int count = getAdsRequestCount(context);
        if (count < 0) {
            count = 0;
        }
        int total = count + Math.abs(countToAdd);
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        spf.edit().putInt(PREF_ADS_COUNT, total).commit();
        return total;
    }

    public static int getAdsRequestCount(Context context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        return spf.getInt(PREF_ADS_COUNT, 0);
    }
}
