import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Emu.waitFor("the connection", 10000, () -> Main.connection != null && Main.connection.getProtocolVersion() == 2);
        Emu.waitFor("the welcome screen", 10000, () -> Emu.scene() instanceof ConfirmScreen);
        assertEquals(0, Main.session.getStage());
        assertTrue("the display shows the GameScreen canvas", Emu.current() instanceof GameScreen);
        Emu.screenshot("StartTest-welcome");
    }
}
