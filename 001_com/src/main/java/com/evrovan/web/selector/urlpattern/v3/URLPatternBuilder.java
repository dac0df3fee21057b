package com.evrovan.web.selector.urlpattern.v3;

import static com.evrovan.web.selector.urlpattern.v3.URLPatternStatic.logger;

import com.evrovan.web.selector.urllib.URLUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Holds no state of its own apart from the shared logger; every method works on the URLPattern and
 * OriginsNode objects passed in and mutates them in place.
 */
public class URLPatternBuilder {

	/**
	 * Rearranges subject's subtree in place in four steps: recurse into children that have
	 * children, replace each childless child by the patterns reArrangePatFragsLeaf derives from
	 * it, regroup the children through reArrangePatFragsNonLeaf, then recurse into the children
	 * that result. The return value is always false; the effect lies only in the mutated tree.
	 */
	public static boolean reArrangeChildPatFrags(URLPattern subject) {
		logger.log(Level.FINER, "--- Enter reArrangeChildPatFrags of " + subject.getPath() + " ---");
		logger.log(Level.FINER, "pattern: " + subject.patFrags.toString());
		logger.log(Level.FINER, "patFrags: " + subject.patFrags.toStringDecomposed());
		
		// Grandchildren are rearranged before subject's own children, so the leaf and non-leaf
		// steps below see subtrees that have already been rearranged once.
		for (URLPattern childUP : subject.children.values()) {		
			if (childUP.toString().equals("014g621")) {
				System.out.println("checkpoint");
			}
			if (!childUP.children.isEmpty()) {
				reArrangeChildPatFrags(childUP);
			}
			childUP.checkCountOrigins(true);
		}

		if (subject.toString().equals("foo.bar")) {
			System.out.println("breakpoint");
		}
		subject.checkCountOrigins(true);
		
		// Changes are collected here rather than applied inside the loop, because adding to or
		// removing from subject.children while iterating its values would break the iteration.
		// Deletion keys are the old child's PatFrags, addition keys the new pattern's PatFrags.
		TreeMap<PatFrags, URLPattern> to_be_deleted = new TreeMap<PatFrags, URLPattern>();
		TreeMap<PatFrags, URLPattern> to_be_added = new TreeMap<PatFrags, URLPattern>();
		for (URLPattern childUP : subject.children.values()) {		
			{
				Set<URLPattern> rearranged = new TreeSet<URLPattern>();
				reArrangePatFragsLeaf(childUP, rearranged);
				if (!rearranged.isEmpty()) {
					// The value stays null until the removal loop below fills it with the removed
					// child.
					to_be_deleted.put(childUP.patFrags, null);
					logger.log(Level.FINER, "--- del child: " + childUP.patFrags);
					for (URLPattern rearrangeOutputPattern : rearranged) {
						logger.log(Level.FINER, "--- add child: " + rearrangeOutputPattern.patFrags);
						logger.log(Level.FINER, "--- add child patFrags: " + rearrangeOutputPattern.patFrags.toStringDecomposed());
						// Two different children can yield patterns with equal PatFrags; the first
						// one kept is the target, the later one's origins are moved into it, and
						// the later object is then dropped.
						URLPattern pattern_to_be_added = to_be_added.get(rearrangeOutputPattern.patFrags);
						if (pattern_to_be_added == null) {
							to_be_added.put(rearrangeOutputPattern.patFrags, rearrangeOutputPattern);
						} else {
							moveOriginsTo(pattern_to_be_added, rearrangeOutputPattern);
						}
					}
				}
			}
		}
		
		if (subject.patFrags.toString().equals("v_olist")) {
			System.err.println("breakpoint");
		}
		
		// Deletions run before additions so that a rearranged pattern whose PatFrags equal those
		// of the child it came from is inserted as a new child instead of being merged into the
		// child it replaces.
		for (Map.Entry<PatFrags, URLPattern> delEntry : to_be_deleted.entrySet()) {
			URLPattern childPatRemoved = subject.children.remove(delEntry.getKey());
			delEntry.setValue(childPatRemoved);
		}
		
		for (Map.Entry<PatFrags, URLPattern> reEntry : to_be_added.entrySet()) {
			PatFrags rearrangedPatFrags = reEntry.getKey();
			if (rearrangedPatFrags.toString().equals("[a-z0-9_]+.[a-z]+")) {
				System.err.println("breakpoint");
			}
			// A rearranged pattern may coincide with a sibling that was not rearranged; its
			// origins nodes and counts are then handed to that sibling and repointed to it, and
			// the rearranged object itself is not inserted.
			URLPattern correspondingChild = subject.children.get(rearrangedPatFrags);
			if (correspondingChild != null) {
				// e.g.: rearrangedPatFrags = [a-z]+1[a-z]+2, pattern = ab1cd2, there's already a child in pattern with patfrags=[a-z]+1[a-z]+2
				URLPattern tempChild = reEntry.getValue();
				for (OriginsNode tempChildOriginsNode : tempChild.originsNodesSet) {
					correspondingChild.addOrigins(tempChildOriginsNode);
					correspondingChild.countOrigins += tempChildOriginsNode.getCount();
					tempChildOriginsNode.setMatchingPattern(correspondingChild);
				}
			} else {
				// The parent is set here because reArrangePatFragsLeaf builds its patterns with a
				// null parent.
				reEntry.getValue().parent = subject;
				subject.children.put(reEntry.getKey(), reEntry.getValue());
			}		
		}

		subject.cleanEmptyChildren(false);
		
		subject.checkCountOrigins(true);
		
		{
			TreeMap<PatFrags, URLPattern> to_be_deleted1 = new TreeMap<PatFrags, URLPattern>();
			TreeMap<PatFrags, URLPattern> to_be_added1 = new TreeMap<PatFrags, URLPattern>();
			Set<URLPattern> rearranged1 = new TreeSet<URLPattern>();
			if (subject.patFrags.toString().equals("tuan.360buy.com") && subject.parent == null) {
				logger.log(Level.FINEST, "XXX");
				URLPattern teamPat = subject.children.get(new PatFrags("team"));
				logger.log(Level.FINER, teamPat.patFrags.toString());
			}
			if (subject.toString().equals("about")) {
				System.err.println("DEBUG");
			}
			
			if (subject.toString().equals("foo.bar")) {
				System.out.println("breakpoint");
			}
			// Filled by reArrangePatFragsNonLeaf: maps each origins node of the temporary
			// regrouped patterns to the real origins nodes of subject's children that were
			// converted into it.
			Map<OriginsNode, Set<OriginsNode>> originsCORR = new TreeMap<OriginsNode, Set<OriginsNode>>();
			if (!subject.children.isEmpty()) {
				reArrangePatFragsNonLeaf(subject, rearranged1, originsCORR);			
			}
			
			if (!rearranged1.isEmpty()) {
				logger.log(Level.FINER, "--- After called reArrangePatFragsNonLeaf ---");
				logger.log(Level.FINER, "pattern: " + subject.patFrags + "\t" + subject.getPath());
				logger.log(Level.FINER, "  count: " + subject.getCountOriginsCached());
				logger.log(Level.FINER, "  rearranged: ");
				for (URLPattern urlPat : rearranged1) {
					urlPat.checkCountOrigins(true);
					logger.log(Level.FINER, "    " + urlPat.patFrags);
				}
				// For each regrouped pattern, the child of subject with the same PatFrags is
				// reused, or a new URLPattern is made with subject as parent. Every real origins
				// node behind the pattern's temporary nodes is moved there together with its
				// subtree.
				for (URLPattern urlPatRearranged : rearranged1) {
					// if there's corresponding node in the tree
					logger.log(Level.FINER, "--- Will process rearranged ---");
					
					logger.log(Level.FINER, "writing");
					StringBuilder sb_out = new StringBuilder();
					urlPatRearranged.write(sb_out, false);
					logger.log(Level.FINER, sb_out.toString());
					logger.log(Level.FINER, "writing2");
					
					if (urlPatRearranged.patFrags.toString().equals("team") && subject.patFrags.toString().equals("team")) {
						System.err.println("breakpoint team");
					}

					URLPattern urlPatExisting = subject.children.get(urlPatRearranged.patFrags);
					if (urlPatExisting == null) {
						logger.log(Level.FINER, "nonleaf rearranged new: " + urlPatRearranged.patFrags + " of " + subject.patFrags);
						// if not, add to the subject
						urlPatExisting = new URLPattern(urlPatRearranged.patFrags, subject);
					} else {
						logger.log(Level.FINER, "nonleaf rearranged existing: " + urlPatRearranged.patFrags + " of " + subject.patFrags);
						if (urlPatRearranged.patFrags.toString().equals("team") && subject.patFrags.toString().equals("tuan.360buy.com")) {
							System.err.println("team");
						}
					}
					for (OriginsNode rearrangedOriginsNode : urlPatRearranged.originsNodesSet) {
						logger.log(Level.FINER, "nonleaf origins: " + rearrangedOriginsNode);
						Set<OriginsNode> corr = originsCORR.get(rearrangedOriginsNode);
						for (OriginsNode corrOriginsNode : corr) {
							URLPattern patChildForCorrOrigin = corrOriginsNode.getMatchingPattern();
							// Nodes already matched to the target are skipped, so the move, which
							// subtracts from the source and adds to the target, never runs with
							// both being the same pattern.
							if (patChildForCorrOrigin != urlPatExisting) {
								subject.checkCountOrigins(true);
								moveOriginsCorrespondingFullScaleV2(corrOriginsNode, urlPatExisting, patChildForCorrOrigin);
								subject.checkCountOrigins(true);
							}
						}
					}
				}

				logger.log(Level.FINER, "--- Finish process rearranged ---");
				logger.log(Level.FINER, "  count: " + subject.getCountOriginsCached());
			}

			
			for (Map.Entry<PatFrags, URLPattern> addEntry : to_be_added1.entrySet()) {
				logger.log(Level.FINER, "nonleaf add child: " + addEntry.getKey() + " to " + subject.patFrags);
				subject.children.put(addEntry.getKey(), addEntry.getValue());
				addEntry.getValue().parent = subject;
			}
			
			for (Map.Entry<PatFrags, URLPattern> delEntry : to_be_deleted1.entrySet()) {
				logger.log(Level.FINER, "nonleaf del child: " + delEntry.getKey() + " to " + subject.patFrags);
				subject.children.remove(delEntry.getKey());
			}
			
			subject.checkCountOrigins(true);
			subject.cleanEmptyChildren(false);
		}	
		
		// Children are visited again because the leaf and non-leaf steps may have replaced or
		// regrouped them, giving subtrees that have not been rearranged yet; childless children
		// have nothing to recurse into.
		for (URLPattern childPat : subject.children.values()) {
			if (childPat.children.isEmpty()) {
				continue;
			}
			logger.log(Level.FINER, "will call reArrangeChildPatFrags on " + childPat.patFrags + " of \"" + subject.patFrags + "\"");
			reArrangeChildPatFrags(childPat);
		}
		
		logger.log(Level.FINER, "--- Leave reArrangeChildPatFrags ---");
		return false;
	}

