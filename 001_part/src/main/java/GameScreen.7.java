/**
 * Runs two menu screens through step-numbered phase methods: runStep builds, tears down, updates
 * and idles a purchase/slot list whose rows come from two catalog entries, and stepPhase does the
 * same for a sectioned shop whose five item groups are switched by beginSection and shown through
 * showGridPage. Both share static state: the ScreenBase list selection (selected, activated,
 * hovered, selectPressed), per-row mark arrays bound to the list as columns, and slider fields
 * recomputed after each scroll. Purchases move through purchaseState, which advanceState re-reads
 * from MathUtil and dispatches on, and owned slots land in boardBytes and flag sets followed by
 * markDirty. Phase 0 must run before phase 2, which writes into arrays phase 0 allocates; phase 1
 * releases them.
 */
public final class GameScreen extends ScreenBase {
    private static boolean active = true;
    /**
     * Screen number queued when the back button leaves a non-47 menu and returns to menu 47.
     */
    public static int selectedIndex = -1;
    private static int[] flags = new int[5];
    private static int backSteps;
    private static byte[] saveBuffer;
    private static int[] foundationTops;
    private static int[] counts;
    private static int animFrame2;
    private static boolean locked = false;
    private static int[] clipHs;
    private static boolean cancelPending;
    private static String statusText;
    private static boolean completed;
    private static int scale;
    public static byte soundVolume;
    private static boolean wasEditing;
    private static boolean largeLayout;
    public static Pile[] spriteSheets;
    private static int requiredAmount;
    private static boolean optionFlag;
    private static boolean enabled;
    private static boolean secondaryFlag;
    private static boolean closing;
    private static boolean hasLicense;
    private static boolean fastMode;
    private static boolean buttonDown;
    private static boolean chatEnabled;
    /**
     * Index into labels of the catalog entry to buy; commitPending starts entry 2 + firstEnabled.
     */
    private static int firstEnabled;
    /**
     * Set by prepareChoice and cleared by commitPending, so one choice starts at most one
     * purchase.
     */
    private static boolean dirty;
    /**
     * Row last confirmed in the purchase/slot list, reset to 0 when backing out to menu 47.
     */
    private static int chosenSlot;
    /**
     * Current step of the purchase flow, refreshed from MathUtil.purchaseStatus and dispatched by
     * advanceState; in states 1, 2 and 8 a confirmed row opens a text panel instead of being
     * bought.
     */
    private static int purchaseState;
    private static int boughtSlot;
    private static int menuScroll;
    /**
     * 47 builds the entry list without a slider; any other value builds the slider list, and 48
     * additionally treats rows as slots checked with isSlotFilled.
     */
    private static int menuId;
    /**
     * Number of non-blank labels; sizes every row array built for menu 47.
     */
    private static int entryCount;
    /**
     * Payout per pack, indexed by MathUtil.purchasedPack() - 1.
     */
    private static int[] packAmounts;
    private static int[] cellValues;
    private static int[] pathLength;
    private static int[] rowKinds;
    private static int[] rowSizes;
    private static int[] layoutA;
    private static String[] labels;
    private static String[] tooltips;
    private static String[] labelsA;
    private static int[] layoutB;
    private static int[] layoutC;
    private static int[] layoutD;
    private static String[] hints;
    private static String[] notes;
    private static int[] layoutE;
    /**
     * Aliases of rowKinds and rowSizes after the menu-47 build, so marks written here are the same
     * arrays the list shows.
     */
    private static int[] selectionMarks;
    private static int[] hoverMarks;
    private static int animBase;
    private static int currentSection;
    /**
     * Selected shop row, copied from ScreenBase.selected each frame and reused as the scroll start
     * when a section is reopened.
     */
    private static int levelIndex;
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
    private static int[] gridIcons;
    private static int[] gridMarks;
    private static int[] gridHover;
    private static String[] gridLabels;
    private static int[] gridPrices;
    private static int[] gridTextIds;
    private static int[] pageIcons;
    private static int[] pageMarks;
    private static int[] pageHover;
    private static String[] pageLabels;
    private static int[] pagePrices;
    private static int[] pageTextIds;
    private static int[] tabIcons;
    private static int[] tabMarks;
    private static int[] tabHover;
    private static String[] tabLabels;
    private static int[] tabPrices;
    private static int[] tabTextIds;
    private static int[] itemIcons;
    private static int[] itemMarks;
    private static int[] itemHover;
    private static String[] itemLabels;
    private static int[] itemPrices;
    private static int[] itemTextIds;
    private static int[] bonusIcons;
    private static int[] bonusMarks;
    private static int[] bonusHover;
    private static String[] bonusLabels;
    private static int[] bonusPrices;
    private static int[] bonusTextIds;
    private static boolean initialized;
    /**
     * Aliases of one section's arrays set by showGridPage; writes through them change that
     * section's own arrays.
     */
    private static int[] activeMarks;
    private static int[] activeTextIds;
    private static int[] activeHover;
    private static int[] activeIcons;
    private static int[] activePrices;
    private static String[] activeLabels;
    private static int lastHover;
    /**
     * Five held values where -1 marks an empty slot.
     */
    private static int[] heldSymbols;
    private static int heldCount;
    private static boolean refreshNeeded;
    /**
     * Text shown after a purchase: 2065 when no free slot remains, 2608 when a slot was granted.
     */
    private static int resultTextId;
    private static boolean backEnabled;
    private static byte[] lookupBytes;
    private static short[][] animFrames;
    private static boolean[] cardFaceUp;
    public static int cursorRow;
    private static int panelX;
    private static int panelY;
    private static int scrollX;
    private static int offsetY;
    private static int dragState;
    private static int dragX;
    private static int boxX;
    private static int boxY;
    private static boolean animating2;
    private static byte[] dataA;
    private static byte[] configBytes;
    private static byte[] dataC;
    private static boolean clickPending;
    private static String[] buttonLabels;
    private static boolean listClicked;
    private static int clickedMenu;
    private static int clickedItem;
    /**
     * Holds the slot selection: byte 103 for slots 0..2 and byte 173 for higher slots, each
     * holding one encoded slot.
     */
    private static byte[] boardBytes;
    private static int currentLevel;
    private static String[] languages;

