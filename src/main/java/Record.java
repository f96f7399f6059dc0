/**
 * A "friend added" update (FAU). After the text come the other user's id and name, which the text
 * already names and which are not shown separately, then the comment count.
 */
public class Record extends UpdateItem {

    public Record(String id, String authorId, String imageId, String authorName, String timestamp,
            String text, String friendId, String friendName, String comments) {
        super(id, authorId, imageId, authorName, timestamp, text);
        getDetails().setCommentCount(Integer.parseInt(comments));
    }

    public void onItemAction(Item item) {
        Main.commentsForm.openEntry(this);
    }
}
