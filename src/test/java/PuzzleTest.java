/*
 * Plays puzzle mode and then challenge mode through keys on the shared game, in name order: a
 * leaves the puzzle list open (state 23), and b goes back from there to the mode choice. Where no
 * key can set up a case, the tests write GameBoard fields directly and then wait on the game's own
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Puzzle mode deals its fixed pieces and rates the solution; challenge mode plays until lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    @Test
    public void a_aPuzzleDealsItsPiecesAndIsRated() throws Exception {
        GameBoard game = ClassicTest.toModeChoice();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(23, Phone.state());
        // No classic level is won yet, so no puzzle is open and the list does not move.
        Phone.press(Phone.DOWN);
        assertEquals(0, game.board.scrollOffset);
        // Opens three puzzles by hand. updateState makes the screen take the new count before the
        // cursor moves.
        game.unlockedPuzzleCount = 3;
        game.board.updateState();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        assertTrue(Phone.reach(9));
        assertEquals(1, game.mode);
        assertEquals(2, game.puzzleIndex);
        // Row 10 holds pairs of pieces 7, 3 and 6 with the seventh cell empty: the same three
        // pieces the puzzle deals below.
        assertEquals("[7, 7, 3, 3, 6, 6, -1]", java.util.Arrays.toString(java.util.Arrays.copyOf(game.grid[10], 7)));
        Phone.press(Phone.SOFT_LEFT);
        int[] pieces = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each shot waits up to five seconds for shotStage 1 before reading the piece in hand.
            for (int t = 0; t < 100 && game.shotStage != 1; t++)
                Thread.sleep(50);
            pieces[i] = game.currentPiece;
            ClassicTest.shoot(game, 2 + 4 * i);
            Thread.sleep(500);
        }
        assertEquals("[7, 3, 6]", java.util.Arrays.toString(pieces));
        assertTrue(Phone.reach(12));
        assertEquals(2, game.puzzleRecords[2][game.colLastRating]);
        assertEquals(1, game.puzzleRecords[2][game.colDone]);
        Phone.press(Phone.FIRE);
        assertEquals(23, Phone.state());
    }

    @Test
    public void b_challengePlaysItsBoardUntilItIsLost() throws Exception {
        GameBoard game = Phone.game;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(24, Phone.state());
        game.board.challengeTutorialSeen = true;
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        assertTrue(Phone.reach(9));
        assertEquals(2, game.mode);
        assertEquals(3, game.grid[10][0]);
        for (int i = 0; i < 3; i++) {
            int piece = game.nextPiece;
            // && binds tighter than ||, so 12 is accepted on its own, and 4 is the one value
            // refused between 0 and 7.
            assertTrue(piece >= 0 && piece <= 7 && piece != 4 || piece == 12);
            ClassicTest.shoot(game, 4 * i + 1);
            Thread.sleep(500);
        }
        // Waits up to fifteen seconds for the board to settle: a shot ready, no streak showing and
        // a spawn allowed.
        for (int t = 0; t < 300 && (game.shotStage != 1 || game.showingStreak || !game.canSpawn); t++)
            Thread.sleep(50);
        for (int col = 0; col < 7; col++) {
            // Fills all seven cells of row 0 with piece 9, in grid, cell state and sprite, so the
            // next shot reaches state 13.
            game.grid[0][col] = 9;
            game.setCellState(0, col, 0);
            game.cells[0][80 + col].setAnimation(9);
        }
        ClassicTest.shoot(game, 6);
        assertTrue(Phone.reach(13));
        assertEquals(game.board.stageNumber, game.board.levelReached);
    }
}
