/**
 * Background thread that dispatches queued server messages.
 */
public final class MessageDispatcher extends Thread {
    /**
     * Read and written only through the synchronized accessors, so a stop request made on another
     * thread is seen by the dispatcher thread.
     */
    private boolean running;
    /**
     * Source of pending messages; run drains it on the dispatcher thread.
     */
    private ServerConnection queue;

    public MessageDispatcher(ServerConnection queue) {
        this.queue = queue;
    }

    /**
     * Sets the running flag and wakes up the waiting dispatcher.
     */
    public synchronized void setRunning(boolean running) {
        // Notifying on ServerConnection.lock wakes run from its timed wait at once, so a change
        // takes effect without waiting out the two seconds. This method holds its own monitor
        // while taking lock, and run releases lock before calling isRunning, so the two locks are
        // never taken in the reverse order.
        this.running = running;
        synchronized (ServerConnection.lock) {
            ServerConnection.lock.notifyAll();
        }
    }

    /**
     * Tells whether the dispatcher is running.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Drains the queue, then waits up to two seconds for new messages.
     */
    public void run() {
        // Setting the flag at the start of run means a setRunning(false) made before the thread
        // starts is overwritten.
        setRunning(true);
        while (isRunning()) {
            // Each queued item is either a String command or a byte array; anything else is
            // dequeued and dropped.
            while (queue.hasPending()) {
                Object message = queue.dequeue();
                if (message instanceof String) {
                    dispatchCommand((String) message);
                } else if (message instanceof byte[]) {
                    dispatchBinary((byte[]) message);
                }
            }
            synchronized (ServerConnection.lock) {
                try {
                    // The wait is bounded at 2000 ms, so items queued without a notify on lock are
                    // still picked up within about two seconds, and the running flag is rechecked
                    // after every wake.
                    ServerConnection.lock.wait(2000);
                } catch (Throwable ax) {
                }
            }
        }
    }

