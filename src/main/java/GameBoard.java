/*
 * Sets up and draws the game's main screen: one-time loading of images, sprites and sounds,
 * routing of platform events, and per-frame painting. A GameScreen object held in board owns the
 * current state number, and both handleEvent and paint branch on it. Most screens are drawn by
 * GameScreen's draw methods, while states 9 and 18 are drawn by this class's paintScreen and
 * drawGame. State 48 is a blocking screen shown when the width is not 240; handleEvent leaves it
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

public class GameBoard extends BaseScreen implements GameConstants {

    private SoundPlayer soundPlayer;
    public Assets logoSheet;
    protected byte moveState = -1;
    public SystemFont plainFont;
    public SystemFont titleFont;
    public int titleFontColor = 8135688;
    public Frame[] items;
    public Frame[] worldPickerFrames;
    public Image[] fontImages = new Image[3];
    GameScreen board;
    public Image soundPromptImage;
    public Image aimGuideImage;
    public int classicLevel;
    public int puzzleIndex = 0;
    protected int[][] grid;
    protected int[][] savedGrid;
    protected int[][] bonusGrid;
    protected int[][] tileNeighbors;
    protected int[][] cellFlags2;
    public int[][] matchCounts;
    protected int[][] slidingPieceType;
    protected int[][] slideTarget;
    protected int[][] incomingSlide;

    public int[][] cellState;
    public int[][] cellMarks2;
    public int[][] cellValues;
    SpriteSheet interfaceSheet;
    SpriteSheet animator;
    public AnimatedSprite[][] cells;
    public static AnimatedSprite cannon;
    public static AnimatedSprite popupSprite;
    public static AnimatedSprite[] tutorialActors;
    public static AnimatedSprite[] ratingSprites;
    public static AnimatedSprite[] slotSprites;
    public static AnimatedSprite[] menuScrollSprites;
    public int menuScrollPhase = 0;
    public static AnimatedSprite[] effectCells;
    public static AnimatedSprite[] menuUpSprites;
    public static AnimatedSprite[] menuDownSprites;
    public int menuUpSpriteIndex = 0;
    public int menuDownSpriteIndex = 0;
    public static AnimatedSprite[] worldPickerSprites;
    SpriteSheet worldPickerSheet;
    public static AnimatedSprite[] actorsI;
    public static AnimatedSprite[] extraCells;
    public AnimatedSprite[] levelActors;
    private Frame[] softKeyFrames;
    private Random random;
    public byte mode = 0;
    public Font font;
    String levelSwitchProperty = "0";
    int tickMillis = 0;
    int lastResult = 0;
    public Graphics graphics;
    /**
     * Starts at 11, but handleEvent(4) also uses it to hold the state that was showing before
     * state 48, and restores that state from it.
     */
    int savedScreenState = 11;
    byte bonusGamePhase;
    public byte resumePlayState;
    boolean soundOn;
    boolean showAimGuide;
    byte fireHoldPhase = 0;
    public byte bonusTimerTicks;
    public boolean bonusTimeUp;
    public boolean zoneComplete;
    public boolean isSkipped;
    public boolean showingClearCount;
    public boolean showingStreak;
    public byte specialPieceTurn = -1;
    byte turnTicks;
    int rowPatternIndex = -1;
    int rowLevel = 4;
    byte dropMode;
    public int specialCycleTurn;
    public long elapsedFrames = 0;
    public byte puzzleIntroState;
    public byte levelIntroState;
    public int savedFadeLevel;
    public boolean returningFromBonus;
    public byte bonusReturnFrames;
    int fadeLevel = 0;
    public int gaugeBottomY = 242;
    public int launcherX = 8;
    public int launcherY = 270;
    public int aimMarkerX = 46;
    public int aimLineX = aimMarkerX + 3;
    int lastLauncherFrame = 0;
    public byte aimPosition = 0;
    public int confirmChoice = -1;
    public int launchColumn = -1;
    public int backswingOffset = 3;
    public int aimLineHeight = 238;
    int lastChoice = -1;
    public byte tempSlot = 0;
    public int animTimer;
    public int currentPiece = -1;
    public int lastShot = -1;
    public int pieceX = 0;
    public int pieceY = 0;
    public byte shotStage = 0;
    public byte pieceColumn = -1;

    public int limitX;

    public int pieceRow = 1;
    public int bubbleX = -5;
    public int bubbleY = 6;

    public int nextPiece = -1;
    public int savedCurrentPiece = -1;
    public int savedNextPiece = -1;
    public int savedRowParity = -1;
    public int savedShotsFired = -1;

    public int[] colorBuffer = new int[17];

    public int bufferCount = 0;


    public int sameColorRepeats = 0;

    public int sequenceIndex;
    int chosenIndex = -1;

    byte lastHitType = -1;

    public static int bgIndex;

    public int savedPieceX;

    public int savedPieceY;
    public int tickCount = 0;
    public int fade;
    boolean bonusRoundOver;
    boolean isBonusReady;
    boolean canSpawn = true;
    boolean specialTurnChosen;
    byte repeatState;
    boolean canAdvance = true;


    public int[] randomPool;


    public byte waitTicks;
    public byte matchWaitTicks;
    boolean fired;
    int rowStartSlot = 0;

    public int health = 100;

    public int dropTurnCount = 0;
    public byte rowParity = 0;
    public static int clearsPerStage = 100;
    public static int dropTurnLimit = 8;

    boolean endingStarted;

    public byte cycleState;
    public int colUnlockState = 0;
    public int colUnlockLevel = 1;
    public int colDone = 2;
    public int colLastRating = 3;

    public int colBestRating = 4;
    /**
     * Sixteen rows of five ints each, where only the second entry of a row starts nonzero.
     */
    public int[][] puzzleRecords =
            new int[][]{{0, 0, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 3, 0, 0, 0}, {0, 6, 0, 0, 0},
                    {0, 7, 0, 0, 0}, {0, 8, 0, 0, 0}, {0, 11, 0, 0, 0},
                    {0, 12, 0, 0, 0}, {0, 13, 0, 0, 0}, {0, 15, 0, 0, 0},
                    {0, 16, 0, 0, 0}, {0, 18, 0, 0, 0}, {0, 20, 0, 0, 0},
                    {0, 21, 0, 0, 0}, {0, 22, 0, 0, 0}, {0, 23, 0, 0, 0},};

    public int unlockedPuzzleCount = 0;
    public boolean puzzleUnlockPending;

    int overallRank = 0;

    boolean turnCostCharged;

    byte streakRaisedThisTurn;
    /**
     * Eleven rows by seven columns gives 77 cells, the length of each flat per-cell array below.
     */
    public int[][] clusterGrid = new int[11][7];
    public int[] handledSlots = new int[77];
    public int[] matchRecheckFlags = new int[77];
    public int[] cellCounts = new int[77];
    public byte ringIndex = 0;
    public int[] visited = new int[77];
    public byte idleTicks;
    public boolean dropCountdownActive;
    boolean poppedThisTurn;
    boolean stackReachedTop;
    boolean dropCancelled;
    public int[] cellStates = new int[77];
    public byte pieceCount;
    public byte reserveCount;
    public int[] shuffledTypes = new int[23];
    public int[] presentTypes = new int[23];
    int presentTypeCount = 0;
    int[] freeSlots;
    int[][] scriptCommands;
    int queueHead = 0;
    int queueTail = 0;
    byte commandState;
    boolean popupAnimationDone;

    public static String keyLeft = null;
    public static String keyRight = null;
    public static String keyUp = null;
    public static String keyDown = null;
    String[] languageCodes = null;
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
     * Event 0 runs the one-time setup, event 1 leaves a running game, event 2 plays the music again,
     * event 3 saves the progress and event 4 handles a width change. Every event, including
     * 5, ends in the superclass handler.
     */
    public void handleEvent(int event) {
        if (event == 0) {
            setUpdateRate(40);
            setPaintRate(40);
            // getAppProperty can throw here, and the catch falls back to "0", so levelSwitchProperty is
            // never left unset by this block.
            try {
                levelSwitchProperty = super.midlet.getAppProperty("c");
            } catch (Exception ex) {
                levelSwitchProperty = "0";
            }
            initSlots();
            plainFont = new SystemFont();
            // The GameScreen is created before any resources load, because the loaded screen image,
            // menu sprites and menu cursor are stored straight into its fields.
            board = new GameScreen(this);
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);

            board.splashImage = ResourceLoader.loadImage(40960);

            softKeyFrames = ResourceLoader.loadFrames(3074);

            board.menuSprites = ResourceLoader.loadFrames(4097);

            board.menuSheet = ResourceLoader.loadSheet(4096);
            // A sheet only gets its frames once a frame set is attached, so every load of a
            // sheet in this block is followed by a setFrames call.
            board.menuSheet.setFrames(board.menuSprites);
            logoSheet = ResourceLoader.loadAssets(49152);

            Frame[] spr = ResourceLoader.loadFrames(23553);

            animator = ResourceLoader.loadSheet(23552);
            animator.setFrames(spr);

            spr = ResourceLoader.loadFrames(12289);
            interfaceSheet = ResourceLoader.loadSheet(12288);
            interfaceSheet.setFrames(spr);

            // Every AnimatedSprite from here to menuDownSprites shares interfaceSheet, so those cells draw from the sprite
            // set loaded just above.
            slotSprites = new AnimatedSprite[2];
            for (int i = 0; i < 2; i++) {
                slotSprites[i] = new AnimatedSprite();
                slotSprites[i].setSheet(interfaceSheet);
            }

            ratingSprites = new AnimatedSprite[10];
            for (int i = 0; i < 10; i++) {
                ratingSprites[i] = new AnimatedSprite();
                ratingSprites[i].setSheet(interfaceSheet);
            }

            menuScrollSprites = new AnimatedSprite[4];
            for (int i = 0; i < 4; i++) {
                menuScrollSprites[i] = new AnimatedSprite();
                menuScrollSprites[i].setSheet(interfaceSheet);
            }


            effectCells = new AnimatedSprite[2];
            effectCells[0] = new AnimatedSprite();
            effectCells[0].setSheet(interfaceSheet);
            effectCells[0].setAnimation(5);

            effectCells[1] = new AnimatedSprite();
            effectCells[1].setSheet(interfaceSheet);
            effectCells[1].setAnimation(6);

            menuUpSprites = new AnimatedSprite[2];
            for (int i = 0; i < 2; i++) {
                menuUpSprites[i] = new AnimatedSprite();
                menuUpSprites[i].setSheet(interfaceSheet);
            }

            menuUpSprites[0].setSheet(interfaceSheet);
            menuUpSprites[0].setAnimation(10);

            menuDownSprites = new AnimatedSprite[2];
            for (int i = 0; i < 2; i++) {
                menuDownSprites[i] = new AnimatedSprite();
                menuDownSprites[i].setSheet(interfaceSheet);
            }

            menuDownSprites[0].setSheet(interfaceSheet);
            menuDownSprites[0].setAnimation(9);

            soundPromptImage = ResourceLoader.loadImage(41984);
            aimGuideImage = ResourceLoader.loadImage(15360);

            // updateState must run before handleSave and resetInput, so the board is in its first
            // state when the saved progress is loaded and the name entry is reset.
            board.updateState();
            board.handleSave((byte) 1, 0);

            random = new Random();
            initSounds();
            board.resetInput();
            loadLanguages();
        } else if (event == 1) {
            // leaving a running game (state 9 or 18) opens state 14
            if (board.screenState == 9 || board.screenState == 18) {
                // resumePlayState keeps the interrupted state (9 or 18) so the game can be resumed from
                // state 14. savedFadeLevel copies fadeLevel only when bonusGamePhase is 1.
                GameScreen.rowSpacing = 0;
                resumePlayState = (byte) board.screenState;
                board.screenState = 14;
                if (bonusGamePhase == 1)
                    savedFadeLevel = fadeLevel;
                board.updateState();
            }
        } else if (event == 2) {
            // The music plays again only in state 17, and only while the sound is on.
            if (board.screenState == 17) {
                if (soundOn)
                    playSound(10);
            }
        } else if (event != 5) {
            if (event == 3) {
                // Before saving, the slot index is kept in lastSlot. handleSave with flow 0 saves
                // to record 0 and afterwards to the TRACKS entry for that index.
                board.lastSlot = board.selectedSlot;
                board.handleSave((byte) 0, 0);
                board.handleSave((byte) 0, GameConstants.TRACKS[board.selectedSlot]);
            } else if (event == 4) {
                // only a width of 240 is supported; any other width shows state 48
                if (screenWidth() != 240) {
                    // The guard keeps a second event 4 from overwriting the saved state with 48
                    // itself. Otherwise the return path would land back on the blocking screen.
                    if (board.screenState != 48) {
                        savedScreenState = (byte) board.screenState;
                        stopSounds();
                        board.screenState = 48;
                        board.clearSoftKeys();
                    }
                } else if (screenWidth() == 240) {
                    // If the saved state was a running game (9 or 18), the board goes to state 14,
                    // as on event 1, instead of straight back into play. Any other saved state is
                    // restored as it was.
                    if (savedScreenState == 9 || savedScreenState == 18) {
                        board.clearSoftKeys();
                        resumePlayState = (byte) savedScreenState;
                        board.screenState = 14;
                        if (bonusGamePhase == 1)
                            savedFadeLevel = fadeLevel;
                        board.updateState();
                    } else {
                        board.screenState = savedScreenState;
                        board.updateState();
                    }
                    board.frameCount = 0;

                }
            }
        }
        super.handleEvent(event);
    }

    /**
     * Loads the cell sprite layer lazily. Because of the null check on worldPickerSheet, only the first call
     * loads anything, and later calls keep the same worldPickerSprites and actorsI cells.
     */
    public void loadCellSprites() {
        if (worldPickerSheet == null) {

            worldPickerFrames = ResourceLoader.loadFrames(1024);

            worldPickerSheet = ResourceLoader.loadSheet(22528);
            worldPickerSheet.setFrames(worldPickerFrames);

            worldPickerSprites = new AnimatedSprite[5];
            for (int i = 0; i < 5; i++) {
                worldPickerSprites[i] = new AnimatedSprite();
                worldPickerSprites[i].setSheet(worldPickerSheet);
            }

            // Only worldPickerSprites[0] is given an animation here, so the other four keep whatever AnimatedSprite
            // starts with.
            worldPickerSprites[0].setAnimation(0);

            actorsI = new AnimatedSprite[1];
            for (int i = 0; i < 1; i++) {
                actorsI[i] = new AnimatedSprite();
                actorsI[i].setSheet(worldPickerSheet);
            }
        }
    }

    /**
     * Binds sound codes 0 to 10 on a SoundPlayer of size 11. Code 10, the music, is the one played by
     * handleEvent(2) and the only one given -1 rather than 1 as its third argument.
     */
    public void initSounds() {
        soundPlayer = new SoundPlayer(this, 11);
        soundPlayer.bind(0, 51206,
                1, 0);
        soundPlayer.bind(1,
                51209,
                1, 0);
        soundPlayer.bind(2,
                51203,
                1, 0);
        soundPlayer.bind(3,
                51204,
                1, 0);
        soundPlayer.bind(4,
                51205,
                1, 0);
        soundPlayer.bind(5,
                51201,
                1, 0);
        soundPlayer.bind(6, 51200,
                1, 0);
        soundPlayer.bind(7,
                51207,
                1, 0);
        soundPlayer.bind(8,
                51202,
                1, 0);
        soundPlayer.bind(9,
                51208,
                1, 0);
        soundPlayer.bind(10, 51210,
                -1, 0);
    }

    /**
     * Nothing is played while the sound is already playing, so repeated events do not stack.
     * The player's enabled flag follows soundOn at the moment of playing.
     */
    public void playSound(int code) {
        if (!soundPlayer.isPlaying(code)) {
            soundPlayer.setEnabled(soundOn);
            soundPlayer.play(0, code);
        }
    }

    public void stopSounds() {
        soundPlayer.stopAll(0);
    }

    /**
     * The tick length in milliseconds is captured before input is handled, so key handling during
     * this pass sees the current tick length.
     */
    public void tick() {
        tickMillis = tickDuration();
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
            board.screenState = 48;
        }

        // States with no case here (for example 3, 27, 28, 37, 38, 41 and 42) draw nothing in this
        // switch, but the message and soft keys below are still painted over the previous frame.
        switch (board.screenState) {
            case 0:
                board.drawLoadingScreen(graphics);
                break;
            case 1:
                board.drawMainMenu(graphics);
                break;
            case 2:
                board.drawPauseScreen(graphics);
                break;
            case 4:
                board.drawOptionsScreen(graphics);
                break;
            case 5:
                board.drawControlsScreen(graphics);
                break;
            case 6:
                board.drawKeysScreen(graphics);
                break;
            case 7:
                board.drawAboutScreen(graphics);
                break;
            case 8:
                board.drawLevelLoadingScreen(graphics);
                break;
            case 9:
                paintScreen(graphics);
                break;
            case 10:
                board.drawLogoScreen(graphics);
                break;
            case 11:
                board.drawSplash(graphics);
                break;
            case 12:
                board.drawStatsScreen(graphics);
                break;
            case 13:
                board.drawResultScreen(graphics);
                break;
            case 14:
                board.drawPauseMenu(graphics);
                break;
            case 15:
                board.drawNothing(graphics);
                break;
            case 16:
                board.drawTutorialLoadingScreen(graphics);
                break;
            case 17:
                board.drawTutorialScreen(graphics);
                break;
            case 18:
                drawGame(graphics);
                break;
            case 19:
                board.drawHelpScreen(graphics);
                break;
            case 20:
            case 39:
            case 46:
                board.drawLanguageSelect(graphics);
                break;
            case 21:
                board.drawFirstNameEntry(graphics);
                break;
            case 22:
                board.drawWorldSelect(graphics);
                break;
            case 23:
                board.drawPuzzleSelect(graphics);
                break;
            case 24:
                board.drawGameModeMenu(graphics);
                break;
            case 25:
                board.drawNewOrLoadMenu(graphics);
                break;
            case 26:
                board.drawHelpMenu(graphics);
                break;
            case 29:
                board.drawNewGameSlots(graphics);
                break;
            case 30:
                board.drawLoadGameSlots(graphics);
                break;
            case 31:
                board.drawSlotNameEntry(graphics);
                break;
            case 32:
                board.drawConfirmScreen(graphics);
                break;
            case 33:
                board.drawNewWorldScreen(graphics);
                break;
            case 34:
                board.drawPuzzleUnlockedScreen(graphics);
                break;
            case 35:
                board.drawQuitConfirmScreen(graphics);
                break;
            case 36:
                board.drawBackgroundAndDemo(graphics);
                break;
            case 40:
                board.drawGameCompletedScreen(graphics);
                break;
            case 43:
                board.drawRulesScreen(graphics);
                break;
            case 44:
            case 45:
                board.drawMoreGamesScreen(graphics);
                break;
            case 47:
                board.drawFullVersionScreen(graphics);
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
            board.drawDemoBanner(graphics);

        // Outside state 17 the left soft-key sprite is drawn at x 2, y 292. In state 17 a label is
        // drawn only when tutorialActors[2] shows frame 12 and the mode and step match a listed
        // case. For example, mode 0 with classicLevel 0 and step 5 passes, since 5 is at most 14 and is
        // not 11.
        if (board.leftSoftKey != -1) {
            if (board.screenState != 17)
                softKeyFrames[board.leftSoftKey].draw(graphics, 2, 292, 0);
            else {
                if (tutorialActors[2].getFrame() == 12
                        && ((mode == 0 && classicLevel != 0 && (board.tutorialStep == 0 || board.tutorialStep == 1 || board.tutorialStep == 3))
                        || (mode == 0 && classicLevel == 0 && (board.tutorialStep <= 14 && board.tutorialStep != 11))
                        || (mode == 1 && (board.tutorialStep == 0 || board.tutorialStep == 1 || board.tutorialStep == 2 || board.tutorialStep == 3 || board.tutorialStep == 4) && tutorialActors[2]
                        .getAnimation() == 4)
                        || (mode == 2
                        && (board.tutorialStep == 0 || board.tutorialStep == 1 || board.tutorialStep == 2 || board.tutorialStep == 3 || board.tutorialStep == 4) && tutorialActors[2]
                        .getAnimation() == 4))) {
                    int labelFrame = 45;
                    // Modes 1 and 2, and mode 0 at classicLevel 0, use the second label set (62 instead
                    // of 45).
                    if ((classicLevel == 0 && mode == 0) || mode == 2 || mode == 1)
                        labelFrame = 62;
                    int yOff = 0;
                    // These four languages lower the label by 15 pixels.
                    if (language.equals("el") || language.equals("ru")
                            || language.equals("zh-hans")
                            || language.equals("zh-hant"))
                        yOff = 15;
                    board.softKeyLabels.drawFrame(graphics, labelFrame, 0, yOff, 0);
                }
            }
        }

        // Same gate as the left key, with the label drawn at x 212.
        if (board.rightSoftKey != -1) {
            if (board.screenState != 17)
                softKeyFrames[board.rightSoftKey].draw(graphics, 212, 292, 0);
            else {
                if (tutorialActors[2].getFrame() == 12
                        && ((mode == 0 && classicLevel != 0 && (board.tutorialStep == 0 || board.tutorialStep == 1 || board.tutorialStep == 3))
                        || (mode == 0 && classicLevel == 0 && (board.tutorialStep <= 14 && board.tutorialStep != 11))
                        || (mode == 1 && (board.tutorialStep == 0 || board.tutorialStep == 1 || board.tutorialStep == 2 || board.tutorialStep == 3 || board.tutorialStep == 4) && tutorialActors[2]
                        .getAnimation() == 4)
                        || (mode == 2
                        && (board.tutorialStep == 0 || board.tutorialStep == 1 || board.tutorialStep == 2 || board.tutorialStep == 3 || board.tutorialStep == 4) && tutorialActors[2]
                        .getAnimation() == 4))) {
                    int labelFrame = 46;
                    int lastStepLabelFrame = 47;
                    if ((classicLevel == 0 && mode == 0) || mode == 2 || mode == 1) {
                        labelFrame = 63;
                        lastStepLabelFrame = 64;
                    }
                    int yOff = 0;
                    if (language.equals("el") || language.equals("ru")
                            || language.equals("zh-hans")
                            || language.equals("zh-hant"))
                        yOff = 15;
                    // The second frame (lastStepLabelFrame) is chosen only at each mode's last step. For
                    // example, mode 1 at step 4 with animation 4 draws 64, while the same mode at step
                    // 2 draws 63.
                    if ((mode == 0 && classicLevel != 0 && board.tutorialStep != 3)
                            || (mode == 0 && classicLevel == 0 && board.tutorialStep != 14 && board.tutorialStep != 11)
                            || ((mode == 1 || mode == 2) && board.tutorialStep != 4))
                        board.softKeyLabels.drawFrame(graphics, labelFrame, 0, yOff, 0);
                    else
                        board.softKeyLabels.drawFrame(graphics, lastStepLabelFrame, 0, yOff, 0);
                }
            }
        }
    }

    /**
     * Drops references to level graphics and cell data so they can be garbage collected. Static
     * cells such as cannon, popupSprite and extraCells are cleared too, since they would otherwise
     * outlive this screen's level.
     */
    public void releaseResources() {
        if (grid != null)
            grid = null;
        if (board.backgroundImage != null)
            board.backgroundImage = null;
        if (board.boardImage != null)
            board.boardImage = null;
        if (board.borderSheet != null)
            board.borderSheet = null;
        cells = null;
        board.messagePanel = null;
        tileNeighbors = null;
        popupSprite = null;
        if (board.overlayImage != null)
            board.overlayImage = null;
        if (board.effectImage != null)
            board.effectImage = null;
        board.bubbleImages = null;
        board.shadowImage = null;
        board.cellImages = null;
        cannon = null;
        extraCells = null;
        board.cellHitBoxes = null;
        board.cellLeftLinkBoxes = null;
        board.cellMiddleBoxes = null;
        board.cellRightLinkBoxes = null;
        board.slotHitBoxes = null;
        board.slotLeftLinkBoxes = null;
        board.slotMiddleBoxes = null;
        board.slotRightLinkBoxes = null;
        board.pieceHitBoxes = null;
        board.pieceLeftLinkBoxes = null;
        board.pieceMiddleBoxes = null;
        board.pieceRightLinkBoxes = null;
        resetSlots();

        // Both flags are set back to true before the next level starts.
        canSpawn = true;
        canAdvance = true;


        cells = null;

        // collectGarbage runs last, after every reference above has been cleared.
        collectGarbage();
    }

    /**
     * Starts a level's play on screen 17 or 9: the clock, the points of screen 18 and the score
     * counters start again from 0, and the stats screen shows this level's number. The tutorial
     * plays on the level's board, which its loader (screen 16) does not load, so it is loaded here.
     * The loaders' frame count and the tutorial's step start again too, so the next loader and
     * the next tutorial run from their start.
     */
    public void startLevel() {
        if (board.screenState == 17) {
            // Play loads the board again and deals its pieces from the first.
            int dealt = sequenceIndex;
            for (board.frameCount = 5; board.frameCount <= 40; board.frameCount += 5)
                board.loadLevelStep();
            sequenceIndex = dealt;
        }
        board.frameCount = 0;
        board.tutorialStep = 0;
        board.hours = 0;
        board.minutes = 0;
        board.seconds = 0;
        board.ticks = 0;
        board.bonusGameScore = 0;
        board.currentScore = 0;
        board.targetScore = 0;
        board.levelReached = classicLevel + 1;
        // The first piece comes in from the corner, as every later one does.
        pieceX = 0;
        pieceY = 0;
    }

    /**
     * With no saved record, the game starts in classic mode with no puzzle unlocked and every
     * puzzle record cleared but its fixed colUnlockLevel column.
     */
    public void resetProgress() {
        mode = 0;
        unlockedPuzzleCount = 0;
        for (int i = 0; i < puzzleRecords.length; i++) {
            puzzleRecords[i][colUnlockState] = 0;
            puzzleRecords[i][colDone] = 0;
            puzzleRecords[i][colLastRating] = 0;
            puzzleRecords[i][colBestRating] = 0;
        }
    }

    /**
     * What both play painters draw before drawFrame: the background, the launcher and the board.
     * The tutorial shows its own pieces over the background and launcher, and leaves the board,
     * which paintBoard would also play, as the level's play is to find it.
     */
    public void drawPlayfield(Graphics g) {
        drawBackground(g);
        drawLauncher(g);
        if (board.screenState != 17)
            paintBoard(g);
    }

    /*
     * Runs the screen state machine for a MIDP lcdui game screen: handleKeys switches on board.screenState,
     * reads the key queries on GameScreen, and moves board.screenState to the next screen number, usually
     * followed by updateState and flushInput. Menu screens change board.scrollOffset and shared fields such
     * as classicLevel, puzzleIndex, mode and the save-slot arrays, and they call resetGame, releaseResources
     * and stopSounds before a play screen starts. Play screens 9 and 18 break out of the switch into
     * a shared tail, which handles select flags, optional level cycling, back-to-pause and the
     * hold-and-release shot. That tail reads the per-game fields declared here, while the static AnimatedSprite
     * tables hold sprites shared by every instance.
     */

    /*
     * Extends BaseScreen for key states, commands and opening links, and implements GameConstants,
     * whose static TRACKS table is indexed by board.selectedSlot whenever a slot label is set below.
     */

    /**
     * Called once per input pass. Each case polls the key queries of board, applies at most one
     * transition, and usually ends with updateState and flushInput so the new screen is drawn and
     * the next key is read after the delay. The delay values differ per case and are passed
     * through unchanged.
     */
    public void handleKeys() {
        // Every case except 9 and 18 returns, so only those two play states reach the shared tail
        // after the switch.
        switch (this.board.screenState) {
            case 1:
                // Down in the idle phase moves the cursor with scrollUpIndex bounded by
                // lastMenuIndex - 1; if the result is still non-negative, the down-arrow animation
                // starts in menuScrollSprites[1] and menuUpSprites[1].
                if (this.board.isUpPressed() && menuScrollPhase == 0) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex - 1);
                    // Skip the menu entries whose links are missing
                    int skipIndex = 3;
                    // skipIndex is 3 by default and 2 when only portalUrl is set. Landing on it
                    // moves the cursor back one entry per absent link: both absent subtracts 2 (3
                    // becomes 1), one absent subtracts 1, and both present leaves it unchanged.
                    if (portalUrl != null && demoUrl == null) {
                        skipIndex = 2;
                    }
                    if (this.board.scrollOffset == skipIndex) {
                        if (portalUrl == null && demoUrl == null) {
                            if (portalUrl == null) {
                                this.board.scrollOffset--;
                            }
                            if (demoUrl == null) {
                                this.board.scrollOffset--;
                            }
                        }
                        if (portalUrl != null && demoUrl == null && demoUrl == null) {
                            this.board.scrollOffset--;
                        }
                        if (portalUrl == null && demoUrl != null && portalUrl == null) {
                            this.board.scrollOffset--;
                        }
                    }
                    if (this.board.scrollOffset >= 0) {
                        menuScrollPhase = 1;
                        menuScrollSprites[menuScrollPhase].setAnimation(0);
                        menuUpSpriteIndex = 1;
                        menuUpSprites[menuUpSpriteIndex].setAnimation(8);
                    }
                    this.board.flushInput(555);
                }
                // Up mirrors the down branch with scrollDownIndex: skipIndex is 2 by default and 3 when
                // only demoUrl is set, and landing on it moves forward one entry per absent
                // link, so with both absent 2 becomes 4.
                if (this.board.isDownPressed() && menuScrollPhase == 0) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex - 1);
                    int skipIndex = 2;
                    if (portalUrl == null && demoUrl != null) {
                        skipIndex = 3;
                    }
                    if (this.board.scrollOffset == skipIndex) {
                        if (portalUrl == null && demoUrl == null) {
                            if (portalUrl == null) {
                                this.board.scrollOffset++;
                            }
                            if (demoUrl == null) {
                                this.board.scrollOffset++;
                            }
                        }
                        if (portalUrl != null && demoUrl == null && demoUrl == null) {
                            this.board.scrollOffset++;
                        }
                        if (portalUrl == null && demoUrl != null && portalUrl == null) {
                            this.board.scrollOffset++;
                        }
                    }
                    // The up-arrow animation starts only while the cursor is still within
                    // lastMenuIndex - 1.
                    if (this.board.scrollOffset <= this.board.lastMenuIndex - 1) {
                        menuScrollPhase = 2;
                        menuScrollSprites[menuScrollPhase].setAnimation(1);
                        menuDownSpriteIndex = 1;
                        menuDownSprites[menuDownSpriteIndex].setAnimation(7);
                    }
                    this.board.flushInput(555);
                }
                // When the arrow animation for phase 1 or 2 is no longer running at tickMillis,
                // the menu drops back to idle and menuScrollSprites[0] gets state 2, which re-enables the
                // up and down branches.
                if ((menuScrollPhase == 2 || menuScrollPhase == 1) && !menuScrollSprites[menuScrollPhase].update(tickMillis)) {
                    menuScrollPhase = 0;
                    menuScrollSprites[menuScrollPhase].setAnimation(2);
                }
                // Nothing below runs unless select or confirm was pressed in this pass.
                if (!this.board.isLeftSoftKeyPressed() && !this.board.isFirePressed()) {
                    return;
                }
                // Remembered so that back from states 4, 7, 26, 44 and 45 returns the cursor to
                // this entry.
                this.board.lastMainMenuEntry = this.board.scrollOffset;
                switch (this.board.scrollOffset) {
                    case 0:
                        // Without a save the first entry goes to state 21 and shuffles; with one
                        // it goes to state 25 and sets label 1 from TRACKS at selectedSlot.
                        if (!this.board.hasSavedGame) {
                            this.board.screenState = 21;
                            this.board.resetGameData();
                            break;
                        }
                        this.board.screenState = 25;
                        this.board.handleSave((byte) 1, GameConstants.TRACKS[this.board.selectedSlot]);
                        break;
                    case 1:
                        this.board.screenState = 26;
                        break;
                    case 2:
                        this.board.screenState = 47;
                        break;
                    case 3:
                        this.board.screenState = 45;
                        break;
                    case 4:
                        this.board.screenState = 4;
                        break;
                    case 5:
                        this.board.screenState = 7;
                        break;
                    default:
                        break;
                }
                // After any choice the cursor resets to 0 for the screen being entered.
                this.board.scrollOffset = 0;
                this.board.updateState();
                this.board.flushInput(555);
                return;
            // Level picker inside a group: up and down wrap over lastMenuIndex, and confirm derives
            // the level from the group.
            case 2:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (!this.board.isLeftSoftKeyPressed() && !this.board.isFirePressed()) {
                    return;
                }
                soundPromptImage = null;
                this.board.handleSave((byte) 1, GameConstants.TRACKS[0]);
                // For example group 3 with entry 2 gives 3 * 5 + 2 = 17.
                classicLevel = this.board.selectedWorld * 5 + this.board.scrollOffset;
                resetGame();
                this.board.playState = 0;
                mode = 0;
                // Levels 0, 1, 5, 8, 12, 14 and 18 go to state 16 until their seenLevel flag is
                // set; every other level goes straight to state 8. The same test is repeated
                // wherever a level starts.
                if (classicLevel == 0 && !this.board.level0TutorialSeen || classicLevel == 1 && !this.board.level1TutorialSeen || classicLevel == 5 && !this.board.level5TutorialSeen
                        || classicLevel == 12 && !this.board.level12TutorialSeen || classicLevel == 18 && !this.board.level18TutorialSeen || classicLevel == 8 && !this.board.level8TutorialSeen
                        || classicLevel == 14 && !this.board.level14TutorialSeen) {
                    stopSounds();
                    this.board.screenState = 16;
                    this.board.updateState();
                } else {
                    stopSounds();
                    this.board.screenState = 8;
                    this.board.updateState();
                }
                this.board.flushInput(59);
                return;
            // Options screen. Entry 0 toggles sound, entry 1 opens the language list in state 46
            // with the scroll window reset, and back restores the main-menu cursor saved in
            // lastMainMenuEntry.
            case 4:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    switch (this.board.scrollOffset) {
                        case 0:
                            soundOn = !soundOn;
                            this.board.flushInput(57);
                            break;
                        case 1:
                            this.board.languageOffset = 0;
                            this.board.scrollOffset = 0;
                            this.board.screenState = 46;
                            this.board.flushInput(57);
                            break;
                        default:
                            break;
                    }
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 1;
                    this.board.scrollOffset = 0;
                    this.board.scrollOffset = this.board.lastMainMenuEntry;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Text pages 5 and 6 move selection by one per press without wrapping; back returns to
            // state 26 with the cursor on lastSubmenu, the entry that opened the page.
            case 5:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset--;
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset++;
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 26;
                    this.board.scrollOffset = 0;
                    this.board.scrollOffset = this.board.lastSubmenu;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            case 6:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset--;
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset++;
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 26;
                    this.board.scrollOffset = 0;
                    this.board.scrollOffset = this.board.lastSubmenu;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Select passes command 3 to the BaseScreen command handler; back returns to the main
            // menu.
            case 7:
                if (this.board.isLeftSoftKeyPressed()) {
                    runCommand(3);
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 1;
                    this.board.scrollOffset = 0;
                    this.board.scrollOffset = this.board.lastMainMenuEntry;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Play state; it has no case-specific keys and falls into the shared tail.
            case 9:
                break;
            // Any key at all returns to the main menu, playing sound 1 on the way.
            case 10:
                if (getKeyStates() != 0) {
                    this.board.scrollOffset = 0;
                    this.board.screenState = 1;
                    playSound(1);
                    this.board.updateState();
                    this.board.flushInput(57);
                    return;
                }
                return;
            // Select turns sound on and back turns it off; both go to state 0 and drop
            // soundPromptImage.
            case 11:
                if (this.board.isLeftSoftKeyPressed()) {
                    soundOn = true;
                    this.board.screenState = 0;
                    this.board.updateState();
                    this.board.flushInput(55);
                    soundPromptImage = null;
                    return;
                }
                if (this.board.isRightSoftKeyPressed()) {
                    soundOn = false;
                    this.board.screenState = 0;
                    this.board.updateState();
                    this.board.flushInput(56);
                    soundPromptImage = null;
                    return;
                }
                return;
            case 12:
                if (mode == 1 && mode != 1 || !this.board.isLeftSoftKeyPressed() && !this.board.isKey5Pressed() && !this.board.isFirePressed()) {
                    return;
                }
                // Resources are released before any branch; several branches release them again
                // before choosing the next screen.
                releaseResources();
                if (mode == 0) {
                    // Below level 24 the sequence advances. With demoUrl set it advances only
                    // while classicLevel is at most 4, so it stops at 5; without it every level up to 24
                    // is reachable.
                    if (classicLevel < 24) {
                        if (demoUrl != null) {
                            if (classicLevel <= 4) {
                                classicLevel++;
                            }
                        } else {
                            classicLevel++;
                        }
                        // Finishing level 4 gives classicLevel 5, and 5 % 5 == 0 marks the start of a
                        // new group, so the group screens are shown before any level starts.
                        if (mode == 0 && classicLevel % 5 == 0) {
                            releaseResources();
                            this.board.scrollOffset = this.board.selectedWorld;
                            int savedZone = this.board.highestUnlockedWorld;
                            // With demoUrl set, zone becomes 0 with four zones and the flow
                            // goes to state 47; otherwise zone is derived from highestUnlockedLevel.
                            if (demoUrl != null) {
                                this.board.highestUnlockedWorld = 0;
                                this.board.highestUnlockedLevel = 4;
                            } else {
                                // Integer division, e.g. highestUnlockedLevel 10 gives zone 2, which then
                                // indexes unlockedWorlds[1]; zone must be at least 1 here.
                                this.board.highestUnlockedWorld = this.board.highestUnlockedLevel / 5;
                            }
                            loadCellSprites();
                            if (demoUrl != null) {
                                this.board.screenState = 47;
                                this.board.updateState();
                            } else {
                                // A zone seen for the first time goes to state 33; an already
                                // unlocked one restores the previous zone and goes to the group
                                // picker. Either way the zone is then marked unlocked.
                                if (this.board.unlockedWorlds[this.board.highestUnlockedWorld - 1] == 0) {
                                    this.board.screenState = 33;
                                } else {
                                    this.board.highestUnlockedWorld = savedZone;
                                    this.board.screenState = 22;
                                }
                                this.board.unlockedWorlds[this.board.highestUnlockedWorld - 1] = 1;
                            }
                        } else if (puzzleUnlockPending && puzzleRecords[unlockedPuzzleCount - 1][0] == 1) {
                            puzzleRecords[unlockedPuzzleCount - 1][0] = 2;
                            puzzleUnlockPending = false;
                            this.board.screenState = 34;
                            playSound(9);
                        } else if (classicLevel == 0 && !this.board.level0TutorialSeen || classicLevel == 1 && !this.board.level1TutorialSeen || classicLevel == 5 && !this.board.level5TutorialSeen
                                || classicLevel == 12 && !this.board.level12TutorialSeen || classicLevel == 18 && !this.board.level18TutorialSeen || classicLevel == 8 && !this.board.level8TutorialSeen
                                || classicLevel == 14 && !this.board.level14TutorialSeen) {
                            releaseResources();
                            this.board.screenState = 16;
                        } else {
                            releaseResources();
                            this.board.screenState = 8;
                        }
                    } else {
                        // At level 24 the sequence ends in state 40, which for mode 0 returns to
                        // the main menu.
                        releaseResources();
                        this.board.screenState = 40;
                    }
                } else if (mode == 1) {
                    // Mode 1 returns to its list in state 23, unless allLevelsCompleted is true; then
                    // overallRank from overallRating sets ratingSprites[5] to 12 plus its value (3 gives
                    // 15) and state 40 is shown instead.
                    this.board.screenState = 23;
                    if (allLevelsCompleted()) {
                        overallRank = overallRating();
                        ratingSprites[5].setAnimation(12 + overallRank);
                        this.board.screenState = 40;
                    }
                }
                // Outside mode 1 the slot label is updated, but with demoUrl set only while
                // classicLevel is at most 4; resetGame then prepares the next level.
                if (mode != 1) {
                    if (demoUrl != null) {
                        if (classicLevel <= 4) {
                            this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                        }
                    } else {
                        this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                    }
                    resetGame();
                }
                // The static rowSpacing is shared by all instances, so it is reset before the
                // next screen draws.
                GameScreen.rowSpacing = 0;
                this.board.updateState();
                this.board.flushInput(556);
                return;
            // Select restarts the current level in state 8 after releasing resources and
            // resetting; back releases resources, updates the label and returns to the main menu.
            case 13:
                if (this.board.isLeftSoftKeyPressed()) {
                    releaseResources();
                    this.board.screenState = 8;
                    resetGame();
                    this.board.updateState();
                    this.board.flushInput(556);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    releaseResources();
                    this.board.screenState = 1;
                    this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                    this.board.updateState();
                    this.board.flushInput(556);
                    return;
                }
                return;
            // Pause menu. Up and down wrap over lastMenuIndex; select, fire or confirm act on the
            // entry.
            case 14:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.flushInput(450);
                } else if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.flushInput(460);
                }
                if (!this.board.isLeftSoftKeyPressed() && !this.board.isKey5Pressed() && !this.board.isFirePressed()) {
                    return;
                }
                switch (this.board.scrollOffset) {
                    case 0:
                        // Resume goes to state 18 when resumePlayState is 18, otherwise to play state 9.
                        if (resumePlayState == 18) {
                            this.board.screenState = 18;
                        } else {
                            this.board.screenState = 9;
                            // When an opening sequence is pending (isBonusReady set, bonusRoundOver
                            // clear, bonusGamePhase 0), resuming sets cells[1][0] to state 2, which
                            // blocks firing in the tail, queues action 7, and puts the cursor at x
                            // 154.
                            if (isBonusReady && !bonusRoundOver && bonusGamePhase == 0) {
                                commandState = 0;
                                cells[1][0].setAnimation(2);
                                addSlot(7, 0, 0, 0, 0, 0, 0);
                                commandState = 0;
                                bonusTimerTicks = 0;
                                this.board.timeLeft = 154;
                                bonusGamePhase = 0;
                                fadeLevel = 0;
                                if (bonusGamePhase == 1) {
                                    fadeLevel = savedFadeLevel;
                                } else {
                                    fadeLevel = 0;
                                }
                                stopSounds();
                            }
                        }
                        this.board.updateState();
                        this.board.flushInput(57);
                        return;
                    // Entries 1 and 2 toggle flags in place and stay on the pause menu without a
                    // refresh.
                    case 1:
                        soundOn = !soundOn;
                        this.board.flushInput(57);
                        return;
                    case 2:
                        showAimGuide = !showAimGuide;
                        this.board.flushInput(59);
                        return;
                    // Entry 3 goes to state 35, which asks before leaving play.
                    case 3:
                        this.board.screenState = 35;
                        this.board.updateState();
                        this.board.flushInput(59);
                        break;
                    default:
                        break;
                }
                return;
            // Step-through text shown before a level or mode. board.tutorialStep counts the steps,
            // tutorialActors[2]'s timer gates when input is accepted, and the seen flags record
            // completion so state 16 is skipped next time.
            case 17:
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.scrollOffset = 0;
                    // Back before the last step skips ahead. It applies when tutorialActors[2] is
                    // not yet in its final state (3 for levels other than 0, 5 otherwise) and its
                    // timer is exactly 1300; for levels other than 0 the level's own sprite must
                    // also not yet hold its marker state.
                    if (mode == 0 && classicLevel != 0 && this.board.tutorialStep < 3 && tutorialActors[2].getAnimation() != 3 && tutorialActors[2].getTime() == 1300 && (mode == 0 && classicLevel == 0
                            || mode == 0 && classicLevel == 1 && tutorialActors[5].getAnimation() != 159 || mode == 0 && classicLevel == 5 && tutorialActors[3].getAnimation() != 182
                            || mode == 0 && classicLevel == 12 && tutorialActors[3].getAnimation() != 209 || mode == 0 && classicLevel == 18 && tutorialActors[5].getAnimation() != 170
                            || mode == 0 && classicLevel == 14 && tutorialActors[5].getAnimation() != 163 || mode == 0 && classicLevel == 8 && tutorialActors[5].getAnimation() != 162) || mode == 0
                            && classicLevel == 0 && this.board.tutorialStep < 14 && tutorialActors[2].getAnimation() != 5 && tutorialActors[2].getTime() == 1300 && this.board.tutorialStep != 11
                            || mode == 1 && puzzleIndex == 0 && this.board.tutorialStep < 4 && tutorialActors[2].getAnimation() != 5 && tutorialActors[2].getTime() == 1300
                            || mode == 2 && this.board.tutorialStep < 4 && tutorialActors[2].getAnimation() != 5 && tutorialActors[2].getTime() == 1300) {
                        // The jump target is the last step: 15 for level 0 and 4 for other levels
                        // and for modes 1 and 2.
                        if (mode == 0) {
                            if (classicLevel == 0) {
                                this.board.tutorialStep = 15;
                                tutorialActors[2].setAnimation(5);
                            } else {
                                this.board.tutorialStep = 4;
                                tutorialActors[2].setAnimation(3);
                            }
                        } else if (mode == 1) {
                            this.board.tutorialStep = 4;
                            tutorialActors[2].setAnimation(5);
                        } else if (mode == 2) {
                            this.board.tutorialStep = 4;
                            tutorialActors[2].setAnimation(5);
                        }
                        // Setting the seen flag makes the next start of this level or mode go
                        // straight to state 8.
                        if (mode == 0) {
                            if (classicLevel == 1) {
                                this.board.level1TutorialSeen = true;
                            } else if (classicLevel == 5) {
                                this.board.level5TutorialSeen = true;
                            } else if (classicLevel == 12) {
                                this.board.level12TutorialSeen = true;
                            } else if (classicLevel == 18) {
                                this.board.level18TutorialSeen = true;
                            } else if (classicLevel == 8) {
                                this.board.level8TutorialSeen = true;
                            } else if (classicLevel == 14) {
                                this.board.level14TutorialSeen = true;
                            } else if (classicLevel == 0) {
                                this.board.level0TutorialSeen = true;
                            }
                        } else if (mode == 1 && puzzleIndex == 0) {
                            this.board.puzzleTutorialSeen = true;
                        } else if (mode == 2) {
                            this.board.challengeTutorialSeen = true;
                        }
                        this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                        this.board.flushInput(59);
                    } else if (mode == 0 && classicLevel != 0 && this.board.tutorialStep == 3 && tutorialActors[2].getTime() >= 1140
                            || mode == 0 && classicLevel == 0 && this.board.tutorialStep == 14 && tutorialActors[2].getTime() >= 1140
                            || mode == 1 && this.board.tutorialStep == 4 && tutorialActors[2].getTime() >= 1040
                            || mode == 2 && this.board.tutorialStep == 4 && tutorialActors[2].getTime() >= 1040) {
                        this.board.tutorialStep = 0;
                        if (mode == 0) {
                            if (classicLevel == 0) {
                                tutorialActors[2].setAnimation(4);
                                tutorialActors[0].setAnimation(6);
                                tutorialActors[1].setAnimation(7);
                            } else {
                                tutorialActors[2].setAnimation(2);
                                tutorialActors[0].setAnimation(0);
                                tutorialActors[1].setAnimation(1);
                            }
                        } else if (mode == 1 || mode == 2) {
                            tutorialActors[2].setAnimation(4);
                            tutorialActors[0].setAnimation(6);
                            tutorialActors[1].setAnimation(7);
                        }
                        // Each listed level puts its own sprites into fixed states and sets its
                        // seen flag; level 0, mode 1 with puzzleIndex 0 and mode 2 set only
                        // tutorialActors[3].
                        if (mode == 0) {
                            if (classicLevel == 1) {
                                tutorialActors[3].setAnimation(10);
                                tutorialActors[5].setAnimation(160);
                                tutorialActors[4].setAnimation(24);
                                this.board.level1TutorialSeen = true;
                            } else if (classicLevel == 5) {
                                tutorialActors[3].setAnimation(181);
                                tutorialActors[4].setAnimation(24);
                                tutorialActors[5].setAnimation(19);
                                this.board.level5TutorialSeen = true;
                            } else if (classicLevel == 12) {
                                tutorialActors[3].setAnimation(208);
                                tutorialActors[4].setAnimation(24);
                                tutorialActors[5].setAnimation(13);
                                this.board.level12TutorialSeen = true;
                            } else if (classicLevel == 18) {
                                tutorialActors[5].setAnimation(169);
                                tutorialActors[4].setAnimation(24);
                                tutorialActors[3].setAnimation(14);
                                this.board.level18TutorialSeen = true;
                            } else if (classicLevel == 8) {
                                tutorialActors[3].setAnimation(11);
                                tutorialActors[5].setAnimation(161);
                                tutorialActors[4].setAnimation(24);
                                this.board.level8TutorialSeen = true;
                            } else if (classicLevel == 14) {
                                tutorialActors[3].setAnimation(15);
                                tutorialActors[5].setAnimation(164);
                                tutorialActors[4].setAnimation(24);
                                this.board.level14TutorialSeen = true;
                            } else if (classicLevel == 0) {
                                tutorialActors[3].setAnimation(165);
                                this.board.level0TutorialSeen = true;
                            }
                        } else if (mode == 1 && puzzleIndex == 0) {
                            tutorialActors[3].setAnimation(179);
                            this.board.puzzleTutorialSeen = true;
                        } else if (mode == 2) {
                            tutorialActors[3].setAnimation(180);
                            this.board.challengeTutorialSeen = true;
                        }
                        this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                        this.board.updateState();
                        this.board.flushInput(59);
                    }
                    // Either back path resets the shared rowSpacing and the cursor.
                    GameScreen.rowSpacing = 0;
                    this.board.scrollOffset = 0;
                } else if (this.board.isLeftSoftKeyPressed()) {
                    this.board.scrollOffset = 0;
                    if (tutorialActors[2].getTime() >= 1300) {
                        // On level 0, step 11 waits until tutorialActors[3]'s timer reaches 5940
                        // before any press counts.
                        if (mode == 0 && classicLevel == 0 && this.board.tutorialStep == 11 && tutorialActors[3].getTime() < 5940) {
                            return;
                        }
                        // Level 8 counts presses in tutorialCounter. At step 1 a press with the
                        // counter at 91 only raises it and changes tutorialActors[3]; other presses
                        // raise both counter and step while tutorialActors[5] is not in state 162.
                        if (mode == 0 && classicLevel == 8) {
                            if (this.board.tutorialStep == 1) {
                                if (this.board.tutorialCounter == 91) {
                                    this.board.tutorialCounter++;
                                    tutorialActors[3].setAnimation(12);
                                } else if (tutorialActors[5].getAnimation() != 162) {
                                    this.board.tutorialCounter++;
                                    this.board.tutorialStep++;
                                }
                            } else if (tutorialActors[5].getAnimation() != 162) {
                                this.board.tutorialCounter++;
                                this.board.tutorialStep++;
                            }
                        } else if (mode == 1 || mode == 2 || mode == 0 && classicLevel == 0 || mode == 0 && classicLevel == 1 && tutorialActors[5].getAnimation() != 159
                                || mode == 0 && classicLevel == 5 && tutorialActors[3].getAnimation() != 182 || mode == 0 && classicLevel == 12 && tutorialActors[3].getAnimation() != 209
                                || mode == 0 && classicLevel == 18 && tutorialActors[5].getAnimation() != 170 || mode == 0 && classicLevel == 14 && tutorialActors[5].getAnimation() != 163
                                || mode == 0 && classicLevel == 8 && tutorialActors[5].getAnimation() != 162) {
                            this.board.tutorialStep++;
                        }
                        // Level 0 changes its text sprite at steps 2, 3, 4, 7, 9 and 11; steps 3
                        // and 9 also place markerSprite at fixed coordinates (8, 160 and 26, 8).
                        if (mode == 0 && classicLevel == 0) {
                            if (this.board.tutorialStep == 2) {
                                tutorialActors[3].setAnimation(166);
                            }
                            if (this.board.tutorialStep == 3) {
                                tutorialActors[3].setAnimation(173);
                                this.board.markerSprite.setAnimation(174);
                                this.board.tutorialMarkerX = 8;
                                this.board.tutorialMarkerY = 160;
                            }
                            if (this.board.tutorialStep == 4) {
                                tutorialActors[3].setAnimation(171);
                            }
                            if (this.board.tutorialStep == 7) {
                                tutorialActors[3].setAnimation(172);
                            }
                            if (this.board.tutorialStep == 9) {
                                tutorialActors[3].setAnimation(176);
                                this.board.markerSprite.setAnimation(177);
                                this.board.tutorialMarkerX = 26;
                                this.board.tutorialMarkerY = 8;
                            }
                            if (this.board.tutorialStep == 11) {
                                tutorialActors[3].setAnimation(167);
                            }
                        }
                        // Because of the trailing mode == 0, this runs only in mode 0, for the
                        // listed levels at step 2. Putting the marker sprite into the tested state
                        // makes the advance condition above fail on later presses of that level.
                        if ((mode == 0 && classicLevel != 0 && this.board.tutorialStep == 2 && (mode == 0 && classicLevel == 1 && tutorialActors[5].getAnimation() != 159
                                || mode == 0 && classicLevel == 5 && tutorialActors[3].getAnimation() != 182 || mode == 0 && classicLevel == 12 && tutorialActors[3].getAnimation() != 209
                                || mode == 0 && classicLevel == 18 && tutorialActors[5].getAnimation() != 170 || mode == 0 && classicLevel == 8 && tutorialActors[5].getAnimation() != 162
                                || mode == 0 && classicLevel == 14 && tutorialActors[5].getAnimation() != 163) || mode == 0 && classicLevel == 0 && this.board.tutorialStep == 15
                                || mode == 1 && puzzleIndex == 0 && this.board.tutorialStep == 4 || mode == 2 && this.board.tutorialStep == 4) && mode == 0) {
                            if (classicLevel == 1) {
                                tutorialActors[5].setAnimation(159);
                            } else if (classicLevel == 5) {
                                tutorialActors[3].setAnimation(182);
                            } else if (classicLevel == 12) {
                                tutorialActors[3].setAnimation(209);
                            } else if (classicLevel == 18) {
                                tutorialActors[5].setAnimation(170);
                            } else if (classicLevel == 8) {
                                tutorialActors[5].setAnimation(162);
                            } else if (classicLevel == 14) {
                                tutorialActors[5].setAnimation(163);
                            }
                        }
                        // Past the last step the step is clamped to its final value and
                        // tutorialActors[2] gets its final state, as in the back branch.
                        if (mode == 0 && classicLevel != 0 && this.board.tutorialStep >= 3 || mode == 0 && classicLevel == 0 && this.board.tutorialStep > 14
                                || mode == 1 && puzzleIndex == 0 && this.board.tutorialStep > 3 || mode == 2 && this.board.tutorialStep > 3) {
                            if (mode == 0) {
                                if (classicLevel == 0) {
                                    this.board.tutorialStep = 15;
                                    tutorialActors[2].setAnimation(5);
                                } else {
                                    this.board.tutorialStep = 4;
                                    tutorialActors[2].setAnimation(3);
                                }
                            } else if (mode == 1 && puzzleIndex == 0) {
                                this.board.tutorialStep = 3;
                                tutorialActors[2].setAnimation(5);
                            } else if (mode == 2) {
                                this.board.tutorialStep = 3;
                                tutorialActors[2].setAnimation(5);
                            }
                            // In mode 0 the level's seen flag is set, so it skips state 16 next
                            // time.
                            if (mode == 0) {
                                if (classicLevel == 1) {
                                    this.board.level1TutorialSeen = true;
                                } else if (classicLevel == 5) {
                                    this.board.level5TutorialSeen = true;
                                } else if (classicLevel == 12) {
                                    this.board.level12TutorialSeen = true;
                                } else if (classicLevel == 18) {
                                    this.board.level18TutorialSeen = true;
                                } else if (classicLevel == 8) {
                                    this.board.level8TutorialSeen = true;
                                } else if (classicLevel == 14) {
                                    this.board.level14TutorialSeen = true;
                                } else if (classicLevel == 0) {
                                    this.board.level0TutorialSeen = true;
                                }
                            } else if (mode == 1 && puzzleIndex == 0) {
                                this.board.puzzleTutorialSeen = false;
                            } else if (mode == 2) {
                                this.board.challengeTutorialSeen = false;
                            }
                            this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                        }
                    }
                    GameScreen.rowSpacing = 0;
                    this.board.updateState();
                    this.board.scrollOffset = 0;
                    this.board.flushInput(59);
                }
                // Up/down scrolling of the text is enabled only for the four listed languages,
                // clamped to 0..lastLineIndex rather than wrapped.
                if (!language.equals("el") && !language.equals("ru") && !language.equals("zh-hans") && !language.equals("zh-hant")) {
                    return;
                }
                if (this.board.isUpPressed()) {
                    if (this.board.scrollOffset > 0) {
                        this.board.scrollOffset--;
                    }
                    this.board.flushInput(450);
                    return;
                }
                if (this.board.isDownPressed()) {
                    if (this.board.scrollOffset < this.board.lastLineIndex) {
                        this.board.scrollOffset++;
                    }
                    this.board.flushInput(460);
                    return;
                }
                return;
            // Select at introTimer 31 jumps the frame to 100; the story then scrolls like state 17
            // and breaks into the shared tail.
            case 18:
                if (this.board.introTimer == 31 && this.board.isLeftSoftKeyPressed()) {
                    this.board.introTimer = 100;
                }
                if (!language.equals("el") && !language.equals("ru") && !language.equals("zh-hans") && !language.equals("zh-hant")) {
                    break;
                }
                if (this.board.isUpPressed()) {
                    if (this.board.scrollOffset > 0) {
                        this.board.scrollOffset--;
                    }
                    this.board.flushInput(450);
                    break;
                }
                if (this.board.isDownPressed()) {
                    if (this.board.scrollOffset < this.board.lastLineIndex) {
                        this.board.scrollOffset++;
                    }
                    this.board.flushInput(460);
                }
                break;
            // Language list. For example with languageCount 10, moving down onto entry 6 raises
            // languageOffset from 0 to 1, and wrapping up to entry 6 or past it sets it to
            // 10 - 6 = 4.
            case 20:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.scrollOffset >= 6) {
                            this.board.languageOffset = languageCount - 6;
                        } else if (this.board.languageOffset > 0) {
                            this.board.languageOffset--;
                        }
                    }
                    this.board.flushInput(450);
                } else if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.scrollOffset >= 6 && this.board.languageOffset < languageCount - 6) {
                            this.board.languageOffset++;
                        } else if (this.board.scrollOffset == 0) {
                            this.board.languageOffset = 0;
                        }
                    }
                    this.board.flushInput(460);
                }
                // Lists of six or fewer entries fit the window, so the offset is held at 0.
                if (languageCount < 7) {
                    this.board.languageOffset = 0;
                }
                if (!this.board.isLeftSoftKeyPressed() && !this.board.isFirePressed()) {
                    return;
                }
                // Confirming loads fonts, text and demo message for the chosen index, then ends on
                // the main menu with playSound(1) and the cursor at 0.
                this.board.languageOffset = 0;
                this.board.screenState = 10;
                loadFonts(this.board.scrollOffset);
                loadText(languageCodes[this.board.scrollOffset]);
                loadDemoMessage(this.board.scrollOffset);
                if (demoMessage != null) {
                    this.board.screenState = 36;
                } else {
                    this.board.screenState = 10;
                }
                this.board.screenState = 1;
                playSound(1);
                this.board.scrollOffset = 0;
                this.board.updateState();
                this.board.flushInput(555);
                return;
            // Name entry for a new save. Confirm is refused while inputText holds one of these
            // three fixed six-character values.
            case 21:
                if (this.board.inputText.toString().equals("<<<<<<") || this.board.inputText.toString().equals("------")
                        || this.board.inputText.toString().equals("      ")) {
                    this.board.nameTyped = false;
                }
                // Accepting the name marks a save, sets hideContinueEntry and assigns it to slot 0, then opens
                // the slot menu in state 24.
                if ((this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) && this.board.nameTyped) {
                    this.board.nameTyped = false;
                    this.board.hasSavedGame = true;
                    this.board.hideContinueEntry = true;
                    this.board.screenState = 24;
                    this.board.updateState();
                    this.board.commitText(0);
                    this.board.flushInput(555);
                }
                // handleTextInput runs on every pass in this state, whether or not a key was pressed.
                this.board.handleTextInput();
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 1;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Group picker: up and down move scrollOffset over lastGroupIndex and set the matching
            // worldPickerSprites animation.
            case 22:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.previousGroup(this.board.lastGroupIndex, this.board.scrollOffset);
                    worldPickerSprites[this.board.scrollOffset].setAnimation(0 + this.board.scrollOffset);
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.nextGroup(this.board.lastGroupIndex, this.board.scrollOffset);
                    worldPickerSprites[this.board.scrollOffset].setAnimation(0 + this.board.scrollOffset);
                    this.board.flushInput(555);
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    this.board.hideContinueEntry = false;
                    this.board.hasSavedGame = true;
                    soundPromptImage = null;
                    // Confirm starts the first level of the focused group, e.g. scrollOffset 2 gives
                    // classicLevel 10.
                    this.board.selectedWorld = this.board.scrollOffset;
                    classicLevel = this.board.selectedWorld * 5;
                    resetGame();
                    this.board.playState = 0;
                    mode = 0;
                    if (classicLevel == 0 && !this.board.level0TutorialSeen || classicLevel == 1 && !this.board.level1TutorialSeen || classicLevel == 5 && !this.board.level5TutorialSeen
                            || classicLevel == 12 && !this.board.level12TutorialSeen || classicLevel == 18 && !this.board.level18TutorialSeen || classicLevel == 8 && !this.board.level8TutorialSeen
                            || classicLevel == 14 && !this.board.level14TutorialSeen) {
                        stopSounds();
                        this.board.screenState = 16;
                        this.board.updateState();
                    } else {
                        stopSounds();
                        this.board.screenState = 8;
                        this.board.updateState();
                    }
                    this.board.flushInput(59);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 24;
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(59);
                    return;
                }
                return;
            // Mode 1 list, active only when unlockedPuzzleCount is positive. listOffset keeps the cursor
            // within a window of about nine rows.
            case 23:
                if (this.board.isUpPressed() && unlockedPuzzleCount > 0) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    if (this.board.listOffset > 0) {
                        this.board.listOffset--;
                    }
                    // Wrapping up to the last entry of a list longer than nine moves the window to
                    // its end, lastMenuIndex - 9.
                    if (this.board.scrollOffset > 9 && this.board.scrollOffset == this.board.lastMenuIndex) {
                        this.board.listOffset = this.board.lastMenuIndex - 9;
                    }
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed() && unlockedPuzzleCount > 0) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    // Moving down past entry 9 slides the window by one; any other position resets
                    // it to the top.
                    if (this.board.scrollOffset > 9 && this.board.scrollOffset <= this.board.lastMenuIndex) {
                        this.board.listOffset++;
                    } else {
                        this.board.listOffset = 0;
                    }
                    this.board.flushInput(555);
                }
                // Confirm records the entry in puzzleIndex and enters mode 1; entry 0 shows state 16
                // until puzzleTutorialSeen is set.
                if ((this.board.isLeftSoftKeyPressed() || this.board.isKey5Pressed() || this.board.isFirePressed()) && unlockedPuzzleCount > 0) {
                    this.board.listOffset = 0;
                    mode = 1;
                    puzzleIndex = this.board.scrollOffset;
                    releaseResources();
                    resetGame();
                    if (puzzleIndex == 0 && !this.board.puzzleTutorialSeen) {
                        this.board.screenState = 16;
                    } else {
                        this.board.screenState = 8;
                    }
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.listOffset = 0;
                    this.board.screenState = 24;
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Slot menu. With a loaded slot and hideContinueEntry clear the options start with continuing the
            // current level; otherwise that entry is missing and every other option moves up by
            // one index.
            case 24:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    // With this table, entry 0 continues at the current classicLevel; entries 1 to 3
                    // pick a group, open the mode 1 list, and start mode 2.
                    if (this.board.slotLoaded && !this.board.hideContinueEntry) {
                        switch (this.board.scrollOffset) {
                            case 0:
                                this.board.flag12 = false;
                                resetGame();
                                this.board.playState = 0;
                                mode = 0;
                                if (classicLevel == 0 && !this.board.level0TutorialSeen || classicLevel == 1 && !this.board.level1TutorialSeen || classicLevel == 5 && !this.board.level5TutorialSeen
                                        || classicLevel == 12 && !this.board.level12TutorialSeen || classicLevel == 18 && !this.board.level18TutorialSeen || classicLevel == 8 && !this.board.level8TutorialSeen
                                        || classicLevel == 14 && !this.board.level14TutorialSeen) {
                                    releaseResources();
                                    stopSounds();
                                    this.board.screenState = 16;
                                    this.board.updateState();
                                    break;
                                }
                                releaseResources();
                                stopSounds();
                                this.board.screenState = 8;
                                this.board.updateState();
                                break;
                            case 1:
                                // Label 1 is set while saveNames is restored from the copies in
                                // saveNamesBackup once handleSave returns.
                                if (this.board.slotLoaded) {
                                    this.board.handleSave((byte) 1, GameConstants.TRACKS[this.board.selectedSlot]);
                                    this.board.saveNames[0] = this.board.saveNamesBackup[0];
                                    this.board.saveNames[1] = this.board.saveNamesBackup[1];
                                    this.board.saveNames[2] = this.board.saveNamesBackup[2];
                                    this.board.scrollOffset = 0;
                                    loadCellSprites();
                                    this.board.screenState = 22;
                                    break;
                                }
                                this.board.scrollOffset = 0;
                                loadCellSprites();
                                this.board.screenState = 22;
                                break;
                            case 2:
                                this.board.screenState = 23;
                                this.board.updateState();
                                stopSounds();
                                break;
                            case 3:
                                stopSounds();
                                mode = 2;
                                resetGame();
                                soundPromptImage = null;
                                this.board.playState = 0;
                                if (!this.board.challengeTutorialSeen) {
                                    this.board.screenState = 16;
                                } else {
                                    this.board.screenState = 8;
                                }
                                this.board.updateState();
                                this.board.flushInput(590);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Second table without the continue entry: 0 picks a group, 1 opens the
                        // mode 1 list, 2 starts mode 2.
                        switch (this.board.scrollOffset) {
                            case 0:
                                {
                                    if (this.board.slotLoaded) {
                                        // slotLoaded is cleared here, so the next pass through
                                        // state 24 keeps using this shorter table.
                                        this.board.slotLoaded = false;
                                        this.board.handleSave((byte) 1, GameConstants.TRACKS[this.board.selectedSlot]);
                                        this.board.saveNames[0] = this.board.saveNamesBackup[0];
                                        this.board.saveNames[1] = this.board.saveNamesBackup[1];
                                        this.board.saveNames[2] = this.board.saveNamesBackup[2];
                                        this.board.scrollOffset = 0;
                                        loadCellSprites();
                                        this.board.screenState = 22;
                                        break;
                                    }
                                    this.board.scrollOffset = 0;
                                    loadCellSprites();
                                    this.board.screenState = 22;
                                    break;
                                }
                            case 1:
                                this.board.screenState = 23;
                                this.board.updateState();
                                stopSounds();
                                break;
                            case 2:
                                stopSounds();
                                mode = 2;
                                resetGame();
                                soundPromptImage = null;
                                this.board.playState = 0;
                                if (!this.board.challengeTutorialSeen) {
                                    this.board.screenState = 16;
                                } else {
                                    this.board.screenState = 8;
                                }
                                this.board.updateState();
                                this.board.flushInput(590);
                                break;
                            default:
                                break;
                        }
                    }
                    // After any entry the slot menu cursor resets to 0.
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                // Back clears slotLoaded and returns to the main menu with label 0 updated.
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.slotLoaded = false;
                    this.board.screenState = 1;
                    this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Start screen for an existing save: entry 0 goes to slot choice for a new game (29),
            // entry 1 to slot loading (30).
            case 25:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    switch (this.board.scrollOffset) {
                        case 0:
                            this.board.screenState = 29;
                            break;
                        case 1:
                            this.board.flag12 = false;
                            this.board.screenState = 30;
                            break;
                        default:
                            break;
                    }
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 1;
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Submenu with three entries; lastSubmenu records the choice so back from states 43, 5
            // and 6 returns to it.
            case 26:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.flushInput(555);
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    this.board.lastSubmenu = this.board.scrollOffset;
                    switch (this.board.scrollOffset) {
                        case 0:
                            this.board.screenState = 43;
                            break;
                        case 1:
                            this.board.screenState = 5;
                            this.board.scrollOffset = 0;
                            break;
                        case 2:
                            this.board.screenState = 6;
                            this.board.scrollOffset = 0;
                            break;
                        default:
                            break;
                    }
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.scrollOffset = this.board.lastMainMenuEntry;
                    this.board.screenState = 1;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Slot choice for a new game. An occupied slot, one not equal to emptyLabel, asks
            // first in state 32; an empty one is cleared and goes to name entry in state 31.
            case 29:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    // selectedSlot keeps the chosen slot for the label and commitText calls that
                    // follow.
                    this.board.selectedSlot = this.board.scrollOffset;
                    if (!this.board.saveNames[this.board.selectedSlot].equals(this.board.emptyLabel)) {
                        this.board.screenState = 32;
                    } else {
                        this.board.resetInput();
                        this.board.screenState = 31;
                        this.board.resetGameData();
                    }
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.scrollOffset = 0;
                    this.board.screenState = 25;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Slot loading. A filled slot becomes currentSlotName and the slot menu opens; choosing
            // an empty slot only sets emptySlotNoticeShowing.
            case 30:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(this.board.lastMenuIndex);
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(this.board.lastMenuIndex);
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    this.board.slotLoaded = true;
                    this.board.selectedSlot = this.board.scrollOffset;
                    if (!this.board.saveNames[this.board.selectedSlot].equals(this.board.emptyLabel)) {
                        this.board.currentSlotName = this.board.saveNames[this.board.selectedSlot];
                        // saveNamesBackup keeps the three labels across both handleSave calls, and
                        // saveNames is restored from it afterwards.
                        this.board.saveNamesBackup[0] = this.board.saveNames[0];
                        this.board.saveNamesBackup[1] = this.board.saveNames[1];
                        this.board.saveNamesBackup[2] = this.board.saveNames[2];
                        this.board.handleSave((byte) 0, 0);
                        this.board.selectedSlot = this.board.scrollOffset;
                        this.board.handleSave((byte) 1, GameConstants.TRACKS[this.board.selectedSlot]);
                        this.board.saveNames[0] = this.board.saveNamesBackup[0];
                        this.board.saveNames[1] = this.board.saveNamesBackup[1];
                        this.board.saveNames[2] = this.board.saveNamesBackup[2];
                        this.board.screenState = 24;
                        this.board.updateState();
                    } else {
                        this.board.emptySlotNoticeShowing = true;
                    }
                    this.board.flushInput(555);
                }
                // Back clears emptySlotNoticeShowing, its count and slotLoaded before returning to state 25.
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.emptySlotNoticeTimer = 0;
                    this.board.emptySlotNoticeShowing = false;
                    this.board.slotLoaded = false;
                    this.board.scrollOffset = 0;
                    this.board.screenState = 25;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Name entry for the slot in selectedSlot, using the same three refused buffer values as
            // state 21.
            case 31:
                if (this.board.inputText.toString().equals("<<<<<<") || this.board.inputText.toString().equals("------")
                        || this.board.inputText.toString().equals("      ")) {
                    this.board.nameTyped = false;
                }
                if ((this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) && this.board.nameTyped) {
                    this.board.nameTyped = false;
                    this.board.flag12 = false;
                    this.board.screenState = 24;
                    this.board.updateState();
                    // The name is assigned to selectedSlot only after state 24 is set and the view
                    // refreshed; the buffer is then cleared.
                    this.board.commitText(this.board.selectedSlot);
                    this.board.resetInput();
                    this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                    this.board.handleSave((byte) 0, 0);
                    this.board.flushInput(555);
                }
                // Back leaves only while the chosen slot is still empty; once it holds a name,
                // back does nothing here.
                if (this.board.isRightSoftKeyPressed() && this.board.saveNames[this.board.selectedSlot].equals(this.board.emptyLabel)) {
                    this.board.screenState = 29;
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                this.board.handleTextInput();
                return;
            // Overwrite question. Select goes to name entry, restoring saveNames from saveNamesBackup
            // after handleSave and putting selectedSlot back to the slot saved in slot before the call.
            case 32:
                if (this.board.isLeftSoftKeyPressed()) {
                    this.board.screenState = 31;
                    int slot = this.board.selectedSlot;
                    this.board.saveNamesBackup[0] = this.board.saveNames[0];
                    this.board.saveNamesBackup[1] = this.board.saveNames[1];
                    this.board.saveNamesBackup[2] = this.board.saveNames[2];
                    this.board.handleSave((byte) 1, GameConstants.TRACKS[this.board.selectedSlot]);
                    this.board.selectedSlot = slot;
                    this.board.saveNames[0] = this.board.saveNamesBackup[0];
                    this.board.saveNames[1] = this.board.saveNamesBackup[1];
                    this.board.saveNames[2] = this.board.saveNamesBackup[2];
                    this.board.resetGameData();
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 29;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Shown for a newly unlocked zone; any confirm key makes the zone the level group and
            // opens the group picker.
            case 33:
                if (!this.board.isLeftSoftKeyPressed() && !this.board.isFirePressed() && !this.board.isKey5Pressed()) {
                    return;
                }
                this.board.selectedWorld = this.board.highestUnlockedWorld;
                worldPickerSprites[this.board.selectedWorld].setAnimation(0 + this.board.selectedWorld);
                loadCellSprites();
                this.board.screenState = 22;
                this.board.updateState();
                this.board.flushInput(555);
                return;
            // Shown for a newly unlocked puzzleRecords entry; confirm then starts the current level
            // through state 16 or 8 by the seen-level test.
            case 34:
                if (!this.board.isLeftSoftKeyPressed() && !this.board.isFirePressed()) {
                    return;
                }
                if (classicLevel == 0 && !this.board.level0TutorialSeen || classicLevel == 1 && !this.board.level1TutorialSeen || classicLevel == 5 && !this.board.level5TutorialSeen
                        || classicLevel == 12 && !this.board.level12TutorialSeen || classicLevel == 18 && !this.board.level18TutorialSeen || classicLevel == 8 && !this.board.level8TutorialSeen
                        || classicLevel == 14 && !this.board.level14TutorialSeen) {
                    releaseResources();
                    this.board.screenState = 16;
                } else {
                    releaseResources();
                    this.board.screenState = 8;
                }
                this.board.updateState();
                this.board.flushInput(555);
                return;
            // Quit question. Select leaves play for the main menu and sets resumePlayState to 9, so a
            // later resume goes to state 9; back returns to the pause menu.
            case 35:
                if (this.board.isLeftSoftKeyPressed()) {
                    releaseResources();
                    this.board.screenState = 1;
                    resumePlayState = 9;
                    this.board.handleSave((byte) 0, GameConstants.TRACKS[this.board.selectedSlot]);
                    this.board.updateState();
                    this.board.playState = 0;
                    this.board.scrollOffset = 0;
                    this.board.flushInput(59);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 14;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Select moves on to state 10, where any key returns to the main menu.
            case 36:
                if (this.board.isLeftSoftKeyPressed()) {
                    this.board.screenState = 10;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Language list reached from the pause menu; it scrolls like state 20, but confirm
            // resumes play the same way as entry 0 of state 14 before loading the chosen language.
            case 39:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.scrollOffset >= 6) {
                            this.board.languageOffset = languageCount - 6;
                        } else if (this.board.languageOffset > 0) {
                            this.board.languageOffset--;
                        }
                    }
                    this.board.flushInput(450);
                } else if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.scrollOffset >= 6 && this.board.languageOffset < languageCount - 6) {
                            this.board.languageOffset++;
                        } else if (this.board.scrollOffset == 0) {
                            this.board.languageOffset = 0;
                        }
                    }
                    this.board.flushInput(460);
                }
                if (languageCount < 7) {
                    this.board.languageOffset = 0;
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    this.board.languageOffset = 0;
                    if (resumePlayState == 18) {
                        this.board.screenState = 18;
                    } else {
                        this.board.screenState = 9;
                        if (isBonusReady && !bonusRoundOver && bonusGamePhase == 0) {
                            commandState = 0;
                            cells[1][0].setAnimation(2);
                            addSlot(7, 0, 0, 0, 0, 0, 0);
                            commandState = 0;
                            bonusTimerTicks = 0;
                            this.board.timeLeft = 154;
                            bonusGamePhase = 0;
                            fadeLevel = 0;
                            stopSounds();
                        }
                    }
                    loadFonts(this.board.scrollOffset);
                    loadText(languageCodes[this.board.scrollOffset]);
                    loadDemoMessage(this.board.scrollOffset);
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 14;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // End screen: any confirm key returns mode 0 to the main menu and mode 1 to its list.
            case 40:
                if (mode == 0 && (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed() || this.board.isKey5Pressed())) {
                    this.board.screenState = 1;
                    this.board.updateState();
                    this.board.flushInput(5);
                }
                if (mode == 1 && (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed() || this.board.isKey5Pressed())) {
                    this.board.screenState = 23;
                    GameScreen.rowSpacing = 0;
                    this.board.updateState();
                    this.board.flushInput(5);
                    return;
                }
                return;
            // Text page opened from the submenu; selection moves without wrapping and back
            // restores lastSubmenu.
            case 43:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset--;
                }
                if (this.board.isDownPressed()) {
                    this.board.scrollOffset++;
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.scrollOffset = 0;
                    this.board.scrollOffset = this.board.lastSubmenu;
                    this.board.screenState = 26;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Any exception from openLink is discarded, so the screen stays in place with the
            // cursor reset.
            case 44:
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    try {
                        openLink(demoUrl);
                    } catch (Exception e) {}
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.scrollOffset = this.board.lastMainMenuEntry;
                    this.board.screenState = 1;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Same as state 44 but for portalUrl; back restores the main-menu cursor.
            case 45:
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    try {
                        openLink(portalUrl);
                    } catch (Exception e) {}
                    this.board.scrollOffset = 0;
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.scrollOffset = 0;
                    this.board.scrollOffset = this.board.lastMainMenuEntry;
                    this.board.screenState = 1;
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                return;
            // Language list reached from options; it scrolls like state 20, and both confirm and
            // back return to state 4 with entry 1 under the cursor.
            case 46:
                if (this.board.isUpPressed()) {
                    this.board.scrollOffset = this.board.scrollUpIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.scrollOffset >= 6) {
                            this.board.languageOffset = languageCount - 6;
                        } else if (this.board.languageOffset > 0) {
                            this.board.languageOffset--;
                        }
                    }
                    this.board.flushInput(450);
                } else if (this.board.isDownPressed()) {
                    this.board.scrollOffset = this.board.scrollDownIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.scrollOffset >= 6 && this.board.languageOffset < languageCount - 6) {
                            this.board.languageOffset++;
                        } else if (this.board.scrollOffset == 0) {
                            this.board.languageOffset = 0;
                        }
                    }
                    this.board.flushInput(460);
                }
                if (languageCount < 7) {
                    this.board.languageOffset = 0;
                }
                if (this.board.isLeftSoftKeyPressed() || this.board.isFirePressed()) {
                    this.board.languageOffset = 0;
                    this.board.screenState = 4;
                    loadFonts(this.board.scrollOffset);
                    loadText(languageCodes[this.board.scrollOffset]);
                    loadDemoMessage(this.board.scrollOffset);
                    this.board.scrollOffset = 1;
                    this.board.updateState();
                    this.board.flushInput(555);
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.scrollOffset = 1;
                    this.board.screenState = 4;
                    this.board.updateState();
                    this.board.flushInput(555);
                    return;
                }
                return;
            // Select opens demoUrl and returns at once, with no refresh; back goes to the main
            // menu.
            case 47:
                if (this.board.isLeftSoftKeyPressed()) {
                    try {
                        openLink(demoUrl);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (this.board.isRightSoftKeyPressed()) {
                    this.board.screenState = 1;
                    this.board.updateState();
                    this.board.flushInput(5);
                    return;
                }
                return;
            default:
                return;
        }
        // Reached only from states 9 and 18.
        if (this.board.isLeftSoftKeyPressed()) {
            if (mode == 1 && puzzleIntroState == 1) {
                puzzleIntroState = 2;
            }
            if (mode == 0 && levelIntroState == 1) {
                levelIntroState = 2;
            }
        }
        // Left and right step classicLevel through 0..24 with wrap-around in mode 0 (0 left gives 24, 24
        // right gives 0) and puzzleIndex through 0..14 in mode 1, restarting the game each time.
        if (levelSwitchProperty != null && !levelSwitchProperty.equals("") && levelSwitchProperty.equals("1")) {
            if (this.board.isLeftPressed()) {
                stopSounds();
                if (mode == 0) {
                    if (classicLevel > 0) {
                        classicLevel--;
                    } else {
                        classicLevel = 24;
                    }
                    resetGame();
                    if (classicLevel == 0 && !this.board.level0TutorialSeen || classicLevel == 1 && !this.board.level1TutorialSeen || classicLevel == 5 && !this.board.level5TutorialSeen
                            || classicLevel == 12 && !this.board.level12TutorialSeen || classicLevel == 18 && !this.board.level18TutorialSeen || classicLevel == 8 && !this.board.level8TutorialSeen
                            || classicLevel == 14 && !this.board.level14TutorialSeen) {
                        releaseResources();
                        this.board.screenState = 16;
                    } else {
                        releaseResources();
                        this.board.screenState = 8;
                    }
                } else if (mode == 1) {
                    if (puzzleIndex > 0) {
                        puzzleIndex--;
                    } else {
                        puzzleIndex = 14;
                    }
                    this.board.screenState = 8;
                    resetGame();
                }
                this.board.updateState();
                this.board.flushInput(57);
            }
            if (this.board.isRightPressed()) {
                stopSounds();
                if (mode == 0) {
                    if (classicLevel < 24) {
                        classicLevel++;
                    } else {
                        classicLevel = 0;
                    }
                    resetGame();
                    if (classicLevel == 0 && !this.board.level0TutorialSeen || classicLevel == 1 && !this.board.level1TutorialSeen || classicLevel == 5 && !this.board.level5TutorialSeen
                            || classicLevel == 12 && !this.board.level12TutorialSeen || classicLevel == 18 && !this.board.level18TutorialSeen || classicLevel == 8 && !this.board.level8TutorialSeen
                            || classicLevel == 14 && !this.board.level14TutorialSeen) {
                        releaseResources();
                        this.board.screenState = 16;
                    } else {
                        releaseResources();
                        this.board.screenState = 8;
                    }
                } else if (mode == 1) {
                    if (puzzleIndex < 14) {
                        puzzleIndex++;
                    } else {
                        puzzleIndex = 0;
                    }
                    releaseResources();
                    this.board.screenState = 8;
                    resetGame();
                }
                this.board.updateState();
                this.board.flushInput(57);
            }
        }
        // Back during play opens the pause menu unless busy or stackReachedTop is set; with
        // bonusGamePhase 1 fadeLevel is kept in savedFadeLevel.
        if (this.board.isRightSoftKeyPressed() && !endingStarted && !stackReachedTop) {
            stopSounds();
            this.board.scrollOffset = 0;
            this.board.screenState = 14;
            if (bonusGamePhase == 1) {
                savedFadeLevel = fadeLevel;
            }
            this.board.updateState();
            this.board.flushInput(555);
        }
        // Firing is handled in state 9 when none of endingStarted, returningFromBonus, stackReachedTop,
        // zoneComplete and showingStreak is set and cells[1][0] is not in state 2, or in state 18 once
        // introTimer reaches 141 without bonusTimeUp; both also need shotStage 1 and the two enable flags.
        if (this.board.screenState == 9 && shotStage == 1 && !endingStarted && !returningFromBonus && !stackReachedTop && !zoneComplete && !showingStreak && cells[1][0].getAnimation() != 2 && canAdvance && canSpawn
                || this.board.screenState == 18 && this.board.introTimer >= 141 && !bonusTimeUp && shotStage == 1 && canAdvance && canSpawn) {
            // These returns come before any key is read, so the first select press in play only
            // moves puzzleIntroState or levelIntroState to 2 and does not start a charge.
            if (mode == 1 && puzzleIntroState != 2) {
                return;
            }
            if (mode == 0 && levelIntroState != 2) {
                return;
            }
            // Holding the fire key charges the gauge; releasing it shoots
            int mask = 0x200000 | bitForKey(21);
            // The mask combines a fixed bit with bitForKey(21); the hold branch runs while either is
            // down.
            if ((getKeyStates() & mask) != 0) {
                if (fireHoldPhase == 0) {
                    cells[0][0].setAnimation(26);
                    fireHoldPhase = 1;
                }
                // A hold that keeps cells[0][0]'s timer running to 2900 restarts the charge: the aim
                // marker and line, launcher frame and choice are reset and the animation starts again.
                if (fireHoldPhase == 1 && cells[0][0].getTime() >= 2900) {
                    lastChoice = -1;
                    aimMarkerX = 46;
                    aimLineX = aimMarkerX + 3;
                    lastLauncherFrame = 0;
                    cells[0][0].setAnimation(26);
                    tempSlot = 0;
                }
            }
            // Release is detected as no keys at all with phase 1. For example aimPosition 5 drops
            // to 4, giving pieceColumn 2, launchColumn 2 and limitX 4 * 11 + 41 = 85; at 0 it stays 0
            // and limitX is 41.
            if (getKeyStates() == 0 && fireHoldPhase == 1) {
                playSound(4);
                if (aimPosition > 0) {
                    aimPosition--;
                }
                dropCancelled = false;
                pieceColumn = (byte) (aimPosition / 2);
                launchColumn = pieceColumn;
                limitX = aimPosition * 11 + 41;
                lastLauncherFrame = 0;
                cells[0][0].setAnimation(24);
                fireHoldPhase = 0;
                lastChoice = -1;
                tempSlot = 0;
                // shotStage 2 stops the branch above from running again, and fired records the
                // shot for code that reads it later.
                shotStage = 2;
                cells[0][90].setAnimation(43 + currentPiece);
                pieceY = 224;
                fired = true;
                return;
            }
        }
    }

    /*
     * Runs one screen of a grid game: it holds an 11-by-7 grid of cell values alongside parallel
     * sprite cells, collision boxes and per-cell flags, and drives it from paintScreen once per frame.
     * resetGame clears the round's counters and buffers and has to run before play, because tickTimer,
     * advanceRows and paintScreen read what it sets. advanceRows shifts grid rows and refills the
     * freed ones, calling setupCell to rebuild each moved cell's boxes from its sprite. paintScreen
     * draws the layers, steps the fades that swap bonusGrid into grid, and shortens the row interval
     * over time in mode 2. Much of the shared state lives on the GameScreen in board rather than here.
     */

  /**
   * Maps a few key codes to single-bit masks and returns 0 for any other code, so callers can OR
   * results together; for example key 21 gives 1 << 8 = 256 and key 18 gives 2.
   */
  public int bitForKey(int key) {
    int shift = 0;

    switch (key) {
      case 18:
        shift = UP;
        break;

      case 20:
        shift = LEFT;
        break;

      case 21:
        shift = FIRE;
        break;

      case 22:
        shift = RIGHT;
        break;

      case 24:
        shift = DOWN;
        break;

      default:
        return 0;
    }

    return 1 << shift;
  }

  /**
   * With bonusTimerTicks counting 0 to 4, each fifth call either lowers board.timeLeft or, at zero,
   * checks for time-up; from the 154 set in resetGame the time-up check is reached after 155 steps,
   * that is 775 calls.
   */
  public void tickTimer() {
    // The countdown moves one step every fifth call
    if (bonusTimerTicks >= 4) {
      bonusTimerTicks = 0;
      // While time remains the call ends here, so the time-up check below runs only once the clock
      // is already at zero.
      if (board.timeLeft > 0) {
        board.timeLeft--;
        return;
      }
      // Clamps the clock so it cannot go below zero on later calls.
      board.timeLeft = 0;
      // Time-up needs an uncleared board, shotStage 0 or 1 and no earlier time-up; setting bonusTimeUp
      // first keeps the event from being queued again on later calls.
      if (!isBoardCleared() && (shotStage == 0 || shotStage == 1) && !bonusTimeUp) {
        bonusTimeUp = true;
        cells[1][0].setAnimation(2);
        addSlot(7, 30, 0, 0, 0, 0, 0);
        commandState = 0;
        return;
      }
    } else {
      bonusTimerTicks++;
    }
  }

  /**
   * Decides whether paintScreen draws aimGuideImage; modes 1 and 2 always show it, and any other mode
   * leaves showAimGuide as it was.
   */
  public void updateHintFlag() {
    if (mode == 0) {
      // In mode 0 the aim guide shows on levels up to 9, and screen state 18 at step 0 or 1 forces it
      // on regardless of level.
      if (classicLevel <= 9) {
        showAimGuide = true;
      } else {
        showAimGuide = false;
      }
      if (board.screenState == 18 && (board.tutorialStep == 0 || board.tutorialStep == 1)) {
        showAimGuide = true;
        return;
      }
    } else {
      if (mode == 1) {
        showAimGuide = true;
        return;
      }
      if (mode == 2) {
        showAimGuide = true;
      }
    }
  }

  /**
   * Puts the round back to its start: flags, counters, fades, GameScreen statistics and the
   * per-cell buffers; mode, classicLevel and board.screenState must already be set because updateHintFlag
   * reads them partway through.
   */
  public void resetGame() {
    streakRaisedThisTurn = 0;
    isSkipped = false;
    levelIntroState = 0;
    board.introTimer = 0;
    fade = 0;
    cycleState = 0;
    puzzleIntroState = 0;
    bonusReturnFrames = 25;
    returningFromBonus = false;
    endingStarted = false;
    stackReachedTop = false;
    bonusTimeUp = false;
    zoneComplete = false;
    updateHintFlag();
    bonusGamePhase = 0;
    bonusRoundOver = false;
    board.comboCount = 0;
    isBonusReady = false;
    tickCount = 0;
    board.multiplier = 1;
    popupAnimationDone = false;
    commandState = 0;
    dropTurnLimit = 8;
    GameBoard.bgIndex = 0;
    sequenceIndex = 0;
    matchWaitTicks = 0;
    board.bonusPoints = 0;
    board.bonusTimer = 0;
    specialCycleTurn = 0;
    repeatState = 0;
    specialTurnChosen = false;
    // Starting clock value that tickTimer counts down.
    board.timeLeft = 154;
    sameColorRepeats = 0;
    board.dropCount = 0;
    board.poppedCount = 0;
    board.droppedCount = 0;
    board.chainCount = 0;
    board.bestChain = 0;
    board.comboStreak = 0;
    turnCostCharged = false;
    board.score = 0L;
    board.bonus = 0;
    board.gaugeLevel = 0;
    board.levelBonus = 0;
    board.shotsFired = 0;
    board.hits = 0;
    board.misses = 0;
    board.rowsAdded = 0;
    board.rowsCleared = 0;
    pieceCount = 0;
    reserveCount = 0;
    backswingOffset = 3;
    bufferCount = 0;
    presentTypeCount = 0;
    rowParity = 0;
    idleTicks = 0;
    dropCancelled = false;
    dropCountdownActive = false;
    dropTurnCount = 0;
    dropMode = 0;
    // Runs before the loop below clears cellStates, handledSlots and visited.
    resetSlots();
    // Indexes handledSlots and visited with the length of cellStates, so those two arrays must be at
    // least as long.
    for (int i = 0; i < cellStates.length; i++) {
      cellStates[i] = 0;
      handledSlots[i] = 0;
      visited[i] = 0;
    }
    waitTicks = 0;
    board.phase = 0;
    fireHoldPhase = 0;
    fired = false;
    animTimer = 0;
    currentPiece = -1;
    pieceX = 0;
    pieceY = 0;
    shotStage = 0;
    aimPosition = 0;
    aimMarkerX = 46;
    aimLineX = aimMarkerX + 3;
    for (int i = 0; i < colorBuffer.length; i++) {
      // Clear any pending colors
      colorBuffer[i] = -1;
      // matchRecheckFlags is touched only in mode 2 and then needs at least 17 entries to match
      // colorBuffer.
      if (mode == 2) {
        matchRecheckFlags[i] = 0;
      }
    }
    // Resets to 0 although the field starts at 4, so row patterns after a reset come from the
    // lowest level table.
    rowLevel = 0;
    rowParity = 0;
  }
  
  /**
   * Builds the four collision boxes for grid position (x, y) from sprite slot index: each box is
   * filled from a sprite frame, moved by the cell's screen position and given a fixed size.
   */
  public void setupCell(int x, int y, int index) {
    int slot = index;
    
    // These new Cells are replaced a few lines later by the sprite boxes.
    board.cellHitBoxes[x][y] = new HitBox();
    board.cellLeftLinkBoxes[x][y] = new HitBox();
    board.cellMiddleBoxes[x][y] = new HitBox();
    board.cellRightLinkBoxes[x][y] = new HitBox();
    
    board.slotHitBoxes[slot][0] = new HitBox();
    board.slotLeftLinkBoxes[slot][0] = new HitBox();
    board.slotMiddleBoxes[slot][0] = new HitBox();
    board.slotRightLinkBoxes[slot][0] = new HitBox();
    
    // Fill the boxes from the sprite's frames 12 to 15
    cells[0][10 + slot].setHitBoxes(board.slotHitBoxes[slot], 12);
    cells[0][10 + slot].setHitBoxes(board.slotLeftLinkBoxes[slot], 13);
    cells[0][10 + slot].setHitBoxes(board.slotMiddleBoxes[slot], 14);
    cells[0][10 + slot].setHitBoxes(board.slotRightLinkBoxes[slot], 15);
    
    // Move the boxes to the cell's position and give them their sizes
    board.cellHitBoxes[x][y] = board.slotHitBoxes[slot][0];
    board.cellHitBoxes[x][y].x += board.slotX[x][y];
    board.cellHitBoxes[x][y].y += board.slotY[x][y];
    // Sizes used: hit box 20 by 20, mid box 10 by 10, inner and core boxes 6 by 6.
    board.cellHitBoxes[x][y].width = 20;
    board.cellHitBoxes[x][y].height = 20;
    
    board.cellLeftLinkBoxes[x][y] = board.slotLeftLinkBoxes[slot][0];
    board.cellLeftLinkBoxes[x][y].x += board.slotX[x][y];
    board.cellLeftLinkBoxes[x][y].y += board.slotY[x][y];
    board.cellLeftLinkBoxes[x][y].width = 6;
    board.cellLeftLinkBoxes[x][y].height = 6;
    
    board.cellMiddleBoxes[x][y] = board.slotMiddleBoxes[slot][0];
    board.cellMiddleBoxes[x][y].x += board.slotX[x][y];
    board.cellMiddleBoxes[x][y].y += board.slotY[x][y];
    board.cellMiddleBoxes[x][y].width = 10;
    board.cellMiddleBoxes[x][y].height = 10;
    
    board.cellRightLinkBoxes[x][y] = board.slotRightLinkBoxes[slot][0];
    board.cellRightLinkBoxes[x][y].x += board.slotX[x][y];
    board.cellRightLinkBoxes[x][y].y += board.slotY[x][y];
    board.cellRightLinkBoxes[x][y].width = 6;
    board.cellRightLinkBoxes[x][y].height = 6;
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
            int movedAnimation = cells[0][10+from].getAnimation();
            
            // Copy data from the row below
            grid[i][j] = grid[i+1][j];
            setCellState(i, j, 0);
            setCellState(i+1, j, 0);
            board.slotX[i][j] = board.slotX[i+1][j];
            
            // slotY is not copied, so each row keeps its own y and only the contents and x move.
            cells[0][10+to].setX(board.slotX[i][j]);
            cells[0][10+to].setY(board.slotY[i][j]);
            cells[0][10+to].setTransform(0);
            cells[0][10+to].setAnimation(movedAnimation);
            setupCell(i, j, to);
            
            // Empty cells keep the empty state
            if (grid[i][j] == -1) {
              setCellState(i, j, -1);
            }
          }
          
          // Add new row at top
          if (i == 10) {
            cells[0][10+j].setAnimation(9);
            int x = 52;
            // Alternate rows are shifted sideways: x starts at 52 when rowParity is even and 41
            // when it is odd.
            if (rowParity % 2 != 0) {
              x = 41;
            }
            // Each column adds 22 pixels, 20 for the cell and 2 for the gap; for rowParity odd and
            // j = 3 this gives 41 + 66 = 107.
            board.slotX[i][j] = (x + j * 20) + (j * 2);
            
            cells[0][10+j].setX(board.slotX[i][j]);
            cells[0][10+j].setY(board.slotY[i][j]);
            cells[0][10+j].setTransform(0);
            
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
            int movedAnimation = cells[0][10+from].getAnimation();
            
            // Copy data from two rows below
            grid[i][j] = grid[i+2][j];
            clusterGrid[i][j] = grid[i][j];
            setCellState(i+2, j, 0);
            
            // Value 4 marks a cell as inactive in cellMarks2; every other value, including -1,
            // counts as active.
            if (grid[i][j] != 4) {
              cellMarks2[i][j] = 1;
            } else {
              cellMarks2[i][j] = 0;
            }
            
            board.slotX[i][j] = board.slotX[i+2][j];
            
            cells[0][10+to].setX(board.slotX[i][j]);
            cells[0][10+to].setY(board.slotY[i][j]);
            cells[0][10+to].setTransform(0);
            cells[0][10+to].setAnimation(movedAnimation);
            
            cellState[i][j] = cellState[i+2][j];
            
            // Empty cells keep the empty state
            if (grid[i][j] == -1) {
              setCellState(i, j, -1);
            }
            
            // Clear cell properties for the destination
            cellStates[to] = 0;
            handledSlots[to] = 0;
            
            setupCell(i, j, to);
          }
          
          // Add two new rows at top
          if (i == 10 || i == 9) {
            // Rows 10 and 9 map to sprite slots j and 7 + j.
            int slot = j + (7 * (11 - i - 1)); 
            
            // Pattern levels 0 to 3 pick one pattern index when j is 0, so every cell of that row
            // shares it; higher levels draw a new index for each cell.
            if (rowLevel <= 3) {
              // One pattern is picked for the whole row
              if (j == 0) {
                rowPatternIndex = randomInRange(0, GameConstants.rowPatterns[rowLevel].length-1);
              }
              if (i == 10) { 
                cells[0][10+slot].setAnimation(GameConstants.rowPatterns[rowLevel][rowPatternIndex]);
              } else {
                cells[0][10+slot].setAnimation(GameConstants.rowPatterns[rowLevel][rowPatternIndex]);
              }
            } else {
              // A new pattern for every cell on higher levels
              rowPatternIndex = randomInRange(0, (GameConstants.rowPatterns[rowLevel].length-1));
            }
            
            cells[0][10+slot].setAnimation(GameConstants.rowPatterns[rowLevel][rowPatternIndex]);
            
            cells[0][10+slot].setX(board.slotX[i][j]);
            cells[0][10+slot].setY(board.slotY[i][j]);
            cells[0][10+slot].setTransform(0);
            
            // The grid value equals the sprite frame chosen from the same pattern entry, keeping
            // the picture and the data in step.
            grid[i][j] = GameConstants.rowPatterns[rowLevel][rowPatternIndex];
            clusterGrid[i][j] = grid[i][j];
            setCellState(i, j, 0);
            cellMarks2[i][j] = 1;
            if (grid[i][j] != 4) {
              cellMarks2[i][j] = 1;
            } else {
              cellMarks2[i][j] = 0;
            }
            
            setupCell(i, j, j);
            cellStates[slot] = 0;
            handledSlots[slot] = 0;
            incomingSlide[i][j] = -1;
          }
          
          // Cap rowLevel progression
          if (rowLevel > 13) { 
            rowLevel = 13;
          }
          
          // Update values
          cellValues[i][j] = grid[i][j];
        }
      }
    }
  }
  
  /**
   * Draws one frame and advances the per-frame state; the order matters because board.drawLevelInfo and
   * board.updateClock run after the play layers and before the overlays and fades, so the fades cover
   * everything drawn earlier.
   */
  public void paintScreen(Graphics g) {
    // 1. Draw the play area layers
    drawBackground(g);
    drawLauncher(g);
    paintBoard(g);
    drawFrame(g);
    
    // 2. Process any animation scripts
    runScript();
    
    // 3. UI background
    drawBorder(g);
    
    // 4. UI elements
    if (showAimGuide) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so aimGuideImage's top-left corner sits at
      // (aimMarkerX, 0).
      g.drawImage(aimGuideImage, aimMarkerX, 0, 20); // Draw the aim guide
    }
    
    // 5. Draw the next bubble
    if (mode != 1) {
      // nextPiece appears only once animTimer reaches 25 and a colour has been chosen;
      // the fade-out sets animTimer back to 0 so it is hidden again.
      if (animTimer >= 25 && nextPiece != -1) {
        board.bubbleImages.drawFrame(g, nextPiece, bubbleX, bubbleY, 0);
      }
    } else {
      if (animTimer >= 25 && nextPiece != -1) {
        board.bubbleImages.drawFrame(g, nextPiece, bubbleX, bubbleY, 0);
      }
    }
    
    // 6. Firing stays blocked by returningFromBonus until the delay has run out
    if (board.screenState == 9 && mode == 0 && returningFromBonus) {
      // From the 25 set in resetGame, one frame raises bonusReturnFrames to 26 and the next frame clears
      // returningFromBonus.
      if (bonusReturnFrames > 25) {
        returningFromBonus = false;
      } else {
        bonusReturnFrames++;
      }
    }
    
    // 7. Start dropping once enough turns have passed
    if (board.screenState == 9) {
      if (mode == 0) {
        // dropMode switches to 1 once dropTurnCount reaches 9 in mode 0 or dropTurnLimit in mode 2,
        // and stays 1 until resetGame sets it back to 0.
        if (dropTurnCount == 9 && dropMode == 0) {
          dropMode = 1;
        }
      } else if (mode == 2 && dropTurnCount == dropTurnLimit && dropMode == 0) {
        dropMode = 1;
      }
    }
    
    // 8. Handle UI elements
    board.drawLevelInfo(g);
    board.updateClock();
    
    // 9. Help screen
    if (mode == 1 && puzzleIntroState == 1) {
      board.messagePanel.drawFrame(g, 0, 0, 0, 0);
      
      // Check language and display appropriate instruction text
      if (language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant")) {
        // Half the screen width centres the help text; the listed languages place it at 50 instead
        // of 140.
        board.drawWrappedText(g, getString(218), getWidth() >> 1, 50, 5, 78, 17, 0, 2);
      } else {
        board.drawWrappedText(g, getString(218), getWidth() >> 1, 140, 5, 78, 17, 0, 2);
      }
      
      // Icons beside the help lines
      if (language.equals("en")) {
        interfaceSheet.drawFrame(g, 36, 93, 105, 0);
        interfaceSheet.drawFrame(g, 37, 93, 120, 0);
        interfaceSheet.drawFrame(g, 38, 93, 135, 0);
      } else if (language.equals("bp")) {
        interfaceSheet.drawFrame(g, 36, 75, 120, 0);
        interfaceSheet.drawFrame(g, 37, 75, 135, 0);
        interfaceSheet.drawFrame(g, 38, 75, 150, 0);
      } else if (language.equals("el") || language.equals("ru") ||
                language.equals("zh-hans") || language.equals("zh-hant")) {
        interfaceSheet.drawFrame(g, 36, 75, 120, 0);
        interfaceSheet.drawFrame(g, 37, 75, 135, 0);
        interfaceSheet.drawFrame(g, 38, 75, 150, 0);
      } else {
        interfaceSheet.drawFrame(g, 36, 75, 105, 0);
        interfaceSheet.drawFrame(g, 37, 75, 120, 0);
        interfaceSheet.drawFrame(g, 38, 75, 135, 0);
      }
      
      // Point values for the chosen difficulty, placed per language
      if (language.equals("en")) {
        // Each line combines a value from the pointValues row for the current difficulty with a
        // string from getString, placed by language.
        board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][0] + getString(219), 104, 140 - board.wrapWidthInset, 5, 95, -1, 0, 2);
        board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(219), 104, 140 - board.wrapWidthInset, 5, 110, -1, 0, 2);
        board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(220), 104, 140 - board.wrapWidthInset, 5, 125, -1, 0, 2);
      } else if (language.equals("bp")) {
        board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][0] + getString(219), 89, 140 - board.wrapWidthInset, 5, 110, -1, 0, 2);
        board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(219), 89, 140 - board.wrapWidthInset, 5, 125, -1, 0, 2);
        board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(220), 89, 140 - board.wrapWidthInset, 5, 140, -1, 0, 2);
      } else {
        if (language.equals("el") || language.equals("ru") ||
            language.equals("zh-hans") || language.equals("zh-hant")) {
          board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][0] + getString(219), 89, 140 - board.wrapWidthInset, 5, 110, -1, 0, 2);
          board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(219), 89, 140 - board.wrapWidthInset, 5, 125, -1, 0, 2);
          board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(220), 89, 180 - board.wrapWidthInset, 5, 140, -1, 0, 2);
        } else {
          board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][0] + getString(219), 89, 140 - board.wrapWidthInset, 5, 95, -1, 0, 2);
          board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(219), 89, 140 - board.wrapWidthInset, 5, 110, -1, 0, 2);
          board.drawWrappedText(g, " - " + GameConstants.pointValues[puzzleIndex][1] + getString(220), 89, 140 - board.wrapWidthInset, 5, 125, -1, 0, 2);
        }
      }
    }
    
    // Level intro text
    if (mode == 0 && levelIntroState == 1) {
        board.messagePanel.drawFrame(g, 0, 0, 0, 0);
        
        if (language.equals("en")) {
          board.drawWrappedText(g, getString(221) + GameConstants.levelNames[classicLevel] + getString(222), 60, 140-board.wrapWidthInset, 5, 90, -1, 0, 2);
        } else if (language.equals("cz")) {
          board.drawWrappedText(g, getString(221) + GameConstants.levelNames[classicLevel] + getString(222), 60, 140-board.wrapWidthInset, 5, 75, -1, 0, 2);
        } else if (language.equals("el") || language.equals("ru") ||
                  language.equals("zh-hans") || language.equals("zh-hant")) {
          board.drawWrappedText(g, getString(221) + GameConstants.levelNamesLocal[classicLevel] + getString(222), 60, 140-board.wrapWidthInset, 5, 75, -1, 0, 2);
        } else {
          board.drawWrappedText(g, getString(221) + GameConstants.levelNames[classicLevel] + getString(222), 60, 140-board.wrapWidthInset, 5, 75, -1, 0, 2);
        }
    }
    
    // 10. Cycle update while the cycle is in its second or third state
    if (mode == 2 && (cycleState == 2 || cycleState == 3)) {
      updateFade();
    }
    
    // 11. Screen transitions
    if (bonusGamePhase == 1) {
      // Fade-out effect
      g.setColor(0);
      // Drawn before fadeLevel changes, so each frame shows the previous step's strength.
      fillAlphaRect(g, 0, 0, getWidth(), getHeight(), fadeLevel);
      
      if (fadeLevel >= 250) {
        // Transition complete
        fadeLevel = 250;
        rowParity = 0;
        board.screenState = 18;
        resumePlayState = (byte)board.screenState;
      } else {
        fadeLevel += 25;
        
        // Swap in the next grid while the screen is dark
        if (fadeLevel == 225) {
          // The outgoing values are saved before the colours and rows are cleared, since they are
          // lost afterwards.
          board.savedGaugeLevel = board.gaugeLevel;
          
          // Remember the current values
          savedCurrentPiece = currentPiece;
          savedNextPiece = nextPiece;
          savedRowParity = rowParity;
          savedShotsFired = board.shotsFired;
          
          currentPiece = -1;
          // The colour buffer is emptied before the two picks below, so they start from a clear
          // buffer.
          for (int i = 0; i < colorBuffer.length; i++) {
            colorBuffer[i] = -1;
          }
          
          // Get next bubble colors
          nextPiece = pickNextColor();
          currentPiece = pickNextColor();
          lastShot = currentPiece;
          pieceX = 0;
          pieceY = 0;
          // The preview sprite uses frame 27 plus the colour number.
          cells[0][90].setAnimation(27+currentPiece);
          
          rowParity = 0;
          animTimer = 0;
          
          // Keep the current grid and clear it
          for (int i = 10; i >= 0; i--) {
            for (int j = 0; j < 7; j++) {
              savedGrid[i][j] = grid[i][j];
              grid[i][j] = -1;
            }
          }
          
          // Load the next grid
          for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 7; j++) {
              grid[i][j] = bonusGrid[i][j];
              // Convert to reversed coordinates
              int index = (11 - i - 1) * 7 + j;
              
              // Frames match the grid value directly; an empty cell gets frame 8 and the -1 state.
              if (grid[i][j] != -1) {
                cells[0][10+index].setAnimation(0+grid[i][j]);
                setCellState(i, j, 0);
              } else {
                cells[0][10+index].setAnimation(8);
                setCellState(i, j, -1);
              }
              
              // Update bubble position
              int x = 41 + ((i % 2 != 0) ? 11 : 0);
              board.slotX[i][j] = (x + j * 20) + (j * 2);
              board.slotY[i][j] = (38 + i * 20) + (i * 1);
            }
          }
        }
      }
    }
    
    // 12. Screen entry transition
    if (bonusGamePhase == 2) {
      // Fade-in effect
      if (fadeLevel > 0) {
        fadeLevel -= 25;
      } else {
        fadeLevel = 0;
        bonusGamePhase = 0; // Transition complete
      }
      
      g.setColor(0);
      fillAlphaRect(g, 0, 0, getWidth(), getHeight(), fadeLevel);
    }
    
    // 13. Rows drop more often as time passes
    if (mode == 2) {
      // elapsedFrames counts only while dropTurnLimit is above 2, and every 3000 counted frames
      // dropTurnLimit falls by one, so going from 8 to the floor of 2 takes 18000 frames.
      if (dropTurnLimit > 2) elapsedFrames += 1L;
      if (elapsedFrames % 3000L == 0L && dropTurnLimit > 2) {
        elapsedFrames = 0L;
        dropTurnLimit--;
      }
    }
  }

    /*
     * Draws one frame of a bubble-shooting game board and picks the colour of the next bubble to
     * shoot. drawGame is the per-frame entry point. It paints the background, launcher, board and
     * overlay, then runs the intro countdown, the script and the border, and finally a black fade
     * whose level lives in fadeLevel. The theme group used by the border, background and gauge comes
     * from classicLevel / 5 when mode is 0, from puzzleIndex in threes when mode is 1, and from board.themeVariant
     * when mode is 2. grid is the model: pickNextColor and isBubbleAt read it, and the fade restore
     * rebuilds it from savedGrid.
     */

	public void drawGame(Graphics g) {

		drawBackground(g);

		drawLauncher(g);

		paintBoard(g);
		drawFrame(g);

		// Timer values up to 30 only count up here; from 31 to 99 the intro sheet and one of two
		// messages, picked by bonusRoundKind, are drawn without this method advancing the timer.
		if (board.introTimer <= 30) {
			board.introTimer++;
		} // end of if

		else if (board.introTimer > 30 && board.introTimer < 100) {
			board.messagePanel.drawFrame(g, 0, 0, 0, 0);

			int gap = 10;
			// These languages get a gap of 5 instead of 10 between wrapped lines.
			if (language.equals("el") || language.equals("ru") || language.equals("zh-hans")
					|| language.equals("zh-hant"))
				gap = 5;

			if (board.bonusRoundKind == 0) {
				board.drawWrappedText(g, getString(158), 60, 140 - board.wrapWidthInset, gap, 80, -1, 0, 2);
			} // end of if

			else if (board.bonusRoundKind == 1) {
				board.drawWrappedText(g, getString(159), 60, 140 - board.wrapWidthInset, gap, 80, -1, 0, 2);
			} // end of else if
		} // end of else if

		// Values 100 to 140 show strings 179 to 182 for about ten frames each, and the timer is
		// then held at 141, so tickTimer runs on every later frame.
		if (board.introTimer >= 100) {
			if (board.introTimer >= 100 && board.introTimer <= 110) {
				board.drawBitmapText(g, getString(179), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of if

			else if (board.introTimer > 110 && board.introTimer <= 120) {
				board.drawBitmapText(g, getString(180), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of else if

			else if (board.introTimer > 120 && board.introTimer <= 130) {
				board.drawBitmapText(g, getString(181), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of else if

			else if (board.introTimer > 130 && board.introTimer <= 140) {
				board.drawBitmapText(g, getString(182), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of else if
			else if (board.introTimer == 141) {
				tickTimer();
			} // end of else if

			if (board.introTimer <= 140) {
				board.introTimer++;
			} // end of if
			else {

				board.introTimer = 141;

			}

		} // end of if

		runScript();

		drawBorder(g);

		if (showAimGuide)
			g.drawImage(aimGuideImage, aimMarkerX, 0, 20);

		// The held bubble is drawn only once animTimer reaches 25 and a colour has been chosen.
		if (animTimer >= 25 && nextPiece != -1) {
			board.bubbleImages.drawFrame(g, nextPiece, bubbleX, bubbleY, 0);
		}

		board.drawLevelInfo(g);

		board.updateClock();

		if (bonusGamePhase == 1) {
			if (fadeLevel > 0) {
				fadeLevel -= 25; // fade-out in steps of 25
				g.setColor(0);
				fillAlphaRect(g, 0, 0, screenWidth(), screenHeight(), fadeLevel);
				return;
			} // end of if

			if (board.introTimer == 100) {
				fadeLevel = 0;

				return;
			} // end of if
		} // end of if

		else if (bonusGamePhase == 2) {
			// Fading to black: 0, 25, ... 250. The restore below runs on the frame that lands
			// exactly on 225. The next frame reaches 250, and the frame after that switches
			// screenState to 9.
			if (fadeLevel < 250) {
				fadeLevel += 25;

			} // end of if

			else {
				fadeLevel = 250;

				board.screenState = 9;

				resumePlayState = (byte) board.screenState;

				bonusReturnFrames = 0;

				dropCountdownActive = false;
				dropCancelled = false;

			} // end of else

			g.setColor(0);
			fillAlphaRect(g, 0, 0, screenWidth(), screenHeight(), fadeLevel);

			// restore the saved board while the screen is nearly dark
			if (fadeLevel == 225) {
				board.gaugeLevel = board.savedGaugeLevel;
				currentPiece = savedCurrentPiece;
				nextPiece = savedNextPiece;
				rowParity = (byte) savedRowParity;
				board.shotsFired = savedShotsFired;

				// Slot 90 of cells row 0 shows the restored launcher bubble; board cells use slots
				// 10 upward.
				cells[0][90].setAnimation(currentPiece);

				for (int i = 0; i < 11; i++) {
					for (int j = 0; j < 7; j++) {
						grid[i][j] = savedGrid[i][j];

						// Board rows are stored top-down but slots are numbered bottom-up. For
						// example, row 1, column 2 gives cellIndex = 9 * 7 + 2 = 65, which is slot 75.
						int cellIndex = (10 - i) * 7 + j;
						int rowStartX = 41;

						// odd rows are shifted by half a cell, depending on the row parity
						if (rowParity % 2 != 0) {
							rowStartX = 52;
							if (i % 2 != 0) {
								rowStartX = 41;
							}

						}

						else if (i % 2 != 0) {
							rowStartX = 52;
						} // end of else if

						board.slotX[i][j] = j * 20 + rowStartX + j * 2;
						board.slotY[i][j] = i * 20 + 38 + i * 1;

						cellValues[i][j] = grid[i][j];

						// Occupied cells show their value as the animation index and get state 0;
						// empty cells get animation 8 and state -1.
						if (grid[i][j] != -1) {
							cells[0][10 + cellIndex].setAnimation(0 + grid[i][j]);
							setCellState(i, j, 0);
						} // end of if

						else {
							setCellState(i, j, -1);
							cells[0][10 + cellIndex].setAnimation(8);
						} // end of else

						setupCell(i, j, cellIndex);

					} // end of for

				} // end of for

				// When returningFromBonus is set, the launcher, aim guide and pointer are put back at
				// their starting positions so a new shot can begin.
				if (returningFromBonus) {
					bonusTimeUp = false;
					fireHoldPhase = 0;

					cells[0][0].setAnimation(24);

					fired = false;

					animTimer = 25;

					shotStage = 0;

					aimPosition = 0;

					aimMarkerX = 46;
					aimLineX = aimMarkerX + 3;

					shotStage = 1;

					pieceX = 8;
					pieceY = 203;

					launchColumn = 0;

				} // end of if

				return;
			} // end of if

		} // end of else if

	} // end of paint

	/**
	 * Picks frame 0 of borderSheet for theme group 1 and frame 1 for every other group, including
	 * when no group matches.
	 */
	public void drawBorder(Graphics g) {
		int borderFrame = 1;

		if ((mode == 0 && classicLevel / 5 == 0) || (mode == 1 && (puzzleIndex == 0 || puzzleIndex == 1 || puzzleIndex == 2))
				|| (mode == 2 && board.themeVariant == 0))
			borderFrame = 1;

		else if ((mode == 0 && classicLevel / 5 == 1) || (mode == 1 && (puzzleIndex == 3 || puzzleIndex == 4 || puzzleIndex == 5))
				|| (mode == 2 && board.themeVariant == 1))
			borderFrame = 0;

		else if ((mode == 0 && classicLevel / 5 == 2) || (mode == 1 && (puzzleIndex == 6 || puzzleIndex == 7 || puzzleIndex == 8))
				|| (mode == 2 && board.themeVariant == 2))
			borderFrame = 1;

		else if ((mode == 0 && classicLevel / 5 == 3) || (mode == 1 && (puzzleIndex == 9 || puzzleIndex == 10 || puzzleIndex == 11))
				|| (mode == 2 && board.themeVariant == 3))
			borderFrame = 1;

		else if ((mode == 0 && classicLevel / 5 == 4) || (mode == 1 && (puzzleIndex == 12 || puzzleIndex == 13 || puzzleIndex == 14))
				|| (mode == 2 && board.themeVariant == 4))
			borderFrame = 1;

		board.borderSheet.drawFrame(g, borderFrame, 0, 0, 0);

	} // end of drawBorder

	/**
	 * Ring cells other than index 0 are drawn before everything else. Index 0 is drawn last, above
	 * the frame, and only when dropMode is 1 on screenState 9.
	 */
	public void drawBackground(Graphics g) {
		g.drawImage(board.backgroundImage, screenWidth() >> 1, screenHeight() >> 1, 3);

		for (int i = 0; i < extraCells.length; i++) {
			if (i != 0) {
				extraCells[i].update(tickMillis);
				extraCells[i].draw(g);
			} // end of if

		} // end of for

		// borderFrame stays -1 if no theme group matches; the overrides below can still replace it.
		int borderFrame = -1;

		if ((mode == 0 && classicLevel / 5 == 0) || (mode == 1 && (puzzleIndex == 0 || puzzleIndex == 1 || puzzleIndex == 2))
				|| (mode == 2 && board.themeVariant == 0))
			borderFrame = 0;

		else if ((mode == 0 && classicLevel / 5 == 1) || (mode == 1 && (puzzleIndex == 3 || puzzleIndex == 4 || puzzleIndex == 5))
				|| (mode == 2 && board.themeVariant == 1))
			borderFrame = 1;

		else if ((mode == 0 && classicLevel / 5 == 2) || (mode == 1 && (puzzleIndex == 6 || puzzleIndex == 7 || puzzleIndex == 8))
				|| (mode == 2 && board.themeVariant == 2))
			borderFrame = 0;

		else if ((mode == 0 && classicLevel / 5 == 4) || (mode == 1 && (puzzleIndex == 9 || puzzleIndex == 10 || puzzleIndex == 11))
				|| (mode == 2 && board.themeVariant == 4))
			borderFrame = 0;

		else if ((mode == 0 && classicLevel / 5 == 3) || (mode == 1 && (puzzleIndex == 12 || puzzleIndex == 13 || puzzleIndex == 14))
				|| (mode == 2 && board.themeVariant == 3))
			borderFrame = 0;

		// On screenState 17 the frame becomes 2, except for group 0 in mode 1 or 2, which uses 4.
		if (board.screenState == 17) {
			if ((mode == 0 && classicLevel / 5 == 0) || (mode == 1 && (puzzleIndex == 0 || puzzleIndex == 1 || puzzleIndex == 2))
					|| (mode == 2 && board.themeVariant == 0)) {
				if (mode != 2 && mode != 1)
					borderFrame = 2;

				else
					borderFrame = 4;
			} // end of if

			else if ((mode == 0 && classicLevel / 5 == 1) || (mode == 1 && (puzzleIndex == 3 || puzzleIndex == 4 || puzzleIndex == 5))
					|| (mode == 2 && board.themeVariant == 1))
				borderFrame = 2;

			else if ((mode == 0 && classicLevel / 5 == 2) || (mode == 1 && (puzzleIndex == 6 || puzzleIndex == 7 || puzzleIndex == 8))
					|| (mode == 2 && board.themeVariant == 2))
				borderFrame = 2;

			else if (mode == 2 && board.themeVariant == 4)
				borderFrame = 2;

			else if ((mode == 0 && classicLevel / 5 == 3) || (mode == 1 && (puzzleIndex == 9 || puzzleIndex == 10 || puzzleIndex == 11))
					|| (mode == 2 && board.themeVariant == 3))
				borderFrame = 2;
		} // end of if

		// This override comes last, so it beats both choices above: frame 3 for mode 1 outside
		// puzzleIndex 12 to 14, and for mode 2 on screenState 9 unless theme is 4.
		if ((mode == 2 && board.themeVariant != 4 && board.screenState == 9)
				|| (mode == 1 && puzzleIndex != 12 && puzzleIndex != 13 && puzzleIndex != 14))
			borderFrame = 3;

		cannon.update(tickMillis);
		cannon.draw(g);

		// The gauge is drawn only when mode is 0.
		if (mode != 2 && mode != 1) {
			drawGauge(g);
		} // end of if

		if (board.screenState == 9 || board.screenState == 17 || board.screenState == 18) {
			board.borderSheet.drawFrame(g, borderFrame, 0, 0, 0);
		} // end of if

		if (dropMode == 1 && board.screenState == 9) {
			for (int i = 0; i < extraCells.length; i++) {
				if (i == 0) {
					extraCells[i].update(tickMillis);
					extraCells[i].draw(g);
				} // end of if

			} // end of for

			return;
		} // end of if

	} // end of drawBackground

	/**
	 * Draws the gauge as seven one-pixel vertical lines rising gaugeHeight pixels from gaugeBottomY; each
	 * theme group has its own colour set. For example, a gaugeLevel of 40 gives lines from y 202
	 * to 242. Group 0 uses x 221 to 227 and the others use x 222 to 228.
	 */
	public void drawGauge(Graphics g) {
		int gaugeHeight = board.gaugeLevel;

		if (board.screenState == 18)
			gaugeHeight = board.savedGaugeLevel;

		// screenState 17 forces a height of 105, and screenState 18 uses the paused level instead
		// of the live one.
		if (board.screenState == 17)
			gaugeHeight = 105;

		if ((mode == 0 && classicLevel / 5 == 2) || (mode == 1 && (puzzleIndex == 6 || puzzleIndex == 7 || puzzleIndex == 8))
				|| (mode == 2 && board.themeVariant == 2)) {
			g.setColor(9366733);
			g.drawLine(222, gaugeBottomY - gaugeHeight, 222, gaugeBottomY);
			g.setColor(11727826);
			g.drawLine(223, gaugeBottomY - gaugeHeight, 223, gaugeBottomY);
			g.setColor(12777147);
			g.drawLine(224, gaugeBottomY - gaugeHeight, 224, gaugeBottomY);
			g.setColor(14023126);
			g.drawLine(225, gaugeBottomY - gaugeHeight, 225, gaugeBottomY);
			g.setColor(11662271);
			g.drawLine(226, gaugeBottomY - gaugeHeight, 226, gaugeBottomY);
			g.setColor(10219221);
			g.drawLine(227, gaugeBottomY - gaugeHeight, 227, gaugeBottomY);
			g.setColor(8383181);
			g.drawLine(228, gaugeBottomY - gaugeHeight, 228, gaugeBottomY);
		} // end of if

		else if ((mode == 0 && classicLevel / 5 == 0) || (mode == 1 && (puzzleIndex == 0 || puzzleIndex == 1 || puzzleIndex == 2))
				|| (mode == 2 && board.themeVariant == 0)) {
			g.setColor(6091922);
			g.drawLine(221, gaugeBottomY - gaugeHeight, 221, gaugeBottomY);
			g.setColor(8255346);
			g.drawLine(222, gaugeBottomY - gaugeHeight, 222, gaugeBottomY);
			g.setColor(12252286);
			g.drawLine(223, gaugeBottomY - gaugeHeight, 223, gaugeBottomY);
			g.setColor(14217348);
			g.drawLine(224, gaugeBottomY - gaugeHeight, 224, gaugeBottomY);
			g.setColor(11594121);
			g.drawLine(225, gaugeBottomY - gaugeHeight, 225, gaugeBottomY);
			g.setColor(8052872);
			g.drawLine(226, gaugeBottomY - gaugeHeight, 226, gaugeBottomY);
			g.setColor(393206);
			g.drawLine(227, gaugeBottomY - gaugeHeight, 227, gaugeBottomY);
		} // end of else if

		else if ((mode == 0 && classicLevel / 5 == 1) || (mode == 1 && (puzzleIndex == 3 || puzzleIndex == 4 || puzzleIndex == 5))
				|| (mode == 2 && board.themeVariant == 1)) {
			g.setColor(5962129);
			g.drawLine(222, gaugeBottomY - gaugeHeight, 222, gaugeBottomY);
			g.setColor(8125805);
			g.drawLine(223, gaugeBottomY - gaugeHeight, 223, gaugeBottomY);
			g.setColor(12516981);
			g.drawLine(224, gaugeBottomY - gaugeHeight, 224, gaugeBottomY);
			g.setColor(15072886);
			g.drawLine(225, gaugeBottomY - gaugeHeight, 225, gaugeBottomY);
			g.setColor(12516981);
			g.drawLine(226, gaugeBottomY - gaugeHeight, 226, gaugeBottomY);
			g.setColor(8125805);
			g.drawLine(227, gaugeBottomY - gaugeHeight, 227, gaugeBottomY);
			g.setColor(5962129);
			g.drawLine(228, gaugeBottomY - gaugeHeight, 228, gaugeBottomY);
		} // end of else if

		else if ((mode == 0 && classicLevel / 5 == 3) || (mode == 1 && (puzzleIndex == 9 || puzzleIndex == 10 || puzzleIndex == 11))
				|| (mode == 2 && board.themeVariant == 3)) {
			g.setColor(16776960);
			g.drawLine(222, gaugeBottomY - gaugeHeight, 222, gaugeBottomY);
			g.setColor(6807960);
			g.drawLine(223, gaugeBottomY - gaugeHeight, 223, gaugeBottomY);
			g.setColor(55807);
			g.drawLine(224, gaugeBottomY - gaugeHeight, 224, gaugeBottomY);
			g.setColor(63743);
			g.drawLine(225, gaugeBottomY - gaugeHeight, 225, gaugeBottomY);
			g.setColor(55807);
			g.drawLine(226, gaugeBottomY - gaugeHeight, 226, gaugeBottomY);
			g.setColor(6807960);
			g.drawLine(227, gaugeBottomY - gaugeHeight, 227, gaugeBottomY);
			g.setColor(16776960);
			g.drawLine(228, gaugeBottomY - gaugeHeight, 228, gaugeBottomY);
		} // end of else if

		else if ((mode == 0 && classicLevel / 5 == 4) || (mode == 1 && (puzzleIndex == 12 || puzzleIndex == 13 || puzzleIndex == 14))
				|| (mode == 2 && board.themeVariant == 4)) {
			g.setColor(16711680);
			g.drawLine(222, gaugeBottomY - gaugeHeight, 222, gaugeBottomY);
			g.setColor(7050388);
			g.drawLine(223, gaugeBottomY - gaugeHeight, 223, gaugeBottomY);
			g.setColor(3866309);
			g.drawLine(224, gaugeBottomY - gaugeHeight, 224, gaugeBottomY);
			g.setColor(14613537);
			g.drawLine(225, gaugeBottomY - gaugeHeight, 225, gaugeBottomY);
			g.setColor(3866309);
			g.drawLine(226, gaugeBottomY - gaugeHeight, 226, gaugeBottomY);
			g.setColor(7050388);
			g.drawLine(227, gaugeBottomY - gaugeHeight, 227, gaugeBottomY);
			g.setColor(16711680);
			g.drawLine(228, gaugeBottomY - gaugeHeight, 228, gaugeBottomY);
		} // end of else if

	} // end of drawGauge

	/**
	 * Places and animates the launcher in cells[0][0], then moves the aim guide, line and pointer one
	 * step each time its animation frame changes.
	 */
	public void drawLauncher(Graphics g) {
		cells[0][0].setX(launcherX);
		cells[0][0].setY(launcherY);
		cells[0][0].setTransform(0);

		cells[0][0].update(tickMillis + 10);
		int launcherFrame = cells[0][0].getFrame();

		// the aim guide and pointer follow the launcher animation frame by frame
		if (launcherFrame != lastLauncherFrame) {
			lastLauncherFrame = launcherFrame;

			// Frames 1 to 14 move the aim guide right by 11 and the pointer down by 2, with aimPosition
			// set to the frame number. The first frame after aimPosition 0 does not move the aim guide,
			// and frame 14 leaves the pointer still.
			if (launcherFrame <= 14) {
				if (aimPosition != 0) {
					aimMarkerX += 11;
					aimLineX += 11;
				} // end of if

				aimPosition = (byte) launcherFrame;

				if (launcherFrame != 14) {
					pieceY += 2;
				} // end of if

			} // end of if

			else if (launcherFrame > 15 && launcherFrame <= 28) {
				aimMarkerX -= 11;
				aimLineX -= 11;
				pieceY -= 2;

				// Frame 28 rewinds the animation to frame 1, resets the offset, and undoes this
				// frame's pointer step.
				if (launcherFrame == 28) {
					cells[0][0].setFrame(1);
					aimPosition = 1;
					lastLauncherFrame = 1;
					backswingOffset = 3;
					pieceY += 2;
				} // end of if

				else {
					aimPosition = (byte) (launcherFrame - backswingOffset);
					backswingOffset += 2;
				} // end of else

			} // end of else if

		} // end of if

		cells[0][0].draw(g);

		// The aim line is a three-pixel-wide red bar of height aimLineHeight at alpha 100.
		if (showAimGuide) {
			g.setColor(16711680);
			fillAlphaRect(g, aimLineX, 28, 3, aimLineHeight, 100);
		} // end of if

	} // end of drawLauncher

	/**
	 * Returns true when the cell at row gridRow, column gridColumn holds any value other than -1, 9, 10 or
	 * 11. Both indices must lie inside the 11 by 7 board.
	 */
	public boolean isBubbleAt(int gridRow, int gridColumn) {
		boolean hasBubble = false;

		if (grid[gridRow][gridColumn] != -1 && grid[gridRow][gridColumn] != 9 && grid[gridRow][gridColumn] != 10 && grid[gridRow][gridColumn] != 11) {
			hasBubble = true;
		} // end of if

		return hasBubble;

	} // end of isBubbleAt

	/**
	 * Collects the distinct base colours on the board from the bottom row up, chooses one at
	 * random and returns it. The pool is cleared afterwards, and 0 is returned when no colour is
	 * found.
	 */
	public int pickNextColor() {
		int row, col, baseColor, chosenColor = 0;

		for (row = 10; row >= 0; row--) {
			for (col = 0; col < 7; col++) {
				// Skips empty cells and the values 4, 9, 10, 11, 13 and 15. The containsColor
				// check keeps each colour in the pool only once.
				if (!containsColor(grid[row][col]) && grid[row][col] != -1 && grid[row][col] != 9
						&& grid[row][col] != 10 && grid[row][col] != 13 && grid[row][col] != 11
						&& grid[row][col] != 15 && grid[row][col] != 4) {
					baseColor = grid[row][col];

					// special variants count as their base colour
					if (grid[row][col] == 16)
						baseColor = 0;

					if (grid[row][col] == 18)
						baseColor = 2;
					if (grid[row][col] == 17)
						baseColor = 1;

					if (grid[row][col] == 19)
						baseColor = 3;

					if (grid[row][col] == 22)
						baseColor = 6;
					if (grid[row][col] == 23)
						baseColor = 7;
					if (grid[row][col] == 21)
						baseColor = 5;

					colorBuffer[bufferCount] = baseColor;

					bufferCount++;

				} // end of if

			} // end of for col

		} // end of for

		chosenIndex = -1;

		if (bufferCount > 0) {
			chosenIndex = randomInRange(0, bufferCount - 1);

			chosenColor = colorBuffer[chosenIndex];

			// avoid handing out the same colour too many times in a row
			if (chosenColor == lastShot) {
				sameColorRepeats++;

				// Repeats of lastShot are capped: more than two in a row with three or more
				// colours, or more than one with two colours, moves to the next pool entry,
				// wrapping to 0. For example, with pool {3, 5}, lastShot 3 and sameColorRepeats 1,
				// choosing 3 raises the count to 2, so 5 is returned and the count is set back to
				// 1.
				if (bufferCount > 2 && sameColorRepeats > 2 || bufferCount == 2 && sameColorRepeats > 1) {
					sameColorRepeats = 1;
					chosenIndex++;

					if (chosenIndex > bufferCount - 1)
						chosenIndex = 0;

					chosenColor = colorBuffer[chosenIndex];

				} // end of if

			} // end of if

		} // end of if

		// Every slot must be -1 again before the next call, because containsColor searches all 17
		// slots rather than only the first bufferCount.
		for (int i = 0; i < colorBuffer.length; i++)
			colorBuffer[i] = -1;

		bufferCount = 0;

		return chosenColor;
	} // end of pickNextColor

	/**
	 * Maps the variant values 16 to 19 and 21 to 23 to base colours 0 to 3 and 5 to 7, then
	 * reports whether that base colour is already in colorBuffer. On a match it also writes the
	 * colour into slot bufferCount.
	 */
	public boolean containsColor(int color) {
		boolean found = false;

		for (int i = 0; i < colorBuffer.length; i++) {
			if (color == 16)
				color = 0;
			if (color == 18)
				color = 2;
			if (color == 17)
				color = 1;
			if (color == 19)
				color = 3;

			if (color == 22)
				color = 6;
			if (color == 23)
				color = 7;
			if (color == 21)
				color = 5;

			if (colorBuffer[i] == color) {
				colorBuffer[bufferCount] = color;
				found = true;
				break;
			} // end of if

		} // end of for

		return found;

	} // end of containsColor

    /*
     * Runs the per-frame state machine that moves a piece into a board of 11 rows by 7 columns, lands
     * it in a cell and then sets up the next turn. drawFrame is called once per frame. shotStage
     * selects the stage, and cells[0][90] is the moving piece, whose getTime timings gate each
     * stage. nextAction and settleColumn decide how the piece descends and where it stops. Landing
     * writes the piece value into grid, its screen position into board.slotX/slotY and its collision
     * shapes into board.cellHitBoxes to cellRightLinkBoxes, then sets shotStage 7. Once updateHitWait returns false, the
     * shotStage 7 block applies scoring, ending and bonus rules, resets per-turn fields and turns
     * nextPiece into the next currentPiece.
     */

    /*
     * Holds the board arrays and the per-turn state that drawFrame drives; cells[0] holds the board
     * slot sprites at indexes 10 to 86 and the moving piece at index 90.
     */

    /**
     * Advances the moving piece by one frame and draws it. Each stage checks getTime on
     * cells[0][90], so the blocks below run in order within one call: a stage set early in the
     * frame can be handled later in the same frame once its time has passed.
     */
    public void drawFrame(Graphics graphics) {
        if(this.animTimer>=25){
            // getTime of cells[0][90] is the clock for every stage; stage 0 lasts 700 ms before
            // it becomes 1.
            if (this.shotStage != 7  && this.cells[0][90].getTime() >= 700 && this.shotStage == 0) {
                this.shotStage = 1;
            }
            if (this.currentPiece >= 0 && this.shotStage != 7) {
                this.cells[0][90].setX(this.pieceX);
                this.cells[0][90].setY(this.pieceY);
                this.cells[0][90].setTransform(0);
                this.cells[0][90].update(this.tickMillis);
                // The piece is drawn where it was placed above; the dx/dy step only moves the
                // position that the next frame will use.
                this.pieceX += this.cells[0][90].getStepX();
                this.pieceY += this.cells[0][90].getStepY();
                // The glow shapes are attached in sprite indexes 12 to 15 and then shifted by the
                // piece position, which puts them in the same screen coordinates as the board's
                // cellHitBoxes used by the collision test in stage 3.
                this.cells[0][90].setHitBoxes(this.board.pieceHitBoxes[0], 12);
                this.cells[0][90].setHitBoxes(this.board.pieceLeftLinkBoxes[0], 13);
                this.cells[0][90].setHitBoxes(this.board.pieceMiddleBoxes[0], 14);
                this.cells[0][90].setHitBoxes(this.board.pieceRightLinkBoxes[0], 15);
                this.board.pieceHitBoxes[0][0].x += this.pieceX;
                this.board.pieceHitBoxes[0][0].y += this.pieceY;
                this.board.pieceLeftLinkBoxes[0][0].x += this.pieceX;
                this.board.pieceLeftLinkBoxes[0][0].y += this.pieceY;
                this.board.pieceMiddleBoxes[0][0].x += this.pieceX;
                this.board.pieceMiddleBoxes[0][0].y += this.pieceY;
                this.board.pieceRightLinkBoxes[0][0].x += this.pieceX;
                this.board.pieceRightLinkBoxes[0][0].y += this.pieceY;
                this.cells[0][90].draw(graphics);
            }
        }
        // Stage 2 slides 11 pixels per frame after 470 ms. With pieceX 0 and limitX 44, it moves
        // on four frames (to 11, 22, 33, 44) and switches to stage 3 on the fifth, because 44 is
        // not below 44.
        if (this.shotStage == 2 && this.cells[0][90].getTime() >= 470) {
            if (this.pieceX < this.limitX) {
                this.pieceX += 11;
            }else{
                this.shotStage=3;
                fired = true;
            }
        }
        if (this.shotStage == 3) {
            // A result of -1 lets nextAction decide how the piece falls. Any other result is taken
            // as the landing row in the else branch.
            if (settleColumn(this.pieceColumn) == -1) {
                if(fired){
                    this.pieceY += 13;
                    fired=false;
                }else{
                    // Kept in lastHitType because stages 10, 11, 13, 14 and the landing group for
                    // stages 21 to 73 read it to choose pieceRow or shift pieceColumn.
                    byte hitType = nextAction();
                    this.lastHitType = hitType;
                    // Once stackReachedTop is set, nothing else in this frame runs.
                    if(stackReachedTop) return;
                    // Plain falls step down 21 pixels per frame, one cell of 20 plus 1 spacing.
                    // With a screen 320 pixels high, stepping stops when pieceY reaches 320 - 71 =
                    // 249, and the piece lands on row 10.
                    if(hitType == 10 || hitType == 0 || hitType == 2 || hitType == 8 || hitType == 16){
                        if (this.pieceY < getHeight() - 48 - 20 - 3){
                            this.pieceY+=21;
                        }
                        else {
                            // In screenState 9 an odd aimPosition lands 2 pixels higher through stage 4,
                            // which goes on to stage 6; otherwise the piece goes through stage 5
                            // to stage 8.
                            if (this.board.screenState==9) {
                                if (aimPosition%2 == 0) {
                                    this.shotStage = 5;
                                    this.pieceRow = 10;
                                    // For pieceRow 10 this gives 38 + 200 + 10 = 248.
                                    this.pieceY = 38 + this.pieceRow * 20 + this.pieceRow * 1;
                                }
                                else {
                                    this.shotStage = 4;
                                    this.pieceRow = 10;
                                    this.pieceY = 38 + this.pieceRow * 20 + this.pieceRow * 1 - 2;
                                }
                            }
                            else {
                                this.shotStage = 5;
                                this.pieceRow = 10;
                                this.pieceY = 38 + this.pieceRow * 20 + this.pieceRow * 1;
                            }
                        }
                    }else if(currentPiece == 12 || currentPiece == 15){
                        if(currentPiece == 12){
                            this.shotStage = 6;
                            this.cells[0][90].setAnimation(158);
                        }else if(currentPiece == 15){
                            this.shotStage = 5;
                            this.cells[0][90].setAnimation(157);
                            playSound(8);
                        }
                    }else if (hitType == 4 || hitType == 12 || hitType == 20) {
                        this.cells[0][90].setAnimation(83 + this.currentPiece);
                        this.shotStage = 13;
                    }
                    else if (hitType == 3 || hitType == 11 || hitType == 26) {
                        this.cells[0][90].setAnimation(59 + this.currentPiece);
                        this.shotStage = 14;
                    }
                    else if (hitType == 27) {
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage = 20;
                    }

                    else if (hitType == 42) {
                        this.pieceRow=0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage = 43;
                    }
                    else if (hitType == 31) {
                        this.pieceRow=0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage = 33;
                    }

                    else if (hitType == 35) {
                        this.pieceRow=0;
                        this.cells[0][90].setAnimation(108 + this.currentPiece);
                        this.shotStage = 36;
                    }
                    else if (hitType == 37) {
                        this.pieceRow=0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=38;
                    }

                    else if (hitType == 28 || hitType == 50) {
                        pieceRow =0;
                        this.shotStage=22;
                    }


                    else if (hitType == 50) {
                        pieceRow =0;
                        this.shotStage=22;
                    }
                    else if (hitType == 52) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=52;
                    }
                    else if (hitType == 56) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=56;
                    }
                    else if (hitType == 53) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=56;
                    }

                    else if (hitType == 60) {
                        pieceRow =0;
                        this.shotStage=60;
                    }
                    else if (hitType == 62) {
                        pieceRow =0;
                        this.shotStage=62;
                    }
                    else if (hitType == 63) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(59 + this.currentPiece);
                        this.shotStage=64;
                    }
                    else if (hitType == 66) {
                        pieceRow =0;
                        this.shotStage=66;
                    }
                    else if (hitType == 68) {
                        pieceRow =0;
                        this.shotStage=68;
                    }
                    else if (hitType == 71) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=72;
                    }
                    else if (hitType == 73) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(59 + this.currentPiece);
                        this.shotStage=74;
                    }
                    else if (hitType == 105) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=105;
                    }

                    else if (hitType == 80) {
                        pieceRow =0;
                        this.shotStage=81;
                    }
                    else if (hitType == 91) {
                        pieceRow =0;
                        this.shotStage=91;
                    }
                    else if (hitType == 85) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=85;
                    }
                    else if (hitType == 87) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(59 + this.currentPiece);
                        this.shotStage=87;
                    }
                    else if (hitType == 95) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=95;
                    }

                    else if (hitType == 39) {
                        pieceRow =0;
                        this.shotStage=40;
                    }
                    else if (hitType == 30) {
                        pieceRow =0;
                        this.shotStage=30;
                    }
                    else if (hitType == 29) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(59 + this.currentPiece);
                        this.shotStage=29;
                    }

                    else if (hitType == 46) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(59 + this.currentPiece);
                        this.shotStage=47;
                    }

                    else if (hitType == 97) {
                        pieceRow =0;
                        this.shotStage=97;
                    }
                    else if (hitType == 99) {
                        pieceRow =0;
                        this.shotStage=99;
                    }

                    else if (hitType == 110) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=110;
                    }
                    else if (hitType == 120) {
                        pieceRow =0;
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage=120;
                    }
                    else if (hitType == 6 || hitType == 14 || hitType == 24) {
                        this.cells[0][90].setAnimation(132 + this.currentPiece);
                        this.shotStage = 9;
                    }
                    else if (hitType == 7 || hitType == 15) {
                        this.cells[0][90].setAnimation(108 + this.currentPiece);
                        this.shotStage = 11;
                    }
                    else if (hitType == 125) {
                        this.cells[0][90].setAnimation(59 + this.currentPiece);
                        this.shotStage = 125;
                    } else if(hitType == 17 || hitType == 18 || hitType == 21){
                        if(this.pieceColumn == 0){
                            this.cells[0][90].setAnimation(108 + this.currentPiece);
                            this.shotStage = 11;
                        } else if(this.pieceColumn== 6){
                            this.cells[0][90].setAnimation(132 + this.currentPiece);
                            this.shotStage = 9;
                        } else{
                            this.cells[0][90].setAnimation(132 + this.currentPiece);
                            this.shotStage = 9;
                        }
                    } else if(hitType == 1 || hitType == 5 || hitType == 13 ||  hitType == 22 ||  hitType == 23 || hitType == 25 || hitType ==  45 ){
                        if(!stackReachedTop){
                            stackReachedTop = true;
                            cells[1][0].setAnimation(2);
                            addSlot(7, 30, 0, 0, 0, 0, 0);
                            commandState = 0;
                            board.endRound();
                            return;
                        }
                    } else if(hitType == 12 || hitType == 15){
                        if(!stackReachedTop){
                            stackReachedTop = true;
                            cells[1][0].setAnimation(2);
                            addSlot(7, 30, 0, 0, 0, 0, 0);
                            commandState = 0;
                            board.endRound();
                            return;
                        }
                    }
                }
            }else{
                if(rowParity % 2 != 0){
                    if(settleColumn(this.pieceColumn) % 2 != 0){

                    }
                } else if (settleColumn(this.pieceColumn) % 2 == 0) {

                }
                // settleColumn gave a landing row. If the glow shape touches a filled shape in the
                // row below, on the same column or a diagonal one (column bounds 0 to 6 are
                // checked), the piece stops 2 pixels higher in stage 4. Otherwise it drops flush
                // through stage 5.
                this.pieceRow = settleColumn(this.pieceColumn);
                if (((this.pieceColumn > 0 && this.board.pieceMiddleBoxes[0][0].overlaps(this.board.cellHitBoxes[this.pieceRow + 1][this.pieceColumn - 1])) || this.board.pieceMiddleBoxes[0][0].overlaps(this.board.cellHitBoxes[this.pieceRow + 1][this.pieceColumn]) || (this.pieceColumn < 6 && this.board.pieceMiddleBoxes[0][0].overlaps(this.board.cellHitBoxes[this.pieceRow + 1][this.pieceColumn + 1])))) {
                    this.shotStage = 4;
                    // For pieceRow 4 this gives 38 + 80 + 4 - 2 = 120; stage 5 would use 122.
                    this.pieceY = 38 + this.pieceRow * 20 + this.pieceRow * 1 - 2;
                } else {
                    this.shotStage = 5;
                    this.pieceY = 38 + this.pieceRow * 20 + this.pieceRow * 1;
                }
            }
        }
        // Stage 4 moves on once dropPiece returns true. In screenState 18 bonusRoundKind 0 the position is
        // saved and animation 168 starts, and stage 6 restores the position after 680 ms.
        if (this.shotStage == 4 && this.dropPiece()) {
            if(currentPiece == 15 || currentPiece == 12){

            } else{
                this.shotStage = 6;

                if (this.board.screenState==18 && this.board.bonusRoundKind == 0){
                    savedPieceX = pieceX;
                    savedPieceY = pieceY;
                    cells[0][90].setAnimation(168);
                    shotStage = 6;
                }
            }

        }
        // Stage 5 leads to stage 8, the only landing that installs the ring collision shapes.
        if (this.shotStage == 5 && this.dropPiece()) {
            this.shotStage = 8;
        }
        // Stage 9 moves the piece one column left after 160 ms, switches to animation 59 plus
        // currentPiece and pins pieceRow to 0; stage 10 then writes it.
        if (this.shotStage == 9 && this.cells[0][90].getTime() >= 160) {
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            pieceColumn--;
            this.shotStage = 10;
            this.pieceRow = 0;
        }
        // Shared landing for this group after 320 ms. pieceRow is forced to 0, so cellIndex is 70 +
        // pieceColumn and the board sprite is cells[0][80 + pieceColumn]. The four collision shapes become
        // new HitBox objects rather than the ring shapes that stage 8 uses.
        if ((this.shotStage == 111 || this.shotStage == 47 || this.shotStage == 34 || this.shotStage == 37 || this.shotStage == 53 || this.shotStage == 75 || this.shotStage == 100 || this.shotStage == 63 || this.shotStage == 56 || this.shotStage == 29 || this.shotStage == 106 || this.shotStage == 121 || this.shotStage == 55 || this.shotStage == 44 || this.shotStage == 41 || this.shotStage == 96) && this.cells[0][90].getTime() >= 320) {
            this.pieceRow = 0;
            this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
            this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
            // The y offset depends on the stage: 1 pixel for 47, 29, 56, 100, 63 and 41, 5 pixels
            // for 75, and 3 for the rest.
            if (this.shotStage  == 47 || this.shotStage  == 29 || this.shotStage  == 56 || this.shotStage  == 100 || this.shotStage  == 63 || this.shotStage == 41 ){
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 1;}
            else if (this.shotStage  == 75 ){
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 5;}
            else {
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 3;}

            // Row 10 maps to slots 0 to 6 and row 0 to slots 70 to 76; for example row 3, column 2
            // gives (10 - 3) * 7 + 2 = 51, which is sprite cells[0][61].
            int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
            setCellState(pieceRow, this.pieceColumn, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
            this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();

            this.shotStage = 7;
        }

        // Second landing group: stages 87, 98, 64, 82 and 92 first move one column left, and
        // stages 64, 82, 92 and 125 force pieceRow to 0. Stage 86 keeps the pieceRow set by stage
        // 85, which is 0.
        if ((this.shotStage == 86 || this.shotStage == 87 || this.shotStage == 98 || this.shotStage == 64 || this.shotStage == 82 || this.shotStage == 92 || this.shotStage == 125) && this.cells[0][90].getTime() >= 320) {
            if(this.shotStage  == 87 || this.shotStage  == 98 || this.shotStage  == 64 || this.shotStage == 82 || this.shotStage  == 92){
                this.pieceColumn--;}
            if(this.shotStage  == 64 || this.shotStage == 82 || this.shotStage  == 92 || this.shotStage  == 125){
                pieceRow = 0;}
            this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
            this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
            if (this.shotStage  == 98 ){
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 1;}
            else if (this.shotStage  == 64 || this.shotStage == 82 || this.shotStage  == 92 || this.shotStage  == 125){
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 1;}
            else {
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 3;}

            int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
            setCellState(pieceRow, this.pieceColumn, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
            this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();

            this.shotStage = 7;
        }

        // Stage 43 moves on only with an even rowParity; with an odd rowParity it stays in 43 this
        // frame.
        if (this.shotStage == 43 && this.cells[0][90].getTime() >= 160) {
            if(rowParity % 2 == 0){
                this.pieceColumn--;
                this.cells[0][90].setAnimation(59 + this.currentPiece);
                this.shotStage = 44;
                this.pieceRow = 0;
            } else if(rowParity % 2 != 0){

            }
        }

        // Each of these 160 ms steps switches to animation 59 plus currentPiece, pins pieceRow to 0 and, for
        // every stage except 54, moves one column left. They then hand over to a 320 ms landing
        // stage: 54 to 55, 105 to 106, 120 to 121, 95 to 96, 85 to 86, 33 to 34, and below, 52 to
        // 53 and 74 to 75.
        if (this.shotStage == 54 && this.cells[0][90].getTime() >= 160) {
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 55;
            this.pieceRow = 0;
        }

        if (this.shotStage == 105 && this.cells[0][90].getTime() >= 160) {
            this.pieceColumn--;
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 106;
            this.pieceRow = 0;
        }

        if (this.shotStage == 120 && this.cells[0][90].getTime() >= 160) {
            this.pieceColumn--;
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 121;
            this.pieceRow = 0;
        }

        if (this.shotStage == 95 && this.cells[0][90].getTime() >= 160) {
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 96;
            this.pieceRow = 0;
            this.pieceColumn--;
        }

        if (this.shotStage == 85 && this.cells[0][90].getTime() >= 160) {
            this.pieceColumn--;
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 86;
            this.pieceRow = 0;
        }

        if (this.shotStage == 33 && this.cells[0][90].getTime() >= 160) {
            this.pieceRow=0;
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 34;
            this.pieceColumn--;
        }

        // Third landing group: stage 31 moves one column right, and a last nextAction result of 50
        // moves one column left. The y offset is 3 pixels for 73, 57, 39 and 28, and 1 pixel
        // otherwise.
        if ((this.shotStage == 61 || this.shotStage == 67 || this.shotStage == 69 || this.shotStage == 73 || this.shotStage == 57 || this.shotStage == 39 || this.shotStage == 28 || this.shotStage == 31 || this.shotStage == 21) && this.cells[0][90].getTime() >= 320) {
            this.pieceRow = 0;
            if (this.shotStage == 31){
                this.pieceColumn++;}
            if (this.lastHitType == 50){
                this.pieceColumn--;}
            this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
            this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
            if (this.shotStage == 73 || this.shotStage == 57 || this.shotStage == 39 || this.shotStage == 28){
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 3;
            } else {
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY -1;
            }
            int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
            setCellState(pieceRow, this.pieceColumn, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
            this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();

            this.shotStage = 7;
        }

        if (this.shotStage == 52 && this.cells[0][90].getTime() >= 160) {
            this.pieceRow=0;
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 53;
            this.pieceColumn--;
        }

        if (this.shotStage == 74 && this.cells[0][90].getTime() >= 160) {
            this.pieceRow=0;
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.shotStage = 75;
            this.pieceColumn--;
        }

        // Stage 10 lands on row 0 when lastHitType is 18, 6, 17, 24 or 14; otherwise it lands on row
        // 1 and switches to animation 59 plus currentPiece. For example, hitType 6 passes through stage
        // 9 and lands at row 0, one column left of where it started.
        if (this.shotStage == 10 && this.cells[0][90].getTime() >= 320) {
            if (this.lastHitType == 18 || this.lastHitType == 6 || this.lastHitType == 17 || this.lastHitType == 24 || this.lastHitType == 14) {
                this.pieceRow = 0;
            }
            else {
                this.pieceRow = 1;
                this.cells[0][90].setAnimation(59 + this.currentPiece);
            }
            this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
            this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
            this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 3;
            int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
            setCellState(pieceRow, this.pieceColumn, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
            this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.shotStage = 7;
            // In mode 1 each placement raises the static bgIndex. In mode 2 the cell is marked 2
            // and copied into clusterGrid, and the end-of-turn scan then resolves the mark.
            if (this.mode == 1){
                this.bgIndex++;
            }
            this.cellValues[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
            if (this.mode == 2) {
                this.cellMarks2[pieceRow][this.pieceColumn] = 2;
                this.clusterGrid[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
            }

        }
        // Stage 11 moves one column right unless the last result was 20, then waits in stage 12.
        if (this.shotStage == 11 && this.cells[0][90].getTime() >= 160) {
            this.cells[0][90].setAnimation(83 + this.currentPiece);
            if (this.lastHitType != 20){
                this.pieceColumn++;}
            this.shotStage = 12;
        }
        // Stage 12 writes the piece at row 0 with a 2-pixel y offset, 320 ms after the animation
        // change.
        if (this.shotStage == 12) {
            if (this.cells[0][90].getTime() >= 320) {
                this.pieceRow = 0;
                this.cells[0][90].setAnimation(83 + this.currentPiece);
                this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
                this.cellValues[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
                this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 2;
                int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
                setCellState(pieceRow, this.pieceColumn, 0);
                this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
                this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.shotStage = 7;
                if (this.mode == 1){
                    this.bgIndex++;
                }
                if (this.mode == 2) {
                    this.cellMarks2[pieceRow][this.pieceColumn] = 2;
                    this.clusterGrid[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
                }
            }
        }
        else if (this.shotStage == 13) {
            if (this.cells[0][90].getTime() >= 320) {
                this.pieceRow = 0;
                if (this.lastHitType != 20){
                    this.pieceColumn++;}
                this.cells[0][90].setAnimation(83 + this.currentPiece);
                this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
                this.cellValues[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
                this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 1;
                int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
                setCellState(pieceRow, this.pieceColumn, 0);
                this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
                this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.shotStage = 7;
                if (this.mode == 1) {
                    this.bgIndex++;
                }
                if (this.mode == 2) {
                    this.cellMarks2[pieceRow][this.pieceColumn] = 2;
                    this.clusterGrid[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
                }
            }
        }
        else if (this.shotStage == 14 && this.cells[0][90].getTime() >= 320) {
            if (this.lastHitType != 3) {
                this.pieceRow = 1;
                this.pieceColumn--;
            }
            else {
                this.pieceRow = 0;
            }
            this.cells[0][90].setAnimation(59 + this.currentPiece);
            this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
            this.cellValues[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
            this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
            this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY - 1;
            int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
            setCellState(pieceRow, this.pieceColumn, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
            this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.shotStage = 7;
            if (this.mode == 1) {
                this.bgIndex++;
            }
            if (this.mode == 2) {
                this.cellMarks2[pieceRow][this.pieceColumn] = 2;
                this.clusterGrid[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
            }
        }

        // Stage 6 waits out the long special animations: 157 for piece 15 takes 1420 ms and 158
        // for piece 12 takes 770 ms, and each then ends the turn.
        if(this.shotStage == 6){
            if((currentPiece == 15 && cells[0][90].getAnimation() == 157) || (currentPiece == 12 && cells[0][90].getAnimation() == 158)){
                if(currentPiece == 15 && cells[0][90].getTime() >= 1420){
                    this.shotStage = 7;
                    if (this.mode == 1){
                        this.bgIndex++;
                    }
                }

                if(currentPiece == 12 && cells[0][90].getTime() >= 770){
                    this.shotStage = 7;
                    if (this.mode == 1){
                        this.bgIndex++;
                    }
                }
            }else if((currentPiece == 15 && cells[0][90].getAnimation() == 15 && cells[0][90].getAnimation() != 157) || (currentPiece == 12 && cells[0][90].getAnimation() == 12 && cells[0][90].getAnimation() != 158))	{
                if(currentPiece == 15){
                    cells[0][90].setAnimation(157);
                    playSound(8);
                }else{
                    cells[0][90].setAnimation(158);
                }
            }

            // Plain pieces 0 to 7 in screenState 18 bonusRoundKind 0: after 680 ms of animation 168, the
            // saved position is restored and animation 178 starts. The stage ends only on a frame
            // where getTime returns exactly 1280.
            if (this.board.screenState==18 && this.board.bonusRoundKind == 0 && currentPiece >= 0 && currentPiece <= 7){
                if (this.cells[0][90].getAnimation() == 168 && this.cells[0][90].getTime() >= 680 ){
                    this.pieceX = savedPieceX;
                    this.pieceY = savedPieceY;
                    cells[0][90].setAnimation(178);
                }
                if (this.cells[0][90].getTime() == 1280){
                    this.shotStage = 7;
                }

            }
            // Piece 15 starts the bonus once its animation reports state 10, as long as presentTypeCount
            // is still 0 this turn.
            if(currentPiece == 15 && this.cells[0][90].getFrame() == 10) {
                if(presentTypeCount == 0){
                    shufflePieceColors();
                }
            } else if(currentPiece != 15 && currentPiece != 12 &&  (board.screenState==9 || (board.screenState==18 && this.board.bonusRoundKind == 1)) && this.cells[0][90].getTime() >= 160) {
                cells[0][90].setElapsed(0);
                this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
                this.cellValues[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
                this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
                this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY;
                int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
                setCellState(pieceRow, this.pieceColumn, 0);
                this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
                this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
                this.shotStage = 7;
                if (this.mode == 1) {
                    this.bgIndex++;
                }
                if (this.mode == 2) {
                    this.cellMarks2[pieceRow][this.pieceColumn] = 2;
                    this.clusterGrid[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
                }
            }
        }

        // Stage 8 writes the piece at its current pieceRow and pieceColumn, at the exact piece position.
        if (this.shotStage == 8) {
            this.grid[pieceRow][this.pieceColumn] = this.currentPiece;
            this.cellValues[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
            this.board.slotX[pieceRow][this.pieceColumn] = this.pieceX;
            this.board.slotY[pieceRow][this.pieceColumn] = this.pieceY;
            int cellIndex = (10 - pieceRow)* 7 + this.pieceColumn;
            setCellState(pieceRow, this.pieceColumn, 0);
            this.cells[0][10 + cellIndex].setAnimation(this.currentPiece);
            this.board.cellHitBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = new HitBox();
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = new HitBox();
            // The ring shapes in sprite indexes 12 to 15 of the slot sprite are moved to the
            // slot's screen position and stored as the cell's collision shapes. The collision test
            // in stage 3 then sees this cell as filled.
            this.cells[0][10 + cellIndex].setHitBoxes(this.board.slotHitBoxes[cellIndex], 12);
            this.cells[0][10 + cellIndex].setHitBoxes(this.board.slotLeftLinkBoxes[cellIndex], 13);
            this.cells[0][10 + cellIndex].setHitBoxes(this.board.slotMiddleBoxes[cellIndex], 14);
            this.cells[0][10 + cellIndex].setHitBoxes(this.board.slotRightLinkBoxes[cellIndex], 15);
            this.board.cellHitBoxes[pieceRow][this.pieceColumn] = this.board.slotHitBoxes[cellIndex][0];
            this.board.cellHitBoxes[pieceRow][this.pieceColumn].x += this.board.slotX[pieceRow][this.pieceColumn];
            this.board.cellHitBoxes[pieceRow][this.pieceColumn].y += this.board.slotY[pieceRow][this.pieceColumn];
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn] = this.board.slotLeftLinkBoxes[cellIndex][0];
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn].x += this.board.slotX[pieceRow][this.pieceColumn];
            this.board.cellLeftLinkBoxes[pieceRow][this.pieceColumn].y += this.board.slotY[pieceRow][this.pieceColumn];
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn] = this.board.slotMiddleBoxes[cellIndex][0];
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn].x += this.board.slotX[pieceRow][this.pieceColumn];
            this.board.cellMiddleBoxes[pieceRow][this.pieceColumn].y += this.board.slotY[pieceRow][this.pieceColumn];
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn] = this.board.slotRightLinkBoxes[cellIndex][0];
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn].x += this.board.slotX[pieceRow][this.pieceColumn];
            this.board.cellRightLinkBoxes[pieceRow][this.pieceColumn].y += this.board.slotY[pieceRow][this.pieceColumn];
            this.shotStage = 7;
            if (this.mode == 1) {
                this.bgIndex++;
            }
            if (this.mode == 2) {
                this.cellMarks2[pieceRow][this.pieceColumn] = 2;
                this.clusterGrid[pieceRow][this.pieceColumn] = this.grid[pieceRow][this.pieceColumn];
            }
        }


        // Counts up to 31 and stays there, so the draw gate at 25 stays open until the next turn
        // sets it back to 25.
        if (this.animTimer <= 30) {
            this.animTimer++;
        }
        // The piece has settled: update the board state and pick the next piece
        if (!this.updateHitWait() && this.shotStage == 7) {
            // This block runs once for each landed piece, because shotStage is set back to 0 at its
            // end. pieceRow goes back to 1; popupAnimationDone and the clear-count and streak flags start cleared.
            this.pieceRow = 1;
            this.popupAnimationDone = false;
            this.showingClearCount = false;
            this.showingStreak = false;
            // Mode 2 scan over every slot: matchRecheckFlags at 100 go back to 0, and empty cells get mark
            // -1. Only cells marked 2 are resolved: for example, a piece 9 placed at row 2, column
            // 3 (slot 59) gets mark 0, its handledSlots entry is cleared and its value is copied into
            // clusterGrid.
            if (this.mode == 2) {
                for (int r = 10; r >= 0; --r) {
                    for (int c = 0; c < 7; ++c) {
                        int slot = (10 - r)*7 + c;
                        if (this.matchRecheckFlags[slot] == 100) {
                            this.matchRecheckFlags[slot] = 0;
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
                            this.handledSlots[slot] = 0;
                            this.setCellState(r, c, 0);
                        }
                        this.clusterGrid[r][c] = this.grid[r][c];
                    }
                }
                // With cycleState 5, a stageNumber of 10 turns the state into 1, which sets
                // zoneComplete below. A stageNumber of 7 becomes 8 and the state goes back to 0.
                if (this.board.stageNumber % 5 == 0 && this.cycleState == 5) {
                    this.cycleState = 1;
                }
                if (this.cycleState == 5) {
                    ++this.board.stageNumber;
                    this.cycleState = (byte) 0;
                }
                // popupAnimationDone was cleared at the start of this block, so only cycleState
                // decides here.
                if (this.cycleState == 1 && !this.popupAnimationDone) {
                    this.zoneComplete = true;
                    this.cells[1][0].setAnimation(2);
                    this.commandState = (byte) 0;
                    this.addSlot(7, 30, 0, 0, 0, 0, 0);
                }
            }
            // In screenState 18 bonusRoundKind 1 each landing adds 500 points unless poppedThisTurn is set; the
            // flag is then cleared, so it only skips one award.
            if (this.board.screenState==18 && this.board.bonusRoundKind == 1) {
                if (!this.poppedThisTurn) {
                    GameScreen gameScreen = this.board;
                    gameScreen.targetScore+= 500;
                }
                if (this.poppedThisTurn) {
                    this.poppedThisTurn = false;
                }
            }
            // comboStreak is added into multiplier through larger and zeroed, except on turns
            // where streakRaisedThisTurn is 1.
            if (this.streakRaisedThisTurn != 1) {
                this.board.multiplier = this.larger(this.board.multiplier, this.board.comboStreak);
                this.board.comboStreak = 0;
            }
            this.streakRaisedThisTurn = (byte) 0;
            this.canAdvance = true;
            this.canSpawn = true;
            if (this.board.screenState == 9 && this.mode != 1) {
                // Because of the reset above, comboStreak can only reach 3 here on a turn where
                // streakRaisedThisTurn was 1. The streak popup shows comboStreak on popupSprite, queues slot 4
                // and blocks the clear-count check below.
                if (this.board.comboStreak >= 3 && this.canSpawn) {
                    this.showingStreak = true;
                    this.canSpawn = false;
                    this.popupSprite.setAnimation(0 + this.board.comboStreak);
                    this.addSlot(4, 0, 0, 0, 0, 0, 401);
                }
                // popsLastTurn takes popsThisTurn, which is then cleared. More than 5 shows the
                // clear count (animation 21, slot 3), unless the streak popup already claimed this
                // turn.
                if (this.board.screenState == 9) {
                    GameScreen gameScreen = this.board;
                    gameScreen.popsLastTurn = gameScreen.popsThisTurn;
                }
                if (this.board.popsLastTurn > 5 && this.canAdvance && this.canSpawn) {
                    this.showingClearCount = true;
                    this.canSpawn = false;
                    this.canAdvance = false;
                    this.popupSprite.setAnimation(21);
                    this.addSlot(3, 0, 0, 0, 0, 0, 401);
                }
                this.board.popsThisTurn = 0;
            }
            // The level-clear ending needs an empty board, scoreCaughtUp set and a score exactly equal to
            // the target, and it is held back by a clear-count or streak popup started this turn.
            if (this.board.screenState==9 && this.mode != 2 && this.isBoardCleared() && this.board.scoreCaughtUp && this.board.currentScore == this.board.targetScore && !this.endingStarted && !this.showingClearCount && !this.showingStreak) {
                this.endingStarted = true;
                this.cells[1][0].setAnimation(2);
                this.addSlot(7, 30, 0, 0, 0, 0, 0);
                this.commandState = (byte) 0;
            }
            // The screenState 18 bonusRoundKind 0 version of the ending; it does not wait for a clear-count
            // or streak popup.
            if (this.board.screenState==18 && this.isBoardCleared() && this.board.scoreCaughtUp && this.board.currentScore == this.board.targetScore && !this.endingStarted && this.board.bonusRoundKind == 0) {
                this.endingStarted = true;
                this.cells[1][0].setAnimation(2);
                this.addSlot(7, 30, 0, 0, 0, 0, 0);
                this.commandState = (byte) 0;
            }
            // In screenState 9, a turn in which turnCostCharged stayed false costs 2 from timeLeft, except
            // for pieces 12 and 15. The flag is then cleared for the next turn.
            if (!this.turnCostCharged && this.currentPiece != 15 && this.currentPiece != 12 && board.screenState==9) {
                GameScreen gameScreen = this.board;
                gameScreen.timeLeft-= 2;
            }
            this.turnCostCharged = false;
            this.backswingOffset = 3;
            this.presentTypeCount = 0;
            // presentTypes is indexed with the length of shuffledTypes, so it must be at least as
            // long.
            for (int idx = 0; idx < this.shuffledTypes.length; ++idx) {
                this.shuffledTypes[idx] = -1;
                this.presentTypes[idx] = -1;
            }
            // In mode 2 dropTurnCount only grows while secondRowHasTiles returns false. With dropTurnLimit 8
            // it stops at 9.
            if (this.board.screenState==9 && this.shotStage == 7) {
                if (this.mode == 0) {
                    if (this.dropTurnCount <= 9) {
                        ++this.dropTurnCount;
                    }
                } else if (this.mode == 2 && this.dropTurnCount <= dropTurnLimit && !this.secondRowHasTiles()) {
                    ++this.dropTurnCount;
                }
            }
            // dropMode 1 turns dropCountdownActive on unless dropCancelled is set, and pieces 14 and 15 always
            // turn it off.
            if (this.dropMode == 1 && !this.dropCountdownActive && !this.dropCancelled) {
                this.dropCountdownActive = true;
            }
            if (this.currentPiece == 15 || this.currentPiece == 14) {
                this.dropCountdownActive = false;
            }
            this.fired = false;
            // The position and stage are reset for the next piece, and animTimer 25 lets it be
            // drawn on the next frame.
            this.animTimer = 25;
            this.pieceX = 0;
            this.pieceY = 0;
            this.shotStage = (byte) 0;
            this.aimPosition = (byte) 0;
            this.aimMarkerX = 46;
            this.aimLineX = this.aimMarkerX + 3;
            this.pieceX = 0;
            this.pieceY = 0;
            // The preview becomes the new currentPiece. In mode 1 a cleared board sets currentPiece to -1, so
            // nothing is drawn and no animation is started below.
            if (this.mode == 1) {
                if (this.sequenceIndex <= this.PUZZLE_PIECES[puzzleIndex].length) {
                    this.currentPiece = this.nextPiece;
                    this.lastShot = this.currentPiece;
                } else {
                    this.currentPiece = this.nextPiece;
                    this.lastShot = this.currentPiece;
                }
                if (this.isBoardCleared()) {
                    this.currentPiece = -1;
                }
            } else {
                this.currentPiece = this.nextPiece;
                this.lastShot = this.currentPiece;
            }
            if (this.mode == 0) {
                // Mode 0 random cycle, only in screenState 9 with classicLevel above 7. With
                // counts[classicLevel] 5 and a drawn specialPieceTurn of 3, turns 1 and 2 use pickNextColor,
                // turn 3 takes a piece from randomPool, turns 4 and 5 use pickNextColor, and the
                // counter then resets.
                if (this.classicLevel > 7 && this.repeatState > 0 && board.screenState==9) {
                    if (!this.specialTurnChosen) {
                        this.specialTurnChosen = true;
                        this.specialPieceTurn = (byte)this.randomInRange(2, this.counts[this.classicLevel]);
                    }
                    ++this.specialCycleTurn;
                    if (this.specialCycleTurn == this.specialPieceTurn) {
                        this.nextPiece = this.randomPool[this.randomInRange(0, this.randomPool.length - 1)];
                    } else {
                        this.nextPiece = this.pickNextColor();
                    }
                } else {
                    this.nextPiece = this.pickNextColor();
                }
                // When the counter reaches counts[classicLevel], the cycle ends and a new specialPieceTurn is
                // drawn on the next turn.
                if (board.screenState==9 && this.specialCycleTurn == this.counts[this.classicLevel]) {
                    this.specialCycleTurn = 0;
                    this.specialTurnChosen = false;
                }
            } else if (this.mode == 2) {
                this.nextPiece = this.chooseNextPiece();
            } else if (this.mode == 1) {
                // Mode 1 plays PUZZLE_PIECES[puzzleIndex] in order. After it is used up, puzzleIndex 2 sets the
                // preview to 12 when the 0 to 4 roll is at most 2, and otherwise falls back to
                // pickNextColor.
                if (this.sequenceIndex < this.PUZZLE_PIECES[puzzleIndex].length) {
                    this.nextPiece = this.PUZZLE_PIECES[puzzleIndex][this.sequenceIndex];
                    ++this.sequenceIndex;
                } else {
                    if (!this.isBoardCleared()) {
                        ++this.sequenceIndex;
                    }
                    if (this.puzzleIndex == 2) {
                        int roll = this.randomInRange(0, 4);
                        if (roll <= 2) {
                            this.nextPiece = 12;
                        } else {
                            this.nextPiece = this.pickNextColor();
                        }
                    } else {
                        this.nextPiece = this.pickNextColor();
                    }
                }
            }
            // The new piece starts at animation 27 plus its value, for example 30 for piece 3.
            if (this.currentPiece != -1) {
                this.cells[0][90].setAnimation(27 + this.currentPiece);
            }
        }
    }

    /*
     * Runs three per-frame steps for a board screen: a black fade that swaps levels, a random pick of
     * the next piece weighted by rowLevel and stage, and a drop step for a piece state machine.
     * updateFade is driven by cycleState (2 fades out, 3 fades in, 4 marks the end) and raises
     * board.stageNumber, which chooseNextPiece reads to make special pieces rarer. dropPiece reads
     * shotStage, pieceRow, launchColumn, aimPosition and currentPiece, and writes the tile of cells[0][90]. When the piece
     * stops, it moves shotStage to 6 or 8.
     */
	/** Fades out, switches to the next level and fades back in. */
	public void updateFade() {
		graphics.setColor(0);
		fillAlphaRect(graphics, 0, 0, getWidth(), getHeight(), fade);
		// The overlay is drawn on every call, but fade only changes in states 2 and 3; any other
		// state leaves it as it is.
		if (cycleState == 2) {
			if (fade >= 250) {
				fade = 250;
				cycleState = 3;
				
				// The stage rises once per fade-out, and that feeds the stage bands in
				// chooseNextPiece.
				board.stageNumber++;
				return;
			}
			
			fade += 10;
			
			// This is an exact match, so the level reload runs only if fade began at a multiple of
			// 10: from 0, the reload comes on the 24th call and the switch to state 3 on the 26th.
			if (fade == 240) {
				board.borderSheet = null;
				board.messagePanel = null;
				board.backgroundImage = null;
				// themeVariant cycles 0, 1, 2, 3, 4, then back to 0.
				if (board.themeVariant < 4) {
					board.themeVariant++;
				} else {
					board.themeVariant = 0;
				}
				board.reloadPlayGraphics();
			}
		} else if (cycleState == 3) {
			// Fading in mirrors fading out: from 250 it takes 25 steps to reach 0, and one more
			// call to set state 4.
			if (fade > 0) {
				fade -= 10;
			} else {
				cycleState = 4;
				fade = 0;
			}
		}
	}

	/** Picks the next piece; special pieces (12, 15, 14) get rarer as the stage rises. */
	public int chooseNextPiece() {
		int color = -1;
		// The rowLevel bands cover every int, so one branch always runs. A normal piece is drawn from
		// randomInRange(0, 7) with 4 moved to 5, so that path never yields 4.
		if (rowLevel <= 7) {
			color = randomInRange(0, 7);
			if (color == 4) color++;
		} else if ((rowLevel >= 8) && (rowLevel < 11)) {
			// In each stage band, the roll must exceed a threshold to give a special piece.
			// Thresholds grow with the stage, for example 18 of 20 at stage 5 and 48 of 50 past
			// stage 20.
			if (board.stageNumber <= 5) {
				if (randomInRange(0, 20) <= 18) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else if ((board.stageNumber > 5) && (board.stageNumber <= 10)) {
				if (randomInRange(0, 25) <= 23) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else if ((board.stageNumber > 10) && (board.stageNumber <= 15)) {
				if (randomInRange(0, 35) <= 33) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else if ((board.stageNumber > 15) && (board.stageNumber <= 20)) {
				if (randomInRange(0, 45) <= 43) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else {
				if (randomInRange(0, 50) <= 48) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			}
		} else if ((rowLevel >= 11) && (rowLevel < 13)) {
			if (board.stageNumber <= 5) {
				// Here a high roll is split between 12 and 15; at stage 5 or below, rolls of 17
				// and 18 give 12, and 19 and 20 give 15.
				int roll = randomInRange(0, 20);
				if (roll <= 16) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 16) && (roll <= 18)) {
					color = 12;
				} else if ((roll > 18) && (roll <= 20)) {
					color = 15;
				}
			} else if ((board.stageNumber > 5) && (board.stageNumber <= 10)) {
				int roll = randomInRange(0, 24);
				if (roll <= 20) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 20) && (roll <= 22)) {
					color = 12;
				} else if ((roll > 22) && (roll <= 24)) {
					color = 15;
				}
			} else if ((board.stageNumber > 10) && (board.stageNumber <= 15)) {
				int roll = randomInRange(0, 30);
				if (roll <= 28) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 28) && (roll <= 29)) {
					color = 12;
				} else if ((roll > 29) && (roll <= 30)) {
					color = 15;
				}
			} else if ((board.stageNumber > 15) && (board.stageNumber <= 20)) {
				int roll = randomInRange(0, 35);
				if (roll <= 33) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 33) && (roll <= 34)) {
					color = 12;
				} else if ((roll > 34) && (roll <= 35)) {
					color = 15;
				}
			} else {
				int roll = randomInRange(0, 40);
				if (roll <= 38) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 38) && (roll <= 39)) {
					color = 12;
				} else if ((roll > 39) && (roll <= 40)) {
					color = 15;
				}
			}
		} else if (rowLevel >= 13) {
			if (board.stageNumber <= 5) {
				// Three specials share the top of the roll. At stage 5 or below, 18 gives 12, 19
				// gives 15 and 20 gives 14.
				int roll = randomInRange(0, 20);
				if (roll <= 17) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 17) && (roll <= 18)) {
					color = 12;
				} else if ((roll > 18) && (roll <= 19)) {
					color = 15;
				} else if ((roll > 19) && (roll <= 20)) {
					color = 14;
				}
			} else if ((board.stageNumber > 5) && (board.stageNumber <= 10)) {
				int roll = randomInRange(0, 25);
				if (roll <= 22) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 22) && (roll <= 23)) {
					color = 12;
				} else if ((roll > 23) && (roll <= 24)) {
					color = 15;
				} else if ((roll > 24) && (roll <= 25)) {
					color = 14;
				}
			} else if ((board.stageNumber > 10) && (board.stageNumber <= 15)) {
				int roll = randomInRange(0, 30);
				if (roll <= 27) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 27) && (roll <= 28)) {
					color = 12;
				} else if ((roll > 28) && (roll <= 29)) {
					color = 15;
				} else if ((roll > 29) && (roll <= 30)) {
					color = 14;
				}
			} else if ((board.stageNumber > 15) && (board.stageNumber <= 20)) {
				int roll = randomInRange(0, 35);
				if (roll <= 32) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 32) && (roll <= 33)) {
					color = 12;
				} else if ((roll > 33) && (roll <= 34)) {
					color = 15;
				} else if ((roll > 34) && (roll <= 35)) {
					color = 14;
				}
			} else {
				int roll = randomInRange(0, 40);
				if (roll <= 37) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((roll > 37) && (roll <= 38)) {
					color = 12;
				} else if ((roll > 38) && (roll <= 39)) {
					color = 15;
				} else if ((roll > 39) && (roll <= 40)) {
					color = 14;
				}
			}
		}
		return color;
	}

	public boolean dropPiece() {
		boolean changed = false;
		if (shotStage == 4) {
			// The piece may advance only while pieceRow is below 10 and both checks accept the id one
			// row further down at launchColumn.
			if ((pieceRow < 10) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[pieceRow+1][launchColumn]) && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[pieceRow+1][launchColumn])) {
				if ((currentPiece == 15) || (currentPiece == 12)) {
					if (currentPiece == 12) cells[0][90].setAnimation(12);
					else cells[0][90].setAnimation(15);
				} else {
					// Normal pieces use one of two tile ranges set by aimPosition; for example, currentPiece 3
					// shows tile 135 when aimPosition is nonzero and 111 when aimPosition is 0.
					if (aimPosition != 0) cells[0][90].setAnimation(132 + currentPiece);
					else cells[0][90].setAnimation(108 + currentPiece);
				}
				// Shifts pieceColumn left on rows whose parity differs from rowParity, but only for
				// nonzero aimPosition.
				if (rowParity % 2 == 0) {
					if ((pieceRow % 2 != 0) && (aimPosition != 0)) pieceColumn -= 1;
				} else if ((pieceRow % 2 == 0) && (aimPosition != 0)) pieceColumn -= 1;
				changed = true;
			} else {
				// Blocked: the piece stops at state 6. The tile is refreshed only for aimPosition 1 to
				// 13, and both branches set the same tiles.
				shotStage = 6;
				if ((aimPosition > 0) && (aimPosition < 13)) {
					if ((currentPiece == 15) || (currentPiece == 12)) {
						if (currentPiece == 12) cells[0][90].setAnimation(12);
						else cells[0][90].setAnimation(15);
					} else cells[0][90].setAnimation(132 + currentPiece);
				} else if (aimPosition == 13) {
					if ((currentPiece == 15) || (currentPiece == 12)) {
						if (currentPiece == 12) cells[0][90].setAnimation(12);
						else cells[0][90].setAnimation(15);
					} else cells[0][90].setAnimation(132 + currentPiece);
				}
			}
		} else if (shotStage == 5) {
			if (currentPiece == 15) {
				cells[0][90].setAnimation(157);
				playSound(8);
				shotStage = 6;
			} else if (currentPiece == 12) {
				cells[0][90].setAnimation(158);
				shotStage = 6;
			} else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
				savedPieceX = pieceX;
				savedPieceY = pieceY;
				cells[0][90].setAnimation(168);
				shotStage = 6;
			} else {
				shotStage = 8;
			}
		}
		// True only when the state-4 check let the piece advance.
		return changed;
	}

    /*
     * Turns a piece's parity, its aimPosition, and the layout around pieceColumn into a numeric action code. The
     * layout comes from overlap tests between board's pieceLeftLinkBoxes, pieceRightLinkBoxes or pieceMiddleBoxes and the
     * slot at that column, and from the values stored in row 0 of grid. nextAction only reads rowParity,
     * aimPosition, pieceColumn, board and grid, so callers must set those fields first. Its only side effect is
     * to set pieceRow to 0 in some right-edge branches. The if/else chains are ordered, so the first
     * matching branch decides the code, and 0 is returned when none match.
     */

  /** Picks the next action code from the piece's parity and aimPosition and the cells around pieceColumn. */
  public byte nextAction() {
    // Kept as an int and narrowed at the return. Every value assigned is at most 125, so the byte
    // cast never wraps.
    int nextAction = 0;

    // Even parity selects pair tests for odd aimPosition values and single tests for even ones. Odd parity
    // (the outer else branches) reverses that. For example, parity 0 with aimPosition 3 runs the pair
    // tests, while parity 1 with aimPosition 3 runs the single-block chain at the end.
    if (rowParity % 2 == 0) {
      // aimPosition 13 is odd, so under even parity it lands here. Its grid-based fallbacks (23 and 39)
      // are reached only after every overlap test in this chain fails.
      if (aimPosition % 2 != 0) {
        // Stands alone rather than heading the chain below. So when it sets 1, any matching later
        // branch in the next chain replaces that value. The 28 branch cannot be one of them,
        // because it needs grid[0][pieceColumn] == 10 while this test needs the opposite.
        if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn] != 10)
          nextAction = 1;
        // Pair tests look at the left block against pieceColumn and the right block against pieceColumn+1.
        // Both sides overlapping gives 1 or 28, depending on the cell at pieceColumn. Neither side
        // overlapping gives 2. When only the right side overlaps, the cell at pieceColumn+1 decides
        // between 3, 46, 29 and 125: 3 and 125 differ only by the pieceColumn > 0 check, so 125 covers
        // column 0. Example: pieceColumn = 2, left not overlapping, right overlapping at slot 3, and
        // grid[0][3] = 13 gives 46.
        if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn] == 10)
          nextAction = 28;
        else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) || (aimPosition == 13 && grid[0][pieceColumn] == -1))
          nextAction = 2;
        else if (pieceColumn > 0 && !board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn + 1] != 10 && grid[0][pieceColumn + 1] != 13 && grid[0][pieceColumn + 1] != 14)
          nextAction = 3;
        else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn + 1] != 10 && (grid[0][pieceColumn + 1] == 13 || grid[0][pieceColumn + 1] == 14))
          nextAction = 46;
        else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn + 1] == 10)
          nextAction = 29;
        else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn == 0 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn + 1] != 10 && grid[0][pieceColumn + 1] != 13 && grid[0][pieceColumn + 1] != 14)
          nextAction = 125;
        else if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]))
          nextAction = 4;
        else if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn + 1] == 10 && grid[0][pieceColumn] != 10)
          nextAction = 30;
        else if (aimPosition == 13 && grid[0][pieceColumn] != -1 && grid[0][pieceColumn] != 10)
          nextAction = 23;
        else if (aimPosition == 13 && grid[0][pieceColumn] != -1 && grid[0][pieceColumn] == 10)
          nextAction = 39;
      } else if (grid[0][pieceColumn] == -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1)
        nextAction = 8;
      else if (pieceColumn > 0 && grid[0][pieceColumn - 1] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
        nextAction = 5;
      else if (pieceColumn > 0 && grid[0][pieceColumn - 1] != -1 && pieceColumn < 6 && grid[0][pieceColumn] == 10 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
        nextAction = 27;
      else if (pieceColumn > 0 && grid[0][pieceColumn - 1] == -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn + 1] != 10 && grid[0][pieceColumn + 1] != 13 && grid[0][pieceColumn + 1] != 14 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14)
        nextAction = 6;
      else if (pieceColumn > 0 && grid[0][pieceColumn - 1] == -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn + 1] != 10 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
        nextAction = 42;
      else if (pieceColumn > 0 && grid[0][pieceColumn - 1] == -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn + 1] == 10 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
        nextAction = 31;
      else if (pieceColumn > 0 && grid[0][pieceColumn - 1] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1)
        nextAction = 7;
      else if (pieceColumn > 0 && grid[0][pieceColumn - 1] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14))
        nextAction = 25;
      else if (pieceColumn == 6 && grid[0][pieceColumn - 1] != -1 && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
        nextAction = 25;
      else if (grid[0][pieceColumn] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1 && pieceColumn > 0 && grid[0][pieceColumn - 1] == -1)
        nextAction = 18;
      else if (pieceColumn == 0 && grid[0][pieceColumn] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1)
        nextAction = 21;
      else if (pieceColumn == 0 && grid[0][pieceColumn] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn] != 10)
        nextAction = 22;
      else if (pieceColumn == 0 && grid[0][pieceColumn] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn] == 10)
        nextAction = 35;
      else if (pieceColumn == 6 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn - 1] == -1)
        nextAction = 24;
      else if (pieceColumn == 6 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] == 10)
        nextAction = 37;
      else if (pieceColumn == 6 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14))
        nextAction = 45;
      else if (pieceColumn == 6 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn - 1] != -1 && grid[0][pieceColumn - 1] != 13 && grid[0][pieceColumn - 1] != 14 && grid[0][pieceColumn - 1] != 10)
        nextAction = 5;
      else if (pieceColumn == 6 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn - 1] != -1 && grid[0][pieceColumn - 1] != 13 && grid[0][pieceColumn - 1] != 14 && grid[0][pieceColumn - 1] == 10)
        nextAction = 25;
    } else if (aimPosition % 2 == 0) {
      // Tests the pair at pieceColumn/pieceColumn+1 first, so 9 takes every case where both blocks overlap
      // there, whatever the grid holds. Later branches shift the pair one column left (left block
      // at pieceColumn-1, right block at pieceColumn) and sort those cases by the two cells' values.
      if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]))
        nextAction = 9;
      else if (pieceColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
        nextAction = 20;
      else if (pieceColumn > 0 && pieceColumn < 6 && !board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn])) {
        // Matches whenever the right block overlaps pieceColumn and the left block misses pieceColumn-1,
        // away from both edges. The grid is not consulted here.
        nextAction = 63;
      } else if (pieceColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] != 10 && grid[0][pieceColumn - 1] != 10)
        nextAction = 25;
      else if (pieceColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14 && grid[0][pieceColumn - 1] == 10)
        nextAction = 62;
      else if (pieceColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] == 10)
        nextAction = 60;
      else if (pieceColumn == 0 && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14)
        nextAction = 22;
      else if (pieceColumn == 0 && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] == 10)
        nextAction = 66;
      else if (pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && grid[0][pieceColumn - 1] == 10 && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14))
        nextAction = 91;
      else if (pieceColumn == 0 && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && (grid[0][pieceColumn] == 14 || grid[0][pieceColumn] == 13))
        nextAction = 25;
      else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) || (pieceColumn == 6 && !board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn])))
        nextAction = 10;
      else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]) && grid[0][pieceColumn + 1] == 10)
        nextAction = 29;
      else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && grid[0][pieceColumn] == 10 && grid[0][pieceColumn - 1] != 10 && grid[0][pieceColumn - 1] != 13 && grid[0][pieceColumn - 1] != 14)
        nextAction = 68;
      else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14 && grid[0][pieceColumn - 1] == 10) {
        // Right-edge case where the right cell is neither 10, 13 nor 14 and the left cell (column
        // 5) is 10.
        nextAction = 80;
        // This and the following pieceColumn == 6 branches also set pieceRow to 0 before returning. No
        // branch earlier in the chain does, so the same action code can come back with or without
        // a pieceRow reset; 25 appears both ways.
        pieceRow = 0;
      } else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && (grid[0][pieceColumn - 1] == 14 || grid[0][pieceColumn - 1] == 13 || grid[0][pieceColumn - 1] == 11) && grid[0][pieceColumn] != -1 && grid[0][pieceColumn] != 10)
        nextAction = 25;
      else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && (grid[0][pieceColumn - 1] == 13 || grid[0][pieceColumn - 1] == 14) && grid[0][pieceColumn] == 10) {
        // Right-edge case where the left cell is 13 or 14 and the right cell is 10.
        nextAction = 99;
        pieceRow = 0;
      } else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && grid[0][pieceColumn] == 10 && grid[0][pieceColumn - 1] == 10) {
        // Gives the same code 91 that the pieceColumn < 6 branch earlier returns for a 10 beside a 13
        // or 14. At the edge, both cells must be 10.
        nextAction = 91;
        pieceRow = 0;
      } else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14 && grid[0][pieceColumn - 1] != 10 && grid[0][pieceColumn - 1] != 13 && grid[0][pieceColumn - 1] != 14) {
        // Reached when neither edge cell is 10, 13 or 14. For example, with 5 at column 5 and 7 at
        // column 6, the earlier 25 branch fails because 5 is not 11, 13 or 14. This branch then
        // matches and also resets pieceRow.
        nextAction = 25;
        pieceRow = 0;
      } else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && !board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1])) {
        // Only the right block overlaps column 6 here, so the grid is not consulted before
        // returning 87.
        nextAction = 87;
        pieceRow = 0;
      } else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && grid[0][pieceColumn] != 10 && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14 || grid[0][pieceColumn] == 11) && grid[0][pieceColumn - 1] != 10) {
        // Catches a right cell of 11, 13 or 14 that the earlier edge branches missed. For example,
        // 13 at column 6 and 5 at column 5 fails the earlier 25 test, because 5 is not 11, 13 or
        // 14. It also fails the branch above, because 13 is excluded there, so it lands here.
        nextAction = 25;
        pieceRow = 0;
      } else if (pieceColumn == 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn - 1]) && grid[0][pieceColumn] != 10 && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14 || grid[0][pieceColumn] == 11) && grid[0][pieceColumn - 1] == 10) {
        // Same cell test as above, but with 10 in column 5, which gives 97 instead of 25.
        nextAction = 97;
        pieceRow = 0;
      } else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]))
        nextAction = 11;
      else if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn + 1]))
        nextAction = 12;
    } else if (grid[0][pieceColumn] == -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 16;
    else if (pieceColumn > 0 && grid[0][pieceColumn - 1] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn] == 10 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 56;
    else if (pieceColumn > 0 && grid[0][pieceColumn - 1] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn] != 10 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 13;
    else if (pieceColumn > 0 && grid[0][pieceColumn - 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn + 1] != 10 && grid[0][pieceColumn] != 10)
      nextAction = 14;
    else if (pieceColumn > 0 && grid[0][pieceColumn - 1] == -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && grid[0][pieceColumn] == 10)
      nextAction = 52;
    else if (pieceColumn > 0 && grid[0][pieceColumn - 1] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 15;
    else if (grid[0][pieceColumn] != -1 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1 && pieceColumn > 0 && grid[0][pieceColumn - 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 17;
    else if (grid[0][pieceColumn] != -1 && pieceColumn < 6 && pieceColumn > 0 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14) && grid[0][pieceColumn + 1] == 10 && grid[0][pieceColumn - 1] == -1)
      nextAction = 105;
    else if (pieceColumn == 0 && pieceColumn < 6 && grid[0][pieceColumn + 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 17;
    else if (pieceColumn == 0 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn] != 10 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 25;
    else if (pieceColumn > 0 && grid[0][pieceColumn - 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]) && pieceColumn < 6 && grid[0][pieceColumn + 1] == 10 && ((grid[0][pieceColumn] != -1 && grid[0][pieceColumn] != 10) || grid[0][pieceColumn] == 11))
      nextAction = 120;
    else if (pieceColumn == 0 && pieceColumn < 6 && grid[0][pieceColumn + 1] != -1 && grid[0][pieceColumn] == 10 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 110;
    else if (aimPosition == 13 && grid[0][pieceColumn] != -1 && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14 && grid[0][pieceColumn - 1] != -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 23;
    else if (aimPosition == 13 && grid[0][pieceColumn] != -1 && grid[0][pieceColumn] != 10 && grid[0][pieceColumn] != 13 && grid[0][pieceColumn] != 14 && grid[0][pieceColumn - 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 85;
    else if (aimPosition == 13 && grid[0][pieceColumn] == 10 && grid[0][pieceColumn - 1] != -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 71;
    else if (aimPosition == 13 && grid[0][pieceColumn] == 10 && grid[0][pieceColumn - 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 73;
    else if (aimPosition == 13 && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14) && grid[0][pieceColumn - 1] != -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 25;
    else if (aimPosition == 13 && (grid[0][pieceColumn] == 13 || grid[0][pieceColumn] == 14) && grid[0][pieceColumn - 1] == -1 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[0][pieceColumn]))
      nextAction = 95;

    // When no branch matched, this returns the initial 0.
    return (byte) nextAction;
  }

    /*
     * Keeps per-cell states for an 11-row by 7-column board whose codes live in grid, mirrored into
     * the flat cellStates array. In that array, row r and column c sit at index (10 - r) * 7 + c, so
     * row 10 fills indices 0 to 6 and row 0 fills 70 to 76. markSpecial marks every code-13 cell.
     * checkNeighbours marks the cells around one position on a board whose rows are staggered, and
     * tracePath marks and propagates the cells in row row + 1 that the board's matchers accept near
     * pieceColumn. When mode is 2, matchRecheckFlags and cellMarks2 are kept in step, and callers must set
     * pieceColumn and rowParity before use.
     */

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
                        this.matchRecheckFlags[((10 - row) * 7) + col] = 100;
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
        int neighborRow = row - 1;
        while (neighborRow <= row + 1) {
            int neighborCol = col - 1;
            while (neighborCol <= col + 1) {
                // Only the upper row bound is checked. When row is 0, neighborRow reaches -1, but later
                // tests short-circuit before grid[-1] is read: row > 0 fails in the next guard and
                // row != 0 fails in the inner one.
                if (neighborRow > 10 || neighborCol < 0 || neighborCol > 6) {
                    // outside the board
                } else if (col > 0 && row > 0 && (this.grid[neighborRow][neighborCol] == -1 || this.grid[neighborRow][neighborCol] == 9 || this.grid[neighborRow][neighborCol] == 13 || this.grid[neighborRow][neighborCol] == 14 || this.grid[neighborRow][neighborCol] == 4)) {
                    // blocked neighbour
                } else {
                    // rows are offset alternately, so the diagonal neighbours to skip depend on row parity
                    if (this.rowParity % 2 == 0) {
                        // With even parity, even rows drop the left diagonals and odd rows the
                        // right ones. neighborRow equal to row never meets the drop tests, so the middle
                        // row is kept whole. Since -1 % 2 is -1 in Java, row -1 always takes an
                        // odd-row branch.
                        if (neighborRow % 2 == 0) {
                            if (neighborRow != row + 1 || neighborCol != col - 1) {
                                if (neighborRow != row - 1 || neighborCol != col - 1) {
                                    // Besides guarding row -1, this and the checks below repeat
                                    // the exclusion of -1, 4, 9, 13 and 14 and add 11. That way
                                    // cells seen when row or col is 0, which bypass the earlier
                                    // guard, are filtered the same way.
                                    if ((row != 0 || neighborRow != row - 1) && this.grid[neighborRow][neighborCol] != 11) {
                                        if (this.grid[neighborRow][neighborCol] != 9) {
                                            if (this.grid[neighborRow][neighborCol] != 13) {
                                                if (this.grid[neighborRow][neighborCol] != 14) {
                                                    if (this.grid[neighborRow][neighborCol] != 4) {
                                                        if (this.grid[neighborRow][neighborCol] != -1) {
                                                            // Same index as cellStates: neighborRow 4 and neighborCol 3 give 6
                                                            // * 7 + 3 = 45.
                                                            int neighborIndex = ((10 - neighborRow) * 7) + neighborCol;
                                                            // Only unmarked cells change, so a revisit neither
                                                            // lowers a state of 3 to 1 nor calls placeSprite
                                                            // again.
                                                            if (this.cellStates[neighborIndex] == 0) {
                                                                this.cellStates[neighborIndex] = 1;
                                                                if (this.grid[neighborRow][neighborCol] == 10) {
                                                                    placeSprite(neighborRow, neighborCol, neighborIndex);
                                                                }
                                                            }
                                                            // Runs even when the cell was already marked, so
                                                            // mode 2 clears the mark on every eligible
                                                            // neighbour.
                                                            if (this.mode == 2) {
                                                                this.cellMarks2[neighborRow][neighborCol] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (neighborRow != row + 1 || neighborCol != col + 1) {
                            // Odd rows under even parity drop the right-hand diagonals at col + 1.
                            if (neighborRow != row - 1 || neighborCol != col + 1) {
                                if ((row != 0 || neighborRow != row - 1) && this.grid[neighborRow][neighborCol] != 11) {
                                    if (this.grid[neighborRow][neighborCol] != 9) {
                                        if (this.grid[neighborRow][neighborCol] != 13) {
                                            if (this.grid[neighborRow][neighborCol] != 14) {
                                                if (this.grid[neighborRow][neighborCol] != 4) {
                                                    if (this.grid[neighborRow][neighborCol] != -1) {
                                                        int neighborIndex = ((10 - neighborRow) * 7) + neighborCol;
                                                        if (this.cellStates[neighborIndex] == 0) {
                                                            this.cellStates[neighborIndex] = 1;
                                                            if (this.grid[neighborRow][neighborCol] == 10) {
                                                                placeSprite(neighborRow, neighborCol, neighborIndex);
                                                            }
                                                        }
                                                        if (this.mode == 2) {
                                                            this.cellMarks2[neighborRow][neighborCol] = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (neighborRow % 2 == 0) {
                        // With odd parity the sides swap: even rows drop the right diagonals here,
                        // and odd rows drop the left ones below.
                        if (neighborRow != row + 1 || neighborCol != col + 1) {
                            if (neighborRow != row - 1 || neighborCol != col + 1) {
                                if ((row != 0 || neighborRow != row - 1) && this.grid[neighborRow][neighborCol] != 11) {
                                    if (this.grid[neighborRow][neighborCol] != 9) {
                                        if (this.grid[neighborRow][neighborCol] != 13) {
                                            if (this.grid[neighborRow][neighborCol] != 14) {
                                                if (this.grid[neighborRow][neighborCol] != 4) {
                                                    if (this.grid[neighborRow][neighborCol] != -1) {
                                                        int neighborIndex = ((10 - neighborRow) * 7) + neighborCol;
                                                        if (this.cellStates[neighborIndex] == 0) {
                                                            this.cellStates[neighborIndex] = 1;
                                                            if (this.grid[neighborRow][neighborCol] == 10) {
                                                                placeSprite(neighborRow, neighborCol, neighborIndex);
                                                            }
                                                        }
                                                        if (this.mode == 2) {
                                                            this.cellMarks2[neighborRow][neighborCol] = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (neighborRow != row + 1 || neighborCol != col - 1) {
                        if (neighborRow != row - 1 || neighborCol != col - 1) {
                            if ((row != 0 || neighborRow != row - 1) && this.grid[neighborRow][neighborCol] != 11) {
                                if (this.grid[neighborRow][neighborCol] != 9) {
                                    if (this.grid[neighborRow][neighborCol] != 13) {
                                        if (this.grid[neighborRow][neighborCol] != 14) {
                                            if (this.grid[neighborRow][neighborCol] != 4) {
                                                if (this.grid[neighborRow][neighborCol] != -1) {
                                                    int neighborIndex = ((10 - neighborRow) * 7) + neighborCol;
                                                    if (this.cellStates[neighborIndex] == 0) {
                                                        this.cellStates[neighborIndex] = 1;
                                                        if (this.grid[neighborRow][neighborCol] == 10) {
                                                            placeSprite(neighborRow, neighborCol, neighborIndex);
                                                        }
                                                    }
                                                    if (this.mode == 2) {
                                                        this.cellMarks2[neighborRow][neighborCol] = 0;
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
                neighborCol++;
            }
            neighborRow++;
        }
    }

    /**
     * Tests row + 1 at pieceColumn and its neighbours, and in the first matching case sets one or two
     * cells to state 3 and calls markReachable on each; if no case matches, nothing changes.
     * Example: row 3 and pieceColumn 2 give index (10 - 4) * 7 + 2 = 44, and 45 for the column to the
     * right.
     */
    public void tracePath(int row) {
        // bg at pieceColumn and cell on the right mark both cells; pieceColumn < 6 guards the read of
        // pieceColumn + 1.
        if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && this.pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn + 1])) {
            int centerIndex = ((10 - (row + 1)) * 7) + this.pieceColumn;
            int rightIndex = ((10 - (row + 1)) * 7) + this.pieceColumn + 1;
            this.cellStates[centerIndex] = 3;
            this.cellStates[rightIndex] = 3;
            markReachable(row + 1, this.pieceColumn, centerIndex);
            markReachable(row + 1, this.pieceColumn + 1, rightIndex);
        } else if (board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && this.pieceColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn - 1])) {
            int centerIndex = ((10 - (row + 1)) * 7) + this.pieceColumn;
            int leftIndex = ((10 - (row + 1)) * 7) + this.pieceColumn - 1;
            this.cellStates[centerIndex] = 3;
            this.cellStates[leftIndex] = 3;
            markReachable(row + 1, this.pieceColumn, centerIndex);
            markReachable(row + 1, this.pieceColumn - 1, leftIndex);
        } else if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && this.pieceColumn < 6 && !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn + 1])) {
            int centerIndex = ((10 - (row + 1)) * 7) + this.pieceColumn;
            this.cellStates[centerIndex] = 3;
            markReachable(row + 1, this.pieceColumn, centerIndex);
        } else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && this.pieceColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn + 1])) {
            int rightIndex = ((10 - (row + 1)) * 7) + this.pieceColumn + 1;
            this.cellStates[rightIndex] = 3;
            markReachable(row + 1, this.pieceColumn + 1, rightIndex);
        } else if (this.aimPosition == 13 && (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) || board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]))) {
            int centerIndex = ((10 - (row + 1)) * 7) + this.pieceColumn;
            markReachable(row + 1, this.pieceColumn, centerIndex);
            this.cellStates[centerIndex] = 3;
        } else if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn])) {
            int centerIndex = ((10 - (row + 1)) * 7) + this.pieceColumn;
            this.cellStates[centerIndex] = 3;
            markReachable(row + 1, this.pieceColumn, centerIndex);
        } else if (!board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && this.pieceColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn - 1])) {
            int leftIndex = ((10 - (row + 1)) * 7) + this.pieceColumn - 1;
            this.cellStates[leftIndex] = 3;
            markReachable(row + 1, this.pieceColumn - 1, leftIndex);
        } else if (board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && this.pieceColumn > 0 && !board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn - 1])) {
            int centerIndex = ((10 - (row + 1)) * 7) + this.pieceColumn;
            this.cellStates[centerIndex] = 3;
            markReachable(row + 1, this.pieceColumn, centerIndex);
        } else if (board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[row + 1][this.pieceColumn]) && this.pieceColumn == 0) {
            int centerIndex = ((10 - (row + 1)) * 7) + this.pieceColumn;
            this.cellStates[centerIndex] = 3;
            markReachable(row + 1, this.pieceColumn, centerIndex);
        }
    }

    /*
     * Updates the cells of row rowIndex + 1 that link to the column held in pieceColumn, working from the
     * board's per-cell grids and the current move settings. markReachable picks which of the cells at
     * pieceColumn, pieceColumn + 1 and pieceColumn - 1 to visit by testing board.cellHitBoxes in that row against
     * board.pieceLeftLinkBoxes[0][0], board.pieceRightLinkBoxes[0][0] and board.pieceMiddleBoxes[0][0]. It then applies the same
     * per-cell handling to each chosen cell: the grid code picks the case, and currentPiece and mode pick
     * the effect. The result is written to matchCounts, cellStates and cellMarks2, or handed to
     * markSpecial, refreshCell, tracePath, placeSprite or checkNeighbours. The method only reads
     * pieceColumn, currentPiece, mode, aimPosition and pieceRow, so callers must set them before calling it.
     */

    // Updates the cells of row rowIndex + 1 that connect to the current column.
    public void markReachable(int rowIndex) {
        // Precondition: rowIndex + 1 and pieceColumn must be valid indices into board.cellHitBoxes and
        // grid. This first branch runs when the pieceColumn cell matches the bg matcher and its right
        // neighbour matches fg, and it handles both cells. pieceColumn < 6 is tested before pieceColumn +
        // 1 is read, and && short-circuits, so that read never goes past column 6. Later branches
        // guard pieceColumn - 1 the same way with pieceColumn > 0.
        if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) && pieceColumn < 6 &&
                board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn + 1])) {
            // A cell qualifies for handling when its grid code is 10, 11, 13 or 14, or, on stage
            // 18 with board.bonusRoundKind 0, any code from 0 to 7. Any other code skips to the
            // checkNeighbours test further down.
            if (grid[rowIndex + 1][pieceColumn] == 10 || grid[rowIndex + 1][pieceColumn] == 11 ||
                    grid[rowIndex + 1][pieceColumn] == 13 || grid[rowIndex + 1][pieceColumn] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                // This is an else-if chain, so only the first matching arm acts. Code 13 calls
                // markSpecial unless currentPiece is 12, 14 or 15. Under those values code 13 falls
                // through, and no later arm marks it: 12 needs code 10 or 11, 14 excludes 13 and
                // 15 excludes everything. Example: code 13 with currentPiece 14, outside stage 18 with
                // colour 0, changes nothing here.
                if (currentPiece != 12 && currentPiece != 15 && currentPiece != 14 &&
                        grid[rowIndex + 1][pieceColumn] == 13) {
                    // markSpecial takes no arguments, so it is never told which cell triggered it.
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn] == 14) {
                    // Code 14 always stops the chain here, whatever currentPiece. refreshCell runs
                    // only for currentPiece values other than 12, 14 and 15, and receives the row and column
                    // but not the flat index.
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn);
                    }
                } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    // On stage 18 with colour 0, every qualifying cell not caught above goes to
                    // tracePath, and marking is skipped for it. tracePath receives rowIndex
                    // itself, not rowIndex + 1.
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    // currentPiece 12 marks cells coded 10 or 11 without checking cellStates, so a cell
                    // already flagged is written again with the same values.
                    if (grid[rowIndex + 1][pieceColumn] == 11 || grid[rowIndex + 1][pieceColumn] == 10) {
                        // Marking always writes the same pair: 3 in matchCounts and 1 in
                        // cellStates at cellIndex. Example: rowIndex 2 and pieceColumn 3 give row 3
                        // and cellIndex (10 - 3) * 7 + 3 = 52.
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][pieceColumn] != 11) {
                    // The default path runs for currentPiece values other than 12 and 15, and only when the
                    // cell is still 0 in cellStates and not coded 11, so in this method code 11 is
                    // marked only under currentPiece 12. Example: code 10 with currentPiece -1 and cellStates
                    // 0 is marked here and then passed to placeSprite below.
                    if (currentPiece != 14) {
                        // For this cell, default marking also requires pieceRow > 0; the right
                        // neighbour in this branch has no such check.
                        if (pieceRow > 0) {
                            matchCounts[rowIndex + 1][pieceColumn] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn] = 0;
                            }
                        }
                    } else if (currentPiece == 14 &&
                            grid[rowIndex + 1][pieceColumn] != 13 && grid[rowIndex + 1][pieceColumn] != 11) {
                        // Under currentPiece 14, codes 14 and 0 to 7 have already left the chain and 11
                        // failed the outer test. This arm therefore marks only cells coded 10.
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                }

                // This runs after the dispatch, so a code-10 cell marked above already has
                // cellStates 1 when placeSprite receives its row, column and cellIndex. currentPiece 15
                // skips the call.
                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn, cellIndex);
                    }
                }
            }
            // This test is separate from the qualifying test. Under currentPiece 12, any cell coded 0 to
            // 7 other than 4 goes to checkNeighbours. On stage 18 with colour 0 that cell may
            // already have gone to tracePath, so one cell can trigger both calls.
            if (grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7 &&
                    grid[rowIndex + 1][pieceColumn] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                if (currentPiece == 12) {
                    checkNeighbours(rowIndex + 1, pieceColumn, cellIndex);
                }
            }
            // RIGHT
            if (grid[rowIndex + 1][pieceColumn + 1] == 10 || grid[rowIndex + 1][pieceColumn + 1] == 11 ||
                    grid[rowIndex + 1][pieceColumn + 1] == 13 || grid[rowIndex + 1][pieceColumn + 1] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn + 1] >= 0 && grid[rowIndex + 1][pieceColumn + 1] <= 7)
                    ) {
                // cell[row + 1][col + 1]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn + 1;
                // The right neighbour at pieceColumn + 1 goes through the same dispatch, and its flat
                // index is one higher: 53 for rowIndex 2 and pieceColumn 3.
                if (currentPiece != 12 && currentPiece != 15
                        && currentPiece != 14 &&
                        grid[rowIndex + 1][pieceColumn + 1] == 13) {
                    // markSpecial runs once for each code-13 cell visited, so it can run twice in
                    // one call when both cells of this branch are coded 13.
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn + 1] == 14) {
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn + 1);
                    }
                } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    // tracePath again receives rowIndex, so if both cells of this branch take this
                    // arm it is called twice with the same argument.
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    if (grid[rowIndex + 1][pieceColumn + 1] == 11 || grid[rowIndex + 1][pieceColumn + 1] == 10) {
                        matchCounts[rowIndex + 1][pieceColumn + 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn + 1] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][pieceColumn + 1] != 11) {
                    // Unlike the pieceColumn cell of this branch, the right neighbour is marked on the
                    // default path without any pieceRow > 0 check.
                    if (currentPiece != 14) {
                        matchCounts[rowIndex + 1][pieceColumn + 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn + 1] = 0;
                        }
                    } else if (currentPiece == 14 &&
                            grid[rowIndex + 1][pieceColumn + 1] != 13 &&
                            grid[rowIndex + 1][pieceColumn + 1] != 11) {
                        matchCounts[rowIndex + 1][pieceColumn + 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn + 1] = 0;
                        }
                    }
                }
                // placeSprite for the right neighbour, again only for code 10 and never under
                // currentPiece 15.
                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn + 1] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn + 1, cellIndex);
                    }
                }
            }
            // Every path from here returns, whatever the right neighbour's code. Once the bg/fg
            // pair at pieceColumn and pieceColumn + 1 has matched, none of the later column tests run.
            if (grid[rowIndex + 1][pieceColumn + 1] >= 0 && grid[rowIndex + 1][pieceColumn + 1] <= 7) {
                if (grid[rowIndex + 1][pieceColumn + 1] != 4) {
                    // cell[row + 1][col + 1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn + 1;
                    if (currentPiece == 12) {
                        checkNeighbours(rowIndex + 1, pieceColumn + 1, cellIndex);
                    }
                    return;
                }
                return;
            }
            return;
        } else if (board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) && pieceColumn > 0 &&
                board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn - 1])) {
            // Second branch, tried when the first fails: the pieceColumn cell matches fg and its left
            // neighbour matches bg, so the pieceColumn cell and pieceColumn - 1 are handled. pieceColumn > 0
            // is checked before pieceColumn - 1 is read.
            if (grid[rowIndex + 1][pieceColumn] == 10 || grid[rowIndex + 1][pieceColumn] == 11 ||
                    grid[rowIndex + 1][pieceColumn] == 13 || grid[rowIndex + 1][pieceColumn] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                // Same per-cell dispatch. Here the code-11 exclusion sits inside the default arms
                // rather than in the outer test, and unlike the pieceColumn cell of the first branch,
                // marking does not require pieceRow > 0.
                if (currentPiece != 12 &&
                        currentPiece != 15 &&
                        currentPiece != 14 &&
                        grid[rowIndex + 1][pieceColumn] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn] == 14) {
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn);
                    }
                } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    if (grid[rowIndex + 1][pieceColumn] == 11 || grid[rowIndex + 1][pieceColumn] == 10) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0) {
                    if (currentPiece != 14) {
                        if (grid[rowIndex + 1][pieceColumn] != 11) {
                            matchCounts[rowIndex + 1][pieceColumn] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn] = 0;
                            }
                        }
                    } else if (currentPiece == 14 &&
                            grid[rowIndex + 1][pieceColumn] != 13 &&
                            grid[rowIndex + 1][pieceColumn] != 11) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                }

                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn, cellIndex);
                    }
                }
            }
            if (grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7 &&
                    grid[rowIndex + 1][pieceColumn] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                // Under currentPiece 12, the pieceColumn cell is sent to checkNeighbours before the left
                // neighbour is examined.
                if (currentPiece == 12) {
                    checkNeighbours(rowIndex + 1, pieceColumn, cellIndex);
                }
            }
            // LEFT
            if (grid[rowIndex + 1][pieceColumn - 1] == 10 || grid[rowIndex + 1][pieceColumn - 1] == 11 ||
                    grid[rowIndex + 1][pieceColumn - 1] == 13 || grid[rowIndex + 1][pieceColumn - 1] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn - 1] >= 0 && grid[rowIndex + 1][pieceColumn - 1] <= 7)
                    ) {
                // cell[row+1][col-1]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn - 1;
                // The left neighbour gets the same dispatch, and its flat index is one lower: 51
                // for rowIndex 2 and pieceColumn 3.
                if (currentPiece != 12 && currentPiece != 15 &&
                        currentPiece != 14 &&
                        grid[rowIndex + 1][pieceColumn - 1] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn - 1] == 14) {
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn - 1);
                    }
                } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    if (grid[rowIndex + 1][pieceColumn - 1] == 11 || grid[rowIndex + 1][pieceColumn - 1] == 10) {
                        matchCounts[rowIndex + 1][pieceColumn - 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn - 1] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][pieceColumn - 1] != 11) {
                    if (currentPiece != 14) {
                        matchCounts[rowIndex + 1][pieceColumn - 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn - 1] = 0;
                        }
                    } else if (currentPiece == 14 &&
                            grid[rowIndex + 1][pieceColumn - 1] != 13 && grid[rowIndex + 1][pieceColumn - 1] != 11) {
                        matchCounts[rowIndex + 1][pieceColumn - 1] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn - 1] = 0;
                        }
                    }
                }
                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn - 1] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn - 1, cellIndex);
                    }
                }
            }
            // Every path from here returns, ending the second branch.
            if (grid[rowIndex + 1][pieceColumn - 1] >= 0 && grid[rowIndex + 1][pieceColumn - 1] <= 7) {
                if (grid[rowIndex + 1][pieceColumn - 1] != 4) {
                    // cell[row+1][col-1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn - 1;
                    if (currentPiece == 12) {
                        checkNeighbours(rowIndex + 1, pieceColumn - 1, cellIndex);
                    }
                    return;
                }
                return;
            }
            return;
        } else if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) && pieceColumn < 6 &&
                !board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn + 1])) {
            // Third branch: the pieceColumn cell matches bg but pieceColumn + 1 does not match fg, so only
            // the pieceColumn cell is handled. With the first branch, this covers every case where bg
            // matches at pieceColumn with pieceColumn below 6. Past this point, a bg match at pieceColumn
            // therefore means pieceColumn is 6 or more.
            if (grid[rowIndex + 1][pieceColumn] == 10 || grid[rowIndex + 1][pieceColumn] == 11 ||
                    grid[rowIndex + 1][pieceColumn] == 13 || grid[rowIndex + 1][pieceColumn] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                if (currentPiece != 12 && currentPiece != 15
                        && currentPiece != 14 &&
                        grid[rowIndex + 1][pieceColumn] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn] == 14) {
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn);
                    }
                }  else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    if (grid[rowIndex + 1][pieceColumn] == 11 || grid[rowIndex + 1][pieceColumn] == 10) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][pieceColumn] != 11) {
                    if (currentPiece != 14) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    } else if (currentPiece == 14 &&
                            grid[rowIndex + 1][pieceColumn] != 13 && grid[rowIndex + 1][pieceColumn] != 11) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                }
                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn, cellIndex);
                    }
                }
            }
            if (grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7 &&
                    grid[rowIndex + 1][pieceColumn] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                // Under currentPiece 12, the call to checkNeighbours returns at once; the return after
                // this block covers every other outcome, so the third branch always ends the
                // method.
                if (currentPiece == 12) {
                    checkNeighbours(rowIndex + 1, pieceColumn, cellIndex);
                    return;
                }
            }
            return;
        } else if (!board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) && pieceColumn < 6) {
            if (board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn + 1])) {
                if (grid[rowIndex + 1][pieceColumn + 1] == 10 || grid[rowIndex + 1][pieceColumn + 1] == 11 ||
                        grid[rowIndex + 1][pieceColumn + 1] == 13 || grid[rowIndex + 1][pieceColumn + 1] == 14 ||
                        ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                        grid[rowIndex + 1][pieceColumn + 1] >= 0 && grid[rowIndex + 1][pieceColumn + 1] <= 7)
                        ) {
                    // cell[row + 1][col + 1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn + 1;
                    // Same dispatch for pieceColumn + 1. Unlike the first branch, the pieceColumn cell
                    // itself is never visited here.
                    if (currentPiece != 12 && currentPiece != 15
                            && currentPiece != 14 &&
                            grid[rowIndex + 1][pieceColumn + 1] == 13) {
                        markSpecial();
                    } else if (grid[rowIndex + 1][pieceColumn + 1] == 14) {
                        if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                            refreshCell(rowIndex + 1, pieceColumn + 1);
                        }
                    } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                        tracePath(rowIndex);
                    } else if (currentPiece == 12) {
                        if (grid[rowIndex + 1][pieceColumn + 1] == 11 || grid[rowIndex + 1][pieceColumn + 1] == 10) {
                            matchCounts[rowIndex + 1][pieceColumn + 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn + 1] = 0;
                            }
                        }
                    } else if (currentPiece != 12 && currentPiece != 15 &&
                            cellStates[cellIndex] == 0 &&
                            grid[rowIndex + 1][pieceColumn + 1] != 11) {
                        if (currentPiece != 14) {
                            matchCounts[rowIndex + 1][pieceColumn + 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn + 1] = 0;
                            }
                        } else if (currentPiece == 14 &&
                                grid[rowIndex + 1][pieceColumn + 1] != 13 &&
                                grid[rowIndex + 1][pieceColumn + 1] != 11) {
                            matchCounts[rowIndex + 1][pieceColumn + 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn + 1] = 0;
                            }
                        }
                    }
                    if (currentPiece != 15) {
                        if (grid[rowIndex + 1][pieceColumn + 1] == 10) {
                            placeSprite(rowIndex + 1, pieceColumn + 1, cellIndex);
                        }
                    }
                }
                // Returns on every path, whatever the code of pieceColumn + 1.
                if (grid[rowIndex + 1][pieceColumn + 1] >= 0 && grid[rowIndex + 1][pieceColumn + 1] <= 7 &&
                        grid[rowIndex + 1][pieceColumn + 1] != 4) {
                    // cell[row+1][col+1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn + 1;
                    if (currentPiece == 12) {
                        checkNeighbours(rowIndex + 1, pieceColumn + 1, cellIndex);
                        return;
                    }
                    return;
                }
                return;
            }
        }
        // The fallback tests start here. They run only when none of the four branches above
        // returned, for example when bg does not match at pieceColumn and fg does not match at pieceColumn
        // + 1. With aimPosition 13, a pieceColumn cell matching either matcher is handled alone and the
        // method returns.
        if (aimPosition == 13) {
            if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) ||
                    board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn])) {
                if (grid[rowIndex + 1][pieceColumn] == 10 || grid[rowIndex + 1][pieceColumn] == 11 ||
                        grid[rowIndex + 1][pieceColumn] == 13 || grid[rowIndex + 1][pieceColumn] == 14 ||
                        ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                        grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7)
                        ) {
                    // cell[row + 1][col]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                    if (currentPiece != 12 && currentPiece != 15 &&
                            currentPiece != 14 &&
                            grid[rowIndex + 1][pieceColumn] == 13) {
                        markSpecial();
                    } else if (grid[rowIndex + 1][pieceColumn] == 14) {
                        if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                            refreshCell(rowIndex + 1, pieceColumn);
                        }
                    } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                        tracePath(rowIndex);
                    } else if (currentPiece == 12) {
                        if (grid[rowIndex + 1][pieceColumn] == 11 || grid[rowIndex + 1][pieceColumn] == 10) {
                            // cell[row + 1][col]
                            matchCounts[rowIndex + 1][pieceColumn] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn] = 0;
                            }
                        }
                    } else if (currentPiece != 12 && currentPiece != 15 &&
                            cellStates[cellIndex] == 0 &&
                            grid[rowIndex + 1][pieceColumn] != 11) {
                        if (currentPiece != 14) {
                            matchCounts[rowIndex + 1][pieceColumn] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn] = 0;
                            }
                        } else if (currentPiece == 14 &&
                                grid[rowIndex + 1][pieceColumn] != 13 && grid[rowIndex + 1][pieceColumn] != 11) {
                            matchCounts[rowIndex + 1][pieceColumn] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn] = 0;
                            }
                        }
                    }
                    if (currentPiece != 15) {
                        if (grid[rowIndex + 1][pieceColumn] == 10) {
                            placeSprite(rowIndex + 1, pieceColumn, cellIndex);
                        }
                    }
                }
                // Ends the aimPosition 13 branch: checkNeighbours under currentPiece 12 for codes 0 to 7 other
                // than 4, then a return on every path.
                if (grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7) {
                    if (grid[rowIndex + 1][pieceColumn] != 4) {
                        // cell[row + 1][col]
                        final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                        if (currentPiece == 12) {
                            checkNeighbours(rowIndex + 1, pieceColumn, cellIndex);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
        // Handles the pieceColumn cell when the bg, fg and hold matchers all match it. Any bg match at
        // pieceColumn below 6 has already returned above, so this branch is reached only with pieceColumn
        // of 6 or more.
        if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) &&
                board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) &&
                board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn])) {
            if (grid[rowIndex + 1][pieceColumn] == 10 || grid[rowIndex + 1][pieceColumn] == 11 ||
                    grid[rowIndex + 1][pieceColumn] == 13 || grid[rowIndex + 1][pieceColumn] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7)
                    ) {
                // cell[row+1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;

                if (currentPiece != 12 && currentPiece != 15 &&
                        currentPiece != 14 &&
                        grid[rowIndex + 1][pieceColumn] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn] == 14) {
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn);
                    }
                } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    if (grid[rowIndex + 1][pieceColumn] == 11 || grid[rowIndex + 1][pieceColumn] == 10) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][pieceColumn] != 11) {
                    if (currentPiece != 14) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    } else if (currentPiece == 14 &&
                            grid[rowIndex + 1][pieceColumn] != 13 && grid[rowIndex + 1][pieceColumn] != 11) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                }
                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn, cellIndex);
                    }
                }
            }
            // Like the other single-cell branches, this block returns on every path, so the later
            // tests never see a cell that passed the triple match.
            if (grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7) {
                if (grid[rowIndex + 1][pieceColumn] != 4) {
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                    if (currentPiece == 12) {
                        checkNeighbours(rowIndex + 1, pieceColumn, cellIndex);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Handles the left neighbour alone when the pieceColumn cell does not match fg, pieceColumn > 0
        // and pieceColumn - 1 matches bg. If pieceColumn - 1 does not match bg, control continues to the
        // last two tests.
        if (!board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) && pieceColumn > 0) {
            if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn - 1])) {
                if (grid[rowIndex + 1][pieceColumn - 1] == 10 || grid[rowIndex + 1][pieceColumn - 1] == 11 ||
                        grid[rowIndex + 1][pieceColumn - 1] == 13 || grid[rowIndex + 1][pieceColumn - 1] == 14 ||
                        ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                        grid[rowIndex + 1][pieceColumn - 1] >= 0 && grid[rowIndex + 1][pieceColumn - 1] <= 7)
                        ) {
                    // cell[row+1][col-1]
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn - 1;

                    // Same dispatch applied to pieceColumn - 1. For rowIndex 0 and pieceColumn 1, its flat
                    // index is (10 - 1) * 7 + 0 = 63.
                    if (currentPiece != 12 &&
                            currentPiece != 15 && currentPiece != 14 &&
                            grid[rowIndex + 1][pieceColumn - 1] == 13) {
                        markSpecial();
                    } else if (grid[rowIndex + 1][pieceColumn - 1] == 14) {
                        if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                            refreshCell(rowIndex + 1, pieceColumn - 1);
                        }
                    }  else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                        tracePath(rowIndex);
                    } else if (currentPiece == 12) {
                        if (grid[rowIndex + 1][pieceColumn - 1] == 11 || grid[rowIndex + 1][pieceColumn - 1] == 10) {
                            matchCounts[rowIndex + 1][pieceColumn - 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn - 1] = 0;
                            }
                        }
                    } else if (currentPiece != 12 && currentPiece != 15 &&
                            cellStates[cellIndex] == 0 &&
                            grid[rowIndex + 1][pieceColumn - 1] != 11) {
                        if (currentPiece != 14) {
                            // As with the pieceColumn cell of the first branch, default marking here
                            // also requires pieceRow > 0.
                            if (pieceRow > 0) {
                                matchCounts[rowIndex + 1][pieceColumn - 1] = 3;
                                cellStates[cellIndex] = 1;
                                if (mode == 2) {
                                    cellMarks2[rowIndex + 1][pieceColumn - 1] = 0;
                                }
                            }
                        } else if (currentPiece == 14 &&
                                grid[rowIndex + 1][pieceColumn - 1] != 13 && grid[rowIndex + 1][pieceColumn - 1] != 11) {
                            matchCounts[rowIndex + 1][pieceColumn - 1] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn - 1] = 0;
                            }
                        }
                    }

                    if (currentPiece != 15) {
                        if (grid[rowIndex + 1][pieceColumn - 1] == 10) {
                            placeSprite(rowIndex + 1, pieceColumn - 1, cellIndex);
                        }
                    }
                }
                // Returns on every path, ending the method.
                if (grid[rowIndex + 1][pieceColumn - 1] >= 0 && grid[rowIndex + 1][pieceColumn - 1] <= 7) {
                    if (grid[rowIndex + 1][pieceColumn - 1] != 4) {
                        // cell[row+1][col-1]
                        final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn - 1;
                        if (currentPiece == 12) {
                            checkNeighbours(rowIndex + 1, pieceColumn - 1, cellIndex);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
        // Handles only the pieceColumn cell when it matches fg, pieceColumn > 0 and pieceColumn - 1 does not
        // match bg. The case where pieceColumn - 1 does match bg was already taken by the second
        // branch.
        if (board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) && pieceColumn > 0 &&
                !board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn - 1])) {
            if (grid[rowIndex + 1][pieceColumn] == 10 || grid[rowIndex + 1][pieceColumn] == 11 ||
                    grid[rowIndex + 1][pieceColumn] == 13 || grid[rowIndex + 1][pieceColumn] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                if (currentPiece != 12 && currentPiece != 15 &&
                        currentPiece != 14 && grid[rowIndex + 1][pieceColumn] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn] == 14) {
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn);
                    }
                } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    if (grid[rowIndex + 1][pieceColumn] == 11 || grid[rowIndex + 1][pieceColumn] == 10) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][pieceColumn] != 11) {
                    // The outer test has already excluded code 11, so under currentPiece 14 only the
                    // code-13 check remains, and the cells marked are the same as in the other
                    // branches.
                    if (currentPiece != 14) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    } else if (currentPiece == 14 && grid[rowIndex + 1][pieceColumn] != 13) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                }

                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn, cellIndex);
                    }
                }
            }
            // Under currentPiece 12, checkNeighbours is followed by a return, and every other outcome
            // reaches the return below, so nothing after this branch runs.
            if (grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7 &&
                    grid[rowIndex + 1][pieceColumn] != 4) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                if (currentPiece == 12) {
                    checkNeighbours(rowIndex + 1, pieceColumn, cellIndex);
                    return;
                }
            }
            return;
        }
        // Last case: the pieceColumn cell matches fg in column 0, where no left neighbour exists. If
        // no test above or here matched, the method ends without changing any state.
        if (board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[rowIndex + 1][pieceColumn]) && pieceColumn == 0)
        {
            if (grid[rowIndex + 1][pieceColumn] == 10 || grid[rowIndex + 1][pieceColumn] == 11 ||
                    grid[rowIndex + 1][pieceColumn] == 13 || grid[rowIndex + 1][pieceColumn] == 14 ||
                    ((board.screenState == 18) && (board.bonusRoundKind == 0) &&
                    grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7)
                    ) {
                // cell[row + 1][col]
                final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                if (currentPiece != 12 && currentPiece != 15 &&
                        currentPiece != 14 && grid[rowIndex + 1][pieceColumn] == 13) {
                    markSpecial();
                } else if (grid[rowIndex + 1][pieceColumn] == 14) {
                    if (currentPiece != 14 && currentPiece != 15 && currentPiece != 12) {
                        refreshCell(rowIndex + 1, pieceColumn);
                    }
                } else if ((board.screenState == 18) && (board.bonusRoundKind == 0)) {
                    tracePath(rowIndex);
                } else if (currentPiece == 12) {
                    if (grid[rowIndex + 1][pieceColumn] == 11 || grid[rowIndex + 1][pieceColumn] == 10) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                } else if (currentPiece != 12 && currentPiece != 15 &&
                        cellStates[cellIndex] == 0 &&
                        grid[rowIndex + 1][pieceColumn] != 11) {
                    if (currentPiece != 14) {
                        // Default marking in this branch again requires pieceRow > 0, matching the
                        // pieceColumn cell of the first branch.
                        if (pieceRow > 0) {
                            matchCounts[rowIndex + 1][pieceColumn] = 3;
                            cellStates[cellIndex] = 1;
                            if (mode == 2) {
                                cellMarks2[rowIndex + 1][pieceColumn] = 0;
                            }
                        }
                    } else if (currentPiece == 14 && grid[rowIndex + 1][pieceColumn] != 13) {
                        matchCounts[rowIndex + 1][pieceColumn] = 3;
                        cellStates[cellIndex] = 1;
                        if (mode == 2) {
                            cellMarks2[rowIndex + 1][pieceColumn] = 0;
                        }
                    }
                }

                if (currentPiece != 15) {
                    if (grid[rowIndex + 1][pieceColumn] == 10) {
                        placeSprite(rowIndex + 1, pieceColumn, cellIndex);
                    }
                }
            }
            // Ends the method with checkNeighbours under currentPiece 12 for codes 0 to 7 other than 4.
            // In column 0 the flat index is (10 - r) * 7, so rowIndex 9 gives (10 - 10) * 7 + 0 =
            // 0.
            if (grid[rowIndex + 1][pieceColumn] >= 0 && grid[rowIndex + 1][pieceColumn] <= 7) {
                if (grid[rowIndex + 1][pieceColumn] != 4) {
                    final int cellIndex = (10 - (rowIndex + 1)) * 7 + pieceColumn;
                    if (currentPiece == 12) {
                        checkNeighbours(rowIndex + 1, pieceColumn, cellIndex);
                    }
                    return;
                }
            }
        }
    }

    /*
     * Game board.
     */

    /**
     * Redraws one cell from board data and sets its state to 2, unless the cell's id already
     * equals 200 + lastShot. The new id is 200 + currentPiece, so a later call made while currentPiece equals
     * lastShot skips the cell.
     */
    public void refreshCell(int rowIdx, int colIdx) {

        // This is the same flat index the one-dimensional arrays use. For example, row 10 column 2
        // gives 2, so the cell read is cells[0][12].
        int cellId = (10 - rowIdx) * 7 + colIdx;
        if (cells[0][10 + cellId].getAnimation() != 200 + lastShot) {
            setCellState(rowIdx, colIdx, 2);
            cells[0][10 + cellId].setX(board.slotX[rowIdx][colIdx]);
            cells[0][10 + cellId].setY(board.slotY[rowIdx][colIdx]);
            cells[0][10 + cellId].setTransform(0);
            cells[0][10 + cellId].setAnimation(200 + currentPiece);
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
            if (board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn]) ||
                    board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn]) ||
                    board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn]) ||
                    (spinningColumn > 0 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn - 1])) ||
                    (spinningColumn > 0 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn - 1])) ||
                    (spinningColumn > 0 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn - 1])) ||
                    (spinningColumn < 6 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn + 1])) ||
                    (spinningColumn < 6 && board.pieceRightLinkBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn + 1])) ||
                    (spinningColumn < 6 && board.pieceMiddleBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn + 1])) ||
                    (spinningColumn == 2 && board.pieceLeftLinkBoxes[0][0].overlaps(board.cellHitBoxes[i][spinningColumn - 1]))) {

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
     * shotStage is 7, each call adds a tick and returns true until the tenth tick, which returns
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
        // case. When shotStage is not 7 and no cell is busy, the count is untouched and the result
        // is false.
        if (waitTicks < 10 && shotStage == 7) {
            isWaiting = true;
            ++waitTicks;
        }
        // Trace with no busy cell, shotStage 7 and a start of 0: calls that see 0..8 return true.
        // The call that sees 9 raises it to 10, and this step turns that into false and resets the
        // count to 0.
        if (waitTicks >= 10) {
            isWaiting = false;
            waitTicks = 0;
        }
        return isWaiting;
    }

    /**
     * Works like updateHitWait but without the shotStage condition. A busy cell resets matchWaitTicks
     * and the call returns true; otherwise every call advances the count.
     */
    public boolean updateMatchWait() {
        boolean isWaiting = false;
        outer:
        for (int i = 10; i >= 0; --i) {
            for (int j = 0; j < 7; ++j) {
                if (cellState[i][j] == 1 || cellState[i][j] == 2 || cellState[i][j] == 3) {
                    matchWaitTicks = 0;
                    isWaiting = true;
                    break outer;
                }
            }
        }
        // From 0 with no busy cell, the calls that see 0, 1 and 2 return true. The call that sees
        // 3 reaches 4, so the fourth call returns false and the next cycle starts again at 0.
        if (matchWaitTicks < 4) {
            isWaiting = true;
            ++matchWaitTicks;
        }
        if (matchWaitTicks >= 4) {
            isWaiting = false;
            matchWaitTicks = 0;
        }
        return isWaiting;
    }

    // Marks the cell and its same-valued neighbours on the staggered grid.
    public void markNeighbors(int cellRow, int cellCol, int idx) {
        // Marks only the direct neighbours with equal grid values, plus the cell itself, not a
        // whole chain. Cells further away are reached only through further calls. The branches on
        // rowParity and on the row's parity pick the diagonal offsets.
        if (rowParity % 2 == 0) {
            // Shifted-right rows: the neighbours above and below sit at columns cellCol and cellCol+1. For
            // rowParity 0, row 3 column 2 checks (2,2), (2,3), (4,2), (4,3), (3,1) and (3,3), and
            // (2,3) is flat index 59.
            if (cellRow % 2 != 0) {
                if (cellRow > 0 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                // The cellCol < 6 guard skips the right diagonal for column 6, and the cellRow > 0 and cellRow < 10
                // guards skip rows outside 0..10.
                if (cellRow > 0 && cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol + 1])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol + 1])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow][cellCol - 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow][cellCol + 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                // The cell itself is always marked when its entry is still 0, whether or not any
                // neighbour matched.
                int cellIndex = (10 - cellRow) * 7 + cellCol;
                if (cellStates[cellIndex] == 0) {
                    handledSlots[cellIndex] = 0;
                    cellStates[cellIndex] = 2;
                }
            }
            // Shifted-left rows use columns cellCol-1 and cellCol in the rows above and below, with cellCol > 0
            // guarding column 0.
            if (cellRow % 2 == 0) {
                if (cellRow > 0 && cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol - 1])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow > 0 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol - 1])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                // On row 10 the caller-supplied idx is marked as well, whatever cell it names.
                if (cellRow == 10) {
                    int neighborIndex = idx;
                    if (cellStates[idx] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow][cellCol - 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow][cellCol + 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                int cellIndex = (10 - cellRow) * 7 + cellCol;
                if (cellStates[cellIndex] == 0) {
                    handledSlots[cellIndex] = 0;
                    cellStates[cellIndex] = 2;
                }
            }
        } else {

            // With odd rowParity the layout flips: even rows now take columns cellCol and cellCol+1 in the
            // adjacent rows, and the odd-row branch below takes cellCol-1 and cellCol.
            if (cellRow % 2 == 0) {
                if (cellRow > 0 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow > 0 && cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol + 1])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol + 1])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow][cellCol - 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow][cellCol + 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                int cellIndex = (10 - cellRow) * 7 + cellCol;
                if (cellStates[cellIndex] == 0) {
                    handledSlots[cellIndex] = 0;
                    cellStates[cellIndex] = 2;
                }
            }
            if (cellRow % 2 != 0) {
                if (cellRow > 0 && cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol - 1])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow > 0 && (grid[cellRow][cellCol] == grid[cellRow - 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow - 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol - 1])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow < 10 && (grid[cellRow][cellCol] == grid[cellRow + 1][cellCol])) {
                    int neighborIndex = (10 - (cellRow + 1)) * 7 + cellCol;
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellRow == 10) {
                    int neighborIndex = idx;
                    if (cellStates[idx] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol > 0 && (grid[cellRow][cellCol] == grid[cellRow][cellCol - 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol - 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                if (cellCol < 6 && (grid[cellRow][cellCol] == grid[cellRow][cellCol + 1])) {
                    int neighborIndex = (10 - cellRow) * 7 + (cellCol + 1);
                    if (cellStates[neighborIndex] == 0) {
                        handledSlots[neighborIndex] = 0;
                        cellStates[neighborIndex] = 2;
                    }
                }
                int cellIndex = (10 - cellRow) * 7 + cellCol;
                if (cellStates[cellIndex] == 0) {
                    handledSlots[cellIndex] = 0;
                    cellStates[cellIndex] = 2;
                }
            }
        }
    }

    // Visits a cell once if the row above has an empty slot next to it, or it is on the top row.
    public void spreadFill(int cellRow, int cellCol, int idx) {
        // k walks the columns of row cellRow - 1 that touch this cell: cellCol-1 and cellCol on shifted-left rows,
        // and cellCol and cellCol+1 on the others. If any of them is -1 in grid, or cellRow is 0, the cell is
        // expanded through markNeighbors.
        for (int k = cellCol - 1; k <= cellCol + 1; ++k) {
            if (rowParity % 2 == 0) {
                if (cellRow % 2 == 0) {
                    if (k != cellCol + 1) {
                        // && binds tighter than ||, so row 0 always qualifies whatever k is, and k
                        // >= 0 stops column 0 from reading column -1. Example with rowParity 0, cellRow
                        // 4 and cellCol 0: k -1 is skipped, and k 0 qualifies when grid[3][0] is -1.
                        if (cellRow > 0 && k >= 0 && grid[cellRow - 1][k] == -1 || cellRow == 0) {
                            // The visited check means the three passes of k call markNeighbors at
                            // most once for this idx.
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(cellRow, cellCol, idx);
                            }
                        }
                    }
                } else {
                    // Under even rowParity, odd rows look at columns cellCol and cellCol+1 of the row above.
                    if (k != cellCol - 1) {
                        if (cellRow > 0 && grid[cellRow - 1][k] == -1 || cellRow == 0) {
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(cellRow, cellCol, idx);
                            }
                        }
                    }
                }
            } else {

                // With odd rowParity the roles flip: odd rows check cellCol-1 and cellCol, and even rows check
                // cellCol and cellCol+1.
                if (cellRow % 2 != 0) {
                    if (k != cellCol + 1) {
                        if (cellRow > 0 && k >= 0 && grid[cellRow - 1][k] == -1 || cellRow == 0) {
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(cellRow, cellCol, idx);
                            }
                        }
                    }
                } else {
                    if (k != cellCol - 1) {
                        if (cellRow > 0 && grid[cellRow - 1][k] == -1 || cellRow == 0) {
                            if (visited[idx] == 0) {
                                visited[idx] = 1;
                                markNeighbors(cellRow, cellCol, idx);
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
    public void setCellState(int rowIdx, int colIdx, int newState) {
        cellState[rowIdx][colIdx] = newState;
    }

    /*
     * Draws and advances an 11-row by 7-column grid of pieces once per frame. paintBoard walks the
     * rows from 10 down to 0. When a cell's sprite timer passes its threshold, it finishes that cell's
     * timed action: a slide into another cell, a transform or a clear. It then updates and paints the
     * cell's sprite. Piece values live in the grid arrays here, while pixel positions and hit boxes
     * live in the shared GameScreen and per-piece timers in arrays indexed by the slot (10 - row) * 7 +
     * col. Later passes break blocks, run match or spread checks once nothing animates, handle tracked
     * pieces in game mode 2 and fire pending triggers in state mode 18, and updateBoard always runs
     * last.
     */

    /*
     * Keeps the board as parallel arrays indexed [row][col] over rows 0 to 10 and columns 0 to 6, plus
     * per-slot arrays indexed over 0 to 76 by (10 - row) * 7 + col; paintBoard keeps all of them in
     * step for each cell it visits.
     */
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
                // Worked example with rowStartSlot at 0: row 10 uses slots 0 to 6, row 9 uses 7 to
                // 13, and row 0 uses 70 to 76. This matches the (10 - row) * 7 + col formula used
                // by the later passes.
                int index = base + rowStartSlot;
                // the sprite offset advances once per row and wraps at the end
                if (col % 7 == 6 && col != 0) {
                    // At column 6 the offset either wraps, when the slot has reached 76, or grows
                    // by base + 1, which is 7.
                    if (index >= 76) {
                        rowStartSlot = 0;
                    } else {
                        rowStartSlot += base + 1;
                    }
                }
                // Each cell starts the frame with fresh empty hit boxes; only a settled piece or a
                // landing slide replaces them with positioned ones, so cells in other states keep
                // empty boxes this frame.
                board.cellHitBoxes[row][col] = new HitBox();
                board.cellLeftLinkBoxes[row][col] = new HitBox();
                board.cellMiddleBoxes[row][col] = new HitBox();
                board.cellRightLinkBoxes[row][col] = new HitBox();
                switch (cellState[row][col]) {
                    case 0:
                        if (grid[row][col] != -1) {
                            // Case 0, a settled piece: its sprite is moved to the cell's pixel
                            // position and given the sprite's four hit-box sets under the
                            // arguments 12 to 15.
                            cells[0][10 + index].setX(board.slotX[row][col]);
                            cells[0][10 + index].setY(board.slotY[row][col]);
                            cells[0][10 + index].setTransform(0);
                            cells[0][10 + index].setHitBoxes(board.slotHitBoxes[index], 12);
                            cells[0][10 + index].setHitBoxes(board.slotLeftLinkBoxes[index], 13);
                            cells[0][10 + index].setHitBoxes(board.slotMiddleBoxes[index], 14);
                            cells[0][10 + index].setHitBoxes(board.slotRightLinkBoxes[index], 15);
                            // The cell boxes become the very objects held in the sprite's slot-0
                            // boxes, so adding the cell position moves the sprite's boxes as well.
                            board.cellHitBoxes[row][col] = board.slotHitBoxes[index][0];
                            board.cellHitBoxes[row][col].x += board.slotX[row][col];
                            board.cellHitBoxes[row][col].y += board.slotY[row][col];
                            board.cellLeftLinkBoxes[row][col] = board.slotLeftLinkBoxes[index][0];
                            board.cellLeftLinkBoxes[row][col].x += board.slotX[row][col];
                            board.cellLeftLinkBoxes[row][col].y += board.slotY[row][col];
                            board.cellMiddleBoxes[row][col] = board.slotMiddleBoxes[index][0];
                            board.cellMiddleBoxes[row][col].x += board.slotX[row][col];
                            board.cellMiddleBoxes[row][col].y += board.slotY[row][col];
                            board.cellRightLinkBoxes[row][col] = board.slotRightLinkBoxes[index][0];
                            board.cellRightLinkBoxes[row][col].x += board.slotX[row][col];
                            board.cellRightLinkBoxes[row][col].y += board.slotY[row][col];
                            // movePiece runs for every settled piece; value-4 cells also go
                            // through spreadFill.
                            movePiece(row, col, index);
                            if (grid[row][col] == 4) {
                                spreadFill(row, col, index);
                            }
                            // Once the sprite has played animation 156 for at least 900 time
                            // units, it switches to the animation numbered by the piece value and
                            // the shown piece catches up with grid.
                            if (cells[0][10 + index].getAnimation() == 156 && cells[0][10 + index].getTime() >= 900) {
                                cells[0][10 + index].setAnimation(grid[row][col]);
                                cellValues[row][col] = grid[row][col];
                            }
                        }
                        break;
                    case 1:
                        // Case 1: a slide completes once the source sprite has run for 320 time
                        // units; until then the cell only updates and paints.
                        if (cells[0][10 + index].getTime() >= 320) {
                            // target cell is packed as row in the low and column in the high 16 bits
                            int packed = slideTarget[row][col];
                            // Example: packed 0x00030005 gives targetRow 5 and targetCol 3, so
                            // targetIndex is (11 - 5 - 1) * 7 + 3 = 38, the same slot that (10 -
                            // 5) * 7 + 3 gives.
                            int targetRow = packed & 0xffff;
                            int targetCol = packed >> 16 & 0xffff;
                            int targetIndex = (11 - targetRow - 1) * 7 + targetCol;
                            // The source cell's boxes are zeroed and dropped, and the source
                            // sprite gets fresh slot-0 boxes, so offsets added to them while the
                            // piece sat here do not follow it.
                            board.cellHitBoxes[row][col].x = 0;
                            board.cellHitBoxes[row][col].y = 0;
                            board.cellLeftLinkBoxes[row][col].x = 0;
                            board.cellLeftLinkBoxes[row][col].y = 0;
                            board.cellMiddleBoxes[row][col].x = 0;
                            board.cellMiddleBoxes[row][col].y = 0;
                            board.cellRightLinkBoxes[row][col].x = 0;
                            board.cellRightLinkBoxes[row][col].y = 0;
                            board.cellHitBoxes[row][col] = null;
                            board.cellLeftLinkBoxes[row][col] = null;
                            board.cellMiddleBoxes[row][col] = null;
                            board.cellRightLinkBoxes[row][col] = null;
                            board.slotHitBoxes[index][0] = null;
                            board.slotLeftLinkBoxes[index][0] = null;
                            board.slotMiddleBoxes[index][0] = null;
                            board.slotRightLinkBoxes[index][0] = null;
                            board.slotHitBoxes[index][0] = new HitBox();
                            board.slotLeftLinkBoxes[index][0] = new HitBox();
                            board.slotMiddleBoxes[index][0] = new HitBox();
                            board.slotRightLinkBoxes[index][0] = new HitBox();
                            // The destination takes the moving piece value; in game mode 2 the
                            // tracked copy follows it.
                            incomingSlide[targetRow][targetCol] = -1;
                            grid[targetRow][targetCol] = slidingPieceType[row][col];
                            if (mode == 2) {
                                clusterGrid[targetRow][targetCol] = grid[targetRow][targetCol];
                            }
                            matchCounts[targetRow][targetCol] = 0;
                            cells[0][10 + index].setAnimation(8);
                            // The destination sprite starts from the source cell's current pixel
                            // position, which the offset step at the end of each frame has moved
                            // during the slide. Its boxes get fixed sizes: a 20 by 20 body, 6 by 6
                            // top and bottom, and a 10 by 10 core.
                            cells[0][10 + targetIndex].setHitBoxes(board.slotHitBoxes[targetIndex], 12);
                            cells[0][10 + targetIndex].setHitBoxes(board.slotLeftLinkBoxes[targetIndex], 13);
                            cells[0][10 + targetIndex].setHitBoxes(board.slotMiddleBoxes[targetIndex], 14);
                            cells[0][10 + targetIndex].setHitBoxes(board.slotRightLinkBoxes[targetIndex], 15);
                            board.cellHitBoxes[targetRow][targetCol] = board.slotHitBoxes[targetIndex][0];
                            board.cellHitBoxes[targetRow][targetCol].x += board.slotX[row][col];
                            board.cellHitBoxes[targetRow][targetCol].y += board.slotY[row][col];
                            board.cellHitBoxes[targetRow][targetCol].width = 20;
                            board.cellHitBoxes[targetRow][targetCol].height = 20;
                            board.cellLeftLinkBoxes[targetRow][targetCol] = board.slotLeftLinkBoxes[targetIndex][0];
                            board.cellLeftLinkBoxes[targetRow][targetCol].x += board.slotX[row][col];
                            board.cellLeftLinkBoxes[targetRow][targetCol].y += board.slotY[row][col];
                            board.cellLeftLinkBoxes[targetRow][targetCol].width = 6;
                            board.cellLeftLinkBoxes[targetRow][targetCol].height = 6;
                            board.cellMiddleBoxes[targetRow][targetCol] = board.slotMiddleBoxes[targetIndex][0];
                            board.cellMiddleBoxes[targetRow][targetCol].x += board.slotX[row][col];
                            board.cellMiddleBoxes[targetRow][targetCol].y += board.slotY[row][col];
                            board.cellMiddleBoxes[targetRow][targetCol].width = 10;
                            board.cellMiddleBoxes[targetRow][targetCol].height = 10;
                            board.cellRightLinkBoxes[targetRow][targetCol] = board.slotRightLinkBoxes[targetIndex][0];
                            board.cellRightLinkBoxes[targetRow][targetCol].x += board.slotX[row][col];
                            board.cellRightLinkBoxes[targetRow][targetCol].y += board.slotY[row][col];
                            board.cellRightLinkBoxes[targetRow][targetCol].width = 6;
                            board.cellRightLinkBoxes[targetRow][targetCol].height = 6;
                            cells[0][10 + targetIndex].setAnimation(0 + slidingPieceType[row][col]);
                            cells[0][10 + targetIndex].setX(board.slotX[row][col]);
                            cells[0][10 + targetIndex].setY(board.slotY[row][col]);
                            cells[0][10 + targetIndex].setTransform(0);
                            // The source cell's position returns to its grid spot. Example:
                            // rowParity 0, row 1 and col 3 give rowOffset 52, x = 60 + 52 + 6 = 118
                            // and y = 20 + 38 + 1 = 59; an odd rowParity swaps 41 and 52 between
                            // even and odd rows.
                            int rowOffset = 41;
                            if (rowParity % 2 != 0) {
                                rowOffset = 52;
                                if (row % 2 != 0) {
                                    rowOffset = 41;
                                }
                            } else if (row % 2 != 0) {
                                rowOffset = 52;
                            }
                            board.slotX[row][col] = col * 20 + rowOffset + col * 2;
                            board.slotY[row][col] = row * 20 + 38 + row * 1;
                            // cellStates is cleared for the source slot before index switches to
                            // the destination, so the timer resets below and the update and paint
                            // at the end of this cell act on the destination sprite.
                            cellStates[index] = 0;
                            index = targetIndex;
                            handledSlots[index] = 0;
                            visited[index] = 0;
                            setCellState(targetRow, targetCol, 0);
                            // In game mode 2 a landed piece of value 7 or less is marked 2, which
                            // lets it spread its effect in the later pass if nothing is animating.
                            if (mode == 2) {
                                if (grid[targetRow][targetCol] == -1) {
                                    cellMarks2[targetRow][targetCol] = -1;
                                } else if (grid[targetRow][targetCol] <= 7) {
                                    cellMarks2[targetRow][targetCol] = 2;
                                } else {
                                    cellMarks2[targetRow][targetCol] = 0;
                                }
                                clusterGrid[targetRow][targetCol] = grid[targetRow][targetCol];
                            }
                            cellValues[targetRow][targetCol] = grid[targetRow][targetCol];
                            // The source cell is emptied after the destination is filled; grid is
                            // then -1, so only the -1 mark branch can apply to it in mode 2.
                            setCellState(row, col, -1);
                            slidingPieceType[row][col] = -1;
                            slideTarget[row][col] = -1;
                            grid[row][col] = -1;
                            matchCounts[row][col] = 0;
                            clusterGrid[row][col] = grid[row][col];
                            if (mode == 2) {
                                if (grid[row][col] == -1) {
                                    cellMarks2[row][col] = -1;
                                    break;
                                }
                                if (grid[row][col] <= 7) {
                                    cellMarks2[row][col] = 1;
                                    break;
                                }
                                cellMarks2[row][col] = 0;
                            }
                        }
                        break;
                    case 2:
                        // Case 2: because && binds tighter than ||, each clause pairs a piece
                        // value with its own wait. 13 waits 700, 14 waits 1120 and 15 waits 1420.
                        // The values 16 to 19 and 21 to 23 wait 760. 11 waits until its layer-1
                        // sprite reaches 520, and any other value waits 680.
                        if (grid[row][col] != 13 && grid[row][col] != 15 && grid[row][col] != 14 && grid[row][col] != 16
                                && grid[row][col] != 18 && grid[row][col] != 17 && grid[row][col] != 19 && grid[row][col] != 21
                                && grid[row][col] != 22 && grid[row][col] != 23 && grid[row][col] != 11
                                && cells[0][10 + index].getTime() >= 680 || grid[row][col] == 14 && cells[0][10 + index].getTime() >= 1120
                                || grid[row][col] == 13 && cells[0][10 + index].getTime() >= 700
                                || grid[row][col] == 15 && cells[0][10 + index].getTime() >= 1420 || (grid[row][col] == 16
                                || grid[row][col] == 18 || grid[row][col] == 17 || grid[row][col] == 19 || grid[row][col] == 21
                                || grid[row][col] == 22 || grid[row][col] == 23) && cells[0][10 + index].getTime() >= 760
                                || grid[row][col] == 4 && cells[0][10 + index].getTime() >= 700
                                || grid[row][col] == 11 && cells[1][10 + index].getTime() >= 520) {
                            // linkSpecials runs for every finished transform except values 13 and
                            // 14.
                            if (grid[row][col] != 14 && grid[row][col] != 13) {
                                linkSpecials(row, col);
                            }
                            // Values outside 13 to 19 and 21 to 23 leave a block or an empty cell:
                            // 11 empties and every other value becomes 4. In state mode 9 each of
                            // these adds 1 to bonusCount and 100 to score.
                            if (grid[row][col] != 13 && grid[row][col] != 15 && grid[row][col] != 14 && grid[row][col] != 16
                                    && grid[row][col] != 18 && grid[row][col] != 17 && grid[row][col] != 19 && grid[row][col] != 21
                                    && grid[row][col] != 22 && grid[row][col] != 23) {
                                setCellState(row, col, 0);
                                if (board.screenState == 9) {
                                    board.bonusCount++;
                                    board.targetScore += 100;
                                }
                                if (grid[row][col] == 11) {
                                    grid[row][col] = -1;
                                    setCellState(row, col, -1);
                                    cells[0][10 + index].setAnimation(8);
                                } else {
                                    grid[row][col] = 4;
                                    cells[0][10 + index].setAnimation(4);
                                }
                                slidingPieceType[row][col] = -1;
                                matchCounts[row][col] = 1;
                                incomingSlide[row][col] = -1;
                                // Same teardown as a finished slide: the cell's boxes are dropped,
                                // the sprite gets fresh boxes and the cell returns to its grid
                                // position.
                                board.cellHitBoxes[row][col].x = 0;
                                board.cellHitBoxes[row][col].y = 0;
                                board.cellLeftLinkBoxes[row][col].x = 0;
                                board.cellLeftLinkBoxes[row][col].y = 0;
                                board.cellMiddleBoxes[row][col].x = 0;
                                board.cellMiddleBoxes[row][col].y = 0;
                                board.cellRightLinkBoxes[row][col].x = 0;
                                board.cellRightLinkBoxes[row][col].y = 0;
                                board.cellHitBoxes[row][col] = null;
                                board.cellLeftLinkBoxes[row][col] = null;
                                board.cellMiddleBoxes[row][col] = null;
                                board.cellRightLinkBoxes[row][col] = null;
                                board.slotHitBoxes[index][0] = null;
                                board.slotLeftLinkBoxes[index][0] = null;
                                board.slotMiddleBoxes[index][0] = null;
                                board.slotRightLinkBoxes[index][0] = null;
                                board.slotHitBoxes[index][0] = new HitBox();
                                board.slotLeftLinkBoxes[index][0] = new HitBox();
                                board.slotMiddleBoxes[index][0] = new HitBox();
                                board.slotRightLinkBoxes[index][0] = new HitBox();
                                cellStates[index] = 0;
                                handledSlots[index] = 0;
                                int rowOffset = 41;
                                if (rowParity % 2 != 0) {
                                    rowOffset = 52;
                                    if (row % 2 != 0) {
                                        rowOffset = 41;
                                    }
                                } else if (row % 2 != 0) {
                                    rowOffset = 52;
                                }
                                board.slotX[row][col] = col * 20 + rowOffset + col * 2;
                                board.slotY[row][col] = row * 20 + 38 + row * 1;
                                cells[0][10 + index].setX(board.slotX[row][col]);
                                cells[0][10 + index].setY(board.slotY[row][col]);
                                cells[0][10 + index].setTransform(0);
                                // The mode-2 mark follows the new value; a cell turned into 4 gets
                                // mark 0 because 4 is excluded from mark 1.
                                if (mode == 2) {
                                    matchRecheckFlags[index] = 0;
                                    if (grid[row][col] == -1) {
                                        cellMarks2[row][col] = -1;
                                    } else if (grid[row][col] <= 7 && grid[row][col] != 4) {
                                        cellMarks2[row][col] = 1;
                                    } else {
                                        cellMarks2[row][col] = 0;
                                    }
                                }
                            } else {
                                // The remaining values turn into a playable piece. 13, 14 and 15
                                // take currentPiece, and 14 also gets effect level 100. The
                                // values 16 to 19 and 21 to 23 drop by 16 and get effect level
                                // 100; for example, 21 becomes 5.
                                matchCounts[row][col] = 0;
                                setCellState(row, col, 0);
                                if (grid[row][col] != 16 && grid[row][col] != 18 && grid[row][col] != 17 && grid[row][col] != 19
                                        && grid[row][col] != 21 && grid[row][col] != 23 && grid[row][col] != 22
                                        && grid[row][col] != 4) {
                                    if (grid[row][col] == 14) {
                                        matchRecheckFlags[index] = 100;
                                    }
                                    grid[row][col] = currentPiece;
                                    cells[0][10 + index].setAnimation(currentPiece);
                                } else {
                                    grid[row][col] -= 16;
                                    clusterGrid[row][col] = grid[row][col];
                                    cells[0][10 + index].setAnimation(grid[row][col]);
                                    matchRecheckFlags[index] = 100;
                                }
                                if (mode == 2) {
                                    if (grid[row][col] == -1) {
                                        cellMarks2[row][col] = -1;
                                    } else if (grid[row][col] <= 7) {
                                        cellMarks2[row][col] = 1;
                                    } else {
                                        cellMarks2[row][col] = 0;
                                    }
                                }
                                cellStates[index] = 0;
                                handledSlots[index] = 0;
                                int rowOffset = 41;
                                if (rowParity % 2 != 0) {
                                    rowOffset = 52;
                                    if (row % 2 != 0) {
                                        rowOffset = 41;
                                    }
                                } else if (row % 2 != 0) {
                                    rowOffset = 52;
                                }
                                board.slotX[row][col] = col * 20 + rowOffset + col * 2;
                                board.slotY[row][col] = row * 20 + 38 + row * 1;
                                cells[0][10 + index].setX(board.slotX[row][col]);
                                cells[0][10 + index].setY(board.slotY[row][col]);
                                cells[0][10 + index].setTransform(0);
                                // setupCell runs only on this branch, after the sprite is
                                // back at the grid position.
                                setupCell(row, col, index);
                            }
                            // Both branches leave the shown piece equal to the new cell value.
                            cellValues[row][col] = grid[row][col];
                        }
                        break;
                    case 3:
                        // Case 3: a clear finishes after 700 time units, or after 420 for value
                        // 10, which also advances the script.
                        if (grid[row][col] != 10 && cells[0][10 + index].getTime() >= 700
                                || grid[row][col] == 10 && cells[0][10 + index].getTime() >= 420) {
                            if (grid[row][col] == 10) {
                                // Each step test sees the step left by the tests above it, but no
                                // step they produce is tested again below, so one clear moves the
                                // script by at most one step. Steps 20, 36, 38, 56, 72 and 110
                                // also wait until slot 90 has run for 160 time units.
                                if (shotStage == 22) {
                                    // At step 22 the next step depends on lastHitType and, for
                                    // variant 50, on the parity of rowParity.
                                    if (lastHitType == 28) {
                                        cells[0][90].setAnimation(59 + currentPiece);
                                        shotStage = 21;
                                    } else if (lastHitType == 50) {
                                        if (rowParity % 2 == 0) {
                                            cells[0][90].setAnimation(59 + currentPiece);
                                            shotStage = 21;
                                        } else if (rowParity % 2 != 0) {
                                            cells[0][90].setAnimation(83 + currentPiece);
                                            shotStage = 54;
                                        }
                                    }
                                }
                                // Steps 30 and 40 advance only when rowParity is even; otherwise
                                // they stay where they are.
                                if (shotStage == 30) {
                                    if (rowParity % 2 == 0) {
                                        cells[0][90].setAnimation(83 + currentPiece);
                                        shotStage = 31;
                                    }
                                }
                                if (shotStage == 40) {
                                    if (rowParity % 2 == 0) {
                                        cells[0][90].setAnimation(59 + currentPiece);
                                        shotStage = 41;
                                    }
                                }
                                if (shotStage == 60) {
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 61;
                                }
                                if (shotStage == 66) {
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 67;
                                }
                                if (shotStage == 68) {
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 69;
                                }
                                if (shotStage == 81) {
                                    cells[0][90].setAnimation(59 + currentPiece);
                                    shotStage = 82;
                                }
                                if (shotStage == 91) {
                                    cells[0][90].setAnimation(59 + currentPiece);
                                    shotStage = 92;
                                }
                                if (shotStage == 38 && cells[0][90].getTime() >= 160) {
                                    this.pieceRow = 0;
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 39;
                                }
                                if (shotStage == 97) {
                                    this.pieceRow = 0;
                                    cells[0][90].setAnimation(59 + currentPiece);
                                    shotStage = 98;
                                }
                                if (shotStage == 99) {
                                    this.pieceRow = 0;
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 100;
                                }
                                if (shotStage == 72 && cells[0][90].getTime() >= 160) {
                                    this.pieceRow = 0;
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 73;
                                }
                                if (shotStage == 62) {
                                    cells[0][90].setAnimation(59 + currentPiece);
                                    shotStage = 64;
                                }
                                if (shotStage == 56 && cells[0][90].getTime() >= 160) {
                                    this.pieceRow = 0;
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 57;
                                }
                                if (shotStage == 110 && cells[0][90].getTime() >= 160) {
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 111;
                                    this.pieceRow = 0;
                                }
                                if (shotStage == 20 && cells[0][90].getTime() >= 160) {
                                    cells[0][90].setAnimation(83 + currentPiece);
                                    shotStage = 28;
                                }
                                if (shotStage == 36 && cells[0][90].getTime() >= 160) {
                                    this.pieceRow = 0;
                                    cells[0][90].setAnimation(59 + currentPiece);
                                    shotStage = 37;
                                }
                            }
                            // In state mode 9, clearing any value other than 10, 11, 13 and 14
                            // adds 2 bonus points.
                            if (grid[row][col] != 10 && grid[row][col] != 11 && grid[row][col] != 13 && grid[row][col] != 14
                                    && board.screenState == 9) {
                                board.bonusPoints += 2;
                            }
                            // Example: with clearsPerStage 100, the 100th, 200th and every later
                            // multiple clear in game mode 2 sets cycleState to 5.
                            if (mode == 2) {
                                tickCount++;
                                if (tickCount % clearsPerStage == 0) {
                                    cycleState = 5;
                                }
                                clusterGrid[row][col] = -1;
                            }
                            // The cell becomes empty, and its effect sprite at layer 1 slot 100 +
                            // index is set to animation 1 and handed to addSlot at the cell's
                            // pixel position.
                            grid[row][col] = -1;
                            cells[0][10 + index].setAnimation(8);
                            slidingPieceType[row][col] = -1;
                            matchCounts[row][col] = 1;
                            incomingSlide[row][col] = -1;
                            setCellState(row, col, 0);
                            cells[1][100 + index].setAnimation(1);
                            addSlot(2, 0, board.slotX[row][col], board.slotY[row][col], row, col, 100 + index);
                            board.cellHitBoxes[row][col].x = 0;
                            board.cellHitBoxes[row][col].y = 0;
                            board.cellLeftLinkBoxes[row][col].x = 0;
                            board.cellLeftLinkBoxes[row][col].y = 0;
                            board.cellMiddleBoxes[row][col].x = 0;
                            board.cellMiddleBoxes[row][col].y = 0;
                            board.cellRightLinkBoxes[row][col].x = 0;
                            board.cellRightLinkBoxes[row][col].y = 0;
                            board.cellHitBoxes[row][col] = null;
                            board.cellLeftLinkBoxes[row][col] = null;
                            board.cellMiddleBoxes[row][col] = null;
                            board.cellRightLinkBoxes[row][col] = null;
                            board.slotHitBoxes[index][0] = null;
                            board.slotLeftLinkBoxes[index][0] = null;
                            board.slotMiddleBoxes[index][0] = null;
                            board.slotRightLinkBoxes[index][0] = null;
                            board.slotHitBoxes[index][0] = new HitBox();
                            board.slotLeftLinkBoxes[index][0] = new HitBox();
                            board.slotMiddleBoxes[index][0] = new HitBox();
                            board.slotRightLinkBoxes[index][0] = new HitBox();
                            cellStates[index] = 0;
                            handledSlots[index] = 0;
                            visited[index] = 0;
                            // The grid position is restored after the teardown; matchCounts, set to
                            // 1 earlier in this case, goes back to 0.
                            setCellState(row, col, -1);
                            int rowOffset = 41;
                            if (rowParity % 2 != 0) {
                                rowOffset = 52;
                                if (row % 2 != 0) {
                                    rowOffset = 41;
                                }
                            } else if (row % 2 != 0) {
                                rowOffset = 52;
                            }
                            board.slotX[row][col] = col * 20 + rowOffset + col * 2;
                            board.slotY[row][col] = row * 20 + 38 + row * 1;
                            matchCounts[row][col] = 0;
                            cells[0][10 + index].setX(board.slotX[row][col]);
                            cells[0][10 + index].setY(board.slotY[row][col]);
                            cells[0][10 + index].setTransform(0);
                            cellValues[row][col] = grid[row][col];
                        }
                        break;
                    default:
                        break;
                }
                // During a transform, values 8 to 15 other than 13 and 14 draw from layer 1, and
                // every other cell draws its layer-0 sprite. Sprite offsets accumulate into the
                // cell's pixel position each frame, except during a clear, which stays in place.
                if (cellState[row][col] == 2 && grid[row][col] > 7 && grid[row][col] < 16 && grid[row][col] != 13 && grid[row][col] != 14) {
                    cells[1][10 + index].update(tickMillis);
                    board.slotX[row][col] += cells[1][10 + index].getStepX();
                    board.slotY[row][col] += cells[1][10 + index].getStepY();
                    cells[1][10 + index].draw(graphics);
                } else {
                    cells[0][10 + index].update(tickMillis);
                    if (cellState[row][col] != 3) {
                        board.slotX[row][col] += cells[0][10 + index].getStepX();
                        board.slotY[row][col] += cells[0][10 + index].getStepY();
                    }
                    cells[0][10 + index].draw(graphics);
                }
            }
        }
        // Second pass: a block (value 4) whose slot state is 2 is broken; the slot here comes from
        // the formula, not from rowStartSlot.
        for (int row = 10; row >= 0; row--) {
            for (int col = 0; col < 7; col++) {
                int index = (10 - row) * 7 + col;
                if (grid[row][col] != -1 && grid[row][col] == 4 && cellStates[index] == 2) {
                    markNeighbors(row, col, index);
                }
            }
        }
        // Matching and spreading run only when updateMatchWait() returns false and stackReachedTop is false.
        // Outside mode 2 every piece is checked for matches; in mode 2 only pieces with effect
        // level 100 or mark 2 spread.
        if (!updateMatchWait() && !stackReachedTop) {
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (grid[row][col] != -1) {
                        if (mode != 2) {
                            scanParityLinks(row, col, index);
                        }
                        if (mode == 2 && (matchRecheckFlags[index] == 100 || cellMarks2[row][col] == 2)) {
                            markMatches(row, col, index);
                        }
                    }
                }
            }
        }
        // Mode 2 only: pieces tracked as 50 are processed, and a tracked 50 on a cell marked 1
        // then loses its tracking and gets mark 0.
        if (mode == 2) {
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (clusterGrid[row][col] == 50) {
                        markCluster(row, col, index);
                    }
                    if (cellMarks2[row][col] == 1 && clusterGrid[row][col] == 50 && clusterGrid[row][col] == 50) {
                        cellMarks2[row][col] = 0;
                        clusterGrid[row][col] = -1;
                    }
                }
            }
            // A second tracked pass skips empty cells and those marked 1. A tracked cell whose
            // mark is still 0 after markCluster, and which is not a block, gets slot state 1.
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (grid[row][col] != -1 && cellMarks2[row][col] != 1 && clusterGrid[row][col] == 50) {
                        if (clusterGrid[row][col] == 50) {
                            cellMarks2[row][col] = 0;
                            markCluster(row, col, index);
                        }
                        if (cellMarks2[row][col] == 0 && grid[row][col] != 4) {
                            cellStates[index] = 1;
                        }
                    }
                }
            }
        }
        // In state mode 18, once effectTimer is 0, every slot in state 3 triggers first, and only
        // a separate later pass moves slots still in state 3 to state 1.
        if (board.screenState == 18 && board.bonusRoundKind == 0) {
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (cellStates[index] == 3 && cellStates[index] == 3) {
                        markReachable(row, col, index);
                    }
                }
            }
            for (int row = 10; row >= 0; row--) {
                for (int col = 0; col < 7; col++) {
                    int index = (10 - row) * 7 + col;
                    if (cellStates[index] == 3 && cellStates[index] == 3) {
                        cellStates[index] = 1;
                    }
                }
            }
        }
        // updateBoard runs after every pass, whatever the mode.
        updateBoard();
    }

    /*
     * Keeps an 11-row by 7-column staggered grid of cell values and finds groups of equal, linkable
     * neighbours. markMatches uses countMatches to count same-value neighbours of a cell and of each
     * matching neighbour; once a cell has two or more, it gets clusterGrid 50 and a cluster flag, and
     * markCluster spreads the 50 to its equal neighbours. scanLinks and scanParityLinks count the same
     * way but hand connected cells to markReachable, and linkSpecials ties cells to neighbouring
     * special values through handledSlots. All these methods share the grid, matchCounts, clusterGrid
     * and flag grids. Per-puzzle results live in puzzleRecords, which claimLevelGoal, rateLevel,
     * allLevelsCompleted and overallRating read and update.
     */

	/**
	 * Returns true only on the first call where classicLevel equals the colUnlockLevel of record
	 * unlockedPuzzleCount in mode 0, because that record's column 0 then stays at 1.
	 */
	public boolean claimLevelGoal() {
		if (puzzleRecords[unlockedPuzzleCount][colUnlockLevel] == classicLevel && puzzleRecords[unlockedPuzzleCount][0] == 0 && mode == 0) {
			puzzleRecords[unlockedPuzzleCount][0] = 1;
			puzzleUnlockPending = true;
			return true;
		}
		return false;
	}

	public boolean allLevelsCompleted() {
		int doneCount = 0;

		// The first record whose colDone is not 1 ends the scan with false.
		for (int levelIndex = 0; levelIndex < puzzleRecords.length; levelIndex++) {

			if (puzzleRecords[levelIndex][colDone] != 1) {
				doneCount = 0;
				return false;
			}

			doneCount++;

			if (doneCount == puzzleRecords.length - 1) {
				doneCount = 0;
				return true;
			}
		}
		return false;
	}

	public int overallRating() {
		int ratingPoints = 0;
		// Each record adds points by its colLastRating: 0 gives 1, 1 gives 2, 2 gives 3, and any
		// other value adds nothing.
		for (int levelIndex = 0; levelIndex < puzzleRecords.length; levelIndex++) {
			if (puzzleRecords[levelIndex][colLastRating] == 0)
				ratingPoints++;
			else if (puzzleRecords[levelIndex][colLastRating] == 1)
				ratingPoints += 2;
			else if (puzzleRecords[levelIndex][colLastRating] == 2)
				ratingPoints += 3;
		}

		// For example, 12 records all at rating 1 score 24 and return 1, while 15 records at
		// rating 2 score 45 and return 2.
		if (ratingPoints >= 24 && ratingPoints < 45)
			return 1;

		if (ratingPoints >= 45)
			return 2;

		return 0;
	}

	/**
	 * Compares sequenceIndex - 1 with the two thresholds of the given puzzle: at or below the first gives 2, at or
	 * below the second gives 1, above gives 0. Thresholds 10 and 20 with sequenceIndex 15 give extraShots = 14 and
	 * rating 1.
	 */
	public int rateLevel(int puzzle) {
		int rating = 0;
		int extraShots = sequenceIndex - 1;

		if (extraShots <= RATING_THRESHOLDS[puzzle][0])
			rating = 2;
		else if (extraShots > RATING_THRESHOLDS[puzzle][0] && extraShots <= RATING_THRESHOLDS[puzzle][1])
			rating = 1;
		else if (extraShots > RATING_THRESHOLDS[puzzle][1])
			rating = 0;

		// Only a rating better than the stored colLastRating is written to colBestRating and announced;
		// otherwise colBestRating repeats colLastRating. The fresh rating is returned either way, and
		// colLastRating is not changed here.
		if (rating > puzzleRecords[puzzle][colLastRating]) {
			puzzleRecords[puzzle][colBestRating] = rating;
			board.handleSave((byte) 0, TRACKS[board.selectedSlot]);
		} else {
			puzzleRecords[puzzle][colBestRating] = puzzleRecords[puzzle][colLastRating];
		}

		return rating;
	}

	/**
	 * Visits the six staggered-grid neighbours of (cellRow,cellCol): the 3x3 block minus the centre, minus the
	 * two right diagonals for even cellRow or the two left diagonals for odd cellRow. It adds one for each
	 * same-value neighbour where canLink holds for both cells. It does not reset the count, and
	 * once the count is positive it calls markReachable after every remaining neighbour it
	 * examines.
	 */
	public void scanLinks(int cellRow, int cellCol, int index) {
		for (int neighborRow = cellRow - 1; neighborRow <= cellRow + 1; neighborRow++) {
			for (int neighborCol = cellCol - 1; neighborCol <= cellCol + 1; neighborCol++) {
				// Because cellRow != 11 is tested first, short-circuiting means grid[11] is never read.
				// A centre value from the listed set, the centre itself, or a non-adjacent
				// diagonal skips the iteration.
				if (!(cellRow != 11

						&& grid[cellRow][cellCol] != -1 && grid[cellRow][cellCol] != 9 && grid[cellRow][cellCol] != 10

						&& grid[cellRow][cellCol] != 11

						&& grid[cellRow][cellCol] != 15 && grid[cellRow][cellCol] != 14 && grid[cellRow][cellCol] != 4

						&& grid[cellRow][cellCol] != 16 && grid[cellRow][cellCol] != 17 && grid[cellRow][cellCol] != 19

						&& grid[cellRow][cellCol] != 18 && grid[cellRow][cellCol] != 21 && grid[cellRow][cellCol] != 22

						&& grid[cellRow][cellCol] != 23 && (neighborRow != cellRow || neighborCol != cellCol)

						&& (cellRow % 2 != 0 || (neighborRow != cellRow - 1 || neighborCol != cellCol + 1) && (neighborRow != cellRow + 1 || neighborCol != cellCol + 1))

						&& (cellRow % 2 == 0 || (neighborRow != cellRow - 1 || neighborCol != cellCol - 1) && (neighborRow != cellRow + 1 || neighborCol != cellCol - 1)))) {
					continue;
				}

				// Neighbours outside rows 0-10 and columns 0-6 are dropped before grid is indexed
				// with them.
				if (neighborRow > 10) {
					continue;
				}

				if (neighborRow < 0) {
					continue;
				}

				if (neighborCol < 0) {
					continue;
				}

				if (neighborCol > 6) {
					continue;
				}

				if (grid[neighborRow][neighborCol] == -1) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 9) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 10) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 11) {
					continue;

				} else if (grid[neighborRow][neighborCol] == 4) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 13) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 15) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 14) {
					continue;
				}

				if (grid[cellRow][cellCol] == grid[neighborRow][neighborCol] && canLink(cellRow, cellCol)
						&& canLink(neighborRow, neighborCol)) {
					matchCounts[cellRow][cellCol] = matchCounts[cellRow][cellCol] + 1;
				}

				if (matchCounts[cellRow][cellCol] > 0) {
					markReachable(cellRow, cellCol, index);
				}
			}
		}
	}

	/**
	 * Counts matches of (cellRow,cellCol) afresh and recounts each matching neighbour. With three equal cells
	 * A-B-C in a line, markMatches on A finds B, countMatches gives B a count of 2 (A and C), so B
	 * is popped and markCluster sets 50 on A and C.
	 */
	public void markMatches(int cellRow, int cellCol, int index) {
		matchCounts[cellRow][cellCol] = 0;
		for (int neighborRow = cellRow - 1; neighborRow <= cellRow + 1; neighborRow++) {
			for (int neighborCol = cellCol - 1; neighborCol <= cellCol + 1; neighborCol++) {
				// Same neighbour set as scanLinks, but neighbours holding 16-19 or 21-23 are
				// skipped as well.
				if (!(cellRow != 11

						&& grid[cellRow][cellCol] != -1 && grid[cellRow][cellCol] != 9 && grid[cellRow][cellCol] != 10

						&& grid[cellRow][cellCol] != 11

						&& grid[cellRow][cellCol] != 15 && grid[cellRow][cellCol] != 14 && grid[cellRow][cellCol] != 4

						&& grid[cellRow][cellCol] != 16 && grid[cellRow][cellCol] != 17 && grid[cellRow][cellCol] != 19

						&& grid[cellRow][cellCol] != 18 && grid[cellRow][cellCol] != 21 && grid[cellRow][cellCol] != 22

						&& grid[cellRow][cellCol] != 23 && grid[cellRow][cellCol] != 4 && (neighborRow != cellRow || neighborCol != cellCol)

						&& (cellRow % 2 != 0 || (neighborRow != cellRow - 1 || neighborCol != cellCol + 1) && (neighborRow != cellRow + 1 || neighborCol != cellCol + 1))

						&& (cellRow % 2 == 0 || (neighborRow != cellRow - 1 || neighborCol != cellCol - 1) && (neighborRow != cellRow + 1 || neighborCol != cellCol - 1)))) {
					continue;
				}

				if (neighborRow > 10) {
					continue;
				}

				if (neighborRow < 0) {
					continue;
				}

				if (neighborCol < 0) {
					continue;
				}

				if (neighborCol > 6) {
					continue;
				}

				if (grid[neighborRow][neighborCol] == -1) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 9) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 10) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 11) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 4) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 13) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 15) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 14) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 4) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 16) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 17) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 19) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 18) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 21) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 22) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 23) {
					continue;
				}

				if (grid[cellRow][cellCol] == grid[neighborRow][neighborCol] && canLink(cellRow, cellCol) && canLink(neighborRow, neighborCol)) {
					// Flat index that maps row 10 to 0-6 and row 0 to 70-76; neighborRow = 9, neighborCol = 3 gives
					// 10.
					int neighborIndex = (10 - neighborRow) * 7 + neighborCol;
					matchCounts[cellRow][cellCol] = matchCounts[cellRow][cellCol] + 1;
					// The neighbour's count is rebuilt from zero before it is tested, so a value
					// left from an earlier pass cannot trigger a pop.
					countMatches(neighborRow, neighborCol, neighborIndex);
					if (matchCounts[neighborRow][neighborCol] >= 2) {
						clusterGrid[cellRow][cellCol] = 50;
						cellMarks2[cellRow][cellCol] = 1;
						clusterGrid[neighborRow][neighborCol] = 50;
						markCluster(neighborRow, neighborCol, neighborIndex);
						cellMarks2[neighborRow][neighborCol] = 1;

					}
				}

				// Checked after every neighbour, so once (cellRow,cellCol) reaches 2 it is marked again on
				// each remaining iteration.
				if (matchCounts[cellRow][cellCol] >= 2) {
					clusterGrid[cellRow][cellCol] = 50;
					markCluster(cellRow, cellCol, index);
					cellMarks2[cellRow][cellCol] = 1;
				}
			}
		}
	}

	/**
	 * Only recounts matchCounts[cellRow][cellCol], with the same filters as markMatches, and marks nothing.
	 */
	public void countMatches(int cellRow, int cellCol, int index) {
		matchCounts[cellRow][cellCol] = 0;
		for (int neighborRow = cellRow - 1; neighborRow <= cellRow + 1; neighborRow++) {
			for (int neighborCol = cellCol - 1; neighborCol <= cellCol + 1; neighborCol++) {
				if (!(cellRow != 11

						&& grid[cellRow][cellCol] != -1 && grid[cellRow][cellCol] != 9 && grid[cellRow][cellCol] != 10

						&& grid[cellRow][cellCol] != 11

						&& grid[cellRow][cellCol] != 15 && grid[cellRow][cellCol] != 14 && grid[cellRow][cellCol] != 4

						&& grid[cellRow][cellCol] != 16 && grid[cellRow][cellCol] != 17 && grid[cellRow][cellCol] != 19

						&& grid[cellRow][cellCol] != 18 && grid[cellRow][cellCol] != 21 && grid[cellRow][cellCol] != 22

						&& grid[cellRow][cellCol] != 23 && grid[cellRow][cellCol] != 4 && (neighborRow != cellRow || neighborCol != cellCol)

						&& (cellRow % 2 != 0 || (neighborRow != cellRow - 1 || neighborCol != cellCol + 1) && (neighborRow != cellRow + 1 || neighborCol != cellCol + 1))

						&& (cellRow % 2 == 0 || (neighborRow != cellRow - 1 || neighborCol != cellCol - 1) && (neighborRow != cellRow + 1 || neighborCol != cellCol - 1)))) {
					continue;
				}

				if (neighborRow > 10) {
					continue;
				}

				if (neighborRow < 0) {
					continue;
				}

				if (neighborCol < 0) {
					continue;
				}

				if (neighborCol > 6) {
					continue;
				}

				if (grid[neighborRow][neighborCol] == -1) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 9) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 10) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 11) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 4) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 13) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 15) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 14) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 4) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 16) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 17) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 19) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 18) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 21) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 22) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 23) {
					continue;
				}

				if (grid[cellRow][cellCol] == grid[neighborRow][neighborCol] && canLink(cellRow, cellCol) && canLink(neighborRow, neighborCol)) {
					matchCounts[cellRow][cellCol] = matchCounts[cellRow][cellCol] + 1;
				}
			}
		}
	}

	/**
	 * Marks only direct neighbours and does not recurse: left and right, plus (cellRow±1,cellCol) and
	 * (cellRow±1,cellCol+1) for odd cellRow, or (cellRow±1,cellCol-1) and (cellRow±1,cellCol) for even cellRow. A cell gets 50 only if its value
	 * equals the centre's and is at most 7.
	 */
	public void markCluster(int cellRow, int cellCol, int index) {
		// Nothing is marked unless isBubbleAt accepts the centre cell.
		if (isBubbleAt(cellRow, cellCol)) {
			if (clusterGrid[cellRow][cellCol] != 50 && grid[cellRow][cellCol] <= 7)
				clusterGrid[cellRow][cellCol] = 50;

			if (cellCol > 0 && grid[cellRow][cellCol] == grid[cellRow][cellCol - 1] && grid[cellRow][cellCol - 1] <= 7) {
				if (clusterGrid[cellRow][cellCol - 1] != 50) {
					clusterGrid[cellRow][cellCol - 1] = 50;
				}
			}
			if (cellCol < 6 && grid[cellRow][cellCol] == grid[cellRow][cellCol + 1] && grid[cellRow][cellCol + 1] <= 7) {
				if (clusterGrid[cellRow][cellCol + 1] != 50) {
					clusterGrid[cellRow][cellCol + 1] = 50;
				}
			}
			if (cellRow % 2 != 0) {
				if (cellRow > 0 && grid[cellRow][cellCol] == grid[cellRow - 1][cellCol] && grid[cellRow - 1][cellCol] <= 7) {
					if (clusterGrid[cellRow - 1][cellCol] != 50) {
						clusterGrid[cellRow - 1][cellCol] = 50;
					}
				}
				if (cellRow > 0 && cellCol < 6 && grid[cellRow][cellCol] == grid[cellRow - 1][cellCol + 1]
						&& grid[cellRow - 1][cellCol + 1] <= 7) {
					if (clusterGrid[cellRow - 1][cellCol + 1] != 50) {
						clusterGrid[cellRow - 1][cellCol + 1] = 50;
					}
				}
				if (cellRow < 10 && grid[cellRow][cellCol] == grid[cellRow + 1][cellCol] && grid[cellRow + 1][cellCol] <= 7) {
					if (clusterGrid[cellRow + 1][cellCol] != 50) {
						clusterGrid[cellRow + 1][cellCol] = 50;
					}
				}
				if (cellRow < 10 && cellCol < 6 && grid[cellRow][cellCol] == grid[cellRow + 1][cellCol + 1]
						&& grid[cellRow + 1][cellCol + 1] <= 7) {
					if (clusterGrid[cellRow + 1][cellCol + 1] != 50) {
						clusterGrid[cellRow + 1][cellCol + 1] = 50;
					}
				}
			}

			if (cellRow % 2 == 0) {
				if (cellRow > 0 && cellCol > 0 && grid[cellRow][cellCol] == grid[cellRow - 1][cellCol - 1]
						&& grid[cellRow - 1][cellCol - 1] <= 7) {

					if (clusterGrid[cellRow - 1][cellCol - 1] != 50) {
						clusterGrid[cellRow - 1][cellCol - 1] = 50;
					}
				}
				if (cellRow > 0 && grid[cellRow][cellCol] == grid[cellRow - 1][cellCol] && grid[cellRow - 1][cellCol] <= 7) {
					if (clusterGrid[cellRow - 1][cellCol] != 50) {
						clusterGrid[cellRow - 1][cellCol] = 50;
					}
				}
				if (cellRow < 10 && cellCol > 0 && grid[cellRow][cellCol] == grid[cellRow + 1][cellCol - 1]
						&& grid[cellRow + 1][cellCol - 1] <= 7) {
					if (clusterGrid[cellRow + 1][cellCol - 1] != 50) {
						clusterGrid[cellRow + 1][cellCol - 1] = 50;
					}
				}
				if (cellRow < 10 && grid[cellRow][cellCol] == grid[cellRow + 1][cellCol] && grid[cellRow + 1][cellCol] <= 7) {
					if (clusterGrid[cellRow + 1][cellCol] != 50) {
						clusterGrid[cellRow + 1][cellCol] = 50;
					}
				}
				if (cellRow == 10) {
					if (clusterGrid[cellRow][cellCol] != 50 && grid[cellRow][cellCol] <= 7) {
						clusterGrid[cellRow][cellCol] = 50;
					}

				}
			}
		}
	}

	/**
	 * True when every cell either holds 4, 9, 10, 11, 13 or 14 or has cellState -1; all 77 cells
	 * are scanned without stopping early.
	 */
	public boolean isBoardCleared() {
		boolean cleared = true;
		for (int rowIndex = 10; rowIndex >= 0; rowIndex--) {

			for (int colIndex = 0; colIndex < 7; colIndex++) {

				if (grid[rowIndex][colIndex] != 9 && grid[rowIndex][colIndex] != 13
						&& grid[rowIndex][colIndex] != 10 && grid[rowIndex][colIndex] != 11
						&& grid[rowIndex][colIndex] != 14 && grid[rowIndex][colIndex] != 4
						&& cellState[rowIndex][colIndex] != -1) {
					cleared = false;
				}
			}
		}

		return cleared;

	}

	/**
	 * Like scanLinks, but the count is reset first and markReachable is called only once the count
	 * reaches 2. The neighbour set depends on rowParity as well as on cellRow.
	 */
	public void scanParityLinks(int cellRow, int cellCol, int index) {
		matchCounts[cellRow][cellCol] = 0;

		for (int neighborRow = cellRow - 1; neighborRow <= cellRow + 1; neighborRow++) {

			for (int neighborCol = cellCol - 1; neighborCol <= cellCol + 1; neighborCol++) {

				// The centre's value is checked on every iteration, so a centre holding one of
				// these values never counts anything.
				if (grid[cellRow][cellCol] == -1) {
					continue;
				} else if (grid[cellRow][cellCol] == 9) {
					continue;
				} else if (grid[cellRow][cellCol] == 10) {
					continue;
				} else if (grid[cellRow][cellCol] == 11) {
					continue;

				} else if (grid[cellRow][cellCol] == 15) {
					continue;
				} else if (grid[cellRow][cellCol] == 14) {
					continue;
				} else if (grid[cellRow][cellCol] == 4) {
					continue;
				} else if (grid[cellRow][cellCol] == 16) {
					continue;
				} else if (grid[cellRow][cellCol] == 17) {
					continue;
				} else if (grid[cellRow][cellCol] == 19) {
					continue;
				} else if (grid[cellRow][cellCol] == 18) {
					continue;
				} else if (grid[cellRow][cellCol] == 21) {
					continue;
				} else if (grid[cellRow][cellCol] == 22) {
					continue;
				} else if (grid[cellRow][cellCol] == 23) {
					continue;
				}

				if ((neighborRow == cellRow) && (neighborCol == cellCol)) {
					continue;
				}

				// skip the two diagonal neighbours that are not adjacent in the staggered grid
				if (rowParity % 2 == 0) {
					if (cellRow % 2 == 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol + 1)) {
							continue;
						}
						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol + 1)) {
							continue;
						}
					} else if (cellRow % 2 != 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol - 1)) {
							continue;
						}
						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol - 1)) {
							continue;
						}

					}
				} else if (rowParity % 2 != 0) {

					// With odd rowParity the excluded diagonals swap sides: even cellRow now drops
					// (cellRow-1,cellCol-1) and (cellRow+1,cellCol-1).
					if (cellRow % 2 == 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol - 1)) {
							continue;
						}
						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol - 1)) {
							continue;
						}
					} else if (cellRow % 2 != 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol + 1)) {
							continue;
						}
						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol + 1)) {
							continue;
						}
					}
				}

				if (neighborRow > 10) {
					continue;
				}

				if (neighborRow < 0) {
					continue;
				}

				if (neighborCol < 0) {
					continue;
				}

				if (neighborCol > 6) {
					continue;
				}

				if (grid[neighborRow][neighborCol] == -1) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 9) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 10) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 11) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 4) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 13) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 15) {
					continue;
				} else if (grid[neighborRow][neighborCol] == 14) {
					continue;
				}

				if (grid[neighborRow][neighborCol] == grid[cellRow][cellCol] && canLink(cellRow, cellCol)
						&& canLink(neighborRow, neighborCol)) {
					matchCounts[cellRow][cellCol] = matchCounts[cellRow][cellCol] + 1;
				}

				if (matchCounts[cellRow][cellCol] >= 2) {
					markReachable(cellRow, cellCol, index);
				}

			}
		}
	}

	/**
	 * Links (cellRow,cellCol) to each adjacent neighbour holding a special value (16-19 or 21-23). The
	 * neighbour set follows the same rowParity rule as scanParityLinks, and the centre is skipped
	 * only when it holds -1 or 9.
	 */
	public void linkSpecials(int cellRow, int cellCol) {

		int neighborIndex = -1;

		for (int neighborRow = cellRow - 1; neighborRow <= cellRow + 1; neighborRow++) {

			for (int neighborCol = cellCol - 1; neighborCol <= cellCol + 1; neighborCol++) {

				if (grid[cellRow][cellCol] == -1) {
					continue;
				} else if (grid[cellRow][cellCol] == 9) {
					continue;
				}

				if ((neighborRow == cellRow) && (neighborCol == cellCol)) {
					continue;
				}

				if ((rowParity % 2) == 0) {
					if (cellRow % 2 == 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol + 1)) {
							continue;

						}

						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol + 1)) {
							continue;
						}

					} else if (cellRow % 2 != 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol - 1)) {
							continue;
						}

						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol - 1)) {
							continue;
						}
					}
				} else if (rowParity % 2 != 0) {
					if (cellRow % 2 == 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol - 1)) {
							continue;
						}

						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol - 1)) {
							continue;
						}
					} else if (cellRow % 2 != 0) {
						if ((neighborRow == cellRow - 1) && (neighborCol == cellCol + 1)) {
							continue;
						}

						if ((neighborRow == cellRow + 1) && (neighborCol == cellCol + 1)) {
							continue;
						}
					}
				}

				if (neighborRow > 10) {
					continue;
				}

				if (neighborRow < 0) {
					continue;
				}

				if (neighborCol < 0) {
					continue;
				}

				if (neighborCol > 6) {
					continue;
				}

				if (grid[neighborRow][neighborCol] != 16 && grid[neighborRow][neighborCol] != 18 && grid[neighborRow][neighborCol] != 17
						&& grid[neighborRow][neighborCol] != 19 && grid[neighborRow][neighborCol] != 21 && grid[neighborRow][neighborCol] != 23
						&& grid[neighborRow][neighborCol] != 22) {
					continue;
				}

				// Same flat index as neighborIndex in markMatches, so row 10 column 0 gives 0 and row 0
				// column 6 gives 76.
				neighborIndex = (10 - neighborRow) * 7 + neighborCol;

				// Each special neighbour is linked at most once, and never when cellValues[cellRow][cellCol]
				// already holds a special value.
				if (neighborIndex != -1 && handledSlots[neighborIndex] != 1
						&& cellValues[cellRow][cellCol] != 16 && cellValues[cellRow][cellCol] != 18 && cellValues[cellRow][cellCol] != 17
						&& cellValues[cellRow][cellCol] != 19 && cellValues[cellRow][cellCol] != 21
						&& cellValues[cellRow][cellCol] != 22 && cellValues[cellRow][cellCol] != 23) {
					// setCellState gets 2 for the centre on every new link.
					setCellState(cellRow, cellCol, 2);
					handledSlots[neighborIndex] = 1;
					if (mode == 2) {
						clusterGrid[neighborRow][neighborCol] = 50;
						cellMarks2[neighborRow][neighborCol] = 0;
					}

					if ((grid[cellRow][cellCol] == 16 || grid[cellRow][cellCol] == 18 || grid[cellRow][cellCol] == 17
							|| grid[cellRow][cellCol] == 19 || grid[cellRow][cellCol] == 22 || grid[cellRow][cellCol] == 21
							|| grid[cellRow][cellCol] == 23) && handledSlots[neighborIndex] == 1) {
						// The image index is offset by the centre's own special value: a centre
						// holding 18 gives 183 + 2 = 185. cells[0] is read up to index 10 + 76
						// = 86.
						cells[0][10 + neighborIndex].setAnimation(183 + (grid[cellRow][cellCol] - 16));
						if (mode == 2) {
							clusterGrid[neighborRow][neighborCol] = 50;
							cellMarks2[neighborRow][neighborCol] = 0;
						}
					}
				}

			}
		}
	}

    /*
     * Tracks a staggered grid of 11 rows by 7 columns of tiles and runs its per-tick update. canLink
     * decides whether an occupied cell rests on the next row, using the link shapes held in board.
     * markReachable flags a cell and its equal-valued neighbours in cellStates. updateBoard walks all
     * 77 cells, turning flagged cells into sprite, score and streak changes, and in screenState 9 it
     * advances rows once a drop has settled. The grid is read as grid[row][col], while cellStates,
     * handledSlots and the sprites cells[0][10 + index] use index = (10 - row) * 7 + col, so index 0 is
     * row 10, column 0.
     */

    // Game board: link test between neighbouring cells, marking of cells to clear,
    // row checks, cell placement for a slot, and the per-tick update of the board.
    // A cell is linked when it touches the cells of the row below it; the top row (10) always is.
    public boolean canLink(int row, int col) {
        // Precondition: row in 0..10 and col in 0..6, since row + 1 and col ± 1 index
        // board.cellHitBoxes directly.
        boolean linked = false;
        if (isBubbleAt(row, col) && row != 10) {
            // There are two layouts. When row and rowParity have the same parity, the lower
            // neighbours sit at columns col - 1 and col; otherwise they sit at col and col + 1.
            if (rowParity % 2 == 0) {
                if (row % 2 == 0) {
                    // An inner cell is linked only if both lower neighbours exist and each
                    // intersects its link shape. col == 0 is tested first, so col - 1 is never
                    // read at the left edge.
                    if (col == 0 || board.cellHitBoxes[row+1][col-1] == null || !board.cellLeftLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col-1]) || board.cellHitBoxes[row+1][col] == null || !board.cellRightLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col])) {
                        // At column 0 it is enough for the single neighbour at col to touch
                        // through the lower-right link; for example row 4, col 0 with rowParity 0
                        // ends here.
                        if (col == 0 && board.cellHitBoxes[row+1][col] != null && board.cellRightLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col])) {
                            linked = true;
                        }
                    } else {
                        linked = true;
                    }
                } else if (row % 2 != 0) {
                    // col == 6 comes before any col + 1 lookup, so the right edge never reads
                    // column 7.
                    if (board.cellHitBoxes[row+1][col] == null || !board.cellLeftLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col]) || col == 6 || board.cellHitBoxes[row+1][col+1] == null || !board.cellRightLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col+1])) {
                        // At column 6 it is enough for the neighbour at col to touch through the
                        // lower-left link.
                        if (col == 6 && board.cellHitBoxes[row+1][col] != null && board.cellLeftLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col])) {
                            linked = true;
                        }
                    } else {
                        linked = true;
                    }
                }
            } else if (row % 2 != 0) {
                // Odd rowParity with an odd row uses the col - 1 and col pair, mirroring the
                // even/even case.
                if (col == 0 || board.cellHitBoxes[row+1][col-1] == null || !board.cellLeftLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col-1]) || board.cellHitBoxes[row+1][col] == null || !board.cellRightLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col])) {
                    if (col == 0 && board.cellHitBoxes[row+1][col] != null && board.cellRightLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col])) {
                        linked = true;
                    }
                } else {
                    linked = true;
                }
            } else if (row % 2 == 0) {
                // Odd rowParity with an even row uses the col and col + 1 pair; row 10 never gets
                // here.
                if (board.cellHitBoxes[row+1][col] == null || !board.cellLeftLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col]) || col == 6 || board.cellHitBoxes[row+1][col+1] == null || !board.cellRightLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col+1])) {
                    if (col == 6 && board.cellHitBoxes[row+1][col] != null && board.cellLeftLinkBoxes[row][col].overlaps(board.cellHitBoxes[row+1][col])) {
                        linked = true;
                    }
                } else {
                    linked = true;
                }
            }
        } else if (isBubbleAt(row, col) && row == 10) {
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
        if (isBubbleAt(row, col)) {
            // A cell already at 1 keeps that value; any other value becomes 3 in screenState 18
            // bonusRoundKind 0, and 1 otherwise.
            if (cellStates[index] != 1) {
                if (board.screenState == 18 && board.bonusRoundKind == 0) {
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
                if (board.screenState == 18 && board.bonusRoundKind == 0) {
                    cellStates[target] = 3;
                } else {
                    cellStates[target] = 1;
                }
            }
            if (col < 6 && grid[row][col] == grid[row][col+1]) {
                int target = ((10 - row) * 7) + (col + 1);
                if (board.screenState == 18 && board.bonusRoundKind == 0) {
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
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && col < 6 && grid[row][col] == grid[row-1][col+1]) {
                        int target = ((10 - (row - 1)) * 7) + (col + 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col < 6 && grid[row][col] == grid[row+1][col+1]) {
                        int target = ((10 - (row + 1)) * 7) + (col + 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                }
                if (row % 2 == 0) {
                    if (row > 0 && col > 0 && grid[row][col] == grid[row-1][col-1]) {
                        int target = ((10 - (row - 1)) * 7) + (col - 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && grid[row][col] == grid[row-1][col]) {
                        int target = ((10 - (row - 1)) * 7) + col;
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col > 0 && grid[row][col] == grid[row+1][col-1]) {
                        int target = ((10 - (row + 1)) * 7) + (col - 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    // This rewrites the cell's own state, and unlike the first write it does not
                    // spare a state of 1, so in screenState 18 bonusRoundKind 0 a 1 becomes 3.
                    if (row == 10) {
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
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
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && col < 6 && grid[row][col] == grid[row-1][col+1]) {
                        int target = ((10 - (row - 1)) * 7) + (col + 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col < 6 && grid[row][col] == grid[row+1][col+1]) {
                        int target = ((10 - (row + 1)) * 7) + (col + 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                }
                if (row % 2 != 0) {
                    if (row > 0 && col > 0 && grid[row][col] == grid[row-1][col-1]) {
                        int target = ((10 - (row - 1)) * 7) + (col - 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row > 0 && grid[row][col] == grid[row-1][col]) {
                        int target = ((10 - (row - 1)) * 7) + col;
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && col > 0 && grid[row][col] == grid[row+1][col-1]) {
                        int target = ((10 - (row + 1)) * 7) + (col - 1);
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row < 10 && grid[row][col] == grid[row+1][col]) {
                        int target = ((10 - (row + 1)) * 7) + col;
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
                            cellStates[target] = 3;
                        } else {
                            cellStates[target] = 1;
                        }
                    }
                    if (row == 10) {
                        if (board.screenState == 18 && board.bonusRoundKind == 0) {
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
        cells[0][10 + slot].setX(board.slotX[row][col]);
        cells[0][10 + slot].setY(board.slotY[row][col]);
        cells[0][10 + slot].setTransform(0);
        cells[0][10 + slot].setAnimation(191);
        setCellState(row, col, 3);
    }

    /**
     * Visits every index from 0 to 76 on each call. For each index the drop-wait check runs first;
     * then cells not yet handled get their sprite, score, clear-count and streak updates and are
     * flagged in handledSlots.
     */
    public void updateBoard() {
        for (int index = 0; index < 77; index++) {
            int row;
            int col;

            // dropMode waiting logic
            if (board.screenState == 9 && dropMode == 1 && dropCountdownActive && !dropCancelled) {
                if (cellStates[index] == 0) {
                    // idleTicks is a field, so the count carries over between calls until it
                    // reaches 77 or a drop is cancelled. It grows by one at a time and resets at
                    // exactly 77, so the byte stays in range.
                    idleTicks++;
                }
                if (idleTicks == 77) {
                    turnTicks++;
                    idleTicks = 0;
                    // Clearing dropCountdownActive stops this block from running until it is set
                    // again.
                    dropCountdownActive = false;
                    // turnTicks was just raised, so it is above 0 here. The row step runs in mode
                    // 0 of screenState 9 while rowParity is below 10, and always in mode 2.
                    if (turnTicks > 0 && (mode == 0 && board.screenState == 9 && rowParity < 10 || mode == 2)) {
                        // A tile left in grid row 0 ends the round. stackReachedTop keeps the end
                        // sequence from running twice and also stops state-3 sprites from being
                        // placed further down.
                        if (bottomRowHasTiles() && !stackReachedTop) {
                            stopSounds();
                            stackReachedTop = true;
                            cells[1][0].setAnimation(2);
                            addSlot(7, 30, 0, 0, 0, 0, 0);
                            commandState = 0;
                            board.endRound();
                            board.flushInput(25);
                        } else {
                            if (mode == 2) {
                                advanceRows();
                            } else {
                                advanceRows();
                            }
                            // Mode 0 adds 1 and so swaps the row offset; mode 2 adds 2, keeping
                            // the offset, and only when grid row 2 is empty.
                            if (mode == 0 && board.screenState == 9) {
                                rowParity++;
                            } else if (mode == 2) {
                                if (!secondRowHasTiles()) {
                                    rowParity = (byte) (rowParity + 2);
                                }
                            }
                            // Example: rowParity 7 gives rowLevel 3.
                            rowLevel = rowParity / 2;
                            turnTicks = 0;
                            if (mode == 2) {
                                // Resetting dropMode ends the wait in mode 2, because the block
                                // above needs dropMode 1.
                                dropMode = 0;
                                dropTurnCount = 0;
                            }
                        }
                    }
                }
            }

            // Skips cells the current mode does not act on: states 0 and 3 in screenState 18 bonusRoundKind
            // 0, and state 0 in screenState 9 or in screenState 18 bonusRoundKind 1.
            if (board.screenState == 18 && board.bonusRoundKind == 0 && (cellStates[index] == 3 || cellStates[index] == 0)) {
                row = index / 7;
                col = index % 7;
                continue;
            }
            if ((board.screenState == 9 || board.screenState == 18 && board.bonusRoundKind == 1) && cellStates[index] == 0) {
                row = index / 7;
                col = index % 7;
                continue;
            }

            // Converts the index back to a grid position; for example index 15 gives row 10 - 2 =
            // 8 and col 1.
            row = 10 - (index / 7);
            col = index % 7;

            // Only cells not yet handled go on, and mode 2 also skips cells whose cellMarks2 entry
            // is 1.
            if (mode != 2 && handledSlots[index] == 0 || mode == 2 && handledSlots[index] == 0 && cellMarks2[row][col] != 1) {
                if (board.screenState == 18 && board.bonusRoundKind == 1) {
                    poppedThisTurn = true;
                }
                if (cellStates[index] == 2 && board.screenState == 18 && board.bonusRoundKind != 0) {
                    // In screenState 18 outside bonusRoundKind 0, a state-2 cell costs 100 points, and the
                    // score is clamped so it never drops below 0.
                    board.targetScore -= 100;
                    if (board.targetScore < 0) {
                        board.targetScore = 0;
                    }
                }
                if (cellStates[index] == 1 && board.screenState == 18 && board.bonusRoundKind == 0) {
                    board.targetScore += 500;
                }

                // Tile values 13, 14, 16 to 19 and 21 to 23 are not counted. Any other state-1
                // cell adds one to popsThisTurn in screenState 9 and resets it to 0 in any other
                // mode.
                if (cellStates[index] == 1 && grid[row][col] != 16 && grid[row][col] != 17 && grid[row][col] != 18 && grid[row][col] != 19 && grid[row][col] != 22 && grid[row][col] != 23 && grid[row][col] != 21 && grid[row][col] != 13 && grid[row][col] != 14) {
                    if (board.screenState == 9) {
                        board.popsThisTurn++;
                    } else {
                        board.popsThisTurn = 0;
                    }
                }

                // Cells with value 10 are never moved or given a new state. Otherwise state 1
                // becomes 2, and anything else becomes 3 unless stackReachedTop is set.
                if (cellStates[index] == 1 && grid[row][col] != 10) {
                    cells[0][10 + index].setX(board.slotX[row][col]);
                    cells[0][10 + index].setY(board.slotY[row][col]);
                    cells[0][10 + index].setTransform(0);
                    setCellState(row, col, 2);
                } else if (!stackReachedTop && grid[row][col] != 10) {
                    cells[0][10 + index].setX(board.slotX[row][col]);
                    cells[0][10 + index].setY(board.slotY[row][col]);
                    cells[0][10 + index].setTransform(0);
                    setCellState(row, col, 3);
                }

                if (grid[row][col] == 11) {
                    if (grid[row][col] != -1) {
                        // Value 11 uses the second sprite layer cells[1] rather than cells[0].
                        cells[1][10 + index].setX(board.slotX[row][col]);
                        cells[1][10 + index].setY(board.slotY[row][col]);
                        cells[1][10 + index].setTransform(0);
                        cells[1][10 + index].setAnimation(0);
                    }
                } else if (grid[row][col] == 13) {
                    // The frame depends on lastShot: lastShot 2 gives frame 194, and its initial
                    // -1 gives 191.
                    cells[0][10 + index].setAnimation(192 + lastShot);
                } else if (grid[row][col] == 15) {
                    cells[0][10 + index].setAnimation(157);
                } else if (grid[row][col] == 14) {
                    cells[0][10 + index].setAnimation(200 + lastShot);
                } else if (grid[row][col] == 16 || grid[row][col] == 17 || grid[row][col] == 18 || grid[row][col] == 19 || grid[row][col] == 23 || grid[row][col] == 21 || grid[row][col] == 22) {
                    // Each value maps to its own frame, so 16 gives 183, 21 gives 188 and 23 gives
                    // 190. Value 20 is not in this list and falls through to frame 168 below.
                    cells[0][10 + index].setAnimation(183 + (grid[row][col] - 16));
                    if (mode == 2) {
                        clusterGrid[row][col] = 50;
                        cellMarks2[row][col] = 0;
                    }
                } else if (grid[row][col] == 4) {
                    cells[0][10 + index].setAnimation(25);
                } else if (grid[row][col] != -1 && grid[row][col] != 10) {
                    cells[0][10 + index].setAnimation(168);
                }

                handledSlots[index] = 1;

                // Handling any cell other than value 13 during a drop cancels the wait: dropCancelled
                // blocks the countdown at the top of the loop, and the tick counters start over.
                if (dropMode == 1 && grid[row][col] != 13) {
                    dropCancelled = true;
                    dropCountdownActive = false;
                    turnTicks = 0;
                    idleTicks = 0;
                }

                // turnCostCharged limits this to once until it is cleared, and the charge of 2 shots
                // applies only in screenState 9.
                if (shotStage == 7 && !turnCostCharged && currentPiece != 15 && currentPiece != 12) {
                    if (board.screenState == 9) {
                        board.timeLeft -= 2;
                    }
                    turnCostCharged = true;
                }

                // streakRaisedThisTurn lets the streak rise by at most one until it is set back to 0, and
                // values 10 and 4 never count. multiplier takes the result of larger() on the old
                // best and the new streak.
                if (board.screenState == 9 && mode != 1 && streakRaisedThisTurn == 0 && grid[row][col] != 10 && grid[row][col] != 4) {
                    board.comboStreak++;
                    board.multiplier = larger(board.multiplier, board.comboStreak);
                    streakRaisedThisTurn = 1;
                }
            }
        }
    }

    /*
     * Loads a level layout from a packed resource into parallel per-cell tables indexed [row][column],
     * with 7 columns read into 11-slot rows, and then drives play on them. movePiece advances a piece
     * one row on (to row + 1) onto a free neighbouring cell. shufflePieceColors shuffles which piece type
     * stands for which. A separate pool of 512 eight-int command records is handed out and returned
     * through a ring of free indices. loadBoard or loadLevel must run first, because they allocate the
     * grid, cellState, incomingSlide and board.cellHitBoxes tables the other methods read, and initSlots must
     * run before any slot call.
     */
  
    /**
     * Tries two candidate cells in row sourceRow+1 in a fixed order and takes the first that
     * passes every test. A cell passes if incomingSlide still shows -1, board.cellHitBoxes holds a HitBox
     * there, its cellState is neither 2 nor 3, and the source's HitBox does not overlap it. On
     * success the source is vacated and its old type kept in slidingPieceType. If neither candidate
     * passes, nothing changes.
     */
    public void movePiece(int sourceRow, int sourceCol, int offset)
    {
    		// Blocked types and row 10 return at once; row 10 has no row sourceRow+1 inside
    		// the 11-row tables.
    		if (grid[sourceRow][sourceCol] == -1|| grid[sourceRow][sourceCol] == 9 || grid[sourceRow][sourceCol] == 4 || grid[sourceRow][sourceCol] == 15 || sourceRow ==10)
    		return;
    		
        // target positions are packed as (column << 16) | row
        if(rowParity % 2 == 0){
            
            if(sourceRow % 2 == 0)
            {
            	// The sourceCol != 0 test comes first so that column -1 is never indexed. The first
            	// candidate is tested against the source's cellLeftLinkBoxes, the second against
            	// cellRightLinkBoxes.
            	if(sourceCol != 0 && incomingSlide[sourceRow+1][sourceCol-1] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol-1] != null && cellState[sourceRow+1][sourceCol-1] != 2 && cellState[sourceRow+1][sourceCol-1] != 3 && ! board.cellLeftLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol-1]))
                {
                    // The move is committed only after every test passes; the sprite at 10+offset
                    // plays animation 59 plus the type for the first candidate, or 83 plus the
                    // type for the second.
                    setCellState(sourceRow, sourceCol, 1);
                	
                    cellValues[sourceRow][sourceCol] = -1;
                    
                    cells[0][10+offset].setAnimation(59+grid[sourceRow][sourceCol]);
                	slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                    
                    
                    // Example: sourceRow 2, sourceCol 3 gives ((2)<<16)|3 = 131075, which decodes to row
                    // 3, column 2.
                    slideTarget[sourceRow][sourceCol]=(((sourceCol-1)<<16)|(sourceRow+1));
                	// Marking the target as 1 stops a later movePiece call in the same pass from
                	// choosing the same cell.
                	incomingSlide[sourceRow+1][sourceCol-1] = 1;
                	// The type is copied to slidingPieceType before being cleared, so the piece's type
                	// survives the move.
                	grid[sourceRow][sourceCol] = -1;
                }
            	else if(incomingSlide[sourceRow+1][sourceCol] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol] != null && cellState[sourceRow+1][sourceCol] != 2 && cellState[sourceRow+1][sourceCol] != 3 && ! board.cellRightLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol]))
                {
                    cellValues[sourceRow][sourceCol] = -1;
                    setCellState(sourceRow, sourceCol, 1 );
                    
                    cells[0][10+offset].setAnimation(83+grid[sourceRow][sourceCol]);
                	slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                    
                    
                    slideTarget[sourceRow][sourceCol]=((sourceCol<<16)|(sourceRow+1));
                	incomingSlide[sourceRow+1][sourceCol]=1;
                	grid[sourceRow][sourceCol] = -1;
                }
            }
            else if(sourceRow % 2 != 0)
            {
            	// Odd row under even parity uses the same column, then column+1.
            	if(incomingSlide[sourceRow+1][sourceCol] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol] != null && cellState[sourceRow+1][sourceCol] != 2 &&  cellState[sourceRow+1][sourceCol] != 3 && ! board.cellLeftLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol]))
                {
                    cellValues[sourceRow][sourceCol] = -1;
                    setCellState(sourceRow, sourceCol, 1);
                    
                    cells[0][10+offset].setAnimation(59+grid[sourceRow][sourceCol]);
                	slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                    
                    slideTarget[sourceRow][sourceCol]=((sourceCol<<16)|(sourceRow+1));
                    incomingSlide[sourceRow+1][sourceCol]=1;
                	grid[sourceRow][sourceCol] = -1;
                }
            	else if(incomingSlide[sourceRow+1][sourceCol+1] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol+1] != null && sourceCol != 6 && cellState[sourceRow+1][sourceCol+1] != 2 && cellState[sourceRow+1][sourceCol+1] != 3 && ! board.cellRightLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol+1]))
                {
            		// sourceCol 6 is the last column, so the column+1 candidate is refused there even
            		// if its table entries look free.
            		cellValues[sourceRow][sourceCol] = -1;
                	setCellState(sourceRow, sourceCol, 1);
                   
                    cells[0][10+offset].setAnimation(83+grid[sourceRow][sourceCol]);
                	slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                	
                    
                    // Shift binds tighter than |, so this packs the same way as the others: sourceRow
                    // 3, sourceCol 2 gives (3<<16)|4 = 196612.
                    slideTarget[sourceRow][sourceCol]=((sourceCol+1)<<16|(sourceRow+1));
                	incomingSlide[sourceRow+1][sourceCol+1]=1;
                    grid[sourceRow][sourceCol] = -1;
                }
            }
        }
        else 
        {
            // With odd rowParity the roles swap: odd rows try column-1 and then the same column.
            if(sourceRow % 2 != 0)
            {
            	if(sourceCol != 0 && incomingSlide[sourceRow+1][sourceCol-1] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol-1] != null && cellState[sourceRow+1][sourceCol-1] != 2 && cellState[sourceRow+1][sourceCol-1] != 3 && ! board.cellLeftLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol-1]))
                {
                    cellValues[sourceRow][sourceCol] = -1;
                    setCellState(sourceRow, sourceCol, 1);
                    
                    cells[0][10+offset].setAnimation(59+grid[sourceRow][sourceCol]);
                	slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                    
                    
                    slideTarget[sourceRow][sourceCol]=(((sourceCol-1)<<16)|(sourceRow+1));
                	incomingSlide[sourceRow+1][sourceCol-1]=1;
                	grid[sourceRow][sourceCol] = -1;
                }
            	else if(incomingSlide[sourceRow+1][sourceCol] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol] != null && cellState[sourceRow+1][sourceCol] != 2 && cellState[sourceRow+1][sourceCol] != 3 && ! board.cellRightLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol]))
                {
                    cellValues[sourceRow][sourceCol] = -1;
                    setCellState(sourceRow, sourceCol, 1);
                                        
                    cells[0][10+offset].setAnimation(83+grid[sourceRow][sourceCol]);
                	slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                    
                    
                    slideTarget[sourceRow][sourceCol]=((sourceCol<<16)|(sourceRow+1));
                	incomingSlide[sourceRow+1][sourceCol]=1;
                	grid[sourceRow][sourceCol] = -1;
                }
            }
            else if(sourceRow % 2 == 0)
            {
            	// Even rows under odd parity try the same column, then column+1.
            	if(incomingSlide[sourceRow+1][sourceCol] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol] != null && cellState[sourceRow+1][sourceCol] != 2 && cellState[sourceRow+1][sourceCol] != 3 && ! board.cellLeftLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol]))
                {
                    cellValues[sourceRow][sourceCol] = -1;
                    setCellState(sourceRow, sourceCol, 1 );
                    
                    cells[0][10+offset].setAnimation(59+grid[sourceRow][sourceCol] );
                    slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                    
                    slideTarget[sourceRow][sourceCol]=((sourceCol<<16)|(sourceRow+1));
                    incomingSlide[sourceRow+1][sourceCol]=1;
                    grid[sourceRow][sourceCol] = -1;
                }
            	else if(incomingSlide[sourceRow+1][sourceCol+1] == -1 && board.cellHitBoxes[sourceRow+1][sourceCol+1] != null && sourceCol != 6 && cellState[sourceRow+1][sourceCol+1] != 2 && cellState[sourceRow+1][sourceCol+1] != 3 && ! board.cellRightLinkBoxes[sourceRow][sourceCol].overlaps(board.cellHitBoxes[sourceRow+1][sourceCol+1]))
                {
            		cellValues[sourceRow][sourceCol] = -1;
            		setCellState(sourceRow, sourceCol, 1);             	
                            
            		cells[0][10+offset].setAnimation(83+grid[sourceRow][sourceCol]);
                	slidingPieceType[sourceRow][sourceCol]=grid[sourceRow][sourceCol];
                	                	
                	// Example: sourceRow 4, sourceCol 5 packs as (6<<16)|5 = 393221.
                	slideTarget[sourceRow][sourceCol]=((sourceCol+1)<<16|(sourceRow+1));
                	incomingSlide[sourceRow+1][sourceCol+1]=1;
                    grid[sourceRow][sourceCol] = -1;
                }
            }
        }
        
	}
	    

		
		/**
		 * Example: min 2, max 5 gives a span of 4; nextInt() % 4 lies in -3..3, its absolute value
		 * in 0..3, and the result in 2..5. The code needs max >= min, because a span of zero
		 * divides by zero.
		 */
		public int randomInRange(int min, int max)
		 {
			return Math.abs(random.nextInt() % (max + 1 - min)) + min;
		 }
		
		public int larger(int num1, int num2)
	    {
	        return Math.max(num1, num2);
	    }
		
		 /**
		  * Picks a colour resource from one of two id bases by board.bonusRoundKind, offset by
		  * board.themeVariant. It then reads a count byte followed by that many rows of seven values
		  * into bonusGrid.
		  */
		 public void loadBonusBoard()
		    {
		        if (board.bonusRoundKind == 0)
		        {
		        	BaseScreen.readBuffer = ResourceLoader.load(0xd400 +  board.themeVariant);
		        }
		        else
		            BaseScreen.readBuffer = ResourceLoader.load(0xd800 +  board.themeVariant);
		        // The reader works from readPos, so it is reset to the start of the newly
		        // loaded data.
		        BaseScreen.readPos = 0;
		        byte rowCount =  BaseScreen.readByte();
		        bonusGrid = new int[rowCount][];
		        for(int rowIndex = 0; rowIndex<rowCount; ++rowIndex){
		        	// Rows are 11 wide to match the other tables, but only the first 7 entries are
		        	// read; the rest stay 0.
		        	bonusGrid[rowIndex] = new int[11];
		        	for(int colIndex = 0; colIndex <7; ++colIndex){
		        		bonusGrid[rowIndex][colIndex]  = BaseScreen.readInt();
		        	}
		        }
		    }

    

    /**
     * Puts every index back into the ring and zeroes each record's first field, which is how
     * releaseSlot marks a record as unused.
     */
    void resetSlots() {
        queueHead = 0;
        queueTail = 0;
        for(int i=0; i<512; i++) {
            freeSlots[i] = i;
            scriptCommands[i][0] = 0;
        }
    }
    
    /**
     * Takes the next free index from the ring and fills that record. When the check fails, the
     * request is dropped without notice.
     */
    void addSlot(int commandType, int duration, int drawX, int drawY, int height, int subimage, int spriteIndex) {
        if(queueHead < queueTail+512) {
            // queueHead only grows; the modulo turns it into a ring position.
            int index = freeSlots[queueHead++%512];
            int[] command = scriptCommands[index];
            command[0] = commandType;
            command[1] = duration;
            command[2] = drawX;
            command[3] = drawY;
            command[4] = height;
            command[5] = subimage;
            command[6] = spriteIndex;
            command[7] = 0;
        }        
    }
    
    /**
     * Zeroes the record's first field and returns its index at the tail, so addSlot can hand it
     * out again.
     */
    void releaseSlot(int index) {
        scriptCommands[index][0] = 0;
        freeSlots[queueTail++%512] = index;
    }
    
    /**
     * Allocates the pool and fills the ring with 0..511 in order; the other slot methods index
     * these arrays.
     */
    void initSlots() {
        scriptCommands = new int[512][8];
        freeSlots = new int[512];
        queueHead = 0;
        queueTail = 0;
        for(int i=0; i<512; i++) {
            freeSlots[i] = i;
        }
    }
    
    
   	/**
   	 * Reads the fixed board resource: a row-count byte, then 7 values per row. It sets up
   	 * all per-cell tables and board's HitBox tables, with each cell starting with no sliding piece,
   	 * slide target or incoming slide.
   	 */
   	public void loadBoard()
   	{
   			BaseScreen.readBuffer = ResourceLoader.load(0xe000);
   		    BaseScreen.readPos = 0;
   		    int rowCount = BaseScreen.readByte();
   		    grid = new int[rowCount][];
   		    savedGrid = new int[rowCount][];
   		    cellFlags2 = new int[rowCount][];
   		    matchCounts = new int[rowCount][];
   		    slidingPieceType = new int[rowCount][];
   		    slideTarget = new int[rowCount][];
   		    incomingSlide = new int[rowCount][];
   		    cellState = new int[rowCount][];
   		    cellMarks2 = new int[rowCount][];
   		    cellValues = new int[rowCount][];
   		    board.slotX = new int[rowCount][];
   		    board.slotY = new int[rowCount][];
   		    board.cellHitBoxes = new HitBox[rowCount][];
   		    board.cellLeftLinkBoxes = new HitBox[rowCount][];
   		    board.cellMiddleBoxes = new HitBox[rowCount][];
   		    board.cellRightLinkBoxes = new HitBox[rowCount][];
   		        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
   		            grid[rowIndex] = new int[11];
   		            cellFlags2[rowIndex] = new int[11];
   		            matchCounts[rowIndex] = new int[11];
   		            slidingPieceType[rowIndex] = new int[11];
   		            slideTarget[rowIndex] = new int[11];
   		            incomingSlide[rowIndex] = new int[11];
   		            cellState[rowIndex] = new int[11];
   		            cellMarks2[rowIndex] = new int[11];
   		            cellValues[rowIndex] = new int[11];
   		            board.slotX[rowIndex] = new int[11];
   		            board.slotY[rowIndex] = new int[11];
   		            board.cellHitBoxes[rowIndex] = new HitBox[11];
   		            board.cellLeftLinkBoxes[rowIndex] = new HitBox[11];
   		            board.cellMiddleBoxes[rowIndex] = new HitBox[11];
   		            board.cellRightLinkBoxes[rowIndex] = new HitBox[11];
   		            int colIndex=0;
   		            do {
   		                grid[rowIndex][colIndex] = BaseScreen.readInt();
   		                // Types -1, 9, 13, 10, 11, 14 and 4 are not counted as pieces.
   		                if (grid[rowIndex][colIndex] != -1 && grid[rowIndex][colIndex] != 9 && grid[rowIndex][colIndex] != 13 && grid[rowIndex][colIndex] != 10 && grid[rowIndex][colIndex] != 11 && grid[rowIndex][colIndex] != 14 && grid[rowIndex][colIndex] != 4) {
   		                    ++pieceCount;
   		                }
   		                
   		                slidingPieceType[rowIndex][colIndex] = -1;
   		                
   		             clusterGrid[rowIndex][colIndex] = -1;
   		                slideTarget[rowIndex][colIndex] = -1;
   		                incomingSlide[rowIndex][colIndex] = -1;
   		             matchCounts[rowIndex][colIndex] = 0;
   		                cellValues[rowIndex][colIndex] = grid[rowIndex][colIndex];
   		                cellFlags2[rowIndex][colIndex] = -1;
   		                if (grid[rowIndex][colIndex] != -1) {
   		                    // Occupied cells get state 0 and empty ones -1.
   		                    setCellState(rowIndex, colIndex, 0);
   		                } else {
   		                    setCellState(rowIndex, colIndex,-1);
   		                }
   		                
   		              // cellMarks2 is 1 exactly when setCellState has left the cell's state at 0.
   		              if ( cellState[rowIndex][colIndex] == 0) {
   		            	cellMarks2[rowIndex][colIndex] = 1;
   		            } else {
   		            	cellMarks2[rowIndex][colIndex] = -1;
   		            }
   		            // Runs once per cell, so the type tables end up all -1 before shufflePieceColors
   		            // runs.
   		            for (int typeIndex = 0; typeIndex < shuffledTypes.length; ++typeIndex) {
   		                shuffledTypes[typeIndex] = -1;
   		                presentTypes[typeIndex] = -1;
   		            }
   		              ++colIndex; }
   		            while (colIndex < 7);
   		        }
   	}
   	/**
   	 * Like loadBoard, but the resource is chosen by mode (classicLevel or puzzleIndex). It also allocates
   	 * savedGrid rows and then derives the reserve.
   	 */
   	public void loadLevel()
   	{
   		if (mode == 0) {
   			BaseScreen.readBuffer = ResourceLoader.load(2048 + classicLevel);
   		} else {
   			BaseScreen.readBuffer = ResourceLoader.load(0xdc00 + puzzleIndex);
   		}
   		    BaseScreen.readPos = 0;
   		    int rowCount = BaseScreen.readByte();
   		    grid = new int[rowCount][];
   		    savedGrid = new int[rowCount][];
   		    cellFlags2 = new int[rowCount][];
   		    matchCounts = new int[rowCount][];
   		    slidingPieceType = new int[rowCount][];
   		    slideTarget = new int[rowCount][];
   		    incomingSlide = new int[rowCount][];
   		    cellState = new int[rowCount][];
   		    cellValues = new int[rowCount][];
   		    board.slotX = new int[rowCount][];
   		    board.slotY = new int[rowCount][];
   		    board.cellHitBoxes = new HitBox[rowCount][];
   		    board.cellLeftLinkBoxes = new HitBox[rowCount][];
   		    board.cellMiddleBoxes = new HitBox[rowCount][];
   		    board.cellRightLinkBoxes = new HitBox[rowCount][];
   		        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
   		            grid[rowIndex] = new int[11];
   		            savedGrid[rowIndex] = new int[11];
   		            cellFlags2[rowIndex] = new int[11];
   		            matchCounts[rowIndex] = new int[11];
   		            slidingPieceType[rowIndex] = new int[11];
   		            slideTarget[rowIndex] = new int[11];
   		            incomingSlide[rowIndex] = new int[11];
   		            cellState[rowIndex] = new int[11];
   		            cellValues[rowIndex] = new int[11];
   		            board.slotX[rowIndex] = new int[11];
   		            board.slotY[rowIndex] = new int[11];
   		            board.cellHitBoxes[rowIndex] = new HitBox[11];
   		            board.cellLeftLinkBoxes[rowIndex] = new HitBox[11];
   		            board.cellMiddleBoxes[rowIndex] = new HitBox[11];
   		            board.cellRightLinkBoxes[rowIndex] = new HitBox[11];
   		            int colIndex=0;
   		            do {
   		                grid[rowIndex][colIndex] = BaseScreen.readInt();
   		                // This count does include type 4, unlike the one in loadBoard.
   		                if (grid[rowIndex][colIndex] != -1 && grid[rowIndex][colIndex] != 9 && grid[rowIndex][colIndex] != 13 && grid[rowIndex][colIndex] != 10 && grid[rowIndex][colIndex] != 11 && grid[rowIndex][colIndex] != 14) {
   		                    ++pieceCount;
   		                }
   		                
   		                slidingPieceType[rowIndex][colIndex] = -1;
   		                
   		             slideTarget[rowIndex][colIndex] = -1;
   		                incomingSlide[rowIndex][colIndex] = -1;
   		             matchCounts[rowIndex][colIndex] = 0;
   		                cellValues[rowIndex][colIndex] = grid[rowIndex][colIndex];
   		                cellFlags2[rowIndex][colIndex] = -1;
   		                if (grid[rowIndex][colIndex] != -1) {
   		                    setCellState(rowIndex, colIndex, 0);
   		                } else {
   		                    setCellState(rowIndex, colIndex,-1);
   		                }
   		              ++colIndex; }
   		            while (colIndex < 7);
   		        }

   		    // the board holds 77 cells; the empty ones form the reserve
   		    reserveCount = (byte)(77 - pieceCount);
	            
	            // Example: 50 pieces give a reserveCount of 27 and a timeLeft of 54. Because
	            // pieceCount is only incremented, it must be zero before the call.
	            board.timeLeft = reserveCount*2;

   		    for (int typeIndex = 0; typeIndex < shuffledTypes.length; ++typeIndex) {
   		        shuffledTypes[typeIndex] = -1;
   		        presentTypes[typeIndex] = -1;
   		    }
   	}
   	/**
   	 * Gathers the piece types on the board into a list, shuffles a copy, and rewrites every piece
   	 * so that each old type becomes its shuffled partner. Each rewritten cell then plays animation
   	 * 156. Types in the skip list keep their values.
   	 */
   	public void shufflePieceColors()
   	{
   		 for (int rowIndex = 0; rowIndex < 11; ++rowIndex) {
   		     for (int colIndex = 0; colIndex < 7; ++colIndex) {
   		         // A type value indexes shuffledTypes directly, so it must be smaller than that
   		         // array's length.
   		         if (grid[rowIndex][colIndex] != -1 && grid[rowIndex][colIndex] != 9 && grid[rowIndex][colIndex] != 10 && grid[rowIndex][colIndex] != 11 && grid[rowIndex][colIndex] != 13 && grid[rowIndex][colIndex] != 16 && grid[rowIndex][colIndex] != 17 && grid[rowIndex][colIndex] != 18 && grid[rowIndex][colIndex] != 19 && grid[rowIndex][colIndex] != 22 && grid[rowIndex][colIndex] != 21 && grid[rowIndex][colIndex] != 23 && grid[rowIndex][colIndex] != 13 && grid[rowIndex][colIndex] != 14 && grid[rowIndex][colIndex] != 4 && shuffledTypes[grid[rowIndex][colIndex]] == -1) {
   		             shuffledTypes[grid[rowIndex][colIndex]] = 1;
   		         }
   		     }
   		 }


   		 // Compacts in place: presentTypeCount never exceeds pieceType, so writes land only on entries already
   		 // read. Example: used types {0,2,5} give presentTypes and shuffledTypes of [0,2,5] and a
   		 // presentTypeCount of 3. This relies on presentTypeCount being 0 on entry.
   		 for (int pieceType = 0; pieceType < shuffledTypes.length; ++pieceType) {
   		     if (shuffledTypes[pieceType] != -1) {
   		    	 presentTypes[presentTypeCount] = pieceType;
   		    	 shuffledTypes[presentTypeCount] = pieceType;
   		         ++presentTypeCount;
   		     }
   		 }
   		 
   		 // Only the first presentTypeCount entries of shuffledTypes are permuted; presentTypes keeps the
   		 // original order.
   		 shuffleOrder(presentTypeCount);
   		 
   		 // replace each piece type by its shuffled counterpart
   		 for (int rowIndex = 0; rowIndex < 11; ++rowIndex) {
   		     for (int colIndex = 0; colIndex < 7; ++colIndex) {
   		           if (grid[rowIndex][colIndex] == -1||grid[rowIndex][colIndex] == 9||grid[rowIndex][colIndex] == 10||grid[rowIndex][colIndex] == 11||grid[rowIndex][colIndex]==13||grid[rowIndex][colIndex]==16
   		        		   ||grid[rowIndex][colIndex]==17||grid[rowIndex][colIndex]==18||grid[rowIndex][colIndex]==19||grid[rowIndex][colIndex]==22
   		        		   ||grid[rowIndex][colIndex]==21||grid[rowIndex][colIndex]==23||grid[rowIndex][colIndex]==13||grid[rowIndex][colIndex]==14||grid[rowIndex][colIndex]==4)
      		        	   continue;
   		           // Linear search for the type's position. Example: after a shuffle to [5,0,2],
   		           // type 0 becomes 5, 2 becomes 0 and 5 becomes 2.
   		           int k=0;
   		           while(k< presentTypeCount){
   		         		if(grid[rowIndex][colIndex] == presentTypes[k])
   	            		{
   		         			grid[rowIndex][colIndex]=shuffledTypes[k];
   		         			break;
   	            		}
   	            		++k;
   	            	}
   		           
   	            	// The index reverses the row order: row 10, column 0 maps to 10, and row
   	            	// 0, column 6 maps to 10+70+6 = 86.
   	            	cells[0][10 +((10-rowIndex)*7+colIndex)].setAnimation(156);
   		     }
   		 }
   	}
   	/**
   	 * Swaps each of the first number entries of shuffledTypes with a randomly chosen one, using a
   	 * freshly created Random. When number is 0 the loop does not run.
   	 */
   	public void shuffleOrder(int number)
   	{
   		Random randomGenerator = new Random();
   		for (int i = 0; i <number; ++i) {
            int swapIndex = randomGenerator.nextInt(number);

            int tempColumnHeight = shuffledTypes[i];
            shuffledTypes[i] = shuffledTypes[swapIndex];
            shuffledTypes[swapIndex] = tempColumnHeight;
        }
   	}

    /*
     * Runs the per-frame script that animates board cells and shows end-of-round messages, and loads
     * localized strings, fonts, language codes and URLs from bundled resources. runScript walks a
     * fixed table of command rows and chains them: when a cell animation row (types 3 and 4) ends, it
     * may queue a type-7 row with addSlot; at frame 6 that row queues one message row (types 8 to 12),
     * picked by the stackReachedTop, zoneComplete, endingStarted, bonusTimeUp and isBonusReady flags. Message rows
     * count frames and then change bonusGamePhase, screenState, timers or saved progress. loadLanguages
     * must run before loadDemoMessage and loadFonts because both index languageCodes, and loadText
     * sets the language that runScript and loadFonts test.
     */
	/**
	 * Values for commandState, also stored in bonusTimerTicks and bonusGamePhase; PLAY_NEW_MATCH means a
	 * type-7 row has not yet queued its message row, and runScript switches to PLAY_DISAPPEAR once
	 * it has.
	 */
	protected static final byte PLAY_NEW_MATCH = 0;
	protected static final byte PLAY_DISAPPEAR = 1;
	protected static final byte PLAY_FALL = 2;

	

  


	// Runs the active script commands; [0] is the command type, [1] its duration,
	// [2] and [3] a position or variant, [6] a cell index or a frame counter.
	public void runScript()
	{
		// All 512 rows are visited on every call in index order, so a row added with addSlot
		// during this pass may run in the same frame if it lands at a higher index.
		for ( int commandIndex = 0; commandIndex < 512; commandIndex++)
		{
			int[] command = scriptCommands[ commandIndex ];
			if (command[0] == 0) continue;
			
			switch (command[0])
			{
			// Plays cells[1][command[6]] at (command[2], command[3]); unlike type 7 it paints whatever screenState
			// is, and frees its slot once update reports the end.
			case 2:
				if (cells[1][command[6]].update(tickMillis))
				{
					cells[1][command[6]].setX(command[2]);
					cells[1][command[6]].setY(command[3]);
					cells[1][command[6]].setTransform(0);
					cells[1][command[6]].draw(graphics);
				}
				else
				{
					releaseSlot(commandIndex);
				}
				break;
			case 3:
			{
				// The counter line moves up 10 pixels once popsLastTurn exceeds 9; for example an
				// offset of 12 draws at x 239, y 67.
				int y = 77;
				
				if(board.popsLastTurn > 9)
				{
					y = 67;
				}
			
				if(popupSprite.update(tickMillis))
				{
					popupSprite.setX(command[2]);
					popupSprite.setY(command[3]);
					popupSprite.setTransform(0);
					if(board.screenState == 9 || board.screenState == 18)
					{
						popupSprite.draw(graphics);
					}
				}
				else
				{
					// The end of the animation lets the board advance and spawn again;
					// popupAnimationDone is set true here, so the popupAnimationDone tests below always
					// hold in this branch.
					popupAnimationDone = true;
					canAdvance = true;
					canSpawn = true;
					releaseSlot(commandIndex);
					
					// Outside mode 2, a cleared board that has met an active goal starts the
					// ending once; endingStarted stops a second type-7 row from being queued.
					if(mode != 2 && isBoardCleared() && board.scoreCaughtUp && board.currentScore == board.targetScore && !endingStarted && popupAnimationDone)
					{
						endingStarted = true;
						cells[1][0].setAnimation(2);
						addSlot(7, 30, 0, 0, 0, 0, 0);
						commandState = PLAY_NEW_MATCH;
					}
					
					if(mode == 2 && cycleState == 1 && popupAnimationDone)
					{
						zoneComplete = true;
						cells[1][0].setAnimation(2);
						commandState = PLAY_NEW_MATCH;
						addSlot(7, 30, 0, 0, 0, 0, 0);
					}
				}
				// The counter is drawn only while popupSprite shows frames 0 to 9, and only on
				// screenState 9 or 18.
				if(popupSprite.getFrame() >= 0 && popupSprite.getFrame() <= 9 && (board.screenState == 9 || board.screenState == 18))
				{
					board.numberFont.drawFrame(graphics, 227 + board.popsLastTurn, y, 98, 0);
				}
				
				// This test runs on every call that sees frame 1, so playSound(7) repeats for as
				// long as that frame is shown.
				if(popupSprite.getFrame() == 1)
				{
					playSound(7);
				}
				break;
			}
			case 4:
				// Works like type 3, except it draws no counter and plays sound 7 on frame 7 while
				// the animation runs.
				if (popupSprite.update(tickMillis))
				{
					popupSprite.setX(command[2]);
					popupSprite.setY(command[3]);
					popupSprite.setTransform(0);
					if( board.screenState == 9 || board.screenState == 18)
					{
					  popupSprite.draw(graphics);
					}
					if(popupSprite.getFrame() == 7)
					{
						playSound(7);
					}
				}
				else
				{
					popupAnimationDone = true;
					canAdvance = true;
					canSpawn = true;
					releaseSlot( commandIndex );
					
					if((mode == 0 || mode == 1))
					{
						// showingStreak is cleared first, so the showingStreak == false test on the next
						// line always passes.
						showingStreak = false;
						if(mode != 2 && isBoardCleared() && board.scoreCaughtUp && board.currentScore == board.targetScore && !endingStarted && !showingClearCount && showingStreak == false)
						{
							endingStarted = true;
							cells[1][0].setAnimation(2);
							addSlot(7, 30, 0, 0, 0, 0, 0);
							commandState = 0;
						}
						else if(mode == 0 && GameConstants.levelTargets[ classicLevel ] != -1 && !isBonusReady && board.score >= GameConstants.levelTargets[ classicLevel ] && popupAnimationDone)
						{
							isBonusReady = true;
							isSkipped = true;
						}
						if(board.screenState == 9 && !endingStarted && isBonusReady && !bonusRoundOver && popupAnimationDone)
						{
							cells[1][0].setAnimation(2);
							addSlot(7, 0, 0, 0, 0, 0, 0);
							commandState = PLAY_NEW_MATCH;
						}
					}

					if (mode == 2)
					{
						showingStreak = false;
						if(cycleState == 1 && popupAnimationDone)
						{
							zoneComplete = true;
							cells[1][0].setAnimation(2);
							commandState = PLAY_NEW_MATCH;
							addSlot(7, 30, 0, 0, 0, 0, 0);
						}
					}
				}
				break;
			case 7:
				// When this animation ends, cells[1][0] switches to animation 3 and spawning is
				// allowed again.
				if(cells[1][command[6]].update(tickMillis))
				{
					cells[1][command[6]].setX(command[2]);
					cells[1][command[6]].setY(command[3]);
					cells[1][command[6]].setTransform(0);
					if(board.screenState == 9 || board.screenState == 18)
					{
						cells[1][command[6]].draw(graphics);
					}
				}
				else
				{
					cells[1][0].setAnimation(3);
					canSpawn = true;
					releaseSlot(commandIndex);
				}
				
				// At frame 6 exactly one message row is queued, by priority stackReachedTop, zoneComplete,
				// endingStarted, bonusTimeUp, isBonusReady; commandState then becomes PLAY_DISAPPEAR
				// so later frames queue nothing, even when no flag was set.
				if(commandState == PLAY_NEW_MATCH && cells[1][command[6]].getFrame() == 6)
				{
					if( stackReachedTop)
					{
						if(board.screenState == 9)
							addSlot(12, 30, 0, 0, 0, 0, 0);
						else if(board.screenState == 18 && board.bonusRoundKind == 1)
							addSlot(12, 30, randomInRange(0, 2), 0, 0, 0, 0);
					}
					else if( zoneComplete)
					{
						addSlot(11, 30, 0, 0, 0, 0, 0);
					}
					else if(endingStarted)
				   	{
						if(board.screenState == 9)
							addSlot(10, 30, 0, 0, 0, 0, 0);
						else if(board.screenState == 18 && board.bonusRoundKind == 0)
							addSlot(10, 30, randomInRange(0, 5), 0, 0, 0, 0);
					}
					else if(bonusTimeUp)
					{
					   	addSlot(9, 30, 0, 0, 0, 0, 0);
					}
					else if(isBonusReady)
				   	{
						addSlot(8, 30, 0, 0, 0, 0, 0);
				   	}
					commandState = PLAY_DISAPPEAR;
				}
				break;
			case 8:
				// command[6] counts frames; the row draws while command[6] is at most command[1]. If command[6] starts at
				// 0 with a duration of 30, the text shows for 31 frames before the else branch
				// runs.
				if(command[6] <= command[1])
				{
					if(board.screenState == 9)
					{
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							// For the four languages loaded as hexadecimal codes, drawBitmapText gets
							// 100 as its last argument instead of 1.
							board.drawBitmapText(graphics, getString(183), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 100);
							board.drawBitmapText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 100);
						}
						else
						{
							board.drawBitmapText(graphics, getString(183), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
							board.drawBitmapText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 1);
						}
					}

					command[6]++;
				}
				else
				{
					// After the message, bonusTimerTicks and bonusGamePhase change, board.timeLeft is set to 154
					// and held keys are released.
					bonusTimerTicks = PLAY_NEW_MATCH;
					board.timeLeft = 154;
					bonusGamePhase = PLAY_DISAPPEAR;
					stopSounds();
					releaseSlot(commandIndex);
				}
				break;
			case 9:
				if(command[6] <= command[1])
				{
					// This message draws only on screenState 18, with the target value appended to
					// string 186; its end sets a 55 timer and moves bonusGamePhase to PLAY_FALL.
					if(board.screenState == 18)
					{
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							board.drawBitmapText(graphics, getString(185), (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 100);
							board.drawBitmapText(graphics, getString(186) + board.bonusGameScore, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 100);
						}
						else
						{
							board.drawBitmapText(graphics, getString(185), (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 1);
							board.drawBitmapText(graphics, getString(186) + board.bonusGameScore, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
						}
					}

					command[6]++;
				}
				else
				{
					board.flushInput(55);
					returningFromBonus = true;
					bonusRoundOver = true;
					bonusGamePhase = PLAY_FALL;
					releaseSlot(commandIndex);
				}
			break;
			case 10:
				if(command[6] <= command[1])
				{
					if(board.screenState == 9)
					{
						int size = 1;
						
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							size = 100;
						}
						if(mode == 1)
						{
							board.drawBitmapText(graphics, getString(194), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, size);
						}
						else
						{
							board.drawBitmapText(graphics, getString(195), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, size);
						}
						board.drawBitmapText(graphics, getString(196), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, size);
					}
					else if(board.screenState == 18)
					{
						String text = "";
						
						// command[2] picks one of strings 197 to 202; any other value leaves the text
						// empty.
						if(command[2] == 0)
						{
							text = getString(197);
						}
						else if(command[2] == 1)
						{
							text = getString(198);
						}
						else if(command[2] == 2)
						{
							text = getString(199);
						}
						else if(command[2] == 3)
						{
							text = getString(200);
						}
						else if(command[2] == 4)
						{
							text = getString(201);
						}
						else if(command[2] == 5)
						{
							text = getString(202);
						}
						
						board.drawBitmapText(graphics, "" + text, (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 1);
						board.drawBitmapText(graphics, getString(186) + board.bonusGameScore, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
					}

					command[6]++;
				}
				else
				{
					releaseSlot(commandIndex);
					playSound(3);
					// claimLevelGoal is evaluated first on every completion, whatever the mode;
					// unlockedPuzzleCount then grows only in mode 0 and stops at 15.
					if(claimLevelGoal() && mode == 0 && unlockedPuzzleCount < 15)
					{
						unlockedPuzzleCount++;
					}
					
					if(mode == 1)
					{
						// Mode 1 marks the puzzleIndex record done, recomputes its rating, and shows it on
						// ratingSprites[5] as animation 12 plus the rating; for example rating 2
						// gives animation 14.
						puzzleRecords[puzzleIndex][colDone] = 1;
						puzzleRecords[puzzleIndex][colLastRating] = rateLevel(puzzleIndex);
					}
					if(mode == 1)
						ratingSprites[5].setAnimation(12 + puzzleRecords[puzzleIndex][colLastRating]);
					if(board.screenState == 9)
					{
						board.screenState = 12;
					}
					else if(board.screenState == 18)
					{
						board.flushInput(55);
						returningFromBonus = true;
						bonusRoundOver = true;
						bonusGamePhase = PLAY_FALL;
						endingStarted = false;
						releaseSlot(commandIndex);
					}
					
					// Unlocks the next level only in mode 0 and only while both values are below
					// 24. Example: classicLevel 5 with highestUnlockedLevel 5 sets highestUnlockedLevel to 6.
					if(board.highestUnlockedLevel < classicLevel + 1 && mode == 0 && classicLevel < 24 && board.highestUnlockedLevel < 24)
					{
						board.highestUnlockedLevel = classicLevel + 1;
					}
					
					// Progress is saved on every completion, after screenState and unlock changes
					// have been applied.
					board.needsSave = true;
					board.save();
					board.flushInput(565);
				}
			break;
			case 11:
				if(command[6] <= command[1])
				{
					if(board.screenState == 9)
					{
						board.drawBitmapText(graphics, getString(226), (getWidth()>>1), (getHeight()>>1) - 15, 0x41, 1);
						board.drawBitmapText(graphics, getString(188), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 1);
					}
					command[6]++;
				}
				else
				{
					// Ending the zone-complete message clears zoneComplete, so a later type-7 row does not
					// pick this message again.
					cycleState = 2;
					board.flushInput(55);
					releaseSlot(commandIndex);
					zoneComplete = false;
				}
			break;
			case 12:   
				if(command[6] <= command[1])
				{
					if(board.screenState == 9)
					{
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							board.drawBitmapText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 100);
							board.drawBitmapText(graphics, getString(190), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 100);
						}
						else
						{
							board.drawBitmapText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
							board.drawBitmapText(graphics, getString(190), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 1);
						}
					}
					else if(board.screenState == 18 && board.bonusRoundKind == 1)
					{
						String text = "";
						
						// With bonusRoundKind 1, command[2] values 0 to 2 pick strings 191 to 193.
						if(command[2] == 0)
						{
							text = getString(191);
						}
						else if(command[2] == 1)
						{
							text = getString(192);
						}
						else if(command[2] == 2)
						{
							text = getString(193);
						}
						
						board.drawBitmapText(graphics, "" + text, (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 1);
						board.drawBitmapText(graphics, getString(186) + board.bonusGameScore, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
					}

					command[6]++;
				}
				else
				{
					board.flushInput(55);
					stopSounds();
					// On screenState 9 the board moves to screenState 13 and saves with stackReachedTop
					// cleared; on 18 it sets up the PLAY_FALL transition instead.
					if(board.screenState == 9)
					{
						playSound(2);
						board.screenState = 13;
						stackReachedTop = false;
						board.save();
					}
					else if(board.screenState == 18)
					{
						returningFromBonus = true;
						bonusRoundOver = true;
						bonusGamePhase = PLAY_FALL;
					}
					releaseSlot(commandIndex);
				}
			break;
			}
		}
	}
	
	public void loadLanguages()
	{
		try
		{
			// The resource holds a short count, that many UTF language codes, then UTF keys, some
			// followed by a UTF value.
			langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
			short nameCount = langStream.readShort();

			languageCodes = new String[ languageCount = nameCount ];
			for ( int i = 0; i < nameCount; i++)
			{
				languageCodes[i] = langStream.readUTF();
			}
			// Only the URL keys read a value after the key; "demo" and unknown keys read none, so
			// any string after them is read as the next key. The loop ends when readUTF throws at
			// end of stream, and the empty catch keeps what was read so far.
			do
			{
				String key = langStream.readUTF();
				if ( null == key)
					break;
				if ("portalURL".equals(key))
				{
					portalUrl = resolveUrl(langStream.readUTF());
				}
				else if ("disneyURL".equals(key))
				{
					partnerUrl = resolveUrl(langStream.readUTF());
				}
				else if ("communityURL".equals(key))
  		{
  			partnerUrl = resolveUrl(langStream.readUTF());
  		}
				else if ("rimURL".equals(key))
	  	{
  			rimUrl = resolveUrl(langStream.readUTF());
  		}
				else if ("demo".equals(key))
			  {
				isDemo = true;
			  }
			} while (true);
		}
		catch ( Exception ex ) {}
		finally
		{
			try
			{
				// Runs even when opening or reading failed; an exception from close is swallowed,
				// so fields stay as they were before the failure.
				langStream.close();
			}
			catch ( Exception e ) {}
    }
	}
	
	// Resolves "jad:" URLs from the application properties; "key|prefix" appends the encoded URL to the prefix.
	private String resolveUrl( String url )
	{
		if ( !url.startsWith( "jad:" ) )
			return url;

			// lastIndexOf splits at the final '|', so everything before it is the property key and
			// everything after it is the prefix.
			url = url.substring( "jad:".length() );
			int separatorIndex = url.lastIndexOf( '|' );
			// With no '|', or only whitespace after it, the plain property value is returned,
			// which is null when the property is absent.
			if ( separatorIndex == -1 || url.substring( separatorIndex + 1 ).trim().length() == 0 )
		{
	 		String s = separatorIndex == -1 ? url : url.substring( 0, separatorIndex );

			return super.midlet.getAppProperty( s );
	  	}
  		else
		{
			String s = url.substring( 0, separatorIndex );
			String prefix = url.substring( separatorIndex + 1 );
  			s = super.midlet.getAppProperty( s );

			if ( s == null )
				return null;

	   		// Example: "jad:K|P" with property K set to V returns P + "&url=" + the encoded V; if
	   		// that exceeds 128 characters, V is returned unencoded.
	   		String fullUrl = prefix + "&url=" + urlEncode( s );

			if ( fullUrl.length() > 128 )
				return s;
			else
				return fullUrl;
		}	
	}

	/**
	 * ASCII letters, digits, '-', '_' and '.' pass through, a space becomes '+', and any other
	 * character becomes '%' plus its code in lowercase hex, for example '/' becomes "%2f".
	 */
	private static String urlEncode( String s ) {
		StringBuffer encoded = new StringBuffer();
		
		for ( int j = 0; j < s.length(); j++ ) {
			char c = s.charAt( j );

			if ( c == ' ' )
				encoded.append( "+" );
			else if ( ( c >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) )
				encoded.append( c );
			else if ( c == '-' || c == '_' || c == '.' )
				encoded.append( c );
			else {
				encoded.append( "%" );
				encoded.append( Integer.toString( c, 16 ) );
			}
		}

		return encoded.toString();
	}
  
  public void loadDemoMessage(int languageIndex)
  {
		demoMessage = null;
		demoUrl = null;

		try
		{
			demoStream = new DataInputStream( getClass().getResourceAsStream( "/lang" ) );
			demoStream.readShort();

			// skip language list
			int skipsLeft = 1;

			// The counter goes 1 then 0, so the loop runs twice and skips exactly two
			// length-prefixed strings after the count.
			while ( skipsLeft-- >= 0 )
				demoStream.skipBytes( demoStream.readShort() );

	 	// Keys are matched against the language code in lower case, so the lookup needs
	 	// languageCodes from loadLanguages.
	 	String demoMsgId = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
	 	String demoUrlId = "demoURL__" + languageCodes[languageIndex].toLowerCase();
			String key;
			// Every string is tested as a key and only a match reads the following value; the loop
			// ends when readUTF throws at end of stream, leaving any field not found as null.
			do
			{
				key = demoStream.readUTF();
				if ( demoMsgId.equals( key ) )
				{
					demoMessage = demoStream.readUTF();
				} 
				else if ( demoUrlId.equals( key ) )
				{
					demoUrl = demoStream.readUTF();
					demoUrl = demoUrl.substring( demoUrl.indexOf( '|' ) + 1, demoUrl.length() );
				}
			}
			while ( key != null );
		}
		catch ( Exception e ) {}
			finally
			{
				try
				{
					demoStream.close();
				}
				catch ( Exception e ) {}
			}
		}
	
  public void loadText(String language)
  {
  	this.language = language;

  	String entry = "";

  	// Slots 0 to 229 are cleared first, so a missing or short file leaves the rest null.
  	for ( int i = 0; i < 230; i++ )
  		strings[i] = null;
  		System.gc();
  		try
  		{
  			// Each entry is a run of bytes, one char per byte, ended by '%'; a '$' where an entry
  			// would begin ends the file.
  			DataInputStream inputStream =	new DataInputStream( getClass().getResourceAsStream( "/text__" + language + ".txt" ) );

  			char c = (char) inputStream.readUnsignedByte();

  			String decoded = "";

  			while ( c != '$' )
  			{
  				while ( c != '%' )
  				{
						entry += c;
						c = (char) inputStream.readUnsignedByte();

						// For the four hex-coded languages a '#' is added before the closing '%',
						// so the last code of the entry is closed and decoded.
						if ( ( language.equals( "el" ) || language.equals( "ru" ) || language.equals( "zh-hans" ) || language
						                .equals( "zh-hant" ) ) &&
						                        c == '%' )
							entry += '#';
				}

				// non-Latin texts hold hexadecimal character codes, each closed by '#'
				if ( language.equals( "el" ) || language.equals( "ru" ) || language.equals( "zh-hans" ) || language.equals( "zh-hant" ) )
				{
					decoded = "";

					String hexCode = "";
					// Decoding starts at index 1, so the first character of each entry is skipped;
					// the rest is split on '#' and each piece is parsed as a hex character code.
					for ( int charIndex = 1; charIndex < entry.length(); charIndex++ )
					{
						if ( entry.charAt( charIndex ) == '#' )
						{
							if ( hexCode.equals( "7e" ) )
								decoded += '~';
							else if ( hexCode.equals( "5e" ) )
								decoded += '^';
							else
								decoded += (char) Integer.parseInt( hexCode, 16 );

							hexCode = "";
						}
						else
							hexCode += entry.charAt( charIndex );

					}

					entry = decoded;
				}

				// A file with more than 230 entries makes this write throw; the catch stops
				// loading with the earlier entries kept.
				strings[textIndex++] = entry;
				entry = "";
				decoded = "";
				c = (char) inputStream.readUnsignedByte();
			}
			inputStream.close();
			System.gc();
		}
		catch ( Exception ex )
		{}
		textIndex = 0;
		System.gc();
	}
	
  public void loadFonts(int languageIndex)
  {
		// The four hex-coded languages get no image fonts, so all three slots are nulled and
		// nothing is loaded.
		if ( language.equals( "el" ) || language.equals( "ru" ) || language.equals( "zh-hans" ) || language.equals( "zh-hant" ) )
		{
			for ( int i = 0; i < 3; i++)
				fontImages[i] = null;
		}

		if ( !language.equals( "el" ) && !language.equals( "ru" ) && !language.equals( "zh-hans" ) && !language.equals( "zh-hant" ) )
			for ( int i = 0; i < 3 ; i++)
			{
				try
				{
					// A failed image load leaves that slot and its width and height unchanged and
					// moves on to the next of the three fonts.
					fontImages[i] = Image.createImage(  "/gamefont" + i + "__" + languageCodes[languageIndex] + ".png"  );

                    fontWidths[i] = GameConstants.CELL_WIDTHS[ languageIndex ][ i ];
                    fontHeights[i] = GameConstants.CELL_HEIGHTS[ languageIndex ][ i ];
				}				
				catch ( Exception e ) {}
			}		
	}
	
  /**
   * Same reading as loadDemoMessage, but with fixed English keys, so it does not need
   * languageCodes.
   */
  public void loadDemoMessageEn()
  {
		demoMessage = null;
		demoUrl = null;

		try
		{
			demoStream = new DataInputStream( getClass().getResourceAsStream( "/lang" ) );
			demoStream.readShort();

			// skip language list
			int skipsLeft = 1;

			// As in loadDemoMessage, this skips exactly two length-prefixed strings after the
			// count.
			while ( skipsLeft-- >= 0 )
				demoStream.skipBytes( demoStream.readShort() );

	 	String demoMsgId = "demoMsg__en";
	 	String demoUrlId = "demoURL__en";
			String line;
			do
			{
				line = demoStream.readUTF();
				if ( demoMsgId.equals( line ) )
				{
					demoMessage = demoStream.readUTF();
				}
				else if ( demoUrlId.equals( line ) )
				{
					demoUrl = demoStream.readUTF();
					demoUrl = demoUrl.substring( demoUrl.indexOf( '|' ) + 1, demoUrl.length() );
				}
			}
			while ( line != null );
		}
		catch ( Exception e ) {}
			finally
			{
				try
				{
					demoStream.close();
				}
				catch ( Exception e ) {}
			}
		}
}
