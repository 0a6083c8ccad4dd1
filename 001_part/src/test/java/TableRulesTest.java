import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Rules the hold'em table (34) rests on, run through GameScreen's own steps on the seats of a real quick-game
// table: pots and side pots (collectBetsIntoPots, settlePots), bot choices (state 2), dealer and blinds (settlePots,
// state 0). The frame loop is held still after the boot, so the steps run only when a test calls them.
public class TableRulesTest
{
    static Player[] seats;

    @BeforeClass
    public static void boot() throws Exception
    {
        Emu.firstStart("qwe");
        Emu.tap(1, 0);
        Emu.load(21);
        Emu.tap(25, 3);
        Emu.load(34);
        Emu.until("first turn", () -> (Integer) Emu.call(GameScreen.class, "gameState") == 2);
        Emu.hold(true);
        seats = GameScreen.players.clone(); // the user in seat 0, then 8 bots
    }

    static Object run(String name, Object... args) { return Emu.call(GameScreen.class, name, args); }

    static int sb() { return (Integer) run("smallBlind"); }

    // A new hand on the first seats (the user first) with these stacks; dealer last seat, blinds seats 0 and 1.
    static void table(int... stacks)
    {
        GameScreen.playerCount = stacks.length;
        for (int i = 0; i < stacks.length; i++)
        {
            GameScreen.players[i] = seats[i];
            seats[i].resetHand();
            seats[i].setChips(stacks[i]);
        }
        Emu.set("eliminatedCount", 0);
        Emu.set("eliminatedNameCount", 0);
        Emu.set("potIndex", 0);
        java.util.Arrays.fill((int[]) run("potAmounts"), 0);
        GameScreen.betToMatch = GameScreen.streetRaiseCount = GameScreen.streetCallCount = 0;
        GameScreen.minRaiseAmount = 2 * sb();
        Emu.set("dealer", seats[stacks.length - 1]);
        Emu.set("smallBlindPlayer", seats[0]);
        GameScreen.bigBlindPlayer = seats[1];
        GameScreen.fastForward = true; // a bot acts at once (as after a key), no sounds
    }

    static byte card(String c) { return (byte) ("cdhs".indexOf(c.charAt(1)) << 4 | "23456789TJQKA".indexOf(c.charAt(0))); }

    // Hole cards per seat ("7c 7d"), then the board as state 5 lays it, then hand values as after each street.
    static void cards(String board, String... holes)
    {
        for (int i = 0; i < holes.length; i++)
            for (String c : holes[i].split(" ")) seats[i].addHoleCard(card(c));
        run("resetTable");
        for (String c : board.split(" ")) run("dealBoardCard", (int) card(c));
        run("analyzeHand", run("boardCardObjects"), GameScreen.getMaxCards());
        for (int i = 0; i < holes.length; i++) run("evaluateHand", seats[i]);
    }

    // The bot's turn: state 3 prepares it (evaluateHand), state 2 decides and carries it out.
    static void botTurn(Player p)
    {
        GameScreen.actingPlayer = p;
        p.evaluateHand();
        run("runGameState", 2);
    }

    static void settle()
    {
        run("collectBetsIntoPots");
        run("settlePots");
    }

    @Test
    public void sidePotGoesToBestOtherHandMainPotCapped()
    {
        table(100, 300, 300);
        cards("Ac Kd 7h 4s 2c", "Ah Ad", "Qh Qs", "Kh Ks");
        seats[0].setRaise(); // short all-in 100
        seats[1].setRaise(); // all-in 300
        seats[2].call();     // calls 300
        settle();
        assertEquals("main pot 3 x 100 to the best hand", 300, seats[0].chips);
        assertEquals("side pot to the best of the others", 400, seats[2].chips);
        assertEquals(0, seats[1].chips);
    }

    @Test
    public void fullHouseWithTheHigherTripleWins()
    {
        table(500, 500);
        cards("5c 5d Ah 2c 9s", "5h Ad", "9c 9d");
        seats[0].setRaise();
        seats[1].call();
        settle();
        assertEquals("nines full of fives beat fives full of aces", 1000, seats[1].chips);
    }

