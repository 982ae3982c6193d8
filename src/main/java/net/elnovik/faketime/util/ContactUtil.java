/*
 * Loads a contact's active photo into image views or bitmaps, and compares or validates a
 * contact's photo and video media. The contact's source decides where media lives: asset contacts
 * resolve a drawable id through DataStore, while drm and user contacts read files on disk.
 * setPhoto decodes off the UI thread with an AsyncTask, which may also create, save and record a
 * thumbnail. setPhotoCalling and getContactBitmap decode on the caller's thread at half
 * resolution. Load errors become a toast and a log entry instead of a thrown exception.
 */
package net.elnovik.faketime.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.dao.Photo;
import net.elnovik.faketime.dao.Video;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.graphic.BitmapUtil;
import net.elnovik.io.FileUtil;

/**
 * FF overhead tools
 * 
 */
public class ContactUtil {
	final static String TAG = "ContactUtil";
	/** a single shared instance used to start the loading tasks */
	static ContactUtil instance;
	
	/**
	 * -1 means no fallback drawable, so after a failed load the view keeps whatever image it had.
	 */
	public static void setPhoto(Context context, ImageView imageUser,
			Contact contact) {
		setPhoto(context, imageUser, -1, contact);
	}

	public static void setPhoto(Context context, ImageView imageUser, int defaultImageResource,
			Contact contact) {
		// The instance is created on first use because BitmapWorkerTask is an inner class and
		// needs an enclosing object.
		if (instance==null) {
			instance = new ContactUtil();
		}
		// A null or GONE view is skipped, so no task is started for an image that is not shown.
		if (imageUser != null && imageUser.getVisibility() != View.GONE) {
			instance.loadBitmap(context, imageUser, defaultImageResource, contact);
		}
	}

