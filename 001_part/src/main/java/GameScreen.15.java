/**
 * Static state and phase handlers for a group of menu screens: a hub panel (op), settings, extras,
 * info, a single-choice list, scrolling and paged text, and a three-line chat log. Each handler
 * takes a phase number: 0 builds and shows the screen's items, 1 clears them with resetItems, 2
 * runs each pass to act on the pressed item (getPressedItem, commandPending, commandType,
 * commandValue), and 3 does nothing. The handlers share static fields such as blinkIndex,
 * nextScreen, pendingRedraw, redrawNeeded and the scroll bounds. They also share the ScreenBase
 * item fields that loadItem fills and storeItem writes back. Phase 0 must run before phase 2,
 * because it sets settingsScreen, inputSequence and the scroll limits that phase 2 reads.
 */
public final class GameScreen extends ScreenBase {
    private static boolean paused = false;
    private static boolean startEnabled = true;
    /**
     * Passed to showDialog as the selection when tryTopUp opens its dialog.
     */
    public static int selectedIndex = -1;
    private static int currentScreen = -1;
    private static boolean loaded;
    private static boolean visible;
    private static byte[] rawData;
    private static int[] values;
    private static int counter;
    private static int offset;
    private static boolean waiting;
    /**
     * Layout bytes handed to openWithPalette together with screen 29 by the hub command handlers;
     * they are kept as given and not interpreted here.
     */
    private static byte[] menuLayout = {0, 0, 10, 75, 0, 5, 5, 5};
    private static int step = 1;
    private static int startIndex = 0;
    private static int total;
    private static boolean locked = false;
    private static int posX;
    private static int posY;
    private static int width;
    private static int height;
    private static int frame;
    private static boolean ready;
    private static boolean busy;
    private static int timer;
    private static int[] table;
    private static int rowCount;
    private static int columnCount;
    private static boolean finished;
    private static boolean active;
    private static String linkUrl;
    /**
     * Eight-slot buffer allocated by the settings screen on entry, with two key sequences
     * registered at slots 0 and 1.
     */
    private static short[] inputSequence;
    private static boolean secretUnlocked;
    /**
     * Built up by onSequenceEntered while codeDigitPlace is non-zero; compared against a fixed
     * constant to set secretUnlocked.
     */
    private static int enteredCode;
    /**
     * Starts at 10,000,000 on settings entry (1 multiplied by 10 seven times). This gives room for
     * an eight-place decimal code in enteredCode.
     */
    private static int codeDigitPlace;
    public static boolean connected;
    private static boolean alternateEntry;
    private static boolean useAltSettings;
    public static BitmapFont[] spriteSheets;
    private static Layer[] layers;
    public static BitmapFont[] textFonts;
    /**
     * Together with currentScreen, picks the condition under which the hub plays cue 16 (screen 28
     * counts only when this is 51).
     */
    private static int subScreen;
    private static int modeChoice;
    /**
     * Set when the settings screen opens screen 44, so that screen can know how it was reached.
     */
    private static boolean openedFromSettings;
    private static String[] labels;
    private static int[] scores;
    private static int pageCount;
    private static boolean muteBack;
    /**
     * Reset from several places, not only the settings screen.
     */
    private static short[][] sequences;
    private static byte[] buffer;
    public static int gameMode;
    private static boolean keepProgress;
    private static int scrollTop;
    private static int scrollHeight;
    private static int scrollMax;
    private static int scrollMin;
    private static int scrollStep;
    private static int scrollPos;
    private static int scrollScreen;
    private static int scrollItem;
    private static boolean scrollEnabled;
    private static byte[] packetData;
    private static byte[] tileData;
    private static byte[] stateData;
    /**
     * Item group of the hub panel now on display: 1, 16 or 5 in the shown code. -1 means none yet,
     * and op then treats it as 16.
     */
    private static int blinkIndex;
    /**
     * Screen the hub will queue on its next input pass; -1 means none is pending.
     */
    private static int nextScreen;
    private static boolean redrawNeeded;
    /**
     * One-shot flag. The hub input pass consumes it by clearing it instead of rebuilding the panel
     * or queueing nextScreen.
     */
    private static boolean pendingRedraw;
    private static boolean introShown;
    private static boolean menuVisited;
    /**
     * Ring buffer of the last three chat lines, paired slot for slot with messageSenders.
     * messageHead is the next slot to write and messageCount saturates at 3.
     */
    private static String[] messages;
    private static Player[] messageSenders;
    private static int messageHead;
    private static int messageCount;
    private static String messageText;
    private static boolean chatExpanded;
    /**
     * Item group chosen on settings entry, 32 when useAltSettings is set and 31 otherwise. The
     * input phase reads its items through this field.
     */
    private static int settingsScreen;
    private static int pageIndex;
    private static boolean[] flags;
    private static StringBuffer textBuffer;
    private static byte[] zeroByteBlock;
    private static byte[] extraData;
    /**
     * Set with commandType and commandValue when an item is pressed. commandValue is used as the
     * index of the pressed item, so it matches what getPressedItem returns in the cases that read
     * both.
     */
    private static boolean commandPending;
    private static int commandType;
    private static int commandValue;
    private static byte[] saveData;
    /**
     * Index of the current entry in choiceKeys and choiceCodes, and the value saved to
     * saveData[216] when the choice screen closes.
     */
    private static int choiceIndex;
    private static String[] choiceKeys;
    private static byte[] choiceCodes;
    private static boolean optionTwoChecked;
    private static boolean musicEnabled;

