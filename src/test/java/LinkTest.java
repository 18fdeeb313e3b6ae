/*
 * Drives the running game through the Phone and MenuTest helpers and checks screens by their state
 * numbers. The first test swaps the emulator for a proxy that records each platformRequest URL and
 * passes every call on. It puts the real emulator back in a finally block, so later tests see it
 * even when an assertion fails. The tests run in name order, so the second picks up Phone.game on
 * state 1, where the first left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The links of /lang, resolved through the jad, opened from their screens; the demo limits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {

    @Test
    public void a_linksComeFromTheJadAndOpenFromTheirScreen() throws Exception {
        GameBoard game = Phone.toMenu();
        assertEquals("http://localhost/", game.portalUrl);
        assertEquals("http://localhost/share?&url=http%3a%2f%2flocalhost%2f", game.partnerUrl);
        final List<String> opened = new ArrayList<String>();
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // A dynamic proxy over the MicroEmulator interface exposes the URL that openLink requests,
        // while invoke still forwards each call to the saved emulator, so the request itself still
        // happens.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest"))
                            opened.add((String) args[0]);
                        return method.invoke(phone, args);
                    }
                }));
        try {
            MenuTest.open(3);
            assertEquals(45, Phone.state());
            Phone.press(Phone.FIRE);
            assertEquals("[http://localhost/]", opened.toString());
        } finally {
            MIDletBridge.setMicroEmulator(phone);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void b_aDemoStopsAtLevelFiveAndShowsItsLink() throws Exception {
        GameBoard game = Phone.game;
        // What a demo /lang gives: its message and its link.
        game.demoMessage = "Buy the full game";
        game.demoUrl = "http://localhost/buy";
        game.board.updateState();
        MenuTest.open(2);
        assertEquals(47, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        game.board.screenState = 12;
        game.mode = 0;
        game.classicLevel = 4;
        Phone.press(Phone.FIRE);
        assertEquals(47, Phone.state());
        assertEquals(5, game.classicLevel);
        // Finishing from state 12 again leaves the level at 5 and stays on state 47, so the demo
        // limit stops play here instead of moving on to level 6.
        game.board.screenState = 12;
        Phone.press(Phone.FIRE);
        assertEquals(5, game.classicLevel);
        assertTrue(game.board.screenState == 47);
    }
}
