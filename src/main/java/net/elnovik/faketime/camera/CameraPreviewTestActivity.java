/*
 * Sets its content to a layout in onCreate and adds no other behavior of its own.
 */
package net.elnovik.faketime.camera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import net.elnovik.faketime.R;

public class CameraPreviewTestActivity extends FragmentActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview_test);
    }

}
