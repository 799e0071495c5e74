import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts GloftVAMP in MicroEmulator's headless host with the README's start arguments: the
 * launcher hands over, the canvas is built, and its run loop leaves the first state and loads.
 */
public class StartTest {
    /** A static field of a game class, as loaded by MicroEmulator for the MIDlet. */
    static Object field(String className, String name) throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void theMidletStartsAndTheCanvasLeavesItsFirstState() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--propertiesjad", "GloftVAMP.jad", "--resizableDevice", "240", "320", "GloftVAMP"});
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) field("GameState", "currentState")).intValue() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(MIDletBridge.getCurrentMIDlet(), field("GloftVAMP", "instance"));
        assertTrue(((Integer) field("GameState", "currentState")).intValue() >= 2);
    }
}
