/**
 * Runs one card-table game screen through runPhase, which switches on a phase code: 0 builds the
 * layout and menu items on entry, 1 drops the button rectangles and backs up item states on leave,
 * 2 runs the per-frame update, and 3 paints. All state is held in static fields shared by every
 * method, so the order of calls matters. Each frame, the update plays queued bonus effects, steps
 * a slot-visit sequence while busy is set, handles four pointer buttons that only work while
 * completed is set, and then calls runGameState(atIndex). updateBattle settles the pots from index
 * bestMoves down to 0, pays the winners and records outcome cells, then resets roundStarted and
 * starts timer 1. updateTurn records the round once, waits until bubbles and pending work have
 * cleared, then fills summary item 84 and queues screen 50.
 */
public final class GameScreen extends ScreenBase {

    /**
     * Frame step value, passed to Player.game.update and added to spawnDelay once per frame in
     * spawn step 2.
     */
    private static int baseOffset;

    private static boolean paused = false;
    /**
     * Passed as the delay argument to addBubble, setTimer and scheduleFade. The value -1 means
     * nothing is selected.
     */
    public static int selectedIndex = -1;
    private static int focusIndex = -1;
    private static int currentScreen = -1;
    private static int historyDepth;
    private static int backSteps;
    private static byte[] saveBuffer;
    private static int[] foundationTops;
    private static int[] counts;
    private static int counter;
    private static int tickCount;
    private static int stepSize = 1;
    private static int phase = 0;
    private static int menuX;
    private static int menuOffset;
    private static int akCount;
    private static int[] cardIds;
    private static int[] clipWs;
    private static int[] clipHs;
    private static boolean dataLoaded;
    private static String statusText;
    /**
     * Gates the four pointer buttons, key code 7 and the magenta outlines. Button 3 toggles it,
     * and because that button needs completed to be true, a press can only turn it off.
     */
    private static boolean completed;
    private static int scale;
    public static byte soundVolume;
    /**
     * Four rectangles as {x, y, w, h}, indexed 0 to 3, used for pointer tests and outline drawing.
     * Set to null on leave, and rebuilt by initLayout the next time the update finds it null.
     */
    private static int[][] buttonRects;
    private static int buttonMargin;
    private static boolean largeLayout;
    /**
     * Shown unchanged in element 11 of summary item 84.
     */
    private static int cooldownTicks;
    public static Pile[] menuItems;
    private static int atIndex;
    private static int auIndex;
    private static int scrollOffset;
    private static int[] pTable;
    private static int[] cellValues;
    private static int[] pathLength;
    private static int[] gridIds;
    private static int[] itemIds;
    private static int[] itemKinds;
    private static int[] cursorHistory;
    private static byte[][] digitGlyphs;
    private static int boIndex;
    private static int bpIndex;
    private static short[][] animFrames;
    private static short[][] levelScripts;
    private static boolean wrapAround;
    private static short[] cardScratch;
    private static boolean[] cardFaceUp;
    /**
     * True while the slot-visit sequence in phase 2 is running. It is cleared in spawn step 3 once
     * popPendingSlot finds no slot left.
     */
    private static boolean busy;
    /**
     * Current step of the slot-visit sequence, 0 to 3. Step 3 sends it back to 0 when another
     * pending slot exists.
     */
    private static int spawnStep;
    /**
     * Time gathered in spawn step 2. It is reset to 0 only after it passes 3000.
     */
    private static int spawnDelay;
    public static Player[] nodes;
    private static Player[] deadUnits;
    /**
     * The player whose chips, cards and value feed the summary, the stats and most of the outcome
     * cells.
     */
    public static Player activeGrid;
    public static int nodeCount;
    /**
     * Number of entries in deadUnits that are painted after the live nodes.
     */
    private static int bwIndex;
    private static int byIndex;
    private static Player currentColumn;
    public static Player cursorTarget;
    /**
     * Target value shown by showScoreLine as this value and twice this value. updateBattle raises
     * it to the next higher colorData entry.
     */
    private static int bzIndex;
    private static int bAIndex;
    /**
     * Settlements left before bzIndex is raised. It is reloaded from akTable[bAIndex], and a
     * bAIndex of -1 turns the raise off.
     */
    private static int bBIndex;
    public static int difficulty;
    /**
     * Column index into levelScripts and ajTable, and an offset from text id 1091. The value -1
     * shows "-" in the summary.
     */
    private static int bcIndex;
    private static int[] aiTable;
    /**
     * Nonzero while a pending amount should be painted. resetPending clears it together with
     * lastPendingCount.
     */
    private static int baseScore;
    private static String pendingLabel;
    /**
     * Pot index for updateBattle, counted down to -1. aiTable[bestMoves] is the amount split for
     * that pot.
     */
    private static int bestMoves;
    private static int bFIndex;
    private static int scaleFactor;
    private static int[] ajTable;
    private static short[] colorData;
    private static boolean awaitingConfirm;
    private static int[] akTable;
    public static int bestRecord;
    public static int hoverIndex2;
    private static boolean reshuffleFlag;
    private static int bRIndex;
    private static int[] tierTableA;
    private static int[] tierTableB;
    private static int[] tierTableC;
    private static int[] tierTableD;
    private static int[] tierTableE;
    static boolean autoMoveDone;
    /**
     * Queue of slot numbers in which -1 marks an empty entry. popPendingSlot takes the highest
     * filled index first.
     */
    private static int[] pendingSlots;
    private static int currentSlot;
    private static boolean roundStarted;
    /**
     * Read by findTierIndex, so it must be in ascending order for the returned tier to be
     * meaningful.
     */
    private static int[] rankThresholds;
    private static int lastPendingCount;
    private static int winStreak;
    public static boolean drawPending;
    public static boolean expertMode;
    private static int tickCounter;
    private static boolean perfectRound;
    private static int bonusAccum;
    private static boolean allAlive;
    private static int aliveCount;
    private static boolean rivalryFlag;
    private static int startCount;
    private static boolean flagB;
    private static int removedCount;
    private static byte[] dataA;
    /**
     * Number of leading entries in dataA that take part in the winner reveal, and the count
     * compared against 0, 3, 4 and 5 for outcome cells.
     */
    public static int extraLength;
    /**
     * Number of tiles painted from dataA. Tile i is drawn at frameTimes[2i], frameTimes[2i+1].
     */
    private static int pendingSlotCount;
    private static byte[] labelBytes;
    private static byte[] bestCards;
    private static byte[] pairRanks;
    private static int[] frameTimes;
    /**
     * Seat positions stored as pairs: seat s is at cellIndices[2s], cellIndices[2s+1].
     */
    public static int[] cellIndices;
    private static boolean redrawNeeded;
    private static boolean[] cellBlocked;
    private static boolean[] buttonHeld;
    private static boolean[] animLooping;
    private static boolean fpsVisible;
    private static byte[] tempBytes;
    private static short[] frameTicks;
    private static boolean commandPending;
    private static int fromX;
    private static byte[] saveBytes;
    /**
     * bonusActive to bonusDone drive the repeating effect in phase 2. bonusFired arms timer 9, and
     * each time buttonHeld[9] is set the effect is replayed until bonusStep reaches bonusSteps.
     */
    private static boolean bonusActive;
    private static boolean bonusFired;
    private static int bonusStep;
    private static int bonusSlot;
    private static long bonusTime;
    private static int bonusSteps;
    private static int bonusLevel;
    private static boolean bonusDone;

