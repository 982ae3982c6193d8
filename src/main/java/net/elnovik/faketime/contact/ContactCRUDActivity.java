/*
 * Lets the user create or edit a contact's name, number, profile photo and video, with a preview
 * player on the same screen. onCreate takes the contact from the launching intent or from saved
 * state, or builds a new user-sourced one, and keeps a clone of it. Back navigation compares the
 * working contact against that clone to decide whether to ask about saving. Picked photos and
 * videos come back through onActivityResult and go to background tasks; on success the screen
 * calls onResume and initVideo again to refresh the buttons, photo outline and player. The
 * contact's source (user, drm or asset) decides which edits are allowed, and stringLogsExt gathers
 * diagnostic steps so a failed video load can be mailed as a report.
 */
package net.elnovik.faketime.contact;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.Serializable;

import net.elnovik.asyntask.CreateDirTask;
import net.elnovik.asyntask.CreatePhotoAsynTask;
import net.elnovik.asyntask.CreateVideoAsynTask;
import net.elnovik.faketime.AnalyticsTrackers;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Video;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.faketime.util.ContactUtil;

import org.json.JSONObject;

/**
 * Serves as the click listener for the photo, add-video, delete and play/pause views. It is also
 * the player's completion listener, which initVideo registers on each successful load.
 */
public class ContactCRUDActivity extends Activity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener {

    ImageView imgPhoto;
    EditText editTextName;
    EditText editTextNumber;
    VideoView mVideoView;
    View viewVideoAdd;
    View llViewPhoto;
    View viewVideoDelete;
    View viewVideoPlayPause;
    View buttonSave;

    /**
     * contact is the working copy that the form, the media tasks and the delete button change.
     * contactOrigin is cloned from it once in onCreate and serves only as the unchanged baseline
     * for ContactUtil.isContactChanged.
     */
    Contact contact;
    Contact contactOrigin;
    DataStore dataStore;

    /**
     * These request codes tell the two picker results apart in onActivityResult. getContentVideo
     * and getContentPhoto pass them to startActivityForResult.
     */
    final int REQUEST_VIDEO = 42;
    final int REQUEST_PHOTO = 47;
    /**
     * Set to true each time the video picker is launched. It is only read when writing the
     * diagnostic log in initVideo's error path.
     */
    private boolean requestedVideo;

    /**
     * Playback position in milliseconds, saved whenever the video is paused by a tap or by the
     * play/pause button. A later tap on the video seeks back to it.
     */
    int time;
    ProgressDialog pgProcessVideoDialog;
    /**
     * Grows for the whole life of the activity. Its full text becomes the mail body when the user
     * sends a video problem report.
     */
    StringBuilder stringLogsExt;
    boolean editMode;
    private boolean fieldsFilled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stringLogsExt = new StringBuilder();
        dataStore = new DataStore(getApplicationContext());
        // A missing requestCode extra reads as 0, so the screen counts as edit mode unless
        // REQUEST_CREATE_CONTACT happens to be 0. In this class editMode only affects the log text
        // and the analytics event.
        editMode = getIntent().getIntExtra("requestCode", 0)
                != MainApplication.REQUEST_CREATE_CONTACT;

        // A fresh launch reads the contact from the intent. After recreation the contact comes
        // from onSaveInstanceState, which also holds the name and number typed but not yet saved.
        if (savedInstanceState == null) {
            Serializable seObject = getIntent().getSerializableExtra(Contact.class.getName());
            if (seObject != null) {
                contact = (Contact) seObject;
                // A name of exactly "+" is cleared so the name field starts empty.
                if ("+".equals(contact.getName()))
                    contact.setName("");
            }

            // No contact came with the intent, so a new user-sourced one is built. Its uid is the
            // current epoch time in milliseconds as decimal text, and both timestamps come from
            // the same clock.
            if (contact == null) {
                contact = new Contact();
                contact.setSource(DataStore.Source.user);
                contact.setUid(System.currentTimeMillis() + "");
                contact.setName("");
                contact.setNumber("");

                contact.setCreated(System.currentTimeMillis());
                contact.setUpdated(System.currentTimeMillis());
            }
        } else {
            contact = (Contact) savedInstanceState.getSerializable(Contact.class.getName());
        }

