/*
 * Holds one seat at a poker table (stack, bet on the current street, hole cards, last action) and,
 * for computer seats, chooses the next move. The table calls evaluateHand first, which sets
 * actionSlots, targetBet, defaultActionType and fallbackSize, and for flop or later also handScore
 * and draw data. decidePostflop, decideAction or decideRiver then write a plan into actionType and
 * raiseTo. takeTurn carries out the plan through fold, call or settleBet, which move chips and
 * update the shared GameScreen statics (betToMatch, minRaiseAmount, street counters). Every action
 * ends in act, which queues a message and a sound. resetHand must run before each deal, and
 * addHoleCard or addCard feed the card masks that the estimates read.
 */
import javax.microedition.lcdui.Graphics;

public final class Player {

	public static Animator animator;

	// true from a local raise with a weak hand on the flop or later until the local player acts again
	public static boolean countingFolds;

	// opponents who folded while countingFolds was set; -1 after a local action
	public static int foldsAfterLocalRaise;

	// codes of the dealt hole cards
	public byte[] holeCards = new byte[2];

	// number of hole cards dealt
	private int cardCount = 0;

	// number of hole cards drawn face up
	int shownCards = 0;

	int actionCount = 0;

	int streetIndex = 0;

	// true for the human player
	boolean isLocal;

	/**
	 * Set by fold and cleared by resetHand; getValue returns 0 while it is set, and settleBet
	 * leaves folded players' hasActed untouched.
	 */
	boolean folded;

	boolean wonPot;

	/**
	 * Incremented by each act call and cleared by reset; isWaiting is true while it is above zero.
	 */
	int pendingActions;

	// no chips left behind
	boolean finished;

	// -1 for the human player
	int seat;

	public int chips;

	public String chipsText;

	// chips put in on the current street
	public int bet;

	// amount paid by the last call
	private int lastBetDelta;

	public String betText;

	public int winnings;

	// largest allowed raise target
	int maxRaiseTarget;

	// bet this player raises to
	int targetBet;

	int position;

	public int seatNumber;

	/**
	 * getValue returns it unless the player folded or a cheatHandMode override applies to the
	 * local player.
	 */
	int handValue;

	// last action: 0 raise, 1 call, 2 check, 3 fold, 4 all-in, 5 bet, 6 none
	private int actionState;

	public int playerId;

	/**
	 * evaluateHand sets this to 25000 at the start of each turn.
	 */
	int timeLimit;

	public String name;

	/**
	 * setName sets this to true when the measured name is wider than the layout item (8, 3).
	 */
	public boolean hasSpoken;

	// preflop strategy index by table size and position
	public static int[][] strategyTable;

	// weights of the three preflop choices
	public static int[] weights;

	// packed preflop data: hand ranges of 3 bytes, then records of 7 bytes per strategy
	public static byte[] handTable;

	/**
	 * First byte offset of the 3-byte hand ranges in handTable.
	 */
	public static int rangeStart;

	/**
	 * End offset of the hand ranges; the 7-byte strategy records start here.
	 */
	public static int rangeEnd;

	/**
	 * Offset in handTable of the 2-byte (weight, size) pairs that decidePostflop uses to size a
	 * bet.
	 */
	public static int indexBase;

	// weight of each opponent hole card pair
	public static int[][] scoreTable;

	/**
	 * True when evaluateDraws found exactly one rank that would complete a straight.
	 */
	private boolean singleDraw;
	/**
	 * True when evaluateDraws found exactly two such ranks.
	 */
	private boolean doubleDraw;
	/**
	 * True when board and hole cards together hold exactly four cards of one suit.
	 */
	private boolean quadDraw;
	/**
	 * 4 per straight-completing rank, plus 9 for each suit with four cards, less the rank count
	 * when both kinds are found.
	 */
	private int drawScore;
	/**
	 * kickerLevel of the first ranked card from classifyHand, or 1 when both of that entry's cards
	 * are on the board.
	 */
	private int draw1Strength;
	/**
	 * Same as draw1Strength for the second pair of entries; only set when handClass is 3.
	 */
	private int draw2Strength;

	// estimated win chance, 0..1000
	private int handScore;
	/**
	 * Bot profile value at offset 0; used as a percent in interpolate and getBetFraction.
	 */
	private int minOdds;
	/**
	 * Bot profile value at offset 1; used as a raise chance in percent.
	 */
	private int maxOdds;
	/**
	 * Starts equal to minOdds; used as a call chance and by getBetFraction after the flop.
	 */
	private int equityLow;
	/**
	 * Starts equal to maxOdds; used as the chance of the primary action in many chooseAction
	 * calls.
	 */
	private int equityHigh;
	/**
	 * Bot profile value at offset 4, a percent that scales chances and gates tryBluff,
	 * tryLooseBluff and tryTrap.
	 */
	private int aggression;
	/**
	 * Bot profile value at offset 5; each bluff or trap roll must come in at or below it.
	 */
	private int bluffFactor;
	/**
	 * Once set, a bluff line continues on later turns until two raises on the street or an
	 * opponent all-in stops it; resetHand clears it.
	 */
	private boolean bluffing;
	/**
	 * Set when a strong hand only checks or calls; decideAction clears it when the tier drops
	 * below 4, and decideRiver clears it on every call.
	 */
	private boolean slowPlaying;

	/**
	 * 2 (call) when a bet was open at evaluateHand, else 3 (check); decidePassive falls back to
	 * it.
	 */
	public byte defaultActionType;
	/**
	 * The table bet at evaluateHand time, used as raiseTo by decidePassive.
	 */
	public int fallbackSize;

	/**
	 * The first two cards passed to addCard after resetHand, which estimateWinChance and the
	 * hole-card helpers treat as the hole cards.
	 */
	private Card[] cards;

	// rank bits of the known cards, one mask per suit
	private int[] suitMasks;

	/**
	 * Filled by GameScreen.classifyHand together with handClass; resetHand sets every entry to -1,
	 * and evaluateDraws passes entries 0..3 with rankSecond to boardHasCard.
	 */
	private int[] rankFirst;

	/**
	 * Filled alongside rankFirst by GameScreen.classifyHand; reset to -1 per hand.
	 */
	private int[] rankSecond;

	/**
	 * Number of addCard calls in this hand; only the first two cards are kept in cards.
	 */
	private byte cardsDealt;

	/**
	 * Moves in step with chips in setChips and addChips; decideFold, decidePassive, setBetAmount
	 * and takeTurn use it as the stack limit.
	 */
	private int startingChips;

	// chips put in during this hand
	private int committed;

	/**
	 * Planned total bet for this turn; takeTurn turns it into chips moved.
	 */
	public int raiseTo;

	/**
	 * Set on the first flop turn in units of GameScreen.getRiskUnit().
	 */
	private int riskIndex;

	// planned action: 0/1 raise, 2 call, 3 check, 4 fold, 5 all-in
	byte actionType;

	// [raise slot, call slot, fold slot], 7 when not allowed
	public byte[] actionSlots;

	/**
	 * Cleared for every other non-folded player when someone raises, so they must act again.
	 */
	public boolean hasActed;

	// turns taken in this hand
	public int turns;

	// streets on which this player raised
	private boolean[] markedRounds;

	// raise count per street
	private int[] roundStats;

	/**
	 * Result of GameScreen.classifyHand on the known cards; takeTurn zeroes it on a fold.
	 */
	private byte handClass;

	/**
	 * Last win chance from estimateWinChance, 0..1000.
	 */
	private int expectedValue;

	/**
	 * A seat of -1 makes this the human player and registers it as GameScreen.localPlayer. Any other
	 * seat draws an opponent profile and its name text.
	 */
	public Player(int seatNumber, int seat) {
		this.seatNumber = seatNumber;
		this.isLocal = (seat == -1);

		if (isLocal) {
			// Registration happens before setName and init so the local player is reachable
			// through GameScreen during setup.
			GameScreen.localPlayer = this;
		}

		this.seat = seat;
		if (isLocal) {
			this.playerId = GameScreen.getAvatar();
			setName(GameScreen.getPlayerName());
		} else {
			// One id picks both the name string and the avatar, so the two always match.
			int seatId = GameScreen.pickUnusedOpponentName();
			this.playerId = GameScreen.getAvatarForName(seatId);
			setName(ScreenBase.getString(seatId));
		}

		init();
	}

	public final String displayName() {
		// The constructor ties isLocal to seat -1, so "BOT" only appears if seat is changed later
		// while isLocal stays true.
		if (isLocal && seat != -1) {
			return "BOT";
		} else if (isLocal) {
			return this.name;
		}
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
		// loadItem overwrites the shared ScreenBase item fields, so the width of item 3 is saved
		// before item 4 supplies the font sheet.
		ScreenBase.loadItem(8, 3);
		int messagesEndTime = ScreenBase.itemWidth;
		ScreenBase.loadItem(8, 4);
		GameScreen.fontSheets[ScreenBase.itemSheet].measure(this.name);
		// measure leaves the name width in Pile.textWidth.
		hasSpoken = Pile.textWidth > messagesEndTime;
	}

	/**
	 * Bots read six profile values per table size from GameScreen.botProfileValues, starting at (playerCount
	 * - 1) * 6. Only offsets 0, 1, 4 and 5 are used here. The equity bounds start out equal to the
	 * odds bounds.
	 */
	private void init() {
		this.cards = new Card[2];
		this.suitMasks = new int[4];
		this.rankFirst = new int[5];
		this.rankSecond = new int[5];
		this.actionSlots = new byte[3];
		this.roundStats = new int[6];
		this.markedRounds = new boolean[6];
		if (isBot()) {
			// Each table size owns six profile values; with 4 players rs is 18, so offsets 18, 19,
			// 22 and 23 are read.
			int rs = (GameScreen.playerCount - 1) * 6;
			this.minOdds = GameScreen.botProfileValues[rs];
			this.maxOdds = GameScreen.botProfileValues[rs + 1];
			this.equityLow = this.minOdds;
			this.equityHigh = this.maxOdds;
			this.bluffFactor = GameScreen.botProfileValues[rs + 5];
			this.aggression = GameScreen.botProfileValues[rs + 4];
		}
	}

	private boolean isBot() {
		if (this.seat != -1) {
			return true;
		}
		return false;
	}

	public final void addHoleCard(byte card) {
		// holeCards has two slots, so a third call before resetHand throws
		// ArrayIndexOutOfBoundsException.
		this.holeCards[this.cardCount] = card;
		addCard(new Card(GameScreen.getCardRank(card), GameScreen.getCardSuit(card)));

		this.cardCount += 1;
	}

	public final void markShownCards() {
		this.shownCards = this.cardCount;
	}

	public final boolean isActive() {
		if (this.folded || this.finished) {
			return false;
		}
		return true;
	}

	public final void fold() {
		// actionState is set before act so the fold message and sound are chosen.
		this.actionState = 3;
		hasActed = true;
		this.folded = true;
		act();
	}

	public final String toString() {
		return displayName();
	}

	public final boolean isFolded() {
		return this.folded;
	}

	/**
	 * True once this player has won a pot in this hand; settlePots sets it to announce the win once.
	 */
	public final boolean hasWonPot() {
		return this.wonPot;
	}

	public final void reset() {
		this.pendingActions = 0;
		// State 6 matches no case in act, so no message is queued until a new action is taken.
		this.actionState = 6;
	}

	public final boolean isWaiting() {
		if (this.pendingActions > 0) {
			return true;
		}
		return false;
	}

