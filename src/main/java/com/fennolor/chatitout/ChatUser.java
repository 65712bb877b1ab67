/*
 * Wraps an FTIMUser and adds an unread-message flag of its own, while id, display name and photo
 * calls go straight through to the wrapped user.
 */
package com.fennolor.chatitout;

import android.graphics.Bitmap;

import hk.gartano.android.FTIMUser;

public class ChatUser {
	
	private FTIMUser user;
	/**
	 * Starts false; the list screens set and clear it to mark users with unread chat messages, and
	 * it lives only in this wrapper, not in the wrapped user.
	 */
	private boolean hasMessage;
	
	public ChatUser(FTIMUser fUser)
	{
		user=fUser;
		hasMessage=false;
	}
	public FTIMUser getUser() {
		return user;
	}
	public void setUser(FTIMUser newUser) {
		this.user = newUser;
	}
	public boolean getHasMessage() {
		return hasMessage;
	}
	public void setHasMessage(boolean newHasMessage) {
		this.hasMessage = newHasMessage;
	}
	
	public String getId()
	{
		return user.getId();
	}
	
	public String getDisplayName()
	{
		return user.getDisplayName();
	}
	public void setPhoto(Bitmap photo)
	{
		user.setPhoto(photo);
	}
	
	public Bitmap getPhoto()
	{
		return user.getPhoto();
	}

}
