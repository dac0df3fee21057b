/*
 * Holds an ordered list of URL pattern fragments, each a literal piece or a regular-expression
 * charset piece, and renders them as strings for display or matching. Instances order first by
 * fragment count and then lexicographically, fragment by fragment. getFrags and subList hand out
 * the list itself or a view of it, so callers can change it in place.
 */
package com.evrovan.web.selector.urlpattern.v4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PatFrags implements Comparable<PatFrags> {

    private ArrayList<String> frags = new ArrayList<String>(1);

    /**
     * can be converted back to original path as '/a/b'
     */
    private boolean converted = false;

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    public PatFrags(){

    }

    public void addFrag(String frag) {
        frags.add(frag);
    }

    public void addFrag(int index, String frag) {
        frags.add(index, frag);
    }

    public Iterable<String> getFrags(){
        return frags;
    }

    public int getSize() {
        return frags.size();
    }

    public String get(int index){
        return frags.get(index);
    }

    /**
     * Replaces the contents with the other's fragments; the two objects keep separate lists
     * afterwards.
     */
    public void setFrags(PatFrags patFrags) {
        frags.clear();
        frags.addAll(patFrags.frags);
    }

    public void setFrags(Iterable<String> frags) {
        this.frags.clear();
        for (String frag : frags) {
            this.frags.add(frag);
        }
    }

    public List<String> subList(int fromIndex, int toIndex){
        return frags.subList(fromIndex, toIndex);
    }

    public PatFrags(String s){
        frags.add(s);
    }


    public PatFrags(List<String> al) {
        frags.addAll(al);
    }

    public PatFrags(PatFrags p) {
        frags.addAll(p.frags);
    }



    /**
     * Escapes only a fragment that is exactly "." so the result works as a regex; a dot inside a
     * longer literal stays unescaped. Example: a, ., [0-9]+ gives a\.[0-9]+.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String frag : frags) {
            if (frag.equals(".")) {
                frag = "\\.";
            }
            sb.append(frag);
        }
        return sb.toString();
    }

    public String toStringDecomposed() {
        StringBuilder sb = new StringBuilder();
        for (String frag : frags) {
            // Each fragment is followed by ';' with no escaping, so a, [0-9]+ gives a;[0-9]+; and
            // fragment boundaries stay visible.
            sb.append(frag).append(';');
        }
        return sb.toString();
    }

    @Deprecated
    public String toStringFinal(){
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = frags.iterator();
        while(i.hasNext()){
            sb.append(i.next());
        }
        return sb.toString();
    }


    @Deprecated
    public String toStringFinal(boolean withSize){
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = frags.iterator();
        while(i.hasNext()){
            String frag = i.next();
            // Escapes every dot in every fragment, unlike toString; with withSize the count is
            // appended, so a single fragment a.b gives a\.b(1).
            frag = frag.replaceAll("\\.","\\\\.");
            sb.append(frag);
        }
        if(withSize){
            sb.append("("+frags.size()+")");
        }
        return sb.toString();
    }

    @Override
    public int compareTo(PatFrags o) {
        // Size decides first, so any two-fragment list sorts before any three-fragment list
        // whatever the content; the subtraction cannot overflow since sizes are non-negative.
        int comp = frags.size() - o.frags.size();
        if (comp != 0) return comp; // if both equal at size
        for (int i = 0; i < frags.size(); i++) {
            comp = frags.get(i).compareTo(o.frags.get(i));
            if (comp != 0) return comp; // if both equal at i'th
        }
        return 0; // if both equal so far
    }

    /**
     *
     *
     param beginIndex
     the index to start clearing from (inclusive).
     param endIndex
     the index to stop clearing from (exclusive).
     */
    public void removeRange(int beginIndex, int endIndex) {
        // Clearing the subList view removes the elements from frags itself; the range is
        // half-open, and indices out of range throw IndexOutOfBoundsException.
        frags.subList(beginIndex, endIndex).clear();
    }

}
