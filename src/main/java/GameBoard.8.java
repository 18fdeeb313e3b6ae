/**
 * Keeps per-cell states for an 11-row by 7-column board whose codes live in grid, mirrored into
 * the flat cellStates array. In that array, row r and column c sit at index (10 - r) * 7 + c, so
 * row 10 fills indices 0 to 6 and row 0 fills 70 to 76. markSpecial marks every code-13 cell.
 * checkNeighbours marks the cells around one position on a board whose rows are staggered, and
 * tracePath marks and propagates the cells in row row + 1 that the board's matchers accept near
 * column2. When mode is 2, cellTimers and cellMarks2 are kept in step, and callers must set
 * column2 and rowParity before use.
 */
public class GameBoard extends BaseScreen implements GameController {
    protected int[][] cellFlags2;
    /**
     * Board codes indexed [row][column], rows 0 to 10 and columns 0 to 6. checkNeighbours never
     * marks -1, 4, 9, 11, 13 or 14, markSpecial marks 13, and 10 triggers placeSprite.
     */
    protected int[][] grid;
    /**
     * Indexed like grid and only written in mode 2: markSpecial sets 2 on code-13 cells and
     * checkNeighbours clears eligible neighbours to 0.
     */
    public int[][] cellMarks2;
    /**
     * Only the value 2 is tested; it makes markSpecial start timers and set marks, and makes
     * checkNeighbours clear marks.
     */
    public byte mode = 0;
    /**
     * Compared with 13 in tracePath, where that value lets a match at column2 by either bgMatcher
     * or cellMatcher suffice.
     */
    public byte kind = 0;
    /**
     * Column read by tracePath; it starts at -1, so it must be set to 0..6 first, since indexing
     * cellIds with -1 throws.
     */
    public byte column2 = -1;
    /**
     * Only its evenness is used: it flips which side's diagonal neighbours checkNeighbours drops.
     */
    public byte rowParity = 0;
    public Sprite[] items;
    /**
     * Flat states needing at least 77 entries, indexed (10 - row) * 7 + col; 0 means unmarked,
     * markSpecial and checkNeighbours write 1, tracePath writes 3.
     */
    public int[] cellStates;
    /**
     * Indexed like cellStates; markSpecial sets 100 on code-13 cells in mode 2.
     */
    public int[] cellTimers;
    public int level2;
    /**
     * Supplies cellIds and the three matchers tracePath tests.
     */
    GameState board;
    protected byte moveState = -1;

    /**
     * Sets every code-13 cell to state 1 whatever it held before, e.g. row 10 column 3 goes to
     * index 3 and row 0 column 3 to index 73. Each cell is handled on its own, so scan order does
     * not change the result.
     */
    public void markSpecial() {
        for (int row = 10; row >= 0; row--) {
            for (int col = 0; col < 7; col++) {
                if (grid[row][col] == 13) {
                    this.cellStates[((10 - row) * 7) + col] = 1;
                    if (this.mode == 2) {
                        this.cellTimers[((10 - row) * 7) + col] = 100;
                        this.cellMarks2[row][col] = 2;
                    }
                }
            }
        }
    }

