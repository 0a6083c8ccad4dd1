/*
 * Saves a game in one JVM and checks what a restarted JVM shows from the same records. The tests
 * run in name order and share one save. boot leaves the name empty, a_ restarts on that save, b_
 * changes the achievement bits, balance and name field, and c_ quits and restarts. Bytes 0..217 of
 * saveData must match record "com" and bytes 218..274 must match record "usr".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Save and restore across restarts (records "com" = bytes 0..217, "usr" = 218..274) and the layout rules they rest on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	static int phase;

	// First start with the name left untouched: OK saves an empty name (length 0) and the gift still comes.
	@BeforeClass
	public static void boot()
	{
		Emu.start();
		Emu.passLoader();
		at(12);
		tap(61, 6);
		at(40);
		tap(77, 2);
		at(5);
	}

	static void at(int screen)
	{
		Emu.until("screen " + screen + " (on " + GameScreen.activeScreen + ")", () -> GameScreen.activeScreen == screen);
		Emu.sleep(300);
	}

	static void tap(int layout, int item)
	{
		Emu.tap(layout, item);
		Emu.sleep(300);
	}

	static byte[] save()
	{
		return (byte[]) Emu.call(GameScreen.class, "saveData");
	}

	// Runs in the restarted JVM: the loader's target, then (on 12) the name typed in, the state as the profile shows it.
	static String afterRestart()
	{
		Emu.passLoader();
		// The loader lands on 5, on name entry 12 when the saved name is empty, or on screen 46
		// when the saved time is a day old.
		Emu.until("loader target", () -> GameScreen.activeScreen == 5 || GameScreen.activeScreen == 12 || GameScreen.activeScreen == 46);
		int target = GameScreen.activeScreen;
		Emu.sleep(500);
		if (target == 12) {
			tap(61, 4);
			// Keys 4, 5 and 6 of layout 56 are q, w and e, the first letters of "qwertyuiop" as
			// Emu.enterName maps them, so the name typed is "qwe".
			for (int k = 4; k < 7; k++) tap(56, k);
			tap(56, 74);
			tap(61, 6);
		}
		if (target == 46) tap(59, 5);
		at(5);
		tap(76, 2);
		at(8);
		return target + " " + ScreenBase.getItemText(17, 41) + " " + ScreenBase.getItemText(17, 13) + " " + save()[103] + " "
				+ Emu.call(GameScreen.class, "testFlag", 157, 44);
	}

	@Test
	public void a_emptyNameIsAskedForAgain() throws Exception
	{
		assertEquals(0, save()[104]);
		assertEquals(5000, ScreenBase.readInt(save(), 218));
		// Expected: target 12, the name typed after the restart, the unchanged gift balance,
		// avatar 0 and achievement bit 44 still clear.
		assertEquals("name asked again, no second gift", "12 qwe $5,000 0 false", Emu.restart(SaveTest.class));
	}

	@Test
	public void c_progressSurvivesExitAndRestart() throws Exception
	{
		int before = ScreenBase.readInt(save(), 218);
		// name from the profile, avatar 5 bought, an achievement unlocked (as a table win would), a day passes
		tap(76, 2);
		at(8);
		tap(17, 3);
		for (int k = 4; k < 7; k++) tap(56, k);
		tap(56, 74);
		tap(17, 30);
		at(10);
		for (int i = 0; i < 2; i++) {
			Emu.display().pointerPressed(24 + 136 + 68, 36);
			Emu.sleep(120);
			Emu.display().pointerReleased(24 + 136 + 68, 36);
			Emu.sleep(400);
		}
		at(28);
		tap(50, 2);
		at(10);
		tap(18, 5);
		at(8);
		tap(17, 2);
		at(5);
		Emu.call(GameScreen.class, "unlockAchievementsUpTo", 2500, Emu.call(GameScreen.class, "coinAchievements"));
		// Moving the save time back 86400000 ms (one day) is what makes the restarted loader open
		// screen 46.
		Emu.call(GameScreen.class, "setSaveTime", System.currentTimeMillis() - 86400000L);
		int balance = ScreenBase.readInt(save(), 218);
		// Avatar 5 is bought at sec6Prices index 4, just as avatar 1 is at index 0 in ProfileTest.
		assertEquals(before - ((int[]) Emu.call(GameScreen.class, "sec6Prices"))[4], balance);
		tap(0, 1);
		at(28);
		tap(50, 2);
		Emu.until("quit", () -> (Boolean) Emu.call(GameScreen.class, "destroyed"));
		// layout of the records the restart reads
		byte[] com = ScreenBase.readRecord("com"), usr = ScreenBase.readRecord("usr");
		assertEquals(218, com.length);
		assertTrue(Arrays.equals(Arrays.copyOfRange(save(), 0, 218), com));
		assertTrue(Arrays.equals(Arrays.copyOfRange(save(), 218, 275), usr));
		assertEquals(3, com[104]);
		assertEquals("qwe", new String(com, 105, 3));
		assertEquals(5, com[103]);
		// Achievement 44 sits in byte 157 + 44/8 = 162, at bit 44 % 8 = 4.
		assertEquals(1 << 4, com[157 + 44 / 8] & 1 << 4);
		// The balance at save offset 218 is offset 0 of "usr".
		assertEquals(balance, ScreenBase.readInt(usr, 0));
		assertEquals("wheel after a day, then all as left", "46 qwe " + "$" + String.format("%,d", balance) + " 5 true",
				Emu.restart(SaveTest.class));
	}

	@Test
	public void b_ruleGroupOfEightPaysOnceAndNamesAreCapped() throws Exception
	{
		byte[] s = save();
		int balance = ScreenBase.readInt(s, 218);
		// Cells 40..47 fill byte 157 + 5 with all eight bits (-1 as a signed byte). Unlocking the
		// group a second time must not pay its 5000 bonus again.
		for (int cell = 40; cell < 48; cell++) Emu.call(GameScreen.class, "unlockAchievement", cell);
		for (int cell = 40; cell < 48; cell++) Emu.call(GameScreen.class, "unlockAchievement", cell);
		assertEquals(-1, s[157 + 5]);
		assertEquals(1 << 5, s[207] & (1 << 5));
		assertEquals("group bonus once", balance + 5000, ScreenBase.readInt(s, 218));
		// Of the 21 letters, only the first 17 are stored, and the length byte is 17. Writing an
		// empty string makes readString return null.
		Emu.call(GameScreen.class, "writeString", 104, "abcdefghijklmnopqrstu", 17);
		assertEquals(17, s[104]);
		assertEquals("abcdefghijklmnopq", Emu.call(GameScreen.class, "readString", 104));
		Emu.call(GameScreen.class, "writeString", 104, "", 17);
		assertEquals(null, Emu.call(GameScreen.class, "readString", 104));
	}
}
