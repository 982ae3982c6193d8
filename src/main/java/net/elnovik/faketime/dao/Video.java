/*
 * Holds one video's fields and moves them to and from a JSONObject. The JSONObject constructor
 * reads each key only when it is present and not null, and toJson writes the fields back under the
 * same keys. The thumbnail is nested as its own Photo JSON object, and clone builds a copy that
 * shares no thumbnail with this one.
 */
package net.elnovik.faketime.dao;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact video, given either by a file path or by a bundled raw resource, with a thumbnail
 * photo taken from one of its frames.
 */
public class Video implements Serializable, Cloneable {

	private static final long serialVersionUID = 2470856125617396470L;
	private long date;
	private String mime;
	private String filePath;
	private Photo photoThumb;
	private int raw;
	private boolean active;
	private String uid;

	public Video(){

	}

	/**
	 * A key that is absent or JSON null leaves its field at the default: null for the strings and
	 * the thumbnail, 0 for date and raw, false for active.
	 */
	public Video(JSONObject json) throws JSONException{
		if(!json.isNull("uid"))
			setUid(json.getString("uid"));

		if(!json.isNull("mime"))
			setMime(json.getString("mime"));

		if(!json.isNull("filePath"))
			setFilePath(json.getString("filePath"));

		if(!json.isNull("date"))
			setDate(json.getLong("date"));

		// Active is stored as 1 or 0, like Photo.
		if(!json.isNull("active"))
			setActive(json.getInt("active") == 1);

		if(!json.isNull("raw"))
			setRaw(json.getInt("raw"));

		if(!json.isNull("photoThumb"))
			setPhotoThumb(new Photo(json.getJSONObject("photoThumb")));
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getRaw() {
		return raw;
	}

	public void setRaw(int raw) {
		this.raw = raw;
	}

	public Photo getPhotoThumb() {
		return photoThumb;
	}

	public void setPhotoThumb(Photo photoThumb) {
		this.photoThumb = photoThumb;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try{
			if(this.uid!=null)
				json.put("uid",this.uid);
			if(this.mime!=null)
				json.put("mime",this.mime);
			if(this.filePath!=null)
				json.put("filePath",this.filePath);
			if(this.photoThumb!=null)
				json.put("photoThumb",this.photoThumb.toJson());
			// Only a positive date is written, so a date of 0 is left out and still reads back as
			// 0.
			if(this.date>0)
				json.put("date",this.date);
			// active and raw are always written, unlike the nullable fields above.
			json.put("active", active ? 1 : 0);

			json.put("raw", this.raw);
		}catch(Exception e){
			// A failing put is only logged, and the keys added before it are still returned.
			Log.e("FAKETIME:Video", e.getMessage());
		}
		return json;
	}

	@Override
	protected Video clone() throws CloneNotSupportedException {
		// Builds a fresh Video field by field instead of calling super.clone(), and copies the
		// thumbnail with Photo.clone() rather than sharing it.
		Video clonnedVideo = new Video();
		clonnedVideo.uid = uid == null? null: new String(uid);
		clonnedVideo.mime = mime == null? null: new String(mime);
		clonnedVideo.filePath = filePath == null? null: new String(filePath);
		clonnedVideo.photoThumb = photoThumb == null? null: photoThumb.clone();
		clonnedVideo.date = date;
		clonnedVideo.active = active;
		clonnedVideo.raw = raw;
		return clonnedVideo;
	}

}