    /**
     * Returns true after opening a dialog when the int at 218 is below 125 and nothing is
     * selected, so callers stop their own work for that pass. The amount shown is the shortfall: a
     * stored 100 gives 125 - 100 = 25.
     */
    private static boolean tryTopUp() {
        if (readInt(218) < 125 && !hasSelection()) {
            int creditsNeeded = 125 - readInt(218);
            showDialog(creditsNeeded, selectedIndex, formatWithId(2600, formatNumber(creditsNeeded, true)), Util.getText(2546));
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
                    spriteSheets[29].clear();
                    spriteSheets[29].freeImage();
                    spriteSheets[29].dispose();
                    spriteSheets[29] = null;
                }
                redrawNeeded = true;
                // With a selection, the active flag and bit 0 of flag 214 all set, the hub goes
                // straight to screen 45. It sets introShown so the input phase does not rebuild
                // the panel or queue nextScreen afterwards.
                if (hasSelection() && active && testFlag(214, 0)) {
                    setupLabels();
                    queueScreen(45, true, true, true);
                    refreshStats();
                    active = false;
                    introShown = true;
                    return;
                }
                introShown = false;
                active = false;
                // If the top-up dialog opened, the case breaks without building any items.
                if (!tryTopUp()) {
                    if (pendingRedraw) {
                        // Screen 43 is queued with the result of dispatchAction as its last
                        // argument instead of building the hub.
                        queueScreen(43, true, true, dispatchAction());
                        return;
                    }
                    // Cue 16 plays only when arriving from one of the listed screens, while on
                    // panel 1, 16 or still unset, and only after the menu has been visited (screen
                    // 40 is exempt from that last test).
                    if ((currentScreen == 4 || currentScreen == 12 || currentScreen == 47 || currentScreen == 40 || currentScreen == 38 || currentScreen == 46 || (currentScreen == 28 && subScreen == 51)) && ((blinkIndex == 1 || blinkIndex == 16 || blinkIndex == -1) && (menuVisited || currentScreen == 40))) {
                        playCue(16);
                    }
                    resetItems(false);
                    nextScreen = -1;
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
                        long savedTime = loadSavedTime();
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
                    refreshStats();
                    return;
                }
                break;
            case 1:
                menuVisited = true;
                break;
            case 2:
                // Leaving the paused state forces one redraw.
                if (paused) {
                    redrawNeeded = true;
                    paused = false;
                }
                // While panel 5 shows its countdown, the expiry check runs on every pass. The item
                // switches to its available look as soon as a day has passed, without re-entering
                // the screen.
                if (blinkIndex == 5 && ScreenBase.isVisible(5, 9)) {
                    long savedTime = loadSavedTime();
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
                if (nextScreen == -1) {
                    // The && order means tryTopUp, which may open a dialog, is only evaluated when
                    // introShown is false.
                    if (!introShown && !tryTopUp()) {
                        if (!pendingRedraw) {
                            initItemState(blinkIndex, 4);
                        } else {
                            pendingRedraw = false;
                        }
                    }
                } else if (!introShown && !tryTopUp()) {
                    if (!pendingRedraw) {
                        queueScreen(nextScreen, true, true, true);
                    } else {
                        pendingRedraw = false;
                    }
                }
                // Commands are grouped by commandType, which is the item group that was pressed;
                // groups 1 and 16 get identical handling.
                if (commandPending) {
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
                                    keepProgress = false;
                                    resetItem(blinkIndex);
                                    nextScreen = 21;
                                    break;
                                case 1:
                                    resetItem(blinkIndex);
                                    openWithPalette(29, menuLayout, false);
                                    break;
                                // Switches the hub to panel 5 and reruns the expiry check so its
                                // item 0 and countdown match the current time.
                                case 3:
                                    {
                                        resetItem(blinkIndex);
                                        long savedTime = loadSavedTime();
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
                                    // Values 9 and 11 both lead to screen 38, and alternateEntry
                                    // records whether 11 was the one pressed.
                                    alternateEntry = commandValue == 11;
                                    resetItem(blinkIndex);
                                    nextScreen = 38;
                                    // nextScreen is also set to 38, so a later pass whose
                                    // pendingRedraw is clear will queue screen 38 again.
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
                                // Values 0, 1 and 2 release the player, set modeChoice to 1, 2 or
                                // 3 and queue screen 46. Value 0 also forces a second refresh
                                // after queueing.
                                case 0:
                                    releasePlayer();
                                    queueEffect(1);
                                    modeChoice = 1;
                                    redrawNeeded = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    redrawNeeded = true;
                                    ScreenBase.refresh();
                                    return;
                                case 1:
                                    releasePlayer();
                                    queueEffect(1);
                                    modeChoice = 2;
                                    redrawNeeded = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    break;
                                case 2:
                                    releasePlayer();
                                    queueEffect(1);
                                    modeChoice = 3;
                                    redrawNeeded = true;
                                    ScreenBase.refresh();
                                    queueScreen(46, true, true, true);
                                    return;
                                // Value 3 returns to panel 16 with effect 0 instead of 1.
                                case 3:
                                    queueEffect(0);
                                    resetItem(blinkIndex);
                                    blinkIndex = 16;
                                    initItemState(16, 4);
                                    redrawNeeded = true;
                                    ScreenBase.refresh();
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            switch (commandValue) {
                                case 0:
                                    keepProgress = false;
                                    resetItem(blinkIndex);
                                    nextScreen = 21;
                                    break;
                                case 1:
                                    resetItem(blinkIndex);
                                    openWithPalette(29, menuLayout, false);
                                    break;
                                case 3:
                                    {
                                        resetItem(blinkIndex);
                                        long savedTime = loadSavedTime();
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
                                    alternateEntry = commandValue == 11;
                                    resetItem(blinkIndex);
                                    nextScreen = 38;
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
        ScreenBase.setText(5, 9, formatWithId(295, new String[]{hoursLeft, String.valueOf(minute == 0 ? 0 : 60 - minute)}));
    }

    /**
     * Only the counters and text are reset; old strings stay in the arrays but are never read
     * while messageCount is 0.
     */
    private static void clearMessages() {
        messageHead = 0;
        messageCount = 0;
        messageText = "";
        layoutMessages();
    }

    /**
     * Drops the message when the buffers are not allocated or the sender has no name. A null
     * sender is accepted and is shown without a name prefix.
     */
    public static void addMessage(Player sender, String text) {
        if (messages != null && (sender == null || sender.getName() != null)) {
            messages[messageHead] = text;
            messageSenders[messageHead] = sender;
            // After four messages, messageCount stays at 3 and messageHead is back at 1, with the
            // fourth message in slot 0 over the first.
            messageCount = Util.min(++messageCount, 3);
            messageHead = ++messageHead % 3;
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
            textBuffer.setLength(0);
            // oldest of the last three messages first
            int index = (messageHead - messageCount + 3) % 3;
            int line = 0;
            while (line < messageCount) {
                if (messageSenders[index] != null) {
                    // A sender line starts with a backslash escape whose digit is 3 for a local
                    // sender and 2 otherwise, and ends with a backslash escape followed by 0.
                    textBuffer.append("\\");
                    textBuffer.append(messageSenders[index].isLocal ? 3 : 2);
                    String name;
                    // Names over 10 characters are cut to their first 10 and followed by "...".
                    if ((name = messageSenders[index].getName()).length() > 10) {
                        textBuffer.append(name.substring(0, 10));
                        textBuffer.append("...");
                    } else {
                        textBuffer.append(name);
                    }
                    textBuffer.append(" \\");
                    textBuffer.append(0);
                }
                textBuffer.append(messages[index]);
                textBuffer.append("\n");
                line++;
                index++;
                index %= 3;
            }
            messageText = textBuffer.toString();
            ScreenBase.loadItem(13, 2);
            // The style is reset before measuring so the wrap uses the font's base metrics.
            textFonts[ScreenBase.itemFont].resetStyle();
            // Height is the first value returned by wrapLines minus one, times line height plus
            // line spacing. It is measured against the width of item 2.
            int textHeight = (textFonts[ScreenBase.itemFont].wrapLines(messageText, ScreenBase.itemWidth, false)[0] - 1) * (textFonts[ScreenBase.itemFont].getLineHeight() + textFonts[ScreenBase.itemFont].getLineSpacing());
            ScreenBase.loadItem(13, 1);
            int y;
            // Text that fits in item 1 is aligned to its top. Longer text is raised so its end
            // meets item 1's bottom: itemY 100, height 60 and text height 90 give y = 70.
            if (textHeight < ScreenBase.itemHeight) {
                y = ScreenBase.itemY;
            } else {
                y = ScreenBase.itemY + ScreenBase.itemHeight - textHeight;
            }
            ScreenBase.setY(13, 2, y);
            ScreenBase.setText(13, 2, messageText);
        }
    }

    /**
     * Extras screen on group 35. Phase 0 builds it and sets menu mode 4, and phase 2 dispatches
     * presses only while commandPending is set.
     */
    private static void handleExtrasMenu(int i) {
        switch (i) {
            case 0:
                redrawNeeded = true;
                resetItems(false);
                initItemState(35, 4);
                // The link button appears only when linkUrl holds more than 10 characters; the
                // same test guards it on the info screen.
                ScreenBase.setVisible(35, 3, linkUrl != null && linkUrl.length() > 10);
                // The label of item 10 uses a different text id when gameMode is 4.
                ScreenBase.setTextId(35, 10, gameMode == 4 ? 2536 : 2409);
                setMenuMode(4);
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                if (!commandPending) {
                    return;
                }
                switch (getPressedItem(35)) {
                    case 2:
                        queueEffect(0);
                        closeScreen(true, true);
                        return;
                    case 3:
                        queueEffect(1);
                        // linkUrl is non-null here only because item 3 is shown solely under the
                        // length test of phase 0.
                        Util.openLink(linkUrl);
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
        if (isOptionOn(1)) {
            Util.vibrate(duration);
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
                initSequence(inputSequence = new short[8], 0, 25);
                initSequence(inputSequence, 1, 26);
                codeDigitPlace = 1;
                enteredCode = 0;
                for (int digit = 1; digit < 8; digit++) {
                    codeDigitPlace *= 10;
                }
                resetItems(false);
                setMenuMode(11);
                // settingsScreen is assigned here and read by every later phase, so phase 2 must
                // never run before this.
                initItemState(settingsScreen = useAltSettings ? 32 : 31, 4);
                // Item 1 shows text 2563 with the code of the current choice inserted.
                ScreenBase.setText(settingsScreen, 1, Util.insertValue(Util.getText(2563), choiceCodes[choiceIndex]));
                if (!useAltSettings) {
                    // In the standard layout, item 15 appears only when stored string 104 exists.
                    ScreenBase.setVisible(settingsScreen, 15, getStoredString(104) != null);
                    ScreenBase.setVisible(settingsScreen, 17, false);
                } else {
                    // In the alternate layout the scroll is set to 0, then to item 20's y, so the
                    // panel opens scrolled to item 20.
                    ScreenBase.setScroll(settingsScreen, 0);
                    ScreenBase.loadItem(settingsScreen, 20);
                    ScreenBase.setScroll(settingsScreen, ScreenBase.itemY);
                    ScreenBase.setStyle(settingsScreen, 0, 139);
                }
                // Items 2 and 7 are hidden only in the alternate layout with gameMode 4.
                ScreenBase.setVisible(settingsScreen, 2, gameMode != 4 || !useAltSettings);
                ScreenBase.setVisible(settingsScreen, 7, gameMode != 4 || !useAltSettings);
                ScreenBase.setVisible(settingsScreen, 9, false);
                ScreenBase.setVisible(settingsScreen, 13, false);
                ScreenBase.setVisible(settingsScreen, 8, false);
                // The four checkboxes mirror optionTwoChecked, musicEnabled, option 1 and option
                // 4.
                ScreenBase.setChecked(settingsScreen, 4, optionTwoChecked);
                ScreenBase.setChecked(settingsScreen, 5, musicEnabled);
                ScreenBase.setChecked(settingsScreen, 6, isOptionOn(1));
                ScreenBase.setChecked(settingsScreen, 7, isOptionOn(4));
                redrawNeeded = true;
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                switch (getPressedItem(settingsScreen)) {
                    case 3:
                        queueEffect(0);
                        closeScreen(true, true);
                        break;
                    case 4:
                        ScreenBase.loadItem(settingsScreen, commandValue);
                        // optionTwoChecked takes the box's new state; turning it on releases the
                        // player, and the state is saved as option 2.
                        if (optionTwoChecked = ScreenBase.itemChecked) {
                            releasePlayer();
                        }
                        queueEffect(1);
                        setOption(2, ScreenBase.itemChecked);
                        markDirty(true, false);
                        break;
                    case 5:
                        ScreenBase.loadItem(settingsScreen, commandValue);
                        // Turning music off releases the player. Turning it on plays cue 30 in the
                        // alternate layout and cue 16 otherwise. The state is saved as option 3.
                        if (!(musicEnabled = ScreenBase.itemChecked)) {
                            releasePlayer();
                        } else if (useAltSettings) {
                            playCue(30);
                        } else {
                            playCue(16);
                        }
                        setOption(3, ScreenBase.itemChecked);
                        markDirty(true, false);
                        break;
                    case 6:
                        ScreenBase.loadItem(settingsScreen, commandValue);
                        // Option 1 is written before vibrate runs, so the 200 ms pulse happens
                        // only when the box was just turned on.
                        setOption(1, ScreenBase.itemChecked);
                        markDirty(true, false);
                        queueEffect(1);
                        vibrate(200);
                        break;
                    case 7:
                        ScreenBase.loadItem(settingsScreen, commandValue);
                        setOption(4, ScreenBase.itemChecked);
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
                        openedFromSettings = true;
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
                if (!secretUnlocked && codeDigitPlace != 0) {
                    if (sequenceMatched(inputSequence, 0)) {
                        onSequenceEntered(1);
                    } else if (sequenceMatched(inputSequence, 1)) {
                        onSequenceEntered(2);
                    }
                    // Unlocking also needs isRestricted to be false. It shows items 11 and 12 in
                    // both layouts, so switching layouts keeps them visible.
                    if (enteredCode == 21221121 && !isRestricted()) {
                        secretUnlocked = true;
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
     * choiceCodes[n], and label 27+n with text id 2579 plus that code.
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
                        ScreenBase.setTextId(90, entry + 27, 2579 + choiceCodes[entry]);
                    }
                    // The icon is changed by loading it into the ScreenBase item fields, editing
                    // them and storing it back.
                    ScreenBase.loadItem(90, entry + 15);
                    ScreenBase.itemActive = shown;
                    if (shown) {
                        ScreenBase.itemFrame = choiceCodes[entry];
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
                if (getPressedItem(90) != -1) {
                    // Both close buttons save choiceIndex to saveData[216], set option 217 and
                    // mark the data dirty before closing.
                    if (commandValue == 40) {
                        queueEffect(0);
                        int selected = choiceIndex;
                        saveData[216] = (byte) selected;
                        setOption(217, true);
                        markDirty(true, false);
                        closeScreen(true, true);
                        return;
                    }
                    if (commandValue == 39) {
                        if (!effectsMuted()) {
                            queueEffect(1);
                        }
                        int selected = choiceIndex;
                        saveData[216] = (byte) selected;
                        setOption(217, true);
                        markDirty(true, false);
                        closeScreen(false, false);
                        return;
                    }
                    if (!effectsMuted()) {
                        queueEffect(1);
                    }
                    // Buttons start at item 3, so item 3 selects entry 0 and item 14 selects entry
                    // 11.
                    int entry = commandValue - 3;
                    writeString(210, choiceKeys[entry], 2);
                    applyChoice(entry);
                    // Texts are reloaded after applyChoice so every label reflects the new choice.
                    // The marks are updated before the refresh.
                    ScreenBase.reloadTexts();
                    updateChoiceMarks();
                    ScreenBase.refresh();
                    // On screen 1 the stats refresh is skipped.
                    if (!isStartupScreen()) {
                        refreshStats();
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
            ScreenBase.setEnabled(90, entry + 3, entry != choiceIndex);
            ScreenBase.setStyle(90, entry + 3, entry == choiceIndex ? 8 : 7);
        }
    }

    /**
     * Info screen on group 34, built like the extras screen, but its phase 2 dispatches presses
     * without checking commandPending.
     */
    private static void handleInfoMenu(int i) {
        switch (i) {
            case 0:
                resetItems(false);
                initItemState(34, 4);
                redrawNeeded = true;
                ScreenBase.setVisible(34, 3, linkUrl != null && linkUrl.length() > 10);
                return;
            case 1:
                resetItems(false);
                return;
            case 2:
                switch (getPressedItem(34)) {
                    case 2:
                        // muteBack suppresses only the back-button effect; the screen still
                        // closes.
                        if (!muteBack) {
                            queueEffect(0);
                        }
                        closeScreen(true, true);
                        return;
                    case 3:
                        queueEffect(1);
                        Util.openLink(linkUrl);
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
                    int inset = spriteSheets[ScreenBase.itemFont].getInset(ScreenBase.itemFrame);
                    scrollScreen = 86;
                    scrollItem = 10;
                    ScreenBase.loadItem(scrollScreen, scrollItem);
                    int itemY = ScreenBase.itemY;
                    scrollHeight = ScreenBase.itemHeight - (inset << 1);
                    scrollTop = itemY + inset;
                    scrollMax = start;
                    scrollMin = bottom;
                    // Scrolling starts at the top limit.
                    scrollPos = start;
                    scrollStep = 1;
                    scrollEnabled = true;
                    applyScroll();
                    return;
                }
            case 1:
                resetItems(false);
                break;
            case 2:
                {
                    switch (getPressedItem(86)) {
                        case 2:
                            // This screen closes with effect 26 rather than the usual back effect.
                            queueEffect(26);
                            closeScreen(true, true);
                            break;
                        default:
                            break;
                    }
                    redrawNeeded = true;
                    // Dragging applies only while scrolling is not locked and the pointer lies
                    // inside the viewport; the item rectangle is shifted by the screen offsets
                    // before the test.
                    if (!isScrollLocked()) {
                        ScreenBase.loadItem(86, 12);
                        if (Util.isPointerInside(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                            dragScroll();
                            applyScroll();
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
                pageIndex = 0;
                showPage();
                redrawNeeded = true;
                return;
            case 1:
                resetItems(false);
                break;
            case 2:
                {
                    redrawNeeded = true;
                    switch (getPressedItem(78)) {
                        case 2:
                        case 3:
                        case 4:
                            // Item 2 gives page 0 and item 4 gives page 2.
                            pageIndex = commandValue - 2;
                            showPage();
                            queueEffect(1);
                            break;
                        case 5:
                            queueEffect(0);
                            closeScreen(true, true);
                            break;
                        default:
                            break;
                    }
                    if (!isScrollLocked()) {
                        ScreenBase.loadItem(78, 16);
                        if (Util.isPointerInside(ScreenBase.itemX - ScreenBase.offsetX, ScreenBase.itemY - ScreenBase.offsetY, ScreenBase.itemWidth, ScreenBase.itemHeight)) {
                            dragScroll();
                            applyScroll();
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
     * Moves scrollPos by the vertical pointer movement since the last sample: pointerY 120 after
     * 100 adds 20. It returns without change once the pointer is released.
     */
    private static void dragScroll() {
        if (Util.isPointerReleased()) {
            return;
        }
        scrollPos += Util.pointerY - Util.lastPointerY;
        // The result is limited by scrollMax and scrollMin as set when the screen was entered.
        scrollPos = Util.clamp(scrollMax, scrollMin, scrollPos);
    }
}