	/**
	 * Splits a childless pattern into more specific ones, adds them to rearranged and returns its
	 * size. The subject's own fields are not changed, but its origins nodes are repointed to the
	 * new patterns. Nothing is produced for a node with children or with a cached origins count of
	 * 5 or less.
	 */
	static int reArrangePatFragsLeaf(
			URLPattern subject, 
			Set<URLPattern> rearranged) {
		logger.log(Level.FINER, "--- Enter reArrangePatFragsLeaf " + subject.getPath() + " ---");
		logger.log(Level.FINER, "pattern: " + subject.patFrags);
		logger.log(Level.FINER, "patFrags: " + subject.patFrags.toStringDecomposed());
		
		// trivial check	
		if (!subject.children.isEmpty()) {
			// not leaf node
			return 0;
		}

		// trivial check
		long totalCountOfOrigins = subject.getCountOriginsCached();
		if (totalCountOfOrigins <= 5) {
			return 0;
		}
		
		// find compact places
		int pat_length = subject.patFrags.getSize();
		TreeMap<Integer, TreeSet<String>> compactPos = new TreeMap<Integer, TreeSet<String>>();
		ArrayList<Integer> compactPos_keys = new ArrayList<Integer>();
		if (subject.patFrags.getSize() == 3 && subject.patFrags.toString().equals("index.php")) {
			logger.log(Level.FINEST, "XXX");
		}
		// With the flag set, positions whose pattern fragment contains [0-9]+ are never candidates
		// for compaction.
		findCompactPos(subject.patFrags, subject.originsNodesSet, compactPos, true);

		// Estimates how many patterns buildCompactPatterns will emit: each compacted position
		// multiplies the count by its literal count plus one for the kept wildcard, e.g. positions
		// with 3 and 4 literals give (3+1)*(4+1) = 20. Multiplying stops once the product reaches
		// max_allowed_tricky_pats, so for any int set size the long stays below about 2.2e18 and
		// cannot overflow.
		long total_compact_pats = 1;
		final long max_allowed_tricky_pats = 1000000000;
		for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos.entrySet()) {
			StringBuilder sb = new StringBuilder("--- compactPos: " + compactPosEntry.getKey() + " pats: ");
			for (String compactPosEntryVal : compactPosEntry.getValue()) {
				sb.append(compactPosEntryVal + " ");
			}
			sb.append("---");
			logger.log(Level.FINER, sb.toString());
			if (total_compact_pats < max_allowed_tricky_pats) {
				total_compact_pats *= (compactPosEntry.getValue().size() + 1);
			}
			compactPos_keys.add(compactPosEntry.getKey());
		}
		// Above 999 estimated patterns or 15 fragments, only the first two and the last compacted
		// positions are kept. With five positions at key_idx 0 to 4, keys 2 and 3 are removed (5-2
		// and 5-3 are at least 2), while key 4 stays because 5-4 is 1.
		if (total_compact_pats > 999L || subject.patFrags.getSize() > 15) {
			logger.log(Level.WARNING, subject.patFrags + " of " + subject.getPath() + " " + total_compact_pats + " compact pats, too many, will trim compactPos!");
			for (int key_idx = 0; key_idx < compactPos_keys.size(); ++key_idx) {
				if (key_idx >= 2 && compactPos_keys.size() - key_idx >= 2) {
					compactPos.remove(compactPos_keys.get(key_idx));
				} else {
					TreeSet<String> compactPosOri = compactPos.get(compactPos_keys.get(key_idx));
					StringBuilder sb = new StringBuilder();
					for (String ori : compactPosOri) {
						sb.append(ori).append(';');
					}
					logger.log(Level.WARNING, "--- keep compactPos: " + key_idx + ":" + compactPos_keys.get(key_idx) + ":" + sb.toString() + " ---");
				}
			}			
		}
		logger.log(Level.FINER, "--- after findCompactPos ---" + compactPos.size());
		// With no frequent literal anywhere there is no split; rearranged is returned as passed
		// in, which is empty for the fresh set the caller gives, so the caller leaves that child
		// unchanged.
		if (compactPos.isEmpty()) {
			logger.log(Level.FINER, "--- Leave reArrangePatFragsLeaf ---");
			return rearranged.size();
		}
		
