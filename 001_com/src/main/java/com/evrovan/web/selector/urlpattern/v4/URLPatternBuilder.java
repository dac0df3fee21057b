/*
 * Builds a tree of URL patterns from URLs and then generalises it. InsertUrl and InsertToChildren
 * split a URL path into segments and walk one pattern child and one origins child per segment,
 * creating missing nodes and raising counts on the way back. reArrangeChildPatFrags then works
 * bottom-up over the tree. Childless patterns with enough origins are split into more specific
 * patterns built from frequent literal fragments (findCompactPos, buildCompactPatterns,
 * refineCompactPatterns). The origins of a non-leaf pattern's children are regrouped under a
 * temporary pattern and moved, with their whole origins subtrees, onto children whose patFrags
 * match. Every pattern keeps countOrigins and countChildrenOrigins in step with its origins nodes,
 * which the code checks with checkCountOrigins between steps.
 */
package com.evrovan.web.selector.urlpattern.v4;

import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Static methods that build and rearrange the URL pattern tree.
 */

public class URLPatternBuilder {

    /**
     * Entry point of the pattern building process for one root.
     *
     * @param subject
     * @return always false
     */

    public static boolean reArrangeChildPatFrags(URLPattern subject) {
	// Runs both phases, with the non-leaf phase enabled.
	return reArrangeChildPatFrags(subject, false);
    }

