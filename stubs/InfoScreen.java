/*
 * Stand-in for the external promotion module. The MIDlet starts its launcher on the first run;
 * the real module shows its own screens there and then hands control to the game. This stand-in
 * shows nothing and hands over at once.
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
}