		TreeSet<PatFrags> new_patterns = new TreeSet<PatFrags>();
		// Seeded with one empty PatFrags so that buildCompactPatterns can extend every partial
		// pattern by one fragment per position.
		new_patterns.add(new PatFrags());
		logger.log(Level.FINER, "--- compactPos ---");
		for (Map.Entry<Integer, TreeSet<String>> compactPosEntry : compactPos.entrySet()) {
			logger.log(Level.FINER, "compactPos: " + compactPosEntry.getKey());
			StringBuilder sb = new StringBuilder();
			for (String compactPosEntryVal : compactPosEntry.getValue()) {
				sb.append(compactPosEntryVal + "; ");
			}
			logger.log(Level.FINER, sb.toString());
		}
		buildCompactPatterns(pat_length, new_patterns, subject.patFrags, compactPos);
		
		logger.log(Level.FINER, "--- after buildCompactPatterns ---");
		for (PatFrags newPat : new_patterns) {
			logger.log(Level.FINER, "new_pattern: " + newPat.toString() + "\t" + newPat.toStringDecomposed());
		}
		
		// if too many new_patterns is generated, should call refineCompactPatterns
		TreeMap<PatFrags, PatternRefineResult> patRefinedResults = new TreeMap<PatFrags, PatternRefineResult>();
		
		// The same size condition as the trimming above decides whether runs of wildcards are
		// collapsed. When collapsing yields results, the refined targets replace the built
		// patterns, and patRefinedResults keeps the merge ranges needed later to reshape each
		// matching origin.
		if (total_compact_pats > 999L || subject.patFrags.getSize() > 15) {
			logger.log(Level.WARNING, subject.patFrags + " of " + subject.getPath() + " " + total_compact_pats + " compact pats, too many, will refineCompactPatterns!");
			patRefinedResults = refineCompactPatterns(new_patterns);
			if (!patRefinedResults.isEmpty()) {
				new_patterns.clear();
				for (PatternRefineResult result : patRefinedResults.values()) {
					logger.log(Level.WARNING, "new_pattern_refine: " + result.target.toString() + "\t" + result.origin.toString());
					new_patterns.add(result.target);
				}
			}
		}
		
		// prepare new_patterns_pat based on new_patterns
		TreeMap<PatFrags, URLPattern> new_patterns_pat = new TreeMap<PatFrags, URLPattern>();
		// Each candidate becomes a URLPattern with a null parent and a regex made from its text
		// with every dot escaped, so a dot matches only a literal dot. A candidate whose text does
		// not compile is logged and skipped, so it appears in neither rearranged nor
		// new_patterns_pat.
		for (PatFrags newPat : new_patterns) {
			PatternInfo patInfo = new PatternInfo(); 
			patInfo.getPatFrags().setFrags(newPat);
			URLPattern newPattern = new URLPattern(patInfo.getPatFrags(), null);
			// Emptied so the pattern holds only the origins matched to it below.
			newPattern.originsNodesSet.clear();
			try {
				newPattern.re = Pattern.compile(newPat.toString().replaceAll("\\.", "\\\\."));
			} catch (PatternSyntaxException e) {
				logger.log(Level.WARNING, newPat.toString() + " is not a valid re: " + e.getMessage());
				continue;
			}
			rearranged.add(newPattern);
			
			new_patterns_pat.put(newPat, newPattern);
		}
		
