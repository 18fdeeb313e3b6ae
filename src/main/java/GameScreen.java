import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game and holds the menu, text, tutorial and name-entry state.
 * screenState selects which screen updateState and the draw methods handle.
 */
public class GameScreen implements GameConstants {

    public GameBoard app;

    /**
     * Current screen state identifier.
     */
    public int screenState;

    public Image splashImage;

    /**
     * Pixel positions of the board slots, indexed [row][col].
     */
    public int[][] slotX;
    public int[][] slotY;

    public Frame[] sprites;
    public Image overlayImage;
    public Frame[] menuSprites;
    public SpriteSheet menuCursor;
    public SpriteSheet softKeyLabels;
    public Image boardImage;
    public Image backgroundTiles;
    public Image effectImage;
    public Image shadowImage;
    public Image cellImages;
    public SpriteSheet bubbleImages;
    public SpriteSheet frameImage;
    public SpriteSheet levelImage;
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
    public int matchCount;
    public int pending;
    public int turnCount;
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
    public int levelCount;
    public int spareM;
    public int spareN;
    public int spareO;
    public int lives;
    public int spareQ;
    public int multiplier;
    public int timeLimit;
    public int spareT;
    public int spareU;

    public int menuChoice;
    public int menuOffset;

    public int stageNumber;

    public boolean canDraw;

    /**
     * Scroll offset of the level list.
     */
    public int listOffset;

    /**
     * Glyph cell size of the active font and the extra spacing between menu rows.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int charSpacing;

    /**
     * Index of the first visible text line in scrollable text views.
     */
    public int scrollOffset;

    /**
     * Anchor used for the wrapped text lines.
     */
    public int lineHeight;

    public int textX;

    /**
     * Vertical distance between wrapped text lines.
     */
    public int fontHeight;

    public int pendingX;

    /**
     * Set to 200 while a highlighted ('~') line is being drawn.
     */
    public int pressFlag;

    /**
     * Index of the last line of the current wrapped text.
     */
    public int maxScroll;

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
     * Frame counter of the loading and transition screens.
     */
    public int frameCount;

    public AnimatedSprite smallSprite;
    public SpriteSheet sprites1;
    public SpriteSheet sprites2;
    public SpriteSheet sprites3;
    public SpriteSheet sprites4;
    public SpriteSheet sprites5;
    public SpriteSheet sprites6;

    /**
     * Position of the marker sprite on the tutorial screens.
     */
    public int itemX;
    public int itemY;

    /**
     * Current step of the tutorial sequence.
     */
    public byte step;

    /**
     * Text index shown in the tutorial panel.
     */
    public int labelIndex;

    public int textYOffset;
    public Frame[] frames1;
    public Frame[] frames2;
    public Frame[] frames3;

    public boolean hintShowing;
    public int hintTimer;
    public int hintDuration;

    public boolean savedShowing;
    public int savedTimer;

    public int[] savedValues;

    public byte spareByte;

    public byte playState;
    public int spareInt;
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

    public int selectedLevel;

    public int totalItems;

    public int savedScroll;

    public boolean cursorBlink;

    /**
     * Number of blank characters found when the entered name is committed.
     */
    public int dashCount;

    public String currentText;

    public String emptyLabel;

    /**
     * Names of the three save slots.
     */
    public String[] saveNames;

    public String[] saveTitles;

    /**
     * Currently selected save slot (0-2).
     */
    public int selectedSlot;

    public int lastSlot;

    public int blinkCounter;

    /**
     * Position of the cursor in the name-entry field.
     */
    public int cursorIndex;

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
     * holdTicks counts frames since the last letter, up to 20. lastKey is the previous key bit
     * number and repeatCount the letter position on that key.
     */
    public byte holdTicks;
    public byte lastKey;
    public byte repeatCount;

    public int modeFlag;
    public int modeValue;
    public HitBox[][] cellGrid;
    public HitBox[][] cellGrid2;
    public HitBox[][] cellGrid3;
    public HitBox[][] cellGrid4;
    public HitBox[][] cellGrid5;
    public HitBox[][] cellGrid6;
    public HitBox[][] cellGrid7;
    public HitBox[][] cellGrid8;
    public HitBox[][] cellGrid9;
    public HitBox[][] cellGrid10;
    public HitBox[][] cellGrid11;
    public HitBox[][] cellGrid12;

    public int prevState;

    public String pendingTitle;
    public String pendingSubtitle;

    /**
     * Soft-key labels drawn at the screen corners, -1 for none.
     */
    public int leftSoftKey;
    public int rightSoftKey;

    public boolean flag1;
    public boolean flag2;
    public boolean flag3;
    public boolean flag4, flag5, flag6, flag7, flag8, flag9, flag10, flag11, flag12, flag13,
            flag14;

