/*
 * Draws and advances an 11-row by 7-column grid of pieces once per frame. paintBoard walks the
 * rows from 10 down to 0. When a cell's sprite timer passes its threshold, it finishes that cell's
 * timed action: a slide into another cell, a transform or a clear. It then updates and paints the
 * cell's sprite. Piece values live in the grid arrays here, while pixel positions and hit boxes
 * live in the shared GameState and per-piece timers in arrays indexed by the slot (10 - row) * 7 +
 * col. Later passes break blocks, run match or spread checks once nothing animates, handle tracked
 * pieces in game mode 2 and fire pending triggers in state mode 18, and finishFrame always runs
 * last.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the board as parallel arrays indexed [row][col] over rows 0 to 10 and columns 0 to 6, plus
 * per-slot arrays indexed over 0 to 76 by (10 - row) * 7 + col; paintBoard keeps all of them in
 * step for each cell it visits.
 */
public class GameBoard extends BaseScreen implements GameController {
    public Assets assets;
    protected byte pendingMode = -1;
    public Counter primaryCounter;
    public Counter secondaryCounter;
    public int terrainColor = 8135688;
    public Sprite[] layerSprites;
    public Sprite[] overlaySprites;
    /**
     * Shared state read and written by paintBoard: cell pixel positions cellX and cellY, the four
     * per-cell and per-sprite hit-box sets, and mode, score, bonus and timer values.
     */
    GameState state;
    public Image backgroundImage;
    public int tick = 0;
    /**
     * Piece value per cell; -1 marks an empty cell, and every branch of paintBoard tests or writes
     * -1 with that meaning.
     */
    protected int[][] cells;
    /**
     * Per-cell flag: paintBoard writes 1 when a transform leaves a block or an empty cell, and 0
     * when a slide lands, a transform yields a new piece or a clear completes.
     */
    public int[][] cellFlags;
    /**
     * Piece value that will occupy the destination when the slide from this cell finishes; reset
     * to -1 once used or when the cell is cleared or transformed.
     */
    protected int[][] targetPieces;
    /**
     * Destination of the slide that starts at this cell, packed as described inside paintBoard; -1
     * when there is none.
     */
    protected int[][] targetPositions;
    /**
     * Written as -1 at a cell when a slide reaches it or when the cell is transformed or cleared.
     */
    protected int[][] pendingMoves;
    /**
     * Selects what paintBoard does with a cell each frame: 0 holds a settled piece, 1 finishes a
     * slide, 2 finishes a transform, 3 finishes a clear; any other value only updates and paints
     * the sprite.
     */
    public int[][] cellActions;
    /**
     * Used only in game mode 2: -1 for an empty cell, 1 or 2 for piece values up to 7 depending on
     * which branch set it, and 0 for the rest; a mark of 2 makes the cell spread its effect.
     */
    public int[][] cellMarks;
    /**
     * Piece value last made visible at each cell; copied from cells when a pending animation swap
     * or any finished action completes.
     */
    public int[][] shownPieces;
    EffectLayer effectLayer;
    /**
     * Indexed [layer][slot]. The sprite for flat slot i is at slot 10 + i of layer 0, with an
     * alternate at the same slot of layer 1, and its effect sprite is at slot 100 + i of layer 1.
     * Slot 90 of layer 0 is switched by the script steps.
     */
    public AnimatedSprite[][] sprites;
    public byte gameMode = 0;
    /**
     * Elapsed time handed to every sprite update in paintBoard.
     */
    int deltaTime = 0;
    /**
     * Piece value given to transformed 13, 14 and 15 cells. It is also added to the base animation
     * numbers 59 and 83 when a script step switches slot 90.
     */
    public int replacementPiece = -1;
    /**
     * Current step of a scripted sequence; finishing the clear of a value-10 cell moves it on by
     * at most one step.
     */
    public byte scriptStep = 0;
    /**
     * Set to 0 by several script steps when a value-10 cell clears; paintBoard never sets it back
     * to 1.
     */
    public int scriptBlocking = 1;
    /**
     * Compared with 28 and 50 when the script is at step 22; -1 matches neither, so step 22 then
     * stays where it is.
     */
    byte scriptVariant = -1;
    /**
     * Counts finished clears in game mode 2 only; it is tested modulo bonusInterval.
     */
    public int clearedCount = 0;
    /**
     * Added to the column to give the sprite slot in paintBoard's first loop; the loop returns it
     * to 0 when it reaches slot 76, so each frame starts again from 0.
     */
    int cycleOffset = 0;
    /**
     * Only its parity is read: it swaps which rows get the 41 and which the 52 pixel left margin.
     */
    public byte rowShift = 0;
    /**
     * Divisor for clearedCount in game mode 2: every bonusInterval-th clear sets bonusState to 5.
     * A value of 0 would make the modulo throw ArithmeticException.
     */
    public static int bonusInterval = 100;
    /**
     * Set to 5 by paintBoard each time clearedCount reaches a multiple of bonusInterval.
     */
    public byte bonusState;
    /**
     * Copy of piece values kept for game mode 2; the value 50 sends a cell through processTracked
     * after drawing.
     */
    public int[][] trackedPieces;
    /**
     * Per-slot timer, reset to 0 whenever the slot finishes a slide, transform or clear.
     */
    public int[] slideTimers;
    /**
     * Per-slot effect level: 100 marks a piece that spreadEffect handles in game mode 2, and 0
     * clears it.
     */
    public int[] pieceEffects;
    /**
     * Per-slot timer, reset to 0 when a slide lands on the slot or its cell is cleared.
     */
    public int[] fallTimers;
    /**
     * When true, the match and spread pass near the end of paintBoard is skipped even if nothing
     * animates.
     */
    boolean busy;
    /**
     * Per-slot state. A value of 2 on a value-4 cell calls breakBlock, and 3 calls triggerCell in
     * state mode 18. The value 1 is set for tracked pieces that stay at mark 0 and after triggers,
     * and 0 is set after any finished action.
     */
    public int[] pieceStates;

