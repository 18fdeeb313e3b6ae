/**
 * Game board.
 */
public class GameBoard extends BaseScreen implements GameController {

    public Assets assets;

    protected byte moveState = -1;

    public Counter cursor;
    public Counter hover;
    public int backgroundColor = 8135688;

    public Sprite[] tileDLights;
    public Sprite[] items;

    /**
     * Source of the per-cell colors and states that refreshCell copies, and of the three collider
     * arrays and the cellRects grid that settleColumn tests. Only element [0][0] of each collider
     * array is read.
     */
    GameState board;

    /**
     * Cell values indexed [row][column], with rows 0..10 and columns 0..6 as the bounds checks
     * assume. markNeighbors groups cells whose values are equal, and spreadFill treats -1 as an
     * empty slot in the row above.
     */
    protected int[][] grid;
    public int[][] cellStates2;
    protected int[][] cellLocks;
    /**
     * Per-cell state indexed [row][column]. Any cell holding 1, 2 or 3 keeps updateHitWait and
     * updateBlinkWait returning true, and refreshCell writes 2 here through setCellState.
     */
    public int[][] cellState;
    /**
     * Only row 0 is used here. refreshCell addresses a cell at 10 plus its flat index, so row 10
     * column 0 is cells[0][10] and row 0 column 6 is cells[0][86].
     */
    public Cell2[][] cells;

    /**
     * refreshCell stamps each refreshed cell with id 200 + action.
     */
    public int action = -1;
    /**
     * refreshCell leaves alone any cell whose id already equals 200 + lastShot.
     */
    public int lastShot = -1;

    /**
     * Only the value 7 lets updateHitWait keep waiting once no cell is busy.
     */
    public byte aimState = 0;

    /**
     * Counts idle calls of updateHitWait up to 10 and is cleared whenever a busy cell is found.
     */
    public byte waitTicks;
    /**
     * Plays the same role for updateBlinkWait, with a limit of 4.
     */
    public byte blinkTicks;

    /**
     * Chooses which row parity is shifted. When even, odd rows pair with columns j and j+1 of the
     * rows beside them and even rows pair with j-1 and j. When odd, the two cases swap.
     */
    public byte rowParity = 0;

    /**
     * cellSlots, visited and cellStates are flat arrays indexed (10 - row) * 7 + column, so row 10
     * fills 0..6 and row 0 fills 70..76. For example, row 3 column 2 is index 51.
     */
    public int[] cellSlots;
    /**
     * spreadFill sets an entry to 1 the first time its cell qualifies, and this class never clears
     * it, so each cell is expanded at most once until something else resets it.
     */
    public int[] visited;
    /**
     * 0 means unmarked. markNeighbors sets an entry to 2 and zeroes the matching cellSlots entry,
     * and it skips entries that are already nonzero, so marking the same cell twice changes
     * nothing.
     */
    public int[] cellStates;

    /**
     * Redraws one cell from board data and sets its state to 2, unless the cell's id already
     * equals 200 + lastShot. The new id is 200 + action, so a later call made while action equals
     * lastShot skips the cell.
     */
    public void refreshCell(int rowIdx, int colIdx) {

        // This is the same flat index the one-dimensional arrays use. For example, row 10 column 2
        // gives 2, so the cell read is cells[0][12].
        int cellId = (10 - rowIdx) * 7 + colIdx;
        if (cells[0][10 + cellId].getId() != 200 + lastShot) {
            setCellState(rowIdx, colIdx, 2);
            cells[0][10 + cellId].setColor(board.colors[rowIdx][colIdx]);
            cells[0][10 + cellId].setState(board.states[rowIdx][colIdx]);
            cells[0][10 + cellId].setFlag(0);
            cells[0][10 + cellId].setId(200 + action);
        }
    }