    public GameScreen(GameBoard app) {

        this.screenState = 11;
        this.score = 0L;
        this.spareO = 0;
        this.lives = 77;
        this.menuChoice = 0;
        this.menuOffset = 0;
        this.stageNumber = 1;
        this.canDraw = true;
        this.scrollOffset = 0;
        this.lineHeight = 20;
        this.textX = 10;
        this.fontHeight = 18;
        this.pendingX = 0;
        this.pressFlag = 0;
        this.maxScroll = -1;
        this.wrapChars = 8;
        this.hours = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.ticks = 0;
        this.inputBuffer = "";
        this.frameCount = 0;
        this.step = (byte) 0;
        this.labelIndex = -1;
        this.textYOffset = 80;
        this.hintShowing = false;
        this.hintTimer = 0;
        this.hintDuration = 50;
        this.savedValues = new int[5];
        this.spareByte = (byte) 0;
        this.languageNames = new String[] {"Brazilian Portuguese", "Czech", "German", "Greek", "English", "Spanish",
                "French", "Croatia", "Hungarian", "Italian", "Dutch", "Polish", "Portuguese", "Romania", "Russian",
                "Slovak", "Neutral Spanish", "Chinese Simplified", "Chinese Traditional"};
        this.languageLabels = new String[19];
        this.selectedLevel = 0;
        this.totalItems = 0;
        this.savedScroll = 0;
        this.dashCount = -1;
        this.currentText = "";
        this.emptyLabel = " Empty ";
        // A slot counts as empty while its name equals emptyLabel, which updateState checks on
        // screen 31.
        this.saveNames = new String[] {emptyLabel, emptyLabel, emptyLabel};
        this.saveTitles = new String[] {emptyLabel, emptyLabel, emptyLabel};
        this.selectedSlot = 0;
        this.lastSlot = 0;
        this.blinkCounter = 0;
        this.alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        this.keyState = (byte) 0;
        this.holdTicks = (byte) 0;
        this.lastKey = (byte) -1;
        this.repeatCount = (byte) 0;
        this.modeFlag = -1;
        this.modeValue = -1;
        this.prevState = -1;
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
        switch (screenState) {
        case 21:
            setCursorFor(2);
            break;

        case 43:
            setCursorFor(6);
            break;

        case 1:
            menuChoice = 6;
            setCursorFor(1);
            break;

        case 2:
            menuChoice = 4;
            setCursorFor(1);
            break;

        case 4:
            menuChoice = 1;
            setCursorFor(2);
            break;

        case 39:
            setCursorFor(2);
            break;

        case 44:
            setCursorFor(2);
            break;

        case 14:
            menuChoice = 3;
            setCursorFor(1);
            break;

        case 24:
            scrollOffset = 0;
            savedScroll = 0;
            menuChoice = 2;
            if (flag13) {
                menuChoice = 3;
            }

            if (flag14) {
                menuChoice = 2;
            }

            // With demoUrl the default choice is one lower in each case.
            if (app.demoUrl != null) {
                menuChoice = 1;
                if (flag13) {
                    menuChoice = 2;
                }

                if (flag14) {
                    menuChoice = 1;
                }
            }
            setCursorFor(2);
            break;

        case 29:
            menuChoice = 2;
            setCursorFor(2);
            break;

        case 30:
            menuChoice = 2;
            setCursorFor(2);
            break;

        case 23:
            listOffset = 0;
            // The last unlocked level is preselected. With none unlocked the choice is -1 and only
            // the right soft key is offered.
            menuChoice = app.columnIndex - 1;
            if (app.columnIndex > 0) {
                setCursorFor(2);
                break;
            }

            setCursorFor(6);
            break;

        case 22:
            scrollOffset = savedScroll;
            // totalItems / 5 gives the highest reachable row, so 12 items give row 2.
            selectedLevel = totalItems / 5;
            menuChoice = 5;
            menuOffset = selectedLevel;
            setCursorFor(2);
            break;

        case 10:
            clearCursor();
            setCursorFor(1);
            break;

        case 12:
            setCursorFor(1);
            break;

        case 40:
            setCursorFor(1);
            break;

        case 15:
            setCursorFor(1);
            break;

        case 34:
            setCursorFor(1);
            break;

        case 33:
            setCursorFor(1);
            break;

        case 36:
            setCursorFor(1);
            break;

        case 16:
            setCursorFor(16);
            break;

        case 5:
            setCursorFor(16);
            break;

        case 6:
            setCursorFor(16);
            break;

        case 26:
            menuChoice = 2;
            setCursorFor(2);
            break;

        case 13:
            setCursorFor(3);
            break;

        case 47:
            setCursorFor(3);
            break;

        case 19:
            setCursorFor(3);
            break;

        case 11:
            setCursorFor(3);
            break;

        case 32:
            setCursorFor(3);
            break;

        case 35:
            setCursorFor(3);
            break;

        case 7:
            setCursorFor(3);
            break;

        case 17:
            // Level 0 has tutorial steps up to 14 and other levels up to 2. Past those the right
            // soft key changes from label 2 to label 3.
            if ((app.level2 != 0 && step < 3) || (app.level2 == 0 && step < 15)) {
                setCursorFor(8);
            } else {
                setCursorFor(14);
            }
            break;

        case 18:
            clearCursor();
            break;

        case 20:
            hintTimer = 0;
            break;

        case 0:
            clearCursor();
            break;

        case 8:
            clearCursor();
            break;

        case 37:
            setCursorFor(6);
            break;

        case 38:
            setCursorFor(6);
            break;

        case 9:
            setCursorFor(13);
            break;

        case 31:
            // A slot still named emptyLabel offers both soft keys; a named slot offers only the
            // left one.
            if (saveNames[selectedSlot].equals(emptyLabel)) {
                setCursorFor(2);
            } else {
                setCursorFor(1);
            }
            break;

        case 25:
            flag11 = true;
            menuChoice = 2;
            menuChoice = 1;
            setCursorFor(2);
            break;

        case 45:
            setCursorFor(2);
            break;

        default:
            break;
        }
        // charSpacing goes back to 0 on every state change, so the next menu starts from the plain
        // 17-pixel row step.
        charSpacing = 0;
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

        // Classic levels come in groups of five and show as "group-level", so level2 7 shows
        // as "2-3".
        int k = app.level2 % 5 + 1;
        // Greek, Russian and Chinese skip the bitmap label and draw the number 7 pixels lower.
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
                        String.valueOf(app.level2 / 5 + 1)))
                        .append("-").append(k).toString(), 35, app.screenHeight() - 18 + 8, 80, 1);
            } else {
                drawBitmapText(g, (new StringBuffer(
                        String.valueOf(app.level2 / 5 + 1)))
                        .append("-").append(k).toString(), 35, app.screenHeight() - 18 + 15, 80, 1);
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
                drawBitmapText(g, (new StringBuffer()).append(app.mode2 + 1)
                        .toString(), 35, app.screenHeight() - 18 + 8, 80, 1);
            } else {
                drawBitmapText(g, (new StringBuffer()).append(app.mode2 + 1)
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
        // also adds to score, elsewhere to timeLimit, and canDraw stays false while it climbs. A
        // target of 350 is reached after four frames, at 400.
        if (screenState == 9) {
            if (currentScore < targetScore && targetScore > 0) {
                canDraw = false;
                currentScore += 100;
                score = score + 100L;
            } else {
                canDraw = true;
            }
        } else if (currentScore < targetScore && targetScore > 0) {
            canDraw = false;
            if (currentScore < targetScore) {
                currentScore += 100;
                timeLimit += 100;
            }
        } else {
            canDraw = true;
        }
        // The same box shows score on screen 9 and timeLimit on screen 18.
        if (screenState == 9) {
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
                drawBitmapText(g, (new StringBuffer()).append(timeLimit).toString(),
                        85, app.screenHeight() - 18 + 8, 80, 1);
                drawBitmapText(g, app.getString(167), 75, app.screenHeight() - 27 + 9, 68, 1);
            } else {
                drawBitmapText(g, (new StringBuffer()).append(timeLimit).toString(),
                        85, app.screenHeight() - 18 + 15, 80, 1);
                drawBitmapText(g, app.getString(167), 75, app.screenHeight() - 27 + 16, 68, 1);
            }
        }
    }

    /**
     * Draws a screen title near the top; the given y is not used.
     */
    private void drawTextCentered(Graphics g, String s, int x, int y, int anchor) {
        int k = 15;
        // Bitmap text is placed at y 3 with font 0, and system-font text at y 13 with font 1.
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
     * Draws the menu entries first..last with their frames; selIdx is the
     * highlighted entry relative to first.
     */
    private void drawMenuItems(Graphics g, int first, int last, int anchor, int selIdx) {
        // Rows are charSpacing + 17 pixels apart from menuTop. Frames sit 7 pixels above the row
        // line and text 11 pixels above it, with system-font text 6 pixels lower.
        int xOffset = 0;
        int itemTextX = app.screenWidth() >> 1;
        int rowShift = 0;
        if (screenState == 22 && selectedLevel < 4) {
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

        if (screenState == 12) {
            itemTextX = 20;
        }

        if (screenState == 29) {
            itemTextX = app.screenWidth() >> 1;
        }

        // Without demoUrl the entry at first + 2 gets no text, and later entries move up one
        // row. selIdx still counts that entry, so the next visible one is first + 3.
        if (screenState == 1) {
            for (int i = first; i <= last; i++) {
                String s1 = app.strings[i];
                // Without a saved game the third entry is left out
                if (app.demoUrl == null) {
                    if (selIdx == i - first) {
                        if (i > first + 2) {
                            menuCursor.drawFrame(g, 7, app.screenWidth() >> 1, menuTop
                                    + (i - first - 1) * (charSpacing + 17) - 7, 0);
                        } else {
                            menuCursor.drawFrame(g, 7, app.screenWidth() >> 1, menuTop
                                    + (i - first) * (charSpacing + 17) - 7, 0);
                        }
                    } else if (i > first + 2) {
                        menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, menuTop
                                + (i - first - 1) * (charSpacing + 17) - 7, 0);
                    } else {
                        menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, menuTop
                                + (i - first) * (charSpacing + 17) - 7, 0);
                    }
                } else if (selIdx == i - first) {
                    menuCursor.drawFrame(g, 7, app.screenWidth() >> 1, menuTop
                            + (i - first) * (charSpacing + 17) - 7, 0);
                } else {
                    menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, menuTop
                            + (i - first) * (charSpacing + 17) - 7, 0);
                }

                if (app.demoUrl == null) {
                    if (i != first + 2) {
                        if (i > first + 2) {
                            drawBitmapText(g, s1, itemTextX, menuTop
                                    + (i - first - 1) * (charSpacing + 17) - 11
                                    + textShift, anchor, 0);
                        } else {
                            drawBitmapText(g, s1, itemTextX, menuTop
                                    + (i - first) * (charSpacing + 17)
                                    - 11 + textShift, anchor, 0);
                        }
                    }
                } else {
                    drawBitmapText(g, s1, itemTextX, menuTop
                            + (i - first) * (charSpacing + 17)
                            - 11 + textShift, anchor, 0);
                }
            }

        } else if (screenState == 23) {
            int unusedRow = 0;
            int listTop = 25;
            int rowY = 28 + listTop;
            for (int k1 = first; k1 <= last; k1++) {
                // The level list shows ten rows at a time. With charSpacing 0 the rows at 53, 70,
                // ... 206 fall between 50 and 220, and listOffset scrolls the list.
                int itemY = rowY + (k1 - first - listOffset) * (charSpacing + 17);
                boolean visible = false;
                if (itemY > 25 + listTop && itemY < 195 + listTop) {
                    visible = true;
                }
                String s = app.strings[k1];

                // Only unlocked rows can show the selected frame. Rows are shifted by listOffset
                // once the selection is past the fourth row.
                if (selIdx == k1 - first && k1 - first < app.columnIndex) {
                    if (selIdx > 3) {
                        if (visible) {
                            menuCursor.drawFrame(g, 7, app.screenWidth() >> 1, rowY
                                    + (k1 - first) * (charSpacing + 17)
                                    - listOffset * (charSpacing + 17), 0);
                        }
                    } else if (visible) {
                        menuCursor.drawFrame(g, 7, app.screenWidth() >> 1, rowY
                                + (k1 - first) * (charSpacing + 17), 0);
                    }
                } else if (selIdx > 3) {
                    if (visible) {
                        menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, rowY
                                + (k1 - first) * (charSpacing + 17)
                                - listOffset * (charSpacing + 17), 0);
                    }
                } else if (visible) {
                    menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, rowY
                            + (k1 - first) * (charSpacing + 17), 0);
                }
                // Icons: a completed level shows frame 4, 3 or 2 for rating 0, 1 or 2, an
                // unfinished one shows frame 0, and a locked one (index at or past columnIndex)
                // shows frame 1.
                if (k1 - first < app.columnIndex) {
                    if (selIdx > 3) {
                        if (visible) {
                            if (app.columns[k1 - first][app.colDone] == 1) {
                                if (app.columns[k1 - first][app.colNewLevel] == 0) {
                                    menuCursor.drawFrame(g, 4, (app.screenWidth() >> 1) - 42, rowY
                                            + (k1 - first) * (charSpacing + 17)
                                            - listOffset * (charSpacing + 17), 0);
                                } else if (app.columns[k1 - first][app.colNewLevel] == 1) {
                                    menuCursor.drawFrame(g, 3, (app.screenWidth() >> 1) - 42, rowY
                                            + (k1 - first) * (charSpacing + 17)
                                            - listOffset * (charSpacing + 17), 0);
                                } else if (app.columns[k1 - first][app.colNewLevel] == 2) {
                                    menuCursor.drawFrame(g, 2, (app.screenWidth() >> 1) - 42, rowY
                                            + (k1 - first) * (charSpacing + 17)
                                            - listOffset * (charSpacing + 17), 0);
                                }
                            } else {
                                menuCursor.drawFrame(g, 0, (app.screenWidth() >> 1) - 42, rowY
                                        + (k1 - first) * (charSpacing + 17)
                                        - listOffset * (charSpacing + 17), 0);
                            }
                        }
                    } else if (visible) {
                        if (app.columns[k1 - first][app.colDone] == 1) {
                            if (app.columns[k1 - first][app.colNewLevel] == 0) {
                                menuCursor.drawFrame(g, 4, (app.screenWidth() >> 1) - 42, rowY
                                        + (k1 - first) * (charSpacing + 17)
                                        - listOffset * (charSpacing + 17), 0);
                            } else if (app.columns[k1 - first][app.colNewLevel] == 1) {
                                menuCursor.drawFrame(g, 3, (app.screenWidth() >> 1) - 42, rowY
                                        + (k1 - first) * (charSpacing + 17)
                                        - listOffset * (charSpacing + 17), 0);
                            } else if (app.columns[k1 - first][app.colNewLevel] == 2) {
                                menuCursor.drawFrame(g, 2, (app.screenWidth() >> 1) - 42, rowY
                                        + (k1 - first) * (charSpacing + 17)
                                        - listOffset * (charSpacing + 17), 0);
                            }
                        } else {
                            menuCursor.drawFrame(g, 0, (app.screenWidth() >> 1) - 42, rowY
                                    + (k1 - first) * (charSpacing + 17), 0);
                        }
                    }
                } else if (selIdx > 3) {
                    if (visible) {
                        menuCursor.drawFrame(g, 1, (app.screenWidth() >> 1) - 42, rowY + (k1 - first)
                                * (charSpacing + 17) - listOffset
                                * (charSpacing + 17), 0);
                    }
                } else if (visible) {
                    menuCursor.drawFrame(g, 1, (app.screenWidth() >> 1) - 42, rowY + (k1 - first)
                            * (charSpacing + 17), 0);
                }
                if (visible) {
                    drawBitmapText(g, s, itemTextX + 7, rowY
                            + (k1 - first - listOffset)
                            * (charSpacing + 17) - 3 + textShift,
                            anchor, 0);
                }
                drawNavArrow(g, 3, (app.screenWidth() >> 1) - 13, 140);
                drawNavArrow(g, 2, app.screenWidth() >> 1, 140);
            }

        } else {
            for (int j1 = first; j1 <= last; j1++) {
                String s2 = app.strings[j1];
                if (screenState == 30 || screenState == 29) {
                    // Save screens list the slot names instead of menu texts, so first..last must
                    // stay within 0-2.
                    s2 = saveNames[j1];
                    if (app.language.equals("el")
                            || app.language.equals("ru")
                            || app.language.equals("zh-hans")
                            || app.language.equals("zh-hant")) {
                        StringBuffer stringbuffer = new StringBuffer(s2);
                        for (int k3 = 0; k3 < stringbuffer.length(); k3++) {
                            if (stringbuffer.charAt(k3) == '<') {
                                stringbuffer.setCharAt(k3, '-');
                            }
                        }

                        s2 = stringbuffer.toString();
                    }
                }
                // Option entries get their on/off state appended
                if (j1 == 62 || j1 == 28) {
                    // The state word is menu text 69 when on and 70 when off.
                    s2 = (new StringBuffer(String.valueOf(s2))).append(" ").append(app.strings[69 + (app.soundOn ? 0 : 1)]).toString();
                }
                if (j1 == 30 || j1 == 63) {
                    s2 = (new StringBuffer(String.valueOf(s2))).append(" ").append(app.strings[69 + (app.showBanner ? 0 : 1)]).toString();
                }
                if (selIdx == j1 - first) {
                    menuCursor.drawFrame(g, 7, app.screenWidth() >> 1, menuTop + (j1 - first)
                            * (charSpacing + 17) - 7, 0);
                } else {
                    menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, menuTop + (j1 - first)
                            * (charSpacing + 17) - 7, 0);
                }
                if (!app.language.equals("el")
                        && !app.language.equals("ru")
                        && !app.language.equals("zh-hans")
                        && !app.language.equals("zh-hant")) {
                    drawBitmapText(g, s2, itemTextX, menuTop + (j1 - first) * (charSpacing + 17) - 11 + textShift, anchor, 0);
                } else {
                    drawBitmapText(g, s2, itemTextX, menuTop
                            + (j1 - first) * (charSpacing + 17)
                            - 11 + textShift, anchor, 0);
                }
                // With a saved game, entry 19 on screen 24 gets frame 1 at its left edge.
                if (screenState == 24 && app.demoUrl != null && j1 == 19) {
                    menuCursor.drawFrame(g, 1, (app.screenWidth() >> 1) - 58, menuTop + (j1 - first) * (charSpacing + 17) - 5, 0);
                }
                // On screen 22 the rows above selectedLevel get frame 1; with selectedLevel 2 that
                // is rows 3 and 4.
                if (screenState == 22) {
                    for (int l1 = 0; l1 <= 4; l1++) {
                        if (l1 > selectedLevel) {
                            menuCursor.drawFrame(g, 1, (app.screenWidth() >> 1) - 54,
                                    menuTop
                                    + l1 * (charSpacing + 17)
                                    - 5, 0);
                        }
                    }

                }
            }

        }
    }

    /**
     * Draws word-wrapped text starting at (x, y), wrapping at max_w pixels and
     * showing lines+1 lines from scrollOffset on. A line starting with '~' is
     * highlighted; '^' forces a line break.
     */
    public void drawWrappedText(Graphics g, String text, int x, int max_w,
            int lines, int y, int localeAnchor, int y2, int font) {
        pressFlag = 0;
        cellWidth = 0;
        cellHeight = app.plainFont.height();
        if (font == 0 || font == 1) {
            fontHeight = 9;
        }

        // Gameplay and tutorial panels always show 5 rows (lines = 4), whatever the caller passed.
        if (screenState == 18 || screenState == 17
                || (screenState == 9 && app.mode == 0 && app.level3 == 1)
                || (screenState == 9 && app.mode == 1 && app.firstPassFlag == 1)) {
            lines = 4;
        }
        // charSpacing is set from the font height here. drawMenuItems adds it to its 17-pixel row
        // step, which is why updateState and drawPauseScreen set it back to 0.
        if (screenState == 17 || screenState == 18) {
            charSpacing = cellHeight;
        } else if (screenState == 12) {
            charSpacing = cellHeight + 10;
        } else {
            charSpacing = cellHeight;
        }

        int num_lines = -1;
        // Chinese text has no spaces, so '^' breaks are inserted every wrapChars characters: 11 on
        // menu screens and 8 in the gameplay panels. Positions count the carets already inserted,
        // so a 20-character text with wrapChars 8 becomes lines of 8, 7 and 5 characters. Screens
        // 5 and 43 are left unbroken.
        if (app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            if (screenState != 18 && screenState != 17
                    && (screenState != 9 || app.mode != 0 || app.level3 != 1)
                    && (screenState != 9 || app.mode != 1 || app.firstPassFlag != 1)
                    && pressFlag != 200) {
                wrapChars = 11;
            } else {
                wrapChars = 8;
            }

            if (text.length() > wrapChars && screenState != 5
                    && screenState != 43) {
                int k = wrapChars;
                StringBuffer stringbuffer = new StringBuffer(text);
                do {
                    stringbuffer.insert(k, "^");
                    k += wrapChars;
                } while (k <= text.length());
                text = stringbuffer.toString();
            }
        }
        // Greek, Russian and Chinese are drawn with the system font and get 35 more pixels of
        // width. Chinese lines are also 8 pixels further apart: 17 instead of 9, whatever the font.
        if (app.language.equals("el") || app.language.equals("ru")) {
            max_w += 35;
        }
        if (app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            max_w += 35;
            fontHeight = 17;
        }
        char ac[] = text.toCharArray();
        int l = text.length();
        int al[];
        int al1[];
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            // The tables are sized from the text length, reckoning 7 pixels per character, plus
            // 150 spare entries. For 300 characters and max_w 100 that is 21 + 150 = 171 break
            // positions and 170 line widths.
            al1 = new int[(l * 7) / max_w + 150];
        } else {
            al1 = new int[(l * 7) / max_w + 150];
        }
        al = new int[al1.length - 1];
        // al1[n + 1] is the index of the separator that ends line n, and al1[0] is -1 so that line
        // 0 starts at index 0. A line's text is the substring between two separators, excluding
        // both.
        al1[0] = -1;
        int i1 = 0;
        // Words are measured one at a time, and spaces and '^' add nothing to the word itself. A
        // word joins the current line while line width plus word width plus 8 pixels stays within
        // max_w, and the separator's width is then added too. Otherwise the word starts a new
        // line.
        for (int k1 = 0; k1 < l; k1++) {
            // Greek and Russian are measured with the system font. Every other language, Chinese
            // included, is measured with the bitmap font table.
            if (!app.language.equals("ru") && !app.language.equals("el")) {
                cellWidth = glyphWidth(ac[k1], font);
            } else {
                cellWidth = app.font.charWidth(ac[k1]);
            }
            if (ac[k1] != ' ' && ac[k1] != '^') {
                i1 += cellWidth;
            }
            if (k1 == l - 1 || ac[k1] == ' ' || ac[k1] == '^') {
                if (num_lines != -1 && al[num_lines] + i1 + 8 <= max_w) {
                    al[num_lines] += cellWidth;
                } else {
                    num_lines++;
                }
                al[num_lines] += i1;
                // The last character has no separator after it, so its line ends one past it and
                // the substring includes it.
                al1[num_lines + 1] = k1 == l - 1 ? k1 + 1 : k1;
                i1 = 0;
                // A '^' closes the line after its word, so the next word starts on a fresh line of
                // width 0. The caret itself is skipped by the substring like a space.
                if (ac[k1] == '^') {
                    ac[k1] = ' ';
                    num_lines++;
                }
            }
        }

        // maxScroll is the index of the last line. It is -1 for an empty text, and then nothing is
        // drawn.
        maxScroll = num_lines;
        char[] lineChars = (char[]) null;
        StringBuffer stringbuffer2 = new StringBuffer(0);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // scrollOffset is clamped to 0 .. (last line - lines). With 10 lines (last index 9) and
        // lines 4, the furthest offset is 5, which shows lines 5 to 9.
        if (num_lines >= lines) {
            if (scrollOffset >= num_lines - lines) {
                scrollOffset = num_lines - lines;
            }
        } else {
            scrollOffset = 0;
        }
        lineHeight = 20;
        textX = x;
        int textFont = font;
        // lines + 1 rows are drawn, from scrollOffset to scrollOffset + lines inclusive.
        for (int l1 = scrollOffset; l1 <= scrollOffset + lines; l1++) {
            int i = 0;

            // lineHeight is the anchor handed to drawBitmapText. localeAnchor -1 and 20 give 20,
            // and 17 gives 65. A '~' line first sets 17, and localeAnchor 17 or 20 then overrides
            // it.
            if (localeAnchor == -1) {
                i = 1;
                lineHeight = 20;
            }
            if (localeAnchor == 17) {
                lineHeight = 17;
                lineHeight = 65;
            }
            if (localeAnchor == 20) {
                lineHeight = 20;
            }
            if (l1 < num_lines + 1 && l1 > -1) {
                stringbuffer2.setLength(0);
                stringbuffer2.insert(0, text.substring(al1[l1] + 1, al1[l1 + 1]));
                // A highlighted line's font 0 holds for that line alone.
                font = textFont;
                if (screenState == 5 || screenState == 43) {
                    font = 1;
                }
                if (stringbuffer2.length() > 0) {
                    // '~' marks a highlighted line. The marker is removed, font 0 is used, and
                    // pressFlag 200 makes the system-font branch of drawBitmapText use the
                    // highlight color.
                    if (stringbuffer2.charAt(0) == '~') {
                        stringbuffer2 = stringbuffer2.deleteCharAt(0);
                        pressFlag = 200;
                        i = 1;
                        lineHeight = 17;
                        font = 0;
                    } else {
                        i = 0;
                        pressFlag = 0;
                    }
                    if (localeAnchor == 17) {
                        lineHeight = 17;
                        lineHeight = 65;
                    }
                    if (localeAnchor == 20) {
                        lineHeight = 20;
                    }

                    // On screen 5 the first '#' of each line is dropped, except in Polish, where
                    // '#' is a glyph of its own that glyphWidth gives 6 pixels.
                    if (screenState == 5) {
                        int k2 = stringbuffer2.toString().indexOf('#');
                        if (k2 > -1 && !app.language.equals("pl")) {
                            stringbuffer2 = stringbuffer2.deleteCharAt(k2);
                        }
                    }
                }
                drawBitmapText(g, stringbuffer2.toString(), textX, y + (l1 - scrollOffset) * fontHeight + 3, lineHeight, font);
            }
        }

        // Arrows appear only when there are more than lines + 1 lines: the down arrow while lines
        // remain below, and the up arrow while scrolled down. On the gameplay and tutorial screens
        // they sit at y 78 instead of 135.
        if (num_lines > lines) {
            g.setClip(0, 0, app.screenWidth(), app.screenHeight());
            g.setColor(16777215);
            if (scrollOffset < num_lines - lines) {
                int j2 = (app.screenWidth() >> 1) - 13;
                int l2 = 135;
                if (screenState == 18 || screenState == 17 || screenState == 9) {
                    l2 = 78;
                }
                drawNavArrow(g, 3, j2, l2);
            }
            if (scrollOffset > 0) {
                int k1 = app.screenWidth() >> 1;
                int i2 = 135;
                if (screenState == 18 || screenState == 17 || screenState == 9) {
                    i2 = 78;
                }
                drawNavArrow(g, 2, k1, i2);
            }
        }
    }

    /**
     * Maps an accented character to its glyph position in the bitmap font.
     */
    public int charToGlyphIndex(char c, int font) {
        // Characters not listed return 0; the font argument does not change the result.
        int i = 0;
        switch (c) {
        case '\u00a1':
            i = 111;
            break;
        case '\u00bf':
            i = 112;
            break;
        case '\u00c0':
            i = 97;
            break;
        case '\u00c1':
            i = 99;
            break;
        case '\u00c2':
            i = 98;
            break;
        case '\u00c3':
            i = 119;
            break;
        case '\u00c4':
            i = 100;
            break;
        case '\u00c7':
            i = 117;
            break;
        case '\u00c8':
            i = 101;
            break;
        case '\u00c9':
            i = 102;
            break;
        case '\u00ca':
            i = 103;
            break;
        case '\u00cc':
            i = 107;
            break;
        case '\u00cd':
            i = 106;
            break;
        case '\u00cf':
            i = 121;
            break;
        case '\u00d1':
            i = 116;
            break;
        case '\u00d3':
            i = 104;
            break;
        case '\u00d4':
            i = 115;
            break;
        case '\u00d5':
            i = 120;
            break;
        case '\u00d6':
            i = 105;
            break;
        case '\u00d9':
            i = 110;
            break;
        case '\u00da':
            i = 108;
            break;
        case '\u00db':
            i = 114;
            break;
        case '\u00dc':
            i = 109;
            break;
        case '\u00df':
            i = 113;
            break;
        case '\u00e6':
            i = 118;
            break;
        default:
            break;
        }
        return i;
    }

    /**
     * Returns the advance of a character in bitmap font 0, 1 or 2: the table width plus 1 pixel of
     * spacing. The index is the code minus 32, so 'A' gives 33.
     */
    public int glyphWidth(char c, int font) {
        int i = 0;

        if (font == 0 || font == 1 || font == 2) {

            if (c == ' ') {
                i = 0;
            } else if (c == '!') {
                i = 1;
            } else if (c == '"') {
                i = 2;
            } else if ((c >= '#' && c < 'a') || (c >= '{' && c <= '~')) {
                // Lower-case letters fall outside both ranges and keep index 0. drawBitmapText
                // upper-cases its text before measuring.
                i = c - 32;
            }
            // Characters above '~' use their bitmap position minus 32. A character with no mapping
            // gives -32, the table lookup throws, and the width falls back to 5.
            if (c > '~') {
                int unused = 0;
                // Remap accented characters in font
                i = charToGlyphIndex(c, font) - 32;
            }
        }

        // In Polish '&' and '#' have fixed widths of 5 and 6 pixels, checked before the table.
        if ((font == 0 || font == 2) && app.language.equals("pl") && c == '&') {
            return 5;
        }

        if ((font == 0 || font == 1 || font == 2) && app.language.equals("pl") && c == '#') {
            return 6;
        }

        // Any failed lookup, including a font number outside the table, yields 5 pixels.
        try {
            if (font == 0) {
                return GameConstants.GLYPH_WIDTHS[font][i] + 1;
            }
            if (font == 1) {
                return GameConstants.GLYPH_WIDTHS[font][i] + 1;
            }
            return GameConstants.GLYPH_WIDTHS[font][i] + 1;
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Returns the pixel width of a string drawn with the given font.
     */
    public int textWidth(String s, int font) {
        // The sum of glyphWidth over the string. Each glyph already includes its 1 pixel of
        // spacing, and an empty string gives 0.
        int j = 0;
        char ac[] = s.toCharArray();
        for (int k = 0; k < ac.length; k++) {
            char c = ac[k];
            if (font == 1) {
                j += glyphWidth(c, font);
            } else {
                j += glyphWidth(c, font);
            }
        }

        return j;
    }

    /**
     * Draws a single line of text, with the bitmap font for Latin languages
     * and with the system font otherwise.
     */
    public final void drawBitmapText(Graphics g, String s, int x, int y, int anchor,
            int font) {

        // Greek, Russian and both Chinese variants go to the system font below. All other
        // languages are drawn from the bitmap font images, upper-cased before measuring and
        // drawing.
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            String unusedText = "";
            String upper = s.toUpperCase();
            char[] chars = upper.toCharArray();
            int width = textWidth(upper, font);
            int x_draw = 0;

            // cellWidth/cellHeight is the cell size of one glyph in the font image
            Image fontImage = app.fontImages[font];
            cellWidth = app.fontWidths[font];
            cellHeight = app.fontHeights[font];

            if (screenState == 20) {
                cellWidth = GameConstants.CELL_WIDTHS[0][font];
                cellHeight = GameConstants.CELL_HEIGHTS[0][font];
                fontImage = app.fontImages[font];
            }
            // Anchor 24 right-aligns at x, 65 centers on x, and any other value starts at x. The
            // width comes from textWidth, which uses the same per-glyph advances as the loop.
            int startX = anchor == 24 ? x - width : anchor == 65 ? x - width / 2 : x;

            for (int k = 0; k < chars.length; k++) {
                // Each glyph is drawn by clipping to one cell at the pen position and shifting the
                // whole font image so that the wanted cell lands under the clip. The image holds
                // 13 glyphs per row starting at code 32: 'A' (65) is glyph 33, at column 7, row 2.
                g.setClip(startX + x_draw, y, cellWidth, cellHeight);

                int glyph = charToGlyphIndex(chars[k], font);

                if (chars[k] >= '\u00a1') {
                    BaseScreen.drawImage(g, fontImage, (startX + x_draw) - ((glyph - 32) % 13) * cellWidth,
                            y - ((glyph - 32) / 13) * cellHeight, 20);
                } else {
                    BaseScreen.drawImage(g, fontImage, startX + x_draw
                            - ((chars[k] - 32) % 13) * cellWidth, y
                            - ((chars[k] - 32) / 13) * cellHeight, 20);
                }
                // The pen advances by the glyph's own width, not the cell width, so spacing is
                // proportional.
                x_draw += glyphWidth(chars[k], font);
            }
            // Clear Clip
            g.setClip(0, 0, app.screenWidth(), app.screenHeight());
            return;
        }

        // Graphics.drawString rejects an anchor that combines TOP and BASELINE, which 80 does, so
        // such text is centered on the baseline (65) instead.
        if (anchor == 80) {
            anchor = 65;
        }
        // On menu screens system-font text is moved 3 pixels down.
        if (screenState == 24 || screenState == 14
                || screenState == 25 || screenState == 30
                || screenState == 29 || screenState == 26
                || screenState == 4 || screenState == 12) {
            y += 3;
        }

        // Monospace face, plain style, small size (MIDP constants 32, 0 and 8), as the font that
        // handleEvent sets first.
        app.font = Font.getFont(32, 0, 8);

        // 8383181 is used on screens 9, 17 and 18 and for highlighted lines; black is used
        // elsewhere. Font 100 always forces black.
        if (screenState != 18 && screenState != 17
                && (screenState != 9 || app.mode != 0 || app.level3 != 1)
                && (screenState != 9 || app.mode != 1 || app.firstPassFlag != 1)
                && pressFlag != 200) {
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

        // pressFlag is cleared after each system-font line, so a highlight covers one line only.
        pressFlag = 0;
    }

    /**
     * Returns the previous scroll index, or listSize when already at the top.
     */
    public final int scrollUpIndex(int listSize) {
        if (scrollOffset > 0) {
            return scrollOffset - 1;
        } else {
            return listSize;
        }
    }

    /**
     * Returns the next scroll index, or 0 once maxIndex is reached.
     */
    public final int scrollDownIndex(int maxIndex) {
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
            // Six ticks per frame with a second at 99 ticks means a second passes every 17 frames;
            // leftover ticks are dropped.
            ticks += 6;
            if (ticks >= 99) {
                ticks = 0;
                // seconds is compared before the increment, so it shows 0 to 59.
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
        // The loading screen lasts 91 frames. English texts load at frame 25, the fonts at 35 and
        // the splash image at 45, then screen 10 follows.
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
            splashImage = null;
            frameCount = 0;
            screenState = 10;
            app.playSound(1);
            updateState();
        }

    }

    /**
     * Texts are loaded before the fonts. A font image that fails to load leaves its slot as it
     * was, and the loop goes on to the next one.
     */
    public void loadResources(int i) {
        if (i == 25) {
            app.loadText("en");
        }
        if (i == 35) {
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

    public void drawTitle(Graphics g) {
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
            int i = 15;
            drawBitmapText(g, app.getString(203), app.screenWidth() >> 1, i, 65, 0);

            // The total adds 1000 per multiplier step; multiplier 3 adds 3000.
            int bonus = multiplier * 1000;
            drawBitmapText(g, app.getString(75) + levelCount, 20, i + 15, 68, 0);
            drawBitmapText(g, app.getString(76) + multiplier + "x1000", 20, i + 30, 68, 0);
            drawBitmapText(g, app.getString(79) + (score + bonus), 20, i + 45, 68, 0);

            drawWrappedText(g, app.getString(163), app.screenWidth() >> 1, app.screenWidth() >> 1, 3, i + 60, 17, 0, 0);
        } else {
            drawWrappedText(g, app.getString(163), app.screenWidth() >> 1, app.screenWidth() >> 1, 3, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
        }

    }

    /**
     * Draws the statistics screen: level, multiplier, play time, time limit
     * and total score, or the puzzle result in mode 1.
     */
    public void drawStatsScreen(Graphics g) {
        int POS = 30;
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        if (app.mode != 0) {
            drawBitmapText(g, app.getString(204), app.screenWidth() >> 1, 10, 65, 0);
        } else {
            drawBitmapText(g, app.getString(25), app.screenWidth() >> 1, 10, 65, 0);
        }
        if (app.mode == 0 || app.mode == 2) {
            String hr = (new StringBuffer()).append(hours).toString();
            String min = (new StringBuffer()).append(minutes).toString();
            String sec = (new StringBuffer()).append(seconds).toString();

            // Values under 10 get a leading zero, so 5 shows as "05".
            if (hours < 10) {
                hr = (new StringBuffer("0")).append(hours).toString();
            }

            if (minutes < 10) {
                min = (new StringBuffer("0")).append(minutes).toString();
            }

            if (seconds < 10) {
                sec = (new StringBuffer("0")).append(seconds).toString();
            }

            // A multiplier of 2 or less counts as none. The field itself is set to 0 and keeps
            // that value.
            if (multiplier <= 2) {
                multiplier = 0;
            }

            int elapsed = hours * 3600 + minutes * 60 + seconds;

            // The bonus is timeLimit plus 1000 per multiplier minus the elapsed seconds. timeLimit
            // 500, multiplier 3 and 0:02:05 give 500 + 3000 - 125 = 3375, which is added to score.
            // The bonus can be negative.
            int maxPoints = (timeLimit + multiplier * 1000) - elapsed;
            int unusedRow = 0;

            drawBitmapText(g, app.getString(75) + levelCount, 2, POS, 68, 0);

            int iy;
            // Polish wraps the multiplier line onto two rows, so the lines below move down 15
            // pixels.
            if (app.language.equals("pl")) {
                iy = 15;
                drawWrappedText(g, app.getString(76) + multiplier + "x1000", 2, app.screenWidth() - 20, 2, POS + 15, 20, 0, 0);
            } else {
                iy = 0;
                drawBitmapText(g, app.getString(76) + multiplier + "x1000", 2, POS + 15, 68, 0);
            }
            drawBitmapText(g, app.getString(77) + hr + ":"
                    + min + ":" + sec, 2, POS
                    + 30 + iy, 68, 0);
            drawBitmapText(g, app.getString(78) + timeLimit, 2, POS + 45 + iy, 68, 0);
            drawBitmapText(g, app.getString(79) + (score + maxPoints), 2, POS + 60 + iy, 68, 0);
        } else {
            GameBoard.bonusSprites[5].update(app.frameCounter);
            GameBoard.bonusSprites[5].setX(58);
            GameBoard.bonusSprites[5].setY(41);
            GameBoard.bonusSprites[5].draw(g);
            // Puzzle results show sequenceIndex - 1 with text 205, 206 or 207 for result 2, 1 or 0.
            if (app.columns[app.mode2][app.colLevel] == 2) {
                drawWrappedText(g, app.getString(141) + " " + (app.sequenceIndex - 1) + app.getString(205), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
            } else if (app.columns[app.mode2][app.colLevel] == 1) {
                drawWrappedText(g, app.getString(141) + " " + (app.sequenceIndex - 1) + app.getString(206), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
            } else if (app.columns[app.mode2][app.colLevel] == 0) {
                drawWrappedText(g, app.getString(141) + " " + (app.sequenceIndex - 1) + app.getString(207), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 10, 17, 0, 0);
            }
        }
    }

    /**
     * Draws the logo image centered on a black screen.
     */
    public void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        BaseScreen.drawImage(g, app.background, app.screenWidth() >> 1, app.screenHeight() >> 1, 3);
    }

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

    public void drawLogoScreen(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        app.panel.drawFrame(g, 0, 0, 0, 0);
        drawBitmapText(g, app.getString(85), app.screenWidth() >> 1, 175, 65, 0);
    }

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
        charSpacing = 0;
        clearScreen(g, 0);
        // After a save (flag10) the menu starts one entry earlier, at 71.
        if (flag10) {
            drawMenuItems(g, 71, 74, 65, scrollOffset);
        } else {
            drawMenuItems(g, 72, 74, 65, scrollOffset);
        }
    }

    public void drawRulesScreen(Graphics g) {
        fillBackground(g);
        g.setColor(71030);
        ((BaseScreen) app).fillAlphaRect(g, 0, 32, app.screenWidth(), app.screenHeight() - 50, 100);
        drawTextCentered(g, app.getString(32), app.screenWidth() >> 1, 40, 65);
        drawWrappedText(g, app.getString(178), app.screenWidth() >> 1, app.screenWidth() - 45, 9, 36, 17, 0, 1);
    }

    public void drawIntroScreen(Graphics g) {
        fillBackground(g);
        drawWrappedText(g, app.getString(225), app.screenWidth() >> 1, app.screenWidth() - 60, 18, 70, 17, 0, 1);
    }

    /**
     * Draws the tutorial of the first level, step by step.
     */
    public void drawGameplayFrame(Graphics g) {
        app.drawPlayfield(g);

        // Each tutorial step selects its panel text. Steps 1-2 and 10-11 share one text, and steps
        // past 14 keep the last one.
        switch (step) {
        case 0:
            labelIndex = 96;
            break;
        case 1:
            labelIndex = 97;
            break;
        case 2:
            labelIndex = 97;
            break;
        case 3:
            labelIndex = 98;
            break;
        case 4:
            labelIndex = 99;
            break;
        case 5:
            labelIndex = 100;
            break;
        case 6:
            labelIndex = 101;
            break;
        case 7:
            labelIndex = 102;
            break;
        case 8:
            labelIndex = 103;
            break;
        case 9:
            labelIndex = 104;
            break;
        case 10:
            labelIndex = 105;
            break;
        case 11:
            labelIndex = 105;
            break;
        case 12:
            labelIndex = 106;
            break;
        case 13:
            labelIndex = 107;
            break;
        case 14:
            labelIndex = 84;
            break;
        default:
            break;
        }
        // Steps 11 and 15 show no panel box.
        if (step != 11 && step != 15) {
            g.setColor(65280);
            g.drawRect(20, 15, (app.screenWidth() - 34) - 1 + 8, 69);
            g.setColor(0);
            g.fillRect(21, 16, (app.screenWidth() - 36) + 8, 68);
        }
        for (int i = 0; i <= 3; i++) {
            GameBoard.pieceSprites[i].setTransform(0);
            // Actor 0 is hidden while actor 2 plays animation 4 before its frame 12, and all
            // actors are hidden after step 15.
            if (step > 15 || (i == 0 && GameBoard.pieceSprites[2].getAnimation() == 4
                    && GameBoard.pieceSprites[2].getFrame() < 12)) {
                continue;
            }
            if (step == 11) {
                if (i == 0 || i == 2 || i == 1) {
                    continue;
                }
            }
            if (step == 15) {
                if (i == 0 || i == 1) {
                    continue;
                }
            }
            GameBoard.pieceSprites[i].update(app.frameCounter);
            GameBoard.pieceSprites[i].draw(g);
        }

        // Step 11 ends once actor 3 reaches time 4060, and the marker sprite then restarts at (98,
        // 106).
        if (step == 11 && GameBoard.pieceSprites[3].getTime() >= 4060) {
            step++;
            smallSprite.setAnimation(175);
            itemX = 98;
            itemY = 106;
            labelIndex = 106;
        }

        if (step <= 14 && step != 11) {
            if (step == 10) {
                drawWrappedText(g, app.getString(labelIndex), 23, 142 - textYOffset, 5, 18, -1,
                        0, 1);
            } else {
                drawWrappedText(g, app.getString(labelIndex), 23, 140 - textYOffset, 5, 18, -1,
                        0, 1);
            }
        }

        // On steps 3, 4, 9 and 12 the marker sprite moves by its own per-frame step, read after
        // update.
        if ((step == 3) || (step == 4) || (step == 12) || (step == 9)) {
            smallSprite.setX(itemX);
            smallSprite.setY(itemY);
            smallSprite.setTransform(0);
            smallSprite.update(app.frameCounter);
            itemX = itemX + smallSprite.getStepX();
            itemY = itemY + smallSprite.getStepY();
            smallSprite.draw(g);
        }

        app.drawFrame(g);

        // The tutorial ends when actor 2 is at exactly time 100 of animation 5. Its sprites are
        // released and screen 8 follows.
        if (step == 15 && GameBoard.pieceSprites[2].getAnimation() == 5 && GameBoard.pieceSprites[2].getTime() == 100) {

            app.releaseResources();
            sprites5 = null;
            frames3 = null;
            GameBoard.pieceSprites = null;
            app.levelActors = null;
            sprites6 = null;
            frameCount = 0;
            sprites2 = null;
            screenState = 8;
            app.stopSounds();
            updateState();
        }
    }

    /**
     * Draws the introduction screen shown before a level.
     */
    public void drawPlayScreen(Graphics g) {
        // Classic levels other than 0 have a short intro. Steps 0 and 1 show text, step 2 plays
        // the demonstration, and step 3 shows the closing text.
        if (app.mode == 0 && app.level2 != 0) {

            app.drawPlayfield(g);
            switch (step) {
            case 0:
                if (app.level2 == 1) {
                    labelIndex = 80;
                } else if (app.level2 == 5) {
                    labelIndex = 82;
                } else if (app.level2 == 12) {
                    labelIndex = 86;
                } else if (app.level2 == 18) {
                    labelIndex = 88;
                } else if (app.level2 == 8) {
                    labelIndex = 90;
                } else if (app.level2 == 14) {
                    labelIndex = 93;
                } else if (app.level2 == 0) {
                    labelIndex = 96;
                }
                break;
            case 1:
                if (app.level2 == 1) {
                    labelIndex = 81;
                } else if (app.level2 == 5) {
                    labelIndex = 83;
                } else if (app.level2 == 12) {
                    labelIndex = 87;
                } else if (app.level2 == 18) {
                    labelIndex = 89;
                } else if (app.level2 == 14) {
                    labelIndex = 94;
                }
                break;

            case 2:
                // Step 2 ends when the demonstrating actor passes a time set per level, for
                // example 1200 for level 1.
                if ((app.level2 == 1 && GameBoard.pieceSprites[5].getTime() >= 1200)
                        || (app.level2 == 8 && GameBoard.pieceSprites[5].getTime() >= 2180)
                        || (app.level2 == 14 && GameBoard.pieceSprites[5].getTime() >= 2120)
                        || (app.level2 == 5 && GameBoard.pieceSprites[3].getTime() >= 3440)
                        || (app.level2 == 12 && GameBoard.pieceSprites[3].getTime() >= 1500)
                        || (app.level2 == 18 && GameBoard.pieceSprites[5].getTime() >= 3800)) {
                    labelIndex = 84;
                    step = 3;
                    updateState();
                }
                break;
            case 3:
                labelIndex = 84;
                break;
            default:
                break;
            }
        }

        if (app.mode == 0
                && (app.level2 == 1 || app.level2 == 8 || app.level2 == 14 || app.level2 == 0 || app.level2 == 18)) {
            int count = 6;
            if (app.level2 != 0) {
                if (step != 2) {
                    g.setColor(65280);
                    g.drawRect(20, 15, (app.screenWidth() - 34) - 1 + 8, 69);

                    g.setColor(0);
                    g.fillRect(21, 16, (app.screenWidth() - 36) + 8, 68);
                    g.setColor(65280);
                    g.drawRect(26, 17, 12, 12);
                }
                // Actor 3, the panel icon, and actor 4, the marker at app.lineStartX and lineEndX, are
                // repositioned every frame.
                for (int i = 0; i <= count - 1; i++) {
                    GameBoard.pieceSprites[3].setX(28);
                    GameBoard.pieceSprites[3].setY(19);
                    GameBoard.pieceSprites[4].setX(app.lineStartX);
                    GameBoard.pieceSprites[4].setY(app.lineEndX);

                    GameBoard.pieceSprites[i].setTransform(0);
                    if (step == 0 || step == 1 || step == 3 || step == 4) {
                        if (step == 4) {
                            if (i != 0 && i != 3 && i != 1) {
                                GameBoard.pieceSprites[i].update(app.frameCounter);
                                GameBoard.pieceSprites[i].draw(g);
                            }
                        } else {
                            GameBoard.pieceSprites[i].update(app.frameCounter);

                            if (app.level2 == 1
                                    && (step == 0 || step == 1 || step == 3 || step == 4)) {
                                if (i != 2) {
                                    GameBoard.pieceSprites[i].draw(g);
                                }
                                // Actors 2 and 3 are drawn on top of the others
                                if (i == 5) {
                                    GameBoard.pieceSprites[2].draw(g);
                                    GameBoard.pieceSprites[3].draw(g);
                                }

                            } else {
                                GameBoard.pieceSprites[i].draw(g);
                            }
                        }
                    } else if (step == 2) {
                        if (i == 4 || i == 5) {
                            GameBoard.pieceSprites[i].update(app.frameCounter);
                            GameBoard.pieceSprites[i].draw(g);
                        }
                    }
                }
                if (step == 0 || step == 1) {
                    drawWrappedText(g, app.getString(labelIndex), 23, 140 - textYOffset,
                            5, 30, -1, 0, 1);
                } else if (step == 3) {
                    if (GameBoard.pieceSprites[2].getAnimation() == 2) {
                        drawWrappedText(g, app.getString(labelIndex), 23,
                                140 - textYOffset, 5, 30, -1,
                                0, 1);
                    }
                }
            } else {
                drawGameplayFrame(g);
            }

        } else if (app.mode == 0
                && (app.level2 == 5 || app.level2 == 12)) {
            // Levels 5 and 12 use actor 5 as the panel icon and actor 3 in the demonstration.
            if (step != 2) {
                g.setColor(65280);
                g.drawRect(20, 15, (app.screenWidth() - 34) - 1 + 8, 69);

                g.setColor(0);
                g.fillRect(21, 16, (app.screenWidth() - 36) + 8, 68);
                g.setColor(65280);
                g.drawRect(26, 17, 12, 12);
            }
            for (int i = 0; i <= 5; i++) {
                GameBoard.pieceSprites[5].setX(28);
                GameBoard.pieceSprites[5].setY(19);
                GameBoard.pieceSprites[4].setX(app.lineStartX);
                GameBoard.pieceSprites[4].setY(app.lineEndX);
                GameBoard.pieceSprites[i].setTransform(0);
                if (step == 0 || step == 1 || step == 3 || step == 4) {
                    if (step == 4) {
                        if (i != 0 && i != 5 && i != 1) {
                            GameBoard.pieceSprites[i].update(app.frameCounter);
                            GameBoard.pieceSprites[i].draw(g);
                        }
                    } else {
                        GameBoard.pieceSprites[i].update(app.frameCounter);
                        GameBoard.pieceSprites[i].draw(g);
                    }
                } else if (step == 2 && (i == 4 || i == 3)) {
                    GameBoard.pieceSprites[i].update(app.frameCounter);
                    GameBoard.pieceSprites[i].draw(g);
                }
            }
            if (step == 0 || step == 1) {
                drawWrappedText(g, app.getString(labelIndex), 23, 140 - textYOffset,
                        5, 30, -1, 0, 1);
            } else if (step == 3) {
                drawWrappedText(g, app.getString(labelIndex), 23, 140 - textYOffset, 5,
                        30, -1, 0, 1);
            }
        } else if ((app.mode == 1 || app.mode == 2)) {
            switch (step) {
            case 0:
                if (app.mode == 1) {
                    labelIndex = 152;
                } else if (app.mode == 2) {
                    labelIndex = 155;
                }
                break;
            case 1:
                if (app.mode == 1) {
                    labelIndex = 153;
                } else if (app.mode == 2) {
                    labelIndex = 156;
                }
                break;
            case 2:
                if (app.mode == 1) {
                    labelIndex = 154;
                } else if (app.mode == 2) {
                    labelIndex = 157;
                }
                break;

            // In modes 1 and 2 step 3 moves straight on to step 4.
            case 3:
                labelIndex = 84;
                step = 4;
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
            for (int i = 0; i <= 3; i++) {
                if (((app.mode == 1)
                        && (step == 0 || step == 1 || step == 2 || step == 3 || step == 4)
                        || (app.mode == 2)
                        && (step == 0 || step == 1 || step == 2 || step == 3 || step == 4))
                        && i != 0 && i != 1) {
                    GameBoard.pieceSprites[i].update(app.frameCounter);
                    GameBoard.pieceSprites[i].draw(g);
                }
            }
            // Panel text is shown only while actor 2 plays animation 4.
            if ((step == 0 || step == 1 || step == 2 || step == 3 || step == 4) && GameBoard.pieceSprites[2].getAnimation() == 4) {
                drawWrappedText(g, app.getString(labelIndex), 23,
                        140 - textYOffset, 5, 18, -1, 0, 1);
            }
        }

        if ((app.mode == 0 && app.level2 != 0) || (app.mode == 1 && app.mode2 == 0)
                || (app.mode == 2)) {
            app.drawFrame(g);
        }

        if (((app.mode == 0 || app.mode == 2) && step == 4)
                || (app.mode == 1 && step == 4)) {
            // The intro ends in classic mode when actor 2 is at time 10 of animation 3, and
            // otherwise at time 100 of animation 5. Its sprites are then dropped and screen 8
            // follows.
            if (((app.mode == 0 && GameBoard.pieceSprites[2].getAnimation() == 3 && GameBoard.pieceSprites[2]
                    .getTime() == 10) || (app.mode == 1 || app.mode == 2)
                    && GameBoard.pieceSprites[2].getAnimation() == 5 && GameBoard.pieceSprites[2].getTime() == 100)) {
                sprites5 = null;
                frames3 = null;
                GameBoard.pieceSprites = null;
                sprites = null;
                sprites3 = null;
                overlayImage = null;
                GameBoard.extraCells = null;
                app.levelActors = null;
                sprites6 = null;
                frameCount = 0;
                sprites2 = null;
                app.releaseResources();
                screenState = 8;
                app.stopSounds();
                updateState();
            }
        }
        if (!app.language.equals("el")
                && !app.language.equals("ru")
                && !app.language.equals("zh-hans")
                && !app.language.equals("zh-hant")) {
            drawBitmapText(g, app.getString(166), 210, 40, 68, 1);
        }

        int k = app.level2 % 5 + 1;
        if (app.mode == 0) {
            drawBitmapText(g, (new StringBuffer()).append(k)
                    .toString(), 221, 60, 80, 1);
        } else if (app.mode == 1) {
            drawBitmapText(g, (new StringBuffer()).append(app.mode2 + 1)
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
    public void drawCountdown(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        // The 42nd call starts the level on screen 17 and releases loaded resources. Until then,
        // frames 5, 10, 15 and 20 each do one load step for the tutorial levels: classic 0, 1, 5,
        // 8, 12, 14 and 18, puzzle 0, and every mode-2 stage.
        if (frameCount++ > 40) {
            app.playSound(10);
            screenState = 17;
            app.startLevel();
            updateState();
            ResourceLoader.release(null);
        } else if (((app.mode == 0 && (app.level2 == 1 || app.level2 == 8 || app.level2 == 14 || app.level2 == 0 || app.level2 == 18 || app.level2 == 5 || app.level2 == 12)) || (app.mode == 1 && app.mode2 == 0))
                || (app.mode == 2)) {
            switch (frameCount) {
            case 5:
                if (sprites1 == null) {
                    frames1 = ResourceLoader.loadFrames(3073);
                    sprites1 = ResourceLoader.loadSheet(3072);
                    sprites1.setFrames(frames1);
                    if ((app.mode == 0 && app.level2 == 0) || (app.mode == 1 && app.mode2 == 0) || app.mode == 2) {

                        if (app.mode == 0) {
                            frames1[116] = frames1[116].derive(50);
                            frames1[116].setDuration(100);

                        }
                        smallSprite = new AnimatedSprite();
                        smallSprite.setSheet(sprites1);
                        if (app.mode == 0) {
                            smallSprite.setAnimation(174);
                        }

                    }
                }
                break;

            case 10:
                if (sprites5 == null) {
                    frames3 = ResourceLoader.loadFrames(9217);
                    sprites5 = ResourceLoader.loadSheet(9216);
                    sprites5.setFrames(frames3);
                    // There are six tutorial actors by default, five for classic level 0, and four
                    // in modes 1 and 2. Actors 0-2 use sprites5 and the rest use sprites1. The
                    // frame-20 step only sets animations on indices that exist for that count.
                    int count = 6;
                    if (app.mode == 0 && app.level2 == 0) {
                        count = 5;
                    } else if (app.mode == 1 || app.mode == 2) {
                        count = 4;
                    }
                    GameBoard.pieceSprites = new AnimatedSprite[count];
                    for (int i = 0; i <= count - 1; i++) {
                        GameBoard.pieceSprites[i] = new AnimatedSprite();
                        if (i <= 2) {
                            GameBoard.pieceSprites[i].setSheet(sprites5);
                        } else {
                            GameBoard.pieceSprites[i].setSheet(sprites1);
                        }
                    }
                }
                break;
            case 15:
                if (app.mode == 2) {
                    playState = 0;
                }
                initSprites();
                break;
            case 20:
                if ((app.mode == 0 && app.level2 == 0)
                        || (app.mode == 1)
                        || (app.mode == 2)) {
                    GameBoard.pieceSprites[2].setAnimation(4);
                    GameBoard.pieceSprites[0].setAnimation(6);
                    GameBoard.pieceSprites[1].setAnimation(7);
                    if (app.mode == 1) {
                        GameBoard.pieceSprites[3].setAnimation(179);
                    } else if (app.mode == 2) {
                        GameBoard.pieceSprites[3].setAnimation(180);
                    }
                } else {
                    GameBoard.pieceSprites[2].setAnimation(2);
                    GameBoard.pieceSprites[0].setAnimation(0);
                    GameBoard.pieceSprites[1].setAnimation(1);
                }

                if (app.mode == 0) {
                    if (app.level2 == 1) {
                        GameBoard.pieceSprites[3].setAnimation(10);
                        GameBoard.pieceSprites[4].setAnimation(24);
                        GameBoard.pieceSprites[5].setAnimation(160);
                    } else if (app.level2 == 8) {
                        GameBoard.pieceSprites[3].setAnimation(11);
                        GameBoard.pieceSprites[4].setAnimation(24);
                        GameBoard.pieceSprites[5].setAnimation(161);

                    } else if (app.level2 == 14) {
                        GameBoard.pieceSprites[3].setAnimation(15);
                        GameBoard.pieceSprites[4].setAnimation(24);
                        GameBoard.pieceSprites[5].setAnimation(164);

                    } else if (app.level2 == 0) {
                        GameBoard.pieceSprites[3].setAnimation(165);
                    } else if (app.level2 == 18) {
                        GameBoard.pieceSprites[5].setAnimation(169);
                        GameBoard.pieceSprites[4].setAnimation(24);
                        GameBoard.pieceSprites[3].setAnimation(14);
                    } else if (app.level2 == 5) {
                        GameBoard.pieceSprites[3].setAnimation(181);
                        GameBoard.pieceSprites[4].setAnimation(24);
                        GameBoard.pieceSprites[5].setAnimation(19);

                    } else if (app.level2 == 12) {
                        GameBoard.pieceSprites[3].setAnimation(208);
                        GameBoard.pieceSprites[4].setAnimation(24);
                        GameBoard.pieceSprites[5].setAnimation(13);

                    }
                }

                break;
            default:
                break;
            }
        }
        drawWrappedText(g, app.getString(208), app.screenWidth() >> 1, app.screenWidth() - 20, 2, app.screenHeight() >> 1, 17, 0, 0);
    }

    public void drawOptionsScreen(Graphics g) {
        int i = app.screenWidth() >> 1;
        int j = 40;
        fillBackground(g);
        drawTextCentered(g, app.getString(26), i, j, 65);
        drawMenuItems(g, 28, 29, 65, scrollOffset);
    }

    public void drawLanguageMenu(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());

        if (app.mode == 0) {
            drawBitmapText(g, app.getString(169), app.screenWidth() >> 1, 25, 65, 0);
            drawWrappedText(g, app.getString(168), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 60, 17, 0, 0);

        } else if (app.mode == 1) {
            GameBoard.bonusSprites[5].update(app.frameCounter);
            GameBoard.bonusSprites[5].setX(58);
            GameBoard.bonusSprites[5].setY(41);
            GameBoard.bonusSprites[5].draw(g);
            // off is passed as the font number. 100 makes the system-font languages draw this text
            // in black.
            int off = 0;
            if (app.language.equals("el")
                    || app.language.equals("ru")
                    || app.language.equals("zh-hans")
                    || app.language.equals("zh-hant")) {
                off = 100;
            }

            if (app.randomBonus == 0) {
                drawBitmapText(g, app.getString(175), app.screenWidth() >> 1, 10, 65, 0);
                drawWrappedText(g, app.getString(170), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 50, 17, 0, off);
                drawWrappedText(g, app.getString(176), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 100, 17, 0, off);
            } else if (app.randomBonus == 1) {
                drawBitmapText(g, app.getString(173), app.screenWidth() >> 1, 10, 65, 1);
                drawWrappedText(g, app.getString(170), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 50, 17, 0, off);
                drawWrappedText(g, app.getString(174), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 100, 17, 0, off);
            } else if (app.randomBonus == 2) {
                drawBitmapText(g, app.getString(171), app.screenWidth() >> 1, 10, 65, 0);
                drawWrappedText(g, app.getString(170), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 50, 17, 0, off);
                drawWrappedText(g, app.getString(172), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, app.screenHeight() - 100, 17, 0, off);

            }
        }
    }

    public void drawCreditsScreen(Graphics g) {
        fillBackground(g);
        drawWrappedText(g, app.getString(225), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);
    }

    public void drawHighScoreScreen(Graphics g) {
        fillBackground(g);
        g.setColor(71030);
        ((BaseScreen) app).fillAlphaRect(g, 0, 32, app.screenWidth(), app.screenHeight() - 50, 100);
        drawTextCentered(g, app.getString(33), app.screenWidth() >> 1, 40, 65);
        drawWrappedText(g, app.getString(35), app.screenWidth() >> 1, app.screenWidth() - 40, 6, 36, 17, 0, 1);
    }

    public void drawScoreScreen(Graphics g) {
        fillBackground(g);
        g.setColor(71030);
        ((BaseScreen) app).fillAlphaRect(g, 0, 50, app.screenWidth(), 135, 100);
        drawTextCentered(g, app.getString(33), app.screenWidth() >> 1, 40, 65);
        drawWrappedText(g, app.getString(35), app.screenWidth() >> 1, app.screenWidth() - 10, 10, 50, 17, 0, 1);
    }

    public void drawSettingsScreen(Graphics g) {
        int i = app.screenWidth() >> 1;
        int j = 40;
        fillBackground(g);
        drawTextCentered(g, app.getString(31), i, j, 65);
        drawMenuItems(g, 32, 34, 65, scrollOffset);
    }

    public void drawAboutScreen(Graphics g) {
        int i = app.screenWidth() >> 1;
        int j = 40;
        fillBackground(g);
        drawTextCentered(g, app.getString(42), i, j, 65);
        drawWrappedText(g, app.getString(43), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);
    }

    /**
     * Shows a hint for a while after a key is pressed before anything was
     * typed into the name field.
     */
    public void drawHint(Graphics g) {
        int hintYPos = app.screenHeight() - 62 + 10;

        if (screenState == 31) {
            hintYPos = (app.screenHeight() >> 1) + 30;
        }

        // The hint appears when key 27 or fire is pressed before any letter has been typed
        // (cursorBlink false), and stays for hintDuration frames, 50 by default.
        if ((isAction27Pressed() || isFirePressed()) && !cursorBlink) {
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

    public void drawSavedNotice(Graphics g) {
        // The notice stays for 30 frames, then clears savedShowing.
        savedTimer++;
        if (savedTimer < 30) {
            drawBitmapText(g, app.getString(177), app.screenWidth() >> 1, 130, 65, 0);
        } else {
            savedTimer = 0;
            savedShowing = false;
        }
    }

    /**
     * Loads the effect sprites once; later calls do nothing while sprites3 is set. It creates one
     * effect actor on animation 0.
     */
    public void initSprites() {
        if (GameBoard.extraCells == null) {
            sprites = null;
            sprites = ResourceLoader.loadFrames(20481);
            sprites3 = ResourceLoader.loadSheet(20480);
            sprites3.setFrames(sprites);
            int count = 1;
            GameBoard.extraCells = new AnimatedSprite[count];
            for (int i = 0; i < count; i++) {
                GameBoard.extraCells[i] = new AnimatedSprite();
                GameBoard.extraCells[i].setSheet(sprites3);
                GameBoard.extraCells[i].setAnimation(0);
            }
            return;
        }
    }

    public void drawPausedOverlay(Graphics g) {
        fillBackground(g);
        drawMenuItems(g, 0, 2, 65, scrollOffset);
        if (savedShowing) {
            drawSavedNotice(g);
        }
    }

    public void drawMessageScreen(Graphics g) {
        fillBackground(g);
        drawMenuItems(g, 0, 2, 65, scrollOffset);
    }

    public void drawSelectMenu(Graphics g) {
        fillBackground(g);
        int i = app.screenWidth() >> 1;
        int j = 40;
        drawTextCentered(g, app.getString(139), i, j, 65);
        drawBitmapText(g, app.getString(109), i, j - 10, 65, 0);
        drawNameInput(g);
        drawHint(g);

    }

    public void drawErrorScreen(Graphics g) {
        fillBackground(g);

        drawWrappedText(g, app.getString(149), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);

    }

    public void drawSubmenu(Graphics g) {

        fillBackground(g);
        int i = app.screenWidth() >> 1;
        drawTextCentered(g, app.getString(151), i, 5, 65);
        drawBitmapText(g, app.getString(143 + selectedLevel),
                app.screenWidth() >> 1, app.screenHeight() - 70, 65, 0);
        drawWrappedText(g, app.getString(150), app.screenWidth() >> 1, app.screenWidth() >> 1, 7, app.screenHeight() - 100, 17, 0, 0);

    }

    public void drawConfirmScreen(Graphics g) {
        fillBackground(g);

        drawTextCentered(g, app.getString(162), app.screenWidth() >> 1, 5, 65);
        drawWrappedText(g, app.getString(161), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 7, app.screenHeight() >> 2, 17, 0, 0);
    }

    public void drawWaitScreen(Graphics g) {
        fillBackground(g);
        drawWrappedText(g, app.getString(164), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, 17, 0, 0);

    }

    /**
     * Loads the board and its sprites over several frames, then starts the
     * game on screen 9.
     */
    public void drawIntroAnimation(Graphics g) {
        g.setColor(0x37C5E1);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        // Loading is spread over frames 5 to 40, one step per multiple of 5, while the loading
        // text is drawn. Counting from frameCount 0, the 52nd call starts the game on screen 9.
        if (frameCount++ > 50) {
            screenState = 9;
            if (app.mode == 1) {
                app.firstPassFlag = 1;
            }
            if (app.mode == 0) {
                app.level3 = 1;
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
     * cells, the board itself, the hit boxes, the round kind, colours, banner and special pieces.
     */
    public void loadLevelStep() {
        switch (frameCount) {
        case 5:
            if (app.cells == null) {

                frames1 = ResourceLoader.loadFrames(3073);
                sprites1 = ResourceLoader.loadSheet(3072);
                sprites1.setFrames(frames1);
                // cells[0] has fixed slots: 0 and 5 are single actors, 10 to 86 are the
                // 77 board cells, and 90 is the current piece.
                app.cells = new AnimatedSprite[2][];
                app.cells[0] = new AnimatedSprite[100];
            }

            break;

        case 10:
            if (app.cells[1] == null) {
                frames2 = ResourceLoader.loadFrames(11265);
                sprites2 = ResourceLoader.loadSheet(11264);
                sprites2.setFrames(frames2);
                app.cells[1] = new AnimatedSprite[201];
            }
            if (app.cells[0][0] == null) {
                app.cells[0][0] = new AnimatedSprite();
                app.cells[0][0].setSheet(sprites1);
                app.cells[0][0].setAnimation(24);
            }
            break;

        case 15: {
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
                    app.cells[1][ball].setSheet(sprites2);
                }
            }

            // Rows are filled from the bottom row (y 10) up, seven cells each. Row 10 takes
            // slots 10-16, row 9 takes slots 17-23, and row 0 takes slots 80-86.
            for (int y = 10; y >= 0; y--) {
                for (int x = 0; x < 7; x++) {
                    int col = x;
                    int slot = col + offset;
                    app.cells[0][10 + slot] = new AnimatedSprite();
                    app.cells[0][10 + slot].setSheet(sprites1);
                    // A cell value of -1 shows animation 8, values 0 to 23 show the animation
                    // of that number, and higher values get no animation.
                    if (app.grid[y][x] <= 23) {
                        if (app.grid[y][x] == -1) {
                            app.cells[0][10 + slot].setAnimation(8);
                        } else {
                            app.cells[0][10 + slot].setAnimation(0 + app.grid[y][x]);
                        }
                    }
                    // offset grows by 7 after the last column of each row.
                    if (x % 7 == 6 && x != 0) {
                        offset += col + 1;
                    }
                }
            }
            if (app.mode == 0) {
                app.action = app.pickNextColor();
                app.lastShot = app.action;
            } else if (app.mode == 2) {
                // In mode 2 piece 4 is never the first piece; a roll of 4 becomes 5.
                if (true) {
                    app.action = app.randomInRange(0, 7);
                    if (app.action == 4) {
                        app.action++;
                    }
                }
                app.lastShot = app.action;
            } else if (app.mode == 1) {
                // Puzzle mode takes pieces from the puzzle's fixed list, then random pieces
                // once the list is used up.
                if (app.sequenceIndex < GameConstants.PUZZLE_PIECES[app.mode2].length) {
                    app.action = GameConstants.PUZZLE_PIECES[app.mode2][app.sequenceIndex];
                    app.sequenceIndex++;
                } else {
                    app.action = app.pickNextColor();
                }
            }

            app.cells[0][90] = new AnimatedSprite();
            app.cells[0][90].setSheet(sprites1);
            app.cells[0][90].setAnimation(27 + app.action);

            if (app.cells[0][5] == null) {
                app.cells[0][5] = new AnimatedSprite();
                app.cells[0][5].setSheet(sprites1);
            }

            // Classic mode counts how often the next piece equals the current one.
            if (app.mode == 0) {
                if (screenState == 9) {
                    app.randomCounter++;
                }
                app.currentColor = app.pickNextColor();
                if (app.currentColor == app.action) {
                    app.repeatCount2++;
                }
            } else if (app.mode == 2) {
                app.currentColor = app.chooseNextPiece();
            } else if (app.mode == 1) {
                if (app.sequenceIndex < GameConstants.PUZZLE_PIECES[app.mode2].length) {
                    app.currentColor = GameConstants.PUZZLE_PIECES[app.mode2][app.sequenceIndex];
                    app.sequenceIndex++;
                } else {
                    // sequenceIndex keeps growing past the end of the list, one step for each
                    // next piece.
                    app.sequenceIndex++;
                    app.currentColor = app.pickNextColor();
                }
            }

            if (app.mode == 2) {
                playState = 0;
            }
            initSprites();

            if (GameBoard.cannon == null) {
                Frame[] frames = ResourceLoader.loadFrames(8193);
                sprites4 = ResourceLoader.loadSheet(8192);
                sprites4.setFrames(frames);
                GameBoard.cannon = new AnimatedSprite();
                GameBoard.cannon.setSheet(sprites4);
                GameBoard.activeCell = new AnimatedSprite();
                GameBoard.activeCell.setSheet(sprites4);
            }

            buildGrid();
            break;
        }

        case 20:
            // One single-cell row per board slot, 77 in all (11 rows of 7).
            cellGrid5 = new HitBox[77][];
            cellGrid6 = new HitBox[77][];
            cellGrid7 = new HitBox[77][];
            cellGrid8 = new HitBox[77][];

            for (int i = 0; i < 77; i++) {
                cellGrid5[i] = new HitBox[1];
                cellGrid6[i] = new HitBox[1];
                cellGrid7[i] = new HitBox[1];
                cellGrid8[i] = new HitBox[1];
            }

            for (int i = 0; i < 77; i++) {
                for (int j = 0; j < 1; j++) {
                    cellGrid5[i][j] = new HitBox();
                    cellGrid6[i][j] = new HitBox();
                    cellGrid7[i][j] = new HitBox();
                    cellGrid8[i][j] = new HitBox();

                }
            }

            cellGrid9 = new HitBox[1][];
            cellGrid9[0] = new HitBox[1];
            cellGrid9[0][0] = new HitBox();

            cellGrid10 = new HitBox[1][];
            cellGrid10[0] = new HitBox[1];
            cellGrid10[0][0] = new HitBox();

            cellGrid11 = new HitBox[1][];
            cellGrid11[0] = new HitBox[1];
            cellGrid11[0][0] = new HitBox();

            cellGrid12 = new HitBox[1][];
            cellGrid12[0] = new HitBox[1];
            cellGrid12[0][0] = new HitBox();

            break;

        case 25:
            modeFlag = app.randomInRange(0, 1);
            modeFlag = 1;
            if (modeFlag == 1) {
                modeValue = app.randomInRange(0, 4);
            } else if (modeFlag == 0) {
                modeValue = app.randomInRange(0, 4);
            }
            break;

        case 30:
            app.loadLevelColors();
            break;

        case 35:
            boardImage = ResourceLoader.loadImage(39936);
            reloadLevel();
            break;
        case 40:
            // Collect the targets of the level, skipping -1 entries
            for (int i = 0; i < GameConstants.LEVEL_TARGETS[app.level2].length; i++) {
                if (GameConstants.LEVEL_TARGETS[app.level2][i] != -1) {
                    // tickCount is added to, not set, so it must be 0 when this frame runs.
                    // With no targets, app.randomPool is left as it was.
                    app.tickCount++;
                }
            }
            if (app.tickCount > 0) {
                app.randomPool = new int[app.tickCount];
                int z = 0;
                for (int i = 0; i < GameConstants.LEVEL_TARGETS[app.level2].length; i++) {
                    if (GameConstants.LEVEL_TARGETS[app.level2][i] != -1) {
                        app.randomPool[z] = GameConstants.LEVEL_TARGETS[app.level2][i];

                        z++;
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

        // Soft keys are set once, on the first frame after navPending is raised.
        if (navPending) {
            setCursorFor(1);
        }
        navPending = false;

        int xLeft = 28;
        int i = app.screenWidth() >> 1;
        int l = 50;

        app.backgroundColor = 0;
        // The menu font is recreated in black; the row loop rebuilds it in 0xFF0000 for the
        // selected row.
        app.titleFont = SystemFont.create(3, app.backgroundColor);

        // The title is written in the current language, and codes without an entry here get no
        // title.
        if (app.language.equals("en")) {
            app.titleFont.drawString(g, "Select Language", i, xLeft - 5, 65);
        }
        if (app.language.equals("bp")) {
            app.titleFont.drawString(g, "Selecionar idioma", i, xLeft - 5, 65);
        }
        if (app.language.equals("cz")) {
            app.titleFont.drawString(g, "Vybrat jazyk", i, xLeft - 5, 65);
        }
        if (app.language.equals("de")) {
            app.titleFont.drawString(g, "W\u00e4hle Sprache", i, xLeft - 5, 65);
        }
        if (app.language.equals("fr")) {
            app.titleFont.drawString(g, "S\u00e9lectionner ", i, xLeft - 14, 65);
            app.titleFont.drawString(g, "la langue", i, xLeft + 5, 65);
        }
        if (app.language.equals("it")) {
            app.titleFont.drawString(g, "Seleziona Lingua", i, xLeft - 5, 65);
        }
        if (app.language.equals("pl")) {
            app.titleFont.drawString(g, "Wyb\u00f3r j\u0119zyka", i, xLeft - 5, 65);
        }
        if (app.language.equals("ru")) {
            app.titleFont.drawString(g, "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u044f\u0437\u044b\u043a", i, xLeft - 5, 65);
        }
        if (app.language.equals("pt")) {
            app.titleFont.drawString(g, "Selecionar idioma", i, xLeft - 5, 65);
        }
        if (app.language.equals("es")) {
            app.titleFont.drawString(g, "Selecciona idioma", i, xLeft - 5, 65);
        }
        if (app.language.equals("sn")) {
            app.titleFont.drawString(g, "Selecciona idioma", i, xLeft - 5, 65);
        }
        if (app.language.equals("zh-hans")) {
            app.titleFont.drawString(g, "\u9009\u62e9\u8bed\u8a00", i, xLeft - 5, 65);
        }
        if (app.language.equals("zh-hant")) {
            app.titleFont.drawString(g, "\u9078\u64c7\u8a9e\u8a00", i, xLeft - 5, 65);
        }
        if (app.language.equals("el")) {
            app.titleFont.drawString(g, "\u0395\u03c0\u03b9\u03bb\u03bf\u03b3\u03ae \u0393\u03bb\u03ce\u03c3\u03c3\u03b1\u03c2", i, xLeft - 5, 65);
        }

        // languageLabels follows the order of app.languageNames, so row n is the language with
        // code n. An unknown code leaves its row as it was.
        for (int lang_cur = 0; lang_cur < app.languageCount; lang_cur++) {
            if (app.languageNames[lang_cur].equals("bp")) {
                languageLabels[lang_cur] = languageNames[0];
            } else if (app.languageNames[lang_cur].equals("cz")) {
                languageLabels[lang_cur] = languageNames[1];
            } else if (app.languageNames[lang_cur].equals("de")) {
                languageLabels[lang_cur] = languageNames[2];
            } else if (app.languageNames[lang_cur].equals("el")) {
                languageLabels[lang_cur] = languageNames[3];
            } else if (app.languageNames[lang_cur].equals("en")) {
                languageLabels[lang_cur] = languageNames[4];
            } else if (app.languageNames[lang_cur].equals("es")) {
                languageLabels[lang_cur] = languageNames[5];
            } else if (app.languageNames[lang_cur].equals("fr")) {
                languageLabels[lang_cur] = languageNames[6];
            } else if (app.languageNames[lang_cur].equals("hr")) {
                languageLabels[lang_cur] = languageNames[7];
            } else if (app.languageNames[lang_cur].equals("hu")) {
                languageLabels[lang_cur] = languageNames[8];
            } else if (app.languageNames[lang_cur].equals("it")) {
                languageLabels[lang_cur] = languageNames[9];
            } else if (app.languageNames[lang_cur].equals("nl")) {
                languageLabels[lang_cur] = languageNames[10];
            } else if (app.languageNames[lang_cur].equals("pl")) {
                languageLabels[lang_cur] = languageNames[11];
            } else if (app.languageNames[lang_cur].equals("pt")) {
                languageLabels[lang_cur] = languageNames[12];
            } else if (app.languageNames[lang_cur].equals("ro")) {
                languageLabels[lang_cur] = languageNames[13];
            } else if (app.languageNames[lang_cur].equals("ru")) {
                languageLabels[lang_cur] = languageNames[14];
            } else if (app.languageNames[lang_cur].equals("sk")) {
                languageLabels[lang_cur] = languageNames[15];
            } else if (app.languageNames[lang_cur].equals("sn")) {
                languageLabels[lang_cur] = languageNames[16];
            } else if (app.languageNames[lang_cur].equals("zh-hans")) {
                languageLabels[lang_cur] = languageNames[17];
            } else if (app.languageNames[lang_cur].equals("zh-hant")) {
                languageLabels[lang_cur] = languageNames[18];
            }

        }
        int selected = scrollOffset;
        int lastVisible = 4 + scrollOffset;
        // Six rows are shown from languageOffset, which the keys move along with the selection.
        int minRow = languageOffset;
        int last_cur = minRow + 6;

        // With fewer than seven languages all of them are shown from row 0.
        if (app.languageCount < 7) {
            minRow = 0;
            last_cur = app.languageCount;
        }

        for (int currentFile = minRow; currentFile < last_cur; currentFile++) {

            if (scrollOffset == currentFile) {
                app.backgroundColor = 0xFF0000;
                app.titleFont = SystemFont.create(3, app.backgroundColor);
            } else {
                app.backgroundColor = 0x000000;
                app.titleFont = SystemFont.create(3, app.backgroundColor);
            }

            // Rows are charSpacing + 25 pixels apart from y 50.
            app.titleFont.drawString(g, languageLabels[currentFile], i, l + 5 + (currentFile - minRow) * (charSpacing + 25), 65);
            menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, l + (currentFile - minRow) * (charSpacing + 25), 0);

        }

        drawNavArrow(g, 3, (app.screenWidth() >> 1) - 13, l + 6 * (charSpacing + 25));
        drawNavArrow(g, 2, app.screenWidth() >> 1, l + 6 * (charSpacing + 25));

    }

    public void drawEntryHint(Graphics g) {

        int i = app.screenWidth() >> 1;
        int j = 40;
        clearScreen(g, -20);
        drawBitmapText(g, app.getString(109), i, j - 10, 65, 0);
        drawNameInput(g);
        drawHint(g);
    }

    public void drawTipScreen(Graphics g) {
        fillBackground(g);
        drawTextCentered(g, app.getString(110), app.screenWidth() >> 1, -25, 65);
        drawMenuItems(g, 143, 147, 65, scrollOffset);
    }

    public void drawLevelSelect(Graphics g) {
        fillBackground(g);
        drawTextCentered(g, app.getString(122), app.screenWidth() >> 1, 40, 65);
        drawMenuItems(g, 123, 137, 65, scrollOffset);
    }

    public void drawPlayerSelect(Graphics g) {
        fillBackground(g);
        drawTextCentered(g, app.getString(7), app.screenWidth() >> 1, 10, 65);
        if (flag14) {
            drawMenuItems(g, 17, 19, 65, scrollOffset);
        } else if (flag13) {
            drawMenuItems(g, 16, 19, 65, scrollOffset);
        } else {
            drawMenuItems(g, 17, 19, 65, scrollOffset);
        }
    }

    public void drawMenuBar(Graphics g) {
        fillBackground(g);
        drawMenuItems(g, 139, 140, 65, scrollOffset);
    }

    public void drawTransition(Graphics g) {
        clearScreen(g, 0);
        drawMenuItems(g, 1, 6, 65, scrollOffset);
    }

    /**
     * Starts a six-character field of '-' (blank) with the cursor at 0 and no letter pending
     * (holdTicks 20).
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
        int keyMask = ((BaseScreen) app).getKeyStates();

        // blinkCounter runs from 0 to 31 and wraps. drawNameInput blinks the cursor character on
        // its bit 2: 4 frames shown, 4 hidden.
        if (blinkCounter++ > 30) {
            blinkCounter = 0;
        }

        // Clear deletes at the cursor and appends '<' so the field keeps its length. On an empty
        // ('<') position the cursor first steps back, so the previous character is deleted.
        // Reaching position 0 also clears cursorBlink, which lets drawHint show its hint again.
        if (isClearPressed()) {
            if (inputText.charAt(cursorIndex) == '<') {
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                if (cursorIndex == 0) {
                    cursorBlink = false;
                }
            }

            inputText = inputText.deleteCharAt(cursorIndex);
            inputText.append("<");
            flushInput(6);
        } else if (isLeftPressed()) {
            // Left and right wrap around the ends of the field.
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
                // On the 20th idle frame the pending letter is accepted and the cursor moves on.
                // holdTicks then stays at 20, which means no letter is pending.
                if (cursorIndex < inputText.length() - 1) {
                    cursorIndex++;
                }
                lastKey = (byte) 0;
                repeatCount = 0;
            }
        } else {
            // This branch is reached only for key bits 18 to 25 (262144 up to 33554432); anything
            // else, including no key, counts as idle time. A letter key also records that
            // something was typed, which keeps drawHint quiet.
            cursorBlink = true;
            // Dividing by 65536 leaves bits 2 to 9, and the highest set bit becomes the key
            // number. After subtracting 2 it selects three letters each, starting from alphabet
            // index 1 ('A'). Bits 7 and 9 cycle through four letters, and from bit 8 on the
            // letters are one further along: bit 7 gives P-S (16 to 19), bit 8 gives T-V and bit 9
            // gives W-Z.
            int keyCode = keyMask / 65536;
            keyCode = highestBitIndex(keyCode);
            int charOffset = 0;

            // A different key commits a pending letter by moving the cursor on, then starts a
            // fresh cycle at the key's first letter.
            if (keyCode != lastKey) {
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
                if (keyCode != 7 && keyCode != 9) {
                    if (repeatCount > 2) {
                        repeatCount = 0;
                    }
                } else if (repeatCount > 3) {
                    repeatCount = 0;
                }
            }

            if (keyCode > 7) {
                charOffset = 1;
            }
            lastKey = (byte) keyCode;
            keyCode -= 2;
            // A typed letter replaces the character under the cursor. The cursor moves only on a
            // key change or after 20 idle frames.
            inputText.setCharAt(cursorIndex,
                    alphabet.charAt(keyCode * 3 + repeatCount + charOffset + 1));
            flushInput(8);
        }
    }

    /**
     * Stores the entered name in save slot i unless it is blank.
     */
    public void commitText(int i) {
        dashCount = 0;

        // '<' and '-' both count as blank and are turned into spaces in inputText itself.
        for (int j = 0; j < inputText.length(); j++) {
            if (inputText.charAt(j) == '<' || inputText.charAt(j) == '-') {
                dashCount++;
                inputText.setCharAt(j, ' ');
            }
        }

        // An all-blank name leaves the slot name unchanged, and dashCount still holds the blank
        // count.
        if (dashCount < inputText.length()) {
            saveNames[i] = inputText.toString();
            currentText = saveNames[i];
        }
    }

    /**
     * Returns the index of the highest set bit, or -1 for 0.
     */
    public int highestBitIndex(int i) {
        // Halves the search range at each step; 576 (bits 6 and 9) gives 9.
        int value = 0;
        if (i >= 0x10000) {
            i >>= 16;
            value += 16;
        }
        if (i >= 256) {
            i >>= 8;
            value += 8;
        }
        if (i >= 16) {
            i >>= 4;
            value += 4;
        }
        if (i >= 4) {
            i >>= 2;
            value += 2;
        }
        if (i >= 2) {
            value++;
        }
        return i == 0 ? -1 : value;
    }

    /**
     * Draws the name field as single characters 7 pixels apart from 19 pixels left of the centre,
     * followed by the frame and the instructions.
     */
    public void drawNameInput(Graphics g) {

        int yPos = 55, rusHack = 0;
        if (app.language.equals("el")
                || app.language.equals("ru")
                || app.language.equals("zh-hans")
                || app.language.equals("zh-hant")) {
            rusHack = 8;
        }

        for (int i = 0; i < inputText.length(); i++) {

            if (!app.language.equals("el")
                    && !app.language.equals("ru")
                    && !app.language.equals("zh-hans")
                    && !app.language.equals("zh-hant")) {

                if (i != cursorIndex) {
                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(i)).toString(), ((app.screenWidth() >> 1) - 19) + i * 7,
                            yPos, 65, 0);
                }

                // The cursor character is drawn only on frames where bit 2 of blinkCounter is
                // clear, and the other positions skip it, so it blinks.
                if ((blinkCounter & 4) == 0) {
                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(cursorIndex)).toString(),
                            ((app.screenWidth() >> 1) - 19) + cursorIndex * 7, yPos, 65, 0);
                }
            } else {
                // '<' is shown as '-' with the system font
                if (i != cursorIndex) {
                    if (inputText.charAt(i) == '<') {
                        inputText.setCharAt(i, '-');
                    }
                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(i)).toString(), ((app.screenWidth() >> 1) - 19) + i * 7,
                            yPos + rusHack, 65, 0);
                }

                if ((blinkCounter & 4) == 0) {
                    if (inputText.charAt(cursorIndex) == '<') {
                        inputText.setCharAt(cursorIndex, '-');
                    }

                    drawBitmapText(g, (new StringBuffer()).append(
                            inputText.charAt(cursorIndex)).toString(),
                            ((app.screenWidth() >> 1) - 19) + cursorIndex * 7, yPos + rusHack, 65, 0);
                }
                // Each position is switched back to '<' after drawing, so a '-' in the field also
                // ends up as '<'. commitText treats both as blank.
                if (inputText.charAt(i) == '-') {
                    inputText.setCharAt(i, '<');
                }
            }
        }

        if (screenState == 31) {
            menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, yPos + 3, 0);
        } else {
            menuCursor.drawFrame(g, 6, app.screenWidth() >> 1, yPos + 4, 0);
        }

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
        for (int k = 10; k >= 0; k--) {

            int xStart = 41;
            if (k % 2 != 0) {
                xStart = 52;
            }

            for (int ll = 0; ll < 7; ll++) {
                slotX[k][ll] = ll * 20 + xStart + ll * 2;
                slotY[k][ll] = k * 20 + 38 + k * 1;
            }
        }
    }

    /**
     * Sets the left and right soft-key labels for a layout code, and 13 clears both. When
     * prevState is set the keys are cleared first, so a code without a case leaves none; otherwise
     * it keeps the previous labels.
     */
    public void setCursorFor(int cusr) {
        if (prevState > -1) {
            clearCursor();
        }

        if (cusr == 13) {
            leftSoftKey = -1;
            rightSoftKey = -1;
        } else if (cusr == 0) {
            leftSoftKey = -1;
            rightSoftKey = 3;
        } else if (cusr == 1) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (cusr == 2) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (cusr == 3) {
            leftSoftKey = 0;
            rightSoftKey = 2;
        } else if (cusr == 4) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (cusr == 7) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (cusr == 5) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (cusr == 6) {
            leftSoftKey = -1;
            rightSoftKey = 1;
        } else if (cusr == 8) {
            leftSoftKey = 0;
            rightSoftKey = 2;
        } else if (cusr == 9) {
            leftSoftKey = 0;
            rightSoftKey = 1;
        } else if (cusr == 10) {
            leftSoftKey = 0;
            rightSoftKey = 2;
        } else if (cusr == 11) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (cusr == 12) {
            leftSoftKey = 0;
            rightSoftKey = 3;
        } else if (cusr == 14) {
            leftSoftKey = 0;
            rightSoftKey = 3;
        } else if (cusr == 15) {
            leftSoftKey = 0;
            rightSoftKey = -1;
        } else if (cusr == 16) {
            leftSoftKey = -1;
            rightSoftKey = 1;
        }

    }

    public void clearCursor() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    /**
     * Resets the key states after each handled key.
     */
    public void flushInput(int cusr) {
        ((BaseScreen) app).resetKeys();
    }

    public boolean isClearPressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 10);
    }

    public boolean isAction3Pressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 3);
    }

    public boolean isAction21Pressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 21);
    }

    public boolean isAction23Pressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 23);
    }

    public boolean isUpPressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 1);
    }

    public boolean isDownPressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 6);
    }

    public boolean isLeftPressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 2);
    }

    public boolean isRightPressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 5);
    }

    public boolean isAction27Pressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 27);
    }

    public boolean isAction29Pressed() {
        return ((BaseScreen) app).isKeyPressed((byte) 29);
    }

    public boolean isFirePressed() {
        // On screens 31 and 21 only key 8 confirms; elsewhere key 21 confirms too.
        if (screenState == 31 || screenState == 21) {
            return ((BaseScreen) app).isKeyPressed((byte) 8);
        } else {
            return (((BaseScreen) app).isKeyPressed((byte) 8) || ((BaseScreen) app).isKeyPressed((byte) 21));
        }
    }

    /**
     * Loads (flow 1) or saves (flow 0) the game state in the given record.
     */
    public void handleSave(byte flow, int player) {
        if (flow == 1) {
            // Reading and writing must use exactly the same field order. A new field has to go at
            // the same place in both branches, and a record written with another order is read
            // wrongly.
            BaseScreen.readBuffer = ((BaseScreen) app).loadRecord(player);
            BaseScreen.readPos = 0;

            // A missing record resets progress and the flags below; flag10, flag12, flag13 and
            // flag14 keep their values.
            if (BaseScreen.readBuffer == null) {
                // No data: reset progress
                app.resetProgress();
                app.level2 = 0;
                app.mode2 = 0;
                flag2 = false;
                flag3 = false;
                flag5 = false;
                flag7 = false;
                flag4 = false;
                flag6 = false;
                flag1 = false;
                flag8 = false;
                flag9 = false;
                flag11 = false;
            } else {
                app.mode = BaseScreen.readByte();
                app.level2 = BaseScreen.readInt();

                app.mode2 = BaseScreen.readInt();

                flag2 = BaseScreen.readBoolean();
                flag3 = BaseScreen.readBoolean();
                flag5 = BaseScreen.readBoolean();
                flag7 = BaseScreen.readBoolean();
                flag4 = BaseScreen.readBoolean();
                flag6 = BaseScreen.readBoolean();
                flag1 = BaseScreen.readBoolean();
                flag8 = BaseScreen.readBoolean();
                flag9 = BaseScreen.readBoolean();

                totalItems = BaseScreen.readInt();

                flag11 = BaseScreen.readBoolean();

                selectedSlot = BaseScreen.readInt();
                lastSlot = BaseScreen.readInt();
                for (int i = 0; i < 3; i++)
                    saveNames[i] = BaseScreen.readString();

                app.columnIndex = BaseScreen.readInt();

                // columns is read in its current shape, so its dimensions must equal those
                // used when the record was written.
                for (int z = 0; z < app.columns.length; z++) {
                    for (int y = 0; y < app.columns[z].length; y++) {
                        app.columns[z][y] = BaseScreen.readInt();
                    }
                }
                for (int i = 0; i < savedValues.length; i++) {
                    savedValues[i] = BaseScreen.readInt();

                }
                savedScroll = BaseScreen.readInt();
                stageNumber = BaseScreen.readInt();
                currentText = BaseScreen.readString();
                flag14 = BaseScreen.readBoolean();
            }
        } else if (flow == 0) {
            // flag10 is set on every save. drawPauseScreen then starts its menu one entry earlier.
            flag10 = true;

            // The record is built in a fixed 1024-byte buffer, which must hold the three slot
            // names, all of columns and currentText together.
            BaseScreen.writeBuffer = new byte[1024];
            BaseScreen.writePos = 0;

            BaseScreen.writeByte(app.mode);

            BaseScreen.writeInt(app.level2);

            BaseScreen.writeInt(app.mode2);

            BaseScreen.writeBoolean(flag2);
            BaseScreen.writeBoolean(flag3);
            BaseScreen.writeBoolean(flag5);
            BaseScreen.writeBoolean(flag7);
            BaseScreen.writeBoolean(flag4);
            BaseScreen.writeBoolean(flag6);
            BaseScreen.writeBoolean(flag1);
            BaseScreen.writeBoolean(flag8);
            BaseScreen.writeBoolean(flag9);

            BaseScreen.writeInt(totalItems);

            BaseScreen.writeBoolean(flag11);

            BaseScreen.writeInt(selectedSlot);
            BaseScreen.writeInt(lastSlot);
            for (int i = 0; i < 3; i++)
                BaseScreen.writeString(saveNames[i]);

            BaseScreen.writeInt(app.columnIndex);

            for (int z = 0; z < app.columns.length; z++) {
                for (int y = 0; y < app.columns[z].length; y++) {
                    BaseScreen.writeInt(app.columns[z][y]);
                }
            }
            for (int i = 0; i < savedValues.length; i++) {
                BaseScreen.writeInt(savedValues[i]);
            }
            BaseScreen.writeInt(savedScroll);
            BaseScreen.writeInt(stageNumber);
            BaseScreen.writeString(currentText);
            BaseScreen.writeBoolean(flag14);

            ((BaseScreen) app).saveRecord(player, BaseScreen.writeBuffer);
            // The buffer is dropped once the record has been handed to saveRecord.
            BaseScreen.writeBuffer = null;
        }
    }

    /**
     * Clears the progress and saves it in the selected slot.
     */
    public void resetGameData() {
        totalItems = 0;
        app.columnIndex = 0;
        flag13 = false;
        flag12 = false;
        savedScroll = 0;
        selectedLevel = 0;
        app.level2 = 0;
        flag2 = false;
        flag3 = false;
        flag5 = false;
        flag7 = false;
        flag4 = false;
        flag6 = false;
        flag1 = false;
        flag8 = false;
        flag9 = false;

        // Score, completion and result are cleared for every level.
        for (int z = 0; z < app.columns.length; z++) {
            app.columns[z][app.modeNone] = 0;
            app.columns[z][app.colDone] = 0;
            app.columns[z][app.colLevel] = 0;
        }

        for (int i = 0; i < savedValues.length; i++) {
            savedValues[i] = 0;
        }
        // The cleared state is written at once to the record of the selected slot.
        handleSave((byte) 0, GameConstants.TRACKS[selectedSlot]);
    }

    /**
     * The group above i, or n after group 0.
     */
    public int previousGroup(int n, int i) {
        return i > 0 ? i - 1 : n;
    }

    /**
     * The group below i, or 0 after group n.
     */
    public int nextGroup(int n, int i) {
        return i < n ? i + 1 : 0;
    }

    /**
     * A lost round ends: the stages reached are kept for the result screen.
     */
    public void endRound() {
        levelCount = stageNumber;
    }

    /**
     * Writes the progress to the record of the selected slot.
     */
    public void save() {
        handleSave((byte) 0, GameConstants.TRACKS[selectedSlot]);
    }

    /**
     * Loads the play screens' sheets and background that are not loaded yet: after a level's
     * resources were released, or after the challenge theme dropped its frame, panel and
     * background.
     */
    public void reloadLevel() {
        if (bubbleImages == null) {
            bubbleImages = ResourceLoader.loadSheet(5120);
            bubbleImages.setFrames(ResourceLoader.loadFrames(5121));
        }
        if (frameImage == null) {
            frameImage = ResourceLoader.loadSheet(6144);
            frameImage.setFrames(ResourceLoader.loadFrames(6145));
        }
        if (levelImage == null) {
            levelImage = ResourceLoader.loadSheet(7168);
            levelImage.setFrames(ResourceLoader.loadFrames(7169));
        }
        if (backgroundTiles == null) {
            backgroundTiles = ResourceLoader.loadImage(10240);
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
