/*
 * Builds a headless desktop emulator device once, so that Pile can measure text with real fonts,
 * then checks how Pile.wrapText splits text into lines. The test relies on measure leaving its
 * result in the static Pile.textWidth, which is then used as the wrap width. wrapText returns a
 * short array: the line count at index 0, then a start and end offset into the string for each
 * line.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Text wrapping that the log, popups, help and credits size themselves by. */
public class PileTest {

	@BeforeClass
	public static void device() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Slot 1 stays null until the display is built below, because the display itself needs the
		// context; the handler reads the array on each call.
		final Object[] parts = {new J2SEFontManager(), null};
		// The proxied context answers only the font manager, the device display and resource
		// lookups from the test class path; every other method returns null.
		EmulatorContext ctx = (EmulatorContext) java.lang.reflect.Proxy.newProxyInstance(PileTest.class.getClassLoader(),
				new Class[] {EmulatorContext.class}, (p, m, a) -> m.getName().equals("getDeviceFontManager") ? parts[0]
						: m.getName().equals("getDeviceDisplay") ? parts[1]
						: m.getName().equals("getResourceAsStream") ? PileTest.class.getResourceAsStream((String) a[0]) : null);
		parts[1] = new J2SEDeviceDisplay(ctx);
		DeviceFactory.setDevice(DeviceImpl.create(ctx, PileTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	@Test
	public void wrapsAtSpacesNewlinesAndWidth() {
		Pile font = new Pile();
		font.load("H 14\n".getBytes(), 0);
		String s = "alpha beta gamma delta\nx\n";
		// The wrap width is the width of "alpha beta", so "gamma" cannot join that line. The
		// trailing newline in s yields a fourth, empty line.
		font.measure("alpha beta\ngamma delta");
		int width = Pile.textWidth;
		short[] lines = font.wrapText(s, width, false);
		String[] expected = {"alpha beta", "gamma delta", "x", ""};
		assertEquals(expected.length, lines[0]);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], s.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
		}
		// A width of ten letters splits a twenty-letter word with no spaces into two lines. A
		// width of zero still yields one line.
		font.measure("abcdefghij");
		lines = font.wrapText("abcdefghijabcdefghij", Pile.textWidth, false);
		assertEquals(2, lines[0]);
		assertEquals(1, font.wrapText("alpha beta gamma", 0, false)[0]);
	}
}
