import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import server.StubServer;

/**
 * Same-JVM, headless MicroEmulator 2.0.4 driver for tests (what org.microemu.app.Headless does,
 * plus hooks for keys, commands, screenshots and platformRequest). The emulator keeps its state in
 * static singletons, so start it once per JVM (Surefire forks one JVM per test class).
 * Typical job test: {@code @BeforeClass Emu.boot("MyTest");} then press/keys/command and
 * {@code Emu.waitFor("what", 5000, () -> ...)}.
 */
public final class Emu {
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<>());
    public static StubServer server;
    /** target/&lt;name&gt;: app.jad, phonebook.txt and the FileConnection roots files/c, files/e. */
    public static File dir;
    private static Common common;

    private Emu() {}

    /**
     * Starts a stand-in server on a free port and the app (Main) against it: large 240x320 device,
     * memory RMS, --appclassloader system (tests share the app's statics). The phone book is
     * target/&lt;name&gt;/phonebook.txt (write it before boot; missing = empty); the camera gives the
     * stand-in's sample picture unless the system property "camera" names another file.
     */
    public static void boot(String name) throws IOException {
        server = new StubServer(0);
        server.start();
        dir = new File("target", name).getAbsoluteFile();
        new File(dir, "files/c").mkdirs();
        new File(dir, "files/e").mkdirs();
        File jad = new File(dir, "app.jad");
        Files.write(jad.toPath(), ("MIDlet-Name: Phone\nMIDlet-Vendor: Local\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Phone,,Main\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "u: local\nb: emulator\nserver: 127.0.0.1:" + server.getPort() + "\n").getBytes("UTF-8"));
        System.setProperty("phonebook", new File(dir, "phonebook.txt").getPath());
        start(Collections.singletonMap("fsRoot", new File(dir, "files").getPath()), "--appclassloader", "system",
                "-d", "org/microemu/device/large/device.xml", "Main", "--propertiesjad", jad.getPath());
    }

    /**
     * A member signed up over the wire (Peer), then the app logged in as that member the way a start
     * at stage 5 does (RMS number and PIN, LS/UA), waiting for the News tab. The returned peer is closed.
     */
    public static Peer signIn(String country, String typed, String first, String pin) throws Exception {
        Peer p = Peer.register(server.getPort(), country, typed, first, pin);
        p.close();
        login(country, p.mobile, pin);
        return p;
    }

    /** The app logs in as a member (RMS number and PIN, stage 5) the way a start at that stage does. */
    public static void login(String country, String mobile, String pin) {
        waitFor("the connection", 10000, () -> Main.connection != null && Main.connection.getConnectionState() == 2);
        Main.session.setCountry(country);
        Main.session.setMobile(mobile);
        Main.session.setPassword(pin);
        Main.session.setStage((byte) 5);
        Main.showCurrentScreen();
        waitFor("home", 10000, () -> scene() == Main.newsScreen && Main.newsScreen != null);
    }

    /** A private field of o, found in o's class or a superclass; o a Class: that class's static field. */
    public static Object field(Object o, String name) {
        try {
            for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o instanceof Class ? null : o);
                } catch (NoSuchFieldException e) {
                    if (c == Object.class) throw e;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A JUnit rule that saves a screenshot named after each failed test. */
    public static org.junit.rules.TestWatcher screenshotOnFailure() {
        return new org.junit.rules.TestWatcher() {
            protected void failed(Throwable e, org.junit.runner.Description d) {
                try {
                    screenshot(d.getMethodName());
                } catch (IOException x) {
                    // no screenshot
                }
            }
        };
    }

    /** Stops the stand-in server (its sockets close, so the app sees the connection drop). */
    public static void stop() {
        if (server != null) server.stop();
    }

    /** args as for org.microemu.app.Headless; RMS defaults to memory. startApp runs on this thread. */
    public static void start(Map<String, String> fileSystemParams, String... args) {
        System.setProperty("java.awt.headless", "true");
        org.microemu.log.Logger.setLocationEnabled(false);   // same as --logCallLocation false
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        common = new Common(ctx);
        if (fileSystemParams != null) {   // JSR-75: fsRoot = folder whose sub-folders are the roots
            common.registerImplementation("org.microemu.cldc.file.FileSystem", new HashMap<>(fileSystemParams), true);
        }
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory"));
        params.addAll(Arrays.asList(args));
        DeviceEntry def = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, def, J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Polls cond every 20 ms; fails with what (and cond's last exception) after ms. */
    public static void waitFor(String what, long ms, Callable<Boolean> cond) {
        long deadline = System.currentTimeMillis() + ms;
        Exception last = null;
        while (true) {
            try {
                if (Boolean.TRUE.equals(cond.call())) return;
                last = null;
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out after " + ms + " ms waiting for " + what, last);
            sleep(20);
        }
    }

    /** The scene GameScreen shows now (null while a plain Displayable such as the camera is up). */
    public static MenuScreen2 scene() { return GameScreen.getScene(); }

    public static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static Displayable current() { DisplayAccess da = display(); return da == null ? null : da.getCurrent(); }

    /** Press+release a device button as the Swing UI does (SOFT1/SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, KEY_NUM0..9, ...). */
    public static void press(ButtonName name) {
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(name);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(b, '\0');
        im.buttonReleased(b, '\0');
        sync();
        sleep(70);                        // the release is delivered by a 50 ms timer
    }

    /** Keys are dropped while a screen slides in: waits for the slide to end. */
    public static void settle() {
        waitFor("the slide to end", 5000, () -> scene() == null || !((OverlayScreen) scene()).isTransitioning());
    }

    /** Moves the focus down (wrapping) to the row with this label and selects it. */
    public static void pick(String label) {
        settle();
        for (int i = 0; i < 20 && !label.equals(scene().getCurrentItem().label); i++) press(ButtonName.DOWN);
        org.junit.Assert.assertEquals(label, scene().getCurrentItem().label);
        press(ButtonName.SELECT);
        settle();
    }

    /** A tap (press and release) at this y, in the middle of the screen. */
    public static void tap(int y) {
        display().pointerPressed(120, y);
        display().pointerReleased(120, y);
        sync();
    }

    /** Raw MIDP key code (-1..-7, '0'..'9', '*', '#') straight to the current Displayable. */
    public static void key(int keyCode) {
        DisplayAccess da = display();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        sync();
    }

    /** key() for each char, e.g. keys("0711234567#"). */
    public static void keys(String chars) {
        for (int i = 0; i < chars.length(); i++) key(chars.charAt(i));
    }

    /** Fire a soft-key command by label; false when no soft key carries it. */
    public static boolean command(String label) {
        for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) o).getCommand();
            if (c != null && label.equals(c.getLabel())) {
                display().commandAction(c, current());
                sync();
                return true;
            }
        }
        return false;
    }

    /** Waits until queued key/command events and repaints are done on the MIDP event thread. */
    public static void sync() {
        DisplayAccess da = display();
        if (da == null) return;
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            da.getDisplay().callSerially(done::countDown);   // FIFO with key events
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            da.serviceRepaints();
        }
    }

    /** Whole device display (with the soft-key bar) as last painted. */
    public static BufferedImage screen() {
        sync();
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage img = (J2SEMutableImage) dd.getDisplayImage();
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return out;
    }

    /** Saves screen() as target/&lt;name&gt;.png. */
    public static File screenshot(String name) throws IOException {
        File png = new File("target", name + ".png");
        ImageIO.write(screen(), "png", png);
        return png;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
