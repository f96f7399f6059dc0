/**
 * Feed entry for a comment invitation. It parses the owner, update and comment ids from strings
 * and shows the comment as a quoted reply bubble. createItems supplies the ReplyBubble, which the
 * constructor then lays out with both names. For the PIU, SIU and LIU context codes, the bubble
 * also gets the portrait avatar. Activating the entry opens the comment in the comments form.
 */
public class FriendInvitation extends UpdateItem {

	private long updateOwnerId;
	private long commentedUpdateId;
	private long commentId;
	
	public FriendInvitation(String id, String authorId, String imageId, String authorName, String timestamp,
			String updateOwnerId, String updateOwnerName, String commentedUpdateId, String contextCode, String commentId, String text) {
		super(id, authorId, imageId, authorName, timestamp, text);
		// Long.parseLong throws NumberFormatException on a non-numeric id, and the entry is then
		// never built.
		this.updateOwnerId = Long.parseLong(updateOwnerId);
		this.commentedUpdateId = Long.parseLong(commentedUpdateId);
		this.commentId = Long.parseLong(commentId);
		((ReplyBubble) getDetails()).layoutQuote(authorName, updateOwnerName);
		if (contextCode.equals("PIU") || contextCode.equals("SIU")) {
			getDetails().setAvatar(ImageBank.portrait);
		} else {
			if (contextCode.equals("LIU")) getDetails().setAvatar(ImageBank.portrait);
		}
	}
	
	/**
	 * The content must be a ReplyBubble, because the constructor casts getDetails() to one.
	 */
	protected void createItems() {
		setDetails(new ReplyBubble(getUpdateId(), getUser(), this));
	}

	public long getUpdateOwnerId() { return updateOwnerId; }
	
	public long getCommentedUpdateId() { return commentedUpdateId; }
	
	public long getCommentId() { return commentId; }
	
	public void onItemAction(Item item) {
		Main.commentsForm.openComment(this);
	}
	
}
