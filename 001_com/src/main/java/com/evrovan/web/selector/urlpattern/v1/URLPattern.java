/*
 * Builds and reshapes a tree of URL patterns: the root node holds a host, and each lower node
 * holds one path segment, kept as pattern fragments (literal text or wildcard character classes).
 * insertUrl walks a URL's segments down the tree, creating nodes as needed, and records each
 * concrete segment value in the node's originsMap with a hit count. reArrangeChildPatFrags then
 * restructures the tree depth-first. On leaves it splits a generic wildcard shape into more
 * specific shapes for frequent values. On inner nodes it groups literal sibling directories by
 * their converted shape and moves their subtrees under the new nodes. Counts propagate through
 * count_ and getChildrenCount, and write/store flatten the tree into text lines or a host-to-paths
 * map.
 */
package com.evrovan.web.selector.urlpattern.v1;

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
	 * Tags stored as values in the rearranged maps passed between the rearrangement methods.
	 */
	enum ArrangeType {
		CT_Revert, CT_Merge, CT_Split
	}

	/**
	 * Shared by every instance and configured once in the static block below.
	 */
	static Logger logger;

	/**
	 * Accepts every record, so only logger and handler levels decide what is printed.
	 */
	static class LogFilter implements Filter {
		@Override
		public boolean isLoggable(LogRecord record) {
			return true;
		}
	}

	/**
	 * String form of an origin tuple, the text the compiled pattern regexes are matched against.
	 */
	static String combineOrigins(final Origins origins) {
		return origins.toString();
	}

	/**
	 * Sums the hit counts over all origin tuples, adding each count through intValue().
	 */
	static int countOriginsMap(final Map<Origins, MutableLong> origins_map) {
		int count = 0;
		for (MutableLong cnt : origins_map.values()) {
			count += cnt.intValue();
		}
		return count;
	}

	static {
		// Parent handlers are switched off so records go only to the console handler added here
		// and are not also printed by the root logger.
		logger = Logger.getAnonymousLogger();
		final Handler h = new ConsoleHandler();
		logger.addHandler(h);
		logger.setFilter(new LogFilter());
		logger.setUseParentHandlers(false);
	}

	/**
	 * Shape statistics filled in by the constructor; URLPatternTrait.qaComp compares them when a
	 * leaf split picks the best matching pattern for an origin.
	 */
	URLPatternTrait trait = new URLPatternTrait();

	/**
	 * The wildcard fragment strings ConvertToPatternInfo and the split logic produce and compare
	 * against by exact string equality.
	 */
	public static final String PatDigit = "[0-9]+";

	public static final String PatAlpha = "[a-z]+";

	public static final String PatAlphaDigit = "[a-z0-9]+";

	public static final String PatFull = "[a-z0-9_]+";

	/**
	 * Used only as a test for hex-looking values in buildCompactPatterns.
	 */
	public static final String PatMD5 = "[a-f0-9]+";

	/**
	 * Concrete value tuples seen for this node's fragment shape, mapped to how many times each was
	 * inserted.
	 */
	TreeMap<Origins, MutableLong> originsMap = new TreeMap<Origins, MutableLong>();

	PatFrags patFrags;

	/**
	 * Keyed by the child's fragments, so two children with equal fragments cannot coexist; a newer
	 * node replaces the older one in this map.
	 */
	TreeMap<PatFrags, URLPattern> children = new TreeMap<PatFrags, URLPattern>();

	URLPattern parent = null;

	/**
	 * Hit counter for this node alone; it is set through setCounter or accumulated by the
	 * rearrangement and merge methods, and is not changed by insertUrl.
	 */
	int count_ = 0;

	/**
	 * Cached copy of getChildrenCount(), written only by updateChildrenCount.
	 */
	int childrenCount = 0;

	/**
	 * Set only on nodes created by a leaf split, where it is used to match origin strings; other
	 * nodes leave it null.
	 */
	Pattern re;

	/**
	 * Registers itself in the parent's children map immediately, replacing any sibling with equal
	 * fragments, and starts with a single origin counted once.
	 */
	public URLPattern(final PatternInfo patInfo, final URLPattern parent) {
		this.parent = parent;
		this.patFrags = patInfo.getPatFrags();
		this.originsMap.put(patInfo.getOrigins(), new MutableLong(1));
		if (parent != null) {
			parent.children.put(patFrags, this);
		}
		// A fragment containing "]+" is a wildcard: it adds its length minus one to
		// wildpart_length and only 1 to total_min_len, since it matches at least one character.
		// For fragments "[0-9]+", ".", "html", wildpart_count is 1, literal_count is 5 and
		// total_min_len is 6.
		for (String patfrag : patInfo.getPatFrags().getFrags()) {
			if (patfrag.indexOf("]+") != -1) {
				++this.trait.wildpart_count;
				this.trait.wildpart_length += patfrag.length() - 1;
				++this.trait.total_min_len;
			} else {
				this.trait.literal_count += patfrag.length();
				this.trait.total_min_len += patfrag.length();
			}
		}
	}

	/**
	 * Emits one tab-separated line: own count, descendant count, distinct origins, total origin
	 * hits, host, then the path below the host; nodes whose fragments print as empty are skipped.
	 */
	void write(final StringBuilder sb_out) {
		if (patFrags.toString().equals("")) {
			return;
		}

		sb_out.append(count_ + "\t" + getChildrenCount());
		sb_out.append("\t");
		sb_out.append(originsMap.size() + "\t");
		sb_out.append(countOriginsMap(originsMap) + "\t");
		// Collects fragments from this node up to the root so popping yields root first; the
		// root's fragments are the host column, and a root alone prints "/" as its path.
		final Stack<PatFrags> path = new Stack<PatFrags>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags);
			pattern = pattern.parent;
		}
		sb_out.append(path.pop().toString() + "\t");
		if (!path.empty()) {
			while (!path.empty()) {
				sb_out.append('/' + path.pop().toStringFinal(false));
			}
		} else {
			sb_out.append("/");
		}
		sb_out.append("\n");
	}

	/**
	 * Pre-order walk: this node's line comes before its children's lines, and children follow
	 * their fragment order.
	 */
	public void writeAll(final StringBuilder sb_out) {
		write(sb_out);
		for (URLPattern child : children.values()) {
			child.writeAll(sb_out);
		}
	}

	/**
	 * Writes only nodes that have children, stopping descent at the first leaf on each branch.
	 */
	void writeAll_nonleaf(final StringBuilder sb_out) {
		if (children.isEmpty()) {
			return;
		}
		write(sb_out);
		for (URLPattern child : children.values()) {
			child.writeAll_nonleaf(sb_out);
		}
	}

	/**
	 * Pre-order walk that records the path of every node in the subtree, the inner ones included.
	 */
	void storeAll(TreeMap<String, TreeSet<String>> patterns) {
		store(patterns);
		for (URLPattern child : children.values()) {
			child.storeAll(patterns);
		}
	}

	/**
	 * Builds "/seg1/seg2" from the fragments below the root, or "/" for the root itself, and files
	 * it under the root's fragment string.
	 */
	void store(TreeMap<String, TreeSet<String>> patterns) {
		final Stack<String> path = new Stack<String>();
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
		} else {
			path_s = "/";
		}
		// The map must already hold a set for this host; the lookup result is used without a null
		// check.
		patterns.get(site).add(path_s);
	}

	/**
	 * True only when the parent exists and holds more than one child.
	 */
	boolean hasSiblings() {
		if (parent == null) {
			return false;
		}
		if (parent.children.size() > 1) {
			return true;
		}
		return false;
	}

	void setCounter(final int count) {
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
	 * Own count plus the descendant total, which may come from UrlPatternUtility.patCountMap
	 * rather than the tree.
	 */
	int getCountWithChildren() {
		return getChildrenCount() + count_;
	}

	/**
	 * Hit counts are longs but are accumulated into an int, since the compound assignment narrows
	 * each sum.
	 */
	int getOriginsCount() {
		int count = 0;
		for (MutableLong oriCnt : originsMap.values()) {
			count += oriCnt.toLong();
		}
		return count;
	}

	/**
	 * Recursive total of origin hits over all descendants, excluding this node's own origins.
	 */
	int getChildrenOriginsCount() {
		int count = 0;
		for (URLPattern child : children.values()) {
			count += child.getOriginsCount();
			count += child.getChildrenOriginsCount();
		}
		return count;
	}

	void updateChildrenCount() {
		childrenCount = getChildrenCount();
	}

	/**
	 * Creates the counter on first sight of an origin tuple and otherwise adds to it, so equal
	 * tuples accumulate.
	 */
	public void addOrigins(final Origins origins, final long count) {
		MutableLong cnt = originsMap.get(origins);
		if (cnt == null) {
			cnt = new MutableLong(0);
			originsMap.put(origins, cnt);
		}
		cnt.add(count);
	}

	@Override
	public int compareTo(URLPattern o) {
		return patFrags.compareTo(o.patFrags);
	}

	double hasSimilarChildren(final URLPattern other_pattern) {
		return 0;

	}

	/**
	 * Splits a leaf's generic fragment shape into more specific shapes built from frequent origin
	 * values, redistributes the leaf's origin hits among them, and puts each new node into
	 * rearranged; the return value is the map's size.
	 */
	int reArrangePatFragsLeaf(
			final Map<URLPattern, ArrangeType> rearranged) {
		logger.log(Level.FINER, "--- Enter reArrangePatFragsLeaf " + getPath()
				+ " ---");
		logger.log(Level.FINER, "pattern: " + patFrags);
		logger.log(Level.FINER,
				"patFrags: " + (patFrags.toStringDecomposed()));
		// Only leaves are split, and only when they have more than 5 origin hits.
		if (!children.isEmpty()) {
			return 0;
		}

		long total_count = getOriginsCount();
		if (total_count <= 5) {
			return 0;
		}
		int pat_length = patFrags.getSize();

		TreeMap<Integer, TreeSet<String>> compactPos = new TreeMap<Integer, TreeSet<String>>();
		ArrayList<Integer> compactPos_keys = new ArrayList<Integer>();
		if (patFrags.getSize() == 3 && patFrags.toString().equals("index.php")) {
			logger.log(Level.FINEST, "XXX");
		}
		// The true flag makes findCompactPos skip digit positions entirely.
		findCompactPos(patFrags, originsMap, compactPos, true);

		// Counts combinations as the product of (values + 1) per position, the +1 standing for
		// keeping the wildcard; multiplication stops once the product reaches 1e9, preventing long
		// overflow. Positions with 3 and 4 values give 4 * 5 = 20.
		long total_compact_pats = 1;
		for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos
				.entrySet()) {
			StringBuilder sb = new StringBuilder("--- compactPos: "
					+ compactPosEntry.getKey() + " pats: ");
			for (String compactPosEntryVal : compactPosEntry.getValue()) {
				sb.append(compactPosEntryVal + " ");
			}
			sb.append("---");
			logger.log(Level.FINER, sb.toString());
			if (total_compact_pats < 1000000000) {
				total_compact_pats *= (compactPosEntry.getValue().size() + 1);
			}
			compactPos_keys.add(compactPosEntry.getKey());
		}
		// When there are too many combinations or more than 15 fragments, only the first two and
		// the last compact position are kept. Keys [0, 2, 4, 6, 8] keep indexes 0, 1 and 4, so
		// positions 0, 2 and 8.
		if (total_compact_pats > 999 || patFrags.getSize() > 15) {
			logger.log(Level.WARNING, patFrags + " of " + getPath() + " "
					+ total_compact_pats + " compact pats, too many!");
			for (int key_idx = 0; key_idx < compactPos_keys.size(); ++key_idx) {
				if (key_idx < 2 || (compactPos_keys.size() - key_idx) < 2) {
					TreeSet<String> compactPosOri = compactPos
							.get(compactPos_keys.get(key_idx));
					StringBuilder sb = new StringBuilder();
					for (final String ori : compactPosOri) {
						sb.append(ori + ';');
					}
					logger.log(Level.WARNING, "--- keep compactPos: " + key_idx
							+ ":" + compactPos_keys.get(key_idx) + ":"
							+ sb.toString() + " ---");
				} else {
					compactPos.remove(compactPos_keys.get(key_idx));
				}
			}
		}
		logger.log(Level.FINER, "--- after findCompactPos ---"
				+ compactPos.size());
		// new_patterns must start with one empty fragment list, since buildCompactPatterns extends
		// every existing entry per position and an empty set would stay empty.
		if (!compactPos.isEmpty()) {
			TreeSet<PatFrags> new_patterns = new TreeSet<PatFrags>();
			new_patterns.add(new PatFrags());

			logger.log(Level.FINER, "--- compactPos ---");
			for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos
					.entrySet()) {
				logger.log(Level.FINER, "compactPos: "
						+ compactPosEntry.getKey());
				StringBuilder sb = new StringBuilder();
				for (String compactPosEntryVal : compactPosEntry.getValue()) {
					sb.append(compactPosEntryVal + "; ");
				}
				logger.log(Level.FINER, sb.toString());
			}

			buildCompactPatterns(pat_length, new_patterns,
					patFrags, compactPos);
			logger.log(Level.FINER, "--- after buildCompactPatterns ---");
			for (final PatFrags newPat : new_patterns) {
				logger.log(Level.FINER, "new_pattern: " + newPat.toString()
						+ "\t" + newPat.toStringDecomposed());
			}

			// with too many compact patterns, merge wildcard runs into PatFull
			TreeMap<PatFrags, PatternRefineResult> patRefinedResults = new TreeMap<PatFrags, PatternRefineResult>();
			// The trigger is the value computed before trimming, so the same condition that
			// trimmed positions here also collapses wildcard runs.
			if (total_compact_pats > 999 || patFrags.getSize() > 15) {
				patRefinedResults = refineCompactPatterns(new_patterns);
				if (!patRefinedResults.isEmpty()) {
					logger.log(Level.FINER,
							"--- after refineCompactPatterns ---");
					new_patterns.clear();
					for (PatternRefineResult result : patRefinedResults
							.values()) {
						logger.log(
								Level.FINER,
								"new_pattern_refine: "
										+ result.target.toString()
										+ "\t"
										+ result.origin.toString());
						new_patterns.add(result.target);
					}
				}
			}

			// Each candidate becomes a parentless node with no origins; its regex escapes "." so a
			// dot fragment matches only a literal dot. A candidate whose regex does not compile is
			// dropped before it reaches rearranged or the lookup map.
			TreeMap<PatFrags, URLPattern> new_patterns_pat = new TreeMap<PatFrags, URLPattern>();
			for (PatFrags newPat : new_patterns) {
				PatternInfo patInfo = new PatternInfo();
				patInfo.getPatFrags().setFrags(newPat);
				URLPattern newPattern = new URLPattern(patInfo, null);
				newPattern.originsMap.clear();
				try {
					newPattern.re = Pattern.compile(newPat.toString()
							.replaceAll("\\.", "\\\\."));
					rearranged.put(newPattern, ArrangeType.CT_Split);
				} catch (PatternSyntaxException e) {
					logger.log(Level.FINER,
							newPat.toString() + " is not a valid re: "
									+ e.getMessage());
					continue;
				}
				new_patterns_pat.put(newPat, newPattern);
			}
			// Each origin of the leaf is matched against the candidates; only matches whose trait
			// ranks highest under qaComp are kept, and ties are all kept.
			for (Map.Entry<Origins, MutableLong> oriEntry : originsMap
					.entrySet()) {
				String origin = combineOrigins(oriEntry.getKey());
				URLPatternTrait trait_best_pat = new URLPatternTrait();
				TreeSet<PatFrags> min_wild_pats = new TreeSet<PatFrags>();
				for (Map.Entry<PatFrags, URLPattern> newPatEntry : new_patterns_pat
						.entrySet()) {
					URLPattern newPat = newPatEntry.getValue();
					// Candidates ranking below the best match so far are skipped before the regex
					// runs; a strictly better match discards earlier ties.
					if (URLPatternTrait.qaComp.compare(newPat.trait,
							trait_best_pat) < 0) {
						continue;
					}

					boolean match = newPat.re.matcher(origin).matches();
					if (!match) {
						continue;
					}
					if (URLPatternTrait.qaComp.compare(newPat.trait,
							trait_best_pat) > 0) {
						min_wild_pats.clear();
					}
					trait_best_pat = newPat.trait;
					min_wild_pats.add(newPatEntry.getKey());
				}
				// Each chosen pattern receives the origin's full hit count, so an origin tied
				// across two patterns is counted in both.
				for (final PatFrags min_wild_pat : min_wild_pats) {
					PatternRefineResult patRefResult = patRefinedResults
							.get(min_wild_pat);
					// For a refined pattern the origin values inside each merged range are
					// combined with mergeRange, so the origin lines up with the collapsed PatFull
					// fragment.
					if (patRefResult != null) {
						Origins origins = new Origins(oriEntry.getKey());
						for (PatternRefineResult.MergeEntry me : patRefResult.mergeList) {
							origins.mergeRange(me.begin, me.end);
						}
						new_patterns_pat.get(min_wild_pat).addOrigins(origins,
								oriEntry.getValue().toLong());
					} else {
						new_patterns_pat.get(min_wild_pat).addOrigins(
								oriEntry.getKey(), oriEntry.getValue().toLong());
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
	 * For each pattern, replaces every run that starts at a wildcard and continues through
	 * wildcards and "_" by a single PatFull fragment, recording each replaced range in mergeList.
	 * A run is replaced only when a later literal ends it and it spans more than one fragment; a
	 * run reaching the end of the pattern is left as it is.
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
			for (int i = 0; i < patRefResult.target.getSize(); ++i) {
				if (merge_begin < 0) {
					// The test is "> 0" because a wildcard starts with "[", so "]+" never sits at
					// index 0.
					if (patRefResult.target.get(i).indexOf("]+") > 0) {
						merge_begin = i;
					}
				} else {
					merge_end = i;
				}
				if (patRefResult.target.get(i).indexOf("]+") > 0
						|| patRefResult.target.get(i).equals("_")) {
					continue;
				}
				// merge_end is the index of the literal that ended the run and is backed off to
				// the nearest "_" or "." at or before it. For [a-z]+ _ [0-9]+ _ [a-z]+ . html,
				// begin is 0 and end stops at the "." at 5, giving MergeEntry(0, 5).
				if (merge_end > merge_begin) {
					while (merge_end > merge_begin
							&& !patRefResult.target.get(merge_end).equals("_")
							&& !patRefResult.target.get(merge_end).equals(".")) {
						--merge_end;
					}
					if (merge_end > merge_begin + 1) {
						patRefResult.target.removeRange(merge_begin, merge_end);
						patRefResult.target.addFrag(merge_begin, PatFull);
						patRefResult.mergeList.add(new PatternRefineResult.MergeEntry(
								merge_begin, merge_end));
						// Scanning resumes just past the inserted PatFull fragment, since the
						// fragment indexes after it have shifted.
						i = merge_begin + 1;
					}
				}
				merge_begin = -1;
				merge_end = -1;
			}
			patterns_refined.put(patRefResult.target, patRefResult);
		}
		return patterns_refined;
	}

	/**
	 * Groups this node's literal child directories by the shape ConvertToPatternInfo gives their
	 * names, runs the leaf split on those groups under a throwaway root, and returns the resulting
	 * nodes through rearranged with descendant hits subtracted out.
	 */
	int reArrangePatFragsNonLeaf(Map<URLPattern, ArrangeType> rearranged) {
		int pat_arranged = 0;
		logger.log(Level.FINER, "--- Enter reArrangePatFragsNonLeaf "
				+ getPath() + " ---");
		logger.log(Level.FINER, "pattern: " + patFrags.toString());
		logger.log(Level.FINER,
				"patFrags: " + (patFrags.toStringDecomposed()));
		if (children.isEmpty()) {
			logger.log(Level.FINER, "--- leave reArrangePatFragsNonLeaf: no child");
			return 0;
		}
		// Needs more than 20 origin hits among all descendants before anything is grouped.
		int total_count = getChildrenOriginsCount();
		if (total_count <= 20) {
			return 0;
		}
		// The temporary root only collects grouped children and never becomes part of this tree.
		URLPattern temp_pat = new URLPattern(new PatternInfo(
				"TEMP_PAT_OF_reArrangePatFragsNonLeaf"), null);
		logger.log(Level.FINER,
				"--- Before temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
		logger.log(Level.FINER, "  pattern: " + patFrags.toString() + "\t"
				+ getPath());
		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			URLPattern child = childEntry.getValue();
			logger.log(Level.FINER, "    child before convert: "
					+ child.patFrags.toString()+"\t"+child.getCountWithChildren());		
			if (child.children.isEmpty()) {
				continue;
			}
			// Only children that have children and whose fragments have no wildcard are grouped;
			// leaves are left to the leaf split.
			if (child.patFrags.toString().indexOf("]+") != -1) {
				logger.log(Level.FINER, "iterchild->second->pattern="
						+ child.patFrags.toString() + " "
						+ child.parent.patFrags.toString());
			} else {
				// Each origin of a literal child is converted to a wildcard shape; children with
				// the same shape share one temporary node that sums their origin hits and counts.
				for (Origins origin : child.originsMap.keySet()) {
					PatternInfo patInfo = ConvertToPatternInfo(origin
							.toString());
					if (!temp_pat.children.containsKey(patInfo.getPatFrags())) {
						URLPattern newPattern = new URLPattern(patInfo,
								temp_pat);
						newPattern.addOrigins(patInfo.getOrigins(),
								child.getOriginsCount()
										+ child.getChildrenOriginsCount());
						// Adds count_ plus the descendant total twice, since getCountWithChildren
						// already includes getChildrenCount once.
						newPattern.count_ += (child.getCountWithChildren() + child
								.getChildrenCount());
					} else {
						URLPattern exist = temp_pat.children.get(patInfo
								.getPatFrags());
						exist.addOrigins(patInfo.getOrigins(), child.getOriginsCount()+child.getChildrenOriginsCount());
						exist.count_ += (child.getCountWithChildren() + child
								.getChildrenCount());
					}
				}
			}
		}
        for( Map.Entry<PatFrags,URLPattern> tempChildEntry: temp_pat.children.entrySet() ) {
                logger.log(Level.FINER, "    child after convert: "
                                + tempChildEntry.getKey().toString()+"\t"+tempChildEntry.getValue().getCountWithChildren()) ;
				for( Map.Entry<Origins,MutableLong> oriEntry : originsMap.entrySet()) {
						logger.log(Level.FINER, "\t\t"+oriEntry.getValue().toLong()+"\t"+combineOrigins( oriEntry.getKey() ));
                }
        }
		// Runs the full recursive rearrangement on the grouped nodes, which is where the leaf
		// split is applied to them.
		temp_pat.reArrangeChildPatFrags();
		logger.log(Level.FINER,
				"--- After temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
		logger.log(Level.FINER, "  pattern: " + patFrags.toString() + "\t"
				+ getPath());
		for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.children
				.entrySet()) {
			logger.log(Level.FINER, "    rearranged: "
					+ childEntry.getKey().toString() + "\t"
					+ childEntry.getValue().getCountWithChildren());
			for (Map.Entry<Origins, MutableLong> childOriEntry : childEntry
					.getValue().originsMap.entrySet()) {
				String log_s = childOriEntry.getValue().toLong() + "\t"
						+ combineOrigins(childOriEntry.getKey());
				logger.log(Level.FINEST, log_s);
			}
		}
		// Each rearranged node carries hits from whole subtrees; the matching original child's
		// descendant hits and descendant count are subtracted, floored at 0, so only the
		// directory's own hits remain.
		for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.children
				.entrySet()) {
			rearranged.put(childEntry.getValue(), ArrangeType.CT_Split);
			URLPattern tempChildPat = childEntry.getValue();
			for (Map.Entry<Origins, MutableLong> childOriEntry : tempChildPat.originsMap
					.entrySet()) {
				Origins origin = childOriEntry.getKey();
				URLPattern childPat = children.get(new PatFrags(origin));
				if (childPat == null) {
					childPat = children.get(new PatFrags(origin.toString()));
				}
				// The original child is found by the origin tuple or by its string form.
				if (childOriEntry.getValue().toLong() < childPat
						.getChildrenOriginsCount()) {
					childOriEntry.getValue().setValue(0);
				} else {
					childOriEntry.getValue().subtract(
							childPat.getChildrenOriginsCount());
				}
				if (childEntry.getValue().count_ < childPat.getChildrenCount()) {
					childEntry.getValue().count_ = 0;
				} else {
					childEntry.getValue().count_ -= childPat.getChildrenCount();
				}
			}
		}
		pat_arranged = rearranged.size();
		return pat_arranged;
	}

	/**
	 * For each fragment position, finds origin values frequent enough to become a specific
	 * fragment: at least 5 hits, significant against the total hits, not a wildcard, different
	 * from the pattern's own fragment, and with at most three underscores. With 1000 total hits,
	 * isSignificant requires at least 100.
	 */
	static int findCompactPos(final PatFrags patFrags,
			final TreeMap<Origins, MutableLong> originsMap,
			TreeMap<Integer, TreeSet<String>> compactPos,
			boolean too_many_patfrags) {
		long total_count = 0;
		for (MutableLong originsValue : originsMap.values()) {
                total_count += originsValue.toLong();
        }
		for (int i = 0; i < patFrags.getSize(); i++) {
			// With the flag set, digit positions are never made specific.
			if (too_many_patfrags && patFrags.get(i).indexOf("[0-9]+") > -1) {
				continue;
			}
			// Tallies hits per value seen at position i across all origin tuples.
			TreeMap<String, MutableLong> fragCount = new TreeMap<String, MutableLong>();
			// count the origin values seen at position i
			for (Map.Entry<Origins, MutableLong> originsEntry : originsMap
					.entrySet()) {
				Origins origins = originsEntry.getKey();
				final String origin = origins.getOriginAt(i);
				MutableLong oldCnt = fragCount.get(origin);
				if (oldCnt == null) {
					oldCnt = new MutableLong();
					fragCount.put(origin, oldCnt);
				}
				oldCnt.add(originsEntry.getValue());
			}
			for (Map.Entry<String, MutableLong> fragEntry : fragCount
					.entrySet()) {
				String frag = fragEntry.getKey();
				long count = fragEntry.getValue().toLong();
				if (count < 5) {
					continue;
				}
				// split("_", 5) has at most 4 pieces only when the value has at most three
				// underscores.
				if (isSignificant(total_count, count) && frag.indexOf("]+") == -1
						&& (!frag.equals(patFrags.get(i)))
						&& (frag.split("_", 5).length <= 4)) {
					TreeSet<String> compactPosSet = compactPos.get(i);
					if (compactPosSet == null) {
						compactPosSet = new TreeSet<String>();
						compactPos.put(i, compactPosSet);
					}
					compactPosSet.add(frag);
				}
			}
		}
		return compactPos.size();
	}

	/**
	 * Expands new_patterns position by position: each partial pattern is extended with every
	 * frequent value at the position and, for a wildcard fragment, also with the wildcard itself;
	 * positions without accepted values append the original fragment.
	 */
	static int buildCompactPatterns(final int pat_length,
			TreeSet<PatFrags> new_patterns, final PatFrags patfrags,
			final TreeMap<Integer, TreeSet<String>> compactPos) {

		for (int i = 0; i < pat_length; ++i) {
			TreeSet<String> compactOriginSet = compactPos.get(i);
			// Digit wildcards are never specialised, and alpha wildcards are not once they have
			// more than 50 candidate values.
			if (compactOriginSet != null && patfrags.get(i).equals(PatDigit)) {
				compactOriginSet = null;
			}
			if (compactOriginSet != null && patfrags.get(i).equals(PatAlpha)
					&& compactOriginSet.size() > 50) {
				compactOriginSet = null;
			}
			// For alphanumeric wildcards with more than 5 values, the position stays generic when
			// more than half the values are hex strings of at least 8 characters. With 10 values,
			// 6 such matches give 12 > 10, so none are kept.
			if (compactOriginSet != null
					&& patfrags.get(i).equals(PatAlphaDigit)
					&& compactOriginSet.size() > 5) {
				Pattern re = null;
				try {
					re = Pattern.compile(PatMD5);
					int matches = 0;
					for (final String compactFrag : compactOriginSet) {
						if (compactFrag.length() < 8) {
							continue;
						}
						boolean match = re.matcher(compactFrag).matches();
						if (match) {
							++matches;
						}
					}
					if (matches * 2 > compactOriginSet.size()) {
						compactOriginSet = null;
					}
				} catch (Exception e) {
				}
			}
			// Builds the next generation in a separate set because new_patterns is being iterated.
			TreeSet<PatFrags> new_patterns_temp = new TreeSet<PatFrags>();
			for (final PatFrags newPat : new_patterns) {
				if (compactOriginSet == null) {
					PatFrags patfrags_new = new PatFrags(newPat);
					patfrags_new.addFrag(patfrags.get(i));
					new_patterns_temp.add(patfrags_new);
					continue;
				}
				for (final String compactOrigin : compactOriginSet) {
					PatFrags patfrags_new = new PatFrags(newPat);
					patfrags_new.addFrag(compactOrigin);
					new_patterns_temp.add(patfrags_new);
				}
				if (patfrags.get(i).indexOf("]+") != -1) {
					PatFrags patfrags_new = new PatFrags(newPat);
					patfrags_new.addFrag(patfrags.get(i));
					new_patterns_temp.add(patfrags_new);
				}
			}
			new_patterns.clear();
			new_patterns.addAll(new_patterns_temp);
		}
		for (final PatFrags newPat : new_patterns) {
			logger.log(Level.FINER, "<<-RTN of buildCompactPatterns: "
					+ newPat.toString() + " patfrags: "
					+ newPat.toStringDecomposed());
		}
		return new_patterns.size();
	}

	/**
	 * Restructures the subtree depth-first: children are rearranged first, leaf children are split
	 * and replaced, empty nodes are pruned, literal sibling directories are regrouped, and the
	 * rearrangement runs again on the resulting children. It always returns false.
	 */
	public boolean reArrangeChildPatFrags() {
		URLPattern corChild;

		logger.log(Level.FINER, "--- Enter reArrangeChildPatFrags of "
				+ getPath() + " ---");
		logger.log(Level.FINER, "pattern: " + patFrags.toString());
		logger.log(Level.FINER,
				"patFrags: " + (patFrags.toStringDecomposed()));

		TreeSet<PatFrags> to_be_deleted = new TreeSet<PatFrags>();
		TreeMap<PatFrags, URLPattern> to_be_added = new TreeMap<PatFrags, URLPattern>();

		if (patFrags.toString().equals("channel")) {
			logger.log(Level.FINEST, "XXX");
		}

		TreeMap<PatFrags, URLPattern> childrenForIter = new TreeMap<PatFrags, URLPattern>(
				children);
		for (Map.Entry<PatFrags, URLPattern> childEntry : childrenForIter
				.entrySet()) {
			URLPattern child = childEntry.getValue();
			// Recursing before the split means a child's own subtree is already rearranged when
			// the child is examined; reArrangePatFragsLeaf returns without change for children
			// that still have children.
			child.reArrangeChildPatFrags();
			TreeMap<URLPattern, ArrangeType> rearranged = new TreeMap<URLPattern, ArrangeType>();
			if (child.originsMap.get(new Origins("cn")) != null && child.originsMap.get(new Origins("cn")).intValue() == 29) {
				System.err.println("Breakpoint");
			}
			child.reArrangePatFragsLeaf(rearranged);
			if (rearranged.isEmpty()) {
				continue;
			}
			// A split child is replaced by its pieces; pieces with equal fragments coming from
			// different children are merged into one node, adding count, children and origins.
			to_be_deleted.add(child.patFrags);
			logger.log(Level.FINER, "--- del child: " + child.patFrags);
			for (Map.Entry<URLPattern, ArrangeType> reEntry : rearranged
					.entrySet()) {
				URLPattern rePattern = reEntry.getKey();
				logger.log(Level.FINER, "--- add child: " + rePattern.patFrags);
				logger.log(Level.FINER, "--- add child patFrags: "
						+ (rePattern.patFrags.toStringDecomposed()));

				URLPattern addedPat = to_be_added.get(rePattern.patFrags);
				if (addedPat == null) {
					to_be_added.put(rePattern.patFrags, rePattern);
				} else {
					addedPat.count_ += rePattern.count_;
					moveChildrenTo(addedPat, rePattern, false);
					moveOriginsTo(addedPat, rePattern);
				}
			}
		}
		if (patFrags.toString().equals("v_olist")) {
			System.err.println("breakpoint");
		}
		// Deletions run before additions, so a piece whose fragments equal a deleted child's is
		// attached as a new node rather than merged into the removed one.
		for (final PatFrags delPatFrags : to_be_deleted) {
			children.remove(delPatFrags);
		}
		for (Map.Entry<PatFrags, URLPattern> reEntry : to_be_added.entrySet()) {
			PatFrags rearrangedPatFrags = reEntry.getKey();
			if (rearrangedPatFrags.toString().equals("[a-z0-9_]+.[a-z]+")) {
				System.err.println("breakpoint");
			}
			// A piece matching a surviving child is folded into it; otherwise it is attached here
			// with its parent set.
			if ((corChild = children.get(rearrangedPatFrags)) != null) {
				URLPattern tempChild = reEntry.getValue();
				corChild.count_ += tempChild.count_;
				moveChildrenTo(corChild, tempChild, false);
				moveOriginsTo(corChild, tempChild);
			} else {
				reEntry.getValue().parent = this;
				children.put(reEntry.getKey(), reEntry.getValue());
			}
		}
		to_be_deleted.clear();
		to_be_added.clear();

		// Prunes subtrees whose counts total below 1 before regrouping siblings.
		cleanEmptyChildren(false);
		TreeMap<URLPattern, ArrangeType> rearranged = new TreeMap<URLPattern, ArrangeType>();
		if (patFrags.toString().equals("tuan.360buy.com")
				&& (parent == null)) {
			logger.log(Level.FINEST, "XXX");
			URLPattern teamPat = children.get(new PatFrags("team"));
			logger.log(Level.FINER, teamPat.patFrags.toString());
		}
		if (toString().equals("about")) {
			System.err.println("DEBUG");
		}
		reArrangePatFragsNonLeaf(rearranged);
		if (!rearranged.isEmpty()) {
			logger.log(Level.FINER, "--- After called reArrangePatFragsNonLeaf ---");
			logger.log(Level.FINER, "pattern: " + patFrags + "\t" + getPath());
			logger.log(Level.FINER, "  count: " + getCountWithChildren());
			logger.log(Level.FINER, "  rearranged: ");
			for (URLPattern urlPat : rearranged.keySet()) {
				logger.log(Level.FINER, "    " + urlPat.patFrags);
			}
			for (URLPattern urlPat : rearranged.keySet()) {
				logger.log(Level.FINER, "--- Will process rearranged ---");
				logger.log(Level.FINER, "writing");
				StringBuilder sb_out = new StringBuilder();
				urlPat.write(sb_out);
				logger.log(Level.FINER, sb_out.toString());
				logger.log(Level.FINER, "writing2");

				if (urlPat.patFrags.toString().equals("team")
						&& patFrags.toString().equals("team")) {
					System.err.println("team");
				}

				// When a regrouped shape equals an existing child, the subtrees of the grouped
				// originals are moved under that existing child, skipping the child itself.
				if (children.containsKey(urlPat.patFrags)) {
					
					logger.log(Level.FINER, "nonleaf rearranged existing: "
							+ urlPat.patFrags + " of " + patFrags);

					if (urlPat.patFrags.toString().equals("team")
							&& patFrags.toString().equals(
									"tuan.360buy.com")) {
						System.err.println("team");
					}

					URLPattern pat_dup = urlPat;
					URLPattern pat_ori = children
							.get(urlPat.patFrags);
					for (Origins origins : pat_dup.originsMap.keySet()) {
						logger.log(Level.FINER, "nonleaf origins: " + origins);
						URLPattern pat_child = children.get(new PatFrags(origins));
						if (pat_child == null) {
							pat_child = children.get(new PatFrags(origins
									.toString()));
						}
						if (pat_child != pat_ori) {
							moveChildrenTo(pat_ori, pat_child, false);
						}
					}
				} else {
					logger.log(Level.FINER, "nonleaf rearranged new: "
							+ urlPat.patFrags + " of " + patFrags);
					
					to_be_added.put(urlPat.patFrags, urlPat);
					
					// A new shape node is attached here, and each grouped original's children move
					// under it; the true flag lowers the new node's count by the moved subtrees.
					URLPattern pat_new = urlPat;
					pat_new.parent = this;
					
					logger.log(Level.FINER, "  count of pat_new: "
							+ pat_new.getCountWithChildren() + "");
					
					for (Origins origins : pat_new.originsMap.keySet()) {
						logger.log(Level.FINER, "nonleaf origins: " + origins);
						PatFrags childPatFrags = new PatFrags(origins.toString());
						URLPattern pat_child = children.get(childPatFrags);
						moveChildrenTo(pat_new, pat_child, true);
					}
				}
			}
			logger.log(Level.FINER, "--- Finish process rearranged ---");
			logger.log(Level.FINER, "  count: " + getCountWithChildren());
		}
		// Additions are deferred until after the loop over rearranged, and a second prune follows
		// them.
		for (Map.Entry<PatFrags, URLPattern> addEntry : to_be_added.entrySet()) {
			logger.log(Level.FINER,
					"nonleaf add child: " + addEntry.getKey() + " to "
							+ patFrags);
			children.put(addEntry.getKey(), addEntry.getValue());
			addEntry.getValue().parent = this;
		}
		cleanEmptyChildren(false);
		// The second pass rearranges the new structure, including nodes created by the regrouping.
		for (URLPattern childPat : children.values()) {
			logger.log(Level.FINER, "will call reArrangeChildPatFrags on "
						+ childPat.patFrags + " of \"" + patFrags + "\"");
			childPat.reArrangeChildPatFrags();
		}
		logger.log(Level.FINER,"--- Leave reArrangeChildPatFrags ---");
		return false;
	}

	/**
	 * Folds children that are insignificant relative to this node into this node's own count_ by
	 * adding their subtree counts, then removes them; it does not recurse.
	 */
	void mergeChildren() {
		updateChildrenCount();
		TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			URLPattern childPat = childEntry.getValue();
			childPat.updateChildrenCount();
			if (childPat.isSignificant()) {
				logger.log(Level.FINER, "is significant: " + childEntry.getKey().toString()+ " of " + getPath());
				continue;
			}
			logger.log(Level.FINER, "is not significant: "+ childPat.getCountWithChildren()+ ":"+ getCountWithChildren() +" "+ childEntry.getKey()+ " of " + getPath());
			to_be_merged.add(childEntry.getKey());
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
	 * 将pat_src的孩子放到pat_dst中去，如果parent有重复项，则递归
	 * @param pat_dst
	 * @param pat_src
	 * @param desc_counter 是否要在pat_src被移走之后，pat_dst对应减数量
	 */
	static void moveChildrenTo(URLPattern pat_dst, URLPattern pat_src, boolean desc_counter) {
		// When desc_counter is set, each moved subtree's count_ plus twice its descendant total is
		// subtracted from pat_dst.count_, floored at 0; pat_src ends with no children.
		TreeMap<PatFrags, URLPattern> src_children = pat_src.children;
		TreeMap<PatFrags, URLPattern> dst_children = pat_dst.children;
		URLPattern pat_exist, pat_mov;
		for (Map.Entry<PatFrags, URLPattern> srcChildEntry : src_children
				.entrySet()) {
			pat_mov = srcChildEntry.getValue();
			if (!dst_children.containsKey(srcChildEntry.getKey())) {
				logger.log(Level.FINER, "moving new children: " + pat_mov.patFrags);
				dst_children.put(pat_mov.patFrags, pat_mov);
				pat_mov.parent = pat_dst;
				if (desc_counter) {
					int count = pat_mov.getCountWithChildren() + pat_mov.getChildrenCount();
					if (pat_dst.count_ < count) {
						pat_dst.count_ = 0;
					} else {
						pat_dst.count_ -= count;
					}
				}
			} else {
				logger.log(Level.FINER, "moving exist children: " + pat_mov.patFrags);
				pat_exist = dst_children.get(pat_mov.patFrags);
				moveOriginsTo(pat_exist, pat_mov);
				pat_exist.count_ += pat_mov.count_;
				moveChildrenTo(pat_exist,pat_mov, false);
				if (desc_counter) {
					int count = pat_mov.getCountWithChildren()
							+ pat_mov.getChildrenCount();
					if (pat_dst.count_ < count) {
						pat_dst.count_ = 0;
					} else {
						pat_dst.count_ -= count;
					}
				}
			}
		}
		src_children.clear();
	}

	/**
	 * Adds every origin count of pat_src to pat_dest; pat_src keeps its own map.
	 */
	static void moveOriginsTo(URLPattern pat_dest, URLPattern pat_src) {
		for (Map.Entry<Origins,MutableLong> srcOriEntry : pat_src.originsMap
				.entrySet()) {
			pat_dest.addOrigins(srcOriEntry.getKey(), srcOriEntry.getValue().toLong());
		}
	}

	Map<PatFrags, URLPattern> getChildren() {
		return children;
	}

	/**
	 * 
	 * @return 统计子节点有多少个url(不管是origins还是child count)
	 */
	int getChildrenCount() {
		// Sums count_ over all descendants recursively, but an entry for this node's host-less
		// path in UrlPatternUtility.patCountMap replaces the computed total, and descendants'
		// replacements feed into their ancestors' sums.
		int count = 0;
		for (URLPattern child : children.values()) {
			count += child.getChildrenCount();
			count += child.count_;
		}
		String path = this.getPathNoHost();
		UrlPatternUtility.PatternCount pc = UrlPatternUtility.patCountMap.get(path);
		if(pc != null){
			count = (int)pc.count_parent_total_with_sub;
			logger.log(Level.FINER, "GOT COUNT FROM MAP: " + path + "\t" + count);
		}
		return count;
	}

	void clearChildren() {
		children.clear();
	}

	/**
	 * Removes children whose count_ plus twice their descendant total is below 1, and recurses
	 * into the remaining ones unless self_only is set; removal waits until after iteration because
	 * a TreeMap cannot be changed while it is being iterated.
	 */
	void cleanEmptyChildren(boolean self_only) {
		TreeSet<PatFrags> to_be_removed = new TreeSet<PatFrags>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			long count = childEntry.getValue().getCountWithChildren()
					+ childEntry.getValue().getChildrenCount();
			if (count < 1) {
				to_be_removed.add(childEntry.getKey());
			} else if (!self_only) {
				childEntry.getValue().cleanEmptyChildren(self_only);
			}
		}
		for (PatFrags remove : to_be_removed) {
			children.remove(remove);
		}
	}

	void cleanOriginsMap(boolean self_only) {
		if (self_only) {
			return;
		}

		for (URLPattern child : children.values()) {
			child.cleanOriginsMap(self_only);
		}
	}

	/**
	 * The root is always significant; any other node is judged by its total against its parent's
	 * total.
	 */
	boolean isSignificant() {
		if (parent == null)
			return true;

		long parent_count = parent.getCountWithChildren();
		long my_count = getCountWithChildren();

		return isSignificant(parent_count, my_count);
	}

	/**
	 * The required share shrinks as the base grows: 1/2 up to 100, 1/10 up to 1000, 1/30 up to
	 * 10000, 1/100, 1/500 and 1/2500 for the next tiers, and 1/12500 above 10 million. With base
	 * 50000, value must be at least 500.
	 */
	static boolean isSignificant(long base, long value) {
		if (base > 10000000) {
			if ((value * 12500) < base) {
				return false;
			}
		} else if (base > 1000000) {
			if ((value * 2500) < base) {
				return false;
			}
		} else if (base > 100000) {
			if ((value * 500) < base) {
				return false;
			}
		} else if (base > 10000) {
			if ((value * 100) < base) {
				return false;
			}
		} else if (base > 1000) {
            if( (value*30) < base ) {
                return false;
            }
        } else if (base > 100) {
            if( (value*10) < base ) {
                return false;
            }
        } else {
            if( (value*2) < base ) {
                return false;
            }
        }
		return true;
	}

	/**
	 * Like getPath but drops the root's host, so the root yields "/" and a node two levels down
	 * yields "/a/b".
	 */
	String getPathNoHost() {
		String result = "";
		final Stack<String> path = new Stack<String>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags.toString());
			pattern = pattern.parent;
		}
		path.pop();
		if (!path.empty()) {
			while (!path.empty()) {
				result += "/";
				result += path.pop();
			}
		} else {
			result += "/";
		}
		return result;
	}

	/**
	 * Host, a tab, then the slash-joined fragments below the root, or "/" at the root.
	 */
	String getPath() {
		String result = "";
		final Stack<String> path = new Stack<String>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags.toString());
			pattern = pattern.parent;
		}
		result += path.pop() + "\t";
		if (!path.empty()) {
			while (!path.empty()) {
				result += "/";
				result += path.pop();
			}
		} else {
			result += "/";
		}

		return result;
	}

	@Override
	public String toString() {
		return patFrags.toString();
	}

	/**
	 * Reads logged lines from buildCompactPatterns, rebuilds each fragment list by splitting the
	 * text after "patfrags: " on ";" with the last character dropped, and prints what
	 * refineCompactPatterns makes of them.
	 */
	public static void main1(String[] args) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(
						"/DATA/user/workspace/urls.www.youku.com.out")));
		String line = "c;_;[0-9]+;_;a;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+";
		TreeSet<PatFrags> patterns = new TreeSet<PatFrags>();
		while ((line = br.readLine()) != null) {
			if (!line.startsWith("<<-RTN of buildCompactPatterns:"))
				continue;
			int start = line.indexOf("patfrags: ") + "patfrags: ".length();
			String pf = line.substring(start, line.length() - 1);
			String[] splits = pf.split(";");
			PatFrags patfrags = new PatFrags(Arrays.asList(splits));
			patterns.add(patfrags);
		}
		br.close();

		TreeMap<PatFrags, PatternRefineResult> patterns_refined = refineCompactPatterns(patterns);
		for (Map.Entry<PatFrags, PatternRefineResult> refinedEntry : patterns_refined
				.entrySet()) {
			System.out.println("Origin: "
					+ refinedEntry.getKey().toString());
			System.out.println("Target: "
					+ refinedEntry.getValue().toString());
		}
	}

	private void collectOrigins(Origins otherOrigins) {
	}

	static final Pattern patSlash = Pattern.compile("/");
	
	/**
	 * Hosts that are null or shorter than 4 characters are rejected with null, and at most 8 path
	 * segments are kept.
	 */
	static URLPattern insertUrl(final String url, final URLPattern rootPattern) {
		final String host = URLUtils.getDomainWithoutPort(url);
		if (host == null || host.length()<4) {
			return null;
		}
		final String path = URLUtils.getPathWithQueryString(url);
		ArrayList<String> urlSegs = new ArrayList<String>(8);
		// A leading "/" yields an empty first segment, and "/" alone yields no segments at all
		// because split drops trailing empty strings, so the empty check below adds one empty
		// segment.
		for (String seg : patSlash.split(path)) {
			urlSegs.add(seg);
			if (urlSegs.size() > 7) {
				break;
			}
		}
		if (urlSegs.isEmpty()) {
			urlSegs.add("");
		}
		return rootPattern.insertToChildren(urlSegs, 0);
	}

	/**
	 * Intermediate segments are matched by their PatternInfo as built from the raw segment; only
	 * the last segment is turned into wildcard fragments by ConvertToPatternInfo. The node for the
	 * last segment is returned.
	 */
	URLPattern insertToChildren(final ArrayList<String> urlSegs, final int index) {
		URLPattern pat_result = null;
		String urlSeg = urlSegs.get(index);
		if (index != urlSegs.size() - 1) {
			PatternInfo patInfo = new PatternInfo(urlSeg);
			URLPattern child;
			if ((child = children.get(patInfo.getPatFrags())) != null) {
				pat_result = child.insertToChildren(urlSegs, index + 1);
				// The existing child's counter for this origin is incremented after the deeper
				// insert; its entry is looked up without a null check.
				child.originsMap.get(patInfo.getOrigins()).increment();
			} else {
				URLPattern interPat = new URLPattern(patInfo, this);
				pat_result = interPat.insertToChildren(urlSegs, index + 1);
			}
		} else {
			PatternInfo patInfo = ConvertToPatternInfo(urlSeg);
			URLPattern child;
			if ((child = children.get(patInfo.getPatFrags())) != null) {
				child.addOrigins(patInfo.getOrigins(), 1 );
				pat_result = child;
			} else {
				URLPattern newPattern = new URLPattern(patInfo, this);
				pat_result = newPattern;
			}
		}
		return pat_result;
	}

	/**
	 * Splits a segment into runs: lowercase letters become [a-z]+, digits [0-9]+, and every other
	 * character, uppercase included, becomes its own literal fragment, with the run text recorded
	 * as the origin. "ab12_x" gives [a-z]+, [0-9]+, "_", [a-z]+ with origins ab, 12, _, x before
	 * mergeConSeqFrags runs.
	 */
	static PatternInfo ConvertToPatternInfo(final String str) {
		PatternInfo retPatInfo = new PatternInfo();
		retPatInfo.setConverted(true);
		retPatInfo.getPatFrags().setConverted(true);
		if (str.compareTo("") == 0) {
			return retPatInfo;
		}
		int state = 0;
		String origin = "";
		String patfrag = "";
		for (int i = 0; i < str.length(); ++i) {
			char currChar = str.charAt(i);
			if (state == 0) {
				if ('0' <= currChar && currChar <= '9') {
					state = 1;
				} else if (currChar >= 'a' && currChar <= 'z') {
					state = 2;
				} else {
					if (state == 0 && origin.length() > 0) {
						retPatInfo.getPatFrags().addFrag(patfrag);
						retPatInfo.getOrigins().appendOrigin(origin);
						origin = "";
						patfrag = "";

					}
					patfrag += currChar;
					origin += currChar;
				}
				// Entering a letter or digit run flushes any pending literal first.
				if (state != 0) {
					if (origin.length() > 0) {
						retPatInfo.getPatFrags().addFrag(patfrag);
						retPatInfo.getOrigins().appendOrigin(origin);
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
					// A character that ends a run is read again in state 0, so it can begin the
					// next fragment.
					--i;
					state = 0;
				}
			} else if (state == 2) {
				if (currChar >= 'a' && currChar <= 'z') {
					origin += currChar;
				} else {
					--i;
					state = 0;
				}
			}
		}
		if (origin.length() > 0) {
			retPatInfo.getPatFrags().addFrag(patfrag);
			retPatInfo.getOrigins().appendOrigin(origin);
		}
		retPatInfo.mergeConSeqFrags();
		return retPatInfo;
	}
}
