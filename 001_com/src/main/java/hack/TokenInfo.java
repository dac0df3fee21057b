package hack;

/**
 * One topic score of a token, as read from the topic feature file: the topic's index and the
 * token's weight in it.
 */
public class TokenInfo {
	/**
	 * The topic index is kept as the text it was read as.
	 */
	public String id;
	public double p;
}
