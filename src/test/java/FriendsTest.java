/*
 * Drives the emulated app as the signed-in member Alice and plays every other member through a
 * Peer connected to the same stub server, checking both the screens and the messages each side
 * receives. The class setup writes the phone book, registers Pat and Quin, then signs Alice in.
 * Most tests make fresh members with member or friend, whose numbers come from a shared counter,
 * so members from earlier tests do not clash. The helpers move the focus with key presses, wait
 * out screen slides, and answer popups with the default button.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import server.StubServer;

/**
 * Friends jobs as the signed-in app user Alice: the Friends tab, profiles, friend actions,
 * requests, adding by number, the non-friend message prompt; other members are Peers.
 */
public class FriendsTest {
    /**
     * The country passed to every registration, including Alice's sign-in.
     */
    static final String UK = "United Kingdom";
    /**
     * Suffix for numbers made by member: the first is 07700900200, the next 07700900201. These
     * differ from Alice's 07700900100 and from the phone book's numbers.
     */
    static int next = 200;

    /**
     * The two phone-book entries that are members; the phone-book tests expect exactly these as
     * rows.
     */
    static Peer pat, quin;

    @BeforeClass public static void boot() throws Exception {
        // The phone book must exist before Emu.boot, which points the "phonebook" property at
        // target/FriendsTest/phonebook.txt.
        Path dir = Files.createDirectories(Paths.get("target", "FriendsTest"));
        // Pat is written in national form, Quin in international form, and Ray with a number that
        // is never registered. The last line has no ';' separator.
        Files.write(dir.resolve("phonebook.txt"), ("Pat;07700 900301\nQuin;+44 7700 900302\nRay;07700 900303\n"
                + "No number\n").getBytes("UTF-8"));
        Emu.boot("FriendsTest");
        // Registered before Alice signs in, so they are already members when her phone book is
        // first read.
        pat = Peer.register(Emu.server.getPort(), UK, "07700900301", "Pat", "1234");
        quin = Peer.register(Emu.server.getPort(), UK, "07700900302", "Quin", "1234");
        // Alice's national number 07700900100 is the "+447700900100" that peers quote in FAN to
        // request her.
        Emu.signIn(UK, "07700900100", "Alice", "1000");
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    /** Friends sorted by name under "Find & add friends"; pending requests add a row below it. */
    @Test public void friendsTabListsFriendsByNameAndTheRequestsRow() throws Exception {
        // Zed is made before Bea, so the order checked below comes from the names and not from
        // creation order.
        Peer zed = friend("Zed"), bea = friend("Bea");
        Main.friendsScreen.show();
        settle();
        FriendsScreen tab = Main.friendsScreen;
        assertEquals("Find & add friends", tab.getItemAt(0).label);
        assertTrue(indexOf(tab, bea.name) < indexOf(tab, zed.name));
        Peer asker = member("Ann");
        // FAN with "0" and Alice's international number is a friend request to her; the wait below
        // lasts until the app has stored it.
        asker.send("FAN", "0", "+447700900100");
        Emu.waitFor("the requests row", 5000, () -> FriendRequest.findRequest(id(asker)) != null);
        // The pattern accepts both "1 friend request" and the plural form, since requests may
        // remain from earlier tests.
        assertTrue(tab.getItemAt(1).label.matches("\\d+ friend requests?"));
        assertTrue(tab.hasBadge());
        Emu.screenshot("FriendsTest-tab");
    }

    /** A friend's profile, their friends, and a stranger's profile with Add Friend (FAI). */
    @Test public void profileShowsUpdatesFriendsAndAddFriendForAStranger() throws Exception {
        Peer bob = friend("Bob"), cat = member("Cat");
        // Cat requests Bob and Bob accepts with FAI, so Bob's friends are Alice and Cat. That
        // makes the size of 2 expected on the friends list further down.
        bob.send("TU", "Hello from Bob");
        cat.send("FAN", "0", "+" + bob.mobile);
        bob.expect("UFR");
        bob.send("FAI", "0", cat.id);
        cat.expect("FAC");
        Main.friendsScreen.show();
        select(i -> i instanceof ProfileItem2 && ((ProfileItem2) i).getOwner().getTitle().equals(bob.name));
        FriendProfileScreen profile = Main.friendProfileScreen;
        // Four rows: More Options, Bob's name and two CommentItems, of which the test checks only
        // the kind.
        Emu.waitFor("Bob's profile", 5000, () -> Emu.scene() == profile && !profile.isLocked && profile.size() == 4);
        assertEquals("More Options", profile.getItemAt(0).label);
        assertEquals(bob.name, profile.getItemAt(1).label);
        assertTrue(profile.getItemAt(2) instanceof CommentItem && profile.getItemAt(3) instanceof CommentItem);
        select(i -> "More Options".equals(i.label));
        UserPostsScreen friends = Main.userFriendsScreen;
        // While the test holds the server's lock, View Friends gets no answer, so the list stays
        // locked while Back is pressed. Leaving the block releases the answer.
        synchronized (Emu.field(Emu.server, "lock")) {                  // the server holds its answer
            select(i -> "View Friends".equals(i.label));
            Emu.waitFor("the list, locked", 5000, () -> Emu.scene() == friends && friends.isLocked);
            press(ButtonName.SOFT2);
            assertSame("Back on the locked list goes back one screen", profile, Emu.scene());
        }
        // The held answer still unlocks the list after Back. Waiting for that keeps it from
        // arriving while the list is opened again.
        Emu.waitFor("the held answer", 5000, () -> !friends.isLocked);
        select(i -> "More Options".equals(i.label));
        select(i -> "View Friends".equals(i.label));
        Emu.waitFor("Bob's friends", 5000, () -> Emu.scene() == friends && !friends.isLocked && friends.size() == 2);
        // painted collects the strings each row draws, so this checks the text itself and not only
        // the row objects.
        assertTrue("each row shows its own member", painted(friends.getItemAt(0)).contains(Main.session.getTitle())
                && painted(friends.getItemAt(1)).contains(cat.name));
        select(i -> ((ProfileItem2) i).getOwner().getTitle().equals(cat.name));
        Emu.waitFor("Cat's profile", 5000, () -> Emu.scene() == profile && !profile.isLocked && profile.getFriend().getTitle().equals(cat.name));
        select(i -> "Add Friend".equals(i.label));
        // The second field of the UFR that Cat receives is the requester's id.
        assertEquals(Main.session.getUserId() + "", cat.expect("UFR")[1]);
        answer("A friend request has been sent");
    }

    /** Send Message opens the chat, whose View Profile comes back; Remove Friend asks, then both lose the other. */
    @Test public void friendMenuMessagesAndRemovesAfterAsking() throws Exception {
        Peer dan = friend("Dan");
        FriendUser f = FriendUser.findFriend(Long.parseLong(dan.id));
        // Opens the friend menu directly, with the FriendUser stored for Dan.
        Main.friendMenuScreen.showFriendMenu(f);
        select(i -> "Send Message".equals(i.label));
        Emu.waitFor("the chat", 5000, () -> Emu.scene() instanceof ChatScreen && ((ChatScreen) Emu.scene()).getUser() == f);
        ((ChatScreen) Emu.scene()).onSelect("View Profile");
        Emu.waitFor("Dan's profile", 5000, () -> Emu.scene() == Main.friendProfileScreen && Main.friendProfileScreen.getFriend() == f);
        Main.friendMenuScreen.showFriendMenu(f);
        select(i -> "Remove Friend".equals(i.label));
        assertTrue("asks first", OverlayScreen.popupVisible);
        press(ButtonName.SELECT);                         // Cancel is the default button
        assertTrue(FriendUser.exists(f.getUserId()));
        // The confirmation is asked again; LEFT moves from the default Cancel to the other button,
        // and SELECT confirms.
        select(i -> "Remove Friend".equals(i.label));
        press(ButtonName.LEFT);
        press(ButtonName.SELECT);
        // Dan is told of the removal by an FBR carrying Alice's id.
        assertEquals(Main.session.getUserId() + "", dan.expect("FBR")[1]);
        Emu.waitFor("Dan gone", 5000, () -> !FriendUser.exists(f.getUserId()) && Emu.scene() == Main.friendsScreen);
        assertEquals(-1, indexOf(Main.friendsScreen, dan.name));
    }

    /** A request shows on the requests row; Accept makes both friends, Decline drops it. */
    @Test public void requestsAreAcceptedOrDeclined() throws Exception {
        Peer eve = member("Eve"), fay = member("Fay");
        eve.send("FAN", "0", "+447700900100");
        fay.send("FAN", "0", "+447700900100");
        Main.friendsScreen.show();
        Emu.waitFor("two requests", 5000, () -> FriendRequest.findRequest(id(eve)) != null && FriendRequest.findRequest(id(fay)) != null);
        // With Eve's and Fay's requests pending, the row label ends in the plural "friend
        // requests".
        select(i -> i.label != null && i.label.endsWith("friend requests"));
        // Waits for the focused request's picture before any key moves the focus.
        Emu.waitFor("the focused request's picture", 5000, () -> ((CommentItem) Emu.scene().getCurrentItem()).getImage() != null);
        // Matches the request's details item by identity, so the focus moves to Eve's row and not
        // to another pending request.
        select(i -> i == FriendRequest.findRequest(id(eve)).getDetails());
        select(i -> "Accept".equals(i.label));
        assertEquals(Main.session.getUserId() + "", eve.expect("FAC")[1]);
        Emu.waitFor("Eve in the list", 5000, () -> indexOf(Main.friendsScreen, eve.name) > 0);
        // With Eve accepted, only Fay remains and the row switches to the singular label.
        select(i -> "1 friend request".equals(i.label));
        select(i -> i == FriendRequest.findRequest(id(fay)).getDetails());
        select(i -> "Decline".equals(i.label));
        Emu.waitFor("Fay's request gone", 5000, () -> FriendRequest.findRequest(id(fay)) == null);
        assertFalse(FriendUser.exists(id(fay)));
        // After Fay's decline, row 1 must not be a row whose label ends in "request", the form the
        // one-request row used.
        assertFalse("no requests row", Main.friendsScreen.getItemAt(1) != null && Main.friendsScreen.getItemAt(1).label != null
                && Main.friendsScreen.getItemAt(1).label.endsWith("request"));
    }

    /** Add is refused for a number too short; a member's number sends the request (FEC, FAN). */
    @Test public void addByNumberSendsARequestAndRefusesAShortNumber() throws Exception {
        Peer gus = member("Gus");
        // Five digits are too few, so Add leaves the app on the Add Friend screen.
        addByNumber("12345");
        assertTrue("still on Add Friend", Emu.scene() instanceof AddFriendScreen);
        addByNumber(national(gus));
        assertEquals(Main.session.getUserId() + "", gus.expect("UFR")[1]);
        answer("A friend request has been sent");
    }

    /**
     * FEC relation codes and the prompt that follows each: 1 accept (FAN 0 makes friends), 2 already
     * requested, 3 not a member (Invite: FAN 1, recorded and "sent" on the console), 4 already
     * invited, 5 already friends.
     */
    @Test public void relationCodesDecideThePrompt() throws Exception {
        Peer hal = member("Hal"), ivy = member("Ivy"), joe = friend("Joe");
        hal.send("FAN", "0", "+447700900100");
        Emu.waitFor("Hal's request", 5000, () -> FriendRequest.findRequest(id(hal)) != null);
        // Hal has already requested Alice, so the server answers code 1 and the prompt's button
        // accepts Hal.
        addByNumber(national(hal));
        answer("You need to accept");
        Emu.waitFor("Hal a friend", 5000, () -> FriendUser.exists(id(hal)));
        addByNumber(national(ivy));
        ivy.expect("UFR");
        answer("A friend request has been sent");
        addByNumber(national(ivy));
        answer("You have already sent");
        // No member has this number, so the answer is code 3 and the prompt offers an invitation.
        addByNumber("07700900999");
        answer("May we invite");
        answer("An invitation has been sent");
        // The stub server records the invite text in smsOutbox instead of sending it.
        assertTrue(StubServer.smsOutbox.contains("SMS invite to +447700900999 from Alice Smith"));
        addByNumber("07700900999");
        answer("You have invited");
        addByNumber(national(joe));
        answer("You are already friends");
    }

    /** Messaging a non-friend brings the server's prompt; its button sends FAI (add, or accept). */
    @Test public void messagingANonFriendPromptsToAddOrAccept() throws Exception {
        Peer kim = member("Kim"), lea = member("Lea");
        lea.send("FAN", "0", "+447700900100");
        Emu.waitFor("Lea's request", 5000, () -> FriendRequest.findRequest(id(lea)) != null);
        // Opens Kim's profile from a Photo built from Kim's id and name, without going through the
        // Friends tab.
        Main.friendProfileScreen.showFriend(Photo.create(id(kim), 0, kim.name));
        Emu.waitFor("Kim's profile", 5000, () -> Emu.scene() == Main.friendProfileScreen && !Main.friendProfileScreen.isLocked);
        assertNotNull(find(Main.friendProfileScreen, i -> "Add Friend".equals(i.label)));
        select(i -> "Send Message".equals(i.label));
        sendChat();
        // Sending to a non-friend brings the server's prompt; its default button sends FAI, which
        // reaches Kim as a request (UFR).
        answer("You need to add Kim");
        assertEquals(Main.session.getUserId() + "", kim.expect("UFR")[1]);
        answer("A friend request has been sent");
        // Opens the conversation with Lea from the inbox; Lea is not a friend yet, only a pending
        // requester.
        Main.inboxScreen.getConversation(id(lea), true).open(true);
        sendChat();
        answer("You need to accept Lea");
        // Lea has a pending request, so the same prompt accepts it and Lea receives FAC.
        lea.expect("FAC");
        Emu.waitFor("Lea a friend", 5000, () -> FriendUser.exists(id(lea)));
    }

    /** At the first login the phone book's members are rows to tick; Continue requests the ticked. */
    @Test public void firstLoginOffersThePhoneBooksMembers() throws Exception {
        // Stage 4 makes showCurrentScreen replay the first login. Stage 5 is set back at the end
        // so later logins land on the News tab.
        Main.session.setStage((byte) 4);
        Main.showCurrentScreen();                        // logs in again, as after signing up
        Emu.waitFor("the welcome", 10000, () -> Emu.scene() instanceof ConfirmScreen);
        press(ButtonName.SELECT);
        // Instance 0 is the first-login step; the Friends tab uses instance 1 in the next test.
        Defaults step = Defaults.getInstance((byte) 0);
        Emu.waitFor("the members", 5000, () -> Emu.scene() == step && !step.isLocked && step.size() == 3);
        // Row values are numbers in international form. Pat's "07700 900301" shows as "+" followed
        // by Pat's mobile, the same form as Quin's "+44 7700 900302".
        assertEquals("+" + pat.mobile, ((AlreadyFriendItem) step.getItemAt(1)).getValue());
        assertTrue(painted(step.getItemAt(1)).contains(pat.name));
        assertEquals("+" + quin.mobile, ((AlreadyFriendItem) step.getItemAt(2)).getValue());
        Emu.screenshot("FriendsTest-first-login");
        // Selecting a member row ticks it, and Continue sends requests only for the ticked rows.
        select(i -> i == step.getItemAt(1));
        assertTrue(((AlreadyFriendItem) step.getItemAt(1)).isChecked());
        select(i -> "Continue".equals(i.label));
        assertEquals(Main.session.getUserId() + "", pat.expect("UFR")[1]);
        // The birthday step appears before the popup that confirms the request is answered.
        Emu.waitFor("the birthday step", 5000, () -> Emu.scene() instanceof ProfileEditScreen);
        answer("A friend request has been sent");
        Main.session.setStage((byte) 5);
    }

    /** Friends tab, Add from Phone Book: the same rows; Add Friends requests the ticked ones. */
    @Test public void friendsTabAddsFromThePhoneBook() throws Exception {
        Main.friendsScreen.show();
        select(i -> "Find & add friends".equals(i.label));
        select(i -> "Add from Phone Book".equals(i.label));
        Defaults screen = Defaults.getInstance((byte) 1);
        Emu.waitFor("the members", 5000, () -> Emu.scene() == screen && !screen.isLocked && screen.size() == 3);
        select(i -> i instanceof AlreadyFriendItem && ((AlreadyFriendItem) i).getValue().equals("+" + quin.mobile));
        select(i -> "Add Friends".equals(i.label));
        assertEquals(Main.session.getUserId() + "", quin.expect("UFR")[1]);
        Emu.waitFor("the Friends tab", 5000, () -> Emu.scene() == Main.friendsScreen);
        // Quin's row is removed once requested, so only the other row and the row above it remain.
        assertEquals("the ticked row is gone", 2, screen.size());
        answer("A friend request has been sent");
    }

    /** Either side may accept: Alice's request accepted by the peer, and requests crossing each other. */
    @Test public void aRequestIsAcceptedFromEitherSide() throws Exception {
        Peer max = member("Max"), ned = member("Ned");
        // With nothing pending from Max, sendFriendAction sends a request. Max's FAI with Alice's
        // id then makes them friends.
        Main.sendFriendAction(id(max), false);
        max.expect("UFR");
        max.send("FAI", "0", Main.session.getUserId() + "");
        Emu.waitFor("Max a friend", 5000, () -> FriendUser.exists(id(max)));
        ned.send("FAN", "0", "+447700900100");
        Emu.waitFor("Ned's request", 5000, () -> FriendRequest.findRequest(id(ned)) != null);
        // Ned has already requested, so the same call accepts him: Ned receives FAC and the
        // pending request is removed.
        Main.sendFriendAction(id(ned), false);
        Emu.waitFor("Ned a friend, request gone", 5000, () -> FriendUser.exists(id(ned)) && FriendRequest.findRequest(id(ned)) == null);
        ned.expect("FAC");
    }

    /** Removal works both ways: the other member removing Alice takes them off her list too. */
    @Test public void removalByTheOtherSideEmptiesBothLists() throws Exception {
        Peer oli = friend("Oli");
        // Oli removes Alice with FBI, and the server confirms to Oli with FBC.
        oli.send("FBI", Main.session.getUserId() + "");
        oli.expect("FBC");
        Emu.waitFor("Oli gone", 5000, () -> !FriendUser.exists(id(oli)) && indexOf(Main.friendsScreen, oli.name) < 0);
        // Oli then asks for his own friend list (UFG). A two-field UFT answer, with no UFME among
        // anything Oli has seen, shows Alice gone on his side too.
        oli.send("UFG", oli.id);
        assertEquals(2, oli.expect("UFT").length);
        assertFalse(String.join(" ", oli.seen).contains("UFME"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A new member (a Peer logged in over the wire). */
    private static Peer member(String first) throws Exception {
        // The typed number is national; member peers do not appear in the phone book file.
        return Peer.register(Emu.server.getPort(), UK, "07700900" + next++, first, "1234");
    }

    /** A new member who is already Alice's friend (their request, accepted by the app). */
    private static Peer friend(String first) throws Exception {
        Peer p = member(first);
        // The peer requests Alice, then the app accepts through sendFriendAction. The peer
        // receiving FAC confirms that the acceptance reached the server.
        p.send("FAN", "0", "+447700900100");
        Emu.waitFor(first + "'s request", 5000, () -> FriendRequest.findRequest(id(p)) != null);
        Main.sendFriendAction(id(p), false);
        p.expect("FAC");
        Emu.waitFor(first + " a friend", 5000, () -> FriendUser.exists(id(p)));
        return p;
    }

    private static long id(Peer p) {
        // Peer ids travel as strings, while the app's lookups take longs.
        return Long.parseLong(p.id);
    }

    /** Friends tab, Find & add friends, Add by Number, type the number, Add. */
    private static void addByNumber(String typed) {
        // Starts from the Friends tab each time, so it works from whatever screen the previous
        // step left.
        Main.friendsScreen.show();
        select(i -> "Find & add friends".equals(i.label));
        select(i -> "Add by Number".equals(i.label));
        select(i -> "Mobile Number".equals(i.label));
        // Each digit goes as a raw key code to the focused Mobile Number field.
        Emu.keys(typed);
        select(i -> "Add".equals(i.label));
    }

    /** In the chat on screen: a key opens the composer, types "h" (multi-tap), Done sends it. */
    private static void sendChat() {
        Emu.waitFor("the chat", 5000, () -> Emu.scene() instanceof ChatScreen);
        settle();
        // Waits before Done so the typed multi-tap letter is settled.
        Emu.keys("44");
        Emu.sleep(1500);
        press(ButtonName.SOFT1);
    }

    /** Waits for the popup starting with text, then fires its default button. */
    private static void answer(String text) {
        Emu.waitFor("the popup " + text, 5000, () -> popupText().startsWith(text));
        press(ButtonName.SELECT);
    }

    private static String national(Peer p) {
        // Turns an international mobile into national form: "447700900205" becomes "0" +
        // "7700900205", that is 07700900205.
        return "0" + p.mobile.substring(2);
    }

    private static void settle() {
        // Scenes that are not OverlayScreens never slide; sync then flushes the events still
        // queued.
        Emu.waitFor("the slide", 5000, () -> !(Emu.scene() instanceof OverlayScreen) || !((OverlayScreen) Emu.scene()).isTransitioning());
        Emu.sync();
    }

    private static void press(ButtonName b) {
        // Keys pressed during a slide are dropped, so each press waits for the slide both before
        // and after.
        settle();
        Emu.press(b);
        settle();
    }

    private static Item find(MenuScreen2 s, Predicate<Item> p) {
        // Returns the first item matching p, in list order, or null.
        for (int i = 0; i < s.size(); i++) if (p.test(s.getItemAt(i))) return s.getItemAt(i);
        return null;
    }

    /** Moves the focus with DOWN/UP to the first item matching p on the screen shown, then selects it. */
    private static void select(Predicate<Item> p) {
        settle();
        // The item may appear only when the server's answer arrives, so its appearance is awaited
        // before the search.
        Emu.waitFor("the item", 5000, () -> find(Emu.scene(), p) != null);
        MenuScreen2 s = Emu.scene();
        Item item = find(s, p);
        for (int n = 0; n < 20 && s.getCurrentItem() != item; n++) {
            // Finds the focused row's index; when the focused item is not in the list, at ends at
            // size and DOWN is pressed.
            int at = 0;
            while (s.getItemAt(at) != s.getCurrentItem() && at < s.size()) at++;
            // UP when the focus is below the target, otherwise DOWN. For example, with the focus
            // on row 3 and the target on row 1, UP is pressed twice. The count of 20 bounds the
            // loop.
            press(at < s.size() && at > indexOf(s, item) ? ButtonName.UP : ButtonName.DOWN);
        }
        // The assertion fails instead of selecting another row when 20 presses did not reach the
        // item.
        assertTrue("focus on the item", s.getCurrentItem() == item);
        press(ButtonName.SELECT);
    }

    private static int indexOf(MenuScreen2 s, Object itemOrTitle) {
        for (int i = 0; i < s.size(); i++) {
            Item it = s.getItemAt(i);
            // Matches the item itself, or a ProfileItem2 whose owner's title equals the given
            // name.
            if (it == itemOrTitle || it instanceof ProfileItem2 && ((ProfileItem2) it).getOwner().getTitle().equals(itemOrTitle)) return i;
        }
        return -1;
    }

    /** The strings an item draws. */
    private static String painted(Item item) {
        StringBuilder sb = new StringBuilder();
        // Paints into an off-screen 240x60 image; only the strings matter, so nothing is shown on
        // the device.
        J2SEMutableImage img = new J2SEMutableImage(240, 60);
        item.paint(new J2SEDisplayGraphics((Graphics2D) img.getImage().getGraphics(), img) {
            public void drawString(String str, int x, int y, int anchor) {
                // Every string the item draws is appended with a '|' after it, in drawing order.
                sb.append(str).append('|');
            }
        }, 240, 60, false);
        return sb.toString();
    }

    /** The text of the popup on screen, "" when none. */
    private static String popupText() throws Exception {
        // The popup's lines are read from a private static field and joined with spaces, so
        // callers can match text that spans several lines.
        if (!OverlayScreen.popupVisible) return "";
        Field f = OverlayScreen.class.getDeclaredField("popupLines");
        f.setAccessible(true);
        return String.join(" ", (String[]) f.get(null));
    }
}
