import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/**
 * Inbox and chat: Alice is the app; Bob, Carol and Dora are other clients of the stand-in server.
 * The tests run in name order on one app, each leaving the app on the Inbox tab.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static Peer alice, bob, carol, dora;

    @BeforeClass public static void boot() throws Exception {
        new File("target/ChatTest").mkdirs();
        Files.write(new File("target/ChatTest/phonebook.txt").toPath(), "Nina Phone;0711000499\n".getBytes("UTF-8"));
        Emu.boot("ChatTest");
        int port = Emu.server.getPort();
        alice = Peer.register(port, "Kenya", "0711000401", "Alice", "1234");
        bob = Peer.register(port, "Kenya", "0711000402", "Bob", "1234");
        carol = Peer.register(port, "Kenya", "0711000403", "Carol", "1234");
        dora = Peer.register(port, "Kenya", "0711000404", "Dora", "1234");
        bob.befriend(alice);
        carol.befriend(alice);
        dora.befriend(alice);
        // written while Alice's phone is off: waiting for her at home
        for (int i = 1; i <= 17; i++) {
            bob.send("UM", alice.id, "" + i, "old " + i);
            bob.expect("UMA");
        }
        carol.send("UM", alice.id, "1", "newest");
        carol.expect("UMA");
        alice.close();
        Emu.login("Kenya", alice.mobile, "1234");
        Emu.press(ButtonName.RIGHT);
        shown(Main.inboxScreen);
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    private static void shown(OverlayScreen s) {
        Emu.waitFor(s + " shown", 5000, () -> Emu.scene() == s && !s.isTransitioning());
    }

    private static long id(Peer p) {
        return Long.parseLong(p.id);
    }

    private static int row(Peer p) {
        for (int i = 1; i < Main.inboxScreen.size(); i++) {
            if (((ChosenItem) Main.inboxScreen.getItemAt(i)).getOwner().getUserId() == id(p)) return i;
        }
        return -1;
    }

    private static void focus(MenuScreen2 s, int index) {
        for (int n = 0; n < 40 && s.currentIndex != index; n++) Emu.press(s.currentIndex < index ? ButtonName.DOWN : ButtonName.UP);
        assertEquals(index, s.currentIndex);
    }

    /** Opens p's conversation from its Inbox row. */
    private static ChatScreen open(Peer p) {
        focus(Main.inboxScreen, row(p));
        Emu.press(ButtonName.SELECT);
        ChatScreen chat = Main.inboxScreen.getConversation(id(p), false);
        shown(chat);
        Emu.waitFor("the history", 5000, () -> !chat.isLocked());
        return chat;
    }

    private static void back() {
        Emu.press(ButtonName.SOFT2);
        shown(Main.inboxScreen);
    }

    /** The last text shown in the Inbox row at index i. */
    private static String text(int i) {
        String t = ((ChosenItem) Main.inboxScreen.getItemAt(i)).getValueText();
        return t == null ? null : t.trim();
    }

    private static MessageBubble last(ChatScreen chat) {
        return (MessageBubble) chat.getItemAt(chat.size() - 1);
    }

    private static int bubbles(ChatScreen chat) {
        int n = 0;
        for (int i = 0; i < chat.size(); i++) if (chat.getItemAt(i) instanceof MessageBubble) n++;
        return n;
    }

    /** Messages left for Alice come in at home, one row per conversation, newest first, unread. */
    @Test public void t01_pendingMessagesFillTheInbox() throws Exception {
        Emu.waitFor("two rows with their last texts", 5000, () -> Main.inboxScreen.size() == 3
                && "newest".equals(text(1)) && "old 17".equals(text(2)));
        assertEquals("newest conversation first", 1, row(carol));
        ChosenItem bobRow = (ChosenItem) Main.inboxScreen.getItemAt(row(bob));
        assertTrue("the unread mark", (Boolean) Emu.field(bobRow, "unread"));
        assertTrue("the tab badge", Main.inboxScreen.hasBadge());
        assertEquals("delivered receipt", "UMAD", bob.expect("UMAD")[0]);
    }

    /** The chat shows the newest 15, "View More Messages" the older ones, with a date line. */
    @Test public void t02_historyAndViewMore() throws Exception {
        ChatScreen chat = open(bob);
        assertEquals(15, bubbles(chat));
        assertEquals("old 17", last(chat).getText().trim());
        assertEquals("read receipt for what was shown", 17, bob.expect("UMAR").length);
        focus(chat, 0);
        Emu.press(ButtonName.SELECT);   // opens the options
        Emu.press(ButtonName.SELECT);   // "View More Messages"
        Emu.waitFor("the older messages", 5000, () -> bubbles(chat) == 17);
        assertTrue(chat.getItemAt(1) instanceof DateSeparator);
        assertEquals("old 1", ((MessageBubble) chat.getItemAt(2)).getText().trim());
        Vector options = (Vector) Emu.field(Emu.field(chat, "optionsMenu"), "entries");
        assertEquals("header and three options", 4, options.size());
        back();
        assertFalse("read", (Boolean) Emu.field(Main.inboxScreen.getItemAt(row(bob)), "unread"));
    }

    /** Sent, delivered and read icons, with the server's id and time. */
    @Test public void t03_sendMessage() throws Exception {
        ChatScreen chat = open(bob);
        Emu.keys("hello");
        assertEquals("typing", "UMW", bob.expect("UMW")[0]);
        Emu.press(ButtonName.SOFT1);    // Send
        String[] lum = bob.expect("LUM");
        assertEquals("Hello", lum[6]);
        MessageBubble sent = last(chat);
        Emu.waitFor("the sent icon", 5000, () -> sent.getIconIndex() == 1);
        assertEquals("server time", Long.parseLong(lum[4]), sent.getTimestamp());
        bob.send("UMAD", alice.id, lum[3]);
        Emu.waitFor("the delivered icon", 5000, () -> sent.getIconIndex() == 3);
        bob.send("UMAR", alice.id, lum[3]);
        Emu.waitFor("the read icon", 5000, () -> sent.getIconIndex() == 4);
        back();
        assertEquals("Hello", text(1));
    }

    /** Write then Send with nothing typed sends no message, only the end of typing. */
    @Test public void t04_emptyMessage() throws Exception {
        ChatScreen chat = open(bob);
        int before = chat.size();
        Emu.press(ButtonName.SOFT1);    // Write
        Emu.press(ButtonName.SOFT1);    // Send
        bob.expect("UMW");
        assertEquals("UMWC", bob.expect("UMWC")[0]);
        assertEquals(before, chat.size());
        back();
    }

    /** Typing, a live message into the open chat, read on a key, presence. */
    @Test public void t05_liveMessageTypingPresence() throws Exception {
        ChatScreen chat = open(carol);
        carol.send("UMW", alice.id);
        Emu.waitFor("Writing...", 5000, () -> (Boolean) Emu.field(chat, "writing"));
        carol.send("UM", alice.id, "2", "are you there");
        Emu.waitFor("the live message", 5000, () -> "are you there".equals(last(chat).getText().trim()));
        assertFalse((Boolean) Emu.field(chat, "writing"));
        String mid = carol.expect("UMA")[3];
        assertEquals(mid, carol.expect("UMAD")[2]);
        Emu.press(ButtonName.UP);
        assertEquals(mid, carol.expect("UMAR")[2]);
        carol.close();
        Emu.waitFor("last seen", 5000, () -> chat.getUser().getStatus() == 0);
        back();
    }

    /** A message into a hidden chat marks its row unread and moves it to the top. */
    @Test public void t06_messageWhileInInbox() throws Exception {
        bob.send("UM", alice.id, "20", "ping");
        Emu.waitFor("Bob on top", 5000, () -> row(bob) == 1 && "ping".equals(text(1)));
        assertTrue((Boolean) Emu.field(Main.inboxScreen.getItemAt(1), "unread"));
        assertTrue(Main.inboxScreen.hasBadge());
        ChatScreen chat = open(bob);
        bob.expect("UMAR");
        assertFalse(Main.inboxScreen.hasBadge());
        back();
    }

    /** Inbox, "Write message", the row at index, select: the chat that opens. */
    private static ChatScreen write(int index, String typed) {
        focus(Main.inboxScreen, 0);
        Emu.press(ButtonName.SELECT);
        shown(Main.searchScreen);
        Emu.keys(typed);
        focus(Main.searchScreen, index);
        Emu.press(ButtonName.SELECT);
        Emu.waitFor("a chat", 5000, () -> Emu.scene() instanceof ChatScreen);
        ChatScreen chat = (ChatScreen) Emu.scene();
        shown(chat);
        return chat;
    }

    /** The third friend in the list opens that friend's new, empty chat; Write opens the field. */
    @Test public void t07_writeToFriend() throws Exception {
        ChatScreen chat = write(3, "");
        assertEquals(FriendUser.getAt(2), chat.getUser());
        Emu.press(ButtonName.SOFT1);    // Write
        dora.expect("UMW");
        Emu.keys("hi dora");
        Emu.press(ButtonName.SOFT1);    // Send
        assertEquals("Hi dora", dora.expect("LUM")[6]);
        back();
    }

    /** A phone-book contact, or a typed number, not yet a member. */
    @Test public void t08_writeToContactAndNumber() throws Exception {
        ChatScreen chat = write(1, "nin");
        assertEquals("the contact's name for the new number", "Nina Phone", chat.getUser().getTitle());
        back();
        chat = write(1, "###0711000498");
        assertEquals("+254711000498", chat.getUser().getTitle());
        back();
    }

    /** Clear empties the chat and drops its row; the server keeps the history. */
    @Test public void t09_clear() throws Exception {
        ChatScreen chat = open(carol);
        focus(chat, 0);
        Emu.press(ButtonName.SELECT);
        Emu.press(ButtonName.SELECT);   // "View More Messages": the selection is kept at index 1
        Emu.waitFor("the answer", 5000, () -> "View More Options".equals(Emu.field(Emu.field(chat, "optionsMenu"), "text")));
        focus(chat, 0);
        Emu.press(ButtonName.SELECT);
        Emu.press(ButtonName.DOWN);
        Emu.press(ButtonName.DOWN);
        Emu.press(ButtonName.SELECT);   // "Clear"
        shown(Main.inboxScreen);
        chat.flushPendingMessages();    // a history answer (UMT) that comes in after the Clear
        assertEquals(-1, row(carol));
        assertNull(Main.inboxScreen.getConversation(id(carol), false));
        ChatScreen again = write(2, "");
        Emu.waitFor("the history again", 5000, () -> bubbles(again) == 2);
        back();
    }

    /** A message the server never confirms turns to the failed icon. */
    @Test public void t10_noAnswerFails() throws Exception {
        Photo.create(99999, 0, "Ghost");
        Main.inboxScreen.onSelected(99999);
        ChatScreen chat = Main.inboxScreen.getConversation(99999, false);
        shown(chat);
        Emu.keys("anyone");
        Emu.press(ButtonName.SOFT1);
        MessageBubble sent = last(chat);
        Emu.waitFor("the failed icon", 15000, () -> sent.getIconIndex() == 2);
        Emu.press(ButtonName.SELECT);   // closes "This user does not exist."
        back();
    }

    /** The rows with a message are saved at exit and read back at the next start, in order. */
    @Test public void t11_inboxKeptAcrossRestart() throws Exception {
        String before = rows();
        Main.inboxScreen.saveInbox();
        while (Main.inboxScreen.size() > 1) {
            Main.inboxScreen.removeConversation(((ChosenItem) Main.inboxScreen.getItemAt(1)).getOwner().getUserId());
        }
        Main.inboxScreen.loadInbox();
        assertEquals(before, rows());
    }

    private static String rows() {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < Main.inboxScreen.size(); i++) {
            ChosenItem r = (ChosenItem) Main.inboxScreen.getItemAt(i);
            if (r.getChosen() != null) sb.append(r.getOwner().getTitle() + ":" + text(i) + ":" + r.getChosen().getIconIndex() + " ");
        }
        return sb.toString();
    }

    /** A sent message comes back in a later history batch under the server's id: shown once. */
    @Test public void t12_sentMessageNotDoubledByHistory() throws Exception {
        ChatScreen chat = write(3, "");
        assertEquals(FriendUser.getAt(2), chat.getUser());
        Emu.waitFor("the history", 5000, () -> !chat.isLocked());
        Emu.keys("first words");
        Emu.press(ButtonName.SOFT1);
        Emu.waitFor("the sent icon", 5000, () -> last(chat).getIconIndex() == 1);
        focus(chat, 0);
        Emu.press(ButtonName.SELECT);
        Emu.press(ButtonName.SELECT);   // "View More Messages"
        // the option moves the selection below the menu and shows "Loading..." until the batch is in
        Emu.waitFor("the batch", 5000, () -> chat.currentIndex > 0 && "View More Options".equals(((Item) Emu.field(chat, "optionsMenu")).text));
        assertEquals("t07's message and this one", 2, bubbles(chat));
        back();
    }

    /** A message that wraps to a second line grows the field and the space kept for it alike. */
    @Test public void t13_fieldGrowsWithItsLines() throws Exception {
        ChatScreen chat = open(bob);
        Emu.keys("a message long enough to wrap onto a second line");
        MultiTapTextField box = (MultiTapTextField) Emu.field(chat, "inputBox");
        assertEquals("two lines", 2 * Theme.inputFont.getHeight(), box.getHeight());
        assertEquals(box.getHeight() + 6, Emu.field(chat, "inputHeight"));
        assertEquals(10 + box.getHeight() + 6, Emu.field(chat, "bottomPadding"));
        Emu.press(ButtonName.SOFT1);    // Send
        bob.expect("LUM");
        back();
    }

    /** The composer: Up at the end of a word wider than the field goes up a line; letters only: the mode key steps once. */
    @Test public void t14_composerCaretAndCase() throws Exception {
        ChatScreen chat = open(bob);
        Emu.keys("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        Emu.press(ButtonName.UP);
        Emu.keys("b");
        Emu.press(ButtonName.SOFT1);    // Send
        String sent = bob.expect("LUM")[6];
        assertTrue("b typed on the first line: " + sent, sent.indexOf('b') < 40);
        MultiTapTextField letters = new MultiTapTextField(Theme.inputFont, 200, null);
        letters.setCanvas(chat);
        letters.setInputType((byte) 2);  // letters only: the mode key goes Abc -> ABC
        letters.onKey('#', 0);
        letters.onKey('2', 0);
        assertEquals("A", Emu.field(letters, "buffer").toString());
        back();
    }
}
