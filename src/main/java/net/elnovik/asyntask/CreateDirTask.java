/*
 * Creates the app's content directory on a background thread and, back on the UI thread, shows an
 * alert with an error message when that fails. doInBackground returns null on success or when the
 * directory already exists. onPostExecute builds a dialog from the stored context only for a
 * non-null result.
 */
package net.elnovik.asyntask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;

import net.elnovik.faketime.persist.DataStore;

public class CreateDirTask extends AsyncTask<Void, Void, String> {
    Context context;


    public CreateDirTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String res = null;
        try {
            File fileDir = new File(DataStore.getDirContent(context));
            if (!fileDir.exists()) {
                // mkdir creates only the last path level, so this fails when the parent directory
                // is missing.
                if (!fileDir.mkdir()) {
                    res = "Cann't create contact file:" + fileDir;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failure while resolving the directory path, is turned into
            // a message instead of ending the task.
            res = "Cann't create contact file:" + e.getMessage();
        }

        return res;
    }

    protected void onPostExecute(String result) {
        if (result != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("File storage");
            alertDialog.setMessage(result);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            alertDialog.show();
        }

    }
}
