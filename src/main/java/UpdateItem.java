public abstract class UpdateItem extends UserHolder {
  private long updateId;

  /**
   * All four numeric strings must parse as long, or NumberFormatException is thrown. updateId is
   * set before createItems reads it, and createItems must set the details used below.
   */
  protected UpdateItem(String id, String authorId, String imageId, String authorName, String timestamp, String text) {
    super();
    updateId = Long.parseLong(id);
    long eId = Long.parseLong(authorId);
    long parsedImageId = Long.parseLong(imageId);
    long timeSeen = Long.parseLong(timestamp);
    loadUser(eId, parsedImageId, authorName);
    getUser().requestImage();
    createItems();
    getDetails().setTimestamp(timeSeen);
    getDetails().setBody(text);
    getDetails().actionLabel = "View";
  }

  public long getUpdateId() {
    return updateId;
  }

  protected void createItems() {
    setDetails(new CommentItem(getUpdateId(), getUser(), this));
  }
}
