import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet and bitmap font. The art is missing: every frame is a blank placeholder, a filled
 * rectangle of the frame's size (a dark shade per sheet tinted by the current palette, with a darker
 * 1-px border), and text is measured and
 * drawn with the MIDP device font. A palette is one colour; the two image caches hold built frame
 * images up to a number of frames each.
 */
public final class Pile {

	// width of the text given to the last measure call
	public static int textWidth;

	private static final Vector[] caches = {new Vector(), new Vector()};

	private static final int[] cacheLimits = {-1, -1};

	private static int selectedCache;

	private short[] frameSizes = new short[0];

	private int[][] animations = new int[0][];

	private int lineHeight = -1;

	private int[] loadedColors = {0xFFFFFF};

	private int[] colors = {0xFFFFFF};

	private boolean[] keptPalettes = new boolean[1];

	private int palette;

	private Image[] images;

	private int cache = -1;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// dark base shade of the sheet's frames, picked from its descriptor so sheets differ
	private int shade = 0x304050;

	// frames drawn on drawnOn so far (x, y, w, h, frame), and their sheets; a new Graphics (each tick) starts anew
	private static Graphics drawnOn;

	private static final int[] drawn = new int[5 * 128];

	private static final Pile[] drawnSheets = new Pile[128];

	private static int drawnCount;

	private static final int[] SHADES = {0x304050, 0x305030, 0x503030, 0x504020, 0x403050, 0x205050, 0x404040, 0x302060};

