package multi.patt.match.ac;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Aho-Corasick automaton over bytes: add every pattern with its output, call prepare once, then
 * search; each SearchResult holds the outputs of the patterns that end at one position.
 */
public class AhoCorasick
{
	State	root= new State(0);
	/**
	 * Once set, add is refused: failure links and merged outputs would not cover new states.
	 */
	boolean	prepared= false;

	public void	add(byte[] keyword, Object output)
	{
		if	(prepared)
			throw new IllegalStateException("can't add keywords after prepare() is called");
		State	s= root;
		for	(byte b: keyword)
			s= s.extend(b);
		s.outputs.add(output);
	}

	/**
	 * Sets the failure of each state, breadth first, and adds its failure's outputs to its own.
	 */
	public void	prepare()
	{
		Queue	q= new Queue();
		// States at depth one always fail back to the root.
		for	(byte b: root.edgeList.keys())
		{
			State	s= root.edgeList.get(b);
			s.fail= root;
			q.add(s);
		}
		while	(!q.isEmpty())
		{
			State	r= q.pop();
			for	(byte b: r.edgeList.keys())
			{
				State	s= r.edgeList.get(b);
				// Breadth first, so the shallower state r.fail and its edges are final before s's
				// failure is found.
				q.add(s);
				s.fail= next(r.fail, b);
				// s.fail is shallower and already holds its own failure's outputs, so one addAll
				// covers the whole chain.
				s.outputs.addAll(s.fail.outputs);
			}
		}
		prepared= true;
	}

	State	next(State s, byte b)
	{
		// The root has no failure; a byte with no edge from the root stays at the root.
		while	(s!=root&&s.edgeList.get(b)==null)
			s= s.fail;
		State	n= s.edgeList.get(b);
		return n==null ? root : n;
	}

	/**
	 * Finds the next match at or after result's last index, or null when there is none.
	 */
	SearchResult	continueSearch(State s, byte[] bytes, int from)
	{
		for	(int i= from; i<bytes.length; ++i)
		{
			s= next(s, bytes[i]);
			if	(!s.outputs.isEmpty())
				return new SearchResult(s, bytes, i+1);
		}
		return null;
	}

	public Iterator	search(final byte[] bytes)
	{
		if	(!prepared)
			throw new IllegalStateException("prepare() must be called before search()");
		return new Iterator()
		{
			// The first match is found when the iterator is made, not at the first hasNext.
			SearchResult	next= continueSearch(root, bytes, 0);

			public boolean	hasNext()
			{
				return next!=null;
			}

			public Object	next()
			{
				if	(next==null)
					throw new NoSuchElementException();
				SearchResult	r= next;
				next= continueSearch(r.lastMatchedState, bytes, r.lastIndex);
				return r;
			}

			public void	remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}
}
