/**
 * Scores and analyses card hands for a table of players, keeping all state in shared static
 * fields. evaluateHand merges one player's hole cards with the first extraLength shared cards in
 * dataA, counts ranks and suits, picks the best five cards and stores one int in player.handValue.
 * analyzeHand first calls resetCounters, then turns three to five cards into per-suit rank bit
 * masks and fills candidateTable rows with up to two cards that would improve the hand, flagging
 * each filled row in resultFlags. The small accessors report seat, pot and stake values from the
 * same fields, and every call overwrites the shared scratch arrays.
 */
public final class GameScreen extends ScreenBase {

    public static int selectSize = -1;

    private static byte[] saveBuffer;

    private static int menuOffset;

    private static int[] clipHs;

    private static int[] counts2;

    private static String[] gridLabels;

    private static int[][] costTable;

    private static short[] cardScratch;

    /**
     * Seats at the table; countActive and getTotalScore read only the first nodeCount entries.
     */
    public static Player[] nodes;

    public static int nodeCount;

    private static String[] blockedNames;

    public static int budget;

    /**
     * Added to the sum of every seat's bet in getTotalScore.
     */
    private static int baseScore;

    private static int[] alTable;

    /**
     * For each candidate row, how many of its two slots hold a real card; -1 after resetCounters
     * means the last analyzeHand call did not build that row.
     */
    private static int[] rowCounts;

    /**
     * Eleven rows of two cards built by analyzeHand; row n is only meaningful when bit n of
     * resultFlags is set, and unused slots carry rank 13, which lies outside the ranks 0..12.
     */
    public static Message[][] candidateTable;

    /**
     * Number of analysed cards in each of the four suits.
     */
    public static int[] suitTotals;

    /**
     * Bit n, for n from 4 to 10, marks candidate row n as built; analyzeHand always sets bit 4.
     */
    public static int resultFlags;

    /**
     * Suit picked by the latest suit-based check in analyzeHand; each later check that qualifies
     * overwrites it.
     */
    private static int bestSuit;

    /**
     * Highest rank among the analysed cards, -1 when none were analysed.
     */
    public static int cursorIndex;

    /**
     * Lowest rank among the analysed cards, -1 when none were analysed.
     */
    public static int bestRecord;

    /**
     * Set when a present rank lies at most three ranks below the top of its scan window; see the
     * scan in analyzeHand.
     */
    public static boolean hasGap;

    public static int counter;

    private static byte[] dataBytesA;

    private static byte[] animData;

    private static byte[] dataBytesC;

    public static int hoverIndex2;

    public static int cursorRow;

    private static int stake;

    private static Player dealer;

    /**
     * Shared cards; evaluateHand copies the first extraLength bytes after the hole cards.
     */
    private static byte[] dataA;

    /**
     * Number of shared cards in play; it sizes the merge in evaluateHand and selects the result of
     * getMaxCards.
     */
    public static int extraLength;

    /**
     * Scratch buffer holding one player's cards plus the shared cards, padded with -1 bytes and
     * sorted by rank in evaluateHand.
     */
    private static byte[] configBytes;

    /**
     * Cards chosen for the best hand, written from index 0 up to bestCount.
     */
    private static byte[] bestCards;

    private static int bestCount;

    /**
     * In evaluateHand, how many cards hold each rank 0..12.
     */
    private static byte[] audioData;

    /**
     * In evaluateHand, how many cards fall in each suit 0..3.
     */
    private static byte[] dataC;

    /**
     * Ranks seen exactly twice, stored in ascending order, so the last filled entry is the highest
     * pair.
     */
    private static byte[] pairRanks;

    /**
     * Ranks seen exactly three times, stored in ascending order.
     */
    private static byte[] tripleRanks;

    private static String messageText;

