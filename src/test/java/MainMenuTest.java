import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu played by touch: continue and new game once progress is saved, and exit. The
 * tests share one run of the game, in the order the methods are named; exit ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @Test
    public void a_continueBringsBackTheSavedStageAndPlace() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        int saved = ((Integer) Play.field("Actor", "pathCursor")).intValue();
        Play.leaveToMainMenu();
        int[] items = (int[]) Play.field("GameState", "menuFlags");
        assertEquals(83, items[0]);
        Play.choose(83);
        Play.load();
        assertEquals(20, Play.intField("aliveCount"));
        assertEquals(1, Play.intField("characterIndex"));
        Object player = Play.field("GameState", "player");
        Field posX = player.getClass().getDeclaredField("posX");
        posX.setAccessible(true);
        assertEquals(saved, posX.getInt(player) >> 8);
        Play.closeQuest();
    }

    @Test
    public void b_newGameAsksFirstThenStartsAtStage19() throws Exception {
        Play.leaveToMainMenu();
        Play.choose(62);
        Play.waitFor(35);
        assertEquals(4, Play.intField("level"));
        Play.choose(6);
        Play.load();
        assertEquals(19, Play.intField("aliveCount"));
    }

    /** Exit, the last item of the main menu, is reached by scrolling the list. */
    private static void chooseExit() throws Exception {
        int[] items = (int[]) Play.field("GameState", "menuFlags");
        assertEquals(73, items[Play.intField("coins") - 1]);
        Play.choose(73);
        Play.waitFor(35);
        assertEquals(8, Play.intField("level"));
    }

    @Test
    public void c_exitIsReachedByScrollingAndYesEndsTheGame() throws Exception {
        Play.waitFor("aliveCount", 20, 15000);
        Play.load();
        Play.closeQuest();
        Play.leaveToMainMenu();
        chooseExit();
        Play.choose(7);
        Play.waitFor(38);
        chooseExit();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Play.choose(6);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
