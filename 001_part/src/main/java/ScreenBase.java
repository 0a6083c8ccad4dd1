/*
 * Engine base of GameScreen (also called Engine, MathUtil, Util and Utils by the code): frame loop,
 * input, drawing helpers, texts, resource packs, records, sound set-up, maths and platform calls.
 * Every member is static except the Canvas callbacks, the constructor and tick().
 * STAND-IN: the billing section (real-money store) is not the billing service; it answers unpaid,
 * so no purchase completes, and every unlock code is refused.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

abstract class ScreenBase extends GameCanvas
{
	// ---- A. Frame loop and lifecycle ----

	/** Target length of one frame in milliseconds. */
	private static final int FRAME_MS = 40;

	static Graphics graphics;
	static int frameTime;
	static int currentTime;
	static boolean forceRedraw;
	static boolean pauseRequested;
	static boolean audioMuted;

	private static ScreenBase canvas;
	private static MIDlet midlet;
	private static Display display;
	private static Thread loopThread;
	private static volatile boolean running;
	private static volatile boolean hidden;
	private static volatile boolean clockReset;
	private static long startTime;

	/** A null display means the MIDlet's own Display. The frame loop starts on the first showNotify. */
	ScreenBase(Object midlet, Object display)
	{
		super(false);
		ScreenBase.midlet = (MIDlet) midlet;
		ScreenBase.display = display != null ? (Display) display : Display.getDisplay((MIDlet) midlet);
		canvas = this;
		setFullScreenMode(true);
	}

	public abstract void tick();

	private void loop()
	{
		long last = startTime = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			if (hidden) {
				last = now;
				pause(100);
				continue;
			}
			if (clockReset) {
				clockReset = false;
				last = now - FRAME_MS;
			}
			frameTime = (int) (now - last);
			last = now;
			int t = (int) (now - startTime);
			// Strictly increasing, so callers may divide by a difference of two readings.
			currentTime = t > currentTime ? t : currentTime + 1;
			latchInput();
			graphics = getGraphics();
			graphics.setClip(0, 0, getWidth(), getHeight());
			try {
				tick();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			pressed = released = dragged = false;
			key = -1;
			forceRedraw = false;
			pauseRequested = false;
			if (running) {
				flushGraphics();
			}
			pause(FRAME_MS - (int) (System.currentTimeMillis() - now));
		}
	}

	private static void pause(int ms)
	{
		try {
			Thread.sleep(ms < 5 ? 5 : ms);
		} catch (InterruptedException e) {
		}
	}

	private static boolean onLoop()
	{
		return Thread.currentThread() == loopThread;
	}

	/** Also called by tick itself on the loop thread after a long gap, so it never waits for the loop. */
	public void hideNotify()
	{
		synchronized (lock) {
			hidden = true;
			qDown = false;
			if (onLoop()) {
				pauseRequested = true;
			} else {
				qPause = true;
			}
		}
		audioMuted = true;
	}

	public void showNotify()
	{
		synchronized (lock) {
			hidden = false;
			if (onLoop()) {
				forceRedraw = true;
			} else {
				qRedraw = true;
			}
			clockReset = true;
		}
		audioMuted = false;
		if (loopThread == null) {
			running = true;
			loopThread = new Thread() {
				public void run()
				{
					loop();
				}
			};
			loopThread.start();
		}
	}

	protected void sizeChanged(int w, int h)
	{
		qRedraw = true;
	}

	static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	static int screenWidth()
	{
		return canvas != null ? canvas.getWidth() : 320;
	}

	static int screenHeight()
	{
		return canvas != null ? canvas.getHeight() : 240;
	}

	/** Start-up of the engine's own state: fresh billing state, reseeded generator. */
	static void initialize()
	{
		billingState = -1;
		resetRandom();
	}

	// ---- B. Input: edges hold for exactly one frame, "down" from press to release ----

	static int pointerX;
	static int pointerY;
	static int lastPointerX;
	static int lastPointerY;
	static int pressX;
	/** Offset given to the last layout scroll (area F's setScroll writes it); latched at each press. */
	static int lastScroll;

	private static final Object lock = new Object();
	private static int qx, qy, qPressX, qKey = -1, qHeld;
	private static boolean qPress, qRelease, qDrag, qDown, qPause, qRedraw;
	private static boolean pressed, released, dragged, down;
	private static int key = -1, held, pressScroll;

	protected void pointerPressed(int x, int y)
	{
		synchronized (lock) {
			qx = qPressX = x;
			qy = y;
			qPress = qDown = true;
		}
	}

	protected void pointerDragged(int x, int y)
	{
		synchronized (lock) {
			qx = x;
			qy = y;
			qDrag |= qDown;
		}
	}

	protected void pointerReleased(int x, int y)
	{
		synchronized (lock) {
			qx = x;
			qy = y;
			qRelease = true;
			qDown = false;
		}
	}

	protected void keyPressed(int code)
	{
		int k = toKey(code);
		synchronized (lock) {
			qKey = k;
			if (k >= 0 && k < 32) {
				qHeld |= 1 << k;
			}
		}
	}

	protected void keyRepeated(int code)
	{
		keyPressed(code);
	}

	protected void keyReleased(int code)
	{
		int k = toKey(code);
		synchronized (lock) {
			if (k >= 0 && k < 32) {
				qHeld &= ~(1 << k);
			}
		}
	}

	/** Internal key codes: 1 up, 2 down, 10 left, 12 right, 11 fire, 7 star, 8 pound, 20..29 digits 0..9. */
	private int toKey(int code)
	{
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			return 20 + code - KEY_NUM0;
		}
		if (code == KEY_STAR) {
			return 7;
		}
		if (code == KEY_POUND) {
			return 8;
		}
		int a;
		try {
			a = getGameAction(code);
		} catch (Exception e) {
			return -1;
		}
		return a == UP ? 1 : a == DOWN ? 2 : a == LEFT ? 10 : a == RIGHT ? 12 : a == FIRE ? 11 : -1;
	}

	/** Moves the events queued by the callbacks into this frame's state; a release queued in the press frame waits one frame. */
	private static void latchInput()
	{
		synchronized (lock) {
			lastPointerX = pointerX;
			lastPointerY = pointerY;
			pointerX = qx;
			pointerY = qy;
			pressed = qPress;
			dragged = qDrag;
			released = qRelease && !qPress;
			if (pressed) {
				pressX = qPressX;
				pressScroll = lastScroll;
			}
			down = pressed || qDown && !released;
			qPress = qDrag = false;
			if (released) {
				qRelease = false;
			}
			key = qKey;
			qKey = -1;
			held = qHeld;
			pauseRequested |= qPause;
			forceRedraw |= qRedraw;
			qPause = qRedraw = false;
		}
	}

	static boolean isPointerPressed()
	{
		return pressed;
	}

	static boolean isPointerReleased()
	{
		return released;
	}

	static boolean isPointerDragged()
	{
		return dragged;
	}

	static boolean isPointerDown()
	{
		return down;
	}

	static boolean isPointerIdle()
	{
		return !down;
	}

	static boolean isPointerIn(int x, int y, int w, int h)
	{
		return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	static boolean isPointerInRect(int[] r)
	{
		return isPointerIn(r[0], r[1], r[2], r[3]);
	}

	/** mode 1 pressed, 2 released, 3 dragged, 4 down; each only with the pointer inside the rectangle. */
	static boolean hitTest(int mode, int x, int y, int w, int h)
	{
		boolean state = mode == 1 ? pressed : mode == 2 ? released : mode == 3 ? dragged : mode == 4 && down;
		return state && isPointerIn(x, y, w, h);
	}

	/** Scroll offset the dragged layout had when the current or last press began. */
	static int getDragDelta()
	{
		return pressScroll;
	}

	static boolean isKeyDown(int k)
	{
		return k >= 0 && k < 32 && (held & 1 << k) != 0;
	}

	static int getPressedKey()
	{
		return key;
	}

	/** A key or a tap this frame (skips waits on a touch screen as well). */
	static boolean anyKeyPressed()
	{
		return key != -1 || pressed;
	}

	// ---- C. Drawing helpers on the shared graphics ----

	private static Image backImage;

	static void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}

	static void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	static void drawRect(Graphics g, int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	static void setClip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	static void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	static int getClipX()
	{
		return graphics.getClipX();
	}

	static int getClipY()
	{
		return graphics.getClipY();
	}

	static int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	static int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	static void setBackBuffer(Image img)
	{
		backImage = img;
	}

	/** Draws img at 0,0; null draws the registered back buffer. */
	static void drawBackground(Graphics g, Image img)
	{
		if (img == null) {
			img = backImage;
		}
		if (img != null) {
			g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// ---- D. Texts (pack "/5": entry = chunk, each line "<id> <text>", "\n" = newline) ----

	private static Hashtable<Integer, String> texts = new Hashtable<Integer, String>();
	/** Loaded chunks in load order: {pack, Integer entry, Hashtable id -> text}. */
	private static Vector<Object[]> textChunks = new Vector<Object[]>();

	static String getString(int id)
	{
		return texts.get(Integer.valueOf(id));
	}

	static void loadText(String pack, int entry)
	{
		removeChunks(pack, entry);
		textChunks.addElement(new Object[] {pack, Integer.valueOf(entry), parseTexts(readPack(pack), entry)});
		mergeTexts();
	}

	static void unloadText(int entry)
	{
		removeChunks(null, entry);
		mergeTexts();
	}

	static void clearTexts()
	{
		textChunks.removeAllElements();
		texts.clear();
	}

	/** Re-reads every loaded chunk (language change); the screen is redrawn in full. */
	static void reloadTexts()
	{
		for (int i = 0; i < textChunks.size(); i++) {
			Object[] c = textChunks.elementAt(i);
			c[2] = parseTexts(readPack((String) c[0]), ((Integer) c[1]).intValue());
		}
		mergeTexts();
		forceRedraw = true;
	}

	private static void removeChunks(String pack, int entry)
	{
		for (int i = textChunks.size() - 1; i >= 0; i--) {
			Object[] c = textChunks.elementAt(i);
			if (((Integer) c[1]).intValue() == entry && (pack == null || pack.equals(c[0]))) {
				textChunks.removeElementAt(i);
			}
		}
	}

	private static void mergeTexts()
	{
		texts.clear();
		for (int i = 0; i < textChunks.size(); i++) {
			@SuppressWarnings("unchecked")
			Hashtable<Integer, String> t = (Hashtable<Integer, String>) textChunks.elementAt(i)[2];
			texts.putAll(t);
		}
	}

	private static Hashtable<Integer, String> parseTexts(Object[] pack, int entry)
	{
		Hashtable<Integer, String> t = new Hashtable<Integer, String>();
		Object data = entry >= 0 && entry < pack.length ? pack[entry] : null;
		if (!(data instanceof byte[])) {
			return t;
		}
		String[] lines = split(utf8((byte[]) data));
		for (int i = 0; i < lines.length; i++) {
			String s = lines[i];
			int sp = s.indexOf(' ');
			try {
				int id = Integer.parseInt(sp < 0 ? s : s.substring(0, sp));
				StringBuffer b = new StringBuffer(sp < 0 ? "" : s.substring(sp + 1));
				for (int j = b.length() - 2; j >= 0; j--) {
					if (b.charAt(j) == '\\' && b.charAt(j + 1) == 'n') {
						b.delete(j, j + 2).insert(j, '\n');
					}
				}
				t.put(Integer.valueOf(id), b.toString());
			} catch (NumberFormatException e) {
			}
		}
		return t;
	}

	/** The first %d or %s of fmt replaced by v (null stays null). */
	static String formatText(String fmt, int v)
	{
		if (fmt != null) {
			for (int i = 0; i < fmt.length() - 1; i++) {
				char c = fmt.charAt(i + 1);
				if (fmt.charAt(i) == '%' && (c == 'd' || c == 's')) {
					return fmt.substring(0, i) + v + fmt.substring(i + 2);
				}
			}
		}
		return fmt;
	}

	/** The device font draws one style, so the text is returned as it is. */
	static String applyStyle(String text, int style)
	{
		return text;
	}

	// ---- E. Resource packs "/0".."/7" (any class-path resource name) ----

	private static Object[] pack;

	static void openPack(String name)
	{
		closePack();
		pack = readPack(name);
	}

	static void closePack()
	{
		pack = null;
	}

	/** Typed array of entry i of the open pack, null when absent. */
	static Object readObject(int i)
	{
		return pack != null && i >= 0 && i < pack.length ? pack[i] : null;
	}

	/** Bytes of a bytes or text entry of the open pack; byte[0] when absent. */
	static byte[] readEntry(int i)
	{
		Object o = readObject(i);
		return o instanceof byte[] ? (byte[]) o : new byte[0];
	}

	/*
	 * Pack format: UTF-8 text. "@<index> <kind>" starts an entry; its body is every following line up
	 * to the next line starting with '@'. Outside text bodies blank lines and lines starting with '#'
	 * are skipped. bytes/shorts/ints: whitespace-separated integers (bytes -128..255 wrap) ->
	 * byte[]/short[]/int[]; bytes2/shorts2/ints2: one row per line, "-" an empty row -> 2-D arrays;
	 * text: the lines verbatim, trailing blank lines dropped, joined by '\n', as UTF-8 byte[].
	 * A missing resource reads as a pack with no entries.
	 */
	static Object[] readPack(String name)
	{
		Vector<Object> entries = new Vector<Object>();
		String[] lines;
		try {
			InputStream in = ScreenBase.class.getResourceAsStream(name);
			if (in == null) {
				return new Object[0];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			lines = split(utf8(out.toByteArray()));
		} catch (java.io.IOException e) {
			throw new RuntimeException("pack " + name + ": " + e);
		}
		for (int i = 0; i < lines.length;) {
			String h = lines[i++].trim();
			if (!h.startsWith("@")) {
				continue;
			}
			int sp = h.indexOf(' ');
			if (sp < 0) {
				continue;
			}
			int index = Integer.parseInt(h.substring(1, sp).trim());
			String kind = h.substring(sp + 1).trim();
			int end = i;
			while (end < lines.length && !lines[end].startsWith("@")) {
				end++;
			}
			Object value;
			if (kind.equals("text")) {
				int last = end;
				while (last > i && lines[last - 1].trim().length() == 0) {
					last--;
				}
				StringBuffer b = new StringBuffer();
				for (int j = i; j < last; j++) {
					b.append(j > i ? "\n" : "").append(lines[j]);
				}
				value = b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
			} else {
				Vector<long[]> rows = new Vector<long[]>();
				for (int j = i; j < end; j++) {
					String s = lines[j].trim();
					if (s.length() > 0 && !s.startsWith("#")) {
						rows.addElement(s.equals("-") ? new long[0] : numbers(s));
					}
				}
				value = toArray(kind, rows);
			}
			while (entries.size() <= index) {
				entries.addElement(null);
			}
			entries.setElementAt(value, index);
			i = end;
		}
		Object[] result = new Object[entries.size()];
		entries.copyInto(result);
		return result;
	}

	private static long[] numbers(String s)
	{
		java.util.StringTokenizer st = new java.util.StringTokenizer(s);
		long[] v = new long[st.countTokens()];
		for (int i = 0; i < v.length; i++) {
			v[i] = Long.parseLong(st.nextToken());
		}
		return v;
	}

	private static Object toArray(String kind, Vector<long[]> rows)
	{
		boolean twoD = kind.endsWith("2");
		char type = kind.charAt(0);
		if (!twoD) {
			int n = 0;
			for (int i = 0; i < rows.size(); i++) {
				n += rows.elementAt(i).length;
			}
			long[] all = new long[n];
			n = 0;
			for (int i = 0; i < rows.size(); i++) {
				long[] r = rows.elementAt(i);
				System.arraycopy(r, 0, all, n, r.length);
				n += r.length;
			}
			return row(type, all);
		}
		Object[] out = type == 'b' ? new byte[rows.size()][] : type == 's' ? (Object[]) new short[rows.size()][] : new int[rows.size()][];
		for (int i = 0; i < out.length; i++) {
			out[i] = row(type, rows.elementAt(i));
		}
		return out;
	}

	private static Object row(char type, long[] v)
	{
		if (type == 'b') {
			byte[] a = new byte[v.length];
			for (int i = 0; i < v.length; i++) {
				a[i] = (byte) v[i];
			}
			return a;
		}
		if (type == 's') {
			short[] a = new short[v.length];
			for (int i = 0; i < v.length; i++) {
				a[i] = (short) v[i];
			}
			return a;
		}
		int[] a = new int[v.length];
		for (int i = 0; i < v.length; i++) {
			a[i] = (int) v[i];
		}
		return a;
	}

	private static String utf8(byte[] b)
	{
		return new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Lines of s without their '\r'. */
	private static String[] split(String s)
	{
		Vector<String> v = new Vector<String>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				int e = i > start && s.charAt(i - 1) == '\r' ? i - 1 : i;
				v.addElement(s.substring(start, e));
				start = i + 1;
			}
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

    // @@AREA-F@@

	// ---- G. Record stores ("com" and "usr", one record each) ----

	/** The single record of the store, or null when the store or record is missing. */
	static byte[] readRecord(String name)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			return e.hasNextElement() ? e.nextRecord() : null;
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	static byte[] readRecordOrDefault(String name, byte[] dflt)
	{
		byte[] b = readRecord(name);
		return b != null ? b : dflt;
	}

	/** Writes data[0..length) as the single record of the store, creating it when needed. */
	static void saveRecord(String name, byte[] data, int length)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			if (e.hasNextElement()) {
				rs.setRecord(e.nextRecordId(), data, 0, length);
			} else {
				rs.addRecord(data, 0, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	/** The store when it exists (already closed, so it can be deleted), else null. */
	static Object openStore(String name)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs;
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs)
	{
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// ---- H. Sound set-up (GameScreen plays the clips itself) ----

	/** Pack "/0" holds the sound set-up; it has no entries the game reads, so opening it is all. */
	static void loadSounds(String name)
	{
		openPack(name);
		closePack();
	}

	// ---- I. Billing. STAND-IN for the billing service: answers unpaid, no purchase completes ----

	/** -1 idle; 8 failed, which every request becomes since there is no billing service. */
	private static int billingState = -1;

	static boolean supportsPurchases()
	{
		return false;
	}

	static boolean isPurchaseLoaded()
	{
		return true;
	}

	static int purchaseStatus()
	{
		return billingState;
	}

	/** -1: billing unavailable. */
	static int getStatus()
	{
		return -1;
	}

	static int getEntryCount()
	{
		return 0;
	}

	static String getEntry(int index, String key)
	{
		return null;
	}

	static String getEntryName(int index)
	{
		return null;
	}

	static String getEntryType(int index)
	{
		return null;
	}

	static void startPurchase(int entry)
	{
		billingState = 8;
	}

	static void resetPurchase()
	{
		billingState = 8;
	}

	static void submit(String language)
	{
		billingState = 8;
	}

	/** No pack is ever bought. */
	static int purchasedPack()
	{
		return 0;
	}

	/** Unlock codes are always refused. */
	static boolean checkCode(int code)
	{
		return false;
	}

	// ---- J. Random, maths and binary helpers ----

	private static Random rng = new Random();
	private static int rangeLo = 0, rangeHi = 0x7FFFFFFF;

	/** Range of the generator's raw values. */
	static void setRange(int lo, int hi)
	{
		rangeLo = min(lo, hi);
		rangeHi = max(lo, hi);
	}

	static void resetRandom()
	{
		rng.setSeed(System.currentTimeMillis());
	}

	/** Uniform in [lo, hi); lo when the range is empty. */
	static int random(int lo, int hi)
	{
		if (hi <= lo) {
			return lo;
		}
		long raw = rangeLo + (rng.nextLong() >>> 1) % ((long) rangeHi - rangeLo + 1);
		return (int) (lo + (raw - rangeLo) % ((long) hi - lo));
	}

	static int min(int a, int b)
	{
		return a < b ? a : b;
	}

	static int max(int a, int b)
	{
		return a > b ? a : b;
	}

	static int abs(int v)
	{
		return v < 0 ? -v : v;
	}

	static int pow(int base, int exp)
	{
		int r = 1;
		while (exp-- > 0) {
			r *= base;
		}
		return r;
	}

	/** v limited to the range between a and b, whichever is smaller. */
	static int clamp(int a, int b, int v)
	{
		return max(min(a, b), min(max(a, b), v));
	}

	/** Fixed point with 8 fraction bits, computed in long so large dividends do not overflow. */
	static int fixedDiv(int a, int b)
	{
		return (int) (((long) a << 8) / b);
	}

	static int fixedToInt(int f)
	{
		return f >> 8;
	}

	/** Indices of values in ascending order of value (stable). */
	static int[] sortedOrder(int[] values)
	{
		int[] order = new int[values.length];
		for (int i = 0; i < order.length; i++) {
			int j = i;
			for (; j > 0 && values[order[j - 1]] > values[i]; j--) {
				order[j] = order[j - 1];
			}
			order[j] = i;
		}
		return order;
	}

	static int readInt(byte[] b, int off)
	{
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	static short readShort(byte[] b, int off)
	{
		return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
	}

	// ---- K. Platform ----

	/** Generic MIDP handset (no vendor-specific platform). */
	static int getPlatformId()
	{
		return 0;
	}

	static void openUrl(String url)
	{
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/** The platform takes over (browser): the game pauses on its next frame. */
	static void suspend()
	{
		synchronized (lock) {
			qPause = true;
		}
	}

	static void vibrateDevice(int ms)
	{
		if (display != null) {
			display.vibrate(ms);
		}
	}

	static void collectGarbage()
	{
		System.gc();
	}

	/** End of the quit path: closes the pack, stops the frame loop and ends the MIDlet. */
	static void closeAll()
	{
		closePack();
		running = false;
		if (midlet != null) {
			midlet.notifyDestroyed();
		}
	}
}
