/*
 * Counts the clips that MicroEmulator's players start on Speaker, in name order on the shared
 * game. a needs the phone still on the splash. b turns sound on and plays through the tutorial. c
 * plays, then turns sound off from the pause menu. d exits and restarts to turn sound on at the
 * splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sounds on MicroEmulator's players, played on the tests' Speaker: what starts, loops and stops. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @Test
    public void a_nothingSoundsAtStartUpNorAfterTheSplashTurnsSoundOff() throws Exception {
        Phone.start();
        assertEquals(11, Phone.state());
        Thread.sleep(500);
        assertEquals(0, Speaker.starts());
        // The right soft key at the splash leaves sound off, so the logo screen starts nothing.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.reach(10));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals(0, Speaker.starts());
    }

    @Test
    public void b_withSoundOnTheTutorialsMusicLoopsUntilTheTutorialEnds() throws Exception {
        MenuTest.open(4);
        Phone.press(Phone.FIRE);
        MenuTest.back();
        // After back the cursor is on entry 4; two DOWN presses go to 5 and wrap to 0.
        Phone.press(Phone.DOWN, 2);
        GameBoard game = ClassicTest.toClassic();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(17));
        assertEquals(1, Speaker.looping());
        TutorialTest.stepThrough(game);
        ClassicTest.play();
        assertEquals(0, Speaker.looping());
    }

    @Test
    public void c_eachShotSoundsUntilThePauseMenuTurnsSoundOff() throws Exception {
        GameBoard game = Phone.game;
        for (int i = 0; i < 2; i++) {
            int before = Speaker.starts();
            ClassicTest.shoot(game, 12);
            assertTrue(Speaker.starts() > before);
        }
        Phone.press(Phone.SOFT_RIGHT);
        // DOWN and FIRE flip the sound row, UP returns to resume, and FIRE goes back to play.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.state());
        int before = Speaker.starts();
        ClassicTest.shoot(game, 12);
        // The wait gives a late sound time to start before the count is compared.
        Thread.sleep(1000);
        assertEquals(before, Speaker.starts());
    }

    @Test
    public void d_theSplashsSoundOnPlaysAtItsEnd() throws Exception {
        Phone.quitToMenu();
        MenuTest.open(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.restart();
        assertEquals(11, Phone.state());
        int before = Speaker.starts();
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.reach(10));
        // The sound is sent just after the screen changes, from the game's thread.
        for (int i = 0; i < 40 && Speaker.starts() == before; i++)
            Thread.sleep(50);
        assertEquals(before + 1, Speaker.starts());
    }
}
