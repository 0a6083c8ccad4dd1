/*
 * Drives a screen that scrolls a long block of text with touch flings, a touch list or grid with
 * clamped scrolling, a locale-styled number formatter, byte-level read and write helpers over the
 * shared boardBytes array, and MIDP sound playback through a single shared Player. setState must
 * run case 0 before cases 2 and 3, because case 0 builds itemTitles, currentFont and
 * contentHeight; case 1 drops them again. The list helpers share scrollOffset, pressedItem and
 * dragDistance, and handleInput calls the others each frame. For a sound, prepareSound must fill
 * mimeTypes and soundStreams for an index before playSound can create a player for it.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends ScreenBase {
  /**
   * Equals the number of string ids read in setState case 0, 130 up to 243 inclusive, so every
   * slot of itemTitles is filled.
   */
  private static final int TITLE_COUNT = 114;
  /**
   * Once the drag since the press adds up to more than this many pixels, scrollBy cancels the
   * press, so a scroll gesture never ends in a selection.
   */
  private static final int FAST_SCROLL_DAMPING = 10;
  private static final int COMMAND_BACK = 38;

  private static boolean clickPending = false;
  private static boolean chatEnabled = true;
  /**
   * Starts at -1. playSfx passes it as the fade level, and playSound stays silent while errorMode
   * is set and this is 34.
   */
  public static int selectedIndex = -1;
  private static boolean hasRedInHint;
  private static int[] baseValues;
  private static int[][] menuItems;
  private static int itemCount;
  private static int extraLength;
  private static int[] foundationTops;
  private static int[] gridKinds;
  private static int hintCount;
  private static int amCount;
  private static boolean isCharValid;
  private static int bestScore;
  private static int enteredCode;
  private static int moveCount;
  private static boolean animating;
  public static Pile[] spriteSheets;
  private static Entity[] entities;
  public static Pile[] backSprites;
  private static short[] pathBuffer;
  private static int scoreTotal;
  private static int scoreLimit;
  private static int scoreBonus;
  private static int scorePenalty;
  private static boolean deckReady;
  private static boolean undoAvailable;
  private static boolean hintShown;
  private static String[] labels;
  private static String[] messages;
  private static boolean autoMoveDone;
  private static int[] columnHeights;
  private static int[] columnOffsets;
  private static int[] rowOffsets;
  private static byte[][] digitGlyphs;
  private static short[][] layoutTable;
  private static boolean backPressed;
  private static boolean[] unlockedFlags;
  public static BoardNode[] nodes;
  public static BoardNode activeGrid;
  public static int cursorIndex;
  public static int cursorRow;
  private static boolean reshuffleFlag;
  static boolean errorMode;
  private static byte[] cardFaceUp;
  public static int lastScore;
  private static byte[] recordBytes;
  private static int blinkIndex;
  private static boolean redrawNeeded;
  private static boolean[] achievementFlags;
  /**
   * maskText clears and reuses this buffer without allocating it, so it must already exist before
   * the first call.
   */
  private static StringBuffer maskBuffer;
  private static byte[] settingsBytes;
  private static boolean exitRequested;
  private static byte[] boardBytes;
  private static int maxSwipe;
  private static int swipeBase;
  private static String[] itemTitles;
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int swipeVelocity;
  private static int scrollPosition;
  private static int contentHeight;
  private static int dragStartY;
  private static int dragLastY;
  private static int dragStartX;
  private static int dragDirection;
  private static Pile currentFont;
  private static int currentLevel;
  private static byte[] difficultyBytes;
  /**
   * Created on first use, then cleared and reused by every formatNumberLimited call.
   */
  private static StringBuffer formatBuffer;
  private static String thousandSeparator;
  private static int[] lockedSprites;
  private static int[] activeSprites;
  private static byte[] soundPriority;
  private static boolean asksAgain;
  private static boolean musicEnabled;
  private static int lastPlayedSound;
  private static String[] mimeTypes;
  /**
   * Holds one stream per sound index. playSound resets a stream before building a player on it, so
   * each new player reads the data from the start.
   */
  private static ByteArrayInputStream[] soundStreams;
  private static int currentSound;
  /**
   * One player serves both music and effects. Asking for a different sound index releases it and
   * builds a new one.
   */
  private static Player musicPlayer;
  public static byte[] sharedBuffer;
  private static byte[] directionBytes;
  private static boolean bonusActive;
  private static boolean bonusFired;
  private static int bonusStep;
  private static int bonusSlot;
  /**
   * bonusTime, bonusSteps, bonusLevel and bonusDone keep the arguments of the last accepted
   * scheduleFade call until bonusActive is cleared.
   */
  private static long bonusTime;
  private static int bonusSteps;
  private static int bonusLevel;
  private static boolean bonusDone;
  private static int defaultVolume;

  /**
   * Bits are packed eight per byte starting at baseIndex. For example, bit 11 goes to byte
   * baseIndex + 1, bit position 3. Only that one bit changes.
   */
  private static void setFlag(int baseIndex, int bit, boolean value) {
    int byteIndex = baseIndex + (bit >> 3);
    int bitIndex = bit % 8;
    byte current = boardBytes[byteIndex];
    byte updated;
    if (value) {
      updated = (byte) (current | (1 << bitIndex));  // Set bit
    } else {
      updated = (byte) (current & ~(1 << bitIndex)); // Clear bit
    }
    boardBytes[byteIndex] = updated;
  }

  /**
   * Returns the raw byte at fixed offset 209 of boardBytes, with no masking.
   */
  private static byte getFlagByte() {
    return boardBytes[209];
  }

  /**
   * Stores a one-byte length prefix and then the raw bytes. A maxLength of zero or less means no
   * cap. An empty string stores length 0, which readString reads back as null.
   */
  private static void writeString(int offset, String text, int maxLength) {
    byte[] bytes = text.getBytes();
    int length = (maxLength <= 0) ? bytes.length : Engine.min(maxLength, bytes.length);
    byte lengthByte = (byte) length;
    boardBytes[offset++] = lengthByte;
    System.arraycopy(bytes, 0, boardBytes, offset, length);
  }

  /**
   * Reads the length prefix that writeString wrote and copies that many bytes after it. A zero or
   * negative prefix gives null instead of a string.
   */
  private static String readString(int offset) {
    byte length = boardBytes[offset++];
    if (length <= 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    System.arraycopy(boardBytes, offset, bytes, 0, length);
    return new String(bytes);
  }

  /**
   * Tests the whole byte, so any nonzero value counts as set, whatever bits it holds.
   */
  public static final boolean isFlagSet(int index) {
    byte value = boardBytes[index];
    return value != 0;
  }

  /**
   * Reads back the bit that setFlag writes, using the same byte and bit arithmetic.
   */
  private static boolean testFlag(int baseIndex, int bit) {
    int byteIndex = baseIndex + (bit >> 3);
    int bitIndex = bit % 8;
    byte value = boardBytes[byteIndex];
    return ((value >> bitIndex) & 1) != 0;
  }

  /**
   * Joins two big-endian ints at offsets 148 and 152. The low word is masked so its sign bit does
   * not fill the high 32 bits. For example, a high word of 1 and a low word of -1 give
   * 0x1FFFFFFFF.
   */
  private static long readLong() {
    return ((long) readInt(148) << 32) | (readInt(152) & 0xFFFFFFFFL);
  }

  /**
   * Big-endian. Bytes 0x12 then 0x34 give 0x1234, and masking keeps the result between 0 and
   * 65535.
   */
  private static int readUnsignedShort(int offset) {
    return ((boardBytes[offset++] & 0xFF) << 8) | (boardBytes[offset] & 0xFF);
  }

  /**
   * Big-endian, with each byte masked before shifting. Bytes 0, 0, 1, 0 give 256.
   */
  private static int readInt(int offset) {
    return ((boardBytes[offset++] & 0xFF) << 24) | ((boardBytes[offset++] & 0xFF) << 16)
        | ((boardBytes[offset++] & 0xFF) << 8) | (boardBytes[offset] & 0xFF);
  }

  /**
   * Linear step between from and to. Step 1 of 4 from 0 to 100 gives 25. Integer division
   * truncates, and steps must not be zero.
   */
  private static int interpolate(int from, int to, int step, int steps) {
    return from + (to - from) * step / steps;
  }

  /**
   * Claims the input only when the pointer is inside the list rectangle and no other pointer
   * handler is active. It then returns true so callers can skip their own handling. A press
   * records the item under the finger. A drag scrolls along the list axis by the pointer delta
   * times step. On release, the item is selected only if the finger is still over the same item.
   */
  private static final boolean handleInput(int step) {
    selectionChanged = false;
    loadRect(listRectGroup, listRectIndex);
    if (Engine.isPointerIn(rectX, rectY, rectWidth, rectHeight) && !isAnyPointerActive()) {
      if (Engine.isPointerPressed()) {
        pressedItem = findItemAtTouch();
      }
      if (Engine.isPointerDragged()) {
        scrollBy((verticalScroll ? (Engine.pointerY - Engine.lastPointerY)
            : (Engine.pointerX - Engine.lastPointerX)) * step);
      } else if (Engine.isPointerReleased()) {
        // Resetting the drag total here lets the next press start counting toward
        // FAST_SCROLL_DAMPING from zero.
        dragDistance = 0;
        if (pressedItem != -1) {
          if (pressedItem == findItemAtTouch()) {
            selectItem(pressedItem);
          } else {
            pressedItem = -1;
          }
          redrawNeeded = true;
        }
      }
      return true;
    }
    pressedItem = -1;
    return false;
  }

  /**
   * Keeps the old choice in previousItem. selectionChanged stays true only until the next
   * handleInput call clears it.
   */
  private static void selectItem(int index) {
    previousItem = selectedItem;
    selectedItem = index;
    pressedItem = -1;
    selectionChanged = true;
  }

  /**
   * Cell size comes from the cell rectangle and the origin from the list rectangle. Touches past
   * columnCount cells across the fixed axis are rejected. Vertical example: cellW 40, cellH 20,
   * columnCount 3, originY 100, scrollOffset -40, pointer y 130 and x originX+90 give row
   * (130-60)/20 = 3 and col 2, so index 11.
   */
  private static int findItemAtTouch() {
    loadRect(cellRectGroup, cellRectIndex);
    int cellW = rectWidth;
    int cellH = rectHeight;
    loadRect(listRectGroup, listRectIndex);
    int originX = rectX;
    int originY = rectY;
    loadRect(listRectGroup, listRectIndex);
    if ((verticalScroll && ((Engine.pointerX - rectX) > (cellW * columnCount)))
        || (!verticalScroll && ((Engine.pointerY - rectY) > (cellH * columnCount)))) {
      return -1;
    }

    int index;
    if (verticalScroll) {
      int row = (Engine.pointerY - (originY + scrollOffset)) / cellH;
      int col = (Engine.pointerX - originX) / cellW;
      index = row * columnCount + col;
    } else {
      int row = (Engine.pointerY - originY) / cellH;
      // In horizontal mode columnCount counts the cells in each column, so the index runs down a
      // column and then on to the next one.
      index = ((Engine.pointerX - (originX + scrollOffset)) / cellW) * columnCount + row;
    }

    // Cells past the end of a partly filled last row, or above the start, give -1.
    return (index >= 0 && index < listSize) ? index : -1;
  }

  /**
   * Adds the absolute value of every scroll step to dragDistance, so a back-and-forth drag also
   * cancels the press.
   */
  private static void scrollBy(int delta) {
    scrollOffset += delta;
    if ((dragDistance += Engine.abs(delta)) > FAST_SCROLL_DAMPING) {
      pressedItem = -1;
    }
    clampScroll();
  }

  /**
   * The offset that brings the row or column holding index to the start is the cell extent times
   * index / columnCount. For example, index 7, 3 columns and cellH 20 give -40. When direction is
   * not positive, the direction value itself becomes the offset.
   */
  private static void startScroll(int index, boolean select, int direction) {
    loadRect(cellRectGroup, cellRectIndex);
    int cellW = rectWidth;
    int cellH = rectHeight;
    int step = ((verticalScroll ? cellH : cellW) * (index / columnCount));
    scrollOffset = direction > 0 ? -step : direction;
    if (select) {
      selectItem(index);
    }
    clampScroll();
  }

  /**
   * Keeps the offset within minScrollOffset to 0. Content moves toward the start with negative
   * values, and the result is never positive.
   */
  private static void clampScroll() {
    scrollOffset = Engine.max(minScrollOffset, scrollOffset);
    scrollOffset = Engine.min(0, scrollOffset);
  }

  /**
   * Case 0 sets up the scrolling text, case 2 updates it each frame, case 3 draws it, and case 1
   * releases its strings and font.
   */
  private static void setState(int state) {
    switch (state) {
      case 0: {
        currentFont = backSprites[0];
        swipeVelocity = swipeBase;
        loadRect(49, 3);
        viewX = rectX;
        viewY = rectY;
        viewWidth = rectWidth;
        viewHeight = rectHeight;
        // The text starts just below the bottom edge of the view, so it scrolls into view from
        // below.
        scrollPosition = viewY + viewHeight;
        contentHeight = 0;
        itemTitles = new String[TITLE_COUNT];
        int index = 130;
        int slot = 0;
        // String ids 130 to 243 fill slots 0 to 113. A missing string becomes "", so wrapping and
        // drawing never get null.
        while (index < 244) {
          itemTitles[slot] = Engine.getString(index);
          if (itemTitles[slot] == null) {
            itemTitles[slot] = "";
          }
          // Id 132 gets the MIDlet-Version application property appended after a space.
          if (index == 132) {
            itemTitles[slot] = new StringBuffer().append(itemTitles[slot]).append(" ")
                .append(((MIDlet) GloftT3MF.midlet).getAppProperty("MIDlet-Version")).toString();
          }
          short[] sizes = currentFont.wrapText(itemTitles[slot], rectWidth, false);
          // The total height is the sum of each entry's wrapped line count times the line height
          // plus line spacing. The wrap logic in case 2 depends on it.
          contentHeight += sizes[0] * (currentFont.getLineHeight() + currentFont.getLineSpacing());
          index++;
          slot++;
        }
        // Exactly one of buttons 5 and 4 is shown, chosen by backPressed.
        setButtonVisible(49, 5, backPressed);
        setButtonVisible(49, 4, !backPressed);
        initItemState(49, 4);
        // -1 means no drag is in progress. Cases 2 checks this before it uses the drag fields.
        dragStartY = -1;
        break;
      }

      case 3: {
        saveClip();
        Engine.setClip(viewX, viewY, viewWidth, viewHeight);
        int pos = scrollPosition;
        currentFont.setPalette(0);
        int index = 130;
        int slot = 0;
        // Drawing stops at the first entry that starts below the view, while entries above the
        // view are only measured and skipped.
        while (index < 244 && pos <= (viewY + viewHeight)) {
          short[] sizes;
          int rowHeight = (sizes = currentFont.wrapText(itemTitles[slot], viewWidth, false))[0]
              * (currentFont.getLineHeight() + currentFont.getLineSpacing());
          // Draw only the lines that overlap the visible area
          if (!(pos + viewHeight <= viewY || pos + rowHeight + currentFont.getLineHeight() < viewY)) {
            currentFont.drawWrapped(Engine.graphics, itemTitles[slot], sizes, pos);
          }
          pos += rowHeight;
          index++;
          slot++;
        }
        restoreClip();
        break;
      }

      case 1:
        itemTitles = null;
        currentFont = null;
        break;

      case 2: {
        // This is requested every update. playSound drops the request while a higher-priority
        // sound is playing.
        playCue(16);
        // Wrap the scrolling text around once it leaves the view
        if (scrollPosition > viewY + viewHeight) {
          scrollPosition = viewY - contentHeight;
        } else if (scrollPosition + contentHeight < viewY) {
          scrollPosition = viewY + viewHeight;
        }
        computeRect(49, 3, pathBuffer, 0, 0);
        // A touch inside the view starts a drag. It stops any fling and stores the current time in
        // dragStartX, which later measures the stroke duration.
        if (checkRectHit(pathBuffer, 0)) {
          dragStartY = Engine.pointerY;
          dragLastY = Engine.pointerY;
          swipeVelocity = 0;
          dragStartX = Engine.currentTime;
          dragDirection = 0;
        } else if (Engine.isPointerReleased() && dragStartY != -1) {
          // Fling speed is the distance since the last direction change divided by the time taken.
          // For example, 100 pixels upward in 50 time units gives 2, which is then clamped to plus
          // or minus maxSwipe.
          swipeVelocity = (dragLastY - Engine.pointerY) / (Engine.currentTime - dragStartX);
          if (swipeVelocity > maxSwipe) {
            swipeVelocity = maxSwipe;
          } else if (swipeVelocity < -maxSwipe) {
            swipeVelocity = -maxSwipe;
          }
          dragStartY = -1;
          dragLastY = -1;
        } else if (Engine.isPointerDown() && dragStartY != -1 && dragStartY != Engine.pointerY) {
          scrollPosition -= (dragStartY - Engine.pointerY);
          if (dragDirection == 0) {
            dragDirection = (dragStartY > Engine.pointerY) ? 1 : -1;
          } else if (dragDirection == 1 && dragStartY < Engine.pointerY
              || dragDirection == -1 && dragStartY > Engine.pointerY) {
            dragDirection = -dragDirection;
            dragLastY = Engine.pointerY;
            dragStartX = Engine.currentTime;
          }
          dragStartY = Engine.pointerY;
        }
        // A positive velocity moves the text up. No decay is applied in this method, so the fling
        // keeps its speed until a new touch resets it.
        scrollPosition -= swipeVelocity;
        // On exit, the back path either shows message 129 (when Session reports active) or queues
        // screen 5. Any other exit calls resetAndQueue. backPressed is cleared in both cases.
        if (exitRequested) {
          queueEffect(0);
          if (backPressed) {
            if (Session.isActive()) {
              setButtonVisible(49, 5, false);
              setButtonVisible(49, 2, false);
              closeMenu();
              showMessage(Engine.getString(129), COMMAND_BACK);
            } else {
              blinkIndex = -1;
              queueScreen(5, true, true, true);
            }
            animating = false;
          } else {
            resetAndQueue(true, true);
          }
          backPressed = false;
        }
        break;
      }

      default:
        break;
    }
  }

  /**
   * Values of 10000 or more are shortened with a K, M or B suffix.
   */
  static String formatCompact(int value) {
    return formatNumberLimited(value, true, 10000);
  }

  /**
   * Returns a string of the same length made of asterisks. When showLast is set, the last
   * character is kept as it is.
   */
  private static String maskText(String text, char mask, boolean showLast) {
    maskBuffer.setLength(0);
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      maskBuffer.append(i == text.length() - 1 && showLast ? ch : '*');
    }
    return maskBuffer.toString();
  }

  /**
   * The limit is Integer.MAX_VALUE, so the value is never shortened to K, M or B.
   */
  private static String formatNumber(int value, boolean withSign) {
    return formatNumberLimited(value, withSign, Integer.MAX_VALUE);
  }

  /**
   * The style comes from difficultyBytes[currentLevel]. Codes not listed leave the prefix, suffix
   * and separator empty, with groups of 3. The currency sign goes before the number or after it,
   * depending on the code.
   */
  public static final String formatNumberLimited(int value, boolean withSign, int limit) {
    if (formatBuffer == null) {
      formatBuffer = new StringBuffer();
    }
    formatBuffer.setLength(0);

    String prefix = "";
    String separator = "";
    String suffix = "";
    String decimalSep = "";
    int groupSize = 3;

    switch (difficultyBytes[currentLevel]) {
      case 0:
        prefix = withSign ? "$" : "";
        separator = ",";
        suffix = "";
        decimalSep = ".";
        groupSize = 3;
        break;
      case 1:
        prefix = "";
        separator = ".";
        suffix = withSign ? "^$" : "";
        decimalSep = ",";
        groupSize = 3;
        break;
      case 2:
        prefix = "";
        separator = thousandSeparator;
        suffix = withSign ? "^$" : "";
        decimalSep = ",";
        groupSize = 4;
        break;
      case 3:
        prefix = "";
        separator = ".";
        suffix = withSign ? "^$" : "";
        decimalSep = ",";
        groupSize = 3;
        break;
      case 4:
        prefix = withSign ? "$" : "";
        separator = thousandSeparator;
        suffix = "";
        decimalSep = ",";
        groupSize = 4;
        break;
      case 5:
        prefix = withSign ? "$" : "";
        separator = ".";
        suffix = "";
        decimalSep = ",";
        groupSize = 3;
        break;
      case 6:
        prefix = "";
        separator = thousandSeparator;
        suffix = withSign ? "^$" : "";
        decimalSep = ",";
        groupSize = 4;
        break;
      case 15:
        prefix = withSign ? "$" : "";
        separator = ",";
        suffix = "";
        decimalSep = ".";
        groupSize = 3;
        break;
      case 10:
        prefix = "";
        separator = thousandSeparator;
        suffix = withSign ? "^$" : "";
        decimalSep = ",";
        groupSize = 4;
        break;
      case 11:
        prefix = "";
        separator = ".";
        suffix = withSign ? "$" : "";
        decimalSep = ",";
        groupSize = 4;
        break;
      case 12:
        prefix = "";
        separator = thousandSeparator;
        suffix = withSign ? "$" : "";
        decimalSep = ",";
        groupSize = 3;
        break;
      case 16:
        prefix = "";
        separator = thousandSeparator;
        suffix = withSign ? "$" : "";
        decimalSep = ",";
        groupSize = 3;
        break;
      case 18:
        prefix = withSign ? "$" : "";
        separator = ",";
        suffix = "";
        decimalSep = ".";
        groupSize = 3;
        break;
    }

    boolean isNegative = false;
    if (value < 0) {
      value = Engine.abs(value);
      isNegative = true;
    }

    int wholePart;
    String decimalPart;
    if (value >= limit) {
      // Shorten to K/M/B with two decimal digits
      int divisor = value >= 1000000000 ? 10000000 : (value < 1000000 ? 10 : 10000);
      String fullStr = String.valueOf(Engine.fixedToInt(Engine.fixedDiv(value, divisor)));
      wholePart = Integer.parseInt(fullStr.substring(0, fullStr.length() - 2));
      decimalPart = fullStr.substring(fullStr.length() - 2, fullStr.length());
    } else {
      wholePart = value;
      decimalPart = "";
    }

    String numStr = String.valueOf(wholePart);
    // Grouping happens only when the digit count exceeds groupSize, but separators always go every
    // three digits from the right. 12345 with "," gives "12,345". A group size of 4 leaves 1234
    // ungrouped.
    if (numStr.length() > groupSize) {
      for (int i = 0; i < numStr.length(); i++) {
        char ch = numStr.charAt(numStr.length() - 1 - i);
        formatBuffer.insert(0, ch);
        if (i > 0 && (i % 3) == 2 && i != numStr.length() - 1) {
          formatBuffer.insert(0, separator);
        }
      }
    } else {
      formatBuffer.append(wholePart);
    }

    // The minus sign goes in front of the prefix, so -5 with "$" gives "-$5".
    formatBuffer.insert(0, prefix);
    if (isNegative) {
      formatBuffer.insert(0, "-");
    }

    // Decimals of "00" are dropped and a trailing zero is trimmed, so "50" shows as ".5" in the
    // locale's separator.
    if (decimalPart.length() > 0 && !"00".equals(decimalPart)) {
      formatBuffer.append(decimalSep);
      if (decimalPart.charAt(1) == '0') {
        formatBuffer.append(decimalPart.charAt(0));
      } else {
        formatBuffer.append(decimalPart);
      }
    }

    formatBuffer
        .append(value >= limit ? (value >= 1000000000 ? "B" : (value < 1000000 ? "K" : "M")) : "");
    formatBuffer.append(suffix);

    return formatBuffer.toString();
  }

  /**
   * Each code is compared with a parsed sprite index. A "/2" match targets lockedSprites through
   * backSprites, and a "/3" match targets activeSprites through spriteSheets.
   */
  private static void dispatchEvent(int id, int code) {
    if (code == parseSpriteIndex("/2")) {
      applyTrackEvent(id, 0, lockedSprites);
    }
    if (code == parseSpriteIndex("/3")) {
      applyTrackEvent(id, 1, activeSprites);
    }
  }

  /**
   * Applies the animation only to entries equal to id. A null spriteSheets slot skips the entry
   * even for kind 0, which animates backSprites.
   */
  private static void applyTrackEvent(int id, int kind, int[] ids) {
    for (int j = 0; j < ids.length; j++) {
      if (id != ids[j] || spriteSheets[ids[j]] == null) {
        continue;
      }
      if (kind == 0) {
        backSprites[ids[j]].setAnimation(kind);
      }
      if (kind == 1) {
        spriteSheets[ids[j]].setAnimation(kind);
      }
    }
  }

  private static boolean containsInt(int value, int[] values) {
    if (values.length == 0) {
      return false;
    }
    for (int k = 0; k < values.length; k++) {
      if (value == values[k]) {
        return true;
      }
    }
    return false;
  }

  /**
   * An empty rule table, or an empty group, allows every value. Any value listed in the group is
   * refused.
   */
  private static boolean isAllowed(int value, int group, int[][] rules) {
    if (rules.length == 0) {
      return true;
    }
    if (rules[group].length == 0) {
      return true;
    }
    for (int m = 0; m < rules[group].length; m++) {
      if (value == rules[group][m]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only values listed in rules[group] can be blocked. The scan then skips leading empty groups.
   * The first nonempty one decides, by whether others refuses the value for the same group. If
   * every group is empty, the value is not blocked.
   */
  private static boolean isBlocked(int value, int group, int[][] rules, int[][] others) {
    if (rules[group].length > 0) {
      for (int m = 0; m < rules[group].length; m++) {
        if (value == rules[group][m]) {
          int[][] otherRules = others;
          int[][] groupRules = rules;
          int k = 0;
          boolean blocked;
          while (true) {
            if (k < groupRules.length) {
              if (groupRules[k].length <= 0) {
                k++;
                continue;
              }
              if (!isAllowed(value, group, otherRules)) {
                blocked = true;
                break;
              }
            }
            blocked = false;
            break;
          }
          if (blocked) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Picks the first entry in group "/7" whose flags have bit 0 set, prepares it, marks it loaded
   * and returns its index. The loop stops there, so each call loads at most one sound, and it
   * throws when none is left.
   */
  private static int loadNextSound() {
    int soundGroup = parseSpriteIndex("/7");
    for (int i = 0; i < menuItems[soundGroup].length; i++) {
      if ((getFlags(soundGroup, i) & 1) != 0) {
        new StringBuffer().append("Load sound: ").append(i);
        prepareSound(i);
        markLoaded(soundGroup, i);
        return i;
      }
    }
    throw new RuntimeException("No sounds for loading!");
  }

  private static void prepareSound(int index) {
    try {
      byte[] data;
      // The MIME type is picked from the first byte of the sound data
      if ((data = Engine.loadSoundData(index)).length > 0) {
        if (data[0] == 77) {
          mimeTypes[index] = "audio/midi";
        } else if (data[0] == -1) {
          mimeTypes[index] = "audio/mpeg";
        } else if (data[0] == 82) {
          mimeTypes[index] = "audio/x-wav";
        } else if (data[0] == 35) {
          mimeTypes[index] = "audio/amr";
        }
      }

      // Any exception leaves the stream slot as it was, so playSound would then fail on that index
      // inside its own catch.
      if (data != null && data.length > 0) {
        try {
          soundStreams[index] = new ByteArrayInputStream(data);
        } catch (Exception e) {
          // Ignore
        }
      }
    } catch (Exception e) {
      // Ignore
    }
  }

  /**
   * Accepted only while no fade is active and effects are on. Later calls are ignored until
   * bonusActive is cleared.
   */
  private static void scheduleFade(int slot, long time, int steps, int level, boolean done) {
    if (!bonusActive && asksAgain) {
      bonusActive = true;
      bonusFired = true;
      bonusStep = 0;
      bonusSlot = slot;
      bonusTime = time;
      bonusSteps = steps;
      bonusLevel = level;
      bonusDone = done;
    }
  }

  /**
   * Slot 14 is used for a win and 13 otherwise, with 250 and one step. Nothing is scheduled while
   * reshuffleFlag is set.
   */
  private static void playSfx(boolean win) {
    if (reshuffleFlag == false) {
      if (win) {
        scheduleFade(14, 250L, 1, selectedIndex, true);
      } else {
        scheduleFade(13, 250L, 1, selectedIndex, true);
      }
    }
  }

  /**
   * Only directionBytes and sharedBuffer get a random pick. Any other array always yields its
   * first element, and null or empty input gives -1.
   */
  public static final int pickRandomByte(byte[] values) {
    if (values == null || values.length < 1) {
      return -1;
    }
    if (values != directionBytes && values != sharedBuffer) {
      return values[0];
    }
    return values[Engine.random(0, values.length)];
  }

  /**
   * Kind 0 is gated by musicEnabled inside playSound.
   */
  private static void playCue(int cue) {
    playSound(0, cue, defaultVolume);
  }

  /**
   * Kind 1 requests are checked against asksAgain here and again in playSound.
   */
  private static void queueEffect(int cue) {
    if (asksAgain) {
      playEffect(cue);
    }
  }

  public static final void playEffectIfEnabled(int cue) {
    if (asksAgain) {
      playEffect(cue);
    }
  }

  private static void playEffect(int cue) {
    playSound(1, cue, defaultVolume);
  }

  private static boolean isPlayerActive(int unused) {
    boolean playing;
    try {
      // 400 is Player.STARTED
      playing = musicPlayer != null && musicPlayer.getState() == 400;
    } catch (Exception e) {
      // A failing state query counts as playing, so playSound then applies the priority check and
      // may drop the new sound.
      playing = true;
    }

    return playing;
  }

  /**
   * Waits 100 ms first. It then stops, deallocates and closes the player and sets the field to
   * null, so the next playSound builds a fresh player.
   */
  private static void releasePlayer() {
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
      // Ignore
    }
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
      } catch (Exception e) {
        // Ignore
      }
    }
  }

  private static void pausePlayer() {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
      }
    } catch (Exception e) {
      // Ignore
    }
  }

  private static void resumePlayer() {
    try {
      if (musicPlayer != null) {
        musicPlayer.start();
      }
    } catch (Exception e) {
      // Ignore
    }
  }

  /**
   * Requests are dropped in this order: the errorMode case, music off for kind 0, effects off for
   * kind 1 and up, and a negative priority. A lower priority number wins. If priority 2 is
   * playing, a request with 3 is ignored, while 2 or 1 goes ahead.
   */
  private static void playSound(int kind, int id, int volume) {
    if (errorMode && selectedIndex == 34) {
      return;
    }

    if (!musicEnabled && kind == 0) {
      return;
    }

    if (!asksAgain && kind >= 1) {
      return;
    }

    if (soundPriority[id] < 0) {
      return;
    }

    // A playing sound is only interrupted by one of equal or higher priority
    if (isPlayerActive(0) && soundPriority[id] > soundPriority[lastPlayedSound]) {
      return;
    }

    try {
      int soundIndex = id;

      try {
        if (!Engine.audioMuted && (soundIndex >= 0 && volume != 0)) {
          // The same index reuses the prefetched player and just starts it again.
          if (soundIndex != currentSound) {
            releasePlayer();
          }

          if (musicPlayer == null) {
            soundStreams[soundIndex].reset();
            musicPlayer = Manager.createPlayer(soundStreams[soundIndex], mimeTypes[soundIndex]);
            musicPlayer.realize();
            musicPlayer.prefetch();
            // The loop count and volume are set only when the player is created, so a later volume
            // for the same sound has no effect.
            musicPlayer.setLoopCount(1);
            ((VolumeControl) ((Controllable) musicPlayer)
                .getControl("VolumeControl")).setLevel(volume);
          }

          musicPlayer.start();
          currentSound = soundIndex;
        }
      } catch (Exception soundError) {
        // Playback failures should not crash the game.
      }

      // Recorded even when audio is muted or playback failed, so the next priority check compares
      // against this sound.
      lastPlayedSound = soundIndex;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

}
