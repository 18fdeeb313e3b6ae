/**
 * Turns a piece's parity, its kind, and the layout around column2 into a numeric action code. The
 * layout comes from overlap tests between board's leftBlock, rightBlock or singleBlock and the
 * slot at that column, and from the values stored in row 0 of grid. nextAction only reads parity,
 * kind, column2, board and grid, so callers must set those fields first. Its only side effect is
 * to set row to 0 in some right-edge branches. The if/else chains are ordered, so the first
 * matching branch decides the code, and 0 is returned when none match.
 */
public class GameBoard extends BaseScreen implements GameController {

  /**
   * Starts at -1.
   */
  protected byte moveState = -1;
  /**
   * Supplies the slots grid and the leftBlock, rightBlock and singleBlock arrays that nextAction
   * tests for overlap. Only the [0][0] block element and row 0 of slots are ever read.
   */
  GameState board;
  /**
   * Only row 0 is read, at indices column2-1 through column2+1. nextAction compares cells against
   * -1, 10, 11, 13 and 14. Branches that read column2+1 check column2 < 6 first, and most that
   * read column2-1 check column2 > 0 first, so 0 to 6 is the column range the tests expect.
   */
  protected int[][] grid;

  /**
   * Its oddness, together with parity, chooses between pair tests (leftBlock/rightBlock) and
   * single tests (singleBlock). The exact value 13 adds its own branches.
   */
  public byte kind = 0;
  /**
   * Must be set to a column from 0 to 6 before nextAction runs. With the default -1, the first
   * array index in every branch would throw ArrayIndexOutOfBoundsException.
   */
  public byte column2 = -1;
  /**
   * Starts at 1 and is set to 0 only by the column2 == 6 branches of the odd-parity, even-kind
   * path. Nothing shown sets it back.
   */
  public int row = 1;
  /**
   * Only parity % 2 matters. In Java a negative odd byte gives -1 here, not 1, so it still counts
   * as odd.
   */
  public byte parity = 0;

