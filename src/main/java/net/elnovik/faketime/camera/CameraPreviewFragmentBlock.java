package net.elnovik.faketime.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.elnovik.faketime.R;

/**
 * Opens the camera on the calling thread inside onCreateView, so the main thread blocks until the
 * front camera opens, for about a second at most; then the preview stays empty.
 */
public class CameraPreviewFragmentBlock extends CameraPreviewFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mCamera = getCameraInstance();
        View view = inflater.inflate(R.layout.fragment_camera_preview, container, false);
        imageViewCamera = (ImageView)view.findViewById(R.id.imageViewLiveCamera);
        mFrameLayoutForPreview = (FrameLayout)view.findViewById(R.id.camera_preview);
        // The camera is already open, so the preview is added at once without onCameraReady.
        mCameraPreview = new CameraPreviewFragment.CameraPreview(getActivity(), mCamera);
        mFrameLayoutForPreview.addView(mCameraPreview);
        return view;
    }

    public Camera getCameraInstance() {
        Camera camera = null;
        // Blocks until the front camera can be opened, for at most 4 tries
        for (int tries = 0; camera==null && tries < 4; tries++)
        {try {

                camera = Camera.open(getFrontCameraId());
            Camera.Parameters parameters = camera.getParameters();
            camera.setDisplayOrientation(90);
            camera.setParameters(parameters);


        } catch (Exception e) {
            // Retries every 250 ms, where the async version waits 1500 ms.
            try{Thread.sleep(250);}catch(Exception e1){}
        }
        }

        return camera;
    }
}
