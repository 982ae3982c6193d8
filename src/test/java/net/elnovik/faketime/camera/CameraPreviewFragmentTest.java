/*
 * Tests CameraPreviewFragment as hosted by CameraPreviewTestActivity, with the same JPEG and
 * camera shadows as the call screen. The first test waits for the fragment to add its preview
 * after opening the camera in the background, then reuses CallScreenTestActivityTest's surface and
 * frame helpers. The second blocks the camera and adds a CameraPreviewFragmentBlock. It then
 * leaves and frees the camera, and waits on AsyncTask's serial executor to check that the static
 * mCamera stays null.
 */
package net.elnovik.faketime.camera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.widget.FrameLayout;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.elnovik.faketime.CallScreenTestActivityTest;
import net.elnovik.faketime.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/** The camera preview screen (same host setup as CallScreenTestActivityTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallScreenTestActivityTest.ShadowYuvImage.class, CallScreenTestActivityTest.ShadowCameraIds.class}, instrumentedPackages = "net.elnovik.faketime")
public class CameraPreviewFragmentTest {

    @Test
    public void fragmentOpensFrontCameraInBackgroundAndShowsTurnedFrames() throws Exception {
        CallScreenTestActivityTest.frontCamera();
        ActivityController<CameraPreviewTestActivity> controller = Robolectric.buildActivity(CameraPreviewTestActivity.class).setup();
        FrameLayout preview = controller.get().findViewById(R.id.camera_preview);
        // The preview child is added only after the background open, so the looper is polled up to
        // 100 times 20 ms apart, about two seconds.
        for (int i = 0; i < 100 && preview.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        CallScreenTestActivityTest.createSurface(preview, CameraPreviewFragment.mCamera);
        CallScreenTestActivityTest.assertFrameShownTurned(CameraPreviewFragment.mCamera, controller.get().findViewById(R.id.imageViewLiveCamera));
        controller.pause().stop().destroy();
        // Teardown releases the camera the fragment opened.
        assertTrue(shadowOf(CameraPreviewFragment.mCamera).isReleased());
    }

    @Test
    public void whileTheCameraCannotOpenNoFragmentHangsAndLeavingKeepsNoCamera() throws Exception {
        ShadowCamera.clearCameraInfo(); // busy: it cannot be opened
        ActivityController<CameraPreviewTestActivity> controller = Robolectric.buildActivity(CameraPreviewTestActivity.class).setup();
        // commitNow attaches the blocking fragment at once; its open fails while no camera is
        // listed.
        controller.get().getSupportFragmentManager().beginTransaction().add(new CameraPreviewFragmentBlock(), null).commitNow();
        assertNull(CameraPreviewFragment.mCamera); // the blocking one gave up
        controller.pause().stop().destroy();
        // The camera is listed again after the screen is gone; a late open must not keep it.
        CallScreenTestActivityTest.frontCamera(); // free again
        CountDownLatch opened = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(opened::countDown); // runs once the background open has ended
        // Waits at most five seconds for the serial executor to reach the latch.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // Runs anything the ended background task posted to the main thread before mCamera is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertNull(CameraPreviewFragment.mCamera);
    }
}
