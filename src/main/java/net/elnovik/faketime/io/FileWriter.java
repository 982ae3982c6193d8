/*
 * Copies an InputStream into a file. The video variant also grabs a frame from the saved file,
 * writes it as a JPEG thumbnail in the content directory and returns it as a Photo. Failures are
 * logged and rethrown as IOException, and the caller's InputStream is never closed.
 */
package net.elnovik.faketime.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.elnovik.faketime.dao.Photo;
import net.elnovik.faketime.dao.Video;
import net.elnovik.faketime.persist.DataStore;

public class FileWriter {
    /**
     * Copies in 1 KB chunks until read returns -1; the output stream is closed in finally whether
     * or not the copy succeeds.
     */
    public void write(InputStream is, File file) throws IOException {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] b = new byte[1024];
            int j;
            while ((j = is.read(b)) != -1) {
                os.write(b, 0, j);
            }
            os.flush();
        } catch (Exception e) {
            Log.e(FileWriter.class.getSimpleName(), "write image failed:" + e.getMessage(), e);
            throw new IOException(e);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * This writes the video to file, then saves a JPEG thumbnail and returns it as a Photo. Both
     * output streams are closed and the retriever released in finally, and the InputStream stays
     * open.
     */
    public Photo write(Context mContext, InputStream is, File file, Video video) throws IOException {
        Photo tmb = null;
        FileOutputStream os = null;
        FileOutputStream tmbOs = null;
        MediaMetadataRetriever retriever = null;
        try {
            os = new FileOutputStream(file);
            byte[] b = new byte[4096];
            int j;
            // Flushes after every 4 KB chunk as well as once at the end.
            while ((j = is.read(b)) != -1) {
                os.write(b, 0, j);
                os.flush();
            }
            os.flush();

            // extract tumb:
            tmb = new Photo();
            tmb.setDate(System.currentTimeMillis());
            // The thumbnail id is the video id plus "tmb", so video "abc" gives the file
            // "abctmb.jpg".
            tmb.setUid(video.getUid() + "tmb");
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            // parseInt throws if the duration metadata is missing, which surfaces as an
            // IOException.
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // duration is in milliseconds and capped at 10 s, so the product below is at most
            // 10000 * 1000 = 10,000,000 µs and cannot overflow an int.
            if (duration > 10000) {
                duration = 10000;
            }
            // Takes the frame at the clamped duration: a 4,500 ms video gives 4,500,000 µs, and a
            // 25,000 ms video gives 10,000,000 µs.
            Bitmap bm = retriever.getFrameAtTime(duration * 1000);
            File tmbFile = new File(DataStore.getDirContent(mContext) + File.separator + tmb.getUid() + ".jpg");
            tmbOs = new FileOutputStream(tmbFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, tmbOs);
            tmbOs.flush();
            // The path is set only after the JPEG has been written and flushed.
            tmb.setFilePath(tmbFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(FileWriter.class.getSimpleName(), "write video:" + e.getMessage(), e);
            throw new IOException(e);
        } finally {
            if (os != null) {
                os.close();
            }
            if (tmbOs != null) {
                tmbOs.close();
            }
            if (retriever != null) {
                retriever.release();
            }
        }
        return tmb;
    }
}
