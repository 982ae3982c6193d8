/*
 * Describes the running Android app (package, platform, version, update type, release note and
 * date) and converts it to and from JSON. fromContext fills the fields from the package manager
 * for the current app, and toJson writes them out. The JSONObject constructor reads back only
 * updateType and releaseNote, and every other field keeps its Java default.
 */
package net.elnovik.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

public class Application {
    public String name;
    public String packageName;
    public String platform;
    public String versionName;
    public String versionCode;
    public UpdateType updateType;
    public String releaseNote;
    public long updatedDate;

    public static final String CUSTOM_X_USER_AGENT = "x-user-agent";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null, so a null name,
            // packageName, platform or version is left out of the output rather than written as
            // null.
            json.put("name", name);
            json.put("packageName", packageName);
            json.put("platform", platform);
            json.put("versionName", versionName);
            json.put("versionCode", versionCode);
            json.put("releaseNote", releaseNote == null ? "" : releaseNote);
            // An unknown updateType (null) is written as an empty string, like releaseNote.
            json.put("updateType", updateType == null ? "" : updateType.toString());
            json.put("updatedDate", updatedDate);
        } catch (Exception e) {

        }
        // Any JSONException is swallowed, and the object is returned with the keys that were put
        // before it.
        return json;
    }

    /**
     * Only fromContext uses this, so an app built from the context always starts as general. The
     * JSON constructor leaves updateType null when the key is missing or does not match.
     */
    private Application() {
        updateType = UpdateType.general;
    }

    public Application(JSONObject json) {
        try {

            if (!json.isNull("updateType")) {
                // The match is exact and case-sensitive: "force" gives force, but "Force" or any
                // other text leaves updateType null. isNull is true both for a missing key and for
                // JSON null.
                if (UpdateType.general.toString().equals(json.getString("updateType"))) {
                    updateType = UpdateType.general;
                } else if (UpdateType.force.toString().equals(json.getString("updateType"))) {
                    updateType = UpdateType.force;
                }
            }

            if (!json.isNull("releaseNote")) {
                this.releaseNote = json.getString("releaseNote");
            }


        } catch (Exception e) {

        }
    }

    public enum UpdateType {
        general,
        force
    }

    public static Application fromContext(Context context) {
        Application app = new Application();
        app.packageName = context.getPackageName();
        app.platform = "Android";
        app.name = context.getApplicationInfo().name;
        try {
            PackageManager pk = context.getPackageManager();
            // versionCode is stored as its decimal text, so 12 becomes "12". If the package lookup
            // throws, the error is logged and both version fields stay null.
            app.versionCode = "" + pk.getPackageInfo(app.packageName, 0).versionCode;
            app.versionName = "" + pk.getPackageInfo(app.packageName, 0).versionName;
        } catch (Exception e) {
            Log.e("Application:fromContext", e.getMessage(), e);
        }

        return app;
    }
}
