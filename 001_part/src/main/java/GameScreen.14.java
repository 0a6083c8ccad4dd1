/**
 * Runs a poker hand as a state machine that advances one step per call, and also drives the name,
 * stats, record and avatar-grid screens. runGameState receives the current state and moves it
 * forward: 0 shuffles and deals, 1 animates the deal, 3 finds who must act, 2 waits for that
 * player, 4 collects bets, 5 and 6 draw and animate board cards, and 7 ends the hand, with 8, 12
 * and 13 used between hands. All progress lives in static fields such as players, currentPlayer,
 * dealer, highestBet, minRaise, boardCardCount and the timers, so each call resumes where the
 * previous one stopped. The screen handlers take a command: 0 builds the screen, 1 drops its
 * arrays, and 2 reacts to the item named by fromTarget and fromY. recordStat keeps counters and
 * records at fixed offsets in boardBytes and marks the stored data dirty when anything changes.
 */
public final class GameScreen extends ScreenBase {
   /**
    * Milliseconds elapsed in the current frame; it is subtracted from a computer player's
    * thinkTime and passed on to tickItem.
    */
   private static int frameTime;
   private static int pendingScreen = 0;
   private static boolean soundEnabled = true;
   public static int effectLayer = -1;
   private static int lastChoice = -1;
   private static int lastHover = -1;
   private static boolean paused;
   private static boolean muted;
   private static boolean vibrationEnabled;
   private static int scrollTop;
   private static int scrollMax;
   private static byte[] saveBuffer;
   private static int[] layoutX;
   private static int[] layoutY;
   private static int menuIndex;
   private static int menuCount;
   private static boolean menuOpen;
   private static int gameSpeed = 1;
   private static int tutorialStep = 0;
   private static int tickCount;
   private static boolean inputLocked = false;
   private static int cursorX;
   private static int cursorY;
   private static int cursorWidth;
   private static int cursorHeight;
   private static int listTop;
   private static int listSize;
   private static boolean listWraps;
   private static int listSelection;
   private static int[] listItems;
   private static int[] listLabels;
   private static int[] listIcons;
   private static int listOffset;
   private static boolean textInputActive;
   private static String inputText;
   private static boolean dialogVisible;
   private static int dialogResult;
   public static byte overlayMode;
   private static boolean loading;
   private static boolean matchInProgress;
   public static SpriteSheet[] spriteSheets;
   /**
    * State that the next frame's runGameState call should run; each case sets it to move the hand
    * forward.
    */
   private static int gameState;
   private static int requiredCost;
   private static boolean highlightOn;
   private static boolean blinkOn;
   private static boolean keyRepeat;
   private static int[] tableSlots;
   private static String[] playerNames;
   private static int cardStyle;
   private static int[] chipValues;
   private static int[] costs;
   private static int[] rankThresholds;
   private static String[] menuTexts;
   private static int[] levelScores;
   private static String[] rankNames;
   private static boolean returnSilently;
   private static byte[][] textData;
   private static byte[] resourceBytes;
   private static short[][] animFrames;
   private static int[] levelXp;
   private static short[] soundIds;
   private static boolean[] hintsPending;
   private static boolean hintsDone;
   private static boolean overlayOpen;
   public static Player[] players;
   public static Player humanPlayer;
   public static int playerCount;
   private static int betRound;
   private static int startPlayerCount;
   private static Player currentPlayer;
   private static Player dealer;
   public static Player firstPlayer;
   private static Player smallBlindPlayer;
   public static Player bigBlindPlayer;
   public static int minRaise;
   public static int highestBet;
   private static int smallBlind;
   public static int gameMode;
   private static int[] roundBets;
   private static int raiseCount;
   private static int stage;
   private static AiProfile[] aiProfiles;
   private static byte[] commandStates;
   public static int roundChecks;
   public static int roundRaises;
   private static int roundCalls;
   private static int tipCount;
   private static boolean[] tipsPending;
   private static boolean tipsDone;
   private static Player dealTarget;
   /**
    * Number of board cards already animated onto the table; state 6 raises it one card at a time
    * until it equals boardCardCount.
    */
   private static int boardCardIndex;
   /**
    * Set when a key is pressed during a computer turn; it makes computer players act at once and
    * suppresses the human turn effect.
    */
   static boolean fastForward;
   public static boolean handOver;
   public static boolean cardsRevealed;
   private static int panelX;
   private static int anchorWidth;
   private static int minX;
   private static int offsetY;
   private static int dirKind;
   private static int dragX;
   private static int targetId;
   private static int targetIndex;
   private static boolean scrolling;
   private static int challengeTarget;
   private static Player lastRaiser;
   /**
    * Shuffled deck for the current hand, rebuilt at every hand start in state 0.
    */
   private static byte[] deckCards;
   private static int deckSize;
   private static byte[] boardCards;
   public static int boardCardCount;
   private static byte[] scoreData;
   private static byte[] bestHand;
   /**
    * Number of valid cards in bestHand; recordStat writes slots at or past this count with the
    * marker 80.
    */
   private static int bestHandSize;
   private static byte[] effectBytes;
   private static byte[] musicBytes;
   private static int[] boardPositions;
   public static int[] seatPositions;
   /**
    * Per-turn wait before a computer player acts, compared with how far its thinkTime has fallen
    * below 25000.
    */
   private static int aiDelay;
   private static boolean useSoftkeyBar;
   private static int dragOffset;
   private static int dragFrom;
   /**
    * Parallel per-entry columns for the avatar grid, built by handleGridScreen command 0 and
    * cleared by command 1.
    */
   private static int[] menuItems2;
   private static int[] menuBlocked;
   private static int[] menuVisited;
   private static int[] menuNew;
   private static int[] menuIcons;
   private static int[] menuColors;
   private static int pendingRequest;
   private static boolean clickPending;
   private static String[] historyLines;
   private static boolean musicOn;
   private static long[] timers;
   private static boolean[] timerActive;
   private static boolean[] unlockedItems;
   private static short[] timerIds;
   private static boolean clickPending2;
   private static boolean isKeypadMode;
   private static boolean autoPlay;
   /**
    * Screen id and item of the last activation; the handlers act only when fromTarget matches
    * their own screen id.
    */
   private static int fromTarget;
   private static int fromY;
   private static byte[] boardBytes;
   private static byte[] dealSamples;