	public final void act() {
		// The bet text is formatted from the bet after the action, so a raise shows the new total.
		this.pendingActions += 1;
		String actionText = null;
		String betText = GameScreen.formatNumberLimited(this.bet, true, 10000);
		switch (this.actionState) {
		case 0:
		case 5:
			GameScreen.handHadBetOrRaise = true;
			if (isLocal) {
				GameScreen.localPlayerRaised = true;
			}
			sendAction(GameScreen.pickRandomByte(GameScreen.raiseSounds));
			// State 5 (table bet was 0 when settleBet ran) uses the bet string 1039; state 0 uses
			// the raise string 1043.
			int stringIndex = (this.actionState == 5) ? 1039 : 1043;
			actionText = GameScreen.formatWithId(stringIndex, betText);
			break;
		case 1:
			sendAction(GameScreen.pickRandomByte(GameScreen.callSounds));
			// A call shows only the amount paid now, not the whole bet.
			actionText = GameScreen.formatWithId(1041, GameScreen.formatNumberLimited(this.lastBetDelta, true, 10000));
			break;
		case 2:
			sendAction(GameScreen.pickRandomByte(GameScreen.checkSounds));
			actionText = ScreenBase.getString(1042);
			break;
		case 3:
			sendAction(12);
			actionText = ScreenBase.getString(1040);
			break;
		case 4:
			GameScreen.handHadBetOrRaise = true;
			if (isLocal) {
				GameScreen.localPlayerRaised = true;
			}
			sendAction(11);
			// All-in uses string 1044 with the total bet, whether it came from a call or a raise.
			stringIndex = 1044;
			actionText = GameScreen.formatWithId(stringIndex, betText);
			break;
		default:
			break;
		}

		if (actionText != null) {
			GameScreen.addMessage(this, actionText);
		}
	}

	private void sendAction(int actionCode) {
		// In gameMode 4 only the local player's actions make a sound; otherwise sounds play unless
		// player 4 is active, fast forward is on or a bubble is shown.
		if (GameScreen.gameMode == 4) {
			if (isLocal) {
				GameScreen.playEffectIfEnabled(actionCode);
			}
		} else if (!GameScreen.isPlayerActive(4) && !GameScreen.fastForward
				&& !GameScreen.hasBubbleFor(GameScreen.spriteSheets[2], -1)) {
			GameScreen.playEffectIfEnabled(actionCode);
		}
	}

	public final void call() {
		// Example: bet 20 and table bet 60 give lastBetDelta 40, so 40 chips are paid and the
		// action is a call; a delta of 0 makes it a check.
		this.lastBetDelta = GameScreen.betToMatch - this.bet;
		// The payment is not capped at chips, so takeTurn sends a short stack through setRaise
		// instead of call.
		addChips(-this.lastBetDelta);
		setBet(GameScreen.betToMatch);

		hasActed = true;
		// checkAllIn runs afterwards and replaces state 1 or 2 with 4 when the stack hits 0.
		this.actionState = (this.lastBetDelta > 0) ? 1 : 2;
		checkAllIn();

		// Only a real call raises the street call count and lifts bet level 0 to 1.
		if (this.actionState == 1) {
			GameScreen.streetCallCount++;
			if (GameScreen.getBetLevel() == 0) {
				GameScreen.setBetLevel(1);
			}
		}

		act();
	}

	public final boolean isCalled() {
		// evaluateHand uses this to offer a check (call slot 3) when nothing is owed.
		if (GameScreen.betToMatch == this.bet && this.chips > 0) {
			return true;
		}
		return false;
	}

	public final boolean canCoverCall() {
		// The test is strict: bet 0, chips 100 against a table bet of 100 returns false.
		if (this.bet + this.chips > GameScreen.betToMatch) {
			return true;
		}
		return false;
	}

	/**
	 * A raise is possible only if the largest allowed target (maxRaiseTarget) is above the current bet
	 * and the planned target is still below it.
	 */
	public final boolean canRaise() {
		if (this.maxRaiseTarget > GameScreen.betToMatch && this.targetBet < this.maxRaiseTarget) {
			return true;
		}
		return false;
	}

	public final boolean isLocal() {
		return this.isLocal;
	}

	/**
	 * True once the player has acted on this street; a raise by another player clears it again.
	 */
	public final boolean isDone() {
		return this.hasActed;
	}

	/**
	 * Passes the turn without an action.
	 */
	public final void skipTurn() {
		hasActed = true;
	}

	public final void settleBet() {
		// State 5 marks an opening bet when no bet was on the table, 0 a raise over one.
		this.actionState = (GameScreen.betToMatch == 0 ? 5 : 0);
		// Example: target 300, bet 50, chips 200 gives a difference of 250, capped to 200.
		int availableDiff = this.targetBet - this.bet;
		if (availableDiff > this.chips) {
			availableDiff = this.chips;// all in
		}
		addChips(-availableDiff);

		// minRaise must be computed before setBet lifts GameScreen.betToMatch. Example: current bet
		// 100, target 250 gives a minimum raise of 150.
		if (this.targetBet > GameScreen.betToMatch) {
			GameScreen.minRaiseAmount = this.targetBet - GameScreen.betToMatch;
		}

		setBet(this.targetBet);
		// markedRounds and roundStats are indexed by GameScreen.getMaxCards(); isPreflopRaiser
		// reads index 2.
		this.markedRounds[GameScreen.getMaxCards()] = true;
		this.roundStats[GameScreen.getMaxCards()] += 1;
		hasActed = true;
		GameScreen.streetRaiseCount += 1;

		// everyone else still in the hand has to act again
		for (int i = 0; i < GameScreen.playerCount; i++) {
			if (GameScreen.players[i] != this) {
				GameScreen.players[i].markedRounds[GameScreen.getMaxCards()] = false;
				// Folded players keep hasActed set, so they are not asked to act again.
				if (!GameScreen.players[i].folded) {
					GameScreen.players[i].hasActed = false;
				}
			}
		}

		// Any bet or raise lifts bet level 0 or 1 to 2.
		if (GameScreen.getBetLevel() == 0 || GameScreen.getBetLevel() == 1) {
			GameScreen.setBetLevel(2);
		}
		// Runs after setBet so a raise that used the whole stack shows as all-in.
		checkAllIn();

		// Calls are counted from the latest raise, so the count restarts here.
		GameScreen.streetCallCount = 0;
		act();
	}

	private void checkAllIn() {
		if (this.chips == 0) {
			this.finished = true;
			this.actionState = 4;
		}
	}

	public final void evaluateHand() {
		// Example: table bet 100 and minimum raise 50 give a first raise target of 150.
		this.targetBet = GameScreen.betToMatch + GameScreen.minRaiseAmount;
		// The cap comes from GameScreen.getEffectiveStack; canRaise compares against it.
		this.maxRaiseTarget = GameScreen.getEffectiveStack(this);
		this.timeLimit = 25000;
		if (isBot()) {
			// Slot 0 raise or 7 for not allowed; call slot 3 means check, 2 call, 7 neither.
			int raiseSlot = canRaise() ? 0 : 7;
			int callSlot = isCalled() ? 3 : (canCoverCall() ? 2 : 7);
			this.actionSlots[0] = (byte) raiseSlot;
			this.actionSlots[1] = (byte) callSlot;
			this.actionSlots[2] = 4;

			if (GameScreen.betToMatch > 0) {
				this.actionType = 2;
			} else {
				this.actionType = 3;
			}

			this.raiseTo = GameScreen.betToMatch;

			this.raiseTo = GameScreen.betToMatch;
			// the default move decidePassive and setBetAmount fall back on: call/check the current bet
			this.defaultActionType = this.actionType;
			this.fallbackSize = GameScreen.betToMatch;
			// Win chance and draws are only computed once the board has more than two cards
			// counted by getMaxCards.
			if (GameScreen.getMaxCards() > 2) {
				estimateWinChance();
				evaluateDraws();
			}
		}
	}

	// weighs the own hand against every possible pair of opponent hole cards
	private void estimateWinChance() {
		// The human player only gets handClass.
		if (isBot()) {
			// The score is cleared first so a failed bot estimate never leaves the last hand's
			// value.
			this.handScore = 0;
			int[] outcomes = new int[4];
			int[] boardMasks = new int[4];
			int[] ranks = new int[5];
			int[] kickers = new int[5];
			this.handClass = GameScreen.classifyHand(this.suitMasks, this.rankFirst, this.rankSecond);
			for (int i = 0; i < 4; i++) {
				boardMasks[i] = this.suitMasks[i];
			}
			// leave only the board cards
			for (int i = 0; i < this.cards.length; i++) {
				// The hole card bits are set in suitMasks by addCard, so subtracting them leaves
				// the board alone.
				boardMasks[this.cards[i].getSuit()] -= 1 << this.cards[i].getRank();
			}
			for (int suit1 = 0; suit1 < 4; suit1++) {
				for (int rank1 = 0; rank1 < 13; rank1++) {
					// Ranks already in suitMasks (own cards or board) cannot be an opponent's
					// card.
					if ((this.suitMasks[suit1] >> rank1 & 1) == 0) {
						for (int suit2 = suit1; suit2 < 4; suit2++) {
							for (int rank2 = 0; rank2 < 13; rank2++) {
								if ((suit2 != suit1 || rank2 != 0 || (rank2 = rank1 + 1) != 13)
										&& (this.suitMasks[suit2] >> rank2 & 1) == 0) {
									// Each candidate pair is added to the board masks, evaluated
									// and removed again at the end of the step.
									boardMasks[suit1] |= 1 << rank1;
									boardMasks[suit2] |= 1 << rank2;
									int high = rank1;
									int low = rank2;
									// Suited pairs index scoreTable with the higher rank first and
									// offsuit pairs with the lower rank first, so ranks 10 and 3
									// read scoreTable[10][3] when suited and scoreTable[3][10]
									// when not.
									if (suit1 == suit2) {
										if (high < low) {
											int tmp = high;
											high = low;
											low = tmp;
										}
									} else if (high > low) {
										int tmp = high;
										high = low;
										low = tmp;
									}
									byte opponentRank = GameScreen.classifyHand(boardMasks, ranks, kickers);
									int cmp = GameScreen.compare(opponentRank, this.handClass);
									if (cmp == 0) {
										cmp = GameScreen.compareSameTypeHands(ranks, this.rankFirst, opponentRank);
									}
									int outcome;
									if (cmp < 0) {
										outcome = 0;
									} else if (cmp > 0) {
										outcome = 2;
									} else {
										outcome = 1;
									}
									// A cmp below zero is counted as a win for this player, above
									// zero as a loss, zero as a tie.
									outcomes[outcome] += scoreTable[high][low];
									// Clearing the two bits restores the board-only masks for the
									// next pair.
									boardMasks[suit1] &= ~(1 << rank1);
									boardMasks[suit2] &= ~(1 << rank2);
								}
							}
						}
					}
				}
			}
			// wins count fully, ties half
			this.expectedValue = (outcomes[0] + (outcomes[1] >> 1)) * 1000
					/ (outcomes[0] + outcomes[1] + outcomes[2]);
			// Example: weighted wins 600, ties 100, losses 300 give (600 + 50) * 1000 / 1000 =
			// 650.
			this.handScore = this.expectedValue;
		} else {
			this.handClass = GameScreen.classifyHand(this.suitMasks, this.rankFirst, this.rankSecond);
		}
	}

	public final void setRaise() {
		// Targets the whole stack on top of the current bet, so settleBet moves every chip left.
		this.targetBet = this.bet + this.chips;
		settleBet();
	}

	public final int getPosition() {
		return this.position;
	}

	public final int getChips() {
		return this.chips;
	}

	public final void setChips(int i) {
		this.chips = i;
		// startingChips is set to the same value so the stack limits start equal to the stack.
		this.startingChips = this.chips;
		this.chipsText = GameScreen.formatCompact(this.chips);
	}

	public final void addChips(int amount) {
		this.chips += amount;
		// Both counters move by the same amount so they stay equal.
		this.startingChips += amount;
		this.chipsText = GameScreen.formatCompact(this.chips);
	}

