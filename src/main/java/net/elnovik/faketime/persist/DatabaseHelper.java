package net.elnovik.faketime.persist;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's SQLite store; keeps the Context it was opened with for subclasses.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
    protected final Context context;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
    }
}
