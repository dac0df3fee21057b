/*
 * Pairs a pattern's fragments with the text each fragment came from, keeping the two lists in step
 * by index. ConvertToPatternInfo turns runs of lowercase letters into [a-z]+ and runs of digits
 * into [0-9]+. Every other character, uppercase included, becomes its own literal fragment.
 * mergeConSeqFrags then collapses long alternating runs.
 */
package com.evrovan.web.selector.urlpattern.v2;

class PatternInfo
{
    private PatFrags patFrags = new PatFrags();
    private Origins origins = new Origins();
    private boolean converted = false;

    public boolean isConverted() {
        return converted;
    }
    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    PatternInfo()
    {

    }
    PatternInfo(String literal)
    {
	this.getPatFrags().addFrag(literal);
	origins.appendOrigin(literal);
    }
    static PatternInfo ConvertToPatternInfo(String input)
    {
	PatternInfo retPatInfo = new PatternInfo();
	retPatInfo.setConverted(true);
	retPatInfo.getPatFrags().setConverted(true);
	// Empty input yields no fragments, though both converted flags are set.
	if(input.compareTo("")==0) return retPatInfo;

	int state = 0; // 0 means general state, 1 means digit state, 2 means letter state.
	String origin = "";
	String patfrag = "";
	for(int i=0; i<input.length(); ++i)
	{
	    char currChar = input.charAt(i);
	    if(state == 0)
	    {
		if('0'<=currChar && currChar <='9')
		{
		    state = 1;
		}
		else if (currChar >= 'a' && currChar <= 'z')
		{
		    state = 2;
		}
		else //special character, merge it now.
		{
		    // For "ab-_c" this yields [a-z]+, -, _, [a-z]+ with origins ab, -, _, c; each special
		    // character flushes the fragment before it.
		    if(state == 0 && origin.length()>0) {
			retPatInfo.getPatFrags().addFrag(patfrag);
			retPatInfo.getOrigins().appendOrigin(origin);
			origin = "";
			patfrag = "";
		    }
		    patfrag += currChar;
		    origin += currChar;
		}
		if(state != 0)
		{
		    if(origin.length()>0) {
			retPatInfo.getPatFrags().addFrag(patfrag);
			retPatInfo.getOrigins().appendOrigin(origin);
			origin = "";
			patfrag = "";
		    }
		    if(state == 1)
		    {
			patfrag = "[0-9]+";
			origin += currChar;
		    }
		    if(state == 2)
		    {
			patfrag = "[a-z]+";
			origin += currChar;
		    }
		}
	    }
	    else if(state ==1)
	    {
		if(currChar <= '9' && currChar >= '0')
		{
		    origin += currChar;
		}
		else
		{
		    // Stepping i back makes the character that ended the run be read again in state 0,
		    // where it starts the next fragment.
		    --i;
		    state = 0;
		}
	    }
	    else if(state == 2)
	    {
		if(currChar >= 'a' && currChar <= 'z')
		{
		    origin += currChar;
		}
		else
		{
		    --i;
		    state = 0;
		}
	    }
	}
	if(origin.length()>0)
	{
	    retPatInfo.getPatFrags().addFrag(patfrag);
	    retPatInfo.getOrigins().appendOrigin(origin);
	}
	retPatInfo.mergeConSeqFrags();
	return retPatInfo;
    }
    /**
     * Repeats until no run of class fragments ([a-z]+ or [0-9]+) is longer than four. Ties go to
     * the earliest run, because only a strictly longer run replaces the current one. "a1b2c" gives
     * five alternating fragments, which become one [a-z0-9]+ with origin a1b2c, while "a1b2" keeps
     * its four. The merged fragment is not a class fragment, so it ends runs and is never merged
     * again.
     */
    void mergeConSeqFrags()
    {
	while(true)
	{
	    //find the consequence of pattern frags which should be merged
	    int conseq = 0;
	    int max_conseq = 0;
	    int max_conseq_begin = 0;
	    int max_conseq_end = 0;
	    int max_conseq_begin_tmp = 0;
	    int conseq_test_begin = 0;
	    for(int i=conseq_test_begin; i<getPatFrags().getSize(); ++i)
	    {
		if(getPatFrags().get(i).equals("[a-z]+") || getPatFrags().get(i).equals("[0-9]+"))
		{
		    ++conseq;
		}
		else
		{
		    if(conseq>max_conseq)
		    {
			max_conseq = conseq;
			max_conseq_begin = max_conseq_begin_tmp;
			// The end index is exclusive: it is the index of the fragment that broke the run.
			max_conseq_end = i;
		    }
		    conseq = 0;
		    max_conseq_begin_tmp = i+1;
		}
	    }
	    if(conseq>max_conseq)
	    {
		max_conseq = conseq;
		max_conseq_begin = max_conseq_begin_tmp;
		max_conseq_end = getPatFrags().getSize();
	    }

	    // runs of four or fewer frags are left as they are.
	    if(max_conseq<=4)
		break;

	    // merge the longest run into one frag.
	    String origin = "";
	    for(int i=max_conseq_begin; i<max_conseq_end; ++i)
	    {
		origin += origins.getOriginAt(i);
	    }
	    getPatFrags().subList(max_conseq_begin, max_conseq_end).clear();
	    origins.removeRange(max_conseq_begin, max_conseq_end);
	    getPatFrags().addFrag(max_conseq_begin, "[a-z0-9]+");
	    this.origins.insertOrigin(max_conseq_begin, origin);
	}
    }

    public String toString()
    {
	StringBuilder sb = new StringBuilder();
	sb.append(new StringBuilder("PatFrags: ").append(getPatFrags().toStringDecomposed()).toString());
	sb.append('\n');
	sb.append(new StringBuilder("Origins: ").append(origins.toStringDecomposed()).toString());
	return sb.toString();
    }
    public PatFrags getPatFrags() {
        return patFrags;
    }

    public Origins getOrigins() {
        return origins;
    }
}
