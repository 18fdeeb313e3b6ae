/**
 * Updates the cells of row rowIndex + 1 that link to the column held in column2, working from the
 * board's per-cell grids and the current move settings. markReachable picks which of the cells at
 * column2, column2 + 1 and column2 - 1 to visit by testing board.cellIds in that row against
 * board.bgCells[0][0], board.fgCells[0][0] and board.holdCells[0][0]. It then applies the same
 * per-cell handling to each chosen cell: the grid code picks the case, and action and mode pick
 * the effect. The result is written to cellStates2, cellStates and cellMarks2, or handed to
 * markSpecial, refreshCell, tracePath, placeSprite or revealNeighbors. The method only reads
 * column2, action, mode, kind and row, so callers must set them before calling it.
 */
public class GameBoard extends BaseScreen implements GameController {
    protected byte moveState = -1;
    public Sprite[] items;
    public Sprite[] cellSprites;
    /**
     * Source of the cell-id grid cellIds, the three matcher grids bgCells, fgCells and holdCells,
     * and the stage and currentColor values that markReachable tests; only element [0][0] of each
     * matcher grid is consulted there.
     */
    GameState board;
    public int level2;
    /**
     * Per-cell codes indexed [row][column]. markReachable reads 10, 11, 13 and 14 as special
     * cases, sends 0 to 7 other than 4 to revealNeighbors under action 12, and also treats 0 to 7
     * as qualifying on stage 18 with colour 0.
     */
    protected int[][] grid;
    protected int[][] cellFlags2;
    /**
     * Per-cell state indexed [row][column]; markReachable writes 3 here whenever it marks a cell,
     * always together with 1 in the flat cellStates array.
     */
    public int[][] cellStates2;
    /**
     * Per-cell value indexed [row][column] that markReachable resets to 0 for each cell it marks,
     * but only while mode is 2.
     */
    public int[][] cellMarks2;
    /**
     * When this is 2, marking a cell in markReachable also clears that cell's cellMarks2 entry;
     * any other value leaves cellMarks2 untouched.
     */
    public byte mode = 0;
    /**
     * markReachable tests this only for 13, which enables a fallback branch that handles the
     * column2 cell alone when it matches either the bg or the fg matcher.
     */
    public byte kind = 0;
    /**
     * Current action code read by markReachable. 12 marks cells coded 10 or 11 and enables
     * revealNeighbors, 14 limits default marking to cells not coded 13 or 11, and 15 suppresses
     * marking and placeSprite. -1 or any other value takes the default marking path.
     */
    public int action = -1;
    /**
     * Column of the current position. markReachable treats 6 as the last column: it reads column2
     * + 1 only when column2 < 6 and column2 - 1 only when column2 > 0. The initial -1 must be
     * replaced before markReachable runs, because a negative index throws
     * ArrayIndexOutOfBoundsException on the first array access.
     */
    public byte column2 = -1;
    /**
     * Starts at 1; in three of markReachable's default-path cases a cell is marked only while this
     * is above 0.
     */
    public int row = 1;
    /**
     * markReachable tests board.currentColor in its stage 18 checks, not this field.
     */
    public int currentColor = -1;
    /**
     * markReachable indexes board.cellIds, not this field.
     */
    public int cellIds = -1;
    public static int bgIndex;
    public int holdCount;
    public int cellCount;
    /**
     * Flat per-cell flags indexed by (10 - r) * 7 + c, seven entries per row. markReachable sets
     * an entry to 1 when it marks the matching cell. On the default path it only marks a cell
     * whose entry is still 0.
     */
    public int[] cellStates;

