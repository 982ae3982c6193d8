/*
 * Simulates a video call: the contact's video plays in a VideoView while front-camera frames are
 * shown in a small ImageView. onCreate reads the Contact from the intent and opens the camera. It
 * then attaches a CameraPreview, whose surface callbacks start the preview and hand each frame to
 * onPreviewFrameImpl to be throttled, converted, rotated and displayed. initVideo picks the video
 * by the contact's source and restores the playback position after recreation. The end-call button
 * and the end of the video both go through displayInterstitial, which either shows a loaded
 * interstitial ad (closing it finishes the activity) or finishes at once. The camera lives in a
 * static field that onPause and onDestroy release and onResume reopens.
 */
package net.elnovik.faketime;

import android.annotation.TargetApi;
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.elnovik.faketime.camera.CameraPreviewFragment;
import net.elnovik.faketime.dao.Contact;

public class FaceTimeCallScreenActivity extends Activity implements
		View.OnClickListener, MediaPlayer.OnCompletionListener {
	static final String TAG = "FACETIME";
	/**
	 * Minimum gap in milliseconds between two converted preview frames; at 120, about eight frames
	 * per second at most reach the ImageView.
	 */
	long compressInterval=120;
	private ImageView imageViewCamera;
	private Contact contact;
	private CameraPreview mCameraPreview;
	/**
	 * Set true when an ad request fails and back to false once an ad loads.
	 */
	boolean adsLoadFailed;
	private FrameLayout mFrameLayoutForPreview;
	private VideoView mVideoView;
	private static int onCreatedCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_facetime);
		imageViewCamera = (ImageView) findViewById(R.id.imageViewLiveCamera);
		// Starting size only; onPreviewFrameImpl overwrites both with the real preview size on the
		// first converted frame.
		cameraWidth = 180;
		cameraHeight = 180;
		// initVideo dereferences contact, so starting this activity without the Contact extra ends
		// in a NullPointerException.
		contact = (Contact) getIntent().getSerializableExtra(
				Contact.class.getName());
		// The camera must be opened before CameraPreview is built, because the preview keeps the
		// reference it is given; a null camera makes its surface callbacks do nothing.
		mCamera = getCameraInstance();
		mCameraPreview = new CameraPreview(this, mCamera);
		mFrameLayoutForPreview = (FrameLayout) findViewById(R.id.camera_preview);
		mFrameLayoutForPreview.addView(mCameraPreview);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-up event toggles, so one tap flips the layout once; returning
				// true for every event keeps the VideoView's own touch handling from running.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					RelativeLayout.LayoutParams params;
					videoFitScreen = !videoFitScreen;
					// videoFitScreen starts true, so the first tap makes it false and leaves the
					// video only centred; the next tap also pins it to all four edges.
					if (!videoFitScreen) {
						// set fill parent
						 params = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
					} else {
						 params = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						 params.addRule(RelativeLayout.CENTER_IN_PARENT);
						 params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						 params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						 params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						 params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						
					}
					mVideoView.setLayoutParams(params);
				}return true;
			}
		});
		initVideo(savedInstanceState);
		findViewById(R.id.imageViewEndCall).setOnClickListener(this);
		findViewById(R.id.imageViewCamera).setOnClickListener(this);
		findViewById(R.id.imageViewMic).setOnClickListener(this);
		// The ad is requested up front so it may already be loaded when the call ends;
		// displayInterstitial checks isLoaded before showing it.
		interstitial = new InterstitialAd(getApplicationContext());
		interstitial.setAdUnitId(getString(R.string.ads_unit_ID));
		adsLoadFailed = false;
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				getResources().getString(R.string.ads_test_device_id)).build();
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				adsLoadFailed = true;
				String desStr = "";
				// The name is only used for the log line; unknown codes log with an empty name.
				switch (errorCode) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					desStr = "ERROR_CODE_INTERNAL_ERROR";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					desStr = "ERROR_CODE_INVALID_REQUEST";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					desStr = "ERROR_CODE_NETWORK_ERROR";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					desStr = "ERROR_CODE_NO_FILL";
					break;
				default:
					break;
				}
				Log.i(TAG, "onAdFailed " + errorCode + ":" + desStr);
			}

			@Override
			public void onAdClosed() {
				Log.i(TAG, "onAdClosed");
				finish();
			}

			@Override
			public void onAdLoaded() {
				adsLoadFailed = false;
				Log.i(TAG, "onAdLoaded");
			}

			@Override
			public void onAdOpened() {
				Log.i(TAG, "onAdOpened");
			}
		});
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Playback position in milliseconds; initVideo reads it back under the same key and seeks
		// to it.
		outState.putInt("seek", mVideoView.getCurrentPosition());
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	void initVideo(Bundle savedInstanceState) {
		Uri videoUri = null;
		switch (contact.getSource()) {
		case asset:
			videoUri = Uri.parse("android.resource://" + this.getPackageName()
					+ "/" + contact.getActiveVideo().getRaw());
			// METADATA_KEY_VIDEO_ROTATION exists only from API 17, so older devices skip the
			// rotation-based layout.
			if (Build.VERSION.SDK_INT >= 17) {
				AssetFileDescriptor afd = getResources()
						.openRawResourceFd(contact.getActiveVideo().getRaw());
				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				// The raw resource sits inside the package file, so the retriever needs its offset
				// and length as well as the descriptor.
				metaRetriever.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				int screenRotation = getWindowManager().getDefaultDisplay()
						.getRotation();
				String rotateStr = metaRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				try {
					metaRetriever.release();
					afd.close();
				} catch (IOException e) {
					// ignore: the rotation is already read
				}
				if (savedInstanceState == null) {
					if (!"0".equals(rotateStr) && !"180".equals(rotateStr)
							& (screenRotation == Surface.ROTATION_270 & screenRotation == Surface.ROTATION_90)) {
					}
				} else {
					// activity recreated with saved state
					// On recreation the layout depends on both rotations. A rotated video
					// (including missing metadata, which is not "0") in landscape is centred. An
					// unrotated video in rotation 0 is centred. Otherwise it is pinned to all four
					// edges.
					if (!"0".equals(rotateStr) && !"180".equals(rotateStr)) {
						if ((screenRotation == Surface.ROTATION_270 | screenRotation == Surface.ROTATION_90)) {
							RelativeLayout.LayoutParams params;
							params = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							mVideoView.setLayoutParams(params);

						}
					}

					else if (screenRotation == Surface.ROTATION_0) {
						RelativeLayout.LayoutParams params;
						params = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						mVideoView.setLayoutParams(params);
					} else {

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mVideoView.setLayoutParams(params);
					}

				}

			}
			break;
		case drm:
		case user:
			videoUri = Uri.parse(contact.getActiveVideo().getFilePath());

			if (Build.VERSION.SDK_INT >= 17) {
				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				metaRetriever.setDataSource(this, videoUri);
				int screenRotation = getWindowManager().getDefaultDisplay()
						.getRotation();
				String rotateStr = metaRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				try {
					metaRetriever.release();
				} catch (IOException e) {
					// ignore: the rotation is already read
				}
				if (savedInstanceState == null) {
					if (!"0".equals(rotateStr) && !"180".equals(rotateStr)
							& (screenRotation == Surface.ROTATION_270 & screenRotation == Surface.ROTATION_90)) {
					}
				} else {
					// activity recreated with saved state
					if (!"0".equals(rotateStr) && !"180".equals(rotateStr)) {
						if ((screenRotation == Surface.ROTATION_270 | screenRotation == Surface.ROTATION_90)) {
							RelativeLayout.LayoutParams params;
							params = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							mVideoView.setLayoutParams(params);

						}
					}

					else if (screenRotation == Surface.ROTATION_0) {
						RelativeLayout.LayoutParams params;
						params = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						mVideoView.setLayoutParams(params);
					} else {

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mVideoView.setLayoutParams(params);
					}

				}
			}
			break;
		default:
			break;
		}

		mVideoView.setVideoURI(videoUri);
		mVideoView.setZOrderMediaOverlay(true);
		mVideoView.requestFocus();
		// Seeking before start resumes where the saved state left off, e.g. a saved 15000 starts
		// the clip 15 seconds in.
		if (savedInstanceState != null) {
			mVideoView.seekTo(savedInstanceState.getInt("seek", 0));
		}
		mVideoView.start();
		// Reaching the end of the clip is handled like pressing the end-call button.
		mVideoView.setOnCompletionListener(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		displayInterstitial();
	}

	long lastCompressed;
	private InterstitialAd interstitial;
    private boolean videoFitScreen=true;

	@Override
	public void onBackPressed() {

		// Back presses are consumed, so the screen closes only through displayInterstitial or the
		// ad's close callback.
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewCamera:
			// Any exception from takeScreenShot is reported in a toast with its message and
			// logged, instead of the "Coming soon" toast.
			try {
				takeScreenShot();
				Toast.makeText(getApplicationContext(), "Coming soon",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Save failed " + e.getMessage(), Toast.LENGTH_LONG)
						.show();
				Log.e(TAG, "Sav failed!", e);
			}

			break;
		case R.id.imageViewEndCall:
			displayInterstitial();
			break;
		case R.id.imageViewMic:
			Toast.makeText(getApplicationContext(), "Coming soon",
					Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}

	}

	public void takeScreenShot() throws IOException {
	}

	/** A safe way to get an instance of the Camera object. */
	public Camera getCameraInstance() {
		// Exceptions from opening or configuring are swallowed and whatever mCamera then holds is
		// returned, so callers must accept null; after releaseCamera that value is null.
		try {
			mCamera = Camera.open(CameraPreviewFragment.getFrontCameraId());

			Camera.Parameters parameters = mCamera.getParameters();

			// Rotates the preview by 90 degrees for the portrait screen; setParameters writes back
			// the parameters unchanged.
			mCamera.setDisplayOrientation(90);
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return mCamera;
	}

	void onPreviewFrameImpl(byte data[], Camera camera) {

		// Frames arriving within compressInterval of the last converted one are dropped;
		// lastCompressed starts at 0, so the first frame always passes.
		if (System.currentTimeMillis() - lastCompressed > compressInterval) {
			// get actual size of the preview
			Camera.Parameters parameters = camera.getParameters();
			// YuvImage needs the actual preview dimensions matching the NV21 buffer, so they are
			// read from the camera for every converted frame.
			cameraWidth = parameters.getPreviewSize().width;
			cameraHeight = parameters.getPreviewSize().height;

			// convert to JPG
			YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21,
					cameraWidth, cameraHeight, null);
			Rect rect = new Rect(0, 0, cameraWidth, cameraHeight);
			// create a byte array output stream

			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
			// compress to stream
			yuvimage.compressToJpeg(rect, 80, baos);

			byte[] rawImage = baos.toByteArray();
			// create a bitmap
			Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0,
					rawImage.length);
			// rotate the frame according to the display rotation
			int rotation = getWindowManager().getDefaultDisplay().getRotation(); 
			// Display rotation is mapped to a frame rotation: ROTATION_90 gives 0, ROTATION_270
			// gives 180, and ROTATION_0 or ROTATION_180 give 270, so an upright phone turns each
			// frame by 270 degrees.
			switch (rotation) {
		    case Surface.ROTATION_90: 
		        rotation = 0;
		        break; 
		    case Surface.ROTATION_270: 
		    	rotation = 180;
		    	break;
		    default:
		    	rotation = 270;
			}
			Log.d("CAMERA---","rotation="+rotation);
			 Matrix matrix = new Matrix();
			 
			 matrix.postRotate(rotation);
			
			 // change bitmap, rect for croping, matrix,
			final Bitmap rotateImage = Bitmap.createBitmap(bitmap, 0, 0,
					cameraWidth, cameraHeight, matrix, true);

			// display bitmap
			imageViewCamera.setImageBitmap(rotateImage);
			// The stamp is taken after conversion, so the time a conversion takes is added to the
			// gap before the next one.
			lastCompressed = System.currentTimeMillis();
		}
	}

	/**
	 * SurfaceView the camera draws its preview into; the camera cannot start a preview without a
	 * surface, and surface creation is what starts frame delivery.
	 */
	public class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {
		private SurfaceHolder mHolder;

		private Camera mCamera;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);

			// Stored in the activity field, so each new CameraPreview replaces the callback
			// surfaceCreated installs.
			previewCallBack = new Camera.PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					onPreviewFrameImpl(data, camera);
				}
			};

		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated");
			if (mCamera != null) {
				// The Surface has been created, now tell the camera where to
				// draw
				// the preview.
				try {
					mCamera.setPreviewDisplay(holder);
					// The callback is installed before startPreview so the first frames already
					// reach onPreviewFrameImpl.
					mCamera.setPreviewCallback(previewCallBack);
					mCamera.startPreview();
				} catch (IOException e) {
					Log.d(TAG,
							"Error setting camera preview: " + e.getMessage());
				}
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed");
			if (mCamera != null) {
				// Only stops frame delivery. Stopping and releasing the camera is left to
				// onPause and onDestroy.
				mCamera.setPreviewCallback(null);
			}
		}

		/**
		 * Restarts the preview on the resized surface and installs a fresh callback that forwards
		 * frames to onPreviewFrameImpl the same way.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			Log.d(TAG, "surfaceChanged");
			// Make sure to stop the preview before resizing or reformatting it.

			if (mHolder.getSurface() == null | mCamera == null)
			// preview surface does not exist
			{
				return;
			}

			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}

			// start preview with new settings
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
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

	/**
	 * Static, so it is shared across instances. onPause and onDestroy release whichever camera is
	 * currently stored and clear it.
	 */
	private static Camera mCamera;
	/**
	 * Forwards preview frames to onPreviewFrameImpl; assigned by each CameraPreview constructor.
	 */
	private android.hardware.Camera.PreviewCallback previewCallBack;

	/**
	 * Preview frame size in pixels, read from the camera in onPreviewFrameImpl.
	 */
	int cameraWidth;
	int cameraHeight;

	/** The camera is given back while the screen is in the background and reopened in onResume. */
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
		// Detaching the preview leaves it without a parent, which is how onResume knows it must
		// reopen the camera and build a new preview.
		mFrameLayoutForPreview.removeView(mCameraPreview);
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from onPause: the new preview's surface starts the reopened camera once it exists.
		if (mCameraPreview.getParent() == null) {
			mCamera = getCameraInstance();
			// A new preview is needed because the old one still holds the released camera.
			mCameraPreview = new CameraPreview(this, mCamera);
			mFrameLayoutForPreview.addView(mCameraPreview);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Any failure is logged and teardown continues.
			releaseCamera();
		} catch (Exception e) {
			Log.e(TAG, "Fake time destroy");
		}

		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	public void displayInterstitial() {
		// A shown ad finishes the activity through onAdClosed; if no ad is loaded or the
		// application declines to show it, the activity finishes at once.
		if (interstitial != null && interstitial.isLoaded()) {
			((MainApplication) getApplicationContext()).addAdsRequestBy1();
			if (((MainApplication) getApplicationContext()).shouldDisplayAds()) {
				interstitial.show();
			} else {
				finish();
			}

		} else {

			finish();
		}
	}
}
