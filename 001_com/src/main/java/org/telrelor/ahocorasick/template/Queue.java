/*
 * A first-in, first-out queue of State objects built from two lists. add appends to l2; when l1 is
 * empty, pop moves l2 into l1 in reverse so the oldest entry sits at l1's end. Adding A, B and C,
 * then popping, returns A.
 */
package org.telrelor.ahocorasick.template;

import java.util.ArrayList;

class Queue<T> {
    ArrayList<State<T>> l1 = new ArrayList<State<T>>();
    ArrayList<State<T>> l2 = new ArrayList<State<T>>();
    
    
    public Queue() {
    }

    public void add(State<T> s) {
        l2.add(s);
    }
    
    public boolean isEmpty() {
        if( l1.isEmpty() && l2.isEmpty() ) {
            return true;
        }
        return false;
    }   
    
    /**
     * Popping an empty queue throws IllegalStateException.
     */
    public State<T> pop() {
        if( isEmpty() ) {
            throw new IllegalStateException();
        }
        if( l1.isEmpty() ) {
            for(int i= l2.size()-1; i >= 0; i--) {
                l1.add(  l2.remove(i) );    
            }
            assert l2.isEmpty();
            assert !l1.isEmpty();
        }
        int last = l1.size()-1;
        return l1.remove( last );
    }
}