    /**
     * Requires configBytes to fit the hole cards plus extraLength bytes, and requires audioData,
     * dataC, pairRanks, tripleRanks and bestCards to be allocated. The result is a category base
     * plus rank bits. Example: one pair of rank 3 with kickers 10, 8 and 5 gives 100000000 + 65536
     * + 1024 + 256 + 32 = 100066848.
     */
    private static void evaluateHand(Player player) {
        byte[] cards;
        // cardCount covers only the real cards; configBytes may be longer, and its extra slots
        // stay -1.
        int cardCount = (cards = player.holeCards).length + extraLength;
        // Clearing to -1 first keeps cards from an earlier call out of the unused tail.
        for (int i = 0; i < configBytes.length; i++) {
            configBytes[i] = (byte) -1;
        }
        System.arraycopy(cards, 0, configBytes, 0, cards.length);
        System.arraycopy(dataA, 0, configBytes, cards.length, extraLength);
        bestCount = 0;
        byte[] sorted = configBytes;
        // sort cards by rank, highest first
        for (int numberInfo3 = 0; numberInfo3 < sorted.length; numberInfo3++) {
            // Bubble sort over the whole buffer, padding included; later steps depend on the
            // descending order, since the flush pick takes the first five suited cards and the
            // straight picks accept only strictly falling ranks.
            for (int m = 0; m <= sorted.length - 2 - numberInfo3; m++) {
                if (getLowNibble(sorted[m]) < getLowNibble(sorted[m + 1])) {
                    byte t = sorted[m];
                    sorted[m] = sorted[m + 1];
                    sorted[m + 1] = t;
                }
            }
        }
        boolean isFlush = false;
        int flushSuit = -1;
        boolean isStraight = false;
        int fourC = 0;
        int quadNumberInfo = 0;
        int threeC = 0;
        int twoC = 0;
        fillByteBlock(audioData);
        fillByteBlock(dataC);
        // Counts only the first cardCount entries.
        for (int c = 0; c < cardCount; c++) {
            int number = getLowNibble(configBytes[c]);
            int color = getFlagBits(configBytes[c]);
            audioData[number]++;
            dataC[color]++;
        }
        // The first suit with five or more cards becomes the flush suit.
        for (int a = 0; a < 4; a++) {
            if (dataC[a] >= 5) {
                flushSuit = a;
                isFlush = true;
                break;
            }
        }
        // straightHigh ends as the top rank of the highest run of five or more consecutive ranks,
        // or -1 when there is none.
        int straightHigh = -1;
        int straightC;
        // an ace also counts as the lowest card of a straight
        int straightC2 = straightC = audioData[12] > 0 ? 1 : 0;
        boolean gapSeen = false;
        // One pass from the lowest rank upward records pair, triple and quad ranks in ascending
        // order and extends the run counter, which any absent rank resets. Example: ace, 0, 1, 2
        // and 3 present gives straightC 1 before the loop and 5 at rank 3, so straightHigh is 3.
        for (int number2 = 0; number2 < 13; number2++) {
            switch (audioData[number2]) {
                case 2:
                    pairRanks[twoC++] = (byte) number2;
                    break;
                case 3:
                    tripleRanks[threeC++] = (byte) number2;
                    break;
                case 4:
                    fourC = 1;
                    quadNumberInfo = number2;
                    break;
                default:
                    break;
            }
            if (audioData[number2] > 0) {
                straightC++;
                straightC2++;
                if (straightC >= 5) {
                    straightHigh = number2;
                    isStraight = true;
                }
            } else {
                straightC = 0;
                if (gapSeen) {
                    straightC2 = 0;
                    gapSeen = false;
                } else {
                    gapSeen = true;
                }
            }
        }
        // The two flags can come from different cards, so this counts flush-suit cards inside the
        // straight's window, where the ace counts in the window ending at rank 3; with fewer than
        // five the straight flag is dropped and the hand falls through to the later branches.
        if (isFlush && isStraight) {
            int inSuit = 0;
            for (int m2 = 0; m2 < cardCount; m2++) {
                if ((getLowNibble(configBytes[m2]) > straightHigh - 5 && getLowNibble(configBytes[m2]) <= straightHigh || getLowNibble(configBytes[m2]) == 12 && straightHigh == 3) && flushSuit == getFlagBits(configBytes[m2])) {
                    inSuit++;
                }
            }
            if (inSuit < 5) {
                isStraight = false;
            }
        }
        int handType;
        // Top category: suited cards of rank 8..12 are picked, and the strictly falling rank test
        // skips any repeated rank.
        if (isStraight && isFlush && straightHigh == 12) {
            for (int m3 = 0; m3 < cardCount; m3++) {
                if (getLowNibble(configBytes[m3]) > 7 && getFlagBits(configBytes[m3]) == flushSuit && (bestCount == 0 || getLowNibble(configBytes[m3]) < getLowNibble(bestCards[bestCount - 1]))) {
                    bestCards[bestCount++] = configBytes[m3];
                }
            }
            handType = 900000000;
        } else if (isStraight && isFlush) {
            // One suited card per rank inside the window; for a run ending at rank 3 the ace fails
            // this test, so only four are picked and the kicker loop adds the highest remaining
            // card.
            for (int m4 = 0; m4 < cardCount; m4++) {
                if (getLowNibble(configBytes[m4]) > straightHigh - 5 && getLowNibble(configBytes[m4]) <= straightHigh && getFlagBits(configBytes[m4]) == flushSuit && (bestCount == 0 || getLowNibble(configBytes[m4]) < getLowNibble(bestCards[bestCount - 1]))) {
                    bestCards[bestCount++] = configBytes[m4];
                }
            }
            // The base plus the high rank shifted above bit 13, so straight flushes differ only by
            // their top card.
            handType = 800000000 + (1 << getLowNibble(straightHigh) << 13);
        } else if (fourC != 0) {
            // All four cards of the quad rank are picked; the fifth card comes from the kicker
            // loop.
            for (int m5 = 0; m5 < cardCount; m5++) {
                if (getLowNibble(configBytes[m5]) == quadNumberInfo) {
                    bestCards[bestCount++] = configBytes[m5];
                }
            }
            handType = 700000000 + (1 << getLowNibble(quadNumberInfo) << 13);
        } else if (threeC == 1 && twoC > 0 || threeC == 2) {
            byte triNumberInfo;
            byte pairNumberInfo;
            // tripleRanks is ascending, so index 1 is the higher triple and index 0 the lower.
            if (threeC == 2) {
                triNumberInfo = tripleRanks[1];
                pairNumberInfo = tripleRanks[0];
            } else {
                triNumberInfo = tripleRanks[0];
                pairNumberInfo = pairRanks[twoC - 1];
            }
            // At most two cards of the pair rank are taken, which matters when that rank came from
            // a triple.
            int twoCopyCount = 0;
            for (int m6 = 0; m6 < cardCount; m6++) {
                if (getLowNibble(configBytes[m6]) == triNumberInfo) {
                    bestCards[bestCount++] = configBytes[m6];
                } else if (getLowNibble(configBytes[m6]) == pairNumberInfo && twoCopyCount < 2) {
                    bestCards[bestCount++] = configBytes[m6];
                    twoCopyCount++;
                }
            }
            // The triple rank is shifted by 14 and the pair rank by 13. Example: triple rank 5
            // with pair rank 9 adds 524288 + 4194304 = 4718592 to the base.
            handType = 600000000 + (1 << getLowNibble(triNumberInfo) << 14) + (1 << getLowNibble(pairNumberInfo) << 13);
        } else if (isFlush) {
            // Because the buffer is sorted, the first five suited cards are the five highest; each
            // adds ScoreUtil.rankWeight for its rank, with the second argument falling from 5 for
            // the top card to 1 for the fifth.
            int flushScore = 0;
            for (int m7 = 0; m7 < cardCount; m7++) {
                if (getFlagBits(configBytes[m7]) == flushSuit && bestCount < 5) {
                    flushScore += ScoreUtil.rankWeight(getLowNibble(configBytes[m7]), 5 - bestCount);
                    bestCards[bestCount++] = configBytes[m7];
                }
            }
            handType = flushScore + 500000000;
        } else if (isStraight) {
            for (int m8 = 0; m8 < cardCount; m8++) {
                if (getLowNibble(configBytes[m8]) > straightHigh - 5 && getLowNibble(configBytes[m8]) <= straightHigh && (bestCount == 0 || getLowNibble(configBytes[m8]) < getLowNibble(bestCards[bestCount - 1]))) {
                    bestCards[bestCount++] = configBytes[m8];
                }
            }
            handType = 400000000 + (1 << getLowNibble(straightHigh) << 13);
        } else if (threeC == 1) {
            for (int m9 = 0; m9 < cardCount; m9++) {
                if (getLowNibble(configBytes[m9]) == tripleRanks[0]) {
                    bestCards[bestCount++] = configBytes[m9];
                }
            }
            handType = 300000000 + (1 << getLowNibble(tripleRanks[0]) << 13);
        } else if (twoC >= 2) {
            byte pairRank1 = pairRanks[twoC - 1];
            byte pairRank2 = pairRanks[twoC - 2];
            for (int m10 = 0; m10 < cardCount; m10++) {
                if (getLowNibble(configBytes[m10]) == pairRank2 || getLowNibble(configBytes[m10]) == pairRank1) {
                    bestCards[bestCount++] = configBytes[m10];
                }
            }
            // Example: pairs of rank 10 and 4 add 16777216 + 131072 = 16908288 to the base.
            handType = 200000000 + (1 << getLowNibble(pairRank1) << 14) + (1 << getLowNibble(pairRank2) << 13);
        } else if (twoC == 1) {
            for (int m11 = 0; m11 < cardCount; m11++) {
                if (getLowNibble(configBytes[m11]) == pairRanks[0]) {
                    bestCards[bestCount++] = configBytes[m11];
                }
            }
            handType = 100000000 + (1 << getLowNibble(pairRanks[0]) << 13);
        } else {
            handType = 0;
        }
        // fill up to five cards with the highest remaining kickers
        int handType2 = 0;
        // Each pass finds the highest-ranked card not yet picked, comparing whole card bytes, and
        // adds 1 << rank; the loop stops at five cards or once every real card is used, so a
        // two-card hand has at most two kicker bits.
        while (bestCount < cardCount && bestCount < 5) {
            int handType3 = -1;
            for (int m12 = 0; m12 < cardCount; m12++) {
                boolean exists = false;
                for (int m13 = 0; m13 < bestCount; m13++) {
                    if ((bestCards[m13] & 255) == (configBytes[m12] & 255)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists && (handType3 == -1 || getLowNibble(configBytes[m12]) > getLowNibble(configBytes[handType3]))) {
                    handType3 = m12;
                }
            }
            bestCards[bestCount++] = configBytes[handType3];
            handType2 += 1 << getLowNibble(configBytes[handType3]);
        }
        // Category base plus kicker bits; branches that already picked five cards leave the kicker
        // sum at 0.
        player.handValue = handType + handType2;
    }

    /**
     * Linear search over the first length entries, comparing both sides as unsigned bytes; a
     * length of 0 returns false.
     */
    private static boolean containsRank(int rank, byte[] dominationList, int length) {
        int currentRank = rank & 255;
        for (int i = 0; i < length; i++) {
            if (currentRank == (dominationList[i] & 255)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the shared-card count to a card count: no shared cards gives 2, three to five give the
     * same number, and any other count, such as 1 or 2, gives -1.
     */
    public static final int getMaxCards() {
        switch(extraLength) {
            case 0:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Allocates the result tables on first use and then resets them; every candidate slot gets a
     * fresh Message, so no rank or suit carries over from the previous analysis. Afterwards every
     * row count is -1, no flags are set, and cursorIndex, bestRecord and bestSuit read -1.
     */
    private static void resetCounters() {
        int i;
        int i2;
        if (rowCounts == null) {
            rowCounts = new int[11];
        }
        for (i2 = 0; i2 < 11; i2++) {
            rowCounts[i2] = -1;
        }
        if (candidateTable == null) {
            candidateTable = new Message[11][2];
        }
        for (i2 = 0; i2 < 11; i2++) {
            for (int l = 0; l < 2; l++) {
                candidateTable[i2][l] = new Message();
            }
        }
        if (suitTotals == null) {
            suitTotals = new int[4];
        }
        for (i = 0; i < 4; i++) {
            suitTotals[i] = 0;
        }
        resultFlags = 0;
        bestSuit = -1;
        cursorIndex = -1;
        bestRecord = -1;
        hasGap = false;
    }

    /**
     * Only hands of three, four or five cards are analysed; any other info returns at once and
     * leaves the previous tables as they were. Rows are built in the order 10, 9, 8, 7, 6, 5 and
     * 4, and then each row's two slots are ordered.
     */
    private static void analyzeHand(Message[] player_hand, int info) {
        if (info != 3 && info != 4 && info != 5) {
            return;
        }
        resetCounters();
        // one rank bit mask per suit; bit 0 is the low ace, bits 1..13 are ranks 0..12
        int[] list = new int[4];
        // handSize equals info; only that many leading entries of player_hand are read.
        int handSize = 3 + (info - 3);
        for (int i = 0; i < handSize; i++) {
            // Since + binds tighter than <<, rank r sets bit r + 1, which leaves bit 0 free for
            // the ace's low position.
            list[player_hand[i].getSuit()] |= 1 << player_hand[i].getRank() + 1;
        }
        int allRanks = list[1] | list[2] | list[0] | list[3];
        // Scanning from the top, the first hit fixes cursorIndex at the highest rank and the last
        // hit leaves bestRecord at the lowest. Example: ranks 2, 7 and 12 give cursorIndex 12 and
        // bestRecord 2.
        for (int j = 13; j > 0; j--) {
            if ((allRanks & 1 << j) != 0) {
                if (cursorIndex == -1) {
                    cursorIndex = j - 1;
                }
                bestRecord = j - 1;
            }
        }
        // trap marks the top of the current window; a present rank more than three below it starts
        // a new window. Bit 0 is still clear here, so the ace only counts high. Example: bits 13
        // and 11 differ by 2, giving runLen 2 and hasGap true.
        int runLen = 0;
        int trap = -1;
        boolean firstGap = false;
        for (int j = 13; j > -1; j--) {
            if ((allRanks & 1 << j) != 0) {
                if (trap == -1) {
                    trap = j;
                }
                if (trap - j < 4) {
                    if (++runLen >= 2) {
                        firstGap = true;
                    }
                } else {
                    trap = j;
                    runLen = 1;
                }
            }
        }
        hasGap = firstGap;
        // Counts bits 1..13 of each suit mask.
        for (int suit = 0; suit < 4; suit++) {
            int inList = 0;
            for (int k = 13; k > 0; k--) {
                if ((list[suit] & 1 << k) != 0) {
                    inList++;
                }
            }
            suitTotals[suit] = inList;
        }
        // royal flush draw
        for (int suit = 0; suit < 4; suit++) {
            // Bit 13 (0x2000) is rank 12; copying it to bit 0 lets the ace also count low in later
            // scans.
            if ((list[suit] & 0x2000) != 0) {
                list[suit] |= 1;
            }
            int inList = 0;
            int second = -1;
            boolean fourth = false;
            // Bits 9..13 are the five highest ranks, and the window test cannot fail within them,
            // so three or more of them in one suit set flag 0x400; the last such suit is kept in
            // bestSuit.
            for (int mi = 9; mi < 14; mi++) {
                if ((list[suit] & 1 << mi) != 0) {
                    if (second == -1) {
                        second = mi;
                    }
                    if (mi - second < 5) {
                        if (++inList >= 3) {
                            fourth = true;
                        }
                    } else {
                        second = mi;
                        inList = 1;
                    }
                }
            }
            if (fourth) {
                resultFlags |= 0x400;
                bestSuit = suit;
            }
        }
        // Each top rank the suit lacks becomes a candidate with rank bit - 1; with at least three
        // present, at most two are missing, so they fit the two slots.
        if ((resultFlags & 0x400) != 0) {
            int j = 0;
            for (int mi = 9; mi < 14; mi++) {
                if ((list[bestSuit] & 1 << mi) == 0) {
                    candidateTable[10][j].setRank((byte) (mi - 1));
                    candidateTable[10][j].setSuit((byte) bestSuit);
                    j++;
                }
            }
            // Unused slots get rank 13 and suit 4, both outside the real ranges.
            rowCounts[10] = j;
            for (; j < 2; j++) {
                candidateTable[10][j].setRank((byte) 13);
                candidateTable[10][j].setSuit((byte) 4);
            }
        }
        // straight flush draw
        for (int suit = 0; suit < 4; suit++) {
            if ((list[suit] & 0x2000) != 0) {
                list[suit] |= 1;
            }
            int inList = 0;
            int third = -1;
            boolean fifth = false;
            // The same window count over bits 0..12 finds runs that include a low ace; three cards
            // of one suit inside a five-rank window set flag 0x200.
            for (int j = 0; j < 13; j++) {
                if ((list[suit] & 1 << j) != 0) {
                    if (third == -1) {
                        third = j;
                    }
                    if (j - third < 5) {
                        if (++inList >= 3) {
                            fifth = true;
                        }
                    } else {
                        third = j;
                        inList = 1;
                    }
                }
            }
            if (fifth) {
                resultFlags |= 0x200;
                bestSuit = suit;
            }
        }
        if ((resultFlags & 0x200) != 0) {
            // Tries every five-bit window from bits 0..4 up to 8..12 and rewrites row 9 for each
            // window missing at most two ranks, so the highest such window wins; bit 0 maps back
            // to rank 12. Example: suited bits 5, 6 and 7 qualify at starts 3, 4 and 5, and start
            // 5 leaves ranks 7 and 8.
            for (int start = 0; start < 9; start++) {
                int sixth = 31 << start;
                int missing = ~(list[bestSuit] & sixth) & sixth;
                int misses = 0;
                for (int m = start; m < start + 5; m++) {
                    if ((missing & 1 << m) != 0) {
                        misses++;
                    }
                }
                if (misses <= 2) {
                    int row = 0;
                    for (int m = start; m < start + 5; m++) {
                        if ((missing & 1 << m) != 0) {
                            candidateTable[9][row].setRank((byte) (m == 0 ? 12 : m - 1));
                            candidateTable[9][row].setSuit((byte) bestSuit);
                            row++;
                        }
                    }
                    rowCounts[9] = row;
                    for (; row < 2; row++) {
                        candidateTable[9][row].setRank((byte) 13);
                        candidateTable[9][row].setSuit((byte) 4);
                    }
                }
            }
        }
        // numberInfo ends as the highest rank held in two or more suits; any such rank sets both
        // 0x100 and 0x80.
        int numberInfo = -1;
        for (int rank = 1; rank < 14; rank++) {
            int suitCount = 0;
            for (int suit = 0; suit < 4; suit++) {
                if ((list[suit] & 1 << rank) != 0) {
                    suitCount++;
                }
            }
            if (suitCount >= 2) {
                numberInfo = rank - 1;
            }
        }
        if (numberInfo != -1) {
            resultFlags |= 0x100;
            resultFlags |= 0x80;
        }
        if ((resultFlags & 0x100) != 0) {
            // For every rank held in at least two suits, the suits lacking it go into row 8; later
            // ranks overwrite earlier ones, so the highest repeated rank decides. Example: a rank
            // in suits 0 and 2 gives candidates in suits 1 and 3, a triple gives one, and four of
            // a kind gives none.
            for (int rank = 1; rank < 14; rank++) {
                int miss = 0;
                int foo = 0;
                for (int suit = 0; suit < 4; suit++) {
                    if ((list[suit] & 1 << rank) == 0) {
                        foo |= 1 << suit;
                        miss++;
                    }
                }
                if (miss <= 2) {
                    int row = 0;
                    for (int suit = 0; suit < 4; suit++) {
                        if ((foo & 1 << suit) != 0) {
                            candidateTable[8][row].setRank((byte) (rank - 1));
                            candidateTable[8][row].setSuit((byte) suit);
                            row++;
                        }
                    }
                    rowCounts[8] = row;
                    for (; row < 2; row++) {
                        candidateTable[8][row].setRank((byte) 13);
                        candidateTable[8][row].setSuit((byte) 4);
                    }
                }
            }
        }
        // Scans ranks downward and gives every slot suit 4. tmp holds the highest rank found in
        // two or more suits, and that rank is skipped on later passes. Example: a pair at bit 8
        // and a single at bit 3 give slot ranks 7 and 2.
        if ((resultFlags & 0x80) != 0) {
            int row = 0;
            int tmp = -1;
            for (int k = 13; k > 0; k--) {
                if (tmp != k) {
                    int flsh = 0;
                    for (int suit = 0; suit < 4; suit++) {
                        if ((list[suit] & 1 << k) != 0) {
                            flsh++;
                        }
                    }
                    // The first repeated rank found becomes tmp before the branches below test it.
                    if (tmp == -1 && flsh >= 2) {
                        tmp = k;
                    }
                    if (flsh == 0) {
                        // An absent rank below the repeat fills both slots only while nothing has
                        // been added yet.
                        if (tmp != -1 && row == 0) {
                            for (; row < 2; row++) {
                                candidateTable[7][row].setRank((byte) (k - 1));
                                candidateTable[7][row].setSuit((byte) 4);
                            }
                            break;
                        }
                    } else {
                        // A rank held once ends the scan: before any repeat it fills both slots
                        // with that rank, and after one it adds a single slot.
                        if (flsh == 1) {
                            if (tmp == -1) {
                                for (; row < 2; row++) {
                                    candidateTable[7][row].setRank((byte) (k - 1));
                                    candidateTable[7][row].setSuit((byte) 4);
                                }
                                break;
                            }
                            candidateTable[7][row].setRank((byte) (k - 1));
                            candidateTable[7][row].setSuit((byte) 4);
                            row++;
                            break;
                        }
                        // A pair adds its rank; a second, lower pair ends the scan.
                        if (flsh == 2) {
                            if (tmp == -1) {
                                candidateTable[7][row].setRank((byte) (k - 1));
                                candidateTable[7][row].setSuit((byte) 4);
                                row++;
                            } else {
                                if (tmp != k) {
                                    break;
                                }
                                candidateTable[7][row].setRank((byte) (k - 1));
                                candidateTable[7][row].setSuit((byte) 4);
                                row++;
                            }
                        } else if (flsh >= 3) {
                            // A rank held in three suits restarts the scan from the top, unless it
                            // is not tmp, which ends the scan.
                            if (tmp != k) {
                                break;
                            }
                            // restart the scan from the top
                            k = 14;
                        }
                    }
                    if (row == 2) {
                        break;
                    }
                }
            }
            rowCounts[7] = row;
            for (; row < 2; row++) {
                candidateTable[7][row].setRank((byte) 13);
                candidateTable[7][row].setSuit((byte) 4);
            }
        }
        // flush draw
        int numberInfo4 = 0;
        // The first suit with three or more cards wins, replacing bestSuit, and numberInfo4 keeps
        // its card count.
        for (int suit = 0; suit < 4; suit++) {
            int numberInfo5 = 0;
            for (int rank = 1; rank < 14; rank++) {
                if ((list[suit] & 1 << rank) != 0) {
                    numberInfo5++;
                }
            }
            if (numberInfo5 >= 3) {
                resultFlags |= 0x40;
                bestSuit = suit;
                numberInfo4 = numberInfo5;
                break;
            }
        }
        if ((resultFlags & 0x40) != 0) {
            int mi = 0;
            int row = 0;
            // Walks down from the ace while the suit holds each rank; the first missing rank
            // becomes the only candidate, and if the suit holds the top five ranks nothing is
            // added.
            for (int rank = 13; rank > 0; rank--) {
                if ((list[bestSuit] & 1 << rank) == 0) {
                    candidateTable[6][0].setRank((byte) (rank - 1));
                    candidateTable[6][0].setSuit((byte) bestSuit);
                    row++;
                    break;
                }
                if (++mi == 5) {
                    break;
                }
            }
            // With exactly three suited cards the second slot is counted too: it keeps rank 13 but
            // carries the flush suit instead of 4. Four or more suited cards give only the one
            // candidate.
            rowCounts[6] = numberInfo4 == 3 ? row + 1 : row;
            for (; row < 2; row++) {
                candidateTable[6][row].setRank((byte) 13);
                candidateTable[6][row].setSuit(numberInfo4 == 3 ? (byte) bestSuit : (byte) 4);
            }
        }
        // Copies the ace to bit 0 for every suit before the combined straight scan.
        for (int suit = 0; suit < 4; suit++) {
            if ((list[suit] & 0x2000) != 0) {
                list[suit] |= 1;
            }
        }
        // straight draw over all suits
        int foo = 0;
        int tmp = -1;
        boolean tmp2 = false;
        // The same window count as the suited check, over the union of all suits and bits 0..13.
        for (int m = 0; m < 14; m++) {
            boolean present = false;
            for (int suit = 0; suit < 4; suit++) {
                if ((list[suit] & 1 << m) != 0) {
                    present = true;
                }
            }
            if (present) {
                if (tmp == -1) {
                    tmp = m;
                }
                if (m - tmp < 5) {
                    if (++foo >= 3) {
                        tmp2 = true;
                    }
                } else {
                    tmp = m;
                    foo = 1;
                }
            }
        }
        if (tmp2) {
            resultFlags |= 0x20;
        }
        if ((resultFlags & 0x20) != 0) {
            int combined = list[0] | list[1] | list[2] | list[3];
            int j = 0;
            // Windows run from bits 9..13 down to 0..4, and the first one missing at most two
            // ranks is used, so the highest such window wins; if none qualifies, rowCounts[5]
            // stays 0.
            int mi = 9;
            while (mi > -1) {
                int ter = 31 << mi;
                int m2 = ~(combined & ter) & ter;
                int misses = 0;
                for (int t = mi; t < mi + 5; t++) {
                    if ((m2 & 1 << t) != 0) {
                        misses++;
                    }
                }
                if (misses > 2) {
                    mi--;
                    continue;
                }
                for (int t = mi; t < mi + 5; t++) {
                    if ((m2 & 1 << t) != 0) {
                        candidateTable[5][j].setRank((byte) (t == 0 ? 12 : t - 1));
                        candidateTable[5][j].setSuit((byte) 4);
                        j++;
                    }
                }
                break;
            }
            rowCounts[5] = j;
            for (; j < 2; j++) {
                candidateTable[5][j].setRank((byte) 13);
                candidateTable[5][j].setSuit((byte) 4);
            }
        }
        // Row 4 is always built.
        resultFlags |= (1 << 4);
        if ((resultFlags & (1 << 4)) != 0) {
            int mi = 0;
            int rank = 13;
            // Finds the highest rank held by one to three suits, skipping ranks held by none or by
            // all four. Held once it adds two candidates, held twice one, and held three times
            // none, all with suit 4; only that one rank is used.
            while (rank > 0) {
                int row = 0;
                int missingSuits = 0;
                for (int suit = 0; suit < 4; suit++) {
                    if ((list[suit] & 1 << rank) == 0) {
                        missingSuits |= 1 << suit;
                        row++;
                    }
                }
                if (row == 0 || row == 4) {
                    rank--;
                    continue;
                }
                if (row != 1) {
                    for (int suit = 0; suit < 4 && mi < row - 1; suit++) {
                        if ((missingSuits & 1 << suit) != 0) {
                            candidateTable[4][mi].setRank((byte) (rank - 1));
                            candidateTable[4][mi].setSuit((byte) 4);
                            mi++;
                        }
                    }
                }
                break;
            }
            rowCounts[4] = mi;
            for (; mi < 2; mi++) {
                candidateTable[4][mi].setRank((byte) 13);
                candidateTable[4][mi].setSuit((byte) 4);
            }
        }
        // order each pair of candidates, higher rank (then suit) first
        for (int i2 = 0; i2 < 11; i2++) {
            // The row index runs from 10 down to 0, and bit i6 of resultFlags gates each row; only
            // bits 4..10 can be set here. Rank 13 and suit 4 compare as -1, so placeholder slots
            // end up second, and equal rank and suit leave the order unchanged.
            int i6 = 10 - i2;
            if ((resultFlags & 1 << i6) != 0) {
                Message one = candidateTable[i6][0];
                Message two = candidateTable[i6][1];
                byte c12 = one.getRank() == 13 ? (byte) -1 : one.getRank();
                byte c22 = two.getRank() == 13 ? (byte) -1 : two.getRank();
                if (c12 != c22) {
                    Message high = c12 > c22 ? one : two;
                    Message low = c12 > c22 ? two : one;
                    candidateTable[i6][0] = high;
                    candidateTable[i6][1] = low;
                } else {
                    byte c4 = one.getSuit() == 4 ? (byte) -1 : one.getSuit();
                    byte c42 = two.getSuit() == 4 ? (byte) -1 : two.getSuit();
                    if (c4 != c42) {
                        Message high = c4 > c42 ? one : two;
                        Message low = c4 > c42 ? two : one;
                        candidateTable[i6][0] = high;
                        candidateTable[i6][1] = low;
                    }
                }
            }
        }
    }

    public static final int getPairCount() {
        return alTable[2];
    }

    /**
     * Counts seats among the first nodeCount entries of nodes whose folded flag is false.
     */
    public static final int countActive() {
        int count = 0;
        for (int i = 0; i < nodeCount; i++) {
            if (!nodes[i].folded) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums bet over the first nodeCount seats, folded ones included, and adds baseScore.
     */
    public static final int getTotalScore() {
        int result = 0;
        for (int i = 0; i < nodeCount; i++) {
            result += nodes[i].bet;
        }
        return baseScore + result;
    }

    /**
     * Reads cursorRow; the counter field is not involved.
     */
    public static final int getCounter() {
        return cursorRow;
    }

    public static final int getSeatCount() {
        return hoverIndex2;
    }

    public static final int getStake() {
        return stake;
    }

    public static final void setStake(int i) {
        stake = i;
    }

    public static final int getRoundIndex() {
        return budget;
    }

    public static final int getPlayerCount() {
        return nodeCount;
    }

}
