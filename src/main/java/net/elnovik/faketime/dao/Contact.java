/*
 * Models a contact with its name, number, theme, photos, videos, source and timestamps, stored as
 * one JSON document plus separate database columns. toJson writes the JSON form, and the private
 * JSON constructors read it back. The Cursor constructor parses the "contact" column, then takes
 * active, dates and source from their own columns. compareTo orders contacts by name for list
 * sorting, equals compares uids, and clone copies each field into a new Contact, cloning every
 * photo and video.
 */
package net.elnovik.faketime.dao;

import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.elnovik.faketime.persist.DataStore.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Comparable<Contact>, Serializable, Cloneable {
	public final static String DEFAULT_THEME_APP = "Messenger";
	private static final long serialVersionUID = -3872543063358256541L;
	private String uid;
	private String name;
	private String number;
	private String themeApp;
	private List<Photo> listPhoto;
	private List<Video> listVideo;
	private Source source;
	private boolean active;
	private long created;
	private long updated;	
	private int count;

	public Contact() { 
		// Both lists start empty, and no method sets them to null afterwards, so toJson and the
		// list methods can iterate them directly.
		setThemeApp(DEFAULT_THEME_APP);
		this.listVideo = new ArrayList<Video>();
		this.listPhoto = new ArrayList<Photo>();
	}
	
	private Contact(String json) throws JSONException{
		this(new JSONObject(json));				
	}
	
	private Contact(JSONObject json) throws JSONException{
		this();				
		// A JSON "active" key is rejected because the flag lives only in the database column;
		// toJson never writes it, and the Cursor constructor sets it after parsing.
		if(!json.isNull("active"))
			throw new IllegalArgumentException("not allow 'ative' here");
				
		if(!json.isNull("uid"))
			setUid(json.getString("uid"));

		if(!json.isNull("name"))
			setName(json.getString("name"));
	
		if(!json.isNull("number"))
			setNumber(json.getString("number"));
		
		if(!json.isNull("source"))
			setSource(json.getString("source"));
		
		if(!json.isNull("updated"))
			setUpdated(json.getLong("updated"));
		
		if(!json.isNull("count"))
			setCount(json.getInt("count"));
		
		if(!json.isNull("created"))
			setCreated(json.getLong("created"));
		
		if(!json.isNull("video")){
			JSONArray jsonArray = json.getJSONArray("video");
			for(int i = 0;i<jsonArray.length();i++)
				addVideo(new Video(jsonArray.getJSONObject(i)));
		}
		
		if(!json.isNull("themeApp"))
			setThemeApp(json.getString("themeApp"));
		else
			setThemeApp(DEFAULT_THEME_APP);

		if(!json.isNull("photo")){
			JSONArray jsonArray = json.getJSONArray("photo");
			for(int i = 0;i<jsonArray.length();i++)
				addPhoto(new Photo(jsonArray.getJSONObject(i)));
		}
	}
	
	/**
	 * Parses the JSON in the contact column first. The column values then win for active and
	 * source, while created and updated keep whichever value is larger. For example, a JSON
	 * created of 100 with a column value of 250 gives 250, and a column value of 0 keeps 100.
	 */
	public Contact(Cursor c) throws JSONException, IOException{
			this(c.getString(c.getColumnIndex("contact")));
		try {
			setActive(c.getInt(c.getColumnIndex("active")) == 1);
			
			long created = c.getLong(c.getColumnIndex("created_date"));
			if(created > getCreated()) setCreated(created);
			long updated = c.getLong(c.getColumnIndex("updated_date"));
			if(updated > getUpdated()) setUpdated(updated);
			
			String source = c.getString(c.getColumnIndex("source"));
			setSource(source);	
		} catch (Exception e) {
			Log.e("FACEBOOK", "create contact " + c + e.getMessage(), e);
			// Any column error is logged and rethrown as an IOException, so callers handle a
			// single checked type.
			throw new IOException(e);
		}					
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setNumber(String number) {		
		this.number = number;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setThemeApp(String themeApp){
		this.themeApp = themeApp;
	}
	
	public void setThemeApp(AppTheme appTheme){		
		setThemeApp(appTheme.title);
	}
	
	public String getThemeApp(){
		return themeApp;
	}
	
	public void addPhoto(Photo photo){
		if(listPhoto == null)
			listPhoto = new ArrayList<Photo>();
		// Duplicates are skipped through contains; Photo does not override equals, so only the
		// same Photo object counts as a duplicate.
		if(!listPhoto.contains(photo))
			listPhoto.add(photo);		
	}
	
	public List<Photo> getPhotos(){
		return listPhoto;
	}

	public int sizePhoto(){
		return listPhoto == null ? 0: listPhoto.size();
	}
	
	public void addVideo(Video video){
		if(listVideo == null)
			listVideo = new ArrayList<Video>();
		if(!listVideo.contains(video))
			listVideo.add(video);
	}

	public void removeVideo(Video video){
			listVideo.remove(video);
	}
	
	/**
	 * Empties the list; it is never left null, so toJson and getActivePhoto still work.
	 */
	public void removeAllPhoto(){
		listPhoto.clear();
	}
	
	public void removeAllVideo(){
		listVideo.clear();
	}
	
	public List<Video> getVideos(){
		return listVideo;
	}
		
	public int sizeVideo(){
		return listVideo == null ? 0: listVideo.size();
	}
	
	/**
	 * Matches the enum's toString for asset, drm or user; any other string, including null, throws
	 * IllegalArgumentException.
	 */
	public void setSource(String source){
		if(Source.asset.toString().equals(source))
			setSource(Source.asset);				
		else if(Source.drm.toString().equals(source))
			setSource(Source.drm);
		else if(Source.user.toString().equals(source))
			setSource(Source.user);
		else
			throw new IllegalArgumentException("no source");
	}
	
	public void setSource(Source source) {
		this.source = source;
	}
	

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public Source getSource() {
		return this.source;
	}
	
	public void setCreated(long created) {
		this.created = created;
	}
	
	public long getCreated() {
		return this.created;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}
	
	public long getUpdated() {
		return this.updated;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public int getCount() {
		return this.count;
	}
	
	/**
	 * Returns the first active photo; if none is active it returns the last photo, and null for an
	 * empty list. For example, A (inactive), B (active), C gives B, while A and C both inactive
	 * gives C.
	 */
	public Photo getActivePhoto(){
		Photo actPhoto = null;
		for(Photo photo:listPhoto){
			actPhoto = photo;
			if(photo.isActive()){				
				break;
			}			
		}
		
		return actPhoto;
	}

	/**
	 * Follows the same rule as getActivePhoto for videos: the first active one, else the last,
	 * else null.
	 */
	public Video getActiveVideo(){
		
		Video activeVideo = null;
		for(Video video:listVideo){
			activeVideo = video;
			if(video.isActive()){				
				break;
			}			
		}
		
		return activeVideo;		
	}

	@Override
	public int compareTo(Contact another) {
		// Names compare with String.compareTo, which is case-sensitive: "Zed" sorts before "adam".
		// A missing name sorts first, and two missing names are equal.
		if(this.name == null | another.name == null)
			return (another.name == null ? 1 : 0) - (this.name == null ? 1 : 0);		
		return this.name.compareTo(another.name);
	}
	
	/**
	 * Created and updated are written only when positive, and count is always written. The video
	 * and photo arrays are always present, possibly empty. A JSON error is logged and the object
	 * built so far is returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try{
			if(this.uid!=null)
				json.put("uid",this.uid);
			if(this.name!=null)
				json.put("name",this.name);
			if(this.number !=null)
				json.put("number",this.number);
			if(this.source != null)
				json.put("source", this.source.toString());
			json.put("count", this.count);
			if(this.created > 0)
				json.put("created", this.created);
			if(this.updated > 0)
				json.put("updated", this.updated);
			JSONArray jsonArray = new JSONArray();
			for(int i=0;i< listVideo.size();i++)
				jsonArray.put(listVideo.get(i).toJson());
				
			json.put("video", jsonArray);
			
			jsonArray = new JSONArray();
			for(int i=0;i<listPhoto.size();i++)
				jsonArray.put(listPhoto.get(i).toJson());
				
			json.put("photo", jsonArray);
			
			json.put("themeApp", (themeApp == null) ? DEFAULT_THEME_APP : themeApp);
			
			
		}catch(Exception e){
			Log.e("FAKETIME:Contact", e.getMessage());
		}
		return json;
	}	

	@Override
	public boolean equals(Object o) {
		return this.uid.equals(((Contact)o).uid);
	}

	/**
	 * Builds a fresh Contact and copies every field, cloning each photo and video into the copy's
	 * own lists.
	 */
	@Override
	public Contact clone() throws CloneNotSupportedException {		
		Contact clonedContact = new Contact();
		clonedContact.uid = new String(uid);
		clonedContact.name = name == null? null: new String(name);
		clonedContact.number = number == null? null: new String(number);
		clonedContact.source = source;
		clonedContact.active = active;		
		clonedContact.themeApp = themeApp == null? null: new String(themeApp);		
		clonedContact.created = created;
		clonedContact.updated = updated;
		clonedContact.count = count;
		
		for(Photo photo:listPhoto)
			clonedContact.addPhoto(photo.clone());
		
		for(Video video:listVideo)
			clonedContact.addVideo(video.clone());			
		
		return clonedContact;
	}	
	
}
