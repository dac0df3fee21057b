/*
 * Bundles the last matched State with the searched bytes and an index, and reads outputs straight
 * from that State.
 */
package multi.patt.match.ac;

import java.util.Set;

public class SearchResult
{
	State		lastMatchedState;
	byte[]		bytes;
	int			lastIndex;	//最后匹配的匹配字符串在a.b.c..d中下标

	SearchResult(State s, byte[] bs, int i)
	{
		lastMatchedState= s;
		bytes= bs;
		lastIndex= i;
	}

	public Set	getOutputs()
	{
		return lastMatchedState.getOutputs();
	}

	public	int	getLastIndex()
	{
		return lastIndex;
	}
}
