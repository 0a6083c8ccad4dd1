import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Prize wheel (46) from the main menu's bonus panel (layout 5): the daily free spin, a paid spin, and the weighted pick.
public class WheelTest
{
    @BeforeClass
    public static void start()
    {
        Emu.firstStart("qwe");
        Emu.tap(1, 3);
        Emu.sleep(800);
    }

    static Object gs(String name, Object... args)
    {
        return Emu.call(GameScreen.class, name, args);
    }

    static int stickers()
    {
        int n = 0;
        for (int i = 0; i < 16; i++) n += (Integer) gs("readUnsignedShort", 174 + 2 * i);
        return n;
    }

    // Spins from the panel button, waits for the result dialog and checks the prize reached the balance
    // (a sticker cell adds a sticker instead); "menu" goes back to 5. Returns the amount charged.
    static int spin(int button)
    {
        int before = Emu.balance(), count = stickers();
        Emu.tap(5, button);
        Emu.until("wheel", () -> GameScreen.activeScreen == 46);
        Emu.sleep(1000);
        Emu.tap(59, 7);
        Emu.sleep(200);
        int charged = before - Emu.balance();
        Emu.until("result", () -> GameScreen.activeScreen == 28);
        Emu.sleep(300);
        int cell = ((int[][]) gs("activeWheelTable"))[0][(Integer) gs("wheelCell")];
        if (cell == -3) assertEquals(count + 1, stickers());
        else assertEquals(before - charged + (Integer) gs("wonCoinAmount"), Emu.balance());
        if (cell > 0) assertEquals(cell, (int) (Integer) gs("wonCoinAmount"));
        Emu.tap(51, 4);
        Emu.until("main menu", () -> GameScreen.activeScreen == 5);
        Emu.sleep(800);
        return charged;
    }

    @Test
    public void freeSpinOncePerDay()
    {
        gs("setSaveTime", System.currentTimeMillis() - 2 * 86400000L);
        Emu.sleep(800);
        assertEquals(0, spin(0));
        Emu.tap(5, 0);
        Emu.sleep(800);
        assertEquals(5, GameScreen.activeScreen);
    }

    @Test
    public void paidSpinIsCharged()
    {
        assertEquals(500, spin(1));
    }

    // Cell i of a table of cumulative bounds is picked with the width from the previous non-zero bound; a zero is a gap.
    @Test
    public void outcomeFollowsTheWeights()
    {
        byte[][] free = (byte[][]) gs("freeModeOdds");
        boolean sound = (Boolean) gs("soundEnabled");
        Emu.set("soundEnabled", false);
        check(1, 0, toInt((byte[]) gs("modeTwoOdds")), 100);
        check(3, 0, (int[]) gs("cumulativeWeights"), 10000);
        for (int level = 1; level <= 5; level++) check(1, level, toInt(free[level - 1]), 100);
        Emu.set("soundEnabled", sound);
        Emu.set("wheelRoundActive", false);
        Emu.set("spinBudget", 0);
        Emu.set("wheelMode", 1);
    }

    static int[] toInt(byte[] b)
    {
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[i];
        return r;
    }

    static void check(int mode, int level, int[] bounds, int scale)
    {
        Emu.set("wheelMode", mode == 1 && level == 0 ? 2 : mode);
        Emu.set("freeWheelLevel", level);
        int n = 10000, prev = -1;
        int[] hits = new int[bounds.length];
        for (int i = 0; i < n; i++)
        {
            gs("pickRandomOutcome");
            hits[(Integer) gs("wheelStopCell")]++;
        }
        for (int i = 0; i < bounds.length; i++)
        {
            if (bounds[i] == 0)
            {
                assertEquals("gap " + i, 0, hits[i]);
                continue;
            }
            double want = (bounds[i] - prev) / (double) scale;
            assertTrue("cell " + i + " " + hits[i] + "/" + n + " want " + want, Math.abs(hits[i] / (double) n - want) < 0.025);
            prev = bounds[i];
        }
    }
}
