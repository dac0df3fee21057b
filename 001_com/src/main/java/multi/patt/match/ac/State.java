package multi.patt.match.ac;

import java.util.HashSet;
import java.util.Set;

/**
 * A state of the automaton: its depth, its edges, the state its failure leads to and the outputs
 * of the patterns that end here (those of its failure states are added by prepare).
 */
class State
{
	int			depth;
	EdgeList	edgeList= new SparseEdgeList();
	State		fail;
	/**
	 * A set, so an output added twice to one pattern is kept once.
	 */
	Set			outputs= new HashSet();

	State(int depth)
	{
		this.depth= depth;
	}

	/**
	 * Follows the edge of b, making a new state when there is none.
	 */
	State	extend(byte b)
	{
		State	next= edgeList.get(b);
		if	(next==null)
		{
			// The root is depth 0, so a state's depth is the length of the pattern prefix leading
			// to it.
			next= new State(depth+1);
			edgeList.put(b, next);
		}
		return next;
	}

	public Set	getOutputs()
	{
		return outputs;
	}
}
