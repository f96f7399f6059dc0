import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/** Pictures: loading images, sharing a photo from the camera or a file, profile picture, full-screen view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicturesTest {
    static Peer bob;
    static String[] photoUpdate;

    @BeforeClass public static void boot() throws Exception {
        File e = new File("target/PicturesTest/files/e");
        new File(e, "Pictures").mkdirs();
        Files.copy(new File("stubs/javax/microedition/media/sample-photo.png").toPath(), new File(e, "Pictures/photo.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(e, "notes.txt").toPath(), "not a picture".getBytes());
        Emu.boot("PicturesTest");
        int port = Emu.server.getPort();
        Peer alice = Peer.register(port, "United Kingdom", "07700900123", "Alice", "1234");
        bob = Peer.register(port, "United Kingdom", "07700900456", "Bob", "5678");
        bob.befriend(alice);
        bob.expect("LU"); // FAU
        alice.close();
        Emu.login("United Kingdom", alice.mobile, "1234");
    }

    @AfterClass public static void stop() throws Exception {
        bob.close();
        Emu.stop();
    }

    /** Presses once no slide is running (keys are dropped during one). */
    private static void go(ButtonName b) {
        Emu.waitFor("the slide", 3000, () -> !(Emu.scene() instanceof OverlayScreen) || !((OverlayScreen) Emu.scene()).isTransitioning());
        Emu.press(b);
    }

    /** Moves the focus down to the row with this label. */
    private static Item focus(String label) {
        for (int i = 0; i < 12 && !label.equals(Emu.scene().getCurrentItem().label); i++) go(ButtonName.DOWN);
        assertEquals(label, Emu.scene().getCurrentItem().label);
        return Emu.scene().getCurrentItem();
    }

    /** Focuses a dropdown row, waits for it to open and picks an entry. */
    private static void choose(String row, String entry) {
        SelectableListItem item = (SelectableListItem) focus(row);
        // a row that stays focused opens by itself after a tick, one focused before opens with select
        for (long end = System.currentTimeMillis() + 2500; !item.expanded && System.currentTimeMillis() < end;) Emu.sleep(20);
        if (!item.expanded) go(ButtonName.SELECT);
        Emu.waitFor("the dropdown", 2000, () -> item.expanded);
        for (int i = 0; i < 5 && !entry.equals(item.entries.elementAt(item.selectedIndex)); i++) go(ButtonName.DOWN);
        go(ButtonName.SELECT);
    }

    /** The News row of the update with this id. */
    private static CommentItem newsRow(long updateId) {
        for (int i = 0; i < Main.newsScreen.size(); i++) {
            Item it = Main.newsScreen.getItemAt(i);
            if (it instanceof CommentItem && ((CommentItem) it).listener instanceof UpdateItem
                    && ((UpdateItem) ((CommentItem) it).listener).getUpdateId() == updateId) return (CommentItem) it;
        }
        return null;
    }

    /** Types a caption and sends: the upload, then the update that reaches the friend; returns its record. */
    private static String[] send(String caption) throws Exception {
        Emu.waitFor("the caption field", 3000, () -> Emu.scene() == Main.sendUpdateScreen && Main.sendUpdateScreen.size() == 3
                && !Main.sendUpdateScreen.isTransitioning());
        Emu.keys(caption);
        go(ButtonName.SOFT1);
        String[] lu = bob.expect("LU");
        Emu.waitFor("the feed item", 5000, () -> Emu.scene() == Main.newsScreen && newsRow(Long.parseLong(lu[2])) != null);
        return lu;
    }

    private static boolean isRed(Image image) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return (p[0] >> 16 & 0xFF) > 200 && (p[0] >> 8 & 0xFF) < 60;
    }

    @Test public void a_loadsOwnPictureAtThumbnailSize() {
        Emu.waitFor("own picture", 5000, () -> Main.session.getImage() != null);
        assertEquals("the UA thumbnail size", 40, Main.session.getImage().getWidth());
    }

    @Test public void b_sharesCameraPhoto() throws Exception {
        Main.newsScreen.show();
        choose("Share an update", "Share a photo");
        focus("Take Live Picture");
        go(ButtonName.SOFT1);
        Emu.waitFor("the camera", 3000, () -> Emu.current() instanceof CameraCanvas);
        go(ButtonName.SOFT1);
        Emu.waitFor("the preview", 3000, () -> Emu.scene() == Main.infoScreen && Main.infoScreen.size() == 2);
        assertTrue("the preview shows the picture", (Emu.screen().getRGB(120, 100) & 0xFFFFFF) != 0xFFFFFF);
        go(ButtonName.SOFT1);
        String[] lu = send("Sunshine");
        assertEquals("LIU", lu[1]);
        assertEquals("Sunshine", lu[8]);
    }

    @Test public void c_sharesStoredPhoto() throws Exception {
        Main.newsScreen.show();
        choose("Share an update", "Share a photo");
        focus("Use Stored Picture");
        go(ButtonName.SOFT1);
        Emu.waitFor("the roots", 3000, () -> Emu.scene() instanceof FileBrowser && Emu.scene().size() == 2);
        assertNotNull("the folder icon", ((ImageLabelItem) focus("e/")).icon);
        go(ButtonName.SOFT1);
        Emu.waitFor("e/", 3000, () -> Emu.scene().size() == 3);
        assertNotNull("the file icon", ((ImageLabelItem) focus("notes.txt")).icon);
        go(ButtonName.SOFT1);
        Emu.waitFor("the warning", 3000, () -> Emu.scene() == Main.sendUpdateScreen && ((OverlayScreen) Emu.scene()).popupVisible);
        go(ButtonName.SOFT1); // closes the warning
        go(ButtonName.SOFT1);
        Emu.waitFor("the roots again", 3000, () -> Emu.scene() instanceof FileBrowser && Emu.scene().size() == 2);
        focus("e/");
        go(ButtonName.SOFT1);
        Emu.waitFor("e/", 3000, () -> Emu.scene().size() == 3);
        focus("Pictures/");
        go(ButtonName.SOFT1);
        Emu.waitFor("e/Pictures/", 3000, () -> Emu.scene().size() == 2);
        go(ButtonName.SOFT1); // ".." goes up
        Emu.waitFor("e/", 3000, () -> Emu.scene().size() == 3);
        focus("Pictures/");
        go(ButtonName.SOFT1);
        Emu.waitFor("e/Pictures/", 3000, () -> Emu.scene().size() == 2);
        focus("photo.png");
        go(ButtonName.SOFT1);
        photoUpdate = send("Garden");
        assertEquals("SIU", photoUpdate[1]);
    }

    /** In the file browser: opens each folder, then selects the file. */
    private static void open(String... names) {
        for (String name : names) {
            Emu.waitFor(name, 3000, () -> {
                for (int i = 0; Emu.scene() instanceof FileBrowser && i < Emu.scene().size(); i++)
                    if (name.equals(Emu.scene().getItemAt(i).label)) return true;
                return false;
            });
            focus(name);
            go(ButtonName.SOFT1);
        }
    }

    /** Change to a file that is no picture: an error, and the picture still shown is the one sent. */
    @Test public void cb_unreadableFileKeepsChosenPicture() throws Exception {
        Main.newsScreen.show();
        choose("Share an update", "Share a photo");
        focus("Use Stored Picture");
        go(ButtonName.SOFT1);
        open("e/", "Pictures/", "photo.png");
        Emu.waitFor("the picture", 3000, () -> Emu.scene() == Main.sendUpdateScreen && Main.sendUpdateScreen.size() == 3);
        focus("Change");
        go(ButtonName.SOFT1);
        open("e/", "notes.txt");
        Emu.waitFor("the warning", 3000, () -> Emu.scene() == Main.sendUpdateScreen && ((OverlayScreen) Emu.scene()).popupVisible);
        go(ButtonName.SOFT1); // closes the warning
        focus("Describe your image...");
        String[] lu = send("Pond");
        byte[] sent = (byte[]) ((java.util.Map<?, ?>) Emu.field(Emu.server, "images")).get(Long.parseLong(lu[9]));
        assertArrayEquals(Files.readAllBytes(new File(Emu.dir, "files/e/Pictures/photo.png").toPath()), sent);
    }

    @Test public void d_viewsPhotoFullScreen() throws Exception {
        CommentItem row = newsRow(Long.parseLong(photoUpdate[2]));
        for (int i = 0; i < 12 && Main.newsScreen.getCurrentItem() != row; i++) go(ButtonName.DOWN);
        go(ButtonName.SELECT);
        Emu.waitFor("the photo", 5000, () -> Emu.scene() == Main.photoUpdateScreen && Main.photoUpdateScreen.photo != null);
        assertEquals(128, Main.photoUpdateScreen.photo.getWidth());
        assertEquals("the comment button", "Add a comment", Main.photoUpdateScreen.getItemAt(0).label);
        go(ButtonName.DOWN);
        assertEquals("DOWN hides the overlay (the author's picture)", 0, Emu.screen().getRGB(5, 270) & 0xFFFFFF);
        go(ButtonName.UP);
        assertTrue("UP shows it", (Emu.screen().getRGB(5, 270) & 0xFFFFFF) != 0);
        go(ButtonName.SOFT1);
        Emu.waitFor("the comments", 3000, () -> Emu.scene() == Main.commentsForm);
    }

    @Test public void e_changesProfilePicture() throws Exception {
        BufferedImage red = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 60, 60);
        File camera = new File(Emu.dir, "camera.png");
        ImageIO.write(red, "png", camera);
        System.setProperty("camera", camera.getPath()); // what the stand-in camera sees
        Main.profileScreen.show();
        Emu.waitFor("the Me tab's updates", 5000, () -> !Main.profileScreen.isLocked());
        focus("View More Options");
        go(ButtonName.SOFT1);
        Emu.waitFor("the options", 3000, () -> Emu.scene() == Main.profileScreen.settingsMenu);
        choose("Change Profile Picture", "Take Live Picture");
        Emu.waitFor("the camera", 3000, () -> Emu.current() instanceof CameraCanvas);
        go(ButtonName.SOFT1);
        Emu.waitFor("the preview", 3000, () -> Emu.scene() == Main.infoScreen && Main.infoScreen.size() == 2);
        go(ButtonName.SOFT1);
        String[] lu = bob.expect("LU");
        assertEquals("PIU", lu[1]);
        long imageId = Long.parseLong(lu[9]);
        Emu.waitFor("the new picture", 5000, () -> Main.session.getImageId() == imageId && Main.session.getImage() != null);
        assertTrue("red, as the camera saw it", isRed(Main.session.getImage()));
        Main.profileScreen.show();
        Emu.waitFor("the Me tab's tile", 5000, () -> Main.profileScreen.getItemAt(1) instanceof ImageTile
                && ((ImageTile) Main.profileScreen.getItemAt(1)).getImageId() == imageId && ((ImageTile) Main.profileScreen.getItemAt(1)).getImage() != null);
        assertTrue(isRed(((ImageTile) Main.profileScreen.getItemAt(1)).getImage()));
        for (int i = 0; i < 5 && Main.profileScreen.currentIndex != 1; i++) go(Main.profileScreen.currentIndex > 1 ? ButtonName.UP : ButtonName.DOWN);
        go(ButtonName.SELECT); // the tile opens the picture full screen
        Emu.waitFor("the full picture", 5000, () -> Emu.scene() == Main.photoScreen && Main.photoScreen.photo != null);
        assertTrue(isRed(Main.photoScreen.photo));
    }

    /** Image chunks (command 0) are put together whatever their order; a repeated part counts once. */
    @Test public void f_chunksAssembleInAnyOrder() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/javax/microedition/media/sample-photo.png").toPath());
        int[][] orders = { {0, 1, 2}, {2, 0, 0, 1} };
        for (int o = 0; o < orders.length; o++) {
            long id = 900000 + o;
            for (int part : orders[o]) {
                assertNull("incomplete", ImageLoader.getCached(id, 'F'));
                int off = part * 150, n = Math.min(150, png.length - off);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(0);
                d.writeLong(id);
                d.writeByte('F');
                d.writeInt(png.length);
                d.writeShort(part);
                d.writeShort(3);
                d.writeInt(n);
                d.write(png, off, n);
                MessageDispatcher.dispatchBinary(b.toByteArray());
            }
            assertEquals(128, ImageLoader.getCached(id, 'F').getWidth());
        }
    }

    /** The upload: chunks of 100 bytes, each with its header, then the update line with the upload id. */
    @Test public void g_uploadChunkHeader() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        List<String> lines = new CopyOnWriteArrayList<>();
        ServerConnection live = Main.connection;
        Main.connection = new ServerConnection() {
            public void close() {}
            public void sendLine(String line) { lines.add(line); }
            public void sendBytes(byte[] data) { frames.add(data); }
            public String getSocketOptions() { return ""; }
        };
        byte[] data = new byte[250];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        String[] update = { "SIU", "caption", null };
        try {
            new ChunkUploader(data, update, 2, new PhotoScreen());
            Emu.waitFor("the SIU line", 3000, () -> lines.contains("SIU\u0001caption\u0001" + update[2]));
        } finally {
            Main.connection = live;
        }
        assertEquals(3, frames.size());
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(frames.get(2)));
        assertEquals("command", 0, d.readShort());
        assertEquals("upload id", Short.parseShort(update[2]), d.readShort());
        assertEquals("total", 250, d.readInt());
        assertEquals("count", 3, d.readShort());
        assertEquals("index", 2, d.readShort());
        assertEquals("length", 50, d.readInt());
        assertEquals(200, d.readByte() & 0xFF);
    }

    /** Saving lists the folders only: a file beside them adds no row. */
    @Test public void i_saveListsFoldersOnly() throws Exception {
        FileBrowser browser = (FileBrowser) Emu.field(FileBrowser.class, "instance");
        Field path = FileBrowser.class.getDeclaredField("currentPath");
        path.setAccessible(true);
        path.set(browser, "");
        browser.browse(0); // save mode, which no screen opens yet
        open("e/");
        Emu.waitFor("e/ to save in", 3000, () -> browser.size() > 1 && "Save".equals(browser.getItemAt(browser.size() - 1).label));
        assertEquals("..", browser.getItemAt(0).label);
        assertEquals("Pictures/", browser.getItemAt(1).label);
        assertEquals(3, browser.size());
    }

    /** The camera's snapshot encoding: the JPEG of the smallest width, else the first JPEG. */
    @Test public void h_snapshotEncoding() throws Exception {
        try {
            assertEquals("encoding=JPEG&width=160", snapshotEncoding("encoding=png encoding=jpeg&width=640 encoding=JPEG&width=160 encoding=jpeg&width=160&x=1"));
            assertEquals("encoding=jpg", snapshotEncoding("encoding=png encoding=jpg encoding=jpeg&width=big"));
            assertNull(snapshotEncoding("encoding=png"));
        } finally {
            snapshotEncoding(null);
        }
    }

    private static String snapshotEncoding(String property) throws Exception {
        Field cached = SnapshotEncoding.class.getDeclaredField("cachedEncoding");
        cached.setAccessible(true);
        cached.set(null, null);
        if (property == null) System.clearProperty("video.snapshot.encodings");
        else System.setProperty("video.snapshot.encodings", property);
        return SnapshotEncoding.getSnapshotEncoding();
    }
}
