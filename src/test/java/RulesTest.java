/*
 * Unit checks that call the game's classes directly, with no keys pressed, though Phone.start must
 * first load the game. The board tests share the started GameBoard: emptyBoard swaps in fresh 11
 * by 11 tables and hit boxes, so each case sets only the cells it needs. The save test uses
 * BaseScreen's static buffers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on: animation time, box overlap, the script pool, the marks and moves
 * on the board and the save buffer's format.
 */
public class RulesTest {

    /** The tutorial sheet: animation 2 is 13 frames of 100 ms, 0 loops on one frame. */
    static AnimatedSprite tutorialActor(int animation) throws Exception {
        Phone.start();
        SpriteSheet sheet = ResourceLoader.loadSheet(9216);
        sheet.setFrames(ResourceLoader.loadFrames(9217));
        AnimatedSprite actor = new AnimatedSprite();
        actor.setSheet(sheet);
        actor.setAnimation(animation);
        return actor;
    }

    @Test
    public void anAnimationThatEndsStopsOnItsLastFrameAtItsExactLength() throws Exception {
        AnimatedSprite actor = tutorialActor(2);
        int updates = 0;
        // update returns true while the animation runs. At 40 ms a call, 32 calls reach 1280 ms.
        // The 33rd would pass the 1300 ms length, stops there and returns false, so it is not
        // counted.
        while (actor.update(40))
            updates++;
        assertEquals(32, updates);
        assertEquals(1300, actor.getTime());
        assertEquals(12, actor.getFrame());
        // A stopped animation stays at its end: further updates return false and leave the time as
        // it is.
        assertFalse(actor.update(40));
        assertEquals(1300, actor.getTime());
        actor.setAnimation(2);
        assertEquals(0, actor.getTime());
        assertEquals(0, actor.getFrame());
    }

    @Test
    public void aLoopingAnimationKeepsCounting() throws Exception {
        AnimatedSprite actor = tutorialActor(0);
        for (int i = 0; i < 200; i++)
            assertTrue(actor.update(40));
        // A looping animation's time is not folded back into its length: 200 calls of 40 ms give
        // 8000.
        assertEquals(8000, actor.getTime());
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareAPixel() {
        HitBox a = box(0, 0, 20, 20);
        // The first box covers pixels 0 to 19. A box starting at 19 shares pixel (19, 19), while
        // one starting at 20 only touches its edge.
        assertTrue(a.overlaps(box(19, 19, 6, 6)));
        assertFalse(a.overlaps(box(20, 0, 6, 6)));
        assertFalse(a.overlaps(box(0, 20, 6, 6)));
        assertFalse(a.overlaps(new HitBox()));
    }

    static HitBox box(int x, int y, int w, int h) {
        HitBox hitBox = new HitBox();
        hitBox.x = x;
        hitBox.y = y;
        hitBox.width = w;
        hitBox.height = h;
        return hitBox;
    }

    @Test
    public void theScriptPoolHandsOutEachOfItsRecordsOnce() throws Exception {
        GameBoard game = Phone.start();
        game.resetSlots();
        for (int i = 0; i < 512; i++)
            game.addSlot(7, 30, 0, 0, 0, 0, i);
        java.util.Set<Integer> held = new java.util.HashSet<Integer>();
        for (int[] command : game.scriptCommands)
            if (command[0] == 7)
                held.add(command[6]);
        // The pool is reset before the assertion, so a failure still leaves it empty for later
        // tests.
        game.resetSlots();
        // 512 distinct numbers among the records tagged 7 means no call reused or overwrote
        // another call's record.
        assertEquals(512, held.size());
    }

    /** An empty board of 11 rows (7 columns used), with no piece boxes, on the started game. */
    static GameBoard emptyBoard() throws Exception {
        GameBoard game = Phone.start();
        game.grid = table(-1);
        game.matchCounts = table(0);
        game.cellState = table(0);
        // cellMarks2 starts at 1 everywhere, unlike the other tables, so a cell the code clears to
        // 0 stands out.
        game.cellMarks2 = table(1);
        game.cellValues = table(-1);
        game.incomingSlide = table(-1);
        game.slidingPieceType = table(-1);
        game.slideTarget = table(-1);
        game.board.cellHitBoxes = boxes();
        game.board.cellLeftLinkBoxes = boxes();
        game.board.cellRightLinkBoxes = boxes();
        game.board.pieceLeftLinkBoxes = new HitBox[][] {{new HitBox()}};
        game.board.pieceMiddleBoxes = new HitBox[][] {{new HitBox()}};
        game.board.pieceRightLinkBoxes = new HitBox[][] {{new HitBox()}};
        return game;
    }

    static int[][] table(int value) {
        int[][] t = new int[11][11];
        for (int[] row : t)
            java.util.Arrays.fill(row, value);
        return t;
    }

    static HitBox[][] boxes() {
        HitBox[][] b = new HitBox[11][11];
        for (HitBox[] row : b)
            for (int i = 0; i < row.length; i++)
                row[i] = new HitBox();
        return b;
    }

    @Test
    public void aSpecialPieceInChallengeMarksTheLeftCellItReaches() throws Exception {
        GameBoard game = emptyBoard();
        game.mode = 2;
        game.currentPiece = 12;
        game.aimPosition = 0;
        game.pieceColumn = 1;
        game.grid[6][0] = 11;
        game.grid[6][1] = 0;
        game.board.cellHitBoxes[6][0] = box(0, 100, 20, 20);
        // The piece's left link box lies inside the cell box at row 6, column 0, so markReachable
        // finds that cell.
        game.board.pieceLeftLinkBoxes[0][0] = box(5, 110, 6, 6);
        game.markReachable(5);
        // Only the reached cell is marked: its match count becomes 3 and its mark 0, while column
        // 1 keeps the 1 it started with.
        assertEquals(3, game.matchCounts[6][0]);
        assertEquals(0, game.cellMarks2[6][0]);
        assertEquals(1, game.cellMarks2[6][1]);
    }

    @Test
    public void aPieceThatMovesUnderOddRowParityLeavesNoValueBehind() throws Exception {
        GameBoard game = emptyBoard();
        game.rowParity = 1;
        game.grid[3][2] = 5;
        game.cellValues[3][2] = 5;
        game.cells = new AnimatedSprite[2][100];
        game.cells[0][10 + 51] = new AnimatedSprite();
        game.movePiece(3, 2, 51);
        assertEquals(-1, game.grid[3][2]);
        assertEquals(-1, game.cellValues[3][2]);
        // cells is set to null afterwards so no later test finds this two-row array.
        game.cells = null;
    }

    @Test
    public void theSaveBufferReadsBackWhatWasWritten() {
        BaseScreen.writeBuffer = new byte[64];
        BaseScreen.writePos = 0;
        BaseScreen.writeByte(-3);
        BaseScreen.writeInt(-123456789);
        BaseScreen.writeBoolean(true);
        BaseScreen.writeString("Zo\u00eb");
        BaseScreen.readBuffer = BaseScreen.writeBuffer;
        BaseScreen.readPos = 0;
        assertEquals(-3, BaseScreen.readByte());
        assertEquals(-123456789, BaseScreen.readInt());
        assertTrue(BaseScreen.readBoolean());
        assertEquals("Zo\u00eb", BaseScreen.readString());
        // The read position ending where the write position did shows that each reader consumes
        // exactly the bytes its writer put out, the non-ASCII string included.
        assertEquals(BaseScreen.writePos, BaseScreen.readPos);
    }
}
