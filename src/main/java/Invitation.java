/**
 * Ids and the timestamp are parsed eagerly. A non-numeric value throws NumberFormatException from
 * the constructor.
 */
public class Invitation extends Notification {

	//::::::: DATA STRUCTURE ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private long firstId;
	private long secondId;
	private long timeStamp;
	
	//::::::: CONSTRUCTOR ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public Invitation(String typeCode, String userId, String time, String tagline,
			String imageId, String date, String contactId, String groupId, String contextCode, String timeStamp) {
		super(typeCode, userId, time, tagline, imageId, date);
		this.firstId = Long.parseLong(contactId);
		this.secondId = Long.parseLong(groupId);
		this.timeStamp = Long.parseLong(timeStamp);
		// PIU, SIU and LIU all get the portrait icon. Other codes keep the default icon.
		if (contextCode.equals("PIU") || contextCode.equals("SIU")) {
			getDetails().setAvatar(ImageBank.portrait);
		} else {
			if (contextCode.equals("LIU")) getDetails().setAvatar(ImageBank.portrait);
		}
	}

	//::::::: INSTANCE METHODS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	
	public long getFirstId() { return firstId; }
	
	public long getSecondId() { return secondId; }
	
	public long getTimeStamp() { return timeStamp; }
	
	//::::::: INTERFACE IMPLEMENTATIONS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public void onItemAction(Item item) {
		// The whole invitation is handed to commentsForm.
		Main.commentsForm.addNewEntry(this);
	}
	
}
