/*
 * Tracks a staggered grid of 11 rows by 7 columns of tiles and runs its per-tick update. canLink
 * decides whether an occupied cell rests on the next row, using the link shapes held in board.
 * markReachable flags a cell and its equal-valued neighbours in cellStates. updateBoard walks all
 * 77 cells, turning flagged cells into sprite, score and streak changes, and in gameMode 9 it
 * advances rows once a drop has settled. The grid is read as grid[row][col], while cellStates,
 * cellSlots and the sprites cells[0][10 + index] use index = (10 - row) * 7 + col, so index 0 is
 * row 10, column 0.
 */
import javax.microedition.lcdui.Image;

// Game board: link test between neighbouring cells, marking of cells to clear,
// row checks, cell placement for a slot, and the per-tick update of the board.
public class GameBoard extends BaseScreen implements GameController {
    public Assets assets;

    protected byte moveState = (byte) -1;

    public Counter cursor;
    public Counter hover;
    public int backgroundColor = 8135688;

    public Sprite[] items;
    GameState board;
    public Image logo;
    public int level2;
    /**
     * Tile value per cell as grid[row][col], with row 0 to 10 and column 0 to 6; -1 marks an empty
     * cell, and the values 4, 10, 11 and 13 to 23 get their own handling in updateBoard.
     */
    protected int[][] grid;
    public int[][] cellMarks2;
    public int[][] cellFlags;

    Cursor cursorA;
    Cursor animator;
    public Cell2[][] cells;

    /**
     * Compared against 0, 1 and 2 in updateBoard; mode 2 changes how rows advance, adds the
     * cellMarks2 filter and writes bestGrid.
     */
    public byte mode = (byte) 0;
    byte turnTicks;
    int level = 4;
    /**
     * While this is 1 in gameMode 9, updateBoard counts idle cells toward a row advance; an
     * advance in mode 2 sets it back to 0.
     */
    byte dropMode;
    public int action = -1;
    public int lastShot = -1;
    public byte aimState = (byte) 0;
    public int animationStep = 0;
    /**
     * Its parity selects the row offset used by canLink and markReachable, so adding 1 swaps the
     * layout and adding 2 keeps it; level is set to half of it.
     */
    public byte rowParity = (byte) 0;
    boolean hasMoved2;
    byte pendingSlot;
    public int[][] bestGrid;
    /**
     * Per-index flag: 0 means updateBoard has not yet handled the cell and 1 means it has, so each
     * cell is handled once until the flag is cleared.
     */
    public int[] cellSlots;
    /**
     * Running count of zero-state cells seen across updateBoard calls; reaching 77 triggers a turn
     * step.
     */
    public byte idleTicks;
    public boolean animating;
    boolean bonusFlag;
    boolean finished;
    boolean cancelled;
    /**
     * Per-index state: updateBoard skips 0, markReachable writes 1, or 3 in gameMode 18 subMode 0,
     * and a 2 costs points in gameMode 18 outside subMode 0.
     */
    public int[] cellStates;
    byte commandState;

