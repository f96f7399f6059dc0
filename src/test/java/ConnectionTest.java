import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.StubServer;

/** Staying connected (keep-alive, reconnect, the give-up, the '*' key) and the messages the server pushes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
    static final String UK = "United Kingdom", NUMBER = "07700900123", PIN = "1234";
    /** what the JVM printed, the stand-in server's request log among it */
    static final StringBuffer out = new StringBuffer();
    static String mobile;

    @BeforeClass public static void boot() throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                out.append((char) b);
            }
        }, true));
        Emu.boot("ConnectionTest");
        mobile = Emu.signIn(UK, NUMBER, "Alice", PIN).mobile;
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    /** Waits until the server log shows the request after position from; returns where it ends. */
    static int request(String what, int from) {
        Emu.waitFor("the server to get " + what, 15000, () -> out.indexOf("<- " + what, from) >= 0);
        return out.indexOf("<- " + what, from) + what.length();
    }

    @Test public void a_keepAliveEveryMinute() throws Exception {
        Field second = RefreshTask.class.getDeclaredField("second");
        second.setAccessible(true);
        int from = out.length();
        second.setInt(null, 58);              // the minute ends within two ticks
        request("Z", from);
    }

    @Test public void b_reconnectsWhenTheServerComesBackAtOnce() throws Exception {
        int port = Emu.server.getPort();
        int from = out.length();
        ServerConnection dropped = Main.connection;
        Emu.stop();
        Emu.server = new StubServer(port);
        Emu.server.start();
        StubServer.smsOutbox.clear();
        Peer.register(port, UK, NUMBER, "Alice", PIN).close();
        int ls = request("LS|" + mobile, from);       // after the 2.5 s pause, to the one address
        request("UA|" + mobile + "|" + PIN, ls);
        Emu.waitFor("the connection", 5000, () -> Main.connection.getConnectionState() == 2);
        assertEquals(1, ServerConnection.servers.size());
        assertEquals("socket://127.0.0.1:" + port, ServerConnection.currentServer());
        assertNull("the dropped connection's socket is closed", Emu.field(dropped, "streamConnection"));
    }

    /** Last: with the server left stopped, one more try, then the prompt, whose OK ends the app. */
    @Test public void f_givesUpWhenTheServerStaysAway() throws Exception {
        Emu.stop();
        Emu.waitFor("the prompt", 15000, () -> OverlayScreen.popupVisible && "Palvine".equals(Emu.field(OverlayScreen.class, "popupTitle")));
        assertEquals((byte) 3, Emu.field(OverlayScreen.class, "popupType"));
        assertTrue(String.join(" ", (String[]) Emu.field(OverlayScreen.class, "popupLines")).contains("unable to connect"));
        Thread login = new Thread(Main::login);   // a log-in (LoginScreen's Login) now
        login.setDaemon(true);
        login.start();
        login.join(5000);
        assertFalse("the log-in gives up with the connection instead of waiting forever", login.isAlive());
        Emu.key(-5);                          // OK
        Emu.waitFor("the app ended", 5000, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main));
    }

    @Test public void c_starKeyReconnects() throws Exception {
        Main.newsScreen.show();
        ServerConnection before = Main.connection;
        int from = out.length();
        Emu.key('*');
        request("UA|" + mobile + "|" + PIN, from);
        assertTrue(Main.connection != before && Main.connection.getConnectionState() == 2);
    }

    @Test public void d_wrongPinErrorThenForgotPinInfo() throws Exception {
        Main.session.setPassword("9999");
        Emu.key('*');                         // logs in again with the wrong PIN
        Emu.waitFor("the error", 15000, () -> Emu.scene() == LoginScreen.getInstance() && OverlayScreen.popupVisible
                && !LoginScreen.getInstance().isTransitioning());
        assertEquals((byte) 2, Emu.field(OverlayScreen.class, "popupType"));
        assertEquals("Login failed", Emu.field(OverlayScreen.class, "popupTitle"));
        Emu.key(-5);                          // OK closes it
        assertTrue(!OverlayScreen.popupVisible && Emu.scene() == LoginScreen.getInstance());
        Object forgot = Emu.field(LoginScreen.getInstance(), "forgotPinButton");
        for (int i = 0; i < 5 && Emu.scene().getCurrentItem() != forgot; i++) Emu.key(-2);
        Emu.key(-5);
        Emu.waitFor("the information", 5000, () -> OverlayScreen.popupVisible);
        assertEquals((byte) 0, Emu.field(OverlayScreen.class, "popupType"));
        assertEquals("Forgot PIN", Emu.field(OverlayScreen.class, "popupTitle"));
        Emu.key(-5);
        Main.session.setPassword(PIN);
        int from = out.length();
        Main.login();
        request("UA|" + mobile + "|" + PIN, from);
        Main.newsScreen.show();
    }

    @Test public void e_softKeysAndResolutionFromTheServer() throws Exception {
        MessageDispatcher.dispatchCommand("DSU\u0001-21\u0001-22\u0001null");
        assertEquals(-21, GameScreen.softKeyLeft);
        assertEquals(Integer.MIN_VALUE, GameScreen.softKeyBack);
        assertEquals("-22", Main.recordStore.getString("SK2"));
        assertEquals("null", Main.buildClientInfo()[18]);
        // the next start reads the stored keys back
        GameScreen.softKeyLeft = GameScreen.softKeyRight = GameScreen.softKeyBack = Integer.MIN_VALUE;
        java.lang.reflect.Method apply = GameScreen.class.getDeclaredMethod("applySettings", int.class, int.class);
        apply.setAccessible(true);
        apply.invoke(null, 240, 320);
        assertEquals(-21, GameScreen.softKeyLeft);
        assertEquals(-22, GameScreen.softKeyRight);
        assertEquals(Integer.MIN_VALUE, GameScreen.softKeyBack);
        MessageDispatcher.dispatchCommand("DSU\u0001-6\u0001-7\u0001-11");
        assertEquals(-11, GameScreen.softKeyBack);

        MessageDispatcher.dispatchCommand("DRU\u0001240x300");
        assertEquals(300, GameScreen.screenHeight);
        assertEquals("240x300", Main.recordStore.getString("res"));
        MessageDispatcher.dispatchCommand("DRU\u0001240x320");
        assertEquals(320, GameScreen.screenHeight);
    }
}