    /**
     * Phase dispatcher for the purchase/slot menu: 0 builds the screen, 1 drops its arrays, 2
     * handles one frame of input and purchase polling, 3 does nothing.
     */
    private static void runStep(int step) {
        switch (step) {
            case 0:
                {
                    clickPending = true;
                    // setupLabels may advance the purchase and refills labels; everything below in
                    // this case reads labels.
                    setupLabels();
                    resetItems(false);
                    initItemState(76, 4);
                    initItemState(46, 4);
                    initItemState(menuId, 4);
                    int menu;
                    menuId = menu = menuId;
                    ScreenBase.setItemTextId(46, 4, menu == 47 ? 2501 : 2569);
                    ScreenBase.resetLayout();
                    // For menu 47 every non-blank label becomes one row; any other menu gets the
                    // slider list instead.
                    if (menu == 47) {
                        ScreenBase.setItemValue(43, 2, 18);
                        if (hasSelection()) {
                            String[] names = new String[labels.length];
                            // A label counts when it is neither null, a single space nor empty;
                            // since setupLabels fills only two of four slots, entryCount is at
                            // most 2.
                            entryCount = 0;
                            for (int index = 0; index < labels.length; index++) {
                                names[index] = labels[index];
                                if (labels[index] != null && !" ".equals(labels[index]) && !"".equals(labels[index])) {
                                    entryCount++;
                                }
                            }
                            rowKinds = new int[entryCount];
                            rowSizes = new int[entryCount];
                            layoutA = new int[entryCount];
                            pathLength = new int[entryCount];
                            cellValues = new int[entryCount];
                            tooltips = new String[entryCount];
                            labelsA = new String[entryCount];
                            for (int index = 0; index < labels.length; index++) {
                                if (labels[index] != null) {
                                    if (!labels[index].equals(" ")) {
                                        if (!"".equals(labels[index])) {
                                            // With exactly one entry every column writes row 0
                                            // whatever label index it came from; otherwise rows
                                            // sit at the label's own index. Example: labels[0]
                                            // blank and labels[1] set give entryCount 1, and row 0
                                            // gets pathLength 2, cellValues 2058 and the 650000
                                            // tooltip.
                                            pathLength[entryCount == 1 ? 0 : index] = index + 1;
                                            cellValues[entryCount == 1 ? 0 : index] = index + 2057;
                                            // Label index 0 gets the 250000 amount, every other
                                            // index 650000, both formatted with the 10000 limit.
                                            tooltips[entryCount == 1 ? 0 : index] = index == 0 ? formatNumberLimited(250000, false, 10000) : formatNumberLimited(650000, false, 10000);
                                            if (entryCount == 1) {
                                                // The names column is compacted for a single entry:
                                                // its label moves to names[0] and names[1] is
                                                // cleared so only one name row is shown.
                                                names[0] = labels[index];
                                                labels[!" ".equals(labels[0]) && !"".equals(labels[0]) ? 1 : 0] = null;
                                                names[1] = null;
                                                labelsA[0] = new StringBuffer().append(MathUtil.getText(2672)).append(entryCount != 1 && index <= 2 ? names[1] : names[0]).toString();
                                            } else {
                                                labelsA[index] = new StringBuffer().append(MathUtil.getText(2672)).append(names[index]).toString();
                                            }
                                        }
                                    }
                                }
                            }
                            // The list is opened after all arrays exist so the column calls below
                            // bind to it.
                            ScreenBase.openList(menuId, entryCount == 1 ? 1 : 0, 44, -1, 6, false);
                            // Marks written in phase 2 through hoverMarks and selectionMarks land
                            // directly in the bound rowSizes and rowKinds columns.
                            hoverMarks = rowSizes;
                            selectionMarks = rowKinds;
                            ScreenBase.setIntColumn(4, 5, selectionMarks);
                            ScreenBase.setIntColumn(4, 7, hoverMarks);
                            ScreenBase.setIntColumn(5, 5, layoutA);
                            ScreenBase.setIntColumn(7, 2, cellValues);
                            ScreenBase.setIntColumn(2, 0, pathLength);
                            ScreenBase.setTextColumn(5, 6, labelsA);
                            ScreenBase.setTextColumn(3, 6, names);
                            ScreenBase.setTextColumn(8, 6, tooltips);
                        }
                    } else if (hasSelection()) {
                        buildMenuItems();
                        // The slider is anchored on item 48/3; geometry comes from half the width
                        // of sprite frame 78. Example: width 40 gives halfWidth 20, panelY = itemY
                        // - 40 and panelX = itemX + 20.
                        int halfWidth = spriteSheets[8].frameWidth(78) / 2;
                        boxX = 48;
                        boxY = 3;
                        ScreenBase.locateItem(boxX, boxY);
                        panelY = ScreenBase.itemY - (halfWidth << 1);
                        panelX = ScreenBase.itemX + halfWidth;
                        scrollX = 0;
                        // The slider starts from the list's current scroll, with offsetY and dragX
                        // holding negated ScreenBase values before updateSliderLayout recomputes
                        // positions.
                        offsetY = -ScreenBase.scrollHeight;
                        dragX = -ScreenBase.scrollPos;
                        dragState = 1;
                        animating2 = false;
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
                    ScreenBase.setItemEnabled(46, 5, showPurchase != 0 && hasSelection());
                    ScreenBase.setItemEnabled(46, 7, showPurchase != 0 && hasSelection());
                    ScreenBase.setItemEnabled(46, 6, hasSelection());
                    ScreenBase.setItemEnabled(48, 2, hasSelection());
                    ScreenBase.setItemEnabled(48, 1, hasSelection());
                    return;
                }
            case 1:
                // Every string array is null-checked before clearStrings, so this teardown also
                // works when phase 0 built nothing for menu 47.
                rowKinds = null;
                rowSizes = null;
                layoutA = null;
                pathLength = null;
                cellValues = null;
                if (tooltips != null) {
                    clearStrings(tooltips);
                }
                if (labelsA != null) {
                    clearStrings(labelsA);
                }
                tooltips = null;
                labelsA = null;
                layoutB = null;
                layoutC = null;
                layoutD = null;
                if (hints != null) {
                    clearStrings(hints);
                }
                if (notes != null) {
                    clearStrings(notes);
                }
                notes = null;
                hints = null;
                layoutE = null;
                return;
            case 2:
                if (hasSelection()) {
                    if (menuId == 47) {
                        // Menu 47 only handles input; other menus sync the slider both ways: input
                        // that moved scrollPos moves the slider, and a slider drag writes back
                        // into scrollPos, with menuScroll tracking the result.
                        handleInput(1);
                    } else {
                        if (handleInput(2)) {
                            dragX = -ScreenBase.scrollPos;
                            updateSliderLayout();
                            menuScroll = ScreenBase.scrollPos;
                        }
                        if (updateSlider()) {
                            menuScroll = ScreenBase.scrollPos = -dragX;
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
                if (purchaseState == 9) {
                    purchaseState = MathUtil.purchaseStatus();
                }
                if (purchaseState == 1) {
                    purchaseState = MathUtil.purchaseStatus();
                    if (purchaseState != 1) {
                        pendingRefresh = true;
                    }
                }
                if (hasSelection()) {
                    block: {
                        if (ScreenBase.selectPressed) {
                            // A press marks only the selected row because the whole block is
                            // cleared first; in menu 48 a filled slot gets 0 so it never shows as
                            // chosen.
                            fillIntBlock(selectionMarks);
                            if (menuId == 48) {
                                if (isSlotFilled(ScreenBase.selected)) {
                                    selectionMarks[ScreenBase.selected] = 0;
                                } else {
                                    selectionMarks[ScreenBase.selected] = 1;
                                }
                            } else {
                                selectionMarks[ScreenBase.selected] = 1;
                            }
                            // layoutA exists only after the menu-47 build, so this second column
                            // is marked only there.
                            if (layoutA != null) {
                                fillIntBlock(layoutA);
                                layoutA[ScreenBase.selected] = 1;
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
                                            chosenSlot = ScreenBase.selected;
                                        } else {
                                            if (purchaseState != 1 && purchaseState != 2 && purchaseState != 8) {
                                                break block;
                                            }
                                            queueEffect(1);
                                            chosenSlot = ScreenBase.selected;
                                            showTextPanel(purchaseState == 1 ? MathUtil.getText(2627) : MathUtil.getText(2621), false, 0, true, false);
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
                                    chosenSlot = ScreenBase.selected;
                                    prepareChoice();
                                    advanceState(true);
                                } else {
                                    queueEffect(1);
                                    chosenSlot = ScreenBase.selected;
                                    showTextPanel(purchaseState == 1 ? MathUtil.getText(2627) : MathUtil.getText(2621), false, 0, true, false);
                                }
                            } else {
                                queueEffect(1);
                            }
                        } else {
                            // Without a press, hover marks are rebuilt so only a hovered row that
                            // is also the selected row is marked.
                            fillIntBlock(hoverMarks);
                            if (ScreenBase.hovered == ScreenBase.selected) {
                                if (ScreenBase.selected != -1) {
                                    hoverMarks[ScreenBase.hovered] = 1;
                                }
                            }
                        }
                    }
                    // pendingRefresh is consumed once; the status is re-read before dispatch
                    // except in state 3.
                    if (hasSelection() && pendingRefresh) {
                        pendingRefresh = false;
                        advanceState(purchaseState != 3);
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
                        // menu 47 with selection and chosenSlot reset to 0.
                        if (menuId == 47) {
                            resetAndQueue(true, true);
                        } else {
                            ScreenBase.selected = 0;
                            chosenSlot = 0;
                            menuScroll = 1;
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
     * Advances the purchase when a selection exists and purchaseState is 0 or -1, then rebuilds
     * labels with four slots of which only 0 and 1 are filled, so 2 and 3 stay null and every
     * blank check skips them.
     */
    private static void setupLabels() {
        if (hasSelection() && (purchaseState == 0 | purchaseState == -1)) {
            advanceState(true);
        }
        labels = new String[4];
        labels[0] = MathUtil.getEntry(2, "Cash");
        labels[1] = MathUtil.getEntry(3, "Cash");
    }

    /**
     * Restarts the purchase flow in state 1, choosing result text 2065 when no free slot remains
     * and 2608 otherwise, then builds entry 2.
     */
    private static void resetSelection() {
        MathUtil.resetPurchase();
        pendingRefresh = false;
        purchaseState = 1;
        chatEnabled = true;
        refreshNeeded = false;
        resultTextId = findFirstFreeSlot() == -1 ? 2065 : 2608;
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
                index = entryCount == 1 || ScreenBase.selected > 2 ? 0 : 1;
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
     * byte into animBase unless largeLayout is set. Either way message 2607 is shown with string
     * id slot + 2570.
     */
    private static void selectSlot(int slot) {
        if (slot <= 2) {
            boardBytes[103] = (byte) (slot + 16);
            refreshStats();
            markDirty(true, false);
            updateSelected();
        } else {
            boardBytes[173] = (byte) (7 - slot + 2572 - 2570);
            markDirty(false, true);
            if (!largeLayout) {
                animBase = boardBytes[173];
            }
        }
        showMessageWithFlags(formatWithStringId(2607, slot + 2570), 0, true, true);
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
                purchaseState = MathUtil.purchaseStatus();
            }
        }
        switch (purchaseState) {
            case 0 -> {
                try {
                    MathUtil.submit(languages[currentLevel]);
                } catch (Exception ignored) {
                    // a failed request leaves the state to be re-read below
                }
                purchaseState = MathUtil.purchaseStatus();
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
                MathUtil.submit(languages[currentLevel]);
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
                    purchaseState = MathUtil.purchaseStatus();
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
        names[0] = MathUtil.getEntry(2, "Cash");
        names[1] = MathUtil.getEntry(3, "Cash");
        for (int index = 0; index < names.length; ++index) {
            if (names[index] != null && !" ".equals(names[index]) && !"".equals(names[index])) {
                label = MathUtil.getEntryName(index + 2);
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
        names[0] = MathUtil.getEntry(2, "Cash");
        names[1] = MathUtil.getEntry(3, "Cash");
        for (int index = 0; index < names.length; ++index) {
            if (names[index] != null && !" ".equals(names[index]) && !"".equals(names[index])) {
                code = MathUtil.getEntryType(index + 2);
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
            MathUtil.startPurchase(2 + firstEnabled);
            dirty = false;
            advanceState(true);
        }
    }

    /**
     * With no free slot left, the bought pack is paid as score from packAmounts, for example pack
     * 2 adds packAmounts[1]; otherwise the first free slot is flagged 271, cleared from 273 and
     * selected. Both paths submit and set state 6, so the next advanceState call runs
     * commitPending.
     */
    private static void confirmChoice() {
        if (findFirstFreeSlot() == -1) {
            boughtSlot = MathUtil.purchasedPack();
            resultTextId = 2065;
            addScore(packAmounts[MathUtil.purchasedPack() - 1], false);
        } else {
            int slot = boughtSlot = findFirstFreeSlot();
            setFlag(271, slot, true);
            setFlag(273, slot, false);
            markDirty(false, true);
            selectSlot(boughtSlot);
            resultTextId = 2608;
        }
        MathUtil.submit(languages[currentLevel]);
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
                pageMarks = new int[14];
                pageHover = new int[14];
                pageIcons = new int[14];
                pageLabels = new String[14];
                pageTextIds = new int[14];
                for (int index = 0; index < 14; ++index) {
                    pageTextIds[index] = index + 2504;
                    pageIcons[index] = index + 38;
                    pageLabels[index] = formatNumber(pagePrices[index], true);
                }
                itemMarks = new int[8];
                itemHover = new int[8];
                itemIcons = new int[8];
                itemLabels = new String[8];
                itemTextIds = new int[8];
                for (int index = 0; index < 8; ++index) {
                    itemIcons[index] = index + 8;
                    itemTextIds[index] = index + 2172;
                    itemLabels[index] = formatNumber(itemPrices[index], true);
                }
                gridMarks = new int[8];
                gridHover = new int[8];
                gridIcons = new int[8];
                gridLabels = new String[8];
                gridTextIds = new int[8];
                for (int index = 0; index < 8; ++index) {
                    gridIcons[index] = index;
                    gridTextIds[index] = index + 2164;
                    gridLabels[index] = formatNumber(gridPrices[index], true);
                }
                bonusMarks = new int[8];
                bonusIcons = new int[8];
                bonusLabels = new String[8];
                bonusTextIds = new int[8];
                bonusHover = new int[8];
                for (int index = 0; index < 8; ++index) {
                    bonusIcons[index] = index + 16;
                    bonusTextIds[index] = index + 2180;
                    bonusLabels[index] = formatNumber(bonusPrices[index], true);
                }
                tabMarks = new int[16];
                tabHover = new int[16];
                tabIcons = new int[16];
                tabLabels = new String[16];
                tabTextIds = new int[16];
                for (int index = 0; index < 16; ++index) {
                    tabIcons[index] = index;
                    tabTextIds[index] = index + 2188;
                    tabLabels[index] = formatNumber(tabPrices[index], true);
                }
                resetItems(false);
                initItemState(76, 4);
                initItemState(42, 4);
                // Reopens the last section, and the selection is clamped to 0 because
                // refreshSelection uses it as an array index.
                beginSection(currentSection);
                if (ScreenBase.selected < 0) {
                    ScreenBase.selected = 0;
                }
                refreshSelection();
                clickPending = true;
                return;
            }
            case 1 -> {
                // Price arrays are kept for the next build; only derived arrays are released, with
                // label arrays cleared before being nulled.
                tabMarks = null;
                tabHover = null;
                tabIcons = null;
                tabTextIds = null;
                bonusMarks = null;
                bonusHover = null;
                bonusIcons = null;
                bonusTextIds = null;
                gridMarks = null;
                gridHover = null;
                gridIcons = null;
                gridTextIds = null;
                itemMarks = null;
                itemHover = null;
                itemIcons = null;
                itemTextIds = null;
                pageMarks = null;
                pageHover = null;
                pageIcons = null;
                pageTextIds = null;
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
                clickPending = true;
                // Clicks on menu 42: item 13 leaves the shop, 17 is ignored, and any other item is
                // taken as a section number and opened with selection and scroll reset. Clearing
                // initialized skips the owned-row effect 25 on the first press after the switch.
                if (clickedMenu == 42 && listClicked) {
                    switch (clickedItem) {
                        case 13 -> {
                            if (!backEnabled) {
                                queueEffect(0);
                            }
                            resetAndQueue(true, true);
                            levelIndex = 0;
                            ScreenBase.selected = 0;
                            lastRow = 1;
                        }
                        case 17 -> {
                        }
                        default -> {
                            initialized = false;
                            levelIndex = 0;
                            lastRow = 1;
                            queueEffect(9);
                            beginSection(clickedItem);
                            ScreenBase.resetScroll();
                        }
                    }
                }
                // Selection runs every frame, then the slider syncs as in runStep, with lastRow
                // keeping the scroll so showGridPage can restore it.
                refreshSelection();
                if (handleInput(2)) {
                    dragX = -ScreenBase.scrollPos;
                    updateSliderLayout();
                    lastRow = ScreenBase.scrollPos;
                }
                if (updateSlider()) {
                    lastRow = ScreenBase.scrollPos = -dragX;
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
        currentSection = section;
        switch (section) {
            case 3 -> {
                listFirst = 168;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(gridMarks, gridHover, gridTextIds, gridIcons, gridLabels, gridPrices, listFirst);
            }
            case 4 -> {
                listFirst = 169;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(itemMarks, itemHover, itemTextIds, itemIcons, itemLabels, itemPrices, listFirst);
            }
            case 5 -> {
                listFirst = 170;
                ScreenBase.setItemValue(43, 2, 25);
                showGridPage(bonusMarks, bonusHover, bonusTextIds, bonusIcons, bonusLabels, bonusPrices, listFirst);
            }
            case 6 -> {
                listOffset = 1;
                listFirst = 171;
                ScreenBase.setItemValue(43, 2, 10);
                showGridPage(pageMarks, pageHover, pageTextIds, pageIcons, pageLabels, pagePrices, listFirst);
            }
            case 7 -> {
                listFirst = 174;
                ScreenBase.setItemValue(43, 2, 20);
                showGridPage(tabMarks, tabHover, tabTextIds, tabIcons, tabLabels, tabPrices, listFirst);
            }
        }
        for (int k = 3; k <= 7; ++k) {
            ScreenBase.setItemHighlighted(42, k, false);
            ScreenBase.setItemDimmed(42, k, true);
        }
        ScreenBase.setItemHighlighted(42, section, true);
        ScreenBase.setItemDimmed(42, section, false);
        // Same slider geometry as runStep, anchored on item 42/16.
        int halfWidth = spriteSheets[8].frameWidth(78) / 2;
        boxX = 42;
        boxY = 16;
        ScreenBase.locateItem(boxX, boxY);
        panelY = ScreenBase.itemY - (halfWidth << 1);
        panelX = ScreenBase.itemX + halfWidth;
        scrollX = 0;
        offsetY = -ScreenBase.scrollHeight;
        dragX = -ScreenBase.scrollPos;
        dragState = 1;
        animating2 = false;
        updateSliderLayout();
    }

    /**
     * Makes the given arrays the active set that refreshSelection and markUnavailable write, then
     * opens list 42 and binds only non-null columns. Owned rows are relabelled before binding
     * except in section 7, whose rows are counters rather than flags. The scroll restarts at
     * levelIndex, clamped at 0, with lastRow.
     */
    private static final void showGridPage(int[] marks, int[] hover, int[] textIds, int[] icons, String[] names, int[] prices, int flagId) {
        ScreenBase.resetLayout();
        activeMarks = marks;
        activeTextIds = textIds;
        activeLabels = names;
        activeIcons = icons;
        activePrices = prices;
        activeHover = hover;
        if (flagId >= 0) {
            if (currentSection != 7) {
                markUnavailable(flagId, activeLabels.length);
            }
        }
        ScreenBase.openList(42, 15, 43, -1, 6, false);
        ScreenBase.setItemTextId(43, 5, 2090);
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
        startScroll(levelIndex >= 0 ? levelIndex : 0, false, lastRow);
    }

    private static final void markUnavailable(int kind, int count) {
        // Each row whose flag bit (index + listOffset) is set gets text 2212 and loses its mark,
        // so an owned row never shows as chosen; the active arrays must already be set.
        for (int index = 0; index < count; ++index) {
            if (testFlag(kind, index + listOffset)) {
                activeLabels[index] = MathUtil.getText(2212);
                activeMarks[index] = 0;
            }
        }
    }

    /**
     * Needs activeMarks and activePrices set and ScreenBase.selected inside them, because both are
     * indexed without bounds checks.
     */
    private static final void refreshSelection() {
        levelIndex = ScreenBase.selected;
        if (ScreenBase.selectPressed) {
            if (initialized) {
                if (testFlag(listFirst, levelIndex + listOffset)) {
                    queueEffect(25);
                }
            } else {
                initialized = true;
            }
            fillIntBlock(activeMarks);
            activeMarks[levelIndex] = 1;
            if (listFirst >= 0) {
                if (currentSection != 7) {
                    markUnavailable(listFirst, activeLabels.length);
                }
            }
            clickPending = true;
        } else if (activeHover != null) {
            fillIntBlock(activeHover);
            if (ScreenBase.hovered == ScreenBase.selected) {
                if (ScreenBase.selected != -1) {
                    activeHover[ScreenBase.hovered] = 1;
                }
            }
        }
        // In sections 3 to 6 an owned row stops here, so it can be marked but never bought;
        // section 7 has no such check, so its rows can be bought repeatedly.
        switch (currentSection) {
            case 3 -> {
                if (testFlag(168, levelIndex)) {
                    return;
                }
                break;
            }
            case 4 -> {
                if (testFlag(169, levelIndex)) {
                    return;
                }
                break;
            }
            case 5 -> {
                if (testFlag(170, levelIndex)) {
                    return;
                }
                break;
            }
            case 6 -> {
                if (testFlag(171, levelIndex + listOffset)) {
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
                // requiredAmount keeps the price and entry 13 opens. Example: price 500 with 300
                // available.
                if (activePrices[levelIndex] > readInt(218)) {
                    queueEffect(25);
                    requiredAmount = activePrices[levelIndex];
                    buildEntry(13, 13, true);
                    return;
                }
                if (initialized) {
                    queueEffect(1);
                }
                if (listFirst >= 0) {
                    switch (currentSection) {
                        // Sections 3 to 6 set the ownership flag; section 6 also writes selected +
                        // 1 into byte 103, the byte isSlotFilled reads for slots 0..2. Section 7
                        // instead increments a 16-bit counter at listFirst + 2 * selected, so row
                        // 2 updates offset 178.
                        default -> {
                            setFlag(listFirst, ScreenBase.selected + listOffset, true);
                            if (currentSection == 6) {
                                int page = ScreenBase.selected + 1;
                                boardBytes[103] = (byte) page;
                                refreshStats();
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
                    // levelIndex, which was copied from it at the start.
                    addScore(-activePrices[ScreenBase.selected], false);
                }
                initialized = false;
                markDirty(true, false);
                // Marks are redrawn right after buying so the bought row already shows text 2212
                // this frame.
                fillIntBlock(activeMarks);
                activeMarks[levelIndex] = 1;
                if (listFirst >= 0) {
                    if (currentSection != 7) {
                        markUnavailable(listFirst, activeLabels.length);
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
            ScreenBase.setItemText(54, index + 10, heldSymbols[index] >= 0 ? String.valueOf(heldSymbols[index]) : "-");
        }
    }
}
