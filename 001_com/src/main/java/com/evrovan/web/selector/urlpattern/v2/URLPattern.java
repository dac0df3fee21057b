/*
 * Builds and maintains a tree of URL patterns in which the root holds a host and each level below
 * holds one path segment's fragments, counting how many inserted URLs pass through each node.
 * insertUrl splits a URL and calls insertToChildren, which walks or creates children and, on the
 * way back up, raises each node's countOrigins and countChildrenOrigins and links the parent
 * segment's origins entry to the child segment's entry in both directions. checkCountOrigins
 * verifies that those cached counts still agree with the originsMap totals and with the
 * childOrigins and parentOrigins links. mergeChildren and mergeChildrenV2 prune children judged
 * non-significant while keeping those sums in line, and writeAll, storeAll, getPath and
 * getPathNoHost rebuild a node's full path by climbing parent links to the root.
 */
package com.evrovan.web.selector.urlpattern.v2;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * 
 * A tree-like structure to represent URLPatterns. Each tree-node represents a
 * path component which may contain wildstring(i.e. "[a-z]+")
 * 
 */
public class URLPattern implements Comparable<URLPattern> {
	/**
	 * Fragments of this node's segment; they key the node in its parent's children map, order
	 * nodes in compareTo and, printed, form one step of the path.
	 */
	PatFrags patFrags;
	Pattern re; // URLPattern as regular expression
	/**
	 * Shape statistics filled in by the constructor from the fragments.
	 */
	URLPatternTrait trait = new URLPatternTrait();
	/**
	 * Each distinct Origins seen at this node maps to its hit count and to its links with origins
	 * one level up and one level down.
	 */
	TreeMap<Origins, OriginsInfo> originsMap = new TreeMap<Origins, OriginsInfo>();
	TreeMap<PatFrags, URLPattern> children = new TreeMap<PatFrags, URLPattern>();
	URLPattern parent = null;
	/**
	 * Number of inserted URLs that reached this node, whether they end here or deeper;
	 * checkCountOrigins requires it to equal the summed counts in originsMap.
	 */
	int countOrigins = 0;
	/**
	 * Sum of the children's countOrigins, kept up to date by insertion and merging instead of
	 * being recomputed each time.
	 */
	int countChildrenOrigins = 0;

	public URLPattern(PatternInfo patInfo, URLPattern parent) {
		this.parent = parent;
		this.patFrags = new PatFrags(patInfo.getPatFrags());

		// The node starts with one origins entry for its own segment; callers then raise that
		// entry's count through addOrigins or count.increment.
		this.originsMap.put(
				new Origins(patInfo.getOrigins()),
				new OriginsInfo());

		// Registering with the parent here means creating a node is enough to attach it to the
		// tree; an existing child with equal fragments would be replaced in the map.
		if (parent != null)
			parent.children.put(this.patFrags, this);

		for (String patfrag : patInfo.getPatFrags().getFrags()) {
			// A fragment containing "]+" counts as a character-class wildcard: "[0-9]+" has length
			// 6, so wildpart_length grows by 5 and total_min_len by 1, since the class matches at
			// least one character, while a literal "abc" adds 3 to both literal_count and
			// total_min_len.
			if (patfrag.indexOf("]+") != -1) {// wildpart
				this.trait.wildpart_count++;
				this.trait.wildpart_length += patfrag.length() - 1;

				this.trait.total_min_len++;
			} else {// literalpart
				this.trait.literal_count += patfrag.length();

				this.trait.total_min_len += patfrag.length();
			}
		}
	}

