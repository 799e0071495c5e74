import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts GloftVAMP in MicroEmulator's headless host, as the README's start command does with a
 * window: the launcher hands over, the canvas is built and its run loop leaves the first state.
 */
public class StartTest {
    @Test
    public void theMidletStartsAndTheCanvasLeavesItsFirstState() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GloftVAMP"});
        long end = System.currentTimeMillis() + 10000;
        while (GameState.currentState < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        try {
            assertSame(GloftVAMP.instance, GameState.midlet);
            assertTrue("state " + GameState.currentState, GameState.currentState >= 2);
        } finally {
            GameState.lastId = -1;
        }
    }
}