	/**
	 * Only ever raises GameScreen.betToMatch, so a short all-in below it leaves the table bet
	 * unchanged.
	 */
	public final void setBet(int i) {
		this.bet = i;
		this.betText = GameScreen.formatNumberLimited(this.bet, true, 10000);

		if (i > GameScreen.betToMatch) {
			GameScreen.betToMatch = i;
		}
	}

	public final void payBet(int i1) {
		// Example: an amount of 20 with 15 chips sets bet 15 and marks the player finished.
		int d = ScreenBase.min(i1, this.chips);

		setBet(d);
		addChips(-d);

		if (this.chips == 0) {
			this.finished = true;
		}

		GameScreen.streetCallCount = 0;
		// committed is set, not added, so this forced payment starts the hand's count.
		this.committed = d;
	}

	public final int getValue() {
		// Cheat modes force the local player's value to the top or to 0 ahead of the folded check.
		if (GameScreen.cheatHandMode == 1 && isLocal) {
			return 900000000;
		} else if (GameScreen.cheatHandMode == 2 && isLocal) {
			return 0;
		} else if (this.folded) {
			return 0;
		} else {
			return this.handValue;
		}
	}

	public final byte[] getHoleCards() {
		return this.holeCards;
	}

	public final void resetHand() {
		this.folded = false;
		this.finished = false;
		this.wonPot = false;
		this.actionCount = 0;
		this.cardCount = 0;
		this.shownCards = 0;
		this.streetIndex = 0;
		this.bet = 0;
		this.handValue = 0;
		this.winnings = 0;
		// Clears pendingActions and sets actionState to 6 so no stale action is announced.
		reset();

		for (int i = 0; i < this.cards.length; i++) {
			this.cards[i] = null;
		}

		for (int i = 0; i < this.suitMasks.length; i++) {
			this.suitMasks[i] = 0;
		}

		for (int i = 0; i < 5; i++) {
			this.rankFirst[i] = -1;
			this.rankSecond[i] = -1;
		}

		for (int i = 0; i < 6; i++) {
			this.roundStats[i] = 0;
			this.markedRounds[i] = false;
		}

		this.cardsDealt = 0;
		this.handClass = 0;
		this.expectedValue = 0;
		this.committed = 0;
		this.raiseTo = 0;
		// 7 marks no plan and no slot until evaluateHand runs.
		this.actionType = 7;

		for (int i = 0; i < this.actionSlots.length; i++) {
			this.actionSlots[i] = 7;
		}

		this.handScore = 0;
		this.bluffing = false;
		this.slowPlaying = false;
		hasActed = false;
		this.turns = 0;
	}

	public final void paint(Graphics g) {
		// Positions hold x and y pairs per seat, so seat n uses entries 2n and 2n+1.
		int textX = GameScreen.betLabelPositions[(this.seatNumber << 1)];
		int textY = GameScreen.betLabelPositions[(this.seatNumber << 1) + 1];
		if (this.bet > 0) {
			// The chip pile frame grows with the tier of the bet in chipPileThresholds.
			ScreenBase.setFrame(10, 0, 11 + GameScreen.findTierIndex(this.bet, GameScreen.chipPileThresholds));
			ScreenBase.setText(10, 1, this.betText);
			ScreenBase.drawElement(g, 10, textX, textY);
		}
		// The acting player's seat gets a highlight frame.
		boolean isActive = GameScreen.actingPlayer == this;
		if (isActive) {
			ScreenBase.loadItem(9, 32 + seatNumber);
			GameScreen.spriteSheets[7].drawFrame(g, 9, ScreenBase.itemX, ScreenBase.itemY);
		}

		int cardX = GameScreen.seatPositions[(this.seatNumber << 1)];
		int cardY = GameScreen.seatPositions[(this.seatNumber << 1) + 1];

		// Cards are drawn once some are shown or the table reveals all cards.
		if (this.shownCards > 0 || GameScreen.revealAllCards) {
			int backIdx = this.isLocal ? 11 : 14;
			// Opponent cards are clipped to layout item 13, and the clip is restored afterwards.
			if (!this.isLocal) {
				ScreenBase.loadItem(8, 13);
				GameScreen.saveClip();
				ScreenBase.setClip(ScreenBase.itemX + cardX, ScreenBase.itemY + cardY, ScreenBase.itemWidth, ScreenBase.itemHeight);
			}
			// The local player draws only shown cards; opponents draw every dealt card.
			int count = this.isLocal ? this.shownCards : this.cardCount;
			for (int i = 0; i < count; i++) {
				ScreenBase.loadItem(8, backIdx + i);
				// A folded local player sees card backs.
				if (this.isLocal && this.folded) {
					GameScreen.drawCardBack(g, ScreenBase.itemX + cardX, ScreenBase.itemY + cardY);
				} else {
					GameScreen.drawCard(g, this.holeCards[i], ScreenBase.itemX + cardX, ScreenBase.itemY + cardY);
				}
			}
			if (!this.isLocal) {
				GameScreen.restoreClip();
			}
		}
	}

	private static int clampPercent(int a) {
		if (a < 0) {
			return 0;
		} else if (a > 100) {
			return 100;
		} else {
			return a;
		}
	}

	public final void decideAction() {
		// Tier from handScore, 0..4.
		int handTier = getHandTier();
		int potFraction = getPotShare();
		int betFraction = getBetFraction();
		int drawScore = getDrawScore();
		// unseen cards after the flop or the turn
		int fallbackSize = GameScreen.getMaxCards() == 3 ? 47 : 46;
		// On the flop, before the first turn, the risk index is stored in units of
		// GameScreen.getRiskUnit(). getRiskLevel later reads it with cut points 6 and 16.
		if (GameScreen.getMaxCards() == 3 && !hasTakenTurn()) {
			int targetContrib = (getMaxOpponentBet() + getCommitted()) / GameScreen.getRiskUnit();
			setRiskIndex(targetContrib);
		}
		// More than two players still in the hand.
		boolean multiWay = GameScreen.countActive() > 2;
		// Nobody left to act after this player.
		boolean isAlone = countActivePlayers() == 0;
		// More than half of the players in the hand are still to act.
		boolean manyActive = countActivePlayers() > GameScreen.countActive() / 2;
		// strongHand is true when the board itself shows a flush or straight draw, which lowers
		// the threshold below from 90 to 75.
		boolean strongHand = boardHasFlushDraw() || boardHasStraightDraw();
		// veryWeakHand: a board straight draw that the bot does not hold with handClass up to 4;
		// needsDraw: the same for flushes with handClass up to 5.
		boolean veryWeakHand = getHandClass() <= 4 && boardHasStraightDraw() && !hasStraightDraw();
		boolean needsDraw = getHandClass() <= 5 && boardHasFlushDraw() && !hasFlushDraw();
		boolean headsUp = GameScreen.countActive() <= 3;
		int aggressionThreshold = ((strongHand) ? 75 : 90);
		// Two raises or an opponent all-in end a bluff; headsUp is cleared so no new bluff starts
		// on this turn.
		if (this.bluffing && (GameScreen.getRaiseCount() >= 2 || anyOpponentAllIn())) {
			this.bluffing = false;
			headsUp = false;
		}
		// Slow play is kept only while the hand stays in tier 4.
		if (this.slowPlaying && handTier != 4) {
			this.slowPlaying = false;
		}
		switch (handTier) {
		case 0:
		case 1:
			// weak hand tier
			if (hasDraw() && drawScore >= 12) {
				if (canCheck()) {
					if (isPreflopRaiser()) {
						chooseAction(0, 50, 1);
					} else if (isAlone) {
						playPassive();
					} else if (manyActive) {
						chooseAction(3, this.equityHigh, 7);
					} else {
						playPassive();
					}
				} else if (!anyOpponentAllIn() && (this.bluffing || (headsUp && tryLooseBluff()))) {
					this.bluffing = true;
					makeValueRaise();
				} else {
					callIfOddsAllow(drawScore, fallbackSize);
				}
				break;
			}
			// Without a strong draw a weak hand continues as the preflop raiser, checks, or bluffs
			// when alone, heads-up and drawless.
			if (canCheck()) {
				if (isPreflopRaiser() && GameScreen.getMaxCards() == 3 && GameScreen.countActive() <= 3) {
					chooseAction(2, aggressionThreshold * this.aggression / 100, 7);
				} else if (!this.bluffing && (drawScore > 4 || !isAlone || !headsUp || !tryBluff())) {
					playPassive();
				} else {
					this.bluffing = true;
					makeValueBet();
				}
			} else if (!this.bluffing && (!isAlone || callCostPercent() > 10 || !headsUp || !tryBluff())) {
				// Facing a bet, a draw of 8 or more calls on odds and a small draw calls only a
				// cheap price.
				if (drawScore >= 8) {
					callIfOddsAllow(drawScore, fallbackSize);
				} else if (drawScore > 0 && callCostPercent() <= 5) {
					chooseAction(7, this.equityLow, 6);
				} else {
					playFold();
				}
			} else {
				this.bluffing = true;
				makeValueRaise();
			}
			break;
		case 2:
		case 3: {
			// medium hand tier
			boolean handIsDefensible = handTier == 3;
			// A hand of class 2 or 3 is not defensible when its kicker levels from evaluateDraws
			// are low or its cards pair the board.
			if ((getHandClass() == 2 && draw1Strength < 5)
					|| (getHandClass() == 3 && (draw1Strength == 1 || (draw1Strength < 5 && draw2Strength == 1)))) {
				handIsDefensible = false;
			}
			// Without a board draw threat the hand is played by the number of players; otherwise
			// the code below plays it more carefully.
			if (!veryWeakHand && !needsDraw) {
				if (multiWay) {
					if (manyActive) {
						if (canCheck()) {
							if (isPreflopRaiser() && GameScreen.getMaxCards() == 3 && GameScreen.countActive() <= 3) {
								chooseAction(2, aggressionThreshold * this.aggression / 100, 7);
							} else if (drawScore >= 8) {
								chooseAction(3, 75, 1);
							} else if (handIsDefensible) {
								makeProbeBet();
							} else {
								playPassive();
							}
						} else if (GameScreen.getRaiseCount() == 1) {
							if (this.equityHigh >= 50 && callCostPercent() <= 10) {
								chooseAction(4, this.equityHigh, 7);
							} else if (callCostPercent() <= 15) {
								chooseAction(7, this.equityLow, 6);
							} else {
								callIfOddsAllow(drawScore, fallbackSize);
							}
						} else {
							callIfOddsAllow(drawScore, fallbackSize);
						}
					} else {
						if (canCheck()) {
							if (isPreflopRaiser() && GameScreen.getMaxCards() == 3 && GameScreen.countActive() <= 3) {
								chooseAction(2, aggressionThreshold * this.aggression / 100, 7);
							} else if (drawScore >= 8) {
								chooseAction(1, this.equityHigh, 7);
							} else {
								chooseAction(0, this.equityHigh, 7);
							}
						} else {
							callIfOddsAllow(drawScore, fallbackSize);
						}
					}
				} else {
					// Heads-up with nobody left to act after one raise, a defensible hand
					// re-raises.
					if (isAlone && GameScreen.getRaiseCount() == 1 && handIsDefensible) {
						makeValueRaise();
					} else if (canCheck()) {
						if (isPreflopRaiser() && GameScreen.getMaxCards() == 3) {
							chooseAction(2, aggressionThreshold * this.aggression / 100, 7);
						} else if (drawScore >= 8 && !isAlone) {
							chooseAction(3, this.equityHigh, 7);
						} else if (handIsDefensible) {
							chooseAction(1, this.equityHigh, 7);
						} else {
							chooseAction(0, this.equityHigh * this.aggression / 100, 7);
						}
					} else if (drawScore >= 8) {
						callIfOddsAllow(drawScore, fallbackSize);
					} else {
						playFold();
					}
				}
			} else {
				// With a board draw the bot mostly checks or makes small bets and calls only when
				// cheap.
				if (canCheck()) {
					if (!handIsDefensible && !isPreflopRaiser() && findPreflopRaiser() != null && manyActive) {
						playPassive();
					} else if (!multiWay && (handIsDefensible || isAlone)) {
						if (getRiskLevel() == 0) {
							chooseAction(1, this.equityHigh, 7);
						} else {
							chooseAction(7, this.aggression, 0);
						}
					} else if (isPreflopRaiser() && handIsDefensible) {
						chooseAction(1, this.equityHigh, 7);
					} else if (multiWay) {
						chooseAction(0, this.equityHigh, 7);
					} else {
						// Multiway bets are halved when someone is still to act and the bot did
						// not raise last.
						int commitmentVal = this.equityHigh * this.aggression / 100;
						if (!isAlone && findLastStreetRaiser() != this) {
							commitmentVal = commitmentVal / 2;
						}
						chooseAction(0, commitmentVal, 7);
					}
				} else if (isAlone) {
					if (!multiWay && GameScreen.getRaiseCount() == 1 && handIsDefensible) {
						makeValueRaise();
					} else if (potFraction <= betFraction) {
						if (!multiWay && GameScreen.getRaiseCount() == 1 && findLastStreetRaiser() == this) {
							chooseAction(4, this.equityHigh * this.aggression / 100, 7);
						} else if (drawScore < 8 && (handIsDefensible || callCostPercent() <= 10)) {
							chooseAction(7, this.equityLow, 6);
						} else {
							callIfOddsAllow(drawScore, fallbackSize);
						}
					} else if (!multiWay && GameScreen.getRaiseCount() == 1 && this.equityHigh >= 50
							&& GameScreen.getMaxCards() == 3 && callCostPercent() <= 10) {
						makeValueRaise();
					} else {
						playFold();
					}
				} else if (!manyActive) {
					if (handIsDefensible) {
						if (callCostPercent() <= 10) {
							chooseAction(4, this.equityHigh, 7);
						} else if (callCostPercent() <= 20) {
							chooseAction(7, this.equityLow, 6);
						} else {
							playFold();
						}
					} else if (preflopRaiserHasActed() && callCostPercent() <= 10) {
						chooseAction(7, this.equityLow, 6);
					} else {
						playFold();
					}
				} else if (handIsDefensible) {
					if (callCostPercent() <= 15) {
						playPassive();
					} else {
						playFold();
					}
				} else if (preflopRaiserHasActed() && callCostPercent() <= 10) {
					chooseAction(7, this.equityLow, 6);
				} else {
					callIfOddsAllow(drawScore, fallbackSize);
				}
			}
			break;
		}
		case 4:
			// strong hand tier
			if (canCheck()) {
				if (!veryWeakHand && !needsDraw) {
					if (manyActive && isPreflopRaiser()) {
						chooseAction(0, 33, 1);
					} else if (GameScreen.countActive() <= 3 && (this.bluffing || tryTrap())) {
						this.slowPlaying = true;
						playPassive();
					} else {
						chooseAction(0, 75, 1);
					}
				} else if (manyActive) {
					if (GameScreen.countActive() > 3) {
						if (getHandClass() >= 4 && !veryWeakHand && !needsDraw && (this.bluffing || tryTrap())) {
							this.slowPlaying = true;
							playPassive();
						} else {
							chooseAction(0, this.aggression, 7);
						}
					} else if (GameScreen.getMaxCards() == 3) {
						// On the flop a preflop raiser without the best hand raises; otherwise it
						// slow plays.
						if (isPreflopRaiser() && !holdsBestHand()) {
							chooseAction(4, this.equityHigh * this.aggression / 100, 7);
						} else {
							this.slowPlaying = true;
							playPassive();
						}
					} else if (!this.bluffing && !tryTrap()) {
						chooseAction(1, this.aggression, 7);
					} else {
						this.slowPlaying = true;
						makeProbeBet();
					}
				} else if (GameScreen.countActive() <= 3 && getHandClass() >= 4 && !veryWeakHand && !needsDraw
						&& (this.bluffing || tryTrap())) {
					this.slowPlaying = true;
					playPassive();
				} else {
					chooseAction(0, 80, 1);
				}
			} else if (!hasTakenTurn()) {
				// On the first turn facing a bet a strong hand traps or raises.
				if (getHandClass() >= 4 && (!multiWay || !veryWeakHand && !needsDraw)
						&& (this.bluffing || tryTrap())) {
					this.slowPlaying = true;
					playPassive();
				} else if (!multiWay && isAlone) {
					chooseAction(4, this.equityHigh, 7);
				} else {
					chooseAction(4, 70 * this.aggression / 100, 7);
				}
			} else if (GameScreen.getRaiseCount() >= 2) {
				// After two raises the bot only raises without the nuts when aggression is 50 or
				// more.
				if (!holdsBestHand() && getHandClass() != bestBoardHandIndex()) {
					if (this.aggression >= 50) {
						chooseAction(4, this.equityHigh, 7);
					} else {
						playPassive();
					}
				} else if (!multiWay && (this.bluffing || tryTrap())) {
					this.slowPlaying = true;
					playPassive();
				} else {
					chooseAction(4, this.aggression, 7);
				}
			} else if (!this.bluffing && !tryTrap()) {
				makeValueRaise();
			} else {
				this.slowPlaying = true;
				playPassive();
			}
			break;
		default:
			break;
		}
	}

