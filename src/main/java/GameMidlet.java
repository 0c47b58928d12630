/*
 * Starts the game: the constructor builds the canvas, initialises it and runs it on its own
 * thread, and the first startApp call puts that canvas on screen. Because state begins as
 * STATE_ACTIVE, the constructor branch always runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    static final byte STATE_UNINITIALISED = 0;
    static final byte STATE_ACTIVE = 1;
    static final byte STATE_PAUSED = 2;
    public Display display;
    public GameCanvas game;

    public Thread gameThread;
    public byte mode;
    public byte state = STATE_ACTIVE;

    public GameMidlet() {

        display = Display.getDisplay(this);
        if (state == STATE_ACTIVE) {

            this.game = new GameCanvas(this);

            mode = STATE_ACTIVE;
            game.initGame();
            this.gameThread = new Thread(game);
            this.gameThread.start();
        }

    }

    public final void startApp() {
        if (state == STATE_ACTIVE) {

            display.setCurrent(game);
            // Switching to STATE_PAUSED makes later startApp calls, such as on resume, leave the
            // display alone.
            state = STATE_PAUSED;
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        state = STATE_UNINITIALISED;
    }

}