  /** Picks the next action code from the piece's parity and kind and the cells around column2. */
  public byte nextAction() {
    // Kept as an int and narrowed at the return. Every value assigned is at most 125, so the byte
    // cast never wraps.
    int nextAction = 0;

    // Even parity selects pair tests for odd kinds and single tests for even kinds. Odd parity
    // (the outer else branches) reverses that. For example, parity 0 with kind 3 runs the pair
    // tests, while parity 1 with kind 3 runs the single-block chain at the end.
    if (parity % 2 == 0) {
      // Kind 13 is odd, so under even parity it lands here. Its grid-based fallbacks (23 and 39)
      // are reached only after every overlap test in this chain fails.
      if (kind % 2 != 0) {
        // Stands alone rather than heading the chain below. So when it sets 1, any matching later
        // branch in the next chain replaces that value. The 28 branch cannot be one of them,
        // because it needs grid[0][column2] == 10 while this test needs the opposite.
        if (board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2] != 10)
          nextAction = 1;
        // Pair tests look at the left block against column2 and the right block against column2+1.
        // Both sides overlapping gives 1 or 28, depending on the cell at column2. Neither side
        // overlapping gives 2. When only the right side overlaps, the cell at column2+1 decides
        // between 3, 46, 29 and 125: 3 and 125 differ only by the column2 > 0 check, so 125 covers
        // column 0. Example: column2 = 2, left not overlapping, right overlapping at slot 3, and
        // grid[0][3] = 13 gives 46.
        if (board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2] == 10)
          nextAction = 28;
        else if (!board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && !board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) || (kind == 13 && grid[0][column2] == -1))
          nextAction = 2;
        else if (column2 > 0 && !board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2 + 1] != 10 && grid[0][column2 + 1] != 13 && grid[0][column2 + 1] != 14)
          nextAction = 3;
        else if (!board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2 + 1] != 10 && (grid[0][column2 + 1] == 13 || grid[0][column2 + 1] == 14))
          nextAction = 46;
        else if (!board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2 + 1] == 10)
          nextAction = 29;
        else if (!board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 == 0 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2 + 1] != -1 && grid[0][column2 + 1] != 10 && grid[0][column2 + 1] != 13 && grid[0][column2 + 1] != 14)
          nextAction = 125;
        else if (board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && !board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]))
          nextAction = 4;
        else if (board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2 + 1] == 10 && grid[0][column2] != 10)
          nextAction = 30;
        else if (kind == 13 && grid[0][column2] != -1 && grid[0][column2] != 10)
          nextAction = 23;
        else if (kind == 13 && grid[0][column2] != -1 && grid[0][column2] == 10)
          nextAction = 39;
      } else if (grid[0][column2] == -1 && column2 < 6 && grid[0][column2 + 1] == -1)
        nextAction = 8;
      else if (column2 > 0 && grid[0][column2 - 1] != -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
        nextAction = 5;
      else if (column2 > 0 && grid[0][column2 - 1] != -1 && column2 < 6 && grid[0][column2] == 10 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
        nextAction = 27;
      else if (column2 > 0 && grid[0][column2 - 1] == -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2 + 1] != 10 && grid[0][column2 + 1] != 13 && grid[0][column2 + 1] != 14 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] != 13 && grid[0][column2] != 14)
        nextAction = 6;
      else if (column2 > 0 && grid[0][column2 - 1] == -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2 + 1] != 10 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
        nextAction = 42;
      else if (column2 > 0 && grid[0][column2 - 1] == -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2 + 1] == 10 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
        nextAction = 31;
      else if (column2 > 0 && grid[0][column2 - 1] != -1 && column2 < 6 && grid[0][column2 + 1] == -1)
        nextAction = 7;
      else if (column2 > 0 && grid[0][column2 - 1] != -1 && column2 < 6 && grid[0][column2 + 1] != -1 && (grid[0][column2] == 13 || grid[0][column2] == 14))
        nextAction = 25;
      else if (column2 == 6 && grid[0][column2 - 1] != -1 && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
        nextAction = 25;
      else if (grid[0][column2] != -1 && column2 < 6 && grid[0][column2 + 1] == -1 && column2 > 0 && grid[0][column2 - 1] == -1)
        nextAction = 18;
      else if (column2 == 0 && grid[0][column2] != -1 && column2 < 6 && grid[0][column2 + 1] == -1)
        nextAction = 21;
      else if (column2 == 0 && grid[0][column2] != -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2] != 10)
        nextAction = 22;
      else if (column2 == 0 && grid[0][column2] != -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2] == 10)
        nextAction = 35;
      else if (column2 == 6 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2 - 1] == -1)
        nextAction = 24;
      else if (column2 == 6 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] == 10)
        nextAction = 37;
      else if (column2 == 6 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && (grid[0][column2] == 13 || grid[0][column2] == 14))
        nextAction = 45;
      else if (column2 == 6 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2 - 1] != -1 && grid[0][column2 - 1] != 13 && grid[0][column2 - 1] != 14 && grid[0][column2 - 1] != 10)
        nextAction = 5;
      else if (column2 == 6 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2 - 1] != -1 && grid[0][column2 - 1] != 13 && grid[0][column2 - 1] != 14 && grid[0][column2 - 1] == 10)
        nextAction = 25;
    } else if (kind % 2 == 0) {
      // Tests the pair at column2/column2+1 first, so 9 takes every case where both blocks overlap
      // there, whatever the grid holds. Later branches shift the pair one column left (left block
      // at column2-1, right block at column2) and sort those cases by the two cells' values.
      if (board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]))
        nextAction = 9;
      else if (column2 > 0 && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && !board.rightBlock[0][0].overlaps(board.slots[0][column2]))
        nextAction = 20;
      else if (column2 > 0 && column2 < 6 && !board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && board.rightBlock[0][0].overlaps(board.slots[0][column2])) {
        int skippedAction = 26;
        // Matches whenever the right block overlaps column2 and the left block misses column2-1,
        // away from both edges. The grid is not consulted here.
        nextAction = 63;
      } else if (column2 > 0 && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] != 10 && grid[0][column2 - 1] != 10)
        nextAction = 25;
      else if (column2 > 0 && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14 && grid[0][column2 - 1] == 10)
        nextAction = 62;
      else if (column2 > 0 && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] == 10)
        nextAction = 60;
      else if (column2 == 0 && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14)
        nextAction = 22;
      else if (column2 == 0 && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] == 10)
        nextAction = 66;
      else if (column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && column2 > 0 && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && grid[0][column2 - 1] == 10 && (grid[0][column2] == 13 || grid[0][column2] == 14))
        nextAction = 91;
      else if (column2 == 0 && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && (grid[0][column2] == 14 || grid[0][column2] == 13))
        nextAction = 25;
      else if (!board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && !board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) || (column2 == 6 && !board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && !board.rightBlock[0][0].overlaps(board.slots[0][column2])))
        nextAction = 10;
      else if (!board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]) && grid[0][column2 + 1] == 10)
        nextAction = 29;
      else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && grid[0][column2] == 10 && grid[0][column2 - 1] != 10 && grid[0][column2 - 1] != 13 && grid[0][column2 - 1] != 14)
        nextAction = 68;
      else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14 && grid[0][column2 - 1] == 10) {
        // Right-edge case where the right cell is neither 10, 13 nor 14 and the left cell (column
        // 5) is 10.
        nextAction = 80;
        // This and the following column2 == 6 branches also set row to 0 before returning. No
        // branch earlier in the chain does, so the same action code can come back with or without
        // a row reset; 25 appears both ways.
        row = 0;
      } else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && (grid[0][column2 - 1] == 14 || grid[0][column2 - 1] == 13 || grid[0][column2 - 1] == 11) && grid[0][column2] != -1 && grid[0][column2] != 10)
        nextAction = 25;
      else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && (grid[0][column2 - 1] == 13 || grid[0][column2 - 1] == 14) && grid[0][column2] == 10) {
        // Right-edge case where the left cell is 13 or 14 and the right cell is 10.
        nextAction = 99;
        row = 0;
      } else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && grid[0][column2] == 10 && grid[0][column2 - 1] == 10) {
        // Gives the same code 91 that the column2 < 6 branch earlier returns for a 10 beside a 13
        // or 14. At the edge, both cells must be 10.
        nextAction = 91;
        row = 0;
      } else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14 && grid[0][column2 - 1] != 10 && grid[0][column2 - 1] != 13 && grid[0][column2 - 1] != 14) {
        // Reached when neither edge cell is 10, 13 or 14. For example, with 5 at column 5 and 7 at
        // column 6, the earlier 25 branch fails because 5 is not 11, 13 or 14. This branch then
        // matches and also resets row.
        nextAction = 25;
        row = 0;
      } else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && !board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1])) {
        // Only the right block overlaps column 6 here, so the grid is not consulted before
        // returning 87.
        nextAction = 87;
        row = 0;
      } else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && grid[0][column2] != 10 && (grid[0][column2] == 13 || grid[0][column2] == 14 || grid[0][column2] == 11) && grid[0][column2 - 1] != 10) {
        // Catches a right cell of 11, 13 or 14 that the earlier edge branches missed. For example,
        // 13 at column 6 and 5 at column 5 fails the earlier 25 test, because 5 is not 11, 13 or
        // 14. It also fails the branch above, because 13 is excluded there, so it lands here.
        nextAction = 25;
        row = 0;
      } else if (column2 == 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2]) && board.leftBlock[0][0].overlaps(board.slots[0][column2 - 1]) && grid[0][column2] != 10 && (grid[0][column2] == 13 || grid[0][column2] == 14 || grid[0][column2] == 11) && grid[0][column2 - 1] == 10) {
        // Same cell test as above, but with 10 in column 5, which gives 97 instead of 25.
        nextAction = 97;
        row = 0;
      } else if (!board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]))
        nextAction = 11;
      else if (board.leftBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && !board.rightBlock[0][0].overlaps(board.slots[0][column2 + 1]))
        nextAction = 12;
    } else if (grid[0][column2] == -1 && column2 < 6 && grid[0][column2 + 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 16;
    else if (column2 > 0 && grid[0][column2 - 1] != -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2] == 10 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 56;
    else if (column2 > 0 && grid[0][column2 - 1] != -1 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2] != 10 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 13;
    else if (column2 > 0 && grid[0][column2 - 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2 + 1] != 10 && grid[0][column2] != 10)
      nextAction = 14;
    else if (column2 > 0 && grid[0][column2 - 1] == -1 && column2 < 6 && grid[0][column2 + 1] != -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && grid[0][column2] == 10)
      nextAction = 52;
    else if (column2 > 0 && grid[0][column2 - 1] != -1 && column2 < 6 && grid[0][column2 + 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 15;
    else if (grid[0][column2] != -1 && column2 < 6 && grid[0][column2 + 1] == -1 && column2 > 0 && grid[0][column2 - 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 17;
    else if (grid[0][column2] != -1 && column2 < 6 && column2 > 0 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && (grid[0][column2] == 13 || grid[0][column2] == 14) && grid[0][column2 + 1] == 10 && grid[0][column2 - 1] == -1)
      nextAction = 105;
    else if (column2 == 0 && column2 < 6 && grid[0][column2 + 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 17;
    else if (column2 == 0 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2] != 10 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 25;
    else if (column2 > 0 && grid[0][column2 - 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]) && column2 < 6 && grid[0][column2 + 1] == 10 && ((grid[0][column2] != -1 && grid[0][column2] != 10) || grid[0][column2] == 11))
      nextAction = 120;
    else if (column2 == 0 && column2 < 6 && grid[0][column2 + 1] != -1 && grid[0][column2] == 10 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 110;
    else if (kind == 13 && grid[0][column2] != -1 && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14 && grid[0][column2 - 1] != -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 23;
    else if (kind == 13 && grid[0][column2] != -1 && grid[0][column2] != 10 && grid[0][column2] != 13 && grid[0][column2] != 14 && grid[0][column2 - 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 85;
    else if (kind == 13 && grid[0][column2] == 10 && grid[0][column2 - 1] != -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 71;
    else if (kind == 13 && grid[0][column2] == 10 && grid[0][column2 - 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 73;
    else if (kind == 13 && (grid[0][column2] == 13 || grid[0][column2] == 14) && grid[0][column2 - 1] != -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 25;
    else if (kind == 13 && (grid[0][column2] == 13 || grid[0][column2] == 14) && grid[0][column2 - 1] == -1 && board.singleBlock[0][0].overlaps(board.slots[0][column2]))
      nextAction = 95;

    // When no branch matched, this returns the initial 0.
    return (byte) nextAction;
  }
}
