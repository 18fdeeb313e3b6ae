/*
 * Draws and steers the game's screens, chosen by the integer screenState. These cover menus,
 * scrolling text, the gameplay info boxes, level and tutorial loading, tutorials, name entry and
 * the save record. A caller sets screenState and then calls updateState, which fixes the default
 * menu entry and the soft-key labels for that screen. The loaders advance one step per call,
 * counting frameCount up to a threshold before they switch screen. All text goes through
 * drawWrappedText or drawBitmapText, which use a bitmap font for Latin languages and the system
 * font for Greek, Russian and Chinese. Shared fields such as scrollOffset, rowSpacing, frameCount
 * and tutorialStep are read and written by several methods, and handleSave serializes progress in
 * one fixed field order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object per game, built with its GameBoard; its public fields are the state that the draw,
 * input and save methods read and change between frames.
 */
public class GameScreen implements GameConstants {

    /**
     * The game object this screen draws for; every method reaches screen size, strings, language,
     * fonts, key states and records through it.
     */
    public GameBoard app;

    /**
     * Current screen state identifier.
     */
    public int screenState;

    /**
     * Loaded at frame 45 of the loading screen and set to null when that screen ends.
     */
    public Image splashImage;

    /**
     * Pixel positions of the board slots, indexed [row][col].
     */
    public int[][] slotX;
    public int[][] slotY;

    /**
     * Frames of the effect sheet, loaded by initSprites and dropped when a tutorial intro
     * finishes.
     */
    public Frame[] effectFrames;
    public Image overlayImage;
    public Frame[] menuSprites;
    /**
     * Menu sheet: drawMenuItems draws frame 6 behind a plain row, frame 7 behind the selected row,
     * frames 0 to 4 as level-list icons and frame 1 beside locked rows.
     */
    public SpriteSheet menuSheet;
    public SpriteSheet softKeyLabels;
    public Image boardImage;
    public Image backgroundImage;
    public Image effectImage;
    public Image shadowImage;
    public Image cellImages;
    public SpriteSheet bubbleImages;
    public SpriteSheet borderSheet;
    public SpriteSheet messagePanel;
    public SpriteSheet numberFont;

    /**
     * Top row of the six-row window of the language list (screens 20, 39 and 46).
     */
    public int languageOffset;
    /**
     * The submenu entry last opened (screen 26).
     */
    public int lastSubmenu;
    /**
     * Presses counted in the tutorial of level 8.
     */
    public int tutorialCounter;
    /**
     * Frame counter of the screen-18 intro, and the countdown of a round (154 when full).
     */
    public int introTimer;
    public int timeLeft;
    /**
     * Height of the gauge; the height kept while screen 18 runs, and the shots counted.
     */
    public int gaugeLevel;
    public int savedGaugeLevel;
    public int shotsFired;
    /**
     * Scoring turns in a row, cells popped this turn and last turn, and the round's counters.
     */
    public int comboStreak;
    public int popsThisTurn;
    public int popsLastTurn;
    public int bonusPoints;
    public int bonusCount;
    public int comboCount, bonusTimer, dropCount, poppedCount, droppedCount, chainCount, bestChain,
            bonus, levelBonus, hits, misses, rowsAdded, rowsCleared, phase;
    public boolean needsSave;

    /**
     * Score shown on the score box and the counters that animate towards it.
     */
    public long score;
    public int targetScore;
    public int currentScore;

    public int pendingLevel;
    public int levelReached;
    public int spareM;
    public int spareN;
    public int spareO;
    public int lives;
    public int spareQ;
    /**
     * Each unit is worth 1000 points on the result and stats screens; drawStatsScreen overwrites
     * values of 2 or less with 0.
     */
    public int multiplier;
    /**
     * Raised 100 at a time by drawLevelInfo outside screen 9, shown in the score box on screen 18
     * and added to the total on the stats screen.
     */
    public int bonusGameScore;
    public int spareT;
    public int spareU;

    /**
     * Set per screen by updateState, for example 6 on screen 1, 4 on screen 2 and the last
     * unlocked puzzle on screen 23.
     */
    public int lastMenuIndex;
    public int lastGroupIndex;

    /**
     * Stage shown in mode 2, starting at 1; saved and loaded by handleSave and copied to
     * levelReached by endRound.
     */
    public int stageNumber;

    /**
     * False while the shown score counter in drawLevelInfo is still climbing towards targetScore,
     * true once it has reached it.
     */
    public boolean scoreCaughtUp;

    /**
     * Scroll offset of the level list.
     */
    public int listOffset;

    /**
     * Glyph cell size of the active font and the extra spacing between menu rows.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int rowSpacing;

    /**
     * Index of the first visible text line in scrollable text views.
     */
    public int scrollOffset;

    /**
     * Anchor used for the wrapped text lines.
     */
    public int lineAnchor;

    /**
     * drawWrappedText copies its x here and hands it to drawBitmapText for every line.
     */
    public int textX;

    /**
     * Vertical distance between wrapped text lines.
     */
    public int lineSpacing;

    public int pendingX;

    /**
     * Set to 200 while a highlighted ('~') line is being drawn.
     */
    public int highlightFlag;

    /**
     * Index of the last line of the current wrapped text.
     */
    public int lastLineIndex;

    /**
     * Number of characters after which Chinese text is broken into lines.
     */
    public int wrapChars;

    /**
     * Elapsed play time.
     */
    public int hours;
    public int minutes;
    public int seconds;
    public int ticks;

    public String inputBuffer;

    /**
     * Frame counter of the loading screens.
     */
    public int frameCount;

    /**
     * Built on cellSheet by drawTutorialLoadingScreen; in mode 0 it starts on animation 174 and
     * drawFirstLevelTutorial moves it to 175 at step 12.
     */
    public AnimatedSprite markerSprite;
    /**
     * Loaded from frames 3073 and sheet 3072; the loaders check it, or app.cells, for null first,
     * so it is loaded once and then reused.
     */
    public SpriteSheet cellSheet;
    public SpriteSheet secondLayerSheet;
    public SpriteSheet effectSheet;
    public SpriteSheet cannonSheet;
    public SpriteSheet tutorialSheet;
    public SpriteSheet sprites6;

    /**
     * Position of the marker sprite on the tutorial screens.
     */
    public int tutorialMarkerX;
    public int tutorialMarkerY;

    /**
     * Current step of the tutorial sequence.
     */
    public byte tutorialStep;

    /**
     * Text index shown in the tutorial panel.
     */
    public int tutorialTextId;

    /**
     * Taken from 140 (142 on step 10) to give the tutorial text width: 140 - 80 = 60 pixels by
     * default.
     */
    public int wrapWidthInset;
    public Frame[] cellFrames;
    public Frame[] secondLayerFrames;
    public Frame[] tutorialActorFrames;

    public boolean hintShowing;
    public int hintTimer;
    public int hintDuration;

    public boolean emptySlotNoticeShowing;
    public int emptySlotNoticeTimer;

    /**
     * Five values, written and read in order by handleSave and zeroed by resetGameData.
     */
    public int[] unlockedWorlds;

    public byte spareByte;

    /**
     * Set to 0 by both loaders in mode 2 just before initSprites runs.
     */
    public byte playState;
    public int spareInt;
    /**
     * When set, drawLanguageSelect applies soft-key layout 1 on its next frame and clears the
     * flag, so the layout is applied once.
     */
    public boolean navPending;

    /**
     * Display names of all supported languages.
     */
    public String[] languageNames;

    /**
     * Display names of the languages available in this build, in list order.
     */
    public String[] languageLabels;

    public int spareIndex;

    /**
     * Derived on screen 22 as highestUnlockedLevel / 5; list rows above it get frame 1, and
     * drawNewWorldScreen shows string 143 plus this value.
     */
    public int highestUnlockedWorld;

    /**
     * Saved progress counted in levels; 12 gives highestUnlockedWorld 2.
     */
    public int highestUnlockedLevel;

    /**
     * Saved; updateState copies it into scrollOffset on screen 22 so the world list opens on it,
     * and resets it to 0 on screen 24.
     */
    public int selectedWorld;

    /**
     * Set by the first digit key in handleTextInput and cleared when the clear key brings the
     * cursor back to position 0; while false drawHint may show its hint.
     */
    public boolean nameTyped;

    /**
     * Number of blank characters found when the entered name is committed.
     */
    public int dashCount;

    /**
     * Name of the slot last committed by commitText, written as the last string of the save
     * record.
     */
    public String currentSlotName;

    /**
     * Name of an unused slot; updateState compares slot names to it with equals to pick the soft
     * keys on screen 31.
     */
    public String emptyLabel;

    /**
     * Names of the three save slots.
     */
    public String[] saveNames;

    public String[] saveNamesBackup;

    /**
     * Currently selected save slot (0-2).
     */
    public int selectedSlot;

    /**
     * Saved and loaded beside selectedSlot.
     */
    public int lastSlot;

    public int blinkCounter;

    /**
     * Position of the cursor in the name-entry field.
     */
    public int cursorIndex;

    /**
     * Set to 0 when left or right moves the name cursor, and to -1 by resetInput.
     */
    public int lastNav;

    /**
     * Characters reachable by multi-tap on the keypad.
     */
    public String alphabet;

    /**
     * Text the player enters.
     */
    public StringBuffer inputText;

    /**
     * Multi-tap state of the name entry.
     */
    public byte keyState;
    /**
     * Frames since the last digit key, counted up to 20 while no digit is held; at 20 the current
     * letter is settled and the next key starts a new position.
     */
    public byte holdTicks;
    /**
     * Digit last used, -1 before any key and 0 after a letter settles; a key other than this one
     * starts a new letter.
     */
    public byte lastKey;
    /**
     * Presses of the same key within the pause, wrapping after three letters, or after four on
     * keys 7 and 9.
     */
    public byte repeatCount;

    /**
     * Set at frame 25 of level loading, where themeVariant is also drawn with randomInRange(0, 4).
     */
    public int bonusRoundKind;
    public int themeVariant;
    public HitBox[][] cellHitBoxes;
    public HitBox[][] cellLeftLinkBoxes;
    public HitBox[][] cellMiddleBoxes;
    public HitBox[][] cellRightLinkBoxes;
    /**
     * Four parallel tables with one box per board slot (77 slots), built afresh at frame 20 of
     * each level load; the four piece tables below hold one box each for the current piece.
     */
    public HitBox[][] slotHitBoxes;
    public HitBox[][] slotLeftLinkBoxes;
    public HitBox[][] slotMiddleBoxes;
    public HitBox[][] slotRightLinkBoxes;
    public HitBox[][] pieceHitBoxes;
    public HitBox[][] pieceLeftLinkBoxes;
    public HitBox[][] pieceMiddleBoxes;
    public HitBox[][] pieceRightLinkBoxes;

    /**
     * While above -1, setSoftKeyLayout clears both labels before applying a layout.
     */
    public int lastMainMenuEntry;

    public String pendingTitle;
    public String pendingSubtitle;

    /**
     * Soft-key labels drawn at the screen corners, -1 for none.
     */
    public int leftSoftKey;
    public int rightSoftKey;

    /**
     * Tutorial-seen flags, saved and loaded in a fixed order by handleSave and cleared by
     * resetGameData and by loading a missing record.
     */
    public boolean level0TutorialSeen;
    public boolean level1TutorialSeen;
    public boolean level5TutorialSeen;
    /**
     * progressSaved is set by each save and moves the pause menu's first entry; slotLoaded and
     * hideContinueEntry pick the game-mode menu's entries and default row.
     */
    public boolean level8TutorialSeen, level12TutorialSeen, level14TutorialSeen, level18TutorialSeen, puzzleTutorialSeen, challengeTutorialSeen, progressSaved, hasSavedGame, flag12, slotLoaded,
            hideContinueEntry;

    public GameScreen(GameBoard app) {

        // The game starts on screen 11; the remaining assignments set the text layout, the clock
        // and the name-entry defaults.
        this.screenState = 11;
        this.score = 0L;
        this.spareO = 0;
        this.lives = 77;
        this.lastMenuIndex = 0;
        this.lastGroupIndex = 0;
        this.stageNumber = 1;
        this.scoreCaughtUp = true;
        this.scrollOffset = 0;
        this.lineAnchor = 20;
        this.textX = 10;
        this.lineSpacing = 18;
        this.pendingX = 0;
        this.highlightFlag = 0;
        this.lastLineIndex = -1;
        this.wrapChars = 8;
        this.hours = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.ticks = 0;
        this.inputBuffer = "";
        this.frameCount = 0;
        this.tutorialStep = (byte) 0;
        this.tutorialTextId = -1;
        this.wrapWidthInset = 80;
        this.hintShowing = false;
        this.hintTimer = 0;
        this.hintDuration = 50;
        // Five entries, the count handleSave reads and writes.
        this.unlockedWorlds = new int[5];
        this.spareByte = (byte) 0;
        this.languageNames = new String[] {"Brazilian Portuguese", "Czech", "German", "Greek", "English", "Spanish",
                "French", "Croatia", "Hungarian", "Italian", "Dutch", "Polish", "Portuguese", "Romania", "Russian",
                "Slovak", "Neutral Spanish", "Chinese Simplified", "Chinese Traditional"};
        // Sized to match languageNames; drawLanguageSelect fills the first app.languageCount
        // entries.
        this.languageLabels = new String[19];
        this.highestUnlockedWorld = 0;
        this.highestUnlockedLevel = 0;
        this.selectedWorld = 0;
        this.dashCount = -1;
        this.currentSlotName = "";
        this.emptyLabel = " Empty ";
        this.saveNames = new String[] {emptyLabel, emptyLabel, emptyLabel};
        this.saveNamesBackup = new String[] {emptyLabel, emptyLabel, emptyLabel};
        this.selectedSlot = 0;
        this.lastSlot = 0;
        this.blinkCounter = 0;
        // Index 0 ('_') is never chosen by a digit key, because handleTextInput adds 1 to the
        // index; keys 2 to 9 reach 'A' to 'Z'.
        this.alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        this.keyState = (byte) 0;
        // holdTicks starts at 0 here, while resetInput sets it to 20 before a name is typed.
        this.holdTicks = (byte) 0;
        this.lastKey = (byte) -1;
        this.repeatCount = (byte) 0;
        this.bonusRoundKind = -1;
        this.themeVariant = -1;
        this.lastMainMenuEntry = -1;
        this.pendingTitle = "";
        this.pendingSubtitle = "";
        this.leftSoftKey = -1;
        this.rightSoftKey = -1;
        this.app = app;
    }

    /**
     * Sets the menu selection and the soft keys for the current screen.
     */
    public void updateState() {
        // Each case picks a soft-key layout, and cases that set lastMenuIndex also fix the menu's
        // value for that screen; screens not listed keep their keys and index.
        switch (screenState) {
        case 21:
            setSoftKeyLayout(2);
            break;

        case 43:
            setSoftKeyLayout(6);
            break;

        case 1:
            lastMenuIndex = 6;
            setSoftKeyLayout(1);
            break;

        case 2:
            lastMenuIndex = 4;
            setSoftKeyLayout(1);
            break;

        case 4:
            lastMenuIndex = 1;
            setSoftKeyLayout(2);
            break;

        case 39:
            setSoftKeyLayout(2);
            break;

        case 44:
            setSoftKeyLayout(2);
            break;

        case 14:
            lastMenuIndex = 3;
            setSoftKeyLayout(1);
            break;

        // Without demoUrl the value is 2, or 3 with a loaded slot; hideContinueEntry is tested
        // last, so it overrides slotLoaded and gives 2.
        case 24:
            scrollOffset = 0;
            selectedWorld = 0;
            lastMenuIndex = 2;
            if (slotLoaded) {
                lastMenuIndex = 3;
            }

            if (hideContinueEntry) {
                lastMenuIndex = 2;
            }

            // With demoUrl the default choice is one lower in each case.
            if (app.demoUrl != null) {
                lastMenuIndex = 1;
                if (slotLoaded) {
                    lastMenuIndex = 2;
                }

                if (hideContinueEntry) {
                    lastMenuIndex = 1;
                }
            }
            setSoftKeyLayout(2);
            break;

        case 29:
            lastMenuIndex = 2;
            setSoftKeyLayout(2);
            break;

        case 30:
            lastMenuIndex = 2;
            setSoftKeyLayout(2);
            break;

        // lastMenuIndex becomes the last unlocked puzzle; with none unlocked it is -1 and layout 6
        // leaves only the right key.
        case 23:
            listOffset = 0;
            lastMenuIndex = app.unlockedPuzzleCount - 1;
            if (app.unlockedPuzzleCount > 0) {
                setSoftKeyLayout(2);
                break;
            }

            setSoftKeyLayout(6);
            break;

        case 22:
            scrollOffset = selectedWorld;
            // highestUnlockedLevel / 5 gives the highest reachable row, so 12 items give row 2.
            highestUnlockedWorld = highestUnlockedLevel / 5;
            lastMenuIndex = 5;
            lastGroupIndex = highestUnlockedWorld;
            setSoftKeyLayout(2);
            break;

        case 10:
            clearSoftKeys();
            setSoftKeyLayout(1);
            break;

        case 12:
            setSoftKeyLayout(1);
            break;

        case 40:
            setSoftKeyLayout(1);
            break;

        case 15:
            setSoftKeyLayout(1);
            break;

        case 34:
            setSoftKeyLayout(1);
            break;

        case 33:
            setSoftKeyLayout(1);
            break;

        case 36:
            setSoftKeyLayout(1);
            break;

        case 16:
            setSoftKeyLayout(16);
            break;

        case 5:
            setSoftKeyLayout(16);
            break;

        case 6:
            setSoftKeyLayout(16);
            break;

        case 26:
            lastMenuIndex = 2;
            setSoftKeyLayout(2);
            break;

        case 13:
            setSoftKeyLayout(3);
            break;

        case 47:
            setSoftKeyLayout(3);
            break;

        case 19:
            setSoftKeyLayout(3);
            break;

        case 11:
            setSoftKeyLayout(3);
            break;

        case 32:
            setSoftKeyLayout(3);
            break;

        case 35:
            setSoftKeyLayout(3);
            break;

        case 7:
            setSoftKeyLayout(3);
            break;

        // Classic levels other than 0 show layout 8 before tutorial step 3, level 0 before step
        // 15; after that layout 14 gives labels 0 and 3.
        case 17:
            if ((app.classicLevel != 0 && tutorialStep < 3) || (app.classicLevel == 0 && tutorialStep < 15)) {
                setSoftKeyLayout(8);
            } else {
                setSoftKeyLayout(14);
            }
            break;

        case 18:
            clearSoftKeys();
            break;

        // The language list only restarts the hint timer; its soft keys are left as they were.
        case 20:
            hintTimer = 0;
            break;

        case 0:
            clearSoftKeys();
            break;

        case 8:
            clearSoftKeys();
            break;

        case 37:
            setSoftKeyLayout(6);
            break;

        case 38:
            setSoftKeyLayout(6);
            break;

        case 9:
            setSoftKeyLayout(13);
            break;

        // An empty slot gets both labels (layout 2), a named slot only the left one (layout 1).
        case 31:
            if (saveNames[selectedSlot].equals(emptyLabel)) {
                setSoftKeyLayout(2);
            } else {
                setSoftKeyLayout(1);
            }
            break;

        case 25:
            hasSavedGame = true;
            lastMenuIndex = 2;
            lastMenuIndex = 1;
            setSoftKeyLayout(2);
            break;

        case 45:
            setSoftKeyLayout(2);
            break;

        default:
            break;
        }
        // rowSpacing goes back to 0 on every state change, so the next menu starts from the plain
        // 17-pixel row step.
        rowSpacing = 0;
    }

