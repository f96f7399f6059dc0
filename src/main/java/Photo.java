import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Photos are shared through a static cache keyed by photoId. The cache is filled only by create.
 */
public class Photo implements ImageListener {

	//::::::: INSTANCE FIELDS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	protected long photoId;
	private long imageId;
	protected String title;
	protected Image image;
	protected short status;
	private boolean uploadPending;
	private long timestamp;
	
	//::::::: CLASS FIELDS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private static Vector cache = new Vector();
	 
	//::::::: CONSTRUCTORS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	protected Photo(long photoId, long imageId, String title) {
		this.photoId = photoId;
		this.imageId = imageId;
		this.title = title;
		uploadPending = false;
		// -1 marks status and timestamp as not yet set.
		status = -1;
		timestamp = -1;
	}
	
	//::::::: INSTANCE METHODS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public long getPhotoId() { return photoId; }

	public String getDisplayTitle() { return TextUtil.firstWord(getTitle()); }

	public String getTitle() { return title; }

	public short getStatus() { return status; }

	public void setStatus(short status) {
		// Setting the same status leaves uploadPending untouched.
		if (status == this.status) return;
		this.status = status;
		uploadPending = false;
	}
	
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	
	public long getTimestamp() { return timestamp; }

	protected void sendUpload() {
		// Only one UPG command is sent until the status changes.
		if (!uploadPending) {
			Main.connection.sendPair("UPG", String.valueOf(photoId));
			uploadPending = true;
		}
	}

	public final long getImageId() { return imageId; }

	public final Image getImage() {
		// The loaded image is kept. A null result means the next call loads again.
		if (image == null) image = ImageLoader.load(imageId, 'P');
		return image;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
		// Dropping the image makes the next getImage load the new id.
		image = null;
	}

	public void requestImage() {
		if (image == null) ImageLoader.load(imageId, 'P', 'T', true, this);
	}
	 
	//::::::: INTERFACE IMPLEMENTATIONS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public void onProgress(long imageId, char prefix, short read, short total) {}

	public void onImageLoaded(long imageId, Image image, char prefix) {
		// Callbacks for another id or prefix are ignored, for example after setImageId has changed
		// the id.
		if (imageId == this.imageId && prefix == 'P') {
			this.image = image;
			GameScreen.refreshScene();
		}
	}	
	 
	//::::::: CLASS METHODS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static Photo create(long photoId, long imageId, String title) {
		Photo photo = findById(photoId);
		if (photo != null) return photo;
		// An existing entry is returned as is. Its imageId and title are not updated.
		photo = new Photo(photoId, imageId, title);
		cache.addElement(photo);
		return photo;		
	}
	
	public static Photo findById(long photoId) {
		for (int i = 0; i < cache.size(); i++) {
			Photo photo = (Photo) cache.elementAt(i);
			if (photo.getPhotoId() == photoId) return photo;	
		} return null;
	}
	
	protected static void removeById(long photoId) {
		for (int i = 0; i < cache.size(); i++) {
			Photo photo = (Photo) cache.elementAt(i);
			if (photo.getPhotoId() == photoId) { 
				// Ids are unique in the cache, so the first match is the only one.
				cache.removeElementAt(i);
				return;
			}
		}
	}
}