    /**
     * Visits the 3 by 3 block around (row, col) and keeps the centre plus six staggered-row
     * neighbours, setting each eligible unmarked one to state 1. Worked case with rowParity 0, row
     * 5, col 3: rows 4 and 6 are even, so column 2 is dropped and columns 3 and 4 stay, while row
     * 5 keeps columns 2, 3 and 4.
     */
    public void checkNeighbours(int row, int col, int cell) {
        int row2 = row - 1;
        while (row2 <= row + 1) {
            int col2 = col - 1;
            while (col2 <= col + 1) {
                // Only the upper row bound is checked. When row is 0, row2 reaches -1, but later
                // tests short-circuit before grid[-1] is read: row > 0 fails in the next guard and
                // row != 0 fails in the inner one.
                if (row2 > 10 || col2 < 0 || col2 > 6) {
                    // outside the board
                } else if (col > 0 && row > 0 && (this.grid[row2][col2] == -1 || this.grid[row2][col2] == 9 || this.grid[row2][col2] == 13 || this.grid[row2][col2] == 14 || this.grid[row2][col2] == 4)) {
                    // blocked neighbour
                } else {
                    // rows are offset alternately, so the diagonal neighbours to skip depend on row parity
                    if (this.rowParity % 2 == 0) {
                        // With even parity, even rows drop the left diagonals and odd rows the
                        // right ones. row2 equal to row never meets the drop tests, so the middle
                        // row is kept whole. Since -1 % 2 is -1 in Java, row -1 always takes an
                        // odd-row branch.
                        if (row2 % 2 == 0) {
                            if (row2 != row + 1 || col2 != col - 1) {
                                if (row2 != row - 1 || col2 != col - 1) {
                                    // Besides guarding row -1, this and the checks below repeat
                                    // the exclusion of -1, 4, 9, 13 and 14 and add 11. That way
                                    // cells seen when row or col is 0, which bypass the earlier
                                    // guard, are filtered the same way.
                                    if ((row != 0 || row2 != row - 1) && this.grid[row2][col2] != 11) {
                                        if (this.grid[row2][col2] != 9) {
                                            if (this.grid[row2][col2] != 13) {
                                                if (this.grid[row2][col2] != 14) {
                                                    if (this.grid[row2][col2] != 4) {
                                                        if (this.grid[row2][col2] != -1) {
                                                            // Same index as cellStates: row2 4 and col2 3 give 6
                                                            // * 7 + 3 = 45.
                                                            int i = ((10 - row2) * 7) + col2;
                                                            // Only unmarked cells change, so a revisit neither
                                                            // lowers a state of 3 to 1 nor calls placeSprite
                                                            // again.
                                                            if (this.cellStates[i] == 0) {
                                                                this.cellStates[i] = 1;
                                                                if (this.grid[row2][col2] == 10) {
                                                                    placeSprite(row2, col2, i);
                                                                }
                                                            }
                                                            // Runs even when the cell was already marked, so
                                                            // mode 2 clears the mark on every eligible
                                                            // neighbour.
                                                            if (this.mode == 2) {
                                                                this.cellMarks2[row2][col2] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (row2 != row + 1 || col2 != col + 1) {
                            // Odd rows under even parity drop the right-hand diagonals at col + 1.
                            if (row2 != row - 1 || col2 != col + 1) {
                                if ((row != 0 || row2 != row - 1) && this.grid[row2][col2] != 11) {
                                    if (this.grid[row2][col2] != 9) {
                                        if (this.grid[row2][col2] != 13) {
                                            if (this.grid[row2][col2] != 14) {
                                                if (this.grid[row2][col2] != 4) {
                                                    if (this.grid[row2][col2] != -1) {
                                                        int i2 = ((10 - row2) * 7) + col2;
                                                        if (this.cellStates[i2] == 0) {
                                                            this.cellStates[i2] = 1;
                                                            if (this.grid[row2][col2] == 10) {
                                                                placeSprite(row2, col2, i2);
                                                            }
                                                        }
                                                        if (this.mode == 2) {
                                                            this.cellMarks2[row2][col2] = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (row2 % 2 == 0) {
                        // With odd parity the sides swap: even rows drop the right diagonals here,
                        // and odd rows drop the left ones below.
                        if (row2 != row + 1 || col2 != col + 1) {
                            if (row2 != row - 1 || col2 != col + 1) {
                                if ((row != 0 || row2 != row - 1) && this.grid[row2][col2] != 11) {
                                    if (this.grid[row2][col2] != 9) {
                                        if (this.grid[row2][col2] != 13) {
                                            if (this.grid[row2][col2] != 14) {
                                                if (this.grid[row2][col2] != 4) {
                                                    if (this.grid[row2][col2] != -1) {
                                                        int i3 = ((10 - row2) * 7) + col2;
                                                        if (this.cellStates[i3] == 0) {
                                                            this.cellStates[i3] = 1;
                                                            if (this.grid[row2][col2] == 10) {
                                                                placeSprite(row2, col2, i3);
                                                            }
                                                        }
                                                        if (this.mode == 2) {
                                                            this.cellMarks2[row2][col2] = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (row2 != row + 1 || col2 != col - 1) {
                        if (row2 != row - 1 || col2 != col - 1) {
                            if ((row != 0 || row2 != row - 1) && this.grid[row2][col2] != 11) {
                                if (this.grid[row2][col2] != 9) {
                                    if (this.grid[row2][col2] != 13) {
                                        if (this.grid[row2][col2] != 14) {
                                            if (this.grid[row2][col2] != 4) {
                                                if (this.grid[row2][col2] != -1) {
                                                    int i4 = ((10 - row2) * 7) + col2;
                                                    if (this.cellStates[i4] == 0) {
                                                        this.cellStates[i4] = 1;
                                                        if (this.grid[row2][col2] == 10) {
                                                            placeSprite(row2, col2, i4);
                                                        }
                                                    }
                                                    if (this.mode == 2) {
                                                        this.cellMarks2[row2][col2] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                col2++;
            }
            row2++;
        }
    }

    /**
     * Tests row + 1 at column2 and its neighbours, and in the first matching case sets one or two
     * cells to state 3 and calls propagateCell on each; if no case matches, nothing changes.
     * Example: row 3 and column2 2 give index (10 - 4) * 7 + 2 = 44, and 45 for the column to the
     * right.
     */
    public void tracePath(int row) {
        // bg at column2 and cell on the right mark both cells; column2 < 6 guards the read of
        // column2 + 1.
        if (board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && this.column2 < 6 && board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2 + 1])) {
            int i = ((10 - (row + 1)) * 7) + this.column2;
            int i2 = ((10 - (row + 1)) * 7) + this.column2 + 1;
            this.cellStates[i] = 3;
            this.cellStates[i2] = 3;
            propagateCell(row + 1, this.column2, i);
            propagateCell(row + 1, this.column2 + 1, i2);
        } else if (board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && this.column2 > 0 && board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2 - 1])) {
            int i3 = ((10 - (row + 1)) * 7) + this.column2;
            int i4 = ((10 - (row + 1)) * 7) + this.column2 - 1;
            this.cellStates[i3] = 3;
            this.cellStates[i4] = 3;
            propagateCell(row + 1, this.column2, i3);
            propagateCell(row + 1, this.column2 - 1, i4);
        } else if (board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && this.column2 < 6 && !board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2 + 1])) {
            int i5 = ((10 - (row + 1)) * 7) + this.column2;
            this.cellStates[i5] = 3;
            propagateCell(row + 1, this.column2, i5);
        } else if (!board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && this.column2 < 6 && board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2 + 1])) {
            int i6 = ((10 - (row + 1)) * 7) + this.column2 + 1;
            this.cellStates[i6] = 3;
            propagateCell(row + 1, this.column2 + 1, i6);
        } else if (this.kind == 13 && (board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) || board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2]))) {
            int i7 = ((10 - (row + 1)) * 7) + this.column2;
            propagateCell(row + 1, this.column2, i7);
            this.cellStates[i7] = 3;
        } else if (board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && board.holdMatcher[0][0].matches(board.cellIds[row + 1][this.column2])) {
            int i8 = ((10 - (row + 1)) * 7) + this.column2;
            this.cellStates[i8] = 3;
            propagateCell(row + 1, this.column2, i8);
        } else if (!board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && this.column2 > 0 && board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2 - 1])) {
            int i9 = ((10 - (row + 1)) * 7) + this.column2 - 1;
            this.cellStates[i9] = 3;
            propagateCell(row + 1, this.column2 - 1, i9);
        } else if (board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && this.column2 > 0 && !board.bgMatcher[0][0].matches(board.cellIds[row + 1][this.column2 - 1])) {
            int i10 = ((10 - (row + 1)) * 7) + this.column2;
            this.cellStates[i10] = 3;
            propagateCell(row + 1, this.column2, i10);
        } else if (board.cellMatcher[0][0].matches(board.cellIds[row + 1][this.column2]) && this.column2 == 0) {
            int i11 = ((10 - (row + 1)) * 7) + this.column2;
            this.cellStates[i11] = 3;
            propagateCell(row + 1, this.column2, i11);
        }
    }

}
