/*
 * Runs the classic tutorials through the phone's key presses and checks the step counter, the
 * frame labels and the seen flags. The tests share static phone and game state, so name order
 * makes the second test start from the game the first one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tutorials of the classic levels: their steps, their labels and the seen flags. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    /** Presses select whenever the step's animation has run, until the tutorial ends. */
    static int stepThrough(GameBoard game) throws Exception {
        int steps = 0;
        boolean labels = false;
        // At most 600 rounds while the state stays 17: each either presses soft-left once actor
        // 2's time reaches 1300, or sleeps 50 ms.
        for (int i = 0; i < 600 && Phone.state() == 17; i++) {
            if (GameBoard.tutorialActors != null && GameBoard.tutorialActors[2].getTime() >= 1300) {
                // Becomes true if actor 2 showed frame 12 at any press; the assert below needs
                // this.
                labels |= GameBoard.tutorialActors[2].getFrame() == 12;
                int step = game.board.tutorialStep;
                Phone.press(Phone.SOFT_LEFT);
                // Only presses that advanced the step are counted.
                if (game.board.tutorialStep > step)
                    steps++;
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue(labels);
        return steps;
    }

    @Test
    public void a_theFirstLevelsTutorialLeadsToPlay() throws Exception {
        GameBoard game = ClassicTest.toClassic();
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.state());
        assertTrue(Phone.reach(17));
        assertEquals(0, game.board.tutorialStep);
        // At least 14 presses must advance the tutorial before state 9 is reached.
        assertTrue(stepThrough(game) >= 14);
        assertTrue(Phone.reach(9));
        assertTrue(game.board.level0TutorialSeen);
    }

    @Test
    public void b_aSeenTutorialIsSkippedAndBackSkipsAnother() throws Exception {
        // Relies on the first test having run, so this is the game it played.
        GameBoard game = Phone.game;
        Phone.quitToMenu();
        assertEquals(1, Phone.state());
        Phone.loadFirstSlot();
        assertEquals(24, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        // Level 1 has a tutorial of its own; back skips it to its last step.
        assertTrue(Phone.reach(9));
        // Level and screen state are set directly so that level 1's tutorial opens.
        game.classicLevel = 1;
        game.board.screenState = 16;
        assertTrue(Phone.reach(17));
        assertEquals(1, game.classicLevel);
        // Waits up to 100 rounds of 50 ms for actor 2's time to equal exactly 1300.
        for (int i = 0; i < 100 && GameBoard.tutorialActors[2].getTime() != 1300; i++)
            Thread.sleep(50);
        // One soft-right press sets the step to 4 and the level 1 seen flag.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, game.board.tutorialStep);
        assertTrue(game.board.level1TutorialSeen);
        assertTrue(Phone.reach(8));
    }
}
