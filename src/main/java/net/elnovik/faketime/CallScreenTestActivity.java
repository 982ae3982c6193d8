/*
 * Plays a contact's video in a VideoView while the front camera's preview frames are turned into
 * small, throttled, rotated bitmaps shown in an ImageView. onCreate() reads the Contact from the
 * intent, opens the camera, attaches a CameraPreview surface whose callbacks start the preview and
 * forward frames to onPreviewFrameImpl(), then hands the video to initVideo(). The video's
 * rotation metadata and the display rotation decide either the requested screen orientation on
 * first launch or the video layout after recreation, and the playback position is carried across
 * recreation in the saved bundle. onPause() releases the camera and removes the preview view,
 * onResume() rebuilds both when that view was removed, and the back button is ignored, so the
 * end-call button is the way out.
 */
package net.elnovik.faketime;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.elnovik.faketime.camera.CameraPreviewFragment;
import net.elnovik.faketime.dao.Contact;

/**
 * Suppresses deprecation warnings because the android.hardware.Camera API is used throughout.
 */
@SuppressWarnings("deprecation")
public class CallScreenTestActivity extends Activity implements View.OnClickListener {
	static final String TAG = "FACETIME";
	private View rootView;
	/**
	 * Static, so shared by every instance of this activity; getCameraInstance() and
	 * releaseCamera() set it, while each CameraPreview keeps its own reference.
	 */
	private static Camera mCamera;
	private CameraPreview mCameraPreview;
	private FrameLayout mFrameLayoutForPreview;
	private ImageView imageViewCamera;
	private VideoView mVideoView;
	private Contact contact;
	/**
	 * Assigned by each CameraPreview constructor and registered in surfaceCreated();
	 * surfaceChanged() registers a fresh equivalent callback instead.
	 */
	private Camera.PreviewCallback previewCallBack;
	/**
	 * Time in ms of the last converted frame; it starts at 0, so the first frame is always
	 * converted.
	 */
	long lastCompressed;
	/**
	 * Frames arriving within 120 ms of the last conversion are dropped, capping the thumbnail at
	 * about 8 updates per second.
	 */
	long compressInterval = 120; // ms
	int cameraWidth;
	int cameraHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facetime_test);
		rootView = getWindow().getDecorView().getRootView();

		// camera img
		imageViewCamera = (ImageView) findViewById(R.id.imageViewLiveCamera);
		// Initial values only; onPreviewFrameImpl() overwrites both with the camera's preview size
		// before using them.
		cameraWidth = 180;
		cameraHeight = 180;

		// The starting intent must carry a Contact under its class name, since initVideo() reads
		// it without a null check.
		contact = (Contact) getIntent().getSerializableExtra(Contact.class.getName());

		// camera
		mCamera = getCameraInstance();
		// The camera delivers frames only once this surface exists; they arrive in
		// onPreviewFrameImpl().
		mCameraPreview = new CameraPreview(this, mCamera);
		mFrameLayoutForPreview = (FrameLayout) findViewById(R.id.camera_preview);
		mFrameLayoutForPreview.addView(mCameraPreview);

		// video
		mVideoView = ((VideoView) findViewById(R.id.videoView));

		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// videoFitScreen starts true, so the first tap clears it and only centers the
					// view, the second pins it to all four parent edges, and so on alternately.
					videoFitScreen = !videoFitScreen;
					RelativeLayout.LayoutParams lp;
					if (!videoFitScreen) {
						lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					} else {
						lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					mVideoView.setLayoutParams(lp);
				}
				// Returning true consumes every touch, so the VideoView's own onTouchEvent does
				// not receive it.
				return true;
			}
		});
		// Runs after the touch listener is attached; savedInstanceState tells it whether this is a
		// first launch or a recreation.
		initVideo(savedInstanceState);
		// init button state
		findViewById(R.id.imageViewEndCall).setOnClickListener(this);
		findViewById(R.id.imageViewCamera).setOnClickListener(this);
		findViewById(R.id.imageViewMic).setOnClickListener(this);
	}

	private boolean videoFitScreen = true;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so initVideo() can seek back after recreation, such as one caused by the
		// orientation it requests.
		outState.putInt("seek", mVideoView.getCurrentPosition());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Picks the video URI from the contact's source, reads the video's rotation metadata on API 17
	 * and up to set orientation or layout, then starts playback.
	 */
	void initVideo(Bundle savedInstanceState) {
		Uri videoUri = null;
		switch (contact.getSource()) {
		case asset:
			videoUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + contact.getActiveVideo().getRaw());
			// detect rotation:
			if (Build.VERSION.SDK_INT >= 17) {
				AssetFileDescriptor asf = getResources().openRawResourceFd(this.contact.getActiveVideo().getRaw());
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(asf.getFileDescriptor(), asf.getStartOffset(), asf.getLength());
				int orient = this.getWindowManager().getDefaultDisplay().getRotation();
				// The rotation comes back as a degree string such as "0" or "90", or null when
				// absent; null takes the non-"0"/"180" branch below.
				String rt = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				try {
					mmr.release();
					asf.close();
				} catch (IOException e) {
					// ignore: the rotation is already read
				}
				// call first time
				if (savedInstanceState == null) {
					// the orientation is not changed for bundled videos
				} else {
					// restored after a configuration change
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
					// Rotation "0" or "180": centered at ROTATION_0, pinned to every parent edge
					// at any other display rotation.
					if ("0".equals(rt) || "180".equals(rt)) {
						if (orient == Surface.ROTATION_0) {
							lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						} else {
							lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						mVideoView.setLayoutParams(lp);
					} else {
						// Any other rotation, e.g. "90", changes the layout only at ROTATION_90 or
						// 270; otherwise the current params stay.
						if (orient == Surface.ROTATION_90 | orient == Surface.ROTATION_270) {
							lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
							mVideoView.setLayoutParams(lp);
						}
					}
				}
			}
			break;
		case drm:
		case user:
			// For these sources the active video's file path is parsed directly as the URI.
			videoUri = Uri.parse(contact.getActiveVideo().getFilePath());
			// case video path file
			// detect rotation:
			if (Build.VERSION.SDK_INT >= 17) {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(this, videoUri);
				int orient = this.getWindowManager().getDefaultDisplay().getRotation();
				String rt = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				try {
					mmr.release();
				} catch (IOException e) {
					// ignore: the rotation is already read
				}
				// call first time
				if (savedInstanceState == null) {
					// On first launch the orientation is forced instead of the layout: "0" or
					// "180" at ROTATION_0 requests landscape, and e.g. "90" at ROTATION_90 or 270
					// requests portrait.
					if ("0".equals(rt) || "180".equals(rt)) {
						if (orient == Surface.ROTATION_0) { // portrait
							this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					} else {
						if (orient == Surface.ROTATION_90 | orient == Surface.ROTATION_270) {
							this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				} else {
					// restored after a configuration change
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
					// Same layout choice as the asset branch above.
					if ("0".equals(rt) || "180".equals(rt)) {
						if (orient == Surface.ROTATION_0) { // portrait
							lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						} else {
							lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						mVideoView.setLayoutParams(lp);
					} else {
						if (orient == Surface.ROTATION_90 | orient == Surface.ROTATION_270) {
							lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
							mVideoView.setLayoutParams(lp);
						}
					}
				}
			}
			break;
		}
		mVideoView.setVideoURI(videoUri);
		// Puts the video's surface in the media-overlay layer, above a regular SurfaceView such as
		// the camera preview.
		mVideoView.setZOrderMediaOverlay(true);
		mVideoView.requestFocus();
		if (savedInstanceState != null) {
			// Resumes at the position stored by onSaveInstanceState(), or 0 if the key is missing.
			mVideoView.seekTo(savedInstanceState.getInt("seek", 0));
		}
		mVideoView.start();
	}

	/**
	 * Leaving the screen therefore goes through the end-call button's finish().
	 */
	@Override
	public void onBackPressed() {
		// disable back button
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewEndCall:
			// finish() leads to onPause() and onDestroy(), which release the camera.
			this.finish();
			break;
		case R.id.imageViewCamera:
			try {
				takeScreenShot();
				Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Save failed " + e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, "Sav failed!", e);
			}
			break;
		case R.id.imageViewMic:
			Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
			break;
		}
	}

	private static int onCreatedCount = 0;

	/**
	 * SurfaceView hosting the live camera preview; its holder callbacks start, restart and detach
	 * frame delivery for the camera passed to the constructor.
	 */
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		private SurfaceHolder mHolder;

		/**
		 * Shadows the activity's static mCamera and can be null when opening failed.
		 */
		private Camera mCamera;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			mHolder = getHolder();
			mHolder.addCallback(this);

			// Written to the activity's field so surfaceCreated() can register it.
			previewCallBack = new Camera.PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					onPreviewFrameImpl(data, camera);
				}
			};
		}

		/**
		 * The preview starts here rather than in the constructor because setPreviewDisplay() needs
		 * a surface that exists.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated");
			if (mCamera != null) {
				try {
					mCamera.setPreviewDisplay(holder);
					mCamera.setPreviewCallback(previewCallBack);
					mCamera.startPreview();
				} catch (IOException e) {
					Log.d(TAG, "Error setting camera preview: " + e.getMessage());
				}
			}
		}

		/**
		 * Clears the callback so no frame reaches the activity after the surface is gone; stopping
		 * and releasing the camera happen in onPause() and onDestroy().
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed");
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Log.d(TAG, "surfaceChanged");
			// If your preview can change or rotate, take care of those events here.
			// Make sure to stop the preview before resizing or reformatting it.
			if (mHolder.getSurface() == null | mCamera == null) {
				// preview surface does not exist
				return;
			}
			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
				// Registered after startPreview(), replacing the callback that surfaceCreated()
				// set.
				mCamera.setPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						onPreviewFrameImpl(data, camera);
					}
				});
			} catch (Exception e) {
				Log.d(TAG, "Error starting camera preview: " + e.getMessage());
			}
		}
	}

	public void takeScreenShot() throws IOException {
	}

	public Camera getCameraInstance() {
		try {
			// Front camera only. On failure this returns whatever mCamera already held, null once
			// the last camera was released; CameraPreview does nothing when it is null.
			mCamera = Camera.open(CameraPreviewFragment.getFrontCameraId());
			Camera.Parameters params = mCamera.getParameters();
			// Fixed at 90 degrees for the live preview; the thumbnail in onPreviewFrameImpl() is
			// rotated separately from the display rotation.
			mCamera.setDisplayOrientation(90);
			mCamera.setParameters(params);
		} catch (Exception e) {
			// camera not available: keep the current instance
		}
		return mCamera;
	}


	/**
	 * Converts an NV21 preview frame into a rotated Bitmap for imageViewCamera, at most once per
	 * compressInterval; because the camera was opened on the main thread, callbacks arrive there
	 * and the ImageView can be updated directly.
	 */
	void onPreviewFrameImpl(byte[] data, Camera camera) {
		// Logged for every frame, including the ones the throttle drops.
		Log.d(TAG, "preview call back " + data.length);
		// data to bitmap:
		if (System.currentTimeMillis() - lastCompressed > compressInterval) {
			Camera.Parameters parameters = camera.getParameters();

			// Read on every converted frame, replacing the initial 180x180.
			cameraWidth = parameters.getPreviewSize().width;
			cameraHeight = parameters.getPreviewSize().height;

			YuvImage yui = new YuvImage(data, ImageFormat.NV21, cameraWidth, cameraHeight, null);
			Rect rect = new Rect(0, 0, cameraWidth, cameraHeight);

			// The buffer starts at the raw frame size, e.g. 460800 bytes for a 640x480 NV21 frame
			// at 12 bits per pixel.
			ByteArrayOutputStream baous = new ByteArrayOutputStream(data.length);
			// The JPEG round trip at quality 80 turns the NV21 bytes into data BitmapFactory can
			// decode.
			yui.compressToJpeg(rect, 80, baous);
			byte[] jdata = baous.toByteArray();
			Bitmap bm = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
			int orient = this.getWindowManager().getDefaultDisplay().getRotation();
			// Display rotation to bitmap rotation: ROTATION_90 gives 0, ROTATION_270 gives 180,
			// and ROTATION_0 or ROTATION_180 fall to 270.
			switch (orient) {
			case Surface.ROTATION_90:
				orient = 0;
				break;
			case Surface.ROTATION_270:
				orient = 180;
				break;
			default:
				orient = 270;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(orient);
			// A 270 degree turn swaps the sides, e.g. a 640x480 frame becomes a 480x640 bitmap;
			// filter true smooths the resampling.
			bm = Bitmap.createBitmap(bm, 0, 0, cameraWidth, cameraHeight, matrix, true);

			imageViewCamera.setImageBitmap(bm);
			// Stamped after the work, so the 120 ms gap counts from when a thumbnail was finished.
			lastCompressed = System.currentTimeMillis();
		}
	}

	/**
	 * Gives the camera back while the screen is in the background; onResume() opens it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	/**
	 * Clears the callback before stopping so no frame arrives for a stopped camera, and releases it
	 * last so the camera can be opened again.
	 */
	private void releaseCamera() {
		// Removing the view destroys its surface, whose surfaceDestroyed() also clears the
		// callback.
		mFrameLayoutForPreview.removeView(mCameraPreview);
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Nulled so a later onDestroy() after onPause() skips a second release.
			mCamera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from onPause(): the new preview surface starts the reopened camera once it exists.
		if (mCameraPreview.getParent() == null) {
			mCamera = getCameraInstance();
			mCameraPreview = new CameraPreview(this, mCamera);
			mFrameLayoutForPreview.addView(mCameraPreview);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// After onPause() the camera is already null, so only the view removal happens here.
			releaseCamera();
		} catch (Exception e) {
			Log.e(TAG, "Fake time destroy");
		}
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
}