	// stays in when the draw odds beat the price of the call
	private void callIfOddsAllow(int marginalReturn, int order) {
		// Example: drawScore 8 with 47 unseen cards gives ratio 8 * 100 / 47 = 17.
		int ratio = (order == 0) ? 0 : marginalReturn * 100 / order;

		int tableActions = GameScreen.getPotTotal();
		// getEquity minus committed is the price to call now.
		int maxHandValue = getEquity() - this.committed;

		int receivableBet = getMaxOpponentBet();
		int lossPerLevel = 0;
		int lossPerAggression = 0;

		// Implied-odds factors only apply on the flop and the turn; on other streets both stay 0,
		// so the threshold uses the pot alone.
		if (GameScreen.getMaxCards() == 3) {
			lossPerLevel = 50;
			lossPerAggression = 4;

		} else if (GameScreen.getMaxCards() == 4) {
			lossPerLevel = 33;
			lossPerAggression = 2;
		}
		// Example on the flop with aggression 50, largest reachable stack 1000, pot 300:
		// maxImplied = 1000 * 25 / 100 = 250, minImplied = 50 * 1200 / 100 = 600.
		int maxImplied = receivableBet * ((this.aggression * lossPerLevel) / 100) / 100;
		int minImplied = this.aggression * (tableActions * lossPerAggression) / 100;

		int perceivedImpliedOdds;
		// The smaller of the two estimates is kept, 250 in the example.
		if (maxImplied < minImplied) {
			perceivedImpliedOdds = maxImplied;
		} else {
			perceivedImpliedOdds = minImplied;
		}

		int threshold = tableActions + perceivedImpliedOdds;
		if (threshold == 0) {
			threshold = 0;
		} else {
			// Example: a call of 60 against 300 + 250 gives 6000 / 550 = 10, so ratio 17 passes
			// and the bot calls.
			threshold = maxHandValue * 100 / threshold;
		}

		if (ratio >= threshold) {
			decidePassive();
		} else {
			decideFold();
		}
	}

	// takes the primary action with the given chance in percent, else the fallback
	private void chooseAction(int primary, int chance, int fallback) {
		// Example: chance 70 takes the primary action when the roll is below 70.
		switch (ScreenBase.random(0, 100) < chance ? primary : fallback) {
		case 0:
			makeProbeBet();
			return;
		case 1:
			makeValueBet();
			return;
		case 2: {
			// Cases 2 and 3 only check or call when the stack is ten or fewer blind rounds.
			if (getStackRatio() <= 10) {
				decidePassive();
				return;
			}
			int pot = GameScreen.getPotTotal();
			// Example: pot 400 gives a bet of 200..300, rounded to the small blind.
			int continuationBet = roundToUnit(ScreenBase.random(pot * 50 / 100, pot * 75 / 100));
			String bla = "#### makeContinuationBet range = [" + (pot * 50 / 100) + ", " + (pot * 75 / 100) + "]";
			setBetAmount(continuationBet);
			return;
		}
		case 3: {
			if (getStackRatio() <= 10) {
				decidePassive();
				return;
			}
			int pot = GameScreen.getPotTotal();
			// Example: pot 400 gives a bet of 160..240.
			int blockingBet = roundToUnit(ScreenBase.random(pot * 40 / 100, pot * 60 / 100));
			String bla = "#### makeBlockingBet range = [" + (pot * 40 / 100) + ", " + (pot * 60 / 100) + "]";
			setBetAmount(blockingBet);
			return;
		}
		case 4:
			makeValueRaise();
			return;
		case 5:
			goAllIn();
			return;
		case 6:
			decideFold();
			return;
		case 7:
			decidePassive();
			return;
		case 8:
			raiseByBlinds();
			break;
		default:
			break;
		}
	}

	private void makeProbeBet() {
		int possibleImpliedOdds = GameScreen.getPotTotal();
		// Example: pot 500 gives an opening bet of 200..300, rounded to the small blind;
		// setBetAmount lifts it to targetBet if lower.
		int openingBet = roundToUnit(ScreenBase.random(possibleImpliedOdds * 40 / 100, possibleImpliedOdds * 60 / 100));
		String bla = "#### makeProbeBet range = [" + (possibleImpliedOdds * 40 / 100) + ", "
				+ (possibleImpliedOdds * 60 / 100) + "]";
		setBetAmount(openingBet);
	}

	private void makeValueBet() {
		int pot = GameScreen.getPotTotal();
		// Example: pot 500 gives 300..500.
		int valueBet = roundToUnit(ScreenBase.random(pot * 60 / 100, pot * 100 / 100));
		String bla = "#### makeValueBet range = [" + (pot * 60 / 100) + ", " + (pot * 100 / 100) + "]";
		setBetAmount(valueBet);
	}

	private void makeValueRaise() {
		// Price to call now.
		int maxHandValue = getEquity() - this.committed;
		int perceivedImpliedOdds = GameScreen.getPotTotal();

		// The lower end is twice the call price; the upper end is the larger of two thirds of the
		// pot and three calls.
		int minImplied = maxHandValue << 1;
		int maxImplied = (perceivedImpliedOdds << 1) / 3 > maxHandValue * 3 ? (perceivedImpliedOdds << 1) / 3
				: maxHandValue * 3;

		// Example: bet 50, call price 100, pot 600: range 250..450 as a total bet.
		int minRaise = minImplied + this.bet;
		int maxRaise = maxImplied + this.bet;

		int raiseRange = roundToUnit(ScreenBase.random(minRaise, maxRaise));

		String bla = "#### makeValueRaise range = [" + minRaise + ", " + maxRaise + "] with curBet = "
				+ this.bet;
		setBetAmount(raiseRange);
	}

	private void goAllIn() {
		// setBetAmount turns any amount at or above two thirds of the stack into an all-in.
		setBetAmount(this.chips);
	}

	private void playFold() {
		decideFold();
	}

	private void playPassive() {
		decidePassive();
	}

	private boolean tryBluff() {
		// Preflop or with aggression 35 or more the gate always opens; otherwise a roll at or
		// above 100 minus aggression is needed.
		if (GameScreen.getMaxCards() == 2 || this.aggression >= 35 || ScreenBase.random(0, 100) >= 100 - this.aggression) {
			int b1 = ScreenBase.random(0, 100);
			int b2 = ScreenBase.random(0, 100);
			int fitCriteria = this.bluffFactor;

			// More than three players in the hand need three passing rolls instead of two; with
			// bluffFactor 30 each roll passes about 30 percent of the time.
			if (GameScreen.countActive() > 3) {
				int b3 = ScreenBase.random(0, 100);
				if (b1 <= fitCriteria && b2 <= fitCriteria && b3 <= fitCriteria) {
					return true;
				}
				return false;
			} else {
				if (b1 <= fitCriteria && b2 <= fitCriteria) {
					return true;
				}
				return false;
			}
		}

		return false;
	}

