/**
 * Ranks five-card poker hands given as one 13-bit rank mask per suit, compares two ranked hands,
 * walks the circular seat order of players, and records moves. classifyHand fills a rank array and
 * a suit array and returns a category code. compareHegemonies takes two such rank arrays plus that
 * code and breaks ties. Players live in nodes[0..nodeCount), and getIndexOf and selectNode walk
 * that range with wraparound. addMove appends to dataA and messages at the same index and hands
 * each new Message to every player; resetState2 zeroes extraLength so the next addMove starts over
 * at slot 0.
 */
public final class GameScreen extends ScreenBase {
	private static int frameCounter = 0;
	public static int selectedIndex = -1;
	private static int[][] menuItems;
	private static String infoText;
	private static int akCount;
	private static int[] clipWs;
	private static String statusText;
	private static short[] shortCache;
	public static Pile[] spriteSheets;
	private static int[] counts2;
	private static int[][] costTable;
	/**
	 * Only the first nodeCount slots are read, and every circular walk wraps with modulo nodeCount
	 * or an explicit reset to 0.
	 */
	public static Player[] nodes;
	public static int nodeCount;
	private static Player currentColumn;
	private static Player gridRef;
	public static int difficulty;
	private static Message[] messages;
	/**
	 * highestRank through presentBits are scratch state of classifyHand, reset at the start of
	 * each call and shared by every caller because they are static.
	 */
	private static int highestRank;
	private static int flushSuit;
	private static int flushTop;
	private static int straightTop;
	private static int pairRank;
	private static int presentBits;
	private static byte[] codes;
	private static int hintIndex;
	/**
	 * Raw move bytes kept in step with messages: entry i of both arrays comes from the same
	 * addMove call, and extraLength counts the filled entries.
	 */
	private static byte[] dataA;
	public static int extraLength;
	private static int pendingSlotCount;

	private static Animator[] animLayers;

