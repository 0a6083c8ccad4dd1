import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job "play hold'em against bots" through the screens as the MIDlet joins them: quick game (21 -> 25 -> 34),
// career table (29 -> 33 -> 34), rebuy (26), leaving (27, dialog 12), match summary (50). Each test ends on 5.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest
{
    @BeforeClass
    public static void boot()
    {
        Emu.firstStart("qwe");
    }

    static Object get(String name)
    {
        try { Field f = GameScreen.class.getDeclaredField(name); f.setAccessible(true); return f.get(null); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    static int state() { return (Integer) get("scrollX"); }

    static boolean enabled(int layout)
    {
        try { Method m = GameScreen.class.getDeclaredMethod("isItemEnabled", int.class); m.setAccessible(true); return (Boolean) m.invoke(null, layout); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    static boolean popup() { return enabled(73); }

    static int balance()
    {
        try { Method m = GameScreen.class.getDeclaredMethod("readInt", int.class); m.setAccessible(true); return (Integer) m.invoke(null, 218); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    static int tableChips()
    {
        int sum = 0;
        for (int i = 0; i < GameScreen.widgetCount; i++) sum += GameScreen.widgets[i].chips + GameScreen.widgets[i].bet;
        return sum;
    }

    // Through the loader (4): waits for it, taps to go on, waits for the screen.
    static void load(int screen)
    {
        Emu.until("loading (at " + GameScreen.selectedIndex + ")", () -> GameScreen.selectedIndex == 4 || GameScreen.selectedIndex == screen);
        Emu.sleep(800);
        Emu.until("screen " + screen, () -> { if (GameScreen.selectedIndex == 4) Emu.tap(0, 0); return GameScreen.selectedIndex == screen; });
        Emu.sleep(600);
    }

    // Waits up to 2 minutes while the user plays `move` (layout 11 item) on his turns and OKs popups between hands.
    static void play(int move, String what, java.util.function.BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " at " + GameScreen.selectedIndex + "/" + state() + " " + (GameScreen.draggedWidget == GameScreen.focusedWidget) );
            if (GameScreen.selectedIndex != 34) { Emu.sleep(100); continue; }
            if (popup() || state() == 8) Emu.tap(73, 5);
            else if (state() == 2 && GameScreen.draggedWidget == GameScreen.focusedWidget)
            {
                ScreenBase.loadItem(11, move);
                Emu.tap(11, ScreenBase.itemEnabled ? move : 3); // a short stack can only go all-in
            }
            Emu.sleep(100);
        }
    }

    static void playHand(int move)
    {
        play(move, "end of hand", () -> state() == 8);
    }

    // Leaves through the pause menu (27) and dialog 12; returns the user's chips at the table when he left.
    static int leaveTable(int to)
    {
        play(0, "pause menu", () -> { if (GameScreen.selectedIndex == 34) Emu.tap(76, 9); Emu.sleep(500); return GameScreen.selectedIndex == 27; });
        Emu.sleep(600);
        Emu.tap(35, 4);
        Emu.until("leave dialog", () -> GameScreen.selectedIndex == 28);
        Emu.sleep(600);
        int chips = GameScreen.focusedWidget.chips;
        Emu.tap(50, 2);
        load(to);
        return chips;
    }
    @Test
    public void a_quickGameHandsToShowdownThenLeave()
    {
        int before = balance();
        Emu.tap(1, 0);
        Emu.until("quick game", () -> GameScreen.selectedIndex == 21);
        Emu.sleep(600);
        Emu.tap(25, 3);
        load(34);
        assertEquals("entry cost paid", before - 500, balance());
        assertEquals(9, GameScreen.widgetCount);
        for (int hand = 0; hand < 2; hand++)
        {
            playHand(hand); // calls the first hand, folds the second
            assertEquals("pots paid out in full", 9 * 500, tableChips());
            boolean botsActed = false;
            for (int i = 0; i < 9; i++) botsActed |= !GameScreen.widgets[i].isLocal && (GameScreen.widgets[i].folded || GameScreen.widgets[i].chips != 500);
            assertTrue(botsActed);
            play(1, "next hand", () -> state() != 8);
        }
        int mine = leaveTable(5);
        assertEquals("chips at the table return to the balance", before - 500 + mine, balance());
    }

    @Test
    public void b_careerTableEntry()
    {
        Emu.tap(1, 1);
        load(29);
        Emu.tap(4, 8);
        Emu.until("table info", () -> GameScreen.selectedIndex == 33);
        Emu.sleep(600);
        int before = balance();
        Emu.tap(28, 3);
        load(34);
        assertEquals("buy-in paid", before - 100, balance());
        assertEquals(9, GameScreen.widgetCount);
        assertEquals(1000, GameScreen.focusedWidget.chips + GameScreen.focusedWidget.bet);
        playHand(0);
        assertEquals(9 * 1000, tableChips());
        leaveTable(29);
        Emu.tap(4, 7);
        load(5);
    }

    @Test
    public void c_rebuyAtTheTable()
    {
        ((byte[]) get("boardBytes"))[131 + 3] = 1; // set-up: venue 0 table 3 (rebuys) unlocked
        Emu.tap(1, 1);
        load(29);
        Emu.tap(4, 11);
        Emu.until("table info", () -> GameScreen.selectedIndex == 33);
        Emu.sleep(600);
        Emu.tap(28, 3);
        load(34);
        GameScreen.focusedWidget.chips = 300; // set-up: a short stack
        Emu.sleep(500);
        int before = balance();
        Emu.tap(62, 0);
        Emu.until("rebuy", () -> GameScreen.selectedIndex == 26);
        Emu.sleep(300);
        Emu.tap(15, 2);
        Emu.until("back at the table", () -> GameScreen.selectedIndex == 34);
        int paid = before - balance();
        assertTrue("paid " + paid, paid > 0);
        assertEquals(300 + paid * (Integer) get("bonusValue"), GameScreen.focusedWidget.chips);
        leaveTable(29);
        Emu.tap(4, 7);
        load(5);
    }

}
