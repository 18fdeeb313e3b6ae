/*
 * Checks the pause menu, the MIDlet's pause and start calls, the notice for a turned display, and
 * the exit, in name order on the one shared game. Each test starts where the last one stopped: a
 * ends in play, b quits to the main menu, c loads the first save slot and plays, and d exits and
 * restarts the MIDlet. turn resizes MicroEmulator's display and calls sizeChanged on the current
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The pause menu, the phone hiding and showing the game, the landscape notice and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    /** Turns the phone: the display takes the new size and the screen is told. */
    static void turn(int width, int height) throws Exception {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The display and paintable rectangles both take the new size before sizeChanged is
        // called. The sleep gives the game thread time to switch screens.
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        Phone.display().sizeChanged();
        Thread.sleep(300);
    }

    @Test
    public void a_backAndHidingTheGameOpenThePauseMenu() throws Exception {
        GameBoard game = ClassicTest.toClassic();
        game.board.level0TutorialSeen = true;
        Phone.press(Phone.FIRE);
        ClassicTest.play();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.state());
        // pauseApp opens the pause menu on its own, while startApp leaves the menu showing until
        // FIRE resumes play.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(14, Phone.state());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.state());
    }

    @Test
    public void b_pauseEntriesToggleTheSoundAndTheGuideAndQuitAsks() throws Exception {
        GameBoard game = Phone.game;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
        boolean sound = game.soundOn;
        boolean guide = game.showAimGuide;
        // Each DOWN moves one row on from the last, so the three FIRE presses hit, in order, the
        // sound row, the guide row and quit.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, game.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!guide, game.showAimGuide);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(35, Phone.state());
        // The left soft key answers the quit question with yes.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void c_aWidthOtherThan240ShowsTheLandscapeNotice() throws Exception {
        GameBoard game = Phone.game;
        turn(320, 240);
        assertEquals(48, Phone.state());
        turn(240, 320);
        assertEquals(1, Phone.state());
        // Play comes back through the pause menu: the saved game is loaded and its level played.
        Phone.loadFirstSlot();
        assertEquals(24, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        ClassicTest.play();
        // As a pause in an earlier bonus round leaves it.
        game.resumePlayState = 18;
        turn(320, 240);
        assertEquals(48, Phone.state());
        turn(240, 320);
        assertEquals(14, Phone.state());
        // Coming back from the notice sets the resume state to 9, the state that play runs in, so
        // the earlier value does not survive.
        assertEquals(9, game.resumePlayState);
    }

    @Test
    public void d_exitAsksThenSavesAndCloses() throws Exception {
        GameBoard game = Phone.game;
        Phone.quitToMenu();
        assertEquals(1, Phone.state());
        // Set before the exit so the restart below shows whether the exit saved it.
        game.classicLevel = 3;
        MenuTest.open(5);
        assertEquals(7, Phone.state());
        // The right soft key declines the exit and returns to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
        MenuTest.open(5);
        Phone.press(Phone.SOFT_LEFT);
        // Once the MIDlet closes, the display no longer shows a GameBoard.
        assertFalse(Phone.display().getCurrent() instanceof GameBoard);
        assertTrue(Phone.restart().classicLevel == 3);
    }
}
