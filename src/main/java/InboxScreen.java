/*
 * Keeps the inbox list: one row per conversation, a map from user id to its ChatScreen, and a
 * pending list of chats with unread messages that drives the tab badge. Rows are saved to and
 * restored from the record store, and loadInbox must run before saveInbox because it opens the
 * store that saveInbox writes and then closes. New messages arrive through updateMessage, which
 * moves the row into place by timestamp. For users not known locally, getConversation asks the
 * server, and the reply comes back through onUserEvent.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Item 0 is always the write button. Items 1 onwards are ChosenItem rows, sorted by timestamp with
 * the highest first.
 */
public class InboxScreen extends OverlayScreen implements ItemActionListener, Refreshable, PickerListener {
  private ImageLabelItem writeButton;
  /**
   * Keys are Long user ids; addConversation puts the chat here and adds its row in one step.
   */
  private Hashtable conversations;
  /**
   * Chats with unread messages, one entry each; every change to it is made while holding its lock,
   * and hasBadge reads whether it is empty.
   */
  private Vector pendingList;
  private RecordStorage store;

  public InboxScreen() {
    super("Inbox", true, false);
    addTab(this);
    conversations = new Hashtable();
    pendingList = new Vector();
    writeButton = new ImageLabelItem("Write message", ImageBank.speechBubble, (byte) 1, this);
    writeButton.actionLabel = "Write";
    writeButton.setShowTrailingIcon(true);
    addItem(writeButton);
    // Stays set until onListLoaded clears it.
    isLocked = true;
    RefreshTask.addUpdatable(this);

    registerName("UM");
  }

  protected void paintBackground(Graphics g) {
    super.paintBackground(g);
    // One item means only the write button is left.
    if (size() == 1) {
      paintText(g, "You have no Messages.\n\nClick Write Message to send a message.");
    }
  }

  public void saveInbox() {
    // Starts with 4 bytes for the row count.
    int sizeNeeded = 4;
    int rows = 0;

    try {
      for (int i = size()-1; i > 0; i--) {
        ChosenItem row = (ChosenItem) getItemAt(i);
        // A row with no message yet (a chat opened but not written in) has nothing to keep.
        if (row.getChosen() == null) continue;
        rows++;
        sizeNeeded += 8; // user id
        sizeNeeded += 8; // msg id
        sizeNeeded += 8; // timestamp
        // One byte each for side and icon index, then 4 for the text length, then the UTF-8 bytes.
        // A row with the text "hi" takes 8+8+8+1+1+4+2 = 32 bytes.
        sizeNeeded++;
        sizeNeeded++;
        sizeNeeded += 4;
        sizeNeeded += row.getValueText().getBytes("UTF-8").length;
      }
    } catch (UnsupportedEncodingException e) {
    }

    ByteStream str = new ByteStream(sizeNeeded);
    // The count leaves out the write button at index 0 and the rows with no message.
    str.writeInt(rows);

    // Rows are written from last to first. Order doesn't matter on load, because updateMessage
    // re-sorts by timestamp.
    for (int i = size()-1; i > 0; i--) {
      ChosenItem row = (ChosenItem) getItemAt(i);
      if (row.getChosen() == null) continue;
      str.writeLong(row.getOwner().getUserId());
      str.writeLong(row.getChosen().getMessageId());
      str.writeLong(row.getChosen().getTimestamp());
      str.writeByte(row.getChosen().getSide());
      str.writeByte(row.getChosen().getIconIndex());
      byte[] bts;
      try {
        bts = row.getValueText().getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        bts = row.getValueText().getBytes();
      }
      str.writeInt(bts.length);
      str.writeBytes(bts, 0, bts.length);
    }

    // The store is closed here, so another save needs loadInbox to reopen it first.
    store.putBytes("data", str.getBytes());
    store.close();
  }

  public void loadInbox() {
    store = RecordStorage.openStore("fd-m", true);
    ByteStream str = new ByteStream(store.getBytes("data"));
    // Nothing saved: returns with the store still open.
    if (str.getBytes() == null || str.getBytes().length == 0) return;
    int size = str.readInt();
    try {
      for (int i = 0; i < size; i++) {
        // Reads the fields in the order saveInbox writes them; the third long is the timestamp.
        long pid = str.readLong();
        long mid = str.readLong();
        long cid = str.readLong();
        byte side = str.readByte();
        byte iconIndex = str.readByte();
        int bytesSize = str.readInt();
        byte[] bts = str.readBytes(bytesSize);
        String text = new String(bts, "UTF-8");
        // Makes the row first so updateMessage can find it; for a user not known locally no row
        // exists yet, so updateMessage drops that message.
        getConversation(pid, true);
        MessageBubble mb = new MessageBubble(text, mid, cid, side, iconIndex);
        // With forceUpdate false, an older saved message can't replace a newer one.
        updateMessage(pid, mb, text, false);
      }
    } catch (UnsupportedEncodingException e) {
    }
  }

  public void onListLoaded() {
    isLocked = false;
    repaint();
  }

  private ChatScreen addConversation(Photo photo) {
    ChatScreen chat = new ChatScreen(photo);
    conversations.put(new Long(photo.getUserId()), chat);
    addItem(new ChosenItem(photo, this));
    repaint();
    return chat;
  }

