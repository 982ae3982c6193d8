/*
 * Serializable call log entry holding a uid, the contact's number, id and name, and a time string.
 */
package net.elnovik.faketime.dao;

import java.io.Serializable;

public class CallLog implements Serializable{
	private static final long serialVersionUID = 2085003373764552937L;
	public String uid;	
	public String contactNumber;
	public String contactID;
	public String contactName;	
	public String time;

	
}