    // Updates the cells of row rowIndex + 1 that connect to the current column.
    public void markReachable(int rowIndex) {
        // Precondition: rowIndex + 1 and column2 must be valid indices into board.cellIds and
        // grid. This first branch runs when the column2 cell matches the bg matcher and its right
        // neighbour matches fg, and it handles both cells. column2 < 6 is tested before column2 +
        // 1 is read, and && short-circuits, so that read never goes past column 6. Later branches
        // guard column2 - 1 the same way with column2 > 0.
        if (board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) && column2 < 6 &&
                board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2 + 1])) {
            // A cell qualifies for handling when its grid code is 10, 11, 13 or 14, or, on stage
            // 18 with board.currentColor 0, any code from 0 to 7. Any other code skips to the
            // revealNeighbors test further down.
            if (grid[rowIndex + 1][column2] == 10 || grid[rowIndex + 1][column2] == 11 ||
                    grid[rowIndex + 1][column2] == 13 || grid[rowIndex + 1][column2] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                // This is an else-if chain, so only the first matching arm acts. Code 13 calls
                // markSpecial unless action is 12, 14 or 15. Under those actions code 13 falls
                // through, and no later arm marks it: 12 needs code 10 or 11, 14 excludes 13 and
                // 15 excludes everything. Example: code 13 with action 14, outside stage 18 with
                // colour 0, changes nothing here.
                if (action != 12 && action != 15 && action != 14 &&
                        grid[rowIndex + 1][column2] == 13) {
                    // markSpecial takes no arguments, so it is never told which cell triggered it.
                    markSpecial();
                } else if (grid[rowIndex + 1][column2] == 14) {
                    // Code 14 always stops the chain here, whatever the action. refreshCell runs
                    // only for actions other than 12, 14 and 15, and receives the row and column
                    // but not the flat index.
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2);
                    }
                } else if ((board.stage == 18) && (board.currentColor == 0)) {
                    // On stage 18 with colour 0, every qualifying cell not caught above goes to
                    // tracePath, and marking is skipped for it. tracePath receives rowIndex
                    // itself, not rowIndex + 1.
                    tracePath(rowIndex);
                } else if (action == 12) {
                    // Action 12 marks cells coded 10 or 11 without checking cellStates, so a cell
                    // already flagged is written again with the same values.
                    if (grid[rowIndex + 1][column2] == 11 || grid[rowIndex + 1][column2] == 10) {
                        // Marking always writes the same pair: 3 in cellStates2 and 1 in
                        // cellStates at cellIndex. Example: rowIndex 2 and column2 3 give row 3
                        // and cellIndex (10 - 3) * 7 + 3 = 52.
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][column2] != 11) {
                    // The default path runs for actions other than 12 and 15, and only when the
                    // cell is still 0 in cellStates and not coded 11, so in this method code 11 is
                    // marked only under action 12. Example: code 10 with action -1 and cellStates
                    // 0 is marked here and then passed to placeSprite below.
                    if (action != 14) {
                        // For this cell, default marking also requires row > 0; the right
                        // neighbour in this branch has no such check.
                        if (row > 0) {
                            cellStates2[rowIndex + 1][column2] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2] = 0;
                            }
                        }
                    } else if (action == 14 &&
                            grid[rowIndex + 1][column2] != 13 && grid[rowIndex + 1][column2] != 11) {
                        // Under action 14, codes 14 and 0 to 7 have already left the chain and 11
                        // failed the outer test. This arm therefore marks only cells coded 10.
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                }

                // This runs after the dispatch, so a code-10 cell marked above already has
                // cellStates 1 when placeSprite receives its row, column and cellIndex. Action 15
                // skips the call.
                if (action != 15) {
                    if (grid[rowIndex + 1][column2] == 10) {
                        placeSprite(rowIndex + 1, column2, cellIndex);
                    }
                }
            }
            // This test is separate from the qualifying test. Under action 12, any cell coded 0 to
            // 7 other than 4 goes to revealNeighbors. On stage 18 with colour 0 that cell may
            // already have gone to tracePath, so one cell can trigger both calls.
            if (grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7 &&
                    grid[rowIndex + 1][column2] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                if (action == 12) {
                    revealNeighbors(rowIndex + 1, column2, cellIndex);
                }
            }
            // RIGHT
            if (grid[rowIndex + 1][column2 + 1] == 10 || grid[rowIndex + 1][column2 + 1] == 11 ||
                    grid[rowIndex + 1][column2 + 1] == 13 || grid[rowIndex + 1][column2 + 1] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                    ) {
                // cell[row + 1][col + 1]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 + 1;
                // The right neighbour at column2 + 1 goes through the same dispatch, and its flat
                // index is one higher: 53 for rowIndex 2 and column2 3.
                if (action != 12 && action != 15
                        && action != 14 &&
                        grid[rowIndex + 1][column2 + 1] == 13) {
                    // markSpecial runs once for each code-13 cell visited, so it can run twice in
                    // one call when both cells of this branch are coded 13.
                    markSpecial();
                } else if (grid[rowIndex + 1][column2 + 1] == 14) {
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2 + 1);
                    }
                } else if ((board.stage == 18) && (board.currentColor == 0)) {
                    // tracePath again receives rowIndex, so if both cells of this branch take this
                    // arm it is called twice with the same argument.
                    tracePath(rowIndex);
                } else if (action == 12) {
                    if (grid[rowIndex + 1][column2 + 1] == 11 || grid[rowIndex + 1][column2 + 1] == 10) {
                        cellStates2[rowIndex + 1][column2 + 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2 + 1] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][column2 + 1] != 11) {
                    // Unlike the column2 cell of this branch, the right neighbour is marked on the
                    // default path without any row > 0 check.
                    if (action != 14) {
                        cellStates2[rowIndex + 1][column2 + 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2 + 1] = 0;
                        }
                    } else if (action == 14 &&
                            grid[rowIndex + 1][column2 + 1] != 13 &&
                            grid[rowIndex + 1][column2 + 1] != 11) {
                        cellStates2[rowIndex + 1][column2 + 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2 + 1] = 0;
                        }
                    }
                }
                // placeSprite for the right neighbour, again only for code 10 and never under
                // action 15.
                if (action != 15) {
                    if (grid[rowIndex + 1][column2 + 1] == 10) {
                        placeSprite(rowIndex + 1, column2 + 1, cellIndex);
                    }
                }
            }
            // Every path from here returns, whatever the right neighbour's code. Once the bg/fg
            // pair at column2 and column2 + 1 has matched, none of the later column tests run.
            if (grid[rowIndex + 1][column2 + 1] >= 0 && grid[rowIndex + 1][column2 + 1] <= 7) {
                if (grid[rowIndex + 1][column2 + 1] != 4) {
                    // cell[row + 1][col + 1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 + 1;
                    if (action == 12) {
                        revealNeighbors(rowIndex + 1, column2 + 1, cellIndex);
                    }
                    return;
                }
                return;
            }
            return;
        } else if (board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) && column2 > 0 &&
                board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2 - 1])) {
            // Second branch, tried when the first fails: the column2 cell matches fg and its left
            // neighbour matches bg, so the column2 cell and column2 - 1 are handled. column2 > 0
            // is checked before column2 - 1 is read.
            if (grid[rowIndex + 1][column2] == 10 || grid[rowIndex + 1][column2] == 11 ||
                    grid[rowIndex + 1][column2] == 13 || grid[rowIndex + 1][column2] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                // Same per-cell dispatch. Here the code-11 exclusion sits inside the default arms
                // rather than in the outer test, and unlike the column2 cell of the first branch,
                // marking does not require row > 0.
                if (action != 12 &&
                        action != 15 &&
                        action != 14 &&
                        grid[rowIndex + 1][column2] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][column2] == 14) {
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2);
                    }
                } else if ((board.stage == 18) && (board.currentColor == 0)) {
                    tracePath(rowIndex);
                } else if (action == 12) {
                    if (grid[rowIndex + 1][column2] == 11 || grid[rowIndex + 1][column2] == 10) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0) {
                    if (action != 14) {
                        if (grid[rowIndex + 1][column2] != 11) {
                            cellStates2[rowIndex + 1][column2] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2] = 0;
                            }
                        }
                    } else if (action == 14 &&
                            grid[rowIndex + 1][column2] != 13 &&
                            grid[rowIndex + 1][column2] != 11) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                }

                if (action != 15) {
                    if (grid[rowIndex + 1][column2] == 10) {
                        placeSprite(rowIndex + 1, column2, cellIndex);
                    }
                }
            }
            if (grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7 &&
                    grid[rowIndex + 1][column2] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                // Under action 12, the column2 cell is sent to revealNeighbors before the left
                // neighbour is examined.
                if (action == 12) {
                    revealNeighbors(rowIndex + 1, column2, cellIndex);
                }
            }
            // LEFT
            if (grid[rowIndex + 1][column2 - 1] == 10 || grid[rowIndex + 1][column2 - 1] == 11 ||
                    grid[rowIndex + 1][column2 - 1] == 13 || grid[rowIndex + 1][column2 - 1] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2 - 1] >= 0 && grid[rowIndex + 1][column2 - 1] <= 7)
                    ) {
                // cell[row+1][col-1]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 - 1;
                // The left neighbour gets the same dispatch, and its flat index is one lower: 51
                // for rowIndex 2 and column2 3.
                if (action != 12 && action != 15 &&
                        action != 14 &&
                        grid[rowIndex + 1][column2 - 1] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][column2 - 1] == 14) {
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2 - 1);
                    }
                } else if ((board.stage == 18) && (board.currentColor == 0)) {
                    tracePath(rowIndex);
                } else if (action == 12) {
                    if (grid[rowIndex + 1][column2 - 1] == 11 || grid[rowIndex + 1][column2 - 1] == 10) {
                        cellStates2[rowIndex + 1][column2 - 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2 - 1] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][column2 - 1] != 11) {
                    if (action != 14) {
                        cellStates2[rowIndex + 1][column2 - 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2 - 1] = 0;
                        }
                    } else if (action == 14 &&
                            grid[rowIndex + 1][column2 - 1] != 13 && grid[rowIndex + 1][column2 - 1] != 11) {
                        cellStates2[rowIndex + 1][column2 - 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2 - 1] = 0;
                        }
                    }
                }
                if (action != 15) {
                    if (grid[rowIndex + 1][column2 - 1] == 10) {
                        placeSprite(rowIndex + 1, column2 - 1, cellIndex);
                    }
                }
            }
            // Every path from here returns, ending the second branch.
            if (grid[rowIndex + 1][column2 - 1] >= 0 && grid[rowIndex + 1][column2 - 1] <= 7) {
                if (grid[rowIndex + 1][column2 - 1] != 4) {
                    // cell[row+1][col-1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 - 1;
                    if (action == 12) {
                        revealNeighbors(rowIndex + 1, column2 - 1, cellIndex);
                    }
                    return;
                }
                return;
            }
            return;
        } else if (board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) && column2 < 6 &&
                !board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2 + 1])) {
            // Third branch: the column2 cell matches bg but column2 + 1 does not match fg, so only
            // the column2 cell is handled. With the first branch, this covers every case where bg
            // matches at column2 with column2 below 6. Past this point, a bg match at column2
            // therefore means column2 is 6 or more.
            if (grid[rowIndex + 1][column2] == 10 || grid[rowIndex + 1][column2] == 11 ||
                    grid[rowIndex + 1][column2] == 13 || grid[rowIndex + 1][column2] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                if (action != 12 && action != 15
                        && action != 14 &&
                        grid[rowIndex + 1][column2] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][column2] == 14) {
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2);
                    }
                }  else if ((board.stage == 18) && (board.currentColor == 0)) {
                    tracePath(rowIndex);
                } else if (action == 12) {
                    if (grid[rowIndex + 1][column2] == 11 || grid[rowIndex + 1][column2] == 10) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][column2] != 11) {
                    if (action != 14) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    } else if (action == 14 &&
                            grid[rowIndex + 1][column2] != 13 && grid[rowIndex + 1][column2] != 11) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                }
                if (action != 15) {
                    if (grid[rowIndex + 1][column2] == 10) {
                        placeSprite(rowIndex + 1, column2, cellIndex);
                    }
                }
            }
            if (grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7 &&
                    grid[rowIndex + 1][column2] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                // Under action 12, the call to revealNeighbors returns at once; the return after
                // this block covers every other outcome, so the third branch always ends the
                // method.
                if (action == 12) {
                    revealNeighbors(rowIndex + 1, column2, cellIndex);
                    return;
                }
            }
            return;
        } else if (!board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) && column2 < 6) {
            if (board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2 + 1])) {
                if (grid[rowIndex + 1][column2 + 1] == 10 || grid[rowIndex + 1][column2 + 1] == 11 ||
                        grid[rowIndex + 1][column2 + 1] == 13 || grid[rowIndex + 1][column2 + 1] == 14 ||
                        ((board.stage == 18) && (board.currentColor == 0) &&
                        grid[rowIndex + 1][column2 + 1] >= 0 && grid[rowIndex + 1][column2 + 1] <= 7)
                        ) {
                    // cell[row + 1][col + 1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 + 1;
                    // Same dispatch for column2 + 1. Unlike the first branch, the column2 cell
                    // itself is never visited here.
                    if (action != 12 && action != 15
                            && action != 14 &&
                            grid[rowIndex + 1][column2 + 1] == 13) {
                        markSpecial();
                    } else if (grid[rowIndex + 1][column2 + 1] == 14) {
                        if (action != 14 && action != 15 && action != 12) {
                            refreshCell(rowIndex + 1, column2 + 1);
                        }
                    } else if ((board.stage == 18) && (board.currentColor == 0)) {
                        tracePath(rowIndex);
                    } else if (action == 12) {
                        if (grid[rowIndex + 1][column2 + 1] == 11 || grid[rowIndex + 1][column2 + 1] == 10) {
                            cellStates2[rowIndex + 1][column2 + 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2 + 1] = 0;
                            }
                        }
                    } else if (action != 12 && action != 15 &&
                            cellStates[cellIndex] == 0 &&
                            grid[rowIndex + 1][column2 + 1] != 11) {
                        if (action != 14) {
                            cellStates2[rowIndex + 1][column2 + 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2 + 1] = 0;
                            }
                        } else if (action == 14 &&
                                grid[rowIndex + 1][column2 + 1] != 13 &&
                                grid[rowIndex + 1][column2 + 1] != 11) {
                            cellStates2[rowIndex + 1][column2 + 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2 + 1] = 0;
                            }
                        }
                    }
                    if (action != 15) {
                        if (grid[rowIndex + 1][column2 + 1] == 10) {
                            placeSprite(rowIndex + 1, column2 + 1, cellIndex);
                        }
                    }
                }
                // Returns on every path, whatever the code of column2 + 1.
                if (grid[rowIndex + 1][column2 + 1] >= 0 && grid[rowIndex + 1][column2 + 1] <= 7 &&
                        grid[rowIndex + 1][column2 + 1] != 4) {
                    // cell[row+1][col+1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 + 1;
                    if (action == 12) {
                        revealNeighbors(rowIndex + 1, column2 + 1, cellIndex);
                        return;
                    }
                    return;
                }
                return;
            }
        }
        // The fallback tests start here. They run only when none of the four branches above
        // returned, for example when bg does not match at column2 and fg does not match at column2
        // + 1. With kind 13, a column2 cell matching either matcher is handled alone and the
        // method returns.
        if (kind == 13) {
            if (board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) ||
                    board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2])) {
                if (grid[rowIndex + 1][column2] == 10 || grid[rowIndex + 1][column2] == 11 ||
                        grid[rowIndex + 1][column2] == 13 || grid[rowIndex + 1][column2] == 14 ||
                        ((board.stage == 18) && (board.currentColor == 0) &&
                        grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                        ) {
                    // cell[row + 1][col]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                    if (action != 12 && action != 15 &&
                            action != 14 &&
                            grid[rowIndex + 1][column2] == 13) {
                        markSpecial();
                    } else if (grid[rowIndex + 1][column2] == 14) {
                        if (action != 14 && action != 15 && action != 12) {
                            refreshCell(rowIndex + 1, column2);
                        }
                    } else if ((board.stage == 18) && (board.currentColor == 0)) {
                        tracePath(rowIndex);
                    } else if (action == 12) {
                        if (grid[rowIndex + 1][column2] == 11 || grid[rowIndex + 1][column2] == 10) {
                            // cell[row + 1][col]
                            cellStates2[rowIndex + 1][column2] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2] = 0;
                            }
                        }
                    } else if (action != 12 && action != 15 &&
                            cellStates[cellIndex] == 0 &&
                            grid[rowIndex + 1][column2] != 11) {
                        if (action != 14) {
                            cellStates2[rowIndex + 1][column2] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2] = 0;
                            }
                        } else if (action == 14 &&
                                grid[rowIndex + 1][column2] != 13 && grid[rowIndex + 1][column2] != 11) {
                            cellStates2[rowIndex + 1][column2] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2] = 0;
                            }
                        }
                    }
                    if (action != 15) {
                        if (grid[rowIndex + 1][column2] == 10) {
                            placeSprite(rowIndex + 1, column2, cellIndex);
                        }
                    }
                }
                // Ends the kind 13 branch: revealNeighbors under action 12 for codes 0 to 7 other
                // than 4, then a return on every path.
                if (grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7) {
                    if (grid[rowIndex + 1][column2] != 4) {
                        // cell[row + 1][col]
                        final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                        if (action == 12) {
                            revealNeighbors(rowIndex + 1, column2, cellIndex);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
        // Handles the column2 cell when the bg, fg and hold matchers all match it. Any bg match at
        // column2 below 6 has already returned above, so this branch is reached only with column2
        // of 6 or more.
        if (board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) &&
                board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) &&
                board.holdCells[0][0].matches(board.cellIds[rowIndex + 1][column2])) {
            if (grid[rowIndex + 1][column2] == 10 || grid[rowIndex + 1][column2] == 11 ||
                    grid[rowIndex + 1][column2] == 13 || grid[rowIndex + 1][column2] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                    ) {
                // cell[row+1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;

                if (action != 12 && action != 15 &&
                        action != 14 &&
                        grid[rowIndex + 1][column2] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][column2] == 14) {
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2);
                    }
                } else if ((board.stage == 18) && (board.currentColor == 0)) {
                    tracePath(rowIndex);
                } else if (action == 12) {
                    if (grid[rowIndex + 1][column2] == 11 || grid[rowIndex + 1][column2] == 10) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][column2] != 11) {
                    if (action != 14) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    } else if (action == 14 &&
                            grid[rowIndex + 1][column2] != 13 && grid[rowIndex + 1][column2] != 11) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                }
                if (action != 15) {
                    if (grid[rowIndex + 1][column2] == 10) {
                        placeSprite(rowIndex + 1, column2, cellIndex);
                    }
                }
            }
            // Like the other single-cell branches, this block returns on every path, so the later
            // tests never see a cell that passed the triple match.
            if (grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7) {
                if (grid[rowIndex + 1][column2] != 4) {
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                    if (action == 12) {
                        revealNeighbors(rowIndex + 1, column2, cellIndex);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Handles the left neighbour alone when the column2 cell does not match fg, column2 > 0
        // and column2 - 1 matches bg. If column2 - 1 does not match bg, control continues to the
        // last two tests.
        if (!board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) && column2 > 0) {
            if (board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2 - 1])) {
                if (grid[rowIndex + 1][column2 - 1] == 10 || grid[rowIndex + 1][column2 - 1] == 11 ||
                        grid[rowIndex + 1][column2 - 1] == 13 || grid[rowIndex + 1][column2 - 1] == 14 ||
                        ((board.stage == 18) && (board.currentColor == 0) &&
                        grid[rowIndex + 1][column2 - 1] >= 0 && grid[rowIndex + 1][column2 - 1] <= 7)
                        ) {
                    // cell[row+1][col-1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 - 1;

                    // Same dispatch applied to column2 - 1. For rowIndex 0 and column2 1, its flat
                    // index is (10 - 1) * 7 + 0 = 63.
                    if (action != 12 &&
                            action != 15 && action != 14 &&
                            grid[rowIndex + 1][column2 - 1] == 13) {
                        markSpecial();
                    } else if (grid[rowIndex + 1][column2 - 1] == 14) {
                        if (action != 14 && action != 15 && action != 12) {
                            refreshCell(rowIndex + 1, column2 - 1);
                        }
                    }  else if ((board.stage == 18) && (board.currentColor == 0)) {
                        tracePath(rowIndex);
                    } else if (action == 12) {
                        if (grid[rowIndex + 1][column2 - 1] == 11 || grid[rowIndex + 1][column2 - 1] == 10) {
                            cellStates2[rowIndex + 1][column2 - 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2] = 0;
                            }
                        }
                    } else if (action != 12 && action != 15 &&
                            cellStates[cellIndex] == 0 &&
                            grid[rowIndex + 1][column2 - 1] != 11) {
                        if (action != 14) {
                            // As with the column2 cell of the first branch, default marking here
                            // also requires row > 0.
                            if (row > 0) {
                                cellStates2[rowIndex + 1][column2 - 1] = 3;
                                cellStates[cellIndex] = 1;
                                if (mode == 2) {
                                    cellMarks2[rowIndex + 1][column2 - 1] = 0;
                                }
                            }
                        } else if (action == 14 &&
                                grid[rowIndex + 1][column2 - 1] != 13 && grid[rowIndex + 1][column2 - 1] != 11) {
                            cellStates2[rowIndex + 1][column2 - 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2 - 1] = 0;
                            }
                        }
                    }

                    if (action != 15) {
                        if (grid[rowIndex + 1][column2 - 1] == 10) {
                            placeSprite(rowIndex + 1, column2 - 1, cellIndex);
                        }
                    }
                }
                // Returns on every path, ending the method.
                if (grid[rowIndex + 1][column2 - 1] >= 0 && grid[rowIndex + 1][column2 - 1] <= 7) {
                    if (grid[rowIndex + 1][column2 - 1] != 4) {
                        // cell[row+1][col-1]
                        final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2 - 1;
                        if (action == 12) {
                            revealNeighbors(rowIndex + 1, column2 - 1, cellIndex);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
        // Handles only the column2 cell when it matches fg, column2 > 0 and column2 - 1 does not
        // match bg. The case where column2 - 1 does match bg was already taken by the second
        // branch.
        if (board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) && column2 > 0 &&
                !board.bgCells[0][0].matches(board.cellIds[rowIndex + 1][column2 - 1])) {
            if (grid[rowIndex + 1][column2] == 10 || grid[rowIndex + 1][column2] == 11 ||
                    grid[rowIndex + 1][column2] == 13 || grid[rowIndex + 1][column2] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                if (action != 12 && action != 15 &&
                        action != 14 && grid[rowIndex + 1][column2] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][column2] == 14) {
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2);
                    }
                } else if ((board.stage == 18) && (board.currentColor == 0)) {
                    tracePath(rowIndex);
                } else if (action == 12) {
                    if (grid[rowIndex + 1][column2] == 11 || grid[rowIndex + 1][column2] == 10) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][column2] != 11) {
                    // The outer test has already excluded code 11, so under action 14 only the
                    // code-13 check remains, and the cells marked are the same as in the other
                    // branches.
                    if (action != 14) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    } else if (action == 14 && grid[rowIndex + 1][column2] != 13) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                }

                if (action != 15) {
                    if (grid[rowIndex + 1][column2] == 10) {
                        placeSprite(rowIndex + 1, column2, cellIndex);
                    }
                }
            }
            // Under action 12, revealNeighbors is followed by a return, and every other outcome
            // reaches the return below, so nothing after this branch runs.
            if (grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7 &&
                    grid[rowIndex + 1][column2] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                if (action == 12) {
                    revealNeighbors(rowIndex + 1, column2, cellIndex);
                    return;
                }
            }
            return;
        }
        // Last case: the column2 cell matches fg in column 0, where no left neighbour exists. If
        // no test above or here matched, the method ends without changing any state.
        if (board.fgCells[0][0].matches(board.cellIds[rowIndex + 1][column2]) && column2 == 0)
        {
            if (grid[rowIndex + 1][column2] == 10 || grid[rowIndex + 1][column2] == 11 ||
                    grid[rowIndex + 1][column2] == 13 || grid[rowIndex + 1][column2] == 14 ||
                    ((board.stage == 18) && (board.currentColor == 0) &&
                    grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                if (action != 12 && action != 15 &&
                        action != 14 && grid[rowIndex + 1][column2] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][column2] == 14) {
                    if (action != 14 && action != 15 && action != 12) {
                        refreshCell(rowIndex + 1, column2);
                    }
                } else if ((board.stage == 18) && (board.currentColor == 0)) {
                    tracePath(rowIndex);
                } else if (action == 12) {
                    if (grid[rowIndex + 1][column2] == 11 || grid[rowIndex + 1][column2] == 10) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                } else if (action != 12 && action != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][column2] != 11) {
                    if (action != 14) {
                        // Default marking in this branch again requires row > 0, matching the
                        // column2 cell of the first branch.
                        if (row > 0) {
                            cellStates2[rowIndex + 1][column2] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][column2] = 0;
                            }
                        }
                    } else if (action == 14 && grid[rowIndex + 1][column2] != 13) {
                        cellStates2[rowIndex + 1][column2] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][column2] = 0;
                        }
                    }
                }

                if (action != 15) {
                    if (grid[rowIndex + 1][column2] == 10) {
                        placeSprite(rowIndex + 1, column2, cellIndex);
                    }
                }
            }
            // Ends the method with revealNeighbors under action 12 for codes 0 to 7 other than 4.
            // In column 0 the flat index is (10 - r) * 7, so rowIndex 9 gives (10 - 10) * 7 + 0 =
            // 0.
            if (grid[rowIndex + 1][column2] >= 0 && grid[rowIndex + 1][column2] <= 7) {
                if (grid[rowIndex + 1][column2] != 4) {
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + column2;
                    if (action == 12) {
                        revealNeighbors(rowIndex + 1, column2, cellIndex);
                    }
                    return;
                }
            }
        }
    }
}
