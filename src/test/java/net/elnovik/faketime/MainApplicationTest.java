/*
 * Checks that MainApplication.onCreate seeds four bundled asset contacts and, on a later start,
 * restores their bundled videos while leaving user contacts in place. It also checks that the
 * content directory gets created. The test changes the store through one DataStore, calls onCreate
 * again by hand, then re-reads through the same store.
 */
package net.elnovik.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The process start seeds the bundled contacts and keeps the user's. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void firstStartSeedsBundledContactsAndLaterStartsKeepUserContacts() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        DataStore ds = new DataStore(app);
        // The order clause is appended to the query, so index 1 is the asset with the second uid.
        List<Contact> assets = ds.getContacts(DataStore.Source.asset, " order by uid");
        assertEquals(4, assets.size());
        // The default contact is the one with uid 1.
        assertEquals("1", ds.getContact().getUid());
        assertEquals(R.raw.vid_2_minah, assets.get(1).getActiveVideo().getRaw());

        // The user adds a contact and a bundled contact's video is changed; then the app starts again.
        Contact user = new Contact();
        user.setUid("u1");
        user.setName("Zed");
        user.setSource(DataStore.Source.user);
        ds.addContactOrUpdate(user, DataStore.Source.user);
        Contact minah = assets.get(1);
        minah.getActiveVideo().setRaw(R.raw.vid_4_maki);
        ds.addContactOrUpdate(minah, DataStore.Source.asset);
        // A second start on the same process and database.
        app.onCreate();

        // Four assets plus the user's contact: the user's entry survives.
        assertEquals(5, ds.getContacts(null).size());
        // The changed bundled video is set back to its raw resource.
        assertEquals(R.raw.vid_2_minah, ds.getContacts(DataStore.Source.asset, " order by uid").get(1).getActiveVideo().getRaw());
        assertEquals("1", ds.getContact().getUid());
        ds.close();
        ShadowLooper.idleMainLooper();
        // The directory may appear after onCreate returns, so it is polled up to 50 times 20 ms
        // apart, about one second.
        for (int i = 0; i < 50 && !new File(DataStore.getDirContent(app)).isDirectory(); i++) Thread.sleep(20);
        assertTrue(new File(DataStore.getDirContent(app)).isDirectory());
    }
}
