/*
 * Starts the game through the phone, walks it by key presses from its first state to state 1, then
 * checks scrolling there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashLoadingAndLogoToTheMenu() throws Exception {
        GameBoard game = Phone.start();
        assertEquals(11, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.state());
        assertTrue(Phone.reach(10));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        // Recorded so down and up are each seen to move the offset by exactly one.
        int first = game.board.scrollOffset;
        Phone.press(Phone.DOWN);
        assertEquals(first + 1, game.board.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(first, game.board.scrollOffset);
    }
}
