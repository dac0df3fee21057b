/*
 * Holds State objects in first-in first-out order for callers, backed by raw ArrayLists.
 */
package multi.patt.match.ac;

import java.util.ArrayList;

/* 用两个列表实现的队列：add 放入 l2，l1 为空时把 l2 倒序移入 l1，pop 从 l1 尾部取出 */
class Queue
{
	ArrayList	l1, l2;

	public	Queue()
	{
		l1 = new ArrayList();
		l2 = new ArrayList();
	}

	public void	add(State s)
	{
		l2.add(s);
	}

	public boolean	isEmpty()
	{
		if	(l1.isEmpty()&&l2.isEmpty())
			return true;
		return false;
	}

	public State	pop()
	{
		if	(isEmpty())
			throw new IllegalStateException();
		if	(l1.isEmpty())
		{
			// Moving items from l2's end puts the oldest addition last in l1, so removing from
			// l1's end keeps FIFO order.
			for	(int i= l2.size()-1; i>=0; --i)
				l1.add(l2.remove(i));
			assert l2.isEmpty();
			assert !l1.isEmpty();
		}
		return (State) l1.remove(l1.size()-1);
	}
}