    /**
     * Renders and advances the whole board for one frame. Each cell's action is finished in place
     * just before its sprite is painted, so a cell's values can change within the same frame it is
     * drawn. The per-slot arrays must hold at least 77 entries and the sprite layers at least 177
     * slots, the highest index used.
     */
    public void paintBoard(Graphics graphics) {
        for (int row = 10; row >= 0; row--) {
            for (int col = 0; col < 7; col++) {
                int base = col;
                // Worked example with cycleOffset at 0: row 10 uses slots 0 to 6, row 9 uses 7 to
                // 13, and row 0 uses 70 to 76. This matches the (10 - row) * 7 + col formula used
                // by the later passes.
                int index = base + cycleOffset;
                // the sprite offset advances once per row and wraps at the end
                if (col % 7 == 6 && col != 0) {
                    // At column 6 the offset either wraps, when the slot has reached 76, or grows
                    // by base + 1, which is 7.
                    if (index >= 76) {
                        cycleOffset = 0;
                    } else {
                        cycleOffset += base + 1;
                    }
                }
                // Each cell starts the frame with fresh empty hit boxes; only a settled piece or a
                // landing slide replaces them with positioned ones, so cells in other states keep
                // empty boxes this frame.
                state.cellBodyBoxes[row][col] = new HitBox();
                state.cellTopBoxes[row][col] = new HitBox();
                state.cellCoreBoxes[row][col] = new HitBox();
                state.cellBottomBoxes[row][col] = new HitBox();
                switch (cellActions[row][col]) {
                    case 0:
                        if (cells[row][col] != -1) {
                            // Case 0, a settled piece: its sprite is moved to the cell's pixel
                            // position and given the sprite's four hit-box sets under the
                            // arguments 12 to 15.
                            sprites[0][10 + index].setX(state.cellX[row][col]);
                            sprites[0][10 + index].setY(state.cellY[row][col]);
                            sprites[0][10 + index].setFrame(0);
                            sprites[0][10 + index].setHitBoxes(state.spriteBodyBoxes[index], 12);
                            sprites[0][10 + index].setHitBoxes(state.spriteTopBoxes[index], 13);
                            sprites[0][10 + index].setHitBoxes(state.spriteCoreBoxes[index], 14);
                            sprites[0][10 + index].setHitBoxes(state.spriteBottomBoxes[index], 15);
                            // The cell boxes become the very objects held in the sprite's slot-0
                            // boxes, so adding the cell position moves the sprite's boxes as well.
                            state.cellBodyBoxes[row][col] = state.spriteBodyBoxes[index][0];
                            state.cellBodyBoxes[row][col].x += state.cellX[row][col];
                            state.cellBodyBoxes[row][col].y += state.cellY[row][col];
                            state.cellTopBoxes[row][col] = state.spriteTopBoxes[index][0];
                            state.cellTopBoxes[row][col].x += state.cellX[row][col];
                            state.cellTopBoxes[row][col].y += state.cellY[row][col];
                            state.cellCoreBoxes[row][col] = state.spriteCoreBoxes[index][0];
                            state.cellCoreBoxes[row][col].x += state.cellX[row][col];
                            state.cellCoreBoxes[row][col].y += state.cellY[row][col];
                            state.cellBottomBoxes[row][col] = state.spriteBottomBoxes[index][0];
                            state.cellBottomBoxes[row][col].x += state.cellX[row][col];
                            state.cellBottomBoxes[row][col].y += state.cellY[row][col];
                            // animateCell runs for every settled piece; value-4 cells also go
                            // through updateBlockedCell.
                            animateCell(row, col, index);
                            if (cells[row][col] == 4) {
                                updateBlockedCell(row, col, index);
                            }
                            // Once the sprite has played animation 156 for at least 900 time
                            // units, it switches to the animation numbered by the piece value and
                            // the shown piece catches up with cells.
                            if (sprites[0][10 + index].getAnimation() == 156 && sprites[0][10 + index].getTime() >= 900) {
                                sprites[0][10 + index].setAnimation(cells[row][col]);
                                shownPieces[row][col] = cells[row][col];
                            }
                        }
                        break;
                    case 1:
                        // Case 1: a slide completes once the source sprite has run for 320 time
                        // units; until then the cell only updates and paints.
                        if (sprites[0][10 + index].getTime() >= 320) {
                            // target cell is packed as row in the low and column in the high 16 bits
                            int packed = targetPositions[row][col];
                            // Example: packed 0x00030005 gives targetRow 5 and targetCol 3, so
                            // targetIndex is (11 - 5 - 1) * 7 + 3 = 38, the same slot that (10 -
                            // 5) * 7 + 3 gives.
                            int targetRow = packed & 0xffff;
                            int targetCol = packed >> 16 & 0xffff;
                            int targetIndex = (11 - targetRow - 1) * 7 + targetCol;
                            // The source cell's boxes are zeroed and dropped, and the source
                            // sprite gets fresh slot-0 boxes, so offsets added to them while the
                            // piece sat here do not follow it.
                            state.cellBodyBoxes[row][col].x = 0;
                            state.cellBodyBoxes[row][col].y = 0;
                            state.cellTopBoxes[row][col].x = 0;
                            state.cellTopBoxes[row][col].y = 0;
                            state.cellCoreBoxes[row][col].x = 0;
                            state.cellCoreBoxes[row][col].y = 0;
                            state.cellBottomBoxes[row][col].x = 0;
                            state.cellBottomBoxes[row][col].y = 0;
                            state.cellBodyBoxes[row][col] = null;
                            state.cellTopBoxes[row][col] = null;
                            state.cellCoreBoxes[row][col] = null;
                            state.cellBottomBoxes[row][col] = null;
                            state.spriteBodyBoxes[index][0] = null;
                            state.spriteTopBoxes[index][0] = null;
                            state.spriteCoreBoxes[index][0] = null;
                            state.spriteBottomBoxes[index][0] = null;
                            state.spriteBodyBoxes[index][0] = new HitBox();
                            state.spriteTopBoxes[index][0] = new HitBox();
                            state.spriteCoreBoxes[index][0] = new HitBox();
                            state.spriteBottomBoxes[index][0] = new HitBox();
                            // The destination takes the moving piece value; in game mode 2 the
                            // tracked copy follows it.
                            pendingMoves[targetRow][targetCol] = -1;
                            cells[targetRow][targetCol] = targetPieces[row][col];
                            if (gameMode == 2) {
                                trackedPieces[targetRow][targetCol] = cells[targetRow][targetCol];
                            }
                            cellFlags[targetRow][targetCol] = 0;
                            sprites[0][10 + index].setAnimation(8);
                            // The destination sprite starts from the source cell's current pixel
                            // position, which the offset step at the end of each frame has moved
                            // during the slide. Its boxes get fixed sizes: a 20 by 20 body, 6 by 6
                            // top and bottom, and a 10 by 10 core.
                            sprites[0][10 + targetIndex].setHitBoxes(state.spriteBodyBoxes[targetIndex], 12);
                            sprites[0][10 + targetIndex].setHitBoxes(state.spriteTopBoxes[targetIndex], 13);
                            sprites[0][10 + targetIndex].setHitBoxes(state.spriteCoreBoxes[targetIndex], 14);
                            sprites[0][10 + targetIndex].setHitBoxes(state.spriteBottomBoxes[targetIndex], 15);
                            state.cellBodyBoxes[targetRow][targetCol] = state.spriteBodyBoxes[targetIndex][0];
                            state.cellBodyBoxes[targetRow][targetCol].x += state.cellX[row][col];
                            state.cellBodyBoxes[targetRow][targetCol].y += state.cellY[row][col];
                            state.cellBodyBoxes[targetRow][targetCol].width = 20;
                            state.cellBodyBoxes[targetRow][targetCol].height = 20;
                            state.cellTopBoxes[targetRow][targetCol] = state.spriteTopBoxes[targetIndex][0];
                            state.cellTopBoxes[targetRow][targetCol].x += state.cellX[row][col];
                            state.cellTopBoxes[targetRow][targetCol].y += state.cellY[row][col];
                            state.cellTopBoxes[targetRow][targetCol].width = 6;
                            state.cellTopBoxes[targetRow][targetCol].height = 6;
                            state.cellCoreBoxes[targetRow][targetCol] = state.spriteCoreBoxes[targetIndex][0];
                            state.cellCoreBoxes[targetRow][targetCol].x += state.cellX[row][col];
                            state.cellCoreBoxes[targetRow][targetCol].y += state.cellY[row][col];
                            state.cellCoreBoxes[targetRow][targetCol].width = 10;
                            state.cellCoreBoxes[targetRow][targetCol].height = 10;
                            state.cellBottomBoxes[targetRow][targetCol] = state.spriteBottomBoxes[targetIndex][0];
                            state.cellBottomBoxes[targetRow][targetCol].x += state.cellX[row][col];
                            state.cellBottomBoxes[targetRow][targetCol].y += state.cellY[row][col];
                            state.cellBottomBoxes[targetRow][targetCol].width = 6;
                            state.cellBottomBoxes[targetRow][targetCol].height = 6;
                            sprites[0][10 + targetIndex].setAnimation(0 + targetPieces[row][col]);
                            sprites[0][10 + targetIndex].setX(state.cellX[row][col]);
                            sprites[0][10 + targetIndex].setY(state.cellY[row][col]);
                            sprites[0][10 + targetIndex].setFrame(0);
                            // The source cell's position returns to its grid spot. Example:
                            // rowShift 0, row 1 and col 3 give rowOffset 52, x = 60 + 52 + 6 = 118
                            // and y = 20 + 38 + 1 = 59; an odd rowShift swaps 41 and 52 between
                            // even and odd rows.
                            int rowOffset = 41;
                            if (rowShift % 2 != 0) {
                                rowOffset = 52;
                                if (row % 2 != 0) {
                                    rowOffset = 41;
                                }
                            } else if (row % 2 != 0) {
                                rowOffset = 52;
                            }
                            state.cellX[row][col] = col * 20 + rowOffset + col * 2;
                            state.cellY[row][col] = row * 20 + 38 + row * 1;
                            // pieceStates is cleared for the source slot before index switches to
                            // the destination, so the timer resets below and the update and paint
                            // at the end of this cell act on the destination sprite.
                            pieceStates[index] = 0;
                            index = targetIndex;
                            slideTimers[index] = 0;
                            fallTimers[index] = 0;
                            setCellState(targetRow, targetCol, 0);
                            // In game mode 2 a landed piece of value 7 or less is marked 2, which
                            // lets it spread its effect in the later pass if nothing is animating.
                            if (gameMode == 2) {
                                if (cells[targetRow][targetCol] == -1) {
                                    cellMarks[targetRow][targetCol] = -1;
                                } else if (cells[targetRow][targetCol] <= 7) {
                                    cellMarks[targetRow][targetCol] = 2;
                                } else {
                                    cellMarks[targetRow][targetCol] = 0;
                                }
                                trackedPieces[targetRow][targetCol] = cells[targetRow][targetCol];
                            }
                            shownPieces[targetRow][targetCol] = cells[targetRow][targetCol];
                            // The source cell is emptied after the destination is filled; cells is
                            // then -1, so only the -1 mark branch can apply to it in mode 2.
                            setCellState(row, col, -1);
                            targetPieces[row][col] = -1;
                            targetPositions[row][col] = -1;
                            cells[row][col] = -1;
                            cellFlags[row][col] = 0;
                            trackedPieces[row][col] = cells[row][col];
                            if (gameMode == 2) {
                                if (cells[row][col] == -1) {
                                    cellMarks[row][col] = -1;
                                    break;
                                }
                                if (cells[row][col] <= 7) {
                                    cellMarks[row][col] = 1;
                                    break;
                                }
                                cellMarks[row][col] = 0;
                            }
                        }
                        break;
                    case 2:
                        // Case 2: because && binds tighter than ||, each clause pairs a piece
                        // value with its own wait. 13 waits 700, 14 waits 1120 and 15 waits 1420.
                        // The values 16 to 19 and 21 to 23 wait 760. 11 waits until its layer-1
                        // sprite reaches 520, and any other value waits 680.
                        if (cells[row][col] != 13 && cells[row][col] != 15 && cells[row][col] != 14 && cells[row][col] != 16
                                && cells[row][col] != 18 && cells[row][col] != 17 && cells[row][col] != 19 && cells[row][col] != 21
                                && cells[row][col] != 22 && cells[row][col] != 23 && cells[row][col] != 11
                                && sprites[0][10 + index].getTime() >= 680 || cells[row][col] == 14 && sprites[0][10 + index].getTime() >= 1120
                                || cells[row][col] == 13 && sprites[0][10 + index].getTime() >= 700
                                || cells[row][col] == 15 && sprites[0][10 + index].getTime() >= 1420 || (cells[row][col] == 16
                                || cells[row][col] == 18 || cells[row][col] == 17 || cells[row][col] == 19 || cells[row][col] == 21
                                || cells[row][col] == 22 || cells[row][col] == 23) && sprites[0][10 + index].getTime() >= 760
                                || cells[row][col] == 4 && sprites[0][10 + index].getTime() >= 700
                                || cells[row][col] == 11 && sprites[1][10 + index].getTime() >= 520) {
                            // explodeCell runs for every finished transform except values 13 and
                            // 14.
                            if (cells[row][col] != 14 && cells[row][col] != 13) {
                                explodeCell(row, col);
                            }
                            // Values outside 13 to 19 and 21 to 23 leave a block or an empty cell:
                            // 11 empties and every other value becomes 4. In state mode 9 each of
                            // these adds 1 to bonusCount and 100 to score.
                            if (cells[row][col] != 13 && cells[row][col] != 15 && cells[row][col] != 14 && cells[row][col] != 16
                                    && cells[row][col] != 18 && cells[row][col] != 17 && cells[row][col] != 19 && cells[row][col] != 21
                                    && cells[row][col] != 22 && cells[row][col] != 23) {
                                setCellState(row, col, 0);
                                if (state.mode == 9) {
                                    state.bonusCount++;
                                    state.score += 100;
                                }
                                if (cells[row][col] == 11) {
                                    cells[row][col] = -1;
                                    setCellState(row, col, -1);
                                    sprites[0][10 + index].setAnimation(8);
                                } else {
                                    cells[row][col] = 4;
                                    sprites[0][10 + index].setAnimation(4);
                                }
                                targetPieces[row][col] = -1;
                                cellFlags[row][col] = 1;
                                pendingMoves[row][col] = -1;
                                // Same teardown as a finished slide: the cell's boxes are dropped,
                                // the sprite gets fresh boxes and the cell returns to its grid
                                // position.
                                state.cellBodyBoxes[row][col].x = 0;
                                state.cellBodyBoxes[row][col].y = 0;
                                state.cellTopBoxes[row][col].x = 0;
                                state.cellTopBoxes[row][col].y = 0;
                                state.cellCoreBoxes[row][col].x = 0;
                                state.cellCoreBoxes[row][col].y = 0;
                                state.cellBottomBoxes[row][col].x = 0;
                                state.cellBottomBoxes[row][col].y = 0;
                                state.cellBodyBoxes[row][col] = null;
                                state.cellTopBoxes[row][col] = null;
                                state.cellCoreBoxes[row][col] = null;
                                state.cellBottomBoxes[row][col] = null;
                                state.spriteBodyBoxes[index][0] = null;
                                state.spriteTopBoxes[index][0] = null;
                                state.spriteCoreBoxes[index][0] = null;
                                state.spriteBottomBoxes[index][0] = null;
                                state.spriteBodyBoxes[index][0] = new HitBox();
                                state.spriteTopBoxes[index][0] = new HitBox();
                                state.spriteCoreBoxes[index][0] = new HitBox();
                                state.spriteBottomBoxes[index][0] = new HitBox();
                                pieceStates[index] = 0;
                                slideTimers[index] = 0;
                                int rowOffset = 41;
                                if (rowShift % 2 != 0) {
                                    rowOffset = 52;
                                    if (row % 2 != 0) {
                                        rowOffset = 41;
                                    }
                                } else if (row % 2 != 0) {
                                    rowOffset = 52;
                                }
                                state.cellX[row][col] = col * 20 + rowOffset + col * 2;
                                state.cellY[row][col] = row * 20 + 38 + row * 1;
                                sprites[0][10 + index].setX(state.cellX[row][col]);
                                sprites[0][10 + index].setY(state.cellY[row][col]);
                                sprites[0][10 + index].setFrame(0);
                                // The mode-2 mark follows the new value; a cell turned into 4 gets
                                // mark 0 because 4 is excluded from mark 1.
                                if (gameMode == 2) {
                                    pieceEffects[index] = 0;
                                    if (cells[row][col] == -1) {
                                        cellMarks[row][col] = -1;
                                    } else if (cells[row][col] <= 7 && cells[row][col] != 4) {
                                        cellMarks[row][col] = 1;
                                    } else {
                                        cellMarks[row][col] = 0;
                                    }
                                }
                            } else {
                                // The remaining values turn into a playable piece. 13, 14 and 15
                                // take replacementPiece, and 14 also gets effect level 100. The
                                // values 16 to 19 and 21 to 23 drop by 16 and get effect level
                                // 100; for example, 21 becomes 5.
                                cellFlags[row][col] = 0;
                                setCellState(row, col, 0);
                                if (cells[row][col] != 16 && cells[row][col] != 18 && cells[row][col] != 17 && cells[row][col] != 19
                                        && cells[row][col] != 21 && cells[row][col] != 23 && cells[row][col] != 22
                                        && cells[row][col] != 4) {
                                    if (cells[row][col] == 14) {
                                        pieceEffects[index] = 100;
                                    }
                                    cells[row][col] = replacementPiece;
                                    sprites[0][10 + index].setAnimation(replacementPiece);
                                } else {
                                    cells[row][col] -= 16;
                                    trackedPieces[row][col] = cells[row][col];
                                    sprites[0][10 + index].setAnimation(cells[row][col]);
                                    pieceEffects[index] = 100;
                                }
                                if (gameMode == 2) {
                                    if (cells[row][col] == -1) {
                                        cellMarks[row][col] = -1;
                                    } else if (cells[row][col] <= 7) {
                                        cellMarks[row][col] = 1;
                                    } else {
                                        cellMarks[row][col] = 0;
                                    }
                                }
                                pieceStates[index] = 0;
                                slideTimers[index] = 0;
                                int rowOffset = 41;
                                if (rowShift % 2 != 0) {
                                    rowOffset = 52;
                                    if (row % 2 != 0) {
                                        rowOffset = 41;
                                    }
                                } else if (row % 2 != 0) {
                                    rowOffset = 52;
                                }
                                state.cellX[row][col] = col * 20 + rowOffset + col * 2;
                                state.cellY[row][col] = row * 20 + 38 + row * 1;
                                sprites[0][10 + index].setX(state.cellX[row][col]);
                                sprites[0][10 + index].setY(state.cellY[row][col]);
                                sprites[0][10 + index].setFrame(0);
                                // resetCellSprite runs only on this branch, after the sprite is
                                // back at the grid position.
                                resetCellSprite(row, col, index);
                            }
                            // Both branches leave the shown piece equal to the new cell value.
                            shownPieces[row][col] = cells[row][col];
                        }
                        break;
                    case 3:
                        // Case 3: a clear finishes after 700 time units, or after 420 for value
                        // 10, which also advances the script.
                        if (cells[row][col] != 10 && sprites[0][10 + index].getTime() >= 700
                                || cells[row][col] == 10 && sprites[0][10 + index].getTime() >= 420) {
                            if (cells[row][col] == 10) {
                                // Each step test sees the step left by the tests above it, but no
                                // step they produce is tested again below, so one clear moves the
                                // script by at most one step. Steps 20, 36, 38, 56, 72 and 110
                                // also wait until slot 90 has run for 160 time units.
                                if (scriptStep == 22) {
                                    // At step 22 the next step depends on scriptVariant and, for
                                    // variant 50, on the parity of rowShift.
                                    if (scriptVariant == 28) {
                                        sprites[0][90].setAnimation(59 + replacementPiece);
                                        scriptStep = 21;
                                    } else if (scriptVariant == 50) {
                                        if (rowShift % 2 == 0) {
                                            sprites[0][90].setAnimation(59 + replacementPiece);
                                            scriptStep = 21;
                                        } else if (rowShift % 2 != 0) {
                                            sprites[0][90].setAnimation(83 + replacementPiece);
                                            scriptStep = 54;
                                        }
                                    }
                                }
                                // Steps 30 and 40 advance only when rowShift is even; otherwise
                                // they stay where they are.
                                if (scriptStep == 30) {
                                    if (rowShift % 2 == 0) {
                                        sprites[0][90].setAnimation(83 + replacementPiece);
                                        scriptStep = 31;
                                    } else {
                                        int parity = rowShift % 2;
                                    }
                                }
                                if (scriptStep == 40) {
                                    if (rowShift % 2 == 0) {
                                        sprites[0][90].setAnimation(59 + replacementPiece);
                                        scriptStep = 41;
                                    } else {
                                        int parity = rowShift % 2;
                                    }
                                }
                                if (scriptStep == 60) {
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 61;
                                }
                                if (scriptStep == 66) {
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 67;
                                }
                                if (scriptStep == 68) {
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 69;
                                }
                                if (scriptStep == 81) {
                                    sprites[0][90].setAnimation(59 + replacementPiece);
                                    scriptStep = 82;
                                }
                                if (scriptStep == 91) {
                                    sprites[0][90].setAnimation(59 + replacementPiece);
                                    scriptStep = 92;
                                }
                                if (scriptStep == 38 && sprites[0][90].getTime() >= 160) {
                                    scriptBlocking = 0;
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 39;
                                }
                                if (scriptStep == 97) {
                                    scriptBlocking = 0;
                                    sprites[0][90].setAnimation(59 + replacementPiece);
                                    scriptStep = 98;
                                }
                                if (scriptStep == 99) {
                                    scriptBlocking = 0;
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 100;
                                }
                                if (scriptStep == 72 && sprites[0][90].getTime() >= 160) {
                                    scriptBlocking = 0;
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 73;
                                }
                                if (scriptStep == 62) {
                                    sprites[0][90].setAnimation(59 + replacementPiece);
                                    scriptStep = 64;
                                }
                                if (scriptStep == 56 && sprites[0][90].getTime() >= 160) {
                                    scriptBlocking = 0;
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 57;
                                }
                                if (scriptStep == 110 && sprites[0][90].getTime() >= 160) {
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 111;
                                    scriptBlocking = 0;
                                }
                                if (scriptStep == 20 && sprites[0][90].getTime() >= 160) {
                                    sprites[0][90].setAnimation(83 + replacementPiece);
                                    scriptStep = 28;
                                }
                                if (scriptStep == 36 && sprites[0][90].getTime() >= 160) {
                                    scriptBlocking = 0;
                                    sprites[0][90].setAnimation(59 + replacementPiece);
                                    scriptStep = 37;
                                }
                            }
                            // In state mode 9, clearing any value other than 10, 11, 13 and 14
                            // adds 2 bonus points.
                            if (cells[row][col] != 10 && cells[row][col] != 11 && cells[row][col] != 13 && cells[row][col] != 14
                                    && state.mode == 9) {
                                state.bonusPoints += 2;
                            }
                            // Example: with bonusInterval 100, the 100th, 200th and every later
                            // multiple clear in game mode 2 sets bonusState to 5.
                            if (gameMode == 2) {
                                clearedCount++;
                                if (clearedCount % bonusInterval == 0) {
                                    bonusState = 5;
                                }
                                trackedPieces[row][col] = -1;
                            }
                            // The cell becomes empty, and its effect sprite at layer 1 slot 100 +
                            // index is set to animation 1 and handed to spawnEffect at the cell's
                            // pixel position.
                            cells[row][col] = -1;
                            sprites[0][10 + index].setAnimation(8);
                            targetPieces[row][col] = -1;
                            cellFlags[row][col] = 1;
                            pendingMoves[row][col] = -1;
                            setCellState(row, col, 0);
                            sprites[1][100 + index].setAnimation(1);
                            spawnEffect(2, 0, state.cellX[row][col], state.cellY[row][col], row, col, 100 + index);
                            state.cellBodyBoxes[row][col].x = 0;
                            state.cellBodyBoxes[row][col].y = 0;
                            state.cellTopBoxes[row][col].x = 0;
                            state.cellTopBoxes[row][col].y = 0;
                            state.cellCoreBoxes[row][col].x = 0;
                            state.cellCoreBoxes[row][col].y = 0;
                            state.cellBottomBoxes[row][col].x = 0;
                            state.cellBottomBoxes[row][col].y = 0;
                            state.cellBodyBoxes[row][col] = null;
                            state.cellTopBoxes[row][col] = null;
                            state.cellCoreBoxes[row][col] = null;
                            state.cellBottomBoxes[row][col] = null;
                            state.spriteBodyBoxes[index][0] = null;
                            state.spriteTopBoxes[index][0] = null;
                            state.spriteCoreBoxes[index][0] = null;
                            state.spriteBottomBoxes[index][0] = null;
                            state.spriteBodyBoxes[index][0] = new HitBox();
                            state.spriteTopBoxes[index][0] = new HitBox();
                            state.spriteCoreBoxes[index][0] = new HitBox();
                            state.spriteBottomBoxes[index][0] = new HitBox();
                            pieceStates[index] = 0;
                            slideTimers[index] = 0;
                            fallTimers[index] = 0;
                            // The grid position is restored after the teardown; cellFlags, set to
                            // 1 earlier in this case, goes back to 0.
                            setCellState(row, col, -1);
                            int rowOffset = 41;
                            if (rowShift % 2 != 0) {
                                rowOffset = 52;
                                if (row % 2 != 0) {
                                    rowOffset = 41;
                                }
                            } else if (row % 2 != 0) {
                                rowOffset = 52;
                            }
                            state.cellX[row][col] = col * 20 + rowOffset + col * 2;
                            state.cellY[row][col] = row * 20 + 38 + row * 1;
                            cellFlags[row][col] = 0;
                            sprites[0][10 + index].setX(state.cellX[row][col]);
                            sprites[0][10 + index].setY(state.cellY[row][col]);
                            sprites[0][10 + index].setFrame(0);
                            shownPieces[row][col] = cells[row][col];
                        }
                        break;
                    default:
                        break;
                }
                // During a transform, values 8 to 15 other than 13 and 14 draw from layer 1, and
                // every other cell draws its layer-0 sprite. Sprite offsets accumulate into the
                // cell's pixel position each frame, except during a clear, which stays in place.
                if (cellActions[row][col] == 2 && cells[row][col] > 7 && cells[row][col] < 16 && cells[row][col] != 13 && cells[row][col] != 14) {
                    sprites[1][10 + index].update(deltaTime);
                    state.cellX[row][col] += sprites[1][10 + index].getOffsetX();
                    state.cellY[row][col] += sprites[1][10 + index].getOffsetY();
                    sprites[1][10 + index].paint(graphics);
                } else {
                    sprites[0][10 + index].update(deltaTime);
                    if (cellActions[row][col] != 3) {
                        state.cellX[row][col] += sprites[0][10 + index].getOffsetX();
                        state.cellY[row][col] += sprites[0][10 + index].getOffsetY();
                    }
                    sprites[0][10 + index].paint(graphics);
                }
            }
        }
        // Second pass: a block (value 4) whose slot state is 2 is broken; the slot here comes from
        // the formula, not from cycleOffset.
        for (int row = 10; row >= 0; row--) {
            for (int col = 0; col < 7; col++) {
                int index = (10 - row) * 7 + col;
                if (cells[row][col] != -1 && cells[row][col] == 4 && pieceStates[index] == 2) {
                    breakBlock(row, col, index);
                }
            }
        }
        // Matching and spreading run only when isAnimating() returns false and busy is false.
        // Outside mode 2 every piece is checked for matches; in mode 2 only pieces with effect
        // level 100 or mark 2 spread.
        if (!isAnimating() && !busy) {
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (cells[row][col] != -1) {
                        if (gameMode != 2) {
                            checkMatches(row, col, index);
                        }
                        if (gameMode == 2 && (pieceEffects[index] == 100 || cellMarks[row][col] == 2)) {
                            spreadEffect(row, col, index);
                        }
                    }
                }
            }
        }
        // Mode 2 only: pieces tracked as 50 are processed, and a tracked 50 on a cell marked 1
        // then loses its tracking and gets mark 0.
        if (gameMode == 2) {
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (trackedPieces[row][col] == 50) {
                        processTracked(row, col, index);
                    }
                    if (cellMarks[row][col] == 1 && trackedPieces[row][col] == 50 && trackedPieces[row][col] == 50) {
                        cellMarks[row][col] = 0;
                        trackedPieces[row][col] = -1;
                    }
                }
            }
            // A second tracked pass skips empty cells and those marked 1. A tracked cell whose
            // mark is still 0 after processTracked, and which is not a block, gets slot state 1.
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (cells[row][col] != -1 && cellMarks[row][col] != 1 && trackedPieces[row][col] == 50) {
                        if (trackedPieces[row][col] == 50) {
                            cellMarks[row][col] = 0;
                            processTracked(row, col, index);
                        }
                        if (cellMarks[row][col] == 0 && cells[row][col] != 4) {
                            pieceStates[index] = 1;
                        }
                    }
                }
            }
        }
        // In state mode 18, once effectTimer is 0, every slot in state 3 triggers first, and only
        // a separate later pass moves slots still in state 3 to state 1.
        if (state.mode == 18 && state.effectTimer == 0) {
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (pieceStates[index] == 3 && pieceStates[index] == 3) {
                        triggerCell(row, col, index);
                    }
                }
            }
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (pieceStates[index] == 3 && pieceStates[index] == 3) {
                        pieceStates[index] = 1;
                    }
                }
            }
        }
        // finishFrame runs after every pass, whatever the mode.
        finishFrame();
    }
}
