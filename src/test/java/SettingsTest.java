import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sound question at the first start and the options' clear progress, played by touch. The
 * tests share one run of the game, in the order the methods are named.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @Test
    public void a_theSoundQuestionWaitsForATouchAndYesTurnsSoundOn() throws Exception {
        Play.start();
        Play.waitFor(3);
        Thread.sleep(2000);
        assertEquals(3, Play.state());
        assertFalse(Play.flag("hasEntered"));
        Play.choose(6);
        assertTrue(Play.flag("hasEntered"));
        Play.waitFor(5);
    }

    @Test
    public void b_progressSavedByANewGameIsClearedFromTheOptionsAndTheNoticeClosesAtATouch() throws Exception {
        Play.tap(10, 10);
        Play.waitFor(38);
        Play.newGame();
        assertTrue(Play.flag("isLeaderboard"));
        Play.leaveToMainMenu();
        Play.choose(68);
        Play.waitFor(8);
        int[] items = (int[]) Play.field("GameState", "menuFlags");
        assertEquals(74, items[1]);
        Play.choose(74);
        assertTrue(Play.flag("gameOver2"));
        Play.tap(228, 187);
        assertFalse(Play.flag("isLeaderboard"));
        assertEquals(0, Play.record("VAMP23")[6]);
        assertTrue(items[1] < 0);
        // The notice that follows closes at one touch and the options are back.
        assertTrue(Play.flag("gameOver2"));
        Play.tap(160, 120);
        assertFalse(Play.flag("gameOver2"));
        assertEquals(8, Play.state());
    }
}
