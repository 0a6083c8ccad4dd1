/*
 * Checks ScreenBase's pack reader, text tables and record stores against the test resources. One
 * test reads each typed entry of an open pack by index, then checks what missing entries and a
 * closed pack return. Another loads two text sets over each other and then unloads and clears
 * them. The record test points record stores at an in-memory manager through a proxy emulator, and
 * puts the previous emulator back when it ends.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Pack reading, texts and records of ScreenBase (test packs are named "/tpack" and "/ttext"). */
public class ScreenBaseTest
{
	@Test
	public void readsEveryPackKind()
	{
		ScreenBase.openPack("/tpack");
		assertArrayEquals(new byte[] {1, -2, -1}, (byte[]) ScreenBase.readObject(0));
		assertArrayEquals(new short[] {-300, 7}, (short[]) ScreenBase.readObject(1));
		assertArrayEquals(new int[] {100000, -1}, (int[]) ScreenBase.readObject(2));
		assertTrue(Arrays.deepEquals(new byte[][] {{1, 2}, {}, {3}}, (byte[][]) ScreenBase.readObject(3)));
		assertTrue(Arrays.deepEquals(new short[][] {{5, 6}}, (short[][]) ScreenBase.readObject(4)));
		assertTrue(Arrays.deepEquals(new int[][] {{7}, {8, 9}}, (int[][]) ScreenBase.readObject(5)));
		assertEquals("# kept\n\nline 3", new String(ScreenBase.readEntry(7)));
		// Entry 8 holds no bytes, so it reads as an empty array rather than null.
		assertEquals(0, ScreenBase.readEntry(8).length);
		// Entry 6 gives null as an object but an empty array as raw bytes, and index 99 also gives
		// null.
		assertNull(ScreenBase.readObject(6));
		assertNull(ScreenBase.readObject(99));
		assertEquals(0, ScreenBase.readEntry(6).length);
		ScreenBase.closePack();
		assertNull(ScreenBase.readObject(0));
	}

	@Test
	public void loadsAndFormatsTexts()
	{
		ScreenBase.clearTexts();
		ScreenBase.openPack("/tpack");
		ScreenBase.loadText("/ttext", 1);
		assertNotNull("loadText leaves the open pack alone", ScreenBase.readObject(0));
		assertEquals("A\nB", ScreenBase.getString(101));
		assertNull(ScreenBase.getString(999));
		// Only the first placeholder is filled: "Got %d of %s" with 5 becomes "Got 5 of %s".
		assertEquals("Got 5 of %s", ScreenBase.formatText(ScreenBase.getString(100), 5));
		ScreenBase.loadText("/ttext", 2);
		assertEquals("again", ScreenBase.getString(100));
		// Unloading set 2 brings back set 1's text for id 100 and leaves id 200 without text.
		ScreenBase.unloadText(2);
		assertEquals("Got %d of %s", ScreenBase.getString(100));
		assertNull(ScreenBase.getString(200));
		ScreenBase.clearTexts();
		assertNull(ScreenBase.getString(101));
	}

	@Test
	public void recordsRoundTrip() throws Exception
	{
		final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		MicroEmulator previous = MIDletBridge.getMicroEmulator();
		// The proxy answers getRecordStoreManager with the memory manager and returns null for
		// every other call.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
		try {
			roundTrip();
		} finally {
			MIDletBridge.setMicroEmulator(previous);
		}
	}

	private static void roundTrip() throws Exception
	{
		byte[] data = new byte[275];
		data[0] = 9;
		data[217] = 7;
		// Only the first 218 of the 275 bytes are stored, and the second save replaces the first,
		// so the read-back has length 218 and first byte 10.
		ScreenBase.saveRecord("com", data, 218);
		data[0] = 10;
		ScreenBase.saveRecord("com", data, 218);
		byte[] back = ScreenBase.readRecord("com");
		assertEquals(218, back.length);
		assertEquals(10, back[0]);
		assertEquals(7, back[217]);
		byte[] dflt = "usr".getBytes();
		// No "usr" store exists, so the very default array comes back.
		assertSame(dflt, ScreenBase.readRecordOrDefault("usr", dflt));
		assertNotNull(ScreenBase.openStore("com"));
		RecordStore.deleteRecordStore("com");
		assertNull(ScreenBase.readRecord("com"));
		assertNull(ScreenBase.openStore("com"));
	}
}