	private boolean tryLooseBluff() {
		// Fails early only for aggression below 35 with a losing gate roll; then a single roll
		// against bluffFactor decides.
		if (ScreenBase.random(0, 100) < 100 - this.aggression && this.aggression < 35) {
			return false;
		}
		if (ScreenBase.random(0, 100) <= this.bluffFactor) {
			return true;
		} else {
			return false;
		}
	}

	private boolean tryTrap() {
		// Same gate as tryBluff, followed by one roll against bluffFactor.
		if (GameScreen.getMaxCards() == 2
				|| (ScreenBase.random(0, 100) >= 100 - this.aggression || this.aggression >= 35)) {
			if (ScreenBase.random(0, 100) <= this.bluffFactor) {
				return true;
			}
		}
		return false;
	}

	private int getBetFraction() {
		// Preflop the threshold comes from minOdds, later from equityLow; example: 60 gives 45,
		// compared with getPotShare.
		int maxOdds = GameScreen.getMaxCards() > 2 ? this.equityLow : this.minOdds;
		int fraction = -1;
		if (maxOdds < 25) {
			fraction = 33;
		} else if (maxOdds >= 25 && maxOdds < 50) {
			fraction = 40;
		} else if (maxOdds >= 50 && maxOdds < 75) {
			fraction = 45;
		} else if (maxOdds >= 75) {
			fraction = 50;
		}

		return fraction;
	}

	public final void decidePostflop() {
		// Hole-card class 0..21, used as a bit position in the masks below.
		final int hClass = classifyHand();
		final int strategyIdx = getStrategyIndex();
		final int bucketIdx = getStackBucket();

		// Only bit hClass is set, so a mask test asks whether this class is listed.
		int bestBucket = 0 | (1 << hClass);

		// True when no opponent is left to act this street.
		boolean onlyUs = countActivePlayers() == 0;
		// The table branch runs with more than two players when no bet level is set or no raise
		// has been made; heads-up and other cases use fixed masks.
		if (GameScreen.countActive() > 2 && (GameScreen.getBetLevel() == 0 || GameScreen.getRaiseCount() == 0)) {

			Card[] hand = this.cards;
			final Player lp = this;

			// 2 for suited, 1 for offsuit, matching the type byte of a range where 0 matches both.
			final int type = hand[0].getSuit() == hand[1].getSuit() ? 2 : 1;
			final byte high = (hand[0].getRank() >= hand[1].getRank() ? hand[0].getRank() : hand[1].getRank());
			final byte low = (hand[0].getRank() <= hand[1].getRank() ? hand[0].getRank() : hand[1].getRank());

			// find the hand range; 13 and 0 act as wildcards
			int bucketOffset = 0;
			// bucketOffset ends as the index of the first range that matches the two ranks and
			// type.
			for (int i = rangeStart; i < rangeEnd; i += 3) {
				boolean highMatches = (handTable[i] == 13 ? true : handTable[i] == high);
				boolean lowMatches = (handTable[i + 1] == 13 ? true : handTable[i + 1] == low);
				boolean typeMatches = (handTable[i + 2] == 0 ? true : handTable[i + 2] == type);
				if (highMatches && lowMatches && typeMatches) {
					break;
				}
				bucketOffset++;
			}
			// Each range owns four 7-byte records, one per strategy index; example: range 2,
			// strategy 1 starts at rangeEnd + 56 + 7.
			int evBase = rangeEnd + (bucketOffset * 7 << 2) + strategyIdx * 7;

			int foldEv = handTable[evBase];
			int keepEv = handTable[evBase + 1];
			int risk = handTable[evBase + 2];
			// Example: minOdds 40 gives interpolate(-15, 10, 60) = 0; with aggression 50 each
			// table-size step below takes off 5 more.
			int minBucketWeight = interpolate(-15, 10, 100 - lp.minOdds);
			int maxBucketWeight = interpolate(-10, 10, lp.maxOdds);
			if (GameScreen.getPlayerCount() <= 6) {
				// Six or fewer players lower the weight once, four or fewer twice.
				minBucketWeight -= interpolate(0, 10, lp.aggression);
			}
			if (GameScreen.getPlayerCount() <= 4) {
				minBucketWeight -= interpolate(0, 10, lp.aggression);
			}
			// A record byte of 0 or less keeps weight 1 at 0 whatever the adjustment.
			int keepWeight = keepEv > 0 ? clampPercent(keepEv + minBucketWeight) : 0;
			int foldWeight;
			int allInWeight;
			if (keepWeight == 100) {
				foldWeight = 0;
				allInWeight = 0;
			} else {
				// Weight taken off the middle choice is split over the others, the odd unit going
				// to the third; a negative side passes its deficit to the other.
				final int riskLeft = keepEv - keepWeight;
				final int riskDistLeft = riskLeft / 2;
				final int riskDistRight = riskLeft - riskDistLeft;

				foldWeight = foldEv + riskDistLeft;
				allInWeight = risk + riskDistRight;
				if (foldWeight < 0) {
					allInWeight += foldWeight;
					foldWeight = 0;
				}
				if (allInWeight < 0) {
					foldWeight += allInWeight;
					allInWeight = 0;
				}
			}

			// Only when all three choices stay possible does maxOdds shift weight from the third
			// choice to the first, clamped to 0..100.
			if (keepWeight < 100 && foldWeight > 0 && allInWeight > 0) {
				final int eliminatedProb = foldWeight;
				final int topRiskProb = allInWeight;
				foldWeight = clampPercent(eliminatedProb + maxBucketWeight);
				allInWeight = topRiskProb + (eliminatedProb - foldWeight);
				if (allInWeight < 0) {
					foldWeight += allInWeight;
					allInWeight = 0;
				}
			}
			weights[0] = foldWeight;
			weights[1] = keepWeight;
			weights[2] = allInWeight;

			int rollCounter = 0;
			// Example: weights 30, 40, 30 and a roll of 55 select index 1.
			int finalAction = ScreenBase.random(0, 100) + 1;
			int ww = 0;
			for (; ww < 3; ww++) {
				rollCounter += weights[ww];
				if (finalAction <= rollCounter) {
					break;
				}
			}

			// The middle result turns into a planned fold when a call was owed and the price is
			// above zero.
			if (lp.actionType == 2 && (lp.getEquity() - lp.committed) > 0 && ww == 1) {
				lp.decideFold();
			}
			// Index 0 plans a bet whose size comes from the pair table.
			if (ww == 0) {
				short actBIdxAHigh = ScreenBase.readShort(handTable, evBase + 3);
				short actBIdxALen = ScreenBase.readShort(handTable, evBase + 5);

				for (int groupIdx = actBIdxAHigh; groupIdx < actBIdxAHigh + actBIdxALen; groupIdx++) {
					evBase = indexBase + (groupIdx << 1);
				}

				int cumulative = 0;
				int localRand = ScreenBase.random(0, 100);
				// The first pair whose running weight reaches the roll gives the size.
				for (int groupIdx = actBIdxAHigh; groupIdx < actBIdxAHigh + actBIdxALen; groupIdx++) {
					evBase = indexBase + (groupIdx << 1);
					cumulative += handTable[evBase];
					if (localRand <= cumulative) {
						break;
					}
				}

				int newVal = handTable[evBase + 1];
				int factor = GameScreen.getBigBlind();
				// Example: size byte 3, big blind 20, committed 10 gives 50.
				int betUnit = newVal * factor - lp.committed;

				// With three callers and small blind 10 the 50 becomes 80.
				if (GameScreen.getCallCount() > 2) {
					betUnit += GameScreen.getCallCount() * GameScreen.getSmallBlind();
				}
				lp.setBetAmount(betUnit);
			}

			// With a stack of fewer than 20 blind rounds, a class missing from the playable mask
			// only checks or folds; deep stacks with callers may fall back to calling for the
			// classes in the fixed masks.
			if (bucketIdx > 0) {
				if ((playableHandMask(true) & bestBucket) == 0) {
					if (!canCheck()) {
						decideFold();
					} else {
						decidePassive();
					}
				}
			} else if (GameScreen.getCallCount() >= 1
					&& (((0x80100 & bestBucket) != 0 && ScreenBase.random(0, 100) < 25) == false)
					&& (0xc075e & bestBucket) != 0
					&& (actionType == 1 || actionType == 0)) {
				decidePassive();
			}
		} else if (GameScreen.getPlayerCount() == 2) {
			final Player lp = this;
			int v1 = 0;
			// Heads-up uses fixed class masks instead of the range table.
			v1 = v1 | (1 << classifyHand());
			int played = GameScreen.getRaiseCount();
			boolean preflopFilter = true;
			// Bluff raises are ruled out after two raises or when an opponent is all-in.
			if (played >= 2 || anyOpponentAllIn()) {
				preflopFilter = false;
			}
			// With a check or no raise yet, a listed class raises with chance maxOdds and may trap
			// with a short stack; unlisted classes bluff or check.
			if (lp.canCheck()) {
				if ((v1 & 0x3ff3fe) != 0) {
					if (((v1 & 0x320000) != 0) && lp.tryTrap() && lp.getStackBucket() < 3) {
						lp.decidePassive();
					} else {
						lp.chooseAction(8, lp.maxOdds, 7);
					}
				} else if (preflopFilter && lp.tryBluff()) {
					lp.raiseByBlinds();
				} else {
					lp.decidePassive();
				}
			} else {
				// No raise yet on the street uses the same choices as the check case.
				if (GameScreen.getRaiseCount() == 0) {
					if ((v1 & 0x3ff3fe) != 0) {
						if (((v1 & 0x320000) != 0) && lp.tryTrap() && lp.getStackBucket() < 3) {
							lp.decidePassive();
						} else {
							lp.chooseAction(8, lp.maxOdds, 7);
						}
					} else if (preflopFilter && lp.tryBluff()) {
						lp.raiseByBlinds();
					} else {
						lp.decidePassive();
					}
				} else {
					// Facing a raise, a listed class raises when calling costs at most 20 percent
					// of the stack, else calls.
					if ((v1 & 0x3fe3e0) != 0) {
						if ((v1 & 0x3fe3e0) != 0) {
							if (lp.callCostPercent() <= 20) {
								lp.chooseAction(8, lp.maxOdds, 7);
							} else {
								lp.decidePassive();
							}
						} else {
							if (lp.callCostPercent() <= 20) {
								lp.decidePassive();
							} else {
								lp.decideFold();
							}
						}
					} else {
						// Unlisted classes fold unless a bluff roll passes with a cheap call and a
						// stack above five blind rounds.
						if (!preflopFilter || !lp.tryBluff() || lp.callCostPercent() > 20 || lp.getStackBucket() >= 3) {
							lp.decideFold();
						} else {
							lp.raiseByBlinds();
						}
					}
				}
			}
		} else {
			// With more than two players facing action, the mask for the current pot share decides
			// whether the class is playable.
			boolean actionPerformed = (playableHandMask(false) & bestBucket) != 0;

			if (!actionPerformed && !canCheck()) {
				// An unplayable class still calls a price of at most 4 percent of the stack when
				// already committed at least that price, except class 0.
				if (hClass != 0 && callCostPercent() <= 4 && this.committed >= getEquity() - this.committed) {
					decidePassive();
				} else {
					decideFold();
				}
			}
			// Only a plan that is not a fold gets a chance to raise.
			if (this.actionType != 4) {
				int action = 0;

				// Short stacks and cheap calls add more classes to the raise mask; a call above 10
				// percent leaves only pairs holding an ace or a king.
				if (bucketIdx != 0 && bucketIdx != 1) {
					action = action | 0x230000;
				} else if (callCostPercent() <= 5) {
					action = action | 0x230000;
					if (this.minOdds > 50) {
						action |= 0x100000;
						final int localRand = ScreenBase.random(0, 100);
						final int localRand2 = ScreenBase.random(0, 100);
						if (localRand < this.minOdds && localRand2 < this.aggression) {
							action |= 0x80;
						}
					}
				} else if (callCostPercent() <= 10) {
					action = action | 0x200000;
					final Player lp = this;
					action = (lp.hasAce() && lp.hasKing() && lp.isSuited()) ? action | 0x20000 : action;
				} else {
					if ((isPair() && hasAce()) || (isPair() && hasKing())) {
						action = action | 0x200000;
					}
				}
				// Raise chance grows 5 points per player beyond two, up to 100, then is scaled by
				// aggression.
				if ((action & bestBucket) != 0) {
					int betFraction = this.maxOdds + (GameScreen.countActive() - 2) * 5;
					betFraction = betFraction > 100 ? 100 : betFraction;
					chooseAction(8, betFraction * this.aggression / 100, 7);
				}
			}
		}
		// True for a planned bet, raise or all-in, not for a call, check or fold.
		boolean terminalStrategy = actionType != 4 && actionType != 3 && actionType != 2;
		// Stacks of five or fewer blind rounds push all-in when unraised or holding a listed
		// class, otherwise call only if more is already in than the price.
		if ((bucketIdx == 3 || bucketIdx == 4) && terminalStrategy) {
			if (GameScreen.getRaiseCount() == 0) {
				goAllIn();
			} else if (((0x3bf1e0 & bestBucket) != 0)) {
				goAllIn();
			} else if (actionType != 3) {
				if (this.committed > getEquity() - this.committed) {
					decidePassive();
				} else {
					decideFold();
				}
			}
		}

		// A fold in strategy 3 with nobody left to act, one raise and no callers becomes a
		// re-raise chance when the raiser plays strategy 2 or 3.
		if (actionType == 4 && strategyIdx == 3 && onlyUs && GameScreen.getRaiseCount() == 1
				&& GameScreen.getCallCount() == 0) {
			final Player lastP = findPreflopRaiser();
			boolean hasLastP = lastP != null;
			if (hasLastP && ((lastP.getStrategyIndex() == 2) || lastP.getStrategyIndex() == 3)) {
				chooseAction(8, equityHigh * this.aggression / 100, 6);
			}
		}

		// A fold in strategy 2 on an unopened pot with more than two players and a stack of 6 to
		// 19 blind rounds gets a raise chance of 20..40 percent.
		if (actionType == 4 && GameScreen.getPlayerCount() > 2 && strategyIdx == 2 && bucketIdx > 0 && bucketIdx < 3
				&& GameScreen.getRaiseCount() == 0 && GameScreen.getCallCount() == 0) {
			chooseAction(8, interpolate(20, 40, equityHigh * this.aggression / 100), 6);
		}
	}

