import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

// Name keyboard, welcome gift and top-up, profile (8), avatars (10), achievements (6) and sticker album (7), by taps.
public class ProfileTest
{
	static int gift;

	@BeforeClass
	public static void boot() throws Exception
	{
		Emu.firstStart("qwe");
		gift = Emu.balance();
	}

	static byte[] save() throws Exception
	{
		return (byte[]) Emu.call(GameScreen.class, "saveData");
	}

	static void tap(int layout, int item)
	{
		Emu.tap(layout, item);
		Emu.sleep(300);
	}

	static void at(int screen)
	{
		Emu.until("screen " + screen + " (on " + GameScreen.activeScreen + ")", () -> GameScreen.activeScreen == screen);
		Emu.sleep(300);
	}

	// The player taps a list cell at x, y twice (select, then confirm).
	static void tapTwice(int x, int y)
	{
		for (int i = 0; i < 2; i++) {
			Emu.display().pointerPressed(x, y);
			Emu.sleep(120);
			Emu.display().pointerReleased(x, y);
			Emu.sleep(400);
		}
	}

	@Test
	public void nameChangedFromProfile() throws Exception
	{
		tap(76, 2);
		at(8);
		assertEquals("qwe", ScreenBase.getItemText(17, 41));
		tap(17, 3);
		assertEquals("the keyboard opens holding the name", "qwe", Emu.call(GameScreen.class, "editedText"));
		tap(56, 72);
		tap(56, 70);
		tap(56, 14);
		tap(56, 14);
		tap(56, 71);
		tap(56, 4);
		tap(56, 74);
		assertEquals("backspace, one shifted key, ?123", "qwAa1", ScreenBase.getItemText(17, 41));
		assertEquals(5, save()[104]);
		assertEquals("qwAa1", new String(save(), 105, 5));
		// fewer than 3 characters: message 2557, then the keyboard again with the typed text; delete leaves it
		tap(17, 3);
		for (int i = 0; i < 4; i++) tap(56, 72);
		tap(56, 74);
		at(39);
		tap(26, 2);
		at(8);
		assertEquals("q", Emu.call(GameScreen.class, "editedText"));
		tap(56, 77);
		assertEquals("qwAa1", new String(save(), 105, save()[104]));
		tap(17, 2);
		at(5);
	}

	@Test
	public void welcomeGiftThenTopUpWhenBroke() throws Exception
	{
		assertEquals("welcome gift on the first start", 5000, gift);
		int before = Emu.balance();
		// the free top-up is offered only while no store is available: the store's test mode is turned off here
		Emu.set("billingReachable", false);
		Emu.call(GameScreen.class, "putInt", 218, 40);
		at(40);
		tap(77, 2);
		at(5);
		assertEquals(125, Emu.balance());
		Emu.call(GameScreen.class, "putInt", 218, before);
		Emu.set("billingReachable", true);
	}

	// Avatar 1's cell (second row) lies over the main menu's first button (16/0), which 10 must not keep live.
	@Test
	public void avatarBoughtThenOwnOneChosen() throws Exception
	{
		int[] costs = (int[]) Emu.call(GameScreen.class, "sec6Prices");
		int before = Emu.balance();
		tap(76, 2);
		at(8);
		tap(17, 30);
		at(10);
		tapTwice(24 + 68, 20 + 33 + 16);
		at(28);
		tap(50, 2);
		at(10);
		assertEquals("avatar 1 bought", before - costs[0], Emu.balance());
		assertEquals(1, save()[103]);
		tapTwice(24 + 68, 20 + 16);
		at(8);
		assertEquals("own avatar 0 chosen, back on the profile", 0, save()[103]);
		tap(17, 30);
		at(10);
		tapTwice(24 + 68, 20 + 33 + 16);
		at(8);
		assertEquals(1, save()[103]);
		assertEquals(before - costs[0], Emu.balance());
		tap(17, 2);
		at(5);
	}

	@Test
	public void achievementsShowUnlockedCells() throws Exception
	{
		Emu.call(GameScreen.class, "unlockAchievementsUpTo", 2500, Emu.call(GameScreen.class, "coinAchievements"));
		tap(76, 9);
		at(20);
		tap(34, 5);
		at(6);
		// cells 44 and 45 (row 5, columns 4 and 5) are done, 46 is not
		assertEquals(0, cellColumn(4)[5]);
		assertEquals(0, cellColumn(5)[5]);
		assertEquals(1, cellColumn(6)[5]);
		tap(68, 5);
		at(20);
		tap(34, 2);
		at(5);
	}

	@SuppressWarnings("unchecked")
	static int[] cellColumn(int cellItem) throws Exception
	{
		for (Object[] b : (Vector<Object[]>) Emu.call(ScreenBase.class, "listColumns")) {
			if ((Integer) b[0] == cellItem && (Integer) b[1] == 8) return (int[]) b[2];
		}
		throw new AssertionError("no column " + cellItem);
	}

	@Test
	public void albumBuysStickersAndClaimsRow() throws Exception
	{
		int price = ((int[]) Emu.call(GameScreen.class, "sec7Prices"))[0];
		int before = Emu.balance();
		tap(76, 9);
		at(20);
		tap(34, 6);
		at(7);
		for (int i = 0; i < 4; i++) {
			tap(71, 121 + i);
			at(28);
			tap(50, 2);
			at(7);
			assertEquals(1, ScreenBase.readShort(save(), 174 + 2 * i));
		}
		assertEquals(before - 4 * price, Emu.balance());
		tap(71, 9);
		at(28);
		tap(50, 2);
		at(7);
		assertEquals("row 0 claimed for 1000", before - 4 * price + 1000, Emu.balance());
		for (int i = 0; i < 4; i++) assertEquals(0, ScreenBase.readShort(save(), 174 + 2 * i));
		tap(70, 4);
		at(20);
		tap(34, 2);
		at(5);
	}
}
