/*
 * Tests FaceTimeCallScreenActivity's end-of-call paths: the video completing, the end-call button,
 * the ad counter kept in DataStore, and the ad shown once that count reaches the
 * ads_free_count_allow resource. Each test starts the screen with DataStore's default contact
 * through start. The camera lifecycle is checked by CallScreenTestActivityTest's shared helper,
 * with only ShadowCameraIds installed.
 */
package net.elnovik.faketime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.VideoView;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

/** The camera call screen's own paths; its camera frames work as in CallScreenTestActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallScreenTestActivityTest.ShadowCameraIds.class)
public class FaceTimeCallScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up the screen with the stored contact as its extra, closing the store first.
     */
    private FaceTimeCallScreenActivity start() {
        DataStore ds = new DataStore(app);
        Intent intent = new Intent().putExtra(Contact.class.getName(), ds.getContact());
        ds.close();
        return Robolectric.buildActivity(FaceTimeCallScreenActivity.class, intent).setup().get();
    }

    @Test
    public void endOfVideoCountsTheLoadedAdAndFinishes() {
        FaceTimeCallScreenActivity activity = start();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        assertEquals("android.resource://net.elnovik.faketime/" + R.raw.vid_1_2, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The completion listener is called directly with a null player, so it must not need its
        // argument.
        video.getOnCompletionListener().onCompletion(null);
        // One counted request from a fresh counter.
        assertEquals(1, DataStore.getAdsRequestCount(app));
        assertTrue(activity.isFinishing()); // below the allowance: no ad
    }

    @Test
    public void endCallFromTheAllowanceShowsTheAdAndClosingItFinishes() {
        int allow = app.getResources().getInteger(R.integer.ads_free_count_allow);
        // Seeds the counter one short, so the end call brings it to exactly allow, e.g. allow 5
        // seeds 4 and the click makes 5.
        DataStore.addAdsRequestCount(app, allow - 1);
        FaceTimeCallScreenActivity activity = start(); // its setup lets the ad load
        activity.findViewById(R.id.imageViewEndCall).performClick();
        assertEquals(allow, DataStore.getAdsRequestCount(app));
        assertFalse(activity.isFinishing()); // the ad shows
        // Idling the main looper runs the queued ad-close handling, which ends the screen.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing()); // closing it ends the screen
    }

    @Test
    public void cameraHeldOnlyWhileInFront() {
        CallScreenTestActivityTest.assertCameraHeldOnlyInFront(FaceTimeCallScreenActivity.class);
    }
}
