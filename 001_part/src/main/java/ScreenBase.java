/*
 * Engine base of GameScreen: frame loop, input, drawing helpers, texts, resource packs, records,
 * sound set-up, maths and platform calls.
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
	// ---- Frame loop and lifecycle ----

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
			queuedDown = false;
			if (onLoop()) {
				pauseRequested = true;
			} else {
				queuedPause = true;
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
				queuedRedraw = true;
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
		queuedRedraw = true;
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

	/** Start-up of the engine's own state: billing idle (0), reseeded generator. */
	static void initialize()
	{
		billingState = 0;
		resetRandom();
	}

	// ---- Input: edges hold for exactly one frame, "down" from press to release ----

	static int pointerX;
	static int pointerY;
	static int lastPointerX;
	static int lastPointerY;
	static int pressX;
	/** Offset given to the last layout scroll (setScroll writes it); latched at each press. */
	static int lastScroll;

	private static final Object lock = new Object();
	private static int queuedX, queuedY, queuedPressX, queuedKey = -1, queuedHeld;
	private static boolean queuedPress, queuedRelease, queuedDrag, queuedDown, queuedPause, queuedRedraw;
	private static boolean pressed, released, dragged, down;
	private static int key = -1, held, pressScroll;

	protected void pointerPressed(int x, int y)
	{
		synchronized (lock) {
			queuedX = queuedPressX = x;
			queuedY = y;
			queuedPress = queuedDown = true;
		}
	}

	protected void pointerDragged(int x, int y)
	{
		synchronized (lock) {
			queuedX = x;
			queuedY = y;
			queuedDrag |= queuedDown;
		}
	}

	protected void pointerReleased(int x, int y)
	{
		synchronized (lock) {
			queuedX = x;
			queuedY = y;
			queuedRelease = true;
			queuedDown = false;
		}
	}

	protected void keyPressed(int code)
	{
		int k = toKey(code);
		synchronized (lock) {
			queuedKey = k;
			if (k >= 0 && k < 32) {
				queuedHeld |= 1 << k;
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
				queuedHeld &= ~(1 << k);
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
			pointerX = queuedX;
			pointerY = queuedY;
			pressed = queuedPress;
			dragged = queuedDrag;
			released = queuedRelease && !queuedPress;
			if (pressed) {
				pressX = queuedPressX;
				pressScroll = lastScroll;
			}
			down = pressed || queuedDown && !released;
			queuedPress = queuedDrag = false;
			if (released) {
				queuedRelease = false;
			}
			key = queuedKey;
			queuedKey = -1;
			held = queuedHeld;
			pauseRequested |= queuedPause;
			forceRedraw |= queuedRedraw;
			queuedPause = queuedRedraw = false;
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

	// ---- Drawing helpers on the shared graphics ----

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

	// ---- Texts (pack "/5": entry = chunk, each line "<id> <text>", "\n" = newline) ----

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

	// ---- Resource packs "/0".."/7" (any class-path resource name) ----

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

	// ---- Layouts of pack "/4" and their items ----

	/*
	 * An item is one int row: the pack columns type x y w h sheet frame text style value target
	 * flags, then arc start, arc angle, auto-scroll step, direction and distance (1/1000 px).
	 * Types: 0 sprite, 1 box, 2 text, 3 viewport (clips the next item), 12 and 17 sprite frames;
 * other types draw nothing of their own (anchors).
	 * An item with a target draws that layout at its x, y.
	 */
	private static final int TYPE = 0, X = 1, Y = 2, W = 3, H = 4, SHEET = 5, FRAME = 6, TEXT = 7, STYLE = 8, VALUE = 9,
			TARGET = 10, FLAGS = 11, ARC_START = 12, ARC_ANGLE = 13, STEP = 14, DIR = 15, SHIFT = 16, COLUMNS = 17;
	private static final int VISIBLE = 1, ENABLED = 2, CHECKED = 4, SELECTED = 8, AUTO_SCROLL = 16;
	private static int[][][] layouts = new int[0][][];
	private static String[][] itemTexts;
	/** Offset given by setScroll per layout; along x when the layout reaches past x 320, else along y. */
	private static int[] layoutScroll;
	private static boolean[] scrollsAlongX;
	private static Object[] layoutSheets, layoutFonts;
	private static boolean layoutsChanged;
	private static int iteratedLayout;
	private static int drawDepth;

	/** Fields of the item last loaded by loadItem (x, y include the layout's scroll offsetX, offsetY). */
	static int itemX, itemY, itemWidth, itemHeight, itemSheet, itemFrame, itemType, itemTarget, helpTextId;
	static boolean itemVisible, itemEnabled, itemChecked;
	static int offsetX, offsetY, arcStart, arcAngle;
	/** Start x of a run of markers ending at itemX: the item's value column. */
	static int cursorX;
	static int itemCursor, spriteIndex;
	/** Auto-scroll of a text taller than its item: pixels per second upward; direction -1 starts below the box, 0 at its top. */
	static int scrollStep, scrollDirection;

	/*
	 * The one touch list: viewport item (listRectGroup, listRectIndex), one cell is item
	 * (cellRectGroup, cellRectIndex) or the whole layout with index -1. GameScreen's handleInput
	 * writes selected, activated, hovered, selectPressed, scrollPos and dragDistance.
	 */
	static int selected = -1, activated = -1, hovered = -1;
	static boolean selectPressed;
	static int scrollPos, scrollHeight, listSize, columnCount = 1, dragDistance;
	static int listRectGroup = -1, listRectIndex, cellRectGroup = -1, cellRectIndex;
	static boolean verticalScroll;
	private static int listPerLine = 1;
	/** Column bindings: {Integer cell item, Integer property, int[] or String[] values}. */
	private static Vector<Object[]> listColumns = new Vector<Object[]>();

	static void loadLayouts(String pack, int count, Object[] sprites, Object[] fonts)
	{
		Object[] entries = readPack(pack);
		layouts = new int[count][][];
		itemTexts = new String[count][];
		layoutScroll = new int[count];
		scrollsAlongX = new boolean[count];
		layoutSheets = sprites;
		layoutFonts = fonts;
		for (int l = 0; l < count; l++) {
			int[][] rows = l < entries.length && entries[l] instanceof int[][] ? (int[][]) entries[l] : new int[0][];
			layouts[l] = new int[rows.length][];
			itemTexts[l] = new String[rows.length];
			for (int k = 0; k < rows.length; k++) {
				int[] it = layouts[l][k] = new int[COLUMNS];
				for (int c = 0; c <= FLAGS; c++) {
					it[c] = c < rows[k].length ? rows[k][c] : c >= SHEET && c <= TARGET ? -1 : 0;
				}
				scrollsAlongX[l] |= it[X] + it[W] > 320;
			}
		}
		layoutsChanged = true;
	}

	private static int[] item(int layout, int item)
	{
		return layout >= 0 && layout < layouts.length && item >= 0 && item < layouts[layout].length ? layouts[layout][item] : null;
	}

	static boolean hasElement(int layout, int item)
	{
		return item(layout, item) != null;
	}

	static int itemCount(int layout)
	{
		iteratedLayout = layout;
		itemCursor = 0;
		return layout >= 0 && layout < layouts.length ? layouts[layout].length : 0;
	}

	/** Loads item index of the layout given to itemCount and moves the cursor past it. */
	static void selectItem(int index)
	{
		loadItem(iteratedLayout, index);
		itemCursor = index + 1;
	}

	/** spriteIndex = the loaded item's sprite-sheet slot for the sprite types 0, 12 and 17, else -1. */
	static void prepareItem(int type)
	{
		spriteIndex = type == 0 || type == 12 || type == 17 ? itemSheet : -1;
	}

	/** Copies the item into the item fields; item -1 gives the bounding box of the whole layout. */
	static void loadItem(int layout, int item)
	{
		int[] it = item(layout, item);
		boolean ok = layout >= 0 && layout < layouts.length;
		int scroll = ok ? layoutScroll[layout] : 0;
		offsetX = ok && scrollsAlongX[layout] ? scroll : 0;
		offsetY = scroll - offsetX;
		if (it == null) {
			int[] box = bounds(layout, item);
			itemX = box[0] + offsetX;
			itemY = box[1] + offsetY;
			itemWidth = box[2];
			itemHeight = box[3];
			itemType = item == -1 && ok ? 1 : -1;
			itemSheet = itemFrame = itemTarget = helpTextId = -1;
			itemVisible = itemEnabled = item == -1 && ok;
			itemChecked = false;
			arcStart = arcAngle = cursorX = 0;
			return;
		}
		itemType = it[TYPE];
		itemX = it[X] + offsetX;
		itemY = it[Y] + offsetY;
		itemWidth = it[W];
		itemHeight = it[H];
		itemSheet = it[SHEET];
		itemFrame = it[FRAME];
		helpTextId = it[TEXT];
		itemTarget = it[TARGET];
		itemVisible = (it[FLAGS] & VISIBLE) != 0;
		itemEnabled = (it[FLAGS] & ENABLED) != 0;
		itemChecked = (it[FLAGS] & CHECKED) != 0;
		arcStart = it[ARC_START];
		arcAngle = it[ARC_ANGLE];
		cursorX = it[VALUE];
	}

	/** x, y, w, h of an item without scroll, or of the whole layout for item -1. */
	private static int[] bounds(int layout, int item)
	{
		int[] it = item(layout, item);
		if (it != null) {
			return new int[] { it[X], it[Y], it[W], it[H] };
		}
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = 0, y1 = 0;
		int n = item == -1 && layout >= 0 && layout < layouts.length ? layouts[layout].length : 0;
		for (int k = 0; k < n; k++) {
			it = layouts[layout][k];
			x0 = Math.min(x0, it[X]);
			y0 = Math.min(y0, it[Y]);
			x1 = Math.max(x1, it[X] + it[W]);
			y1 = Math.max(y1, it[Y] + it[H]);
		}
		return n == 0 ? new int[4] : new int[] { x0, y0, x1 - x0, y1 - y0 };
	}

	/** Writes the item fields back to the item. */
	static void storeItem(int layout, int item)
	{
		int[] it = item(layout, item);
		if (it == null) {
			return;
		}
		int scroll = layoutScroll[layout];
		it[TYPE] = itemType;
		it[X] = itemX - (scrollsAlongX[layout] ? scroll : 0);
		it[Y] = itemY - (scrollsAlongX[layout] ? 0 : scroll);
		it[W] = itemWidth;
		it[H] = itemHeight;
		it[SHEET] = itemSheet;
		it[FRAME] = itemFrame;
		it[TEXT] = helpTextId;
		it[TARGET] = itemTarget;
		it[VALUE] = cursorX;
		it[ARC_START] = arcStart;
		it[ARC_ANGLE] = arcAngle;
		it[FLAGS] = it[FLAGS] & ~(VISIBLE | ENABLED | CHECKED) | (itemVisible ? VISIBLE : 0) | (itemEnabled ? ENABLED : 0)
				| (itemChecked ? CHECKED : 0);
		layoutsChanged = true;
	}

	private static void changeFlag(int layout, int item, int flag, boolean v)
	{
		int[] it = item(layout, item);
		if (it != null) {
			it[FLAGS] = v ? it[FLAGS] | flag : it[FLAGS] & ~flag;
			layoutsChanged = true;
		}
	}

	private static void changeColumn(int layout, int item, int column, int v)
	{
		int[] it = item(layout, item);
		if (it != null) {
			it[column] = v;
			layoutsChanged = true;
		}
	}

	static void setVisible(int layout, int item, boolean v)
	{
		changeFlag(layout, item, VISIBLE, v);
	}

	/** Shows or hides the items from..to (inclusive). */
	static void setItemFlags(int layout, int from, int to, boolean v)
	{
		for (int k = from; k <= to; k++) {
			changeFlag(layout, k, VISIBLE, v);
		}
	}

	static void setEnabled(int layout, int item, boolean v)
	{
		changeFlag(layout, item, ENABLED, v);
	}

	/** Pressed/highlighted look of an item. */
	static void setSelected(int layout, int item, boolean v)
	{
		changeFlag(layout, item, SELECTED, v);
	}

	static void setChecked(int layout, int item, boolean v)
	{
		changeFlag(layout, item, CHECKED, v);
	}

	/** The item shows s (null shows no text) instead of its text id. */
	static void setText(int layout, int item, String s)
	{
		if (item(layout, item) != null) {
			itemTexts[layout][item] = s;
			changeColumn(layout, item, TEXT, -1);
		}
	}

	static void setTextId(int layout, int item, int id)
	{
		if (item(layout, item) != null) {
			itemTexts[layout][item] = null;
			changeColumn(layout, item, TEXT, id);
		}
	}

	/** The item's value; for a text item it is the text id shown, for a sprite item its sheet slot. */
	static void setItemValue(int layout, int item, int v)
	{
		int[] it = item(layout, item);
		if (it == null) {
			return;
		}
		changeColumn(layout, item, VALUE, v);
		if (it[TYPE] == 2) {
			setTextId(layout, item, v);
		} else if (it[TYPE] == 0 || it[TYPE] == 12 || it[TYPE] == 17) {
			it[SHEET] = v;
		}
	}

	static void setFrame(int layout, int item, int frame)
	{
		changeColumn(layout, item, FRAME, frame);
	}

	static void setStyle(int layout, int item, int style)
	{
		changeColumn(layout, item, STYLE, style);
	}

	static void setItemX(int layout, int item, int x)
	{
		changeColumn(layout, item, X, x);
	}

	static void setItemY(int layout, int item, int y)
	{
		changeColumn(layout, item, Y, y);
	}

	static void setWidth(int layout, int item, int w)
	{
		changeColumn(layout, item, W, w);
	}

	static boolean isVisible(int layout, int item)
	{
		int[] it = item(layout, item);
		return it != null && (it[FLAGS] & VISIBLE) != 0;
	}

	static boolean isPressed(int layout, int item)
	{
		int[] it = item(layout, item);
		return it != null && (it[FLAGS] & SELECTED) != 0;
	}

	/** The string set with setText; "" when none (a text id shown is not returned, so a prompt is not taken as input). */
	static String getItemText(int layout, int item)
	{
		String s = item(layout, item) == null ? null : itemTexts[layout][item];
		return s != null ? s : "";
	}

	/** True when an item of the layout is pressed/highlighted. */
	static boolean isHighlighted(int layout)
	{
		for (int k = layout >= 0 && layout < layouts.length ? layouts[layout].length - 1 : -1; k >= 0; k--) {
			if ((layouts[layout][k][FLAGS] & SELECTED) != 0) {
				return true;
			}
		}
		return false;
	}

	static void releaseItem(int layout)
	{
		for (int k = layout >= 0 && layout < layouts.length ? layouts[layout].length - 1 : -1; k >= 0; k--) {
			changeFlag(layout, k, SELECTED, false);
		}
	}

	static void resetHighlights()
	{
		for (int l = 0; l < layouts.length; l++) {
			releaseItem(l);
		}
	}

	/** Scrolls the whole layout: its items are drawn and loaded moved by offset. */
	static void setScroll(int layout, int offset)
	{
		if (layout >= 0 && layout < layouts.length && layoutScroll[layout] != offset) {
			layoutScroll[layout] = offset;
			layoutsChanged = true;
		}
		lastScroll = offset;
	}

	/** Starts auto-scrolling the text of an item from its start. */
	static void markScrollable(int layout, int item)
	{
		changeFlag(layout, item, AUTO_SCROLL, true);
		changeColumn(layout, item, SHIFT, 0);
	}

	/** Gives the item the current scrollStep and scrollDirection. */
	static void updateScroll(int layout, int item)
	{
		changeColumn(layout, item, STEP, scrollStep);
		changeColumn(layout, item, DIR, scrollDirection);
	}

	/** Advances the auto-scrolling items of the layout by ms. */
	static void updateLayout(int layout, int ms)
	{
		for (int k = layout >= 0 && layout < layouts.length ? layouts[layout].length - 1 : -1; k >= 0; k--) {
			int[] it = layouts[layout][k];
			if ((it[FLAGS] & AUTO_SCROLL) != 0 && it[STEP] > 0 && ms > 0) {
				it[SHIFT] = (it[SHIFT] + it[STEP] * ms) % 100000000;
				layoutsChanged = true;
			}
		}
	}

	static void refresh()
	{
		layoutsChanged = true;
	}

	static boolean needsRepaint()
	{
		return layoutsChanged;
	}

	/** Draws every visible item of the layout moved by x, y. */
	static void drawElement(Graphics g, int layout, int x, int y)
	{
		drawLayout(g, layout, x, y, false);
	}

	/** Per-frame draw of a layout at its offset; highlighted marks its pressed item with a focus frame. */
	static void drawItem(Graphics g, int layout, int dx, int dy, boolean highlighted)
	{
		drawLayout(g, layout, dx, dy, highlighted);
		layoutsChanged = false;
	}

	private static void drawLayout(Graphics g, int layout, int dx, int dy, boolean focus)
	{
		if (layout < 0 || layout >= layouts.length || drawDepth > 4) {
			return;
		}
		drawDepth++;
		int scroll = layoutScroll[layout];
		if (scrollsAlongX[layout]) {
			dx += scroll;
		} else {
			dy += scroll;
		}
		int[][] items = layouts[layout];
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// panels first, texts last, so the filled placeholder frames and panels never hide an item
		for (int pass = 0; pass < 3; pass++)
		for (int k = 0; k < items.length; k++) {
			int[] it = items[k];
			if (drawPass(it, k) != pass) {
				continue;
			}
			if (k > 0 && items[k - 1][TYPE] == 3 && (items[k - 1][FLAGS] & VISIBLE) != 0) {
				g.clipRect(items[k - 1][X] + dx, items[k - 1][Y] + dy, items[k - 1][W], items[k - 1][H]);
			}
			if (it[TARGET] >= 0 && (it[FLAGS] & VISIBLE) != 0) {
				// the game fills the shown layout for this container first (the table's seats)
				GameScreen.fillSeatDetails(layout, k);
			}
			drawOne(g, it, itemTexts[layout][k], dx, dy, focus, pass == 0);
			if (layout == listRectGroup && k == listRectIndex && (it[FLAGS] & VISIBLE) != 0) {
				drawCells(g, it[X] + dx, it[Y] + dy, it[W], it[H]);
			}
			g.setClip(cx, cy, cw, ch);
		}
		drawDepth--;
	}

	/**
	 * 0: a panel, a box that is the layout's first item or spans the screen's width; it stands for the
	 * layout's backdrop art and is drawn filled, before the rest. 2: a text, drawn last. 1: the others.
	 */
	private static int drawPass(int[] it, int k)
	{
		return it[TYPE] == 2 ? 2 : it[TYPE] == 1 && (k == 0 || it[W] >= 320) ? 0 : 1;
	}

	private static void drawOne(Graphics g, int[] it, String text, int dx, int dy, boolean focus, boolean panel)
	{
		int f = it[FLAGS];
		if ((f & VISIBLE) == 0) {
			return;
		}
		int type = it[TYPE], x = it[X] + dx, y = it[Y] + dy, w = it[W], h = it[H];
		Pile p = null;
		if (type == 0 || type == 12 || type == 17) {
			p = (Pile) slot(layoutSheets, it[SHEET]);
			if (p != null && it[FRAME] >= 0) {
				p.drawFrame(g, it[FRAME], x, y);
				w = p.getFrameWidth(it[FRAME]);
				h = p.getFrameHeight(it[FRAME]);
			}
		} else if (type == 1) {
			if (panel) {
				g.setColor((f & ENABLED) != 0 ? 0x283C50 : 0x18242E);
				g.fillRect(x, y, w, h);
			}
			g.setColor((f & ENABLED) != 0 ? 0x808080 : 0x404040);
			g.drawRect(x, y, w - 1, h - 1);
		} else if (type == 2) {
			drawText(g, it, text != null ? text : it[TEXT] >= 0 ? getString(it[TEXT]) : null, x, y);
		}
		if (it[ARC_ANGLE] != 0) {
			// a 3-px ring, so the seat under the timer stays readable
			g.setColor(0xFFFF00);
			for (int i = 0; i < 3 && w > 2 * i && h > 2 * i; i++) {
				g.drawArc(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, it[ARC_START], it[ARC_ANGLE]);
			}
		}
		if ((f & CHECKED) != 0 && w > 4 && h > 4) {
			// a small green mark at the left edge, clear of the text centred in the item
			int m = Math.min(10, Math.min(w, h) - 4);
			g.setColor(0x40C040);
			g.fillRect(x + 3, y + (h - m) / 2, m, m);
		}
		if ((f & SELECTED) != 0 && w > 0 && h > 0) {
			g.setColor(0xFFFFFF);
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
			if (focus) {
				g.drawRect(x, y, w - 1, h - 1);
			}
		}
		if (it[TARGET] >= 0) {
			drawLayout(g, it[TARGET], x, y, focus);
		}
	}

	private static Object slot(Object[] a, int i)
	{
		return a != null && i >= 0 && i < a.length ? a[i] : null;
	}

	/** Wrapped text centred in the item box (320 wide around x when the box has no width); auto-scroll moves it up, looping. */
	private static void drawText(Graphics g, int[] it, String s, int x, int y)
	{
		Pile font = (Pile) slot(layoutFonts, it[SHEET]);
		if (font == null) {
			font = (Pile) slot(layoutFonts, 0);
		}
		if (s == null || font == null) {
			return;
		}
		int w = it[W] > 0 ? it[W] : 320;
		if (it[W] <= 0) {
			x -= 160;
		}
		short[] lines = font.wrapText(s, w, false);
		int line = font.getLineHeight() + font.getLineSpacing();
		int h = it[H] > 0 ? it[H] : lines[0] * line;
		g.clipRect(x, y, w, h);
		int extent = lines[0] * line;
		if ((it[FLAGS] & AUTO_SCROLL) != 0 && extent > h) {
			y += h - (it[SHIFT] / 1000 + (it[DIR] < 0 ? 0 : h)) % (extent + h);
		}
		font.drawWrapped(g, s, lines, y);
	}

	/** Draws the list cells inside the viewport at x, y, w, h, moved by scrollPos. */
	private static void drawCells(Graphics g, int x, int y, int w, int h)
	{
		int[] cell = bounds(cellRectGroup, cellRectIndex);
		if (cell[2] <= 0 || cell[3] <= 0 || cellRectGroup < 0 || cellRectGroup >= layouts.length) {
			return;
		}
		g.clipRect(x, y, w, h);
		int kx = g.getClipX(), ky = g.getClipY(), kw = g.getClipWidth(), kh = g.getClipHeight();
		int[][] items = layouts[cellRectGroup];
		int[] row = new int[COLUMNS];
		for (int r = 0; r < listSize; r++) {
			int line = r / columnCount, across = r % columnCount;
			int cx = x + (verticalScroll ? across * cell[2] : scrollPos + line * cell[2]);
			int cy = y + (verticalScroll ? scrollPos + line * cell[3] : across * cell[3]);
			if (cx >= x + w || cy >= y + h || cx + cell[2] <= x || cy + cell[3] <= y) {
				continue;
			}
			for (int pass = 0; pass < 3; pass++)
			for (int k = 0; k < items.length; k++) {
				if (drawPass(items[k], k) != pass) {
					continue;
				}
				System.arraycopy(items[k], 0, row, 0, COLUMNS);
				String text = itemTexts[cellRectGroup][k];
				for (int c = 0; c < listColumns.size(); c++) {
					Object[] b = listColumns.elementAt(c);
					if (((Integer) b[0]).intValue() != k) {
						continue;
					}
					int prop = ((Integer) b[1]).intValue();
					if (b[2] instanceof String[]) {
						String[] v = (String[]) b[2];
						text = r < v.length ? v[r] : null;
						continue;
					}
					int[] v = (int[]) b[2];
					int value = r < v.length ? v[r] : 0;
					if (prop == 0) {
						row[FRAME] = value;
					} else if (prop == 2) {
						row[TEXT] = value;
						text = null;
					} else if (prop == 5) {
						row[FLAGS] = value != 0 ? row[FLAGS] | VISIBLE : row[FLAGS] & ~VISIBLE;
					} else if (prop == 7) {
						row[FLAGS] = value != 0 ? row[FLAGS] | SELECTED : row[FLAGS] & ~SELECTED;
					} else if (prop == 8) {
						row[STYLE] = value;
					}
				}
				drawOne(g, row, text, cx - cell[0], cy - cell[1], false, pass == 0);
				g.setClip(kx, ky, kw, kh);
			}
		}
	}

	/*
	 * Configures the touch list. Cells per line = perLine, reduced to as many as fit across the
	 * viewport. Bindings and row count start empty.
	 */
	static void openList(int listLayout, int listItem, int cellLayout, int cellItem, int perLine, boolean vertical)
	{
		listRectGroup = listLayout;
		listRectIndex = listItem;
		cellRectGroup = cellLayout;
		cellRectIndex = cellItem;
		verticalScroll = vertical;
		listPerLine = Math.max(1, perLine);
		listColumns.removeAllElements();
		listSize = 0;
		updateListRange();
	}

	/** Drops the list, its selection and its scroll. */
	static void resetLayout()
	{
		listRectGroup = cellRectGroup = -1;
		listColumns.removeAllElements();
		listSize = scrollPos = scrollHeight = dragDistance = 0;
		selected = activated = hovered = -1;
		selectPressed = false;
		layoutsChanged = true;
	}

	static void resetScroll()
	{
		scrollPos = dragDistance = 0;
		layoutsChanged = true;
	}

	/** Row r of the list shows values[r] as property prop of cell item cellItem (0 frame, 2 text id, 5 shown, 7 pressed, 8 style). */
	static void setIntColumn(int cellItem, int prop, int[] values)
	{
		bindColumn(cellItem, prop, values, values == null ? -1 : values.length);
	}

	/** Row r shows values[r] as the text of cell item cellItem. */
	static void setTextColumn(int cellItem, int prop, String[] values)
	{
		bindColumn(cellItem, prop, values, values == null ? -1 : values.length);
	}

	private static void bindColumn(int cellItem, int prop, Object values, int rows)
	{
		for (int c = listColumns.size() - 1; c >= 0; c--) {
			Object[] b = listColumns.elementAt(c);
			if (((Integer) b[0]).intValue() == cellItem && ((Integer) b[1]).intValue() == prop) {
				listColumns.removeElementAt(c);
			}
		}
		if (rows >= 0) {
			listColumns.addElement(new Object[] { Integer.valueOf(cellItem), Integer.valueOf(prop), values });
			listSize = rows;
		}
		updateListRange();
	}

	/** columnCount and scrollHeight (lowest scrollPos, <= 0) from the viewport, cell size and row count; clamps scrollPos. */
	private static void updateListRange()
	{
		int[] view = bounds(listRectGroup, listRectIndex);
		int[] cell = bounds(cellRectGroup, cellRectIndex);
		int across = verticalScroll ? cell[2] : cell[3];
		int fit = across > 0 ? (verticalScroll ? view[2] : view[3]) / across : listPerLine;
		columnCount = Math.max(1, Math.min(listPerLine, fit));
		int lines = (listSize + columnCount - 1) / columnCount;
		scrollHeight = Math.min(0, (verticalScroll ? view[3] - lines * cell[3] : view[2] - lines * cell[2]));
		scrollPos = Math.max(scrollHeight, Math.min(0, scrollPos));
		layoutsChanged = true;
	}

	// ---- Record stores ("com" and "usr", one record each) ----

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

	// ---- Sound set-up (GameScreen plays the clips itself) ----

	/** Pack "/0" holds the sound set-up; it has no entries the game reads, so opening it is all. */
	static void loadSounds(String name)
	{
		openPack(name);
		closePack();
	}

	// ---- Billing. STAND-IN for the billing service, the store's test back end: answers unpaid, no purchase completes ----

	/** 0 idle; submit makes it 6 (ready); every purchase request ends 8 (failed, unpaid). */
	private static int billingState = 0;

	/** Catalogue entries 2 and 3: the chip packs GameScreen lists and pays (its packPayouts[1], [2]). */
	private static final String[] catalogue = {null, null, "250000", "650000"};

	static boolean supportsPurchases()
	{
		return true;
	}

	static boolean isPurchaseLoaded()
	{
		return true;
	}

	static int purchaseStatus()
	{
		return billingState;
	}

	/** 0: billing reachable (-1 / -6 would mean unavailable). */
	static int getStatus()
	{
		return 0;
	}

	static int getEntryCount()
	{
		return catalogue.length;
	}

	static String getEntry(int index, String key)
	{
		return "Cash".equals(key) && index >= 0 && index < catalogue.length ? catalogue[index] : null;
	}

	static String getEntryName(int index)
	{
		return getEntry(index, "Cash");
	}

	/** Not "http_2d": no entry is bought over that link. */
	static String getEntryType(int index)
	{
		return "";
	}

	static void startPurchase(int entry)
	{
		billingState = 8;
	}

	static void resetPurchase()
	{
		billingState = 0;
	}

	static void submit(String language)
	{
		billingState = 6;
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

	// ---- Random, maths and binary helpers ----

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

	// ---- Platform ----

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
			queuedPause = true;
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
