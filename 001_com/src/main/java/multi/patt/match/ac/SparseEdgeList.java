/*
 * Implements EdgeList as a singly linked list searched linearly from the head.
 */
package multi.patt.match.ac;

class SparseEdgeList implements EdgeList
{
	private	Cons	head;

	public	SparseEdgeList()
	{
		head= null;
	}

	public	State	get(byte b)
	{
		for	(Cons c= head; c!=null; c= c.next)
		{
			if	(c.b==b)
				return c.s;
		}
		return null;
	}

	public	void	put(byte b, State s)
	{
		// New entries go at the head without checking for the byte, so a repeated put shadows
		// older ones in get, but keys lists both.
		head= new Cons(b, s, head);
	}

	public	byte[]	keys()
	{
		int	length= 0;
		for	(Cons c= head; c!=null; c= c.next)
			length++;
		byte[]	result= new byte[length];
		int	j= 0;
		for	(Cons c= head; c!=null; c= c.next)
		{
			result[j]= c.b;
			j++;
		}
		return result;
	}

	private	static	class	Cons
	{
		byte	b;
		State	s;
		Cons	next;

		public	Cons(byte b, State s, Cons next)
		{
			this.b= b;
			this.s= s;
			this.next= next;
		}
	}
}
