/**
 * Runs several menu screens through per-screen update methods that each take a state value: 0
 * builds the screen's items, 1 resets fields when leaving, 2 handles input every frame, and 3
 * returns at once. The screens talk to each other only through the static fields, so one screen
 * stores values that a later one reads. For example, showDialog stores dialogAmount and
 * dialogNextScreen before queueing screen 40, and updateResult then adds that amount and moves on
 * to that screen. Navigation goes through queueScreen, changeScreen, switchScreen, goBack and
 * dropHistory. Command keys become actions through the parallel actionKeys and actionIds arrays.
 */
public final class GameScreen extends ScreenBase {
    private static boolean started = false;
    private static boolean firstRun = true;
    public static int activeIndex = -1;
    private static int previousScreen = -1;
    private static boolean busy;
    private static int[] scratchValues = new int[5];
    private static int frameTimer;
    private static byte[] resourceData;
    private static int[] lookupTable;
    private static boolean optionEnabled;
    private static int stateTimer;
    private static boolean waiting = false;
    private static boolean ready;
    private static boolean blocked;
    private static int frameCount;
    private static int tickCount;
    private static boolean locked;
    private static boolean active;
    private static int[] slotValues;
    private static int[] slotCounts;
    private static int[] slotLimits;
    private static boolean dirty;
    private static boolean refreshPending;
    private static String statusText;
    private static boolean needsRepaint;
    private static int effectState;
    private static boolean soundOn;
    private static boolean autoCollect;
    private static int stepIndex;
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    private static int phase;
    private static int phaseCounter;
    private static int currentMenu;
    private static int targetScreen;
    private static int requiredAmount;
    /**
     * Parallel with actionIds: key actionKeys[i] maps to action actionIds[i]. The lookup in
     * updateMainMenu scans linearly and takes the first match.
     */
    private static int[] actionKeys;
    private static int[] actionIds;
    private static int transitionType;
    private static boolean waitingForResult;
    private static int screenId;
    private static int maxPurchase;
    private static int panelTitle;
    private static boolean panelVisible;
    private static boolean panelWrap;
    private static String panelText;
    private static int dialogAmount;
    private static int dialogNextScreen;
    private static int helpTextX;
    private static int helpTextY;
    private static boolean alternateHelp;
    private static boolean helpScrollable;
    private static boolean selectedPrimary;
    private static boolean selectedSecondary;
    private static int selectedItem;
    private static boolean selectionConfirmed;
    private static int currentSlot;
    /**
     * Holds the last status from MathUtil.pollPurchase. updateMainMenu polls again only while this
     * equals 9 (with waitingForResult set) or 1 (on screens 43 and 45), so those two values mark a
     * purchase still in progress.
     */
    private static int purchaseResult;
    private static int slotOffset;
    private static int menuId;
    private static int nameCount;
    private static int[] itemStates;
    /**
     * An entry that is null or a single space counts as empty everywhere; buildMenuItems also
     * counts "" as empty.
     */
    private static String[] names;
    private static int[] itemIndexes;
    private static int[] itemIcons;
    private static int[] itemMarks;
    private static String[] itemLabels;
    private static String[] itemHints;
    private static int[] itemTextIds;
    private static int[] iconRefs;
    private static int[] markRefs;
    private static int purchaseType;
    private static int selectedColumn;
    private static int purchaseFlag;
    private static int purchaseOffset;
    private static boolean showResult;
    private static int[] upgradePrices;
    private static int[] boostPrices;
    private static int[] rewardTable;
    private static String[] descriptions;
    private static int[] bonusTable;
    private static boolean purchasePending;
    private static int[] itemPrices;
    private static boolean restartRequested;
    private static int bonusIndex;
    private static int pendingBet;
    private static int pendingLines;
    private static int stakeLevel;
    private static boolean stakePaid;
    private static boolean autoPlay;
    private static int hintCount;
    private static short[][] shortTables;
    private static boolean showEnding;
    private static int gridSelection;
    private static int boostIndex;
    public static Player currentPlayer;
    public static int playerCount;
    private static Player mainPlayer;
    private static Player lowStakesPlayer;
    public static Player highStakesPlayer;
    /**
     * isGridUsable requires twice this amount for highStakesPlayer and this amount for
     * lowStakesPlayer. The options slider also derives its minimum from it.
     */
    private static int minimumChips;
    public static int difficulty;
    private static int rewardIndex;
    private static int unlockCost;
    private static int chipLimit;
    /**
     * Slider and purchase values count whole units, and they are multiplied by chipUnit to give
     * chips. For example, 3 units at a chipUnit of 50 add 150 chips.
     */
    private static int chipUnit;
    private static int[] rewardAmounts;
    private static boolean extendedMode;
    private static byte[] packedData;
    /**
     * The slider fields are shared by the options purchase slider (horizontal) and the help text
     * scroll (vertical). Whichever screen set them last owns them, which is why updateHelp state 1
     * resets sliderValue and sliderOffset.
     */
    private static int sliderStart;
    private static int sliderLength;
    private static int sliderMin;
    private static int sliderMax;
    private static int sliderStep;
    private static int sliderValue;
    private static int sliderOffset;
    private static int sliderScreen;
    private static int sliderItem;
    private static boolean sliderVertical;
    private static boolean confirmAlt;
    private static byte[] profileData;
    private static byte[] statsData;
    private static byte[] scoreData;
    private static int columnStep;
    private static int columnOffset;
    private static int lastResult;
    private static boolean repaint;
    private static boolean skipFrame;
    private static boolean tutorialShown;
    private static String[] menuTexts;
    private static byte[] inputBuffer;
    private static boolean commandPending;
    private static int commandScreen;
    private static int commandKey;
    private static byte[] settings;
    private static boolean saving;
    private static int regionIndex;
    /**
     * regionLinks and regionCodes are both indexed by regionIndex, so they must be at least
     * regionIndex + 1 long.
     */
    private static String[] regionLinks;
    private static byte[] regionCodes;
    private static boolean confirmChosen;
    private static boolean keepConfirm;

