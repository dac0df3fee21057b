package com.evrovan.web.selector.urlpattern.v4;

import java.util.ArrayList;
import java.util.regex.Pattern;

/** struct PatternRefineResult{} */
class PatternRefineResult {
    /**
     * Half-open index range into origin frags merged into one target frag.
     */
    static class MergeEntry {
        int begin = -1;
        int end = -1;

        public MergeEntry(int begin, int end) {
            this.begin = begin;
            this.end = end;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("begin:").append(begin).append(";")
                    .append("end:").append(end).append(";").toString();
        }
    }

    //! invariant: origin.size() > 0;
    //! and invariant: origin.size() == target.size()
    PatFrags origin = null;

    // this pattern captures groups
    PatFrags target = null;

    // capture groups extracted from cap_group REs which is identical to the REs in target.patFrags
    // e.g.: pointing to RE "(id)" "(" "#" ")"
    Pattern targetCaptureRe = null;

    // all frags are indexed
    // this is merged group for a beginning frag in the target
    // e.g. mergeList[0] = {1, 5}, ie: range (1, 5] pointing to target['t'] created from origin['a', 'b', 'c', 'd']
    ArrayList<MergeEntry> mergeList = new ArrayList<MergeEntry>(1);

    /**
     * Only charset frags, those containing "]+" after the first char, become capture groups;
     * literal frags are quoted to match literally, so groups line up with charset frags in order.
     */
    public void compileTargetCaptureRe() {
        StringBuilder pat_sb = new StringBuilder();
        for (String patfrag : target.getFrags()) {
            // Literal frags are quoted so that characters such as "." match only themselves.
            if (patfrag.indexOf("]+") > 0) {
                pat_sb.append('(').append(patfrag).append(')');
            } else {
                pat_sb.append(Pattern.quote(patfrag));
            }
        }
        targetCaptureRe = Pattern.compile(pat_sb.toString());
    }
}