        // If clone or the JSON work throws, the error is only logged and setup continues. In that
        // case contactOrigin stays null and the remaining log lines are skipped.
        try {
            contactOrigin = contact.clone();
            stringLogsExt.append(editMode ? "Mode.Edit\n" : "Mode.Create\n");
            stringLogsExt.append("contact info>>\n");
            JSONObject contactJson = contact.toJson();
            // The uid in the logged JSON is replaced with the literal text "masked" before it
            // joins the report text.
            contactJson.put("uid", "masked");
            stringLogsExt.append(contactJson.toString());
        } catch (Exception e) {
            Log.e(ContactCRUDActivity.class.getSimpleName(), "Clone contact error", e);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // The title depends on whether the contact already has an active video, not on editMode.
        actionBar.setTitle( contact.getActiveVideo() == null ? getString(R.string.title_contact_crud_add)
                : getString(R.string.title_contact_crud_edit) );

        setContentView(R.layout.activity_contact_crud);

        imgPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
        imgPhoto.setOnClickListener(this);

        llViewPhoto = findViewById(R.id.llImaveViewPhoto);

        viewVideoAdd = findViewById(R.id.viewAddVideo);
        viewVideoAdd.setOnClickListener(this);

        viewVideoDelete = findViewById(R.id.imageViewDelete);
        // Asset contacts hide the delete button from the start. updateVideoButtonVisibility sets
        // it again on every onResume.
        viewVideoDelete.setVisibility(contact.getSource() == DataStore.Source.asset ? View.INVISIBLE : View.VISIBLE);
        viewVideoDelete.setOnClickListener(this);

        viewVideoPlayPause = findViewById(R.id.buttonVideoPlayPause);
        // The selected state marks "paused": it is set true on pause and on completion, and false
        // on start.
        viewVideoPlayPause.setSelected(true);
        viewVideoPlayPause.setOnClickListener(this);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextNumber = (EditText) findViewById(R.id.editTextNumber);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        // On finger release, a tap toggles playback. While playing, it saves the position and
        // pauses; otherwise it seeks to the saved position, starts and hides the play button.
        // Returning false on ACTION_UP lets the VideoView's own touch handling run as well. Every
        // other action returns true and is consumed here.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mVideoView.isPlaying()) {
                        time = mVideoView.getCurrentPosition();
                        mVideoView.pause();
                    } else {
                        mVideoView.seekTo(time);
                        mVideoView.start();
                        viewVideoPlayPause.setVisibility(View.GONE);
                    }
                    return false;
                }
                return true;
            }
        });

        stringLogsExt.append("\ninit video @onCreate>");
        // Passing the saved Bundle lets initVideo restore the seek position stored by
        // onSaveInstanceState.
        initVideo(savedInstanceState, mVideoView, contact);

        // Started asynchronously; onCreate does not wait for it to finish.
        new CreateDirTask(ContactCRUDActivity.this).execute();
        AnalyticsTrackers.sendScreenAnalytic(getString(R.string.analytic_screen_crud));
        AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_crud, R.string.analytic_category_edit_mode, (editMode ? R.string.analytic_evt_edt_mode_edit : R.string.analytic_evt_edt_mode_create));

    }

    @Override
    public void onBackPressed() {
        // The trimmed field text is copied into contact first so the comparison sees what the user
        // typed.
        contact.setName(editTextName.getText().toString().trim());
        contact.setNumber(editTextNumber.getText().toString().trim());

        // If nothing changed, the screen closes with the slide-down animation. Otherwise a dialog
        // asks the user to choose: Cancel closes without storing anything, and Save goes through
        // saveUpdatedContact. If validation fails there, that method shows its own dialog and the
        // screen stays open. Only a successful save runs dataStore.silentDeleteFiles before
        // closing.
        if ( !ContactUtil.isContactChanged(getApplicationContext(), contactOrigin, contact)) {
            finish();
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Contact changed");
            dialog.setMessage("Save or cancel?");
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean saved = saveUpdatedContact();
                    if (saved) {

                        dataStore.silentDeleteFiles();
                        finish();
                    }
                }
            });
            dialog.show();
        }


    }

    /**
     * onResume is also called directly after media processing and after a video delete. Only the
     * first call fills the fields from the contact, so text typed since then is kept.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateVideoButtonVisibility();

        // The stroke outline is drawn around the photo area only while the contact lacks a valid
        // profile image.
        if (!ContactUtil.isContainValidImageProfile(contact)) {
            llViewPhoto.setBackgroundResource(R.drawable.stroke);
        } else {
            llViewPhoto.setBackgroundDrawable(null);
        }
        ContactUtil.setPhoto(this, imgPhoto, R.drawable.userprofile_with_camera, contact);

        if (!fieldsFilled) {
            editTextName.setText(contact.getName());
            editTextNumber.setText(contact.getNumber());
            fieldsFilled = true;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Every result is logged, but only RESULT_OK goes on to processing, so a cancelled pick
        // changes nothing.
        stringLogsExt.append("\nonResult " + requestCode + " " + resultCode);
        stringLogsExt.append("\n");
        stringLogsExt.append(data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_VIDEO:
                    try {
                        stringLogsExt.append("\nonResult REQUEST_VIDEO");
                        // The task subclass is built before any checks so its validators can
                        // inspect the returned intent. In onPostExecute, a null string means
                        // success and a non-null string is the error text shown to the user.
                        CreateVideoAsynTask videoProcessTask = new CreateVideoAsynTask(this, contact) {

                            @Override
                            protected void onPostExecute(final String s) {
                                super.onPostExecute(s);
                                stringLogsExt.append("\nVideo processed error " + (s == null ? "" : s));
                                if (s != null) {
                                    showInformDialog(getString(R.string.alert_something_went_wrong),
                                            s);
                                } else {
                                    stringLogsExt.append("\ninit video success @onResult/Video[\n");
                                    stringLogsExt.append(ContactCRUDActivity.this.contact.toJson().toString());
                                    stringLogsExt.append("\n]\n");
                                    // onResume is called directly to redraw the buttons and photo
                                    // now that the contact holds the new video, and then the
                                    // player reloads it.
                                    onResume();
                                    initVideo(null, mVideoView, ContactCRUDActivity.this.contact);
                                }
                            }
                        };

                        // A video with an unsupported MIME type or too large a size is rejected
                        // before the task runs. The dialog offers to pick again; its CANCEL closes
                        // the screen.
                        if (!videoProcessTask.isValidMimeType(data)) {
                            showOpen2AddVideoDialog(
                                    getString(R.string.alert_not_support_video_title), getString(R.string.alert_not_support_video_message));
                            return;
                        }

                        if (!videoProcessTask.isValidSize(data)) {
                            showOpen2AddVideoDialog(
                                    getString(R.string.alert_video_too_large), "Please select a video size less than "+Formatter.formatShortFileSize(this, DataStore.VIDEO_SIZE_LIMITED));
                            return;
                        }

                        videoProcessTask.execute(data);
                    } catch (Exception e) {
                        Log.e(ContactCRUDActivity.class.getSimpleName(), "on selected media error", e);
                    }
                    break;
                case REQUEST_PHOTO:
                    try {
                        stringLogsExt.append("\nonResult REQUEST_PHOTO");
                        CreatePhotoAsynTask photoProcessTask = new CreatePhotoAsynTask(this, contact) {

                            @Override
                            public void onPostExecute(final String s) {
                                super.onPostExecute(s);
                                stringLogsExt.append("\nPhoto processed error " + (s == null ? "" : s));
                                if (s != null) {
                                    showInformDialog(getString(R.string.alert_something_went_wrong), s);
                                } else {
                                    stringLogsExt.append("\ninit video @onResult/Photo");
                                    // After a new photo, the player is reloaded as well, and
                                    // onResume redraws the photo and its outline.
                                    initVideo(null, mVideoView, ContactCRUDActivity.this.contact);
                                    onResume();
                                }
                            }
                        };
                        photoProcessTask.execute(data);
                    } catch (Exception e) {
                        Log.e(ContactCRUDActivity.class.getSimpleName(), "on selected media error", e);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the DataStore that onCreate opened.
        dataStore.close();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The playback position is stored under "seek" for initVideo to read back. The trimmed
        // field text is copied into contact so the serialized copy keeps unsaved typing.
        outState.putInt("seek", mVideoView.getCurrentPosition());
        contact.setName(editTextName.getText().toString().trim());
        contact.setNumber(editTextNumber.getText().toString().trim());
        outState.putSerializable(Contact.class.getName(), contact);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The user source and every other source inflate the same save-only menu.
        switch (contact.getSource()) {
            case user: {
                getMenuInflater().inflate(R.menu.contact_save_only, menu);
                break;
            }
            default: {
                getMenuInflater().inflate(R.menu.contact_save_only, menu);
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_contact:
                // The screen closes only when saveUpdatedContact reports a stored contact. Any
                // other item, including the home/up arrow enabled in onCreate, goes through
                // onBackPressed's change check.
                boolean saved = saveUpdatedContact();
                if (saved) {
                    finish();
                }
                break;
            default:
                onBackPressed();
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageViewPhoto:
                // Photo and video pickers open only for drm and user contacts; asset contacts get
                // a toast instead.
                switch (contact.getSource()) {
                    case drm:
                    case user:
                        getContentPhoto();
                        break;
                    case asset:
                        Toast.makeText(this, R.string.alert_not_allow_delete_asset_photo, Toast.LENGTH_LONG).show();
                        break;
                }
                break;
            case R.id.viewAddVideo:
                switch (contact.getSource()) {
                    case drm:
                    case user:
                        requestedVideo = true;
                        getContentVideo();
                        break;
                    case asset:
                        Toast.makeText(this, R.string.alert_not_allow_delete_asset_video, Toast.LENGTH_LONG).show();
                        break;
                }
               break;
            // Delete clears every video of the in-memory contact, which is stored only on a later
            // save. It then calls onResume so updateVideoButtonVisibility swaps the delete and
            // play buttons for add-video.
            case R.id.imageViewDelete:
                switch (contact.getSource()) {
                    case drm:
                    case user:
                        mVideoView.stopPlayback();
                        mVideoView.setVisibility(View.INVISIBLE);
                        contact.getVideos().clear();
                        Toast.makeText(this, "Video deleted", Toast.LENGTH_LONG).show();
                        mVideoView.setVisibility(View.VISIBLE);
                        onResume();
                        break;
                    case asset:
                        Toast.makeText(this, R.string.alert_not_allow_delete_asset_video, Toast.LENGTH_LONG).show();
                        break;
                }
                break;
            case R.id.buttonVideoPlayPause:
                // The play/pause button keeps its selected state in step with playback and hides
                // itself once playback starts.
                if (mVideoView.isPlaying()) {
                    time = mVideoView.getCurrentPosition();
                    mVideoView.pause();
                    viewVideoPlayPause.setSelected(true);
                } else {
                    mVideoView.start();
                    viewVideoPlayPause.setSelected(false);
                    viewVideoPlayPause.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Checks the form, then stores the contact. The name is copied only when non-empty, while the
     * number is always copied, even when blank. An empty name takes precedence over a missing
     * video, so with both missing only the name dialog appears. The method returns false as soon
     * as a dialog is shown, before the user answers. It returns true only after addContactOrUpdate
     * has run.
     */
    boolean saveUpdatedContact() {
        boolean saved = false;
        boolean addVideo = false;
        String title = null;
        String message = null;
        String name = editTextName.getText().toString().trim();
        if ( name.length() > 0 ) {
            contact.setName(name);
        }

        String number = editTextNumber.getText().toString().trim();
        contact.setNumber(number);

        if (name.length() == 0) {
            title = "Please give this contact a name.";
            // Focus moves to the name field so pressing OK leaves the user ready to type it.
            editTextName.requestFocus();
            message = "\nPress OK to set \nor CANCEL to close.";
        } else if (contact.getActiveVideo() == null) {
            title = "No video";
            message = "Please add a video.";
            addVideo = true;
        }

        // Each failing branch sets both title and message, so either test alone would select the
        // dialog path.
        if ((message != null) | (title != null)) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(title);
            dialog.setMessage(message);
            // In this dialog CANCEL closes the screen without storing, OK only dismisses so the
            // user can fix the name, and "+Add video" opens the video picker.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            if (addVideo) {
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "+Add video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestedVideo = true;
                        getContentVideo();
                    }
                });
            } else {
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();

        } else { // Save contact
            // The contact is stored under its own source value.
            dataStore.addContactOrUpdate(contact, contact.getSource());

            saved = true;
        }

        return saved;
    }

    /**
     * When playback ends, the video rewinds to the start and the play button shows again in the
     * paused state, ready to replay.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mVideoView.seekTo(0);
        viewVideoPlayPause.setSelected(true);
        viewVideoPlayPause.setVisibility(View.VISIBLE);
    }

    void initVideo(Bundle savedInstanceState, VideoView mVideoView, Contact contact) {
        StringBuilder stringLogBuilder = new StringBuilder("Video type:");
        String diagGuide = "";

        stringLogsExt.append("\n...");
        try {
            Uri uri = null;
            switch (contact.getSource()) {
                case drm:
                case user:
                    stringLogBuilder.append("user");
                    diagGuide = "\n\n"+getString(R.string.error_guide_video_user);
                    Video video = contact.getActiveVideo();
                    stringLogsExt.append("\nvideo object>" + video);
                    if (video == null || video.getFilePath() == null) {
                        return;
                    }
                    stringLogsExt.append("\nvideo json>" + video.toJson());
                    uri = Uri.parse(video.getFilePath());
                    stringLogsExt.append("\nuri>" + uri);
                    break;
                case asset:
                    stringLogBuilder.append("asset");
                    diagGuide = "\n\n"+getString(R.string.error_guide_video_asset);
                    uri = Uri.parse("android.resource://" + getPackageName() + "/" + contact.getActiveVideo().getRaw());
                    break;
            }
            stringLogBuilder.append("\n");

            stringLogBuilder.append("Video source:");
            stringLogBuilder.append(uri == null ? "N/A" : uri.toString());
            // save working video file info for diagnose

            stringLogsExt.append(stringLogBuilder);

            // Failing to build a URI goes through the same catch path as any other load error.
            if (uri == null) {
                throw new IllegalArgumentException("can't create video uri");
            }
            MediaController videoMediaController = new MediaController(this);

            mVideoView.setVideoURI(uri);

            videoMediaController.setMediaPlayer(mVideoView);
            videoMediaController.setEnabled(true);
            // A timeout of 0 keeps the controller showing until it is hidden explicitly.
            videoMediaController.show(0);
            mVideoView.setMediaController(videoMediaController);
            mVideoView.setZOrderMediaOverlay(true);
            mVideoView.requestFocus();
            // The seek happens before start so playback resumes where the recreated activity left
            // off.
            if (savedInstanceState != null) {
                mVideoView.seekTo(savedInstanceState.getInt("seek", 0));
            }
            mVideoView.setOnCompletionListener(this);
            // show first frame
            mVideoView.start();
            // Pausing after 500 ms leaves the first frames showing as a preview instead of a
            // playing video.
            mVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoView.pause();
                }
            }, 500);
        } catch (Exception e) {
            stringLogsExt.append("\n...");
            stringLogsExt.append("\nrequestVideo " +requestedVideo);
            stringLogsExt.append("\n\n");
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.alert_error);
            // The dialog shows the exception message, the video type and source, and the guide
            // text for that source type.
            dialog.setMessage("Error:"+e.getMessage()+"\n"+stringLogBuilder.toString()+"\n"+diagGuide);
            stringLogBuilder.append("\n"+e.getMessage());

            stringLogsExt.append("\nSTACK TRACE:" + e.getMessage()+ "/" + Log.getStackTraceString(e));
            stringLogsExt.append("\n\n");

            // Storage statistics from the application are added so the report describes device
            // storage at the time of failure.
            stringLogsExt.append(((MainApplication) getApplication()).getStatFs());
            stringLogsExt.append("\n\n");
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.send_report), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openMailClient("Report video problem", stringLogsExt.toString());
                }
            });
            dialog.show();
        }

    }

    void updateVideoButtonVisibility() {
        // The delete button shows only for user contacts with a valid video, and drm and asset
        // contacts always hide it. A valid video shows play/pause and hides add-video, and the
        // reverse holds without one. This overrides any visibility the play handlers set earlier.
        boolean validVideo = ContactUtil.isContainValidVideo(contact);

        switch (contact.getSource()) {
            case user: {
                viewVideoDelete.setVisibility(validVideo ? View.VISIBLE : View.INVISIBLE);
                break;
            }
            case drm: {
                viewVideoDelete.setVisibility(View.INVISIBLE);
                break;
            }
            case asset: {
                viewVideoDelete.setVisibility(View.INVISIBLE);
                break;
            }
        }
        viewVideoPlayPause.setVisibility(validVideo ? View.VISIBLE :View.INVISIBLE);
        viewVideoAdd.setVisibility(validVideo ? View.INVISIBLE:View.VISIBLE);
    }

    void getContentVideo() {
        stringLogsExt.append("getContentVideo...");
        // Asks for an openable, local-only video through ACTION_GET_CONTENT. The result returns
        // under REQUEST_VIDEO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    void getContentPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");

        // Unlike the video request, the photo request is wrapped in a chooser titled "Select
        // photo".
        intent = Intent.createChooser(intent, "Select photo");
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    /**
     * Adds the app version, package name and device details to the message, URL-encodes the body
     * and opens a mailto link to the support address. The subject goes in unencoded. Any failure,
     * such as no app handling mailto, is only logged.
     */
    public void openMailClient(String title, String message) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            StringBuilder sBuilder = new StringBuilder(message);

            sBuilder.append("App version "+pInfo.versionName);
            sBuilder.append("\r\nApp "+pInfo.packageName);
            sBuilder.append("\r\nSend from "+Build.MANUFACTURER+"/"+Build.MODEL+" "+Build.DEVICE+" v"+Build.VERSION.RELEASE);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse("mailto:support@mail.example?subject=" + title + "&body=" + Uri.encode(sBuilder.toString()));
            intent.setData(data);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("FAKETIME", "open email", e);
        }
    }

    /**
     * Shows a single OK button that only dismisses; used for error strings returned by the media
     * tasks.
     */
    void showInformDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * CANCEL dismisses and closes the screen, while OK only dismisses.
     */
    void showCancel2CloseDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown after a rejected video pick. "+Add video" reopens the picker, and CANCEL closes the
     * screen without storing the contact.
     */
    void showOpen2AddVideoDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "+Add video", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestedVideo = true;
                getContentVideo();
            }
        });
        dialog.show();
    }
}