		// for each origin, find the best wild-card pattern, add the origin to the pattern
		for (OriginsNode originsNode : subject.originsNodesSet) {
			String origin = originsNode.getLiteral();
			
			URLPatternTrait trait_best_pat = new URLPatternTrait();		
			TreeSet<PatFrags> min_wild_pats = new TreeSet<PatFrags>();
			
			for (Map.Entry<PatFrags, URLPattern> new_pat_entry : new_patterns_pat.entrySet()) {
				URLPattern new_pat = new_pat_entry.getValue();
				// Patterns whose trait ranks below the best found so far are skipped before the
				// regex runs, and a strictly better match clears the earlier ties.
				if (URLPatternTrait.qaComp.compare(new_pat.trait, trait_best_pat) >= 0) {
					boolean match = new_pat.re.matcher(origin).matches();
					
					if (match) {
						if (URLPatternTrait.qaComp.compare(new_pat.trait, trait_best_pat) > 0) {
							min_wild_pats.clear();
						}
						trait_best_pat = new_pat.trait;
						min_wild_pats.add(new_pat_entry.getKey());
					}
				}
			}

			for (PatFrags min_wild_pat : min_wild_pats) {
				Origins addedOrigins = originsNode.getOrigins();
				// For a refined pattern, the origin's fragments are merged over each recorded
				// range so they line up with the collapsed wildcard, and the merged Origins is
				// stored back on the node.
				PatternRefineResult patRefResult = patRefinedResults.get(min_wild_pat);
				if (patRefResult != null) {
					addedOrigins = new Origins(addedOrigins);
					for (PatternRefineResult.MergeEntry me : patRefResult.mergeList) {
						addedOrigins.mergeRange(me.begin, me.end);
					}
					originsNode.setOrigins(addedOrigins);
				}
				
				URLPattern new_pattern = new_patterns_pat.get(min_wild_pat);
				new_pattern.addOrigins(originsNode);
				new_pattern.countOrigins += originsNode.getCount();
				// When there are ties, the node ends up pointing at the last pattern in the tie
				// set's order.
				originsNode.setMatchingPattern(new_pattern);
			}
		}
		
