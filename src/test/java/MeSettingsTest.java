import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/**
 * The first login's birthday step (ProfileEditScreen mode 3, PEC W), then the Me tab's settings:
 * alerts kept in the record store, inline editing on and off, About and Help. Bob is a friend who
 * writes to the app's user, Carol.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeSettingsTest {
    static Peer carol, bob;

    @Rule public TestWatcher shot = Emu.screenshotOnFailure();

    @BeforeClass public static void boot() throws Exception {
        Emu.boot("MeSettingsTest");
        carol = Peer.register(Emu.server.getPort(), "United Kingdom", "07700900201", "Carol", "1234");
        bob = Peer.register(Emu.server.getPort(), "United Kingdom", "07700900202", "Bob", "4321");
        bob.befriend(carol);
        Emu.waitFor("the connection", 10000, () -> Main.connection != null && Main.connection.getConnectionState() == 2);
        // just signed up: stage 4, the first login
        Main.session.setCountry("United Kingdom");
        Main.session.setMobile(carol.mobile);
        Main.session.setPassword("1234");
        Main.session.setStage((byte) 4);
        Main.showCurrentScreen();
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    @Test public void a_firstLoginAsksTheBirthdayAndEndsWithPecW() throws Exception {
        Emu.waitFor("the welcome", 10000, () -> Emu.scene() instanceof ConfirmScreen && Emu.field(Emu.scene(), "parentScreen") instanceof Defaults);
        press(ButtonName.SOFT1);                                            // Continue
        Emu.waitFor("the phone book step", 5000, () -> Emu.scene() instanceof Defaults);
        Emu.pick("Continue");
        Emu.waitFor("the birthday step", 5000, () -> Emu.scene() instanceof ProfileEditScreen && !((OverlayScreen) Emu.scene()).isLocked());
        Emu.settle();
        Emu.keys("15");
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);
        for (int i = 0; i < 6; i++) press(ButtonName.DOWN);
        press(ButtonName.SELECT);                                           // June
        press(ButtonName.DOWN);
        Emu.keys("1850");
        StatusItem year = (StatusItem) Emu.scene().getItemAt(2);
        Emu.waitFor("1850 refused on the phone", 5000, () -> ((Byte) Emu.field(year, "state")) == 0);
        Emu.pick("Submit");
        assertTrue("asks to correct the date", OverlayScreen.popupVisible && Emu.scene() instanceof ProfileEditScreen);
        press(ButtonName.SELECT);
        press(ButtonName.UP);
        for (int i = 0; i < 4; i++) press(ButtonName.SOFT2);
        Emu.keys("1985");
        // the day, set back by the month choice, is checked again on a refresh tick: both must pass
        Emu.waitFor("the date accepted by the server", 5000, () -> AccountRegistry.findByName("birthDate").isActive());
        Emu.pick("Submit");
        Emu.waitFor("the thanks screen", 5000, () -> Emu.scene() instanceof ConfirmScreen);
        press(ButtonName.SOFT1);                                            // Continue
        Emu.waitFor("home", 5000, () -> Emu.scene() == Main.newsScreen);
        assertEquals(5, Main.session.getStage());
        bob.send("UBG", carol.id);
        assertTrue("the birthday was saved", bob.expect("UB")[4].contains("Born 1985-6-15"));
    }

    @Test public void b_alertsAreKeptInTheRecordStore() throws Exception {
        openSettings();
        Emu.pick("Set Alerts");
        Emu.sleep(2500);                                                    // a dwell on the open list picks nothing
        assertTrue("nothing toggled by itself", Main.session.alertSound && Main.recordStore.getString("alert") == null);
        press(ButtonName.SELECT);                                           // Sound
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);                                           // Vibrate
        press(ButtonName.DOWN);
        press(ButtonName.DOWN);
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);                                           // News Update
        press(ButtonName.SOFT2);                                            // Cancel closes the list
        assertEquals("00110", Main.recordStore.getString("alert"));
        assertEquals("Sound: OFF", Emu.scene().getCurrentItem().entries.elementAt(1));
        assertFalse(Main.session.alertVibrate);

        UserSettings restarted = new UserSettings();
        restarted.loadSettings();
        assertEquals("a restart reads them back", "00110", flags(restarted));

        Emu.pick("Set Alerts");
        press(ButtonName.SELECT);
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);
        press(ButtonName.UP);
        press(ButtonName.UP);
        press(ButtonName.SELECT);
        press(ButtonName.SOFT2);
        assertEquals("11111", Main.recordStore.getString("alert"));
    }

    @Test public void c_inlineEditOffUsesTextBoxesForFieldsAndChat() throws Exception {
        openSettings();
        Emu.pick("Inline Edit: ON");
        assertEquals("Inline Edit: OFF", Emu.scene().getCurrentItem().label);
        Emu.pick("Edit Your Profile");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        Emu.pick("Edit your name");
        Emu.waitFor("the name", 5000, () -> Emu.scene() instanceof ProfileEditScreen && !((OverlayScreen) Emu.scene()).isLocked());
        StatusItem first = (StatusItem) Emu.scene().getItemAt(0);
        press(ButtonName.SELECT);
        TextBox box = (TextBox) Emu.current();
        assertEquals("Carol", box.getString());
        box.setString("");
        Emu.command("Done");
        Emu.waitFor("the server's cross", 5000, () -> ((Byte) Emu.field(first, "state")) == 0);
        press(ButtonName.SELECT);
        ((TextBox) Emu.current()).setString("Caroline");
        Emu.command("Done");
        Emu.waitFor("the server's tick", 5000, () -> first.isActive() && "Caroline".equals(first.getText()));
        Emu.pick("Submit");
        Emu.pick("Edit your birthday");
        Emu.waitFor("the birthday", 5000, () -> Emu.scene() instanceof ProfileEditScreen && !((OverlayScreen) Emu.scene()).isLocked());
        press(ButtonName.SELECT);
        ((TextBox) Emu.current()).setString("16");
        Emu.command("Done");
        Emu.waitFor("the new day sent", 5000, () -> ((UserAccount) Emu.scene().getItemAt(2)).isActive() && Emu.scene().getItemAt(0) == Emu.scene().getCurrentItem());
        Emu.pick("Submit");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        press(ButtonName.SOFT2);
        press(ButtonName.RIGHT);
        press(ButtonName.SELECT);                                           // No: not saved
        Emu.waitFor("settings", 5000, () -> Emu.scene() == Main.profileScreen.settingsMenu);

        bob.send("UM", carol.id, "1", "Hello Carol");
        Emu.waitFor("Bob's message in the inbox", 5000, () -> Main.inboxScreen.size() > 1);
        press(ButtonName.SOFT2);
        press(ButtonName.RIGHT);                                            // Me -> News
        press(ButtonName.RIGHT);                                            // Inbox
        openChat();
        Emu.key('h');
        TextBox composer = (TextBox) Emu.current();
        composer.setString("Hi Bob");
        Emu.command("Send");
        assertTrue(String.join("|", bob.expect("LUM")).endsWith("Hi Bob"));

        press(ButtonName.SOFT2);
        openSettings();
        Emu.pick("Inline Edit: OFF");
        assertTrue(Main.session.inlineEdit);
        press(ButtonName.SOFT2);
        press(ButtonName.RIGHT);
        press(ButtonName.RIGHT);
        openChat();
        Emu.key('o');
        assertTrue("the composer is inline again", Emu.current() instanceof GameScreen && (Boolean) Emu.field(Emu.scene(), "composing"));
        press(ButtonName.SOFT2);                                            // Clear
        press(ButtonName.SOFT2);                                            // closes the composer
        press(ButtonName.SOFT2);                                            // Inbox
    }

    @Test public void d_aboutAndHelp() throws Exception {
        openSettings();
        Emu.pick("About");
        assertTrue(OverlayScreen.popupVisible);
        assertTrue(popupText(), popupText().contains("v1.0.0"));
        String[] lines = (String[]) Emu.field(OverlayScreen.class, "popupLines");
        assertTrue("the socket options on their own lines", lines[lines.length - 1].startsWith("keepAlive:"));
        press(ButtonName.SELECT);
        Emu.pick("Help");
        assertTrue(popupText(), popupText().contains("/help"));
        press(ButtonName.SELECT);
        assertFalse(OverlayScreen.popupVisible);
    }

    @Test public void e_dateRules() {
        assertTrue(FormValidator.isValidDate(29, 2, 2001));
        assertFalse(FormValidator.isValidDate(30, 2, 2000));
        assertTrue(FormValidator.isValidDate(31, 7, 1990));
        assertFalse(FormValidator.isValidDate(31, 9, 1990));
        assertTrue("month not chosen yet", FormValidator.isValidDate(31, 0, 0));
        assertFalse(FormValidator.isValidDate(0, 1, 1990));
        assertFalse(FormValidator.isValidYear(1899));
        assertTrue(FormValidator.isValidYear(1900));
        assertTrue(FormValidator.isValidYear(2020));
        assertFalse(FormValidator.isValidYear(2021));
        assertFalse(FormValidator.isValidBirthdate(15, 13, 1990));
        assertFalse(FormValidator.isValidBirthdate(15, 0, 1990));
    }

    @Test public void f_alertStringRules() {
        UserSettings s = new UserSettings();
        s.alertSound = false;
        s.alertNotification = false;
        s.saveAlerts();
        assertEquals("one character per flag, in order", "01101", Main.recordStore.getString("alert"));
        UserSettings read = new UserSettings();
        read.loadSettings();
        assertEquals("01101", flags(read));
        Main.recordStore.putString("alert", "010");
        read = new UserSettings();
        read.loadSettings();
        assertEquals("a short string keeps the defaults", "11111", flags(read));
        Main.recordStore.putString("alert", "000001");
        read.loadSettings();
        assertEquals("extra characters are ignored", "00000", flags(read));
    }

    /** A birth date the server sends empty after one was loaded: the day is checked against no month or year. */
    @Test public void h_emptyBirthDateForgetsTheLoadedOne() throws Exception {
        openSettings();
        Emu.pick("Edit Your Profile");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        Emu.pick("Edit your birthday");
        Emu.waitFor("1985-6-15 loaded", 5000, () -> Emu.scene() instanceof ProfileEditScreen && !((OverlayScreen) Emu.scene()).isLocked());
        MessageDispatcher.dispatchCommand("PFE\u0001\u0001birthDate\u0001");
        StatusItem day = (StatusItem) Emu.scene().getItemAt(0);
        Emu.keys("31");
        Emu.waitFor("31 accepted, June gone", 5000, () -> ((Byte) Emu.field(day, "state")) >= 0);
        assertTrue("no month or year left to refuse 31", day.isActive());
        assertFalse("no month chosen", ((UserAccount) Emu.scene().getItemAt(1)).isActive());
    }

    private static String flags(UserSettings s) {
        return (s.alertSound ? "1" : "0") + (s.alertVibrate ? "1" : "0") + (s.alertNewMessage ? "1" : "0")
                + (s.alertNotification ? "1" : "0") + (s.alertNewsUpdate ? "1" : "0");
    }

    private static String popupText() {
        return String.join("", (String[]) Emu.field(OverlayScreen.class, "popupLines"));
    }

    /** Touch: a tap just under the open alert list's last row picks nothing; a drag down moves the focus up. */
    @Test public void g_tapBelowTheAlertsAndDragDown() throws Exception {
        openSettings();
        MenuScreen2 s = Emu.scene();
        Emu.pick("Set Alerts");                                             // opens the list
        SelectableListItem alerts = (SelectableListItem) s.getCurrentItem();
        Emu.tap(s.getEntryAt(s.currentIndex).top + alerts.expandedY - 1);
        boolean sound = Main.session.alertSound;
        press(ButtonName.SELECT);                                           // still the first row: Sound
        assertEquals(!sound, Main.session.alertSound);
        press(ButtonName.SOFT2);                                            // closes the list
        int at = s.currentIndex;
        Emu.display().pointerPressed(120, 100);
        Emu.display().pointerReleased(120, 200);
        Emu.sync();
        assertEquals("the entry above", at - 1, s.currentIndex);
    }

    /** The Inbox's only conversation, Bob's. */
    private static void openChat() {
        for (int i = 0; i < 3 && !(Emu.scene().getCurrentItem() instanceof ChosenItem); i++) press(ButtonName.DOWN);
        press(ButtonName.SELECT);
        Emu.waitFor("the chat", 5000, () -> Emu.scene() instanceof ChatScreen);
        Emu.settle();
    }

    /** Me tab, View More Options. */
    private static void openSettings() {
        if (Emu.scene() != Main.profileScreen.settingsMenu) {
            for (int i = 0; i < 4 && Emu.scene() != Main.profileScreen; i++) press(ButtonName.LEFT);
            Emu.pick("View More Options");
        }
    }

    private static void press(ButtonName key) {
        Emu.settle();
        Emu.press(key);
    }
}
