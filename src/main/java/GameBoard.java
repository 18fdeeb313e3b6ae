/*
 * Sets up and draws the game's main screen: one-time loading of images, sprites and key bindings,
 * routing of platform events, and per-frame painting. A GameState object held in board owns the
 * current state number, and both handleEvent and paint branch on it. Most screens are drawn by
 * GameState's paintStateN methods, while states 9 and 18 are drawn by this class's paintScreen and
 * paintScene. State 48 is a blocking screen shown when the width is not 240; handleEvent leaves it
 * and restores the earlier state once the width is back to 240. Soft-key labels are drawn over
 * every state after its own painting, and releaseResources drops the large per-level references
 * between levels.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameBoard extends BaseScreen implements GameController {

    private KeyMap keyBinding;
    public Assets panel;
    protected byte moveState = -1;
    public Counter cursor;
    public Counter hover;
    public int backgroundColor = 8135688;
    public Sprite[] items;
    public Sprite[] cellSprites;
    public Image[] fontImages = new Image[3];
    GameState board;
    public Image background;
    public Image logo;
    public int level2;
    public int mode2 = 0;
    protected int[][] grid;
    protected int[][] cellFlags;
    protected int[][] altGrid;
    protected int[][] tileNeighbors;
    protected int[][] cellFlags2;
    public int[][] cellStates2;
    protected int[][] cellLocks;
    protected int[][] cellMarks;
    protected int[][] layerMap;

    public int[][] cellState;
    public int[][] cellMarks2;
    public int[][] cellValues;
    Cursor cursorA;
    Cursor animator;
    public Cell2[][] cells;
    public static Cell2 cannon;
    public static Cell2 activeCell;
    public static Cell2[] pieceSprites;
    public static Cell2[] bonusSprites;
    public static Cell2[] slotSprites;
    public static Cell2[] menuCells;
    public int selectedIndex = 0;
    public static Cell2[] effectCells;
    public static Cell2[] actorsF;
    public static Cell2[] actorsG;
    public int pendingRow = 0;
    public int pendingCol = 0;
    public static Cell2[] actorsH;
    Cursor layerC;
    public static Cell2[] actorsI;
    public static Cell2[] extraCells;
    private Sprite[] sprites;
    private Random random;
    public byte mode = 0;
    public Font font;
    String appVersion = "0";
    int frameCounter = 0;
    int lastResult = 0;
    public Graphics graphics;
    /**
     * Starts at 11, but handleEvent(4) also uses it to hold the state that was showing before
     * state 48, and restores that state from it.
     */
    int lineHeight = 11;
    byte nextState;
    public byte stateCode;
    boolean canContinue;
    boolean showBanner;
    byte bannerStep = 0;
    public byte subState;
    public boolean isFailed;
    public boolean gameOver;
    public boolean isSkipped;
    public boolean isPaused;
    public boolean bonusReady;
    public byte repeatCount = -1;
    byte turnTicks;
    int lastAction = -1;
    int level = 4;
    byte dropMode;
    public int randomCounter;
    public long elapsedMillis = 0;
    public byte firstPassFlag;
    public byte level3;
    public int savedScore;
    public boolean canFire;
    public byte nextMode;
    int fadeLevel = 0;
    public int lineBottom = 242;
    public int lineStartX = 8;
    public int lineEndX = 270;
    public int boardTop = 46;
    public int boardTopPlus = boardTop + 3;
    int lastRotation = 0;
    public byte kind = 0;
    public int confirmChoice = -1;
    public int column = -1;
    public int rotationStep = 3;
    public int lineY = 238;
    int lastChoice = -1;
    public byte tempSlot = 0;
    public int animTimer;
    public int action = -1;
    public int lastShot = -1;
    public int pieceX = 0;
    public int pieceY = 0;
    public byte aimState = 0;
    public byte column2 = -1;

    public int limitX;

    public int row = 1;
    public int bubbleX = -5;
    public int bubbleY = 6;

    public int currentColor = -1;
    public int nextColorA = -1;
    public int cellIds = -1;
    public int nextColorC = -1;
    public int nextColorD = -1;

    public int[] colorBuffer = new int[17];

    public int bufferCount = 0;


    public int repeatCount2 = 0;

    public int sequenceIndex;
    int chosenIndex = -1;

    byte lastType = -1;

    public static int bgIndex;

    public int holdCount;

    public int cellCount;
    public int tickCount = 0;
    public int fade;
    boolean isExiting;
    boolean isBonusReady;
    boolean canSpawn = true;
    boolean waiting;
    byte repeatState;
    boolean canAdvance = true;


    public int[] randomPool;


    public byte waitTicks;
    public byte blinkTicks;
    boolean fired;
    int columnCursor = 0;

    public int health = 100;

    public int animationStep = 0;
    public byte rowParity = 0;
    public static int tickLimit = 100;
    public static int maxIdle = 8;

    boolean endingStarted;

    public byte cycleState;
    public int modeNone = 0;
    public int colTarget = 1;
    public int colDone = 2;
    public int colLevel = 3;

    public int colNewLevel = 4;
    /**
     * Sixteen rows of five ints each, where only the second entry of a row starts nonzero.
     */
    public int[][] columns =
            new int[][]{{0, 0, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 3, 0, 0, 0}, {0, 6, 0, 0, 0},
                    {0, 7, 0, 0, 0}, {0, 8, 0, 0, 0}, {0, 11, 0, 0, 0},
                    {0, 12, 0, 0, 0}, {0, 13, 0, 0, 0}, {0, 15, 0, 0, 0},
                    {0, 16, 0, 0, 0}, {0, 18, 0, 0, 0}, {0, 20, 0, 0, 0},
                    {0, 21, 0, 0, 0}, {0, 22, 0, 0, 0}, {0, 23, 0, 0, 0},};

    public int columnIndex = 0;
    public boolean hasMoved;

    int randomBonus = 0;

    boolean hasMoved2;

    byte pendingSlot;
    /**
     * Eleven rows by seven columns gives 77 cells, the length of each flat per-cell array below.
     */
    public int[][] bestGrid = new int[11][7];
    public int[] cellSlots = new int[77];
    public int[] cellTimers = new int[77];
    public int[] cellCounts = new int[77];
    public byte ringIndex = 0;
    public int[] visited = new int[77];
    public byte idleTicks;
    public boolean animating;
    boolean bonusFlag;
    boolean finished;
    boolean cancelled;
    public int[] cellStates = new int[77];
    public byte pieceCount;
    public byte reserveCount;
    public int[] columnHeights = new int[23];
    public int[] columnTops = new int[23];
    int moveLock = 0;
    int[] freeSlots;
    int[][] scriptCommands;
    int queueHead = 0;
    int queueTail = 0;
    byte commandState;
    boolean locked;

    public static String keyLeft = null;
    public static String keyRight = null;
    public static String keyUp = null;
    public static String keyDown = null;
    String[] languageNames = null;
    String portalUrl = null;
    String partnerUrl = null;
    String rimUrl = null;
    boolean isDemo = false;
    String demoMessage = null;
    String demoUrl = null;
    int languageCount = 0;
    DataInputStream langStream;
    DataInputStream demoStream;
    /**
     * getString indexes this array directly, so an id outside 0..229 throws
     * ArrayIndexOutOfBoundsException, and an entry never filled returns null.
     */
    String[] strings = new String[230];
    int textIndex = 0;
    String language = "";
    int[] fontWidths = new int[3];
    int[] fontHeights = new int[3];

    public GameBoard(MIDlet dlet) {
        super(dlet);

    }

    /**
     * Event 0 runs the one-time setup, event 1 leaves a running game, event 2 forwards a continue
     * key, event 3 restarts the music and event 4 handles a width change. Every event, including
     * 5, ends in the superclass handler.
     */
    public void handleEvent(int event) {
        if (event == 0) {
            setUpdateRate(40);
            setPaintRate(40);
            // getAppProperty can throw here, and the catch falls back to "0", so appVersion is
            // never left unset by this block.
            try {
                appVersion = super.midlet.getAppProperty("c");
            } catch (Exception ex) {
                appVersion = "0";
            }
            initSlots();
            cursor = new Counter();
            // The GameState is created before any resources load, because the loaded screen image,
            // menu sprites and menu cursor are stored straight into its fields.
            board = new GameState(this);
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);

            board.screenImage = ResourceLoader.loadImage(40960);

            sprites = ResourceLoader.loadSprites(3074);

            board.menuSprites = ResourceLoader.loadSprites(4097);

            board.menuCursor = ResourceLoader.loadCursor(4096);
            // A cursor only gets its frames once a sprite set is attached, so every load of a
            // cursor in this block is followed by a setSprites call.
            board.menuCursor.setSprites(board.menuSprites);
            panel = ResourceLoader.loadAssets(49152);

            Sprite[] spr = ResourceLoader.loadSprites(23553);

            animator = ResourceLoader.loadCursor(23552);
            animator.setSprites(spr);

            slotSprites = new Cell2[2];
            for (int i = 0; i < 2; i++) {
                slotSprites[i] = new Cell2();
                slotSprites[i].setCursor(cursorA);
            }

            spr = ResourceLoader.loadSprites(12289);
            cursorA = ResourceLoader.loadCursor(12288);
            cursorA.setSprites(spr);

            // Every Cell2 from here to actorsG shares cursorA, so those cells draw from the sprite
            // set loaded just above.
            bonusSprites = new Cell2[10];
            for (int i = 0; i < 10; i++) {
                bonusSprites[i] = new Cell2();
                bonusSprites[i].setCursor(cursorA);
            }

            menuCells = new Cell2[4];
            for (int i = 0; i < 4; i++) {
                menuCells[i] = new Cell2();
                menuCells[i].setCursor(cursorA);
            }


            effectCells = new Cell2[2];
            effectCells[0] = new Cell2();
            effectCells[0].setCursor(cursorA);
            effectCells[0].setSequence(5);

            effectCells[1] = new Cell2();
            effectCells[1].setCursor(cursorA);
            effectCells[1].setSequence(6);

            actorsF = new Cell2[2];
            for (int i = 0; i < 2; i++) {
                actorsF[i] = new Cell2();
                actorsF[i].setCursor(cursorA);
            }

            actorsF[0].setCursor(cursorA);
            actorsF[0].setSequence(10);

            actorsG = new Cell2[2];
            for (int i = 0; i < 2; i++) {
                actorsG[i] = new Cell2();
                actorsG[i].setCursor(cursorA);
            }

            actorsG[0].setCursor(cursorA);
            actorsG[0].setSequence(9);

            background = ResourceLoader.loadImage(41984);

            // initState must run before play and start, so the board is in its first state when
            // music and the update loop begin.
            board.initState();
            board.play((byte) 1, 0);

            random = new Random();
            initKeys();
            board.start();
            loadLanguages();
        } else if (event == 1) {
            // leaving a running game (state 9 or 18) opens state 14
            if (board.state == 9 || board.state == 18) {
                // stateCode keeps the interrupted state (9 or 18) so the game can be resumed from
                // state 14. savedScore copies fadeLevel only when nextState is 1.
                GameState.pauseTicks = 0;
                stateCode = (byte) board.state;
                board.state = 14;
                if (nextState == 1)
                    savedScore = fadeLevel;
                board.initState();
            }
        } else if (event == 2) {
            // The continue key is sent only in state 17, and only while canContinue is set.
            if (board.state == 17) {
                if (canContinue)
                    sendKey(10);
            }
        } else if (event != 5) {
            if (event == 3) {
                // Before the restart, the current track index is remembered in lastTrackIndex.
                // play is then called with 0 and afterwards with the TRACKS entry for that index.
                board.lastTrackIndex = board.trackIndex;
                board.play((byte) 0, 0);
                board.play((byte) 0, GameController.TRACKS[board.trackIndex]);
            } else if (event == 4) {
                // only a width of 240 is supported; any other width shows state 48
                if (screenWidth() != 240) {
                    // The guard keeps a second event 4 from overwriting the saved state with 48
                    // itself. Otherwise the return path would land back on the blocking screen.
                    if (board.state != 48) {
                        lineHeight = (byte) board.state;
                        releaseKeys();
                        board.state = 48;
                        board.reset();
                    }
                } else if (screenWidth() == 240) {
                    // If the saved state was a running game (9 or 18), the board goes to state 14,
                    // as on event 1, instead of straight back into play. Any other saved state is
                    // restored as it was.
                    if (lineHeight == 9 || lineHeight == 18) {
                        board.reset();
                        board.state = 14;
                        if (nextState == 1)
                            savedScore = fadeLevel;
                        board.initState();
                    } else {
                        board.state = lineHeight;
                        board.initState();
                    }
                    board.stateTicks = 0;

                }
            }
        }
        super.handleEvent(event);
    }

    /**
     * Loads the cell sprite layer lazily. Because of the null check on layerC, only the first call
     * loads anything, and later calls keep the same actorsH and actorsI cells.
     */
    public void loadCellSprites() {
        if (layerC == null) {

            cellSprites = ResourceLoader.loadSprites(1024);

            layerC = ResourceLoader.loadCursor(22528);
            layerC.setSprites(cellSprites);

            actorsH = new Cell2[5];
            for (int i2 = 0; i2 < 5; i2++) {
                actorsH[i2] = new Cell2();
                actorsH[i2].setCursor(layerC);
            }

            // Only actorsH[0] is given a sequence here, so the other four keep whatever Cell2
            // starts with.
            actorsH[0].setSequence(0);

            actorsI = new Cell2[1];
            for (int i2 = 0; i2 < 1; i2++) {
                actorsI[i2] = new Cell2();
                actorsI[i2].setCursor(layerC);
            }
        }
    }

    /**
     * Binds action codes 0 to 10 on a KeyBindings of size 11. Code 10 is the one sent by
     * handleEvent(2) and the only one given -1 rather than 1 as its third argument.
     */
    public void initKeys() {
        keyBinding = new KeyBindings(this, 11);
        keyBinding.bind(0, 51206,
                1, 0);
        keyBinding.bind(1,
                51209,
                1, 0);
        keyBinding.bind(2,
                51203,
                1, 0);
        keyBinding.bind(3,
                51204,
                1, 0);
        keyBinding.bind(4,
                51205,
                1, 0);
        keyBinding.bind(5,
                51201,
                1, 0);
        keyBinding.bind(6, 51200,
                1, 0);
        keyBinding.bind(7,
                51207,
                1, 0);
        keyBinding.bind(8,
                51202,
                1, 0);
        keyBinding.bind(9,
                51208,
                1, 0);
        keyBinding.bind(10, 51210,
                -1, 0);
    }

    /**
     * Nothing is sent while the code already reads as pressed, so repeated events do not stack.
     * The binding's enabled flag follows canContinue at the moment of sending.
     */
    public void sendKey(int code) {
        if (!keyBinding.isPressed(code)) {
            keyBinding.setEnabled(canContinue);
            keyBinding.send(0, code);
        }
    }

    public void releaseKeys() {
        keyBinding.clear(0);
    }

    /**
     * The frame number is captured before input is handled, so key handling during this pass sees
     * the current frame.
     */
    public void onResize() {
        frameCounter = currentFrame();
        handleKeys();
        flushScreen();
    }

    public int getWidth() {
        return screenWidth();
    }

    public int getHeight() {
        return screenHeight();
    }

    /**
     * Records the id of the last lookup in lastResult before returning the string.
     */
    public String getString(int id) {
        lastResult = id;
        return strings[id];
    }

    public void paint(Graphics graphics) {
        // The Graphics is kept in a field for helpers that draw outside this call.
        this.graphics = graphics;

        // A width of 320 or more forces state 48 on every paint, even when handleEvent has not yet
        // seen the width change.
        if (screenWidth() >= 320) {
            board.state = 48;
        }

        // States with no case here (for example 3, 27, 28, 37, 38, 41 and 42) draw nothing in this
        // switch, but the message and soft keys below are still painted over the previous frame.
        switch (board.state) {
            case 0:
                board.paintState0(graphics);
                break;
            case 1:
                board.paintState1(graphics);
                break;
            case 2:
                board.paintState2(graphics);
                break;
            case 4:
                board.paintState4(graphics);
                break;
            case 5:
                board.paintState5(graphics);
                break;
            case 6:
                board.paintState6(graphics);
                break;
            case 7:
                board.paintState7(graphics);
                break;
            case 8:
                board.paintState8(graphics);
                break;
            case 9:
                paintScreen(graphics);
                break;
            case 10:
                board.paintState10(graphics);
                break;
            case 11:
                board.paintState11(graphics);
                break;
            case 12:
                board.paintState12(graphics);
                break;
            case 13:
                board.paintState13(graphics);
                break;
            case 14:
                board.paintState14(graphics);
                break;
            case 15:
                board.paintState15(graphics);
                break;
            case 16:
                board.paintState16(graphics);
                break;
            case 17:
                board.paintState17(graphics);
                break;
            case 18:
                paintScene(graphics);
                break;
            case 19:
                board.paintState19(graphics);
                break;
            case 20:
            case 39:
            case 46:
                board.paintState20(graphics);
                break;
            case 21:
                board.paintState21(graphics);
                break;
            case 22:
                board.paintState22(graphics);
                break;
            case 23:
                board.paintState23(graphics);
                break;
            case 24:
                board.paintState24(graphics);
                break;
            case 25:
                board.paintState25(graphics);
                break;
            case 26:
                board.paintState26(graphics);
                break;
            case 29:
                board.paintState29(graphics);
                break;
            case 30:
                board.paintState30(graphics);
                break;
            case 31:
                board.paintState31(graphics);
                break;
            case 32:
                board.paintState32(graphics);
                break;
            case 33:
                board.paintState33(graphics);
                break;
            case 34:
                board.paintState34(graphics);
                break;
            case 35:
                board.paintState35(graphics);
                break;
            case 36:
                board.paintState36(graphics);
                break;
            case 40:
                board.paintState40(graphics);
                break;
            case 43:
                board.paintState43(graphics);
                break;
            case 44:
            case 45:
                board.paintState44(graphics);
                break;
            case 47:
                board.paintState47(graphics);
                break;
            case 48:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth(), screenHeight());
                // Clears the screen to black and wraps the notice around the horizontal centre, at
                // screenWidth() / 2.
                board.drawWrappedText(graphics,
                        "This game does not support landscape mode, slide back to resume.",
                        screenWidth() / 2, 140, 4, screenHeight() / 2 - 10,
                        17, 0,
                        2);
                break;
        }
        // The message is painted after the state's own drawing, so it stays on top of any screen.
        if (demoMessage != null)
            board.paintMessage(graphics);

        // Outside state 17 the left soft-key sprite is drawn at x 2, y 292. In state 17 a label is
        // drawn only when pieceSprites[2] shows sequence 12 and the mode and step match a listed
        // case. For example, mode 0 with level2 0 and step 5 passes, since 5 is at most 14 and is
        // not 11.
        if (board.leftSoftKey != -1) {
            if (board.state != 17)
                sprites[board.leftSoftKey].draw(graphics, 2, 292, 0);
            else {
                if (pieceSprites[2].getSequence() == 12
                        && ((mode == 0 && level2 != 0 && (board.step == 0 || board.step == 1 || board.step == 3))
                        || (mode == 0 && level2 == 0 && (board.step <= 14 && board.step != 11))
                        || (mode == 1 && (board.step == 0 || board.step == 1 || board.step == 2 || board.step == 3 || board.step == 4) && pieceSprites[2]
                        .getFrame() == 4)
                        || (mode == 2
                        && (board.step == 0 || board.step == 1 || board.step == 2 || board.step == 3 || board.step == 4) && pieceSprites[2]
                        .getFrame() == 4))) {
                    int gfx = 45;
                    // Modes 1 and 2, and mode 0 at level2 0, use the second label set (62 instead
                    // of 45).
                    if ((level2 == 0 && mode == 0) || mode == 2 || mode == 1)
                        gfx = 62;
                    int yOff = 0;
                    // These four languages lower the label by 15 pixels.
                    if (language.equals("el") || language.equals("ru")
                            || language.equals("zh-hans")
                            || language.equals("zh-hant"))
                        yOff = 15;
                    board.softKeyLabels.drawFrame(graphics, gfx, 0, yOff, 0);
                }
            }
        }

        // Same gate as the left key, with the label drawn at x 212.
        if (board.rightSoftKey != -1) {
            if (board.state != 17)
                sprites[board.rightSoftKey].draw(graphics, 212, 292, 0);
            else {
                if (pieceSprites[2].getSequence() == 12
                        && ((mode == 0 && level2 != 0 && (board.step == 0 || board.step == 1 || board.step == 3))
                        || (mode == 0 && level2 == 0 && (board.step <= 14 && board.step != 11))
                        || (mode == 1 && (board.step == 0 || board.step == 1 || board.step == 2 || board.step == 3 || board.step == 4) && pieceSprites[2]
                        .getFrame() == 4)
                        || (mode == 2
                        && (board.step == 0 || board.step == 1 || board.step == 2 || board.step == 3 || board.step == 4) && pieceSprites[2]
                        .getFrame() == 4))) {
                    int gfx = 46;
                    int gfx2 = 47;
                    if ((level2 == 0 && mode == 0) || mode == 2 || mode == 1) {
                        gfx = 63;
                        gfx2 = 64;
                    }
                    int yOff = 0;
                    if (language.equals("el") || language.equals("ru")
                            || language.equals("zh-hans")
                            || language.equals("zh-hant"))
                        yOff = 15;
                    // The second frame (gfx2) is chosen only at each mode's last step. For
                    // example, mode 1 at step 4 with frame 4 draws 64, while the same mode at step
                    // 2 draws 63.
                    if ((mode == 0 && level2 != 0 && board.step != 3)
                            || (mode == 0 && level2 == 0 && board.step != 14 && board.step != 11)
                            || ((mode == 1 || mode == 2) && board.step != 4))
                        board.softKeyLabels.drawFrame(graphics, gfx, 0, yOff, 0);
                    else
                        board.softKeyLabels.drawFrame(graphics, gfx2, 0, yOff, 0);
                }
            }
        }
    }

    /**
     * Drops references to level graphics and cell data so they can be garbage collected. Static
     * cells such as cannon, activeCell and extraCells are cleared too, since they would otherwise
     * outlive this screen's level.
     */
    public void releaseResources() {
        if (grid != null)
            grid = null;
        if (board.backgroundTiles != null)
            board.backgroundTiles = null;
        if (board.boardImage != null)
            board.boardImage = null;
        if (board.frameImage != null)
            board.frameImage = null;
        cells = null;
        board.levelImage = null;
        tileNeighbors = null;
        activeCell = null;
        if (board.overlayTiles != null)
            board.overlayTiles = null;
        if (board.effectImage != null)
            board.effectImage = null;
        board.bubbleImages = null;
        board.shadowImage = null;
        board.cellImages = null;
        cannon = null;
        extraCells = null;
        board.scoreDigits = null;
        board.timeDigits = null;
        board.levelDigits = null;
        board.bonusDigits = null;
        board.topBorder = null;
        board.bottomBorder = null;
        board.leftBorder = null;
        board.rightBorder = null;
        board.popupTop = null;
        board.popupBottom = null;
        board.popupBody = null;
        board.popupMiddle = null;
        resetSlots();

        // Both flags are set back to true before the next level starts.
        canSpawn = true;
        canAdvance = true;


        cells = null;

        // releaseScreen runs last, after every reference above has been cleared.
        releaseScreen();
    }

}
