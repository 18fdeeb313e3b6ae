/*
 * Drives the main menu of the headless phone with Phone.press and checks the game's screenState
 * and scrollOffset after each key. The tests run in name order on the one shared GameBoard, and
 * each begins at the main menu through Phone.toMenu, which passes the splash and logo only while
 * the phone is still on the splash (state 11). The open and back helpers go to an entry, fire it,
 * and leave by the right soft key. back requires the main menu (state 1) to return, so it suits
 * only screens that leave straight to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, options, language list and help pages, each test starting on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** Moves the main-menu cursor to entry n, pressing down, and opens it. */
    static void open(int entry) throws Exception {
        GameBoard game = Phone.toMenu();
        // At most eight DOWN presses, so an entry the cursor skips, such as 2, fails the assertion
        // below instead of looping for ever.
        for (int i = 0; i < 8 && game.board.scrollOffset != entry; i++)
            Phone.press(Phone.DOWN);
        assertEquals(entry, game.board.scrollOffset);
        Phone.press(Phone.FIRE);
    }

    static void back() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void a_menuSkipsTheAbsentLinkAndOpensEachEntry() throws Exception {
        GameBoard game = Phone.toMenu();
        // Each reading is taken before its press, so six readings show five moves: 0, 1, 3, 4, 5
        // and the wrap back to 0. The last press leaves the cursor on 1.
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            seen[i] = game.board.scrollOffset;
            Phone.press(Phone.DOWN);
        }
        // The demo link (entry 2) is absent, the portal link (3) comes from game.jad.
        assertEquals("[0, 1, 3, 4, 5, 0]", java.util.Arrays.toString(seen));
        // From 1, two UP presses go to 0 and wrap to 5; two more reach 4 and then 3.
        Phone.press(Phone.UP, 2);
        assertEquals(5, game.board.scrollOffset);
        Phone.press(Phone.UP, 2);
        assertEquals(3, game.board.scrollOffset);
        int[][] screens = {{1, 26}, {3, 45}, {4, 4}, {5, 7}};
        for (int i = 0; i < screens.length; i++) {
            open(screens[i][0]);
            assertEquals(screens[i][1], Phone.state());
            back();
            // Leaving a screen puts the cursor back on the entry that opened it.
            assertEquals(screens[i][0], game.board.scrollOffset);
        }
    }

    @Test
    public void b_optionsToggleTheSound() throws Exception {
        GameBoard game = Phone.toMenu();
        boolean sound = game.soundOn;
        open(4);
        // On the screen that entry 4 opens, FIRE flips soundOn and a second FIRE flips it back,
        // leaving the setting as the test found it.
        Phone.press(Phone.FIRE);
        assertEquals(!sound, game.soundOn);
        Phone.press(Phone.FIRE);
        assertEquals(sound, game.soundOn);
        back();
    }

    @Test
    public void c_languageListLoadsTheChosenLanguage() throws Exception {
        GameBoard game = Phone.toMenu();
        open(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(46, Phone.state());
        assertEquals(1, game.languageCount);
        assertEquals("en", game.languageCodes[0]);
        // With seven languages the six-row window follows the selection both ways round.
        String[] names = game.languageCodes;
        game.languageCodes = new String[] {"en", "de", "fr", "it", "es", "pl", "pt"};
        game.languageCount = 7;
        for (int i = 0; i < 14; i++) {
            // Seven UP presses, then seven DOWN. row is the selection's place inside the window
            // and must stay between 0 and 5.
            Phone.press(i < 7 ? Phone.UP : Phone.DOWN);
            int row = game.board.scrollOffset - game.board.languageOffset;
            assertTrue(row >= 0 && row < 6);
        }
        game.languageCodes = names;
        game.languageCount = 1;
        // Clearing this string first makes the check below prove that FIRE reloaded the strings.
        game.strings[32] = null;
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        assertEquals("en", game.language);
        assertEquals("How to play", game.strings[32]);
        for (int i = 0; i < 3; i++)
            assertNotNull(game.fontImages[i]);
        back();
    }

    @Test
    public void d_helpPagesOpenAndScroll() throws Exception {
        GameBoard game = Phone.toMenu();
        int[] pages = {43, 5, 6};
        for (int entry = 0; entry < 3; entry++) {
            open(1);
            assertEquals(26, Phone.state());
            Phone.press(Phone.DOWN, entry);
            Phone.press(Phone.FIRE);
            assertEquals(pages[entry], Phone.state());
            Phone.press(Phone.DOWN);
            int scrolled = game.board.scrollOffset;
            assertTrue(scrolled > 0);
            Phone.press(Phone.UP);
            assertTrue(game.board.scrollOffset < scrolled);
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(26, Phone.state());
            // The first right soft key returns to the help list with the cursor on the row just
            // read; the second goes back to the main menu.
            assertEquals(entry, game.board.scrollOffset);
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(1, Phone.state());
        }
    }
}
