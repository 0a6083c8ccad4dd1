/*
 * Holds the program's screen state in static fields and routes the canvas's visibility and pointer
 * callbacks. Every field is static, so all instances share one copy of each table, flag and
 * buffer, and the static initializer fills the lookup tables before any constructor runs. The
 * constructor passes its two arguments to ScreenBase, then queues screen 1 and applies it. Each
 * lifecycle and pointer callback runs the superclass version first; when selectedIndex is 38, the
 * event also goes to GameScreen2, and showNotify sets needsLayout so the next pass redoes the
 * layout.
 */
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so no subclass can override the callbacks below; its behaviour comes from the
 * shared static fields plus whatever ScreenBase provides.
 */
public final class GameScreen extends ScreenBase
{
	/**
	 * Copy of ScreenBase.frameTime taken each tick and later used to advance the touch layouts.
	 */
	/**
	 * Elapsed time for the current frame. It is passed to animation updates and added to the
	 * key-repeat timer and to keyRow.
	 */
	/**
	 * Subtracted from the wheel's countdown timers in each phase-2 call, so it is read as elapsed
	 * time in the same units as spinBudget and pauseTimer.
	 */
	/**
	 * Frame step value, passed to Player.game.update and added to flipTimer once per frame in
	 * spawn step 2.
	 */
	/**
	 * Milliseconds elapsed in the current frame; it is subtracted from a computer player's
	 * thinkTime and passed on to tickItem.
	 */
	private static int baseOffset;
	/**
	 * -1 means no tick has run yet, so the first tick never triggers the resume check.
	 */
	private static long lastTickTime = -1L;
	/**
	 * While true, every screen is drawn in full; it stays set for two drawn frames (four on
	 * screen 34), counted by savedState.
	 */
	/**
	 * Set to true together with a zeroed savedState whenever tryStartTransition picks an end
	 * screen.
	 */
	private static boolean paused = false;
	private static int savedState = 0;
	private static boolean saveConfirmed = false;
	private static boolean firstRun = true;
	/**
	 * -1 until the first switch is applied; screen steps are dispatched on this value.
	 */
	/**
	 * Current screen id. It decides which animation slots run and which paint path phase 3 takes.
	 */
	/**
	 * Screen number queued when the back button leaves a non-47 menu and returns to menu 47.
	 */
	/**
	 * Passed as the delay argument to addBubble, setTimer and scheduleFade. The value -1 means
	 * nothing is selected.
	 */
	/**
	 * Passed to showDialog as the selection when tryTopUp opens its dialog.
	 */
	/**
	 * Starts at -1. playSfx passes it as the fade level, and playSound stays silent while popupVisible
	 * is set and this is 34.
	 */
	/**
	 * Public and starts at -1. The callbacks here test it against 38, which forwards pointer
	 * events and resets touch state, and against 46, which skips resuming the player. Any other
	 * value, including the initial -1, takes neither branch.
	 */
	public static int selectedIndex = -1;
	/**
	 * -1 means no switch is queued; 0 means step back through history instead of opening a
	 * screen.
	 */
	/**
	 * When not -1 on screen 46, menu-bar presses are ignored. A value of 39 blocks the pause
	 * shortcut.
	 */
	private static int focusIndex = -1;
	private static int currentScreen = -1;
	private static boolean confirmActive;
	private static boolean backPressed;
	/**
	 * When false, the screen being left is not pushed onto history, so going back skips it.
	 */
	private static boolean autoPlay;
	/**
	 * Counts pushes without wrapping; the slot used is historyDepth % 5, so only the last five
	 * screens can be returned to.
	 */
	private static int historyDepth;
	/**
	 * Five-slot ring read at (historyDepth - 1) % 5 when a code is accepted, to choose the
	 * argument passed to buildEntry.
	 */
	/**
	 * Five slots, all zero at start because Java zero-fills new int arrays.
	 */
	private static int[] flags = new int[5];
	/**
	 * How many history entries one step back pops.
	 */
	private static int backSteps;
	/**
	 * Per-pack progress weights; the weights of finished packs are summed into keyboardMode.
	 */
	private static byte[] saveBuffer;
	/**
	 * Number of slots queued for each of the 8 packs in the current loading pass, raised by
	 * queueSprite.
	 */
	private static int[] foundationTops;
	/**
	 * Number of queued items already loaded for each pack. A pack is finished when this equals its
	 * foundationTops entry.
	 */
	private static int[] counts;
	/**
	 * Indexed [pack][slot]. The low 12 bits hold the slot flags and the upper bits are filled with
	 * ones when a slot is queued.
	 */
	private static int[][] menuItems;
	/**
	 * Pack currently being loaded: -1 means the queue has not been built yet, and 8 means every
	 * pack is done.
	 */
	private static int animFrame;
	/**
	 * Chooses which resource set the switch in event 2 queues, and is the screen passed to
	 * queueScreen once loading ends.
	 */
	private static int livesLeft;
	private static boolean fadeOut;
	/**
	 * Set when loading finishes while fadeOut is on. Event 2 then only redraws and waits for a
	 * key.
	 */
	private static boolean compactLayout;
	/**
	 * Passed to startTransition when the setup screen accepts an entry.
	 */
	/**
	 * Holds the same eight values as scoreTable, but the two are distinct arrays. Writing an entry
	 * in one leaves the other unchanged.
	 */
	private static byte[] bonusTable = {0, 0, 10, 75, 0, 5, 5, 5};
	/**
	 * Passed as saveBuffer when a screen is opened through the loading screen 4.
	 */
	/**
	 * Layout bytes handed to openWithPalette together with screen 29 by the hub command handlers;
	 * they are kept as given and not interpreted here.
	 */
	private static byte[] scoreTable = {0, 0, 10, 75, 0, 5, 5, 5};
	private static int level = 1;
	private static int hoverIndex = 0;
	/**
	 * Progress value drawn by drawScore, pinned at 100 once compactLayout is set.
	 */
	private static int keyboardMode;
	private static boolean keyboardVisible = false;
	private static boolean shiftActive;
	private static boolean destroyed;
	/**
	 * Three layouts of 32 keys each: lowercase letters, uppercase letters, then digits and
	 * symbols. Entries 26 through 30 are the same in every row, and entry 31 is the switch label
	 * that differs per row, so changing the row index keeps a key in the same position. Every row
	 * must stay at 32 entries, or a column valid in one row could overrun another.
	 */
	private static String[][] keyLayouts = {
		{
			"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l", "z", "x", "c", "v", "b", "n", "m", "@", ":-)", " ", ",",
			".", "?123"
		},
		{
			"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "Z", "X", "C", "V", "B", "N", "M", "@", ":-)", " ", ",",
			".", "?123"
		},
		{
			"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "#", "$", "%", "&", "*", "-", "+", "(", ")", "!", "\"", ":", ";", "/", "?", "_", "@", ":-)", " ", ",",
			".", "ABC"
		}
	};
	private static String infoText;
	private static String levelName;
	/**
	 * Item group that receives the edited keyboard text when it is confirmed. Together with
	 * cursorY it also picks the short-text message and the masked field.
	 */
	private static int comboCount;
	/**
	 * Item id inside comboCount that receives the edited text. -1 suppresses the write.
	 */
	private static int cursorY;
	/**
	 * Maximum length of infoText. -1 means no limit and also keeps the blinking cursor shown.
	 */
	private static int cursorX;
	/**
	 * Minimum trimmed length that Enter accepts. -1 disables the check.
	 */
	private static int hintCount;
	/**
	 * Counts up by baseOffset after each typed character and stops once it reaches 1000. It is
	 * reset to -1 on a keystroke and set to 1000 while backspace is held.
	 */
	private static int keyRow;
	/**
	 * Accumulated time for held-backspace repeat. A deletion happens once it reaches 40.
	 */
	private static int keyColumn;
	/**
	 * Row of keyLayouts in use. From the toggles below, row 1 is the shifted row and row 2 is
	 * the layout chosen by key 71.
	 */
	private static int keyPressTimer;
	/**
	 * True while a held backspace is repeating. It is cleared when key 72 is registered as a
	 * click.
	 */
	private static boolean highlightActive;
	private static boolean flashing;
	/**
	 * Bit mask for phase 3. 0x10 clears the screen, 8 draws splashImage, and 4 draws the background
	 * without an image.
	 */
	private static int textLineCount;
	/**
	 * Clip stack storage: cardIds holds the saved clip x, and the next three arrays hold y, width
	 * and height at the same depth.
	 */
	private static int[] cardIds;
	private static int[] clipYs;
	private static int[] clipWs;
	private static int[] clipHs;
	/**
	 * Number of clips currently pushed. saveClip compares it against 20.
	 */
	private static int clipDepth;
	private static int clipTop;
	private static boolean dataLoaded;
	private static boolean active;
	private static String statusText;
	/**
	 * Eight-slot buffer allocated by the settings screen on entry, with two key sequences
	 * registered at slots 0 and 1.
	 */
	private static short[] shortCache;
	/**
	 * Gates the four pointer buttons, key code 7 and the magenta outlines. Button 3 toggles it,
	 * and because that button needs completed to be true, a press can only turn it off.
	 */
	private static boolean soundOn;
	/**
	 * Built up by onSequenceEntered while enteredCode is non-zero; compared against a fixed
	 * constant to set soundOn.
	 */
	private static int soundCooldown;
	/**
	 * Divisor applied to soundCooldown before each new digit, which caps how many digits are kept.
	 * It must be nonzero or the % throws ArithmeticException.
	 */
	/**
	 * Starts at 10,000,000 on settings entry (1 multiplied by 10 seven times). This gives room for
	 * an eight-place decimal code in soundCooldown.
	 */
	private static int enteredCode;
	public static boolean exitRequested;
	public static byte soundVolume;
	/**
	 * Four x, y, width, height rectangles for the screen corners, built by buildCornerRects from
	 * buttonMargin.
	 */
	/**
	 * Four rectangles as {x, y, w, h}, indexed 0 to 3, used for pointer tests and outline drawing.
	 * Set to null on leave, and rebuilt by initLayout the next time the update finds it null.
	 */
	private static int[][] buttonRects;
	private static int buttonMargin;
	private static boolean animating;
	private static boolean transitionActive;
	/**
	 * Shown unchanged in element 11 of summary item 84.
	 */
	private static int cooldownTicks;
	/**
	 * Public and mutable from other classes. The static block sizes it at 32 slots but fills none
	 * of them, so each element is null until assigned.
	 */
	public static Pile[] spriteSheets;
	private static Animator[] layers;
	public static Pile[] backSprites;
	private static int[] counts2;
	private static short[] pathBuffer;
	/**
	 * Mirror of round, updated by syncAt.
	 */
	private static int scrollX;
	/**
	 * State that the next frame's runGameState call should run; each case sets it to move the hand
	 * forward.
	 */
	private static int scrollY;
	/**
	 * Form that the dialog branch in buildEntry last filled; addRow always sets it to 50.
	 */
	/**
	 * Together with currentScreen, picks the condition under which the hub plays cue 16 (screen 28
	 * counts only when this is 51).
	 */
	private static int scrollMax;
	private static int touchX;
	private static int touchY;
	/**
	 * Parallel to keyActions: the element at index i of this array triggers the action code at
	 * index i of that one.
	 */
	/**
	 * Parallel with keyActions: key keyCodes[i] maps to action keyActions[i]. The lookup in
	 * updateMainMenu scans linearly and takes the first match.
	 */
	private static int[] keyCodes;
	private static int[] keyActions;
	private static int pressedKey;
	private static boolean keyRepeat;
	private static int repeatTimer;
	private static int idleTicks;
	private static int lastSlot;
	private static boolean hasSprites;
	private static boolean enabled;
	private static String saveName;
	private static int errorCode;
	private static int errorArg;
	private static int bonusX;
	private static int bonusY;
	/**
	 * Set when the settings screen opens screen 44, so that screen can know how it was reached.
	 */
	private static boolean closing;
	private static boolean checked;
	private static boolean hasLicense;
	private static boolean fastMode;
	private static String promptText;
	private static boolean buttonDown;
	/**
	 * Screen to return to after a dialog; buildEntry never records the dialog screens 28 or 27
	 * here.
	 */
	/**
	 * Index into labels of the catalog entry to buy; commitPending starts entry 2 + firstEnabled.
	 */
	private static int firstEnabled;
	/**
	 * One-shot flag: dialog types 3, 21 and 26 clear it after they build.
	 */
	/**
	 * Set by prepareChoice and cleared by commitPending, so one choice starts at most one
	 * purchase.
	 */
	private static boolean dirty;
	/**
	 * Row last confirmed in the purchase/slot list, reset to 0 when backing out to menu 47.
	 */
	private static int menuScroll;
	/**
	 * Holds the last status from ScreenBase.purchaseStatus. updateMainMenu polls again only while this
	 * equals 9 (with keyRepeat set) or 1 (on screens 43 and 45), so those two values mark a
	 * purchase still in progress.
	 */
	/**
	 * Current step of the purchase flow, refreshed from ScreenBase.purchaseStatus and dispatched by
	 * advanceState; in states 1, 2 and 8 a confirmed row opens a text panel instead of being
	 * bought.
	 */
	private static int menuSelection;
	private static int menuOffset;
	private static int fontSize;
	/**
	 * 47 builds the entry list without a slider; any other value builds the slider list, and 48
	 * additionally treats rows as slots checked with isSlotFilled.
	 */
	private static int menuId;
	/**
	 * Number of non-blank labels; sizes every row array built for menu 47.
	 */
	private static int menuCount;
	/**
	 * Payout per pack, indexed by ScreenBase.purchasedPack() - 1.
	 */
	private static int[] payoutLimits;
	private static int[] cellValues;
	private static int[] pathLength;
	private static int[] rowKinds;
	private static int[] rowSizes;
	private static int[] rowOffsets;
	private static String[] labels;
	private static String[] tooltips;
	/**
	 * An entry that is null or a single space counts as empty everywhere; buildMenuItems also
	 * counts "" as empty.
	 */
	private static String[] captions;
	private static int[] columnWidths;
	private static int[] columnXs;
	private static int[] columnIds;
	private static String[] hints;
	private static String[] notes;
	private static int[] entryIds;
	/**
	 * Aliases of rowKinds and rowSizes after the menu-47 build, so marks written here are the same
	 * arrays the list shows.
	 */
	private static int[] slotAmounts;
	private static int[] slotFlags;
	private static int pulseFrame;
	private static int pulseTimer;
	private static int listCount;
	/**
	 * Selected shop row, copied from ScreenBase.selected each frame and reused as the scroll start
	 * when a section is reopened.
	 */
	private static int listScroll;
	/**
	 * Flag id of the open section; in section 7 it is also the base offset of per-row 16-bit
	 * counters.
	 */
	private static int listFirst;
	/**
	 * Added to the row index when testing or setting section flags; 1 only in section 6, 0
	 * elsewhere.
	 */
	private static int listOffset;
	/**
	 * Scroll position saved from the slider and passed to startScroll when a section is shown
	 * again.
	 */
	private static int lastRow;
	private static boolean pendingRefresh;
	private static int[] gridIds;
	private static int[] cardOffsets;
	private static int[] gridKinds;
	private static String[] gridLabels;
	private static int[] baseValues;
	private static int[] gridKeys;
	private static int[] pageKeys;
	private static int[] pageIds;
	private static int[] pageFlags;
	private static String[] pageLabels;
	private static int[] costs;
	private static int[] pageCodes;
	private static int[] tabKeys;
	private static int[] tabIds;
	private static int[] tabFlags;
	private static String[] tabLabels;
	private static int[] costValues;
	private static int[] tabCodes;
	private static int[] itemIds;
	private static int[] itemRows;
	private static int[] itemKinds;
	private static String[] itemLabels;
	private static int[] itemCosts;
	private static int[] itemCodes;
	private static int[] bonusIds;
	private static int[] bonusRows;
	private static int[] bonusKinds;
	private static String[] bonusLabels;
	private static int[] bonusSources;
	private static int[] bonusCodes;
	private static boolean initialized;
	/**
	 * Aliases of one section's arrays set by showGridPage; writes through them change that
	 * section's own arrays.
	 */
	private static int[] flagTable;
	private static int[] hitTable;
	private static int[] awardTable;
	private static int[] positionTable;
	private static int[] priceTable;
	private static String[] priceLabels;
	private static int lastHover;
	/**
	 * Five held values where -1 marks an empty slot.
	 */
	private static int[] heldSymbols;
	/**
	 * Set by dialog types 3, 5 and 26 to 2608 when a free slot exists, else 2065; type 4 reads it.
	 */
	/**
	 * Number of digits entered so far, from 0 to 5, and the next free index into heldSymbols.
	 */
	private static int heldCount;
	private static boolean refreshNeeded;
	private static int spinCount;
	private static boolean noMatchFlag;
	private static int reelIndex;
	/**
	 * Text shown after a purchase: 2065 when no free slot remains, 2608 when a slot was granted.
	 */
	private static int currentRow;
	/**
	 * Time left for the wheel to spin. It shrinks each frame until it is no more than twice
	 * stepSize, and it is set to 0 once the wheel stops.
	 */
	private static int spinBudget;
	private static int spinStart;
	/**
	 * Countdown to the next one-row advance of the wheel. It can go negative within a frame, in
	 * which case several rows are stepped to catch up.
	 */
	private static int spinTimer;
	private static int rowCount;
	private static int pauseTimer;
	private static int chosenRow;
	private static int levelIndex;
	private static int stepSize;
	private static int reelOffset;
	private static int winningRow;
	private static int winningColumn;
	private static int winAmount;
	private static int winTimer;
	private static boolean resultChecked;
	private static boolean backEnabled;
	private static boolean betPending;
	/**
	 * Cumulative percentage thresholds for the free modes. Each row belongs to a level, selected
	 * with levelIndex - 1.
	 */
	private static byte[][] outcomeTable;
	private static byte[] lookupBytes;
	private static int[] cumulativeWeights;
	private static int[][] costTable;
	private static int[][] modeTwoTable;
	private static int[][] modeThreeTable;
	/**
	 * One of costTable, modeTwoTable or modeThreeTable. Row 0 holds the prize per wheel cell, with
	 * negative markers for special prizes, and rows 1 and 2 hold frame numbers for the cell
	 * graphics.
	 */
	private static int[][] activeTable;
	private static boolean wheelSpinning;
	private static int wheelAngle;
	private static int wheelSpeed;
	private static int wheelResult;
	private static int wheelTimer;
	private static short[][] pathPoints;
	/**
	 * Four rows per slot, addressed as (slot << 2) + i; element 0 of a row is the card number used
	 * for text and frame lookups.
	 */
	/**
	 * Reset from several places, not only the settings screen.
	 */
	private static short[][] pathTargets;
	/**
	 * Ascending experience totals; entry level - 1 is the threshold of the current level and entry
	 * level is the next.
	 */
	private static int[] pathSteps;
	private static boolean pathActive;
	private static boolean wrapAround;
	/**
	 * Each entry is the stake index that follows; the last entry is the default stake chosen when
	 * arriving from screen 5.
	 */
	private static byte[] keyMap;
	/**
	 * Thirty-two values used by handlePaint both as sprite frames of sheet 20 and as cell numbers
	 * into the 16-bit grid at offset 174.
	 */
	private static short[] cardOrder;
	private static short[] dealOrder;
	/**
	 * Scroll range of the paint list, measured as the height of element 0 minus the height of
	 * element 193.
	 */
	private static int dealIndex;
	/**
	 * Current scroll of the paint list. The slider holds it negated, so an offset of 0 is slider
	 * value 0 and the full range is -dealIndex.
	 */
	private static int dealTimer;
	private static int dealCount;
	private static int dealTarget;
	/**
	 * One pending flag per cell (88 cells), set by markCellDone and cleared together once
	 * showPendingCell has shown one of them.
	 */
	private static boolean[] slotUsed;
	/**
	 * Gates the per-cell popup: pending cells are shown only while this is true, and showing one
	 * clears it.
	 */
	private static boolean allFaceUp;
	/**
	 * True while the slot-visit sequence in phase 2 is running. It is cleared in spawn step 3 once
	 * popPendingSlot finds no slot left.
	 */
	private static boolean dealing;
	/**
	 * Current step of the slot-visit sequence, 0 to 3. Step 3 sends it back to 0 when another
	 * pending slot exists.
	 */
	private static int flipIndex;
	/**
	 * Time gathered in spawn step 2. It is reset to 0 only after it passes 3000.
	 */
	private static int flipTimer;
	/**
	 * Live players; only the first widgetCount entries are used, and insertPlayer keeps them in
	 * ascending seatNumber order.
	 */
	/**
	 * Seats at the table; countActive and getTotalScore read only the first widgetCount entries.
	 */
	/**
	 * Only the first widgetCount slots are read, and every circular walk wraps with modulo widgetCount
	 * or an explicit reset to 0.
	 */
	public static Player[] widgets;
	/**
	 * Players removed by removeFinishedUnits, filled up to widgetIndex; findUnitByKind still finds
	 * them by seat.
	 */
	private static Player[] spareWidgets;
	/**
	 * The player whose chips, cards and value feed the summary, the stats and most of the outcome
	 * cells.
	 */
	public static Player focusedWidget;
	public static int widgetCount;
	private static int widgetIndex;
	private static String[] widgetTexts;
	/**
	 * Number of entries in spareWidgets that are painted after the live nodes.
	 */
	private static int dragOffsetX;
	private static int dragOffsetY;
	static Player draggedWidget;
	private static Player dropTarget;
	public static Player selectedWidget;
	private static Player previousWidget;
	public static Player rootWidget;
	public static int rootX;
	public static int rootY;
	/**
	 * Target value shown by showScoreLine as this value and twice this value. updateBattle raises
	 * it to the next higher bonusPath entry.
	 */
	private static int layoutWidth;
	private static int layoutHeight;
	/**
	 * isGridUsable requires twice this amount for rootWidget and this amount for
	 * previousWidget. The options slider also derives its minimum from it.
	 */
	/**
	 * Settlements left before layoutWidth is raised. It is reloaded from tierLimits[layoutHeight], and a
	 * layoutHeight of -1 turns the raise off.
	 */
	private static int layoutMargin;
	public static int layoutSpacing;
	/**
	 * Column index into pathTargets and bonusValues, and an offset from text id 1091. The value -1
	 * shows "-" in the summary.
	 */
	private static int animStep;
	/**
	 * Sized to one less than the nine player slots when a session starts.
	 */
	/**
	 * Per-slot chip totals, indexed by fadeStep, which resolveTurn advances when a finished
	 * player caps a slot.
	 */
	private static int[] animFrames;
	/**
	 * Nonzero while a pending amount should be painted. resetPending clears it together with
	 * rank.
	 */
	/**
	 * Added to the sum of every seat's bet in getTotalScore.
	 */
	private static int animLength;
	private static String animName;
	private static int fadeLevel;
	/**
	 * Pot index for updateBattle, counted down to -1. animFrames[fadeStep] is the amount split for
	 * that pot.
	 */
	private static int fadeStep;
	/** Entry cost of the table or quick game being played (charged again by "buy in again"). */
	private static int entryCost;
	private static int bonusDelay;
	private static int bonusTimer;
	/**
	 * Slider and purchase values count whole units, and they are multiplied by bonusValue to give
	 * chips. For example, 3 units at a bonusValue of 50 add 150 chips.
	 */
	private static int bonusValue;
	private static int[] bonusValues;
	private static short[] bonusPath;
	private static boolean awaitingConfirm;
	private static int[] tierBonuses;
	/**
	 * For each candidate row, how many of its two slots hold a real card; -1 after resetCounters
	 * means the last analyzeHand call did not build that row.
	 */
	private static int[] tierCounts;
	private static int[] tierLimits;
	/**
	 * Eleven rows of two cards built by analyzeHand; row n is only meaningful when bit n of
	 * gridColumns is set, and unused slots carry rank 13, which lies outside the ranks 0..12.
	 */
	/**
	 * Public grid state with no initializer here; cellGrid and gridSizes stay null and the int and
	 * boolean fields stay at zero or false until some code assigns them.
	 */
	public static Card[][] cellGrid;
	/**
	 * Number of analysed cards in each of the four suits.
	 */
	public static int[] gridSizes;
	/**
	 * Bit n, for n from 4 to 10, marks candidate row n as built; analyzeHand always sets bit 4.
	 */
	public static int gridColumns;
	/**
	 * Suit picked by the latest suit-based check in analyzeHand; each later check that qualifies
	 * overwrites it.
	 */
	private static int gridRows;
	/**
	 * Highest rank among the analysed cards, -1 when none were analysed.
	 */
	public static int cellWidth;
	/**
	 * Lowest rank among the analysed cards, -1 when none were analysed.
	 */
	public static int cellHeight;
	/**
	 * Set when a present rank lies at most three ranks below the top of its scan window; see the
	 * scan in analyzeHand.
	 */
	public static boolean gridReady;
	private static Card[] cellPool;
	private static int boardX;
	private static int boardY;
	private static int boardWidth;
	private static int boardHeight;
	private static int boardScroll;
	private static int boardLimit;
	public static int boardState;
	public static boolean boardLocked;
	private static byte[] statsBuffer;
	private static byte[] optionsBuffer;
	private static byte[] progressBuffer;
	private static byte[] unlockBuffer;
	private static byte[] historyBuffer;
	private static byte[] settingsBuffer;
	/**
	 * Six ints per seat: drawn values from the aggression, tightness, bluff and patience ranges,
	 * the row's own stat range, and the raise range.
	 */
	public static int[] deckValues;
	private static byte[][] recordBlocks;
	public static int recordCount;
	public static int recordSize;
	private static int recordIndex;
	private static boolean reshuffleFlag;
	private static int achievementIndex;
	private static int[] scoreAchievements;
	private static int[] coinAchievements;
	private static int[] winAchievements;
	private static int[] streakAchievements;
	/**
	 * Pairs of (threshold, cell) sorted by threshold, walked by unlockThresholds.
	 */
	private static int[] jackpotAchievements;
	private static int[] bonusAchievements;
	/**
	 * Number of eight-cell groups that markCellDone checks for the group bonus and that the
	 * seenFlags methods scan.
	 */
	private static int achievementCount;
	/**
	 * One flag per group whose bonus has been paid but whose popup has not been shown yet.
	 */
	private static boolean[] seenFlags;
	private static int rowBudget;
	private static boolean autoRefill;
	/**
	 * Pairs of (code, value); codes sit at even indices.
	 */
	private static short[] achievementOrder;
	private static Player popupWidget;
	/**
	 * Number of board cards already animated onto the table; state 6 raises it one card at a time
	 * until it equals resourceCount.
	 */
	private static int popupTimer;
	/**
	 * Set when a key is pressed during a computer turn; it makes computer players act at once and
	 * suppresses the human turn effect.
	 */
	static boolean popupVisible;
	/**
	 * Entries equal to -1 are free; addExperience stores a reward in the first free one.
	 */
	/**
	 * Queue of slot numbers in which -1 marks an empty entry. popPendingSlot takes the highest
	 * filled index first.
	 */
	private static int[] pendingSlots;
	private static int pendingCount;
	private static boolean roundStarted;
	/**
	 * Read by findTierIndex, so it must be in ascending order for the returned tier to be
	 * meaningful.
	 */
	static int[] rankThresholds;
	/**
	 * Final with no initializer, so the static block must assign it exactly once on every path;
	 * Java rejects both a missing and a repeated assignment.
	 */
	static final int[] scoreLevels;
	/**
	 * rank through soundCount are scratch state of classifyHand, reset at the start of
	 * each call and shared by every caller because they are static.
	 */
	private static int rank;
	private static int winStreak;
	/**
	 * Level at the start of the round, set by resetRound and compared in addExperience.
	 */
	private static int turnCount;
	public static boolean drawPending;
	public static boolean expertMode;
	private static int tickCounter;
	private static boolean perfectRound;
	private static int bonusAccum;
	private static boolean sliderVisible;
	private static int lastSliderPos;
	private static boolean sliderPressed;
	private static int sliderX;
	private static int sliderY;
	/**
	 * The slider fields are shared by the options purchase slider (horizontal) and the help text
	 * scroll (vertical). Whichever screen set them last owns them, which is why updateHelp state 1
	 * resets knobX and knobWidth.
	 */
	private static int sliderWidth;
	/**
	 * Slider track start in pixels: the element's left edge plus half the knob frame width.
	 */
	private static int sliderHeight;
	/**
	 * Slider track length in pixels: the element width minus one knob width, so the knob never
	 * crosses the element edges.
	 */
	private static int sliderMin;
	/**
	 * Slider geometry shared by highlightCell, handlePaint and handleRound: sliderMax is where the
	 * knob's travel starts and sliderValue is the length of that travel.
	 */
	/**
	 * Lowest slider value.
	 */
	private static int sliderMax;
	/**
	 * Highest slider value; a value equal to it is never snapped to the step.
	 */
	private static int sliderValue;
	/**
	 * Value range of the slider; knobX can be negative when the slider mirrors a scroll offset.
	 */
	/**
	 * Snap step for the slider value; 1 means no snapping.
	 */
	private static int sliderStep;
	/**
	 * Current slider value.
	 */
	private static int knobX;
	/**
	 * Knob position in pixels, derived from anchor, or from the pointer while dragging.
	 */
	private static int knobY;
	private static int knobWidth;
	private static int knobHeight;
	private static boolean sliderReleased;
	/**
	 * Knob position at the last release; updateSlider compares it with knobY to learn which
	 * way the knob moved.
	 */
	private static int sliderMove;
	/**
	 * When true the slider follows pointerY instead of pointerX.
	 */
	private static boolean sliderChanged;
	private static boolean sliderLocked;
	private static boolean sliderDirty;
	private static int soundIndex;
	private static int soundCount;
	private static Player soundWidget;
	/**
	 * Shuffled deck for the current hand, rebuilt at every hand start in state 0.
	 */
	private static byte[] resourceData;
	private static int resourceOffset;
	/**
	 * Shared cards; evaluateHand copies the first resourceCount bytes after the hole cards.
	 */
	/**
	 * Raw move bytes kept in step with messages: entry i of both arrays comes from the same
	 * addMove call, and resourceCount counts the filled entries.
	 */
	private static byte[] headerBytes;
	/**
	 * Number of leading entries in headerBytes that take part in the winner reveal, and the count
	 * compared against 0, 3, 4 and 5 for outcome cells.
	 */
	/**
	 * Number of shared cards in play; it sizes the merge in evaluateHand and selects the result of
	 * getMaxCards.
	 */
	public static int resourceCount;
	/**
	 * Index in sizeBytes of the next table card to reveal. It advances only when that card's face
	 * animation finishes.
	 */
	/**
	 * Number of tiles painted from headerBytes. Tile i is drawn at frameTimes[2i], frameTimes[2i+1].
	 */
	private static int resourceIndex;
	/**
	 * Scratch buffer holding one player's cards plus the shared cards, padded with -1 bytes and
	 * sorted by rank in evaluateHand.
	 */
	private static byte[] configBytes;
	/**
	 * Cards chosen for the best hand, written from index 0 up to audioIndex.
	 */
	private static byte[] sizeBytes;
	/**
	 * Number of valid cards in sizeBytes; recordStat writes slots at or past this count with the
	 * marker 80.
	 */
	private static int audioIndex;
	/**
	 * In evaluateHand, how many cards hold each rank 0..12.
	 */
	private static byte[] audioData;
	/**
	 * In evaluateHand, how many cards fall in each suit 0..3.
	 */
	private static byte[] rankBytes;
	/**
	 * Ranks seen exactly twice, stored in ascending order, so the last filled entry is the highest
	 * pair.
	 */
	private static byte[] pairRanks;
	/**
	 * Rows of 7 bytes read from the pack in initStage; only the first 16 rows are ever scanned.
	 */
	/**
	 * Ranks seen exactly three times, stored in ascending order.
	 */
	private static byte[] tripleRanks;
	private static int[] frameTimes;
	public static int[] levelCounts;
	/**
	 * Seat positions stored as pairs: seat s is at cellIndices[2s], cellIndices[2s+1].
	 */
	public static int[] cellIndices;
	private static int frameIndex;
	/**
	 * Per-turn wait before a computer player acts, compared with how far its thinkTime has fallen
	 * below 25000.
	 */
	private static int frameTotal;
	private static boolean showFps;
	private static int fpsX;
	private static int fpsY;
	/**
	 * Parallel per-entry columns for the avatar grid, built by handleGridScreen command 0 and
	 * cleared by command 1.
	 */
	private static int[] touchXs;
	private static int[] touchYs;
	private static int[] touchWidths;
	private static int[] touchHeights;
	private static int[] touchIds;
	private static int[] touchStates;
	/**
	 * Item group of the hub panel now on display: 1, 16 or 5 in the shown code. -1 means none yet,
	 * and op then treats it as 16.
	 */
	private static int blinkIndex;
	/**
	 * Screen the hub will queue on its next input pass; -1 means none is pending.
	 */
	private static int blinkSpeed;
	private static boolean needsLayout;
	/**
	 * One-shot flag. The hub input pass consumes it by clearing it instead of rebuilding the panel
	 * or queueing blinkSpeed.
	 */
	private static boolean layoutChanged;
	private static boolean portrait;
	/**
	 * Repaint request consumed by the phase 3 paths. Some screens clear it after one paint.
	 */
	private static boolean pendingRedraw;
	/**
	 * Ring buffer of the last three chat lines, paired slot for slot with menuWidgets.
	 * menuWidth is the next slot to write and menuHeight saturates at 3.
	 */
	private static String[] menuLabels;
	private static Player[] menuWidgets;
	private static int menuWidth;
	private static int menuHeight;
	private static String menuTitle;
	private static boolean ownsCursor;
	private static int selectedRow;
	private static boolean hasSelection;
	/**
	 * Item group chosen on settings entry, 32 when transitionActive is set and 31 otherwise. The
	 * input phase reads its items through this field.
	 */
	private static int splashTimer;
	private static int splashStep;
	private static Image splashImage;
	/**
	 * Eleven countdown timers share these parallel arrays; slotScreens -1 lets a timer count
	 * on any screen, and buttonHeld is true for just the tick in which the timer reaches
	 * zero.
	 */
	/**
	 * Parallel arrays indexed by timer number, all armed together by setTimer.
	 */
	private static long[] slotTimers;
	private static int[] slotScreens;
	private static boolean[] hideFlags;
	private static boolean[] restoreFlags;
	private static boolean[] buttonHeld;
	// Animation system: 25 slots, 13 ints of state per slot in slotOffsets.
	/**
	 * Parallel pool arrays indexed by slot 0..24; slotOffsets holds 13 ints per slot starting at
	 * slot * 13.
	 */
	private static Animator[] slotAnimators;
	/**
	 * Per-slot block of 13 ints at slot*13. Offsets 0,1 and 2,3 are the coordinate pairs passed to
	 * interpolate, with 2,3 being the end point copied in when the countdown finishes. Offset 5 is
	 * the remaining time, 6 the total time (-1 means the sprite runs until it reports finished),
	 * and 7,8 the current position. Offset 9 is the frame the completion hooks switch on, and 11
	 * is the screen id the slot runs on (-1 for any screen).
	 */
	private static int[] slotOffsets;
	/**
	 * Object notified when a slot's animation ends. It is either a Player or the sizeBytes array
	 * itself, compared by reference.
	 */
	private static Object[] slotObjects;
	/**
	 * Set once a slot has finished. Finished slots are skipped on later frames until reused.
	 */
	/**
	 * One flag per slotAnimators slot; resetState2 visits the first 25 slots, so both arrays need at
	 * least that length.
	 */
	private static boolean[] hidden;
	private static boolean[] slotVisible;
	/**
	 * maskText clears and reuses this buffer without allocating it, so it must already exist before
	 * the first call.
	 */
	private static StringBuffer maskBuffer;
	/**
	 * Source blocks for fillIntBlock and fillByteBlock, which copy up to 100 elements from them at
	 * a time, so each must hold at least 100 entries.
	 */
	/**
	 * Like zeroIntBlock, this final field gets its only assignment in the static block. The
	 * reference can never change afterwards, but the array's contents can.
	 */
	private static final int[] zeroIntBlock;
	private static final byte[] zeroByteBlock;
	/**
	 * Slot under the current touch. It is reset to -1 when the touch is released or moves out of
	 * that slot's area.
	 */
	private static int selectedSlot;
	private static boolean textDirty;
	private static StringBuffer fpsText;
	private static int fpsTotal;
	private static int fpsFrames;
	/**
	 * Key sequence that toggles the FPS display; cheatIndex counts how many keys have
	 * matched so far.
	 */
	private static byte[] tempBytes;
	private static int cheatIndex;
	private static int[] visibleItems;
	/**
	 * Per-layout touch state, sized to the 93 layouts loaded at startup.
	 */
	/**
	 * Each entry packs the item's group in the high 16 bits and its state in the low 16 bits.
	 */
	private static int[] itemOrder;
	private static short[] itemXs;
	private static short[] itemYs;
	private static boolean[] itemVisible;
	/**
	 * One snapshot of itemOrder per screen, indexed by selectedIndex; each row must be at least
	 * itemOrder.length long.
	 */
	private static int[][] itemBounds;
	private static boolean boardActive;
	private static boolean dragging;
	private static boolean dragStarted;
	/**
	 * Last UI command; handlers act on commandValue only when commandType names their element
	 * group and dragMoved is set.
	 */
	/**
	 * Set with commandType and commandValue when an item is pressed. commandValue is used as the
	 * index of the pressed item, so it matches what getPressedItem returns in the cases that read
	 * both.
	 */
	private static boolean dragMoved;
	private static boolean tapPending;
	private static boolean longPress;
	/**
	 * Time the last press ended; a pointer release within 100 ms of it counts as a click.
	 */
	private static long pressTime;
	/**
	 * Group and item ids of the control being acted on. Group 76 is the menu bar and group 56 the
	 * on-screen keyboard.
	 */
	/**
	 * Screen id and item of the last activation; the handlers act only when commandType matches
	 * their own screen id.
	 */
	private static int commandType;
	private static int commandValue;
	/**
	 * Layout and item under the current press, or -1 when nothing is held.
	 */
	private static int toX;
	private static int toY;
	/**
	 * Holds the slot selection: byte 103 for slots 0..2 and byte 173 for higher slots, each
	 * holding one encoded slot.
	 */
	/**
	 * Bytes 0..217 are written to the "com" record and bytes 218..274 to the "usr" record, so the
	 * array must hold at least 275 bytes.
	 */
	private static byte[] boardBytes;
	/**
	 * Set by markDirty and cleared only by flushSaveData once the matching record has been
	 * written.
	 */
	private static boolean isSaveDirty;
	private static boolean isUserDataDirty;
	private static boolean configOk;
	private static int maxSwipe;
	private static int swipeBase;
	private static String[] commandNames;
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
	private static Pile currentPile;
	/**
	 * Index of the current entry in optionNames and optionValues, and the value saved to
	 * boardBytes[216] when the choice screen closes.
	 */
	private static int currentLevel;
	/**
	 * optionNames and optionValues are both indexed by currentLevel, so they must be at least
	 * currentLevel + 1 long.
	 */
	private static String[] optionNames;
	private static byte[] optionValues;
	/**
	 * Created on first use, then cleared and reused by every formatNumberLimited call.
	 */
	private static StringBuffer formatBuffer;
	private static String thousandSeparator;
	private static int[] lockedSprites;
	private static int[] activeSprites;
	private static int[][] spriteStates;
	private static int[][] spriteExtras;
	private static byte[] rowState;
	private static boolean soundEnabled;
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
	private static javax.microedition.media.Player musicPlayer;
	public static byte[] sharedBuffer;
	private static byte[] introSounds;
	public static byte[] clickSounds;
	public static byte[] alertSounds;
	/**
	 * bonusActive to bonusDone drive the repeating effect in phase 2. bonusFired arms timer 9, and
	 * each time buttonHeld[9] is set the effect is replayed until bonusStep reaches bonusSteps.
	 */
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

	// Constants from the former GameScreen.17.java
  /**
   * Equals the number of string ids read in setState case 0, 130 up to 243 inclusive, so every
   * slot of commandNames is filled.
   */
  private static final int TITLE_COUNT = 114;
  /**
   * Once the drag since the press adds up to more than this many pixels, scrollBy cancels the
   * press, so a scroll gesture never ends in a selection.
   */
  private static final int FAST_SCROLL_DAMPING = 10;
  private static final int COMMAND_BACK = 38;

	/**
	 * Runs once when the class is initialized, before the constructor runs, and sets the array
	 * sizes and table contents the rest of the class indexes into.
	 */
	static
	{
		int[] tabOrder = {26, 24, 0, 3, -1, 13, 11};
		// These four arrays are all 20 long, so any index shared across them must stay below 20.
		cardIds = new int[20];
		clipYs = new int[20];
		clipWs = new int[20];
		clipHs = new int[20];
		exitRequested = false;
		soundVolume = 0;
		buttonMargin = 50;
		// New object arrays start with every element null; this step only reserves the slots.
		spriteSheets = new Pile[32];
		layers = new Animator[5];
		backSprites = new Pile[2];
		counts2 = new int[4];
		pathBuffer = new short[4];
		menuScroll = 0;
		menuSelection = -1;
		menuOffset = 0;
		menuId = 47;
		// Four entries, rising from 250000 to 18000000, with the first two equal.
		payoutLimits = new int[] {
			250000, 250000, 650000, 18000000
		};
		pathLength = new int[] {
			1, 2
		};
		int[] iconOrder = {28, 4, 39, 20, 27};
		pulseFrame = -1;
		listFirst = -1;
		lastRow = 1;
		// Filled with -1 rather than left at Java's default 0, so a stored zero stays distinct
		// from an untouched slot; pendingSlots uses the same convention with seven entries.
		heldSymbols = new int[] {
			-1, -1, -1, -1, -1
		};
		heldCount = 0;
		winningRow = -1;
		winningColumn = -1;
		// Six rows of ten entries. In every row the nonzero values only rise and the last entry is
		// 100; for example, row five reads 15, 18, 33, 43, 58, 68, 71, 91, 96, 100. Zeros sit
		// between rising values in the other rows. Code that scans a row for a value up to 100
		// should therefore treat a zero as a gap, not as the row's lowest entry.
		outcomeTable = new byte[][] {
			{
				5, 12, 37, 0, 67, 72, 79, 94, 0, 100
			}, {
				15, 22, 52, 57, 0, 62, 69, 94, 0, 100
			}, {
				25, 32, 0, 37, 0, 52, 59, 89, 94, 100
			}, {
				30, 37, 0, 52, 0, 77, 84, 89, 94, 100
			}, {
				5, 12, 0, 37, 0, 67, 74, 79, 94, 100
			}, {
				15, 18, 33, 43, 58, 68, 71, 91, 96, 100
			}
		};
		lookupBytes = new byte[] {
			11, 21, 32, 43, 53, 58, 69, 79, 90, 100
		};
		// Strictly rising and ending at 10000, so the gap between neighbours gives each entry's
		// width. For example, 2125 minus 1250 gives 875 for the second entry, and 10000 minus 8500
		// gives 1500 for the last.
		cumulativeWeights = new int[] {
			1250, 2125, 2250, 3750, 5000, 5250, 6750, 7250, 8500, 10000
		};
		// Three rows of ten columns, matching the width of modeTwoTable and modeThreeTable. The
		// first row mixes positive values with -1 and -3, the second row varies, and the third row
		// repeats 23. The other two tables repeat 32 and 33 in the same position.
		costTable = new int[][] {
			{
				600, -3, 300, 800, 200, 700, -1, 400, 1000, -1
			}, {
				21, 35, 19, 36, 19, 36, 22, 21, 20, 22
			}, {
				23, 23, 23, 23, 23, 23, 23, 23, 23, 23
			}
		};
		modeTwoTable = new int[][] {
			{
				-3, 500, -3, 1000, -1, 2500, -3, 500, -3, -1
			}, {
				35, 19, 35, 21, 22, 20, 35, 19, 35, 22
			}, {
				32, 32, 32, 32, 32, 32, 32, 32, 32, 32
			}
		};
		modeThreeTable = new int[][] {
			{
				-3, 3000, -2, 2000, -3, 10000, -1, 4000, -3, 2000
			}, {
				35, 21, 25, 19, 35, 20, 22, 36, 35, 19
			}, {
				33, 33, 33, 33, 33, 33, 33, 33, 33, 33
			}
		};
		wheelResult = 0;
		wheelTimer = 0;
		wrapAround = false;
		keyMap = new byte[] {
			2, 6, 9
		};
		// Eighty-eight flags, all false at start.
		slotUsed = new boolean[88];
		allFaceUp = true;
		int[] secondValues = {9, 7, 8, 2};
		bonusDelay = 2000;
		awaitingConfirm = false;
		tierBonuses = new int[] {
			15, 10, 5
		};
		// Public, 54 zeroed entries; other classes can read and write it directly.
		deckValues = new int[54];
		reshuffleFlag = false;
		// Flattened pairs. Even indexes hold rising thresholds and the following odd index holds
		// the number paired with each one, so 10000 pairs with 60 and 100000000 with 69. The
		// arrays must keep even lengths, or the last threshold would lose its partner. The five
		// achievement arrays below use the same layout.
		scoreAchievements = new int[] {
			10000, 60, 25000, 61, 50000, 62, 100000, 63, 250000, 64, 500000, 65, 1000000, 66, 25000000, 67,
			50000000, 68, 100000000, 69
		};
		coinAchievements = new int[] {
			1000, 44, 2500, 45, 5000, 46, 10000, 47, 100000, 48, 200000, 49
		};
		winAchievements = new int[] {
			1, 15, 5, 16, 10, 17, 25, 18, 50, 19, 100, 20, 250, 21, 500, 22, 1000, 23
		};
		streakAchievements = new int[] {
			2, 80, 5, 81, 10, 82, 25, 83, 50, 84, 75, 85
		};
		jackpotAchievements = new int[] {
			1, 33, 10, 35, 100, 36, 1000, 37
		};
		bonusAchievements = new int[] {
			2, 38, 4, 39, 6, 40, 10, 41
		};
		// The count is 11 and seenFlags is allocated with the same 11, so an index below the count
		// is always a valid seenFlags index. Changing one without the other breaks that.
		achievementCount = 11;
		seenFlags = new boolean[11];
		rowBudget = 5000;
		autoRefill = true;
		pendingSlots = new int[] {
			-1, -1, -1, -1, -1, -1, -1
		};
		roundStarted = false;
		// Ten rising thresholds starting at 0. Each entry of scoreLevels below is the matching
		// threshold divided by 1000; for example, 40000 gives 40 and 1000000 gives 1000.
		rankThresholds = new int[] {
			0, 2000, 4000, 10000, 20000, 40000, 100000, 200000, 400000, 1000000
		};
		scoreLevels = new int[] {
			0, 2, 4, 10, 20, 40, 100, 200, 400, 1000
		};
		winStreak = 0;
		turnCount = 0;
		drawPending = false;
		expertMode = false;
		tickCounter = 0;
		perfectRound = false;
		bonusAccum = 0;
		sliderMove = 0;
		sliderChanged = false;
		sliderLocked = false;
		sliderDirty = false;
		headerBytes = new byte[5];
		configBytes = new byte[7];
		sizeBytes = new byte[5];
		audioData = new byte[13];
		rankBytes = new byte[4];
		pairRanks = new byte[3];
		tripleRanks = new byte[2];
		frameTimes = new int[10];
		levelCounts = new int[18];
		cellIndices = new int[18];
		frameTotal = 0;
		blinkIndex = -1;
		needsLayout = true;
		pendingRedraw = true;
		ownsCursor = true;
		splashStep = 0;
		// These five arrays each have 11 entries, indexed 0 to 10. The visibility callbacks read
		// and write only slot 8 of hideFlags and restoreFlags.
		slotTimers = new long[11];
		slotScreens = new int[11];
		hideFlags = new boolean[11];
		restoreFlags = new boolean[11];
		buttonHeld = new boolean[11];
		maskBuffer = new StringBuffer();
		// One hundred entries each. Java zero-fills new arrays, so both blocks hold only zeros
		// unless code writes into them.
		zeroIntBlock = new int[100];
		zeroByteBlock = new byte[100];
		selectedSlot = -1;
		fpsText = new StringBuffer();
		tempBytes = new byte[] {
			7, 15
		};
		cheatIndex = 0;
		visibleItems = new int[] {
			8, 9, 10, 11, 12, 13, 14, 76, 77, 87, 62, 73, 72
		};
		boardActive = false;
		dragging = true;
		commandType = -1;
		commandValue = -1;
		toX = -1;
		toY = -1;
		isSaveDirty = false;
		isUserDataDirty = false;
		configOk = true;
		maxSwipe = 20;
		swipeBase = 3;
		dragLastY = -1;
		byte[] indexValues = {0, 1, 2, 3, 4, 5, 6, 9};
		currentLevel = -1;
		thousandSeparator = "^";
		lockedSprites = new int[] {
			0
		};
		activeSprites = new int[] {
			2, 4, 5, 7, 8, 10, 12, 13, 14, 15, 20, 19, 6, 30, 22, 25
		};
		// Ten rows, and only rows 2 and 3 hold values. The rest are empty arrays rather than null,
		// so reading a row's length gives 0 instead of throwing. spriteExtras uses the same shape,
		// with all ten rows empty.
		spriteStates = new int[][] {
			new int[0], new int[0], {
				0, 1
			}, {
				1, 2, 4, 5, 6, 7, 8, 9, 10, 31, 11, 12, 13, 14, 15, 18, 22, 20, 19, 24, 30, 25, 26, 27, 28, 21, 29
			}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]
		};
		spriteExtras = new int[][] {
			new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]
		};
		// Thirty-two entries, every one 2 except index 16, which is 1.
		rowState = new byte[] {
			2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
		};
		int[] zeroValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] fiftyValues = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 100, 50, 50, 50, 50, 50, 50, 50,
			50, 50, 50, 50, 50, 50, 50, 50};
		// Starts at 31, the last valid index of the 32-slot mimeTypes and soundStreams arrays
		// allocated next.
		lastPlayedSound = 31;
		mimeTypes = new String[32];
		soundStreams = new ByteArrayInputStream[32];
		// Small byte tables. sharedBuffer, clickSounds and alertSounds are public and can be
		// changed by other classes. Every value in these four tables falls between 0 and 31.
		sharedBuffer = new byte[] {
			21, 22, 23
		};
		introSounds = new byte[] {
			17, 18, 19
		};
		clickSounds = new byte[] {
			8, 28
		};
		alertSounds = new byte[] {
			7, 27
		};
		bonusActive = false;
		// bonusFired and bonusDone start true while bonusActive starts false.
		bonusFired = true;
		bonusStep = 0;
		bonusSlot = -1;
		bonusTime = 0L;
		bonusSteps = 0;
		bonusLevel = 0;
		bonusDone = true;
		defaultVolume = 100;
	}

	/**
	 * Both arguments go unchanged to ScreenBase; because all state is static, a second instance
	 * would share every field with the first.
	 */
	GameScreen(final Object object, final Object object2)
	{
		super(object, object2);
		// The screen is queued first and then applied; calling applyPendingScreen without a queued
		// screen here would leave the initial screen unset at this point.
		queueScreen(1, false, true, true);
		applyPendingScreen();
	}

	/**
	 * Records the hidden state for slot 8, lets the superclass handle hiding, pauses the player,
	 * and resets touch state when selectedIndex is 38.
	 */
	public final void hideNotify()
	{
		// restoreFlags[8] is raised only when hideFlags[8] is already set; otherwise slot 8 is
		// left as it was.
		if (hideFlags[8])
		{
			restoreFlags[8] = true;
		}
		super.hideNotify();
		// Runs after the superclass callback, so the player is paused even when slot 8 had no flag
		// to record.
		pausePlayer();
		if (selectedIndex == 38)
		{
			GameScreen2.resetTouchState();
		}
	}

	/**
	 * Mirrors hideNotify: clears restoreFlags[8] when hideFlags[8] is set, runs the superclass
	 * callback, resumes the player unless selectedIndex is 46, resets touch state for index 38,
	 * then requests a new layout.
	 */
	public final void showNotify()
	{
		if (hideFlags[8])
		{
			restoreFlags[8] = false;
		}
		super.showNotify();
		// Index 46 is the only value that keeps the player paused when the screen becomes visible
		// again.
		if (selectedIndex != 46)
		{
			resumePlayer();
		}
		if (selectedIndex == 38)
		{
			GameScreen2.resetTouchState();
		}
		// Set last, after the superclass and player calls, so the next layout pass runs whatever
		// those calls changed.
		needsLayout = true;
	}

	/**
	 * The superclass always receives the press. GameScreen2 receives the same coordinates only
	 * while selectedIndex is 38, so other screens never reach its handlers.
	 */
	protected final void pointerPressed(int n, int n2)
	{
		super.pointerPressed(n, n2);
		if (selectedIndex == 38)
		{
			GameScreen2.handlePointerPressed(n, n2);
		}
	}

	/**
	 * Same pattern as pointerPressed: the superclass gets the release first, and it is forwarded
	 * only for index 38.
	 */
	protected final void pointerReleased(int n, int n2)
	{
		super.pointerReleased(n, n2);
		if (selectedIndex == 38)
		{
			GameScreen2.handlePointerReleased(n, n2);
		}
	}

	/**
	 * Drags follow the same order: the superclass handles them first, and GameScreen2 gets the
	 * coordinates only while selectedIndex is 38.
	 */
	protected final void pointerDragged(int n2, int n3)
	{
		super.pointerDragged(n2, n3);
		if (selectedIndex == 38)
		{
			GameScreen2.handlePointerDragged(n2, n3);
		}
	}

	// ---- Frame tick, screen queue and history, loading screen ----
	/*
	 * Runs a game as a state machine of numbered screens, driven one frame at a time by tick. Each
	 * frame measures elapsed time, advances animations, turns pointer input into item presses and
	 * clicks, counts down timers, runs the current screen's update and draw steps, then commits any
	 * queued screen switch and flushes save data. A switch is only requested by queueScreen and takes
	 * effect at the end of the frame in applyPendingScreen; the new screen's enter step then runs at
	 * the start of the next tick. A five-slot history ring lets a request for screen 0 step back to
	 * earlier screens.
	 */

		public final void tick() {
				try {
						// A gap of three seconds or more between ticks is handled as a suspend and
						// resume: e.g. last tick at 10000 and now 13500 gives 3500, so hideNotify
						// then showNotify run.
						final long now = System.currentTimeMillis();
						if (lastTickTime != -1L && now - lastTickTime >= 3000L) {
								this.hideNotify();
								this.showNotify();
						}
						lastTickTime = now;

						final int delta = baseOffset = ScreenBase.frameTime;
						// Five animation slots are advanced; a null array or slot is skipped.
						for (int slot = 0; slot < 5; ++slot) {
								if (layers != null && layers[slot] != null) {
										layers[slot].update(delta);
								}
						}

						if (boardActive) {
								// A click lasts one tick: it is set below in the same tick so the
								// update step sees it, and cleared here on the next.
								if (dragMoved) {
										dragMoved = false;
								}

								for (int t = 0; t < itemOrder.length; t++) {
										// Hit testing only runs on layouts whose flags equal 4,
										// with dragging on, touch not blocked and the layout's own
										// touch switch on.
										if (getItemFlags(t) == 4 && dragging && !dragStarted && itemVisible[t]) {
												final int item = t;
												int limit = ScreenBase.itemCount(t);
												final short dx = itemXs[item];
												final short dy = itemYs[item];

												// Items are scanned from the highest index down, so
												// when rectangles overlap the later item wins, and
												// each scan stops at the first item that changes
												// state.
												for (int j = limit - 1; j > -1; j--) {
														ScreenBase.loadItem(item, j);
														if (ScreenBase.itemVisible && ScreenBase.itemEnabled) {

																// The item rectangle is shifted by the layout's
																// offset before testing, so moved layouts still
																// hit-test where they appear.
																computeRect(item, j, pathBuffer, dx, dy);
																if (checkRectHit(pathBuffer, 0) || checkRectVisible(pathBuffer, 0)) {
																		// Pressing the item that is already held changes
																		// nothing.
																		if (toX == item && toY == j) {
																				break;
																		}
																		// The previously held item is queued for redraw
																		// before the new one becomes the pressed and hovered
																		// item.
																		scheduleRedraw(toX, toY);
																		needsLayout = true;
																		ScreenBase.setSelected(item, j, true);
																		commandType = item;
																		commandValue = j;
																		toX = item;
																		toY = j;
																		tapPending = true;
																		longPress = true;
																		break;
																} else if (toX == item && toY == j) {
																		// Still held inside the item: keep the press
																		if (!ScreenBase.hitTest(2, pathBuffer[0], pathBuffer[1], pathBuffer[2], pathBuffer[3])
																						&& ScreenBase.hitTest(4, pathBuffer[0], pathBuffer[1], pathBuffer[2], pathBuffer[3])) {
																				continue;
																		}
																		// The pointer has left the held item: the release
																		// time starts the 100 ms click window and the press
																		// is dropped.
																		pressTime = System.currentTimeMillis();
																		scheduleRedraw(commandType, commandValue);
																		longPress = false;
																		toX = -1;
																		toY = -1;
																		break;
																}

														}
												}
										}
								}
								// On screen 25, holding the pointer anywhere other than an item
								// blocks touch until the pointer is released.
								if (ScreenBase.isPointerDown() && selectedIndex == 25) {
										dragStarted = !tapPending;
								}
								if (ScreenBase.isPointerReleased()) {
										// A release counts as a click only within 100 ms of
										// pressTime and strictly inside the 320 by 240
										// area: e.g. release at 1050 after 1000 gives 50, so the
										// pressed item's checked state is flipped.
										if (System.currentTimeMillis() - pressTime < 100L && ScreenBase.pointerX > 0 && ScreenBase.pointerX < 320 && ScreenBase.pointerY > 0 && ScreenBase.pointerY < 240) {
												final int fx = commandType;
												final int fy = commandValue;
												dragMoved = true;
												ScreenBase.loadItem(fx, fy);
												ScreenBase.itemChecked = !ScreenBase.itemChecked;
												ScreenBase.storeItem(fx, fy);
										}
										if (dragStarted) {
												dragStarted = false;
										}
								}
						}

						// The enter step of a newly applied screen runs here and forces a full
						// redraw for its first frames.
						if (confirmActive) {
								confirmActive = false;
								paused = true;
								savedState = 0;
								runScreenStep(selectedIndex, 0);
						}

						final int tpf = delta;
						// A timer counts only on its own screen or when bound to -1; e.g. 30 ms
						// left and a 50 ms frame gives -20, clamped to 0, with the expired flag
						// set for this tick.
						for (int i = 0; i < 11; ++i) {
								buttonHeld[i] = false;
								if ((!(slotScreens[i] != selectedIndex && slotScreens[i] != -1)) && hideFlags[i] && !restoreFlags[i] && slotTimers[i] > 0L) {
										slotTimers[i] = slotTimers[i] - tpf;
										if (slotTimers[i] <= 0L) {
												buttonHeld[i] = true;
												slotTimers[i] = 0L;
										}
								}
						}

						// Update step of the current screen.
						runScreenStep(selectedIndex, 2);
						if (ScreenBase.forceRedraw) {
								savedState = 0;
								paused = true;
						}
						// Since && binds tighter than ||, the key checks apply only to screen 18;
						// the other listed screens are drawn every tick, and the rest only while a
						// full redraw is pending.
						if (paused || (selectedIndex == 4 || selectedIndex == 34 || selectedIndex == 35 || selectedIndex == 21 || selectedIndex == 18 && (ScreenBase.isKeyDown(12)
												|| ScreenBase.isKeyDown(10)
												|| ScreenBase.isKeyDown(1)
												|| ScreenBase.isKeyDown(2)) || selectedIndex == 46 || selectedIndex == 3 || selectedIndex == 39 || selectedIndex == 1 || selectedIndex == 29 || selectedIndex == 38 || selectedIndex == 5 || selectedIndex == 12 || selectedIndex == 8 || selectedIndex == 33 || selectedIndex == 28 || selectedIndex == 37 || selectedIndex == 52 || selectedIndex == 48 || selectedIndex == 26)) {
								// Without a pending full redraw, drawing is clipped to a band per
								// screen: e.g. height 240 on screen 4 gives a band from y 180 that
								// is 62 high.
								if (!paused) {
										if (selectedIndex == 4 || selectedIndex == 1 || selectedIndex == 39) {
												ScreenBase.setClip(ScreenBase.graphics, 0, ScreenBase.screenHeight() * 3 / 4, ScreenBase.screenWidth(), ScreenBase.screenHeight() / 4 + 2);
										} else if (selectedIndex == 21) {
												ScreenBase.setClip(ScreenBase.graphics, 0, (ScreenBase.screenHeight() << 2) / 5, ScreenBase.screenWidth(), ScreenBase.screenHeight() / 5 + 2);
										} else if (selectedIndex == 18) {

												ScreenBase.setClip(ScreenBase.graphics, 0, ScreenBase.screenHeight() / 5, ScreenBase.screenWidth(), ScreenBase.screenHeight() * 3 / 5);

										} else if (selectedIndex == 29) {
												ScreenBase.setClip(ScreenBase.graphics, 0, ScreenBase.screenHeight() * 7 / 8, ScreenBase.screenWidth(), ScreenBase.screenHeight() / 8);
										}
										if (selectedIndex == 5 && blinkIndex == 5 && !saveConfirmed) {
												saveConfirmed = true;
										}
								}
								// Screen 41 skips drawing while savedState is 0, the first frame
								// after a full redraw starts.
								if (selectedIndex == 41 && savedState >= 1) {
										runScreenStep(selectedIndex, 3);
								} else if (selectedIndex != 41) {
										runScreenStep(selectedIndex, 3);
								}
								++savedState;
								// The full redraw ends after exactly two drawn frames, or four on
								// screen 34; the count is reset whenever a new full redraw begins.
								if (selectedIndex != 34 && savedState == 2) {
										paused = false;
								} else if (selectedIndex == 34 && savedState == 4) {
										paused = false;
								}
						}
						// Any key or pointer activity asks for a full redraw from the next tick.
						if (ScreenBase.getPressedKey() != -1 || ScreenBase.isPointerPressed() || ScreenBase.isPointerDragged() || ScreenBase.isPointerReleased()) {
								savedState = 0;
								paused = true;
						}
						//////////// CHEAT FOR FPS VIEWING /////////////////////

						int key;
						if ((key = ScreenBase.getPressedKey()) != -1) {
								// A wrong key resets the match to zero without counting itself as
								// a new start.
								if (key == tempBytes[cheatIndex]) {
										++cheatIndex;
								} else {
										cheatIndex = 0;
								}
						}
						if (cheatIndex == tempBytes.length) {
								textDirty = !textDirty;
								cheatIndex = 0;
						}

						if (textDirty) {
								int frameTime;
								// A frame time of 0 is replaced by 2 to avoid dividing by zero;
								// e.g. 40 ms gives 25 FPS.
								if ((frameTime = ScreenBase.frameTime) == 0) {
										frameTime = 2;
								}

								final int fps3 = 1000 / frameTime;

								Runtime.getRuntime().totalMemory();
								Runtime.getRuntime().freeMemory();

								// Samples are summed in fpsTotal and counted in fpsFrames, and
								// the text is drawn at 160,230 with anchor 33, which in MIDP is
								// horizontally centred and bottom-aligned.
								++fpsFrames;
								fpsTotal += fps3;
								fpsText.setLength(0);
								fpsText.append("FPS:").append(fps3);
								ScreenBase.setColor(0x00FFFFFF);//colorWhite
								ScreenBase.graphics.drawString(fpsText.toString(), 160, 230, 33);
						}
						//////////// END CHEAT /////////////////////

						if (backPressed) {
								// The exit step runs after drawing but before the switch is
								// applied, so the exiting screen can still read focusIndex.
								runScreenStep(selectedIndex, 1);
								backPressed = false;
						}
						if (boardActive) {
								// Layouts with flags 4 are advanced by this frame's time.
								for (int i = 0; i < itemOrder.length; ++i) {
										if (getItemFlags(i) == 4) {
												ScreenBase.updateLayout(i, baseOffset);
										}
								}

								if (ScreenBase.isPointerReleased()) {
										// Cleared only after the screen 25 hold check has used it.
										tapPending = false;
								}
						}
						// The queued switch is committed last, so every step in this tick ran
						// against the old screen.
						applyPendingScreen();
						flushSaveData();
				} catch (final Throwable e) {
						e.getMessage();
						e.printStackTrace();
				}
		}

		/**
		 * Only node 9 is handled: it fills layout 8 with one player's details, found by kind
		 * endBtn - 14, and returns without change if no player matches.
		 */
		protected static void drawNodeDetails(final int node, final int endBtn) {
				switch (node) {
						case 9:
								Player user;
								if ((user = findUnitByKind(endBtn - 14)) == null) {
										return;
								}
								if (firstRun) {
										ScreenBase.setText(8, 9, user.chipsText);
								}
								if (firstRun) {
										// Once the player has spoken, the status text moves from
										// item 4 to item 5 and item 6 is shown.
										ScreenBase.setText(8, 5, user.hasSpoken ? user.displayName() : null);
										ScreenBase.setText(8, 4, user.hasSpoken ? null : user.displayName());
										ScreenBase.setVisible(8, 6, user.hasSpoken);
								}

								// The four countdown arcs are shown only for the active player
								// while scrollX is 2 or layoutSpacing is 4.
								final boolean tmp = (scrollX == 2 || layoutSpacing == 4) && draggedWidget == user;
								ScreenBase.setVisible(8, 18, tmp);
								ScreenBase.setVisible(8, 20, tmp);
								ScreenBase.setVisible(8, 22, tmp);
								ScreenBase.setVisible(8, 24, tmp);
								if (tmp) {
										// The arc angle grows with the remaining time: e.g.
										// timeLimit 12500 gives 360 * 12500 / 25000 = 180 degrees,
										// applied to items 18, 20, 22 and 24.
										for (int j = 0, tmp3 = 360 * user.timeLimit / 25000; j < 4; ++j) {
												ScreenBase.loadItem(8, 18 + (j << 1));
												ScreenBase.arcStart = 90;
												ScreenBase.arcAngle = tmp3;
												ScreenBase.storeItem(8, 18 + (j << 1));
										}
								}
								ScreenBase.setVisible(8, 10, draggedWidget == user);
								ScreenBase.setVisible(8, 0, user.isLocal);
								ScreenBase.setVisible(8, 16, user.folded);
								if (firstRun) {
										ScreenBase.setFrame(8, 2, user.playerId);
										ScreenBase.setVisible(8, 26, false);
								}
								break;
				}
		}

		/**
		 * Commits a switch queued by queueScreen, either stepping back through history or pushing
		 * the current screen and moving on.
		 */
		private static void applyPendingScreen() {
				if (focusIndex != -1) {
						// A press held across a switch is released so it is not left drawn as
						// pressed.
						if (isAnyPointerActive()) {
								scheduleRedraw(commandType, commandValue);
								longPress = false;
						}
						// Stepping back pops one entry per remaining backSteps, stopping early if
						// history runs out; with backSteps 1 from resetAndQueue exactly one screen
						// is popped. A request for 0 with empty history falls through and opens
						// screen 0 itself.
						if (focusIndex == 0 && historyDepth > 0) {
								do {
										historyDepth--;
										selectedIndex = flags[historyDepth % 5];
										backSteps--;
								} while (historyDepth > 0 && backSteps > 0);
						} else {
								if (autoPlay) {
										flags[historyDepth % 5] = selectedIndex;
										historyDepth++;
								}
								selectedIndex = focusIndex;
								// Pushing is the default again for the next switch unless
								// queueScreen asks otherwise.
								autoPlay = true;
						}
						focusIndex = -1;
						// Flags are rebuilt for every newly applied screen; the listed screens get
						// bit 0x8.
						textLineCount = 0;

						switch (selectedIndex) {
								case 1:
								case 2:
								case 14:
								case 26:
								case 27:
								case 28:
								case 39:
								case 50:
										textLineCount |= 0x8;
										break;
								default:
										break;
						}
				}

		}

		/**
		 * Only records the request; the switch happens at the end of the tick. exitOld and
		 * enterNew set flags that are never cleared here, so an earlier request's flags persist.
		 */
		private static void queueScreen(final int screenId, final boolean exitOld, final boolean enterNew, final boolean remember) {
				currentScreen = selectedIndex;
				focusIndex = screenId;
				autoPlay = remember;
				if (exitOld) {
						backPressed = true;
				}
				if (enterNew) {
						confirmActive = true;
				}
		}

		private static void popHistory(final int num) {
				// Drops num history entries, never going below zero.
				historyDepth = ScreenBase.max(historyDepth - num, 0);
		}

		/**
		 * Queues one step back through history, optionally running the exit and enter steps.
		 */
		private static void resetAndQueue(final boolean settings, final boolean redraw) {
				backSteps = 1;
				queueScreen(0, settings, redraw, true);
		}

		/**
		 * Step 0 is enter, 1 exit, 2 update and 3 draw, as called from tick. While suspended
		 * nothing runs; otherwise handlePhase runs before and handleKeys after the screen's own
		 * code, for every screen and step.
		 */
		private static void runScreenStep(final int id, final int step) {
				if (destroyed) {
						return;
				}
				handlePhase(step);
				switch (id) {
						case 1:
								switch (step) {
										case 0:
												clipTop = 0;
												ScreenBase.frameTime = 100;
												(menuItems = new int[8][])[0] = new int[0];
												menuItems[parseSpriteIndex("/6")] = new int[44];
												menuItems[parseSpriteIndex("/1")] = new int[2];
												menuItems[parseSpriteIndex("/2")] = new int[4];
												menuItems[parseSpriteIndex("/3")] = new int[32];
												menuItems[parseSpriteIndex("/4")] = new int[186];
												menuItems[parseSpriteIndex("/5")] = new int[3];
												menuItems[parseSpriteIndex("/7")] = new int[32];
												// The back buffer is 320 wide and 240 high and is
												// handed to ScreenBase for layout drawing.
												splashImage = Image.createImage(320, 240);
												ScreenBase.setBackBuffer(splashImage);
												ScreenBase.openPack("/3");
												loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 23, 0);
												drawScreen(1);
												ScreenBase.setRange(0, 0x7FFFFFFF);
												// Timer 0 runs for 2000 ms on any screen; the update
												// step waits for it before loading the rest.
												setTimer(0, 2000L, -1);
												break;
										case 2: // Update
												switch (clipTop) {
														case 0:
																if (isTimerExpired(0)) {
																		clipTop++;
																}
																break;
														// All remaining resources are loaded within a single
														// frame; pack reads are only made between openPack
														// and closePack.
														case 1: {
																int i;

																Pile.clearCache();
																Pile.setCacheSize(0, 100);
																Pile.setCacheSize(1, 50);
																active = true;
																ScreenBase.initialize();

																// The language list is fixed to a single entry and
																// marked chosen, so no language selection is needed.
																optionNames = new String[]{"en"};
																optionValues = new byte[]{0};
																ScreenBase.reloadTexts();
																setLevel2(0);

																// Layouts must be loaded before the per-layout
																// arrays are sized and before items are read for
																// positions below.
																ScreenBase.loadLayouts("/4", 93, spriteSheets, backSprites);
																itemOrder = new int[93];
																itemXs = new short[93];
																itemYs = new short[93];
																itemVisible = new boolean[93];
																itemBounds = new int[54][93];
																boardActive = true;
																slotAnimators = new Animator[25];
																slotOffsets = new int[325];
																slotObjects = new Object[25];
																hidden = new boolean[25];
																slotVisible = new boolean[25];
																i = 0;
																while (i < 25) {
																		hidden[i] = true;
																		i++;
																}
																ScreenBase.openPack("/2");
																loadSpriteAt(parseSpriteIndex("/2"), backSprites, 0, 0);
																backSprites[0].setPalette((short[]) ScreenBase.readObject(2));
																ScreenBase.closePack();

																initLayout(0);

																ScreenBase.openPack("/3");
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 1, 12);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 29, 0);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 13, 12);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 8, 16);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 21, 12);

																// A failure loading sounds is ignored and leaves
																// bonusSlot unchanged.
																try {
																		ScreenBase.loadSounds("/0");
																		bonusSlot = -1;
																} catch (final Exception exception) {
																}
																ScreenBase.openPack("/7");
																prepareSound(1);
																ScreenBase.closePack();
																ScreenBase.openPack("/6");
																pathTargets = (short[][]) ScreenBase.readObject(10);
																pathSteps = (int[]) ScreenBase.readObject(16);
																bonusPath = (short[]) ScreenBase.readObject(1);
																achievementOrder = (short[]) ScreenBase.readObject(6);
																itemCosts = (int[]) ScreenBase.readObject(19);
																costs = (int[]) ScreenBase.readObject(4);
																costValues = (int[]) ScreenBase.readObject(5);
																bonusSources = (int[]) ScreenBase.readObject(3);
																baseValues = (int[]) ScreenBase.readObject(21);
																cardOrder = (short[]) ScreenBase.readObject(17);
																dealOrder = (short[]) ScreenBase.readObject(18);
																((MIDlet) GloftT3MF.instance).getAppProperty("Chat-Enable");
																dataLoaded = true;
																statusText = ((MIDlet) GloftT3MF.instance).getAppProperty("URL-SUPPORT");
																ScreenBase.loadItem(91, 11);
																bonusX = ScreenBase.itemX;
																bonusY = ScreenBase.itemY;
																// Purchases are enabled only when the platform
																// supports them and the application property equals
																// "1".
																hasLicense = ScreenBase.supportsPurchases() && "1".equals(((MIDlet) GloftT3MF.instance).getAppProperty("IAP-EnableIAP"));
																promptText = ((MIDlet) GloftT3MF.instance).getAppProperty("IAP-Test");
																// Since | binds tighter than &&, test mode needs
																// purchases enabled and the test property equal to
																// "1" or "2".
																fastMode = hasLicense && "1".equals(promptText) | "2".equals(promptText);
																if (hasLicense) {
																		if (!ScreenBase.isPurchaseLoaded()) {
																				advanceState(true);
																		}
																		hasLicense = true;
																}
																if (statusText != null) {
																		// Every '^' in the support URL becomes '%' before
																		// the text is formatted with one of two codes chosen
																		// by isSelectionActive.
																		statusText = getStringFormatted(
																						statusText = statusText.replace('^', '%'), isSelectionActive() ? "T3MF" : "TH3M");
																}
																pathPoints = (short[][]) ScreenBase.readObject(isSelectionActive() ? 0 : 7);
																i = 0;
																// Pot, board card and seat positions are copied from
																// layout 9 items 42 to 46, 23 to 31 and 14 to 22
																// respectively, stored as x,y pairs at index i * 2.
																while (i < 5) {
																		ScreenBase.loadItem(9, i + 42);
																		frameTimes[i << 1] = ScreenBase.itemX;
																		frameTimes[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																i = 0;
																while (i < 9) {
																		ScreenBase.loadItem(9, i + 23);
																		levelCounts[i << 1] = ScreenBase.itemX;
																		levelCounts[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																i = 0;
																while (i < 9) {
																		ScreenBase.loadItem(9, 14 + i);
																		cellIndices[i << 1] = ScreenBase.itemX;
																		cellIndices[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																Player.strategyTable = (int[][]) ScreenBase.readObject(8);
																recordBlocks = (byte[][]) ScreenBase.readObject(11);
																optionsBuffer = (byte[]) ScreenBase.readObject(15);
																progressBuffer = (byte[]) ScreenBase.readObject(14);
																unlockBuffer = (byte[]) ScreenBase.readObject(13);
																historyBuffer = (byte[]) ScreenBase.readObject(12);
																settingsBuffer = (byte[]) ScreenBase.readObject(20);
																Player.handTable = ScreenBase.readEntry(9);
																// The first eight bytes of the parameters hold two
																// header ints, so data starts at offset 8.
																Player.indexBase = 8;
																Player.rangeStart = ScreenBase.readInt(Player.handTable, 0);
																Player.rangeEnd = ScreenBase.readInt(Player.handTable, 4);
																Player.weights = new int[3];
																Player.scoreTable = new int[13][13];
																i = 0;
																while (i < 13) {
																		int j = 0;
																		while (j < 13) {
																				// The shift and scale multiply each entry by 100:
																				// e.g. 7 gives 7168 * 1000 / 10240 = 700.
																				Player.scoreTable[i][j] = (recordBlocks[i][j] << 10) * 1000 / 10240;
																				++j;
																		}
																		++i;
																}
																ScreenBase.closePack();
																// The extra step 2 runs only when sound confirmation
																// is enabled; otherwise loading goes straight to
																// step 3.
																if (isSoundConfirmationEnabled()) {
																		clipTop = 2;
																		break;
																}
																clipTop = 3;
																break;
														}
														case 2:
																buildEntry(9, 8, true);
																clipTop++;
																break;
														case 3:
																// Opens screen 46 through the loading screen; the
																// switch is applied at the end of this tick, so this
																// runs only once.
																openWithPalette(46, scoreTable, false);
																break;
												}
												break;
								}
								break;
						case 3:
								setState(step);
								break;
						case 4:
								handleEvent(step);
								break;
						case 5:
								op(step);
								break;
						case 6:
								handleRound(step);
								break;
						case 7:
								handlePaint(step);
								break;
						case 8:
								handleStatsScreen(step);
								break;
						case 10:
								handleGridScreen(step);
								break;
						case 11:
								handleReelInput(step);
								break;
						case 12:
								handleNameScreen(step);
								break;
						case 14: {
								handleSettingsMenu(step);
								break;
						}
						case 15:
								handleChoiceMenu(step);
								break;
						case 18:
								handlePagedText(step);
								break;
						case 19:
								handleDebugMenu(step);
								break;
						case 20:
								handleInfoMenu(step);
								break;
						case 21:
								handleSetupScreen(step);
								break;
						case 24:
								switch (step) {
										case 0:
												// Screen 24 only clears a 320 by 240 area to black
												// on enter.
												ScreenBase.setColor(0);
												ScreenBase.fillRect(0, 0, 320, 240);
												break;
										case 2:
												break;
								}// end of switch step
								break;
						case 25:
								initStage(step);
								break;
						case 26:
								updateOptions(step);
								break;
						case 27:
								handleExtrasMenu(step);
								break;
						case 28:
								updateMainMenu(step);
								break;
						case 29:
								handleTick(step);
								break;
						case 33:
								handleStoreInput(step);
								break;
						case 34:
								runPhase(step);
								break;
						case 38:
								handleMenuAction(step);
								break;
						case 39:
								switch (step) {
										case 0:
												// Without a save name the screen is skipped in
												// favour of screen 5.
												if (saveName == null) {
														openScreen(5);
												} else {
														disableAllItems();
														ScreenBase.setText(26, 2, saveName);
														drawScreen(0);
														initItemState(26, 4);
														ScreenBase.setVisible(76, 7, false);
														needsLayout = true;
												}
												break;
										case 1:
												// On exit the switch is not applied yet, so
												// focusIndex shows whether the screen is really
												// being left; the save name is kept when the screen
												// re-enters itself.
												if (focusIndex != selectedIndex) {
														saveName = null;
												}

												ScreenBase.setVisible(76, 7, true);

												ScreenBase.refresh();
												break;
										case 2:
												// A click on layout 26 returns to lastSlot,
												// either through the loading screen or by a direct
												// switch that is not remembered in history.
												if (dragMoved && commandType == 26) {
														resetItem(26);
														queueEffect(1);
														if (enabled) {
																openScreen(lastSlot);
														} else {
																queueScreen(lastSlot, true, hasSprites, false);
														}
												}
												break;
								}
								break;
						case 40:
								updateResult(step);
								break;
						case 41:
								stepPhase(step);
								break;
						case 42:
								updateBrowse(step);
								break;
						case 43:
								runStep(step);
								break;
						case 44:
								updateHelp(step);
								break;
						case 45:
								handleMenuInput(step);
								break;
						case 46:
								handleSpinInput(step);
								break;
						case 50:
								updateConfirm(step);
								break;
						case 51:
								handleScrollText(step);
								break;
				}
				handleKeys(step);

		}

		/**
		 * Every screen opened this way passes through screen 4 first; the real target is kept in
		 * livesLeft and the parameters in saveBuffer.
		 */
		private static void openWithPalette(final int bank, final byte[] palette, final boolean fadeFlag) {
				fadeOut = fadeFlag;
				saveBuffer = palette;
				livesLeft = bank;
				queueScreen(4, true, true, true);
		}

		private static void openScreen(final int screenId) {
				openWithPalette(screenId, scoreTable, false);
		}

		private static boolean blinkPhase(final int speed) {
				// True in the second half of each period: e.g. speed 1000 at time 1600 gives 600 >
				// 500, so true.
				return ScreenBase.currentTime % speed > speed / 2;
		}

		private static void drawScore() {
				// In blink mode item 6 toggles every half second; otherwise the score is formatted
				// into item 4.
				if (compactLayout) {
						ScreenBase.setVisible(7, 6, blinkPhase(1000));
				} else {
						ScreenBase.setText(7, 4, formatWithId(2048, String.valueOf(keyboardMode)));
				}
		}

	// ---- Events, resource loading, start-up steps and text wrapping ----
	/*
	 * Drives a screen that loads and frees game resources in stages, and sets up the level panel.
	 * Event 0 resets the screen's items and counters; event 2 first builds a load queue, then loads
	 * one queued item at a time within a 30 ms slice, working through packs 0 to 7 and publishing
	 * progress in keyboardMode; event 1 drops the counters and closes the open pack. The queue lives in
	 * menuItems as one int per pack slot, whose low 12 bits carry the queued (1), unload (2) and
	 * loaded (4) bits plus image-processing bits. foundationTops and counts track queued and finished
	 * items per pack. startGame reuses the same unload passes to free everything.
	 */

    /**
     * Dispatches on eventId: 0 prepares the screen, 2 runs one loading slice or waits for a key,
     * and 1 tears the loading state down. Event 0 must run before event 2, because it allocates
     * foundationTops and counts and sets animFrame to -1.
     */
    private static void handleEvent(int eventId) {
        if (eventId == 0) {
            // Selects each cache and gives it a size: cache 0 gets 100 and cache 1 gets 50.
            Pile.selectCache(0);
            Pile.setCacheSize(0, 100);
            Pile.selectCache(1);
            Pile.setCacheSize(1, 50);
            // Sprites from an earlier pass that are still held and listed in activeSprites are
            // re-cached and re-dispatched, so they show without waiting for the loader.
            for (int i = 0; i < 32; i++) {
                if (spriteSheets[i] != null && containsInt(i, activeSprites)) {
                    spriteSheets[i].cacheImages();
                    dispatchEvent(i, parseSpriteIndex("/3"));
                }
            }
            for (int i = 0; i < 2; i++) {
                if (backSprites[i] != null && containsInt(i, lockedSprites)) {
                    backSprites[i].cacheImages();
                    dispatchEvent(i, parseSpriteIndex("/2"));
                }
            }
            // Every dirty flag is raised so that all items are redrawn on the new screen.
            for (int i = 0; i < itemVisible.length; i++) {
                itemVisible[i] = true;
            }
            ScreenBase.setVisible(0, 1, true);
            ScreenBase.setVisible(3, 3, true);
            ScreenBase.setVisible(9, 48, true);
            ScreenBase.setEnabled(9, 48, true);
            ScreenBase.setVisible(62, 0, true);
            ScreenBase.setEnabled(62, 0, true);
            // active2 holds only while currentScreen is 1. It picks sprite 29 instead of 1 below
            // and suppresses the extra item 7 settings.
            keyboardVisible = currentScreen == 1;
            releasePlayer();
            if (musicEnabled && !keyboardVisible) {
                queueEffect(1);
            }
            if (transitionActive) {
                resetState();
            }
            compactLayout = false;
            resetItems(false);
            freeAllBubbles();
            // Fresh counters on every entry, so progress from an earlier pass never carries over.
            foundationTops = new int[8];
            counts = new int[8];
            animFrame = -1;
            // OR-ed rather than assigned, so once fadeOut is set it stays set through later
            // entries.
            fadeOut = fadeOut | keyboardVisible;
            ScreenBase.loadItem(7, 0);
            ScreenBase.itemSheet = keyboardVisible ? 29 : 1;
            ScreenBase.storeItem(7, 0);
            initItemState(7, 4);
            ScreenBase.setVisible(7, 6, false);
            if (fadeOut && !keyboardVisible) {
                ScreenBase.setVisible(7, 1, true);
                // Item 7 value 7 gets a random pick between the two bounds, and value 5 gets a
                // fixed one. Otherwise both are cleared to -1.
                ScreenBase.setItemValue(7, 7, ScreenBase.random(2420, 2438));
                ScreenBase.setItemValue(7, 5, 2446);
            } else {
                ScreenBase.setItemValue(7, 5, -1);
                ScreenBase.setItemValue(7, 7, -1);
                ScreenBase.setVisible(7, 1, false);
            }
            if (livesLeft == 34 || livesLeft == 35 || livesLeft == 25) {
                return;
            }
        } else {
            if (eventId == 2) {
                pendingRedraw = true;
                // Loading has already finished. Progress stays at 100 until any key press, which
                // reads string 104, fills the status bar from the loaded save, queues effect 1 and
                // switches to the screen in livesLeft.
                if (compactLayout) {
                    keyboardMode = 100;
                    drawScore();
                    if (ScreenBase.anyKeyPressed()) {
                        readString(104);
                        updateHud();
                        queueEffect(1);
                        queueScreen(livesLeft, true, true, true);
                    }
                    return;
                }
                // Loads resources in slices of at most 30 ms per call
                long startTime = System.currentTimeMillis();
                // One pass of this loop either builds the queue or loads a single item, and it
                // repeats until the 30 ms budget is used or a pack finishes.
                do {
                    if (animFrame == -1) {
                        // Loaded slots are first marked for unloading and stale queue bits are
                        // dropped. The queueSprite calls below then clear the unload mark on every
                        // slot still needed, so only unrequested slots are freed further down.
                        clearPendingFlags();
                        int eventVersion = livesLeft;
                        queueSprite("/3", 8, 16, -1);
                        queueSprite("/3", 2, 12, -1);
                        queueSprite("/3", 15, 12, -1);
                        // The cases fall through on purpose. For example, value 5 queues "/3" slot
                        // 10 and then falls into the next group, which queues slot 10 again; that
                        // second call sees the queued bit and does nothing, so no slot is ever
                        // counted twice.
                        switch (eventVersion) {
                            case 5:
                                queueSprite("/3", 10, 12, -1);
                                // fall through
                            case 3:
                            case 12:
                            case 13:
                            case 23:
                                queueSprite("/3", 10, 12, -1);
                                // fall through
                            case 46:
                                if (fastMode) {
                                    queueSprite("/3", 30, 12, -1);
                                }
                                queueSprite("/3", 14, 16, -1);
                                queueSprite("/3", 4, 16, -1);
                                queueSprite("/5", 0 + currentLevel, 0, -1);
                                loadLevelSprites(0);
                                loadLevelSprites(68);
                                queueSprite("/3", 9, 12, -1);
                                loadLevelSprites(59);
                                queueSprite("/7", 3, 0, -1);
                                break;
                            case 22:
                                queueSprite("/3", 9, 12, -1);
                                queueSprite("/5", 0 + currentLevel, 0, -1);
                                // fall through
                            case 25:
                            case 34:
                            case 35:
                                queueSprite("/3", 22, 12, -1);
                                queueSprite("/3", 25, 12, -1);
                                queueSprite("/3", 6, 16, -1);
                                queueSprite("/3", 3, 16, -1);
                                // Value 22 enters this block from its own case and skips "/3" slot
                                // 16, which values 25, 34 and 35 load.
                                if (eventVersion != 22) {
                                    queueSprite("/3", 16, 16, -1);
                                }
                                queueSprite("/5", 2 + currentLevel, 0, -1);
                                loadLevelSprites(11);
                                loadLevelSprites(8);
                                loadLevelSprites(9);
                                queueSprite("/3", 12, 12, -1);
                                queueSprite("/7", 10, 0, -1);
                                queueSprite("/7", 17, 0, -1);
                                queueSprite("/7", 18, 0, -1);
                                queueSprite("/7", 19, 0, -1);
                                queueSprite("/7", 11, 0, -1);
                                queueSprite("/7", 12, 0, -1);
                                queueSprite("/7", 13, 0, -1);
                                queueSprite("/7", 14, 0, -1);
                                queueSprite("/7", 21, 0, -1);
                                queueSprite("/7", 22, 0, -1);
                                queueSprite("/7", 23, 0, -1);
                                queueSprite("/7", 15, 0, -1);
                                queueSprite("/7", 2, 0, -1);
                                queueSprite("/7", 4, 0, -1);
                                queueSprite("/7", 7, 0, -1);
                                queueSprite("/7", 8, 0, -1);
                                break;
                            case 29:
                                queueSprite("/3", 4, 16, -1);
                                queueSprite("/5", 0, 0, -1);
                                queueSprite("/3", 11, 0, -1);
                                loadLevelSprites(4);
                                queueSprite("/3", 10, 12, -1);
                                if (fastMode) {
                                    queueSprite("/3", 30, 12, -1);
                                }
                                break;
                            default:
                                break;
                        }
                        // Resources queued for every value of livesLeft, including the default.
                        queueSprite("/3", 2, 12, -1);
                        queueSprite("/5", 1 + currentLevel, 0, -1);
                        queueSprite("/2", 0, 16, -1);
                        queueSprite("/3", 10, 12, -1);
                        queueSprite("/3", 18, 12, -1);
                        queueSprite("/3", 20, 12, -1);
                        queueSprite("/3", 25, 12, -1);
                        queueSprite("/3", 22, 12, -1);
                        queueSprite("/3", 30, 12, -1);
                        loadLevelSprites(7);
                        loadLevelSprites(76);
                        loadLevelSprites(42);
                        loadLevelSprites(46);
                        loadLevelSprites(56);
                        loadLevelSprites(43);
                        loadLevelSprites(26);
                        loadLevelSprites(17);
                        queueSprite("/7", 5, 0, -1);
                        queueSprite("/7", 30, 0, -1);
                        queueSprite("/7", 29, 0, -1);
                        queueSprite("/7", 31, 0, -1);
                        queueSprite("/7", 0, 0, -1);
                        queueSprite("/7", 1, 0, -1);
                        queueSprite("/7", 6, 0, -1);
                        queueSprite("/7", 9, 0, -1);
                        queueSprite("/7", 16, 0, -1);
                        queueSprite("/7", 24, 0, -1);
                        queueSprite("/7", 26, 0, -1);
                        queueSprite("/7", 25, 0, -1);
                        queueSprite("/7", 20, 0, -1);
                        queueSprite("/3", 19, 0, -1);
                        // Unload sweep over all pack indexes. Only the keys "/3", "/2", "/5" and
                        // "/7" act, releasing each slot still marked for unloading, or every slot
                        // while busy2 is set.
                        for (int index = 0; index < menuItems.length; index++) {
                            String key;
                            if ((key = buildKey(index)).equals("/3")) {
                                loadMainSprites();
                            } else if (key.equals("/2")) {
                                loadSecondarySprites();
                            } else if (key.equals("/5")) {
                                loadTextSprites();
                            } else if (key.equals("/7")) {
                                try {
                                    int idx = parseSpriteIndex("/7");
                                    for (int j = 0; j < menuItems[idx].length; j++) {
                                        int f;
                                        // Sound slots still marked for unloading, or all of them
                                        // while busy2 is set, lose their loaded and unload bits
                                        // and their stream reference.
                                        if (((f = getFlags(idx, j)) & 2) != 0 || shiftActive) {
                                            setFlags(idx, j, (f & (~4)) & (~2));
                                            soundStreams[j] = null;
                                            ScreenBase.collectGarbage();
                                        }
                                    }
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        }
                        ScreenBase.collectGarbage();
                    } else if (foundationTops[animFrame] != 0) {
                        updateState(animFrame);
                        counts[animFrame] = counts[animFrame] + 1;
                    }
                    // Example: with foundationTops[3] == 2, two calls load two items, counts[3]
                    // reaches 2, and animFrame moves on to 4.
                    if (animFrame == -1 || counts[animFrame] == foundationTops[animFrame]) {
                        animFrame++;
                        // All 8 packs are done. With fadeOut the screen switches to the
                        // wait-for-key state; without it the next screen is queued at once.
                        if (animFrame == 8) {
                            if (fadeOut) {
                                ScreenBase.setItemFlags(7, 3, 3, false);
                                ScreenBase.setVisible(7, 4, false);
                                ScreenBase.setVisible(7, 6, true);
                                compactLayout = true;
                            } else {
                                queueScreen(livesLeft, true, true, true);
                            }
                        } else {
                            // A pack is opened only when it has queued items, and its counter is
                            // reset before its items load.
                            if (foundationTops[animFrame] > 0) {
                                new StringBuffer().append("Open pack: ").append(animFrame);
                                ScreenBase.openPack(new StringBuffer().append("/").append(animFrame).toString());
                            }
                            counts[animFrame] = 0;
                        }
                        // Advancing to a new pack ends the slice, so the new pack starts loading
                        // on the next call.
                        break;
                    }
                } while (System.currentTimeMillis() - startTime < 30L);
                // Progress is the weight of all finished packs plus a share of the current one.
                // For example, with saveBuffer {10, 20, 40}, animFrame 2, 4 items queued and 1
                // loaded, the result is 1*40/4 + 10 + 20 = 40. Once animFrame is 8, total is 0 and
                // all 8 weights are summed.
                int total = animFrame < 8 ? foundationTops[animFrame] : 0;
                keyboardMode = total > 0 ? (counts[animFrame] * saveBuffer[animFrame]) / total : 0;
                for (int i = 0; i < animFrame; i++) {
                    keyboardMode += saveBuffer[i];
                }
                drawScore();
                return;
            } else if (eventId != 3 && eventId == 1) {
                // Drops the loading bookkeeping and restores item 7, so event 0 must run again
                // before the next event 2.
                saveBuffer = null;
                foundationTops = null;
                counts = null;
                resetItems(false);
                ScreenBase.setVisible(7, 4, true);
                ScreenBase.setItemFlags(7, 3, 3, true);
                ScreenBase.closePack();
            }
        }
    }

    // Slot flag bits: 1 = queued for loading, 2 = marked for unloading, 4 = loaded
    private static void queueSprite(String keyStr, int flags, int mode, int parm3) {
        int intValue;
        int f;
        // The pack number is parsed from the key, such as "/3" giving 3. Slots that are already
        // queued are left alone, so repeated requests count once.
        if (((f = getFlags(intValue = Integer.parseInt(keyStr.substring(1)), flags)) & 1) == 0) {
            if ((f & 4) != 0) {
                // A slot that is already loaded only has its unload bit cleared, so it survives
                // the sweep. Only the low 12 bits are written back.
                menuItems[intValue][flags] = f & (-3);
            } else {
                // A new request stores mode with the queued bit, so mode 12 becomes 13, 16 becomes
                // 17 and 0 becomes 1. It also fills the upper 16 bits with ones and counts the
                // slot toward the pack's total.
                menuItems[intValue][flags] = ((mode | 1) & 4095) | (65535 << 16);
                foundationTops[intValue]++;
            }
        }
    }

    /**
     * Runs before a new queue is built: loaded slots gain the unload bit, and queued but unloaded
     * slots lose their queued bit.
     */
    private static void clearPendingFlags() {
        for (int i = 0; i < menuItems.length; i++) {
            for (int j = 0; j < menuItems[i].length; j++) {
                if ((menuItems[i][j] & 4) != 0) {
                    menuItems[i][j] = menuItems[i][j] | 2;
                } else if ((menuItems[i][j] & 1) != 0) {
                    menuItems[i][j] &= -2;
                }
            }
        }
    }

    private static int getFlags(int colId, int slot) {
        // Only the low 12 flag bits; the upper bits set by queueSprite are masked off.
        return menuItems[colId][slot] & 4095;
    }

    private static int setFlags(int colId, int slot, int flags) {
        // Replaces the low 12 bits and keeps the upper 20, then returns the whole new word.
        menuItems[colId][slot] = ((menuItems[colId][slot] & (-4096)) | (flags & 4095)) | 0;
        return menuItems[colId][slot];
    }

    // Pack keys have the form "/<index>"
    private static int parseSpriteIndex(String idStr) {
        return Integer.parseInt(idStr.substring(1));
    }

    private static String buildKey(int idx) {
        // Inverse of parseSpriteIndex: 3 gives "/3".
        return new StringBuffer().append("/").append(idx).toString();
    }

    private static void markLoaded(int colId, int slot) {
        // The queued bit is cleared and the loaded bit set, so the slot is skipped by later
        // loading passes and marked for unloading by the next clearPendingFlags.
        menuItems[colId][slot] &= -2;
        menuItems[colId][slot] = menuItems[colId][slot] | 4;
    }

    /**
     * Loads only the lowest queued slot of the pack and returns its number, or -1 when none is
     * queued. One item per call is what lets event 2 keep to its time budget.
     */
    private static int loadFirstSprite(String idStr, Pile[] sheets) {
        int intValue = parseSpriteIndex(idStr);
        for (int k = 0; k < menuItems[intValue].length; k++) {
            int f;
            if (((f = getFlags(intValue, k)) & 1) != 0) {
                new StringBuffer().append("Load sprite: ").append(k);
                loadSpriteAt(intValue, sheets, k, f);
                return k;
            }
        }
        return -1;
    }

    private static final void loadSpriteAt(int colId, Pile[] sheets, int slot, int flags) {
        // The pack entry and the target slot share the same index.
        loadSpriteFull(colId, sheets, slot, slot, flags);
    }

    private static final void loadSpriteFull(int colId, Pile[] sheets, int srcSlot, int dstSlot, int flags) {
        // A new Pile always replaces whatever the slot held, built from pack entry srcSlot.
        sheets[dstSlot] = new Pile();
        sheets[dstSlot].load(ScreenBase.readEntry(srcSlot), 0);
        // Palette work applies only to allowed slots that have bit 4 set or belong to pack "/3".
        // Bit 16 affects only pack "/3": slots 3 and 16 get wheelTimer, and slots 4, 6, 8 and
        // 14 get a colour swap. Without bit 16, every palette is initialised instead.
        if (isAllowed(dstSlot, colId, spriteStates) && ((flags & 4) != 0 || colId == parseSpriteIndex("/3"))) {
            if ((flags & 16) != 0) {
                if (colId == parseSpriteIndex("/3")) {
                    switch (dstSlot) {
                        case 3:
                        case 16:
                            sheets[dstSlot].setColor(0, wheelTimer, -1);
                            sheets[dstSlot].buildImages();
                            break;
                        case 4:
                        case 6:
                        case 8:
                        case 14:
                            sheets[dstSlot].swapColor(-1, 0, -1);
                            sheets[dstSlot].buildImages();
                            break;
                    }
                }
            } else {
                int paletteCount = sheets[dstSlot].paletteCount();
                for (int i = 0; i < paletteCount; i++) {
                    sheets[dstSlot].initPalette(i, 0, -1, -1);
                }
            }
        } else if (isBlocked(dstSlot, colId, spriteExtras, spriteStates)) {
            int paletteCount = sheets[dstSlot].paletteCount();
            for (int i = 0; i < paletteCount; i++) {
                sheets[dstSlot].shadePalette(i, 0, -1);
            }
        }
        // Images are built for allowed slots with bit 8 set and for blocked slots, and cached when
        // the slot is listed in activeSprites.
        if ((isAllowed(dstSlot, colId, spriteStates) && (flags & 8) != 0) || isBlocked(dstSlot, colId, spriteExtras, spriteStates)) {
            sheets[dstSlot].buildImages();
        }
        if (containsInt(dstSlot, activeSprites) && sheets[dstSlot] != null) {
            sheets[dstSlot].cacheImages();
        }
        dispatchEvent(dstSlot, colId);
        // The loaded bit is set only after building, caching and dispatch have finished.
        markLoaded(colId, dstSlot);
    }

    /**
     * Queues the "/3" sprite of every item of type 0, 12 or 17 in the given list, using the
     * spriteIndex that prepareItem sets. The loop ends once ScreenBase.itemCursor reaches the item
     * count.
     */
    private static void loadLevelSprites(int levelId) {
        int maxPage = ScreenBase.itemCount(levelId);
        int page = 0;
        while (ScreenBase.itemCursor < maxPage) {
            ScreenBase.selectItem(page);
            ScreenBase.prepareItem(ScreenBase.itemType);
            switch (ScreenBase.itemType) {
                case 0:
                case 12:
                case 17:
                    queueSprite("/3", ScreenBase.spriteIndex, 12, -1);
                    break;
            }
            page++;
        }
    }

    private static void loadMainSprites() {
        loadAllSprites(parseSpriteIndex("/3"), spriteSheets, layers);
    }

    /**
     * Despite its name, frees slots: each slot marked for unloading, or every slot while busy2 is
     * set. The loop stops at the shorter of the slot list and the array.
     */
    private static void loadAllSprites(int colId, Pile[] rois, Animator[] puis) {
        for (int i = 0; i < menuItems[colId].length && i < rois.length; i++) {
            int f;
            if (((f = getFlags(colId, i)) & 2) != 0 || shiftActive) {
                unloadSprite(colId, rois, i, puis, f);
            }
        }
    }

    private static void loadTextSprites() {
        int intValue = parseSpriteIndex("/5");
        for (int j = 0; j < menuItems[intValue].length; j++) {
            int f;
            if (((f = getFlags(intValue, j)) & 2) != 0 || shiftActive) {
                // Clearing bit 4 marks the text as no longer loaded; the unload bit stays as it
                // was.
                setFlags(intValue, j, f & (-5));
                ScreenBase.unloadText(j);
            }
        }
    }

    /**
     * Animators that point at the Pile being freed are cleared first. The loaded and unload bits
     * are cleared even when the slot was already empty.
     */
    private static void unloadSprite(int colId, Pile[] rois, int slot, Animator[] puis, int flags) {
        if (rois[slot] != null) {
            for (int i = 0; puis != null && i < puis.length; i++) {
                if (puis[i] != null && puis[i].getSprite() == rois[slot]) {
                    puis[i] = null;
                }
            }
            rois[slot].release();
            if (rois[slot] != null) {
                rois[slot].buildImages();
                rois[slot].cacheImages();
            }
            rois[slot] = null;
        }
        setFlags(colId, slot, (flags & (-5)) & (-3));
    }

    private static final void loadSecondarySprites() {
        loadAllSprites(parseSpriteIndex("/2"), backSprites, null);
    }

    /**
     * Does nothing when idx is already current. The backdrop is reloaded on the first call, or
     * when either the old or the new entry of optionValues is 15. Two texts are then loaded:
     * for idx 3 these are 4 and 3, or 4 and 5 in extended mode.
     */
    private static void setLevel2(int idx) {
        if (currentLevel == idx) {
            return;
        }
        if (currentLevel == -1 || optionValues[currentLevel] == 15 || optionValues[idx] == 15) {
            ScreenBase.openPack("/2");
            loadSpriteFull(parseSpriteIndex("/2"), backSprites, 0, 0, 0);
            backSprites[0].setPalette((short[]) ScreenBase.readObject(2));
            initLayout(0);
            ScreenBase.closePack();
        }
        ScreenBase.clearTexts();
        markLoaded(parseSpriteIndex("/5"), idx + 1);
        ScreenBase.loadText("/5", idx + 1);
        if (transitionActive) {
            markLoaded(parseSpriteIndex("/5"), idx + 2);
            ScreenBase.loadText("/5", idx + 2);
        } else {
            markLoaded(parseSpriteIndex("/5"), idx);
            ScreenBase.loadText("/5", idx);
        }
        currentLevel = idx;
        // While active is false, the platform and status decide fastMode and buttonDown. Platform
        // 11, or status -1 or -6, turns both off; any other result turns both on, sets flag 122
        // and marks the screen dirty.
        if (!active) {
            menuId = ScreenBase.getPlatformId();
            if (menuId == 11 || ScreenBase.getStatus() == -1 || ScreenBase.getStatus() == -6) {
                fastMode = false;
                buttonDown = false;
                return;
            } else {
                fastMode = true;
                buttonDown = true;
                setFlag(122, 0, true);
                markDirty(true, false);
                return;
            }
        }
    }

    /**
     * While level is 1, each call runs one start-up step chosen by hoverIndex and then advances
     * it. Step 0 does nothing, and reaching 6 bumps level, which ends the steps. After that, the
     * call loads one item of the given pack.
     */
    private static void updateState(int row) {
        byte[] userRecord;
        byte[] commonRecord;
        if (level == 1) {
            if (hoverIndex == 1) {
                // 275 bytes is 218 + 57: the "com" record fills the front and the "usr" record
                // follows it. A missing record or a wrong length clears configOk and rebuilds the
                // save data.
                boardBytes = new byte[275];
                if ((commonRecord = ScreenBase.readRecord("com")) != null && commonRecord.length == 218) {
                    System.arraycopy(commonRecord, 0, boardBytes, 0, commonRecord.length);
                    if ((userRecord = ScreenBase.readRecordOrDefault("usr", "usr".getBytes())) != null && userRecord.length == 57) {
                        System.arraycopy(userRecord, 0, boardBytes, 218, userRecord.length);
                    } else {
                        configOk = false;
                        initSaveData(true);
                    }
                } else {
                    configOk = false;
                    initSaveData(true);
                }
            } else if (hoverIndex == 2) {
                lastRow = boardBytes[173];
            } else if (hoverIndex == 3) {
                if (!isSoundConfirmationEnabled()) {
                    // The saved options 2 and 3 (settings checkboxes, default on) are applied.
                    soundEnabled = isFlagSet(2);
                    musicEnabled = isFlagSet(3);
                }
                if (readString(210) == null) {
                    writeString(210, optionNames[currentLevel], 2);
                }
            } else if (hoverIndex == 4) {
                // Without saved string 104, the current time is saved and livesLeft becomes 12.
                // Otherwise livesLeft becomes 46 when at least a day has passed since the saved
                // time, and 5 when it has not.
                if (readString(104) == null) {
                    setSaveTime(System.currentTimeMillis());
                    livesLeft = 12;
                } else {
                    long savedTime = readLong();
                    livesLeft = daysBetween(System.currentTimeMillis(), savedTime) > 0 ? 46 : 5;
                }
                GameScreen2.setup(GloftT3MF.screenWidth, GloftT3MF.screenHeight, 320);
            }
            hoverIndex++;
            if (hoverIndex == 6) {
                level++;
            }
        }
        if (row == parseSpriteIndex("/3")) {
            loadFirstSprite("/3", spriteSheets);
            return;
        }
        if (row == parseSpriteIndex("/2")) {
            // Applies the palette stored at data entry slot + 2 and dispatches the sprite again. A
            // queued slot must exist, because -1 would be used as an index.
            int firstSprite = loadFirstSprite("/2", backSprites);
            backSprites[firstSprite].setPalette((short[]) ScreenBase.readObject(firstSprite + 2));
            dispatchEvent(firstSprite, parseSpriteIndex("/2"));
            return;
        }
        if (row == parseSpriteIndex("/5")) {
            int intValue = parseSpriteIndex("/5");
            // Unlike sprites, every queued text of pack "/5" is loaded in this one call.
            for (int i = 0; i < menuItems[intValue].length; i++) {
                if ((getFlags(intValue, i) & 1) != 0) {
                    new StringBuffer().append("Load text: ").append(i);
                    markLoaded(intValue, i);
                    ScreenBase.loadText("/5", i);
                }
            }
            return;
        }
        if (row == parseSpriteIndex("/7")) {
            loadNextSound();
        }
    }

    private static void initLayout(int layoutMode) {
        Pile pile = backSprites[0];
        // Palette 0 is kept when slot 0 is listed in lockedSprites, and is then initialised in
        // every case.
        for (int i : lockedSprites) {
            if (0 == i) {
                pile.keepPalette(0);
            }
        }
        pile.initPalette(0, 1, 1, -1);
    }

    public static void startGame() {
        // Shutdown path. busy2 makes the three unload passes free every slot whatever its flags,
        // and clearPendingFlags drops queued bits first so no pending load survives.
        destroyed = true;
        clearRoundState();
        if (transitionActive) {
            resetState();
        }
        markDirty(true, true);
        flushSaveData();
        shiftActive = true;
        clearPendingFlags();
        loadMainSprites();
        loadSecondarySprites();
        loadTextSprites();
        ScreenBase.closeAll();
    }

    private static void restartLevel() {
        // Rebuilds the panel with the values stored by the last setupLevel call.
        setupLevel(levelName, comboCount, cursorY, hintCount, cursorX);
    }

    private static void setupLevel(String title, int panel1, int panel2, int speedCtl, int condition) {
        backupItemStates();
        resetItems(false);
        hintCount = speedCtl;
        cursorX = condition;
        levelName = title;
        comboCount = panel1;
        cursorY = panel2;
        keyRow = 1000;
        // While an error is shown, the previous infoText is kept. The flag is cleared at the end,
        // so this holds for one call only. A missing text or a -1 index gives an empty string.
        if (!showFps) {
            infoText = comboCount != -1 && cursorY != -1 ? ScreenBase.getItemText(panel1, panel2) : "";
            if (infoText == null) {
                infoText = "";
            }
        }
        setTextShown(false);
        initItemState(56, 4);
        // The panel always reopens on hint page 0.
        keyPressTimer = 0;
        ScreenBase.setText(56, 68, levelName);
        ScreenBase.setText(56, 69, infoText);
        ScreenBase.setVisible(56, 70, true);
        ScreenBase.setVisible(56, 78, true);
        highlightActive = false;
        refreshText();
        showFps = false;
    }

    /**
     * Drops leading characters until the remaining tail measures narrower than 90% of num1. For
     * example, num1 200 gives a limit of 180 (200 - 20). Returns "" when str is null or no tail
     * fits.
     */
    private static String wrapText(String str, int num1, Pile p) {
        for (int num2 = 0; str != null && num2 < str.length(); num2++) {
            String tmp = str.substring(num2, str.length());
            p.measure(tmp);
            if (Pile.textWidth < num1 - (num1 / 10)) {
                return tmp;
            }
        }
        return "";
    }

    private static void setTextShown(boolean flag) {
        flashing = flag;
        // Frame 10 marks the text as shown and frame 9 as hidden.
        int i = flag ? 10 : 9;
        ScreenBase.setFrame(56, 78, i);
    }

    private static void refreshText() {
        // Line i of the current hint page goes to item 36 + i of panel 56.
        for (int i = 0; i < keyLayouts[keyPressTimer].length; i++) {
            ScreenBase.setText(56, i + 36, keyLayouts[keyPressTimer][i]);
        }
    }

	// ---- Frame phases, keys, clipping, debug menu and the loader ----
	/*
	 * Runs the per-frame phases of a card-game screen, with all state held in static fields that every
	 * handler shares. In handlePhase, phase 2 advances up to 25 sprite animations by the frame delta.
	 * When a card animation ends, it starts the next one and advances counters on a Player or on the
	 * table card array. Phase 3 paints layers according to textLineCount and the selected screen.
	 * handleKeys turns menu-bar presses and an on-screen keyboard into queued effects, screen changes
	 * and edits of infoText. A clip stack saves and restores the graphics clip, and handleDebugMenu
	 * and handleLoading are phase-driven handlers for two further screens.
	 */

    /**
     * Phase 2 updates animations and phase 3 paints; any other phase does nothing. Nothing runs
     * after destroyed is set.
     */
    private static void handlePhase(int phase) {
        if (destroyed) {
            return;
        }
        if (phase == 2) {
            if (selectedSlot != -1 && (ScreenBase.isPointerReleased()
                    || ScreenBase.isPointerDragged() && !checkRectVisible((short[]) null, selectedSlot))) {
                selectedSlot = -1;
            }
            // The delta is read once, so every slot in this frame advances by the same amount.
            int delta = baseOffset;
            if (slotAnimators != null) {
                for (int i = 0; i < 25; i++) {
                    int q = i;
                    int b = i * 13;
                    // A slot runs only if it is unfinished, has a layer, and belongs to the
                    // current screen or to every screen (-1).
                    if (!hidden[q] && slotAnimators[q] != null
                            && (selectedIndex == slotOffsets[b + 11] || slotOffsets[b + 11] == -1)) {
                        int r;
                        if ((r = slotOffsets[b + 6]) != -1) {
                            int u = slotOffsets[b + 5];
                            slotAnimators[q].update(delta);
                            // The position is computed from the remaining time before the delta is
                            // subtracted, so the first frame uses the full remaining time.
                            slotOffsets[b + 7] = interpolate(slotOffsets[b + 2], slotOffsets[b], u, r);
                            slotOffsets[b + 8] = interpolate(slotOffsets[b + 3], slotOffsets[b + 1], u, r);
                            slotOffsets[b + 5] -= delta;
                            // Once the countdown passes zero the slot is marked done and snapped
                            // to its end point. For example, remaining 10 with delta 16 gives -6,
                            // and the position becomes offsets 2,3 exactly.
                            if (slotOffsets[b + 5] < 0) {
                                hidden[q] = true;
                                slotOffsets[b + 7] = slotOffsets[b + 2];
                                slotOffsets[b + 8] = slotOffsets[b + 3];
                            }
                        } else {
                            slotAnimators[q].update(delta);
                            // Slots without a duration finish when their sprite animation reports
                            // finished, not on a timer.
                            hidden[q] = slotAnimators[q].isFinished();
                        }
                        if (hidden[q]) {
                            int finOff;
                            int ausIndex;
                            int lvl;
                            // Completion hooks fire only for spriteSheets[2] animations. The frame
                            // stored at offset 9, relative to pulseTimer, selects the follow-up.
                            if (slotObjects[q] != null && slotObjects[q] instanceof Player) {
                                Pile pile = slotAnimators[q].getSprite();
                                finOff = slotOffsets[q * 13 + 9];
                                Player p = (Player) slotObjects[q];
                                if (pile == spriteSheets[2]) {
                                    int px = slotOffsets[q * 13 + 2];
                                    int py = slotOffsets[q * 13 + 3];
                                    // Frame 0 is a deal finishing: a bubble is spawned at the same
                                    // spot and, for the local player, the next hole card's face.
                                    // Frames 10, 15, 20 and 25 are those face animations, and
                                    // their ending counts a shown card.
                                    switch (finOff - pulseTimer) {
                                        case 0: {
                                            addBubbleFor(px, py, spriteSheets[12], 0, p, selectedIndex,
                                                    selectedIndex);
                                            if (p.isLocal) {
                                                // Loads the layout of item 11+actionCount in group 8
                                                // into ScreenBase.itemX/itemY, which offset the face
                                                // animation below.
                                                ScreenBase.loadItem(8, 11 + p.actionCount);
                                                byte card = p.holeCards[p.actionCount];
                                                int suit = getFlagBits(card);
                                                int rank = getLowNibble(card);
                                                int cardIdx = -1;
                                                // frame depends on suit pair and face card ranks
                                                switch (suit) {
                                                    case 0:
                                                    case 2:
                                                        switch (rank) {
                                                            case 9:
                                                            case 10:
                                                            case 11:
                                                                cardIdx = 25;
                                                                break;
                                                            default:
                                                                cardIdx = 20;
                                                                break;
                                                        }
                                                        break;
                                                    case 1:
                                                    case 3:
                                                        switch (rank) {
                                                            case 9:
                                                            case 10:
                                                            case 11:
                                                                cardIdx = 15;
                                                                break;
                                                            default:
                                                                cardIdx = 10;
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                addBubbleFor(px + ScreenBase.itemX, py + ScreenBase.itemY,
                                                        spriteSheets[2], cardIdx + pulseTimer, p, selectedIndex,
                                                        selectedIndex);
                                                // Advanced after use, so the next finished deal
                                                // reveals the following entry of holeCards.
                                                p.actionCount++;
                                            }
                                            break;
                                        }
                                        case 10:
                                        case 15:
                                        case 20:
                                        case 25: {
                                            Player actionplayer = p;
                                            // shownCards stops at 2 however many face animations
                                            // end.
                                            if (p.shownCards < 2) {
                                                actionplayer.shownCards++;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            } else if (slotObjects[q] != null && slotObjects[q] == sizeBytes) {
                                Pile trellPImg = slotAnimators[q].getSprite();
                                finOff = slotOffsets[q * 13 + 9];
                                if (trellPImg == spriteSheets[2]) {
                                    ausIndex = slotOffsets[q * 13 + 2];
                                    lvl = slotOffsets[q * 13 + 3];
                                    switch (finOff - pulseTimer) {
                                        // Reads sizeBytes at resourceIndex, which is only
                                        // advanced by the face animation below. The face shown
                                        // therefore belongs to the card not yet counted.
                                        case 5: {
                                            byte card = sizeBytes[resourceIndex];
                                            int suit = getFlagBits(card);
                                            int rank = getLowNibble(card);
                                            int cardIdx = -1;
                                            switch (suit) {
                                                case 0:
                                                case 2:
                                                    switch (rank) {
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                            cardIdx = 45;
                                                            break;
                                                        default:
                                                            cardIdx = 40;
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                case 3:
                                                    switch (rank) {
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                            cardIdx = 35;
                                                            break;
                                                        default:
                                                            cardIdx = 30;
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            addBubbleFor(ausIndex, lvl, spriteSheets[2], cardIdx + pulseTimer,
                                                    sizeBytes, selectedIndex, selectedIndex);
                                            // An extra effect is queued only for the first table
                                            // card (effect 10) and for the fourth and fifth (a
                                            // random byte from introSounds). continue moves on
                                            // to the next slot.
                                            switch (resourceIndex) {
                                                case 0:
                                                    queueEffect(10);
                                                    continue;
                                                case 3:
                                                case 4:
                                                    queueEffect(pickRandomByte(introSounds));
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                        }
                                        case 30:
                                        case 35:
                                        case 40:
                                        case 45:
                                            // Counting here rather than in case 5 keeps a later
                                            // deal from reading the next card before this face has
                                            // finished.
                                            resourceIndex++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (phase == 3) {
            // Clears the whole 320x240 screen to colour 0 before any other layer is drawn.
            if ((textLineCount & 0x10) != 0) {
                ScreenBase.setColor(0);
                ScreenBase.fillRect(0, 0, 320, 240);
            }
            // splashImage is drawn only when a repaint is pending. The bit alone is not enough.
            if ((textLineCount & 8) != 0 && pendingRedraw) {
                ScreenBase.drawBackground(ScreenBase.graphics, splashImage);
            }
            if ((textLineCount & 4) != 0) {
                ScreenBase.drawBackground(ScreenBase.graphics, null);
            }
            if (ScreenBase.needsRepaint() && pendingRedraw) {
                paintItems(ScreenBase.graphics, false, false);
            }
            // Screens outside this list repaint items whenever pendingRedraw is set and leave the
            // flag as it is.
            if (selectedIndex != 5 && selectedIndex != 27 && selectedIndex != 46 && selectedIndex != 20
                    && selectedIndex != 30 && selectedIndex != 13 && selectedIndex != 32 && selectedIndex != 31
                    && selectedIndex != 41 && selectedIndex != 43 && selectedIndex != 7 && selectedIndex != 18
                    && selectedIndex != 6 && selectedIndex != 51) {
                if (pendingRedraw) {
                    paintItems(ScreenBase.graphics, false, true);
                }
            } else {
                // For listed screens, a false flag stays false when blinkIndex is 1 or 16 or the
                // screen is in this second list; otherwise it becomes true. For example, screen 7
                // with blinkIndex 0 sets the flag every frame, while screen 5 waits for it to be
                // set elsewhere.
                if (!pendingRedraw && (blinkIndex == 1 || blinkIndex == 16 || selectedIndex == 27
                        || selectedIndex == 5 || selectedIndex == 46 || selectedIndex == 30
                        || selectedIndex == 13 || selectedIndex == 32 || selectedIndex == 31
                        || selectedIndex == 41 || selectedIndex == 14 || selectedIndex == 6
                        || selectedIndex == 20 || selectedIndex == 51 || selectedIndex == 21)) {
                    pendingRedraw = false;
                } else {
                    pendingRedraw = true;
                }
                if (pendingRedraw) {
                    paintItems(ScreenBase.graphics, false, true);
                    // Screen 27 keeps the flag set and repaints every frame. The other listed
                    // screens paint once and clear it.
                    if (selectedIndex != 34 && selectedIndex != 27) {
                        pendingRedraw = false;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Phase 2 acts on the pressed control and the keyboard text, and phase 3 draws bubbles, the
     * overlay and the key preview. Nothing runs after destroyed is set.
     */
    private static void handleKeys(int phase) {
        if (destroyed) {
            return;
        }
        if (phase == 2) {
            if (commandType == 76) {
                // Menu-bar item 15 shows frame 35 only while special mode holds the cursor on item
                // 2, and frame 34 otherwise.
                ScreenBase.setFrame(76, 15, longPress && commandValue == 2 ? 35 : 34);
                // Clicks on the menu bar are ignored on screen 28, and on screen 46 while
                // focusIndex is set.
                if (dragMoved && (selectedIndex != 28 && (selectedIndex != 46 || focusIndex == -1))) {
                    switch (commandValue) {
                        case 2:
                            ScreenBase.setFrame(76, 15, 34);
                            // Effect 1 is queued only if no action has completed. The screen
                            // change itself always happens.
                            if (!backEnabled) {
                                queueEffect(1);
                            }
                            queueScreen(8, true, true, dispatchAction());
                            break;
                        case 7:
                            if (selectedIndex != 41) {
                                if (!backEnabled) {
                                    queueEffect(1);
                                }
                                lastRow = 7;
                                queueScreen(41, true, true, dispatchAction());
                            }
                            break;
                        case 8:
                            if (selectedIndex != 43) {
                                if (!backEnabled) {
                                    queueEffect(1);
                                }
                                queueScreen(43, true, true, dispatchAction());
                            }
                            break;
                        case 9:
                            // During a session, item 9 saves the item states and opens screen 27
                            // with a different effect and a false second argument. Outside a
                            // session it opens screen 20.
                            if (transitionActive) {
                                queueEffect(24);
                                backupItemStates();
                                queueScreen(27, false, true, dispatchAction());
                            } else {
                                if (!backEnabled) {
                                    queueEffect(1);
                                }
                                queueScreen(20, true, true, dispatchAction());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (isItemEnabled(56)) {
                if (commandType == 56) {
                    if (dragMoved) {
                        // Effect 0 is queued for key 77, and 20 for every other key except 2 and
                        // 74, which queue their own effects or none.
                        if (commandValue != 2 && commandValue != 74 && commandValue != 74) {
                            queueEffect(commandValue == 77 ? 0 : 20);
                        }
                        switch (commandValue) {
                            case 2:
                                break;
                            case 70:
                                if (keyPressTimer == 1) {
                                    setTextShown(!flashing);
                                }
                                // Trace: row 0 becomes 1; row 1 stays 1 if shift is now locked and
                                // becomes 0 if not; row 2 becomes 0. On row 1 the press first
                                // calls setShift with the inverse of flashing.
                                keyPressTimer = keyPressTimer == 0 ? 1 : keyPressTimer == 1 && flashing ? 1 : 0;
                                refreshText();
                                break;
                            case 71:
                                // Key 71 toggles row 2 on and off. While row 2 is active, shift is
                                // released and keys 70 and 78 are disabled.
                                keyPressTimer = keyPressTimer == 2 ? 0 : 2;
                                if (keyPressTimer == 2) {
                                    setTextShown(false);
                                }
                                ScreenBase.setEnabled(56, 70, keyPressTimer != 2);
                                ScreenBase.setEnabled(56, 78, keyPressTimer != 2);
                                refreshText();
                                break;
                            case 72:
                                highlightActive = false;
                                break;
                            case 77://del
                            case 74: {//enter
                                boolean isEnter = commandValue == 74;
                                if (isEnter) {
                                    // A too-short entry shows a message only for fields (17, 41)
                                    // and (61, 12). It then sets showFps and breaks before
                                    // restoreItemStates, so the keyboard stays open.
                                    if (hintCount != -1 && infoText.trim().length() < hintCount) {
                                        if (comboCount == 17) {
                                            switch (cursorY) {
                                                case 41:
                                                    queueEffect(25);
                                                    showMessageWithFlags(ScreenBase.getString(2557), 0, true, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (comboCount == 61) {
                                            switch (cursorY) {
                                                case 12:
                                                    queueEffect(25);
                                                    showMessageWithFlags(ScreenBase.getString(2557), 0, true, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        showFps = true;
                                        break;
                                    }
                                    if (comboCount != -1 && cursorY != -1) {
                                        // The typed text is written to the target item only when
                                        // both target ids are set.
                                        ScreenBase.setText(comboCount, cursorY, infoText);
                                    }
                                }
                                if (isEnter) {
                                    queueEffect(1);
                                } else {
                                    queueEffect(0);
                                }
                                // Leaves the keyboard by restoring the item states saved before it
                                // opened. Both Enter and delete reach this line.
                                restoreItemStates();
                                switch (selectedIndex) {
                                    case 8:
                                        if (isEnter) {
                                            // On screen 8 the entered text is saved to string slot
                                            // 104 only when it differs from the stored value. The
                                            // save then marks the data dirty and refreshes the
                                            // dependent display.
                                            String editText = ScreenBase.getItemText(17, 41).trim();
                                            if (!editText.equals(readString(104))) {
                                                writeString(104, editText, 17);
                                                markDirty(true, false);
                                                updateSelected();
                                                flushSaveData();
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                // Any other key appends its character, indexed by commandValue -
                                // 4, so key 4 maps to column 0. Typing below the limit resets
                                // keyRow to -1.
                                if (infoText.length() < cursorX) {
                                    keyRow = -1;
                                }
                                infoText += keyLayouts[keyPressTimer][commandValue - 4];
                                // Text longer than cursorX is cut back. For example, with
                                // cursorX 8 a ninth character is appended and then removed, so
                                // the text stays at 8.
                                if (cursorX != -1 && infoText.length() >= cursorX) {
                                    infoText = infoText.substring(0, cursorX);
                                }
                                // Without a shift lock, shift applies to one character: row 1
                                // drops back to row 0 after each key.
                                if (!flashing) {
                                    keyPressTimer = (keyPressTimer == 1) ? 0 : keyPressTimer;
                                }
                                refreshText();
                                break;
                        }
                    } else if (tapPending && commandValue == 72) {
                        // held backspace: delete repeatedly after an initial delay
                        keyRow = 1000;
                        // The first held frame sets the timer to 40 and deletes at once. The timer
                        // then drops to -400, giving a pause before repeats. For example, with
                        // delta 50 the second deletion comes nine frames later, and after that the
                        // timer restarts at 0 and deletes on every frame where the delta is at
                        // least 40.
                        if (!highlightActive) {
                            keyColumn = 40;
                        } else {
                            keyColumn += baseOffset;
                        }
                        if (infoText.length() > 0 && keyColumn >= 40) {
                            infoText = infoText.substring(0, infoText.length() - 1);
                            keyColumn = highlightActive ? 0 : -400;
                            highlightActive = true;
                        }
                    }
                }
                String showText;
                // Field (60, 8) is shown through maskText with '*'. The last argument stays true
                // until keyRow has counted up to 1000 after a keystroke.
                if (comboCount == 60 && cursorY == 8) {
                    if (keyRow < 1000) {
                        keyRow += baseOffset;
                    }
                    showText = maskText(infoText, '*', keyRow < 1000);
                } else {
                    // The width comes from item 79 but the font from item 69's layout, because
                    // loadItemLayout overwrites the shared itemWidth and itemFont.
                    ScreenBase.loadItem(56, 79);
                    int width = ScreenBase.itemWidth;
                    ScreenBase.loadItem(56, 69);
                    showText = wrapText(infoText, width, backSprites[ScreenBase.itemSheet]);
                }
                // A full field gets no cursor. Otherwise an underscore is appended on alternating
                // blinkPhase(500) periods.
                if (cursorX != -1 && infoText.length() >= cursorX) {
                    ScreenBase.setText(56, 69, showText);
                } else {
                    ScreenBase.setText(56, 69, showText + (blinkPhase(500) ? "_" : ""));
                }
            }
            // A pause request during a session opens screen 27, as menu item 9 does, unless the
            // menu bar is disabled or focusIndex is 39.
            if (ScreenBase.pauseRequested && transitionActive && isItemEnabled(76) && focusIndex != 39) {
                backupItemStates();
                queueScreen(27, false, true, dispatchAction());
                return;
            }
        } else if (phase == 3) {
            if (pendingRedraw) {
                updateBubbles(false);
                paintItems(ScreenBase.graphics, true, false);
            }
            if (pulseFrame != -1) {
                ScreenBase.drawElement(ScreenBase.graphics, 92, 0, 0);
            }
            updateBubbles(true);
            // In keypad mode, the character under the cursor for keys 4 to 34 is copied into item
            // 55 and drawn at that key's position. A space is not drawn.
            if (commandType == 56 && tapPending) {
                if (commandValue >= 4 && commandValue <= 34) {
                    if (isItemEnabled(56)) {
                        ScreenBase.setText(55, 1, keyLayouts[keyPressTimer][commandValue - 4]);
                        ScreenBase.loadItem(56, commandValue);
                        if (!keyLayouts[keyPressTimer][commandValue - 4].equals(" ")) {
                            ScreenBase.drawElement(ScreenBase.graphics, 55, ScreenBase.itemX, ScreenBase.itemY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the current clip onto the fixed stack. Each call must be matched by restoreClip in
     * reverse order.
     */
    public static void saveClip() {
        if (clipDepth >= 20) {
            try {
                throw new Exception("No free slots for clip");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cardIds[clipDepth] = ScreenBase.getClipX();
        clipYs[clipDepth] = ScreenBase.getClipY();
        clipWs[clipDepth] = ScreenBase.getClipWidth();
        clipHs[clipDepth] = ScreenBase.getClipHeight();
        clipDepth++;
    }

    /**
     * Pops the most recent saved clip and applies it to the shared graphics context.
     */
    public static void restoreClip() {
        if (--clipDepth < 0) {
            try {
                throw new Exception("No free slots for clip");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ScreenBase.setClip(ScreenBase.graphics, cardIds[clipDepth], clipYs[clipDepth], clipWs[clipDepth],
                clipHs[clipDepth]);
    }

    private static boolean isSoundConfirmationEnabled() {
        // True only when the application property is exactly "1". Calling equals on the literal
        // also gives false when the property is absent (null).
        return "1".equals(((MIDlet) GloftT3MF.instance).getAppProperty("EnableSoundConfirmation"));
    }

    private static void appendDigit(int digit) {
        // The old code is reduced modulo enteredCode before the digit is shifted in. For example,
        // modulus 1000, code 1234 and digit 5 give 234 * 10 + 5 = 2345.
        soundCooldown = (soundCooldown %= enteredCode) * 10 + digit;
    }

    private static void buildCornerRects() {
        // Rectangles are x, y, width, height on a 320x240 screen. Index 2 is top-left, 3
        // top-right, 0 bottom-left and 1 bottom-right. The bottom rows start at 240 - 2*margin, so
        // a margin of 20 gives y = 200.
        buttonRects = new int[4][4];
        buttonRects[2] = new int[]{0, buttonMargin, buttonMargin, buttonMargin};
        buttonRects[0] = new int[]{0, 240 - (buttonMargin << 1), buttonMargin, buttonMargin};
        buttonRects[3] = new int[]{320 - buttonMargin, buttonMargin, buttonMargin, buttonMargin};
        buttonRects[1] = new int[]{320 - buttonMargin, 240 - (buttonMargin << 1), buttonMargin, buttonMargin};
    }

    /**
     * Phase 0 opens menu 33, phase 1 releases shortCache, and phase 2 acts on the chosen entry.
     * Phase 3 does nothing.
     */
    private static void handleDebugMenu(int phase) {
        switch (phase) {
            case 0:
                initItemState(33, 4);
                return;
            case 1:
                shortCache = null;
                break;
            case 2:
                switch (getPressedValue(33)) {
                    case 2:
                        resetProgress(true, true);
                        return;
                    case 3:
                        // Entries 3 and 4 change soundVolume only during a session. Outside a
                        // session they fall through to the end without effect.
                        if (transitionActive) {
                            soundVolume = 1;
                            return;
                        }
                        break;
                    case 4:
                        if (transitionActive) {
                            soundVolume = 2;
                            return;
                        }
                        break;
                    case 5:
                        exitRequested = true;
                        return;
                    case 6:
                        // Changes every item state that is 0 to 1 across the 4x4 grid. States that
                        // are already non-zero keep their value.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 4; col++) {
                                if (getBoardValue(row, col) == 0) {
                                    setBoardValue(row, col, 1);
                                }
                            }
                        }
                        return;
                    case 7:
                        addScore(50000, true);
                        return;
                    case 14:
                        textDirty = !textDirty;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Phase 0 rebuilds resources and loads sprites, phase 1 advances loading by step 5, phase 2
     * waits for the loader and then switches screen, and phase 3 draws the loading screen.
     */
    private static void handleLoading(int phase) {
        switch (phase) {
            case 0: {
                clearPendingFlags();
                setLoading(false);
                // With animating set, the sprite scan below is skipped and only the loading screen
                // is started.
                if (animating) {
                    LoadingScreen.start();
                    return;
                }
                // keep the arrays in use before resources are prepared
                Pile[] sheets = spriteSheets;
                Animator[] layerList = layers;
                prepareResources();
                for (int group = 0; group < menuItems.length; group++) {
                    String path;
                    // Only groups with path "/3" load sprites; "/5" groups are skipped outright.
                    // Items 1 and 13 never load, other items need flag bit 2 unless shiftActive is
                    // set, and items past the sheet array length are never reached.
                    if (!(path = buildKey(group)).equals("/5")) {
                        for (int item = 0; item < menuItems[group].length && item < sheets.length; item++) {
                            int flags;
                            if (path.equals("/3") && item != 13 && item != 1
                                    && (((flags = getFlags(group, item)) & 2) != 0 || shiftActive)) {
                                unloadSprite(group, sheets, item, layerList, flags);
                            }
                        }
                    }
                }
                // Shows loading string 249 with the current currentSound.
                LoadingScreen.setMessage(ScreenBase.getString(249), currentSound);
                return;
            }
            case 1:
                loadStep(5);
                break;
            case 2:
                if (LoadingScreen.isDone(0)) {
                    // wrapAround is one-shot: it is cleared before screen 3 is queued, so the
                    // next load goes to screen 5.
                    if (wrapAround) {
                        wrapAround = false;
                        queueScreen(3, true, true, true);
                        return;
                    }
                    // blinkIndex is reset before entering screen 5, because the phase 3 paint test
                    // in handlePhase reads it.
                    blinkIndex = -1;
                    queueScreen(5, true, true, true);
                    return;
                }
                break;
            case 3:
                LoadingScreen.paint(ScreenBase.graphics);
                return;
            default:
                break;
        }
    }

	// ---- Stage set-up and list entries ----
	/**
	 * Builds a card-table game session, tears it down, and fills its modal dialogs, all through static
	 * state shared across the class. initStage does setup in stages. Stage 0 resets the view and
	 * input. Stage 2 seeds chat, reads opponent rows from pack "/6", places opponents on random free
	 * seats with random stats, creates players, and picks the dealer and blinds before queueing screen
	 * 34. resetState undoes a session and drops player, chat and log references. buildEntry fills one
	 * dialog form chosen by type, records parallel button element and action arrays, remembers the
	 * screen to return to and queues screen 28; addRow is the shared builder for plain message dialogs
	 * on form 50.
	 */

    /**
     * Only stages 0 and 2 do work; any other value returns with no change. Stage 2 needs
     * awaitingConfirm, layoutSpacing, difficulty and the range arrays already filled, and needs
     * deckValues to hold six slots for each seat it writes.
     */
    private static void initStage(int stage) {
        switch (stage) {
            case 0:
                // Assets and input are cleared before frames are reapplied, so the view restarts
                // from the current wheelResult.
                freeAllBubbles();
                resetInput();
                ScreenBase.setFrame(76, 9, 26);
                ScreenBase.setFrame(9, 2, wheelResult);
                ScreenBase.setFrame(9, 0, wheelResult);
                ScreenBase.setFrame(11, 0, 7);
                ScreenBase.setFrame(14, 0, 9);
                ScreenBase.setVisible(62, 0, true);
                ScreenBase.setEnabled(62, 0, true);
                bonusDone = false;
                resetItems(true);
                return;
            case 2:
                {
                    // Chat keeps a fixed buffer of three lines and senders; resetState nulls both
                    // again.
                    transitionActive = true;
                    menuWidth = 0;
                    menuHeight = 0;
                    menuLabels = new String[3];
                    menuWidgets = new Player[3];
                    menuTitle = "";
                    ownsCursor = true;
                    ScreenBase.setEnabled(13, 0, true);
                    resetState2();
                    clearMessages();
                    ScreenBase.resetRandom();
                    widgetCount = 0;
                    widgetIndex = 0;
                    frameTotal = 0;
                    // -1 stands until a first action is recorded.
                    animStep = -1;
                    resetRound();
                    allFaceUp = true;
                    bonusDone = false;
                    wrapAround = false;
                    // In a custom game, settings come from pickOption indices and dragOffsetY is
                    // fixed at 9. layoutHeight stays -1 unless the mode picks one.
                    if (awaitingConfirm) {
                        layoutWidth = getCellValue(3);
                        entryCost = getCellValue(2);
                        bonusDelay = getCellValue(4);
                        bonusValues = getCellExtras();
                        dragOffsetY = 9;
                        layoutHeight = -1;
                        switch (layoutSpacing) {
                            case 0:
                                layoutHeight = getCellValue(5);
                                break;
                            case 1:
                                bonusTimer = getCellValue(6);
                                layoutHeight = getCellValue(5);
                                break;
                            case 3:
                                bonusValue = getCellValue(6);
                                layoutHeight = getCellValue(5);
                                break;
                            // Modes 2 and 4 leave layoutHeight at -1, so the ante assignment below is
                            // skipped and ante keeps its earlier value.
                            default:
                                break;
                        }
                    } else {
                        wheelResult = 4;
                        wheelTimer = layoutSpacing == 2 ? 0 : 1;
                        // Only layoutWidth is picked here; dragOffsetY, fadeStep and bonusDelay keep
                        // whatever values they already held.
                        layoutWidth = getCellValue(3);
                        wheelTimer = 0;
                        wheelResult = 0;
                    }
                    int tableId;
                    if (awaitingConfirm) {
                        // Example: style 1, variant 2 gives 28 + 4 + 2 = 34. In the other branch,
                        // mode 2 with difficulty 1 gives 23, and any other mode with difficulty 1
                        // gives 26.
                        tableId = 28 + (wheelResult << 2) + wheelTimer;
                    } else {
                        tableId = (layoutSpacing == 2 ? 22 : 25) + blinkSpeed;
                    }
                    // The pack must be opened first so that readEntry reads from "/6".
                    ScreenBase.openPack("/6");
                    tripleRanks = ScreenBase.readEntry(tableId);
                    // One seat is kept for the local player. freeSeats counts down as seats fill,
                    // so each random pick stays within the seats still open.
                    int opponentCount = dragOffsetY - 1;
                    int tier = 1;
                    int placed = 0;
                    int freeSeats = dragOffsetY - 1;
                    boolean[] seatTaken = new boolean[opponentCount];
                    for (int s = 0; s < opponentCount; s++) {
                        seatTaken[s] = false;
                    }
                    byte[] table = tripleRanks;
                    // Each 7-byte row: profile, style, count min/max, stat min/max, tier.
                    // Opponents are placed tier by tier on randomly chosen free seats.
                    while (placed < opponentCount) {
                        int row = 0;
                        // Tier counts up from 1, and each pass uses only the first of the 16 rows
                        // whose byte 6 equals that tier. The outer loop's only exit is placing all
                        // opponents, so the table must hold enough tiers with nonzero counts.
                        while (row < 16) {
                            int offset = row * 7;
                            if (table[offset + 6] != tier) {
                                row++;
                                continue;
                            }
                            // The upper argument is the max byte plus one, the same form as
                            // freeSeats used as the bound for a zero-based seat pick below.
                            int count = ScreenBase.random(table[offset + 2], table[offset + 3] + 1);
                            byte profile = table[offset];
                            byte style = table[offset + 1];
                            // Stops early once every opponent seat is filled, even when count is
                            // not used up.
                            for (int k = 0; k < count && placed < opponentCount; k++) {
                                // pick is a rank among untaken seats; the inner loop counts only
                                // free seats until the count equals pick. Example: seats 0 and 2
                                // taken, pick 1, so free seat 1 counts as 0 and seat 3 as 1, and
                                // seat 3 is chosen.
                                int pick = ScreenBase.random(0, freeSeats);
                                int seat = 0;
                                for (int s = 0; s < 8; s++) {
                                    if (!seatTaken[s]) {
                                        if (pick == seat) {
                                            seatTaken[s] = true;
                                            // seat stops being a counter here and holds the chosen
                                            // index used for the stats offset.
                                            seat = s;
                                            break;
                                        }
                                        seat++;
                                    }
                                }
                                int base = seat * 6;
                                // Each profile or style owns a min/max pair. For example, profile
                                // 2 draws between unlockBuffer[4] and unlockBuffer[5].
                                deckValues[base] = ScreenBase.random(unlockBuffer[profile << 1], unlockBuffer[(profile << 1) + 1]);
                                deckValues[base + 1] = ScreenBase.random(historyBuffer[style << 1], historyBuffer[(style << 1) + 1]);
                                deckValues[base + 2] = ScreenBase.random(settingsBuffer[profile << 1], settingsBuffer[(profile << 1) + 1]);
                                deckValues[base + 3] = ScreenBase.random(progressBuffer[style << 1], progressBuffer[(style << 1) + 1]);
                                // combo is profile * 4 + style: profile 1 with style 2 gives 6,
                                // which reads optionsBuffer[12] and optionsBuffer[13]. Distinct pairs
                                // only get distinct rows while style stays below 4.
                                int combo = (profile << 2) + style;
                                deckValues[base + 4] = ScreenBase.random(table[offset + 4], table[offset + 5] + 1);
                                deckValues[base + 5] = ScreenBase.random(optionsBuffer[combo << 1], optionsBuffer[(combo << 1) + 1]);
                                placed++;
                                freeSeats--;
                            }
                            // After one matching row, the row scan ends and the outer loop moves
                            // to the next tier.
                            break;
                        }
                        tier++;
                    }
                    tierLimits = (int[]) ScreenBase.readObject(2);
                    cellPool = new Card[5];
                    if (layoutHeight != -1) {
                        layoutMargin = tierLimits[layoutHeight];
                    }
                    widgets = new Player[9];
                    spareWidgets = new Player[9];
                    widgetTexts = new String[27];
                    dragOffsetX = 0;
                    animFrames = new int[widgets.length - 1];
                    switch (layoutSpacing) {
                        case 4:
                            break;
                        default:
                            if (dragOffsetY > 2) {
                                for (int index = 0; index < dragOffsetY; index++) {
                                    // Seats are spread over nine positions by index * 9 /
                                    // dragOffsetY; with 4 seats that gives positions 0, 2, 4 and 6.
                                    // The first player gets -1 as its second argument.
                                    insertPlayer(new Player(index * 9 / dragOffsetY, index - 1));
                                }
                                updateButtons();
                                break;
                            }
                            // With two seats, the players sit at positions 0 and 5.
                            insertPlayer(new Player(0, -1));
                            insertPlayer(new Player(5, 0));
                            break;
                    }
                    for (int index = 0; index < widgetCount; index++) {
                        Player player = widgets[index];
                        player.setChips(bonusDelay);
                        player.reset_hand();
                    }
                    // Runs again after chips are set; this call is also the only arrange step for
                    // the two-seat path, which skipped the earlier one.
                    updateButtons();
                    // The dealer is drawn from the widgetCount players added above.
                    dropTarget = widgets[ScreenBase.random(0, widgetCount)];
                    // Heads-up: the dealer also posts the small blind
                    previousWidget = widgetCount == 2 ? dropTarget : selectNode(dropTarget, 1);
                    // The big blind is the next player after the small blind; heads-up, that is
                    // the player who is not the dealer.
                    rootWidget = selectNode(previousWidget, 1);
                    scrollY = 0;
                    // Copies round 0 into scrollX before the table screen is queued.
                    syncAt();
                    // A single animator is shared through Player, set to sprite 12 and started
                    // before screen 34 is queued.
                    Player.animator = new Animator();
                    Player.animator.setSprite(spriteSheets[12]);
                    Player.animator.play(4, -1);
                    queueScreen(34, true, true, true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Tears down a session. In layoutSpacing 2 the local player's chips are first passed to addScore,
     * so focusedWidget must still be set when this runs. Each player's hand, label, avatar and
     * bubble are nulled before its slot is cleared, and then the arrays themselves are dropped.
     */
    private static void resetState() {
        ScreenBase.setFrame(76, 9, 17);
        if (layoutSpacing == 2) {
            addScore(focusedWidget.chips, true);
        }
        menuWidth = 0;
        menuHeight = 0;
        menuTitle = "";
        menuLabels = null;
        menuWidgets = null;
        ownsCursor = false;
        Player.animator = null;
        transitionActive = false;
        dealing = false;
        widgetCount = 0;
        widgetIndex = 0;
        dragOffsetX = 0;
        // Guarded because players is null before any session has started and after an earlier
        // teardown.
        final Player[] nodes = widgets;
        if (nodes != null) {
            for (int i = 0; i < nodes.length; ++i) {
                if (nodes[i] != null) {
                    final Player p2 = nodes[i];
                    nodes[i] = null;
                }
            }
        }
        widgetTexts = null;
        widgets = null;
        spareWidgets = null;
        animFrames = null;
    }

    /**
     * Ends with scrollX equal to round either way; the check only skips a write when the two
     * already match.
     */
    private static void syncAt() {
        if (scrollX != scrollY) {
            scrollX = scrollY;
        }
    }

    /**
     * Stores type and param, clears the dialog, then fills a form according to type. Types without
     * a branch, such as 18 and 19, leave keyCodes and keyActions as the last dialog set
     * them. After the switch, the current screen is saved as firstEnabled unless a dialog screen
     * is already up, so a nested dialog still returns to the screen beneath it.
     */
    private static void buildEntry(int type, int param, boolean animate) {
        touchX = type;
        pressedKey = param;
        clearDialog();
        switch (type) {
            case 0: {
                // The second button only gets an action when this dialog opens over dialog screen
                // 28.
                addRow(-1, 2091, null, new int[] { 2, 3 }, new int[] { 0, (selectedIndex == 28) ? 1 : -1 });
                break;
            }
            case 1: {
                scrollMax = 57;
                int i2;
                // Moves forward from selectedIndex to the first non-null slot name; one must exist
                // at or after that index.
                for (i2 = ScreenBase.selected; captions[i2] == null; ++i2) {}
                ScreenBase.setTextId(scrollMax, 1, 2065);
                // Slot 0 uses message 2071; every later slot uses 2070.
                ScreenBase.setText(scrollMax, 5, formatWithId((i2 == 0) ? 2071 : 2070, captions[i2]));
                ScreenBase.setStyle(scrollMax, 6, 30);
                ScreenBase.setFrame(scrollMax, 6, i2 + 1);
                keyCodes = new int[] { 3, 4 };
                keyActions = new int[] { 2, 3 };
                break;
            }
            case 2: {
                buttonDown = true;
                scrollMax = 52;
                ScreenBase.setTextId(52, 4, (menuSelection == 9) ? 2622 : 2540);
                ScreenBase.setTextId(scrollMax, 5, 2677);
                ScreenBase.setStyle(scrollMax, 2, 30);
                ScreenBase.setStyle(scrollMax, 4, 0);
                ScreenBase.setStyle(scrollMax, 6, 0);
                ScreenBase.setVisible(scrollMax, 6, true);
                ScreenBase.setVisible(scrollMax, 3, false);
                ScreenBase.setFrame(scrollMax, 3, 125);
                // Element 2 scrolls with step 8 and direction 0. The other scrolling forms use
                // step 30 and direction -1.
                ScreenBase.markScrollable(scrollMax, 2);
                ScreenBase.scrollStep = 8;
                ScreenBase.scrollDirection = 0;
                ScreenBase.updateScroll(scrollMax, 2);
                keyCodes = new int[] { 3 };
                keyActions = new int[] { 5 };
                break;
            }
            case 3: {
                scrollMax = 58;
                // n3 is 1 when the first free slot index is 2 or less, which includes -1.
                // findFirstFreeSlot is called three times and must return the same value each
                // time.
                final int n3 = (findFirstFreeSlot() <= 2) ? 1 : 0;
                // No free slot selects 2673; otherwise a first free index of 2 or less selects
                // 2674, and a higher one selects 2675.
                final String formatWithStringId = getStringFormatted2(2110, (findFirstFreeSlot() < 0) ? 2673 : ((n3 == 1) ? 2674 : 2675));
                heldCount = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setTextId(scrollMax, 2, 2679);
                ScreenBase.setText(scrollMax, 3, "");
                // dirty swaps in message 2107 for one showing and is then cleared below.
                ScreenBase.setText(scrollMax, 9, (!dirty) ? formatWithStringId : ScreenBase.getString(2107));
                ScreenBase.setTextId(scrollMax, 7, 2108);
                ScreenBase.setTextId(scrollMax, 8, 2109);
                ScreenBase.setFrame(58, 10, 26);
                keyCodes = new int[] { 11, 5, 6 };
                keyActions = new int[] { -1, 20, 6 };
                dirty = false;
                break;
            }
            case 4: {
                scrollMax = 52;
                final boolean b2 = heldCount == 2608;
                ScreenBase.setTextId(scrollMax, 5, 2440);
                // When heldCount is 2608, a tier name is shown (2570 + menuId); otherwise
                // rowOffsets[menuId - 1] is shown, so menuId is 1-based there.
                ScreenBase.setText(scrollMax, 4, formatWithId(2066, b2 ? ScreenBase.getString(2570 + menuId) : formatNumber(rowOffsets[menuId - 1], true)));
                ScreenBase.setVisible(scrollMax, 3, true);
                ScreenBase.setVisible(scrollMax, 6, false);
                ScreenBase.setFrame(scrollMax, 3, 123);
                keyCodes = new int[] { 3 };
                ScreenBase.markScrollable(scrollMax, 2);
                keyActions = new int[] { 14 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(scrollMax, 2);
                break;
            }
            case 5: {
                scrollMax = 58;
                heldCount = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setText(scrollMax, 2, "");
                ScreenBase.setTextId(scrollMax, 3, 2067);
                ScreenBase.setTextId(scrollMax, 9, 2068);
                ScreenBase.setTextId(scrollMax, 7, 2069);
                ScreenBase.setTextId(scrollMax, 8, 2060);
                ScreenBase.setFrame(58, 10, 25);
                keyCodes = new int[] { 5, 6 };
                keyActions = new int[] { -1, 7 };
                break;
            }
            case 6: {
                addRow(1065, 1064, null, new int[] { 2, 3 }, new int[] { 8, 9 });
                break;
            }
            case 7: {
                // b3 is true for any outcome other than 0 or 1. The non-short-circuit & has no
                // effect here because both sides are plain comparisons.
                final boolean b3 = winAmount != 1 & winAmount != 0;
                // A special result shows text 2533. With no hand result, the rank name is shown
                // when a rank exists, else the win amount; otherwise the hand result name is
                // shown.
                final String s2 = betPending ? ScreenBase.getString(2533)
                        : winningRow < 0 ? winningColumn >= 0 ? ScreenBase.getString(2172 + winningColumn) : formatNumber(reelOffset, true)
                        : ScreenBase.getString(2188 + winningRow);
                wheelAngle = 0;
                scrollMax = 51;
                ScreenBase.setTextId(51, 9, 70);
                ScreenBase.setText(scrollMax, 8, ((winAmount == 0 | winAmount == 1) ? ScreenBase.getString(2089) : ((winAmount == 3) ? ScreenBase.getString(2417) : ScreenBase.getString(2418))));
                ScreenBase.setText(scrollMax, 11, s2);
                ScreenBase.setStyle(51, 5, betPending ? 10 : 20);
                if (winningRow >= 0) {
                    ScreenBase.setFrame(51, 5, 0 + winningRow);
                }
                if (winningColumn >= 0) {
                    ScreenBase.setFrame(51, 6, 8 + winningColumn);
                }
                if (betPending) {
                    ScreenBase.setFrame(51, 5, 15);
                }
                // At most one of elements 5, 6 and 7 shows: 5 for a special result or a hand
                // result without rank, 7 when both are negative, 6 for a rank without a hand
                // result. A hand result together with a rank, and no special result, shows none of
                // them.
                ScreenBase.setVisible(51, 5, betPending || (winningRow >= 0 && winningColumn < 0));
                ScreenBase.setVisible(51, 7, !betPending && winningRow < 0 && winningColumn < 0);
                ScreenBase.setVisible(51, 6, !betPending && winningRow < 0 && winningColumn >= 0);
                ScreenBase.setText(scrollMax, 12, formatWithId(2550, formatNumber(winTimer, true)));
                ScreenBase.setVisible(51, 13, b3);
                ScreenBase.setVisible(51, 3, b3);
                ScreenBase.setVisible(51, 12, b3);
                keyCodes = new int[] { 3, 4 };
                keyActions = new int[] { 10, 11 };
                break;
            }
            case 8: {
                // selectedIndex indexes itemIds and itemLabels together, so the two arrays
                // must line up.
                addRow(-1, (listCount == 6) ? 2541 : 2204, new String[] { ScreenBase.getString(itemIds[ScreenBase.selected]), itemLabels[ScreenBase.selected] }, new int[] { 2, 3 }, new int[] { 15, -1 });
                break;
            }
            case 9: {
                addRow(-1, 67, null, new int[] { 2, 3 }, new int[] { 16, 17 });
                break;
            }
            case 10: {
                // isSelectionActive is called twice and must agree; when it is true, message 296
                // is formatted with 5000.
                addRow(-1, isSelectionActive() ? 296 : 68, isSelectionActive() ? new String[] { formatNumber(5000, true) } : null, new int[] { 2, 3 }, new int[] { 18, -1 });
                break;
            }
            case 11: {
                addRow(-1, 2500, new String[] { formatNumber(1000, true) }, new int[] { 2, 3 }, new int[] { 19, -1 });
                break;
            }
            case 12: {
                addRow(-1, (layoutSpacing == 4) ? 2535 : 1070, null, new int[] { 2, 3 }, new int[] { 21, -1 });
                break;
            }
            case 13: {
                if (hasSelection()) {
                    // Same message as type 14 but with different actions: 22 and none here, 32 and
                    // 21 there.
                    addRow(-1, 2502, null, new int[] { 2, 3 }, new int[] { 22, -1 });
                    break;
                }
                scrollMax = 81;
                ScreenBase.setTextId(81, 4, 2546);
                ScreenBase.setText(scrollMax, 3, formatWithId(2547, formatNumber(touchY, true)));
                keyCodes = new int[] { 2 };
                keyActions = new int[] { 34 };
                break;
            }
            case 14: {
                if (hasSelection()) {
                    addRow(-1, 2502, null, new int[] { 2, 3 }, new int[] { 32, 21 });
                    break;
                }
                scrollMax = 81;
                ScreenBase.setTextId(81, 4, 2546);
                ScreenBase.setText(scrollMax, 3, formatWithId(2547, formatNumber(touchY, true)));
                keyCodes = new int[] { 2 };
                keyActions = new int[] { 21 };
                break;
            }
            case 15: {
                addRow(-1, 2204, new String[] { ScreenBase.getString(2188 + dealTarget), formatNumber(costValues[0], true) }, new int[] { 2, 3 }, new int[] { 23, -1 });
                break;
            }
            case 16: {
                addRow(-1, 2543, null, new int[] { 2, 3 }, new int[] { 24, -1 });
                break;
            }
            case 17: {
                // Keeps entryCost in touchY so that later dialogs can show the same stake.
                touchY = entryCost;
                addRow(-1, 1100, new String[] { formatNumber(entryCost, true) }, new int[] { 2, 3 }, new int[] { 25, 26 });
                break;
            }
            case 20: {
                // selectedIndex is 1-based here: index 1 reads text 2504 and costs[0]. The
                // element order is reversed, so action 29 is bound to element 2.
                addRow(-1, 2541, new String[] { ScreenBase.getString(2504 + ScreenBase.selected - 1), formatNumber(costs[ScreenBase.selected - 1], true) }, new int[] { 3, 2 }, new int[] { -1, 29 });
                break;
            }
            case 21: {
                scrollMax = 52;
                int n4;
                // n4 is the first slot whose name is not null, " " or empty; at least one such
                // slot must exist.
                for (n4 = 0; captions[n4] == null || captions[n4].equals(" ") || captions[n4].equals(""); ++n4) {}
                int n5;
                if (menuSelection == 8) {
                    if (findFirstFreeSlot() < 0) {
                        // Frame choice: a free slot uses its own index. Otherwise it is 1 + n4
                        // when menuCount is 1, else 1 + (entry count - 2) in menuSelection 8 or 1 +
                        // menuScroll in any other mode. Example: no free slot, menuCount 0,
                        // menuSelection 8 and 5 entries gives 4.
                        n5 = 1 + ((menuCount == 1) ? n4 : (ScreenBase.getEntryCount() - 2));
                    }
                    else {
                        n5 = 0 + findFirstFreeSlot();
                    }
                }
                else if (findFirstFreeSlot() >= 0) {
                    n5 = 0 + findFirstFreeSlot();
                }
                else {
                    n5 = 1 + ((menuCount == 1) ? n4 : menuScroll);
                }
                final int n12 = n5;
                int n13;
                // In both menu modes the result depends only on whether a free slot exists: 2608
                // if so, else 2065.
                if (menuSelection == 8) {
                    if (findFirstFreeSlot() >= 0) {
                        n13 = 2608;
                    }
                    else {
                        n13 = 2065;
                    }
                }
                else if (findFirstFreeSlot() >= 0) {
                    n13 = 2608;
                }
                else {
                    n13 = 2065;
                }
                final int n14 = n13;
                int n15;
                // The code match is checked first, then a status of -1, and only then menuSelection.
                if ("http_2d".equals(currentCode())) {
                    n15 = 2619;
                }
                else if (ScreenBase.getStatus() == -1) {
                    n15 = 2602;
                }
                else if (menuSelection == 8) {
                    n15 = 2562;
                }
                else {
                    n15 = 2561;
                }
                final int n16 = n15;
                ScreenBase.setTextId(scrollMax, 5, n14);
                ScreenBase.setTextId(scrollMax, 4, n16);
                ScreenBase.setVisible(scrollMax, 3, true);
                ScreenBase.setVisible(scrollMax, 6, false);
                ScreenBase.setStyle(scrollMax, 2, 30);
                ScreenBase.setStyle(scrollMax, 4, 0);
                ScreenBase.setStyle(scrollMax, 6, 0);
                ScreenBase.setFrame(scrollMax, 2, n12);
                ScreenBase.setFrame(scrollMax, 3, 123);
                keyCodes = new int[] { 3 };
                ScreenBase.markScrollable(scrollMax, 2);
                keyActions = new int[] { 30 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(scrollMax, 2);
                dirty = false;
                break;
            }
            case 22: {
                // Integer halving: a price of 301 shows as 150.
                addRow(-1, 2568, new String[] { ScreenBase.getString(hitTable[ScreenBase.selected]), formatNumber(lookupBaseValue(reelIndex) / 2, true) }, new int[] { 2, 3 }, new int[] { 31, -1 });
                break;
            }
            case 23: {
                scrollMax = 57;
                int n18;
                // The scan starts at 1 when menuCount is not 1 and selectedIndex is 2 or less, else
                // at 0. Unlike type 21, it skips null and " " names but not empty ones.
                for (n18 = (menuCount != 1 && ScreenBase.selected <= 2) ? 1 : 0; captions[n18] == null || captions[n18].equals(" "); ++n18) {}
                ScreenBase.setText(scrollMax, 5, formatById(2204, new String[] { ScreenBase.getString(2570 + ScreenBase.selected), captions[n18] }));
                ScreenBase.setTextId(scrollMax, 1, 2608);
                keyCodes = new int[] { 3, 4 };
                keyActions = new int[] { 2, 3 };
                break;
            }
            case 24: {
                scrollMax = 52;
                ScreenBase.setText(52, 5, "");
                ScreenBase.setTextId(scrollMax, 4, 2623);
                ScreenBase.setVisible(scrollMax, 3, true);
                ScreenBase.setVisible(scrollMax, 6, false);
                ScreenBase.setStyle(scrollMax, 2, 30);
                ScreenBase.setFrame(scrollMax, 2, 1);
                ScreenBase.setFrame(scrollMax, 3, 123);
                keyCodes = new int[] { 3 };
                ScreenBase.markScrollable(scrollMax, 2);
                keyActions = new int[] { 34 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(scrollMax, 2);
                break;
            }
            case 25: {
                addRow(-1, 2626, null, new int[] { 2, 3 }, new int[] { 33, -1 });
                break;
            }
            case 26: {
                scrollMax = 53;
                heldCount = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setTextId(scrollMax, 4, 2679);
                ScreenBase.setTextId(scrollMax, 5, 2106);
                ScreenBase.setTextId(scrollMax, 3, 2671);
                keyCodes = new int[] { 2 };
                keyActions = new int[] { 34 };
                dirty = false;
                break;
            }
            default: {
                break;
            }
        }
        if (selectedIndex != 28 && selectedIndex != 27) {
            firstEnabled = selectedIndex;
        }
        // Every type, including the default, ends by queueing dialog screen 28 with the caller's
        // animate flag.
        queueScreen(28, true, true, animate);
    }

    /**
     * Fills the generic form 50. The message is formatted with args when they are given, then
     * styled with introSounds[currentSound]; labelId -1 blanks element 5. The element and action
     * arrays are stored as passed, and every caller passes new literal arrays.
     */
    private static final void addRow(int labelId, int messageId, String[] args, int[] elements, int[] actions) {
        scrollMax = 50;
        String message = ScreenBase.applyStyle(args == null ? ScreenBase.getString(messageId) : formatById(messageId, args), introSounds[currentSound]);
        ScreenBase.setText(scrollMax, 4, message);
        if (labelId == -1) {
            ScreenBase.setText(scrollMax, 5, "");
        } else {
            ScreenBase.setTextId(scrollMax, 5, labelId);
        }
        keyCodes = elements;
        keyActions = actions;
    }

	// ---- Main menu, options, messages, dialogs and help ----
	/**
	 * Runs several menu screens through per-screen update methods that each take a state value: 0
	 * builds the screen's items, 1 resets fields when leaving, 2 handles input every frame, and 3
	 * returns at once. The screens talk to each other only through the static fields, so one screen
	 * stores values that a later one reads. For example, showDialog stores errorCode and
	 * errorArg before queueing screen 40, and updateResult then adds that amount and moves on
	 * to that screen. Navigation goes through queueScreen, changeScreen, switchScreen, goBack and
	 * dropHistory. Command keys become actions through the parallel keyCodes and keyActions arrays.
	 */

    /**
     * Drives the menu whose id is in scrollMax. State 0 draws it with pressedKey and
     * initializes its items, 1 clears keyRepeat and shows item 7 of screen 76, and 2 polls
     * purchase status and then dispatches a pending command.
     */
    private static void updateMainMenu(int state) {
        switch (state) {
            case 0:
                needsLayout = true;
                drawScreen(pressedKey);
                disableAllItems();
                initItemState(scrollMax, 4);
                if (currentScreen != 28) {
                    return;
                }
                break;
            case 1:
                keyRepeat = false;
                ScreenBase.setVisible(76, 7, true);
                break;
            case 2:
                // On menu 51 the cursor jumps to a random item between 16 and 31. wheelTimer limits
                // this to three jumps.
                if (scrollMax == 51 && wheelTimer < 3) {
                    ScreenBase.loadItem(51, ScreenBase.random(16, 31));
                    wheelTimer++;
                }
                // The poll sits inside the condition, so && short-circuits and purchaseStatus runs
                // only while the status is 9. Once the status changes, a result of 10 leads to
                // screen 24 and any other result leads to screen 21.
                if (keyRepeat && menuSelection == 9 && (menuSelection = ScreenBase.purchaseStatus()) != 9) {
                    resetItem(scrollMax);
                    if (menuSelection == 10) {
                        buildEntry(24, 13, false);
                    } else {
                        buildEntry(21, 13, false);
                    }
                }
                // On screens 43 and 45 a status of 1 is polled again. A new status of 3 or 8 leads
                // to screen 21, and 3 also clears bit 0 of flag 213 first. Any other status sets
                // pendingRefresh and goes back.
                if ((repeatTimer == 43 | repeatTimer == 45) && menuSelection == 1
                        && (menuSelection = ScreenBase.purchaseStatus()) != 1) {
                    resetItem(scrollMax);
                    if (menuSelection == 3 | menuSelection == 8) {
                        if (menuSelection == 3) {
                            setFlag(213, 0, false);
                        }
                        buildEntry(21, 13, false);
                    } else {
                        pendingRefresh = true;
                        resetAndQueue(true, true);
                    }
                }
                // A command is handled only when it is pending and was issued for the menu shown
                // now. Every action branch ends by setting repaint and returning.
                if (commandType == scrollMax && dragMoved) {
                    needsLayout = true;
                    resetItem(scrollMax);
                    // map the pressed command key to its action id
                    int key = commandValue;
                    int index = 0;
                    int action;
                    // When no key matches, action becomes -1, and that value falls through to the
                    // default branch below.
                    while (true) {
                        if (index >= keyCodes.length) {
                            action = -1;
                            break;
                        }
                        if (keyCodes[index] == key) {
                            action = keyActions[index];
                            break;
                        }
                        index++;
                    }
                    // Kept so that cases 16 and 17 can tell which of the two ids led them there.
                    int nextAction = action;
                    int effect;
                    switch (action) {
                        case 0:
                            startGame();
                            break;
                        case 1:
                            queueEffect(0);
                            buildEntry(3, 13, false);
                            break;
                        // Confirms a selection. On menu 47 the focus becomes the cursor position.
                        // On menu 48 cursor positions 0 to 2 focus name 1 when more than one name
                        // exists, which matches the labels buildMenuItems gives slots 0 to 2. Menu
                        // 48 also sets bit cursorPos of flag 273.
                        case 2:
                            if (hasSelection()) {
                                ScreenBase.activated = 0;
                                queueEffect(1);
                                int focusTarget = 0;
                                switch (menuId) {
                                    case 47:
                                        focusTarget = ScreenBase.selected;
                                        break;
                                    case 48:
                                        focusTarget = menuCount != 1 && ScreenBase.selected <= 2 ? 1 : 0;
                                        setFlag(273, ScreenBase.selected, true);
                                        markDirty(false, true);
                                        break;
                                    default:
                                        break;
                                }
                                // skip empty name entries
                                while (captions[focusTarget] == null || captions[focusTarget].equals(" ")) {
                                    focusTarget++;
                                }
                                firstEnabled = focusTarget;
                                pendingRefresh = true;
                                dirty = true;
                            }
                            resetAndQueue(true, true);
                            break;
                        case 4:
                            break;
                        case 5:
                            queueEffect(1);
                            if (hasSelection()) {
                                pendingRefresh = false;
                            }
                            // This order matters: a status of 7 forces pendingRefresh back to true
                            // even after a selection has cleared it.
                            if (menuSelection == 7) {
                                pendingRefresh = true;
                            }
                            resetAndQueue(true, true);
                            break;
                        case 6:
                            queueEffect(1);
                            if (hasSelection()) {
                                if (repeatTimer != 45) {
                                    queueScreen(45, true, true, true);
                                } else {
                                    resetAndQueue(true, true);
                                }
                            }
                            break;
                        case 7:
                            queueEffect(1);
                            buildEntry(25, 13, false);
                            break;
                        case 8: {
                            queueEffect(1);
                            // Builds a fresh Player holding bonusDelay chips with its hand reset,
                            // then applies it in place of the current one.
                            Player newPlayer = new Player(0, -1);
                            newPlayer.setChips(bonusDelay);
                            newPlayer.reset_hand();
                            applyPlayer(newPlayer);
                            resetAndQueue(true, true);
                            break;
                        }
                        case 9:
                            queueEffect(0);
                            queueScreen(45, true, true, true);
                            break;
                        case 10:
                            // Clears the pending bet, lines and autoplay before trying to pay the
                            // stake at winTimer. On success backEnabled is set and the screen goes
                            // back. Otherwise requiredStake() is stored in touchY before
                            // screen 13 opens.
                            winningRow = -1;
                            winningColumn = -1;
                            betPending = false;
                            queueEffect(1);
                            clearRoundState();
                            if (tryPayStake(winTimer, false)) {
                                backEnabled = true;
                                resetAndQueue(true, true);
                                break;
                            }
                            touchY = getStakeForMode();
                            buildEntry(13, 13, false);
                            break;
                        case 11:
                            queueEffect(0);
                            clearRoundState();
                            winningRow = -1;
                            winningColumn = -1;
                            queueScreen(5, true, true, true);
                            betPending = false;
                            break;
                        case 14:
                            queueEffect(1);
                            // Coming from screen 45 before the tutorial is shown, one history
                            // entry is dropped first, so goBack works on the shortened history.
                            if (currentScreen == 45 && !portrait) {
                                popHistory(1);
                            }
                            resetAndQueue(true, true);
                            break;
                        case 15:
                            queueEffect(1);
                            // A negative listFirst skips the grant and the charge, but the
                            // pending state is still cleared below.
                            if (listFirst >= 0) {
                                switch (listCount) {
                                    case 7: {
                                        // For type 7, listFirst is a base offset into two-byte
                                        // counters, one per cursor position, and the counter there
                                        // goes up by one. For example, base 174 with cursor 3
                                        // reads and writes at 180. Other types set bit cursorPos +
                                        // listOffset of flag listFirst instead.
                                        short amount = (short) readUnsignedShort(listFirst + (ScreenBase.selected << 1));
                                        putShort(listFirst + (ScreenBase.selected << 1), amount + 1);
                                        break;
                                    }
                                    default:
                                        setFlag(listFirst, ScreenBase.selected + listOffset, true);
                                        break;
                                }
                                // The price is taken from priceTable at the cursor position and
                                // deducted through a negated addScore.
                                addScore(-priceTable[ScreenBase.selected], false);
                            }
                            initialized = false;
                            markDirty(true, false);
                            resetAndQueue(true, true);
                            break;
                        case 16:
                        case 17:
                            // Action 16 stores true and 17 stores false in both soundEnabled and
                            // musicEnabled. updateResult then skips its effect when musicEnabled is
                            // true.
                            soundEnabled = nextAction == 16;
                            musicEnabled = nextAction == 16;
                            musicEnabled = soundEnabled;
                            resetAndQueue(true, false);
                            break;
                        case 18:
                            queueEffect(1);
                            queueScreen(42, true, true, false);
                            break;
                        case 19: {
                            queueEffect(1);
                            // dealCount minus 9 picks a line of a 4x4 grid of two-byte
                            // counters at offset 174. Values below 4 pick a row (entries
                            // index*4+i) and larger ones a column (entries index%4 + 4i). For
                            // example, dealCount 10 gives index 1, which decrements entries 4
                            // to 7 at offsets 182 to 188. dealCount 14 gives index 5, which
                            // decrements entries 1, 5, 9 and 13.
                            int selectedIndexA = dealCount - 9;
                            for (int i = 0; i < 4; i++) {
                                short amount = (short) readUnsignedShort(174 + ((selectedIndexA < 4
                                        ? (selectedIndexA << 2) + i
                                        : selectedIndexA % 4 + (i << 2)) << 1));
                                putShort(174 + ((selectedIndexA < 4
                                        ? (selectedIndexA << 2) + i
                                        : selectedIndexA % 4 + (i << 2)) << 1), amount - 1);
                                // Two labels on screen 71 are set to the decremented count for
                                // each of the four entries.
                                ScreenBase.setText(71, 153 + (selectedIndexA << 2) + i, String.valueOf(amount - 1));
                                ScreenBase.setText(71, 153 + (selectedIndexA > 4
                                        ? selectedIndexA % 4 + (i << 2)
                                        : selectedIndexA + 16 + (i << 2)), String.valueOf(amount - 1));
                            }
                            markDirty(true, false);
                            // After the four decrements, 1000 is added through addScore.
                            addScore(1000, false);
                            resetAndQueue(true, true);
                            break;
                        }
                        case 20:
                            queueEffect(1);
                            buildEntry(0, 8, false);
                            break;
                        case 21:
                            queueEffect(1);
                            // Difficulty 4 leads to screen 13. Otherwise the screen is 29 in
                            // extended mode and 5 in normal mode.
                            if (layoutSpacing == 4) {
                                openScreen(13);
                                break;
                            }
                            openScreen(awaitingConfirm ? 29 : 5);
                            break;
                        case 22:
                            queueEffect(1);
                            // Every branch queues screen 43 and returns before the shared repaint
                            // below, so each one sets repaint itself. Coming from 7 or 10 drops
                            // two history entries and coming from 41 drops one. Screen 10 also
                            // resets the column offset and step, and screen 41 resets the selected
                            // column.
                            switch (currentScreen) {
                                case 7:
                                    popHistory(2);
                                    queueScreen(43, true, true, false);
                                    needsLayout = true;
                                    return;
                                case 10:
                                    popHistory(2);
                                    queueScreen(43, true, true, false);
                                    fpsX = 0;
                                    frameTotal = 1;
                                    needsLayout = true;
                                    return;
                                case 41:
                                    popHistory(1);
                                    queueScreen(43, true, true, false);
                                    listScroll = 0;
                                    needsLayout = true;
                                    return;
                                default:
                                    queueScreen(43, true, true, false);
                                    needsLayout = true;
                                    return;
                            }
                        case 23: {
                            queueEffect(1);
                            // Increments the two-byte counter for dealTarget at offset 174 +
                            // 2*dealTarget. The price is always costValues[0], whatever the
                            // index.
                            short amount = (short) readUnsignedShort(174 + (dealTarget << 1));
                            putShort(174 + (dealTarget << 1), amount + 1);
                            addScore(-costValues[0], false);
                            markDirty(true, true);
                            resetAndQueue(true, true);
                            break;
                        }
                        // Sets layoutChanged and then shares action 24's path: effect 1, clear
                        // blinkIndex, switch to screen 5.
                        case 32:
                            layoutChanged = true;
                            // falls through
                        case 24:
                            queueEffect(1);
                            blinkIndex = -1;
                            openScreen(5);
                            break;
                        case 25:
                            queueEffect(1);
                            // The value read from flag 218 must cover entryCost. If it does, the
                            // cost is deducted and screen 25 is queued. If not, the cost is stored
                            // in touchY and screen 14 opens.
                            if (readInt(218) >= entryCost) {
                                addScore(-entryCost, true);
                                queueScreen(25, true, true, true);
                                break;
                            }
                            touchY = entryCost;
                            buildEntry(14, 0, true);
                            break;
                        case 26:
                            queueEffect(0);
                            openScreen(awaitingConfirm ? 29 : 5);
                            break;
                        case 29: {
                            queueEffect(1);
                            // The cursor position is both the bit set in flag 171 and the level
                            // stored as a byte in settings[103]. The price index is cursorPos - 1,
                            // so level 1 costs costs[0] and the cursor must be at least 1.
                            setFlag(171, ScreenBase.selected, true);
                            int level = ScreenBase.selected;
                            boardBytes[103] = (byte) level;
                            flushSaveData();
                            addScore(-costs[ScreenBase.selected - 1], false);
                            markDirty(true, true);
                            updateSelected();
                            resetAndQueue(true, true);
                            break;
                        }
                        case 30:
                            // Only a status of 3 acts: it clears the flag 273 bit of the first
                            // free slot, if one exists, and polls the status again.
                            if (menuSelection == 3) {
                                queueEffect(1);
                                if (findFirstFreeSlot() >= 0) {
                                    setFlag(273, findFirstFreeSlot(), false);
                                }
                                menuSelection = ScreenBase.purchaseStatus();
                            }
                            resetAndQueue(true, true);
                            break;
                        case 31: {
                            queueEffect(1);
                            // Adds half the bonus value using integer division, so a value of 75
                            // adds 37.
                            addScore(lookupBaseValue(reelIndex) / 2, false);
                            // bonus flags are stored in groups of eight
                            index = reelIndex;
                            // Each of flags 168, 169 and 170 holds eight bonus bits. For example,
                            // index 13 clears bit 5 of flag 169 and index 17 clears bit 1 of flag
                            // 170.
                            if (index < 8) {
                                setFlag(168, index, false);
                            } else if (index < 16) {
                                setFlag(169, index - 8, false);
                            } else {
                                setFlag(170, index - 8 - 8, false);
                            }
                            // Slot flags are collected straight away only when transitionActive is on
                            // and a player exists.
                            if (transitionActive && focusedWidget != null) {
                                collectSlotFlags((boolean[]) null);
                            }
                            markDirty(true, false);
                            resetAndQueue(true, true);
                            break;
                        }
                        case 33:
                            queueEffect(1);
                            noMatchFlag = true;
                            resetAndQueue(true, true);
                            break;
                        case 34:
                            effect = 0;
                            queueEffect(effect);
                            resetAndQueue(true, true);
                            break;
                        // Reached by the unmatched value -1 and by every id without its own case.
                        // Effect 1 is used only when the target screen is 13 and nothing is
                        // selected; otherwise effect 0.
                        default:
                            initialized = false;
                            effect = touchX == 13 && !hasSelection() ? 1 : 0;
                            queueEffect(effect);
                            resetAndQueue(true, true);
                            break;
                    }
                    needsLayout = true;
                    return;
                }
                break;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Confirmation screen. State 0 picks label 14 or 13 by sliderDirty. In state 2, pressing item
     * 84 in phase 9 ends on the ending text panel (extended mode with dealing), screen 29
     * (extended mode) or screen 5; any other phase opens screen 17.
     */
    private static void updateConfirm(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                queueEffect(sliderDirty ? 14 : 13);
                initItemState(84, 2);
                drawScreen(8);
                return;
            case 2:
                if (isPressed(84)) {
                    queueEffect(1);
                    if (scrollX == 9) {
                        if (awaitingConfirm) {
                            if (dealing) {
                                showTextPanel(ScreenBase.getString(1103), true, 3, true, true);
                                return;
                            }
                            openScreen(29);
                            return;
                        }
                        openScreen(5);
                        return;
                    }
                    buildEntry(17, 0, true);
                }
                break;
            default:
                break;
        }
    }

    private static void updateOptions(int state) {
        switch (state) {
            case 0: {
                // idleTicks is the flag 218 value in units, capped at bonusDelay / bonusValue. For
                // example, a value of 30 with unit 10 and limit 200 gives 300 chips, which exceeds
                // 200, so the cap of 20 units applies.
                int credits = readInt(218);
                idleTicks = credits * bonusValue < bonusDelay ? credits : bonusDelay / bonusValue;
                // A current player with no chips during phase 0 switches the tags of items 4 and 9
                // to the alternate strings.
                boolean isEmpty = focusedWidget.chips <= 0 && scrollX == 0;
                resetItems(false);
                ScreenBase.setTextId(15, 4, isEmpty ? 1064 : 1077);
                ScreenBase.setTextId(15, 9, isEmpty ? 1065 : 1078);
                drawScreen(4);
                initItemState(15, 4);
                // The slider track is the item's width minus one full knob frame, so the knob's
                // centre stays inside the item at both ends.
                int halfWidth = spriteSheets[6].getFrameWidth(10) / 2;
                knobWidth = 15;
                knobHeight = 22;
                ScreenBase.loadItem(knobWidth, knobHeight);
                int left = ScreenBase.itemX;
                sliderMin = ScreenBase.itemWidth - (halfWidth << 1);
                sliderHeight = left + halfWidth;
                // The minimum is twice layoutWidth, converted to units. For example, minimum 50
                // with unit 25 gives 4 units, and the slider starts there.
                sliderMax = (layoutWidth << 1) / bonusValue;
                sliderValue = idleTicks;
                sliderStep = 1;
                knobX = sliderMax;
                sliderLocked = false;
                updateSliderLayout();
                // Shows the range as chip amounts, minimum and maximum units each multiplied by
                // bonusValue.
                ScreenBase.setText(15, 15,
                        new StringBuffer().append(formatNumber(sliderMax * bonusValue, true)).append("/")
                                .append(formatNumber(idleTicks * bonusValue, true)).toString());
                return;
            }
            case 1:
                saveName = null;
                break;
            case 2:
                if (isPressed(15)) {
                    // Button 2 buys knobX units. If the flag 218 value is below that, the
                    // amount goes to touchY and screen 13 opens. Otherwise the units are
                    // deducted and knobX*bonusValue chips are added, and the main player's
                    // hand is evaluated again.
                    switch (getPressedValue(15)) {
                        case 2:
                            queueEffect(1);
                            if (readInt(218) < knobX) {
                                touchY = knobX;
                                buildEntry(13, 13, true);
                                return;
                            }
                            addScore(-knobX, true);
                            focusedWidget.addChips(knobX * bonusValue);
                            if (focusedWidget == dropTarget) {
                                focusedWidget.evaluateHand();
                            }
                            resetAndQueue(true, true);
                            break;
                        case 3:
                            // Button 3 in phase 0 with a player who can no longer play picks the
                            // reward by player count. More than three players moves to phase
                            // counter 10 with no reward. Otherwise bonusValues[widgetCount - 1]
                            // is added first and the counter becomes 9.
                            if (!isGridUsable(focusedWidget) && scrollX == 0) {
                                fadeLevel = widgetCount - 1;
                                if (widgetCount > 3) {
                                    scrollY = 10;
                                    syncAt();
                                } else {
                                    addScore(bonusValues[fadeLevel], true);
                                    scrollY = 9;
                                    syncAt();
                                }
                            } else {
                                queueEffect(0);
                            }
                            resetAndQueue(true, true);
                            break;
                        default:
                            break;
                    }
                    // Stats are refreshed after any press on screen 15, including values with no
                    // case. The slider updates only on frames without a press.
                    flushSaveData();
                    return;
                }
                updateSlider();
                return;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * The checks run in order. Shift binds tighter than <, so the high stakes player needs at
     * least 2*layoutWidth. For example, with a minimum of 100, a high stakes player with 150
     * chips fails, a low stakes player with 150 passes, and any player with 0 fails.
     */
    private static boolean isGridUsable(Player node) {
        if (node == rootWidget && node.chips < layoutWidth << 1) {
            return false;
        }
        if (node == previousWidget && node.chips < layoutWidth) {
            return false;
        }
        if (node.chips <= 0) {
            return false;
        }
        return true;
    }

    private static void showMessage(String message, int title) {
        showTextPanel(message, false, title, false, true);
    }

    /**
     * Titles 5 and 12 turn on the panel's autoTruncate option; every other title shows the text
     * with it off.
     */
    private static void showMessageWithFlags(String message, int title, boolean cDialog, boolean allowExit) {
        if (title != 5 && title != 12) {
            showTextPanel(message, false, title, cDialog, allowExit);
            return;
        }
        showTextPanel(message, true, title, cDialog, allowExit);
    }

    /**
     * Fills the panel fields before queueing screen 39. allowExit and cDialog go to queueScreen as
     * its first and fourth flags.
     */
    private static void showTextPanel(String text, boolean autoTruncate, int title, boolean cDialog, boolean allowExit) {
        saveName = text;
        lastSlot = title;
        hasSprites = true;
        enabled = autoTruncate;
        queueScreen(39, allowExit, true, cDialog);
    }

    /**
     * Shows the message with string 2440 as its note. The dialog grants 5000 and then leads to
     * screen 5.
     */
    private static void showError(String message) {
        showDialog(5000, 5, message, ScreenBase.getString(2440));
    }

    /**
     * The amount and the next screen are only stored here. updateResult adds the amount when
     * screen 40 starts and queues the next screen when its button 2 is pressed.
     */
    private static void showDialog(int amount, int nextScreen, String note, String message) {
        errorCode = amount;
        errorArg = nextScreen;
        ScreenBase.setText(77, 8, message);
        ScreenBase.setText(77, 7, note);
        queueScreen(40, true, true, false);
    }

    private static void updateResult(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                initItemState(77, 4);
                // A flag 218 value of exactly -1 is first raised by one, and only then is
                // errorCode added.
                if (readInt(218) == -1) {
                    addScore(1, false);
                }
                addScore(errorCode, false);
                markDirty(false, true);
                needsLayout = true;
                return;
            case 2:
                if (getPressedValue(77) == 2) {
                    // When musicEnabled is set, no effect is queued before moving on.
                    if (!musicEnabled) {
                        queueEffect(1);
                    }
                    queueScreen(errorArg, true, true, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A timed sequence. State 0 restarts scrollY at 0. Every frame of state 2 updates the
     * phase, acts on it and then advances the counter, so each action repeats for as many frames
     * as its phase lasts.
     */
    private static void updateBrowse(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                initItemState(85, 4);
                scrollY = 0;
                syncAt();
                return;
            case 2:
                syncAt();
                switch (scrollX) {
                    case 0:
                        clearRoundState();
                        menuSelection = 0;
                        break;
                    case 1:
                        // Suspends and then opens the support link (optionNames holds language
                        // codes, not links).
                        ScreenBase.suspend();
                        ScreenBase.openUrl(statusText);
                        break;
                    case 2:
                        configOk = true;
                        saveGame(false);
                        break;
                    // Every phase above 2 refreshes stats, marks data dirty and shows string 250
                    // with title 12, which turns autoTruncate on.
                    default:
                        flushSaveData();
                        markDirty(true, true);
                        showMessageWithFlags(ScreenBase.getString(250), 12, false, true);
                        needsLayout = true;
                        break;
                }
                scrollY++;
                break;
            default:
                break;
        }
    }

    private static void updateHelp(int state) {
        switch (state) {
            case 0: {
                resetItems(false);
                initItemState(91, 4);
                ScreenBase.loadItem(91, 4);
                String title;
                if (!closing) {
                    // The title is helpTextId's string, or string 2644 in alternate mode,
                    // formatted with the region code.
                    title = ScreenBase.formatText(ScreenBase.getString(ScreenBase.helpTextId), optionValues[currentLevel]);
                } else {
                    title = ScreenBase.formatText(ScreenBase.getString(2644), optionValues[currentLevel]);
                }
                ScreenBase.setText(91, 4, title);
                // Bit 0 of flag 274 records that help has been opened; it is set only when still
                // clear.
                if (!testFlag(274, 0)) {
                    setFlag(274, 0, true);
                }
                backSprites[0].resetFont();
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(0);
                if (closing) {
                    // Alternate help joins strings 2658 to 2669, each followed by a blank line.
                    // Entry 2667 is replaced by 2670 when nothing is selected.
                    for (int i = 2658; i <= 2669; i++) {
                        if (i == 2667 && !hasSelection()) {
                            buffer.append(new StringBuffer().append(ScreenBase.getString(2670)).append("\n\n").toString());
                        } else {
                            buffer.append(new StringBuffer().append(ScreenBase.getString(i)).append("\n\n").toString());
                        }
                    }
                } else {
                    // The platform "http_2d" uses strings 2633 to 2637 and others use 2628 to
                    // 2632. The last string takes the current label, so it is added only when that
                    // label is neither null nor a single space.
                    int start = "http_2d".equals(currentCode()) ? 2633 : 2628;
                    int end = "http_2d".equals(currentCode()) ? 2637 : 2632;
                    // the last entry is left out for region codes 10 and 11
                    for (int i = start; i <= end
                            && (i != end || optionValues[currentLevel] != 11 && optionValues[currentLevel] != 10); i++) {
                        if (i != end) {
                            if (i != 2636 && i != 2631) {
                                buffer.append(new StringBuffer().append(ScreenBase.getString(i)).append("\n\n").toString());
                            } else {
                                buffer.append(new StringBuffer().append(ScreenBase.getString(i)).append("\n\n").toString());
                            }
                        } else if (currentLabel() != null && !" ".equals(currentLabel())) {
                            buffer.append(formatWithId(i, new StringBuffer().append(" ").append(currentLabel()).toString()));
                        }
                    }
                }
                String text = buffer.toString();
                ScreenBase.setText(91, 10, text);
                ScreenBase.loadItem(91, 10);
                // Height is the first value of layoutText's result times the line height plus
                // spacing. For example, 12 with a line height of 14 and spacing of 2 gives 192
                // pixels.
                int textHeight = backSprites[0].wrapText(text, ScreenBase.itemWidth, false)[0]
                        * (backSprites[0].getLineHeight() + backSprites[0].getLineSpacing());
                ScreenBase.loadItem(91, 9);
                // The origin and size read here are those of item 9, selected just above.
                // Scrolling turns on only when the text is taller than that item.
                if (checked = textHeight > ScreenBase.itemHeight) {
                    // Scroll offsets run from -originY down to the point where the text's bottom
                    // meets the item's bottom. For example, originY 40, height 200 and text 300
                    // give a range of -40 to 60, starting at -40.
                    int viewOriginY = -ScreenBase.itemY;
                    int viewFinalY = -(ScreenBase.itemY + ScreenBase.itemHeight - textHeight);
                    int startY = viewOriginY;
                    ScreenBase.loadItem(91, 8);
                    int arrowHeight = spriteSheets[ScreenBase.itemSheet].getFrameHeight(ScreenBase.itemFrame);
                    knobWidth = 91;
                    knobHeight = 6;
                    ScreenBase.loadItem(knobWidth, knobHeight);
                    int top = ScreenBase.itemY;
                    // The vertical track is item 6's height minus the heights of the two arrows,
                    // one at each end.
                    sliderMin = ScreenBase.itemHeight - (arrowHeight << 1);
                    sliderHeight = top + arrowHeight;
                    sliderMax = startY;
                    sliderValue = viewFinalY;
                    knobX = startY;
                    sliderStep = 1;
                    sliderChanged = true;
                    updateSliderLayout();
                }
                ScreenBase.setVisible(91, 3, checked);
                ScreenBase.setVisible(91, 8, checked);
                needsLayout = true;
                ScreenBase.setItemX(91, 10, bonusX);
                ScreenBase.setItemY(91, 10, bonusY);
                return;
            }
            case 1:
                // Resets the shared slider position so the next screen that uses it starts from
                // zero.
                resetItems(false);
                knobX = 0;
                knobWidth = 0;
                break;
            case 2:
                switch (getPressedValue(91)) {
                    case 5:
                        queueEffect(0);
                        resetAndQueue(true, true);
                        break;
                    default:
                        break;
                }
                if (checked) {
                    // A drag applies only when no other pointer is active and the pointer is
                    // inside item 9. The vertical pointer delta shifts knobX, which is
                    // clamped to the range. For example, a value of 0 with the pointer moving from
                    // 15 to 5 becomes -10.
                    if (!isAnyPointerActive()) {
                        ScreenBase.loadItem(91, 9);
                        if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX,
                                ScreenBase.itemY - ScreenBase.offsetY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                            // drag the text by the pointer movement
                            if (!ScreenBase.isPointerIdle()) {
                                knobX += ScreenBase.pointerY - ScreenBase.lastPointerY;
                                knobX = ScreenBase.clamp(sliderMax, sliderValue, knobX);
                            }
                            updateSliderLayout();
                        }
                    }
                    // The slider is updated every frame while scrolling is on, whether or not a
                    // drag happened.
                    updateSlider();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds eight save-slot entries from the names. It counts names that are not null, a single
     * space or empty. With exactly one such name, it moves it to entry 0 and clears the rest; for
     * example {null, "A", " "} becomes {"A", null, null}.
     */
    private static final void buildMenuItems() {
        String[] shownNames = new String[captions.length];
        menuCount = 0;
        for (int i = 0; i < captions.length; i++) {
            shownNames[i] = captions[i];
            if (captions[i] != null && !captions[i].equals(" ") && !"".equals(captions[i])) {
                menuCount++;
            }
        }
        // with a single name, move it to the first entry and clear the rest
        if (menuCount == 1) {
            for (int i = 0; i < captions.length; i++) {
                if (captions[i] != null && !captions[i].equals(" ") && !"".equals(captions[i])) {
                    shownNames[0] = captions[i];
                    if (i != 0) {
                        shownNames[i] = null;
                    }
                } else if (i != 0) {
                    shownNames[i] = null;
                }
            }
        }
        columnWidths = new int[8];
        columnXs = new int[8];
        columnIds = new int[8];
        hints = new String[8];
        entryIds = new int[8];
        notes = new String[8];
        for (int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] = i;
            // A slot with bit i of flag 271 set shows string 2625 when filled and 2552 when not.
            // Other slots show name 1 for slots 0 to 2 when more than one name exists, and name 0
            // otherwise. The hint follows the same rule, with string 2672 before the name.
            hints[i] = testFlag(271, i)
                    ? isSlotFilled(i) ? ScreenBase.getString(2625) : ScreenBase.getString(2552)
                    : menuCount != 1 && i <= 2 ? shownNames[1] : shownNames[0];
            // Text ids run from 2570 for slot 0 to 2577 for slot 7.
            entryIds[i] = i + 2570;
            notes[i] = testFlag(271, i) ? ScreenBase.getString(2554)
                    : new StringBuffer().append(ScreenBase.getString(2672))
                            .append(menuCount != 1 && i <= 2 ? shownNames[1] : shownNames[0]).toString();
        }
        ScreenBase.openList(menuId, 0, 43, -1, 6, false);
        // slotAmounts and slotFlags refer to the same arrays as columnXs and columnIds, which start
        // as zeros.
        slotFlags = columnIds;
        slotAmounts = columnXs;
        ScreenBase.setIntColumn(4, 5, slotAmounts);
        ScreenBase.setIntColumn(4, 7, slotFlags);
        ScreenBase.setIntColumn(7, 2, entryIds);
        ScreenBase.setIntColumn(2, 0, columnWidths);
        ScreenBase.setTextColumn(3, 6, hints);
        ScreenBase.setTextColumn(5, 6, notes);
        startScroll(menuScroll, false, fontSize);
        // Zeroing the current slot's icon writes into the same array that was passed to
        // setIntArray above.
        if (isSlotFilled(menuScroll)) {
            slotAmounts[menuScroll] = 0;
        }
    }

    /**
     * True when either the primary or the secondary selection flag is set. Many actions above use
     * it to decide effects and results.
     */
    private static boolean hasSelection() {
        return fastMode || buttonDown;
    }

    /**
     * Gives the same result as hasSelection.
     */
    private static boolean isSelectionActive() {
        return hasSelection();
    }

	// ---- Shop lists and selections ----
	/**
	 * Runs two menu screens through step-numbered phase methods: runStep builds, tears down, updates
	 * and idles a purchase/slot list whose rows come from two catalog entries, and stepPhase does the
	 * same for a sectioned shop whose five item groups are switched by beginSection and shown through
	 * showGridPage. Both share static state: the ScreenBase list selection (selected, activated,
	 * hovered, selectPressed), per-row mark arrays bound to the list as columns, and slider fields
	 * recomputed after each scroll. Purchases move through menuSelection, which advanceState re-reads
	 * from ScreenBase and dispatches on, and owned slots land in boardBytes and flag sets followed by
	 * markDirty. Phase 0 must run before phase 2, which writes into arrays phase 0 allocates; phase 1
	 * releases them.
	 */

    /**
     * Phase dispatcher for the purchase/slot menu: 0 builds the screen, 1 drops its arrays, 2
     * handles one frame of input and purchase polling, 3 does nothing.
     */
    private static void runStep(int step) {
        switch (step) {
            case 0:
                {
                    pendingRedraw = true;
                    // setupLabels may advance the purchase and refills labels; everything below in
                    // this case reads labels.
                    setupLabels();
                    resetItems(false);
                    initItemState(76, 4);
                    initItemState(46, 4);
                    initItemState(menuId, 4);
                    int menu;
                    menuId = menu = menuId;
                    ScreenBase.setTextId(46, 4, menu == 47 ? 2501 : 2569);
                    ScreenBase.resetLayout();
                    // For menu 47 every non-blank label becomes one row; any other menu gets the
                    // slider list instead.
                    if (menu == 47) {
                        ScreenBase.setItemValue(43, 2, 18);
                        if (hasSelection()) {
                            String[] names = new String[labels.length];
                            // A label counts when it is neither null, a single space nor empty;
                            // since setupLabels fills only two of four slots, menuCount is at
                            // most 2.
                            menuCount = 0;
                            for (int index = 0; index < labels.length; index++) {
                                names[index] = labels[index];
                                if (labels[index] != null && !" ".equals(labels[index]) && !"".equals(labels[index])) {
                                    menuCount++;
                                }
                            }
                            rowKinds = new int[menuCount];
                            rowSizes = new int[menuCount];
                            rowOffsets = new int[menuCount];
                            pathLength = new int[menuCount];
                            cellValues = new int[menuCount];
                            tooltips = new String[menuCount];
                            captions = new String[menuCount];
                            for (int index = 0; index < labels.length; index++) {
                                if (labels[index] != null) {
                                    if (!labels[index].equals(" ")) {
                                        if (!"".equals(labels[index])) {
                                            // With exactly one entry every column writes row 0
                                            // whatever label index it came from; otherwise rows
                                            // sit at the label's own index. Example: labels[0]
                                            // blank and labels[1] set give menuCount 1, and row 0
                                            // gets pathLength 2, cellValues 2058 and the 650000
                                            // tooltip.
                                            pathLength[menuCount == 1 ? 0 : index] = index + 1;
                                            cellValues[menuCount == 1 ? 0 : index] = index + 2057;
                                            // Label index 0 gets the 250000 amount, every other
                                            // index 650000, both formatted with the 10000 limit.
                                            tooltips[menuCount == 1 ? 0 : index] = index == 0 ? formatNumberLimited(250000, false, 10000) : formatNumberLimited(650000, false, 10000);
                                            if (menuCount == 1) {
                                                // The names column is compacted for a single entry:
                                                // its label moves to names[0] and names[1] is
                                                // cleared so only one name row is shown.
                                                names[0] = labels[index];
                                                labels[!" ".equals(labels[0]) && !"".equals(labels[0]) ? 1 : 0] = null;
                                                names[1] = null;
                                                captions[0] = new StringBuffer().append(ScreenBase.getString(2672)).append(menuCount != 1 && index <= 2 ? names[1] : names[0]).toString();
                                            } else {
                                                captions[index] = new StringBuffer().append(ScreenBase.getString(2672)).append(names[index]).toString();
                                            }
                                        }
                                    }
                                }
                            }
                            // The list is opened after all arrays exist so the column calls below
                            // bind to it.
                            ScreenBase.openList(menuId, menuCount == 1 ? 1 : 0, 44, -1, 6, false);
                            // Marks written in phase 2 through slotFlags and slotAmounts land
                            // directly in the bound rowSizes and rowKinds columns.
                            slotFlags = rowSizes;
                            slotAmounts = rowKinds;
                            ScreenBase.setIntColumn(4, 5, slotAmounts);
                            ScreenBase.setIntColumn(4, 7, slotFlags);
                            ScreenBase.setIntColumn(5, 5, rowOffsets);
                            ScreenBase.setIntColumn(7, 2, cellValues);
                            ScreenBase.setIntColumn(2, 0, pathLength);
                            ScreenBase.setTextColumn(5, 6, captions);
                            ScreenBase.setTextColumn(3, 6, names);
                            ScreenBase.setTextColumn(8, 6, tooltips);
                        }
                    } else if (hasSelection()) {
                        buildMenuItems();
                        // The slider is anchored on item 48/3; geometry comes from half the width
                        // of sprite frame 78. Example: width 40 gives halfWidth 20, sliderMin = itemY
                        // - 40 and sliderHeight = itemX + 20.
                        int halfWidth = spriteSheets[8].getFrameWidth(78) / 2;
                        knobWidth = 48;
                        knobHeight = 3;
                        ScreenBase.loadItem(knobWidth, knobHeight);
                        sliderMin = ScreenBase.itemY - (halfWidth << 1);
                        sliderHeight = ScreenBase.itemX + halfWidth;
                        sliderMax = 0;
                        // The slider starts from the list's current scroll, with sliderValue and knobX
                        // holding negated ScreenBase values before updateSliderLayout recomputes
                        // positions.
                        sliderValue = -ScreenBase.scrollHeight;
                        knobX = -ScreenBase.scrollPos;
                        sliderStep = 1;
                        sliderChanged = false;
                        updateSliderLayout();
                    }
                    int isState2 = menuSelection == 2 ? 1 : 0;
                    int isState8;
                    if (menuSelection != 8) {
                        isState8 = 0;
                    } else {
                        isState8 = 1;
                    }
                    // showPurchase is 1 exactly when menuSelection is 2 or 8; items 46/5 and 46/7
                    // need that plus a selection, while the other three need only a selection.
                    int showPurchase = isState2 | isState8;
                    ScreenBase.setEnabled(46, 5, showPurchase != 0 && hasSelection());
                    ScreenBase.setEnabled(46, 7, showPurchase != 0 && hasSelection());
                    ScreenBase.setEnabled(46, 6, hasSelection());
                    ScreenBase.setEnabled(48, 2, hasSelection());
                    ScreenBase.setEnabled(48, 1, hasSelection());
                    return;
                }
            case 1:
                // Every string array is null-checked before clearStrings, so this teardown also
                // works when phase 0 built nothing for menu 47.
                rowKinds = null;
                rowSizes = null;
                rowOffsets = null;
                pathLength = null;
                cellValues = null;
                if (tooltips != null) {
                    clearStrings(tooltips);
                }
                if (captions != null) {
                    clearStrings(captions);
                }
                tooltips = null;
                captions = null;
                columnWidths = null;
                columnXs = null;
                columnIds = null;
                if (hints != null) {
                    clearStrings(hints);
                }
                if (notes != null) {
                    clearStrings(notes);
                }
                notes = null;
                hints = null;
                entryIds = null;
                return;
            case 2:
                // Redrawn every frame, as the coin shop is: row marks and the dialogs that a
                // purchase opens are painted only when the flag is set.
                pendingRedraw = true;
                if (hasSelection()) {
                    if (menuId == 47) {
                        // Menu 47 only handles input; other menus sync the slider both ways: input
                        // that moved scrollPos moves the slider, and a slider drag writes back
                        // into scrollPos, with fontSize tracking the result.
                        handleInput(1);
                    } else {
                        if (handleInput(2)) {
                            knobX = -ScreenBase.scrollPos;
                            updateSliderLayout();
                            fontSize = ScreenBase.scrollPos;
                        }
                        if (updateSlider()) {
                            fontSize = ScreenBase.scrollPos = -knobX;
                        }
                    }
                }
                // refreshNeeded restarts the purchase flow through resetSelection before the
                // status is polled.
                if (refreshNeeded) {
                    resetSelection();
                }
                // States 9 and 1 are polled every frame; leaving state 1 sets pendingRefresh so
                // advanceState runs once further down.
                if (menuSelection == 9) {
                    menuSelection = ScreenBase.purchaseStatus();
                }
                if (menuSelection == 1) {
                    menuSelection = ScreenBase.purchaseStatus();
                    if (menuSelection != 1) {
                        pendingRefresh = true;
                    }
                }
                if (hasSelection()) {
                    block: {
                        if (ScreenBase.selectPressed) {
                            // A press marks only the selected row because the whole block is
                            // cleared first; in menu 48 a filled slot gets 0 so it never shows as
                            // chosen.
                            fillIntBlock(slotAmounts);
                            if (menuId == 48) {
                                if (isSlotFilled(ScreenBase.selected)) {
                                    slotAmounts[ScreenBase.selected] = 0;
                                } else {
                                    slotAmounts[ScreenBase.selected] = 1;
                                }
                            } else {
                                slotAmounts[ScreenBase.selected] = 1;
                            }
                            // rowOffsets exists only after the menu-47 build, so this second column
                            // is marked only there.
                            if (rowOffsets != null) {
                                fillIntBlock(rowOffsets);
                                rowOffsets[ScreenBase.selected] = 1;
                            }
                            // A press on the already activated row confirms it; a press on any
                            // other row just plays effect 1.
                            if (ScreenBase.selectPressed && ScreenBase.selected == ScreenBase.activated) {
                                switch (menuId) {
                                    case 47 -> {}
                                    case 48 -> {
                                        // Filled slots are ignored; slots with flag 271 are taken
                                        // at once with selectSlot; otherwise a text panel opens
                                        // only in states 1, 2 and 8, using text 2627 for state 1
                                        // and 2621 for the others.
                                        if (isSlotFilled(ScreenBase.selected)) {
                                            break block;
                                        }
                                        if (testFlag(271, ScreenBase.selected)) {
                                            queueEffect(1);
                                            selectSlot(ScreenBase.selected);
                                            menuScroll = ScreenBase.selected;
                                        } else {
                                            if (menuSelection != 1 && menuSelection != 2 && menuSelection != 8) {
                                                break block;
                                            }
                                            queueEffect(1);
                                            menuScroll = ScreenBase.selected;
                                            showTextPanel(menuSelection == 1 ? ScreenBase.getString(2627) : ScreenBase.getString(2621), false, 0, true, false);
                                        }
                                        break block;
                                    }
                                    default -> {
                                        break block;
                                    }
                                }
                                // Reached only for menu 47, since every other menu leaves the
                                // block. Outside states 1, 2 and 8 the choice is recorded by
                                // prepareChoice and the purchase advanced with a forced status
                                // read; in those states the same text panel as menu 48 opens
                                // instead.
                                if (menuSelection != 1 && menuSelection != 2 && menuSelection != 8) {
                                    queueEffect(1);
                                    menuScroll = ScreenBase.selected;
                                    prepareChoice();
                                    advanceState(true);
                                } else {
                                    queueEffect(1);
                                    menuScroll = ScreenBase.selected;
                                    showTextPanel(menuSelection == 1 ? ScreenBase.getString(2627) : ScreenBase.getString(2621), false, 0, true, false);
                                }
                            } else {
                                queueEffect(1);
                            }
                        } else {
                            // Without a press, hover marks are rebuilt so only a hovered row that
                            // is also the selected row is marked.
                            fillIntBlock(slotFlags);
                            if (ScreenBase.hovered == ScreenBase.selected) {
                                if (ScreenBase.selected != -1) {
                                    slotFlags[ScreenBase.hovered] = 1;
                                }
                            }
                        }
                    }
                    // pendingRefresh is consumed once; the status is re-read before dispatch
                    // except in state 3.
                    if (hasSelection() && pendingRefresh) {
                        pendingRefresh = false;
                        advanceState(menuSelection != 3);
                    }
                }
                // Buttons of item group 46: 3 goes back, 5 and 6 switch to screens 45 and 44, 7
                // builds entry 25.
                switch (getPressedValue(46)) {
                    case 3 -> {
                        if (!backEnabled) {
                            queueEffect(0);
                        }
                        // Back from menu 47 leaves the screen; from any other menu it returns to
                        // menu 47 with selection and menuScroll reset to 0.
                        if (menuId == 47) {
                            resetAndQueue(true, true);
                        } else {
                            ScreenBase.selected = 0;
                            menuScroll = 0;
                            fontSize = 1;
                            menuId = 47;
                            queueScreen(selectedIndex, true, true, false);
                        }
                    }
                    case 5 -> {
                        queueEffect(1);
                        queueScreen(45, true, true, true);
                    }
                    case 6 -> {
                        queueEffect(1);
                        closing = false;
                        queueScreen(44, true, true, true);
                    }
                    case 7 -> {
                        queueEffect(1);
                        buildEntry(25, 13, true);
                    }
                }
                return;
            case 3:
                return;
        }
    }

    /**
     * Advances the purchase when a selection exists and menuSelection is 0 or -1, then rebuilds
     * labels with four slots of which only 0 and 1 are filled, so 2 and 3 stay null and every
     * blank check skips them.
     */
    private static void setupLabels() {
        if (hasSelection() && (menuSelection == 0 | menuSelection == -1)) {
            advanceState(true);
        }
        labels = new String[4];
        labels[0] = ScreenBase.getEntry(2, "Cash");
        labels[1] = ScreenBase.getEntry(3, "Cash");
    }

    /**
     * Restarts the purchase flow in state 1, choosing result text 2065 when no free slot remains
     * and 2608 otherwise, then builds entry 2.
     */
    private static void resetSelection() {
        ScreenBase.resetPurchase();
        pendingRefresh = false;
        menuSelection = 1;
        buttonDown = true;
        refreshNeeded = false;
        currentRow = findFirstFreeSlot() == -1 ? 2065 : 2608;
        buildEntry(2, 13, true);
    }

    /**
     * Records which catalog entry to buy and sets dirty so commitPending starts it once
     * advanceState reaches state 6, 10 or 11. Menu 47 starts the search at the selected row; menu
     * 48 starts at 0 when one entry exists or the slot is above 2, else at 1, and sets flag 273
     * for that slot. A non-blank label must exist at or after the start index for the loop to stop
     * inside labels.
     */
    private static void prepareChoice() {
        ScreenBase.activated = 0;
        int index = 0;
        switch (menuId) {
            case 47 -> {
                index = ScreenBase.selected;
            }
            case 48 -> {
                index = menuCount == 1 || ScreenBase.selected > 2 ? 0 : 1;
                setFlag(273, ScreenBase.selected, true);
                markDirty(false, true);
            }
        }
        while (labels[index] == null || labels[index].equals(" ") || labels[index].equals("")) {
            ++index;
        }
        firstEnabled = index;
        dirty = true;
    }

    // Slots 0..2 are stored at byte 103, the others at byte 173.
    private static boolean isSlotFilled(int slot) {
        // Each range shares one byte, so at most one slot per range counts as filled.
        if (slot <= 2) {
            if (boardBytes[103] == slot + 16) {
                return true;
            }
            return false;
        }
        // Higher slots are stored as 7 - slot + 2572 - 2570, which is 9 - slot, the same value
        // selectSlot writes; slot 3 is filled when byte 173 holds 6.
        if (boardBytes[173] == 7 - slot + 2572 - 2570) {
            return true;
        }
        return false;
    }

    /**
     * Writes the slot with the encodings isSlotFilled checks, so the new slot replaces any earlier
     * one in its range. Low slots also refresh stats and the selection; high slots copy the stored
     * byte into pulseTimer unless transitionActive is set. Either way message 2607 is shown with string
     * id slot + 2570.
     */
    private static void selectSlot(int slot) {
        if (slot <= 2) {
            boardBytes[103] = (byte) (slot + 16);
            flushSaveData();
            markDirty(true, false);
            updateSelected();
        } else {
            boardBytes[173] = (byte) (7 - slot + 2572 - 2570);
            markDirty(false, true);
            if (!transitionActive) {
                pulseTimer = boardBytes[173];
            }
        }
        showMessageWithFlags(getStringFormatted2(2607, slot + 2570), 0, true, true);
    }

    /**
     * With force, the status is re-read except in states 7 and 2, which are dispatched from the
     * stored value. States 1 and 9 build entry 2, 3 and 8 build entry 21, 6 and 10 run
     * commitPending, 7 confirms the purchase and builds entry 4, and 2 and 12 set flag 214 bit 0
     * unless currentCode is "http_2d"; 4 and 5 do nothing.
     */
    private static final void advanceState(boolean force) {
        if (force) {
            if ((menuSelection != 7 ? (true) : false) & (menuSelection != 2 ? (true) : false)) {
                menuSelection = ScreenBase.purchaseStatus();
            }
        }
        switch (menuSelection) {
            case 0 -> {
                try {
                    ScreenBase.submit(optionNames[currentLevel]);
                } catch (Exception ignored) {
                    // a failed request leaves the state to be re-read below
                }
                menuSelection = ScreenBase.purchaseStatus();
                return;
            }
            case 1 -> {
                buildEntry(2, 13, true);
                return;
            }
            case 2 -> {
                if (!"http_2d".equals(currentCode())) {
                    setFlag(214, 0, true);
                    markDirty(true, false);
                }
                buildEntry(3, 13, true);
                return;
            }
            case 3 -> {
                buildEntry(21, 13, true);
                // Unlike state 0, this submit is not wrapped, so an exception from it propagates
                // to the caller.
                ScreenBase.submit(optionNames[currentLevel]);
                return;
            }
            case 4 -> {
                return;
            }
            case 5 -> {
                return;
            }
            case 6 -> {
                commitPending();
                return;
            }
            case 7 -> {
                queueEffect(1);
                confirmChoice();
                buildEntry(4, 13, true);
                return;
            }
            case 8 -> {
                buildEntry(21, 13, true);
                return;
            }
            case 9 -> {
                buildEntry(2, 13, true);
                return;
            }
            case 10 -> {
                commitPending();
                return;
            }
            case 11 -> {
                // In state 11 an "http_2d" entry commits the pending choice; any other code
                // re-reads the status and builds entry 2.
                if (!"http_2d".equals(currentCode())) {
                    menuSelection = ScreenBase.purchaseStatus();
                    buildEntry(2, 13, true);
                    return;
                }
                commitPending();
                return;
            }
            case 12 -> {
                if (!"http_2d".equals(currentCode())) {
                    setFlag(214, 0, true);
                    markDirty(true, false);
                }
                return;
            }
        }
    }

    /**
     * Scans entries 2 and 3 and keeps the name of the last non-blank one, so entry 3 wins when
     * both are set; a missing, null or empty name becomes a single space.
     */
    private static String currentLabel() {
        String label = " ";
        String[] names = new String[2];
        names[0] = ScreenBase.getEntry(2, "Cash");
        names[1] = ScreenBase.getEntry(3, "Cash");
        for (int index = 0; index < names.length; ++index) {
            if (names[index] != null && !" ".equals(names[index]) && !"".equals(names[index])) {
                label = ScreenBase.getEntryName(index + 2);
            }
        }
        if (label == null || "".equals(label)) {
            label = " ";
        }
        return label;
    }

    /**
     * Same scan as currentLabel but returns the entry type, defaulting to the empty string;
     * advanceState compares it with "http_2d".
     */
    private static String currentCode() {
        String code = "";
        String[] names = new String[2];
        names[0] = ScreenBase.getEntry(2, "Cash");
        names[1] = ScreenBase.getEntry(3, "Cash");
        for (int index = 0; index < names.length; ++index) {
            if (names[index] != null && !" ".equals(names[index]) && !"".equals(names[index])) {
                code = ScreenBase.getEntryType(index + 2);
            }
        }
        return code;
    }

    /**
     * Runs at most once per prepareChoice because dirty is cleared; firstEnabled 1 starts entry 3,
     * and the forced advanceState then re-reads the status.
     */
    private static void commitPending() {
        if (dirty) {
            ScreenBase.startPurchase(2 + firstEnabled);
            dirty = false;
            advanceState(true);
        }
    }

    /**
     * With no free slot left, the bought pack is paid as score from payoutLimits, for example pack
     * 2 adds payoutLimits[1]; otherwise the first free slot is flagged 271, cleared from 273 and
     * selected. Both paths submit and set state 6, so the next advanceState call runs
     * commitPending.
     */
    private static void confirmChoice() {
        if (findFirstFreeSlot() == -1) {
            menuOffset = ScreenBase.purchasedPack();
            currentRow = 2065;
            addScore(payoutLimits[ScreenBase.purchasedPack() - 1], false);
        } else {
            int slot = menuOffset = findFirstFreeSlot();
            setFlag(271, slot, true);
            setFlag(273, slot, false);
            markDirty(false, true);
            selectSlot(menuOffset);
            currentRow = 2608;
        }
        ScreenBase.submit(optionNames[currentLevel]);
        menuSelection = 6;
    }

    /**
     * Phase dispatcher for the sectioned shop, numbered like runStep: 0 builds, 1 releases, 2
     * handles a frame, 3 idles.
     */
    private static void stepPhase(int step) {
        switch (step) {
            case 0 -> {
                // Each group gets parallel arrays of marks, hover flags, icons, labels formatted
                // from its prices, and text ids from consecutive ranges; the price arrays must be
                // filled before this phase. Example: page row 3 gets text 2507 and icon 41.
                pageIds = new int[14];
                pageFlags = new int[14];
                pageKeys = new int[14];
                pageLabels = new String[14];
                pageCodes = new int[14];
                for (int index = 0; index < 14; ++index) {
                    pageCodes[index] = index + 2504;
                    pageKeys[index] = index + 38;
                    pageLabels[index] = formatNumber(costs[index], true);
                }
                itemRows = new int[8];
                itemKinds = new int[8];
                itemIds = new int[8];
                itemLabels = new String[8];
                itemCodes = new int[8];
                for (int index = 0; index < 8; ++index) {
                    itemIds[index] = index + 8;
                    itemCodes[index] = index + 2172;
                    itemLabels[index] = formatNumber(itemCosts[index], true);
                }
                cardOffsets = new int[8];
                gridKinds = new int[8];
                gridIds = new int[8];
                gridLabels = new String[8];
                gridKeys = new int[8];
                for (int index = 0; index < 8; ++index) {
                    gridIds[index] = index;
                    gridKeys[index] = index + 2164;
                    gridLabels[index] = formatNumber(baseValues[index], true);
                }
                bonusRows = new int[8];
                bonusIds = new int[8];
                bonusLabels = new String[8];
                bonusCodes = new int[8];
                bonusKinds = new int[8];
                for (int index = 0; index < 8; ++index) {
                    bonusIds[index] = index + 16;
                    bonusCodes[index] = index + 2180;
                    bonusLabels[index] = formatNumber(bonusSources[index], true);
                }
                tabIds = new int[16];
                tabFlags = new int[16];
                tabKeys = new int[16];
                tabLabels = new String[16];
                tabCodes = new int[16];
                for (int index = 0; index < 16; ++index) {
                    tabKeys[index] = index;
                    tabCodes[index] = index + 2188;
                    tabLabels[index] = formatNumber(costValues[index], true);
                }
                resetItems(false);
                initItemState(76, 4);
                initItemState(42, 4);
                // Reopens the last section, and the selection is clamped to 0 because
                // refreshSelection uses it as an array index.
                beginSection(listCount);
                if (ScreenBase.selected < 0) {
                    ScreenBase.selected = 0;
                }
                refreshSelection();
                pendingRedraw = true;
                return;
            }
            case 1 -> {
                // Price arrays are kept for the next build; only derived arrays are released, with
                // label arrays cleared before being nulled.
                tabIds = null;
                tabFlags = null;
                tabKeys = null;
                tabCodes = null;
                bonusRows = null;
                bonusKinds = null;
                bonusIds = null;
                bonusCodes = null;
                cardOffsets = null;
                gridKinds = null;
                gridIds = null;
                gridKeys = null;
                itemRows = null;
                itemKinds = null;
                itemIds = null;
                itemCodes = null;
                pageIds = null;
                pageFlags = null;
                pageKeys = null;
                pageCodes = null;
                clearStrings(pageLabels);
                clearStrings(gridLabels);
                clearStrings(itemLabels);
                clearStrings(bonusLabels);
                clearStrings(tabLabels);
                pageLabels = null;
                gridLabels = null;
                itemLabels = null;
                bonusLabels = null;
                tabLabels = null;
            }
            case 2 -> {
                pendingRedraw = true;
                // Clicks on menu 42: item 13 leaves the shop, 17 is ignored, and any other item is
                // taken as a section number and opened with selection and scroll reset. Clearing
                // initialized skips the owned-row effect 25 on the first press after the switch.
                if (commandType == 42 && dragMoved) {
                    switch (commandValue) {
                        case 13 -> {
                            if (!backEnabled) {
                                queueEffect(0);
                            }
                            resetAndQueue(true, true);
                            listScroll = 0;
                            ScreenBase.selected = 0;
                            lastRow = 1;
                        }
                        case 17 -> {
                        }
                        default -> {
                            initialized = false;
                            listScroll = 0;
                            lastRow = 1;
                            queueEffect(9);
                            beginSection(commandValue);
                            ScreenBase.resetScroll();
                        }
                    }
                }
                // Selection runs every frame, then the slider syncs as in runStep, with lastRow
                // keeping the scroll so showGridPage can restore it.
                refreshSelection();
                if (handleInput(2)) {
                    knobX = -ScreenBase.scrollPos;
                    updateSliderLayout();
                    lastRow = ScreenBase.scrollPos;
                }
                if (updateSlider()) {
                    lastRow = ScreenBase.scrollPos = -knobX;
                    return;
                }
            }
            case 3 -> {
                return;
            }
        }
    }

    /**
     * Each of sections 3 to 7 picks its flag id, the value for item 43/2 and its array set;
     * section 6 alone uses listOffset 1, so row n tests flag bit n + 1. All tabs 3 to 7 are dimmed
     * first so only the chosen one ends highlighted; another number keeps the previous active
     * arrays but still lays out the slider.
     */
    private static final void beginSection(int section) {
        listOffset = 0;
        listCount = section;
        switch (section) {
            case 3 -> {
                listFirst = 168;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(cardOffsets, gridKinds, gridKeys, gridIds, gridLabels, baseValues, listFirst);
            }
            case 4 -> {
                listFirst = 169;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(itemRows, itemKinds, itemCodes, itemIds, itemLabels, itemCosts, listFirst);
            }
            case 5 -> {
                listFirst = 170;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(bonusRows, bonusKinds, bonusCodes, bonusIds, bonusLabels, bonusSources, listFirst);
            }
            case 6 -> {
                listOffset = 1;
                listFirst = 171;
                ScreenBase.setItemValue(43, 2, 10);
                showGridPage(pageIds, pageFlags, pageCodes, pageKeys, pageLabels, costs, listFirst);
            }
            case 7 -> {
                listFirst = 174;
                ScreenBase.setItemValue(43, 2, 20);
                showGridPage(tabIds, tabFlags, tabCodes, tabKeys, tabLabels, costValues, listFirst);
            }
        }
        for (int k = 3; k <= 7; ++k) {
            ScreenBase.setSelected(42, k, false);
            ScreenBase.setEnabled(42, k, true);
        }
        ScreenBase.setSelected(42, section, true);
        ScreenBase.setEnabled(42, section, false);
        // Same slider geometry as runStep, anchored on item 42/16.
        int halfWidth = spriteSheets[8].getFrameWidth(78) / 2;
        knobWidth = 42;
        knobHeight = 16;
        ScreenBase.loadItem(knobWidth, knobHeight);
        sliderMin = ScreenBase.itemY - (halfWidth << 1);
        sliderHeight = ScreenBase.itemX + halfWidth;
        sliderMax = 0;
        sliderValue = -ScreenBase.scrollHeight;
        knobX = -ScreenBase.scrollPos;
        sliderStep = 1;
        sliderChanged = false;
        updateSliderLayout();
    }

    /**
     * Makes the given arrays the active set that refreshSelection and markUnavailable write, then
     * opens list 42 and binds only non-null columns. Owned rows are relabelled before binding
     * except in section 7, whose rows are counters rather than flags. The scroll restarts at
     * listScroll, clamped at 0, with lastRow.
     */
    private static final void showGridPage(int[] marks, int[] hover, int[] textIds, int[] icons, String[] names, int[] prices, int flagId) {
        ScreenBase.resetLayout();
        flagTable = marks;
        hitTable = textIds;
        priceLabels = names;
        positionTable = icons;
        priceTable = prices;
        awardTable = hover;
        if (flagId >= 0) {
            if (listCount != 7) {
                markUnavailable(flagId, priceLabels.length);
            }
        }
        ScreenBase.openList(42, 15, 43, -1, 6, false);
        ScreenBase.setTextId(43, 5, 2090);
        if (marks != null) {
            ScreenBase.setIntColumn(4, 5, marks);
        }
        if (hover != null) {
            ScreenBase.setIntColumn(4, 7, hover);
        }
        if (textIds != null) {
            ScreenBase.setIntColumn(7, 2, textIds);
        }
        if (icons != null) {
            ScreenBase.setIntColumn(2, 0, icons);
        }
        if (names != null) {
            ScreenBase.setTextColumn(3, 6, names);
        }
        startScroll(listScroll >= 0 ? listScroll : 0, false, lastRow);
    }

    private static final void markUnavailable(int kind, int count) {
        // Each row whose flag bit (index + listOffset) is set gets text 2212 and loses its mark,
        // so an owned row never shows as chosen; the active arrays must already be set.
        for (int index = 0; index < count; ++index) {
            if (testFlag(kind, index + listOffset)) {
                priceLabels[index] = ScreenBase.getString(2212);
                flagTable[index] = 0;
            }
        }
    }

    /**
     * Needs flagTable and priceTable set and ScreenBase.selected inside them, because both are
     * indexed without bounds checks.
     */
    private static final void refreshSelection() {
        listScroll = ScreenBase.selected;
        if (ScreenBase.selectPressed) {
            if (initialized) {
                if (testFlag(listFirst, listScroll + listOffset)) {
                    queueEffect(25);
                }
            } else {
                initialized = true;
            }
            fillIntBlock(flagTable);
            flagTable[listScroll] = 1;
            if (listFirst >= 0) {
                if (listCount != 7) {
                    markUnavailable(listFirst, priceLabels.length);
                }
            }
            pendingRedraw = true;
        } else if (awardTable != null) {
            fillIntBlock(awardTable);
            if (ScreenBase.hovered == ScreenBase.selected) {
                if (ScreenBase.selected != -1) {
                    awardTable[ScreenBase.hovered] = 1;
                }
            }
        }
        // In sections 3 to 6 an owned row stops here, so it can be marked but never bought;
        // section 7 has no such check, so its rows can be bought repeatedly.
        switch (listCount) {
            case 3 -> {
                if (testFlag(168, listScroll)) {
                    return;
                }
                break;
            }
            case 4 -> {
                if (testFlag(169, listScroll)) {
                    return;
                }
                break;
            }
            case 5 -> {
                if (testFlag(170, listScroll)) {
                    return;
                }
                break;
            }
            case 6 -> {
                if (testFlag(171, listScroll + listOffset)) {
                    return;
                }
                break;
            }
        }
        // lastHover keeps the activated row, or 0 when none, and is compared with selected below
        // for effect 9.
        if (ScreenBase.activated != -1) {
            lastHover = ScreenBase.activated;
        } else {
            lastHover = 0;
        }
        if (ScreenBase.selectPressed) {
            if (ScreenBase.selected == ScreenBase.activated) {
                // When the price exceeds readInt(218) nothing is bought: effect 25 plays,
                // touchY keeps the price and entry 13 opens. Example: price 500 with 300
                // available.
                if (priceTable[listScroll] > readInt(218)) {
                    queueEffect(25);
                    touchY = priceTable[listScroll];
                    buildEntry(13, 13, true);
                    return;
                }
                if (initialized) {
                    queueEffect(1);
                }
                if (listFirst >= 0) {
                    switch (listCount) {
                        // Sections 3 to 6 set the ownership flag; section 6 also writes selected +
                        // 1 into byte 103, the byte isSlotFilled reads for slots 0..2. Section 7
                        // instead increments a 16-bit counter at listFirst + 2 * selected, so row
                        // 2 updates offset 178.
                        default -> {
                            setFlag(listFirst, ScreenBase.selected + listOffset, true);
                            if (listCount == 6) {
                                int page = ScreenBase.selected + 1;
                                boardBytes[103] = (byte) page;
                                flushSaveData();
                                markDirty(false, true);
                                updateSelected();
                            }
                        }
                        case 7 -> {
                            short value = (short) readUnsignedShort(listFirst + (ScreenBase.selected << 1));
                            putShort(listFirst + (ScreenBase.selected << 1), value + 1);
                        }
                    }
                    // The price is deducted through a negative score; indexing by selected matches
                    // listScroll, which was copied from it at the start.
                    addScore(-priceTable[ScreenBase.selected], false);
                }
                initialized = false;
                markDirty(true, false);
                // Marks are redrawn right after buying so the bought row already shows text 2212
                // this frame.
                fillIntBlock(flagTable);
                flagTable[listScroll] = 1;
                if (listFirst >= 0) {
                    if (listCount != 7) {
                        markUnavailable(listFirst, priceLabels.length);
                    }
                }
            } else if (ScreenBase.selected != lastHover && initialized) {
                queueEffect(9);
            }
        }
    }

    /**
     * heldSymbols must already be allocated; every slot is reset to -1, which syncFlags shows as
     * "-".
     */
    private static void clearFlags() {
        heldCount = 0;
        for (int index = 0; index < 5; ++index) {
            heldSymbols[index] = -1;
        }
    }

    /**
     * Slot n goes to text n + 10 of item group 54, so the five slots fill texts 10 to 14.
     */
    private static void syncFlags() {
        for (int index = 0; index < 5; ++index) {
            ScreenBase.setText(54, index + 10, heldSymbols[index] >= 0 ? String.valueOf(heldSymbols[index]) : "-");
        }
    }

	// ---- Prize wheel, store input, dates and save-data cells ----
	/*
	 * Runs a card-and-reel game screen with four handlers: a code-entry menu, a list of owned slot
	 * items, a weighted prize wheel and a store panel. Each handler takes a phase number: 0 builds the
	 * items, 1 releases or pauses, and 2 runs once per frame, consuming the pending command
	 * (commandType and commandValue) raised by the base screen. Every piece of state is a static
	 * field, so each phase-2 call continues from where the last frame stopped, using baseOffset as the
	 * elapsed time. Balance, flags and counters live in a persistent store reached through readInt,
	 * testFlag and setFlag at fixed offsets, and boardBytes holds a separate block of per-board bytes.
	 */

    /**
     * Phase 0 builds panel 54. Phase 2 finishes pending refreshes, polls the connection while its
     * state is 1, and then applies a code-pad command. Commands 15 to 24 push digits 0 to 9 (at
     * most five), 25 clears, 26 removes the last digit, and 28 submits the code once exactly five
     * digits are held.
     */
    private static void handleMenuInput(int action) {
        switch (action) {
            case 0:
                resetItems(false);
                syncFlags();
                initItemState(54, 4);
                needsLayout = true;
                return;
            case 2:
                if (pendingRefresh) { advanceState(true); pendingRefresh = false; }
                if (refreshNeeded) { resetSelection(); }
                if (menuSelection == 1) {
                    // Polling happens only while the state is 1. Any other result ends the wait: 8
                    // leads to entry 21, and every other result advances the state.
                    if ((menuSelection = ScreenBase.purchaseStatus()) != 1) {
                        if (menuSelection == 8) { buildEntry(21, 13, true); } else { advanceState(true); }
                    }
                }
                if (commandType == 54 && dragMoved) {
                    switch (commandValue) {
                        case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: {
                            // Maps the command to its digit, so command 18 stores 3. Once five
                            // digits are held, further presses are dropped but still trigger the
                            // sound and syncFlags.
                            queueEffect(20); int g = commandValue - 15;
                            if (heldCount < 5) heldSymbols[heldCount++] = g; syncFlags(); return;
                        }
                        case 25: queueEffect(20); clearFlags(); syncFlags(); return;
                        case 26: queueEffect(20);
                            // Writes -1 into the freed slot so the removed digit no longer counts
                            // as held.
                            if (heldCount > 0) heldSymbols[--heldCount] = -1; syncFlags(); return;
                        case 27: queueEffect(1); buildEntry(25, 13, true); break;
                        case 28:
                            if (heldCount == 5) {
                                markDirty(false, true); resetAndQueue(true, true); flushSaveData();
                                if (hasSelection()) {
                                    // join the entered digits into one number, -1 if any entry is not a digit
                                    int[] slots; int value;
                                    if ((slots = heldSymbols).length != 0) {
                                        int sum = 0;
                                        int pos = 0;
                                        while (true) {
                                            if (pos >= slots.length) { value = sum; break; }
                                            if (slots[pos] > 9) { value = -1; break; }
                                            // Each digit is weighted by a power of ten counted
                                            // from the right, so the held digits 1,2,3,4,5 give
                                            // 10000 + 2000 + 300 + 40 + 5 = 12345. The last digit
                                            // is multiplied by 1 directly instead of calling pow.
                                            sum += slots[pos] * ((slots.length - pos == 1) ? 1 : ScreenBase.pow(10, slots.length - pos - 1));
                                            pos++;
                                        }
                                    } else { value = -1; }
                                    // A number accepted by checkCode commits the choice, clears
                                    // flag 214 slot 0 and the held digits, and opens entry 4. A
                                    // rejected number opens entry 5 and leaves the digits in
                                    // place.
                                    if (ScreenBase.checkCode(value)) {
                                        queueEffect(1); confirmChoice(); setFlag(214, 0, false); clearFlags();
                                        buildEntry(4, 13, flags[(historyDepth - 1) % 5] == 43);
                                    } else { queueEffect(25); buildEntry(5, 13, true); }
                                }
                            } else { queueEffect(25); showMessageWithFlags(ScreenBase.getString(2545), 0, true, true); }
                            return;
                        case 43: queueEffect(0); clearFlags(); buildEntry(3, 13, false); repeatTimer = 43;
                            resetAndQueue(true, true); return;
                    }
                }
                return;
        }
    }

    /**
     * Scans the eight slots of flag group 273 and returns the first one whose flag is set, or -1
     * when none is.
     */
    private static int findFirstFreeSlot() {
        for (int slot = 0; slot < 8; slot++) { if (testFlag(273, slot)) return slot; }
        return -1;
    }

    /**
     * Copies flag groups 168, 169 and 170 into out in that order: slots 0 to 7, then 8 to 15, then
     * 16 to 23. Returns how many were set, so out needs room for 24 entries. A null array returns
     * 0 without reading any flag.
     */
    private static int collectSlotFlags(boolean[] out) {
        if (out == null) return 0;
        int n = 0, count = 0; boolean filled;
        for (int slot = 0; slot < 8; slot++) { if (filled = testFlag(168, slot)) count++; out[n++] = filled; }
        for (int slot = 0; slot < 8; slot++) { if (filled = testFlag(169, slot)) count++; out[n++] = filled; }
        for (int slot = 0; slot < 8; slot++) { if (filled = testFlag(170, slot)) count++; out[n++] = filled; }
        return count;
    }

    /**
     * Phase 0 lists every set slot from collectSlotFlags in panel 88 and shows an empty-state item
     * when none are set. Phase 1 drops the list arrays. Phase 2 handles the back command,
     * scrolling and selection, and opens entry 22 for the chosen slot.
     */
    private static void handleReelInput(int step) {
        switch (step) {
            case 0: {
                resetItems(false);
                initItemState(88, 4);
                boolean[] slotMap;
                int count = collectSlotFlags(slotMap = new boolean[24]);
                ScreenBase.resetLayout();
                noMatchFlag = count == 0;
                ScreenBase.setVisible(88, 5, noMatchFlag);
                ScreenBase.setVisible(88, 6, !noMatchFlag);
                if (!noMatchFlag) {
                    ScreenBase.openList(88, 11, 89, 1, 3, true);
                    // The four column arrays are parallel, one entry per listed row, and are bound
                    // to list columns below. They must be rebuilt whenever count changes.
                    positionTable = new int[count]; hitTable = new int[count];
                    awardTable = new int[count]; flagTable = new int[count];
                    int index = 0;
                    for (int slot = 0; slot < slotMap.length; slot++) {
                        // positionTable keeps the combined slot index (0 to 23) and hitTable
                        // offsets it to a string id. With slots 3 and 10 set, the tables become
                        // [3,10] and [2167,2174].
                        if (slotMap[slot]) { positionTable[index] = slot; hitTable[index] = slot + 2164; index++; }
                    }
                    ScreenBase.setIntColumn(2, 0, positionTable); ScreenBase.setIntColumn(4, 2, hitTable);
                    ScreenBase.setIntColumn(5, 7, awardTable); ScreenBase.setIntColumn(5, 5, flagTable);
                    ScreenBase.loadItem(88, 10);
                    int itemWidth = spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame);
                    knobWidth = 88;
                    knobHeight = 8;
                    sliderChanged = true;
                    ScreenBase.loadItem(knobWidth, knobHeight);
                    // The slider track spans the area minus one item width on each side. For
                    // example, areaWidth 200 and itemWidth 12 give a track 176 wide that starts 12
                    // pixels in.
                    sliderMin = ScreenBase.itemWidth - (itemWidth << 1);
                    sliderHeight = ScreenBase.itemX + itemWidth; sliderMax = 0;
                    // Scroll values are negated here, and again when copied back in phase 2, so
                    // that knobX and sliderValue move in the opposite direction to the list's
                    // scrollOffset.
                    sliderValue = -ScreenBase.scrollHeight; knobX = -ScreenBase.scrollPos; sliderStep = 1;
                    updateSliderLayout();
                }
                // The scroll items appear only when the list exists and has somewhere to scroll.
                boolean showAll = !noMatchFlag && ScreenBase.scrollHeight != 0;
                ScreenBase.setVisible(88, 3, showAll);
                ScreenBase.setVisible(88, 10, showAll);
                ScreenBase.refresh();
                return;
            }
            case 1: resetItem(88); flagTable = null; hitTable = null; awardTable = null; positionTable = null; return;
            case 2:
                if (getPressedValue(88) == 7) { queueEffect(0); resetAndQueue(true, true); return; }
                if (!noMatchFlag) {
                    // Input and the slider are synced both ways: a scroll from input moves the
                    // slider, and a slider drag writes the list scroll.
                    if (handleInput(1)) { knobX = -ScreenBase.scrollPos; updateSliderLayout(); }
                    if (updateSlider()) { ScreenBase.scrollPos = -knobX; }
                    if (ScreenBase.selectPressed) {
                        fillIntBlock(flagTable); flagTable[ScreenBase.selected] = 1; queueEffect(1);
                        // Selecting the same row twice in a row opens entry 22 for that row's
                        // slot. The first selection only marks the row in flagTable.
                        if (ScreenBase.selected == ScreenBase.activated) { reelIndex = positionTable[ScreenBase.selected]; buildEntry(22, 8, true); }
                    } else {
                        fillIntBlock(awardTable);
                        // Only a press on the focused row is marked in awardTable, which keeps the
                        // pressed highlight on a single row.
                        if (ScreenBase.hovered == ScreenBase.selected && ScreenBase.selected != -1) { awardTable[ScreenBase.hovered] = 1; }
                    }
                }
                return;
        }
    }

    /**
     * Indexes 0 to 7 read baseValues, 8 to 15 read itemCosts, and 16 and up read bonusSources,
     * each rebased to 0. Index 18, for example, reads bonusSources[2].
     */
    private static int lookupBaseValue(int index) {
        return (index < 8) ? baseValues[index] : (index < 16) ? itemCosts[index - 8] : bonusSources[index - 8 - 8];
    }

    /**
     * Starts a wheel spin: hides the spin controls, sets a random spin duration and starting row,
     * and picks the stopping row in advance from a cumulative table. The free modes use the
     * current level's row of outcomeTable on a 0–100 roll, mode 3 uses cumulativeWeights on a
     * 0–10000 roll, and mode 2 uses lookupBytes.
     */
    private static void pickRandomOutcome() {
        queueEffect(3); resultChecked = true;
        ScreenBase.setVisible(59, 7, false); ScreenBase.setVisible(59, 8, false); ScreenBase.setVisible(59, 5, false);
        ScreenBase.setVisible(59, 6, false); ScreenBase.setVisible(59, 9, false); ScreenBase.refresh();
        spinBudget = spinStart = ScreenBase.random(3000, 5000);
        currentRow = ScreenBase.random(0, rowCount);
        if (winAmount == 1 || winAmount == 0) {
            int roll = ScreenBase.random(0, 100);
            // Each table entry is an upper bound on the roll, and a row wins when the roll lies
            // above the previous bound and at or below its own. With bounds 10, 40, 100 a roll of
            // 25 selects row 1. A roll above every bound leaves chosenRow as it was.
            if (roll <= outcomeTable[levelIndex - 1][0]) { chosenRow = 0; return; }
            for (int idx = 1; idx < outcomeTable[levelIndex - 1].length; idx++) {
                if (roll > outcomeTable[levelIndex - 1][idx - 1] && roll <= outcomeTable[levelIndex - 1][idx]) { chosenRow = idx; return; }
            }
        } else if (winAmount == 3) {
            int roll = ScreenBase.random(0, 10000);
            if (roll <= cumulativeWeights[0]) { chosenRow = 0; return; }
            for (int idx = 1; idx < cumulativeWeights.length; idx++) {
                if (roll > cumulativeWeights[idx - 1] && roll <= cumulativeWeights[idx]) { chosenRow = idx; return; }
            }
        } else {
            int roll = ScreenBase.random(0, 100);
            if (roll <= lookupBytes[0]) { chosenRow = 0; return; }
            for (int idx = 1; idx < lookupBytes.length; idx++) {
                if (roll > lookupBytes[idx - 1] && roll <= lookupBytes[idx]) { chosenRow = idx; return; }
            }
        }
    }

    /**
     * When a round is still running, every wheel cell is made visible again and the paid stake is
     * added back through addScore. Both steps are skipped if no round is active.
     */
    private static void clearRoundState() {
        if (resultChecked) {
            for (int i = 0; i < rowCount; i++) ScreenBase.setVisible(59, i + 32, true);
            addScore(winTimer, false);
            pauseTimer = 0;
        }
        resultChecked = false;
    }

    /**
     * Modes 2 and 3 cost 500 and 2000. Every other mode is free and returns 0, which the wheel
     * label shows as text instead of a number.
     */
    private static final int getStakeForMode() {
        return (winAmount == 2) ? 500 : (winAmount == 3) ? 2000 : 0;
    }

    /**
     * Phase 0 configures panel 59 for winAmount and fills the wheel cells from activeTable. Phase 1
     * pauses the player during a round. Phase 2 runs the spin, then a blinking pause on the
     * winning cell, then pays the prize. The tables and counters are reset in phase 0 only when no
     * round is active, so returning to the screen mid-round keeps the current spin.
     */
    private static void handleSpinInput(int phase) {
        switch (phase) {
            case 0:
                if (resultChecked) resumePlayer();
                if ((winAmount == 0 || winAmount == 1) && testFlag(156, 0)) setFlag(156, 0, false);
                resetItems(false);
                initItemState(59, 4);
                if (winAmount != 0) initItemState(76, 4);
                ScreenBase.setVisible(76, 7, true);
                if (!resultChecked) {
                    rowCount = 10; wheelAngle = 0; freeAllBubbles();
                    switch (winAmount) {
                        case 3:
                            // Once flag 171 slot 15 is set (the -2 prize), cell 2 of mode 3
                            // becomes a 5000 prize and its frame changes from 25 to 20.
                            modeThreeTable[0][2] = testFlag(171, 15) ? 5000 : -2;
                            modeThreeTable[1][2] = testFlag(171, 15) ? 20 : 25;
                            ScreenBase.setTextId(59, 4, 2417); ScreenBase.setFrame(59, 1, 5); ScreenBase.setFrame(59, 42, 8); ScreenBase.setFrame(59, 0, 6);
                            activeTable = modeThreeTable; break;
                        case 2:
                            ScreenBase.setTextId(59, 4, 2418); ScreenBase.setFrame(59, 1, 4); ScreenBase.setFrame(59, 42, 7); ScreenBase.setFrame(59, 0, 2);
                            activeTable = modeTwoTable; break;
                        case 1: case 0:
                            ScreenBase.setTextId(59, 4, 2089); ScreenBase.setFrame(59, 1, 3); ScreenBase.setFrame(59, 42, 6); ScreenBase.setFrame(59, 0, 5);
                            activeTable = costTable; break;
                    }
                    currentRow = 0; resultChecked = false; wheelSpinning = false;
                }
                for (int index = 0; index < rowCount; index++) {
                    ScreenBase.setFrame(59, index + 32, activeTable[1][index]);
                    ScreenBase.setFrame(59, index + 10, activeTable[2][index]);
                    // Frames 22, 25 and 35 mark special cells, whose negative values -2, -1 and -3
                    // are shown as fixed strings. All other cells show the number itself.
                    if ((activeTable[1][index] == 22) | (activeTable[1][index] == 25) | (activeTable[1][index] == 35)) {
                        int icon = (activeTable[0][index] == -2) ? 2533 : (activeTable[0][index] == -1) ? 2534 : (activeTable[0][index] == -3) ? 2616 : -1;
                        ScreenBase.setText(59, index + 20, (icon == -1) ? formatNumber(activeTable[0][index], true) : ScreenBase.getString(icon));
                    } else {
                        ScreenBase.setText(59, index + 20, formatNumber(activeTable[0][index], true));
                    }
                }
                ScreenBase.setVisible(59, 7, !resultChecked); ScreenBase.setVisible(59, 8, !resultChecked); ScreenBase.setVisible(59, 5, !resultChecked);
                ScreenBase.setTextId(59, 6, (winAmount == 0) ? 2088 : 2128); ScreenBase.setVisible(59, 6, !resultChecked);
                ScreenBase.setVisible(59, 9, !resultChecked && (winAmount != 0 || winAmount != 1));
                ScreenBase.setText(59, 9, formatWithId(2419, getStakeForMode() == 0 ? ScreenBase.getString(2615) : formatNumber(getStakeForMode(), true)));
                if ((winAmount == 0 || winAmount == 1)) {
                    // The saved level goes up by one in the range 0 to 4, so a saved 4 gives 5. A
                    // saved 5, or a negative value, restarts at 1. levelIndex therefore stays
                    // between 1 and 5, as the outcomeTable row lookup needs.
                    if ((levelIndex = boardBytes[147]) >= 0 && levelIndex != 5) levelIndex++; else levelIndex = 1;
                }
                needsLayout = true; return;

            case 1:
                if (resultChecked) pausePlayer(); return;

            case 2:
                // A bet queued from elsewhere is charged once here. When the balance is short,
                // touchY tells entry 13 how much the player needs.
                if (backEnabled) {
                    if (tryPayStake(winAmount, true)) pickRandomOutcome();
                    else { touchY = getStakeForMode(); buildEntry(13, 13, true); }
                    backEnabled = false;
                }
                int delta = baseOffset;
                if (spinBudget > 0) {
                    if (spinBudget > stepSize << 1) spinBudget -= delta;
                    if ((spinTimer -= delta) <= 0) {
                        // Each step gets longer as the spin goes on, from the elapsed budget
                        // divided by 20 and bounded by 25 and 200. With spinStart 4000 and
                        // spinBudget 3000, the step is 50.
                        stepSize = ScreenBase.clamp(25, 200, (spinStart - spinBudget) / 20);
                        // the reel stops only after it has slowed down and reached the chosen row
                        settle: {
                            do {
                                // Rows keep advancing only while the timer is not positive, so a
                                // large baseOffset steps several rows in one frame.
                                if (spinTimer > 0) break settle;
                                currentRow = ++currentRow % rowCount; spinTimer += stepSize;
                            } while (spinBudget > stepSize << 1 || currentRow != chosenRow);
                            spinBudget = 0;
                        }
                    }
                    needsLayout = true;
                } else if (resultChecked) {
                    if (pauseTimer != 0) {
                        if ((pauseTimer -= delta) <= 0) {
                            queueEffect(5); freeAllBubbles();
                            // The winning cell's value decides the prize. -2 unlocks the mode 3
                            // bonus cell, -3 adds one to a random counter among 16 stored as
                            // shorts from offset 174, -1 gives a mystery prize, and any other
                            // value is added to the balance as coins.
                            switch (activeTable[0][currentRow]) {
                                case -2: setFlag(171, 15, true); betPending = true; break;
                                case -3: {
                                    winningRow = ScreenBase.random(0, 16);
                                    // Counter n sits at byte offset 174 + 2n, so winningRow 3
                                    // reads and writes offset 180.
                                    short value = (short) readUnsignedShort(174 + (winningRow << 1));
                                    putShort(174 + (winningRow << 1), value + 1); flushSaveData(); break;
                                }
                                default:
                                    addScore(reelOffset = activeTable[0][currentRow], false); break;
                                case -1: {
                                    int roll = ScreenBase.random(0, 100);
                                    pickPrize: {
                                        // Only in paid modes, a roll above 98 grants one of flag
                                        // 169 slots 4 to 7 that is not yet owned. On a roll of 99
                                        // with all four already owned, it falls back to a coin
                                        // prize.
                                        if (winAmount != 1 && winAmount != 0 && roll > 98) {
                                            if (roll == 99) {
                                                int[] slots = {4, 5, 6, 7};
                                                boolean allOwned = true;
                                                for (int k = 0; k < slots.length; k++) allOwned &= testFlag(169, slots[k]);
                                                if (allOwned) break pickPrize;
                                            }
                                            do { winningColumn = ScreenBase.random(4, 8); } while (testFlag(169, winningColumn));
                                            setFlag(169, winningColumn, true); flushSaveData(); break;
                                        }
                                    }
                                    // Rerolls random cells until it lands on a positive amount, so
                                    // the special negative cells are never paid as coins. The
                                    // table row needs at least one positive entry for the loop to
                                    // end.
                                    do { reelOffset = activeTable[0][ScreenBase.random(0, activeTable[0].length)]; } while (reelOffset <= 0);
                                    addScore(reelOffset, false); break;
                                }
                            }
                            markDirty(true, true);
                            // Free modes save the advanced level to boardBytes[147] together with
                            // the current time, which phase 0 reads back to pick the next level.
                            if (winAmount == 1 || winAmount == 0) {
                                long currentTimeMillis = System.currentTimeMillis();
                                int level = levelIndex; boardBytes[147] = (byte) level;
                                setSaveTime(currentTimeMillis); markDirty(true, false);
                            }
                            buildEntry(7, 13, true); resultChecked = false;
                            ScreenBase.setVisible(59, 32 + currentRow, true); pauseTimer = 0;
                        } else {
                            // The winning cell blinks with blinkPhase(400) until pauseTimer runs
                            // out. The first blinking frame releases the player and plays the
                            // sound for the mode.
                            ScreenBase.setVisible(59, 32 + currentRow, blinkPhase(400));
                            if (!wheelSpinning) {
                                wheelSpinning = true; releasePlayer();
                                switch (winAmount) { case 1: case 0: queueEffect(30); break;
                                    case 2: queueEffect(29); break; case 3: queueEffect(31); break; }
                            }
                        }
                        needsLayout = true;
                    } else { pauseTimer = 3000; ScreenBase.loadItem(59, 32 + currentRow); }
                }
                ScreenBase.setVisible(59, 31, resultChecked); ScreenBase.setFrame(59, 31, 9 + currentRow);
                if (commandType == 59 && dragMoved) {
                    switch (commandValue) {
                        case 7:
                            queueEffect(1);
                            if (tryPayStake(winAmount, true)) pickRandomOutcome();
                            else { touchY = getStakeForMode(); buildEntry(13, 13, true); }
                            return;
                        case 5:
                            queueEffect(0);
                            // A balance of -1 blocks command 5 and shows an error that includes
                            // the 5000 figure. Any other balance opens screen 5.
                            if (readInt(218) == -1) showError(formatWithId(2441, formatNumber(5000, true)));
                            else queueScreen(5, true, true, true);
                            return;
                    }
                }
                return;

            case 3:
                return;
        }
    }

    /**
     * Returns the difference of the two keys from toDateKey. Within one month this equals the
     * number of days from end to start, for example 3 when start falls three days later than end.
     */
    private static int daysBetween(long start, long end) {
        return toDateKey(start) - toDateKey(end);
    }

    private static int toDateKey(long millis) {
        // Builds YEAR*10000 + MONTH*100 + DAY_OF_MONTH in the default calendar and time zone.
        // Calendar months start at 0, so the middle pair runs from 00 to 11.
        return getCalendarField(millis, 1) * 10000 + getCalendarField(millis, 2) * 100 + getCalendarField(millis, 5);
    }

    private static int getCalendarField(long millis, int field) {
        Date date = new Date(millis); Calendar instance;
        (instance = Calendar.getInstance()).setTime(date);
        return instance.get(field);
    }

    /**
     * Compares the stored balance at 218 with the mode's price and records it in stake, deducting
     * it only when charge is true. Modes other than 2 and 3 always succeed and leave stake
     * unchanged. Every success marks the store dirty.
     */
    private static final boolean tryPayStake(int mode, boolean charge) {
        switch (mode) {
            case 2:
                if (readInt(218) >= 500) { if (charge) addScore(-500, false);
                    winTimer = 500; }
                else return false; break;
            case 3:
                if (readInt(218) >= 2000) { if (charge) addScore(-2000, false);
                    winTimer = 2000; }
                else return false; break;
        }
        markDirty(true, true); return true;
    }

    /**
     * Phase 0 picks a panel by difficulty and fills it with the current pathTargets row.
     * Difficulties 0 and 3 share panel 28, and any unknown difficulty leaves wheelSpeed at -1. Phase
     * 2 treats wheelSpeed -1 as a direct open of palette 25. Otherwise it handles the panel's
     * commands: 2 goes back, and any other command tries to buy at the row's price.
     */
    private static void handleStoreInput(int phase) {
        switch (phase) {
            case 0:
                resetItems(false); initItemState(76, 4);
                switch (layoutSpacing) {
                    case 0: case 3: wheelSpeed = 28;
                        ScreenBase.setText(28, 4, ScreenBase.formatText(ScreenBase.getString(23 + layoutSpacing), optionValues[currentLevel]));
                        ScreenBase.setText(28, 9, getCellText(2)); ScreenBase.setText(28, 10, getCellText(3)); ScreenBase.setText(28, 12, getCellText(5));
                        ScreenBase.setText(28, 15, ScreenBase.getString(19 + wheelResult)); ScreenBase.setText(28, 11, getCellText(4));
                        ScreenBase.setTextId(wheelSpeed, 16, getCellValue(1)); break;
                    case 1: wheelSpeed = 27; ScreenBase.setText(27, 10, getCellText(2)); ScreenBase.setText(27, 11, getCellText(3));
                        ScreenBase.setText(27, 13, getCellText(5)); ScreenBase.setText(27, 14, ScreenBase.getString(19 + wheelResult));
                        ScreenBase.setText(27, 12, getCellText(4)); ScreenBase.setTextId(wheelSpeed, 16, getCellValue(1)); break;
                    case 2: wheelSpeed = 29; ScreenBase.setText(29, 8, getCellText(2)); ScreenBase.setText(29, 9, getCellText(3));
                        ScreenBase.setText(29, 10, getCellText(4)); ScreenBase.setText(29, 13, ScreenBase.getString(19 + wheelResult));
                        ScreenBase.setTextId(wheelSpeed, 14, getCellValue(1)); break;
                    default: wheelSpeed = -1;
                }
                if (wheelSpeed != -1) initItemState(wheelSpeed, 4);
                needsLayout = true; return;
            case 2:
                needsLayout = true; paused = true; savedState = 0;
                if (wheelSpeed == -1) { awaitingConfirm = true; openWithPalette(25, bonusTable, true); return; }
                if (commandType == wheelSpeed && dragMoved) {
                    switch (commandValue) {
                        case 2: queueEffect(0); resetAndQueue(true, true); return;
                        default:
                            bonusValue = getCellValue(2);
                            // A short balance stops the purchase before anything is deducted.
                            // Otherwise the old balance is kept in cooldownTicks before the price
                            // is taken.
                            if (readInt(218) < bonusValue) { touchY = bonusValue; buildEntry(13, 13, true); return; }
                            cooldownTicks = readInt(218); addScore(-bonusValue, true);
                            markDirty(false, true); queueEffect(1);
                            awaitingConfirm = true; openWithPalette(25, bonusTable, true);
                    }
                }
        }
    }

    /**
     * Formats one column of the current row, the row being wheelResult * 4 + wheelTimer (wheelResult
     * 2 and wheelTimer 1 read row 9). Column 3 shows the value and its double, so 30 becomes
     * "30/60". Column 5 is turned into a string id, and any unhandled column returns null.
     */
    private static String getCellText(int col) {
        short cell = pathPoints[(wheelResult << 2) + wheelTimer][col];
        switch (col) {
            case 2: case 7: return formatNumber(cell, true);
            case 3: return new StringBuffer().append(formatNumber(cell, true)).append("/").append(formatNumber(cell << 1, true)).toString();
            case 4: return formatNumber(cell, true);
            case 5: return ScreenBase.getString(cell + 2093);
            default: return null;
        }
    }

    private static int getCellValue(int col) {
        return pathPoints[(wheelResult << 2) + wheelTimer][col];
    }

    /**
     * Copies every column from 7 onward of the current row, so a row 10 entries long yields 3
     * extras.
     */
    private static int[] getCellExtras() {
        int count, extras[] = new int[count = pathPoints[(wheelResult << 2) + wheelTimer].length - 7];
        for (int k = 0; k < count; k++) extras[k] = pathPoints[(wheelResult << 2) + wheelTimer][k + 7];
        return extras;
    }

    /**
     * Each row takes four bytes starting at offset 131, so row 3, column 3 is byte 146. Values are
     * signed bytes.
     */
    private static int getBoardValue(int row, int col) {
        return boardBytes[131 + (row << 2) + col];
    }

    private static void setBoardValue(int row, int col, int value) {
        // Sets wrapAround only when cell (3,3) moves from 1 to 2. Any other change to any cell
        // leaves it untouched.
        if (row == 3 && col == 3 && getBoardValue(row, col) == 1 && value == 2) wrapAround = true;
        boardBytes[131 + (row << 2) + col] = (byte) value;
    }

    /**
     * Moves a cell from 0 to 1 and leaves any non-zero value as it is, so a cell at 2 is never
     * reset to 1.
     */
    private static void setBoardValueIfClear(int row, int col) {
        if (getBoardValue(row, col) == 0) { setBoardValue(row, col, 1); }
    }

	// ---- Career set-up, rounds, profile and experience ----
	/**
	 * Runs several menu screens through step-numbered handlers: step 0 builds a screen's widgets, step
	 * 2 reacts each frame to the pending command and the pointer, and step 3 draws extra sprites. The
	 * handlers share static state. commandType, commandValue and dragMoved carry the last button
	 * press, and knobHeight, sliderMove, sliderMax, sliderValue, sliderStep, knobX, knobWidth, knobY and
	 * sliderLocked configure the one slider that updateSliderLayout and stepScroll move. Progress is
	 * read and written at fixed offsets: 218 holds the balance, 222 the total earned, 230 experience
	 * and boardBytes[234] the level. Score and experience change only through addScore and
	 * addExperience, which refresh the HUD and call markDirty. markCellDone records finished cells in
	 * flag sets 157 and 207 and raises pending flags that checkPending, hasAnyPending and the popup
	 * methods later show.
	 */

    /**
     * Slot screen handler for element group 4. Step 0 prepares the screen, step 2 handles the slot
     * arrows and the four card buttons, and step 3 draws one marker per slot.
     */
    private static void handleTick(int step) {
        switch (step) {
            case 0:
                needsLayout = true;
                // A pending wrap message takes priority over the whole setup, which runs on a
                // later call instead.
                if (wrapAround) {
                    wrapAround = false;
                    showMessage(formatWithId(2539, ScreenBase.getString(19 + wheelResult)), 29);
                    return;
                }
                if (!isHintPending()) {
                    if (currentScreen == 4 || currentScreen == 39) {
                        playCue(16);
                    }
                    resetItems(false);
                    initItemState(4, 4);
                    initItemState(76, 4);
                    // Screen 33 keeps its current slot. Any other screen selects the last slot in
                    // the unbroken run from 0 whose flag 0 is set, for example flags set for slots
                    // 0 and 1 but not 2 give slot 1. Slots after the first unset one are ignored.
                    if (currentScreen != 33) {
                        int last = 0;
                        for (int i = 0; i < 4 && getBoardValue(i, 0) != 0; i++) {
                            last = i;
                        }
                        wheelResult = last;
                    }
                    refreshSelection2();
                    return;
                }
                break;
            case 2:
                if (commandType == 4 && dragMoved) {
                    switch (commandValue) {
                        case 5:
                            shiftCursor(-1);
                            return;
                        case 6:
                            shiftCursor(1);
                            return;
                        case 7:
                            queueEffect(0);
                            openScreen(5);
                            return;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            queueEffect(1);
                            // Buttons 8 to 11 map to wheelTimer 0 to 3, for example button 10
                            // gives 2. It is set before getCellValue runs, the same order
                            // updateToggles uses.
                            wheelTimer = commandValue - 8;
                            layoutSpacing = getCellValue(0);
                            queueScreen(33, true, true, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3: {
                ScreenBase.loadItem(4, 18);
                // Four markers span from cursorX to the element's x with three equal gaps. For
                // example, cursorX 10 and elementX 100 give a step of 30 and markers at 10, 40, 70
                // and 100.
                int slotStep = (ScreenBase.itemX - ScreenBase.cursorX) / 3;
                for (int i = 0; i < 4; i++) {
                    // Frame 54 when the slot's flag 0 is zero and 55 otherwise; the selected slot
                    // always uses 56.
                    int frame = getBoardValue(i, 0) == 0 ? 54 : 55;
                    if (i == wheelResult) {
                        frame = 56;
                    }
                    spriteSheets[8].drawFrame(ScreenBase.graphics, frame, ScreenBase.cursorX, ScreenBase.itemY);
                    ScreenBase.cursorX += slotStep;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the selection around four slots with wrap-around and redraws it. The added 4 keeps the
     * modulo non-negative, so slot 0 with delta -1 becomes (0 - 1 + 4) % 4 = 3.
     */
    private static void shiftCursor(int delta) {
        queueEffect(9);
        wheelResult = (wheelResult + delta + 4) % 4;
        refreshSelection2();
    }

    /**
     * Fills the slot screen with the four cards of the selected slot. For slot 2 these are rows 8
     * to 11 of pathTargets.
     */
    private static void refreshSelection2() {
        for (int i = 0; i < 4; i++) {
            short card = pathPoints[(wheelResult << 2) + i][0];
            ScreenBase.setText(4, i + 12, ScreenBase.getString(card + 23));
            // Each card owns three consecutive frames starting at 18, and the next frame is used
            // when the card's flag is set. Card 2 gives frame 24, or 25 when flagged.
            int frame = 18 + card * 3;
            if (getBoardValue(wheelResult, i) != 0) {
                frame++;
            }
            ScreenBase.setFrame(4, i + 8, frame);
            ScreenBase.setEnabled(4, i + 8, getBoardValue(wheelResult, i) != 0);
        }
        ScreenBase.setText(4, 16, ScreenBase.getString(19 + wheelResult));
        ScreenBase.setFrame(4, 1, wheelResult);
        // Text 292 when the slot's first flag is clear, 291 when its fourth flag is set, and 290
        // otherwise.
        ScreenBase.setTextId(4, 21, getBoardValue(wheelResult, 0) == 0 ? 292 : getBoardValue(wheelResult, 3) != 0 ? 291 : 290);
        ScreenBase.refresh();
    }

    /**
     * Setup screen handler for element group 25. It picks between difficulty 0 and 2, steps the
     * stake, charges entryCost and starts the transition.
     */
    private static void handleSetupScreen(int step) {
        switch (step) {
            case 0:
                resetItems(false);
                initItemState(25, 4);
                initItemState(76, 4);
                // Only an arrival from screen 5 resets the choices to their defaults; other
                // arrivals keep the previous settings.
                if (currentScreen == 5) {
                    layoutSpacing = 2;
                    dragOffsetY = keyMap.length - 1;
                    blinkSpeed = 0;
                    layoutHeight = 0;
                }
                // Each highlightCell call overwrites the shared slider target, so the last call,
                // cell 29 (the stake), is the one left active.
                highlightCell(31);
                highlightCell(30);
                highlightCell(29);
                updateToggles();
                needsLayout = true;
                return;
            case 1:
                wheelResult = 0;
                wheelTimer = 0;
                break;
            case 2: {
                if (commandType == 25 && dragMoved) {
                    switch (commandValue) {
                        case 2:
                            queueEffect(0);
                            resetAndQueue(true, true);
                            break;
                        case 3:
                            queueEffect(1);
                            // the stake table holds the index of the following step
                            dragOffsetY = keyMap[dragOffsetY];
                            if (layoutSpacing == 2) {
                                layoutHeight = -1;
                            }
                            // The stake has already advanced at this point. If the balance at 218
                            // is below entryCost, touchY is set to the cost, entry 13 is
                            // built, and nothing is charged or started.
                            if (readInt(218) < entryCost) {
                                touchY = entryCost;
                                buildEntry(13, 13, true);
                                return;
                            }
                            // The balance is captured before the deduction so that the amount
                            // before the charge stays available.
                            cooldownTicks = readInt(218);
                            addScore(-entryCost, true);
                            openWithPalette(25, bonusTable, true);
                            break;
                        case 5:
                            // The effect plays only when the choice actually changes; the toggles
                            // are refreshed either way.
                            if (layoutSpacing != 0) {
                                queueEffect(1);
                            }
                            layoutSpacing = 0;
                            updateToggles();
                            break;
                        case 6:
                            if (layoutSpacing != 2) {
                                queueEffect(1);
                            }
                            layoutSpacing = 2;
                            updateToggles();
                            break;
                        default:
                            break;
                    }
                }
                if (ScreenBase.isPointerDown()) {
                    int hit = -1;
                    // Finds the slider cell under the pointer whose matching button is pressed.
                    // Buttons are cell + 8 - 29, so cells 29, 30 and 31 map to buttons 8, 9 and
                    // 10.
                    for (int cell = 29; cell <= 31; cell++) {
                        ScreenBase.loadItem(25, cell);
                        if (ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight)
                                && ScreenBase.isPressed(25, cell + 8 - 29)) {
                            hit = cell;
                            break;
                        }
                    }
                    // With no hit this passes -1, which resets sliderMove and sliderLocked without
                    // moving the knob.
                    highlightCell(hit);
                }
                updateSlider();
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Points the shared slider at one of cells 29 to 31 in group 25, measuring its track
     * horizontally. The knob's frame width comes from element 12's sprite.
     */
    private static void highlightCell(int cellId) {
        ScreenBase.loadItem(25, 12);
        int frameWidth = spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame);

        knobWidth = 25;
        knobHeight = cellId;
        sliderChanged = false;

        if (cellId != -1) {
            ScreenBase.loadItem(knobWidth, knobHeight);
            // The knob's centre travels from half a knob inside the left edge across the track
            // width minus one knob.
            sliderMin = ScreenBase.itemWidth - frameWidth;
            sliderHeight = ScreenBase.itemX + frameWidth / 2;

            switch (cellId) {
                case 29:
                    // Cell 29 ranges over every stake index, cell 30 over speeds 0 to 2, and cell
                    // 31 over 0 to 2 starting at 0.
                    sliderMax = 0;
                    sliderValue = keyMap.length - 1;
                    knobX = dragOffsetY;
                    break;
                case 30:
                    sliderMax = 0;
                    sliderValue = 2;
                    knobX = blinkSpeed;
                    break;
                case 31:
                    sliderMax = 0;
                    sliderValue = 2;
                    knobX = layoutHeight;
                    break;
                default:
                    break;
            }

            sliderStep = 1;
            updateSliderLayout();
        }
    }

    /**
     * Applies the difficulty choice. Difficulty 2 highlights and disables button 6, enables button
     * 5, and hides elements 13, 10, 20, 25 and 31; difficulty 0 does the opposite.
     */
    private static void updateToggles() {
        boolean secondMode = layoutSpacing == 2;
        ScreenBase.setSelected(25, 6, secondMode);
        ScreenBase.setSelected(25, 5, !secondMode);
        ScreenBase.setEnabled(25, 6, !secondMode);
        ScreenBase.setEnabled(25, 5, secondMode);
        ScreenBase.setVisible(25, 13, !secondMode);
        ScreenBase.setVisible(25, 10, !secondMode);
        ScreenBase.setVisible(25, 20, !secondMode);
        ScreenBase.setVisible(25, 25, !secondMode);
        ScreenBase.setVisible(25, 31, !secondMode);

        // Overwrites wheelResult and wheelTimer just before the cell lookups, whose results
        // become entryCost, tierLimits and bonusDelay.
        wheelResult = 4;
        wheelTimer = secondMode ? 0 : 1;
        entryCost = getCellValue(2);
        tierLimits = getCellExtras();
        bonusDelay = getCellValue(4);
        ScreenBase.setTextId(25, 33, getCellValue(1));
        ScreenBase.setText(25, 24, getCellText(3));
        ScreenBase.setText(25, 22, getCellText(2));
    }

    /**
     * Scrollable 4x4 grid screen using groups 70 and 71. It lists 32 entries and eight line
     * buttons, and links a vertical slider to dealTimer.
     */
    private static void handlePaint(int step) {
        switch (step) {
            case 0: {
                resetItems(false);
                initItemState(70, 4);
                initItemState(71, 4);
                initItemState(76, 4);

                ScreenBase.resetScroll();

                for (int i = 0; i <= 31; i++) {
                    ScreenBase.setTextId(71, i + 89, dealOrder[i]);

                    // The first 16 entries read the grid row by row and the last 16 read it column
                    // by column. For example, i = 16 to 19 give cells 0, 4, 8 and 12, and i = 22
                    // gives (2 << 2) + 6 / 4 = 9.
                    int cell = i >= 16 ? (i % 4 << 2) + i % 16 / 4 : i;
                    // Each grid cell is a 16-bit value at 174 + 2 * cell, shown as a signed short.
                    ScreenBase.setText(71, i + 153, String.valueOf((short) readUnsignedShort(174 + (cell << 1))));

                    ScreenBase.loadItem(71, i + 49);
                    ScreenBase.itemSheet = 20;
                    ScreenBase.itemFrame = cardOrder[i];
                    ScreenBase.storeItem(71, i + 49);
                    ScreenBase.setText(71, 184, String.valueOf((short) readUnsignedShort(174 + (cardOrder[i] << 1))));
                }

                for (int i = 0; i <= 7; i++) {
                    ScreenBase.setTextId(71, i + 81, i + 2394);
                    // Both markers of line i are shown only when every cell on that row or column
                    // is positive.
                    ScreenBase.setVisible(71, i + 9, isLineComplete(i));
                    ScreenBase.setVisible(71, i + 185, isLineComplete(i));
                }

                if (dealTimer >= 0) {
                    ScreenBase.loadItem(71, 0);
                    dealIndex = ScreenBase.itemHeight;
                    ScreenBase.loadItem(71, 193);
                    dealIndex -= ScreenBase.itemHeight;
                    ScreenBase.setScroll(71, 0);
                }

                ScreenBase.loadItem(70, 7);
                int frameWidth = spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame);
                knobWidth = 70;
                knobHeight = 5;
                sliderChanged = true;

                ScreenBase.loadItem(knobWidth, knobHeight);

                // Unlike highlightCell, this slider is measured along y, and sliderChanged is set
                // true.
                sliderMin = ScreenBase.itemHeight - frameWidth;
                sliderHeight = ScreenBase.itemY + frameWidth / 2;
                sliderMax = 0;
                sliderValue = -dealIndex;
                knobX = -dealTimer;
                sliderStep = 1;

                updateSliderLayout();
                needsLayout = true;
                return;
            }
            case 2: {
                needsLayout = true;

                if (getPressedValue(70) == 4) {
                    queueEffect(0);
                    resetAndQueue(true, true);
                    dealTimer = 0;
                }

                int pressed;
                if ((pressed = getPressedValue(71)) >= 121 && pressed <= 152) {
                    ScreenBase.loadItem(71, 0);
                    // Presses count only when the pointer is inside the visible list area, element
                    // 0 shifted by the current scroll offset.
                    if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY,
                            ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                        short card = cardOrder[commandValue - 121];
                        // The cost is checked against the balance at 218. If it is short, entry 13
                        // is built with touchY; otherwise the card is remembered and entry
                        // 15 is built.
                        if (costValues[0] > readInt(218)) {
                            touchY = costValues[0];
                            buildEntry(13, 13, true);
                        } else {
                            queueEffect(1);
                            dealTarget = card;
                            buildEntry(15, 13, true);
                        }
                    }
                } else if (pressed >= 9 && pressed <= 16) {
                    ScreenBase.loadItem(71, 0);
                    if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY,
                            ScreenBase.itemWidth, ScreenBase.itemHeight) && isLineComplete(commandValue - 9)) {
                        queueEffect(1);
                        buildEntry(11, 13, true);
                        // Keeps the raw button number 9 to 16, not the line index.
                        dealCount = commandValue;
                    }
                } else if (!isAnyPointerActive()) {
                    ScreenBase.loadItem(71, 0);
                    if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY,
                            ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                        if (!ScreenBase.isPointerDown()) {
                            int delta = ScreenBase.getDragDelta() + (ScreenBase.pointerX - ScreenBase.pressX);
                            // Once the pointer is released, the drag distance is clamped against
                            // dealIndex into the new scroll offset, and the slider is then moved to
                            // match.
                            dealTimer = ScreenBase.clamp(dealIndex, 0, delta);
                        }
                        knobX = -dealTimer;
                        updateSliderLayout();
                    }
                }

                // A true result from stepScroll means the slider moved, so its value flows back
                // into the scroll offset. The two directions keep list and slider in step.
                if (updateSlider()) {
                    dealTimer = -knobX;
                }

                ScreenBase.setScroll(71, dealTimer);
                break;
            }
            default:
                break;
        }
    }

    // A line is a row (index 0-3) or a column (index 4-7) of the 4x4 grid
    private static final boolean isLineComplete(int index) {
        // For example, index 1 checks cells 4 to 7, and index 5 checks cells 1, 5, 9 and 13.
        for (int i = 0; i < 4; i++) {
            int cell = index < 4 ? (index << 2) + i : index % 4 + (i << 2);
            if ((short) readUnsignedShort(174 + (cell << 1)) <= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasPendingCells() {
        for (int i = 0; i < 88; i++) {
            if (slotUsed[i]) {
                return true;
            }
        }
        return false;
    }

    private static void clearCellFlags() {
        for (int i = 0; i < 88; i++) {
            slotUsed[i] = false;
        }
    }

    /**
     * Shows the popup in group 73 for the lowest pending cell, then clears every pending flag, so
     * at most one cell popup appears per batch.
     */
    private static void showPendingCell() {
        for (int i = 0; i < 88; i++) {
            if (slotUsed[i]) {
                queueEffect(5);

                clearCellFlags();

                ScreenBase.setTextId(73, 3, 2390);
                ScreenBase.setTextId(73, 2, i + 2302);
                ScreenBase.setFrame(73, 4, i);
                ScreenBase.setTextId(73, 5, 1109);

                if (allFaceUp) {
                    initItemState(73, 2);
                    allFaceUp = false;
                }

                ScreenBase.setEnabled(13, 0, false);
                ScreenBase.setVisible(9, 48, false);
                ScreenBase.setVisible(62, 0, false);
                resetItem(65);
                return;
            }
        }
    }

    /**
     * Returns true while any cell is pending or popup 73 is still enabled. A pending cell is shown
     * only while allFaceUp is set.
     */
    private static boolean checkPending() {
        if (hasPendingCells()) {
            if (allFaceUp) {
                showPendingCell();
            }
            return true;
        } else if (!isItemEnabled(73)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Records a finished cell once. Flag set 157 guards against repeats, which also stops the
     * recursion into cell 87 from looping.
     */
    private static void markCellDone(int cellIndex) {
        if (!testFlag(157, cellIndex)) {
            slotUsed[cellIndex] = true;
            setFlag(157, cellIndex, true);
            markDirty(false, true);

            boolean allDone = true;
            // Cell 87 is marked automatically once cells 0 to 86 are all finished.
            for (int i = 0; i < 87; i++) {
                if (!testFlag(157, i)) {
                    allDone = false;
                }
            }

            if (allDone) {
                markCellDone(87);
            }

            // every group of eight cells completed pays a bonus once
            for (int group = 0; group < achievementCount; group++) {
                if (!testFlag(207, group)) {
                    boolean groupDone = true;
                    // Group g covers cells 8g to 8g + 7; for example, group 2 covers cells 16 to
                    // 23.
                    for (int cell = group << 3; cell < (group << 3) + 8; cell++) {
                        if (!testFlag(157, cell)) {
                            groupDone = false;
                            break;
                        }
                    }

                    if (groupDone) {
                        seenFlags[group] = true;
                        // The bonus of 5000 is added without counting toward total earnings, and
                        // flag set 207 keeps it from being paid twice.
                        addScore(5000, false);
                        setFlag(207, group, true);
                    }
                }
            }
        }
    }

    /**
     * Grid screen for the 88 cells as 11 rows of 8 columns. Finished cells get style 3 and frame
     * 0, unfinished ones style 0 and frame 1.
     */
    private static void handleRound(int step) {
        switch (step) {
            case 0: {
                resetItems(false);

                int[][] nameIds = new int[8][11];
                int[][] descriptionIds = new int[8][11];
                int[][] cellIndices = new int[8][11];
                int[][] lockedFrames = new int[8][11];
                int[][] doneStyles = new int[8][11];
                String[] rowTitles = new String[11];

                for (int column = 0; column < 8; column++) {
                    for (int row = 0; row < 11; row++) {
                        // Cells are numbered row by row, for example row 2, column 3 is cell 19.
                        // Arrays are indexed [column][row] because setColumnValues takes one whole
                        // column.
                        int cell = (row << 3) + column;
                        nameIds[column][row] = cell + 2214;
                        descriptionIds[column][row] = cell + 2302;
                        cellIndices[column][row] = cell;
                        lockedFrames[column][row] = testFlag(157, cell) ? 0 : 1;
                        doneStyles[column][row] = testFlag(157, cell) ? 3 : 0;

                        if (column == 0) {
                            // Row titles are numbered from 1.
                            rowTitles[row] = formatWithId(2538, String.valueOf(row + 1));
                        }
                    }
                }

                ScreenBase.openList(68, 9, 69, -1, 8, true);

                // List columns 0 to 7 hold cell numbers and frames, 11 to 18 hold name texts, 19
                // to 26 hold description texts, and column 10 holds the row titles.
                for (int column = 0; column < 8; column++) {
                    ScreenBase.setIntColumn(column, 0, cellIndices[column]);
                    ScreenBase.setIntColumn(column + 19, 2, descriptionIds[column]);
                    ScreenBase.setIntColumn(column + 11, 2, nameIds[column]);
                    ScreenBase.setIntColumn(column + 11, 8, doneStyles[column]);
                    ScreenBase.setIntColumn(column + 19, 8, doneStyles[column]);
                    ScreenBase.setIntColumn(column, 8, lockedFrames[column]);
                }

                ScreenBase.setTextColumn(10, 6, rowTitles);
                ScreenBase.loadItem(68, 8);
                int frameHeight = spriteSheets[ScreenBase.itemSheet].getFrameHeight(ScreenBase.itemFrame);
                knobWidth = 68;
                knobHeight = 6;
                ScreenBase.loadItem(knobWidth, knobHeight);
                int top = ScreenBase.itemY;
                // The track is inset by one knob height at each end, so the knob travels from top
                // + frameHeight over the element height minus two knob heights.
                sliderMin = ScreenBase.itemHeight - (frameHeight << 1);
                sliderHeight = top + frameHeight;
                sliderMax = 0;
                sliderValue = -ScreenBase.scrollHeight;
                knobX = -ScreenBase.scrollPos;
                sliderStep = 1;
                sliderChanged = true;
                updateSliderLayout();
                initItemState(68, 4);
                needsLayout = true;
                return;
            }
            case 2: {
                needsLayout = true;

                if (commandType == 68 && dragMoved && commandValue == 5) {
                    queueEffect(0);
                    resetAndQueue(true, true);
                }

                // A true result from handleListInput means the list moved, so the slider follows;
                // a moved slider in turn sets listScroll.
                if (handleInput(2)) {
                    knobX = -ScreenBase.scrollPos;
                    updateSliderLayout();
                }

                if (updateSlider()) {
                    ScreenBase.scrollPos = -knobX;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false when the selected entry is handled here and true when the caller should handle
     * it. Entries 7 and 45 reset dealTimer so the grid screen reopens unscrolled.
     */
    private static final boolean dispatchAction() {
        switch (selectedIndex) {
            case 7:
            case 45:
                dealTimer = 0;
                popHistory(1);
                return false;
            case 41:
                listOffset = 0;
                lastRow = 1;
                return false;
            case 43:
                menuId = 47;
                menuScroll = 0;
                fontSize = 0;
                lastRow = 1;
                return false;
            default:
                return true;
        }
    }

    /**
     * Refreshes the status bar in group 76 and restarts savedState.
     */
    private static void updateHud() {
        ScreenBase.setVisible(76, 8, isNameVisible());
        ScreenBase.setText(76, 10, formatNumber(readInt(218), true));
        ScreenBase.setText(76, 11, formatWithId(2537, String.valueOf(boardBytes[234])));
        ScreenBase.setText(76, 14, readString(104));
        ScreenBase.setFrame(76, 1, boardBytes[103]);
        ScreenBase.loadItem(76, 17);
        // The progress bar is the frame width scaled by the level percentage, for example a
        // 120-pixel frame at 40% gives 48.
        ScreenBase.setWidth(76, 16, spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame) * getLevelProgress() / 100);
        ScreenBase.refresh();
        paused = true;
        savedState = 0;
    }

    /**
     * Every change to the balance at 218 goes through here. With countEarnings the amount is also
     * added to the total at 222, whose new value is checked against jackpotAchievements.
     */
    private static void addScore(int amount, boolean countEarnings) {
        putInt(218, readInt(218) + amount);
        if (countEarnings) {
            putInt(222, readInt(222) + amount);
            unlockThresholds(readInt(222), jackpotAchievements);
        }
        updateHud();
        markDirty(false, true);
    }

    public static final int getAvatar() {
        return boardBytes[103];
    }

    public static final String getPlayerName() {
        return readString(104);
    }

    private static int getTotalEarned() {
        return readInt(222);
    }

    /**
     * Adds experience to the session and to the total at 230, then raises the level at most once
     * per call.
     */
    private static void addExperience(int amount) {
        reshuffleFlag = false;
        achievementIndex += amount;
        putInt(230, readInt(230) + amount);
        int experience = readInt(230);
        // Scanning from the top level down, the first threshold reached is the highest one, so
        // skipped levels are jumped in one step. For example, thresholds {0, 100, 250, 500}, 300
        // experience and level 1 give level 3.
        for (int level = pathSteps.length - 1; level >= 0; level--) {
            if (experience >= pathSteps[level] && level + 1 > boardBytes[234]) {
                // unlockThresholds also marks every lower level achievement, so jumping several
                // levels still records each of them.
                unlockThresholds(level + 1, bonusAchievements);
                boardBytes[234] = (byte) (level + 1);
                ScreenBase.loadItem(76, 17);
                int x = ScreenBase.itemX;
                int y = ScreenBase.itemY;
                addBubble(x, y, x, y, spriteSheets[12], 3, -1, 1, null, selectedIndex, false, selectedIndex);
                queueEffect(15);
                reshuffleFlag = true;
                ScreenBase.random(0, 100);
                int reward = ScreenBase.random(0, 16);
                // The reward goes into the first free slot; when none is free it is dropped.
                for (int i = 0; i < pendingSlots.length; i++) {
                    if (pendingSlots[i] == -1) {
                        pendingSlots[i] = reward;
                        break;
                    }
                }
                if (!dealing) {
                    dealing = checkBonusUnlock();
                }
                flipTimer = 0;
                break;
            }
        }
        // Gaining two or more levels since resetRound marks cell 86 as finished.
        if (boardBytes[234] - turnCount >= 2) {
            markCellDone(86);
        }
        refreshOptions(sliderDirty);
        updateHud();
        markDirty(false, true);
    }

    // Percentage of the way from the current level's threshold to the next one
    private static int getLevelProgress() {
        int level;
        if ((level = ScreenBase.min(boardBytes[234], pathSteps.length)) == 100) {
            return 100;
        }
        // For example, thresholds 100 and 250 with 160 experience give (160 - 100) * 100 / 150 =
        // 40 percent.
        return (readInt(230) - pathSteps[level - 1]) * 100 / (pathSteps[level] - pathSteps[level - 1]);
    }

    // table holds pairs of (threshold, cell to mark done), sorted by threshold
    private static void unlockThresholds(int value, int[] table) {
        // Stops at the first threshold above value. For example, value 1200 with {500, 10, 1000,
        // 11, 5000, 12} marks cells 10 and 11. Repeats are harmless because markCellDone ignores
        // finished cells.
        for (int i = 0; i < table.length && value >= table[i]; i += 2) {
            markCellDone(table[i + 1]);
        }
    }

    private static boolean hasDirtyCells() {
        for (int i = 0; i < achievementCount; i++) {
            if (seenFlags[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the popup for the lowest group with a paid bonus and clears only that group's flag, so
     * the remaining groups appear on later calls. Frame 88 follows the 88 per-cell frames used by
     * showPendingCell.
     */
    private static void flushDirtyCell() {
        for (int i = 0; i < achievementCount; i++) {
            if (seenFlags[i]) {
                queueEffect(5);

                seenFlags[i] = false;
                // The group number is shown counting from 1.
                ScreenBase.setText(73, 3, formatWithId(2610, String.valueOf(i + 1)));
                ScreenBase.setText(73, 2, formatWithId(2611, formatNumber(rowBudget, true)));
                ScreenBase.setFrame(73, 4, 88);
                ScreenBase.setTextId(73, 5, 1109);

                if (autoRefill) {
                    initItemState(73, 2);
                    autoRefill = false;
                }
                break;
            }
        }
    }

    /**
     * Pending cells take priority over group bonuses. A group popup opens only while
     * autoRefill is set and popup 73 is not already enabled.
     */
    private static boolean hasAnyPending() {
        if (hasPendingCells()) {
            return true;
        } else if (hasDirtyCells()) {
            if (autoRefill && !isItemEnabled(73)) {
                flushDirtyCell();
            }
            return true;
        } else if (!isItemEnabled(73)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Linear search over the pairs; the first matching code wins, and 0 is returned when none
     * matches.
     */
    public static final int lookupValue(int key) {
        for (int i = 0; i < achievementOrder.length; i += 2) {
            if (achievementOrder[i] == key) {
                return achievementOrder[i + 1];
            }
        }
        return 0;
    }

    // Picks a random code whose name is neither taken by a player nor blocked
    public static final int pickRandomCode() {
        short code;
        do {
            // Picks a random pair and takes the code at its even index.
            code = achievementOrder[ScreenBase.random(0, achievementOrder.length >> 1) << 1];

            for (int i = 0; i < widgetCount; i++) {
                if (ScreenBase.getString(code).equals(widgets[i].displayName())) {
                    code = -1;
                    break;
                }
            }

            if (code != -1 && widgetTexts != null) {
                for (int i = 0; i < dragOffsetX; i++) {
                    if (ScreenBase.getString(code).equals(widgetTexts[i])) {
                        code = -1;
                        break;
                    }
                }
            }
        } while (code == -1);

        return code;
    }

    /**
     * Clears the round counters and records the starting level, which addExperience uses for its
     * two-level check.
     */
    private static void resetRound() {
        winStreak = 0;
        turnCount = boardBytes[234];
        tickCounter = 0;
        perfectRound = false;
        bonusAccum = 0;
    }

    public static int getSize() {
        return layoutWidth;
    }

    public static int getDoubleSize() {
        return layoutWidth << 1;
    }

	// ---- Table phases, turns and bonuses ----
	/**
	 * Runs one card-table game screen through runPhase, which switches on a phase code: 0 builds the
	 * layout and menu items on entry, 1 drops the button rectangles and backs up item states on leave,
	 * 2 runs the per-frame update, and 3 paints. All state is held in static fields shared by every
	 * method, so the order of calls matters. Each frame, the update plays queued bonus effects, steps
	 * a slot-visit sequence while busy is set, handles four pointer buttons that only work while
	 * completed is set, and then calls runGameState(scrollX). updateBattle settles the pots from index
	 * fadeStep down to 0, pays the winners and records outcome cells, then resets roundStarted and
	 * starts timer 1. updateTurn records the round once, waits until bubbles and pending work have
	 * cleared, then fills summary item 84 and queues screen 50.
	 */

    /**
     * Phase codes: 0 enter, 1 leave, 2 update, 3 paint. Any other code does nothing.
     */
    private static void runPhase(int phaseCode) {
        switch (phaseCode) {

            case 0: // enter the screen
                buildCornerRects();
                restoreItemStates();
                initItemState(9, 4);
                // Runs after item 9 is initialized, so element 13 starts hidden whatever the init
                // set. Only updateTurn's showSubmenu reveals it again.
                hideSubmenu();
                initItemState(76, 4);
                initItemState(13, 4);
                if (!needsLayout) {
                    needsLayout = true;
                }
                initItemState(87, 4);
                showScoreLine();
                // Only states 2 and 10 restore an extra item on entry, and state 2 also reopens
                // the panel for draggedWidget.
                if (scrollX == 2) {
                    resetItem(14);
                    updatePlayerPanel(draggedWidget);
                } else if (scrollX == 10) {
                    resetItem(62);
                }
                ScreenBase.refresh();
                break;

            case 1: // leave the screen
                // Nulling the rectangles makes the next update rebuild them through initLayout.
                buttonRects = null;
                backupItemStates();
                break;
            case 2: // per-frame update
                // When a fire is pending, the first step plays the effect once, then timer 9 is
                // armed with bonusTime and bonusLevel. Each buttonHeld[9] replays the effect,
                // counts a step and arms the timer again. With bonusSteps 3: step 0 plays and
                // becomes 1, two more replays reach 3, and the sequence stops with the step reset
                // to 0.
                if (bonusActive) {
                    if (bonusFired) {
                        if (!bonusDone && bonusStep == 0) {
                            playEffectIfEnabled(bonusSlot);
                            bonusStep++;
                        }
                        setTimer(9, bonusTime, bonusLevel);
                        bonusFired = false;
                    }
                    if (buttonHeld[9]) {
                        playEffectIfEnabled(bonusSlot);
                        bonusFired = true;
                        bonusStep++;
                    }
                    if ((bonusStep == bonusSteps)) {
                        bonusActive = false;
                        bonusStep = 0;
                    }
                }
                // The reshuffle sound waits until the bonus sequence is no longer active. It then
                // plays once with sliderDirty and clears the flag.
                if (reshuffleFlag) {
                    boolean bonusRunning;
                    if (!bonusActive) {
                        if (bonusSlot != -1) {
                        }
                        bonusRunning = false;
                    } else {
                        bonusRunning = true;
                    }
                    if (!bonusRunning) {
                        reshuffleFlag = false;
                        playSfx(sliderDirty);
                    }
                }
                Player.animator.update(baseOffset);
                // The same frame step is reused as the elapsed amount for the spawn delay.
                int timer = baseOffset;
                if (dealing) {
                    switch (flipIndex) {

                        // Slot visit counts are unsigned shorts at 174 + 2*slot in the save data.
                        // After pendingCount's count is raised, all four slots in its group of four
                        // are shown. For pendingCount 6 the group is slots 4 to 7, written to texts
                        // 10 to 13 and frames 6 to 9 of item 72. A frame is the slot number, plus
                        // 16 when that slot's count is 0.
                        case 0: // count the visit and fill the slot row
                            initItemState(72, 2);
                            short visits = (short) readUnsignedShort(174 + (pendingCount << 1));
                            putShort(174 + (pendingCount << 1), visits + 1);
                            markDirty(true, false);
                            for (int offset = 0; offset < 4; offset++) {
                                int slot = pendingCount - pendingCount % 4 + offset;
                                short slotVisits = (short) readUnsignedShort(174 + (slot << 1));
                                ScreenBase.setText(72, offset + 10, String.valueOf(slotVisits));
                                ScreenBase.setFrame(72, offset + 6, slot + (slotVisits == 0 ? 16 : 0));
                            }
                            // Item 13 and the two item elements stay disabled or hidden until the
                            // pending cells are cleared in step 3.
                            flipIndex = 1;
                            ScreenBase.setEnabled(13, 0, false);
                            ScreenBase.setVisible(9, 48, false);
                            ScreenBase.setVisible(62, 0, false);
                            resetItem(65);
                            break;
                        case 1: // wait for the bubble, then show a new one on the slot
                            // Waits until no bubble of kind 1 is left for spriteSheets[12]. It then
                            // starts one at the group element 2 + pendingCount % 4, using the
                            // position that locateItem has just filled.
                            if (!hasBubbleFor(spriteSheets[12], 1)) {
                                ScreenBase.setEnabled(13, 0, false);
                                ScreenBase.loadItem(72, 2 + pendingCount % 4);
                                addBubble(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemX, ScreenBase.itemY, spriteSheets[12], 2, -1, 1, null, selectedIndex, true, selectedIndex);
                                flipIndex = 2;
                            }
                            break;
                        case 2:
                            // Keeps adding the frame step while the total is at most 3000. With a
                            // step of 50 the total reaches 3000 after 60 frames, becomes 3050 on
                            // the next, and moves on the frame after that.
                            if (flipTimer <= 3000) {
                                flipTimer += timer;
                                break;
                            }
                            flipIndex = 3;
                            flipTimer = 0;
                            ScreenBase.setEnabled(13, 0, true);
                            resetItem(72);
                            break;
                        case 3:
                            // If another slot is queued, the sequence restarts at step 0 for it.
                            // Otherwise busy becomes false and flipIndex stays 3.
                            dealing = popPendingSlot();
                            flipIndex = dealing ? 0 : flipIndex;
                            // The controls come back only when no pending cells remain, which can
                            // be later than the end of the sequence.
                            if (!hasPendingCells()) {
                                ScreenBase.setEnabled(13, 0, true);
                                ScreenBase.setVisible(9, 48, true);
                                ScreenBase.setVisible(62, 0, true);
                            }
                            break;
                    }
                }
                if (buttonRects == null) {
                    buildCornerRects();
                }
                // Button 0 zeroes the chips of the first opponent, from index 1, that has any
                // chips. Button 1 zeroes nodes[0].
                if ((ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[0])
                        && soundOn)) {
                    for (int index = 1; index < widgetCount; index++) {
                        if (widgets[index].chips > 0) {
                            widgets[index].setChips(0);
                            break;
                        }
                    }
                }
                if (ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[1])
                        && soundOn) {
                    widgets[0].setChips(0);
                }
                if (ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[2])
                        && soundOn) {
                    textDirty = !textDirty;
                }
                if (ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[3])
                        && soundOn) {
                    soundOn = !soundOn;
                }
                // Key code 7 sets the first opponent holding more than 1 chip down to exactly 1.
                if (ScreenBase.getPressedKey() == 7
                        && soundOn) {
                    for (int index = 1; index < widgetCount; index++) {
                        if (widgets[index].chips > 1) {
                            widgets[index].setChips(1);
                            break;
                        }
                    }
                }
                // Item 62 is offered only at difficulty 3 while nodes[0] is playing with fewer
                // than 500 chips, outside states 10 and 13. It also needs the value at 218 times
                // bonusValue to be at least 2*layoutWidth. isItemEnabled keeps it from being
                // initialized again every frame.
                if (layoutSpacing == 3 && widgets[0].isLocal
                        && widgets[0].chips < 500
                        && (scrollX != 10
                        && scrollX != 13)
                        && readInt(218) * bonusValue >= (layoutWidth << 1)) {
                    if (!isItemEnabled(62)) {
                        initItemState(62, 4);
                    }
                } else if (isItemEnabled(62)) {
                    resetItem(62);
                }
                // A pending command from item 62 queues effect 1 and screen 26.
                if (dragMoved && commandType == 62) {
                    queueEffect(1);
                    queueScreen(26, true, true, true);
                }
                // State-specific logic runs last, after the shared per-frame work above.
                runGameState(scrollX);
                break;
            case 3: // paint
                // Paint order is tiles, live nodes, removed units, the pending label, and then the
                // outlines on top.
                for (int i = 0; i < resourceIndex; i++) {
                    drawCard(ScreenBase.graphics, headerBytes[i], frameTimes[(i << 1)], frameTimes[(i << 1) + 1]);
                }
                for (int i = 0; i < widgetCount; i++) {
                    widgets[i].paint(ScreenBase.graphics);
                }
                for (int i = 0; i < dragOffsetX; i++) {
                    spareWidgets[i].paint(ScreenBase.graphics);
                }
                if (animLength != 0) {
                    // The label is formatted again only when animLength has changed and no
                    // spriteSheets[7] bubble is in flight, so the number shown lags until that bubble
                    // ends. The assignment inside the call also updates rank.
                    if (rank != animLength && !hasBubbleFor(spriteSheets[7], -1)) {
                        animName = formatNumberLimited(rank = animLength, true, 10000);
                    }
                    if (rank != 0 || resourceIndex > 0) {
                        // Frame 11 plus the tier index. If animLength is below every threshold,
                        // findTierIndex returns -1 and frame 10 is used.
                        ScreenBase.setFrame(10, 0, 11 + findTierIndex(animLength, rankThresholds));
                        ScreenBase.setText(10, 1, animName);
                        ScreenBase.loadItem(9, 41);
                        ScreenBase.drawElement(ScreenBase.graphics, 10, ScreenBase.itemX, ScreenBase.itemY);
                    }
                }
                if (buttonRects != null && soundOn) {
                    ScreenBase.setColor(0xFF00FF);
                    for (int i = 0; i < 4; i++) {
                        int x = buttonRects[i][0];
                        int y = buttonRects[i][1];
                        int w = buttonRects[i][2];
                        int h = buttonRects[i][3];
                        ScreenBase.drawRect(ScreenBase.graphics, x, y, w, h);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void showSubmenu() {
        ScreenBase.setTextId(9, 13, 1038);
        ScreenBase.setVisible(9, 13, true);
    }

    private static void hideSubmenu() {
        ScreenBase.setVisible(9, 13, false);
    }

    private static void showScoreLine() {
        // Shows layoutWidth and twice layoutWidth joined by "/", each formatted by formatNumberLimited
        // with a limit of 10000.
        ScreenBase.setText(87, 1, new StringBuffer().append(formatNumberLimited(layoutWidth, true, 10000)).append("/").append(formatNumberLimited((layoutWidth << 1), true, 10000)).toString());
        ScreenBase.refresh();
    }

    /**
     * True only for a pointer release, with no other pointer active, inside the bounds of item 9
     * element 47. locateItem fills itemX, itemY, itemWidth and itemHeight, which must be read
     * straight after it.
     */
    private static boolean handleClick() {
        if (ScreenBase.isPointerReleased()) {
            if (!isAnyPointerActive()) {
                ScreenBase.loadItem(9, 47);
                if (ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the avatar index from save byte 103 and the name stored at 104 into focusedWidget. This
     * is skipped in the small layout and at difficulty 4.
     */
    private static void updateSelected() {
        if (!transitionActive || (layoutSpacing == 4)) {
            return;
        }
        focusedWidget.playerId = boardBytes[103];
        focusedWidget.setName(readString(104));
    }

    /**
     * Takes the last filled entry and clears it, so slots come out in reverse order. For
     * {3,-1,7,-1} it gives 7, then 3, and then returns false.
     */
    private static final boolean popPendingSlot() {
        for (int offset = pendingSlots.length - 1; offset >= 0; offset--) {
            if (pendingSlots[offset] != -1) {
                pendingCount = pendingSlots[offset];
                pendingSlots[offset] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * The outcome part runs once per settlement, because updateBattle clears roundStarted. Later
     * calls only poll for the point when the summary can be shown.
     */
    private static void updateTurn() {
        boolean allPassed = false;
        if (!roundStarted) {
            if (scrollX == 9) {
                markCellDone(34);
            }
            roundStarted = true;
            if (awaitingConfirm) {
                // For a confirmed round in state 9, the script entry is applied unless difficulty
                // is 2, and animStep+2 is stored as the flag for (wheelResult, wheelTimer). In the check
                // that follows, a flag of at least 2 counts as passed, and exactly 2 counts as
                // perfect.
                if (scrollX == 9) {
                    boolean allPerfect = true;
                    allPassed = true;
                    if (layoutSpacing != 2) {
                        addExperience(pathTargets[wheelResult][animStep]);
                    }
                    setBoardValue(wheelResult, wheelTimer, animStep + 0x2);
                    // Flag index 1 is skipped, so only indices 0, 2 and 3 decide the two row
                    // cells.
                    for (int index = 0; index < 4; index++) {
                        if (index == 1) {
                            continue;
                        }
                        int flagValue;
                        if ((flagValue = getBoardValue(wheelResult, index)) < 0x2) {
                            allPassed = false;
                        }
                        if (flagValue != 0x2) {
                            allPerfect = false;
                        }
                    }
                    // Row cells come in pairs from 70: with wheelResult 1, perfect marks 72 and passed
                    // marks 73.
                    if (allPerfect) {
                        markCellDone(70 + (wheelResult << 1));
                    }
                    if (allPassed) {
                        markCellDone(71 + (wheelResult << 1));
                    }
                    // The finished wheelTimer unlocks the next entries: 0 opens 1 and 2, and 2 opens
                    // 3. Entry 3 opens entry 0 of the next row when wheelResult is below 3 and that
                    // entry's flag is still 0, then moves wheelResult forward and sets wrapAround.
                    switch (wheelTimer) {
                        case 0:
                            setBoardValueIfClear(wheelResult, 0x1);
                            setBoardValueIfClear(wheelResult, 0x2);
                            break;
                        case 2:
                            setBoardValueIfClear(wheelResult, 0x3);
                            break;
                        case 3:
                            if (wheelResult < 0x3) {
                                if (getBoardValue(wheelResult + 0x1, 0x0) == 0x0) {
                                    setBoardValueIfClear(++wheelResult, 0x0);
                                    wrapAround = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    markDirty(false, true);
                    // At difficulty 1, rows 0 and 2 at flag index 0 decide cells 79 (both passed)
                    // and 78 (both perfect).
                    if (layoutSpacing == 0x1) {
                        boolean bothPerfect = true;
                        allPassed = true;
                        for (int column = 0; column <= 2; column += 2) {
                            if (getBoardValue(column, 0x0) < 0x2) {
                                allPassed = false;
                            }
                            if (getBoardValue(column, 0x0) != 0x2) {
                                bothPerfect = false;
                            }
                        }
                        if (allPassed) {
                            markCellDone(79);
                        }
                        if (bothPerfect) {
                            markCellDone(78);
                        }
                    }
                } else if (layoutSpacing == 0x1) {
                    // The bounds check keeps animStep inside the current script row.
                    if (animStep < pathTargets[wheelResult].length) {
                        addExperience(pathTargets[wheelResult][animStep]);
                    }
                }
            } else {
                if (scrollX == 9) {
                    if (layoutSpacing == 0x0) {
                        // Unconfirmed rounds at difficulty 0 use the second-last script row, and
                        // animStep 0 to 2 picks cells 50 to 52.
                        addExperience(pathTargets[pathTargets.length - 0x2][animStep]);
                        switch (animStep) {
                            case 0:
                                markCellDone(50);
                                break;
                            case 1:
                                markCellDone(51);
                                break;
                            case 2:
                                markCellDone(52);
                                break;
                            default:
                                break;
                        }
                    }
                    if (layoutSpacing == 0x2) {
                        markCellDone(50);
                    }
                    if (perfectRound) {
                        markCellDone(54);
                        markCellDone(53);
                    }
                } else if (scrollX == 10) {
                    if (layoutSpacing == 0x2) {
                        if (widgetCount == 0x1) {
                            markCellDone(51);
                        }
                        if (widgetCount == 0x2) {
                            markCellDone(52);
                        }
                    }
                    if (perfectRound) {
                        if (widgetCount < 0x3) {
                            markCellDone(53);
                        }
                    }
                }
            }
        }
        // The summary waits until no kind-1 bubble remains, the slot sequence is idle, and nothing
        // is pending.
        if (!hasBubbleFor(spriteSheets[12], 0x1)) {
            if (!dealing) {
                if (!checkPending()) {
                    if (!hasAnyPending()) {
                        showSubmenu();
                        hideFlags[1] = false;
                        // Timer 1 is the 3000 started by updateBattle, so the summary opens either
                        // when it runs out or on a click on element 47.
                        if (isTimerExpired(1) || handleClick()) {
                            hideSubmenu();
                            int total = readInt(218);
                            int incomeMult = 0;
                            sliderDirty = false;
                            sliderDirty = scrollX == 9;
                            // At difficulty 2, focusedWidget's chips are added to the total and to
                            // the score, and then set to 0. sliderDirty then records whether that payout
                            // was above bonusTimer.
                            if (layoutSpacing == 0x2) {
                                total += (incomeMult = focusedWidget.chips);
                                animStep = sliderDirty ? 0 : widgetCount;
                                addScore(focusedWidget.chips, true);
                                focusedWidget.setChips(0);
                                sliderDirty = incomeMult > bonusTimer;
                            } else if (animStep != -1 && animStep < bonusValues.length) {
                                if (bonusValues[animStep] != -1) {
                                    incomeMult = bonusValues[animStep];
                                }
                            }
                            ScreenBase.setText(84, 4, formatNumber(achievementIndex, false));
                            ScreenBase.setText(84, 12, formatCompact(total));
                            ScreenBase.setText(84, 11, formatCompact(cooldownTicks));
                            ScreenBase.setText(84, 8, formatCompact(incomeMult));
                            // Text id 1091 + animStep names the column. An index of -1 shows "-".
                            ScreenBase.setText(84, 6, animStep != -1 ? ScreenBase.getString(1091 + animStep) : "-");
                            ScreenBase.setTextId(84, 2, sliderDirty ? 1066 : 1067);
                            flushSaveData();
                            queueScreen(50, true, true, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans down from the end and returns the highest index i where count >= thresholds[i]. It
     * returns -1 when count is below all thresholds or the array is empty. For {0,100,500} and a
     * count of 250 it returns 1.
     */
    public static int findTierIndex(int count, int[] thresholds) {
        int index = thresholds.length - 1;
        while (index >= 0) {
            if (count >= thresholds[index]) {
                break;
            }
            index--;
        }
        return index;
    }

    private static void resetPending() {
        rank = animLength = 0;
    }

    /**
     * The thresholds add up: an amount of 6 marks cells 13, 12 and 11, and an amount of 4 marks 12
     * and 11. The counter at 129 is checked against 1000 before the amount is added, so it can end
     * a little above 1000.
     */
    private static void awardBonus(int amount) {
        if (amount >= 0x6) {
            markCellDone(13);
        }
        if (amount >= 0x4) {
            markCellDone(12);
        }
        if (amount >= 0x2) {
            markCellDone(11);
        }
        int visits;
        if ((visits = readUnsignedShort(129)) <= 1000) {
            putShort(129, visits + amount);
            unlockThresholds(visits + amount, streakAchievements);
        }
        // Marks cell 14 only when the running total lands exactly on dragOffsetY - 1.
        if ((bonusAccum += amount) == (dragOffsetY - 1)) {
            markCellDone(14);
        }
    }

    /**
     * Pays each pot from index fadeStep down to 0 to the best non-folded player eligible for it,
     * announces the hand once per player and updates the outcome stats. It then starts timer 1 for
     * updateTurn.
     */
    private static void updateBattle() {
        Player player;
        popupVisible = false;
        roundStarted = false;
        // The best hand is revealed only when more than one unit is active, and only for the first
        // pot that pays out, because revealWinner is cleared after it.
        boolean revealWinner = countActiveUnits(false) > 1;
        boolean singleActive = hasSingleActiveUnit();
        int maxValue = 0;
        int maxIndex = -1;
        int winningChips = 0;
        // Reused for every pot. Its count, number, starts again from 0 each time.
        byte[] winners = new byte[widgetCount];
        // split each pot, from the last side pot down to the main pot
        while (fadeStep >= 0) {
            int number = 0;
            int rank = 0;
            int contenders = 0;
            // A player can contend for a pot only if not folded and with a position of at least
            // the pot index. rank is the best value among the contenders.
            for (int index = 0; index < widgetCount; index++) {
                if (!widgets[index].isFolded()) {
                    if (widgets[index].getPosition() >= fadeStep) {
                        ++contenders;
                        rank = ScreenBase.max(rank, widgets[index].getValue());
                    }
                }
            }
            for (int index = 0; index < widgetCount; index++) {
                if (!widgets[index].isFolded()) {
                    if (!singleActive) {
                        widgets[index].markShownCards();
                    }
                    if (widgets[index].getValue() == rank) {
                        if (widgets[index].getPosition() >= fadeStep) {
                            winners[number++] = (byte) index;
                        }
                    }
                    // maxIndex follows the best value over all non-folded players, whether or not
                    // they are eligible. Because the comparison is <=, the last of several equal
                    // values wins.
                    if (maxValue <= widgets[index].getValue()) {
                        maxValue = widgets[index].getValue();
                        maxIndex = index;
                    }
                }
            }
            if (number != 0) {
                // The pot is split by integer division: 100 among 3 winners pays 33 each, and the
                // leftover 1 goes to the first winner in seat order.
                widgets[winners[0]].addChips(animFrames[fadeStep] % number);
                int decayValue = animFrames[fadeStep] / number;
                for (int index = 0; index < number; index++) {
                    Player updatedPlayer;
                    (updatedPlayer = widgets[winners[index]]).addChips(decayValue);
                    // A win is announced only when the winners beat some other contender, or for
                    // the main pot at index 0. sittingOut is set so that a player winning several
                    // pots is announced only once in this call.
                    if ((contenders > 1 && number < contenders) || fadeStep == 0) {
                        if (!updatedPlayer.isAllIn() && updatedPlayer.isLocal()) {
                            recordStat(4, 1);
                        }
                        if (!(player = updatedPlayer).sittingOut) {
                            player.sittingOut = true;
                            int labelId = -1;
                            int levelId = -1;
                            boolean remaining = true;
                            // If every other player has folded, label 1058 is used and no level id
                            // is set.
                            for (int iteration = 0; iteration < widgetCount; iteration++) {
                                if (widgets[iteration] == player) {
                                    continue;
                                }
                                if (!widgets[iteration].isFolded()) {
                                    remaining = false;
                                }
                            }
                            if (remaining) {
                                labelId = 1058;
                            } else if (player.handValue >= 900000000) {
                                labelId = 1046;
                                levelId = 9;
                            } else if (player.handValue >= 800000000) {
                                labelId = 1049;
                                levelId = 8;
                            } else if (player.handValue >= 700000000) {
                                labelId = 1050;
                                levelId = 7;
                            } else if (player.handValue >= 600000000) {
                                labelId = 1051;
                                levelId = 6;
                            } else if (player.handValue >= 500000000) {
                                labelId = 1052;
                                levelId = 5;
                            } else if (player.handValue >= 400000000) {
                                labelId = 1053;
                                levelId = 4;
                            } else if (player.handValue >= 300000000) {
                                labelId = 1054;
                                levelId = 3;
                            } else if (player.handValue >= 200000000) {
                                labelId = 1055;
                                levelId = 2;
                            } else if (player.handValue >= 100000000) {
                                labelId = 1056;
                                levelId = 1;
                            } else if (player.handValue > 0x0) {
                                labelId = 1057;
                                levelId = 0;
                            }
                            if (player.isLocal()) {
                                if (!(levelId == -1 || (layoutSpacing == 0x4))) {
                                    markCellDone(levelId);
                                    markDirty(false, true);
                                }
                            }
                            if (labelId != -1) {
                                addMessage(player, ScreenBase.getString(labelId));
                            }
                            // The chip bubble starts and ends at the winner's seat position from
                            // cellIndices.
                            int seatId = player.seatNumber;
                            int x = cellIndices[seatId << 1];
                            int y = cellIndices[(seatId << 1) + 1];
                            Pile chipIcon = spriteSheets[12];
                            int delay = selectedIndex;
                            addBubble(x, y, x, y, chipIcon, 1, -1, 1, null, delay, false, delay);
                        }
                    }
                    // Only the local player's shares are added to winningChips, and each share
                    // goes to unlockUpTo while tiles are shown.
                    if (updatedPlayer.isLocal()) {
                        winningChips += decayValue;
                        if (resourceIndex > 0) {
                            unlockThresholds(decayValue, winAchievements);
                        }
                    }
                }
                if (revealWinner) {
                    player = widgets[maxIndex];
                    evaluateHand(player);
                    // Any card whose rank is not found in sizeBytes gets its high bit set, both
                    // the winner's hole cards and the first resourceCount entries of headerBytes.
                    for (int index = 0; index < player.getHoleCards().length; index++) {
                        if (!containsRank(player.getHoleCards()[index], sizeBytes, sizeBytes.length)) {
                            player.getHoleCards()[index] = setHighBit(player.getHoleCards()[index]);
                        }
                    }
                    for (int index = 0; index < resourceCount; index++) {
                        if (!containsRank(headerBytes[index], sizeBytes, sizeBytes.length)) {
                            headerBytes[index] = setHighBit(headerBytes[index]);
                        }
                    }
                }
                sliderDirty = focusedWidget.isAllIn();
                revealWinner = false;
            }
            // Moves to the next pot even when no eligible player was found.
            fadeStep--;
        }
        if (focusedWidget.isAllIn()) {
            recordStat(1, winningChips);
        }
        soundVolume = 0;
        resetPending();
        if (widgets[0].isLocal()) {
            sliderPressed = false;
            knobHeight = 0;
            sliderReleased = false;
            sliderMove = widgetCount;
            // knobHeight counts the folded opponents from index 1, so it excludes nodes[0].
            for (int index = 1; index < widgetCount; index++) {
                if (widgets[index].isFolded()) {
                    knobHeight++;
                }
                if (!widgets[index].isFolded()) {
                    // sliderReleased is set by an opponent still in whose two hole cards both have
                    // low nibble 0xC and whose value is below focusedWidget's.
                    if (getLowNibble(widgets[index].holeCards[0]) == 0xC) {
                        if (getLowNibble(widgets[index].holeCards[1]) == 0xC) {
                            if (widgets[index].getValue() < focusedWidget.getValue()) {
                                sliderReleased = true;
                            }
                        }
                    }
                }
            }
            // True when focusedWidget.isAllIn() and every opponent counted at the start has folded.
            sliderPressed = (focusedWidget.isAllIn() && knobHeight >= (sliderMove - 1));
            // Only on the fourth settlement at difficulty 2. perfectRound becomes true only if
            // focusedWidget has fewer chips than every opponent.
            if (layoutSpacing == 0x2) {
                tickCounter++;
                if (tickCounter == 0x4) {
                    if (sliderMove > 0x1) {
                        boolean ahead = true;
                        for (int index = 0x1; index < widgetCount; index++) {
                            if ((focusedWidget.getChips() >= widgets[index].getChips())) {
                                ahead = false;
                            }
                        }
                        perfectRound = ahead;
                    }
                }
            }
            if (!focusedWidget.isFolded()) {
                if ((focusedWidget.getValue() >= 0) && focusedWidget.getValue() < 100000000) {
                    if (expertMode) {
                        switch (knobHeight) {
                            case 1:
                                markCellDone(55);
                                break;
                            case 2:
                                markCellDone(56);
                                break;
                            case 3:
                                markCellDone(57);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // The slot counter goes up by one while both hole cards have low nibble 0xB or 0xC in
            // any mix, and goes back to 0 otherwise. Two qualifying rounds in a row reach 2 and
            // mark cell 43.
            if (getLowNibble(focusedWidget.holeCards[0]) == 0xC && getLowNibble(focusedWidget.holeCards[1]) == 0xC) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getLowNibble(focusedWidget.holeCards[0]) == 0xB && getLowNibble(focusedWidget.holeCards[1]) == 0xB) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getLowNibble(focusedWidget.holeCards[0]) == 0xC && getLowNibble(focusedWidget.holeCards[1]) == 0xB) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getLowNibble(focusedWidget.holeCards[0]) == 0xB && getLowNibble(focusedWidget.holeCards[1]) == 0xC) {
                setSaveSlot(getFlagByte() + 1);
            } else {
                setSaveSlot(0x0);
            }
            if (getFlagByte() == 0x2) {
                markCellDone(43);
            }
            // Cell 58 needs low nibbles 0x5 and 0x0 in either order, with at least one folded
            // opponent and focusedWidget still in.
            if (expertMode) {
                if (knobHeight > 0) {
                    if (!focusedWidget.isFolded()) {
                        if (getLowNibble(focusedWidget.holeCards[0]) == 0x5 && getLowNibble(focusedWidget.holeCards[1]) == 0x0) {
                            markCellDone(58);
                        } else if (getLowNibble(focusedWidget.holeCards[0]) == 0x0 && getLowNibble(focusedWidget.holeCards[1]) == 0x5) {
                            markCellDone(58);
                        }
                    }
                }
            }
            if (focusedWidget.isAllIn()) {
                int value;
                // The counter at 127 follows the same pattern as the one at 129: it is checked
                // against 1000 before the 1 is added.
                if ((value = readUnsignedShort(127)) <= 1000) {
                    putShort(127, value + 1);
                    unlockThresholds(value + 1, jackpotAchievements);
                }
                if (resourceCount == 0x3)
                    markCellDone(26);
                if (resourceCount == 0x4)
                    markCellDone(28);
                if (resourceCount == 0x5)
                    markCellDone(25);
                if (resourceCount == 0x0)
                    markCellDone(27);
                if (getLowNibble(focusedWidget.holeCards[0]) == 0x5 && getLowNibble(focusedWidget.holeCards[1]) == 0x0) {
                    markCellDone(10);
                } else if (getLowNibble(focusedWidget.holeCards[0]) == 0x0 && getLowNibble(focusedWidget.holeCards[1]) == 0x5) {
                    markCellDone(10);
                }
                // winStreak counts consecutive settlements in this branch. The else branch resets
                // it to 0.
                winStreak++;
                unlockThresholds(winStreak, bonusAchievements);
                if (sliderPressed) {
                    if (widgets[0].finished)
                        markCellDone(31);
                    if (expertMode)
                        markCellDone(24);
                    if (resourceCount > 0x3)
                        markCellDone(59);
                }
                if (sliderReleased)
                    markCellDone(32);
                if (focusedWidget.getValue() >= 0x0)
                    if (focusedWidget.getValue() < 100000000)
                        if (!sliderPressed && sliderMove == 0x2)
                            markCellDone(30);
                // Cell 29 is marked when drawPending is clear, and the flag is always cleared
                // afterward for the next round.
                if (!drawPending) {
                    markCellDone(29);
                }
                drawPending = false;
                if (layoutSpacing == 0x2) {
                    unlockThresholds(getTotalEarned() + focusedWidget.getChips(), coinAchievements);
                }
            } else {
                // When nodes[0] did not fold, level 0xA is applied. When it folded, a fade is
                // scheduled instead.
                if (!widgets[0].isFolded()) {
                    addExperience(0xA);
                    if (getLowNibble(focusedWidget.holeCards[0]) == 0xC) {
                        if (getLowNibble(focusedWidget.holeCards[1]) == 0xC) {
                            markCellDone(42);
                        }
                    }
                } else {
                    scheduleFade(2, 250L, 1, selectedIndex, true);
                }
                winStreak = 0;
            }
        }
        // awardBonus reads soundIndex after removeFinishedUnits has run.
        removeFinishedUnits();
        hideSubmenu();
        if (widgets[0].isLocal()) {
            if (widgets[0].isAllIn()) {
                addExperience(0x1E);
                awardBonus(soundIndex);
            }
        }
        // Timer 1 at 3000 is what updateTurn waits for before opening the summary.
        setTimer(1, 3000L, selectedIndex);
        pauseBubbleTimer();
        // When the countdown reaches 0, layoutWidth rises to the first bonusPath entry above it. With
        // layoutWidth 200 and bonusPath {100,400,800} it becomes 400, and the score line is shown
        // again.
        if (--layoutMargin <= 0 && layoutHeight != -1) {
            layoutMargin = tierLimits[layoutHeight];
            for (int index = 0; index < bonusPath.length; index++) {
                if (layoutWidth < bonusPath[index]) {
                    layoutWidth = bonusPath[index];
                    showScoreLine();
                    break;
                }
            }
        }
        updateUnitLinks();
        // If a transition starts, scrollY and the repaint request are left unchanged.
        if (tryStartTransition()) {
            return;
        }
        scrollY = 8;
        ScreenBase.refresh();
    }


	// ---- Seats, bet slider, buttons and card drawing ----
	/*
	 * Holds the table state and screen logic for a turn-based chip-and-bet card game in static fields.
	 * The live players sit in nodes, kept in seat order, and removed players move to spareWidgets. Button
	 * presses go through handleSpecialStep, which either commits a Player action or opens a raise
	 * slider. Pointer input on the slider is read by updateSlider, and updateSliderLayout snaps the
	 * value and moves the UI slots to match. After each turn, resolveTurn moves bets into animFrames,
	 * and tryStartTransition decides whether the round ends and which screen follows. Card values are
	 * packed bytes: the low nibble and bits 4–5 pick a sprite frame, and bit 7 adds an overlay.
	 */
    
    /**
     * Moves each link one step on from the previous one through selectNode(..., 0): dropTarget
     * first, then previousWidget, then rootWidget. With exactly two nodes, previousWidget is the new
     * dropTarget rather than one step further.
     */
    private static void updateUnitLinks() {
        Player player = selectNode(dropTarget, 0);
        previousWidget = widgetCount == 2 ? player : selectNode(player, 0);
        dropTarget = player;
        rootWidget = selectNode(previousWidget, 0);
    }
    
    /**
     * Returns true once the round is over and scrollY holds the next screen; false means
     * play goes on. animStep is the finishing place used to index bonusValues.
     */
    private static boolean tryStartTransition() {
        switch (layoutSpacing) {
            case 0:
                // A lone surviving node that is local finishes first and gets reward 0.
                if (widgetCount == 1 && widgets[0].isLocal) {
                    animStep = 0;
                    addScore(bonusValues[animStep], true);
                    scrollY = 9;
                    paused = true;
                    savedState = 0;
                    return true;
                }
                if (!widgets[0].isLocal) {
                    if (dragOffsetY > 2) {
                        // animStep is widgetCount here, and the reward is paid only when that
                        // index lies inside bonusValues.
                        animStep = widgetCount;
                        if (widgetCount < bonusValues.length) {
                            addScore(bonusValues[animStep], true);
                        }
                        scrollY = widgetCount <= 2 ? 9 : 10;
                        paused = true;
                        savedState = 0;
                        return true;
                    }
                    scrollY = 10;
                    paused = true;
                    savedState = 0;
                    return true;
                }
                break;
            case 1:
                // The condition reduces to "first node is local and more than one node remains",
                // so the round continues only in that case.
                if (widgets[0].isLocal && (widgetCount != 1 || !widgets[0].isLocal)) {
                    break;
                }
                // One place is taken off when the first node is local. Example: 4 nodes with a
                // non-local first gives place 4; 1 local node gives place 0.
                animStep = widgetCount - (widgets[0].isLocal ? 1 : 0);
                // The reward is paid only on the last round (bonusTimer == 1).
                if (widgetCount < bonusValues.length && bonusTimer == 1) {
                    addScore(bonusValues[animStep], true);
                    if (animStep < 3) {
                        scrollY = 9;
                        paused = true;
                        savedState = 0;
                        return true;
                    }
                    scrollY = 10;
                    paused = true;
                    savedState = 0;
                    return true;
                }
                scrollY = 10;
                paused = true;
                savedState = 0;
                return true;
            case 2:
                if (!widgets[0].isLocal) {
                    // A loss in this mode only counts a retreat and changes screen, without
                    // setting paused.
                    sliderWidth++;
                    scrollY = 10;
                    return true;
                }
                if (widgetCount == 1) {
                    sliderY++;
                    animStep = 0;
                    scrollY = 9;
                    paused = true;
                    savedState = 0;
                    return true;
                }
                break;
            case 3:
                if (widgetCount == 1) {
                    animStep = 0;
                    scrollY = 9;
                    addScore(bonusValues[animStep], true);
                    paused = true;
                    savedState = 0;
                    return true;
                }
                if (!isGridUsable(focusedWidget)) {
                    // When enough value remains, a 5000 ms timer starts and screen 13 follows,
                    // before any place is given.
                    if (readInt(218) * bonusValue >= layoutWidth << 1) {
                        setTimer(1, 5000L, selectedIndex);
                        scrollY = 13;
                        return true;
                    }
                    // animStep is set inside the condition, so it holds widgetCount - 1 even when
                    // the reward is skipped.
                    if ((animStep = widgetCount - 1) < bonusValues.length) {
                        addScore(bonusValues[animStep], true);
                        scrollY = 9;
                        syncAt();
                        paused = true;
                        savedState = 0;
                        return true;
                    }
                    scrollY = 10;
                    syncAt();
                    paused = true;
                    savedState = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Non-local subjects get only the submenu, and only while flag 4 is clear and no auto move has
     * run. Local subjects get the item 11 action panel rebuilt from their state.
     */
    private static void updatePlayerPanel(Player subject) {
        if (!subject.isLocal) {
            if (!isFlagSet(4) && !popupVisible) {
                showSubmenu();
            } else {
                hideSubmenu();
            }
            return;
        }
        hideSubmenu();

        setItemFlags(11, 0, 7, true);
        // Slot 2 is usable only while the subject has time left.
        setEnabled(11, 2, subject.hasTimeLeft());
        setTextId(11, 6, rootY == 0 ? 1031 : 1027);
        setTextId(11, 4, 1024);
        // Slot 1 and its label appear when the subject is called or can cover a call. The label is
        // either a fixed string or the shortfall budget - bet, with the number formatted under a
        // 10000 limit.
        boolean badge = subject.isCalled() || subject.canCoverCall();
        setEnabled(11, 1, badge);
        if (badge) {
            String text = subject.isCalled() ? ScreenBase.getString(1026) : formatWithId(1030, formatNumberLimited(rootY - subject.bet, true, 10000));
            setText(11, 5, text);
        }
        initItemState(11, 4);
    }
    
    /**
     * Handles a pending click on item commandType, slot commandValue. Returns true only when a player action
     * was committed; opening, stepping or cancelling the slider returns false.
     */
    private static boolean handleSpecialStep() {
        if (!dragMoved) {
            return false;
        }
        if (commandType == 11) {
            switch (commandValue) {
                case 0:
                    draggedWidget.fold();
                    break;
                case 1:
                    draggedWidget.call();
                    break;
                // Opens the raise slider on item 14, element 7.
                case 2:
                    queueEffect(1);
                    resetItem(11);
                    initItemState(14, 2);
                    // The track is inset by half a knob width on each side. Example: elemX 20,
                    // width 100, halfWidth 8 gives sliderHeight 28 and sliderMin 84.
                    int halfWidth = spriteSheets[6].getFrameWidth(10) / 2;
                    knobWidth = 14;
                    knobHeight = 7;
                    loadItem(knobWidth, knobHeight);
                    int baseX = ScreenBase.itemX;
                    sliderMin = ScreenBase.itemWidth - (halfWidth << 1);
                    sliderMove = sliderHeight = baseX + halfWidth;
                    // The range runs from min(targetBet, maxRaise) to maxRaise. The start value is
                    // that minimum, and the step is two base units.
                    sliderMax = ScreenBase.min(draggedWidget.targetBet, draggedWidget.timeout);
                    sliderValue = draggedWidget.timeout;
                    knobX = sliderMax;
                    sliderStep = layoutWidth << 1;
                    sliderChanged = false;
                    updateSliderLayout();
                    return false;
                case 3:
                    draggedWidget.setRaise();
                    break;
                default:
                    break;
            }
            return true;
        }
        if (commandType == 14) {
            switch (commandValue) {
                case 2:
                    queueEffect(6);
                    sliderStep = 1;
                    // Fine step down by a tenth of two base units, at least 1 (layoutWidth 50 gives
                    // 10). sliderStep is set to 1 first so updateSliderLayout does not snap the value
                    // back to the coarse step.
                    knobX -= ScreenBase.max(1, (layoutWidth << 1) / 10);
                    updateSliderLayout();
                    return false;
                case 3:
                    queueEffect(9);
                    sliderStep = 1;
                    knobX += ScreenBase.max(1, (layoutWidth << 1) / 10);
                    updateSliderLayout();
                    return false;
                case 5:
                    resetItem(14);
                    Player column = draggedWidget;
                    // Writes the chosen value into targetBet before commitBet, so the commit uses
                    // the slider value.
                    int dragPos = knobX;
                    Player player = column;
                    column.targetBet = dragPos;
                    player.settleBet();
                    break;
                case 6:
                    // Cancel closes the slider and returns to the item 11 panel without acting.
                    queueEffect(0);
                    resetItem(14);
                    initItemState(11, 4);
                    return false;
                default:
                    break;
            }
            return true;
        }
        return false;
    }
    
    private static void updateSliderLayout() {
        // Snap the value to the step and keep it inside the slider range
        if (knobX != sliderValue) {
            // Integer division rounds toward zero. Example: step 100 turns 250 into 200, then the
            // clamp keeps it within sliderMax..sliderValue.
            knobX = knobX / sliderStep * sliderStep;
            knobX = ScreenBase.clamp(sliderMax, sliderValue, knobX);
        }
        if (sliderValue == sliderMax) {
            knobY = sliderHeight;
        } else {
            // The product is done in long so that large ranges cannot overflow int. Example:
            // sliderHeight 28, sliderMin 84, range 100..500 and value 300 give 28 + 84*200/400 = 70. The
            // branch above avoids dividing by zero when the range is empty.
            knobY = (int) (sliderHeight + (long) sliderMin * (knobX - sliderMax) / (sliderValue - sliderMax));
        }
        switch (knobWidth) {
            case 14:
                setItemX(knobWidth, 4, knobY);
                setItemX(knobWidth, 8, knobY);
                setItemX(knobWidth, 9, knobY);
                // The label shows the value until it reaches the grid's bet plus chips; then it
                // shows fixed text 1028.
                if (knobX < focusedWidget.bet + focusedWidget.chips) {
                    setText(knobWidth, 9, formatCompact(knobX));
                    return;
                }
                setTextId(knobWidth, 9, 1028);
                return;
            case 15:
                setItemX(knobWidth, 21, knobY);
                setItemX(knobWidth, 23, knobY);
                setItemX(knobWidth, 24, knobY);
                
                // The label reads "value/limit", both multiplied by bonusValue.
                StringBuffer combined = new StringBuffer();
                combined.append(formatNumber(knobX * bonusValue, true));
                combined.append("/");
                combined.append(formatNumber(idleTicks * bonusValue, true));
                setText(knobWidth, 24, combined.toString());
                setText(knobWidth, 17, formatNumber(knobX * bonusValue + focusedWidget.chips, true));
                setText(knobWidth, 16, formatNumber(readInt(218) - knobX, true));
                // Element 18 is widened to end at the knob, so it works as a fill bar.
                loadItem(knobWidth, 18);
                ScreenBase.itemWidth = knobY - ScreenBase.itemX;
                storeItem(knobWidth, 18);
                return;
            case 18:
                setItemX(18, 10, knobY);
                return;
            case 25:
                // knobHeight picks which setting the slider edits; the value is stored straight into
                // that setting and offsets the label string ids.
                switch (knobHeight) {
                    case 29:
                        dragOffsetY = knobX;
                        setItemX(25, 11, knobY);
                        setTextId(25, 26, 2111 + dragOffsetY);
                        setTextId(25, 33, 75 + knobX);
                        break;
                    case 30:
                        blinkSpeed = knobX;
                        setItemX(25, 12, knobY);
                        setTextId(25, 27, 2096 + blinkSpeed);
                        setTextId(25, 33, 78 + knobX);
                        return;
                    case 31:
                        layoutHeight = knobX;
                        setItemX(25, 13, knobY);
                        setTextId(25, 25, 2093 + layoutHeight);
                        setTextId(25, 33, 81 + knobX);
                        return;
                    default:
                        return;
                }
                return;
            case 42:
                setItemX(knobWidth, 17, knobY);
                return;
            case 48:
                setItemX(48, 2, knobY);
                return;
            case 68:
                setItemY(knobWidth, 8, knobY);
                return;
            case 70:
                setItemY(70, 7, knobY);
                return;
            case 74:
                setItemY(knobWidth, 18, knobY);
                return;
            case 78:
                setItemY(78, 15, knobY);
                // The second slot moves by -anchor, opposite to the value.
                setItemY(78, 17, -knobX);
                return;
            case 82:
                setItemY(knobWidth, 17, knobY);
                return;
            case 86:
                setItemY(knobWidth, 11, knobY);
                setItemY(knobWidth, 13, -knobX);
                return;
            case 88:
                setItemY(knobWidth, 10, knobY);
                return;
            case 91:
                setItemY(91, 8, knobY);
                setItemY(91, 10, -knobX);
                return;
            default:
                return;
        }
    }
    
    /**
     * Reads pointer input on slider element (knobWidth, knobHeight) and plays feedback on release. Returns
     * true only when a drag changed anchor.
     */
    private static boolean updateSlider() {
        if (knobHeight != -1 && hasElement(knobWidth, knobHeight)) {
            loadItem(knobWidth, knobHeight);
            // Runs on a release inside the element, or once a pressed pointer leaves it.
            if (ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight) && ScreenBase.isPointerReleased() || sliderLocked && !ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                switch (knobWidth) {
                    case 14:
                        // On item 14, the effect depends on whether the knob ended right or left
                        // of where it was at the previous release.
                        if (sliderMove < knobY) {
                            queueEffect(9);
                            sliderLocked = false;
                            break;
                        }
                        if (sliderMove > knobY) {
                            queueEffect(6);
                            sliderLocked = false;
                            break;
                        }
                        if (sliderMove == knobY && sliderLocked) {
                            queueEffect(9);
                            sliderLocked = false;
                        }
                        break;
                    default:
                        if (sliderLocked) {
                            queueEffect(9);
                            sliderLocked = false;
                            break;
                        }
                        if (sliderDirty && sliderMove != knobY) {
                            queueEffect(9);
                            sliderDirty = false;
                        }
                        break;
                }
                // The release state is recorded so the next release compares against this knob
                // position.
                sliderDirty = true;
                sliderMove = knobY;
            }
            if (ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight) && ScreenBase.isPointerPressed()) {
                sliderLocked = true;
            }
            if (ScreenBase.isPointerDragged() && ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                int oldDragX = knobX;
                // Map the pointer position onto the value range, rounded to the nearest value
                knobY = ScreenBase.clamp(sliderHeight, sliderHeight + sliderMin, sliderChanged ? ScreenBase.pointerY : ScreenBase.pointerX);
                // Adding sliderMin/2 rounds to the nearest value. Example: sliderHeight 28, sliderMin 84,
                // range 100..500, pointer 49 gives (21*400+42)/84 = 100, so anchor is 200.
                knobX = (int) (((long) (knobY - sliderHeight) * (sliderValue - sliderMax) + sliderMin / 2) / sliderMin);
                knobX += sliderMax;
                if (knobWidth == 14) {
                    // A drag restores the coarse step that the fine +/- buttons set to 1.
                    sliderStep = layoutWidth << 1;
                }
                updateSliderLayout();
                return oldDragX != knobX;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Counts players who have not folded. With skipFinished it also leaves out finished players.
     */
    private static int countActiveUnits(boolean skipFinished) {
        int count = 0;
        for (int i = 0; i < widgetCount; ++i) {
            if (widgets[i].folded) {
                continue;
            }
            if (skipFinished) {
                if (!widgets[i].finished) {
                    ++count;
                }
                continue;
            }
            ++count;
        }
        return count;
    }
    
    /**
     * Moves every player with no chips left into spareWidgets and widgetTexts; the local player is
     * kept in difficulty 3. After each removal the scan restarts from index 0, because the array
     * has shifted. Shifting keeps seat order, dealer ends up as the last player removed, and
     * soundIndex gives how many were removed.
     */
    private static void removeFinishedUnits() {
        soundIndex = 0;
        do {
            boolean found = false;
            int i = 0;
            while (i < widgetCount) {
                if (widgets[i].chips <= 0) {
                    if (widgets[i].isLocal && layoutSpacing == 3) {
                        ++i;
                        continue;
                    }
                    int index = i;
                    soundWidget = widgets[index];
                    spareWidgets[widgetIndex++] = soundWidget;
                    widgetTexts[dragOffsetX++] = soundWidget.displayName();
                    widgets[index] = null;
                    while (index < widgetCount - 1) {
                        widgets[index] = widgets[index + 1];
                        widgets[index + 1] = null;
                        ++index;
                    }
                    --widgetCount;
                    updateButtons();
                    ++soundIndex;
                    found = true;
                }
                if (found) break;
                ++i;
            }
            if (!found) break;
        } while (true);
    }
    
    /**
     * Adds up to soundCount new players, each in the lowest free seat, and stops when 9 seats are
     * filled. bonusTimer drops once per call.
     */
    private static void spawnUnits() {
        ScreenBase.resetRandom();
        int spawn = 0;
        while (spawn < soundCount) {
            int seat;
            if (widgetCount == 9) {
                seat = -1;
            } else {
                seat = 0;
                // A single pass finds the lowest gap only because nodes is sorted by seat.
                // Example: seats 0,1,3 move seat to 1, then 2, and 3 does not match, so seat 2 is
                // used.
                for (int j = 0; j < widgetCount; ++j) {
                    if (widgets[j].seatNumber != seat) continue;
                    ++seat;
                }
            }
            int seatNo = seat;
            if (seat == -1) break;
            Player player = new Player(seatNo, 0);
            // Random chips between 1000 and bonusDelay*9/soundCount, rounded down to a multiple of
            // two base units. Example: layoutWidth 50 and a roll of 2370 give 2300.
            player.setChips(ScreenBase.random(1000, bonusDelay * 9 / soundCount) / (layoutWidth << 1) * (layoutWidth << 1));
            player.reset_hand();
            insertPlayer(player);
            ++spawn;
        }
        --bonusTimer;
        updateButtons();
    }
    
    /**
     * Appends the player, then bubbles it left until seat order holds again. The array must have
     * room for one more entry.
     */
    private static void insertPlayer(Player player) {
        widgets[widgetCount++] = player;
        for (int i = widgetCount - 1; i > 0 && widgets[i].seatNumber < widgets[i - 1].seatNumber; --i) {
            Player tmp = widgets[i - 1];
            widgets[i - 1] = widgets[i];
            widgets[i] = tmp;
        }
    }
    
    /**
     * Syncs seat markers 0..8 on item 9 with whether a player with that seat exists, live or dead.
     * The layout is refreshed only when some visibility changed while one of three screens is
     * selected.
     */
    private static void updateButtons() {
        boolean changed = false;
        for (int slot = 8; slot >= 0; --slot) {
            boolean present = findUnitByKind(slot) != null;
            loadItem(9, slot + 14);
            if (ScreenBase.itemVisible != present) {
                changed = true;
                ScreenBase.itemVisible = present;
                storeItem(9, slot + 14);
            }
            setEnabled(9, slot + 3, present);
        }
        if (changed && (selectedIndex == 34 || selectedIndex == 35 || selectedIndex == 22)) {
            refresh();
        }
    }
    
    /**
     * Matches by reference and returns -1 when the player is not live.
     */
    private static int findPlayerIndex(Player player) {
        for (int i = 0; i < widgetCount; ++i) {
            if (player != widgets[i]) continue;
            return i;
        }
        return -1;
    }
    
    /**
     * Searches live players first, then removed ones. Returns null before nodes is allocated or
     * when no player has that seat.
     */
    private static Player findUnitByKind(int kind) {
        int activeIndex;
        if (widgets == null) {
            return null;
        }
        int j = 0;
        while (true) {
            if (j >= widgetCount) {
                activeIndex = -1;
                break;
            }
            if (kind == widgets[j].seatNumber) {
                activeIndex = j;
                break;
            }
            ++j;
        }
        int activeSlot = activeIndex;
        if (activeIndex == -1) {
            int deadIndex;
            int k = 0;
            while (true) {
                if (k >= widgetIndex) {
                    deadIndex = -1;
                    break;
                }
                if (kind == spareWidgets[k].seatNumber) {
                    deadIndex = k;
                    break;
                }
                ++k;
            }
            int deadSlot = deadIndex;
            if (deadIndex == -1) {
                return null;
            }
            return spareWidgets[deadSlot];
        }
        return widgets[activeSlot];
    }
    
    /**
     * True when exactly one player has not folded.
     */
    private static boolean hasSingleActiveUnit() {
        int inactive = 0;
        for (int i = 0; i < widgetCount; ++i) {
            if (!widgets[i].folded) continue;
            ++inactive;
        }
        if (widgetCount - inactive == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves bets into animFrames in the index order that sortedOrder returns for the bets, and adds
     * each bet as it stands at that moment to the player's winnings.
     */
    private static void resolveTurn() {
        if (!isFlagSet(4) && !popupVisible) {
            queueEffect(11);
        }
        int[] seats = new int[widgetCount];
        for (int i = 0; i < widgetCount; ++i) {
            seats[i] = widgets[i].bet;
        }
        int[] order = ScreenBase.sortedOrder(seats);
        for (int i = 0; i < widgetCount; ++i) {
            int idx = order[i];
            int gain = widgets[idx].bet;
            Player player = widgets[idx];
            player.winnings += player.bet;
            if (gain == 0) continue;
            widgets[idx].position = fadeStep;
            // A finished player who still faces other active players caps a slot. Every player
            // gives up to that player's bet, the sum goes to the current slot, and a new slot
            // opens unless the capping player folded. Example: bets 100 (finished), 300, 300 put
            // 300 into the slot and leave 0, 200, 200.
            if (widgets[idx].finished && !hasSingleActiveUnit() && rootY > 0) {
                int moved = 0;
                for (int j = 0; j < widgetCount; ++j) {
                    int cut = ScreenBase.min(widgets[j].bet, gain);
                    Player other = widgets[j];
                    other.setBet(other.bet + -cut);
                    // a player whose chips go into this pot can win it, even if nothing of his bet is left
                    if (cut > 0) other.position = fadeStep;
                    moved += cut;
                }
                rootY -= gain;
                int[] totals = animFrames;
                int slot = fadeStep;
                totals[slot] = totals[slot] + moved;
                if (widgets[idx].folded) continue;
                fadeStep++;
                continue;
            }
            // Otherwise the whole bet goes to the current slot and the bet is cleared.
            int[] totals = animFrames;
            int slot = fadeStep;
            totals[slot] = totals[slot] + gain;
            widgets[idx].setBet(0);
        }
        resetPending();
        // All slot totals are added to animLength, and the running total is stored by
        // getMaxCards().
        for (int i = 0; i < animFrames.length; ++i) {
            animLength += animFrames[i];
        }
        bonusAchievements[getMaxCards()] = animLength;
    }
    
    private static int getFrameIndex(int card) {
        // Frames come in groups of 13. Example: card 0x25 gives group 2, nibble 5, frame 31.
        return getFlagBits(card) * 13 + getLowNibble(card);
    }
    
    public static final void drawCard(Graphics graphics, int card, int x, int y) {
        spriteSheets[2].drawFrame(graphics, getFrameIndex(card), x, y);
        // Bit 7, as set by setHighBit, draws overlay frame 79 on top of the card.
        boolean marked = (card & 0x80) != 0;
        if (marked) {
            spriteSheets[2].drawFrame(graphics, 79, x, y);
        }
    }
    
    public static final void drawCardBack(Graphics graphics, int x, int y) {
        // The back frame is shifted by lastRow, and overlay 79 is always drawn on top.
        spriteSheets[2].drawFrame(graphics, 80 + lastRow, x, y);
        spriteSheets[2].drawFrame(graphics, 79, x, y);

    }
    
    public static final int getLowNibble(int value) {
        // -1 marks "no card" and is passed through rather than masked.
        if (value == -1) {
            return -1;
        }
        return value & 0xF;
    }
    
    public static final int getFlagBits(int value) {
        if (value == -1) {
            return -1;
        }
        return (value >> 4) & 0x3;
    }
    
    private static byte setHighBit(int value) {
        return (byte) (value | 0x80);
    }
    
    private static byte readNextByte() {
        // Takes bytes from the end of resourceData, so resourceOffset must be above 0 and shrinks by one
        // on each call.
        return resourceData[--resourceOffset];
    }
    


	// ---- Hand evaluation and table counters ----
	/**
	 * Scores and analyses card hands for a table of players, keeping all state in shared static
	 * fields. evaluateHand merges one player's hole cards with the first resourceCount shared cards in
	 * headerBytes, counts ranks and suits, picks the best five cards and stores one int in player.handValue.
	 * analyzeHand first calls resetCounters, then turns three to five cards into per-suit rank bit
	 * masks and fills cellGrid rows with up to two cards that would improve the hand, flagging
	 * each filled row in gridColumns. The small accessors report seat, pot and stake values from the
	 * same fields, and every call overwrites the shared scratch arrays.
	 */

    /**
     * Requires configBytes to fit the hole cards plus resourceCount bytes, and requires audioData,
     * rankBytes, pairRanks, tripleRanks and sizeBytes to be allocated. The result is a category base
     * plus rank bits. Example: one pair of rank 3 with kickers 10, 8 and 5 gives 100000000 + 65536
     * + 1024 + 256 + 32 = 100066848.
     */
    private static void evaluateHand(Player player) {
        byte[] cards;
        // cardCount covers only the real cards; configBytes may be longer, and its extra slots
        // stay -1.
        int cardCount = (cards = player.holeCards).length + resourceCount;
        // Clearing to -1 first keeps cards from an earlier call out of the unused tail.
        for (int i = 0; i < configBytes.length; i++) {
            configBytes[i] = (byte) -1;
        }
        System.arraycopy(cards, 0, configBytes, 0, cards.length);
        System.arraycopy(headerBytes, 0, configBytes, cards.length, resourceCount);
        audioIndex = 0;
        byte[] sorted = configBytes;
        // sort cards by rank, highest first
        for (int numberInfo3 = 0; numberInfo3 < sorted.length; numberInfo3++) {
            // Bubble sort over the whole buffer, padding included; later steps depend on the
            // descending order, since the flush pick takes the first five suited cards and the
            // straight picks accept only strictly falling ranks.
            for (int m = 0; m <= sorted.length - 2 - numberInfo3; m++) {
                if (getLowNibble(sorted[m]) < getLowNibble(sorted[m + 1])) {
                    byte t = sorted[m];
                    sorted[m] = sorted[m + 1];
                    sorted[m + 1] = t;
                }
            }
        }
        boolean isFlush = false;
        int flushSuit = -1;
        boolean isStraight = false;
        int fourC = 0;
        int quadNumberInfo = 0;
        int threeC = 0;
        int twoC = 0;
        fillByteBlock(audioData);
        fillByteBlock(rankBytes);
        // Counts only the first cardCount entries.
        for (int c = 0; c < cardCount; c++) {
            int number = getLowNibble(configBytes[c]);
            int color = getFlagBits(configBytes[c]);
            audioData[number]++;
            rankBytes[color]++;
        }
        // The first suit with five or more cards becomes the flush suit.
        for (int a = 0; a < 4; a++) {
            if (rankBytes[a] >= 5) {
                flushSuit = a;
                isFlush = true;
                break;
            }
        }
        // straightHigh ends as the top rank of the highest run of five or more consecutive ranks,
        // or -1 when there is none.
        int straightHigh = -1;
        int straightC;
        // an ace also counts as the lowest card of a straight
        int straightC2 = straightC = audioData[12] > 0 ? 1 : 0;
        boolean gapSeen = false;
        // One pass from the lowest rank upward records pair, triple and quad ranks in ascending
        // order and extends the run counter, which any absent rank resets. Example: ace, 0, 1, 2
        // and 3 present gives straightC 1 before the loop and 5 at rank 3, so straightHigh is 3.
        for (int number2 = 0; number2 < 13; number2++) {
            switch (audioData[number2]) {
                case 2:
                    pairRanks[twoC++] = (byte) number2;
                    break;
                case 3:
                    tripleRanks[threeC++] = (byte) number2;
                    break;
                case 4:
                    fourC = 1;
                    quadNumberInfo = number2;
                    break;
                default:
                    break;
            }
            if (audioData[number2] > 0) {
                straightC++;
                straightC2++;
                if (straightC >= 5) {
                    straightHigh = number2;
                    isStraight = true;
                }
            } else {
                straightC = 0;
                if (gapSeen) {
                    straightC2 = 0;
                    gapSeen = false;
                } else {
                    gapSeen = true;
                }
            }
        }
        // The two flags can come from different cards, so this counts flush-suit cards inside the
        // straight's window, where the ace counts in the window ending at rank 3; with fewer than
        // five the straight flag is dropped and the hand falls through to the later branches.
        if (isFlush && isStraight) {
            int inSuit = 0;
            for (int m2 = 0; m2 < cardCount; m2++) {
                if ((getLowNibble(configBytes[m2]) > straightHigh - 5 && getLowNibble(configBytes[m2]) <= straightHigh || getLowNibble(configBytes[m2]) == 12 && straightHigh == 3) && flushSuit == getFlagBits(configBytes[m2])) {
                    inSuit++;
                }
            }
            if (inSuit < 5) {
                isStraight = false;
            }
        }
        int handType;
        // Top category: suited cards of rank 8..12 are picked, and the strictly falling rank test
        // skips any repeated rank.
        if (isStraight && isFlush && straightHigh == 12) {
            for (int m3 = 0; m3 < cardCount; m3++) {
                if (getLowNibble(configBytes[m3]) > 7 && getFlagBits(configBytes[m3]) == flushSuit && (audioIndex == 0 || getLowNibble(configBytes[m3]) < getLowNibble(sizeBytes[audioIndex - 1]))) {
                    sizeBytes[audioIndex++] = configBytes[m3];
                }
            }
            handType = 900000000;
        } else if (isStraight && isFlush) {
            // One suited card per rank inside the window; for a run ending at rank 3 the ace fails
            // this test, so only four are picked and the kicker loop adds the highest remaining
            // card.
            for (int m4 = 0; m4 < cardCount; m4++) {
                if (getLowNibble(configBytes[m4]) > straightHigh - 5 && getLowNibble(configBytes[m4]) <= straightHigh && getFlagBits(configBytes[m4]) == flushSuit && (audioIndex == 0 || getLowNibble(configBytes[m4]) < getLowNibble(sizeBytes[audioIndex - 1]))) {
                    sizeBytes[audioIndex++] = configBytes[m4];
                }
            }
            // The base plus the high rank shifted above bit 13, so straight flushes differ only by
            // their top card.
            handType = 800000000 + (1 << getLowNibble(straightHigh) << 13);
        } else if (fourC != 0) {
            // All four cards of the quad rank are picked; the fifth card comes from the kicker
            // loop.
            for (int m5 = 0; m5 < cardCount; m5++) {
                if (getLowNibble(configBytes[m5]) == quadNumberInfo) {
                    sizeBytes[audioIndex++] = configBytes[m5];
                }
            }
            handType = 700000000 + (1 << getLowNibble(quadNumberInfo) << 13);
        } else if (threeC == 1 && twoC > 0 || threeC == 2) {
            byte triNumberInfo;
            byte pairNumberInfo;
            // tripleRanks is ascending, so index 1 is the higher triple and index 0 the lower.
            if (threeC == 2) {
                triNumberInfo = tripleRanks[1];
                pairNumberInfo = tripleRanks[0];
            } else {
                triNumberInfo = tripleRanks[0];
                pairNumberInfo = pairRanks[twoC - 1];
            }
            // At most two cards of the pair rank are taken, which matters when that rank came from
            // a triple.
            int twoCopyCount = 0;
            for (int m6 = 0; m6 < cardCount; m6++) {
                if (getLowNibble(configBytes[m6]) == triNumberInfo) {
                    sizeBytes[audioIndex++] = configBytes[m6];
                } else if (getLowNibble(configBytes[m6]) == pairNumberInfo && twoCopyCount < 2) {
                    sizeBytes[audioIndex++] = configBytes[m6];
                    twoCopyCount++;
                }
            }
            // The triple rank is shifted by 14 and the pair rank not at all, so the triple decides
            // first. Example: triple rank 5 with pair rank 9 adds 524288 + 512 = 524800 to the base.
            handType = 600000000 + (1 << getLowNibble(triNumberInfo) << 14) + (1 << getLowNibble(pairNumberInfo));
        } else if (isFlush) {
            // Because the buffer is sorted, the first five suited cards are the five highest; each
            // adds Card.rankWeight for its rank, with the second argument falling from 5 for
            // the top card to 1 for the fifth.
            int flushScore = 0;
            for (int m7 = 0; m7 < cardCount; m7++) {
                if (getFlagBits(configBytes[m7]) == flushSuit && audioIndex < 5) {
                    flushScore += Card.rankWeight(getLowNibble(configBytes[m7]), 5 - audioIndex);
                    sizeBytes[audioIndex++] = configBytes[m7];
                }
            }
            handType = flushScore + 500000000;
        } else if (isStraight) {
            for (int m8 = 0; m8 < cardCount; m8++) {
                if (getLowNibble(configBytes[m8]) > straightHigh - 5 && getLowNibble(configBytes[m8]) <= straightHigh && (audioIndex == 0 || getLowNibble(configBytes[m8]) < getLowNibble(sizeBytes[audioIndex - 1]))) {
                    sizeBytes[audioIndex++] = configBytes[m8];
                }
            }
            handType = 400000000 + (1 << getLowNibble(straightHigh) << 13);
        } else if (threeC == 1) {
            for (int m9 = 0; m9 < cardCount; m9++) {
                if (getLowNibble(configBytes[m9]) == tripleRanks[0]) {
                    sizeBytes[audioIndex++] = configBytes[m9];
                }
            }
            handType = 300000000 + (1 << getLowNibble(tripleRanks[0]) << 13);
        } else if (twoC >= 2) {
            byte pairRank1 = pairRanks[twoC - 1];
            byte pairRank2 = pairRanks[twoC - 2];
            for (int m10 = 0; m10 < cardCount; m10++) {
                if (getLowNibble(configBytes[m10]) == pairRank2 || getLowNibble(configBytes[m10]) == pairRank1) {
                    sizeBytes[audioIndex++] = configBytes[m10];
                }
            }
            // Example: pairs of rank 10 and 4 add 16777216 + 131072 = 16908288 to the base.
            handType = 200000000 + (1 << getLowNibble(pairRank1) << 14) + (1 << getLowNibble(pairRank2) << 13);
        } else if (twoC == 1) {
            for (int m11 = 0; m11 < cardCount; m11++) {
                if (getLowNibble(configBytes[m11]) == pairRanks[0]) {
                    sizeBytes[audioIndex++] = configBytes[m11];
                }
            }
            handType = 100000000 + (1 << getLowNibble(pairRanks[0]) << 13);
        } else {
            handType = 0;
        }
        // fill up to five cards with the highest remaining kickers
        int handType2 = 0;
        // Each pass finds the highest-ranked card not yet picked, comparing whole card bytes, and
        // adds 1 << rank; the loop stops at five cards or once every real card is used, so a
        // two-card hand has at most two kicker bits.
        while (audioIndex < cardCount && audioIndex < 5) {
            int handType3 = -1;
            for (int m12 = 0; m12 < cardCount; m12++) {
                boolean exists = false;
                for (int m13 = 0; m13 < audioIndex; m13++) {
                    if ((sizeBytes[m13] & 255) == (configBytes[m12] & 255)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists && (handType3 == -1 || getLowNibble(configBytes[m12]) > getLowNibble(configBytes[handType3]))) {
                    handType3 = m12;
                }
            }
            sizeBytes[audioIndex++] = configBytes[handType3];
            handType2 += 1 << getLowNibble(configBytes[handType3]);
        }
        // Category base plus kicker bits; branches that already picked five cards leave the kicker
        // sum at 0.
        player.handValue = handType + handType2;
    }

    /**
     * Linear search over the first length entries, comparing both sides as unsigned bytes; a
     * length of 0 returns false.
     */
    private static boolean containsRank(int rank, byte[] dominationList, int length) {
        int currentRank = rank & 255;
        for (int i = 0; i < length; i++) {
            if (currentRank == (dominationList[i] & 255)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the shared-card count to a card count: no shared cards gives 2, three to five give the
     * same number, and any other count, such as 1 or 2, gives -1.
     */
    public static final int getMaxCards() {
        switch(resourceCount) {
            case 0:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Allocates the result tables on first use and then resets them; every candidate slot gets a
     * fresh Message, so no rank or suit carries over from the previous analysis. Afterwards every
     * row count is -1, no flags are set, and cellWidth, cellHeight and gridRows read -1.
     */
    private static void resetCounters() {
        int i;
        int i2;
        if (tierCounts == null) {
            tierCounts = new int[11];
        }
        for (i2 = 0; i2 < 11; i2++) {
            tierCounts[i2] = -1;
        }
        if (cellGrid == null) {
            cellGrid = new Card[11][2];
        }
        for (i2 = 0; i2 < 11; i2++) {
            for (int l = 0; l < 2; l++) {
                cellGrid[i2][l] = new Card();
            }
        }
        if (gridSizes == null) {
            gridSizes = new int[4];
        }
        for (i = 0; i < 4; i++) {
            gridSizes[i] = 0;
        }
        gridColumns = 0;
        gridRows = -1;
        cellWidth = -1;
        cellHeight = -1;
        gridReady = false;
    }

    /**
     * Only hands of three, four or five cards are analysed; any other info returns at once and
     * leaves the previous tables as they were. Rows are built in the order 10, 9, 8, 7, 6, 5 and
     * 4, and then each row's two slots are ordered.
     */
    private static void analyzeHand(Card[] player_hand, int info) {
        if (info != 3 && info != 4 && info != 5) {
            return;
        }
        resetCounters();
        // one rank bit mask per suit; bit 0 is the low ace, bits 1..13 are ranks 0..12
        int[] list = new int[4];
        // handSize equals info; only that many leading entries of player_hand are read.
        int handSize = 3 + (info - 3);
        for (int i = 0; i < handSize; i++) {
            // Since + binds tighter than <<, rank r sets bit r + 1, which leaves bit 0 free for
            // the ace's low position.
            list[player_hand[i].getSuit()] |= 1 << player_hand[i].getRank() + 1;
        }
        int allRanks = list[1] | list[2] | list[0] | list[3];
        // Scanning from the top, the first hit fixes cellWidth at the highest rank and the last
        // hit leaves cellHeight at the lowest. Example: ranks 2, 7 and 12 give cellWidth 12 and
        // cellHeight 2.
        for (int j = 13; j > 0; j--) {
            if ((allRanks & 1 << j) != 0) {
                if (cellWidth == -1) {
                    cellWidth = j - 1;
                }
                cellHeight = j - 1;
            }
        }
        // trap marks the top of the current window; a present rank more than three below it starts
        // a new window. Bit 0 is still clear here, so the ace only counts high. Example: bits 13
        // and 11 differ by 2, giving runLen 2 and gridReady true.
        int runLen = 0;
        int trap = -1;
        boolean firstGap = false;
        for (int j = 13; j > -1; j--) {
            if ((allRanks & 1 << j) != 0) {
                if (trap == -1) {
                    trap = j;
                }
                if (trap - j < 4) {
                    if (++runLen >= 2) {
                        firstGap = true;
                    }
                } else {
                    trap = j;
                    runLen = 1;
                }
            }
        }
        gridReady = firstGap;
        // Counts bits 1..13 of each suit mask.
        for (int suit = 0; suit < 4; suit++) {
            int inList = 0;
            for (int k = 13; k > 0; k--) {
                if ((list[suit] & 1 << k) != 0) {
                    inList++;
                }
            }
            gridSizes[suit] = inList;
        }
        // royal flush draw
        for (int suit = 0; suit < 4; suit++) {
            // Bit 13 (0x2000) is rank 12; copying it to bit 0 lets the ace also count low in later
            // scans.
            if ((list[suit] & 0x2000) != 0) {
                list[suit] |= 1;
            }
            int inList = 0;
            int second = -1;
            boolean fourth = false;
            // Bits 9..13 are the five highest ranks, and the window test cannot fail within them,
            // so three or more of them in one suit set flag 0x400; the last such suit is kept in
            // gridRows.
            for (int mi = 9; mi < 14; mi++) {
                if ((list[suit] & 1 << mi) != 0) {
                    if (second == -1) {
                        second = mi;
                    }
                    if (mi - second < 5) {
                        if (++inList >= 3) {
                            fourth = true;
                        }
                    } else {
                        second = mi;
                        inList = 1;
                    }
                }
            }
            if (fourth) {
                gridColumns |= 0x400;
                gridRows = suit;
            }
        }
        // Each top rank the suit lacks becomes a candidate with rank bit - 1; with at least three
        // present, at most two are missing, so they fit the two slots.
        if ((gridColumns & 0x400) != 0) {
            int j = 0;
            for (int mi = 9; mi < 14; mi++) {
                if ((list[gridRows] & 1 << mi) == 0) {
                    cellGrid[10][j].setRank((byte) (mi - 1));
                    cellGrid[10][j].setSuit((byte) gridRows);
                    j++;
                }
            }
            // Unused slots get rank 13 and suit 4, both outside the real ranges.
            tierCounts[10] = j;
            for (; j < 2; j++) {
                cellGrid[10][j].setRank((byte) 13);
                cellGrid[10][j].setSuit((byte) 4);
            }
        }
        // straight flush draw
        for (int suit = 0; suit < 4; suit++) {
            if ((list[suit] & 0x2000) != 0) {
                list[suit] |= 1;
            }
            int inList = 0;
            int third = -1;
            boolean fifth = false;
            // The same window count over bits 0..12 finds runs that include a low ace; three cards
            // of one suit inside a five-rank window set flag 0x200.
            for (int j = 0; j < 13; j++) {
                if ((list[suit] & 1 << j) != 0) {
                    if (third == -1) {
                        third = j;
                    }
                    if (j - third < 5) {
                        if (++inList >= 3) {
                            fifth = true;
                        }
                    } else {
                        third = j;
                        inList = 1;
                    }
                }
            }
            if (fifth) {
                gridColumns |= 0x200;
                gridRows = suit;
            }
        }
        if ((gridColumns & 0x200) != 0) {
            // Tries every five-bit window from bits 0..4 up to 8..12 and rewrites row 9 for each
            // window missing at most two ranks, so the highest such window wins; bit 0 maps back
            // to rank 12. Example: suited bits 5, 6 and 7 qualify at starts 3, 4 and 5, and start
            // 5 leaves ranks 7 and 8.
            for (int start = 0; start < 9; start++) {
                int sixth = 31 << start;
                int missing = ~(list[gridRows] & sixth) & sixth;
                int misses = 0;
                for (int m = start; m < start + 5; m++) {
                    if ((missing & 1 << m) != 0) {
                        misses++;
                    }
                }
                if (misses <= 2) {
                    int row = 0;
                    for (int m = start; m < start + 5; m++) {
                        if ((missing & 1 << m) != 0) {
                            cellGrid[9][row].setRank((byte) (m == 0 ? 12 : m - 1));
                            cellGrid[9][row].setSuit((byte) gridRows);
                            row++;
                        }
                    }
                    tierCounts[9] = row;
                    for (; row < 2; row++) {
                        cellGrid[9][row].setRank((byte) 13);
                        cellGrid[9][row].setSuit((byte) 4);
                    }
                }
            }
        }
        // numberInfo ends as the highest rank held in two or more suits; any such rank sets both
        // 0x100 and 0x80.
        int numberInfo = -1;
        for (int rank = 1; rank < 14; rank++) {
            int suitCount = 0;
            for (int suit = 0; suit < 4; suit++) {
                if ((list[suit] & 1 << rank) != 0) {
                    suitCount++;
                }
            }
            if (suitCount >= 2) {
                numberInfo = rank - 1;
            }
        }
        if (numberInfo != -1) {
            gridColumns |= 0x100;
            gridColumns |= 0x80;
        }
        if ((gridColumns & 0x100) != 0) {
            // For every rank held in at least two suits, the suits lacking it go into row 8; later
            // ranks overwrite earlier ones, so the highest repeated rank decides. Example: a rank
            // in suits 0 and 2 gives candidates in suits 1 and 3, a triple gives one, and four of
            // a kind gives none.
            for (int rank = 1; rank < 14; rank++) {
                int miss = 0;
                int foo = 0;
                for (int suit = 0; suit < 4; suit++) {
                    if ((list[suit] & 1 << rank) == 0) {
                        foo |= 1 << suit;
                        miss++;
                    }
                }
                if (miss <= 2) {
                    int row = 0;
                    for (int suit = 0; suit < 4; suit++) {
                        if ((foo & 1 << suit) != 0) {
                            cellGrid[8][row].setRank((byte) (rank - 1));
                            cellGrid[8][row].setSuit((byte) suit);
                            row++;
                        }
                    }
                    tierCounts[8] = row;
                    for (; row < 2; row++) {
                        cellGrid[8][row].setRank((byte) 13);
                        cellGrid[8][row].setSuit((byte) 4);
                    }
                }
            }
        }
        // Scans ranks downward and gives every slot suit 4. tmp holds the highest rank found in
        // two or more suits, and that rank is skipped on later passes. Example: a pair at bit 8
        // and a single at bit 3 give slot ranks 7 and 2.
        if ((gridColumns & 0x80) != 0) {
            int row = 0;
            int tmp = -1;
            for (int k = 13; k > 0; k--) {
                if (tmp != k) {
                    int flsh = 0;
                    for (int suit = 0; suit < 4; suit++) {
                        if ((list[suit] & 1 << k) != 0) {
                            flsh++;
                        }
                    }
                    // The first repeated rank found becomes tmp before the branches below test it.
                    if (tmp == -1 && flsh >= 2) {
                        tmp = k;
                    }
                    if (flsh == 0) {
                        // An absent rank below the repeat fills both slots only while nothing has
                        // been added yet.
                        if (tmp != -1 && row == 0) {
                            for (; row < 2; row++) {
                                cellGrid[7][row].setRank((byte) (k - 1));
                                cellGrid[7][row].setSuit((byte) 4);
                            }
                            break;
                        }
                    } else {
                        // A rank held once ends the scan: before any repeat it fills both slots
                        // with that rank, and after one it adds a single slot.
                        if (flsh == 1) {
                            if (tmp == -1) {
                                for (; row < 2; row++) {
                                    cellGrid[7][row].setRank((byte) (k - 1));
                                    cellGrid[7][row].setSuit((byte) 4);
                                }
                                break;
                            }
                            cellGrid[7][row].setRank((byte) (k - 1));
                            cellGrid[7][row].setSuit((byte) 4);
                            row++;
                            break;
                        }
                        // A pair adds its rank; a second, lower pair ends the scan.
                        if (flsh == 2) {
                            if (tmp == -1) {
                                cellGrid[7][row].setRank((byte) (k - 1));
                                cellGrid[7][row].setSuit((byte) 4);
                                row++;
                            } else {
                                if (tmp != k) {
                                    break;
                                }
                                cellGrid[7][row].setRank((byte) (k - 1));
                                cellGrid[7][row].setSuit((byte) 4);
                                row++;
                            }
                        } else if (flsh >= 3) {
                            // A rank held in three suits restarts the scan from the top, unless it
                            // is not tmp, which ends the scan.
                            if (tmp != k) {
                                break;
                            }
                            // restart the scan from the top
                            k = 14;
                        }
                    }
                    if (row == 2) {
                        break;
                    }
                }
            }
            tierCounts[7] = row;
            for (; row < 2; row++) {
                cellGrid[7][row].setRank((byte) 13);
                cellGrid[7][row].setSuit((byte) 4);
            }
        }
        // flush draw
        int numberInfo4 = 0;
        // The first suit with three or more cards wins, replacing gridRows, and numberInfo4 keeps
        // its card count.
        for (int suit = 0; suit < 4; suit++) {
            int numberInfo5 = 0;
            for (int rank = 1; rank < 14; rank++) {
                if ((list[suit] & 1 << rank) != 0) {
                    numberInfo5++;
                }
            }
            if (numberInfo5 >= 3) {
                gridColumns |= 0x40;
                gridRows = suit;
                numberInfo4 = numberInfo5;
                break;
            }
        }
        if ((gridColumns & 0x40) != 0) {
            int mi = 0;
            int row = 0;
            // Walks down from the ace while the suit holds each rank; the first missing rank
            // becomes the only candidate, and if the suit holds the top five ranks nothing is
            // added.
            for (int rank = 13; rank > 0; rank--) {
                if ((list[gridRows] & 1 << rank) == 0) {
                    cellGrid[6][0].setRank((byte) (rank - 1));
                    cellGrid[6][0].setSuit((byte) gridRows);
                    row++;
                    break;
                }
                if (++mi == 5) {
                    break;
                }
            }
            // With exactly three suited cards the second slot is counted too: it keeps rank 13 but
            // carries the flush suit instead of 4. Four or more suited cards give only the one
            // candidate.
            tierCounts[6] = numberInfo4 == 3 ? row + 1 : row;
            for (; row < 2; row++) {
                cellGrid[6][row].setRank((byte) 13);
                cellGrid[6][row].setSuit(numberInfo4 == 3 ? (byte) gridRows : (byte) 4);
            }
        }
        // Copies the ace to bit 0 for every suit before the combined straight scan.
        for (int suit = 0; suit < 4; suit++) {
            if ((list[suit] & 0x2000) != 0) {
                list[suit] |= 1;
            }
        }
        // straight draw over all suits
        int foo = 0;
        int tmp = -1;
        boolean tmp2 = false;
        // The same window count as the suited check, over the union of all suits and bits 0..13.
        for (int m = 0; m < 14; m++) {
            boolean present = false;
            for (int suit = 0; suit < 4; suit++) {
                if ((list[suit] & 1 << m) != 0) {
                    present = true;
                }
            }
            if (present) {
                if (tmp == -1) {
                    tmp = m;
                }
                if (m - tmp < 5) {
                    if (++foo >= 3) {
                        tmp2 = true;
                    }
                } else {
                    tmp = m;
                    foo = 1;
                }
            }
        }
        if (tmp2) {
            gridColumns |= 0x20;
        }
        if ((gridColumns & 0x20) != 0) {
            int combined = list[0] | list[1] | list[2] | list[3];
            int j = 0;
            // Windows run from bits 9..13 down to 0..4, and the first one missing at most two
            // ranks is used, so the highest such window wins; if none qualifies, tierCounts[5]
            // stays 0.
            int mi = 9;
            while (mi > -1) {
                int ter = 31 << mi;
                int m2 = ~(combined & ter) & ter;
                int misses = 0;
                for (int t = mi; t < mi + 5; t++) {
                    if ((m2 & 1 << t) != 0) {
                        misses++;
                    }
                }
                if (misses > 2) {
                    mi--;
                    continue;
                }
                for (int t = mi; t < mi + 5; t++) {
                    if ((m2 & 1 << t) != 0) {
                        cellGrid[5][j].setRank((byte) (t == 0 ? 12 : t - 1));
                        cellGrid[5][j].setSuit((byte) 4);
                        j++;
                    }
                }
                break;
            }
            tierCounts[5] = j;
            for (; j < 2; j++) {
                cellGrid[5][j].setRank((byte) 13);
                cellGrid[5][j].setSuit((byte) 4);
            }
        }
        // Row 4 is always built.
        gridColumns |= (1 << 4);
        if ((gridColumns & (1 << 4)) != 0) {
            int mi = 0;
            int rank = 13;
            // Finds the highest rank held by one to three suits, skipping ranks held by none or by
            // all four. Held once it adds two candidates, held twice one, and held three times
            // none, all with suit 4; only that one rank is used.
            while (rank > 0) {
                int row = 0;
                int missingSuits = 0;
                for (int suit = 0; suit < 4; suit++) {
                    if ((list[suit] & 1 << rank) == 0) {
                        missingSuits |= 1 << suit;
                        row++;
                    }
                }
                if (row == 0 || row == 4) {
                    rank--;
                    continue;
                }
                if (row != 1) {
                    for (int suit = 0; suit < 4 && mi < row - 1; suit++) {
                        if ((missingSuits & 1 << suit) != 0) {
                            cellGrid[4][mi].setRank((byte) (rank - 1));
                            cellGrid[4][mi].setSuit((byte) 4);
                            mi++;
                        }
                    }
                }
                break;
            }
            tierCounts[4] = mi;
            for (; mi < 2; mi++) {
                cellGrid[4][mi].setRank((byte) 13);
                cellGrid[4][mi].setSuit((byte) 4);
            }
        }
        // order each pair of candidates, higher rank (then suit) first
        for (int i2 = 0; i2 < 11; i2++) {
            // The row index runs from 10 down to 0, and bit i6 of gridColumns gates each row; only
            // bits 4..10 can be set here. Rank 13 and suit 4 compare as -1, so placeholder slots
            // end up second, and equal rank and suit leave the order unchanged.
            int i6 = 10 - i2;
            if ((gridColumns & 1 << i6) != 0) {
                Card one = cellGrid[i6][0];
                Card two = cellGrid[i6][1];
                byte c12 = one.getRank() == 13 ? (byte) -1 : one.getRank();
                byte c22 = two.getRank() == 13 ? (byte) -1 : two.getRank();
                if (c12 != c22) {
                    Card high = c12 > c22 ? one : two;
                    Card low = c12 > c22 ? two : one;
                    cellGrid[i6][0] = high;
                    cellGrid[i6][1] = low;
                } else {
                    byte c4 = one.getSuit() == 4 ? (byte) -1 : one.getSuit();
                    byte c42 = two.getSuit() == 4 ? (byte) -1 : two.getSuit();
                    if (c4 != c42) {
                        Card high = c4 > c42 ? one : two;
                        Card low = c4 > c42 ? two : one;
                        cellGrid[i6][0] = high;
                        cellGrid[i6][1] = low;
                    }
                }
            }
        }
    }

    public static final int getPairCount() {
        return tierBonuses[2];
    }

    /**
     * Counts seats among the first widgetCount entries of nodes whose folded flag is false.
     */
    public static final int countActive() {
        int count = 0;
        for (int i = 0; i < widgetCount; i++) {
            if (!widgets[i].folded) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums bet over the first widgetCount seats, folded ones included, and adds animLength.
     */
    public static final int getTotalScore() {
        int result = 0;
        for (int i = 0; i < widgetCount; i++) {
            result += widgets[i].bet;
        }
        return animLength + result;
    }

    /**
     * Reads recordSize; the counter field is not involved.
     */
    public static final int getCounter() {
        return recordSize;
    }

    public static final int getSeatCount() {
        return recordCount;
    }

    public static final int getStake() {
        return soundCount;
    }

    public static final void setStake(int i) {
        soundCount = i;
    }

    public static final int getRoundIndex() {
        return rootY;
    }

    public static final int getPlayerCount() {
        return widgetCount;
    }


	// ---- Hand classification and comparison ----
	/**
	 * Ranks five-card poker hands given as one 13-bit rank mask per suit, compares two ranked hands,
	 * walks the circular seat order of players, and records moves. classifyHand fills a rank array and
	 * a suit array and returns a category code. compareHegemonies takes two such rank arrays plus that
	 * code and breaks ties. Players live in nodes[0..widgetCount), and getIndexOf and selectNode walk
	 * that range with wraparound. addMove appends to headerBytes and messages at the same index and hands
	 * each new Message to every player; resetState2 zeroes resourceCount so the next addMove starts over
	 * at slot 0.
	 */
	/**
	 * Counts forward steps from previousWidget's slot to ln's slot, wrapping past widgetCount; e.g. with 5
	 * players, previousWidget at 3 and ln at 1 the walk is 3,4,0,1, giving 3. ln must be among
	 * nodes[0..widgetCount), or the loop never ends.
	 */
	public static final int getIndexOf(Player ln) {
		int i = findPlayerIndex(previousWidget);
		int j;
		int k;
		for(j = 0;widgets[i] != ln; j++){
			i = (i + 1) % widgetCount;
		}
		k = j;
		return k;
	}
	/**
	 * Linear scan of the recorded moves; a stored byte matches when both of its decoded parts
	 * equal n and flags.
	 */
	public static final boolean containsMove(int n, int flags) {
		for (int i = 0; i < resourceCount; i++) {
			if (getLowNibble(headerBytes[i]) == n && getFlagBits(headerBytes[i]) == flags) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live shared array. Slots at or beyond resourceCount may still hold Messages from
	 * before the last resetState2.
	 */
	public static final Card[] getMoves() {
		return cellPool;
	}

	// Evaluates the hand given as one rank bit mask per suit. Each state either fills
	// ranksOut/suitsOut and keeps its code, or moves on to the next weaker category.
	public static byte classifyHand(int[] bits, int[] ranksOut, int[] suitsOut) {
		// code is the state of a small machine that steps 9, 8, 7, 3, 2, 1. A state that finds its
		// hand keeps code unchanged, so the remaining steps re-run it with the same outcome.
		int code = 9;
		byte result = 0;
		rank = 0;
		sliderY = 0;
		sliderWidth = 0;
		sliderMove = 0;
		soundIndex = 0;
		soundCount = 0;

		// Six steps are enough to walk the whole chain down to high card.
		for (int step = 0; step < 6; step++) {
			switch(code) {
			case 9: { // straight flush, flush, straight
				for (int i = 0; i < 4; i++) {
					soundCount |= bits[i];
				}

				int straightExists = 0;
				// Slides a 5-bit window from the top; e.g. ranks 4 to 8 present gives mask 0x1F at
				// i=4, so rank is 8. The highest window is checked first, so the best
				// straight wins.
				for (int i = 8; i >= 0; i--) {
					int mask = (soundCount >> i) & 0x1F;
					if (mask == 0x1F) {
						rank = i + 4;
						straightExists = 1;
						break;
					}
				}

				// ace-low straight
				if (straightExists == 0 && (soundCount & 0x100F) == 0x100F) {
					// Rank 12 serves as the low card here, so the straight is recorded with top
					// rank 3.
					rank = 3;
					straightExists = 1;
				}

				int flushExists = 0;
				for (int suit = 0; suit < 4; suit++) {
					int count = 0;
					int mask = bits[suit];
					if (mask > 0) {
						// Counts this suit's ranks from low to high and stops at the fifth, so the
						// first suit with five or more cards becomes sliderY.
						for (int rank = 0; rank < 13; rank++) {
							if ((mask & (1 << rank)) != 0) {
								count++;
							}
							if (count == 5) {
								sliderY = suit;

								// Scans down for the flush suit's top rank, which later becomes
								// ranksOut[0] for a plain flush.
								for (int rank2 = 13; rank2 > 3; rank2--) {
									if (((mask >> rank2) & 1) == 1) {
										sliderWidth = rank2;
										break;
									}
								}

								flushExists = 1;
								break;
							}
						}

						if (flushExists != 0) {
							break;
						}
					}
				}

				int found = -1;
				if (straightExists != 0 && flushExists != 0) {
					// Keeps only ranks present in the flush suit; a straight flush needs five
					// consecutive of these, searched from rank down.
					int suitedBits = soundCount & bits[sliderY];

					for (int rank3 = rank; rank3 >= 3; rank3--) {
						if (((suitedBits >> (rank3 - 4)) & 0x1F) == 0x1F) {
							sliderMove = rank3;

							for (int i = 0; i < 5; i++) {
								ranksOut[i] = sliderMove - i;
								suitsOut[i] = sliderY;
							}

							// A straight flush topped by rank 12 gets the top code 10, any other
							// gets 9.
							found = sliderMove != 12 ? 9 : 10;
							break;
						}
					}

					// Ace-low straight flush: the suited ranks must include 0 to 3 plus 12.
					if (found == -1 && (suitedBits & 0x100F) == 0x100F) {
						sliderMove = 3;

						for (int i = 0; i < 4; i++) {
							ranksOut[i] = sliderMove - i;
							suitsOut[i] = sliderY;
						}

						ranksOut[4] = 12;
						suitsOut[4] = sliderY;
						found = 9;
					}
				}

				if (found == -1) {
					// Flush (6) outranks straight (5); 0 means neither was found, and the next
					// step moves on to four of a kind.
					found = flushExists != 0 ? 6 : straightExists != 0 ? 5 : 0;
				}

				result = (byte) found;
				// For a flush the five highest cards of sliderY are listed from the top down,
				// each removed from mask before the next getHighestOf.
				if (result == 6) { // flush
					sliderMove = sliderWidth;
					ranksOut[0] = sliderWidth;
					suitsOut[0] = sliderY;
					int mask = bits[sliderY] & ~(1 << sliderWidth);

					for (int i = 1; i < 5; i++) {
						ranksOut[i] = getHighestOf(mask);
						suitsOut[i] = sliderY;
						mask &= ~(1 << ranksOut[i]);
					}
				} else if (result == 5) { // straight
					sliderMove = rank;
					ranksOut[0] = rank;
					ranksOut[1] = rank - 1;
					ranksOut[2] = rank - 2;
					ranksOut[3] = rank - 3;
					if (rank == 3) {
						ranksOut[4] = 12;
					} else {
						ranksOut[4] = rank - 4;
					}
					suitsOut[0] = getSuitOfHighestOf(bits, rank);
					suitsOut[1] = getSuitOfHighestOf(bits, rank - 1);
					suitsOut[2] = getSuitOfHighestOf(bits, rank - 2);
					suitsOut[3] = getSuitOfHighestOf(bits, rank - 3);
					if (rank == 3) {
						suitsOut[4] = getSuitOfHighestOf(bits, 12);
					} else {
						suitsOut[4] = getSuitOfHighestOf(bits, rank - 4);
					}
				} else if (found != 9 && found != 10) {
					code = 8;
				}
				break;
			}
			case 8: { // four of a kind
				// A rank bit survives only if all four suits hold that rank.
				int quadMask = bits[0] & bits[3] & bits[2] & bits[1];
				int found;
				if (quadMask != 0) {
					int rank = getHighestOf(quadMask);

					for (int i = 0; i < 4; i++) {
						ranksOut[i] = rank;
						suitsOut[i] = i;
					}

					// The kicker is the highest other rank in any suit.
					int mask = bits[0] | bits[3] | bits[2] | bits[1];
					mask &= ~(1 << rank);
					ranksOut[4] = getHighestOf(mask);
					suitsOut[4] = getSuitOfHighestOf(bits, ranksOut[4]);
					found = 8;
				} else {
					found = 0;
				}

				result = (byte) found;
				if (found == 0) {
					code = 7;
				}
				break;
			}
			case 7: { // full house, three of a kind
				// OR of every three-suit AND: ranks held in at least three suits. Four of a kind
				// was already ruled out, so each such rank misses exactly one suit.
				int triplesMask = bits[2] & bits[0] & bits[3] | bits[2] & bits[3] & bits[1] | bits[2] & bits[0] & bits[1]
						| bits[0] & bits[3] & bits[1];
				boolean hasTriple = false;
				if (triplesMask != 0) {
					soundIndex = getHighestOf(triplesMask);
					hasTriple = true;
				}

				int found;
				if (hasTriple) {
					ranksOut[0] = soundIndex;
					ranksOut[1] = soundIndex;
					ranksOut[2] = soundIndex;
					// The three listed suits are those holding the rank; the final branch covers
					// the rank missing from suit 1.
					if ((bits[2] & (1 << soundIndex)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 3;
						suitsOut[2] = 1;
					} else if ((bits[0] & (1 << soundIndex)) == 0) {
						suitsOut[0] = 2;
						suitsOut[1] = 3;
						suitsOut[2] = 1;
					} else if ((bits[3] & (1 << soundIndex)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 2;
						suitsOut[2] = 1;
					} else {
						suitsOut[0] = 0;
						suitsOut[1] = 3;
						suitsOut[2] = 2;
					}

					// Ranks held in two or more suits. A second set of trips also shows up here,
					// so two sets of trips become a full house with the lower set as the pair.
					int pairsMask = bits[2] & bits[0] | bits[2] & bits[3] | bits[2] & bits[1] | bits[0] & bits[3]
							| bits[0] & bits[1] | bits[3] & bits[1];
					pairsMask &= ~(1 << soundIndex);
					if (pairsMask != 0) {
						int pair2 = getHighestOf(pairsMask);
						ranksOut[3] = pair2;
						ranksOut[4] = pair2;
						// Each branch names the two suits that lack pair2 and lists the other two; the
						// last also serves a lower set of trips, listing two of its three suits.
						if ((bits[2] & (1 << pair2)) == 0 && (bits[0] & (1 << pair2)) == 0) {
							suitsOut[3] = 3;
							suitsOut[4] = 1;
						} else if ((bits[2] & (1 << pair2)) == 0 && (bits[3] & (1 << pair2)) == 0) {
							suitsOut[3] = 0;
							suitsOut[4] = 1;
						} else if ((bits[2] & (1 << pair2)) == 0 && (bits[1] & (1 << pair2)) == 0) {
							suitsOut[3] = 0;
							suitsOut[4] = 3;
						} else if ((bits[0] & (1 << pair2)) == 0 && (bits[3] & (1 << pair2)) == 0) {
							suitsOut[3] = 2;
							suitsOut[4] = 1;
						} else if ((bits[0] & (1 << pair2)) == 0 && (bits[1] & (1 << pair2)) == 0) {
							suitsOut[3] = 2;
							suitsOut[4] = 3;
						} else {
							suitsOut[3] = (bits[2] & (1 << pair2)) == 0 ? 3 : 2;
							suitsOut[4] = (bits[0] & (1 << pair2)) == 0 ? 1 : 0;
						}

						found = 7;
					} else {
						// No pair alongside the trips: the two highest other ranks are kickers and
						// the result is three of a kind (4).
						int mask = bits[0] | bits[1] | bits[2] | bits[3];
						mask &= ~(1 << soundIndex);
						ranksOut[3] = getHighestOf(mask);
						ranksOut[4] = getHighestOf(mask & ~(1 << ranksOut[3]));
						suitsOut[3] = getSuitOfHighestOf(bits, ranksOut[3]);
						suitsOut[4] = getSuitOfHighestOf(bits, ranksOut[4]);
						found = 4;
					}
				} else {
					found = 0;
				}

				result = (byte) found;
				if (found == 0) {
					code = 3;
				}
				break;
			}
			case 3: { // two pair
				if ((result = classifyTwoPair(bits, ranksOut, suitsOut)) == 0) {
					code = 2;
				}
				break;
			}
			case 2: { // one pair
				int pairsMask = bits[2] & bits[0] | bits[2] & bits[3] | bits[2] & bits[1] | bits[0] & bits[3]
						| bits[0] & bits[1] | bits[3] & bits[1];
				// getHighestOf yields -1 when no rank is held twice, which sends the machine on to
				// high card.
				int pair = getHighestOf(pairsMask);
				int found;
				if (pair != -1) {
					int mask = (bits[2] | bits[0] | bits[3] | bits[1]);
					mask &= ~(1 << pair);
					// Three kickers, each taken as the highest rank still in mask after the
					// earlier ones are removed.
					int[] ki = new int[3];
					ki[0] = getHighestOf(mask);
					ki[1] = getHighestOf(mask & ~(1 << ki[0]));
					ki[2] = getHighestOf(mask & ~(1 << ki[0]) & ~(1 << ki[1]));
					ranksOut[0] = pair;
					ranksOut[1] = pair;
					ranksOut[2] = ki[0];
					ranksOut[3] = ki[1];
					ranksOut[4] = ki[2];
					if ((bits[2] & (1 << pair)) == 0 && (bits[0] & (1 << pair)) == 0) {
						suitsOut[0] = 3;
						suitsOut[1] = 1;
					} else if ((bits[2] & (1 << pair)) == 0 && (bits[3] & (1 << pair)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 1;
					} else if ((bits[2] & (1 << pair)) == 0 && (bits[1] & (1 << pair)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 3;
					} else if ((bits[0] & (1 << pair)) == 0 && (bits[3] & (1 << pair)) == 0) {
						suitsOut[0] = 2;
						suitsOut[1] = 1;
					} else if ((bits[0] & (1 << pair)) == 0 && (bits[1] & (1 << pair)) == 0) {
						suitsOut[0] = 2;
						suitsOut[1] = 3;
					} else {
						suitsOut[0] = 2;
						suitsOut[1] = 0;
					}

					suitsOut[2] = getSuitOfHighestOf(bits, ki[0]);
					suitsOut[3] = getSuitOfHighestOf(bits, ki[1]);
					suitsOut[4] = getSuitOfHighestOf(bits, ki[2]);
					found = 2;
				} else {
					found = 0;
				}

				result = (byte) found;
				if (found == 0) {
					code = 1;
				}
				break;
			}
			case 1: { // high card
				result = 1;
				// High card always succeeds: the five highest ranks in any suit, each removed from
				// mask once listed.
				int mask = bits[0] | bits[2] | bits[1] | bits[3];

				for (int i = 0; i < 5; i++) {
					ranksOut[i] = getHighestOf(mask);
					suitsOut[i] = getSuitOfHighestOf(bits, ranksOut[i]);
					mask &= ~(1 << ranksOut[i]);
				}
				break;
			}
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the highest set bit among ranks 12 down to 0, or -1 when none is set; bits above 12
	 * are ignored.
	 */
	private static int getHighestOf(int mask) {
		for (int i = 12; i >= 0; i--) {
			int mask2 = (mask >> i) & 1;
			if (mask2 == 1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Tries suits in the fixed order 0, 3, 2, 1 and returns the first that holds rank, or -1 if
	 * none does.
	 */
	private static int getSuitOfHighestOf(int[] bits, int rank) {
		if ((bits[0] & (1 << rank)) != 0) {
			return 0;
		} else if ((bits[3] & (1 << rank)) != 0) {
			return 3;
		} else if ((bits[2] & (1 << rank)) != 0) {
			return 2;
		} else {
			return (bits[1] & (1 << rank)) != 0 ? 1 : -1;
		}
	}

	/**
	 * Returns 3 and fills the outputs when at least two ranks are held in two or more suits, else
	 * returns 0 and writes nothing. The kicker h3 is the highest rank outside both pairs.
	 */
	private static byte classifyTwoPair(int[] bits, int[] ranksOut, int[] suitsOut) {
		int pairsMask = bits[2] & bits[0] | bits[2] & bits[3] | bits[2] & bits[1] | bits[0] & bits[3]
				| bits[0] & bits[1] | bits[3] & bits[1];
		int h1 = getHighestOf(pairsMask);
		if (h1 != -1) {
			int otherPairs = pairsMask & ~(1 << h1);
			if (otherPairs != 0) {
				int h2 = getHighestOf(otherPairs);
				int mask = (bits[2] | bits[0] | bits[3] | bits[1]);
				mask &= ~(1 << h1);
				mask &= ~(1 << h2);
				int h3 = getHighestOf(mask);
				ranksOut[0] = h1;
				ranksOut[1] = h1;
				ranksOut[2] = h2;
				ranksOut[3] = h2;
				ranksOut[4] = h3;
				if ((bits[2] & (1 << h1)) == 0 && (bits[0] & (1 << h1)) == 0) {
					suitsOut[0] = 3;
					suitsOut[1] = 1;
				} else if ((bits[2] & (1 << h1)) == 0 && (bits[3] & (1 << h1)) == 0) {
					suitsOut[0] = 0;
					suitsOut[1] = 1;
				} else if ((bits[2] & (1 << h1)) == 0 && (bits[1] & (1 << h1)) == 0) {
					suitsOut[0] = 0;
					suitsOut[1] = 3;
				} else if ((bits[0] & (1 << h1)) == 0 && (bits[3] & (1 << h1)) == 0) {
					suitsOut[0] = 2;
					suitsOut[1] = 1;
				} else if ((bits[0] & (1 << h1)) == 0 && (bits[1] & (1 << h1)) == 0) {
					suitsOut[0] = 2;
					suitsOut[1] = 3;
				} else {
					suitsOut[0] = 2;
					suitsOut[1] = 0;
				}

				if ((bits[2] & (1 << h2)) == 0 && (bits[0] & (1 << h2)) == 0) {
					suitsOut[2] = 3;
					suitsOut[3] = 1;
				} else if ((bits[2] & (1 << h2)) == 0 && (bits[3] & (1 << h2)) == 0) {
					suitsOut[2] = 0;
					suitsOut[3] = 1;
				} else if ((bits[2] & (1 << h2)) == 0 && (bits[1] & (1 << h2)) == 0) {
					suitsOut[2] = 0;
					suitsOut[3] = 3;
				} else if ((bits[0] & (1 << h2)) == 0 && (bits[3] & (1 << h2)) == 0) {
					suitsOut[2] = 2;
					suitsOut[3] = 1;
				} else if ((bits[0] & (1 << h2)) == 0 && (bits[1] & (1 << h2)) == 0) {
					suitsOut[2] = 2;
					suitsOut[3] = 3;
				} else {
					suitsOut[2] = 2;
					suitsOut[3] = 0;
				}

				suitsOut[4] = getSuitOfHighestOf(bits, h3);
				return 3;
			}
		}

		return 0;
	}

	/**
	 * Both arrays must come from hands classified as the same type; a positive result means
	 * compare wins. Type 0 always ties.
	 */
	public static int compareHegemonies(int[] compare, int[] in, int type) {
		int compared = 0;
		int diffiness = 0;
		if (type == 0) return compared;
		// Index 0 holds the deciding rank of every category, so a difference there decides the
		// hand at once.
		if ((diffiness = compare(compare[0], in[0])) != 0 ) {
			// Use this result diferense
		}
		else {
			switch (type) {
			case 1:
			case 9:
			case 6:
			case 5:
				// For these types all five ranks are distinct values, so they are compared from
				// index 1 down to index 4.
				for (int i = 1; i < 5 && diffiness == 0; i++) {
					if (compare[i] < in[i]) {
						diffiness = -1;
					} else if (compare[i] > in[i]) {
						diffiness = 1;
					}
				}
				break;
			// Index 1 repeats the pair rank, so only the kickers at 2 to 4 remain; e.g. 9,9,11,5,2
			// against 9,9,11,4,3 differ at index 3 and return 1.
			case 2:
				for (int i = 2; i < 5 && diffiness == 0; i++) {
					if (compare[i] < in[i]) {
						diffiness = -1;
					} else if (compare[i] > in[i]) {
						diffiness = 1;
					}
				}
				break;
			// Second pair at index 2, then the single kicker at index 4; index 3 repeats index 2.
			case 3:
				if ((diffiness = compare(compare[2], in[2])) == 0) {
					diffiness = compare(compare[4], in[4]);
				} // diferense determined
				break;
			// Indexes 1 and 2 repeat the trips rank, so only the kickers at 3 and 4 are compared.
			case 4:
				for (int i = 3; i < 5 && diffiness == 0; i++) {
					if (compare[i] < in[i]) {
						diffiness = -1;
					} else if (compare[i] > in[i]) {
						diffiness = 1;
					}
				}
				break;
			// Equal trips leave only the pair rank at index 3.
			case 7:
				diffiness = compare(compare[3], in[3]);
				break;
			// Equal quads leave only the kicker at index 4; type 10 has no case, so only index 0
			// counts for it.
			case 8:
				diffiness = compare(compare[4], in[4]);
			}
		}

		// The difference is reduced to exactly 1, -1 or 0.
		switch (diffiness) {
		case 0:
			return compared;
		case 1:
			compared = 1;
			return compared;
		default:
			compared = -1;
			return compared;
		}
	}

	/**
	 * Three-way comparison returning -1, 0 or 1.
	 */
	public static int compare(int one, int two) {
		if (one < two) {
			return -1;
		} else {
			return one > two ? 1 : 0;
		}
	}

	public static final int getHeadIndex() {
		return findPlayerIndex(draggedWidget);
	}

	/**
	 * Returns the first player after ln in the circular order who fits role, or null after a full
	 * lap of widgetCount candidates. Role 1 requires isActive(), role 0 requires chips or a local
	 * player at difficulty 3, role 2 takes the next player, and any other role yields null.
	 */
	private static Player selectNode(Player ln, int role) {
		Player candidate = null;
		int i = 0;
		int j = -1;
		// Finds the first slot whose seatNumber exceeds ln's; if nodes ascend by seat, the walk
		// starts just after ln. E.g. seats 1,3,5,7 with ln at seat 3 give j=1, so seat 5 is tried
		// first. If no seat is higher, j stays -1 and the walk starts at slot 0.
		while (i < widgetCount) {
			if (widgets[i].seatNumber > ln.seatNumber) {
				j = i - 1;
				break;
			}
			i++;
		}
		i = 0;
		// One lap may come back around to ln itself.
		while (i < widgetCount) {
			j++;
			if (j >= widgetCount) j = 0;
			candidate = widgets[j];
			switch (role) {
			case 1:
				if (!candidate.isActive()) {
					break;
				}
				return candidate;
			case 0:
				if (candidate.chips > 0 || (candidate.isLocal && layoutSpacing == 3)) {
					return candidate;
				} else {
					break;
				}
			case 2:
				return candidate;
			}
			i++;
		}
		return null;
	}

	/**
	 * Caps ln's total stake (bet plus chips) at the largest total among other players still in the
	 * hand; e.g. ln with 200 against others holding 120 and 90 gives 120. With everyone else
	 * folded top stays 0.
	 */
	public static final int computeOffset(Player ln) {
		int top = 0;
		for (int i = 0; i < widgetCount; i++) {
			if (widgets[i] == ln || widgets[i].folded) {
				continue;
			}
			if (widgets[i].bet + widgets[i].chips > top) {
				top = widgets[i].bet + widgets[i].chips;
			}
		}
		return ScreenBase.min(ln.bet + ln.chips, top);
	}

	private static void resetState2() {
		resourceOffset = 0;
		resourceCount = 0;
		resourceIndex = 0;
		Pile sheet = spriteSheets[2];
		// Only layers that are not yet done and draw from spriteSheets[2] are flagged done; other
		// layers are left as they are.
		for (int i = 0; i < 25; i++) {
			if (!hidden[i] && slotAnimators[i] != null && slotAnimators[i].getSprite() == sheet) hidden[i] = true;
		}
	}

	/**
	 * headerBytes and messages must have room at index resourceCount; the byte cast keeps only the low 8
	 * bits of num.
	 */
	private static void addMove(int num) {
		headerBytes[resourceCount] = (byte) num;
		Card msg = new Card(getLowNibble(num), getFlagBits(num));
		cellPool[resourceCount] = msg;
		// Every player in nodes[0..widgetCount) receives the same Message instance.
		for (int i = 0; i < widgetCount; i++) {
			widgets[i].addCard(msg);
		}
		resourceCount++;
	}


	// ---- Table screen and statistics ----
	/**
	 * Runs a poker hand as a state machine that advances one step per call, and also drives the name,
	 * stats, record and avatar-grid screens. runGameState receives the current state and moves it
	 * forward: 0 shuffles and deals, 1 animates the deal, 3 finds who must act, 2 waits for that
	 * player, 4 collects bets, 5 and 6 draw and animate board cards, and 7 ends the hand, with 8, 12
	 * and 13 used between hands. All progress lives in static fields such as players, draggedWidget,
	 * dealer, rootY, rootX, resourceCount and the timers, so each call resumes where the
	 * previous one stopped. The screen handlers take a command: 0 builds the screen, 1 drops its
	 * arrays, and 2 reacts to the item named by commandType and commandValue. recordStat keeps counters and
	 * records at fixed offsets in boardBytes and marks the stored data dirty when anything changes.
	 */

   /**
    * Runs one frame of the current state and then always does the shared per-frame work after the
    * switch, so a case that returns early would skip the win check, music toggle and display
    * refresh.
    */
   private static void runGameState(int state) {
      switch (state) {
         case 0: {
            drawPending = false;
            expertMode = false;
            // Offset added to the card sprite frames (0 for dealt cards, 5 for board cards) to
            // pick the card look.
            lastRow = boardBytes[173];
            dragOffsetX = 0;
            resourceOffset = 52;
            byte[] deck = new byte[52];
            int cardIndex = 0;
            int rankIndex = 0;
            int suit = 0;
            // each card packs its suit in bits 4-5 and its rank in bits 0-3
            while (cardIndex < 52) {
               // Cards are laid out rank by rank within each suit; card 14, for example, is suit
               // 1, rank 1, giving (1 << 4) | 1 = 17.
               deck[cardIndex] = (byte) ((suit & 3) << 4 | rankIndex++ & 0xf);
               ++cardIndex;
               if (rankIndex >= 13) {
                  rankIndex = 0;
                  if (++suit >= 4) {
                     suit = 0;
                  }
               }
            }

            resourceData = deck;
            // The swap loop works in place on the same array, so resourceData already holds the
            // shuffled order.
            byte[] shuffled = deck;
            for (int i = 0; i < resourceOffset; ++i) {
               int swapIndex = ScreenBase.random(0, resourceOffset);
               byte tmp = shuffled[i];
               shuffled[i] = shuffled[swapIndex];
               shuffled[swapIndex] = tmp;
            }

            // The big blind is twice layoutWidth, and both the bet to match and the minimum raise
            // start there; a small blind of 50 gives 100.
            rootY = rootX = layoutWidth << 1;
            resetTable();
            popupVisible = false;
            fillIntBlock(animFrames);

            // Each player gets both hole cards before the next player gets any; only the animation
            // in state 1 goes around the table.
            for (int playerIndex = 0; playerIndex < widgetCount; ++playerIndex) {
               widgets[playerIndex].reset_hand();
               widgets[playerIndex].addHoleCard(readNextByte());
               widgets[playerIndex].addHoleCard(readNextByte());
            }

            prepareTable();
            // A blind is posted only when prepareTable has left a player in that role; a null
            // holder means no blind from that seat.
            if (previousWidget != null) {
               previousWidget.payBet(layoutWidth);
            }

            if (rootWidget != null) {
               rootWidget.payBet(layoutWidth << 1);
            }

            soundWidget = null;
            // The action search in state 3 starts from the big blind, while the deal animation in
            // state 1 starts from the dealer.
            draggedWidget = rootWidget;
            popupWidget = dropTarget;
            recordSize = 0;
            recordCount = 0;
            achievementIndex = 0;
            selectedWidget = dropTarget;
            updateHud();
            scrollY = 1;
            updateButtons();
            recordStat(3, 1);
            // The fourth argument of the deal effect depends on table size: 8 or more players give
            // 5, 6–7 give 4, 3–5 give 3 and exactly 2 give 2; with fewer than 2 players no effect
            // is started.
            int count = widgetCount;
            if (count > 7) {
               scheduleFade(pickRandomByte(introSounds), 500L, 5, selectedIndex, false);
            }
            else if (count > 5) {
               scheduleFade(pickRandomByte(introSounds), 500L, 4, selectedIndex, false);
            }
            else if (count > 2) {
               scheduleFade(pickRandomByte(introSounds), 500L, 3, selectedIndex, false);
            }
            else if (count == 2) {
               scheduleFade(pickRandomByte(introSounds), 500L, 2, selectedIndex, false);
            }
            break;
         }
         case 1: {
            // cellIndices holds an x,y pair per seat, so seat s sits at indexes 2s and 2s + 1;
            // seat 3, for example, uses entries 6 and 7.
            int cellPlayerIndex = dropTarget.seatNumber;
            int fromX = cellIndices[cellPlayerIndex << 1];
            int fromYPos = cellIndices[(cellPlayerIndex << 1) + 1];
            boolean dealt;
            if (isTimerExpired(2)) {
               // selectNode picks the next recipient; once the chosen player already shows two
               // dealt cards, the animation is complete. Otherwise one card flies out and timer 2
               // delays the next card by 100 ms.
               if ((popupWidget = selectNode(popupWidget, 2)).streetIndex >= 2) {
                  dealt = true;
               }
               else {
                  popupWidget.streetIndex++;
                  int nextPlayerIndex = popupWidget.seatNumber;
                  // A card sent to the dealer's own seat uses 20 rather than 400 as its fifth
                  // argument.
                  addBubbleSimple(fromX, fromYPos, cellIndices[nextPlayerIndex << 1], cellIndices[(nextPlayerIndex << 1) + 1], popupWidget == dropTarget ? 20 : 400, spriteSheets[2], 0 + lastRow, popupWidget, selectedIndex);
                  setTimer(2, 100L, -1);
                  dealt = false;
               }
            }
            else {
               dealt = false;
            }

            if (dealt) {
               // After the deal, every player is refreshed and state 3 looks for the first player
               // who must act.
               for (int playerIndex = 0; playerIndex < widgetCount; ++playerIndex) {
                  evaluateHand(widgets[playerIndex]);
               }

               scrollY = 3;
            }
            break;
         }
         case 2:
            // Only computer players are driven here; for a human player this case only checks for
            // quit, skip and key requests.
            if (!draggedWidget.isLocal) {
               Player waiting = draggedWidget;
               int elapsed = baseOffset;
               // thinkTime counts down by baseOffset and never drops below 0. With thinkTime at
               // 23000 and frameTotal at 1500, 25000 - 23000 = 2000 > 1500, so the player acts; a
               // playing effect 4, popupVisible or an open overlay skip the wait.
               waiting.timeLimit = ScreenBase.max(0, waiting.timeLimit - elapsed);
               // a computer player acts once its random delay has passed or when waiting is cut short
               if (25000 - draggedWidget.timeLimit > frameTotal || isPlayerActive(4) || popupVisible || soundVolume != 0) {
                  Player actor = draggedWidget;
                  // When the last three entries of recentMoves are all 7, no new move is applied
                  // and the turn simply passes back to state 3.
                  if (actor.actionSlots[0] != 7 || actor.actionSlots[1] != 7 || actor.actionSlots[2] != 7) {
                     // The planned move is loaded first, so difficulties outside 2–5 keep it,
                     // while the decide methods for 2–5 may replace it before applyMove runs.
                     actor.actionType = actor.actionType;
                     actor.raiseTo = actor.raiseTo;
                     switch (getMaxCards()) {
                        case 2:
                           actor.decidePostflop();
                           break;
                        case 3:
                        case 4:
                           actor.decideAction();
                           break;
                        case 5:
                           actor.decideRiver();
                           break;
                        default:
                           break;
                     }

                     actor.takeTurn();
                  }

                  scrollY = 3;
               }
            }

            // A quit request is consumed by clearing event 11 and returns control to the turn
            // search.
            if (handleSpecialStep()) {
               resetItem(11);
               scrollY = 3;
               break;
            }
            if (!longPress && isItemEnabled(14)) {
               updateSlider();
               break;
            }
            // Any key during a computer turn sets popupVisible, which also meets the wait condition
            // above on the next frame.
            if (!draggedWidget.isLocal && anyKeyPressed()) {
               popupVisible = true;
               finishAnimations();
            }
            break;
         case 3:
            // If only one player is left, the pot is collected at once and the hand goes straight
            // to its end.
            if (countActiveUnits(false) == 1) {
               resolveTurn();
               scrollY = 7;
               break;
            }
            // Walks the table from draggedWidget and stops at the first player whose isDone is
            // true, whose pendingBet is non-zero and above bet, or who has no chips. Every other
            // player is passed with skipTurn, and the walk ends with null if nobody stops it.
            while ((draggedWidget = selectNode(draggedWidget, 1)) != null) {
               draggedWidget.evaluateHand();
               if (draggedWidget.isDone() || (draggedWidget.targetBet != 0 && draggedWidget.targetBet > draggedWidget.bet) || draggedWidget.chips <= 0) {
                  break;
               }
               draggedWidget.skipTurn();
            }

            // A turn is given when the found player is not done, or still owes chips because bet
            // differs from rootY and pendingBet exceeds bet; otherwise the betting round is
            // over and state 4 runs.
            if (draggedWidget != null && (!draggedWidget.isDone() || (draggedWidget.bet != rootY && draggedWidget.targetBet > draggedWidget.bet))) {
               if (draggedWidget.isLocal) {
                  // For a human turn, effect 4 is started unless an effect 4, popupVisible or a
                  // card bubble is already present, in which case popupVisible is cleared and
                  // effect 4 is stopped. The dealer with a negative actionCode gets neither.
                  if (draggedWidget != dropTarget || draggedWidget.seat >= 0) {
                     if (!isPlayerActive(4) && !popupVisible && !hasBubbleFor(spriteSheets[2], -1)) {
                        scheduleFade(4, 400L, 1, selectedIndex, true);
                     }
                     else {
                        popupVisible = false;
                        stopEffect(4);
                     }
                  }
                  popupVisible = false;
                  pauseFor(300);
               }
               // Each turn draws a fresh delay, so computer players take different times to act.
               frameTotal = ScreenBase.random(1000, 2500);
               updatePlayerPanel(draggedWidget);
               scrollY = 2;
               break;
            }
            scrollY = 4;
            break;
         case 4: {
            // Bets are collected only if a bet was made this round; the next street then starts
            // with nothing to match and the minimum raise back at the big blind.
            if (rootY > 0) {
               resolveTurn();
               rootY = 0;
               rootX = layoutWidth << 1;
            }

            // More board cards come only while at least two players are active and fewer than five
            // cards are out; otherwise the hand ends in state 7.
            if (countActiveUnits(false) >= 2 && resourceCount != 5) {
               scrollY = 5;
               break;
            }
            scrollY = 7;
            break;
         }
         case 5:
            // Waits until no sheet 7 bubble is showing. When the board still holds fewer than
            // three cards after one draw, two more are drawn, so the first street lays three cards
            // and later streets one each.
            if (!hasBubbleFor(spriteSheets[7], -1)) {
               addMove(readNextByte());
               if (resourceCount < 3) {
                  addMove(readNextByte());
                  addMove(readNextByte());
               }

               analyzeHand(cellPool, getMaxCards());
               recordSize = 0;
               recordCount = 0;
               achievementIndex = 0;
               // Folded flags and roundBet are reset for every player still in the game before the
               // new street's betting.
               for (int playerIndex = 0; playerIndex < widgetCount; ++playerIndex) {
                  if (!widgets[playerIndex].folded) {
                     widgets[playerIndex].hasActed = false;
                     widgets[playerIndex].turns = 0;
                  }
               }

               for (int playerIndex = 0; playerIndex < widgetCount; ++playerIndex) {
                  if (!widgets[playerIndex].folded) {
                     widgets[playerIndex].reset();
                     evaluateHand(widgets[playerIndex]);
                  }
               }

               // When countActivePlayers(true) is below two, every player still in the game
               // reveals their cards.
               if (countActiveUnits(true) < 2) {
                  for (int playerIndex = 0; playerIndex < widgetCount; ++playerIndex) {
                     if (!widgets[playerIndex].folded) {
                        widgets[playerIndex].markShownCards();
                     }
                  }
               }

               scrollY = 6;
            }
            break;
         case 6: {
            boolean finished;
            if (isTimerExpired(2)) {
               // Board cards fly from the dealer's seat to their frameTimes x,y pair, one
               // every 350 ms. When all are placed and no sheet 2 bubble remains, betting resumes
               // from the dealer.
               if (popupTimer == resourceCount) {
                  finished = !hasBubbleFor(spriteSheets[2], -1);
               }
               else {
                  int dealerSeat = dropTarget.seatNumber;
                  addBubbleSimple(cellIndices[dealerSeat << 1], cellIndices[(dealerSeat << 1) + 1], frameTimes[popupTimer << 1], frameTimes[(popupTimer << 1) + 1], 350, spriteSheets[2], 5 + lastRow, headerBytes, selectedIndex);
                  setTimer(2, 350L, -1);
                  ++popupTimer;
                  finished = false;
               }
            }
            else {
               finished = false;
            }

            if (finished) {
               scrollY = 3;
               draggedWidget = dropTarget;
            }
            break;
         }
         case 7:
            // The hand is closed only after the sheet 7 bubbles finish.
            if (!hasBubbleFor(spriteSheets[7], -1)) {
               updateBattle();
            }
            break;
         case 8:
            // Between hands, waits until no bubble, overlay, dialog or menu is showing, then until
            // timer 1 expires or a key is pressed. hideFlags[1] is cleared on every such frame.
            if (!hasBubbleFor(spriteSheets[12], 1) && !dealing && !checkPending() && !hasAnyPending()) {
               showSubmenu();
               hideFlags[1] = false;
               if (!isTimerExpired(1) && !anyKeyPressed()) {
                  break;
               }
               finishAnimations();
               slotTimers[1] = 0L;
               // In mode 1 with at most four players and more than one round left (bonusTimer), a
               // challenge is set up before the next hand: soundCount is 4 with an 80% chance,
               // otherwise 3, and state 12 reseats the table.
               if (layoutSpacing == 1 && widgetCount <= 4 && bonusTimer > 1) {
                  scrollY = 12;
                  syncAt();
                  soundCount = ScreenBase.random(0, 100) < 80 ? 4 : 3;
                  showMessage(getStringFormatted(ScreenBase.getString(1073), String.valueOf(soundCount)), selectedIndex);
                  playEffectIfEnabled(5);
                  dragOffsetX = 0;
                  updateHud();
                  break;
               }
               scrollY = 0;
            }
            break;
         case 9:
         case 10:
            updateTurn();
            break;
         case 12:
            setupOpponents();
            spawnUnits();
            // dragOffsetY records the table size right after seating, before the next hand is
            // dealt.
            dragOffsetY = widgetCount;
            resetRound();
            scrollY = 0;
            break;
         case 13:
            // Works like state 8 without the overlay check; it then queues screen 26 and resets to
            // state 0.
            if (!hasBubbleFor(spriteSheets[12], 1) && !checkPending() && !hasAnyPending()) {
               showSubmenu();
               if (!isTimerExpired(1) && !anyKeyPressed()) {
                  break;
               }
               slotTimers[1] = 0L;
               finishAnimations();
               queueScreen(26, true, true, true);
               scrollY = 0;
            }
            break;
         default:
            break;
      }

      checkWin();
      // Event 13 toggles the music; outside mode 4, sound 24 confirms on and sound 26 confirms
      // off.
      if (isPressed(13) && !dealing) {
         hasSelection = !hasSelection;
         layoutMessages();
         if (layoutSpacing != 4) {
            playEffectIfEnabled(hasSelection ? 24 : 26);
         }
      }
      if (getPressedValue(9) == 48) {
         queueScreen(51, true, true, true);
         playEffectIfEnabled(24);
      }
      syncAt();
      ScreenBase.updateLayout(8, baseOffset);
   }

   /**
    * Acts only while event 73 is active, and each call shows at most one hint or tip. The 88 hint
    * flags are handled first; when none are pending, the items are enabled or shown (except in
    * demo mode), effect 26 stops, allFaceUp is set and the event is cleared. The tip flags up to
    * achievementCount are then handled the same way.
    */
   private static void checkWin() {
      if (isPressed(73)) {
         if (!allFaceUp) {
            int count = 0;
            for (int index = 0; index < 88; ++index) {
               if (slotUsed[index]) {
                  ++count;
               }
            }

            if (count == 0) {
               if (!isDemoMode()) {
                  ScreenBase.setEnabled(13, 0, true);
                  ScreenBase.setVisible(9, 48, true);
                  ScreenBase.setVisible(62, 0, true);
               }

               stopEffect(26);
               allFaceUp = true;
               resetItem(73);
               return;
            }

            showPendingCell();
            return;
         }
         if (!autoRefill) {
            int remaining = 0;
            for (int hintIndex = 0; hintIndex < achievementCount; ++hintIndex) {
               if (seenFlags[hintIndex]) {
                  ++remaining;
               }
            }

            if (remaining == 0) {
               stopEffect(1);
               autoRefill = true;
               resetItem(73);
               ScreenBase.setEnabled(13, 0, true);
               ScreenBase.setVisible(9, 48, true);
               ScreenBase.setVisible(62, 0, true);
               return;
            }

            flushDirtyCell();
         }
      }
   }

   /**
    * Command 0 opens screen 61 and sets up its buttons; command 2 reacts to items 2, 4 and 6 only
    * when the activation came from screen 61 and dragMoved is set.
    */
   private static void handleNameScreen(int cmd) {
      switch (cmd) {
         case 0:
            setLoading(false);
            initItemState(61, 4);
            if (showFps) {
               restartLevel();
            } else {
               ScreenBase.setTextId(61, 12, 248);
            }
            pendingRedraw = true;
            ScreenBase.setVisible(61, 10, false);
            ScreenBase.setTextId(61, 10, 37);
            return;
         case 2:
            if (commandType == 61 && dragMoved) {
               switch (commandValue) {
                  case 2:
                     playEffectIfEnabled(0);
                     resetAndQueue(true, true);
                     return;
                  case 4:
                     playEffectIfEnabled(1);
                     setupLevel(ScreenBase.getString(2544), 61, 12, 3, 17);
                     break;
                  case 6:
                     // The trimmed text of item 12 is stored under id 104 with the same length of
                     // 17 given to the text input. The flow then either shows a notice, when
                     // readInt(218) is -1, or moves on to screen 5.
                     writeString(104, ScreenBase.getItemText(61, 12).trim(), 17);
                     markDirty(true, true);
                     blinkIndex = -1;
                     if (readInt(218) == -1) {
                        playEffectIfEnabled(5);
                        showError(formatWithId(isOnlineEnabled() ? 2680 : 2441, formatNumber(5000, true)));
                        return;
                     }
                     queueScreen(5, true, true, true);
                     return;
                  default:
                     break;
               }
            }
            break;
         default:
            break;
      }
   }

    /**
     * Command 0 fills screen 17 from stored counters; command 2 handles items 2, 3, 7 and 30 of
     * that screen.
     */
    private static void handleStatsScreen(int cmd) {
        switch (cmd) {
        case 0:
            {
                setLoading(false);
                ScreenBase.setFrame(17, 31, 0 + boardBytes[103]);
                ScreenBase.setText(17, 13, formatCompact(readInt(218)));
                int handsPlayed = readUnsignedShort(5);
                int handsWon = readUnsignedShort(7);
                // The win rate is rounded to the nearest percent by adding half the divisor: 3
                // wins in 7 hands give (300 + 3) / 7 = 43. With no hands played it is 0, which
                // avoids dividing by zero.
                int winPercent = handsPlayed == 0 ? 0 : (handsWon * 100 + (handsPlayed >> 1)) / handsPlayed;
                int bestValue = 0;
                // The best value shown is the largest of the four ints stored at offsets 32, 36,
                // 40 and 44.
                for (int slot = 0; slot < 4; slot++) {
                    bestValue = ScreenBase.max(readInt(32 + (slot << 2)), bestValue);
                }
                ScreenBase.loadItem(17, 36);
                // Item 35 is sized to the selected item's frame width scaled by scalePercent, so
                // 80 percent of a 50-pixel frame gives 40.
                ScreenBase.setWidth(17, 35, spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame) * getLevelProgress() / 100);
                ScreenBase.setText(17, 20, String.valueOf(handsPlayed));
                ScreenBase.setText(17, 18, String.valueOf(handsWon));
                ScreenBase.setText(17, 25, new StringBuffer().append("").append(winPercent).append("%").toString());
                ScreenBase.setText(17, 22, formatNumber(bestValue, true));
                ScreenBase.setText(17, 15, String.valueOf(boardBytes[234]));
                String chipsText;
                // During a mode 2 match, the human player's current chips are added to the stored
                // amount, and the result is never shown below zero.
                if (transitionActive && layoutSpacing == 2) {
                    chipsText = formatCompact(ScreenBase.max(0, readInt(222) + focusedWidget.chips));
                } else {
                    chipsText = formatCompact(ScreenBase.max(0, readInt(222)));
                }
                ScreenBase.setText(17, 26, chipsText);
                String progressText;
                // Below level 100 the progress shows the stored amount over the pathSteps target for
                // the current level; at 100 or above it shows a dash.
                if (boardBytes[234] < 100) {
                    StringBuffer buffer = new StringBuffer().append(formatNumber(readInt(230), false)).append("/");
                    int level = ScreenBase.min(boardBytes[234], pathSteps.length);
                    progressText = formatWithId(2609, buffer.append(formatNumber(pathSteps[level], false)).toString());
                } else {
                    progressText = "-";
                }
                ScreenBase.setText(17, 39, progressText);
                ScreenBase.setVisible(17, 8, false);
                ScreenBase.setVisible(17, 29, false);
                ScreenBase.setVisible(17, 5, false);
                ScreenBase.setVisible(17, 6, false);
                ScreenBase.setVisible(17, 12, false);
                ScreenBase.setVisible(17, 4, false);
                ScreenBase.setVisible(17, 27, false);
                if (isPlayerActive(0)) {
                    ScreenBase.setTextId(17, 12, 2415);
                } else {
                    ScreenBase.setTextId(17, 12, 2613);
                }
                initItemState(17, 4);
                if (showFps) {
                    restartLevel();
                } else {
                    ScreenBase.setText(17, 41, readString(104));
                }
                pendingRedraw = true;
                return;
            }
        case 2:
            if (commandType == 17 && dragMoved) {
                switch (commandValue) {
                    case 2:
                        // backEnabled suppresses only the sound; leaving the screen still
                        // happens.
                        if (!backEnabled) {
                            playEffectIfEnabled(0);
                        }
                        resetAndQueue(true, true);
                        return;
                    case 3:
                        playEffectIfEnabled(1);
                        setupLevel(ScreenBase.getString(2544), 17, 41, 3, 17);
                        break;
                    case 7:
                        playEffectIfEnabled(1);
                        queueScreen(11, true, true, true);
                        return;
                    case 30:
                        playEffectIfEnabled(1);
                        queueScreen(10, true, true, true);
                        return;
                    default:
                        break;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns true when stored data changed and then marks it dirty. Counters always count as
     * changed, records only when beaten, and a stat id with no case also returns true.
     */
    private static boolean recordStat(int stat, int value) {
        boolean changed = true;
        switch (stat) {
            case 0:
                {
                    int offset;
                    // Each game mode has its own short counter at 26 + 2 * layoutSpacing, so mode 2
                    // uses offset 30.
                    int total = readUnsignedShort(offset = 26 + 2 * layoutSpacing) + value;
                    putShort(offset, total);
                    break;
                }
            case 1:
                if (value > readInt(44)) {
                    putInt(44, value);
                    break;
                }
                changed = false;
                break;
            case 2:
                {
                    int offset;
                    // Per-mode record ints lie 4 bytes apart from offset 53; a value only replaces
                    // the record when it is strictly larger.
                    if (value > readInt(offset = 53 + 4 * layoutSpacing)) {
                        putInt(offset, value);
                        break;
                    }
                    changed = false;
                    break;
                }
            case 3:
                putShort(5, readUnsignedShort(5) + value);
                break;
            case 4:
                putShort(7, readUnsignedShort(7) + value);
                break;
            case 5:
                putShort(13, readUnsignedShort(13) + value);
                break;
            case 6:
                {
                    int offset;
                    // A new best-hand score also saves the five card codes at 82 + 5 * layoutSpacing,
                    // so mode 1 writes bytes 87 to 91.
                    if (value > readInt(offset = 70 + 4 * layoutSpacing)) {
                        putInt(offset, value);
                        // the best hand is stored next to its record, unused slots are marked with 80
                        int handOffset = 82 + 5 * layoutSpacing;
                        for (int card = 0; card < sizeBytes.length; card++) {
                            int code = card >= audioIndex ? 80 : getFrameIndex(sizeBytes[card]);
                            boardBytes[handOffset + card] = (byte) code;
                        }
                        break;
                    }
                    changed = false;
                    break;
                }
            case 7:
                // Values 0 to 2 each increment their own short at 97, 99 or 101; other values
                // change nothing but still report a change.
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                        {
                            int offset;
                            int total = readUnsignedShort(offset = 97 + (value << 1));
                            total++;
                            putShort(offset, total);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 8:
                // The running total never goes below zero: a stored 30 with value -50 is written
                // as 0.
                putInt(15, ScreenBase.max(readInt(15) + value, 0));
                break;
            case 9:
                putShort(24, readUnsignedShort(24) + value);
                break;
            case 10:
                {
                    int best = readInt(19);
                    // This record is kept only in mode 2 and only when beaten.
                    if (layoutSpacing == 2 && value > best) {
                        putInt(19, value);
                        break;
                    }
                    changed = false;
                    break;
                }
            case 11:
                // The record is one unsigned byte, compared as 0–255; the cast stores only the low
                // 8 bits of value.
                if (value > (boardBytes[23] & 0xff)) {
                    boardBytes[23] = (byte) value;
                    break;
                }
                changed = false;
                break;
            case 12:
                putShort(9, readUnsignedShort(9) + value);
                break;
            case 13:
                putShort(11, readUnsignedShort(11) + value);
                break;
            default:
                break;
        }
        if (changed) {
            markDirty(false, true);
        }
        return changed;
    }

    /**
     * Command 0 builds the avatar grid, command 1 drops its arrays and command 2 handles pointer
     * and key input on screen 18.
     */
    private static void handleGridScreen(int cmd) {
        switch (cmd) {
        case 0:
            {
                int n;
                pendingRedraw = true;
                setLoading(false);
                ScreenBase.resetLayout();
                ScreenBase.openList(18, 9, 45, -1, 5, false);
                int[] array;
                // The grid has 16 entries when bit 15 of the flags at 171 is set, and 15
                // otherwise.
                if (testFlag(171, 15)) {
                    n = 16;
                } else {
                    n = 15;
                }
                touchXs = new int[n];
                touchYs = new int[n];
                touchWidths = new int[n];
                touchHeights = new int[n];
                touchStates = new int[n];
                touchHeights = new int[n];
                touchIds = new int[n];
                int n2 = boardBytes[103];
                int n3 = 0;
                while (true) {
                    array = touchXs;
                    if (n3 >= array.length) {
                        break;
                    }
                    touchXs[n3] = n3;
                    touchIds[n3] = n3 + 2503;
                    // Each entry gets one of three label and colour pairs: one for the avatar in
                    // use (boardBytes[103]), one for entries whose bit at 171 is set, and one for
                    // the rest.
                    if (n2 == n3) {
                        touchHeights[n3] = 2625;
                        touchStates[n3] = -1;
                    } else if (testFlag(171, n3)) {
                        touchHeights[n3] = 2552;
                        touchStates[n3] = 2554;
                    } else {
                        touchHeights[n3] = 2553;
                        touchStates[n3] = 2090;
                    }
                    ++n3;
                }
                // A previously tapped entry that is not the current avatar stays highlighted in
                // touchYs when the screen is rebuilt.
                if (fpsY >= 0 && fpsY != n2) {
                    touchYs[fpsY] = 1;
                }
                ScreenBase.setIntColumn(3, 5, touchYs);
                ScreenBase.setIntColumn(3, 7, touchWidths);
                ScreenBase.setIntColumn(1, 0, touchXs);
                ScreenBase.setIntColumn(2, 2, touchHeights);
                ScreenBase.setIntColumn(4, 2, touchStates);
                ScreenBase.setIntColumn(6, 2, touchIds);
                startScroll(fpsY, true, fpsX);
                ScreenBase.loadItem(25, 12);
                n = spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame);
                knobWidth = 18;
                knobHeight = 6;
                sliderChanged = false;
                ScreenBase.loadItem(knobWidth, knobHeight);
                // Scroll bounds are derived from the list item and the frame width of item 12 on
                // screen 25. A 300-wide item with a 40-wide frame gives sliderMin 260 and sliderHeight
                // itemLeft + 20.
                sliderMin = ScreenBase.itemWidth - n;
                sliderHeight = ScreenBase.itemX + n / 2;
                sliderMax = 0;
                sliderValue = -ScreenBase.scrollHeight;
                knobX = -ScreenBase.scrollPos;
                sliderStep = 1;
                updateSelected();
                initItemState(18, 4);
                break;
            }
        case 1:
            touchXs = (touchWidths = (touchYs = (touchHeights = (touchStates = (touchIds = null)))));
            resetItem(18);
            break;
        case 2:
            // knobX mirrors the negated scrollX, and fpsX keeps that position so the next
            // command 0 can restore the scroll.
            if (handleInput(1)) {
                knobX = -ScreenBase.scrollPos;
                updateSelected();
                fpsX = -knobX;
            }
            if (updateSlider()) {
                fpsX = -(ScreenBase.scrollPos = -knobX);
            }
            if (ScreenBase.selectPressed) {
                // A release on the item that was pressed counts as a tap. On an entry whose bit is
                // not set, the price at costs[pointerItem - 1] is compared with readInt(218) to
                // open dialog 20 or dialog 13 (with touchY). On another set entry, it
                // becomes the avatar, is saved and the screen is left.
                if (ScreenBase.selected == ScreenBase.activated) {
                    if (!testFlag(171, ScreenBase.selected)) {
                        if (costs[ScreenBase.selected - 1] <= readInt(218)) {
                            playEffectIfEnabled(1);
                            buildEntry(20, 13, true);
                        } else {
                            playEffectIfEnabled(25);
                            touchY = costs[ScreenBase.selected - 1];
                            buildEntry(13, 13, true);
                        }
                        fpsY = ScreenBase.selected;
                    } else if (boardBytes[103] != ScreenBase.selected) {
                        playEffectIfEnabled(1);
                        boardBytes[103] = (byte)ScreenBase.selected;
                        flushSaveData();
                        markDirty(true, false);
                        applyAvatar();
                        resetAndQueue(true, true);
                        fpsX = 1;
                        fpsY = 0;
                    }
                } else {
                    playEffectIfEnabled(1);
                    // A release on a different item moves the highlight there, unless that item is
                    // the avatar already in use.
                    fillIntBlock(touchYs);
                    if (boardBytes[103] != ScreenBase.selected) {
                        touchYs[ScreenBase.selected] = 1;
                    }
                }
            } else {
                // While the pointer is not released, touchWidths marks only the item that is both
                // hovered and under the pointer.
                fillIntBlock(touchWidths);
                if (ScreenBase.hovered == ScreenBase.selected && ScreenBase.selected != -1) {
                    touchWidths[ScreenBase.hovered] = 1;
                }
            }
            if (GameScreen.commandType == 18) {
                switch (GameScreen.commandValue) {
                    case 3:
                    case 4: {
                        if (GameScreen.tapPending) {
                            // In keypad mode, item 4 scrolls by 2 one way and item 3 by 2 the
                            // other; knobX moves opposite to scrollBy so the two stay in step.
                            int n4 = GameScreen.commandValue == 4 ? 2 : -2;
                            scrollBy(-n4);
                            GameScreen.knobX += n4;
                            handleInput(1);
                            GameScreen.updateSelected();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (GameScreen.dragMoved) {
                            GameScreen.playEffectIfEnabled(0);
                            GameScreen.resetAndQueue(true, true);
                            // Leaving through item 5 resets the saved scroll to 1 and fpsY to
                            // 0, so the next visit starts fresh.
                            GameScreen.fpsX = 1;
                            GameScreen.fpsY = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            break;
        }
    }

	// ---- Top-up, chat messages, settings, choice and info menus, scrolling text ----
	/**
	 * Static state and phase handlers for a group of menu screens: a hub panel (op), settings, extras,
	 * info, a single-choice list, scrolling and paged text, and a three-line chat log. Each handler
	 * takes a phase number: 0 builds and shows the screen's items, 1 clears them with resetItems, 2
	 * runs each pass to act on the pressed item (getPressedItem, dragMoved, commandType,
	 * commandValue), and 3 does nothing. The handlers share static fields such as blinkIndex,
	 * blinkSpeed, layoutChanged, needsLayout and the scroll bounds. They also share the ScreenBase
	 * item fields that loadItem fills and storeItem writes back. Phase 0 must run before phase 2,
	 * because it sets splashTimer, shortCache and the scroll limits that phase 2 reads.
	 */

    /**
     * Returns true after opening a dialog when the int at 218 is below 125 and nothing is
     * selected, so callers stop their own work for that pass. The amount shown is the shortfall: a
     * stored 100 gives 125 - 100 = 25.
     */
    private static boolean tryTopUp() {
        if (readInt(218) < 125 && !hasSelection()) {
            int creditsNeeded = 125 - readInt(218);
            showDialog(creditsNeeded, selectedIndex, formatWithId(2600, formatNumber(creditsNeeded, true)), ScreenBase.getString(2546));
            // The arguments are kept as given; markDirty receives false and true here, while the
            // settings handlers pass true and false.
            markDirty(false, true);
            return true;
        }
        return false;
    }

    /**
     * Hub screen handler. Phase 0 builds the panel named by blinkIndex, phase 1 only records that
     * the menu was visited, and phase 2 refreshes the timed item and dispatches pressed commands.
     */
    private static void op(int i) {
        switch (i) {
            case 0:
                // The sheet at slot 29 is cleared, its image freed and disposed, then nulled, so
                // re-entering the hub never releases it twice.
                if (spriteSheets[29] != null) {
                    spriteSheets[29].release();
                    spriteSheets[29].buildImages();
                    spriteSheets[29].cacheImages();
                    spriteSheets[29] = null;
                }
                needsLayout = true;
                // With a selection, the active flag and bit 0 of flag 214 all set, the hub goes
                // straight to screen 45. It sets portrait so the input phase does not rebuild
                // the panel or queue blinkSpeed afterwards.
                if (hasSelection() && active && testFlag(214, 0)) {
                    setupLabels();
                    queueScreen(45, true, true, true);
                    flushSaveData();
                    active = false;
                    portrait = true;
                    return;
                }
                portrait = false;
                active = false;
                // If the top-up dialog opened, the case breaks without building any items.
                if (!tryTopUp()) {
                    if (layoutChanged) {
                        // Screen 43 is queued with the result of dispatchAction as its last
                        // argument instead of building the hub.
                        queueScreen(43, true, true, dispatchAction());
                        return;
                    }
                    // Cue 16 plays only when arriving from one of the listed screens, while on
                    // panel 1, 16 or still unset, and only after the menu has been visited (screen
                    // 40 is exempt from that last test).
                    if ((currentScreen == 4 || currentScreen == 12 || currentScreen == 47 || currentScreen == 40 || currentScreen == 38 || currentScreen == 46 || (currentScreen == 28 && scrollMax == 51)) && ((blinkIndex == 1 || blinkIndex == 16 || blinkIndex == -1) && (pendingRedraw || currentScreen == 40))) {
                        playCue(16);
                    }
                    resetItems(false);
                    blinkSpeed = -1;
                    if (blinkIndex == -1) {
                        blinkIndex = 16;
                    }
                    // Only panels 1 and 16 carry slot items 9 and 11, and their visibility follows
                    // GameScreen2.hasFirstSlot and hasSecondSlot.
                    if (blinkIndex == 1) {
                        ScreenBase.setVisible(1, 9, GameScreen2.hasFirstSlot());
                        ScreenBase.setVisible(1, 11, GameScreen2.hasSecondSlot());
                    } else if (blinkIndex == 16) {
                        ScreenBase.setVisible(16, 9, GameScreen2.hasFirstSlot());
                        ScreenBase.setVisible(16, 11, GameScreen2.hasSecondSlot());
                    }
                    // The base group 0 is set up first, then the current panel, then group 76,
                    // with item 1 of group 0 forced visible in between.
                    initItemState(0, 4);
                    if (blinkIndex == 5) {
                        long savedTime = readLong();
                        long currentTimeMillis = System.currentTimeMillis();
                        // A set bit 0 of flag 156 is cleared once at least one day separates now
                        // from the saved time. Because of that, expired ends up true exactly when
                        // daysBetween is positive.
                        if (testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0) {
                            setFlag(156, 0, false);
                        }
                        boolean expired = !testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0;
                        // When expired, item 0 is enabled with style 47 and items 8 and 9 are
                        // hidden; otherwise item 0 is disabled with style 49 and item 9 shows the
                        // countdown.
                        ScreenBase.setEnabled(5, 0, expired);
                        ScreenBase.setStyle(5, 0, expired ? 47 : 49);
                        ScreenBase.setVisible(5, 9, !expired);
                        ScreenBase.setVisible(5, 8, !expired);
                        if (!expired) {
                            showCountdown(currentTimeMillis);
                        }
                    }
                    initItemState(blinkIndex, 4);
                    ScreenBase.setVisible(0, 1, true);
                    initItemState(76, 4);
                    flushSaveData();
                    return;
                }
                break;
            case 1:
                pendingRedraw = true;
                break;
            case 2:
                // Leaving the paused state forces one redraw.
                if (saveConfirmed) {
                    needsLayout = true;
                    saveConfirmed = false;
                }
                // While panel 5 shows its countdown, the expiry check runs on every pass. The item
                // switches to its available look as soon as a day has passed, without re-entering
                // the screen.
                if (blinkIndex == 5 && ScreenBase.isVisible(5, 9)) {
                    long savedTime = readLong();
                    long currentTimeMillis = System.currentTimeMillis();
                    if (testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0) {
                        setFlag(156, 0, false);
                    }
                    // Same result as testing the expired value of phase 0: the countdown text is
                    // refreshed, otherwise item 0 is enabled with style 47 and items 8 and 9 are
                    // hidden.
                    if (!(!testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0)) {
                        showCountdown(currentTimeMillis);
                    } else {
                        ScreenBase.setEnabled(5, 0, true);
                        ScreenBase.setStyle(5, 0, 47);
                        ScreenBase.setVisible(5, 9, false);
                        ScreenBase.setVisible(5, 8, false);
                    }
                }
                if (blinkSpeed == -1) {
                    // The && order means tryTopUp, which may open a dialog, is only evaluated when
                    // portrait is false.
                    if (!portrait && !tryTopUp()) {
                        if (!layoutChanged) {
                            initItemState(blinkIndex, 4);
                        } else {
                            layoutChanged = false;
                        }
                    }
                } else if (!portrait && !tryTopUp()) {
                    if (!layoutChanged) {
                        queueScreen(blinkSpeed, true, true, true);
                    } else {
                        layoutChanged = false;
                    }
                }
                // Commands are grouped by commandType, which is the item group that was pressed;
                // groups 1 and 16 get identical handling.
                if (dragMoved) {
                    switch (commandType) {
                        case 0:
                            switch (commandValue) {
                                case 1:
                                    queueEffect(1);
                                    buildEntry(0, 3, true);
                                    break;
                                default:
                                    break;
                            }
                            // Only value 1 of group 0 does anything; other values return without
                            // playing an effect.
                            return;
                        case 1:
                            switch (commandValue) {
                                case 0:
                                    awaitingConfirm = false;
                                    resetItem(blinkIndex);
                                    blinkSpeed = 21;
                                    break;
                                case 1:
                                    resetItem(blinkIndex);
                                    openWithPalette(29, scoreTable, false);
                                    break;
                                // Switches the hub to panel 5 and reruns the expiry check so its
                                // item 0 and countdown match the current time.
                                case 3:
                                    {
                                        resetItem(blinkIndex);
                                        long savedTime = readLong();
                                        long currentTimeMillis = System.currentTimeMillis();
                                        if (testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0) {
                                            setFlag(156, 0, false);
                                        }
                                        boolean expired = !testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0;
                                        ScreenBase.setEnabled(5, 0, expired);
                                        ScreenBase.setStyle(5, 0, expired ? 47 : 49);
                                        ScreenBase.setVisible(5, 9, !expired);
                                        ScreenBase.setVisible(5, 8, !expired);
                                        if (!expired) {
                                            showCountdown(currentTimeMillis);
                                        }
                                        blinkIndex = 5;
                                        initItemState(5, 4);
                                        break;
                                    }
                                case 9:
                                case 11:
                                    // Values 9 and 11 both lead to screen 38, and animating
                                    // records whether 11 was the one pressed.
                                    animating = commandValue == 11;
                                    resetItem(blinkIndex);
                                    blinkSpeed = 38;
                                    // blinkSpeed is also set to 38, so a later pass whose
                                    // layoutChanged is clear will queue screen 38 again.
                                    queueScreen(38, true, true, true);
                                    break;
                                default:
                                    break;
                            }
                            // Every value of group 1, including unhandled ones, ends with effect
                            // 1.
                            queueEffect(1);
                            return;
                        case 5:
                            switch (commandValue) {
                                // Values 0, 1 and 2 release the player, set winAmount to 1, 2 or
                                // 3 and queue screen 46. Value 0 also forces a second refresh
                                // after queueing.
                                case 0:
                                    releasePlayer();
                                    queueEffect(1);
                                    winAmount = 1;
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    return;
                                case 1:
                                    releasePlayer();
                                    queueEffect(1);
                                    winAmount = 2;
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    break;
                                case 2:
                                    releasePlayer();
                                    queueEffect(1);
                                    winAmount = 3;
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    return;
                                // Value 3 returns to panel 16 with effect 0 instead of 1.
                                case 3:
                                    queueEffect(0);
                                    resetItem(blinkIndex);
                                    blinkIndex = 16;
                                    initItemState(16, 4);
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            switch (commandValue) {
                                case 0:
                                    awaitingConfirm = false;
                                    resetItem(blinkIndex);
                                    blinkSpeed = 21;
                                    break;
                                case 1:
                                    resetItem(blinkIndex);
                                    openWithPalette(29, scoreTable, false);
                                    break;
                                case 3:
                                    {
                                        resetItem(blinkIndex);
                                        long savedTime = readLong();
                                        long currentTimeMillis = System.currentTimeMillis();
                                        if (testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0) {
                                            setFlag(156, 0, false);
                                        }
                                        boolean expired = !testFlag(156, 0) && daysBetween(currentTimeMillis, savedTime) > 0;
                                        ScreenBase.setEnabled(5, 0, expired);
                                        ScreenBase.setStyle(5, 0, expired ? 47 : 49);
                                        ScreenBase.setVisible(5, 9, !expired);
                                        ScreenBase.setVisible(5, 8, !expired);
                                        if (!expired) {
                                            showCountdown(currentTimeMillis);
                                        }
                                        blinkIndex = 5;
                                        initItemState(5, 4);
                                        break;
                                    }
                                case 9:
                                case 11:
                                    animating = commandValue == 11;
                                    resetItem(blinkIndex);
                                    blinkSpeed = 38;
                                    queueScreen(38, true, true, true);
                                    break;
                                default:
                                    break;
                            }
                            // As with group 1, every value of group 16 ends with effect 1.
                            queueEffect(1);
                            return;
                        default:
                            break;
                    }
                }
                return;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Fills item 9 of panel 5 with hours and minutes computed from the hour and minute of j. At
     * 14:20 it shows 9 and 40, at 23:00 it shows 1 and 0, and at 0:00 it shows 24 and 0.
     */
    private static void showCountdown(long j) {
        int hour = getCalendarField(j, 11);
        int minute = getCalendarField(j, 12);
        String hoursLeft;
        if (hour == 23 && minute == 0) {
            hoursLeft = "1";
        } else if (hour == 0 && minute == 0) {
            hoursLeft = "24";
        } else {
            hoursLeft = String.valueOf(23 - hour);
        }
        // A minute of 0 gives 0 minutes rather than 60.
        ScreenBase.setText(5, 9, formatById(295, new String[]{hoursLeft, String.valueOf(minute == 0 ? 0 : 60 - minute)}));
    }

    /**
     * Only the counters and text are reset; old strings stay in the arrays but are never read
     * while menuHeight is 0.
     */
    private static void clearMessages() {
        menuWidth = 0;
        menuHeight = 0;
        menuTitle = "";
        layoutMessages();
    }

    /**
     * Drops the message when the buffers are not allocated or the sender has no name. A null
     * sender is accepted and is shown without a name prefix.
     */
    public static void addMessage(Player sender, String text) {
        if (menuLabels != null && (sender == null || sender.displayName() != null)) {
            menuLabels[menuWidth] = text;
            menuWidgets[menuWidth] = sender;
            // After four messages, menuHeight stays at 3 and menuWidth is back at 1, with the
            // fourth message in slot 0 over the first.
            menuHeight = ScreenBase.min(++menuHeight, 3);
            menuWidth = ++menuWidth % 3;
            layoutMessages();
            return;
        }
    }

    /**
     * Shows item 2 when the chat is expanded and item 3 when it is collapsed. Only in the expanded
     * state does it rebuild the text and reposition item 2.
     */
    private static void layoutMessages() {
        ScreenBase.setVisible(13, 2, hasSelection);
        ScreenBase.setVisible(13, 3, !hasSelection);
        ScreenBase.setStyle(13, 0, hasSelection ? 27 : 172);
        if (hasSelection) {
            maskBuffer.setLength(0);
            // oldest of the last three messages first
            int index = (menuWidth - menuHeight + 3) % 3;
            int line = 0;
            while (line < menuHeight) {
                if (menuWidgets[index] != null) {
                    // A sender line starts with a backslash escape whose digit is 3 for a local
                    // sender and 2 otherwise, and ends with a backslash escape followed by 0.
                    maskBuffer.append("\\");
                    maskBuffer.append(menuWidgets[index].isLocal ? 3 : 2);
                    String name;
                    // Names over 10 characters are cut to their first 10 and followed by "...".
                    if ((name = menuWidgets[index].displayName()).length() > 10) {
                        maskBuffer.append(name.substring(0, 10));
                        maskBuffer.append("...");
                    } else {
                        maskBuffer.append(name);
                    }
                    maskBuffer.append(" \\");
                    maskBuffer.append(0);
                }
                maskBuffer.append(menuLabels[index]);
                maskBuffer.append("\n");
                line++;
                index++;
                index %= 3;
            }
            menuTitle = maskBuffer.toString();
            ScreenBase.loadItem(13, 2);
            // The style is reset before measuring so the wrap uses the font's base metrics.
            backSprites[ScreenBase.itemSheet].resetFont();
            // Height is the first value returned by wrapLines minus one, times line height plus
            // line spacing. It is measured against the width of item 2.
            int textHeight = (backSprites[ScreenBase.itemSheet].wrapText(menuTitle, ScreenBase.itemWidth, false)[0] - 1) * (backSprites[ScreenBase.itemSheet].getLineHeight() + backSprites[ScreenBase.itemSheet].getLineSpacing());
            ScreenBase.loadItem(13, 1);
            int y;
            // Text that fits in item 1 is aligned to its top. Longer text is raised so its end
            // meets item 1's bottom: itemY 100, height 60 and text height 90 give y = 70.
            if (textHeight < ScreenBase.itemHeight) {
                y = ScreenBase.itemY;
            } else {
                y = ScreenBase.itemY + ScreenBase.itemHeight - textHeight;
            }
            ScreenBase.setItemY(13, 2, y);
            ScreenBase.setText(13, 2, menuTitle);
        }
    }

    /**
     * Extras screen on group 35. Phase 0 builds it and sets menu mode 4, and phase 2 dispatches
     * presses only while dragMoved is set.
     */
    private static void handleExtrasMenu(int i) {
        switch (i) {
            case 0:
                needsLayout = true;
                resetItems(false);
                initItemState(35, 4);
                // The link button appears only when statusText holds more than 10 characters; the
                // same test guards it on the info screen.
                ScreenBase.setVisible(35, 3, statusText != null && statusText.length() > 10);
                // The label of item 10 uses a different text id when layoutSpacing is 4.
                ScreenBase.setTextId(35, 10, layoutSpacing == 4 ? 2536 : 2409);
                setMenuMode(4);
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                if (!dragMoved) {
                    return;
                }
                switch (getPressedValue(35)) {
                    case 2:
                        queueEffect(0);
                        resetAndQueue(true, true);
                        return;
                    case 3:
                        queueEffect(1);
                        // statusText is non-null here only because item 3 is shown solely under the
                        // length test of phase 0.
                        ScreenBase.openUrl(statusText);
                        return;
                    case 4:
                        queueEffect(1);
                        buildEntry(12, 11, true);
                        return;
                    case 5:
                        queueEffect(1);
                        queueScreen(14, true, true, true);
                        return;
                    case 6:
                        queueEffect(1);
                        queueScreen(18, true, true, true);
                        return;
                    case 7:
                        queueEffect(1);
                        buildEntry(16, 11, true);
                        return;
                    case 8:
                        queueEffect(1);
                        buildEntry(0, 11, true);
                        return;
                    default:
                        return;
                }
            case 3:
                break;
            default:
                return;
        }
    }

    /**
     * Does nothing unless option 1 is on, so the settings checkbox for option 1 controls all
     * vibration through this method.
     */
    private static void vibrate(int duration) {
        if (isFlagSet(1)) {
            ScreenBase.vibrateDevice(duration);
        }
    }

    /**
     * Settings screen on group 31 or 32. Phase 0 builds it and arms the hidden key-sequence check,
     * and phase 2 applies checkbox changes and navigation, then tests the entered sequence.
     */
    private static void handleSettingsMenu(int i) {
        switch (i) {
            case 0:
                // A fresh 8-slot buffer is made on each entry, so any partial sequence from an
                // earlier visit is dropped.
                initSequence(shortCache = new short[8], 0, 25);
                initSequence(shortCache, 1, 26);
                enteredCode = 1;
                soundCooldown = 0;
                for (int digit = 1; digit < 8; digit++) {
                    enteredCode *= 10;
                }
                resetItems(false);
                setMenuMode(11);
                // splashTimer is assigned here and read by every later phase, so phase 2 must
                // never run before this.
                initItemState(splashTimer = transitionActive ? 32 : 31, 4);
                // Item 1 shows text 2563 with the code of the current choice inserted.
                ScreenBase.setText(splashTimer, 1, ScreenBase.formatText(ScreenBase.getString(2563), optionValues[currentLevel]));
                if (!transitionActive) {
                    // In the standard layout, item 15 appears only when stored string 104 exists.
                    ScreenBase.setVisible(splashTimer, 15, readString(104) != null);
                    ScreenBase.setVisible(splashTimer, 17, false);
                } else {
                    // In the alternate layout the scroll is set to 0, then to item 20's y, so the
                    // panel opens scrolled to item 20.
                    ScreenBase.setScroll(splashTimer, 0);
                    ScreenBase.loadItem(splashTimer, 20);
                    ScreenBase.setScroll(splashTimer, ScreenBase.itemY);
                    ScreenBase.setStyle(splashTimer, 0, 139);
                }
                // Items 2 and 7 are hidden only in the alternate layout with layoutSpacing 4.
                ScreenBase.setVisible(splashTimer, 2, layoutSpacing != 4 || !transitionActive);
                ScreenBase.setVisible(splashTimer, 7, layoutSpacing != 4 || !transitionActive);
                ScreenBase.setVisible(splashTimer, 9, false);
                ScreenBase.setVisible(splashTimer, 13, false);
                ScreenBase.setVisible(splashTimer, 8, false);
                // The four checkboxes mirror soundEnabled, musicEnabled, option 1 and option
                // 4.
                ScreenBase.setChecked(splashTimer, 4, soundEnabled);
                ScreenBase.setChecked(splashTimer, 5, musicEnabled);
                ScreenBase.setChecked(splashTimer, 6, isFlagSet(1));
                ScreenBase.setChecked(splashTimer, 7, isFlagSet(4));
                needsLayout = true;
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                switch (getPressedValue(splashTimer)) {
                    case 3:
                        queueEffect(0);
                        resetAndQueue(true, true);
                        break;
                    case 4:
                        ScreenBase.loadItem(splashTimer, commandValue);
                        // soundEnabled takes the box's new state; turning it on releases the
                        // player, and the state is saved as option 2.
                        if (soundEnabled = ScreenBase.itemChecked) {
                            releasePlayer();
                        }
                        queueEffect(1);
                        setSaveFlag(2, ScreenBase.itemChecked);
                        markDirty(true, false);
                        break;
                    case 5:
                        ScreenBase.loadItem(splashTimer, commandValue);
                        // Turning music off releases the player. Turning it on plays cue 30 in the
                        // alternate layout and cue 16 otherwise. The state is saved as option 3.
                        if (!(musicEnabled = ScreenBase.itemChecked)) {
                            releasePlayer();
                        } else if (transitionActive) {
                            playCue(30);
                        } else {
                            playCue(16);
                        }
                        setSaveFlag(3, ScreenBase.itemChecked);
                        markDirty(true, false);
                        break;
                    case 6:
                        ScreenBase.loadItem(splashTimer, commandValue);
                        // Option 1 is written before vibrate runs, so the 200 ms pulse happens
                        // only when the box was just turned on.
                        setSaveFlag(1, ScreenBase.itemChecked);
                        markDirty(true, false);
                        queueEffect(1);
                        vibrate(200);
                        break;
                    case 7:
                        ScreenBase.loadItem(splashTimer, commandValue);
                        setSaveFlag(4, ScreenBase.itemChecked);
                        markDirty(true, false);
                        queueEffect(1);
                        break;
                    case 8:
                        queueEffect(1);
                        queueScreen(53, true, true, true);
                        break;
                    case 9:
                        queueEffect(1);
                        queueScreen(15, true, true, true);
                        break;
                    case 11:
                        queueScreen(19, true, true, true);
                        break;
                    case 13:
                        queueEffect(1);
                        closing = true;
                        queueScreen(44, true, true, true);
                        break;
                    case 15:
                        queueEffect(1);
                        buildEntry(10, 8, true);
                        break;
                    case 16:
                        queueScreen(3, true, true, true);
                        // When music is on, cue 16 plays in place of effect 1.
                        if (musicEnabled) {
                            playCue(16);
                            break;
                        }
                        queueEffect(1);
                        break;
                    default:
                        break;
                }
                // key sequences entered on this screen can unlock hidden items
                if (!soundOn && enteredCode != 0) {
                    if (sequenceMatched(shortCache, 0)) {
                        appendDigit(1);
                    } else if (sequenceMatched(shortCache, 1)) {
                        appendDigit(2);
                    }
                    // Unlocking also needs isRestricted to be false. It shows items 11 and 12 in
                    // both layouts, so switching layouts keeps them visible.
                    if (soundCooldown == 21221121 && !isRestricted()) {
                        soundOn = true;
                        ScreenBase.setVisible(31, 11, true);
                        ScreenBase.setVisible(31, 12, true);
                        ScreenBase.setVisible(32, 11, true);
                        ScreenBase.setVisible(32, 12, true);
                        ScreenBase.refresh();
                    }
                }
                break;
            case 3:
                break;
            default:
                return;
        }
    }

    private static boolean isStartupScreen() {
        if (currentScreen == 1) {
            return true;
        }
        return false;
    }

    /**
     * Choice screen on group 90. Each entry uses three items: button 3+n, icon 15+n with frame
     * optionValues[n], and label 27+n with text id 2579 plus that code.
     */
    private static void handleChoiceMenu(int i) {
        switch (i) {
            case 0:
                resetItems(false);
                for (int entry = 0; entry < 12; entry++) {
                    // Only entry 0 passes this test; the other eleven rows are hidden and their
                    // icons marked inactive.
                    boolean shown = entry < 1;
                    ScreenBase.setVisible(90, entry + 3, shown);
                    ScreenBase.setVisible(90, entry + 15, shown);
                    ScreenBase.setVisible(90, entry + 27, shown);
                    if (shown) {
                        ScreenBase.setTextId(90, entry + 27, 2579 + optionValues[entry]);
                    }
                    // The icon is changed by loading it into the ScreenBase item fields, editing
                    // them and storing it back.
                    ScreenBase.loadItem(90, entry + 15);
                    ScreenBase.itemVisible = shown;
                    if (shown) {
                        ScreenBase.itemFrame = optionValues[entry];
                    }
                    ScreenBase.storeItem(90, entry + 15);
                }
                // Item 39 is the close button on screen 1 and item 40 elsewhere; they differ in
                // effect and closeScreen arguments.
                ScreenBase.setVisible(90, 39, isStartupScreen());
                ScreenBase.setVisible(90, 40, !isStartupScreen());
                updateChoiceMarks();
                initItemState(90, 4);
                return;
            case 2:
                if (getPressedValue(90) != -1) {
                    // Both close buttons save currentLevel to boardBytes[216], set option 217 and
                    // mark the data dirty before closing.
                    if (commandValue == 40) {
                        queueEffect(0);
                        int selected = currentLevel;
                        boardBytes[216] = (byte) selected;
                        setSaveFlag(217, true);
                        markDirty(true, false);
                        resetAndQueue(true, true);
                        return;
                    }
                    if (commandValue == 39) {
                        if (!effectsMuted()) {
                            queueEffect(1);
                        }
                        int selected = currentLevel;
                        boardBytes[216] = (byte) selected;
                        setSaveFlag(217, true);
                        markDirty(true, false);
                        resetAndQueue(false, false);
                        return;
                    }
                    if (!effectsMuted()) {
                        queueEffect(1);
                    }
                    // Buttons start at item 3, so item 3 selects entry 0 and item 14 selects entry
                    // 11.
                    int entry = commandValue - 3;
                    writeString(210, optionNames[entry], 2);
                    setLevel2(entry);
                    // Texts are reloaded after applyChoice so every label reflects the new choice.
                    // The marks are updated before the refresh.
                    ScreenBase.reloadTexts();
                    updateChoiceMarks();
                    ScreenBase.refresh();
                    // On screen 1 the stats refresh is skipped.
                    if (!isStartupScreen()) {
                        flushSaveData();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The current entry is disabled and drawn in style 8 so it cannot be picked again; all others
     * are enabled in style 7.
     */
    private static void updateChoiceMarks() {
        for (int entry = 0; entry < 12; entry++) {
            ScreenBase.setEnabled(90, entry + 3, entry != currentLevel);
            ScreenBase.setStyle(90, entry + 3, entry == currentLevel ? 8 : 7);
        }
    }

    /**
     * Info screen on group 34, built like the extras screen, but its phase 2 dispatches presses
     * without checking dragMoved.
     */
    private static void handleInfoMenu(int i) {
        switch (i) {
            case 0:
                resetItems(false);
                initItemState(34, 4);
                needsLayout = true;
                ScreenBase.setVisible(34, 3, statusText != null && statusText.length() > 10);
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                switch (getPressedValue(34)) {
                    case 2:
                        // backEnabled suppresses only the back-button effect; the screen still
                        // closes.
                        if (!backEnabled) {
                            queueEffect(0);
                        }
                        resetAndQueue(true, true);
                        return;
                    case 3:
                        queueEffect(1);
                        ScreenBase.openUrl(statusText);
                        return;
                    case 4:
                        queueEffect(1);
                        queueScreen(14, true, true, true);
                        return;
                    case 5:
                        queueEffect(1);
                        queueScreen(6, true, true, true);
                        return;
                    case 6:
                        queueEffect(1);
                        queueScreen(7, true, true, true);
                        return;
                    case 7:
                        queueEffect(1);
                        queueScreen(18, true, true, true);
                        return;
                    case 8:
                        queueEffect(1);
                        buildEntry(0, 8, true);
                        return;
                    default:
                        return;
                }
            case 3:
                break;
            default:
                return;
        }
    }

    /**
     * Scrolling text on group 86, showing content from item 71 of group 80 through viewport item
     * 12 with a scroll track at item 10.
     */
    private static void handleScrollText(int i) {
        switch (i) {
            case 0:
                {
                    resetItems(false);
                    initItemState(86, 4);
                    ScreenBase.loadItem(86, 13);
                    // Item 13 is pointed at group 80 through the load, edit and store pattern.
                    ScreenBase.itemTarget = 80;
                    ScreenBase.storeItem(86, 13);
                    ScreenBase.loadItem(80, 71);
                    int contentHeight = ScreenBase.itemHeight;
                    ScreenBase.loadItem(86, 12);
                    // The limits come from the viewport position and the content height. Viewport
                    // y 40 and height 200 with content 500 give top -40 and bottom -(40 + 200 -
                    // 500) = 260.
                    int top = -ScreenBase.itemY;
                    int bottom = -(ScreenBase.itemY + ScreenBase.itemHeight - contentHeight);
                    int start = top;
                    ScreenBase.loadItem(86, 11);
                    // The inset of item 11's frame is taken off both ends of the track. With inset
                    // 4 and item 10 at y 50 and height 300, the track runs from 54 with height
                    // 292.
                    int inset = spriteSheets[ScreenBase.itemSheet].getFrameHeight(ScreenBase.itemFrame);
                    knobWidth = 86;
                    knobHeight = 10;
                    ScreenBase.loadItem(knobWidth, knobHeight);
                    int itemY = ScreenBase.itemY;
                    sliderMin = ScreenBase.itemHeight - (inset << 1);
                    sliderHeight = itemY + inset;
                    sliderMax = start;
                    sliderValue = bottom;
                    // Scrolling starts at the top limit.
                    knobX = start;
                    sliderStep = 1;
                    sliderDirty = true;
                    updateSliderLayout();
                    return;
                }
            case 1:
                resetItems(false);
                break;
            case 2:
                {
                    switch (getPressedValue(86)) {
                        case 2:
                            // This screen closes with effect 26 rather than the usual back effect.
                            queueEffect(26);
                            resetAndQueue(true, true);
                            break;
                        default:
                            break;
                    }
                    needsLayout = true;
                    // Dragging applies only while scrolling is not locked and the pointer lies
                    // inside the viewport; the item rectangle is shifted by the screen offsets
                    // before the test.
                    if (!isScrollLocked()) {
                        ScreenBase.loadItem(86, 12);
                        if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                            dragScroll();
                            updateSliderLayout();
                        }
                    }
                    // Key scrolling is checked on every input pass, even when no drag happened.
                    handleScrollKeys();
                }
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Paged text on group 78, where items 2 to 4 pick a page and item 5 closes. It scrolls with
     * the same shared scroll fields and helpers as handleScrollText.
     */
    private static void handlePagedText(int i) {
        switch (i) {
            case 0:
                resetItems(false);
                initItemState(78, 4);
                // Every visit opens on the first page.
                splashStep = 0;
                showInfoTab();
                needsLayout = true;
                return;
            case 1:
                resetItems(false);
                break;
            case 2:
                {
                    needsLayout = true;
                    switch (getPressedValue(78)) {
                        case 2:
                        case 3:
                        case 4:
                            // Item 2 gives page 0 and item 4 gives page 2.
                            splashStep = commandValue - 2;
                            showInfoTab();
                            queueEffect(1);
                            break;
                        case 5:
                            queueEffect(0);
                            resetAndQueue(true, true);
                            break;
                        default:
                            break;
                    }
                    if (!isScrollLocked()) {
                        ScreenBase.loadItem(78, 16);
                        if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                            dragScroll();
                            updateSliderLayout();
                        }
                    }
                    handleScrollKeys();
                }
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Moves knobX by the vertical pointer movement since the last sample: pointerY 120 after
     * 100 adds 20. It returns without change once the pointer is released.
     */
    private static void dragScroll() {
        if (ScreenBase.isPointerReleased()) {
            return;
        }
        knobX += ScreenBase.pointerY - ScreenBase.lastPointerY;
        // The result is limited by sliderMax and sliderValue as set when the screen was entered.
        knobX = ScreenBase.clamp(sliderMax, sliderValue, knobX);
    }

	// ---- Timers, bubbles, formatted strings, item states and save data ----
	/*
	 * Holds the static state and helpers behind the game's screens. Info tabs are built by joining
	 * localized strings into one text element, then measuring the wrapped text to set up a scroll
	 * slider. Backdrops are drawn per screen id into an off-screen buffer. A fixed pool of 25 animated
	 * sprites is kept in parallel arrays, and on-screen items have packed state words with per-screen
	 * snapshots. Settings and progress live in one byte array, written as a shared "com" record and a
	 * per-user "usr" record. Most helpers share the ScreenBase.elem* fields, so each loadElement call
	 * replaces what the previous one loaded.
	 */

	/**
	 * Shows the current splashStep: the matching button in panel 78 (elements 2..4) is selected and
	 * disabled, the others are enabled. For example, splashStep 1 selects element 3. The tab's text
	 * goes into element 79, or element 80 is used for tab 1, and the scroll slider is configured
	 * from the measured height.
	 */
	private static void showInfoTab()
	{
		for (int i = 0; i < 3; i++)
		{
			ScreenBase.setSelected(78, i + 2, i == splashStep); // Toggle highlight state for each tab
			ScreenBase.setEnabled(78, i + 2, i != splashStep); // Toggle disable state for each tab
		}

		backSprites[0].resetFont(); // Reset text rendering settings

		int fontId = 0;
		int maxHeight;
		short[] textInfo;
		String text;

		switch (splashStep)
		{
			case 0:
				{
					maxHeight = 79;
					maskBuffer.setLength(0);

					// Walks ids 2453..2461 but remaps some of them: 2455-2456 become 2463-2464,
					// and 2458-2460 become 2465-2467. For example, i 2459 fetches 2466. The break
					// at 2460 means 2461 is never appended. Each paragraph ends with a blank line.
					for (int i = 2453; i <= 2461; ++i)
					{
						if (i >= 2455 && i <= 2456)
						{
							maskBuffer.append(new StringBuffer().append(ScreenBase.getString(i - 2455 + 2463)).append("\n\n").toString());
						}
						else if (i >= 2458 && i <= 2460)
						{
							maskBuffer.append(new StringBuffer().append(ScreenBase.getString(i - 2458 + 2465)).append("\n\n").toString());
							if (i == 2460)
							{
								break;
							}
						}
						else
						{
							maskBuffer.append(new StringBuffer().append(ScreenBase.getString(i)).append("\n\n").toString());
						}
					}

					text = maskBuffer.toString();
					ScreenBase.setText(79, 0, text);
					ScreenBase.loadItem(79, 0);
					backSprites[0].resetFont();

					// Must run while element 79 is loaded so its width is used. The first returned
					// value is taken as a line count, so 10 lines with line height 12 and spacing
					// 2 give 140 pixels.
					textInfo = backSprites[0].wrapText(text, ScreenBase.itemWidth, false);
					int textHeight = textInfo[0] * (backSprites[0].getLineHeight() + backSprites[0].getLineSpacing());
					ScreenBase.loadItem(78, 16);
					// Loads the viewport element 16 and scrolls from -top to -(bottom -
					// textHeight). With top 20, height 100 and text 140 the range is -20 to 20.
					startTransition(-ScreenBase.itemY, -((ScreenBase.itemY + ScreenBase.itemHeight) - textHeight));
					break;
				}
			case 1:
				{
					maxHeight = 80;
					ScreenBase.loadItem(80, 71);
					// Captured before the next loadElement overwrites ScreenBase.elemHeight with
					// the viewport's height.
					int oldHeight = ScreenBase.itemHeight;
					ScreenBase.loadItem(78, 16);
					startTransition(-ScreenBase.itemY, -((ScreenBase.itemY + ScreenBase.itemHeight) - oldHeight));
					break;
				}
			case 2:
				{
					maxHeight = 79;
					maskBuffer.setLength(0);

					// Each id either appends itself (2469, 2472, 2473, 2475), is swapped for
					// another string depending on unlocked or online state, or appends nothing
					// (2476, and 2477 while offline).
					for (int i = 2468; i <= 2478; ++i)
					{
						switch (i)
						{
							case 2468:
								if (active)
								{
									maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2480)).append("\n\n").toString());
								}
								else
								{
									maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2468)).append("\n\n").toString());
								}
								break;
							case 2470:
								maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2481)).append("\n\n").toString());
								break;
							case 2471:
								if (isOnlineEnabled())
								{
									maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2482)).append("\n\n").toString());
								}
								else if (!isOnlineEnabled())
								{
									maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2484)).append("\n\n").toString());
								}
								else
								{
									maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2471)).append("\n\n").toString());
								}
								break;
							case 2474:
								maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2485)).append("\n\n").toString());
								break;
							case 2476:
								break;
							case 2477:
								if (isOnlineEnabled())
								{
									// The connection type string chooses between two texts:
									// "http_2d" gives 2487, any other value gives 2488.
									if ("http_2d".equals(currentCode()))
									{
										maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2487)).append("\n\n").toString());
									}
									else
									{
										maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2488)).append("\n\n").toString());
									}
								}
								break;
							case 2478:
								// Appended only while not unlocked; the online state picks between
								// id 2478 itself and 2489.
								if (!active)
								{
									if (isOnlineEnabled())
									{
										maskBuffer.append(new StringBuffer().append(ScreenBase.getString(i)).append("\n\n").toString());
									}
									else if (!isOnlineEnabled())
									{
										maskBuffer.append(new StringBuffer().append(ScreenBase.getString(2489)).append("\n\n").toString());
									}
								}
								break;
							default:
								maskBuffer.append(new StringBuffer().append(ScreenBase.getString(i)).append("\n\n").toString());
								break;
						}
					}

					text = maskBuffer.toString();
					ScreenBase.setText(79, 0, text);
					ScreenBase.loadItem(79, 0);

					textInfo = backSprites[0].wrapText(text, ScreenBase.itemWidth, false);
					int maxLine = (textInfo[0] * (backSprites[0].getLineHeight() + backSprites[0].getLineSpacing()));
					ScreenBase.loadItem(78, 16);
					startTransition(ScreenBase.itemY * -1, -((ScreenBase.itemY + ScreenBase.itemHeight) - maxLine));
					break;
				}
			default:
				// Unknown tab ids set no text and no slider, and store 0 as the linked element.
				maxHeight = fontId;
		}

		// Element 17 is loaded before linkedElement is written, then refreshed so it points at 79
		// or 80 for the shown tab.
		ScreenBase.loadItem(78, 17);
		ScreenBase.itemTarget = maxHeight;
		ScreenBase.storeItem(78, 17);
	}

	/**
	 * Sets up slider scrolling from start to end. The first frame height of element 78/15 is the
	 * end-cap size. The track is element 14 shrunk by one cap at each end; with y 30, height 100
	 * and cap 6 this gives top 36 and height 88. All fields are set before updateSliderLayout
	 * reads them.
	 */
	private static void startTransition(int start, int end)
	{
		ScreenBase.loadItem(78, 15);
		int edgeHeight = spriteSheets[ScreenBase.itemSheet].getFrameHeight(ScreenBase.itemFrame);
		knobWidth = 78;
		knobHeight = 14;
		ScreenBase.loadItem(knobWidth, knobHeight);
		sliderHeight = edgeHeight + ScreenBase.itemY;
		sliderMin = ScreenBase.itemHeight - (edgeHeight << 1);
		sliderMax = start;
		sliderValue = end;
		knobX = start;
		sliderStep = 1;
		sliderDirty = true;
		updateSliderLayout();
	}

	/**
	 * Renders the static backdrop of a screen id into splashImage by swapping ScreenBase.graphics and
	 * restoring it afterwards. Ids -1 and 0 return before the swap. Unknown ids leave the buffer
	 * untouched.
	 */
	private static void drawScreen(int screen)
	{
		if (screen == -1 || screen == 0)
		{
			return;
		}

		Graphics previous = ScreenBase.graphics;
		ScreenBase.setGraphics(splashImage.getGraphics());

		ScreenBase.resetHighlights();

		switch (screen)
		{
			case 11:
				spriteSheets[1].drawFrame(ScreenBase.graphics, 1, 0, 0);
				break;
			case 13:
				spriteSheets[1].drawFrame(ScreenBase.graphics, 1, 0, 0);
				ScreenBase.drawElement(ScreenBase.graphics, 76, 0, 0);
				break;
			case 4:
				spriteSheets[1].drawFrame(ScreenBase.graphics, 1, 0, 0);
				ScreenBase.drawElement(ScreenBase.graphics, 76, 0, 0);
				break;
			case 5:
				ScreenBase.drawElement(ScreenBase.graphics, 42, 0, 0);
				ScreenBase.drawElement(ScreenBase.graphics, 76, 0, 0);
				break;
			case 3:
				spriteSheets[1].drawFrame(ScreenBase.graphics, 1, 0, 0);
				ScreenBase.drawElement(ScreenBase.graphics, 76, 0, 0);
				break;
			case 10:
				ScreenBase.refresh();
				ScreenBase.drawElement(ScreenBase.graphics, 56, 0, 0);
				drawScreen(9);
				break;
			case 9:
				ScreenBase.setColor(0);
				// Clears a fixed 320x240 area, the size all these backdrops are drawn at.
				ScreenBase.fillRect(0, 0, 320, 240);
				break;
			case 6:
				spriteSheets[1].drawFrame(ScreenBase.graphics, 1, 0, 0);
				break;
			case 2:
				ScreenBase.setColor(0);
				ScreenBase.fillRect(0, 0, 320, 240);
				break;
			case 1:
				ScreenBase.setColor(169722);
				ScreenBase.fillRect(0, 0, 320, 240);
				// The sprite frame is drawn at the centre of the 320x240 area.
				spriteSheets[23].drawFrame(ScreenBase.graphics, 0, 320 / 2, 240 / 2);
				break;
			case 12:
				handlePhase(3);
				handleNameScreen(3);
				handleKeys(3);
				break;
			case 7:
				ScreenBase.drawElement(ScreenBase.graphics, 59, 0, 0);
				break;
			case 8:
				spriteSheets[1].drawFrame(ScreenBase.graphics, 1, 0, 0);
				break;
			default:
				break;
		}
		ScreenBase.setGraphics(previous);

	}

	/**
	 * Arms a timer and clears its paused and fired flags, so a re-armed timer starts fresh.
	 */
	private static void setTimer(int index, long timer, int repeatCount)
	{
		slotTimers[index] = timer;
		slotScreens[index] = repeatCount;
		hideFlags[index] = true;
		restoreFlags[index] = false;
		buttonHeld[index] = false;
	}

	/**
	 * Affects only timer slot 1.
	 */
	private static void pauseBubbleTimer()
	{
		restoreFlags[1] = true;
	}

	/**
	 * Zero or negative counts as expired, so a timer whose value was never set also reads as
	 * expired.
	 */
	private static boolean isTimerExpired(int index)
	{
		if (slotTimers[index] <= 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Moving bubble from start to end over duration. It uses loop count -1, is not foreground, and
	 * takes screen as both its tag and its screen.
	 */
	private static int addBubbleSimple(int startX, int startY, int endX, int endY, int duration, Pile sprite, int animation, Object owner, int screen)
	{
		return addBubble(startX, startY, endX, endY, sprite, animation, duration, -1, owner, screen, false, screen);
	}

	/**
	 * Stationary bubble (start equals end) with duration -1, so the animation uses a loop count of
	 * 1.
	 */
	private static int addBubbleFor(int x, int y, Pile sprite, int animation, Object owner, int tag, int screen)
	{
		return addBubble(x, y, x, y, sprite, animation, -1, 1, owner, tag, false, screen);
	}

	/**
	 * Claims the first free slot of 25 and returns its index, or -1 with nothing stored when all
	 * slots are busy. In slotOffsets, +0..+3 hold start and end, +5 and +6 both get duration, and
	 * +7/+8 hold the current position. They also hold +9 animation, +10 loops, +11 tag and +12
	 * screen. Offset +4 is not written here.
	 */
	private static int addBubble(int startX, int startY, int endX, int endY, Pile sprite, int animation, int duration, int loops, Object owner, int tag, boolean foreground, int screen)
	{
		int slot = -1;

		for (int i = 0; i < 25; ++i)
		{
			if (hidden[i])
			{
				slot = i;
				break;
			}
		}

		if (slot != -1)
		{
			hidden[slot] = false;
			slotVisible[slot] = foreground;
			slotObjects[slot] = owner;
			int base = slot * 13;
			slotOffsets[base] = startX;
			slotOffsets[base + 1] = startY;
			slotOffsets[base + 2] = endX;
			slotOffsets[base + 3] = endY;
			slotOffsets[base + 7] = startX;
			slotOffsets[base + 8] = startY;
			slotOffsets[base + 5] = duration;
			slotOffsets[base + 6] = duration;
			slotOffsets[base + 9] = animation;
			slotOffsets[base + 10] = loops;
			slotOffsets[base + 11] = tag;
			slotOffsets[base + 12] = screen;

			// Slot sprites are created once and reused whenever the slot is claimed again.
			if (slotAnimators[slot] == null) // if bubble haven't been created already then
			{
				slotAnimators[slot] = new Animator(); // create new bubble
			}

			slotAnimators[slot].setSprite(sprite);

			// A duration of -1 hands the caller's loop count to the animation; timed bubbles pass
			// -1 instead.
			if (duration == -1)
			{
				slotAnimators[slot].play(animation, loops);
			}
			else
			{
				slotAnimators[slot].play(animation, -1);
			}
		}

		return slot;
	}

	/**
	 * Reports whether any busy slot shows this sprite, compared by reference. An animation of -1
	 * matches any animation. It returns false before the pool exists.
	 */
	public static final boolean hasBubbleFor(Pile sprite, int animation)
	{
		if (slotAnimators == null)
		{
			return false;
		}

		for (int i = 0; i < 25; i++)
		{
			if (!hidden[i])
			{
				if (slotAnimators[i] != null)
				{
					if (slotOffsets[i * 13 + 9] != animation && animation != -1)
					{
						continue;
					}

					if (slotAnimators[i].getSprite() == sprite)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Only marks slots free; sprites and slotOffsets stay in place for reuse by addBubble.
	 */
	private static void freeAllBubbles()
	{
		for (int i = 0; i < 25; i++)
		{
			hidden[i] = true;
		}
	}

	/**
	 * Paints one layer of bubbles at their current position (+7/+8). Only busy slots whose screen
	 * (+12) equals selectedIndex and whose foreground flag matches the pass are drawn. Nothing is
	 * drawn while item 56 is enabled.
	 */
	private static void updateBubbles(boolean foreground)
	{
		if (slotAnimators == null || isItemEnabled(56))
		{
			return;
		}

		for (int i = 0; i < 25; i++)
		{
			int base = i * 13;

			if (slotOffsets[base + 12] == selectedIndex)
			{

				if (!hidden[i])
				{
					if (slotAnimators[i] != null)
					{
						if (foreground == slotVisible[i])
						{
							int x = slotOffsets[base + 7];
							int y = slotOffsets[base + 8];
							slotAnimators[i].setPosition(x, y);
							slotAnimators[i].paint();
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
		return getStringFormatted(ScreenBase.getString(id), args);
	}

	private static String getStringFormatted2(int id, int argId)
	{
		String[] args = new String[1];
		args[0] = ScreenBase.getString(argId);
		return getStringFormatted(ScreenBase.getString(id), args);
	}

	private static String formatById(int id, Object[] args)
	{
		return getStringFormatted(ScreenBase.getString(id), args);
	}

	/**
	 * Replaces each %d or %s with the next argument's string form, with no numeric formatting. A %
	 * before any other character, or at the end, is kept literally. For example, "Lv %d/%s" with
	 * {"3","5"} gives "Lv 3/5". It throws when there are more placeholders than arguments. It
	 * rebuilds the shared maskBuffer, so any text still being assembled there is lost.
	 */
	private static String getStringFormatted(String format, Object[] args)
	{
		int argIndex = 0;
		maskBuffer.setLength(0);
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
							maskBuffer.append(args[argIndex++]);
							// Skips the type letter so it is not copied after the argument.
							i++;
							break;
						default:
							maskBuffer.append(current);
							break;
					}
				}
				else
				{
					maskBuffer.append(current);
				}
			}
			else
			{
				maskBuffer.append(current);
			}
		}

		return maskBuffer.toString();
	}

	/**
	 * Fills target from zeroIntBlock in 100-element chunks, then copies the remainder. A length of 250
	 * copies at 0 and 100, then 50 elements at 200. An empty target copies nothing.
	 */
	private static void fillIntBlock(int[] target)
	{
		int offset = 0;

		int remaining;
		for (; offset + 100 <= target.length; offset += 100)
		{
			System.arraycopy(zeroIntBlock, 0, target, offset, 100);
		}

		if (offset < target.length)
		{
			remaining = target.length - offset;
			System.arraycopy(zeroIntBlock, 0, target, offset, remaining);
		}
	}

	/**
	 * Same chunked fill as fillIntBlock, using zeroByteBlock.
	 */
	private static void fillByteBlock(byte[] target)
	{
		int offset = 0;

		int remaining;
		for (; offset + 100 <= target.length; offset += 100)
		{
			System.arraycopy(zeroByteBlock, 0, target, offset, 100);
		}

		if (offset < target.length)
		{
			remaining = target.length - offset;
			System.arraycopy(zeroByteBlock, 0, target, offset, remaining);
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
		ScreenBase.loadItem(31, itemSub);
		setRect(rects, itemIndex << 2, ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight);
	}

	private static boolean checkRectHit(short[] rects, int index)
	{
		// Converts the rectangle number into its array offset (4 shorts per rectangle).
		index <<= 2;
		return ScreenBase.hitTest(1, rects[index], rects[index + 1], rects[index + 2], rects[index + 3]);
	}

	private static boolean checkRectVisible(short[] rects, int index)
	{
		index <<= 2;
		return ScreenBase.hitTest(3, rects[index], rects[index + 1], rects[index + 2], rects[index + 3]);
	}

	/**
	 * Only dragMoved is checked here; longPress does not count as a press.
	 */
	private static boolean isPressed(int id)
	{
		if (commandType == id && dragMoved)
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
			return commandValue;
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
			for (int i = 0; i < itemOrder.length; i++)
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
						ScreenBase.drawItem(g, visibleItems[i], itemXs[visibleItems[i]], itemYs[visibleItems[i]], true);
					}
					else
					{
						ScreenBase.drawItem(g, visibleItems[i], itemXs[visibleItems[i]], itemYs[visibleItems[i]], false);
					}

				}
			}
		}
		else
		{
			for (int i = 0; i < itemOrder.length; i++)
			{
				if (isItemVisible(i, foreground))
				{
					if (i == highlighted)
					{
						ScreenBase.drawItem(g, i, itemXs[i], itemYs[i], true);
					}
					else
					{
						ScreenBase.drawItem(g, i, itemXs[i], itemYs[i], false);
					}
				}
			}
		}

		ScreenBase.refresh();
	}

	/**
	 * Upper 16 bits; for 0x00060004 this is 6.
	 */
	private static int getItemGroup(int item)
	{
		return itemOrder[item] >> 16 & 0xffff;
	}

	/**
	 * Lower 16 bits; for 0x00060004 this is 4.
	 */
	private static int getItemFlags(int item)
	{
		return itemOrder[item] & 0xffff;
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

		itemOrder[item] = getItemGroup(item) << 16 | state;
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
		itemYs[item] = 0;
		setItemState(item, 4);
		itemOrder[item] |= group << 16; // Set group bits
		itemVisible[item] = true; // Mark as dirty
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
			for (int screen = 0; screen < itemBounds.length; screen++)
			{
				for (int item = 0; item < itemOrder.length; item++)
				{
					itemBounds[screen][item] = getItemGroup(item) << 16;
					setItemState(item, 0); // Disable item
				}
			}
		}
		else // Simple reset
		{
			for (int item = 0; item < itemOrder.length; item++)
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
		for (int item = 0; item < itemOrder.length; item++)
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
		System.arraycopy(itemOrder, 0, itemBounds[selectedIndex], 0, itemOrder.length);
	}

	/**
	 * Overwrites the live states with the current screen's snapshot and drops highlights, because
	 * the highlighted item may no longer be visible.
	 */
	private static void restoreItemStates()
	{
		System.arraycopy(itemBounds[selectedIndex], 0, itemOrder, 0, itemOrder.length);
		ScreenBase.resetHighlights();
	}

	/**
	 * Checks the foreground layer only when the group is exactly 2; any other group is checked as
	 * background. Group 6 passes through bit 0x4, while group 2 passes through bit 0x2.
	 */
	private static boolean isItemEnabled(int item)
	{
		if (itemOrder == null)
		{
			return false;
		}

		return isItemVisible(item, getItemGroup(item) == 2);
	}

	/**
	 * Items in state 0 or 8 are never visible. Otherwise bit 0x2 of the group marks foreground
	 * items and bit 0x4 marks background ones. A null itemOrder means nothing is visible.
	 */
	private static boolean isItemVisible(int item, boolean foreground)
	{
		if (itemOrder == null)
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
		if (longPress || dragMoved)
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

		ScreenBase.loadItem(panelId, elementId);
		int height = 0;
		int width = 0;

		if (ScreenBase.itemType == 1)
		{

			height = ScreenBase.itemHeight;
			width = ScreenBase.itemWidth;
		}
		else if (ScreenBase.itemType == 12 || ScreenBase.itemType == 17)
		{
			int frame;
			if ((frame = ScreenBase.itemFrame) == -1)
			{
				rect[0] = 0;
				rect[1] = 0;
				rect[2] = 0;
				rect[3] = 0;
				return rect; // return zero rect case
			}

			if (spriteSheets[ScreenBase.itemSheet].getFrameRectCount(frame) > 0)
			{
				// Writes x, y, width and height into counts2, so it needs at least four entries.
				spriteSheets[ScreenBase.itemSheet].getFrameRect(frame, 0, counts2);
				width = counts2[2];
				height = counts2[3];
				ScreenBase.itemX += counts2[0];
				ScreenBase.itemY += counts2[1];
			}
			else
			{
				ScreenBase.itemX += spriteSheets[ScreenBase.itemSheet].getFrameOffsetX(frame);
				ScreenBase.itemY += spriteSheets[ScreenBase.itemSheet].getFrameOffsetY(frame);
				height = spriteSheets[ScreenBase.itemSheet].getFrameHeight(frame);
				width = spriteSheets[ScreenBase.itemSheet].getFrameWidth(frame);
			}
		}

		setRect(rect, 0, ScreenBase.itemX + offsetX, ScreenBase.itemY + offsetY, width, height);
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

		pendingRedraw = true;
		ScreenBase.setSelected(statePanelId, stateId, false);
	}

	/**
	 * Resets the save block to defaults while carrying over the flag at 217 and the byte at 216
	 * across the wipe. A fresh install also queues the intro and tutorial. The old "com" store is
	 * deleted, and both records are then marked dirty and rewritten.
	 */
	private static void initSaveData(boolean forceOffline)
	{
		hasSelection = isFlagSet(217);
		splashTimer = boardBytes[216];
		if (bonusActive)
		{
			bonusFired = true;
			bonusDone = true;
		}

		fillByteBlock(boardBytes);


		// Stored at the start of the user region: -1 when offline is forced or online is not the
		// default, otherwise 0.
		putInt(218, forceOffline || !isOnlineByDefault() ? -1 : 0);

		boardBytes[147] = -1;
		// Splits the 64-bit time into a high int at 148 and a low int at 152.
		setSaveTime(System.currentTimeMillis());

		boardBytes[234] = 0x01;
		boardBytes[173] = 0;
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
		setSaveFlag(217, hasSelection);
		boardBytes[216] = (byte) splashTimer;

		setBoardValue(0, 0, 1);
		// delete old save
		try
		{
			// Deletes only when the store opens, and any failure is ignored, so the reset
			// continues.
			if (ScreenBase.openStore("com") != null)
			{
				RecordStore.deleteRecordStore("com");
			}
		}
		catch (Throwable ignored)
		{
		}

		markDirty(true, true);
		flushSaveData();
		dragOffsetX = 0;
	}

	/**
	 * Only sets flags; flushSaveData is the only place they are cleared.
	 */
	private static void markDirty(boolean common, boolean user)
	{
		isSaveDirty |= common;
		isUserDataDirty |= user;
	}

	/**
	 * Writes the first 218 bytes as "com" and a 57-byte copy of bytes 218..274 as "usr". Each
	 * record is written only when its dirty flag is set. It does nothing before boardBytes exists.
	 */
	private static void flushSaveData()
	{
		if (boardBytes == null)
		{
			return;
		}

		if (isSaveDirty)
		{
			ScreenBase.saveRecord("com", boardBytes, 218);
			isSaveDirty = false;
		}

		if (isUserDataDirty)
		{
			byte[] userData = new byte[57];
			System.arraycopy(boardBytes, 218, userData, 0, 57);
			ScreenBase.saveRecord("usr", userData, userData.length);
			isUserDataDirty = false;
		}
	}

	/**
	 * The slot number is truncated to one byte.
	 */
	private static void setSaveSlot(int slot)
	{
		boardBytes[209] = (byte) slot;
	}

	private static void setSaveFlag(int offset, boolean value)
	{
		boardBytes[offset] = (byte) (value ? 1 : 0);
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
		boardBytes[offset++] = (byte) (value >> 8);
		boardBytes[offset] = (byte) value;
	}

	/**
	 * Big-endian over four bytes: 0x01020304 is stored as 01, 02, 03, 04.
	 */
	private static void putInt(int offset, int value)
	{
		boardBytes[offset++] = (byte) (value >> 24);
		boardBytes[offset++] = (byte) (value >> 16);
		boardBytes[offset++] = (byte) (value >> 8);
		boardBytes[offset] = (byte) value;
	}

	// ---- Save fields, touch scrolling, number formatting and sounds ----
	/*
	 * Drives a screen that scrolls a long block of text with touch flings, a touch list or grid with
	 * clamped scrolling, a locale-styled number formatter, byte-level read and write helpers over the
	 * shared boardBytes array, and MIDP sound playback through a single shared Player. setState must
	 * run case 0 before cases 2 and 3, because case 0 builds commandNames, currentPile and
	 * contentHeight; case 1 drops them again. The list helpers share scrollOffset, pressedItem and
	 * dragDistance, and handleInput calls the others each frame. For a sound, prepareSound must fill
	 * mimeTypes and soundStreams for an index before playSound can create a player for it.
	 */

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
    int length = (maxLength <= 0) ? bytes.length : ScreenBase.min(maxLength, bytes.length);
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
    ScreenBase.selectPressed = false;
    loadItem(listRectGroup, listRectIndex);
    if (ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight) && !isAnyPointerActive()) {
      if (ScreenBase.isPointerPressed()) {
        ScreenBase.hovered = findItemAtTouch();
      }
      if (ScreenBase.isPointerDragged()) {
        scrollBy((verticalScroll ? (ScreenBase.pointerY - ScreenBase.lastPointerY)
            : (ScreenBase.pointerX - ScreenBase.lastPointerX)) * step);
      } else if (ScreenBase.isPointerReleased()) {
        // Resetting the drag total here lets the next press start counting toward
        // FAST_SCROLL_DAMPING from zero.
        dragDistance = 0;
        if (ScreenBase.hovered != -1) {
          if (ScreenBase.hovered == findItemAtTouch()) {
            chooseItem(ScreenBase.hovered);
          } else {
            ScreenBase.hovered = -1;
          }
          needsLayout = true;
        }
      }
      return true;
    }
    ScreenBase.hovered = -1;
    return false;
  }

  /**
   * Keeps the old choice in previousItem. selectionChanged stays true only until the next
   * handleInput call clears it.
   */
  private static void chooseItem(int index) {
    ScreenBase.activated = ScreenBase.selected;
    ScreenBase.selected = index;
    ScreenBase.hovered = -1;
    ScreenBase.selectPressed = true;
  }

  /**
   * Cell size comes from the cell rectangle and the origin from the list rectangle. Touches past
   * columnCount cells across the fixed axis are rejected. Vertical example: cellW 40, cellH 20,
   * columnCount 3, originY 100, scrollOffset -40, pointer y 130 and x originX+90 give row
   * (130-60)/20 = 3 and col 2, so index 11.
   */
  private static int findItemAtTouch() {
    loadItem(cellRectGroup, cellRectIndex);
    int cellW = ScreenBase.itemWidth;
    int cellH = ScreenBase.itemHeight;
    loadItem(listRectGroup, listRectIndex);
    int originX = ScreenBase.itemX;
    int originY = ScreenBase.itemY;
    loadItem(listRectGroup, listRectIndex);
    if ((verticalScroll && ((ScreenBase.pointerX - ScreenBase.itemX) > (cellW * columnCount)))
        || (!verticalScroll && ((ScreenBase.pointerY - ScreenBase.itemY) > (cellH * columnCount)))) {
      return -1;
    }

    int index;
    if (verticalScroll) {
      int row = (ScreenBase.pointerY - (originY + ScreenBase.scrollPos)) / cellH;
      int col = (ScreenBase.pointerX - originX) / cellW;
      index = row * columnCount + col;
    } else {
      int row = (ScreenBase.pointerY - originY) / cellH;
      // In horizontal mode columnCount counts the cells in each column, so the index runs down a
      // column and then on to the next one.
      index = ((ScreenBase.pointerX - (originX + ScreenBase.scrollPos)) / cellW) * columnCount + row;
    }

    // Cells past the end of a partly filled last row, or above the start, give -1.
    return (index >= 0 && index < listSize) ? index : -1;
  }

  /**
   * Adds the absolute value of every scroll step to dragDistance, so a back-and-forth drag also
   * cancels the press.
   */
  private static void scrollBy(int delta) {
    ScreenBase.scrollPos += delta;
    if ((dragDistance += ScreenBase.abs(delta)) > FAST_SCROLL_DAMPING) {
      ScreenBase.hovered = -1;
    }
    clampScroll();
  }

  /**
   * The offset that brings the row or column holding index to the start is the cell extent times
   * index / columnCount. For example, index 7, 3 columns and cellH 20 give -40. When direction is
   * not positive, the direction value itself becomes the offset.
   */
  private static void startScroll(int index, boolean select, int direction) {
    loadItem(cellRectGroup, cellRectIndex);
    int cellW = ScreenBase.itemWidth;
    int cellH = ScreenBase.itemHeight;
    int step = ((verticalScroll ? cellH : cellW) * (index / columnCount));
    ScreenBase.scrollPos = direction > 0 ? -step : direction;
    if (select) {
      chooseItem(index);
    }
    clampScroll();
  }

  /**
   * Keeps the offset within minScrollOffset to 0. Content moves toward the start with negative
   * values, and the result is never positive.
   */
  private static void clampScroll() {
    ScreenBase.scrollPos = ScreenBase.max(ScreenBase.scrollHeight, ScreenBase.scrollPos);
    ScreenBase.scrollPos = ScreenBase.min(0, ScreenBase.scrollPos);
  }

  /**
   * Case 0 sets up the scrolling text, case 2 updates it each frame, case 3 draws it, and case 1
   * releases its strings and font.
   */
  private static void setState(int state) {
    switch (state) {
      case 0: {
        currentPile = backSprites[0];
        swipeVelocity = swipeBase;
        loadItem(49, 3);
        viewX = ScreenBase.itemX;
        viewY = ScreenBase.itemY;
        viewWidth = ScreenBase.itemWidth;
        viewHeight = ScreenBase.itemHeight;
        // The text starts just below the bottom edge of the view, so it scrolls into view from
        // below.
        scrollPosition = viewY + viewHeight;
        contentHeight = 0;
        commandNames = new String[TITLE_COUNT];
        int index = 130;
        int slot = 0;
        // String ids 130 to 243 fill slots 0 to 113. A missing string becomes "", so wrapping and
        // drawing never get null.
        while (index < 244) {
          commandNames[slot] = ScreenBase.getString(index);
          if (commandNames[slot] == null) {
            commandNames[slot] = "";
          }
          // Id 132 gets the MIDlet-Version application property appended after a space.
          if (index == 132) {
            commandNames[slot] = new StringBuffer().append(commandNames[slot]).append(" ")
                .append(((MIDlet) GloftT3MF.midlet).getAppProperty("MIDlet-Version")).toString();
          }
          short[] sizes = currentPile.wrapText(commandNames[slot], ScreenBase.itemWidth, false);
          // The total height is the sum of each entry's wrapped line count times the line height
          // plus line spacing. The wrap logic in case 2 depends on it.
          contentHeight += sizes[0] * (currentPile.getLineHeight() + currentPile.getLineSpacing());
          index++;
          slot++;
        }
        // Exactly one of buttons 5 and 4 is shown, chosen by wrapAround.
        setVisible(49, 5, wrapAround);
        setVisible(49, 4, !wrapAround);
        initItemState(49, 4);
        // -1 means no drag is in progress. Cases 2 checks this before it uses the drag fields.
        dragStartY = -1;
        break;
      }

      case 3: {
        saveClip();
        ScreenBase.setClip(viewX, viewY, viewWidth, viewHeight);
        int pos = scrollPosition;
        currentPile.setPalette(0);
        int index = 130;
        int slot = 0;
        // Drawing stops at the first entry that starts below the view, while entries above the
        // view are only measured and skipped.
        while (index < 244 && pos <= (viewY + viewHeight)) {
          short[] sizes;
          int rowHeight = (sizes = currentPile.wrapText(commandNames[slot], viewWidth, false))[0]
              * (currentPile.getLineHeight() + currentPile.getLineSpacing());
          // Draw only the lines that overlap the visible area
          if (!(pos + viewHeight <= viewY || pos + rowHeight + currentPile.getLineHeight() < viewY)) {
            currentPile.drawWrapped(ScreenBase.graphics, commandNames[slot], sizes, pos);
          }
          pos += rowHeight;
          index++;
          slot++;
        }
        restoreClip();
        break;
      }

      case 1:
        commandNames = null;
        currentPile = null;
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
          dragStartY = ScreenBase.pointerY;
          dragLastY = ScreenBase.pointerY;
          swipeVelocity = 0;
          dragStartX = ScreenBase.currentTime;
          dragDirection = 0;
        } else if (ScreenBase.isPointerReleased() && dragStartY != -1) {
          // Fling speed is the distance since the last direction change divided by the time taken.
          // For example, 100 pixels upward in 50 time units gives 2, which is then clamped to plus
          // or minus maxSwipe.
          swipeVelocity = (dragLastY - ScreenBase.pointerY) / (ScreenBase.currentTime - dragStartX);
          if (swipeVelocity > maxSwipe) {
            swipeVelocity = maxSwipe;
          } else if (swipeVelocity < -maxSwipe) {
            swipeVelocity = -maxSwipe;
          }
          dragStartY = -1;
          dragLastY = -1;
        } else if (ScreenBase.isPointerDown() && dragStartY != -1 && dragStartY != ScreenBase.pointerY) {
          scrollPosition -= (dragStartY - ScreenBase.pointerY);
          if (dragDirection == 0) {
            dragDirection = (dragStartY > ScreenBase.pointerY) ? 1 : -1;
          } else if (dragDirection == 1 && dragStartY < ScreenBase.pointerY
              || dragDirection == -1 && dragStartY > ScreenBase.pointerY) {
            dragDirection = -dragDirection;
            dragLastY = ScreenBase.pointerY;
            dragStartX = ScreenBase.currentTime;
          }
          dragStartY = ScreenBase.pointerY;
        }
        // A positive velocity moves the text up. No decay is applied in this method, so the fling
        // keeps its speed until a new touch resets it.
        scrollPosition -= swipeVelocity;
        // On exit, the back path either shows message 129 (when Session reports active) or queues
        // screen 5. Any other exit calls resetAndQueue. wrapAround is cleared in both cases.
        if (longPress) {
          queueEffect(0);
          if (wrapAround) {
            if (transitionActive) {
              setVisible(49, 5, false);
              setVisible(49, 2, false);
              closeMenu();
              showMessage(ScreenBase.getString(129), COMMAND_BACK);
            } else {
              blinkIndex = -1;
              queueScreen(5, true, true, true);
            }
            animating = false;
          } else {
            resetAndQueue(true, true);
          }
          wrapAround = false;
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
   * The style comes from optionValues[currentLevel]. Codes not listed leave the prefix, suffix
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

    switch (optionValues[currentLevel]) {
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
      value = ScreenBase.abs(value);
      isNegative = true;
    }

    int wholePart;
    String decimalPart;
    if (value >= limit) {
      // Shorten to K/M/B with two decimal digits
      int divisor = value >= 1000000000 ? 10000000 : (value < 1000000 ? 10 : 10000);
      String fullStr = String.valueOf(ScreenBase.fixedToInt(ScreenBase.fixedDiv(value, divisor)));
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
      if ((data = ScreenBase.readEntry(index)).length > 0) {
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
    if (!bonusActive && soundEnabled) {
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
   * Only introSounds and sharedBuffer get a random pick. Any other array always yields its
   * first element, and null or empty input gives -1.
   */
  public static final int pickRandomByte(byte[] values) {
    if (values == null || values.length < 1) {
      return -1;
    }
    if (values != introSounds && values != sharedBuffer) {
      return values[0];
    }
    return values[ScreenBase.random(0, values.length)];
  }

  /**
   * Kind 0 is gated by musicEnabled inside playSound.
   */
  private static void playCue(int cue) {
    playSound(0, cue, defaultVolume);
  }

  /**
   * Kind 1 requests are checked against soundEnabled here and again in playSound.
   */
  private static void queueEffect(int cue) {
    if (soundEnabled) {
      playEffect(cue);
    }
  }

  public static final void playEffectIfEnabled(int cue) {
    if (soundEnabled) {
      playEffect(cue);
    }
  }

  private static void playEffect(int cue) {
    playSound(1, cue, defaultVolume);
  }

  static boolean isPlayerActive(int unused) {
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
   * Requests are dropped in this order: the popupVisible case, music off for kind 0, effects off for
   * kind 1 and up, and a negative priority. A lower priority number wins. If priority 2 is
   * playing, a request with 3 is ignored, while 2 or 1 goes ahead.
   */
  private static void playSound(int kind, int id, int volume) {
    if (popupVisible && selectedIndex == 34) {
      return;
    }

    if (!musicEnabled && kind == 0) {
      return;
    }

    if (!soundEnabled && kind >= 1) {
      return;
    }

    if (rowState[id] < 0) {
      return;
    }

    // A playing sound is only interrupted by one of equal or higher priority
    if (isPlayerActive(0) && rowState[id] > rowState[lastPlayedSound]) {
      return;
    }

    try {
      int soundIndex = id;

      try {
        if (!ScreenBase.audioMuted && (soundIndex >= 0 && volume != 0)) {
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

	// ---- Table set-up, menu actions and other helpers ----

	/**
	 * Start of a hand (state 0, after the deck is built): no board card is dealt, in flight or
	 * landed. The deck count set for this hand stays.
	 */
	private static void resetTable() {
		resourceCount = 0;
		popupTimer = 0;
		resourceIndex = 0;
	}

	/**
	 * Before the blinds: the pots start again at the main pot (no player is eligible for a side
	 * pot of the last hand) and a player without chips sits the hand out (folded, so the turn
	 * search passes him).
	 */
	private static void prepareTable() {
		fadeStep = 0;
		for (int i = 0; i < widgetCount; i++) {
			Player p = widgets[i];
			p.position = 0;
			if (p.chips <= 0) {
				p.folded = true;
			}
		}
	}

	/**
	 * Fast forward: every timed flight gets no time left, so the next update lands it at its end
	 * point and runs its end hook. Looping animations are left alone.
	 */
	private static void finishAnimations() {
		if (slotAnimators == null) {
			return;
		}
		for (int i = 0; i < 25; i++) {
			if (!hidden[i] && slotOffsets[i * 13 + 6] != -1) {
				slotOffsets[i * 13 + 5] = 0;
			}
		}
	}

	/**
	 * Arms timer 8 for ms on the current screen: the short pause at the start of a human turn
	 * (hideNotify/showNotify pause and resume timer 8).
	 */
	private static void pauseFor(int ms) {
		setTimer(8, ms, selectedIndex);
	}

	/**
	 * Cancels the repeats that startEffect scheduled for this sound and stops the sound when it is
	 * the one loaded in the player.
	 */
	private static void stopEffect(int sound) {
		if (bonusSlot == sound) {
			bonusActive = false;
			bonusFired = false;
			bonusStep = 0;
		}
		if (currentSound == sound) {
			pausePlayer();
		}
	}

	/**
	 * Before a challenge reseats the table (state 12): a bot built by spawnUnits reads its six
	 * profile values at (playerCount - 1) * 6, so each row the soundCount newcomers will read gets
	 * the profile of a bot of this session (rows from 0 were filled at session start). A new round
	 * starts here: the players removed in earlier rounds are out of the tournament, so the list of
	 * removed players (spareWidgets, up to widgetIndex) starts again.
	 */
	private static void setupOpponents() {
		widgetIndex = 0;
		for (int k = 0; k < soundCount; k++) {
			int row = (widgetCount - 1 + k) * 6;
			if (deckValues == null || row < 0 || row + 6 > deckValues.length) {
				return;
			}
			System.arraycopy(deckValues, ScreenBase.random(0, Math.max(1, widgetCount - 1)) * 6, deckValues, row, 6);
		}
	}

	/**
	 * The avatar chosen on screen 10 (save byte 103) goes to the human seat of a running session
	 * and to the status bar.
	 */
	private static void applyAvatar() {
		if (focusedWidget != null) {
			focusedWidget.playerId = boardBytes[103];
		}
		updateHud();
	}

	/**
	 * Phase 0 of the loader (4), the name screen (12), the profile (8) and the avatar chooser (10):
	 * turns off the items of the screen this one replaces, as resetItems(false) does. Every caller
	 * passes false.
	 */
	private static void setLoading(boolean on) {
		resetItems(false);
	}

	/**
	 * Game mode 4 (no bots are seated by initStage, only the human's actions sound, the in-game
	 * menus show their mode-4 variants): the table buttons stay off after the popups.
	 */
	private static boolean isDemoMode() {
		return layoutSpacing == 4;
	}

	/**
	 * A new session starts with no click, press or hover left over from the menus.
	 */
	private static void resetInput() {
		dragMoved = false;
		longPress = false;
		tapPending = false;
		dragStarted = false;
		commandType = -1;
		commandValue = -1;
		toX = -1;
		toY = -1;
	}

	/**
	 * Before buildEntry fills a form: the form shown last is hidden and the auto scroll that
	 * dialog type 2 starts on form 52 stops.
	 */
	private static void clearDialog() {
		if (scrollMax >= 0) {
			resetItem(scrollMax);
		}
		ScreenBase.scrollStep = 0;
	}

	/**
	 * Dialog action 8: the new human player takes the seat of the current one, or joins the table
	 * when no human is seated.
	 */
	private static void applyPlayer(Player p) {
		focusedWidget = p;
		for (int i = 0; i < widgetCount; i++) {
			if (widgets[i].isLocal) {
				widgets[i] = p;
				return;
			}
		}
		if (widgets != null && widgetCount < widgets.length) {
			insertPlayer(p);
		}
	}

	/**
	 * Adds paint flags for the menu screen just entered (applyPendingScreen starts them at 0 or 8):
	 * 4 draws the plain backdrop, 8 the frozen screen below.
	 */
	private static void setMenuMode(int flags) {
		textLineCount |= flags;
	}

	/**
	 * Key sequence slot n (4 shorts each) watches a hidden item of the settings layout.
	 */
	private static void initSequence(short[] buffer, int slot, int item) {
		buffer[slot << 2] = (short) item;
		buffer[(slot << 2) + 1] = 0;
	}

	/**
	 * True in the frame of a tap on the item of slot n on settings layout 31 or 32; the slot
	 * counts its taps.
	 */
	private static boolean sequenceMatched(short[] buffer, int slot) {
		if (!dragMoved || commandType != 31 && commandType != 32 || commandValue != buffer[slot << 2]) {
			return false;
		}
		buffer[(slot << 2) + 1]++;
		return true;
	}

	/**
	 * The secret code cannot be entered in the settings opened from a running table.
	 */
	private static boolean isRestricted() {
		return transitionActive;
	}

	private static boolean effectsMuted() {
		return ScreenBase.audioMuted || !soundEnabled;
	}

	/**
	 * Nothing to scroll: the text fits its view (the range set up by the screen is empty).
	 */
	private static boolean isScrollLocked() {
		return sliderMax == sliderValue;
	}

	/**
	 * Up and down keys scroll the text of screens 18 and 51 by 8 pixels per frame.
	 */
	private static void handleScrollKeys() {
		int step = ScreenBase.isKeyDown(1) ? -8 : ScreenBase.isKeyDown(2) ? 8 : 0;
		if (step != 0 && !isScrollLocked()) {
			knobX += step;
			updateSliderLayout();
		}
	}

	/**
	 * Cheat "reset progress": the save is wiped and written again (initSaveData); with restart the
	 * game goes back to the first-run name entry.
	 */
	private static void resetProgress(boolean wipe, boolean restart) {
		if (wipe) {
			initSaveData(false);
		}
		updateHud();
		if (restart) {
			queueScreen(12, true, true, false);
		}
	}

	/**
	 * Second loader (handleLoading): queues the sheets every screen uses; the sweep that follows
	 * frees the sheets still marked for unloading.
	 */
	private static void prepareResources() {
		queueSprite("/3", 8, 16, -1);
		queueSprite("/3", 2, 12, -1);
		queueSprite("/3", 15, 12, -1);
	}

	/**
	 * Loads up to count queued sheets of "/3", one pack pass.
	 */
	private static void loadStep(int count) {
		ScreenBase.openPack("/3");
		while (count-- > 0 && loadFirstSprite("/3", spriteSheets) != -1) {
		}
		ScreenBase.closePack();
	}

	/**
	 * True when another screen is already queued in this tick, so the career map is built when it
	 * is entered next.
	 */
	private static boolean isHintPending() {
		return focusIndex != -1;
	}

	private static boolean isNameVisible() {
		String name = readString(104);
		return name != null && name.trim().length() > 0;
	}

	/**
	 * After a level-up reward: starts the sticker-reward sequence of the table (spawn step 0) when
	 * a reward slot is queued.
	 */
	private static boolean checkBonusUnlock() {
		if (!popPendingSlot()) {
			return false;
		}
		flipIndex = 0;
		return true;
	}

	private static void refreshOptions(boolean redraw) {
		if (redraw) {
			ScreenBase.refresh();
		}
	}

	/**
	 * Purchases (the "online" store texts and offers) are on: platform billing and IAP-EnableIAP.
	 */
	private static boolean isOnlineEnabled() {
		return hasLicense;
	}

	/**
	 * A new save starts online (balance 0, no welcome gift) only on a platform with billing.
	 */
	private static boolean isOnlineByDefault() {
		return ScreenBase.supportsPurchases();
	}

	/**
	 * Screen 38: the promo module (GameScreen2) gets the pointer through the canvas callbacks; when
	 * it offers no slot the screen goes back.
	 */
	private static void handleMenuAction(int step) {
		switch (step) {
		case 0:
			GameScreen2.resetTouchState();
			break;
		case 2:
			if (!GameScreen2.hasFirstSlot() && !GameScreen2.hasSecondSlot()) {
				resetAndQueue(true, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the credits layout before the message panel takes over.
	 */
	private static void closeMenu() {
		resetItem(49);
	}

	/**
	 * Screen 42 writes the save at once after opening the link (the platform may close the
	 * MIDlet for the browser); common also writes the "com" record.
	 */
	private static void saveGame(boolean common) {
		markDirty(common, true);
		flushSaveData();
	}
}