		logger.log(Level.FINER, "--- Leave reArrangePatFragsLeaf ---");
		return rearranged.size();
	}	

	/**
	 * Regroups the origins nodes of subject's children that have children of their own. Each
	 * node's literal is re-parsed with ConvertToPatternInfo and filed under a temporary root, the
	 * temporary children are rearranged with reArrangeChildPatFrags, and the results are added to
	 * rearranged. originsCORR is replaced by a map from each temporary origins node to the real
	 * nodes behind it; the real tree is not changed here, because the caller applies the moves.
	 * Returns 0 without touching either output when there are no children or their origins count
	 * is within the URLPatternStatic limit.
	 */
	static int reArrangePatFragsNonLeaf(
			URLPattern subject, 
			Set<URLPattern> rearranged, 
			Map<OriginsNode, Set<OriginsNode>> originsCORR) {
		
		{
			logger.log(Level.FINER, "--- Enter reArrangePatFragsNonLeaf " + subject.getPath() + " ---");
			logger.log(Level.FINER, "pattern: " + subject.patFrags.toString());
			logger.log(Level.FINER, "patFrags: " + subject.patFrags.toStringDecomposed());
		}
		
		// trivial check
		if (subject.children.isEmpty()) {
			logger.log(Level.FINER, "--- leave reArrangePatFragsNonLeaf: no child");
			return 0;
		}
		int totalCountOfAllChildrenOrigins = subject.getCountChildrenOriginsCached();
		if (totalCountOfAllChildrenOrigins <= URLPatternStatic.ReArrangePatFragsNonLeafChildrenOriginsCountLimit) {
			return 0;
		}
		
		// temp_pat and temp_origins_node have no parent and exist only to hold the converted
		// nodes; temp_origins_node is the parent of every converted node and collects their total
		// count.
		URLPattern temp_pat = new URLPattern(new PatternInfo("TEMP_PAT_OF_reArrangePatFragsNonLeaf").getPatFrags(), null);
		OriginsNode temp_origins_node = new OriginsNode(new PatternInfo("TEMP_PAT_OF_reArrangePatFragsNonLeaf").getOrigins(), null);
		temp_pat.addOrigins(temp_origins_node);
		temp_origins_node.setMatchingPattern(temp_pat);
		{
			logger.log(Level.FINER, "--- Before temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
			logger.log(Level.FINER, "  pattern: " + subject.patFrags.toString() + "\t" + subject.getPath());
		}
		
		Map<OriginsNode, Set<OriginsNode>> originsCurChildMap = new TreeMap<OriginsNode, Set<OriginsNode>>();
		
		for (Map.Entry<PatFrags, URLPattern> childEntry : subject.children.entrySet()) {
			URLPattern childOfSubject = childEntry.getValue();
			logger.log(Level.FINER, "    child before convert: " + childOfSubject.patFrags.toString() + "\t" + childOfSubject.getCountOriginsCached());
			
			if (childOfSubject.children.isEmpty()) {
				// only children that have children of their own are converted
				continue;
			}
			
			if (childOfSubject.patFrags.toString().indexOf("]+") != -1) {
				logger.log(Level.WARNING, "ATTENSION iterchild->second->pattern=" + childOfSubject.patFrags.toString() + " " + childOfSubject.parent.patFrags.toString());
			}
			// Real nodes whose literals convert to the same PatFrags share one temporary pattern,
			// and those whose Origins are also equal share one temporary node, whose count is the
			// sum of theirs.
			for (OriginsNode childOriginsNode : childOfSubject.originsNodesSet) {
				PatternInfo patInfo = PatternInfo.ConvertToPatternInfo(childOriginsNode.getLiteral());
				int childOriginsCount = childOriginsNode.getCount();
				Origins addedChildOrigins = patInfo.getOrigins();
				
				URLPattern correspondingChildPattern = temp_pat.children.get(patInfo.getPatFrags());
				if (correspondingChildPattern == null) {
					correspondingChildPattern = new URLPattern(patInfo.getPatFrags(), temp_pat);
				}
				OriginsNode correspondingChildOriginsNode = null;
				OriginsNode node_for_locating = new OriginsNode(addedChildOrigins, temp_origins_node);
				// floor returns the greatest node not above the probe, so an equal node already in
				// the set is found; otherwise the probe itself is added and used.
				correspondingChildOriginsNode = correspondingChildPattern.originsNodesSet.floor(node_for_locating);
				if (correspondingChildOriginsNode == null || !correspondingChildOriginsNode.equals(node_for_locating)) {
					correspondingChildOriginsNode = node_for_locating;
					correspondingChildPattern.addOrigins(correspondingChildOriginsNode);
					correspondingChildOriginsNode.setMatchingPattern(correspondingChildPattern);
				}
				// Counts are raised on the node, its pattern and temp_pat together, so the
				// temporary tree carries the same totals as the real origins it stands for.
				correspondingChildOriginsNode.addCount(childOriginsCount);
				correspondingChildPattern.countOrigins += childOriginsCount;
				temp_pat.countOrigins += childOriginsCount;
				temp_pat.countChildrenOrigins += childOriginsCount;
				
				temp_origins_node.addCount(childOriginsCount);
				
				// Records which real node produced this temporary node; several real nodes can map
				// to one temporary node.
				Set<OriginsNode> curChildMap = originsCurChildMap.get(correspondingChildOriginsNode);
				if (curChildMap == null) {
					curChildMap = new TreeSet<OriginsNode>(OriginsNode.ORIGINS_NODE_PATH_COMPARATOR);
					originsCurChildMap.put(correspondingChildOriginsNode, curChildMap);
				}
				curChildMap.add(childOriginsNode);
				
				temp_pat.checkCountOrigins(true);
			}
		}
		
		for (Map.Entry<PatFrags, URLPattern> tempChildEntry : temp_pat.children.entrySet()) {
			logger.log(Level.FINER, "    child after convert: " + tempChildEntry.getKey().toString() + "\t" + tempChildEntry.getValue().getCountOriginsCached());
			for (OriginsNode originsNode : subject.originsNodesSet) {
				logger.log(Level.FINER, "\t\t" + originsNode.getCount() + "\t" + originsNode.getLiteral());		
			}
		}
		
		if (!temp_pat.children.isEmpty()) {
			// The children of temp_pat have no children, so only the leaf split changes them,
			// producing finer patterns whose origins nodes are still the temporary ones used as
			// keys in originsCurChildMap.
			reArrangeChildPatFrags(temp_pat);
		}

		{
			logger.log(Level.FINER, "--- After temp_pat->reArrangeChildPatFrags in reArrangePatFragsNonLeaf ---");
			logger.log(Level.FINER, "  pattern: " + subject.patFrags.toString() + "\t" + subject.getPath());
			for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.children.entrySet()) {
				logger.log(Level.FINER, "    rearranged: " + childEntry.getKey().toString() + "\t" + childEntry.getValue().getCountOriginsCached());
				for (OriginsNode childOriginsNode : childEntry.getValue().originsNodesSet) {
					String log_s = childOriginsNode.getCount() + "\t" + childOriginsNode.getLiteral();
					logger.log(Level.FINEST, log_s);
				}
			}
		}
		temp_pat.checkCountOrigins(true);
		for (Map.Entry<PatFrags, URLPattern> childEntry : temp_pat.children.entrySet()) {
			URLPattern newChildUP = childEntry.getValue();
			rearranged.add(newChildUP);
			for (OriginsNode newChildOriginsNode : newChildUP.originsNodesSet) {
				newChildOriginsNode.getOrigins();
			}
		}
		
		// Replaced rather than merged, so the caller sees only the correspondences from this call.
		originsCORR.clear();
		originsCORR.putAll(originsCurChildMap);
		
		return rearranged.size();
	}

	/**
	 * Merges pat_src's children into pat_dst: a child whose PatFrags is already under pat_dst has
	 * its origins and children merged recursively into the existing one, and other children are
	 * reparented. pat_dst.countChildrenOrigins grows by each moved child's countOrigins, and
	 * pat_src is left with no children and a zero children count.
	 */
	static void moveChildrenTo(URLPattern pat_dst, URLPattern pat_src, boolean descCounter) {
		TreeMap<PatFrags, URLPattern> children_src = pat_src.children;
		TreeMap<PatFrags, URLPattern> children_dst = pat_dst.children;
		for (Map.Entry<PatFrags, URLPattern> srcChildEntry : children_src.entrySet()) {
			URLPattern pat_should_get_moved = srcChildEntry.getValue();
			if (children_dst.containsKey(srcChildEntry.getKey())) {
				logger.log(Level.FINER, "moving exist children: " + pat_should_get_moved.patFrags);
				URLPattern pat_exist = children_dst.get(pat_should_get_moved.patFrags);
				moveOriginsTo(pat_exist, pat_should_get_moved);
				moveChildrenTo(pat_exist, pat_should_get_moved, false);
			} else {
				logger.log(Level.FINER, "moving new children: " + pat_should_get_moved.patFrags);
				children_dst.put(pat_should_get_moved.patFrags, pat_should_get_moved);
				pat_should_get_moved.parent = pat_dst;
			}	
			pat_dst.countChildrenOrigins += pat_should_get_moved.countOrigins;
		}
		children_src.clear();
		pat_src.countChildrenOrigins = 0;
	}
	
	/**
	 * Moves one origins node from patSrc to patDst, then recursively moves each of its child nodes
	 * to the child of patDst with the same PatFrags as the pattern that child currently matches.
	 * countOrigins of both patterns and countChildrenOrigins of both parents shift by the node's
	 * count, so both patterns need non-null parents. Recursion depth follows the depth of the
	 * origins subtree.
	 */
	static void moveOriginsCorrespondingFullScaleV2(OriginsNode srcOriginsNode, URLPattern patDst, URLPattern patSrc) {
		patSrc.originsNodesSet.remove(srcOriginsNode);
		patDst.originsNodesSet.add(srcOriginsNode);
		srcOriginsNode.setMatchingPattern(patDst);
		
		patSrc.countOrigins -= srcOriginsNode.getCount();
		patSrc.parent.countChildrenOrigins -= srcOriginsNode.getCount();
		patDst.countOrigins += srcOriginsNode.getCount();
		patDst.parent.countChildrenOrigins += srcOriginsNode.getCount();
		
		// A leaf origins node ends the recursion.
		if (srcOriginsNode.getChildren() == null) {
			return;
		}
		
		for (OriginsNode srcOriginsNodeChild : srcOriginsNode.getChildren()) {
			URLPattern patDstChild = patDst.children.get(srcOriginsNodeChild.getMatchingPattern().patFrags);
			if (patDstChild == null) {
				// Created with patDst as parent, so the recursive call adjusts patDst's children
				// count.
				patDstChild = new URLPattern(srcOriginsNodeChild.getMatchingPattern().patFrags, patDst);
			}
			moveOriginsCorrespondingFullScaleV2(srcOriginsNodeChild, patDstChild, srcOriginsNodeChild.getMatchingPattern());
		}
	}
	
	/**
	 * Adds every origins node of pat_src to pat_dest, adds its count and repoints it there.
	 * pat_src's set and counts are left as they were, and both callers drop pat_src afterwards.
	 */
	static void moveOriginsTo(URLPattern pat_dest, URLPattern pat_src) {
		for (OriginsNode srcOriEntry : pat_src.originsNodesSet) {
			pat_dest.addOrigins(srcOriEntry);
			pat_dest.countOrigins += srcOriEntry.getCount();
			srcOriEntry.setMatchingPattern(pat_dest);
		}
	}
		
	/**
	 * Fills compactPos with, per fragment position, the literals frequent enough to earn their own
	 * pattern, and returns the number of such positions. A literal qualifies when its count summed
	 * over all origins nodes is at least 5 and is significant against the total, when it is not
	 * itself a wildcard, when it differs from the pattern's fragment, and when it has at most
	 * three underscores. For a total of 200, a literal seen 25 times qualifies (25*10 >= 200),
	 * while one seen 15 times does not.
	 */
	static int findCompactPos(PatFrags patFrags, TreeSet<OriginsNode> originsNodesSet, TreeMap<Integer, TreeSet<String>> compactPos, boolean too_many_patfrags) {
		// return the count of positions that should be compacted
		int totalCountOrigins = 0;
		for (OriginsNode originsNode : originsNodesSet) {
			totalCountOrigins += originsNode.getCount();
		}
		
		for (int i = 0; i < patFrags.getSize(); ++i) {
			if (too_many_patfrags) {
				if (patFrags.get(i).indexOf("[0-9]+") != -1) {
					// skip positions that are already wild on digits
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
				oldCnt.add(originsNode.getCount());
			}
			for (Map.Entry<String, MutableInt> fragEntry : fragCountMap.entrySet()) {
				String frag = fragEntry.getKey();
				long fragCount = fragEntry.getValue().longValue();
				if (fragCount >= 5 && isSignificant(totalCountOrigins, fragCount)) {
					if (frag.indexOf("]+") != -1 || frag.equals(patFrags.get(i)))
						continue;
					// split with limit 5 yields more than 4 parts only when there are four or more
					// underscores: a_b_c_d gives 4 parts and is kept, while a_b_c_d_e gives 5 and
					// is skipped.
					if (frag.split("_", 5).length > 4) // avoid creating too many branches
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
	 * Extends the partial patterns in new_patterns one position at a time up to pat_length
	 * fragments. A position without usable literals appends the original fragment. Otherwise every
	 * literal becomes its own branch, plus the original fragment when it is a wildcard, so a
	 * literal original fragment gets no fallback. For [a-z]+ _ [0-9]+ with literals {blog, news}
	 * at position 0, the result is blog _ [0-9]+, news _ [0-9]+ and [a-z]+ _ [0-9]+.
	 */
	static int buildCompactPatterns(int pat_length, TreeSet<PatFrags> new_patterns, PatFrags patfrags, TreeMap<Integer, TreeSet<String>> compactPos) {
		for (int i = 0; i < pat_length; ++i) {			
			TreeSet<String> compactOriginSet = compactPos.get(i);
			
			if (compactOriginSet != null) {
				// Literals are discarded for a [0-9]+ position, for an [a-z]+ position with more
				// than 50 of them, and for an [a-z0-9]+ position with more than 5 of them where
				// more than half are hex-looking strings of at least 8 characters, e.g. 6 literals
				// of which 4 qualify gives 4*2 = 8 > 6.
				if (patfrags.get(i).equals("[0-9]+")) {
					compactOriginSet = null;
				}
			}
			if (compactOriginSet != null) {
				if (patfrags.get(i).equals("[a-z]+") && compactOriginSet.size() > 50) {
					compactOriginSet = null;
				}
			}
			if (compactOriginSet != null) {
				if (patfrags.get(i).equals("[a-z0-9]+") && compactOriginSet.size() > 5) {
					Pattern re = null;
					try {
						re = Pattern.compile("[a-f0-9]+");
						int matches = 0;
						for (String compactFrag : compactOriginSet) {
							if (compactFrag.length() < 8)
								continue;
							boolean match = re.matcher(compactFrag).matches();
							if (match) {
								++matches;
							}
						}
						// Short literals still count in the denominator, which makes the hex test
						// harder to pass.
						if (matches*2 > compactOriginSet.size()) {
							compactOriginSet = null;
						}
					} catch (Exception e) {
					}
				}
			}
			// Built in a separate set and swapped in, since new_patterns cannot be changed while
			// it is being iterated.
			TreeSet<PatFrags> new_patterns_temp = new TreeSet<PatFrags>();
			for (PatFrags newPat : new_patterns) {
				if (compactOriginSet == null) {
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
			new_patterns.clear();
			new_patterns.addAll(new_patterns_temp);		
		}
		
		for (PatFrags newPat : new_patterns) {
			logger.log(Level.FINER, "<<-RTN of buildCompactPatterns: " + newPat.toString() + " patfrags: " + newPat.toStringDecomposed());
		}
		return new_patterns.size();
	}
	
	/**
	 * For each pattern, collapses runs that start at a character-class fragment and continue
	 * through later fragments into a single [a-z0-9_\\.]+ fragment, and records the range in a
	 * MergeEntry so origins can be merged the same way. A run closes at a literal other than _ or
	 * at the last fragment. Its end is moved back to the nearest _ or dot, and it is collapsed
	 * only if the end is still more than one position past the start. Results are keyed by target,
	 * so when two patterns refine to the same target only the later result is kept.
	 */
	static TreeMap<PatFrags, PatternRefineResult> refineCompactPatterns(TreeSet<PatFrags> patterns) {
		TreeMap<PatFrags, PatternRefineResult> patterns_refined = new TreeMap<PatFrags, PatternRefineResult>();
		for (PatFrags patfrags : patterns) {		
			int merge_begin = -1;
			int merge_end = -1;
			PatternRefineResult patRefResult = new PatternRefineResult();
			patRefResult.origin = patfrags;
			patRefResult.target = new PatFrags(patfrags);
			for (int i = 0; i < patRefResult.target.getSize(); ++i) {
				if (merge_begin < 0) {
					// indexOf greater than 0 requires ]+ after the first character, so a class
					// such as [a-z]+ starts a run.
					if (patRefResult.target.get(i).indexOf("]+") > 0) {
						merge_begin = i;
					}
				} else {
					merge_end = i;
				}

				if (    (patRefResult.target.get(i).indexOf("]+") <= 0 
						&& !patRefResult.target.get(i).equals("_")) 
						|| i == patRefResult.target.getSize()-1){
					if (merge_end > merge_begin) {
						while(!patRefResult.target.get(merge_end).equals("_") && merge_end > merge_begin && !patRefResult.target.get(merge_end).equals(".")) {
							--merge_end;
						}
						if (merge_end > merge_begin + 1) {
							patRefResult.target.removeRange(merge_begin, merge_end);
							patRefResult.target.addFrag(merge_begin, "[a-z0-9_\\.]+");
							patRefResult.mergeList.add(new PatternRefineResult.MergeEntry(merge_begin, merge_end));
							// i is reset relative to merge_begin because the fragments after the
							// merge have shifted left in the shortened list.
							i = merge_begin+1;
						}
					}
					merge_begin = -1;
					merge_end = -1;
				}
			}
			
			logger.log(Level.FINER, "add to patterns_refined " + patRefResult.target.toStringDecomposed() + " from " + patfrags.toStringDecomposed());
			patterns_refined.put(patRefResult.target, patRefResult);
		}
		return patterns_refined;
	}

	/**
	 * Tells whether value is a large enough share of base, and the required share falls as base
	 * grows: at least 1/2 up to 100, 1/10 up to 1000, 1/30 up to 10000, 1/100 up to 100000, 1/500
	 * up to 1000000, 1/2500 up to 10000000, and 1/12500 above that. With base 5000 and value 170,
	 * 170*30 = 5100 is not below 5000, so the result is true.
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
	 * Adds to results the non-blacklisted candidates whose regex fully matches origin and whose
	 * trait ranks highest under qaComp, keeping ties. results is not cleared on entry, so earlier
	 * entries survive unless a strictly better match is found. A missing regex is compiled with
	 * dots escaped and cached on the candidate; one that fails to compile is logged and skipped. A
	 * null blacklist excludes nothing.
	 */
	static void getBestMatch(String origin, Map<PatFrags, URLPattern> candicates, Set<PatFrags> results, Set<PatFrags> blacklist) {
		URLPatternTrait trait_best_pat = new URLPatternTrait();		
		for (Map.Entry<PatFrags, URLPattern> candidateEntry : candicates.entrySet()){
			PatFrags candidateKey = candidateEntry.getKey();
			if (blacklist != null) {
				if (blacklist.contains(candidateKey)) {
					continue;
				}
			}
			URLPattern candidateVal = candidateEntry.getValue();
			if (URLPatternTrait.qaComp.compare(candidateVal.trait, trait_best_pat) < 0) {
				continue;
			}
			
			if (candidateVal.re == null) {
				try {
					candidateVal.re = Pattern.compile(candidateVal.patFrags.toString().replaceAll("\\.", "\\\\."));
				} catch (PatternSyntaxException e) {
					logger.log(Level.WARNING, candidateVal.patFrags.toString() + " is not a valid re: " + e.getMessage());
					continue;
				}			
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
	 * Counts one URL into the tree under rootPattern and rootOrigins and returns rootPattern, or
	 * returns null without counting anything when the host is missing or shorter than 4
	 * characters. Only the first 8 path segments are used, and with none only
	 * rootPattern.countOrigins is raised. In every counted case, the first origins node of
	 * rootPattern gains one, so that set must not be empty.
	 */
	static URLPattern InsertUrl(String url, URLPattern rootPattern, OriginsNode rootOrigins)
	{
		URLPattern resultPat = rootPattern;
		String host = URLUtils.getDomainWithoutPort(url);
		if (host == null || host.length() < 4) return null;
		String path = URLUtils.getPathWithQueryString(url);
		ArrayList<String> urlSegs = new ArrayList<String>(8);
		for(String seg : URLPatternStatic.PatSlash.split(path))
		{
			urlSegs.add(seg);
			if(urlSegs.size()>7) break;
		}
		if(urlSegs.size()==0) rootPattern.countOrigins++;
		else
		{
			InsertToChildren(urlSegs, 0, rootPattern, rootOrigins);
		}
		
		rootPattern.originsNodesSet.first().addCount(1);
		
		return resultPat;
	}
	
	/**
	 * Walks down one segment per call: intermediate segments are looked up with new
	 * PatternInfo(urlSeg), the last with ConvertToPatternInfo, and missing patterns or origins
	 * nodes are created and linked to each other. Each level raises countOrigins and
	 * countChildrenOrigins of currPattern and the count of the segment's origins node by one. The
	 * last segment's pattern gets its own countOrigins raised directly, since no deeper call does
	 * it.
	 */
	static void InsertToChildren(ArrayList<String> urlSegs, int index, URLPattern currPattern, OriginsNode currOrigins)
	{
		String urlSeg = urlSegs.get(index);

		if(index!=urlSegs.size()-1){
			PatternInfo patInfo = new PatternInfo(urlSeg);
			URLPattern currPatternChild = currPattern.children.get(patInfo.getPatFrags());
			OriginsNode currOriginsChild = currOrigins.getChild(patInfo.getOrigins().toString());
			
			// When the child pattern exists, the origins child found by the segment's literal is
			// reused as is.
			if(currPatternChild!=null)
			{
				InsertToChildren(urlSegs, index+1, currPatternChild, currOriginsChild);
			}
			else
			{
				currPatternChild = new URLPattern(patInfo.getPatFrags(), currPattern);
				currOriginsChild = new OriginsNode(patInfo.getOrigins(), currOrigins);
				currOriginsChild.setMatchingPattern(currPatternChild);
				currPatternChild.addOrigins(currOriginsChild);
				
				InsertToChildren(urlSegs, index+1, currPatternChild, currOriginsChild);
			}
			
			currOriginsChild.addCount(1);
			currPattern.countOrigins++;
			currPattern.countChildrenOrigins++;
			
		}else{
			PatternInfo patInfo = PatternInfo.ConvertToPatternInfo(urlSeg);
			URLPattern currPatternChild = currPattern.children.get(patInfo.getPatFrags());
			OriginsNode currOriginsChild = currOrigins.getChild(patInfo.getOrigins().toString());
			
			if(currPatternChild==null)
			{
				currPatternChild = new URLPattern(patInfo.getPatFrags(), currPattern);
			}
			
			if(currOriginsChild==null)
			{
				currOriginsChild = new OriginsNode(patInfo.getOrigins(), currOrigins);
			}
			// The origins node may be found by its literal while not yet attached to this pattern,
			// so it is attached only once.
			if(!currPatternChild.originsNodesSet.contains(currOriginsChild))
			{
				currOriginsChild.setMatchingPattern(currPatternChild);
				currPatternChild.addOrigins(currOriginsChild);
			}
			
			currOriginsChild.addCount(1);
			currPatternChild.countOrigins++;
			
			currPattern.countOrigins++;
			currPattern.countChildrenOrigins++;
		}
	}
	
	/**
	 * Builds one pattern with 100 origins nodes of count 1, each holding 32 fragments (ten letter,
	 * number and underscore triples, then a and the number). It runs the leaf split on that
	 * pattern and prints each resulting pattern's count and fragments; the total of 100 passes the
	 * more-than-5 check.
	 */
	static void TestReArrangePatFragsLeaf() {

		logger.setLevel(Level.ALL);
		for (Handler handler : logger.getHandlers()) {
			handler.setLevel(Level.ALL);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(Level.ALL);
		}
		
		PatternInfo targetPatternInfo = PatternInfo.ConvertToPatternInfo("a0_a1_a2_a3_a4_a5_a6_a7_a8_a9_a10");
		
		URLPattern target = new URLPattern(targetPatternInfo.getPatFrags(), null);
		OriginsNode rootOriginsNode = new OriginsNode(targetPatternInfo.getOrigins(), null);
		for (int i = 0; i < 100; ++ i) {
			Origins origins = new Origins();
			for (int j = 0; j < 10; ++j) {
				origins.appendOrigin(new Character((char)('a'+j)).toString());
				origins.appendOrigin("" + i);
				origins.appendOrigin("_");
			}
			origins.appendOrigin("a");
			origins.appendOrigin("" + i);

			OriginsNode originsNode = new OriginsNode(origins, rootOriginsNode);
			originsNode.addCount(1);
			originsNode.setMatchingPattern(target);
			target.addOrigins(originsNode);
			target.countOrigins++;
		}
		
		target.checkCountOrigins(true);
		
		Set<URLPattern> rearranged = new TreeSet<URLPattern>();
		reArrangePatFragsLeaf(target, rearranged);
		
		for( URLPattern up : rearranged ){
			System.out.println( up.getCountOriginsCached() + "\t" + up.patFrags.toStringDecomposed());
		}
	}
	
	/**
	 * Keeps the logger's current level, or ALL when none is set, and applies it to the handlers.
	 * It then builds a tree from 1000 URLs on one host that differ only in a numeric segment and
	 * runs the non-leaf step on that host's root pattern.
	 */
	static void TestReArrangePatFragsNonLeaf() {

		Level level = logger.getLevel();
		if (level == null) level = Level.ALL;
		logger.setLevel(level);
		for (Handler handler : logger.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}
		
		ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < 1000; ++i) {
			urls.add(new String("http://foo.bar/a1/" + i + "_" + "a"));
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
	 * Uses the same 100 origins as TestReArrangePatFragsLeaf but leaves their matching pattern
	 * unset and gives the target no children, so the child loops and the non-leaf step are skipped
	 * and the call does little beyond the count checks on target.
	 */
	static void TestReArrangeChildPatFrags() {

		logger.setLevel(Level.ALL);
		for (Handler handler : logger.getHandlers()) {
			handler.setLevel(Level.ALL);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(Level.ALL);
		}
		
		PatternInfo targetPatternInfo = PatternInfo.ConvertToPatternInfo("a0_a1_a2_a3_a4_a5_a6_a7_a8_a9_a10");
		
		URLPattern target = new URLPattern(targetPatternInfo.getPatFrags(), null);
		OriginsNode rootOriginsNode = new OriginsNode(targetPatternInfo.getOrigins(), null);
		for (int i = 0; i < 100; ++ i) {
			Origins origins = new Origins();
			for (int j = 0; j < 10; ++j) {
				origins.appendOrigin(new Character((char)('a'+j)).toString());
				origins.appendOrigin("" + i);
				origins.appendOrigin("_");
			}
			origins.appendOrigin("a");
			origins.appendOrigin("" + i);

			OriginsNode originsNode = new OriginsNode(origins, rootOriginsNode);
			originsNode.addCount(1);
			target.addOrigins(originsNode);
			target.countOrigins++;
		}
		
		reArrangeChildPatFrags(target);
		target.checkCountOrigins(true);
		System.out.println("DONE");
	}
	
	/**
	 * Runs only the leaf test.
	 */
	public static void main(String[] args) {
		TestReArrangePatFragsLeaf();
	}
}
