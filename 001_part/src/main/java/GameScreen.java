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
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Declared final, so no subclass can override the callbacks below; its behaviour comes from the
 * shared static fields plus whatever ScreenBase provides.
 */
public final class GameScreen extends ScreenBase
{
	private static int baseOffset;
	private static long lastTickTime = -1L;
	private static boolean paused = false;
	private static int savedState = 0;
	private static boolean saveConfirmed = false;
	private static boolean firstRun = true;
	/**
	 * Public and starts at -1. The callbacks here test it against 38, which forwards pointer
	 * events and resets touch state, and against 46, which skips resuming the player. Any other
	 * value, including the initial -1, takes neither branch.
	 */
	public static int selectedIndex = -1;
	private static int focusIndex = -1;
	private static int currentScreen = -1;
	private static boolean confirmActive;
	private static boolean backPressed;
	private static boolean autoPlay;
	private static int historyDepth;
	/**
	 * Five slots, all zero at start because Java zero-fills new int arrays.
	 */
	private static int[] flags = new int[5];
	private static int backSteps;
	private static byte[] saveBuffer;
	private static int[] foundationTops;
	private static int[] counts;
	private static int[][] menuItems;
	private static int animFrame;
	private static int livesLeft;
	private static boolean fadeOut;
	private static boolean compactLayout;
	/**
	 * Holds the same eight values as scoreTable, but the two are distinct arrays. Writing an entry
	 * in one leaves the other unchanged.
	 */
	private static byte[] bonusTable = {0, 0, 10, 75, 0, 5, 5, 5};
	private static byte[] scoreTable = {0, 0, 10, 75, 0, 5, 5, 5};
	private static int level = 1;
	private static int hoverIndex = 0;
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
	private static int comboCount;
	private static int cursorY;
	private static int cursorX;
	private static int hintCount;
	private static int keyRow;
	private static int keyColumn;
	private static int keyPressTimer;
	private static boolean highlightActive;
	private static boolean flashing;
	private static int textLineCount;
	private static int[] cardIds;
	private static int[] clipYs;
	private static int[] clipWs;
	private static int[] clipHs;
	private static int clipDepth;
	private static int clipTop;
	private static boolean dataLoaded;
	private static boolean active;
	private static String statusText;
	private static short[] shortCache;
	private static boolean soundOn;
	private static int soundCooldown;
	private static int enteredCode;
	public static boolean exitRequested;
	public static byte soundVolume;
	private static int[][] buttonRects;
	private static int buttonMargin;
	private static boolean animating;
	private static boolean transitionActive;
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
	private static int scrollX;
	private static int scrollY;
	private static int scrollMax;
	private static int touchX;
	private static int touchY;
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
	private static boolean closing;
	private static boolean checked;
	private static boolean hasLicense;
	private static boolean fastMode;
	private static String promptText;
	private static boolean buttonDown;
	private static int firstEnabled;
	private static boolean dirty;
	private static int menuScroll;
	private static int menuSelection;
	private static int menuOffset;
	private static int fontSize;
	private static int menuId;
	private static int menuCount;
	private static int[] payoutLimits;
	private static int[] cellValues;
	private static int[] pathLength;
	private static int[] rowKinds;
	private static int[] rowSizes;
	private static int[] rowOffsets;
	private static String[] labels;
	private static String[] tooltips;
	private static String[] captions;
	private static int[] columnWidths;
	private static int[] columnXs;
	private static int[] columnIds;
	private static String[] hints;
	private static String[] notes;
	private static int[] entryIds;
	private static int[] slotAmounts;
	private static int[] slotFlags;
	private static int pulseFrame;
	private static int pulseTimer;
	private static int listCount;
	private static int listScroll;
	private static int listFirst;
	private static int listOffset;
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
	private static int[] flagTable;
	private static int[] hitTable;
	private static int[] awardTable;
	private static int[] positionTable;
	private static int[] priceTable;
	private static String[] priceLabels;
	private static int lastHover;
	private static int[] heldSymbols;
	private static int heldCount;
	private static boolean refreshNeeded;
	private static int spinCount;
	private static boolean noMatchFlag;
	private static int reelIndex;
	private static int currentRow;
	private static int spinBudget;
	private static int spinStart;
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
	private static byte[][] outcomeTable;
	private static byte[] lookupBytes;
	private static int[] cumulativeWeights;
	private static int[][] costTable;
	private static int[][] modeTwoTable;
	private static int[][] modeThreeTable;
	private static int[][] activeTable;
	private static boolean wheelSpinning;
	private static int wheelAngle;
	private static int wheelSpeed;
	private static int wheelResult;
	private static int wheelTimer;
	private static short[][] pathPoints;
	private static short[][] pathTargets;
	private static int[] pathSteps;
	private static boolean pathActive;
	private static boolean wrapAround;
	private static byte[] keyMap;
	private static short[] cardOrder;
	private static short[] dealOrder;
	private static int dealIndex;
	private static int dealTimer;
	private static int dealCount;
	private static int dealTarget;
	private static boolean[] slotUsed;
	private static boolean allFaceUp;
	private static boolean dealing;
	private static int flipIndex;
	private static int flipTimer;
	public static Widget[] widgets;
	private static Widget[] spareWidgets;
	public static Widget focusedWidget;
	public static int widgetCount;
	private static int widgetIndex;
	private static String[] widgetTexts;
	private static int dragOffsetX;
	private static int dragOffsetY;
	private static Widget draggedWidget;
	private static Widget dropTarget;
	public static Widget selectedWidget;
	private static Widget previousWidget;
	public static Widget rootWidget;
	public static int rootX;
	public static int rootY;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int layoutMargin;
	public static int layoutSpacing;
	private static int animStep;
	private static int[] animFrames;
	private static int animLength;
	private static String animName;
	private static int fadeLevel;
	private static int fadeStep;
	private static int bonusDelay;
	private static int bonusTimer;
	private static int bonusValue;
	private static int[] bonusValues;
	private static short[] bonusPath;
	private static boolean awaitingConfirm;
	private static int[] tierBonuses;
	private static int[] tierCounts;
	private static int[] tierLimits;
	/**
	 * Public grid state with no initializer here; cellGrid and gridSizes stay null and the int and
	 * boolean fields stay at zero or false until some code assigns them.
	 */
	public static Cell[][] cellGrid;
	public static int[] gridSizes;
	public static int gridColumns;
	private static int gridRows;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean gridReady;
	private static Cell[] cellPool;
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
	private static int[] jackpotAchievements;
	private static int[] bonusAchievements;
	private static int achievementCount;
	private static boolean[] seenFlags;
	private static int rowBudget;
	private static boolean autoRefill;
	private static short[] achievementOrder;
	private static Widget popupWidget;
	private static int popupTimer;
	static boolean popupVisible;
	private static int[] pendingSlots;
	private static int pendingCount;
	private static boolean roundStarted;
	private static int[] rankThresholds;
	/**
	 * Final with no initializer, so the static block must assign it exactly once on every path;
	 * Java rejects both a missing and a repeated assignment.
	 */
	static final int[] scoreLevels;
	private static int rank;
	private static int winStreak;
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
	private static int sliderWidth;
	private static int sliderHeight;
	private static int sliderMin;
	private static int sliderMax;
	private static int sliderValue;
	private static int sliderStep;
	private static int knobX;
	private static int knobY;
	private static int knobWidth;
	private static int knobHeight;
	private static boolean sliderReleased;
	private static int sliderMove;
	private static boolean sliderChanged;
	private static boolean sliderLocked;
	private static boolean sliderDirty;
	private static int soundIndex;
	private static int soundCount;
	private static Widget soundWidget;
	private static byte[] resourceData;
	private static int resourceOffset;
	private static byte[] headerBytes;
	public static int resourceCount;
	private static int resourceIndex;
	private static byte[] configBytes;
	private static byte[] sizeBytes;
	private static int audioIndex;
	private static byte[] audioData;
	private static byte[] rankBytes;
	private static byte[] pairRanks;
	private static byte[] tripleRanks;
	private static int[] frameTimes;
	public static int[] levelCounts;
	public static int[] cellIndices;
	private static int frameIndex;
	private static int frameTotal;
	private static boolean showFps;
	private static int fpsX;
	private static int fpsY;
	private static int[] touchXs;
	private static int[] touchYs;
	private static int[] touchWidths;
	private static int[] touchHeights;
	private static int[] touchIds;
	private static int[] touchStates;
	private static int blinkIndex;
	private static int blinkSpeed;
	private static boolean needsLayout;
	private static boolean layoutChanged;
	private static boolean portrait;
	private static boolean pendingRedraw;
	private static String[] menuLabels;
	private static Widget[] menuWidgets;
	private static int menuWidth;
	private static int menuHeight;
	private static String menuTitle;
	private static boolean ownsCursor;
	private static int selectedRow;
	private static boolean hasSelection;
	private static int splashTimer;
	private static int splashStep;
	private static Image splashImage;
	private static long[] slotTimers;
	private static int[] slotScreens;
	private static boolean[] hideFlags;
	private static boolean[] restoreFlags;
	private static boolean[] buttonHeld;
	private static Animator[] slotAnimators;
	private static int[] slotOffsets;
	private static Object[] slotObjects;
	private static boolean[] hidden;
	private static boolean[] slotVisible;
	private static StringBuffer maskBuffer;
	/**
	 * Like zeroIntBlock, this final field gets its only assignment in the static block. The
	 * reference can never change afterwards, but the array's contents can.
	 */
	private static final int[] zeroIntBlock;
	private static final byte[] zeroByteBlock;
	private static int selectedSlot;
	private static boolean textDirty;
	private static StringBuffer fpsText;
	private static int fpsTotal;
	private static int fpsFrames;
	private static byte[] tempBytes;
	private static int cheatIndex;
	private static int[] visibleItems;
	private static int[] itemOrder;
	private static short[] itemXs;
	private static short[] itemYs;
	private static boolean[] itemVisible;
	private static int[][] itemBounds;
	private static boolean boardActive;
	private static boolean dragging;
	private static boolean dragStarted;
	private static boolean dragMoved;
	private static boolean tapPending;
	private static boolean longPress;
	private static long pressTime;
	private static int commandType;
	private static int commandValue;
	private static int toX;
	private static int toY;
	private static byte[] boardBytes;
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
	private static int currentLevel;
	private static String[] optionNames;
	private static byte[] optionValues;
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
	private static ByteArrayInputStream[] soundStreams;
	private static int currentSound;
	private static Player musicPlayer;
	public static byte[] sharedBuffer;
	private static byte[] introSounds;
	public static byte[] clickSounds;
	public static byte[] alertSounds;
	private static boolean bonusActive;
	private static boolean bonusFired;
	private static int bonusStep;
	private static int bonusSlot;
	private static long bonusTime;
	private static int bonusSteps;
	private static int bonusLevel;
	private static boolean bonusDone;
	private static int defaultVolume;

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
}
