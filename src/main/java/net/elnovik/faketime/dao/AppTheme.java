/*
 * Serializable holder of a theme's title, last-use time and resource ids for its skin, call
 * layouts, button and audio.
 */
package net.elnovik.faketime.dao;

import java.io.Serializable;

public class AppTheme implements Serializable{
	private static final long serialVersionUID = -172246375L;
	public long lastDateTimeUsed;
	public String title;
	public int srcDrawableSkin;
	public int srcLayoutVideo;
	public int srcLayoutVoice;
	public int srcLayoutOnVideoCall;
	public int srcLayoutOnVoiceCall;
	public int srcDrawableButton;
	public int srcAudio;
}