	// bit mask of the hand classes worth playing
	private int playableHandMask(boolean allUsersActed) {
		int bucketIdx = getStackBucket();
		int strategyIdx = getStrategyIndex();
		// allUsersActed forces a pot share of 32, used as the cheap-call case.
		int ll = allUsersActed ? 32 : getPotShare();
		boolean isOnlyPlayer = countActivePlayers() <= 1;
		int rawAction;
		// The base mask depends on strategy index and whether an aggressive bot faces more than
		// one raise.
		if (strategyIdx != 0 && strategyIdx != 3) {
			if (strategyIdx == 1) {
				if (GameScreen.getRaiseCount() > 1 && this.aggression >= 50) {
					rawAction = 0 | 0x220000;
				} else {
					rawAction = 0 | 0x3b00a0;
				}
			} else if (GameScreen.getRaiseCount() > 1 && this.aggression >= 50) {
				rawAction = 0 | 0x230000;
			} else {
				rawAction = 0 | 0x3f81a0;
			}
		} else if (GameScreen.getRaiseCount() > 1 && this.aggression >= 50) {
			rawAction = 0 | 0x200000;
		} else {
			rawAction = 0 | 0x330080;
		}
		// Larger pot shares with a real price remove classes, cheaper ones add them.
		if (ll >= 25 && callCostPercent() > 2) {
			if (ll >= 33 && callCostPercent() > 4) {
				if (ll < 50) {
					rawAction = rawAction | 0x3300a0;
				} else {
					rawAction = (this.aggression >= 50 ? rawAction & ~851967
							: rawAction & ~270175);
				}

			} else {
				rawAction = rawAction | 0x3ba1e8;

				if (callCostPercent() <= 5) {
					rawAction = rawAction | 0x40000;
				}
			}
		} else {
			rawAction = rawAction | 0x3fe3ea;
		}
		// A call costing 15 percent of the stack or more clears the same bits as the
		// expensive-share case.
		if (callCostPercent() >= 15) {
			rawAction = rawAction & ~851967;
		}
		// With at most one player left to act and a small share, more classes are added.
		if (isOnlyPlayer && ll < 50) {
			rawAction = rawAction | 0x3c0000;
		}

		if (GameScreen.countActive() < 4 && callCostPercent() > 2) {
			rawAction = rawAction & ~788318;
		}
		// Stack bucket 1 and 2 remove classes, while 3 and 4 add them; bucket 4 sets bits 0
		// through 21, so every class passes.
		if (bucketIdx == 1) {
			rawAction = rawAction & ~786454;
		} else if (bucketIdx == 2) {
			rawAction = rawAction & ~786966;
		} else if (bucketIdx == 3) {
			rawAction = rawAction | 0x3fc3fe;
		} else if (bucketIdx == 4) {
			rawAction = rawAction | 0x3fffff;
		}
		return rawAction;
	}

	// hole card class 0..21
	private int classifyHand() {
		Player lPlayer = this;
		Card c0 = lPlayer.cards[0];
		Card c1 = lPlayer.cards[1];
		final boolean isPair = lPlayer.isPair();
		final boolean sameSuit = lPlayer.isSuited();
		final boolean hasA = lPlayer.hasAce();
		final boolean hasK = lPlayer.hasKing();
		final byte bigCard = (c0.getRank() >= c1.getRank() ? c0.getRank() : c1.getRank());
		final byte minCard = (c0.getRank() >= c1.getRank() ? c1.getRank() : c0.getRank());

		// Ranks run 0..12 with 12 the ace; example: a pair of rank 5 gives 19.
		if (isPair) {
			if (c0.getRank() <= 3) {
				return 18;
			}
			if (c0.getRank() <= 6) {
				return 19;
			}
			if (c0.getRank() <= 9) {
				return 20;
			}
			return 21;
		}

		// Any suited ace matches here, since minCard is never negative.
		if (hasA && sameSuit && minCard >= 0) {
			if (minCard >= 9) {
				return 17;
			} else {
				return 15;
			}
		}

		if (hasA && !sameSuit && minCard >= 6) {
			if (minCard >= 9) {
				return 16;
			} else {
				return 14;
			}
		}

		if (hasK && sameSuit && minCard >= 3 && minCard <= 8) {
			return 13;
		}

		if (hasK && !sameSuit && minCard >= 6 && minCard <= 8) {
			return 12;
		}
		// count the ranks between the two cards, the ace also counting low
		int tempCards = 1 << c0.getRank() + 1 | 1 << c1.getRank() + 1;
		// Bits sit one above each rank, and an ace also sets bit 0 so it can play low.
		if (hasA) {
			tempCards = tempCards | 1;
		}
		int suitedGapSize = 0;
		int prefLen = 0;
		// Counts empty bits between the two lowest set bits; example: ranks 8 and 6 set bits 9 and
		// 7, so the gap is 1 and the class is 4 when suited, else 2.
		for (int i = 0; i < 13; i++) {
			if ((tempCards & 1 << i) != 0) {

				if (prefLen == 0) {
					prefLen = 1;
				} else {
					break;
				}
			} else {

				if (prefLen != 0) {
					suitedGapSize++;
				}
			}
		}
		// Connected cards are graded by height; low connectors below rank 3 and 2 get 0.
		if (suitedGapSize == 0) {
			if (bigCard >= 9 && minCard >= 8) {
				if (sameSuit) {
					return 7;
				}
				return 5;
			}
			if (bigCard >= 3 && minCard >= 2) {
				if (sameSuit) {
					return 3;
				}
				return 1;
			}
			return 0;
		}
		if (suitedGapSize == 1) {
			if (bigCard >= 9 && minCard >= 7) {
				if (sameSuit) {
					return 8;
				}
				return 6;
			}
			if (bigCard >= 5 && minCard >= 3) {
				if (sameSuit) {
					return 4;
				}
				return 2;
			}
			return 0;
		}

		// Only suited two-gappers with high cards get 9; remaining hands with both ranks at least
		// 9 get 11, other suited hands 10.
		if (suitedGapSize == 2 && sameSuit && bigCard >= 9 && minCard >= 6) {
			return 9;
		}

		if (c0.getRank() >= 9 && c1.getRank() >= 9) {
			return 11;
		}

		if (sameSuit) {
			return 10;
		}
		return 0;
	}

	private boolean isPair() {
		Card c0 = cards[0];
		Card c1 = cards[1];
		if (c0.getRank() == c1.getRank()) {
			return true;
		}
		return false;
	}

	private boolean isSuited() {
		Card c0 = cards[0];
		Card c1 = cards[1];
		if (c0.getSuit() == c1.getSuit()) {
			return true;
		}
		return false;
	}

	private boolean hasAce() {
		Card c0 = cards[0];
		Card c1 = cards[1];
		if (c0.getRank() == 12 || c1.getRank() == 12) {
			return true;
		}
		return false;
	}

	private boolean hasKing() {
		Card c0 = cards[0];
		Card c1 = cards[1];
		if (c0.getRank() == 11 || c1.getRank() == 11) {
			return true;
		}
		return false;
	}

	private void raiseByBlinds() {
		// Uses the full price including what is already committed; example: committed 0, call 20,
		// one caller gives 40..80.
		int maxHandValue = getEquity();
		int lowFactor = 2;
		int highFactor = 3;
		if (GameScreen.getCallCount() == 1) {
			lowFactor = 2;
			highFactor = 4;
		} else if (GameScreen.getCallCount() >= 2) {
			lowFactor = 3;
			highFactor = 5;
		}
		// committed is taken off so the bet counts only new chips.
		int valueBetMin = lowFactor * maxHandValue - this.committed;
		int valueBetMax = highFactor * maxHandValue - this.committed;
		int minBettable = ScreenBase.random(valueBetMin, valueBetMax);
		minBettable = roundToUnit(minBettable);

		setBetAmount(minBettable);
	}

	private static int interpolate(int minWith10Weight, int maxWith10Weight, int multiplier) {
		// Weighted mean with multiplier as a percent; example: interpolate(20, 40, 50) = 30.
		return (minWith10Weight * (100 - multiplier) + maxWith10Weight * multiplier) / 100;
	}