  /**
   * Looks up the chat, then a friend, then a photo by id; when none matches it sends a request to
   * the server and returns null, as it also does when create is false.
   */
  public ChatScreen getConversation(long userId, boolean create) {
    ChatScreen chat = (ChatScreen)conversations.get(new Long(userId));
    if (chat == null) {
      if (!create) return null;

      FriendUser cont = FriendUser.findFriend(userId);
      if (cont != null) {
        return addConversation(cont);
      }

      Photo p = Photo.findById(userId);
      if (p != null) {
        return addConversation(p);
      }

      // we don't know this contact, must obtain details from server
      Main.connection.sendTriple("GUII", "CS", String.valueOf(userId));
    }
    return chat;
  }

  public void onUserEvent(String action, Photo photo) {
    if (action.equals("CS")) {
      ChatScreen chat = addConversation(photo);
      chat.requestHistory(15);
    }
  }

  public synchronized void updateMessage(long userId, MessageBubble mb, String text, boolean forceUpdate) {
    ChosenItem row = findRow(userId);
    if (row == null) return;
    // A message with a lower timestamp than the row's current one doesn't replace it unless
    // forceUpdate is set. An equal timestamp does replace it.
    if (!forceUpdate && row.getChosen() != null && row.getChosen().getTimestamp() > mb.getTimestamp()) return;

    // Remembers whether the row had focus so the selection can follow it to its new place.
    boolean shouldHighlight = getCurrentItem() == row;

    row.setPlaceholder(null);
    row.setChosen(mb);
    row.setSubtitle(text);

    removeItem(row, true);

    // Inserts before the first row whose timestamp is not higher, which keeps the order descending.
    // Rows with no message count as oldest.
    for (int i = 1; i < size(); i++) {
      ChosenItem crow = (ChosenItem) getItemAt(i);

      // Example: rows with timestamps 50, 30 and none, and a new timestamp of 30: index 1 is
      // skipped, and the row goes in at index 2, ahead of the other 30.
      if (crow.getChosen() != null && crow.getChosen().getTimestamp() > row.getChosen().getTimestamp()) continue;

      insertItem(row, i);
      if (shouldHighlight) {
        selectIndex(i);
      } else {
        repaint();
      }
      return;
    }

    // Reached when every other row is newer, or no other row is left.
    addItem(row);
    if (shouldHighlight) {
      scrollToItem(row);
    } else {
      repaint();
    }
  }

  public void setWriting(long userId, boolean writing) {
    ChosenItem row = findRow(userId);
    if (row == null) return;

    // Writing and loading share one placeholder, so the last call wins, and updateMessage clears
    // it.
    row.setPlaceholder(writing ? "Writing..." : null);
    repaint();
  }

  public void setLoading(long userId, boolean loading) {
    ChosenItem row = findRow(userId);
    if (row == null) return;

    row.setPlaceholder(loading ? "Loading..." : null);
    repaint();
  }

  private ChosenItem findRow(long userId) {
    // Starts at 1 to skip the write button and returns the first match.
    for (int i = 1; i < size(); i++) {
      ChosenItem row = (ChosenItem) getItemAt(i);
      if (row.getOwner().getUserId() == userId) {
        return row;
      }
    }
    return null;
  }

  public void selectRow(Photo photo) {
    // skip first
    for (int i = 1; i < size(); i++) {
      // Matches the row's owner by reference, not by user id.
      if (((ChosenItem)getItemAt(i)).getOwner() == photo) {
        selectIndex(i);
        return;
      }
    }
  }

  public void removeConversation(long userId) {
    ChosenItem row = findRow(userId);
    if (row != null) {
      removeItem(row, true);
    }

    // Row and chat are removed separately, since either can be missing.
    ChatScreen cs = (ChatScreen)conversations.get(new Long(userId));
    if (cs != null) {
      synchronized (pendingList) {
        pendingList.removeElement(cs);
      }
      conversations.remove(new Long(userId));
    }
    repaint();
  }

  public void markUnread(ChatScreen chat) {
    synchronized (pendingList) {
      if (!pendingList.contains(chat)) {
        pendingList.addElement(chat);
      }
    }
    ChosenItem row = findRow(chat.getUser().getUserId());
    // With no row, the chat still stays in pendingList, so the badge shows.
    if (row == null) return;

    // The unread flag marks the row; onItemAction clears it. The scene shown, on any
    // tab, is repainted so its tab bar shows the Inbox badge.
    row.setUnread(true);
    GameScreen.refreshScene();

    if (Main.session.alertNewMessage) {
      Assets.play((byte) 0);
      Main.vibrate();
    }
  }

  protected boolean hasBadge() {
    return !pendingList.isEmpty();
  }

  public void onItemAction(Item i) {
    if (i == writeButton) {
      Main.searchScreen.show(this);
      return;
    }

    if (i instanceof ChosenItem) {
      ChosenItem row = (ChosenItem) i;
      ChatScreen chat = getConversation(row.getOwner().getUserId(), true);
      synchronized (pendingList) {
        // Once no chat is left pending, hasBadge turns false.
        pendingList.removeElement(chat);
      }
      chat.open(false);
      row.setUnread(false);
    }
  }

  public void onSelected(long userId) {
    ChatScreen chat = getConversation(userId, true);
    chat.open(true);
  }

  public void onDismissed() {
  }

  /**
   * Calls retryStalePending on every chat on each refresh tick.
   */
  public void refresh() {
    Enumeration en = conversations.elements();
    while (en.hasMoreElements()) {
      ChatScreen cs = (ChatScreen) en.nextElement();
      cs.retryStalePending();
    }
  }
}
