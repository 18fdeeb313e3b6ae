import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window, at 240x320 with the README's jad, and
 * presses the phone's keys as a player does. One phone a JVM: MicroEmulator holds one MIDlet.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    static GameBoard game;

    static GameBoard start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "game.jad",
                    "--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 100 && !(display().getCurrent() instanceof GameBoard); i++)
                Thread.sleep(50);
            game = (GameBoard) display().getCurrent();
        }
        return game;
    }

    /** After the MIDlet has closed, starts it again as the phone's menu does. */
    static GameBoard restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = null;
        for (int i = 0; i < 100 && !(display().getCurrent() instanceof GameBoard); i++)
            Thread.sleep(50);
        game = (GameBoard) display().getCurrent();
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run a few ticks. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(80);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++)
            press(key);
    }

    static void hold(int key, int ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(140);
    }

    static int state() {
        return game.board.screenState;
    }

    /** Waits up to ten seconds for the screen, and tells whether it came. */
    static boolean reach(int screen) throws Exception {
        for (int i = 0; i < 200 && state() != screen; i++)
            Thread.sleep(50);
        return state() == screen;
    }

    /** From the first start to the main menu: sound on at the splash, any key at the logo. */
    static GameBoard toMenu() throws Exception {
        start();
        if (state() == 11) {
            press(SOFT_LEFT);
            reach(10);
            press(FIRE);
            reach(1);
        }
        return game;
    }

    /** From play through the pause menu's quit, answered yes, to the main menu. */
    static void quitToMenu() throws Exception {
        press(SOFT_RIGHT);
        press(DOWN, 3);
        press(FIRE);
        press(SOFT_LEFT);
    }

    /** From the main menu with a saved game: play, load, the first slot, on to the mode choice. */
    static void loadFirstSlot() throws Exception {
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
    }

    static int digit(int d) {
        return Canvas.KEY_NUM0 + d;
    }
}
