/**
 * Numeric fields are parsed in the constructor, and a non-numeric value throws
 * NumberFormatException.
 */
public class FriendInvitation extends UpdateItem {

	private long firstId;
	private long secondId;
	private long timeStamp;
	
	public FriendInvitation(String typeCode, String userId, String time, String text, String imageId,
			String contactId, String parentUserId, String groupId, String contextCode, String timeStamp, String parentId) {
		super(typeCode, userId, time, text, imageId, parentId);
		this.firstId = Long.parseLong(contactId);
		this.secondId = Long.parseLong(groupId);
		this.timeStamp = Long.parseLong(timeStamp);
		((ReplyBubble) getDetails()).layoutQuote(text, parentUserId);
		// PIU, SIU and LIU get the portrait icon. Other codes keep the default.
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
		setDetails(new ReplyBubble(getTimestamp(), getUser(), this));
	}

	public long getFirstId() { return firstId; }
	
	public long getSecondId() { return secondId; }
	
	public long getTimeStamp() { return timeStamp; }
	
	public void onItemAction(Item item) {
		Main.commentsForm.addUserEntry(this);
	}
	
}
