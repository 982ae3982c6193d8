/*
 * Robolectric tests for the incoming call screen: its theme layouts and ringtones, decline, accept
 * and the unanswered timeout, quick launch, the ads count and the WeChat photo look. The @Before
 * method registers both ringtone sources with the shadow media player and sets the ring volume.
 * ring stores a theme on the active contact and builds IncomingCallActivity, keeping its
 * controller, and accept clicks the accept button and returns the intent it started. Ad requests
 * are read from DataStore and the count grows across screens within one test.
 */
package net.elnovik.faketime.incoming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.widget.ImageView;
import java.util.TimerTask;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.QuickLaunchActivity;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.oncall.OnCallScreenActivity;
import net.elnovik.faketime.oncall.VideoOnCallScreenActivity;
import net.elnovik.faketime.persist.DataStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The incoming call, quick launch, the ads and the WeChat look. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * The Messenger ringtone as a raw resource URI, compared later with the player's data source.
     */
    final DataSource messenger = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.call_messenger);
    final DataSource system = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

    @Before
    public void media() {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, giving the shadow
        // player something to prepare for each ringtone the fragment may pick.
        ShadowMediaPlayer.addMediaInfo(messenger, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(system, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A nonzero ring volume, 5, set before any screen starts ringing.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /**
     * Set by ring so a test can drive the last built activity through pause, stop and destroy.
     */
    ActivityController<IncomingCallActivity> controller;

    /**
     * The theme is saved and the store closed before the activity is built, so the screen reads
     * the new theme; type goes in the FakeCallType extra and may be null.
     */
    IncomingCallScreenFragment ring(String theme, String type) {
        DataStore ds = new DataStore(app);
        Contact c = ds.getContact();
        c.setThemeApp(theme);
        ds.addContactOrUpdate(c, c.getSource());
        ds.close();
        controller = Robolectric.buildActivity(IncomingCallActivity.class, new Intent().putExtra("FakeCallType", type)).setup();
        IncomingCallActivity a = controller.get();
        return (IncomingCallScreenFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void ringsInThemeThroughBackAndAcceptOpensTheCallScreenOfItsType() {
        IncomingCallScreenFragment f = ring("Messenger", "voice");
        assertEquals(R.layout.fragment_incomingcall_facebook_voice, f.getArguments().getInt("layout"));
        assertEquals("Mririan", f.textViewName.getText().toString());
        assertEquals("+0-000-0000-01", f.textViewNumber.getText().toString());
        assertNotNull(f.imageViewProfile.getDrawable());
        assertEquals(messenger, shadowOf(f.mMediaPlayer).getDataSource());
        assertTrue(f.mMediaPlayer.isPlaying());
        // Back neither leaves the screen nor stops the ringtone.
        f.getActivity().onBackPressed();
        assertFalse(f.getActivity().isFinishing());
        assertTrue(f.mMediaPlayer.isPlaying());
        Intent call = accept(f);
        // Accepting drops the player, finishes this screen and starts the voice call screen with
        // contact "1" and the Messenger theme.
        assertNull(f.mMediaPlayer);
        assertTrue(f.getActivity().isFinishing());
        assertEquals(OnCallScreenActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("1", ((Contact) call.getSerializableExtra(Contact.class.getName())).getUid());
        assertEquals("Messenger", ((AppTheme) call.getSerializableExtra(AppTheme.class.getName())).title);

        // The Android theme with type video rings with the default system ringtone and accepts
        // into the video call screen.
        f = ring("Android", "video");
        assertEquals(system, shadowOf(f.mMediaPlayer).getDataSource());
        assertTrue(f.mMediaPlayer.isPlaying());
        assertEquals(VideoOnCallScreenActivity.class.getName(), accept(f).getComponent().getClassName());
    }

    @Test
    public void screenGoneUnansweredStopsAndReleasesTheRingtone() {
        ShadowMediaPlayer player = shadowOf(ring("Messenger", null).mMediaPlayer);
        controller.pause().stop().destroy();
        // Tearing down an unanswered screen leaves the shadow player in END, the state after
        // release.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void quickLaunchRingsTheActiveContactAtOnceAndFinishes() {
        QuickLaunchActivity quick = Robolectric.buildActivity(QuickLaunchActivity.class).setup().get();
        // Quick launch finishes at once; the intent it started, fed to a new IncomingCallActivity,
        // rings the active contact in the Messenger voice layout.
        assertTrue(quick.isFinishing());
        IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(quick).getNextStartedActivity()).setup().get();
        IncomingCallScreenFragment f = (IncomingCallScreenFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(R.layout.fragment_incomingcall_facebook_voice, f.getArguments().getInt("layout"));
        assertEquals("Mririan", f.textViewName.getText().toString());
        assertTrue(f.mMediaPlayer.isPlaying());
        accept(f); // stops the ringing and its 45 s timer
    }

    @Test
    public void declineAndUnansweredTimeoutStopRingingEndTheCallAndCountTheAd() throws Exception {
        // Decline and the timeout each add one ad request, so the count reads 1 and then 2.
        IncomingCallScreenFragment f = ring("Messenger", null);
        f.getView().findViewById(R.id.incomingDecline).performClick();
        assertNull(f.mMediaPlayer);
        assertTrue(f.getActivity().isFinishing());
        assertEquals(1, DataStore.getAdsRequestCount(app));

        f = ring("Messenger", null);
        // Cancelled first so the real timer cannot also fire while the task is run by hand.
        f.endCallTimer.cancel();
        // The task the 45 s timer holds (the fragment's only TimerTask), run now instead of waiting.
        ((TimerTask) Class.forName(IncomingCallScreenFragment.class.getName() + "$2")
                .getDeclaredConstructor(IncomingCallScreenFragment.class).newInstance(f)).run();
        // Lets work the task posted to the main thread run before the checks.
        idleMainLooper();
        assertNull(f.mMediaPlayer);
        assertTrue(f.getActivity().isFinishing());
        assertEquals(2, DataStore.getAdsRequestCount(app));
    }

    @Test
    public void adShowsFromTheAllowanceAndClosingItEndsTheScreen() {
        int allow = app.getResources().getInteger(R.integer.ads_free_count_allow);
        // Preset one short of the allowance read from resources, so this decline reaches it.
        DataStore.addAdsRequestCount(app, allow - 1);
        IncomingCallScreenFragment f = ring("Messenger", null);
        f.getView().findViewById(R.id.incomingDecline).performClick();
        assertEquals(allow, DataStore.getAdsRequestCount(app));
        // At the allowance the screen does not finish within the click; it finishes once the main
        // looper runs.
        assertFalse(f.getActivity().isFinishing());
        idleMainLooper();
        assertTrue(f.getActivity().isFinishing());

        // End call on the call screen takes the count to allow + 1 and likewise finishes only
        // after the looper runs.
        OnCallScreenActivity call = Robolectric.buildActivity(OnCallScreenActivity.class, accept(ring("Messenger", null))).setup().get();
        call.findViewById(R.id.imageViewEndCall).performClick();
        assertEquals(allow + 1, DataStore.getAdsRequestCount(app));
        assertFalse(call.isFinishing());
        idleMainLooper();
        assertTrue(call.isFinishing());
    }

    @Test
    public void wechatShowsPhotoCroppedTo280OverABlurredCopy() throws Exception {
        IncomingCallScreenFragment f = ring("WeChat", null);
        assertWechatLook(f.imageViewProfile, (ImageView) f.viewWeChatBackground);
        OnCallScreenActivity call = Robolectric.buildActivity(OnCallScreenActivity.class, accept(f)).setup().get();
        Thread.sleep(100); // an asynchronous photo load must not replace the WeChat look
        idleMainLooper();
        assertWechatLook(call.findViewById(R.id.imageViewProfile), call.findViewById(R.id.viewWechatBackground));
    }

    static Intent accept(IncomingCallScreenFragment f) {
        f.getView().findViewById(R.id.incomingAccept).performClick();
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    /**
     * The photo is checked as 280 x 280, the background only for width 280 and for being a
     * different Bitmap object than the photo.
     */
    static void assertWechatLook(ImageView photo, ImageView background) {
        Bitmap p = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        Bitmap b = ((BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(280, p.getWidth());
        assertEquals(280, p.getHeight());
        assertEquals(280, b.getWidth());
        assertNotSame(p, b);
    }
}
