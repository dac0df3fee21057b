/*
 * Maps URL paths to info indices through a tree of per-segment patterns built from InfoEntry
 * records. buildFromEntries normalizes each entry's pattern with PreProcessPat, sorts the entries
 * and hangs each one under the node for its path prefix, filling the patterns and infoEntries maps
 * keyed by infoidx. It must run before any lookup, because every lookup starts at rootPattern.
 * Lookups normalize the path with PreProcessPath, split it on '/' and descend one segment at a
 * time, either greedily to one node or breadth-first to every matching node. The match comes back
 * as an index or as ExhaustResult scores, which the comparator and getSimilarity rank.
 */
package com.evrovan.web.selector.infolib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.mutable.MutableLong;

public class InfoLibrary {
	/**
	 * One match: the matched node's infoidx, bit flags, literal and wildcard counts summed from
	 * that node up to the root, and how many path segments matched (depth) out of how many the
	 * path had (urlDepth).
	 */
	public static class ExhaustResult implements Cloneable, Comparable<ExhaustResult> {
		public int infoidx = 0;
		public long flags = 0;
		public int literal_count = 0;
		public int wildpart_count = 0;
		public int wildpart_length = 0;
		public int depth = 0;
		public int urlDepth = 0;
		
		public ExhaustResult() {
			;
		}
		
		public ExhaustResult(ExhaustResult origin) {
			this.infoidx = origin.infoidx;
			this.flags = origin.flags;
			this.literal_count = origin.literal_count;
			this.wildpart_count = origin.wildpart_count;
			this.wildpart_length = origin.wildpart_length;
			this.depth = origin.depth;
			this.urlDepth = origin.urlDepth;
		}
		
		public ExhaustResult(int infoidx, long flags) {
			this.infoidx = infoidx;
			this.flags = flags;
		}
		
		/**
		 * Takes the matched node's infoidx and adds its counts to those of every ancestor up to
		 * the root, so a node on the third level scores all three levels; flags, depth and
		 * urlDepth stay 0 for the caller to set.
		 */
		public ExhaustResult(UrlPattern pattern) {
			this.infoidx = pattern.infoidx;
			while (pattern != null) {
				literal_count += pattern.literal_count;
				wildpart_count += pattern.wildpart_count;
				wildpart_length += pattern.wildpart_length;
				
				pattern = pattern.parent;
			}
		}
		
		/**
		 * Reads the seven numbers in toString order; splitting on '_' or '-' accepts either
		 * separator, so "12-1-2-3-4-1-5" gives infoidx 12, flags 1, depth 2, urlDepth 3, literal
		 * 4, wildpart count 1 and length 5.
		 */
		public static ExhaustResult Decode(String line) {
			ExhaustResult eResult = new ExhaustResult();
			String[] pat_part = line.split("_|-");
			int idx = 0;
			
			eResult.infoidx = Integer.parseInt(pat_part[idx++]);
			eResult.flags = Integer.parseInt(pat_part[idx++]);
			eResult.depth = Integer.parseInt(pat_part[idx++]);
			eResult.urlDepth = Integer.parseInt(pat_part[idx++]);
			eResult.literal_count = Integer.parseInt(pat_part[idx++]);
			eResult.wildpart_count = Integer.parseInt(pat_part[idx++]);
			eResult.wildpart_length = Integer.parseInt(pat_part[idx++]);
			
			return eResult;
		}
		
		@Override
		public Object clone() {
			return new ExhaustResult(this);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(infoidx);
			sb.append('-');
			sb.append(flags);
			sb.append('-');
			sb.append(depth);
			sb.append('-');
			sb.append(urlDepth);
			sb.append('-');
			sb.append(literal_count);
			sb.append('-');
			sb.append(wildpart_count);
			sb.append('-');
			sb.append(wildpart_length);
			
			return sb.toString();
		}
		