	public final void decideRiver() {

		int handTier = getHandTier();
		int potFraction = getPotShare();
		int betFraction = getBetFraction();
		boolean multiWay = GameScreen.countActive() > 2;
		boolean isAlone = countActivePlayers() == 0;
		// The river counts half of the active players as many, one lower than decideAction's test.
		boolean manyActive = countActivePlayers() >= GameScreen.countActive() / 2;

		boolean weakHand = true;
		// weakHand false blocks new bluffs for the rest of this turn.
		if (this.bluffing && (GameScreen.getRaiseCount() >= 2 || anyOpponentAllIn())) {
			this.bluffing = false;
			weakHand = false;
		}

		// Slow play never carries into river decisions.
		if (this.slowPlaying) {
			this.slowPlaying = false;
		}

		switch (handTier) {
		case 0:
		case 1:
			// With more than two in the hand a weak tier checks or bluffs and never calls a bet.
			if (multiWay) {
				if (canCheck()) {
					if (!this.bluffing && (countActivePlayers() > 1 || !weakHand || !tryBluff())) {
						decidePassive();
					} else {
						this.bluffing = true;
						makeValueBet();
					}
				} else {
					decideFold();
				}
				break;
			}

			if (canCheck()) {
				if (!this.bluffing && (!weakHand || !tryBluff())) {
					if (isAlone) {
						chooseAction(1, this.equityHigh * this.aggression / 100, 7);
					} else {
						decidePassive();
					}
				} else {
					this.bluffing = true;
					makeValueBet();
				}
			} else {
				if (!this.bluffing && (!weakHand || !tryBluff())) {
					decideFold();
				} else {
					this.bluffing = true;
					makeValueRaise();
				}
			}
			break;

		case 2:
		case 3: {
			boolean handIsDefensible = handTier == 3;
			// Medium hands call only when the pot share is within getBetFraction or the price is
			// at most 10 percent of the stack.
			if (multiWay) {
				if (canCheck()) {
					if (manyActive) {
						if (handIsDefensible) {
							chooseAction(0, this.equityHigh, 7);
						} else if (potFraction <= betFraction) {
							decidePassive();
						} else {
							decideFold();
						}
					} else if (handIsDefensible) {
						chooseAction(1, this.equityHigh, 7);
					} else if (potFraction <= betFraction) {
						decidePassive();
					} else {
						decideFold();
					}
				} else if (GameScreen.getRaiseCount() == 1) {
					if ((!handIsDefensible && !isAlone) || potFraction > betFraction) {
						decideFold();
					} else {
						decidePassive();
					}
				} else if (handIsDefensible && isAlone && potFraction <= betFraction) {
					decidePassive();
				} else if (callCostPercent() <= 10) {
					decidePassive();
				} else {
					decideFold();
				}
				break;
			}
			if (canCheck()) {
				if (isAlone && handIsDefensible) {
					chooseAction(1, this.equityHigh * this.aggression / 100, 7);
				} else if (handIsDefensible) {
					makeProbeBet();
				} else {
					decidePassive();
				}
			} else {
				if (handIsDefensible && potFraction <= betFraction) {
					decidePassive();
				} else if (callCostPercent() <= 10) {
					decidePassive();
				} else {
					decideFold();
				}
			}
			break;
		}
		case 4:
			// A top tier hand bets when checked to and raises with chance equityHigh while the
			// raise count is low.
			if (multiWay) {
				if (canCheck()) {
					if (manyActive) {
						chooseAction(0, 80, 1);
					} else {
						chooseAction(1, 67, 0);
					}
				} else {
					if (GameScreen.getRaiseCount() == 1) {
						chooseAction(4, this.equityHigh, 7);
					} else {
						decidePassive();
					}
				}
			} else {
				if (canCheck()) {
					if (isAlone) {
						makeValueBet();
					} else {
						makeProbeBet();
					}
				} else {
					if (GameScreen.getRaiseCount() <= 2) {
						chooseAction(4, this.equityHigh, 7);
					} else {
						decidePassive();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	// folds unless the remaining stack is too small compared to what is already in
	private void decideFold() {
		// The fold can be replaced by a call below: example: committed 400 with 80 left gives 80 *
		// 100 / 400 = 20, at most 25, so the bot calls.
		this.actionType = 4;
		this.raiseTo = 0;

		if (this.committed > 0
				&& (this.startingChips * 100 / this.committed <= 25 || this.startingChips <= GameScreen.getBigBlind())) {
			decidePassive();
		}
	}

	private void decidePassive() {
		// Calls or checks the table bet stored by evaluateHand.
		this.actionType = this.defaultActionType;
		this.raiseTo = this.fallbackSize;

		// When raising is allowed, a price of two thirds of the stack or more commits the whole
		// stack; example: stack 300 and price 210 make raiseTo 300.
		if (this.actionSlots[0] != 7 && this.raiseTo >= 2 * this.startingChips / 3) {
			this.raiseTo = this.startingChips;

		}

		// A price at or above the stack is always played as all-in (type 5).
		if (this.raiseTo >= this.startingChips) {
			this.actionType = 5;
			this.raiseTo = this.startingChips;
		}
	}

	private void setBetAmount(int amount) {
		// With no raise slot the amount is ignored and the bot only calls or checks.
		if (this.actionSlots[0] == 7) {
			decidePassive();
			return;
		}

		int minBet = this.targetBet;
		// Type 0 is a raise over an open bet and type 1 an opening bet; before the flop the big
		// blind always raises.
		this.actionType = this.defaultActionType == 2 ? (byte) 0 : (byte) 1;
		this.raiseTo = amount;

		if (GameScreen.getMaxCards() == 2 && GameScreen.bigBlindPlayer == this) {
			this.actionType = 0;
		}

		// Amounts below the minimum raise target are lifted to it.
		if (this.raiseTo < minBet) {
			this.raiseTo = minBet;
		}
		// Example: stack 300 and amount 220 become an all-in of 300.
		if (this.raiseTo >= 2 * this.startingChips / 3) {
			this.raiseTo = this.startingChips;
		}

		if (this.raiseTo >= this.startingChips) {
			this.actionType = 5;
			this.raiseTo = this.startingChips;
		}
	}

	// rounds to the nearest multiple of the small blind
	private static int roundToUnit(int i) {
		// Example with small blind 10: 137 gives 140 and 135 gives 130, since only a remainder
		// above half rounds up; a small blind of 0 would divide by zero.
		int bet = GameScreen.getSmallBlind();
		int adjusted = i / bet;
		int residue = i % bet;
		adjusted = adjusted * bet;

		if (residue > bet / 2) {
			adjusted += bet;
		}

		return adjusted;
	}

	private int getStrategyIndex() {
		// Rows start at two players and columns count seats from the small blind.
		int idx1 = GameScreen.getPlayerCount() - 2;
		int idx2 = GameScreen.getPositionFromSmallBlind(this);

		// A negative index falls back to strategy 3.
		if (idx1 >= 0 && idx2 >= 0) {
			return strategyTable[idx1][idx2];
		} else {
			String print = "+++++ idx1, idx2: " + idx1 + ", " + idx2;
			return 3;
		}
	}

	// price of the call in percent of the pot after calling
	private int getPotShare() {
		int pot = GameScreen.getPotTotal();
		int limit = getEquity() - this.committed;
		int total = pot + limit;
		if (total == 0) {
			return 0;
		}
		// Example: pot 300 and price 100 give 25.
		int epv = limit * 100 / total;

		return epv;
	}

	// price of the call in percent of the own stack
	private int callCostPercent() {
		int myChips = this.chips;
		int EPV = getEquity() - this.committed;
		// A price at or above the stack, or no chips, counts as 100; example: price 50 with 400
		// chips gives 12.
		if (EPV >= myChips || myChips == 0) {
			return 100;
		}
		return EPV * 100 / myChips;
	}

	// rank 13 and suit 4 match anything
	private static boolean cardMatches(Card card1, Card card2) {
		boolean t1 = false;
		boolean t2 = false;
		if (card1.getRank() == 13 || card2.getRank() == 13) {
			t1 = true;
		}
		if (card1.getSuit() == 4 || card2.getSuit() == 4) {
			t2 = true;
		}
		boolean cond1 = t1 ? true : card1.getRank() == card2.getRank();
		boolean cond2 = t2 ? true : card1.getSuit() == card2.getSuit();

		if (cond1 && cond2) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the two cards with GameScreen.nutHoleCards for the best hand class shown in
	 * GameScreen.boardHandMask. The higher card is matched first. Preflop only a pair of aces passes.
	 */
	private boolean holdsBestHand() {
		for (int i = 0; i < cards.length; i++) {
			for (int j = i + 1; j < cards.length; j++) {
				Card mySC, opSC;
				mySC = cards[i];
				opSC = cards[j];
				// Before the flop only two aces pass; any other first card ends the check.
				if (GameScreen.getMaxCards() == 2) {
					if (mySC.getRank() != 12) {
						return false;
					}
					if (opSC.getRank() != 12) {
						return false;
					}
				}
				// Rank 13 and suit 4 are wildcards sorted lowest, so the higher real card is
				// matched against the first entry.
				byte mySCa = (mySC.getRank() == 13 ? (byte) -1 : mySC.getRank());
				byte opSCa = (opSC.getRank() == 13 ? (byte) -1 : opSC.getRank());
				if (mySCa == opSCa) {
					byte mySCb = (mySC.getSuit() == 4 ? (byte) -1 : mySC.getSuit());
					byte opSCb = (opSC.getSuit() == 4 ? (byte) -1 : opSC.getSuit());
					if (mySCb != opSCb) {
						Card oc = (mySCb > opSCb ? mySC : opSC);
						opSC = (mySCb > opSCb ? opSC : mySC);
						mySC = oc;
					}
				} else {
					Card oc = (mySCa > opSCa ? mySC : opSC);
					opSC = (mySCa > opSCa ? opSC : mySC);
					mySC = oc;
				}
				int rank = 0;
				// Picks the highest set bit 10..0 of boardHandMask, or 0 when none is set.
				for (int k = 0; k < 11; k++) {
					rank = 10 - k;
					if ((GameScreen.boardHandMask & 1 << rank) != 0) {
						break;
					}
				}
				// Without nut data the search ends and false is returned.
				if (GameScreen.nutHoleCards == null) {
					break;
				}
				Card rankedCard1 = GameScreen.nutHoleCards[rank][0];
				Card rankedCard2 = GameScreen.nutHoleCards[rank][1];

				boolean r1 = cardMatches(mySC, rankedCard1);
				boolean r2 = cardMatches(opSC, rankedCard2);
				if (r1 && r2) {
					return true;
				}
			}
		}
		return false;
	}

	private static int bestBoardHandIndex() {
		// Index 0 is returned both for bit 0 and for an empty mask.
		for (int i = 10; i > -1; i--) {
			if ((GameScreen.boardHandMask & 1 << i) != 0) {
				return i;
			}
		}
		return 0;
	}

	private static boolean boardHasFlushDraw() {
		boolean hasParis = false;
		// True as soon as any suit has two or more board cards.
		for (int i = 0; i < 4; i++) {
			if (GameScreen.boardSuitCounts[i] >= 2) {
				hasParis = true;
				break;
			}
		}
		return hasParis;
	}

	private static boolean boardHasStraightDraw() {
		return GameScreen.boardStraightDraw;
	}

	private static byte kickerLevel(int v) {
		// Example with board ranks 4 and 9: 3 gives 2, 4 gives 3, 7 gives 4, 9 gives 5, 11 gives
		// 6.
		if (v < GameScreen.boardLowRank) {
			return 2;
		}
		if (v == GameScreen.boardLowRank) {
			return 3;
		}
		if (v < GameScreen.boardHighRank) {
			return 4;
		}
		if (v == GameScreen.boardHighRank) {
			return 5;
		}
		return 6;
	}

	private void evaluateDraws() {
		// Nothing is recomputed before the flop, so the old draw values stay until resetHand.
		if (GameScreen.getMaxCards() == 2 || GameScreen.getMaxCards() == 1)
			return;
		this.drawScore = 0;
		this.quadDraw = false;
		this.singleDraw = false;
		this.doubleDraw = false;
		this.draw1Strength = 0;
		this.draw2Strength = 0;
		Card[] cm = GameScreen.getBoardCards();
		int[] breg = new int[4];
		int n1 = GameScreen.boardCardCount;
		byte cs, sn;
		// rank bits per suit, bit 0 holding the ace as low card
		for (int ii = 0; ii < n1; ii++) {
			cs = cm[ii].getSuit();
			sn = cm[ii].getRank();
			breg[cs] |= 1 << sn + 1;
			if (sn == 12) {
				breg[cs] |= 1;
			}
		}
		// With two hole cards this inner body runs once.
		for (int iii = 0; iii < cards.length; iii++) {
			for (int jj = iii + 1; jj < cards.length; jj++) {
				int mbr, mbr2;
				int[] mgr = new int[4];
				cs = cards[iii].getSuit();
				sn = cards[iii].getRank();
				// Hole card bits use the same shifted layout as the board masks.
				mgr[cs] |= 1 << sn + 1;
				if (sn == 12) {
					mgr[cs] |= 1;
				}
				cs = cards[jj].getSuit();
				sn = cards[jj].getRank();
				mgr[cs] |= 1 << sn + 1;
				if (sn == 12) {
					mgr[cs] |= 1;
				}
				// The suit masks are merged because straights ignore suit.
				mbr = breg[1] | breg[2] | breg[0] | breg[3];
				mbr2 = mgr[1] | mgr[2] | mgr[0] | mgr[3];
				// count the distinct cards that would complete a straight
				int chancesMissed = 0;
				int missed = -1;
				// Each kk looks at a window of five bit positions, from the highest start down to
				// the ace-low window.
				for (int kk = 9; kk > -1; kk--) {
					int r1 = (mbr >> kk) & 31;
					int r2 = (mbr2 >> kk) & 31;
					// A window counts only if the hole cards add a bit the board does not already
					// hold.
					if ((r1 & r2) != r2) {
						int orred = (r1 | r2);
						// straight already made
						if (orred == 31) {
							break;
						}

						// A window with exactly one empty position names the rank that completes
						// it.
						for (int ll = 0; ll < 5; ll++) {
							int mul = (1 << ll);
							int missedMask = (~mul) & 31;
							int check;
							if ((orred & missedMask) == missedMask) {
								// Bit 0 maps back to the ace (12), other bits to rank bit-1;
								// example: hole and board ranks 3, 4, 5, 6 give ranks 7 and 2, so
								// chancesMissed is 2.
								check = kk + ll;
								if (check == 0) {
									check = 12;
								} else {
									check -= 1;
								}

								// Only repeats of the last rank found are skipped, so a rank seen
								// earlier and again after another rank counts twice.
								if (check != missed) {
									chancesMissed += 1;
									missed = check;
								}
							}
						}
					}
				}

				// These flags hold the result of the last pair loop.
				this.singleDraw = (chancesMissed == 1);
				this.doubleDraw = (chancesMissed == 2);
				// Two straight ranks add 8.
				this.drawScore += chancesMissed << 2;

				// four cards of one suit
				for (int s = 0; s < 4; s++) {
					int count = 0;
					int set = breg[s] | mgr[s];
					// Bits 1..13 count each card once; bit 0 repeats the ace and is skipped.
					for (int bit = 1; bit < 14; bit++) {
						if ((set & (1 << bit)) != 0) {
							count += 1;
						}
					}
					if (count == 4) {
						this.quadDraw = true;
						this.drawScore = this.drawScore + 9;
					}
				}

				// Example: two straight ranks plus four suited cards give 8 + 9 - 2 = 15.
				if (this.quadDraw && (this.singleDraw || this.doubleDraw)) {
					this.drawScore -= chancesMissed;
				}

				// Kicker levels are graded only for hand classes 2 and 3.
				if ((this.handClass == 2) || (this.handClass == 3)) {
					int[] fbr = this.rankFirst;
					int[] sbr = this.rankSecond;
					// Both cards of the entry on the board give level 1.
					if (GameScreen.boardHasCard(fbr[0], sbr[0]) && GameScreen.boardHasCard(fbr[1], sbr[1])) {
						this.draw1Strength = 1;
					} else {
						this.draw1Strength = kickerLevel(fbr[0]);
					}
				}
				if (this.handClass == 3) {
					int[] fbr = this.rankFirst;
					int[] sbr = this.rankSecond;
					if (GameScreen.boardHasCard(fbr[2], sbr[2]) && GameScreen.boardHasCard(fbr[3], sbr[3])) {
						this.draw2Strength = 1;
					} else {
						this.draw2Strength = kickerLevel(fbr[2]);
					}
				}
			}
		}
	}

	private boolean hasStraightDraw() {
		// Draws count only on the flop and the turn.
		if (GameScreen.getMaxCards() == 2 || GameScreen.getMaxCards() == 5) {
			return false;
		}
		return (this.singleDraw || this.doubleDraw);
	}

	private boolean hasFlushDraw() {
		return (!(GameScreen.getMaxCards() == 2 || GameScreen.getMaxCards() == 5) && this.quadDraw);
	}

	private boolean hasDraw() {
		return (hasFlushDraw() || hasStraightDraw());
	}

	private int getDrawScore() {
		if (GameScreen.getMaxCards() == 2 || GameScreen.getMaxCards() == 5) {
			return 0;
		}
		return this.drawScore;
	}

	private int getHandTier() {
		int s = this.handScore;
		int tier;
		// Example: a score of 650 gives tier 2.
		tier = s >= 900 ? 4 : (s >= 750 ? 3 : (s >= 500 ? 2 : (s >= 350 ? 1 : 0)));

		return tier;
	}

	// stack measured in rounds of blinds
	private int getStackRatio() {
		int p = GameScreen.getBigBlind() + GameScreen.getSmallBlind();
		if (p == 0) {
			return 0;
		}
		// Example: 900 chips with blinds 20 and 10 give 30 rounds.
		return this.chips / p;
	}

	private int getStackBucket() {
		int r = getStackRatio();
		// Example: 30 rounds give bucket 0, and 4 rounds give bucket 3.
		return (r <= 1 ? 4 : (r <= 5 ? 3 : (r <= 10 ? 2 : (r < 20 ? 1 : 0))));
	}

	// opponents still to act
	private static int countActivePlayers() {
		Player p;
		int count = 0;
		int bi = GameScreen.getActingPlayerIndex();
		// Walks once around the table from the seat after the acting player, skipping that player.
		for (int i = ((bi + 1) % GameScreen.playerCount); i != bi; i = ((i + 1) % GameScreen.playerCount)) {
			p = GameScreen.players[i];
			if (p.isActive() && !p.finished && !p.hasActed) {
				count++;
			}
		}
		return count;
	}

	private boolean canCheck() {
		// Slot 3 is set by evaluateHand only when nothing is owed.
		if (this.actionSlots[1] == 3) {
			return true;
		}
		return false;
	}

	private boolean hasTakenTurn() {
		if (this.turns != 0) {
			return true;
		}
		return false;
	}

	private boolean isPreflopRaiser() {
		return this.markedRounds[2];
	}

	private Player findPreflopRaiser() {

		// The own flag is checked first, then each active player after the acting seat.
		if (this.markedRounds[2]) {
			return this;
		}
		int bi = GameScreen.getActingPlayerIndex();
		for (int i = ((bi + 1) % GameScreen.playerCount); i != bi; i = ((i + 1) % GameScreen.playerCount)) {
			Player p = GameScreen.players[i];
			if (p.isActive() && !p.finished) {
				if (p.markedRounds[2]) {
					return p;
				}
			}
		}

		return null;
	}

	private Player findLastStreetRaiser() {

		// Reads the index one below the current getMaxCards value.
		if (this.markedRounds[GameScreen.getMaxCards() - 1]) {
			return this;
		}
		int bi = GameScreen.getActingPlayerIndex();
		for (int i = ((bi + 1) % GameScreen.playerCount); i != bi; i = ((i + 1) % GameScreen.playerCount)) {
			Player p = GameScreen.players[i];
			if (p.isActive() && !p.finished) {
				if (p.markedRounds[GameScreen.getMaxCards() - 1]) {
					return p;
				}
			}
		}

		return null;
	}

	private boolean preflopRaiserHasActed() {
		Player p = findPreflopRaiser();
		// No raiser counts as having acted.
		if (p == null) {
			return true;
		}
		return p.hasActed;
	}

	private static boolean anyOpponentAllIn() {
		int bi = GameScreen.getActingPlayerIndex();
		// Counts any other seat with no chips left, folded or not.
		for (int i = ((bi + 1) % GameScreen.playerCount); i != bi; i = ((i + 1) % GameScreen.playerCount)) {
			if (GameScreen.players[i].finished) {
				return true;
			}
		}

		return false;
	}

	private int getRiskLevel() {
		int riskLevel = this.riskIndex;
		// Example: 10 gives level 1, and 20 gives level 2.
		if (riskLevel <= 6) {
			return 0;
		}
		if (riskLevel > 16) {
			return 2;
		}
		return 1;
	}

	// largest opponent stack, capped by the own stack
	private int getMaxOpponentBet() {
		int bi = GameScreen.getActingPlayerIndex();
		int maxBet = 0;
		Player p;
		for (int i = ((bi + 1) % GameScreen.playerCount); i != bi; i = ((i + 1) % GameScreen.playerCount)) {
			p = GameScreen.players[i];
			if (p.isActive()) {
				int ic = p.chips;
				maxBet = maxBet < ic ? ic : maxBet;
			}
		}
		// Example: opponents with 500 and 1200 and an own stack of 800 give 800.
		if (this.chips < maxBet) {
			return this.chips;
		}
		return maxBet;
	}

	public final boolean takeTurn() {
		// The turn is counted before the plan is carried out, whatever the plan is.
		hasActed = true;
		this.turns += 1;

		// Every local turn ends any fold counting started by an earlier local raise.
		if (isLocal) {
			foldsAfterLocalRaise = -1;
			countingFolds = false;
		}

		switch (this.actionType) {
		case 1:
		case 0:
			// committed must grow before settleBet, which moves bet up to raiseTo.
			this.committed += this.raiseTo - this.bet;

			if (isLocal) {
				// Counting starts only for a local raise over a bet with handClass 1 on the flop
				// or later.
				if (GameScreen.getMaxCards() >= 3 && this.actionType == 0 && this.handClass == 1) {
					countingFolds = true;
					foldsAfterLocalRaise = 0;
				}
			} else {

				// An opponent's raise stops the count.
				if (this.actionType == 0) {
					countingFolds = false;
				}
			}

			this.targetBet = this.raiseTo;
			settleBet();
			break;
		case 2:
			this.committed += this.raiseTo - this.bet;
			// A stack that cannot cover the call goes all-in through setRaise instead.
			if (GameScreen.betToMatch > this.chips + this.bet) {
				setRaise();
			} else {
				call();
			}
			break;
		case 3:
			call();
			break;
		case 4:
			// A fold that comes while counting is added to foldsAfterLocalRaise.
			this.raiseTo = 0;
			this.handClass = 0;
			if (countingFolds) {
				foldsAfterLocalRaise += 1;
			}
			fold();
			break;
		// settleBet counts the raise.
		case 5:
			// The whole stack is planned and committed before setRaise moves it.
			this.raiseTo = this.startingChips;
			this.committed += this.startingChips;
			setRaise();
			break;
		default:
			// Any other plan, such as the 7 set by resetHand, takes no action.
			return false;
		}

		return true;
	}

	private int getEquity() {
		// Example: committed 100, table bet 200, own bet 50 give 250.
		return this.committed + (GameScreen.getCurrentBet() - this.bet);
	}

	private int getCommitted() {
		return this.committed;
	}

	private void setRiskIndex(int bias) {
		this.riskIndex = bias;
	}

	public final void addCard(Card cc) {
		// Board and hole cards alike set one rank bit in their suit mask.
		this.suitMasks[cc.getSuit()] |= (1 << cc.getRank());
		// Only the first two cards are stored; cardsDealt keeps counting past them.
		if (this.cardsDealt < this.cards.length) {
			this.cards[this.cardsDealt] = cc;
		}
		this.cardsDealt += 1;
	}

	private byte getHandClass() {
		return this.handClass;
	}

}
