/*
 * Tests MainActivity: the two-item navigation drawer and its back handling, the ad counter raised
 * when leaving, and the update check sent through the app's Volley request queue to a local
 * UpdateServer. start clears finished, adds a queue listener that sets it when any request
 * finishes, builds the screen, then polls the main looper up to 150 times about 20 ms apart.
 * server points HTTPS at the stub's socket factory and starts it on the app_server_port port.
 * Tests then read the headers the stub saw, the alert dialog and DataStore's last-check time.
 */
package net.elnovik.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import java.time.Duration;
import javax.net.ssl.HttpsURLConnection;
import net.elnovik.faketime.contacts.ContactsTabsFragment;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.telephony.TelephonyInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.UpdateServer;

/** The main screen's drawer and update check, and its ad counter. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the queue listener when any request finishes, reply or error; reset at each start.
     */
    boolean finished;

    static void idle() throws InterruptedException {
        // The real sleep gives Volley's background threads time to post a reply to the main
        // thread, which idle then runs.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity and waits until Volley has delivered the update check's reply, if one was sent. */
    MainActivity start() throws InterruptedException {
        finished = false;
        ((MainApplication) app).getRequestQueue().addRequestFinishedListener(r -> finished = true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most 150 rounds of about 20 ms, roughly 3 seconds, stopping as soon as a request has
        // finished.
        for (int i = 0; i < 150 && !finished; i++) idle();
        return a;
    }

    UpdateServer server(int latest, String type, String note) throws Exception {
        // Replaces the default SSL factory for the whole process so HttpsURLConnection can reach
        // the stub server.
        HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.clientSocketFactory());
        // latest is the version the stub reports, type the kind of update and note the release
        // text it returns.
        return UpdateServer.start(Integer.parseInt(app.getString(R.string.app_server_port)), latest, type, note);
    }

    @Test
    public void drawerItemsAndBackThroughTheAdCounter() throws Exception {
        MainActivity a = start();
        ListView drawer = a.findViewById(R.id.navigation_drawer);
        // Two entries, the second being the camera test item.
        assertEquals(2, drawer.getCount());
        assertEquals(app.getString(R.string.title_test_camera), drawer.getItemAtPosition(1));
        Fragment home = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(home instanceof ContactsTabsFragment);

        // Clicking item 1 checks it and starts CallScreenTestActivity with the contact of uid 1.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        assertEquals(1, drawer.getCheckedItemPosition());
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(CallScreenTestActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("1", ((Contact) camera.getSerializableExtra(Contact.class.getName())).getUid());

        DrawerLayout layout = a.findViewById(R.id.drawer_layout);
        // Opened without animation so the next back press closes the drawer rather than leaving.
        layout.openDrawer(Gravity.START, false);
        a.onBackPressed();
        // Closing animates: a second of looper time, a computeScroll, then an idle that delivers
        // the closed state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll(); // the frame that ends the close animation
        idle();
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertFalse(a.isFinishing());
        a.onBackPressed(); // from the camera item back to home
        idle();
        assertFalse(a.isFinishing());
        // Going home builds a new ContactsTabsFragment instead of showing the first one again.
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof ContactsTabsFragment && shown != home);
        // The third back leaves and counts one ad request, below the allowance, so no ad holds it.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(1, DataStore.getAdsRequestCount(app));
    }

    @Test
    public void adShowsOnceTheCountReachesTheAllowanceAndClosingItLeaves() throws Exception {
        int allow = app.getResources().getInteger(R.integer.ads_free_count_allow);
        // One short of the allowance, so this back press reaches it.
        DataStore.addAdsRequestCount(app, allow - 1);
        MainActivity a = start();
        a.onBackPressed();
        assertEquals(allow, DataStore.getAdsRequestCount(app));
        assertFalse(a.isFinishing()); // the ad is showing
        // The idle lets the ad close, and closing it finishes the screen.
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void olderVersionGetsTheUpdateDialogAndDownloadOpensTheStore() throws Exception {
        try (UpdateServer s = server(5, "general", "Bug fixes")) {
            MainActivity a = start();
            // The user agent ends in version code 1 and the uuid header carries the IMEI as
            // TelephonyInfo reads it.
            assertTrue(s.lastHeaders().get("x-user-agent").endsWith("/1"));
            assertEquals(TelephonyInfo.getInfo(app, TelephonyInfo.TELEPHONY_INFO.IMEI), s.lastHeaders().get("x-uuid"));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Bug fixes", shadowOf(d).getMessage());
            assertEquals(app.getString(R.string.button_nexttime), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            // A check that got a reply records its time.
            assertTrue(DataStore.getLastCheckForUpdate(app) > 0);
            // The neutral button is the download one; it opens the store listing for this package.
            d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            Intent store = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=net.elnovik.faketime", store.getDataString());
        }
    }

    @Test
    public void forceOffersOnlyDownloadAndNoUpdateNoServerOrRecentCheckShowNothing() throws Exception {
        try (UpdateServer s = server(5, "force", "")) {
            start();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A forced update hides "next time" and keeps only the download button.
            assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
            // an empty release note leaves out the message
            assertEquals(View.GONE, d.findViewById(android.R.id.message).getVisibility());
        }
        // Clears shown dialogs and zeroes the last-check time so the next start checks at once.
        ShadowAlertDialog.reset();
        DataStore.setLastCheckForUpdate(app, 0);
        // The stub's latest equals the installed 1, so the reply arrives but no dialog follows.
        try (UpdateServer s = server(1, "general", "same version")) {
            start();
            // Non-null headers prove the request was sent, finished that its reply was handled.
            assertTrue(s.lastHeaders() != null && finished);
        }
        start(); // no server
        // Without a server the request fails; finished is still set because Volley reports failed
        // requests too, and the check time stays 0.
        assertTrue(finished);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, DataStore.getLastCheckForUpdate(app));

        int days = app.getResources().getInteger(R.integer.checkForUpdate$day);
        // The last check is set one day short of the configured period, e.g. 7 days puts it
        // 6*86400000 ms back, so no request should go out.
        DataStore.setLastCheckForUpdate(app, System.currentTimeMillis() - (days - 1) * 86400000L);
        try (UpdateServer s = server(5, "general", "Bug fixes")) {
            start();
            assertFalse(finished); // the app's queue sent nothing (the server may hear other processes)
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
