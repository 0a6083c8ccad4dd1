/*
 * Runs a card-and-reel game screen with four handlers: a code-entry menu, a list of owned slot
 * items, a weighted prize wheel and a store panel. Each handler takes a phase number: 0 builds the
 * items, 1 releases or pauses, and 2 runs once per frame, consuming the pending command
 * (commandType and commandValue) raised by the base screen. Every piece of state is a static
 * field, so each phase-2 call continues from where the last frame stopped, using frameDelta as the
 * elapsed time. Balance, flags and counters live in a persistent store reached through readInt,
 * testFlag and setFlag at fixed offsets, and boardBytes holds a separate block of per-board bytes.
 */
import java.util.Calendar;
import java.util.Date;

public final class GameScreen extends ScreenBase {
    /**
     * Subtracted from the wheel's countdown timers in each phase-2 call, so it is read as elapsed
     * time in the same units as spinBudget and pauseTimer.
     */
    private static int frameDelta;
    private static boolean infoShown = false;
    private static int frameCounter = 0;
    private static boolean paused = false;
    public static int selectedIndex = -1;
    private static boolean paused2;
    private static int historyDepth;
    /**
     * Five-slot ring read at (historyDepth - 1) % 5 when a code is accepted, to choose the
     * argument passed to buildEntry.
     */
    private static int[] flags = new int[5];
    private static byte[] images;
    private static int[] foundationTops;
    private static int[] counts;
    private static boolean compactLayout;
    private static byte[] bonusTable = {0, 0, 10, 75, 0, 5, 5, 5};
    private static byte[] alternateCommandCodes = {0, 0, 10, 75, 0, 5, 5, 5};
    private static int animFrame;
    private static boolean active2 = false;
    private static int[] cardIds;
    private static int[] clipHs;
    private static boolean highlighted;
    private static String statusText;
    private static int bestScore;
    public static byte soundVolume;
    private static boolean animating;
    private static int previousCoins;
    public static Pile[] spriteSheets;
    private static int requiredAmount;
    private static int auxIndex;
    private static boolean waiting;
    private static int lastCommand;
    private static int idleTicks;
    private static boolean enabled;
    private static boolean inputLocked;
    private static boolean closing;
    private static boolean hasLicense;
    private static boolean fastMode;
    private static boolean buttonDown;
    private static boolean chatEnabled;
    private static boolean dirty;
    private static int connectionState;
    private static String[] hints;
    private static int[] slotAmounts;
    private static int[] slotFlags;
    private static boolean pendingRefresh;
    private static int[] baseValues;
    private static String[] itemLabels;
    private static int[] cursorHistory;
    private static String[] bonusLabels;
    private static int[] bonusSources;
    private static int[] flagTable;
    private static int[] labelIds;
    private static int[] hitTable;
    private static int[] positionTable;
    private static int[] heldSymbols;
    /**
     * Number of digits entered so far, from 0 to 5, and the next free index into heldSymbols.
     */
    private static int heldCount;
    private static boolean refreshNeeded;
    private static boolean noMatchFlag;
    private static int selectedSlot;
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
    private static int levelIndex2;
    private static int stepSize;
    private static int prizeAmount;
    private static int bonusIndex;
    private static int rewardSlot;
    private static int spinMode;
    private static int stake;
    private static boolean active;
    private static boolean betPending;
    private static boolean bonusUnlocked;
    /**
     * Cumulative percentage thresholds for the free modes. Each row belongs to a level, selected
     * with levelIndex2 - 1.
     */
    private static byte[][] digitGlyphs;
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
    private static boolean hintShown;
    private static int resultCount;
    private static int panelId;
    private static int tableIndex;
    private static int tierIndex;
    private static short[][] animFrames;
    private static boolean backPressed;
    public static int difficulty;
    private static int price;
    private static boolean awaitingConfirm;
    public static int bestRecord;
    public static int cursorRow;
    private static int anchorX;
    private static int anchorWidth;
    private static int minX;
    private static int offsetY;
    private static int dragState;
    private static int dragX;
    private static int targetId;
    private static int targetIndex;
    private static boolean needsLayout;
    private static byte[] dataA;
    private static byte[] configBytes;
    private static byte[] dataC;
    private static boolean redrawNeeded;
    private static String[] buttonLabels;
    private static boolean commandPending;
    private static int commandType;
    private static int commandValue;
    private static byte[] boardBytes;
    private static int currentLevel;
    private static byte[] difficultyBytes;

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
                redrawNeeded = true;
                return;
            case 2:
                if (pendingRefresh) { advanceState(true); pendingRefresh = false; }
                if (refreshNeeded) { resetSelection(); }
                if (connectionState == 1) {
                    // Polling happens only while the state is 1. Any other result ends the wait: 8
                    // leads to entry 21, and every other result advances the state.
                    if ((connectionState = MathUtil.pollStatus()) != 1) {
                        if (connectionState == 8) { buildEntry(21, 13, true); } else { advanceState(true); }
                    }
                }
                if (commandType == 54 && commandPending) {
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
                                markDirty(false, true); resetAndQueue(true, true); refreshStats();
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
                                            sum += slots[pos] * ((slots.length - pos == 1) ? 1 : MathUtil.pow(10, slots.length - pos - 1));
                                            pos++;
                                        }
                                    } else { value = -1; }
                                    // A number accepted by checkCode commits the choice, clears
                                    // flag 214 slot 0 and the held digits, and opens entry 4. A
                                    // rejected number opens entry 5 and leaves the digits in
                                    // place.
                                    if (MathUtil.checkCode(value)) {
                                        queueEffect(1); confirmChoice(); setFlag(214, 0, false); clearFlags();
                                        buildEntry(4, 13, flags[(historyDepth - 1) % 5] == 43);
                                    } else { queueEffect(25); buildEntry(5, 13, true); }
                                }
                            } else { queueEffect(25); showMessageWithFlags(MathUtil.getString(2545), 0, true, true); }
                            return;
                        case 43: queueEffect(0); clearFlags(); buildEntry(3, 13, false); lastCommand = 43;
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
                ScreenBase.clearList();
                noMatchFlag = count == 0;
                ScreenBase.setVisible(88, 5, noMatchFlag);
                ScreenBase.setVisible(88, 6, !noMatchFlag);
                if (!noMatchFlag) {
                    ScreenBase.bindList(88, 11, 89, 1, 3, true);
                    // The four column arrays are parallel, one entry per listed row, and are bound
                    // to list columns below. They must be rebuilt whenever count changes.
                    positionTable = new int[count]; labelIds = new int[count];
                    hitTable = new int[count]; flagTable = new int[count];
                    int index = 0;
                    for (int slot = 0; slot < slotMap.length; slot++) {
                        // positionTable keeps the combined slot index (0 to 23) and labelIds
                        // offsets it to a string id. With slots 3 and 10 set, the tables become
                        // [3,10] and [2167,2174].
                        if (slotMap[slot]) { positionTable[index] = slot; labelIds[index] = slot + 2164; index++; }
                    }
                    ScreenBase.setColumnData(2, 0, positionTable); ScreenBase.setColumnData(4, 2, labelIds);
                    ScreenBase.setColumnData(5, 7, hitTable); ScreenBase.setColumnData(5, 5, flagTable);
                    ScreenBase.focusItem(88, 10);
                    int itemWidth = spriteSheets[ScreenBase.activeSheet].getItemWidth(ScreenBase.activeItem);
                    targetId = 88;
                    targetIndex = 8;
                    needsLayout = true;
                    ScreenBase.focusItem(targetId, targetIndex);
                    // The slider track spans the area minus one item width on each side. For
                    // example, areaWidth 200 and itemWidth 12 give a track 176 wide that starts 12
                    // pixels in.
                    anchorWidth = ScreenBase.areaWidth - (itemWidth << 1);
                    anchorX = ScreenBase.areaX + itemWidth; minX = 0;
                    // Scroll values are negated here, and again when copied back in phase 2, so
                    // that dragX and offsetY move in the opposite direction to the list's
                    // scrollOffset.
                    offsetY = -ScreenBase.maxScroll; dragX = -ScreenBase.scrollOffset; dragState = 1;
                    updateSliderLayout();
                }
                // The scroll items appear only when the list exists and has somewhere to scroll.
                boolean showAll = !noMatchFlag && ScreenBase.maxScroll != 0;
                ScreenBase.setVisible(88, 3, showAll);
                ScreenBase.setVisible(88, 10, showAll);
                ScreenBase.applyLayout();
                return;
            }
            case 1: flagTable = null; labelIds = null; hitTable = null; positionTable = null; return;
            case 2:
                if (getPressedValue(88) == 7) { queueEffect(0); resetAndQueue(true, true); return; }
                if (!noMatchFlag) {
                    // Input and the slider are synced both ways: a scroll from input moves the
                    // slider, and a slider drag writes the list scroll.
                    if (handleInput(1)) { dragX = -ScreenBase.scrollOffset; updateSliderLayout(); }
                    if (updateSlider()) { ScreenBase.scrollOffset = -dragX; }
                    if (ScreenBase.itemSelected) {
                        fillIntBlock(flagTable); flagTable[ScreenBase.focusedIndex] = 1; queueEffect(1);
                        // Selecting the same row twice in a row opens entry 22 for that row's
                        // slot. The first selection only marks the row in flagTable.
                        if (ScreenBase.focusedIndex == ScreenBase.lastFocusedIndex) { selectedSlot = positionTable[ScreenBase.focusedIndex]; buildEntry(22, 8, true); }
                    } else {
                        fillIntBlock(hitTable);
                        // Only a press on the focused row is marked in hitTable, which keeps the
                        // pressed highlight on a single row.
                        if (ScreenBase.pressedIndex == ScreenBase.focusedIndex && ScreenBase.focusedIndex != -1) { hitTable[ScreenBase.pressedIndex] = 1; }
                    }
                }
                return;
        }
    }

    /**
     * Indexes 0 to 7 read baseValues, 8 to 15 read cursorHistory, and 16 and up read bonusSources,
     * each rebased to 0. Index 18, for example, reads bonusSources[2].
     */
    private static int lookupBaseValue(int index) {
        return (index < 8) ? baseValues[index] : (index < 16) ? cursorHistory[index - 8] : bonusSources[index - 8 - 8];
    }

    /**
     * Starts a wheel spin: hides the spin controls, sets a random spin duration and starting row,
     * and picks the stopping row in advance from a cumulative table. The free modes use the
     * current level's row of digitGlyphs on a 0–100 roll, mode 3 uses cumulativeWeights on a
     * 0–10000 roll, and mode 2 uses lookupBytes.
     */
    private static void pickRandomOutcome() {
        queueEffect(3); active = true;
        ScreenBase.setVisible(59, 7, false); ScreenBase.setVisible(59, 8, false); ScreenBase.setVisible(59, 5, false);
        ScreenBase.setVisible(59, 6, false); ScreenBase.setVisible(59, 9, false); ScreenBase.applyLayout();
        spinBudget = spinStart = MathUtil.random(3000, 5000);
        currentRow = MathUtil.random(0, rowCount);
        if (spinMode == 1 || spinMode == 0) {
            int roll = MathUtil.random(0, 100);
            // Each table entry is an upper bound on the roll, and a row wins when the roll lies
            // above the previous bound and at or below its own. With bounds 10, 40, 100 a roll of
            // 25 selects row 1. A roll above every bound leaves chosenRow as it was.
            if (roll <= digitGlyphs[levelIndex2 - 1][0]) { chosenRow = 0; return; }
            for (int idx = 1; idx < digitGlyphs[levelIndex2 - 1].length; idx++) {
                if (roll > digitGlyphs[levelIndex2 - 1][idx - 1] && roll <= digitGlyphs[levelIndex2 - 1][idx]) { chosenRow = idx; return; }
            }
        } else if (spinMode == 3) {
            int roll = MathUtil.random(0, 10000);
            if (roll <= cumulativeWeights[0]) { chosenRow = 0; return; }
            for (int idx = 1; idx < cumulativeWeights.length; idx++) {
                if (roll > cumulativeWeights[idx - 1] && roll <= cumulativeWeights[idx]) { chosenRow = idx; return; }
            }
        } else {
            int roll = MathUtil.random(0, 100);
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
        if (active) {
            for (int i = 0; i < rowCount; i++) ScreenBase.setVisible(59, i + 32, true);
            addScore(stake, false);
            pauseTimer = 0;
        }
        active = false;
    }

    /**
     * Modes 2 and 3 cost 500 and 2000. Every other mode is free and returns 0, which the wheel
     * label shows as text instead of a number.
     */
    private static final int getStakeForMode() {
        return (spinMode == 2) ? 500 : (spinMode == 3) ? 2000 : 0;
    }

    /**
     * Phase 0 configures panel 59 for spinMode and fills the wheel cells from activeTable. Phase 1
     * pauses the player during a round. Phase 2 runs the spin, then a blinking pause on the
     * winning cell, then pays the prize. The tables and counters are reset in phase 0 only when no
     * round is active, so returning to the screen mid-round keeps the current spin.
     */
    private static void handleSpinInput(int phase) {
        switch (phase) {
            case 0:
                if (active) resumePlayer();
                if ((spinMode == 0 || spinMode == 1) && testFlag(156, 0)) setFlag(156, 0, false);
                resetItems(false);
                initItemState(59, 4);
                if (spinMode != 0) initItemState(76, 4);
                ScreenBase.setVisible(76, 7, true);
                if (!active) {
                    rowCount = 10; resultCount = 0; freeAllBubbles();
                    switch (spinMode) {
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
                    currentRow = 0; active = false; hintShown = false;
                }
                for (int index = 0; index < rowCount; index++) {
                    ScreenBase.setFrame(59, index + 32, activeTable[1][index]);
                    ScreenBase.setFrame(59, index + 10, activeTable[2][index]);
                    // Frames 22, 25 and 35 mark special cells, whose negative values -2, -1 and -3
                    // are shown as fixed strings. All other cells show the number itself.
                    if ((activeTable[1][index] == 22) | (activeTable[1][index] == 25) | (activeTable[1][index] == 35)) {
                        int icon = (activeTable[0][index] == -2) ? 2533 : (activeTable[0][index] == -1) ? 2534 : (activeTable[0][index] == -3) ? 2616 : -1;
                        ScreenBase.setText(59, index + 20, (icon == -1) ? formatNumber(activeTable[0][index], true) : MathUtil.getString(icon));
                    } else {
                        ScreenBase.setText(59, index + 20, formatNumber(activeTable[0][index], true));
                    }
                }
                ScreenBase.setVisible(59, 7, !active); ScreenBase.setVisible(59, 8, !active); ScreenBase.setVisible(59, 5, !active);
                ScreenBase.setTextId(59, 6, (spinMode == 0) ? 2088 : 2128); ScreenBase.setVisible(59, 6, !active);
                ScreenBase.setVisible(59, 9, !active && (spinMode != 0 || spinMode != 1));
                ScreenBase.setText(59, 9, formatWithId(2419, getStakeForMode() == 0 ? MathUtil.getString(2615) : formatNumber(getStakeForMode(), true)));
                if ((spinMode == 0 || spinMode == 1)) {
                    // The saved level goes up by one in the range 0 to 4, so a saved 4 gives 5. A
                    // saved 5, or a negative value, restarts at 1. levelIndex2 therefore stays
                    // between 1 and 5, as the digitGlyphs row lookup needs.
                    if ((levelIndex2 = boardBytes[147]) >= 0 && levelIndex2 != 5) levelIndex2++; else levelIndex2 = 1;
                }
                redrawNeeded = true; return;

            case 1:
                if (active) pausePlayer(); return;

            case 2:
                // A bet queued from elsewhere is charged once here. When the balance is short,
                // requiredAmount tells entry 13 how much the player needs.
                if (betPending) {
                    if (tryPayStake(spinMode, true)) pickRandomOutcome();
                    else { requiredAmount = getStakeForMode(); buildEntry(13, 13, true); }
                    betPending = false;
                }
                int delta = frameDelta;
                if (spinBudget > 0) {
                    if (spinBudget > stepSize << 1) spinBudget -= delta;
                    if ((spinTimer -= delta) <= 0) {
                        // Each step gets longer as the spin goes on, from the elapsed budget
                        // divided by 20 and bounded by 25 and 200. With spinStart 4000 and
                        // spinBudget 3000, the step is 50.
                        stepSize = MathUtil.clamp(25, 200, (spinStart - spinBudget) / 20);
                        // the reel stops only after it has slowed down and reached the chosen row
                        settle: {
                            do {
                                // Rows keep advancing only while the timer is not positive, so a
                                // large frameDelta steps several rows in one frame.
                                if (spinTimer > 0) break settle;
                                currentRow = ++currentRow % rowCount; spinTimer += stepSize;
                            } while (spinBudget > stepSize << 1 || currentRow != chosenRow);
                            spinBudget = 0;
                        }
                    }
                    redrawNeeded = true;
                } else if (active) {
                    if (pauseTimer != 0) {
                        if ((pauseTimer -= delta) <= 0) {
                            queueEffect(5); freeAllBubbles();
                            // The winning cell's value decides the prize. -2 unlocks the mode 3
                            // bonus cell, -3 adds one to a random counter among 16 stored as
                            // shorts from offset 174, -1 gives a mystery prize, and any other
                            // value is added to the balance as coins.
                            switch (activeTable[0][currentRow]) {
                                case -2: setFlag(171, 15, true); bonusUnlocked = true; break;
                                case -3: {
                                    bonusIndex = MathUtil.random(0, 16);
                                    // Counter n sits at byte offset 174 + 2n, so bonusIndex 3
                                    // reads and writes offset 180.
                                    short value = (short) readUnsignedShort(174 + (bonusIndex << 1));
                                    putShort(174 + (bonusIndex << 1), value + 1); refreshStats(); break;
                                }
                                default:
                                    addScore(prizeAmount = activeTable[0][currentRow], false); break;
                                case -1: {
                                    int roll = MathUtil.random(0, 100);
                                    pickPrize: {
                                        // Only in paid modes, a roll above 98 grants one of flag
                                        // 169 slots 4 to 7 that is not yet owned. On a roll of 99
                                        // with all four already owned, it falls back to a coin
                                        // prize.
                                        if (spinMode != 1 && spinMode != 0 && roll > 98) {
                                            if (roll == 99) {
                                                int[] slots = {4, 5, 6, 7};
                                                boolean allOwned = true;
                                                for (int k = 0; k < slots.length; k++) allOwned &= testFlag(169, slots[k]);
                                                if (allOwned) break pickPrize;
                                            }
                                            do { rewardSlot = MathUtil.random(4, 8); } while (testFlag(169, rewardSlot));
                                            setFlag(169, rewardSlot, true); refreshStats(); break;
                                        }
                                    }
                                    // Rerolls random cells until it lands on a positive amount, so
                                    // the special negative cells are never paid as coins. The
                                    // table row needs at least one positive entry for the loop to
                                    // end.
                                    do { prizeAmount = activeTable[0][MathUtil.random(0, activeTable[0].length)]; } while (prizeAmount <= 0);
                                    addScore(prizeAmount, false); break;
                                }
                            }
                            markDirty(true, true);
                            // Free modes save the advanced level to boardBytes[147] together with
                            // the current time, which phase 0 reads back to pick the next level.
                            if (spinMode == 1 || spinMode == 0) {
                                long currentTimeMillis = System.currentTimeMillis();
                                int level = levelIndex2; boardBytes[147] = (byte) level;
                                setSaveTime(currentTimeMillis); markDirty(true, false);
                            }
                            buildEntry(7, 13, true); active = false;
                            ScreenBase.setVisible(59, 32 + currentRow, true); pauseTimer = 0;
                        } else {
                            // The winning cell blinks with blinkPhase(400) until pauseTimer runs
                            // out. The first blinking frame releases the player and plays the
                            // sound for the mode.
                            ScreenBase.setVisible(59, 32 + currentRow, blinkPhase(400));
                            if (!hintShown) {
                                hintShown = true; releasePlayer();
                                switch (spinMode) { case 1: case 0: queueEffect(30); break;
                                    case 2: queueEffect(29); break; case 3: queueEffect(31); break; }
                            }
                        }
                        redrawNeeded = true;
                    } else { pauseTimer = 3000; ScreenBase.focusItem(59, 32 + currentRow); }
                }
                ScreenBase.setVisible(59, 31, active); ScreenBase.setFrame(59, 31, 9 + currentRow);
                if (commandType == 59 && commandPending) {
                    switch (commandValue) {
                        case 7:
                            queueEffect(1);
                            if (tryPayStake(spinMode, true)) pickRandomOutcome();
                            else { requiredAmount = getStakeForMode(); buildEntry(13, 13, true); }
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
                    stake = 500; }
                else return false; break;
            case 3:
                if (readInt(218) >= 2000) { if (charge) addScore(-2000, false);
                    stake = 2000; }
                else return false; break;
        }
        markDirty(true, true); return true;
    }

    /**
     * Phase 0 picks a panel by difficulty and fills it with the current animFrames row.
     * Difficulties 0 and 3 share panel 28, and any unknown difficulty leaves panelId at -1. Phase
     * 2 treats panelId -1 as a direct open of palette 25. Otherwise it handles the panel's
     * commands: 2 goes back, and any other command tries to buy at the row's price.
     */
    private static void handleStoreInput(int phase) {
        switch (phase) {
            case 0:
                resetItems(false); initItemState(76, 4);
                switch (difficulty) {
                    case 0: case 3: panelId = 28;
                        ScreenBase.setText(28, 4, MathUtil.formatText(MathUtil.getString(23 + difficulty), difficultyBytes[currentLevel]));
                        ScreenBase.setText(28, 9, getCellText(2)); ScreenBase.setText(28, 10, getCellText(3)); ScreenBase.setText(28, 12, getCellText(5));
                        ScreenBase.setText(28, 15, MathUtil.getString(19 + tableIndex)); ScreenBase.setText(28, 11, getCellText(4));
                        ScreenBase.setTextId(panelId, 16, getCellValue(1)); break;
                    case 1: panelId = 27; ScreenBase.setText(27, 10, getCellText(2)); ScreenBase.setText(27, 11, getCellText(3));
                        ScreenBase.setText(27, 13, getCellText(5)); ScreenBase.setText(27, 14, MathUtil.getString(19 + tableIndex));
                        ScreenBase.setText(27, 12, getCellText(4)); ScreenBase.setTextId(panelId, 16, getCellValue(1)); break;
                    case 2: panelId = 29; ScreenBase.setText(29, 8, getCellText(2)); ScreenBase.setText(29, 9, getCellText(3));
                        ScreenBase.setText(29, 10, getCellText(4)); ScreenBase.setText(29, 13, MathUtil.getString(19 + tableIndex));
                        ScreenBase.setTextId(panelId, 14, getCellValue(1)); break;
                    default: panelId = -1;
                }
                if (panelId != -1) initItemState(panelId, 4);
                redrawNeeded = true; return;
            case 2:
                redrawNeeded = true; infoShown = true; frameCounter = 0;
                if (panelId == -1) { awaitingConfirm = true; openWithPalette(25, bonusTable, true); return; }
                if (commandType == panelId && commandPending) {
                    switch (commandValue) {
                        case 2: queueEffect(0); resetAndQueue(true, true); return;
                        default:
                            price = getCellValue(2);
                            // A short balance stops the purchase before anything is deducted.
                            // Otherwise the old balance is kept in previousCoins before the price
                            // is taken.
                            if (readInt(218) < price) { requiredAmount = price; buildEntry(13, 13, true); return; }
                            previousCoins = readInt(218); addScore(-price, true);
                            markDirty(false, true); queueEffect(1);
                            awaitingConfirm = true; openWithPalette(25, bonusTable, true);
                    }
                }
        }
    }

    /**
     * Formats one column of the current row, the row being tableIndex * 4 + tierIndex (tableIndex
     * 2 and tierIndex 1 read row 9). Column 3 shows the value and its double, so 30 becomes
     * "30/60". Column 5 is turned into a string id, and any unhandled column returns null.
     */
    private static String getCellText(int col) {
        short cell = animFrames[(tableIndex << 2) + tierIndex][col];
        switch (col) {
            case 2: case 7: return formatNumber(cell, true);
            case 3: return new StringBuffer().append(formatNumber(cell, true)).append("/").append(formatNumber(cell << 1, true)).toString();
            case 4: return formatNumber(cell, true);
            case 5: return MathUtil.getString(cell + 2093);
            default: return null;
        }
    }

    private static int getCellValue(int col) {
        return animFrames[(tableIndex << 2) + tierIndex][col];
    }

    /**
     * Copies every column from 7 onward of the current row, so a row 10 entries long yields 3
     * extras.
     */
    private static int[] getCellExtras() {
        int count, extras[] = new int[count = animFrames[(tableIndex << 2) + tierIndex].length - 7];
        for (int k = 0; k < count; k++) extras[k] = animFrames[(tableIndex << 2) + tierIndex][k + 7];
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
        // Sets backPressed only when cell (3,3) moves from 1 to 2. Any other change to any cell
        // leaves it untouched.
        if (row == 3 && col == 3 && getBoardValue(row, col) == 1 && value == 2) backPressed = true;
        boardBytes[131 + (row << 2) + col] = (byte) value;
    }

    /**
     * Moves a cell from 0 to 1 and leaves any non-zero value as it is, so a cell at 2 is never
     * reset to 1.
     */
    private static void setBoardValueIfClear(int row, int col) {
        if (getBoardValue(row, col) == 0) { setBoardValue(row, col, 1); }
    }
}