	/**
	 * Appends one tab-separated line: own count, children count, number of distinct origins, their
	 * summed count, the root's text, then the path below it as "/x/y", or "/" for the root itself.
	 * With withOrigin, each origins entry follows on its own tab-indented line with its count, its
	 * parts run together, a tab and this node's fragments run together.
	 */
	void write(StringBuilder sb_out, boolean withOrigin) {
		// Nodes whose fragments print as an empty string write nothing, though writeAll still
		// visits their children.
		if (this.patFrags.toString().equals("")) {
			return;
		}
		sb_out.append("" + this.getCountOriginsCached() + "\t" + this.getCountChildrenOriginsCached());
		sb_out.append("\t");
		sb_out.append("" + this.originsMap.size() + "\t");
		sb_out.append("" + countOriginsMap(this.originsMap) + "\t");
		// Pushing while climbing to the root leaves the root on top, so popping yields the host
		// first and then the segments in URL order.
		Stack<PatFrags> path = new Stack<PatFrags>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags);
			pattern = pattern.parent;
		}
		sb_out.append("" + path.pop().toString() + "\t");
		if (!path.empty()) {
			while (!path.empty()) {
				sb_out.append('/' + path.pop().toString());
			}
		} else {
			sb_out.append("/");
		}
		if (withOrigin) {
			for (Map.Entry<Origins, OriginsInfo> oriEntry : this.originsMap
					.entrySet()) {
				sb_out.append("\n\t");
				Origins origins = oriEntry.getKey();
				sb_out.append(oriEntry.getValue().count + "\t");
				ArrayList<String> oriForDump = new ArrayList<String>(origins.getSize());
				origins.copyTo(oriForDump);
				for (String oriPart : oriForDump) {
					sb_out.append(oriPart);
				}
				sb_out.append("\t");
				for(String patFrag : this.patFrags.getFrags()) {
					sb_out.append(patFrag);
				}
			}
		}
		sb_out.append("\n");
	}

	/**
	 * Pre-order walk: this node's line comes first, then each child's subtree in PatFrags order.
	 */
	public void writeAll(StringBuilder sb_out, boolean withOrigin) {
		this.write(sb_out, withOrigin);
		for (URLPattern child : this.children.values()) {
			child.writeAll(sb_out, withOrigin);
		}
	}

	void storeAll(TreeMap<String, TreeSet<String>> patterns) {
		this.store(patterns);
		for (URLPattern child : this.children.values()) {
			child.storeAll(patterns);
		}
	}

	/**
	 * Adds this node's path below the host to the set stored under the root's text; patterns must
	 * already hold a set for that key, since get would otherwise return null and add would throw a
	 * NullPointerException.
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
			path_s = "/";
		}
		patterns.get(site).add(path_s);
	}

	boolean hasSiblings() {
		if (this.parent == null)
			return false;
		else if (this.parent.children.size() > 1)
			return true;
		else
			return false;
	}

	int getCountOriginsCached() {
		return this.countOrigins;
	}

	int getCountChildrenOriginsCached() {
		return this.countChildrenOrigins;
	}

	int getCountSelfAndChildrenOriginsCached() {
		return this.countOrigins + this.countChildrenOrigins;
	}

	/**
	 * Recomputes the sum from the children's cached counts rather than reading
	 * countChildrenOrigins, so checkCountOrigins can compare the two.
	 */
	int countChildrenOrigins() {
		int count = 0;
		for (URLPattern child : this.children.values()) {
			count += child.getCountOriginsCached();
		}
		return count;
	}

	/**
	 * Verifies the cached origin counts against the origins maps and the
	 * children, throwing an Error on any mismatch.
	 * @param diveToChildren also check all descendants first
	 */
	void checkCountOrigins(boolean diveToChildren) {
		// Descendants are checked before this node, so a mismatch deep in the tree is reported
		// before one higher up.
		if (diveToChildren) {
			for (URLPattern child : this.children.values()) {
				child.checkCountOrigins(diveToChildren);
			}
		}
		int actualCount = countOriginsMap(this.originsMap);
		if (this.countOrigins != actualCount)
			throw new Error("countOrigins");

		StringBuilder sb = new StringBuilder();
		// When this node prints as "foo.bar", sb collects each child with more than one origin and
		// its count; that text and the number of children are printed before either of the next
		// errors is thrown.
		if (this.toString().equals("foo.bar")) {
			for (URLPattern child : this.children.values()) {
				if (child.getCountOriginsCached() > 1) {
					sb.append(child.toString() + "\t"
							+ child.getCountOriginsCached() + "\n");
				}
			}
		}

		actualCount = countChildrenOrigins();
		if (this.countChildrenOrigins != actualCount) {
			System.out.println(this.children.size());
			System.out.println(sb.toString());

			throw new Error("countChildrenOrigins");
		}

		// Each insertion adds one to a childOrigins link here and one to the matching
		// parentOrigins link in the child, so both sums must equal countChildrenOrigins.
		actualCount = 0;
		for (OriginsInfo originsEntry : this.originsMap.values()) {
			for (MutableInt count : originsEntry.childOrigins.values()) {
				actualCount += count.intValue();
			}
		}
		if (this.countChildrenOrigins != actualCount) {
			System.out.println(this.children.size());
			System.out.println(sb.toString());

			throw new Error("countOriginsChildrenCount");
		}

		actualCount = 0;
		for (URLPattern childPat : this.children.values()) {
			for (OriginsInfo oriInfo : childPat.originsMap.values()) {
				for (MutableInt count : oriInfo.parentOrigins.values()) {
					actualCount += count.intValue();
				}
			}
		}
		if (this.countChildrenOrigins != actualCount) {
			System.out.println(this.children.size());
			System.out.println(sb.toString());

			throw new Error("countChildrenOriginsParentCount");
		}
	}

	/**
	 * 1. check each child's significance.
	 * 2. remove non-significant children and subtract their origins from the children count.
	 */
	void mergeChildren() {
		this.checkCountOrigins(true);

		TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : this.children
				.entrySet()) {
			URLPattern childPat = childEntry.getValue();
			// Removals never change this node's countOrigins, so every child is judged against the
			// same parent count.
			if (!childPat.isSignificant()) {
				URLPatternStatic.logger.log(Level.FINER,
						"is not significant: "
								+ childPat.getCountOriginsCached() + ":"
								+ this.getCountOriginsCached() + " "
								+ childEntry.getKey() + " of " + this.getPath());
				to_be_merged.add(childEntry.getKey());
			} else {
				URLPatternStatic.logger.log(Level.FINER,
						"is significant: " + childEntry.getKey().toString()
								+ " of " + this.getPath());
			}
		}

		// Removal happens in a second pass so the children map is not changed while it is being
		// iterated. The removed child's links are taken off this node's childOrigins as well, so
		// countChildrenOrigins keeps matching the childOrigins and parentOrigins sums.
		for (PatFrags mergePatFrags : to_be_merged) {
			URLPatternStatic.logger.log(Level.FINER, "merge: " + mergePatFrags);
			// Only countChildrenOrigins drops; this node's countOrigins and originsMap counts
			// stay, so it still counts URLs that went through the removed child. Adding negated
			// link counts undoes what insertToChildren recorded, e.g. a link of 3 becomes
			// addChild(key, -3).
			URLPattern childPat = this.children.remove(mergePatFrags);
			this.countChildrenOrigins -= childPat.countOrigins;
			for (Map.Entry<Origins, OriginsInfo> childOri : childPat.originsMap.entrySet())
				for (Map.Entry<Origins, MutableInt> link : childOri.getValue().parentOrigins.entrySet())
					this.originsMap.get(link.getKey()).addChild(childOri.getKey(), -link.getValue().intValue());
		}
	}

	/**
	 * 1. choose the child with the most origins.
	 * 2. stop if there is none or it is significant.
	 * 3. otherwise log it as non-significant, remove it and choose again.
	 */
	void mergeChildrenV2() {
		this.checkCountOrigins(true);

		while (true) {
			PatFrags to_be_merged_patfrags = null;
			URLPattern to_be_merged_pattern = null;
			long min_count = 0; // largest origin count seen so far
			for (Map.Entry<PatFrags, URLPattern> childEntry : this.children
					.entrySet()) {
				URLPattern childPat = childEntry.getValue();
				// The strict comparison keeps the first child in PatFrags order on ties. A child
				// with zero origins is never picked, since its count can't exceed the starting 0,
				// so children left only at zero also end the loop.
				if (min_count < childPat.countOrigins) {
					to_be_merged_patfrags = childEntry.getKey();
					to_be_merged_pattern = childEntry.getValue();
					min_count = childPat.countOrigins;
				}
			}
			// The loop ends only when no child is left or the most frequent child is significant.
			// Each pass removes the chosen non-significant child.
			if (to_be_merged_pattern == null || to_be_merged_pattern.isSignificant()) {
				return;
			}
			URLPatternStatic.logger
					.log(Level.FINER,
							"is not significant: "
									+ to_be_merged_pattern
											.getCountOriginsCached()
									+ ":"
									+ this.getCountOriginsCached() + " "
									+ to_be_merged_patfrags + " of "
									+ this.getPath());
			// Same bookkeeping as in mergeChildren: the child's count leaves countChildrenOrigins
			// and its parent links are subtracted from this node's childOrigins.
			this.children.remove(to_be_merged_patfrags);
			this.countChildrenOrigins -= to_be_merged_pattern.countOrigins;
			for (Map.Entry<Origins, OriginsInfo> childOri : to_be_merged_pattern.originsMap.entrySet())
				for (Map.Entry<Origins, MutableInt> link : childOri.getValue().parentOrigins.entrySet())
					this.originsMap.get(link.getKey()).addChild(childOri.getKey(), -link.getValue().intValue());
		}
	}

	/**
	 * Removes children with no counted origins; their countOrigins is zero, so
	 * countChildrenOrigins needs no change. With self_only false, the kept children are cleaned
	 * recursively; a removed child's subtree goes with it.
	 */
	void cleanEmptyChildren(boolean self_only) {
		TreeSet<PatFrags> to_be_removed = new TreeSet<PatFrags>();

		for (Map.Entry<PatFrags, URLPattern> childEntry : this.children
				.entrySet()) {
			if (childEntry.getValue().countOrigins < 1) {
				to_be_removed.add(childEntry.getKey());
			} else {
				if (!self_only)
					childEntry.getValue().cleanEmptyChildren(self_only);
			}
		}

		for (PatFrags remove : to_be_removed) {
			this.children.remove(remove);
		}
	}

	/**
	 * The root is significant; any other node defers to URLPatternBuilder.isSignificant with its
	 * parent's count and its own.
	 */
	boolean isSignificant() {
		if (this.parent == null) {
			return true;
		}
		int parent_count = this.parent.getCountOriginsCached();
		int my_count = this.getCountOriginsCached();

		return URLPatternBuilder.isSignificant(parent_count, my_count);
	}

	/**
	 * Same climb as getPath but drops the host, e.g. root "h", child "x", grandchild "y" gives
	 * "/x/y", and the root alone gives "/".
	 */
	String getPathNoHost() {
		String result = "";
		Stack<String> path = new Stack<String>();
		URLPattern pattern = this;
		while (pattern != null) {
			path.push(pattern.patFrags.toString());
			pattern = pattern.parent;
		}
		path.pop(); // pop the host part
		if (!path.empty()) {
			while (!path.empty()) {
				result += ("/" + path.pop());
			}
		} else {
			result += ("/");
		}
		return result;
	}

	/**
	 * Host, a tab, then the path, e.g. "h\t/x/y", as used in the merge log messages.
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
				result += ("/" + path.pop());
			}
		} else {
			result += ("/");
		}
		return result;
	}

	@Override
	public String toString() {
		return this.patFrags.toString();
	}

	/**
	 * Inserts the path segments of the url below the root pattern.
	 * 
	 * @param url
	 * @param rootPattern
	 * @return the pattern of the last segment, or null if the host is too short
	 */
	static URLPattern insertUrl(String url, URLPattern rootPattern) {
		// A missing host or one shorter than four characters is not inserted and leaves the tree
		// unchanged.
		String host = URLUtils.getDomainWithoutPort(url);
		if (host == null || host.length() < 4) {// www.v
			return null;
		}

		String path = URLUtils.getPathWithQueryString(url);
		ArrayList<String> urlSegs = new ArrayList<String>(8);
		// At most eight segments are kept: the size check after each add stops the loop once the
		// eighth is in, so deeper segments are not counted anywhere.
		for (String seg : URLPatternStatic.PatSlash.split(path)) {
			urlSegs.add(seg);
			if (urlSegs.size() > 7) { // trunc at 8
				break;
			}
		}

		URLPattern resultPat = rootPattern;
		// A URL with no segments is counted at the root itself.
		if (urlSegs.size() == 0) {
			rootPattern.countOrigins++;
		} else {
			resultPat = rootPattern.insertToChildren(urlSegs, 0);
		}
		// Whichever branch ran, the root's countOrigins rose by one, so bumping its first origins
		// entry keeps that count equal to the root's originsMap total.
		rootPattern.originsMap.values().iterator().next().count
				.increment();

		return resultPat;
	}

	/**
	 * 
	 * @param urlSegs
	 * @param index
	 */
	URLPattern insertToChildren(ArrayList<String> urlSegs, int index) {
		// Inserts urlSegs from index on, with this node standing for the previous segment (the
		// root for index 0), and returns the node of the last segment; each node it passes through
		// gets countOrigins and countChildrenOrigins raised by one.
		URLPattern child = null;
		URLPattern pat_result = null;
		String urlSeg = urlSegs.get(index);
		// Intermediate segments are keyed with the PatternInfo constructor and the last one with
		// ConvertToPatternInfo; the index - 1 lookup below rebuilds the parent's origins with the
		// constructor, matching how a non-last node was keyed.
		if (index != urlSegs.size() - 1) {
			PatternInfo patInfo = new PatternInfo(urlSeg);

			child = children.get(patInfo.getPatFrags());
			if (child != null) {
				pat_result = child.insertToChildren(urlSegs, index + 1);
			} else {
				child = new URLPattern(patInfo, this);
				pat_result = child.insertToChildren(urlSegs, index + 1);
			}
			// This runs after the recursive insert, so the child's own count already includes this
			// URL. addOrigins creates the child's origins entry when these origins are new to it.
			child.addOrigins(patInfo.getOrigins(), 1);
			this.countOrigins++;
			this.countChildrenOrigins++;

			// link self's origins to the child's origins and back
			Origins curOrigins = null;
			OriginsInfo curOriginsInfo = null;
			OriginsInfo childOriginsInfo = child.originsMap
					.get(patInfo.getOrigins());
			// This node's origins entry for the current URL is found by rebuilding the previous
			// segment's origins; at the root, whose map holds the host entry, the first key is
			// used.
			if (index > 0) {
				curOrigins = (new PatternInfo(urlSegs.get(index - 1)))
						.getOrigins();
				curOriginsInfo = this.originsMap.get(curOrigins);
			} else {
				curOrigins = this.originsMap.firstKey();
				curOriginsInfo = this.originsMap.firstEntry().getValue();
			}
			curOriginsInfo.addChild(patInfo.getOrigins(), 1);
			childOriginsInfo.addParent(curOrigins, 1);
		} else {
			PatternInfo patInfo = PatternInfo.ConvertToPatternInfo(urlSeg);

			child = children.get(patInfo.getPatFrags());
			if (child != null) {
				child.addOrigins(patInfo.getOrigins(), 1);
				pat_result = child;
			} else {
				child = new URLPattern(patInfo, this);
				// A new node's origins entry was created by the constructor, so it is incremented
				// in place rather than through addOrigins.
				child.originsMap.get(patInfo.getOrigins()).count
						.increment();
				pat_result = child;
			}
			// The leaf raises its own count here because no recursive call does it for the last
			// segment.
			child.countOrigins++;
			this.countOrigins++;
			this.countChildrenOrigins++;

			// link self's origins to the child's origins and back
			Origins curOrigins = null;
			OriginsInfo curOriginsInfo = null;
			OriginsInfo childOriginsInfo = child.originsMap
					.get(patInfo.getOrigins());
			if (index > 0) {
				curOrigins = (new PatternInfo(urlSegs.get(index - 1)))
						.getOrigins();
				curOriginsInfo = this.originsMap.get(curOrigins);
			} else {
				curOrigins = this.originsMap.firstKey();
				curOriginsInfo = this.originsMap.firstEntry().getValue();
			}

			curOriginsInfo.addChild(patInfo.getOrigins(), 1);
			childOriginsInfo.addParent(curOrigins, 1);
		}

		return pat_result;
	}

	/**
	 * Totals the hit counts of all origins entries, e.g. entries with counts 2 and 3 give 5.
	 */
	static int countOriginsMap(Map<Origins, OriginsInfo> originsMap) {
		int count = 0;
		for (OriginsInfo entry : originsMap.values()) {
			count += entry.count.intValue();
		}
		return count;
	}

	/**
	 * Creates the entry on first sight, then adds count, which need not be 1; the test methods
	 * pass values from 0 to 99.
	 */
	OriginsInfo addOrigins(Origins origins, int count) {
		OriginsInfo entry = originsMap.get(origins);
		if (entry == null) {
			entry = new OriginsInfo();
			originsMap.put(origins, entry);
		}
		entry.count.add(count);
		return entry;
	}

	@Override
	public int compareTo(URLPattern o) {
		return this.patFrags.compareTo(o.patFrags);
	}

	static void TestReArrangePatFragsLeaf() {
		// Lowers the logger and handler thresholds to ALL so the FINER messages are printed.
		URLPatternStatic.logger.setLevel(Level.ALL);
		for (Handler handler : URLPatternStatic.logger.getHandlers()) {
			handler.setLevel(Level.ALL);
		}

		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(Level.ALL);
		}

		PatternInfo targetPatternInfo = PatternInfo
				.ConvertToPatternInfo("a0_a1_a2_a3_a4_a5_a6_a7_a8_a9_a10"); // 11
		URLPattern target = new URLPattern(targetPatternInfo, null);

		// Adds 100 origins, each built from 32 parts that embed i, with count i, so the added
		// weights run from 0 to 99 and sum to 4950.
		for (int i = 0; i < 100; ++i) {
			Origins origins = new Origins();
			for (int j = 0; j < 10; ++j) {
				origins.appendOrigin(new Character((char) ('a' + j)).toString());
				origins.appendOrigin(i + "");
				origins.appendOrigin("_");
			}
			origins.appendOrigin("a");
			origins.appendOrigin(i + "");

			target.addOrigins(origins, i);
		}

		// Results go into a TreeSet, so patterns with equal fragments print once, each with its
		// count and decomposed fragments.
		Set<URLPattern> rearranged = new TreeSet<URLPattern>();
		URLPatternBuilder.reArrangePatFragsLeaf(target, rearranged);
		for (URLPattern up : rearranged) {
			System.out.println(up.getCountOriginsCached() + "\t"
					+ up.patFrags.toStringDecomposed());
		}
	}

	static void TestReArrangeChildPatFrags() {
		URLPatternStatic.logger.setLevel(Level.ALL);
		for (Handler handler : URLPatternStatic.logger.getHandlers()) {
			handler.setLevel(Level.ALL);
		}

		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(Level.ALL);
		}

		PatternInfo targetPatternInfo = PatternInfo
				.ConvertToPatternInfo("a0_a1_a2_a3_a4_a5_a6_a7_a8_a9_a10"); // 11
		URLPattern target = new URLPattern(targetPatternInfo, null);

		for (int i = 0; i < 100; ++i) {
			Origins origins = new Origins();
			for (int j = 0; j < 10; ++j) {
				origins.appendOrigin(new Character((char) ('a' + j)).toString());
				origins.appendOrigin(i + "");
				origins.appendOrigin("_");
			}
			origins.appendOrigin("a");
			origins.appendOrigin(i + "");

			target.addOrigins(origins, i);
		}

		// Runs the child rearrangement on the same synthetic node; nothing is printed here.
		URLPatternBuilder.reArrangeChildPatFrags(target);
	}

	static void test() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(
						"/DATA/user/workspace/urls.www.youku.com.out")));
		String line = "c;_;[0-9]+;_;a;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+";
		TreeSet<PatFrags> patterns = new TreeSet<PatFrags>();
		// Only lines starting with the marker are used: the text after "patfrags: " (10
		// characters), minus its final character, is split on ";" into one pattern's fragments,
		// and the TreeSet drops duplicates.
		while ((line = br.readLine()) != null) {
			if (!line.startsWith("<<-RTN of buildCompactPatterns:")) {
				continue;
			}
			int start = line.indexOf("patfrags: ") + 10;
			String pf = line.substring(start, line.length() - 1);
			String[] splits = pf.split(";");

			PatFrags patfrags = new PatFrags(Arrays.asList(splits));
			patterns.add(patfrags);
		}
		br.close();

		// Refines the collected patterns and prints each original with its refined result.
		TreeMap<PatFrags, PatternRefineResult> patterns_refined = URLPatternBuilder
				.refineCompactPatterns(patterns);

		for (Map.Entry<PatFrags, PatternRefineResult> refinedEntry : patterns_refined
				.entrySet()) {
			System.out.println("Origin: " + refinedEntry.getKey().toString());
			System.out.println("Target: "
					+ refinedEntry.getValue().toString());
		}
	}

	/**
	 * Entry point that runs the child rearrangement test.
	 */
	public static void main1(String[] args) throws IOException {
		TestReArrangeChildPatFrags();
	}
}