    // Finds the lowest row above anything touching the given column or its neighbours.
    public int settleColumn(int spinningColumn) {

        // Stays -1 when no row intersects. A first hit on row 0 also yields -1, and in that case
        // markReachable is called with -1.
        int lowestRow = -1;

        // Scans from row 10 toward row 0 and stops at the first row hit, so the highest-numbered
        // touching row decides the result.
        for (int i = 10; i >= 0; --i) {
            // Tests element [0][0] of each of the three collider arrays against the cell rectangle
            // in this column and in the columns to its left and right. The spinningColumn > 0 and
            // < 6 guards short-circuit, so columns 0 and 6 never index past the edge.
            if (board.firstColliders[0][0].intersects(board.cellRects[i][spinningColumn]) ||
                    board.secondColliders[0][0].intersects(board.cellRects[i][spinningColumn]) ||
                    board.thirdColliders[0][0].intersects(board.cellRects[i][spinningColumn]) ||
                    (spinningColumn > 0 && board.firstColliders[0][0].intersects(board.cellRects[i][spinningColumn - 1])) ||
                    (spinningColumn > 0 && board.secondColliders[0][0].intersects(board.cellRects[i][spinningColumn - 1])) ||
                    (spinningColumn > 0 && board.thirdColliders[0][0].intersects(board.cellRects[i][spinningColumn - 1])) ||
                    (spinningColumn < 6 && board.firstColliders[0][0].intersects(board.cellRects[i][spinningColumn + 1])) ||
                    (spinningColumn < 6 && board.secondColliders[0][0].intersects(board.cellRects[i][spinningColumn + 1])) ||
                    (spinningColumn < 6 && board.thirdColliders[0][0].intersects(board.cellRects[i][spinningColumn + 1])) ||
                    (spinningColumn == 2 && board.firstColliders[0][0].intersects(board.cellRects[i][spinningColumn - 1]))) {

                // The answer is one row before the hit; for example, a first hit on row 7 gives 6.
                // markReachable is called with that row before the loop ends.
                lowestRow = i - 1;
                markReachable(lowestRow);
                break;
            }
        }
        return lowestRow;
    }

    /**
     * Returns true while any cell state is 1, 2 or 3, resetting waitTicks to 0. Otherwise, when
     * aimState is 7, each call adds a tick and returns true until the tenth tick, which returns
     * false and restarts the count.
     */
    public boolean updateHitWait() {
        boolean isWaiting = false;
        outer:
        for (int i = 10; i >= 0; --i) {
            for (int j = 0; j < 7; ++j) {
                // The labeled break ends both loops at the first busy cell, since one busy cell is
                // enough.
                if (cellState[i][j] == 1 || cellState[i][j] == 2 || cellState[i][j] == 3) {
                    waitTicks = 0;
                    isWaiting = true;
                    break outer;
                }
            }
        }
        // This step also runs after a busy cell was found, so waitTicks reads 1 on return in that
        // case. When aimState is not 7 and no cell is busy, the count is untouched and the result
        // is false.
        if (waitTicks < 10 && aimState == 7) {
            isWaiting = true;
            ++waitTicks;
        }
        // Trace with no busy cell, aimState 7 and a start of 0: calls that see 0..8 return true.
        // The call that sees 9 raises it to 10, and this step turns that into false and resets the
        // count to 0.
        if (waitTicks >= 10) {
            isWaiting = false;
            waitTicks = 0;
        }
        return isWaiting;
    }

    /**
     * Works like updateHitWait but without the aimState condition. A busy cell resets blinkTicks
     * and the call returns true; otherwise every call advances the count.
     */
    public boolean updateBlinkWait() {
        boolean isWaiting = false;
        outer:
        for (int i = 10; i >= 0; --i) {
            for (int j = 0; j < 7; ++j) {
                if (cellState[i][j] == 1 || cellState[i][j] == 2 || cellState[i][j] == 3) {
                    blinkTicks = 0;
                    isWaiting = true;
                    break outer;
                }
            }
        }
        // From 0 with no busy cell, the calls that see 0, 1 and 2 return true. The call that sees
        // 3 reaches 4, so the fourth call returns false and the next cycle starts again at 0.
        if (blinkTicks < 4) {
            isWaiting = true;
            ++blinkTicks;
        }
        if (blinkTicks >= 4) {
            isWaiting = false;
            blinkTicks = 0;
        }
        return isWaiting;
    }

