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
public final class GameScreen extends ScreenBase {
    private static int frameCounter = 0;
    public static int currentScreen = -1;
    private static int pendingScreen = -1;
    private static byte[] levelData;
    private static int[] layoutValues;
    private static boolean paused;
    private static boolean muted = false;
    private static boolean vibrate;
    private static boolean autoPlay;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    private static int[] scoreTable;
    private static int[] bonusTable;
    private static boolean menuOpen;
    private static boolean helpShown;
    private static boolean sessionActive;
    public static Sprite[] sprites;
    private static int[] cardOrder;
    /**
     * Mirror of round, updated by syncAt.
     */
    private static int shownRound;
    private static int round;
    /**
     * Form that the dialog branch in buildEntry last filled; addRow always sets it to 50.
     */
    private static int formId;
    private static int dialogType;
    private static int stakeAmount;
    /**
     * Parallel to buttonActions: the element at index i of this array triggers the action code at
     * index i of that one.
     */
    private static int[] buttonElements;
    private static int[] buttonActions;
    private static int dialogParam;
    private static boolean waitingDialogShown;
    /**
     * Screen to return to after a dialog; buildEntry never records the dialog screens 28 or 27
     * here.
     */
    private static int previousScreen;
    /**
     * One-shot flag: dialog types 3, 21 and 26 clear it after they build.
     */
    private static boolean showAltMessage;
    private static int defaultSlot;
    private static int menuMode;
    private static int selectedTier;
    private static int slotMode;
    private static int[] tierValues;
    private static String[] slotNames;
    private static int[] slotFlags;
    private static int purchaseType;
    private static int[] packPrices;
    private static int[] bonusValues;
    private static int[] resultIds;
    private static String[] itemNames;
    private static String[] itemDescriptions;
    private static int[] itemTitleIds;
    private static String[] itemLabels;
    /**
     * Set by dialog types 3, 5 and 26 to 2608 when a free slot exists, else 2065; type 4 reads it.
     */
    private static int backLabelId;
    private static int selectedItem;
    private static int winAmount;
    private static int handResult;
    private static int handRank;
    private static int outcome;
    private static int balance;
    private static boolean specialResult;
    private static int resultTimer;
    private static int tableStyle;
    private static int tableVariant;
    private static short[][] shortTables;
    private static boolean roundOver;
    private static int lastHandResult;
    private static boolean canBet;
    private static boolean hasWinner;
    public static Player[] players;
    private static Player[] playerOrder;
    public static Player localPlayer;
    public static int playerCount;
    private static int turnCount;
    private static String[] logLines;
    private static int logCount;
    private static int seatCount;
    private static Player dealer;
    private static Player smallBlind;
    public static Player bigBlind;
    private static int blindLevel;
    private static int anteIndex;
    private static int ante;
    public static int gameMode;
    private static int lastAction;
    /**
     * Sized to one less than the nine player slots when a session starts.
     */
    private static int[] sidePots;
    private static int buyIn;
    private static int startingChips;
    private static int blindTimer;
    private static int rebuyCount;
    private static int[] aiProfiles;
    private static boolean customGame;
    private static int[] anteValues;
    private static int[] cardSlots;
    private static ChipStack[] chipStacks;
    private static byte[] aggressionRanges;
    private static byte[] tightnessRanges;
    private static byte[] bluffRanges;
    private static byte[] patienceRanges;
    private static byte[] raiseRanges;
    /**
     * Rows of 7 bytes read from the pack in initStage; only the first 16 rows are ever scanned.
     */
    private static byte[] opponentTable;
    /**
     * Six ints per seat: drawn values from the aggression, tightness, bluff and patience ranges,
     * the row's own stat range, and the raise range.
     */
    public static int[] opponentStats;
    private static int potTotal;
    private static boolean firstRound;
    private static int difficulty;
    private static String[] chatLines;
    private static Player[] chatSenders;
    private static int chatCount;
    private static int chatScroll;
    private static String chatInput;
    private static boolean chatEnabled;
    private static int fontIndex;
    private static byte[] fontStyles;
    private static boolean pendingRefresh;

