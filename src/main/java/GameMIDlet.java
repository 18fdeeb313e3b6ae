/*
 * The MIDlet that starts the game: it creates GameBoard, shows it and passes the phone's lifecycle
 * on (first start 0, pause 1, resume 2, exit 3). The app property "c" and the properties behind
 * the jad: links of /lang come from the MIDlet's jad.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    private GameBoard board;

    protected void startApp() {
        if (board == null) {
            board = new GameBoard(this);
            board.handleEvent(0);
            Display.getDisplay(this).setCurrent(board);
        } else {
            board.handleEvent(2);
        }
    }

    protected void pauseApp() {
        board.handleEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
        board.handleEvent(3);
    }
}