	/**
	 * One flag per animLayers slot; resetState2 visits the first 25 slots, so both arrays need at
	 * least that length.
	 */
	private static boolean[] animDone;
	/**
	 * Counts forward steps from gridRef's slot to ln's slot, wrapping past nodeCount; e.g. with 5
	 * players, gridRef at 3 and ln at 1 the walk is 3,4,0,1, giving 3. ln must be among
	 * nodes[0..nodeCount), or the loop never ends.
	 */
	public static final int getIndexOf(Player ln) {
		int i = indexOfPlayer(gridRef);
		int j;
		int k;
		for(j = 0;nodes[i] != ln; j++){
			i = (i + 1) % nodeCount;
		}
		k = j;
		return k;
	}
	/**
	 * Linear scan of the recorded moves; a stored byte matches when both of its decoded parts
	 * equal n and flags.
	 */
	public static final boolean containsMove(int n, int flags) {
		for (int i = 0; i < extraLength; i++) {
			if (getLowNibble(dataA[i]) == n && getFlagBits(dataA[i]) == flags) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live shared array. Slots at or beyond extraLength may still hold Messages from
	 * before the last resetState2.
	 */
	public static final Message[] getMoves() {
		return messages;
	}

	// Evaluates the hand given as one rank bit mask per suit. Each state either fills
	// ranksOut/suitsOut and keeps its code, or moves on to the next weaker category.
	public static byte classifyHand(int[] bits, int[] ranksOut, int[] suitsOut) {
		// code is the state of a small machine that steps 9, 8, 7, 3, 2, 1. A state that finds its
		// hand keeps code unchanged, so the remaining steps re-run it with the same outcome.
		int code = 9;
		byte result = 0;
		highestRank = 0;
		flushSuit = 0;
		flushTop = 0;
		straightTop = 0;
		pairRank = 0;
		presentBits = 0;

		// Six steps are enough to walk the whole chain down to high card.
		for (int step = 0; step < 6; step++) {
			switch(code) {
			case 9: { // straight flush, flush, straight
				for (int i = 0; i < 4; i++) {
					presentBits |= bits[i];
				}

				int straightExists = 0;
				// Slides a 5-bit window from the top; e.g. ranks 4 to 8 present gives mask 0x1F at
				// i=4, so highestRank is 8. The highest window is checked first, so the best
				// straight wins.
				for (int i = 8; i >= 0; i--) {
					int mask = (presentBits >> i) & 0x1F;
					if (mask == 0x1F) {
						highestRank = i + 4;
						straightExists = 1;
						break;
					}
				}

				// ace-low straight
				if (straightExists == 0 && (presentBits & 0x100F) == 0x100F) {
					// Rank 12 serves as the low card here, so the straight is recorded with top
					// rank 3.
					highestRank = 3;
					straightExists = 1;
				}

				int flushExists = 0;
				for (int suit = 0; suit < 4; suit++) {
					int count = 0;
					int mask = bits[suit];
					if (mask > 0) {
						// Counts this suit's ranks from low to high and stops at the fifth, so the
						// first suit with five or more cards becomes flushSuit.
						for (int rank = 0; rank < 13; rank++) {
							if ((mask & (1 << rank)) != 0) {
								count++;
							}
							if (count == 5) {
								flushSuit = suit;

								// Scans down for the flush suit's top rank, which later becomes
								// ranksOut[0] for a plain flush.
								for (int rank2 = 13; rank2 > 5; rank2--) {
									if (((mask >> rank2) & 1) == 1) {
										flushTop = rank2;
										break;
									}
								}

								flushExists = 1;
								break;
							}
						}

						if (flushExists != 0) {
							break;
						}
					}
				}

				int found = -1;
				if (straightExists != 0 && flushExists != 0) {
					// Keeps only ranks present in the flush suit; a straight flush needs five
					// consecutive of these, searched from highestRank down.
					int suitedBits = presentBits & bits[flushSuit];

					for (int rank3 = highestRank; rank3 >= 3; rank3--) {
						if (((suitedBits >> (rank3 - 4)) & 0x1F) == 0x1F) {
							straightTop = rank3;

							for (int i = 0; i < 5; i++) {
								ranksOut[i] = straightTop - i;
								suitsOut[i] = flushSuit;
							}

							// A straight flush topped by rank 12 gets the top code 10, any other
							// gets 9.
							found = straightTop != 12 ? 9 : 10;
							break;
						}
					}

					// Ace-low straight flush: the suited ranks must be exactly 0 to 3 plus 12.
					if (found == -1 && suitedBits == 0x100F) {
						straightTop = 3;

						for (int i = 0; i < 4; i++) {
							ranksOut[i] = straightTop - i;
							suitsOut[i] = getSuitOfHighestOf(bits, ranksOut[i]);
						}

						ranksOut[4] = 12;
						suitsOut[4] = getSuitOfHighestOf(bits, ranksOut[4]);
						found = 9;
					}
				}

				if (found == -1) {
					// Flush (6) outranks straight (5); 0 means neither was found, and the next
					// step moves on to four of a kind.
					found = flushExists != 0 ? 6 : straightExists != 0 ? 5 : 0;
				}

				result = (byte) found;
				// For a flush the five highest cards of flushSuit are listed from the top down,
				// each removed from mask before the next getHighestOf.
				if (result == 6) { // flush
					straightTop = flushTop;
					ranksOut[0] = flushTop;
					suitsOut[0] = flushSuit;
					int mask = bits[flushSuit] & ~(1 << flushTop);

					for (int i = 1; i < 5; i++) {
						ranksOut[i] = getHighestOf(mask);
						suitsOut[i] = flushSuit;
						mask &= ~(1 << ranksOut[i]);
					}
				} else if (result == 5) { // straight
					straightTop = highestRank;
					ranksOut[0] = highestRank;
					ranksOut[1] = highestRank - 1;
					ranksOut[2] = highestRank - 2;
					ranksOut[3] = highestRank - 3;
					if (highestRank == 3) {
						ranksOut[4] = 12;
					} else {
						ranksOut[4] = highestRank - 4;
					}
					suitsOut[0] = getSuitOfHighestOf(bits, highestRank);
					suitsOut[1] = getSuitOfHighestOf(bits, highestRank - 1);
					suitsOut[2] = getSuitOfHighestOf(bits, highestRank - 2);
					suitsOut[3] = getSuitOfHighestOf(bits, highestRank - 3);
					if (highestRank == 3) {
						suitsOut[4] = getSuitOfHighestOf(bits, 12);
					} else {
						suitsOut[4] = getSuitOfHighestOf(bits, highestRank - 4);
					}
				} else if (found != 9 && found != 10) {
					code = 8;
				}
				break;
			}
			case 8: { // four of a kind
				// A rank bit survives only if all four suits hold that rank.
				int quadMask = bits[0] & bits[3] & bits[2] & bits[1];
				int found;
				if (quadMask != 0) {
					int rank = getHighestOf(quadMask);

					for (int i = 0; i < 4; i++) {
						ranksOut[i] = rank;
						suitsOut[i] = i;
					}

					// The kicker is the highest other rank in any suit.
					int mask = bits[0] | bits[3] | bits[2] | bits[1];
					mask &= ~(1 << rank);
					ranksOut[4] = getHighestOf(mask);
					suitsOut[4] = getSuitOfHighestOf(bits, ranksOut[4]);
					found = 8;
				} else {
					found = 0;
				}

				result = (byte) found;
				if (found == 0) {
					code = 7;
				}
				break;
			}
			case 7: { // full house, three of a kind
				// OR of every three-suit AND: ranks held in at least three suits. Four of a kind
				// was already ruled out, so each such rank misses exactly one suit.
				int triplesMask = bits[2] & bits[0] & bits[3] | bits[2] & bits[3] & bits[1] | bits[2] & bits[0] & bits[1]
						| bits[0] & bits[3] & bits[1];
				boolean hasTriple = false;
				if (triplesMask != 0) {
					pairRank = getHighestOf(triplesMask);
					hasTriple = true;
				}

				int found;
				if (hasTriple) {
					ranksOut[0] = pairRank;
					ranksOut[1] = pairRank;
					ranksOut[2] = pairRank;
					// The three listed suits are those holding the rank; the final branch covers
					// the rank missing from suit 1.
					if ((bits[2] & (1 << pairRank)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 3;
						suitsOut[2] = 1;
					} else if ((bits[0] & (1 << pairRank)) == 0) {
						suitsOut[0] = 2;
						suitsOut[1] = 3;
						suitsOut[2] = 1;
					} else if ((bits[3] & (1 << pairRank)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 2;
						suitsOut[2] = 1;
					} else {
						suitsOut[0] = 0;
						suitsOut[1] = 3;
						suitsOut[2] = 2;
					}

					// Ranks held in two or more suits. A second set of trips also shows up here,
					// so two sets of trips become a full house with the lower set as the pair.
					int pairsMask = bits[2] & bits[0] | bits[2] & bits[3] | bits[2] & bits[1] | bits[0] & bits[3]
							| bits[0] & bits[1] | bits[3] & bits[1];
					pairsMask &= ~(1 << pairRank);
					if (pairsMask != 0) {
						int pair2 = getHighestOf(pairsMask);
						ranksOut[3] = pair2;
						ranksOut[4] = pair2;
						// Each branch names the two suits that lack pair2 and lists the other two;
						// the branches assume exactly two suits hold it.
						if ((bits[2] & (1 << pair2)) == 0 && (bits[0] & (1 << pair2)) == 0) {
							suitsOut[3] = 3;
							suitsOut[4] = 1;
						} else if ((bits[2] & (1 << pair2)) == 0 && (bits[3] & (1 << pair2)) == 0) {
							suitsOut[3] = 0;
							suitsOut[4] = 1;
						} else if ((bits[2] & (1 << pair2)) == 0 && (bits[1] & (1 << pair2)) == 0) {
							suitsOut[3] = 0;
							suitsOut[4] = 3;
						} else if ((bits[0] & (1 << pair2)) == 0 && (bits[3] & (1 << pair2)) == 0) {
							suitsOut[3] = 2;
							suitsOut[4] = 1;
						} else if ((bits[0] & (1 << pair2)) == 0 && (bits[1] & (1 << pair2)) == 0) {
							suitsOut[3] = 2;
							suitsOut[4] = 3;
						} else {
							suitsOut[3] = 2;
							suitsOut[4] = 0;
						}

						found = 7;
					} else {
						// No pair alongside the trips: the two highest other ranks are kickers and
						// the result is three of a kind (4).
						int mask = bits[0] | bits[1] | bits[2] | bits[3];
						mask &= ~(1 << pairRank);
						ranksOut[3] = getHighestOf(mask);
						ranksOut[4] = getHighestOf(mask & ~(1 << ranksOut[3]));
						suitsOut[3] = getSuitOfHighestOf(bits, ranksOut[3]);
						suitsOut[4] = getSuitOfHighestOf(bits, ranksOut[4]);
						found = 4;
					}
				} else {
					found = 0;
				}

				result = (byte) found;
				if (found == 0) {
					code = 3;
				}
				break;
			}
			case 3: { // two pair
				if ((result = classifyTwoPair(bits, ranksOut, suitsOut)) == 0) {
					code = 2;
				}
				break;
			}
			case 2: { // one pair
				int pairsMask = bits[2] & bits[0] | bits[2] & bits[3] | bits[2] & bits[1] | bits[0] & bits[3]
						| bits[0] & bits[1] | bits[3] & bits[1];
				// getHighestOf yields -1 when no rank is held twice, which sends the machine on to
				// high card.
				int pair = getHighestOf(pairsMask);
				int found;
				if (pair != -1) {
					int mask = (bits[2] | bits[0] | bits[3] | bits[1]);
					mask &= ~(1 << pair);
					// Three kickers, each taken as the highest rank still in mask after the
					// earlier ones are removed.
					int[] ki = new int[3];
					ki[0] = getHighestOf(mask);
					ki[1] = getHighestOf(mask & ~(1 << ki[0]));
					ki[2] = getHighestOf(mask & ~(1 << ki[0]) & ~(1 << ki[1]));
					ranksOut[0] = pair;
					ranksOut[1] = pair;
					ranksOut[2] = ki[0];
					ranksOut[3] = ki[1];
					ranksOut[4] = ki[2];
					if ((bits[2] & (1 << pair)) == 0 && (bits[0] & (1 << pair)) == 0) {
						suitsOut[0] = 3;
						suitsOut[1] = 1;
					} else if ((bits[2] & (1 << pair)) == 0 && (bits[3] & (1 << pair)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 1;
					} else if ((bits[2] & (1 << pair)) == 0 && (bits[1] & (1 << pair)) == 0) {
						suitsOut[0] = 0;
						suitsOut[1] = 3;
					} else if ((bits[0] & (1 << pair)) == 0 && (bits[3] & (1 << pair)) == 0) {
						suitsOut[0] = 2;
						suitsOut[1] = 1;
					} else if ((bits[0] & (1 << pair)) == 0 && (bits[1] & (1 << pair)) == 0) {
						suitsOut[0] = 2;
						suitsOut[1] = 3;
					} else {
						suitsOut[0] = 2;
						suitsOut[1] = 0;
					}

					suitsOut[2] = getSuitOfHighestOf(bits, ki[0]);
					suitsOut[3] = getSuitOfHighestOf(bits, ki[1]);
					suitsOut[4] = getSuitOfHighestOf(bits, ki[2]);
					found = 2;
				} else {
					found = 0;
				}

				result = (byte) found;
				if (found == 0) {
					code = 1;
				}
				break;
			}
			case 1: { // high card
				result = 1;
				// High card always succeeds: the five highest ranks in any suit, each removed from
				// mask once listed.
				int mask = bits[0] | bits[2] | bits[1] | bits[3];

				for (int i = 0; i < 5; i++) {
					ranksOut[i] = getHighestOf(mask);
					suitsOut[i] = getSuitOfHighestOf(bits, ranksOut[i]);
					mask &= ~(1 << ranksOut[i]);
				}
				break;
			}
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the highest set bit among ranks 12 down to 0, or -1 when none is set; bits above 12
	 * are ignored.
	 */
	private static int getHighestOf(int mask) {
		for (int i = 12; i >= 0; i--) {
			int mask2 = (mask >> i) & 1;
			if (mask2 == 1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Tries suits in the fixed order 0, 3, 2, 1 and returns the first that holds rank, or -1 if
	 * none does.
	 */
	private static int getSuitOfHighestOf(int[] bits, int rank) {
		if ((bits[0] & (1 << rank)) != 0) {
			return 0;
		} else if ((bits[3] & (1 << rank)) != 0) {
			return 3;
		} else if ((bits[2] & (1 << rank)) != 0) {
			return 2;
		} else {
			return (bits[1] & (1 << rank)) != 0 ? 1 : -1;
		}
	}

	/**
	 * Returns 3 and fills the outputs when at least two ranks are held in two or more suits, else
	 * returns 0 and writes nothing. The kicker h3 is the highest rank outside both pairs.
	 */
	private static byte classifyTwoPair(int[] bits, int[] ranksOut, int[] suitsOut) {
		int pairsMask = bits[2] & bits[0] | bits[2] & bits[3] | bits[2] & bits[1] | bits[0] & bits[3]
				| bits[0] & bits[1] | bits[3] & bits[1];
		int h1 = getHighestOf(pairsMask);
		if (h1 != -1) {
			int otherPairs = pairsMask & ~(1 << h1);
			if (otherPairs != 0) {
				int h2 = getHighestOf(otherPairs);
				int mask = (bits[2] | bits[0] | bits[3] | bits[1]);
				mask &= ~(1 << h1);
				mask &= ~(1 << h2);
				int h3 = getHighestOf(mask);
				ranksOut[0] = h1;
				ranksOut[1] = h1;
				ranksOut[2] = h2;
				ranksOut[3] = h2;
				ranksOut[4] = h3;
				if ((bits[2] & (1 << h1)) == 0 && (bits[0] & (1 << h1)) == 0) {
					suitsOut[0] = 3;
					suitsOut[1] = 1;
				} else if ((bits[2] & (1 << h1)) == 0 && (bits[3] & (1 << h1)) == 0) {
					suitsOut[0] = 0;
					suitsOut[1] = 1;
				} else if ((bits[2] & (1 << h1)) == 0 && (bits[1] & (1 << h1)) == 0) {
					suitsOut[0] = 0;
					suitsOut[1] = 3;
				} else if ((bits[0] & (1 << h1)) == 0 && (bits[3] & (1 << h1)) == 0) {
					suitsOut[0] = 2;
					suitsOut[1] = 1;
				} else if ((bits[0] & (1 << h1)) == 0 && (bits[1] & (1 << h1)) == 0) {
					suitsOut[0] = 2;
					suitsOut[1] = 3;
				} else {
					suitsOut[0] = 2;
					suitsOut[1] = 0;
				}

				if ((bits[2] & (1 << h2)) == 0 && (bits[0] & (1 << h2)) == 0) {
					suitsOut[2] = 3;
					suitsOut[3] = 1;
				} else if ((bits[2] & (1 << h2)) == 0 && (bits[3] & (1 << h2)) == 0) {
					suitsOut[2] = 0;
					suitsOut[3] = 1;
				} else if ((bits[2] & (1 << h2)) == 0 && (bits[1] & (1 << h2)) == 0) {
					suitsOut[2] = 0;
					suitsOut[3] = 3;
				} else if ((bits[0] & (1 << h2)) == 0 && (bits[3] & (1 << h2)) == 0) {
					suitsOut[2] = 2;
					suitsOut[3] = 1;
				} else if ((bits[0] & (1 << h2)) == 0 && (bits[1] & (1 << h2)) == 0) {
					suitsOut[2] = 2;
					suitsOut[3] = 3;
				} else {
					suitsOut[2] = 2;
					suitsOut[3] = 0;
				}

				suitsOut[4] = getSuitOfHighestOf(bits, h3);
				return 3;
			}
		}

		return 0;
	}

	/**
	 * Both arrays must come from hands classified as the same type; a positive result means
	 * compare wins. Type 0 always ties.
	 */
	public static int compareHegemonies(int[] compare, int[] in, int type) {
		int compared = 0;
		int diffiness = 0;
		if (type == 0) return compared;
		// Index 0 holds the deciding rank of every category, so a difference there decides the
		// hand at once.
		if ((diffiness = compare(compare[0], in[0])) != 0 ) {
			// Use this result diferense
		}
		else {
			switch (type) {
			case 1:
			case 9:
			case 6:
			case 5:
				// For these types all five ranks are distinct values, so they are compared from
				// index 1 down to index 4.
				for (int i = 1; i < 5 && diffiness == 0; i++) {
					if (compare[i] < in[i]) {
						diffiness = -1;
					} else if (compare[i] > in[i]) {
						diffiness = 1;
					}
				}
				break;
			// Index 1 repeats the pair rank, so only the kickers at 2 to 4 remain; e.g. 9,9,11,5,2
			// against 9,9,11,4,3 differ at index 3 and return 1.
			case 2:
				for (int i = 2; i < 5 && diffiness == 0; i++) {
					if (compare[i] < in[i]) {
						diffiness = -1;
					} else if (compare[i] > in[i]) {
						diffiness = 1;
					}
				}
				break;
			// Second pair at index 2, then the single kicker at index 4; index 3 repeats index 2.
			case 3:
				if ((diffiness = compare(compare[2], in[2])) == 0) {
					diffiness = compare(compare[4], in[4]);
				} // diferense determined
				break;
			// Indexes 1 and 2 repeat the trips rank, so only the kickers at 3 and 4 are compared.
			case 4:
				for (int i = 3; i < 5 && diffiness == 0; i++) {
					if (compare[i] < in[i]) {
						diffiness = -1;
					} else if (compare[i] > in[i]) {
						diffiness = 1;
					}
				}
				break;
			// Equal trips leave only the pair rank at index 3.
			case 7:
				diffiness = compare(compare[3], in[3]);
				break;
			// Equal quads leave only the kicker at index 4; type 10 has no case, so only index 0
			// counts for it.
			case 8:
				diffiness = compare(compare[4], in[4]);
			}
		}

		// The difference is reduced to exactly 1, -1 or 0.
		switch (diffiness) {
		case 0:
			return compared;
		case 1:
			compared = 1;
			return compared;
		default:
			compared = -1;
			return compared;
		}
	}

	/**
	 * Three-way comparison returning -1, 0 or 1.
	 */
	public static int compare(int one, int two) {
		if (one < two) {
			return -1;
		} else {
			return one > two ? 1 : 0;
		}
	}

	public static final int getHeadIndex() {
		return indexOfPlayer(currentColumn);
	}

	/**
	 * Returns the first player after ln in the circular order who fits role, or null after a full
	 * lap of nodeCount candidates. Role 1 requires isActive(), role 0 requires chips or a local
	 * player at difficulty 3, role 2 takes the next player, and any other role yields null.
	 */
	private static Player selectNode(Player ln, int role) {
		Player candidate = null;
		int i = 0;
		int j = -1;
		// Finds the first slot whose seatNumber exceeds ln's; if nodes ascend by seat, the walk
		// starts just after ln. E.g. seats 1,3,5,7 with ln at seat 3 give j=1, so seat 5 is tried
		// first. If no seat is higher, j stays -1 and the walk starts at slot 0.
		while (i < nodeCount) {
			if (nodes[i].seatNumber > ln.seatNumber) {
				j = i - 1;
				break;
			}
			i++;
		}
		i = 0;
		// One lap may come back around to ln itself.
		while (i < nodeCount) {
			j++;
			if (j >= nodeCount) j = 0;
			candidate = nodes[j];
			switch (role) {
			case 1:
				if (!candidate.isActive()) {
					break;
				}
				return candidate;
			case 0:
				if (candidate.chips > 0 || (candidate.isLocal && difficulty == 3)) {
					return candidate;
				} else {
					break;
				}
			case 2:
				return candidate;
			}
			i++;
		}
		return null;
	}

	/**
	 * Caps ln's total stake (bet plus chips) at the largest total among other players still in the
	 * hand; e.g. ln with 200 against others holding 120 and 90 gives 120. With everyone else
	 * folded top stays 0.
	 */
	public static final int computeOffset(Player ln) {
		int top = 0;
		for (int i = 0; i < nodeCount; i++) {
			if (nodes[i] == ln || nodes[i].folded) {
				continue;
			}
			if (nodes[i].bet + nodes[i].chips > top) {
				top = nodes[i].bet + nodes[i].chips;
			}
		}
		return MathUtil.min(ln.bet + ln.chips, top);
	}

	private static void resetState2() {
		hintIndex = 0;
		extraLength = 0;
		pendingSlotCount = 0;
		Pile sheet = spriteSheets[2];
		// Only layers that are not yet done and draw from spriteSheets[2] are flagged done; other
		// layers are left as they are.
		for (int i = 0; i < 25; i++) {
			if (!animDone[i] && animLayers[i] != null && animLayers[i].getSheet() == sheet) animDone[i] = true;
		}
	}

	/**
	 * dataA and messages must have room at index extraLength; the byte cast keeps only the low 8
	 * bits of num.
	 */
	private static void addMove(int num) {
		dataA[extraLength] = (byte) num;
		Message msg = new Message(getLowNibble(num), getFlagBits(num));
		messages[extraLength] = msg;
		// Every player in nodes[0..nodeCount) receives the same Message instance.
		for (int i = 0; i < nodeCount; i++) {
			nodes[i].addCard(msg);
		}
		extraLength++;
	}

}
