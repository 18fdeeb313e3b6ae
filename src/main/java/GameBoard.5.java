/*
 * Runs the per-frame state machine that moves a piece into a board of 11 rows by 7 columns, lands
 * it in a cell and then sets up the next turn. drawFrame is called once per frame. aimState
 * selects the stage, and cells[0][90] is the moving piece, whose getElapsed timings gate each
 * stage. nextAction and settleColumn decide how the piece descends and where it stops. Landing
 * writes the piece value into grid, its screen position into board.slotX/slotY and its collision
 * shapes into board.cellShapesA to D, then sets aimState 7. Once updateHitWait returns false, the
 * aimState 7 block applies scoring, ending and bonus rules, resets per-turn fields and turns
 * currentColor into the next action.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds the board arrays and the per-turn state that drawFrame drives; cells[0] holds the board
 * slot sprites at indexes 10 to 86 and the moving piece at index 90.
 */
public class GameBoard extends BaseScreen implements GameController {

    public Assets panel;
    protected byte moveState = -1;
    public Counter cursor;
    public Counter hover;
    public int backgroundColor = 8135688;
    public Sprite[] items;
    /**
     * Shared game state: drawFrame reads levelType, subMode, score, targetScore and the count
     * fields from it, and writes slot coordinates and collision shapes into it.
     */
    GameState board;
    /**
     * Indexes counts for the mode 0 random-repeat cycle; that cycle only runs when this is above
     * 7.
     */
    public int level2;
    /**
     * Picks which row of sequences mode 1 plays; the value 2 also enables the roll for piece 12
     * once that row is used up.
     */
    public int mode2 = 0;
    /**
     * Board contents indexed [row][column]; -1 marks an empty cell and any other value is the
     * action of the piece placed there.
     */
    protected int[][] grid;
    protected int[][] cellFlags;
    protected int[][] altGrid;
    public int[][] cellStates2;
    protected int[][] cellLocks;
    protected int[][] cellMarks;
    /**
     * Mode 2 cell marks: 2 for a piece placed this turn, turned into 1 (value at most 7) or 0
     * (value above 7) by the end-of-turn scan, and -1 for empty cells.
     */
    public int[][] cellMarks2;
    /**
     * Copy of grid written by most landing stages.
     */
    public int[][] cellValues;
    Cursor cursorA;
    Cursor cursorB;
    /**
     * cells[0][90] is the moving piece, cells[0][10 + slot] are the board cells, and cells[1][0]
     * plays animation 2 when an ending starts.
     */
    public Cell2[][] cells;
    /**
     * Static sprite that shows the bonus animation (0 plus matchCount) or the pause animation 21
     * at the end of a turn.
     */
    public static Cell2 activeCell;
    public static Cell2[] pieceSprites;
    /**
     * How the next piece is chosen: 0 picks pickNextColor with an optional random repeat, 1 plays
     * a fixed sequence, and 2 uses chooseNextPiece.
     */
    public byte mode = 0;
    int frameCounter = 0;
    public boolean gameOver;
    public boolean isPaused;
    public boolean bonusReady;
    /**
     * Turn number, within the current random cycle, on which a piece is taken from randomPool.
     */
    public byte repeatCount = -1;
    byte dropMode;
    /**
     * Turns counted in the current random cycle; it goes back to 0 when it reaches counts[level2].
     */
    public int randomCounter;
    public int boardTop = 46;
    /**
     * Fields are set in declaration order, so this starts at 46 + 3 = 49; the end-of-turn reset
     * sets both values again.
     */
    public int boardTopPlus = boardTop + 3;
    /**
     * Its parity decides whether a bottom landing in levelType 9 goes through stage 4 or stage 5;
     * it is set to 0 each turn.
     */
    public byte kind = 0;
    public int rotationStep = 3;
    /**
     * The moving piece is drawn only while this is at least 25; it counts up to 31 and is set back
     * to 25 after every turn, so each new piece shows at once.
     */
    public int animTimer;
    /**
     * Value of the moving piece: the base animations 27, 59, 83, 108 and 132 are offset by it; 12
     * and 15 follow their own paths; -1 means there is no piece.
     */
    public int action = -1;
    public int lastShot = -1;
    /**
     * Screen position of the moving piece; a row maps to y = 38 + row * 21, with small upward
     * offsets per landing stage.
     */
    public int pieceX = 0;
    public int pieceY = 0;
    /**
     * Stage of the moving piece: 0 waits, 1 is entered after 700 ms, 2 slides right, 3 descends,
     * and 7 means it has landed and the turn can finish; all other values are intermediate landing
     * steps.
     */
    public byte aimState = 0;
    /**
     * Target column, 0 to 6; some landing stages move it one to the left or right before the piece
     * is written.
     */
    public byte column2 = -1;
    /**
     * Right edge where stage 2 stops sliding and the descent begins.
     */
    public int limitX;
    /**
     * Landing row; rows grow downward on screen, from 0 at y 38 to 10 at y 248.
     */
    public int row = 1;
    /**
     * Preview of the next piece; it becomes action when the turn ends and is then refilled.
     */
    public int currentColor = -1;
    public int cellIds = -1;
    public int nextColorC = -1;
    public int nextColorD = -1;
    public int[] colorBuffer = new int[17];
    public int bufferCount = 0;
    public int repeatCount2 = 0;
    /**
     * Position in sequences[mode2] for mode 1; it keeps counting past the end while the board is
     * not cleared.
     */
    public int sequenceIndex;
    int chosenIndex = -1;
    /**
     * Last result of nextAction; later stages read it to choose the row or shift the column.
     */
    byte lastType = -1;
    /**
     * Static counter raised once for each piece placed while mode is 1.
     */
    public static int bgIndex;
    /**
     * holdCount and cellCount keep the piece position while animation 168 plays in levelType 18
     * subMode 0, and stage 6 restores it.
     */
    public int holdCount;
    public int cellCount;
    /**
     * Cleared once the bonus or the pause slot is queued in a turn, so at most one of the two is
     * added per turn.
     */
    boolean canSpawn = true;
    /**
     * True while a mode 0 random cycle is in progress.
     */
    boolean waiting;
    byte repeatState;
    boolean canAdvance = true;
    public int[] randomPool;
    /**
     * Set when stage 2 hands over to stage 3, so that the first descent frame makes a single
     * 13-pixel step before nextAction is consulted.
     */
    boolean fired;
    /**
     * Grows by one for each landed piece in levelType 9, up to 10 in mode 0 and to maxIdle + 1 in
     * mode 2.
     */
    public int animationStep = 0;
    public byte rowParity = 0;
    public static int maxIdle = 8;


