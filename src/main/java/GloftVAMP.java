/*
 * MIDlet lifecycle entry point: the first startApp shows an InfoScreen launcher, and later starts
 * or restart build the shared GameState once and resume it; pause and destroy go to GameState
 * statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftVAMP extends MIDlet
{

    public GloftVAMP()
    {
    }

    public final void startApp()
    {
        // The first start hands control to a launcher; later starts resume the game
        if(startCount == 0)
        {
            InfoScreen launcher = new InfoScreen(this, 0, 0);
            launcher.start();
            startCount++;
        } else
        {
            startGame();
        }
    }

    public final void pauseApp()
    {
        GameState.pauseGame();
    }

    public final void destroyApp(boolean flag)
    {
        // lastId is reset only if a game canvas was ever created.
        if(gameCanvas != null)
            GameState.lastId = -1;
    }

    public void setInstance()
    {
        instance = this;
    }

    public void startGame()
    {
        // The canvas is static, so it is built and started only once, while resumeGame runs on
        // every call.
        if(gameCanvas == null)
        {
            gameCanvas = new GameState(this, Display.getDisplay(this));
            gameCanvas.startGame();
        }
        gameCanvas.resumeGame();
    }

    public void initInstance()
    {
        setInstance();
    }

    public void restart()
    {
        startGame();
    }

    private static GameState gameCanvas;
    public static GloftVAMP instance;
    public static int startCount = 0;
}
