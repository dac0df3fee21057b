package com.evrovan.web.selector.template_dig;

public class InvalidTextTrimer {

	private static boolean isAlphabet(char s) {
		if ((s >= 'a' && s <= 'z') || (s >= 'A' && s <= 'Z'))
			return true;
		else
			return false;

	}

	/**
	 * Removes the part of invalid_text that repeats the title, and returns the text unchanged when
	 * the title is "NULL" or the shared run is shorter than 2.
	 */
	public static String trimInvalidText(String invalid_text, String title) {
		String tag_str = invalid_text;
		int start_pos = 0;
		int len = 0;
		String trimed_str = invalid_text;

		if (!title.equals("NULL")) {// first trim according to title
			CommString c1 = new CommString();
			CommString c2 = new CommString();
			CommString c3 = new CommString();

			c1.getLCString(tag_str.toCharArray(), title.toCharArray());

			if (c1.len >= 2) {
				start_pos = c1.start_pos;
				len = c1.len;
				// Text on both sides of the common run is searched again so nearby title fragments
				// join the cut.
				String l_str = tag_str.substring(0, c1.start_pos);
				String r_str = tag_str.substring(c1.start_pos + c1.len);

				c2.getLCString(l_str.toCharArray(), title.toCharArray());
				c3.getLCString(r_str.toCharArray(), title.toCharArray());

				if (c2.len >= 2) {
					int j = c2.start_pos + c2.len;
					while (j < l_str.length() && l_str.charAt(j) == ' ') {
						j++;
					}

					// Extends the cut leftward only when nothing but spaces lies between the left
					// fragment and the main run.
					if (j == l_str.length()) {// the left part ends with a
												// piece of the title
						start_pos = c2.start_pos;
						len = len + l_str.length() - start_pos;

					}

				}

				if (c3.len >= 2) {
					int j = c3.start_pos;
					// Scans from the fragment start back to index 0, so it reaches 0 only if all
					// of that span is spaces.
					while (j > 0 && r_str.charAt(j - 1) == ' ') {
						j--;
					}

					if (j == 0) {// the right part starts with a piece of
									// the title
						len = len + c3.start_pos + c3.len;

					}
				}

			}
		}

		// Within 2 characters of either end counts as touching that end; in the middle the cut is
		// replaced by '|'.
		if (start_pos > 2 && start_pos + len < tag_str.length() - 2) {// title
																		// part
																		// is
																		// in
																		// the
																		// middle

			char s_1 = tag_str.charAt(start_pos - 1);
			char s_2 = tag_str.charAt(start_pos);
			char e_1 = tag_str.charAt(start_pos + len);
			char e_2 = tag_str.charAt(start_pos + len - 1);

			// Letters on both sides of either boundary mean the cut would split a Latin word, so
			// nothing is cut.
			if ((isAlphabet(s_1) && isAlphabet(s_2))
					|| (isAlphabet(e_1) && isAlphabet(e_2))) {// cut would split
																// an English word
				trimed_str = tag_str;
			} else {
				trimed_str = tag_str.substring(0, start_pos) + "|"
						+ tag_str.substring(start_pos + len);
			}
		} else if (start_pos > 2
				&& start_pos + len >= tag_str.length() - 2) {// at the
															// right
															// end

			trimed_str = tag_str.substring(0, start_pos);
		} else if (start_pos <= 2
				&& start_pos + len < tag_str.length() - 2) {// at the
															// left end

			trimed_str = tag_str.substring(start_pos + len);// keep the
															// text right
															// of the
															// title part

		}

		return trimed_str;
	}

	public static void main(String[] args) {
		String s = trimInvalidText("Error: file not found", "\nError file not found\n");
		System.out.println(s);
	}

}
