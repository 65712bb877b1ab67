/*
 * Holds a user of the IM service: an id and a display name set at construction, plus a photo set
 * later. The id can be replaced through setId, while the name has no setter.
 */
package hk.gartano.android;

import android.graphics.Bitmap;

public class FTIMUser {

	private String id;
	private String displayName;
	/**
	 * Null until setPhoto is called.
	 */
	private Bitmap photo;

	public FTIMUser(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
