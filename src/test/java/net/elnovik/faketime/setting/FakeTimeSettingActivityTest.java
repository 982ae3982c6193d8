/*
 * Robolectric tests for the call setup screen. The first test walks theme choice, the delay, the
 * scheduled alarm that rings the call and both ways into the editor. The delete tests seed the
 * store and the content directory with store, activeUser and photo, confirm deletion, then check
 * which files remain. They expect the deleted contact's file and an unreferenced file to go, a
 * file another contact uses to stay, and no file to go when a stored contact can't be read.
 */
package net.elnovik.faketime.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.contact.ContactCRUDActivity;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Photo;
import net.elnovik.faketime.incoming.IncomingCallActivity;
import net.elnovik.faketime.persist.DataStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** The call setup screen. */
@RunWith(RobolectricTestRunner.class)
public class FakeTimeSettingActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "h720dp")
    public void themeAndDelayStoredAndStartRingsTheChosenCallAfterTheDelay() throws Exception {
        FakeTimeSettingActivity a = Robolectric.buildActivity(FakeTimeSettingActivity.class).setup().get();
        assertEquals("Mririan", ((TextView) a.findViewById(R.id.textViewName)).getText().toString());
        ListView themes = a.findViewById(R.id.listViewAppThemes);
        // Choosing theme 1 then theme 3 saves WeChat on the active contact and records both in the
        // usage stat preference.
        shadowOf(themes).performItemClick(1);
        // The pause keeps the two choices apart in time; the sorted themes then put the later one,
        // WeChat, before Line.
        Thread.sleep(2);
        shadowOf(themes).performItemClick(3);
        DataStore ds = new DataStore(app);
        assertEquals("WeChat", ds.getContact().getThemeApp());
        ds.close();
        String stat = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_apptheme_used_stat", "");
        assertTrue(stat, stat.contains("Line") && stat.contains("WeChat"));
        List<AppTheme> sorted = ((MainApplication) app).getSortedAppThemesFromResource();
        assertEquals("WeChat Line Messenger Android", sorted.get(0).title + " " + sorted.get(1).title + " " + sorted.get(2).title + " " + sorted.get(3).title);
        idleMainLooper();
        // After the looper runs, the chosen row's icon is selected and the earlier choice's is
        // not.
        assertTrue(themes.getChildAt(3).findViewById(R.id.imageViewAppThemeIcon).isSelected());
        assertFalse(themes.getChildAt(1).findViewById(R.id.imageViewAppThemeIcon).isSelected());
        ((Spinner) a.findViewById(R.id.spinnerDelay)).setSelection(2);
        // Spinner position 2 stores a 30000 ms delay.
        idleMainLooper();
        assertEquals(30000, DataStore.getSchedule(app));

        a.findViewById(R.id.radioVideo).performClick();
        long now = System.currentTimeMillis();
        // Start schedules an alarm about 30 s out, allowing 2 s of slack; sending its
        // PendingIntent starts IncomingCallActivity.
        a.findViewById(R.id.buttonStart).performClick();
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(now + 30000, alarm.getTriggerAtMs(), 2000);
        alarm.operation.send();
        IncomingCallActivity ring = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Fragment f = ring.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The ring carries the video type and the WeChat incoming layout; declining ends it.
        assertEquals("video", f.getArguments().getString("FakeCallType"));
        assertEquals(R.layout.fragment_incomingcall_wechat, f.getArguments().getInt("layout"));
        ring.findViewById(R.id.incomingDecline).performClick();

        // The edit menu item and a tap on the contact view each start the editor for contact "1",
        // so the loop pops two intents.
        shadowOf(a).clickMenuItem(R.id.action_edit_contact);
        a.findViewById(R.id.viewContact).performClick();
        for (int i = 0; i < 2; i++) {
            Intent edit = shadowOf(a).getNextStartedActivity();
            assertEquals(ContactCRUDActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals("1", ((Contact) edit.getSerializableExtra(Contact.class.getName())).getUid());
        }
    }

    @Test
    public void deleteOnlyForUserContactsRemovesRowAndUnreferencedFiles() throws Exception {
        Menu menu = new RoboMenu(app);
        // The active contact here is bundled, so no delete item appears.
        Robolectric.buildActivity(FakeTimeSettingActivity.class).setup().get().onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_delete_contact));

        File dir = new File(DataStore.getDirContent(app));
        dir.mkdirs();
        // kept belongs to a bundled contact, own to the new active user, orphan to no contact.
        File own = new File(dir, "own.jpg"), orphan = new File(dir, "orphan.jpg"), kept = new File(dir, "kept.jpg");
        for (File f : new File[] {own, orphan, kept}) f.createNewFile();
        DataStore ds = new DataStore(app);
        store(ds, ds.getContacts(DataStore.Source.asset, null).get(1), kept);
        store(ds, activeUser(), own);

        FakeTimeSettingActivity a = Robolectric.buildActivity(FakeTimeSettingActivity.class).setup().get();
        menu = new RoboMenu(app);
        a.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_delete_contact));
        shadowOf(a).clickMenuItem(R.id.action_delete_contact);
        // Deletion is confirmed with the dialog's neutral button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleMainLooper();
        // The files go after the click returns, so this polls up to 100 times at 20 ms.
        for (int i = 0; i < 100 && (own.exists() || orphan.exists()); i++) Thread.sleep(20);
        assertFalse(own.exists());
        assertFalse(orphan.exists());
        assertTrue(kept.exists());
        // Removing the user leaves the four bundled contacts.
        assertEquals(4, ds.getContacts(null).size());
        assertTrue(a.isFinishing());
        ds.close();
    }

    @Test
    public void deleteAfterAFailedContactReadDeletesNoFile() throws Exception {
        File kept = new File(DataStore.getDirContent(app), "kept.jpg");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        DataStore ds = new DataStore(app);
        // Contact 2 references kept, and the user has no photo.
        store(ds, ds.getContacts(DataStore.Source.asset, " order by uid").get(2), kept);
        store(ds, activeUser(), null);
        // contact 2's stored row can no longer be read, so reading stops before contact 3
        ds.getWritableDatabase().execSQL("update contact set contact=? where uid=?", new Object[] {"{", "2"});

        // Delete runs while contact 2 can't be read; kept must survive.
        FakeTimeSettingActivity a = Robolectric.buildActivity(FakeTimeSettingActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_delete_contact);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleMainLooper();
        // A fixed wait gives any background deletion time to run before kept is checked.
        Thread.sleep(500);
        assertTrue(kept.exists());
        assertTrue(a.isFinishing());
        ds.close();
    }

    /** Saves the contact, first giving it a photo stored in the file, if one is given. */
    static void store(DataStore ds, Contact c, File f) {
        if (f != null) c.addPhoto(photo(f));
        ds.addContactOrUpdate(c, c.getSource());
    }

    /**
     * Saving this contact makes it the active one, which is what brings up the delete menu item.
     */
    static Contact activeUser() {
        Contact user = new Contact();
        user.setUid("u1");
        user.setSource(DataStore.Source.user);
        user.setActive(true);
        return user;
    }

    /**
     * Only the absolute file path is set on the photo.
     */
    static Photo photo(File f) {
        Photo p = new Photo();
        p.setFilePath(f.getAbsolutePath());
        return p;
    }
}