	/**
	 * Set image resource for local file, drawable ID
	 * 
	 * @param context
	 * @param imageUser
	 * @param defaultImageResource
	 * @param contact
	 */
	public static void setPhotoCalling(Context context, ImageView imageUser, int defaultImageResource, Contact contact) {
		String adr = null;

		if (imageUser != null && imageUser.getVisibility() != View.GONE) {
			Photo photo = contact.getActivePhoto();
			try {
				switch (contact.getSource()) {
				case asset:
					// Asset contacts ignore defaultImageResource; the drawable id comes from
					// DataStore.
					imageUser.setImageResource(DataStore.getDrawable(context, contact.getActivePhoto()));
					break;
				case drm:
				case user:
					Bitmap bitmap = null;
					if (photo != null && photo.getFilePath()!=null) {
						adr = photo.getFilePath();
					}
					if (adr != null && new File(adr).exists()) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// inSampleSize 2 halves width and height, so a 2000x1500 photo decodes as
						// 1000x750, a quarter of the pixels.
						opt.inSampleSize = 2;
						bitmap = BitmapFactory.decodeFile(adr, opt);						
					}
					if (bitmap != null) {
						imageUser.setImageBitmap(bitmap);
					} else {
						// -1 falls back to the userprofile drawable, so a drm or user contact
						// whose file is missing or unreadable still shows an image.
						imageUser.setImageResource(defaultImageResource==-1?R.drawable.userprofile:defaultImageResource);
					}
					break;
				}
			} catch (Exception e) {
				Toast.makeText(context, "Ohhh " + e.getMessage(),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "setPhoto", e);
			}
		}
	}

	/**
	 * Load bitmap from local file or drawable ID
	 * 
	 * @param context
	 * @param contact
	 * @return the bitmap, or null if none could be loaded
	 */
	public static Bitmap getContactBitmap(Context context, Contact contact) {
		// Unlike setPhotoCalling there is no fallback here: a missing photo, a missing file or a
		// caught exception returns null.
		Bitmap bitmap = null;
		String adr = null;
		Photo photo = contact.getActivePhoto();
		try {
			switch (contact.getSource()) {
			case asset:
				// Asset drawables decode at full size; only files are subsampled.
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						DataStore.getDrawable(context, contact.getActivePhoto()));
				break;
			case drm:
			case user:
				if (photo != null && photo.getFilePath()!=null) {
					adr = photo.getFilePath();
				}
				if (adr != null && new File(adr).exists()) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(adr, opt);						
				}
				break;
			}
		} catch (Exception e) {
			Toast.makeText(context, "Ohhh " + e.getMessage(),
					Toast.LENGTH_LONG).show();
			Log.e(TAG, "setPhoto", e);
		}
		return bitmap;
	}

	public static void setPhotoCalling(Context context, ImageView imageUser,
			Contact contact) {
		setPhotoCalling(context, imageUser, -1, contact);
	}

	/**
	 * Each call starts a new task, so repeated calls for one view run side by side and the last
	 * task to finish sets the image.
	 */
	void loadBitmap(Context context, ImageView imageView, int defaultImageResource, Contact contact) {
		BitmapWorkerTask task = new BitmapWorkerTask(context, imageView, defaultImageResource);
		task.execute(contact);
	}

	class BitmapWorkerTask extends AsyncTask<Contact, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private Contact contact;
		private int defaultImageResource = -1;
		private Context context;
		// Set in the background when loading fails; shown as a toast on the UI thread.
		private String error;

		public BitmapWorkerTask(Context context, ImageView imageView, int defaultImageResource) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.context = context;
			this.defaultImageResource = defaultImageResource;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Contact... params) {
			Bitmap bitmap = null;
			String adr = null;
			// Kept for onPostExecute, which switches on the contact's source again.
			contact = params[0];

			try {
				Photo photo = null;
				switch (contact.getSource()) {
				case drm:
				case user:
					 photo = contact.getActivePhoto();
					// A recorded thumbnail path is preferred. A thumbnail is generated only when
					// none is recorded but the full photo path is.
					if (photo != null && photo.getFilePathThumb()!=null) {
						adr = photo.getFilePathThumb();
					}
					if (photo != null && adr == null && photo.getFilePath() != null) {
						// The photo is scaled to Photo.THUMB_WIDTH and written as uid plus tmb.jpg
						// in the content directory. The new path is saved on the contact through a
						// short-lived DataStore, so later loads skip this step.
						bitmap = BitmapUtil.getBitmapScaledDownFixedWidth(context, Uri.parse(photo.getFilePath()), Photo.THUMB_WIDTH);
						File fileDirThumb = new File(DataStore
								.getDirContent(context) + File.separator
								+ photo.getUid() + "tmb.jpg"); 
						FileUtil.writeToFile(bitmap, fileDirThumb);
						photo.setFilePathThumb(fileDirThumb.getAbsolutePath());
						// update thumbnail to contact
						DataStore ds = new DataStore(context);
						ds.addContactOrUpdate(contact, contact.getSource());
						ds.close();
					}
					// Runs only when no bitmap was generated above. A path without tmb is treated
					// as a full photo and halved; a thumbnail decodes at full size.
					if (bitmap == null && adr != null && new File(adr).exists()) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						if (adr.indexOf("tmb")==-1) {
							opt.inSampleSize = 2;
						}
						bitmap = BitmapFactory.decodeFile(adr, opt);
					}
					break;
				// Asset contacts load nothing in the background; onPostExecute sets their drawable
				// directly.
				default:
					break;
				}
			} catch (Exception e) {
				error = "Ohhh " + e.getMessage();
				Log.e(TAG, "setPhoto", e);
			}

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (error != null) {
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				try {
					// A null view means it was collected while the task ran, so the result is
					// dropped.
					if (imageView != null) {
						switch (contact.getSource()) {
						case asset:
							imageView
									.setImageResource(DataStore.getDrawable(context, contact.getActivePhoto()));
							break;
						case drm:
						case user:
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							} else if (defaultImageResource!=-1) {
								imageView.setImageResource(defaultImageResource);
							}
							break;
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, "Ohhh " + e.getMessage(),
							Toast.LENGTH_LONG).show();
					Log.e(TAG, "setPhoto", e);
				}
			}
		}
	}


	/**
	 * compare contacts; a difference in number, name, photo or video means
	 * the contact has changed
	 * 
	 * @param context
	 * @param contact1
	 * @param contact2
	 * @return true if the contacts differ
	 */
	public static boolean isContactChanged(final Context context,
			final Contact contact1, final Contact contact2) {
		// Contacts from different sources are not compared; the call throws
		// IllegalArgumentException instead of returning.
		if (!contact1.getSource().equals(contact2.getSource())) {
			// choose more constraint, we check by source ID type
			throw new IllegalArgumentException(
					"Source difference!" + contact1.getSource());
		}

		// result starts as true and is ANDed with each check, so it means the contacts are the
		// same; the method returns its negation.
		boolean result = true; // check that both are same

		result &= contact1.getName().equals(contact2.getName());
		result &= contact1.getNumber().equals(contact2.getNumber());

		// FF photo
		final List<Photo> lPhoto1 = contact1.getPhotos();
		final List<Photo> lPhoto2 = contact2.getPhotos();
		// Media lists are compared pairwise by index, and only when their sizes match. The loop
		// stops at the first mismatch, so photos [a, b] against [b, a] count as changed.
		result &= lPhoto1.size() == lPhoto2.size();
		if (result) {
			for (int p = 0; p < lPhoto1.size(); p++) {
				Photo p1 = lPhoto1.get(p);
				Photo p2 = lPhoto2.get(p);
				switch (contact1.getSource()) {
				case asset:
					// Asset photos are compared by raw resource, file-based ones by exact path.
					result &= p1.getRaw(context) == p2.getRaw(context);
					break;
				case drm:
				case user:
					result &= p1.getFilePath().equals(p2.getFilePath());
					break;
				}
				if (!result)
					break;
			}
		}

		// FF video
		final List<Video> lVideos1 = contact1.getVideos();
		final List<Video> lVideos2 = contact2.getVideos();
		result &= lVideos1.size() == lVideos2.size();
		if (result) {
			for (int v = 0; v < lVideos1.size(); v++) {
				Video v1 = lVideos1.get(v);
				Video v2 = lVideos2.get(v);
				switch (contact1.getSource()) {
				case asset:
					result &= v1.getRaw() == v2.getRaw();
					break;
				case drm:
				case user:
					// Video paths are normalised first: null becomes empty and anything else is
					// trimmed. A null path therefore matches a blank one, and a path with trailing
					// spaces matches the same path without them.
					String v1Path = v1.getFilePath();
					if (v1Path == null) {
						v1Path = "";
					} else {
						v1Path = v1Path.trim();
					}
					String v2Path = v2.getFilePath();
					if (v2Path == null) {
						v2Path = "";
					} else {
						v2Path = v2Path.trim();
					}
					result &= (v1Path.equals(v2Path));
					break;
				}
				if (!result)
					break;
			}
		}

		return !result;
	}

	/**
	 * An asset contact is valid as soon as it has an active photo. Drm and user contacts also need
	 * that photo's file to exist. No active photo means invalid.
	 */
	public static boolean isContainValidImageProfile(Contact contact) {
		Photo photo = contact.getActivePhoto();
		boolean valid = false;
		if (photo != null) {
			switch (contact.getSource()) {
			case asset:
				valid = true;
				break;
			case drm:
			case user:
				String adr = photo.getFilePath();
				if (adr != null && new File(adr).exists()) {
					valid = true;
				}
				break;
			}
		}
		return valid;
	}

	/**
	 * Same rule as for the profile image, applied to the active video.
	 */
	public static boolean isContainValidVideo(Contact contact) {
		Video video = contact.getActiveVideo();
		boolean valid = false;
		if (video != null) {
			switch (contact.getSource()) {
			case asset:
				valid = true;
				break;
			case drm:
			case user:
				String adr = video.getFilePath();
				if (adr != null && new File(adr).exists()) {
					valid = true;
				}
				break;
			}
		}
		return valid;
	}
}
