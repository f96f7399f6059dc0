/**
 * An update with only a text body, e.g. a shared thought (TU). The record's last field is the
 * comment count.
 */
public class Record2 extends UpdateItem {

    public Record2(String id, String authorId, String imageId, String authorName, String timestamp,
            String text, String comments) {
        super(id, authorId, imageId, authorName, timestamp, text);
        getDetails().setCommentCount(Integer.parseInt(comments));
    }

    public void onItemAction(Item item) {
        Main.commentsForm.openEntry(this);
    }
}
