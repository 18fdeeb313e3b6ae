import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Classic mode: a level is played, won and followed by the next; a full board loses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicTest {

    /** Holds fire until the marker stands at aimPosition k, then lets go: the shot takes column k/2. */
    static void shoot(GameBoard game, int k) throws Exception {
        for (int i = 0; i < 300 && (game.shotStage != 1 || game.showingStreak || !game.canSpawn); i++)
            Thread.sleep(50);
        Phone.display().keyPressed(Phone.FIRE);
        for (int i = 0; i < 1000 && game.aimPosition != k; i++)
            Thread.sleep(5);
        Phone.display().keyReleased(Phone.FIRE);
        Thread.sleep(100);
    }

    /** From the main menu through a new name to the mode choice. */
    static GameBoard toModeChoice() throws Exception {
        GameBoard game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        SaveTest.type(2, 1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(24, Phone.state());
        return game;
    }

    /** On to the group picker of the classic levels. */
    static GameBoard toClassic() throws Exception {
        GameBoard game = toModeChoice();
        Phone.press(Phone.FIRE);
        assertEquals(22, Phone.state());
        return game;
    }

    static void play() throws Exception {
        assertTrue(Phone.reach(9));
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void a_theFirstLevelIsWonAndTheNextFollows() throws Exception {
        GameBoard game = toClassic();
        game.board.level0TutorialSeen = true;
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        play();
        assertEquals("[0, 0, -1, -1, -1, -1, -1]", java.util.Arrays.toString(java.util.Arrays.copyOf(game.grid[10], 7)));
        assertEquals(0, game.currentPiece);
        shoot(game, 5);
        assertEquals(2, game.pieceColumn);
        assertTrue(Phone.reach(12));
        assertTrue(game.board.score > 0);
        assertTrue(game.isBoardCleared());
        Phone.press(Phone.FIRE);
        // Clearing the level unlocked the first puzzle, which is announced first.
        assertEquals(34, Phone.state());
        assertEquals(1, game.classicLevel);
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.state());
    }

    @Test
    public void b_everyFifthLevelAnnouncesANewGroupThatThePickerStarts() throws Exception {
        GameBoard game = Phone.game;
        Phone.reach(17);
        game.board.screenState = 12;
        game.classicLevel = 4;
        game.board.highestUnlockedLevel = 5;
        Phone.press(Phone.FIRE);
        assertEquals(33, Phone.state());
        assertEquals(5, game.classicLevel);
        Phone.press(Phone.FIRE);
        assertEquals(22, Phone.state());
        // The picker highlights the new group; past it the locked third wraps to the first.
        assertEquals(1, game.board.scrollOffset);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.board.scrollOffset);
        Phone.press(Phone.DOWN);
        game.board.level5TutorialSeen = true;
        Phone.press(Phone.FIRE);
        assertEquals(5, game.classicLevel);
        assertEquals(8, Phone.state());
    }

    @Test
    public void c_aFullBoardLosesAndOffersARetry() throws Exception {
        GameBoard game = Phone.game;
        game.classicLevel = 24;
        game.board.level0TutorialSeen = true;
        game.board.screenState = 8;
        play();
        // Fixed pieces (9) fill the top row, so the next piece has nowhere to go.
        for (int col = 0; col < 7; col++) {
            game.grid[0][col] = 9;
            game.setCellState(0, col, 0);
            game.cells[0][80 + col].setAnimation(9);
        }
        shoot(game, 6);
        assertTrue(Phone.reach(13));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(8, Phone.state());
        assertTrue(Phone.reach(9));
    }

    @Test
    public void d_theBonusRoundOpensFromPlayAndReturnsToTheBoardItLeft() throws Exception {
        GameBoard game = Phone.game;
        assertEquals(9, Phone.state());
        int[] row = java.util.Arrays.copyOf(game.grid[10], 7);
        // A bonus waiting when play resumes opens the second phase.
        game.isBonusReady = true;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Phone.state());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(18));
        for (int i = 0; i < 200 && game.board.introTimer != 31; i++)
            Thread.sleep(50);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(game.board.introTimer >= 100);
        for (int i = 0; i < 200 && game.board.introTimer != 141; i++)
            Thread.sleep(50);
        int time = game.board.timeLeft;
        Thread.sleep(1000);
        assertTrue(game.board.timeLeft < time);
        game.board.timeLeft = 0;
        assertTrue(Phone.reach(9));
        assertEquals(java.util.Arrays.toString(row), java.util.Arrays.toString(java.util.Arrays.copyOf(game.grid[10], 7)));
    }
}