		/**
		 * Same layout as toString without the leading infoidx, so results of equal shape from
		 * different nodes give equal strings.
		 */
		public String toStringNoInfoidx() {
			StringBuilder sb = new StringBuilder();
			sb.append(flags);
			sb.append('-');
			sb.append(depth);
			sb.append('-');
			sb.append(urlDepth);
			sb.append('-');
			sb.append(literal_count);
			sb.append('-');
			sb.append(wildpart_count);
			sb.append('-');
			sb.append(wildpart_length);
			
			return sb.toString();
		}

		@Override
		public int compareTo(ExhaustResult o) {
			int comp;
			
			comp = infoidx - o.infoidx;
			if (comp != 0)
				return comp;
			
			long comp2 = flags - o.flags;
			if (comp2 != 0)
				return (int) comp2;
			
			comp = depth - o.depth;
			if (comp != 0)
				return comp;
			
			comp = urlDepth - o.urlDepth;
			if (comp != 0)
				return comp;
			
			comp = literal_count - o.literal_count;
			if (comp != 0)
				return comp;
			
			comp = wildpart_count - o.wildpart_count;
			if (comp != 0)
				return comp;
			
			comp = wildpart_length - o.wildpart_length;
			if (comp != 0)
				return comp;
			
			return 0;
		}
		
		@Override
		public boolean equals(Object o) {
			ExhaustResult other = (ExhaustResult)o;
			if (compareTo(other) == 0)
				return true;
			return false;
		}
		
		/**
		 * Compares the two scores, literal_count*4 + wildpart_length scaled by the share of
		 * segments matched, as smaller over larger, and halves the ratio when the results name
		 * different nodes. For 2 literals, wildcard length 3 and 2 of 4 segments the score is
		 * 11*0.5=5.5; against 3 literals on 3 of 3 segments it is 12, so the similarity is
		 * 5.5/12≈0.46, or ≈0.23 across nodes.
		 */
		public double getSimilarity(ExhaustResult other) {
			double p1 = literal_count * 4 + wildpart_length;
			if (urlDepth > 0) 
				p1 *= ((double)depth / urlDepth);
			
			double p2 = other.literal_count * 4 + other.wildpart_length;
			if (other.urlDepth > 0) 
				p2 *= ((double)other.depth / other.urlDepth);
			
			double hard = 1;
			if (infoidx != other.infoidx)
				hard = 0.5;
				
			return Math.min(p1, p2) / Math.max(p1, p2) * hard;
		}
	}
	
	/**
	 * Sorts best first: results without MATCH_NOT_EXACT come before those with it, then higher
	 * scores come first, using the same score as getSimilarity.
	 */
	public static class ExhaustResultQualityComparator implements Comparator<ExhaustResult> {
		@Override
		public int compare(ExhaustResult o1, ExhaustResult o2) {
			boolean o1_not_exact = (o1.flags & InfoLibrary.MATCH_NOT_EXACT) > 0;
			boolean o2_not_exact = (o2.flags & InfoLibrary.MATCH_NOT_EXACT) > 0;
			if (o1_not_exact && !o2_not_exact)
				return 1;
			
			if (o2_not_exact && !o1_not_exact)
				return -1;
			
			double p1 = o1.literal_count * 4 + o1.wildpart_length;
			if (o1.urlDepth > 0)
				p1 *= ((double)o1.depth / o1.urlDepth);
			
			double p2 = o2.literal_count * 4 + o2.wildpart_length;
			if (o2.urlDepth > 0)
				p2 *= ((double)o2.depth / o2.urlDepth);
			
			if (p1 < p2)
				return 1;
			
			if (p1 > p2)
				return -1;
			
			return 0;
		}
	}

	public String key = "";
	/**
	 * Shared entry that getInfoEntry returns for index 0, the value getParentInfo gives for a node
	 * without a parent.
	 */
	public static InfoEntry infoEntryDefault = new InfoEntry();
	
	UrlPattern rootPattern = null;
	/**
	 * Filled by buildFromEntries and keyed by each node's infoidx.
	 */
	HashMap<Integer, UrlPattern> patterns = new HashMap<Integer, UrlPattern>();
	HashMap<Integer, InfoEntry> infoEntries = new HashMap<Integer, InfoEntry>();
	
