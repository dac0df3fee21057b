/*
 * Declares a byte-keyed map of State values: lookup, insertion and key listing.
 */
package multi.patt.match.ac;

interface EdgeList
{
	public State get(byte b);
	public void put(byte b, State s);
	public byte[] keys();
}