    /**
     * Draws a small scroll arrow at (x, y): direction 2 points up, 3 points down.
     */
    public void drawNavArrow(Graphics g, int direction, int x, int y) {
        // Rows 10, 8, 6, 4 and 2 pixels wide, narrowing upward, form the up arrow; the down arrow
        // is the same shape flipped. The clip is reset to the full screen first.
        if (direction == 2) {
            g.setClip(0, 0, app.screenWidth(), app.screenHeight());
            g.setColor(16777215);
            g.drawLine(x, y + 4, x + 9, y + 4);
            g.drawLine(x + 1, y + 3, x + 1 + 7, y + 3);
            g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
            g.drawLine(x + 3, y + 1, x + 3 + 3, y + 1);
            g.drawLine(x + 4, y, x + 4 + 1, y);
        } else if (direction == 3) {
            g.setClip(0, 0, app.screenWidth(), app.screenHeight());
            g.setColor(16777215);
            g.drawLine(x, y, x + 9, y);
            g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
            g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
            g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
            g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
        }
    }

    /**
     * Draws the stage box and the score box at the bottom of the gameplay
     * screen. The shown counter counts up towards its target.
     */
    public void drawLevelInfo(Graphics g) {
        if (app.language.equals("el")
                || app.language.equals("ru")
                || app.language.equals("zh-hans")
                || app.language.equals("zh-hant")) {
            g.setColor(8383181);
        }

        // Classic levels come in groups of five and show as "group-level", so classicLevel 7 shows
        // as "2-3".
        int levelInGroup = app.classicLevel % 5 + 1;
        // The stage box is 40 by 18 with its top 19 pixels above the bottom. Latin languages draw
        // the label (string 166) 18 pixels above the bottom and the number 10 above it;
        // system-font languages draw no label and put the number 3 pixels above the bottom.
        if (app.mode == 0) {
            g.setColor(0);
            g.fillRect(19, app.screenHeight() - 30 + 11, 40, 18);
            g.setColor(65280);
            g.drawRect(19, app.screenHeight() - 30 + 11, 40, 18);
            if (!app.language.equals("el")
                    && !app.language.equals("ru")
                    && !app.language.equals("zh-hans")
                    && !app.language.equals("zh-hant")) {
                drawBitmapText(g, app.getString(166), 28, app.screenHeight() - 27 + 9, 68, 1);
                drawBitmapText(g, (new StringBuffer(
                        String.valueOf(app.classicLevel / 5 + 1)))
                        .append("-").append(levelInGroup).toString(), 35, app.screenHeight() - 18 + 8, 80, 1);
            } else {
                drawBitmapText(g, (new StringBuffer(
                        String.valueOf(app.classicLevel / 5 + 1)))
                        .append("-").append(levelInGroup).toString(), 35, app.screenHeight() - 18 + 15, 80, 1);
            }
        } else if (app.mode == 1) {
            g.setColor(0);
            g.fillRect(19, app.screenHeight() - 30 + 11, 40, 18);
            g.setColor(65280);
            g.drawRect(19, app.screenHeight() - 30 + 11, 40, 18);
            if (!app.language.equals("el")
                    && !app.language.equals("ru")
                    && !app.language.equals("zh-hans")
                    && !app.language.equals("zh-hant")) {
                drawBitmapText(g, app.getString(166), 28, app.screenHeight() - 27 + 9, 68, 1);
                drawBitmapText(g, (new StringBuffer()).append(app.puzzleIndex + 1)
                        .toString(), 35, app.screenHeight() - 18 + 8, 80, 1);
            } else {
                drawBitmapText(g, (new StringBuffer()).append(app.puzzleIndex + 1)
                        .toString(), 35, app.screenHeight() - 18 + 15, 80, 1);
            }
        } else if (app.mode == 2) {
            g.setColor(0);
            g.fillRect(19, app.screenHeight() - 30 + 11, 40, 18);
            g.setColor(65280);
            g.drawRect(19, app.screenHeight() - 30 + 11, 40, 18);
            if (!app.language.equals("el")
                    && !app.language.equals("ru")
                    && !app.language.equals("zh-hans")
                    && !app.language.equals("zh-hant")) {
                drawBitmapText(g, app.getString(166), 28, app.screenHeight() - 27 + 9, 68, 1);
                drawBitmapText(g, (new StringBuffer()).append(stageNumber)
                        .toString(), 35, app.screenHeight() - 18 + 8, 80, 1);
            } else {
                drawBitmapText(g, (new StringBuffer()).append(stageNumber)
                        .toString(), 35, app.screenHeight() - 18 + 15, 80, 1);
            }
        }
        // The shown counter climbs by 100 per frame towards targetScore. On screen 9 each step
        // also adds to score, elsewhere to bonusGameScore, and scoreCaughtUp stays false while it climbs. A
        // target of 350 is reached after four frames, at 400.
        if (screenState == 9) {
            if (currentScore < targetScore && targetScore > 0) {
                scoreCaughtUp = false;
                currentScore += 100;
                score = score + 100L;
            } else {
                scoreCaughtUp = true;
            }
        } else if (currentScore < targetScore && targetScore > 0) {
            scoreCaughtUp = false;
            if (currentScore < targetScore) {
                currentScore += 100;
                bonusGameScore += 100;
            }
        } else {
            scoreCaughtUp = true;
        }
        // The same box shows score on screen 9 and bonusGameScore on screen 18.
        if (screenState == 9) {
            // The score box has the same size at x 70; its label (string 167) is drawn for every
            // language, 7 pixels lower with the system font.
            g.setColor(0);
            g.fillRect(70, app.screenHeight() - 30 + 11, 40, 18);
            g.setColor(65280);
            g.drawRect(70, app.screenHeight() - 30 + 11, 40, 18);
            if (!app.language.equals("el")
                    && !app.language.equals("ru")
                    && !app.language.equals("zh-hans")
                    && !app.language.equals("zh-hant")) {
                drawBitmapText(g, (new StringBuffer()).append(score).toString(),
                        85, app.screenHeight() - 18 + 8, 80, 1);
                drawBitmapText(g, app.getString(167), 75, app.screenHeight() - 27 + 9, 68, 1);
            } else {
                drawBitmapText(g, (new StringBuffer()).append(score).toString(),
                        85, app.screenHeight() - 18 + 15, 80, 1);
                drawBitmapText(g, app.getString(167), 75, app.screenHeight() - 27 + 16, 68, 1);
            }
        } else if (screenState == 18) {
            g.setColor(0);
            g.fillRect(70, app.screenHeight() - 30 + 11, 40, 18);
            g.setColor(65280);
            g.drawRect(70, app.screenHeight() - 30 + 11, 40, 18);
            if (!app.language.equals("el")
                    && !app.language.equals("ru")
                    && !app.language.equals("zh-hans")
                    && !app.language.equals("zh-hant")) {
                drawBitmapText(g, (new StringBuffer()).append(bonusGameScore).toString(),
                        85, app.screenHeight() - 18 + 8, 80, 1);
                drawBitmapText(g, app.getString(167), 75, app.screenHeight() - 27 + 9, 68, 1);
            } else {
                drawBitmapText(g, (new StringBuffer()).append(bonusGameScore).toString(),
                        85, app.screenHeight() - 18 + 15, 80, 1);
                drawBitmapText(g, app.getString(167), 75, app.screenHeight() - 27 + 16, 68, 1);
            }
        }
    }

