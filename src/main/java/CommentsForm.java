/*
 * Overlay screen that lists the comments on one post: the add button is at index 0, the post's
 * details at index 1, and comments follow as they arrive. loadComments resets the screen under a
 * freshly registered name, locks it and sends a load request. The replies come back through
 * onCommentReceived, once per comment, and then onCommentsLoaded, which unlocks the screen and
 * picks the first selection. openComment records which comment to highlight and requests its
 * update. Writing a comment goes through the message composer, whose text is sent as a new
 * comment.
 */
import java.util.Hashtable;

public class CommentsForm extends OverlayScreen implements ItemActionListener, InputResultListener {

	//::::::: INSTANCE FIELDS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private ImageLabelItem addButton;
	/**
	 * Maps author id to one Friend, so repeat authors in a thread share an object; a new map is
	 * made on each loadComments.
	 */
	private Hashtable authors;
	private UpdateItem post;
	private long replyToId;
	private ProfileItem replyTarget;
	private InfoBox emptyLabel;
	private int sectionCounter;

	//::::::: CONSTRUCTOR ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public CommentsForm() {
		super("Comments", true, false);
		addButton = new ImageLabelItem("Add a comment", ImageBank.speechBubble, (byte) 1, this);
		addButton.actionLabel = "Write";
		emptyLabel = new InfoBox("There are no comments yet.", this);
	}
	
	//::::::: INSTANCE METHODS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private void setReplyToId(long replyToId) {
		this.replyToId = replyToId;
		replyTarget = null;
	}

	public void loadComments(UpdateItem post) {
		this.post = post;
		authors = new Hashtable();
		clear();
		// The shared sectionCounter keeps each registered name unique, for example C0, then CU1,
		// then C2.
		registerName("C" + (sectionCounter++));
		isLocked = true;
		addItem(addButton);
		addItem(post.getDetails());
		show((byte) 1);
		Main.connection.sendQuad("UUCLG", getScreenName(),
			String.valueOf(post.getUser().getUserId()), String.valueOf(post.getUpdateId()));
	}

	public void openComment(FriendInvitation invite) {
		setReplyToId(invite.getCommentId());
		registerName("CU" + (sectionCounter++));
		Main.connection.sendQuad("UUG", getScreenName(), String.valueOf(invite.getUpdateOwnerId()), String.valueOf(invite.getCommentedUpdateId()));
	}

	public void openComment(Invitation invite) {
		setReplyToId(invite.getCommentId());
		registerName("CN" + (sectionCounter++));
		Main.connection.sendQuad("UUG", getScreenName(), String.valueOf(invite.getUpdateOwnerId()), String.valueOf(invite.getCommentedUpdateId()));
	}

	public void openEntry(UpdateItem post) {
		if (post instanceof ListItem) {
			Main.photoUpdateScreen.setThread((ListItem) post);
		} else loadComments(post);
	}

	public void onCommentReceived(long userId, long uploadId, long replyToId, long authorId, long imageId,
			String authorName, long timestamp, String text, boolean isNew) {

		// Drops comments that belong to any post other than the one loaded.
		if (post == null || post.getUser().getUserId() != userId || post.getUpdateId() != uploadId) return;
		// emptyLabel sits at index 2 when the last load found no comments, so the first comment to
		// arrive removes it.
		if (getItemAt(2) instanceof InfoBox) {
			removeItem(emptyLabel, true);
		}
		Friend author = (Friend) authors.get(new Long(authorId));
		if (author == null) {
			author = new Friend(authorId, imageId, authorName);
			authors.put(new Long(authorId), author);
		}
		ProfileItem comment = new ProfileItem(author.getTitle(), timestamp, text, author);
		addItem(comment);
		// The user's own new comment is scrolled to at once; otherwise a comment whose replyToId
		// matches becomes the target that onCommentsLoaded scrolls to.
		if (isNew && Main.session.getUserId() == authorId) {
			scrollToItem(comment);
		} else if (replyToId == this.replyToId) {
			replyTarget = comment;
		} if (isNew) repaint();
	}

	public void onCommentsLoaded(long userId, long uploadId) {
		// Only the add button and the post details are present, so no comment arrived.
		if (size() == 2) addItem(emptyLabel);
		isLocked = false;
		// replyToId is -1 after onBack and is set by openComment; a positive id scrolls to the
		// matching comment, and otherwise selection goes to the post details.
		if (replyToId > 0) {
			scrollToItem(replyTarget);
		} else selectIndex(1);
		repaint();
	}

	protected void onBack() {
		// Resetting replyToId stops a later plain loadComments from scrolling to an old reply
		// target.
		setReplyToId(-1);
		super.onBack();
	}

	public void onItemAction(Item item) {
		Main.messageComposer.show("Write", this, this, 160);
	}

	public void onCancel(Object data) {}

	public void onResult(Object data, String query) {
		// Posts the composer's text as a comment, addressed by the current post's owner id and
		// update id.
		Main.connection.sendQuad("UUC", String.valueOf(post.getUser().getUserId()), 
			String.valueOf(post.getUpdateId()), query);
	}

}
