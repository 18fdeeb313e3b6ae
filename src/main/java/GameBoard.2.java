/*
 * Runs the screen state machine for a MIDP lcdui game screen: handleKeys switches on board.state,
 * reads the key queries on GameState, and moves board.state to the next screen number, usually
 * followed by refreshView and setDelay. Menu screens change board.selection and shared fields such
 * as level2, mode2, gameMode and the save-slot arrays, and they call resetGame, releaseResources
 * and releaseKeys before a play screen starts. Play screens 9 and 18 break out of the switch into
 * a shared tail, which handles select flags, optional level cycling, back-to-pause and the
 * hold-and-release shot. That tail reads the per-game fields declared here, while the static Cell2
 * tables hold sprites shared by every instance.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Extends BaseScreen for key states, commands and opening links, and implements GameController,
 * whose static labelKeys table is indexed by board.animIndex whenever a slot label is set below.
 */
public class GameBoard extends BaseScreen implements GameController {
    public Assets assets;
    protected byte moveState = -1;
    public Widget firstWidget;
    public Widget secondWidget;
    public int backgroundColor = 8135688;
    public Sprite[] items;
    public Sprite[] cellSprites;
    /**
     * All screen state lives in this GameState (state, selection, optionCount, flags, slot
     * arrays), and handleKeys reads and writes it in place, so it must be non-null before the
     * first call.
     */
    GameState board;
    public Image background;
    public Image logo;
    /**
     * Current level number in mode 0, kept within 0..24. Five levels form a group, so levelGroup *
     * 5 is a group's first level and level2 % 5 == 0 marks a group boundary.
     */
    public int level2;
    /**
     * Chosen entry in mode 1, taken from the state 23 list; the left/right cycling in the tail
     * wraps it within 0..14.
     */
    public int mode2 = 0;
    protected int[][] cellFlags;
    protected int[][] altGrid;
    protected int[][] cellFlags2;
    public int[][] cellStates2;
    protected int[][] cellLocks;
    protected int[][] layerMap;
    public int[][] cellState;
    public int[][] cellMarks2;
    public int[][] cellValues;
    Cursor cursorA;
    /**
     * cells[0][0] runs the charge animation, cells[1][0] blocks firing while it is in state 2, and
     * cells[0][90] shows the shot, so cells[0] needs at least 91 entries.
     */
    public Cell2[][] cells;
    public static Cell2 cannon;
    /**
     * These sprite tables are static, so every GameBoard shares them. State 17 times its steps on
     * pieceSprites[2]'s timer, and slots 3 to 5 carry the per-level states it sets and tests.
     */
    public static Cell2[] pieceSprites;
    public static Cell2[] bonusSprites;
    public static Cell2[] slotSprites;
    public static Cell2[] menuCells;
    /**
     * Arrow animation phase of the main menu: 0 idle, 1 after a down press, 2 after an up press.
     * It returns to 0 once menuCells for that phase stops running.
     */
    public int selectedIndex = 0;
    public static Cell2[] actorsF;
    public static Cell2[] actorsG;
    public int leftArrowIndex = 0;
    public int rightArrowIndex = 0;
    public static Cell2[] actorsH;
    /**
     * 0 for the level sequence, 1 for the mode2 list entered from state 23, 2 for the entry chosen
     * through state 24. Most branches below test it before anything else.
     */
    public byte gameMode = 0;
    public Font font;
    /**
     * Only the exact value "1" turns on the left/right level cycling in the tail; null or any
     * other value skips it.
     */
    String appVersion = "0";
    /**
     * Passed to isRunning when deciding whether a main-menu arrow animation has finished.
     */
    int frameCounter = 0;
    int lastResult = 0;
    byte movementState;
    /**
     * When this is 18, resuming from states 14 and 39 goes to state 18 instead of state 9;
     * quitting through state 35 sets it back to 9.
     */
    public byte stateCode;
    /**
     * Toggled by entry 0 of state 4 and entry 1 of state 14; state 11 sets it from the select or
     * back answer.
     */
    boolean soundEnabled;
    boolean showBanner;
    /**
     * 0 until the fire key is first seen held, then 1 until every key is released; the shot is
     * taken only from phase 1.
     */
    byte holdPhase = 0;
    public byte shotPhase;
    public boolean endFlag;
    public boolean pauseFlag;
    public boolean busyFlag;
    int lastAction = -1;
    int level = 4;
    public long startTime = 0L;
    /**
     * A shot needs firstPassFlag at 2 in mode 1 and secondPassFlag at 2 in mode 0; a select press
     * during play moves either flag from 1 to 2, and no other value is changed there.
     */
    public byte firstPassFlag;
    public byte secondPassFlag;
    /**
     * Receives scoreBackup when back leaves play while movementState is 1.
     */
    public int savedScore;
    public boolean cancelled;
    int scoreBackup = 0;
    /**
     * Gauge layout values; gaugeTop and gaugeBottom are reset together when a held charge
     * restarts.
     */
    public int marginX = 8;
    public int panelWidth = 270;
    public int gaugeTop = 46;
    /**
     * Evaluated once at construction, giving 46 + 3 = 49; later writes to gaugeTop do not move it,
     * which is why the hold branch assigns both.
     */
    public int gaugeBottom = gaugeTop + 3;
    int gaugeOffset = 0;
    /**
     * Charge level read on release: lowered by one if positive, then halved into shotLevel and
     * scaled into shotY.
     */
    public byte gaugeLevel = 0;
    public int targetRow = -1;
    public int targetColumn = -1;
    public int rotationStep = 3;
    public int lineY = 238;
    int lastChoice = -1;
    public byte aimState = 0;
    public int limitX;
    /**
     * Added to 43 to choose the shot cell's state; at its initial -1 that gives state 42.
     */
    public int action = -1;
    public int pieceY = 0;
    /**
     * Firing is handled only while this is 1; a completed release sets it to 2, so a second
     * release does nothing until it is set back to 1.
     */
    public byte chargeState = 0;
    public byte shotLevel = -1;
    public int shotY;
    boolean introPlayed;
    boolean hasIntro;
    /**
     * Both this and fireEnabled must be true for either firing condition in the tail to hold.
     */
    boolean inputEnabled = true;
    boolean gameOver;
    byte tempSlot;
    boolean fireEnabled = true;
    public int[] randomPool;
    public byte waitTicks;
    public byte blinkTicks;
    boolean fired;
    int columnCursor = 0;
    public int power = 100;
    public byte bonusState = 0;
    public static int tickLimit = 100;
    public static int maxIdle = 8;
    boolean busy;
    /**
     * Indexed by columnIndex - 1. Element 0 moving from 1 to 2 records that state 34 was shown for
     * that entry, so the level-end branch shows it only once.
     */
    public int[][] columns;
    /**
     * State 23 ignores scrolling and confirming while this is 0, and the columns lookup needs it
     * to be at least 1 whenever hasMoved is set.
     */
    public int columnIndex;
    public boolean hasMoved;
    /**
     * Result of pickBonus; it is offset by 12 to choose the state of bonusSprites[5].
     */
    int randomBonus;
    boolean finished;
    boolean chainActive;
    byte nextState;
    /**
     * Indexed by the language list selection, so it needs an entry for every index below
     * languageCount.
     */
    String[] textArray;
    /**
     * Either link may be null. Their presence decides which main-menu entries are skipped, whether
     * the level sequence stops after level 5, and what states 44, 45 and 47 open.
     */
    String firstLink;
    String demoString;
    String secondLink;
    /**
     * Length of the language list used by states 20, 39 and 46; lists longer than six entries
     * scroll through a six-row window using scrollOffset.
     */
    int languageCount;
    /**
     * Must be set before states 17 and 18 are handled, since equals is called on it; only the four
     * listed codes enable up/down scrolling there.
     */
    String language;

