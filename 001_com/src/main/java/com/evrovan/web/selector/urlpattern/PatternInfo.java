/*
 * Holds a URL pattern as a list of fragments next to the origins each fragment came from, kept
 * index-aligned so that fragment i matches origin i. mergeConSeqFrags shrinks long runs of generic
 * letter or digit fragments into one combined fragment while keeping that alignment.
 */
package com.evrovan.web.selector.urlpattern;

// default is visible only for package
class PatternInfo {
	PatFrags patFrags = new PatFrags();
	Origins origins = new Origins();

	PatternInfo() {
	}

	PatternInfo(final String literal) {
		patFrags.frags.add(literal);
		origins.appendOrigin(literal);
	}

	/**
	 * Repeats until no run of consecutive "[a-z]+" or "[0-9]+" fragments is longer than four, and
	 * each pass replaces the first longest run. For example, five such fragments at indices 1 to 5
	 * become one "[a-z0-9]+" at index 1, and its origin is the five origins joined in order.
	 */
	void mergeConSeqFrags() {
		int max_conseq = 0;
		int max_conseq_begin = 0;
		int max_conseq_end = 0;
		while (true) {
			max_conseq = 0;
			int conseq = 0;
			max_conseq_begin = 0;
			max_conseq_end = 0;
			int max_conseq_begin_tmp = 0;
			for (int i = 0; i < patFrags.frags.size(); ++i) {
				if (patFrags.frags.get(i).equals("[a-z]+")
						|| patFrags.frags.get(i).equals("[0-9]+")) {
					conseq += 1;
					continue;
				}
				if (conseq > max_conseq) {
					max_conseq = conseq;
					max_conseq_begin = max_conseq_begin_tmp;
					max_conseq_end = i;
				}
				conseq = 0;
				max_conseq_begin_tmp = i + 1;
			}
			// A run that reaches the end of the list is never closed inside the loop, so it is
			// checked here, with the list size as its end.
			if (conseq > max_conseq) {
				max_conseq = conseq;
				max_conseq_begin = max_conseq_begin_tmp;
				max_conseq_end = patFrags.frags.size();
			}
			if (max_conseq <= 4) {
				break;
			}
			String origin = "";
			for (int i = max_conseq_begin; i < max_conseq_end; ++i) {
				origin += origins.getOriginAt(i);
			}
			patFrags.frags.subList(max_conseq_begin, max_conseq_end).clear();
			origins.removeRange(max_conseq_begin, max_conseq_end);
			patFrags.frags.add(max_conseq_begin, "[a-z0-9]+");
			origins.insertOrigin(max_conseq_begin, origin);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PatFrags: " + patFrags.toStringDecomposed());
		sb.append('\n');
		sb.append("Origins: " + origins.toStringDecomposed());
		return sb.toString();
	}
};
