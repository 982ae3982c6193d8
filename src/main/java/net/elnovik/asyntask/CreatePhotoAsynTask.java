/*
 * Imports an image picked through an Intent as a contact's photo while a non-cancelable progress
 * dialog is shown. The picked content is copied to <uid>.jpg in the content directory and shrunk
 * in place when it is wider than Photo.MAX_WIDTH. A Photo.THUMB_WIDTH thumbnail is then written
 * next to it as <uid>tmb.jpg. The dialog is created in onPreExecute and dismissed in
 * onPostExecute, which run on the UI thread before and after doInBackground.
 */
package net.elnovik.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Photo;
import net.elnovik.faketime.io.FileWriter;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.graphic.BitmapUtil;
import net.elnovik.graphic.Size;
import net.elnovik.io.FileUtil;
import net.elnovik.telephony.TelephonyInfo;

public class CreatePhotoAsynTask extends AsyncTask<Intent, Void, String> {
    final static String TAG = CreatePhotoAsynTask.class.getSimpleName();
    Context context;
    Contact contact;
    ProgressDialog pgProcessPhotoDialog;

    public CreatePhotoAsynTask(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
    }

    protected void onPreExecute() {
        pgProcessPhotoDialog = new ProgressDialog(context);
        pgProcessPhotoDialog.setIndeterminate(true);
        pgProcessPhotoDialog.setTitle("Updating contact");
        pgProcessPhotoDialog.setMessage(context.getString(R.string.please_wait));
        pgProcessPhotoDialog.setCancelable(false);
        pgProcessPhotoDialog.show();
    }

    public String doInBackground(Intent... params) {
        String result = null;
        InputStream ins = null;
        try {
            // Reuses the active photo. A new one is attached to the contact only after both files
            // are written, so a failed step leaves the contact without it.
            Photo photo = contact.getActivePhoto();
            if (photo == null) {
                photo = new Photo();
                photo.setDate(System.currentTimeMillis());
                // The uid joins the device IMEI, "p" and the current time in milliseconds. The
                // same uid names both files, and the "p" separates it from video uids, which use
                // "v".
                photo.setUid(TelephonyInfo.getInfo(context, TelephonyInfo.TELEPHONY_INFO.IMEI) + "p" + System.currentTimeMillis());
            }

            // Only the first Intent is used, and its data URI points at the picked image.
            Uri selectedImageURI = params[0].getData();
            File fileDir = new File(DataStore.getDirContent(context) + File.separator + photo.getUid() + ".jpg");

            ins = context.getContentResolver().openInputStream(selectedImageURI);
            new FileWriter().write(ins, fileDir);

            //load Bitmap
            selectedImageURI = Uri.parse(fileDir.getAbsolutePath());

            // From here on, the copied file is measured and scaled, not the original content.
            Size size = BitmapUtil.getSize(context, selectedImageURI);
            Log.i(TAG, "Get selected image " + size);

            if (size.getWidth() > Photo.MAX_WIDTH) {
                Bitmap bitmapResized = BitmapUtil.getBitmapScaledDownFixedWidth(context, selectedImageURI, Photo.MAX_WIDTH);
                Log.i(TAG, "new bitmap dimension " + bitmapResized.getWidth() + " " + bitmapResized.getHeight());
                // The scaled bitmap overwrites the copy, so the thumbnail below is made from the
                // shrunk image.
                FileUtil.writeToFile(bitmapResized, fileDir);
            }

            File fileDirThumb = new File(DataStore.getDirContent(context) + File.separator + photo.getUid() + "tmb.jpg");
            // The thumbnail is written on every import, whether or not the full image was scaled.
            Bitmap bitmapResized = BitmapUtil.getBitmapScaledDownFixedWidth(context, selectedImageURI, Photo.THUMB_WIDTH);
            FileUtil.writeToFile(bitmapResized, fileDirThumb);

            photo.setFilePath(fileDir.getAbsolutePath());
            photo.setFilePathThumb(fileDirThumb.getAbsolutePath());
            // Adds a new photo; the reused active photo is already in the list and is skipped.
            contact.addPhoto(photo);

        } catch (Exception e) {
            // A null result means success. On failure the exception message is returned, and the
            // "" + turns a null message into "null".
            result = "" + e.getMessage();
            Log.e(TAG, "Read image failed:" + e.getMessage(), e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                }
            }
        }

        // This runs on success and failure alike, after the input stream has been closed.
        System.gc();

        return result;
    }

    /**
     * The result string is not shown. Only the dialog is closed and released.
     */
    protected void onPostExecute(String file_url) {
        pgProcessPhotoDialog.dismiss();
        pgProcessPhotoDialog = null;
    }

}
