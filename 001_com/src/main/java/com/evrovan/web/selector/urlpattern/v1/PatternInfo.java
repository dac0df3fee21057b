/*
 * Keeps a pattern's fragments and their origins side by side, index for index, so origin i is the
 * text that fragment i was built from. The literal constructor starts both lists with the same
 * string. mergeConSeqFrags rewrites both lists together, so this alignment holds after every
 * merge.
 */
package com.evrovan.web.selector.urlpattern.v1;

class PatternInfo {
	private PatFrags patFrags = new PatFrags();
	private Origins origins = new Origins();
	
	private boolean converted = false;

	public boolean isConverted() {
		return converted;
	}

	public void setConverted(boolean converted) {
		this.converted = converted;
	}
	
	PatternInfo() {}
	
	PatternInfo(String literal) {
		this.getPatFrags().addFrag(literal);
		this.origins.appendOrigin(literal);
	}
	
	// Repeatedly collapses the longest run of more than four letter/digit
	// sequence fragments into a single alphanumeric sequence fragment.
	void mergeConSeqFrags() {
		// Each pass finds the longest run, keeping the earliest one on ties because only a
		// strictly longer run replaces it; a merge shrinks the list by at least four, so the loop
		// ends. Example: fragments [a-z]+ [0-9]+ [a-z]+ [0-9]+ [a-z]+ / form one run of five from
		// 0 to 5, which is replaced by a single [a-z0-9]+ whose origin joins the five origins.
		while (true) {
			int conseq = 0;
			int max_conseq = 0, max_conseq_begin = 0, max_conseq_end = 0;
			int max_conseq_begin_tmp = 0, conseq_test_begin = 0;
			for (int i = conseq_test_begin; i < getPatFrags().getSize(); ++i) {
				if (getPatFrags().get(i).equals("[a-z]+") || getPatFrags().get(i).equals("[0-9]+")) {
					conseq += 1;
				} else {
					if (conseq > max_conseq) {
						max_conseq = conseq;
						max_conseq_begin = max_conseq_begin_tmp;
						max_conseq_end = i;
					}
					conseq = 0;
					max_conseq_begin_tmp = i + 1;
				}
			}
			// A run that reaches the end of the list is never closed by the else branch, so it is
			// checked here.
			if (conseq > max_conseq) {
				max_conseq = conseq;
				max_conseq_begin = max_conseq_begin_tmp;
				max_conseq_end = getPatFrags().getSize();
			}
			if (max_conseq > 4) {
				String origin = "";
				// The origins are joined before the removals, which shift the later indices.
				for (int i = max_conseq_begin; i < max_conseq_end; ++i) {
					origin += origins.getOriginAt(i);
				}
				getPatFrags().subList(max_conseq_begin, max_conseq_end).clear();
				origins.removeRange(max_conseq_begin, max_conseq_end);
				getPatFrags().addFrag(max_conseq_begin, "[a-z0-9]+");
				origins.insertOrigin(max_conseq_begin, origin);
			} else
				break;
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PatFrags: " + getPatFrags().toStringDecomposed());
		sb.append('\n');
		sb.append("Origins: " + origins.toStringDecomposed());
		return sb.toString();
	}

	public PatFrags getPatFrags() {
		return patFrags;
	}

	public Origins getOrigins() {
		return origins;
	}
}