    /**
     * Dispatches a text command received from the server.
     */
    public static void dispatchCommand(String message) {
        // A null message is ignored; any other message is split on ServerConnection.separator, and
        // field 0 selects the handler.
        if (message == null) {
            return;
        }
        // All parsing and handling runs inside one try, so a missing field or a non-numeric number
        // stops only the current message; the throwable is printed and dispatching goes on.
        try {
            String[] parts;
            parts = TextUtil.splitByChar(message, ServerConnection.separator);
            // Arguments are read by fixed position after the code; e.g. for code I, fields 1 and 2
            // go to showInfo in that order.
            if (parts[0].equals("I")) {
                OverlayScreen.showInfo(parts[1], parts[2]);
            } else if (parts[0].equals("UFME")) {
                // A list for the session user fills FriendUser. A list for anyone else goes to
                // userFriendsScreen.
                long id = Long.parseLong(parts[1]);
                // Field 1 is the list owner's id; fields 2 and 3 are parsed as ids and fields 4
                // and 5 are passed as text.
                if (id == Main.session.getUserId()) {
                    FriendUser.create(Long.parseLong(parts[2]), Long.parseLong(parts[3]), parts[4], parts[5]);
                } else {
                    Main.userFriendsScreen.addFriendEntry(id, Long.parseLong(parts[2]), Long.parseLong(parts[3]), parts[4], parts[5]);
                }
            } else if (parts[0].equals("UFBE")) {
                FriendUser.addPending(Long.parseLong(parts[1]));
            } else if (parts[0].equals("UFT")) {
                // The end of the session user's list finishes the friends screen and goes home;
                // for any other user, only userFriendsScreen is finished.
                if (Long.parseLong(parts[1]) == Main.session.getUserId()) {
                    Main.friendsScreen.onListLoaded();
                    Main.showHome();
                } else {
                    Main.userFriendsScreen.onListLoaded();
                }
            } else if (parts[0].equals("FAC")) {
                long friendId = Long.parseLong(parts[1]);
                // The accepted friend is added locally. An open chat takes the new user and
                // reloads at once; with no open chat, a UUMG request with UM and the friend id is
                // sent instead.
                FriendUser fur = FriendUser.create(friendId, Long.parseLong(parts[2]), parts[3], parts[4]);
                ChatScreen chat = Main.inboxScreen.getConversation(friendId, false);
                if (chat != null) {
                    chat.setUser(fur);
                    chat.refreshConversation();
                } else {
                    Main.connection.sendTriple("UUMG", "UM", String.valueOf(friendId));
                }
            } else if (parts[0].equals("FRC")) {
                // FRIEND REQUEST CANCELLED
                FriendRequest.removeRequest(Long.parseLong(parts[1]));
            } else if (parts[0].equals("FBC") || parts[0].equals("FBR")) {
                long blockerId = Long.parseLong(parts[1]);
                Photo photo = FriendUser.removeFriend(blockerId);
                // A removed friend is rebuilt as a plain Photo with the same id, image and title,
                // so an open chat still has a user to show.
                Photo friend = photo == null ? null : Photo.create(photo.getUserId(), photo.getImageId(), photo.getTitle());
                ChatScreen chat = Main.inboxScreen.getConversation(blockerId, false);
                if (chat != null)
                {
                    // No friend entry was removed (not in the local list): the chat keeps its user.
                    if (friend != null) chat.setUser(friend);
                    // The typing indicator is cleared on any open chat, whether or not a friend
                    // entry was removed.
                    chat.setWriting(false);
                }
                GameScreen.refreshScene();
            } else if (parts[0].equals("UB")) {
                long id = Long.parseLong(parts[1]);
                if (id == Main.session.getUserId()) {
                    Main.session.updateProfile(Long.parseLong(parts[2]), parts[3], parts[4]);
                } else {
                    Main.friendProfileScreen.addProfileTile(id, Long.parseLong(parts[2]), parts[3], parts[4]);
                }
            } else if (parts[0].equals("OU")) {
                // Field 1 is the registered name of the screen that asked; the record starts at
                // field 2.
                UpdateItem update = Main.parseRecord(parts, 2, false);
                OverlayScreen theStore = OverlayScreen.findByName(parts[1]);
                if (theStore == null) {
                    // NOT INITIALISED
                    return;
                }
                // Screens are compared by identity; a name that resolves to any other screen does
                // nothing.
                if (theStore == Main.newsScreen) {
                    Main.newsScreen.refreshNewsItem(update);
                } else if (theStore == Main.profileScreen) {
                    Main.profileScreen.onStatusChanged(update);
                } else if (theStore == Main.friendProfileScreen) {
                    Main.friendProfileScreen.onFeedUpdated(update);
                } else if (theStore == Main.commentsForm) {
                    Main.commentsForm.openEntry(update);
                }
            } else if (parts[0].equals("LU")) {
                // A live update carries no screen name, so its record starts at field 1.
                UpdateItem update = Main.parseRecord(parts, 1, true);
                Main.newsScreen.addNewsItem(update);
                // LU always goes to newsScreen. It also goes to friendProfileScreen when the viewed
                // user is the author, and to profileScreen when the author is the session user.
                if (Main.friendProfileScreen.getFriend() != null && Main.friendProfileScreen.getFriend().getUserId() == update.getUser().getUserId()) {
                    Main.friendProfileScreen.onFeedAdded(update);
                }
                if (update.getUser().getUserId() == Main.session.getUserId()) {
                    Main.profileScreen.onUpdate(update);
                }
            } else if (parts[0].equals("FT")) {
                Main.newsScreen.onListLoaded();
            } else if (parts[0].equals("OUM") || parts[0].equals("LUM")) {
                // OUM has a screen name at field 1, so its fields start one position later and it
                // is treated as outgoing; LUM starts at 1 and is incoming. E.g. for OUM, fields 2
                // to 6 are source, destination, the third id, time and type, and field 7 is the
                // text; for LUM these are fields 1 to 5 and 6.
                boolean incoming = true;
                int r = 1;
                if (parts[0].equals("OUM")) {
                    incoming = false;
                    r = 2;
                }
                long sourceId = Long.parseLong(parts[r++]);
                long destId = Long.parseLong(parts[r++]);
                long myId = Long.parseLong(parts[r++]);
                long timestamp = Long.parseLong(parts[r++]);
                byte type = Byte.parseByte(parts[r++]);
                
                // The conversation is keyed by the other party; e.g. with session user 5, source 5
                // and destination 9, the message goes to chat 9, while source 9 and destination 5
                // also give chat 9.
                long friendId = (sourceId == Main.session.getUserId() ? destId : sourceId);
                // MAP RECEIVED MESSAGE TYPE TO LOCAL TYPE
                switch (type) {
                    // Server types 0, 1 and 2 become local 1, 3 and 4; any other value is kept as
                    // received.
                    case 0:
                        type = 1;
                        break;
                    case 1:
                        type = 3;
                        break;
                    case 2:
                        type = 4;
                        break;
                }
                // This lookup passes true and is used without a null check, unlike the false
                // lookups below, which are checked.
                ChatScreen chat = Main.inboxScreen.getConversation(friendId, true);
                chat.receiveMessage(sourceId, destId, myId, timestamp, type, parts[r++], incoming);

            }else if (parts[0].equals("UUME")) {
                // REQUEST THE PENDING MESSAGES
                long sourceId = Long.parseLong(parts[2]);
                // Field 2 holds the other user's id; the chat then requests history with a count
                // of 15.
                ChatScreen chat = Main.inboxScreen.getConversation(sourceId, true);
                if (chat != null) {
                    chat.requestHistory(15);
                }
            } else if (parts[0].equals("UUMT")) {
                Main.inboxScreen.onListLoaded();
            } else if (parts[0].equals("UMT")) {
                // Only a ChatScreen registered under that name flushes; another screen type or an
                // unknown name is ignored.
                OverlayScreen screen = OverlayScreen.findByName(parts[1]);
                if (screen instanceof ChatScreen) {
                    ((ChatScreen) screen).flushPendingMessages();
                }
            } else if (parts[0].equals("UMA")) {
                // MESSAGE ACKNOWLEDGED
                long messageId = Long.parseLong(parts[2]);
                // Field order: friend at 1, request id at 2, then the server's message id and time.
                long friendId = Long.parseLong(parts[1]);
                // Fields 3 and 4 are passed to confirmSent in that order, after the id from field
                // 2.
                long sent = Long.parseLong(parts[3]);
                long received = Long.parseLong(parts[4]);
                ChatScreen chat = Main.inboxScreen.getConversation(friendId, true);
                chat.confirmSent(messageId, sent, received);
            } else if (parts[0].equals("UMAD")) {
                long friendId = Long.parseLong(parts[1]);
                ChatScreen chat = Main.inboxScreen.getConversation(friendId, true);
                // Every field from 2 onward is a message id, and each gets status 3 here (UMAR
                // below sets 4); a message with only a friend id changes nothing.
                for (int i = 2; i < parts.length; i++) {
                    long messageId = Long.parseLong(parts[i]);
                    chat.updateMessageStatus(messageId, (byte) 3);
                }
            } else if (parts[0].equals("UMAR")) {
                long friendId = Long.parseLong(parts[1]);
                ChatScreen chat = Main.inboxScreen.getConversation(friendId, true);
                for (int i = 2; i < parts.length; i++) {
                    long messageId = Long.parseLong(parts[i]);
                    chat.updateMessageStatus(messageId, (byte) 4);
                }
            } else if (parts[0].equals("UMW")) {
                long friendId = Long.parseLong(parts[1]);
                // false looks up the chat without asking for creation, so typing events for users
                // with no open conversation are dropped.
                ChatScreen chat = Main.inboxScreen.getConversation(friendId, false);
                if (chat != null) {
                    chat.setWriting(true);
                }
            } else if (parts[0].equals("UMWC")) {
                long friendId = Long.parseLong(parts[1]);
                ChatScreen chat = Main.inboxScreen.getConversation(friendId, false);
                if (chat != null) {
                    chat.setWriting(false);
                }
            } else if (parts[0].equals("UP")) {
                // PRESENCE UPDATED
                long id = Long.parseLong(parts[1]);
                // Field 3, a time, is read only when the presence is 0.
                short presence = Short.parseShort(parts[2]);
                // Friends are searched first, then any known Photo; an unknown user ends handling
                // before anything changes.
                Photo user = FriendUser.findFriend(id);
                if (user == null) {
                    user = Photo.findById(id);
                }
                if (user == null) {
                    return;
                }
                if (presence == 0) {
                    user.setTimestamp(Long.parseLong(parts[3]));
                }
                user.setStatus(presence);
                ChatScreen chat = Main.inboxScreen.getConversation(id, false);
                // Presence 0 or Short.MIN_VALUE also clears the typing indicator on an open chat.
                if (chat != null && (presence == 0 || presence == Short.MIN_VALUE)) {
                    chat.setWriting(false);
                }
                GameScreen.refreshScene();
            } else if (parts[0].equals("UULT")) {
                // The registered name in field 1 decides which screen finishes; any other screen
                // ignores the message.
                OverlayScreen screen = OverlayScreen.findByName(parts[1]);
                if (screen == Main.profileScreen) {
                    Main.profileScreen.onListLoaded();
                } else if (screen == Main.friendProfileScreen) {
                    Main.friendProfileScreen.buildMenu();
                }
            } else if (parts[0].equals("UFR")) {
                FriendRequest.create(parts[1], parts[2], parts[3], parts[4]);
            } else if (parts[0].equals("UMFEC")) {
                FriendRequestPrompt.showContactPrompt(Long.parseLong(parts[1]), Byte.parseByte(parts[2]));
            } else if (parts[0].equals("FEC")) {
                FriendRequestPrompt.showPrompt(parts[2], Byte.parseByte(parts[3]));
            } else if (parts[0].equals("UNNC")) {
                /*
                 * UNNC $ Unread Notification Count
                 */
                Notification.setUnreadCount(Integer.parseInt(parts[1]));
            } else if (parts[0].equals("ON")) {
                Notification notification = Main.parseSummary(parts, 2);
                // If a screen of another type is registered under this name, the cast throws and
                // the outer catch absorbs it; a missing screen leaves the notification unused.
                NotificationsScreen store = (NotificationsScreen) OverlayScreen.findByName(parts[1]);
                if (store != null) {
                    store.addNotification(notification);
                }
            } else if (parts[0].equals("LN")) {
                Notification notification = Main.parseSummary(parts, 1);
                // addUnread only raises the count, so the parsed record is not kept in any list
                // here.
                Notification.addUnread(notification);
            } else if (parts[0].equals("UNNLT")) {
                Main.unreadNotificationsScreen.onListLoaded();
            } else if (parts[0].equals("UNLT")) {
                Main.profileScreen.settingsMenu.notificationScreen.onListLoaded();
            } else if (parts[0].equals("LUUC")) {
                long accountId = Long.parseLong(parts[1]);
                long userId = Long.parseLong(parts[2]);
                // Fields: owner 1, update 2, comment 3, author 4 to 6, time 7, text 8. The comment
                // count always updates; the contact is added only while commentsForm is shown.
                long ownerId = Long.parseLong(parts[7]);
                // The count goes up on the news item whose update id matches field 2.
                Main.newsScreen.incrementCommentCount(userId);
                if (Main.commentsForm.isShown()) {
                    // Field 2 is used both for the count above and as the second argument here;
                    // fields 3 and 4 are ids, field 7 is the owner and field 8 the text, and true
                    // marks the comment as live.
                    Main.commentsForm.onCommentReceived(accountId, userId, Long.parseLong(parts[3]), Long.parseLong(parts[4]), Long.parseLong(parts[5]), parts[6], ownerId, parts[8], true);
                }
            } else if (parts[0].equals("OUUC")) {
                // Same layout as LUUC shifted one field right by the screen name in field 1, and
                // passed with false.
                long ownerId = Long.parseLong(parts[8]);
                if (OverlayScreen.findByName(parts[1]) == Main.commentsForm) {
                    Main.commentsForm.onCommentReceived(Long.parseLong(parts[2]), Long.parseLong(parts[3]), Long.parseLong(parts[4]), Long.parseLong(parts[5]), Long.parseLong(parts[6]), parts[7], ownerId, parts[9], false);
                }
            } else if (parts[0].equals("UUCLT")) {
                if (OverlayScreen.findByName(parts[1]) == Main.commentsForm) {
                    Main.commentsForm.onCommentsLoaded(Long.parseLong(parts[2]), Long.parseLong(parts[3]));
                }
            } else if (parts[0].equals("GUIN") || parts[0].equals("GUII")) {
                // Field 2 is the id, field 4 the image id and field 3 the title, in Photo.create's
                // argument order of id, image and title.
                Photo group = Photo.create(Long.parseLong(parts[2]), Long.parseLong(parts[4]), parts[3]);
                // Only the name "CS" targets inboxScreen; any other name goes to searchScreen.
                if (parts[1].equals("CS")) {
                    Main.inboxScreen.onUserEvent(parts[1], group);
                } else {
                    Main.searchScreen.onWriteRequested(parts[1], group);
                }
            } else if (parts[0].equals("E")) {
                // EXPLICIT ERROR MESSAGE
                boolean serious = parts[3].equals("1");
                // The login screen is shown again before the error.
                if (serious) {
                    // Field 3 equal to "1" makes the error serious; any other value shows a
                    // warning built from the same fields 1 and 2.
                    LoginScreen.getInstance().show();
                    OverlayScreen.showError(parts[1], parts[2]);
                } else {
                    OverlayScreen.showWarning(parts[1], parts[2]);
                }
            }else if (parts[0].equals("DSU")) {
                GameScreen.setSoftKeys(parts[1], parts[2], parts[3]);
            }
    else if (parts[0].equals("DRU")) {
        GameScreen.setResolution(parts[1], true, true);
    }
            else if (parts[0].equals("UA")) {
                long accountId = Long.parseLong(parts[1]);
                long photoId = Long.parseLong(parts[2]);
                // Fields 1 and 2 are parsed as longs; fields 3 and 4 are passed as text.
                Main.midlet.onLoggedIn(accountId, photoId, parts[3], parts[4]);
            } else if (parts[0].equals("PFE")) {
                // Field 2 names the account field; an unknown name is ignored.
                UserAccount account = AccountRegistry.findByName(parts[2]);
                if (account != null) {
                    account.setValue(parts[3]);
                }
            } else if (parts[0].equals("PFEV")) {
                UserAccount account = AccountRegistry.findByName(parts[2]);
                // When field 3 is not "1", field 4 must be present; when it is "1", field 4 is
                // used as the label only if the message has exactly five fields.
                boolean known = parts[3].equals("1");
                if (account == null) {
                    // No field with this name is shown: nothing to update, as for PFE.
                } else if (!known) {
                    account.handleEvent((byte) (known ? 1 : 0), parts[4]);
                } else {
                    String label = null;
                    if (parts.length == 5) {
                        label = parts[4];
                    }
                    account.handleEvent((byte) (known ? 1 : 0), label);
                }
            } else if (parts[0].equals("FFPBSE")) {
            Photo featured = Photo.create(Long.parseLong(parts[2]), Long.parseLong(parts[3]), parts[4]);
                Defaults.addFoundMember(featured, parts[5]);
            } else if (parts[0].equals("FFPBSER")) {
                Defaults.showSearchMessage(parts[2]);
            } else if (parts[0].equals("FFPBST")) {
                Defaults.onSearchDone();
            } else if (parts[0].equals("CIL")) {
                // Every field from 2 onward is a city, and field 1 is passed through; e.g. CIL, k,
                // A, B gives cities {A, B}, and a two-field message gives an empty array.
                String[] cities = new String[parts.length - 2];
                System.arraycopy(parts, 2, cities, 0, parts.length - 2);
                CitySearchForm.onCitiesLoaded(parts[1], cities);
            } else if (parts[0].equals("PBP")) {
                Main.session.openOverlay(Long.parseLong(parts[2]), parts[3], parts[4]);
            } else if (parts[0].equals("PEC")) {
                // M reloads the session user's profile and shows field 2 as info; W shows a
                // confirmation that leads to the news screen; any other value does nothing.
                if (parts[1].equals("M")) {
                    Main.requestProfile(Main.session.getUserId());
                    OverlayScreen.showInfo("Friendura", parts[2]);
                } else if (parts[1].equals("W")) {
                    new ConfirmScreen("Thanks.\n\nYour profile has been setup.\n\nEnjoy Friendura.", Main.newsScreen).show((byte) 1);
                }
            } else if (parts[0].equals("RCLG")) {
                String[] countries = new String[parts.length - 2];
                System.arraycopy(parts, 2, countries, 0, parts.length - 2);
                CountrySelectScreen.setCountries(countries);
            } else if (parts[0].equals("RFV")) {
                // FIELD VALIDATED DURING REGISTRATION
                if (!parts[1].equals("registrationCode")) {
                    // For any name but registrationCode, field 2 equal to "1" passes 1 and
                    // anything else 0, and field 3 is optional text.
                    UserAccount account = AccountRegistry.findByName(parts[1]);
                    if (account != null) {
                        account.handleEvent(parts[2].equals("1") ? (byte) 1 : (byte) 0, parts.length == 4 ? parts[3] : null);
                    }
                } else {
                    // The registration code result goes to its own screen, with the same validity
                    // flag and optional text.
                    boolean valid = parts[2].equals("1");
                    String text = parts.length == 4 ? parts[3] : null;
                    RegCodeScreen.getInstance().setFieldState(valid, text);
                }
            } else if (parts[0].equals("RUCR")) {
                // [1] is the login mobile, which LoginScreen, RCS and UA read back.
                Main.session.setMobile(parts[1]);
                // "1" sets stage 3 and shows the login screen. Anything else sets stage 1, asks for
                // a code (RCS) and shows the code screen.
                if (parts[2].equals("1")) {
                    Main.session.setStage((byte) 3);
                    LoginScreen.getInstance().show();
                } else {
                    Main.session.setStage((byte) 1);
                    Main.requestRegistrationCode();
                    RegCodeScreen.getInstance().show();
                }
            } else if (parts[0].equals("RUS")) {
                // RUS $ %successful $ [%message]
                boolean ok = parts[1].equals("1");
                // Field 2 is an optional message, used only on failure and passed as null when
                // absent.
                String replyret = parts.length == 3 ? parts[2] : null;
                if (ok) {
                    // The stage is set to 4 before login is called.
                    Main.session.setStage((byte) 4);
                    Main.login();
                } else {
                    SignupScreen.getInstance().onSignupError(replyret);
                }
            }
        } catch (Throwable e) {
            // The error is printed, not rethrown, so the run loop keeps dispatching the rest of
            // the queue.
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a binary message received from the server.
     */
    public static void dispatchBinary(byte[] data) {
        // A null array is ignored.
        if (data == null) {
            return;
        }
        // Command 0 reads, in order, a short command, a long image id, a one-byte type, an int
        // total size, a short part index, a short part count, an int length, and then that many
        // bytes of chunk data.
        ByteStream bais = new ByteStream(data);
        try {
            int command = bais.readShort();
            if (command == 0) {
                long imageId = bais.readLong();
                char imageType = (char) bais.readByte();
                int totalSize = bais.readInt();
                short part = bais.readShort();
                short partsTotal = bais.readShort();
                int size = bais.readInt();
                byte[] dim = bais.readBytes(size);
                // The call reorders fields: part index and part count come before total size.
                ImageLoader.onChunkReceived(imageId, imageType, part, partsTotal, totalSize, dim);
            }
        } catch (Throwable ex) {
        }
    }
}
