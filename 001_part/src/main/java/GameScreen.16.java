/*
 * Holds the static state and helpers behind the game's screens. Info tabs are built by joining
 * localized strings into one text element, then measuring the wrapped text to set up a scroll
 * slider. Backdrops are drawn per screen id into an off-screen buffer. A fixed pool of 25 animated
 * sprites is kept in parallel arrays, and on-screen items have packed state words with per-screen
 * snapshots. Settings and progress live in one byte array, written as a shared "com" record and a
 * per-user "usr" record. Most helpers share the ScreenBase.elem* fields, so each loadElement call
 * replaces what the previous one loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends ScreenBase
{
	private static boolean					suspended			= false;
	private static boolean					resumePending		= false;
	private static boolean					firstRun			= true;
	public static int						selectedIndex		= -1;
	private static boolean					screenChanged;
	private static boolean					exitRequested;
	private static byte[]					loadBuffer;
	private static int[]					tempValues;
	private static boolean					keyHeld;
	private static int						elapsedFrames;
	private static boolean					inputLocked			= false;
	private static int						lastKey;
	private static int						keyRepeatCount;
	private static int						keyRepeatDelay;
	private static int[]					keyStates;
	private static int[]					pointerXs;
	private static int[]					pointerYs;
	private static boolean					unlocked;
	private static String					statusText;
	private static int						menuSelection;
	public static byte						soundVolume;
	private static int						menuOffset;
	private static int						menuCount;
	public static Sprite[]					spriteSheets;
	public static Sprite[]					fonts;
	private static int[]					frameRect;
	private static int						scrollX;
	private static int						scrollY;
	private static int						scrollSpeed;
	private static int						scrollLimit;
	private static int[]					scoreValues;
	private static String[]					menuLabels;
	private static int[]					levelData;
	private static int						pressedKName;
	private static byte[]					tileMap;
	public static int						selectedItem;
	private static int						sliderTop;
	private static int						sliderHeight;
	private static int						scrollStart;
	private static int						scrollEnd;
	private static int						scrollStep;
	private static int						scrollPosition;
	private static int						sliderPanelId;
	private static int						sliderElementId;
	private static boolean					sliderActive;
	private static boolean					redrawPending;
	private static String[]					textLines;
	private static boolean					gameCompleted;
	private static int						preservedSetting;
	private static int						infoTab;
	private static Image					backBuffer;
	/**
	 * Parallel arrays indexed by timer number, all armed together by setTimer.
	 */
	private static long[]					timerValues;
	private static int[]					timerFrames;
	private static boolean[]				timerActive;
	private static boolean[]				timerPaused;
	private static boolean[]				timerFired;
	/**
	 * Parallel pool arrays indexed by slot 0..24; bubbleData holds 13 ints per slot starting at
	 * slot * 13.
	 */
	private static AnimatedSprite[]			bubbles;
	private static int[]					bubbleData;
	private static Object[]					bubbleOwners;
	private static boolean[]				bubbleFree;
	private static boolean[]				bubbleForeground;
	private static StringBuffer				textBuffer;
	/**
	 * Source blocks for fillIntBlock and fillByteBlock, which copy up to 100 elements from them at
	 * a time, so each must hold at least 100 entries.
	 */
	private static final int[]				intFill;
	private static final byte[]				byteFill;
	private static byte[]					stateBytes;
	private static int[]					visibleItems;
	/**
	 * Each entry packs the item's group in the high 16 bits and its state in the low 16 bits.
	 */
	private static int[]					itemStates;
	private static short[]					itemXs;
	private static short[]					frameTicks;
	private static boolean[]				dirtyFlags;
	/**
	 * One snapshot of itemStates per screen, indexed by selectedIndex; each row must be at least
	 * itemStates.length long.
	 */
	private static int[][]					moveTable;
	private static boolean					boardActive;
	private static boolean					dragging;
	private static boolean					clickPending2;
	private static boolean					clickPending;
	private static int						pressedId;
	private static int						pressedValue;
	/**
	 * Bytes 0..217 are written to the "com" record and bytes 218..274 to the "usr" record, so the
	 * array must hold at least 275 bytes.
	 */
	private static byte[]					saveData;
	/**
	 * Set by markDirty and cleared only by flushSaveData once the matching record has been
	 * written.
	 */
	private static boolean					commonDirty;
	private static boolean					userDirty;
	private static boolean					freshInstall;
	private static boolean					introPending;
	private static boolean					tutorialPending;

	/**
	 * Shows the current infoTab: the matching button in panel 78 (elements 2..4) is selected and
	 * disabled, the others are enabled. For example, infoTab 1 selects element 3. The tab's text
	 * goes into element 79, or element 80 is used for tab 1, and the scroll slider is configured
	 * from the measured height.
	 */
	private static void showInfoTab()
	{
		for (int i = 0; i < 3; i++)
		{
			ScreenBase.setSelected(78, i + 2, i == infoTab); // Toggle highlight state for each tab
			ScreenBase.setEnabled(78, i + 2, i != infoTab); // Toggle disable state for each tab
		}

		fonts[0].resetFont(); // Reset text rendering settings

		int fontId = 0;
		int maxHeight;
		int[] textInfo;
		String text;

		switch (infoTab)
		{
			case 0:
				{
					maxHeight = 79;
					textBuffer.setLength(0);

					// Walks ids 2453..2461 but remaps some of them: 2455-2456 become 2463-2464,
					// and 2458-2460 become 2465-2467. For example, i 2459 fetches 2466. The break
					// at 2460 means 2461 is never appended. Each paragraph ends with a blank line.
					for (int i = 2453; i <= 2461; ++i)
					{
						if (i >= 2455 && i <= 2456)
						{
							textBuffer.append(new StringBuffer().append(Engine.getString(i - 2455 + 2463)).append("\n\n").toString());
						}
						else if (i >= 2458 && i <= 2460)
						{
							textBuffer.append(new StringBuffer().append(Engine.getString(i - 2458 + 2465)).append("\n\n").toString());
							if (i == 2460)
							{
								break;
							}
						}
						else
						{
							textBuffer.append(new StringBuffer().append(Engine.getString(i)).append("\n\n").toString());
						}
					}

					text = textBuffer.toString();
					ScreenBase.setElementText(79, 0, text);
					ScreenBase.loadElement(79, 0);
					fonts[0].resetFont();

					// Must run while element 79 is loaded so its width is used. The first returned
					// value is taken as a line count, so 10 lines with line height 12 and spacing
					// 2 give 140 pixels.
					textInfo = fonts[0].wrapText(text, ScreenBase.elemWidth, false);
					int textHeight = textInfo[0] * (fonts[0].getLineHeight() + fonts[0].getLineSpacing());
					ScreenBase.loadElement(78, 16);
					// Loads the viewport element 16 and scrolls from -top to -(bottom -
					// textHeight). With top 20, height 100 and text 140 the range is -20 to 20.
					startTransition(-ScreenBase.elemY, -((ScreenBase.elemY + ScreenBase.elemHeight) - textHeight));
					break;
				}
			case 1:
				{
					maxHeight = 80;
					ScreenBase.loadElement(80, 71);
					// Captured before the next loadElement overwrites ScreenBase.elemHeight with
					// the viewport's height.
					int oldHeight = ScreenBase.elemHeight;
					ScreenBase.loadElement(78, 16);
					startTransition(-ScreenBase.elemY, -((ScreenBase.elemY + ScreenBase.elemHeight) - oldHeight));
					break;
				}
			case 2:
				{
					maxHeight = 79;
					textBuffer.setLength(0);

					// Each id either appends itself (2469, 2472, 2473, 2475), is swapped for
					// another string depending on unlocked or online state, or appends nothing
					// (2476, and 2477 while offline).
					for (int i = 2468; i <= 2478; ++i)
					{
						switch (i)
						{
							case 2468:
								if (unlocked)
								{
									textBuffer.append(new StringBuffer().append(Engine.getString(2480)).append("\n\n").toString());
								}
								else
								{
									textBuffer.append(new StringBuffer().append(Engine.getString(2468)).append("\n\n").toString());
								}
								break;
							case 2470:
								textBuffer.append(new StringBuffer().append(Engine.getString(2481)).append("\n\n").toString());
								break;
							case 2471:
								if (isOnlineEnabled())
								{
									textBuffer.append(new StringBuffer().append(Engine.getString(2482)).append("\n\n").toString());
								}
								else if (!isOnlineEnabled())
								{
									textBuffer.append(new StringBuffer().append(Engine.getString(2484)).append("\n\n").toString());
								}
								else
								{
									textBuffer.append(new StringBuffer().append(Engine.getString(2471)).append("\n\n").toString());
								}
								break;
							case 2474:
								textBuffer.append(new StringBuffer().append(Engine.getString(2485)).append("\n\n").toString());
								break;
							case 2476:
								break;
							case 2477:
								if (isOnlineEnabled())
								{
									// The connection type string chooses between two texts:
									// "http_2d" gives 2487, any other value gives 2488.
									if ("http_2d".equals(getConnectionType()))
									{
										textBuffer.append(new StringBuffer().append(Engine.getString(2487)).append("\n\n").toString());
									}
									else
									{
										textBuffer.append(new StringBuffer().append(Engine.getString(2488)).append("\n\n").toString());
									}
								}
								break;
							case 2478:
								// Appended only while not unlocked; the online state picks between
								// id 2478 itself and 2489.
								if (!unlocked)
								{
									if (isOnlineEnabled())
									{
										textBuffer.append(new StringBuffer().append(Engine.getString(i)).append("\n\n").toString());
									}
									else if (!isOnlineEnabled())
									{
										textBuffer.append(new StringBuffer().append(Engine.getString(2489)).append("\n\n").toString());
									}
								}
								break;
							default:
								textBuffer.append(new StringBuffer().append(Engine.getString(i)).append("\n\n").toString());
								break;
						}
					}

					text = textBuffer.toString();
					ScreenBase.setElementText(79, 0, text);
					ScreenBase.loadElement(79, 0);

					textInfo = fonts[0].wrapText(text, ScreenBase.elemWidth, false);
					int maxLine = (textInfo[0] * (fonts[0].getLineHeight() + fonts[0].getLineSpacing()));
					ScreenBase.loadElement(78, 16);
					startTransition(ScreenBase.elemY * -1, -((ScreenBase.elemY + ScreenBase.elemHeight) - maxLine));
					break;
				}
			default:
				// Unknown tab ids set no text and no slider, and store 0 as the linked element.
				maxHeight = fontId;
		}

		// Element 17 is loaded before linkedElement is written, then refreshed so it points at 79
		// or 80 for the shown tab.
		ScreenBase.loadElement(78, 17);
		ScreenBase.linkedElement = maxHeight;
		ScreenBase.refreshElement(78, 17);
	}

	/**
	 * Sets up slider scrolling from start to end. The first frame height of element 78/15 is the
	 * end-cap size. The track is element 14 shrunk by one cap at each end; with y 30, height 100
	 * and cap 6 this gives top 36 and height 88. All fields are set before updateSliderLayout
	 * reads them.
	 */
	private static void startTransition(int start, int end)
	{
		ScreenBase.loadElement(78, 15);
		int edgeHeight = spriteSheets[ScreenBase.elemSprite].getFrameHeight(ScreenBase.elemFrame);
		sliderPanelId = 78;
		sliderElementId = 14;
		ScreenBase.loadElement(sliderPanelId, sliderElementId);
		sliderTop = edgeHeight + ScreenBase.elemY;
		sliderHeight = ScreenBase.elemHeight - (edgeHeight << 1);
		scrollStart = start;
		scrollEnd = end;
		scrollPosition = start;
		scrollStep = 1;
		sliderActive = true;
		updateSliderLayout();
	}

	/**
	 * Renders the static backdrop of a screen id into backBuffer by swapping Engine.graphics and
	 * restoring it afterwards. Ids -1 and 0 return before the swap. Unknown ids leave the buffer
	 * untouched.
	 */
	private static void drawScreen(int screen)
	{
		if (screen == -1 || screen == 0)
		{
			return;
		}

		Graphics previous = Engine.graphics;
		Engine.setGraphics(backBuffer.getGraphics());

		ScreenBase.resetHighlights();

		switch (screen)
		{
			case 11:
				spriteSheets[1].drawFrame(Engine.graphics, 1, 0, 0);
				break;
			case 13:
				spriteSheets[1].drawFrame(Engine.graphics, 1, 0, 0);
				ScreenBase.drawElement(Engine.graphics, 76, 0, 0);
				break;
			case 4:
				spriteSheets[1].drawFrame(Engine.graphics, 1, 0, 0);
				ScreenBase.drawElement(Engine.graphics, 76, 0, 0);
				break;
			case 5:
				ScreenBase.drawElement(Engine.graphics, 42, 0, 0);
				ScreenBase.drawElement(Engine.graphics, 76, 0, 0);
				break;
			case 3:
				spriteSheets[1].drawFrame(Engine.graphics, 1, 0, 0);
				ScreenBase.drawElement(Engine.graphics, 76, 0, 0);
				break;
			case 10:
				ScreenBase.commitElements();
				ScreenBase.drawElement(Engine.graphics, 56, 0, 0);
				drawScreen(9);
				break;
			case 9:
				Engine.setColor(0);
				// Clears a fixed 320x240 area, the size all these backdrops are drawn at.
				Engine.fillRect(0, 0, 320, 240);
				break;
			case 6:
				spriteSheets[1].drawFrame(Engine.graphics, 1, 0, 0);
				break;
			case 2:
				Engine.setColor(0);
				Engine.fillRect(0, 0, 320, 240);
				break;
			case 1:
				Engine.setColor(169722);
				Engine.fillRect(0, 0, 320, 240);
				// The sprite frame is drawn at the centre of the 320x240 area.
				spriteSheets[23].drawFrame(Engine.graphics, 0, 320 / 2, 240 / 2);
				break;
			case 12:
				handlePhase(3);
				refreshItemStatsIfNeeded(3);
				handleKeys(3);
				break;
			case 7:
				ScreenBase.drawElement(Engine.graphics, 59, 0, 0);
				break;
			case 8:
				spriteSheets[1].drawFrame(Engine.graphics, 1, 0, 0);
				break;
			default:
				break;
		}
		Engine.setGraphics(previous);

	}

	/**
	 * Arms a timer and clears its paused and fired flags, so a re-armed timer starts fresh.
	 */
	private static void setTimer(int index, long timer, int repeatCount)
	{
		timerValues[index] = timer;
		timerFrames[index] = repeatCount;
		timerActive[index] = true;
		timerPaused[index] = false;
		timerFired[index] = false;
	}

	/**
	 * Affects only timer slot 1.
	 */
	private static void pauseBubbleTimer()
	{
		timerPaused[1] = true;
	}

	/**
	 * Zero or negative counts as expired, so a timer whose value was never set also reads as
	 * expired.
	 */
	private static boolean isTimerExpired(int index)
	{
		if (timerValues[index] <= 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Moving bubble from start to end over duration. It uses loop count -1, is not foreground, and
	 * takes screen as both its tag and its screen.
	 */
	private static int addBubbleSimple(int startX, int startY, int endX, int endY, int duration, Sprite sprite, int animation, Object owner, int screen)
	{
		return addBubble(startX, startY, endX, endY, sprite, animation, duration, -1, owner, screen, false, screen);
	}

	/**
	 * Stationary bubble (start equals end) with duration -1, so the animation uses a loop count of
	 * 1.
	 */
	private static int addBubbleFor(int x, int y, Sprite sprite, int animation, Object owner, int tag, int screen)
	{
		return addBubble(x, y, x, y, sprite, animation, -1, 1, owner, tag, false, screen);
	}

	/**
	 * Claims the first free slot of 25 and returns its index, or -1 with nothing stored when all
	 * slots are busy. In bubbleData, +0..+3 hold start and end, +5 and +6 both get duration, and
	 * +7/+8 hold the current position. They also hold +9 animation, +10 loops, +11 tag and +12
	 * screen. Offset +4 is not written here.
	 */
	private static int addBubble(int startX, int startY, int endX, int endY, Sprite sprite, int animation, int duration, int loops, Object owner, int tag, boolean foreground, int screen)
	{
		int slot = -1;

		for (int i = 0; i < 25; ++i)
		{
			if (bubbleFree[i])
			{
				slot = i;
				break;
			}
		}

		if (slot != -1)
		{
			bubbleFree[slot] = false;
			bubbleForeground[slot] = foreground;
			bubbleOwners[slot] = owner;
			int base = slot * 13;
			bubbleData[base] = startX;
			bubbleData[base + 1] = startY;
			bubbleData[base + 2] = endX;
			bubbleData[base + 3] = endY;
			bubbleData[base + 7] = startX;
			bubbleData[base + 8] = startY;
			bubbleData[base + 5] = duration;
			bubbleData[base + 6] = duration;
			bubbleData[base + 9] = animation;
			bubbleData[base + 10] = loops;
			bubbleData[base + 11] = tag;
			bubbleData[base + 12] = screen;

			// Slot sprites are created once and reused whenever the slot is claimed again.
			if (bubbles[slot] == null) // if bubble haven't been created already then
			{
				bubbles[slot] = new AnimatedSprite(); // create new bubble
			}

			bubbles[slot].setSprite(sprite);

			// A duration of -1 hands the caller's loop count to the animation; timed bubbles pass
			// -1 instead.
			if (duration == -1)
			{
				bubbles[slot].setAnimation(animation, loops);
			}
			else
			{
				bubbles[slot].setAnimation(animation, -1);
			}
		}

		return slot;
	}

	/**
	 * Reports whether any busy slot shows this sprite, compared by reference. An animation of -1
	 * matches any animation. It returns false before the pool exists.
	 */
	public static final boolean hasBubbleFor(Sprite sprite, int animation)
	{
		if (bubbles == null)
		{
			return false;
		}

		for (int i = 0; i < 25; i++)
		{
			if (!bubbleFree[i])
			{
				if (bubbles[i] != null)
				{
					if (bubbleData[i * 13 + 9] != animation && animation != -1)
					{
						continue;
					}

					if (bubbles[i].getSprite() == sprite)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Only marks slots free; sprites and bubbleData stay in place for reuse by addBubble.
	 */
	private static void freeAllBubbles()
	{
		for (int i = 0; i < 25; i++)
		{
			bubbleFree[i] = true;
		}
	}

	/**
	 * Paints one layer of bubbles at their current position (+7/+8). Only busy slots whose screen
	 * (+12) equals selectedIndex and whose foreground flag matches the pass are drawn. Nothing is
	 * drawn while item 56 is enabled.
	 */
	private static void updateBubbles(boolean foreground)
	{
		if (bubbles == null || isItemEnabled(56))
		{
			return;
		}

		for (int i = 0; i < 25; i++)
		{
			int base = i * 13;

			if (bubbleData[base + 12] == selectedIndex)
			{

				if (!bubbleFree[i])
				{
					if (bubbles[i] != null)
					{
						if (foreground == bubbleForeground[i])
						{
							int x = bubbleData[base + 7];
							int y = bubbleData[base + 8];
							bubbles[i].setPosition(x, y);
							bubbles[i].paint();
						}
					}
				}
			}
		}
	}

	private static String getStringFormatted(String format, String arg)
	{
		String[] args = new String[1];
		args[0] = arg;
		return getStringFormatted(format, args);
	}

	public static String formatWithId(int id, String arg)
	{
		String[] args = new String[1];
		args[0] = arg;
		return getStringFormatted(Engine.getString(id), args);
	}

	private static String getStringFormatted2(int id, int argId)
	{
		String[] args = new String[1];
		args[0] = Engine.getString(argId);
		return getStringFormatted(Engine.getString(id), args);
	}

	private static String formatById(int id, Object[] args)
	{
		return getStringFormatted(Engine.getString(id), args);
	}

	/**
	 * Replaces each %d or %s with the next argument's string form, with no numeric formatting. A %
	 * before any other character, or at the end, is kept literally. For example, "Lv %d/%s" with
	 * {"3","5"} gives "Lv 3/5". It throws when there are more placeholders than arguments. It
	 * rebuilds the shared textBuffer, so any text still being assembled there is lost.
	 */
	private static String getStringFormatted(String format, Object[] args)
	{
		int argIndex = 0;
		textBuffer.setLength(0);
		int length = format.length();

		for (int i = 0; i < length; i++)
		{
			char current;

			if ((current = format.charAt(i)) == '%')
			{
				if (i != length - 1)
				{
					if (argIndex >= args.length)
					{
						throw new RuntimeException("In format string more pointer to arguments than elements in arguments array");
					}

					switch (format.charAt(i + 1))
					{
						case 'd':
						case 's':
							textBuffer.append(args[argIndex++]);
							// Skips the type letter so it is not copied after the argument.
							i++;
							break;
						default:
							textBuffer.append(current);
							break;
					}
				}
				else
				{
					textBuffer.append(current);
				}
			}
			else
			{
				textBuffer.append(current);
			}
		}

		return textBuffer.toString();
	}

	/**
	 * Fills target from intFill in 100-element chunks, then copies the remainder. A length of 250
	 * copies at 0 and 100, then 50 elements at 200. An empty target copies nothing.
	 */
	private static void fillIntBlock(int[] target)
	{
		int offset = 0;

		int remaining;
		for (; offset + 100 <= target.length; offset += 100)
		{
			System.arraycopy(intFill, 0, target, offset, 100);
		}

		if (offset < target.length)
		{
			remaining = target.length - offset;
			System.arraycopy(intFill, 0, target, offset, remaining);
		}
	}

	/**
	 * Same chunked fill as fillIntBlock, using byteFill.
	 */
	private static void fillByteBlock(byte[] target)
	{
		int offset = 0;

		int remaining;
		for (; offset + 100 <= target.length; offset += 100)
		{
			System.arraycopy(byteFill, 0, target, offset, 100);
		}

		if (offset < target.length)
		{
			remaining = target.length - offset;
			System.arraycopy(byteFill, 0, target, offset, remaining);
		}
	}

	/**
	 * A null array is ignored; entries are cleared and the array itself is kept.
	 */
	private static void clearStrings(String[] s)
	{
		if (s != null)
		{
			for (int i = 0; i < s.length; ++i)
			{
				s[i] = null;
			}
		}
	}

	/**
	 * Rectangles are stored as four shorts (x, y, width, height) starting at offset; values are
	 * cast to short.
	 */
	private static void setRect(short[] rects, int offset, int x, int y, int width, int height)
	{
		rects[offset] = (short) x;
		rects[offset + 1] = (short) y;
		rects[offset + 2] = (short) width;
		rects[offset + 3] = (short) height;
	}

	/**
	 * Stores the bounds of panel 31's element itemSub as rectangle number itemIndex, at offset
	 * itemIndex * 4.
	 */
	private static void saveItemRect(short[] rects, int itemIndex, int itemSub)
	{
		ScreenBase.loadElement(31, itemSub);
		setRect(rects, itemIndex << 2, ScreenBase.elemX, ScreenBase.elemY, ScreenBase.elemWidth, ScreenBase.elemHeight);
	}

	private static boolean checkRectHit(short[] rects, int index)
	{
		// Converts the rectangle number into its array offset (4 shorts per rectangle).
		index <<= 2;
		return Engine.hitTest(1, rects[index], rects[index + 1], rects[index + 2], rects[index + 3]);
	}

	private static boolean checkRectVisible(short[] rects, int index)
	{
		index <<= 2;
		return Engine.hitTest(3, rects[index], rects[index + 1], rects[index + 2], rects[index + 3]);
	}

	/**
	 * Only clickPending2 is checked here; clickPending does not count as a press.
	 */
	private static boolean isPressed(int id)
	{
		if (pressedId == id && clickPending2)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns -1 when the given id is not the pressed one.
	 */
	private static int getPressedValue(int id)
	{
		if (isPressed(id))
		{
			return pressedValue;
		}

		return -1;
	}

	/**
	 * Draws the items of one layer (foreground or background) and then commits the elements. On
	 * screen 34 only the items listed in visibleItems are drawn, in that order. Otherwise every
	 * item is drawn in index order. With showHighlight, the first visible highlighted item of this
	 * layer is drawn highlighted.
	 */
	private static void paintItems(Graphics g, boolean foreground, boolean showHighlight)
	{
		if (!boardActive)
		{
			return;
		}

		int highlighted = -1;

		// find if any item is highlighted
		if (showHighlight)
		{
			int found = -1;
			for (int i = 0; i < itemStates.length; i++)
			{
				if (isItemVisible(i, foreground) && ScreenBase.isHighlighted(i))
				{
					found = i;
					break;
				}
			}
			highlighted = found;
		}

		if (selectedIndex == 34)
		{
			for (int i = 0; i < visibleItems.length; i++)
			{
				if (isItemVisible(visibleItems[i], foreground))
				{
					if (visibleItems[i] == highlighted)
					{
						ScreenBase.drawItem(g, visibleItems[i], itemXs[visibleItems[i]], frameTicks[visibleItems[i]], true);
					}
					else
					{
						ScreenBase.drawItem(g, visibleItems[i], itemXs[visibleItems[i]], frameTicks[visibleItems[i]], false);
					}

				}
			}
		}
		else
		{
			for (int i = 0; i < itemStates.length; i++)
			{
				if (isItemVisible(i, foreground))
				{
					if (i == highlighted)
					{
						ScreenBase.drawItem(g, i, itemXs[i], frameTicks[i], true);
					}
					else
					{
						ScreenBase.drawItem(g, i, itemXs[i], frameTicks[i], false);
					}
				}
			}
		}

		ScreenBase.commitElements();
	}

	/**
	 * Upper 16 bits; for 0x00060004 this is 6.
	 */
	private static int getItemGroup(int item)
	{
		return itemStates[item] >> 16 & 0xffff;
	}

	/**
	 * Lower 16 bits; for 0x00060004 this is 4.
	 */
	private static int getItemFlags(int item)
	{
		return itemStates[item] & 0xffff;
	}

	/**
	 * State 2 is stored as 4, and both 2 and 5 end any drag. The group bits are kept. States 0 and
	 * 8 also release the item in ScreenBase.
	 */
	private static void setItemState(int item, int state)
	{
		if (state == 2)
		{
			dragging = false;
			state = 4;
		}
		else if (state == 5)
		{
			dragging = false;
		}

		itemStates[item] = getItemGroup(item) << 16 | state;
		if (state == 0 || state == 8)
		{
			ScreenBase.releaseItem(item);
		}
	}

	/**
	 * Resets position and ticks, sets state 4 and ORs group into the existing group bits, so bits
	 * from an earlier group remain. The item is flagged dirty.
	 */
	private static void initItemState(int item, int group)
	{
		itemXs[item] = 0;
		frameTicks[item] = 0;
		setItemState(item, 4);
		itemStates[item] |= group << 16; // Set group bits
		dirtyFlags[item] = true; // Mark as dirty
	}

	private static void resetItem(int item)
	{
		setItemState(item, 0); // Disable item

		if (ScreenBase.isHighlighted(item)) // If item is highlighted
		{
			ScreenBase.resetHighlights(); // Reset highlights
		}
	}

	/**
	 * With full, every screen's snapshot is also reset to group bits only, with state 0.
	 * Highlights are cleared either way.
	 */
	private static void resetItems(boolean full)
	{
		if (full) // Full reset
		{
			for (int screen = 0; screen < moveTable.length; screen++)
			{
				for (int item = 0; item < itemStates.length; item++)
				{
					moveTable[screen][item] = getItemGroup(item) << 16;
					setItemState(item, 0); // Disable item
				}
			}
		}
		else // Simple reset
		{
			for (int item = 0; item < itemStates.length; item++)
			{
				setItemState(item, 0); // Disable item
			}
		}

		ScreenBase.resetHighlights(); // Reset all highlights
	}

	/**
	 * State 8 hides an item just as state 0 does, since isItemVisible rejects both.
	 */
	private static void disableAllItems()
	{
		for (int item = 0; item < itemStates.length; item++)
		{
			setItemState(item, 8);
		}
	}

	/**
	 * Copies the live item states into the current screen's row; selectedIndex must be a valid
	 * row, so -1 fails.
	 */
	private static void backupItemStates()
	{
		System.arraycopy(itemStates, 0, moveTable[selectedIndex], 0, itemStates.length);
	}

	/**
	 * Overwrites the live states with the current screen's snapshot and drops highlights, because
	 * the highlighted item may no longer be visible.
	 */
	private static void restoreItemStates()
	{
		System.arraycopy(moveTable[selectedIndex], 0, itemStates, 0, itemStates.length);
		ScreenBase.resetHighlights();
	}

	/**
	 * Checks the foreground layer only when the group is exactly 2; any other group is checked as
	 * background. Group 6 passes through bit 0x4, while group 2 passes through bit 0x2.
	 */
	private static boolean isItemEnabled(int item)
	{
		if (itemStates == null)
		{
			return false;
		}

		return isItemVisible(item, getItemGroup(item) == 2);
	}

	/**
	 * Items in state 0 or 8 are never visible. Otherwise bit 0x2 of the group marks foreground
	 * items and bit 0x4 marks background ones. A null itemStates means nothing is visible.
	 */
	private static boolean isItemVisible(int item, boolean foreground)
	{
		if (itemStates == null)
		{
			return false;
		}

		if (getItemFlags(item) == 0 || getItemFlags(item) == 8)
		{
			return false;
		}

		if (foreground && (getItemGroup(item) & 0x2) != 0 || !foreground && (getItemGroup(item) & 0x4) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isAnyPointerActive()
	{
		if (clickPending || clickPending2)
		{
			return true;
		}

		return false;
	}

	/**
	 * Builds a bounding rectangle for an element, allocating one when rect is null. Type 1 uses
	 * the element's own box. Types 12 and 17 use the sprite frame's first rectangle, or else its
	 * offset and size. Frame -1 yields an all-zero rectangle. Other types keep the position with
	 * zero size. ScreenBase.elemX and elemY are shifted in place as a side effect.
	 */
	private static short[] computeRect(int panelId, int elementId, short[] rect, int offsetX, int offsetY)
	{
		if (rect == null)
		{
			rect = new short[4];
		}

		ScreenBase.loadElement(panelId, elementId);
		int height = 0;
		int width = 0;

		if (ScreenBase.elemType == 1)
		{

			height = ScreenBase.elemHeight;
			width = ScreenBase.elemWidth;
		}
		else if (ScreenBase.elemType == 12 || ScreenBase.elemType == 17)
		{
			int frame;
			if ((frame = ScreenBase.elemFrame) == -1)
			{
				rect[0] = 0;
				rect[1] = 0;
				rect[2] = 0;
				rect[3] = 0;
				return rect; // return zero rect case
			}

			if (spriteSheets[ScreenBase.elemSprite].getFrameRectCount(frame) > 0)
			{
				// Writes x, y, width and height into frameRect, so it needs at least four entries.
				spriteSheets[ScreenBase.elemSprite].getFrameRect(frame, 0, frameRect);
				width = frameRect[2];
				height = frameRect[3];
				ScreenBase.elemX += frameRect[0];
				ScreenBase.elemY += frameRect[1];
			}
			else
			{
				ScreenBase.elemX += spriteSheets[ScreenBase.elemSprite].getFrameOffsetX(frame);
				ScreenBase.elemY += spriteSheets[ScreenBase.elemSprite].getFrameOffsetY(frame);
				height = spriteSheets[ScreenBase.elemSprite].getFrameHeight(frame);
				width = spriteSheets[ScreenBase.elemSprite].getFrameWidth(frame);
			}
		}

		setRect(rect, 0, ScreenBase.elemX + offsetX, ScreenBase.elemY + offsetY, width, height);
		return rect;
	}

	/**
	 * A panel id of -1 means no redraw. Otherwise the element is deselected and a redraw is
	 * flagged.
	 */
	private static final void scheduleRedraw(int statePanelId, int stateId)
	{
		if (statePanelId == -1)
		{
			return;
		}

		redrawPending = true;
		ScreenBase.setSelected(statePanelId, stateId, false);
	}

	/**
	 * Resets the save block to defaults while carrying over the flag at 217 and the byte at 216
	 * across the wipe. A fresh install also queues the intro and tutorial. The old "com" store is
	 * deleted, and both records are then marked dirty and rewritten.
	 */
	private static void initSaveData(boolean forceOffline)
	{
		gameCompleted = isFlagSet(217);
		preservedSetting = saveData[216];
		if (freshInstall)
		{
			introPending = true;
			tutorialPending = true;
		}

		fillByteBlock(saveData);


		// Stored at the start of the user region: -1 when offline is forced or online is not the
		// default, otherwise 0.
		putInt(218, forceOffline || !isOnlineByDefault() ? -1 : 0);

		saveData[147] = -1;
		// Splits the 64-bit time into a high int at 148 and a low int at 152.
		setSaveTime(System.currentTimeMillis());

		saveData[234] = 0x01;
		saveData[173] = 0;
		setFlag(156, 0, true);
		setFlag(171, 0, true);
		setFlag(122, 0, false);
		setFlag(213, 0, false);
		setFlag(214, 0, false);
		setFlag(274, 0, false);
		for (int i = 1; i < 16; i++)
		{
			setFlag(171, i, false);
		}
		for (int i = 0; i < 8; i++)
		{
			setFlag(169, i, false);
		}
		for (int i = 0; i < 16; i++)
		{
			putShort(174 + (i << 1), 0);
		}
		for (int i = 0; i < 8; i++)
		{
			setFlag(170, i, false);
		}
		for (int i = 0; i < 8; i++)
		{
			setFlag(168, i, false);
		}
		for (int i = 0; i < 8; i++)
		{
			setFlag(273, i, false);
			setFlag(271, i, i == 7);
		}

		setSaveFlag(215, true);
		setSaveFlag(2, true);
		setSaveFlag(3, true);
		setSaveFlag(217, gameCompleted);
		saveData[216] = (byte) preservedSetting;

		setSaveValue(0, 0, 1);
		// delete old save
		try
		{
			// Deletes only when the store opens, and any failure is ignored, so the reset
			// continues.
			if (Engine.openStore("com") != null)
			{
				RecordStore.deleteRecordStore("com");
			}
		}
		catch (Throwable ignored)
		{
		}

		markDirty(true, true);
		flushSaveData();
		pressedKName = 0;
	}

	/**
	 * Only sets flags; flushSaveData is the only place they are cleared.
	 */
	private static void markDirty(boolean common, boolean user)
	{
		commonDirty |= common;
		userDirty |= user;
	}

	/**
	 * Writes the first 218 bytes as "com" and a 57-byte copy of bytes 218..274 as "usr". Each
	 * record is written only when its dirty flag is set. It does nothing before saveData exists.
	 */
	private static void flushSaveData()
	{
		if (saveData == null)
		{
			return;
		}

		if (commonDirty)
		{
			Engine.saveRecord("com", saveData, 218);
			commonDirty = false;
		}

		if (userDirty)
		{
			byte[] userData = new byte[57];
			System.arraycopy(saveData, 218, userData, 0, 57);
			Engine.saveRecord("usr", userData, userData.length);
			userDirty = false;
		}
	}

	/**
	 * The slot number is truncated to one byte.
	 */
	private static void setSaveSlot(int slot)
	{
		saveData[209] = (byte) slot;
	}

	private static void setSaveFlag(int offset, boolean value)
	{
		saveData[offset] = (byte) (value ? 1 : 0);
	}

	private static void setSaveTime(long time)
	{
		putInt(148, (int) (time >> 32));
		putInt(152, (int) time);
	}

	/**
	 * Big-endian: 0x1234 is stored as 0x12 then 0x34.
	 */
	private static void putShort(int offset, int value)
	{
		saveData[offset++] = (byte) (value >> 8);
		saveData[offset] = (byte) value;
	}

	/**
	 * Big-endian over four bytes: 0x01020304 is stored as 01, 02, 03, 04.
	 */
	private static void putInt(int offset, int value)
	{
		saveData[offset++] = (byte) (value >> 24);
		saveData[offset++] = (byte) (value >> 16);
		saveData[offset++] = (byte) (value >> 8);
		saveData[offset] = (byte) value;
	}
}
