/*
 * Drives name entry, saving and loading through keys, in name order on the shared game. a creates
 * the first save, named BD. b quits, restarts the MIDlet and checks what the record store brought
 * back. c returns to the main menu to reach a slot that is already used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name entry, save slots and progress kept in the record store across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Two presses of 2 give B, one of 3 gives D and four of 9 give Z, as the check in a shows. The
     * one-second wait comes after each run, not between its presses.
     */
    static void type(int digit, int times) throws Exception {
        Phone.press(Phone.digit(digit), times);
        Thread.sleep(1000);
    }

    @Test
    public void a_nameEntryTypesDeletesAndRefusesAnEmptyName() throws Exception {
        GameBoard game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.state());
        // An empty name is refused: the left soft key leaves the entry screen showing.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(21, Phone.state());
        type(2, 2);
        type(3, 1);
        type(9, 4);
        assertEquals("BDZ---", game.board.inputText.toString());
        // Clear deletes under the cursor, which stands after the Z, and steps back from a '<'.
        Phone.press(Phone.CLEAR, 4);
        assertEquals("BD<<<<", game.board.inputText.toString());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(24, Phone.state());
        assertEquals("BD", game.board.saveNames[0].trim());
        assertTrue(game.board.hasSavedGame);
    }

    @Test
    public void b_progressIsKeptWhenThePlayerQuitsAndStartsAgain() throws Exception {
        GameBoard game = Phone.toMenu();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
        // Progress is set by hand before the exit, to be read back after the restart.
        game.classicLevel = 7;
        game.puzzleIndex = 3;
        game.board.level5TutorialSeen = true;
        game.puzzleRecords[2][game.colDone] = 1;
        MenuTest.open(5);
        assertEquals(7, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        GameBoard before = game;
        game = Phone.restart();
        // restart gives a new GameBoard, which begins on the splash again.
        assertFalse(game == before);
        assertEquals(11, Phone.state());
        Phone.toMenu();
        assertEquals(7, game.classicLevel);
        assertEquals(3, game.puzzleIndex);
        assertTrue(game.board.level5TutorialSeen);
        assertEquals(1, game.puzzleRecords[2][game.colDone]);
        assertEquals("BD", game.board.saveNames[0].trim());
        // Zeroed so the load below shows that the slot, not the running game, brings level 7 back.
        game.classicLevel = 0;
        Phone.press(Phone.FIRE);
        assertEquals(25, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(24, Phone.state());
        assertEquals(7, game.classicLevel);
    }

    @Test
    public void c_aUsedSlotAsksBeforeItIsOverwritten() throws Exception {
        Phone.toMenu();
        // Three right soft key presses step back from where b left off to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(25, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(29, Phone.state());
        // The first slot is used, so FIRE on it opens state 32 instead of going on; the right soft
        // key backs out to the slot list.
        Phone.press(Phone.FIRE);
        assertEquals(32, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(29, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(31, Phone.state());
    }
}