	public long ts = 0;
	
	/**
	 * Bit flags OR-ed into ExhaustResult.flags or the caller's MutableLong; MATCH_NOT_EXACT marks
	 * a match that stopped before the last path segment.
	 */
	public static long MATCH_NOT_EXACT = 1;
	public static long MATCH_EXHAUST = 2;

	public void buildFromEntries(ArrayList<InfoEntry> entries) throws PatternSyntaxException {
		// An empty list leaves the library as it was, including any tree built earlier.
		if (entries.isEmpty())
			return;
		
		// clear UrlPattern cache
		UrlPattern.URL_PATTERN_CACHE.clear();

		// pre process pat
		for (InfoEntry entry : entries) {
			// Normalizes each pattern in place, so the caller's entries hold the processed text
			// afterwards.
			try {
				entry.pat = PreProcessPat(entry.pat);
			}
			catch (java.lang.StringIndexOutOfBoundsException e) {
				System.err.println("SIOOBE " + entry.pat);
				throw e;
			}
		}
		
		// The sort must put the root first and place every entry after the entry for its parent
		// path, because the loop below looks parents up in patIdMap and throws when one is not
		// there yet.
		Collections.sort(entries, new InfoEntry.InfoEntryPatComparator());
		HashMap<String, Integer> patIdMap = new HashMap<String, Integer>();
		
		// The root is registered under the empty path, which is the parent of any single-segment
		// pattern with a leading '/', e.g. "/news".
		rootPattern = new UrlPattern(entries.get(0).id, "");
		patIdMap.put("", rootPattern.infoidx);
		patterns.put(rootPattern.infoidx, rootPattern);
		infoEntries.put(entries.get(0).id, entries.get(0));
		
		for (int i = 1; i < entries.size(); ++i) {
			// Splits at the last '/': for "/news/a\\.html" the parent path is "/news" and the
			// node's own segment is "a\\.html".
			int last_delim = entries.get(i).pat.lastIndexOf('/');
			
			String path = entries.get(i).pat.substring(0, last_delim);
			
			Integer parent_id = patIdMap.get(path);
			if (parent_id == null) {
				System.err.println("no parent for " + path + " of " + entries.get(i).toString());
				throw new NullPointerException("no parent for " + path);
			}
			
			UrlPattern pattern = null;
			try {
				pattern = new UrlPattern(entries.get(i).id, entries.get(i).pat.substring(last_delim + 1) );
			}
			catch (PatternSyntaxException e) {
				System.err.println("no pattern for " + path);
				throw e;
			}
			
			// Links in both directions, so lookups descend through children while ExhaustResult
			// and getPath climb through parent.
			pattern.parent = patterns.get(parent_id);
			pattern.parent.children.add(pattern);

			// Registered under the full processed pattern so later entries can find it as their
			// parent.
			patIdMap.put(entries.get(i).pat, pattern.infoidx);
			patterns.put(pattern.infoidx, pattern);
			infoEntries.put(pattern.infoidx, entries.get(i));
		}
		
		// Runs only after every child is attached, so each node's order is set over its complete
		// child set.
		for (UrlPattern pat : patterns.values()) {
			pat.reorderChildren();
		}
		
	}
	
	public int getInfoidxForUrl(String url, MutableLong flags) {
		int pos_start = url.indexOf('/', 8) + 1;
		int pos_end = url.indexOf('?', pos_start);
		
		String path = "";
		if (pos_end > 0)
			path = url.substring(pos_start, pos_end);
		else
			path = url.substring(pos_start);

		return getInfoidxForPath(path, flags);
	}
	
	public ExhaustResult getInfoidxForUrl(String url) {		
		int pos_start = url.indexOf('/', 8) + 1;
		int pos_end = url.indexOf('?', pos_start);
		
		String path = "";
		if (pos_end > 0)
			path = url.substring(pos_start, pos_end);
		else
			path = url.substring(pos_start);

		return getInfoidxForPath(path);
	}
	