   /**
    * Runs one frame of the current state and then always does the shared per-frame work after the
    * switch, so a case that returns early would skip the win check, music toggle and display
    * refresh.
    */
   private static void runGameState(int state) {
      switch (state) {
         case 0: {
            handOver = false;
            cardsRevealed = false;
            // Offset added to the card sprite frames (0 for dealt cards, 5 for board cards) to
            // pick the card look.
            cardStyle = boardBytes[173];
            betRound = 0;
            deckSize = 52;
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

            deckCards = deck;
            // The swap loop works in place on the same array, so deckCards already holds the
            // shuffled order.
            byte[] shuffled = deck;
            for (int i = 0; i < deckSize; ++i) {
               int swapIndex = Utils.randomInt(0, deckSize);
               byte tmp = shuffled[i];
               shuffled[i] = shuffled[swapIndex];
               shuffled[swapIndex] = tmp;
            }

            // The big blind is twice smallBlind, and both the bet to match and the minimum raise
            // start there; a small blind of 50 gives 100.
            highestBet = minRaise = smallBlind << 1;
            raiseCount = 0;
            resetTable();
            fastForward = false;
            clearArray(roundBets);

            // Each player gets both hole cards before the next player gets any; only the animation
            // in state 1 goes around the table.
            for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
               players[playerIndex].resetHand();
               players[playerIndex].addCard(drawCard());
               players[playerIndex].addCard(drawCard());
            }

            prepareTable();
            // A blind is posted only when prepareTable has left a player in that role; a null
            // holder means no blind from that seat.
            if (smallBlindPlayer != null) {
               smallBlindPlayer.postBlind(smallBlind);
            }

            if (bigBlindPlayer != null) {
               bigBlindPlayer.postBlind(smallBlind << 1);
            }

            lastRaiser = null;
            // The action search in state 3 starts from the big blind, while the deal animation in
            // state 1 starts from the dealer.
            currentPlayer = bigBlindPlayer;
            dealTarget = dealer;
            roundRaises = 0;
            roundChecks = 0;
            roundCalls = 0;
            firstPlayer = dealer;
            updateHud();
            gameState = 1;
            showPlayers();
            recordStat(3, 1);
            // The fourth argument of the deal effect depends on table size: 8 or more players give
            // 5, 6–7 give 4, 3–5 give 3 and exactly 2 give 2; with fewer than 2 players no effect
            // is started.
            int count = playerCount;
            if (count > 7) {
               startEffect(randomEntry(dealSamples), 500L, 5, effectLayer, false);
            }
            else if (count > 5) {
               startEffect(randomEntry(dealSamples), 500L, 4, effectLayer, false);
            }
            else if (count > 2) {
               startEffect(randomEntry(dealSamples), 500L, 3, effectLayer, false);
            }
            else if (count == 2) {
               startEffect(randomEntry(dealSamples), 500L, 2, effectLayer, false);
            }
            break;
         }
         case 1: {
            // seatPositions holds an x,y pair per seat, so seat s sits at indexes 2s and 2s + 1;
            // seat 3, for example, uses entries 6 and 7.
            int cellPlayerIndex = dealer.seat;
            int fromX = seatPositions[cellPlayerIndex << 1];
            int fromYPos = seatPositions[(cellPlayerIndex << 1) + 1];
            boolean dealt;
            if (timerExpired(2)) {
               // selectNode picks the next recipient; once the chosen player already shows two
               // dealt cards, the animation is complete. Otherwise one card flies out and timer 2
               // delays the next card by 100 ms.
               if ((dealTarget = selectNode(dealTarget, 2)).dealtCount >= 2) {
                  dealt = true;
               }
               else {
                  dealTarget.dealtCount++;
                  int nextPlayerIndex = dealTarget.seat;
                  // A card sent to the dealer's own seat uses 20 rather than 400 as its fifth
                  // argument.
                  addBubbleSimple(fromX, fromYPos, seatPositions[nextPlayerIndex << 1], seatPositions[(nextPlayerIndex << 1) + 1], dealTarget == dealer ? 20 : 400, spriteSheets[2], 0 + cardStyle, dealTarget, effectLayer);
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
                  refreshPlayer(players[playerIndex]);
               }

               gameState = 3;
            }
            break;
         }
         case 2:
            // Only computer players are driven here; for a human player this case only checks for
            // quit, skip and key requests.
            if (!currentPlayer.isHuman) {
               Player waiting = currentPlayer;
               int elapsed = frameTime;
               // thinkTime counts down by frameTime and never drops below 0. With thinkTime at
               // 23000 and aiDelay at 1500, 25000 - 23000 = 2000 > 1500, so the player acts; a
               // playing effect 4, fastForward or an open overlay skip the wait.
               waiting.thinkTime = Utils.max(0, waiting.thinkTime - elapsed);
               // a computer player acts once its random delay has passed or when waiting is cut short
               if (25000 - currentPlayer.thinkTime > aiDelay || isEffectPlaying(4) || fastForward || overlayMode != 0) {
                  Player actor = currentPlayer;
                  // When the last three entries of recentMoves are all 7, no new move is applied
                  // and the turn simply passes back to state 3.
                  if (actor.recentMoves[0] != 7 || actor.recentMoves[1] != 7 || actor.recentMoves[2] != 7) {
                     // The planned move is loaded first, so difficulties outside 2–5 keep it,
                     // while the decide methods for 2–5 may replace it before applyMove runs.
                     actor.move = actor.plannedMove;
                     actor.amount = actor.plannedAmount;
                     switch (getDifficulty()) {
                        case 2:
                           actor.decideBasic();
                           break;
                        case 3:
                        case 4:
                           actor.decideStandard();
                           break;
                        case 5:
                           actor.decideAdvanced();
                           break;
                        default:
                           break;
                     }

                     actor.applyMove();
                  }

                  gameState = 3;
               }
            }

            // A quit request is consumed by clearing event 11 and returns control to the turn
            // search.
            if (quitRequested()) {
               clearEvent(11);
               gameState = 3;
               break;
            }
            if (!autoPlay && isEventActive(14)) {
               processSkip();
               break;
            }
            // Any key during a computer turn sets fastForward, which also meets the wait condition
            // above on the next frame.
            if (!currentPlayer.isHuman && isAnyKeyPressed()) {
               fastForward = true;
               finishAnimations();
            }
            break;
         case 3:
            // If only one player is left, the pot is collected at once and the hand goes straight
            // to its end.
            if (countActivePlayers(false) == 1) {
               collectBets();
               gameState = 7;
               break;
            }
            // Walks the table from currentPlayer and stops at the first player whose isDone is
            // true, whose pendingBet is non-zero and above bet, or who has no chips. Every other
            // player is passed with skipTurn, and the walk ends with null if nobody stops it.
            while ((currentPlayer = selectNode(currentPlayer, 1)) != null) {
               currentPlayer.prepareTurn();
               if (currentPlayer.isDone() || (currentPlayer.pendingBet != 0 && currentPlayer.pendingBet > currentPlayer.bet) || currentPlayer.chips <= 0) {
                  break;
               }
               currentPlayer.skipTurn();
            }

            // A turn is given when the found player is not done, or still owes chips because bet
            // differs from highestBet and pendingBet exceeds bet; otherwise the betting round is
            // over and state 4 runs.
            if (currentPlayer != null && (!currentPlayer.isDone() || (currentPlayer.bet != highestBet && currentPlayer.pendingBet > currentPlayer.bet))) {
               if (currentPlayer.isHuman) {
                  // For a human turn, effect 4 is started unless an effect 4, fastForward or a
                  // card bubble is already present, in which case fastForward is cleared and
                  // effect 4 is stopped. The dealer with a negative actionCode gets neither.
                  if (currentPlayer != dealer || currentPlayer.actionCode >= 0) {
                     if (!isEffectPlaying(4) && !fastForward && !hasBubbleFor(spriteSheets[2], -1)) {
                        startEffect(4, 400L, 1, effectLayer, true);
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
               aiDelay = Utils.randomInt(1000, 2500);
               recordTurn(currentPlayer);
               gameState = 2;
               break;
            }
            gameState = 4;
            break;
         case 4: {
            // Bets are collected only if a bet was made this round; the next street then starts
            // with nothing to match and the minimum raise back at the big blind.
            if (highestBet > 0) {
               collectBets();
               highestBet = 0;
               minRaise = smallBlind << 1;
            }

            // More board cards come only while at least two players are active and fewer than five
            // cards are out; otherwise the hand ends in state 7.
            if (countActivePlayers(false) >= 2 && boardCardCount != 5) {
               gameState = 5;
               break;
            }
            gameState = 7;
            break;
         }
         case 5:
            // Waits until no sheet 7 bubble is showing. When the board still holds fewer than
            // three cards after one draw, two more are drawn, so the first street lays three cards
            // and later streets one each.
            if (!hasBubbleFor(spriteSheets[7], -1)) {
               addBoardCard(drawCard());
               if (boardCardCount < 3) {
                  addBoardCard(drawCard());
                  addBoardCard(drawCard());
               }

               updateProfiles(aiProfiles, getDifficulty());
               roundRaises = 0;
               roundChecks = 0;
               roundCalls = 0;
               // Folded flags and roundBet are reset for every player still in the game before the
               // new street's betting.
               for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
                  if (!players[playerIndex].eliminated) {
                     players[playerIndex].folded = false;
                     players[playerIndex].roundBet = 0;
                  }
               }

               for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
                  if (!players[playerIndex].eliminated) {
                     players[playerIndex].newRound();
                     refreshPlayer(players[playerIndex]);
                  }
               }

               // When countActivePlayers(true) is below two, every player still in the game
               // reveals their cards.
               if (countActivePlayers(true) < 2) {
                  for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex) {
                     if (!players[playerIndex].eliminated) {
                        players[playerIndex].revealCards();
                     }
                  }
               }

               gameState = 6;
            }
            break;
         case 6: {
            boolean finished;
            if (timerExpired(2)) {
               // Board cards fly from the dealer's seat to their boardPositions x,y pair, one
               // every 350 ms. When all are placed and no sheet 2 bubble remains, betting resumes
               // from the dealer.
               if (boardCardIndex == boardCardCount) {
                  finished = !hasBubbleFor(spriteSheets[2], -1);
               }
               else {
                  int dealerSeat = dealer.seat;
                  addBoardBubble(seatPositions[dealerSeat << 1], seatPositions[(dealerSeat << 1) + 1], boardPositions[boardCardIndex << 1], boardPositions[(boardCardIndex << 1) + 1], 350, spriteSheets[2], 5 + cardStyle, boardCards, effectLayer);
                  setTimer(2, 350L, -1);
                  ++boardCardIndex;
                  finished = false;
               }
            }
            else {
               finished = false;
            }

            if (finished) {
               gameState = 3;
               currentPlayer = dealer;
            }
            break;
         }
         case 7:
            // The hand is closed only after the sheet 7 bubbles finish.
            if (!hasBubbleFor(spriteSheets[7], -1)) {
               endHand();
            }
            break;
         case 8:
            // Between hands, waits until no bubble, overlay, dialog or menu is showing, then until
            // timer 1 expires or a key is pressed. timerActive[1] is cleared on every such frame.
            if (!hasBubbleFor(spriteSheets[12], 1) && !overlayOpen && !isDialogShowing() && !isMenuShowing()) {
               updateIdle();
               timerActive[1] = false;
               if (!timerExpired(1) && !isAnyKeyPressed()) {
                  break;
               }
               finishAnimations();
               timers[1] = 0L;
               // In mode 1 with at most four players past stage 1, a challenge is set up before
               // the next hand: challengeTarget is 4 with an 80% chance, otherwise 3, and state 12
               // reseats the table.
               if (gameMode == 1 && playerCount <= 4 && stage > 1) {
                  gameState = 12;
                  refreshDisplay();
                  challengeTarget = Utils.randomInt(0, 100) < 80 ? 4 : 3;
                  showMessage(formatText(Utils.getText(1073), String.valueOf(challengeTarget)), effectLayer);
                  playSound(5);
                  betRound = 0;
                  updateHud();
                  break;
               }
               gameState = 0;
            }
            break;
         case 9:
         case 10:
            updateResults();
            break;
         case 12:
            setupOpponents();
            seatPlayers();
            // startPlayerCount records the table size right after seating, before the next hand is
            // dealt.
            startPlayerCount = playerCount;
            resetScores();
            gameState = 0;
            break;
         case 13:
            // Works like state 8 without the overlay check; it then queues screen 26 and resets to
            // state 0.
            if (!hasBubbleFor(spriteSheets[12], 1) && !isDialogShowing() && !isMenuShowing()) {
               updateIdle();
               if (!timerExpired(1) && !isAnyKeyPressed()) {
                  break;
               }
               timers[1] = 0L;
               finishAnimations();
               queueScreen(26, true, true, true);
               gameState = 0;
            }
            break;
         default:
            break;
      }

