public abstract class UpdateItem extends UserHolder {
  private long timestamp;

  /**
   * All four numeric strings must parse as long, or NumberFormatException is thrown. timestamp is
   * set before createItems reads it, and createItems must set the details used below.
   */
  protected UpdateItem(String sn, String event, String userId, String userName, String details, String update) {
    super();
    timestamp = Long.parseLong(sn);
    long eId = Long.parseLong(event);
    long userIdLong = Long.parseLong(userId);
    long timeSeen = Long.parseLong(details);
    loadUser(eId, userIdLong, userName);
    getUser().requestImage();
    createItems();
    getDetails().setTimestamp(timeSeen);
    getDetails().setBody(update);
    getDetails().actionLabel = "View";
  }

  public long getTimestamp() {
    return timestamp;
  }

  protected void createItems() {
    setDetails(new CommentItem(getTimestamp(), getUser(), this));
  }
}
