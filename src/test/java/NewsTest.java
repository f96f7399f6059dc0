import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/**
 * News feed, sharing a thought, comments and notifications. The app is Alice; Bob, her friend, is
 * a Peer. Before Alice's app signs in, the server holds one update of every record kind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewsTest {
    static Peer bob;
    static String aliceId, aliceMobile, shared;
    /** LU lines of the updates made before sign-in, oldest first: FAU, TU, LIU, SIU, PIU, CU */
    static final List<String[]> made = new ArrayList<>();

    @BeforeClass public static void boot() throws Exception {
        Emu.boot("NewsTest");
        int port = Emu.server.getPort();
        bob = Peer.register(port, "Kenya", "0711000002", "Bob", "2222");
        Peer alice = Peer.register(port, "Kenya", "0711000001", "Alice", "1111");
        aliceId = alice.id;
        aliceMobile = alice.mobile;
        alice.send("FAI", "0", bob.id);
        bob.expect("UFR");
        bob.send("FAI", "0", alice.id);           // Bob accepts: FAU by Bob, FA notice to Alice
        made.add(alice.expect("LU"));
        bob.send("TU", "Bob's first thought");
        made.add(alice.expect("LU"));
        upload(alice, 0);
        alice.send("LIU", "camera caption", "0");
        made.add(alice.expect("LU"));
        upload(alice, 1);
        alice.send("SIU", "stored caption", "1");
        made.add(alice.expect("LU"));
        upload(alice, 2);
        alice.send("PIU", "2");
        made.add(alice.expect("LU"));
        alice.send("UUC", bob.id, made.get(1)[2], "Nice thought");
        made.add(alice.expect("LU"));
        alice.close();
        Emu.login("Kenya", alice.mobile, "1111");
        Emu.waitFor("the feed", 10000, () -> Emu.scene() == Main.newsScreen && !Main.newsScreen.isLocked && rows().size() == 6);
        bob.lines.clear();
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    /** One binary upload chunk (protocol A.2) holding the sample photo. */
    private static void upload(Peer p, int id) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get("stubs/javax/microedition/media/sample-photo.png"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0);
        d.writeShort(id);
        d.writeInt(data.length);
        d.writeShort(1);
        d.writeShort(0);
        d.writeInt(data.length);
        d.write(data);
        synchronized (p) {
            p.out.writeByte(0);
            p.out.writeInt(b.size());
            p.out.write(b.toByteArray());
            p.out.flush();
        }
    }

    /** Bob's next LU of this action. */
    private static String[] lu(String action) throws Exception {
        while (true) {
            String[] f = bob.expect("LU");
            if (f[1].equals(action)) return f;
        }
    }

    private static List<CommentItem> rows() {
        List<CommentItem> list = new ArrayList<>();
        for (int i = 0; i < Main.newsScreen.size(); i++)
            if (Main.newsScreen.getItemAt(i) instanceof CommentItem) list.add((CommentItem) Main.newsScreen.getItemAt(i));
        return list;
    }

    private static CommentItem row(String updateId) {
        for (CommentItem c : rows()) if (c.getUpdateId() == Long.parseLong(updateId)) return c;
        return null;
    }

    private static String text(CommentItem c) {
        return String.join("", c.lines).trim();
    }

    private static UpdateItem update(CommentItem c) {
        return (UpdateItem) c.listener;
    }

    /** Waits out the slide-in of the scene (keys are dropped while it runs). */
    private static void settle() {
        Emu.waitFor("the slide", 5000, () -> Emu.scene() instanceof OverlayScreen && !((OverlayScreen) Emu.scene()).isTransitioning());
    }

    private static void press(ButtonName b) {
        Emu.press(b);
        settle();
    }

    /** DOWN until the item is the current row. */
    private static void moveTo(Item item) {
        for (int i = 0; i < 30 && Emu.scene().getCurrentItem() != item; i++) press(ButtonName.DOWN);
        assertSame(item, Emu.scene().getCurrentItem());
    }

    private static void toNews() {
        Main.newsScreen.show();
        settle();
    }

    @Test public void a_feedShowsEveryRecordKindNewestFirst() {
        Class<?>[] kinds = { Record.class, Record2.class, ListItem.class, ListItem.class, ProfilePhotoItem.class, FriendInvitation.class };
        List<CommentItem> rows = rows();
        for (int k = 0; k < made.size(); k++) {
            String[] lu = made.get(k);
            CommentItem c = rows.get(made.size() - 1 - k);
            assertEquals(lu[1], lu[2], c.getUpdateId() + "");
            assertSame(lu[1], kinds[k], update(c).getClass());
            assertEquals(lu[1], lu[6], update(c).getUser().getTitle());
            assertEquals(lu[1], Long.parseLong(lu[7]), c.getTimestamp());
        }
        assertEquals("is now friends with Alice Smith", text(rows.get(5)));
        assertEquals("Bob's first thought", text(rows.get(4)));
        assertEquals("the comment Alice wrote", 1, rows.get(4).getCommentCount());
        assertEquals("camera caption", text(rows.get(3)));
        assertEquals(Long.parseLong(made.get(2)[9]), ((ListItem) update(rows.get(3))).getPhotoId());
        assertEquals("stored caption", text(rows.get(2)));
        assertEquals(Long.parseLong(made.get(4)[9]), ((ListItem) update(rows.get(1))).getPhotoId());
        FriendInvitation cu = (FriendInvitation) update(rows.get(0));
        assertEquals("Alice Smith > Bob Smith", rows.get(0).label);
        assertEquals("\"Nice thought\"", text(rows.get(0)));
        assertEquals(bob.id, cu.getUpdateOwnerId() + "");
        assertEquals(made.get(1)[2], cu.getCommentedUpdateId() + "");
    }

    @Test public void b_shareThought() throws Exception {
        moveTo(Main.newsScreen.getItemAt(0));
        press(ButtonName.SELECT);                // Share an update
        press(ButtonName.SELECT);                // Share a thought
        assertSame(Main.sendUpdateScreen, Emu.scene());
        Emu.keys("Hi");
        press(ButtonName.SELECT);
        assertTrue("the screen's warning", OverlayScreen.popupVisible);
        press(ButtonName.SELECT);                // OK
        Emu.keys(" there, Bob");
        press(ButtonName.SELECT);
        String[] lu = lu("TU");
        shared = lu[2];
        assertEquals("Hi there, Bob", lu[8]);
        assertEquals(aliceId, lu[4]);
        assertSame(Main.newsScreen, Emu.scene());
        Emu.waitFor("the thought in the feed", 5000, () -> row(lu[2]) == rows().get(0));
        assertEquals("Hi there, Bob", text(rows().get(0)));
        Emu.press(ButtonName.SOFT2);             // closes the share dropdown
        assertTrue("the header picture fits the header", Main.session.getImage().getHeight() <= Main.thumbnailHeight);
    }

    @Test public void c_readComments() throws Exception {
        moveTo(row(made.get(1)[2]));             // Bob's thought
        press(ButtonName.SELECT);
        assertSame(Main.commentsForm, Emu.scene());
        Emu.waitFor("the comments", 5000, () -> !Main.commentsForm.isLocked);
        assertSame(row(made.get(1)[2]), Main.commentsForm.getItemAt(1));
        ProfileItem k = (ProfileItem) Main.commentsForm.getItemAt(2);
        assertEquals("Alice Smith", k.label);
        assertEquals("Nice thought", String.join("", k.lines).trim());
    }

    @Test public void d_writeComment() throws Exception {
        moveTo(Main.commentsForm.getItemAt(0)); // Add a comment
        Emu.press(ButtonName.SELECT);
        ((TextBox) Emu.current()).setString("Thanks for sharing");
        Emu.command("Send");
        String[] luuc = bob.expect("LUUC");
        assertEquals(bob.id, luuc[1]);
        assertEquals(made.get(1)[2], luuc[2]);
        assertEquals("Thanks for sharing", luuc[8]);
        assertEquals("Bob, the owner, is told", "UUC", bob.expect("LN")[1]);
        Emu.waitFor("the new comment", 5000, () -> Main.commentsForm.size() == 4);
        assertEquals("Thanks for sharing", String.join("", ((ProfileItem) Main.commentsForm.getItemAt(3)).lines).trim());
        assertEquals(2, row(made.get(1)[2]).getCommentCount());
        press(ButtonName.SOFT2);
        assertSame(Main.newsScreen, Emu.scene());
    }

    @Test public void e_notifications() throws Exception {
        String mine = shared;                    // Alice's thought
        bob.send("UUC", aliceId, mine, "Hello Alice");
        Emu.waitFor("the badge row", 5000, () -> "2 New Notifications".equals(Main.newsScreen.getItemAt(1).label));
        assertEquals(1, row(mine).getCommentCount());
        toNews();
        moveTo(Main.newsScreen.getItemAt(1));
        press(ButtonName.SELECT);
        assertSame(Main.unreadNotificationsScreen, Emu.scene());
        Emu.waitFor("the list", 5000, () -> !Main.unreadNotificationsScreen.isLocked);
        assertEquals(2, Main.unreadNotificationsScreen.size());
        assertEquals(0, Notification.getUnreadCount());
        assertFalse("the badge row is gone", Main.newsScreen.getItemAt(1) instanceof ImageLabelItem);
        CommentItem n = (CommentItem) Main.unreadNotificationsScreen.getItemAt(0);
        assertTrue(text(n), text(n).startsWith("commented on your thought: Hello Alice"));
        assertTrue(n.listener instanceof Invitation);
        assertTrue(Main.unreadNotificationsScreen.getItemAt(1) instanceof CommentItem && ((CommentItem) Main.unreadNotificationsScreen.getItemAt(1)).listener instanceof ProfileData);
        moveTo(n);
        press(ButtonName.SELECT);                // opens Alice's thought and its comments
        Emu.waitFor("the comments", 5000, () -> Emu.scene() == Main.commentsForm && !Main.commentsForm.isLocked);
        assertEquals(mine, ((CommentItem) Main.commentsForm.getItemAt(1)).getUpdateId() + "");
        Item k = Main.commentsForm.getCurrentItem();
        assertEquals("the comment is selected", "Bob Smith", k.label);
        toNews();
    }

    @Test public void f_friendsUpdateArrivesLive() throws Exception {
        press(ButtonName.RIGHT);                 // Inbox tab
        assertFalse(Main.newsScreen.hasBadge());
        bob.send("TU", "Live from Bob");
        String id = lu("TU")[2];
        Emu.waitFor("the update on top", 5000, () -> row(id) == rows().get(0));
        assertEquals("Live from Bob", text(rows().get(0)));
        assertTrue("the News tab badge", Main.newsScreen.hasBadge());
        press(ButtonName.LEFT);
        assertSame(Main.newsScreen, Emu.scene());
        assertFalse(Main.newsScreen.hasBadge());
    }

    @Test public void g_meTabNotificationsAndUnreadCount() throws Exception {
        bob.send("UUC", aliceId, shared, "One more");
        Emu.waitFor("the unread count", 5000, () -> Notification.getUnreadCount() == 1);
        NotificationsScreen list = Main.profileScreen.settingsMenu.notificationScreen;
        list.performAction();                    // Me, View More Options, View Notifications
        Emu.waitFor("the Me tab's list", 5000, () -> !list.isLocked && list.size() == 3);
        assertEquals(0, Notification.getUnreadCount());
        Peer again = new Peer(Emu.server.getPort());   // the server agrees: nothing unread
        again.send("UA", aliceMobile, "1111", "en", "0");
        again.expect("UA");
        again.send("UNNCG");
        assertEquals("0", again.expect("UNNC")[1]);
        again.close();
    }

    @Test public void r_parseRecordKinds() {
        String[] fau = { "FAU", "1", "", aliceId, "0", "A", "5", "text", "2", "B", "3" };
        for (String kind : new String[] { "I", "S", "FI", "FS" }) {
            fau[2] = kind;
            assertEquals(3, ((Record) Main.parseRecord(fau, 0, false)).getDetails().getCommentCount());
        }
        String[] tu = { "TU", "1", "FI", aliceId, "0", "A", "5", "text", "4" };
        assertEquals(4, Main.parseRecord(tu, 0, false).getDetails().getCommentCount());
        tu[2] = "S";
        assertNull(Main.parseRecord(tu, 0, false));
        tu[0] = "XU";
        assertNull(Main.parseRecord(tu, 0, false));
    }

    @Test public void r_feedOrder() {
        long newest = rows().get(0).getTimestamp(), second = rows().get(1).getTimestamp();
        MessageDispatcher.dispatchCommand("OU\u0001F0\u0001TU\u00019001\u0001I\u0001" + bob.id + "\u00010\u0001Bob Smith\u0001"
                + second + "\u0001an older one\u00010");
        MessageDispatcher.dispatchCommand("OU\u0001F0\u0001TU\u00019002\u0001I\u0001" + bob.id + "\u00010\u0001Bob Smith\u0001"
                + (newest + 1) + "\u0001the newest\u00010");
        assertEquals("the newest", text(rows().get(0)));
        assertEquals("after the items of the same time", "an older one", text(rows().get(3)));
    }

    @Test public void r_unreadCount() {
        MessageDispatcher.dispatchCommand("UNNC\u00011");
        assertEquals("1 New Notification", Main.newsScreen.getItemAt(1).label);
        MessageDispatcher.dispatchCommand("LN\u0001UUC\u00019\u0001" + bob.id + "\u00010\u0001Bob Smith\u00015\u0001hi\u0001"
                + aliceId + "\u00011\u0001TU\u00012");
        assertEquals("2 New Notifications", Main.newsScreen.getItemAt(1).label);
        MessageDispatcher.dispatchCommand("UNNLT");
        assertEquals(0, Notification.getUnreadCount());
        assertFalse(Main.newsScreen.getItemAt(1) instanceof ImageLabelItem);
    }
}