    /**
     * Drives the menu whose id is in currentMenu. State 0 draws it with transitionType and
     * initializes its items, 1 clears waitingForResult and shows item 7 of screen 76, and 2 polls
     * purchase status and then dispatches a pending command.
     */
    private static void updateMainMenu(int state) {
        switch (state) {
            case 0:
                repaint = true;
                drawScreen(transitionType);
                disableAllItems();
                initItemState(currentMenu, 4);
                if (previousScreen != 28) {
                    return;
                }
                break;
            case 1:
                waitingForResult = false;
                ScreenBase.setItemVisible(76, 7, true);
                break;
            case 2:
                // On menu 51 the cursor jumps to a random item between 16 and 31. hintCount limits
                // this to three jumps.
                if (currentMenu == 51 && hintCount < 3) {
                    ScreenBase.setCursor(51, MathUtil.random(16, 31));
                    hintCount++;
                }
                // The poll sits inside the condition, so && short-circuits and pollPurchase runs
                // only while the status is 9. Once the status changes, a result of 10 leads to
                // screen 24 and any other result leads to screen 21.
                if (waitingForResult && purchaseResult == 9 && (purchaseResult = MathUtil.pollPurchase()) != 9) {
                    clearMenuItems(currentMenu);
                    if (purchaseResult == 10) {
                        changeScreen(24, 13, false);
                    } else {
                        changeScreen(21, 13, false);
                    }
                }
                // On screens 43 and 45 a status of 1 is polled again. A new status of 3 or 8 leads
                // to screen 21, and 3 also clears bit 0 of flag 213 first. Any other status sets
                // showResult and goes back.
                if ((screenId == 43 | screenId == 45) && purchaseResult == 1
                        && (purchaseResult = MathUtil.pollPurchase()) != 1) {
                    clearMenuItems(currentMenu);
                    if (purchaseResult == 3 | purchaseResult == 8) {
                        if (purchaseResult == 3) {
                            setFlag(213, 0, false);
                        }
                        changeScreen(21, 13, false);
                    } else {
                        showResult = true;
                        goBack(true, true);
                    }
                }
                // A command is handled only when it is pending and was issued for the menu shown
                // now. Every action branch ends by setting repaint and returning.
                if (commandScreen == currentMenu && commandPending) {
                    repaint = true;
                    clearMenuItems(currentMenu);
                    // map the pressed command key to its action id
                    int key = commandKey;
                    int index = 0;
                    int action;
                    // When no key matches, action becomes -1, and that value falls through to the
                    // default branch below.
                    while (true) {
                        if (index >= actionKeys.length) {
                            action = -1;
                            break;
                        }
                        if (actionKeys[index] == key) {
                            action = actionIds[index];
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
                            changeScreen(3, 13, false);
                            break;
                        // Confirms a selection. On menu 47 the focus becomes the cursor position.
                        // On menu 48 cursor positions 0 to 2 focus name 1 when more than one name
                        // exists, which matches the labels buildMenuItems gives slots 0 to 2. Menu
                        // 48 also sets bit cursorPos of flag 273.
                        case 2:
                            if (hasSelection()) {
                                ScreenBase.nextScreenIndex = 0;
                                queueEffect(1);
                                int focusTarget = 0;
                                switch (menuId) {
                                    case 47:
                                        focusTarget = ScreenBase.cursorPos;
                                        break;
                                    case 48:
                                        focusTarget = nameCount != 1 && ScreenBase.cursorPos <= 2 ? 1 : 0;
                                        setFlag(273, ScreenBase.cursorPos, true);
                                        markDirty(false, true);
                                        break;
                                    default:
                                        break;
                                }
                                // skip empty name entries
                                while (names[focusTarget] == null || names[focusTarget].equals(" ")) {
                                    focusTarget++;
                                }
                                selectedItem = focusTarget;
                                showResult = true;
                                selectionConfirmed = true;
                            }
                            goBack(true, true);
                            break;
                        case 4:
                            break;
                        case 5:
                            queueEffect(1);
                            if (hasSelection()) {
                                showResult = false;
                            }
                            // This order matters: a status of 7 forces showResult back to true
                            // even after a selection has cleared it.
                            if (purchaseResult == 7) {
                                showResult = true;
                            }
                            goBack(true, true);
                            break;
                        case 6:
                            queueEffect(1);
                            if (hasSelection()) {
                                if (screenId != 45) {
                                    queueScreen(45, true, true, true);
                                } else {
                                    goBack(true, true);
                                }
                            }
                            break;
                        case 7:
                            queueEffect(1);
                            changeScreen(25, 13, false);
                            break;
                        case 8: {
                            queueEffect(1);
                            // Builds a fresh Player holding chipLimit chips with its hand reset,
                            // then applies it in place of the current one.
                            Player newPlayer = new Player(0, -1);
                            newPlayer.setChips(chipLimit);
                            newPlayer.resetHand();
                            applyPlayer(newPlayer);
                            goBack(true, true);
                            break;
                        }
                        case 9:
                            queueEffect(0);
                            queueScreen(45, true, true, true);
                            break;
                        case 10:
                            // Clears the pending bet, lines and autoplay before trying to pay the
                            // stake at stakeLevel. On success stakePaid is set and the screen goes
                            // back. Otherwise requiredStake() is stored in requiredAmount before
                            // screen 13 opens.
                            pendingBet = -1;
                            pendingLines = -1;
                            autoPlay = false;
                            queueEffect(1);
                            resetBets();
                            if (tryPayStake(stakeLevel, false)) {
                                stakePaid = true;
                                goBack(true, true);
                                break;
                            }
                            requiredAmount = requiredStake();
                            changeScreen(13, 13, false);
                            break;
                        case 11:
                            queueEffect(0);
                            resetBets();
                            pendingBet = -1;
                            pendingLines = -1;
                            queueScreen(5, true, true, true);
                            autoPlay = false;
                            break;
                        case 14:
                            queueEffect(1);
                            // Coming from screen 45 before the tutorial is shown, one history
                            // entry is dropped first, so goBack works on the shortened history.
                            if (previousScreen == 45 && !tutorialShown) {
                                dropHistory(1);
                            }
                            goBack(true, true);
                            break;
                        case 15:
                            queueEffect(1);
                            // A negative purchaseFlag skips the grant and the charge, but the
                            // pending state is still cleared below.
                            if (purchaseFlag >= 0) {
                                switch (purchaseType) {
                                    case 7: {
                                        // For type 7, purchaseFlag is a base offset into two-byte
                                        // counters, one per cursor position, and the counter there
                                        // goes up by one. For example, base 174 with cursor 3
                                        // reads and writes at 180. Other types set bit cursorPos +
                                        // purchaseOffset of flag purchaseFlag instead.
                                        short amount = (short) getShortValue(purchaseFlag + (ScreenBase.cursorPos << 1));
                                        setShortValue(purchaseFlag + (ScreenBase.cursorPos << 1), amount + 1);
                                        break;
                                    }
                                    default:
                                        setFlag(purchaseFlag, ScreenBase.cursorPos + purchaseOffset, true);
                                        break;
                                }
                                // The price is taken from itemPrices at the cursor position and
                                // deducted through a negated addScore.
                                addScore(-itemPrices[ScreenBase.cursorPos], false);
                            }
                            purchasePending = false;
                            markDirty(true, false);
                            goBack(true, true);
                            break;
                        case 16:
                        case 17:
                            // Action 16 stores true and 17 stores false in both confirmChosen and
                            // keepConfirm. updateResult then skips its effect when keepConfirm is
                            // true.
                            confirmChosen = nextAction == 16;
                            keepConfirm = nextAction == 16;
                            keepConfirm = confirmChosen;
                            goBack(true, false);
                            break;
                        case 18:
                            queueEffect(1);
                            queueScreen(42, true, true, false);
                            break;
                        case 19: {
                            queueEffect(1);
                            // gridSelection minus 9 picks a line of a 4x4 grid of two-byte
                            // counters at offset 174. Values below 4 pick a row (entries
                            // index*4+i) and larger ones a column (entries index%4 + 4i). For
                            // example, gridSelection 10 gives index 1, which decrements entries 4
                            // to 7 at offsets 182 to 188. gridSelection 14 gives index 5, which
                            // decrements entries 1, 5, 9 and 13.
                            int selectedIndexA = gridSelection - 9;
                            for (int i = 0; i < 4; i++) {
                                short amount = (short) getShortValue(174 + ((selectedIndexA < 4
                                        ? (selectedIndexA << 2) + i
                                        : selectedIndexA % 4 + (i << 2)) << 1));
                                setShortValue(174 + ((selectedIndexA < 4
                                        ? (selectedIndexA << 2) + i
                                        : selectedIndexA % 4 + (i << 2)) << 1), amount - 1);
                                // Two labels on screen 71 are set to the decremented count for
                                // each of the four entries.
                                ScreenBase.setItemText(71, 153 + (selectedIndexA << 2) + i, String.valueOf(amount - 1));
                                ScreenBase.setItemText(71, 153 + (selectedIndexA > 4
                                        ? selectedIndexA % 4 + (i << 2)
                                        : selectedIndexA + 16 + (i << 2)), String.valueOf(amount - 1));
                            }
                            markDirty(true, false);
                            // After the four decrements, 1000 is added through addScore.
                            addScore(1000, false);
                            goBack(true, true);
                            break;
                        }
                        case 20:
                            queueEffect(1);
                            changeScreen(0, 8, false);
                            break;
                        case 21:
                            queueEffect(1);
                            // Difficulty 4 leads to screen 13. Otherwise the screen is 29 in
                            // extended mode and 5 in normal mode.
                            if (difficulty == 4) {
                                switchScreen(13);
                                break;
                            }
                            switchScreen(extendedMode ? 29 : 5);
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
                                    dropHistory(2);
                                    queueScreen(43, true, true, false);
                                    repaint = true;
                                    return;
                                case 10:
                                    dropHistory(2);
                                    queueScreen(43, true, true, false);
                                    columnOffset = 0;
                                    columnStep = 1;
                                    repaint = true;
                                    return;
                                case 41:
                                    dropHistory(1);
                                    queueScreen(43, true, true, false);
                                    selectedColumn = 0;
                                    repaint = true;
                                    return;
                                default:
                                    queueScreen(43, true, true, false);
                                    repaint = true;
                                    return;
                            }
                        case 23: {
                            queueEffect(1);
                            // Increments the two-byte counter for boostIndex at offset 174 +
                            // 2*boostIndex. The price is always boostPrices[0], whatever the
                            // index.
                            short amount = (short) getShortValue(174 + (boostIndex << 1));
                            setShortValue(174 + (boostIndex << 1), amount + 1);
                            addScore(-boostPrices[0], false);
                            markDirty(true, true);
                            goBack(true, true);
                            break;
                        }
                        // Sets skipFrame and then shares action 24's path: effect 1, clear
                        // lastResult, switch to screen 5.
                        case 32:
                            skipFrame = true;
                            // falls through
                        case 24:
                            queueEffect(1);
                            lastResult = -1;
                            switchScreen(5);
                            break;
                        case 25:
                            queueEffect(1);
                            // The value read from flag 218 must cover unlockCost. If it does, the
                            // cost is deducted and screen 25 is queued. If not, the cost is stored
                            // in requiredAmount and screen 14 opens.
                            if (getFlagValue(218) >= unlockCost) {
                                addScore(-unlockCost, true);
                                queueScreen(25, true, true, true);
                                break;
                            }
                            requiredAmount = unlockCost;
                            changeScreen(14, 0, true);
                            break;
                        case 26:
                            queueEffect(0);
                            switchScreen(extendedMode ? 29 : 5);
                            break;
                        case 29: {
                            queueEffect(1);
                            // The cursor position is both the bit set in flag 171 and the level
                            // stored as a byte in settings[103]. The price index is cursorPos - 1,
                            // so level 1 costs upgradePrices[0] and the cursor must be at least 1.
                            setFlag(171, ScreenBase.cursorPos, true);
                            int level = ScreenBase.cursorPos;
                            settings[103] = (byte) level;
                            refreshStats();
                            addScore(-upgradePrices[ScreenBase.cursorPos - 1], false);
                            markDirty(true, true);
                            updateSelected();
                            goBack(true, true);
                            break;
                        }
                        case 30:
                            // Only a status of 3 acts: it clears the flag 273 bit of the first
                            // free slot, if one exists, and polls the status again.
                            if (purchaseResult == 3) {
                                queueEffect(1);
                                if (findFreeSlot() >= 0) {
                                    setFlag(273, findFreeSlot(), false);
                                }
                                purchaseResult = MathUtil.pollPurchase();
                            }
                            goBack(true, true);
                            break;
                        case 31: {
                            queueEffect(1);
                            // Adds half the bonus value using integer division, so a value of 75
                            // adds 37.
                            addScore(bonusValue(bonusIndex) / 2, false);
                            // bonus flags are stored in groups of eight
                            index = bonusIndex;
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
                            // Slot flags are collected straight away only when autoCollect is on
                            // and a player exists.
                            if (autoCollect && currentPlayer != null) {
                                collectSlotFlags((boolean[]) null);
                            }
                            markDirty(true, false);
                            goBack(true, true);
                            break;
                        }
                        case 33:
                            queueEffect(1);
                            restartRequested = true;
                            goBack(true, true);
                            break;
                        case 34:
                            effect = 0;
                            queueEffect(effect);
                            goBack(true, true);
                            break;
                        // Reached by the unmatched value -1 and by every id without its own case.
                        // Effect 1 is used only when the target screen is 13 and nothing is
                        // selected; otherwise effect 0.
                        default:
                            purchasePending = false;
                            effect = targetScreen == 13 && !hasSelection() ? 1 : 0;
                            queueEffect(effect);
                            goBack(true, true);
                            break;
                    }
                    repaint = true;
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
     * Confirmation screen. State 0 picks label 14 or 13 by confirmAlt. In state 2, pressing item
     * 84 in phase 9 ends on the ending text panel (extended mode with showEnding), screen 29
     * (extended mode) or screen 5; any other phase opens screen 17.
     */
    private static void updateConfirm(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                updateConfirmLabel(confirmAlt ? 14 : 13);
                initItemState(84, 2);
                drawScreen(8);
                return;
            case 2:
                if (isPressed(84)) {
                    updateConfirmLabel(1);
                    if (phase == 9) {
                        if (extendedMode) {
                            if (showEnding) {
                                showTextPanel(MathUtil.getString(1103), true, 3, true, true);
                                return;
                            }
                            switchScreen(29);
                            return;
                        }
                        switchScreen(5);
                        return;
                    }
                    changeScreen(17, 0, true);
                }
                break;
            default:
                break;
        }
    }

    private static void updateOptions(int state) {
        switch (state) {
            case 0: {
                // maxPurchase is the flag 218 value in units, capped at chipLimit / chipUnit. For
                // example, a value of 30 with unit 10 and limit 200 gives 300 chips, which exceeds
                // 200, so the cap of 20 units applies.
                int credits = getFlagValue(218);
                maxPurchase = credits * chipUnit < chipLimit ? credits : chipLimit / chipUnit;
                // A current player with no chips during phase 0 switches the tags of items 4 and 9
                // to the alternate strings.
                boolean isEmpty = currentPlayer.chips <= 0 && phase == 0;
                resetItems(false);
                ScreenBase.setItemTag(15, 4, isEmpty ? 1064 : 1077);
                ScreenBase.setItemTag(15, 9, isEmpty ? 1065 : 1078);
                drawScreen(4);
                initItemState(15, 4);
                // The slider track is the item's width minus one full knob frame, so the knob's
                // centre stays inside the item at both ends.
                int halfWidth = sprites[6].getFrameWidth(10) / 2;
                sliderScreen = 15;
                sliderItem = 22;
                ScreenBase.setCursor(sliderScreen, sliderItem);
                int left = ScreenBase.originX;
                sliderLength = ScreenBase.width - (halfWidth << 1);
                sliderStart = left + halfWidth;
                // The minimum is twice minimumChips, converted to units. For example, minimum 50
                // with unit 25 gives 4 units, and the slider starts there.
                sliderMin = (minimumChips << 1) / chipUnit;
                sliderMax = maxPurchase;
                sliderStep = 1;
                sliderValue = sliderMin;
                sliderVertical = false;
                updateSliderLayout();
                // Shows the range as chip amounts, minimum and maximum units each multiplied by
                // chipUnit.
                ScreenBase.setItemText(15, 15,
                        new StringBuffer().append(formatNumber(sliderMin * chipUnit, true)).append("/")
                                .append(formatNumber(maxPurchase * chipUnit, true)).toString());
                return;
            }
            case 1:
                panelText = null;
                break;
            case 2:
                if (isPressed(15)) {
                    // Button 2 buys sliderValue units. If the flag 218 value is below that, the
                    // amount goes to requiredAmount and screen 13 opens. Otherwise the units are
                    // deducted and sliderValue*chipUnit chips are added, and the main player's
                    // hand is evaluated again.
                    switch (getPressedValue(15)) {
                        case 2:
                            queueEffect(1);
                            if (getFlagValue(218) < sliderValue) {
                                requiredAmount = sliderValue;
                                changeScreen(13, 13, true);
                                return;
                            }
                            addScore(-sliderValue, true);
                            currentPlayer.addChips(sliderValue * chipUnit);
                            if (currentPlayer == mainPlayer) {
                                currentPlayer.evaluateHand();
                            }
                            goBack(true, true);
                            break;
                        case 3:
                            // Button 3 in phase 0 with a player who can no longer play picks the
                            // reward by player count. More than three players moves to phase
                            // counter 10 with no reward. Otherwise rewardAmounts[playerCount - 1]
                            // is added first and the counter becomes 9.
                            if (!isGridUsable(currentPlayer) && phase == 0) {
                                rewardIndex = playerCount - 1;
                                if (playerCount > 3) {
                                    phaseCounter = 10;
                                    updatePhase();
                                } else {
                                    addScore(rewardAmounts[rewardIndex], true);
                                    phaseCounter = 9;
                                    updatePhase();
                                }
                            } else {
                                queueEffect(0);
                            }
                            goBack(true, true);
                            break;
                        default:
                            break;
                    }
                    // Stats are refreshed after any press on screen 15, including values with no
                    // case. The slider updates only on frames without a press.
                    refreshStats();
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
     * least 2*minimumChips. For example, with a minimum of 100, a high stakes player with 150
     * chips fails, a low stakes player with 150 passes, and any player with 0 fails.
     */
    private static boolean isGridUsable(Player node) {
        if (node == highStakesPlayer && node.chips < minimumChips << 1) {
            return false;
        }
        if (node == lowStakesPlayer && node.chips < minimumChips) {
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
        panelText = text;
        panelTitle = title;
        panelVisible = true;
        panelWrap = autoTruncate;
        queueScreen(39, allowExit, true, cDialog);
    }

    /**
     * Shows the message with string 2440 as its note. The dialog grants 5000 and then leads to
     * screen 5.
     */
    private static void showError(String message) {
        showDialog(5000, 5, message, MathUtil.getString(2440));
    }

    /**
     * The amount and the next screen are only stored here. updateResult adds the amount when
     * screen 40 starts and queues the next screen when its button 2 is pressed.
     */
    private static void showDialog(int amount, int nextScreen, String note, String message) {
        dialogAmount = amount;
        dialogNextScreen = nextScreen;
        ScreenBase.setItemText(77, 8, message);
        ScreenBase.setItemText(77, 7, note);
        queueScreen(40, true, true, false);
    }

    private static void updateResult(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                initItemState(77, 4);
                // A flag 218 value of exactly -1 is first raised by one, and only then is
                // dialogAmount added.
                if (getFlagValue(218) == -1) {
                    addScore(1, false);
                }
                addScore(dialogAmount, false);
                markDirty(false, true);
                repaint = true;
                return;
            case 2:
                if (getPressedValue(77) == 2) {
                    // When keepConfirm is set, no effect is queued before moving on.
                    if (!keepConfirm) {
                        queueEffect(1);
                    }
                    queueScreen(dialogNextScreen, true, true, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A timed sequence. State 0 restarts phaseCounter at 0. Every frame of state 2 updates the
     * phase, acts on it and then advances the counter, so each action repeats for as many frames
     * as its phase lasts.
     */
    private static void updateBrowse(int state) {
        switch (state) {
            case 0:
                resetItems(false);
                initItemState(85, 4);
                phaseCounter = 0;
                updatePhase();
                return;
            case 2:
                updatePhase();
                switch (phase) {
                    case 0:
                        clearRoundState();
                        purchaseResult = 0;
                        break;
                    case 1:
                        // Suspends and then opens the link chosen by regionIndex.
                        MathUtil.suspend();
                        MathUtil.openUrl(regionLinks[regionIndex]);
                        break;
                    case 2:
                        saving = true;
                        saveGame(false);
                        break;
                    // Every phase above 2 refreshes stats, marks data dirty and shows string 250
                    // with title 12, which turns autoTruncate on.
                    default:
                        refreshStats();
                        markDirty(true, true);
                        showMessageWithFlags(MathUtil.getString(250), 12, false, true);
                        repaint = true;
                        break;
                }
                phaseCounter++;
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
                ScreenBase.setCursor(91, 4);
                String title;
                if (!alternateHelp) {
                    // The title is helpTextId's string, or string 2644 in alternate mode,
                    // formatted with the region code.
                    title = MathUtil.formatWithNumber(MathUtil.getString(ScreenBase.helpTextId), regionCodes[regionIndex]);
                } else {
                    title = MathUtil.formatWithNumber(MathUtil.getString(2644), regionCodes[regionIndex]);
                }
                ScreenBase.setItemText(91, 4, title);
                // Bit 0 of flag 274 records that help has been opened; it is set only when still
                // clear.
                if (!testFlag(274, 0)) {
                    setFlag(274, 0, true);
                }
                fonts[0].prepare();
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(0);
                if (alternateHelp) {
                    // Alternate help joins strings 2658 to 2669, each followed by a blank line.
                    // Entry 2667 is replaced by 2670 when nothing is selected.
                    for (int i = 2658; i <= 2669; i++) {
                        if (i == 2667 && !hasSelection()) {
                            buffer.append(new StringBuffer().append(MathUtil.getString(2670)).append("\n\n").toString());
                        } else {
                            buffer.append(new StringBuffer().append(MathUtil.getString(i)).append("\n\n").toString());
                        }
                    }
                } else {
                    // The platform "http_2d" uses strings 2633 to 2637 and others use 2628 to
                    // 2632. The last string takes the current label, so it is added only when that
                    // label is neither null nor a single space.
                    int start = "http_2d".equals(platformName()) ? 2633 : 2628;
                    int end = "http_2d".equals(platformName()) ? 2637 : 2632;
                    // the last entry is left out for region codes 10 and 11
                    for (int i = start; i <= end
                            && (i != end || regionCodes[regionIndex] != 11 && regionCodes[regionIndex] != 10); i++) {
                        if (i != end) {
                            if (i != 2636 && i != 2631) {
                                buffer.append(new StringBuffer().append(MathUtil.getString(i)).append("\n\n").toString());
                            } else {
                                buffer.append(new StringBuffer().append(MathUtil.getString(i)).append("\n\n").toString());
                            }
                        } else if (currentLabel() != null && !" ".equals(currentLabel())) {
                            buffer.append(formatString(i, new StringBuffer().append(" ").append(currentLabel()).toString()));
                        }
                    }
                }
                String text = buffer.toString();
                ScreenBase.setItemText(91, 10, text);
                ScreenBase.setCursor(91, 10);
                // Height is the first value of layoutText's result times the line height plus
                // spacing. For example, 12 with a line height of 14 and spacing of 2 gives 192
                // pixels.
                int textHeight = fonts[0].layoutText(text, ScreenBase.width, false)[0]
                        * (fonts[0].getLineHeight() + fonts[0].getLineSpacing());
                ScreenBase.setCursor(91, 9);
                // The origin and size read here are those of item 9, selected just above.
                // Scrolling turns on only when the text is taller than that item.
                if (helpScrollable = textHeight > ScreenBase.height) {
                    // Scroll offsets run from -originY down to the point where the text's bottom
                    // meets the item's bottom. For example, originY 40, height 200 and text 300
                    // give a range of -40 to 60, starting at -40.
                    int viewOriginY = -ScreenBase.originY;
                    int viewFinalY = -(ScreenBase.originY + ScreenBase.height - textHeight);
                    int startY = viewOriginY;
                    ScreenBase.setCursor(91, 8);
                    int arrowHeight = sprites[ScreenBase.itemSprite].getFrameHeight(ScreenBase.itemFrame);
                    sliderScreen = 91;
                    sliderItem = 6;
                    ScreenBase.setCursor(sliderScreen, sliderItem);
                    int top = ScreenBase.originY;
                    // The vertical track is item 6's height minus the heights of the two arrows,
                    // one at each end.
                    sliderLength = ScreenBase.height - (arrowHeight << 1);
                    sliderStart = top + arrowHeight;
                    sliderMin = startY;
                    sliderMax = viewFinalY;
                    sliderValue = startY;
                    sliderStep = 1;
                    sliderVertical = true;
                    updateSliderLayout();
                }
                ScreenBase.setItemVisible(91, 3, helpScrollable);
                ScreenBase.setItemVisible(91, 8, helpScrollable);
                repaint = true;
                ScreenBase.setItemX(91, 10, helpTextX);
                ScreenBase.setItemY(91, 10, helpTextY);
                return;
            }
            case 1:
                // Resets the shared slider position so the next screen that uses it starts from
                // zero.
                resetItems(false);
                sliderValue = 0;
                sliderOffset = 0;
                break;
            case 2:
                switch (getPressedValue(91)) {
                    case 5:
                        queueEffect(0);
                        goBack(true, true);
                        break;
                    default:
                        break;
                }
                if (helpScrollable) {
                    // A drag applies only when no other pointer is active and the pointer is
                    // inside item 9. The vertical pointer delta shifts sliderValue, which is
                    // clamped to the range. For example, a value of 0 with the pointer moving from
                    // 15 to 5 becomes -10.
                    if (!isAnyPointerActive()) {
                        ScreenBase.setCursor(91, 9);
                        if (MathUtil.isPointerInside(ScreenBase.originX - ScreenBase.itemXOffset,
                                ScreenBase.originY - ScreenBase.itemYOffset, ScreenBase.width, ScreenBase.height)) {
                            // drag the text by the pointer movement
                            if (!MathUtil.isPointerIdle()) {
                                sliderValue += MathUtil.pointerY - MathUtil.lastPointerY;
                                sliderValue = MathUtil.clamp(sliderMin, sliderMax, sliderValue);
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
        String[] shownNames = new String[names.length];
        nameCount = 0;
        for (int i = 0; i < names.length; i++) {
            shownNames[i] = names[i];
            if (names[i] != null && !names[i].equals(" ") && !"".equals(names[i])) {
                nameCount++;
            }
        }
        // with a single name, move it to the first entry and clear the rest
        if (nameCount == 1) {
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null && !names[i].equals(" ") && !"".equals(names[i])) {
                    shownNames[0] = names[i];
                    if (i != 0) {
                        shownNames[i] = null;
                    }
                } else if (i != 0) {
                    shownNames[i] = null;
                }
            }
        }
        itemIndexes = new int[8];
        itemIcons = new int[8];
        itemMarks = new int[8];
        itemLabels = new String[8];
        itemTextIds = new int[8];
        itemHints = new String[8];
        for (int i = 0; i < itemIndexes.length; i++) {
            itemIndexes[i] = i;
            // A slot with bit i of flag 271 set shows string 2625 when filled and 2552 when not.
            // Other slots show name 1 for slots 0 to 2 when more than one name exists, and name 0
            // otherwise. The hint follows the same rule, with string 2672 before the name.
            itemLabels[i] = testFlag(271, i)
                    ? isSlotFilled(i) ? MathUtil.getString(2625) : MathUtil.getString(2552)
                    : nameCount != 1 && i <= 2 ? shownNames[1] : shownNames[0];
            // Text ids run from 2570 for slot 0 to 2577 for slot 7.
            itemTextIds[i] = i + 2570;
            itemHints[i] = testFlag(271, i) ? MathUtil.getString(2554)
                    : new StringBuffer().append(MathUtil.getString(2672))
                            .append(nameCount != 1 && i <= 2 ? shownNames[1] : shownNames[0]).toString();
        }
        ScreenBase.setTable(menuId, 0, 43, -1, 6, false);
        // iconRefs and markRefs refer to the same arrays as itemIcons and itemMarks, which start
        // as zeros.
        markRefs = itemMarks;
        iconRefs = itemIcons;
        ScreenBase.setIntArray(4, 5, iconRefs);
        ScreenBase.setIntArray(4, 7, markRefs);
        ScreenBase.setIntArray(7, 2, itemTextIds);
        ScreenBase.setIntArray(2, 0, itemIndexes);
        ScreenBase.setStringArray(3, 6, itemLabels);
        ScreenBase.setStringArray(5, 6, itemHints);
        selectSlot(currentSlot, false, slotOffset);
        // Zeroing the current slot's icon writes into the same array that was passed to
        // setIntArray above.
        if (isSlotFilled(currentSlot)) {
            iconRefs[currentSlot] = 0;
        }
    }

    /**
     * True when either the primary or the secondary selection flag is set. Many actions above use
     * it to decide effects and results.
     */
    private static boolean hasSelection() {
        return selectedPrimary || selectedSecondary;
    }

    /**
     * Gives the same result as hasSelection.
     */
    private static boolean isSelectionActive() {
        return hasSelection();
    }
}
