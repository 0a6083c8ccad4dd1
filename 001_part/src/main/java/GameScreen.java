/*
 * Holds the program's screen state in static fields and routes the canvas's visibility and pointer
 * callbacks. Every field is static, so all instances share one copy of each table, flag and
 * buffer, and the static initializer fills the lookup tables before any constructor runs. The
 * constructor passes its two arguments to ScreenBase, then queues screen 1 and applies it. Each
 * lifecycle and pointer callback runs the superclass version first; when activeScreen is 38, the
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
	 *
	 * Elapsed time for the current frame. It is passed to animation updates and added to the
	 * key-repeat timer and to maskRevealTimer.
	 *
	 * Subtracted from the wheel's countdown timers in each phase-2 call, so it is read as elapsed
	 * time in the same units as spinBudget and pauseTimer.
	 *
	 * Frame step value, passed to Player.animator.update and added to cardRewardTimer once per frame in
	 * spawn step 2.
	 *
	 * Milliseconds elapsed in the current frame; it is subtracted from a computer player's
	 * Player.timeLimit and passed on to ScreenBase.updateLayout.
	 */
	private static int frameDelta;
	/**
	 * -1 means no tick has run yet, so the first tick never triggers the resume check.
	 */
	private static long lastTickTime = -1L;
	/**
	 * While true, every screen is drawn in full; it stays set for two drawn frames (four on
	 * screen 34), counted by fullRedrawFrames.
	 *
	 * Set to true together with a zeroed fullRedrawFrames whenever checkMatchEnd picks an end
	 * screen.
	 */
	private static boolean fullRedrawPending = false;
	private static int fullRedrawFrames = 0;
	private static boolean hubPanelRelayout = false;
	private static boolean refreshSeatLabels = true;
	/**
	 * -1 until the first switch is applied; screen steps are dispatched on this value.
	 *
	 * Current screen id. It decides which animation slots run and which paint path phase 3 takes.
	 *
	 * Screen number queued when the back button leaves a non-47 menu and returns to menu 47.
	 *
	 * Passed as the delay argument to addBubble, setTimer and scheduleFade. The value -1 means
	 * nothing is selected.
	 *
	 * Passed to showDialog as the selection when tryTopUp opens its dialog.
	 *
	 * Starts at -1. playSfx passes it as the fade level, and playSound stays silent while fastForward
	 * is set and this is 34.
	 *
	 * Public and starts at -1. The callbacks here test it against 38, which forwards pointer
	 * events and resets touch state, and against 46, which skips resuming the player. Any other
	 * value, including the initial -1, takes neither branch.
	 */
	public static int activeScreen = -1;
	/**
	 * -1 means no switch is queued; 0 means step back through history instead of opening a
	 * screen.
	 *
	 * When not -1 on screen 46, menu-bar presses are ignored. A value of 39 blocks the pause
	 * shortcut.
	 */
	private static int pendingScreen = -1;
	private static int previousScreen = -1;
	private static boolean enterPending;
	private static boolean exitPending;
	/**
	 * When false, the screen being left is not pushed onto history, so going back skips it.
	 */
	private static boolean pushHistory;
	/**
	 * Counts pushes without wrapping; the slot used is historyDepth % 5, so only the last five
	 * screens can be returned to.
	 */
	private static int historyDepth;
	/**
	 * Five-slot ring read at (historyDepth - 1) % 5 when a code is accepted, to choose the
	 * argument passed to openDialog.
	 *
	 * Five slots, all zero at start because Java zero-fills new int arrays.
	 */
	private static int[] screenHistory = new int[5];
	/**
	 * How many history entries one step back pops.
	 */
	private static int backSteps;
	/**
	 * Per-pack progress weights; the weights of finished packs are summed into loadProgress.
	 */
	private static byte[] packWeights;
	/**
	 * Number of slots queued for each of the 8 packs in the current loading pass, raised by
	 * queueSprite.
	 */
	private static int[] packQueued;
	/**
	 * Number of queued items already loaded for each pack. A pack is finished when this equals its
	 * packQueued entry.
	 */
	private static int[] packLoaded;
	/**
	 * Indexed [pack][slot]. The low 12 bits hold the slot flags and the upper bits are filled with
	 * ones when a slot is queued.
	 */
	private static int[][] packSlotFlags;
	/**
	 * Pack currently being loaded: -1 means the queue has not been built yet, and 8 means every
	 * pack is done.
	 */
	private static int loadingPack;
	/**
	 * Chooses which resource set the switch in event 2 queues, and is the screen passed to
	 * queueScreen once loading ends.
	 */
	private static int loadTargetScreen;
	private static boolean waitKeyAfterLoad;
	/**
	 * Set when loading finishes while waitKeyAfterLoad is on. Event 2 then only redraws and waits for a
	 * key.
	 */
	private static boolean awaitingLoadKey;
	/**
	 * Passed to setupScrollSlider when the setup screen accepts an entry.
	 *
	 * Holds the same eight values as defaultLoadWeights, but the two are distinct arrays. Writing an entry
	 * in one leaves the other unchanged.
	 */
	private static byte[] tableLoadWeights = {0, 0, 10, 75, 0, 5, 5, 5};
	/**
	 * Passed as packWeights when a screen is opened through the loading screen 4.
	 *
	 * Layout bytes handed to openWithPalette together with screen 29 by the hub command handlers;
	 * they are kept as given and not interpreted here.
	 */
	private static byte[] defaultLoadWeights = {0, 0, 10, 75, 0, 5, 5, 5};
	private static int startupPhase = 1;
	private static int startupStep = 0;
	/**
	 * Progress value drawn by drawScore, pinned at 100 once awaitingLoadKey is set.
	 */
	private static int loadProgress;
	private static boolean loadingFromBoot = false;
	private static boolean unloadAll;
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
	private static String editedText;
	private static String keyboardTitle;
	/**
	 * Item group that receives the edited keyboard text when it is confirmed. Together with
	 * editTargetItem it also picks the short-text message and the masked field.
	 */
	private static int editTargetGroup;
	/**
	 * Item id inside editTargetGroup that receives the edited text. -1 suppresses the write.
	 */
	private static int editTargetItem;
	/**
	 * Maximum length of editedText. -1 means no limit and also keeps the blinking cursor shown.
	 */
	private static int editMaxLength;
	/**
	 * Minimum trimmed length that Enter accepts. -1 disables the check.
	 */
	private static int editMinLength;
	/**
	 * Counts up by frameDelta after each typed character and stops once it reaches 1000. It is
	 * reset to -1 on a keystroke and set to 1000 while backspace is held.
	 */
	private static int maskRevealTimer;
	/**
	 * Accumulated time for held-backspace repeat. A deletion happens once it reaches 40.
	 */
	private static int backspaceRepeatTimer;
	/**
	 * Row of keyLayouts in use. From the toggles below, row 1 is the shifted row and row 2 is
	 * the layout chosen by key 71.
	 */
	private static int keyboardRow;
	/**
	 * True while a held backspace is repeating. It is cleared when key 72 is registered as a
	 * click.
	 */
	private static boolean backspaceRepeating;
	private static boolean shiftLocked;
	/**
	 * Bit mask for phase 3. 0x10 clears the screen, 8 draws backdropBuffer, and 4 draws the background
	 * without an image.
	 */
	private static int paintLayerFlags;
	/**
	 * Clip stack storage: clipXs holds the saved clip x, and the next three arrays hold y, width
	 * and height at the same depth.
	 */
	private static int[] clipXs;
	private static int[] clipYs;
	private static int[] clipWs;
	private static int[] clipHs;
	/**
	 * Number of clips currently pushed. saveClip compares it against 20.
	 */
	private static int clipDepth;
	private static int bootStep;
	private static boolean dataLoaded;
	private static boolean justLaunched;
	private static String supportUrl;
	/**
	 * Eight-slot buffer allocated by the settings screen on entry, with two key sequences
	 * registered at slots 0 and 1.
	 */
	private static short[] secretKeySequences;
	/**
	 * Gates the four pointer buttons, key code 7 and the magenta outlines. Button 3 toggles it,
	 * and because that button needs completed to be true, a press can only turn it off.
	 */
	private static boolean cheatsUnlocked;
	/**
	 * Built up by appendDigit while secretCodeModulus is non-zero; compared against a fixed
	 * constant to set cheatsUnlocked.
	 */
	private static int secretCodeDigits;
	/**
	 * Divisor applied to secretCodeDigits before each new digit, which caps how many digits are kept.
	 * It must be nonzero or the % throws ArithmeticException.
	 *
	 * Starts at 10,000,000 on settings entry (1 multiplied by 10 seven times). This gives room for
	 * an eight-place decimal code in secretCodeDigits.
	 */
	private static int secretCodeModulus;
	public static boolean revealAllCards;
	public static byte cheatHandMode;
	/**
	 * Four x, y, width, height rectangles for the screen corners, built by buildCornerRects from
	 * cornerButtonSize.
	 *
	 * Four rectangles as {x, y, w, h}, indexed 0 to 3, used for pointer tests and outline drawing.
	 * Set to null on leave, and rebuilt by initBackdropPalette the next time the update finds it null.
	 */
	private static int[][] buttonRects;
	private static int cornerButtonSize;
	private static boolean enteredViaItem11;
	private static boolean tableSessionActive;
	/**
	 * Shown unchanged in element 11 of summary item 84.
	 */
	private static int balanceBeforeBuyIn;
	/**
	 * Public and mutable from other classes. The static block sizes it at 32 slots but fills none
	 * of them, so each element is null until assigned.
	 */
	public static Pile[] spriteSheets;
	private static Animator[] frameAnimators;
	public static Pile[] fontSheets;
	private static int[] frameRectBuf;
	private static short[] itemRectBuf;
	/**
	 * Mirror of round, updated by applyNextState.
	 */
	private static int gameState;
	/**
	 * State that the next frame's runGameState call should run; each case sets it to move the hand
	 * forward.
	 */
	private static int nextGameState;
	/**
	 * Form that the dialog branch in openDialog last filled; setDialogMessage always sets it to 50.
	 *
	 * Together with previousScreen, picks the condition under which the hub plays cue 16 (screen 28
	 * counts only when this is 51).
	 */
	private static int dialogLayout;
	private static int dialogType;
	private static int requiredAmount;
	/**
	 * Parallel to dialogButtonActions: the element at index i of this array triggers the action code at
	 * index i of that one.
	 *
	 * Parallel with dialogButtonActions: key dialogButtonItems[i] maps to action dialogButtonActions[i]. The lookup in
	 * handleDialogScreen scans linearly and takes the first match.
	 */
	private static int[] dialogButtonItems;
	private static int[] dialogButtonActions;
	private static int dialogBackdropId;
	private static boolean awaitingPurchaseResult;
	private static int purchaseDialogOrigin;
	private static int chipBuyMaxUnits;
	private static int panelReturnScreen;
	private static boolean panelEnterOnReturn;
	private static boolean panelReturnViaLoad;
	private static String panelText;
	private static int resultGrantAmount;
	private static int resultNextScreen;
	private static int helpTextOriginX;
	private static int helpTextOriginY;
	/**
	 * Set when the settings screen opens screen 44, so that screen can know how it was reached.
	 */
	private static boolean alternateHelpMode;
	private static boolean helpScrollable;
	private static boolean iapEnabled;
	private static boolean billingReachable;
	private static String iapTestValue;
	private static boolean billingStarted;
	/**
	 * Screen to return to after a dialog; openDialog never records the dialog screens 28 or 27
	 * here.
	 *
	 * Index into packLabels of the catalog entry to buy; commitPending starts entry 2 + purchaseEntryIndex.
	 */
	private static int purchaseEntryIndex;
	/**
	 * One-shot flag: dialog types 3, 21 and 26 clear it after they build.
	 *
	 * Set by prepareChoice and cleared by commitPending, so one choice starts at most one
	 * purchase.
	 */
	private static boolean purchasePending;
	/**
	 * Row last confirmed in the purchase/slot list, reset to 0 when backing out to menu 47.
	 */
	private static int chosenSlotRow;
	/**
	 * Holds the last status from ScreenBase.purchaseStatus. handleDialogScreen polls again only while this
	 * equals 9 (with awaitingPurchaseResult set) or 1 (on screens 43 and 45), so those two values mark a
	 * purchase still in progress.
	 *
	 * Current step of the purchase flow, refreshed from ScreenBase.purchaseStatus and dispatched by
	 * advanceState; in states 1, 2 and 8 a confirmed row opens a text panel instead of being
	 * bought.
	 */
	private static int purchaseState;
	private static int boughtSlot;
	private static int slotListScrollPos;
	/**
	 * 47 builds the entry list without a slider; any other value builds the slider list, and 48
	 * additionally treats rows as slots checked with isSlotFilled.
	 */
	private static int purchaseMenuId;
	/**
	 * Number of non-blank packLabels; sizes every row array built for menu 47.
	 */
	private static int nonBlankEntryCount;
	/**
	 * Payout per pack, indexed by ScreenBase.purchasedPack() - 1.
	 */
	private static int[] packPayouts;
	private static int[] packTextIds;
	private static int[] packIconFrames;
	private static int[] packSelectMarks;
	private static int[] packHoverMarks;
	private static int[] packCheckMarks;
	private static String[] packLabels;
	private static String[] packAmountTexts;
	/**
	 * An entry that is null or a single space counts as empty everywhere; buildMenuItems also
	 * counts "" as empty.
	 */
	private static String[] packCaptions;
	private static int[] slotIconFrames;
	private static int[] slotSelectMarks;
	private static int[] slotHoverMarks;
	private static String[] slotNameTexts;
	private static String[] slotNoteTexts;
	private static int[] slotTextIds;
	/**
	 * Aliases of packSelectMarks and packHoverMarks after the menu-47 build, so marks written here are the same
	 * arrays the list shows.
	 */
	private static int[] buyListSelectMarks;
	private static int[] buyListHoverMarks;
	private static int overlayElementId;
	private static int cardStyleOffset;
	private static int shopSection;
	/**
	 * Selected shop row, copied from ScreenBase.selected each frame and reused as the scroll start
	 * when a section is reopened.
	 */
	private static int shopSelectedRow;
	/**
	 * Flag id of the open section; in section 7 it is also the base offset of per-row 16-bit
	 * counters.
	 */
	private static int sectionFlagId;
	/**
	 * Added to the row index when testing or setting section flags; 1 only in section 6, 0
	 * elsewhere.
	 */
	private static int sectionBitOffset;
	/**
	 * Scroll position saved from the slider and passed to startScroll when a section is shown
	 * again.
	 */
	private static int cardStyleOrShopScroll;
	private static boolean advanceStatePending;
	private static int[] sec3Icons;
	private static int[] sec3Marks;
	private static int[] sec3Hover;
	private static String[] sec3Labels;
	private static int[] sec3Prices;
	private static int[] sec3TextIds;
	private static int[] sec6Icons;
	private static int[] sec6Marks;
	private static int[] sec6Hover;
	private static String[] sec6Labels;
	private static int[] sec6Prices;
	private static int[] sec6TextIds;
	private static int[] sec7Icons;
	private static int[] sec7Marks;
	private static int[] sec7Hover;
	private static String[] sec7Labels;
	private static int[] sec7Prices;
	private static int[] sec7TextIds;
	private static int[] sec4Icons;
	private static int[] sec4Marks;
	private static int[] sec4Hover;
	private static String[] sec4Labels;
	private static int[] sec4Prices;
	private static int[] sec4TextIds;
	private static int[] sec5Icons;
	private static int[] sec5Marks;
	private static int[] sec5Hover;
	private static String[] sec5Labels;
	private static int[] sec5Prices;
	private static int[] sec5TextIds;
	private static boolean shopPressArmed;
	/**
	 * Aliases of one section's arrays set by showGridPage; writes through them change that
	 * section's own arrays.
	 */
	private static int[] activeListMarks;
	private static int[] activeListTextIds;
	private static int[] activeListHover;
	private static int[] activeListIcons;
	private static int[] activeListPrices;
	private static String[] activeListLabels;
	private static int shopActivatedRow;
	/**
	 * Five held values where -1 marks an empty slot.
	 */
	private static int[] codeDigits;
	/**
	 * Set by dialog types 3, 5 and 26 to 2608 when a free slot exists, else 2065; type 4 reads it.
	 *
	 * Number of digits entered so far, from 0 to 5, and the next free index into codeDigits.
	 */
	private static int codeDigitCount;
	private static boolean refreshNeeded;
	private static int spinCount;
	private static boolean bonusListEmpty;
	private static int sellBonusIndex;
	/**
	 * Text shown after a purchase: 2065 when no free slot remains, 2608 when a slot was granted.
	 */
	private static int wheelCell;
	/**
	 * Time left for the wheel to spin. It shrinks each frame until it is no more than twice
	 * spinStepTime, and it is set to 0 once the wheel stops.
	 */
	private static int spinBudget;
	private static int spinStart;
	/**
	 * Countdown to the next one-row advance of the wheel. It can go negative within a frame, in
	 * which case several rows are stepped to catch up.
	 */
	private static int spinTimer;
	private static int wheelCellCount;
	private static int pauseTimer;
	private static int wheelStopCell;
	private static int freeWheelLevel;
	private static int spinStepTime;
	private static int wonCoinAmount;
	private static int wonGridCard;
	private static int wonBonusItem;
	private static int wheelMode;
	private static int wheelStake;
	private static boolean wheelRoundActive;
	private static boolean wheelReplayQueued;
	private static boolean bonusCellWon;
	/**
	 * Cumulative percentage thresholds for the free modes. Each row belongs to a level, selected
	 * with freeWheelLevel - 1.
	 */
	private static byte[][] freeModeOdds;
	private static byte[] modeTwoOdds;
	private static int[] cumulativeWeights;
	private static int[][] freeModeTable;
	private static int[][] modeTwoTable;
	private static int[][] modeThreeTable;
	/**
	 * One of freeModeTable, modeTwoTable or modeThreeTable. Row 0 holds the prize per wheel cell, with
	 * negative markers for special prizes, and rows 1 and 2 hold frame numbers for the cell
	 * graphics.
	 */
	private static int[][] activeWheelTable;
	private static boolean wheelWinAnnounced;
	private static int wheelAngle;
	private static int eventStorePanelId;
	private static int careerStage;
	private static int stageEventIndex;
	private static short[][] eventSettings;
	/**
	 * Four rows per slot, addressed as (slot << 2) + i; element 0 of a row is the card number used
	 * for text and frame lookups.
	 *
	 * Reset from several places, not only the settings screen.
	 */
	private static short[][] stageXpRewards;
	/**
	 * Ascending experience totals; entry level - 1 is the threshold of the current level and entry
	 * level is the next.
	 */
	private static int[] levelXpThresholds;
	private static boolean pathActive;
	private static boolean stageUnlockNotice;
	/**
	 * Each entry is the stake index that follows; the last entry is the default stake chosen when
	 * arriving from screen 5.
	 */
	private static byte[] seatCountOptions;
	/**
	 * Thirty-two values used by handleStickerAlbumScreen both as sprite frames of sheet 20 and as cell numbers
	 * into the 16-bit grid at offset 174.
	 */
	private static short[] gridEntryCards;
	private static short[] gridEntryTextIds;
	/**
	 * Scroll range of the paint list, measured as the height of element 0 minus the height of
	 * element 193.
	 */
	private static int gridScrollRange;
	/**
	 * Current scroll of the paint list. The slider holds it negated, so an offset of 0 is slider
	 * value 0 and the full range is -gridScrollRange.
	 */
	private static int gridScrollPos;
	private static int cashLineButton;
	private static int cardToBuy;
	/**
	 * One pending flag per cell (88 cells), set by unlockAchievement and cleared together once
	 * showAchievementPopup has shown one of them.
	 */
	private static boolean[] pendingCellPopups;
	/**
	 * Gates the per-cell popup: pending cells are shown only while this is true, and showing one
	 * clears it.
	 */
	private static boolean cellPopupReady;
	/**
	 * True while the slot-visit sequence in phase 2 is running. It is cleared in spawn step 3 once
	 * popPendingSlot finds no slot left.
	 */
	private static boolean cardRewardActive;
	/**
	 * Current step of the slot-visit sequence, 0 to 3. Step 3 sends it back to 0 when another
	 * pending slot exists.
	 */
	private static int cardRewardStep;
	/**
	 * Time gathered in spawn step 2. It is reset to 0 only after it passes 3000.
	 */
	private static int cardRewardTimer;
	/**
	 * Live players; only the first playerCount entries are used, and insertPlayer keeps them in
	 * ascending seatNumber order.
	 *
	 * Seats at the table; countActive and getPotTotal read only the first playerCount entries.
	 *
	 * Only the first playerCount slots are read, and every circular walk wraps with modulo playerCount
	 * or an explicit reset to 0.
	 */
	public static Player[] players;
	/**
	 * Players removed by removeBustedPlayers, filled up to eliminatedCount; findPlayerBySeat still finds
	 * them by seat.
	 */
	private static Player[] eliminatedPlayers;
	/**
	 * The player whose chips, cards and value feed the summary, the stats and most of the outcome
	 * cells.
	 */
	public static Player localPlayer;
	public static int playerCount;
	private static int eliminatedCount;
	private static String[] eliminatedNames;
	/**
	 * Number of entries in eliminatedPlayers that are painted after the live players.
	 */
	private static int eliminatedNameCount;
	private static int tableSeatCount;
	static Player actingPlayer;
	private static Player dealer;
	public static Player handStartDealer;
	private static Player smallBlindPlayer;
	public static Player bigBlindPlayer;
	public static int minRaiseAmount;
	public static int betToMatch;
	/**
	 * Target value shown by showBlinds as this value and twice this value. settlePots raises
	 * it to the next higher blindLevels entry.
	 */
	private static int smallBlind;
	private static int blindRaiseSpeed;
	/**
	 * canPayBlind requires twice this amount for bigBlindPlayer and this amount for
	 * smallBlindPlayer. The options slider also derives its minimum from it.
	 *
	 * Settlements left before smallBlind is raised. It is reloaded from blindRaiseIntervals[blindRaiseSpeed], and a
	 * blindRaiseSpeed of -1 turns the raise off.
	 */
	private static int handsToBlindRaise;
	public static int gameMode;
	/**
	 * Column index into stageXpRewards and placePrizes, and an offset from text id 1091. The value -1
	 * shows "-" in the summary.
	 */
	private static int finishPlace;
	/**
	 * Sized to one less than the nine player slots when a session starts.
	 *
	 * Per-slot chip totals, indexed by potIndex, which collectBetsIntoPots advances when a finished
	 * player caps a slot.
	 */
	private static int[] potAmounts;
	/**
	 * Nonzero while a pending amount should be painted. resetPending clears it together with
	 * rank.
	 *
	 * Added to the sum of every seat's bet in getPotTotal.
	 */
	private static int collectedPot;
	private static String potLabel;
	private static int quitPlace;
	/**
	 * Pot index for settlePots, counted down to -1. potAmounts[potIndex] is the amount split for
	 * that pot.
	 */
	private static int potIndex;
	/** Entry cost of the table or quick game being played (charged again by "buy in again"). */
	private static int entryCost;
	private static int tableStartChips;
	private static int reseatRoundsLeft;
	/**
	 * Slider and purchase values count whole units, and they are multiplied by chipsPerCredit to give
	 * chips. For example, 3 units at a chipsPerCredit of 50 add 150 chips.
	 */
	private static int chipsPerCredit;
	private static int[] placePrizes;
	private static short[] blindLevels;
	private static boolean eventGame;
	private static int[] riskDivisors;
	/**
	 * For each candidate row, how many of its two slots hold a real card; -1 after resetCounters
	 * means the last analyzeHand call did not build that row.
	 */
	private static int[] nutCardCounts;
	private static int[] blindRaiseIntervals;
	/**
	 * Eleven rows of two cards built by analyzeHand; row n is only meaningful when bit n of
	 * boardHandMask is set, and unused slots carry rank 13, which lies outside the ranks 0..12.
	 *
	 * Public grid state with no initializer here; nutHoleCards and boardSuitCounts stay null and the int and
	 * boolean fields stay at zero or false until some code assigns them.
	 */
	public static Card[][] nutHoleCards;
	/**
	 * Number of analysed cards in each of the four suits.
	 */
	public static int[] boardSuitCounts;
	/**
	 * Bit n, for n from 4 to 10, marks candidate row n as built; analyzeHand always sets bit 4.
	 */
	public static int boardHandMask;
	/**
	 * Suit picked by the latest suit-based check in analyzeHand; each later check that qualifies
	 * overwrites it.
	 */
	private static int boardDrawSuit;
	/**
	 * Highest rank among the analysed cards, -1 when none were analysed.
	 */
	public static int boardHighRank;
	/**
	 * Lowest rank among the analysed cards, -1 when none were analysed.
	 */
	public static int boardLowRank;
	/**
	 * Set when a present rank lies at most three ranks below the top of its scan window; see the
	 * scan in analyzeHand.
	 */
	public static boolean boardStraightDraw;
	private static Card[] boardCardObjects;
	private static int boardX;
	private static int boardY;
	private static int boardWidth;
	private static int boardHeight;
	private static int boardScroll;
	private static int boardLimit;
	public static int boardState;
	public static boolean boardLocked;
	private static byte[] statsBuffer;
	private static byte[] botBluffRanges;
	private static byte[] botParam3Ranges;
	private static byte[] botMinOddsRanges;
	private static byte[] botMaxOddsRanges;
	private static byte[] botParam2Ranges;
	/**
	 * Six ints per seat: drawn values from the aggression, tightness, bluff and patience ranges,
	 * the row's own stat range, and the raise range.
	 */
	public static int[] botProfileValues;
	private static byte[][] preflopScoreBytes;
	public static int streetCallCount;
	public static int streetRaiseCount;
	private static int recordIndex;
	private static boolean levelUpPending;
	private static int handXpGained;
	private static int[] scoreAchievements;
	private static int[] coinAchievements;
	private static int[] winAchievements;
	private static int[] knockoutAchievements;
	/**
	 * Pairs of (threshold, cell) sorted by threshold, walked by unlockAchievementsUpTo.
	 */
	private static int[] handsWonAchievements;
	private static int[] levelAchievements;
	/**
	 * Number of eight-cell groups that unlockAchievement checks for the group bonus and that the
	 * groupBonusPending methods scan.
	 */
	private static int cellGroupCount;
	/**
	 * One flag per group whose bonus has been paid but whose popup has not been shown yet.
	 */
	private static boolean[] groupBonusPending;
	private static int groupBonusAmount;
	private static boolean groupPopupIdle;
	/**
	 * Pairs of (code, value); codes sit at even indices.
	 */
	private static short[] botNameAvatars;
	private static Player dealCardTarget;
	/**
	 * Number of board cards already animated onto the table; state 6 raises it one card at a time
	 * until it equals boardCardCount.
	 */
	private static int boardCardsDealt;
	/**
	 * Set when a key is pressed during a computer turn; it makes computer players act at once and
	 * suppresses the human turn effect.
	 */
	static boolean fastForward;
	/**
	 * Entries equal to -1 are free; addExperience stores a reward in the first free one.
	 *
	 * Queue of slot numbers in which -1 marks an empty entry. popPendingSlot takes the highest
	 * filled index first.
	 */
	private static int[] pendingRewardSlots;
	private static int currentRewardSlot;
	private static boolean outcomeHandled;
	/**
	 * Read by findTierIndex, so it must be in ascending order for the returned tier to be
	 * meaningful.
	 */
	static int[] chipPileThresholds;
	/**
	 * Final with no initializer, so the static block must assign it exactly once on every path;
	 * Java rejects both a missing and a repeated assignment.
	 */
	static final int[] scoreLevels;
	/**
	 * rank through newcomerCount are scratch state of classifyHand, reset at the start of
	 * each call and shared by every caller because they are static.
	 */
	private static int handStraightTop;
	private static int winStreak;
	/**
	 * Level at the start of the round, set by resetRound and compared in addExperience.
	 */
	private static int levelAtRoundStart;
	public static boolean handHadBetOrRaise;
	public static boolean localPlayerRaised;
	private static int handsSettled;
	private static boolean wasShortestStack;
	private static int knockoutTotal;
	private static boolean sliderVisible;
	private static int lastSliderPos;
	private static boolean wonAfterAllFolded;
	private static int sliderX;
	private static int handFlushSuit;
	/**
	 * The slider fields are shared by the options purchase slider (horizontal) and the help text
	 * scroll (vertical). Whichever screen set them last owns them, which is why updateHelp state 1
	 * resets sliderCurrentValue and sliderLayoutId.
	 */
	private static int handFlushTopRank;
	/**
	 * Slider track start in pixels: the element's left edge plus half the knob frame width.
	 */
	private static int sliderTrackStart;
	/**
	 * Slider track length in pixels: the element width minus one knob width, so the knob never
	 * crosses the element edges.
	 */
	private static int sliderTrackLength;
	/**
	 * Slider geometry shared by highlightCell, handleStickerAlbumScreen and handleAchievementsScreen: sliderMinValue is where the
	 * knob's travel starts and sliderMaxValue is the length of that travel.
	 *
	 * Lowest slider value.
	 */
	private static int sliderMinValue;
	/**
	 * Highest slider value; a value equal to it is never snapped to the step.
	 */
	private static int sliderMaxValue;
	/**
	 * Value range of the slider; sliderCurrentValue can be negative when the slider mirrors a scroll offset.
	 *
	 * Snap step for the slider value; 1 means no snapping.
	 */
	private static int sliderStep;
	/**
	 * Current slider value.
	 */
	private static int sliderCurrentValue;
	/**
	 * Knob position in pixels, derived from anchor, or from the pointer while dragging.
	 */
	private static int knobPixelPos;
	private static int sliderLayoutId;
	private static int sliderItemId;
	private static boolean beatPocketAces;
	/**
	 * Knob position at the last release; updateSlider compares it with knobPixelPos to learn which
	 * way the knob moved.
	 */
	private static int knobReleasePos;
	/**
	 * When true the slider follows pointerY instead of pointerX.
	 */
	private static boolean sliderVertical;
	private static boolean sliderHeld;
	private static boolean localPlayerWon;
	private static int removedPlayerCount;
	private static int newcomerCount;
	private static Player lastRemovedPlayer;
	/**
	 * Shuffled deck for the current hand, rebuilt at every hand start in state 0.
	 */
	private static byte[] shuffledDeck;
	private static int deckCardsLeft;
	/**
	 * Shared cards; evaluateHand copies the first boardCardCount bytes after the hole cards.
	 *
	 * Board card bytes kept in step with boardCardObjects: entry i of both arrays comes from the same
	 * dealBoardCard call, and boardCardCount counts the filled entries.
	 */
	private static byte[] boardCards;
	/**
	 * Number of leading entries in boardCards that take part in the winner reveal, and the count
	 * compared against 0, 3, 4 and 5 for outcome cells.
	 *
	 * Number of shared cards in play; it sizes the merge in evaluateHand and selects the result of
	 * getMaxCards.
	 */
	public static int boardCardCount;
	/**
	 * Index in bestHandCards of the next table card to reveal. It advances only when that card's face
	 * animation finishes.
	 *
	 * Number of tiles painted from boardCards. Tile i is drawn at boardCardPositions[2i], boardCardPositions[2i+1].
	 */
	private static int boardCardsShown;
	/**
	 * Scratch buffer holding one player's cards plus the shared cards, padded with -1 bytes and
	 * sorted by rank in evaluateHand.
	 */
	private static byte[] evalCards;
	/**
	 * Cards chosen for the best hand, written from index 0 up to bestHandCount.
	 */
	private static byte[] bestHandCards;
	/**
	 * Number of valid cards in bestHandCards; recordStat writes slots at or past this count with the
	 * marker 80.
	 */
	private static int bestHandCount;
	/**
	 * In evaluateHand, how many cards hold each rank 0..12.
	 */
	private static byte[] rankCounts;
	/**
	 * In evaluateHand, how many cards fall in each suit 0..3.
	 */
	private static byte[] suitCounts;
	/**
	 * Ranks seen exactly twice, stored in ascending order, so the last filled entry is the highest
	 * pair.
	 */
	private static byte[] pairRanks;
	/**
	 * Rows of 7 bytes read from the pack in initStage; only the first 16 rows are ever scanned.
	 *
	 * Ranks seen exactly three times, stored in ascending order.
	 */
	private static byte[] tripleRanks;
	private static int[] boardCardPositions;
	public static int[] betLabelPositions;
	/**
	 * Seat positions stored as pairs: seat s is at seatPositions[2s], seatPositions[2s+1].
	 */
	public static int[] seatPositions;
	private static int frameIndex;
	/**
	 * Per-turn wait before a computer player acts, compared with how far its timeLimit has fallen
	 * below 25000.
	 */
	private static int aiThinkDelay;
	private static boolean entryTooShort;
	private static int avatarScrollPos;
	private static int avatarPickIndex;
	/**
	 * Parallel per-entry columns for the avatar grid, built by handleAvatarScreen command 0 and
	 * cleared by command 1.
	 */
	private static int[] avatarFrames;
	private static int[] avatarHighlights;
	private static int[] avatarPressed;
	private static int[] avatarStatusTextIds;
	private static int[] avatarNameTextIds;
	private static int[] avatarInfoTextIds;
	/**
	 * Item group of the hub panel now on display: 1, 16 or 5 in the shown code. -1 means none yet,
	 * and op then treats it as 16.
	 */
	private static int hubPanelGroup;
	/**
	 * Screen the hub will queue on its next input pass; -1 means none is pending.
	 */
	private static int hubNextScreen;
	private static boolean needsLayout;
	/**
	 * One-shot flag. The hub input pass consumes it by clearing it instead of rebuilding the panel
	 * or queueing hubNextScreen.
	 */
	private static boolean hubRedirectPending;
	private static boolean hubAutoForwarded;
	/**
	 * Repaint request consumed by the phase 3 paths. Some screens clear it after one paint.
	 */
	private static boolean pendingRedraw;
	/**
	 * Ring buffer of the last three chat lines, paired slot for slot with chatSenders.
	 * chatNextSlot is the next slot to write and chatLineCount saturates at 3.
	 */
	private static String[] chatLines;
	private static Player[] chatSenders;
	private static int chatNextSlot;
	private static int chatLineCount;
	private static String chatText;
	private static boolean chatActive;
	private static int selectedRow;
	private static boolean chatExpanded;
	/**
	 * Item group chosen on settings entry, 32 when tableSessionActive is set and 31 otherwise. The
	 * input phase reads its items through this field.
	 */
	private static int settingsGroup;
	private static int infoTabIndex;
	private static Image backdropBuffer;
	/**
	 * Eleven countdown timers share these parallel arrays; timerScreens -1 lets a timer count
	 * on any screen, and timerJustFired is true for just the tick in which the timer reaches
	 * zero.
	 *
	 * Parallel arrays indexed by timer number, all armed together by setTimer.
	 */
	private static long[] timerRemaining;
	private static int[] timerScreens;
	private static boolean[] timerArmed;
	private static boolean[] timerPaused;
	private static boolean[] timerJustFired;
	// Animation system: 25 slots, 13 ints of state per slot in bubbleData.
	/**
	 * Parallel pool arrays indexed by slot 0..24; bubbleData holds 13 ints per slot starting at
	 * slot * 13.
	 */
	private static Animator[] bubbleAnimators;
	/**
	 * Per-slot block of 13 ints at slot*13. Offsets 0,1 and 2,3 are the coordinate pairs passed to
	 * interpolate, with 2,3 being the end point copied in when the countdown finishes. Offset 5 is
	 * the remaining time, 6 the total time (-1 means the sprite runs until it reports finished),
	 * and 7,8 the current position. Offset 9 is the frame the completion hooks switch on, and 11
	 * is the screen id the slot runs on (-1 for any screen).
	 */
	private static int[] bubbleData;
	/**
	 * Object notified when a slot's animation ends. It is either a Player or the bestHandCards array
	 * itself, compared by reference.
	 */
	private static Object[] bubbleOwners;
	/**
	 * Set once a slot has finished. Finished slots are skipped on later frames until reused.
	 *
	 * One flag per bubbleAnimators slot; clearBoard visits the first 25 slots, so both arrays need at
	 * least that length.
	 */
	private static boolean[] bubbleFree;
	private static boolean[] bubbleForeground;
	/**
	 * maskText clears and reuses this buffer without allocating it, so it must already exist before
	 * the first call.
	 */
	private static StringBuffer sharedTextBuffer;
	/**
	 * Source blocks for fillIntBlock and fillByteBlock, which copy up to 100 elements from them at
	 * a time, so each must hold at least 100 entries.
	 *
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
	private static boolean fpsVisible;
	private static StringBuffer fpsText;
	private static int fpsTotal;
	private static int fpsFrames;
	/**
	 * Key sequence that toggles the FPS display; cheatIndex counts how many keys have
	 * matched so far.
	 */
	private static byte[] fpsCheatKeys;
	private static int cheatIndex;
	private static int[] screen34DrawOrder;
	/**
	 * Per-layout touch state, sized to the 93 layouts loaded at startup.
	 *
	 * Each entry packs the item's group in the high 16 bits and its state in the low 16 bits.
	 */
	private static int[] itemStates;
	private static short[] itemXs;
	private static short[] itemYs;
	private static boolean[] itemTouchEnabled;
	/**
	 * One snapshot of itemStates per screen, indexed by activeScreen; each row must be at least
	 * itemStates.length long.
	 */
	private static int[][] savedItemStates;
	private static boolean layoutsLoaded;
	private static boolean hitTestEnabled;
	private static boolean touchBlocked;
	/**
	 * Last UI command; handlers act on pressedItem only when pressedLayout names their element
	 * group and itemClicked is set.
	 *
	 * Set with pressedLayout and pressedItem when an item is pressed. pressedItem is used as the
	 * index of the pressed item, so it matches what getPressedValue returns in the cases that read
	 * both.
	 */
	private static boolean itemClicked;
	private static boolean pointerDownOnItem;
	private static boolean itemHeld;
	/**
	 * Time the last press ended; a pointer release within 100 ms of it counts as a click.
	 */
	private static long pressEndTime;
	/**
	 * Group and item ids of the control being acted on. Group 76 is the menu bar and group 56 the
	 * on-screen keyboard.
	 *
	 * Screen id and item of the last activation; the handlers act only when pressedLayout matches
	 * their own screen id.
	 */
	private static int pressedLayout;
	private static int pressedItem;
	/**
	 * Layout and item under the current press, or -1 when nothing is held.
	 */
	private static int heldLayout;
	private static int heldItem;
	/**
	 * Holds the slot selection: byte 103 for slots 0..2 and byte 173 for higher slots, each
	 * holding one encoded slot.
	 *
	 * Bytes 0..217 are written to the "com" record and bytes 218..274 to the "usr" record, so the
	 * array must hold at least 275 bytes.
	 */
	private static byte[] saveData;
	/**
	 * Set by markDirty and cleared only by flushSaveData once the matching record has been
	 * written.
	 */
	private static boolean isCommonDataDirty;
	private static boolean isUserDataDirty;
	private static boolean configOk;
	private static int maxSwipe;
	private static int swipeBase;
	private static String[] scrollTextLines;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int swipeVelocity;
	private static int scrollPosition;
	private static int contentHeight;
	private static int dragPrevY;
	private static int strokeStartY;
	private static int strokeStartTime;
	private static int dragDirection;
	private static Pile scrollTextFont;
	/**
	 * Index of the current entry in languageCodes and languageIds, and the value saved to
	 * saveData[216] when the choice screen closes.
	 */
	private static int languageIndex;
	/**
	 * languageCodes and languageIds are both indexed by languageIndex, so they must be at least
	 * languageIndex + 1 long.
	 */
	private static String[] languageCodes;
	private static byte[] languageIds;
	/**
	 * Created on first use, then cleared and reused by every formatNumberLimited call.
	 */
	private static StringBuffer formatBuffer;
	private static String thousandSeparator;
	private static int[] cachedBackSprites;
	private static int[] cachedSheetSprites;
	private static int[][] paletteExemptSlots;
	private static int[][] shadedSpriteSlots;
	private static byte[] soundPriority;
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
	private static javax.microedition.media.Player soundPlayer;
	public static byte[] raiseSounds;
	private static byte[] dealSounds;
	public static byte[] callSounds;
	public static byte[] checkSounds;
	/**
	 * repeatSoundActive to repeatStartDelayed drive the repeating effect in phase 2. repeatTimerPending arms timer 9, and
	 * each time timerJustFired[9] is set the effect is replayed until repeatSoundCount reaches repeatSoundTotal.
	 */
	private static boolean repeatSoundActive;
	private static boolean repeatTimerPending;
	private static int repeatSoundCount;
	private static int repeatSoundId;
	/**
	 * repeatSoundDelay, repeatSoundTotal, repeatSoundScreen and repeatStartDelayed keep the arguments of the last accepted
	 * scheduleFade call until repeatSoundActive is cleared.
	 */
	private static long repeatSoundDelay;
	private static int repeatSoundTotal;
	private static int repeatSoundScreen;
	private static boolean repeatStartDelayed;
	private static int defaultVolume;

	// Constants from the former GameScreen.17.java
  /**
   * Equals the number of string ids read in handleCreditsScreen case 0, 130 up to 243 inclusive, so every
   * slot of scrollTextLines is filled.
   */
  private static final int SCROLL_TEXT_COUNT = 114;
  /**
   * Once the drag since the press adds up to more than this many pixels, scrollBy cancels the
   * press, so a scroll gesture never ends in a selection.
   */
  private static final int DRAG_CANCEL_DISTANCE = 10;
  private static final int SCROLL_TEXT_EXIT_SCREEN = 38;

	/**
	 * Runs once when the class is initialized, before the constructor runs, and sets the array
	 * sizes and table contents the rest of the class indexes into.
	 */
	static
	{
		int[] tabOrder = {26, 24, 0, 3, -1, 13, 11};
		// These four arrays are all 20 long, so any index shared across them must stay below 20.
		clipXs = new int[20];
		clipYs = new int[20];
		clipWs = new int[20];
		clipHs = new int[20];
		revealAllCards = false;
		cheatHandMode = 0;
		cornerButtonSize = 50;
		// New object arrays start with every element null; this step only reserves the slots.
		spriteSheets = new Pile[32];
		frameAnimators = new Animator[5];
		fontSheets = new Pile[2];
		frameRectBuf = new int[4];
		itemRectBuf = new short[4];
		chosenSlotRow = 0;
		purchaseState = -1;
		boughtSlot = 0;
		purchaseMenuId = 47;
		// Four entries, rising from 250000 to 18000000, with the first two equal.
		packPayouts = new int[] {
			250000, 250000, 650000, 18000000
		};
		packIconFrames = new int[] {
			1, 2
		};
		int[] iconOrder = {28, 4, 39, 20, 27};
		overlayElementId = -1;
		sectionFlagId = -1;
		cardStyleOrShopScroll = 1;
		// Filled with -1 rather than left at Java's default 0, so a stored zero stays distinct
		// from an untouched slot; pendingRewardSlots uses the same convention with seven entries.
		codeDigits = new int[] {
			-1, -1, -1, -1, -1
		};
		codeDigitCount = 0;
		wonGridCard = -1;
		wonBonusItem = -1;
		// Six rows of ten entries. In every row the nonzero values only rise and the last entry is
		// 100; for example, row five reads 15, 18, 33, 43, 58, 68, 71, 91, 96, 100. Zeros sit
		// between rising values in the other rows. Code that scans a row for a value up to 100
		// should therefore treat a zero as a gap, not as the row's lowest entry.
		freeModeOdds = new byte[][] {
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
		modeTwoOdds = new byte[] {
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
		freeModeTable = new int[][] {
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
		careerStage = 0;
		stageEventIndex = 0;
		stageUnlockNotice = false;
		seatCountOptions = new byte[] {
			2, 6, 9
		};
		// Eighty-eight flags, all false at start.
		pendingCellPopups = new boolean[88];
		cellPopupReady = true;
		int[] secondValues = {9, 7, 8, 2};
		tableStartChips = 2000;
		eventGame = false;
		riskDivisors = new int[] {
			15, 10, 5
		};
		// Public, 54 zeroed entries; other classes can read and write it directly.
		botProfileValues = new int[54];
		levelUpPending = false;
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
		knockoutAchievements = new int[] {
			2, 80, 5, 81, 10, 82, 25, 83, 50, 84, 75, 85
		};
		handsWonAchievements = new int[] {
			1, 33, 10, 35, 100, 36, 1000, 37
		};
		levelAchievements = new int[] {
			2, 38, 4, 39, 6, 40, 10, 41
		};
		// The count is 11 and groupBonusPending is allocated with the same 11, so an index below the count
		// is always a valid groupBonusPending index. Changing one without the other breaks that.
		cellGroupCount = 11;
		groupBonusPending = new boolean[11];
		groupBonusAmount = 5000;
		groupPopupIdle = true;
		pendingRewardSlots = new int[] {
			-1, -1, -1, -1, -1, -1, -1
		};
		outcomeHandled = false;
		// Ten rising thresholds starting at 0. Each entry of scoreLevels below is the matching
		// threshold divided by 1000; for example, 40000 gives 40 and 1000000 gives 1000.
		chipPileThresholds = new int[] {
			0, 2000, 4000, 10000, 20000, 40000, 100000, 200000, 400000, 1000000
		};
		scoreLevels = new int[] {
			0, 2, 4, 10, 20, 40, 100, 200, 400, 1000
		};
		winStreak = 0;
		levelAtRoundStart = 0;
		handHadBetOrRaise = false;
		localPlayerRaised = false;
		handsSettled = 0;
		wasShortestStack = false;
		knockoutTotal = 0;
		knobReleasePos = 0;
		sliderVertical = false;
		sliderHeld = false;
		localPlayerWon = false;
		boardCards = new byte[5];
		evalCards = new byte[7];
		bestHandCards = new byte[5];
		rankCounts = new byte[13];
		suitCounts = new byte[4];
		pairRanks = new byte[3];
		tripleRanks = new byte[2];
		boardCardPositions = new int[10];
		betLabelPositions = new int[18];
		seatPositions = new int[18];
		aiThinkDelay = 0;
		hubPanelGroup = -1;
		needsLayout = true;
		pendingRedraw = true;
		chatActive = true;
		infoTabIndex = 0;
		// These five arrays each have 11 entries, indexed 0 to 10. The visibility callbacks read
		// and write only slot 8 of timerArmed and timerPaused.
		timerRemaining = new long[11];
		timerScreens = new int[11];
		timerArmed = new boolean[11];
		timerPaused = new boolean[11];
		timerJustFired = new boolean[11];
		sharedTextBuffer = new StringBuffer();
		// One hundred entries each. Java zero-fills new arrays, so both blocks hold only zeros
		// unless code writes into them.
		zeroIntBlock = new int[100];
		zeroByteBlock = new byte[100];
		selectedSlot = -1;
		fpsText = new StringBuffer();
		fpsCheatKeys = new byte[] {
			7, 15
		};
		cheatIndex = 0;
		screen34DrawOrder = new int[] {
			8, 9, 10, 11, 12, 13, 14, 76, 77, 87, 62, 73, 72
		};
		layoutsLoaded = false;
		hitTestEnabled = true;
		pressedLayout = -1;
		pressedItem = -1;
		heldLayout = -1;
		heldItem = -1;
		isCommonDataDirty = false;
		isUserDataDirty = false;
		configOk = true;
		maxSwipe = 20;
		swipeBase = 3;
		strokeStartY = -1;
		byte[] indexValues = {0, 1, 2, 3, 4, 5, 6, 9};
		languageIndex = -1;
		thousandSeparator = "^";
		cachedBackSprites = new int[] {
			0
		};
		cachedSheetSprites = new int[] {
			2, 4, 5, 7, 8, 10, 12, 13, 14, 15, 20, 19, 6, 30, 22, 25
		};
		// Ten rows, and only rows 2 and 3 hold values. The rest are empty arrays rather than null,
		// so reading a row's length gives 0 instead of throwing. shadedSpriteSlots uses the same shape,
		// with all ten rows empty.
		paletteExemptSlots = new int[][] {
			new int[0], new int[0], {
				0, 1
			}, {
				1, 2, 4, 5, 6, 7, 8, 9, 10, 31, 11, 12, 13, 14, 15, 18, 22, 20, 19, 24, 30, 25, 26, 27, 28, 21, 29
			}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]
		};
		shadedSpriteSlots = new int[][] {
			new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]
		};
		// Thirty-two entries, every one 2 except index 16, which is 1.
		soundPriority = new byte[] {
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
		// Small byte tables. raiseSounds, callSounds and checkSounds are public and can be
		// changed by other classes. Every value in these four tables falls between 0 and 31.
		raiseSounds = new byte[] {
			21, 22, 23
		};
		dealSounds = new byte[] {
			17, 18, 19
		};
		callSounds = new byte[] {
			8, 28
		};
		checkSounds = new byte[] {
			7, 27
		};
		repeatSoundActive = false;
		// repeatTimerPending and repeatStartDelayed start true while repeatSoundActive starts false.
		repeatTimerPending = true;
		repeatSoundCount = 0;
		repeatSoundId = -1;
		repeatSoundDelay = 0L;
		repeatSoundTotal = 0;
		repeatSoundScreen = 0;
		repeatStartDelayed = true;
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
	 * and resets touch state when activeScreen is 38.
	 */
	public final void hideNotify()
	{
		// timerPaused[8] is raised only when timerArmed[8] is already set; otherwise slot 8 is
		// left as it was.
		if (timerArmed[8])
		{
			timerPaused[8] = true;
		}
		super.hideNotify();
		// Runs after the superclass callback, so the player is paused even when slot 8 had no flag
		// to record.
		pausePlayer();
		if (activeScreen == 38)
		{
			GameScreen2.resetTouchState();
		}
	}

	/**
	 * Mirrors hideNotify: clears timerPaused[8] when timerArmed[8] is set, runs the superclass
	 * callback, resumes the player unless activeScreen is 46, resets touch state for index 38,
	 * then requests a new layout.
	 */
	public final void showNotify()
	{
		if (timerArmed[8])
		{
			timerPaused[8] = false;
		}
		super.showNotify();
		// Index 46 is the only value that keeps the player paused when the screen becomes visible
		// again.
		if (activeScreen != 46)
		{
			resumePlayer();
		}
		if (activeScreen == 38)
		{
			GameScreen2.resetTouchState();
		}
		// Set last, after the superclass and player calls, so the next layout pass runs whatever
		// those calls changed.
		needsLayout = true;
	}

	/**
	 * The superclass always receives the press. GameScreen2 receives the same coordinates only
	 * while activeScreen is 38, so other screens never reach its handlers.
	 */
	protected final void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);
		if (activeScreen == 38)
		{
			GameScreen2.handlePointerPressed(x, y);
		}
	}

	/**
	 * Same pattern as pointerPressed: the superclass gets the release first, and it is forwarded
	 * only for index 38.
	 */
	protected final void pointerReleased(int x, int y)
	{
		super.pointerReleased(x, y);
		if (activeScreen == 38)
		{
			GameScreen2.handlePointerReleased(x, y);
		}
	}

	/**
	 * Drags follow the same order: the superclass handles them first, and GameScreen2 gets the
	 * coordinates only while activeScreen is 38.
	 */
	protected final void pointerDragged(int x, int y)
	{
		super.pointerDragged(x, y);
		if (activeScreen == 38)
		{
			GameScreen2.handlePointerDragged(x, y);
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

						final int delta = frameDelta = ScreenBase.frameTime;
						// Five animation slots are advanced; a null array or slot is skipped.
						for (int slot = 0; slot < 5; ++slot) {
								if (frameAnimators != null && frameAnimators[slot] != null) {
										frameAnimators[slot].update(delta);
								}
						}

						if (layoutsLoaded) {
								// A click lasts one tick: it is set below in the same tick so the
								// update step sees it, and cleared here on the next.
								if (itemClicked) {
										itemClicked = false;
								}

								for (int t = 0; t < itemStates.length; t++) {
										// Hit testing only runs on layouts whose flags equal 4,
										// with hitTestEnabled on, touch not blocked and the layout's own
										// touch switch on.
										if (getItemFlags(t) == 4 && hitTestEnabled && !touchBlocked && itemTouchEnabled[t]) {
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
																computeRect(item, j, itemRectBuf, dx, dy);
																if (checkRectHit(itemRectBuf, 0) || checkRectVisible(itemRectBuf, 0)) {
																		// Pressing the item that is already held changes
																		// nothing.
																		if (heldLayout == item && heldItem == j) {
																				break;
																		}
																		// The previously held item is queued for redraw
																		// before the new one becomes the pressed and hovered
																		// item.
																		scheduleRedraw(heldLayout, heldItem);
																		needsLayout = true;
																		ScreenBase.setSelected(item, j, true);
																		pressedLayout = item;
																		pressedItem = j;
																		heldLayout = item;
																		heldItem = j;
																		pointerDownOnItem = true;
																		itemHeld = true;
																		break;
																} else if (heldLayout == item && heldItem == j) {
																		// Still held inside the item: keep the press
																		if (!ScreenBase.hitTest(2, itemRectBuf[0], itemRectBuf[1], itemRectBuf[2], itemRectBuf[3])
																						&& ScreenBase.hitTest(4, itemRectBuf[0], itemRectBuf[1], itemRectBuf[2], itemRectBuf[3])) {
																				continue;
																		}
																		// The pointer has left the held item: the release
																		// time starts the 100 ms click window and the press
																		// is dropped.
																		pressEndTime = System.currentTimeMillis();
																		scheduleRedraw(pressedLayout, pressedItem);
																		itemHeld = false;
																		heldLayout = -1;
																		heldItem = -1;
																		break;
																}

														}
												}
										}
								}
								// On screen 25, holding the pointer anywhere other than an item
								// blocks touch until the pointer is released.
								if (ScreenBase.isPointerDown() && activeScreen == 25) {
										touchBlocked = !pointerDownOnItem;
								}
								if (ScreenBase.isPointerReleased()) {
										// A release counts as a click only within 100 ms of
										// pressEndTime and strictly inside the 320 by 240
										// area: e.g. release at 1050 after 1000 gives 50, so the
										// pressed item's checked state is flipped.
										if (System.currentTimeMillis() - pressEndTime < 100L && ScreenBase.pointerX > 0 && ScreenBase.pointerX < 320 && ScreenBase.pointerY > 0 && ScreenBase.pointerY < 240) {
												final int fx = pressedLayout;
												final int fy = pressedItem;
												itemClicked = true;
												ScreenBase.loadItem(fx, fy);
												ScreenBase.itemChecked = !ScreenBase.itemChecked;
												ScreenBase.storeItem(fx, fy);
										}
										if (touchBlocked) {
												touchBlocked = false;
										}
								}
						}

						// The enter step of a newly applied screen runs here and forces a full
						// redraw for its first frames.
						if (enterPending) {
								enterPending = false;
								fullRedrawPending = true;
								fullRedrawFrames = 0;
								runScreenStep(activeScreen, 0);
						}

						final int tpf = delta;
						// A timer counts only on its own screen or when bound to -1; e.g. 30 ms
						// left and a 50 ms frame gives -20, clamped to 0, with the expired flag
						// set for this tick.
						for (int i = 0; i < 11; ++i) {
								timerJustFired[i] = false;
								if ((!(timerScreens[i] != activeScreen && timerScreens[i] != -1)) && timerArmed[i] && !timerPaused[i] && timerRemaining[i] > 0L) {
										timerRemaining[i] = timerRemaining[i] - tpf;
										if (timerRemaining[i] <= 0L) {
												timerJustFired[i] = true;
												timerRemaining[i] = 0L;
										}
								}
						}

						// Update step of the current screen.
						runScreenStep(activeScreen, 2);
						if (ScreenBase.forceRedraw) {
								fullRedrawFrames = 0;
								fullRedrawPending = true;
						}
						// Since && binds tighter than ||, the key checks apply only to screen 18;
						// the other listed screens are drawn every tick, and the rest only while a
						// full redraw is pending.
						if (fullRedrawPending || (activeScreen == 4 || activeScreen == 34 || activeScreen == 35 || activeScreen == 21 || activeScreen == 18 && (ScreenBase.isKeyDown(12)
												|| ScreenBase.isKeyDown(10)
												|| ScreenBase.isKeyDown(1)
												|| ScreenBase.isKeyDown(2)) || activeScreen == 46 || activeScreen == 3 || activeScreen == 39 || activeScreen == 1 || activeScreen == 29 || activeScreen == 38 || activeScreen == 5 || activeScreen == 12 || activeScreen == 8 || activeScreen == 33 || activeScreen == 28 || activeScreen == 37 || activeScreen == 52 || activeScreen == 48 || activeScreen == 26)) {
								// Without a pending full redraw, drawing is clipped to a band per
								// screen: e.g. height 240 on screen 4 gives a band from y 180 that
								// is 62 high.
								if (!fullRedrawPending) {
										if (activeScreen == 4 || activeScreen == 1 || activeScreen == 39) {
												ScreenBase.setClip(ScreenBase.graphics, 0, ScreenBase.screenHeight() * 3 / 4, ScreenBase.screenWidth(), ScreenBase.screenHeight() / 4 + 2);
										} else if (activeScreen == 21) {
												ScreenBase.setClip(ScreenBase.graphics, 0, (ScreenBase.screenHeight() << 2) / 5, ScreenBase.screenWidth(), ScreenBase.screenHeight() / 5 + 2);
										} else if (activeScreen == 18) {

												ScreenBase.setClip(ScreenBase.graphics, 0, ScreenBase.screenHeight() / 5, ScreenBase.screenWidth(), ScreenBase.screenHeight() * 3 / 5);

										} else if (activeScreen == 29) {
												ScreenBase.setClip(ScreenBase.graphics, 0, ScreenBase.screenHeight() * 7 / 8, ScreenBase.screenWidth(), ScreenBase.screenHeight() / 8);
										}
										if (activeScreen == 5 && hubPanelGroup == 5 && !hubPanelRelayout) {
												hubPanelRelayout = true;
										}
								}
								// Screen 41 skips drawing while fullRedrawFrames is 0, the first frame
								// after a full redraw starts.
								if (activeScreen == 41 && fullRedrawFrames >= 1) {
										runScreenStep(activeScreen, 3);
								} else if (activeScreen != 41) {
										runScreenStep(activeScreen, 3);
								}
								++fullRedrawFrames;
								// The full redraw ends after exactly two drawn frames, or four on
								// screen 34; the count is reset whenever a new full redraw begins.
								if (activeScreen != 34 && fullRedrawFrames == 2) {
										fullRedrawPending = false;
								} else if (activeScreen == 34 && fullRedrawFrames == 4) {
										fullRedrawPending = false;
								}
						}
						// Any key or pointer activity asks for a full redraw from the next tick.
						if (ScreenBase.getPressedKey() != -1 || ScreenBase.isPointerPressed() || ScreenBase.isPointerDragged() || ScreenBase.isPointerReleased()) {
								fullRedrawFrames = 0;
								fullRedrawPending = true;
						}
						//////////// CHEAT FOR FPS VIEWING /////////////////////

						int key;
						if ((key = ScreenBase.getPressedKey()) != -1) {
								// A wrong key resets the match to zero without counting itself as
								// a new start.
								if (key == fpsCheatKeys[cheatIndex]) {
										++cheatIndex;
								} else {
										cheatIndex = 0;
								}
						}
						if (cheatIndex == fpsCheatKeys.length) {
								fpsVisible = !fpsVisible;
								cheatIndex = 0;
						}

						if (fpsVisible) {
								int frameTime;
								// A frame time of 0 is replaced by 2 to avoid dividing by zero;
								// e.g. 40 ms gives 25 FPS.
								if ((frameTime = ScreenBase.frameTime) == 0) {
										frameTime = 2;
								}

								final int fps = 1000 / frameTime;

								Runtime.getRuntime().totalMemory();
								Runtime.getRuntime().freeMemory();

								// Samples are summed in fpsTotal and counted in fpsFrames, and
								// the text is drawn at 160,230 with anchor 33, which in MIDP is
								// horizontally centred and bottom-aligned.
								++fpsFrames;
								fpsTotal += fps;
								fpsText.setLength(0);
								fpsText.append("FPS:").append(fps);
								ScreenBase.setColor(0x00FFFFFF);//white
								ScreenBase.graphics.drawString(fpsText.toString(), 160, 230, Graphics.HCENTER | Graphics.BOTTOM);
						}
						//////////// END CHEAT /////////////////////

						if (exitPending) {
								// The exit step runs after drawing but before the switch is
								// applied, so the exiting screen can still read pendingScreen.
								runScreenStep(activeScreen, 1);
								exitPending = false;
						}
						if (layoutsLoaded) {
								// Layouts with flags 4 are advanced by this frame's time.
								for (int i = 0; i < itemStates.length; ++i) {
										if (getItemFlags(i) == 4) {
												ScreenBase.updateLayout(i, frameDelta);
										}
								}

								if (ScreenBase.isPointerReleased()) {
										// Cleared only after the screen 25 hold check has used it.
										pointerDownOnItem = false;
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
		protected static void fillSeatDetails(final int node, final int endBtn) {
				switch (node) {
						case 9:
								Player user;
								if ((user = findPlayerBySeat(endBtn - 14)) == null) {
										return;
								}
								if (refreshSeatLabels) {
										ScreenBase.setText(8, 9, user.chipsText);
								}
								if (refreshSeatLabels) {
										// Once the player has spoken, the status text moves from
										// item 4 to item 5 and item 6 is shown.
										ScreenBase.setText(8, 5, user.hasSpoken ? user.displayName() : null);
										ScreenBase.setText(8, 4, user.hasSpoken ? null : user.displayName());
										ScreenBase.setVisible(8, 6, user.hasSpoken);
								}

								// The four countdown arcs are shown only for the active player
								// while gameState is 2 or gameMode is 4.
								final boolean showArcs = (gameState == 2 || gameMode == 4) && actingPlayer == user;
								ScreenBase.setVisible(8, 18, showArcs);
								ScreenBase.setVisible(8, 20, showArcs);
								ScreenBase.setVisible(8, 22, showArcs);
								ScreenBase.setVisible(8, 24, showArcs);
								if (showArcs) {
										// The arc angle grows with the remaining time: e.g.
										// timeLimit 12500 gives 360 * 12500 / 25000 = 180 degrees,
										// applied to items 18, 20, 22 and 24.
										for (int j = 0, arcDegrees = 360 * user.timeLimit / 25000; j < 4; ++j) {
												ScreenBase.loadItem(8, 18 + (j << 1));
												ScreenBase.arcStart = 90;
												ScreenBase.arcAngle = arcDegrees;
												ScreenBase.storeItem(8, 18 + (j << 1));
										}
								}
								ScreenBase.setVisible(8, 10, actingPlayer == user);
								ScreenBase.setVisible(8, 0, user.isLocal);
								ScreenBase.setVisible(8, 16, user.folded);
								if (refreshSeatLabels) {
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
				if (pendingScreen != -1) {
						// A press held across a switch is released so it is not left drawn as
						// pressed.
						if (isAnyPointerActive()) {
								scheduleRedraw(pressedLayout, pressedItem);
								itemHeld = false;
						}
						// Stepping back pops one entry per remaining backSteps, stopping early if
						// history runs out; with backSteps 1 from resetAndQueue exactly one screen
						// is popped. A request for 0 with empty history falls through and opens
						// screen 0 itself.
						if (pendingScreen == 0 && historyDepth > 0) {
								do {
										historyDepth--;
										activeScreen = screenHistory[historyDepth % 5];
										backSteps--;
								} while (historyDepth > 0 && backSteps > 0);
						} else {
								if (pushHistory) {
										screenHistory[historyDepth % 5] = activeScreen;
										historyDepth++;
								}
								activeScreen = pendingScreen;
								// Pushing is the default again for the next switch unless
								// queueScreen asks otherwise.
								pushHistory = true;
						}
						pendingScreen = -1;
						// Flags are rebuilt for every newly applied screen; the listed screens get
						// bit 0x8.
						paintLayerFlags = 0;

						switch (activeScreen) {
								case 1:
								case 2:
								case 14:
								case 26:
								case 27:
								case 28:
								case 39:
								case 50:
										paintLayerFlags |= 0x8;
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
				previousScreen = activeScreen;
				pendingScreen = screenId;
				pushHistory = remember;
				if (exitOld) {
						exitPending = true;
				}
				if (enterNew) {
						enterPending = true;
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
												bootStep = 0;
												ScreenBase.frameTime = 100;
												(packSlotFlags = new int[8][])[0] = new int[0];
												packSlotFlags[parseSpriteIndex("/6")] = new int[44];
												packSlotFlags[parseSpriteIndex("/1")] = new int[2];
												packSlotFlags[parseSpriteIndex("/2")] = new int[4];
												packSlotFlags[parseSpriteIndex("/3")] = new int[32];
												packSlotFlags[parseSpriteIndex("/4")] = new int[186];
												packSlotFlags[parseSpriteIndex("/5")] = new int[3];
												packSlotFlags[parseSpriteIndex("/7")] = new int[32];
												// The back buffer is 320 wide and 240 high and is
												// handed to ScreenBase for layout drawing.
												backdropBuffer = Image.createImage(320, 240);
												ScreenBase.setBackBuffer(backdropBuffer);
												ScreenBase.openPack("/3");
												loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 23, 0);
												drawScreen(1);
												ScreenBase.setRange(0, 0x7FFFFFFF);
												// Timer 0 runs for 2000 ms on any screen; the update
												// step waits for it before loading the rest.
												setTimer(0, 2000L, -1);
												break;
										case 2: // Update
												switch (bootStep) {
														case 0:
																if (isTimerExpired(0)) {
																		bootStep++;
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
																justLaunched = true;
																ScreenBase.initialize();

																// The language list is fixed to a single entry and
																// marked chosen, so no language selection is needed.
																languageCodes = new String[]{"en"};
																languageIds = new byte[]{0};
																ScreenBase.reloadTexts();
																setLanguage(0);

																// Layouts must be loaded before the per-layout
																// arrays are sized and before items are read for
																// positions below.
																ScreenBase.loadLayouts("/4", 93, spriteSheets, fontSheets);
																itemStates = new int[93];
																itemXs = new short[93];
																itemYs = new short[93];
																itemTouchEnabled = new boolean[93];
																savedItemStates = new int[54][93];
																layoutsLoaded = true;
																bubbleAnimators = new Animator[25];
																bubbleData = new int[325];
																bubbleOwners = new Object[25];
																bubbleFree = new boolean[25];
																bubbleForeground = new boolean[25];
																i = 0;
																while (i < 25) {
																		bubbleFree[i] = true;
																		i++;
																}
																ScreenBase.openPack("/2");
																loadSpriteAt(parseSpriteIndex("/2"), fontSheets, 0, 0);
																fontSheets[0].setPalette((short[]) ScreenBase.readObject(2));
																ScreenBase.closePack();

																initBackdropPalette(0);

																ScreenBase.openPack("/3");
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 1, 12);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 29, 0);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 13, 12);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 8, 16);
																loadSpriteAt(parseSpriteIndex("/3"), spriteSheets, 21, 12);

																// A failure loading sounds is ignored and leaves
																// repeatSoundId unchanged.
																try {
																		ScreenBase.loadSounds("/0");
																		repeatSoundId = -1;
																} catch (final Exception exception) {
																}
																ScreenBase.openPack("/7");
																prepareSound(1);
																ScreenBase.closePack();
																ScreenBase.openPack("/6");
																stageXpRewards = (short[][]) ScreenBase.readObject(10);
																levelXpThresholds = (int[]) ScreenBase.readObject(16);
																blindLevels = (short[]) ScreenBase.readObject(1);
																botNameAvatars = (short[]) ScreenBase.readObject(6);
																sec4Prices = (int[]) ScreenBase.readObject(19);
																sec6Prices = (int[]) ScreenBase.readObject(4);
																sec7Prices = (int[]) ScreenBase.readObject(5);
																sec5Prices = (int[]) ScreenBase.readObject(3);
																sec3Prices = (int[]) ScreenBase.readObject(21);
																gridEntryCards = (short[]) ScreenBase.readObject(17);
																gridEntryTextIds = (short[]) ScreenBase.readObject(18);
																((MIDlet) GloftT3MF.instance).getAppProperty("Chat-Enable");
																dataLoaded = true;
																supportUrl = ((MIDlet) GloftT3MF.instance).getAppProperty("URL-SUPPORT");
																ScreenBase.loadItem(91, 11);
																helpTextOriginX = ScreenBase.itemX;
																helpTextOriginY = ScreenBase.itemY;
																// Purchases are enabled only when the platform
																// supports them and the application property equals
																// "1".
																iapEnabled = ScreenBase.supportsPurchases() && "1".equals(((MIDlet) GloftT3MF.instance).getAppProperty("IAP-EnableIAP"));
																iapTestValue = ((MIDlet) GloftT3MF.instance).getAppProperty("IAP-Test");
																// Since | binds tighter than &&, test mode needs
																// purchases enabled and the test property equal to
																// "1" or "2".
																billingReachable = iapEnabled && "1".equals(iapTestValue) | "2".equals(iapTestValue);
																if (iapEnabled) {
																		if (!ScreenBase.isPurchaseLoaded()) {
																				advanceState(true);
																		}
																		iapEnabled = true;
																}
																if (supportUrl != null) {
																		// Every '^' in the support URL becomes '%' before
																		// the text is formatted with one of two codes chosen
																		// by isSelectionActive.
																		supportUrl = getStringFormatted(
																						supportUrl = supportUrl.replace('^', '%'), isSelectionActive() ? "T3MF" : "TH3M");
																}
																eventSettings = (short[][]) ScreenBase.readObject(isSelectionActive() ? 0 : 7);
																i = 0;
																// Pot, board card and seat positions are copied from
																// layout 9 items 42 to 46, 23 to 31 and 14 to 22
																// respectively, stored as x,y pairs at index i * 2.
																while (i < 5) {
																		ScreenBase.loadItem(9, i + 42);
																		boardCardPositions[i << 1] = ScreenBase.itemX;
																		boardCardPositions[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																i = 0;
																while (i < 9) {
																		ScreenBase.loadItem(9, i + 23);
																		betLabelPositions[i << 1] = ScreenBase.itemX;
																		betLabelPositions[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																i = 0;
																while (i < 9) {
																		ScreenBase.loadItem(9, 14 + i);
																		seatPositions[i << 1] = ScreenBase.itemX;
																		seatPositions[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																Player.strategyTable = (int[][]) ScreenBase.readObject(8);
																preflopScoreBytes = (byte[][]) ScreenBase.readObject(11);
																botBluffRanges = (byte[]) ScreenBase.readObject(15);
																botParam3Ranges = (byte[]) ScreenBase.readObject(14);
																botMinOddsRanges = (byte[]) ScreenBase.readObject(13);
																botMaxOddsRanges = (byte[]) ScreenBase.readObject(12);
																botParam2Ranges = (byte[]) ScreenBase.readObject(20);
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
																				Player.scoreTable[i][j] = (preflopScoreBytes[i][j] << 10) * 1000 / 10240;
																				++j;
																		}
																		++i;
																}
																ScreenBase.closePack();
																// The extra step 2 runs only when sound confirmation
																// is enabled; otherwise loading goes straight to
																// step 3.
																if (isSoundConfirmationEnabled()) {
																		bootStep = 2;
																		break;
																}
																bootStep = 3;
																break;
														}
														case 2:
																openDialog(9, 8, true);
																bootStep++;
																break;
														case 3:
																// Opens screen 46 through the loading screen; the
																// switch is applied at the end of this tick, so this
																// runs only once.
																openWithPalette(46, defaultLoadWeights, false);
																break;
												}
												break;
								}
								break;
						case 3:
								handleCreditsScreen(step);
								break;
						case 4:
								handleLoadingScreen(step);
								break;
						case 5:
								handleMainMenu(step);
								break;
						case 6:
								handleAchievementsScreen(step);
								break;
						case 7:
								handleStickerAlbumScreen(step);
								break;
						case 8:
								handleStatsScreen(step);
								break;
						case 10:
								handleAvatarScreen(step);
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
								handleLanguageMenu(step);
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
								handleBuyInScreen(step);
								break;
						case 27:
								handlePauseMenu(step);
								break;
						case 28:
								handleDialogScreen(step);
								break;
						case 29:
								handleCareerMapScreen(step);
								break;
						case 33:
								handleTableEntryScreen(step);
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
												if (panelText == null) {
														openScreen(5);
												} else {
														disableAllItems();
														ScreenBase.setText(26, 2, panelText);
														drawScreen(0);
														initItemState(26, 4);
														ScreenBase.setVisible(76, 7, false);
														needsLayout = true;
												}
												break;
										case 1:
												// On exit the switch is not applied yet, so
												// pendingScreen shows whether the screen is really
												// being left; the save name is kept when the screen
												// re-enters itself.
												if (pendingScreen != activeScreen) {
														panelText = null;
												}

												ScreenBase.setVisible(76, 7, true);

												ScreenBase.refresh();
												break;
										case 2:
												// A click on layout 26 returns to panelReturnScreen,
												// either through the loading screen or by a direct
												// switch that is not remembered in history.
												if (itemClicked && pressedLayout == 26) {
														resetItem(26);
														queueEffect(1);
														if (panelReturnViaLoad) {
																openScreen(panelReturnScreen);
														} else {
																queueScreen(panelReturnScreen, true, panelEnterOnReturn, false);
														}
												}
												break;
								}
								break;
						case 40:
								handleRewardScreen(step);
								break;
						case 41:
								stepPhase(step);
								break;
						case 42:
								handleSupportLinkScreen(step);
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
								handleMatchSummaryScreen(step);
								break;
						case 51:
								handleScrollText(step);
								break;
				}
				handleKeys(step);

		}

		/**
		 * Every screen opened this way passes through screen 4 first; the real target is kept in
		 * loadTargetScreen and the parameters in packWeights.
		 */
		private static void openWithPalette(final int bank, final byte[] palette, final boolean fadeFlag) {
				waitKeyAfterLoad = fadeFlag;
				packWeights = palette;
				loadTargetScreen = bank;
				queueScreen(4, true, true, true);
		}

		private static void openScreen(final int screenId) {
				openWithPalette(screenId, defaultLoadWeights, false);
		}

		private static boolean blinkPhase(final int speed) {
				// True in the second half of each period: e.g. speed 1000 at time 1600 gives 600 >
				// 500, so true.
				return ScreenBase.currentTime % speed > speed / 2;
		}

		private static void drawScore() {
				// In blink mode item 6 toggles every half second; otherwise the score is formatted
				// into item 4.
				if (awaitingLoadKey) {
						ScreenBase.setVisible(7, 6, blinkPhase(1000));
				} else {
						ScreenBase.setText(7, 4, formatWithId(2048, String.valueOf(loadProgress)));
				}
		}

	// ---- Events, resource loading, start-up steps and text wrapping ----
	/*
	 * Drives a screen that loads and frees game resources in stages, and sets up the level panel.
	 * Event 0 resets the screen's items and counters; event 2 first builds a load queue, then loads
	 * one queued item at a time within a 30 ms slice, working through packs 0 to 7 and publishing
	 * progress in loadProgress; event 1 drops the counters and closes the open pack. The queue lives in
	 * packSlotFlags as one int per pack slot, whose low 12 bits carry the queued (1), unload (2) and
	 * loaded (4) bits plus image-processing bits. packQueued and counts track queued and finished
	 * items per pack. shutDown reuses the same unload passes to free everything.
	 */

    /**
     * Dispatches on eventId: 0 prepares the screen, 2 runs one loading slice or waits for a key,
     * and 1 tears the loading state down. Event 0 must run before event 2, because it allocates
     * packQueued and counts and sets loadingPack to -1.
     */
    private static void handleLoadingScreen(int eventId) {
        if (eventId == 0) {
            // Selects each cache and gives it a size: cache 0 gets 100 and cache 1 gets 50.
            Pile.selectCache(0);
            Pile.setCacheSize(0, 100);
            Pile.selectCache(1);
            Pile.setCacheSize(1, 50);
            // Sprites from an earlier pass that are still held and listed in cachedSheetSprites are
            // re-cached and re-dispatched, so they show without waiting for the loader.
            for (int i = 0; i < 32; i++) {
                if (spriteSheets[i] != null && containsInt(i, cachedSheetSprites)) {
                    spriteSheets[i].cacheImages();
                    dispatchEvent(i, parseSpriteIndex("/3"));
                }
            }
            for (int i = 0; i < 2; i++) {
                if (fontSheets[i] != null && containsInt(i, cachedBackSprites)) {
                    fontSheets[i].cacheImages();
                    dispatchEvent(i, parseSpriteIndex("/2"));
                }
            }
            // Every dirty flag is raised so that all items are redrawn on the new screen.
            for (int i = 0; i < itemTouchEnabled.length; i++) {
                itemTouchEnabled[i] = true;
            }
            ScreenBase.setVisible(0, 1, true);
            ScreenBase.setVisible(3, 3, true);
            ScreenBase.setVisible(9, 48, true);
            ScreenBase.setEnabled(9, 48, true);
            ScreenBase.setVisible(62, 0, true);
            ScreenBase.setEnabled(62, 0, true);
            // active2 holds only while previousScreen is 1. It picks sprite 29 instead of 1 below
            // and suppresses the extra item 7 settings.
            loadingFromBoot = previousScreen == 1;
            releasePlayer();
            if (musicEnabled && !loadingFromBoot) {
                queueEffect(1);
            }
            if (tableSessionActive) {
                endSession();
            }
            awaitingLoadKey = false;
            resetItems(false);
            freeAllBubbles();
            // Fresh counters on every entry, so progress from an earlier pass never carries over.
            packQueued = new int[8];
            packLoaded = new int[8];
            loadingPack = -1;
            // OR-ed rather than assigned, so once waitKeyAfterLoad is set it stays set through later
            // entries.
            waitKeyAfterLoad = waitKeyAfterLoad | loadingFromBoot;
            ScreenBase.loadItem(7, 0);
            ScreenBase.itemSheet = loadingFromBoot ? 29 : 1;
            ScreenBase.storeItem(7, 0);
            initItemState(7, 4);
            ScreenBase.setVisible(7, 6, false);
            if (waitKeyAfterLoad && !loadingFromBoot) {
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
            if (loadTargetScreen == 34 || loadTargetScreen == 35 || loadTargetScreen == 25) {
                return;
            }
        } else {
            if (eventId == 2) {
                pendingRedraw = true;
                // Loading has already finished. Progress stays at 100 until any key press, which
                // reads string 104, fills the status bar from the loaded save, queues effect 1 and
                // switches to the screen in loadTargetScreen.
                if (awaitingLoadKey) {
                    loadProgress = 100;
                    drawScore();
                    if (ScreenBase.anyKeyPressed()) {
                        readString(104);
                        updateHud();
                        queueEffect(1);
                        queueScreen(loadTargetScreen, true, true, true);
                    }
                    return;
                }
                // Loads resources in slices of at most 30 ms per call
                long startTime = System.currentTimeMillis();
                // One pass of this loop either builds the queue or loads a single item, and it
                // repeats until the 30 ms budget is used or a pack finishes.
                do {
                    if (loadingPack == -1) {
                        // Loaded slots are first marked for unloading and stale queue bits are
                        // dropped. The queueSprite calls below then clear the unload mark on every
                        // slot still needed, so only unrequested slots are freed further down.
                        clearPendingFlags();
                        int eventVersion = loadTargetScreen;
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
                                if (billingReachable) {
                                    queueSprite("/3", 30, 12, -1);
                                }
                                queueSprite("/3", 14, 16, -1);
                                queueSprite("/3", 4, 16, -1);
                                queueSprite("/5", 0 + languageIndex, 0, -1);
                                loadLevelSprites(0);
                                loadLevelSprites(68);
                                queueSprite("/3", 9, 12, -1);
                                loadLevelSprites(59);
                                queueSprite("/7", 3, 0, -1);
                                break;
                            case 22:
                                queueSprite("/3", 9, 12, -1);
                                queueSprite("/5", 0 + languageIndex, 0, -1);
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
                                queueSprite("/5", 2 + languageIndex, 0, -1);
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
                                if (billingReachable) {
                                    queueSprite("/3", 30, 12, -1);
                                }
                                break;
                            default:
                                break;
                        }
                        // Resources queued for every value of loadTargetScreen, including the default.
                        queueSprite("/3", 2, 12, -1);
                        queueSprite("/5", 1 + languageIndex, 0, -1);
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
                        for (int index = 0; index < packSlotFlags.length; index++) {
                            String key;
                            if ((key = buildKey(index)).equals("/3")) {
                                unloadMarkedSheets();
                            } else if (key.equals("/2")) {
                                unloadMarkedBackdrops();
                            } else if (key.equals("/5")) {
                                unloadMarkedTexts();
                            } else if (key.equals("/7")) {
                                try {
                                    int idx = parseSpriteIndex("/7");
                                    for (int j = 0; j < packSlotFlags[idx].length; j++) {
                                        int f;
                                        // Sound slots still marked for unloading, or all of them
                                        // while busy2 is set, lose their loaded and unload bits
                                        // and their stream reference.
                                        if (((f = getFlags(idx, j)) & 2) != 0 || unloadAll) {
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
                    } else if (packQueued[loadingPack] != 0) {
                        runLoadStep(loadingPack);
                        packLoaded[loadingPack] = packLoaded[loadingPack] + 1;
                    }
                    // Example: with packQueued[3] == 2, two calls load two items, packLoaded[3]
                    // reaches 2, and loadingPack moves on to 4.
                    if (loadingPack == -1 || packLoaded[loadingPack] == packQueued[loadingPack]) {
                        loadingPack++;
                        // All 8 packs are done. With waitKeyAfterLoad the screen switches to the
                        // wait-for-key state; without it the next screen is queued at once.
                        if (loadingPack == 8) {
                            if (waitKeyAfterLoad) {
                                ScreenBase.setItemFlags(7, 3, 3, false);
                                ScreenBase.setVisible(7, 4, false);
                                ScreenBase.setVisible(7, 6, true);
                                awaitingLoadKey = true;
                            } else {
                                queueScreen(loadTargetScreen, true, true, true);
                            }
                        } else {
                            // A pack is opened only when it has queued items, and its counter is
                            // reset before its items load.
                            if (packQueued[loadingPack] > 0) {
                                ScreenBase.openPack("/" + loadingPack);
                            }
                            packLoaded[loadingPack] = 0;
                        }
                        // Advancing to a new pack ends the slice, so the new pack starts loading
                        // on the next call.
                        break;
                    }
                } while (System.currentTimeMillis() - startTime < 30L);
                // Progress is the weight of all finished packs plus a share of the current one.
                // For example, with packWeights {10, 20, 40}, loadingPack 2, 4 items queued and 1
                // loaded, the result is 1*40/4 + 10 + 20 = 40. Once loadingPack is 8, total is 0 and
                // all 8 weights are summed.
                int total = loadingPack < 8 ? packQueued[loadingPack] : 0;
                loadProgress = total > 0 ? (packLoaded[loadingPack] * packWeights[loadingPack]) / total : 0;
                for (int i = 0; i < loadingPack; i++) {
                    loadProgress += packWeights[i];
                }
                drawScore();
                return;
            } else if (eventId != 3 && eventId == 1) {
                // Drops the loading bookkeeping and restores item 7, so event 0 must run again
                // before the next event 2.
                packWeights = null;
                packQueued = null;
                packLoaded = null;
                resetItems(false);
                ScreenBase.setVisible(7, 4, true);
                ScreenBase.setItemFlags(7, 3, 3, true);
                ScreenBase.closePack();
            }
        }
    }

    // Slot flag bits: 1 = queued for loading, 2 = marked for unloading, 4 = loaded
    private static void queueSprite(String keyStr, int flags, int mode, int unused) {
        int intValue;
        int f;
        // The pack number is parsed from the key, such as "/3" giving 3. Slots that are already
        // queued are left alone, so repeated requests count once.
        if (((f = getFlags(intValue = Integer.parseInt(keyStr.substring(1)), flags)) & 1) == 0) {
            if ((f & 4) != 0) {
                // A slot that is already loaded only has its unload bit cleared, so it survives
                // the sweep. Only the low 12 bits are written back.
                packSlotFlags[intValue][flags] = f & (-3);
            } else {
                // A new request stores mode with the queued bit, so mode 12 becomes 13, 16 becomes
                // 17 and 0 becomes 1. It also fills the upper 16 bits with ones and counts the
                // slot toward the pack's total.
                packSlotFlags[intValue][flags] = ((mode | 1) & 4095) | (65535 << 16);
                packQueued[intValue]++;
            }
        }
    }

    /**
     * Runs before a new queue is built: loaded slots gain the unload bit, and queued but unloaded
     * slots lose their queued bit.
     */
    private static void clearPendingFlags() {
        for (int i = 0; i < packSlotFlags.length; i++) {
            for (int j = 0; j < packSlotFlags[i].length; j++) {
                if ((packSlotFlags[i][j] & 4) != 0) {
                    packSlotFlags[i][j] = packSlotFlags[i][j] | 2;
                } else if ((packSlotFlags[i][j] & 1) != 0) {
                    packSlotFlags[i][j] &= -2;
                }
            }
        }
    }

    private static int getFlags(int colId, int slot) {
        // Only the low 12 flag bits; the upper bits set by queueSprite are masked off.
        return packSlotFlags[colId][slot] & 4095;
    }

    private static int setFlags(int colId, int slot, int flags) {
        // Replaces the low 12 bits and keeps the upper 20, then returns the whole new word.
        packSlotFlags[colId][slot] = ((packSlotFlags[colId][slot] & (-4096)) | (flags & 4095)) | 0;
        return packSlotFlags[colId][slot];
    }

    // Pack keys have the form "/<index>"
    private static int parseSpriteIndex(String idStr) {
        return Integer.parseInt(idStr.substring(1));
    }

    private static String buildKey(int idx) {
        // Inverse of parseSpriteIndex: 3 gives "/3".
        return "/" + idx;
    }

    private static void markLoaded(int colId, int slot) {
        // The queued bit is cleared and the loaded bit set, so the slot is skipped by later
        // loading passes and marked for unloading by the next clearPendingFlags.
        packSlotFlags[colId][slot] &= -2;
        packSlotFlags[colId][slot] = packSlotFlags[colId][slot] | 4;
    }

    /**
     * Loads only the lowest queued slot of the pack and returns its number, or -1 when none is
     * queued. One item per call is what lets event 2 keep to its time budget.
     */
    private static int loadFirstSprite(String idStr, Pile[] sheets) {
        int intValue = parseSpriteIndex(idStr);
        for (int k = 0; k < packSlotFlags[intValue].length; k++) {
            int f;
            if (((f = getFlags(intValue, k)) & 1) != 0) {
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
        // Bit 16 affects only pack "/3": slots 3 and 16 get stageEventIndex, and slots 4, 6, 8 and
        // 14 get a colour swap. Without bit 16, every palette is initialised instead.
        if (isAllowed(dstSlot, colId, paletteExemptSlots) && ((flags & 4) != 0 || colId == parseSpriteIndex("/3"))) {
            if ((flags & 16) != 0) {
                if (colId == parseSpriteIndex("/3")) {
                    switch (dstSlot) {
                        case 3:
                        case 16:
                            sheets[dstSlot].setColor(0, stageEventIndex, -1);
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
        } else if (isBlocked(dstSlot, colId, shadedSpriteSlots, paletteExemptSlots)) {
            int paletteCount = sheets[dstSlot].paletteCount();
            for (int i = 0; i < paletteCount; i++) {
                sheets[dstSlot].shadePalette(i, 0, -1);
            }
        }
        // Images are built for allowed slots with bit 8 set and for blocked slots, and cached when
        // the slot is listed in cachedSheetSprites.
        if ((isAllowed(dstSlot, colId, paletteExemptSlots) && (flags & 8) != 0) || isBlocked(dstSlot, colId, shadedSpriteSlots, paletteExemptSlots)) {
            sheets[dstSlot].buildImages();
        }
        if (containsInt(dstSlot, cachedSheetSprites) && sheets[dstSlot] != null) {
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

    private static void unloadMarkedSheets() {
        unloadMarkedSprites(parseSpriteIndex("/3"), spriteSheets, frameAnimators);
    }

    /**
     * Despite its name, frees slots: each slot marked for unloading, or every slot while busy2 is
     * set. The loop stops at the shorter of the slot list and the array.
     */
    private static void unloadMarkedSprites(int colId, Pile[] rois, Animator[] puis) {
        for (int i = 0; i < packSlotFlags[colId].length && i < rois.length; i++) {
            int f;
            if (((f = getFlags(colId, i)) & 2) != 0 || unloadAll) {
                unloadSprite(colId, rois, i, puis, f);
            }
        }
    }

    private static void unloadMarkedTexts() {
        int intValue = parseSpriteIndex("/5");
        for (int j = 0; j < packSlotFlags[intValue].length; j++) {
            int f;
            if (((f = getFlags(intValue, j)) & 2) != 0 || unloadAll) {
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

    private static final void unloadMarkedBackdrops() {
        unloadMarkedSprites(parseSpriteIndex("/2"), fontSheets, null);
    }

    /**
     * Does nothing when idx is already current. The backdrop is reloaded on the first call, or
     * when either the old or the new entry of languageIds is 15. Two texts are then loaded:
     * for idx 3 these are 4 and 3, or 4 and 5 in extended mode.
     */
    private static void setLanguage(int idx) {
        if (languageIndex == idx) {
            return;
        }
        if (languageIndex == -1 || languageIds[languageIndex] == 15 || languageIds[idx] == 15) {
            ScreenBase.openPack("/2");
            loadSpriteFull(parseSpriteIndex("/2"), fontSheets, 0, 0, 0);
            fontSheets[0].setPalette((short[]) ScreenBase.readObject(2));
            initBackdropPalette(0);
            ScreenBase.closePack();
        }
        ScreenBase.clearTexts();
        markLoaded(parseSpriteIndex("/5"), idx + 1);
        ScreenBase.loadText("/5", idx + 1);
        if (tableSessionActive) {
            markLoaded(parseSpriteIndex("/5"), idx + 2);
            ScreenBase.loadText("/5", idx + 2);
        } else {
            markLoaded(parseSpriteIndex("/5"), idx);
            ScreenBase.loadText("/5", idx);
        }
        languageIndex = idx;
        // While justLaunched is false, the platform and status decide billingReachable and billingStarted. Platform
        // 11, or status -1 or -6, turns both off; any other result turns both on, sets flag 122
        // and marks the screen dirty.
        if (!justLaunched) {
            purchaseMenuId = ScreenBase.getPlatformId();
            if (purchaseMenuId == 11 || ScreenBase.getStatus() == -1 || ScreenBase.getStatus() == -6) {
                billingReachable = false;
                billingStarted = false;
                return;
            } else {
                billingReachable = true;
                billingStarted = true;
                setFlag(122, 0, true);
                markDirty(true, false);
                return;
            }
        }
    }

    /**
     * While startupPhase is 1, each call runs one start-up step chosen by startupStep and then advances
     * it. Step 0 does nothing, and reaching 6 bumps level, which ends the steps. After that, the
     * call loads one item of the given pack.
     */
    private static void runLoadStep(int row) {
        byte[] userRecord;
        byte[] commonRecord;
        if (startupPhase == 1) {
            if (startupStep == 1) {
                // 275 bytes is 218 + 57: the "com" record fills the front and the "usr" record
                // follows it. A missing record or a wrong length clears configOk and rebuilds the
                // save data.
                saveData = new byte[275];
                if ((commonRecord = ScreenBase.readRecord("com")) != null && commonRecord.length == 218) {
                    System.arraycopy(commonRecord, 0, saveData, 0, commonRecord.length);
                    if ((userRecord = ScreenBase.readRecordOrDefault("usr", "usr".getBytes())) != null && userRecord.length == 57) {
                        System.arraycopy(userRecord, 0, saveData, 218, userRecord.length);
                    } else {
                        configOk = false;
                        initSaveData(true);
                    }
                } else {
                    configOk = false;
                    initSaveData(true);
                }
            } else if (startupStep == 2) {
                cardStyleOrShopScroll = saveData[173];
            } else if (startupStep == 3) {
                if (!isSoundConfirmationEnabled()) {
                    // The saved options 2 and 3 (settings checkboxes, default on) are applied.
                    soundEnabled = isFlagSet(2);
                    musicEnabled = isFlagSet(3);
                }
                if (readString(210) == null) {
                    writeString(210, languageCodes[languageIndex], 2);
                }
            } else if (startupStep == 4) {
                // Without saved string 104, the current time is saved and loadTargetScreen becomes 12.
                // Otherwise loadTargetScreen becomes 46 when at least a day has passed since the saved
                // time, and 5 when it has not.
                if (readString(104) == null) {
                    setSaveTime(System.currentTimeMillis());
                    loadTargetScreen = 12;
                } else {
                    long savedTime = readLong();
                    loadTargetScreen = daysBetween(System.currentTimeMillis(), savedTime) > 0 ? 46 : 5;
                }
                GameScreen2.setup(GloftT3MF.screenWidth, GloftT3MF.screenHeight, 320);
            }
            startupStep++;
            if (startupStep == 6) {
                startupPhase++;
            }
        }
        if (row == parseSpriteIndex("/3")) {
            loadFirstSprite("/3", spriteSheets);
            return;
        }
        if (row == parseSpriteIndex("/2")) {
            // Applies the palette stored at data entry slot + 2 and dispatches the sprite again. A
            // queued slot must exist, because -1 would be used as an index.
            int firstSprite = loadFirstSprite("/2", fontSheets);
            fontSheets[firstSprite].setPalette((short[]) ScreenBase.readObject(firstSprite + 2));
            dispatchEvent(firstSprite, parseSpriteIndex("/2"));
            return;
        }
        if (row == parseSpriteIndex("/5")) {
            int intValue = parseSpriteIndex("/5");
            // Unlike sprites, every queued text of pack "/5" is loaded in this one call.
            for (int i = 0; i < packSlotFlags[intValue].length; i++) {
                if ((getFlags(intValue, i) & 1) != 0) {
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

    private static void initBackdropPalette(int layoutMode) {
        Pile pile = fontSheets[0];
        // Palette 0 is kept when slot 0 is listed in cachedBackSprites, and is then initialised in
        // every case.
        for (int i : cachedBackSprites) {
            if (0 == i) {
                pile.keepPalette(0);
            }
        }
        pile.initPalette(0, 1, 1, -1);
    }

    public static void shutDown() {
        // Shutdown path. busy2 makes the three unload passes free every slot whatever its flags,
        // and clearPendingFlags drops queued bits first so no pending load survives.
        destroyed = true;
        clearRoundState();
        if (tableSessionActive) {
            endSession();
        }
        markDirty(true, true);
        flushSaveData();
        unloadAll = true;
        clearPendingFlags();
        unloadMarkedSheets();
        unloadMarkedBackdrops();
        unloadMarkedTexts();
        ScreenBase.closeAll();
    }

    private static void reopenKeyboardPanel() {
        // Rebuilds the panel with the values stored by the last openKeyboardPanel call.
        openKeyboardPanel(keyboardTitle, editTargetGroup, editTargetItem, editMinLength, editMaxLength);
    }

    private static void openKeyboardPanel(String title, int group, int item, int speedCtl, int condition) {
        backupItemStates();
        resetItems(false);
        editMinLength = speedCtl;
        editMaxLength = condition;
        keyboardTitle = title;
        editTargetGroup = group;
        editTargetItem = item;
        maskRevealTimer = 1000;
        // While an error is shown, the previous editedText is kept. The flag is cleared at the end,
        // so this holds for one call only. A missing text or a -1 index gives an empty string.
        if (!entryTooShort) {
            editedText = editTargetGroup != -1 && editTargetItem != -1 ? ScreenBase.getItemText(group, item) : "";
            if (editedText == null) {
                editedText = "";
            }
        }
        setTextShown(false);
        initItemState(56, 4);
        // The panel always reopens on hint page 0.
        keyboardRow = 0;
        ScreenBase.setText(56, 68, keyboardTitle);
        ScreenBase.setText(56, 69, editedText);
        ScreenBase.setVisible(56, 70, true);
        ScreenBase.setVisible(56, 78, true);
        backspaceRepeating = false;
        refreshText();
        entryTooShort = false;
    }

    /**
     * Drops leading characters until the remaining tail measures narrower than 90% of num1. For
     * example, num1 200 gives a limit of 180 (200 - 20). Returns "" when str is null or no tail
     * fits.
     */
    private static String trimToWidth(String text, int width, Pile p) {
        for (int start = 0; text != null && start < text.length(); start++) {
            String tail = text.substring(start, text.length());
            p.measure(tail);
            if (Pile.textWidth < width - (width / 10)) {
                return tail;
            }
        }
        return "";
    }

    private static void setTextShown(boolean flag) {
        shiftLocked = flag;
        // Frame 10 marks the text as shown and frame 9 as hidden.
        int i = flag ? 10 : 9;
        ScreenBase.setFrame(56, 78, i);
    }

    private static void refreshText() {
        // Line i of the current hint page goes to item 36 + i of panel 56.
        for (int i = 0; i < keyLayouts[keyboardRow].length; i++) {
            ScreenBase.setText(56, i + 36, keyLayouts[keyboardRow][i]);
        }
    }

	// ---- Frame phases, keys, clipping, debug menu and the loader ----
	/*
	 * Runs the per-frame phases of a card-game screen, with all state held in static fields that every
	 * handler shares. In handlePhase, phase 2 advances up to 25 sprite animations by the frame delta.
	 * When a card animation ends, it starts the next one and advances counters on a Player or on the
	 * table card array. Phase 3 paints layers according to paintLayerFlags and the selected screen.
	 * handleKeys turns menu-bar presses and an on-screen keyboard into queued effects, screen changes
	 * and edits of editedText. A clip stack saves and restores the graphics clip, and handleDebugMenu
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
            int delta = frameDelta;
            if (bubbleAnimators != null) {
                for (int i = 0; i < 25; i++) {
                    int slot = i;
                    int base = i * 13;
                    // A slot runs only if it is unfinished, has a layer, and belongs to the
                    // current screen or to every screen (-1).
                    if (!bubbleFree[slot] && bubbleAnimators[slot] != null
                            && (activeScreen == bubbleData[base + 11] || bubbleData[base + 11] == -1)) {
                        int duration;
                        if ((duration = bubbleData[base + 6]) != -1) {
                            int remaining = bubbleData[base + 5];
                            bubbleAnimators[slot].update(delta);
                            // The position is computed from the remaining time before the delta is
                            // subtracted, so the first frame uses the full remaining time.
                            bubbleData[base + 7] = interpolate(bubbleData[base + 2], bubbleData[base], remaining, duration);
                            bubbleData[base + 8] = interpolate(bubbleData[base + 3], bubbleData[base + 1], remaining, duration);
                            bubbleData[base + 5] -= delta;
                            // Once the countdown passes zero the slot is marked done and snapped
                            // to its end point. For example, remaining 10 with delta 16 gives -6,
                            // and the position becomes offsets 2,3 exactly.
                            if (bubbleData[base + 5] < 0) {
                                bubbleFree[slot] = true;
                                bubbleData[base + 7] = bubbleData[base + 2];
                                bubbleData[base + 8] = bubbleData[base + 3];
                            }
                        } else {
                            bubbleAnimators[slot].update(delta);
                            // Slots without a duration finish when their sprite animation reports
                            // finished, not on a timer.
                            bubbleFree[slot] = bubbleAnimators[slot].isFinished();
                        }
                        if (bubbleFree[slot]) {
                            int finOff;
                            int ausIndex;
                            int lvl;
                            // Completion hooks fire only for spriteSheets[2] animations. The frame
                            // stored at offset 9, relative to cardStyleOffset, selects the follow-up.
                            if (bubbleOwners[slot] != null && bubbleOwners[slot] instanceof Player) {
                                Pile pile = bubbleAnimators[slot].getSprite();
                                finOff = bubbleData[slot * 13 + 9];
                                Player p = (Player) bubbleOwners[slot];
                                if (pile == spriteSheets[2]) {
                                    int px = bubbleData[slot * 13 + 2];
                                    int py = bubbleData[slot * 13 + 3];
                                    // Frame 0 is a deal finishing: a bubble is spawned at the same
                                    // spot and, for the local player, the next hole card's face.
                                    // Frames 10, 15, 20 and 25 are those face animations, and
                                    // their ending counts a shown card.
                                    switch (finOff - cardStyleOffset) {
                                        case 0: {
                                            addBubbleFor(px, py, spriteSheets[12], 0, p, activeScreen,
                                                    activeScreen);
                                            if (p.isLocal) {
                                                // Loads the layout of item 11+actionCount in group 8
                                                // into ScreenBase.itemX/itemY, which offset the face
                                                // animation below.
                                                ScreenBase.loadItem(8, 11 + p.actionCount);
                                                byte card = p.holeCards[p.actionCount];
                                                int suit = getCardSuit(card);
                                                int rank = getCardRank(card);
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
                                                        spriteSheets[2], cardIdx + cardStyleOffset, p, activeScreen,
                                                        activeScreen);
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
                            } else if (bubbleOwners[slot] != null && bubbleOwners[slot] == bestHandCards) {
                                Pile trellPImg = bubbleAnimators[slot].getSprite();
                                finOff = bubbleData[slot * 13 + 9];
                                if (trellPImg == spriteSheets[2]) {
                                    ausIndex = bubbleData[slot * 13 + 2];
                                    lvl = bubbleData[slot * 13 + 3];
                                    switch (finOff - cardStyleOffset) {
                                        // Reads bestHandCards at boardCardsShown, which is only
                                        // advanced by the face animation below. The face shown
                                        // therefore belongs to the card not yet counted.
                                        case 5: {
                                            byte card = bestHandCards[boardCardsShown];
                                            int suit = getCardSuit(card);
                                            int rank = getCardRank(card);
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
                                            addBubbleFor(ausIndex, lvl, spriteSheets[2], cardIdx + cardStyleOffset,
                                                    bestHandCards, activeScreen, activeScreen);
                                            // An extra effect is queued only for the first table
                                            // card (effect 10) and for the fourth and fifth (a
                                            // random byte from dealSounds). continue moves on
                                            // to the next slot.
                                            switch (boardCardsShown) {
                                                case 0:
                                                    queueEffect(10);
                                                    continue;
                                                case 3:
                                                case 4:
                                                    queueEffect(pickRandomByte(dealSounds));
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
                                            boardCardsShown++;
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
            if ((paintLayerFlags & 0x10) != 0) {
                ScreenBase.setColor(0);
                ScreenBase.fillRect(0, 0, 320, 240);
            }
            // backdropBuffer is drawn only when a repaint is pending. The bit alone is not enough.
            if ((paintLayerFlags & 8) != 0 && pendingRedraw) {
                ScreenBase.drawBackground(ScreenBase.graphics, backdropBuffer);
            }
            if ((paintLayerFlags & 4) != 0) {
                ScreenBase.drawBackground(ScreenBase.graphics, null);
            }
            if (ScreenBase.needsRepaint() && pendingRedraw) {
                paintItems(ScreenBase.graphics, false, false);
            }
            // Screens outside this list repaint items whenever pendingRedraw is set and leave the
            // flag as it is.
            if (activeScreen != 5 && activeScreen != 27 && activeScreen != 46 && activeScreen != 20
                    && activeScreen != 30 && activeScreen != 13 && activeScreen != 32 && activeScreen != 31
                    && activeScreen != 41 && activeScreen != 43 && activeScreen != 7 && activeScreen != 18
                    && activeScreen != 6 && activeScreen != 51) {
                if (pendingRedraw) {
                    paintItems(ScreenBase.graphics, false, true);
                }
            } else {
                // For listed screens, a false flag stays false when hubPanelGroup is 1 or 16 or the
                // screen is in this second list; otherwise it becomes true. For example, screen 7
                // with hubPanelGroup 0 sets the flag every frame, while screen 5 waits for it to be
                // set elsewhere.
                if (!pendingRedraw && (hubPanelGroup == 1 || hubPanelGroup == 16 || activeScreen == 27
                        || activeScreen == 5 || activeScreen == 46 || activeScreen == 30
                        || activeScreen == 13 || activeScreen == 32 || activeScreen == 31
                        || activeScreen == 41 || activeScreen == 14 || activeScreen == 6
                        || activeScreen == 20 || activeScreen == 51 || activeScreen == 21)) {
                    pendingRedraw = false;
                } else {
                    pendingRedraw = true;
                }
                if (pendingRedraw) {
                    paintItems(ScreenBase.graphics, false, true);
                    // Screen 27 keeps the flag set and repaints every frame. The other listed
                    // screens paint once and clear it.
                    if (activeScreen != 34 && activeScreen != 27) {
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
            if (pressedLayout == 76) {
                // Menu-bar item 15 shows frame 35 only while special mode holds the cursor on item
                // 2, and frame 34 otherwise.
                ScreenBase.setFrame(76, 15, itemHeld && pressedItem == 2 ? 35 : 34);
                // Clicks on the menu bar are ignored on screen 28, and on screen 46 while
                // pendingScreen is set.
                if (itemClicked && (activeScreen != 28 && (activeScreen != 46 || pendingScreen == -1))) {
                    switch (pressedItem) {
                        case 2:
                            ScreenBase.setFrame(76, 15, 34);
                            // Effect 1 is queued only if no action has completed. The screen
                            // change itself always happens.
                            if (!wheelReplayQueued) {
                                queueEffect(1);
                            }
                            queueScreen(8, true, true, dispatchAction());
                            break;
                        case 7:
                            if (activeScreen != 41) {
                                if (!wheelReplayQueued) {
                                    queueEffect(1);
                                }
                                cardStyleOrShopScroll = 7;
                                queueScreen(41, true, true, dispatchAction());
                            }
                            break;
                        case 8:
                            if (activeScreen != 43) {
                                if (!wheelReplayQueued) {
                                    queueEffect(1);
                                }
                                queueScreen(43, true, true, dispatchAction());
                            }
                            break;
                        case 9:
                            // During a session, item 9 saves the item states and opens screen 27
                            // with a different effect and a false second argument. Outside a
                            // session it opens screen 20.
                            if (tableSessionActive) {
                                queueEffect(24);
                                backupItemStates();
                                queueScreen(27, false, true, dispatchAction());
                            } else {
                                if (!wheelReplayQueued) {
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
                if (pressedLayout == 56) {
                    if (itemClicked) {
                        // Effect 0 is queued for key 77, and 20 for every other key except 2 and
                        // 74, which queue their own effects or none.
                        if (pressedItem != 2 && pressedItem != 74 && pressedItem != 74) {
                            queueEffect(pressedItem == 77 ? 0 : 20);
                        }
                        switch (pressedItem) {
                            case 2:
                                break;
                            case 70:
                                if (keyboardRow == 1) {
                                    setTextShown(!shiftLocked);
                                }
                                // Trace: row 0 becomes 1; row 1 stays 1 if shift is now locked and
                                // becomes 0 if not; row 2 becomes 0. On row 1 the press first
                                // calls setTextShown with the inverse of shiftLocked.
                                keyboardRow = keyboardRow == 0 ? 1 : keyboardRow == 1 && shiftLocked ? 1 : 0;
                                refreshText();
                                break;
                            case 71:
                                // Key 71 toggles row 2 on and off. While row 2 is active, shift is
                                // released and keys 70 and 78 are disabled.
                                keyboardRow = keyboardRow == 2 ? 0 : 2;
                                if (keyboardRow == 2) {
                                    setTextShown(false);
                                }
                                ScreenBase.setEnabled(56, 70, keyboardRow != 2);
                                ScreenBase.setEnabled(56, 78, keyboardRow != 2);
                                refreshText();
                                break;
                            case 72:
                                backspaceRepeating = false;
                                break;
                            case 77://del
                            case 74: {//enter
                                boolean isEnter = pressedItem == 74;
                                if (isEnter) {
                                    // A too-short entry shows a message only for fields (17, 41)
                                    // and (61, 12). It then sets entryTooShort and breaks before
                                    // restoreItemStates, so the keyboard stays open.
                                    if (editMinLength != -1 && editedText.trim().length() < editMinLength) {
                                        if (editTargetGroup == 17) {
                                            switch (editTargetItem) {
                                                case 41:
                                                    queueEffect(25);
                                                    showMessageWithFlags(ScreenBase.getString(2557), 0, true, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (editTargetGroup == 61) {
                                            switch (editTargetItem) {
                                                case 12:
                                                    queueEffect(25);
                                                    showMessageWithFlags(ScreenBase.getString(2557), 0, true, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        entryTooShort = true;
                                        break;
                                    }
                                    if (editTargetGroup != -1 && editTargetItem != -1) {
                                        // The typed text is written to the target item only when
                                        // both target ids are set.
                                        ScreenBase.setText(editTargetGroup, editTargetItem, editedText);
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
                                switch (activeScreen) {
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
                                                applyProfileToHuman();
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
                                // Any other key appends its character, indexed by pressedItem -
                                // 4, so key 4 maps to column 0. Typing below the limit resets
                                // maskRevealTimer to -1.
                                if (editedText.length() < editMaxLength) {
                                    maskRevealTimer = -1;
                                }
                                editedText += keyLayouts[keyboardRow][pressedItem - 4];
                                // Text longer than editMaxLength is cut back. For example, with
                                // editMaxLength 8 a ninth character is appended and then removed, so
                                // the text stays at 8.
                                if (editMaxLength != -1 && editedText.length() >= editMaxLength) {
                                    editedText = editedText.substring(0, editMaxLength);
                                }
                                // Without a shift lock, shift applies to one character: row 1
                                // drops back to row 0 after each key.
                                if (!shiftLocked) {
                                    keyboardRow = (keyboardRow == 1) ? 0 : keyboardRow;
                                }
                                refreshText();
                                break;
                        }
                    } else if (pointerDownOnItem && pressedItem == 72) {
                        // held backspace: delete repeatedly after an initial delay
                        maskRevealTimer = 1000;
                        // The first held frame sets the timer to 40 and deletes at once. The timer
                        // then drops to -400, giving a pause before repeats. For example, with
                        // delta 50 the second deletion comes nine frames later, and after that the
                        // timer restarts at 0 and deletes on every frame where the delta is at
                        // least 40.
                        if (!backspaceRepeating) {
                            backspaceRepeatTimer = 40;
                        } else {
                            backspaceRepeatTimer += frameDelta;
                        }
                        if (editedText.length() > 0 && backspaceRepeatTimer >= 40) {
                            editedText = editedText.substring(0, editedText.length() - 1);
                            backspaceRepeatTimer = backspaceRepeating ? 0 : -400;
                            backspaceRepeating = true;
                        }
                    }
                }
                String showText;
                // Field (60, 8) is shown through maskText with '*'. The last argument stays true
                // until maskRevealTimer has counted up to 1000 after a keystroke.
                if (editTargetGroup == 60 && editTargetItem == 8) {
                    if (maskRevealTimer < 1000) {
                        maskRevealTimer += frameDelta;
                    }
                    showText = maskText(editedText, '*', maskRevealTimer < 1000);
                } else {
                    // The width comes from item 79 but the font from item 69's layout, because
                    // ScreenBase.loadItem overwrites the shared itemWidth and itemSheet.
                    ScreenBase.loadItem(56, 79);
                    int width = ScreenBase.itemWidth;
                    ScreenBase.loadItem(56, 69);
                    showText = trimToWidth(editedText, width, fontSheets[ScreenBase.itemSheet]);
                }
                // A full field gets no cursor. Otherwise an underscore is appended on alternating
                // blinkPhase(500) periods.
                if (editMaxLength != -1 && editedText.length() >= editMaxLength) {
                    ScreenBase.setText(56, 69, showText);
                } else {
                    ScreenBase.setText(56, 69, showText + (blinkPhase(500) ? "_" : ""));
                }
            }
            // A pause request during a session opens screen 27, as menu item 9 does, unless the
            // menu bar is disabled or pendingScreen is 39.
            if (ScreenBase.pauseRequested && tableSessionActive && isItemEnabled(76) && pendingScreen != 39) {
                backupItemStates();
                queueScreen(27, false, true, dispatchAction());
                return;
            }
        } else if (phase == 3) {
            if (pendingRedraw) {
                drawBubbles(false);
                paintItems(ScreenBase.graphics, true, false);
            }
            if (overlayElementId != -1) {
                ScreenBase.drawElement(ScreenBase.graphics, 92, 0, 0);
            }
            drawBubbles(true);
            // In keypad mode, the character under the cursor for keys 4 to 34 is copied into item
            // 55 and drawn at that key's position. A space is not drawn.
            if (pressedLayout == 56 && pointerDownOnItem) {
                if (pressedItem >= 4 && pressedItem <= 34) {
                    if (isItemEnabled(56)) {
                        ScreenBase.setText(55, 1, keyLayouts[keyboardRow][pressedItem - 4]);
                        ScreenBase.loadItem(56, pressedItem);
                        if (!keyLayouts[keyboardRow][pressedItem - 4].equals(" ")) {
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
        clipXs[clipDepth] = ScreenBase.getClipX();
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
        ScreenBase.setClip(ScreenBase.graphics, clipXs[clipDepth], clipYs[clipDepth], clipWs[clipDepth],
                clipHs[clipDepth]);
    }

    private static boolean isSoundConfirmationEnabled() {
        // True only when the application property is exactly "1". Calling equals on the literal
        // also gives false when the property is absent (null).
        return "1".equals(((MIDlet) GloftT3MF.instance).getAppProperty("EnableSoundConfirmation"));
    }

    private static void appendDigit(int digit) {
        // The old code is reduced modulo secretCodeModulus before the digit is shifted in. For example,
        // modulus 1000, code 1234 and digit 5 give 234 * 10 + 5 = 2345.
        secretCodeDigits = (secretCodeDigits %= secretCodeModulus) * 10 + digit;
    }

    private static void buildCornerRects() {
        // Rectangles are x, y, width, height on a 320x240 screen. Index 2 is top-left, 3
        // top-right, 0 bottom-left and 1 bottom-right. The bottom rows start at 240 - 2*margin, so
        // a margin of 20 gives y = 200.
        buttonRects = new int[4][4];
        buttonRects[2] = new int[]{0, cornerButtonSize, cornerButtonSize, cornerButtonSize};
        buttonRects[0] = new int[]{0, 240 - (cornerButtonSize << 1), cornerButtonSize, cornerButtonSize};
        buttonRects[3] = new int[]{320 - cornerButtonSize, cornerButtonSize, cornerButtonSize, cornerButtonSize};
        buttonRects[1] = new int[]{320 - cornerButtonSize, 240 - (cornerButtonSize << 1), cornerButtonSize, cornerButtonSize};
    }

    /**
     * Phase 0 opens menu 33, phase 1 releases secretKeySequences, and phase 2 acts on the chosen entry.
     * Phase 3 does nothing.
     */
    private static void handleDebugMenu(int phase) {
        switch (phase) {
            case 0:
                initItemState(33, 4);
                return;
            case 1:
                secretKeySequences = null;
                break;
            case 2:
                switch (getPressedValue(33)) {
                    case 2:
                        resetProgress(true, true);
                        return;
                    case 3:
                        // Entries 3 and 4 change cheatHandMode only during a session. Outside a
                        // session they fall through to the end without effect.
                        if (tableSessionActive) {
                            cheatHandMode = 1;
                            return;
                        }
                        break;
                    case 4:
                        if (tableSessionActive) {
                            cheatHandMode = 2;
                            return;
                        }
                        break;
                    case 5:
                        revealAllCards = true;
                        return;
                    case 6:
                        // Changes every item state that is 0 to 1 across the 4x4 grid. States that
                        // are already non-zero keep their value.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 4; col++) {
                                if (getCareerProgress(row, col) == 0) {
                                    setCareerProgress(row, col, 1);
                                }
                            }
                        }
                        return;
                    case 7:
                        addScore(50000, true);
                        return;
                    case 14:
                        fpsVisible = !fpsVisible;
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
                // With enteredViaItem11 set, the sprite scan below is skipped and only the loading screen
                // is started.
                if (enteredViaItem11) {
                    LoadingScreen.start();
                    return;
                }
                // keep the arrays in use before resources are prepared
                Pile[] sheets = spriteSheets;
                Animator[] layerList = frameAnimators;
                prepareResources();
                for (int group = 0; group < packSlotFlags.length; group++) {
                    String path;
                    // Only groups with path "/3" load sprites; "/5" groups are skipped outright.
                    // Items 1 and 13 never load, other items need flag bit 2 unless unloadAll is
                    // set, and items past the sheet array length are never reached.
                    if (!(path = buildKey(group)).equals("/5")) {
                        for (int item = 0; item < packSlotFlags[group].length && item < sheets.length; item++) {
                            int flags;
                            if (path.equals("/3") && item != 13 && item != 1
                                    && (((flags = getFlags(group, item)) & 2) != 0 || unloadAll)) {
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
                    // stageUnlockNotice is one-shot: it is cleared before screen 3 is queued, so the
                    // next load goes to screen 5.
                    if (stageUnlockNotice) {
                        stageUnlockNotice = false;
                        queueScreen(3, true, true, true);
                        return;
                    }
                    // hubPanelGroup is reset before entering screen 5, because the phase 3 paint test
                    // in handlePhase reads it.
                    hubPanelGroup = -1;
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
	 * 34. endSession undoes a session and drops player, chat and log references. openDialog fills one
	 * dialog form chosen by type, records parallel button element and action arrays, remembers the
	 * screen to return to and queues screen 28; setDialogMessage is the shared builder for plain message dialogs
	 * on form 50.
	 */

    /**
     * Only stages 0 and 2 do work; any other value returns with no change. Stage 2 needs
     * eventGame, gameMode, difficulty and the range arrays already filled, and needs
     * botProfileValues to hold six slots for each seat it writes.
     */
    private static void initStage(int stage) {
        switch (stage) {
            case 0:
                // Assets and input are cleared before frames are reapplied, so the view restarts
                // from the current careerStage.
                freeAllBubbles();
                resetInput();
                ScreenBase.setFrame(76, 9, 26);
                ScreenBase.setFrame(9, 2, careerStage);
                ScreenBase.setFrame(9, 0, careerStage);
                ScreenBase.setFrame(11, 0, 7);
                ScreenBase.setFrame(14, 0, 9);
                ScreenBase.setVisible(62, 0, true);
                ScreenBase.setEnabled(62, 0, true);
                repeatStartDelayed = false;
                resetItems(true);
                return;
            case 2:
                {
                    // Chat keeps a fixed buffer of three lines and senders; endSession nulls both
                    // again.
                    tableSessionActive = true;
                    chatNextSlot = 0;
                    chatLineCount = 0;
                    chatLines = new String[3];
                    chatSenders = new Player[3];
                    chatText = "";
                    chatActive = true;
                    ScreenBase.setEnabled(13, 0, true);
                    clearBoard();
                    clearMessages();
                    ScreenBase.resetRandom();
                    playerCount = 0;
                    eliminatedCount = 0;
                    aiThinkDelay = 0;
                    // -1 stands until a first action is recorded.
                    finishPlace = -1;
                    resetRound();
                    cellPopupReady = true;
                    repeatStartDelayed = false;
                    stageUnlockNotice = false;
                    // In a custom game, settings come from getTableField columns and tableSeatCount is
                    // fixed at 9. blindRaiseSpeed stays -1 unless the mode picks one.
                    if (eventGame) {
                        smallBlind = getTableField(3);
                        entryCost = getTableField(2);
                        tableStartChips = getTableField(4);
                        placePrizes = getTableExtraFields();
                        tableSeatCount = 9;
                        blindRaiseSpeed = -1;
                        switch (gameMode) {
                            case 0:
                                blindRaiseSpeed = getTableField(5);
                                break;
                            case 1:
                                reseatRoundsLeft = getTableField(6);
                                blindRaiseSpeed = getTableField(5);
                                break;
                            case 3:
                                chipsPerCredit = getTableField(6);
                                blindRaiseSpeed = getTableField(5);
                                break;
                            // Modes 2 and 4 leave blindRaiseSpeed at -1, so the ante assignment below is
                            // skipped and ante keeps its earlier value.
                            default:
                                break;
                        }
                    } else {
                        careerStage = 4;
                        stageEventIndex = gameMode == 2 ? 0 : 1;
                        // Only smallBlind is picked here; tableSeatCount, potIndex and tableStartChips keep
                        // whatever values they already held.
                        smallBlind = getTableField(3);
                        stageEventIndex = 0;
                        careerStage = 0;
                    }
                    int tableId;
                    if (eventGame) {
                        // Example: style 1, variant 2 gives 28 + 4 + 2 = 34. In the other branch,
                        // mode 2 with difficulty 1 gives 23, and any other mode with difficulty 1
                        // gives 26.
                        tableId = 28 + (careerStage << 2) + stageEventIndex;
                    } else {
                        tableId = (gameMode == 2 ? 22 : 25) + hubNextScreen;
                    }
                    // The pack must be opened first so that readEntry reads from "/6".
                    ScreenBase.openPack("/6");
                    tripleRanks = ScreenBase.readEntry(tableId);
                    // One seat is kept for the local player. freeSeats counts down as seats fill,
                    // so each random pick stays within the seats still open.
                    int opponentCount = tableSeatCount - 1;
                    int tier = 1;
                    int placed = 0;
                    int freeSeats = tableSeatCount - 1;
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
                                // 2 draws between botMinOddsRanges[4] and botMinOddsRanges[5].
                                botProfileValues[base] = ScreenBase.random(botMinOddsRanges[profile << 1], botMinOddsRanges[(profile << 1) + 1]);
                                botProfileValues[base + 1] = ScreenBase.random(botMaxOddsRanges[style << 1], botMaxOddsRanges[(style << 1) + 1]);
                                botProfileValues[base + 2] = ScreenBase.random(botParam2Ranges[profile << 1], botParam2Ranges[(profile << 1) + 1]);
                                botProfileValues[base + 3] = ScreenBase.random(botParam3Ranges[style << 1], botParam3Ranges[(style << 1) + 1]);
                                // combo is profile * 4 + style: profile 1 with style 2 gives 6,
                                // which reads botBluffRanges[12] and botBluffRanges[13]. Distinct pairs
                                // only get distinct rows while style stays below 4.
                                int combo = (profile << 2) + style;
                                botProfileValues[base + 4] = ScreenBase.random(table[offset + 4], table[offset + 5] + 1);
                                botProfileValues[base + 5] = ScreenBase.random(botBluffRanges[combo << 1], botBluffRanges[(combo << 1) + 1]);
                                placed++;
                                freeSeats--;
                            }
                            // After one matching row, the row scan ends and the outer loop moves
                            // to the next tier.
                            break;
                        }
                        tier++;
                    }
                    blindRaiseIntervals = (int[]) ScreenBase.readObject(2);
                    boardCardObjects = new Card[5];
                    if (blindRaiseSpeed != -1) {
                        handsToBlindRaise = blindRaiseIntervals[blindRaiseSpeed];
                    }
                    players = new Player[9];
                    eliminatedPlayers = new Player[9];
                    eliminatedNames = new String[27];
                    eliminatedNameCount = 0;
                    potAmounts = new int[players.length - 1];
                    switch (gameMode) {
                        case 4:
                            break;
                        default:
                            if (tableSeatCount > 2) {
                                for (int index = 0; index < tableSeatCount; index++) {
                                    // Seats are spread over nine positions by index * 9 /
                                    // tableSeatCount; with 4 seats that gives positions 0, 2, 4 and 6.
                                    // The first player gets -1 as its second argument.
                                    insertPlayer(new Player(index * 9 / tableSeatCount, index - 1));
                                }
                                updateSeatMarkers();
                                break;
                            }
                            // With two seats, the players sit at positions 0 and 5.
                            insertPlayer(new Player(0, -1));
                            insertPlayer(new Player(5, 0));
                            break;
                    }
                    for (int index = 0; index < playerCount; index++) {
                        Player player = players[index];
                        player.setChips(tableStartChips);
                        player.resetHand();
                    }
                    // Runs again after chips are set; this call is also the only arrange step for
                    // the two-seat path, which skipped the earlier one.
                    updateSeatMarkers();
                    // The dealer is drawn from the playerCount players added above.
                    dealer = players[ScreenBase.random(0, playerCount)];
                    // Heads-up: the dealer also posts the small blind
                    smallBlindPlayer = playerCount == 2 ? dealer : nextPlayerAfter(dealer, 1);
                    // The big blind is the next player after the small blind; heads-up, that is
                    // the player who is not the dealer.
                    bigBlindPlayer = nextPlayerAfter(smallBlindPlayer, 1);
                    nextGameState = 0;
                    // Copies round 0 into gameState before the table screen is queued.
                    applyNextState();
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
     * Tears down a session. In gameMode 2 the local player's chips are first passed to addScore,
     * so localPlayer must still be set when this runs. Each player's hand, label, avatar and
     * bubble are nulled before its slot is cleared, and then the arrays themselves are dropped.
     */
    private static void endSession() {
        ScreenBase.setFrame(76, 9, 17);
        if (gameMode == 2) {
            addScore(localPlayer.chips, true);
        }
        chatNextSlot = 0;
        chatLineCount = 0;
        chatText = "";
        chatLines = null;
        chatSenders = null;
        chatActive = false;
        Player.animator = null;
        tableSessionActive = false;
        cardRewardActive = false;
        playerCount = 0;
        eliminatedCount = 0;
        eliminatedNameCount = 0;
        // Guarded because players is null before any session has started and after an earlier
        // teardown.
        final Player[] nodes = players;
        if (nodes != null) {
            for (int i = 0; i < nodes.length; ++i) {
                if (nodes[i] != null) {
                    nodes[i] = null;
                }
            }
        }
        eliminatedNames = null;
        players = null;
        eliminatedPlayers = null;
        potAmounts = null;
    }

    /**
     * Ends with gameState equal to round either way; the check only skips a write when the two
     * already match.
     */
    private static void applyNextState() {
        if (gameState != nextGameState) {
            gameState = nextGameState;
        }
    }

    /**
     * Stores type and param, clears the dialog, then fills a form according to type. Types without
     * a branch, such as 18 and 19, leave dialogButtonItems and dialogButtonActions as the last dialog set
     * them. After the switch, the current screen is saved as purchaseEntryIndex unless a dialog screen
     * is already up, so a nested dialog still returns to the screen beneath it.
     */
    private static void openDialog(int type, int param, boolean animate) {
        dialogType = type;
        dialogBackdropId = param;
        clearDialog();
        switch (type) {
            case 0: {
                // The second button only gets an action when this dialog opens over dialog screen
                // 28.
                setDialogMessage(-1, 2091, null, new int[] { 2, 3 }, new int[] { 0, (activeScreen == 28) ? 1 : -1 });
                break;
            }
            case 1: {
                dialogLayout = 57;
                int namedSlot;
                // Moves forward from ScreenBase.selected to the first non-null slot name; one must exist
                // at or after that index.
                for (namedSlot = ScreenBase.selected; packCaptions[namedSlot] == null; ++namedSlot) {}
                ScreenBase.setTextId(dialogLayout, 1, 2065);
                // Slot 0 uses message 2071; every later slot uses 2070.
                ScreenBase.setText(dialogLayout, 5, formatWithId((namedSlot == 0) ? 2071 : 2070, packCaptions[namedSlot]));
                ScreenBase.setStyle(dialogLayout, 6, 30);
                ScreenBase.setFrame(dialogLayout, 6, namedSlot + 1);
                dialogButtonItems = new int[] { 3, 4 };
                dialogButtonActions = new int[] { 2, 3 };
                break;
            }
            case 2: {
                billingStarted = true;
                dialogLayout = 52;
                ScreenBase.setTextId(52, 4, (purchaseState == 9) ? 2622 : 2540);
                ScreenBase.setTextId(dialogLayout, 5, 2677);
                ScreenBase.setStyle(dialogLayout, 2, 30);
                ScreenBase.setStyle(dialogLayout, 4, 0);
                ScreenBase.setStyle(dialogLayout, 6, 0);
                ScreenBase.setVisible(dialogLayout, 6, true);
                ScreenBase.setVisible(dialogLayout, 3, false);
                ScreenBase.setFrame(dialogLayout, 3, 125);
                // Element 2 scrolls with step 8 and direction 0. The other scrolling forms use
                // step 30 and direction -1.
                ScreenBase.markScrollable(dialogLayout, 2);
                ScreenBase.scrollStep = 8;
                ScreenBase.scrollDirection = 0;
                ScreenBase.updateScroll(dialogLayout, 2);
                dialogButtonItems = new int[] { 3 };
                dialogButtonActions = new int[] { 5 };
                break;
            }
            case 3: {
                dialogLayout = 58;
                // n3 is 1 when the first free slot index is 2 or less, which includes -1.
                // findFirstFreeSlot is called three times and must return the same value each
                // time.
                final int earlyFreeSlot = (findFirstFreeSlot() <= 2) ? 1 : 0;
                // No free slot selects 2673; otherwise a first free index of 2 or less selects
                // 2674, and a higher one selects 2675.
                final String formatWithStringId = formatWithIdText(2110, (findFirstFreeSlot() < 0) ? 2673 : ((earlyFreeSlot == 1) ? 2674 : 2675));
                codeDigitCount = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setTextId(dialogLayout, 2, 2679);
                ScreenBase.setText(dialogLayout, 3, "");
                // dirty swaps in message 2107 for one showing and is then cleared below.
                ScreenBase.setText(dialogLayout, 9, (!purchasePending) ? formatWithStringId : ScreenBase.getString(2107));
                ScreenBase.setTextId(dialogLayout, 7, 2108);
                ScreenBase.setTextId(dialogLayout, 8, 2109);
                ScreenBase.setFrame(58, 10, 26);
                dialogButtonItems = new int[] { 11, 5, 6 };
                dialogButtonActions = new int[] { -1, 20, 6 };
                purchasePending = false;
                break;
            }
            case 4: {
                dialogLayout = 52;
                final boolean hasFreeSlot = codeDigitCount == 2608;
                ScreenBase.setTextId(dialogLayout, 5, 2440);
                // When codeDigitCount is 2608, a tier name is shown (2570 + purchaseMenuId); otherwise
                // packCheckMarks[purchaseMenuId - 1] is shown, so purchaseMenuId is 1-based there.
                ScreenBase.setText(dialogLayout, 4, formatWithId(2066, hasFreeSlot ? ScreenBase.getString(2570 + purchaseMenuId) : formatNumber(packCheckMarks[purchaseMenuId - 1], true)));
                ScreenBase.setVisible(dialogLayout, 3, true);
                ScreenBase.setVisible(dialogLayout, 6, false);
                ScreenBase.setFrame(dialogLayout, 3, 123);
                dialogButtonItems = new int[] { 3 };
                ScreenBase.markScrollable(dialogLayout, 2);
                dialogButtonActions = new int[] { 14 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(dialogLayout, 2);
                break;
            }
            case 5: {
                dialogLayout = 58;
                codeDigitCount = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setText(dialogLayout, 2, "");
                ScreenBase.setTextId(dialogLayout, 3, 2067);
                ScreenBase.setTextId(dialogLayout, 9, 2068);
                ScreenBase.setTextId(dialogLayout, 7, 2069);
                ScreenBase.setTextId(dialogLayout, 8, 2060);
                ScreenBase.setFrame(58, 10, 25);
                dialogButtonItems = new int[] { 5, 6 };
                dialogButtonActions = new int[] { -1, 7 };
                break;
            }
            case 6: {
                setDialogMessage(1065, 1064, null, new int[] { 2, 3 }, new int[] { 8, 9 });
                break;
            }
            case 7: {
                // b3 is true for any outcome other than 0 or 1. The non-short-circuit & has no
                // effect here because both sides are plain comparisons.
                final boolean paidMode = wheelMode != 1 & wheelMode != 0;
                // A special result shows text 2533. With no hand result, the rank name is shown
                // when a rank exists, else the win amount; otherwise the hand result name is
                // shown.
                final String resultText = bonusCellWon ? ScreenBase.getString(2533)
                        : wonGridCard < 0 ? wonBonusItem >= 0 ? ScreenBase.getString(2172 + wonBonusItem) : formatNumber(wonCoinAmount, true)
                        : ScreenBase.getString(2188 + wonGridCard);
                wheelAngle = 0;
                dialogLayout = 51;
                ScreenBase.setTextId(51, 9, 70);
                ScreenBase.setText(dialogLayout, 8, ((wheelMode == 0 | wheelMode == 1) ? ScreenBase.getString(2089) : ((wheelMode == 3) ? ScreenBase.getString(2417) : ScreenBase.getString(2418))));
                ScreenBase.setText(dialogLayout, 11, resultText);
                ScreenBase.setStyle(51, 5, bonusCellWon ? 10 : 20);
                if (wonGridCard >= 0) {
                    ScreenBase.setFrame(51, 5, 0 + wonGridCard);
                }
                if (wonBonusItem >= 0) {
                    ScreenBase.setFrame(51, 6, 8 + wonBonusItem);
                }
                if (bonusCellWon) {
                    ScreenBase.setFrame(51, 5, 15);
                }
                // At most one of elements 5, 6 and 7 shows: 5 for a special result or a hand
                // result without rank, 7 when both are negative, 6 for a rank without a hand
                // result. A hand result together with a rank, and no special result, shows none of
                // them.
                ScreenBase.setVisible(51, 5, bonusCellWon || (wonGridCard >= 0 && wonBonusItem < 0));
                ScreenBase.setVisible(51, 7, !bonusCellWon && wonGridCard < 0 && wonBonusItem < 0);
                ScreenBase.setVisible(51, 6, !bonusCellWon && wonGridCard < 0 && wonBonusItem >= 0);
                ScreenBase.setText(dialogLayout, 12, formatWithId(2550, formatNumber(wheelStake, true)));
                ScreenBase.setVisible(51, 13, paidMode);
                ScreenBase.setVisible(51, 3, paidMode);
                ScreenBase.setVisible(51, 12, paidMode);
                dialogButtonItems = new int[] { 3, 4 };
                dialogButtonActions = new int[] { 10, 11 };
                break;
            }
            case 8: {
                // ScreenBase.selected indexes sec4Icons and sec4Labels together, so the two arrays
                // must line up.
                setDialogMessage(-1, (shopSection == 6) ? 2541 : 2204, new String[] { ScreenBase.getString(sec4Icons[ScreenBase.selected]), sec4Labels[ScreenBase.selected] }, new int[] { 2, 3 }, new int[] { 15, -1 });
                break;
            }
            case 9: {
                setDialogMessage(-1, 67, null, new int[] { 2, 3 }, new int[] { 16, 17 });
                break;
            }
            case 10: {
                // isSelectionActive is called twice and must agree; when it is true, message 296
                // is formatted with 5000.
                setDialogMessage(-1, isSelectionActive() ? 296 : 68, isSelectionActive() ? new String[] { formatNumber(5000, true) } : null, new int[] { 2, 3 }, new int[] { 18, -1 });
                break;
            }
            case 11: {
                setDialogMessage(-1, 2500, new String[] { formatNumber(1000, true) }, new int[] { 2, 3 }, new int[] { 19, -1 });
                break;
            }
            case 12: {
                setDialogMessage(-1, (gameMode == 4) ? 2535 : 1070, null, new int[] { 2, 3 }, new int[] { 21, -1 });
                break;
            }
            case 13: {
                if (hasSelection()) {
                    // Same message as type 14 but with different actions: 22 and none here, 32 and
                    // 21 there.
                    setDialogMessage(-1, 2502, null, new int[] { 2, 3 }, new int[] { 22, -1 });
                    break;
                }
                dialogLayout = 81;
                ScreenBase.setTextId(81, 4, 2546);
                ScreenBase.setText(dialogLayout, 3, formatWithId(2547, formatNumber(requiredAmount, true)));
                dialogButtonItems = new int[] { 2 };
                dialogButtonActions = new int[] { 34 };
                break;
            }
            case 14: {
                if (hasSelection()) {
                    setDialogMessage(-1, 2502, null, new int[] { 2, 3 }, new int[] { 32, 21 });
                    break;
                }
                dialogLayout = 81;
                ScreenBase.setTextId(81, 4, 2546);
                ScreenBase.setText(dialogLayout, 3, formatWithId(2547, formatNumber(requiredAmount, true)));
                dialogButtonItems = new int[] { 2 };
                dialogButtonActions = new int[] { 21 };
                break;
            }
            case 15: {
                setDialogMessage(-1, 2204, new String[] { ScreenBase.getString(2188 + cardToBuy), formatNumber(sec7Prices[0], true) }, new int[] { 2, 3 }, new int[] { 23, -1 });
                break;
            }
            case 16: {
                setDialogMessage(-1, 2543, null, new int[] { 2, 3 }, new int[] { 24, -1 });
                break;
            }
            case 17: {
                // Keeps entryCost in requiredAmount so that later dialogs can show the same stake.
                requiredAmount = entryCost;
                setDialogMessage(-1, 1100, new String[] { formatNumber(entryCost, true) }, new int[] { 2, 3 }, new int[] { 25, 26 });
                break;
            }
            case 20: {
                // ScreenBase.selected is 1-based here: index 1 reads text 2504 and sec6Prices[0]. The
                // element order is reversed, so action 29 is bound to element 2.
                setDialogMessage(-1, 2541, new String[] { ScreenBase.getString(2504 + ScreenBase.selected - 1), formatNumber(sec6Prices[ScreenBase.selected - 1], true) }, new int[] { 3, 2 }, new int[] { -1, 29 });
                break;
            }
            case 21: {
                dialogLayout = 52;
                int firstNamedSlot;
                // n4 is the first slot whose name is not null, " " or empty; at least one such
                // slot must exist.
                for (firstNamedSlot = 0; packCaptions[firstNamedSlot] == null || packCaptions[firstNamedSlot].equals(" ") || packCaptions[firstNamedSlot].equals(""); ++firstNamedSlot) {}
                int packFrame;
                if (purchaseState == 8) {
                    if (findFirstFreeSlot() < 0) {
                        // Frame choice: a free slot uses its own index. Otherwise it is 1 + n4
                        // when nonBlankEntryCount is 1, else 1 + (entry count - 2) in purchaseState 8 or 1 +
                        // chosenSlotRow in any other mode. Example: no free slot, nonBlankEntryCount 0,
                        // purchaseState 8 and 5 entries gives 4.
                        packFrame = 1 + ((nonBlankEntryCount == 1) ? firstNamedSlot : (ScreenBase.getEntryCount() - 2));
                    }
                    else {
                        packFrame = 0 + findFirstFreeSlot();
                    }
                }
                else if (findFirstFreeSlot() >= 0) {
                    packFrame = 0 + findFirstFreeSlot();
                }
                else {
                    packFrame = 1 + ((nonBlankEntryCount == 1) ? firstNamedSlot : chosenSlotRow);
                }
                int offerTextId;
                // In both menu modes the result depends only on whether a free slot exists: 2608
                // if so, else 2065.
                if (purchaseState == 8) {
                    if (findFirstFreeSlot() >= 0) {
                        offerTextId = 2608;
                    }
                    else {
                        offerTextId = 2065;
                    }
                }
                else if (findFirstFreeSlot() >= 0) {
                    offerTextId = 2608;
                }
                else {
                    offerTextId = 2065;
                }
                int statusTextId;
                // The code match is checked first, then a status of -1, and only then purchaseState.
                if ("http_2d".equals(currentCode())) {
                    statusTextId = 2619;
                }
                else if (ScreenBase.getStatus() == -1) {
                    statusTextId = 2602;
                }
                else if (purchaseState == 8) {
                    statusTextId = 2562;
                }
                else {
                    statusTextId = 2561;
                }
                ScreenBase.setTextId(dialogLayout, 5, offerTextId);
                ScreenBase.setTextId(dialogLayout, 4, statusTextId);
                ScreenBase.setVisible(dialogLayout, 3, true);
                ScreenBase.setVisible(dialogLayout, 6, false);
                ScreenBase.setStyle(dialogLayout, 2, 30);
                ScreenBase.setStyle(dialogLayout, 4, 0);
                ScreenBase.setStyle(dialogLayout, 6, 0);
                ScreenBase.setFrame(dialogLayout, 2, packFrame);
                ScreenBase.setFrame(dialogLayout, 3, 123);
                dialogButtonItems = new int[] { 3 };
                ScreenBase.markScrollable(dialogLayout, 2);
                dialogButtonActions = new int[] { 30 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(dialogLayout, 2);
                purchasePending = false;
                break;
            }
            case 22: {
                // Integer halving: a price of 301 shows as 150.
                setDialogMessage(-1, 2568, new String[] { ScreenBase.getString(activeListTextIds[ScreenBase.selected]), formatNumber(lookupBaseValue(sellBonusIndex) / 2, true) }, new int[] { 2, 3 }, new int[] { 31, -1 });
                break;
            }
            case 23: {
                dialogLayout = 57;
                int namedSlot;
                // The scan starts at 1 when nonBlankEntryCount is not 1 and ScreenBase.selected is 2 or less, else
                // at 0. Unlike type 21, it skips null and " " names but not empty ones.
                for (namedSlot = (nonBlankEntryCount != 1 && ScreenBase.selected <= 2) ? 1 : 0; packCaptions[namedSlot] == null || packCaptions[namedSlot].equals(" "); ++namedSlot) {}
                ScreenBase.setText(dialogLayout, 5, formatById(2204, new String[] { ScreenBase.getString(2570 + ScreenBase.selected), packCaptions[namedSlot] }));
                ScreenBase.setTextId(dialogLayout, 1, 2608);
                dialogButtonItems = new int[] { 3, 4 };
                dialogButtonActions = new int[] { 2, 3 };
                break;
            }
            case 24: {
                dialogLayout = 52;
                ScreenBase.setText(52, 5, "");
                ScreenBase.setTextId(dialogLayout, 4, 2623);
                ScreenBase.setVisible(dialogLayout, 3, true);
                ScreenBase.setVisible(dialogLayout, 6, false);
                ScreenBase.setStyle(dialogLayout, 2, 30);
                ScreenBase.setFrame(dialogLayout, 2, 1);
                ScreenBase.setFrame(dialogLayout, 3, 123);
                dialogButtonItems = new int[] { 3 };
                ScreenBase.markScrollable(dialogLayout, 2);
                dialogButtonActions = new int[] { 34 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(dialogLayout, 2);
                break;
            }
            case 25: {
                setDialogMessage(-1, 2626, null, new int[] { 2, 3 }, new int[] { 33, -1 });
                break;
            }
            case 26: {
                dialogLayout = 53;
                codeDigitCount = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setTextId(dialogLayout, 4, 2679);
                ScreenBase.setTextId(dialogLayout, 5, 2106);
                ScreenBase.setTextId(dialogLayout, 3, 2671);
                dialogButtonItems = new int[] { 2 };
                dialogButtonActions = new int[] { 34 };
                purchasePending = false;
                break;
            }
            default: {
                break;
            }
        }
        if (activeScreen != 28 && activeScreen != 27) {
            purchaseEntryIndex = activeScreen;
        }
        // Every type, including the default, ends by queueing dialog screen 28 with the caller's
        // animate flag.
        queueScreen(28, true, true, animate);
    }

    /**
     * Fills the generic form 50. The message is formatted with args when they are given, then
     * styled with dealSounds[currentSound]; labelId -1 blanks element 5. The element and action
     * arrays are stored as passed, and every caller passes new literal arrays.
     */
    private static final void setDialogMessage(int labelId, int messageId, String[] args, int[] elements, int[] actions) {
        dialogLayout = 50;
        String message = ScreenBase.applyStyle(args == null ? ScreenBase.getString(messageId) : formatById(messageId, args), dealSounds[currentSound]);
        ScreenBase.setText(dialogLayout, 4, message);
        if (labelId == -1) {
            ScreenBase.setText(dialogLayout, 5, "");
        } else {
            ScreenBase.setTextId(dialogLayout, 5, labelId);
        }
        dialogButtonItems = elements;
        dialogButtonActions = actions;
    }

	// ---- Main menu, options, messages, dialogs and help ----
	/**
	 * Runs several menu screens through per-screen update methods that each take a state value: 0
	 * builds the screen's items, 1 resets fields when leaving, 2 handles input every frame, and 3
	 * returns at once. The screens talk to each other only through the static fields, so one screen
	 * stores values that a later one reads. For example, showDialog stores resultGrantAmount and
	 * resultNextScreen before queueing screen 40, and handleRewardScreen then adds that amount and moves on
	 * to that screen. Navigation goes through queueScreen, openDialog, openScreen, resetAndQueue and
	 * popHistory. Command keys become actions through the parallel dialogButtonItems and dialogButtonActions arrays.
	 */

    /**
     * Drives the menu whose id is in dialogLayout. State 0 draws it with dialogBackdropId and
     * initializes its items, 1 clears awaitingPurchaseResult and shows item 7 of screen 76, and 2 polls
     * purchase status and then dispatches a pending command.
     */
    private static void handleDialogScreen(int state) {
        switch (state) {
            case 0:
                needsLayout = true;
                drawScreen(dialogBackdropId);
                disableAllItems();
                initItemState(dialogLayout, 4);
                if (previousScreen != 28) {
                    return;
                }
                break;
            case 1:
                awaitingPurchaseResult = false;
                ScreenBase.setVisible(76, 7, true);
                break;
            case 2:
                // On menu 51 the cursor jumps to a random item between 16 and 31. stageEventIndex limits
                // this to three jumps.
                if (dialogLayout == 51 && stageEventIndex < 3) {
                    ScreenBase.loadItem(51, ScreenBase.random(16, 31));
                    stageEventIndex++;
                }
                // The poll sits inside the condition, so && short-circuits and purchaseStatus runs
                // only while the status is 9. Once the status changes, a result of 10 leads to
                // screen 24 and any other result leads to screen 21.
                if (awaitingPurchaseResult && purchaseState == 9 && (purchaseState = ScreenBase.purchaseStatus()) != 9) {
                    resetItem(dialogLayout);
                    if (purchaseState == 10) {
                        openDialog(24, 13, false);
                    } else {
                        openDialog(21, 13, false);
                    }
                }
                // On screens 43 and 45 a status of 1 is polled again. A new status of 3 or 8 leads
                // to screen 21, and 3 also clears bit 0 of flag 213 first. Any other status sets
                // advanceStatePending and goes back.
                if ((purchaseDialogOrigin == 43 | purchaseDialogOrigin == 45) && purchaseState == 1
                        && (purchaseState = ScreenBase.purchaseStatus()) != 1) {
                    resetItem(dialogLayout);
                    if (purchaseState == 3 | purchaseState == 8) {
                        if (purchaseState == 3) {
                            setFlag(213, 0, false);
                        }
                        openDialog(21, 13, false);
                    } else {
                        advanceStatePending = true;
                        resetAndQueue(true, true);
                    }
                }
                // A command is handled only when it is pending and was issued for the menu shown
                // now. Every action branch ends by setting repaint and returning.
                if (pressedLayout == dialogLayout && itemClicked) {
                    needsLayout = true;
                    resetItem(dialogLayout);
                    // map the pressed command key to its action id
                    int key = pressedItem;
                    int index = 0;
                    int action;
                    // When no key matches, action becomes -1, and that value falls through to the
                    // default branch below.
                    while (true) {
                        if (index >= dialogButtonItems.length) {
                            action = -1;
                            break;
                        }
                        if (dialogButtonItems[index] == key) {
                            action = dialogButtonActions[index];
                            break;
                        }
                        index++;
                    }
                    // Kept so that cases 16 and 17 can tell which of the two ids led them there.
                    int nextAction = action;
                    int effect;
                    switch (action) {
                        case 0:
                            shutDown();
                            break;
                        case 1:
                            queueEffect(0);
                            openDialog(3, 13, false);
                            break;
                        // Confirms a selection. On menu 47 the focus becomes the cursor position.
                        // On menu 48 cursor positions 0 to 2 focus name 1 when more than one name
                        // exists, which matches the labels buildMenuItems gives slots 0 to 2. Menu
                        // 48 also sets bit ScreenBase.selected of flag 273.
                        case 2:
                            if (hasSelection()) {
                                ScreenBase.activated = 0;
                                queueEffect(1);
                                int focusTarget = 0;
                                switch (purchaseMenuId) {
                                    case 47:
                                        focusTarget = ScreenBase.selected;
                                        break;
                                    case 48:
                                        focusTarget = nonBlankEntryCount != 1 && ScreenBase.selected <= 2 ? 1 : 0;
                                        setFlag(273, ScreenBase.selected, true);
                                        markDirty(false, true);
                                        break;
                                    default:
                                        break;
                                }
                                // skip empty name entries
                                while (packCaptions[focusTarget] == null || packCaptions[focusTarget].equals(" ")) {
                                    focusTarget++;
                                }
                                purchaseEntryIndex = focusTarget;
                                advanceStatePending = true;
                                purchasePending = true;
                            }
                            resetAndQueue(true, true);
                            break;
                        case 4:
                            break;
                        case 5:
                            queueEffect(1);
                            if (hasSelection()) {
                                advanceStatePending = false;
                            }
                            // This order matters: a status of 7 forces advanceStatePending back to true
                            // even after a selection has cleared it.
                            if (purchaseState == 7) {
                                advanceStatePending = true;
                            }
                            resetAndQueue(true, true);
                            break;
                        case 6:
                            queueEffect(1);
                            if (hasSelection()) {
                                if (purchaseDialogOrigin != 45) {
                                    queueScreen(45, true, true, true);
                                } else {
                                    resetAndQueue(true, true);
                                }
                            }
                            break;
                        case 7:
                            queueEffect(1);
                            openDialog(25, 13, false);
                            break;
                        case 8: {
                            queueEffect(1);
                            // Builds a fresh Player holding tableStartChips chips with its hand reset,
                            // then applies it in place of the current one.
                            Player newPlayer = new Player(0, -1);
                            newPlayer.setChips(tableStartChips);
                            newPlayer.resetHand();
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
                            // stake at wheelStake. On success wheelReplayQueued is set and the screen goes
                            // back. Otherwise getStakeForMode() is stored in requiredAmount before
                            // screen 13 opens.
                            wonGridCard = -1;
                            wonBonusItem = -1;
                            bonusCellWon = false;
                            queueEffect(1);
                            clearRoundState();
                            if (tryPayStake(wheelStake, false)) {
                                wheelReplayQueued = true;
                                resetAndQueue(true, true);
                                break;
                            }
                            requiredAmount = getStakeForMode();
                            openDialog(13, 13, false);
                            break;
                        case 11:
                            queueEffect(0);
                            clearRoundState();
                            wonGridCard = -1;
                            wonBonusItem = -1;
                            queueScreen(5, true, true, true);
                            bonusCellWon = false;
                            break;
                        case 14:
                            queueEffect(1);
                            // Coming from screen 45 before the tutorial is shown, one history
                            // entry is dropped first, so resetAndQueue works on the shortened history.
                            if (previousScreen == 45 && !hubAutoForwarded) {
                                popHistory(1);
                            }
                            resetAndQueue(true, true);
                            break;
                        case 15:
                            queueEffect(1);
                            // A negative sectionFlagId skips the grant and the charge, but the
                            // pending state is still cleared below.
                            if (sectionFlagId >= 0) {
                                switch (shopSection) {
                                    case 7: {
                                        // For type 7, sectionFlagId is a base offset into two-byte
                                        // counters, one per cursor position, and the counter there
                                        // goes up by one. For example, base 174 with cursor 3
                                        // reads and writes at 180. Other types set bit ScreenBase.selected +
                                        // sectionBitOffset of flag sectionFlagId instead.
                                        short amount = (short) readUnsignedShort(sectionFlagId + (ScreenBase.selected << 1));
                                        putShort(sectionFlagId + (ScreenBase.selected << 1), amount + 1);
                                        break;
                                    }
                                    default:
                                        setFlag(sectionFlagId, ScreenBase.selected + sectionBitOffset, true);
                                        break;
                                }
                                // The price is taken from activeListPrices at the cursor position and
                                // deducted through a negated addScore.
                                addScore(-activeListPrices[ScreenBase.selected], false);
                            }
                            shopPressArmed = false;
                            markDirty(true, false);
                            resetAndQueue(true, true);
                            break;
                        case 16:
                        case 17:
                            // Action 16 stores true and 17 stores false in both soundEnabled and
                            // musicEnabled. handleRewardScreen then skips its effect when musicEnabled is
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
                            // cashLineButton minus 9 picks a line of a 4x4 grid of two-byte
                            // counters at offset 174. Values below 4 pick a row (entries
                            // index*4+i) and larger ones a column (entries index%4 + 4i). For
                            // example, cashLineButton 10 gives index 1, which decrements entries 4
                            // to 7 at offsets 182 to 188. cashLineButton 14 gives index 5, which
                            // decrements entries 1, 5, 9 and 13.
                            int selectedIndexA = cashLineButton - 9;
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
                            openDialog(0, 8, false);
                            break;
                        case 21:
                            queueEffect(1);
                            // Difficulty 4 leads to screen 13. Otherwise the screen is 29 in
                            // extended mode and 5 in normal mode.
                            if (gameMode == 4) {
                                openScreen(13);
                                break;
                            }
                            openScreen(eventGame ? 29 : 5);
                            break;
                        case 22:
                            queueEffect(1);
                            // Every branch queues screen 43 and returns before the shared repaint
                            // below, so each one sets repaint itself. Coming from 7 or 10 drops
                            // two history entries and coming from 41 drops one. Screen 10 also
                            // resets the column offset and step, and screen 41 resets the selected
                            // column.
                            switch (previousScreen) {
                                case 7:
                                    popHistory(2);
                                    queueScreen(43, true, true, false);
                                    needsLayout = true;
                                    return;
                                case 10:
                                    popHistory(2);
                                    queueScreen(43, true, true, false);
                                    avatarScrollPos = 0;
                                    aiThinkDelay = 1;
                                    needsLayout = true;
                                    return;
                                case 41:
                                    popHistory(1);
                                    queueScreen(43, true, true, false);
                                    shopSelectedRow = 0;
                                    needsLayout = true;
                                    return;
                                default:
                                    queueScreen(43, true, true, false);
                                    needsLayout = true;
                                    return;
                            }
                        case 23: {
                            queueEffect(1);
                            // Increments the two-byte counter for cardToBuy at offset 174 +
                            // 2*cardToBuy. The price is always sec7Prices[0], whatever the
                            // index.
                            short amount = (short) readUnsignedShort(174 + (cardToBuy << 1));
                            putShort(174 + (cardToBuy << 1), amount + 1);
                            addScore(-sec7Prices[0], false);
                            markDirty(true, true);
                            resetAndQueue(true, true);
                            break;
                        }
                        // Sets hubRedirectPending and then shares action 24's path: effect 1, clear
                        // hubPanelGroup, switch to screen 5.
                        case 32:
                            hubRedirectPending = true;
                            // falls through
                        case 24:
                            queueEffect(1);
                            hubPanelGroup = -1;
                            openScreen(5);
                            break;
                        case 25:
                            queueEffect(1);
                            // The value read from flag 218 must cover entryCost. If it does, the
                            // cost is deducted and screen 25 is queued. If not, the cost is stored
                            // in requiredAmount and screen 14 opens.
                            if (readInt(218) >= entryCost) {
                                addScore(-entryCost, true);
                                queueScreen(25, true, true, true);
                                break;
                            }
                            requiredAmount = entryCost;
                            openDialog(14, 0, true);
                            break;
                        case 26:
                            queueEffect(0);
                            openScreen(eventGame ? 29 : 5);
                            break;
                        case 29: {
                            queueEffect(1);
                            // The cursor position is both the bit set in flag 171 and the level
                            // stored as a byte in settings[103]. The price index is ScreenBase.selected - 1,
                            // so level 1 costs sec6Prices[0] and the cursor must be at least 1.
                            setFlag(171, ScreenBase.selected, true);
                            int level = ScreenBase.selected;
                            saveData[103] = (byte) level;
                            flushSaveData();
                            addScore(-sec6Prices[ScreenBase.selected - 1], false);
                            markDirty(true, true);
                            applyProfileToHuman();
                            resetAndQueue(true, true);
                            break;
                        }
                        case 30:
                            // Only a status of 3 acts: it clears the flag 273 bit of the first
                            // free slot, if one exists, and polls the status again.
                            if (purchaseState == 3) {
                                queueEffect(1);
                                if (findFirstFreeSlot() >= 0) {
                                    setFlag(273, findFirstFreeSlot(), false);
                                }
                                purchaseState = ScreenBase.purchaseStatus();
                            }
                            resetAndQueue(true, true);
                            break;
                        case 31: {
                            queueEffect(1);
                            // Adds half the bonus value using integer division, so a value of 75
                            // adds 37.
                            addScore(lookupBaseValue(sellBonusIndex) / 2, false);
                            // bonus flags are stored in groups of eight
                            index = sellBonusIndex;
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
                            // Slot flags are collected straight away only when tableSessionActive is on
                            // and a player exists.
                            if (tableSessionActive && localPlayer != null) {
                                collectSlotFlags((boolean[]) null);
                            }
                            markDirty(true, false);
                            resetAndQueue(true, true);
                            break;
                        }
                        case 33:
                            queueEffect(1);
                            bonusListEmpty = true;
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
                            shopPressArmed = false;
                            effect = dialogType == 13 && !hasSelection() ? 1 : 0;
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
     * Confirmation screen. State 0 picks label 14 or 13 by localPlayerWon. In state 2, pressing item
     * 84 in phase 9 ends on the ending text panel (extended mode with dealing), screen 29
     * (extended mode) or screen 5; any other phase opens screen 17.
     */
    private static void handleMatchSummaryScreen(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                queueEffect(localPlayerWon ? 14 : 13);
                initItemState(84, 2);
                drawScreen(8);
                return;
            case 2:
                if (isPressed(84)) {
                    queueEffect(1);
                    if (gameState == 9) {
                        if (eventGame) {
                            if (cardRewardActive) {
                                showTextPanel(ScreenBase.getString(1103), true, 3, true, true);
                                return;
                            }
                            openScreen(29);
                            return;
                        }
                        openScreen(5);
                        return;
                    }
                    openDialog(17, 0, true);
                }
                break;
            default:
                break;
        }
    }

    private static void handleBuyInScreen(int state) {
        switch (state) {
            case 0: {
                // chipBuyMaxUnits is the flag 218 value in units, capped at tableStartChips / chipsPerCredit. For
                // example, a value of 30 with unit 10 and limit 200 gives 300 chips, which exceeds
                // 200, so the cap of 20 units applies.
                int credits = readInt(218);
                chipBuyMaxUnits = credits * chipsPerCredit < tableStartChips ? credits : tableStartChips / chipsPerCredit;
                // A current player with no chips during phase 0 switches the tags of items 4 and 9
                // to the alternate strings.
                boolean isEmpty = localPlayer.chips <= 0 && gameState == 0;
                resetItems(false);
                ScreenBase.setTextId(15, 4, isEmpty ? 1064 : 1077);
                ScreenBase.setTextId(15, 9, isEmpty ? 1065 : 1078);
                drawScreen(4);
                initItemState(15, 4);
                // The slider track is the item's width minus one full knob frame, so the knob's
                // centre stays inside the item at both ends.
                int halfWidth = spriteSheets[6].getFrameWidth(10) / 2;
                sliderLayoutId = 15;
                sliderItemId = 22;
                ScreenBase.loadItem(sliderLayoutId, sliderItemId);
                int left = ScreenBase.itemX;
                sliderTrackLength = ScreenBase.itemWidth - (halfWidth << 1);
                sliderTrackStart = left + halfWidth;
                // The minimum is twice smallBlind, converted to units. For example, minimum 50
                // with unit 25 gives 4 units, and the slider starts there.
                sliderMinValue = (smallBlind << 1) / chipsPerCredit;
                sliderMaxValue = chipBuyMaxUnits;
                sliderStep = 1;
                sliderCurrentValue = sliderMinValue;
                sliderHeld = false;
                updateSliderLayout();
                // Shows the range as chip amounts, minimum and maximum units each multiplied by
                // chipsPerCredit.
                ScreenBase.setText(15, 15,
                        new StringBuffer().append(formatNumber(sliderMinValue * chipsPerCredit, true)).append("/")
                                .append(formatNumber(chipBuyMaxUnits * chipsPerCredit, true)).toString());
                return;
            }
            case 1:
                panelText = null;
                break;
            case 2:
                if (isPressed(15)) {
                    // Button 2 buys sliderCurrentValue units. If the flag 218 value is below that, the
                    // amount goes to requiredAmount and screen 13 opens. Otherwise the units are
                    // deducted and sliderCurrentValue*chipsPerCredit chips are added, and the main player's
                    // hand is evaluated again.
                    switch (getPressedValue(15)) {
                        case 2:
                            queueEffect(1);
                            if (readInt(218) < sliderCurrentValue) {
                                requiredAmount = sliderCurrentValue;
                                openDialog(13, 13, true);
                                return;
                            }
                            addScore(-sliderCurrentValue, true);
                            localPlayer.addChips(sliderCurrentValue * chipsPerCredit);
                            if (localPlayer == dealer) {
                                localPlayer.evaluateHand();
                            }
                            resetAndQueue(true, true);
                            break;
                        case 3:
                            // Button 3 in phase 0 with a player who can no longer play picks the
                            // reward by player count. More than three players moves to phase
                            // counter 10 with no reward. Otherwise placePrizes[playerCount - 1]
                            // is added first and the counter becomes 9.
                            if (!canPayBlind(localPlayer) && gameState == 0) {
                                quitPlace = playerCount - 1;
                                if (playerCount > 3) {
                                    nextGameState = 10;
                                    applyNextState();
                                } else {
                                    addScore(placePrizes[quitPlace], true);
                                    nextGameState = 9;
                                    applyNextState();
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
     * least 2*smallBlind. For example, with a minimum of 100, a high stakes player with 150
     * chips fails, a low stakes player with 150 passes, and any player with 0 fails.
     */
    private static boolean canPayBlind(Player player) {
        if (player == bigBlindPlayer && player.chips < smallBlind << 1) {
            return false;
        }
        if (player == smallBlindPlayer && player.chips < smallBlind) {
            return false;
        }
        if (player.chips <= 0) {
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
        panelText = text;
        panelReturnScreen = title;
        panelEnterOnReturn = true;
        panelReturnViaLoad = autoTruncate;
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
     * The amount and the next screen are only stored here. handleRewardScreen adds the amount when
     * screen 40 starts and queues the next screen when its button 2 is pressed.
     */
    private static void showDialog(int amount, int nextScreen, String note, String message) {
        resultGrantAmount = amount;
        resultNextScreen = nextScreen;
        ScreenBase.setText(77, 8, message);
        ScreenBase.setText(77, 7, note);
        queueScreen(40, true, true, false);
    }

    private static void handleRewardScreen(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                initItemState(77, 4);
                // A flag 218 value of exactly -1 is first raised by one, and only then is
                // resultGrantAmount added.
                if (readInt(218) == -1) {
                    addScore(1, false);
                }
                addScore(resultGrantAmount, false);
                markDirty(false, true);
                needsLayout = true;
                return;
            case 2:
                if (getPressedValue(77) == 2) {
                    // When musicEnabled is set, no effect is queued before moving on.
                    if (!musicEnabled) {
                        queueEffect(1);
                    }
                    queueScreen(resultNextScreen, true, true, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A timed sequence. State 0 restarts nextGameState at 0. Every frame of state 2 updates the
     * phase, acts on it and then advances the counter, so each action repeats for as many frames
     * as its phase lasts.
     */
    private static void handleSupportLinkScreen(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                initItemState(85, 4);
                nextGameState = 0;
                applyNextState();
                return;
            case 2:
                applyNextState();
                switch (gameState) {
                    case 0:
                        clearRoundState();
                        purchaseState = 0;
                        break;
                    case 1:
                        // Suspends and then opens the support link (languageCodes holds language
                        // codes, not links).
                        ScreenBase.suspend();
                        ScreenBase.openUrl(supportUrl);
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
                nextGameState++;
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
                if (!alternateHelpMode) {
                    // The title is helpTextId's string, or string 2644 in alternate mode,
                    // formatted with the region code.
                    title = ScreenBase.formatText(ScreenBase.getString(ScreenBase.helpTextId), languageIds[languageIndex]);
                } else {
                    title = ScreenBase.formatText(ScreenBase.getString(2644), languageIds[languageIndex]);
                }
                ScreenBase.setText(91, 4, title);
                // Bit 0 of flag 274 records that help has been opened; it is set only when still
                // clear.
                if (!testFlag(274, 0)) {
                    setFlag(274, 0, true);
                }
                fontSheets[0].resetFont();
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(0);
                if (alternateHelpMode) {
                    // Alternate help joins strings 2658 to 2669, each followed by a blank line.
                    // Entry 2667 is replaced by 2670 when nothing is selected.
                    for (int i = 2658; i <= 2669; i++) {
                        if (i == 2667 && !hasSelection()) {
                            buffer.append(ScreenBase.getString(2670) + "\n\n");
                        } else {
                            buffer.append(ScreenBase.getString(i) + "\n\n");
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
                            && (i != end || languageIds[languageIndex] != 11 && languageIds[languageIndex] != 10); i++) {
                        if (i != end) {
                            if (i != 2636 && i != 2631) {
                                buffer.append(ScreenBase.getString(i) + "\n\n");
                            } else {
                                buffer.append(ScreenBase.getString(i) + "\n\n");
                            }
                        } else if (currentLabel() != null && !" ".equals(currentLabel())) {
                            buffer.append(formatWithId(i, " " + currentLabel()));
                        }
                    }
                }
                String text = buffer.toString();
                ScreenBase.setText(91, 10, text);
                ScreenBase.loadItem(91, 10);
                // Height is the first value of wrapText's result times the line height plus
                // spacing. For example, 12 with a line height of 14 and spacing of 2 gives 192
                // pixels.
                int textHeight = fontSheets[0].wrapText(text, ScreenBase.itemWidth, false)[0]
                        * (fontSheets[0].getLineHeight() + fontSheets[0].getLineSpacing());
                ScreenBase.loadItem(91, 9);
                // The origin and size read here are those of item 9, selected just above.
                // Scrolling turns on only when the text is taller than that item.
                if (helpScrollable = textHeight > ScreenBase.itemHeight) {
                    // Scroll offsets run from -originY down to the point where the text's bottom
                    // meets the item's bottom. For example, originY 40, height 200 and text 300
                    // give a range of -40 to 60, starting at -40.
                    int viewOriginY = -ScreenBase.itemY;
                    int viewFinalY = -(ScreenBase.itemY + ScreenBase.itemHeight - textHeight);
                    int startY = viewOriginY;
                    ScreenBase.loadItem(91, 8);
                    int arrowHeight = spriteSheets[ScreenBase.itemSheet].getFrameHeight(ScreenBase.itemFrame);
                    sliderLayoutId = 91;
                    sliderItemId = 6;
                    ScreenBase.loadItem(sliderLayoutId, sliderItemId);
                    int top = ScreenBase.itemY;
                    // The vertical track is item 6's height minus the heights of the two arrows,
                    // one at each end.
                    sliderTrackLength = ScreenBase.itemHeight - (arrowHeight << 1);
                    sliderTrackStart = top + arrowHeight;
                    sliderMinValue = startY;
                    sliderMaxValue = viewFinalY;
                    sliderCurrentValue = startY;
                    sliderStep = 1;
                    sliderVertical = true;
                    updateSliderLayout();
                }
                ScreenBase.setVisible(91, 3, helpScrollable);
                ScreenBase.setVisible(91, 8, helpScrollable);
                needsLayout = true;
                ScreenBase.setItemX(91, 10, helpTextOriginX);
                ScreenBase.setItemY(91, 10, helpTextOriginY);
                return;
            }
            case 1:
                // Resets the shared slider position so the next screen that uses it starts from
                // zero.
                resetItems(false);
                sliderCurrentValue = 0;
                sliderLayoutId = 0;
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
                if (helpScrollable) {
                    // A drag applies only when no other pointer is active and the pointer is
                    // inside item 9. The vertical pointer delta shifts sliderCurrentValue, which is
                    // clamped to the range. For example, a value of 0 with the pointer moving from
                    // 15 to 5 becomes -10.
                    if (!isAnyPointerActive()) {
                        ScreenBase.loadItem(91, 9);
                        if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX,
                                ScreenBase.itemY - ScreenBase.offsetY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                            // drag the text by the pointer movement
                            if (!ScreenBase.isPointerIdle()) {
                                sliderCurrentValue += ScreenBase.pointerY - ScreenBase.lastPointerY;
                                sliderCurrentValue = ScreenBase.clamp(sliderMinValue, sliderMaxValue, sliderCurrentValue);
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
        String[] shownNames = new String[packCaptions.length];
        nonBlankEntryCount = 0;
        for (int i = 0; i < packCaptions.length; i++) {
            shownNames[i] = packCaptions[i];
            if (packCaptions[i] != null && !packCaptions[i].equals(" ") && !"".equals(packCaptions[i])) {
                nonBlankEntryCount++;
            }
        }
        // with a single name, move it to the first entry and clear the rest
        if (nonBlankEntryCount == 1) {
            for (int i = 0; i < packCaptions.length; i++) {
                if (packCaptions[i] != null && !packCaptions[i].equals(" ") && !"".equals(packCaptions[i])) {
                    shownNames[0] = packCaptions[i];
                    if (i != 0) {
                        shownNames[i] = null;
                    }
                } else if (i != 0) {
                    shownNames[i] = null;
                }
            }
        }
        slotIconFrames = new int[8];
        slotSelectMarks = new int[8];
        slotHoverMarks = new int[8];
        slotNameTexts = new String[8];
        slotTextIds = new int[8];
        slotNoteTexts = new String[8];
        for (int i = 0; i < slotIconFrames.length; i++) {
            slotIconFrames[i] = i;
            // A slot with bit i of flag 271 set shows string 2625 when filled and 2552 when not.
            // Other slots show name 1 for slots 0 to 2 when more than one name exists, and name 0
            // otherwise. The hint follows the same rule, with string 2672 before the name.
            slotNameTexts[i] = testFlag(271, i)
                    ? isSlotFilled(i) ? ScreenBase.getString(2625) : ScreenBase.getString(2552)
                    : nonBlankEntryCount != 1 && i <= 2 ? shownNames[1] : shownNames[0];
            // Text ids run from 2570 for slot 0 to 2577 for slot 7.
            slotTextIds[i] = i + 2570;
            slotNoteTexts[i] = testFlag(271, i) ? ScreenBase.getString(2554)
                    : new StringBuffer().append(ScreenBase.getString(2672))
                            .append(nonBlankEntryCount != 1 && i <= 2 ? shownNames[1] : shownNames[0]).toString();
        }
        ScreenBase.openList(purchaseMenuId, 0, 43, -1, 6, false);
        // buyListSelectMarks and buyListHoverMarks refer to the same arrays as slotSelectMarks and slotHoverMarks, which start
        // as zeros.
        buyListHoverMarks = slotHoverMarks;
        buyListSelectMarks = slotSelectMarks;
        ScreenBase.setIntColumn(4, 5, buyListSelectMarks);
        ScreenBase.setIntColumn(4, 7, buyListHoverMarks);
        ScreenBase.setIntColumn(7, 2, slotTextIds);
        ScreenBase.setIntColumn(2, 0, slotIconFrames);
        ScreenBase.setTextColumn(3, 6, slotNameTexts);
        ScreenBase.setTextColumn(5, 6, slotNoteTexts);
        startScroll(chosenSlotRow, false, slotListScrollPos);
        // Zeroing the current slot's icon writes into the same array that was passed to
        // ScreenBase.setIntColumn above.
        if (isSlotFilled(chosenSlotRow)) {
            buyListSelectMarks[chosenSlotRow] = 0;
        }
    }

    /**
     * True when either the primary or the secondary selection flag is set. Many actions above use
     * it to decide effects and results.
     */
    private static boolean hasSelection() {
        return billingReachable || billingStarted;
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
	 * recomputed after each scroll. Purchases move through purchaseState, which advanceState re-reads
	 * from ScreenBase and dispatches on, and owned slots land in saveData and flag sets followed by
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
                    // setupLabels may advance the purchase and refills packLabels; everything below in
                    // this case reads packLabels.
                    setupLabels();
                    resetItems(false);
                    initItemState(76, 4);
                    initItemState(46, 4);
                    initItemState(purchaseMenuId, 4);
                    int menu;
                    purchaseMenuId = menu = purchaseMenuId;
                    ScreenBase.setTextId(46, 4, menu == 47 ? 2501 : 2569);
                    ScreenBase.resetLayout();
                    // For menu 47 every non-blank label becomes one row; any other menu gets the
                    // slider list instead.
                    if (menu == 47) {
                        ScreenBase.setItemValue(43, 2, 18);
                        if (hasSelection()) {
                            String[] names = new String[packLabels.length];
                            // A label counts when it is neither null, a single space nor empty;
                            // since setupLabels fills only two of four slots, nonBlankEntryCount is at
                            // most 2.
                            nonBlankEntryCount = 0;
                            for (int index = 0; index < packLabels.length; index++) {
                                names[index] = packLabels[index];
                                if (packLabels[index] != null && !" ".equals(packLabels[index]) && !"".equals(packLabels[index])) {
                                    nonBlankEntryCount++;
                                }
                            }
                            packSelectMarks = new int[nonBlankEntryCount];
                            packHoverMarks = new int[nonBlankEntryCount];
                            packCheckMarks = new int[nonBlankEntryCount];
                            packIconFrames = new int[nonBlankEntryCount];
                            packTextIds = new int[nonBlankEntryCount];
                            packAmountTexts = new String[nonBlankEntryCount];
                            packCaptions = new String[nonBlankEntryCount];
                            for (int index = 0; index < packLabels.length; index++) {
                                if (packLabels[index] != null) {
                                    if (!packLabels[index].equals(" ")) {
                                        if (!"".equals(packLabels[index])) {
                                            // With exactly one entry every column writes row 0
                                            // whatever label index it came from; otherwise rows
                                            // sit at the label's own index. Example: packLabels[0]
                                            // blank and packLabels[1] set give nonBlankEntryCount 1, and row 0
                                            // gets packIconFrames 2, packTextIds 2058 and the 650000
                                            // tooltip.
                                            packIconFrames[nonBlankEntryCount == 1 ? 0 : index] = index + 1;
                                            packTextIds[nonBlankEntryCount == 1 ? 0 : index] = index + 2057;
                                            // Label index 0 gets the 250000 amount, every other
                                            // index 650000, both formatted with the 10000 limit.
                                            packAmountTexts[nonBlankEntryCount == 1 ? 0 : index] = index == 0 ? formatNumberLimited(250000, false, 10000) : formatNumberLimited(650000, false, 10000);
                                            if (nonBlankEntryCount == 1) {
                                                // The names column is compacted for a single entry:
                                                // its label moves to names[0] and names[1] is
                                                // cleared so only one name row is shown.
                                                names[0] = packLabels[index];
                                                packLabels[!" ".equals(packLabels[0]) && !"".equals(packLabels[0]) ? 1 : 0] = null;
                                                names[1] = null;
                                                packCaptions[0] = ScreenBase.getString(2672) + (nonBlankEntryCount != 1 && index <= 2 ? names[1] : names[0]);
                                            } else {
                                                packCaptions[index] = ScreenBase.getString(2672) + names[index];
                                            }
                                        }
                                    }
                                }
                            }
                            // The list is opened after all arrays exist so the column calls below
                            // bind to it.
                            ScreenBase.openList(purchaseMenuId, nonBlankEntryCount == 1 ? 1 : 0, 44, -1, 6, false);
                            // Marks written in phase 2 through buyListHoverMarks and buyListSelectMarks land
                            // directly in the bound packHoverMarks and packSelectMarks columns.
                            buyListHoverMarks = packHoverMarks;
                            buyListSelectMarks = packSelectMarks;
                            ScreenBase.setIntColumn(4, 5, buyListSelectMarks);
                            ScreenBase.setIntColumn(4, 7, buyListHoverMarks);
                            ScreenBase.setIntColumn(5, 5, packCheckMarks);
                            ScreenBase.setIntColumn(7, 2, packTextIds);
                            ScreenBase.setIntColumn(2, 0, packIconFrames);
                            ScreenBase.setTextColumn(5, 6, packCaptions);
                            ScreenBase.setTextColumn(3, 6, names);
                            ScreenBase.setTextColumn(8, 6, packAmountTexts);
                        }
                    } else if (hasSelection()) {
                        buildMenuItems();
                        // The slider is anchored on item 48/3; geometry comes from half the width
                        // of sprite frame 78. Example: width 40 gives halfWidth 20, sliderTrackLength = itemY
                        // - 40 and sliderTrackStart = itemX + 20.
                        int halfWidth = spriteSheets[8].getFrameWidth(78) / 2;
                        sliderLayoutId = 48;
                        sliderItemId = 3;
                        ScreenBase.loadItem(sliderLayoutId, sliderItemId);
                        sliderTrackLength = ScreenBase.itemY - (halfWidth << 1);
                        sliderTrackStart = ScreenBase.itemX + halfWidth;
                        sliderMinValue = 0;
                        // The slider starts from the list's current scroll, with sliderMaxValue and sliderCurrentValue
                        // holding negated ScreenBase values before updateSliderLayout recomputes
                        // positions.
                        sliderMaxValue = -ScreenBase.scrollHeight;
                        sliderCurrentValue = -ScreenBase.scrollPos;
                        sliderStep = 1;
                        sliderVertical = false;
                        updateSliderLayout();
                    }
                    int isState2 = purchaseState == 2 ? 1 : 0;
                    int isState8;
                    if (purchaseState != 8) {
                        isState8 = 0;
                    } else {
                        isState8 = 1;
                    }
                    // showPurchase is 1 exactly when purchaseState is 2 or 8; items 46/5 and 46/7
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
                packSelectMarks = null;
                packHoverMarks = null;
                packCheckMarks = null;
                packIconFrames = null;
                packTextIds = null;
                if (packAmountTexts != null) {
                    clearStrings(packAmountTexts);
                }
                if (packCaptions != null) {
                    clearStrings(packCaptions);
                }
                packAmountTexts = null;
                packCaptions = null;
                slotIconFrames = null;
                slotSelectMarks = null;
                slotHoverMarks = null;
                if (slotNameTexts != null) {
                    clearStrings(slotNameTexts);
                }
                if (slotNoteTexts != null) {
                    clearStrings(slotNoteTexts);
                }
                slotNoteTexts = null;
                slotNameTexts = null;
                slotTextIds = null;
                return;
            case 2:
                // Redrawn every frame, as the coin shop is: row marks and the dialogs that a
                // purchase opens are painted only when the flag is set.
                pendingRedraw = true;
                if (hasSelection()) {
                    if (purchaseMenuId == 47) {
                        // Menu 47 only handles input; other menus sync the slider both ways: input
                        // that moved scrollPos moves the slider, and a slider drag writes back
                        // into scrollPos, with slotListScrollPos tracking the result.
                        handleInput(1);
                    } else {
                        if (handleInput(2)) {
                            sliderCurrentValue = -ScreenBase.scrollPos;
                            updateSliderLayout();
                            slotListScrollPos = ScreenBase.scrollPos;
                        }
                        if (updateSlider()) {
                            slotListScrollPos = ScreenBase.scrollPos = -sliderCurrentValue;
                        }
                    }
                }
                // refreshNeeded restarts the purchase flow through resetSelection before the
                // status is polled.
                if (refreshNeeded) {
                    resetSelection();
                }
                // States 9 and 1 are polled every frame; leaving state 1 sets advanceStatePending so
                // advanceState runs once further down.
                if (purchaseState == 9) {
                    purchaseState = ScreenBase.purchaseStatus();
                }
                if (purchaseState == 1) {
                    purchaseState = ScreenBase.purchaseStatus();
                    if (purchaseState != 1) {
                        advanceStatePending = true;
                    }
                }
                if (hasSelection()) {
                    block: {
                        if (ScreenBase.selectPressed) {
                            // A press marks only the selected row because the whole block is
                            // cleared first; in menu 48 a filled slot gets 0 so it never shows as
                            // chosen.
                            fillIntBlock(buyListSelectMarks);
                            if (purchaseMenuId == 48) {
                                if (isSlotFilled(ScreenBase.selected)) {
                                    buyListSelectMarks[ScreenBase.selected] = 0;
                                } else {
                                    buyListSelectMarks[ScreenBase.selected] = 1;
                                }
                            } else {
                                buyListSelectMarks[ScreenBase.selected] = 1;
                            }
                            // packCheckMarks exists only after the menu-47 build, so this second column
                            // is marked only there.
                            if (packCheckMarks != null) {
                                fillIntBlock(packCheckMarks);
                                packCheckMarks[ScreenBase.selected] = 1;
                            }
                            // A press on the already activated row confirms it; a press on any
                            // other row just plays effect 1.
                            if (ScreenBase.selectPressed && ScreenBase.selected == ScreenBase.activated) {
                                switch (purchaseMenuId) {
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
                                            chosenSlotRow = ScreenBase.selected;
                                        } else {
                                            if (purchaseState != 1 && purchaseState != 2 && purchaseState != 8) {
                                                break block;
                                            }
                                            queueEffect(1);
                                            chosenSlotRow = ScreenBase.selected;
                                            showTextPanel(purchaseState == 1 ? ScreenBase.getString(2627) : ScreenBase.getString(2621), false, 0, true, false);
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
                                if (purchaseState != 1 && purchaseState != 2 && purchaseState != 8) {
                                    queueEffect(1);
                                    chosenSlotRow = ScreenBase.selected;
                                    prepareChoice();
                                    advanceState(true);
                                } else {
                                    queueEffect(1);
                                    chosenSlotRow = ScreenBase.selected;
                                    showTextPanel(purchaseState == 1 ? ScreenBase.getString(2627) : ScreenBase.getString(2621), false, 0, true, false);
                                }
                            } else {
                                queueEffect(1);
                            }
                        } else {
                            // Without a press, hover marks are rebuilt so only a hovered row that
                            // is also the selected row is marked.
                            fillIntBlock(buyListHoverMarks);
                            if (ScreenBase.hovered == ScreenBase.selected) {
                                if (ScreenBase.selected != -1) {
                                    buyListHoverMarks[ScreenBase.hovered] = 1;
                                }
                            }
                        }
                    }
                    // advanceStatePending is consumed once; the status is re-read before dispatch
                    // except in state 3.
                    if (hasSelection() && advanceStatePending) {
                        advanceStatePending = false;
                        advanceState(purchaseState != 3);
                    }
                }
                // Buttons of item group 46: 3 goes back, 5 and 6 switch to screens 45 and 44, 7
                // builds entry 25.
                switch (getPressedValue(46)) {
                    case 3 -> {
                        if (!wheelReplayQueued) {
                            queueEffect(0);
                        }
                        // Back from menu 47 leaves the screen; from any other menu it returns to
                        // menu 47 with selection and chosenSlotRow reset to 0.
                        if (purchaseMenuId == 47) {
                            resetAndQueue(true, true);
                        } else {
                            ScreenBase.selected = 0;
                            chosenSlotRow = 0;
                            slotListScrollPos = 1;
                            purchaseMenuId = 47;
                            queueScreen(activeScreen, true, true, false);
                        }
                    }
                    case 5 -> {
                        queueEffect(1);
                        queueScreen(45, true, true, true);
                    }
                    case 6 -> {
                        queueEffect(1);
                        alternateHelpMode = false;
                        queueScreen(44, true, true, true);
                    }
                    case 7 -> {
                        queueEffect(1);
                        openDialog(25, 13, true);
                    }
                }
                return;
            case 3:
                return;
        }
    }

    /**
     * Advances the purchase when a selection exists and purchaseState is 0 or -1, then rebuilds
     * packLabels with four slots of which only 0 and 1 are filled, so 2 and 3 stay null and every
     * blank check skips them.
     */
    private static void setupLabels() {
        if (hasSelection() && (purchaseState == 0 | purchaseState == -1)) {
            advanceState(true);
        }
        packLabels = new String[4];
        packLabels[0] = ScreenBase.getEntry(2, "Cash");
        packLabels[1] = ScreenBase.getEntry(3, "Cash");
    }

    /**
     * Restarts the purchase flow in state 1, choosing result text 2065 when no free slot remains
     * and 2608 otherwise, then builds entry 2.
     */
    private static void resetSelection() {
        ScreenBase.resetPurchase();
        advanceStatePending = false;
        purchaseState = 1;
        billingStarted = true;
        refreshNeeded = false;
        wheelCell = findFirstFreeSlot() == -1 ? 2065 : 2608;
        openDialog(2, 13, true);
    }

    /**
     * Records which catalog entry to buy and sets purchasePending so commitPending starts it once
     * advanceState reaches state 6, 10 or 11. Menu 47 starts the search at the selected row; menu
     * 48 starts at 0 when one entry exists or the slot is above 2, else at 1, and sets flag 273
     * for that slot. A non-blank label must exist at or after the start index for the loop to stop
     * inside packLabels.
     */
    private static void prepareChoice() {
        ScreenBase.activated = 0;
        int index = 0;
        switch (purchaseMenuId) {
            case 47 -> {
                index = ScreenBase.selected;
            }
            case 48 -> {
                index = nonBlankEntryCount == 1 || ScreenBase.selected > 2 ? 0 : 1;
                setFlag(273, ScreenBase.selected, true);
                markDirty(false, true);
            }
        }
        while (packLabels[index] == null || packLabels[index].equals(" ") || packLabels[index].equals("")) {
            ++index;
        }
        purchaseEntryIndex = index;
        purchasePending = true;
    }

    // Slots 0..2 are stored at byte 103, the others at byte 173.
    private static boolean isSlotFilled(int slot) {
        // Each range shares one byte, so at most one slot per range counts as filled.
        if (slot <= 2) {
            if (saveData[103] == slot + 16) {
                return true;
            }
            return false;
        }
        // Higher slots are stored as 7 - slot + 2572 - 2570, which is 9 - slot, the same value
        // selectSlot writes; slot 3 is filled when byte 173 holds 6.
        if (saveData[173] == 7 - slot + 2572 - 2570) {
            return true;
        }
        return false;
    }

    /**
     * Writes the slot with the encodings isSlotFilled checks, so the new slot replaces any earlier
     * one in its range. Low slots also refresh stats and the selection; high slots copy the stored
     * byte into cardStyleOffset unless tableSessionActive is set. Either way message 2607 is shown with string
     * id slot + 2570.
     */
    private static void selectSlot(int slot) {
        if (slot <= 2) {
            saveData[103] = (byte) (slot + 16);
            flushSaveData();
            markDirty(true, false);
            applyProfileToHuman();
        } else {
            saveData[173] = (byte) (7 - slot + 2572 - 2570);
            markDirty(false, true);
            if (!tableSessionActive) {
                cardStyleOffset = saveData[173];
            }
        }
        showMessageWithFlags(formatWithIdText(2607, slot + 2570), 0, true, true);
    }

    /**
     * With force, the status is re-read except in states 7 and 2, which are dispatched from the
     * stored value. States 1 and 9 build entry 2, 3 and 8 build entry 21, 6 and 10 run
     * commitPending, 7 confirms the purchase and builds entry 4, and 2 and 12 set flag 214 bit 0
     * unless currentCode is "http_2d"; 4 and 5 do nothing.
     */
    private static final void advanceState(boolean force) {
        if (force) {
            if ((purchaseState != 7 ? (true) : false) & (purchaseState != 2 ? (true) : false)) {
                purchaseState = ScreenBase.purchaseStatus();
            }
        }
        switch (purchaseState) {
            case 0 -> {
                try {
                    ScreenBase.submit(languageCodes[languageIndex]);
                } catch (Exception ignored) {
                    // a failed request leaves the state to be re-read below
                }
                purchaseState = ScreenBase.purchaseStatus();
                return;
            }
            case 1 -> {
                openDialog(2, 13, true);
                return;
            }
            case 2 -> {
                if (!"http_2d".equals(currentCode())) {
                    setFlag(214, 0, true);
                    markDirty(true, false);
                }
                openDialog(3, 13, true);
                return;
            }
            case 3 -> {
                openDialog(21, 13, true);
                // Unlike state 0, this submit is not wrapped, so an exception from it propagates
                // to the caller.
                ScreenBase.submit(languageCodes[languageIndex]);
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
                openDialog(4, 13, true);
                return;
            }
            case 8 -> {
                openDialog(21, 13, true);
                return;
            }
            case 9 -> {
                openDialog(2, 13, true);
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
                    purchaseState = ScreenBase.purchaseStatus();
                    openDialog(2, 13, true);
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
     * Runs at most once per prepareChoice because purchasePending is cleared; purchaseEntryIndex 1 starts entry 3,
     * and the forced advanceState then re-reads the status.
     */
    private static void commitPending() {
        if (purchasePending) {
            ScreenBase.startPurchase(2 + purchaseEntryIndex);
            purchasePending = false;
            advanceState(true);
        }
    }

    /**
     * With no free slot left, the bought pack is paid as score from packPayouts, for example pack
     * 2 adds packPayouts[1]; otherwise the first free slot is flagged 271, cleared from 273 and
     * selected. Both paths submit and set state 6, so the next advanceState call runs
     * commitPending.
     */
    private static void confirmChoice() {
        if (findFirstFreeSlot() == -1) {
            boughtSlot = ScreenBase.purchasedPack();
            wheelCell = 2065;
            addScore(packPayouts[ScreenBase.purchasedPack() - 1], false);
        } else {
            int slot = boughtSlot = findFirstFreeSlot();
            setFlag(271, slot, true);
            setFlag(273, slot, false);
            markDirty(false, true);
            selectSlot(boughtSlot);
            wheelCell = 2608;
        }
        ScreenBase.submit(languageCodes[languageIndex]);
        purchaseState = 6;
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
                sec6Marks = new int[14];
                sec6Hover = new int[14];
                sec6Icons = new int[14];
                sec6Labels = new String[14];
                sec6TextIds = new int[14];
                for (int index = 0; index < 14; ++index) {
                    sec6TextIds[index] = index + 2504;
                    sec6Icons[index] = index + 38;
                    sec6Labels[index] = formatNumber(sec6Prices[index], true);
                }
                sec4Marks = new int[8];
                sec4Hover = new int[8];
                sec4Icons = new int[8];
                sec4Labels = new String[8];
                sec4TextIds = new int[8];
                for (int index = 0; index < 8; ++index) {
                    sec4Icons[index] = index + 8;
                    sec4TextIds[index] = index + 2172;
                    sec4Labels[index] = formatNumber(sec4Prices[index], true);
                }
                sec3Marks = new int[8];
                sec3Hover = new int[8];
                sec3Icons = new int[8];
                sec3Labels = new String[8];
                sec3TextIds = new int[8];
                for (int index = 0; index < 8; ++index) {
                    sec3Icons[index] = index;
                    sec3TextIds[index] = index + 2164;
                    sec3Labels[index] = formatNumber(sec3Prices[index], true);
                }
                sec5Marks = new int[8];
                sec5Icons = new int[8];
                sec5Labels = new String[8];
                sec5TextIds = new int[8];
                sec5Hover = new int[8];
                for (int index = 0; index < 8; ++index) {
                    sec5Icons[index] = index + 16;
                    sec5TextIds[index] = index + 2180;
                    sec5Labels[index] = formatNumber(sec5Prices[index], true);
                }
                sec7Marks = new int[16];
                sec7Hover = new int[16];
                sec7Icons = new int[16];
                sec7Labels = new String[16];
                sec7TextIds = new int[16];
                for (int index = 0; index < 16; ++index) {
                    sec7Icons[index] = index;
                    sec7TextIds[index] = index + 2188;
                    sec7Labels[index] = formatNumber(sec7Prices[index], true);
                }
                resetItems(false);
                initItemState(76, 4);
                initItemState(42, 4);
                // Reopens the last section, and the selection is clamped to 0 because
                // refreshSelection uses it as an array index.
                beginSection(shopSection);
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
                sec7Marks = null;
                sec7Hover = null;
                sec7Icons = null;
                sec7TextIds = null;
                sec5Marks = null;
                sec5Hover = null;
                sec5Icons = null;
                sec5TextIds = null;
                sec3Marks = null;
                sec3Hover = null;
                sec3Icons = null;
                sec3TextIds = null;
                sec4Marks = null;
                sec4Hover = null;
                sec4Icons = null;
                sec4TextIds = null;
                sec6Marks = null;
                sec6Hover = null;
                sec6Icons = null;
                sec6TextIds = null;
                clearStrings(sec6Labels);
                clearStrings(sec3Labels);
                clearStrings(sec4Labels);
                clearStrings(sec5Labels);
                clearStrings(sec7Labels);
                sec6Labels = null;
                sec3Labels = null;
                sec4Labels = null;
                sec5Labels = null;
                sec7Labels = null;
            }
            case 2 -> {
                pendingRedraw = true;
                // Clicks on menu 42: item 13 leaves the shop, 17 is ignored, and any other item is
                // taken as a section number and opened with selection and scroll reset. Clearing
                // shopPressArmed skips the owned-row effect 25 on the first press after the switch.
                if (pressedLayout == 42 && itemClicked) {
                    switch (pressedItem) {
                        case 13 -> {
                            if (!wheelReplayQueued) {
                                queueEffect(0);
                            }
                            resetAndQueue(true, true);
                            shopSelectedRow = 0;
                            ScreenBase.selected = 0;
                            cardStyleOrShopScroll = 1;
                        }
                        case 17 -> {
                        }
                        default -> {
                            shopPressArmed = false;
                            shopSelectedRow = 0;
                            cardStyleOrShopScroll = 1;
                            queueEffect(9);
                            beginSection(pressedItem);
                            ScreenBase.resetScroll();
                        }
                    }
                }
                // Selection runs every frame, then the slider syncs as in runStep, with cardStyleOrShopScroll
                // keeping the scroll so showGridPage can restore it.
                refreshSelection();
                if (handleInput(2)) {
                    sliderCurrentValue = -ScreenBase.scrollPos;
                    updateSliderLayout();
                    cardStyleOrShopScroll = ScreenBase.scrollPos;
                }
                if (updateSlider()) {
                    cardStyleOrShopScroll = ScreenBase.scrollPos = -sliderCurrentValue;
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
     * section 6 alone uses sectionBitOffset 1, so row n tests flag bit n + 1. All tabs 3 to 7 are dimmed
     * first so only the chosen one ends highlighted; another number keeps the previous active
     * arrays but still lays out the slider.
     */
    private static final void beginSection(int section) {
        sectionBitOffset = 0;
        shopSection = section;
        switch (section) {
            case 3 -> {
                sectionFlagId = 168;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(sec3Marks, sec3Hover, sec3TextIds, sec3Icons, sec3Labels, sec3Prices, sectionFlagId);
            }
            case 4 -> {
                sectionFlagId = 169;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(sec4Marks, sec4Hover, sec4TextIds, sec4Icons, sec4Labels, sec4Prices, sectionFlagId);
            }
            case 5 -> {
                sectionFlagId = 170;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(sec5Marks, sec5Hover, sec5TextIds, sec5Icons, sec5Labels, sec5Prices, sectionFlagId);
            }
            case 6 -> {
                sectionBitOffset = 1;
                sectionFlagId = 171;
                ScreenBase.setItemValue(43, 2, 10);
                showGridPage(sec6Marks, sec6Hover, sec6TextIds, sec6Icons, sec6Labels, sec6Prices, sectionFlagId);
            }
            case 7 -> {
                sectionFlagId = 174;
                ScreenBase.setItemValue(43, 2, 20);
                showGridPage(sec7Marks, sec7Hover, sec7TextIds, sec7Icons, sec7Labels, sec7Prices, sectionFlagId);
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
        sliderLayoutId = 42;
        sliderItemId = 16;
        ScreenBase.loadItem(sliderLayoutId, sliderItemId);
        sliderTrackLength = ScreenBase.itemY - (halfWidth << 1);
        sliderTrackStart = ScreenBase.itemX + halfWidth;
        sliderMinValue = 0;
        sliderMaxValue = -ScreenBase.scrollHeight;
        sliderCurrentValue = -ScreenBase.scrollPos;
        sliderStep = 1;
        sliderVertical = false;
        updateSliderLayout();
    }

    /**
     * Makes the given arrays the active set that refreshSelection and markUnavailable write, then
     * opens list 42 and binds only non-null columns. Owned rows are relabelled before binding
     * except in section 7, whose rows are counters rather than flags. The scroll restarts at
     * shopSelectedRow, clamped at 0, with cardStyleOrShopScroll.
     */
    private static final void showGridPage(int[] marks, int[] hover, int[] textIds, int[] icons, String[] names, int[] prices, int flagId) {
        ScreenBase.resetLayout();
        activeListMarks = marks;
        activeListTextIds = textIds;
        activeListLabels = names;
        activeListIcons = icons;
        activeListPrices = prices;
        activeListHover = hover;
        if (flagId >= 0) {
            if (shopSection != 7) {
                markUnavailable(flagId, activeListLabels.length);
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
        startScroll(shopSelectedRow >= 0 ? shopSelectedRow : 0, false, cardStyleOrShopScroll);
    }

    private static final void markUnavailable(int kind, int count) {
        // Each row whose flag bit (index + sectionBitOffset) is set gets text 2212 and loses its mark,
        // so an owned row never shows as chosen; the active arrays must already be set.
        for (int index = 0; index < count; ++index) {
            if (testFlag(kind, index + sectionBitOffset)) {
                activeListLabels[index] = ScreenBase.getString(2212);
                activeListMarks[index] = 0;
            }
        }
    }

    /**
     * Needs activeListMarks and activeListPrices set and ScreenBase.selected inside them, because both are
     * indexed without bounds checks.
     */
    private static final void refreshSelection() {
        shopSelectedRow = ScreenBase.selected;
        if (ScreenBase.selectPressed) {
            if (shopPressArmed) {
                if (testFlag(sectionFlagId, shopSelectedRow + sectionBitOffset)) {
                    queueEffect(25);
                }
            } else {
                shopPressArmed = true;
            }
            fillIntBlock(activeListMarks);
            activeListMarks[shopSelectedRow] = 1;
            if (sectionFlagId >= 0) {
                if (shopSection != 7) {
                    markUnavailable(sectionFlagId, activeListLabels.length);
                }
            }
            pendingRedraw = true;
        } else if (activeListHover != null) {
            fillIntBlock(activeListHover);
            if (ScreenBase.hovered == ScreenBase.selected) {
                if (ScreenBase.selected != -1) {
                    activeListHover[ScreenBase.hovered] = 1;
                }
            }
        }
        // In sections 3 to 6 an owned row stops here, so it can be marked but never bought;
        // section 7 has no such check, so its rows can be bought repeatedly.
        switch (shopSection) {
            case 3 -> {
                if (testFlag(168, shopSelectedRow)) {
                    return;
                }
                break;
            }
            case 4 -> {
                if (testFlag(169, shopSelectedRow)) {
                    return;
                }
                break;
            }
            case 5 -> {
                if (testFlag(170, shopSelectedRow)) {
                    return;
                }
                break;
            }
            case 6 -> {
                if (testFlag(171, shopSelectedRow + sectionBitOffset)) {
                    return;
                }
                break;
            }
        }
        // shopActivatedRow keeps the activated row, or 0 when none, and is compared with selected below
        // for effect 9.
        if (ScreenBase.activated != -1) {
            shopActivatedRow = ScreenBase.activated;
        } else {
            shopActivatedRow = 0;
        }
        if (ScreenBase.selectPressed) {
            if (ScreenBase.selected == ScreenBase.activated) {
                // When the price exceeds readInt(218) nothing is bought: effect 25 plays,
                // requiredAmount keeps the price and entry 13 opens. Example: price 500 with 300
                // available.
                if (activeListPrices[shopSelectedRow] > readInt(218)) {
                    queueEffect(25);
                    requiredAmount = activeListPrices[shopSelectedRow];
                    openDialog(13, 13, true);
                    return;
                }
                if (shopPressArmed) {
                    queueEffect(1);
                }
                if (sectionFlagId >= 0) {
                    switch (shopSection) {
                        // Sections 3 to 6 set the ownership flag; section 6 also writes selected +
                        // 1 into byte 103, the byte isSlotFilled reads for slots 0..2. Section 7
                        // instead increments a 16-bit counter at sectionFlagId + 2 * selected, so row
                        // 2 updates offset 178.
                        default -> {
                            setFlag(sectionFlagId, ScreenBase.selected + sectionBitOffset, true);
                            if (shopSection == 6) {
                                int page = ScreenBase.selected + 1;
                                saveData[103] = (byte) page;
                                flushSaveData();
                                markDirty(false, true);
                                applyProfileToHuman();
                            }
                        }
                        case 7 -> {
                            short value = (short) readUnsignedShort(sectionFlagId + (ScreenBase.selected << 1));
                            putShort(sectionFlagId + (ScreenBase.selected << 1), value + 1);
                        }
                    }
                    // The price is deducted through a negative score; indexing by selected matches
                    // shopSelectedRow, which was copied from it at the start.
                    addScore(-activeListPrices[ScreenBase.selected], false);
                }
                shopPressArmed = false;
                markDirty(true, false);
                // Marks are redrawn right after buying so the bought row already shows text 2212
                // this frame.
                fillIntBlock(activeListMarks);
                activeListMarks[shopSelectedRow] = 1;
                if (sectionFlagId >= 0) {
                    if (shopSection != 7) {
                        markUnavailable(sectionFlagId, activeListLabels.length);
                    }
                }
            } else if (ScreenBase.selected != shopActivatedRow && shopPressArmed) {
                queueEffect(9);
            }
        }
    }

    /**
     * codeDigits must already be allocated; every slot is reset to -1, which syncFlags shows as
     * "-".
     */
    private static void clearFlags() {
        codeDigitCount = 0;
        for (int index = 0; index < 5; ++index) {
            codeDigits[index] = -1;
        }
    }

    /**
     * Slot n goes to text n + 10 of item group 54, so the five slots fill texts 10 to 14.
     */
    private static void syncFlags() {
        for (int index = 0; index < 5; ++index) {
            ScreenBase.setText(54, index + 10, codeDigits[index] >= 0 ? String.valueOf(codeDigits[index]) : "-");
        }
    }

	// ---- Prize wheel, store input, dates and save-data cells ----
	/*
	 * Runs a card-and-reel game screen with four handlers: a code-entry menu, a list of owned slot
	 * items, a weighted prize wheel and a store panel. Each handler takes a phase number: 0 builds the
	 * items, 1 releases or pauses, and 2 runs once per frame, consuming the pending command
	 * (pressedLayout and pressedItem) raised by the base screen. Every piece of state is a static
	 * field, so each phase-2 call continues from where the last frame stopped, using frameDelta as the
	 * elapsed time. Balance, flags and counters live in a persistent store reached through readInt,
	 * testFlag and setFlag at fixed offsets, and saveData holds a separate block of per-board bytes.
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
                if (advanceStatePending) { advanceState(true); advanceStatePending = false; }
                if (refreshNeeded) { resetSelection(); }
                if (purchaseState == 1) {
                    // Polling happens only while the state is 1. Any other result ends the wait: 8
                    // leads to entry 21, and every other result advances the state.
                    if ((purchaseState = ScreenBase.purchaseStatus()) != 1) {
                        if (purchaseState == 8) { openDialog(21, 13, true); } else { advanceState(true); }
                    }
                }
                if (pressedLayout == 54 && itemClicked) {
                    switch (pressedItem) {
                        case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: {
                            // Maps the command to its digit, so command 18 stores 3. Once five
                            // digits are held, further presses are dropped but still trigger the
                            // sound and syncFlags.
                            queueEffect(20); int g = pressedItem - 15;
                            if (codeDigitCount < 5) codeDigits[codeDigitCount++] = g; syncFlags(); return;
                        }
                        case 25: queueEffect(20); clearFlags(); syncFlags(); return;
                        case 26: queueEffect(20);
                            // Writes -1 into the freed slot so the removed digit no longer counts
                            // as held.
                            if (codeDigitCount > 0) codeDigits[--codeDigitCount] = -1; syncFlags(); return;
                        case 27: queueEffect(1); openDialog(25, 13, true); break;
                        case 28:
                            if (codeDigitCount == 5) {
                                markDirty(false, true); resetAndQueue(true, true); flushSaveData();
                                if (hasSelection()) {
                                    // join the entered digits into one number, -1 if any entry is not a digit
                                    int[] slots; int value;
                                    if ((slots = codeDigits).length != 0) {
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
                                        openDialog(4, 13, screenHistory[(historyDepth - 1) % 5] == 43);
                                    } else { queueEffect(25); openDialog(5, 13, true); }
                                }
                            } else { queueEffect(25); showMessageWithFlags(ScreenBase.getString(2545), 0, true, true); }
                            return;
                        case 43: queueEffect(0); clearFlags(); openDialog(3, 13, false); purchaseDialogOrigin = 43;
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
                bonusListEmpty = count == 0;
                ScreenBase.setVisible(88, 5, bonusListEmpty);
                ScreenBase.setVisible(88, 6, !bonusListEmpty);
                if (!bonusListEmpty) {
                    ScreenBase.openList(88, 11, 89, 1, 3, true);
                    // The four column arrays are parallel, one entry per listed row, and are bound
                    // to list columns below. They must be rebuilt whenever count changes.
                    activeListIcons = new int[count]; activeListTextIds = new int[count];
                    activeListHover = new int[count]; activeListMarks = new int[count];
                    int index = 0;
                    for (int slot = 0; slot < slotMap.length; slot++) {
                        // activeListIcons keeps the combined slot index (0 to 23) and activeListTextIds
                        // offsets it to a string id. With slots 3 and 10 set, the tables become
                        // [3,10] and [2167,2174].
                        if (slotMap[slot]) { activeListIcons[index] = slot; activeListTextIds[index] = slot + 2164; index++; }
                    }
                    ScreenBase.setIntColumn(2, 0, activeListIcons); ScreenBase.setIntColumn(4, 2, activeListTextIds);
                    ScreenBase.setIntColumn(5, 7, activeListHover); ScreenBase.setIntColumn(5, 5, activeListMarks);
                    ScreenBase.loadItem(88, 10);
                    int itemWidth = spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame);
                    sliderLayoutId = 88;
                    sliderItemId = 8;
                    sliderVertical = true;
                    ScreenBase.loadItem(sliderLayoutId, sliderItemId);
                    // The slider track spans the area minus one item width on each side. For
                    // example, ScreenBase.itemWidth 200 and itemWidth 12 give a track 176 wide that starts 12
                    // pixels in.
                    sliderTrackLength = ScreenBase.itemWidth - (itemWidth << 1);
                    sliderTrackStart = ScreenBase.itemX + itemWidth; sliderMinValue = 0;
                    // Scroll values are negated here, and again when copied back in phase 2, so
                    // that sliderCurrentValue and sliderMaxValue move in the opposite direction to the list's
                    // ScreenBase.scrollPos.
                    sliderMaxValue = -ScreenBase.scrollHeight; sliderCurrentValue = -ScreenBase.scrollPos; sliderStep = 1;
                    updateSliderLayout();
                }
                // The scroll items appear only when the list exists and has somewhere to scroll.
                boolean showAll = !bonusListEmpty && ScreenBase.scrollHeight != 0;
                ScreenBase.setVisible(88, 3, showAll);
                ScreenBase.setVisible(88, 10, showAll);
                ScreenBase.refresh();
                return;
            }
            case 1: resetItem(88); activeListMarks = null; activeListTextIds = null; activeListHover = null; activeListIcons = null; return;
            case 2:
                if (getPressedValue(88) == 7) { queueEffect(0); resetAndQueue(true, true); return; }
                if (!bonusListEmpty) {
                    // Input and the slider are synced both ways: a scroll from input moves the
                    // slider, and a slider drag writes the list scroll.
                    if (handleInput(1)) { sliderCurrentValue = -ScreenBase.scrollPos; updateSliderLayout(); }
                    if (updateSlider()) { ScreenBase.scrollPos = -sliderCurrentValue; }
                    if (ScreenBase.selectPressed) {
                        fillIntBlock(activeListMarks); activeListMarks[ScreenBase.selected] = 1; queueEffect(1);
                        // Selecting the same row twice in a row opens entry 22 for that row's
                        // slot. The first selection only marks the row in activeListMarks.
                        if (ScreenBase.selected == ScreenBase.activated) { sellBonusIndex = activeListIcons[ScreenBase.selected]; openDialog(22, 8, true); }
                    } else {
                        fillIntBlock(activeListHover);
                        // Only a press on the focused row is marked in activeListHover, which keeps the
                        // pressed highlight on a single row.
                        if (ScreenBase.hovered == ScreenBase.selected && ScreenBase.selected != -1) { activeListHover[ScreenBase.hovered] = 1; }
                    }
                }
                return;
        }
    }

    /**
     * Indexes 0 to 7 read sec3Prices, 8 to 15 read sec4Prices, and 16 and up read sec5Prices,
     * each rebased to 0. Index 18, for example, reads sec5Prices[2].
     */
    private static int lookupBaseValue(int index) {
        return (index < 8) ? sec3Prices[index] : (index < 16) ? sec4Prices[index - 8] : sec5Prices[index - 8 - 8];
    }

    /**
     * Starts a wheel spin: hides the spin controls, sets a random spin duration and starting row,
     * and picks the stopping row in advance from a cumulative table. The free modes use the
     * current level's row of freeModeOdds on a 0–100 roll, mode 3 uses cumulativeWeights on a
     * 0–10000 roll, and mode 2 uses modeTwoOdds.
     */
    private static void pickRandomOutcome() {
        queueEffect(3); wheelRoundActive = true;
        ScreenBase.setVisible(59, 7, false); ScreenBase.setVisible(59, 8, false); ScreenBase.setVisible(59, 5, false);
        ScreenBase.setVisible(59, 6, false); ScreenBase.setVisible(59, 9, false); ScreenBase.refresh();
        spinBudget = spinStart = ScreenBase.random(3000, 5000);
        wheelCell = ScreenBase.random(0, wheelCellCount);
        if (wheelMode == 1 || wheelMode == 0) {
            int roll = ScreenBase.random(0, 100);
            // Each table entry is an upper bound on the roll, and a row wins when the roll lies
            // above the previous bound and at or below its own. With bounds 10, 40, 100 a roll of
            // 25 selects row 1. A roll above every bound leaves wheelStopCell as it was.
            if (roll <= freeModeOdds[freeWheelLevel - 1][0]) { wheelStopCell = 0; return; }
            for (int idx = 1; idx < freeModeOdds[freeWheelLevel - 1].length; idx++) {
                if (roll > freeModeOdds[freeWheelLevel - 1][idx - 1] && roll <= freeModeOdds[freeWheelLevel - 1][idx]) { wheelStopCell = idx; return; }
            }
        } else if (wheelMode == 3) {
            int roll = ScreenBase.random(0, 10000);
            if (roll <= cumulativeWeights[0]) { wheelStopCell = 0; return; }
            for (int idx = 1; idx < cumulativeWeights.length; idx++) {
                if (roll > cumulativeWeights[idx - 1] && roll <= cumulativeWeights[idx]) { wheelStopCell = idx; return; }
            }
        } else {
            int roll = ScreenBase.random(0, 100);
            if (roll <= modeTwoOdds[0]) { wheelStopCell = 0; return; }
            for (int idx = 1; idx < modeTwoOdds.length; idx++) {
                if (roll > modeTwoOdds[idx - 1] && roll <= modeTwoOdds[idx]) { wheelStopCell = idx; return; }
            }
        }
    }

    /**
     * When a round is still running, every wheel cell is made visible again and the paid stake is
     * added back through addScore. Both steps are skipped if no round is active.
     */
    private static void clearRoundState() {
        if (wheelRoundActive) {
            for (int i = 0; i < wheelCellCount; i++) ScreenBase.setVisible(59, i + 32, true);
            addScore(wheelStake, false);
            pauseTimer = 0;
        }
        wheelRoundActive = false;
    }

    /**
     * Modes 2 and 3 cost 500 and 2000. Every other mode is free and returns 0, which the wheel
     * label shows as text instead of a number.
     */
    private static final int getStakeForMode() {
        return (wheelMode == 2) ? 500 : (wheelMode == 3) ? 2000 : 0;
    }

    /**
     * Phase 0 configures panel 59 for wheelMode and fills the wheel cells from activeWheelTable. Phase 1
     * pauses the player during a round. Phase 2 runs the spin, then a blinking pause on the
     * winning cell, then pays the prize. The tables and counters are reset in phase 0 only when no
     * round is active, so returning to the screen mid-round keeps the current spin.
     */
    private static void handleSpinInput(int phase) {
        switch (phase) {
            case 0:
                if (wheelRoundActive) resumePlayer();
                if ((wheelMode == 0 || wheelMode == 1) && testFlag(156, 0)) setFlag(156, 0, false);
                resetItems(false);
                initItemState(59, 4);
                if (wheelMode != 0) initItemState(76, 4);
                ScreenBase.setVisible(76, 7, true);
                if (!wheelRoundActive) {
                    wheelCellCount = 10; wheelAngle = 0; freeAllBubbles();
                    switch (wheelMode) {
                        case 3:
                            // Once flag 171 slot 15 is set (the -2 prize), cell 2 of mode 3
                            // becomes a 5000 prize and its frame changes from 25 to 20.
                            modeThreeTable[0][2] = testFlag(171, 15) ? 5000 : -2;
                            modeThreeTable[1][2] = testFlag(171, 15) ? 20 : 25;
                            ScreenBase.setTextId(59, 4, 2417); ScreenBase.setFrame(59, 1, 5); ScreenBase.setFrame(59, 42, 8); ScreenBase.setFrame(59, 0, 6);
                            activeWheelTable = modeThreeTable; break;
                        case 2:
                            ScreenBase.setTextId(59, 4, 2418); ScreenBase.setFrame(59, 1, 4); ScreenBase.setFrame(59, 42, 7); ScreenBase.setFrame(59, 0, 2);
                            activeWheelTable = modeTwoTable; break;
                        case 1: case 0:
                            ScreenBase.setTextId(59, 4, 2089); ScreenBase.setFrame(59, 1, 3); ScreenBase.setFrame(59, 42, 6); ScreenBase.setFrame(59, 0, 5);
                            activeWheelTable = freeModeTable; break;
                    }
                    wheelCell = 0; wheelRoundActive = false; wheelWinAnnounced = false;
                }
                for (int index = 0; index < wheelCellCount; index++) {
                    ScreenBase.setFrame(59, index + 32, activeWheelTable[1][index]);
                    ScreenBase.setFrame(59, index + 10, activeWheelTable[2][index]);
                    // Frames 22, 25 and 35 mark special cells, whose negative values -2, -1 and -3
                    // are shown as fixed strings. All other cells show the number itself.
                    if ((activeWheelTable[1][index] == 22) | (activeWheelTable[1][index] == 25) | (activeWheelTable[1][index] == 35)) {
                        int icon = (activeWheelTable[0][index] == -2) ? 2533 : (activeWheelTable[0][index] == -1) ? 2534 : (activeWheelTable[0][index] == -3) ? 2616 : -1;
                        ScreenBase.setText(59, index + 20, (icon == -1) ? formatNumber(activeWheelTable[0][index], true) : ScreenBase.getString(icon));
                    } else {
                        ScreenBase.setText(59, index + 20, formatNumber(activeWheelTable[0][index], true));
                    }
                }
                ScreenBase.setVisible(59, 7, !wheelRoundActive); ScreenBase.setVisible(59, 8, !wheelRoundActive); ScreenBase.setVisible(59, 5, !wheelRoundActive);
                ScreenBase.setTextId(59, 6, (wheelMode == 0) ? 2088 : 2128); ScreenBase.setVisible(59, 6, !wheelRoundActive);
                ScreenBase.setVisible(59, 9, !wheelRoundActive && (wheelMode != 0 || wheelMode != 1));
                ScreenBase.setText(59, 9, formatWithId(2419, getStakeForMode() == 0 ? ScreenBase.getString(2615) : formatNumber(getStakeForMode(), true)));
                if ((wheelMode == 0 || wheelMode == 1)) {
                    // The saved level goes up by one in the range 0 to 4, so a saved 4 gives 5. A
                    // saved 5, or a negative value, restarts at 1. freeWheelLevel therefore stays
                    // between 1 and 5, as the freeModeOdds row lookup needs.
                    if ((freeWheelLevel = saveData[147]) >= 0 && freeWheelLevel != 5) freeWheelLevel++; else freeWheelLevel = 1;
                }
                needsLayout = true; return;

            case 1:
                if (wheelRoundActive) pausePlayer(); return;

            case 2:
                // A bet queued from elsewhere is charged once here. When the balance is short,
                // requiredAmount tells entry 13 how much the player needs.
                if (wheelReplayQueued) {
                    if (tryPayStake(wheelMode, true)) pickRandomOutcome();
                    else { requiredAmount = getStakeForMode(); openDialog(13, 13, true); }
                    wheelReplayQueued = false;
                }
                int delta = frameDelta;
                if (spinBudget > 0) {
                    if (spinBudget > spinStepTime << 1) spinBudget -= delta;
                    if ((spinTimer -= delta) <= 0) {
                        // Each step gets longer as the spin goes on, from the elapsed budget
                        // divided by 20 and bounded by 25 and 200. With spinStart 4000 and
                        // spinBudget 3000, the step is 50.
                        spinStepTime = ScreenBase.clamp(25, 200, (spinStart - spinBudget) / 20);
                        // the reel stops only after it has slowed down and reached the chosen row
                        settle: {
                            do {
                                // Rows keep advancing only while the timer is not positive, so a
                                // large frameDelta steps several rows in one frame.
                                if (spinTimer > 0) break settle;
                                wheelCell = ++wheelCell % wheelCellCount; spinTimer += spinStepTime;
                            } while (spinBudget > spinStepTime << 1 || wheelCell != wheelStopCell);
                            spinBudget = 0;
                        }
                    }
                    needsLayout = true;
                } else if (wheelRoundActive) {
                    if (pauseTimer != 0) {
                        if ((pauseTimer -= delta) <= 0) {
                            queueEffect(5); freeAllBubbles();
                            // The winning cell's value decides the prize. -2 unlocks the mode 3
                            // bonus cell, -3 adds one to a random counter among 16 stored as
                            // shorts from offset 174, -1 gives a mystery prize, and any other
                            // value is added to the balance as coins.
                            switch (activeWheelTable[0][wheelCell]) {
                                case -2: setFlag(171, 15, true); bonusCellWon = true; break;
                                case -3: {
                                    wonGridCard = ScreenBase.random(0, 16);
                                    // Counter n sits at byte offset 174 + 2n, so wonGridCard 3
                                    // reads and writes offset 180.
                                    short value = (short) readUnsignedShort(174 + (wonGridCard << 1));
                                    putShort(174 + (wonGridCard << 1), value + 1); flushSaveData(); break;
                                }
                                default:
                                    addScore(wonCoinAmount = activeWheelTable[0][wheelCell], false); break;
                                case -1: {
                                    int roll = ScreenBase.random(0, 100);
                                    pickPrize: {
                                        // Only in paid modes, a roll above 98 grants one of flag
                                        // 169 slots 4 to 7 that is not yet owned. On a roll of 99
                                        // with all four already owned, it falls back to a coin
                                        // prize.
                                        if (wheelMode != 1 && wheelMode != 0 && roll > 98) {
                                            if (roll == 99) {
                                                int[] slots = {4, 5, 6, 7};
                                                boolean allOwned = true;
                                                for (int k = 0; k < slots.length; k++) allOwned &= testFlag(169, slots[k]);
                                                if (allOwned) break pickPrize;
                                            }
                                            do { wonBonusItem = ScreenBase.random(4, 8); } while (testFlag(169, wonBonusItem));
                                            setFlag(169, wonBonusItem, true); flushSaveData(); break;
                                        }
                                    }
                                    // Rerolls random cells until it lands on a positive amount, so
                                    // the special negative cells are never paid as coins. The
                                    // table row needs at least one positive entry for the loop to
                                    // end.
                                    do { wonCoinAmount = activeWheelTable[0][ScreenBase.random(0, activeWheelTable[0].length)]; } while (wonCoinAmount <= 0);
                                    addScore(wonCoinAmount, false); break;
                                }
                            }
                            markDirty(true, true);
                            // Free modes save the advanced level to saveData[147] together with
                            // the current time, which phase 0 reads back to pick the next level.
                            if (wheelMode == 1 || wheelMode == 0) {
                                long currentTimeMillis = System.currentTimeMillis();
                                int level = freeWheelLevel; saveData[147] = (byte) level;
                                setSaveTime(currentTimeMillis); markDirty(true, false);
                            }
                            openDialog(7, 13, true); wheelRoundActive = false;
                            ScreenBase.setVisible(59, 32 + wheelCell, true); pauseTimer = 0;
                        } else {
                            // The winning cell blinks with blinkPhase(400) until pauseTimer runs
                            // out. The first blinking frame releases the player and plays the
                            // sound for the mode.
                            ScreenBase.setVisible(59, 32 + wheelCell, blinkPhase(400));
                            if (!wheelWinAnnounced) {
                                wheelWinAnnounced = true; releasePlayer();
                                switch (wheelMode) { case 1: case 0: queueEffect(30); break;
                                    case 2: queueEffect(29); break; case 3: queueEffect(31); break; }
                            }
                        }
                        needsLayout = true;
                    } else { pauseTimer = 3000; ScreenBase.loadItem(59, 32 + wheelCell); }
                }
                ScreenBase.setVisible(59, 31, wheelRoundActive); ScreenBase.setFrame(59, 31, 9 + wheelCell);
                if (pressedLayout == 59 && itemClicked) {
                    switch (pressedItem) {
                        case 7:
                            queueEffect(1);
                            if (tryPayStake(wheelMode, true)) pickRandomOutcome();
                            else { requiredAmount = getStakeForMode(); openDialog(13, 13, true); }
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
                    wheelStake = 500; }
                else return false; break;
            case 3:
                if (readInt(218) >= 2000) { if (charge) addScore(-2000, false);
                    wheelStake = 2000; }
                else return false; break;
        }
        markDirty(true, true); return true;
    }

    /**
     * Phase 0 picks a panel by difficulty and fills it with the current stageXpRewards row.
     * Difficulties 0 and 3 share panel 28, and any unknown difficulty leaves eventStorePanelId at -1. Phase
     * 2 treats eventStorePanelId -1 as a direct open of palette 25. Otherwise it handles the panel's
     * commands: 2 goes back, and any other command tries to buy at the row's price.
     */
    private static void handleTableEntryScreen(int phase) {
        switch (phase) {
            case 0:
                resetItems(false); initItemState(76, 4);
                switch (gameMode) {
                    case 0: case 3: eventStorePanelId = 28;
                        ScreenBase.setText(28, 4, ScreenBase.formatText(ScreenBase.getString(23 + gameMode), languageIds[languageIndex]));
                        ScreenBase.setText(28, 9, formatTableField(2)); ScreenBase.setText(28, 10, formatTableField(3)); ScreenBase.setText(28, 12, formatTableField(5));
                        ScreenBase.setText(28, 15, ScreenBase.getString(19 + careerStage)); ScreenBase.setText(28, 11, formatTableField(4));
                        ScreenBase.setTextId(eventStorePanelId, 16, getTableField(1)); break;
                    case 1: eventStorePanelId = 27; ScreenBase.setText(27, 10, formatTableField(2)); ScreenBase.setText(27, 11, formatTableField(3));
                        ScreenBase.setText(27, 13, formatTableField(5)); ScreenBase.setText(27, 14, ScreenBase.getString(19 + careerStage));
                        ScreenBase.setText(27, 12, formatTableField(4)); ScreenBase.setTextId(eventStorePanelId, 16, getTableField(1)); break;
                    case 2: eventStorePanelId = 29; ScreenBase.setText(29, 8, formatTableField(2)); ScreenBase.setText(29, 9, formatTableField(3));
                        ScreenBase.setText(29, 10, formatTableField(4)); ScreenBase.setText(29, 13, ScreenBase.getString(19 + careerStage));
                        ScreenBase.setTextId(eventStorePanelId, 14, getTableField(1)); break;
                    default: eventStorePanelId = -1;
                }
                if (eventStorePanelId != -1) initItemState(eventStorePanelId, 4);
                needsLayout = true; return;
            case 2:
                needsLayout = true; fullRedrawPending = true; fullRedrawFrames = 0;
                if (eventStorePanelId == -1) { eventGame = true; openWithPalette(25, tableLoadWeights, true); return; }
                if (pressedLayout == eventStorePanelId && itemClicked) {
                    switch (pressedItem) {
                        case 2: queueEffect(0); resetAndQueue(true, true); return;
                        default:
                            chipsPerCredit = getTableField(2);
                            // A short balance stops the purchase before anything is deducted.
                            // Otherwise the old balance is kept in balanceBeforeBuyIn before the price
                            // is taken.
                            if (readInt(218) < chipsPerCredit) { requiredAmount = chipsPerCredit; openDialog(13, 13, true); return; }
                            balanceBeforeBuyIn = readInt(218); addScore(-chipsPerCredit, true);
                            markDirty(false, true); queueEffect(1);
                            eventGame = true; openWithPalette(25, tableLoadWeights, true);
                    }
                }
        }
    }

    /**
     * Formats one column of the current row, the row being careerStage * 4 + stageEventIndex (careerStage
     * 2 and stageEventIndex 1 read row 9). Column 3 shows the value and its double, so 30 becomes
     * "30/60". Column 5 is turned into a string id, and any unhandled column returns null.
     */
    private static String formatTableField(int col) {
        short cell = eventSettings[(careerStage << 2) + stageEventIndex][col];
        switch (col) {
            case 2: case 7: return formatNumber(cell, true);
            case 3: return formatNumber(cell, true) + "/" + formatNumber(cell << 1, true);
            case 4: return formatNumber(cell, true);
            case 5: return ScreenBase.getString(cell + 2093);
            default: return null;
        }
    }

    private static int getTableField(int col) {
        return eventSettings[(careerStage << 2) + stageEventIndex][col];
    }

    /**
     * Copies every column from 7 onward of the current row, so a row 10 entries long yields 3
     * extras.
     */
    private static int[] getTableExtraFields() {
        int count, extras[] = new int[count = eventSettings[(careerStage << 2) + stageEventIndex].length - 7];
        for (int k = 0; k < count; k++) extras[k] = eventSettings[(careerStage << 2) + stageEventIndex][k + 7];
        return extras;
    }

    /**
     * Each row takes four bytes starting at offset 131, so row 3, column 3 is byte 146. Values are
     * signed bytes.
     */
    private static int getCareerProgress(int row, int col) {
        return saveData[131 + (row << 2) + col];
    }

    private static void setCareerProgress(int row, int col, int value) {
        // Sets stageUnlockNotice only when cell (3,3) moves from 1 to 2. Any other change to any cell
        // leaves it untouched.
        if (row == 3 && col == 3 && getCareerProgress(row, col) == 1 && value == 2) stageUnlockNotice = true;
        saveData[131 + (row << 2) + col] = (byte) value;
    }

    /**
     * Moves a cell from 0 to 1 and leaves any non-zero value as it is, so a cell at 2 is never
     * reset to 1.
     */
    private static void unlockCareerTable(int row, int col) {
        if (getCareerProgress(row, col) == 0) { setCareerProgress(row, col, 1); }
    }

	// ---- Career set-up, rounds, profile and experience ----
	/**
	 * Runs several menu screens through step-numbered handlers: step 0 builds a screen's widgets, step
	 * 2 reacts each frame to the pending command and the pointer, and step 3 draws extra sprites. The
	 * handlers share static state. pressedLayout, pressedItem and itemClicked carry the last button
	 * press, and sliderItemId, knobReleasePos, sliderMinValue, sliderMaxValue, sliderStep, sliderCurrentValue, sliderLayoutId, knobPixelPos and
	 * sliderHeld configure the one slider that updateSliderLayout and updateSlider move. Progress is
	 * read and written at fixed offsets: 218 holds the balance, 222 the total earned, 230 experience
	 * and saveData[234] the level. Score and experience change only through addScore and
	 * addExperience, which refresh the HUD and call markDirty. unlockAchievement records finished cells in
	 * flag sets 157 and 207 and raises pending flags that checkPending, hasAnyPending and the popup
	 * methods later show.
	 */

    /**
     * Slot screen handler for element group 4. Step 0 prepares the screen, step 2 handles the slot
     * arrows and the four card buttons, and step 3 draws one marker per slot.
     */
    private static void handleCareerMapScreen(int step) {
        switch (step) {
            case 0:
                needsLayout = true;
                // A pending wrap message takes priority over the whole setup, which runs on a
                // later call instead.
                if (stageUnlockNotice) {
                    stageUnlockNotice = false;
                    showMessage(formatWithId(2539, ScreenBase.getString(19 + careerStage)), 29);
                    return;
                }
                if (!isHintPending()) {
                    if (previousScreen == 4 || previousScreen == 39) {
                        playCue(16);
                    }
                    resetItems(false);
                    initItemState(4, 4);
                    initItemState(76, 4);
                    // Screen 33 keeps its current slot. Any other screen selects the last slot in
                    // the unbroken run from 0 whose flag 0 is set, for example flags set for slots
                    // 0 and 1 but not 2 give slot 1. Slots after the first unset one are ignored.
                    if (previousScreen != 33) {
                        int last = 0;
                        for (int i = 0; i < 4 && getCareerProgress(i, 0) != 0; i++) {
                            last = i;
                        }
                        careerStage = last;
                    }
                    showCareerVenue();
                    return;
                }
                break;
            case 2:
                if (pressedLayout == 4 && itemClicked) {
                    switch (pressedItem) {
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
                            // Buttons 8 to 11 map to stageEventIndex 0 to 3, for example button 10
                            // gives 2. It is set before getTableField runs, the same order
                            // updateToggles uses.
                            stageEventIndex = pressedItem - 8;
                            gameMode = getTableField(0);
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
                // Four markers span from ScreenBase.cursorX to the element's x with three equal gaps. For
                // example, ScreenBase.cursorX 10 and ScreenBase.itemX 100 give a step of 30 and markers at 10, 40, 70
                // and 100.
                int slotStep = (ScreenBase.itemX - ScreenBase.cursorX) / 3;
                for (int i = 0; i < 4; i++) {
                    // Frame 54 when the slot's flag 0 is zero and 55 otherwise; the selected slot
                    // always uses 56.
                    int frame = getCareerProgress(i, 0) == 0 ? 54 : 55;
                    if (i == careerStage) {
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
        careerStage = (careerStage + delta + 4) % 4;
        showCareerVenue();
    }

    /**
     * Fills the slot screen with the four cards of the selected slot. For slot 2 these are rows 8
     * to 11 of stageXpRewards.
     */
    private static void showCareerVenue() {
        for (int i = 0; i < 4; i++) {
            short card = eventSettings[(careerStage << 2) + i][0];
            ScreenBase.setText(4, i + 12, ScreenBase.getString(card + 23));
            // Each card owns three consecutive frames starting at 18, and the next frame is used
            // when the card's flag is set. Card 2 gives frame 24, or 25 when flagged.
            int frame = 18 + card * 3;
            if (getCareerProgress(careerStage, i) != 0) {
                frame++;
            }
            ScreenBase.setFrame(4, i + 8, frame);
            ScreenBase.setEnabled(4, i + 8, getCareerProgress(careerStage, i) != 0);
        }
        ScreenBase.setText(4, 16, ScreenBase.getString(19 + careerStage));
        ScreenBase.setFrame(4, 1, careerStage);
        // Text 292 when the slot's first flag is clear, 291 when its fourth flag is set, and 290
        // otherwise.
        ScreenBase.setTextId(4, 21, getCareerProgress(careerStage, 0) == 0 ? 292 : getCareerProgress(careerStage, 3) != 0 ? 291 : 290);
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
                if (previousScreen == 5) {
                    gameMode = 2;
                    tableSeatCount = seatCountOptions.length - 1;
                    hubNextScreen = 0;
                    blindRaiseSpeed = 0;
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
                careerStage = 0;
                stageEventIndex = 0;
                break;
            case 2: {
                if (pressedLayout == 25 && itemClicked) {
                    switch (pressedItem) {
                        case 2:
                            queueEffect(0);
                            resetAndQueue(true, true);
                            break;
                        case 3:
                            queueEffect(1);
                            // the stake table holds the index of the following step
                            tableSeatCount = seatCountOptions[tableSeatCount];
                            if (gameMode == 2) {
                                blindRaiseSpeed = -1;
                            }
                            // The stake has already advanced at this point. If the balance at 218
                            // is below entryCost, requiredAmount is set to the cost, entry 13 is
                            // built, and nothing is charged or started.
                            if (readInt(218) < entryCost) {
                                requiredAmount = entryCost;
                                openDialog(13, 13, true);
                                return;
                            }
                            // The balance is captured before the deduction so that the amount
                            // before the charge stays available.
                            balanceBeforeBuyIn = readInt(218);
                            addScore(-entryCost, true);
                            openWithPalette(25, tableLoadWeights, true);
                            break;
                        case 5:
                            // The effect plays only when the choice actually changes; the toggles
                            // are refreshed either way.
                            if (gameMode != 0) {
                                queueEffect(1);
                            }
                            gameMode = 0;
                            updateToggles();
                            break;
                        case 6:
                            if (gameMode != 2) {
                                queueEffect(1);
                            }
                            gameMode = 2;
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
                    // With no hit this passes -1, which resets knobReleasePos and sliderHeld without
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

        sliderLayoutId = 25;
        sliderItemId = cellId;
        sliderVertical = false;

        if (cellId != -1) {
            ScreenBase.loadItem(sliderLayoutId, sliderItemId);
            // The knob's centre travels from half a knob inside the left edge across the track
            // width minus one knob.
            sliderTrackLength = ScreenBase.itemWidth - frameWidth;
            sliderTrackStart = ScreenBase.itemX + frameWidth / 2;

            switch (cellId) {
                case 29:
                    // Cell 29 ranges over every stake index, cell 30 over speeds 0 to 2, and cell
                    // 31 over 0 to 2 starting at 0.
                    sliderMinValue = 0;
                    sliderMaxValue = seatCountOptions.length - 1;
                    sliderCurrentValue = tableSeatCount;
                    break;
                case 30:
                    sliderMinValue = 0;
                    sliderMaxValue = 2;
                    sliderCurrentValue = hubNextScreen;
                    break;
                case 31:
                    sliderMinValue = 0;
                    sliderMaxValue = 2;
                    sliderCurrentValue = blindRaiseSpeed;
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
        boolean secondMode = gameMode == 2;
        ScreenBase.setSelected(25, 6, secondMode);
        ScreenBase.setSelected(25, 5, !secondMode);
        ScreenBase.setEnabled(25, 6, !secondMode);
        ScreenBase.setEnabled(25, 5, secondMode);
        ScreenBase.setVisible(25, 13, !secondMode);
        ScreenBase.setVisible(25, 10, !secondMode);
        ScreenBase.setVisible(25, 20, !secondMode);
        ScreenBase.setVisible(25, 25, !secondMode);
        ScreenBase.setVisible(25, 31, !secondMode);

        // Overwrites careerStage and stageEventIndex just before the cell lookups, whose results
        // become entryCost, blindRaiseIntervals and tableStartChips.
        careerStage = 4;
        stageEventIndex = secondMode ? 0 : 1;
        entryCost = getTableField(2);
        blindRaiseIntervals = getTableExtraFields();
        tableStartChips = getTableField(4);
        ScreenBase.setTextId(25, 33, getTableField(1));
        ScreenBase.setText(25, 24, formatTableField(3));
        ScreenBase.setText(25, 22, formatTableField(2));
    }

    /**
     * Scrollable 4x4 grid screen using groups 70 and 71. It lists 32 entries and eight line
     * buttons, and links a vertical slider to gridScrollPos.
     */
    private static void handleStickerAlbumScreen(int step) {
        switch (step) {
            case 0: {
                resetItems(false);
                initItemState(70, 4);
                initItemState(71, 4);
                initItemState(76, 4);

                ScreenBase.resetScroll();

                for (int i = 0; i <= 31; i++) {
                    ScreenBase.setTextId(71, i + 89, gridEntryTextIds[i]);

                    // The first 16 entries read the grid row by row and the last 16 read it column
                    // by column. For example, i = 16 to 19 give cells 0, 4, 8 and 12, and i = 22
                    // gives (2 << 2) + 6 / 4 = 9.
                    int cell = i >= 16 ? (i % 4 << 2) + i % 16 / 4 : i;
                    // Each grid cell is a 16-bit value at 174 + 2 * cell, shown as a signed short.
                    ScreenBase.setText(71, i + 153, String.valueOf((short) readUnsignedShort(174 + (cell << 1))));

                    ScreenBase.loadItem(71, i + 49);
                    ScreenBase.itemSheet = 20;
                    ScreenBase.itemFrame = gridEntryCards[i];
                    ScreenBase.storeItem(71, i + 49);
                    ScreenBase.setText(71, 184, String.valueOf((short) readUnsignedShort(174 + (gridEntryCards[i] << 1))));
                }

                for (int i = 0; i <= 7; i++) {
                    ScreenBase.setTextId(71, i + 81, i + 2394);
                    // Both markers of line i are shown only when every cell on that row or column
                    // is positive.
                    ScreenBase.setVisible(71, i + 9, isLineComplete(i));
                    ScreenBase.setVisible(71, i + 185, isLineComplete(i));
                }

                if (gridScrollPos >= 0) {
                    ScreenBase.loadItem(71, 0);
                    gridScrollRange = ScreenBase.itemHeight;
                    ScreenBase.loadItem(71, 193);
                    gridScrollRange -= ScreenBase.itemHeight;
                    ScreenBase.setScroll(71, 0);
                }

                ScreenBase.loadItem(70, 7);
                int frameWidth = spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame);
                sliderLayoutId = 70;
                sliderItemId = 5;
                sliderVertical = true;

                ScreenBase.loadItem(sliderLayoutId, sliderItemId);

                // Unlike highlightCell, this slider is measured along y, and sliderVertical is set
                // true.
                sliderTrackLength = ScreenBase.itemHeight - frameWidth;
                sliderTrackStart = ScreenBase.itemY + frameWidth / 2;
                sliderMinValue = 0;
                sliderMaxValue = -gridScrollRange;
                sliderCurrentValue = -gridScrollPos;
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
                    gridScrollPos = 0;
                }

                int pressed;
                if ((pressed = getPressedValue(71)) >= 121 && pressed <= 152) {
                    ScreenBase.loadItem(71, 0);
                    // Presses count only when the pointer is inside the visible list area, element
                    // 0 shifted by the current scroll offset.
                    if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY,
                            ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                        short card = gridEntryCards[pressedItem - 121];
                        // The cost is checked against the balance at 218. If it is short, entry 13
                        // is built with requiredAmount; otherwise the card is remembered and entry
                        // 15 is built.
                        if (sec7Prices[0] > readInt(218)) {
                            requiredAmount = sec7Prices[0];
                            openDialog(13, 13, true);
                        } else {
                            queueEffect(1);
                            cardToBuy = card;
                            openDialog(15, 13, true);
                        }
                    }
                } else if (pressed >= 9 && pressed <= 16) {
                    ScreenBase.loadItem(71, 0);
                    if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY,
                            ScreenBase.itemWidth, ScreenBase.itemHeight) && isLineComplete(pressedItem - 9)) {
                        queueEffect(1);
                        openDialog(11, 13, true);
                        // Keeps the raw button number 9 to 16, not the line index.
                        cashLineButton = pressedItem;
                    }
                } else if (!isAnyPointerActive()) {
                    ScreenBase.loadItem(71, 0);
                    if (ScreenBase.isPointerIn(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY,
                            ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                        if (!ScreenBase.isPointerDown()) {
                            int delta = ScreenBase.getDragDelta() + (ScreenBase.pointerX - ScreenBase.pressX);
                            // Once the pointer is released, the drag distance is clamped against
                            // gridScrollRange into the new scroll offset, and the slider is then moved to
                            // match.
                            gridScrollPos = ScreenBase.clamp(gridScrollRange, 0, delta);
                        }
                        sliderCurrentValue = -gridScrollPos;
                        updateSliderLayout();
                    }
                }

                // A true result from updateSlider means the slider moved, so its value flows back
                // into the scroll offset. The two directions keep list and slider in step.
                if (updateSlider()) {
                    gridScrollPos = -sliderCurrentValue;
                }

                ScreenBase.setScroll(71, gridScrollPos);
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

    private static boolean hasUnshownAchievement() {
        for (int i = 0; i < 88; i++) {
            if (pendingCellPopups[i]) {
                return true;
            }
        }
        return false;
    }

    private static void clearUnshownAchievements() {
        for (int i = 0; i < 88; i++) {
            pendingCellPopups[i] = false;
        }
    }

    /**
     * Shows the popup in group 73 for the lowest pending cell, then clears every pending flag, so
     * at most one cell popup appears per batch.
     */
    private static void showAchievementPopup() {
        for (int i = 0; i < 88; i++) {
            if (pendingCellPopups[i]) {
                queueEffect(5);

                clearUnshownAchievements();

                ScreenBase.setTextId(73, 3, 2390);
                ScreenBase.setTextId(73, 2, i + 2302);
                ScreenBase.setFrame(73, 4, i);
                ScreenBase.setTextId(73, 5, 1109);

                if (cellPopupReady) {
                    initItemState(73, 2);
                    cellPopupReady = false;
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
     * only while cellPopupReady is set.
     */
    private static boolean checkPending() {
        if (hasUnshownAchievement()) {
            if (cellPopupReady) {
                showAchievementPopup();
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
    private static void unlockAchievement(int cellIndex) {
        if (!testFlag(157, cellIndex)) {
            pendingCellPopups[cellIndex] = true;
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
                unlockAchievement(87);
            }

            // every group of eight cells completed pays a bonus once
            for (int group = 0; group < cellGroupCount; group++) {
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
                        groupBonusPending[group] = true;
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
    private static void handleAchievementsScreen(int step) {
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
                        // Arrays are indexed [column][row] because ScreenBase.setIntColumn takes one whole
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
                sliderLayoutId = 68;
                sliderItemId = 6;
                ScreenBase.loadItem(sliderLayoutId, sliderItemId);
                int top = ScreenBase.itemY;
                // The track is inset by one knob height at each end, so the knob travels from top
                // + frameHeight over the element height minus two knob heights.
                sliderTrackLength = ScreenBase.itemHeight - (frameHeight << 1);
                sliderTrackStart = top + frameHeight;
                sliderMinValue = 0;
                sliderMaxValue = -ScreenBase.scrollHeight;
                sliderCurrentValue = -ScreenBase.scrollPos;
                sliderStep = 1;
                sliderVertical = true;
                updateSliderLayout();
                initItemState(68, 4);
                needsLayout = true;
                return;
            }
            case 2: {
                needsLayout = true;

                if (pressedLayout == 68 && itemClicked && pressedItem == 5) {
                    queueEffect(0);
                    resetAndQueue(true, true);
                }

                // A true result from handleInput means the list moved, so the slider follows;
                // a moved slider in turn sets shopSelectedRow.
                if (handleInput(2)) {
                    sliderCurrentValue = -ScreenBase.scrollPos;
                    updateSliderLayout();
                }

                if (updateSlider()) {
                    ScreenBase.scrollPos = -sliderCurrentValue;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false when the selected entry is handled here and true when the caller should handle
     * it. Entries 7 and 45 reset gridScrollPos so the grid screen reopens unscrolled.
     */
    private static final boolean dispatchAction() {
        switch (activeScreen) {
            case 7:
            case 45:
                gridScrollPos = 0;
                popHistory(1);
                return false;
            case 41:
                sectionBitOffset = 0;
                cardStyleOrShopScroll = 1;
                return false;
            case 43:
                purchaseMenuId = 47;
                chosenSlotRow = 0;
                slotListScrollPos = 0;
                cardStyleOrShopScroll = 1;
                return false;
            default:
                return true;
        }
    }

    /**
     * Refreshes the status bar in group 76 and restarts fullRedrawFrames.
     */
    private static void updateHud() {
        ScreenBase.setVisible(76, 8, isNameVisible());
        ScreenBase.setText(76, 10, formatNumber(readInt(218), true));
        ScreenBase.setText(76, 11, formatWithId(2537, String.valueOf(saveData[234])));
        ScreenBase.setText(76, 14, readString(104));
        ScreenBase.setFrame(76, 1, saveData[103]);
        ScreenBase.loadItem(76, 17);
        // The progress bar is the frame width scaled by the level percentage, for example a
        // 120-pixel frame at 40% gives 48.
        ScreenBase.setWidth(76, 16, spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame) * getLevelProgress() / 100);
        ScreenBase.refresh();
        fullRedrawPending = true;
        fullRedrawFrames = 0;
    }

    /**
     * Every change to the balance at 218 goes through here. With countEarnings the amount is also
     * added to the total at 222, whose new value is checked against handsWonAchievements.
     */
    private static void addScore(int amount, boolean countEarnings) {
        putInt(218, readInt(218) + amount);
        if (countEarnings) {
            putInt(222, readInt(222) + amount);
            unlockAchievementsUpTo(readInt(222), handsWonAchievements);
        }
        updateHud();
        markDirty(false, true);
    }

    public static final int getAvatar() {
        return saveData[103];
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
        levelUpPending = false;
        handXpGained += amount;
        putInt(230, readInt(230) + amount);
        int experience = readInt(230);
        // Scanning from the top level down, the first threshold reached is the highest one, so
        // skipped levels are jumped in one step. For example, thresholds {0, 100, 250, 500}, 300
        // experience and level 1 give level 3.
        for (int level = levelXpThresholds.length - 1; level >= 0; level--) {
            if (experience >= levelXpThresholds[level] && level + 1 > saveData[234]) {
                // unlockAchievementsUpTo also marks every lower level achievement, so jumping several
                // levels still records each of them.
                unlockAchievementsUpTo(level + 1, levelAchievements);
                saveData[234] = (byte) (level + 1);
                ScreenBase.loadItem(76, 17);
                int x = ScreenBase.itemX;
                int y = ScreenBase.itemY;
                addBubble(x, y, x, y, spriteSheets[12], 3, -1, 1, null, activeScreen, false, activeScreen);
                queueEffect(15);
                levelUpPending = true;
                ScreenBase.random(0, 100);
                int reward = ScreenBase.random(0, 16);
                // The reward goes into the first free slot; when none is free it is dropped.
                for (int i = 0; i < pendingRewardSlots.length; i++) {
                    if (pendingRewardSlots[i] == -1) {
                        pendingRewardSlots[i] = reward;
                        break;
                    }
                }
                if (!cardRewardActive) {
                    cardRewardActive = checkBonusUnlock();
                }
                cardRewardTimer = 0;
                break;
            }
        }
        // Gaining two or more levels since resetRound marks cell 86 as finished.
        if (saveData[234] - levelAtRoundStart >= 2) {
            unlockAchievement(86);
        }
        refreshOptions(localPlayerWon);
        updateHud();
        markDirty(false, true);
    }

    // Percentage of the way from the current level's threshold to the next one
    private static int getLevelProgress() {
        int level;
        if ((level = ScreenBase.min(saveData[234], levelXpThresholds.length)) == 100) {
            return 100;
        }
        // For example, thresholds 100 and 250 with 160 experience give (160 - 100) * 100 / 150 =
        // 40 percent.
        return (readInt(230) - levelXpThresholds[level - 1]) * 100 / (levelXpThresholds[level] - levelXpThresholds[level - 1]);
    }

    // table holds pairs of (threshold, cell to mark done), sorted by threshold
    private static void unlockAchievementsUpTo(int value, int[] table) {
        // Stops at the first threshold above value. For example, value 1200 with {500, 10, 1000,
        // 11, 5000, 12} marks cells 10 and 11. Repeats are harmless because unlockAchievement ignores
        // finished cells.
        for (int i = 0; i < table.length && value >= table[i]; i += 2) {
            unlockAchievement(table[i + 1]);
        }
    }

    private static boolean hasUnshownGroupBonus() {
        for (int i = 0; i < cellGroupCount; i++) {
            if (groupBonusPending[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the popup for the lowest group with a paid bonus and clears only that group's flag, so
     * the remaining groups appear on later calls. Frame 88 follows the 88 per-cell frames used by
     * showAchievementPopup.
     */
    private static void showGroupBonusPopup() {
        for (int i = 0; i < cellGroupCount; i++) {
            if (groupBonusPending[i]) {
                queueEffect(5);

                groupBonusPending[i] = false;
                // The group number is shown counting from 1.
                ScreenBase.setText(73, 3, formatWithId(2610, String.valueOf(i + 1)));
                ScreenBase.setText(73, 2, formatWithId(2611, formatNumber(groupBonusAmount, true)));
                ScreenBase.setFrame(73, 4, 88);
                ScreenBase.setTextId(73, 5, 1109);

                if (groupPopupIdle) {
                    initItemState(73, 2);
                    groupPopupIdle = false;
                }
                break;
            }
        }
    }

    /**
     * Pending cells take priority over group bonuses. A group popup opens only while
     * groupPopupIdle is set and popup 73 is not already enabled.
     */
    private static boolean hasAnyPending() {
        if (hasUnshownAchievement()) {
            return true;
        } else if (hasUnshownGroupBonus()) {
            if (groupPopupIdle && !isItemEnabled(73)) {
                showGroupBonusPopup();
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
    public static final int getAvatarForName(int key) {
        for (int i = 0; i < botNameAvatars.length; i += 2) {
            if (botNameAvatars[i] == key) {
                return botNameAvatars[i + 1];
            }
        }
        return 0;
    }

    // Picks a random code whose name is neither taken by a player nor blocked
    public static final int pickUnusedOpponentName() {
        short code;
        do {
            // Picks a random pair and takes the code at its even index.
            code = botNameAvatars[ScreenBase.random(0, botNameAvatars.length >> 1) << 1];

            for (int i = 0; i < playerCount; i++) {
                if (ScreenBase.getString(code).equals(players[i].displayName())) {
                    code = -1;
                    break;
                }
            }

            if (code != -1 && eliminatedNames != null) {
                for (int i = 0; i < eliminatedNameCount; i++) {
                    if (ScreenBase.getString(code).equals(eliminatedNames[i])) {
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
        levelAtRoundStart = saveData[234];
        handsSettled = 0;
        wasShortestStack = false;
        knockoutTotal = 0;
    }

    public static int getSmallBlind() {
        return smallBlind;
    }

    public static int getBigBlind() {
        return smallBlind << 1;
    }

	// ---- Table phases, turns and bonuses ----
	/**
	 * Runs one card-table game screen through runPhase, which switches on a phase code: 0 builds the
	 * layout and menu items on entry, 1 drops the button rectangles and backs up item states on leave,
	 * 2 runs the per-frame update, and 3 paints. All state is held in static fields shared by every
	 * method, so the order of calls matters. Each frame, the update plays queued bonus effects, steps
	 * a slot-visit sequence while busy is set, handles four pointer buttons that only work while
	 * completed is set, and then calls runGameState(gameState). settlePots settles the pots from index
	 * potIndex down to 0, pays the winners and records outcome cells, then resets outcomeHandled and
	 * starts timer 1. finishMatch records the round once, waits until bubbles and pending work have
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
                // set. Only finishMatch's showSubmenu reveals it again.
                hideSubmenu();
                initItemState(76, 4);
                initItemState(13, 4);
                if (!needsLayout) {
                    needsLayout = true;
                }
                initItemState(87, 4);
                showBlinds();
                // Only states 2 and 10 restore an extra item on entry, and state 2 also reopens
                // the panel for actingPlayer.
                if (gameState == 2) {
                    resetItem(14);
                    updatePlayerPanel(actingPlayer);
                } else if (gameState == 10) {
                    resetItem(62);
                }
                ScreenBase.refresh();
                break;

            case 1: // leave the screen
                // Nulling the rectangles makes the next update rebuild them through initBackdropPalette.
                buttonRects = null;
                backupItemStates();
                break;
            case 2: // per-frame update
                // When a fire is pending, the first step plays the effect once, then timer 9 is
                // armed with repeatSoundDelay and repeatSoundScreen. Each timerJustFired[9] replays the effect,
                // counts a step and arms the timer again. With repeatSoundTotal 3: step 0 plays and
                // becomes 1, two more replays reach 3, and the sequence stops with the step reset
                // to 0.
                if (repeatSoundActive) {
                    if (repeatTimerPending) {
                        if (!repeatStartDelayed && repeatSoundCount == 0) {
                            playEffectIfEnabled(repeatSoundId);
                            repeatSoundCount++;
                        }
                        setTimer(9, repeatSoundDelay, repeatSoundScreen);
                        repeatTimerPending = false;
                    }
                    if (timerJustFired[9]) {
                        playEffectIfEnabled(repeatSoundId);
                        repeatTimerPending = true;
                        repeatSoundCount++;
                    }
                    if ((repeatSoundCount == repeatSoundTotal)) {
                        repeatSoundActive = false;
                        repeatSoundCount = 0;
                    }
                }
                // The reshuffle sound waits until the bonus sequence is no longer active. It then
                // plays once with localPlayerWon and clears the flag.
                if (levelUpPending) {
                    boolean bonusRunning;
                    if (!repeatSoundActive) {
                        if (repeatSoundId != -1) {
                        }
                        bonusRunning = false;
                    } else {
                        bonusRunning = true;
                    }
                    if (!bonusRunning) {
                        levelUpPending = false;
                        playSfx(localPlayerWon);
                    }
                }
                Player.animator.update(frameDelta);
                // The same frame step is reused as the elapsed amount for the spawn delay.
                int timer = frameDelta;
                if (cardRewardActive) {
                    switch (cardRewardStep) {

                        // Slot visit counts are unsigned shorts at 174 + 2*slot in the save data.
                        // After currentRewardSlot's count is raised, all four slots in its group of four
                        // are shown. For currentRewardSlot 6 the group is slots 4 to 7, written to texts
                        // 10 to 13 and frames 6 to 9 of item 72. A frame is the slot number, plus
                        // 16 when that slot's count is 0.
                        case 0: // count the visit and fill the slot row
                            initItemState(72, 2);
                            short visits = (short) readUnsignedShort(174 + (currentRewardSlot << 1));
                            putShort(174 + (currentRewardSlot << 1), visits + 1);
                            markDirty(true, false);
                            for (int offset = 0; offset < 4; offset++) {
                                int slot = currentRewardSlot - currentRewardSlot % 4 + offset;
                                short slotVisits = (short) readUnsignedShort(174 + (slot << 1));
                                ScreenBase.setText(72, offset + 10, String.valueOf(slotVisits));
                                ScreenBase.setFrame(72, offset + 6, slot + (slotVisits == 0 ? 16 : 0));
                            }
                            // Item 13 and the two item elements stay disabled or hidden until the
                            // pending cells are cleared in step 3.
                            cardRewardStep = 1;
                            ScreenBase.setEnabled(13, 0, false);
                            ScreenBase.setVisible(9, 48, false);
                            ScreenBase.setVisible(62, 0, false);
                            resetItem(65);
                            break;
                        case 1: // wait for the bubble, then show a new one on the slot
                            // Waits until no bubble of kind 1 is left for spriteSheets[12]. It then
                            // starts one at the group element 2 + currentRewardSlot % 4, using the
                            // position that ScreenBase.loadItem has just filled.
                            if (!hasBubbleFor(spriteSheets[12], 1)) {
                                ScreenBase.setEnabled(13, 0, false);
                                ScreenBase.loadItem(72, 2 + currentRewardSlot % 4);
                                addBubble(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemX, ScreenBase.itemY, spriteSheets[12], 2, -1, 1, null, activeScreen, true, activeScreen);
                                cardRewardStep = 2;
                            }
                            break;
                        case 2:
                            // Keeps adding the frame step while the total is at most 3000. With a
                            // step of 50 the total reaches 3000 after 60 frames, becomes 3050 on
                            // the next, and moves on the frame after that.
                            if (cardRewardTimer <= 3000) {
                                cardRewardTimer += timer;
                                break;
                            }
                            cardRewardStep = 3;
                            cardRewardTimer = 0;
                            ScreenBase.setEnabled(13, 0, true);
                            resetItem(72);
                            break;
                        case 3:
                            // If another slot is queued, the sequence restarts at step 0 for it.
                            // Otherwise busy becomes false and cardRewardStep stays 3.
                            cardRewardActive = popPendingSlot();
                            cardRewardStep = cardRewardActive ? 0 : cardRewardStep;
                            // The controls come back only when no pending cells remain, which can
                            // be later than the end of the sequence.
                            if (!hasUnshownAchievement()) {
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
                // chips. Button 1 zeroes players[0].
                if ((ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[0])
                        && cheatsUnlocked)) {
                    for (int index = 1; index < playerCount; index++) {
                        if (players[index].chips > 0) {
                            players[index].setChips(0);
                            break;
                        }
                    }
                }
                if (ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[1])
                        && cheatsUnlocked) {
                    players[0].setChips(0);
                }
                if (ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[2])
                        && cheatsUnlocked) {
                    fpsVisible = !fpsVisible;
                }
                if (ScreenBase.isPointerPressed() && ScreenBase.isPointerInRect(buttonRects[3])
                        && cheatsUnlocked) {
                    cheatsUnlocked = !cheatsUnlocked;
                }
                // Key code 7 sets the first opponent holding more than 1 chip down to exactly 1.
                if (ScreenBase.getPressedKey() == 7
                        && cheatsUnlocked) {
                    for (int index = 1; index < playerCount; index++) {
                        if (players[index].chips > 1) {
                            players[index].setChips(1);
                            break;
                        }
                    }
                }
                // Item 62 is offered only at difficulty 3 while players[0] is playing with fewer
                // than 500 chips, outside states 10 and 13. It also needs the value at 218 times
                // chipsPerCredit to be at least 2*smallBlind. isItemEnabled keeps it from being
                // initialized again every frame.
                if (gameMode == 3 && players[0].isLocal
                        && players[0].chips < 500
                        && (gameState != 10
                        && gameState != 13)
                        && readInt(218) * chipsPerCredit >= (smallBlind << 1)) {
                    if (!isItemEnabled(62)) {
                        initItemState(62, 4);
                    }
                } else if (isItemEnabled(62)) {
                    resetItem(62);
                }
                // A pending command from item 62 queues effect 1 and screen 26.
                if (itemClicked && pressedLayout == 62) {
                    queueEffect(1);
                    queueScreen(26, true, true, true);
                }
                // State-specific logic runs last, after the shared per-frame work above.
                runGameState(gameState);
                break;
            case 3: // paint
                // Paint order is tiles, live players, removed players, the pending label, and then the
                // outlines on top.
                for (int i = 0; i < boardCardsShown; i++) {
                    drawCard(ScreenBase.graphics, boardCards[i], boardCardPositions[(i << 1)], boardCardPositions[(i << 1) + 1]);
                }
                for (int i = 0; i < playerCount; i++) {
                    players[i].paint(ScreenBase.graphics);
                }
                for (int i = 0; i < eliminatedNameCount; i++) {
                    eliminatedPlayers[i].paint(ScreenBase.graphics);
                }
                if (collectedPot != 0) {
                    // The label is formatted again only when collectedPot has changed and no
                    // spriteSheets[7] bubble is in flight, so the number shown lags until that bubble
                    // ends. The assignment inside the call also updates rank.
                    if (handStraightTop != collectedPot && !hasBubbleFor(spriteSheets[7], -1)) {
                        potLabel = formatNumberLimited(handStraightTop = collectedPot, true, 10000);
                    }
                    if (handStraightTop != 0 || boardCardsShown > 0) {
                        // Frame 11 plus the tier index. If collectedPot is below every threshold,
                        // findTierIndex returns -1 and frame 10 is used.
                        ScreenBase.setFrame(10, 0, 11 + findTierIndex(collectedPot, chipPileThresholds));
                        ScreenBase.setText(10, 1, potLabel);
                        ScreenBase.loadItem(9, 41);
                        ScreenBase.drawElement(ScreenBase.graphics, 10, ScreenBase.itemX, ScreenBase.itemY);
                    }
                }
                if (buttonRects != null && cheatsUnlocked) {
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

    private static void showBlinds() {
        // Shows smallBlind and twice smallBlind joined by "/", each formatted by formatNumberLimited
        // with a limit of 10000.
        ScreenBase.setText(87, 1, formatNumberLimited(smallBlind, true, 10000) + "/" + formatNumberLimited((smallBlind << 1), true, 10000));
        ScreenBase.refresh();
    }

    /**
     * True only for a pointer release, with no other pointer active, inside the bounds of item 9
     * element 47. ScreenBase.loadItem fills itemX, itemY, itemWidth and itemHeight, which must be read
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
     * Copies the avatar index from save byte 103 and the name stored at 104 into localPlayer. This
     * is skipped in the small layout and at difficulty 4.
     */
    private static void applyProfileToHuman() {
        if (!tableSessionActive || (gameMode == 4)) {
            return;
        }
        localPlayer.playerId = saveData[103];
        localPlayer.setName(readString(104));
    }

    /**
     * Takes the last filled entry and clears it, so slots come out in reverse order. For
     * {3,-1,7,-1} it gives 7, then 3, and then returns false.
     */
    private static final boolean popPendingSlot() {
        for (int offset = pendingRewardSlots.length - 1; offset >= 0; offset--) {
            if (pendingRewardSlots[offset] != -1) {
                currentRewardSlot = pendingRewardSlots[offset];
                pendingRewardSlots[offset] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * The outcome part runs once per settlement, because settlePots clears outcomeHandled. Later
     * calls only poll for the point when the summary can be shown.
     */
    private static void finishMatch() {
        boolean allPassed = false;
        if (!outcomeHandled) {
            if (gameState == 9) {
                unlockAchievement(34);
            }
            outcomeHandled = true;
            if (eventGame) {
                // For a confirmed round in state 9, the script entry is applied unless difficulty
                // is 2, and finishPlace+2 is stored as the flag for (careerStage, stageEventIndex). In the check
                // that follows, a flag of at least 2 counts as passed, and exactly 2 counts as
                // perfect.
                if (gameState == 9) {
                    boolean allPerfect = true;
                    allPassed = true;
                    if (gameMode != 2) {
                        addExperience(stageXpRewards[careerStage][finishPlace]);
                    }
                    setCareerProgress(careerStage, stageEventIndex, finishPlace + 0x2);
                    // Flag index 1 is skipped, so only indices 0, 2 and 3 decide the two row
                    // cells.
                    for (int index = 0; index < 4; index++) {
                        if (index == 1) {
                            continue;
                        }
                        int flagValue;
                        if ((flagValue = getCareerProgress(careerStage, index)) < 0x2) {
                            allPassed = false;
                        }
                        if (flagValue != 0x2) {
                            allPerfect = false;
                        }
                    }
                    // Row cells come in pairs from 70: with careerStage 1, perfect marks 72 and passed
                    // marks 73.
                    if (allPerfect) {
                        unlockAchievement(70 + (careerStage << 1));
                    }
                    if (allPassed) {
                        unlockAchievement(71 + (careerStage << 1));
                    }
                    // The finished stageEventIndex unlocks the next entries: 0 opens 1 and 2, and 2 opens
                    // 3. Entry 3 opens entry 0 of the next row when careerStage is below 3 and that
                    // entry's flag is still 0, then moves careerStage forward and sets stageUnlockNotice.
                    switch (stageEventIndex) {
                        case 0:
                            unlockCareerTable(careerStage, 0x1);
                            unlockCareerTable(careerStage, 0x2);
                            break;
                        case 2:
                            unlockCareerTable(careerStage, 0x3);
                            break;
                        case 3:
                            if (careerStage < 0x3) {
                                if (getCareerProgress(careerStage + 0x1, 0x0) == 0x0) {
                                    unlockCareerTable(++careerStage, 0x0);
                                    stageUnlockNotice = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    markDirty(false, true);
                    // At difficulty 1, rows 0 and 2 at flag index 0 decide cells 79 (both passed)
                    // and 78 (both perfect).
                    if (gameMode == 0x1) {
                        boolean bothPerfect = true;
                        allPassed = true;
                        for (int column = 0; column <= 2; column += 2) {
                            if (getCareerProgress(column, 0x0) < 0x2) {
                                allPassed = false;
                            }
                            if (getCareerProgress(column, 0x0) != 0x2) {
                                bothPerfect = false;
                            }
                        }
                        if (allPassed) {
                            unlockAchievement(79);
                        }
                        if (bothPerfect) {
                            unlockAchievement(78);
                        }
                    }
                } else if (gameMode == 0x1) {
                    // The bounds check keeps finishPlace inside the current script row.
                    if (finishPlace < stageXpRewards[careerStage].length) {
                        addExperience(stageXpRewards[careerStage][finishPlace]);
                    }
                }
            } else {
                if (gameState == 9) {
                    if (gameMode == 0x0) {
                        // Unconfirmed rounds at difficulty 0 use the second-last script row, and
                        // finishPlace 0 to 2 picks cells 50 to 52.
                        addExperience(stageXpRewards[stageXpRewards.length - 0x2][finishPlace]);
                        switch (finishPlace) {
                            case 0:
                                unlockAchievement(50);
                                break;
                            case 1:
                                unlockAchievement(51);
                                break;
                            case 2:
                                unlockAchievement(52);
                                break;
                            default:
                                break;
                        }
                    }
                    if (gameMode == 0x2) {
                        unlockAchievement(50);
                    }
                    if (wasShortestStack) {
                        unlockAchievement(54);
                        unlockAchievement(53);
                    }
                } else if (gameState == 10) {
                    if (gameMode == 0x2) {
                        if (playerCount == 0x1) {
                            unlockAchievement(51);
                        }
                        if (playerCount == 0x2) {
                            unlockAchievement(52);
                        }
                    }
                    if (wasShortestStack) {
                        if (playerCount < 0x3) {
                            unlockAchievement(53);
                        }
                    }
                }
            }
        }
        // The summary waits until no kind-1 bubble remains, the slot sequence is idle, and nothing
        // is pending.
        if (!hasBubbleFor(spriteSheets[12], 0x1)) {
            if (!cardRewardActive) {
                if (!checkPending()) {
                    if (!hasAnyPending()) {
                        showSubmenu();
                        timerArmed[1] = false;
                        // Timer 1 is the 3000 started by settlePots, so the summary opens either
                        // when it runs out or on a click on element 47.
                        if (isTimerExpired(1) || handleClick()) {
                            hideSubmenu();
                            int total = readInt(218);
                            int incomeMult = 0;
                            localPlayerWon = false;
                            localPlayerWon = gameState == 9;
                            // At difficulty 2, localPlayer's chips are added to the total and to
                            // the score, and then set to 0. localPlayerWon then records whether that payout
                            // was above reseatRoundsLeft.
                            if (gameMode == 0x2) {
                                total += (incomeMult = localPlayer.chips);
                                finishPlace = localPlayerWon ? 0 : playerCount;
                                addScore(localPlayer.chips, true);
                                localPlayer.setChips(0);
                                localPlayerWon = incomeMult > reseatRoundsLeft;
                            } else if (finishPlace != -1 && finishPlace < placePrizes.length) {
                                if (placePrizes[finishPlace] != -1) {
                                    incomeMult = placePrizes[finishPlace];
                                }
                            }
                            ScreenBase.setText(84, 4, formatNumber(handXpGained, false));
                            ScreenBase.setText(84, 12, formatCompact(total));
                            ScreenBase.setText(84, 11, formatCompact(balanceBeforeBuyIn));
                            ScreenBase.setText(84, 8, formatCompact(incomeMult));
                            // Text id 1091 + finishPlace names the column. An index of -1 shows "-".
                            ScreenBase.setText(84, 6, finishPlace != -1 ? ScreenBase.getString(1091 + finishPlace) : "-");
                            ScreenBase.setTextId(84, 2, localPlayerWon ? 1066 : 1067);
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
        handStraightTop = collectedPot = 0;
    }

    /**
     * The thresholds add up: an amount of 6 marks cells 13, 12 and 11, and an amount of 4 marks 12
     * and 11. The counter at 129 is checked against 1000 before the amount is added, so it can end
     * a little above 1000.
     */
    private static void awardBonus(int amount) {
        if (amount >= 0x6) {
            unlockAchievement(13);
        }
        if (amount >= 0x4) {
            unlockAchievement(12);
        }
        if (amount >= 0x2) {
            unlockAchievement(11);
        }
        int visits;
        if ((visits = readUnsignedShort(129)) <= 1000) {
            putShort(129, visits + amount);
            unlockAchievementsUpTo(visits + amount, knockoutAchievements);
        }
        // Marks cell 14 only when the running total lands exactly on tableSeatCount - 1.
        if ((knockoutTotal += amount) == (tableSeatCount - 1)) {
            unlockAchievement(14);
        }
    }

    /**
     * Pays each pot from index potIndex down to 0 to the best non-folded player eligible for it,
     * announces the hand once per player and updates the outcome stats. It then starts timer 1 for
     * finishMatch.
     */
    private static void settlePots() {
        Player player;
        fastForward = false;
        outcomeHandled = false;
        // The best hand is revealed only when more than one player is active, and only for the first
        // pot that pays out, because revealWinner is cleared after it.
        boolean revealWinner = countPlayersInHand(false) > 1;
        boolean singleActive = isOnePlayerLeft();
        int maxValue = 0;
        int maxIndex = -1;
        int winningChips = 0;
        // Reused for every pot. Its count, number, starts again from 0 each time.
        byte[] winners = new byte[playerCount];
        // split each pot, from the last side pot down to the main pot
        while (potIndex >= 0) {
            int number = 0;
            int rank = 0;
            int contenders = 0;
            // A player can contend for a pot only if not folded and with a position of at least
            // the pot index. rank is the best value among the contenders.
            for (int index = 0; index < playerCount; index++) {
                if (!players[index].isFolded()) {
                    if (players[index].getPosition() >= potIndex) {
                        ++contenders;
                        rank = ScreenBase.max(rank, players[index].getValue());
                    }
                }
            }
            for (int index = 0; index < playerCount; index++) {
                if (!players[index].isFolded()) {
                    if (!singleActive) {
                        players[index].markShownCards();
                    }
                    if (players[index].getValue() == rank) {
                        if (players[index].getPosition() >= potIndex) {
                            winners[number++] = (byte) index;
                        }
                    }
                    // maxIndex follows the best value over all non-folded players, whether or not
                    // they are eligible. Because the comparison is <=, the last of several equal
                    // values wins.
                    if (maxValue <= players[index].getValue()) {
                        maxValue = players[index].getValue();
                        maxIndex = index;
                    }
                }
            }
            if (number != 0) {
                // The pot is split by integer division: 100 among 3 winners pays 33 each, and the
                // leftover 1 goes to the first winner in seat order.
                players[winners[0]].addChips(potAmounts[potIndex] % number);
                int decayValue = potAmounts[potIndex] / number;
                for (int index = 0; index < number; index++) {
                    Player updatedPlayer;
                    (updatedPlayer = players[winners[index]]).addChips(decayValue);
                    // A win is announced only when the winners beat some other contender, or for
                    // the main pot at index 0. wonPot is set so that a player winning several
                    // pots is announced only once in this call.
                    if ((contenders > 1 && number < contenders) || potIndex == 0) {
                        if (!updatedPlayer.hasWonPot() && updatedPlayer.isLocal()) {
                            recordStat(4, 1);
                        }
                        if (!(player = updatedPlayer).wonPot) {
                            player.wonPot = true;
                            int labelId = -1;
                            int levelId = -1;
                            boolean remaining = true;
                            // If every other player has folded, label 1058 is used and no level id
                            // is set.
                            for (int iteration = 0; iteration < playerCount; iteration++) {
                                if (players[iteration] == player) {
                                    continue;
                                }
                                if (!players[iteration].isFolded()) {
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
                                if (!(levelId == -1 || (gameMode == 0x4))) {
                                    unlockAchievement(levelId);
                                    markDirty(false, true);
                                }
                            }
                            if (labelId != -1) {
                                addMessage(player, ScreenBase.getString(labelId));
                            }
                            // The chip bubble starts and ends at the winner's seat position from
                            // seatPositions.
                            int seatId = player.seatNumber;
                            int x = seatPositions[seatId << 1];
                            int y = seatPositions[(seatId << 1) + 1];
                            Pile chipIcon = spriteSheets[12];
                            int delay = activeScreen;
                            addBubble(x, y, x, y, chipIcon, 1, -1, 1, null, delay, false, delay);
                        }
                    }
                    // Only the local player's shares are added to winningChips, and each share
                    // goes to unlockAchievementsUpTo while tiles are shown.
                    if (updatedPlayer.isLocal()) {
                        winningChips += decayValue;
                        if (boardCardsShown > 0) {
                            unlockAchievementsUpTo(decayValue, winAchievements);
                        }
                    }
                }
                if (revealWinner) {
                    player = players[maxIndex];
                    evaluateHand(player);
                    // Any card whose rank is not found in bestHandCards gets its high bit set, both
                    // the winner's hole cards and the first boardCardCount entries of boardCards.
                    for (int index = 0; index < player.getHoleCards().length; index++) {
                        if (!containsRank(player.getHoleCards()[index], bestHandCards, bestHandCards.length)) {
                            player.getHoleCards()[index] = setHighBit(player.getHoleCards()[index]);
                        }
                    }
                    for (int index = 0; index < boardCardCount; index++) {
                        if (!containsRank(boardCards[index], bestHandCards, bestHandCards.length)) {
                            boardCards[index] = setHighBit(boardCards[index]);
                        }
                    }
                }
                localPlayerWon = localPlayer.hasWonPot();
                revealWinner = false;
            }
            // Moves to the next pot even when no eligible player was found.
            potIndex--;
        }
        if (localPlayer.hasWonPot()) {
            recordStat(1, winningChips);
        }
        cheatHandMode = 0;
        resetPending();
        if (players[0].isLocal()) {
            wonAfterAllFolded = false;
            sliderItemId = 0;
            beatPocketAces = false;
            knobReleasePos = playerCount;
            // sliderItemId counts the folded opponents from index 1, so it excludes players[0].
            for (int index = 1; index < playerCount; index++) {
                if (players[index].isFolded()) {
                    sliderItemId++;
                }
                if (!players[index].isFolded()) {
                    // beatPocketAces is set by an opponent still in whose two hole cards both have
                    // low nibble 0xC and whose value is below localPlayer's.
                    if (getCardRank(players[index].holeCards[0]) == 0xC) {
                        if (getCardRank(players[index].holeCards[1]) == 0xC) {
                            if (players[index].getValue() < localPlayer.getValue()) {
                                beatPocketAces = true;
                            }
                        }
                    }
                }
            }
            // True when localPlayer.hasWonPot() and every opponent counted at the start has folded.
            wonAfterAllFolded = (localPlayer.hasWonPot() && sliderItemId >= (knobReleasePos - 1));
            // Only on the fourth settlement at difficulty 2. wasShortestStack becomes true only if
            // localPlayer has fewer chips than every opponent.
            if (gameMode == 0x2) {
                handsSettled++;
                if (handsSettled == 0x4) {
                    if (knobReleasePos > 0x1) {
                        boolean ahead = true;
                        for (int index = 0x1; index < playerCount; index++) {
                            if ((localPlayer.getChips() >= players[index].getChips())) {
                                ahead = false;
                            }
                        }
                        wasShortestStack = ahead;
                    }
                }
            }
            if (!localPlayer.isFolded()) {
                if ((localPlayer.getValue() >= 0) && localPlayer.getValue() < 100000000) {
                    if (localPlayerRaised) {
                        switch (sliderItemId) {
                            case 1:
                                unlockAchievement(55);
                                break;
                            case 2:
                                unlockAchievement(56);
                                break;
                            case 3:
                                unlockAchievement(57);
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
            if (getCardRank(localPlayer.holeCards[0]) == 0xC && getCardRank(localPlayer.holeCards[1]) == 0xC) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getCardRank(localPlayer.holeCards[0]) == 0xB && getCardRank(localPlayer.holeCards[1]) == 0xB) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getCardRank(localPlayer.holeCards[0]) == 0xC && getCardRank(localPlayer.holeCards[1]) == 0xB) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getCardRank(localPlayer.holeCards[0]) == 0xB && getCardRank(localPlayer.holeCards[1]) == 0xC) {
                setSaveSlot(getFlagByte() + 1);
            } else {
                setSaveSlot(0x0);
            }
            if (getFlagByte() == 0x2) {
                unlockAchievement(43);
            }
            // Cell 58 needs low nibbles 0x5 and 0x0 in either order, with at least one folded
            // opponent and localPlayer still in.
            if (localPlayerRaised) {
                if (sliderItemId > 0) {
                    if (!localPlayer.isFolded()) {
                        if (getCardRank(localPlayer.holeCards[0]) == 0x5 && getCardRank(localPlayer.holeCards[1]) == 0x0) {
                            unlockAchievement(58);
                        } else if (getCardRank(localPlayer.holeCards[0]) == 0x0 && getCardRank(localPlayer.holeCards[1]) == 0x5) {
                            unlockAchievement(58);
                        }
                    }
                }
            }
            if (localPlayer.hasWonPot()) {
                int value;
                // The counter at 127 follows the same pattern as the one at 129: it is checked
                // against 1000 before the 1 is added.
                if ((value = readUnsignedShort(127)) <= 1000) {
                    putShort(127, value + 1);
                    unlockAchievementsUpTo(value + 1, handsWonAchievements);
                }
                if (boardCardCount == 0x3)
                    unlockAchievement(26);
                if (boardCardCount == 0x4)
                    unlockAchievement(28);
                if (boardCardCount == 0x5)
                    unlockAchievement(25);
                if (boardCardCount == 0x0)
                    unlockAchievement(27);
                if (getCardRank(localPlayer.holeCards[0]) == 0x5 && getCardRank(localPlayer.holeCards[1]) == 0x0) {
                    unlockAchievement(10);
                } else if (getCardRank(localPlayer.holeCards[0]) == 0x0 && getCardRank(localPlayer.holeCards[1]) == 0x5) {
                    unlockAchievement(10);
                }
                // winStreak counts consecutive settlements in this branch. The else branch resets
                // it to 0.
                winStreak++;
                unlockAchievementsUpTo(winStreak, levelAchievements);
                if (wonAfterAllFolded) {
                    if (players[0].finished)
                        unlockAchievement(31);
                    if (localPlayerRaised)
                        unlockAchievement(24);
                    if (boardCardCount > 0x3)
                        unlockAchievement(59);
                }
                if (beatPocketAces)
                    unlockAchievement(32);
                if (localPlayer.getValue() >= 0x0)
                    if (localPlayer.getValue() < 100000000)
                        if (!wonAfterAllFolded && knobReleasePos == 0x2)
                            unlockAchievement(30);
                // Cell 29 is marked when handHadBetOrRaise is clear, and the flag is always cleared
                // afterward for the next round.
                if (!handHadBetOrRaise) {
                    unlockAchievement(29);
                }
                handHadBetOrRaise = false;
                if (gameMode == 0x2) {
                    unlockAchievementsUpTo(getTotalEarned() + localPlayer.getChips(), coinAchievements);
                }
            } else {
                // When players[0] did not fold, level 0xA is applied. When it folded, a fade is
                // scheduled instead.
                if (!players[0].isFolded()) {
                    addExperience(0xA);
                    if (getCardRank(localPlayer.holeCards[0]) == 0xC) {
                        if (getCardRank(localPlayer.holeCards[1]) == 0xC) {
                            unlockAchievement(42);
                        }
                    }
                } else {
                    scheduleFade(2, 250L, 1, activeScreen, true);
                }
                winStreak = 0;
            }
        }
        // awardBonus reads removedPlayerCount after removeBustedPlayers has run.
        removeBustedPlayers();
        hideSubmenu();
        if (players[0].isLocal()) {
            if (players[0].hasWonPot()) {
                addExperience(0x1E);
                awardBonus(removedPlayerCount);
            }
        }
        // Timer 1 at 3000 is what finishMatch waits for before opening the summary.
        setTimer(1, 3000L, activeScreen);
        pauseBubbleTimer();
        // When the countdown reaches 0, smallBlind rises to the first blindLevels entry above it. With
        // smallBlind 200 and blindLevels {100,400,800} it becomes 400, and the score line is shown
        // again.
        if (--handsToBlindRaise <= 0 && blindRaiseSpeed != -1) {
            handsToBlindRaise = blindRaiseIntervals[blindRaiseSpeed];
            for (int index = 0; index < blindLevels.length; index++) {
                if (smallBlind < blindLevels[index]) {
                    smallBlind = blindLevels[index];
                    showBlinds();
                    break;
                }
            }
        }
        rotateDealerAndBlinds();
        // If a transition starts, nextGameState and the repaint request are left unchanged.
        if (checkMatchEnd()) {
            return;
        }
        nextGameState = 8;
        ScreenBase.refresh();
    }


	// ---- Seats, bet slider, buttons and card drawing ----
	/*
	 * Holds the table state and screen logic for a turn-based chip-and-bet card game in static fields.
	 * The live players sit in players[], kept in seat order, and removed players move to eliminatedPlayers. Button
	 * presses go through handleBetButtons, which either commits a Player action or opens a raise
	 * slider. Pointer input on the slider is read by updateSlider, and updateSliderLayout snaps the
	 * value and moves the UI slots to match. After each turn, collectBetsIntoPots moves bets into potAmounts,
	 * and checkMatchEnd decides whether the round ends and which screen follows. Card values are
	 * packed bytes: the low nibble and bits 4–5 pick a sprite frame, and bit 7 adds an overlay.
	 */
    
    /**
     * Moves each link one step on from the previous one through nextPlayerAfter(..., 0): dealer
     * first, then smallBlindPlayer, then bigBlindPlayer. With exactly two players, smallBlindPlayer is the new
     * dealer rather than one step further.
     */
    private static void rotateDealerAndBlinds() {
        Player player = nextPlayerAfter(dealer, 0);
        smallBlindPlayer = playerCount == 2 ? player : nextPlayerAfter(player, 0);
        dealer = player;
        bigBlindPlayer = nextPlayerAfter(smallBlindPlayer, 0);
    }
    
    /**
     * Returns true once the round is over and nextGameState holds the next screen; false means
     * play goes on. finishPlace is the finishing place used to index placePrizes.
     */
    private static boolean checkMatchEnd() {
        switch (gameMode) {
            case 0:
                // A lone surviving player that is local finishes first and gets reward 0.
                if (playerCount == 1 && players[0].isLocal) {
                    finishPlace = 0;
                    addScore(placePrizes[finishPlace], true);
                    nextGameState = 9;
                    fullRedrawPending = true;
                    fullRedrawFrames = 0;
                    return true;
                }
                if (!players[0].isLocal) {
                    if (tableSeatCount > 2) {
                        // finishPlace is playerCount here, and the reward is paid only when that
                        // index lies inside placePrizes.
                        finishPlace = playerCount;
                        if (playerCount < placePrizes.length) {
                            addScore(placePrizes[finishPlace], true);
                        }
                        nextGameState = playerCount <= 2 ? 9 : 10;
                        fullRedrawPending = true;
                        fullRedrawFrames = 0;
                        return true;
                    }
                    nextGameState = 10;
                    fullRedrawPending = true;
                    fullRedrawFrames = 0;
                    return true;
                }
                break;
            case 1:
                // The condition reduces to "first player is local and more than one player remains",
                // so the round continues only in that case.
                if (players[0].isLocal && (playerCount != 1 || !players[0].isLocal)) {
                    break;
                }
                // One place is taken off when the first player is local. Example: 4 players with a
                // non-local first gives place 4; 1 local node gives place 0.
                finishPlace = playerCount - (players[0].isLocal ? 1 : 0);
                // The reward is paid only on the last round (reseatRoundsLeft == 1).
                if (playerCount < placePrizes.length && reseatRoundsLeft == 1) {
                    addScore(placePrizes[finishPlace], true);
                    if (finishPlace < 3) {
                        nextGameState = 9;
                        fullRedrawPending = true;
                        fullRedrawFrames = 0;
                        return true;
                    }
                    nextGameState = 10;
                    fullRedrawPending = true;
                    fullRedrawFrames = 0;
                    return true;
                }
                nextGameState = 10;
                fullRedrawPending = true;
                fullRedrawFrames = 0;
                return true;
            case 2:
                if (!players[0].isLocal) {
                    // A loss in this mode only counts a retreat and changes screen, without
                    // setting paused.
                    handFlushTopRank++;
                    nextGameState = 10;
                    return true;
                }
                if (playerCount == 1) {
                    handFlushSuit++;
                    finishPlace = 0;
                    nextGameState = 9;
                    fullRedrawPending = true;
                    fullRedrawFrames = 0;
                    return true;
                }
                break;
            case 3:
                if (playerCount == 1) {
                    finishPlace = 0;
                    nextGameState = 9;
                    addScore(placePrizes[finishPlace], true);
                    fullRedrawPending = true;
                    fullRedrawFrames = 0;
                    return true;
                }
                if (!canPayBlind(localPlayer)) {
                    // When enough value remains, a 5000 ms timer starts and screen 13 follows,
                    // before any place is given.
                    if (readInt(218) * chipsPerCredit >= smallBlind << 1) {
                        setTimer(1, 5000L, activeScreen);
                        nextGameState = 13;
                        return true;
                    }
                    // finishPlace is set inside the condition, so it holds playerCount - 1 even when
                    // the reward is skipped.
                    if ((finishPlace = playerCount - 1) < placePrizes.length) {
                        addScore(placePrizes[finishPlace], true);
                        nextGameState = 9;
                        applyNextState();
                        fullRedrawPending = true;
                        fullRedrawFrames = 0;
                        return true;
                    }
                    nextGameState = 10;
                    applyNextState();
                    fullRedrawPending = true;
                    fullRedrawFrames = 0;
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
            if (!isFlagSet(4) && !fastForward) {
                showSubmenu();
            } else {
                hideSubmenu();
            }
            return;
        }
        hideSubmenu();

        setItemFlags(11, 0, 7, true);
        // Slot 2 is usable only while the subject has time left.
        setEnabled(11, 2, subject.canRaise());
        setTextId(11, 6, betToMatch == 0 ? 1031 : 1027);
        setTextId(11, 4, 1024);
        // Slot 1 and its label appear when the subject is called or can cover a call. The label is
        // either a fixed string or the shortfall budget - bet, with the number formatted under a
        // 10000 limit.
        boolean badge = subject.isCalled() || subject.canCoverCall();
        setEnabled(11, 1, badge);
        if (badge) {
            String text = subject.isCalled() ? ScreenBase.getString(1026) : formatWithId(1030, formatNumberLimited(betToMatch - subject.bet, true, 10000));
            setText(11, 5, text);
        }
        initItemState(11, 4);
    }
    
    /**
     * Handles a pending click on item pressedLayout, slot pressedItem. Returns true only when a player action
     * was committed; opening, stepping or cancelling the slider returns false.
     */
    private static boolean handleBetButtons() {
        if (!itemClicked) {
            return false;
        }
        if (pressedLayout == 11) {
            switch (pressedItem) {
                case 0:
                    actingPlayer.fold();
                    break;
                case 1:
                    actingPlayer.call();
                    break;
                // Opens the raise slider on item 14, element 7.
                case 2:
                    queueEffect(1);
                    resetItem(11);
                    initItemState(14, 2);
                    // The track is inset by half a knob width on each side. Example: ScreenBase.itemX 20,
                    // width 100, halfWidth 8 gives sliderTrackStart 28 and sliderTrackLength 84.
                    int halfWidth = spriteSheets[6].getFrameWidth(10) / 2;
                    sliderLayoutId = 14;
                    sliderItemId = 7;
                    loadItem(sliderLayoutId, sliderItemId);
                    int baseX = ScreenBase.itemX;
                    sliderTrackLength = ScreenBase.itemWidth - (halfWidth << 1);
                    knobReleasePos = sliderTrackStart = baseX + halfWidth;
                    // The range runs from min(targetBet, maxRaiseTarget) to maxRaiseTarget. The start value is
                    // that minimum, and the step is two base units.
                    sliderMinValue = ScreenBase.min(actingPlayer.targetBet, actingPlayer.maxRaiseTarget);
                    sliderMaxValue = actingPlayer.maxRaiseTarget;
                    sliderCurrentValue = sliderMinValue;
                    sliderStep = smallBlind << 1;
                    sliderVertical = false;
                    updateSliderLayout();
                    return false;
                case 3:
                    actingPlayer.setRaise();
                    break;
                default:
                    break;
            }
            return true;
        }
        if (pressedLayout == 14) {
            switch (pressedItem) {
                case 2:
                    queueEffect(6);
                    sliderStep = 1;
                    // Fine step down by a tenth of two base units, at least 1 (smallBlind 50 gives
                    // 10). sliderStep is set to 1 first so updateSliderLayout does not snap the value
                    // back to the coarse step.
                    sliderCurrentValue -= ScreenBase.max(1, (smallBlind << 1) / 10);
                    updateSliderLayout();
                    return false;
                case 3:
                    queueEffect(9);
                    sliderStep = 1;
                    sliderCurrentValue += ScreenBase.max(1, (smallBlind << 1) / 10);
                    updateSliderLayout();
                    return false;
                case 5:
                    resetItem(14);
                    Player column = actingPlayer;
                    // Writes the chosen value into targetBet before settleBet, so the commit uses
                    // the slider value.
                    int dragPos = sliderCurrentValue;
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
        if (sliderCurrentValue != sliderMaxValue) {
            // Integer division rounds toward zero. Example: step 100 turns 250 into 200, then the
            // clamp keeps it within sliderMinValue..sliderMaxValue.
            sliderCurrentValue = sliderCurrentValue / sliderStep * sliderStep;
            sliderCurrentValue = ScreenBase.clamp(sliderMinValue, sliderMaxValue, sliderCurrentValue);
        }
        if (sliderMaxValue == sliderMinValue) {
            knobPixelPos = sliderTrackStart;
        } else {
            // The product is done in long so that large ranges cannot overflow int. Example:
            // sliderTrackStart 28, sliderTrackLength 84, range 100..500 and value 300 give 28 + 84*200/400 = 70. The
            // branch above avoids dividing by zero when the range is empty.
            knobPixelPos = (int) (sliderTrackStart + (long) sliderTrackLength * (sliderCurrentValue - sliderMinValue) / (sliderMaxValue - sliderMinValue));
        }
        switch (sliderLayoutId) {
            case 14:
                setItemX(sliderLayoutId, 4, knobPixelPos);
                setItemX(sliderLayoutId, 8, knobPixelPos);
                setItemX(sliderLayoutId, 9, knobPixelPos);
                // The label shows the value until it reaches the grid's bet plus chips; then it
                // shows fixed text 1028.
                if (sliderCurrentValue < localPlayer.bet + localPlayer.chips) {
                    setText(sliderLayoutId, 9, formatCompact(sliderCurrentValue));
                    return;
                }
                setTextId(sliderLayoutId, 9, 1028);
                return;
            case 15:
                setItemX(sliderLayoutId, 21, knobPixelPos);
                setItemX(sliderLayoutId, 23, knobPixelPos);
                setItemX(sliderLayoutId, 24, knobPixelPos);
                
                // The label reads "value/limit", both multiplied by chipsPerCredit.
                StringBuffer combined = new StringBuffer();
                combined.append(formatNumber(sliderCurrentValue * chipsPerCredit, true));
                combined.append("/");
                combined.append(formatNumber(chipBuyMaxUnits * chipsPerCredit, true));
                setText(sliderLayoutId, 24, combined.toString());
                setText(sliderLayoutId, 17, formatNumber(sliderCurrentValue * chipsPerCredit + localPlayer.chips, true));
                setText(sliderLayoutId, 16, formatNumber(readInt(218) - sliderCurrentValue, true));
                // Element 18 is widened to end at the knob, so it works as a fill bar.
                loadItem(sliderLayoutId, 18);
                ScreenBase.itemWidth = knobPixelPos - ScreenBase.itemX;
                storeItem(sliderLayoutId, 18);
                return;
            case 18:
                setItemX(18, 10, knobPixelPos);
                return;
            case 25:
                // sliderItemId picks which setting the slider edits; the value is stored straight into
                // that setting and offsets the label string ids.
                switch (sliderItemId) {
                    case 29:
                        tableSeatCount = sliderCurrentValue;
                        setItemX(25, 11, knobPixelPos);
                        setTextId(25, 26, 2111 + tableSeatCount);
                        setTextId(25, 33, 75 + sliderCurrentValue);
                        break;
                    case 30:
                        hubNextScreen = sliderCurrentValue;
                        setItemX(25, 12, knobPixelPos);
                        setTextId(25, 27, 2096 + hubNextScreen);
                        setTextId(25, 33, 78 + sliderCurrentValue);
                        return;
                    case 31:
                        blindRaiseSpeed = sliderCurrentValue;
                        setItemX(25, 13, knobPixelPos);
                        setTextId(25, 25, 2093 + blindRaiseSpeed);
                        setTextId(25, 33, 81 + sliderCurrentValue);
                        return;
                    default:
                        return;
                }
                return;
            case 42:
                setItemX(sliderLayoutId, 17, knobPixelPos);
                return;
            case 48:
                setItemX(48, 2, knobPixelPos);
                return;
            case 68:
                setItemY(sliderLayoutId, 8, knobPixelPos);
                return;
            case 70:
                setItemY(70, 7, knobPixelPos);
                return;
            case 74:
                setItemY(sliderLayoutId, 18, knobPixelPos);
                return;
            case 78:
                setItemY(78, 15, knobPixelPos);
                // The second slot moves by -anchor, opposite to the value.
                setItemY(78, 17, -sliderCurrentValue);
                return;
            case 82:
                setItemY(sliderLayoutId, 17, knobPixelPos);
                return;
            case 86:
                setItemY(sliderLayoutId, 11, knobPixelPos);
                setItemY(sliderLayoutId, 13, -sliderCurrentValue);
                return;
            case 88:
                setItemY(sliderLayoutId, 10, knobPixelPos);
                return;
            case 91:
                setItemY(91, 8, knobPixelPos);
                setItemY(91, 10, -sliderCurrentValue);
                return;
            default:
                return;
        }
    }
    
    /**
     * Reads pointer input on slider element (sliderLayoutId, sliderItemId) and plays feedback on release. Returns
     * true only when a drag changed anchor.
     */
    private static boolean updateSlider() {
        if (sliderItemId != -1 && hasElement(sliderLayoutId, sliderItemId)) {
            loadItem(sliderLayoutId, sliderItemId);
            // Runs on a release inside the element, or once a pressed pointer leaves it.
            if (ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight) && ScreenBase.isPointerReleased() || sliderHeld && !ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                switch (sliderLayoutId) {
                    case 14:
                        // On item 14, the effect depends on whether the knob ended right or left
                        // of where it was at the previous release.
                        if (knobReleasePos < knobPixelPos) {
                            queueEffect(9);
                            sliderHeld = false;
                            break;
                        }
                        if (knobReleasePos > knobPixelPos) {
                            queueEffect(6);
                            sliderHeld = false;
                            break;
                        }
                        if (knobReleasePos == knobPixelPos && sliderHeld) {
                            queueEffect(9);
                            sliderHeld = false;
                        }
                        break;
                    default:
                        if (sliderHeld) {
                            queueEffect(9);
                            sliderHeld = false;
                            break;
                        }
                        if (localPlayerWon && knobReleasePos != knobPixelPos) {
                            queueEffect(9);
                            localPlayerWon = false;
                        }
                        break;
                }
                // The release state is recorded so the next release compares against this knob
                // position.
                localPlayerWon = true;
                knobReleasePos = knobPixelPos;
            }
            if (ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight) && ScreenBase.isPointerPressed()) {
                sliderHeld = true;
            }
            if (ScreenBase.isPointerDragged() && ScreenBase.isPointerIn(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                int oldDragX = sliderCurrentValue;
                // Map the pointer position onto the value range, rounded to the nearest value
                knobPixelPos = ScreenBase.clamp(sliderTrackStart, sliderTrackStart + sliderTrackLength, sliderVertical ? ScreenBase.pointerY : ScreenBase.pointerX);
                // Adding sliderTrackLength/2 rounds to the nearest value. Example: sliderTrackStart 28, sliderTrackLength 84,
                // range 100..500, pointer 49 gives (21*400+42)/84 = 100, so anchor is 200.
                sliderCurrentValue = (int) (((long) (knobPixelPos - sliderTrackStart) * (sliderMaxValue - sliderMinValue) + sliderTrackLength / 2) / sliderTrackLength);
                sliderCurrentValue += sliderMinValue;
                if (sliderLayoutId == 14) {
                    // A drag restores the coarse step that the fine +/- buttons set to 1.
                    sliderStep = smallBlind << 1;
                }
                updateSliderLayout();
                return oldDragX != sliderCurrentValue;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Counts players who have not folded. With skipFinished it also leaves out finished players.
     */
    private static int countPlayersInHand(boolean skipFinished) {
        int count = 0;
        for (int i = 0; i < playerCount; ++i) {
            if (players[i].folded) {
                continue;
            }
            if (skipFinished) {
                if (!players[i].finished) {
                    ++count;
                }
                continue;
            }
            ++count;
        }
        return count;
    }
    
    /**
     * Moves every player with no chips left into eliminatedPlayers and eliminatedNames; the local player is
     * kept in difficulty 3. After each removal the scan restarts from index 0, because the array
     * has shifted. Shifting keeps seat order, dealer ends up as the last player removed, and
     * removedPlayerCount gives how many were removed.
     */
    private static void removeBustedPlayers() {
        removedPlayerCount = 0;
        do {
            boolean found = false;
            int i = 0;
            while (i < playerCount) {
                if (players[i].chips <= 0) {
                    if (players[i].isLocal && gameMode == 3) {
                        ++i;
                        continue;
                    }
                    int index = i;
                    lastRemovedPlayer = players[index];
                    eliminatedPlayers[eliminatedCount++] = lastRemovedPlayer;
                    eliminatedNames[eliminatedNameCount++] = lastRemovedPlayer.displayName();
                    players[index] = null;
                    while (index < playerCount - 1) {
                        players[index] = players[index + 1];
                        players[index + 1] = null;
                        ++index;
                    }
                    --playerCount;
                    updateSeatMarkers();
                    ++removedPlayerCount;
                    found = true;
                }
                if (found) break;
                ++i;
            }
            if (!found) break;
        } while (true);
    }
    
    /**
     * Adds up to newcomerCount new players, each in the lowest free seat, and stops when 9 seats are
     * filled. reseatRoundsLeft drops once per call.
     */
    private static void seatNewOpponents() {
        ScreenBase.resetRandom();
        int spawn = 0;
        while (spawn < newcomerCount) {
            int seat;
            if (playerCount == 9) {
                seat = -1;
            } else {
                seat = 0;
                // A single pass finds the lowest gap only because players is sorted by seat.
                // Example: seats 0,1,3 move seat to 1, then 2, and 3 does not match, so seat 2 is
                // used.
                for (int j = 0; j < playerCount; ++j) {
                    if (players[j].seatNumber != seat) continue;
                    ++seat;
                }
            }
            int seatNo = seat;
            if (seat == -1) break;
            Player player = new Player(seatNo, 0);
            // Random chips between 1000 and tableStartChips*9/newcomerCount, rounded down to a multiple of
            // two base units. Example: smallBlind 50 and a roll of 2370 give 2300.
            player.setChips(ScreenBase.random(1000, tableStartChips * 9 / newcomerCount) / (smallBlind << 1) * (smallBlind << 1));
            player.resetHand();
            insertPlayer(player);
            ++spawn;
        }
        --reseatRoundsLeft;
        updateSeatMarkers();
    }
    
    /**
     * Appends the player, then bubbles it left until seat order holds again. The array must have
     * room for one more entry.
     */
    private static void insertPlayer(Player player) {
        players[playerCount++] = player;
        for (int i = playerCount - 1; i > 0 && players[i].seatNumber < players[i - 1].seatNumber; --i) {
            Player tmp = players[i - 1];
            players[i - 1] = players[i];
            players[i] = tmp;
        }
    }
    
    /**
     * Syncs seat markers 0..8 on item 9 with whether a player with that seat exists, live or dead.
     * The layout is refreshed only when some visibility changed while one of three screens is
     * selected.
     */
    private static void updateSeatMarkers() {
        boolean changed = false;
        for (int slot = 8; slot >= 0; --slot) {
            boolean present = findPlayerBySeat(slot) != null;
            loadItem(9, slot + 14);
            if (ScreenBase.itemVisible != present) {
                changed = true;
                ScreenBase.itemVisible = present;
                storeItem(9, slot + 14);
            }
            setEnabled(9, slot + 3, present);
        }
        if (changed && (activeScreen == 34 || activeScreen == 35 || activeScreen == 22)) {
            refresh();
        }
    }
    
    /**
     * Matches by reference and returns -1 when the player is not live.
     */
    private static int findPlayerIndex(Player player) {
        for (int i = 0; i < playerCount; ++i) {
            if (player != players[i]) continue;
            return i;
        }
        return -1;
    }
    
    /**
     * Searches live players first, then removed ones. Returns null before nodes is allocated or
     * when no player has that seat.
     */
    private static Player findPlayerBySeat(int kind) {
        int activeIndex;
        if (players == null) {
            return null;
        }
        int j = 0;
        while (true) {
            if (j >= playerCount) {
                activeIndex = -1;
                break;
            }
            if (kind == players[j].seatNumber) {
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
                if (k >= eliminatedCount) {
                    deadIndex = -1;
                    break;
                }
                if (kind == eliminatedPlayers[k].seatNumber) {
                    deadIndex = k;
                    break;
                }
                ++k;
            }
            int deadSlot = deadIndex;
            if (deadIndex == -1) {
                return null;
            }
            return eliminatedPlayers[deadSlot];
        }
        return players[activeSlot];
    }
    
    /**
     * True when exactly one player has not folded.
     */
    private static boolean isOnePlayerLeft() {
        int inactive = 0;
        for (int i = 0; i < playerCount; ++i) {
            if (!players[i].folded) continue;
            ++inactive;
        }
        if (playerCount - inactive == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves bets into potAmounts in the index order that sortedOrder returns for the bets, and adds
     * each bet as it stands at that moment to the player's winnings.
     */
    private static void collectBetsIntoPots() {
        if (!isFlagSet(4) && !fastForward) {
            queueEffect(11);
        }
        int[] seats = new int[playerCount];
        for (int i = 0; i < playerCount; ++i) {
            seats[i] = players[i].bet;
        }
        int[] order = ScreenBase.sortedOrder(seats);
        for (int i = 0; i < playerCount; ++i) {
            int idx = order[i];
            int gain = players[idx].bet;
            Player player = players[idx];
            player.winnings += player.bet;
            if (gain == 0) continue;
            players[idx].position = potIndex;
            // A finished player who still faces other active players caps a slot. Every player
            // gives up to that player's bet, the sum goes to the current slot, and a new slot
            // opens unless the capping player folded. Example: bets 100 (finished), 300, 300 put
            // 300 into the slot and leave 0, 200, 200.
            if (players[idx].finished && !isOnePlayerLeft() && betToMatch > 0) {
                int moved = 0;
                for (int j = 0; j < playerCount; ++j) {
                    int cut = ScreenBase.min(players[j].bet, gain);
                    Player other = players[j];
                    other.setBet(other.bet + -cut);
                    // a player whose chips go into this pot can win it, even if nothing of his bet is left
                    if (cut > 0) other.position = potIndex;
                    moved += cut;
                }
                betToMatch -= gain;
                int[] totals = potAmounts;
                int slot = potIndex;
                totals[slot] = totals[slot] + moved;
                if (players[idx].folded) continue;
                potIndex++;
                continue;
            }
            // Otherwise the whole bet goes to the current slot and the bet is cleared.
            int[] totals = potAmounts;
            int slot = potIndex;
            totals[slot] = totals[slot] + gain;
            players[idx].setBet(0);
        }
        resetPending();
        // All slot totals are added to collectedPot, and the running total is stored by
        // getMaxCards().
        for (int i = 0; i < potAmounts.length; ++i) {
            collectedPot += potAmounts[i];
        }
        levelAchievements[getMaxCards()] = collectedPot;
    }
    
    private static int getFrameIndex(int card) {
        // Frames come in groups of 13. Example: card 0x25 gives group 2, nibble 5, frame 31.
        return getCardSuit(card) * 13 + getCardRank(card);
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
        // The back frame is shifted by cardStyleOrShopScroll, and overlay 79 is always drawn on top.
        spriteSheets[2].drawFrame(graphics, 80 + cardStyleOrShopScroll, x, y);
        spriteSheets[2].drawFrame(graphics, 79, x, y);

    }
    
    public static final int getCardRank(int value) {
        // -1 marks "no card" and is passed through rather than masked.
        if (value == -1) {
            return -1;
        }
        return value & 0xF;
    }
    
    public static final int getCardSuit(int value) {
        if (value == -1) {
            return -1;
        }
        return (value >> 4) & 0x3;
    }
    
    private static byte setHighBit(int value) {
        return (byte) (value | 0x80);
    }
    
    private static byte drawFromDeck() {
        // Takes bytes from the end of shuffledDeck, so deckCardsLeft must be above 0 and shrinks by one
        // on each call.
        return shuffledDeck[--deckCardsLeft];
    }
    


	// ---- Hand evaluation and table counters ----
	/**
	 * Scores and analyses card hands for a table of players, keeping all state in shared static
	 * fields. evaluateHand merges one player's hole cards with the first boardCardCount shared cards in
	 * boardCards, counts ranks and suits, picks the best five cards and stores one int in player.handValue.
	 * analyzeHand first calls resetCounters, then turns three to five cards into per-suit rank bit
	 * masks and fills nutHoleCards rows with up to two cards that would improve the hand, flagging
	 * each filled row in boardHandMask. The small accessors report seat, pot and stake values from the
	 * same fields, and every call overwrites the shared scratch arrays.
	 */

    /**
     * Requires evalCards to fit the hole cards plus boardCardCount bytes, and requires rankCounts,
     * suitCounts, pairRanks, tripleRanks and bestHandCards to be allocated. The result is a category base
     * plus rank bits. Example: one pair of rank 3 with kickers 10, 8 and 5 gives 100000000 + 65536
     * + 1024 + 256 + 32 = 100066848.
     */
    private static void evaluateHand(Player player) {
        byte[] cards;
        // cardCount covers only the real cards; evalCards may be longer, and its extra slots
        // stay -1.
        int cardCount = (cards = player.holeCards).length + boardCardCount;
        // Clearing to -1 first keeps cards from an earlier call out of the unused tail.
        for (int i = 0; i < evalCards.length; i++) {
            evalCards[i] = (byte) -1;
        }
        System.arraycopy(cards, 0, evalCards, 0, cards.length);
        System.arraycopy(boardCards, 0, evalCards, cards.length, boardCardCount);
        bestHandCount = 0;
        byte[] sorted = evalCards;
        // sort cards by rank, highest first
        for (int pass = 0; pass < sorted.length; pass++) {
            // Bubble sort over the whole buffer, padding included; later steps depend on the
            // descending order, since the flush pick takes the first five suited cards and the
            // straight picks accept only strictly falling ranks.
            for (int m = 0; m <= sorted.length - 2 - pass; m++) {
                if (getCardRank(sorted[m]) < getCardRank(sorted[m + 1])) {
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
        fillByteBlock(rankCounts);
        fillByteBlock(suitCounts);
        // Counts only the first cardCount entries.
        for (int c = 0; c < cardCount; c++) {
            int number = getCardRank(evalCards[c]);
            int color = getCardSuit(evalCards[c]);
            rankCounts[number]++;
            suitCounts[color]++;
        }
        // The first suit with five or more cards becomes the flush suit.
        for (int suit = 0; suit < 4; suit++) {
            if (suitCounts[suit] >= 5) {
                flushSuit = suit;
                isFlush = true;
                break;
            }
        }
        // straightHigh ends as the top rank of the highest run of five or more consecutive ranks,
        // or -1 when there is none.
        int straightHigh = -1;
        int straightC;
        // an ace also counts as the lowest card of a straight
        int straightC2 = straightC = rankCounts[12] > 0 ? 1 : 0;
        boolean gapSeen = false;
        // One pass from the lowest rank upward records pair, triple and quad ranks in ascending
        // order and extends the run counter, which any absent rank resets. Example: ace, 0, 1, 2
        // and 3 present gives straightC 1 before the loop and 5 at rank 3, so straightHigh is 3.
        for (int rank = 0; rank < 13; rank++) {
            switch (rankCounts[rank]) {
                case 2:
                    pairRanks[twoC++] = (byte) rank;
                    break;
                case 3:
                    tripleRanks[threeC++] = (byte) rank;
                    break;
                case 4:
                    fourC = 1;
                    quadNumberInfo = rank;
                    break;
                default:
                    break;
            }
            if (rankCounts[rank] > 0) {
                straightC++;
                straightC2++;
                if (straightC >= 5) {
                    straightHigh = rank;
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
                if ((getCardRank(evalCards[m2]) > straightHigh - 5 && getCardRank(evalCards[m2]) <= straightHigh || getCardRank(evalCards[m2]) == 12 && straightHigh == 3) && flushSuit == getCardSuit(evalCards[m2])) {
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
                if (getCardRank(evalCards[m3]) > 7 && getCardSuit(evalCards[m3]) == flushSuit && (bestHandCount == 0 || getCardRank(evalCards[m3]) < getCardRank(bestHandCards[bestHandCount - 1]))) {
                    bestHandCards[bestHandCount++] = evalCards[m3];
                }
            }
            handType = 900000000;
        } else if (isStraight && isFlush) {
            // One suited card per rank inside the window; for a run ending at rank 3 the ace fails
            // this test, so only four are picked and the kicker loop adds the highest remaining
            // card.
            for (int m4 = 0; m4 < cardCount; m4++) {
                if (getCardRank(evalCards[m4]) > straightHigh - 5 && getCardRank(evalCards[m4]) <= straightHigh && getCardSuit(evalCards[m4]) == flushSuit && (bestHandCount == 0 || getCardRank(evalCards[m4]) < getCardRank(bestHandCards[bestHandCount - 1]))) {
                    bestHandCards[bestHandCount++] = evalCards[m4];
                }
            }
            // The base plus the high rank shifted above bit 13, so straight flushes differ only by
            // their top card.
            handType = 800000000 + (1 << getCardRank(straightHigh) << 13);
        } else if (fourC != 0) {
            // All four cards of the quad rank are picked; the fifth card comes from the kicker
            // loop.
            for (int m5 = 0; m5 < cardCount; m5++) {
                if (getCardRank(evalCards[m5]) == quadNumberInfo) {
                    bestHandCards[bestHandCount++] = evalCards[m5];
                }
            }
            handType = 700000000 + (1 << getCardRank(quadNumberInfo) << 13);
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
                if (getCardRank(evalCards[m6]) == triNumberInfo) {
                    bestHandCards[bestHandCount++] = evalCards[m6];
                } else if (getCardRank(evalCards[m6]) == pairNumberInfo && twoCopyCount < 2) {
                    bestHandCards[bestHandCount++] = evalCards[m6];
                    twoCopyCount++;
                }
            }
            // The triple rank is shifted by 14 and the pair rank not at all, so the triple decides
            // first. Example: triple rank 5 with pair rank 9 adds 524288 + 512 = 524800 to the base.
            handType = 600000000 + (1 << getCardRank(triNumberInfo) << 14) + (1 << getCardRank(pairNumberInfo));
        } else if (isFlush) {
            // Because the buffer is sorted, the first five suited cards are the five highest; each
            // adds Card.rankWeight for its rank, with the second argument falling from 5 for
            // the top card to 1 for the fifth.
            int flushScore = 0;
            for (int m7 = 0; m7 < cardCount; m7++) {
                if (getCardSuit(evalCards[m7]) == flushSuit && bestHandCount < 5) {
                    flushScore += Card.rankWeight(getCardRank(evalCards[m7]), 5 - bestHandCount);
                    bestHandCards[bestHandCount++] = evalCards[m7];
                }
            }
            handType = flushScore + 500000000;
        } else if (isStraight) {
            for (int m8 = 0; m8 < cardCount; m8++) {
                if (getCardRank(evalCards[m8]) > straightHigh - 5 && getCardRank(evalCards[m8]) <= straightHigh && (bestHandCount == 0 || getCardRank(evalCards[m8]) < getCardRank(bestHandCards[bestHandCount - 1]))) {
                    bestHandCards[bestHandCount++] = evalCards[m8];
                }
            }
            handType = 400000000 + (1 << getCardRank(straightHigh) << 13);
        } else if (threeC == 1) {
            for (int m9 = 0; m9 < cardCount; m9++) {
                if (getCardRank(evalCards[m9]) == tripleRanks[0]) {
                    bestHandCards[bestHandCount++] = evalCards[m9];
                }
            }
            handType = 300000000 + (1 << getCardRank(tripleRanks[0]) << 13);
        } else if (twoC >= 2) {
            byte pairRank1 = pairRanks[twoC - 1];
            byte pairRank2 = pairRanks[twoC - 2];
            for (int m10 = 0; m10 < cardCount; m10++) {
                if (getCardRank(evalCards[m10]) == pairRank2 || getCardRank(evalCards[m10]) == pairRank1) {
                    bestHandCards[bestHandCount++] = evalCards[m10];
                }
            }
            // Example: pairs of rank 10 and 4 add 16777216 + 131072 = 16908288 to the base.
            handType = 200000000 + (1 << getCardRank(pairRank1) << 14) + (1 << getCardRank(pairRank2) << 13);
        } else if (twoC == 1) {
            for (int m11 = 0; m11 < cardCount; m11++) {
                if (getCardRank(evalCards[m11]) == pairRanks[0]) {
                    bestHandCards[bestHandCount++] = evalCards[m11];
                }
            }
            handType = 100000000 + (1 << getCardRank(pairRanks[0]) << 13);
        } else {
            handType = 0;
        }
        // fill up to five cards with the highest remaining kickers
        int handType2 = 0;
        // Each pass finds the highest-ranked card not yet picked, comparing whole card bytes, and
        // adds 1 << rank; the loop stops at five cards or once every real card is used, so a
        // two-card hand has at most two kicker bits.
        while (bestHandCount < cardCount && bestHandCount < 5) {
            int handType3 = -1;
            for (int m12 = 0; m12 < cardCount; m12++) {
                boolean exists = false;
                for (int m13 = 0; m13 < bestHandCount; m13++) {
                    if ((bestHandCards[m13] & 255) == (evalCards[m12] & 255)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists && (handType3 == -1 || getCardRank(evalCards[m12]) > getCardRank(evalCards[handType3]))) {
                    handType3 = m12;
                }
            }
            bestHandCards[bestHandCount++] = evalCards[handType3];
            handType2 += 1 << getCardRank(evalCards[handType3]);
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
        switch(boardCardCount) {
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
     * fresh Card, so no rank or suit carries over from the previous analysis. Afterwards every
     * row count is -1, no flags are set, and boardHighRank, boardLowRank and boardDrawSuit read -1.
     */
    private static void resetCounters() {
        int i;
        int i2;
        if (nutCardCounts == null) {
            nutCardCounts = new int[11];
        }
        for (i2 = 0; i2 < 11; i2++) {
            nutCardCounts[i2] = -1;
        }
        if (nutHoleCards == null) {
            nutHoleCards = new Card[11][2];
        }
        for (i2 = 0; i2 < 11; i2++) {
            for (int l = 0; l < 2; l++) {
                nutHoleCards[i2][l] = new Card();
            }
        }
        if (boardSuitCounts == null) {
            boardSuitCounts = new int[4];
        }
        for (i = 0; i < 4; i++) {
            boardSuitCounts[i] = 0;
        }
        boardHandMask = 0;
        boardDrawSuit = -1;
        boardHighRank = -1;
        boardLowRank = -1;
        boardStraightDraw = false;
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
        // Scanning from the top, the first hit fixes boardHighRank at the highest rank and the last
        // hit leaves boardLowRank at the lowest. Example: ranks 2, 7 and 12 give boardHighRank 12 and
        // boardLowRank 2.
        for (int j = 13; j > 0; j--) {
            if ((allRanks & 1 << j) != 0) {
                if (boardHighRank == -1) {
                    boardHighRank = j - 1;
                }
                boardLowRank = j - 1;
            }
        }
        // trap marks the top of the current window; a present rank more than three below it starts
        // a new window. Bit 0 is still clear here, so the ace only counts high. Example: bits 13
        // and 11 differ by 2, giving runLen 2 and boardStraightDraw true.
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
        boardStraightDraw = firstGap;
        // Counts bits 1..13 of each suit mask.
        for (int suit = 0; suit < 4; suit++) {
            int inList = 0;
            for (int k = 13; k > 0; k--) {
                if ((list[suit] & 1 << k) != 0) {
                    inList++;
                }
            }
            boardSuitCounts[suit] = inList;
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
            // boardDrawSuit.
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
                boardHandMask |= 0x400;
                boardDrawSuit = suit;
            }
        }
        // Each top rank the suit lacks becomes a candidate with rank bit - 1; with at least three
        // present, at most two are missing, so they fit the two slots.
        if ((boardHandMask & 0x400) != 0) {
            int j = 0;
            for (int mi = 9; mi < 14; mi++) {
                if ((list[boardDrawSuit] & 1 << mi) == 0) {
                    nutHoleCards[10][j].setRank((byte) (mi - 1));
                    nutHoleCards[10][j].setSuit((byte) boardDrawSuit);
                    j++;
                }
            }
            // Unused slots get rank 13 and suit 4, both outside the real ranges.
            nutCardCounts[10] = j;
            for (; j < 2; j++) {
                nutHoleCards[10][j].setRank((byte) 13);
                nutHoleCards[10][j].setSuit((byte) 4);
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
                boardHandMask |= 0x200;
                boardDrawSuit = suit;
            }
        }
        if ((boardHandMask & 0x200) != 0) {
            // Tries every five-bit window from bits 0..4 up to 8..12 and rewrites row 9 for each
            // window missing at most two ranks, so the highest such window wins; bit 0 maps back
            // to rank 12. Example: suited bits 5, 6 and 7 qualify at starts 3, 4 and 5, and start
            // 5 leaves ranks 7 and 8.
            for (int start = 0; start < 9; start++) {
                int sixth = 31 << start;
                int missing = ~(list[boardDrawSuit] & sixth) & sixth;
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
                            nutHoleCards[9][row].setRank((byte) (m == 0 ? 12 : m - 1));
                            nutHoleCards[9][row].setSuit((byte) boardDrawSuit);
                            row++;
                        }
                    }
                    nutCardCounts[9] = row;
                    for (; row < 2; row++) {
                        nutHoleCards[9][row].setRank((byte) 13);
                        nutHoleCards[9][row].setSuit((byte) 4);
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
            boardHandMask |= 0x100;
            boardHandMask |= 0x80;
        }
        if ((boardHandMask & 0x100) != 0) {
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
                            nutHoleCards[8][row].setRank((byte) (rank - 1));
                            nutHoleCards[8][row].setSuit((byte) suit);
                            row++;
                        }
                    }
                    nutCardCounts[8] = row;
                    for (; row < 2; row++) {
                        nutHoleCards[8][row].setRank((byte) 13);
                        nutHoleCards[8][row].setSuit((byte) 4);
                    }
                }
            }
        }
        // Scans ranks downward and gives every slot suit 4. tmp holds the highest rank found in
        // two or more suits, and that rank is skipped on later passes. Example: a pair at bit 8
        // and a single at bit 3 give slot ranks 7 and 2.
        if ((boardHandMask & 0x80) != 0) {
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
                                nutHoleCards[7][row].setRank((byte) (k - 1));
                                nutHoleCards[7][row].setSuit((byte) 4);
                            }
                            break;
                        }
                    } else {
                        // A rank held once ends the scan: before any repeat it fills both slots
                        // with that rank, and after one it adds a single slot.
                        if (flsh == 1) {
                            if (tmp == -1) {
                                for (; row < 2; row++) {
                                    nutHoleCards[7][row].setRank((byte) (k - 1));
                                    nutHoleCards[7][row].setSuit((byte) 4);
                                }
                                break;
                            }
                            nutHoleCards[7][row].setRank((byte) (k - 1));
                            nutHoleCards[7][row].setSuit((byte) 4);
                            row++;
                            break;
                        }
                        // A pair adds its rank; a second, lower pair ends the scan.
                        if (flsh == 2) {
                            if (tmp == -1) {
                                nutHoleCards[7][row].setRank((byte) (k - 1));
                                nutHoleCards[7][row].setSuit((byte) 4);
                                row++;
                            } else {
                                if (tmp != k) {
                                    break;
                                }
                                nutHoleCards[7][row].setRank((byte) (k - 1));
                                nutHoleCards[7][row].setSuit((byte) 4);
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
            nutCardCounts[7] = row;
            for (; row < 2; row++) {
                nutHoleCards[7][row].setRank((byte) 13);
                nutHoleCards[7][row].setSuit((byte) 4);
            }
        }
        // flush draw
        int numberInfo4 = 0;
        // The first suit with three or more cards wins, replacing boardDrawSuit, and numberInfo4 keeps
        // its card count.
        for (int suit = 0; suit < 4; suit++) {
            int numberInfo5 = 0;
            for (int rank = 1; rank < 14; rank++) {
                if ((list[suit] & 1 << rank) != 0) {
                    numberInfo5++;
                }
            }
            if (numberInfo5 >= 3) {
                boardHandMask |= 0x40;
                boardDrawSuit = suit;
                numberInfo4 = numberInfo5;
                break;
            }
        }
        if ((boardHandMask & 0x40) != 0) {
            int mi = 0;
            int row = 0;
            // Walks down from the ace while the suit holds each rank; the first missing rank
            // becomes the only candidate, and if the suit holds the top five ranks nothing is
            // added.
            for (int rank = 13; rank > 0; rank--) {
                if ((list[boardDrawSuit] & 1 << rank) == 0) {
                    nutHoleCards[6][0].setRank((byte) (rank - 1));
                    nutHoleCards[6][0].setSuit((byte) boardDrawSuit);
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
            nutCardCounts[6] = numberInfo4 == 3 ? row + 1 : row;
            for (; row < 2; row++) {
                nutHoleCards[6][row].setRank((byte) 13);
                nutHoleCards[6][row].setSuit(numberInfo4 == 3 ? (byte) boardDrawSuit : (byte) 4);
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
            boardHandMask |= 0x20;
        }
        if ((boardHandMask & 0x20) != 0) {
            int combined = list[0] | list[1] | list[2] | list[3];
            int j = 0;
            // Windows run from bits 9..13 down to 0..4, and the first one missing at most two
            // ranks is used, so the highest such window wins; if none qualifies, nutCardCounts[5]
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
                        nutHoleCards[5][j].setRank((byte) (t == 0 ? 12 : t - 1));
                        nutHoleCards[5][j].setSuit((byte) 4);
                        j++;
                    }
                }
                break;
            }
            nutCardCounts[5] = j;
            for (; j < 2; j++) {
                nutHoleCards[5][j].setRank((byte) 13);
                nutHoleCards[5][j].setSuit((byte) 4);
            }
        }
        // Row 4 is always built.
        boardHandMask |= (1 << 4);
        if ((boardHandMask & (1 << 4)) != 0) {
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
                            nutHoleCards[4][mi].setRank((byte) (rank - 1));
                            nutHoleCards[4][mi].setSuit((byte) 4);
                            mi++;
                        }
                    }
                }
                break;
            }
            nutCardCounts[4] = mi;
            for (; mi < 2; mi++) {
                nutHoleCards[4][mi].setRank((byte) 13);
                nutHoleCards[4][mi].setSuit((byte) 4);
            }
        }
        // order each pair of candidates, higher rank (then suit) first
        for (int i2 = 0; i2 < 11; i2++) {
            // The row index runs from 10 down to 0, and bit i6 of boardHandMask gates each row; only
            // bits 4..10 can be set here. Rank 13 and suit 4 compare as -1, so placeholder slots
            // end up second, and equal rank and suit leave the order unchanged.
            int row = 10 - i2;
            if ((boardHandMask & 1 << row) != 0) {
                Card one = nutHoleCards[row][0];
                Card two = nutHoleCards[row][1];
                byte rankOne = one.getRank() == 13 ? (byte) -1 : one.getRank();
                byte rankTwo = two.getRank() == 13 ? (byte) -1 : two.getRank();
                if (rankOne != rankTwo) {
                    Card high = rankOne > rankTwo ? one : two;
                    Card low = rankOne > rankTwo ? two : one;
                    nutHoleCards[row][0] = high;
                    nutHoleCards[row][1] = low;
                } else {
                    byte suitOne = one.getSuit() == 4 ? (byte) -1 : one.getSuit();
                    byte suitTwo = two.getSuit() == 4 ? (byte) -1 : two.getSuit();
                    if (suitOne != suitTwo) {
                        Card high = suitOne > suitTwo ? one : two;
                        Card low = suitOne > suitTwo ? two : one;
                        nutHoleCards[row][0] = high;
                        nutHoleCards[row][1] = low;
                    }
                }
            }
        }
    }

    public static final int getRiskUnit() {
        return riskDivisors[2];
    }

    /**
     * Counts seats among the first playerCount entries of nodes whose folded flag is false.
     */
    public static final int countActive() {
        int count = 0;
        for (int i = 0; i < playerCount; i++) {
            if (!players[i].folded) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums bet over the first playerCount seats, folded ones included, and adds collectedPot.
     */
    public static final int getPotTotal() {
        int result = 0;
        for (int i = 0; i < playerCount; i++) {
            result += players[i].bet;
        }
        return collectedPot + result;
    }

    /**
     * Reads streetRaiseCount; the counter field is not involved.
     */
    public static final int getRaiseCount() {
        return streetRaiseCount;
    }

    public static final int getCallCount() {
        return streetCallCount;
    }

    public static final int getBetLevel() {
        return newcomerCount;
    }

    public static final void setBetLevel(int i) {
        newcomerCount = i;
    }

    public static final int getCurrentBet() {
        return betToMatch;
    }

    public static final int getPlayerCount() {
        return playerCount;
    }


	// ---- Hand classification and comparison ----
	/**
	 * Ranks five-card poker hands given as one 13-bit rank mask per suit, compares two ranked hands,
	 * walks the circular seat order of players, and records moves. classifyHand fills a rank array and
	 * a suit array and returns a category code. compareSameTypeHands takes two such rank arrays plus that
	 * code and breaks ties. Players live in players[0..playerCount), and getPositionFromSmallBlind and nextPlayerAfter walk
	 * that range with wraparound. dealBoardCard appends to boardCards and boardCardObjects at the same index and hands
	 * each new Card to every player; clearBoard zeroes boardCardCount so the next dealBoardCard starts over
	 * at slot 0.
	 *
	 * Counts forward steps from smallBlindPlayer's slot to ln's slot, wrapping past playerCount; e.g. with 5
	 * players, smallBlindPlayer at 3 and ln at 1 the walk is 3,4,0,1, giving 3. ln must be among
	 * players[0..playerCount), or the loop never ends.
	 */
	public static final int getPositionFromSmallBlind(Player ln) {
		int i = findPlayerIndex(smallBlindPlayer);
		int j;
		int k;
		for(j = 0;players[i] != ln; j++){
			i = (i + 1) % playerCount;
		}
		k = j;
		return k;
	}
	/**
	 * Linear scan of the recorded moves; a stored byte matches when both of its decoded parts
	 * equal n and flags.
	 */
	public static final boolean boardHasCard(int n, int flags) {
		for (int i = 0; i < boardCardCount; i++) {
			if (getCardRank(boardCards[i]) == n && getCardSuit(boardCards[i]) == flags) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live shared array. Slots at or beyond boardCardCount may still hold Cards from
	 * before the last clearBoard.
	 */
	public static final Card[] getBoardCards() {
		return boardCardObjects;
	}

	// Evaluates the hand given as one rank bit mask per suit. Each state either fills
	// ranksOut/suitsOut and keeps its code, or moves on to the next weaker category.
	public static byte classifyHand(int[] bits, int[] ranksOut, int[] suitsOut) {
		// code is the state of a small machine that steps 9, 8, 7, 3, 2, 1. A state that finds its
		// hand keeps code unchanged, so the remaining steps re-run it with the same outcome.
		int code = 9;
		byte result = 0;
		handStraightTop = 0;
		handFlushSuit = 0;
		handFlushTopRank = 0;
		knobReleasePos = 0;
		removedPlayerCount = 0;
		newcomerCount = 0;

		// Six steps are enough to walk the whole chain down to high card.
		for (int step = 0; step < 6; step++) {
			switch(code) {
			case 9: { // straight flush, flush, straight
				for (int i = 0; i < 4; i++) {
					newcomerCount |= bits[i];
				}

				int straightExists = 0;
				// Slides a 5-bit window from the top; e.g. ranks 4 to 8 present gives mask 0x1F at
				// i=4, so handStraightTop is 8. The highest window is checked first, so the best
				// straight wins.
				for (int i = 8; i >= 0; i--) {
					int mask = (newcomerCount >> i) & 0x1F;
					if (mask == 0x1F) {
						handStraightTop = i + 4;
						straightExists = 1;
						break;
					}
				}

				// ace-low straight
				if (straightExists == 0 && (newcomerCount & 0x100F) == 0x100F) {
					// Rank 12 serves as the low card here, so the straight is recorded with top
					// rank 3.
					handStraightTop = 3;
					straightExists = 1;
				}

				int flushExists = 0;
				for (int suit = 0; suit < 4; suit++) {
					int count = 0;
					int mask = bits[suit];
					if (mask > 0) {
						// Counts this suit's ranks from low to high and stops at the fifth, so the
						// first suit with five or more cards becomes handFlushSuit.
						for (int rank = 0; rank < 13; rank++) {
							if ((mask & (1 << rank)) != 0) {
								count++;
							}
							if (count == 5) {
								handFlushSuit = suit;

								// Scans down for the flush suit's top rank, which later becomes
								// ranksOut[0] for a plain flush.
								for (int rank2 = 13; rank2 > 3; rank2--) {
									if (((mask >> rank2) & 1) == 1) {
										handFlushTopRank = rank2;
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
					int suitedBits = newcomerCount & bits[handFlushSuit];

					for (int rank3 = handStraightTop; rank3 >= 3; rank3--) {
						if (((suitedBits >> (rank3 - 4)) & 0x1F) == 0x1F) {
							knobReleasePos = rank3;

							for (int i = 0; i < 5; i++) {
								ranksOut[i] = knobReleasePos - i;
								suitsOut[i] = handFlushSuit;
							}

							// A straight flush topped by rank 12 gets the top code 10, any other
							// gets 9.
							found = knobReleasePos != 12 ? 9 : 10;
							break;
						}
					}

					// Ace-low straight flush: the suited ranks must include 0 to 3 plus 12.
					if (found == -1 && (suitedBits & 0x100F) == 0x100F) {
						knobReleasePos = 3;

						for (int i = 0; i < 4; i++) {
							ranksOut[i] = knobReleasePos - i;
							suitsOut[i] = handFlushSuit;
						}

						ranksOut[4] = 12;
						suitsOut[4] = handFlushSuit;
						found = 9;
					}
				}

				if (found == -1) {
					// Flush (6) outranks straight (5); 0 means neither was found, and the next
					// step moves on to four of a kind.
					found = flushExists != 0 ? 6 : straightExists != 0 ? 5 : 0;
				}

				result = (byte) found;
				// For a flush the five highest cards of handFlushSuit are listed from the top down,
				// each removed from mask before the next getHighestOf.
				if (result == 6) { // flush
					knobReleasePos = handFlushTopRank;
					ranksOut[0] = handFlushTopRank;
					suitsOut[0] = handFlushSuit;
					int mask = bits[handFlushSuit] & ~(1 << handFlushTopRank);

					for (int i = 1; i < 5; i++) {
						ranksOut[i] = getHighestOf(mask);
						suitsOut[i] = handFlushSuit;
						mask &= ~(1 << ranksOut[i]);
					}
				} else if (result == 5) { // straight
					knobReleasePos = handStraightTop;
					ranksOut[0] = handStraightTop;
					ranksOut[1] = handStraightTop - 1;
					ranksOut[2] = handStraightTop - 2;
					ranksOut[3] = handStraightTop - 3;
					if (handStraightTop == 3) {
						ranksOut[4] = 12;
					} else {
						ranksOut[4] = handStraightTop - 4;
					}
					suitsOut[0] = getSuitOfHighestOf(bits, handStraightTop);
					suitsOut[1] = getSuitOfHighestOf(bits, handStraightTop - 1);
					suitsOut[2] = getSuitOfHighestOf(bits, handStraightTop - 2);
					suitsOut[3] = getSuitOfHighestOf(bits, handStraightTop - 3);
					if (handStraightTop == 3) {
						suitsOut[4] = getSuitOfHighestOf(bits, 12);
					} else {
						suitsOut[4] = getSuitOfHighestOf(bits, handStraightTop - 4);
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
					removedPlayerCount = getHighestOf(triplesMask);
					hasTriple = true;
				}

				int found;
				if (hasTriple) {
					ranksOut[0] = removedPlayerCount;
					ranksOut[1] = removedPlayerCount;
					ranksOut[2] = removedPlayerCount;
					// The three listed suits are those holding the rank; the final branch covers
					// the rank missing from suit 1.
					if ((bits[2] & (1 << removedPlayerCount)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 3;
						suitsOut[2] = 1;
					} else if ((bits[0] & (1 << removedPlayerCount)) == 0) {
						suitsOut[0] = 2;
						suitsOut[1] = 3;
						suitsOut[2] = 1;
					} else if ((bits[3] & (1 << removedPlayerCount)) == 0) {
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
					pairsMask &= ~(1 << removedPlayerCount);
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
						mask &= ~(1 << removedPlayerCount);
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
	public static int compareSameTypeHands(int[] compare, int[] in, int type) {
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

	public static final int getActingPlayerIndex() {
		return findPlayerIndex(actingPlayer);
	}

	/**
	 * Returns the first player after ln in the circular order who fits role, or null after a full
	 * lap of playerCount candidates. Role 1 requires isActive(), role 0 requires chips or a local
	 * player at difficulty 3, role 2 takes the next player, and any other role yields null.
	 */
	private static Player nextPlayerAfter(Player ln, int role) {
		Player candidate = null;
		int i = 0;
		int j = -1;
		// Finds the first slot whose seatNumber exceeds ln's; if nodes ascend by seat, the walk
		// starts just after ln. E.g. seats 1,3,5,7 with ln at seat 3 give j=1, so seat 5 is tried
		// first. If no seat is higher, j stays -1 and the walk starts at slot 0.
		while (i < playerCount) {
			if (players[i].seatNumber > ln.seatNumber) {
				j = i - 1;
				break;
			}
			i++;
		}
		i = 0;
		// One lap may come back around to ln itself.
		while (i < playerCount) {
			j++;
			if (j >= playerCount) j = 0;
			candidate = players[j];
			switch (role) {
			case 1:
				if (!candidate.isActive()) {
					break;
				}
				return candidate;
			case 0:
				if (candidate.chips > 0 || (candidate.isLocal && gameMode == 3)) {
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
	public static final int getEffectiveStack(Player ln) {
		int top = 0;
		for (int i = 0; i < playerCount; i++) {
			if (players[i] == ln || players[i].folded) {
				continue;
			}
			if (players[i].bet + players[i].chips > top) {
				top = players[i].bet + players[i].chips;
			}
		}
		return ScreenBase.min(ln.bet + ln.chips, top);
	}

	private static void clearBoard() {
		deckCardsLeft = 0;
		boardCardCount = 0;
		boardCardsShown = 0;
		Pile sheet = spriteSheets[2];
		// Only layers that are not yet done and draw from spriteSheets[2] are flagged done; other
		// layers are left as they are.
		for (int i = 0; i < 25; i++) {
			if (!bubbleFree[i] && bubbleAnimators[i] != null && bubbleAnimators[i].getSprite() == sheet) bubbleFree[i] = true;
		}
	}

	/**
	 * boardCards and boardCardObjects must have room at index boardCardCount; the byte cast keeps only the low 8
	 * bits of num.
	 */
	private static void dealBoardCard(int num) {
		boardCards[boardCardCount] = (byte) num;
		Card msg = new Card(getCardRank(num), getCardSuit(num));
		boardCardObjects[boardCardCount] = msg;
		// Every player in players[0..playerCount) receives the same Card instance.
		for (int i = 0; i < playerCount; i++) {
			players[i].addCard(msg);
		}
		boardCardCount++;
	}


	// ---- Table screen and statistics ----
	/**
	 * Runs a poker hand as a state machine that advances one step per call, and also drives the name,
	 * stats, record and avatar-grid screens. runGameState receives the current state and moves it
	 * forward: 0 shuffles and deals, 1 animates the deal, 3 finds who must act, 2 waits for that
	 * player, 4 collects bets, 5 and 6 draw and animate board cards, and 7 ends the hand, with 8, 12
	 * and 13 used between hands. All progress lives in static fields such as players, actingPlayer,
	 * dealer, betToMatch, minRaiseAmount, boardCardCount and the timers, so each call resumes where the
	 * previous one stopped. The screen handlers take a command: 0 builds the screen, 1 drops its
	 * arrays, and 2 reacts to the item named by pressedLayout and pressedItem. recordStat keeps counters and
	 * records at fixed offsets in saveData and marks the stored data dirty when anything changes.
	 */

   /**
    * Runs one frame of the current state and then always does the shared per-frame work after the
    * switch, so a case that returns early would skip the win check, music toggle and display
    * refresh.
    */
   private static void runGameState(int state) {
      switch (state) {
         case 0: {
            handHadBetOrRaise = false;
            localPlayerRaised = false;
            // Offset added to the card sprite frames (0 for dealt cards, 5 for board cards) to
            // pick the card look.
            cardStyleOrShopScroll = saveData[173];
            eliminatedNameCount = 0;
            deckCardsLeft = 52;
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

            shuffledDeck = deck;
            // The swap loop works in place on the same array, so shuffledDeck already holds the
            // shuffled order.
            byte[] shuffled = deck;
            for (int i = 0; i < deckCardsLeft; ++i) {
               int swapIndex = ScreenBase.random(0, deckCardsLeft);
               byte tmp = shuffled[i];
               shuffled[i] = shuffled[swapIndex];
               shuffled[swapIndex] = tmp;
            }

            // The big blind is twice smallBlind, and both the bet to match and the minimum raise
            // start there; a small blind of 50 gives 100.
            betToMatch = minRaiseAmount = smallBlind << 1;
            resetTable();
            fastForward = false;
            fillIntBlock(potAmounts);

            // Each player gets both hole cards before the next player gets any; only the animation
            // in state 1 goes around the table.
            for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
               players[playerIndex].resetHand();
               players[playerIndex].addHoleCard(drawFromDeck());
               players[playerIndex].addHoleCard(drawFromDeck());
            }

            prepareTable();
            // A blind is posted only when prepareTable has left a player in that role; a null
            // holder means no blind from that seat.
            if (smallBlindPlayer != null) {
               smallBlindPlayer.payBet(smallBlind);
            }

            if (bigBlindPlayer != null) {
               bigBlindPlayer.payBet(smallBlind << 1);
            }

            lastRemovedPlayer = null;
            // The action search in state 3 starts from the big blind, while the deal animation in
            // state 1 starts from the dealer.
            actingPlayer = bigBlindPlayer;
            dealCardTarget = dealer;
            streetRaiseCount = 0;
            streetCallCount = 0;
            handXpGained = 0;
            handStartDealer = dealer;
            updateHud();
            nextGameState = 1;
            updateSeatMarkers();
            recordStat(3, 1);
            // The fourth argument of the deal effect depends on table size: 8 or more players give
            // 5, 6–7 give 4, 3–5 give 3 and exactly 2 give 2; with fewer than 2 players no effect
            // is started.
            int count = playerCount;
            if (count > 7) {
               scheduleFade(pickRandomByte(dealSounds), 500L, 5, activeScreen, false);
            }
            else if (count > 5) {
               scheduleFade(pickRandomByte(dealSounds), 500L, 4, activeScreen, false);
            }
            else if (count > 2) {
               scheduleFade(pickRandomByte(dealSounds), 500L, 3, activeScreen, false);
            }
            else if (count == 2) {
               scheduleFade(pickRandomByte(dealSounds), 500L, 2, activeScreen, false);
            }
            break;
         }
         case 1: {
            // seatPositions holds an x,y pair per seat, so seat s sits at indexes 2s and 2s + 1;
            // seat 3, for example, uses entries 6 and 7.
            int cellPlayerIndex = dealer.seatNumber;
            int fromX = seatPositions[cellPlayerIndex << 1];
            int fromYPos = seatPositions[(cellPlayerIndex << 1) + 1];
            boolean dealt;
            if (isTimerExpired(2)) {
               // nextPlayerAfter picks the next recipient; once the chosen player already shows two
               // dealt cards, the animation is complete. Otherwise one card flies out and timer 2
               // delays the next card by 100 ms.
               if ((dealCardTarget = nextPlayerAfter(dealCardTarget, 2)).streetIndex >= 2) {
                  dealt = true;
               }
               else {
                  dealCardTarget.streetIndex++;
                  int nextPlayerIndex = dealCardTarget.seatNumber;
                  // A card sent to the dealer's own seat uses 20 rather than 400 as its fifth
                  // argument.
                  addBubbleSimple(fromX, fromYPos, seatPositions[nextPlayerIndex << 1], seatPositions[(nextPlayerIndex << 1) + 1], dealCardTarget == dealer ? 20 : 400, spriteSheets[2], 0 + cardStyleOrShopScroll, dealCardTarget, activeScreen);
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
               for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
                  evaluateHand(players[playerIndex]);
               }

               nextGameState = 3;
            }
            break;
         }
         case 2:
            // Only computer players are driven here; for a human player this case only checks for
            // quit, skip and key requests.
            if (!actingPlayer.isLocal) {
               Player waiting = actingPlayer;
               int elapsed = frameDelta;
               // timeLimit counts down by frameDelta and never drops below 0. With timeLimit at
               // 23000 and aiThinkDelay at 1500, 25000 - 23000 = 2000 > 1500, so the player acts; a
               // playing effect 4, fastForward or an open overlay skip the wait.
               waiting.timeLimit = ScreenBase.max(0, waiting.timeLimit - elapsed);
               // a computer player acts once its random delay has passed or when waiting is cut short
               if (25000 - actingPlayer.timeLimit > aiThinkDelay || isPlayerActive(4) || fastForward || cheatHandMode != 0) {
                  Player actor = actingPlayer;
                  // When the last three entries of actionSlots are all 7, no new move is applied
                  // and the turn simply passes back to state 3.
                  if (actor.actionSlots[0] != 7 || actor.actionSlots[1] != 7 || actor.actionSlots[2] != 7) {
                     // The planned move is loaded first, so difficulties outside 2–5 keep it,
                     // while the decide methods for 2–5 may replace it before takeTurn runs.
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

                  nextGameState = 3;
               }
            }

            // A quit request is consumed by clearing event 11 and returns control to the turn
            // search.
            if (handleBetButtons()) {
               resetItem(11);
               nextGameState = 3;
               break;
            }
            if (!itemHeld && isItemEnabled(14)) {
               updateSlider();
               break;
            }
            // Any key during a computer turn sets fastForward, which also meets the wait condition
            // above on the next frame.
            if (!actingPlayer.isLocal && anyKeyPressed()) {
               fastForward = true;
               finishAnimations();
            }
            break;
         case 3:
            // If only one player is left, the pot is collected at once and the hand goes straight
            // to its end.
            if (countPlayersInHand(false) == 1) {
               collectBetsIntoPots();
               nextGameState = 7;
               break;
            }
            // Walks the table from actingPlayer and stops at the first player whose isDone is
            // true, whose targetBet is non-zero and above bet, or who has no chips. Every other
            // player is passed with skipTurn, and the walk ends with null if nobody stops it.
            while ((actingPlayer = nextPlayerAfter(actingPlayer, 1)) != null) {
               actingPlayer.evaluateHand();
               if (actingPlayer.isDone() || (actingPlayer.targetBet != 0 && actingPlayer.targetBet > actingPlayer.bet) || actingPlayer.chips <= 0) {
                  break;
               }
               actingPlayer.skipTurn();
            }

            // A turn is given when the found player is not done, or still owes chips because bet
            // differs from betToMatch and targetBet exceeds bet; otherwise the betting round is
            // over and state 4 runs.
            if (actingPlayer != null && (!actingPlayer.isDone() || (actingPlayer.bet != betToMatch && actingPlayer.targetBet > actingPlayer.bet))) {
               if (actingPlayer.isLocal) {
                  // For a human turn, effect 4 is started unless an effect 4, fastForward or a
                  // card bubble is already present, in which case fastForward is cleared and
                  // effect 4 is stopped. The dealer with a negative actionCode gets neither.
                  if (actingPlayer != dealer || actingPlayer.seat >= 0) {
                     if (!isPlayerActive(4) && !fastForward && !hasBubbleFor(spriteSheets[2], -1)) {
                        scheduleFade(4, 400L, 1, activeScreen, true);
                     }
                     else {
                        fastForward = false;
                        stopEffect(4);
                     }
                  }
                  fastForward = false;
                  pauseFor(300);
               }
               // Each turn draws a fresh delay, so computer players take different times to act.
               aiThinkDelay = ScreenBase.random(1000, 2500);
               updatePlayerPanel(actingPlayer);
               nextGameState = 2;
               break;
            }
            nextGameState = 4;
            break;
         case 4: {
            // Bets are collected only if a bet was made this round; the next street then starts
            // with nothing to match and the minimum raise back at the big blind.
            if (betToMatch > 0) {
               collectBetsIntoPots();
               betToMatch = 0;
               minRaiseAmount = smallBlind << 1;
            }

            // More board cards come only while at least two players are active and fewer than five
            // cards are out; otherwise the hand ends in state 7.
            if (countPlayersInHand(false) >= 2 && boardCardCount != 5) {
               nextGameState = 5;
               break;
            }
            nextGameState = 7;
            break;
         }
         case 5:
            // Waits until no sheet 7 bubble is showing. When the board still holds fewer than
            // three cards after one draw, two more are drawn, so the first street lays three cards
            // and later streets one each.
            if (!hasBubbleFor(spriteSheets[7], -1)) {
               dealBoardCard(drawFromDeck());
               if (boardCardCount < 3) {
                  dealBoardCard(drawFromDeck());
                  dealBoardCard(drawFromDeck());
               }

               analyzeHand(boardCardObjects, getMaxCards());
               streetRaiseCount = 0;
               streetCallCount = 0;
               handXpGained = 0;
               // Acted flags and turns are reset for every player still in the game before the
               // new street's betting.
               for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
                  if (!players[playerIndex].folded) {
                     players[playerIndex].hasActed = false;
                     players[playerIndex].turns = 0;
                  }
               }

               for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
                  if (!players[playerIndex].folded) {
                     players[playerIndex].reset();
                     evaluateHand(players[playerIndex]);
                  }
               }

               // When countActivePlayers(true) is below two, every player still in the game
               // reveals their cards.
               if (countPlayersInHand(true) < 2) {
                  for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
                     if (!players[playerIndex].folded) {
                        players[playerIndex].markShownCards();
                     }
                  }
               }

               nextGameState = 6;
            }
            break;
         case 6: {
            boolean finished;
            if (isTimerExpired(2)) {
               // Board cards fly from the dealer's seat to their boardCardPositions x,y pair, one
               // every 350 ms. When all are placed and no sheet 2 bubble remains, betting resumes
               // from the dealer.
               if (boardCardsDealt == boardCardCount) {
                  finished = !hasBubbleFor(spriteSheets[2], -1);
               }
               else {
                  int dealerSeat = dealer.seatNumber;
                  addBubbleSimple(seatPositions[dealerSeat << 1], seatPositions[(dealerSeat << 1) + 1], boardCardPositions[boardCardsDealt << 1], boardCardPositions[(boardCardsDealt << 1) + 1], 350, spriteSheets[2], 5 + cardStyleOrShopScroll, boardCards, activeScreen);
                  setTimer(2, 350L, -1);
                  ++boardCardsDealt;
                  finished = false;
               }
            }
            else {
               finished = false;
            }

            if (finished) {
               nextGameState = 3;
               actingPlayer = dealer;
            }
            break;
         }
         case 7:
            // The hand is closed only after the sheet 7 bubbles finish.
            if (!hasBubbleFor(spriteSheets[7], -1)) {
               settlePots();
            }
            break;
         case 8:
            // Between hands, waits until no bubble, overlay, dialog or menu is showing, then until
            // timer 1 expires or a key is pressed. timerArmed[1] is cleared on every such frame.
            if (!hasBubbleFor(spriteSheets[12], 1) && !cardRewardActive && !checkPending() && !hasAnyPending()) {
               showSubmenu();
               timerArmed[1] = false;
               if (!isTimerExpired(1) && !anyKeyPressed()) {
                  break;
               }
               finishAnimations();
               timerRemaining[1] = 0L;
               // In mode 1 with at most four players and more than one round left (reseatRoundsLeft), a
               // challenge is set up before the next hand: newcomerCount is 4 with an 80% chance,
               // otherwise 3, and state 12 reseats the table.
               if (gameMode == 1 && playerCount <= 4 && reseatRoundsLeft > 1) {
                  nextGameState = 12;
                  applyNextState();
                  newcomerCount = ScreenBase.random(0, 100) < 80 ? 4 : 3;
                  showMessage(getStringFormatted(ScreenBase.getString(1073), String.valueOf(newcomerCount)), activeScreen);
                  playEffectIfEnabled(5);
                  eliminatedNameCount = 0;
                  updateHud();
                  break;
               }
               nextGameState = 0;
            }
            break;
         case 9:
         case 10:
            finishMatch();
            break;
         case 12:
            setupOpponents();
            seatNewOpponents();
            // tableSeatCount records the table size right after seating, before the next hand is
            // dealt.
            tableSeatCount = playerCount;
            resetRound();
            nextGameState = 0;
            break;
         case 13:
            // Works like state 8 without the overlay check; it then queues screen 26 and resets to
            // state 0.
            if (!hasBubbleFor(spriteSheets[12], 1) && !checkPending() && !hasAnyPending()) {
               showSubmenu();
               if (!isTimerExpired(1) && !anyKeyPressed()) {
                  break;
               }
               timerRemaining[1] = 0L;
               finishAnimations();
               queueScreen(26, true, true, true);
               nextGameState = 0;
            }
            break;
         default:
            break;
      }

      showNextAwardPopup();
      // Event 13 toggles the music; outside mode 4, sound 24 confirms on and sound 26 confirms
      // off.
      if (isPressed(13) && !cardRewardActive) {
         chatExpanded = !chatExpanded;
         layoutMessages();
         if (gameMode != 4) {
            playEffectIfEnabled(chatExpanded ? 24 : 26);
         }
      }
      if (getPressedValue(9) == 48) {
         queueScreen(51, true, true, true);
         playEffectIfEnabled(24);
      }
      applyNextState();
      ScreenBase.updateLayout(8, frameDelta);
   }

   /**
    * Acts only while event 73 is active, and each call shows at most one hint or tip. The 88 hint
    * flags are handled first; when none are pending, the items are enabled or shown (except in
    * demo mode), effect 26 stops, cellPopupReady is set and the event is cleared. The tip flags up to
    * cellGroupCount are then handled the same way.
    */
   private static void showNextAwardPopup() {
      if (isPressed(73)) {
         if (!cellPopupReady) {
            int count = 0;
            for (int index = 0; index < 88; ++index) {
               if (pendingCellPopups[index]) {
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
               cellPopupReady = true;
               resetItem(73);
               return;
            }

            showAchievementPopup();
            return;
         }
         if (!groupPopupIdle) {
            int remaining = 0;
            for (int hintIndex = 0; hintIndex < cellGroupCount; ++hintIndex) {
               if (groupBonusPending[hintIndex]) {
                  ++remaining;
               }
            }

            if (remaining == 0) {
               stopEffect(1);
               groupPopupIdle = true;
               resetItem(73);
               ScreenBase.setEnabled(13, 0, true);
               ScreenBase.setVisible(9, 48, true);
               ScreenBase.setVisible(62, 0, true);
               return;
            }

            showGroupBonusPopup();
         }
      }
   }

   /**
    * Command 0 opens screen 61 and sets up its buttons; command 2 reacts to items 2, 4 and 6 only
    * when the activation came from screen 61 and itemClicked is set.
    */
   private static void handleNameScreen(int cmd) {
      switch (cmd) {
         case 0:
            setLoading(false);
            initItemState(61, 4);
            if (entryTooShort) {
               reopenKeyboardPanel();
            } else {
               ScreenBase.setTextId(61, 12, 248);
            }
            pendingRedraw = true;
            ScreenBase.setVisible(61, 10, false);
            ScreenBase.setTextId(61, 10, 37);
            return;
         case 2:
            if (pressedLayout == 61 && itemClicked) {
               switch (pressedItem) {
                  case 2:
                     playEffectIfEnabled(0);
                     resetAndQueue(true, true);
                     return;
                  case 4:
                     playEffectIfEnabled(1);
                     openKeyboardPanel(ScreenBase.getString(2544), 61, 12, 3, 17);
                     break;
                  case 6:
                     // The trimmed text of item 12 is stored under id 104 with the same length of
                     // 17 given to the text input. The flow then either shows a notice, when
                     // readInt(218) is -1, or moves on to screen 5.
                     writeString(104, ScreenBase.getItemText(61, 12).trim(), 17);
                     markDirty(true, true);
                     hubPanelGroup = -1;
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
                ScreenBase.setFrame(17, 31, 0 + saveData[103]);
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
                // Item 35 is sized to the selected item's frame width scaled by getLevelProgress(), so
                // 80 percent of a 50-pixel frame gives 40.
                ScreenBase.setWidth(17, 35, spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame) * getLevelProgress() / 100);
                ScreenBase.setText(17, 20, String.valueOf(handsPlayed));
                ScreenBase.setText(17, 18, String.valueOf(handsWon));
                ScreenBase.setText(17, 25, winPercent + "%");
                ScreenBase.setText(17, 22, formatNumber(bestValue, true));
                ScreenBase.setText(17, 15, String.valueOf(saveData[234]));
                String chipsText;
                // During a mode 2 match, the human player's current chips are added to the stored
                // amount, and the result is never shown below zero.
                if (tableSessionActive && gameMode == 2) {
                    chipsText = formatCompact(ScreenBase.max(0, readInt(222) + localPlayer.chips));
                } else {
                    chipsText = formatCompact(ScreenBase.max(0, readInt(222)));
                }
                ScreenBase.setText(17, 26, chipsText);
                String progressText;
                // Below level 100 the progress shows the stored amount over the levelXpThresholds target for
                // the current level; at 100 or above it shows a dash.
                if (saveData[234] < 100) {
                    StringBuffer buffer = new StringBuffer().append(formatNumber(readInt(230), false)).append("/");
                    int level = ScreenBase.min(saveData[234], levelXpThresholds.length);
                    progressText = formatWithId(2609, buffer.append(formatNumber(levelXpThresholds[level], false)).toString());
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
                if (entryTooShort) {
                    reopenKeyboardPanel();
                } else {
                    ScreenBase.setText(17, 41, readString(104));
                }
                pendingRedraw = true;
                return;
            }
        case 2:
            if (pressedLayout == 17 && itemClicked) {
                switch (pressedItem) {
                    case 2:
                        // wheelReplayQueued suppresses only the sound; leaving the screen still
                        // happens.
                        if (!wheelReplayQueued) {
                            playEffectIfEnabled(0);
                        }
                        resetAndQueue(true, true);
                        return;
                    case 3:
                        playEffectIfEnabled(1);
                        openKeyboardPanel(ScreenBase.getString(2544), 17, 41, 3, 17);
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
                    // Each game mode has its own short counter at 26 + 2 * gameMode, so mode 2
                    // uses offset 30.
                    int total = readUnsignedShort(offset = 26 + 2 * gameMode) + value;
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
                    if (value > readInt(offset = 53 + 4 * gameMode)) {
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
                    // A new best-hand score also saves the five card codes at 82 + 5 * gameMode,
                    // so mode 1 writes bytes 87 to 91.
                    if (value > readInt(offset = 70 + 4 * gameMode)) {
                        putInt(offset, value);
                        // the best hand is stored next to its record, unused slots are marked with 80
                        int handOffset = 82 + 5 * gameMode;
                        for (int card = 0; card < bestHandCards.length; card++) {
                            int code = card >= bestHandCount ? 80 : getFrameIndex(bestHandCards[card]);
                            saveData[handOffset + card] = (byte) code;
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
                    if (gameMode == 2 && value > best) {
                        putInt(19, value);
                        break;
                    }
                    changed = false;
                    break;
                }
            case 11:
                // The record is one unsigned byte, compared as 0–255; the cast stores only the low
                // 8 bits of value.
                if (value > (saveData[23] & 0xff)) {
                    saveData[23] = (byte) value;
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
    private static void handleAvatarScreen(int cmd) {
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
                avatarFrames = new int[n];
                avatarHighlights = new int[n];
                avatarPressed = new int[n];
                avatarStatusTextIds = new int[n];
                avatarInfoTextIds = new int[n];
                avatarStatusTextIds = new int[n];
                avatarNameTextIds = new int[n];
                int avatarInUse = saveData[103];
                int entry = 0;
                while (true) {
                    array = avatarFrames;
                    if (entry >= array.length) {
                        break;
                    }
                    avatarFrames[entry] = entry;
                    avatarNameTextIds[entry] = entry + 2503;
                    // Each entry gets one of three label and colour pairs: one for the avatar in
                    // use (saveData[103]), one for entries whose bit at 171 is set, and one for
                    // the rest.
                    if (avatarInUse == entry) {
                        avatarStatusTextIds[entry] = 2625;
                        avatarInfoTextIds[entry] = -1;
                    } else if (testFlag(171, entry)) {
                        avatarStatusTextIds[entry] = 2552;
                        avatarInfoTextIds[entry] = 2554;
                    } else {
                        avatarStatusTextIds[entry] = 2553;
                        avatarInfoTextIds[entry] = 2090;
                    }
                    ++entry;
                }
                // A previously tapped entry that is not the current avatar stays highlighted in
                // avatarHighlights when the screen is rebuilt.
                if (avatarPickIndex >= 0 && avatarPickIndex != avatarInUse) {
                    avatarHighlights[avatarPickIndex] = 1;
                }
                ScreenBase.setIntColumn(3, 5, avatarHighlights);
                ScreenBase.setIntColumn(3, 7, avatarPressed);
                ScreenBase.setIntColumn(1, 0, avatarFrames);
                ScreenBase.setIntColumn(2, 2, avatarStatusTextIds);
                ScreenBase.setIntColumn(4, 2, avatarInfoTextIds);
                ScreenBase.setIntColumn(6, 2, avatarNameTextIds);
                startScroll(avatarPickIndex, true, avatarScrollPos);
                ScreenBase.loadItem(25, 12);
                n = spriteSheets[ScreenBase.itemSheet].getFrameWidth(ScreenBase.itemFrame);
                sliderLayoutId = 18;
                sliderItemId = 6;
                sliderVertical = false;
                ScreenBase.loadItem(sliderLayoutId, sliderItemId);
                // Scroll bounds are derived from the list item and the frame width of item 12 on
                // screen 25. A 300-wide item with a 40-wide frame gives sliderTrackLength 260 and sliderTrackStart
                // ScreenBase.itemX + 20.
                sliderTrackLength = ScreenBase.itemWidth - n;
                sliderTrackStart = ScreenBase.itemX + n / 2;
                sliderMinValue = 0;
                sliderMaxValue = -ScreenBase.scrollHeight;
                sliderCurrentValue = -ScreenBase.scrollPos;
                sliderStep = 1;
                applyProfileToHuman();
                initItemState(18, 4);
                break;
            }
        case 1:
            avatarFrames = (avatarPressed = (avatarHighlights = (avatarStatusTextIds = (avatarInfoTextIds = (avatarNameTextIds = null)))));
            resetItem(18);
            break;
        case 2:
            // sliderCurrentValue mirrors the negated gameState, and avatarScrollPos keeps that position so the next
            // command 0 can restore the scroll.
            if (handleInput(1)) {
                sliderCurrentValue = -ScreenBase.scrollPos;
                applyProfileToHuman();
                avatarScrollPos = -sliderCurrentValue;
            }
            if (updateSlider()) {
                avatarScrollPos = -(ScreenBase.scrollPos = -sliderCurrentValue);
            }
            if (ScreenBase.selectPressed) {
                // A release on the item that was pressed counts as a tap. On an entry whose bit is
                // not set, the price at sec6Prices[ScreenBase.selected - 1] is compared with readInt(218) to
                // open dialog 20 or dialog 13 (with requiredAmount). On another set entry, it
                // becomes the avatar, is saved and the screen is left.
                if (ScreenBase.selected == ScreenBase.activated) {
                    if (!testFlag(171, ScreenBase.selected)) {
                        if (sec6Prices[ScreenBase.selected - 1] <= readInt(218)) {
                            playEffectIfEnabled(1);
                            openDialog(20, 13, true);
                        } else {
                            playEffectIfEnabled(25);
                            requiredAmount = sec6Prices[ScreenBase.selected - 1];
                            openDialog(13, 13, true);
                        }
                        avatarPickIndex = ScreenBase.selected;
                    } else if (saveData[103] != ScreenBase.selected) {
                        playEffectIfEnabled(1);
                        saveData[103] = (byte)ScreenBase.selected;
                        flushSaveData();
                        markDirty(true, false);
                        applyAvatar();
                        resetAndQueue(true, true);
                        avatarScrollPos = 1;
                        avatarPickIndex = 0;
                    }
                } else {
                    playEffectIfEnabled(1);
                    // A release on a different item moves the highlight there, unless that item is
                    // the avatar already in use.
                    fillIntBlock(avatarHighlights);
                    if (saveData[103] != ScreenBase.selected) {
                        avatarHighlights[ScreenBase.selected] = 1;
                    }
                }
            } else {
                // While the pointer is not released, avatarPressed marks only the item that is both
                // hovered and under the pointer.
                fillIntBlock(avatarPressed);
                if (ScreenBase.hovered == ScreenBase.selected && ScreenBase.selected != -1) {
                    avatarPressed[ScreenBase.hovered] = 1;
                }
            }
            if (GameScreen.pressedLayout == 18) {
                switch (GameScreen.pressedItem) {
                    case 3:
                    case 4: {
                        if (GameScreen.pointerDownOnItem) {
                            // In keypad mode, item 4 scrolls by 2 one way and item 3 by 2 the
                            // other; sliderCurrentValue moves opposite to scrollBy so the two stay in step.
                            int step = GameScreen.pressedItem == 4 ? 2 : -2;
                            scrollBy(-step);
                            GameScreen.sliderCurrentValue += step;
                            handleInput(1);
                            GameScreen.applyProfileToHuman();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (GameScreen.itemClicked) {
                            GameScreen.playEffectIfEnabled(0);
                            GameScreen.resetAndQueue(true, true);
                            // Leaving through item 5 resets the saved scroll to 1 and avatarPickIndex to
                            // 0, so the next visit starts fresh.
                            GameScreen.avatarScrollPos = 1;
                            GameScreen.avatarPickIndex = 0;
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
	 * runs each pass to act on the pressed item (getPressedValue, itemClicked, pressedLayout,
	 * pressedItem), and 3 does nothing. The handlers share static fields such as hubPanelGroup,
	 * hubNextScreen, hubRedirectPending, needsLayout and the scroll bounds. They also share the ScreenBase
	 * item fields that loadItem fills and storeItem writes back. Phase 0 must run before phase 2,
	 * because it sets settingsGroup, secretKeySequences and the scroll limits that phase 2 reads.
	 */

    /**
     * Returns true after opening a dialog when the int at 218 is below 125 and nothing is
     * selected, so callers stop their own work for that pass. The amount shown is the shortfall: a
     * stored 100 gives 125 - 100 = 25.
     */
    private static boolean tryTopUp() {
        if (readInt(218) < 125 && !hasSelection()) {
            int creditsNeeded = 125 - readInt(218);
            showDialog(creditsNeeded, activeScreen, formatWithId(2600, formatNumber(creditsNeeded, true)), ScreenBase.getString(2546));
            // The arguments are kept as given; markDirty receives false and true here, while the
            // settings handlers pass true and false.
            markDirty(false, true);
            return true;
        }
        return false;
    }

    /**
     * Hub screen handler. Phase 0 builds the panel named by hubPanelGroup, phase 1 only records that
     * the menu was visited, and phase 2 refreshes the timed item and dispatches pressed commands.
     */
    private static void handleMainMenu(int i) {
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
                // straight to screen 45. It sets hubAutoForwarded so the input phase does not rebuild
                // the panel or queue hubNextScreen afterwards.
                if (hasSelection() && justLaunched && testFlag(214, 0)) {
                    setupLabels();
                    queueScreen(45, true, true, true);
                    flushSaveData();
                    justLaunched = false;
                    hubAutoForwarded = true;
                    return;
                }
                hubAutoForwarded = false;
                justLaunched = false;
                // If the top-up dialog opened, the case breaks without building any items.
                if (!tryTopUp()) {
                    if (hubRedirectPending) {
                        // Screen 43 is queued with the result of dispatchAction as its last
                        // argument instead of building the hub.
                        queueScreen(43, true, true, dispatchAction());
                        return;
                    }
                    // Cue 16 plays only when arriving from one of the listed screens, while on
                    // panel 1, 16 or still unset, and only after the menu has been visited (screen
                    // 40 is exempt from that last test).
                    if ((previousScreen == 4 || previousScreen == 12 || previousScreen == 47 || previousScreen == 40 || previousScreen == 38 || previousScreen == 46 || (previousScreen == 28 && dialogLayout == 51)) && ((hubPanelGroup == 1 || hubPanelGroup == 16 || hubPanelGroup == -1) && (pendingRedraw || previousScreen == 40))) {
                        playCue(16);
                    }
                    resetItems(false);
                    hubNextScreen = -1;
                    if (hubPanelGroup == -1) {
                        hubPanelGroup = 16;
                    }
                    // Only panels 1 and 16 carry slot items 9 and 11, and their visibility follows
                    // GameScreen2.hasFirstSlot and hasSecondSlot.
                    if (hubPanelGroup == 1) {
                        ScreenBase.setVisible(1, 9, GameScreen2.hasFirstSlot());
                        ScreenBase.setVisible(1, 11, GameScreen2.hasSecondSlot());
                    } else if (hubPanelGroup == 16) {
                        ScreenBase.setVisible(16, 9, GameScreen2.hasFirstSlot());
                        ScreenBase.setVisible(16, 11, GameScreen2.hasSecondSlot());
                    }
                    // The base group 0 is set up first, then the current panel, then group 76,
                    // with item 1 of group 0 forced visible in between.
                    initItemState(0, 4);
                    if (hubPanelGroup == 5) {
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
                    initItemState(hubPanelGroup, 4);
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
                if (hubPanelRelayout) {
                    needsLayout = true;
                    hubPanelRelayout = false;
                }
                // While panel 5 shows its countdown, the expiry check runs on every pass. The item
                // switches to its available look as soon as a day has passed, without re-entering
                // the screen.
                if (hubPanelGroup == 5 && ScreenBase.isVisible(5, 9)) {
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
                if (hubNextScreen == -1) {
                    // The && order means tryTopUp, which may open a dialog, is only evaluated when
                    // hubAutoForwarded is false.
                    if (!hubAutoForwarded && !tryTopUp()) {
                        if (!hubRedirectPending) {
                            initItemState(hubPanelGroup, 4);
                        } else {
                            hubRedirectPending = false;
                        }
                    }
                } else if (!hubAutoForwarded && !tryTopUp()) {
                    if (!hubRedirectPending) {
                        queueScreen(hubNextScreen, true, true, true);
                    } else {
                        hubRedirectPending = false;
                    }
                }
                // Commands are grouped by pressedLayout, which is the item group that was pressed;
                // groups 1 and 16 get identical handling.
                if (itemClicked) {
                    switch (pressedLayout) {
                        case 0:
                            switch (pressedItem) {
                                case 1:
                                    queueEffect(1);
                                    openDialog(0, 3, true);
                                    break;
                                default:
                                    break;
                            }
                            // Only value 1 of group 0 does anything; other values return without
                            // playing an effect.
                            return;
                        case 1:
                            switch (pressedItem) {
                                case 0:
                                    eventGame = false;
                                    resetItem(hubPanelGroup);
                                    hubNextScreen = 21;
                                    break;
                                case 1:
                                    resetItem(hubPanelGroup);
                                    openWithPalette(29, defaultLoadWeights, false);
                                    break;
                                // Switches the hub to panel 5 and reruns the expiry check so its
                                // item 0 and countdown match the current time.
                                case 3:
                                    {
                                        resetItem(hubPanelGroup);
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
                                        hubPanelGroup = 5;
                                        initItemState(5, 4);
                                        break;
                                    }
                                case 9:
                                case 11:
                                    // Values 9 and 11 both lead to screen 38, and enteredViaItem11
                                    // records whether 11 was the one pressed.
                                    enteredViaItem11 = pressedItem == 11;
                                    resetItem(hubPanelGroup);
                                    hubNextScreen = 38;
                                    // hubNextScreen is also set to 38, so a later pass whose
                                    // hubRedirectPending is clear will queue screen 38 again.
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
                            switch (pressedItem) {
                                // Values 0, 1 and 2 release the player, set wheelMode to 1, 2 or
                                // 3 and queue screen 46. Value 0 also forces a second refresh
                                // after queueing.
                                case 0:
                                    releasePlayer();
                                    queueEffect(1);
                                    wheelMode = 1;
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    return;
                                case 1:
                                    releasePlayer();
                                    queueEffect(1);
                                    wheelMode = 2;
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    break;
                                case 2:
                                    releasePlayer();
                                    queueEffect(1);
                                    wheelMode = 3;
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    return;
                                // Value 3 returns to panel 16 with effect 0 instead of 1.
                                case 3:
                                    queueEffect(0);
                                    resetItem(hubPanelGroup);
                                    hubPanelGroup = 16;
                                    initItemState(16, 4);
                                    needsLayout = true;
                                    ScreenBase.refresh();
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            switch (pressedItem) {
                                case 0:
                                    eventGame = false;
                                    resetItem(hubPanelGroup);
                                    hubNextScreen = 21;
                                    break;
                                case 1:
                                    resetItem(hubPanelGroup);
                                    openWithPalette(29, defaultLoadWeights, false);
                                    break;
                                case 3:
                                    {
                                        resetItem(hubPanelGroup);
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
                                        hubPanelGroup = 5;
                                        initItemState(5, 4);
                                        break;
                                    }
                                case 9:
                                case 11:
                                    enteredViaItem11 = pressedItem == 11;
                                    resetItem(hubPanelGroup);
                                    hubNextScreen = 38;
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
     * while chatLineCount is 0.
     */
    private static void clearMessages() {
        chatNextSlot = 0;
        chatLineCount = 0;
        chatText = "";
        layoutMessages();
    }

    /**
     * Drops the message when the buffers are not allocated or the sender has no name. A null
     * sender is accepted and is shown without a name prefix.
     */
    public static void addMessage(Player sender, String text) {
        if (chatLines != null && (sender == null || sender.displayName() != null)) {
            chatLines[chatNextSlot] = text;
            chatSenders[chatNextSlot] = sender;
            // After four messages, chatLineCount stays at 3 and chatNextSlot is back at 1, with the
            // fourth message in slot 0 over the first.
            chatLineCount = ScreenBase.min(++chatLineCount, 3);
            chatNextSlot = ++chatNextSlot % 3;
            layoutMessages();
            return;
        }
    }

    /**
     * Shows item 2 when the chat is expanded and item 3 when it is collapsed. Only in the expanded
     * state does it rebuild the text and reposition item 2.
     */
    private static void layoutMessages() {
        ScreenBase.setVisible(13, 2, chatExpanded);
        ScreenBase.setVisible(13, 3, !chatExpanded);
        ScreenBase.setStyle(13, 0, chatExpanded ? 27 : 172);
        if (chatExpanded) {
            sharedTextBuffer.setLength(0);
            // oldest of the last three messages first
            int index = (chatNextSlot - chatLineCount + 3) % 3;
            int line = 0;
            while (line < chatLineCount) {
                if (chatSenders[index] != null) {
                    // A sender line starts with a backslash escape whose digit is 3 for a local
                    // sender and 2 otherwise, and ends with a backslash escape followed by 0.
                    sharedTextBuffer.append("\\");
                    sharedTextBuffer.append(chatSenders[index].isLocal ? 3 : 2);
                    String name;
                    // Names over 10 characters are cut to their first 10 and followed by "...".
                    if ((name = chatSenders[index].displayName()).length() > 10) {
                        sharedTextBuffer.append(name.substring(0, 10));
                        sharedTextBuffer.append("...");
                    } else {
                        sharedTextBuffer.append(name);
                    }
                    sharedTextBuffer.append(" \\");
                    sharedTextBuffer.append(0);
                }
                sharedTextBuffer.append(chatLines[index]);
                sharedTextBuffer.append("\n");
                line++;
                index++;
                index %= 3;
            }
            chatText = sharedTextBuffer.toString();
            ScreenBase.loadItem(13, 2);
            // The style is reset before measuring so the wrap uses the font's base metrics.
            fontSheets[ScreenBase.itemSheet].resetFont();
            // Height is the first value returned by wrapText minus one, times line height plus
            // line spacing. It is measured against the width of item 2.
            int textHeight = (fontSheets[ScreenBase.itemSheet].wrapText(chatText, ScreenBase.itemWidth, false)[0] - 1) * (fontSheets[ScreenBase.itemSheet].getLineHeight() + fontSheets[ScreenBase.itemSheet].getLineSpacing());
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
            ScreenBase.setText(13, 2, chatText);
        }
    }

    /**
     * Extras screen on group 35. Phase 0 builds it and sets menu mode 4, and phase 2 dispatches
     * presses only while itemClicked is set.
     */
    private static void handlePauseMenu(int i) {
        switch (i) {
            case 0:
                needsLayout = true;
                resetItems(false);
                initItemState(35, 4);
                // The link button appears only when supportUrl holds more than 10 characters; the
                // same test guards it on the info screen.
                ScreenBase.setVisible(35, 3, supportUrl != null && supportUrl.length() > 10);
                // The label of item 10 uses a different text id when gameMode is 4.
                ScreenBase.setTextId(35, 10, gameMode == 4 ? 2536 : 2409);
                setMenuMode(4);
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                if (!itemClicked) {
                    return;
                }
                switch (getPressedValue(35)) {
                    case 2:
                        queueEffect(0);
                        resetAndQueue(true, true);
                        return;
                    case 3:
                        queueEffect(1);
                        // supportUrl is non-null here only because item 3 is shown solely under the
                        // length test of phase 0.
                        ScreenBase.openUrl(supportUrl);
                        return;
                    case 4:
                        queueEffect(1);
                        openDialog(12, 11, true);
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
                        openDialog(16, 11, true);
                        return;
                    case 8:
                        queueEffect(1);
                        openDialog(0, 11, true);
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
                initSequence(secretKeySequences = new short[8], 0, 25);
                initSequence(secretKeySequences, 1, 26);
                secretCodeModulus = 1;
                secretCodeDigits = 0;
                for (int digit = 1; digit < 8; digit++) {
                    secretCodeModulus *= 10;
                }
                resetItems(false);
                setMenuMode(11);
                // settingsGroup is assigned here and read by every later phase, so phase 2 must
                // never run before this.
                initItemState(settingsGroup = tableSessionActive ? 32 : 31, 4);
                // Item 1 shows text 2563 with the code of the current choice inserted.
                ScreenBase.setText(settingsGroup, 1, ScreenBase.formatText(ScreenBase.getString(2563), languageIds[languageIndex]));
                if (!tableSessionActive) {
                    // In the standard layout, item 15 appears only when stored string 104 exists.
                    ScreenBase.setVisible(settingsGroup, 15, readString(104) != null);
                    ScreenBase.setVisible(settingsGroup, 17, false);
                } else {
                    // In the alternate layout the scroll is set to 0, then to item 20's y, so the
                    // panel opens scrolled to item 20.
                    ScreenBase.setScroll(settingsGroup, 0);
                    ScreenBase.loadItem(settingsGroup, 20);
                    ScreenBase.setScroll(settingsGroup, ScreenBase.itemY);
                    ScreenBase.setStyle(settingsGroup, 0, 139);
                }
                // Items 2 and 7 are hidden only in the alternate layout with gameMode 4.
                ScreenBase.setVisible(settingsGroup, 2, gameMode != 4 || !tableSessionActive);
                ScreenBase.setVisible(settingsGroup, 7, gameMode != 4 || !tableSessionActive);
                ScreenBase.setVisible(settingsGroup, 9, false);
                ScreenBase.setVisible(settingsGroup, 13, false);
                ScreenBase.setVisible(settingsGroup, 8, false);
                // The four checkboxes mirror soundEnabled, musicEnabled, option 1 and option
                // 4.
                ScreenBase.setChecked(settingsGroup, 4, soundEnabled);
                ScreenBase.setChecked(settingsGroup, 5, musicEnabled);
                ScreenBase.setChecked(settingsGroup, 6, isFlagSet(1));
                ScreenBase.setChecked(settingsGroup, 7, isFlagSet(4));
                needsLayout = true;
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                switch (getPressedValue(settingsGroup)) {
                    case 3:
                        queueEffect(0);
                        resetAndQueue(true, true);
                        break;
                    case 4:
                        ScreenBase.loadItem(settingsGroup, pressedItem);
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
                        ScreenBase.loadItem(settingsGroup, pressedItem);
                        // Turning music off releases the player. Turning it on plays cue 30 in the
                        // alternate layout and cue 16 otherwise. The state is saved as option 3.
                        if (!(musicEnabled = ScreenBase.itemChecked)) {
                            releasePlayer();
                        } else if (tableSessionActive) {
                            playCue(30);
                        } else {
                            playCue(16);
                        }
                        setSaveFlag(3, ScreenBase.itemChecked);
                        markDirty(true, false);
                        break;
                    case 6:
                        ScreenBase.loadItem(settingsGroup, pressedItem);
                        // Option 1 is written before vibrate runs, so the 200 ms pulse happens
                        // only when the box was just turned on.
                        setSaveFlag(1, ScreenBase.itemChecked);
                        markDirty(true, false);
                        queueEffect(1);
                        vibrate(200);
                        break;
                    case 7:
                        ScreenBase.loadItem(settingsGroup, pressedItem);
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
                        alternateHelpMode = true;
                        queueScreen(44, true, true, true);
                        break;
                    case 15:
                        queueEffect(1);
                        openDialog(10, 8, true);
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
                if (!cheatsUnlocked && secretCodeModulus != 0) {
                    if (sequenceMatched(secretKeySequences, 0)) {
                        appendDigit(1);
                    } else if (sequenceMatched(secretKeySequences, 1)) {
                        appendDigit(2);
                    }
                    // Unlocking also needs isRestricted to be false. It shows items 11 and 12 in
                    // both layouts, so switching layouts keeps them visible.
                    if (secretCodeDigits == 21221121 && !isRestricted()) {
                        cheatsUnlocked = true;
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
        if (previousScreen == 1) {
            return true;
        }
        return false;
    }

    /**
     * Choice screen on group 90. Each entry uses three items: button 3+n, icon 15+n with frame
     * languageIds[n], and label 27+n with text id 2579 plus that code.
     */
    private static void handleLanguageMenu(int i) {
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
                        ScreenBase.setTextId(90, entry + 27, 2579 + languageIds[entry]);
                    }
                    // The icon is changed by loading it into the ScreenBase item fields, editing
                    // them and storing it back.
                    ScreenBase.loadItem(90, entry + 15);
                    ScreenBase.itemVisible = shown;
                    if (shown) {
                        ScreenBase.itemFrame = languageIds[entry];
                    }
                    ScreenBase.storeItem(90, entry + 15);
                }
                // Item 39 is the close button on screen 1 and item 40 elsewhere; they differ in
                // effect and resetAndQueue arguments.
                ScreenBase.setVisible(90, 39, isStartupScreen());
                ScreenBase.setVisible(90, 40, !isStartupScreen());
                updateChoiceMarks();
                initItemState(90, 4);
                return;
            case 2:
                if (getPressedValue(90) != -1) {
                    // Both close buttons save languageIndex to saveData[216], set option 217 and
                    // mark the data dirty before closing.
                    if (pressedItem == 40) {
                        queueEffect(0);
                        int selected = languageIndex;
                        saveData[216] = (byte) selected;
                        setSaveFlag(217, true);
                        markDirty(true, false);
                        resetAndQueue(true, true);
                        return;
                    }
                    if (pressedItem == 39) {
                        if (!effectsMuted()) {
                            queueEffect(1);
                        }
                        int selected = languageIndex;
                        saveData[216] = (byte) selected;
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
                    int entry = pressedItem - 3;
                    writeString(210, languageCodes[entry], 2);
                    setLanguage(entry);
                    // Texts are reloaded after setLanguage so every label reflects the new choice.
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
            ScreenBase.setEnabled(90, entry + 3, entry != languageIndex);
            ScreenBase.setStyle(90, entry + 3, entry == languageIndex ? 8 : 7);
        }
    }

    /**
     * Info screen on group 34, built like the extras screen, but its phase 2 dispatches presses
     * without checking itemClicked.
     */
    private static void handleInfoMenu(int i) {
        switch (i) {
            case 0:
                resetItems(false);
                initItemState(34, 4);
                needsLayout = true;
                ScreenBase.setVisible(34, 3, supportUrl != null && supportUrl.length() > 10);
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                switch (getPressedValue(34)) {
                    case 2:
                        // wheelReplayQueued suppresses only the back-button effect; the screen still
                        // closes.
                        if (!wheelReplayQueued) {
                            queueEffect(0);
                        }
                        resetAndQueue(true, true);
                        return;
                    case 3:
                        queueEffect(1);
                        ScreenBase.openUrl(supportUrl);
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
                        openDialog(0, 8, true);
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
                    sliderLayoutId = 86;
                    sliderItemId = 10;
                    ScreenBase.loadItem(sliderLayoutId, sliderItemId);
                    int itemY = ScreenBase.itemY;
                    sliderTrackLength = ScreenBase.itemHeight - (inset << 1);
                    sliderTrackStart = itemY + inset;
                    sliderMinValue = start;
                    sliderMaxValue = bottom;
                    // Scrolling starts at the top limit.
                    sliderCurrentValue = start;
                    sliderStep = 1;
                    localPlayerWon = true;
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
                infoTabIndex = 0;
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
                            infoTabIndex = pressedItem - 2;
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
     * Moves sliderCurrentValue by the vertical pointer movement since the last sample: pointerY 120 after
     * 100 adds 20. It returns without change once the pointer is released.
     */
    private static void dragScroll() {
        if (ScreenBase.isPointerReleased()) {
            return;
        }
        sliderCurrentValue += ScreenBase.pointerY - ScreenBase.lastPointerY;
        // The result is limited by sliderMinValue and sliderMaxValue as set when the screen was entered.
        sliderCurrentValue = ScreenBase.clamp(sliderMinValue, sliderMaxValue, sliderCurrentValue);
    }

	// ---- Timers, bubbles, formatted strings, item states and save data ----
	/*
	 * Holds the static state and helpers behind the game's screens. Info tabs are built by joining
	 * localized strings into one text element, then measuring the wrapped text to set up a scroll
	 * slider. Backdrops are drawn per screen id into an off-screen buffer. A fixed pool of 25 animated
	 * sprites is kept in parallel arrays, and on-screen items have packed state words with per-screen
	 * snapshots. Settings and progress live in one byte array, written as a shared "com" record and a
	 * per-user "usr" record. Most helpers share the ScreenBase.item* fields, so each loadItem call
	 * replaces what the previous one loaded.
	 */

	/**
	 * Shows the current infoTabIndex: the matching button in panel 78 (elements 2..4) is selected and
	 * disabled, the others are enabled. For example, infoTabIndex 1 selects element 3. The tab's text
	 * goes into element 79, or element 80 is used for tab 1, and the scroll slider is configured
	 * from the measured height.
	 */
	private static void showInfoTab()
	{
		for (int i = 0; i < 3; i++)
		{
			ScreenBase.setSelected(78, i + 2, i == infoTabIndex); // Toggle highlight state for each tab
			ScreenBase.setEnabled(78, i + 2, i != infoTabIndex); // Toggle disable state for each tab
		}

		fontSheets[0].resetFont(); // Reset text rendering settings

		int fontId = 0;
		int maxHeight;
		short[] textInfo;
		String text;

		switch (infoTabIndex)
		{
			case 0:
				{
					maxHeight = 79;
					sharedTextBuffer.setLength(0);

					// Walks ids 2453..2461 but remaps some of them: 2455-2456 become 2463-2464,
					// and 2458-2460 become 2465-2467. For example, i 2459 fetches 2466. The break
					// at 2460 means 2461 is never appended. Each paragraph ends with a blank line.
					for (int i = 2453; i <= 2461; ++i)
					{
						if (i >= 2455 && i <= 2456)
						{
							sharedTextBuffer.append(ScreenBase.getString(i - 2455 + 2463) + "\n\n");
						}
						else if (i >= 2458 && i <= 2460)
						{
							sharedTextBuffer.append(ScreenBase.getString(i - 2458 + 2465) + "\n\n");
							if (i == 2460)
							{
								break;
							}
						}
						else
						{
							sharedTextBuffer.append(ScreenBase.getString(i) + "\n\n");
						}
					}

					text = sharedTextBuffer.toString();
					ScreenBase.setText(79, 0, text);
					ScreenBase.loadItem(79, 0);
					fontSheets[0].resetFont();

					// Must run while element 79 is loaded so its width is used. The first returned
					// value is taken as a line count, so 10 lines with line height 12 and spacing
					// 2 give 140 pixels.
					textInfo = fontSheets[0].wrapText(text, ScreenBase.itemWidth, false);
					int textHeight = textInfo[0] * (fontSheets[0].getLineHeight() + fontSheets[0].getLineSpacing());
					ScreenBase.loadItem(78, 16);
					// Loads the viewport element 16 and scrolls from -top to -(bottom -
					// textHeight). With top 20, height 100 and text 140 the range is -20 to 20.
					setupScrollSlider(-ScreenBase.itemY, -((ScreenBase.itemY + ScreenBase.itemHeight) - textHeight));
					break;
				}
			case 1:
				{
					maxHeight = 80;
					ScreenBase.loadItem(80, 71);
					// Captured before the next loadItem overwrites ScreenBase.itemHeight with
					// the viewport's height.
					int oldHeight = ScreenBase.itemHeight;
					ScreenBase.loadItem(78, 16);
					setupScrollSlider(-ScreenBase.itemY, -((ScreenBase.itemY + ScreenBase.itemHeight) - oldHeight));
					break;
				}
			case 2:
				{
					maxHeight = 79;
					sharedTextBuffer.setLength(0);

					// Each id either appends itself (2469, 2472, 2473, 2475), is swapped for
					// another string depending on unlocked or online state, or appends nothing
					// (2476, and 2477 while offline).
					for (int i = 2468; i <= 2478; ++i)
					{
						switch (i)
						{
							case 2468:
								if (justLaunched)
								{
									sharedTextBuffer.append(ScreenBase.getString(2480) + "\n\n");
								}
								else
								{
									sharedTextBuffer.append(ScreenBase.getString(2468) + "\n\n");
								}
								break;
							case 2470:
								sharedTextBuffer.append(ScreenBase.getString(2481) + "\n\n");
								break;
							case 2471:
								if (isOnlineEnabled())
								{
									sharedTextBuffer.append(ScreenBase.getString(2482) + "\n\n");
								}
								else if (!isOnlineEnabled())
								{
									sharedTextBuffer.append(ScreenBase.getString(2484) + "\n\n");
								}
								else
								{
									sharedTextBuffer.append(ScreenBase.getString(2471) + "\n\n");
								}
								break;
							case 2474:
								sharedTextBuffer.append(ScreenBase.getString(2485) + "\n\n");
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
										sharedTextBuffer.append(ScreenBase.getString(2487) + "\n\n");
									}
									else
									{
										sharedTextBuffer.append(ScreenBase.getString(2488) + "\n\n");
									}
								}
								break;
							case 2478:
								// Appended only while not unlocked; the online state picks between
								// id 2478 itself and 2489.
								if (!justLaunched)
								{
									if (isOnlineEnabled())
									{
										sharedTextBuffer.append(ScreenBase.getString(i) + "\n\n");
									}
									else if (!isOnlineEnabled())
									{
										sharedTextBuffer.append(ScreenBase.getString(2489) + "\n\n");
									}
								}
								break;
							default:
								sharedTextBuffer.append(ScreenBase.getString(i) + "\n\n");
								break;
						}
					}

					text = sharedTextBuffer.toString();
					ScreenBase.setText(79, 0, text);
					ScreenBase.loadItem(79, 0);

					textInfo = fontSheets[0].wrapText(text, ScreenBase.itemWidth, false);
					int maxLine = (textInfo[0] * (fontSheets[0].getLineHeight() + fontSheets[0].getLineSpacing()));
					ScreenBase.loadItem(78, 16);
					setupScrollSlider(ScreenBase.itemY * -1, -((ScreenBase.itemY + ScreenBase.itemHeight) - maxLine));
					break;
				}
			default:
				// Unknown tab ids set no text and no slider, and store 0 as the linked element.
				maxHeight = fontId;
		}

		// Element 17 is loaded before ScreenBase.itemTarget is written, then refreshed so it points at 79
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
	private static void setupScrollSlider(int start, int end)
	{
		ScreenBase.loadItem(78, 15);
		int edgeHeight = spriteSheets[ScreenBase.itemSheet].getFrameHeight(ScreenBase.itemFrame);
		sliderLayoutId = 78;
		sliderItemId = 14;
		ScreenBase.loadItem(sliderLayoutId, sliderItemId);
		sliderTrackStart = edgeHeight + ScreenBase.itemY;
		sliderTrackLength = ScreenBase.itemHeight - (edgeHeight << 1);
		sliderMinValue = start;
		sliderMaxValue = end;
		sliderCurrentValue = start;
		sliderStep = 1;
		localPlayerWon = true;
		updateSliderLayout();
	}

	/**
	 * Renders the static backdrop of a screen id into backdropBuffer by swapping ScreenBase.graphics and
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
		ScreenBase.setGraphics(backdropBuffer.getGraphics());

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
		timerRemaining[index] = timer;
		timerScreens[index] = repeatCount;
		timerArmed[index] = true;
		timerPaused[index] = false;
		timerJustFired[index] = false;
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
		if (timerRemaining[index] <= 0)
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
	 * slots are busy. In bubbleData, +0..+3 hold start and end, +5 and +6 both get duration, and
	 * +7/+8 hold the current position. They also hold +9 animation, +10 loops, +11 tag and +12
	 * screen. Offset +4 is not written here.
	 */
	private static int addBubble(int startX, int startY, int endX, int endY, Pile sprite, int animation, int duration, int loops, Object owner, int tag, boolean foreground, int screen)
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
			if (bubbleAnimators[slot] == null) // if bubble haven't been created already then
			{
				bubbleAnimators[slot] = new Animator(); // create new bubble
			}

			bubbleAnimators[slot].setSprite(sprite);

			// A duration of -1 hands the caller's loop count to the animation; timed bubbles pass
			// -1 instead.
			if (duration == -1)
			{
				bubbleAnimators[slot].play(animation, loops);
			}
			else
			{
				bubbleAnimators[slot].play(animation, -1);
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
		if (bubbleAnimators == null)
		{
			return false;
		}

		for (int i = 0; i < 25; i++)
		{
			if (!bubbleFree[i])
			{
				if (bubbleAnimators[i] != null)
				{
					if (bubbleData[i * 13 + 9] != animation && animation != -1)
					{
						continue;
					}

					if (bubbleAnimators[i].getSprite() == sprite)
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
	 * (+12) equals activeScreen and whose foreground flag matches the pass are drawn. Nothing is
	 * drawn while item 56 is enabled.
	 */
	private static void drawBubbles(boolean foreground)
	{
		if (bubbleAnimators == null || isItemEnabled(56))
		{
			return;
		}

		for (int i = 0; i < 25; i++)
		{
			int base = i * 13;

			if (bubbleData[base + 12] == activeScreen)
			{

				if (!bubbleFree[i])
				{
					if (bubbleAnimators[i] != null)
					{
						if (foreground == bubbleForeground[i])
						{
							int x = bubbleData[base + 7];
							int y = bubbleData[base + 8];
							bubbleAnimators[i].setPosition(x, y);
							bubbleAnimators[i].paint();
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

	private static String formatWithIdText(int id, int argId)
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
	 * rebuilds the shared sharedTextBuffer, so any text still being assembled there is lost.
	 */
	private static String getStringFormatted(String format, Object[] args)
	{
		int argIndex = 0;
		sharedTextBuffer.setLength(0);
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
							sharedTextBuffer.append(args[argIndex++]);
							// Skips the type letter so it is not copied after the argument.
							i++;
							break;
						default:
							sharedTextBuffer.append(current);
							break;
					}
				}
				else
				{
					sharedTextBuffer.append(current);
				}
			}
			else
			{
				sharedTextBuffer.append(current);
			}
		}

		return sharedTextBuffer.toString();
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
	 * Only itemClicked is checked here; itemHeld does not count as a press.
	 */
	private static boolean isPressed(int id)
	{
		if (pressedLayout == id && itemClicked)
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
			return pressedItem;
		}

		return -1;
	}

	/**
	 * Draws the items of one layer (foreground or background) and then commits the elements. On
	 * screen 34 only the items listed in screen34DrawOrder are drawn, in that order. Otherwise every
	 * item is drawn in index order. With showHighlight, the first visible highlighted item of this
	 * layer is drawn highlighted.
	 */
	private static void paintItems(Graphics g, boolean foreground, boolean showHighlight)
	{
		if (!layoutsLoaded)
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

		if (activeScreen == 34)
		{
			for (int i = 0; i < screen34DrawOrder.length; i++)
			{
				if (isItemVisible(screen34DrawOrder[i], foreground))
				{
					if (screen34DrawOrder[i] == highlighted)
					{
						ScreenBase.drawItem(g, screen34DrawOrder[i], itemXs[screen34DrawOrder[i]], itemYs[screen34DrawOrder[i]], true);
					}
					else
					{
						ScreenBase.drawItem(g, screen34DrawOrder[i], itemXs[screen34DrawOrder[i]], itemYs[screen34DrawOrder[i]], false);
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
			hitTestEnabled = false;
			state = 4;
		}
		else if (state == 5)
		{
			hitTestEnabled = false;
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
		itemYs[item] = 0;
		setItemState(item, 4);
		itemStates[item] |= group << 16; // Set group bits
		itemTouchEnabled[item] = true; // Mark as dirty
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
			for (int screen = 0; screen < savedItemStates.length; screen++)
			{
				for (int item = 0; item < itemStates.length; item++)
				{
					savedItemStates[screen][item] = getItemGroup(item) << 16;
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
	 * Copies the live item states into the current screen's row; activeScreen must be a valid
	 * row, so -1 fails.
	 */
	private static void backupItemStates()
	{
		System.arraycopy(itemStates, 0, savedItemStates[activeScreen], 0, itemStates.length);
	}

	/**
	 * Overwrites the live states with the current screen's snapshot and drops highlights, because
	 * the highlighted item may no longer be visible.
	 */
	private static void restoreItemStates()
	{
		System.arraycopy(savedItemStates[activeScreen], 0, itemStates, 0, itemStates.length);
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
		if (itemHeld || itemClicked)
		{
			return true;
		}

		return false;
	}

	/**
	 * Builds a bounding rectangle for an element, allocating one when rect is null. Type 1 uses
	 * the element's own box. Types 12 and 17 use the sprite frame's first rectangle, or else its
	 * offset and size. Frame -1 yields an all-zero rectangle. Other types keep the position with
	 * zero size. ScreenBase.itemX and itemY are shifted in place as a side effect.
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
				// Writes x, y, width and height into frameRectBuf, so it needs at least four entries.
				spriteSheets[ScreenBase.itemSheet].getFrameRect(frame, 0, frameRectBuf);
				width = frameRectBuf[2];
				height = frameRectBuf[3];
				ScreenBase.itemX += frameRectBuf[0];
				ScreenBase.itemY += frameRectBuf[1];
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
		chatExpanded = isFlagSet(217);
		settingsGroup = saveData[216];
		if (repeatSoundActive)
		{
			repeatTimerPending = true;
			repeatStartDelayed = true;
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
		setSaveFlag(217, chatExpanded);
		saveData[216] = (byte) settingsGroup;

		setCareerProgress(0, 0, 1);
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
		eliminatedNameCount = 0;
	}

	/**
	 * Only sets flags; flushSaveData is the only place they are cleared.
	 */
	private static void markDirty(boolean common, boolean user)
	{
		isCommonDataDirty |= common;
		isUserDataDirty |= user;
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

		if (isCommonDataDirty)
		{
			ScreenBase.saveRecord("com", saveData, 218);
			isCommonDataDirty = false;
		}

		if (isUserDataDirty)
		{
			byte[] userData = new byte[57];
			System.arraycopy(saveData, 218, userData, 0, 57);
			ScreenBase.saveRecord("usr", userData, userData.length);
			isUserDataDirty = false;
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

	// ---- Save fields, touch scrolling, number formatting and sounds ----
	/*
	 * Drives a screen that scrolls a long block of text with touch flings, a touch list or grid with
	 * clamped scrolling, a locale-styled number formatter, byte-level read and write helpers over the
	 * shared saveData array, and MIDP sound playback through a single shared Player. handleCreditsScreen must
	 * run case 0 before cases 2 and 3, because case 0 builds scrollTextLines, scrollTextFont and
	 * contentHeight; case 1 drops them again. The list helpers share ScreenBase.scrollPos, pressedItem and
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
    byte current = saveData[byteIndex];
    byte updated;
    if (value) {
      updated = (byte) (current | (1 << bitIndex));  // Set bit
    } else {
      updated = (byte) (current & ~(1 << bitIndex)); // Clear bit
    }
    saveData[byteIndex] = updated;
  }

  /**
   * Returns the raw byte at fixed offset 209 of saveData, with no masking.
   */
  private static byte getFlagByte() {
    return saveData[209];
  }

  /**
   * Stores a one-byte length prefix and then the raw bytes. A maxLength of zero or less means no
   * cap. An empty string stores length 0, which readString reads back as null.
   */
  private static void writeString(int offset, String text, int maxLength) {
    byte[] bytes = text.getBytes();
    int length = (maxLength <= 0) ? bytes.length : ScreenBase.min(maxLength, bytes.length);
    byte lengthByte = (byte) length;
    saveData[offset++] = lengthByte;
    System.arraycopy(bytes, 0, saveData, offset, length);
  }

  /**
   * Reads the length prefix that writeString wrote and copies that many bytes after it. A zero or
   * negative prefix gives null instead of a string.
   */
  private static String readString(int offset) {
    byte length = saveData[offset++];
    if (length <= 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    System.arraycopy(saveData, offset, bytes, 0, length);
    return new String(bytes);
  }

  /**
   * Tests the whole byte, so any nonzero value counts as set, whatever bits it holds.
   */
  public static final boolean isFlagSet(int index) {
    byte value = saveData[index];
    return value != 0;
  }

  /**
   * Reads back the bit that setFlag writes, using the same byte and bit arithmetic.
   */
  private static boolean testFlag(int baseIndex, int bit) {
    int byteIndex = baseIndex + (bit >> 3);
    int bitIndex = bit % 8;
    byte value = saveData[byteIndex];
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
    return ((saveData[offset++] & 0xFF) << 8) | (saveData[offset] & 0xFF);
  }

  /**
   * Big-endian, with each byte masked before shifting. Bytes 0, 0, 1, 0 give 256.
   */
  private static int readInt(int offset) {
    return ((saveData[offset++] & 0xFF) << 24) | ((saveData[offset++] & 0xFF) << 16)
        | ((saveData[offset++] & 0xFF) << 8) | (saveData[offset] & 0xFF);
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
        // DRAG_CANCEL_DISTANCE from zero.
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
   * Keeps the old choice in ScreenBase.activated. ScreenBase.selectPressed stays true only until the next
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
   * columnCount 3, originY 100, ScreenBase.scrollPos -40, pointer y 130 and x originX+90 give row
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
    if ((dragDistance += ScreenBase.abs(delta)) > DRAG_CANCEL_DISTANCE) {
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
   * Keeps the offset within ScreenBase.scrollHeight to 0. Content moves toward the start with negative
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
  private static void handleCreditsScreen(int state) {
    switch (state) {
      case 0: {
        scrollTextFont = fontSheets[0];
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
        scrollTextLines = new String[SCROLL_TEXT_COUNT];
        int index = 130;
        int slot = 0;
        // String ids 130 to 243 fill slots 0 to 113. A missing string becomes "", so wrapping and
        // drawing never get null.
        while (index < 244) {
          scrollTextLines[slot] = ScreenBase.getString(index);
          if (scrollTextLines[slot] == null) {
            scrollTextLines[slot] = "";
          }
          // Id 132 gets the MIDlet-Version application property appended after a space.
          if (index == 132) {
            scrollTextLines[slot] = new StringBuffer().append(scrollTextLines[slot]).append(" ")
                .append(((MIDlet) GloftT3MF.midlet).getAppProperty("MIDlet-Version")).toString();
          }
          short[] sizes = scrollTextFont.wrapText(scrollTextLines[slot], ScreenBase.itemWidth, false);
          // The total height is the sum of each entry's wrapped line count times the line height
          // plus line spacing. The wrap logic in case 2 depends on it.
          contentHeight += sizes[0] * (scrollTextFont.getLineHeight() + scrollTextFont.getLineSpacing());
          index++;
          slot++;
        }
        // Exactly one of buttons 5 and 4 is shown, chosen by stageUnlockNotice.
        setVisible(49, 5, stageUnlockNotice);
        setVisible(49, 4, !stageUnlockNotice);
        initItemState(49, 4);
        // -1 means no drag is in progress. Cases 2 checks this before it uses the drag fields.
        dragPrevY = -1;
        break;
      }

      case 3: {
        saveClip();
        ScreenBase.setClip(viewX, viewY, viewWidth, viewHeight);
        int pos = scrollPosition;
        scrollTextFont.setPalette(0);
        int index = 130;
        int slot = 0;
        // Drawing stops at the first entry that starts below the view, while entries above the
        // view are only measured and skipped.
        while (index < 244 && pos <= (viewY + viewHeight)) {
          short[] sizes;
          int rowHeight = (sizes = scrollTextFont.wrapText(scrollTextLines[slot], viewWidth, false))[0]
              * (scrollTextFont.getLineHeight() + scrollTextFont.getLineSpacing());
          // Draw only the lines that overlap the visible area
          if (!(pos + viewHeight <= viewY || pos + rowHeight + scrollTextFont.getLineHeight() < viewY)) {
            scrollTextFont.drawWrapped(ScreenBase.graphics, scrollTextLines[slot], sizes, pos);
          }
          pos += rowHeight;
          index++;
          slot++;
        }
        restoreClip();
        break;
      }

      case 1:
        scrollTextLines = null;
        scrollTextFont = null;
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
        computeRect(49, 3, itemRectBuf, 0, 0);
        // A touch inside the view starts a drag. It stops any fling and stores the current time in
        // strokeStartTime, which later measures the stroke duration.
        if (checkRectHit(itemRectBuf, 0)) {
          dragPrevY = ScreenBase.pointerY;
          strokeStartY = ScreenBase.pointerY;
          swipeVelocity = 0;
          strokeStartTime = ScreenBase.currentTime;
          dragDirection = 0;
        } else if (ScreenBase.isPointerReleased() && dragPrevY != -1) {
          // Fling speed is the distance since the last direction change divided by the time taken.
          // For example, 100 pixels upward in 50 time units gives 2, which is then clamped to plus
          // or minus maxSwipe.
          swipeVelocity = (strokeStartY - ScreenBase.pointerY) / (ScreenBase.currentTime - strokeStartTime);
          if (swipeVelocity > maxSwipe) {
            swipeVelocity = maxSwipe;
          } else if (swipeVelocity < -maxSwipe) {
            swipeVelocity = -maxSwipe;
          }
          dragPrevY = -1;
          strokeStartY = -1;
        } else if (ScreenBase.isPointerDown() && dragPrevY != -1 && dragPrevY != ScreenBase.pointerY) {
          scrollPosition -= (dragPrevY - ScreenBase.pointerY);
          if (dragDirection == 0) {
            dragDirection = (dragPrevY > ScreenBase.pointerY) ? 1 : -1;
          } else if (dragDirection == 1 && dragPrevY < ScreenBase.pointerY
              || dragDirection == -1 && dragPrevY > ScreenBase.pointerY) {
            dragDirection = -dragDirection;
            strokeStartY = ScreenBase.pointerY;
            strokeStartTime = ScreenBase.currentTime;
          }
          dragPrevY = ScreenBase.pointerY;
        }
        // A positive velocity moves the text up. No decay is applied in this method, so the fling
        // keeps its speed until a new touch resets it.
        scrollPosition -= swipeVelocity;
        // On exit, the back path either shows message 129 (when Session reports active) or queues
        // screen 5. Any other exit calls resetAndQueue. stageUnlockNotice is cleared in both cases.
        if (itemHeld) {
          queueEffect(0);
          if (stageUnlockNotice) {
            if (tableSessionActive) {
              setVisible(49, 5, false);
              setVisible(49, 2, false);
              closeMenu();
              showMessage(ScreenBase.getString(129), SCROLL_TEXT_EXIT_SCREEN);
            } else {
              hubPanelGroup = -1;
              queueScreen(5, true, true, true);
            }
            enteredViaItem11 = false;
          } else {
            resetAndQueue(true, true);
          }
          stageUnlockNotice = false;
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
    sharedTextBuffer.setLength(0);
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      sharedTextBuffer.append(i == text.length() - 1 && showLast ? ch : '*');
    }
    return sharedTextBuffer.toString();
  }

  /**
   * The limit is Integer.MAX_VALUE, so the value is never shortened to K, M or B.
   */
  private static String formatNumber(int value, boolean withSign) {
    return formatNumberLimited(value, withSign, Integer.MAX_VALUE);
  }

  /**
   * The style comes from languageIds[languageIndex]. Codes not listed leave the prefix, suffix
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

    switch (languageIds[languageIndex]) {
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
   * Each code is compared with a parsed sprite index. A "/2" match targets cachedBackSprites through
   * fontSheets, and a "/3" match targets cachedSheetSprites through spriteSheets.
   */
  private static void dispatchEvent(int id, int code) {
    if (code == parseSpriteIndex("/2")) {
      applyTrackEvent(id, 0, cachedBackSprites);
    }
    if (code == parseSpriteIndex("/3")) {
      applyTrackEvent(id, 1, cachedSheetSprites);
    }
  }

  /**
   * Applies the animation only to entries equal to id. A null spriteSheets slot skips the entry
   * even for kind 0, which animates fontSheets.
   */
  private static void applyTrackEvent(int id, int kind, int[] ids) {
    for (int j = 0; j < ids.length; j++) {
      if (id != ids[j] || spriteSheets[ids[j]] == null) {
        continue;
      }
      if (kind == 0) {
        fontSheets[ids[j]].setAnimation(kind);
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
    for (int i = 0; i < packSlotFlags[soundGroup].length; i++) {
      if ((getFlags(soundGroup, i) & 1) != 0) {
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
   * repeatSoundActive is cleared.
   */
  private static void scheduleFade(int slot, long time, int steps, int level, boolean done) {
    if (!repeatSoundActive && soundEnabled) {
      repeatSoundActive = true;
      repeatTimerPending = true;
      repeatSoundCount = 0;
      repeatSoundId = slot;
      repeatSoundDelay = time;
      repeatSoundTotal = steps;
      repeatSoundScreen = level;
      repeatStartDelayed = done;
    }
  }

  /**
   * Slot 14 is used for a win and 13 otherwise, with 250 and one step. Nothing is scheduled while
   * levelUpPending is set.
   */
  private static void playSfx(boolean win) {
    if (levelUpPending == false) {
      if (win) {
        scheduleFade(14, 250L, 1, activeScreen, true);
      } else {
        scheduleFade(13, 250L, 1, activeScreen, true);
      }
    }
  }

  /**
   * Only dealSounds and raiseSounds get a random pick. Any other array always yields its
   * first element, and null or empty input gives -1.
   */
  public static final int pickRandomByte(byte[] values) {
    if (values == null || values.length < 1) {
      return -1;
    }
    if (values != dealSounds && values != raiseSounds) {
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
      playing = soundPlayer != null && soundPlayer.getState() == javax.microedition.media.Player.STARTED;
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
    if (soundPlayer != null) {
      try {
        soundPlayer.stop();
        soundPlayer.deallocate();
        soundPlayer.close();
        soundPlayer = null;
      } catch (Exception e) {
        // Ignore
      }
    }
  }

  private static void pausePlayer() {
    try {
      if (soundPlayer != null) {
        soundPlayer.stop();
      }
    } catch (Exception e) {
      // Ignore
    }
  }

  private static void resumePlayer() {
    try {
      if (soundPlayer != null) {
        soundPlayer.start();
      }
    } catch (Exception e) {
      // Ignore
    }
  }

  /**
   * Requests are dropped in this order: the fastForward case, music off for kind 0, effects off for
   * kind 1 and up, and a negative priority. A lower priority number wins. If priority 2 is
   * playing, a request with 3 is ignored, while 2 or 1 goes ahead.
   */
  private static void playSound(int kind, int id, int volume) {
    if (fastForward && activeScreen == 34) {
      return;
    }

    if (!musicEnabled && kind == 0) {
      return;
    }

    if (!soundEnabled && kind >= 1) {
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
        if (!ScreenBase.audioMuted && (soundIndex >= 0 && volume != 0)) {
          // The same index reuses the prefetched player and just starts it again.
          if (soundIndex != currentSound) {
            releasePlayer();
          }

          if (soundPlayer == null) {
            soundStreams[soundIndex].reset();
            soundPlayer = Manager.createPlayer(soundStreams[soundIndex], mimeTypes[soundIndex]);
            soundPlayer.realize();
            soundPlayer.prefetch();
            // The loop count and volume are set only when the player is created, so a later volume
            // for the same sound has no effect.
            soundPlayer.setLoopCount(1);
            ((VolumeControl) ((Controllable) soundPlayer)
                .getControl("VolumeControl")).setLevel(volume);
          }

          soundPlayer.start();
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
		boardCardCount = 0;
		boardCardsDealt = 0;
		boardCardsShown = 0;
	}

	/**
	 * Before the blinds: the pots start again at the main pot (no player is eligible for a side
	 * pot of the last hand) and a player without chips sits the hand out (folded, so the turn
	 * search passes him).
	 */
	private static void prepareTable() {
		potIndex = 0;
		for (int i = 0; i < playerCount; i++) {
			Player p = players[i];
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
		if (bubbleAnimators == null) {
			return;
		}
		for (int i = 0; i < 25; i++) {
			if (!bubbleFree[i] && bubbleData[i * 13 + 6] != -1) {
				bubbleData[i * 13 + 5] = 0;
			}
		}
	}

	/**
	 * Arms timer 8 for ms on the current screen: the short pause at the start of a human turn
	 * (hideNotify/showNotify pause and resume timer 8).
	 */
	private static void pauseFor(int ms) {
		setTimer(8, ms, activeScreen);
	}

	/**
	 * Cancels the repeats that scheduleFade scheduled for this sound and stops the sound when it is
	 * the one loaded in the player.
	 */
	private static void stopEffect(int sound) {
		if (repeatSoundId == sound) {
			repeatSoundActive = false;
			repeatTimerPending = false;
			repeatSoundCount = 0;
		}
		if (currentSound == sound) {
			pausePlayer();
		}
	}

	/**
	 * Before a challenge reseats the table (state 12): a bot built by seatNewOpponents reads its six
	 * profile values at (playerCount - 1) * 6, so each row the newcomerCount newcomers will read gets
	 * the profile of a bot of this session (rows from 0 were filled at session start). A new round
	 * starts here: the players removed in earlier rounds are out of the tournament, so the list of
	 * removed players (eliminatedPlayers, up to eliminatedCount) starts again.
	 */
	private static void setupOpponents() {
		eliminatedCount = 0;
		for (int k = 0; k < newcomerCount; k++) {
			int row = (playerCount - 1 + k) * 6;
			if (botProfileValues == null || row < 0 || row + 6 > botProfileValues.length) {
				return;
			}
			System.arraycopy(botProfileValues, ScreenBase.random(0, Math.max(1, playerCount - 1)) * 6, botProfileValues, row, 6);
		}
	}

	/**
	 * The avatar chosen on screen 10 (save byte 103) goes to the human seat of a running session
	 * and to the status bar.
	 */
	private static void applyAvatar() {
		if (localPlayer != null) {
			localPlayer.playerId = saveData[103];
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
		return gameMode == 4;
	}

	/**
	 * A new session starts with no click, press or hover left over from the menus.
	 */
	private static void resetInput() {
		itemClicked = false;
		itemHeld = false;
		pointerDownOnItem = false;
		touchBlocked = false;
		pressedLayout = -1;
		pressedItem = -1;
		heldLayout = -1;
		heldItem = -1;
	}

	/**
	 * Before openDialog fills a form: the form shown last is hidden and the auto scroll that
	 * dialog type 2 starts on form 52 stops.
	 */
	private static void clearDialog() {
		if (dialogLayout >= 0) {
			resetItem(dialogLayout);
		}
		ScreenBase.scrollStep = 0;
	}

	/**
	 * Dialog action 8: the new human player takes the seat of the current one, or joins the table
	 * when no human is seated.
	 */
	private static void applyPlayer(Player p) {
		localPlayer = p;
		for (int i = 0; i < playerCount; i++) {
			if (players[i].isLocal) {
				players[i] = p;
				return;
			}
		}
		if (players != null && playerCount < players.length) {
			insertPlayer(p);
		}
	}

	/**
	 * Adds paint flags for the menu screen just entered (applyPendingScreen starts them at 0 or 8):
	 * 4 draws the plain backdrop, 8 the frozen screen below.
	 */
	private static void setMenuMode(int flags) {
		paintLayerFlags |= flags;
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
		if (!itemClicked || pressedLayout != 31 && pressedLayout != 32 || pressedItem != buffer[slot << 2]) {
			return false;
		}
		buffer[(slot << 2) + 1]++;
		return true;
	}

	/**
	 * The secret code cannot be entered in the settings opened from a running table.
	 */
	private static boolean isRestricted() {
		return tableSessionActive;
	}

	private static boolean effectsMuted() {
		return ScreenBase.audioMuted || !soundEnabled;
	}

	/**
	 * Nothing to scroll: the text fits its view (the range set up by the screen is empty).
	 */
	private static boolean isScrollLocked() {
		return sliderMinValue == sliderMaxValue;
	}

	/**
	 * Up and down keys scroll the text of screens 18 and 51 by 8 pixels per frame.
	 */
	private static void handleScrollKeys() {
		int step = ScreenBase.isKeyDown(1) ? -8 : ScreenBase.isKeyDown(2) ? 8 : 0;
		if (step != 0 && !isScrollLocked()) {
			sliderCurrentValue += step;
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
		return pendingScreen != -1;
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
		cardRewardStep = 0;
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
		return iapEnabled;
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
