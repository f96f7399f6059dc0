/*
 * Per-user record of display name, profile image, presence status and timestamp, deduplicated by
 * user id through a static cache. create returns the cached entry for a user when one exists and
 * otherwise stores a new one. The image is fetched lazily: getImage checks the loader's cache,
 * requestImage starts a load, and onImageLoaded keeps a matching 'P' image and refreshes the
 * scene. requestPresence sends at most one request until setStatus records a changed status.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Photos are shared through a static cache keyed by userId. The cache is filled only by create.
 */
public class Photo implements ImageListener {

	//::::::: INSTANCE FIELDS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	protected long userId;
	private long imageId;
	protected String title;
	protected Image image;
	/**
	 * Holds -1 until a status arrives; setStatus compares new values against it.
	 */
	protected short status;
	private boolean presenceRequested;
	private long timestamp;
	
	//::::::: CLASS FIELDS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private static Vector cache = new Vector();
	 
	//::::::: CONSTRUCTORS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	protected Photo(long userId, long imageId, String title) {
		this.userId = userId;
		this.imageId = imageId;
		this.title = title;
		presenceRequested = false;
		status = -1;
		timestamp = -1;
	}
	
	//::::::: INSTANCE METHODS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public long getUserId() { return userId; }

	public String getDisplayTitle() { return TextUtil.firstWord(getTitle()); }

	public String getTitle() { return title; }

	public short getStatus() { return status; }

	public void setStatus(short status) {
		// Setting the same status leaves presenceRequested untouched.
		if (status == this.status) return;
		this.status = status;
		presenceRequested = false;
	}
	
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	
	public long getTimestamp() { return timestamp; }

	/**
	 * presenceRequested stays true until setStatus sees a different status, so repeated calls send
	 * a single UPG request.
	 */
	protected void requestPresence() {
		if (!presenceRequested) {
			Main.connection.sendPair("UPG", String.valueOf(userId));
			presenceRequested = true;
		}
	}

	public final long getImageId() { return imageId; }

	public final Image getImage() {
		// The loaded image is kept. A null result means the next call looks again.
		if (image == null) image = ImageLoader.getCached(imageId, 'P');
		return image;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
		// Dropping the image makes getImage and requestImage fetch the new id.
		image = null;
	}

	public void requestImage() {
		if (image == null) ImageLoader.load(imageId, 'P', 'T', true, this);
	}
	 
	//::::::: INTERFACE IMPLEMENTATIONS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public void onProgress(long imageId, char prefix, short read, short total) {}

	public void onImageLoaded(long imageId, Image image, char prefix) {
		// Ignores callbacks for an older id after setImageId, and callbacks with any other prefix.
		if (imageId == this.imageId && prefix == 'P') {
			this.image = image;
			GameScreen.refreshScene();
		}
	}	
	 
	//::::::: CLASS METHODS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static Photo create(long userId, long imageId, String title) {
		// Lookup is by userId only, so an existing entry keeps its old imageId and title even when
		// different ones are passed.
		Photo photo = findById(userId);
		if (photo != null) return photo;
		photo = new Photo(userId, imageId, title);
		cache.addElement(photo);
		return photo;		
	}
	
	public static Photo findById(long userId) {
		// Linear scan, so its cost grows with the number of cached users.
		for (int i = 0; i < cache.size(); i++) {
			Photo photo = (Photo) cache.elementAt(i);
			if (photo.getUserId() == userId) return photo;	
		} return null;
	}
	
	protected static void removeById(long userId) {
		for (int i = 0; i < cache.size(); i++) {
			Photo photo = (Photo) cache.elementAt(i);
			if (photo.getUserId() == userId) { 
				// Removes only the first match; create never stores two entries with the same
				// userId.
				cache.removeElementAt(i);
				return;
			}
		}
	}
}
