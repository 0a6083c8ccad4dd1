/**
 * Runs several menu screens through step-numbered handlers: step 0 builds a screen's widgets, step
 * 2 reacts each frame to the pending command and the pointer, and step 3 draws extra sprites. The
 * handlers share static state. commandType, commandValue and commandPending carry the last button
 * press, and targetId, targetIndex, panelX, anchorWidth, minX, minY, dragX, dragState and
 * needsLayout configure the one slider that updateSliderLayout and stepScroll move. Progress is
 * read and written at fixed offsets: 218 holds the balance, 222 the total earned, 230 experience
 * and boardBytes[234] the level. Score and experience change only through addScore and
 * addExperience, which refresh the HUD and call markDirty. markCellDone records finished cells in
 * flag sets 157 and 207 and raises pending flags that checkPending, hasAnyPending and the popup
 * methods later show.
 */
public final class GameScreen extends ScreenBase {
    private static int frameTick;
    private static boolean hudRefreshed = false;
    private static int hudTimer = 0;
    private static boolean menuLocked = false;
    private static boolean firstRun = true;
    public static int selectedIndex = -1;
    private static int currentScreen = -1;
    private static boolean inputBlocked;
    private static byte[] rawData;
    private static int[] layoutValues;
    private static boolean touchMode;
    private static boolean keyMode;
    /**
     * Passed to startTransition when the setup screen accepts an entry.
     */
    private static byte[] transitionParams = {0, 0, 10, 75, 0, 5, 5, 5};
    private static byte[] transitionParamsAlt = {0, 0, 10, 75, 0, 5, 5, 5};
    private static int effectId;
    private static boolean waitingFlag = false;
    private static int pendingPopup;
    private static boolean popupVisible;
    private static int[] rowValues;
    private static int[] columnValues;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static String statusText;
    private static int lastMusic;
    private static int lastSound;
    private static boolean musicOn;
    private static int balanceBefore;
    public static SpriteSheet[] spriteSheets;
    private static int requiredAmount;
    private static String titleText;
    private static boolean dataLoaded;
    private static boolean dataSaved;
    private static boolean menuShown;
    private static boolean introShown;
    private static int scrollPos;
    private static int scrollOffset;
    private static int nextScreen;
    private static int[] scoreValues;
    private static String[] menuLabels;
    private static String[] helpLines;
    private static int pageIndex;
    private static int pageStep;
    private static boolean pauseRequested;
    private static int[] tableRows;
    private static int[] tableColumns;
    private static int[] costValues;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotWidth;
    private static int[] slotHeight;
    private static String[] nameList;
    private static byte[] stateBuffer;
    private static int selectedSlot;
    private static int subSelection;
    /**
     * Four rows per slot, addressed as (slot << 2) + i; element 0 of a row is the card number used
     * for text and frame lookups.
     */
    private static short[][] slotCards;
    /**
     * Ascending experience totals; entry level - 1 is the threshold of the current level and entry
     * level is the next.
     */
    private static int[] levelThresholds;
    private static boolean wrapAround;
    /**
     * Each entry is the stake index that follows; the last entry is the default stake chosen when
     * arriving from screen 5.
     */
    private static byte[] stakeSteps;
    /**
     * Thirty-two values used by handlePaint both as sprite frames of sheet 20 and as cell numbers
     * into the 16-bit grid at offset 174.
     */
    private static short[] cardScratch;
    private static short[] shapeOffsets;
    /**
     * Scroll range of the paint list, measured as the height of element 0 minus the height of
     * element 193.
     */
    private static int dragBase;
    /**
     * Current scroll of the paint list. The slider holds it negated, so an offset of 0 is slider
     * value 0 and the full range is -dragBase.
     */
    private static int dragOffset;
    private static int scoreBase;
    private static int chosenCard;
    /**
     * One pending flag per cell (88 cells), set by markCellDone and cleared together once
     * showPendingCell has shown one of them.
     */
    private static boolean[] cardFaceUp;
    /**
     * Gates the per-cell popup: pending cells are shown only while this is true, and showing one
     * clears it.
     */
    private static boolean allFaceUp;
    private static boolean bonusUnlocked;
    private static int bonusTimer;
    public static Player[] nodes;
    public static int nodeCount;
    private static String[] blockedNames;
    private static int blockedCount;
    private static int stakeIndex;
    private static int baseSize;
    private static int stakeOverride;
    public static int difficulty;
    private static int entryCost;
    private static int tableLimit;
    private static int[] payoutTable;
    public static int highlightIndex;
    public static int focusIndex;
    public static int popupIndex;
    private static boolean leveledUp;
    private static int sessionXp;
    /**
     * Pairs of (threshold, cell) sorted by threshold, walked by unlockThresholds.
     */
    private static int[] earningsAchievements;
    private static int[] levelAchievements;
    /**
     * Number of eight-cell groups that markCellDone checks for the group bonus and that the
     * dirtyCells methods scan.
     */
    private static int faceDownCount;
    /**
     * One flag per group whose bonus has been paid but whose popup has not been shown yet.
     */
    private static boolean[] dirtyCells;
    private static int suitIndex;
    private static boolean bonusPopupPending;
    /**
     * Pairs of (code, value); codes sit at even indices.
     */
    private static short[] codeTable;
    private static Player currentPlayer;
    /**
     * Entries equal to -1 are free; addExperience stores a reward in the first free one.
     */
    private static int[] rewardSlots;
    private static int winStreak;
    /**
     * Level at the start of the round, set by resetRound and compared in addExperience.
     */
    private static int startSlot;
    private static int tickCounter;
    private static boolean perfectRound;
    private static int bonusAccum;
    /**
     * Slider geometry shared by highlightCell, handlePaint and handleRound: panelX is where the
     * knob's travel starts and anchorWidth is the length of that travel.
     */
    private static int panelX;
    private static int anchorWidth;
    /**
     * Value range of the slider; minY can be negative when the slider mirrors a scroll offset.
     */
    private static int minX;
    private static int minY;
    private static int dragState;
    private static int dragX;
    private static int targetId;
    private static int targetIndex;
    private static boolean needsLayout;
    private static boolean notifyFlag;
    private static byte[] recordBuffer;
    private static byte[] saveBuffer;
    private static byte[] backupBuffer;
    private static byte[] loadBuffer;
    private static int speedIndex;
    private static boolean redrawNeeded;
    private static String[] messageQueue;
    private static boolean[] unlockFlags;
    private static byte[] settingsBytes;
    /**
     * Last UI command; handlers act on commandValue only when commandType names their element
     * group and commandPending is set.
     */
    private static boolean commandPending;
    private static int commandType;
    private static int commandValue;
    private static byte[] boardBytes;

