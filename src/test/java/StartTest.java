import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts GloftVAMP in MicroEmulator's headless host with the README's start arguments and the
 * placeholder resources, then plays it by touch as a player would.
 */
public class StartTest {
    private static boolean started;

    private static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "GloftVAMP.jad", "--resizableDevice", "240", "320", "GloftVAMP"});
        }
    }

    /** A static field of a game class, as loaded by MicroEmulator for the MIDlet. */
    private static Object field(String className, String name) throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int state() throws Exception {
        return ((Integer) field("GameState", "currentState")).intValue();
    }

    private static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, state());
        Thread.sleep(300);
    }

    /** A touch at (x, y) of the game's picture, which lies turned on the portrait screen. */
    private static void tap(int x, int y) throws Exception {
        Object canvas = field("GameState", "instance");
        for (int i = 0; i < 2; i++) {
            Method m = canvas.getClass().getDeclaredMethod(i == 0 ? "pointerPressed" : "pointerReleased", new Class[] {int.class, int.class});
            m.setAccessible(true);
            m.invoke(canvas, new Object[] {Integer.valueOf(240 - y), Integer.valueOf(x)});
            Thread.sleep(150);
        }
        Thread.sleep(300);
    }

    @Test
    public void theMidletStartsAndTheCanvasLeavesItsFirstState() throws Exception {
        start();
        long end = System.currentTimeMillis() + 10000;
        while (state() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(MIDletBridge.getCurrentMIDlet(), field("GloftVAMP", "instance"));
        assertTrue(state() >= 2);
    }

    @Test
    public void aNewGameIsPlayedAndLeftByTouch() throws Exception {
        start();
        waitFor(5);
        tap(10, 10);
        waitFor(38);
        tap(160, 45);
        for (int stage = 19; stage <= 20; stage++) {
            waitFor(4);
            while (!((Boolean) field("GameState", "musicOn")).booleanValue()) {
                Thread.sleep(20);
            }
            tap(160, 120);
            waitFor(14);
        }
        assertEquals(Integer.valueOf(20), field("GameState", "aliveCount"));
        // The quest of stage 20 shows its node, and touches close it.
        long end = System.currentTimeMillis() + 5000;
        while (((Integer) field("GameState", "effectIndex")).intValue() != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(7), field("GameState", "effectIndex"));
        end = System.currentTimeMillis() + 15000;
        while (((Integer) field("GameState", "effectIndex")).intValue() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1500);
            tap(160, 120);
        }
        assertEquals(Integer.valueOf(0), field("GameState", "effectIndex"));
        Object player = field("GameState", "backBuffer2");
        Field posX = player.getClass().getDeclaredField("posX");
        posX.setAccessible(true);
        int before = posX.getInt(player);
        tap(250, 150);
        end = System.currentTimeMillis() + 5000;
        while (posX.getInt(player) <= before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(posX.getInt(player) > before);
        tap(296, 216);
        waitFor(11);
        tap(160, 145);
        waitFor(35);
        tap(160, 95);
        waitFor(38);
    }
}
