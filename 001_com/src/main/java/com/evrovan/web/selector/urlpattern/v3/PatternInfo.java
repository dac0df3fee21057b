/*
 * Pairs a PatFrags with an Origins, where fragment i is a generic pattern and origin i is the text
 * it came from. ConvertToPatternInfo reads a string as a small state machine: each run of digits
 * becomes "[0-9]+", each run of lowercase letters becomes "[a-z]+", and every other character
 * becomes its own literal fragment. mergeConSeqFrags then collapses long runs of generic
 * fragments. Fragments and origins are appended in step, and the merge depends on their indexes
 * staying aligned.
 */
package com.evrovan.web.selector.urlpattern.v3;

class PatternInfo{

	public boolean isConverted() {
		return converted;
	}

	public void setConverted(boolean converted) {
		this.converted = converted;
	}

	private PatFrags patFrags;
	private Origins origins;
	private boolean converted = false;
	
	PatternInfo(){
		patFrags = new PatFrags();
		origins = new Origins();
	}
	
	/**
	 * Stores the whole literal as one fragment and one origin, and leaves both converted flags
	 * false.
	 */
	PatternInfo(String literal){
		this();
		this.getPatFrags().addFrag(literal);
		origins.appendOrigin(literal);
	}

	static PatternInfo ConvertToPatternInfo(String str){
		//convert URL into pattern fragments
		PatternInfo retPatInfo = new PatternInfo();
		retPatInfo.setConverted(true);
		retPatInfo.getPatFrags().setConverted(true);
		// An empty string gives no fragments and no origins but is still marked converted.
		if (str.compareTo("")==0)
			return retPatInfo;
		//state 0: processing symbol
		//state 1: processing numbers
		//state 2: processing letters
		int state = 0;
		String origin = "";
		String patfrag = "";
		for (int i=0;i<str.length();i++){
			char currChar = str.charAt(i);
			if (state == 0){ //processing symbol
				if ('0'<=currChar && currChar<='9'){ //jump to state 1
					state = 1;
				}
				else if (currChar>='a' && currChar <= 'z'){ //jump to state 2
					state = 2;
				}
				else{
					//Add processed pattern and origin info to current pattern info
					if (state == 0 && origin.length()>0){
						retPatInfo.getPatFrags().addFrag(patfrag);
						retPatInfo.getOrigins().appendOrigin(origin);
						origin="";
						patfrag="";
					}
					patfrag = patfrag + currChar;
					origin = origin + currChar;
				}
				// On entering a digit or letter run, the pending fragment is saved first, then the
				// generic fragment is chosen and the current character starts its origin.
				if (state!=0){
					if (origin.length()>0){
						retPatInfo.getPatFrags().addFrag(patfrag);
						retPatInfo.getOrigins().appendOrigin(origin);
						origin="";
						patfrag="";
					}
					
					if (state==1){
						patfrag = "[0-9]+";
						origin = origin + currChar;
					}
					if (state==2){
						patfrag = "[a-z]+";
						origin = origin + currChar;
					}
					
				}
			}
			else if (state == 1){ //processing numbers
				if (currChar<='9' && currChar>='0')
					origin = origin + currChar;
				else {
					// Stepping back one index makes the loop reread this character in state 0,
					// where the next fragment is decided; uppercase letters fall outside a to z
					// and are treated as symbols.
					i--;
					state=0;
				}
			}
			else if (state == 2){ //processing letters
				if (currChar>='a' && currChar <= 'z')
					origin = origin + currChar;
				else {
					i--;
					state=0;
				}
			}

		} // for each char in string
		//Save the last patfrags and origins
		
		if(origin.length()>0){
			retPatInfo.getPatFrags().addFrag(patfrag);
			retPatInfo.getOrigins().appendOrigin(origin);
		}
		
		//merge consequent patterns
		retPatInfo.mergeConSeqFrags();
	
		return retPatInfo;
	}


	/**
	 * merge consequent patterns if there are too many (>4) 
	 */
	void mergeConSeqFrags() {
		// for each fragment
		while (true) {
			int conseq = 0, max_conseq = 0;
			int conseq_test_begin = 0;
			int max_conseq_begin = 0, max_conseq_end = 0;
			int max_conseq_begin_tmp=0;
			// Finds the longest run of adjacent "[a-z]+" or "[0-9]+" fragments; because the test
			// is strictly greater, the first of several equally long runs wins.
			for (int i = conseq_test_begin; i < this.getPatFrags().getSize(); i++) {
				if (this.getPatFrags().get(i).equals("[a-z]+") || this.getPatFrags().get(i).equals("[0-9]+")) {
					conseq++;
				} else {
					if (conseq > max_conseq) {
						max_conseq = conseq;
						max_conseq_begin = max_conseq_begin_tmp;
						max_conseq_end = i;
					}
					conseq = 0;
					max_conseq_begin_tmp = i+1;
				}
			}
			//check last section
			if (conseq > max_conseq) {
				max_conseq = conseq;
				max_conseq_begin = max_conseq_begin_tmp;
				max_conseq_end = this.getPatFrags().getSize();
			}
			
			
			// merge the longest run (if longer than 4)
			if (max_conseq <= 4) {
				break;
			}

			String origin = "";
			// Origins are read before the range is removed, so "a1b2c" turns five generic
			// fragments into one "[a-z0-9]+" with origin "a1b2c"; a merged fragment breaks later
			// runs, and the loop repeats until no run is longer than four.
			for (int i = max_conseq_begin; i < max_conseq_end; i++) {
				origin = origin + this.origins.getOriginAt(i);
			}
			this.getPatFrags().subList(max_conseq_begin, max_conseq_end).clear();
			this.origins.removeRange(max_conseq_begin, max_conseq_end);

			this.getPatFrags().addFrag(max_conseq_begin, "[a-z0-9]+");
			this.origins.insertOrigin(max_conseq_begin, origin);
		}
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("PatFrags: ").append(this.getPatFrags().toStringDecomposed()).toString());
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
