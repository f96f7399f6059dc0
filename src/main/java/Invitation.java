/**
 * Notification that carries the ids needed to open a commented update: the update owner, the
 * update and the comment, each parsed from a string in the constructor. The context codes PIU, SIU
 * and LIU each switch the details avatar to the shared portrait image. Activating it hands the
 * invitation to the comments form, which uses these ids to request the update and mark the
 * comment.
 */
public class Invitation extends Notification {

	//::::::: DATA STRUCTURE ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private long updateOwnerId;
	private long commentedUpdateId;
	private long commentId;
	
	//::::::: CONSTRUCTOR ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public Invitation(String notificationId, String userId, String imageId, String name,
			String timestamp, String text, String updateOwnerId, String commentedUpdateId, String contextCode, String commentId) {
		super(notificationId, userId, imageId, name, timestamp, text);
		// Long.parseLong throws NumberFormatException on any non-numeric id, so the notification
		// is then never built.
		this.updateOwnerId = Long.parseLong(updateOwnerId);
		this.commentedUpdateId = Long.parseLong(commentedUpdateId);
		this.commentId = Long.parseLong(commentId);
		if (contextCode.equals("PIU") || contextCode.equals("SIU")) {
			getDetails().setAvatar(ImageBank.portrait);
		} else {
			if (contextCode.equals("LIU")) getDetails().setAvatar(ImageBank.portrait);
		}
	}

	//::::::: INSTANCE METHODS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	
	public long getUpdateOwnerId() { return updateOwnerId; }
	
	public long getCommentedUpdateId() { return commentedUpdateId; }
	
	public long getCommentId() { return commentId; }
	
	//::::::: INTERFACE IMPLEMENTATIONS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public void onItemAction(Item item) {
		// The whole invitation is handed to commentsForm.
		Main.commentsForm.openComment(this);
	}
	
}