    /**
     * Rearranges subject's subtree in place. Descendants that have children are processed first.
     * Then every child of subject goes through the leaf phase, subject goes through the non-leaf
     * phase unless skipNonLeafPart is set, and each child that still has children is processed
     * again. Children are keyed by patFrags, so every step that inserts a pattern first looks for
     * an existing child with the same key and merges origins into it. Returns false on every path.
     */
    public static boolean reArrangeChildPatFrags(URLPattern subject, boolean skipNonLeafPart) {
	URLPatternStatic.logger.log(Level.FINER, "--- Enter reArrangeChildPatFrags of " + subject.getPath() + " ---");
	URLPatternStatic.logger.log(Level.FINER, "pattern: " + subject.patFrags.toString());
	URLPatternStatic.logger.log(Level.FINER, "patFrags: " + subject.patFrags.toStringDecomposed());

	// recurse into the children first
	if (subject.hasChildren()) {
	    // Post-order: grandchildren are settled before this level regroups them, and each child's
	    // counts are checked after its own pass.
	    for (URLPattern childUP : subject.getChildren().values()) {
		if (childUP.toString().equals("014g621")) {
		    System.out.println("checkpoint");
		}
		if (childUP.hasChildren()) {
		    reArrangeChildPatFrags(childUP);
		}
		childUP.checkCountOrigins(true);
	    }
	}

	if (subject.toString().equals("foo.bar")) {
	    System.out.println("breakpoint");
	}

	subject.checkCountOrigins(true);

	if (subject.hasChildren()) {

	    // Changes are collected here and applied after the loop, because putting into or removing
	    // from the children TreeMap while iterating its values would fail with
	    // ConcurrentModificationException.
	    TreeMap<PatFrags, URLPattern> to_be_deleted = new TreeMap<PatFrags, URLPattern>();
	    TreeMap<PatFrags, URLPattern> to_be_added = new TreeMap<PatFrags, URLPattern>();

	    // for leaf patterns
	    Set<URLPattern> rearranged = new TreeSet<URLPattern>();
	    // One set is reused for every child, so it is cleared first; reArrangePatFragsLeaf returns
	    // the size of the whole set.
	    for (URLPattern childUP : subject.getChildren().values()) {
		rearranged.clear();
		URLPatternStatic.logger.log(Level.FINE, UrlLibrary.getCurTS() + "\t" + "BEFORE reArrangePatFragsLeaf ON "
		        + childUP.getPathNoHost());
		reArrangePatFragsLeaf(childUP, rearranged);
		URLPatternStatic.logger.log(
		        Level.FINE,
		        UrlLibrary.getCurTS() + "\t" + "AFTER  reArrangePatFragsLeaf ON " + childUP.getPathNoHost() + "\t"
		                + rearranged.size() + "\t" + to_be_added.size() + "\t" + to_be_deleted.size());
		// An empty result leaves the child in place; a non-empty one replaces the child by the new
		// patterns, which have no parent yet.
		if (!rearranged.isEmpty()) {
		    // Only the key matters here; the deletion loop below fills in the removed child as the
		    // value.
		    to_be_deleted.put(childUP.patFrags, null);
		    URLPatternStatic.logger.log(Level.FINER, "--- del child: " + childUP.patFrags);
		    for (URLPattern rearrangeOutputPattern : rearranged) {
			URLPatternStatic.logger.log(Level.FINER, "--- add child: " + rearrangeOutputPattern.patFrags);
			URLPatternStatic.logger.log(Level.FINER, "--- add child patFrags: "
			        + rearrangeOutputPattern.patFrags.toStringDecomposed());
			// Two children can yield patterns with equal patFrags. The first object is kept and
			// the later one's origins nodes are repointed to it. Example: children A and B both
			// yield x; A's x is added, and B's x nodes move onto it.
			URLPattern pattern_to_be_added = to_be_added.get(rearrangeOutputPattern.patFrags);
			if (pattern_to_be_added == null) {
			    to_be_added.put(rearrangeOutputPattern.patFrags, rearrangeOutputPattern);
			} else {
			    moveOriginsTo(pattern_to_be_added, rearrangeOutputPattern);
			}
		    }
		}
		    URLPatternStatic.logger.log(Level.FINE, UrlLibrary.getCurTS() + "\t" + "AFTER leaf rearranged handle ON " + childUP.getPathNoHost()
			    + "\t" + rearranged.size() + "\t" + to_be_added.size() + "\t" + to_be_deleted.size());
	    }

	    if (subject.patFrags.toString().equals("v_olist")) {
		System.err.println("breakpoint");
	    }
	    // Deletions run before insertions, so a new pattern whose key equals a deleted child's key
	    // is not removed again.
	    for (Map.Entry<PatFrags, URLPattern> delEntry : to_be_deleted.entrySet()) {
		URLPattern childPatRemoved = subject.getChildren().remove(delEntry.getKey());
			delEntry.setValue(childPatRemoved);
	    }
	    for (Map.Entry<PatFrags, URLPattern> toBeAddedEntry : to_be_added.entrySet()) {
		PatFrags toBeAddedPatFrags = toBeAddedEntry.getKey();
		if (toBeAddedPatFrags.toString().equals("[a-z0-9_]+.[a-z]+")) {
		    System.err.println("breakpoint");
		}
		// A child that was not replaced may already own this key; it absorbs the new pattern's
		// nodes and the new object is dropped.
		URLPattern toBeAddedPatFragsCorrespondingChild = subject.getChildren().get(toBeAddedPatFrags);
		if (toBeAddedPatFragsCorrespondingChild != null) {
		    // move the origins of the new child to the existing child
		    URLPattern tempChild = toBeAddedEntry.getValue();
		    for (OriginsNode tempChildOriginsNode : tempChild.originsNodesSet) {
			toBeAddedPatFragsCorrespondingChild.addOrigins(tempChildOriginsNode);
			// countOrigins is kept equal to the sum of its nodes' counts by adding each node's
			// count as it joins.
			toBeAddedPatFragsCorrespondingChild.countOrigins += tempChildOriginsNode.getCount();
			tempChildOriginsNode.setMatchingPattern(toBeAddedPatFragsCorrespondingChild, true);
		    }
		} else {
		    // Leaf-phase patterns are built with a null parent; it is set before insertion so
		    // later parent count updates, as in moveOriginsCorrespondingFullScaleV2, reach
		    // subject.
		    toBeAddedEntry.getValue().parent = subject;
		    subject.getChildren().put(toBeAddedEntry.getKey(), toBeAddedEntry.getValue());
		}
	    }
	    subject.cleanEmptyChildren(false);
	    subject.checkCountOrigins(true);
	}

	// Tested again because the leaf phase has changed the children map.
	if (subject.hasChildren()) {
	    TreeMap<PatFrags, URLPattern> to_be_deleted = new TreeMap<PatFrags, URLPattern>();
	    TreeMap<PatFrags, URLPattern> to_be_added = new TreeMap<PatFrags, URLPattern>();

	    // for non-leaf patterns
	    Set<URLPattern> rearranged = new TreeSet<URLPattern>();
	    if (subject.patFrags.toString().equals("tuan.360buy.com") && subject.parent == null) {
		URLPatternStatic.logger.log(Level.FINEST, "XXX");
		URLPattern teamPat = subject.getChildren().get(new PatFrags("team"));
		URLPatternStatic.logger.log(Level.FINER, teamPat.patFrags.toString());
	    }
	    if (subject.toString().equals("about")) {
		System.err.println("DEBUG");
	    }
	    if (subject.parent == null && subject.patFrags.toString().equals("0000000.wyww.cn")) {
		System.out.println("breakpoint");
	    }

	    // Filled by reArrangePatFragsNonLeaf: each origins node of a rearranged pattern maps to
	    // the original child origins nodes with the same literal.
	    Map<OriginsNode, Set<OriginsNode>> originsCORR = new TreeMap<OriginsNode, Set<OriginsNode>>();

	    // reArrangePatFragsNonLeaf calls back in with skipNonLeafPart set on its temporary
	    // pattern. Without the flag, that pattern would be passed into reArrangePatFragsNonLeaf
	    // again and would build yet another temporary pattern from the same origins.
	    if (!skipNonLeafPart) {
		URLPatternStatic.logger.log(Level.FINE,
		        UrlLibrary.getCurTS() + "\t" + "BEFORE reArrangePatFragsNonLeaf ON " + subject.getPathNoHost());
		reArrangePatFragsNonLeaf(subject, rearranged, originsCORR);
		URLPatternStatic.logger.log(Level.FINE,
		        UrlLibrary.getCurTS() + "\t" + "AFTER  reArrangePatFragsNonLeaf ON " + subject.getPathNoHost() + "\t"
		                + rearranged.size() + "\t" + originsCORR.size());
		if (subject.getPathNoHost().equals("/cartoon")) {
		    System.err.println("breakpoint");
		}
	    }

	    if (!rearranged.isEmpty()) {
		URLPatternStatic.logger.log(Level.FINER, "--- After called reArrangePatFragsNonLeaf ---");
		URLPatternStatic.logger.log(Level.FINER, "pattern: " + subject.patFrags + "\t" + subject.getPath());
		URLPatternStatic.logger.log(Level.FINER, "  count: " + subject.getCountOriginsCached());
		URLPatternStatic.logger.log(Level.FINER, "  rearranged: ");
		for (URLPattern urlPat : rearranged) {
		    urlPat.checkCountOrigins(true);
		    URLPatternStatic.logger.log(Level.FINER, "    " + urlPat.patFrags);
		}

		/**
		 * We use rearranged to do originsCORR
		 */
		for (URLPattern urlPatRearranged : rearranged) {
		    URLPatternStatic.logger.log(Level.FINER, "--- Will process rearranged ---");
		    URLPatternStatic.logger.log(Level.FINER, "writing");
		    StringBuilder sb_out = new StringBuilder();
		    urlPatRearranged.write(sb_out, false);
		    URLPatternStatic.logger.log(Level.FINER, sb_out.toString());
		    URLPatternStatic.logger.log(Level.FINER, "writing2");
		    if (urlPatRearranged.patFrags.toString().equals("team")
			    && subject.patFrags.toString().equals("team")) {
			System.err.println("breakpoint team");
		    }
		    // Each rearranged pattern is mapped onto subject's child with the same patFrags,
		    // created under subject when absent; the rearranged object itself is never inserted.
		    URLPattern urlPatExisting = subject.getChildren().get(urlPatRearranged.patFrags);
		    if (urlPatExisting == null) {
			URLPatternStatic.logger.log(Level.FINER,
				"nonleaf rearranged new: " + urlPatRearranged.patFrags + " of "
				        + subject.patFrags);
			urlPatExisting = new URLPattern(urlPatRearranged.patFrags, subject, true);
		    } else {
			URLPatternStatic.logger.log(Level.FINER,
				"nonleaf rearranged existing: " + urlPatRearranged.patFrags + " of "
				        + subject.patFrags);
			if (urlPatRearranged.patFrags.toString().equals("team")
				&& subject.patFrags.toString().equals("tuan.360buy.com")) {
			    System.err.println("team");
			}
		    }
		    for (OriginsNode rearrangedOriginsNode : urlPatRearranged.originsNodesSet) {
			URLPatternStatic.logger.log(Level.FINEST, "nonleaf origins: " + rearrangedOriginsNode);
			// Each node here was created under the temporary pattern, so originsCORR holds the set
			// of original nodes sharing its literal.
			Set<OriginsNode> corr = originsCORR.get(rearrangedOriginsNode);
			for (OriginsNode corrOriginsNode : corr) {
			    // The original nodes take the origins the leaf phase gave the temporary node,
			    // which may have been re-split to fit a refined target.
			    corrOriginsNode.setOrigins(rearrangedOriginsNode.getOrigins());
			    URLPattern patChildForCorrOrigin = corrOriginsNode.getMatchingPattern();
			    // Nodes already under the target pattern stay put. Others are moved together with
			    // their origins subtrees, with counts checked before and after each move.
			    if (patChildForCorrOrigin != urlPatExisting) {
				subject.checkCountOrigins(true);
				// move the origins node and all its descendants to the new pattern
				moveOriginsCorrespondingFullScaleV2(corrOriginsNode, urlPatExisting,
					patChildForCorrOrigin);
				subject.checkCountOrigins(true);
			    }
			}
		    }
		}
		URLPatternStatic.logger.log(Level.FINER, "--- Finish process rearranged ---");
		URLPatternStatic.logger.log(Level.FINER, "  count: " + subject.getCountOriginsCached());
	    }

	    for (Map.Entry<PatFrags, URLPattern> addEntry : to_be_added.entrySet()) {
		URLPatternStatic.logger.log(
		        Level.FINER,
		        "nonleaf add child: " + addEntry.getKey() + " to "
		                + subject.patFrags);
		subject.getChildren().put(addEntry.getKey(), addEntry.getValue());
		addEntry.getValue().parent = subject;
	    }
	    for (Map.Entry<PatFrags, URLPattern> delEntry : to_be_deleted.entrySet()) {
		URLPatternStatic.logger.log(
		        Level.FINER,
		        "nonleaf del child: " + delEntry.getKey() + " to "
		                + subject.patFrags);
		subject.getChildren().remove(delEntry.getKey());
	    }
	    subject.checkCountOrigins(true);
	    subject.cleanEmptyChildren(false);

	    // call reArrangeChildPatFrags after rearrangePatFragsNonLeaf has done
	    for (URLPattern childPat : subject.getChildren().values()) {
		// Only children that still have children get another pass, now that this level's grouping
		// has changed.
		if (!childPat.hasChildren()) {
		    continue;
		}
		URLPatternStatic.logger.log(Level.FINER, "will call reArrangeChildPatFrags on "
		        + childPat.patFrags + " of \"" + subject.patFrags + "\"");
		reArrangeChildPatFrags(childPat);
	    }
	}

	URLPatternStatic.logger.log(Level.FINER, "--- Leave reArrangeChildPatFrags ---");
	return false;
    }

