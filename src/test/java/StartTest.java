import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game starts in MicroEmulator and a new game is played by touch: the title, the main menu,
 * both loadings, the quest, a walk, the pause menu and back to the main menu.
 */
public class StartTest {
    @Test
    public void aNewGameIsPlayedAndLeftByTouch() throws Exception {
        Play.start();
        long end = System.currentTimeMillis() + 10000;
        while (Play.state() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(MIDletBridge.getCurrentMIDlet(), Play.field("GloftVAMP", "instance"));
        Play.toMainMenu();
        Play.newGame();
        Object player = Play.field("GameState", "player");
        Field posX = player.getClass().getDeclaredField("posX");
        posX.setAccessible(true);
        int before = posX.getInt(player);
        Play.tap(250, 150);
        end = System.currentTimeMillis() + 5000;
        while (posX.getInt(player) <= before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(posX.getInt(player) > before);
        Play.leaveToMainMenu();
    }
}
