/*
 * Holds the table state and screen logic for a turn-based chip-and-bet card game in static fields.
 * The live players sit in nodes, kept in seat order, and removed players move to deadUnits. Button
 * presses go through handleSpecialStep, which either commits a Player action or opens a raise
 * slider. Pointer input on the slider is read by updateSlider, and updateSliderLayout snaps the
 * value and moves the UI slots to match. After each turn, resolveTurn moves bets into potTotals,
 * and tryStartTransition decides whether the round ends and which screen follows. Card values are
 * packed bytes: the low nibble and bits 4–5 pick a sprite frame, and bit 7 adds an overlay.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ScreenBase {
    /**
     * Set to true together with a zeroed frameCounter whenever tryStartTransition picks an end
     * screen.
     */
    private static boolean infoShown = false;
    private static int frameCounter = 0;
    public static int selectedIndex = -1;
    private static int focusIndex = -1;
    private static int currentScreen = -1;
    private static int[] valueCache;
    private static int livesLeft;
    private static int hoverIndex = 0;
    private static int animFrame2;
    private static int comboCount;
    private static int cursorY;
    private static int auxCounter;
    private static int counterA;
    private static int counterB;
    private static int[] clipHs;
    private static String statusText;
    private static boolean soundOn;
    private static int menuOffset;
    public static Pile[] spriteSheets;
    private static int transitionTarget;
    private static int idleTicks;
    private static int[] pathLength;
    private static int animBase;
    private static String[] hints2;
    private static byte[][] digitGlyphs;
    private static int[][] costTable;
    private static short[][] animFrames;
    private static boolean[] cardFaceUp;
    /**
     * Live players; only the first nodeCount entries are used, and insertPlayer keeps them in
     * ascending seatNumber order.
     */
    public static Player[] nodes;
    /**
     * Players removed by removeFinishedUnits, filled up to deadCount; findUnitByKind still finds
     * them by seat.
     */
    private static Player[] deadUnits;
    public static Player activeGrid;
    public static int nodeCount;
    private static int deadCount;
    private static String[] blockedNames;
    private static int deadNameCount;
    private static int levelSetting;
    private static Player currentColumn;
    private static Player leadPlayer;
    private static Player gridRef;
    public static Player cursorTarget;
    public static int budget;
    private static int baseUnit;
    private static int modeSetting;
    public static int difficulty;
    private static int placeIndex;
    /**
     * Per-slot chip totals, indexed by bestMoves, which resolveTurn advances when a finished
     * player caps a slot.
     */
    private static int[] potTotals;
    private static int baseScore;
    private static int bestMoves;
    private static int startTotal;
    private static int roundsLeft;
    private static int scaleFactor;
    private static int[] rewardTable;
    private static int[] totalHistory;
    static boolean autoMoveDone;
    private static int missCount;
    private static int retreatCount;
    /**
     * Slider track start in pixels: the element's left edge plus half the knob frame width.
     */
    private static int panelX;
    /**
     * Slider track length in pixels: the element width minus one knob width, so the knob never
     * crosses the element edges.
     */
    private static int panelY;
    /**
     * Lowest slider value.
     */
    private static int fromX2;
    /**
     * Highest slider value; a value equal to it is never snapped to the step.
     */
    private static int offsetY;
    /**
     * Snap step for the slider value; 1 means no snapping.
     */
    private static int dirKind;
    /**
     * Current slider value.
     */
    private static int anchor;
    /**
     * Knob position in pixels, derived from anchor, or from the pointer while dragging.
     */
    private static int clearCount;
    private static int boxX;
    private static int boxY;
    /**
     * Knob position at the last release; updateSlider compares it with clearCount to learn which
     * way the knob moved.
     */
    private static int lastSliderPos;
    /**
     * When true the slider follows pointerY instead of pointerX.
     */
    private static boolean animating2;
    private static boolean sliderPressed;
    private static boolean sliderReleased;
    private static int removedCount;
    private static int bonusValue;
    private static Player dealer;
    private static byte[] inputBuffer;
    private static int deckSize;
    private static byte[] configBytes;
    private static byte[] audioData;
    private static byte[] dataC;
    private static byte[] pairRanks;
    private static int styleSetting;
    private static boolean clickPending2;
    private static int fromX;
    private static int fromY;
    
    /**
     * Moves each link one step on from the previous one through selectNode(..., 0): leadPlayer
     * first, then gridRef, then cursorTarget. With exactly two nodes, gridRef is the new
     * leadPlayer rather than one step further.
     */
    private static void updateUnitLinks() {
        Player player = selectNode(leadPlayer, 0);
        gridRef = nodeCount == 2 ? player : selectNode(player, 0);
        leadPlayer = player;
        cursorTarget = selectNode(gridRef, 0);
    }
    
    /**
     * Returns true once the round is over and transitionTarget holds the next screen; false means
     * play goes on. placeIndex is the finishing place used to index rewardTable.
     */
    private static boolean tryStartTransition() {
        switch (difficulty) {
            case 0:
                // A lone surviving node that is local finishes first and gets reward 0.
                if (nodeCount == 1 && nodes[0].isLocal) {
                    placeIndex = 0;
                    addScore(rewardTable[placeIndex], true);
                    transitionTarget = 9;
                    infoShown = true;
                    frameCounter = 0;
                    return true;
                }
                if (!nodes[0].isLocal) {
                    if (levelSetting > 2) {
                        // placeIndex is nodeCount here, and the reward is paid only when that
                        // index lies inside rewardTable.
                        placeIndex = nodeCount;
                        if (nodeCount < rewardTable.length) {
                            addScore(rewardTable[placeIndex], true);
                        }
                        transitionTarget = nodeCount <= 2 ? 9 : 10;
                        infoShown = true;
                        frameCounter = 0;
                        return true;
                    }
                    transitionTarget = 10;
                    infoShown = true;
                    frameCounter = 0;
                    return true;
                }
                break;
            case 1:
                // The condition reduces to "first node is local and more than one node remains",
                // so the round continues only in that case.
                if (nodes[0].isLocal && (nodeCount != 1 || !nodes[0].isLocal)) {
                    break;
                }
                // One place is taken off when the first node is local. Example: 4 nodes with a
                // non-local first gives place 4; 1 local node gives place 0.
                placeIndex = nodeCount - (nodes[0].isLocal ? 1 : 0);
                // The reward is paid only on the last round (roundsLeft == 1).
                if (nodeCount < rewardTable.length && roundsLeft == 1) {
                    addScore(rewardTable[placeIndex], true);
                    if (placeIndex < 3) {
                        transitionTarget = 9;
                        infoShown = true;
                        frameCounter = 0;
                        return true;
                    }
                    transitionTarget = 10;
                    infoShown = true;
                    frameCounter = 0;
                    return true;
                }
                transitionTarget = 10;
                infoShown = true;
                frameCounter = 0;
                return true;
            case 2:
                if (!nodes[0].isLocal) {
                    // A loss in this mode only counts a retreat and changes screen, without
                    // setting infoShown.
                    retreatCount++;
                    transitionTarget = 10;
                    return true;
                }
                if (nodeCount == 1) {
                    missCount++;
                    placeIndex = 0;
                    transitionTarget = 9;
                    infoShown = true;
                    frameCounter = 0;
                    return true;
                }
                break;
            case 3:
                if (nodeCount == 1) {
                    placeIndex = 0;
                    transitionTarget = 9;
                    addScore(rewardTable[placeIndex], true);
                    infoShown = true;
                    frameCounter = 0;
                    return true;
                }
                if (!isGridUsable(activeGrid)) {
                    // When enough value remains, a 5000 ms timer starts and screen 13 follows,
                    // before any place is given.
                    if (readInt(218) * scaleFactor >= baseUnit << 1) {
                        setTimer(1, 5000L, selectedIndex);
                        transitionTarget = 13;
                        return true;
                    }
                    // placeIndex is set inside the condition, so it holds nodeCount - 1 even when
                    // the reward is skipped.
                    if ((placeIndex = nodeCount - 1) < rewardTable.length) {
                        addScore(rewardTable[placeIndex], true);
                        transitionTarget = 9;
                        syncAt();
                        infoShown = true;
                        frameCounter = 0;
                        return true;
                    }
                    transitionTarget = 10;
                    syncAt();
                    infoShown = true;
                    frameCounter = 0;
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
            if (!isFlagSet(4) && !autoMoveDone) {
                showSubmenu();
            } else {
                hideSubmenu();
            }
            return;
        }
        hideSubmenu();

        enableSlots(11, 0, 7, true);
        // Slot 2 is usable only while the subject has time left.
        enableSlot(11, 2, subject.hasTimeLeft());
        updateButtonTexts(11, 6, budget == 0 ? 1031 : 1027);
        updateButtonTexts(11, 4, 1024);
        // Slot 1 and its label appear when the subject is called or can cover a call. The label is
        // either a fixed string or the shortfall budget - bet, with the number formatted under a
        // 10000 limit.
        boolean badge = subject.isCalled() || subject.canCoverCall();
        enableSlot(11, 1, badge);
        if (badge) {
            String text = subject.isCalled() ? MathUtil.getString(1026) : formatWithId(1030, formatNumberLimited(budget - subject.bet, true, 10000));
            setSlotText(11, 5, text);
        }
        initItemState(11, 4);
    }
    
    /**
     * Handles a pending click on item fromX, slot fromY. Returns true only when a player action
     * was committed; opening, stepping or cancelling the slider returns false.
     */
    private static boolean handleSpecialStep() {
        if (!clickPending2) {
            return false;
        }
        if (fromX == 11) {
            switch (fromY) {
                case 0:
                    currentColumn.fold();
                    break;
                case 1:
                    currentColumn.call();
                    break;
                // Opens the raise slider on item 14, element 7.
                case 2:
                    queueEffect(1);
                    resetItem(11);
                    initItemState(14, 2);
                    // The track is inset by half a knob width on each side. Example: elemX 20,
                    // width 100, halfWidth 8 gives panelX 28 and panelY 84.
                    int halfWidth = spriteSheets[6].getFrameWidth(10) / 2;
                    boxX = 14;
                    boxY = 7;
                    loadElement(boxX, boxY);
                    int baseX = elemX;
                    panelY = elemWidth - (halfWidth << 1);
                    lastSliderPos = panelX = baseX + halfWidth;
                    // The range runs from min(targetBet, maxRaise) to maxRaise. The start value is
                    // that minimum, and the step is two base units.
                    fromX2 = MathUtil.min(currentColumn.targetBet, currentColumn.maxRaise);
                    offsetY = currentColumn.maxRaise;
                    anchor = fromX2;
                    dirKind = baseUnit << 1;
                    animating2 = false;
                    updateSliderLayout();
                    return false;
                case 3:
                    currentColumn.commitAllIn();
                    break;
                default:
                    break;
            }
            return true;
        }
        if (fromX == 14) {
            switch (fromY) {
                case 2:
                    queueEffect(6);
                    dirKind = 1;
                    // Fine step down by a tenth of two base units, at least 1 (baseUnit 50 gives
                    // 10). dirKind is set to 1 first so updateSliderLayout does not snap the value
                    // back to the coarse step.
                    anchor -= MathUtil.max(1, (baseUnit << 1) / 10);
                    updateSliderLayout();
                    return false;
                case 3:
                    queueEffect(9);
                    dirKind = 1;
                    anchor += MathUtil.max(1, (baseUnit << 1) / 10);
                    updateSliderLayout();
                    return false;
                case 5:
                    resetItem(14);
                    Player column = currentColumn;
                    // Writes the chosen value into targetBet before commitBet, so the commit uses
                    // the slider value.
                    int dragPos = anchor;
                    Player player = column;
                    column.targetBet = dragPos;
                    player.commitBet();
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
        if (anchor != offsetY) {
            // Integer division rounds toward zero. Example: step 100 turns 250 into 200, then the
            // clamp keeps it within fromX2..offsetY.
            anchor = anchor / dirKind * dirKind;
            anchor = MathUtil.clamp(fromX2, offsetY, anchor);
        }
        if (offsetY == fromX2) {
            clearCount = panelX;
        } else {
            // The product is done in long so that large ranges cannot overflow int. Example:
            // panelX 28, panelY 84, range 100..500 and value 300 give 28 + 84*200/400 = 70. The
            // branch above avoids dividing by zero when the range is empty.
            clearCount = (int) (panelX + (long) panelY * (anchor - fromX2) / (offsetY - fromX2));
        }
        switch (boxX) {
            case 14:
                setSlotX(boxX, 4, clearCount);
                setSlotX(boxX, 8, clearCount);
                setSlotX(boxX, 9, clearCount);
                // The label shows the value until it reaches the grid's bet plus chips; then it
                // shows fixed text 1028.
                if (anchor < activeGrid.bet + activeGrid.chips) {
                    setSlotText(boxX, 9, formatCompact(anchor));
                    return;
                }
                updateButtonTexts(boxX, 9, 1028);
                return;
            case 15:
                setSlotX(boxX, 21, clearCount);
                setSlotX(boxX, 23, clearCount);
                setSlotX(boxX, 24, clearCount);
                
                // The label reads "value/limit", both multiplied by scaleFactor.
                StringBuffer combined = new StringBuffer();
                combined.append(formatNumber(anchor * scaleFactor, true));
                combined.append("/");
                combined.append(formatNumber(idleTicks * scaleFactor, true));
                setSlotText(boxX, 24, combined.toString());
                setSlotText(boxX, 17, formatNumber(anchor * scaleFactor + activeGrid.chips, true));
                setSlotText(boxX, 16, formatNumber(readInt(218) - anchor, true));
                // Element 18 is widened to end at the knob, so it works as a fill bar.
                loadElement(boxX, 18);
                elemWidth = clearCount - elemX;
                storeElement(boxX, 18);
                return;
            case 18:
                setSlotX(18, 10, clearCount);
                return;
            case 25:
                // boxY picks which setting the slider edits; the value is stored straight into
                // that setting and offsets the label string ids.
                switch (boxY) {
                    case 29:
                        levelSetting = anchor;
                        setSlotX(25, 11, clearCount);
                        updateButtonTexts(25, 26, 2111 + levelSetting);
                        updateButtonTexts(25, 33, 75 + anchor);
                        break;
                    case 30:
                        styleSetting = anchor;
                        setSlotX(25, 12, clearCount);
                        updateButtonTexts(25, 27, 2096 + styleSetting);
                        updateButtonTexts(25, 33, 78 + anchor);
                        return;
                    case 31:
                        modeSetting = anchor;
                        setSlotX(25, 13, clearCount);
                        updateButtonTexts(25, 25, 2093 + modeSetting);
                        updateButtonTexts(25, 33, 81 + anchor);
                        return;
                    default:
                        return;
                }
                return;
            case 42:
                setSlotX(boxX, 17, clearCount);
                return;
            case 48:
                setSlotX(48, 2, clearCount);
                return;
            case 68:
                setSlotPos(boxX, 8, clearCount);
                return;
            case 70:
                setSlotPos(70, 7, clearCount);
                return;
            case 74:
                setSlotPos(boxX, 18, clearCount);
                return;
            case 78:
                setSlotPos(78, 15, clearCount);
                // The second slot moves by -anchor, opposite to the value.
                setSlotPos(78, 17, -anchor);
                return;
            case 82:
                setSlotPos(boxX, 17, clearCount);
                return;
            case 86:
                setSlotPos(boxX, 11, clearCount);
                setSlotPos(boxX, 13, -anchor);
                return;
            case 88:
                setSlotPos(boxX, 10, clearCount);
                return;
            case 91:
                setSlotPos(91, 8, clearCount);
                setSlotPos(91, 10, -anchor);
                return;
            default:
                return;
        }
    }
    
    /**
     * Reads pointer input on slider element (boxX, boxY) and plays feedback on release. Returns
     * true only when a drag changed anchor.
     */
    private static boolean updateSlider() {
        if (boxY != -1 && hasElement(boxX, boxY)) {
            loadElement(boxX, boxY);
            // Runs on a release inside the element, or once a pressed pointer leaves it.
            if (MathUtil.isPointerIn(elemX, elemY, elemWidth, elemHeight) && MathUtil.pointerReleased() || sliderPressed && !MathUtil.isPointerIn(elemX, elemY, elemWidth, elemHeight)) {
                switch (boxX) {
                    case 14:
                        // On item 14, the effect depends on whether the knob ended right or left
                        // of where it was at the previous release.
                        if (lastSliderPos < clearCount) {
                            queueEffect(9);
                            sliderPressed = false;
                            break;
                        }
                        if (lastSliderPos > clearCount) {
                            queueEffect(6);
                            sliderPressed = false;
                            break;
                        }
                        if (lastSliderPos == clearCount && sliderPressed) {
                            queueEffect(9);
                            sliderPressed = false;
                        }
                        break;
                    default:
                        if (sliderPressed) {
                            queueEffect(9);
                            sliderPressed = false;
                            break;
                        }
                        if (sliderReleased && lastSliderPos != clearCount) {
                            queueEffect(9);
                            sliderReleased = false;
                        }
                        break;
                }
                // The release state is recorded so the next release compares against this knob
                // position.
                sliderReleased = true;
                lastSliderPos = clearCount;
            }
            if (MathUtil.isPointerIn(elemX, elemY, elemWidth, elemHeight) && MathUtil.pointerPressed()) {
                sliderPressed = true;
            }
            if (MathUtil.pointerDragged() && MathUtil.isPointerIn(elemX, elemY, elemWidth, elemHeight)) {
                int oldDragX = anchor;
                // Map the pointer position onto the value range, rounded to the nearest value
                clearCount = MathUtil.clamp(panelX, panelX + panelY, animating2 ? MathUtil.pointerY : MathUtil.pointerX);
                // Adding panelY/2 rounds to the nearest value. Example: panelX 28, panelY 84,
                // range 100..500, pointer 49 gives (21*400+42)/84 = 100, so anchor is 200.
                anchor = (int) (((long) (clearCount - panelX) * (offsetY - fromX2) + panelY / 2) / panelY);
                anchor += fromX2;
                if (boxX == 14) {
                    // A drag restores the coarse step that the fine +/- buttons set to 1.
                    dirKind = baseUnit << 1;
                }
                updateSliderLayout();
                return oldDragX != anchor;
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
        for (int i = 0; i < nodeCount; ++i) {
            if (nodes[i].folded) {
                continue;
            }
            if (skipFinished) {
                if (!nodes[i].finished) {
                    ++count;
                }
                continue;
            }
            ++count;
        }
        return count;
    }
    
    /**
     * Moves every player with no chips left into deadUnits and blockedNames; the local player is
     * kept in difficulty 3. After each removal the scan restarts from index 0, because the array
     * has shifted. Shifting keeps seat order, dealer ends up as the last player removed, and
     * removedCount gives how many were removed.
     */
    private static void removeFinishedUnits() {
        removedCount = 0;
        do {
            boolean found = false;
            int i = 0;
            while (i < nodeCount) {
                if (nodes[i].chips <= 0) {
                    if (nodes[i].isLocal && difficulty == 3) {
                        ++i;
                        continue;
                    }
                    int index = i;
                    dealer = nodes[index];
                    deadUnits[deadCount++] = dealer;
                    blockedNames[deadNameCount++] = dealer.getName();
                    nodes[index] = null;
                    while (index < nodeCount - 1) {
                        nodes[index] = nodes[index + 1];
                        nodes[index + 1] = null;
                        ++index;
                    }
                    --nodeCount;
                    updateButtons();
                    ++removedCount;
                    found = true;
                }
                if (found) break;
                ++i;
            }
            if (!found) break;
        } while (true);
    }
    
    /**
     * Adds up to bonusValue new players, each in the lowest free seat, and stops when 9 seats are
     * filled. roundsLeft drops once per call.
     */
    private static void spawnUnits() {
        MathUtil.resetRandom();
        int spawn = 0;
        while (spawn < bonusValue) {
            int seat;
            if (nodeCount == 9) {
                seat = -1;
            } else {
                seat = 0;
                // A single pass finds the lowest gap only because nodes is sorted by seat.
                // Example: seats 0,1,3 move seat to 1, then 2, and 3 does not match, so seat 2 is
                // used.
                for (int j = 0; j < nodeCount; ++j) {
                    if (nodes[j].seatNumber != seat) continue;
                    ++seat;
                }
            }
            int seatNo = seat;
            if (seat == -1) break;
            Player player = new Player(seatNo, 0);
            // Random chips between 1000 and startTotal*9/bonusValue, rounded down to a multiple of
            // two base units. Example: baseUnit 50 and a roll of 2370 give 2300.
            player.setChips(MathUtil.random(1000, startTotal * 9 / bonusValue) / (baseUnit << 1) * (baseUnit << 1));
            player.resetHand();
            insertPlayer(player);
            ++spawn;
        }
        --roundsLeft;
        updateButtons();
    }
    
    /**
     * Appends the player, then bubbles it left until seat order holds again. The array must have
     * room for one more entry.
     */
    private static void insertPlayer(Player player) {
        nodes[nodeCount++] = player;
        for (int i = nodeCount - 1; i > 0 && nodes[i].seatNumber < nodes[i - 1].seatNumber; --i) {
            Player tmp = nodes[i - 1];
            nodes[i - 1] = nodes[i];
            nodes[i] = tmp;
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
            loadElement(9, slot + 14);
            if (elemVisible != present) {
                changed = true;
                elemVisible = present;
                storeElement(9, slot + 14);
            }
            enableSlot(9, slot + 3, present);
        }
        if (changed && (selectedIndex == 34 || selectedIndex == 35 || selectedIndex == 22)) {
            refreshLayout();
        }
    }
    
    /**
     * Matches by reference and returns -1 when the player is not live.
     */
    private static int findPlayerIndex(Player player) {
        for (int i = 0; i < nodeCount; ++i) {
            if (player != nodes[i]) continue;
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
        if (nodes == null) {
            return null;
        }
        int j = 0;
        while (true) {
            if (j >= nodeCount) {
                activeIndex = -1;
                break;
            }
            if (kind == nodes[j].seatNumber) {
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
                if (k >= deadCount) {
                    deadIndex = -1;
                    break;
                }
                if (kind == deadUnits[k].seatNumber) {
                    deadIndex = k;
                    break;
                }
                ++k;
            }
            int deadSlot = deadIndex;
            if (deadIndex == -1) {
                return null;
            }
            return deadUnits[deadSlot];
        }
        return nodes[activeSlot];
    }
    
    /**
     * True when exactly one player has not folded.
     */
    private static boolean hasSingleActiveUnit() {
        int inactive = 0;
        for (int i = 0; i < nodeCount; ++i) {
            if (!nodes[i].folded) continue;
            ++inactive;
        }
        if (nodeCount - inactive == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves bets into potTotals in the index order that sortedOrder returns for the bets, and adds
     * each bet as it stands at that moment to the player's winnings.
     */
    private static void resolveTurn() {
        if (!isFlagSet(4) && !autoMoveDone) {
            queueEffect(11);
        }
        int[] seats = new int[nodeCount];
        for (int i = 0; i < nodeCount; ++i) {
            seats[i] = nodes[i].bet;
        }
        int[] order = MathUtil.sortedOrder(seats);
        for (int i = 0; i < nodeCount; ++i) {
            int idx = order[i];
            int gain = nodes[idx].bet;
            Player player = nodes[idx];
            player.winnings += player.bet;
            if (gain == 0) continue;
            nodes[idx].position = bestMoves;
            // A finished player who still faces other active players caps a slot. Every player
            // gives up to that player's bet, the sum goes to the current slot, and a new slot
            // opens unless the capping player folded. Example: bets 100 (finished), 300, 300 put
            // 300 into the slot and leave 0, 200, 200.
            if (nodes[idx].finished && !hasSingleActiveUnit() && budget > 0) {
                int moved = 0;
                for (int j = 0; j < nodeCount; ++j) {
                    int cut = MathUtil.min(nodes[j].bet, gain);
                    Player other = nodes[j];
                    other.setBet(other.bet + -cut);
                    moved += cut;
                }
                budget -= gain;
                int[] totals = potTotals;
                int slot = bestMoves;
                totals[slot] = totals[slot] + moved;
                if (nodes[idx].folded) continue;
                bestMoves++;
                continue;
            }
            // Otherwise the whole bet goes to the current slot and the bet is cleared.
            int[] totals = potTotals;
            int slot = bestMoves;
            totals[slot] = totals[slot] + gain;
            nodes[idx].setBet(0);
        }
        resetPending();
        // All slot totals are added to baseScore, and the running total is stored by
        // getMaxCards().
        for (int i = 0; i < potTotals.length; ++i) {
            baseScore += potTotals[i];
        }
        totalHistory[getMaxCards()] = baseScore;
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
        // The back frame is shifted by animBase, and overlay 79 is always drawn on top.
        spriteSheets[2].drawFrame(graphics, 80 + animBase, x, y);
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
        // Takes bytes from the end of inputBuffer, so deckSize must be above 0 and shrinks by one
        // on each call.
        return inputBuffer[--deckSize];
    }
    

}
