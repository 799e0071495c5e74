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
            n launcher = new n(this, 0, 0);
            launcher._e();
            startCount++;
        } else
        {
            startGame();
        }
    }

    public final void pauseApp()
    {
        n.c_3();
    }

    public final void destroyApp(boolean flag)
    {
        // Skipped when startGame never ran, as before the first resume.
        if(gameCanvas != null)
            n.e_3();
    }

    public void setInstance()
    {
        instance = this;
    }

    public void startGame()
    {
        // The instance is static and built only on the first call; later calls from startApp or
        // restart reuse it.
        if(gameCanvas == null)
        {
            gameCanvas = new n(this, Display.getDisplay(this));
            gameCanvas.b_4();
        }
        gameCanvas.d_2();
    }

    public void initInstance()
    {
        setInstance();
    }

    public void restart()
    {
        startGame();
    }

    private static n gameCanvas;
    public static GloftVAMP instance;
    public static int startCount = 0;
}
