/*
 * Builds and prunes a tree of URL patterns, where the top ancestor's fragments name the site and
 * each deeper node adds one path segment, so path strings are rebuilt by walking parent links.
 * Each node compiles its fragment list into two regexes and a trait, holds the origins nodes it
 * matches, and caches origin counts for itself and its direct children. merge works bottom-up:
 * children merge first, then mergeChildrenV2 repeatedly removes the weakest insignificant child
 * and hands its origins nodes to the best-matching sibling. Significance compares a child's count
 * with its parent's, using a shared pattern-count map keyed by host-less path when it has an
 * entry.
 */
package com.evrovan.web.selector.urlpattern.v4;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class URLPattern implements Comparable<URLPattern> {

	/**
	 * Orders patterns by descending trait under qaComp, so after sorting the first element is the
	 * preferred merge candidate.
	 */
	private static class URLPatternMergeCandidacyDescComparator implements
			Comparator<URLPattern> {
		@Override
		public int compare(URLPattern o1, URLPattern o2) {
			return URLPatternTrait.qaComp.compare(o2.trait, o1.trait);
		}
	}

	/**
	 * Orders patterns by ascending cached origin count, so the largest counts end up at the tail
	 * of a sorted list.
	 */
	private static class URLPatternOriginsCountAscComparator implements
			Comparator<URLPattern> {
		@Override
		public int compare(URLPattern o1, URLPattern o2) {
			return o1.countOrigins - o2.countOrigins;
		}
	}

	/**
	 * While true, checkCountOrigins returns at once and none of its consistency checks run.
	 */
	static boolean BYPASS_CHECK_ORIGINS = true;

	PatFrags patFrags = null;
	Pattern re = null;
	Pattern reForGroup = null;
	URLPatternTrait trait = null;

	/**
	 * Set identity comes from OriginsNodePathComparator, so two nodes that compare equal by path
	 * occupy one entry.
	 */
	TreeSet<OriginsNode> originsNodesSet = new TreeSet<OriginsNode>(
			new OriginsNode.OriginsNodePathComparator());

	/**
	 * Keyed by each child's fragments; stays null until newChildren is called.
	 */
	private TreeMap<PatFrags, URLPattern> children = null;
	URLPattern parent = null;
	int countOrigins = 0;
	int countChildrenOrigins = 0;

	/**
	 * The parent's children map must already exist (see newChildren), because put is called on it
	 * directly; a child with equal fragments replaces the earlier entry. Passing lazy = true skips
	 * regex compilation.
	 */
	public URLPattern(PatFrags patFrags, URLPattern parent, boolean lazy) {
		this.parent = parent;
		this.patFrags = patFrags;
		if (this.parent != null) {
			this.parent.children.put(this.patFrags, this);
		}
		if (!lazy) {
			compilePattern();
		}
	}

	/**
	 * Compile this pattern into regular expression pattern. This is usually
	 * done after constructor. When done, the pattern can be matched against
	 * origins. To disable compiling a pattern into regular expression, pass
	 * lazy = true to constructor, and invoke this method at appropriate place.
	 */
	public void compilePattern() {
		StringBuilder pat_sb = new StringBuilder();
		StringBuilder pat_sb_group = new StringBuilder();
		for (String patfrag : patFrags.getFrags()) {
			// A bare "." fragment is a literal dot, so it is escaped; every other fragment is used
			// as regex source unchanged.
			if (patfrag.equals(".")) {
				patfrag = "\\.";
			}
			pat_sb.append(patfrag);

			// Wrapping every fragment in its own group makes group i of reForGroup correspond to
			// fragment i. Example: fragments [a-z]+, ".", [0-9]+ give re = [a-z]+\.[0-9]+ and
			// reForGroup = ([a-z]+)(\.)([0-9]+).
			pat_sb_group.append('(').append(patfrag).append(')');
		}
		this.re = Pattern.compile(pat_sb.toString());
		this.reForGroup = Pattern.compile(pat_sb_group.toString());
		// A trait set earlier, for instance by mergeChildrenV2, is kept rather than recomputed.
		if (this.trait == null) {
			compileTrait();
		}
	}

	/**
	 * Always builds a fresh trait. A fragment containing "]+" counts as wild and adds its length
	 * minus one to wildpart_length and exactly one to total_min_len, since it matches at least one
	 * character; any other fragment adds its full length to both literal_count and total_min_len.
	 * Example: [a-z]+, "_", [0-9]+ give wildpart_count 2, wildpart_length 10, literal_count 1,
	 * total_min_len 3.
	 */
	public void compileTrait() {
		this.trait = new URLPatternTrait();
		for (String patfrag : patFrags.getFrags()) {
			if (patfrag.indexOf("]+") != -1) {
				this.trait.wildpart_count++;
				this.trait.wildpart_length += patfrag.length() - 1;
				++this.trait.total_min_len;
			} else {
				this.trait.literal_count += patfrag.length();
				this.trait.total_min_len += patfrag.length();
			}
		}
	}

	/**
	 * Writes one tab-separated line: own cached count, children's cached count, number of origins
	 * nodes, summed node counts, site, then the path. With withOrigin, each origins node follows
	 * on an indented line giving its count, its concatenated origin parts and this pattern's regex
	 * source.
	 */
	void write(StringBuilder sb_out, boolean withOrigin) {
		if (this.patFrags.toString().equals(""))
			return;

		sb_out.append(getCountOriginsCached() + "\t"
				+ getCountChildrenOriginsCached());
		sb_out.append("\t");
		sb_out.append(this.originsNodesSet.size() + "\t");
		sb_out.append(countOriginsNodesSet(this.originsNodesSet) + "\t");
		// The stack is filled from this node up to the top ancestor, so the first pop gives the
		// site and later pops give segments from the top down.
		Stack<PatFrags> path = new Stack<PatFrags>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags);
			pattern = pattern.parent;
		}
		sb_out.append(path.pop().toString() + "\t");
		if (!path.empty()) {
			while (!path.empty()) {
				sb_out.append('/' + path.pop().toString());
			}
		} else {
			// A node without ancestors has no segments, so its path is written as "/".
			sb_out.append("/");
		}
		if (withOrigin) {
			for (OriginsNode originsNode : this.originsNodesSet) {
				sb_out.append("\n\t");
				Origins origins = originsNode.getOrigins();
				sb_out.append(originsNode.getCount() + "\t");
				ArrayList<String> oriForDump = new ArrayList<String>(
						origins.getSize());
				origins.copyTo(oriForDump);
				for (String oriPart : oriForDump) {
					sb_out.append(oriPart);
				}
				sb_out.append("\t");
				for (String patFrag : this.patFrags.getFrags()) {
					if (patFrag.equals(".")) {
						patFrag = "\\.";
					}
					sb_out.append(patFrag);
				}
			}
		}
		sb_out.append("\n");
	}

	/**
	 * Pre-order walk: this node first, then each child in fragment order.
	 */
	public void writeAll(StringBuilder sb_out, boolean withOrigin) {
		write(sb_out, withOrigin);
		if (this.hasChildren()) {
			for (URLPattern child : this.children.values()) {
				child.writeAll(sb_out, withOrigin);
			}
		}
	}

	void storeAll(TreeMap<String, TreeSet<String>> patterns) {
		store(patterns);
		if (this.hasChildren()) {
			for (URLPattern child : this.children.values()) {
				child.storeAll(patterns);
			}
		}
	}

	/**
	 * Adds this node's host-less path to the set stored under its site. The map must already hold
	 * a set for that site, because get is called on it without a check.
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
		} else {
			path_s += "/";
		}
		patterns.get(site).add(path_s);
	}

	/**
	 * True only when the parent has more than one child, this node included.
	 */
	boolean hasSiblings() {
		if (this.parent == null) {
			return false;
		} else if (this.parent.children.size() > 1) {
			return true;
		} else {
			return false;
		}
	}

	boolean hasChildren() {
		if (this.children == null) {
			return false;
		} else if (this.children.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	TreeMap<PatFrags, URLPattern> getChildren() {
		return children;
	}

	/**
	 * Creates the map only once, so later calls keep the existing children.
	 */
	void newChildren() {
		if (this.children == null)
			this.children = new TreeMap<PatFrags, URLPattern>();
	}

	/**
	 * cached count of origins.
	 */
	int getCountOriginsCached() {
		return this.countOrigins;
	}

	/**
	 * get count of origins, tweaked by the recorded site:/xxx/yyy/* pattern
	 * counts
	 */
	int getCountOriginsCachedTweakedByPatternCount() {
		// An entry in the shared pattern-count map for this node's host-less path replaces the
		// cached count with its count_parent_total_with_sub, narrowed to int.
		int count = this.countOrigins;

		String path = this.getPathNoHost();
		UrlPatternUtility.PatternCount parentPatternCount = UrlPatternUtility.patCountMap
				.get(path);
		if (parentPatternCount != null) {
			count = (int) parentPatternCount.count_parent_total_with_sub;
		}

		return count;
	}

	/**
	 * get cached count of children's origins.
	 */
	int getCountChildrenOriginsCached() {
		return this.countChildrenOrigins;
	}

	int getCountSelfAndChildrenOriginsCached() {
		return this.countOrigins + this.countChildrenOrigins;
	}

	/**
	 * Sums the cached counts of direct children only; grandchildren enter only through their
	 * parent's cached count.
	 */
	int countChildrenOrigins() {
		if (!this.hasChildren()) {
			return 0;
		}
		int count = 0;
		for (URLPattern child : this.children.values()) {
			count += child.getCountOriginsCached();
		}
		return count;
	}

	/**
	 * Ensure correctness of countOrigins being cached, diving into children
	 * if diveToChildren is true. Skipped while BYPASS_CHECK_ORIGINS is set.
	 * 
	 * @param diveToChildren
	 */
	void checkCountOrigins(boolean diveToChildren) {
		if (BYPASS_CHECK_ORIGINS)
			return;
		// Children are checked before this node, so the deepest mismatch is reported first.
		if (diveToChildren && this.hasChildren()) {
			for (URLPattern child : this.children.values()) {
				child.checkCountOrigins(diveToChildren);
			}
		}
		// Check 1: the cached own count must equal the sum of counts over this node's origins
		// nodes.
		int actualCount = countOriginsNodesSet(originsNodesSet);
		if (this.countOrigins != actualCount) {
			throw new Error("countOrigins");
		}
		StringBuilder sb = new StringBuilder();
		if (this.toString().equals("foo.bar") && this.hasChildren()) {
			for (URLPattern child : this.children.values()) {
				if (child.getCountOriginsCached() > 1) {
					sb.append(child.toString() + "\t"
							+ child.getCountOriginsCached() + "\n");
				}
			}
		}
		// Check 2: the cached children count must equal the sum of the children's cached counts.
		actualCount = countChildrenOrigins();
		if (this.countChildrenOrigins != actualCount) {
			System.out.println(children.size());
			System.out.println(sb.toString());
			throw new Error("countChildrenOrigins");
		}
		// Check 3: the children count must also equal the summed counts of child origins nodes
		// that have a matching pattern, and every origins node held here must point back to this
		// pattern.
		actualCount = 0;
		for (OriginsNode originsNode : originsNodesSet) {
			if (originsNode.getChildren() != null) {
				for (OriginsNode originsNodeChildNode : originsNode
						.getChildren().values()) {
					if (originsNodeChildNode.getMatchingPattern() == null)
						continue;
					actualCount += originsNodeChildNode.getCount();
				}
			}
			if (originsNode.getMatchingPattern() != this) {
				throw new Error("matchingPattern");
			}
		}
		if (this.countChildrenOrigins != actualCount) {
			System.out.println(children.size());
			System.out.println(sb.toString());
			throw new Error("countOriginsChildrenCount");
		}
	}

	/**
	 * Drops insignificant children outright, without moving their origins anywhere, and lowers
	 * countChildrenOrigins by each dropped count. Keys are gathered first so the map is not
	 * modified during iteration. Unlike merge, it assumes the children map exists.
	 */
	void mergeChildren() {
		checkCountOrigins(true);
		TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			URLPattern childPat = childEntry.getValue();
			if (childPat.isSignificant()) {
				URLPatternStatic.logger.log(
						Level.FINER,
						"is significant: " + childEntry.getKey().toString()
								+ " of " + this.getPath());
				continue;
			} else {
				URLPatternStatic.logger.log(Level.FINER,
						"is not significant: "
								+ childPat.getCountOriginsCached() + ":"
								+ this.getCountOriginsCached() + " "
								+ childEntry.getKey() + " of " + this.getPath());
			}
			to_be_merged.add(childEntry.getKey());
		}

		for (PatFrags mergePatFrags : to_be_merged) {
			URLPatternStatic.logger.log(Level.FINER, "merge: " + mergePatFrags);
			URLPattern childPat = children.remove(mergePatFrags);
			countChildrenOrigins -= childPat.countOrigins;
		}
	}

	/**
	 * Shared comparator instances; neither comparator keeps state.
	 */
	private static URLPatternOriginsCountAscComparator URLPatternOriginsCountAscComparatorInstance = new URLPatternOriginsCountAscComparator();
	private static URLPatternMergeCandidacyDescComparator URLPatternMergeCandidacyDescComparatorInstance = new URLPatternMergeCandidacyDescComparator();

	/**
	 * Post-order: each child's subtree is merged before this node's own children are considered.
	 */
	public void merge() {
		if (!hasChildren())
			return;

		for (URLPattern child : children.values()) {
			child.merge();
		}

		mergeChildrenV2();
	}

	/**
	 * merge child to siblings, according to their corresponding origins, that
	 * is, best-match of child's origins among siblings.
	 */
	void mergeChildrenV2() {
		checkCountOrigins(true);

		// Only insignificant children become candidates; significant ones are logged and left
		// untouched.
		LinkedList<URLPattern> mergeCandidates = new LinkedList<URLPattern>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet()) {
			URLPattern childPat = childEntry.getValue();
			if (childPat.isSignificant()) {
				URLPatternStatic.logger.log(
						Level.FINER,
						"is significant: "
								+ childPat.getCountOriginsCached()
								+ ":"
								+ this.getCountOriginsCachedTweakedByPatternCount()
								+ " " + childPat.patFrags + " of "
								+ this.getPath());
				continue;
			} else {
				mergeCandidates.add(childPat);
			}
		}

		if (mergeCandidates.isEmpty()) {
			return;
		}

		/**
		 * all enriched parents
		 */
		TreeMap<PatFrags, URLPattern> enrichedPatterns = new TreeMap<PatFrags, URLPattern>();

		// stop when no patterns to merge
		while (true) {
			// break if no candidates left.
			if (mergeCandidates.isEmpty())
				break;

			// Re-sorted every round because moving origins into siblings changes their counts and
			// their significance.
			Collections.sort(mergeCandidates,
					URLPatternOriginsCountAscComparatorInstance);

			// After the ascending sort the tail holds the largest counts, so significant
			// candidates are stripped from the end until an insignificant one is found.
			while (!mergeCandidates.isEmpty()) {
				URLPattern sigPat = mergeCandidates.peekLast();
				if (!sigPat.isSignificant()) {
					break;
				} else {
					mergeCandidates.removeLast();
					URLPatternStatic.logger.log(
							Level.FINER,
							"is significant: "
									+ sigPat.getCountOriginsCached()
									+ ":"
									+ this.getCountOriginsCachedTweakedByPatternCount()
									+ " " + sigPat.patFrags + " of "
									+ this.getPath());
				}
			}

			if (mergeCandidates.isEmpty())
				break;

			//merge only one each time
			//compile traits for merging criterion
			for(URLPattern pat: mergeCandidates){
				// Traits are compiled only for candidates that lack one, because the next sort
				// compares traits.
				if(pat.trait == null)
					pat.compileTrait();
			}
			Collections.sort(mergeCandidates,
					URLPatternMergeCandidacyDescComparatorInstance);
			// Exactly one child is merged per round: the first under the descending trait order.
			URLPattern toBeMergedChildPattern = mergeCandidates.pollFirst();

			if (toBeMergedChildPattern.isSignificant()) {
				// unreachable code region
				URLPatternStatic.logger.log(
						Level.FINER,
						"is significant: "
								+ toBeMergedChildPattern.getCountOriginsCached()
								+ ":"
								+ this.getCountOriginsCachedTweakedByPatternCount()
								+ " " + toBeMergedChildPattern.patFrags
								+ " of " + this.getPath());
				throw new Error("UNREACHABLE!!!");
			} else {
				URLPatternStatic.logger.log(
						Level.FINER,
						"is not significant: "
								+ toBeMergedChildPattern.getCountOriginsCached()
								+ ":"
								+ this.getCountOriginsCachedTweakedByPatternCount()
								+ " " + toBeMergedChildPattern.patFrags
								+ " of " + this.getPath());

				// move each origins node of the merged child to its best match among the siblings
				for (OriginsNode mergeChildOriginsNode : new TreeSet<OriginsNode>(
						toBeMergedChildPattern.originsNodesSet)) {
					final TreeSet<PatFrags> bestMatchResults = new TreeSet<PatFrags>();
					TreeSet<PatFrags> matchBlacklist = new TreeSet<PatFrags>();

					// The blacklist holds the merged child's own fragments, and the first entry of
					// the sorted result set names the sibling that receives the node.
					matchBlacklist.add(toBeMergedChildPattern.patFrags);
					URLPatternBuilder
							.getBestMatch(
									mergeChildOriginsNode.getLiteral(),
									children,
									bestMatchResults, matchBlacklist);
					if (bestMatchResults.isEmpty()) {
						// An origins node with no matching sibling is detached by clearing its
						// matching pattern.
						mergeChildOriginsNode.setMatchingPattern(null);
					} else {
						URLPattern bestMatchPattern = children
								.get(bestMatchResults.first());
						URLPatternBuilder.moveOriginsCorrespondingFullScaleV2(
								mergeChildOriginsNode, bestMatchPattern,
								toBeMergedChildPattern);
						// Each sibling that received origins is recorded once, keyed by its
						// fragments, for a final re-merge.
						enrichedPatterns.put(bestMatchResults.first(),
								bestMatchPattern);
					}
				}
				// Removing the child and subtracting its count keeps countChildrenOrigins in step
				// with the remaining children.
				children.remove(toBeMergedChildPattern.patFrags);
				countChildrenOrigins -= toBeMergedChildPattern.countOrigins;
			}

		}

		for (URLPattern sigPat : mergeCandidates) {
			URLPatternStatic.logger.log(
					Level.FINER,
					"is significant: "
							+ sigPat.getCountOriginsCached()
							+ ":"
							+ this.getCountOriginsCachedTweakedByPatternCount()
							+ " " + sigPat.patFrags + " of " + this.getPath());

		}

		// finally merge all enriched patterns.
		for (URLPattern enrichedPattern : enrichedPatterns.values()) {
			// Siblings that gained origins may now have mergeable children of their own, so each
			// is merged again.
			enrichedPattern.merge();
		}
	}

	/**
	 * Removes children whose cached count is below one. With self_only false it also recurses, but
	 * only into children that are kept. Removal is deferred until the loop ends so the map is not
	 * changed while it is being iterated.
	 */
	void cleanEmptyChildren(boolean self_only) {
		if (!hasChildren())
			return;
		TreeSet<PatFrags> to_be_removed = new TreeSet<PatFrags>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : this.children
				.entrySet()) {
			if (childEntry.getValue().countOrigins < 1) {
				to_be_removed.add(childEntry.getKey());
			} else {
				if (!self_only) {
					childEntry.getValue().cleanEmptyChildren(self_only);
				}
			}
		}
		for (PatFrags remove : to_be_removed) {
			this.children.remove(remove);
		}
	}

	/**
	 * decide whether this pattern is signficant by comparing its origins
	 * count with that of parent origins count.
	 */
	boolean isSignificant() {
		// A node without a parent is always significant, so the top of the tree is never merged
		// away.
		if (this.parent == null) {
			return true;
		}
		int parent_count = this.parent.getCountOriginsCached();
		int my_count = this.getCountOriginsCached();

		// honor more true pattern count if available.
		String parentPath = this.parent.getPathNoHost();
		UrlPatternUtility.PatternCount parentPatternCount = UrlPatternUtility.patCountMap
				.get(parentPath);
		if (parentPatternCount != null) {
			// An entry in the pattern-count map for the parent's host-less path overrides the
			// parent's cached count before URLPatternBuilder makes the decision.
			parent_count = (int) parentPatternCount.count_parent_total_with_sub;
			URLPatternStatic.logger.log(Level.FINER,
					"isSignificant parentPath has count: " + parentPath + "\t"
							+ parentPatternCount.toString());
		} else {
			URLPatternStatic.logger.log(Level.FINER,
					"isSignificant parentPath no count: " + parentPath);

		}

		return URLPatternBuilder.isSignificant(parent_count, my_count);
	}

	/**
	 * get path like: /category/coupons/3thirtyone
	 */
	String getPathNoHost() {
		String result = "";
		Stack<String> path = new Stack<String>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags.toString());
			pattern = pattern.parent;
		}
		path.pop();//pop out site
		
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
	 * get path like: site followed by a tab and /category/coupons/3thirtyone
	 */
	String getPath() {
		String result = "";
		Stack<String> path = new Stack<String>();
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
		return this.patFrags.toString();
	}

	/**
	 * Sums each node's own count, so the result can exceed the number of nodes in the set.
	 */
	static int countOriginsNodesSet(Set<OriginsNode> originsNodesSet) {
		int count = 0;
		for (OriginsNode node : originsNodesSet) {
			count += node.getCount();
		}
		return count;
	}

	/**
	 * Does not change countOrigins; the caller must keep the cached count in step.
	 */
	void addOrigins(OriginsNode originsNode) {
		this.originsNodesSet.add(originsNode);
	}

	/*
	 * call patFrags.compareTo(o.patFrags)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(URLPattern o) {
		// Orders by fragments, which matches the key order of the children map.
		return this.patFrags.compareTo(o.patFrags);
	}

	/**
	 * Reads a log file and keeps only lines that start with the marker prefix. The text after
	 * "patfrags: " (ten characters), minus the final character, is split on ";" into fragments.
	 * Each distinct fragment list is refined, and every origin and target pair is printed.
	 */
	static void test() throws IOException {

		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(
						"/DATA/user/workspace/urls.www.youku.com.out")));
		String line = "c;_;[0-9]+;_;a;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+";
		TreeSet<PatFrags> patterns = new TreeSet<PatFrags>();
		while ((line = br.readLine()) != null) {
			if (!line.startsWith("<<-RTN of buildCompactPatterns:"))
				continue;
			int start = line.indexOf("patfrags: ") + 10;
			String pf = line.substring(start, line.length() - 1);
			String[] splits = pf.split(";");
			PatFrags patfrags = new PatFrags(Arrays.asList(splits));
			patterns.add(patfrags);
		}
		br.close();

		TreeMap<PatFrags, PatternRefineResult> patterns_refined = URLPatternBuilder
				.refineCompactPatterns(patterns);

		for (Map.Entry<PatFrags, PatternRefineResult> refinedEntry : patterns_refined
				.entrySet()) {
			System.out.println("Origin: " + refinedEntry.getKey().toString());
			System.out.println("Target: " + refinedEntry.getValue().toString());
		}
	}

	/**
	 * Runs the rearrangement routine in URLPatternBuilder.
	 */
	public static void main1(String[] args) throws IOException {
		URLPatternBuilder.TestReArrangeChildPatFrags();
	}

}