    /**
     * Makes sure the level-clear ending is started only once.
     */
    boolean endingStarted;
    /**
     * Mode 2 cycle flag: the value 5 either ends the game (when cycleCount is a multiple of 5) or
     * raises cycleCount and becomes 0.
     */
    public byte cycleState;
    boolean hasMoved2;
    /**
     * When this is 1 at the end of a turn, matchCount is kept instead of being added into
     * totalCount; it goes back to 0 every turn.
     */
    byte pendingSlot;
    public int[][] bestGrid;
    /**
     * cellSlots and cellTimers are indexed by slot = (10 - row) * 7 + column, covering 0 to 76.
     */
    public int[] cellSlots;
    public int[] cellTimers;
    public boolean animating;
    boolean bonusFlag;
    boolean finished;
    boolean cancelled;
    /**
     * columnHeights and columnTops are reset to -1 every turn; the reset loop uses the length of
     * columnHeights for both arrays.
     */
    public int[] columnHeights;
    public int[] columnTops;
    /**
     * startBonus runs only while this is 0; it is reset to 0 every turn.
     */
    int moveLock;
    byte commandState;
    boolean isEventPending;

    /**
     * Advances the moving piece by one frame and draws it. Each stage checks getElapsed on
     * cells[0][90], so the blocks below run in order within one call: a stage set early in the
     * frame can be handled later in the same frame once its time has passed.
     */
    public void drawFrame(Graphics graphics) {
        if(this.animTimer>=25){
            // getElapsed of cells[0][90] is the clock for every stage; stage 0 lasts 700 ms before
            // it becomes 1.
            if (this.aimState != 7  && this.cells[0][90].getElapsed() >= 700 && this.aimState == 0) {
                this.aimState = 1;
            }
            if (this.action >= 0 && this.aimState != 7) {
                this.cells[0][90].setX(this.pieceX);
                this.cells[0][90].setY(this.pieceY);
                this.cells[0][90].setPhase(0);
                this.cells[0][90].setFrame(this.frameCounter);
                // The piece is drawn where it was placed above; the dx/dy step only moves the
                // position that the next frame will use.
                this.pieceX += this.cells[0][90].getDx();
                this.pieceY += this.cells[0][90].getDy();
                // The glow shapes are attached in sprite indexes 12 to 15 and then shifted by the
                // piece position, which puts them in the same screen coordinates as the board's
                // cellShapesA used by the collision test in stage 3.
                this.cells[0][90].setSprites(this.board.glowA[0], 12);
                this.cells[0][90].setSprites(this.board.glowB[0], 13);
                this.cells[0][90].setSprites(this.board.glowC[0], 14);
                this.cells[0][90].setSprites(this.board.glowD[0], 15);
                this.board.glowA[0][0].x += this.pieceX;
                this.board.glowA[0][0].y += this.pieceY;
                this.board.glowB[0][0].x += this.pieceX;
                this.board.glowB[0][0].y += this.pieceY;
                this.board.glowC[0][0].x += this.pieceX;
                this.board.glowC[0][0].y += this.pieceY;
                this.board.glowD[0][0].x += this.pieceX;
                this.board.glowD[0][0].y += this.pieceY;
                this.cells[0][90].draw(graphics);
            }
        }
        // Stage 2 slides 11 pixels per frame after 470 ms. With pieceX 0 and limitX 44, it moves
        // on four frames (to 11, 22, 33, 44) and switches to stage 3 on the fifth, because 44 is
        // not below 44.
        if (this.aimState == 2 && this.cells[0][90].getElapsed() >= 470) {
            if (this.pieceX < this.limitX) {
                this.pieceX += 11;
            }else{
                this.aimState=3;
                fired = true;
            }
        }
        if (this.aimState == 3) {
            // A result of -1 lets nextAction decide how the piece falls. Any other result is taken
            // as the landing row in the else branch.
            if (settleColumn(this.column2) == -1) {
                if(fired){
                    this.pieceY += 13;
                    fired=false;
                }else{
                    // Kept in lastType because stages 10, 11, 13, 14 and the landing group for
                    // stages 21 to 73 read it to choose the row or shift the column.
                    byte hitType = nextAction();
                    this.lastType = hitType;
                    // Once the game has finished, nothing else in this frame runs.
                    if(finished) return;
                    // Plain falls step down 21 pixels per frame, one cell of 20 plus 1 spacing.
                    // With a screen 320 pixels high, stepping stops when pieceY reaches 320 - 71 =
                    // 249, and the piece lands on row 10.
                    if(hitType == 10 || hitType == 0 || hitType == 2 || hitType == 8 || hitType == 16){
                        if (this.pieceY < getHeight() - 48 - 20 - 3){
                            this.pieceY+=21;
                        }
                        else {
                            // In levelType 9 an odd kind lands 2 pixels higher through stage 4,
                            // which goes on to stage 6; otherwise the piece goes through stage 5
                            // to stage 8.
                            if (this.board.levelType==9) {
                                if (kind%2 == 0) {
                                    this.aimState = 5;
                                    this.row = 10;
                                    // For row 10 this gives 38 + 200 + 10 = 248.
                                    this.pieceY = 38 + this.row * 20 + this.row * 1;
                                }
                                else {
                                    this.aimState = 4;
                                    this.row = 10;
                                    this.pieceY = 38 + this.row * 20 + this.row * 1 - 2;
                                }
                            }
                            else {
                                this.aimState = 5;
                                this.row = 10;
                                this.pieceY = 38 + this.row * 20 + this.row * 1;
                            }
                        }
                    }else if(action == 12 || action == 15){
                        if(action == 12){
                            this.aimState = 6;
                            this.cells[0][90].setAnimation(158);
                        }else if(action == 15){
                            this.aimState = 5;
                            this.cells[0][90].setAnimation(157);
                            sendKey(8);
                        }
                    }else if (hitType == 4 || hitType == 12 || hitType == 20) {
                        this.cells[0][90].setAnimation(83 + this.action);
                        this.aimState = 13;
                    }
                    else if (hitType == 3 || hitType == 11 || hitType == 26) {
                        this.cells[0][90].setAnimation(59 + this.action);
                        this.aimState = 14;
                    }
                    else if (hitType == 27) {
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState = 20;
                    }

                    else if (hitType == 42) {
                        this.row=0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState = 43;
                    }
                    else if (hitType == 31) {
                        this.row=0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState = 33;
                    }

                    else if (hitType == 35) {
                        this.row=0;
                        this.cells[0][90].setAnimation(108 + this.action);
                        this.aimState = 36;
                    }
                    else if (hitType == 37) {
                        this.row=0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=38;
                    }

                    else if (hitType == 28 || hitType == 50) {
                        row =0;
                        this.aimState=22;
                    }


                    else if (hitType == 50) {
                        row =0;
                        this.aimState=22;
                    }
                    else if (hitType == 52) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=52;
                    }
                    else if (hitType == 56) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=56;
                    }
                    else if (hitType == 53) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=56;
                    }

                    else if (hitType == 60) {
                        row =0;
                        this.aimState=60;
                    }
                    else if (hitType == 62) {
                        row =0;
                        this.aimState=62;
                    }
                    else if (hitType == 63) {
                        row =0;
                        this.cells[0][90].setAnimation(59 + this.action);
                        this.aimState=64;
                    }
                    else if (hitType == 66) {
                        row =0;
                        this.aimState=66;
                    }
                    else if (hitType == 68) {
                        row =0;
                        this.aimState=68;
                    }
                    else if (hitType == 71) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=72;
                    }
                    else if (hitType == 73) {
                        row =0;
                        this.cells[0][90].setAnimation(59 + this.action);
                        this.aimState=74;
                    }
                    else if (hitType == 105) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=105;
                    }

                    else if (hitType == 80) {
                        row =0;
                        this.aimState=81;
                    }
                    else if (hitType == 91) {
                        row =0;
                        this.aimState=91;
                    }
                    else if (hitType == 85) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=85;
                    }
                    else if (hitType == 87) {
                        row =0;
                        this.cells[0][90].setAnimation(59 + this.action);
                        this.aimState=87;
                    }
                    else if (hitType == 95) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=95;
                    }

                    else if (hitType == 39) {
                        row =0;
                        this.aimState=40;
                    }
                    else if (hitType == 30) {
                        row =0;
                        this.aimState=30;
                    }
                    else if (hitType == 29) {
                        row =0;
                        this.cells[0][90].setAnimation(59 + this.action);
                        this.aimState=29;
                    }

                    else if (hitType == 46) {
                        row =0;
                        this.cells[0][90].setAnimation(59 + this.action);
                        this.aimState=47;
                    }

                    else if (hitType == 97) {
                        row =0;
                        this.aimState=97;
                    }
                    else if (hitType == 99) {
                        row =0;
                        this.aimState=99;
                    }

                    else if (hitType == 110) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=110;
                    }
                    else if (hitType == 120) {
                        row =0;
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState=120;
                    }
                    else if (hitType == 6 || hitType == 14 || hitType == 24) {
                        this.cells[0][90].setAnimation(132 + this.action);
                        this.aimState = 9;
                    }
                    else if (hitType == 7 || hitType == 15) {
                        this.cells[0][90].setAnimation(108 + this.action);
                        this.aimState = 11;
                    }
                    else if (hitType == 125) {
                        this.cells[0][90].setAnimation(59 + this.action);
                        this.aimState = 125;
                    } else if(hitType == 17 || hitType == 18 || hitType == 21){
                        if(this.column2 == 0){
                            this.cells[0][90].setAnimation(108 + this.action);
                            this.aimState = 11;
                        } else if(this.column2== 6){
                            this.cells[0][90].setAnimation(132 + this.action);
                            this.aimState = 9;
                        } else{
                            this.cells[0][90].setAnimation(132 + this.action);
                            this.aimState = 9;
                        }
                    } else if(hitType == 1 || hitType == 5 || hitType == 13 ||  hitType == 22 ||  hitType == 23 || hitType == 25 || hitType ==  45 ){
                        if(!finished){
                            finished = true;
                            cells[1][0].setAnimation(2);
                            addSlot(7, 30, 0, 0, 0, 0, 0);
                            commandState = 0;
                            board.onGameEnd();
                            return;
                        }
                    } else if(hitType == 12 || hitType == 15){
                        if(!finished){
                            finished = true;
                            cells[1][0].setAnimation(2);
                            addSlot(7, 30, 0, 0, 0, 0, 0);
                            commandState = 0;
                            board.onGameEnd();
                            return;
                        }
                    }
                }
            }else{
                if(rowParity % 2 != 0){
                    if(settleColumn(this.column2) % 2 != 0){

                    }
                } else if (settleColumn(this.column2) % 2 == 0) {

                }
                // settleColumn gave a landing row. If the glow shape touches a filled shape in the
                // row below, on the same column or a diagonal one (column bounds 0 to 6 are
                // checked), the piece stops 2 pixels higher in stage 4. Otherwise it drops flush
                // through stage 5.
                this.row = settleColumn(this.column2);
                if (((this.column2 > 0 && this.board.glowC[0][0].collidesWith(this.board.cellShapesA[this.row + 1][this.column2 - 1])) || this.board.glowC[0][0].collidesWith(this.board.cellShapesA[this.row + 1][this.column2]) || (this.column2 < 6 && this.board.glowC[0][0].collidesWith(this.board.cellShapesA[this.row + 1][this.column2 + 1])))) {
                    this.aimState = 4;
                    // For row 4 this gives 38 + 80 + 4 - 2 = 120; stage 5 would use 122.
                    this.pieceY = 38 + this.row * 20 + this.row * 1 - 2;
                } else {
                    this.aimState = 5;
                    this.pieceY = 38 + this.row * 20 + this.row * 1;
                }
            }
        }
        // Stage 4 moves on once dropPiece returns true. In levelType 18 subMode 0 the position is
        // saved and animation 168 starts, and stage 6 restores the position after 680 ms.
        if (this.aimState == 4 && this.dropPiece()) {
            if(action == 15 || action == 12){

            } else{
                this.aimState = 6;

                if (this.board.levelType==18 && this.board.subMode == 0){
                    holdCount = pieceX;
                    cellCount = pieceY;
                    cells[0][90].setAnimation(168);
                    aimState = 6;
                }
            }

        }
        // Stage 5 leads to stage 8, the only landing that installs the ring collision shapes.
        if (this.aimState == 5 && this.dropPiece()) {
            this.aimState = 8;
        }
        // Stage 9 moves the piece one column left after 160 ms, switches to animation 59 plus
        // action and pins row 0; stage 10 then writes it.
        if (this.aimState == 9 && this.cells[0][90].getElapsed() >= 160) {
            this.cells[0][90].setAnimation(59 + this.action);
            column2--;
            this.aimState = 10;
            this.row = 0;
        }
        // Shared landing for this group after 320 ms. Row is forced to 0, so cellIndex is 70 +
        // column2 and the board sprite is cells[0][80 + column2]. The four collision shapes become
        // new Cell objects rather than the ring shapes that stage 8 uses.
        if ((this.aimState == 111 || this.aimState == 47 || this.aimState == 34 || this.aimState == 37 || this.aimState == 53 || this.aimState == 75 || this.aimState == 100 || this.aimState == 63 || this.aimState == 56 || this.aimState == 29 || this.aimState == 106 || this.aimState == 121 || this.aimState == 55 || this.aimState == 44 || this.aimState == 41 || this.aimState == 96) && this.cells[0][90].getElapsed() >= 320) {
            this.row = 0;
            this.grid[row][this.column2] = this.action;
            this.board.slotX[row][this.column2] = this.pieceX;
            // The y offset depends on the stage: 1 pixel for 47, 29, 56, 100, 63 and 41, 5 pixels
            // for 75, and 3 for the rest.
            if (this.aimState  == 47 || this.aimState  == 29 || this.aimState  == 56 || this.aimState  == 100 || this.aimState  == 63 || this.aimState == 41 ){
                this.board.slotY[row][this.column2] = this.pieceY - 1;}
            else if (this.aimState  == 75 ){
                this.board.slotY[row][this.column2] = this.pieceY - 5;}
            else {
                this.board.slotY[row][this.column2] = this.pieceY - 3;}

            // Row 10 maps to slots 0 to 6 and row 0 to slots 70 to 76; for example row 3, column 2
            // gives (10 - 3) * 7 + 2 = 51, which is sprite cells[0][61].
            int cellIndex = (10 - row)* 7 + this.column2;
            setCellState(row, this.column2, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.action);
            this.board.cellShapesA[row][this.column2] = new Cell();
            this.board.cellShapesB[row][this.column2] = new Cell();
            this.board.cellShapesC[row][this.column2] = new Cell();
            this.board.cellShapesD[row][this.column2] = new Cell();

            this.aimState = 7;
        }

        // Second landing group: stages 87, 98, 64, 82 and 92 first move one column left, and
        // stages 64, 82, 92 and 125 force row 0. Stage 86 keeps the row set by stage 85, which is
        // 0.
        if ((this.aimState == 86 || this.aimState == 87 || this.aimState == 98 || this.aimState == 64 || this.aimState == 82 || this.aimState == 92 || this.aimState == 125) && this.cells[0][90].getElapsed() >= 320) {
            if(this.aimState  == 87 || this.aimState  == 98 || this.aimState  == 64 || this.aimState == 82 || this.aimState  == 92){
                this.column2--;}
            if(this.aimState  == 64 || this.aimState == 82 || this.aimState  == 92 || this.aimState  == 125){
                row = 0;}
            this.grid[row][this.column2] = this.action;
            this.board.slotX[row][this.column2] = this.pieceX;
            if (this.aimState  == 98 ){
                this.board.slotY[row][this.column2] = this.pieceY - 1;}
            else if (this.aimState  == 64 || this.aimState == 82 || this.aimState  == 92 || this.aimState  == 125){
                this.board.slotY[row][this.column2] = this.pieceY - 1;}
            else {
                this.board.slotY[row][this.column2] = this.pieceY - 3;}

            int cellIndex = (10 - row)* 7 + this.column2;
            setCellState(row, this.column2, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.action);
            this.board.cellShapesA[row][this.column2] = new Cell();
            this.board.cellShapesB[row][this.column2] = new Cell();
            this.board.cellShapesC[row][this.column2] = new Cell();
            this.board.cellShapesD[row][this.column2] = new Cell();

            this.aimState = 7;
        }

        // Stage 43 moves on only with an even rowParity; with an odd rowParity it stays in 43 this
        // frame.
        if (this.aimState == 43 && this.cells[0][90].getElapsed() >= 160) {
            if(rowParity % 2 == 0){
                this.column2--;
                this.cells[0][90].setAnimation(59 + this.action);
                this.aimState = 44;
                this.row = 0;
            } else if(rowParity % 2 != 0){

            }
        }

        // Each of these 160 ms steps switches to animation 59 plus action, pins row 0 and, for
        // every stage except 54, moves one column left. They then hand over to a 320 ms landing
        // stage: 54 to 55, 105 to 106, 120 to 121, 95 to 96, 85 to 86, 33 to 34, and below, 52 to
        // 53 and 74 to 75.
        if (this.aimState == 54 && this.cells[0][90].getElapsed() >= 160) {
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 55;
            this.row = 0;
        }

        if (this.aimState == 105 && this.cells[0][90].getElapsed() >= 160) {
            this.column2--;
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 106;
            this.row = 0;
        }

        if (this.aimState == 120 && this.cells[0][90].getElapsed() >= 160) {
            this.column2--;
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 121;
            this.row = 0;
        }

        if (this.aimState == 95 && this.cells[0][90].getElapsed() >= 160) {
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 96;
            this.row = 0;
            this.column2--;
        }

        if (this.aimState == 85 && this.cells[0][90].getElapsed() >= 160) {
            this.column2--;
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 86;
            this.row = 0;
        }

        if (this.aimState == 33 && this.cells[0][90].getElapsed() >= 160) {
            this.row=0;
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 34;
            this.column2--;
        }

        // Third landing group: stage 31 moves one column right, and a last nextAction result of 50
        // moves one column left. The y offset is 3 pixels for 73, 57, 39 and 28, and 1 pixel
        // otherwise.
        if ((this.aimState == 61 || this.aimState == 67 || this.aimState == 69 || this.aimState == 73 || this.aimState == 57 || this.aimState == 39 || this.aimState == 28 || this.aimState == 31 || this.aimState == 21) && this.cells[0][90].getElapsed() >= 320) {
            this.row = 0;
            if (this.aimState == 31){
                this.column2++;}
            if (this.lastType == 50){
                this.column2--;}
            this.grid[row][this.column2] = this.action;
            this.board.slotX[row][this.column2] = this.pieceX;
            if (this.aimState == 73 || this.aimState == 57 || this.aimState == 39 || this.aimState == 28){
                this.board.slotY[row][this.column2] = this.pieceY - 3;
            } else {
                this.board.slotY[row][this.column2] = this.pieceY -1;
            }
            int cellIndex = (10 - row)* 7 + this.column2;
            setCellState(row, this.column2, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.action);
            this.board.cellShapesA[row][this.column2] = new Cell();
            this.board.cellShapesB[row][this.column2] = new Cell();
            this.board.cellShapesC[row][this.column2] = new Cell();
            this.board.cellShapesD[row][this.column2] = new Cell();

            this.aimState = 7;
        }

        if (this.aimState == 52 && this.cells[0][90].getElapsed() >= 160) {
            this.row=0;
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 53;
            this.column2--;
        }

        if (this.aimState == 74 && this.cells[0][90].getElapsed() >= 160) {
            this.row=0;
            this.cells[0][90].setAnimation(59 + this.action);
            this.aimState = 75;
            this.column2--;
        }

        // Stage 10 lands on row 0 when lastType is 18, 6, 17, 24 or 14; otherwise it lands on row
        // 1 and switches to animation 59 plus action. For example, hitType 6 passes through stage
        // 9 and lands at row 0, one column left of where it started.
        if (this.aimState == 10 && this.cells[0][90].getElapsed() >= 320) {
            if (this.lastType == 18 || this.lastType == 6 || this.lastType == 17 || this.lastType == 24 || this.lastType == 14) {
                this.row = 0;
            }
            else {
                this.row = 1;
                this.cells[0][90].setAnimation(59 + this.action);
            }
            this.grid[row][this.column2] = this.action;
            this.board.slotX[row][this.column2] = this.pieceX;
            this.board.slotY[row][this.column2] = this.pieceY - 3;
            int cellIndex = (10 - row)* 7 + this.column2;
            setCellState(row, this.column2, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.action);
            this.board.cellShapesA[row][this.column2] = new Cell();
            this.board.cellShapesB[row][this.column2] = new Cell();
            this.board.cellShapesC[row][this.column2] = new Cell();
            this.board.cellShapesD[row][this.column2] = new Cell();
            this.aimState = 7;
            // In mode 1 each placement raises the static bgIndex. In mode 2 the cell is marked 2
            // and copied into bestGrid, and the end-of-turn scan then resolves the mark.
            if (this.mode == 1){
                this.bgIndex++;
            }
            this.cellValues[row][this.column2] = this.grid[row][this.column2];
            if (this.mode == 2) {
                this.cellMarks2[row][this.column2] = 2;
                this.bestGrid[row][this.column2] = this.grid[row][this.column2];
            }

        }
        // Stage 11 moves one column right unless the last result was 20, then waits in stage 12.
        if (this.aimState == 11 && this.cells[0][90].getElapsed() >= 160) {
            this.cells[0][90].setAnimation(83 + this.action);
            if (this.lastType != 20){
                this.column2++;}
            this.aimState = 12;
        }
        // Stage 12 writes the piece at row 0 with a 2-pixel y offset, 320 ms after the animation
        // change.
        if (this.aimState == 12) {
            if (this.cells[0][90].getElapsed() >= 320) {
                this.row = 0;
                this.cells[0][90].setAnimation(83 + this.action);
                this.grid[row][this.column2] = this.action;
                this.cellValues[row][this.column2] = this.grid[row][this.column2];
                this.board.slotX[row][this.column2] = this.pieceX;
                this.board.slotY[row][this.column2] = this.pieceY - 2;
                int cellIndex = (10 - row)* 7 + this.column2;
                setCellState(row, this.column2, 0);
                this.cells[0][10 + cellIndex].setAnimation(this.action);
                this.board.cellShapesA[row][this.column2] = new Cell();
                this.board.cellShapesB[row][this.column2] = new Cell();
                this.board.cellShapesC[row][this.column2] = new Cell();
                this.board.cellShapesD[row][this.column2] = new Cell();
                this.aimState = 7;
                if (this.mode == 1){
                    this.bgIndex++;
                }
                if (this.mode == 2) {
                    this.cellMarks2[row][this.column2] = 2;
                    this.bestGrid[row][this.column2] = this.grid[row][this.column2];
                }
            }
        }
        else if (this.aimState == 13) {
            if (this.cells[0][90].getElapsed() >= 320) {
                this.row = 0;
                if (this.lastType != 20){
                    this.column2++;}
                this.cells[0][90].setAnimation(83 + this.action);
                this.grid[row][this.column2] = this.action;
                this.cellValues[row][this.column2] = this.grid[row][this.column2];
                this.board.slotX[row][this.column2] = this.pieceX;
                this.board.slotY[row][this.column2] = this.pieceY - 1;
                int cellIndex = (10 - row)* 7 + this.column2;
                setCellState(row, this.column2, 0);
                this.cells[0][10 + cellIndex].setAnimation(this.action);
                this.board.cellShapesA[row][this.column2] = new Cell();
                this.board.cellShapesB[row][this.column2] = new Cell();
                this.board.cellShapesC[row][this.column2] = new Cell();
                this.board.cellShapesD[row][this.column2] = new Cell();
                this.aimState = 7;
                if (this.mode == 1) {
                    this.bgIndex++;
                }
                if (this.mode == 2) {
                    this.cellMarks2[row][this.column2] = 2;
                    this.bestGrid[row][this.column2] = this.grid[row][this.column2];
                }
            }
        }
        else if (this.aimState == 14 && this.cells[0][90].getElapsed() >= 320) {
            if (this.lastType != 3) {
                this.row = 1;
                this.column2--;
            }
            else {
                this.row = 0;
            }
            this.cells[0][90].setAnimation(59 + this.action);
            this.grid[row][this.column2] = this.action;
            this.cellValues[row][this.column2] = this.grid[row][this.column2];
            this.board.slotX[row][this.column2] = this.pieceX;
            this.board.slotY[row][this.column2] = this.pieceY - 1;
            int cellIndex = (10 - row)* 7 + this.column2;
            setCellState(row, this.column2, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.action);
            this.board.cellShapesA[row][this.column2] = new Cell();
            this.board.cellShapesB[row][this.column2] = new Cell();
            this.board.cellShapesC[row][this.column2] = new Cell();
            this.board.cellShapesD[row][this.column2] = new Cell();
            this.aimState = 7;
            if (this.mode == 1) {
                this.bgIndex++;
            }
            if (this.mode == 2) {
                this.cellMarks2[row][this.column2] = 2;
                this.bestGrid[row][this.column2] = this.grid[row][this.column2];
            }
        }

        // Stage 6 waits out the long special animations: 157 for piece 15 takes 1420 ms and 158
        // for piece 12 takes 770 ms, and each then ends the turn.
        if(this.aimState == 6){
            if((action == 15 && cells[0][90].getAnimation() == 157) || (action == 12 && cells[0][90].getAnimation() == 158)){
                if(action == 15 && cells[0][90].getElapsed() >= 1420){
                    this.aimState = 7;
                    if (this.mode == 1){
                        this.bgIndex++;
                    }
                }

                if(action == 12 && cells[0][90].getElapsed() >= 770){
                    this.aimState = 7;
                    if (this.mode == 1){
                        this.bgIndex++;
                    }
                }
            }else if((action == 15 && cells[0][90].getAnimation() == 15 && cells[0][90].getAnimation() != 157) || (action == 12 && cells[0][90].getAnimation() == 12 && cells[0][90].getAnimation() != 158))	{
                if(action == 15){
                    cells[0][90].setAnimation(157);
                    sendKey(8);
                }else{
                    cells[0][90].setAnimation(158);
                }
            }

            // Plain pieces 0 to 7 in levelType 18 subMode 0: after 680 ms of animation 168, the
            // saved position is restored and animation 178 starts. The stage ends only on a frame
            // where getElapsed returns exactly 1280.
            if (this.board.levelType==18 && this.board.subMode == 0 && action >= 0 && action <= 7){
                if (this.cells[0][90].getAnimation() == 168 && this.cells[0][90].getElapsed() >= 680 ){
                    this.pieceX = holdCount;
                    this.pieceY = cellCount;
                    cells[0][90].setAnimation(178);
                }
                if (this.cells[0][90].getElapsed() == 1280){
                    this.aimState = 7;
                }

            }
            // Piece 15 starts the bonus once its animation reports state 10, as long as moveLock
            // is still 0 this turn.
            if(action == 15 && this.cells[0][90].getState() == 10) {
                if(moveLock == 0){
                    startBonus();
                }
            } else if(action != 15 && action != 12 &&  (board.levelType==9 || (board.levelType==18 && this.board.subMode == 1)) && this.cells[0][90].getElapsed() >= 160) {
                cells[0][90].setElapsed(0);
                this.grid[row][this.column2] = this.action;
                this.cellValues[row][this.column2] = this.grid[row][this.column2];
                this.board.slotX[row][this.column2] = this.pieceX;
                this.board.slotY[row][this.column2] = this.pieceY;
                int cellIndex = (10 - row)* 7 + this.column2;
                setCellState(row, this.column2, 0);
                this.cells[0][10 + cellIndex].setAnimation(this.action);
                this.board.cellShapesA[row][this.column2] = new Cell();
                this.board.cellShapesB[row][this.column2] = new Cell();
                this.board.cellShapesC[row][this.column2] = new Cell();
                this.board.cellShapesD[row][this.column2] = new Cell();
                this.aimState = 7;
                if (this.mode == 1) {
                    this.bgIndex++;
                }
                if (this.mode == 2) {
                    this.cellMarks2[row][this.column2] = 2;
                    this.bestGrid[row][this.column2] = this.grid[row][this.column2];
                }
            }
        }

        // Stage 8 writes the piece at its current row and column, at the exact piece position.
        if (this.aimState == 8) {
            this.grid[row][this.column2] = this.action;
            this.cellValues[row][this.column2] = this.grid[row][this.column2];
            this.board.slotX[row][this.column2] = this.pieceX;
            this.board.slotY[row][this.column2] = this.pieceY;
            int cellIndex = (10 - row)* 7 + this.column2;
            setCellState(row, this.column2, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.action);
            this.board.cellShapesA[row][this.column2] = new Cell();
            this.board.cellShapesB[row][this.column2] = new Cell();
            this.board.cellShapesC[row][this.column2] = new Cell();
            this.board.cellShapesD[row][this.column2] = new Cell();
            // The ring shapes in sprite indexes 12 to 15 of the slot sprite are moved to the
            // slot's screen position and stored as the cell's collision shapes. The collision test
            // in stage 3 then sees this cell as filled.
            this.cells[0][10 + cellIndex].setSprites(this.board.ringA[cellIndex], 12);
            this.cells[0][10 + cellIndex].setSprites(this.board.ringB[cellIndex], 13);
            this.cells[0][10 + cellIndex].setSprites(this.board.ringC[cellIndex], 14);
            this.cells[0][10 + cellIndex].setSprites(this.board.ringD[cellIndex], 15);
            this.board.cellShapesA[row][this.column2] = this.board.ringA[cellIndex][0];
            this.board.cellShapesA[row][this.column2].x += this.board.slotX[row][this.column2];
            this.board.cellShapesA[row][this.column2].y += this.board.slotY[row][this.column2];
            this.board.cellShapesB[row][this.column2] = this.board.ringB[cellIndex][0];
            this.board.cellShapesB[row][this.column2].x += this.board.slotX[row][this.column2];
            this.board.cellShapesB[row][this.column2].y += this.board.slotY[row][this.column2];
            this.board.cellShapesC[row][this.column2] = this.board.ringC[cellIndex][0];
            this.board.cellShapesC[row][this.column2].x += this.board.slotX[row][this.column2];
            this.board.cellShapesC[row][this.column2].y += this.board.slotY[row][this.column2];
            this.board.cellShapesD[row][this.column2] = this.board.ringD[cellIndex][0];
            this.board.cellShapesD[row][this.column2].x += this.board.slotX[row][this.column2];
            this.board.cellShapesD[row][this.column2].y += this.board.slotY[row][this.column2];
            this.aimState = 7;
            if (this.mode == 1) {
                this.bgIndex++;
            }
            if (this.mode == 2) {
                this.cellMarks2[row][this.column2] = 2;
                this.bestGrid[row][this.column2] = this.grid[row][this.column2];
            }
        }


        // Counts up to 31 and stays there, so the draw gate at 25 stays open until the next turn
        // sets it back to 25.
        if (this.animTimer <= 30) {
            this.animTimer++;
        }
        // The piece has settled: update the board state and pick the next piece
        if (!this.updateHitWait() && this.aimState == 7) {
            // This block runs once for each landed piece, because aimState is set back to 0 at its
            // end. The row, pause and bonus flags start every turn cleared.
            this.row = 1;
            this.isEventPending = false;
            this.isPaused = false;
            this.bonusReady = false;
            // Mode 2 scan over every slot: timers at 100 go back to 0, and empty cells get mark
            // -1. Only cells marked 2 are resolved: for example, a piece 9 placed at row 2, column
            // 3 (slot 59) gets mark 0, its cellSlots entry is cleared and its value is copied into
            // bestGrid.
            if (this.mode == 2) {
                for (int r = 10; r >= 0; --r) {
                    for (int c = 0; c < 7; ++c) {
                        int slot = (10 - r)*7 + c;
                        if (this.cellTimers[slot] == 100) {
                            this.cellTimers[slot] = 0;
                        }
                        if (this.grid[r][c] == -1) {
                            this.cellMarks2[r][c] = -1;
                            continue;
                        }
                        if (this.cellMarks2[r][c] != 2) continue;
                        if (this.grid[r][c] == -1) {
                            this.cellMarks2[r][c] = -1;
                        } else {
                            if (this.grid[r][c] <= 7) {
                                this.cellMarks2[r][c] = 1;
                            } else {
                                this.cellMarks2[r][c] = 0;
                            }
                            this.cellSlots[slot] = 0;
                            this.setCellState(r, c, 0);
                        }
                        this.bestGrid[r][c] = this.grid[r][c];
                    }
                }
                // With cycleState 5, a cycleCount of 10 turns the state into 1, which ends the
                // game below. A cycleCount of 7 becomes 8 and the state goes back to 0.
                if (this.board.cycleCount % 5 == 0 && this.cycleState == 5) {
                    this.cycleState = 1;
                }
                if (this.cycleState == 5) {
                    ++this.board.cycleCount;
                    this.cycleState = (byte) 0;
                }
                // isEventPending was cleared at the start of this block, so only cycleState
                // decides here.
                if (this.cycleState == 1 && !this.isEventPending) {
                    this.gameOver = true;
                    this.cells[1][0].setAnimation(2);
                    this.commandState = (byte) 0;
                    this.addSlot(7, 30, 0, 0, 0, 0, 0);
                }
            }
            // In levelType 18 subMode 1 each landing adds 500 points unless bonusFlag is set; the
            // flag is then cleared, so it only skips one award.
            if (this.board.levelType==18 && this.board.subMode == 1) {
                if (!this.bonusFlag) {
                    GameState gameState = this.board;
                    gameState.score+= 500;
                }
                if (this.bonusFlag) {
                    this.bonusFlag = false;
                }
            }
            // matchCount is added into totalCount through appendCount and zeroed, except on turns
            // where pendingSlot is 1.
            if (this.pendingSlot != 1) {
                this.board.totalCount = this.appendCount(this.board.totalCount, this.board.matchCount);
                this.board.matchCount = 0;
            }
            this.pendingSlot = (byte) 0;
            this.canAdvance = true;
            this.canSpawn = true;
            if (this.board.levelType == 9 && this.mode != 1) {
                // Because of the reset above, matchCount can only reach 3 here on a turn where
                // pendingSlot was 1. The bonus shows matchCount on activeCell, queues slot 4 and
                // blocks the pause check below.
                if (this.board.matchCount >= 3 && this.canSpawn) {
                    this.bonusReady = true;
                    this.canSpawn = false;
                    this.activeCell.setAnimation(0 + this.board.matchCount);
                    this.addSlot(4, 0, 0, 0, 0, 0, 401);
                }
                // turnCount takes the pending count, and pending is then cleared. More than 5
                // starts a pause (animation 21, slot 3), unless the bonus already claimed this
                // turn.
                if (this.board.levelType == 9) {
                    GameState gameState2 = this.board;
                    gameState2.turnCount = gameState2.pending;
                }
                if (this.board.turnCount > 5 && this.canAdvance && this.canSpawn) {
                    this.isPaused = true;
                    this.canSpawn = false;
                    this.canAdvance = false;
                    this.activeCell.setAnimation(21);
                    this.addSlot(3, 0, 0, 0, 0, 0, 401);
                }
                this.board.pending = 0;
            }
            // The level-clear ending needs an empty board, ready set and a score exactly equal to
            // the target, and it is held back by a pause or a bonus started this turn.
            if (this.board.levelType==9 && this.mode != 2 && this.isBoardCleared() && this.board.ready && this.board.targetScore == this.board.score && !this.endingStarted && !this.isPaused && !this.bonusReady) {
                this.endingStarted = true;
                this.cells[1][0].setAnimation(2);
                this.addSlot(7, 30, 0, 0, 0, 0, 0);
                this.commandState = (byte) 0;
            }
            // The levelType 18 subMode 0 version of the ending; it does not wait for a pause or a
            // bonus.
            if (this.board.levelType==18 && this.isBoardCleared() && this.board.ready && this.board.targetScore == this.board.score && !this.endingStarted && this.board.subMode == 0) {
                this.endingStarted = true;
                this.cells[1][0].setAnimation(2);
                this.addSlot(7, 30, 0, 0, 0, 0, 0);
                this.commandState = (byte) 0;
            }
            // In levelType 9, a turn in which hasMoved2 stayed false costs 2 from timeLeft, except
            // for pieces 12 and 15. The flag is then cleared for the next turn.
            if (!this.hasMoved2 && this.action != 15 && this.action != 12 && board.levelType==9) {
                GameState gameState = this.board;
                gameState.timeLeft-= 2;
            }
            this.hasMoved2 = false;
            this.rotationStep = 3;
            this.moveLock = 0;
            // columnTops is indexed with the length of columnHeights, so it must be at least as
            // long.
            for (int idx = 0; idx < this.columnHeights.length; ++idx) {
                this.columnHeights[idx] = -1;
                this.columnTops[idx] = -1;
            }
            // In mode 2 the step only grows while secondRowHasTiles returns false. With maxIdle 8
            // it stops at 9.
            if (this.board.levelType==9 && this.aimState == 7) {
                if (this.mode == 0) {
                    if (this.animationStep <= 9) {
                        ++this.animationStep;
                    }
                } else if (this.mode == 2 && this.animationStep <= maxIdle && !this.secondRowHasTiles()) {
                    ++this.animationStep;
                }
            }
            // dropMode 1 turns animating on unless cancelled is set, and pieces 14 and 15 always
            // turn it off.
            if (this.dropMode == 1 && !this.animating && !this.cancelled) {
                this.animating = true;
            }
            if (this.action == 15 || this.action == 14) {
                this.animating = false;
            }
            this.fired = false;
            // The position and stage are reset for the next piece, and animTimer 25 lets it be
            // drawn on the next frame.
            this.animTimer = 25;
            this.pieceX = 0;
            this.pieceY = 0;
            this.aimState = (byte) 0;
            this.kind = (byte) 0;
            this.boardTop = 46;
            this.boardTopPlus = this.boardTop + 3;
            this.pieceX = 0;
            this.pieceY = 0;
            // The preview becomes the new action. In mode 1 a cleared board sets action to -1, so
            // nothing is drawn and no animation is started below.
            if (this.mode == 1) {
                if (this.sequenceIndex <= this.sequences[mode2].length) {
                    this.action = this.currentColor;
                    this.lastShot = this.action;
                } else {
                    this.action = this.currentColor;
                    this.lastShot = this.action;
                }
                if (this.isBoardCleared()) {
                    this.action = -1;
                }
            } else {
                this.action = this.currentColor;
                this.lastShot = this.action;
            }
            if (this.mode == 0) {
                // Mode 0 random cycle, only in levelType 9 with level2 above 7. With
                // counts[level2] 5 and a drawn repeatCount of 3, turns 1 and 2 use pickNextColor,
                // turn 3 takes a piece from randomPool, turns 4 and 5 use pickNextColor, and the
                // counter then resets.
                if (this.level2 > 7 && this.repeatState > 0 && board.levelType==9) {
                    if (!this.waiting) {
                        this.waiting = true;
                        this.repeatCount = (byte)this.randomInRange(2, this.counts[this.level2]);
                    }
                    ++this.randomCounter;
                    if (this.randomCounter == this.repeatCount) {
                        this.currentColor = this.randomPool[this.randomInRange(0, this.randomPool.length - 1)];
                    } else {
                        this.currentColor = this.pickNextColor();
                    }
                } else {
                    this.currentColor = this.pickNextColor();
                }
                // When the counter reaches counts[level2], the cycle ends and a new repeatCount is
                // drawn on the next turn.
                if (board.levelType==9 && this.randomCounter == this.counts[this.level2]) {
                    this.randomCounter = 0;
                    this.waiting = false;
                }
            } else if (this.mode == 2) {
                this.currentColor = this.chooseNextPiece();
            } else if (this.mode == 1) {
                // Mode 1 plays sequences[mode2] in order. After it is used up, mode2 2 sets the
                // preview to 12 when the 0 to 4 roll is at most 2, and otherwise falls back to
                // pickNextColor.
                if (this.sequenceIndex < this.sequences[mode2].length) {
                    this.currentColor = this.sequences[mode2][this.sequenceIndex];
                    ++this.sequenceIndex;
                } else {
                    if (!this.isBoardCleared()) {
                        ++this.sequenceIndex;
                    }
                    if (this.mode2 == 2) {
                        int roll = this.randomInRange(0, 4);
                        if (roll <= 2) {
                            this.currentColor = 12;
                        } else {
                            this.currentColor = this.pickNextColor();
                        }
                    } else {
                        this.currentColor = this.pickNextColor();
                    }
                }
            }
            // The new piece starts at animation 27 plus its value, for example 30 for piece 3.
            if (this.action != -1) {
                this.cells[0][90].setAnimation(27 + this.action);
            }
        }
    }

}
