/*
 * Runs one screen of a grid game: it holds an 11-by-7 grid of cell values alongside parallel
 * sprite cells, collision boxes and per-cell flags, and drives it from paintScreen once per frame.
 * resetGame clears the round's counters and buffers and has to run before play, because tickTimer,
 * advanceRows and paintScreen read what it sets. advanceRows shifts grid rows and refills the
 * freed ones, calling setupCell to rebuild each moved cell's boxes from its sprite. paintScreen
 * draws the layers, steps the fades that swap nextGrid into grid, and shortens the row interval
 * over time in mode 2. Much of the shared state lives on the Playfield in board rather than here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard extends BaseScreen implements GameController {
	public Assets assets;
	/**
	 * Starts at -1; nothing in this class assigns it.
	 */
	protected byte moveState = -1;
	public Counter hover;
	public Counter counter;
	/**
	 * Initial background colour value, kept as given.
	 */
	public int backgroundColor = 8135688;
	public Sprite[] items;
	public Sprite[] cellSprites;
	Playfield board;
	public Image background;
	public Image logo;
	public int level;
	public int difficulty = 0;
	/**
	 * Grid rows are indexed 0 to 10 and columns 0 to 6 throughout; -1 marks an empty cell.
	 */
	protected int[][] grid;
	protected int[][] previousGrid;
	/**
	 * Filled elsewhere and copied into grid during the fade-out in paintScreen.
	 */
	protected int[][] nextGrid;
	protected int[][] cellLocks;
	public int[][] cellScores;
	protected int[][] cellMarks;
	protected int[][] layerMap;
	public int[][] cellTypes;
	public int[][] activeCells;
	public int[][] cellValues;
	SpriteSheet hintIcons;
	/**
	 * cells[0][10 + k] are the grid sprites, where k = (10 - row) * 7 + column, so row 0 uses 80
	 * to 86 and row 10 uses 10 to 16; cells[0][90] shows the next colour and cells[1][0] changes
	 * frame on failure.
	 */
	public Cell2[][] cells;
	public static Cell2[] menuCells;
	public static Cell2[] hudCells;
	public byte mode = 0;
	String scoreText = "0";
	byte nextState;
	public byte stateCode;
	boolean showBanner;
	byte bannerStep = 0;
	/**
	 * Counts 0 to 4 in tickTimer, so board.timeLeft drops once per five calls.
	 */
	public byte timerTicks;
	public boolean isFailed;
	public boolean gameOver;
	public boolean isSkipped;
	int patternIndex = -1;
	int patternLevel = 4;
	byte dropMode;
	public int randomCounter;
	public long elapsedTicks = 0L;
	public byte firstPassFlag;
	public byte subState;
	public boolean canFire;
	public byte fireDelay;
	/**
	 * Fade strength stepped by 25 between 0 and 250 during screen transitions.
	 */
	int fadeLevel = 0;
	public int boardTop = 46;
	/**
	 * Computed once from the initial boardTop; resetGame recomputes it because the initializer
	 * does not run again.
	 */
	public int boardTopPlus = boardTop + 3;
	public byte kind = 0;
	public int rotationStep = 3;
	public int animTimer;
	public int nextColor = -1;
	public int lastShot = -1;
	public int pieceX = 0;
	public int pieceY = 0;
	public byte aimState = 0;
	public int bubbleX = -5;
	public int bubbleY = 6;
	public int currentColor = -1;
	public int savedNextColor = -1;
	public int savedCurrentColor = -1;
	public int savedRowCount = -1;
	public int savedShots = -1;
	/**
	 * Holds 17 colour slots; -1 marks an unused slot, and resetGame and the fade-out both refill
	 * it with -1.
	 */
	public int[] colorBuffer = new int[17];
	public int bufferCount = 0;
	public int repeatCount = 0;
	public int sequenceIndex;
	/**
	 * Static, so the value is shared by every GameBoard; resetGame sets it back to 0.
	 */
	public static int bgIndex;
	public int tickCount = 0;
	public int fade;
	boolean isExiting;
	boolean isBonusReady;
	boolean waiting;
	byte pauseState;
	public byte waitTicks;
	public byte blinkTicks;
	boolean fired;
	public int animationStep = 0;
	public byte rowCount = 0;
	/**
	 * Static and shared; in mode 2 paintScreen lowers it towards 2 and resetGame restores 8.
	 */
	public static int dropInterval = 8;
	boolean endingStarted;
	public byte cycleState;
	boolean hasMoved;
	byte repeatState;
	public int[][] baseGrid;
	public int[] cellSlots;
	public int[] cellTimers;
	public int[] visited;
	public byte idleTicks;
	public boolean animating;
	boolean finished;
	boolean isCleared;
	public int[] cellStates;
	public byte pieceCount;
	public byte reserveCount;
	int moveLock;
	byte commandState;
	boolean isEventPending;
	String language;

  /**
   * Maps a few key codes to single-bit masks and returns 0 for any other code, so callers can OR
   * results together; for example key 21 gives 1 << 8 = 256 and key 18 gives 2.
   */
  public int bitForKey(int key) {
    int shift = 0;

    switch (key) {
      case 18:
        shift = 1;
        break;

      case 20:
        shift = 2;
        break;

      case 21:
        shift = 8;
        break;

      case 22:
        shift = 5;
        break;

      case 24:
        shift = 6;
        break;

      default:
        return 0;
    }

    return 1 << shift;
  }

  /**
   * With timerTicks counting 0 to 4, each fifth call either lowers board.timeLeft or, at zero,
   * checks for failure; from the 154 set in resetGame the fail check is reached after 155 steps,
   * that is 775 calls.
   */
  public void tickTimer() {
    // The countdown moves one step every fifth call
    if (timerTicks >= 4) {
      timerTicks = 0;
      // While time remains the call ends here, so the failure check below runs only once the clock
      // is already at zero.
      if (board.timeLeft > 0) {
        board.timeLeft--;
        return;
      }
      // Clamps the clock so it cannot go below zero on later calls.
      board.timeLeft = 0;
      // Failure needs an uncleared board, aimState 0 or 1 and no earlier failure; setting isFailed
      // first keeps the event from being queued again on later calls.
      if (!isBoardCleared() && (aimState == 0 || aimState == 1) && !isFailed) {
        isFailed = true;
        cells[1][0].setFrame(2);
        queueEvent(7, 30, 0, 0, 0, 0, 0);
        commandState = 0;
        return;
      }
    } else {
      timerTicks++;
    }
  }

  /**
   * Decides whether paintScreen draws the logo; modes 1 and 2 always show it, and any other mode
   * leaves showBanner as it was.
   */
  public void updateHintFlag() {
    if (mode == 0) {
      // In mode 0 the banner shows on levels up to 9, and screen state 18 at step 0 or 1 forces it
      // on regardless of level.
      if (level <= 9) {
        showBanner = true;
      } else {
        showBanner = false;
      }
      if (board.screenState == 18 && (board.screenStep == 0 || board.screenStep == 1)) {
        showBanner = true;
        return;
      }
    } else {
      if (mode == 1) {
        showBanner = true;
        return;
      }
      if (mode == 2) {
        showBanner = true;
      }
    }
  }

  /**
   * Puts the round back to its start: flags, counters, fades, Playfield statistics and the
   * per-cell buffers; mode, level and board.screenState must already be set because updateHintFlag
   * reads them partway through.
   */
  public void resetGame() {
    repeatState = 0;
    isSkipped = false;
    subState = 0;
    board.introStep = 0;
    fade = 0;
    cycleState = 0;
    firstPassFlag = 0;
    fireDelay = 25;
    canFire = false;
    endingStarted = false;
    finished = false;
    isFailed = false;
    gameOver = false;
    updateHintFlag();
    nextState = 0;
    isExiting = false;
    board.comboCount = 0;
    isBonusReady = false;
    tickCount = 0;
    board.multiplier = 1;
    isEventPending = false;
    commandState = 0;
    dropInterval = 8;
    GameBoard.bgIndex = 0;
    sequenceIndex = 0;
    blinkTicks = 0;
    board.bonusPoints = 0;
    board.bonusTimer = 0;
    randomCounter = 0;
    pauseState = 0;
    waiting = false;
    // Starting clock value that tickTimer counts down.
    board.timeLeft = 154;
    repeatCount = 0;
    board.dropCount = 0;
    board.poppedCount = 0;
    board.droppedCount = 0;
    board.chainCount = 0;
    board.bestChain = 0;
    board.streak = 0;
    hasMoved = false;
    board.score = 0L;
    board.bonus = 0;
    board.levelScore = 0;
    board.levelBonus = 0;
    board.shotsFired = 0;
    board.hits = 0;
    board.misses = 0;
    board.rowsAdded = 0;
    board.rowsCleared = 0;
    pieceCount = 0;
    reserveCount = 0;
    rotationStep = 3;
    bufferCount = 0;
    moveLock = 0;
    rowCount = 0;
    idleTicks = 0;
    isCleared = false;
    animating = false;
    animationStep = 0;
    dropMode = 0;
    // Runs before the loop below clears cellStates, cellSlots and visited.
    resetSlots();
    // Indexes cellSlots and visited with the length of cellStates, so those two arrays must be at
    // least as long.
    for (int i = 0; i < cellStates.length; i++) {
      cellStates[i] = 0;
      cellSlots[i] = 0;
      visited[i] = 0;
    }
    waitTicks = 0;
    board.phase = 0;
    bannerStep = 0;
    fired = false;
    animTimer = 0;
    nextColor = -1;
    pieceX = 0;
    pieceY = 0;
    aimState = 0;
    kind = 0;
    boardTop = 46;
    boardTopPlus = boardTop + 3;
    for (int i = 0; i < colorBuffer.length; i++) {
      // Clear any pending colors
      colorBuffer[i] = -1;
      // cellTimers is touched only in mode 2 and then needs at least 17 entries to match
      // colorBuffer.
      if (mode == 2) {
        cellTimers[i] = 0;
      }
    }
    // Resets to 0 although the field starts at 4, so row patterns after a reset come from the
    // lowest level table.
    patternLevel = 0;
    rowCount = 0;
  }
  
  /**
   * Builds the four collision boxes for grid position (x, y) from sprite slot index: each box is
   * filled from a sprite frame, moved by the cell's screen position and given a fixed size.
   */
  public void setupCell(int x, int y, int index) {
    int slot = index;
    
    // These new Cells are replaced a few lines later by the sprite boxes.
    board.hitBoxes[x][y] = new Cell();
    board.innerBoxes[x][y] = new Cell();
    board.midBoxes[x][y] = new Cell();
    board.coreBoxes[x][y] = new Cell();
    
    board.spriteHitBoxes[slot][0] = new Cell();
    board.spriteInnerBoxes[slot][0] = new Cell();
    board.spriteMidBoxes[slot][0] = new Cell();
    board.spriteCoreBoxes[slot][0] = new Cell();
    
    // Fill the boxes from the sprite's frames 12 to 15
    cells[0][10 + slot].attachBox(board.spriteHitBoxes[slot], 12);
    cells[0][10 + slot].attachBox(board.spriteInnerBoxes[slot], 13);
    cells[0][10 + slot].attachBox(board.spriteMidBoxes[slot], 14);
    cells[0][10 + slot].attachBox(board.spriteCoreBoxes[slot], 15);
    
    // Move the boxes to the cell's position and give them their sizes
    board.hitBoxes[x][y] = board.spriteHitBoxes[slot][0];
    board.hitBoxes[x][y].x += board.cellX[x][y];
    board.hitBoxes[x][y].y += board.cellY[x][y];
    // Sizes used: hit box 20 by 20, mid box 10 by 10, inner and core boxes 6 by 6.
    board.hitBoxes[x][y].width = 20;
    board.hitBoxes[x][y].height = 20;
    
    board.innerBoxes[x][y] = board.spriteInnerBoxes[slot][0];
    board.innerBoxes[x][y].x += board.cellX[x][y];
    board.innerBoxes[x][y].y += board.cellY[x][y];
    board.innerBoxes[x][y].width = 6;
    board.innerBoxes[x][y].height = 6;
    
    board.midBoxes[x][y] = board.spriteMidBoxes[slot][0];
    board.midBoxes[x][y].x += board.cellX[x][y];
    board.midBoxes[x][y].y += board.cellY[x][y];
    board.midBoxes[x][y].width = 10;
    board.midBoxes[x][y].height = 10;
    
    board.coreBoxes[x][y] = board.spriteCoreBoxes[slot][0];
    board.coreBoxes[x][y].x += board.cellX[x][y];
    board.coreBoxes[x][y].y += board.cellY[x][y];
    board.coreBoxes[x][y].width = 6;
    board.coreBoxes[x][y].height = 6;
  }
  
  /**
   * Shifts grid contents from higher row indexes to lower ones and fills the freed rows with new
   * cells: one row per call in mode 0, two rows in mode 2; other modes leave the grid untouched.
   */
  public void advanceRows() {
    // Move down the rows of bubbles 
    for (int i = 0; i < 11; i++) {
      for (int j = 0; j < 7; j++) {
        if (mode == 0) {
          if (i != 10) {
            // For i = 0, j = 0 this gives from = 63 and to = 70, that is sprites cells[0][73] and
            // cells[0][80], following the reversed row order of the sprite cells.
            int from = (11 - (i+1) -1) * 7 + j;  // Source position
            int to = (11 - i -1) * 7 + j;        // Destination position
            
            // Save current bubble state
            int temp = cells[0][10+from].getFrame();
            
            // Copy data from the row below
            grid[i][j] = grid[i+1][j];
            setCellState(i, j, 0);
            setCellState(i+1, j, 0);
            board.cellX[i][j] = board.cellX[i+1][j];
            
            // cellY is not copied, so each row keeps its own y and only the contents and x move.
            cells[0][10+to].setX(board.cellX[i][j]);
            cells[0][10+to].setY(board.cellY[i][j]);
            cells[0][10+to].setDepth(0);
            cells[0][10+to].setFrame(temp);
            setupCell(i, j, to);
            
            // Empty cells keep the empty state
            if (grid[i][j] == -1) {
              setCellState(i, j, -1);
            }
          }
          
          // Add new row at top
          if (i == 10) {
            cells[0][10+j].setFrame(9);
            int x = 52;
            // Alternate rows are shifted sideways: x starts at 52 when rowCount is even and 41
            // when it is odd.
            if (rowCount % 2 != 0) {
              x = 41;
            }
            // Each column adds 22 pixels, 20 for the cell and 2 for the gap; for rowCount odd and
            // j = 3 this gives 41 + 66 = 107.
            board.cellX[i][j] = (x + j * 20) + (j * 2);
            
            cells[0][10+j].setX(board.cellX[i][j]);
            cells[0][10+j].setY(board.cellY[i][j]);
            cells[0][10+j].setDepth(0);
            
            // The new row is filled with value 9, matching sprite frame 9 set above.
            grid[i][j] = 9;
            setCellState(i, j, 0);
            setupCell(i, j, j);
          }
          
          // Update grid value
          cellValues[i][j] = grid[i][j];
        }
        else if (mode == 2) {
          if (i != 10 && i != 9) {
            // Move bubbles down two rows
            int from = (11 - (i+2) - 1) * 7 + j;  // Source position
            int to = (11 - i - 1) * 7 + j;         // Destination position
            
            // Save current bubble state
            int temp = cells[0][10+from].getFrame();
            
            // Copy data from two rows below
            grid[i][j] = grid[i+2][j];
            baseGrid[i][j] = grid[i][j];
            setCellState(i+2, j, 0);
            
            // Value 4 marks a cell as inactive in activeCells; every other value, including -1,
            // counts as active.
            if (grid[i][j] != 4) {
              activeCells[i][j] = 1;
            } else {
              activeCells[i][j] = 0;
            }
            
            board.cellX[i][j] = board.cellX[i+2][j];
            
            cells[0][10+to].setX(board.cellX[i][j]);
            cells[0][10+to].setY(board.cellY[i][j]);
            cells[0][10+to].setDepth(0);
            cells[0][10+to].setFrame(temp);
            
            cellTypes[i][j] = cellTypes[i+2][j];
            
            // Empty cells keep the empty state
            if (grid[i][j] == -1) {
              setCellState(i, j, -1);
            }
            
            // Clear cell properties for the destination
            cellStates[to] = 0;
            cellSlots[to] = 0;
            
            setupCell(i, j, to);
          }
          
          // Add two new rows at top
          if (i == 10 || i == 9) {
            // Rows 10 and 9 map to sprite slots j and 7 + j.
            int slot = j + (7 * (11 - i - 1)); 
            
            // Pattern levels 0 to 3 pick one pattern index when j is 0, so every cell of that row
            // shares it; higher levels draw a new index for each cell.
            if (patternLevel <= 3) {
              // One pattern is picked for the whole row
              if (j == 0) {
                patternIndex = randomInRange(0, GameController.rowPatterns[patternLevel].length-1);
              }
              if (i == 10) { 
                cells[0][10+slot].setFrame(GameController.rowPatterns[patternLevel][patternIndex]);
              } else {
                cells[0][10+slot].setFrame(GameController.rowPatterns[patternLevel][patternIndex]);
              }
            } else {
              // A new pattern for every cell on higher levels
              patternIndex = randomInRange(0, (GameController.rowPatterns[patternLevel].length-1));
            }
            
            cells[0][10+slot].setFrame(GameController.rowPatterns[patternLevel][patternIndex]);
            
            int parity = rowCount % 2;
            cells[0][10+slot].setX(board.cellX[i][j]);
            cells[0][10+slot].setY(board.cellY[i][j]);
            cells[0][10+slot].setDepth(0);
            
            // The grid value equals the sprite frame chosen from the same pattern entry, keeping
            // the picture and the data in step.
            grid[i][j] = GameController.rowPatterns[patternLevel][patternIndex];
            baseGrid[i][j] = grid[i][j];
            setCellState(i, j, 0);
            activeCells[i][j] = 1;
            if (grid[i][j] != 4) {
              activeCells[i][j] = 1;
            } else {
              activeCells[i][j] = 0;
            }
            
            setupCell(i, j, j);
            cellStates[slot] = 0;
            cellSlots[slot] = 0;
            layerMap[i][j] = -1;
          }
          
          // Cap level progression
          if (patternLevel > 13) { 
            patternLevel = 13;
          }
          
          // Update values
          cellValues[i][j] = grid[i][j];
        }
      }
    }
  }
  
  /**
   * Draws one frame and advances the per-frame state; the order matters because board.paint and
   * board.update run after the play layers and before the overlays and fades, so the fades cover
   * everything drawn earlier.
   */
  public void paintScreen(Graphics g2) {
    // 1. Draw the play area layers
    paintBubbles(g2);
    paintCannon(g2);
    paintBoard(g2);
    drawFrame(g2);
    
    // 2. Process any animation scripts
    runScript();
    
    // 3. UI background
    paintBackground(g2);
    
    // 4. UI elements
    if (showBanner) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the logo's top-left corner sits at
      // (boardTop, 0).
      g2.drawImage(logo, boardTop, 0, 20); // Draw banner/logo
    }
    
    // 5. Draw the current bubble
    if (mode != 1) {
      // The current colour appears only once animTimer reaches 25 and a colour has been chosen;
      // the fade-out sets animTimer back to 0 so it is hidden again.
      if (animTimer >= 25 && currentColor != -1) {
        board.bubbleSprites.draw(g2, currentColor, bubbleX, bubbleY, 0);
      }
    } else {
      if (animTimer >= 25 && currentColor != -1) {
        board.bubbleSprites.draw(g2, currentColor, bubbleX, bubbleY, 0);
      }
    }
    
    // 6. Firing stays enabled until the delay has run out
    if (board.screenState == 9 && mode == 0 && canFire) {
      // From the 25 set in resetGame, one frame raises fireDelay to 26 and the next frame clears
      // canFire.
      if (fireDelay > 25) {
        canFire = false;
      } else {
        fireDelay++;
      }
    }
    
    // 7. Start dropping once enough steps have passed
    if (board.screenState == 9) {
      if (mode == 0) {
        // dropMode switches to 1 once animationStep reaches 9 in mode 0 or dropInterval in mode 2,
        // and stays 1 until resetGame sets it back to 0.
        if (animationStep == 9 && dropMode == 0) {
          dropMode = 1;
        }
      } else if (mode == 2 && animationStep == dropInterval && dropMode == 0) {
        dropMode = 1;
      }
    }
    
    // 8. Handle UI elements
    board.paint(g2);
    board.update();
    
    // 9. Help screen
    if (mode == 1 && firstPassFlag == 1) {
      board.panel.draw(g2, 0, 0, 0, 0);
      
      // Check language and display appropriate instruction text
      if (language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant")) {
        // Half the screen width centres the help text; the listed languages place it at 50 instead
        // of 140.
        board.drawText(g2, getString(218), getWidth() >> 1, 50, 5, 78, 17, 0, 2);
      } else {
        board.drawText(g2, getString(218), getWidth() >> 1, 140, 5, 78, 17, 0, 2);
      }
      
      // Icons beside the help lines
      if (language.equals("en")) {
        hintIcons.draw(g2, 36, 93, 105, 0);
        hintIcons.draw(g2, 37, 93, 120, 0);
        hintIcons.draw(g2, 38, 93, 135, 0);
      } else if (language.equals("bp")) {
        hintIcons.draw(g2, 36, 75, 120, 0);
        hintIcons.draw(g2, 37, 75, 135, 0);
        hintIcons.draw(g2, 38, 75, 150, 0);
      } else if (language.equals("el") || language.equals("ru") ||
                language.equals("zh-hans") || language.equals("zh-hant")) {
        hintIcons.draw(g2, 36, 75, 120, 0);
        hintIcons.draw(g2, 37, 75, 135, 0);
        hintIcons.draw(g2, 38, 75, 150, 0);
      } else {
        hintIcons.draw(g2, 36, 75, 105, 0);
        hintIcons.draw(g2, 37, 75, 120, 0);
        hintIcons.draw(g2, 38, 75, 135, 0);
      }
      
      // Point values for the chosen difficulty, placed per language
      if (language.equals("en")) {
        // Each line combines a value from the pointValues row for the current difficulty with a
        // string from getString, placed by language.
        board.drawText(g2, " - " + GameController.pointValues[difficulty][0] + getString(219), 104, 140 - board.textOffset, 5, 95, -1, 0, 2);
        board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(219), 104, 140 - board.textOffset, 5, 110, -1, 0, 2);
        board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(220), 104, 140 - board.textOffset, 5, 125, -1, 0, 2);
      } else if (language.equals("bp")) {
        board.drawText(g2, " - " + GameController.pointValues[difficulty][0] + getString(219), 89, 140 - board.textOffset, 5, 110, -1, 0, 2);
        board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(219), 89, 140 - board.textOffset, 5, 125, -1, 0, 2);
        board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(220), 89, 140 - board.textOffset, 5, 140, -1, 0, 2);
      } else {
        if (language.equals("el") || language.equals("ru") ||
            language.equals("zh-hans") || language.equals("zh-hant")) {
          board.drawText(g2, " - " + GameController.pointValues[difficulty][0] + getString(219), 89, 140 - board.textOffset, 5, 110, -1, 0, 2);
          board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(219), 89, 140 - board.textOffset, 5, 125, -1, 0, 2);
          board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(220), 89, 180 - board.textOffset, 5, 140, -1, 0, 2);
        } else {
          board.drawText(g2, " - " + GameController.pointValues[difficulty][0] + getString(219), 89, 140 - board.textOffset, 5, 95, -1, 0, 2);
          board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(219), 89, 140 - board.textOffset, 5, 110, -1, 0, 2);
          board.drawText(g2, " - " + GameController.pointValues[difficulty][1] + getString(220), 89, 140 - board.textOffset, 5, 125, -1, 0, 2);
        }
      }
    }
    
    // Level intro text
    if (mode == 0 && subState == 1) {
        board.panel.draw(g2, 0, 0, 0, 0);
        
        if (language.equals("en")) {
          board.drawText(g2, getString(221) + GameController.levelNames[level] + getString(222), 60, 140-board.textOffset, 5, 90, -1, 0, 2);
        } else if (language.equals("cz")) {
          board.drawText(g2, getString(221) + GameController.levelNames[level] + getString(222), 60, 140-board.textOffset, 5, 75, -1, 0, 2);
        } else if (language.equals("el") || language.equals("ru") ||
                  language.equals("zh-hans") || language.equals("zh-hant")) {
          board.drawText(g2, getString(221) + GameController.levelNamesLocal[level] + getString(222), 60, 140-board.textOffset, 5, 75, -1, 0, 2);
        } else {
          board.drawText(g2, getString(221) + GameController.levelNames[level] + getString(222), 60, 140-board.textOffset, 5, 75, -1, 0, 2);
        }
    }
    
    // 10. Cycle update while the cycle is in its second or third state
    if (mode == 2 && (cycleState == 2 || cycleState == 3)) {
      updateCycle();
    }
    
    // 11. Screen transitions
    if (nextState == 1) {
      // Fade-out effect
      g2.setColor(0);
      // Drawn before fadeLevel changes, so each frame shows the previous step's strength.
      fillFade(g2, 0, 0, getWidth(), getHeight(), fadeLevel);
      
      if (fadeLevel >= 250) {
        // Transition complete
        fadeLevel = 250;
        rowCount = 0;
        board.screenState = 18;
        stateCode = (byte)board.screenState;
      } else {
        fadeLevel += 25;
        
        // Swap in the next grid while the screen is dark
        if (fadeLevel == 225) {
          // The outgoing values are saved before the colours and rows are cleared, since they are
          // lost afterwards.
          board.savedLevelScore = board.levelScore;
          
          // Remember the current values
          savedNextColor = nextColor;
          savedCurrentColor = currentColor;
          savedRowCount = rowCount;
          savedShots = board.shotsFired;
          
          nextColor = -1;
          // The colour buffer is emptied before the two picks below, so they start from a clear
          // buffer.
          for (int i = 0; i < colorBuffer.length; i++) {
            colorBuffer[i] = -1;
          }
          
          // Get next bubble colors
          currentColor = pickNextColor();
          nextColor = pickNextColor();
          lastShot = nextColor;
          pieceX = 0;
          pieceY = 0;
          // The preview sprite uses frame 27 plus the colour number.
          cells[0][90].setFrame(27+nextColor);
          
          rowCount = 0;
          animTimer = 0;
          
          // Keep the current grid and clear it
          for (int i = 10; i >= 0; i--) {
            for (int j = 0; j < 7; j++) {
              previousGrid[i][j] = grid[i][j];
              grid[i][j] = -1;
            }
          }
          
          // Load the next grid
          for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 7; j++) {
              grid[i][j] = nextGrid[i][j];
              // Convert to reversed coordinates
              int index = (11 - i - 1) * 7 + j;
              
              // Frames match the grid value directly; an empty cell gets frame 8 and the -1 state.
              if (grid[i][j] != -1) {
                cells[0][10+index].setFrame(0+grid[i][j]);
                setCellState(i, j, 0);
              } else {
                cells[0][10+index].setFrame(8);
                setCellState(i, j, -1);
              }
              
              // Update bubble position
              int x = 41 + ((i % 2 != 0) ? 11 : 0);
              board.cellX[i][j] = (x + j * 20) + (j * 2);
              board.cellY[i][j] = (38 + i * 20) + (i * 1);
            }
          }
        }
      }
    }
    
    // 12. Screen entry transition
    if (nextState == 2) {
      // Fade-in effect
      if (fadeLevel > 0) {
        fadeLevel -= 25;
      } else {
        fadeLevel = 0;
        nextState = 0; // Transition complete
      }
      
      g2.setColor(0);
      fillFade(g2, 0, 0, getWidth(), getHeight(), fadeLevel);
    }
    
    // 13. Rows drop more often as time passes
    if (mode == 2) {
      // elapsedTicks counts only while dropInterval is above 2, and every 3000 counted frames
      // dropInterval falls by one, so going from 8 to the floor of 2 takes 18000 frames.
      if (dropInterval > 2) elapsedTicks += 1L;
      if (elapsedTicks % 3000L == 0L && dropInterval > 2) {
        elapsedTicks = 0L;
        dropInterval--;
      }
    }
  }
}
