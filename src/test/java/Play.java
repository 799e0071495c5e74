import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts GloftVAMP in MicroEmulator's headless host with the README's start arguments and the
 * placeholder resources, and plays it by touch as a player would. Each test class runs in a JVM
 * of its own (see the pom), so each starts the game afresh, with an empty record store.
 */
final class Play {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "GloftVAMP.jad", "--resizableDevice", "240", "320", "GloftVAMP"});
        }
    }

    /** A static field of a game class, as loaded by MicroEmulator for the MIDlet. */
    static Object field(String className, String name) throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The record the game keeps under the name, read through GameState.readRecord. */
    static byte[] record(String name) throws Exception {
        Object canvas = field("GameState", "instance");
        Method m = canvas.getClass().getDeclaredMethod("readRecord", new Class[] {String.class});
        m.setAccessible(true);
        return (byte[]) m.invoke(null, new Object[] {name});
    }

    /** Touches the actor with the id where it stands on the screen, 15 pixels above its feet. */
    static void tapActor(int id) throws Exception {
        Object canvas = field("GameState", "instance");
        Method find = canvas.getClass().getClassLoader().loadClass("SpriteQueue").getDeclaredMethod("findByKey", new Class[] {int.class});
        find.setAccessible(true);
        Object actor = find.invoke(null, new Object[] {Integer.valueOf(id)});
        Field x = actor.getClass().getDeclaredField("screenX");
        Field y = actor.getClass().getDeclaredField("screenY");
        x.setAccessible(true);
        y.setAccessible(true);
        tap(x.getInt(actor), y.getInt(actor) - 15);
    }

    static int state() throws Exception {
        return ((Integer) field("GameState", "currentState")).intValue();
    }

    static int intField(String name) throws Exception {
        return ((Integer) field("GameState", name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field("GameState", name)).booleanValue();
    }

    /** Waits until GameState's int field holds the value. */
    static void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (intField(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, intField(name));
    }

    static void waitFor(int state) throws Exception {
        waitFor("currentState", state, 15000);
        Thread.sleep(300);
    }

    /** Hands the canvas the pointer event at (x, y) of the game's picture, which lies turned on
     * the portrait screen. */
    private static void pointer(String event, int x, int y) throws Exception {
        Object canvas = field("GameState", "instance");
        Method m = canvas.getClass().getDeclaredMethod(event, new Class[] {int.class, int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {Integer.valueOf(240 - y), Integer.valueOf(x)});
    }

    /** A touch at (x, y): a press and a release. */
    static void tap(int x, int y) throws Exception {
        pointer("pointerPressed", x, y);
        Thread.sleep(150);
        pointer("pointerReleased", x, y);
        Thread.sleep(450);
    }

    /** From the start to the main menu: the sound question is answered yes, the title touched. */
    static void toMainMenu() throws Exception {
        start();
        waitFor(3);
        choose(6);
        waitFor(5);
        tap(10, 10);
        waitFor(38);
    }

    /** Waits out a loading screen and touches its prompt until the screen leaves. A touch can
     * come too early, while musicOn still holds from the last loading run, or be lost, so one
     * that the screen has not left on within two seconds is made again. */
    static void load() throws Exception {
        waitFor(4);
        long end = System.currentTimeMillis() + 20000;
        while (state() == 4 && System.currentTimeMillis() < end) {
            if (flag("musicOn")) {
                tap(160, 120);
                for (int i = 0; i < 100 && state() == 4; i++) {
                    Thread.sleep(20);
                }
            }
            Thread.sleep(20);
        }
        waitFor(14);
    }

    /** New game from the main menu: the intro scene of stage 19 hands over to stage 20. */
    static void newGame() throws Exception {
        choose(106);
        load();
        load();
        assertEquals(20, intField("aliveCount"));
        closeQuest();
    }

    /** The quest node that stage 20's start script opens is closed by touches. */
    static void closeQuest() throws Exception {
        waitFor("effectIndex", 7, 5000);
        closeDialog();
    }

    /** Touches the screen until the dialogue or quest node that shows is closed. */
    static void closeDialog() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (intField("effectIndex") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1500);
            tap(160, 120);
        }
        assertEquals(0, intField("effectIndex"));
    }

    /** A drag from (x, y) to (x2, y2), in eight steps. */
    static void drag(int x, int y, int x2, int y2) throws Exception {
        pointer("pointerPressed", x, y);
        for (int step = 1; step <= 8; step++) {
            Thread.sleep(60);
            pointer("pointerDragged", x + (x2 - x) * step / 8, y + (y2 - y) * step / 8);
        }
        Thread.sleep(60);
        pointer("pointerReleased", x2, y2);
        Thread.sleep(500);
    }

    /** Touches the row of the menu item, after scrolling the list by drags beside its rows
     * until the row lies on the screen, once the menu's opening transition (demoLevel) is over
     * and it takes touches. */
    static void choose(int item) throws Exception {
        waitFor("demoLevel", 0, 5000);
        int[] items = (int[]) field("GameState", "menuFlags");
        int index = 0;
        while ((items[index] & 0xfffffff) != item) {
            index++;
        }
        int y = 999;
        for (int i = 0; i < 5; i++) {
            y = intField("barY") + index * (intField("timerTicks") + intField("barOffset")) + 10;
            if (y < 230) {
                break;
            }
            drag(40, 200, 40, 80);
        }
        tap(160, y);
    }

    /** The pause soft key, the pause menu's item 60 and the confirm's yes lead to the main menu. */
    static void leaveToMainMenu() throws Exception {
        tap(296, 216);
        waitFor(11);
        choose(60);
        waitFor(35);
        choose(6);
        waitFor(38);
    }
}
