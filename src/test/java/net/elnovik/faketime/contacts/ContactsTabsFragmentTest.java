/*
 * Robolectric tests for MainActivity's contact list, its one-row more tab and its add button. Each
 * test seeds contacts through the DataStore field before building the activity, then reads
 * ListView rows, started intents and toasts. Photos and fragments appear after setup returns, so
 * tests call idle, which sleeps briefly and drains the main looper, before or while checking
 * views. The helpers next and uid pop the next started activity, assert its class and read the
 * contact uid it carries.
 */
package net.elnovik.faketime.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import net.elnovik.faketime.MainActivity;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.contact.ContactCRUDActivity;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.faketime.persist.DataStore.Source;
import net.elnovik.faketime.setting.FakeTimeSettingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The contacts tabs that the drawer's "video" item shows in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabsFragmentTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the test's application before the activity is built, so contacts written here are
     * among those the list shows.
     */
    final DataStore ds = new DataStore(app);

    static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The uid is "u" plus the name, so addUser("Adam") gives "uAdam", the uid the editor intent is
     * later expected to carry.
     */
    void addUser(String name) {
        Contact c = new Contact();
        c.setUid("u" + name);
        c.setName(name);
        c.setNumber("");
        c.setSource(Source.user);
        ds.addContactOrUpdate(c, Source.user);
    }

    /**
     * Consumes the intent, so a second call sees the next one; if nothing was started, the
     * component lookup on null fails the test.
     */
    static Intent next(MainActivity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    static String uid(Intent i) {
        return ((Contact) i.getSerializableExtra(Contact.class.getName())).getUid();
    }

    @Test
    public void listShowsContactsByNameWithPhotosAndTapOpensSetupOrEditor() throws Exception {
        addUser("Adam");
        // Third bundled contact in uid order; with its videos cleared, tapping its row 4 shows a
        // toast instead of opening the setup screen.
        Contact unknown = ds.getContacts(Source.asset, " order by uid").get(2);
        unknown.removeAllVideo(); // a bundled contact that lost its video
        ds.addContactOrUpdate(unknown, Source.asset);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listViewContacts);
        // Photos are set after setup, so this polls up to 100 times, about 2 s of sleeps, until
        // row 2's photo is there.
        for (int i = 0; i < 100 && ((ImageView) list.getChildAt(2).findViewById(R.id.imageViewPhoto)).getDrawable() == null; i++) idle();

        // User and bundled contacts are mixed and sorted by name, so the user's Adam comes first.
        String[] names = {"Adam", "Maki", "Minah", "Mririan", "Unknown"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], ((Contact) list.getItemAtPosition(i)).getName());
        View minah = list.getChildAt(2);
        assertEquals("Minah", ((TextView) minah.findViewById(R.id.textViewName)).getText().toString());
        ImageView photo = minah.findViewById(R.id.imageViewPhoto);
        assertEquals(R.drawable.contact_2, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // Checked on the contact's active photo rather than the view, showing that clearing the
        // videos left the photo in place.
        assertEquals(R.drawable.contact_3, ((Contact) list.getItemAtPosition(4)).getActivePhoto().getRaw(app)); // Unknown keeps its photo
        photo = list.getChildAt(0).findViewById(R.id.imageViewPhoto); // Adam has no photo
        assertEquals(R.drawable.userprofile, shadowOf(photo.getDrawable()).getCreatedFromResId());

        // A bundled contact with a video opens the setup screen and becomes the stored active
        // contact.
        list.performItemClick(minah, 2, 2);
        assertEquals("2", uid(next(a, FakeTimeSettingActivity.class)));
        assertEquals("2", ds.getContact().getUid());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("uAdam", uid(next(a, ContactCRUDActivity.class)));

        // The contact without video starts no activity and leaves the active contact at "2".
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals("Video not found!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("2", ds.getContact().getUid());
    }

    @Test
    public void moreTabFeedbackRowOpensMailWithAppAndDeviceDetails() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView more = null;
        // The more tab is the ContactsStoreFragment among the child fragments of the fragment in
        // the container; its root view is the ListView.
        for (Fragment f : a.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (f instanceof ContactsStoreFragment) more = (ListView) f.getView();
        }
        assertEquals(1, more.getCount());
        assertEquals(app.getString(R.string.menu_feedback), ((TextView) more.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());

        more.performItemClick(more.getChildAt(0), 0, 0);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        String uri = mail.getData().toString();
        // The URI is also the failure message, so a mismatch prints the whole mailto link.
        assertTrue(uri, uri.startsWith("mailto:") && uri.contains("subject=Fake Video Call feedback")
                && uri.contains("App version 1/1.0\nApp net.elnovik.faketime\nSend from "));
    }

    @Test
    public void addButtonShownBelowThreeUserContactsOpensEditorInCreateMode() throws Exception {
        addUser("Adam");
        addUser("Bea");
        // The controller is kept so the same activity can be paused and resumed after a third
        // contact is added.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View add = c.get().findViewById(R.id.addContact);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        Intent edit = next(c.get(), ContactCRUDActivity.class);
        // The editor gets the create request code and a new user contact with an empty name.
        assertEquals(MainApplication.REQUEST_CREATE_CONTACT, edit.getIntExtra("requestCode", 0));
        Contact created = (Contact) edit.getSerializableExtra(Contact.class.getName());
        assertEquals(Source.user, created.getSource());
        assertEquals("", created.getName());

        addUser("Cy");
        // With three user contacts the same add view turns invisible after a pause and resume,
        // without rebuilding the activity.
        c.pause().resume();
        assertEquals(View.INVISIBLE, add.getVisibility());
    }
}
