import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The placeholder level played by touch: a tap challenge, an object's dialogue and its two-row
 * choice, a map change, the journal, the gallery, and the ending through the result screen and
 * the credits.
 */
public class PlayTest {
    /** Touches object 5 and answers its dialogue with the choice row. */
    private static void talkAndChoose(int row) throws Exception {
        Play.tapActor(5);
        Play.waitFor("effectIndex", 1, 5000);
        long end = System.currentTimeMillis() + 10000;
        while (Play.intField("comboTimer") != 1 && System.currentTimeMillis() < end) {
            Play.tap(160, 120);
            Thread.sleep(700);
        }
        assertEquals(1, Play.intField("comboTimer"));
        // The answers' lines start on the rows: the paint draws them at cursorRow + 45.
        int textX = Play.intField("cursorRow") + 45;
        assertTrue(textX > Play.intField("barX") && textX < Play.intField("barX") + Play.intField("boxWidth"));
        int top = Play.intField("barY");
        int first = Play.intField("timerTicks");
        Play.tap(100, row == 0 ? top + first / 2 : top + first + Play.intField("drawX") / 2);
    }

    /** Touches object 7, whose tap challenge starts, touches its box the given number of times,
     * and returns the line that the challenge's outcome says, closing it again. */
    private static String tapChallenge(int touches) throws Exception {
        Play.tapActor(7);
        long end = System.currentTimeMillis() + 5000;
        while (!Play.flag("tapActive") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Object box = ((Object[]) Play.field("GameState", "buttons"))[9];
        Field x = box.getClass().getDeclaredField("x");
        Field y = box.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        for (int i = 0; i < touches; i++) {
            Play.tap(x.getInt(box), y.getInt(box) - 6);
        }
        Play.waitFor("effectIndex", 1, 10000);
        String line = (String) Play.field("GameState", "messageText");
        Play.closeDialog();
        return line;
    }

    @Test
    public void anObjectsChoiceChangesTheMapAndTheEndingLeadsBackToTheMainMenu() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        // A tap challenge: five quick touches on its box say the done line; none, once the time
        // runs out, the end line.
        assertEquals("5.5", tapChallenge(5));
        assertEquals("5.6", tapChallenge(0));
        talkAndChoose(1);
        Play.tap(160, 120);
        Play.waitFor("effectIndex", 0, 5000);
        assertEquals(1, Play.intField("characterIndex"));
        talkAndChoose(0);
        Play.load();
        assertEquals(2, Play.intField("characterIndex"));
        assertEquals(2, Play.record("VAMP23")[21]);
        // The journal opens from the HUD button; its pages open from the index and close again.
        Play.tap(296, 15);
        Play.waitFor(37);
        for (int page = 1; page <= 2; page++) {
            Play.tap(174 + (page - 1) * 57, 85);
            assertEquals(page, Play.intField("currentScreen"));
            Play.tap(30, 30);
            assertEquals(0, Play.intField("currentScreen"));
        }
        Play.tap(280, 25);
        Play.waitFor(14);
        // The choice unlocked the gallery entry of its outcome, 4 (script op 215): in the gallery
        // a touch on slot 4's frame (y 165) opens its page (menuState 1), one on slot 0's (y 70)
        // the locked dialog (2), and a touch closes each. The game goes on by continue.
        Play.leaveToMainMenu();
        Play.choose(70);
        Play.waitFor(39);
        int[][] slots = {{165, 1}, {70, 2}};
        for (int i = 0; i < slots.length; i++) {
            Play.tap(10, slots[i][0]);
            assertEquals(slots[i][1], Play.intField("menuState"));
            Play.tap(160, 120);
            assertEquals(0, Play.intField("menuState"));
        }
        Play.tap(296, 216);
        Play.waitFor(38);
        Play.choose(83);
        Play.load();
        Play.tapActor(6);
        Play.waitFor(41);
        Play.tap(160, 120);
        assertEquals(3, Play.intField("resultState"));
        Play.tap(160, 120);
        Play.waitFor(15);
        Play.tap(296, 216);
        Play.waitFor(38);
        assertTrue(!Play.flag("isLeaderboard"));
    }
}