    /**
     * Slot screen handler for element group 4. Step 0 prepares the screen, step 2 handles the slot
     * arrows and the four card buttons, and step 3 draws one marker per slot.
     */
    private static void handleTick(int step) {
        switch (step) {
            case 0:
                redrawNeeded = true;
                // A pending wrap message takes priority over the whole setup, which runs on a
                // later call instead.
                if (wrapAround) {
                    wrapAround = false;
                    showMessage(formatText(2539, Util.getString(19 + selectedSlot)), 29);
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
                        for (int i = 0; i < 4 && getFlag(i, 0) != 0; i++) {
                            last = i;
                        }
                        selectedSlot = last;
                    }
                    refreshSelection2();
                    return;
                }
                break;
            case 2:
                if (commandType == 4 && commandPending) {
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
                            // Buttons 8 to 11 map to subSelection 0 to 3, for example button 10
                            // gives 2. It is set before getCellValue runs, the same order
                            // updateToggles uses.
                            subSelection = commandValue - 8;
                            difficulty = getCellValue(0);
                            queueScreen(33, true, true, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3: {
                ScreenBase.selectElement(4, 18);
                // Four markers span from cursorX to the element's x with three equal gaps. For
                // example, cursorX 10 and elementX 100 give a step of 30 and markers at 10, 40, 70
                // and 100.
                int slotStep = (ScreenBase.elementX - ScreenBase.cursorX) / 3;
                for (int i = 0; i < 4; i++) {
                    // Frame 54 when the slot's flag 0 is zero and 55 otherwise; the selected slot
                    // always uses 56.
                    int frame = getFlag(i, 0) == 0 ? 54 : 55;
                    if (i == selectedSlot) {
                        frame = 56;
                    }
                    spriteSheets[8].drawFrame(Util.graphics, frame, ScreenBase.cursorX, ScreenBase.elementY);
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
        selectedSlot = (selectedSlot + delta + 4) % 4;
        refreshSelection2();
    }

    /**
     * Fills the slot screen with the four cards of the selected slot. For slot 2 these are rows 8
     * to 11 of slotCards.
     */
    private static void refreshSelection2() {
        for (int i = 0; i < 4; i++) {
            short card = slotCards[(selectedSlot << 2) + i][0];
            ScreenBase.setText(4, i + 12, Util.getString(card + 23));
            // Each card owns three consecutive frames starting at 18, and the next frame is used
            // when the card's flag is set. Card 2 gives frame 24, or 25 when flagged.
            int frame = 18 + card * 3;
            if (getFlag(selectedSlot, i) != 0) {
                frame++;
            }
            ScreenBase.setFrame(4, i + 8, frame);
            ScreenBase.setEnabled(4, i + 8, getFlag(selectedSlot, i) != 0);
        }
        ScreenBase.setText(4, 16, Util.getString(19 + selectedSlot));
        ScreenBase.setFrame(4, 1, selectedSlot);
        // Text 292 when the slot's first flag is clear, 291 when its fourth flag is set, and 290
        // otherwise.
        ScreenBase.setTextId(4, 21, getFlag(selectedSlot, 0) == 0 ? 292 : getFlag(selectedSlot, 3) != 0 ? 291 : 290);
        ScreenBase.commitLayout();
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
                    difficulty = 2;
                    stakeIndex = stakeSteps[stakeSteps.length - 1];
                    speedIndex = 0;
                    stakeOverride = 0;
                }
                // Each highlightCell call overwrites the shared slider target, so the last call,
                // cell 29 (the stake), is the one left active.
                highlightCell(31);
                highlightCell(30);
                highlightCell(29);
                updateToggles();
                redrawNeeded = true;
                return;
            case 1:
                selectedSlot = 0;
                subSelection = 0;
                break;
            case 2: {
                if (commandType == 25 && commandPending) {
                    switch (commandValue) {
                        case 2:
                            queueEffect(0);
                            resetAndQueue(true, true);
                            break;
                        case 3:
                            queueEffect(1);
                            // the stake table holds the index of the following step
                            stakeIndex = stakeSteps[stakeIndex];
                            if (difficulty == 2) {
                                stakeOverride = -1;
                            }
                            // The stake has already advanced at this point. If the balance at 218
                            // is below entryCost, requiredAmount is set to the cost, entry 13 is
                            // built, and nothing is charged or started.
                            if (readInt(218) < entryCost) {
                                requiredAmount = entryCost;
                                buildEntry(13, 13, true);
                                return;
                            }
                            // The balance is captured before the deduction so that the amount
                            // before the charge stays available.
                            balanceBefore = readInt(218);
                            addScore(-entryCost, true);
                            startTransition(25, transitionParams, true);
                            break;
                        case 5:
                            // The effect plays only when the choice actually changes; the toggles
                            // are refreshed either way.
                            if (difficulty != 0) {
                                queueEffect(1);
                            }
                            difficulty = 0;
                            updateToggles();
                            break;
                        case 6:
                            if (difficulty != 2) {
                                queueEffect(1);
                            }
                            difficulty = 2;
                            updateToggles();
                            break;
                        default:
                            break;
                    }
                }
                if (Util.isPointerDown()) {
                    int hit = -1;
                    // Finds the slider cell under the pointer whose matching button is pressed.
                    // Buttons are cell + 8 - 29, so cells 29, 30 and 31 map to buttons 8, 9 and
                    // 10.
                    for (int cell = 29; cell <= 31; cell++) {
                        ScreenBase.selectElement(25, cell);
                        if (Util.isPointerIn(ScreenBase.elementX, ScreenBase.elementY, ScreenBase.elementWidth, ScreenBase.elementHeight)
                                && ScreenBase.isPressed(25, cell + 8 - 29)) {
                            hit = cell;
                            break;
                        }
                    }
                    // With no hit this passes -1, which resets targetIndex and needsLayout without
                    // moving the knob.
                    highlightCell(hit);
                }
                stepScroll();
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
        ScreenBase.selectElement(25, 12);
        int frameWidth = spriteSheets[ScreenBase.spriteSheet].getFrameWidth(ScreenBase.spriteFrame);

        targetId = 25;
        targetIndex = cellId;
        needsLayout = false;

        if (cellId != -1) {
            ScreenBase.selectElement(targetId, targetIndex);
            // The knob's centre travels from half a knob inside the left edge across the track
            // width minus one knob.
            anchorWidth = ScreenBase.elementWidth - frameWidth;
            panelX = ScreenBase.elementX + frameWidth / 2;

            switch (cellId) {
                case 29:
                    // Cell 29 ranges over every stake index, cell 30 over speeds 0 to 2, and cell
                    // 31 over 0 to 2 starting at 0.
                    minX = 0;
                    minY = stakeSteps.length - 1;
                    dragX = stakeIndex;
                    break;
                case 30:
                    minX = 0;
                    minY = 2;
                    dragX = speedIndex;
                    break;
                case 31:
                    minX = 0;
                    minY = 2;
                    dragX = minX;
                    break;
                default:
                    break;
            }

            dragState = 1;
            updateSliderLayout();
        }
    }

    /**
     * Applies the difficulty choice. Difficulty 2 highlights and disables button 6, enables button
     * 5, and hides elements 13, 10, 20, 25 and 31; difficulty 0 does the opposite.
     */
    private static void updateToggles() {
        boolean secondMode = difficulty == 2;
        ScreenBase.setHighlighted(25, 6, secondMode);
        ScreenBase.setHighlighted(25, 5, !secondMode);
        ScreenBase.setEnabled(25, 6, !secondMode);
        ScreenBase.setEnabled(25, 5, secondMode);
        ScreenBase.setVisible(25, 13, !secondMode);
        ScreenBase.setVisible(25, 10, !secondMode);
        ScreenBase.setVisible(25, 20, !secondMode);
        ScreenBase.setVisible(25, 25, !secondMode);
        ScreenBase.setVisible(25, 31, !secondMode);

        // Overwrites selectedSlot and subSelection just before the cell lookups, whose results
        // become entryCost, payoutTable and tableLimit.
        selectedSlot = 4;
        subSelection = secondMode ? 0 : 1;
        entryCost = getCellValue(2);
        payoutTable = lookupPair();
        tableLimit = getCellValue(4);
        ScreenBase.setTextId(25, 33, getCellValue(1));
        ScreenBase.setText(25, 24, getCellText(3));
        ScreenBase.setText(25, 22, getCellText(2));
    }

    /**
     * Scrollable 4x4 grid screen using groups 70 and 71. It lists 32 entries and eight line
     * buttons, and links a vertical slider to dragOffset.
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
                    ScreenBase.setTextId(71, i + 89, shapeOffsets[i]);

                    // The first 16 entries read the grid row by row and the last 16 read it column
                    // by column. For example, i = 16 to 19 give cells 0, 4, 8 and 12, and i = 22
                    // gives (2 << 2) + 6 / 4 = 9.
                    int cell = i >= 16 ? (i % 4 << 2) + i % 16 / 4 : i;
                    // Each grid cell is a 16-bit value at 174 + 2 * cell, shown as a signed short.
                    ScreenBase.setText(71, i + 153, String.valueOf((short) readUnsignedShort(174 + (cell << 1))));

                    ScreenBase.selectElement(71, i + 49);
                    ScreenBase.spriteSheet = 20;
                    ScreenBase.spriteFrame = cardScratch[i];
                    ScreenBase.applySprite(71, i + 49);
                    ScreenBase.setText(71, 184, String.valueOf((short) readUnsignedShort(174 + (cardScratch[i] << 1))));
                }

                for (int i = 0; i <= 7; i++) {
                    ScreenBase.setTextId(71, i + 81, i + 2394);
                    // Both markers of line i are shown only when every cell on that row or column
                    // is positive.
                    ScreenBase.setVisible(71, i + 9, isLineComplete(i));
                    ScreenBase.setVisible(71, i + 185, isLineComplete(i));
                }

                if (dragOffset >= 0) {
                    ScreenBase.selectElement(71, 0);
                    dragBase = ScreenBase.elementHeight;
                    ScreenBase.selectElement(71, 193);
                    dragBase -= ScreenBase.elementHeight;
                    ScreenBase.setScroll(71, 0);
                }

                ScreenBase.selectElement(70, 7);
                int frameWidth = spriteSheets[ScreenBase.spriteSheet].getFrameWidth(ScreenBase.spriteFrame);
                targetId = 70;
                targetIndex = 5;
                needsLayout = true;

                ScreenBase.selectElement(targetId, targetIndex);

                // Unlike highlightCell, this slider is measured along y, and needsLayout is set
                // true.
                anchorWidth = ScreenBase.elementHeight - frameWidth;
                panelX = ScreenBase.elementY + frameWidth / 2;
                minX = 0;
                minY = -dragBase;
                dragX = -dragOffset;
                dragState = 1;

                updateSliderLayout();
                redrawNeeded = true;
                return;
            }
            case 2: {
                redrawNeeded = true;

                if (getPressedValue(70) == 4) {
                    queueEffect(0);
                    resetAndQueue(true, true);
                    dragOffset = 0;
                }

                int pressed;
                if ((pressed = getPressedValue(71)) >= 121 && pressed <= 152) {
                    ScreenBase.selectElement(71, 0);
                    // Presses count only when the pointer is inside the visible list area, element
                    // 0 shifted by the current scroll offset.
                    if (Util.isPointerIn(ScreenBase.elementX - ScreenBase.offsetX, ScreenBase.elementY - ScreenBase.offsetY,
                            ScreenBase.elementWidth, ScreenBase.elementHeight)) {
                        short card = cardScratch[commandValue - 121];
                        // The cost is checked against the balance at 218. If it is short, entry 13
                        // is built with requiredAmount; otherwise the card is remembered and entry
                        // 15 is built.
                        if (costValues[0] > readInt(218)) {
                            requiredAmount = costValues[0];
                            buildEntry(13, 13, true);
                        } else {
                            queueEffect(1);
                            chosenCard = card;
                            buildEntry(15, 13, true);
                        }
                    }
                } else if (pressed >= 9 && pressed <= 16) {
                    ScreenBase.selectElement(71, 0);
                    if (Util.isPointerIn(ScreenBase.elementX - ScreenBase.offsetX, ScreenBase.elementY - ScreenBase.offsetY,
                            ScreenBase.elementWidth, ScreenBase.elementHeight) && isLineComplete(commandValue - 9)) {
                        queueEffect(1);
                        buildEntry(11, 13, true);
                        // Keeps the raw button number 9 to 16, not the line index.
                        scoreBase = commandValue;
                    }
                } else if (!isAnyPointerActive()) {
                    ScreenBase.selectElement(71, 0);
                    if (Util.isPointerIn(ScreenBase.elementX - ScreenBase.offsetX, ScreenBase.elementY - ScreenBase.offsetY,
                            ScreenBase.elementWidth, ScreenBase.elementHeight)) {
                        if (!Util.isPointerDown()) {
                            int delta = ScreenBase.getDragDelta() + (Util.pointerX - Util.pressX);
                            // Once the pointer is released, the drag distance is clamped against
                            // dragBase into the new scroll offset, and the slider is then moved to
                            // match.
                            dragOffset = Util.clamp(dragBase, 0, delta);
                        }
                        dragX = -dragOffset;
                        updateSliderLayout();
                    }
                }

                // A true result from stepScroll means the slider moved, so its value flows back
                // into the scroll offset. The two directions keep list and slider in step.
                if (stepScroll()) {
                    dragOffset = -dragX;
                }

                ScreenBase.setScroll(71, dragOffset);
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
            if (cardFaceUp[i]) {
                return true;
            }
        }
        return false;
    }

    private static void clearCellFlags() {
        for (int i = 0; i < 88; i++) {
            cardFaceUp[i] = false;
        }
    }

    /**
     * Shows the popup in group 73 for the lowest pending cell, then clears every pending flag, so
     * at most one cell popup appears per batch.
     */
    private static void showPendingCell() {
        for (int i = 0; i < 88; i++) {
            if (cardFaceUp[i]) {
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
            cardFaceUp[cellIndex] = true;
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
            for (int group = 0; group < faceDownCount; group++) {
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
                        dirtyCells[group] = true;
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
                            rowTitles[row] = formatText(2538, String.valueOf(row + 1));
                        }
                    }
                }

                ScreenBase.buildGrid(68, 9, 69, -1, 8, true);

                // List columns 0 to 7 hold cell numbers and frames, 11 to 18 hold name texts, 19
                // to 26 hold description texts, and column 10 holds the row titles.
                for (int column = 0; column < 8; column++) {
                    ScreenBase.setColumnValues(column, 0, cellIndices[column]);
                    ScreenBase.setColumnValues(column + 19, 2, descriptionIds[column]);
                    ScreenBase.setColumnValues(column + 11, 2, nameIds[column]);
                    ScreenBase.setColumnValues(column + 11, 8, doneStyles[column]);
                    ScreenBase.setColumnValues(column + 19, 8, doneStyles[column]);
                    ScreenBase.setColumnValues(column, 8, lockedFrames[column]);
                }

                ScreenBase.setColumnTexts(10, 6, rowTitles);
                ScreenBase.selectElement(68, 8);
                int frameHeight = spriteSheets[ScreenBase.spriteSheet].getFrameHeight(ScreenBase.spriteFrame);
                targetId = 68;
                targetIndex = 6;
                ScreenBase.selectElement(targetId, targetIndex);
                int top = ScreenBase.elementY;
                // The track is inset by one knob height at each end, so the knob travels from top
                // + frameHeight over the element height minus two knob heights.
                anchorWidth = ScreenBase.elementHeight - (frameHeight << 1);
                panelX = top + frameHeight;
                minX = 0;
                minY = -ScreenBase.listScrollMax;
                dragX = -ScreenBase.listScroll;
                dragState = 1;
                needsLayout = true;
                updateSliderLayout();
                initItemState(68, 4);
                redrawNeeded = true;
                return;
            }
            case 2: {
                redrawNeeded = true;

                if (commandType == 68 && commandPending && commandValue == 5) {
                    queueEffect(0);
                    resetAndQueue(true, true);
                }

                // A true result from handleListInput means the list moved, so the slider follows;
                // a moved slider in turn sets listScroll.
                if (handleListInput(2)) {
                    dragX = -ScreenBase.listScroll;
                    updateSliderLayout();
                }

                if (stepScroll()) {
                    ScreenBase.listScroll = -dragX;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false when the selected entry is handled here and true when the caller should handle
     * it. Entries 7 and 45 reset dragOffset so the grid screen reopens unscrolled.
     */
    private static final boolean dispatchAction() {
        switch (selectedIndex) {
            case 7:
            case 45:
                dragOffset = 0;
                popCursor(1);
                return false;
            case 41:
                pageIndex = 0;
                pageStep = 1;
                return false;
            case 43:
                nextScreen = 47;
                scrollPos = 0;
                scrollOffset = 0;
                pageStep = 1;
                return false;
            default:
                return true;
        }
    }

    /**
     * Refreshes the status bar in group 76 and restarts hudTimer.
     */
    private static void updateHud() {
        ScreenBase.setVisible(76, 8, isNameVisible());
        ScreenBase.setText(76, 10, formatNumber(readInt(218), true));
        ScreenBase.setText(76, 11, formatText(2537, String.valueOf(boardBytes[234])));
        ScreenBase.setText(76, 14, readString(104));
        ScreenBase.setFrame(76, 1, boardBytes[103]);
        ScreenBase.selectElement(76, 17);
        // The progress bar is the frame width scaled by the level percentage, for example a
        // 120-pixel frame at 40% gives 48.
        ScreenBase.setWidth(76, 16, spriteSheets[ScreenBase.spriteSheet].getFrameWidth(ScreenBase.spriteFrame) * getLevelProgress() / 100);
        ScreenBase.commitLayout();
        hudRefreshed = true;
        hudTimer = 0;
    }

    /**
     * Every change to the balance at 218 goes through here. With countEarnings the amount is also
     * added to the total at 222, whose new value is checked against earningsAchievements.
     */
    private static void addScore(int amount, boolean countEarnings) {
        writeInt(218, readInt(218) + amount);
        if (countEarnings) {
            writeInt(222, readInt(222) + amount);
            unlockThresholds(readInt(222), earningsAchievements);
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
        leveledUp = false;
        sessionXp += amount;
        writeInt(230, readInt(230) + amount);
        int experience = readInt(230);
        // Scanning from the top level down, the first threshold reached is the highest one, so
        // skipped levels are jumped in one step. For example, thresholds {0, 100, 250, 500}, 300
        // experience and level 1 give level 3.
        for (int level = levelThresholds.length - 1; level >= 0; level--) {
            if (experience >= levelThresholds[level] && level + 1 > boardBytes[234]) {
                // unlockThresholds also marks every lower level achievement, so jumping several
                // levels still records each of them.
                unlockThresholds(level + 1, levelAchievements);
                boardBytes[234] = (byte) (level + 1);
                ScreenBase.selectElement(76, 17);
                int x = ScreenBase.elementX;
                int y = ScreenBase.elementY;
                spawnEffect(x, y, x, y, spriteSheets[12], 3, -1, 1, null, selectedIndex, false, selectedIndex);
                queueEffect(15);
                leveledUp = true;
                Util.random(0, 100);
                int reward = Util.random(0, 16);
                // The reward goes into the first free slot; when none is free it is dropped.
                for (int i = 0; i < rewardSlots.length; i++) {
                    if (rewardSlots[i] == -1) {
                        rewardSlots[i] = reward;
                        break;
                    }
                }
                if (!bonusUnlocked) {
                    bonusUnlocked = checkBonusUnlock();
                }
                bonusTimer = 0;
                break;
            }
        }
        // Gaining two or more levels since resetRound marks cell 86 as finished.
        if (boardBytes[234] - startSlot >= 2) {
            markCellDone(86);
        }
        refreshOptions(notifyFlag);
        updateHud();
        markDirty(false, true);
    }

    // Percentage of the way from the current level's threshold to the next one
    private static int getLevelProgress() {
        int level;
        if ((level = Util.limit(boardBytes[234], levelThresholds.length)) == 100) {
            return 100;
        }
        // For example, thresholds 100 and 250 with 160 experience give (160 - 100) * 100 / 150 =
        // 40 percent.
        return (readInt(230) - levelThresholds[level - 1]) * 100 / (levelThresholds[level] - levelThresholds[level - 1]);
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
        for (int i = 0; i < faceDownCount; i++) {
            if (dirtyCells[i]) {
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
        for (int i = 0; i < faceDownCount; i++) {
            if (dirtyCells[i]) {
                queueEffect(5);

                dirtyCells[i] = false;
                // The group number is shown counting from 1.
                ScreenBase.setText(73, 3, formatText(2610, String.valueOf(i + 1)));
                ScreenBase.setText(73, 2, formatText(2611, formatNumber(suitIndex, true)));
                ScreenBase.setFrame(73, 4, 88);
                ScreenBase.setTextId(73, 5, 1109);

                if (bonusPopupPending) {
                    initItemState(73, 2);
                    bonusPopupPending = false;
                }
                break;
            }
        }
    }

    /**
     * Pending cells take priority over group bonuses. A group popup opens only while
     * bonusPopupPending is set and popup 73 is not already enabled.
     */
    private static boolean hasAnyPending() {
        if (hasPendingCells()) {
            return true;
        } else if (hasDirtyCells()) {
            if (bonusPopupPending && !isItemEnabled(73)) {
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
        for (int i = 0; i < codeTable.length; i += 2) {
            if (codeTable[i] == key) {
                return codeTable[i + 1];
            }
        }
        return 0;
    }

    // Picks a random code whose name is neither taken by a player nor blocked
    public static final int pickRandomCode() {
        short code;
        do {
            // Picks a random pair and takes the code at its even index.
            code = codeTable[Util.random(0, codeTable.length >> 1) << 1];

            for (int i = 0; i < nodeCount; i++) {
                if (Util.getString(code).equals(nodes[i].getName())) {
                    code = -1;
                    break;
                }
            }

            if (code != -1 && blockedNames != null) {
                for (int i = 0; i < blockedCount; i++) {
                    if (Util.getString(code).equals(blockedNames[i])) {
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
        startSlot = boardBytes[234];
        tickCounter = 0;
        perfectRound = false;
        bonusAccum = 0;
    }

    public static int getSize() {
        return baseSize;
    }

    public static int getDoubleSize() {
        return baseSize << 1;
    }
}
