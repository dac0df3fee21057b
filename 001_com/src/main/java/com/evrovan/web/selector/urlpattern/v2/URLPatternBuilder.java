/*
 * Restructures a tree of URLPattern nodes, keyed by PatFrags, by replacing a node's children with
 * regex patterns built from the literal fragments that occur often enough in their origins.
 * reArrangeChildPatFrags drives the process recursively. It first splits each leaf child through
 * reArrangePatFragsLeaf, which relies on findCompactPos, isSignificant, buildCompactPatterns and,
 * for oversized cases, refineCompactPatterns. It then regroups non-leaf children through
 * reArrangePatFragsNonLeaf, which rebuilds the children's origins as a temporary tree and reruns
 * the driver on it. The move helpers carry origins, links and subtrees between nodes while
 * updating the cached countOrigins and countChildrenOrigins totals, and getBestMatch picks the
 * patterns an origin string belongs to.
 */
package com.evrovan.web.selector.urlpattern.v2;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Holds only static methods and no state; every method reads and mutates the URLPattern nodes
 * passed to it.
 */
public class URLPatternBuilder {

	/**
	 * Works bottom-up: every child that has children is rearranged before subject, so each child's
	 * subtree is settled before subject's leaf and non-leaf passes run. After those passes it
	 * recurses again into the children that still have children, because merging may have handed
	 * them new subtrees. Always returns false; the result is the mutated tree.
	 */
	public static boolean reArrangeChildPatFrags(URLPattern subject) {
		URLPatternStatic.logger.log(Level.FINER,
				new StringBuilder().append("--- Enter ").append("reArrangeChildPatFrags").append(" of ")
						.append(subject.getPath()).append(" ---").toString());
		URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("pattern: ")
				.append(subject.patFrags.toString()).toString());
		URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("patFrags: ")
				.append(subject.patFrags.toStringDecomposed()).toString());

		for (URLPattern childUP : subject.children.values()) {
			if (childUP.toString().equals("014g621"))
				System.out.println("checkpoint");
			if (!childUP.children.isEmpty())
				reArrangeChildPatFrags(childUP);

			childUP.checkCountOrigins(true);
		}
		if (subject.toString().equals("foo.bar"))
			System.out.println("breakpoint");
		subject.checkCountOrigins(true);

		// Removals and additions are staged in maps and applied after the loop, because changing
		// subject.children while iterating its values would throw ConcurrentModificationException.
		TreeMap<PatFrags, URLPattern> to_be_deleted = new TreeMap<PatFrags, URLPattern>();
		TreeMap<PatFrags, URLPattern> to_be_added = new TreeMap<PatFrags, URLPattern>();
		for (URLPattern childUP : subject.children.values()) {
			Set<URLPattern> rearranged = new TreeSet<URLPattern>();
			reArrangePatFragsLeaf(childUP, rearranged);

			if (!rearranged.isEmpty()) {
				// Only the key matters here; the null value is replaced with the removed node
				// during the removal pass.
				to_be_deleted.put(childUP.patFrags, null);
				URLPatternStatic.logger.log(Level.FINER,
						new StringBuilder().append("--- del child: ").append(childUP.patFrags).toString());
				for (URLPattern rearrangeOutputPattern : rearranged) {
					URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("--- add child: ")
							.append(rearrangeOutputPattern.patFrags).toString());
					URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("--- add child patFrags: ")
							.append(rearrangeOutputPattern.patFrags.toStringDecomposed()).toString());
					// Two children can yield the same rearranged PatFrags; keying by it makes the
					// later one's origins merge into the first node instead of replacing it.
					URLPattern pattern_to_be_added = to_be_added.get(rearrangeOutputPattern.patFrags);
					if (pattern_to_be_added == null)
						to_be_added.put(rearrangeOutputPattern.patFrags, rearrangeOutputPattern);
					else {
						moveOriginsTo(pattern_to_be_added, rearrangeOutputPattern);
					}
				}
			}
		} // for (URLPattern childUP : subject.children.values())

		if (subject.patFrags.toString().equals("v_olist"))
			System.err.println("breakpoint");
		// Deletions run before additions, so a rearranged pattern whose key equals a split child's
		// key is added fresh rather than merged into the node being dropped.
		for (Entry<PatFrags, URLPattern> delEntry : to_be_deleted.entrySet()) {
			URLPattern childPatRemoved = subject.children.remove(delEntry.getKey());
			delEntry.setValue(childPatRemoved);
		}
		for (Entry<PatFrags, URLPattern> reEntry : to_be_added.entrySet()) {
			PatFrags rearrangedPatFrags = reEntry.getKey();
			if (rearrangedPatFrags.toString().equals("[a-z0-9_]+.[a-z]+"))
				System.err.println("breakpoint");
			// A rearranged pattern may coincide with a child that was not split; its origins then
			// join that child instead of overwriting it.
			URLPattern correspondingChild = subject.children.get(rearrangedPatFrags);
			if (correspondingChild != null) { // merge rearranged to existing
												// child
				URLPattern tempChild = reEntry.getValue();
				moveOriginsTo(correspondingChild, tempChild);
			} else {
				// The leaf pass builds these nodes with a null parent, so they are attached to
				// subject here.
				reEntry.getValue().parent = subject;
				subject.children.put(reEntry.getKey(), reEntry.getValue());
			}
		}
		subject.cleanEmptyChildren(false);

		subject.checkCountOrigins(true);

		TreeMap<PatFrags, URLPattern> to_be_deleted1 = new TreeMap<PatFrags, URLPattern>();
		TreeMap<PatFrags, URLPattern> to_be_added1 = new TreeMap<PatFrags, URLPattern>();
		Set<URLPattern> rearranged = new TreeSet<URLPattern>();

		if (subject.patFrags.toString().equals("tuan.360buy.com") && subject.parent == null) {
			URLPatternStatic.logger.log(Level.FINEST, "XXX"); // break point
			URLPattern teamPat = subject.children.get(new PatFrags("team"));
			URLPatternStatic.logger.log(Level.FINER, teamPat.patFrags.toString());
		}

		if (subject.toString().equals("about"))
			System.err.println("DEBUG");
		if (subject.toString().equals("foo.bar"))
			System.out.println("breakpoint");
		// Filled by reArrangePatFragsNonLeaf with each child-level origin mapped to the subject
		// children that held it, with counts; read below to find which children fold together.
		Map<Origins, Map<PatFrags, MutableInt>> originsCORR = new TreeMap<Origins, Map<PatFrags, MutableInt>>();
		if (!subject.children.isEmpty()) {
			reArrangePatFragsNonLeaf(subject, rearranged, originsCORR);
		}
		if (!rearranged.isEmpty()) {
			URLPatternStatic.logger.log(Level.FINER, "--- After called reArrangePatFragsNonLeaf ---");
			URLPatternStatic.logger.log(Level.FINER,
					new StringBuilder().append("pattern: ").append(subject.patFrags).append("\t")
							.append(subject.getPath()).toString());
			URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("  count: ")
					.append(subject.getCountOriginsCached()).toString());
			URLPatternStatic.logger.log(Level.FINER, "  rearranged: ");
			for (URLPattern urlPat : rearranged) {
				urlPat.checkCountOrigins(true);
				URLPatternStatic.logger.log(Level.FINER,
						new StringBuilder().append("    ").append(urlPat.patFrags).toString());
			}
			for (URLPattern urlPatRearranged : rearranged) {
				URLPatternStatic.logger.log(Level.FINER, "--- Will process rearranged ---");
				URLPatternStatic.logger.log(Level.FINER, "writing");
				StringBuilder sb_out = new StringBuilder();
				urlPatRearranged.write(sb_out, false);
				URLPatternStatic.logger.log(Level.FINER, sb_out.toString());
				URLPatternStatic.logger.log(Level.FINER, "writing2");

				if (urlPatRearranged.patFrags.toString().equals("team")
						&& subject.patFrags.toString().equals("team"))
					System.err.println("breakpoint team");
				// A rearranged pattern that already names a child becomes the merge target: every
				// other child that held one of its origins is folded into it and queued for
				// removal.
				if (subject.children.containsKey(urlPatRearranged.patFrags)) { // judge
																				// exist
					URLPatternStatic.logger.log(Level.FINER,
							new StringBuilder().append("nonleaf rearranged existing: ")
									.append(urlPatRearranged.patFrags).append(" of ").append(subject.patFrags)
									.toString());
					if (urlPatRearranged.patFrags.toString().equals("team")
							&& subject.patFrags.toString().equals("tuan.360buy.com"))
						System.err.println("team");
					URLPattern urlPatExisting = subject.children.get(urlPatRearranged.patFrags);
					for (Entry<Origins, OriginsInfo> rearrangedOriginsEntry : urlPatRearranged.originsMap
							.entrySet()) {
						URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("nonleaf origins: ")
								.append(rearrangedOriginsEntry.getKey()).toString());
						Map<PatFrags, MutableInt> corr = originsCORR.get(rearrangedOriginsEntry.getKey());
						for (Entry<PatFrags, MutableInt> corrEntry : corr.entrySet()) {
							URLPattern patChildForOrigin = subject.children.get(corrEntry.getKey());
							// The other child that held this origin moves, with its origins' links and
							// its subtree, into the existing child and is queued for removal.
							if (patChildForOrigin != urlPatExisting
									&& to_be_deleted1.put(patChildForOrigin.patFrags, patChildForOrigin) == null) {
								moveOriginsTo(urlPatExisting, patChildForOrigin);
								moveChildrenTo(urlPatExisting, patChildForOrigin, true);
							}
						}
					}

				} else { // did not exist, should be added
					URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("nonleaf rearranged new: ")
							.append(urlPatRearranged.patFrags).append(" of ").append(subject.patFrags)
							.toString());
					to_be_added1.put(urlPatRearranged.patFrags, urlPatRearranged);
					URLPattern pat_new = urlPatRearranged;
					pat_new.parent = subject;
					URLPatternStatic.logger.log(Level.FINER,
							new StringBuilder().append("  count of pat_new: ")
									.append(pat_new.getCountOriginsCached()).toString());
					// The origins of the temporary tree link to its root; the new pattern takes the
					// replaced children's origins, with their links, instead.
					TreeMap<Origins, OriginsInfo> tempOriginsMap = pat_new.originsMap;
					pat_new.originsMap = new TreeMap<Origins, OriginsInfo>();
					// The count is reset together with the map, so the moveOriginsTo calls below
					// rebuild it from the replaced children alone.
					pat_new.countOrigins = 0;
					for (Origins origins : tempOriginsMap.keySet()) {
						URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("nonleaf origins: ")
								.append(origins).toString());
						// An origin here is a child-level string. The child named by exactly that
						// literal is tried first, e.g. origin "news" finds child "news".
						PatFrags childPatFrags = new PatFrags(origins.toString());
						URLPattern pat_child = subject.children.get(childPatFrags);
						// No literal child: the child whose regex matches with the best trait is
						// used, taking the first in PatFrags order on ties. At least one child
						// must match, or next() throws.
						if (pat_child == null) {
							Set<PatFrags> bestMatches = new TreeSet<PatFrags>();
							getBestMatch(origins.toString(), subject.children, bestMatches);
							pat_child = subject.children.get(bestMatches.iterator().next());
						}

						// The old child's origins and grandchildren move under the new pattern, and
						// the old child is queued for removal once iteration ends.
						if (to_be_deleted1.put(pat_child.patFrags, pat_child) == null)
							moveOriginsTo(pat_new, pat_child);
						// Repeating this for an already queued child moves nothing, because the
						// first call cleared that child's children.
						moveChildrenTo(pat_new, pat_child, true);
					}
				}
			}
			URLPatternStatic.logger.log(Level.FINER, "--- Finish process rearranged ---");
			URLPatternStatic.logger.log(Level.FINER,
					new StringBuilder().append("  count: ").append(subject.getCountOriginsCached()).toString());
		}

		// Additions only use keys that were absent from children, and deletions only keys that
		// were present, so the two passes never touch the same key.
		for (Entry<PatFrags, URLPattern> addEntry : to_be_added1.entrySet()) {
			URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("nonleaf add child: ")
					.append(addEntry.getKey()).append(" to ").append(subject.patFrags).toString());
			subject.children.put(addEntry.getKey(), addEntry.getValue());
			addEntry.getValue().parent = subject;
		}

		for (Entry<PatFrags, URLPattern> delEntry : to_be_deleted1.entrySet()) {
			URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("nonleaf del child: ")
					.append(delEntry.getKey()).append(" to ").append(subject.patFrags).toString());
			subject.children.remove(delEntry.getKey());
		}

		subject.checkCountOrigins(true);
		subject.cleanEmptyChildren(false);

		// Second recursion: the merges above may have given children subtrees that no pass has
		// rearranged yet.
		for (URLPattern childPat : subject.children.values()) {
			if (childPat.children.isEmpty())
				continue;

			URLPatternStatic.logger.log(
					Level.FINER,
					new StringBuilder()
							.append("will call reArrangeChildPatFrags on ")
							.append(childPat.patFrags)
							.append(" of \"")
							.append(subject.patFrags)
							.append("\"").toString());

			reArrangeChildPatFrags(childPat);
		}

		URLPatternStatic.logger.log(Level.FINER, "--- Leave " + "reArrangeChildPatFrags" + " ---");
		return false;
	}

	/**
	 * Tries to split one leaf into more specific patterns, adding them to rearranged and returning
	 * its size. Returns 0 for non-leaves and for leaves counting at most 5 origins. Subject itself
	 * is not replaced here; the caller swaps the nodes in.
	 */
	static int reArrangePatFragsLeaf(URLPattern subject, Set<URLPattern> rearranged) {
		URLPatternStatic.logger.log(Level.FINER,
				new StringBuilder().append("--- Enter ").append("reArrangePatFragsLeaf").append(" ")
						.append(subject.getPath()).append(" ---").toString());
		URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("pattern: ").append(subject.patFrags)
				.toString());
		URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("patFrags: ")
				.append(subject.patFrags.toStringDecomposed()).toString());

		if (!subject.children.isEmpty()) {
			return 0;
		}

		long totalCountOfOrigins = subject.getCountOriginsCached();

		// A leaf counting, e.g., 5 origins is too small for per-fragment counts to clear
		// findCompactPos's minimum of 5, so it is left alone.
		if (totalCountOfOrigins <= 5) {
			return 0;
		}

		int pat_length = subject.patFrags.getSize();
		TreeMap<Integer, TreeSet<String>> compactPos = new TreeMap<Integer, TreeSet<String>>();
		ArrayList<Integer> compactPos_keys = new ArrayList<Integer>();
		if (subject.patFrags.getSize() == 3 && subject.patFrags.toString().equals("index.php"))
			URLPatternStatic.logger.log(Level.FINEST, "XXX");
		// Passing true excludes every position whose fragment contains [0-9]+, so numeric parts
		// never spawn literal variants.
		findCompactPos(subject.patFrags, subject.originsMap, compactPos, true);
		// Estimates how many patterns the cartesian product will give: each position contributes
		// its literal count plus one for the wildcard, e.g. sets of 3 and 4 give (3+1)*(4+1)=20.
		// Multiplying stops once the product reaches 1000000000, which keeps the long from
		// overflowing.
		long total_compact_pats = 1;
		for (Entry<Integer, TreeSet<String>> compactPosEntry : compactPos.entrySet()) {
			StringBuilder sb = new StringBuilder(new StringBuilder().append("--- compactPos: ")
					.append(compactPosEntry.getKey()).append(" pats: ").toString());
			for (String compactPosEntryVal : compactPosEntry.getValue()) {
				sb.append(new StringBuilder().append(compactPosEntryVal).append(" ").toString());
			}
			sb.append("---");
			URLPatternStatic.logger.log(Level.FINER, sb.toString());

			if (total_compact_pats < 1000000000)
				total_compact_pats *= compactPosEntry.getValue().size() + 1;
			compactPos_keys.add(compactPosEntry.getKey());
		}
		// Over 999 estimated patterns, or more than 15 fragments, the product is cut down before
		// it is built.
		if (total_compact_pats > 999 || subject.patFrags.getSize() > 15) {
			URLPatternStatic.logger.log(Level.WARNING, subject.patFrags + " of " + subject.getPath() + " "
					+ total_compact_pats + " compact pats, too many, will trim compactPos!");
			for (int key_idx = 0; key_idx < compactPos_keys.size(); key_idx++) {
				// With 5 positions, indexes 0 and 1 pass key_idx < 2 and index 4 passes 5-4 < 2;
				// indexes 2 and 3 are dropped.
				if (key_idx < 2 || compactPos_keys.size() - key_idx < 2) { // keep the first two
																			// positions and the
																			// last one
					TreeSet<String> compactPosOri = compactPos.get(compactPos_keys.get(key_idx));
					StringBuilder sb = new StringBuilder();
					for (String ori : compactPosOri)
						sb.append(ori).append(';');
					URLPatternStatic.logger.log(Level.WARNING,
							new StringBuilder().append("--- keep compactPos: ").append(key_idx).append(":")
									.append(compactPos_keys.get(key_idx)).append(":").append(sb.toString())
									.append(" ---").toString());
				} else {
					compactPos.remove(compactPos_keys.get(key_idx));
				}
			}
		}
		URLPatternStatic.logger.log(Level.FINER,
				new StringBuilder().append("--- after findCompactPos ---").append(compactPos.size()).toString());

		// No position has a significant literal, so there is nothing to split and rearranged is
		// unchanged.
		if (compactPos.isEmpty()) {
			URLPatternStatic.logger.log(Level.FINER, "--- Leave " + "reArrangePatFragsLeaf" + " ---");
			return rearranged.size();
		}

		TreeSet<PatFrags> new_patterns = new TreeSet<PatFrags>();
		// Seeded with one empty PatFrags so that buildCompactPatterns has a single prefix to
		// extend at position 0.
		new_patterns.add(new PatFrags());

		URLPatternStatic.logger.log(Level.FINER, "--- compactPos ---");
		for (Entry<Integer, TreeSet<String>> compactPosEntry : compactPos.entrySet()) {
			URLPatternStatic.logger.log(Level.FINER,
					new StringBuilder().append("compactPos: ").append(compactPosEntry.getKey()).toString());
			StringBuilder sb = new StringBuilder();
			for (String compactPosEntryVal : compactPosEntry.getValue()) {
				sb.append(new StringBuilder().append(compactPosEntryVal).append("; ").toString());
			}
			URLPatternStatic.logger.log(Level.FINER, sb.toString());
		}
		buildCompactPatterns(pat_length, new_patterns, subject.patFrags, compactPos);
		URLPatternStatic.logger.log(Level.FINER, "--- after buildCompactPatterns ---");
		for (PatFrags newPat : new_patterns) {
			URLPatternStatic.logger.log(Level.FINER,
					new StringBuilder().append("new_pattern: ").append(newPat.toString()).append("\t")
							.append(newPat.toStringDecomposed()).toString());
		}

		TreeMap<PatFrags, PatternRefineResult> patRefinedResults = new TreeMap<PatFrags, PatternRefineResult>();
		// The same size test as above; oversized results also have their wildcard runs collapsed,
		// and the refined targets replace new_patterns.
		if (total_compact_pats > 999 || subject.patFrags.getSize() > 15) {
			URLPatternStatic.logger.log(Level.WARNING, subject.patFrags + " of " + subject.getPath() + " "
					+ total_compact_pats + " compact pats, too many, will refineCompactPatterns!");
			patRefinedResults = refineCompactPatterns(new_patterns);
			if (!patRefinedResults.isEmpty()) {
				new_patterns.clear();
				for (PatternRefineResult result : patRefinedResults.values()) {
					URLPatternStatic.logger.log(Level.WARNING,
							new StringBuilder().append("new_pattern_refine: ")
									.append(result.target.toString()).append("\t")
									.append(result.origin.toString()).toString());
					new_patterns.add(result.target);
				}
			}
		}
		TreeMap<PatFrags, URLPattern> new_patterns_pat = new TreeMap<PatFrags, URLPattern>();

		for (PatFrags newPat : new_patterns) {
			PatternInfo patInfo = new PatternInfo();
			patInfo.getPatFrags().setFrags(newPat);
			URLPattern newPattern = new URLPattern(patInfo, null);
			// Each new pattern starts with no origins, so it ends up holding only the origins
			// matched below.
			newPattern.originsMap.clear();
			try {
				// Dots are escaped before compiling, e.g. index.php becomes index\.php, so a dot
				// matches only itself. A pattern that does not compile is skipped and never
				// receives origins.
				newPattern.re = Pattern.compile(newPat.toString().replaceAll("\\.", "\\\\."));
			} catch (java.util.regex.PatternSyntaxException e) {
				URLPatternStatic.logger.log(Level.WARNING,
						new StringBuilder().append(newPat.toString()).append(" is not a valid re: ")
								.append(e.getMessage()).toString());
				continue;
			}

			rearranged.add(newPattern);
			new_patterns_pat.put(newPat, newPattern);
		}

		/* add corresponding origins */
		for (Entry<Origins, OriginsInfo> oriEntry : subject.originsMap.entrySet()) {
			String origin = oriEntry.getKey().toString();
			// Each of subject's origins goes to the matching new patterns that rank highest by
			// URLPatternTrait.qaComp; all patterns tied at that rank receive it.
			URLPatternTrait trait_best_pat = new URLPatternTrait();
			TreeSet<PatFrags> min_wild_pats = new TreeSet<PatFrags>(); // may hits
																		// 2 or
																		// more
																		// with
																		// the
																		// same
																		// trait
			for (Entry<PatFrags, URLPattern> newPatEntry : new_patterns_pat.entrySet()) {
				URLPattern newPat = newPatEntry.getValue();
				// Patterns ranked below the best so far are skipped before running their regex.
				if (URLPatternTrait.qaComp.compare(newPat.trait, trait_best_pat) < 0)
					continue;

				boolean match = newPat.re.matcher(origin).matches();
				if (!match)
					continue;
				// A strictly better match discards the earlier ties; an equal one joins them.
				if (URLPatternTrait.qaComp.compare(newPat.trait, trait_best_pat) > 0)
					min_wild_pats.clear();
				trait_best_pat = newPat.trait;
				min_wild_pats.add(newPatEntry.getKey());
			}
			for (PatFrags min_wild_pat : min_wild_pats) {
				/*
				 * add this origins to these patterns and add out-bound edges to
				 * these patterns
				 */
				Origins addedOrigins = oriEntry.getKey();
				OriginsInfo addedOriginsInfo = null;
				// For a refined pattern, the origin is copied and its fragment ranges are merged
				// to line up with the collapsed wildcard runs.
				PatternRefineResult patRefResult = patRefinedResults.get(min_wild_pat);
				if (patRefResult != null) {
					addedOrigins = new Origins(oriEntry.getKey());
					for (PatternRefineResult.MergeEntry me : patRefResult.mergeList) {
						addedOrigins.mergeRange(me.begin, me.end);
					}
				}
				URLPattern new_pattern = new_patterns_pat.get(min_wild_pat);
				// The origin keeps its count, and its parent links are copied onto the new
				// pattern's entry.
				addedOriginsInfo = new_pattern.addOrigins(addedOrigins, oriEntry.getValue().count.intValue());
				new_pattern.countOrigins += oriEntry.getValue().count.intValue();
				for (Entry<Origins, MutableInt> entryOriEntryParentOrigins : oriEntry.getValue().parentOrigins
						.entrySet()) {
					addedOriginsInfo.addParent(entryOriEntryParentOrigins.getKey(),
							entryOriEntryParentOrigins.getValue());
				}
			}
		} // for (Map.Entry<Origins, OriginsInfo> oriEntry :
			// subject.originsMap.entrySet()) {
		URLPatternStatic.logger.log(Level.FINER, "--- Leave " + "reArrangePatFragsLeaf" + " ---");

		return rearranged.size();
	}

	/**
	 * Generalizes the names of subject's children. Each grandchild-holding child's origins become
	 * nodes under a temporary root, the driver rearranges that root, and its resulting children
	 * are added to rearranged. originsCORR is returned holding, per child-level origin, the
	 * subject children that held it with counts. Returns 0 when there are no children or too few
	 * children origins.
	 */
	static int reArrangePatFragsNonLeaf(URLPattern subject, Set<URLPattern> rearranged,
			Map<Origins, Map<PatFrags, MutableInt>> originsCORR) {
		URLPatternStatic.logger.log(Level.FINER,
				new StringBuilder().append("--- Enter ").append("reArrangePatFragsNonLeaf").append(" ")
						.append(subject.getPath()).append(" ---").toString());
		URLPatternStatic.logger.log(Level.FINER,
				new StringBuilder().append("pattern: ").append(subject.patFrags.toString()).toString());
		URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("patFrags: ")
				.append(subject.patFrags.toStringDecomposed()).toString());

		if (subject.children.isEmpty()) {
			URLPatternStatic.logger.log(Level.FINER, "--- leave " + "reArrangePatFragsNonLeaf" + ": no child");
			return 0;
		}

		int totalCountOfAllChildrenOrigins = subject.getCountChildrenOriginsCached();
		// At or below URLPatternStatic.ReArrangePatFragsNonLeafChildrenOriginsCountLimit, nothing
		// is done and rearranged stays empty.
		if (totalCountOfAllChildrenOrigins <= URLPatternStatic.ReArrangePatFragsNonLeafChildrenOriginsCountLimit)
			return 0;

		// A detached root with no parent; its subtree mirrors subject's children origins and is
		// discarded after its children are handed out.
		URLPattern temp_pat = new URLPattern(new PatternInfo("TEMP_PAT_OF_reArrangePatFragsNonLeaf"), null);

		URLPatternStatic.logger.log(Level.FINER,
				"--- Before temp_pat->reArrangeChildPatFrags in " + "reArrangePatFragsNonLeaf" + " ---");
		URLPatternStatic.logger.log(Level.FINER,
				new StringBuilder().append("  pattern: ").append(subject.patFrags.toString()).append("\t")
						.append(subject.getPath()).toString());

		Map<Origins, Map<PatFrags, MutableInt>> originsCurChildMap = new TreeMap<Origins, Map<PatFrags, MutableInt>>();

		for (Entry<PatFrags, URLPattern> childEntry : subject.children.entrySet()) {
			URLPattern child = childEntry.getValue();
			URLPatternStatic.logger.log(Level.FINER,
					new StringBuilder().append("    child before convert: ").append(child.patFrags.toString())
							.append("\t").append(child.getCountOriginsCached()).toString());

			// Children without their own children are left out of the temporary tree and are never
			// regrouped here.
			if (child.children.isEmpty())
				continue;
			if (child.patFrags.toString().indexOf("]+") != -1) {
				URLPatternStatic.logger
						.log(Level.WARNING,
								new StringBuilder().append("ATTENSION iterchild->second->pattern=")
										.append(child.patFrags.toString()).append(" ")
										.append(child.parent.patFrags.toString()).toString());
			}
			for (Entry<Origins, OriginsInfo> childOriginsEntry : child.originsMap.entrySet()) {
				// The origin string is parsed back into fragments, so children with equal parsed
				// fragments share one node in the temporary tree.
				PatternInfo patInfo = PatternInfo.ConvertToPatternInfo(childOriginsEntry.getKey().toString());
				int childOriginsCount = childOriginsEntry.getValue().count.intValue();
				Origins addedChildOrigins = patInfo.getOrigins();
				OriginsInfo addedChildOriginsInfo = null;

				URLPattern correspondingChildPattern = temp_pat.children.get(patInfo.getPatFrags());
				if (correspondingChildPattern == null) {
					correspondingChildPattern = new URLPattern(patInfo, temp_pat);
				}
				addedChildOriginsInfo = correspondingChildPattern.addOrigins(addedChildOrigins, childOriginsCount);
				correspondingChildPattern.countOrigins += childOriginsCount;
				temp_pat.countOrigins += childOriginsCount;
				temp_pat.countChildrenOrigins += childOriginsCount;

				// Expects temp_pat to hold an origin entry already; its first entry serves as the
				// root's own origin, linking each added child origin to it as parent.
				OriginsInfo curOriginsInfo = temp_pat.originsMap.firstEntry().getValue();
				curOriginsInfo.count.add(childOriginsCount);
				curOriginsInfo.addChild(addedChildOrigins, childOriginsEntry.getValue().count);

				addedChildOriginsInfo.addParent(temp_pat.originsMap.firstKey(), childOriginsCount);

				/* build corresponding childs */
				Map<PatFrags, MutableInt> curChildMap = originsCurChildMap.get(addedChildOrigins);
				// Records which subject children held each child-level origin, e.g. origin x under
				// child A with count 3 and child B with count 2 gives x -> {A:3, B:2}.
				if (curChildMap == null) {
					curChildMap = new TreeMap<PatFrags, MutableInt>();
					originsCurChildMap.put(addedChildOrigins, curChildMap);
				}
				MutableInt curChildCount = curChildMap.get(child.patFrags);
				if (curChildCount == null) {
					curChildCount = new MutableInt();
					curChildMap.put(child.patFrags, curChildCount);
				}
				curChildCount.add(childOriginsEntry.getValue().count);

				temp_pat.checkCountOrigins(true);
			}
		}
		for (Entry<PatFrags, URLPattern> tempChildEntry : temp_pat.children.entrySet()) {
			URLPatternStatic.logger.log(Level.FINER,
					new StringBuilder().append("    child after convert: ")
							.append(tempChildEntry.getKey().toString()).append("\t")
							.append(tempChildEntry.getValue().getCountOriginsCached()).toString());
			for (Entry<Origins, OriginsInfo> oriEntry : subject.originsMap.entrySet()) {
				URLPatternStatic.logger.log(Level.FINER,
						new StringBuilder().append("\t\t").append(oriEntry.getValue().count.intValue())
								.append("\t").append(oriEntry.getKey().toString()).toString());
			}
		}

		// Recurses through the driver, so the temporary children go through the same leaf and
		// non-leaf splitting as a real node.
		if (!temp_pat.children.isEmpty())
			reArrangeChildPatFrags(temp_pat);

		URLPatternStatic.logger.log(Level.FINER, "--- After temp_pat->reArrangeChildPatFrags in "
				+ "reArrangePatFragsNonLeaf" + " ---");
		URLPatternStatic.logger.log(Level.FINER,
				new StringBuilder().append("  pattern: ").append(subject.patFrags.toString()).append("\t")
						.append(subject.getPath()).toString());
		for (Entry<PatFrags, URLPattern> childEntry : temp_pat.children.entrySet()) {
			URLPatternStatic.logger.log(Level.FINER,
					new StringBuilder().append("    rearranged: ").append(childEntry.getKey().toString())
							.append("\t").append(childEntry.getValue().getCountOriginsCached()).toString());
			for (Entry<Origins, OriginsInfo> childOriEntry : childEntry.getValue().originsMap.entrySet()) {
				String log_s = new StringBuilder()
						.append(childOriEntry.getValue().count.intValue()).append("\t")
						.append(childOriEntry.getKey().toString()).toString();
				URLPatternStatic.logger.log(Level.FINEST, log_s);
			}
		}
		temp_pat.checkCountOrigins(true);
		/* update corresponding childs */
		for (Entry<PatFrags, URLPattern> childEntry : temp_pat.children.entrySet()) {
			URLPattern newChildUP = childEntry.getValue();
			// Each child of the rearranged temporary tree is handed back as a candidate
			// replacement for some of subject's children.
			rearranged.add(newChildUP);
			for (Entry<Origins, OriginsInfo> newChildOriEntry : newChildUP.originsMap.entrySet()) {
				Origins newChildOrigins = newChildOriEntry.getKey();
				Map<PatFrags, MutableInt> curChildMap = originsCurChildMap.get(newChildOrigins);
				for (Entry<PatFrags, MutableInt> entryCurChild : curChildMap.entrySet()) {
					URLPattern existingChildUP = subject.children.get(entryCurChild.getKey());
					Map<PatFrags, MutableInt> corr = originsCORR.get(newChildOrigins);
					if (corr == null) {
						corr = new TreeMap<PatFrags, MutableInt>();
						originsCORR.put(newChildOrigins, corr);
					}
					MutableInt corrCount = corr.get(existingChildUP.patFrags);
					if (corrCount == null) {
						corrCount = new MutableInt();
						corr.put(existingChildUP.patFrags, corrCount);
					}
					corrCount.add(newChildOriEntry.getValue().count);
				}
			}
		}

		originsCORR.clear();
		originsCORR.putAll(originsCurChildMap); // hand the origins-to-current-children
												// map back to the caller

		return rearranged.size();
	}

	/**
	 * Moves every child of pat_src under pat_dst. A child whose key is new is reparented as it is,
	 * while a key clash merges its origins into the existing child and recurses into the
	 * grandchildren. pat_dst.countChildrenOrigins grows by each moved child's countOrigins.
	 */
	static void moveChildrenTo(URLPattern pat_dst, URLPattern pat_src, boolean descCounter) {
		TreeMap<PatFrags, URLPattern> children_src = pat_src.children;
		TreeMap<PatFrags, URLPattern> children_dst = pat_dst.children;
		for (Entry<PatFrags, URLPattern> srcChildEntry : children_src.entrySet()) {
			URLPattern pat_should_get_moved = srcChildEntry.getValue();// pattern
																		// to be
																		// moved
																		// from
																		// pat_src
																		// to
																		// pat_dst
			// TODO: need to check int conflicts?? re-calc needed?
			if (!children_dst.containsKey(srcChildEntry.getKey())) {
				URLPatternStatic.logger.log(Level.FINER,
						new StringBuilder().append("moving new children: ")
								.append(pat_should_get_moved.patFrags).toString());
				children_dst.put(pat_should_get_moved.patFrags, pat_should_get_moved);
				pat_should_get_moved.parent = pat_dst;
				pat_dst.countChildrenOrigins += pat_should_get_moved.countOrigins; // TODO:
																					// re-check
																					// the
																					// origins
																					// conflicts?
			} else {
				URLPatternStatic.logger.log(Level.FINER,
						new StringBuilder().append("moving exist children: ")
								.append(pat_should_get_moved.patFrags).toString());
				URLPattern pat_exist = children_dst.get(pat_should_get_moved.patFrags);
				moveOriginsTo(pat_exist, pat_should_get_moved);
				moveChildrenTo(pat_exist, pat_should_get_moved, false);
				pat_dst.countChildrenOrigins += pat_should_get_moved.countOrigins; // TODO:
				// re-check
				// the
				// origins
				// conflicts?
			}
		}
		// Cleared only after the loop, since removing entries while iterating children_src would
		// break the iteration.
		children_src.clear();
		pat_src.countChildrenOrigins = 0;
	}

	/**
	 * Removes corrOrigins from pat_src and from each of its ancestors in step with pat_dst's
	 * ancestors, shifting that entry's count and child-origins count from each source level to the
	 * matching destination level. The walk stops when both chains reach the same node, so the two
	 * nodes must share an ancestor at equal depth, and each source level must hold corrOrigins.
	 */
	static void moveOriginsCorrespondingFullScale(Origins corrOrigins, URLPattern pat_dst, URLPattern pat_src) {
		TreeMap<PatFrags, URLPattern> srcChildren = pat_src.children;
		TreeMap<PatFrags, URLPattern> dstChildren = pat_dst.children;

		URLPattern patSrcTweak = pat_src;
		URLPattern patDstTweak = pat_dst;
		do {
			OriginsInfo corrOriginsInfoOfPatSrc = patSrcTweak.originsMap.remove(corrOrigins);
			OriginsInfo corrOriginsInfoOfPatDst = patDstTweak.originsMap.get(corrOrigins);
			if (corrOriginsInfoOfPatDst == null) {
				pat_dst.originsMap.put(corrOrigins, corrOriginsInfoOfPatSrc);
			} else {
				// re-allocate
				corrOriginsInfoOfPatDst.merge(corrOriginsInfoOfPatSrc);
			}

			patSrcTweak.countOrigins -= corrOriginsInfoOfPatSrc.getCount();
			patSrcTweak.countChildrenOrigins -= corrOriginsInfoOfPatSrc.getChildOriginsCount();
			patDstTweak.countOrigins += corrOriginsInfoOfPatSrc.getCount();
			patDstTweak.countChildrenOrigins += corrOriginsInfoOfPatSrc.getChildOriginsCount();

			patSrcTweak = patSrcTweak.parent;
			patDstTweak = patDstTweak.parent;
		} while (patSrcTweak != patDstTweak);

		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : srcChildren.entrySet()) {
		}
	}

	/**
	 * Places patSrc's corrOrigins info into patDst and adjusts both nodes' counts once per entry
	 * of corrOriginsParents, then scans patSrc's children for child origins whose parent links
	 * include corrOrigins.
	 */
	static void moveOriginsCorrespondingFullScaleV2(Origins corrOrigins,
			Map<Origins, MutableInt> corrOriginsParents, URLPattern patDst, URLPattern patSrc) {
		TreeMap<PatFrags, URLPattern> srcChildren = patSrc.children;
		TreeMap<PatFrags, URLPattern> dstChildren = patDst.children;

		OriginsInfo corrOriginsInfoOfPatSrc = patSrc.originsMap.get(corrOrigins);
		for (Entry<Origins, MutableInt> corrOriginsParentEntry : corrOriginsParents.entrySet()) {
			OriginsInfo corrOriginsInfoOfPatDst = patDst.originsMap.get(corrOrigins);
			if (corrOriginsInfoOfPatDst == null) {
				patDst.originsMap.put(corrOrigins, corrOriginsInfoOfPatSrc);
			} else {
				corrOriginsInfoOfPatDst.merge(corrOriginsInfoOfPatSrc);
			}

			patSrc.countOrigins -= corrOriginsInfoOfPatSrc.getCount();
			patSrc.countChildrenOrigins -= corrOriginsInfoOfPatSrc.getChildOriginsCount();
			patDst.countOrigins += corrOriginsInfoOfPatSrc.getCount();
			patDst.countChildrenOrigins += corrOriginsInfoOfPatSrc.getChildOriginsCount();
		}
		for (Entry<Origins, MutableInt> srcCorrOriginsChildOriginsEntry : corrOriginsInfoOfPatSrc.childOrigins
				.entrySet()) {
			Origins srcCorrOriginsChildOrigins = srcCorrOriginsChildOriginsEntry.getKey();
			for (Entry<PatFrags, URLPattern> srcChildEntry : srcChildren.entrySet()) {
				URLPattern srcChildPattern = srcChildEntry.getValue();
				OriginsInfo srcChildPatterns_CorrOriginsChildOrigins_Info = srcChildPattern.originsMap
						.get(srcCorrOriginsChildOrigins);
				if (srcChildPatterns_CorrOriginsChildOrigins_Info != null
						&& srcChildPatterns_CorrOriginsChildOrigins_Info.parentOrigins
								.containsKey(corrOrigins)) {
					URLPattern pattern = dstChildren.get(srcChildEntry.getKey());
				}
			}
		}
	}

	/**
	 * Copies origins counts, with their parent and child links, into pat_dest without removing
	 * them from pat_src.
	 */
	static void moveOriginsTo(URLPattern pat_dest, URLPattern pat_src) {
		for (Entry<Origins, OriginsInfo> srcOriEntry : pat_src.originsMap.entrySet()) {
			// A zero count asks addOrigins for the destination entry without adding a count of its
			// own; the source info is merged into it, and the cached countOrigins is raised
			// separately by the source count.
			pat_dest.addOrigins(srcOriEntry.getKey(), 0).merge(srcOriEntry.getValue());
			pat_dest.countOrigins += srcOriEntry.getValue().count.intValue();
		}
	}

	/**
	 * Fills compactPos with, per fragment position, the literal values that origins carry there
	 * often enough to deserve their own pattern, and returns the number of such positions.
	 */
	static int findCompactPos(PatFrags patFrags, TreeMap<Origins, OriginsInfo> originsMap,
			TreeMap<Integer, TreeSet<String>> compactPos, boolean too_many_patfrags) {
		// The total is weighted by each origin's count, and it is the base for the significance
		// test.
		int totalCountOrigins = 0;
		for (OriginsInfo originsValue : originsMap.values()) {
			totalCountOrigins += originsValue.count.intValue();
		}

		for (int i = 0; i < patFrags.getSize(); i++) {
			// Counts each distinct origin piece at position i, weighted by the counts of the
			// origins that carry it.
			if (!(too_many_patfrags && patFrags.get(i).indexOf("[0-9]+") != -1)) {
				TreeMap<String, MutableInt> fragCountMap = new TreeMap<String, MutableInt>();
				for (Entry<Origins, OriginsInfo> originsEntry : originsMap.entrySet()) {
					Origins origins = originsEntry.getKey();
					String origin = origins.getOriginAt(i);
					MutableInt oldCnt = fragCountMap.get(origin);
					if (oldCnt == null) {
						oldCnt = new MutableInt();
						fragCountMap.put(origin, oldCnt);
					}
					oldCnt.add(originsEntry.getValue().count);
				}
				for (Entry<String, MutableInt> fragEntry : fragCountMap.entrySet()) {
					String frag = fragEntry.getKey();
					long fragCount = fragEntry.getValue().longValue();
					// A value must count at least 5 and pass isSignificant; values that are
					// already wildcards or equal the pattern's own fragment add nothing.
					if (fragCount < 5)
						continue;
					if (!isSignificant(totalCountOrigins, fragCount))
						continue;
					if (frag.indexOf("]+") != -1) // altready built pattern
						continue;
					if (frag.equals(patFrags.get(i)))
						continue;
					// Limit 5 splits at most four times, so a value with four or more underscores,
					// such as a_b_c_d_e, gives 5 parts and is skipped; a_b_c_d gives 4 and is
					// kept.
					if (frag.split("_", 5).length > 4)
						continue;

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
	 * Builds the cartesian product position by position. E.g. frags [a-z]+ _ [0-9]+ with compact
	 * values {news, blog} at position 0 give news _ [0-9]+, blog _ [0-9]+ and [a-z]+ _ [0-9]+,
	 * because a wildcard position also keeps its wildcard. Returns the number of patterns left in
	 * new_patterns.
	 */
	static int buildCompactPatterns(int pat_length, TreeSet<PatFrags> new_patterns,
			PatFrags patfrags, TreeMap<Integer, TreeSet<String>> compactPos) {
		for (int i = 0; i < pat_length; i++) {
			TreeSet<String> compactOriginSet = compactPos.get(i);
			// Numeric wildcard positions are never expanded into literals.
			if (compactOriginSet != null && patfrags.get(i).equals("[0-9]+")) {
				compactOriginSet = null;
			}

			// A letters-only wildcard with more than 50 candidate literals stays a wildcard.
			if (compactOriginSet != null && patfrags.get(i).equals("[a-z]+")
					&& compactOriginSet.size() > 50) {
				compactOriginSet = null;
			}
			if (compactOriginSet != null && patfrags.get(i).equals("[a-z0-9]+")
					&& compactOriginSet.size() > 5) {
				java.util.regex.Pattern re = null;
				try {
					re = java.util.regex.Pattern.compile("[a-f0-9]+");
					int matches = 0;
					for (String compactFrag : compactOriginSet) {
						if (compactFrag.length() < 8)
							continue;
						boolean match = re.matcher(compactFrag).matches();
						if (match)
							matches++;
					}
					// Mostly hex-like values suggest identifiers: e.g. 6 candidates of which 4 are
					// hex strings of 8 or more characters give 4*2 > 6, so the position stays a
					// wildcard.
					if (matches * 2 > compactOriginSet.size())
						compactOriginSet = null;
				} catch (Exception e) {
				}

			}

			TreeSet<PatFrags> new_patterns_temp = new TreeSet<PatFrags>();

			for (PatFrags newPat : new_patterns) {
				// A position with no literals just appends its own fragment to every prefix.
				if (compactOriginSet == null) { // any single
					PatFrags patfrags_new = new PatFrags(newPat);
					patfrags_new.addFrag(patfrags.get(i));
					new_patterns_temp.add(patfrags_new);
				} else {
					for (String compactOrigin : compactOriginSet) {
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
			}
			// new_patterns holds the prefixes extended through position i, and it is the input for
			// position i+1.
			new_patterns.clear();
			new_patterns.addAll(new_patterns_temp);
		}// for (int)

		for (PatFrags newPat : new_patterns) {
			URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("<<-RTN of ")
					.append("buildCompactPatterns").append(": ").append(newPat.toString())
					.append(" patfrags: ").append(newPat.toStringDecomposed()).toString());
		}
		return new_patterns.size();
	}

	/**
	 * Collapses runs of wildcard and underscore fragments into one [a-z0-9_\.]+ fragment,
	 * recording each merged range so that matching origins can be merged the same way. Every input
	 * pattern gets an entry keyed by its target, changed or not; inputs that refine to the same
	 * target keep only the last result.
	 */
	static TreeMap<PatFrags, PatternRefineResult> refineCompactPatterns(TreeSet<PatFrags> patterns) {
		TreeMap<PatFrags, PatternRefineResult> patterns_refined = new TreeMap<PatFrags, PatternRefineResult>();
		for (PatFrags patfrags : patterns) {
			int merge_begin = -1;
			int merge_end = -1;
			PatternRefineResult patRefResult = new PatternRefineResult();
			patRefResult.origin = patfrags;
			patRefResult.target = new PatFrags(patfrags);
			for (int i = 0; i < patRefResult.target.getSize(); i++) {
				if (merge_begin < 0) {
					// indexOf greater than 0 treats a fragment such as [a-z]+ as a wildcard that
					// can open a run.
					if (patRefResult.target.get(i).indexOf("]+") > 0)
						merge_begin = i;
				} else {
					merge_end = i;
				}
				// A run ends at a fragment that is neither a wildcard nor "_", or at the last
				// fragment; merge_end has already been moved onto that fragment.
				if (patRefResult.target.get(i).indexOf("]+") <= 0
						&& !patRefResult.target.get(i).equals("_")
						|| i == patRefResult.target.getSize() - 1) {
					if (merge_end > merge_begin) {
						// step back to the last separator of the run
						while ((merge_end > merge_begin)
								&& !patRefResult.target.get(merge_end).equals("_")
								&& !patRefResult.target.get(merge_end).equals("."))
							merge_end--;
						// Only a span wider than one step after backing up is merged; a lone
						// wildcard is left as it is.
						if (merge_end > merge_begin + 1) {
							// merge from merge_begin to merge_end
							patRefResult.target.removeRange(merge_begin, merge_end);
							patRefResult.target.addFrag(merge_begin, "[a-z0-9_\\.]+");
							patRefResult.mergeList.add(new PatternRefineResult.MergeEntry(
								merge_begin,merge_end));
							// Scanning resumes right after the inserted fragment, since the
							// fragment indexes after it have shifted.
							i = merge_begin + 1;
						}
					}
					merge_begin = -1;
					merge_end = -1;
				}
			}

			URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("add to patterns_refined ")
					.append(patRefResult.target.toStringDecomposed()).append(" from ")
					.append(patfrags.toStringDecomposed()).toString());
			patterns_refined.put(patRefResult.target,patRefResult);
		}

		return patterns_refined;
	}

	/**
	 * The larger the base, the smaller the share a value needs to count as significant: above 100
	 * it needs a tenth, e.g. base 500 needs value 50, and at 100 or less it needs half, e.g. base
	 * 50 needs 25.
	 */
	static boolean isSignificant(long base, long value) {
		if (base > 10000000) {
			if (value * 12500 < base)
				return false;
		} else if (base > 1000000) {
			if (value * 2500 < base)
				return false;
		} else if (base > 100000) {
			if (value * 500 < base)
				return false;
		} else if (base > 10000) {
			if (value * 100 < base)
				return false;
		} else if (base > 1000) {
			if (value * 30 < base)
				return false;
		} else if (base > 100) {
			if (value * 10 < base)
				return false;
		} else {
			if (value * 2 < base)
				return false;
		}
		return true; // significant
	}

	/**
	 * Adds to results every candidate whose regex matches origin in full and whose trait ranks
	 * highest by URLPatternTrait.qaComp among the matches. results is not cleared first, so the
	 * caller passes an empty set.
	 */
	static void getBestMatch(String origin, Map<PatFrags, URLPattern> candicates,
			Set<PatFrags> results) {
		URLPatternTrait trait_best_pat = new URLPatternTrait();
		for (Entry<PatFrags, URLPattern> candidateEntry : candicates.entrySet()) {
			PatFrags candidateKey = candidateEntry.getKey();
			URLPattern candidateVal = candidateEntry.getValue();
			if (URLPatternTrait.qaComp.compare(candidateVal.trait, trait_best_pat) < 0)
				continue;

			// The regex is compiled on first use, with dots escaped, and cached on the candidate;
			// a candidate that fails to compile is skipped.
			if (candidateVal.re == null) {
				try {
					candidateVal.re = Pattern.compile(candidateVal.patFrags.toString().replaceAll(
							"\\.", "\\\\."));
				} catch (java.util.regex.PatternSyntaxException e) {
					URLPatternStatic.logger.log(Level.WARNING,
							new StringBuilder().append(candidateVal.patFrags.toString())
									.append(" is not a valid re: ").append(e.getMessage()).toString());
					continue;
				}
			}

			boolean match = candidateVal.re.matcher(origin).matches();
			if (!match)
				continue;
			if (URLPatternTrait.qaComp.compare(candidateVal.trait, trait_best_pat) > 0)
				results.clear();
			trait_best_pat = candidateVal.trait; // now, we have big enough
													// trait, while could get
													// better trait in the
													// future
			results.add(candidateKey); // may hits 2 or more with the same trait
		}
	}
}