    // A cell is linked when it touches the cells of the row below it; the top row (10) always is.
    public boolean canLink(int row, int col) {
        // Precondition: row in 0..10 and col in 0..6, since row + 1 and col ± 1 index
        // board.cellShapes directly.
        boolean linked = false;
        if (isOccupied(row, col) && row != 10) {
            // There are two layouts. When row and rowParity have the same parity, the lower
            // neighbours sit at columns col - 1 and col; otherwise they sit at col and col + 1.
            if (rowParity % 2 == 0) {
                if (row % 2 == 0) {
                    // An inner cell is linked only if both lower neighbours exist and each
                    // intersects its link shape. col == 0 is tested first, so col - 1 is never
                    // read at the left edge.
                    if (col == 0 || board.cellShapes[row+1][col-1] == null || !board.lowerLeftLinks[row][col].intersects(board.cellShapes[row+1][col-1]) || board.cellShapes[row+1][col] == null || !board.lowerRightLinks[row][col].intersects(board.cellShapes[row+1][col])) {
                        // At column 0 it is enough for the single neighbour at col to touch
                        // through the lower-right link; for example row 4, col 0 with rowParity 0
                        // ends here.
                        if (col == 0 && board.cellShapes[row+1][col] != null && board.lowerRightLinks[row][col].intersects(board.cellShapes[row+1][col])) {
                            linked = true;
                        }
                    } else {
                        linked = true;
                    }
                } else if (row % 2 != 0) {
                    // col == 6 comes before any col + 1 lookup, so the right edge never reads
                    // column 7.
                    if (board.cellShapes[row+1][col] == null || !board.lowerLeftLinks[row][col].intersects(board.cellShapes[row+1][col]) || col == 6 || board.cellShapes[row+1][col+1] == null || !board.lowerRightLinks[row][col].intersects(board.cellShapes[row+1][col+1])) {
                        // At column 6 it is enough for the neighbour at col to touch through the
                        // lower-left link.
                        if (col == 6 && board.cellShapes[row+1][col] != null && board.lowerLeftLinks[row][col].intersects(board.cellShapes[row+1][col])) {
                            linked = true;
                        }
                    } else {
                        linked = true;
                    }
                }
            } else if (row % 2 != 0) {
                // Odd rowParity with an odd row uses the col - 1 and col pair, mirroring the
                // even/even case.
                if (col == 0 || board.cellShapes[row+1][col-1] == null || !board.lowerLeftLinks[row][col].intersects(board.cellShapes[row+1][col-1]) || board.cellShapes[row+1][col] == null || !board.lowerRightLinks[row][col].intersects(board.cellShapes[row+1][col])) {
                    if (col == 0 && board.cellShapes[row+1][col] != null && board.lowerRightLinks[row][col].intersects(board.cellShapes[row+1][col])) {
                        linked = true;
                    }
                } else {
                    linked = true;
                }
            } else if (row % 2 == 0) {
                // Odd rowParity with an even row uses the col and col + 1 pair; row 10 never gets
                // here.
                if (board.cellShapes[row+1][col] == null || !board.lowerLeftLinks[row][col].intersects(board.cellShapes[row+1][col]) || col == 6 || board.cellShapes[row+1][col+1] == null || !board.lowerRightLinks[row][col].intersects(board.cellShapes[row+1][col+1])) {
                    if (col == 6 && board.cellShapes[row+1][col] != null && board.lowerLeftLinks[row][col].intersects(board.cellShapes[row+1][col])) {
                        linked = true;
                    }
                } else {
                    linked = true;
                }
            }
        } else if (isOccupied(row, col) && row == 10) {
            // Row 10 needs no shape test because row 11 does not exist in the grid.
            linked = true;
        }
        return linked;
    }