    /**
     * Phase codes: 0 enter, 1 leave, 2 update, 3 paint. Any other code does nothing.
     */
    private static void runPhase(int phaseCode) {
        switch (phaseCode) {

            case 0: // enter the screen
                initLayout();
                restoreItemStates();
                initItemState(9, 4);
                // Runs after item 9 is initialized, so element 13 starts hidden whatever the init
                // set. Only updateTurn's showSubmenu reveals it again.
                hideSubmenu();
                initItemState(76, 4);
                initItemState(13, 4);
                if (!redrawNeeded) {
                    redrawNeeded = true;
                }
                initItemState(87, 4);
                showScoreLine();
                // Only states 2 and 10 restore an extra item on entry, and state 2 also reopens
                // the panel for currentColumn.
                if (atIndex == 2) {
                    resetItem(14);
                    showPlayerPanel(currentColumn);
                } else if (atIndex == 10) {
                    resetItem(62);
                }
                ScreenBase.requestRepaint();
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
                // plays once with flagB and clears the flag.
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
                        playSfx(flagB);
                    }
                }
                Player.game.update(baseOffset);
                // The same frame step is reused as the elapsed amount for the spawn delay.
                int timer = baseOffset;
                if (busy) {
                    switch (spawnStep) {

                        // Slot visit counts are unsigned shorts at 174 + 2*slot in the save data.
                        // After currentSlot's count is raised, all four slots in its group of four
                        // are shown. For currentSlot 6 the group is slots 4 to 7, written to texts
                        // 10 to 13 and frames 6 to 9 of item 72. A frame is the slot number, plus
                        // 16 when that slot's count is 0.
                        case 0: // count the visit and fill the slot row
                            initItemState(72, 2);
                            short visits = (short) readUnsignedShort(174 + (currentSlot << 1));
                            putShort(174 + (currentSlot << 1), visits + 1);
                            markDirty(true, false);
                            for (int offset = 0; offset < 4; offset++) {
                                int slot = currentSlot - currentSlot % 4 + offset;
                                short slotVisits = (short) readUnsignedShort(174 + (slot << 1));
                                ScreenBase.setItemText(72, offset + 10, String.valueOf(slotVisits));
                                ScreenBase.setItemFrame(72, offset + 6, slot + (slotVisits == 0 ? 16 : 0));
                            }
                            // Item 13 and the two item elements stay disabled or hidden until the
                            // pending cells are cleared in step 3.
                            spawnStep = 1;
                            ScreenBase.setItemActive(13, 0, false);
                            ScreenBase.setItemVisible(9, 48, false);
                            ScreenBase.setItemVisible(62, 0, false);
                            resetItem(65);
                            break;
                        case 1: // wait for the bubble, then show a new one on the slot
                            // Waits until no bubble of kind 1 is left for menuItems[12]. It then
                            // starts one at the group element 2 + currentSlot % 4, using the
                            // position that locateItem has just filled.
                            if (!hasBubbleFor(menuItems[12], 1)) {
                                ScreenBase.setItemActive(13, 0, false);
                                ScreenBase.locateItem(72, 2 + currentSlot % 4);
                                addBubble(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemX, ScreenBase.itemY, menuItems[12], 2, -1, 1, null, selectedIndex, true, selectedIndex);
                                spawnStep = 2;
                            }
                            break;
                        case 2:
                            // Keeps adding the frame step while the total is at most 3000. With a
                            // step of 50 the total reaches 3000 after 60 frames, becomes 3050 on
                            // the next, and moves on the frame after that.
                            if (spawnDelay <= 3000) {
                                spawnDelay += timer;
                                break;
                            }
                            spawnStep = 3;
                            spawnDelay = 0;
                            ScreenBase.setItemActive(13, 0, true);
                            resetItem(72);
                            break;
                        case 3:
                            // If another slot is queued, the sequence restarts at step 0 for it.
                            // Otherwise busy becomes false and spawnStep stays 3.
                            busy = popPendingSlot();
                            spawnStep = busy ? 0 : spawnStep;
                            // The controls come back only when no pending cells remain, which can
                            // be later than the end of the sequence.
                            if (!hasPendingCells()) {
                                ScreenBase.setItemActive(13, 0, true);
                                ScreenBase.setItemVisible(9, 48, true);
                                ScreenBase.setItemVisible(62, 0, true);
                            }
                            break;
                    }
                }
                if (buttonRects == null) {
                    initLayout();
                }
                // Button 0 zeroes the chips of the first opponent, from index 1, that has any
                // chips. Button 1 zeroes nodes[0].
                if ((Engine.isPointerPressed() && Engine.isPointerInRect(buttonRects[0])
                        && completed)) {
                    for (int index = 1; index < nodeCount; index++) {
                        if (nodes[index].chips > 0) {
                            nodes[index].setChips(0);
                            break;
                        }
                    }
                }
                if (Engine.isPointerPressed() && Engine.isPointerInRect(buttonRects[1])
                        && completed) {
                    nodes[0].setChips(0);
                }
                if (Engine.isPointerPressed() && Engine.isPointerInRect(buttonRects[2])
                        && completed) {
                    fpsVisible = !fpsVisible;
                }
                if (Engine.isPointerPressed() && Engine.isPointerInRect(buttonRects[3])
                        && completed) {
                    completed = !completed;
                }
                // Key code 7 sets the first opponent holding more than 1 chip down to exactly 1.
                if (Engine.getKeyCode() == 7
                        && completed) {
                    for (int index = 1; index < nodeCount; index++) {
                        if (nodes[index].chips > 1) {
                            nodes[index].setChips(1);
                            break;
                        }
                    }
                }
                // Item 62 is offered only at difficulty 3 while nodes[0] is playing with fewer
                // than 500 chips, outside states 10 and 13. It also needs the value at 218 times
                // scaleFactor to be at least 2*bzIndex. isItemEnabled keeps it from being
                // initialized again every frame.
                if (difficulty == 3 && nodes[0].playing
                        && nodes[0].chips < 500
                        && (atIndex != 10
                        && atIndex != 13)
                        && readInt(218) * scaleFactor >= (bzIndex << 1)) {
                    if (!isItemEnabled(62)) {
                        initItemState(62, 4);
                    }
                } else if (isItemEnabled(62)) {
                    resetItem(62);
                }
                // A pending command from item 62 queues effect 1 and screen 26.
                if (commandPending && fromX == 62) {
                    queueEffect(1);
                    queueScreen(26, true, true, true);
                }
                // State-specific logic runs last, after the shared per-frame work above.
                runGameState(atIndex);
                break;
            case 3: // paint
                // Paint order is tiles, live nodes, removed units, the pending label, and then the
                // outlines on top.
                for (int i = 0; i < pendingSlotCount; i++) {
                    drawTileWithOverlay(Engine.graphics, dataA[i], frameTimes[(i << 1)], frameTimes[(i << 1) + 1]);
                }
                for (int i = 0; i < nodeCount; i++) {
                    nodes[i].paint(Engine.graphics);
                }
                for (int i = 0; i < bwIndex; i++) {
                    deadUnits[i].paint(Engine.graphics);
                }
                if (baseScore != 0) {
                    // The label is formatted again only when baseScore has changed and no
                    // menuItems[7] bubble is in flight, so the number shown lags until that bubble
                    // ends. The assignment inside the call also updates lastPendingCount.
                    if (lastPendingCount != baseScore && !hasBubbleFor(menuItems[7], -1)) {
                        pendingLabel = formatNumberLimited(lastPendingCount = baseScore, true, 10000);
                    }
                    if (lastPendingCount != 0 || pendingSlotCount > 0) {
                        // Frame 11 plus the tier index. If baseScore is below every threshold,
                        // findTierIndex returns -1 and frame 10 is used.
                        ScreenBase.setItemFrame(10, 0, 11 + findTierIndex(baseScore, rankThresholds));
                        ScreenBase.setItemText(10, 1, pendingLabel);
                        ScreenBase.locateItem(9, 41);
                        ScreenBase.drawMenu(Engine.graphics, 10, ScreenBase.itemX, ScreenBase.itemY);
                    }
                }
                if (buttonRects != null && completed) {
                    Engine.setColor(0xFF00FF);
                    for (int i = 0; i < 4; i++) {
                        int x = buttonRects[i][0];
                        int y = buttonRects[i][1];
                        int w = buttonRects[i][2];
                        int h = buttonRects[i][3];
                        Engine.drawRect(Engine.graphics, x, y, w, h);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void showSubmenu() {
        ScreenBase.setItemTextId(9, 13, 1038);
        ScreenBase.setItemVisible(9, 13, true);
    }

    private static void hideSubmenu() {
        ScreenBase.setItemVisible(9, 13, false);
    }

    private static void showScoreLine() {
        // Shows bzIndex and twice bzIndex joined by "/", each formatted by formatNumberLimited
        // with a limit of 10000.
        ScreenBase.setItemText(87, 1, new StringBuffer().append(formatNumberLimited(bzIndex, true, 10000)).append("/").append(formatNumberLimited((bzIndex << 1), true, 10000)).toString());
        ScreenBase.requestRepaint();
    }

    /**
     * True only for a pointer release, with no other pointer active, inside the bounds of item 9
     * element 47. locateItem fills itemX, itemY, itemWidth and itemHeight, which must be read
     * straight after it.
     */
    private static boolean handleClick() {
        if (Engine.isPointerReleased()) {
            if (!isAnyPointerActive()) {
                ScreenBase.locateItem(9, 47);
                if (Engine.isPointerInArea(ScreenBase.itemX, ScreenBase.itemY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the avatar index from save byte 103 and the name stored at 104 into activeGrid. This
     * is skipped in the small layout and at difficulty 4.
     */
    private static void updateSelected() {
        if (!largeLayout || (difficulty == 4)) {
            return;
        }
        activeGrid.avatarIndex = saveBytes[103];
        activeGrid.setName(readString(104));
    }

    /**
     * Takes the last filled entry and clears it, so slots come out in reverse order. For
     * {3,-1,7,-1} it gives 7, then 3, and then returns false.
     */
    private static final boolean popPendingSlot() {
        for (int offset = pendingSlots.length - 1; offset >= 0; offset--) {
            if (pendingSlots[offset] != -1) {
                currentSlot = pendingSlots[offset];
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
            if (atIndex == 9) {
                markCellDone(34);
            }
            roundStarted = true;
            if (awaitingConfirm) {
                // For a confirmed round in state 9, the script entry is applied unless difficulty
                // is 2, and bcIndex+2 is stored as the flag for (boIndex, bpIndex). In the check
                // that follows, a flag of at least 2 counts as passed, and exactly 2 counts as
                // perfect.
                if (atIndex == 9) {
                    boolean allPerfect = true;
                    allPassed = true;
                    if (difficulty != 2) {
                        advanceLevel(levelScripts[boIndex][bcIndex]);
                    }
                    setFlag(boIndex, bpIndex, bcIndex + 0x2);
                    // Flag index 1 is skipped, so only indices 0, 2 and 3 decide the two row
                    // cells.
                    for (int index = 0; index < 4; index++) {
                        if (index == 1) {
                            continue;
                        }
                        int flagValue;
                        if ((flagValue = getFlag(boIndex, index)) < 0x2) {
                            allPassed = false;
                        }
                        if (flagValue != 0x2) {
                            allPerfect = false;
                        }
                    }
                    // Row cells come in pairs from 70: with boIndex 1, perfect marks 72 and passed
                    // marks 73.
                    if (allPerfect) {
                        markCellDone(70 + (boIndex << 1));
                    }
                    if (allPassed) {
                        markCellDone(71 + (boIndex << 1));
                    }
                    // The finished bpIndex unlocks the next entries: 0 opens 1 and 2, and 2 opens
                    // 3. Entry 3 opens entry 0 of the next row when boIndex is below 3 and that
                    // entry's flag is still 0, then moves boIndex forward and sets wrapAround.
                    switch (bpIndex) {
                        case 0:
                            setFlagIfClear(boIndex, 0x1);
                            setFlagIfClear(boIndex, 0x2);
                            break;
                        case 2:
                            setFlagIfClear(boIndex, 0x3);
                            break;
                        case 3:
                            if (boIndex < 0x3) {
                                if (getFlag(boIndex + 0x1, 0x0) == 0x0) {
                                    setFlagIfClear(++boIndex, 0x0);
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
                    if (difficulty == 0x1) {
                        boolean bothPerfect = true;
                        allPassed = true;
                        for (int column = 0; column <= 2; column += 2) {
                            if (getFlag(column, 0x0) < 0x2) {
                                allPassed = false;
                            }
                            if (getFlag(column, 0x0) != 0x2) {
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
                } else if (difficulty == 0x1) {
                    // The bounds check keeps bcIndex inside the current script row.
                    if (bcIndex < levelScripts[boIndex].length) {
                        advanceLevel(levelScripts[boIndex][bcIndex]);
                    }
                }
            } else {
                if (atIndex == 9) {
                    if (difficulty == 0x0) {
                        // Unconfirmed rounds at difficulty 0 use the second-last script row, and
                        // bcIndex 0 to 2 picks cells 50 to 52.
                        advanceLevel(levelScripts[levelScripts.length - 0x2][bcIndex]);
                        switch (bcIndex) {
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
                    if (difficulty == 0x2) {
                        markCellDone(50);
                    }
                    if (perfectRound) {
                        markCellDone(54);
                        markCellDone(53);
                    }
                } else if (atIndex == 10) {
                    if (difficulty == 0x2) {
                        if (nodeCount == 0x1) {
                            markCellDone(51);
                        }
                        if (nodeCount == 0x2) {
                            markCellDone(52);
                        }
                    }
                    if (perfectRound) {
                        if (nodeCount < 0x3) {
                            markCellDone(53);
                        }
                    }
                }
            }
        }
        // The summary waits until no kind-1 bubble remains, the slot sequence is idle, and nothing
        // is pending.
        if (!hasBubbleFor(menuItems[12], 0x1)) {
            if (!busy) {
                if (!checkPending()) {
                    if (!hasAnyPending()) {
                        showSubmenu();
                        cellBlocked[1] = false;
                        // Timer 1 is the 3000 started by updateBattle, so the summary opens either
                        // when it runs out or on a click on element 47.
                        if (isTimerExpired(1) || handleClick()) {
                            hideSubmenu();
                            int total = readInt(218);
                            int incomeMult = 0;
                            flagB = false;
                            flagB = atIndex == 9;
                            // At difficulty 2, activeGrid's chips are added to the total and to
                            // the score, and then set to 0. flagB then records whether that payout
                            // was above bFIndex.
                            if (difficulty == 0x2) {
                                total += (incomeMult = activeGrid.chips);
                                bcIndex = flagB ? 0 : nodeCount;
                                addScore(activeGrid.chips, true);
                                activeGrid.setChips(0);
                                flagB = incomeMult > bFIndex;
                            } else if (bcIndex != -1 && bcIndex < ajTable.length) {
                                if (ajTable[bcIndex] != -1) {
                                    incomeMult = ajTable[bcIndex];
                                }
                            }
                            ScreenBase.setItemText(84, 4, formatNumber(bRIndex, false));
                            ScreenBase.setItemText(84, 12, formatCompact(total));
                            ScreenBase.setItemText(84, 11, formatCompact(cooldownTicks));
                            ScreenBase.setItemText(84, 8, formatCompact(incomeMult));
                            // Text id 1091 + bcIndex names the column. An index of -1 shows "-".
                            ScreenBase.setItemText(84, 6, bcIndex != -1 ? Engine.getText(1091 + bcIndex) : "-");
                            ScreenBase.setItemTextId(84, 2, flagB ? 1066 : 1067);
                            refreshStats();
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
        lastPendingCount = baseScore = 0;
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
            unlockUpTo(visits + amount, tierTableC);
        }
        // Marks cell 14 only when the running total lands exactly on byIndex - 1.
        if ((bonusAccum += amount) == (byIndex - 1)) {
            markCellDone(14);
        }
    }

    /**
     * Pays each pot from index bestMoves down to 0 to the best non-folded player eligible for it,
     * announces the hand once per player and updates the outcome stats. It then starts timer 1 for
     * updateTurn.
     */
    private static void updateBattle() {
        Player player;
        autoMoveDone = false;
        roundStarted = false;
        // The best hand is revealed only when more than one unit is active, and only for the first
        // pot that pays out, because revealWinner is cleared after it.
        boolean revealWinner = countActiveUnits(false) > 1;
        boolean singleActive = hasSingleActiveUnit();
        int maxValue = 0;
        int maxIndex = -1;
        int winningChips = 0;
        // Reused for every pot. Its count, number, starts again from 0 each time.
        byte[] winners = new byte[nodeCount];
        // split each pot, from the last side pot down to the main pot
        while (bestMoves >= 0) {
            int number = 0;
            int rank = 0;
            int contenders = 0;
            // A player can contend for a pot only if not folded and with a position of at least
            // the pot index. rank is the best value among the contenders.
            for (int index = 0; index < nodeCount; index++) {
                if (!nodes[index].isFolded()) {
                    if (nodes[index].getPosition() >= bestMoves) {
                        ++contenders;
                        rank = Engine.max(rank, nodes[index].getValue());
                    }
                }
            }
            for (int index = 0; index < nodeCount; index++) {
                if (!nodes[index].isFolded()) {
                    if (!singleActive) {
                        nodes[index].markShownCards();
                    }
                    if (nodes[index].getValue() == rank) {
                        if (nodes[index].getPosition() >= bestMoves) {
                            winners[number++] = (byte) index;
                        }
                    }
                    // maxIndex follows the best value over all non-folded players, whether or not
                    // they are eligible. Because the comparison is <=, the last of several equal
                    // values wins.
                    if (maxValue <= nodes[index].getValue()) {
                        maxValue = nodes[index].getValue();
                        maxIndex = index;
                    }
                }
            }
            if (number != 0) {
                // The pot is split by integer division: 100 among 3 winners pays 33 each, and the
                // leftover 1 is not given to anyone in this loop.
                int decayValue = aiTable[bestMoves] / number;
                for (int index = 0; index < number; index++) {
                    Player updatedPlayer;
                    (updatedPlayer = nodes[winners[index]]).addChips(decayValue);
                    // A win is announced only when the winners beat some other contender, or for
                    // the main pot at index 0. sittingOut is set so that a player winning several
                    // pots is announced only once in this call.
                    if ((contenders > 1 && number < contenders) || bestMoves == 0) {
                        if (!updatedPlayer.isAllIn() && updatedPlayer.isLocal()) {
                            adjustStat(4, 1);
                        }
                        if (!(player = updatedPlayer).sittingOut) {
                            player.sittingOut = true;
                            int labelId = -1;
                            int levelId = -1;
                            boolean remaining = true;
                            // If every other player has folded, label 1058 is used and no level id
                            // is set.
                            for (int iteration = 0; iteration < nodeCount; iteration++) {
                                if (nodes[iteration] == player) {
                                    continue;
                                }
                                if (!nodes[iteration].isFolded()) {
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
                                if (!(levelId == -1 || (difficulty == 0x4))) {
                                    markCellDone(levelId);
                                    markDirty(false, true);
                                }
                            }
                            if (labelId != -1) {
                                showPlayerMessage(player, Engine.getText(labelId));
                            }
                            // The chip bubble starts and ends at the winner's seat position from
                            // cellIndices.
                            int seatId = player.seatNumber;
                            int x = cellIndices[seatId << 1];
                            int y = cellIndices[(seatId << 1) + 1];
                            Pile chipIcon = menuItems[12];
                            int delay = selectedIndex;
                            addBubble(x, y, x, y, chipIcon, 1, -1, 1, null, delay, false, delay);
                        }
                    }
                    // Only the local player's shares are added to winningChips, and each share
                    // goes to unlockUpTo while tiles are shown.
                    if (updatedPlayer.isLocal()) {
                        winningChips += decayValue;
                        if (pendingSlotCount > 0) {
                            unlockUpTo(decayValue, tierTableB);
                        }
                    }
                }
                if (revealWinner) {
                    player = nodes[maxIndex];
                    highlightHand(player);
                    // Any card whose rank is not found in bestCards gets its high bit set, both
                    // the winner's hole cards and the first extraLength entries of dataA.
                    for (int index = 0; index < player.getHoleCards().length; index++) {
                        if (!containsRank(player.getHoleCards()[index], bestCards, bestCards.length)) {
                            player.getHoleCards()[index] = setHighBit(player.getHoleCards()[index]);
                        }
                    }
                    for (int index = 0; index < extraLength; index++) {
                        if (!containsRank(dataA[index], bestCards, bestCards.length)) {
                            dataA[index] = setHighBit(dataA[index]);
                        }
                    }
                }
                flagB = activeGrid.isAllIn();
                revealWinner = false;
            }
            // Moves to the next pot even when no eligible player was found.
            bestMoves--;
        }
        if (activeGrid.isAllIn()) {
            adjustStat(1, winningChips);
        }
        soundVolume = 0;
        resetPending();
        if (nodes[0].isLocal()) {
            allAlive = false;
            aliveCount = 0;
            rivalryFlag = false;
            startCount = nodeCount;
            // aliveCount counts the folded opponents from index 1, so it excludes nodes[0].
            for (int index = 1; index < nodeCount; index++) {
                if (nodes[index].isFolded()) {
                    aliveCount++;
                }
                if (!nodes[index].isFolded()) {
                    // rivalryFlag is set by an opponent still in whose two hole cards both have
                    // low nibble 0xC and whose value is below activeGrid's.
                    if (getLowNibble(nodes[index].holeCards[0]) == 0xC) {
                        if (getLowNibble(nodes[index].holeCards[1]) == 0xC) {
                            if (nodes[index].getValue() < activeGrid.getValue()) {
                                rivalryFlag = true;
                            }
                        }
                    }
                }
            }
            // True when activeGrid.isAllIn() and every opponent counted at the start has folded.
            allAlive = (activeGrid.isAllIn() && aliveCount >= (startCount - 1));
            // Only on the fourth settlement at difficulty 2. perfectRound becomes true only if
            // activeGrid has fewer chips than every opponent.
            if (difficulty == 0x2) {
                tickCounter++;
                if (tickCounter == 0x4) {
                    if (startCount > 0x1) {
                        boolean ahead = true;
                        for (int index = 0x1; index < nodeCount; index++) {
                            if ((activeGrid.getChips() >= nodes[index].getChips())) {
                                ahead = false;
                            }
                        }
                        perfectRound = ahead;
                    }
                }
            }
            if (!activeGrid.isFolded()) {
                if ((activeGrid.getValue() >= 0) && activeGrid.getValue() < 100000000) {
                    if (expertMode) {
                        switch (aliveCount) {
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
            if (getLowNibble(activeGrid.holeCards[0]) == 0xC && getLowNibble(activeGrid.holeCards[1]) == 0xC) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getLowNibble(activeGrid.holeCards[0]) == 0xB && getLowNibble(activeGrid.holeCards[1]) == 0xB) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getLowNibble(activeGrid.holeCards[0]) == 0xC && getLowNibble(activeGrid.holeCards[1]) == 0xB) {
                setSaveSlot(getFlagByte() + 1);
            } else if (getLowNibble(activeGrid.holeCards[0]) == 0xB && getLowNibble(activeGrid.holeCards[1]) == 0xC) {
                setSaveSlot(getFlagByte() + 1);
            } else {
                setSaveSlot(0x0);
            }
            if (getFlagByte() == 0x2) {
                markCellDone(43);
            }
            // Cell 58 needs low nibbles 0x5 and 0x0 in either order, with at least one folded
            // opponent and activeGrid still in.
            if (expertMode) {
                if (aliveCount > 0) {
                    if (!activeGrid.isFolded()) {
                        if (getLowNibble(activeGrid.holeCards[0]) == 0x5 && getLowNibble(activeGrid.holeCards[1]) == 0x0) {
                            markCellDone(58);
                        } else if (getLowNibble(activeGrid.holeCards[0]) == 0x0 && getLowNibble(activeGrid.holeCards[1]) == 0x5) {
                            markCellDone(58);
                        }
                    }
                }
            }
            if (activeGrid.isAllIn()) {
                int value;
                // The counter at 127 follows the same pattern as the one at 129: it is checked
                // against 1000 before the 1 is added.
                if ((value = readUnsignedShort(127)) <= 1000) {
                    putShort(127, value + 1);
                    unlockUpTo(value + 1, tierTableD);
                }
                if (extraLength == 0x3)
                    markCellDone(26);
                if (extraLength == 0x4)
                    markCellDone(28);
                if (extraLength == 0x5)
                    markCellDone(25);
                if (extraLength == 0x0)
                    markCellDone(27);
                if (getLowNibble(activeGrid.holeCards[0]) == 0x5 && getLowNibble(activeGrid.holeCards[1]) == 0x0) {
                    markCellDone(10);
                } else if (getLowNibble(activeGrid.holeCards[0]) == 0x0 && getLowNibble(activeGrid.holeCards[1]) == 0x5) {
                    markCellDone(10);
                }
                // winStreak counts consecutive settlements in this branch. The else branch resets
                // it to 0.
                winStreak++;
                unlockUpTo(winStreak, tierTableE);
                if (allAlive) {
                    if (nodes[0].finished)
                        markCellDone(31);
                    if (expertMode)
                        markCellDone(24);
                    if (extraLength > 0x3)
                        markCellDone(59);
                }
                if (rivalryFlag)
                    markCellDone(32);
                if (activeGrid.getValue() >= 0x0)
                    if (activeGrid.getValue() < 100000000)
                        if (!allAlive && startCount == 0x2)
                            markCellDone(30);
                // Cell 29 is marked when drawPending is clear, and the flag is always cleared
                // afterward for the next round.
                if (!drawPending) {
                    markCellDone(29);
                }
                drawPending = false;
                if (difficulty == 0x2) {
                    unlockUpTo(getRecordLevel() + activeGrid.getChips(), tierTableA);
                }
            } else {
                // When nodes[0] did not fold, level 0xA is applied. When it folded, a fade is
                // scheduled instead.
                if (!nodes[0].isFolded()) {
                    advanceLevel(0xA);
                    if (getLowNibble(activeGrid.holeCards[0]) == 0xC) {
                        if (getLowNibble(activeGrid.holeCards[1]) == 0xC) {
                            markCellDone(42);
                        }
                    }
                } else {
                    scheduleFade((int) 2, (long) 250, (int) 1, selectedIndex, true);
                }
                winStreak = 0;
            }
        }
        // awardBonus reads removedCount after removeFinishedUnits has run.
        removeFinishedUnits();
        hideSubmenu();
        if (nodes[0].isLocal()) {
            if (nodes[0].isAllIn()) {
                advanceLevel(0x1E);
                awardBonus(removedCount);
            }
        }
        // Timer 1 at 3000 is what updateTurn waits for before opening the summary.
        setTimer((int) 1, (long) 3000, selectedIndex);
        pauseBubbleTimer();
        // When the countdown reaches 0, bzIndex rises to the first colorData entry above it. With
        // bzIndex 200 and colorData {100,400,800} it becomes 400, and the score line is shown
        // again.
        if (--bBIndex <= 0 && bAIndex != -1) {
            bBIndex = akTable[bAIndex];
            for (int index = 0; index < colorData.length; index++) {
                if (bzIndex < colorData[index]) {
                    bzIndex = colorData[index];
                    showScoreLine();
                    break;
                }
            }
        }
        updateUnitLinks();
        // If a transition starts, auIndex and the repaint request are left unchanged.
        if (tryStartTransition()) {
            return;
        }
        auIndex = 8;
        ScreenBase.requestRepaint();
    }

}