      checkWin();
      // Event 13 toggles the music; outside mode 4, sound 24 confirms on and sound 26 confirms
      // off.
      if (hasEvent(13) && !overlayOpen) {
         musicOn = !musicOn;
         applyMusic();
         if (gameMode != 4) {
            playSound(musicOn ? 24 : 26);
         }
      }
      if (getSetting(9) == 48) {
         queueScreen(51, true, true, true);
         playSound(24);
      }
      refreshDisplay();
      ScreenBase.tickItem(8, frameTime);
   }

   /**
    * Acts only while event 73 is active, and each call shows at most one hint or tip. The 88 hint
    * flags are handled first; when none are pending, the items are enabled or shown (except in
    * demo mode), effect 26 stops, hintsDone is set and the event is cleared. The tip flags up to
    * tipCount are then handled the same way.
    */
   private static void checkWin() {
      if (hasEvent(73)) {
         if (!hintsDone) {
            int count = 0;
            for (int index = 0; index < 88; ++index) {
               if (hintsPending[index]) {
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
               hintsDone = true;
               clearEvent(73);
               return;
            }

            showNextHint();
            return;
         }
         if (!tipsDone) {
            int remaining = 0;
            for (int hintIndex = 0; hintIndex < tipCount; ++hintIndex) {
               if (tipsPending[hintIndex]) {
                  ++remaining;
               }
            }

            if (remaining == 0) {
               stopEffect(1);
               tipsDone = true;
               clearEvent(73);
               ScreenBase.setEnabled(13, 0, true);
               ScreenBase.setVisible(9, 48, true);
               ScreenBase.setVisible(62, 0, true);
               return;
            }

            showNextTip();
         }
      }
   }

   /**
    * Command 0 opens screen 61 and sets up its buttons; command 2 reacts to items 2, 4 and 6 only
    * when the activation came from screen 61 and clickPending2 is set.
    */
   private static void handleNameScreen(int cmd) {
      switch (cmd) {
         case 0:
            setLoading(false);
            openScreen(61, 4);
            if (useSoftkeyBar) {
               layoutSoftkeys();
            } else {
               ScreenBase.setTextId(61, 12, 248);
            }
            clickPending = true;
            ScreenBase.setVisible(61, 10, false);
            ScreenBase.setTextId(61, 10, 37);
            return;
         case 2:
            if (fromTarget == 61 && clickPending2) {
               switch (fromY) {
                  case 2:
                     playSound(0);
                     resetAndQueue(true, true);
                     return;
                  case 4:
                     playSound(1);
                     openTextInput(Utils.getText(2544), 61, 12, 3, 17);
                     break;
                  case 6:
                     // The trimmed text of item 12 is stored under id 104 with the same length of
                     // 17 given to the text input. The flow then either shows a notice, when
                     // readInt(218) is -1, or moves on to screen 5.
                     storeText(104, ScreenBase.getItemText(61, 12).trim(), 17);
                     markDirty(true, true);
                     pendingRequest = -1;
                     if (readInt(218) == -1) {
                        playSound(5);
                        showNotice(formatMessage(hasAccount() ? 2680 : 2441, formatNumber(5000, true)));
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
                ScreenBase.setFrame(17, 31, 0 + boardBytes[103]);
                ScreenBase.setText(17, 13, formatChips(readInt(218)));
                int handsPlayed = readShort(5);
                int handsWon = readShort(7);
                // The win rate is rounded to the nearest percent by adding half the divisor: 3
                // wins in 7 hands give (300 + 3) / 7 = 43. With no hands played it is 0, which
                // avoids dividing by zero.
                int winPercent = handsPlayed == 0 ? 0 : (handsWon * 100 + (handsPlayed >> 1)) / handsPlayed;
                int bestValue = 0;
                // The best value shown is the largest of the four ints stored at offsets 32, 36,
                // 40 and 44.
                for (int slot = 0; slot < 4; slot++) {
                    bestValue = Utils.max(readInt(32 + (slot << 2)), bestValue);
                }
                ScreenBase.selectItem(17, 36);
                // Item 35 is sized to the selected item's frame width scaled by scalePercent, so
                // 80 percent of a 50-pixel frame gives 40.
                ScreenBase.setItemWidth(17, 35, spriteSheets[ScreenBase.itemSheet].frameWidth(ScreenBase.itemFrame) * scalePercent() / 100);
                ScreenBase.setText(17, 20, String.valueOf(handsPlayed));
                ScreenBase.setText(17, 18, String.valueOf(handsWon));
                ScreenBase.setText(17, 25, new StringBuffer().append("").append(winPercent).append("%").toString());
                ScreenBase.setText(17, 22, formatNumber(bestValue, true));
                ScreenBase.setText(17, 15, String.valueOf(boardBytes[234]));
                String chipsText;
                // During a mode 2 match, the human player's current chips are added to the stored
                // amount, and the result is never shown below zero.
                if (matchInProgress && gameMode == 2) {
                    chipsText = formatChips(Utils.max(0, readInt(222) + humanPlayer.chips));
                } else {
                    chipsText = formatChips(Utils.max(0, readInt(222)));
                }
                ScreenBase.setText(17, 26, chipsText);
                String progressText;
                // Below level 100 the progress shows the stored amount over the levelXp target for
                // the current level; at 100 or above it shows a dash.
                if (boardBytes[234] < 100) {
                    StringBuffer buffer = new StringBuffer().append(formatNumber(readInt(230), false)).append("/");
                    int level = Utils.min(boardBytes[234], levelXp.length);
                    progressText = formatMessage(2609, buffer.append(formatNumber(levelXp[level], false)).toString());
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
                if (isEffectPlaying(0)) {
                    ScreenBase.setTextId(17, 12, 2415);
                } else {
                    ScreenBase.setTextId(17, 12, 2613);
                }
                openScreen(17, 4);
                if (useSoftkeyBar) {
                    layoutSoftkeys();
                } else {
                    ScreenBase.setText(17, 41, getStoredText(104));
                }
                clickPending = true;
                return;
            }
        case 2:
            if (fromTarget == 17 && clickPending2) {
                switch (fromY) {
                    case 2:
                        // returnSilently suppresses only the sound; leaving the screen still
                        // happens.
                        if (!returnSilently) {
                            playSound(0);
                        }
                        resetAndQueue(true, true);
                        return;
                    case 3:
                        playSound(1);
                        openTextInput(Utils.getText(2544), 17, 41, 3, 17);
                        break;
                    case 7:
                        playSound(1);
                        queueScreen(11, true, true, true);
                        return;
                    case 30:
                        playSound(1);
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
                    int total = readShort(offset = 26 + 2 * gameMode) + value;
                    writeShort(offset, total);
                    break;
                }
            case 1:
                if (value > readInt(44)) {
                    writeInt(44, value);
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
                        writeInt(offset, value);
                        break;
                    }
                    changed = false;
                    break;
                }
            case 3:
                writeShort(5, readShort(5) + value);
                break;
            case 4:
                writeShort(7, readShort(7) + value);
                break;
            case 5:
                writeShort(13, readShort(13) + value);
                break;
            case 6:
                {
                    int offset;
                    // A new best-hand score also saves the five card codes at 82 + 5 * gameMode,
                    // so mode 1 writes bytes 87 to 91.
                    if (value > readInt(offset = 70 + 4 * gameMode)) {
                        writeInt(offset, value);
                        // the best hand is stored next to its record, unused slots are marked with 80
                        int handOffset = 82 + 5 * gameMode;
                        for (int card = 0; card < bestHand.length; card++) {
                            int code = card >= bestHandSize ? 80 : encodeCard(bestHand[card]);
                            boardBytes[handOffset + card] = (byte) code;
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
                            int total = readShort(offset = 97 + (value << 1));
                            total++;
                            writeShort(offset, total);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 8:
                // The running total never goes below zero: a stored 30 with value -50 is written
                // as 0.
                writeInt(15, Utils.max(readInt(15) + value, 0));
                break;
            case 9:
                writeShort(24, readShort(24) + value);
                break;
            case 10:
                {
                    int best = readInt(19);
                    // This record is kept only in mode 2 and only when beaten.
                    if (gameMode == 2 && value > best) {
                        writeInt(19, value);
                        break;
                    }
                    changed = false;
                    break;
                }
            case 11:
                // The record is one unsigned byte, compared as 0–255; the cast stores only the low
                // 8 bits of value.
                if (value > (boardBytes[23] & 0xff)) {
                    boardBytes[23] = (byte) value;
                    break;
                }
                changed = false;
                break;
            case 12:
                writeShort(9, readShort(9) + value);
                break;
            case 13:
                writeShort(11, readShort(11) + value);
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
    private static void handleGridScreen(int cmd) {
        switch (cmd) {
        case 0:
            {
                int n;
                clickPending = true;
                setLoading(false);
                ScreenBase.resetLayout();
                ScreenBase.configureList(18, 9, 45, -1, 5, false);
                int[] array;
                // The grid has 16 entries when bit 15 of the flags at 171 is set, and 15
                // otherwise.
                if (isBitSet(171, 15)) {
                    n = 16;
                } else {
                    n = 15;
                }
                menuItems2 = new int[n];
                menuBlocked = new int[n];
                menuVisited = new int[n];
                menuNew = new int[n];
                menuColors = new int[n];
                menuNew = new int[n];
                menuIcons = new int[n];
                int n2 = boardBytes[103];
                int n3 = 0;
                while (true) {
                    array = menuItems2;
                    if (n3 >= array.length) {
                        break;
                    }
                    menuItems2[n3] = n3;
                    menuIcons[n3] = n3 + 2503;
                    // Each entry gets one of three label and colour pairs: one for the avatar in
                    // use (boardBytes[103]), one for entries whose bit at 171 is set, and one for
                    // the rest.
                    if (n2 == n3) {
                        menuNew[n3] = 2625;
                        menuColors[n3] = -1;
                    } else if (isBitSet(171, n3)) {
                        menuNew[n3] = 2552;
                        menuColors[n3] = 2554;
                    } else {
                        menuNew[n3] = 2553;
                        menuColors[n3] = 2090;
                    }
                    ++n3;
                }
                // A previously tapped entry that is not the current avatar stays highlighted in
                // menuBlocked when the screen is rebuilt.
                if (dragFrom >= 0 && dragFrom != n2) {
                    menuBlocked[dragFrom] = 1;
                }
                ScreenBase.setColumn(3, 5, menuBlocked);
                ScreenBase.setColumn(3, 7, menuVisited);
                ScreenBase.setColumn(1, 0, menuItems2);
                ScreenBase.setColumn(2, 2, menuNew);
                ScreenBase.setColumn(4, 2, menuColors);
                ScreenBase.setColumn(6, 2, menuIcons);
                startScroll(dragFrom, true, dragOffset);
                ScreenBase.selectItem(25, 12);
                n = spriteSheets[ScreenBase.itemSheet].frameWidth(ScreenBase.itemFrame);
                targetId = 18;
                targetIndex = 6;
                scrolling = false;
                ScreenBase.selectItem(targetId, targetIndex);
                // Scroll bounds are derived from the list item and the frame width of item 12 on
                // screen 25. A 300-wide item with a 40-wide frame gives anchorWidth 260 and panelX
                // itemLeft + 20.
                anchorWidth = ScreenBase.itemWidth - n;
                panelX = ScreenBase.itemLeft + n / 2;
                minX = 0;
                offsetY = -ScreenBase.scrollY;
                dragX = -ScreenBase.scrollX;
                dirKind = 1;
                updateSelected();
                openScreen(18, 4);
                break;
            }
        case 1:
            menuItems2 = (menuVisited = (menuBlocked = (menuNew = (menuColors = (menuIcons = null)))));
            break;
        case 2:
            // dragX mirrors the negated scrollX, and dragOffset keeps that position so the next
            // command 0 can restore the scroll.
            if (handleInput(1)) {
                dragX = -ScreenBase.scrollX;
                updateSelected();
                dragOffset = -dragX;
            }
            if (processSkip()) {
                dragOffset = -(ScreenBase.scrollX = -dragX);
            }
            if (ScreenBase.pointerReleased) {
                // A release on the item that was pressed counts as a tap. On an entry whose bit is
                // not set, the price at costs[pointerItem - 1] is compared with readInt(218) to
                // open dialog 20 or dialog 13 (with requiredCost). On another set entry, it
                // becomes the avatar, is saved and the screen is left.
                if (ScreenBase.pointerItem == ScreenBase.pressedItem) {
                    if (!isBitSet(171, ScreenBase.pointerItem)) {
                        if (costs[ScreenBase.pointerItem - 1] <= readInt(218)) {
                            playSound(1);
                            openDialog(20, 13, true);
                        } else {
                            playSound(25);
                            requiredCost = costs[ScreenBase.pointerItem - 1];
                            openDialog(13, 13, true);
                        }
                        dragFrom = ScreenBase.pointerItem;
                    } else if (boardBytes[103] != ScreenBase.pointerItem) {
                        playSound(1);
                        boardBytes[103] = (byte)ScreenBase.pointerItem;
                        refreshStats();
                        markDirty(true, false);
                        applyAvatar();
                        resetAndQueue(true, true);
                        dragOffset = 1;
                        dragFrom = 0;
                    }
                } else {
                    playSound(1);
                    // A release on a different item moves the highlight there, unless that item is
                    // the avatar already in use.
                    clearArray(menuBlocked);
                    if (boardBytes[103] != ScreenBase.pointerItem) {
                        menuBlocked[ScreenBase.pointerItem] = 1;
                    }
                }
            } else {
                // While the pointer is not released, menuVisited marks only the item that is both
                // hovered and under the pointer.
                clearArray(menuVisited);
                if (ScreenBase.hoverItem == ScreenBase.pointerItem && ScreenBase.pointerItem != -1) {
                    menuVisited[ScreenBase.hoverItem] = 1;
                }
            }
            if (GameScreen.fromTarget == 18) {
                switch (GameScreen.fromY) {
                    case 3:
                    case 4: {
                        if (GameScreen.isKeypadMode) {
                            // In keypad mode, item 4 scrolls by 2 one way and item 3 by 2 the
                            // other; dragX moves opposite to scrollBy so the two stay in step.
                            int n4 = GameScreen.fromY == 4 ? 2 : -2;
                            scrollBy(-n4);
                            GameScreen.dragX += n4;
                            handleInput(1);
                            GameScreen.updateSelected();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (GameScreen.clickPending2) {
                            GameScreen.playSound(0);
                            GameScreen.resetAndQueue(true, true);
                            // Leaving through item 5 resets the saved scroll to 1 and dragFrom to
                            // 0, so the next visit starts fresh.
                            GameScreen.dragOffset = 1;
                            GameScreen.dragFrom = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            break;
        }
    }
}