    /**
     * Draws a screen title near the top; the given y is not used.
     */
    private void drawTextCentered(Graphics g, String s, int x, int y, int anchor) {
        // Latin text is drawn at y 3 with font 0 and system-font text at y 13 with font 1, so each
        // title sits at the same height whatever y the caller passes.
        int k = 15;
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            drawBitmapText(g, s, x, k - 12, anchor, 0);
        } else {
            drawBitmapText(g, s, x, k - 5 + 3, anchor, 1);
        }
    }

    /**
     * Draws the menu entries first..last with their frames; selectedRow is the
     * highlighted entry relative to first.
     */
    private void drawMenuItems(Graphics g, int first, int last, int anchor, int selectedRow) {
        // Rows are rowSpacing + 17 pixels apart from menuTop. Frames sit 7 pixels above the row
        // line and text 11 pixels above it, with system-font text 6 pixels lower.
        int itemTextX = app.screenWidth() >> 1;
        if (screenState == 22 && highestUnlockedWorld < 4) {
            itemTextX = (app.screenWidth() >> 1) + 9;
        }
        int textShift;
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            textShift = 0;
        } else {
            textShift = 6;
        }

        // menuTop is the row-0 line: 35 on screen 14, 60 on screen 1, 50 on screen 22 and 55
        // elsewhere. With rowSpacing 0 the third main-menu frame is drawn at 60 + 2 * 17 - 7 = 87.
        int menuTop;
        if (screenState == 14) {
            menuTop = 35;
        } else if (screenState == 1) {
            menuTop = 60;
        } else if (screenState == 22) {
            menuTop = 50;
        } else {
            menuTop = 55;
        }

        // Screen 12 draws its entries from x 20; screen 29 keeps the centre.
        if (screenState == 12) {
            itemTextX = 20;
        }

        if (screenState == 29) {
            itemTextX = app.screenWidth() >> 1;
        }

        // Without demoUrl the entry at first + 2 gets no text, and later entries move up one
        // row. selectedRow still counts that entry, so the next visible one is first + 3.
        if (screenState == 1) {
            // Frames are drawn for every entry, including first + 2, which without demoUrl shares
            // its row with first + 3: both land on row 2.
            for (int i = first; i <= last; i++) {
                String menuText = app.strings[i];
                // Without a saved game the third entry is left out
                if (app.demoUrl == null) {
                    if (selectedRow == i - first) {
                        if (i > first + 2) {
                            menuSheet.drawFrame(g, 7, app.screenWidth() >> 1, menuTop
                                    + (i - first - 1) * (rowSpacing + 17) - 7, 0);
                        } else {
                            menuSheet.drawFrame(g, 7, app.screenWidth() >> 1, menuTop
                                    + (i - first) * (rowSpacing + 17) - 7, 0);
                        }
                    } else if (i > first + 2) {
                        menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, menuTop
                                + (i - first - 1) * (rowSpacing + 17) - 7, 0);
                    } else {
                        menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, menuTop
                                + (i - first) * (rowSpacing + 17) - 7, 0);
                    }
                } else if (selectedRow == i - first) {
                    menuSheet.drawFrame(g, 7, app.screenWidth() >> 1, menuTop
                            + (i - first) * (rowSpacing + 17) - 7, 0);
                } else {
                    menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, menuTop
                            + (i - first) * (rowSpacing + 17) - 7, 0);
                }

                if (app.demoUrl == null) {
                    if (i != first + 2) {
                        if (i > first + 2) {
                            drawBitmapText(g, menuText, itemTextX, menuTop
                                    + (i - first - 1) * (rowSpacing + 17) - 11
                                    + textShift, anchor, 0);
                        } else {
                            drawBitmapText(g, menuText, itemTextX, menuTop
                                    + (i - first) * (rowSpacing + 17)
                                    - 11 + textShift, anchor, 0);
                        }
                    }
                } else {
                    drawBitmapText(g, menuText, itemTextX, menuTop
                            + (i - first) * (rowSpacing + 17)
                            - 11 + textShift, anchor, 0);
                }
            }

        } else if (screenState == 23) {
            // Screen 23 lays rows from rowY 53; its frames sit on the row line itself, with no
            // 7-pixel lift, and the text 3 pixels above it.
            int listTop = 25;
            int rowY = 28 + listTop;
            for (int levelEntry = first; levelEntry <= last; levelEntry++) {
                // The level list shows ten rows at a time. With rowSpacing 0 the rows at 53, 70,
                // ... 206 fall between 50 and 220, and listOffset scrolls the list.
                int itemY = rowY + (levelEntry - first - listOffset) * (rowSpacing + 17);
                boolean visible = false;
                if (itemY > 25 + listTop && itemY < 195 + listTop) {
                    visible = true;
                }
                String levelText = app.strings[levelEntry];

                // A row is highlighted only when it is selected and unlocked. While selectedRow is
                // 3 or less the frame position leaves out listOffset; from 4 on it subtracts
                // listOffset rows, as the text does.
                if (selectedRow == levelEntry - first && levelEntry - first < app.unlockedPuzzleCount) {
                    if (selectedRow > 3) {
                        if (visible) {
                            menuSheet.drawFrame(g, 7, app.screenWidth() >> 1, rowY
                                    + (levelEntry - first) * (rowSpacing + 17)
                                    - listOffset * (rowSpacing + 17), 0);
                        }
                    } else if (visible) {
                        menuSheet.drawFrame(g, 7, app.screenWidth() >> 1, rowY
                                + (levelEntry - first) * (rowSpacing + 17), 0);
                    }
                } else if (selectedRow > 3) {
                    if (visible) {
                        menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, rowY
                                + (levelEntry - first) * (rowSpacing + 17)
                                - listOffset * (rowSpacing + 17), 0);
                    }
                } else if (visible) {
                    menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, rowY
                            + (levelEntry - first) * (rowSpacing + 17), 0);
                }
                // Icons: a completed level shows frame 4, 3 or 2 for rating 0, 1 or 2, an
                // unfinished one shows frame 0, and a locked one (index at or past unlockedPuzzleCount)
                // shows frame 1.
                if (levelEntry - first < app.unlockedPuzzleCount) {
                    if (selectedRow > 3) {
                        if (visible) {
                            // puzzleRecords is indexed by the entry's place in the list,
                            // levelEntry - first, and the columns colDone and colBestRating pick
                            // the fields that choose the icon.
                            if (app.puzzleRecords[levelEntry - first][app.colDone] == 1) {
                                if (app.puzzleRecords[levelEntry - first][app.colBestRating] == 0) {
                                    menuSheet.drawFrame(g, 4, (app.screenWidth() >> 1) - 42, rowY
                                            + (levelEntry - first) * (rowSpacing + 17)
                                            - listOffset * (rowSpacing + 17), 0);
                                } else if (app.puzzleRecords[levelEntry - first][app.colBestRating] == 1) {
                                    menuSheet.drawFrame(g, 3, (app.screenWidth() >> 1) - 42, rowY
                                            + (levelEntry - first) * (rowSpacing + 17)
                                            - listOffset * (rowSpacing + 17), 0);
                                } else if (app.puzzleRecords[levelEntry - first][app.colBestRating] == 2) {
                                    menuSheet.drawFrame(g, 2, (app.screenWidth() >> 1) - 42, rowY
                                            + (levelEntry - first) * (rowSpacing + 17)
                                            - listOffset * (rowSpacing + 17), 0);
                                }
                            } else {
                                menuSheet.drawFrame(g, 0, (app.screenWidth() >> 1) - 42, rowY
                                        + (levelEntry - first) * (rowSpacing + 17)
                                        - listOffset * (rowSpacing + 17), 0);
                            }
                        }
                    } else if (visible) {
                        if (app.puzzleRecords[levelEntry - first][app.colDone] == 1) {
                            if (app.puzzleRecords[levelEntry - first][app.colBestRating] == 0) {
                                menuSheet.drawFrame(g, 4, (app.screenWidth() >> 1) - 42, rowY
                                        + (levelEntry - first) * (rowSpacing + 17)
                                        - listOffset * (rowSpacing + 17), 0);
                            } else if (app.puzzleRecords[levelEntry - first][app.colBestRating] == 1) {
                                menuSheet.drawFrame(g, 3, (app.screenWidth() >> 1) - 42, rowY
                                        + (levelEntry - first) * (rowSpacing + 17)
                                        - listOffset * (rowSpacing + 17), 0);
                            } else if (app.puzzleRecords[levelEntry - first][app.colBestRating] == 2) {
                                menuSheet.drawFrame(g, 2, (app.screenWidth() >> 1) - 42, rowY
                                        + (levelEntry - first) * (rowSpacing + 17)
                                        - listOffset * (rowSpacing + 17), 0);
                            }
                        } else {
                            menuSheet.drawFrame(g, 0, (app.screenWidth() >> 1) - 42, rowY
                                    + (levelEntry - first) * (rowSpacing + 17), 0);
                        }
                    }
                } else if (selectedRow > 3) {
                    if (visible) {
                        menuSheet.drawFrame(g, 1, (app.screenWidth() >> 1) - 42, rowY + (levelEntry - first)
                                * (rowSpacing + 17) - listOffset
                                * (rowSpacing + 17), 0);
                    }
                } else if (visible) {
                    menuSheet.drawFrame(g, 1, (app.screenWidth() >> 1) - 42, rowY + (levelEntry - first)
                            * (rowSpacing + 17), 0);
                }
                if (visible) {
                    drawBitmapText(g, levelText, itemTextX + 7, rowY
                            + (levelEntry - first - listOffset)
                            * (rowSpacing + 17) - 3 + textShift,
                            anchor, 0);
                }
                // Both arrows are drawn at y 140 on each pass of the loop, the down arrow 13
                // pixels left of the up arrow.
                drawNavArrow(g, 3, (app.screenWidth() >> 1) - 13, 140);
                drawNavArrow(g, 2, app.screenWidth() >> 1, 140);
            }

        } else {
            for (int entry = first; entry <= last; entry++) {
                String entryText = app.strings[entry];
                // Slot screens 29 and 30 show saveNames[entry] instead of a string, so first and
                // last must lie within 0 to 2 there; for system-font languages a '<' blank is
                // shown as '-'.
                if (screenState == 30 || screenState == 29) {
                    entryText = saveNames[entry];
                    if (app.language.equals("el")
                            || app.language.equals("ru")
                            || app.language.equals("zh-hans")
                            || app.language.equals("zh-hant")) {
                        StringBuffer shownName = new StringBuffer(entryText);
                        for (int charIndex = 0; charIndex < shownName.length(); charIndex++) {
                            if (shownName.charAt(charIndex) == '<') {
                                shownName.setCharAt(charIndex, '-');
                            }
                        }

                        entryText = shownName.toString();
                    }
                }
                // Option entries get their on/off state appended
                if (entry == 62 || entry == 28) {
                    // String 69 is appended when the option is on and 70 when off, so entry 28
                    // with sound off reads strings[28] + " " + strings[70].
                    entryText = (new StringBuffer(String.valueOf(entryText))).append(" ").append(app.strings[69 + (app.soundOn ? 0 : 1)]).toString();
                }
                if (entry == 30 || entry == 63) {
                    entryText = (new StringBuffer(String.valueOf(entryText))).append(" ").append(app.strings[69 + (app.showAimGuide ? 0 : 1)]).toString();
                }
                if (selectedRow == entry - first) {
                    menuSheet.drawFrame(g, 7, app.screenWidth() >> 1, menuTop + (entry - first)
                            * (rowSpacing + 17) - 7, 0);
                } else {
                    menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, menuTop + (entry - first)
                            * (rowSpacing + 17) - 7, 0);
                }
                if (!app.language.equals("el")
                        && !app.language.equals("ru")
                        && !app.language.equals("zh-hans")
                        && !app.language.equals("zh-hant")) {
                    drawBitmapText(g, entryText, itemTextX, menuTop + (entry - first) * (rowSpacing + 17) - 11 + textShift, anchor, 0);
                } else {
                    drawBitmapText(g, entryText, itemTextX, menuTop
                            + (entry - first) * (rowSpacing + 17)
                            - 11 + textShift, anchor, 0);
                }
                // On screen 24 with demoUrl set, entry 19 gets frame 1 at centre - 58, 2 pixels
                // lower than a row frame.
                if (screenState == 24 && app.demoUrl != null && entry == 19) {
                    menuSheet.drawFrame(g, 1, (app.screenWidth() >> 1) - 58, menuTop + (entry - first) * (rowSpacing + 17) - 5, 0);
                }
                // On screen 22 the rows above highestUnlockedWorld get frame 1; with highestUnlockedWorld 2 that
                // is rows 3 and 4.
                if (screenState == 22) {
                    for (int rowNumber = 0; rowNumber <= 4; rowNumber++) {
                        if (rowNumber > highestUnlockedWorld) {
                            menuSheet.drawFrame(g, 1, (app.screenWidth() >> 1) - 54,
                                    menuTop
                                    + rowNumber * (rowSpacing + 17)
                                    - 5, 0);
                        }
                    }

                }
            }

        }
    }

    /**
     * Draws word-wrapped text starting at (x, y), wrapping at maxWidth pixels and
     * showing lines+1 lines from scrollOffset on. A line starting with '~' is
     * highlighted; '^' forces a line break.
     */
    public void drawWrappedText(Graphics g, String text, int x, int maxWidth,
            int lines, int y, int anchor, int y2, int font) {
        // highlightFlag starts at 0 and cellHeight at the plain font's height; lineSpacing becomes
        // 9 for fonts 0 and 1 and otherwise keeps its last value.
        highlightFlag = 0;
        cellWidth = 0;
        cellHeight = app.plainFont.height();
        if (font == 0 || font == 1) {
            lineSpacing = 9;
        }

        // On the intro and tutorial screens (18, 17, and 9 while a level or puzzle intro runs) at
        // most 5 lines show, whatever lines was passed.
        if (screenState == 18 || screenState == 17
                || (screenState == 9 && app.mode == 0 && app.levelIntroState == 1)
                || (screenState == 9 && app.mode == 1 && app.puzzleIntroState == 1)) {
            lines = 4;
        }
        // rowSpacing is set from the font height here. drawMenuItems adds it to its 17-pixel row
        // step, which is why updateState and drawPauseScreen set it back to 0.
        if (screenState == 17 || screenState == 18) {
            rowSpacing = cellHeight;
        } else if (screenState == 12) {
            rowSpacing = cellHeight + 10;
        } else {
            rowSpacing = cellHeight;
        }

        int lastLine = -1;
        // Chinese has no spaces to break on, so a '^' is put in every wrapChars characters: 11 on
        // most screens, 8 on the intro screens; screens 5 and 43 are not broken.
        if (app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            if (screenState != 18 && screenState != 17
                    && (screenState != 9 || app.mode != 0 || app.levelIntroState != 1)
                    && (screenState != 9 || app.mode != 1 || app.puzzleIntroState != 1)
                    && highlightFlag != 200) {
                wrapChars = 11;
            } else {
                wrapChars = 8;
            }

            if (text.length() > wrapChars && screenState != 5
                    && screenState != 43) {
                // Each insert lengthens the buffer, so after the first line of wrapChars
                // characters each later line holds wrapChars - 1: 20 characters with wrapChars 8
                // become 8, '^', 7, '^', 5.
                int breakIndex = wrapChars;
                StringBuffer brokenText = new StringBuffer(text);
                do {
                    brokenText.insert(breakIndex, "^");
                    breakIndex += wrapChars;
                } while (breakIndex <= text.length());
                text = brokenText.toString();
            }
        }
        // Greek, Russian and Chinese are drawn with the system font and get 35 more pixels of
        // width. Chinese lines are also 8 pixels further apart: 17 instead of 9, whatever the font.
        if (app.language.equals("el") || app.language.equals("ru")) {
            maxWidth += 35;
        }
        if (app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            maxWidth += 35;
            lineSpacing = 17;
        }
        char chars[] = text.toCharArray();
        int textLength = text.length();
        int lineWidths[];
        int lineEnds[];
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            // The tables are sized from the text length, reckoning 7 pixels per character, plus
            // 150 spare entries. For 300 characters and maxWidth 100 that is 21 + 150 = 171 break
            // positions and 170 line widths.
            lineEnds = new int[(textLength * 7) / maxWidth + 150];
        } else {
            lineEnds = new int[(textLength * 7) / maxWidth + 150];
        }
        lineWidths = new int[lineEnds.length - 1];
        // lineEnds[n + 1] is the index of the separator that ends line n, and lineEnds[0] is -1 so that line
        // 0 starts at index 0. A line's text is the substring between two separators, excluding
        // both.
        lineEnds[0] = -1;
        int wordWidth = 0;
        // Words are measured one at a time, and spaces and '^' add nothing to the word itself. A
        // word joins the current line while line width plus word width plus 8 pixels stays within
        // maxWidth, and the separator's width is then added too. Otherwise the word starts a new
        // line.
        for (int k1 = 0; k1 < textLength; k1++) {
            // Greek and Russian are measured with app.font; Latin and Chinese go through
            // glyphWidth, where a Chinese character in fonts 0 to 2 has no table entry and
            // measures 5 pixels.
            if (!app.language.equals("ru") && !app.language.equals("el")) {
                cellWidth = glyphWidth(chars[k1], font);
            } else {
                cellWidth = app.font.charWidth(chars[k1]);
            }
            if (chars[k1] != ' ' && chars[k1] != '^') {
                wordWidth += cellWidth;
            }
            if (k1 == textLength - 1 || chars[k1] == ' ' || chars[k1] == '^') {
                // With maxWidth 60 and a line already 40 wide, a 12-pixel word joins it because 40
                // + 12 + 8 = 60; a 13-pixel word starts a new line.
                if (lastLine != -1 && lineWidths[lastLine] + wordWidth + 8 <= maxWidth) {
                    lineWidths[lastLine] += cellWidth;
                } else {
                    lastLine++;
                }
                lineWidths[lastLine] += wordWidth;
                lineEnds[lastLine + 1] = k1 == textLength - 1 ? k1 + 1 : k1;
                wordWidth = 0;
                // '^' ends the line even when the next word would fit: it is blanked in chars,
                // lastLine moves on, and the next word joins that empty line.
                if (chars[k1] == '^') {
                    chars[k1] = ' ';
                    lastLine++;
                }
            }
        }

        // lastLineIndex is the index of the last line. It is -1 for an empty text, and then nothing is
        // drawn.
        lastLineIndex = lastLine;
        StringBuffer lineText = new StringBuffer(0);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (lastLine >= lines) {
            if (scrollOffset >= lastLine - lines) {
                scrollOffset = lastLine - lines;
            }
        } else {
            scrollOffset = 0;
        }
        lineAnchor = 20;
        textX = x;
        int textFont = font;
        // lines + 1 lines are drawn from scrollOffset, indexes past lastLine are skipped, and each
        // line sits at y + 3 plus its row in the view times lineSpacing.
        for (int lineIndex = scrollOffset; lineIndex <= scrollOffset + lines; lineIndex++) {

            // lineAnchor is the anchor handed to drawBitmapText. anchor -1 and 20 give 20,
            // and 17 gives 65. A '~' line first sets 17, and anchor 17 or 20 then overrides
            // it.
            if (anchor == -1) {
                lineAnchor = 20;
            }
            if (anchor == 17) {
                lineAnchor = 17;
                lineAnchor = 65;
            }
            if (anchor == 20) {
                lineAnchor = 20;
            }
            if (lineIndex < lastLine + 1 && lineIndex > -1) {
                lineText.setLength(0);
                lineText.insert(0, text.substring(lineEnds[lineIndex] + 1, lineEnds[lineIndex + 1]));
                // A highlighted line's font 0 holds for that line alone.
                font = textFont;
                // Screens 5 and 43 force font 1 for every line.
                if (screenState == 5 || screenState == 43) {
                    font = 1;
                }
                if (lineText.length() > 0) {
                    // '~' marks a highlighted line. The marker is removed, font 0 is used, and
                    // highlightFlag 200 makes the system-font branch of drawBitmapText use the
                    // highlight color.
                    if (lineText.charAt(0) == '~') {
                        lineText = lineText.deleteCharAt(0);
                        highlightFlag = 200;
                        lineAnchor = 17;
                        font = 0;
                    } else {
                        highlightFlag = 0;
                    }
                    if (anchor == 17) {
                        lineAnchor = 17;
                        lineAnchor = 65;
                    }
                    if (anchor == 20) {
                        lineAnchor = 20;
                    }

                    // On screen 5 the first '#' of a line is removed, except in Polish, where
                    // glyphWidth gives '#' a width of 6.
                    if (screenState == 5) {
                        int hashIndex = lineText.toString().indexOf('#');
                        if (hashIndex > -1 && !app.language.equals("pl")) {
                            lineText = lineText.deleteCharAt(hashIndex);
                        }
                    }
                }
                drawBitmapText(g, lineText.toString(), textX, y + (lineIndex - scrollOffset) * lineSpacing + 3, lineAnchor, font);
            }
        }

        // Arrows appear only when there are more than lines + 1 lines: down while lines remain
        // below the view, up once it has scrolled, both at y 135, or 78 on screens 18, 17 and 9.
        if (lastLine > lines) {
            g.setClip(0, 0, app.screenWidth(), app.screenHeight());
            g.setColor(16777215);
            if (scrollOffset < lastLine - lines) {
                int downArrowX = (app.screenWidth() >> 1) - 13;
                int downArrowY = 135;
                if (screenState == 18 || screenState == 17 || screenState == 9) {
                    downArrowY = 78;
                }
                drawNavArrow(g, 3, downArrowX, downArrowY);
            }
            if (scrollOffset > 0) {
                int k1 = app.screenWidth() >> 1;
                int upArrowY = 135;
                if (screenState == 18 || screenState == 17 || screenState == 9) {
                    upArrowY = 78;
                }
                drawNavArrow(g, 2, k1, upArrowY);
            }
        }
    }

    /**
     * Maps an accented character to its glyph position in the bitmap font.
     */
    public int charToGlyphIndex(char c, int font) {
        // Returned numbers follow the ASCII numbering of the font image, whose cell 0 is code 32:
        // 'Ä' gives 100, cell 68; characters not listed return 0.
        int glyph = 0;
        switch (c) {
        case '\u00a1':
            glyph = 111;
            break;
        case '\u00bf':
            glyph = 112;
            break;
        case '\u00c0':
            glyph = 97;
            break;
        case '\u00c1':
            glyph = 99;
            break;
        case '\u00c2':
            glyph = 98;
            break;
        case '\u00c3':
            glyph = 119;
            break;
        case '\u00c4':
            glyph = 100;
            break;
        case '\u00c7':
            glyph = 117;
            break;
        case '\u00c8':
            glyph = 101;
            break;
        case '\u00c9':
            glyph = 102;
            break;
        case '\u00ca':
            glyph = 103;
            break;
        case '\u00cc':
            glyph = 107;
            break;
        case '\u00cd':
            glyph = 106;
            break;
        case '\u00cf':
            glyph = 121;
            break;
        case '\u00d1':
            glyph = 116;
            break;
        case '\u00d3':
            glyph = 104;
            break;
        case '\u00d4':
            glyph = 115;
            break;
        case '\u00d5':
            glyph = 120;
            break;
        case '\u00d6':
            glyph = 105;
            break;
        case '\u00d9':
            glyph = 110;
            break;
        case '\u00da':
            glyph = 108;
            break;
        case '\u00db':
            glyph = 114;
            break;
        case '\u00dc':
            glyph = 109;
            break;
        case '\u00df':
            glyph = 113;
            break;
        case '\u00e6':
            glyph = 118;
            break;
        default:
            break;
        }
        return glyph;
    }

    /**
     * Returns a character's advance in pixels: one more than its GLYPH_WIDTHS[font] entry, indexed
     * by character code minus 32, or 5 when the lookup throws.
     */
    public int glyphWidth(char c, int font) {
        int widthIndex = 0;

        if (font == 0 || font == 1 || font == 2) {

            // Space, '!' and '"' give 0, 1 and 2, the same as c - 32; lowercase 'a' to 'z' match
            // no branch and keep index 0, the width of a space, while drawBitmapText measures
            // upper-cased text.
            if (c == ' ') {
                widthIndex = 0;
            } else if (c == '!') {
                widthIndex = 1;
            } else if (c == '"') {
                widthIndex = 2;
            } else if ((c >= '#' && c < 'a') || (c >= '{' && c <= '~')) {
                widthIndex = c - 32;
            }
            // Accented characters take their glyph number minus 32, so 'É' gives 102 - 32 = 70; an
            // unlisted one gives -32, the table lookup throws and the catch returns 5.
            if (c > '~') {
                // Remap accented characters in font
                widthIndex = charToGlyphIndex(c, font) - 32;
            }
        }

        // Polish draws '&' 5 pixels wide in fonts 0 and 2 and '#' 6 wide in fonts 0 to 2, before
        // the table is consulted.
        if ((font == 0 || font == 2) && app.language.equals("pl") && c == '&') {
            return 5;
        }

        if ((font == 0 || font == 1 || font == 2) && app.language.equals("pl") && c == '#') {
            return 6;
        }

        try {
            if (font == 0) {
                return GameConstants.GLYPH_WIDTHS[font][widthIndex] + 1;
            }
            if (font == 1) {
                return GameConstants.GLYPH_WIDTHS[font][widthIndex] + 1;
            }
            return GameConstants.GLYPH_WIDTHS[font][widthIndex] + 1;
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Returns the pixel width of a string drawn with the given font.
     */
    public int textWidth(String s, int font) {
        // Sums glyphWidth over the characters; an empty string gives 0.
        int width = 0;
        char chars[] = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            char c = chars[k];
            if (font == 1) {
                width += glyphWidth(c, font);
            } else {
                width += glyphWidth(c, font);
            }
        }

        return width;
    }

    /**
     * Draws a single line of text, with the bitmap font for Latin languages
     * and with the system font otherwise.
     */
    public final void drawBitmapText(Graphics g, String s, int x, int y, int anchor,
            int font) {

        // Latin path: the text is upper-cased and measured, then drawn glyph by glyph from the
        // font image.
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            String upper = s.toUpperCase();
            char[] chars = upper.toCharArray();
            int width = textWidth(upper, font);
            int penOffset = 0;

            // cellWidth/cellHeight is the cell size of one glyph in the font image
            Image fontImage = app.fontImages[font];
            cellWidth = app.fontWidths[font];
            cellHeight = app.fontHeights[font];

            // The language list (screen 20) uses the fixed cell sizes of table row 0 instead of
            // the loaded ones.
            if (screenState == 20) {
                cellWidth = GameConstants.CELL_WIDTHS[0][font];
                cellHeight = GameConstants.CELL_HEIGHTS[0][font];
                fontImage = app.fontImages[font];
            }
            // Anchor 24 right-aligns at x, 65 centres on x, and any other anchor, 68 and 80
            // included, starts at x; a 30-pixel text centred on 120 starts at 105.
            int startX = anchor == 24 ? x - width : anchor == 65 ? x - width / 2 : x;

            for (int k = 0; k < chars.length; k++) {
                // Each glyph is clipped to one cell at the pen and the whole font image is drawn
                // shifted so that its cell lands there; with 13 cells per row, 'A' (cell 33) is
                // column 7 of row 2. The pen then moves by glyphWidth, not cellWidth.
                g.setClip(startX + penOffset, y, cellWidth, cellHeight);

                int glyph = charToGlyphIndex(chars[k], font);

                if (chars[k] >= '\u00a1') {
                    BaseScreen.drawImage(g, fontImage, (startX + penOffset) - ((glyph - 32) % 13) * cellWidth,
                            y - ((glyph - 32) / 13) * cellHeight, 20);
                } else {
                    BaseScreen.drawImage(g, fontImage, startX + penOffset
                            - ((chars[k] - 32) % 13) * cellWidth, y
                            - ((chars[k] - 32) / 13) * cellHeight, 20);
                }
                penOffset += glyphWidth(chars[k], font);
            }
            // Clear Clip
            g.setClip(0, 0, app.screenWidth(), app.screenHeight());
            return;
        }

        // System-font path: anchor 80 becomes 65, and the menu screens push text 3 pixels lower.
        if (anchor == 80) {
            anchor = 65;
        }
        if (screenState == 24 || screenState == 14
                || screenState == 25 || screenState == 30
                || screenState == 29 || screenState == 26
                || screenState == 4 || screenState == 12) {
            y += 3;
        }

        // Monospace face, plain style, small size (MIDP constants 32, 0 and 8), as the font that
        // handleEvent sets first.
        app.font = Font.getFont(32, 0, 8);

        // Color 8383181 on the intro and tutorial screens, on screen 9 and for a highlighted line,
        // black elsewhere; font number 100 forces black.
        if (screenState != 18 && screenState != 17
                && (screenState != 9 || app.mode != 0 || app.levelIntroState != 1)
                && (screenState != 9 || app.mode != 1 || app.puzzleIntroState != 1)
                && highlightFlag != 200) {
            if (screenState == 9) {
                g.setColor(8383181);
            } else {
                g.setColor(0);
            }
        } else {
            g.setColor(8383181);
        }

        if (font == 100) {
            g.setColor(0);
        }
        g.setFont(app.font);
        g.drawString(s, x, y, anchor);

        // highlightFlag is cleared after each system-font line, so a highlight covers one line only.
        highlightFlag = 0;
    }

    /**
     * Returns the previous scroll index, or lastIndex when already at the top.
     */
    public final int scrollUpIndex(int lastIndex) {
        // With scrollOffset 0 and lastIndex 4 this returns 4, wrapping to the bottom.
        if (scrollOffset > 0) {
            return scrollOffset - 1;
        } else {
            return lastIndex;
        }
    }

    /**
     * Returns the next scroll index, or 0 once maxIndex is reached.
     */
    public final int scrollDownIndex(int maxIndex) {
        // With maxIndex 4, an offset of 4 returns 0, wrapping to the top.
        if (scrollOffset < maxIndex) {
            return scrollOffset + 1;
        } else {
            return 0;
        }
    }

    /**
     * Advances the play-time clock by 6 ticks per frame while playing.
     */
    public void updateClock() {
        if (screenState == 9) {
            // Six ticks per frame against a limit of 99 give one second every 17 frames, since 16
            // * 6 = 96 falls short.
            ticks += 6;
            if (ticks >= 99) {
                ticks = 0;
                // seconds++ tests the old value, so 59 becomes 60 and is reset to 0 at once with a
                // minute carried; 60 minutes carry an hour.
                if (seconds++ >= 59) {
                    seconds = 0;
                    minutes++;
                }
                if (minutes >= 60) {
                    hours++;
                    minutes = 0;
                    seconds = 0;
                }
            }
        }
    }

    /**
     * Shows the splash image while the fonts and texts are loaded, then
     * switches to screen 10.
     */
    public void drawLoadingScreen(Graphics g) {
        // Runs for frames 0 to 90: splashImage is loaded at frame 45 and drawn centred (anchor 3)
        // each frame, while loadResources does its work at frames 25 and 35.
        if (frameCount <= 90) {

            g.setColor(0);
            g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
            if (frameCount == 45) {
                splashImage = ResourceLoader.loadImage(40961);
            }
            BaseScreen.drawImage(g, splashImage, app.screenWidth() >> 1, app.screenHeight() >> 1, 3);
            loadResources(frameCount);
            frameCount++;
        } else {
            // The splash is dropped and frameCount reset so the next loader starts at 0; sound 1
            // starts with screen 10.
            splashImage = null;
            frameCount = 0;
            screenState = 10;
            app.playSound(1);
            updateState();
        }

    }

    /**
     * Works only at frames 25 and 35: the English text first, then the three font images with
     * their cell sizes from row 0 of the tables. A font whose image fails to load is skipped and
     * keeps its old values.
     */
    public void loadResources(int loadingFrame) {
        if (loadingFrame == 25) {
            app.loadText("en");
        }
        if (loadingFrame == 35) {
            for (int j = 0; j < 3; j++) {
                try {
                    app.fontImages[j] = Image
                            .createImage("/gamefont"
                                    + j + "__" + "en"
                                    + ".png");
                    app.fontWidths[j] = GameConstants.CELL_WIDTHS[0][j];
                    app.fontHeights[j] = GameConstants.CELL_HEIGHTS[0][j];
                } catch (Exception _ex) {
                }
            }
            app.loadDemoMessageEn();
            return;
        }
    }

    /**
     * Lists entries 61 to 64; drawMenuItems appends the on/off word to 62 and 63.
     */
    public void drawPauseMenu(Graphics g) {
        fillDarkBackground(g);
        drawMenuItems(g, 61, 64, 65, scrollOffset);
    }

    /**
     * Draws the result screen; in mode 2 it also lists stage, multiplier and
     * total score.
     */
    public void drawResultScreen(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        if (app.mode == 2) {
            int textTop = 15;
            drawBitmapText(g, app.getString(203), app.screenWidth() >> 1, textTop, 65, 0);

            // Score 2500 with multiplier 3 shows 2500 + 3000 = 5500 as the total; the sum is only
            // drawn, not stored.
            int multiplierBonus = multiplier * 1000;
            drawBitmapText(g, app.getString(75) + levelReached, 20, textTop + 15, 68, 0);
            drawBitmapText(g, app.getString(76) + multiplier + "x1000", 20, textTop + 30, 68, 0);
            drawBitmapText(g, app.getString(79) + (score + multiplierBonus), 20, textTop + 45, 68, 0);

            // String 163 wraps at half the screen width, centred, over up to 4 lines.
            drawWrappedText(g, app.getString(163), app.screenWidth() >> 1, app.screenWidth() >> 1, 3, textTop + 60, 17, 0, 0);
        } else {
            drawWrappedText(g, app.getString(163), app.screenWidth() >> 1, app.screenWidth() >> 1, 3, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
        }

    }

    /**
     * Draws the statistics screen: level, multiplier, play time, bonusGameScore
     * and total score, or the puzzle result in mode 1.
     */
    public void drawStatsScreen(Graphics g) {
        int statsTop = 30;
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        if (app.mode != 0) {
            drawBitmapText(g, app.getString(204), app.screenWidth() >> 1, 10, 65, 0);
        } else {
            drawBitmapText(g, app.getString(25), app.screenWidth() >> 1, 10, 65, 0);
        }
        if (app.mode == 0 || app.mode == 2) {
            String hoursText = (new StringBuffer()).append(hours).toString();
            String minutesText = (new StringBuffer()).append(minutes).toString();
            String secondsText = (new StringBuffer()).append(seconds).toString();

            // Each part is padded to two digits, so 0:2:5 prints as 00:02:05.
            if (hours < 10) {
                hoursText = (new StringBuffer("0")).append(hours).toString();
            }

            if (minutes < 10) {
                minutesText = (new StringBuffer("0")).append(minutes).toString();
            }

            if (seconds < 10) {
                secondsText = (new StringBuffer("0")).append(seconds).toString();
            }

            // This writes the field itself, so a multiplier of 2 or less stays 0 after this
            // screen.
            if (multiplier <= 2) {
                multiplier = 0;
            }

            int elapsed = hours * 3600 + minutes * 60 + seconds;

            // The bonus is bonusGameScore plus 1000 per multiplier minus the elapsed seconds. bonusGameScore
            // 500, multiplier 3 and 0:02:05 give 500 + 3000 - 125 = 3375, which is added to score.
            // The bonus can be negative.
            int timeBonus = (bonusGameScore + multiplier * 1000) - elapsed;

            drawBitmapText(g, app.getString(75) + levelReached, 2, statsTop, 68, 0);

            int wrapShift;
            if (app.language.equals("pl")) {
                wrapShift = 15;
                drawWrappedText(g, app.getString(76) + multiplier + "x1000", 2, app.screenWidth() - 20, 2, statsTop + 15, 20, 0, 0);
            } else {
                wrapShift = 0;
                drawBitmapText(g, app.getString(76) + multiplier + "x1000", 2, statsTop + 15, 68, 0);
            }
            drawBitmapText(g, app.getString(77) + hoursText + ":"
                    + minutesText + ":" + secondsText, 2, statsTop
                    + 30 + wrapShift, 68, 0);
            drawBitmapText(g, app.getString(78) + bonusGameScore, 2, statsTop + 45 + wrapShift, 68, 0);
            drawBitmapText(g, app.getString(79) + (score + timeBonus), 2, statsTop + 60 + wrapShift, 68, 0);
        } else {
            // Puzzle results show rating sprite 5 at (58, 41), advanced by tickMillis each frame.
            GameBoard.ratingSprites[5].update(app.tickMillis);
            GameBoard.ratingSprites[5].setX(58);
            GameBoard.ratingSprites[5].setY(41);
            GameBoard.ratingSprites[5].draw(g);
            // Puzzle results show sequenceIndex - 1 with text 205, 206 or 207 for result 2, 1 or 0.
            if (app.puzzleRecords[app.puzzleIndex][app.colLastRating] == 2) {
                drawWrappedText(g, app.getString(141) + " " + (app.sequenceIndex - 1) + app.getString(205), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
            } else if (app.puzzleRecords[app.puzzleIndex][app.colLastRating] == 1) {
                drawWrappedText(g, app.getString(141) + " " + (app.sequenceIndex - 1) + app.getString(206), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
            } else if (app.puzzleRecords[app.puzzleIndex][app.colLastRating] == 0) {
                drawWrappedText(g, app.getString(141) + " " + (app.sequenceIndex - 1) + app.getString(207), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
            }
        }
    }

    /**
     * Draws soundPromptImage, the splash that asks for sound, centered on a black screen.
     */
    public void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        BaseScreen.drawImage(g, app.soundPromptImage, app.screenWidth() >> 1, app.screenHeight() >> 1, 3);
    }

    /**
     * Fills the screen with 0x37C5E1, the same fill fillBackground and fillDarkBackground use.
     */
    public void clearScreen(Graphics g, int particleMode) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
    }

    public void fillBackground(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
    }

    public void fillDarkBackground(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
    }

    /**
     * Frame 0 of app.logoSheet at the origin, then string 85 centred at y 175.
     */
    public void drawLogoScreen(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        app.logoSheet.drawFrame(g, 0, 0, 0, 0);
        drawBitmapText(g, app.getString(85), app.screenWidth() >> 1, 175, 65, 0);
    }

    /**
     * Two fixed lines, the second with app.demoMessage appended and centred on x 120 in font 1.
     */
    public void drawDemoBanner(Graphics g) {
        drawBitmapText(g, " Demo Version ", app.screenWidth() >> 1, 30, 65, 0);
        drawBitmapText(g, " Demo MSG - " + app.demoMessage, 120, 60, 65, 1);
    }

    public void drawNothing(Graphics g) {
    }

    public void drawBackgroundAndDemo(Graphics g) {
        fillBackground(g);
        drawDemoBanner(g);
    }

    public void drawHelpScreen(Graphics g) {
        clearScreen(g, 0);
        drawWrappedText(g, app.getString(108), app.screenWidth() >> 1, app.screenWidth(), 5, app.screenHeight() >> 2, 17, 0, 0);
    }

    public void drawPauseScreen(Graphics g) {
        // drawWrappedText sets rowSpacing from the font height, so it is cleared here to keep the
        // menu on its 17-pixel row step.
        rowSpacing = 0;
        clearScreen(g, 0);
        // After a save (progressSaved) the menu starts one entry earlier, at 71.
        if (progressSaved) {
            drawMenuItems(g, 71, 74, 65, scrollOffset);
        } else {
            drawMenuItems(g, 72, 74, 65, scrollOffset);
        }
    }

    /**
     * A shaded panel from y 32 (fillAlphaRect with color 71030 and value 100), title string 32,
     * then string 178 in font 1 over up to 10 lines at width screenWidth - 45.
     */
    public void drawRulesScreen(Graphics g) {
        fillBackground(g);
        g.setColor(71030);
        app.fillAlphaRect(g, 0, 32, app.screenWidth(), app.screenHeight() - 50, 100);
        drawTextCentered(g, app.getString(32), app.screenWidth() >> 1, 40, 65);
        drawWrappedText(g, app.getString(178), app.screenWidth() >> 1, app.screenWidth() - 45, 9, 36, 17, 0, 1);
    }

    /**
     * String 225 in font 1 from y 70, up to 19 lines at width screenWidth - 60.
     */
    public void drawFullVersionScreen(Graphics g) {
        fillBackground(g);
        drawWrappedText(g, app.getString(225), app.screenWidth() >> 1, app.screenWidth() - 60, 18, 70, 17, 0, 1);
    }

    /**
     * Draws the tutorial of the first level, step by step.
     */
    public void drawFirstLevelTutorial(Graphics g) {
        app.drawPlayfield(g);

        // Steps 1 and 2 share text 97, 10 and 11 share 105, step 14 shows 84, and step 15 and
        // later keep the last id.
        switch (tutorialStep) {
        case 0:
            tutorialTextId = 96;
            break;
        case 1:
            tutorialTextId = 97;
            break;
        case 2:
            tutorialTextId = 97;
            break;
        case 3:
            tutorialTextId = 98;
            break;
        case 4:
            tutorialTextId = 99;
            break;
        case 5:
            tutorialTextId = 100;
            break;
        case 6:
            tutorialTextId = 101;
            break;
        case 7:
            tutorialTextId = 102;
            break;
        case 8:
            tutorialTextId = 103;
            break;
        case 9:
            tutorialTextId = 104;
            break;
        case 10:
            tutorialTextId = 105;
            break;
        case 11:
            tutorialTextId = 105;
            break;
        case 12:
            tutorialTextId = 106;
            break;
        case 13:
            tutorialTextId = 107;
            break;
        case 14:
            tutorialTextId = 84;
            break;
        default:
            break;
        }
        // The black panel with its green border is left out on steps 11 and 15.
        if (tutorialStep != 11 && tutorialStep != 15) {
            g.setColor(65280);
            g.drawRect(20, 15, (app.screenWidth() - 34) - 1 + 8, 69);
            g.setColor(0);
            g.fillRect(21, 16, (app.screenWidth() - 36) + 8, 68);
        }
        // Actors 0 to 3 update and draw in order. Past step 15 none do; actor 0 waits while actor
        // 2 plays animation 4 before frame 12; step 11 shows only actor 3, and step 15 only actors
        // 2 and 3.
        for (int i = 0; i <= 3; i++) {
            GameBoard.tutorialActors[i].setTransform(0);
            if (tutorialStep > 15 || (i == 0 && GameBoard.tutorialActors[2].getAnimation() == 4
                    && GameBoard.tutorialActors[2].getFrame() < 12)) {
                continue;
            }
            if (tutorialStep == 11) {
                if (i == 0 || i == 2 || i == 1) {
                    continue;
                }
            }
            if (tutorialStep == 15) {
                if (i == 0 || i == 1) {
                    continue;
                }
            }
            GameBoard.tutorialActors[i].update(app.tickMillis);
            GameBoard.tutorialActors[i].draw(g);
        }

        // Step 11 ends by time: once actor 3's time reaches 4060 the tutorial moves to step 12,
        // where the marker plays animation 175 from (98, 106).
        if (tutorialStep == 11 && GameBoard.tutorialActors[3].getTime() >= 4060) {
            tutorialStep++;
            markerSprite.setAnimation(175);
            tutorialMarkerX = 98;
            tutorialMarkerY = 106;
            tutorialTextId = 106;
        }

        // Text shows on steps up to 14 except 11, at x 23 and y 18, wrapping at 62 pixels on step
        // 10 and 60 on the others.
        if (tutorialStep <= 14 && tutorialStep != 11) {
            if (tutorialStep == 10) {
                drawWrappedText(g, app.getString(tutorialTextId), 23, 142 - wrapWidthInset, 5, 18, -1,
                        0, 1);
            } else {
                drawWrappedText(g, app.getString(tutorialTextId), 23, 140 - wrapWidthInset, 5, 18, -1,
                        0, 1);
            }
        }

        // On steps 3, 4, 9 and 12 the marker is placed at the stored position, updated, and the
        // position then moves by the sprite's step, so it travels from frame to frame.
        if ((tutorialStep == 3) || (tutorialStep == 4) || (tutorialStep == 12) || (tutorialStep == 9)) {
            markerSprite.setX(tutorialMarkerX);
            markerSprite.setY(tutorialMarkerY);
            markerSprite.setTransform(0);
            markerSprite.update(app.tickMillis);
            tutorialMarkerX = tutorialMarkerX + markerSprite.getStepX();
            tutorialMarkerY = tutorialMarkerY + markerSprite.getStepY();
            markerSprite.draw(g);
        }

        app.drawFrame(g);

        // The tutorial ends on step 15 when actor 2 plays animation 5 at time exactly 100:
        // resources are released, frameCount is reset for the next loader and screen 8 begins.
        if (tutorialStep == 15 && GameBoard.tutorialActors[2].getAnimation() == 5 && GameBoard.tutorialActors[2].getTime() == 100) {

            app.releaseResources();
            tutorialSheet = null;
            tutorialActorFrames = null;
            GameBoard.tutorialActors = null;
            app.levelActors = null;
            sprites6 = null;
            frameCount = 0;
            secondLayerSheet = null;
            screenState = 8;
            app.stopSounds();
            updateState();
        }
    }

    /**
     * Draws the introduction screen shown before a level.
     */
    public void drawTutorialScreen(Graphics g) {
        // Mode 0 levels other than 0 pick the text by level and step; step 2 sets no text and
        // waits on the actors.
        if (app.mode == 0 && app.classicLevel != 0) {

            app.drawPlayfield(g);
            switch (tutorialStep) {
            case 0:
                if (app.classicLevel == 1) {
                    tutorialTextId = 80;
                } else if (app.classicLevel == 5) {
                    tutorialTextId = 82;
                } else if (app.classicLevel == 12) {
                    tutorialTextId = 86;
                } else if (app.classicLevel == 18) {
                    tutorialTextId = 88;
                } else if (app.classicLevel == 8) {
                    tutorialTextId = 90;
                } else if (app.classicLevel == 14) {
                    tutorialTextId = 93;
                } else if (app.classicLevel == 0) {
                    tutorialTextId = 96;
                }
                break;
            // Level 8 has no step-1 text, so it keeps text 90 from step 0.
            case 1:
                if (app.classicLevel == 1) {
                    tutorialTextId = 81;
                } else if (app.classicLevel == 5) {
                    tutorialTextId = 83;
                } else if (app.classicLevel == 12) {
                    tutorialTextId = 87;
                } else if (app.classicLevel == 18) {
                    tutorialTextId = 89;
                } else if (app.classicLevel == 14) {
                    tutorialTextId = 94;
                }
                break;

            case 2:
                // Step 2 ends when the level's timed actor reaches its mark, for example actor 3
                // at 3440 on level 5; the text becomes 84, step 3 starts, and updateState then
                // gives layout 14 on screen 17.
                if ((app.classicLevel == 1 && GameBoard.tutorialActors[5].getTime() >= 1200)
                        || (app.classicLevel == 8 && GameBoard.tutorialActors[5].getTime() >= 2180)
                        || (app.classicLevel == 14 && GameBoard.tutorialActors[5].getTime() >= 2120)
                        || (app.classicLevel == 5 && GameBoard.tutorialActors[3].getTime() >= 3440)
                        || (app.classicLevel == 12 && GameBoard.tutorialActors[3].getTime() >= 1500)
                        || (app.classicLevel == 18 && GameBoard.tutorialActors[5].getTime() >= 3800)) {
                    tutorialTextId = 84;
                    tutorialStep = 3;
                    updateState();
                }
                break;
            case 3:
                tutorialTextId = 84;
                break;
            default:
                break;
            }
        }

        // Levels 1, 8, 14, 18 and 0 use six actors; level 0 hands off to drawFirstLevelTutorial.
        if (app.mode == 0
                && (app.classicLevel == 1 || app.classicLevel == 8 || app.classicLevel == 14 || app.classicLevel == 0 || app.classicLevel == 18)) {
            int count = 6;
            if (app.classicLevel != 0) {
                if (tutorialStep != 2) {
                    g.setColor(65280);
                    g.drawRect(20, 15, (app.screenWidth() - 34) - 1 + 8, 69);

                    g.setColor(0);
                    g.fillRect(21, 16, (app.screenWidth() - 36) + 8, 68);
                    g.setColor(65280);
                    g.drawRect(26, 17, 12, 12);
                }
                // Actor 3, the panel icon, and actor 4, the marker at app.launcherX and launcherY, are
                // repositioned every frame.
                for (int i = 0; i <= count - 1; i++) {
                    GameBoard.tutorialActors[3].setX(28);
                    GameBoard.tutorialActors[3].setY(19);
                    GameBoard.tutorialActors[4].setX(app.launcherX);
                    GameBoard.tutorialActors[4].setY(app.launcherY);

                    GameBoard.tutorialActors[i].setTransform(0);
                    // Steps 0, 1 and 3 update and draw all six actors, step 4 leaves out actors 0,
                    // 1 and 3, and step 2 shows only actors 4 and 5.
                    if (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 3 || tutorialStep == 4) {
                        if (tutorialStep == 4) {
                            if (i != 0 && i != 3 && i != 1) {
                                GameBoard.tutorialActors[i].update(app.tickMillis);
                                GameBoard.tutorialActors[i].draw(g);
                            }
                        } else {
                            GameBoard.tutorialActors[i].update(app.tickMillis);

                            // On level 1 actor 2 is skipped in order and drawn after actor 5, with
                            // actor 3 drawn again on top of it.
                            if (app.classicLevel == 1
                                    && (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 3 || tutorialStep == 4)) {
                                if (i != 2) {
                                    GameBoard.tutorialActors[i].draw(g);
                                }
                                // Actors 2 and 3 are drawn on top of the others
                                if (i == 5) {
                                    GameBoard.tutorialActors[2].draw(g);
                                    GameBoard.tutorialActors[3].draw(g);
                                }

                            } else {
                                GameBoard.tutorialActors[i].draw(g);
                            }
                        }
                    } else if (tutorialStep == 2) {
                        if (i == 4 || i == 5) {
                            GameBoard.tutorialActors[i].update(app.tickMillis);
                            GameBoard.tutorialActors[i].draw(g);
                        }
                    }
                }
                if (tutorialStep == 0 || tutorialStep == 1) {
                    drawWrappedText(g, app.getString(tutorialTextId), 23, 140 - wrapWidthInset,
                            5, 30, -1, 0, 1);
                } else if (tutorialStep == 3) {
                    // Step 3 shows its text only while actor 2 plays animation 2.
                    if (GameBoard.tutorialActors[2].getAnimation() == 2) {
                        drawWrappedText(g, app.getString(tutorialTextId), 23,
                                140 - wrapWidthInset, 5, 30, -1,
                                0, 1);
                    }
                }
            } else {
                drawFirstLevelTutorial(g);
            }

        } else if (app.mode == 0
                && (app.classicLevel == 5 || app.classicLevel == 12)) {
            // Levels 5 and 12 swap roles: actor 5 sits in the panel at (28, 19), step 4 leaves out
            // actors 0, 1 and 5, and step 2 shows actors 3 and 4.
            if (tutorialStep != 2) {
                g.setColor(65280);
                g.drawRect(20, 15, (app.screenWidth() - 34) - 1 + 8, 69);

                g.setColor(0);
                g.fillRect(21, 16, (app.screenWidth() - 36) + 8, 68);
                g.setColor(65280);
                g.drawRect(26, 17, 12, 12);
            }
            for (int i = 0; i <= 5; i++) {
                GameBoard.tutorialActors[5].setX(28);
                GameBoard.tutorialActors[5].setY(19);
                GameBoard.tutorialActors[4].setX(app.launcherX);
                GameBoard.tutorialActors[4].setY(app.launcherY);
                GameBoard.tutorialActors[i].setTransform(0);
                if (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 3 || tutorialStep == 4) {
                    if (tutorialStep == 4) {
                        if (i != 0 && i != 5 && i != 1) {
                            GameBoard.tutorialActors[i].update(app.tickMillis);
                            GameBoard.tutorialActors[i].draw(g);
                        }
                    } else {
                        GameBoard.tutorialActors[i].update(app.tickMillis);
                        GameBoard.tutorialActors[i].draw(g);
                    }
                } else if (tutorialStep == 2 && (i == 4 || i == 3)) {
                    GameBoard.tutorialActors[i].update(app.tickMillis);
                    GameBoard.tutorialActors[i].draw(g);
                }
            }
            if (tutorialStep == 0 || tutorialStep == 1) {
                drawWrappedText(g, app.getString(tutorialTextId), 23, 140 - wrapWidthInset,
                        5, 30, -1, 0, 1);
            } else if (tutorialStep == 3) {
                drawWrappedText(g, app.getString(tutorialTextId), 23, 140 - wrapWidthInset, 5,
                        30, -1, 0, 1);
            }
        } else if ((app.mode == 1 || app.mode == 2)) {
            // Modes 1 and 2 show texts 152 to 154 and 155 to 157 for steps 0 to 2; step 3 sets 84
            // and moves straight on to step 4.
            switch (tutorialStep) {
            case 0:
                if (app.mode == 1) {
                    tutorialTextId = 152;
                } else if (app.mode == 2) {
                    tutorialTextId = 155;
                }
                break;
            case 1:
                if (app.mode == 1) {
                    tutorialTextId = 153;
                } else if (app.mode == 2) {
                    tutorialTextId = 156;
                }
                break;
            case 2:
                if (app.mode == 1) {
                    tutorialTextId = 154;
                } else if (app.mode == 2) {
                    tutorialTextId = 157;
                }
                break;

            case 3:
                tutorialTextId = 84;
                tutorialStep = 4;
                updateState();
                break;
            default:
                break;
            }
            app.drawPlayfield(g);

            g.setColor(65280);
            g.drawRect(20, 15, (app.screenWidth() - 34) - 1 + 8, 69);
            g.setColor(0);
            g.fillRect(21, 16, (app.screenWidth() - 36) + 8, 68);
            // Only actors 2 and 3 are drawn here, on steps 0 to 4.
            for (int i = 0; i <= 3; i++) {
                if (((app.mode == 1)
                        && (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 3 || tutorialStep == 4)
                        || (app.mode == 2)
                        && (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 3 || tutorialStep == 4))
                        && i != 0 && i != 1) {
                    GameBoard.tutorialActors[i].update(app.tickMillis);
                    GameBoard.tutorialActors[i].draw(g);
                }
            }
            // Text shows only while actor 2 plays animation 4.
            if ((tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 3 || tutorialStep == 4) && GameBoard.tutorialActors[2].getAnimation() == 4) {
                drawWrappedText(g, app.getString(tutorialTextId), 23,
                        140 - wrapWidthInset, 5, 18, -1, 0, 1);
            }
        }

        if ((app.mode == 0 && app.classicLevel != 0) || (app.mode == 1 && app.puzzleIndex == 0)
                || (app.mode == 2)) {
            app.drawFrame(g);
        }

        // Step 4 ends the intro when actor 2 reaches its mark: animation 3 at time 10 in mode 0,
        // animation 5 at time 100 in modes 1 and 2. Sprites, sheets and effect actors are dropped
        // and screen 8 starts with frameCount 0.
        if (((app.mode == 0 || app.mode == 2) && tutorialStep == 4)
                || (app.mode == 1 && tutorialStep == 4)) {
            if (((app.mode == 0 && GameBoard.tutorialActors[2].getAnimation() == 3 && GameBoard.tutorialActors[2]
                    .getTime() == 10) || (app.mode == 1 || app.mode == 2)
                    && GameBoard.tutorialActors[2].getAnimation() == 5 && GameBoard.tutorialActors[2].getTime() == 100)) {
                tutorialSheet = null;
                tutorialActorFrames = null;
                GameBoard.tutorialActors = null;
                effectFrames = null;
                effectSheet = null;
                overlayImage = null;
                GameBoard.extraCells = null;
                app.levelActors = null;
                sprites6 = null;
                frameCount = 0;
                secondLayerSheet = null;
                app.releaseResources();
                screenState = 8;
                app.stopSounds();
                updateState();
            }
        }
        // The label (string 166) is drawn at (210, 40) for Latin languages only; the number
        // appears for all at (221, 60), and classic level 7 shows 3, its place in its group of
        // five.
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            drawBitmapText(g, app.getString(166), 210, 40, 68, 1);
        }

        int levelInGroup = app.classicLevel % 5 + 1;
        if (app.mode == 0) {
            drawBitmapText(g, (new StringBuffer()).append(levelInGroup)
                    .toString(), 221, 60, 80, 1);
        } else if (app.mode == 1) {
            drawBitmapText(g, (new StringBuffer()).append(app.puzzleIndex + 1)
                    .toString(), 221, 60, 80, 1);
        } else if (app.mode == 2) {
            drawBitmapText(g, (new StringBuffer()).append(stageNumber)
                    .toString(), 221, 60, 80, 1);
        }
    }

    /**
     * Loads the tutorial sprites over several frames, then switches to
     * screen 17.
     */
    public void drawTutorialLoadingScreen(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        // The test uses the old frameCount and the switch the new one: calls see 1 to 41 and load
        // at 5, 10, 15 and 20, and the call after that starts screen 17.
        if (frameCount++ > 40) {
            app.playSound(10);
            screenState = 17;
            app.startLevel();
            updateState();
            ResourceLoader.release(null);
        } else if (((app.mode == 0 && (app.classicLevel == 1 || app.classicLevel == 8 || app.classicLevel == 14 || app.classicLevel == 0 || app.classicLevel == 18 || app.classicLevel == 5 || app.classicLevel == 12)) || (app.mode == 1 && app.puzzleIndex == 0))
                || (app.mode == 2)) {
            switch (frameCount) {
            case 5:
                // markerSprite is created only together with a freshly loaded cellSheet.
                if (cellSheet == null) {
                    cellFrames = ResourceLoader.loadFrames(3073);
                    cellSheet = ResourceLoader.loadSheet(3072);
                    cellSheet.setFrames(cellFrames);
                    if ((app.mode == 0 && app.classicLevel == 0) || (app.mode == 1 && app.puzzleIndex == 0) || app.mode == 2) {

                        if (app.mode == 0) {
                            cellFrames[116] = cellFrames[116].derive(50);
                            cellFrames[116].setDuration(100);

                        }
                        markerSprite = new AnimatedSprite();
                        markerSprite.setSheet(cellSheet);
                        if (app.mode == 0) {
                            markerSprite.setAnimation(174);
                        }

                    }
                }
                break;

            case 10:
                if (tutorialSheet == null) {
                    tutorialActorFrames = ResourceLoader.loadFrames(9217);
                    tutorialSheet = ResourceLoader.loadSheet(9216);
                    tutorialSheet.setFrames(tutorialActorFrames);
                    // There are six tutorial actors by default, five for classic level 0, and four
                    // in modes 1 and 2. Actors 0-2 use tutorialSheet and the rest use cellSheet. The
                    // frame-20 step only sets animations on indices that exist for that count.
                    int count = 6;
                    if (app.mode == 0 && app.classicLevel == 0) {
                        count = 5;
                    } else if (app.mode == 1 || app.mode == 2) {
                        count = 4;
                    }
                    GameBoard.tutorialActors = new AnimatedSprite[count];
                    for (int i = 0; i <= count - 1; i++) {
                        GameBoard.tutorialActors[i] = new AnimatedSprite();
                        if (i <= 2) {
                            GameBoard.tutorialActors[i].setSheet(tutorialSheet);
                        } else {
                            GameBoard.tutorialActors[i].setSheet(cellSheet);
                        }
                    }
                }
                break;
            // Mode 2 resets playState to 0 before the effect sprites load.
            case 15:
                if (app.mode == 2) {
                    playState = 0;
                }
                initSprites();
                break;
            case 20:
                // Actors 0 to 2 play 6, 7 and 4 for level 0 and in modes 1 and 2, and 0, 1 and 2
                // on the other levels; actor 3 gets 179 in mode 1 and 180 in mode 2.
                if ((app.mode == 0 && app.classicLevel == 0)
                        || (app.mode == 1)
                        || (app.mode == 2)) {
                    GameBoard.tutorialActors[2].setAnimation(4);
                    GameBoard.tutorialActors[0].setAnimation(6);
                    GameBoard.tutorialActors[1].setAnimation(7);
                    if (app.mode == 1) {
                        GameBoard.tutorialActors[3].setAnimation(179);
                    } else if (app.mode == 2) {
                        GameBoard.tutorialActors[3].setAnimation(180);
                    }
                } else {
                    GameBoard.tutorialActors[2].setAnimation(2);
                    GameBoard.tutorialActors[0].setAnimation(0);
                    GameBoard.tutorialActors[1].setAnimation(1);
                }

                // Per-level animations for actors 3 to 5; level 0 sets only actor 3.
                if (app.mode == 0) {
                    if (app.classicLevel == 1) {
                        GameBoard.tutorialActors[3].setAnimation(10);
                        GameBoard.tutorialActors[4].setAnimation(24);
                        GameBoard.tutorialActors[5].setAnimation(160);
                    } else if (app.classicLevel == 8) {
                        GameBoard.tutorialActors[3].setAnimation(11);
                        GameBoard.tutorialActors[4].setAnimation(24);
                        GameBoard.tutorialActors[5].setAnimation(161);

                    } else if (app.classicLevel == 14) {
                        GameBoard.tutorialActors[3].setAnimation(15);
                        GameBoard.tutorialActors[4].setAnimation(24);
                        GameBoard.tutorialActors[5].setAnimation(164);

                    } else if (app.classicLevel == 0) {
                        GameBoard.tutorialActors[3].setAnimation(165);
                    } else if (app.classicLevel == 18) {
                        GameBoard.tutorialActors[5].setAnimation(169);
                        GameBoard.tutorialActors[4].setAnimation(24);
                        GameBoard.tutorialActors[3].setAnimation(14);
                    } else if (app.classicLevel == 5) {
                        GameBoard.tutorialActors[3].setAnimation(181);
                        GameBoard.tutorialActors[4].setAnimation(24);
                        GameBoard.tutorialActors[5].setAnimation(19);

                    } else if (app.classicLevel == 12) {
                        GameBoard.tutorialActors[3].setAnimation(208);
                        GameBoard.tutorialActors[4].setAnimation(24);
                        GameBoard.tutorialActors[5].setAnimation(13);

                    }
                }

                break;
            default:
                break;
            }
        }
        // String 208 is drawn centred on every loading frame.
        drawWrappedText(g, app.getString(208), app.screenWidth() >> 1, app.screenWidth() - 20, 2, app.screenHeight() >> 1, 17, 0, 0);
    }

    /**
     * Title string 26 over entries 28 and 29; entry 28 gets its on/off word.
     */
    public void drawOptionsScreen(Graphics g) {
        int centerX = app.screenWidth() >> 1;
        int titleY = 40;
        fillBackground(g);
        drawTextCentered(g, app.getString(26), centerX, titleY, 65);
        drawMenuItems(g, 28, 29, 65, scrollOffset);
    }

    public void drawGameCompletedScreen(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());

        // Mode 0 shows title 169 and text 168. Mode 1 shows the rating sprite, then a title and
        // message chosen by app.overallRank 0, 1 or 2, with string 170 beneath.
        if (app.mode == 0) {
            drawBitmapText(g, app.getString(169), app.screenWidth() >> 1, 25, 65, 0);
            drawWrappedText(g, app.getString(168), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 60, 17, 0, 0);

        } else if (app.mode == 1) {
            GameBoard.ratingSprites[5].update(app.tickMillis);
            GameBoard.ratingSprites[5].setX(58);
            GameBoard.ratingSprites[5].setY(41);
            GameBoard.ratingSprites[5].draw(g);
            // textFont is passed as the font number. 100 makes the system-font languages draw this text
            // in black.
            int textFont = 0;
            if (app.language.equals("el")
                    || app.language.equals("ru")
                    || app.language.equals("zh-hans")
                    || app.language.equals("zh-hant")) {
                textFont = 100;
            }

            if (app.overallRank == 0) {
                drawBitmapText(g, app.getString(175), app.screenWidth() >> 1, 10, 65, 0);
                drawWrappedText(g, app.getString(170), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 50, 17, 0, textFont);
                drawWrappedText(g, app.getString(176), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 100, 17, 0, textFont);
            } else if (app.overallRank == 1) {
                drawBitmapText(g, app.getString(173), app.screenWidth() >> 1, 10, 65, 1);
                drawWrappedText(g, app.getString(170), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 50, 17, 0, textFont);
                drawWrappedText(g, app.getString(174), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 100, 17, 0, textFont);
            } else if (app.overallRank == 2) {
                drawBitmapText(g, app.getString(171), app.screenWidth() >> 1, 10, 65, 0);
                drawWrappedText(g, app.getString(170), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 50, 17, 0, textFont);
                drawWrappedText(g, app.getString(172), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 100, 17, 0, textFont);

            }
        }
    }

    /**
     * The same string 225 as drawFullVersionScreen, at half the screen width from a quarter down.
     */
    public void drawMoreGamesScreen(Graphics g) {
        fillBackground(g);
        drawWrappedText(g, app.getString(225), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);
    }

    /**
     * Like drawRulesScreen with title 33 and text 35, over up to 7 lines at width screenWidth -
     * 40.
     */
    public void drawControlsScreen(Graphics g) {
        fillBackground(g);
        g.setColor(71030);
        app.fillAlphaRect(g, 0, 32, app.screenWidth(), app.screenHeight() - 50, 100);
        drawTextCentered(g, app.getString(33), app.screenWidth() >> 1, 40, 65);
        drawWrappedText(g, app.getString(35), app.screenWidth() >> 1, app.screenWidth() - 40, 6, 36, 17, 0, 1);
    }

    /**
     * A shorter panel from y 50 that is 135 high; text 35 from y 50 over up to 11 lines.
     */
    public void drawKeysScreen(Graphics g) {
        fillBackground(g);
        g.setColor(71030);
        app.fillAlphaRect(g, 0, 50, app.screenWidth(), 135, 100);
        drawTextCentered(g, app.getString(33), app.screenWidth() >> 1, 40, 65);
        drawWrappedText(g, app.getString(35), app.screenWidth() >> 1, app.screenWidth() - 10, 10, 50, 17, 0, 1);
    }

    /**
     * Title 31 over entries 32 to 34.
     */
    public void drawHelpMenu(Graphics g) {
        int centerX = app.screenWidth() >> 1;
        int titleY = 40;
        fillBackground(g);
        drawTextCentered(g, app.getString(31), centerX, titleY, 65);
        drawMenuItems(g, 32, 34, 65, scrollOffset);
    }

    /**
     * Title 42 over text 43, wrapped at half the screen width.
     */
    public void drawAboutScreen(Graphics g) {
        int centerX = app.screenWidth() >> 1;
        int titleY = 40;
        fillBackground(g);
        drawTextCentered(g, app.getString(42), centerX, titleY, 65);
        drawWrappedText(g, app.getString(43), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);
    }

    /**
     * Shows a hint for a while after a key is pressed before anything was
     * typed into the name field.
     */
    public void drawHint(Graphics g) {
        // The hint sits 52 pixels above the bottom, or 30 below the middle on screen 31.
        int hintYPos = app.screenHeight() - 62 + 10;

        if (screenState == 31) {
            hintYPos = (app.screenHeight() >> 1) + 30;
        }

        // The hint appears when the left soft key or fire is pressed before any letter has been typed
        // (nameTyped false), and stays for hintDuration frames, 50 by default.
        if ((isLeftSoftKeyPressed() || isFirePressed()) && !nameTyped) {
            hintShowing = true;
        }

        if (hintShowing) {
            hintTimer++;
            if (hintTimer < hintDuration) {
                drawWrappedText(g, app.getString(160), app.screenWidth() >> 1,
                        app.screenWidth() >> 1, 5, hintYPos, 17, 0, 0);
            } else {
                hintTimer = 0;
                hintShowing = false;
            }
        }
    }

    public void drawEmptySlotNotice(Graphics g) {
        // The notice stays for 30 frames, then clears emptySlotNoticeShowing.
        emptySlotNoticeTimer++;
        if (emptySlotNoticeTimer < 30) {
            drawBitmapText(g, app.getString(177), app.screenWidth() >> 1, 130, 65, 0);
        } else {
            emptySlotNoticeTimer = 0;
            emptySlotNoticeShowing = false;
        }
    }

    /**
     * Loads the effect sprites once; later calls do nothing while GameBoard.extraCells is set. It creates one
     * effect actor on animation 0.
     */
    public void initSprites() {
        if (GameBoard.extraCells == null) {
            effectFrames = null;
            effectFrames = ResourceLoader.loadFrames(20481);
            effectSheet = ResourceLoader.loadSheet(20480);
            effectSheet.setFrames(effectFrames);
            int count = 1;
            GameBoard.extraCells = new AnimatedSprite[count];
            for (int i = 0; i < count; i++) {
                GameBoard.extraCells[i] = new AnimatedSprite();
                GameBoard.extraCells[i].setSheet(effectSheet);
                GameBoard.extraCells[i].setAnimation(0);
            }
            return;
        }
    }

    /**
     * Lists saveNames 0 to 2 and, for 30 frames after it is raised, the empty-slot notice.
     */
    public void drawLoadGameSlots(Graphics g) {
        fillBackground(g);
        drawMenuItems(g, 0, 2, 65, scrollOffset);
        if (emptySlotNoticeShowing) {
            drawEmptySlotNotice(g);
        }
    }

    /**
     * The same slot list without the notice.
     */
    public void drawNewGameSlots(Graphics g) {
        fillBackground(g);
        drawMenuItems(g, 0, 2, 65, scrollOffset);
    }

    /**
     * Title 139 at the fixed title height and prompt 109 at y 30, then the name field and the
     * hint.
     */
    public void drawSlotNameEntry(Graphics g) {
        fillBackground(g);
        int centerX = app.screenWidth() >> 1;
        int titleY = 40;
        drawTextCentered(g, app.getString(139), centerX, titleY, 65);
        drawBitmapText(g, app.getString(109), centerX, titleY - 10, 65, 0);
        drawNameInput(g);
        drawHint(g);

    }

    public void drawPuzzleUnlockedScreen(Graphics g) {
        fillBackground(g);

        drawWrappedText(g, app.getString(149), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);

    }

    /**
     * Names the world just reached with string 143 + highestUnlockedWorld, from the strings 143 to
     * 147 that the world list shows.
     */
    public void drawNewWorldScreen(Graphics g) {

        fillBackground(g);
        int centerX = app.screenWidth() >> 1;
        drawTextCentered(g, app.getString(151), centerX, 5, 65);
        drawBitmapText(g, app.getString(143 + highestUnlockedWorld),
                app.screenWidth() >> 1, app.screenHeight() - 70, 65, 0);
        drawWrappedText(g, app.getString(150), app.screenWidth() >> 1, app.screenWidth() >> 1, 7, app.screenHeight() - 100, 17, 0, 0);

    }

    public void drawConfirmScreen(Graphics g) {
        fillBackground(g);

        drawTextCentered(g, app.getString(162), app.screenWidth() >> 1, 5, 65);
        drawWrappedText(g, app.getString(161), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 7, app.screenHeight() >> 2, 17, 0, 0);
    }

    public void drawQuitConfirmScreen(Graphics g) {
        fillBackground(g);
        drawWrappedText(g, app.getString(164), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);

    }

    /**
     * Loads the board and its sprites over several frames, then starts the
     * game on screen 9.
     */
    public void drawLevelLoadingScreen(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        // Calls see frameCount 1 to 51 after the increment, and loadLevelStep works at 5 to 40;
        // the call after 51 starts screen 9 with the intro flag of mode 0 or 1 set.
        if (frameCount++ > 50) {
            screenState = 9;
            if (app.mode == 1) {
                app.puzzleIntroState = 1;
            }
            if (app.mode == 0) {
                app.levelIntroState = 1;
            }
            app.startLevel();
            ResourceLoader.release(null);
            updateState();
        } else {
            loadLevelStep();

            if (app.mode == 0) {
                drawBitmapText(g, app.getString(223), app.screenWidth() >> 1, app.screenHeight() >> 1, 65, 0);
            } else if (app.mode == 1) {
                if (app.language.equals("pl")) {
                    drawWrappedText(g, app.getString(210), app.screenWidth() >> 1, app.screenWidth() - 20, 2, app.screenHeight() >> 1, 17, 0, 0);
                } else {
                    drawBitmapText(g, app.getString(210), app.screenWidth() >> 1, app.screenHeight() >> 1, 65, 0);
                }
            } else {
                drawBitmapText(g, app.getString(214), app.screenWidth() >> 1, app.screenHeight() >> 1, 65, 0);
            }
        }
    }

    /**
     * One step of loading a level's board, the step of frameCount 5, 10, ... 40: the sheets and
     * cells, the board itself, the hit boxes, the round kind, the bonus board, boardImage and the
     * play graphics, and the special pieces.
     */
    public void loadLevelStep() {
        switch (frameCount) {
        case 5:
            // app.cells is created only once; later levels reuse its arrays and replace only the
            // board actors.
            if (app.cells == null) {

                cellFrames = ResourceLoader.loadFrames(3073);
                cellSheet = ResourceLoader.loadSheet(3072);
                cellSheet.setFrames(cellFrames);
                // cells[0] has fixed slots: 0 and 5 are single actors, 10 to 86 are the
                // 77 board cells, and 90 is the current piece.
                app.cells = new AnimatedSprite[2][];
                app.cells[0] = new AnimatedSprite[100];
            }

            break;

        case 10:
            // cells[1] holds 201 actors on secondLayerSheet, and actor cells[0][0] plays animation
            // 24.
            if (app.cells[1] == null) {
                secondLayerFrames = ResourceLoader.loadFrames(11265);
                secondLayerSheet = ResourceLoader.loadSheet(11264);
                secondLayerSheet.setFrames(secondLayerFrames);
                app.cells[1] = new AnimatedSprite[201];
            }
            if (app.cells[0][0] == null) {
                app.cells[0][0] = new AnimatedSprite();
                app.cells[0][0].setSheet(cellSheet);
                app.cells[0][0].setAnimation(24);
            }
            break;

        case 15: {
            // Modes 0 and 1 load the level layout, mode 2 the board.
            if (app.mode != 0 && app.mode != 1) {
                if (app.mode == 2) {
                    app.loadBoard();
                }
            } else {
                app.loadLevel();
            }

            int offset = 0;

            // All 201 actors of cells[1] are created once and reused on later passes.
            for (int ball = 0; ball < 201; ball++) {
                if (app.cells[1][ball] == null) {
                    app.cells[1][ball] = new AnimatedSprite();
                    app.cells[1][ball].setSheet(secondLayerSheet);
                }
            }

            // Rows are filled from 10 down to 0 and offset grows by 7 after each row, so row 10
            // fills slots 10 to 16 and row 0 fills 80 to 86; row 0, column 3 is cells[0][83].
            for (int y = 10; y >= 0; y--) {
                for (int x = 0; x < 7; x++) {
                    int col = x;
                    int slot = col + offset;
                    app.cells[0][10 + slot] = new AnimatedSprite();
                    app.cells[0][10 + slot].setSheet(cellSheet);
                    // A grid value of -1 plays animation 8, 0 to 23 play that animation number,
                    // and a larger value gets a fresh actor with no animation set.
                    if (app.grid[y][x] <= 23) {
                        if (app.grid[y][x] == -1) {
                            app.cells[0][10 + slot].setAnimation(8);
                        } else {
                            app.cells[0][10 + slot].setAnimation(0 + app.grid[y][x]);
                        }
                    }
                    if (x % 7 == 6 && x != 0) {
                        offset += col + 1;
                    }
                }
            }
            // First piece: mode 0 picks a color, mode 2 rolls 0 to 7 and turns 4 into 5, and mode
            // 1 takes the next entry of the puzzle's piece list while entries remain.
            if (app.mode == 0) {
                app.currentPiece = app.pickNextColor();
                app.lastShot = app.currentPiece;
            } else if (app.mode == 2) {
                if (true) {
                    app.currentPiece = app.randomInRange(0, 7);
                    if (app.currentPiece == 4) {
                        app.currentPiece++;
                    }
                }
                app.lastShot = app.currentPiece;
            } else if (app.mode == 1) {
                if (app.sequenceIndex < GameConstants.PUZZLE_PIECES[app.puzzleIndex].length) {
                    app.currentPiece = GameConstants.PUZZLE_PIECES[app.puzzleIndex][app.sequenceIndex];
                    app.sequenceIndex++;
                } else {
                    app.currentPiece = app.pickNextColor();
                }
            }

            // The current piece plays animation 27 + piece, so piece 3 plays 30.
            app.cells[0][90] = new AnimatedSprite();
            app.cells[0][90].setSheet(cellSheet);
            app.cells[0][90].setAnimation(27 + app.currentPiece);

            if (app.cells[0][5] == null) {
                app.cells[0][5] = new AnimatedSprite();
                app.cells[0][5].setSheet(cellSheet);
            }

            // specialCycleTurn advances only when this runs while screenState is still 9.
            if (app.mode == 0) {
                if (screenState == 9) {
                    app.specialCycleTurn++;
                }
                app.nextPiece = app.pickNextColor();
                // sameColorRepeats counts a next piece equal to the current one.
                if (app.nextPiece == app.currentPiece) {
                    app.sameColorRepeats++;
                }
            } else if (app.mode == 2) {
                app.nextPiece = app.chooseNextPiece();
            } else if (app.mode == 1) {
                if (app.sequenceIndex < GameConstants.PUZZLE_PIECES[app.puzzleIndex].length) {
                    app.nextPiece = GameConstants.PUZZLE_PIECES[app.puzzleIndex][app.sequenceIndex];
                    app.sequenceIndex++;
                } else {
                    // sequenceIndex keeps growing past the end of the list, one step for each
                    // next piece.
                    app.sequenceIndex++;
                    app.nextPiece = app.pickNextColor();
                }
            }

            if (app.mode == 2) {
                playState = 0;
            }
            initSprites();

            // The cannon and popup sprites share one sheet and are built once.
            if (GameBoard.cannon == null) {
                Frame[] frames = ResourceLoader.loadFrames(8193);
                cannonSheet = ResourceLoader.loadSheet(8192);
                cannonSheet.setFrames(frames);
                GameBoard.cannon = new AnimatedSprite();
                GameBoard.cannon.setSheet(cannonSheet);
                GameBoard.popupSprite = new AnimatedSprite();
                GameBoard.popupSprite.setSheet(cannonSheet);
            }

            buildGrid();
            break;
        }

        case 20:
            // The hit boxes are rebuilt on each level load: four tables of 77 slots with one box
            // each, then four one-box tables for the current piece.
            slotHitBoxes = new HitBox[77][];
            slotLeftLinkBoxes = new HitBox[77][];
            slotMiddleBoxes = new HitBox[77][];
            slotRightLinkBoxes = new HitBox[77][];

            for (int i = 0; i < 77; i++) {
                slotHitBoxes[i] = new HitBox[1];
                slotLeftLinkBoxes[i] = new HitBox[1];
                slotMiddleBoxes[i] = new HitBox[1];
                slotRightLinkBoxes[i] = new HitBox[1];
            }

            for (int i = 0; i < 77; i++) {
                for (int j = 0; j < 1; j++) {
                    slotHitBoxes[i][j] = new HitBox();
                    slotLeftLinkBoxes[i][j] = new HitBox();
                    slotMiddleBoxes[i][j] = new HitBox();
                    slotRightLinkBoxes[i][j] = new HitBox();

                }
            }

            pieceHitBoxes = new HitBox[1][];
            pieceHitBoxes[0] = new HitBox[1];
            pieceHitBoxes[0][0] = new HitBox();

            pieceLeftLinkBoxes = new HitBox[1][];
            pieceLeftLinkBoxes[0] = new HitBox[1];
            pieceLeftLinkBoxes[0][0] = new HitBox();

            pieceMiddleBoxes = new HitBox[1][];
            pieceMiddleBoxes[0] = new HitBox[1];
            pieceMiddleBoxes[0][0] = new HitBox();

            pieceRightLinkBoxes = new HitBox[1][];
            pieceRightLinkBoxes[0] = new HitBox[1];
            pieceRightLinkBoxes[0][0] = new HitBox();

            break;

        case 25:
            // The round kind ends up 1, and themeVariant is drawn with randomInRange(0, 4).
            bonusRoundKind = app.randomInRange(0, 1);
            bonusRoundKind = 1;
            if (bonusRoundKind == 1) {
                themeVariant = app.randomInRange(0, 4);
            } else if (bonusRoundKind == 0) {
                themeVariant = app.randomInRange(0, 4);
            }
            break;

        case 30:
            app.loadBonusBoard();
            break;

        case 35:
            // boardImage is reloaded for every level, while reloadPlayGraphics loads only what is
            // still null.
            boardImage = ResourceLoader.loadImage(39936);
            reloadPlayGraphics();
            break;
        case 40:
            // Collect the targets of the level, skipping -1 entries
            for (int i = 0; i < GameConstants.LEVEL_TARGETS[app.classicLevel].length; i++) {
                if (GameConstants.LEVEL_TARGETS[app.classicLevel][i] != -1) {
                    // tickCount is added to, not set, so it must be 0 when this frame runs.
                    // With no targets, app.randomPool is left as it was.
                    app.tickCount++;
                }
            }
            if (app.tickCount > 0) {
                // Targets {3, -1, 5} with tickCount starting at 0 give the pool {3, 5}.
                app.randomPool = new int[app.tickCount];
                int poolIndex = 0;
                for (int i = 0; i < GameConstants.LEVEL_TARGETS[app.classicLevel].length; i++) {
                    if (GameConstants.LEVEL_TARGETS[app.classicLevel][i] != -1) {
                        app.randomPool[poolIndex] = GameConstants.LEVEL_TARGETS[app.classicLevel][i];

                        poolIndex++;
                    }
                }
            }

            break;
        default:
            break;
        }
    }

    /**
     * Draws the language list, titled in the current language.
     */
    public void drawLanguageSelect(Graphics g) {
        fillDarkBackground(g);

        // navPending applies layout 1 once, on the first frame after it was set.
        if (navPending) {
            setSoftKeyLayout(1);
        }
        navPending = false;

        int titleY = 28;
        int centerX = app.screenWidth() >> 1;
        int listTop = 50;

        // The title font is recreated in black each frame and the title drawn for the current
        // language code; French is split over two lines, and a code without a title draws none.
        app.titleFontColor = 0;
        app.titleFont = SystemFont.create(3, app.titleFontColor);

        if (app.language.equals("en")) {
            app.titleFont.drawString(g, "Select Language", centerX, titleY - 5, 65);
        }
        if (app.language.equals("bp")) {
            app.titleFont.drawString(g, "Selecionar idioma", centerX, titleY - 5, 65);
        }
        if (app.language.equals("cz")) {
            app.titleFont.drawString(g, "Vybrat jazyk", centerX, titleY - 5, 65);
        }
        if (app.language.equals("de")) {
            app.titleFont.drawString(g, "W\u00e4hle Sprache", centerX, titleY - 5, 65);
        }
        if (app.language.equals("fr")) {
            app.titleFont.drawString(g, "S\u00e9lectionner ", centerX, titleY - 14, 65);
            app.titleFont.drawString(g, "la langue", centerX, titleY + 5, 65);
        }
        if (app.language.equals("it")) {
            app.titleFont.drawString(g, "Seleziona Lingua", centerX, titleY - 5, 65);
        }
        if (app.language.equals("pl")) {
            app.titleFont.drawString(g, "Wyb\u00f3r j\u0119zyka", centerX, titleY - 5, 65);
        }
        if (app.language.equals("ru")) {
            app.titleFont.drawString(g, "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u044f\u0437\u044b\u043a", centerX, titleY - 5, 65);
        }
        if (app.language.equals("pt")) {
            app.titleFont.drawString(g, "Selecionar idioma", centerX, titleY - 5, 65);
        }
        if (app.language.equals("es")) {
            app.titleFont.drawString(g, "Selecciona idioma", centerX, titleY - 5, 65);
        }
        if (app.language.equals("sn")) {
            app.titleFont.drawString(g, "Selecciona idioma", centerX, titleY - 5, 65);
        }
        if (app.language.equals("zh-hans")) {
            app.titleFont.drawString(g, "\u9009\u62e9\u8bed\u8a00", centerX, titleY - 5, 65);
        }
        if (app.language.equals("zh-hant")) {
            app.titleFont.drawString(g, "\u9078\u64c7\u8a9e\u8a00", centerX, titleY - 5, 65);
        }
        if (app.language.equals("el")) {
            app.titleFont.drawString(g, "\u0395\u03c0\u03b9\u03bb\u03bf\u03b3\u03ae \u0393\u03bb\u03ce\u03c3\u03c3\u03b1\u03c2", centerX, titleY - 5, 65);
        }

        // Labels follow the order of app.languageCodes, so row n names the nth available language;
        // an unknown code leaves its label as it was.
        for (int languageIndex = 0; languageIndex < app.languageCount; languageIndex++) {
            if (app.languageCodes[languageIndex].equals("bp")) {
                languageLabels[languageIndex] = languageNames[0];
            } else if (app.languageCodes[languageIndex].equals("cz")) {
                languageLabels[languageIndex] = languageNames[1];
            } else if (app.languageCodes[languageIndex].equals("de")) {
                languageLabels[languageIndex] = languageNames[2];
            } else if (app.languageCodes[languageIndex].equals("el")) {
                languageLabels[languageIndex] = languageNames[3];
            } else if (app.languageCodes[languageIndex].equals("en")) {
                languageLabels[languageIndex] = languageNames[4];
            } else if (app.languageCodes[languageIndex].equals("es")) {
                languageLabels[languageIndex] = languageNames[5];
            } else if (app.languageCodes[languageIndex].equals("fr")) {
                languageLabels[languageIndex] = languageNames[6];
            } else if (app.languageCodes[languageIndex].equals("hr")) {
                languageLabels[languageIndex] = languageNames[7];
            } else if (app.languageCodes[languageIndex].equals("hu")) {
                languageLabels[languageIndex] = languageNames[8];
            } else if (app.languageCodes[languageIndex].equals("it")) {
                languageLabels[languageIndex] = languageNames[9];
            } else if (app.languageCodes[languageIndex].equals("nl")) {
                languageLabels[languageIndex] = languageNames[10];
            } else if (app.languageCodes[languageIndex].equals("pl")) {
                languageLabels[languageIndex] = languageNames[11];
            } else if (app.languageCodes[languageIndex].equals("pt")) {
                languageLabels[languageIndex] = languageNames[12];
            } else if (app.languageCodes[languageIndex].equals("ro")) {
                languageLabels[languageIndex] = languageNames[13];
            } else if (app.languageCodes[languageIndex].equals("ru")) {
                languageLabels[languageIndex] = languageNames[14];
            } else if (app.languageCodes[languageIndex].equals("sk")) {
                languageLabels[languageIndex] = languageNames[15];
            } else if (app.languageCodes[languageIndex].equals("sn")) {
                languageLabels[languageIndex] = languageNames[16];
            } else if (app.languageCodes[languageIndex].equals("zh-hans")) {
                languageLabels[languageIndex] = languageNames[17];
            } else if (app.languageCodes[languageIndex].equals("zh-hant")) {
                languageLabels[languageIndex] = languageNames[18];
            }

        }
        // Six rows are shown from languageOffset, which the keys move along with the selection.
        int minRow = languageOffset;
        int endRow = minRow + 6;

        // With fewer than seven languages all of them are shown from row 0.
        if (app.languageCount < 7) {
            minRow = 0;
            endRow = app.languageCount;
        }

        for (int languageRow = minRow; languageRow < endRow; languageRow++) {

            // The row equal to scrollOffset is drawn in red (0xFF0000) and the others in black,
            // with a new SystemFont made for each row.
            if (scrollOffset == languageRow) {
                app.titleFontColor = 0xFF0000;
                app.titleFont = SystemFont.create(3, app.titleFontColor);
            } else {
                app.titleFontColor = 0x000000;
                app.titleFont = SystemFont.create(3, app.titleFontColor);
            }

            // Rows are rowSpacing + 25 pixels apart from y 50.
            app.titleFont.drawString(g, languageLabels[languageRow], centerX, listTop + 5 + (languageRow - minRow) * (rowSpacing + 25), 65);
            menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, listTop + (languageRow - minRow) * (rowSpacing + 25), 0);

        }

        // Both arrows sit below the sixth row, at y 50 + 6 * 25 = 200 when rowSpacing is 0.
        drawNavArrow(g, 3, (app.screenWidth() >> 1) - 13, listTop + 6 * (rowSpacing + 25));
        drawNavArrow(g, 2, app.screenWidth() >> 1, listTop + 6 * (rowSpacing + 25));

    }

    /**
     * Name entry with prompt 109 at y 30, the field and the hint, but no title.
     */
    public void drawFirstNameEntry(Graphics g) {

        int centerX = app.screenWidth() >> 1;
        int titleY = 40;
        clearScreen(g, -20);
        drawBitmapText(g, app.getString(109), centerX, titleY - 10, 65, 0);
        drawNameInput(g);
        drawHint(g);
    }

    /**
     * World list of strings 143 to 147; the title goes to the fixed title height whatever y is
     * passed.
     */
    public void drawWorldSelect(Graphics g) {
        fillBackground(g);
        drawTextCentered(g, app.getString(110), app.screenWidth() >> 1, -25, 65);
        drawMenuItems(g, 143, 147, 65, scrollOffset);
    }

    /**
     * Puzzle list of entries 123 to 137, fifteen rows that drawMenuItems shows ten at a time.
     */
    public void drawPuzzleSelect(Graphics g) {
        fillBackground(g);
        drawTextCentered(g, app.getString(122), app.screenWidth() >> 1, 40, 65);
        drawMenuItems(g, 123, 137, 65, scrollOffset);
    }

    public void drawGameModeMenu(Graphics g) {
        fillBackground(g);
        drawTextCentered(g, app.getString(7), app.screenWidth() >> 1, 10, 65);
        // Only with a loaded slot and the continue entry not hidden does the list start one entry
        // earlier, at 16; otherwise it starts at 17.
        if (hideContinueEntry) {
            drawMenuItems(g, 17, 19, 65, scrollOffset);
        } else if (slotLoaded) {
            drawMenuItems(g, 16, 19, 65, scrollOffset);
        } else {
            drawMenuItems(g, 17, 19, 65, scrollOffset);
        }
    }

    public void drawNewOrLoadMenu(Graphics g) {
        fillBackground(g);
        drawMenuItems(g, 139, 140, 65, scrollOffset);
    }

    /**
     * Entries 1 to 6; drawMenuItems leaves one of them out when demoUrl is null.
     */
    public void drawMainMenu(Graphics g) {
        clearScreen(g, 0);
        drawMenuItems(g, 1, 6, 65, scrollOffset);
    }

    /**
     * A fresh field of six '-' blanks with the cursor at 0; holdTicks 20 means no letter is
     * pending, so the first key does not move the cursor.
     */
    public void resetInput() {
        lastNav = -1;
        cursorIndex = 0;
        inputText = null;
        inputText = new StringBuffer("------");
        keyState = (byte) 0;
        holdTicks = 20;
        lastKey = (byte) -1;
        repeatCount = 0;
        cursorIndex = 0;
    }

    /**
     * Handles multi-tap name entry: digit keys cycle through letters, left and
     * right move the cursor and clear deletes a character.
     */
    public void handleTextInput() {
        int keyMask = app.getKeyStates();

        // blinkCounter cycles 0 to 31; drawNameInput shows the cursor letter while blinkCounter &
        // 4 is 0, four calls on and four off.
        if (blinkCounter++ > 30) {
            blinkCounter = 0;
        }

        // Clear deletes at the cursor and appends '<' so the field keeps its length. On an empty
        // ('<') position the cursor first steps back, so the previous character is deleted.
        // Reaching position 0 also clears nameTyped, which lets drawHint show its hint again.
        if (isClearPressed()) {
            if (inputText.charAt(cursorIndex) == '<') {
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                if (cursorIndex == 0) {
                    nameTyped = false;
                }
            }

            inputText = inputText.deleteCharAt(cursorIndex);
            inputText.append("<");
            flushInput(6);
        } else if (isLeftPressed()) {
            lastNav = 0;
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                cursorIndex = inputText.length() - 1;
            }
            flushInput(6);
        } else if (isRightPressed()) {
            lastNav = 0;
            if (cursorIndex < inputText.length() - 1) {
                cursorIndex++;
            } else {
                cursorIndex = 0;
            }
            flushInput(7);
        } else if (keyMask < 262144 || keyMask > 33554432) {
            // No digit key: after a pause the cursor moves to the next position
            if (holdTicks < 20 && ++holdTicks == 20) {
                if (cursorIndex < inputText.length() - 1) {
                    cursorIndex++;
                }
                lastKey = (byte) 0;
                repeatCount = 0;
            }
        } else {
            nameTyped = true;
            // Dividing by 65536 drops the low 16 bits and highestBitIndex gives the digit: a mask
            // with bit 18 highest gives 4, then 2, key 2.
            int digitKey = keyMask / 65536;
            digitKey = highestBitIndex(digitKey);
            int charOffset = 0;

            // A different key settles any letter still pending (holdTicks 1 to 19) by moving the
            // cursor first; the same key within 20 frames, or at the last position, cycles to its
            // next letter.
            if (digitKey != lastKey) {
                if (holdTicks < 20 && holdTicks > 0) {
                    if (cursorIndex < inputText.length() - 1) {
                        cursorIndex++;
                    }
                }
                repeatCount = 0;
                holdTicks = 0;
            } else if (holdTicks < 20 || cursorIndex == inputText.length() - 1) {
                holdTicks = 0;
                repeatCount++;
                // Keys 7 and 9 have four letters and wrap after the fourth; the others wrap after
                // three.
                if (digitKey != 7 && digitKey != 9) {
                    if (repeatCount > 2) {
                        repeatCount = 0;
                    }
                } else if (repeatCount > 3) {
                    repeatCount = 0;
                }
            }

            // Keys 8 and 9 skip one extra letter because key 7 holds four: key 7 pressed twice
            // (repeatCount 1) gives 5 * 3 + 1 + 0 + 1 = 17, 'Q', and key 9 pressed four times
            // gives 7 * 3 + 3 + 1 + 1 = 26, 'Z'.
            if (digitKey > 7) {
                charOffset = 1;
            }
            lastKey = (byte) digitKey;
            digitKey -= 2;
            inputText.setCharAt(cursorIndex,
                    alphabet.charAt(digitKey * 3 + repeatCount + charOffset + 1));
            flushInput(8);
        }
    }

    /**
     * Stores the entered name in the given save slot unless it is blank.
     */
    public void commitText(int slot) {
        // Both '<' and '-' count as blanks and become spaces in inputText. The name is kept unless
        // every position is blank: "AB----" stores "AB" and four spaces, while "------" leaves the
        // slot unchanged.
        dashCount = 0;

        for (int j = 0; j < inputText.length(); j++) {
            if (inputText.charAt(j) == '<' || inputText.charAt(j) == '-') {
                dashCount++;
                inputText.setCharAt(j, ' ');
            }
        }

        if (dashCount < inputText.length()) {
            saveNames[slot] = inputText.toString();
            currentSlotName = saveNames[slot];
        }
    }

    /**
     * Returns the index of the highest set bit, or -1 for 0.
     */
    public int highestBitIndex(int mask) {
        // Halving search over 16, 8, 4, 2 and 1 bits: 0x400000 shifts by 16, 4 and 2 and returns
        // 22.
        int highestBit = 0;
        if (mask >= 0x10000) {
            mask >>= 16;
            highestBit += 16;
        }
        if (mask >= 256) {
            mask >>= 8;
            highestBit += 8;
        }
        if (mask >= 16) {
            mask >>= 4;
            highestBit += 4;
        }
        if (mask >= 4) {
            mask >>= 2;
            highestBit += 2;
        }
        if (mask >= 2) {
            highestBit++;
        }
        return mask == 0 ? -1 : highestBit;
    }

    /**
     * Draws the name field as single characters 7 pixels apart from 19 pixels left of the centre,
     * followed by the frame and the instructions.
     */
    public void drawNameInput(Graphics g) {

        // Letters sit 7 pixels apart from centre - 19, so the six positions span 35 pixels;
        // system-font languages draw 8 pixels lower.
        int yPos = 55, systemFontShift = 0;
        if (app.language.equals("el")
                || app.language.equals("ru")
                || app.language.equals("zh-hans")
                || app.language.equals("zh-hant")) {
            systemFontShift = 8;
        }

        for (int i = 0; i < inputText.length(); i++) {

            if (!app.language.equals("el")
                    && !app.language.equals("ru")
                    && !app.language.equals("zh-hans")
                    && !app.language.equals("zh-hant")) {

                // Every letter but the cursor's is drawn, then the cursor's letter while
                // blinkCounter & 4 is 0, which makes it blink.
                if (i != cursorIndex) {
                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(i)).toString(), ((app.screenWidth() >> 1) - 19) + i * 7,
                            yPos, 65, 0);
                }

                if ((blinkCounter & 4) == 0) {
                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(cursorIndex)).toString(),
                            ((app.screenWidth() >> 1) - 19) + cursorIndex * 7, yPos, 65, 0);
                }
            } else {
                // '<' is shown as '-' with the system font
                if (i != cursorIndex) {
                    // With the system font each blank '<' is shown as '-', and each '-' is then
                    // stored back as '<', the blank that the clear key checks for.
                    if (inputText.charAt(i) == '<') {
                        inputText.setCharAt(i, '-');
                    }
                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(i)).toString(), ((app.screenWidth() >> 1) - 19) + i * 7,
                            yPos + systemFontShift, 65, 0);
                }

                if ((blinkCounter & 4) == 0) {
                    if (inputText.charAt(cursorIndex) == '<') {
                        inputText.setCharAt(cursorIndex, '-');
                    }

                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(cursorIndex)).toString(),
                            ((app.screenWidth() >> 1) - 19) + cursorIndex * 7, yPos + systemFontShift, 65, 0);
                }
                if (inputText.charAt(i) == '-') {
                    inputText.setCharAt(i, '<');
                }
            }
        }

        if (screenState == 31) {
            menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, yPos + 3, 0);
        } else {
            menuSheet.drawFrame(g, 6, app.screenWidth() >> 1, yPos + 4, 0);
        }

        // Instructions (string 165): Latin languages pass yPos + 15, that is 70, as the line
        // count, allowing up to 71 lines; system-font languages wrap at 64 pixels over up to 3
        // lines from y 90.
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            drawWrappedText(g, app.getString(165), app.screenWidth() >> 1, app.screenWidth() - 30, yPos + 15, (app.screenHeight() >> 2) + 30, 17, 0, 0);
        } else {
            drawWrappedText(g, app.getString(165), app.screenWidth() >> 1, 64, 2, yPos + 35, 17, 0, 0);
        }
    }

    /**
     * Computes the slot positions of the board; odd rows are shifted right.
     */
    public void buildGrid() {
        // Slots are 22 pixels apart across and 21 down, and odd rows start at 52 instead of 41, a
        // half-cell offset. Row 3, column 2 is at (96, 101). slotX and slotY must hold 11 rows of
        // 7.
        for (int gridRow = 10; gridRow >= 0; gridRow--) {

            int xStart = 41;
            if (gridRow % 2 != 0) {
                xStart = 52;
            }

            for (int gridColumn = 0; gridColumn < 7; gridColumn++) {
                slotX[gridRow][gridColumn] = gridColumn * 20 + xStart + gridColumn * 2;
                slotY[gridRow][gridColumn] = gridRow * 20 + 38 + gridRow * 1;
            }
        }
    }

    /**
     * Sets the left and right soft-key labels for a layout code, and 13 clears both. When
     * lastMainMenuEntry is set the keys are cleared first, so a code without a case leaves none; otherwise
     * it keeps the previous labels.
     */
    public void setSoftKeyLayout(int softKeyLayout) {
        if (lastMainMenuEntry > -1) {
            clearSoftKeys();
        }

        // Several codes share a pair: 2, 5, 7 and 9 all give labels 0 and 1, 12 and 14 give 0 and
        // 3, and 6 and 16 give only the right label 1.
        if (softKeyLayout == 13) {
            leftSoftKey = -1;
            rightSoftKey = -1;
        } else if (softKeyLayout == 0) {
            leftSoftKey = -1;
            rightSoftKey = 3;
        } else if (softKeyLayout == 1) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (softKeyLayout == 2) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (softKeyLayout == 3) {
            leftSoftKey = 0;
            rightSoftKey = 2;
        } else if (softKeyLayout == 4) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (softKeyLayout == 7) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (softKeyLayout == 5) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (softKeyLayout == 6) {
            leftSoftKey = -1;
            rightSoftKey = 1;
        } else if (softKeyLayout == 8) {
            leftSoftKey = 0;
            rightSoftKey = 2;
        } else if (softKeyLayout == 9) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (softKeyLayout == 10) {
            leftSoftKey = 0;
            rightSoftKey = 2;
        } else if (softKeyLayout == 11) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (softKeyLayout == 12) {
            leftSoftKey = 0;
            rightSoftKey = 3;
        } else if (softKeyLayout == 14) {
            leftSoftKey = 0;
            rightSoftKey = 3;
        } else if (softKeyLayout == 15) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (softKeyLayout == 16) {
            leftSoftKey = -1;
            rightSoftKey = 1;
        }

    }

    public void clearSoftKeys() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    /**
     * Hands over to app.resetKeys after each handled key.
     */
    public void flushInput(int cusr) {
        app.resetKeys();
    }

    public boolean isClearPressed() {
        return app.isKeyPressed((byte) BaseScreen.BIT_CLEAR);
    }

    public boolean isAction3Pressed() {
        return app.isKeyPressed((byte) 3);
    }

    /**
     * Digit keys use bit numbers 16 above the digit, so key 5 is 21 and key 7 is 23, the same bits
     * handleTextInput decodes.
     */
    public boolean isKey5Pressed() {
        return app.isKeyPressed((byte) 21);
    }

    public boolean isKey7Pressed() {
        return app.isKeyPressed((byte) 23);
    }

    /**
     * Directions pass the Canvas game-action constants as key numbers.
     */
    public boolean isUpPressed() {
        return app.isKeyPressed((byte) Canvas.UP);
    }

    public boolean isDownPressed() {
        return app.isKeyPressed((byte) Canvas.DOWN);
    }

    public boolean isLeftPressed() {
        return app.isKeyPressed((byte) Canvas.LEFT);
    }

    public boolean isRightPressed() {
        return app.isKeyPressed((byte) Canvas.RIGHT);
    }

    public boolean isLeftSoftKeyPressed() {
        return app.isKeyPressed((byte) BaseScreen.BIT_LEFT_SOFT);
    }

    public boolean isRightSoftKeyPressed() {
        return app.isKeyPressed((byte) BaseScreen.BIT_RIGHT_SOFT);
    }

    public boolean isFirePressed() {
        // On screens 31 and 21 only fire (bit 8) confirms; elsewhere key 5 (bit 21) does too.
        if (screenState == 31 || screenState == 21) {
            return app.isKeyPressed((byte) Canvas.FIRE);
        } else {
            return (app.isKeyPressed((byte) Canvas.FIRE) || app.isKeyPressed((byte) 21));
        }
    }

    /**
     * Loads (flow 1) or saves (flow 0) the game state in the given record.
     */
    public void handleSave(byte flow, int record) {
        // Record order, the same for reading and writing: mode byte, classicLevel, puzzleIndex,
        // nine tutorial flags, highestUnlockedLevel, hasSavedGame, selectedSlot, lastSlot, three
        // slot names, unlockedPuzzleCount, puzzleRecords row by row, five unlockedWorlds,
        // selectedWorld, stageNumber, currentSlotName and hideContinueEntry. Changing one side
        // alone shifts every later field.
        if (flow == 1) {
            BaseScreen.readBuffer = app.loadRecord(record);
            BaseScreen.readPos = 0;

            // A missing record resets progress and the flags below; progressSaved, flag12, slotLoaded and
            // hideContinueEntry keep their values.
            if (BaseScreen.readBuffer == null) {
                // No data: reset progress
                app.resetProgress();
                app.classicLevel = 0;
                app.puzzleIndex = 0;
                level1TutorialSeen = false;
                level5TutorialSeen = false;
                level12TutorialSeen = false;
                level18TutorialSeen = false;
                level8TutorialSeen = false;
                level14TutorialSeen = false;
                level0TutorialSeen = false;
                puzzleTutorialSeen = false;
                challengeTutorialSeen = false;
                hasSavedGame = false;
            } else {
                app.mode = BaseScreen.readByte();
                app.classicLevel = BaseScreen.readInt();

                app.puzzleIndex = BaseScreen.readInt();

                level1TutorialSeen = BaseScreen.readBoolean();
                level5TutorialSeen = BaseScreen.readBoolean();
                level12TutorialSeen = BaseScreen.readBoolean();
                level18TutorialSeen = BaseScreen.readBoolean();
                level8TutorialSeen = BaseScreen.readBoolean();
                level14TutorialSeen = BaseScreen.readBoolean();
                level0TutorialSeen = BaseScreen.readBoolean();
                puzzleTutorialSeen = BaseScreen.readBoolean();
                challengeTutorialSeen = BaseScreen.readBoolean();

                highestUnlockedLevel = BaseScreen.readInt();

                hasSavedGame = BaseScreen.readBoolean();

                selectedSlot = BaseScreen.readInt();
                lastSlot = BaseScreen.readInt();
                for (int i = 0; i < 3; i++)
                    saveNames[i] = BaseScreen.readString();

                app.unlockedPuzzleCount = BaseScreen.readInt();

                // puzzleRecords is read in its current shape, so its dimensions must equal those
                // used when the record was written.
                for (int puzzle = 0; puzzle < app.puzzleRecords.length; puzzle++) {
                    for (int field = 0; field < app.puzzleRecords[puzzle].length; field++) {
                        app.puzzleRecords[puzzle][field] = BaseScreen.readInt();
                    }
                }
                for (int i = 0; i < unlockedWorlds.length; i++) {
                    unlockedWorlds[i] = BaseScreen.readInt();

                }
                selectedWorld = BaseScreen.readInt();
                stageNumber = BaseScreen.readInt();
                currentSlotName = BaseScreen.readString();
                hideContinueEntry = BaseScreen.readBoolean();
            }
        } else if (flow == 0) {
            // progressSaved is set on every save. drawPauseScreen then starts its menu one entry earlier.
            progressSaved = true;

            // The record is built in a fixed 1024-byte buffer, which must hold the three slot
            // names, all of puzzleRecords and currentSlotName together.
            BaseScreen.writeBuffer = new byte[1024];
            BaseScreen.writePos = 0;

            BaseScreen.writeByte(app.mode);

            BaseScreen.writeInt(app.classicLevel);

            BaseScreen.writeInt(app.puzzleIndex);

            BaseScreen.writeBoolean(level1TutorialSeen);
            BaseScreen.writeBoolean(level5TutorialSeen);
            BaseScreen.writeBoolean(level12TutorialSeen);
            BaseScreen.writeBoolean(level18TutorialSeen);
            BaseScreen.writeBoolean(level8TutorialSeen);
            BaseScreen.writeBoolean(level14TutorialSeen);
            BaseScreen.writeBoolean(level0TutorialSeen);
            BaseScreen.writeBoolean(puzzleTutorialSeen);
            BaseScreen.writeBoolean(challengeTutorialSeen);

            BaseScreen.writeInt(highestUnlockedLevel);

            BaseScreen.writeBoolean(hasSavedGame);

            BaseScreen.writeInt(selectedSlot);
            BaseScreen.writeInt(lastSlot);
            for (int i = 0; i < 3; i++)
                BaseScreen.writeString(saveNames[i]);

            BaseScreen.writeInt(app.unlockedPuzzleCount);

            for (int puzzle = 0; puzzle < app.puzzleRecords.length; puzzle++) {
                for (int field = 0; field < app.puzzleRecords[puzzle].length; field++) {
                    BaseScreen.writeInt(app.puzzleRecords[puzzle][field]);
                }
            }
            for (int i = 0; i < unlockedWorlds.length; i++) {
                BaseScreen.writeInt(unlockedWorlds[i]);
            }
            BaseScreen.writeInt(selectedWorld);
            BaseScreen.writeInt(stageNumber);
            BaseScreen.writeString(currentSlotName);
            BaseScreen.writeBoolean(hideContinueEntry);

            // The buffer goes to app.saveRecord under the given record number and is then
            // released.
            app.saveRecord(record, BaseScreen.writeBuffer);
            BaseScreen.writeBuffer = null;
        }
    }

    /**
     * Clears the progress and saves it in the selected slot.
     */
    public void resetGameData() {
        highestUnlockedLevel = 0;
        app.unlockedPuzzleCount = 0;
        slotLoaded = false;
        flag12 = false;
        selectedWorld = 0;
        highestUnlockedWorld = 0;
        app.classicLevel = 0;
        level1TutorialSeen = false;
        level5TutorialSeen = false;
        level12TutorialSeen = false;
        level18TutorialSeen = false;
        level8TutorialSeen = false;
        level14TutorialSeen = false;
        level0TutorialSeen = false;
        puzzleTutorialSeen = false;
        challengeTutorialSeen = false;

        // Unlock state, completion and last rating are cleared for every puzzle.
        for (int puzzle = 0; puzzle < app.puzzleRecords.length; puzzle++) {
            app.puzzleRecords[puzzle][app.colUnlockState] = 0;
            app.puzzleRecords[puzzle][app.colDone] = 0;
            app.puzzleRecords[puzzle][app.colLastRating] = 0;
        }

        for (int i = 0; i < unlockedWorlds.length; i++) {
            unlockedWorlds[i] = 0;
        }
        // The save goes to GameConstants.TRACKS[selectedSlot], the same record save uses, and also
        // sets progressSaved.
        handleSave((byte) 0, GameConstants.TRACKS[selectedSlot]);
    }

    /**
     * The group above group, or lastGroup after group 0.
     */
    public int previousGroup(int lastGroup, int group) {
        // With lastGroup 4, group 0 gives 4 and group 3 gives 2.
        return group > 0 ? group - 1 : lastGroup;
    }

    /**
     * The group below group, or 0 after lastGroup.
     */
    public int nextGroup(int lastGroup, int group) {
        // With lastGroup 4, group 4 gives 0 and group 1 gives 2.
        return group < lastGroup ? group + 1 : 0;
    }

    /**
     * A lost round ends: the stages reached are kept for the result screen.
     */
    public void endRound() {
        levelReached = stageNumber;
    }

    /**
     * Writes the progress to the record of the selected slot.
     */
    public void save() {
        // The record is chosen by selectedSlot through GameConstants.TRACKS.
        handleSave((byte) 0, GameConstants.TRACKS[selectedSlot]);
    }

    /**
     * Loads the play screens' sheets and background that are not loaded yet: after a level's
     * resources were released, or after the challenge theme dropped borderSheet, messagePanel
     * and backgroundImage.
     */
    public void reloadPlayGraphics() {
        // Each sheet is loaded with its frames only while its field is null, so once all six are
        // loaded a call does nothing.
        if (bubbleImages == null) {
            bubbleImages = ResourceLoader.loadSheet(5120);
            bubbleImages.setFrames(ResourceLoader.loadFrames(5121));
        }
        if (borderSheet == null) {
            borderSheet = ResourceLoader.loadSheet(6144);
            borderSheet.setFrames(ResourceLoader.loadFrames(6145));
        }
        if (messagePanel == null) {
            messagePanel = ResourceLoader.loadSheet(7168);
            messagePanel.setFrames(ResourceLoader.loadFrames(7169));
        }
        if (backgroundImage == null) {
            backgroundImage = ResourceLoader.loadImage(10240);
        }
        if (numberFont == null) {
            numberFont = ResourceLoader.loadSheet(13312);
            numberFont.setFrames(ResourceLoader.loadFrames(13313));
        }
        if (softKeyLabels == null) {
            softKeyLabels = ResourceLoader.loadSheet(14336);
            softKeyLabels.setFrames(ResourceLoader.loadFrames(14337));
        }
    }
}