    /**
     * Only stages 0 and 2 do work; any other value returns with no change. Stage 2 needs
     * customGame, gameMode, difficulty, anteValues and the range arrays already filled, and needs
     * opponentStats to hold six slots for each seat it writes.
     */
    private static void initStage(int stage) {
        switch (stage) {
            case 0:
                // Assets and input are cleared before frames are reapplied, so the view restarts
                // from the current tableStyle.
                unloadAssets();
                resetInput();
                ScreenBase.setFrame(76, 9, 26);
                ScreenBase.setFrame(9, 2, tableStyle);
                ScreenBase.setFrame(9, 0, tableStyle);
                ScreenBase.setIcon(11, 0, 7);
                ScreenBase.setIcon(14, 0, 9);
                ScreenBase.setVisible(62, 0, true);
                ScreenBase.setEnabled(62, 0, true);
                pendingRefresh = false;
                resetView(true);
                return;
            case 2:
                {
                    // Chat keeps a fixed buffer of three lines and senders; resetState nulls both
                    // again.
                    sessionActive = true;
                    chatCount = 0;
                    chatScroll = 0;
                    chatLines = new String[3];
                    chatSenders = new Player[3];
                    chatInput = "";
                    chatEnabled = true;
                    ScreenBase.setEnabled(13, 0, true);
                    clearTable();
                    clearLog();
                    Util.reset();
                    playerCount = 0;
                    turnCount = 0;
                    potTotal = 0;
                    // -1 stands until a first action is recorded.
                    lastAction = -1;
                    resetTurn();
                    canBet = true;
                    firstRound = true;
                    pendingRefresh = false;
                    roundOver = false;
                    // In a custom game, settings come from pickOption indices and seatCount is
                    // fixed at 9. anteIndex stays -1 unless the mode picks one.
                    if (customGame) {
                        blindLevel = pickOption(3);
                        buyIn = pickOption(2);
                        startingChips = pickOption(4);
                        aiProfiles = pickOptions();
                        seatCount = 9;
                        anteIndex = -1;
                        switch (gameMode) {
                            case 0:
                                anteIndex = pickOption(5);
                                break;
                            case 1:
                                blindTimer = pickOption(6);
                                anteIndex = pickOption(5);
                                break;
                            case 3:
                                rebuyCount = pickOption(6);
                                anteIndex = pickOption(5);
                                break;
                            // Modes 2 and 4 leave anteIndex at -1, so the ante assignment below is
                            // skipped and ante keeps its earlier value.
                            default:
                                break;
                        }
                    } else {
                        tableStyle = 4;
                        tableVariant = gameMode == 2 ? 0 : 1;
                        // Only blindLevel is picked here; seatCount, buyIn and startingChips keep
                        // whatever values they already held.
                        blindLevel = pickOption(3);
                        tableVariant = 0;
                        tableStyle = 0;
                    }
                    int tableId;
                    if (customGame) {
                        // Example: style 1, variant 2 gives 28 + 4 + 2 = 34. In the other branch,
                        // mode 2 with difficulty 1 gives 23, and any other mode with difficulty 1
                        // gives 26.
                        tableId = 28 + (tableStyle << 2) + tableVariant;
                    } else {
                        tableId = (gameMode == 2 ? 22 : 25) + difficulty;
                    }
                    // The pack must be opened first so that readEntry reads from "/6".
                    Util.openPack("/6");
                    opponentTable = (byte[]) Util.readEntry(tableId);
                    // One seat is kept for the local player. freeSeats counts down as seats fill,
                    // so each random pick stays within the seats still open.
                    int opponentCount = seatCount - 1;
                    int tier = 1;
                    int placed = 0;
                    int freeSeats = seatCount - 1;
                    boolean[] seatTaken = new boolean[opponentCount];
                    for (int s = 0; s < opponentCount; s++) {
                        seatTaken[s] = false;
                    }
                    byte[] table = opponentTable;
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
                            int count = Util.random(table[offset + 2], table[offset + 3] + 1);
                            byte profile = table[offset];
                            byte style = table[offset + 1];
                            // Stops early once every opponent seat is filled, even when count is
                            // not used up.
                            for (int k = 0; k < count && placed < opponentCount; k++) {
                                // pick is a rank among untaken seats; the inner loop counts only
                                // free seats until the count equals pick. Example: seats 0 and 2
                                // taken, pick 1, so free seat 1 counts as 0 and seat 3 as 1, and
                                // seat 3 is chosen.
                                int pick = Util.random(0, freeSeats);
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
                                // 2 draws between aggressionRanges[4] and aggressionRanges[5].
                                opponentStats[base] = Util.random(aggressionRanges[profile << 1], aggressionRanges[(profile << 1) + 1]);
                                opponentStats[base + 1] = Util.random(tightnessRanges[style << 1], tightnessRanges[(style << 1) + 1]);
                                opponentStats[base + 2] = Util.random(bluffRanges[profile << 1], bluffRanges[(profile << 1) + 1]);
                                opponentStats[base + 3] = Util.random(patienceRanges[style << 1], patienceRanges[(style << 1) + 1]);
                                // combo is profile * 4 + style: profile 1 with style 2 gives 6,
                                // which reads raiseRanges[12] and raiseRanges[13]. Distinct pairs
                                // only get distinct rows while style stays below 4.
                                int combo = (profile << 2) + style;
                                opponentStats[base + 4] = Util.random(table[offset + 4], table[offset + 5] + 1);
                                opponentStats[base + 5] = Util.random(raiseRanges[combo << 1], raiseRanges[(combo << 1) + 1]);
                                placed++;
                                freeSeats--;
                            }
                            // After one matching row, the row scan ends and the outer loop moves
                            // to the next tier.
                            break;
                        }
                        tier++;
                    }
                    cardSlots = new int[7];
                    chipStacks = new ChipStack[5];
                    if (anteIndex != -1) {
                        ante = anteValues[anteIndex];
                    }
                    players = new Player[9];
                    playerOrder = new Player[9];
                    logLines = new String[27];
                    logCount = 0;
                    sidePots = new int[players.length - 1];
                    switch (gameMode) {
                        case 4:
                            break;
                        default:
                            if (seatCount > 2) {
                                for (int index = 0; index < seatCount; index++) {
                                    // Seats are spread over nine positions by index * 9 /
                                    // seatCount; with 4 seats that gives positions 0, 2, 4 and 6.
                                    // The first player gets -1 as its second argument.
                                    addPlayer(new Player(index * 9 / seatCount, index - 1));
                                }
                                arrangePlayers();
                                break;
                            }
                            // With two seats, the players sit at positions 0 and 5.
                            addPlayer(new Player(0, -1));
                            addPlayer(new Player(5, 0));
                            break;
                    }
                    for (int index = 0; index < playerCount; index++) {
                        Player player = players[index];
                        player.setChips(startingChips);
                        player.resetHand();
                    }
                    // Runs again after chips are set; this call is also the only arrange step for
                    // the two-seat path, which skipped the earlier one.
                    arrangePlayers();
                    // The dealer is drawn from the playerCount players added above.
                    dealer = players[Util.random(0, playerCount)];
                    // Heads-up: the dealer also posts the small blind
                    smallBlind = playerCount == 2 ? dealer : selectNode(dealer, 1);
                    // The big blind is the next player after the small blind; heads-up, that is
                    // the player who is not the dealer.
                    bigBlind = selectNode(smallBlind, 1);
                    round = 0;
                    // Copies round 0 into shownRound before the table screen is queued.
                    syncAt();
                    // A single animator is shared through Player, set to sprite 12 and started
                    // before screen 34 is queued.
                    Player.animator = new Animator();
                    Player.animator.setSprite(sprites[12]);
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
    private static void resetState() {
        ScreenBase.setFrame(76, 9, 17);
        if (gameMode == 2) {
            addScore(localPlayer.chips, true);
        }
        chatCount = 0;
        chatScroll = 0;
        chatInput = "";
        chatLines = null;
        chatSenders = null;
        chatEnabled = false;
        Player.animator = null;
        sessionActive = false;
        hasWinner = false;
        playerCount = 0;
        turnCount = 0;
        logCount = 0;
        // Guarded because players is null before any session has started and after an earlier
        // teardown.
        final Player[] nodes = players;
        if (nodes != null) {
            for (int i = 0; i < nodes.length; ++i) {
                if (nodes[i] != null) {
                    final Player p2 = nodes[i];
                    p2.hand = null;
                    p2.nameLabel = null;
                    p2.avatar = null;
                    p2.bubble = null;
                    nodes[i] = null;
                }
            }
        }
        logLines = null;
        players = null;
        playerOrder = null;
        sidePots = null;
    }

    /**
     * Ends with shownRound equal to round either way; the check only skips a write when the two
     * already match.
     */
    private static void syncAt() {
        if (shownRound != round) {
            shownRound = round;
        }
    }

    /**
     * Stores type and param, clears the dialog, then fills a form according to type. Types without
     * a branch, such as 18 and 19, leave buttonElements and buttonActions as the last dialog set
     * them. After the switch, the current screen is saved as previousScreen unless a dialog screen
     * is already up, so a nested dialog still returns to the screen beneath it.
     */
    private static void buildEntry(int type, int param, boolean animate) {
        dialogType = type;
        dialogParam = param;
        clearDialog();
        switch (type) {
            case 0: {
                // The second button only gets an action when this dialog opens over dialog screen
                // 28.
                addRow(-1, 2091, null, new int[] { 2, 3 }, new int[] { 0, (currentScreen == 28) ? 1 : -1 });
                break;
            }
            case 1: {
                formId = 57;
                int i2;
                // Moves forward from selectedIndex to the first non-null slot name; one must exist
                // at or after that index.
                for (i2 = ScreenBase.selectedIndex; slotNames[i2] == null; ++i2) {}
                ScreenBase.setTextId(formId, 1, 2065);
                // Slot 0 uses message 2071; every later slot uses 2070.
                ScreenBase.setText(formId, 5, formatWithStringId((i2 == 0) ? 2071 : 2070, slotNames[i2]));
                ScreenBase.setStyle(formId, 6, 30);
                ScreenBase.setFrame(formId, 6, i2 + 1);
                buttonElements = new int[] { 3, 4 };
                buttonActions = new int[] { 2, 3 };
                break;
            }
            case 2: {
                waitingDialogShown = true;
                formId = 52;
                ScreenBase.setTextId(52, 4, (menuMode == 9) ? 2622 : 2540);
                ScreenBase.setTextId(formId, 5, 2677);
                ScreenBase.setStyle(formId, 2, 30);
                ScreenBase.setStyle(formId, 4, 0);
                ScreenBase.setStyle(formId, 6, 0);
                ScreenBase.setVisible(formId, 6, true);
                ScreenBase.setVisible(formId, 3, false);
                ScreenBase.setFrame(formId, 3, 125);
                // Element 2 scrolls with step 8 and direction 0. The other scrolling forms use
                // step 30 and direction -1.
                ScreenBase.markScrollable(formId, 2);
                ScreenBase.scrollStep = 8;
                ScreenBase.scrollDirection = 0;
                ScreenBase.updateScroll(formId, 2);
                buttonElements = new int[] { 3 };
                buttonActions = new int[] { 5 };
                break;
            }
            case 3: {
                formId = 58;
                // n3 is 1 when the first free slot index is 2 or less, which includes -1.
                // findFirstFreeSlot is called three times and must return the same value each
                // time.
                final int n3 = (findFirstFreeSlot() <= 2) ? 1 : 0;
                // No free slot selects 2673; otherwise a first free index of 2 or less selects
                // 2674, and a higher one selects 2675.
                final String formatWithStringId = formatWithStringArg(2110, (findFirstFreeSlot() < 0) ? 2673 : ((n3 == 1) ? 2674 : 2675));
                backLabelId = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setTextId(formId, 2, 2679);
                ScreenBase.setText(formId, 3, "");
                // showAltMessage swaps in message 2107 for one showing and is then cleared below.
                ScreenBase.setText(formId, 9, (!showAltMessage) ? formatWithStringId : Util.getString(2107));
                ScreenBase.setTextId(formId, 7, 2108);
                ScreenBase.setTextId(formId, 8, 2109);
                ScreenBase.setFrame(58, 10, 26);
                buttonElements = new int[] { 11, 5, 6 };
                buttonActions = new int[] { -1, 20, 6 };
                showAltMessage = false;
                break;
            }
            case 4: {
                formId = 52;
                final boolean b2 = backLabelId == 2608;
                ScreenBase.setTextId(formId, 5, 2440);
                // When backLabelId is 2608, a tier name is shown (2570 + selectedTier); otherwise
                // tierValues[selectedTier - 1] is shown, so selectedTier is 1-based there.
                ScreenBase.setText(formId, 4, formatWithStringId(2066, b2 ? Util.getString(2570 + selectedTier) : formatNumber(tierValues[selectedTier - 1], true)));
                ScreenBase.setVisible(formId, 3, true);
                ScreenBase.setVisible(formId, 6, false);
                ScreenBase.setFrame(formId, 3, 123);
                buttonElements = new int[] { 3 };
                ScreenBase.markScrollable(formId, 2);
                buttonActions = new int[] { 14 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(formId, 2);
                break;
            }
            case 5: {
                formId = 58;
                backLabelId = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setText(formId, 2, "");
                ScreenBase.setTextId(formId, 3, 2067);
                ScreenBase.setTextId(formId, 9, 2068);
                ScreenBase.setTextId(formId, 7, 2069);
                ScreenBase.setTextId(formId, 8, 2060);
                ScreenBase.setFrame(58, 10, 25);
                buttonElements = new int[] { 5, 6 };
                buttonActions = new int[] { -1, 7 };
                break;
            }
            case 6: {
                addRow(1065, 1064, null, new int[] { 2, 3 }, new int[] { 8, 9 });
                break;
            }
            case 7: {
                // b3 is true for any outcome other than 0 or 1. The non-short-circuit & has no
                // effect here because both sides are plain comparisons.
                final boolean b3 = outcome != 1 & outcome != 0;
                // A special result shows text 2533. With no hand result, the rank name is shown
                // when a rank exists, else the win amount; otherwise the hand result name is
                // shown.
                final String s2 = specialResult ? Util.getString(2533)
                        : handResult < 0 ? handRank >= 0 ? Util.getString(2172 + handRank) : formatNumber(winAmount, true)
                        : Util.getString(2188 + handResult);
                resultTimer = 0;
                formId = 51;
                ScreenBase.setTextId(51, 9, 70);
                ScreenBase.setText(formId, 8, ((outcome == 0 | outcome == 1) ? Util.getString(2089) : ((outcome == 3) ? Util.getString(2417) : Util.getString(2418))));
                ScreenBase.setText(formId, 11, s2);
                ScreenBase.setStyle(51, 5, specialResult ? 10 : 20);
                if (handResult >= 0) {
                    ScreenBase.setFrame(51, 5, 0 + handResult);
                }
                if (handRank >= 0) {
                    ScreenBase.setFrame(51, 6, 8 + handRank);
                }
                if (specialResult) {
                    ScreenBase.setFrame(51, 5, 15);
                }
                // At most one of elements 5, 6 and 7 shows: 5 for a special result or a hand
                // result without rank, 7 when both are negative, 6 for a rank without a hand
                // result. A hand result together with a rank, and no special result, shows none of
                // them.
                ScreenBase.setVisible(51, 5, specialResult || (handResult >= 0 && handRank < 0));
                ScreenBase.setVisible(51, 7, !specialResult && handResult < 0 && handRank < 0);
                ScreenBase.setVisible(51, 6, !specialResult && handResult < 0 && handRank >= 0);
                ScreenBase.setText(formId, 12, formatWithStringId(2550, formatNumber(balance, true)));
                ScreenBase.setVisible(51, 13, b3);
                ScreenBase.setVisible(51, 3, b3);
                ScreenBase.setVisible(51, 12, b3);
                buttonElements = new int[] { 3, 4 };
                buttonActions = new int[] { 10, 11 };
                break;
            }
            case 8: {
                // selectedIndex indexes itemTitleIds and itemLabels together, so the two arrays
                // must line up.
                addRow(-1, (purchaseType == 6) ? 2541 : 2204, new String[] { Util.getString(itemTitleIds[ScreenBase.selectedIndex]), itemLabels[ScreenBase.selectedIndex] }, new int[] { 2, 3 }, new int[] { 15, -1 });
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
                addRow(-1, (gameMode == 4) ? 2535 : 1070, null, new int[] { 2, 3 }, new int[] { 21, -1 });
                break;
            }
            case 13: {
                if (hasSelection()) {
                    // Same message as type 14 but with different actions: 22 and none here, 32 and
                    // 21 there.
                    addRow(-1, 2502, null, new int[] { 2, 3 }, new int[] { 22, -1 });
                    break;
                }
                formId = 81;
                ScreenBase.setTextId(81, 4, 2546);
                ScreenBase.setText(formId, 3, formatWithStringId(2547, formatNumber(stakeAmount, true)));
                buttonElements = new int[] { 2 };
                buttonActions = new int[] { 34 };
                break;
            }
            case 14: {
                if (hasSelection()) {
                    addRow(-1, 2502, null, new int[] { 2, 3 }, new int[] { 32, 21 });
                    break;
                }
                formId = 81;
                ScreenBase.setTextId(81, 4, 2546);
                ScreenBase.setText(formId, 3, formatWithStringId(2547, formatNumber(stakeAmount, true)));
                buttonElements = new int[] { 2 };
                buttonActions = new int[] { 21 };
                break;
            }
            case 15: {
                addRow(-1, 2204, new String[] { Util.getString(2188 + lastHandResult), formatNumber(bonusValues[0], true) }, new int[] { 2, 3 }, new int[] { 23, -1 });
                break;
            }
            case 16: {
                addRow(-1, 2543, null, new int[] { 2, 3 }, new int[] { 24, -1 });
                break;
            }
            case 17: {
                // Keeps buyIn in stakeAmount so that later dialogs can show the same stake.
                stakeAmount = buyIn;
                addRow(-1, 1100, new String[] { formatNumber(buyIn, true) }, new int[] { 2, 3 }, new int[] { 25, 26 });
                break;
            }
            case 20: {
                // selectedIndex is 1-based here: index 1 reads text 2504 and packPrices[0]. The
                // element order is reversed, so action 29 is bound to element 2.
                addRow(-1, 2541, new String[] { Util.getString(2504 + ScreenBase.selectedIndex - 1), formatNumber(packPrices[ScreenBase.selectedIndex - 1], true) }, new int[] { 3, 2 }, new int[] { -1, 29 });
                break;
            }
            case 21: {
                formId = 52;
                int n4;
                // n4 is the first slot whose name is not null, " " or empty; at least one such
                // slot must exist.
                for (n4 = 0; slotNames[n4] == null || slotNames[n4].equals(" ") || slotNames[n4].equals(""); ++n4) {}
                int n5;
                if (menuMode == 8) {
                    if (findFirstFreeSlot() < 0) {
                        // Frame choice: a free slot uses its own index. Otherwise it is 1 + n4
                        // when slotMode is 1, else 1 + (entry count - 2) in menuMode 8 or 1 +
                        // defaultSlot in any other mode. Example: no free slot, slotMode 0,
                        // menuMode 8 and 5 entries gives 4.
                        n5 = 1 + ((slotMode == 1) ? n4 : (Util.getEntryCount() - 2));
                    }
                    else {
                        n5 = 0 + findFirstFreeSlot();
                    }
                }
                else if (findFirstFreeSlot() >= 0) {
                    n5 = 0 + findFirstFreeSlot();
                }
                else {
                    n5 = 1 + ((slotMode == 1) ? n4 : defaultSlot);
                }
                final int n12 = n5;
                int n13;
                // In both menu modes the result depends only on whether a free slot exists: 2608
                // if so, else 2065.
                if (menuMode == 8) {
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
                // The code match is checked first, then a status of -1, and only then menuMode.
                if ("http_2d".equals(currentCode())) {
                    n15 = 2619;
                }
                else if (Util.getStatus() == -1) {
                    n15 = 2602;
                }
                else if (menuMode == 8) {
                    n15 = 2562;
                }
                else {
                    n15 = 2561;
                }
                final int n16 = n15;
                ScreenBase.setTextId(formId, 5, n14);
                ScreenBase.setTextId(formId, 4, n16);
                ScreenBase.setVisible(formId, 3, true);
                ScreenBase.setVisible(formId, 6, false);
                ScreenBase.setStyle(formId, 2, 30);
                ScreenBase.setStyle(formId, 4, 0);
                ScreenBase.setStyle(formId, 6, 0);
                ScreenBase.setFrame(formId, 2, n12);
                ScreenBase.setFrame(formId, 3, 123);
                buttonElements = new int[] { 3 };
                ScreenBase.markScrollable(formId, 2);
                buttonActions = new int[] { 30 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(formId, 2);
                showAltMessage = false;
                break;
            }
            case 22: {
                // Integer halving: a price of 301 shows as 150.
                addRow(-1, 2568, new String[] { Util.getString(itemTitleIds[ScreenBase.selectedIndex]), formatNumber(lookupPrice(selectedItem) / 2, true) }, new int[] { 2, 3 }, new int[] { 31, -1 });
                break;
            }
            case 23: {
                formId = 57;
                int n18;
                // The scan starts at 1 when slotMode is not 1 and selectedIndex is 2 or less, else
                // at 0. Unlike type 21, it skips null and " " names but not empty ones.
                for (n18 = (slotMode != 1 && ScreenBase.selectedIndex <= 2) ? 1 : 0; slotNames[n18] == null || slotNames[n18].equals(" "); ++n18) {}
                ScreenBase.setText(formId, 5, formatWithStringId(2204, new String[] { Util.getString(2570 + ScreenBase.selectedIndex), slotNames[n18] }));
                ScreenBase.setTextId(formId, 1, 2608);
                buttonElements = new int[] { 3, 4 };
                buttonActions = new int[] { 2, 3 };
                break;
            }
            case 24: {
                formId = 52;
                ScreenBase.setText(52, 5, "");
                ScreenBase.setTextId(formId, 4, 2623);
                ScreenBase.setVisible(formId, 3, true);
                ScreenBase.setVisible(formId, 6, false);
                ScreenBase.setStyle(formId, 2, 30);
                ScreenBase.setFrame(formId, 2, 1);
                ScreenBase.setFrame(formId, 3, 123);
                buttonElements = new int[] { 3 };
                ScreenBase.markScrollable(formId, 2);
                buttonActions = new int[] { 34 };
                ScreenBase.scrollStep = 30;
                ScreenBase.scrollDirection = -1;
                ScreenBase.updateScroll(formId, 2);
                break;
            }
            case 25: {
                addRow(-1, 2626, null, new int[] { 2, 3 }, new int[] { 33, -1 });
                break;
            }
            case 26: {
                formId = 53;
                backLabelId = ((findFirstFreeSlot() >= 0) ? 2608 : 2065);
                ScreenBase.setTextId(formId, 4, 2679);
                ScreenBase.setTextId(formId, 5, 2106);
                ScreenBase.setTextId(formId, 3, 2671);
                buttonElements = new int[] { 2 };
                buttonActions = new int[] { 34 };
                showAltMessage = false;
                break;
            }
            default: {
                break;
            }
        }
        if (currentScreen != 28 && currentScreen != 27) {
            previousScreen = currentScreen;
        }
        // Every type, including the default, ends by queueing dialog screen 28 with the caller's
        // animate flag.
        queueScreen(28, true, true, animate);
    }

    /**
     * Fills the generic form 50. The message is formatted with args when they are given, then
     * styled with fontStyles[fontIndex]; labelId -1 blanks element 5. The element and action
     * arrays are stored as passed, and every caller passes new literal arrays.
     */
    private static final void addRow(int labelId, int messageId, String[] args, int[] elements, int[] actions) {
        formId = 50;
        String message = Util.applyStyle(args == null ? Util.getString(messageId) : formatWithStringId(messageId, args), fontStyles[fontIndex]);
        ScreenBase.setText(formId, 4, message);
        if (labelId == -1) {
            ScreenBase.setText(formId, 5, "");
        } else {
            ScreenBase.setTextId(formId, 5, labelId);
        }
        buttonElements = elements;
        buttonActions = actions;
    }
}