    /**
     * Marks only the cell and its immediate neighbours holding the same grid value; index must
     * equal (10 - row) * 7 + col. Nothing here recurses, so neighbours of neighbours are not
     * reached by one call.
     */
    public void markReachable(int row, int col, int index) {
        if (isOccupied(row, col)) {
            // A cell already at 1 keeps that value; any other value becomes 3 in gameMode 18
            // subMode 0, and 1 otherwise.
            if (cellStates[index] != 1) {
                if (board.gameMode == 18 && board.subMode == 0) {
                    cellStates[index] = 3;
                } else {
                    cellStates[index] = 1;
                }
            }
            // Same-row neighbours are compared on value only, and the col > 0 and col < 6 guards
            // keep the index inside the row. Example: row 9, col 3 maps its left neighbour to (10
            // - 9) * 7 + 2 = 9.
            if (col > 0 && grid[row][col] == grid[row][col-1]) {
                int target = ((10 - row) * 7) + (col - 1);
                if (board.gameMode == 18 && board.subMode == 0) {
                    cellStates[target] = 3;
                } else {
                    cellStates[target] = 1;
                }
            }
            if (col < 6 && grid[row][col] == grid[row][col+1]) {
                int target = ((10 - row) * 7) + (col + 1);
                if (board.gameMode == 18 && board.subMode == 0) {
                    cellStates[target] = 3;
                } else {
                    cellStates[target] = 1;
                }
            }
            // Rows above and below follow the same offset rule as canLink: when row and rowParity
            // share parity the columns are col - 1 and col, otherwise col and col + 1.
            if (rowParity % 2 == 0) {
                if (row % 2 != 0) {
                    // The row > 0 and row < 10 guards keep row - 1 and row + 1 inside 0..10.
                    if (row > 0 && grid[row][col] == grid[row-1][col]) {
                        // Example: row 5, col 2 maps the cell in row 4 to (10 - 4) * 7 + 2 = 44.
                        int target = ((10 - (row - 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && col < 6 && grid[row][col] == grid[row-1][col+1]) {
                        int target = ((10 - (row - 1)) * 7) + (col + 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col < 6 && grid[row][col] == grid[row+1][col+1]) {
                        int target = ((10 - (row + 1)) * 7) + (col + 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                }
                if (row % 2 == 0) {
                    if (row > 0 && col > 0 && grid[row][col] == grid[row-1][col-1]) {
                        int target = ((10 - (row - 1)) * 7) + (col - 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && grid[row][col] == grid[row-1][col]) {
                        int target = ((10 - (row - 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col > 0 && grid[row][col] == grid[row+1][col-1]) {
                        int target = ((10 - (row + 1)) * 7) + (col - 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    // This rewrites the cell's own state, and unlike the first write it does not
                    // spare a state of 1, so in gameMode 18 subMode 0 a 1 becomes 3.
                    if (row == 10) {
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[index] = 3;
                        } else {
                            cellStates[index] = 1;
                        }
                    }
                }
            } else {
                // With odd rowParity, even rows take the col and col + 1 pair and odd rows take
                // the col - 1 and col pair.
                if (row % 2 == 0) {
                    if (row > 0 && grid[row][col] == grid[row-1][col]) {
                        int target = ((10 - (row - 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && col < 6 && grid[row][col] == grid[row-1][col+1]) {
                        int target = ((10 - (row - 1)) * 7) + (col + 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col < 6 && grid[row][col] == grid[row+1][col+1]) {
                        int target = ((10 - (row + 1)) * 7) + (col + 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                }
                if (row % 2 != 0) {
                    if (row > 0 && col > 0 && grid[row][col] == grid[row-1][col-1]) {
                        int target = ((10 - (row - 1)) * 7) + (col - 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && grid[row][col] == grid[row-1][col]) {
                        int target = ((10 - (row - 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col > 0 && grid[row][col] == grid[row+1][col-1]) {
                        int target = ((10 - (row + 1)) * 7) + (col - 1);
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row == 10) {
                        if (board.gameMode == 18 && board.subMode == 0) {
                            cellStates[index] = 3;
                        } else {
                            cellStates[index] = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any of the seven cells in grid row 0 is not -1; the scan goes through every column
     * without stopping early.
     */
    public boolean bottomRowHasTiles() {
        boolean found = false;
        for (int i = 0; i < 7; i++) {
            if (grid[0][i] != -1) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Runs the same test on grid row 2 but stops at the first non-empty cell; updateBoard adds 2
     * to rowParity in mode 2 only when this returns false.
     */
    public boolean secondRowHasTiles() {
        boolean found = false;
        for (int i = 0; i < 7; i++) {
            if (grid[2][i] != -1) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Moves the sprite for slot to the screen position of (row, col), restarts it at step 0 with
     * frame 191 and sets the cell's state to 3. slot uses the same +10 offset into cells[0] as the
     * per-index sprites in updateBoard.
     */
    public void placeSprite(int row, int col, int slot) {
        cells[0][10 + slot].setX(board.cellX[row][col]);
        cells[0][10 + slot].setY(board.cellY[row][col]);
        cells[0][10 + slot].setStep(0);
        cells[0][10 + slot].setFrame(191);
        setCellState(row, col, 3);
    }

    /**
     * Visits every index from 0 to 76 on each call. For each index the drop-wait check runs first;
     * then cells not yet handled get their sprite, score, clear-count and streak updates and are
     * flagged in cellSlots.
     */
    public void updateBoard() {
        for (int index = 0; index < 77; index++) {
            int row;
            int col;

            // dropMode waiting logic
            if (board.gameMode == 9 && dropMode == 1 && animating && !cancelled) {
                if (cellStates[index] == 0) {
                    // idleTicks is a field, so the count carries over between calls until it
                    // reaches 77 or a drop is cancelled. It grows by one at a time and resets at
                    // exactly 77, so the byte stays in range.
                    idleTicks++;
                }
                if (idleTicks == 77) {
                    turnTicks++;
                    idleTicks = 0;
                    // Clearing animating stops this block from running until animating is set
                    // again.
                    animating = false;
                    // turnTicks was just raised, so it is above 0 here. The row step runs in mode
                    // 0 of gameMode 9 while rowParity is below 10, and always in mode 2.
                    if (turnTicks > 0 && (mode == 0 && board.gameMode == 9 && rowParity < 10 || mode == 2)) {
                        // A tile left in grid row 0 ends the round. finished keeps the end
                        // sequence from running twice and also stops state-3 sprites from being
                        // placed further down.
                        if (bottomRowHasTiles() && !finished) {
                            releaseKeys();
                            finished = true;
                            cells[1][0].setFrame(2);
                            addSlot(7, 30, 0, 0, 0, 0, 0);
                            commandState = 0;
                            board.endRound();
                            board.changeState(25);
                        } else {
                            if (mode == 2) {
                                advanceRows();
                            } else {
                                advanceRows();
                            }
                            // Mode 0 adds 1 and so swaps the row offset; mode 2 adds 2, keeping
                            // the offset, and only when grid row 2 is empty.
                            if (mode == 0 && board.gameMode == 9) {
                                rowParity++;
                            } else if (mode == 2) {
                                if (!secondRowHasTiles()) {
                                    rowParity = (byte) (rowParity + 2);
                                }
                            }
                            // Example: rowParity 7 gives level 3.
                            level = rowParity / 2;
                            turnTicks = 0;
                            if (mode == 2) {
                                // Resetting dropMode ends the wait in mode 2, because the block
                                // above needs dropMode 1.
                                dropMode = 0;
                                animationStep = 0;
                            }
                        }
                    }
                }
            }

            // Skips cells the current mode does not act on: states 0 and 3 in gameMode 18 subMode
            // 0, and state 0 in gameMode 9 or in gameMode 18 subMode 1.
            if (board.gameMode == 18 && board.subMode == 0 && (cellStates[index] == 3 || cellStates[index] == 0)) {
                row = index / 7;
                col = index % 7;
                continue;
            }
            if ((board.gameMode == 9 || board.gameMode == 18 && board.subMode == 1) && cellStates[index] == 0) {
                row = index / 7;
                col = index % 7;
                continue;
            }

            int state = cellStates[index];
            // Converts the index back to a grid position; for example index 15 gives row 10 - 2 =
            // 8 and col 1.
            row = 10 - (index / 7);
            col = index % 7;

            // Only cells not yet handled go on, and mode 2 also skips cells whose cellMarks2 entry
            // is 1.
            if (mode != 2 && cellSlots[index] == 0 || mode == 2 && cellSlots[index] == 0 && cellMarks2[row][col] != 1) {
                if (board.gameMode == 18 && board.subMode == 1) {
                    bonusFlag = true;
                }
                if (cellStates[index] == 2 && board.gameMode == 18 && board.subMode != 0) {
                    // In gameMode 18 outside subMode 0, a state-2 cell costs 100 points, and the
                    // score is clamped so it never drops below 0.
                    board.score -= 100;
                    if (board.score < 0) {
                        board.score = 0;
                    }
                }
                if (cellStates[index] == 1 && board.gameMode == 18 && board.subMode == 0) {
                    board.score += 500;
                }

                // Tile values 13, 14, 16 to 19 and 21 to 23 are not counted. Any other state-1
                // cell adds one to clearedCount in gameMode 9 and resets it to 0 in any other
                // mode.
                if (cellStates[index] == 1 && grid[row][col] != 16 && grid[row][col] != 17 && grid[row][col] != 18 && grid[row][col] != 19 && grid[row][col] != 22 && grid[row][col] != 23 && grid[row][col] != 21 && grid[row][col] != 13 && grid[row][col] != 14) {
                    if (board.gameMode == 9) {
                        board.clearedCount++;
                    } else {
                        board.clearedCount = 0;
                    }
                }

                // Cells with value 10 are never moved or given a new state. Otherwise state 1
                // becomes 2, and anything else becomes 3 unless the round has finished.
                if (cellStates[index] == 1 && grid[row][col] != 10) {
                    cells[0][10 + index].setX(board.cellX[row][col]);
                    cells[0][10 + index].setY(board.cellY[row][col]);
                    cells[0][10 + index].setStep(0);
                    setCellState(row, col, 2);
                } else if (!finished && grid[row][col] != 10) {
                    cells[0][10 + index].setX(board.cellX[row][col]);
                    cells[0][10 + index].setY(board.cellY[row][col]);
                    cells[0][10 + index].setStep(0);
                    setCellState(row, col, 3);
                }

                if (grid[row][col] == 11) {
                    if (grid[row][col] != -1) {
                        // Value 11 uses the second sprite layer cells[1] rather than cells[0].
                        cells[1][10 + index].setX(board.cellX[row][col]);
                        cells[1][10 + index].setY(board.cellY[row][col]);
                        cells[1][10 + index].setStep(0);
                        cells[1][10 + index].setFrame(0);
                    }
                } else if (grid[row][col] == 13) {
                    // The frame depends on lastShot: lastShot 2 gives frame 194, and its initial
                    // -1 gives 191.
                    cells[0][10 + index].setFrame(192 + lastShot);
                } else if (grid[row][col] == 15) {
                    cells[0][10 + index].setFrame(157);
                } else if (grid[row][col] == 14) {
                    cells[0][10 + index].setFrame(200 + lastShot);
                } else if (grid[row][col] == 16 || grid[row][col] == 17 || grid[row][col] == 18 || grid[row][col] == 19 || grid[row][col] == 23 || grid[row][col] == 21 || grid[row][col] == 22) {
                    // Each value maps to its own frame, so 16 gives 183, 21 gives 188 and 23 gives
                    // 190. Value 20 is not in this list and falls through to frame 168 below.
                    cells[0][10 + index].setFrame(183 + (grid[row][col] - 16));
                    if (mode == 2) {
                        bestGrid[row][col] = 50;
                        cellMarks2[row][col] = 0;
                    }
                } else if (grid[row][col] == 4) {
                    cells[0][10 + index].setFrame(25);
                } else if (grid[row][col] != -1 && grid[row][col] != 10) {
                    cells[0][10 + index].setFrame(168);
                }

                cellSlots[index] = 1;

                // Handling any cell other than value 13 during a drop cancels the wait: cancelled
                // blocks the countdown at the top of the loop, and the tick counters start over.
                if (dropMode == 1 && grid[row][col] != 13) {
                    cancelled = true;
                    animating = false;
                    turnTicks = 0;
                    idleTicks = 0;
                }

                // hasMoved2 limits this to once until it is cleared, and the charge of 2 shots
                // applies only in gameMode 9.
                if (aimState == 7 && !hasMoved2 && action != 15 && action != 12) {
                    if (board.gameMode == 9) {
                        board.shotsLeft -= 2;
                    }
                    hasMoved2 = true;
                }

                // pendingSlot lets the streak rise by at most one until it is set back to 0, and
                // values 10 and 4 never count. bestStreak takes the result of larger() on the old
                // best and the new streak.
                if (board.gameMode == 9 && mode != 1 && pendingSlot == 0 && grid[row][col] != 10 && grid[row][col] != 4) {
                    board.streak++;
                    board.bestStreak = larger(board.bestStreak, board.streak);
                    pendingSlot = 1;
                }
            }
        }
    }

}
