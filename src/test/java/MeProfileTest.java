import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * Me tab: own profile and updates, editing the profile (name, birthday, relationship, school/work,
 * city) with Save (PEC M) and Don't save (PED M). Alice is the app; "alice" is a second connection
 * of hers (her updates reach the app live), Bob a friend who looks at her profile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeProfileTest {
    static Peer alice, bob;

    @Rule public TestWatcher shot = Emu.screenshotOnFailure();

    @BeforeClass public static void boot() throws Exception {
        Emu.boot("MeProfileTest");
        // as after a sign-up in this run: the signup screen's firstName/lastName fields exist
        SignupScreen.getInstance();
        Peer me = Emu.signIn("United Kingdom", "07700900101", "Alice", "1234");
        alice = new Peer(Emu.server.getPort());
        alice.send("UA", me.mobile, "1234", "en", "0");
        alice.id = alice.expect("UA")[1];
        bob = Peer.register(Emu.server.getPort(), "United Kingdom", "07700900102", "Bob", "4321");
        bob.befriend(alice);
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    @Test public void a_meTabShowsProfileAndOwnUpdatesLive() throws Exception {
        alice.send("TU", "Posted before the Me tab was opened");
        Emu.waitFor("it and the friendship in the news", 5000, () -> comments(Main.newsScreen) == 2);
        press(ButtonName.LEFT);
        Emu.waitFor("the Me tab loaded", 5000, () -> Emu.scene() == Main.profileScreen && comments(Main.profileScreen) == 2);
        Emu.sleep(500);
        assertEquals("View More Options", Main.profileScreen.getItemAt(0).label);
        assertEquals("Alice Smith", Main.profileScreen.getItemAt(1).label);
        assertEquals("each update is listed once", 2, comments(Main.profileScreen));

        alice.send("TU", "A new thought while the tab is open");
        Emu.waitFor("the new update added live", 5000, () -> comments(Main.profileScreen) == 3);
        assertTrue("newest first", body(Main.profileScreen.getItemAt(2)).startsWith("A new thought"));

        Emu.pick("Alice Smith");
        Emu.waitFor("the full picture", 5000, () -> Emu.scene() == Main.photoScreen);
        Emu.waitFor("the picture loaded", 5000, () -> Emu.field(Main.photoScreen, "photo") != null);
        press(ButtonName.SOFT2);
        Emu.waitFor("back on Me", 5000, () -> Emu.scene() == Main.profileScreen);
    }

    @Test public void b_editNameBirthdayAndRelationshipThenSave() throws Exception {
        openEditMenu();
        Emu.pick("Edit your name");
        Emu.waitFor("the name screen", 5000, () -> Emu.scene() instanceof ProfileEditScreen);
        StatusItem first = (StatusItem) Emu.scene().getItemAt(0);
        Emu.waitFor("the first name from the server", 5000, () -> !isLocked() && "Alice".equals(first.getText()));
        for (int i = 0; i < 5; i++) press(ButtonName.SOFT2);          // Clear, letter by letter
        Emu.waitFor("the server's cross", 5000, () -> state(first) == 0);
        Emu.pick("Submit");
        assertTrue("an empty name keeps the screen", OverlayScreen.popupVisible && Emu.scene() instanceof ProfileEditScreen);
        press(ButtonName.SELECT);                                       // OK
        press(ButtonName.UP);
        press(ButtonName.UP);
        Emu.keys("Alicia");
        Emu.waitFor("the server's tick", 5000, () -> first.isActive());
        Emu.pick("Submit");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);

        Emu.pick("Edit your birthday");
        Emu.waitFor("the birthday unlocked", 5000, () -> !isLocked() && Emu.scene().size() == 4);
        StatusItem day = (StatusItem) Emu.scene().getItemAt(0);
        Emu.keys("31");
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);                                       // month list
        press(ButtonName.DOWN);
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);                                       // February
        press(ButtonName.DOWN);
        Emu.keys("1990");
        Emu.waitFor("31 February refused on the phone", 5000, () -> state(day) == 0);
        alice.send("PFG", "", "birthDate");
        assertEquals("nothing was sent", "", alice.expect("PFE")[3]);
        press(ButtonName.UP);
        press(ButtonName.UP);
        press(ButtonName.SOFT2);
        press(ButtonName.SOFT2);
        Emu.keys("28");
        Emu.waitFor("the date accepted by the server", 5000, () -> ((UserAccount) Emu.scene().getItemAt(2)).isActive());
        Emu.pick("Submit");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);

        Emu.pick("Update your relationship");
        Emu.pick("Married");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        Emu.pick("Save Changes");
        assertTrue("asks to save", OverlayScreen.popupVisible);
        press(ButtonName.SELECT);                                       // Yes
        Emu.waitFor("the new name on the Me tab", 5000, () -> "Alicia Smith".equals(Main.profileScreen.getItemAt(1).label));
        assertEquals("Alicia Smith", Main.session.getTitle());
        for (int i = 0; i < Main.newsScreen.size(); i++) System.out.println("NEWS " + i + " " + Main.newsScreen.getItemAt(i).getClass() + " " + (Main.newsScreen.getItemAt(i) instanceof CommentItem ? body(Main.newsScreen.getItemAt(i)) : ""));
        assertSame("own news items are drawn with the session's name", Main.session, Emu.field(news("A new thought"), "owner"));
        press(ButtonName.SELECT);                                       // "saved" info
        bob.send("UBG", alice.id);
        String[] ub = bob.expect("UB");
        assertEquals("Alicia Smith", ub[3]);
        assertTrue(ub[4], ub[4].contains("Born 1990-2-28") && ub[4].contains("Married"));
    }

    @Test public void c_cityIsSavedAndUnsavedWorkIsDropped() throws Exception {
        openEditMenu();
        Emu.pick("Update your city");
        Emu.keys("New");
        Emu.waitFor("the cities from the server", 5000, () -> Emu.scene().size() == 2);
        assertEquals("New York", Emu.scene().getItemAt(1).label);
        Emu.keys(" yx");
        Emu.waitFor("typing filters", 5000, () -> Emu.scene().size() == 1);
        press(ButtonName.SOFT2);                                        // Clear the x: "New y" is left
        Emu.waitFor("the city again", 5000, () -> Emu.scene().size() == 2);
        Emu.pick("New York");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        Emu.pick("Save Changes");
        press(ButtonName.SELECT);                                       // Yes
        Emu.waitFor("the saved info", 5000, () -> OverlayScreen.popupVisible && Emu.scene() == Main.profileScreen.settingsMenu);
        press(ButtonName.SELECT);

        openEditMenu();
        Emu.pick("Update your school/college/work");
        Emu.waitFor("unlocked", 5000, () -> !isLocked());
        press(ButtonName.DOWN);
        press(ButtonName.DOWN);
        Emu.keys("Acme");
        Emu.waitFor("the tick", 5000, () -> ((UserAccount) Emu.scene().getItemAt(2)).isActive());
        Emu.pick("Submit");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        press(ButtonName.SOFT2);                                        // Back asks too
        press(ButtonName.RIGHT);
        press(ButtonName.SELECT);                                       // No
        Emu.waitFor("left the menu", 5000, () -> Emu.scene() == Main.profileScreen.settingsMenu);
        bob.send("UBG", alice.id);
        String summary = bob.expect("UB")[4];
        assertTrue(summary, summary.contains("Lives in New York"));
        assertFalse(summary, summary.contains("Acme"));
    }

    /** A tap on a month in the open list picks the month drawn there, also on the lower part of its row. */
    @Test public void d_tapPicksTheMonthDrawnUnderIt() throws Exception {
        openEditMenu();
        Emu.pick("Edit your birthday");
        Emu.waitFor("the birthday unlocked", 5000, () -> !isLocked() && Emu.scene().size() == 4);
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);                                       // month list
        MenuScreen2 s = Emu.scene();
        int h = MenuScreen2.menuFont.getHeight();
        int y = (Integer) Emu.field(MenuScreen2.class, "menuY") + h + 4 + 3 * h - 2;   // March's lowest line
        for (int i = 0; i < 2 && s.menuOpen; i++) {                     // the first tap highlights, the second picks
            Emu.tap(y);
        }
        assertEquals("March", ((DropdownItem) s.getItemAt(1)).getText());
        Emu.waitFor("the date checked again", 5000, () -> ((UserAccount) s.getItemAt(0)).isActive());
        press(ButtonName.SOFT2);                                        // back to the menus, nothing saved
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        press(ButtonName.SOFT2);                                        // Back asks
        press(ButtonName.RIGHT);
        press(ButtonName.SELECT);                                       // No
        Emu.waitFor("left the menu", 5000, () -> Emu.scene() == Main.profileScreen.settingsMenu);
    }

    /** No replies from here: Submit on the relationship list sends no status; the city form opens
     *  again while the list for a code typed in the TextBox (inline edit off) is on its way. */
    @Test public void e_relationshipSubmitThenCityFormBeforeItsList() throws Exception {
        Emu.pick("Inline Edit: ON");
        openEditMenu();
        List<String> sent = new CopyOnWriteArrayList<>();
        Main.connection = new ServerConnection() {
            public void close() {}
            public void sendLine(String line) { sent.add(line); }
            public void sendBytes(byte[] data) {}
            public String getSocketOptions() { return ""; }
        };
        Emu.pick("Update your relationship");
        Emu.pick("Submit");
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        assertFalse(sent.toString(), sent.toString().contains("relationshipStatus"));
        Emu.pick("Update your city");                                   // c_ left "New y" searched
        press(ButtonName.SELECT);
        ((TextBox) Emu.current()).setString("Man");
        Emu.command("Done");
        assertTrue(sent.toString(), sent.contains("GCIL\u0001Man\u0001Man"));
        press(ButtonName.SOFT2);                                        // Back
        Emu.waitFor("the profile menu", 5000, () -> Emu.scene() instanceof ProfileMenuScreen);
        Emu.pick("Update your city");
        Emu.waitFor("the city form", 5000, () -> Emu.scene() instanceof CitySearchForm);
    }

    /** From wherever the Me tab's pages are: More Options, Edit Your Profile, header loaded. */
    private static void openEditMenu() {
        if (Emu.scene() != Main.profileScreen.settingsMenu) {
            press(ButtonName.SOFT2);
            Emu.waitFor("Me", 5000, () -> Emu.scene() == Main.profileScreen);
            Emu.pick("View More Options");
        }
        Emu.pick("Edit Your Profile");
        Emu.waitFor("the profile header", 5000, () -> Emu.scene() instanceof ProfileMenuScreen && Emu.field(ProfileMenuScreen.class, "loading") == Boolean.FALSE);
    }

    private static void press(ButtonName key) {
        Emu.settle();
        Emu.press(key);
    }

    /** Until the edit screen has its fields' current values from the server. */
    private static boolean isLocked() {
        return !(Emu.scene() instanceof ProfileEditScreen) || ((OverlayScreen) Emu.scene()).isLocked();
    }

    private static int comments(MenuScreen2 s) {
        int n = 0;
        for (int i = 0; i < s.size(); i++) if (s.getItemAt(i) instanceof CommentItem) n++;
        return n;
    }

    private static Item news(String start) {
        for (int i = 0; i < Main.newsScreen.size(); i++) {
            Item item = Main.newsScreen.getItemAt(i);
            if (item instanceof CommentItem && body(item).startsWith(start)) return item;
        }
        return null;
    }

    private static String body(Item comment) {
        return String.join("", ((CommentItem) comment).lines);
    }

    private static int state(StatusItem item) {
        return ((Byte) Emu.field(item, "state")).intValue();
    }
}
