import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs at the table through the screens as the MIDlet joins them: quick game (21 -> 25 -> 34), career table
// (29 -> 33 -> 34), tournament rounds, rebuy (26), leaving (27, dialog 12), match summary and play again (50). The user only checks or folds
// unless a test needs him to risk his stack, so every test ends on the main menu 5 whatever cards fall.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest
{
    @BeforeClass
    public static void boot()
    {
        Emu.firstStart("qwe");
    }

    // A failed test leaves the table for the menu, so the next one starts from there.
    @After
    public void toMenu()
    {
        if (GameScreen.activeScreen == 34) leave(7, 5);
    }

    static int get(String name) { return (Integer) Emu.call(GameScreen.class, name); }
    static int state() { return get("gameState"); }
    static Player me() { return GameScreen.localPlayer; }
    static int number(String s) { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }

    static int tableChips()
    {
        int sum = 0;
        for (int i = 0; i < GameScreen.playerCount; i++) sum += GameScreen.players[i].chips + GameScreen.players[i].bet;
        return sum;
    }

    // Plays at 34 until `done` (3 minutes at most): the user goes all-in or checks/folds on his turns, popups are
    // closed, and a tap on an empty spot of the table cuts the bots' thinking and the pause between hands short.
    static void play(boolean allIn, BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 180000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out at " + GameScreen.activeScreen + "/" + state());
            if (GameScreen.activeScreen != 34) { Emu.sleep(100); continue; }
            if ((Boolean) Emu.call(GameScreen.class, "isItemEnabled", 73)) Emu.tap(73, 5);
            else if (state() == 2 && GameScreen.actingPlayer == me()) Emu.tap(11, allIn ? 3 : me().isCalled() ? 1 : 0);
            else { Emu.display().pointerPressed(5, 70); Emu.sleep(40); Emu.display().pointerReleased(5, 70); }
            Emu.sleep(60);
        }
    }

    // One hand to its end (state 8, or the match over: 9/10) from wherever the table is.
    static void hand(boolean allIn)
    {
        play(allIn, () -> state() != 8);
        play(allIn, () -> state() >= 8 || GameScreen.activeScreen != 34);
    }

    // Main menu -> quick game setup (21) -> start; returns the entry cost 21 shows.
    static int quickGame()
    {
        Emu.tap(1, 0);
        Emu.load(21);
        int cost = number(ScreenBase.getItemText(25, 22));
        Emu.tap(25, 3);
        Emu.load(34);
        return cost;
    }

    static void career(int table)
    {
        Emu.tap(1, 1);
        Emu.load(29);
        Emu.tap(4, table);
        Emu.load(33);
    }

    // Pause (76 item 9 -> 27), menu item `item` -> its dialog on 28, "yes" -> through the loader to `to`;
    // returns the user's chips when he left.
    static int leave(int item, int to)
    {
        play(false, () -> { if (GameScreen.activeScreen == 34) Emu.tap(76, 9); Emu.sleep(300); return GameScreen.activeScreen == 27; });
        Emu.sleep(500);
        Emu.tap(35, item);
        Emu.load(28);
        int chips = me().chips;
        Emu.tap(50, 2);
        Emu.load(to);
        return chips;
    }

    @Test
    public void a_quickGameHands()
    {
        int before = Emu.balance();
        assertEquals("entry cost shown on 21 is paid", before - quickGame(), Emu.balance());
        int seats = GameScreen.playerCount, stack = me().chips + me().bet;
        assertEquals(9, seats);
        for (int h = 0; h < 3; h++)
        {
            int start = me().chips + me().bet, sb = get("smallBlind");
            int blind = me() == GameScreen.bigBlindPlayer ? 2 * sb : me() == Emu.call(GameScreen.class, "smallBlindPlayer") ? sb : 0;
            hand(false);
            assertEquals("hand " + h + " ended", 8, state());
            assertEquals("chips at the table conserved", seats * stack, tableChips());
            boolean best = !me().folded, botsActed = false;
            for (int i = 0; i < GameScreen.playerCount; i++) // a busted bot leaves the table with 0 chips
            {
                Player p = GameScreen.players[i];
                botsActed |= !p.isLocal && (p.folded || p.chips != stack);
                best &= p.folded || p.getValue() <= me().getValue();
            }
            assertTrue("bots acted", botsActed);
            int delta = me().chips - start;
            if (me().folded) assertEquals("folding costs his blind only", -blind, delta);
            else assertTrue("chips " + delta + ", best hand " + best, delta >= (best ? 0 : -blind));
        }
        leave(7, 5);
    }

    @Test
    public void b_careerTableEntry()
    {
        career(8);
        int before = Emu.balance(), cost = number(ScreenBase.getItemText(28, 9)), stack = number(ScreenBase.getItemText(28, 11));
        Emu.tap(28, 3);
        Emu.load(34);
        assertEquals("buy-in paid", before - cost, Emu.balance());
        assertEquals(9, GameScreen.playerCount);
        for (int i = 0; i < 9; i++) assertEquals(stack, GameScreen.players[i].chips + GameScreen.players[i].bet);
        hand(false);
        assertEquals(8, state());
        assertEquals(9 * stack, tableChips());
        leave(4, 29);
        Emu.tap(4, 7);
        Emu.load(5);
    }

    @Test
    public void c_rebuyAtTheTable()
    {
        ((byte[]) Emu.call(GameScreen.class, "saveData"))[131 + 3] = 1; // set-up: venue 0 table 3 (rebuys) unlocked
        career(11);
        Emu.tap(28, 3);
        Emu.load(34);
        me().chips = 300; // set-up: a short stack
        Emu.sleep(500);
        Emu.tap(62, 0);
        Emu.load(26);
        int before = Emu.balance(), chips = me().chips;
        Emu.tap(15, 2);
        Emu.until("back at the table", () -> GameScreen.activeScreen != 26);
        int paid = before - Emu.balance();
        assertTrue("paid " + paid, paid > 0);
        assertEquals(chips + paid * get("chipsPerCredit"), me().chips);
        leave(4, 29);
        Emu.tap(4, 7);
        Emu.load(5);
    }

    @Test
    public void d_leaveReturnsTheChips()
    {
        int before = Emu.balance(), cost = quickGame();
        Emu.tap(76, 9);
        Emu.load(27);
        Emu.tap(35, 2); // back to the table
        Emu.load(34);
        assertEquals("table chips return to the balance", before - cost + leave(4, 5), Emu.balance());
    }

    @Test
    public void e_summaryAfterBust()
    {
        int before = Emu.balance(), cost = quickGame();
        me().setChips(1); // set-up: a short stack, all-in every hand until he busts
        play(true, () -> GameScreen.activeScreen == 50);
        Emu.sleep(500);
        assertEquals(10, state());
        ScreenBase.loadItem(84, 2);
        assertEquals("loss", 1067, ScreenBase.helpTextId);
        assertEquals("place", ScreenBase.getString(1091 + GameScreen.playerCount), ScreenBase.getItemText(84, 6));
        assertEquals("balance", before - cost, number(ScreenBase.getItemText(84, 12)));
        Emu.tap(84, 0);
        Emu.load(28);
        assertEquals("buy in again offered for the entry cost", cost, get("requiredAmount"));
        Emu.tap(50, 2); // play again
        Emu.load(34);
        assertEquals("charged again", before - 2 * cost, Emu.balance());
        assertEquals(9, GameScreen.playerCount);
        leave(4, 5);
    }

    // Career table 2 is a tournament in rounds (reseatRoundsLeft, 3 in the shipped data): between hands, with four or fewer
    // seats and more than one round left, new opponents are seated and a round is used up. Over two rounds more than
    // 9 players are out, and the table goes on.
    @Test
    public void f_tournamentSeatsNewOpponents()
    {
        ((byte[]) Emu.call(GameScreen.class, "saveData"))[131 + 2] = 1; // set-up: venue 0 table 2 unlocked
        career(10);
        Emu.tap(28, 3);
        Emu.load(34);
        for (int round = 3; round > 1; round--)
        {
            int left = round;
            assertEquals(left, get("reseatRoundsLeft"));
            play(false, () -> state() == 2 && GameScreen.actingPlayer == me());
            Emu.hold(true); // set-up: all bots but one have lost their stacks and fold, so the hand's end removes them
            for (int i = 0, kept = 0; i < GameScreen.playerCount; i++)
                if (!GameScreen.players[i].isLocal && kept++ > 0) { GameScreen.players[i].chips = 0; GameScreen.players[i].fold(); }
            Emu.hold(false);
            hand(false);
            assertEquals(8, state());
            assertEquals(2, GameScreen.playerCount);
            Emu.set("boardDrawSuit", 0); // set-up: the last board's suit (clubs) has no say in the rounds
            play(false, () -> state() != 8);
            Emu.until("message 1073", () -> GameScreen.activeScreen == 39);
            String message = (String) Emu.call(GameScreen.class, "panelText");
            assertTrue(message, message.startsWith("#1073 "));
            Emu.sleep(300);
            Emu.tap(26, 2);
            play(false, () -> get("reseatRoundsLeft") < left);
            assertTrue("seats " + GameScreen.playerCount, GameScreen.playerCount >= 5);
        }
        leave(4, 29);
        Emu.tap(4, 7);
        Emu.load(5);
    }
}
