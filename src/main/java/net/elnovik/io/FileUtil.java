/*
 * Resolves a Uri to a filesystem path and saves bitmaps as JPEG files. The path-and-name
 * writeToFile creates the target directory and then delegates to the File overload, which does the
 * compression. Write failures are logged and reported as a false result.
 */
package net.elnovik.io;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Returns the URI path when it names an existing file. Otherwise it reads the DATA column
     * through the content resolver, and returns null when the query yields no cursor or no row.
     */
    public static String getFilePath(Context context, Uri fileUri) {
        String uriPath = fileUri.getPath();

        final File tempFile = new File(uriPath);
        String path = uriPath;
        if (tempFile.exists() == false) {
            String[] proj = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(fileUri, proj, null, null, null);
            if (cursor != null) {
                try {
                    // If the provider lacks the DATA column this throws IllegalArgumentException
                    // to the caller; the finally block still closes the cursor.
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    // Only the first row is read.
                    path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
                } finally {
                    cursor.close();
                }
            } else {
                path = null;
            }
        }
        return path;
    }

    public static boolean writeToFile(final Bitmap bitmap, final String path, final String filename) throws IOException {
        boolean success = false;
        boolean closeFile = false;
        FileOutputStream fos = null;
        try {
            File dir = new File(path);
            // The result of mkdirs is not checked; if the directory cannot be created, opening the
            // stream in the File overload fails and false comes back.
            if (!dir.exists())
                dir.mkdirs();

            // For example, path "/sdcard/pics" and filename "a.jpg" give "/sdcard/pics/a.jpg".
            success = FileUtil.writeToFile(bitmap, new File(path + File.separator + filename));
        } catch (Exception ex) {
            // Any exception here is logged, and the method returns false.
            Log.e("FileUtil", "save bitmap to file failed " + path + " " + filename, ex);
            new IOException(ex);
        } finally {
            if (closeFile) {
                try {
                    fos.close();
                } catch (Exception closeEx) {
                }
            }
        }
        return success;
    }

    public static boolean writeToFile(final Bitmap bitmap, final File file) throws IOException {
        boolean success = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality is 90 on the 0 to 100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            // Success is set only after compress and flush both return without throwing.
            success = true;
        } catch (Exception ex) {
            Log.e("FileUtil", "save bitmap to file failed " + file.getAbsolutePath(), ex);
            new IOException(ex);
        } finally {
            // Errors on close are swallowed, so the result reflects only the write and the flush.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception closeEx) {
                }
            }
        }
        return success;
    }

}
