/*
 * Tests ContactCRUDActivity's editing, creating, media picking and error paths against a real
 * DataStore. Picks go through pick, which sets the static type, size and bytes that the Picker
 * provider under authority picker.test returns. pick then answers the editor's last
 * started-for-result intent with ITEM and idles the main looper. setUp makes the content
 * directory, opens the store, registers the provider and runs AsyncTasks inline on the caller's
 * thread. As a result, a pick's copy and checks are done when pick returns.
 */
package net.elnovik.faketime.contact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import net.elnovik.faketime.MainActivity;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Video;
import net.elnovik.faketime.persist.DataStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The contact editor. Picks are answered by the picker app's provider below. */
@RunWith(RobolectricTestRunner.class)
public class ContactCRUDActivityTest {
    /**
     * The one URI every pick answers with; the provider responds the same whatever URI it is
     * asked.
     */
    static final Uri ITEM = Uri.parse("content://picker.test/item");
    /**
     * Set by pick before each answer and read by the provider: the MIME type, the size column and
     * the file openFile opens.
     */
    static String type;
    static long size;
    static File bytes;

    public static class Picker extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return type; }
        /**
         * Any query gives one row with only the OpenableColumns.SIZE column, the size the editor
         * checks against its limits.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            c.addRow(new Object[] {size});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file pick set, read-only.
            return ParcelFileDescriptor.open(bytes, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the editor stores copied media, named by uid.
     */
    File dir = new File(DataStore.getDirContent(app));
    DataStore ds;

    @Before
    public void setUp() {
        // Created up front so copies and the refusal test's file count have a directory.
        dir.mkdirs();
        ds = new DataStore(app);
        Robolectric.setupContentProvider(Picker.class, "picker.test");
        // AsyncTask work runs inline, so its results are ready when a click or pick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() { ds.close(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The latest dialog of any kind, cast because the editor's prompts are AlertDialogs.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static String title() { return shadowOf(dialog()).getTitle().toString(); }

    /**
     * Clicks a button of the latest dialog, then runs what the click posted.
     */
    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static File file(String name, int len) throws Exception {
        // A cache-dir file of len zero bytes; name only prefixes the generated file name.
        File f = File.createTempFile(name, null, RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[len]); }
        return f;
    }

    /** A stored user contact "u1" with a video file. */
    Contact user() throws Exception {
        // The video's file holds one byte; the contact is stored as a user contact, whose media
        // can be changed.
        Video v = new Video();
        v.setUid("old");
        v.setFilePath(file("old", 1).getAbsolutePath());
        Contact c = new Contact();
        c.setUid("u1");
        c.setName("Ann");
        c.setNumber("1");
        c.setSource(DataStore.Source.user);
        c.addVideo(v);
        ds.addContactOrUpdate(c, DataStore.Source.user);
        return c;
    }

    Contact stored(String uid) {
        // Scans every stored contact; null when the uid is absent.
        for (Contact c : ds.getContacts(null)) if (c.getUid().equals(uid)) return c;
        return null;
    }

    static ContactCRUDActivity open(Intent intent) {
        return Robolectric.buildActivity(ContactCRUDActivity.class, intent).setup().get();
    }

    ContactCRUDActivity open(Contact c) {
        return open(new Intent(app, ContactCRUDActivity.class).putExtra(Contact.class.getName(), c));
    }

    static void name(Activity a, String name) { ((EditText) a.findViewById(R.id.editTextName)).setText(name); }

    /** The picker answers the editor's last request with ITEM. */
    static void pick(Activity a, String mime, long len, File file) {
        type = mime;
        size = len;
        bytes = file;
        // Takes the last started-for-result request and answers it OK with ITEM as its data.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(ITEM));
        idle();
    }

    static int width(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the header to get the width, without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth;
    }

    @Test
    public void editedNameAndNumberAreSavedFromMenu() throws Exception {
        ContactCRUDActivity a = open(user());
        name(a, " Bob ");
        ((EditText) a.findViewById(R.id.editTextNumber)).setText("555");
        // Saving from the menu stores the contact and finishes.
        shadowOf(a).clickMenuItem(R.id.action_save_contact);
        assertTrue(a.isFinishing());
        // The name is trimmed: " Bob " is stored as "Bob".
        assertEquals("Bob", stored("u1").getName());
        assertEquals("555", stored("u1").getNumber());
    }

    @Test
    public void createModePromptsForNameThenVideoAndStoresNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The add button on the main screen yields the create intent, which opens the editor here.
        main.findViewById(R.id.addContact).performClick();
        ContactCRUDActivity a = open(shadowOf(main).getNextStartedActivity());
        // Count before any save attempt: no prompt below may store a contact.
        int count = ds.getContacts(null).size();
        assertEquals("Add contact", a.getActionBar().getTitle());
        // An empty name is asked for first.
        shadowOf(a).clickMenuItem(R.id.action_save_contact);
        assertEquals("Please give this contact a name.", title());
        name(a, "Eve");
        // With a name but no video, the editor asks for a video.
        shadowOf(a).clickMenuItem(R.id.action_save_contact);
        assertEquals("No video", title());
        // The positive answer starts a picker for any video type.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("video/*", shadowOf(a).getNextStartedActivityForResult().intent.getType());
        assertFalse(a.isFinishing());
        assertEquals(count, ds.getContacts(null).size());
    }

    @Test
    public void backAsksToSaveOnlyChangesAndBundledContactRefusesMedia() throws Exception {
        Contact c = user();
        ContactCRUDActivity same = open(c);
        // Unchanged: back finishes without asking.
        same.onBackPressed();
        assertTrue(same.isFinishing());
        ContactCRUDActivity a = open(c);
        name(a, "Bob");
        // A changed name makes back offer Save, which stores the change and finishes.
        a.onBackPressed();
        assertEquals("Save", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("Bob", stored("u1").getName());

        // Contact 2 is bundled: photo and video taps only toast and start nothing.
        ContactCRUDActivity bundled = open(stored("2"));
        bundled.findViewById(R.id.imageViewPhoto).performClick();
        assertEquals(app.getString(R.string.alert_not_allow_delete_asset_photo), ShadowToast.getTextOfLatestToast());
        bundled.findViewById(R.id.viewAddVideo).performClick();
        assertEquals(app.getString(R.string.alert_not_allow_delete_asset_video), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(bundled).getNextStartedActivity());
    }

    @Test
    public void pickedImageIsScaledThumbnailedShownAndSaved() throws Exception {
        File jpg = file("pick", 0);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A 2000x1000 JPEG as the picked image.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContactCRUDActivity a = open(user());
        a.findViewById(R.id.imageViewPhoto).performClick();
        pick(a, "image/jpeg", jpg.length(), jpg);
        ImageView img = a.findViewById(R.id.imageViewPhoto);
        // The shown image is 400 wide.
        assertEquals(400, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        shadowOf(a).clickMenuItem(R.id.action_save_contact);
        String uid = stored("u1").getActivePhoto().getUid();
        String path = stored("u1").getActivePhoto().getFilePath();
        String thumb = stored("u1").getActivePhoto().getFilePathThumb();
        // Saved as <uid>.jpg and <uid>tmb.jpg in the content directory; the 2000-wide pick is
        // stored 1600 wide and its thumbnail 400.
        assertEquals(new File(dir, uid + ".jpg").getAbsolutePath(), path);
        assertEquals(new File(dir, uid + "tmb.jpg").getAbsolutePath(), thumb);
        assertEquals(1600, width(path));
        assertEquals(400, width(thumb));
    }

    @Test
    public void pickedMp4ReplacesVideoAndPlayDeleteFollowThen3gpIsTaken() throws Exception {
        ContactCRUDActivity a = open(user());
        a.findViewById(R.id.viewAddVideo).performClick();
        // The host's decoder learns the copy (<uid>.mp4, uid unknown here) once the picked stream ends:
        // a 3 s video.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(ITEM, () -> new ByteArrayInputStream(new byte[120 * 1024]) {
            public int read(byte[] b) {
                int n = super.read(b, 0, b.length);
                // n < 0 means end of stream; earlier reads register nothing.
                for (File f : n < 0 ? dir.listFiles() : new File[0]) {
                    ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
                    ShadowMediaMetadataRetriever.addFrame(f.getAbsolutePath(), 3_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
                }
                return n;
            }
        });
        // bytes is null: the content comes from the stream supplier above.
        pick(a, "video/mp4", 120 * 1024, null);
        Video v = a.contact.getActiveVideo();
        // The old video is replaced, not kept beside the new one.
        assertEquals(1, a.contact.getVideos().size());
        assertEquals(new File(dir, v.getUid() + ".mp4").getAbsolutePath(), v.getFilePath());
        // A byte-for-byte copy: 122880 bytes.
        assertEquals(120 * 1024, new File(v.getFilePath()).length());
        // The thumbnail comes from the 64x48 frame.
        assertEquals(64, width(v.getPhotoThumb().getFilePath()));
        // 4 is View.INVISIBLE and 0 View.VISIBLE: once a video is set, add is hidden and delete
        // shown.
        assertEquals(4, a.findViewById(R.id.viewAddVideo).getVisibility());
        assertEquals(0, a.findViewById(R.id.imageViewDelete).getVisibility());

        // A second of looper time lets the video view prepare before play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.buttonVideoPlayPause).performClick();
        assertTrue(((VideoView) a.findViewById(R.id.videoView)).isPlaying());
        name(a, "Bob");
        // Deleting the video keeps unsaved edits such as the name, shows add again and toasts.
        a.findViewById(R.id.imageViewDelete).performClick();
        assertEquals("Bob", ((EditText) a.findViewById(R.id.editTextName)).getText().toString());
        assertNull(a.contact.getActiveVideo());
        assertEquals(0, a.findViewById(R.id.viewAddVideo).getVisibility());
        assertEquals("Video deleted", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.viewAddVideo).performClick();
        // A 3gpp pick is accepted and copied with the .3gpp suffix.
        pick(a, "video/3gpp", 120 * 1024, null);
        v = a.contact.getActiveVideo();
        assertEquals(new File(dir, v.getUid() + ".3gpp").getAbsolutePath(), v.getFilePath());
        assertEquals(120 * 1024, new File(v.getFilePath()).length());
    }

    @Test
    public void wrongTypeSizeOutOfRangeOrUndecodableVideoIsRefused() throws Exception {
        ContactCRUDActivity a = open(user());
        int files = dir.list().length;
        // A type outside the accepted ones is refused, as are 102399 bytes, one short of the
        // 102400 accepted below, and 157286401, one byte over 150 MiB. Each refusal shows its
        // title and offers another pick.
        String[][] picks = {{"video/x-msvideo", "200000", "Video not supported"},
                {"video/mp4", "102399", "Video too large"}, {"video/mp4", "157286401", "Video too large"}};
        for (String[] p : picks) {
            a.findViewById(R.id.viewAddVideo).performClick();
            pick(a, p[0], Long.parseLong(p[1]), null);
            assertEquals(p[2], title());
            assertEquals("+Add video", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        }
        // No refused pick leaves a file behind.
        assertEquals(files, dir.list().length);
        // "+Add video" from the last refusal starts a new pick.
        click(AlertDialog.BUTTON_POSITIVE);
        // 102400 zero bytes pass the size check, but no metadata is registered for the copy, so
        // loading fails and the old video stays.
        pick(a, "video/mp4", 102400, file("pick", 102400));
        assertEquals("Something went wrong", title());
        assertEquals("old", a.contact.getActiveVideo().getUid());
        // Neutral dismisses the error and leaves the editor open.
        click(AlertDialog.BUTTON_NEUTRAL);
        a.findViewById(R.id.viewAddVideo).performClick();
        // A 1-byte pick is refused, and its neutral button finishes the editor.
        pick(a, "video/mp4", 1, null);
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoThatCannotLoadOffersMailedReport() {
        Contact c = stored("2");
        // The bundled contact with its videos removed makes loading fail when the editor opens.
        c.getVideos().clear();
        ContactCRUDActivity a = open(c);
        assertEquals(app.getString(R.string.alert_error), title());
        // Positive starts a VIEW intent whose decoded mailto carries the mode, the contact as
        // JSON, a stack trace, the app package and the device model.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        String body = Uri.decode(mail.getData().toString());
        assertTrue(body, body.startsWith("mailto:support@mail.example?subject=Report video problem&body=Mode.Edit"));
        assertTrue(body, body.contains("\"name\":\"Minah\"") && body.contains("STACK TRACE:"));
        assertTrue(body, body.contains("App net.elnovik.faketime") && body.contains(Build.MODEL));
    }
}