    /**
     * Called once per input pass. Each case polls the key queries of board, applies at most one
     * transition, and usually ends with refreshView and setDelay so the new screen is drawn and
     * the next key is read after the delay. The delay values differ per case and are passed
     * through unchanged.
     */
    public void handleKeys() {
        // Every case except 9 and 18 returns, so only those two play states reach the shared tail
        // after the switch.
        switch (this.board.state) {
            case 1:
                // Down in the idle phase moves the cursor with previousIndex bounded by
                // optionCount - 1; if the result is still non-negative, the down-arrow animation
                // starts in menuCells[1] and actorsF[1].
                if (this.board.downPressed() && selectedIndex == 0) {
                    int steps = 0;
                    this.board.selection = this.board.previousIndex(this.board.optionCount - 1);
                    // Skip the menu entries whose links are missing
                    int skipIndex = 3;
                    // skipIndex is 3 by default and 2 when only firstLink is set. Landing on it
                    // moves the cursor back one entry per absent link: both absent subtracts 2 (3
                    // becomes 1), one absent subtracts 1, and both present leaves it unchanged.
                    if (firstLink != null && secondLink == null) {
                        skipIndex = 2;
                    }
                    if (this.board.selection == skipIndex) {
                        if (firstLink == null && secondLink == null) {
                            if (firstLink == null) {
                                this.board.selection--;
                            }
                            if (secondLink == null) {
                                this.board.selection--;
                            }
                        }
                        if (firstLink != null && secondLink == null && secondLink == null) {
                            this.board.selection--;
                        }
                        if (firstLink == null && secondLink != null && firstLink == null) {
                            this.board.selection--;
                        }
                    }
                    if (this.board.selection >= 0) {
                        selectedIndex = 1;
                        menuCells[selectedIndex].setState(0);
                        leftArrowIndex = 1;
                        actorsF[leftArrowIndex].setState(8);
                    }
                    this.board.setDelay(555);
                }
                // Up mirrors the down branch with nextIndex: skipIndex is 2 by default and 3 when
                // only secondLink is set, and landing on it moves forward one entry per absent
                // link, so with both absent 2 becomes 4.
                if (this.board.upPressed() && selectedIndex == 0) {
                    int steps = 0;
                    this.board.selection = this.board.nextIndex(this.board.optionCount - 1);
                    int skipIndex = 2;
                    if (firstLink == null && secondLink != null) {
                        skipIndex = 3;
                    }
                    if (this.board.selection == skipIndex) {
                        if (firstLink == null && secondLink == null) {
                            if (firstLink == null) {
                                this.board.selection++;
                            }
                            if (secondLink == null) {
                                this.board.selection++;
                            }
                        }
                        if (firstLink != null && secondLink == null && secondLink == null) {
                            this.board.selection++;
                        }
                        if (firstLink == null && secondLink != null && firstLink == null) {
                            this.board.selection++;
                        }
                    }
                    // The up-arrow animation starts only while the cursor is still within
                    // optionCount - 1.
                    if (this.board.selection <= this.board.optionCount - 1) {
                        selectedIndex = 2;
                        menuCells[selectedIndex].setState(1);
                        rightArrowIndex = 1;
                        actorsG[rightArrowIndex].setState(7);
                    }
                    this.board.setDelay(555);
                }
                // When the arrow animation for phase 1 or 2 is no longer running at frameCounter,
                // the menu drops back to idle and menuCells[0] gets state 2, which re-enables the
                // up and down branches.
                if ((selectedIndex == 2 || selectedIndex == 1) && !menuCells[selectedIndex].isRunning(frameCounter)) {
                    selectedIndex = 0;
                    menuCells[selectedIndex].setState(2);
                }
                // Nothing below runs unless select or confirm was pressed in this pass.
                if (!this.board.selectPressed() && !this.board.confirmPressed()) {
                    return;
                }
                // Remembered so that back from states 4, 7, 26, 44 and 45 returns the cursor to
                // this entry.
                this.board.previousState = this.board.selection;
                switch (this.board.selection) {
                    case 0:
                        // Without a save the first entry goes to state 21 and shuffles; with one
                        // it goes to state 25 and sets label 1 from labelKeys at animIndex.
                        if (!this.board.hasSave) {
                            this.board.state = 21;
                            this.board.shuffle();
                            break;
                        }
                        this.board.state = 25;
                        this.board.setLabel((byte) 1, GameController.labelKeys[this.board.animIndex]);
                        break;
                    case 1:
                        this.board.state = 26;
                        break;
                    case 2:
                        this.board.state = 47;
                        break;
                    case 3:
                        this.board.state = 45;
                        break;
                    case 4:
                        this.board.state = 4;
                        break;
                    case 5:
                        this.board.state = 7;
                        break;
                    default:
                        break;
                }
                // After any choice the cursor resets to 0 for the screen being entered.
                this.board.selection = 0;
                this.board.refreshView();
                this.board.setDelay(555);
                return;
            // Level picker inside a group: up and down wrap over optionCount, and confirm derives
            // the level from the group.
            case 2:
                if (this.board.downPressed()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.upPressed()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (!this.board.selectPressed() && !this.board.confirmPressed()) {
                    return;
                }
                background = null;
                this.board.setLabel((byte) 1, GameController.labelKeys[0]);
                // For example group 3 with entry 2 gives 3 * 5 + 2 = 17.
                level2 = this.board.levelGroup * 5 + this.board.selection;
                resetGame();
                this.board.subState = 0;
                gameMode = 0;
                // Levels 0, 1, 5, 8, 12, 14 and 18 go to state 16 until their seenLevel flag is
                // set; every other level goes straight to state 8. The same test is repeated
                // wherever a level starts.
                if (level2 == 0 && !this.board.seenLevel0 || level2 == 1 && !this.board.seenLevel1 || level2 == 5 && !this.board.seenLevel5
                        || level2 == 12 && !this.board.seenLevel12 || level2 == 18 && !this.board.seenLevel18 || level2 == 8 && !this.board.seenLevel8
                        || level2 == 14 && !this.board.seenLevel14) {
                    releaseKeys();
                    this.board.state = 16;
                    this.board.refreshView();
                } else {
                    releaseKeys();
                    this.board.state = 8;
                    this.board.refreshView();
                }
                this.board.setDelay(59);
                return;
            // Options screen. Entry 0 toggles sound, entry 1 opens the language list in state 46
            // with the scroll window reset, and back restores the main-menu cursor saved in
            // previousState.
            case 4:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    switch (this.board.selection) {
                        case 0:
                            soundEnabled = !soundEnabled;
                            this.board.setDelay(57);
                            break;
                        case 1:
                            this.board.scrollOffset = 0;
                            this.board.selection = 0;
                            this.board.state = 46;
                            this.board.setDelay(57);
                            break;
                        default:
                            break;
                    }
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.state = 1;
                    this.board.selection = 0;
                    this.board.selection = this.board.previousState;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Text pages 5 and 6 move selection by one per press without wrapping; back returns to
            // state 26 with the cursor on lastSubmenu, the entry that opened the page.
            case 5:
                if (this.board.scrollUp()) {
                    this.board.selection--;
                }
                if (this.board.scrollDown()) {
                    this.board.selection++;
                }
                if (this.board.backPressed()) {
                    this.board.state = 26;
                    this.board.selection = 0;
                    this.board.selection = this.board.lastSubmenu;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            case 6:
                if (this.board.scrollUp()) {
                    this.board.selection--;
                }
                if (this.board.scrollDown()) {
                    this.board.selection++;
                }
                if (this.board.backPressed()) {
                    this.board.state = 26;
                    this.board.selection = 0;
                    this.board.selection = this.board.lastSubmenu;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Select passes command 3 to the BaseScreen command handler; back returns to the main
            // menu.
            case 7:
                if (this.board.selectPressed()) {
                    ((BaseScreen) this).runCommand(3);
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.state = 1;
                    this.board.selection = 0;
                    this.board.selection = this.board.previousState;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Play state; it has no case-specific keys and falls into the shared tail.
            case 9:
                break;
            // Any key at all returns to the main menu, sending key 1 on the way.
            case 10:
                if (((BaseScreen) this).getKeyStates() != 0) {
                    this.board.selection = 0;
                    this.board.state = 1;
                    sendKey(1);
                    this.board.refreshView();
                    this.board.setDelay(57);
                    return;
                }
                return;
            // Select turns sound on and back turns it off; both go to state 0 and drop the
            // background image.
            case 11:
                if (this.board.selectPressed()) {
                    soundEnabled = true;
                    this.board.state = 0;
                    this.board.refreshView();
                    this.board.setDelay(55);
                    background = null;
                    return;
                }
                if (this.board.backPressed()) {
                    soundEnabled = false;
                    this.board.state = 0;
                    this.board.refreshView();
                    this.board.setDelay(56);
                    background = null;
                    return;
                }
                return;
            case 12:
                if (gameMode == 1 && gameMode != 1 || !this.board.selectPressed() && !this.board.fireHeld() && !this.board.confirmPressed()) {
                    return;
                }
                // Resources are released before any branch; several branches release them again
                // before choosing the next screen.
                releaseResources();
                if (gameMode == 0) {
                    // Below level 24 the sequence advances. With secondLink set it advances only
                    // while level2 is at most 4, so it stops at 5; without it every level up to 24
                    // is reachable.
                    if (level2 < 24) {
                        if (secondLink != null) {
                            if (level2 <= 4) {
                                level2++;
                            }
                        } else {
                            level2++;
                        }
                        // Finishing level 4 gives level2 5, and 5 % 5 == 0 marks the start of a
                        // new group, so the group screens are shown before any level starts.
                        if (gameMode == 0 && level2 % 5 == 0) {
                            releaseResources();
                            this.board.selection = this.board.levelGroup;
                            int steps = 0;
                            int savedZone = this.board.zone;
                            // With secondLink set, zone becomes 0 with four zones and the flow
                            // goes to state 47; otherwise zone is derived from zoneCount.
                            if (secondLink != null) {
                                this.board.zone = 0;
                                this.board.zoneCount = 4;
                            } else {
                                // Integer division, e.g. zoneCount 10 gives zone 2, which then
                                // indexes unlocked[1]; zone must be at least 1 here.
                                this.board.zone = this.board.zoneCount / 5;
                            }
                            loadSprites();
                            if (secondLink != null) {
                                this.board.state = 47;
                                this.board.refreshView();
                            } else {
                                // A zone seen for the first time goes to state 33; an already
                                // unlocked one restores the previous zone and goes to the group
                                // picker. Either way the zone is then marked unlocked.
                                if (this.board.unlocked[this.board.zone - 1] == 0) {
                                    this.board.state = 33;
                                } else {
                                    this.board.zone = savedZone;
                                    this.board.state = 22;
                                }
                                this.board.unlocked[this.board.zone - 1] = 1;
                            }
                        } else if (hasMoved && columns[columnIndex - 1][0] == 1) {
                            columns[columnIndex - 1][0] = 2;
                            hasMoved = false;
                            this.board.state = 34;
                            sendKey(9);
                        } else if (level2 == 0 && !this.board.seenLevel0 || level2 == 1 && !this.board.seenLevel1 || level2 == 5 && !this.board.seenLevel5
                                || level2 == 12 && !this.board.seenLevel12 || level2 == 18 && !this.board.seenLevel18 || level2 == 8 && !this.board.seenLevel8
                                || level2 == 14 && !this.board.seenLevel14) {
                            releaseResources();
                            this.board.state = 16;
                        } else {
                            releaseResources();
                            this.board.state = 8;
                        }
                    } else {
                        // At level 24 the sequence ends in state 40, which for mode 0 returns to
                        // the main menu.
                        releaseResources();
                        this.board.state = 40;
                    }
                } else if (gameMode == 1) {
                    // Mode 1 returns to its list in state 23, unless bonusAvailable is true; then
                    // the bonus from pickBonus sets bonusSprites[5] to 12 plus its value (3 gives
                    // 15) and state 40 is shown instead.
                    this.board.state = 23;
                    if (bonusAvailable()) {
                        randomBonus = pickBonus();
                        bonusSprites[5].setState(12 + randomBonus);
                        this.board.state = 40;
                    }
                }
                // Outside mode 1 the slot label is updated, but with secondLink set only while
                // level2 is at most 4; resetGame then prepares the next level.
                if (gameMode != 1) {
                    if (secondLink != null) {
                        if (level2 <= 4) {
                            this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                        }
                    } else {
                        this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                    }
                    resetGame();
                }
                // The static text scroll is shared by all instances, so it is reset before the
                // next screen draws.
                GameState.textScroll = 0;
                this.board.refreshView();
                this.board.setDelay(556);
                return;
            // Select restarts the current level in state 8 after releasing resources and
            // resetting; back releases resources, updates the label and returns to the main menu.
            case 13:
                if (this.board.selectPressed()) {
                    releaseResources();
                    this.board.state = 8;
                    resetGame();
                    this.board.refreshView();
                    this.board.setDelay(556);
                }
                if (this.board.backPressed()) {
                    releaseResources();
                    this.board.state = 1;
                    this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                    this.board.refreshView();
                    this.board.setDelay(556);
                    return;
                }
                return;
            // Pause menu. Up and down wrap over optionCount; select, fire or confirm act on the
            // entry.
            case 14:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.setDelay(450);
                } else if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.setDelay(460);
                }
                if (!this.board.selectPressed() && !this.board.fireHeld() && !this.board.confirmPressed()) {
                    return;
                }
                switch (this.board.selection) {
                    case 0:
                        // Resume goes to state 18 when stateCode is 18, otherwise to play state 9.
                        if (stateCode == 18) {
                            this.board.state = 18;
                        } else {
                            this.board.state = 9;
                            // When an opening sequence is pending (hasIntro set, introPlayed
                            // clear, movementState 0), resuming sets cells[1][0] to state 2, which
                            // blocks firing in the tail, queues action 7, and puts the cursor at x
                            // 154.
                            if (hasIntro && !introPlayed && movementState == 0) {
                                nextState = 0;
                                cells[1][0].setState(2);
                                queueAction(7, 0, 0, 0, 0, 0, 0);
                                nextState = 0;
                                shotPhase = 0;
                                this.board.cursorX = 154;
                                movementState = 0;
                                scoreBackup = 0;
                                if (movementState == 1) {
                                    scoreBackup = savedScore;
                                } else {
                                    scoreBackup = 0;
                                }
                                releaseKeys();
                            }
                        }
                        this.board.refreshView();
                        this.board.setDelay(57);
                        return;
                    // Entries 1 and 2 toggle flags in place and stay on the pause menu without a
                    // refresh.
                    case 1:
                        soundEnabled = !soundEnabled;
                        this.board.setDelay(57);
                        return;
                    case 2:
                        showBanner = !showBanner;
                        this.board.setDelay(59);
                        return;
                    // Entry 3 goes to state 35, which asks before leaving play.
                    case 3:
                        this.board.state = 35;
                        this.board.refreshView();
                        this.board.setDelay(59);
                        break;
                    default:
                        break;
                }
                return;
            // Step-through text shown before a level or mode. board.tutorialStep counts the steps,
            // pieceSprites[2]'s timer gates when input is accepted, and the seen flags record
            // completion so state 16 is skipped next time.
            case 17:
                if (this.board.backPressed()) {
                    this.board.selection = 0;
                    // Back before the last step skips ahead. It applies when pieceSprites[2] is
                    // not yet in its final state (3 for levels other than 0, 5 otherwise) and its
                    // timer is exactly 1300; for levels other than 0 the level's own sprite must
                    // also not yet hold its marker state.
                    if (gameMode == 0 && level2 != 0 && this.board.tutorialStep < 3 && pieceSprites[2].getState() != 3 && pieceSprites[2].getTimer() == 1300 && (gameMode == 0 && level2 == 0
                            || gameMode == 0 && level2 == 1 && pieceSprites[5].getState() != 159 || gameMode == 0 && level2 == 5 && pieceSprites[3].getState() != 182
                            || gameMode == 0 && level2 == 12 && pieceSprites[3].getState() != 209 || gameMode == 0 && level2 == 18 && pieceSprites[5].getState() != 170
                            || gameMode == 0 && level2 == 14 && pieceSprites[5].getState() != 163 || gameMode == 0 && level2 == 8 && pieceSprites[5].getState() != 162) || gameMode == 0
                            && level2 == 0 && this.board.tutorialStep < 14 && pieceSprites[2].getState() != 5 && pieceSprites[2].getTimer() == 1300 && this.board.tutorialStep != 11
                            || gameMode == 1 && mode2 == 0 && this.board.tutorialStep < 4 && pieceSprites[2].getState() != 5 && pieceSprites[2].getTimer() == 1300
                            || gameMode == 2 && this.board.tutorialStep < 4 && pieceSprites[2].getState() != 5 && pieceSprites[2].getTimer() == 1300) {
                        // The jump target is the last step: 15 for level 0 and 4 for other levels
                        // and for modes 1 and 2.
                        if (gameMode == 0) {
                            if (level2 == 0) {
                                this.board.tutorialStep = 15;
                                pieceSprites[2].setState(5);
                            } else {
                                this.board.tutorialStep = 4;
                                pieceSprites[2].setState(3);
                            }
                        } else if (gameMode == 1) {
                            this.board.tutorialStep = 4;
                            pieceSprites[2].setState(5);
                        } else if (gameMode == 2) {
                            this.board.tutorialStep = 4;
                            pieceSprites[2].setState(5);
                        }
                        // Setting the seen flag makes the next start of this level or mode go
                        // straight to state 8.
                        if (gameMode == 0) {
                            if (level2 == 1) {
                                this.board.seenLevel1 = true;
                            } else if (level2 == 5) {
                                this.board.seenLevel5 = true;
                            } else if (level2 == 12) {
                                this.board.seenLevel12 = true;
                            } else if (level2 == 18) {
                                this.board.seenLevel18 = true;
                            } else if (level2 == 8) {
                                this.board.seenLevel8 = true;
                            } else if (level2 == 14) {
                                this.board.seenLevel14 = true;
                            } else if (level2 == 0) {
                                this.board.seenLevel0 = true;
                            }
                        } else if (gameMode == 1 && mode2 == 0) {
                            this.board.seenMinigame = true;
                        } else if (gameMode == 2) {
                            this.board.seenChallenge = true;
                        }
                        this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                        this.board.setDelay(59);
                    } else if (gameMode == 0 && level2 != 0 && this.board.tutorialStep == 3 && pieceSprites[2].getTimer() >= 1140
                            || gameMode == 0 && level2 == 0 && this.board.tutorialStep == 14 && pieceSprites[2].getTimer() >= 1140
                            || gameMode == 1 && this.board.tutorialStep == 4 && pieceSprites[2].getTimer() >= 1040
                            || gameMode == 2 && this.board.tutorialStep == 4 && pieceSprites[2].getTimer() >= 1040) {
                        this.board.tutorialStep = 0;
                        if (gameMode == 0) {
                            if (level2 == 0) {
                                pieceSprites[2].setState(4);
                                pieceSprites[0].setState(6);
                                pieceSprites[1].setState(7);
                            } else {
                                pieceSprites[2].setState(2);
                                pieceSprites[0].setState(0);
                                pieceSprites[1].setState(1);
                            }
                        } else if (gameMode == 1 || gameMode == 2) {
                            pieceSprites[2].setState(4);
                            pieceSprites[0].setState(6);
                            pieceSprites[1].setState(7);
                        }
                        // Each listed level puts its own sprites into fixed states and sets its
                        // seen flag; level 0, mode 1 with mode2 0 and mode 2 set only
                        // pieceSprites[3].
                        if (gameMode == 0) {
                            if (level2 == 1) {
                                pieceSprites[3].setState(10);
                                pieceSprites[5].setState(160);
                                pieceSprites[4].setState(24);
                                this.board.seenLevel1 = true;
                            } else if (level2 == 5) {
                                pieceSprites[3].setState(181);
                                pieceSprites[4].setState(24);
                                pieceSprites[5].setState(19);
                                this.board.seenLevel5 = true;
                            } else if (level2 == 12) {
                                pieceSprites[3].setState(208);
                                pieceSprites[4].setState(24);
                                pieceSprites[5].setState(13);
                                this.board.seenLevel12 = true;
                            } else if (level2 == 18) {
                                pieceSprites[5].setState(169);
                                pieceSprites[4].setState(24);
                                pieceSprites[3].setState(14);
                                this.board.seenLevel18 = true;
                            } else if (level2 == 8) {
                                pieceSprites[3].setState(11);
                                pieceSprites[5].setState(161);
                                pieceSprites[4].setState(24);
                                this.board.seenLevel8 = true;
                            } else if (level2 == 14) {
                                pieceSprites[3].setState(15);
                                pieceSprites[5].setState(164);
                                pieceSprites[4].setState(24);
                                this.board.seenLevel14 = true;
                            } else if (level2 == 0) {
                                pieceSprites[3].setState(165);
                                this.board.seenLevel0 = true;
                            }
                        } else if (gameMode == 1 && mode2 == 0) {
                            pieceSprites[3].setState(179);
                            this.board.seenMinigame = true;
                        } else if (gameMode == 2) {
                            pieceSprites[3].setState(180);
                            this.board.seenChallenge = true;
                        }
                        this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                        this.board.refreshView();
                        this.board.setDelay(59);
                    }
                    // Either back path resets the shared text scroll and the cursor.
                    GameState.textScroll = 0;
                    this.board.selection = 0;
                } else if (this.board.selectPressed()) {
                    this.board.selection = 0;
                    if (pieceSprites[2].getTimer() >= 1300) {
                        // On level 0, step 11 waits until pieceSprites[3]'s timer reaches 5940
                        // before any press counts.
                        if (gameMode == 0 && level2 == 0 && this.board.tutorialStep == 11 && pieceSprites[3].getTimer() < 5940) {
                            return;
                        }
                        // Level 8 counts presses in tutorialCounter. At step 1 a press with the
                        // counter at 91 only raises it and changes pieceSprites[3]; other presses
                        // raise both counter and step while pieceSprites[5] is not in state 162.
                        if (gameMode == 0 && level2 == 8) {
                            if (this.board.tutorialStep == 1) {
                                if (this.board.tutorialCounter == 91) {
                                    this.board.tutorialCounter++;
                                    pieceSprites[3].setState(12);
                                } else if (pieceSprites[5].getState() != 162) {
                                    this.board.tutorialCounter++;
                                    this.board.tutorialStep++;
                                }
                            } else if (pieceSprites[5].getState() != 162) {
                                this.board.tutorialCounter++;
                                this.board.tutorialStep++;
                            }
                        } else if (gameMode == 1 || gameMode == 2 || gameMode == 0 && level2 == 0 || gameMode == 0 && level2 == 1 && pieceSprites[5].getState() != 159
                                || gameMode == 0 && level2 == 5 && pieceSprites[3].getState() != 182 || gameMode == 0 && level2 == 12 && pieceSprites[3].getState() != 209
                                || gameMode == 0 && level2 == 18 && pieceSprites[5].getState() != 170 || gameMode == 0 && level2 == 14 && pieceSprites[5].getState() != 163
                                || gameMode == 0 && level2 == 8 && pieceSprites[5].getState() != 162) {
                            this.board.tutorialStep++;
                        }
                        // Level 0 changes its text sprite at steps 2, 3, 4, 7, 9 and 11; steps 3
                        // and 9 also place hintCell at fixed coordinates (8, 160 and 26, 8).
                        if (gameMode == 0 && level2 == 0) {
                            if (this.board.tutorialStep == 2) {
                                pieceSprites[3].setState(166);
                            }
                            if (this.board.tutorialStep == 3) {
                                pieceSprites[3].setState(173);
                                this.board.hintCell.setState(174);
                                this.board.hintX = 8;
                                this.board.hintY = 160;
                            }
                            if (this.board.tutorialStep == 4) {
                                pieceSprites[3].setState(171);
                            }
                            if (this.board.tutorialStep == 7) {
                                pieceSprites[3].setState(172);
                            }
                            if (this.board.tutorialStep == 9) {
                                pieceSprites[3].setState(176);
                                this.board.hintCell.setState(177);
                                this.board.hintX = 26;
                                this.board.hintY = 8;
                            }
                            if (this.board.tutorialStep == 11) {
                                pieceSprites[3].setState(167);
                            }
                        }
                        // Because of the trailing gameMode == 0, this runs only in mode 0, for the
                        // listed levels at step 2. Putting the marker sprite into the tested state
                        // makes the advance condition above fail on later presses of that level.
                        if ((gameMode == 0 && level2 != 0 && this.board.tutorialStep == 2 && (gameMode == 0 && level2 == 1 && pieceSprites[5].getState() != 159
                                || gameMode == 0 && level2 == 5 && pieceSprites[3].getState() != 182 || gameMode == 0 && level2 == 12 && pieceSprites[3].getState() != 209
                                || gameMode == 0 && level2 == 18 && pieceSprites[5].getState() != 170 || gameMode == 0 && level2 == 8 && pieceSprites[5].getState() != 162
                                || gameMode == 0 && level2 == 14 && pieceSprites[5].getState() != 163) || gameMode == 0 && level2 == 0 && this.board.tutorialStep == 15
                                || gameMode == 1 && mode2 == 0 && this.board.tutorialStep == 4 || gameMode == 2 && this.board.tutorialStep == 4) && gameMode == 0) {
                            if (level2 == 1) {
                                pieceSprites[5].setState(159);
                            } else if (level2 == 5) {
                                pieceSprites[3].setState(182);
                            } else if (level2 == 12) {
                                pieceSprites[3].setState(209);
                            } else if (level2 == 18) {
                                pieceSprites[5].setState(170);
                            } else if (level2 == 8) {
                                pieceSprites[5].setState(162);
                            } else if (level2 == 14) {
                                pieceSprites[5].setState(163);
                            }
                        }
                        // Past the last step the step is clamped to its final value and
                        // pieceSprites[2] gets its final state, as in the back branch.
                        if (gameMode == 0 && level2 != 0 && this.board.tutorialStep >= 3 || gameMode == 0 && level2 == 0 && this.board.tutorialStep > 14
                                || gameMode == 1 && mode2 == 0 && this.board.tutorialStep > 3 || gameMode == 2 && this.board.tutorialStep > 3) {
                            if (gameMode == 0) {
                                if (level2 == 0) {
                                    this.board.tutorialStep = 15;
                                    pieceSprites[2].setState(5);
                                } else {
                                    this.board.tutorialStep = 4;
                                    pieceSprites[2].setState(3);
                                }
                            } else if (gameMode == 1 && mode2 == 0) {
                                this.board.tutorialStep = 3;
                                pieceSprites[2].setState(5);
                            } else if (gameMode == 2) {
                                this.board.tutorialStep = 3;
                                pieceSprites[2].setState(5);
                            }
                            // In mode 0 the level's seen flag is set, so it skips state 16 next
                            // time.
                            if (gameMode == 0) {
                                if (level2 == 1) {
                                    this.board.seenLevel1 = true;
                                } else if (level2 == 5) {
                                    this.board.seenLevel5 = true;
                                } else if (level2 == 12) {
                                    this.board.seenLevel12 = true;
                                } else if (level2 == 18) {
                                    this.board.seenLevel18 = true;
                                } else if (level2 == 8) {
                                    this.board.seenLevel8 = true;
                                } else if (level2 == 14) {
                                    this.board.seenLevel14 = true;
                                } else if (level2 == 0) {
                                    this.board.seenLevel0 = true;
                                }
                            } else if (gameMode == 1 && mode2 == 0) {
                                this.board.seenMinigame = false;
                            } else if (gameMode == 2) {
                                this.board.seenChallenge = false;
                            }
                            this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                        }
                    }
                    GameState.textScroll = 0;
                    this.board.refreshView();
                    this.board.selection = 0;
                    this.board.setDelay(59);
                }
                // Up/down scrolling of the text is enabled only for the four listed languages,
                // clamped to 0..maxSelection rather than wrapped.
                if (!language.equals("el") && !language.equals("ru") && !language.equals("zh-hans") && !language.equals("zh-hant")) {
                    return;
                }
                if (this.board.scrollUp()) {
                    if (this.board.selection > 0) {
                        this.board.selection--;
                    }
                    this.board.setDelay(450);
                    return;
                }
                if (this.board.scrollDown()) {
                    if (this.board.selection < this.board.maxSelection) {
                        this.board.selection++;
                    }
                    this.board.setDelay(460);
                    return;
                }
                return;
            // Select at storyFrame 31 jumps the frame to 100; the story then scrolls like state 17
            // and breaks into the shared tail.
            case 18:
                if (this.board.storyFrame == 31 && this.board.selectPressed()) {
                    this.board.storyFrame = 100;
                }
                if (!language.equals("el") && !language.equals("ru") && !language.equals("zh-hans") && !language.equals("zh-hant")) {
                    break;
                }
                if (this.board.scrollUp()) {
                    if (this.board.selection > 0) {
                        this.board.selection--;
                    }
                    this.board.setDelay(450);
                    break;
                }
                if (this.board.scrollDown()) {
                    if (this.board.selection < this.board.maxSelection) {
                        this.board.selection++;
                    }
                    this.board.setDelay(460);
                }
                break;
            // Language list. For example with languageCount 10, moving down onto entry 6 raises
            // scrollOffset from 0 to 1, and wrapping up to an entry above 6 sets it to 10 - 6 = 4.
            case 20:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.selection > 6) {
                            this.board.scrollOffset = languageCount - 6;
                        } else if (this.board.scrollOffset > 0) {
                            this.board.scrollOffset--;
                        }
                    }
                    this.board.setDelay(450);
                } else if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.selection >= 6 && this.board.scrollOffset < languageCount - 6) {
                            this.board.scrollOffset++;
                        } else if (this.board.selection == 0) {
                            this.board.scrollOffset = 0;
                        }
                    }
                    this.board.setDelay(460);
                }
                // Lists of six or fewer entries fit the window, so the offset is held at 0.
                if (languageCount < 7) {
                    this.board.scrollOffset = 0;
                }
                if (!this.board.selectPressed() && !this.board.confirmPressed()) {
                    return;
                }
                // Confirming loads fonts, text and demo message for the chosen index, then ends on
                // the main menu with sendKey(1) and the cursor at 0.
                this.board.scrollOffset = 0;
                this.board.state = 10;
                loadFonts(this.board.selection);
                loadText(textArray[this.board.selection]);
                loadDemoMessage(this.board.selection);
                if (demoString != null) {
                    this.board.state = 36;
                } else {
                    this.board.state = 10;
                }
                this.board.state = 1;
                sendKey(1);
                this.board.selection = 0;
                this.board.refreshView();
                this.board.setDelay(555);
                return;
            // Name entry for a new save. Confirm is refused while labelBuffer holds one of these
            // three fixed six-character values.
            case 21:
                if (this.board.labelBuffer.toString().equals("<<<<<<") || this.board.labelBuffer.toString().equals("------")
                        || this.board.labelBuffer.toString().equals("      ")) {
                    this.board.confirmFlag = false;
                }
                // Accepting the name marks a save, sets busy2 and assigns it to slot 0, then opens
                // the slot menu in state 24.
                if ((this.board.selectPressed() || this.board.confirmPressed()) && this.board.confirmFlag) {
                    this.board.confirmFlag = false;
                    this.board.hasSave = true;
                    this.board.busy2 = true;
                    this.board.state = 24;
                    this.board.refreshView();
                    this.board.assignSlot(0);
                    this.board.setDelay(555);
                }
                // tick runs on every pass in this state, whether or not a key was pressed.
                this.board.tick();
                if (this.board.backPressed()) {
                    this.board.state = 1;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Group picker: up and down move focusIndex over groupCount and set the matching
            // actorsH animation.
            case 22:
                if (this.board.downPressed()) {
                    this.board.focusIndex = this.board.previousGroup(this.board.groupCount, this.board.focusIndex);
                    actorsH[this.board.focusIndex].setState(0 + this.board.focusIndex);
                    this.board.setDelay(555);
                }
                if (this.board.upPressed()) {
                    this.board.focusIndex = this.board.nextGroup(this.board.groupCount, this.board.focusIndex);
                    actorsH[this.board.focusIndex].setState(0 + this.board.focusIndex);
                    this.board.setDelay(555);
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    this.board.busy2 = false;
                    this.board.hasSave = true;
                    background = null;
                    // Confirm starts the first level of the focused group, e.g. focusIndex 2 gives
                    // level2 10.
                    this.board.levelGroup = this.board.focusIndex;
                    level2 = this.board.levelGroup * 5;
                    resetGame();
                    this.board.subState = 0;
                    gameMode = 0;
                    if (level2 == 0 && !this.board.seenLevel0 || level2 == 1 && !this.board.seenLevel1 || level2 == 5 && !this.board.seenLevel5
                            || level2 == 12 && !this.board.seenLevel12 || level2 == 18 && !this.board.seenLevel18 || level2 == 8 && !this.board.seenLevel8
                            || level2 == 14 && !this.board.seenLevel14) {
                        releaseKeys();
                        this.board.state = 16;
                        this.board.refreshView();
                    } else {
                        releaseKeys();
                        this.board.state = 8;
                        this.board.refreshView();
                    }
                    this.board.setDelay(59);
                }
                if (this.board.backPressed()) {
                    this.board.state = 24;
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(59);
                    return;
                }
                return;
            // Mode 1 list, active only when columnIndex is positive. scrollStart keeps the cursor
            // within a window of about nine rows.
            case 23:
                if (this.board.scrollUp() && columnIndex > 0) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    if (this.board.scrollStart > 0) {
                        this.board.scrollStart--;
                    }
                    // Wrapping up to the last entry of a list longer than nine moves the window to
                    // its end, optionCount - 9.
                    if (this.board.selection > 9 && this.board.selection == this.board.optionCount) {
                        this.board.scrollStart = this.board.optionCount - 9;
                    }
                    this.board.setDelay(555);
                }
                if (this.board.scrollDown() && columnIndex > 0) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    // Moving down past entry 9 slides the window by one; any other position resets
                    // it to the top.
                    if (this.board.selection > 9 && this.board.selection <= this.board.optionCount) {
                        this.board.scrollStart++;
                    } else {
                        this.board.scrollStart = 0;
                    }
                    this.board.setDelay(555);
                }
                // Confirm records the entry in mode2 and enters mode 1; entry 0 shows state 16
                // until seenMinigame is set.
                if ((this.board.selectPressed() || this.board.fireHeld() || this.board.confirmPressed()) && columnIndex > 0) {
                    this.board.scrollStart = 0;
                    gameMode = 1;
                    mode2 = this.board.selection;
                    releaseResources();
                    resetGame();
                    if (mode2 == 0 && !this.board.seenMinigame) {
                        this.board.state = 16;
                    } else {
                        this.board.state = 8;
                    }
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.scrollStart = 0;
                    this.board.state = 24;
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Slot menu. With a loaded slot and busy2 clear the options start with continuing the
            // current level; otherwise that entry is missing and every other option moves up by
            // one index.
            case 24:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    // With this table, entry 0 continues at the current level2; entries 1 to 3
                    // pick a group, open the mode 1 list, and start mode 2.
                    if (this.board.slotLoaded && !this.board.busy2) {
                        switch (this.board.selection) {
                            case 0:
                                this.board.editing = false;
                                resetGame();
                                this.board.subState = 0;
                                gameMode = 0;
                                if (level2 == 0 && !this.board.seenLevel0 || level2 == 1 && !this.board.seenLevel1 || level2 == 5 && !this.board.seenLevel5
                                        || level2 == 12 && !this.board.seenLevel12 || level2 == 18 && !this.board.seenLevel18 || level2 == 8 && !this.board.seenLevel8
                                        || level2 == 14 && !this.board.seenLevel14) {
                                    releaseResources();
                                    releaseKeys();
                                    this.board.state = 16;
                                    this.board.refreshView();
                                    break;
                                }
                                releaseResources();
                                releaseKeys();
                                this.board.state = 8;
                                this.board.refreshView();
                                break;
                            case 1:
                                // Label 1 is set while savedSlots is restored from the copies in
                                // tempSlots once setLabel returns.
                                if (this.board.slotLoaded) {
                                    this.board.setLabel((byte) 1, GameController.labelKeys[this.board.animIndex]);
                                    this.board.savedSlots[0] = this.board.tempSlots[0];
                                    this.board.savedSlots[1] = this.board.tempSlots[1];
                                    this.board.savedSlots[2] = this.board.tempSlots[2];
                                    this.board.focusIndex = 0;
                                    loadSprites();
                                    this.board.state = 22;
                                    break;
                                }
                                this.board.focusIndex = 0;
                                loadSprites();
                                this.board.state = 22;
                                break;
                            case 2:
                                this.board.state = 23;
                                this.board.refreshView();
                                releaseKeys();
                                break;
                            case 3:
                                releaseKeys();
                                gameMode = 2;
                                resetGame();
                                background = null;
                                this.board.subState = 0;
                                if (!this.board.seenChallenge) {
                                    this.board.state = 16;
                                } else {
                                    this.board.state = 8;
                                }
                                this.board.refreshView();
                                this.board.setDelay(590);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Second table without the continue entry: 0 picks a group, 1 opens the
                        // mode 1 list, 2 starts mode 2.
                        switch (this.board.selection) {
                            case 0:
                                {
                                    GameState current = this.board;
                                    if (this.board.slotLoaded) {
                                        // slotLoaded is cleared here, so the next pass through
                                        // state 24 keeps using this shorter table.
                                        this.board.slotLoaded = false;
                                        this.board.setLabel((byte) 1, GameController.labelKeys[this.board.animIndex]);
                                        this.board.savedSlots[0] = this.board.tempSlots[0];
                                        this.board.savedSlots[1] = this.board.tempSlots[1];
                                        this.board.savedSlots[2] = this.board.tempSlots[2];
                                        this.board.focusIndex = 0;
                                        loadSprites();
                                        this.board.state = 22;
                                        break;
                                    }
                                    this.board.focusIndex = 0;
                                    loadSprites();
                                    this.board.state = 22;
                                    break;
                                }
                            case 1:
                                this.board.state = 23;
                                this.board.refreshView();
                                releaseKeys();
                                break;
                            case 2:
                                releaseKeys();
                                gameMode = 2;
                                resetGame();
                                background = null;
                                this.board.subState = 0;
                                if (!this.board.seenChallenge) {
                                    this.board.state = 16;
                                } else {
                                    this.board.state = 8;
                                }
                                this.board.refreshView();
                                this.board.setDelay(590);
                                break;
                            default:
                                break;
                        }
                    }
                    // After any entry the slot menu cursor resets to 0.
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                // Back clears slotLoaded and returns to the main menu with label 0 updated.
                if (this.board.backPressed()) {
                    this.board.slotLoaded = false;
                    this.board.state = 1;
                    this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Start screen for an existing save: entry 0 goes to slot choice for a new game (29),
            // entry 1 to slot loading (30).
            case 25:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    switch (this.board.selection) {
                        case 0:
                            this.board.state = 29;
                            break;
                        case 1:
                            this.board.editing = false;
                            this.board.state = 30;
                            break;
                        default:
                            break;
                    }
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.state = 1;
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Submenu with three entries; lastSubmenu records the choice so back from states 43, 5
            // and 6 returns to it.
            case 26:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.setDelay(555);
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    this.board.lastSubmenu = this.board.selection;
                    switch (this.board.selection) {
                        case 0:
                            this.board.state = 43;
                            break;
                        case 1:
                            this.board.state = 5;
                            this.board.selection = 0;
                            break;
                        case 2:
                            this.board.state = 6;
                            this.board.selection = 0;
                            break;
                        default:
                            break;
                    }
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.selection = this.board.previousState;
                    this.board.state = 1;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Slot choice for a new game. An occupied slot, one not equal to emptyLabel, asks
            // first in state 32; an empty one is cleared and goes to name entry in state 31.
            case 29:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    // animIndex keeps the chosen slot for the label and assignSlot calls that
                    // follow.
                    this.board.animIndex = this.board.selection;
                    if (!this.board.savedSlots[this.board.animIndex].equals(this.board.emptyLabel)) {
                        this.board.state = 32;
                    } else {
                        this.board.clearSlot();
                        this.board.state = 31;
                        this.board.shuffle();
                    }
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.selection = 0;
                    this.board.state = 25;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Slot loading. A filled slot becomes activeSlotName and the slot menu opens; choosing
            // an empty slot only sets held.
            case 30:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(this.board.optionCount);
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(this.board.optionCount);
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    this.board.slotLoaded = true;
                    this.board.animIndex = this.board.selection;
                    if (!this.board.savedSlots[this.board.animIndex].equals(this.board.emptyLabel)) {
                        this.board.activeSlotName = this.board.savedSlots[this.board.animIndex];
                        // tempSlots keeps the three labels across both setLabel calls, and
                        // savedSlots is restored from it afterwards.
                        this.board.tempSlots[0] = this.board.savedSlots[0];
                        this.board.tempSlots[1] = this.board.savedSlots[1];
                        this.board.tempSlots[2] = this.board.savedSlots[2];
                        this.board.setLabel((byte) 0, 0);
                        this.board.animIndex = this.board.selection;
                        this.board.setLabel((byte) 1, GameController.labelKeys[this.board.animIndex]);
                        this.board.savedSlots[0] = this.board.tempSlots[0];
                        this.board.savedSlots[1] = this.board.tempSlots[1];
                        this.board.savedSlots[2] = this.board.tempSlots[2];
                        this.board.state = 24;
                        this.board.refreshView();
                    } else {
                        this.board.held = true;
                    }
                    this.board.setDelay(555);
                }
                // Back clears held, its count and slotLoaded before returning to state 25.
                if (this.board.backPressed()) {
                    this.board.holdCount = 0;
                    this.board.held = false;
                    this.board.slotLoaded = false;
                    this.board.selection = 0;
                    this.board.state = 25;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Name entry for the slot in animIndex, using the same three refused buffer values as
            // state 21.
            case 31:
                if (this.board.labelBuffer.toString().equals("<<<<<<") || this.board.labelBuffer.toString().equals("------")
                        || this.board.labelBuffer.toString().equals("      ")) {
                    this.board.confirmFlag = false;
                }
                if ((this.board.selectPressed() || this.board.confirmPressed()) && this.board.confirmFlag) {
                    this.board.confirmFlag = false;
                    this.board.editing = false;
                    this.board.state = 24;
                    this.board.refreshView();
                    // The name is assigned to animIndex only after state 24 is set and the view
                    // refreshed; the buffer is then cleared.
                    this.board.assignSlot(this.board.animIndex);
                    this.board.clearSlot();
                    this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                    this.board.setLabel((byte) 0, 0);
                    this.board.setDelay(555);
                }
                // Back leaves only while the chosen slot is still empty; once it holds a name,
                // back does nothing here.
                if (this.board.backPressed() && this.board.savedSlots[this.board.animIndex].equals(this.board.emptyLabel)) {
                    this.board.state = 29;
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                this.board.tick();
                return;
            // Overwrite question. Select goes to name entry, restoring savedSlots from tempSlots
            // after setLabel and putting animIndex back to the slot saved in slot before the call.
            case 32:
                if (this.board.selectPressed()) {
                    this.board.state = 31;
                    int slot = this.board.animIndex;
                    this.board.tempSlots[0] = this.board.savedSlots[0];
                    this.board.tempSlots[1] = this.board.savedSlots[1];
                    this.board.tempSlots[2] = this.board.savedSlots[2];
                    this.board.setLabel((byte) 1, GameController.labelKeys[this.board.animIndex]);
                    this.board.animIndex = slot;
                    this.board.savedSlots[0] = this.board.tempSlots[0];
                    this.board.savedSlots[1] = this.board.tempSlots[1];
                    this.board.savedSlots[2] = this.board.tempSlots[2];
                    this.board.shuffle();
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.state = 29;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Shown for a newly unlocked zone; any confirm key makes the zone the level group and
            // opens the group picker.
            case 33:
                if (!this.board.selectPressed() && !this.board.confirmPressed() && !this.board.fireHeld()) {
                    return;
                }
                this.board.levelGroup = this.board.zone;
                actorsH[this.board.levelGroup].setState(0 + this.board.levelGroup);
                loadSprites();
                this.board.state = 22;
                this.board.refreshView();
                this.board.setDelay(555);
                return;
            // Shown for a column entry; confirm then starts the current level through state 16 or
            // 8 by the seen-level test.
            case 34:
                if (!this.board.selectPressed() && !this.board.confirmPressed()) {
                    return;
                }
                if (level2 == 0 && !this.board.seenLevel0 || level2 == 1 && !this.board.seenLevel1 || level2 == 5 && !this.board.seenLevel5
                        || level2 == 12 && !this.board.seenLevel12 || level2 == 18 && !this.board.seenLevel18 || level2 == 8 && !this.board.seenLevel8
                        || level2 == 14 && !this.board.seenLevel14) {
                    releaseResources();
                    this.board.state = 16;
                } else {
                    releaseResources();
                    this.board.state = 8;
                }
                this.board.refreshView();
                this.board.setDelay(555);
                return;
            // Quit question. Select leaves play for the main menu and sets stateCode to 9, so a
            // later resume goes to state 9; back returns to the pause menu.
            case 35:
                if (this.board.selectPressed()) {
                    releaseResources();
                    this.board.state = 1;
                    stateCode = 9;
                    this.board.setLabel((byte) 0, GameController.labelKeys[this.board.animIndex]);
                    this.board.refreshView();
                    this.board.subState = 0;
                    this.board.selection = 0;
                    this.board.setDelay(59);
                }
                if (this.board.backPressed()) {
                    this.board.state = 14;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Select moves on to state 10, where any key returns to the main menu.
            case 36:
                if (this.board.selectPressed()) {
                    this.board.state = 10;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Language list reached from the pause menu; it scrolls like state 20, but confirm
            // resumes play the same way as entry 0 of state 14 before loading the chosen language.
            case 39:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.selection > 6) {
                            this.board.scrollOffset = languageCount - 6;
                        } else if (this.board.scrollOffset > 0) {
                            this.board.scrollOffset--;
                        }
                    }
                    this.board.setDelay(450);
                } else if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.selection >= 6 && this.board.scrollOffset < languageCount - 6) {
                            this.board.scrollOffset++;
                        } else if (this.board.selection == 0) {
                            this.board.scrollOffset = 0;
                        }
                    }
                    this.board.setDelay(460);
                }
                if (languageCount < 7) {
                    this.board.scrollOffset = 0;
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    this.board.scrollOffset = 0;
                    if (stateCode == 18) {
                        this.board.state = 18;
                    } else {
                        this.board.state = 9;
                        if (hasIntro && !introPlayed && movementState == 0) {
                            nextState = 0;
                            cells[1][0].setState(2);
                            queueAction(7, 0, 0, 0, 0, 0, 0);
                            nextState = 0;
                            shotPhase = 0;
                            this.board.cursorX = 154;
                            movementState = 0;
                            scoreBackup = 0;
                            releaseKeys();
                        }
                    }
                    loadFonts(this.board.selection);
                    loadText(textArray[this.board.selection]);
                    loadDemoMessage(this.board.selection);
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.state = 14;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // End screen: any confirm key returns mode 0 to the main menu and mode 1 to its list.
            case 40:
                if (gameMode == 0 && (this.board.selectPressed() || this.board.confirmPressed() || this.board.fireHeld())) {
                    this.board.state = 1;
                    this.board.refreshView();
                    this.board.setDelay(5);
                }
                if (gameMode == 1 && (this.board.selectPressed() || this.board.confirmPressed() || this.board.fireHeld())) {
                    this.board.state = 23;
                    GameState.textScroll = 0;
                    this.board.refreshView();
                    this.board.setDelay(5);
                    return;
                }
                return;
            // Text page opened from the submenu; selection moves without wrapping and back
            // restores lastSubmenu.
            case 43:
                if (this.board.scrollUp()) {
                    this.board.selection--;
                }
                if (this.board.scrollDown()) {
                    this.board.selection++;
                }
                if (this.board.backPressed()) {
                    this.board.selection = 0;
                    this.board.selection = this.board.lastSubmenu;
                    this.board.state = 26;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Any exception from openLink is discarded, so the screen stays in place with the
            // cursor reset.
            case 44:
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    try {
                        ((BaseScreen) this).openLink(secondLink);
                    } catch (Exception e) {}
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.selection = this.board.previousState;
                    this.board.state = 1;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Same as state 44 but for firstLink; back restores the main-menu cursor.
            case 45:
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    try {
                        ((BaseScreen) this).openLink(firstLink);
                    } catch (Exception e) {}
                    this.board.selection = 0;
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.selection = 0;
                    this.board.selection = this.board.previousState;
                    this.board.state = 1;
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                return;
            // Language list reached from options; it scrolls like state 20, and both confirm and
            // back return to state 4 with entry 1 under the cursor.
            case 46:
                if (this.board.scrollUp()) {
                    this.board.selection = this.board.previousIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.selection > 6) {
                            this.board.scrollOffset = languageCount - 6;
                        } else if (this.board.scrollOffset > 0) {
                            this.board.scrollOffset--;
                        }
                    }
                    this.board.setDelay(450);
                } else if (this.board.scrollDown()) {
                    this.board.selection = this.board.nextIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (this.board.selection >= 6 && this.board.scrollOffset < languageCount - 6) {
                            this.board.scrollOffset++;
                        } else if (this.board.selection == 0) {
                            this.board.scrollOffset = 0;
                        }
                    }
                    this.board.setDelay(460);
                }
                if (languageCount < 7) {
                    this.board.scrollOffset = 0;
                }
                if (this.board.selectPressed() || this.board.confirmPressed()) {
                    this.board.scrollOffset = 0;
                    this.board.state = 4;
                    loadFonts(this.board.selection);
                    loadText(textArray[this.board.selection]);
                    loadDemoMessage(this.board.selection);
                    this.board.selection = 1;
                    this.board.refreshView();
                    this.board.setDelay(555);
                }
                if (this.board.backPressed()) {
                    this.board.selection = 1;
                    this.board.state = 4;
                    this.board.refreshView();
                    this.board.setDelay(555);
                    return;
                }
                return;
            // Select opens secondLink and returns at once, with no refresh; back goes to the main
            // menu.
            case 47:
                if (this.board.selectPressed()) {
                    try {
                        ((BaseScreen) this).openLink(secondLink);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (this.board.backPressed()) {
                    this.board.state = 1;
                    this.board.refreshView();
                    this.board.setDelay(5);
                    return;
                }
                return;
            default:
                return;
        }
        // Reached only from states 9 and 18.
        if (this.board.selectPressed()) {
            if (gameMode == 1 && firstPassFlag == 1) {
                firstPassFlag = 2;
            }
            if (gameMode == 0 && secondPassFlag == 1) {
                secondPassFlag = 2;
            }
        }
        // Left and right step level2 through 0..24 with wrap-around in mode 0 (0 left gives 24, 24
        // right gives 0) and mode2 through 0..14 in mode 1, restarting the game each time.
        if (appVersion != null && !appVersion.equals("") && appVersion.equals("1")) {
            if (this.board.leftPressed()) {
                releaseKeys();
                if (gameMode == 0) {
                    if (level2 > 0) {
                        level2--;
                    } else {
                        level2 = 24;
                    }
                    resetGame();
                    if (level2 == 0 && !this.board.seenLevel0 || level2 == 1 && !this.board.seenLevel1 || level2 == 5 && !this.board.seenLevel5
                            || level2 == 12 && !this.board.seenLevel12 || level2 == 18 && !this.board.seenLevel18 || level2 == 8 && !this.board.seenLevel8
                            || level2 == 14 && !this.board.seenLevel14) {
                        releaseResources();
                        this.board.state = 16;
                    } else {
                        releaseResources();
                        this.board.state = 8;
                    }
                } else if (gameMode == 1) {
                    if (mode2 > 0) {
                        mode2--;
                    } else {
                        mode2 = 14;
                    }
                    this.board.state = 8;
                    resetGame();
                }
                this.board.refreshView();
                this.board.setDelay(57);
            }
            if (this.board.rightPressed()) {
                releaseKeys();
                if (gameMode == 0) {
                    if (level2 < 24) {
                        level2++;
                    } else {
                        level2 = 0;
                    }
                    resetGame();
                    if (level2 == 0 && !this.board.seenLevel0 || level2 == 1 && !this.board.seenLevel1 || level2 == 5 && !this.board.seenLevel5
                            || level2 == 12 && !this.board.seenLevel12 || level2 == 18 && !this.board.seenLevel18 || level2 == 8 && !this.board.seenLevel8
                            || level2 == 14 && !this.board.seenLevel14) {
                        releaseResources();
                        this.board.state = 16;
                    } else {
                        releaseResources();
                        this.board.state = 8;
                    }
                } else if (gameMode == 1) {
                    if (mode2 < 14) {
                        mode2++;
                    } else {
                        mode2 = 0;
                    }
                    releaseResources();
                    this.board.state = 8;
                    resetGame();
                }
                this.board.refreshView();
                this.board.setDelay(57);
            }
        }
        // Back during play opens the pause menu unless busy or finished; with movementState 1 the
        // score backup is kept in savedScore.
        if (this.board.backPressed() && !busy && !finished) {
            releaseKeys();
            this.board.selection = 0;
            this.board.state = 14;
            if (movementState == 1) {
                savedScore = scoreBackup;
            }
            this.board.refreshView();
            this.board.setDelay(555);
        }
        // Firing is handled in state 9 when no pause, busy, cancel or finish flag is set and
        // cells[1][0] is not in state 2, or in state 18 once storyFrame reaches 141 without
        // endFlag; both also need chargeState 1 and the two enable flags.
        if (this.board.state == 9 && chargeState == 1 && !busy && !cancelled && !finished && !pauseFlag && !busyFlag && cells[1][0].getState() != 2 && fireEnabled && inputEnabled
                || this.board.state == 18 && this.board.storyFrame >= 141 && !endFlag && chargeState == 1 && fireEnabled && inputEnabled) {
            // These returns come before any key is read, so the first select press in play only
            // arms the pass flag and does not start a charge.
            if (gameMode == 1 && firstPassFlag != 2) {
                return;
            }
            if (gameMode == 0 && secondPassFlag != 2) {
                return;
            }
            // Holding the fire key charges the gauge; releasing it shoots
            int mask = 0x200000 | keyBit(21);
            // The mask combines a fixed bit with keyBit(21); the hold branch runs while either is
            // down.
            if ((((BaseScreen) this).getKeyStates() & mask) != 0) {
                if (holdPhase == 0) {
                    cells[0][0].setState(26);
                    holdPhase = 1;
                }
                // A hold that keeps cells[0][0]'s timer running to 2900 restarts the charge: gauge
                // bounds, offset and aim are reset and the animation starts again.
                if (holdPhase == 1 && cells[0][0].getTimer() >= 2900) {
                    lastChoice = -1;
                    gaugeTop = 46;
                    gaugeBottom = gaugeTop + 3;
                    gaugeOffset = 0;
                    cells[0][0].setState(26);
                    aimState = 0;
                }
            }
            // Release is detected as no keys at all with phase 1. For example gaugeLevel 5 drops
            // to 4, giving shotLevel 2, targetColumn 2 and shotY 4 * 11 + 41 = 85; at 0 it stays 0
            // and shotY is 41.
            if (((BaseScreen) this).getKeyStates() == 0 && holdPhase == 1) {
                sendKey(4);
                if (gaugeLevel > 0) {
                    gaugeLevel--;
                }
                chainActive = false;
                shotLevel = (byte) (gaugeLevel / 2);
                targetColumn = shotLevel;
                shotY = gaugeLevel * 11 + 41;
                gaugeOffset = 0;
                cells[0][0].setState(24);
                holdPhase = 0;
                lastChoice = -1;
                aimState = 0;
                // chargeState 2 stops the branch above from running again, and fired records the
                // shot for code that reads it later.
                chargeState = 2;
                cells[0][90].setState(43 + action);
                pieceY = 224;
                fired = true;
                return;
            }
        }
    }
}
