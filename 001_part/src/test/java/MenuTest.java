import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// Jobs of the menus: main menu (5) with its top bar, "more" (20), pause (27), settings (14), help (18), credits (3),
// web link (42), cheat menu (19), exit (dialog 0); and the screen history they rest on. Each test ends on 5
// (the exit test ends the MIDlet, so it runs last).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static final List<String> links = new Vector<>();
    static volatile boolean ended;

    @BeforeClass
    public static void boot()
    {
        Emu.firstStart("qwe");
        // The platform as the MIDlet sees it: platformRequest and notifyDestroyed are recorded.
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                if (m.getName().equals("platformRequest")) return links.add((String) a[0]) && false;
                if (m.getName().equals("notifyDestroyed")) return (ended = true) ? null : null;
                return m.invoke(real, a);
            }));
    }

    static int screen() { return GameScreen.activeScreen; }

    static int num(String field) { return ((Number) Emu.call(GameScreen.class, field)).intValue(); }

    // Taps layout item and waits for screen s.
    static void go(int layout, int item, int s)
    {
        Emu.tap(layout, item);
        Emu.until("screen " + s, () -> screen() == s);
        Emu.sleep(300);
    }

    static void drag(int x, int y0, int y1)
    {
        Emu.display().pointerPressed(x, y0);
        for (int i = 1; i <= 4; i++) { Emu.sleep(60); Emu.display().pointerDragged(x, y0 + (y1 - y0) * i / 4); }
        Emu.sleep(60);
        Emu.display().pointerReleased(x, y1);
        Emu.sleep(200);
    }

    static boolean checked(int layout, int item)
    {
        ScreenBase.loadItem(layout, item);
        return ScreenBase.itemChecked;
    }

    // Queue pushes the screen left, back pops one entry; leaving the shop (41) by the top bar does not push it,
    // leaving the album (7) by the top bar also drops the entry under it.
    @Test
    public void a_history()
    {
        go(76, 9, 20);
        go(34, 4, 14);
        go(31, 16, 3);
        go(49, 4, 14);
        go(31, 3, 20);
        go(34, 2, 5);
        go(76, 7, 41);
        go(76, 9, 20);
        go(34, 2, 5);
        go(76, 9, 20);
        go(34, 6, 7);
        go(76, 9, 20);
        go(34, 2, 5);
    }

    // Every item of the main menu and its top bar opens its screen; Back (or No) returns to the menu.
    @Test
    public void b_mainMenu()
    {
        int[][] jobs = {{16, 0, 21, 25, 2}, {16, 1, 29, 4, 7}, {0, 1, 28, 50, 3}, {76, 2, 8, 17, 2}, {76, 7, 41, 42, 13},
            {76, 8, 43, 46, 3}, {76, 9, 20, 34, 2}};
        for (int[] j : jobs)
        {
            go(j[0], j[1], j[2]);
            go(j[3], j[4], 5);
        }
        Emu.tap(16, 3);
        Emu.until("bonus panel", () -> num("hubPanelGroup") == 5);
        Emu.tap(5, 3);
        Emu.until("main panel", () -> num("hubPanelGroup") == 16);
    }

    // Each {item, screen, back layout, back item} of `menu` opens its screen and Back returns to `self`; item 3 is
    // the support link, which reaches platformRequest.
    static void eachOpensAndReturns(int menu, int[][] jobs, int self)
    {
        for (int[] j : jobs)
        {
            go(menu, j[0], j[1]);
            go(j[2], j[3], self);
        }
        links.clear();
        Emu.tap(menu, 3);
        Emu.until("the link", () -> !links.isEmpty());
        assertEquals("[http://localhost/support]", links.toString());
    }

    // Every item of the "more" menu opens its screen and Back returns; the link reaches platformRequest.
    @Test
    public void c_moreMenu()
    {
        go(76, 9, 20);
        eachOpensAndReturns(34, new int[][] {{4, 14, 31, 3}, {5, 6, 68, 5}, {6, 7, 70, 4}, {7, 18, 78, 5}, {8, 28, 50, 3}}, 20);
        go(34, 2, 5);
    }

    // Sound effects, music, vibration and option 4 are applied at once and survive a restart.
    @Test
    public void d_settingsSurviveRestart() throws Exception
    {
        go(76, 9, 20);
        go(34, 4, 14);
        String expected = "";
        for (int i = 4; i <= 7; i++)
        {
            boolean was = checked(31, i);
            Emu.tap(31, i);
            assertEquals(!was, checked(31, i));
            expected += !was + " ";
        }
        assertEquals(checked(31, 4), Emu.call(GameScreen.class, "soundEnabled"));
        assertEquals(checked(31, 5), Emu.call(GameScreen.class, "musicEnabled"));
        assertEquals(checked(31, 6), Emu.call(GameScreen.class, "isFlagSet", 1));
        go(31, 3, 20);
        go(34, 2, 5);
        assertEquals(expected + checked(31, 4), Emu.restart(MenuTest.class));
    }

    public static String afterRestart()
    {
        Emu.load(5);
        go(76, 9, 20);
        go(34, 4, 14);
        String s = "";
        for (int i = 4; i <= 7; i++) s += checked(31, i) + " ";
        return s + Emu.call(GameScreen.class, "soundEnabled");
    }

    // Help: each tab shows its page and the text scrolls by dragging; credits scroll on their own and by drag.
    @Test
    public void e_helpAndCredits()
    {
        go(76, 9, 20);
        go(34, 7, 18);
        for (int tab = 2; tab >= 0; tab--)
        {
            Emu.tap(78, 2 + tab);
            assertEquals(tab, num("infoTabIndex"));
            int top = num("sliderCurrentValue");
            assertTrue("tab " + tab + " taller than its view", top < num("sliderMaxValue"));
            drag(150, 60, 120);
            assertTrue("tab " + tab, num("sliderCurrentValue") > top);
        }
        go(78, 5, 20);
        go(34, 4, 14);
        go(31, 16, 3);
        int y = num("scrollPosition");
        Emu.sleep(500);
        assertTrue("credits scroll on their own", num("scrollPosition") < y);
        y = num("scrollPosition");
        drag(160, 180, 60);
        assertTrue("credits dragged", num("scrollPosition") < y - 90);
        go(49, 4, 14);
        go(31, 3, 20);
        go(34, 2, 5);
    }

    // Settings, link: the question (dialog 10), then the link screen (42) opens the support URL, saves and
    // tells so (39), then goes on to the name entry (12).
    @Test
    public void f_webLink()
    {
        go(76, 9, 20);
        go(34, 4, 14);
        links.clear();
        go(31, 15, 28);
        go(50, 2, 42);
        Emu.until("message", () -> screen() == 39);
        assertEquals("[http://localhost/support]", links.toString());
        Emu.tap(26, 2);
        Emu.load(12);
        go(61, 6, 5);
    }

    // Pause menu at a table (27): settings, help, main menu? and exit? open and come back; Back returns to the table.
    @Test
    public void g_pauseMenu()
    {
        go(16, 0, 21);
        Emu.tap(25, 3);
        Emu.load(34);
        go(76, 9, 27);
        eachOpensAndReturns(35, new int[][] {{5, 14, 32, 3}, {6, 18, 78, 5}, {7, 28, 50, 3}, {8, 28, 50, 3}}, 27);
        go(35, 2, 34);
        go(76, 9, 27);
        go(35, 7, 28);
        Emu.tap(50, 2);
        Emu.load(5);
    }

    // Cheat menu: the secret sequence on settings items 25/26 (digits 1/2: 21221121) shows item 11, which opens 19;
    // its items do what the code says; "reset" wipes the save and goes to the name entry.
    @Test
    public void h_cheatMenu()
    {
        go(76, 9, 20);
        go(34, 4, 14);
        assertFalse(ScreenBase.isVisible(31, 11));
        for (char c : "21221121".toCharArray()) Emu.tap(31, c == '1' ? 25 : 26);
        assertTrue(ScreenBase.isVisible(31, 11));
        go(31, 11, 19);
        int chips = Emu.balance();
        Emu.tap(33, 7);
        assertEquals(chips + 50000, Emu.balance());
        Emu.tap(33, 6);
        for (int t = 0; t < 16; t++) assertNotEquals(0, Emu.call(GameScreen.class, "getCareerProgress", t / 4, t % 4));
        Emu.tap(33, 5);
        assertTrue(GameScreen.revealAllCards);
        GameScreen.revealAllCards = false;
        boolean fps = (Boolean) Emu.call(GameScreen.class, "fpsVisible");
        Emu.tap(33, 14);
        assertEquals(!fps, Emu.call(GameScreen.class, "fpsVisible"));
        Emu.tap(33, 14);
        Emu.tap(33, 3);
        Emu.tap(33, 4);
        assertEquals(0, num("cheatHandMode"));
        go(33, 2, 12);
        assertNull(Emu.call(GameScreen.class, "readString", 104));
        Emu.enterName("qwe");
        assertEquals("the wiped save starts online (store on): no welcome gift", 0, Emu.balance());
    }

    // Exit from the "more" menu asks (dialog 0); yes ends the MIDlet through notifyDestroyed.
    @Test
    public void z_exit()
    {
        go(76, 9, 20);
        go(34, 8, 28);
        assertFalse(ended);
        Emu.tap(50, 2);
        Emu.until("the MIDlet's end", () -> ended);
    }
}