    /**
     * Leaf phase for one pattern. A childless pattern is split into more specific patterns,
     * rearranged is filled with them (parent null), and each of subject's origins nodes is pointed
     * at its best-matching new pattern. Returns the size of rearranged, or 0 when the pattern has
     * children or 5 or fewer origins.
     */
    static int reArrangePatFragsLeaf(URLPattern subject, Set<URLPattern> rearranged) {

	URLPatternStatic.logger.log(Level.FINER, "--- Enter reArrangePatFragsLeaf " + subject.getPath() + " ---");
	URLPatternStatic.logger.log(Level.FINER, "pattern: " + subject.patFrags);
	URLPatternStatic.logger.log(Level.FINER, "patFrags: " + subject.patFrags.toStringDecomposed());

	if (subject.hasChildren()) {
	    return 0;
	}

	long totalCountOfOrigins = subject.getCountOriginsCached();
	if (totalCountOfOrigins <= 5) {
	    return 0;
	}

	int pat_length = subject.patFrags.getSize();

	// compactPos is a TreeMap, so compactPos_keys is filled in sorted order
	TreeMap<Integer, TreeSet<String>> compactPos = new TreeMap<Integer, TreeSet<String>>();
	// compactPos keys in ascending order, so the trimming step can address positions by rank.
	ArrayList<Integer> compactPos_keys = new ArrayList<Integer>(1);
	if ((subject.patFrags.getSize() == 3) && (subject.patFrags.toString().equals("index.php"))) {
	    URLPatternStatic.logger.log(Level.FINEST, "XXX");
	}

	// first we collect all compact patterns to compactPos
	findCompactPos(subject.patFrags, subject.originsNodesSet, compactPos, true);
	// Upper bound on how many patterns buildCompactPatterns will produce: each position counts its
	// literals plus one. Example: positions with 3 and 4 literals give (3+1)*(4+1) = 20.
	long total_compact_pats = 1;
	for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos.entrySet()) {
	    StringBuilder sb = new StringBuilder("--- compactPos: " + compactPosEntry.getKey() + " pats: ");
	    for (String compactPosEntryVal : compactPosEntry.getValue()) {
		sb.append(compactPosEntryVal + " ");
	    }
	    sb.append("---");
	    URLPatternStatic.logger.log(Level.FINER, sb.toString());
	    // Multiplication stops once the product reaches 10^9, which keeps the long far from
	    // overflow; the value is only compared with 999 afterwards.
	    if (total_compact_pats < 1000000000) {
		total_compact_pats *= (compactPosEntry.getValue().size() + 1);
	    }
	    compactPos_keys.add(compactPosEntry.getKey());
	}

	// trim compactPos, to make sure total_compact_pats is not very big
	if ((total_compact_pats > 999) || subject.patFrags.getSize() > 15) {
	    URLPatternStatic.logger.log(Level.WARNING, subject.patFrags + " of " + subject.getPath() + " " + total_compact_pats + " compact pats, too many, will trim compactPos!");

	    // Keeps the three lowest positions and the highest one. Example: keys 0,2,4,6,8 keep 0,2,4
	    // and 8, and 6 is removed. Indexes refer to compactPos_keys, which is not changed by the
	    // removals, so they do not shift.
	    for (int key_idx = 0; key_idx < compactPos_keys.size(); key_idx++) {
		if (key_idx < 3 || (compactPos_keys.size() - key_idx) < 2) {
		    TreeSet<String> compactPosOri = compactPos.get(compactPos_keys.get(key_idx));
		    StringBuilder sb = new StringBuilder();
		    for (String ori : compactPosOri) {
			sb.append(ori + ";");
		    }
		    URLPatternStatic.logger.log(Level.WARNING, "--- keep compactPos: " + key_idx + ":" + compactPos_keys.get(key_idx) + ":"
			    + sb.toString() + " ---");
		    continue;
		}
		compactPos.remove(compactPos_keys.get(key_idx));
	    }
	}

	URLPatternStatic.logger.log(Level.FINER, "--- after findCompactPos ---" + compactPos.size());

	if (!compactPos.isEmpty()) {

	    TreeSet<PatFrags> new_patterns = new TreeSet<PatFrags>();
	    // Seeded with one empty PatFrags: buildCompactPatterns extends every partial pattern at
	    // each position, so an empty seed set would yield nothing.
	    new_patterns.add(new PatFrags());

	    URLPatternStatic.logger.log(Level.FINER, "--- compactPos ---");
	    for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos.entrySet()) {
		URLPatternStatic.logger.log(Level.FINER, "compactPos: " + compactPosEntry.getKey());
		StringBuilder sb = new StringBuilder();
		for (String compactPosEntryVal : compactPosEntry.getValue()) {
		    sb.append(compactPosEntryVal + "; ");
		}
		URLPatternStatic.logger.log(Level.FINER, sb.toString());
	    }

	    buildCompactPatterns(pat_length, new_patterns, subject.patFrags, compactPos);
	    URLPatternStatic.logger.log(Level.FINER, "--- after buildCompactPatterns ---");

	    for (PatFrags newPat : new_patterns) {
		URLPatternStatic.logger.log(Level.FINER, "new_pattern: " + newPat.toString() + "\t" + newPat.toStringDecomposed());
	    }

	    TreeMap<PatFrags, PatternRefineResult> patRefinedResults = new TreeMap<PatFrags, PatternRefineResult>();

	    // Same size test as the trim. When it holds, runs of classes are merged into one broad
	    // class, which can collapse several patterns into one target.
	    if ((total_compact_pats > 999) || subject.patFrags.getSize() > 15) {
		URLPatternStatic.logger.log(Level.WARNING, subject.patFrags + " of " + subject.getPath() + " " + total_compact_pats + " compact pats, too many, will refineCompactPatterns!");

		patRefinedResults = refineCompactPatterns(new_patterns);

		// clear and recover new_patterns
		if (!patRefinedResults.isEmpty()) {
		    // new_patterns is replaced by the refined targets. patRefinedResults, keyed by target,
		    // is used below to reshape each node's origins to its target.
		    new_patterns.clear();
		    for (PatternRefineResult result : patRefinedResults.values()) {
			URLPatternStatic.logger.log(Level.WARNING, "new_pattern_refine: " + result.target.toString() + "\t" + result.origin.toString());
			new_patterns.add(result.target);
		    }
		}
	    }

	    TreeMap<PatFrags, URLPattern> new_patterns_pat = new TreeMap<PatFrags, URLPattern>();
	    for (PatFrags newPat : new_patterns) {
		// Each new pattern starts with no parent and an empty origins set; the loop below assigns
		// origins.
		URLPattern newPattern = new URLPattern(newPat, null, true);
		newPattern.originsNodesSet.clear();
		rearranged.add(newPattern);
		new_patterns_pat.put(newPat, newPattern);
	    }