    @Test
    public void splitPotDividesEvenlyAndKeepsOddChip()
    {
        table(500, 500, 500);
        cards("5h 6d 7c 8s 9h", "2c 3d", "2d 3c", "Ah Kh");
        seats[2].payBet(sb());
        seats[0].payBet(2 * sb());
        seats[1].call();
        seats[2].fold();
        seats[0].call();
        settle(); // pot 5 x SB, two equal straights
        assertTrue(seats[0].chips + " " + seats[1].chips, Math.abs(seats[0].chips - seats[1].chips) <= 1);
        assertEquals("chips conserved", 1500, seats[0].chips + seats[1].chips + seats[2].chips);
    }

    @Test
    public void botWithVeryStrongHandNeverFoldsAndStaysWithinChips()
    {
        for (int trial = 0; trial < 25; trial++)
        {
            table(500, 500, 500);
            cards("7h 7s Kd", "Ah Qc", "7c 7d", "2c 3d");
            seats[0].targetBet = 50;
            seats[0].settleBet(); // the user bets on the flop
            Player bot = seats[1];
            botTurn(bot);
            assertFalse("quads fold", bot.folded);
            assertTrue("bet " + bot.bet + " to match " + GameScreen.betToMatch, bot.bet == GameScreen.betToMatch || bot.finished && bot.chips == 0);
            assertEquals(500, bot.chips + bot.bet);
        }
    }

    static final String BOARD = "Ah Kd 9c 7s 5h";

    // The user bets 100 on the river, more than the bot in seat 1 has; the bot's turn.
    static Player riverBetOnShortStack()
    {
        GameScreen.betToMatch = 0;
        seats[0].targetBet = 100;
        seats[0].settleBet();
        botTurn(seats[1]);
        return seats[1];
    }

    @Test
    public void shortStackFacingBetFoldsUnlessPotCommitted()
    {
        table(500, 8, 500);
        cards(BOARD, "Qh Qc", "2c 3d", "Jc Td");
        Player bot = riverBetOnShortStack();
        assertTrue("nothing in, weak hand: folds", bot.folded && bot.chips == 8);
        table(500, 18, 500);
        cards(BOARD, "Qh Qc", "2c 3d", "Jc Td");
        seats[0].payBet(sb());
        seats[1].payBet(2 * sb()); // the bot's big blind leaves it 8
        seats[2].call();
        seats[0].call();
        run("collectBetsIntoPots");
        bot = riverBetOnShortStack();
        assertFalse("a short stack with chips in folds", bot.folded);
        assertTrue("all-in", bot.finished && bot.chips == 0);
        assertEquals("no more than its chips", 8, bot.bet);
    }

    @Test
    public void dealerAndBlindsMoveOnPastBrokeSeats()
    {
        table(500, 500, 500, 500);
        Emu.set("dealer", seats[0]); // dealer seat 0, blinds seats 1 and 2
        Emu.set("smallBlindPlayer", seats[1]);
        GameScreen.bigBlindPlayer = seats[2];
        seats[1].setChips(0); // seat 1 lost everything in this hand
        seats[1].folded = true;
        run("settlePots");
        assertEquals("broke seat leaves the table", 3, GameScreen.playerCount);
        run("runGameState", 0); // next hand: deal, blinds
        assertSame("dealer", seats[2], run("dealer"));
        int sb = sb();
        int[] bets = {2 * sb, 0, 0, sb};
        for (int i : new int[] {0, 2, 3})
        {
            assertEquals("blind of seat " + i, bets[i], seats[i].bet);
            assertEquals(500, seats[i].chips + seats[i].bet);
        }
        // heads-up: seat 3 goes broke too; the dealer (seat 0) posts the small blind
        for (int i : new int[] {0, 2, 3}) seats[i].resetHand();
        seats[3].setChips(0);
        seats[3].folded = true;
        run("settlePots");
        run("runGameState", 0);
        sb = sb();
        assertSame("dealer", seats[0], run("dealer"));
        assertEquals(sb, seats[0].bet);
        assertEquals(2 * sb, seats[2].bet);
    }
}
