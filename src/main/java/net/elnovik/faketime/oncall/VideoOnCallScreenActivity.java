/*
 * Video version of the call screen: inflates the theme's video layout, plays the contact's active
 * video in a VideoView and runs the base class's ad-gated exit when playback ends. The video comes
 * from a file path for drm and user contacts, or from a raw resource for asset contacts. On API 17
 * and later, the video's rotation tag and the display rotation choose the VideoView's layout rules
 * when the activity is recreated. Tapping the video switches between a centered full-size layout
 * and one also pinned to all four parent edges. The playback position is saved across recreation
 * and restored before playback starts.
 */
package net.elnovik.faketime.oncall;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.IOException;

import net.elnovik.faketime.AnalyticsTrackers;
import net.elnovik.faketime.R;

public class VideoOnCallScreenActivity extends OnCallFragmentActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    private VideoView mVideoView;
    /**
     * onCreate overwrites this: it becomes true only when the theme title equals the
     * app_theme_line string, and every tap flips it.
     */
    private boolean videoFitScreen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate, which reads appTheme from the intent and has already run
        // setContentView().
        videoFitScreen = appTheme.title.equals(getString(R.string.app_theme_line));

        // Runs after super.onCreate, so contact and mVideoView are already set.
        initVideo(savedInstanceState);
    }

    @Override
    void setContentView() {
        setContentView(appTheme.srcLayoutOnVideoCall);

        mVideoView = (VideoView) findViewById(R.id.videoView);

        // Each finger lift flips videoFitScreen and swaps the layout params; returning true
        // consumes every touch event on the video.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    videoFitScreen = !videoFitScreen;

                    RelativeLayout.LayoutParams params;
                    // Not fit: match parent and centered. Fit: same size, also aligned to all four
                    // parent edges, so a tap on a LINE-themed screen first switches to the
                    // centered-only layout.
                    if (!videoFitScreen) {
                        params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    } else {
                        params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideoView.setLayoutParams(params);
                }
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the position in milliseconds under the "seek" key, which initVideo reads back on
        // recreation.
        outState.putInt("seek", mVideoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    private static int onCreatedCount = 0;

    /**
     * Builds the playback URI from contact.getSource(); a source that matches no case leaves uri
     * null. On API 17 and later it reads the video's rotation tag. On recreation, that tag and the
     * current display rotation choose the VideoView's layout params before playback starts.
     */
    void initVideo(Bundle savedInstanceState) {
        Uri uri = null;
        boolean needRotation = false;
        // drm and user contacts carry a file path for their active video; asset contacts carry a
        // raw resource id.
        switch (contact.getSource()) {
            case drm:
            case user:
                // The stored path is parsed as-is, so it must be a form that both Uri.parse and
                // VideoView accept.
                uri = Uri.parse(contact.getActiveVideo().getFilePath());

                // METADATA_KEY_VIDEO_ROTATION needs API 17; on older devices the layout's own
                // params are kept.
                if (Build.VERSION.SDK_INT >= 17) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                    // Reads metadata from the same URI that will be played.
                    mmr.setDataSource(this, uri);

                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    String degreesString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);  // API Level Min 17
                    try {
                        mmr.release();
                    } catch (IOException e) {
                        // ignore: the rotation is already read
                    }

                    // On a fresh start no layout params are changed; the layout's own params stay
                    // in effect.
                    if (savedInstanceState == null) {
                        if (!"0".equals(degreesString) && !"180".equals(degreesString)) {
                            boolean missSomeRotation = (rotation == Surface.ROTATION_270) & (rotation == Surface.ROTATION_90);
                            if (missSomeRotation) {
                                needRotation = true;
                            }
                        }
                    } else {
                        // On recreation, a missing tag (null) counts as rotated, because it equals
                        // neither "0" nor "180".
                        RelativeLayout.LayoutParams params;

                        if (!"0".equals(degreesString) && !"180".equals(degreesString)) {
                            // Example: tag "90" with display ROTATION_90 makes landscape true, so
                            // the video is centered at full size; with ROTATION_0 the params are
                            // left unchanged.
                            boolean landscape = (rotation == Surface.ROTATION_270) | (rotation == Surface.ROTATION_90);
                            if (landscape) {
                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                                mVideoView.setLayoutParams(params);
                            }
                        } else {
                            // Upright video: a ROTATION_0 display gets centered params, and any
                            // other display rotation also gets the four edge rules.
                            if (rotation == Surface.ROTATION_0) {
                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                mVideoView.setLayoutParams(params);
                            } else {
                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            mVideoView.setLayoutParams(params);
                        }
                    }
                }
                break;

            case asset:
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + contact.getActiveVideo().getRaw());

                if (Build.VERSION.SDK_INT >= 17) {
                    // openRawResourceFd needs the raw file stored uncompressed; the descriptor's
                    // offset and length locate the video inside the package.
                    AssetFileDescriptor asf = getResources().openRawResourceFd(contact.getActiveVideo().getRaw());
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                    mmr.setDataSource(asf.getFileDescriptor(), asf.getStartOffset(), asf.getLength());

                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    String degreesString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);  // API Level Min 17
                    try {
                        mmr.release();
                        asf.close();
                    } catch (IOException e) {
                        // ignore: the rotation is already read
                    }

                    // Same rotation handling as the file-path branch above.
                    if (savedInstanceState == null) {
                        if (!"0".equals(degreesString) && !"180".equals(degreesString)) {
                            boolean missSomeRotation = (rotation == Surface.ROTATION_270) & (rotation == Surface.ROTATION_90);
                            if (missSomeRotation) {
                                needRotation = true;
                            }
                        }
                    } else {
                        RelativeLayout.LayoutParams params;

                        if (!"0".equals(degreesString) && !"180".equals(degreesString)) {
                            boolean landscape = (rotation == Surface.ROTATION_270) | (rotation == Surface.ROTATION_90);
                            if (landscape) {
                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                                mVideoView.setLayoutParams(params);
                            }
                        } else {
                            if (rotation == Surface.ROTATION_0) {
                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                mVideoView.setLayoutParams(params);
                            } else {
                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            mVideoView.setLayoutParams(params);
                        }
                    }
                }
                break;
        }

        // VideoView holds the seek and start requests below until the media is prepared, so they
        // can be issued right after setting the URI.
        mVideoView.setVideoURI(uri);
        // Places the video surface above other surface views in the window, while it stays beneath
        // the window's regular views.
        mVideoView.setZOrderMediaOverlay(true);
        mVideoView.requestFocus();

        // Restores the position saved in onSaveInstanceState, or 0 if the key is missing.
        if (savedInstanceState != null) {
            mVideoView.seekTo(savedInstanceState.getInt("seek", 0));
        }
        mVideoView.start();
        // When playback reaches the end, onCompletion runs the same ad-gated exit as the end-call
        // button.
        mVideoView.setOnCompletionListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end of the video counts as the call ending: the ad is offered or the
        // activity finishes, and a separate reach-end event is logged.
        displayInterstitial();
        AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_oncall
                , R.string.analytic_category_oncall_action
                , R.string.analytic_evt_oncall_action_reach_end);
    }
}
