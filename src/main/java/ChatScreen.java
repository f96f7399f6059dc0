/*
 * Shows one conversation with a Photo user as a scrolling list of MessageBubble and DateSeparator
 * items under an options DropdownMenu, with an optional inline text box painted over the soft-key
 * area. Incoming messages come through receiveMessage: live ones are appended at once, and history
 * is buffered in pendingMessages until flushPendingMessages inserts it by timestamp. Text sent
 * from onResult is appended under a local request id and kept in sentMessages until confirmSent
 * swaps in the server's message id, or retryStalePending marks it as stale. Ids of the user's
 * messages are queued in pendingReadIds and sent by sendReadReceipts. Main.inboxScreen is kept in
 * step with loading, writing, unread and last-message updates.
 */
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ChatScreen extends OverlayScreen implements SelectionHandler, TextFieldListener {
  private DropdownMenu optionsMenu;
  
  /**
   * Static, so every chat screen shares one MultiTapTextField; showNotify points its canvas and
   * listener at whichever screen is being shown.
   */
  private static MultiTapTextField inputBox;
  private boolean loading;
  private boolean historyRequested;
  private boolean writing;
  private boolean composing;
  private int inputHeight;
  
  private Photo user;
  /**
   * Local request ids for outgoing messages. They start at 1, grow by one per send, and also serve
   * as a bubble's message id until confirmSent replaces it.
   */
  private long nextMessageId = 1;
  
  /**
   * Built once while the user's status is 0 and dropped when the status changes, so the timestamp
   * is formatted once per offline spell.
   */
  private String lastSeenText = null;

  /**
   * Maps Long message ids to bubbles on side 1 only, the side used for sent text, so
   * updateMessageStatus can change their icons.
   */
  private Hashtable messagesById;
  /**
   * Long ids awaiting sendReadReceipts. Every access synchronizes on this vector itself.
   */
  private Vector pendingReadIds;
  /**
   * History bubbles waiting for flushPendingMessages, in arrival order.
   */
  private Vector pendingMessages;
  /**
   * PendingMessage entries waiting for confirmSent; every access synchronizes on this vector.
   */
  private Vector sentMessages;

  public ChatScreen(Photo user) {
    super("Friendura", true, false);

    bottomPadding = 10;

    // The box needs two input-font lines plus 6 pixels of padding, e.g. font height 14 gives 34.
    // The larger of this and thumbnailHeight + 4 is used.
    int inputBoxHeight = 2 + 2 * Theme.inputFont.getHeight() + 2 + 2;
    int containerHeight = 2 + Main.thumbnailHeight + 2;
    if (containerHeight > inputBoxHeight) {
      inputBoxHeight = containerHeight;
    }

    // The header is the box area plus 2 pixels, so a box height of 44 makes the title 46 pixels
    // taller than getContentTop() - 1.
    int headerHeight = inputBoxHeight + 2;
    setTitleHeight(getContentTop() - 1 + headerHeight);

    setUser(user);
    writing = false;
    if (inputBox == null) {
      inputBox = new MultiTapTextField(Theme.inputFont, GameScreen.screenWidth - 4, null);
    }
    composing = false;
    loading = false;
    inputHeight = 0;
    historyRequested = false;
    // Stays true until the first flushPendingMessages, which then selects the last item instead of
    // restoring a saved selection.
    isLocked = true;
    fullScroll = true;

    pendingMessages = new Vector();
    sentMessages = new Vector();
    messagesById = new Hashtable();
    pendingReadIds = new Vector();

    addCommand("Write");
    setListener(this);

    optionsMenu = new DropdownMenu("View More Options", ImageBank.speechBubble, null, this);
    optionsMenu.actionLabel = "View";
    optionsMenu.addCommand("View More Messages");
    optionsMenu.addCommand("View Profile");
    optionsMenu.addCommand("Clear");
    optionsMenu.setStyle((byte) 1);

    user.requestImage();
  }

  public void setUser(Photo user) {
    this.user = user;
  }

  public Photo getUser() {
    return user;
  }

  public void show() {
    open(false);
  }

  public void open(boolean loading) {
    this.loading = loading;
    show((byte) 1);
  }

  /**
   * Clears the list and drops the conversation from the inbox. onBack runs only if this screen is
   * on display, so a hidden chat is removed without any navigation.
   */
  public void close() {
    clear();
    Main.inboxScreen.removeConversation(user.getUserId());
    if (isShown()) {
      onBack();
    }
  }

  public void showNotify() {
    super.showNotify();
    inputBox.setCanvas(this);
    inputBox.setListener(this);
    // The first show sends "UMCH" and asks for the latest 15 messages. Later shows only send the
    // queued read receipts.
    if (!historyRequested) {
      Main.connection.sendPair("UMCH", String.valueOf(user.getUserId()));
      requestHistory(15);
    } else {
      sendReadReceipts();
    }
  }
  
  protected void onBack() {
    // The inbox row for this user is selected before leaving, so the inbox opens on this
    // conversation.
    Main.inboxScreen.selectRow(user);
    super.onBack();
  }

  private void toggleComposer(boolean composing) {
    // An unchanged state returns early, so the shift below is never applied twice in a row.
    if (this.composing == composing) return;
    this.composing = composing;
    // The band is the box height plus 6 pixels, for example 36 for a 30-pixel box. Opening shifts
    // the entries by it and adds it to bottomPadding. Closing moves them back down by the same
    // amount and resets bottomPadding to 10, which also drops any growth added by onHeightChanged.
    inputHeight = inputBox.getHeight() + 5;
    inputHeight += 1;
    if (this.composing) {
      moveEntriesFrom(0, inputHeight);
      bottomPadding += inputHeight;
      inputBox.setFocused(true);
    } else {
      bottomPadding = 10;
      moveEntriesDown(0, inputHeight);
      inputBox.setFocused(false);
    }
    repaint();
  }

  protected void paintTitle(Graphics g) {
    if (writing) {
      OverlayScreen.paintHeaderBar(g, getContentTop(), title, user.getTitle(), user.getImage(), "Writing...");
    } else {
      // Status 1 shows "Online", 0 shows the cached last-seen text, and -1 or -32768 show no
      // subtitle. Any other status paints no header bar at all.
      if (user.getStatus() == 0) {
        if (lastSeenText == null) {
          lastSeenText = "Last seen " + TextUtil.formatTimestamp(user.getTimestamp());
        }
      } else {
        lastSeenText = null;
      }
      switch (user.getStatus()) {
      case 1:
        OverlayScreen.paintHeaderBar(g, getContentTop(), title, user.getTitle(), user.getImage(), "Online");
        break;
      case 0:
        OverlayScreen.paintHeaderBar(g, getContentTop(), title, user.getTitle(), user.getImage(), lastSeenText);
        break;
      case -1:
      case -32768:
        OverlayScreen.paintHeaderBar(g, getContentTop(), title, user.getTitle(), user.getImage(), null);
        break;
      }
    }
  }

  protected void paintSoftKeys(Graphics g) {
    if (OverlayScreen.popupVisible) {
      super.paintSoftKeys(g);
      return;
    }
    if (composing) {
      MenuScreen2.drawSoftKeys(g, "Send", inputBox.getRightLabel(), false);
      int[] pos = new int[2];
      // The graphics origin is moved up by the band height plus the indicator height. The
      // indicator is then painted at the right edge of that band, and a white, dark-bordered box
      // of inputHeight below it, with the text inset 2 pixels across and 3 down.
      pos[1] = inputHeight + inputBox.getIndicatorHeight();
      g.translate(0, -pos[1]);

      pos[0] = GameScreen.screenWidth;
      pos[1] = 0;
      inputBox.paintIndicator(g, pos);

      pos[0] = 0;
      pos[1] += inputBox.getIndicatorHeight();
      g.setColor(0xFFFFFF);
      g.fillRect(pos[0], pos[1], GameScreen.screenWidth, inputHeight);
      g.setColor(0x333333);
      g.drawRect(pos[0], pos[1], GameScreen.screenWidth - 1, inputHeight - 1);
      pos[0] += 2;
      pos[1] += 3;
      inputBox.paint(g, pos, Theme.textColor);
    } else {
      super.paintSoftKeys(g);
    }
  }

  public void flushPendingMessages() {
    MessageBubble insertedMessage = null;
    // Buffered history is inserted by timestamp order, not arrival order. Only the last inserted
    // bubble is then saved.
    for (int mi = 0; mi < pendingMessages.size(); mi++) {
      insertedMessage = (MessageBubble) pendingMessages.elementAt(mi);
      insertMessageSorted(insertedMessage);
    }
    // An empty buffer leaves the inbox's last message as it was, but still clears its loading
    // state.
    if (insertedMessage != null) {
      Main.inboxScreen.updateMessage(user.getUserId(), insertedMessage, insertedMessage.getText(), false);
    }
    Main.inboxScreen.setLoading(user.getUserId(), false);
    synchronized (optionsMenu) {
      optionsMenu.text = "View More Options";
    }
    pendingMessages.removeAllElements();

    // After the first load the last item is selected. After a "View More Messages" load, the
    // selection saved in onSelect is restored instead.
    if (isLocked) {
      isLocked = false;
      selectIndex(size() - 1);
    } else {
      restoreSelection();
    }

    // Receipts go out only while the chat is visible. Otherwise they stay queued until showNotify
    // or a key press.
    if (isShown()) sendReadReceipts();

    repaint();
  }

  public void setWriting(boolean sending) {
    this.writing = sending;
    Main.inboxScreen.setWriting(user.getUserId(), sending);
    repaint();
  }

  public void receiveMessage(long senderId, long receiverId, long messageId, long timestamp, byte status, String text, boolean isLive) {
    MessageBubble message = null;
    // Keeps the options menu at index 0; insertMessageSorted never inserts above index 1.
    if (size() == 0) {
      addItem(optionsMenu);
    }
    byte side;
    // The side is 0 when the sender is this chat's user, and 1 otherwise.
    if (senderId == user.getUserId()) {
      side = 0;
    } else {
      side = 1;
    }
    // A bubble already present with the same side and message id causes an early return, so a
    // repeated history or live delivery adds nothing. Every call scans the whole list.
    for (int ri = 0; ri < size(); ri++) {
      Item item = getItemAt(ri);
      if (item instanceof MessageBubble) {
        MessageBubble existingMessage = (MessageBubble) item;
        if (existingMessage.getSide() == side && existingMessage.getMessageId() == messageId) {
          return;
        }
      }
    }
    if (side == 0) {
      message = new MessageBubble(text, messageId, timestamp, side, status);
      // A status below 3 sends "UMAD" with the user and message ids. Any status other than 4
      // queues the id for read receipts and, if the chat is hidden, marks it unread in the inbox.
      if (status < 3) {
        Main.connection.sendTriple("UMAD", String.valueOf(user.getUserId()), String.valueOf(messageId));
      }
      if (status != 4) {
        synchronized (pendingReadIds) {
          pendingReadIds.addElement(new Long(messageId));
        }
        if (!isShown()) {
          Main.inboxScreen.markUnread(this);
        }
      }
    } else {
      message = new MessageBubble(text, messageId, timestamp, side, status);
      // Only side 1 bubbles are indexed, so updateMessageStatus ignores the ids of received
      // messages.
      messagesById.put(new Long(messageId), message);
    }
    // Live messages go straight to the bottom. History is buffered until flushPendingMessages.
    if (isLive) {
      appendMessage(message);
      Main.inboxScreen.updateMessage(user.getUserId(), message, text, isLive);
    } else {
      pendingMessages.addElement(message);
    }
  }

  private void insertMessageSorted(MessageBubble message) {
    // This scans upward for the nearest bubble with a strictly smaller timestamp. An equal
    // timestamp keeps scanning, so ties land above existing bubbles.
    for (int mi = size() - 1; mi >= 0; mi--) {
      Item item = getItemAt(mi);
      if (item instanceof MessageBubble) {
        MessageBubble previousMessage = (MessageBubble) getItemAt(mi);
        long timestampTag = message.getTimestamp() - previousMessage.getTimestamp();
        // Example: a new bubble at 10:00 above one at 08:30 is 90 minutes later, so the bubble
        // goes in at mi + 1 and a separator is then inserted at that same index, which puts it
        // above the bubble.
        if (timestampTag > 0) {
          insertItemAt(message, mi + 1, 0, 3);
          // a gap of an hour or more gets a date separator
          if (timestampTag >= 60 * 60 * 1000) {
            insertItemAt(new DateSeparator(message.getTimestamp(), 0xEAEAEA), mi + 1, 0, 3);
          }
          return;
        }
      }
    }
    // When no bubble has an earlier timestamp, the message goes right under the menu at index 1,
    // and the separator inserted at 1 afterwards lands above it.
    insertItemAt(message, 1, 0, 3);
    insertItemAt(new DateSeparator(message.getTimestamp(), 0xEAEAEA), 1, 0, 3);
  }

  private void appendMessage(MessageBubble message) {
    boolean wasBottom = false;
    // Checked before anything is appended, so a reader already at the last item keeps following
    // new messages.
    if (currentIndex == size() - 1) {
      wasBottom = true;
    }
    // A message from the user ends the "Writing..." header state.
    if (message.getSide() == 0) {
      writing = false;
    }
    // A size of 1 means only the options menu is present, so the first bubble gets a leading date
    // separator.
    if (size() == 1) {
      appendItem(new DateSeparator(message.getTimestamp(), 0xEAEAEA), 0, 3);
    }
    if (getItemAt(size() - 1) instanceof MessageBubble) {
      MessageBubble lastMessage = (MessageBubble) getItemAt(size() - 1);
      long timestampTag = message.getTimestamp() - lastMessage.getTimestamp();
      if (timestampTag >= 60 * 60 * 1000) {
        appendItem(new DateSeparator(message.getTimestamp(), 0xEAEAEA), 0, 3);
      }
    }
    appendItem(message, 0, 3);
    // The view follows the new bubble when the reader was at the bottom, when the chat is hidden,
    // or when the bubble is outgoing (side 1).
    if (wasBottom || !isShown() || message.getSide() == 1) {
      scrollToItem(message);
    }
  }

  public void updateMessageStatus(long messageId, byte status) {
    MessageBubble message = (MessageBubble) messagesById.get(new Long(messageId));
    // Unknown ids return without change; otherwise the status value is used directly as the icon
    // index.
    if (message == null) return;

    message.setIconIndex(status);
  }

  public void confirmSent(long requestId, long messageId, long timestamp) {
    synchronized (sentMessages) {
      for (int mi = 0; mi < sentMessages.size(); mi++) {
        PendingMessage pendingMessage = (PendingMessage) sentMessages.elementAt(mi);
        // The match is on the local request id from onResult. From here on the bubble is keyed by
        // the server's messageId, and its timestamp becomes the server's. An unknown request
        // id is ignored.
        if (pendingMessage.id == requestId) {
          // The method returns right after this removal, so the shifted indices are never used. A
          // request id with no match changes nothing.
          sentMessages.removeElementAt(mi);
          pendingMessage.message.setTimestamp(timestamp);
          pendingMessage.message.messageId = messageId;
          messagesById.put(new Long(messageId), pendingMessage.message);
          // A confirmed bubble shows icon 1.
          updateMessageStatus(messageId, (byte) 1);
          return;
        }
      }
    }
  }

  public void requestHistory(int limit) {
    historyRequested = true;
    Main.inboxScreen.setLoading(user.getUserId(), true);
    // The screen is registered as "CS" plus the user id, for example "CS42", and that name travels
    // in the "UMG" request together with the user id and the limit.
    registerName("CS" + user.getUserId());
    Main.connection.sendQuad("UMG", getScreenName(), String.valueOf(user.getUserId()), String.valueOf(limit));
  }

  public void refreshConversation() {
    isLocked = true;
    repaint();
    // The item count is taken before clearing, with the menu and separators included, and is used
    // as the history limit.
    int limit = size();
    clear();
    Main.connection.sendPair("UMCH", String.valueOf(user.getUserId()));
    requestHistory(limit);
  }

  public void retryStalePending() {
    synchronized (sentMessages) {
      for (int mi = 0; mi < sentMessages.size(); mi++) {
        PendingMessage message = (PendingMessage) sentMessages.elementAt(mi);
        // The counter grows on every call, even after marking. A bubble still at icon 0 gets icon
        // 2 on the twelfth call, when the count of 11 first exceeds 10.
        if (message.message.getIconIndex() == 0 && message.retryCount > 10) {
          message.message.setIconIndex((byte) 2);
        }
        message.retryCount++;
      }
    }
  }

  private void sendReadReceipts() {
    synchronized (pendingReadIds) {
      if (!pendingReadIds.isEmpty()) {
        // One line is built: "UMAR", the user id, then every queued id, all joined by
        // ServerConnection.separator, and the queue is emptied along the way. Nothing is sent when
        // the queue is empty.
        StringBuffer readRequest = new StringBuffer("UMAR");
        readRequest.append(ServerConnection.separator);
        readRequest.append(String.valueOf(user.getUserId()));
        while (!pendingReadIds.isEmpty()) {
          long messageId = ((Long) pendingReadIds.elementAt(0)).longValue();
          pendingReadIds.removeElementAt(0);
          readRequest.append(ServerConnection.separator);
          readRequest.append(String.valueOf(messageId));
        }
        Main.connection.sendLine(readRequest.toString());
      }
    }
  }

  public void onKeyRepeat(int key, int logicalKey) {
    // While composing, the box gets key repeats first, and only those it does not handle reach the
    // list.
    if (composing && inputBox.onKeyRepeat(key, logicalKey)) return;
    super.onKeyRepeat(key, logicalKey);
  }

  public void onKey(int key, int logicalKey) {
    if (OverlayScreen.popupVisible) {
      handlePopupKey(key, logicalKey);
      return;
    }
    // Any key outside a popup first sends the queued read receipts.
    sendReadReceipts();
    if (composing) {
      inputBox.onKey(key, logicalKey);
    } else {
      // A printable key other than # or * opens the composer. When composing inline, the key is
      // also typed into the box; otherwise its character becomes the separate composer's starting
      // text. # and * keep their list handling.
      if (GameScreen.isPrintable(key) && key != Canvas.KEY_POUND && key != Canvas.KEY_STAR) {
        openComposer();
        if (composing) inputBox.onKey(key, logicalKey);
        else {
          Main.messageComposer.setText(String.valueOf((char) key));
        }
      } else {
        super.onKey(key, logicalKey);
      }
    }
  }

  public void onSelect(String option) {
    // "View More Messages" selects index 1, saves the selection for flushPendingMessages and asks
    // for 15 more messages. Any option not listed here opens the composer.
    if (option == "View More Messages") {
      optionsMenu.text = "Loading...";
      selectIndex(1);
      saveSelection();
      requestHistory(15);
      repaint();
    } else if (option == "View Profile") {
      Main.friendProfileScreen.showFriend(user);
      selectIndex(size() - 1);
    } else if (option == "Clear") {
      close();
    } else {
      openComposer();
    }
  }

  public void onAction() {
    openComposer();
  }

  private void openComposer() {
    // "UMW" is sent before either the inline box, used when Main.session.inlineEdit is set, or the
    // separate composer screen is opened.
    Main.connection.sendPair("UMW", String.valueOf(user.getUserId()));
    if (Main.session.inlineEdit) {
      toggleComposer(true);
    } else {
      Main.messageComposer.show("Write", this, this, 160);
    }
  }

  private void sendWritingStopped() {
    Main.connection.sendPair("UMWC", String.valueOf(user.getUserId()));
  }

  protected void paintBackground(Graphics g) {
    g.setColor(0x00EAEAEA);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    // The hint shows only while the list holds no items at all, not even the menu.
    if (size() == 0) {
      paintText(g, "Type to send "+user.getDisplayTitle() +" a message.");
    }
  }

  protected void paintScrollBar(Graphics g) {
    if (OverlayScreen.menuActive) {
      g.setColor(Theme.highlightColor);
      // With the last item selected the bar sits at the content bottom; otherwise it sits at the
      // content top, offset by swipeOffset.
      if (currentIndex == size() - 1) {
        g.fillRect(MenuScreen2.innerWidth, getContentBottom() - scrollSpace, MenuScreen2.margin, scrollSpace);
      } else {
        g.fillRect(MenuScreen2.innerWidth, getContentTop() + swipeOffset, MenuScreen2.margin, scrollSpace);
      }
    }
  }

  public void onCancel(Object sender) {
    sendWritingStopped();
  }

  public void onBackAtStart(Object sender) {
    // Backing out of the inline box at its start closes it and sends "UMWC"; onCancel from the
    // separate composer only sends.
    toggleComposer(false);
    sendWritingStopped();
  }

  public void onHeightChanged(int index, int lastHeight, int newHeight) {
    if (!composing) return;
    // Box growth shifts the entries, bottomPadding and inputHeight by the same amount. For
    // example, a box growing from 30 to 44 pixels adds 14 to each.
    int diff = newHeight - lastHeight;
    moveEntriesFrom(0, diff);
    bottomPadding += diff;
    inputHeight += diff;
    repaint();
  }

  public void onResult(Object sender, String result) {
    // The text is trimmed first, so whitespace-only input sends only the end of writing
    // (sendWritingStopped).
    result = result.trim();
    // The inline box is closed and reset before the empty check, so empty input still closes it.
    if (composing) {
      toggleComposer(false);
      inputBox.reset();
    }
    if (result.length() == 0) {
      sendWritingStopped();
      return;
    }
    if (size() == 0) {
      addItem(optionsMenu);
    }
    // Local clock time; confirmSent replaces it with the server's timestamp.
    long timestamp = Calendar.getInstance().getTime().getTime();
    // Outgoing bubbles are side 1 and start with icon 0 until they are confirmed or marked stale.
    MessageBubble outboundMessage = new MessageBubble(result, nextMessageId, timestamp, (byte) 1, (byte) 0);
    appendMessage(outboundMessage);
    PendingMessage pendingMessage = new PendingMessage();
    // The id is used and then incremented, so the first send in a chat uses 1.
    pendingMessage.id = nextMessageId++;
    pendingMessage.message = outboundMessage;
    synchronized (sentMessages) {
      sentMessages.addElement(pendingMessage);
    }
    Main.inboxScreen.updateMessage(user.getUserId(), outboundMessage, result, true);
    // The request id sent here is what confirmSent later matches.
    Main.connection.sendQuad("UM", String.valueOf(user.getUserId()), String.valueOf(pendingMessage.id), result);
  }

  public void onTextChanged(Object sender, String text) {
    repaint();
  }
}
