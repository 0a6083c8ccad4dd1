import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Hand categories and tie-breaks of the evaluator Player bots use (GameScreen.classifyHand,
 * compare, compareSameTypeHands) and the flush score weights (Card.rankWeight). Cards are written
 * rank then suit, e.g. "Ts" = ten of suit 3.
 */
public class HandRankTest {

	private static int[] ranks;

	private static int classify(String cards) {
		int[] bits = new int[4];
		for (int i = 0; i < cards.length(); i += 3) {
			bits["cdhs".indexOf(cards.charAt(i + 1))] |= 1 << "23456789TJQKA".indexOf(cards.charAt(i));
		}
		ranks = new int[5];
		return GameScreen.classifyHand(bits, ranks, new int[5]);
	}

	/** Positive when hand a beats hand b, as Player.estimateWinChance decides it. */
	private static int duel(String a, String b) {
		int ca = classify(a);
		int[] ra = ranks;
		int cb = classify(b);
		int cmp = GameScreen.compare(ca, cb);
		return cmp != 0 ? cmp : GameScreen.compareSameTypeHands(ra, ranks, ca);
	}

	@Test
	public void categories() {
		assertEquals(10, classify("As Ks Qs Js Ts 2c 3d"));
		assertEquals(9, classify("9h 8h 7h 6h 5h Ah 2c"));
		assertEquals(9, classify("Ah 2h 3h 4h 5h 9h Kc"));
		assertEquals(8, classify("7c 7d 7h 7s Kd"));
		assertEquals(7, classify("7c 7d 7h Ks Kd"));
		assertEquals(6, classify("2h 5h 9h Jh Kh 3c 4d"));
		assertEquals(5, classify("5c 6d 7h 8s 9d Kc"));
		assertEquals(5, classify("Ac 2d 3h 4s 5d"));
		assertEquals(3, ranks[0]);
		assertEquals(4, classify("7c 7d 7h Ks 2d"));
		assertEquals(3, classify("7c 7d Kh Ks 2d"));
		assertEquals(2, classify("7c 7d Kh Qs 2d"));
		assertEquals(1, classify("7c 9d Kh Qs 2d"));
		// flush over straight; two sets of trips make a full house with the lower set as the pair
		assertEquals(6, classify("5h 6h 7d 8h 9s Kh 2h"));
		assertEquals(7, classify("7c 7d 7h 9s 9d 9c 2h"));
		assertEquals(5, ranks[3]);
	}

	@Test
	public void tieBreaks() {
		assertTrue(duel("2c 2d 3h 4s 5d", "Ac 2d 3h 4s 5d 9c") < 0);
		assertTrue(duel("6c 2d 3h 4s 5d", "Ac 2d 3h 4s 5d") > 0);
		assertTrue(duel("9c 9d Kh 7s 2d", "9h 9s Qh Js Td") > 0);
		assertEquals(0, duel("9c 9d Kh 7s 2d", "9h 9s Kc 7d 2h"));
		assertTrue(duel("Jc Jd 4h 4s 2d", "Jh Js 3h 3s Ad") > 0);
		assertTrue(duel("Jc Jd 4h 4s 2d", "Jh Js 4c 4d 5c") < 0);
		assertTrue(duel("Ah Kh 9h 7h 2h", "Ac Qc Jc Tc 8c") > 0);
		assertTrue(duel("7c 7d 7h 7s 3d", "2c 2d 2h 2s Ad") > 0);
		assertTrue(duel("2c 2d 2h 2s Ad", "2c 2d 2h 2s Kd") > 0);
	}

	@Test
	public void flushScoreOrdersRankByRank() {
		int[][] flushes = {{12, 11, 7, 5, 0}, {12, 10, 9, 8, 6}, {11, 10, 9, 8, 6}};
		int[] score = new int[3];
		for (int f = 0; f < 3; f++) {
			for (int i = 0; i < 5; i++) {
				score[f] += Card.rankWeight(flushes[f][i], 5 - i);
			}
		}
		assertTrue(score[0] > score[1] && score[1] > score[2]);
		assertTrue(score[0] < 100000000);
	}
}
