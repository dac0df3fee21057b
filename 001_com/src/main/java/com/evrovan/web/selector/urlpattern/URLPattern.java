/*
 * Builds a per-host tree of URL path patterns and then generalizes it. insertUrl splits a URL path
 * on slashes and walks insertToChildren, which keys middle segments literally and turns the last
 * segment into wildcard fragments with ConvertToPatternInfo, counting each concrete origin on the
 * node it reaches. reArrangeChildPatFrags then works bottom-up. Leaves with enough origins are
 * split into compact patterns that keep frequent literal values (findCompactPos,
 * buildCompactPatterns, refineCompactPatterns), and literal inner nodes are grouped the same way
 * through a temporary tree. moveChildrenTo and moveOriginsTo fold subtrees and counters into the
 * new nodes. Nodes share state only through parent links, children maps and counters, and write
 * and store flatten the finished tree.
 */
package com.evrovan.web.selector.urlpattern;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.mutable.MutableLong;

public class URLPattern implements Comparable<URLPattern> {

	/**
	 * Kind of change recorded for each pattern produced during rearrangement; the rearrange
	 * methods in this class record CT_Split.
	 */
	enum ArrangeType {
		CT_Revert, CT_Merge, CT_Split
	};

	/**
	 * Shared anonymous logger. The static block gives it its own console handler and stops it
	 * forwarding to parent handlers, so each record is printed once.
	 */
	static Logger logger = Logger.getAnonymousLogger();
	/**
	 * Wildcard fragment regexes. Each one ends in "]+", and that substring is how the rest of the
	 * class tells a wildcard fragment from a literal one.
	 */
	public static final String PatDigit = "[0-9]+";
	public static final String PatAlpha = "[a-z]+";
	public static final String PatAlphaDigit = "[a-z0-9]+";
	public static final String PatFull = "[a-z0-9_]+";
	/**
	 * Hex class used by buildCompactPatterns to spot hash-like values; only lowercase a-f letters
	 * are accepted.
	 */
	public static final String PatMD5 = "[a-f0-9]+";

	static {
		// ConsoleHandler publishes INFO and above unless logging is configured otherwise, so the
		// FINER and FINEST traces in this class stay silent by default while WARNING messages
		// print.
		Handler h = new ConsoleHandler();
		logger.addHandler(h);
		logger.setFilter(new LogFilter());
		logger.setUseParentHandlers(false);
		// Compiled once here and reused by insertUrl for every path split.
		patSlash = Pattern.compile("/");
	}

	/**
	 * Text form of an origin list. The compiled regexes in reArrangePatFragsLeaf are matched
	 * against it, and the log lines print it.
	 */
	static String combineOrigins(Origins origins) {
		return origins.toString();
	}

	/**
	 * Accepts every record, so only logger and handler levels decide what is published.
	 */
	static class LogFilter implements Filter {

		@Override
		public boolean isLoggable(LogRecord record) {
			return true;
		}

	}

	/**
	 * Sums the occurrence counters of all origin keys, narrowing each to int; an empty map gives
	 * 0.
	 */
	static int countOriginsMap(Map<Origins, MutableLong> origins_map) {
		int count = 0;
		for (MutableLong cnt : origins_map.values())
			count += cnt.intValue();
		return count;
	}

	/**
	 * Registers the node in parent.children under its fragments, replacing any sibling with equal
	 * fragments. It also seeds originsMap with the builder's origins at count 1.
	 */
	public URLPattern(PatternInfo patInfo, URLPattern parent) {
		this.parent = parent;
		this.patFrags = patInfo.patFrags;
		originsMap.put(patInfo.origins, new MutableLong(1));
		if (parent != null)
			parent.children.put(patFrags, this);
		// Derives trait from the fragments. Each wildcard adds one to wildpart_count and
		// total_min_len and adds its length minus one to wildpart_length, so "[0-9]+" adds 5. Each
		// literal adds its length to literal_count and total_min_len.
		for (String patfrag : patInfo.patFrags.frags) {
			if (patfrag.indexOf("]+") != -1) { // wildcard fragment
				trait.wildpart_count++;
				trait.wildpart_length += patfrag.length() - 1;
				trait.total_min_len++;
			} else {
				trait.literal_count += patfrag.length();
				trait.total_min_len += patfrag.length();
			}
		}
	}

	private void collectOrigins(Origins otherOrigins) {
	}

	/**
	 * Recursively inserts urlSegs[index..] below this node and returns the node for the last
	 * segment. Segments before the last are keyed literally by PatternInfo(urlSeg). The last one
	 * is generalized by ConvertToPatternInfo, so values that differ only inside letter or digit
	 * runs can share one leaf, each with its own origin counter. index must be a valid position in
	 * urlSegs.
	 */
	URLPattern insertToChildren(ArrayList<String> urlSegs, int index) {
		URLPattern pat_result = null;
		String urlSeg = urlSegs.get(index);
		if (index != urlSegs.size() - 1) { // middle PatFrags
			PatternInfo patInfo = new PatternInfo(urlSeg);
			URLPattern child = children.get(patInfo.patFrags);
			if (child != null) {
				pat_result = child.insertToChildren(urlSegs, index + 1);

				// The existing child's counter for this literal origin is bumped after the
				// recursion, so middle nodes count how many URLs passed through them.
				child.originsMap.get(patInfo.origins).increment();
			} else { // New children, need to insert a new URL Pattern object
				// The constructor links the new node into children and starts its origin count at
				// 1.
				URLPattern interPat = new URLPattern(patInfo, this);
				pat_result = interPat.insertToChildren(urlSegs, index + 1);
			}
		} else { // last PatFrags
			PatternInfo patInfo = ConvertToPatternInfo(urlSeg);
			URLPattern child = children.get(patInfo.patFrags);
			if (child != null) {
				// Existing leaf: adds one to the counter of this concrete origin, creating the
				// counter if this exact value is new.
				child.addOrigins(patInfo.origins, 1);
				pat_result = child;
			} else {
				URLPattern newPattern = new URLPattern(patInfo, this);
				pat_result = newPattern;
			}
		}
		return pat_result;
	}

