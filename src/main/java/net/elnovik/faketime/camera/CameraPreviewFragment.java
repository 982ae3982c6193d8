/*
 * Shows a live front-camera preview in a SurfaceView and copies it, throttled and rotated, into an
 * ImageView as decoded bitmaps. onCreateView inflates the layout and starts a background task that
 * keeps trying to open the front camera. onCameraReady then stores the camera in the shared static
 * mCamera and adds a CameraPreview to the frame layout. Once its surface exists, CameraPreview
 * starts the preview and attaches a callback that hands frames to onPreviewFrameImpl, which
 * converts at most one frame per compressInterval. releaseCamera, run from onDestroy, removes the
 * view, stops the preview and frees the camera.
 */
package net.elnovik.faketime.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.elnovik.faketime.R;

public class CameraPreviewFragment extends Fragment {
    protected ImageView imageViewCamera;
    /**
     * Frame size in pixels. It is 180 until the first converted frame overwrites it with the
     * camera's preview size, which both the YUV conversion and the createBitmap crop use.
     */
    int cameraWidth;
    int cameraHeight;

    protected CameraPreview mCameraPreview;
    protected FrameLayout mFrameLayoutForPreview;
    /**
     * Static, so one camera handle is shared by every instance of this fragment and its
     * subclasses. releaseCamera releases it but leaves the reference set.
     */
    protected static Camera mCamera;
    private Camera.PreviewCallback previewCallBack;
    /**
     * Time of the last converted frame in milliseconds; starting at 0 lets the first frame
     * through.
     */
    long lastCompressed;
    /**
     * Minimum gap in milliseconds between converted frames. With the last conversion at 1000, a
     * frame at 1100 is skipped and one at 1121 is converted.
     */
    long compressInterval = 120;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraWidth = 180;
        cameraHeight = 180;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_preview, container, false);
        imageViewCamera = (ImageView)view.findViewById(R.id.imageViewLiveCamera);
        mFrameLayoutForPreview = (FrameLayout)view.findViewById(R.id.camera_preview);
        // Opening runs off the main thread, so the returned view starts without a preview;
        // onCameraReady adds it later.
        getCameraInstanceAsyn();
        return view;
    }

    protected void onCameraReady(Camera camera){
        mCamera = camera;
        mCameraPreview = new CameraPreview(getActivity(), mCamera);
        mFrameLayoutForPreview.addView(mCameraPreview);
    }

    @Override
    public void onDestroy() {
        try {
            // Failures are logged so that super.onDestroy still runs.
            releaseCamera();
        } catch (Exception e) {
            Log.e("FAKETIME", "Fake time destroy");
        }
        Log.d("FAKETIME", "onDestroy");
        super.onDestroy();
    }

    public void releaseCamera() {
        try{
            // If the layout was never created, the failure is caught and logged so the camera
            // below is still released.
            mFrameLayoutForPreview.removeView(mCameraPreview);
        }catch(Exception e)
        {
            Log.e("FAKETIME", "Fake time destroy");
        }

        if (mCamera != null) {
            // The callback is cleared before stopping and releasing so no frame reaches
            // onPreviewFrameImpl for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();

        }
    }
    void onPreviewFrameImpl(byte[] data, Camera camera) {
        if(System.currentTimeMillis()-lastCompressed>compressInterval) {
            // The size is read on each converted frame, so the YuvImage dimensions match the
            // preview size currently in use.
            Camera.Parameters parameters = camera.getParameters();
            cameraWidth = parameters.getPreviewSize().width;
            cameraHeight = parameters.getPreviewSize().height;

            // Frames are treated as NV21, the default preview format, and compressed to JPEG at
            // quality 80 only so that BitmapFactory can decode them into a Bitmap.
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, cameraWidth, cameraHeight, null);
            Rect rect = new Rect(0, 0, cameraWidth, cameraHeight);
            // Sized to the raw frame as a starting capacity for the JPEG output.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
            yuvImage.compressToJpeg(rect, 80, bos);
            byte[] bytes = bos.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            // Map the display rotation to the angle the frame bitmap is turned by
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // Portrait (ROTATION_0) and ROTATION_180 both fall to the default of 270. Landscape
            // ROTATION_90 gives 0, and ROTATION_270 gives 180.
            switch (rotation) {
                case Surface.ROTATION_90:
                    rotation = 0;
                    break;
                case Surface.ROTATION_270:
                    rotation = 180;
                    break;
                default:
                    rotation = 270;
                    break;
            }
            Log.d("CAMERA---","rotation="+rotation);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // The crop covers the whole frame, so the result is the full image turned and
            // filtered. A 640x480 frame turned by 270 comes out 480x640.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, cameraWidth, cameraHeight, matrix, true);
            imageViewCamera.setImageBitmap(bitmap);
            // The timestamp is taken after the work, so the interval counts from the end of the
            // previous conversion.
            lastCompressed = System.currentTimeMillis();
        }

    }
    /**
     * The id of the front camera, which need not be 1 (the value of CAMERA_FACING_FRONT); -1 when
     * the device has none, which Camera.open refuses.
     */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids are scanned in order, and the first front-facing camera wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    public void getCameraInstanceAsyn(){
        // doInBackground runs the opening loop on a worker thread. onPostExecute delivers the
        // result on the main thread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
             Camera camera = null;
             // Keep trying until the front camera can be opened or the fragment is gone
             while (camera == null && isAdded()) {
            try {

                    // The loop ends once open succeeds, so a non-null camera is returned, or once
                    // the fragment is gone, returning null. Until then the task keeps trying.
                    camera = Camera.open(getFrontCameraId());
                Camera.Parameters parameters = camera.getParameters();
                // This turns only the on-screen preview; callback frames stay unrotated, which is
                // why onPreviewFrameImpl rotates them itself.
                camera.setDisplayOrientation(90);
                 camera.setParameters(parameters);
                } catch (Exception e) {
                    // Any exception, including the -1 id when there is no front camera, waits 1.5
                    // seconds before the next try.
                    try{Thread.sleep(1500);}catch(Exception e1){}
            }
            }
                return camera;
            }

            @Override
            protected void onPostExecute(Object o) {
                // isAdded is checked again on the main thread, because the fragment may have been
                // removed after the loop ended.
                if (isAdded()) {
                    onCameraReady((Camera) o);
                } else if (o != null) {
                    // The fragment was destroyed while the camera was opening.
                    ((Camera) o).release();
                }
            }
        };
        task.execute();
    }

    /**
     * An inner class, so it can set the fragment's previewCallBack and reach onPreviewFrameImpl.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private Camera mCamera;
        private SurfaceHolder mHolder;

        /**
         * Registers for surface events, so the preview only starts in surfaceCreated. The
         * constructor also sets the fragment's previewCallBack that surfaceCreated attaches.
         */
        public CameraPreview(Context context, Camera camera) {
            super(context);
            mCamera = camera;
            mHolder = getHolder();
            mHolder.addCallback(this);
            previewCallBack = new Camera.PreviewCallback()
            {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera)
                {
                    onPreviewFrameImpl(data,camera);
                }
            };
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("FAKETIME", "surfaceCreated");
            if (mCamera != null) {
                try {
                    mCamera.setPreviewDisplay(holder);
                    // Frames reach onPreviewFrameImpl as soon as startPreview runs. An IOException
                    // from setPreviewDisplay skips starting the preview.
                    mCamera.setPreviewCallback(previewCallBack);
                    mCamera.startPreview();
                } catch (IOException e) {
                    Log.d("FAKETIME", "Error setting camera preview: " + e.getMessage());
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("FAKETIME", "surfaceDestroyed");
            if (mCamera != null)
            {
                // Only frame delivery stops here; releaseCamera stops the preview and releases the
                // camera.
                mCamera.setPreviewCallback(null);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.d("FAKETIME", "surfaceChanged");
            // The | operator evaluates both conditions. Either one being null returns without
            // touching the camera.
            if (mHolder.getSurface() == null | mCamera == null) {
                return;
            } else {

                try {
                    // The preview is stopped before the display is re-attached and restarted. A
                    // failure here is ignored, for example when no preview is running yet.
                    mCamera.stopPreview();
                } catch (Exception e) {
                }
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                    // A new callback is attached instead of previewCallBack; both forward to
                    // onPreviewFrameImpl.
                    mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                        public void onPreviewFrame(byte[] data, Camera camera)
                        {
                            onPreviewFrameImpl(data,camera);
                        }
                    });
                } catch (Exception e) {
                    Log.d("FAKETIME", "Error starting camera preview: " + e.getMessage());
                }
            }
        }
    }
}
