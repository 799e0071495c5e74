import javax.microedition.lcdui.Graphics;

/*
 * Stand-in for the external promotion module. The MIDlet starts its launcher on the first run, the
 * loading steps initialise it, the canvas forwards touches to it and shows its screen in one state.
 * The real module shows promotion screens; this stand-in shows nothing, offers nothing, and hands
 * control back to the game at once.
 */
final class InfoScreen {
    private final GloftVAMP midlet;

    /**
     * The two ints are the module's launch options, which this stand-in does not use.
     */
    InfoScreen(GloftVAMP midlet, int mode, int options) {
        this.midlet = midlet;
    }

    /**
     * Hands over to the game: GloftVAMP.instance is set before the canvas and its loading steps
     * start.
     */
    void start() {
        midlet.initInstance();
        midlet.startGame();
    }

    static void init(GloftVAMP midlet, GameState canvas, int width, int height) {
    }

    static void onPress(int x, int y) {
    }

    static void onRelease(int x, int y) {
    }

    static void onDrag(int x, int y) {
    }

    /**
     * Whether the module has something to offer: never, here.
     */
    static boolean isSet() {
        return false;
    }

    static void open(String title, int page) {
    }

    static void resume() {
    }

    static void setPaused(boolean paused) {
    }

    /**
     * Every command closes the module's screen, so the game goes on to its main menu.
     */
    static boolean handleCommand(int command) {
        return true;
    }

    static void render(Graphics g) {
    }
}
