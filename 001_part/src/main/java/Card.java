/**
 * One playing card: rank 0..12 (13 = no card / any rank) and suit 0..3 (4 = no card / any suit).
 */
public final class Card {

	private byte rank;

	private byte suit;

	public Card() {
		this(13, 4);
	}

	public Card(int rank, int suit) {
		this.rank = (byte) rank;
		this.suit = (byte) suit;
	}

	public final byte getRank() {
		return this.rank;
	}

	public final byte getSuit() {
		return this.suit;
	}

	public final void setRank(byte rank) {
		this.rank = rank;
	}

	public final void setSuit(byte suit) {
		this.suit = suit;
	}

	/**
	 * Weight of a flush card: rank in the 4-bit field of its position (5 for the top card down to
	 * 1), so five weights add up below 100000000 and compare rank by rank from the top card.
	 */
	public static int rankWeight(int rank, int pos) {
		return rank << ((pos - 1) << 2);
	}
}
