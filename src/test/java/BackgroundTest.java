import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Alert sound and vibration for a friend's message, news and notifications; the timers. */
public class BackgroundTest {
    static Peer bob;
    static String alice;

    @BeforeClass public static void boot() throws Exception {
        Emu.boot("BackgroundTest");
        int port = Emu.server.getPort();
        Peer a = Peer.register(port, "United Kingdom", "07700900111", "Alice", "1234");
        bob = Peer.register(port, "United Kingdom", "07700900222", "Bob", "5678");
        bob.send("FAI", "1", a.id);
        a.expect("UFR");                      // Bob asked first: his is the notice, so no alert at Alice's login
        a.send("FAI", "1", bob.id);
        a.expect("FAC");
        a.close();
        alice = a.id;
        Emu.login("United Kingdom", a.mobile, "1234");
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    /** The alert player Assets made last. */
    static Object player() throws Exception {
        Field f = Assets.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(null);
    }

    static boolean vibrating() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof VibrationThread) return true;
        return false;
    }

    @Test public void friendsMessagePlaysTheAlertAndVibrates() throws Exception {
        Emu.waitFor("no vibration", 5000, () -> !vibrating());
        Object before = player();
        bob.send("UM", alice, "1", "Hi Alice");
        Emu.waitFor("the alert sound", 5000, () -> player() != before);
        Emu.waitFor("the vibration, started right after the sound", 2000, () -> vibrating());
        assertEquals("audio/x-wav", ((javax.microedition.media.Player) player()).getContentType());
    }

    @Test public void withNewMessageAlertOffAFriendsMessageIsSilent() throws Exception {
        Emu.waitFor("no vibration", 5000, () -> !vibrating());
        Object before = player();
        Main.session.alertNewMessage = false;
        try {
            bob.send("UM", alice, "2", "Quiet please");
            bob.expect("UMAD");               // Alice's phone got it
            Emu.sleep(300);
            assertSame(before, player());
            assertFalse(vibrating());
        } finally {
            Main.session.alertNewMessage = true;
        }
    }

    /** Sound and vibrate silence every alert; each event has its own setting. */
    @Test public void whichSettingSilencesWhichAlert() throws Exception {
        UserSettings s = Main.session;
        String news = "LU\u0001TU\u0001900\u0001I\u0001" + bob.id + "\u00010\u0001Bob Smith\u00011\u0001Sunny\u00010";
        assertAlert(true, true, () -> Main.newsScreen.updateNotificationCount(1));
        s.alertNotification = false;
        assertAlert(false, false, () -> Main.newsScreen.updateNotificationCount(1));
        s.alertNotification = true;
        s.alertSound = false;
        assertAlert(false, true, () -> Main.newsScreen.updateNotificationCount(1));
        s.alertSound = true;
        s.alertVibrate = false;
        assertAlert(true, false, () -> MessageDispatcher.dispatchCommand(news));
        s.alertVibrate = true;
        s.alertNewsUpdate = false;
        assertAlert(false, false, () -> MessageDispatcher.dispatchCommand(news.replace("900", "901")));
        s.alertNewsUpdate = true;
    }

    static void assertAlert(boolean sound, boolean vibrate, Runnable event) throws Exception {
        Emu.waitFor("no vibration", 5000, () -> !vibrating());
        Object before = player();
        event.run();
        assertEquals("sound", sound, player() != before);
        assertEquals("vibration", vibrate, vibrating());
    }

    /** Slides between all tabs by swiping, the focused share button opening by itself, the loading dots moving. */
    @Test public void timersOnEveryTab() throws Exception {
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            Main.newsScreen.show();
            for (int i = 0; i < 4; i++) {
                OverlayScreen from = (OverlayScreen) Emu.scene();
                Emu.display().pointerPressed(200, 200);
                Emu.display().pointerReleased(40, 200);   // a swipe to the left: the next tab slides in
                Emu.waitFor("a slide", 3000, () -> Emu.scene() != from && ((OverlayScreen) Emu.scene()).isTransitioning());
                Emu.waitFor("its end", 3000, () -> !((OverlayScreen) Emu.scene()).isTransitioning());
                int tick = RefreshTask.repaintCounter;
                Emu.waitFor("a tick", 3000, () -> RefreshTask.repaintCounter != tick);
            }
            assertSame(Main.newsScreen, Emu.scene());
            Item share = Main.newsScreen.getItemAt(0);
            Main.newsScreen.selectIndex(1);
            Main.newsScreen.selectIndex(0);
            Emu.waitFor("the share menu", 3000, () -> ((SelectableListItem) share).isExpanded());

            Main.newsScreen.isLocked = true;                // loading: the dots move each second
            int[] seen = new int[4];
            Emu.waitFor("every dot", 6000, () -> {
                java.awt.image.BufferedImage img = Emu.screen();
                int y = GameScreen.centerY + 4 + ImageBank.backgroundImage.getHeight() / 2 + 4;
                for (int d = 0; d < 4; d++) if ((img.getRGB(GameScreen.centerX - 17 + 11 * d, y) & 0xFFFFFF) == 0x999999) seen[d] = 1;
                return seen[0] + seen[1] + seen[2] + seen[3] == 4;
            });
        } finally {
            Main.newsScreen.isLocked = false;
            System.setErr(console);
        }
        assertEquals("", err.toString());
    }
}
