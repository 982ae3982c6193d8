/*
 * Robolectric tests of CallScreenTestActivity, plus static helpers that the other camera tests
 * reuse. Two shadows shape the host: ShadowYuvImage turns a frame's bytes into a gray JPEG, and
 * ShadowCameraIds makes Camera.open throw for any id not registered. The usual order is as
 * follows. frontCamera registers a front camera and moves the clock, then the screen is built and
 * set up. Its static mCamera is read by reflection, createSurface fires the preview surface
 * callbacks, and frame pushes bytes through the preview callback the screen registered.
 */
package net.elnovik.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.time.Duration;
import javax.imageio.ImageIO;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.persist.DataStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera test call. The app's package is instrumented so its System.currentTimeMillis
 * reads the host's clock, which the test moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallScreenTestActivityTest.ShadowYuvImage.class, CallScreenTestActivityTest.ShadowCameraIds.class}, instrumentedPackages = "net.elnovik.faketime")
public class CallScreenTestActivityTest {

    /** A device encodes YUV to JPEG in native code the host lacks: this encodes the Y plane as a gray JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        /**
         * The shadowed YuvImage itself, injected by Robolectric, so its raw YUV bytes can be read.
         */
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) throws Exception {
            // A gray image of the crop rectangle's size; setDataElements takes the first
            // width*height bytes of the buffer, which for a planar layout are the Y plane. The
            // chroma bytes after it are left unread, e.g. a 640x480 frame of 460800 bytes uses its
            // first 307200.
            BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_BYTE_GRAY);
            img.getRaster().setDataElements(0, 0, r.width(), r.height(), real.getYuvData());
            // The result is whatever ImageIO.write returns; the quality argument is not passed to
            // the writer.
            return ImageIO.write(img, "jpg", out);
        }
    }

    /** As on a device, an id it lacks cannot be opened; listing no camera stands for a busy one. */
    @Implements(Camera.class)
    public static class ShadowCameraIds extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            // Only ids 0 through count-1 open, so after clearCameraInfo (count 0) every open
            // throws, which the tests use as a busy camera.
            if (id < 0 || id >= Camera.getNumberOfCameras()) throw new RuntimeException("Unknown camera ID");
            // Valid ids go on to Robolectric's own open, which records the id read later by
            // getLastOpenedCameraId.
            return ShadowCamera.open(id);
        }
    }

    /** A device with one camera, the front one, at id 0; the host's clock well past 0. */
    public static void frontCamera() {
        // Drops cameras registered by earlier calls so id 0 is the only one listed.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // One second on the shadow clock, which the instrumented app reads through
        // System.currentTimeMillis, so the screen's first frame comes well after time 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    /** In the background the screen holds no camera, back it previews again; a failed open later uses no released one. */
    public static void assertCameraHeldOnlyInFront(Class<? extends Activity> screen) {
        frontCamera();
        DataStore ds = new DataStore(RuntimeEnvironment.getApplication());
        // The screen gets a stored contact under the extra keyed by Contact's class name; the
        // store is closed before the screen starts.
        Intent intent = new Intent().putExtra(Contact.class.getName(), ds.getContact());
        ds.close();
        // setup drives the screen through create, start and resume, after which its static mCamera
        // holds the opened camera.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Camera camera = ReflectionHelpers.getStaticField(screen, "mCamera");
        controller.pause();
        // Pausing must release the camera the screen held.
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        // Resume opens a new Camera, so the field is read again before the surface is created.
        camera = ReflectionHelpers.getStaticField(screen, "mCamera");
        createSurface(controller.get().findViewById(R.id.camera_preview), camera);
        // Full teardown must release the reopened camera as well.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());

        ShadowCamera.clearCameraInfo(); // the camera cannot be opened now
        // A second screen built while no camera can be opened; its open fails in ShadowCameraIds.
        controller = Robolectric.buildActivity(screen, intent).setup();
        FrameLayout preview = controller.get().findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview.getChildAt(0))).getFakeSurfaceHolder();
        // Firing surfaceCreated by hand must not start a preview on the earlier camera, which is
        // already released and which camera still points at.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        assertFalse(shadowOf(camera).isPreviewing());
    }

    /** What the host does once the added preview surface exists; checks the front camera then previews. */
    public static void createSurface(FrameLayout preview, Camera camera) {
        // Robolectric makes no real surface, so the callbacks on the fake holder of the preview's
        // first child, the SurfaceView the screen added, are called directly.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview.getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The camera opened last must face front; after frontCamera, id 0 is the only choice.
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, info.facing);
        // surfaceCreated is expected to have started the preview.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    // One blank frame of width*height*3/2 bytes, 12 bits per pixel, e.g. 640x480 gives 460800
    // bytes, sent through the screen's preview callback.
    public static void frame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** Delivers a frame and checks the view shows it turned a quarter (width and height swapped). */
    public static void assertFrameShownTurned(Camera camera, ImageView view) {
        frame(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The shown bitmap's width must equal the preview height and its height the preview width,
        // e.g. a 640x480 preview shows as 480x640.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(size.height, shown.getWidth());
        assertEquals(size.width, shown.getHeight());
    }

    @Test
    public void playsVideoShowsThrottledTurnedFramesAndOnlyEndCallFinishes() {
        frontCamera();
        DataStore ds = new DataStore(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().putExtra(Contact.class.getName(), ds.getContact());
        ds.close();
        ActivityController<CallScreenTestActivity> controller = Robolectric.buildActivity(CallScreenTestActivity.class, intent).setup();
        CallScreenTestActivity activity = controller.get();

        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        // The screen plays the bundled raw video through its android.resource URI and has started
        // it.
        assertEquals("android.resource://net.elnovik.faketime/" + R.raw.vid_1_2, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        Camera camera = ReflectionHelpers.getStaticField(CallScreenTestActivity.class, "mCamera");
        createSurface(activity.findViewById(R.id.camera_preview), camera);
        ImageView small = activity.findViewById(R.id.imageViewLiveCamera);
        // After frontCamera's one-second advance, the first frame is drawn.
        assertFrameShownTurned(camera, small);
        // Kept to compare identity: a skipped frame leaves this same drawable in place.
        Drawable first = small.getDrawable();
        frame(camera); // within compressInterval: skipped
        assertSame(first, small.getDrawable());
        // 121 ms more on the shared clock is enough for the next frame to replace the drawable.
        ShadowSystemClock.advanceBy(Duration.ofMillis(121));
        frame(camera);
        assertNotSame(first, small.getDrawable());

        // Back is swallowed; only the end-call button finishes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(activity.isFinishing());
        // Destroying the finished screen releases its camera.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void cameraHeldOnlyWhileInFront() {
        // The shared lifecycle check from assertCameraHeldOnlyInFront, run on this screen.
        assertCameraHeldOnlyInFront(CallScreenTestActivity.class);
    }
}