	/**
	 * Appends one tab-separated line with five fields. They are own count, descendant count,
	 * number of distinct origins, total origin occurrences and the root's fragment string. The
	 * slash-joined path below the root follows, or "/" for the root itself. A node whose fragment
	 * string is empty writes nothing.
	 */
	void write(StringBuilder sb_out) {
		if (patFrags.toString().equals(""))
			return;
		sb_out.append(count_ + "\t" + getChildrenCount());
		sb_out.append("\t");
		sb_out.append(originsMap.size() + "\t");
		sb_out.append(countOriginsMap(originsMap) + "\t");

		// Walks up to the root pushing each fragment, so popping yields the root first and this
		// node last.
		Stack<String> path = new Stack<String>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags.toStringFinal());
			pattern = pattern.parent;
		}
		sb_out.append(path.pop() + "\t");
		if (!path.empty()) {
			while (!path.empty()) {
				sb_out.append('/' + path.pop());
			}
		} else
			sb_out.append("/");
		sb_out.append("\n");
	}

	/**
	 * Pre-order dump of this node and every descendant, in the key order of each children map.
	 */
	public void writeAll(StringBuilder sb_out) {
		write(sb_out);
		for (URLPattern child : children.values()) {
			child.writeAll(sb_out);
		}
	}

	/**
	 * Like writeAll but stops at leaves, so only nodes with at least one child are written.
	 */
	void writeAll_nonleaf(StringBuilder sb_out) {
		if (children.isEmpty())
			return;
		write(sb_out);
		for (URLPattern child : children.values()) {
			child.writeAll_nonleaf(sb_out);
		}
	}

	/**
	 * Pre-order: adds the no-host path of every node in this subtree to the set stored under its
	 * root's fragment string.
	 */
	void storeAll(TreeMap<String, TreeSet<String>> patterns) {
		store(patterns);
		for (URLPattern child : children.values()) {
			child.storeAll(patterns);
		}
	}

	/**
	 * The map must already hold a set under the root fragment string; store only adds to it and
	 * never creates it. For root example.com with path list then [0-9]+, "/list/[0-9]+" is added
	 * under "example.com".
	 */
	void store(TreeMap<String, TreeSet<String>> patterns) {
		Stack<String> path = new Stack<String>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags.toString());
			pattern = pattern.parent;
		}
		String site = path.pop();
		String path_s = "";
		if (!path.empty()) {
			while (!path.empty()) {
				path_s += "/";
				path_s += path.pop();
			}
		} else
			path_s = "/";
		patterns.get(site).add(path_s);
	}

	/**
	 * Tokenizes a segment with a three-state scanner. State 0 classifies the next character, state
	 * 1 consumes a digit run and state 2 a lowercase run. Each run becomes a PatDigit or PatAlpha
	 * fragment with the run as its origin. Every other character, uppercase included, becomes its
	 * own literal fragment with itself as origin, so frags and origins stay index-aligned. An
	 * empty string yields an empty PatternInfo.
	 */
	static PatternInfo ConvertToPatternInfo(String str) {
		PatternInfo retPatInfo = new PatternInfo();
		if (str.compareTo("") == 0)
			return retPatInfo;
		int state = 0;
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
					// state is always 0 here. A pending origin means the previous run or separator
					// is finished, so it is flushed before this character starts a new literal
					// fragment; consecutive separators therefore each get their own fragment.
					if (state == 0 && origin.length() > 0) { // encounter operational char
						retPatInfo.patFrags.frags.add(patfrag);
						retPatInfo.origins.appendOrigin(origin);
						origin = "";
						patfrag = "";
					}
					// operational chars are kept literally
					patfrag += currChar;
					origin += currChar;
				}
				// A run is starting. Any pending separator fragment is flushed first, then a
				// wildcard fragment opens whose origin begins with this character.
				if (state != 0) {
					if (origin.length() > 0) { // flush pending operational chars
						retPatInfo.patFrags.frags.add(patfrag);
						retPatInfo.origins.appendOrigin(origin);
						origin = "";
						patfrag = "";
					}

					if (state == 1) {
						patfrag = PatDigit;
						origin += currChar;
					}
					if (state == 2) {
						patfrag = PatAlpha;
						origin += currChar;
					}
				}
			} else if (state == 1) {
				if (currChar <= '9' && currChar >= '0') {
					origin += currChar;
				} else {
					// Steps back so the non-digit character is reclassified in state 0 on the next
					// iteration; without the decrement that character would be skipped.
					i--;
					state = 0;
				}
			} else if (state == 2) {
				if (currChar >= 'a' && currChar <= 'z') {
					origin += currChar;
				} else {
					i--;
					state = 0;
				}
			}
		}
		// Flushes the final run or separator, which no later character closed. Example:
		// page_12.html gives [a-z]+ _ [0-9]+ . [a-z]+ with origins page _ 12 . html before
		// mergeConSeqFrags runs.
		if (origin.length() > 0) {
			retPatInfo.patFrags.frags.add(patfrag);
			retPatInfo.origins.appendOrigin(origin);
		}
		retPatInfo.mergeConSeqFrags();
		return retPatInfo;
	}

	void setCounter(int count) {
		count_ = count;
	}

	long getCounter() {
		return count_;
	}

	/**
	 * Adds count_ of this node and of every descendant into p_dest; the return value is always 0.
	 */
	int addTotalTo(MutableLong p_dest) {
		p_dest.add(count_);
		for (URLPattern child : children.values()) {
			child.addTotalTo(p_dest);
		}
		return 0;
	}

	/**
	 * Own count plus descendant count, where the descendant part may come from UrlPatternUtility's
	 * map (see getChildrenCount).
	 */
	int getCountWithChildren() {
		return getChildrenCount() + count_;
	}

	/**
	 * Total occurrences over this node's origin keys; each long is added into an int.
	 */
	int getOriginsCount() {
		int count = 0;
		for (MutableLong oriCnt : originsMap.values())
			count += oriCnt.toLong();
		return count;
	}

	/**
	 * Recursive sum of getOriginsCount over all descendants, excluding this node itself.
	 */
	int getChildrenOriginsCount() {
		int count = 0;
		for (URLPattern child : children.values()) {
			count += child.getOriginsCount();
			count += child.getChildrenOriginsCount();
		}
		return count;
	}

	/**
	 * Refreshes the childrenCount cache; mergeChildren calls it on a node and on each of its
	 * children.
	 */
	void updateChildrenCount() {
		this.childrenCount = getChildrenCount();
	}

	double hasSimilarChildren(URLPattern other_pattern) {
		return 0;
	}

	static final Pattern patSlash;

	/**
	 * Splits a leaf into more specific patterns. It returns 0 without touching rearranged when the
	 * node has children or at most 5 origin occurrences. Otherwise frequent literal values per
	 * fragment position are combined into new parentless nodes, each with a compiled regex and
	 * recorded in rearranged as CT_Split. Every origin is then moved into its best-ranked matching
	 * pattern. The return value is rearranged.size(), which includes entries the map already held.
	 */
	int reArrangePatFragsLeaf(Map<URLPattern, ArrangeType> rearranged) {
		logger.log(Level.FINER, "--- Enter reArrangePatFragsLeaf " + getPath()
				+ " ---");
		logger.log(Level.FINER, "pattern: " + patFrags);
		logger.log(Level.FINER,
				"patFrags: " + patFrags.toStringDecomposed());
		if (!children.isEmpty())
			return 0;
		long total_count = getOriginsCount();

		if (total_count <= 5)
			return 0;

		int pat_length = patFrags.frags.size();

		TreeMap<Integer, TreeSet<String>> compactPos = new TreeMap<Integer, TreeSet<String>>();

		ArrayList<Integer> compactPos_keys = new ArrayList<Integer>();
		if (patFrags.frags.size() == 3 && patFrags.toString().equals("index.php")) {
			logger.log(Level.FINEST, "XXX");
		}
		// Passing true skips positions whose fragment contains PatDigit when collecting compact
		// values.
		findCompactPos(patFrags, originsMap,
				compactPos, true);
		// Estimated number of combinations: the product of (values + 1) over positions, where the
		// +1 stands for keeping the wildcard. Positions with 3 and 4 values give 4 * 5 = 20.
		// Multiplication stops once the product reaches 1e9, so the long cannot overflow.
		long total_compact_pats = 1L;

		for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos
				.entrySet()) {
			StringBuilder sb = new StringBuilder("--- compactPos: "
					+ compactPosEntry.getKey() + " pats: ");
			for (String compactPosEntryVal : compactPosEntry.getValue()) {
				sb.append(compactPosEntryVal + " ");
			}
			sb.append("---");
			logger.log(Level.FINER, sb.toString());
			if (total_compact_pats < 1000000000L)
				total_compact_pats *= compactPosEntry.getValue().size() + 1;
			compactPos_keys.add(compactPosEntry.getKey());
		}

		// too many combinations: keep only the first two and the last compact positions
		if (total_compact_pats > 999L || patFrags.frags.size() > 15) {
			logger.log(Level.WARNING, patFrags + " of " + getPath() + " " + total_compact_pats + " compact pats, too many!");
			// key_idx < 2 keeps the first two positions and size - key_idx < 2 keeps only the
			// last; with keys 2, 4, 6, 8 only position 6 is removed. Removing from compactPos
			// inside the loop works because the loop walks the separate compactPos_keys list.
			for (int key_idx = 0; key_idx < compactPos_keys.size(); key_idx++)
			{
				if (key_idx < 2 || compactPos_keys.size() - key_idx < 2)
				{
					StringBuilder sb = new StringBuilder();
					TreeSet<String> compactPosOri = compactPos.get(compactPos_keys.get(key_idx));
					for (String ori : compactPosOri)
					{
						sb.append(ori).append(';');
					}
					logger.log(Level.WARNING, "--- keep compactPos: " + key_idx + ":" + compactPos_keys.get(key_idx) + ":" + sb.toString() + " ---");
				} 
				else
				{
					compactPos.remove(compactPos_keys.get(key_idx));
				}
			}
		}

		logger.log(Level.FINER, "--- after findCompactPos ---"
				+ compactPos.size());
		if (!compactPos.isEmpty()) {
			TreeSet<PatFrags> new_patterns = new TreeSet<PatFrags>();
			// Seeded with one empty PatFrags so that buildCompactPatterns can extend it position
			// by position; an unseeded set would stay empty.
			new_patterns.add(new PatFrags());

			logger.log(Level.FINER, "--- compactPos ---");
			for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos
					.entrySet()) {
				logger.log(Level.FINER,
						"compactPos: " + compactPosEntry.getKey());
				StringBuilder sb = new StringBuilder();
				for (String compactPosEntryVal : compactPosEntry.getValue())
					sb.append(compactPosEntryVal + "; ");
				logger.log(Level.FINER, sb.toString());
			}

			buildCompactPatterns(pat_length,
					new_patterns, patFrags, compactPos);

			logger.log(Level.FINER, "--- after buildCompactPatterns ---");
			for (PatFrags newPat : new_patterns) {
				logger.log(Level.FINER, "new_pattern: " + newPat.toString()
						+ "\t" + newPat.toStringDecomposed());
			}
			
			TreeMap<PatFrags, PatternRefineResult> patRefinedResults = new TreeMap<PatFrags, PatternRefineResult>();
			
			// The same overflow condition decides whether runs of wildcards are also collapsed.
			// When refinement yields results their targets replace the built patterns; otherwise
			// patRefinedResults stays empty.
			if  (total_compact_pats > 999L || patFrags.frags.size() > 15)
			{
				patRefinedResults = refineCompactPatterns(new_patterns);
	
				if (!patRefinedResults.isEmpty()) {
					logger.log(Level.FINER,
							"--- after refineCompactPatterns ---");
					new_patterns.clear();
					for (PatternRefineResult result : patRefinedResults.values()) {
						logger.log(Level.FINER, "new_pattern_refine: "
								+ result.target.toString() + "\t"
								+ result.origin.toString());
						new_patterns.add(result.target);
					}
				}
			}
			TreeMap<PatFrags, URLPattern> new_patterns_pat = new TreeMap<PatFrags, URLPattern>();
			
			for (PatFrags newPat : new_patterns) {
				PatternInfo patInfo = new PatternInfo();
				// The fragment list is copied because the constructor derives trait from it. The
				// origin the constructor seeded at count 1 is cleared right after, so only matched
				// origins remain.
				patInfo.patFrags.frags = new ArrayList<String>(newPat.frags);// must clone because trait will operate
				URLPattern newPattern = new URLPattern(patInfo, null);
				newPattern.originsMap.clear();
				try {
					// A pattern whose string is not a valid regex is logged and skipped. It gets
					// neither an entry in rearranged nor a place in new_patterns_pat.
					newPattern.re = Pattern.compile(newPat.toString().replaceAll("\\.", "\\."));
					rearranged.put(newPattern, ArrangeType.CT_Split);
				} catch (PatternSyntaxException e) {
					logger.log(Level.FINER,
							newPat.toString() + " is not a valid re: " + e.getMessage());
					continue;
				}
				
				new_patterns_pat.put(newPat, newPattern);			
			}
			// insert origin into the most detailed pattern
			for (Map.Entry<Origins, MutableLong> oriEntry : originsMap.entrySet()) {
				// Each origin goes to the matching patterns ranked highest by
				// URLPatternTrait.qaComp. Patterns ranked below the best so far are skipped before
				// matching, and a strictly better match clears the candidates. Ties are all kept,
				// so a tied origin is counted in every tied pattern.
				String origin = combineOrigins(oriEntry.getKey());
				URLPatternTrait trait_best_pat = new URLPatternTrait();
				TreeSet<PatFrags> min_wild_pats = new TreeSet<PatFrags>();
				for (Map.Entry<PatFrags, URLPattern> newPatEntry:new_patterns_pat.entrySet()) {
					URLPattern newPat = newPatEntry.getValue();
					if (URLPatternTrait.qaComp.compare(newPat.trait, trait_best_pat) < 0)	// score2 < score1
						continue;
					boolean match = newPat.re.matcher(origin).matches();
					if (!match)
						continue;
					if (URLPatternTrait.qaComp.compare(newPat.trait, trait_best_pat) > 0)
						min_wild_pats.clear();
					trait_best_pat = newPat.trait;
					min_wild_pats.add(newPatEntry.getKey());
				}
				for (PatFrags min_wild_pat : min_wild_pats)
				{
					// For a refined pattern the origins are copied and each merged fragment range
					// is collapsed, so they line up with the shorter target. Other patterns take
					// the origins as they are, and count_ grows by the occurrences either way.
					PatternRefineResult patRefResult = patRefinedResults.get(min_wild_pat); 
					if (patRefResult != null)
					{
						Origins origins = new Origins(oriEntry.getKey());
						for (PatternRefineResult.MergeEntry me : patRefResult.mergeList)
							origins.mergeRange(me.begin, me.end);
						new_patterns_pat.get(min_wild_pat).addOrigins(origins, oriEntry.getValue().toLong());
					}
					else
					{
						new_patterns_pat.get(min_wild_pat).addOrigins(oriEntry.getKey(), oriEntry.getValue().toLong());
					}
					URLPattern pattern = new_patterns_pat.get(min_wild_pat);
					pattern.count_ += oriEntry.getValue().toLong();
				}
				
			}
		}
		logger.log(Level.FINER, "--- Leave reArrangePatFragsLeaf ---");
		return rearranged.size();
	}

	/**
	 * Collapses runs of wildcard fragments into one PatFull fragment and records each collapsed
	 * range in mergeList. A run starts at a wildcard, continues through wildcards and "_", and is
	 * closed by the first other fragment; a run still open at the end of the list is left as it
	 * is. Results are keyed by target, so sources that refine to the same target keep the last
	 * one.
	 */
	static TreeMap<PatFrags, PatternRefineResult> refineCompactPatterns(
			TreeSet<PatFrags> patterns) {
		TreeMap<PatFrags, PatternRefineResult> patterns_refined = new TreeMap<PatFrags, PatternRefineResult>();
		for (PatFrags patfrags : patterns) {
			int merge_begin = -1;
			int merge_end = -1;

			PatternRefineResult patRefResult = new PatternRefineResult();
			patRefResult.origin = patfrags;
			patRefResult.target = new PatFrags(patfrags);
			// merge runs of wildcard fragments into a single PatFull fragment
			for (int i = 0; i < patRefResult.target.frags.size(); i++) {
				if (merge_begin < 0) {
					// indexOf > 0 suffices because every wildcard constant starts with '['.
					if (patRefResult.target.frags.get(i).indexOf("]+") > 0) {
						merge_begin = i;
					}
				} else
					merge_end = i;

				if (patRefResult.target.frags.get(i).indexOf("]+") <= 0 && !patRefResult.target.frags
						.get(i).equals("_")) {

					if (merge_end > merge_begin) {// need to merge

						// step back to the last "_" or "." separator
						for (; merge_end > merge_begin
								&& !patRefResult.target.frags.get(merge_end).equals(
										"_")
								&& !patRefResult.target.frags.get(merge_end).equals(
										"."); merge_end--)
							;

						// Example: [a-z]+ _ [0-9]+ _ [a-z]+ . [a-z]+ closes the run at the "."
						// (index 5), and the step-back stops there at once. Since 5 > 0 + 1, the
						// range 0..5 is replaced by PatFull and MergeEntry(0, 5) is recorded. The
						// merge needs merge_end at least two past merge_begin.
						if (merge_end > merge_begin + 1) {
							patRefResult.target.removeRange(merge_begin, merge_end);
							patRefResult.target.frags.add(merge_begin,
									URLPattern.PatFull);

							patRefResult.mergeList.add(new PatternRefineResult.MergeEntry(
									merge_begin, merge_end));

							// i is set to merge_begin + 1, and the loop increment then moves on to
							// merge_begin + 2.
							i = merge_begin + 1;
						}
					}
					merge_begin = -1;
					merge_end = -1;
				}
			}
			patterns_refined.put(patRefResult.target, patRefResult);
		}
		return patterns_refined;
	}

	/**
	 * Groups this node's literal inner children by their generalized form. It returns 0 when there
	 * are no children or at most 20 origin occurrences below this node. Leaf children and wildcard
	 * children are ignored. The rest are converted by ConvertToPatternInfo into children of a
	 * temporary root and rearranged there, and each resulting pattern goes into rearranged as
	 * CT_Split for reArrangeChildPatFrags to attach to this node.
	 */
	int reArrangePatFragsNonLeaf(Map<URLPattern, ArrangeType> rearranged) {
		logger.log(Level.FINER, "--- Enter reArrangePatFragsNonLeaf "
				+ getPath() + " ---");
		logger.log(Level.FINER, "pattern: " + this.patFrags.toString());
		logger.log(Level.FINER,
				"patFrags: " + this.patFrags.toStringDecomposed());
		if (children.isEmpty()) {
			logger.log(Level.FINER,
					"--- leave reArrangePatFragsNonLeaf: no child");
			return 0;
		}
		int total_count = getChildrenOriginsCount(); // sum of origins of all
													 // its offspring
		if (total_count <= 20)
			return 0;

		URLPattern temp_pat = new URLPattern(
				new PatternInfo("TEMP_PAT_OF_reArrangePatFragsNonLeaf"), null);
		logger.log(Level.FINER,
				"--- Before temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
		logger.log(Level.FINER, "  pattern: " + this.patFrags.toString() + "\t"
				+ this.getPath());
		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			URLPattern child = childEntry.getValue();
			logger.log(Level.FINER,
					"    child before convert: " + child.patFrags.toString()
							+ "\t" + child.getCountWithChildren());
			if (child.children.isEmpty())
				continue;
			if (child.patFrags.toString().indexOf(
					"]+") != -1) {
				logger.log(Level.FINER,
						"iterchild->second->pattern="
								+ child.patFrags.toString() + " "
								+ child.parent.patFrags.toString());
				continue;
			}
			boolean too_many_patfrags = false;
			PatternInfo patInfo = ConvertToPatternInfo(childEntry.getKey()
					.toString());

			// Children that generalize to the same fragments share one temporary node, whose
			// origin counter and count_ accumulate totals from each such child and its
			// descendants.
			if (!temp_pat.children.containsKey(patInfo.patFrags)) {
				URLPattern newPattern = new URLPattern(patInfo, temp_pat);
				newPattern.addOrigins(patInfo.origins,
						child.getOriginsCount() + child.getChildrenOriginsCount());
				newPattern.count_ += child.getCountWithChildren()
						+ child.getChildrenCount();
				temp_pat.children.put(newPattern.patFrags, newPattern);
			} else {
				URLPattern exist = temp_pat.children.get(patInfo.patFrags);
				exist.addOrigins(patInfo.origins,
						child.getOriginsCount() + child.getChildrenOriginsCount());
				exist.count_ += child.getCountWithChildren()
						+ child.getChildrenCount();
			}

		}

		for (Map.Entry<PatFrags, URLPattern> tempChildEntry : temp_pat.children
				.entrySet()) {
			logger.log(Level.FINER,
					"    child after convert: "
							+ tempChildEntry.getKey().toString() + "\t"
							+ tempChildEntry.getValue()
									.getCountWithChildren());
			for (Map.Entry<Origins, MutableLong> oriEntry : this.originsMap
					.entrySet()) {
				logger.log(Level.FINER,
						"\t\t" + oriEntry.getValue().toLong() + "\t"
								+ combineOrigins(oriEntry.getKey()));
			}
		}
		// Treats the generalized children as leaves of the temporary root, so leaf compaction
		// splits them into patterns that keep frequent literal names.
		temp_pat.reArrangeChildPatFrags();
		logger.log(Level.FINER,
				"--- After temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
		logger.log(Level.FINER, "  pattern: " + this.patFrags.toString() + "\t"
				+ this.getPath());
		for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.children
				.entrySet()) {
			logger.log(Level.FINER,
					"    rearranged: " + childEntry.getKey().toString() + "\t"
							+ childEntry.getValue()
									.getCountWithChildren());
			for (Map.Entry<Origins, MutableLong> childOriEntry : childEntry
					.getValue().originsMap.entrySet()) {
				String log_s = childOriEntry.getValue().toLong() + "\t"
						+ combineOrigins(childOriEntry.getKey());
				logger.log(Level.FINEST, log_s);
			}
		}

		// The descendant totals added above are removed again per origin, floored at 0, because
		// those descendants are later moved under the new pattern by moveChildrenTo. The original
		// child is looked up by the origin as fragments or, failing that, by its string.
		for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.children
				.entrySet()) {
			rearranged.put(childEntry.getValue(), ArrangeType.CT_Split);
			URLPattern tempChildPat = childEntry.getValue();
			for (Map.Entry<Origins, MutableLong> childOriEntry : tempChildPat.originsMap
					.entrySet()) {
				Origins origin = childOriEntry.getKey();
				URLPattern childPat = this.children.get(new PatFrags(origin));
				if (childPat == null)
					childPat = this.children.get(new PatFrags(origin
							.toString()));
				if (childOriEntry.getValue().toLong() < childPat
						.getChildrenOriginsCount())
					childOriEntry.getValue().setValue(0L);
				else
					childOriEntry.getValue().subtract(
							childPat.getChildrenOriginsCount());
				if (childEntry.getValue().count_ < childPat
						.getChildrenCount())
					childEntry.getValue().count_ = 0;
				else
					childEntry.getValue().count_ -= childPat
							.getChildrenCount();
			}
		}

		return rearranged.size();
	}

	/**
	 * For each position i, counts how often each origin value appears there, weighted by the
	 * origin counters. It records values that occur at least 5 times and are significant against
	 * the total of all occurrences. A value must also not be a wildcard, must differ from the
	 * fragment itself (so fixed separators never count) and must split into fewer than 5 parts on
	 * "_". Returns the number of positions found.
	 */
	static int findCompactPos(PatFrags patFrags,
			TreeMap<Origins, MutableLong> originsMap,
			TreeMap<Integer, TreeSet<String>> compactPos,
			boolean too_many_patfrags) {
		long total_count = 0; // used to set the threshold of low freq
		for (MutableLong originsValue : originsMap.values())
			total_count += originsValue.toLong();

		for (int i = 0; i < patFrags.frags.size(); i++) {
			if (too_many_patfrags
					&& patFrags.frags.get(i).indexOf(PatDigit) != -1) {
				// eliminate unreliable compact positions on digit fragments
				continue;
			}
			TreeMap<String, MutableLong> fragCount = new TreeMap<String, MutableLong>();
			for (Map.Entry<Origins, MutableLong> originsEntry : originsMap
					.entrySet()) {
				Origins origins = originsEntry.getKey();
				MutableLong oldCnt = fragCount.get(origins.getOriginAt(i));
				if (oldCnt == null) {
					oldCnt = new MutableLong();
					fragCount.put(originsEntry.getKey().getOriginAt(i),
							oldCnt);
				}
				oldCnt.add(originsEntry.getValue());
			}
			for (Map.Entry<String, MutableLong> fragEntry : fragCount
					.entrySet()) {
				String frag = fragEntry.getKey();
				long count = fragEntry.getValue().toLong();
				// Example: with 200 occurrences in total, a value seen 15 times fails because 15 *
				// 10 < 200, while one seen 20 times passes.
				if (count < 5 || !isSignificant(total_count, count)
						|| frag.indexOf("]+") != -1
						|| frag.equals(patFrags.frags.get(i))
						|| frag.split("_", 5).length > 4) {
					continue;
				}
				
				TreeSet<String> compactPosSet = compactPos.get(i);
				if (compactPosSet == null) {
					compactPosSet = new TreeSet<String>();
					compactPos.put(i, compactPosSet);
				}
				compactPosSet.add(frag);

			}
		}
		return compactPos.size();
	}

	/**
	 * Expands new_patterns into the Cartesian product over positions 0..pat_length-1. At each
	 * position every partial pattern is extended by each compact value, plus the wildcard itself
	 * when the fragment is one, or only by the original fragment when no set applies. Example:
	 * [a-z]+ . [a-z]+ with {list, show} at position 0 gives list.[a-z]+, show.[a-z]+ and
	 * [a-z]+.[a-z]+. Returns the final count.
	 */
	static int buildCompactPatterns(int pat_length,
			TreeSet<PatFrags> new_patterns, PatFrags patfrags,
			TreeMap<Integer, TreeSet<String>> compactPos) {
		for (int i = 0; i < pat_length; i++) { // calculate the combination of
											   // all compact frags and wild
											   // compact frags
			TreeSet<String> compactFragSet = compactPos.get(i);
			// Compact values are ignored at digit positions and at letter positions with more than
			// 50 values. Below, they are also ignored at alphanumeric positions with more than 5
			// values when over half of them look like hashes.
			if (compactFragSet != null && patfrags.frags.get(i).equals(PatDigit))
				compactFragSet = null;
			if (compactFragSet != null
					&& patfrags.frags.get(i).equals(PatAlpha)
					&& compactFragSet.size() > 50)
				compactFragSet = null;

			// skip positions whose compact frags are mostly hex (md5-like) strings
			if (compactFragSet != null
					&& patfrags.frags.get(i).equals(PatAlphaDigit)
					&& compactFragSet.size() > 5) {
				Pattern re = null;
				try {
					re = Pattern.compile(PatMD5);
					int matches = 0;
					for (String compactFrag : compactFragSet) {
						if (compactFrag.length() < 8)
							continue;
						else {
							boolean match = true;
							match = re.matcher(compactFrag).matches();
							if (match)
								matches++;
						}
					}
					// Only values of 8 or more characters made wholly of a-f0-9 count. With 4 such
					// values among 6, 8 > 6 holds and the position stays a plain wildcard.
					if (matches * 2 > compactFragSet.size())
						compactFragSet = null;

				} catch (Exception e) {
				}
			}
			TreeSet<PatFrags> new_patterns_temp = new TreeSet<PatFrags>();
			for (PatFrags newPat : new_patterns) {
				if (compactFragSet == null) {
					PatFrags patfrags_new = new PatFrags(newPat);
					patfrags_new.frags.add(patfrags.frags.get(i));
					new_patterns_temp.add(patfrags_new);
				} else {
					for (String compactFrag : compactFragSet) {
						PatFrags patfrags_new = new PatFrags(newPat);
						patfrags_new.frags.add(compactFrag);
						new_patterns_temp.add(patfrags_new);
					}
					if (patfrags.frags.get(i).indexOf("]+") != -1) {
						PatFrags patfrags_new = new PatFrags(newPat);
						patfrags_new.frags.add(patfrags.frags.get(i));
						new_patterns_temp.add(patfrags_new);
					}
				}
			}
			// The set is replaced wholesale each round; TreeSet ordering also drops duplicate
			// combinations.
			new_patterns.clear();
			new_patterns.addAll(new_patterns_temp);
		}
		for (PatFrags newPat : new_patterns) {
			logger.log(Level.FINER,
					"<<-RTN of buildCompactPatterns: " + newPat.toString()
							+ " patfrags: " + newPat.toStringDecomposed());
		}
		return new_patterns.size();
	}

	// called when a node receive all requests from its children
	public boolean reArrangeChildPatFrags() {
		// Works bottom-up, then top-down. Each child is rearranged recursively and offered to
		// reArrangePatFragsLeaf; a child that splits is removed and its patterns added, merged
		// with any child or result having the same fragments. Empty children are pruned, and
		// reArrangePatFragsNonLeaf groups the inner children, whose subtrees move under the new
		// patterns. Finally every child is processed once more. Always returns false.
		logger.log(Level.FINER, "--- Enter reArrangeChildPatFrags of "
				+ getPath() + " ---");
		logger.log(Level.FINER, "pattern: " + patFrags.toString());
		logger.log(Level.FINER,
				"patFrags: " + patFrags.toStringDecomposed());

		TreeSet<PatFrags> to_be_deleted = new TreeSet<PatFrags>();
		TreeMap<PatFrags, URLPattern> to_be_added = new TreeMap<PatFrags, URLPattern>();

		if (patFrags.toString().equals("channel")) {
			logger.log(Level.FINEST, "XXX");
		}

		// Iterates over a snapshot; this.children is changed only after the loop, through
		// to_be_deleted and to_be_added.
		TreeMap<PatFrags, URLPattern> childrenForIter = new TreeMap<PatFrags, URLPattern>(children);

		for (Map.Entry<PatFrags, URLPattern> childEntry : childrenForIter.entrySet()) {
			URLPattern child = childEntry.getValue();
			child.reArrangeChildPatFrags();

			// A fresh map for each child. URLPattern compares by fragments, so results with equal
			// fragments collapse to one key.
			TreeMap<URLPattern, ArrangeType> rearranged = new TreeMap<URLPattern, ArrangeType>();
			if (child.originsMap.get(new Origins("cn")) != null && child.originsMap.get(new Origins("cn")).intValue() == 29)
				System.err.println("Breakpoint");
			child.reArrangePatFragsLeaf(rearranged);			
			
			if (!rearranged.isEmpty()) {
				to_be_deleted.add(child.patFrags);
				logger.log(Level.FINER,
						"--- del child: " + child.patFrags);
				for (Map.Entry<URLPattern, ArrangeType> reEntry : rearranged.entrySet()) {
					URLPattern rePattern = reEntry.getKey();

					logger.log(Level.FINER,
							"--- add child: " + rePattern.patFrags);
					logger.log(Level.FINER,
							"--- add child patFrags: "
									+ rePattern.patFrags
											.toStringDecomposed());

					// Two children may yield the same pattern; the later one's count, children and
					// origins are folded into the first.
					URLPattern addedPat = to_be_added.get(rePattern.patFrags);
					if (addedPat == null)
						to_be_added.put(rePattern.patFrags, rePattern);
					else {
						addedPat.count_ += rePattern.count_;
						moveChildrenTo(addedPat, rePattern, false);
						moveOriginsTo(addedPat, rePattern);
					}
				}
			}
		}
		// process of rearranged or to_be_delete
		if (patFrags.toString().equals("v_olist"))
			System.err.println("breakpoint");
		for (PatFrags delPatFrags : to_be_deleted)
			children.remove(delPatFrags);
		for (Map.Entry<PatFrags, URLPattern> reEntry : to_be_added.entrySet()) {
			PatFrags rearrangedPatFrags = reEntry.getKey(); // now it's a re
															// like
															// PatFrags
			if (rearrangedPatFrags.toString().equals("[a-z0-9_]+.[a-z]+"))
				System.err.println("breakpoint");
			// An added pattern equal to a surviving child is merged into it instead of replacing
			// it, so that child's subtree is kept.
			URLPattern correspondingChild = children.get(rearrangedPatFrags);
			if (correspondingChild != null) {
				URLPattern tempChild = reEntry.getValue();
				correspondingChild.count_ += tempChild.count_;
				moveChildrenTo(correspondingChild, tempChild, false);
				moveOriginsTo(correspondingChild, tempChild);
			} else {
				reEntry.getValue().parent = this;
				children.put(reEntry.getKey(), reEntry.getValue());
			}
		}
		to_be_deleted.clear();
		to_be_added.clear();

		// Prunes children whose own and descendant counts sum below 1, recursing into the ones
		// kept.
		cleanEmptyChildren(false);

		TreeMap<URLPattern, ArrangeType> rearranged = new TreeMap<URLPattern, ArrangeType>();

		if (patFrags.toString().equals("tuan.360buy.com") && this.parent == null) {
			logger.log(Level.FINEST, "XXX");
			URLPattern teamPat = children.get(new PatFrags("team"));
			logger.log(Level.FINER, teamPat.patFrags.toString());
		}
		if (this.toString().equals("about"))
			System.err.println("DEBUG");
		reArrangePatFragsNonLeaf(rearranged);

		if (!rearranged.isEmpty()) {
			logger.log(Level.FINER,
					"--- After called reArrangePatFragsNonLeaf ---");
			logger.log(Level.FINER,
					"pattern: " + this.patFrags + "\t" + getPath());
			logger.log(Level.FINER,
					"  count: " + getCountWithChildren());
			logger.log(Level.FINER, "  rearranged: ");
			for (URLPattern urlPat : rearranged.keySet())
				logger.log(Level.FINER,
						"    " + urlPat.patFrags);
			for (URLPattern urlPat : rearranged.keySet()) {
				logger.log(Level.FINER,
						"--- Will process rearranged ---");
				
				logger.log(Level.FINER, "writing");
				StringBuilder sb_out = new StringBuilder();
				urlPat.write(sb_out);
				logger.log(Level.FINER, sb_out.toString());
				logger.log(Level.FINER, "writing2");

				if (urlPat.patFrags.toString().equals("team")
						&& patFrags.toString().equals("team")) {
					System.err.println("team");
				}
				
				// A rearranged pattern matching an existing child: the subtrees of the literal
				// children named by its origins move into that child, skipping the child itself.
				if (children.containsKey(urlPat.patFrags)) {
					logger.log(Level.FINER,
							"nonleaf rearranged existing: " + urlPat.patFrags + " of " + patFrags);
					if (urlPat.patFrags.toString().equals("team")
							&& patFrags.toString().equals("tuan.360buy.com")) {
						System.err.println("team");
					}
					URLPattern pat_dup = urlPat;
					URLPattern pat_ori = children.get(urlPat.patFrags);
					for (Origins origins : pat_dup.originsMap.keySet()) {
						logger.log(Level.FINER,
								"nonleaf origins: " + origins);
						URLPattern pat_child = children.get(new PatFrags(origins));
						if (pat_child == null)
							pat_child = children.get(new PatFrags(origins
							.toString()));
						if (pat_child != pat_ori)
							moveChildrenTo(pat_ori, pat_child, false);
					}
				} else {
					// A new pattern: parent is set now, but it joins children only after the loop.
					// The subtrees of the literal children named by its origins move under it, and
					// desc_counter lowers its count_ by each moved subtree.
					logger.log(Level.FINER,
							"nonleaf rearranged new: " + urlPat.patFrags + " of " + this.patFrags);
					to_be_added.put(urlPat.patFrags, urlPat);
					URLPattern pat_new = urlPat;
					pat_new.parent = this;
					logger.log(Level.FINER,
							"  count of pat_new: " + pat_new.getCountWithChildren());
					for (Origins origins : pat_new.originsMap.keySet()) {
						logger.log(Level.FINER,
								"nonleaf origins: " + origins);
						PatFrags childPatFrags = new PatFrags(origins.toString());
						URLPattern pat_child = children.get(childPatFrags); 
						moveChildrenTo(pat_new, pat_child, true);
					}
				}
			}
			logger.log(Level.FINER,
					"--- Finish process rearranged ---");
			logger.log(Level.FINER,
					"  count: " + getCountWithChildren());
		}

		// Attaching only after the loop keeps children unchanged while rearranged patterns are
		// still being resolved against it.
		for (Map.Entry<PatFrags, URLPattern> addEntry : to_be_added.entrySet()) {
			logger.log(Level.FINER,
					"nonleaf add child: " + addEntry.getKey() + " to "
							+ this.patFrags);
			children.put(addEntry.getKey(), addEntry.getValue());
			addEntry.getValue().parent = this;
		}

		cleanEmptyChildren(false);
		// Second pass over the final children, so newly attached patterns and merged subtrees are
		// rearranged too.
		for (URLPattern childPat : children.values()) {
			logger.log(Level.FINER, "will call reArrangeChildPatFrags on "
					+ childPat.patFrags + " of \"" + this.patFrags + "\"");
			childPat.reArrangeChildPatFrags();
		}
		logger.log(Level.FINER, "--- Leave reArrangeChildPatFrags ---");
		return false;
	}

	/**
	 * Folds children that are not significant against this node into it: each such child's
	 * whole-subtree count_ is added to this count_ and the child is removed. Removal waits until
	 * the scan is over, so children is not changed while being iterated.
	 */
	void mergeChildren() {
		updateChildrenCount();
		TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();

		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			URLPattern childPat = childEntry.getValue();
			childPat.updateChildrenCount();
			if (childPat.isSignificant()) {
				logger.log(Level.FINER,
						"is significant: " + childEntry.getKey().toString()
								+ " of " + getPath());
				{
					continue;
				}
			} else {
				logger.log(Level.FINER,
						"is not significant: " + childPat.getCountWithChildren()
								+ ":" + getCountWithChildren() + " "
								+ childEntry.getKey() + " of " + getPath());
				to_be_merged.add(childEntry.getKey());
			}
		}

		for (PatFrags mergePatFrags : to_be_merged) {
			logger.log(Level.FINER, "merge: " + mergePatFrags);
			MutableLong cml = new MutableLong(count_);
			children.get(mergePatFrags).addTotalTo(cml);
			count_ = cml.intValue();
			children.remove(mergePatFrags);
		}
	}

	/**
	 * Moves every child of pat_src under pat_dst. A child whose fragments are new to pat_dst is
	 * relinked; otherwise its origins, count_ and, recursively, its children merge into the
	 * existing one. With desc_counter, pat_dst.count_ drops by each moved child's
	 * getCountWithChildren() plus getChildrenCount(), floored at 0. pat_src ends with no children.
	 */
	static void moveChildrenTo(URLPattern pat_dst, URLPattern pat_src, boolean desc_counter) {
		TreeMap<PatFrags, URLPattern> src_children = pat_src.children;
		TreeMap<PatFrags, URLPattern> dst_children = pat_dst.children;
		for (Map.Entry<PatFrags, URLPattern> srcChildEntry : src_children.entrySet()) {
			URLPattern pat_mov = srcChildEntry.getValue();
			if (!dst_children.containsKey(srcChildEntry.getKey())) {
				logger.log(Level.FINER, "moving new children: " + pat_mov.patFrags);
				dst_children.put(pat_mov.patFrags, pat_mov);
				pat_mov.parent = pat_dst;
				if (desc_counter) {
					int count = pat_mov.getCountWithChildren();
					count += pat_mov.getChildrenCount();
					if (pat_dst.count_ < count)
						pat_dst.count_ = 0;
					else
						pat_dst.count_ -= count;					
				}
			} else {
				logger.log(Level.FINER, "moving exist children: " + pat_mov.patFrags);
				URLPattern pat_exist = dst_children.get(pat_mov.patFrags);
				moveOriginsTo(pat_exist, pat_mov);

				pat_exist.count_ += pat_mov.count_;
				moveChildrenTo(pat_exist, pat_mov, false);

				if (desc_counter) 
				{
					int count = pat_mov.getCountWithChildren();
					count += pat_mov.getChildrenCount();
					if (pat_dst.count_ < count)
						pat_dst.count_ = 0;
					else
						pat_dst.count_ -= count;
				}
			}
		}
		src_children.clear();
	}
	
	/**
	 * Adds every origin counter of pat_src into pat_dest; pat_src keeps its own map.
	 */
	static void moveOriginsTo(URLPattern pat_dest, URLPattern pat_src) {
		for (Map.Entry<Origins, MutableLong> srcOriEntry : pat_src.originsMap.entrySet()) {
			pat_dest.addOrigins(srcOriEntry.getKey(), srcOriEntry.getValue().toLong());
		}
	}

	Map<PatFrags, URLPattern> getChildren() {
		return children;
	}

	/**
	 * Sums count_ over all descendants, then lets UrlPatternUtility.patCountMap override the
	 * result when it holds an entry for this node's no-host path, narrowing that value to int. The
	 * method recurses, so each level does its own lookup, and a mapped node's value replaces
	 * whatever its descendants summed to.
	 */
	int getChildrenCount() {
		int count = 0;
		for (URLPattern child : children.values()) {
			count += child.getChildrenCount();
			count += child.count_;
		}
		
		String path = getPathNoHost(); // minus the host part
		UrlPatternUtility.PatternCount pc = UrlPatternUtility.patCountMap.get(path);

		if (pc != null) {
			count = (int) pc.count_parent_total_with_sub;
			logger.log(Level.FINER, "GOT COUNT FROM MAP: " + path + "\t"
					+ count);
		}
		return count;
	}

	void clearChildren() {
		children.clear();
	}

	/**
	 * A child is removed when its getCountWithChildren() plus getChildrenCount() is below 1; kept
	 * children are cleaned recursively unless self_only. Keys are collected first and removed
	 * afterwards, because removing from a TreeMap while iterating it throws
	 * ConcurrentModificationException.
	 */
	void cleanEmptyChildren(boolean self_only) {
		TreeSet<PatFrags> to_be_removed = new TreeSet<PatFrags>();

		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			long count = childEntry.getValue().getCountWithChildren() + childEntry.getValue().getChildrenCount();

			if (count < 1) {
				to_be_removed.add(childEntry.getKey());
			} else {
				if (!self_only)
					childEntry.getValue().cleanEmptyChildren(self_only);
			}
		}

		for (PatFrags remove : to_be_removed)
			children.remove(remove);
	}
	void cleanOriginsMap(boolean self_only) {
		if (self_only)
			return ;
		for (URLPattern child : children.values())
		{
			child.cleanOriginsMap(self_only);
		}
	}

	/**
	 * The root is always significant; any other node is judged by its own-plus-descendant count
	 * against its parent's.
	 */
	boolean isSignificant() {
		if (parent == null)
			return true;

		long parent_count = parent.getCountWithChildren();

		long my_count = getCountWithChildren();

		return isSignificant(parent_count, my_count);
	}

	/**
	 * Tiered ratio test: the larger base is, the smaller the share value needs. value must reach
	 * base/2 when base ≤ 100, base/10 up to 1000 and base/30 up to 10000. Above that it needs
	 * base/100, base/500 and base/2500, and base/12500 once base exceeds 10 million. Example: base
	 * 5000 needs value * 30 ≥ 5000, so 166 fails and 167 passes.
	 */
	static boolean isSignificant(long base, long value) {
		if (base > 10000000) {
			if (value * 12500 < base) {
				return false;
			}
		} else if (base > 1000000) {
			if (value * 2500 < base) {
				return false;
			}
		} else if (base > 100000) {
			if (value * 500 < base) {
				return false;
			}
		} else if (base > 10000) {
			if (value * 100 < base) {
				return false;
			}
		} else if (base > 1000) {
			if (value * 30 < base) {
				return false;
			}
		} else if (base > 100) {
			if (value * 10 < base) {
				return false;
			}
		} else {
			if (value * 2 < base) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Path below the root, e.g. "/list/[0-9]+" for root, list, [0-9]+, and "/" for the root
	 * itself; this is the key getChildrenCount looks up in UrlPatternUtility.patCountMap.
	 */
	String getPathNoHost() {
		String result = "";
		Stack<String> path = new Stack<String>();
		URLPattern pattern = this;

		// get path from current URLPattern to the root URLPattern
		while (pattern != null) {
			path.push(pattern.patFrags.toString());
			pattern = pattern.parent;
		}

		path.pop(); // remove host part of url pattern
		if (!path.empty()) {
			while (!path.empty()) {
				result += "/";
				result += path.pop();
			}
		} else
			// path of top URLPattern
		{
			result += "/";
		}
		return result;
	}
	/**
	 * Root fragment, a tab, then the same path getPathNoHost builds; used in log messages.
	 */
	String getPath() {
		String result = "";
		Stack<String> path = new Stack<String>();
		URLPattern pattern = this;

		while (pattern != null) {
			path.push(pattern.patFrags.toString());
			pattern = pattern.parent;
		}
		result += path.pop();
		result += "\t";
		
		if (!path.empty()) {
			while (!path.empty()) {
				result += "/";
				result += path.pop();
			}
		} else
		{
			result += "/";
		}
		return result;
	}

	@Override
	public String toString() {
		return patFrags.toString();
	}

	/**
	 * Returns null when the host is missing or shorter than 4 characters. The path with its query
	 * string is split on "/", and a path that splits into nothing, such as "/", becomes a single
	 * empty segment. The host itself is not inserted; the segments go below rootPattern.
	 */
	static URLPattern insertUrl(String url, URLPattern rootPattern) {
		URLPattern thePattern = null;

		String host = URLUtils.getDomainWithoutPort(url);
		if (host == null || host.length() < 4)
			return null;

		String path = URLUtils.getPathWithQueryString(url);
		ArrayList<String> urlSegs = new ArrayList<String>(8);
		String segs[] = patSlash.split(path);
		for (String seg : segs) {
			urlSegs.add(seg);
			// The check follows the add, so the loop stops after the 8th segment.
			if (urlSegs.size() > 7)
				break;
		}
		if (urlSegs.isEmpty())
			urlSegs.add("");
		thePattern = rootPattern.insertToChildren(urlSegs, 0);

		return thePattern;
	}

	/**
	 * Scoring data derived from patFrags in the constructor; reArrangePatFragsLeaf ranks candidate
	 * patterns by it.
	 */
	URLPatternTrait trait = new URLPatternTrait();
	/**
	 * Concrete values seen for this pattern, each with how often it was seen.
	 */
	TreeMap<Origins, MutableLong> originsMap = new TreeMap<Origins, MutableLong>();

	/**
	 * Children keyed by their fragments, as put there by the constructor and the move methods.
	 */
	TreeMap<PatFrags, URLPattern> children = new TreeMap<PatFrags, URLPattern>();
	URLPattern parent = null;
	/**
	 * URLs attributed directly to this node, adjusted by merges and moves.
	 */
	int count_ = 0;
	int childrenCount = 0; // childrenCount cache

	PatFrags patFrags;
	/**
	 * Compiled regex of patFrags, set only for patterns built in reArrangePatFragsLeaf.
	 */
	Pattern re;

	/**
	 * Adds count to the counter for origins, creating it at 0 first, so the same Origins key never
	 * appears twice.
	 */
	public void addOrigins(Origins origins, long count) {
		MutableLong cnt = originsMap.get(origins);
		if (cnt == null) {
			cnt = new MutableLong(0);
			originsMap.put(origins, cnt);
		}
		cnt.add(count);
	}

	/**
	 * Ordering and TreeMap key identity depend on patFrags alone, so two nodes with equal
	 * fragments count as the same key.
	 */
	@Override
	public int compareTo(URLPattern o) {
		return this.patFrags.compareTo(o.patFrags);
	}

	/**
	 * Reads log lines written by buildCompactPatterns and rebuilds each pattern from the text
	 * after "patfrags: ". It drops the last character and splits the rest on ";", then prints what
	 * refineCompactPatterns makes of the patterns.
	 */
	public static void main(String[] args) throws IOException {
		BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream("/DATA/jdoe/workspace/urls.www.youku.com.out")));
		String line = "c;_;[0-9]+;_;a;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+";
		TreeSet<PatFrags> patterns = new TreeSet<PatFrags>();
		while ((line = br.readLine()) != null) {
			if (!line.startsWith("<<-RTN of buildCompactPatterns:"))
				continue;
			int start = line.indexOf("patfrags: ") + 10;
			String pf = line.substring(start, line.length() - 1);
			String splits[] = pf.split(";");
			PatFrags patfrags = new PatFrags(Arrays.asList(splits));

			patterns.add(patfrags);
		}
		br.close();
		TreeMap<PatFrags, PatternRefineResult> patterns_refined = refineCompactPatterns(patterns);
		for (Map.Entry<PatFrags, PatternRefineResult> refinedEntry : patterns_refined
				.entrySet()) {
			System.out.println("Origin: " + refinedEntry.getKey().toString());
			System.out.println("Target: " + refinedEntry.getValue().toString());
		}
	}

}