	/**
	 * Reads the descriptor text from offset: "F w h" frames, "A frame:ms ..." animations and
	 * "H h", the line height of a font.
	 */
	public final void load(byte[] data, int offset) {
		String text;
		try {
			text = new String(data, offset, data.length - offset, "UTF-8");
		} catch (Exception e) {
			text = new String(data, offset, data.length - offset);
		}
		Vector frames = new Vector();
		Vector anims = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String[] t = split(text.substring(start, end).trim(), ' ');
			start = end + 1;
			if (t.length == 0) {
				continue;
			}
			if ("F".equals(t[0]) && t.length >= 3) {
				frames.addElement(new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2])});
			} else if ("A".equals(t[0])) {
				int[] a = new int[(t.length - 1) * 2];
				for (int i = 1; i < t.length; i++) {
					int c = t[i].indexOf(':');
					a[(i - 1) * 2] = Integer.parseInt(c < 0 ? t[i] : t[i].substring(0, c));
					a[(i - 1) * 2 + 1] = c < 0 ? 0 : Integer.parseInt(t[i].substring(c + 1));
				}
				anims.addElement(a);
			} else if ("H".equals(t[0]) && t.length >= 2) {
				this.lineHeight = Integer.parseInt(t[1]);
			}
		}
		this.shade = SHADES[(text.hashCode() & 0x7FFFFFFF) % SHADES.length];
		this.frameSizes = new short[frames.size() * 2];
		for (int i = 0; i < frames.size(); i++) {
			int[] f = (int[]) frames.elementAt(i);
			this.frameSizes[i * 2] = (short) f[0];
			this.frameSizes[i * 2 + 1] = (short) f[1];
		}
		this.animations = new int[anims.size()][];
		anims.copyInto(this.animations);
		if (this.lineHeight > 0) {
			// the largest device font that fits the line height
			int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
			for (int i = 0; i < sizes.length; i++) {
				this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
				if (this.font.getHeight() <= this.lineHeight) {
					break;
				}
			}
		}
		this.images = null;
	}

	private static String[] split(String s, char c) {
		Vector v = new Vector();
		int i = 0;
		while (i < s.length()) {
			int j = s.indexOf(c, i);
			if (j < 0) {
				j = s.length();
			}
			if (j > i) {
				v.addElement(s.substring(i, j));
			}
			i = j + 1;
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	// ---- image caches ----

	public static void selectCache(int cache) {
		selectedCache = cache;
	}

	/** Empties both caches; the sheets they held drop their images. */
	public static void clearCache() {
		for (int c = 0; c < caches.length; c++) {
			while (caches[c].size() > 0) {
				Pile p = (Pile) caches[c].elementAt(0);
				caches[c].removeElementAt(0);
				p.images = null;
				p.cache = -1;
			}
		}
	}

	/** Cache 0 of size 100 and cache 1 of size 50 at start-up; size counts frame images. */
	public static void setCacheSize(int cache, int size) {
		cacheLimits[cache] = size;
		trim(cache);
	}

	// drops the images of the least recently cached sheets until the cache fits
	private static void trim(int c) {
		int total = 0;
		for (int i = 0; i < caches[c].size(); i++) {
			total += ((Pile) caches[c].elementAt(i)).frameCount();
		}
		while (cacheLimits[c] >= 0 && total > cacheLimits[c] && caches[c].size() > 1) {
			Pile p = (Pile) caches[c].elementAt(0);
			caches[c].removeElementAt(0);
			total -= p.frameCount();
			p.images = null;
			p.cache = -1;
		}
	}

	/** Builds the frame images if needed and puts the sheet into the selected cache. */
	public final void cacheImages() {
		moveToCache(selectedCache);
	}

	/** Moves the sheet into cache c (0 for the "/2" sheets, 1 for the "/3" sheets). */
	public final void setAnimation(int c) {
		moveToCache(c);
	}

	private void moveToCache(int c) {
		if (this.cache >= 0) {
			caches[this.cache].removeElement(this);
			this.cache = -1;
		}
		if (frameCount() == 0) {
			return;
		}
		if (this.images == null) {
			buildImages();
		}
		this.cache = c;
		caches[c].addElement(this);
		trim(c);
	}

	// fill colour: the sheet's shade (3/4) tinted by the current palette (1/4); light text stays readable on it
	private int fillColor() {
		return (shade >> 2 & 0x3F3F3F) * 3 + (colors[palette] >> 2 & 0x3F3F3F);
	}

	/** Builds one image per frame: filled with the fill colour, framed by a border of half its brightness. */
	public final void buildImages() {
		int n = frameCount();
		this.images = new Image[n];
		int color = 0xFF000000 | fillColor();
		int border = 0xFF000000 | (color >> 1 & 0x7F7F7F);
		for (int f = 0; f < n; f++) {
			int w = getFrameWidth(f);
			int h = getFrameHeight(f);
			if (w <= 0 || h <= 0) {
				continue;
			}
			int[] argb = new int[w * h];
			for (int i = 0; i < argb.length; i++) {
				argb[i] = color;
			}
			for (int x = 0; x < w; x++) {
				argb[x] = border;
				argb[(h - 1) * w + x] = border;
			}
			for (int y = 0; y < h; y++) {
				argb[y * w] = border;
				argb[y * w + w - 1] = border;
			}
			this.images[f] = Image.createRGBImage(argb, w, h, true);
		}
	}

	/**
	 * Frees the sheet: it leaves its cache and drops its images, frames and animations, so a
	 * buildImages or cacheImages that follows does nothing.
	 */
	public final void release() {
		if (this.cache >= 0) {
			caches[this.cache].removeElement(this);
			this.cache = -1;
		}
		this.images = null;
		this.frameSizes = new short[0];
		this.animations = new int[0][];
	}

	// ---- palettes ----

	public final int paletteCount() {
		return colors.length;
	}

	/** Palette data from a pack: one RGB565 colour per palette. */
	public final void setPalette(short[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		int[] c = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xFFFF;
			c[i] = ((v >> 11 & 31) * 255 / 31) << 16 | ((v >> 5 & 63) * 255 / 63) << 8 | (v & 31) * 255 / 31;
		}
		this.loadedColors = c;
		this.colors = new int[c.length];
		System.arraycopy(c, 0, this.colors, 0, c.length);
		this.keptPalettes = new boolean[c.length];
		if (this.palette >= c.length) {
			this.palette = 0;
		}
		this.images = null;
	}

	/** Selects the palette that frames and text are drawn with. */
	public final void setPalette(int index) {
		if (index >= 0 && index < colors.length && index != this.palette) {
			this.palette = index;
			this.images = null;
		}
	}

	/** Marks palette pal as kept, so initPalette leaves its current colour. */
	public final void keepPalette(int pal) {
		keptPalettes[pal] = true;
	}

	/** Restores palette pal to its loaded colour unless it is kept (the other arguments are unused). */
	public final void initPalette(int pal, int a, int b, int c) {
		if (!keptPalettes[pal]) {
			colors[pal] = loadedColors[pal];
		}
	}

	/** Darkens palette pal to half brightness (a blocked sheet). */
	public final void shadePalette(int pal, int a, int b) {
		colors[pal] = (colors[pal] >> 1) & 0x7F7F7F;
	}

	/** Gives palette pal (-1: every palette) the colour rgb. */
	public final void setColor(int pal, int rgb, int unused) {
		for (int i = 0; i < colors.length; i++) {
			if (pal == -1 || pal == i) {
				colors[i] = rgb & 0xFFFFFF;
			}
		}
	}

	/** Swaps palette pal (-1: every palette) to its complementary colour. */
	public final void swapColor(int pal, int a, int b) {
		for (int i = 0; i < colors.length; i++) {
			if (pal == -1 || pal == i) {
				colors[i] ^= 0xFFFFFF;
			}
		}
	}

	// ---- frames ----

	private int frameCount() {
		return frameSizes.length >> 1;
	}

	public final int getFrameWidth(int frame) {
		return frame < 0 || frame >= frameCount() ? 0 : frameSizes[frame << 1];
	}

	public final int getFrameHeight(int frame) {
		return frame < 0 || frame >= frameCount() ? 0 : frameSizes[(frame << 1) + 1];
	}

	/** The descriptor gives no anchor, so a frame's top left corner is its position. */
	public final int getFrameOffsetX(int frame) {
		return 0;
	}

	public final int getFrameOffsetY(int frame) {
		return 0;
	}

	/** Blank frames carry no touch rectangles. */
	public final int getFrameRectCount(int frame) {
		return 0;
	}

	/** Writes x, y, w, h of the frame's bounds into out. */
	public final void getFrameRect(int frame, int idx, int[] out) {
		out[0] = getFrameOffsetX(frame);
		out[1] = getFrameOffsetY(frame);
		out[2] = getFrameWidth(frame);
		out[3] = getFrameHeight(frame);
	}

	/**
	 * Draws frame as the placeholder filled rectangle with its top left at x, y. A frame that wholly
	 * covers another frame drawn before it on g (not a redraw of itself) stands for overlay art (a ring,
	 * a glow, a mark) and is drawn as its outline, so it hides nothing.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		if (g == null || frame < 0 || frame >= frameCount()) {
			return;
		}
		if (g != drawnOn) {
			drawnOn = g;
			drawnCount = 0;
		}
		int w = getFrameWidth(frame), h = getFrameHeight(frame);
		int ax = x + g.getTranslateX(), ay = y + g.getTranslateY();
		boolean overlay = false;
		for (int i = Math.min(drawnCount, 128) - 1; i >= 0 && !overlay; i--) {
			int r = i * 5;
			overlay = drawn[r] >= ax && drawn[r + 1] >= ay && drawn[r] + drawn[r + 2] <= ax + w && drawn[r + 1] + drawn[r + 3] <= ay + h
					&& (drawn[r + 2] < w || drawn[r + 3] < h || drawnSheets[i] != this || drawn[r + 4] != frame);
		}
		int r = drawnCount % 128 * 5;
		drawn[r] = ax;
		drawn[r + 1] = ay;
		drawn[r + 2] = w;
		drawn[r + 3] = h;
		drawn[r + 4] = frame;
		drawnSheets[drawnCount++ % 128] = this;
		if (overlay) {
			g.setColor(0xE0E0A0);
			g.drawRect(x, y, w - 1, h - 1);
			return;
		}
		if (this.images == null && this.cache >= 0) {
			buildImages();
		}
		if (this.images != null && this.images[frame] != null) {
			g.drawImage(this.images[frame], x, y, Graphics.TOP | Graphics.LEFT);
		} else if (getFrameWidth(frame) > 0 && getFrameHeight(frame) > 0) {
			int c = fillColor();
			g.setColor(c);
			g.fillRect(x, y, getFrameWidth(frame), getFrameHeight(frame));
			g.setColor(c >> 1 & 0x7F7F7F);
			g.drawRect(x, y, getFrameWidth(frame) - 1, getFrameHeight(frame) - 1);
		}
	}

	// ---- animations (read by Animator) ----

	public final int getAnimationLength(int anim) {
		return anim < 0 || anim >= animations.length ? 0 : animations[anim].length >> 1;
	}

	public final int getAnimationFrame(int anim, int step) {
		return animations[anim][step << 1];
	}

	public final int getAnimationDuration(int anim, int step) {
		return animations[anim][(step << 1) + 1];
	}

	// ---- font ----

	/** Resets the text state: palette 0. */
	public final void resetFont() {
		setPalette(0);
	}

	public final int getLineHeight() {
		return lineHeight > 0 ? lineHeight : font.getHeight();
	}

	/** The device font's height already includes its leading. */
	public final int getLineSpacing() {
		return 0;
	}

	/** Sets textWidth to the width of the widest line of s. */
	public final void measure(String s) {
		int w = 0;
		if (s != null) {
			int start = 0;
			while (start <= s.length()) {
				int end = s.indexOf('\n', start);
				if (end < 0) {
					end = s.length();
				}
				w = Math.max(w, font.substringWidth(s, start, end - start));
				start = end + 1;
			}
		}
		textWidth = w;
	}

	/**
	 * Wraps s into lines no wider than width (0 or less: no limit), breaking at '\n', then at
	 * spaces, and inside a word only when the word alone is too wide. Result: [0] = line count,
	 * then the start and end index of each line. The flag is unused.
	 */
	public final short[] wrapText(String s, int width, boolean unused) {
		if (s == null) {
			s = "";
		}
		Vector v = new Vector();
		int len = s.length();
		int start = 0;
		while (true) {
			int nl = s.indexOf('\n', start);
			int end = nl < 0 ? len : nl;
			int ls = start;
			while (true) {
				int le = end;
				if (width > 0 && font.substringWidth(s, ls, end - ls) > width) {
					int sp = -1;
					for (int i = ls + 1; i < end; i++) {
						if (s.charAt(i) == ' ' && font.substringWidth(s, ls, i - ls) <= width) {
							sp = i;
						}
					}
					if (sp > 0) {
						le = sp;
					} else {
						le = ls + 1;
						while (le < end && font.substringWidth(s, ls, le + 1 - ls) <= width) {
							le++;
						}
					}
				}
				v.addElement(new short[] {(short) ls, (short) le});
				if (le >= end) {
					break;
				}
				ls = s.charAt(le) == ' ' ? le + 1 : le;
			}
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		short[] r = new short[1 + v.size() * 2];
		r[0] = (short) v.size();
		for (int i = 0; i < v.size(); i++) {
			short[] l = (short[]) v.elementAt(i);
			r[1 + i * 2] = l[0];
			r[2 + i * 2] = l[1];
		}
		return r;
	}

	/** Draws the lines of a wrapText layout from y down, centred in the clip's width. */
	public final void drawWrapped(Graphics g, String s, short[] layout, int y) {
		int x = g.getClipX() + g.getClipWidth() / 2;
		g.setFont(font);
		g.setColor(colors[palette]);
		for (int i = 0; i < layout[0]; i++) {
			int ls = layout[1 + i * 2];
			int le = layout[2 + i * 2];
			g.drawSubstring(s, ls, le - ls, x, y + i * (getLineHeight() + getLineSpacing()), Graphics.TOP | Graphics.HCENTER);
		}
	}
}