    // Marks the cell and its same-valued neighbours on the staggered grid.
    public void markNeighbors(int i, int j, int idx) {
        // Marks only the direct neighbours with equal grid values, plus the cell itself, not a
        // whole chain. Cells further away are reached only through further calls. The branches on
        // rowParity and on the row's parity pick the diagonal offsets.
        if (rowParity % 2 == 0) {
            // Shifted-right rows: the neighbours above and below sit at columns j and j+1. For
            // rowParity 0, row 3 column 2 checks (2,2), (2,3), (4,2), (4,3), (3,1) and (3,3), and
            // (2,3) is flat index 59.
            if (i % 2 != 0) {
                if (i > 0 && (grid[i][j] == grid[i - 1][j])) {
                    int idx2 = (10 - (i - 1)) * 7 + j;
                    if (cellStates[idx2] == 0) {
                        cellSlots[idx2] = 0;
                        cellStates[idx2] = 2;
                    }
                }
                // The j < 6 guard skips the right diagonal for column 6, and the i > 0 and i < 10
                // guards skip rows outside 0..10.
                if (i > 0 && j < 6 && (grid[i][j] == grid[i - 1][j + 1])) {
                    int idx3 = (10 - (i - 1)) * 7 + (j + 1);
                    if (cellStates[idx3] == 0) {
                        cellSlots[idx3] = 0;
                        cellStates[idx3] = 2;
                    }
                }
                if (i < 10 && (grid[i][j] == grid[i + 1][j])) {
                    int idx4 = (10 - (i + 1)) * 7 + j;
                    if (cellStates[idx4] == 0) {
                        cellSlots[idx4] = 0;
                        cellStates[idx4] = 2;
                    }
                }
                if (i < 10 && j < 6 && (grid[i][j] == grid[i + 1][j + 1])) {
                    int idx5 = (10 - (i + 1)) * 7 + (j + 1);
                    if (cellStates[idx5] == 0) {
                        cellSlots[idx5] = 0;
                        cellStates[idx5] = 2;
                    }
                }
                if (j > 0 && (grid[i][j] == grid[i][j - 1])) {
                    int idx6 = (10 - i) * 7 + (j - 1);
                    if (cellStates[idx6] == 0) {
                        cellSlots[idx6] = 0;
                        cellStates[idx6] = 2;
                    }
                }
                if (j < 6 && (grid[i][j] == grid[i][j + 1])) {
                    int idx7 = (10 - i) * 7 + (j + 1);
                    if (cellStates[idx7] == 0) {
                        cellSlots[idx7] = 0;
                        cellStates[idx7] = 2;
                    }
                }
                // The cell itself is always marked when its entry is still 0, whether or not any
                // neighbour matched.
                int idx8 = (10 - i) * 7 + j;
                if (cellStates[idx8] == 0) {
                    cellSlots[idx8] = 0;
                    cellStates[idx8] = 2;
                }
            }
            // Shifted-left rows use columns j-1 and j in the rows above and below, with j > 0
            // guarding column 0.
            if (i % 2 == 0) {
                if (i > 0 && j > 0 && (grid[i][j] == grid[i - 1][j - 1])) {
                    int idx2 = (10 - (i - 1)) * 7 + (j - 1);
                    if (cellStates[idx2] == 0) {
                        cellSlots[idx2] = 0;
                        cellStates[idx2] = 2;
                    }
                }
                if (i > 0 && (grid[i][j] == grid[i - 1][j])) {
                    int idx3 = (10 - (i - 1)) * 7 + j;
                    if (cellStates[idx3] == 0) {
                        cellSlots[idx3] = 0;
                        cellStates[idx3] = 2;
                    }
                }
                if (i < 10 && j > 0 && (grid[i][j] == grid[i + 1][j - 1])) {
                    int idx3 = (10 - (i + 1)) * 7 + (j - 1);
                    if (cellStates[idx3] == 0) {
                        cellSlots[idx3] = 0;
                        cellStates[idx3] = 2;
                    }
                }
                if (i < 10 && (grid[i][j] == grid[i + 1][j])) {
                    int idx4 = (10 - (i + 1)) * 7 + j;
                    if (cellStates[idx4] == 0) {
                        cellSlots[idx4] = 0;
                        cellStates[idx4] = 2;
                    }
                }
                // On row 10 the caller-supplied idx is marked as well, whatever cell it names.
                if (i == 10) {
                    int idx5 = idx;
                    if (cellStates[idx] == 0) {
                        cellSlots[idx5] = 0;
                        cellStates[idx5] = 2;
                    }
                }
                if (j > 0 && (grid[i][j] == grid[i][j - 1])) {
                    int idx6 = (10 - i) * 7 + (j - 1);
                    if (cellStates[idx6] == 0) {
                        cellSlots[idx6] = 0;
                        cellStates[idx6] = 2;
                    }
                }
                if (j < 6 && (grid[i][j] == grid[i][j + 1])) {
                    int idx7 = (10 - i) * 7 + (j + 1);
                    if (cellStates[idx7] == 0) {
                        cellSlots[idx7] = 0;
                        cellStates[idx7] = 2;
                    }
                }
                int indx = (10 - i) * 7 + j;
                if (cellStates[indx] == 0) {
                    cellSlots[indx] = 0;
                    cellStates[indx] = 2;
                }
            }
        } else {

            // With odd rowParity the layout flips: even rows now take columns j and j+1 in the
            // adjacent rows, and the odd-row branch below takes j-1 and j.
            if (i % 2 == 0) {
                if (i > 0 && (grid[i][j] == grid[i - 1][j])) {
                    int idx2 = (10 - (i - 1)) * 7 + j;
                    if (cellStates[idx2] == 0) {
                        cellSlots[idx2] = 0;
                        cellStates[idx2] = 2;
                    }
                }
                if (i > 0 && j < 6 && (grid[i][j] == grid[i - 1][j + 1])) {
                    int idx3 = (10 - (i - 1)) * 7 + (j + 1);
                    if (cellStates[idx3] == 0) {
                        cellSlots[idx3] = 0;
                        cellStates[idx3] = 2;
                    }
                }
                if (i < 10 && (grid[i][j] == grid[i + 1][j])) {
                    int idx4 = (10 - (i + 1)) * 7 + j;
                    if (cellStates[idx4] == 0) {
                        cellSlots[idx4] = 0;
                        cellStates[idx4] = 2;
                    }
                }
                if (i < 10 && j < 6 && (grid[i][j] == grid[i + 1][j + 1])) {
                    int idx5 = (10 - (i + 1)) * 7 + (j + 1);
                    if (cellStates[idx5] == 0) {
                        cellSlots[idx5] = 0;
                        cellStates[idx5] = 2;
                    }
                }
                if (j > 0 && (grid[i][j] == grid[i][j - 1])) {
                    int idx6 = (10 - i) * 7 + (j - 1);
                    if (cellStates[idx6] == 0) {
                        cellSlots[idx6] = 0;
                        cellStates[idx6] = 2;
                    }
                }
                if (j < 6 && (grid[i][j] == grid[i][j + 1])) {
                    int idx7 = (10 - i) * 7 + (j + 1);
                    if (cellStates[idx7] == 0) {
                        cellSlots[idx7] = 0;
                        cellStates[idx7] = 2;
                    }
                }
                int idx8 = (10 - i) * 7 + j;
                if (cellStates[idx8] == 0) {
                    cellSlots[idx8] = 0;
                    cellStates[idx8] = 2;
                }
            }
            if (i % 2 != 0) {
                if (i > 0 && j > 0 && (grid[i][j] == grid[i - 1][j - 1])) {
                    int idx2 = (10 - (i - 1)) * 7 + (j - 1);
                    if (cellStates[idx2] == 0) {
                        cellSlots[idx2] = 0;
                        cellStates[idx2] = 2;
                    }
                }
                if (i > 0 && (grid[i][j] == grid[i - 1][j])) {
                    int idx3 = (10 - (i - 1)) * 7 + j;
                    if (cellStates[idx3] == 0) {
                        cellSlots[idx3] = 0;
                        cellStates[idx3] = 2;
                    }
                }
                if (i < 10 && j > 0 && (grid[i][j] == grid[i + 1][j - 1])) {
                    int idx3 = (10 - (i + 1)) * 7 + (j - 1);
                    if (cellStates[idx3] == 0) {
                        cellSlots[idx3] = 0;
                        cellStates[idx3] = 2;
                    }
                }
                if (i < 10 && (grid[i][j] == grid[i + 1][j])) {
                    int idx4 = (10 - (i + 1)) * 7 + j;
                    if (cellStates[idx4] == 0) {
                        cellSlots[idx4] = 0;
                        cellStates[idx4] = 2;
                    }
                }
                if (i == 10) {
                    int idx5 = idx;
                    if (cellStates[idx] == 0) {
                        cellSlots[idx5] = 0;
                        cellStates[idx5] = 2;
                    }
                }
                if (j > 0 && (grid[i][j] == grid[i][j - 1])) {
                    int idx6 = (10 - i) * 7 + (j - 1);
                    if (cellStates[idx6] == 0) {
                        cellSlots[idx6] = 0;
                        cellStates[idx6] = 2;
                    }
                }
                if (j < 6 && (grid[i][j] == grid[i][j + 1])) {
                    int idx7 = (10 - i) * 7 + (j + 1);
                    if (cellStates[idx7] == 0) {
                        cellSlots[idx7] = 0;
                        cellStates[idx7] = 2;
                    }
                }
                int indx = (10 - i) * 7 + j;
                if (cellStates[indx] == 0) {
                    cellSlots[indx] = 0;
                    cellStates[indx] = 2;
                }
            }
        }
    }

