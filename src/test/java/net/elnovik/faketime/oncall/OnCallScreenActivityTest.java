/*
 * Robolectric tests for the voice and video call screens. call builds the launch intent from a
 * contact and the theme the application picks for it, and active reads the active contact through
 * a DataStore it closes at once. Tests check the caller views, the running clock, the video source
 * and fit toggling, and that each way of ending adds one ad request.
 */
package net.elnovik.faketime.oncall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Video;
import net.elnovik.faketime.persist.DataStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The voice and video call screens. */
@RunWith(RobolectricTestRunner.class)
public class OnCallScreenActivityTest {
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    Intent call(Contact c) {
        return new Intent().putExtra(Contact.class.getName(), c).putExtra(AppTheme.class.getName(), app.getAppThemeFor(c));
    }

    Contact active() {
        DataStore ds = new DataStore(app);
        Contact c = ds.getContact();
        ds.close();
        return c;
    }

    @Test
    public void voiceCallShowsCallerAndClockIgnoresBackAndEndCallEnds() throws Exception {
        OnCallScreenActivity a = Robolectric.buildActivity(OnCallScreenActivity.class, call(active())).setup().get();
        assertEquals("Mririan", ((TextView) a.findViewById(R.id.textViewCallerName)).getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.imageViewProfile)).getDrawable());
        TextView clock = a.findViewById(R.id.textViewTimeClock);
        // Each clock value is polled up to 150 times with 20 ms sleeps, about 3 s, since the text
        // advances in real time.
        for (String time : new String[] {"0:01", "0:02"}) {
            for (int i = 0; i < 150 && !time.contentEquals(clock.getText()); i++) {
                Thread.sleep(20);
                idleMainLooper();
            }
            assertEquals(time, clock.getText().toString());
        }
        // Back is ignored, while end call finishes and counts one ad request.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1, DataStore.getAdsRequestCount(app));
    }

    @Test
    public void videoPlaysContactsVideoInItsThemesFitTapTogglesFitAndVideoEndOrEndCallEnds() {
        VideoOnCallScreenActivity a = Robolectric.buildActivity(VideoOnCallScreenActivity.class, call(active())).setup().get();
        VideoView video = a.findViewById(R.id.videoView);
        // A bundled contact plays its video from a raw resource URI.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.vid_1_2, shadowOf(video).getVideoURIString());
        // Starts unpinned (0), and each tap flips the top rule: 0, TRUE, 0.
        for (int pinned : new int[] {0, RelativeLayout.TRUE, 0}) {
            assertEquals(pinned, pinnedTop(video));
            tap(video);
        }
        // Calling the completion listener directly acts as the video ending.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(a.isFinishing());
        assertEquals(1, DataStore.getAdsRequestCount(app));

        // A user contact with a file video in the Line theme plays the file path as given and
        // starts pinned to the top.
        Contact user = new Contact();
        user.setUid("u1");
        user.setSource(DataStore.Source.user);
        Video file = new Video();
        file.setFilePath(DataStore.getDirContent(app) + "/u1.mp4");
        user.addVideo(file);
        user.setThemeApp("Line");
        a = Robolectric.buildActivity(VideoOnCallScreenActivity.class, call(user)).setup().get();
        video = a.findViewById(R.id.videoView);
        assertEquals(file.getFilePath(), shadowOf(video).getVideoURIString());
        assertEquals(RelativeLayout.TRUE, pinnedTop(video));
        tap(video);
        assertEquals(0, pinnedTop(video));
        a.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(a.isFinishing());
        // The second ending brings the count to 2.
        assertEquals(2, DataStore.getAdsRequestCount(app));
    }

    static int pinnedTop(VideoView video) {
        // RelativeLayout holds TRUE for a set rule and 0 for an unset one.
        return ((RelativeLayout.LayoutParams) video.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP];
    }

    static void tap(VideoView video) {
        // One ACTION_UP at (0, 0) with zero times is enough to toggle the fit.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