	public List<ExhaustResult> getInfoidxForUrlExhaust(String url) {		
		int pos_start = url.indexOf('/', 8) + 1;
		int pos_end = url.indexOf('?', pos_start);
		
		String path = "";
		if (pos_end > 0)
			path = url.substring(pos_start, pos_end);
		else
			path = url.substring(pos_start);

		return getInfoidxForPathExhaust(path);
	}	
	
	
	/**
	 * Lowercases the path, cuts it at "/&", '?' or '#', maps unsafe characters to 'x' and
	 * punctuation to '_', turns '\\' into '/', and drops leading and doubled slashes:
	 * "developer/technicalArticles////Programming/" becomes
	 * "developer/technicalarticles/programming/". The trailing slash stays; MySplit ignores it.
	 */
	public static String PreProcessPath(String path) {
		StringBuilder sb = new StringBuilder(path.toLowerCase());
		int tail = sb.indexOf("/&");
		if (tail > 0) {
			sb.delete(tail, sb.length());
		}
		
		for (int i = 0; i < sb.length(); ++i) {
			char c = sb.charAt(i);
			if (c == '%' || c == '|' || c < 32 || c == '$' || c == '<' || c == '>' || c == '\"') {
				sb.setCharAt(i, 'x');
			}
			else if (c == ',' || c == '-' || c == '=' || 
					c == '{' || c == '}' || c == '(' || c == ')' ||
					c == '[' || c == ']' || c == '\'' || c == '*' || c == '+' ||
					c == ';' || c == '@' ||	c == '&' || c == '~' || c == ':' ||
					c == '^' || c == '`' || c == '!') {
				sb.setCharAt(i, '_');
			}
			else if (c == '\\') {
				sb.setCharAt(i, '/');
				// Stepping back makes the loop see this position again as '/', so a converted
				// backslash also gets the doubled and leading slash rules.
				--i;
			}
			else if (c == '/') {
				if (i > 0 && sb.charAt(i - 1) == '/') {
					// Deleting shifts the next character into position i, so i is stepped back to
					// examine it.
					sb.deleteCharAt(i);
					--i;
				}
				else if (i == 0) // ignore url start with separator '/'
				{
					sb.deleteCharAt(i);
					--i;
				}
			}
			else if (c > 126) {
				sb.setCharAt(i, 'x');
			}
			else if (c == '?' || c == '#')
			{
				// Truncating to length i ends the loop at the next check.
				sb.delete(i, sb.length());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Maps characters like PreProcessPath, but keeps regex characters such as '-', '+', '[', ']',
	 * '.' and '\\', keeps a leading '/', and escapes plain dots so they match only a dot.
	 * TestPreprocPat checks that a second pass changes nothing.
	 */
	public static String PreProcessPat(String pat) {
		StringBuilder sb = new StringBuilder(pat.toLowerCase());
		for (int i = 0; i < sb.length(); ++i) {
			char c = sb.charAt(i);
			if (c == '%' || c == '|' || c < 32 || c == '$' || c == '<' || c == '>' || c == '\"') {
				sb.setCharAt(i, 'x');
			}
			else if (c == ',' || 
					c == '=' || c == '{' || c == '}' || c == '(' || c == ')' ||
					c == '\'' || c == '*' ||c == ';' || c == '@' ||
					c == '&' || c == '~' || c == ':' ||	
					c == '^' || c == '`' || c == '!') {
				sb.setCharAt(i, '_');
			}
			else if (c == '/') {
				if (i > 0 && sb.charAt(i - 1) == '/') {
					sb.deleteCharAt(i);
					--i;
				}
			}
			else if (c > 126) {
				sb.setCharAt(i, 'x');
			}
			else if (c == '?')
			{
				sb.delete(i, sb.length());
				// The break is needed: after the cut the length equals i, and the checks below
				// would read past the end.
				break;
			}

			// A dot that is not already escaped gets a backslash and i moves past it, so
			// "/news/a.html" becomes "/news/a\\.html"; a dot at index 0 is left as it is.
			if (sb.charAt(i) == '.')
			{
				if (i > 0 && sb.charAt(i - 1) != '\\')
				{
					sb.insert(i, '\\');
					++i;
				}
			}
			
			// An escaped '+', '[' or ']' becomes a plain '_' and loses its backslash.
			if (sb.charAt(i) == '+' || sb.charAt(i) == '[' || sb.charAt(i) == ']')
			{
				if (i > 0 && sb.charAt(i - 1) == '\\')
				{
					sb.setCharAt(i, '_');
					sb.deleteCharAt(i - 1);
					-- i;
				}
			}
			
			// Before [ + ] ( ) * { } the backslash pair becomes one '_'; a doubled backslash
			// before . [ ] { } loses one backslash and the position is examined again; before any
			// other character except '.' or '-' the backslash becomes '_'; before '.' or '-', or
			// at the end, it stays.
			if (sb.charAt(i) == '\\')
			{
				if (i < sb.length() - 1 && 
						(sb.charAt(i + 1) == '[' || sb.charAt(i + 1) == '+' || sb.charAt(i + 1) == ']' || 
						sb.charAt(i + 1) == '(' || sb.charAt(i + 1) == ')' || sb.charAt(i + 1) == '*' ||
						sb.charAt(i + 1) == '{' || sb.charAt(i + 1) == '}'))
				{
					sb.deleteCharAt(i);
					sb.setCharAt(i, '_');
				}
				else if (i < sb.length() - 2 && sb.charAt(i + 1) == '\\' &&
						(sb.charAt(i + 2) == '.' || sb.charAt(i + 2) == '[' ||sb.charAt(i + 2) == ']' ||
						sb.charAt(i + 2) == '{' || sb.charAt(i + 2) == '}' ))
				{
					sb.deleteCharAt(i);
					--i;
				}
				else if (i < sb.length() - 1 && 
						(sb.charAt(i + 1) != '.' && sb.charAt(i + 1) != '-'))
				{
					sb.setCharAt(i, '_');
				}
				else
				{
					int x =sb.length();
				}
			}
		}
		
		// Trailing slashes are removed, but a pattern of just "/" is kept.
		while (sb.length() > 1 && sb.charAt(sb.length() - 1) == '/') {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		return sb.toString();
	}

	/**
	 * Takes the first child each segment matches and stops at the first segment with no match,
	 * returning the deepest matched node's infoidx, or the root's when nothing matches. The
	 * caller's flags are OR-ed into, never reset.
	 */
	public int getInfoidxForPath(String path, MutableLong flags) {
		path = PreProcessPath(path);
		
		List<String> split = MySplit(path, '/');
		
		UrlPattern curPat = rootPattern;
		
		for (String path_seg : split) {
			UrlPattern childPat = curPat.getMatchInChildren(path_seg);

			if (childPat != null) {
				curPat = childPat;
			}
			else {
				// An empty path splits into one empty segment; leaving the flag clear makes it an
				// exact match on the root.
				if (path_seg.length() > 0)
					flags.setValue( flags.longValue() | MATCH_NOT_EXACT);
				break;
			}
		}
		
		return curPat.infoidx;
	}
	
	/**
	 * Same greedy walk, returning scores: "a/b/c" matching only a and b gives depth 2, urlDepth 3
	 * and MATCH_NOT_EXACT. Unlike the overload above, an unmatched empty segment also sets the
	 * flag.
	 */
	public ExhaustResult getInfoidxForPath(String path)
	{
		path = PreProcessPath(path);
		
		List<String> split = MySplit(path, '/');
		
		UrlPattern curPat = rootPattern;
		
		long flags = 0;
		int i = 0;
		for (String path_seg : split) {
			UrlPattern childPat = curPat.getMatchInChildren(path_seg);
			
			if (childPat == null) {
				flags |= MATCH_NOT_EXACT;
				break;
			}
			else
				curPat = childPat;
			
			++i;
		}
		
		ExhaustResult exhaustResult = new ExhaustResult(curPat);
		exhaustResult.flags = flags;
		exhaustResult.depth = i;
		exhaustResult.urlDepth = split.size();
		
		return exhaustResult;

	}
	
	/**
	 * Follows every match instead of the first: each child matching segment i is reported and
	 * queued for segment i+1. Results come level by level, never include the root, stop at the
	 * first level where nothing matches, and carry MATCH_NOT_EXACT on every level but the last.
	 */
	public List<ExhaustResult> getInfoidxForPathExhaust(String path) {
		path = PreProcessPath(path);
		List<ExhaustResult> results = new ArrayList<ExhaustResult>();
		
		List<String> split = MySplit(path, '/');
		
		Queue<UrlPattern> toMatchPats = new LinkedList<UrlPattern>();
		toMatchPats.add(rootPattern);
		for (int i = 0; i < split.size(); ++i) {
			String path_seg = split.get(i);
			Queue<UrlPattern> toFuturePats = new LinkedList<UrlPattern>();
			while (toMatchPats.peek() != null) {
				UrlPattern curPat = toMatchPats.poll();			
				List<UrlPattern> childPats = curPat.getMatchInChildrenExhaust(path_seg);
				
				toFuturePats.addAll(childPats);
				
				for (UrlPattern childPat : childPats) {
					ExhaustResult er = new ExhaustResult(childPat);
					er.depth = i + 1;
					er.urlDepth = split.size();
					if (i != split.size() - 1)
						er.flags |= MATCH_NOT_EXACT;
					
					results.add(er);
				}
			}
			// The inner loop has drained toMatchPats, so after this it holds only the next level.
			toMatchPats.addAll(toFuturePats);
		}
		
		return results;
	}
	
	/**
	 * "a/b/" gives [a, b] with the trailing delimiter ignored, and an empty string gives one empty
	 * token. A delimiter at pos_start ends the split, so "a//b" gives [a, /b]; PreProcessPath
	 * removes doubled and leading slashes first.
	 */
	static List<String> MySplit(String s, char delim) {
		List<String> tokenList = new ArrayList<String>();
		int s_len = s.length();
		
		int pos_start = 0;
		int pos_delim;
		do {
			pos_delim = s.indexOf(delim, pos_start);
			if (pos_delim > pos_start) {
				tokenList.add(s.substring(pos_start, pos_delim));
				pos_start = pos_delim + 1;
			}
			else {
				tokenList.add(s.substring(pos_start));
				pos_start = s_len;
			}
		} while (pos_start < s_len);
		
		return tokenList;
	}
	
	/**
	 * Walks the tree by pattern text split with String.split, returning the deepest node whose
	 * children hold each successive segment, or the root's infoidx when the first has none.
	 */
	public int getParentFor(String pat) {
		String[] split = pat.split("/");
		
		UrlPattern curPat = rootPattern;
		
		for (String pat_seg : split) {
			UrlPattern childPat = curPat.getPatternInChildren(pat_seg);
			if (childPat != null) {
				curPat = childPat;
			}
			else {
				break;
			}
		}
		
		return curPat.infoidx;
	}
	
	/**
	 * Returns 0 for the root, the index getInfoEntry maps to infoEntryDefault.
	 */
	public int getParentInfo(int infoidx) {
		UrlPattern parent = patterns.get(infoidx).parent;
		if (parent == null)
			return 0;
		
		return parent.infoidx;
	}
	
	public final InfoEntry getInfoEntry(int infoidx) {
		if (infoidx == 0)
			return InfoLibrary.infoEntryDefault;
		
		return infoEntries.get(infoidx);
	}
	
	public Set<Integer> getAllIndices() {
		// A sorted copy, so callers may change it without touching infoEntries.
		Set<Integer> keyset = new TreeSet<Integer>();
		keyset.addAll(infoEntries.keySet());
		return keyset;
	}
	
	/**
	 * Depth-first, adds key and the infoidx of every descendant to the caller's set.
	 */
	public void getAllChildrenIndices(int key, Set<Integer> keyset) {
		keyset.add(key);
		
		UrlPattern urlpat = patterns.get(key);
		Set<UrlPattern> children = urlpat.children;
		
		if(children != null){
			for(UrlPattern child : children) {
				getAllChildrenIndices(child.infoidx, keyset);
			}
		}
		
	}
	
	public String getPattern(int infoidx) {
		return patterns.get(infoidx).pat_ori;
	}
	
	public InfoEntry getInfoEntryForRoot() {
		return this.infoEntries.get(this.rootPattern.infoidx);
	}
	
	public UrlPattern getRootPattern() {
		return this.rootPattern;
	}
	
	/**
	 * Climbs to the root stacking each node's original text, then pops to join root-first, so a
	 * node two levels down gives "/a/b". The root, or an index not in patterns, gives "/".
	 */
	public String getPath(int infoidx) {
		Stack<String> pathStack = new Stack<String>();
		UrlPattern pattern = this.patterns.get(infoidx);
		while (pattern != null) {
			if (pattern == this.rootPattern)
				break;
			pathStack.push(pattern.pat_ori);
			pattern = pattern.parent;
		}
		
		String pathResult = "";
		if (!pathStack.isEmpty()) {
			while (!pathStack.isEmpty()) {
				pathResult += "/" + pathStack.peek();
				pathStack.pop();
			}
		}
		else
			pathResult += ("/");
		
		return pathResult;
	}

	@Override
	public String toString() {
		// One line per node, infoidx and processed pattern separated by a tab, in HashMap order.
		StringBuilder sb = new StringBuilder();
		
		for (UrlPattern pattern : patterns.values()) {
			sb.append(pattern.infoidx);
			sb.append('\t');
			sb.append(getInfoEntry(pattern.infoidx).pat);
			sb.append('\n');
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads tab-separated infoidx, host and pattern lines from standard input; reports lines
	 * without three fields, patterns PreProcessPat changes, and patterns a second pass changes
	 * again.
	 */
	public static void TestPreprocPat() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		
		String line = null;
		Pattern tabPat = Pattern.compile("\t");
		int lineNo = 0;
		while ((line = reader.readLine()) != null) {
			++lineNo;
			String[] splits = tabPat.split(line);
			if (splits.length != 3) {
				System.err.println("ERROR LINE: " + lineNo + "\t" + line);
				continue;
			}
			int infoidx = Integer.parseInt(splits[0]);
			String host = splits[1];
			String pat = splits[2];
			String newPat = PreProcessPat(pat);
			if (!newPat.equals(pat)) {
				System.err.println("TRANS LINE: " + lineNo + "\t" + infoidx + "\t" + 
						host + "\t" + pat + "\t" + newPat);
			}
			
			String newnewPat = PreProcessPat(newPat);
			if (!newnewPat.equals(newPat)) {
				System.err.println("XXXXX LINE: " + lineNo + "\t" + infoidx + "\t" + 
						host + "\t" + pat + "\t" + newPat + "\t" + newnewPat);
			}
		}
	}
	
	/**
	 * Prints the normalized sample path, then the total nanoseconds String.split and MySplit took
	 * over ten million splits.
	 */
	public static void Test() {
		String path = "developer/technicalArticles////Programming/";
		String path_preproc = PreProcessPath(path);
		System.out.println(path_preproc);
		
		long reg_total = 0;
		long char_total = 0;
		
		for (int i = 0; i < 10000000; ++i) {
			
			long reg_start = System.nanoTime();
			path.split("/");
			long reg_end = System.nanoTime();
			
			long char_start = System.nanoTime();
			MySplit(path, '/');
			long char_end = System.nanoTime();
			
			reg_total += reg_end - reg_start;
			char_total += char_end - char_start;
		}
		
		System.out.println(reg_total + "\t" + char_total);
	}
	
	public static void main(String[] args) throws IOException {
		TestPreprocPat();
	}
}
