/*
 * Describes one contact photo by file path, thumbnail path, remote URI, date, active flag and a
 * bundled drawable id. It converts to and from JSON for storage inside a Contact, which calls
 * toJson, the JSON constructor and clone on each of its photos.
 */
package net.elnovik.faketime.dao;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import java.io.Serializable;

import net.elnovik.faketime.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Serializable, Cloneable {

	public static final int MAX_WIDTH = 1600;
	public static final int THUMB_WIDTH = 400;
	public static final String THUMB_PREFIX = "tmb";
	private static final long serialVersionUID = -6607466745025211020L;
	private long date;
	private String fileThumbPath;
	private String remoteUri;
	private String filePath;
	private int raw;
	private boolean active;
	private String uid;
	
	public Photo(){

	}
	
	public Photo(JSONObject json) throws JSONException{
		if(!json.isNull("uid"))
			setUid(json.getString("uid"));
		
		if(!json.isNull("remoteUri"))
			setRemoteUri(json.getString("remoteUri"));
		
		if(!json.isNull("filePath"))
			setFilePath(json.getString("filePath"));
		
		if(!json.isNull("date"))
			setDate(json.getLong("date"));
		
		// Active is stored as the integer 1 or 0, matching toJson.
		if(!json.isNull("active"))
			setActive(json.getInt("active") == 1);
		
		if(!json.isNull("raw"))
			setRaw(json.getInt("raw"));
		
		if(!json.isNull("fileThumbPath"))
			setFilePathThumb(json.getString("fileThumbPath"));
			
	}
	
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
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

	/**
	 * Checks raw against every resource id in R.array.profile_photos; if none matches, raw is
	 * replaced with R.drawable.contact_1 and kept. For example, a photo never given a raw has 0,
	 * which is not a valid resource id, so it becomes contact_1. An array entry without a resource
	 * id also reads as contact_1.
	 */
	public int getRaw(Context context){
		
		boolean exist = false;
		TypedArray typedArray = context.getResources().obtainTypedArray(R.array.profile_photos);
		for(int i =0;i<typedArray.length();i++)
			if(raw == typedArray.getResourceId(i, R.drawable.contact_1))
				exist = true;
		// Recycling hands the TypedArray back to the framework, so it must not be read after this
		// line.
		typedArray.recycle();
		if(!exist)
			raw = R.drawable.contact_1;
				
		return raw;
	}
	
	public void setRaw(int raw) {
		this.raw = raw;
	}

	public void setFilePathThumb(String fileThumbPath) {
		this.fileThumbPath = fileThumbPath;		
	}

	public String getFilePathThumb() {
		return fileThumbPath;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try{
			if(this.uid!=null)
				json.put("uid",this.uid);
			if(this.remoteUri!=null)
				json.put("remoteUri",this.remoteUri);
			if(this.filePath!=null)
				json.put("filePath",this.filePath);
			if(this.fileThumbPath !=null)
				json.put("fileThumbPath",this.fileThumbPath);			
			// Date is left out when not positive, while active (as 1 or 0) and raw are always
			// written; errors are logged and the partial object is returned.
			if(this.date>0)
				json.put("date",this.date);
			json.put("active", active ? 1 : 0);
			
			json.put("raw", this.raw);
		}catch(Exception e){
			Log.e("FAKETIME:Photo", e.getMessage());
		}
		return json;
	}

	/**
	 * Copies every field into a new Photo; the method is protected but still callable from
	 * Contact, which shares the package.
	 */
	@Override
	protected Photo clone() throws CloneNotSupportedException {
		Photo clonnedPhoto = new Photo();
		clonnedPhoto.uid = uid == null? null: new String(uid);
		clonnedPhoto.remoteUri = remoteUri == null? null: new String(remoteUri);
		clonnedPhoto.filePath = filePath == null? null: new String(filePath);
		clonnedPhoto.fileThumbPath = fileThumbPath == null? null: new String(fileThumbPath);
		clonnedPhoto.date = date;
		clonnedPhoto.active = active;
		clonnedPhoto.raw = raw;
		return clonnedPhoto;
	}

}