    // Visits a cell once if the row above has an empty slot next to it, or it is on the top row.
    public void spreadFill(int i, int j, int idx) {
        // k walks the columns of row i - 1 that touch this cell: j-1 and j on shifted-left rows,
        // and j and j+1 on the others. If any of them is -1 in grid, or i is 0, the cell is
        // expanded through markNeighbors.
        for (int k = j - 1; k <= j + 1; ++k) {
            if (rowParity % 2 == 0) {
                if (i % 2 == 0) {
                    if (k != j + 1) {
                        // && binds tighter than ||, so row 0 always qualifies whatever k is, and k
                        // >= 0 stops column 0 from reading column -1. Example with rowParity 0, i
                        // 4 and j 0: k -1 is skipped, and k 0 qualifies when grid[3][0] is -1.
                        if (i > 0 && k >= 0 && grid[i - 1][k] == -1 || i == 0) {
                            // The visited check means the three passes of k call markNeighbors at
                            // most once for this idx.
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(i, j, idx);
                            }
                        }
                    }
                } else {
                    // Under even rowParity, odd rows look at columns j and j+1 of the row above.
                    if (k != j - 1) {
                        if (i > 0 && grid[i - 1][k] == -1 || i == 0) {
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(i, j, idx);
                            }
                        }
                    }
                }
            } else {

                // With odd rowParity the roles flip: odd rows check j-1 and j, and even rows check
                // j and j+1.
                if (i % 2 != 0) {
                    if (k != j + 1) {
                        if (i > 0 && k >= 0 && grid[i - 1][k] == -1 || i == 0) {
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(i, j, idx);
                            }
                        }
                    }
                } else {
                    if (k != j - 1) {
                        if (i > 0 && grid[i - 1][k] == -1 || i == 0) {
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(i, j, idx);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Plain setter on cellState, taking the row index first. refreshCell calls it with 2, a value
     * both wait methods treat as busy.
     */
    public void setCellState(int rowIdx, int colIdx, int cellState1) {
        cellState[rowIdx][colIdx] = cellState1;
    }
}
