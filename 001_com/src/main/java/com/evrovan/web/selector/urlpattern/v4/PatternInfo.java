/*
 * Pairs a PatFrags with an Origins kept index-aligned, where fragment i is a pattern piece and
 * origin i is the text it was derived from. ConvertToPatternInfo tokenizes a string into runs of
 * digits as [0-9]+, runs of lowercase letters as [a-z]+, and every other character, uppercase
 * included, as its own literal fragment. mergeConSeqFrags then collapses long stretches of
 * adjacent charset fragments into one [a-z0-9]+ fragment, editing both lists at the same index so
 * the alignment holds.
 */
package com.evrovan.web.selector.urlpattern.v4;

class PatternInfo{

    private PatFrags patFrags = new PatFrags();

    private Origins origins = new Origins();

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

    PatternInfo() {
    }

    /**
     * Builds a single fragment whose pattern and origin are both the literal itself, unescaped.
     */
    PatternInfo(String literal) {
        getPatFrags().addFrag(literal);
        origins.appendOrigin(literal);
    }

    static PatternInfo ConvertToPatternInfo(String str) {

        PatternInfo retPatInfo = new PatternInfo();
        retPatInfo.setConverted(true);
        retPatInfo.getPatFrags().setConverted(true);
        // An empty string yields empty fragments and origins, still marked converted.
        if(str.compareTo("") == 0){
            return retPatInfo;
        }

        // Example: ab12.x yields fragments [a-z]+, [0-9]+, ., [a-z]+ with origins ab, 12, ., x.
        int state = 0; //! 0:normal; 1:num; 2:String;
        String origin = "";
        String patfrag = "";
        for (int i = 0; i < str.length(); i++) {
            char currChar = str.charAt(i);
            if (state == 0) {
                if ('0' <= currChar && currChar <= '9') {
                    state = 1;
                } else if (currChar >= 'a' && currChar <= 'z') {
                    state = 2;
                } else {
                    // A pending fragment is flushed before each other character, so a run such as
                    // // becomes two separate fragments.
                    if (state == 0 && origin.length() > 0) {
                        retPatInfo.getPatFrags().addFrag(patfrag);
                        retPatInfo.getOrigins().appendOrigin(origin);
                        //start new frag
                        origin = "";
                        patfrag = "";
                    }
                    patfrag += currChar;
                    origin += currChar;
                }
                if (state != 0) {
                    if (origin.length() > 0) {
                        retPatInfo.getPatFrags().addFrag(patfrag);
                        retPatInfo.getOrigins().appendOrigin(origin);
                        //start new frag
                        origin = "";
                        patfrag = "";
                    }
                    if (state == 1) {
                        patfrag = "[0-9]+";
                        origin += currChar;
                    }
                    if (state == 2) {
                        patfrag = "[a-z]+";
                        origin += currChar;
                    }
                }
            } else if (state == 1) {
                if (currChar <= '9' && currChar >= '0') {
                    origin += currChar;
                } else { //change to state 0
                    // Steps back so the character that ended the run is processed again in state
                    // 0, which flushes the run and classifies that character.
                    i--;
                    state = 0;
                }
            } else if (state == 2) {
                if (currChar >= 'a' && currChar <= 'z') {
                    origin += currChar;
                } else { //change to state 0
                    i--;
                    state = 0;
                }
            }
        }
        // Flushes the fragment still pending when the input ends, which the loop never adds
        // itself.
        if (origin.length() > 0) {
            // predefined final frag
            // put const frag as separate string to prevent interoperating with charset frag
            if (patfrag.equals("_")) {
                patfrag = "_";
            } else if (patfrag.equals(".")) {
                patfrag = ".";
            }
            retPatInfo.getPatFrags().addFrag(patfrag);
            retPatInfo.getOrigins().appendOrigin(origin);
        }
        // merge multiple consecutive charset frags if length oversized
        retPatInfo.mergeConSeqFrags();
        return retPatInfo;
    }

    /**
     * thresh is assumed to be 4
     * both literal and entities are considered
     */
    void mergeConSeqFrags() {
        while (true) { // merge repeatedly until no run exceeds the threshold
            // Each pass finds the leftmost longest run of adjacent [a-z]+ or [0-9]+ fragments; a
            // later run of equal length does not replace it because the comparison is strict.
            int conseq = 0, max_conseq = 0, max_conseq_begin = 0, max_conseq_end = 0;
            int max_conseq_begin_tmp = 0;    //! start index of the current run of charset frags
            for (int i = 0; i < getPatFrags().getSize(); i++) { // pass 1: record count_conseq_max and leftmost_largest_max_frag
                if (!getPatFrags().get(i).equals("[a-z]+") && !getPatFrags().get(i).equals("[0-9]+")) {
                    if (conseq > max_conseq) {
                        max_conseq = conseq;
                        max_conseq_begin = max_conseq_begin_tmp;
                        max_conseq_end = i;
                    }
                    conseq = 0;
                    // A run can begin no earlier than the fragment after this literal.
                    max_conseq_begin_tmp = i + 1;
                    continue;
                }
                conseq++;
            }
            // Closes a run that reaches the end of the list, which the loop above never records.
            if (conseq > max_conseq) {
                max_conseq = conseq;
                max_conseq_begin = max_conseq_begin_tmp;
                max_conseq_end = getPatFrags().getSize();
            }
            // Runs of up to 4 are kept. Example: a1b2c gives five alternating charset fragments,
            // one run of 5, merged into [a-z0-9]+ with origin a1b2c.
            if (max_conseq <= 4) break; //nothing to merge
            String origin = "";
            for (int i = max_conseq_begin; i < max_conseq_end; i++) {
                // Origins of the run are concatenated in order to become the single origin of the
                // merged fragment.
                origin += origins.getOriginAt(i);
            }
            //delete replaced frags
            getPatFrags().subList(max_conseq_begin, max_conseq_end).clear();
            origins.removeRange(max_conseq_begin, max_conseq_end);

            // The merged fragment is neither of the two recognised charsets, so it splits runs,
            // and each pass shortens the longest run until none exceeds 4.
            getPatFrags().addFrag(max_conseq_begin, "[a-z0-9]+");
            origins.insertOrigin(max_conseq_begin, origin);

        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Uses the decomposed forms, so fragment and origin boundaries show as ';' on the two
        // lines.
        sb.append("PatFrags: ").append(this.getPatFrags().toStringDecomposed());
        sb.append('\n');
        sb.append("Origins: ").append(origins.toStringDecomposed());
        return sb.toString();
    }

    public PatFrags getPatFrags() {
        return patFrags;
    }

    public Origins getOrigins() {
        return origins;
    }
}
