/*
 * Boots a fresh emulator and checks that the app connects and shows the stage-0 welcome screen on
 * the GameScreen canvas, then that loading images picks up an icon and an emoticon stored in the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A fresh install connects to the stand-in server and shows the stage-0 welcome screen. */
public class StartTest {
    @BeforeClass public static void boot() throws Exception {
        Emu.boot("StartTest");
    }

    @AfterClass public static void stop() {
        Emu.stop();
    }

    @Test public void connectsAndShowsWelcome() throws Exception {
        // Polls for up to 10 seconds, first for the connection object and then for it to report
        // state 2.
        Emu.waitFor("the connection", 10000, () -> Main.connection != null && Main.connection.getConnectionState() == 2);
        Emu.waitFor("the welcome screen", 10000, () -> Emu.scene() instanceof ConfirmScreen);
        assertEquals(0, Main.session.getStage());
        assertTrue("the display shows the GameScreen canvas", Emu.current() instanceof GameScreen);
        Emu.screenshot("StartTest-welcome");
    }

    /** An icon and an emoticon stored in the RMS are the ones the image load keeps. */
    @Test public void loadsStoredIconAndEmoticon() throws Exception {
        // The sample PNG from the camera stub is stored Base64-encoded under both keys, so
        // loadImages has decodable data for each before it runs.
        byte[] png = Files.readAllBytes(new File("stubs/javax/microedition/media/sample-photo.png").toPath());
        Main.recordStore.putString("ICO", java.util.Base64.getEncoder().encodeToString(png));
        Main.recordStore.putString("EMO", java.util.Base64.getEncoder().encodeToString(png));
        ImageBank.loadImages();
        assertNotNull("the stored icon", ImageBank.iconImage);
        assertNotNull("the stored emoticon", ImageBank.emoticonImage);
    }
}