	    // for each origin, find the best match
	    for (OriginsNode originsNode : subject.originsNodesSet) {
		// Best-matching new pattern for this node. A candidate whose trait ranks below the current
		// best is skipped before the regex runs, and among matches the last one not ranked lower
		// wins.
		URLPattern minWildPat = null;

		for (Map.Entry<PatFrags, URLPattern> newPatEntry : new_patterns_pat.entrySet()) {
		    URLPattern newPat = newPatEntry.getValue();
		    // Candidates are compiled the first time they are reached.
		    if (newPat.trait == null) {
			newPat.compilePattern();
		    }
		    if (minWildPat != null) {
			if (URLPatternTrait.qaComp.compare(newPat.trait, minWildPat.trait) < 0) {
			    continue;
			}
		    }
		    boolean match = newPat.re.matcher(originsNode.getLiteral()).matches();
		    if (!match) {
			continue;
		    }
		    minWildPat = newPatEntry.getValue();
		}
		Origins addedOrigins = originsNode.getOrigins();
		// Non-null only when refinement ran and produced this pattern; the node's origins are then
		// reshaped to the target's fragment layout.
		PatternRefineResult patRefResult = patRefinedResults.get(minWildPat.patFrags);
		if (patRefResult != null) {
		    // When the node has as many origins as the unrefined pattern had fragments, positions
		    // line up, so the recorded ranges are merged on a new Origins built from the old one.
		    // Otherwise the literal is re-split with the capture regex.
		    if (addedOrigins.getSize() == patRefResult.origin.getSize()) {
			addedOrigins = new Origins(addedOrigins);
			for (PatternRefineResult.MergeEntry me : patRefResult.mergeList) {
			    addedOrigins.mergeRange(me.begin, me.end);
			}
		    } else {
			// matches() must run before any group can be read. Each class fragment of the target
			// takes the next capture group in order, and literal fragments are appended as they
			// are.
			Matcher matcher = patRefResult.targetCaptureRe.matcher(originsNode.getLiteral());
			matcher.matches();
			int matchGroupIndex = 1;
			addedOrigins = new Origins();
			for (String patfrag : patRefResult.target.getFrags()) {
			    if (patfrag.contains("]+")) {
				addedOrigins.appendOrigin(matcher.group(matchGroupIndex));
				matchGroupIndex++;
			    } else {
				addedOrigins.appendOrigin(patfrag);
			    }
			}
		    }
		    originsNode.setOrigins(addedOrigins);
		}

		// we arrange the orgins of originsNode to newChild;
		{
		    // The node's count moves with it, keeping the new pattern's countOrigins equal to the
		    // sum over its nodes.
		    URLPattern new_pattern = new_patterns_pat.get(minWildPat.patFrags);
		    {
			new_pattern.addOrigins(originsNode);
			new_pattern.countOrigins += originsNode.getCount();
		    }

		    originsNode.setMatchingPattern(new_pattern, true);

		}
	    } // for(OriginsNode originsNode : originsNodesSet)

	} // if(!compactPos.isEmpty())

	URLPatternStatic.logger.log(Level.FINER, "--- Leave reArrangePatFragsLeaf ---");
	return rearranged.size();

    }

    /**
     * Non-leaf phase. Each child origins node's literal is converted to fresh pattern info and
     * grouped under a temporary pattern, and the temporary children then go through the leaf
     * phase. The resulting patterns are added to rearranged. originsCORR is replaced by the map
     * from each temporary origins node to subject's child origins nodes with the same literal.
     * This method reads subject's children but does not change them; the caller moves the origins.
     */
    static int reArrangePatFragsNonLeaf(URLPattern subject, Set<URLPattern> rearranged,
	    Map<OriginsNode, Set<OriginsNode>> originsCORR) {

	URLPatternStatic.logger.log(Level.FINER, "--- Enter reArrangePatFragsNonLeaf " + subject.getPath() + " ---");
	URLPatternStatic.logger.log(Level.FINER, "pattern: " + subject.patFrags.toString());
	URLPatternStatic.logger.log(Level.FINER, "patFrags: " + subject.patFrags.toStringDecomposed());

	if (!subject.hasChildren()) {
	    URLPatternStatic.logger.log(Level.FINER, "--- leave reArrangePatFragsNonLeaf: no child");
	    return 0;
	}
	int totalCountOfAllChildrenOrigins = subject.getCountChildrenOriginsCached();

	// At or below the configured limit of children origins, 0 is returned and rearranged and
	// originsCORR are left untouched.
	if (totalCountOfAllChildrenOrigins <= URLPatternStatic.ReArrangePatFragsNonLeafChildrenOriginsCountLimit) {
	    return 0;
	}

	// A detached root pattern with one root origins node, so the leaf machinery can run without
	// touching the real tree.
	PatternInfo temp_pat_info = new PatternInfo("TEMP_PAT_OF_reArrangePatFragsNonLeaf");
	URLPattern temp_pat = new URLPattern(temp_pat_info.getPatFrags(), null, true);
	temp_pat.newChildren();
	OriginsNode temp_origins_node = new OriginsNode(temp_pat_info.getOrigins().getOriginAt(0),
	        temp_pat_info.getOrigins(), null);
	temp_pat.addOrigins(temp_origins_node);
	temp_origins_node.setMatchingPattern(temp_pat);

	URLPatternStatic.logger.log(Level.FINER, "--- Before temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
	URLPatternStatic.logger.log(Level.FINER, "  pattern: " + subject.patFrags.toString() + "\t" + subject.getPath());

	// maps each origins node under temp_pat to the children origins nodes it was built from
	Map<OriginsNode, Set<OriginsNode>> originsCurChildMap = new HashMap<OriginsNode, Set<OriginsNode>>();
	int oriNodesHandled = 0;
	for (Map.Entry<PatFrags, URLPattern> childEntry : subject.getChildren().entrySet()) {
	    URLPattern childOfSubject = childEntry.getValue();
	    URLPatternStatic.logger.log(Level.FINEST, "    child before convert: " + childOfSubject.patFrags.toString() + "\t"
		    + childOfSubject.getCountOriginsCached());
	    if (childOfSubject.patFrags.toString().indexOf("]+") != -1) {
		URLPatternStatic.logger.log(Level.FINE, "ATTENSION iterchild->second->pattern=" + childOfSubject.patFrags.toString() + " "
			+ childOfSubject.parent.patFrags.toString());
	    }

	    for (OriginsNode childOriginsNode : childOfSubject.originsNodesSet) {
		// for each origin in pattern of currRootUP, convert it to patfrags and then
		// put into temp_pat accordingly
		PatternInfo patInfo = PatternInfo.ConvertToPatternInfo(childOriginsNode.getLiteral());
		int childOriginsCount = childOriginsNode.getCount();
		Origins addedChildOrigins = patInfo.getOrigins();
		// Temporary children are keyed by the freshly converted patFrags, so literals that convert
		// alike share one child even when they came from different children of subject.
		URLPattern correspondingChildPattern = temp_pat.getChildren().get(patInfo.getPatFrags());
		if (correspondingChildPattern == null) {
		    correspondingChildPattern = new URLPattern(patInfo.getPatFrags(), temp_pat, true);
		}
		OriginsNode tempCorrespondingChildOriginsNode = null;
		// Temporary origins nodes are looked up by literal under the temporary root. A literal
		// occurring under several of subject's children or parents ends up as one node with the
		// counts summed.
		tempCorrespondingChildOriginsNode = temp_origins_node.getChild(childOriginsNode.getLiteral());
		if (tempCorrespondingChildOriginsNode == null) {
		    tempCorrespondingChildOriginsNode = new OriginsNode(childOriginsNode.getLiteral(), addedChildOrigins,
			    temp_origins_node);

		    correspondingChildPattern.addOrigins(tempCorrespondingChildOriginsNode);
		    tempCorrespondingChildOriginsNode.setMatchingPattern(correspondingChildPattern);

		}

		// Each original occurrence adds its count to the temporary node, its pattern, temp_pat's
		// own and children totals, and the root node. temp_pat's totals therefore equal subject's
		// children totals.
		tempCorrespondingChildOriginsNode.addCount(childOriginsCount);
		tempCorrespondingChildOriginsNode.getMatchingPattern().countOrigins += childOriginsCount;
		temp_pat.countOrigins += childOriginsCount;
		temp_pat.countChildrenOrigins += childOriginsCount;
		temp_origins_node.addCount(childOriginsCount);

		Set<OriginsNode> curChildMap = originsCurChildMap.get(tempCorrespondingChildOriginsNode);
		if (curChildMap == null) {
		    // Uses ORIGINS_NODE_PATH_COMPARATOR rather than OriginsNode's natural order.
		    curChildMap = new TreeSet<OriginsNode>(OriginsNode.ORIGINS_NODE_PATH_COMPARATOR);
		    originsCurChildMap.put(tempCorrespondingChildOriginsNode, curChildMap);
		}
		curChildMap.add(childOriginsNode);

		temp_pat.checkCountOrigins(true);

		{
		    oriNodesHandled++;
		    // Progress is logged every 10000 original nodes.
		    if (oriNodesHandled % 10000 == 0) {
			URLPatternStatic.logger.log(Level.FINE, UrlLibrary.getCurTS() + "\t" + "PROGRESS reArrangePatFragsNonLeaf ON " + subject.getPathNoHost() + "\t"
			        + oriNodesHandled + "\t" + temp_pat.getChildren().size() + "\t" + temp_origins_node.getChildren().size() + "\t" + originsCurChildMap.size());
		    }
		}

	    } // for(OriginsNode childOriginsNode : childOfSubject.originsNodesSet) {
	}

	for (Map.Entry<PatFrags, URLPattern> tempChildEntry : temp_pat.getChildren().entrySet()) {
	    URLPatternStatic.logger.log(
		    Level.FINER, "    child after convert: " + tempChildEntry.getKey().toString() + "\t"
		            + tempChildEntry.getValue().getCountOriginsCached());
	    String patString = tempChildEntry.getKey().toString();
	    for (OriginsNode originsNode : tempChildEntry.getValue().originsNodesSet) {
		URLPatternStatic.logger
		        .log(Level.FINEST, "    origins of child " + patString + " after convert:\t\t" + originsNode.getCount()
		                + "\t" + originsNode.getLiteral());
	    }
	}

	// we call reArrangeChildPatFrags for temp_pat
	if (!temp_pat.getChildren().isEmpty()) {
	    URLPatternStatic.logger.log(Level.FINE,
		    UrlLibrary.getCurTS() + "\t" + "BEFORE reArrangeChildPatFrags ON " + temp_pat.getPathNoHost() + " OF "
		            + subject.getPathNoHost());
	    // With skipNonLeafPart set, only the leaf phase and the follow-up recursion run on
	    // temp_pat's children.
	    reArrangeChildPatFrags(temp_pat, true);
	    URLPatternStatic.logger.log(Level.FINE,
		    UrlLibrary.getCurTS() + "\t" + "AFTER  reArrangeChildPatFrags ON " + temp_pat.getPathNoHost() + " OF "
		            + subject.getPathNoHost());
	}

	URLPatternStatic.logger.log(Level.FINER,
	        "--- After temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
	URLPatternStatic.logger.log(Level.FINER, "  pattern: " + subject.patFrags.toString() + "\t" + subject.getPath());
	for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.getChildren().entrySet()) {
	    URLPatternStatic.logger.log(Level.FINER, "    rearranged: " + childEntry.getKey().toString() + "\t"
		    + childEntry.getValue().getCountOriginsCached());
	    for (OriginsNode childOriginsNode : childEntry.getValue().originsNodesSet) {
		String log_s = childOriginsNode.getCount() + "\t" + childOriginsNode.getLiteral();
		URLPatternStatic.logger.log(Level.FINEST, log_s);
	    }
	}
	temp_pat.checkCountOrigins(true);

	// the children of temp_pat are the rearranged patterns
	for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.getChildren().entrySet()) {
	    URLPattern newChildUP = childEntry.getValue();
	    // These patterns have temp_pat as parent, set by the leaf-phase insertion; the caller only
	    // reads their patFrags and origins nodes.
	    rearranged.add(newChildUP);

	    for (OriginsNode newChildOriginsNode : newChildUP.originsNodesSet) {
		newChildOriginsNode.getOrigins();
	    }
	}
	// Replaced, not merged, so entries from an earlier call are dropped.
	originsCORR.clear();
	originsCORR.putAll(originsCurChildMap);

	return rearranged.size();
    }

    /**
     * Merges pat_src's children into pat_dst. Keys new to pat_dst are reparented. For keys pat_dst
     * already has, origins are moved and grandchildren are merged recursively. In both cases
     * pat_dst.countChildrenOrigins grows by the moved child's countOrigins, and pat_src ends with
     * no children and a zero children total. Nothing happens when pat_src has no children.
     */
    static void moveChildrenTo(URLPattern pat_dst, URLPattern pat_src, boolean descCounter) {
	if (!pat_src.hasChildren()) {
	    return;
	}
	TreeMap<PatFrags, URLPattern> children_src = pat_src.getChildren();

	pat_dst.newChildren();
	TreeMap<PatFrags, URLPattern> children_dst = pat_dst.getChildren();

	for (Map.Entry<PatFrags, URLPattern> srcChildEntry : children_src.entrySet()) {
	    URLPattern pat_should_get_moved = srcChildEntry.getValue();
	    if (!children_dst.containsKey(srcChildEntry.getKey())) {
		URLPatternStatic.logger.log(Level.FINER, "moving new children: " + pat_should_get_moved.patFrags);
		children_dst.put(pat_should_get_moved.patFrags, pat_should_get_moved);
		pat_should_get_moved.parent = pat_dst;
		pat_dst.countChildrenOrigins += pat_should_get_moved.countOrigins;

	    } else {
		URLPatternStatic.logger.log(Level.FINER, "moving exist children: " + pat_should_get_moved.patFrags);
		URLPattern pat_exist = children_dst.get(pat_should_get_moved.patFrags);
		moveOriginsTo(pat_exist, pat_should_get_moved);
		// Recursion moves the grandchildren of the merged pair into the surviving child.
		moveChildrenTo(pat_exist, pat_should_get_moved, false);

		pat_dst.countChildrenOrigins += pat_should_get_moved.countOrigins;
	    }
	}
	// Cleared only after the loop, so the iteration over children_src is not disturbed.
	children_src.clear();
	pat_src.countChildrenOrigins = 0;
    }

    /**
     * Moves one origins node from patSrc to patDst. Then each origins child that has a pattern is
     * moved from that pattern to the child of patDst with the same patFrags, which is created if
     * needed. Example: node n in P1 with child c in P1/Q, moved to P2, puts c in P2/Q. Both
     * patterns need non-null parents, since their parents' children totals are adjusted.
     */
    static void moveOriginsCorrespondingFullScaleV2(OriginsNode srcOriginsNode, URLPattern patDst,
	    URLPattern patSrc) {
	// we reset matching pattern to patDst
	patSrc.originsNodesSet.remove(srcOriginsNode);
	patDst.originsNodesSet.add(srcOriginsNode);
	srcOriginsNode.setMatchingPattern(patDst, true);

	patSrc.countOrigins -= srcOriginsNode.getCount();
	patSrc.parent.countChildrenOrigins -= srcOriginsNode.getCount();

	patDst.countOrigins += srcOriginsNode.getCount();
	patDst.parent.countChildrenOrigins += srcOriginsNode.getCount();

	if (srcOriginsNode.getChildren() == null) {
	    return;
	}

	for (OriginsNode srcOriginsNodeChild : srcOriginsNode.getChildren().values()) {
	    URLPattern srcOriginsNodeChildMatchingPattern = srcOriginsNodeChild.getMatchingPattern();
	    // Origins children without a matching pattern stay where they are.
	    if (srcOriginsNodeChildMatchingPattern != null) {
		patDst.newChildren();
		URLPattern patDstChild = patDst.getChildren().get(
		        srcOriginsNodeChildMatchingPattern.patFrags);
		if (patDstChild == null) {
		    patDstChild = new URLPattern(srcOriginsNodeChild.getMatchingPattern().patFrags, patDst, true);
		}
		moveOriginsCorrespondingFullScaleV2(srcOriginsNodeChild, patDstChild,
		        srcOriginsNodeChild.getMatchingPattern());
	    }
	}
    }

    /**
     * Repoints every origins node of pat_src to pat_dest and adds each node's count to pat_dest.
     * pat_src's own set and count are not changed; callers then discard pat_src, or clear it as
     * moveChildrenTo does.
     */
    static void moveOriginsTo(URLPattern pat_dest, URLPattern pat_src) {
	for (OriginsNode srcOriEntry : pat_src.originsNodesSet) {
	    pat_dest.addOrigins(srcOriEntry);
	    pat_dest.countOrigins += srcOriEntry.getCount();

	    srcOriEntry.setMatchingPattern(pat_dest, true);
	}
    }

    /**
     * For each fragment position, collects into compactPos the literal values that occur often
     * enough to be tried as patterns of their own, weighted by node counts. Positions with no such
     * literal get no entry. Assumes each node's origins line up with patFrags position by
     * position. Returns the number of positions found.
     */
    static int findCompactPos(PatFrags patFrags, TreeSet<OriginsNode> originsNodesSet,
	    TreeMap<Integer, TreeSet<String>> compactPos, boolean too_many_patfrags) {
	// sum the counts of all origins
	int totalCountOrigins = 0;
	for (OriginsNode originsNode : originsNodesSet) {
	    totalCountOrigins += originsNode.getCount();
	}
	for (int i = 0; i < patFrags.getSize(); i++) {

	    // With too_many_patfrags set, as the leaf phase always passes it, positions whose fragment
	    // contains the digit class are not explored.
	    if (too_many_patfrags) {
		if (patFrags.get(i).indexOf("[0-9]+") != -1) {
		    // already too many patterns, we should not explore more patterns
		    continue;
		}
	    }

	    TreeMap<String, MutableInt> fragCountMap = new TreeMap<String, MutableInt>();
	    for (OriginsNode originsNode : originsNodesSet) {
		Origins origins = originsNode.getOrigins();
		String origin = origins.getOriginAt(i);
		MutableInt oldCnt = fragCountMap.get(origin);
		if (oldCnt == null) {
		    oldCnt = new MutableInt();
		    fragCountMap.put(origin, oldCnt);
		}
		// Counts are weighted: a node standing for 3 occurrences adds 3 to its literal.
		oldCnt.add(originsNode.getCount());
	    }
	    for (Map.Entry<String, MutableInt> fragEntry : fragCountMap.entrySet()) {
		String frag = fragEntry.getKey();
		long fragCount = fragEntry.getValue().longValue();
		// Example: total 200 and literal x seen 25 times at a position. 25 is at least 5, and
		// isSignificant(200, 25) holds since 25*10 is not below 200, so x is kept. Splitting with
		// limit 5 caps the piece count, so more than 4 pieces means four or more underscores.
		if ((fragCount < 5)
		        || (!isSignificant(totalCountOrigins, fragCount))
		        || (frag.indexOf("]+") != -1) || (frag.equals(patFrags.get(i)))
		        || (frag.split("_", 5).length > 4)) {
		    // Do not consider position i, if
		    // -- it appears fewer than 5 times;
		    // -- appears not significant enough
		    // -- it already symbolized;
		    // -- it equals the pattern frag;
		    // -- it has five or more sub pieces split by '_'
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
     * Expands new_patterns position by position into every combination. At each position, each
     * partial pattern is extended by every kept literal, plus the position's own fragment when
     * that fragment is a class. Positions without a kept set just append their fragment. Example:
     * fragments (C, d, e) with C a class and literals {x, y} at position 0 give (x,d,e), (y,d,e)
     * and (C,d,e). Results replace new_patterns' content; returns their count.
     */
    static int buildCompactPatterns(
	    int pat_length,
	    TreeSet<PatFrags> new_patterns,
	    PatFrags patfrags,
	    TreeMap<Integer, TreeSet<String>> compactPos) {

	for (int i = 0; i < pat_length; i++) {
	    TreeSet<String> compactOriginSet = compactPos.get(i);
	    if (compactOriginSet != null) {
		// we skip compact [0-9] for speeding up, e.g.
		// 1226072641075
		// 1231259761102
		if (patfrags.get(i).equals("[0-9]+")) {
		    compactOriginSet = null;
		}
	    }
	    if (compactOriginSet != null) {
		// we skip compact [a-z] if to many
		if (patfrags.get(i).equals("[a-z]+")) {
		    // More than 50 literals at a letter-class position cancels expansion there.
		    if (compactOriginSet.size() > 50) {
			compactOriginSet = null;
		    }
		}
	    }
	    if (compactOriginSet != null) {
		// we skip compact [a-z0-9] if most of the long frags look like hex
		if (patfrags.get(i).equals("[a-z0-9]+")) {
		    // Counts literals of at least 8 characters made only of 0-9 and a-f. If these exceed
		    // half the set, the position is not expanded. Example: 10 literals with 6 such: 12 >
		    // 10, dropped; with 5: 10 is not above 10, kept.
		    if (compactOriginSet.size() > 5) {
			Pattern re = null;
			try {
			    re = Pattern.compile("[a-f0-9]+");
			    int matches = 0;
			    for (String compactFrag : compactOriginSet) {
				if (compactFrag.length() < 8) {
				    continue;
				}
				boolean match = re.matcher(compactFrag).matches();
				if (match) {
				    matches++;
				}
			    }
			    if (matches * 2 > compactOriginSet.size()) {
				compactOriginSet = null;
			    }

			} catch (Exception e) {
			}

		    }
		}
	    }
	    TreeSet<PatFrags> new_patterns_temp = new TreeSet<PatFrags>();

	    for (PatFrags newPat : new_patterns) {
		if (compactOriginSet != null) {
		    for (String compactOrigin : compactOriginSet) {
			PatFrags patfrags_new = new PatFrags(newPat);
			patfrags_new.addFrag(compactOrigin);
			new_patterns_temp.add(patfrags_new);
		    }
		    // The class itself stays as an alternative, so origins not equal to any kept literal
		    // still have a match.
		    if (patfrags.get(i).indexOf("]+") != -1) {
			PatFrags patfrags_new = new PatFrags(newPat);
			patfrags_new.addFrag(patfrags.get(i));
			new_patterns_temp.add(patfrags_new);
		    }
		} else {
		    PatFrags patfrags_new = new PatFrags(newPat);
		    patfrags_new.addFrag(patfrags.get(i));
		    new_patterns_temp.add(patfrags_new);
		}
	    }
	    // Swapped in after the loop, because new_patterns cannot change while it is iterated.
	    new_patterns.clear();
	    new_patterns.addAll(new_patterns_temp);
	}
	for (PatFrags newPat : new_patterns) {
	    URLPatternStatic.logger.log(Level.FINER,
		    "<<-RTN of buildCompactPatterns: " + newPat.toString()
		            + " patfrags: " + newPat.toStringDecomposed());
	}
	return new_patterns.size();
    }

    /**
     * Merges runs of fragments in each pattern into the single class [a-z0-9_\.]+. A run starts at
     * a class fragment, continues through classes and '_', and is cut back to the last '_' or '.'
     * before it stops. Each result records its source pattern, the merged ranges and a capture
     * regex for the target. Results are keyed by target, so when two patterns refine to the same
     * target the later entry replaces the earlier one.
     */
    static TreeMap<PatFrags, PatternRefineResult> refineCompactPatterns(
	    TreeSet<PatFrags> patterns) {
	TreeMap<PatFrags, PatternRefineResult> patterns_refined = new TreeMap<PatFrags, PatternRefineResult>();

	for (PatFrags patfrags : patterns) {
	    // merge adjacent '[]+' frags delimited by '_' or '.'
	    int merge_begin = -1;
	    int merge_end = -1;
	    PatternRefineResult patRefResult = new PatternRefineResult();
	    patRefResult.origin = patfrags;
	    patRefResult.target = new PatFrags(patfrags);
	    // Example: (C1, _, C2, _, C3, ., html). The run begins at 0 and the '.' at 5 ends it.
	    // merge_end stays at 5 because it is a '.', and since 5 > 1 the range from 0 to 5 is
	    // replaced by the broad class and (0,5) is recorded.
	    for (int i = 0; i < patRefResult.target.getSize(); i++) {
		if (merge_begin < 0) {
		    // indexOf above 0 needs ']+' after the first character, as in a bracketed class.
		    if (patRefResult.target.get(i).indexOf("]+") > 0) {
			merge_begin = i;
		    }
		} else {
		    merge_end = i;
		}
		// By precedence, a run ends at a fragment that is neither a class nor '_', or at the last
		// fragment.
		if ((patRefResult.target.get(i).indexOf("]+") <= 0)
		        && !(patRefResult.target.get(i).equals("_"))
		        || (i == patRefResult.target.getSize() - 1)) {
		    // judge whether [] _or . will terminate the merge.
		    if (merge_end > merge_begin) {
			// Walks back to the nearest '_' or '.' above merge_begin; if none is found it reaches
			// merge_begin and nothing is merged.
			while (merge_end > merge_begin) {
			    if (patRefResult.target.get(merge_end).equals("_")
				    || patRefResult.target.get(merge_end).equals(".")) {
				break;
			    }
			    merge_end--;
			}
			// At least two fragments past merge_begin are needed before a merge happens.
			if (merge_end > merge_begin + 1) {
			    patRefResult.target.removeRange(merge_begin, merge_end);
			    patRefResult.target.addFrag(merge_begin, "[a-z0-9_\\.]+");
			    patRefResult.mergeList.add(new PatternRefineResult.MergeEntry(merge_begin, merge_end));
			    // The target has shrunk, so i is reset relative to merge_begin instead of keeping
			    // an index into the old layout.
			    i = merge_begin + 1;
			}
		    }
		    // Reset after every run end, whether or not a merge happened.
		    merge_begin = -1;
		    merge_end = -1;
		}
	    }
	    URLPatternStatic.logger.log(Level.FINER,
		    "add to patterns_refined " + patRefResult.target.toStringDecomposed() + " from "
		            + patfrags.toStringDecomposed());
	    // Compiled once per pattern, after all merges, so the regex matches the final target.
	    patRefResult.compileTargetCaptureRe();
	    patterns_refined.put(patRefResult.target, patRefResult);
	}

	return patterns_refined;
    }

    /**
     * Tells whether value is a large enough share of base; the required share shrinks in steps as
     * base grows. Returns false for base under 10 or value under 5.
     */
    static boolean isSignificant(long base, long value) {
	if ((base < 10) || (value < 5)) {
	    return false;
	}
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
	    // Example: base 50000 needs value of at least 500, since 500*100 is not below 50000.
	    if (value * 100 < base) {
		return false;
	    }
	} else if (base > 1000) {
	    if (value * 30 < base) {
		return false;
	    }
	} else if (base > 100) {
	    // Example: base 200 needs value of at least 20.
	    if (value * 10 < base) {
		return false;
	    }
	} else {
	    // Up to base 100 at least half is needed: base 50 needs value of at least 25.
	    if (value * 2 < base) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Collects into results the keys of the matching candidates with the highest
     * trait; compiles patterns and traits of candidates where missing.
     *
     * @param origin
     * @param candicates
     * @param results
     * @param blacklist
     */
    static void getBestMatch(String origin, Map<PatFrags, URLPattern> candicates,
	    Set<PatFrags> results, Set<PatFrags> blacklist) {
	// The running best starts as a default trait. results is not cleared on entry, only when a
	// strictly better match appears, and matches with an equal trait accumulate.
	URLPatternTrait trait_best_pat = new URLPatternTrait();
	for (Map.Entry<PatFrags, URLPattern> candidateEntry : candicates.entrySet()) {
	    PatFrags candidateKey = candidateEntry.getKey();
	    if (blacklist != null) {
		if (blacklist.contains(candidateKey)) {
		    continue;
		}
	    }
	    URLPattern candidateVal = candidateEntry.getValue();
	    if (candidateVal.re == null) {
		candidateVal.compilePattern();
	    }
	    if (candidateVal.trait == null) {
		candidateVal.compileTrait();
	    }
	    // Lower-ranked candidates are skipped before the regex runs.
	    if (URLPatternTrait.qaComp.compare(candidateVal.trait, trait_best_pat) < 0) {
		continue;
	    }
	    boolean match = candidateVal.re.matcher(origin).matches();
	    if (!match) {
		continue;
	    }
	    if (URLPatternTrait.qaComp.compare(candidateVal.trait, trait_best_pat) > 0) {
		results.clear();
	    }
	    trait_best_pat = candidateVal.trait;
	    results.add(candidateKey);
	}
    }

    /**
     * Adds one URL to the tree under rootPattern and rootOrigins. Returns null when the host is
     * missing or shorter than 4 characters, otherwise rootPattern. rootPattern's origins set must
     * not be empty, because its first node takes the URL's count and TreeSet.first throws on an
     * empty set.
     */
    static URLPattern InsertUrl(String url, URLPattern rootPattern, OriginsNode rootOrigins) {

	String host = URLUtils.getDomainWithoutPort(url);
	if (host == null || host.length() < 4) {
	    return null;
	}
	String path = URLUtils.getPathWithQueryString(url);
	ArrayList<String> urlSegs = new ArrayList<String>(8);
	// urlSeg: /aa/bb/cc
	// pattern(name): ( ,aa,bb,cc)
	// addpattern/origins: (,aa)(,aa,bb)(,aa,bb,cc)
	for (String seg : URLPatternStatic.PatSlash.split(path)) {
	    // keep at most 8 path segs
	    urlSegs.add(seg);
	    // Tested after adding, so at most 8 segments are kept and the rest of the path is ignored.
	    if (urlSegs.size() > 7) {
		break;
	    }
	}
	URLPattern resultPat = rootPattern;
	rootPattern.newChildren();
	// With no segments only the root's own count grows; otherwise InsertToChildren raises it on
	// the way back.
	if (urlSegs.size() == 0) {
	    // in the case of "http://domain.com/ "
	    rootPattern.countOrigins++;
	} else {
	    InsertToChildren(urlSegs, 0, rootPattern, rootOrigins);
	}

	rootPattern.originsNodesSet.first().addCount(1);

	return resultPat;
    }

    /**
     * Recursively handles one segment per level. It finds or creates the pattern child keyed by
     * the segment's patFrags and the origins child keyed by the literal segment, and raises counts
     * after the deeper levels return. Example: segments (s0, s1). The s1 call bumps P1's count and
     * P0's own and children counts. On return, s0's origins node and the root's two counters are
     * bumped, so each pattern on the path counts the URL once.
     */
    static void InsertToChildren(ArrayList<String> urlSegs, int index, URLPattern currPattern,
	    OriginsNode currOrigins) {
	String urlSeg = urlSegs.get(index);
	if (index != (urlSegs.size() - 1)) {
	    PatternInfo patInfo = new PatternInfo(urlSeg);
	    if (!currPattern.hasChildren()) {
		currPattern.newChildren();
	    }
	    URLPattern currPatternChild = currPattern.getChildren().get(patInfo.getPatFrags());
	    OriginsNode currOriginsChild = currOrigins.getChild(urlSeg);
	    // An existing pattern child is reused, and its origins child is looked up by literal only;
	    // a new pattern always gets a new origins node, and the two are linked.
	    if (currPatternChild != null) {
		InsertToChildren(urlSegs, index + 1, currPatternChild, currOriginsChild);
	    } else {
		currPatternChild = new URLPattern(patInfo.getPatFrags(), currPattern, true);
		currPatternChild.newChildren();
		currOriginsChild = new OriginsNode(patInfo.getOrigins().getOriginAt(0), patInfo.getOrigins(),
		        currOrigins);
		currOriginsChild.setMatchingPattern(currPatternChild);
		currPatternChild.addOrigins(currOriginsChild);
		InsertToChildren(urlSegs, index + 1, currPatternChild, currOriginsChild);
	    }
	    // Counts are raised only after the deeper levels are done.
	    currOriginsChild.addCount(1);
	    currPattern.countOrigins++;
	    currPattern.countChildrenOrigins++;
	} else {
	    // last seg
	    PatternInfo patInfo = new PatternInfo(urlSeg);
	    if (!currPattern.hasChildren()) {
		currPattern.newChildren();
	    }
	    URLPattern currPatternChild = currPattern.getChildren().get(patInfo.getPatFrags());
	    OriginsNode currOriginsChild = currOrigins.getChild(urlSeg);
	    if (currPatternChild == null) {
		currPatternChild = new URLPattern(patInfo.getPatFrags(), currPattern, true);
	    }
	    if (currOriginsChild == null) {
		currOriginsChild = new OriginsNode(patInfo.getOrigins().getOriginAt(0), patInfo.getOrigins(),
		        currOrigins);
	    }
	    // The last segment may hit an existing pattern and origins node; the node is linked to the
	    // pattern only once.
	    if (!currPatternChild.originsNodesSet.contains(currOriginsChild)) {
		currOriginsChild.setMatchingPattern(currPatternChild);
		currPatternChild.addOrigins(currOriginsChild);
	    }
	    currOriginsChild.addCount(1);
	    // The URL ends here, so only this pattern's own count grows; its children total is
	    // untouched.
	    currPatternChild.countOrigins++;
	    currPattern.countOrigins++;
	    currPattern.countChildrenOrigins++;
	}

    }

    /**
     * Sets the logger and all handlers to ALL, then builds one childless pattern with 100 origins
     * nodes of count 1. Each node is 10 groups of (letter, number, '_') followed by 'a' and the
     * number. It runs the leaf phase and prints each resulting pattern's count and fragments.
     */
    static void TestReArrangePatFragsLeaf() {
	URLPatternStatic.logger.setLevel(Level.ALL);
	for (Handler handler : URLPatternStatic.logger.getHandlers()) {
	    handler.setLevel(Level.ALL);
	}
	for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
	    handler.setLevel(Level.ALL);
	}

PatternInfo targetPatternInfo = PatternInfo.ConvertToPatternInfo("a0_a1_a2_a3_a4_a5_a6_a7_a8_a9_a10");

	URLPattern target = new URLPattern(targetPatternInfo.getPatFrags(), null, true);
OriginsNode rootOriginsNode = new OriginsNode(targetPatternInfo.getOrigins().toString(), targetPatternInfo.getOrigins(), null);

	for (int i = 0; i < 100; i++) {
Origins origins = new Origins();
	    for (int j = 0; j < 10; j++) {
origins.appendOrigin(new Character((char)('a'+j)).toString());
		origins.appendOrigin(((Integer)i).toString());
origins.appendOrigin("_");
	    }
origins.appendOrigin("a");
origins.appendOrigin(((Integer)i).toString());
OriginsNode originsNode = new OriginsNode(origins.toString(),origins,rootOriginsNode);
originsNode.addCount(1);
	    target.addOrigins(originsNode);
	    target.countOrigins++;
	}

	target.checkCountOrigins(true);
	Set<URLPattern> rearranged = new TreeSet<URLPattern>();
	reArrangePatFragsLeaf(target, rearranged);
	for (URLPattern up : rearranged) {
	    System.out.println("" + up.getCountOriginsCached() + "\t" + up.patFrags.toStringDecomposed());
	}
    }

    /**
     * Keeps the logger's current level, or ALL when none is set. It builds a tree from 1000 URLs
     * on one host via UrlPatternUtility and runs the non-leaf phase directly on that host's root
     * pattern.
     */
    static void TestReArrangePatFragsNonLeaf() {
	Level level = URLPatternStatic.logger.getLevel();
	if (level == null) {
	    level = Level.ALL;
	}
	URLPatternStatic.logger.setLevel(level);
	for (Handler handler : URLPatternStatic.logger.getHandlers()) {
	    handler.setLevel(level);
	}
	for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
	    handler.setLevel(level);
	}

	ArrayList<String> urls = new ArrayList<String>();
	for (int i = 0; i < 1000; i++) {
	    urls.add("http://foo.bar/a1/" + i + "_" + "a");
	}

	UrlPatternUtility upu = new UrlPatternUtility();
	upu.buildPatterns(urls);

	URLPattern rootPat = upu.hostPatMap.get("foo.bar");

	Set<URLPattern> rearranged = new TreeSet<URLPattern>();
	Map<OriginsNode, Set<OriginsNode>> originsCORR = new TreeMap<OriginsNode, Set<OriginsNode>>();
	rootPat.checkCountOrigins(true);
	reArrangePatFragsNonLeaf(rootPat, rearranged, originsCORR);

    }

    /**
     * Same data as TestReArrangePatFragsLeaf, but runs the full entry point and then checks
     * counts.
     */
    static void TestReArrangeChildPatFrags() {
	URLPatternStatic.logger.setLevel(Level.ALL);
	for (Handler handler : URLPatternStatic.logger.getHandlers()) {
	    handler.setLevel(Level.ALL);
	}
	for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
	    handler.setLevel(Level.ALL);
	}

PatternInfo targetPatternInfo = PatternInfo.ConvertToPatternInfo("a0_a1_a2_a3_a4_a5_a6_a7_a8_a9_a10");
	URLPattern target = new URLPattern(targetPatternInfo.getPatFrags(), null, true);
	OriginsNode rootOriginsNode = new OriginsNode(targetPatternInfo.getOrigins().toString(),
	        targetPatternInfo.getOrigins(), null);

	for (int i = 0; i < 100; i++) {
Origins origins = new Origins();
	    for (int j = 0; j < 10; j++) {
origins.appendOrigin(new Character((char)('a'+j)).toString());
		origins.appendOrigin(((Integer)i).toString());
origins.appendOrigin("_");
	    }
origins.appendOrigin("a");
origins.appendOrigin(((Integer)i).toString());
OriginsNode originsNode = new OriginsNode(origins.toString(),origins,rootOriginsNode);
	    originsNode.addCount(1);
	    target.addOrigins(originsNode);
	    target.countOrigins++;
	}

	reArrangeChildPatFrags(target);
	target.checkCountOrigins(true);
	System.out.println("DONE");
    }

    /**
     * Runs only the leaf-phase test.
     */
    public static void main(String[] args) {
	TestReArrangePatFragsLeaf();
	return;
    }
}
