/*
 * Drives the app in the emulator through registration and login as one ordered series of JUnit
 * tests that share a single running app, so each test starts on the screen the previous one left.
 * Name-ascending order runs j1 to j8 and then k1 to k5, and a failure early on leaves later tests
 * on the wrong screen. Helpers wait for a screen's class and readiness before pressing keys, and
 * read private fields by reflection to get field verdicts, popup text and prompts. Every line
 * printed to System.out is kept and counted to check which requests and pushes the server handled.
 * startAgain relaunches the MIDlet in the same emulator, with or without deleting its record
 * stores, to model a restart or a fresh install.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/**
 * Registration and sign-in, in order as a user goes: a new number from a fresh install (stage 0)
 * to the home tabs, quit and start again; then a fresh install of the same number logs in with
 * its PIN (wrong PIN, Forgot PIN, Edit Number) and reaches home with a friend's waiting message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {
    /**
     * The full number the session holds after "07700900123" is typed with the United Kingdom
     * chosen, as j3 asserts; the server's printed lines are matched against it.
     */
    static final String MOBILE = "447700900123";
    /**
     * Every println line since boot, across all tests; the list is synchronized because lines are
     * added by whatever thread prints while the test thread scans them.
     */
    static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The second client, registered in k1; k3 and k5 use its id.
     */
    static Peer bob;

    @BeforeClass public static void boot() throws Exception {
        PrintStream real = System.out;   // keeps what the stand-in server prints, to check its requests
        // The wrapper is installed before Emu.boot so the server's first lines are kept too; only
        // println(String) is recorded, so output through other print methods passes through
        // uncounted.
        System.setOut(new PrintStream(real, true) {
            @Override public void println(String x) {
                printed.add(x);
                super.println(x);
            }
        });
        Emu.boot("RegistrationTest");
        // Every later test assumes the previous one left the app in place, starting with the
        // welcome screen that j1 leaves by its left soft key.
        shown("the welcome screen", ConfirmScreen.class);
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    /**
     * Counts matches rather than finding one, because tests compare exact totals since boot, e.g.
     * 2 for a second SMS after the first was sent in j3.
     */
    static int serverSaw(String part) {
        int n = 0;
        // A synchronized list does not guard its iterator, so the scan locks the list itself to
        // keep a concurrent println from breaking the loop.
        synchronized (printed) {
            for (String l : printed) if (l.contains(part)) n++;
        }
        return n;
    }

    /** Waits until a screen of this class is shown, loaded and its slide-in over (keys are dropped till then). */
    static void shown(String what, Class<?> c) {
        try {
            // Polled for up to 5 seconds; the cast assumes every scene is an OverlayScreen.
            Emu.waitFor(what, 5000, () -> c.isInstance(Emu.scene()) && !((OverlayScreen) Emu.scene()).isTransitioning() && !Emu.scene().isLocked());
        } catch (AssertionError e) {
            OverlayScreen s = (OverlayScreen) Emu.scene();
            throw new AssertionError(e.getMessage() + "; shown: " + s + (s.isTransitioning() ? " sliding" : "") + (s.isLocked() ? " locked" : ""));
        }
    }

    static void down(int n) {
        for (int i = 0; i < n; i++) Emu.press(ButtonName.DOWN);
    }

    /**
     * The cast assumes the named item is a StatusItem.
     */
    static StatusItem field(String name) {
        return (StatusItem) AccountRegistry.findByName(name);
    }

    /** Types into the focused field and waits for the server's verdict on it. */
    static void typeAndCheck(String name, String text, boolean valid) throws Exception {
        // The private state byte is expected to be 1 for an accepted text and 0 for a refused one.
        Field state = StatusItem.class.getDeclaredField("state");
        state.setAccessible(true);
        Emu.keys(text);
        // Typed text is added to what the field holds, so j5 types "12" (refused) then "34" and
        // ends with "1234" accepted; the item is looked up again on each poll.
        Emu.waitFor(name + " checked", 8000, () -> (Byte) state.get(field(name)) == (valid ? 1 : 0));
    }

    static String popup() throws Exception {
        // null means no popup; callers poll until it is non-null and contains a phrase.
        if (!OverlayScreen.popupVisible) return null;
        Field f = OverlayScreen.class.getDeclaredField("popupLines");
        f.setAccessible(true);
        // popupLines is static, hence the null receiver; lines are joined with spaces so
        // contains() can match across them.
        return String.join(" ", (String[]) f.get(null));
    }

    /** On the country list (filtered to "united k"): the United Kingdom, then a valid number, then Continue. */
    static void chooseNumber(String typed) throws Exception {
        shown("the country list", CountrySelectScreen.class);
        // One DOWN moves from the first item onto the single filtered match, as in j2.
        down(1);
        Emu.press(ButtonName.SELECT);
        shown("the number screen", MobileNumberScreen.class);
        typeAndCheck("mobileNumber", typed, true);
        // Only an accepted number offers Continue below the field; with a refused one DOWN stays
        // put, as j3 checks.
        down(1);
        Emu.press(ButtonName.SELECT);
    }

    /** Me tab: View More Options, Exit. */
    static void quit() {
        shown("the Me tab", ProfileScreen.class);
        Emu.press(ButtonName.SELECT);
        shown("the options", SettingsMenu.class);
        // Exit is taken to be seven items below the first option.
        down(7);
        Emu.press(ButtonName.SELECT);
    }

    /** Starts the app again in the same emulator (same RMS); a fresh install has no RMS. */
    static void startAgain(boolean fresh) throws Exception {
        if (fresh) {
            // Removing both stores leaves the next start with no saved stage, number or PIN, as on
            // a new phone.
            RecordStore.deleteRecordStore("fd");
            RecordStore.deleteRecordStore("fd-m");
        }
        // Cleared so that waits on Main.newsScreen see the screen built by the new launch, not the
        // old one.
        Main.newsScreen = null;   // as in a new process: no tabs yet
        // Emu keeps its Common in a private static field; initMIDlet(true) on it starts the MIDlet
        // again in the same emulator.
        Field common = Emu.class.getDeclaredField("common");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
    }

    @Test public void j1WelcomeLeadsToCountries() throws Exception {
        // Stages checked along the way: 0 fresh, 1 code sent, 2 code accepted, 3 on the login
        // screen, 4 signed up, 5 at home.
        assertEquals(0, Main.session.getStage());
        Emu.press(ButtonName.SOFT1);
        shown("the country list", CountrySelectScreen.class);
        // Waiting for a sixth item makes sure the list is filled before j2 types its filter.
        Emu.waitFor("the countries", 5000, () -> Emu.scene().getItemAt(5) != null);
    }

    @Test public void j2CountryFilteredAndStored() throws Exception {
        Emu.keys("united k");
        // Items 0 to 2 and no item 3 is what the filtered list shows for one matching country.
        Emu.waitFor("one match", 3000, () -> Emu.scene().getItemAt(3) == null && Emu.scene().getItemAt(2) != null);
        down(1);
        Emu.press(ButtonName.SELECT);
        shown("the number screen", MobileNumberScreen.class);
        assertEquals("United Kingdom", Main.session.getCountry());
    }

    @Test public void j3MobileNumberValidatedThenCodeSent() throws Exception {
        typeAndCheck("mobileNumber", "12", false);
        Emu.press(ButtonName.DOWN);
        // Focus is still on the number field because no Continue is offered for a refused number.
        assertTrue("no Continue for an invalid number", Emu.scene().getCurrentItem() == field("mobileNumber"));
        Emu.key(-8);
        Emu.key(-8);
        typeAndCheck("mobileNumber", "07700900123", true);
        down(1);
        Emu.press(ButtonName.SELECT);
        shown("the code screen", RegCodeScreen.class);
        assertEquals(MOBILE, Main.session.getMobile());
        assertEquals(1, Main.session.getStage());
        // Peer.smsCode returns the code the server sent to this number; j4 types it.
        Emu.waitFor("the SMS", 3000, () -> Peer.smsCode(MOBILE) != null);
    }

    @Test public void j4SmsCodeCheckedResentNumberEditedAndAccepted() throws Exception {
        typeAndCheck("regCode", "0000", false);
        down(1);
        Emu.press(ButtonName.SELECT);   // Resend Code
        // The total includes the first SMS from j3, so 2 means the resend reached the server.
        Emu.waitFor("a second SMS", 3000, () -> serverSaw("SMS to +" + MOBILE + ": code") == 2);
        down(1);
        Emu.press(ButtonName.SELECT);   // Edit Number
        chooseNumber("07700900123");
        shown("the code screen again", RegCodeScreen.class);
        // The code screen is built again after Edit Number; items 0 to 3 and no item 4 show the
        // action buttons were not added a second time.
        assertTrue("one Resend Code and one Edit Number", Emu.scene().getItemAt(4) == null && Emu.scene().getItemAt(3) != null);
        Emu.waitFor("a third SMS", 3000, () -> serverSaw("SMS to +" + MOBILE + ": code") == 3);
        typeAndCheck("regCode", Peer.smsCode(MOBILE), true);
        // Continue is found by its field and must sit at a positive index before DOWN can reach
        // it.
        Emu.waitFor("Continue in place", 3000, () -> Emu.scene().indexOfItem((Item) Emu.field(Emu.scene(), "continueButton")) > 0);
        down(1);
        Emu.press(ButtonName.SELECT);   // Continue
        shown("the code accepted screen", ConfirmScreen.class);
        assertEquals(2, Main.session.getStage());
        Emu.press(ButtonName.SOFT1);
        shown("the sign-up form", SignupScreen.class);
    }

    @Test public void j5SignUpRefusedThenCreated() throws Exception {
        typeAndCheck("firstName", "Alice", true);
        // Skips the remaining fields so the server refuses an incomplete form.
        down(4);
        Emu.press(ButtonName.SELECT);   // Sign Up without the rest
        Emu.waitFor("the server's refusal", 5000, () -> popup() != null && popup().contains("last name"));
        // SELECT dismisses the popup; three UPs then bring focus back to the last-name field.
        Emu.press(ButtonName.SELECT);
        for (int i = 0; i < 3; i++) Emu.press(ButtonName.UP);
        typeAndCheck("lastName", "Smith", true);
        down(1);
        Emu.press(ButtonName.SELECT);   // the gender choices
        down(2);
        Emu.press(ButtonName.SOFT1);    // Female
        down(1);
        typeAndCheck("password", "12", false);
        typeAndCheck("password", "34", true);
        down(1);
        Emu.press(ButtonName.SELECT);   // Sign Up
        shown("the first-run welcome", ConfirmScreen.class);
        assertEquals(4, Main.session.getStage());
        assertEquals("1234", Main.session.getPassword());
        assertEquals("Alice Smith", Main.session.getTitle());
    }

    @Test public void j6OnboardingReachesHome() throws Exception {
        Emu.press(ButtonName.SOFT1);
        shown("the phone-book step", Defaults.class);
        Emu.press(ButtonName.SELECT);   // Continue
        shown("the birthday step", ProfileEditScreen.class);
        Emu.keys("15");
        down(1);
        Emu.press(ButtonName.SELECT);
        down(3);
        Emu.press(ButtonName.SOFT1);    // March
        down(1);
        Emu.keys("1990");
        // The birth date has no StatusItem state to read, so its isActive() flag serves as the
        // server's verdict.
        Emu.waitFor("the birthday checked", 5000, () -> AccountRegistry.findByName("birthDate").isActive());
        down(1);
        Emu.press(ButtonName.SELECT);   // Submit
        shown("the thanks screen", ConfirmScreen.class);
        Emu.press(ButtonName.SOFT1);
        Emu.waitFor("home", 5000, () -> Emu.scene() == Main.newsScreen);
        assertEquals(5, Main.session.getStage());
    }

    @Test public void j7TabsSwitchWithArrows() throws Exception {
        // RIGHT steps inbox, friends, Me, and then wraps to news; LEFT then returns to Me, whose
        // tab index is 3.
        OverlayScreen[] tabs = { Main.inboxScreen, Main.friendsScreen, Main.profileScreen, Main.newsScreen };
        for (OverlayScreen tab : tabs) {
            Emu.press(ButtonName.RIGHT);
            Emu.waitFor("the next tab", 3000, () -> Emu.scene() == tab);
        }
        Emu.press(ButtonName.LEFT);
        Emu.waitFor("Me again", 3000, () -> Emu.scene() == Main.profileScreen && OverlayScreen.getSelectedTab() == 3);
    }

    @Test public void j8QuitThenStartLoggedInOnTheLastTab() throws Exception {
        quit();
        // Exactly one UD request is expected, the one sent on quitting.
        Emu.waitFor("UD", 3000, () -> serverSaw("<- UD") == 1);
        RecordStorage rms = RecordStorage.openStore("fd", false);
        // "lut" keeps the tab the app was quit from, 3 for Me, which is why the restart below
        // lands on the Me tab.
        assertEquals("3", rms.getString("lut"));
        assertEquals("5", rms.getString("stage"));
        assertEquals(MOBILE, rms.getString("mobile"));
        assertEquals("1234", rms.getString("pass"));
        rms.close();
        startAgain(false);
        Emu.waitFor("logged in on Me", 10000, () -> Emu.scene() == Main.profileScreen && Main.profileScreen != null);
        // Counted since boot over every earlier test, not only for this restart.
        assertEquals(2, serverSaw("<- UA|" + MOBILE + "|1234|"));
    }

    @Test public void k1FreshInstallKnownNumberAsksForPinWrongPinRefused() throws Exception {
        quit();
        // meanwhile Bob befriends Alice (Alice on another phone) and leaves her a message
        bob = Peer.register(Emu.server.getPort(), "United Kingdom", "07700900222", "Bob", "5678");
        Peer alice = new Peer(Emu.server.getPort());
        alice.send("UA", MOBILE, "1234", "en", "0");
        // The second field of the UA reply is the user id that the friend acceptance and the
        // message target.
        String aliceId = alice.expect("UA")[1];
        alice.send("FAN", "0", "07700900222");
        bob.expect("UFR");
        bob.send("FAI", "0", aliceId);
        alice.expect("FAC");
        alice.close();
        bob.send("UM", aliceId, "1", "Hello Alice");
        bob.expect("UMA");

        // Deletes the stores before relaunching, so the app starts at stage 0 while the server
        // already knows both numbers.
        startAgain(true);
        shown("the welcome screen", ConfirmScreen.class);
        Emu.press(ButtonName.SOFT1);
        chooseNumber("07700900222");
        shown("the login screen", LoginScreen.class);
        // A number the server already knows leads to the PIN prompt instead of an SMS code.
        assertTrue(prompt().endsWith("PIN for 447700900222:"));
        // Two DOWNs move from the PIN field to Edit Number.
        down(2);
        Emu.press(ButtonName.SELECT);   // Edit Number
        chooseNumber("07700900123");
        shown("the login screen", LoginScreen.class);
        assertTrue("the new number", prompt().endsWith("PIN for " + MOBILE + ":"));
        assertEquals(3, Main.session.getStage());
        Emu.keys("9999");
        down(1);
        Emu.press(ButtonName.SELECT);   // Login
        Emu.waitFor("the server's error", 5000, () -> popup() != null && popup().contains("PIN is not correct"));
        assertTrue(Emu.scene() instanceof LoginScreen);
        Emu.press(ButtonName.SELECT);
    }

    /** The login screen's message (its first item). */
    static String prompt() throws Exception {
        Field f = TextPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        // Item 0 is taken to be a TextPanel; its lines are joined and trimmed so endsWith can
        // match the end of the message.
        return String.join(" ", (String[]) f.get(Emu.scene().getItemAt(0))).trim();
    }

    @Test public void k2ForgotPinSendsItBySms() throws Exception {
        // Three DOWNs from where the dismissed popup leaves focus reach Forgot PIN.
        down(3);
        Emu.press(ButtonName.SELECT);   // Forgot PIN
        Emu.waitFor("the PIN by SMS", 3000, () -> serverSaw("SMS to +" + MOBILE + ": your PIN is 1234") == 1);
        Emu.waitFor("the server's note", 3000, () -> popup() != null && popup().contains("sent"));
        Emu.press(ButtonName.SELECT);
    }

    @Test public void k3PinLogsInToHomeWithFriendUnreadAndWaitingMessage() throws Exception {
        // Three UPs bring focus back to the PIN field.
        for (int i = 0; i < 3; i++) Emu.press(ButtonName.UP);
        Emu.keys("1234");
        down(1);
        Emu.press(ButtonName.SELECT);   // Login
        Emu.waitFor("home", 5000, () -> Emu.scene() == Main.newsScreen);
        assertEquals(5, Main.session.getStage());
        long bobId = Long.parseLong(bob.id);
        Emu.waitFor("Bob's chat", 5000, () -> Main.inboxScreen.getConversation(bobId, false) != null);
        assertTrue(FriendUser.exists(bobId));
        assertEquals(1, FriendUser.size());
        assertEquals(1, Notification.getUnreadCount());
    }

    @Test public void k4NewConnectionLogsInAgain() throws Exception {
        // Totals taken before the drop; the wait then needs exactly one more login request and one
        // more UUMT push.
        int logins = serverSaw("<- UA|" + MOBILE + "|1234|"), homes = serverSaw("-> UUMT|UM");
        Emu.key('*');   // drops the connection
        Emu.waitFor("a new login", 10000, () -> serverSaw("<- UA|" + MOBILE + "|1234|") == logins + 1 && serverSaw("-> UUMT|UM") == homes + 1);
        assertEquals(1, FriendUser.size());
        assertTrue(Emu.scene() == Main.newsScreen);
    }

    @Test public void k5QuitKeepsTheInbox() throws Exception {
        Emu.press(ButtonName.LEFT);   // Me
        quit();
        // The message pushes counted before the restart; if the total is unchanged afterwards, the
        // chat came from the inbox the app saved, not from the server.
        int pending = serverSaw("-> UUME|UM|" + bob.id);
        startAgain(false);
        Emu.waitFor("logged in on Me", 10000, () -> Emu.scene() == Main.profileScreen && Main.inboxScreen != null);
        Emu.waitFor("Bob's chat from the saved inbox", 5000, () -> Main.inboxScreen.getConversation(Long.parseLong(bob.id), false) != null);
        assertEquals("not sent again by the server", pending, serverSaw("-> UUME|UM|" + bob.id));
    }
}
