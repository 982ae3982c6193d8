/*
 * Imports a video picked through an Intent as the contact's only video, behind a non-cancelable
 * progress dialog. Before executing, the caller can check the picked content with isValidMimeType
 * and isValidSize. isValidSize gets the size through getFileSize, which stores it in fileSize.
 * doInBackground copies the stream to <uid>.<extension> in the content directory and takes the
 * thumbnail Photo that FileWriter returns, then replaces the contact's videos.
 */
package net.elnovik.asyntask;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;

import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Photo;
import net.elnovik.faketime.dao.Video;
import net.elnovik.faketime.io.FileWriter;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.telephony.TelephonyInfo;

public class CreateVideoAsynTask extends AsyncTask<Intent, Void, String> {
    final static String TAG = CreateVideoAsynTask.class.getSimpleName();
    Context context;
    Contact contact;
    ProgressDialog pgProcessVideoDialog;
    private long fileSize = -1;

    public CreateVideoAsynTask(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
    }

    protected void onPreExecute() {
        pgProcessVideoDialog = new ProgressDialog(context);
        pgProcessVideoDialog.setIndeterminate(true);
        pgProcessVideoDialog.setTitle("Video processing");
        pgProcessVideoDialog.setMessage(context.getString(R.string.please_wait));
        pgProcessVideoDialog.setCancelable(false);
        pgProcessVideoDialog.show();
    }

    protected String doInBackground(Intent... params) {
        String result = null;
        InputStream ins = null;
        try {
            Video video = new Video();
            Uri selectedVideoURI = params[0].getData();
            ins = context.getContentResolver().openInputStream(selectedVideoURI);

            video.setDate(System.currentTimeMillis());
            // The uid joins the IMEI, "v" and the current time in milliseconds, and it also names
            // the video file.
            video.setUid(TelephonyInfo.getInfo(context.getApplicationContext(), TelephonyInfo.TELEPHONY_INFO.IMEI) + "v" + System.currentTimeMillis());

            ContentResolver cr = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension is derived from the content's MIME type, so "video/mp4" gives "mp4",
            // and it becomes the file suffix.
            String type = mime.getExtensionFromMimeType(cr.getType(selectedVideoURI));

            video.setMime(type);
            File fileDir = new File(DataStore.getDirContent(context) + File.separator + video.getUid() + "." + video.getMime());

            Photo photoThumb = new FileWriter().write(context, ins, fileDir, video);
            video.setPhotoThumb(photoThumb);
            video.setFilePath(fileDir.getAbsolutePath());


            // Existing videos are removed only after the copy and thumbnail have succeeded, so a
            // failed import keeps the previous video.
            contact.removeAllVideo();
            contact.addVideo(video);


        } catch (Exception e) {
            // Unlike the photo task, this message includes the full stack trace. A null result
            // still means success.
            result = "Video processing failed:" + e.getMessage() + "\n" + Log.getStackTraceString(e) + "\n";
            Log.e(TAG, result, e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public boolean isValidMimeType(Intent data) {
        boolean valid = false;
        try {
            Uri selectedVideoURI = data.getData();
            ContentResolver cr = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getExtensionFromMimeType(cr.getType(selectedVideoURI));
            // A null MIME type or extension makes toLowerCase throw, so the exception is logged
            // and the method returns false. The accepted extensions are mp4, 3gp and 3gpp, in any
            // letter case.
            switch (type.toLowerCase()) {
                case "mp4":
                    valid = true;
                    break;
                case "3gp":
                case "3gpp":
                    valid = true;
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "get mimie error " + e.getMessage(), e);
        }

        return valid;
    }

    public boolean isValidSize(Intent data) {
        boolean valid = false;
        data.getData();
        // getFileSize queries the provider only while fileSize is not positive, so a later call on
        // the same task reuses the first positive size.
        fileSize = getFileSize(data);
        Log.d(TAG, "selected video size " + fileSize);
        // between 100 KB and 150 MB
        valid = (fileSize <= DataStore.VIDEO_SIZE_LIMITED)
                & (fileSize < DataStore.VIDEO_SIZE_MIN ? false : true);
        // Both bounds are inclusive, so a size exactly equal to VIDEO_SIZE_MIN or to
        // VIDEO_SIZE_LIMITED is accepted.
        return valid;

    }

    public boolean isEnoughSpace(Intent data) {
        boolean valid = false;
        return valid;
    }

    public long getFileSize(Intent data) {
        if (fileSize <= 0) {
            Uri selectedVideoURI = data.getData();
            // The size is read from the OpenableColumns.SIZE column of the first row. The cursor
            // is closed even if reading fails.
            Cursor returnCursor = context.getContentResolver().query(selectedVideoURI, null, null, null, null);
            try {
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                fileSize = returnCursor.getLong(sizeIndex);
            } finally {
                returnCursor.close();
            }
        }
        return fileSize;
    }


    /**
     * Dismisses and drops the dialog. The result string is not shown to the user.
     */
    protected void onPostExecute(String file_url) {
        pgProcessVideoDialog.dismiss();
        pgProcessVideoDialog = null;
    }
}
