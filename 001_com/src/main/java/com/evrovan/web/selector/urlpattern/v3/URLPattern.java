/*
 * Builds and prunes a tree of URL pattern fragments: the root node holds the host, each descendant
 * holds one path segment, and the constructor attaches each node to its parent's children map,
 * keyed by its PatFrags. Each node keeps the OriginsNode entries it matched, a cached count of its
 * own origins and a cached total for its direct children. checkCountOrigins checks those caches
 * against the sets before mergeChildren or mergeChildrenV2 drop children that URLPatternBuilder
 * judges not significant next to the parent's count. write, writeAll, store and storeAll walk the
 * tree and rebuild each node's host and path by climbing parent links.
 */
package com.evrovan.web.selector.urlpattern.v3;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class URLPattern implements Comparable<URLPattern>
{
    /**
     * Registering in parent.children at construction means a second node with equal PatFrags under
     * the same parent replaces the earlier entry. The trait is filled once here from the
     * fragments. Example: frags "a", "_", "[0-9]+" give literal_count 2, wildpart_count 1,
     * wildpart_length 5 (6 chars minus 1) and total_min_len 3.
     */
    public URLPattern(PatFrags patFrags, URLPattern parent)
    {
        this.parent = parent;
        this.patFrags = patFrags;
        if (this.parent != null)
        {
            this.parent.children.put(this.patFrags, this);
        }
        for (String patfrag : patFrags.getFrags())
        {
            // A fragment containing "]+" is a wildcard class and adds 1 to the minimum length
            // whatever its text; any other fragment adds each of its characters as a literal.
            if (patfrag.indexOf("]+") != -1)
            {
                trait.wildpart_count++;
                trait.wildpart_length += patfrag.length() - 1;
                trait.total_min_len++;
            } else
            {
                trait.literal_count += patfrag.length();
                trait.total_min_len += patfrag.length();
            }
        }
    }

    /**
     * Writes one tab-separated row: cached own count, cached children count, number of origins
     * nodes, summed node counts, host, then path. A node whose fragments print as an empty string
     * writes nothing.
     */
    void write(StringBuilder sb_out, boolean withOrigin)
    {
        if (patFrags.toString().equals(""))
        {
            return;
        }
        sb_out.append(getCountOriginsCached() + "\t" + getCountChildrenOriginsCached());
        sb_out.append("\t");
        sb_out.append(originsNodesSet.size() + "\t");
        sb_out.append(countOriginsNodesSet(originsNodesSet) + "\t");
        // Pushing while climbing to the root means the first pop yields the host and later pops
        // yield segments from the top down; a root with no segments prints "/".
        Stack<PatFrags> path = new Stack<PatFrags>();
        URLPattern p2 = this;
        while (p2 != null)
        {
            path.push(p2.patFrags);
            p2 = p2.parent;
        }
        sb_out.append(path.pop().toString() + "\t"); // pop host
        if (!path.empty())
        {
            while (!path.empty())
            {
                sb_out.append('/' + path.pop().toString());
            }
        } else
        {
            sb_out.append("/");
        }
        // With origins, each node goes on its own indented line with its count, its origin parts
        // joined without separators, then this node's fragments joined.
        if (withOrigin)
        {
            for (OriginsNode originsNode : originsNodesSet)
            {
                sb_out.append("\n\t");
                Origins origins = originsNode.getOrigins();
                sb_out.append(originsNode.getCount() + "\t");
                ArrayList<String> oriForDump = new ArrayList<String>(
                        origins.getSize());
                origins.copyTo(oriForDump);
                for (String oriPart : oriForDump)
                {
                    sb_out.append(oriPart);
                }
                sb_out.append("\t");
                for (String patFrag : patFrags.getFrags())
                {
                    sb_out.append(patFrag);
                }
            }
        }
        sb_out.append("\n");
    }

    /**
     * Pre-order walk; children come out in PatFrags order because they sit in a TreeMap.
     */
    public void writeAll(StringBuilder sb_out, boolean withOrigin)
    {
        write(sb_out, withOrigin);
        for (URLPattern child : children.values())
        {
            child.writeAll(sb_out, withOrigin);
        }
    }

    void storeAll(TreeMap<String, TreeSet<String>> patterns)
    {
        store(patterns);
        for (URLPattern child : children.values())
        {
            child.storeAll(patterns);
        }
    }

    /**
     * Example: root "h", child "a", grandchild "b" adds "/a/b" under key "h"; the root itself adds
     * "/". The map must already hold a set for the host, since a missing key makes get return null
     * and add throw NullPointerException.
     */
    void store(TreeMap<String, TreeSet<String>> patterns)
    {
        Stack<String> path = new Stack<String>();
        URLPattern p2 = this;
        while (p2 != null)
        {
            path.push(p2.patFrags.toString());
            p2 = p2.parent;
        }
        String site = path.pop();
        String path_s = "";
        if (!path.empty())
        {
            while (!path.empty())
            {
                path_s += "/";
                path_s += path.pop();
            }
        } else
        {
            path_s = "/";
        }
        patterns.get(site).add(path_s);
    }

    /**
     * True only when the parent has more than one child, counting this node; the root never has
     * siblings.
     */
    boolean hasSiblings()
    {
        if (this.parent == null)
        {
            return false;
        }
        if (parent.children.size() > 1)
        {
            return true;
        }
        return false;
    }

    /**
     * These getters return stored fields and recompute nothing, so they are only as current as the
     * code that last updated countOrigins and countChildrenOrigins.
     */
    int getCountOriginsCached()
    {
        return countOrigins;
    }

    int getCountChildrenOriginsCached()
    {
        return countChildrenOrigins;
    }

    int getCountSelfAndChildrenOriginsCached()
    {
        return countOrigins + countChildrenOrigins;
    }

    /**
     * Recomputes the direct-children total from each child's cached count, so it can be compared
     * with the cached countChildrenOrigins field.
     */
    int countChildrenOrigins()
    {
        int count = 0;
        for (URLPattern child : children.values())
        {
            count += child.getCountOriginsCached();
        }
        return count;
    }

    /**
     * Checks bottom-up when checkChildren is set. Four rules throw Error: countOrigins must equal
     * the summed node counts; countChildrenOrigins must equal the children's cached sum; it must
     * also equal the count of child origins nodes that still have a matching pattern; and every
     * node in the set must point back to this pattern.
     */
    void checkCountOrigins(boolean checkChildren)
    {
        if (checkChildren)
        {
            for (URLPattern child : children.values())
            {
                child.checkCountOrigins(checkChildren);
            }
        }
        // check total count
        {
            int countOriginsNodesSet = countOriginsNodesSet(originsNodesSet);
            if (countOrigins != countOriginsNodesSet)
            {
                throw new Error("countOrigins");
            }
        }
        StringBuilder sb = new StringBuilder();
        // check children count
        {
            // The builder is filled with children holding more than one origin only when this node
            // prints as "foo.bar"; for any other node it is printed empty before the Error.
            if (toString().equals("foo.bar"))
            {
                for (URLPattern child : children.values())
                {
                    if (child.getCountOriginsCached() <= 1)
                    {
                        continue;
                    }
                    sb.append(child.toString() + "\t"
                            + child.getCountOriginsCached() + "\n");
                }
            }

            int countChildrenOriginsActual = countChildrenOrigins();
            if (countChildrenOrigins != countChildrenOriginsActual)
            {
                System.out.println(children.size());
                System.out.println(sb.toString());
                throw new Error("countChildrenOrigins");
            }
            // Second derivation of the children total through the OriginsNode tree; child nodes
            // whose matching pattern was cleared to null are skipped, as mergeChildrenV2 does for
            // origins that find no sibling.
            countChildrenOriginsActual = 0;
            for (OriginsNode originsNode : originsNodesSet)
            {
                if (originsNode.getChildren() != null)
                {
                    for (OriginsNode originsNodeChildNode : originsNode
                            .getChildren())
                    {
                        if (originsNodeChildNode.getMatchingPattern() == null)
                        {
                            continue;
                        }
                        countChildrenOriginsActual += originsNodeChildNode
                                .getCount();
                    }
                }
                if (originsNode.getMatchingPattern() != this)
                {
                    throw new Error("matchingPattern");
                }
            }
            if (countChildrenOrigins != countChildrenOriginsActual)
            {
                System.out.println(children.size());
                System.out.println(sb.toString());
                throw new Error("countOriginsChildrenCount");
            }
        }

    }

    /**
     * Keys are collected first and removed in a second loop, because removing from children while
     * iterating its entry set would fail. A removed child's origins are simply dropped: only
     * countChildrenOrigins is reduced and this node's own count stays the same.
     */
    void mergeChildren()
    {
        checkCountOrigins(true);
        // check all children is significant
        TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
        for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet())
        {
            URLPattern childPat = childEntry.getValue();
            if (childPat.isSignificant())
            {
                URLPatternStatic.logger.log(Level.FINER, "is significant: "
                        + childEntry.getKey().toString() + " of "
                        + this.getPath());
                continue;
            }
            URLPatternStatic.logger.log(Level.FINER, "is not significant: "
                    + childPat.getCountOriginsCached() + ":"
                    + this.getCountOriginsCached() + " "
                    + childEntry.getKey() + " of " + this.getPath());
            to_be_merged.add(childEntry.getKey());
        }
        // do merge
        for (PatFrags mergePatFrags : to_be_merged)
        {
            URLPatternStatic.logger.log(Level.FINER, "merge: "
                    + mergePatFrags);
            URLPattern childPat = children.remove(mergePatFrags);
            this.countChildrenOrigins -= childPat.countOrigins;
        }
    }

    /**
     * Each round sorts candidates by ascending origin count, trims significant ones from the tail,
     * and merges the smallest. The loop ends because every round either removes the polled
     * candidate or returns. Sorting again each round matters because moving origins into siblings
     * changes their counts and so their significance.
     */
    void mergeChildrenV2()
    {
        checkCountOrigins(true); // check $this
        LinkedList<URLPattern> mergeCandidates = new LinkedList<URLPattern>();
        // check all children is significant
        for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet())
        {
            URLPattern childPat = childEntry.getValue();
            if (childPat.isSignificant())
            {
                continue;
            }
            mergeCandidates.add(childPat);
        }
        if (mergeCandidates.isEmpty())
        {
            return;
        }
        while (!mergeCandidates.isEmpty())
        // for one children pattern
        {
            Collections.sort(mergeCandidates,
                    new URLPatternOriginsCountAscComparator());
            // remove significant pattern
            while (!mergeCandidates.isEmpty()
                    && mergeCandidates.peekLast().isSignificant())
            {
                mergeCandidates.removeLast();
            }
            // If even the smallest remaining candidate is significant, every larger one is too, so
            // stopping here leaves the rest in place.
            URLPattern toBeMergedChildPattern = mergeCandidates.pollFirst();
            if (toBeMergedChildPattern == null
                    || toBeMergedChildPattern.isSignificant())
            {
                // the least loaded pattern is significant, the children is significant, too
                // It's time to early STOP.
                return;
            }
            URLPatternStatic.logger.log(Level.FINER, "is not significant: "
                    + toBeMergedChildPattern.getCountOriginsCached()
                    + ":"
                    + this.getCountOriginsCached()
                    + " "
                    + toBeMergedChildPattern.patFrags
                    + " of "
                    + this.getPath());
            // select highest-rank brother and step to next child
            // for i in children, add origins to higher rank one
            // merge children
            for (OriginsNode mergeChildOriginsNode : toBeMergedChildPattern.originsNodesSet)
            {
                // The blacklist keeps the child being merged from matching its own origins; the
                // first PatFrags in the ordered results is taken as the target. An origin with no
                // match gets a null matching pattern, which checkCountOrigins then leaves out of
                // the children total.
                TreeSet<PatFrags> bestMatchResults = new TreeSet<PatFrags>();
                TreeSet<PatFrags> matchBlacklist = new TreeSet<PatFrags>();
                matchBlacklist.add(toBeMergedChildPattern.patFrags);
                // move origin
                URLPatternBuilder.getBestMatch(
                        mergeChildOriginsNode.getLiteral(), children,
                        bestMatchResults, matchBlacklist);
                if (bestMatchResults.isEmpty())
                {
                    mergeChildOriginsNode.setMatchingPattern(null);
                    continue;
                }
                URLPatternBuilder.moveOriginsCorrespondingFullScaleV2(
                        mergeChildOriginsNode,
                        children.get(bestMatchResults.first()),
                        toBeMergedChildPattern);
            }
            // The child is dropped only after all its origins nodes have been handled, since the
            // loop above still reads its originsNodesSet.
            children.remove(toBeMergedChildPattern.patFrags);
            this.countChildrenOrigins -= toBeMergedChildPattern.countOrigins;
        }
    }

    /**
     * Removes children whose count is below 1; when self_only is false it recurses only into the
     * children that survive. Removal is deferred for the same iteration reason as in
     * mergeChildren.
     */
    void cleanEmptyChildren(boolean self_only)
    {
        TreeSet<PatFrags> to_be_removed = new TreeSet<PatFrags>();
        for (Map.Entry<PatFrags, URLPattern> childEntry : children.entrySet())
        {
            if (childEntry.getValue().countOrigins < 1)
            {
                to_be_removed.add(childEntry.getKey());
            } else
            {
                if (!self_only)
                {
                    childEntry.getValue().cleanEmptyChildren(self_only);
                }
            }
        }
        for (PatFrags remove : to_be_removed)
        {
            children.remove(remove);
        }
    }

    /**
     * Significance is relative: this node's cached count is weighed against its parent's by
     * URLPatternBuilder.isSignificant, so the outcome shifts whenever either count changes.
     */
    boolean isSignificant()
    {
        if (parent == null)
        {
            // ROOT, always significant.
            return true;
        }
        int parent_count = parent.getCountOriginsCached();
        int my_count = getCountOriginsCached();
        return URLPatternBuilder.isSignificant(parent_count, my_count);
    }

    /**
     * Same climb as store but drops the host, so the root yields "/" and a child "a" yields "/a".
     */
    String getPathNoHost()
    {
        String result = "";
        Stack<String> path = new Stack<String>();
        URLPattern p2 = this;
        while (p2 != null)
        {
            path.push(p2.patFrags.toString());
            p2 = p2.parent;
        }
        path.pop(); // drop host
        if (!path.empty())
        {
            while (!path.empty())
            {
                result += "/";
                result += path.pop();
            }
        } else
        {
            result += "/";
        }
        return result;
    }

    /**
     * Host, a tab, then the path, matching the host and path columns that write emits.
     */
    String getPath()
    {
        String result = "";
        Stack<String> path = new Stack<String>();
        URLPattern p2 = this;
        while (p2 != null)
        {
            path.push(p2.patFrags.toString());
            p2 = p2.parent;
        }
        result += path.pop() + "\t"; // pop host first
        if (!path.empty())
        {
            while (!path.empty())
            {
                result += "/" + path.pop();
            }
        } else
        {
            result += "/";
        }
        return result;
    }

    @Override
    public String toString()
    {
        return patFrags.toString();
    }

    URLPatternTrait trait = new URLPatternTrait();
    PatFrags patFrags;
    // Pattern组对应的字串集合
    TreeSet<OriginsNode> originsNodesSet = new TreeSet<OriginsNode>(
            new OriginsNode.OriginsNodePathComparator());
    // 子Pattern
    TreeMap<PatFrags, URLPattern> children = new TreeMap<PatFrags, URLPattern>();
    URLPattern parent = null;
    /**
     * Must equal the summed node counts in originsNodesSet, or checkCountOrigins throws.
     */
    int countOrigins = 0;
    int countChildrenOrigins = 0; // direct children only

    Pattern re;
    /**
     * Sums getCount over the set; an empty set gives 0.
     */
    static int countOriginsNodesSet(Set<OriginsNode> originsNodesSet)
    {
        int count = 0;
        for (OriginsNode node : originsNodesSet)
        {
            count += node.getCount();
        }
        return count;
    }

    /**
     * Only inserts the node; countOrigins and the parent's countChildrenOrigins are not touched
     * here, so the caller must update them for checkCountOrigins to pass.
     */
    void addOrigins(OriginsNode originsNode)
    {
        originsNodesSet.add(originsNode);
    }

    /**
     * Orders by fragments alone, so two nodes with the same PatFrags under different parents
     * compare equal.
     */
    @Override
    public int compareTo(URLPattern o)
    {
        return patFrags.compareTo(o.patFrags);
    }

    /**
     * Keeps only lines starting with the build marker, takes the text after "patfrags: " (10
     * characters) minus the last character, splits it on ";" into fragments, refines the whole set
     * and prints each origin with its target.
     */
    static void test() throws IOException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(
                        "/DATA/devuser/workspace/urls.www.youku.com.out")));
        String line = "c;_;[0-9]+;_;a;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;[a-z0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;[0-9]+;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+;_;_;[a-z]+;_;[0-9]+;.;[a-z]+";
        TreeSet<PatFrags> patterns = new TreeSet<PatFrags>();
        while ((line = br.readLine()) != null)
        {
            if (!line.startsWith("<<-RTN of buildCompactPatterns:"))
            {
                continue;
            }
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
                .entrySet())
        {
            System.out.println("Origin: " + refinedEntry.getKey().toString());
            System.out.println("Target: "
                    + refinedEntry.getValue().toString());
        }
    }

    public static void main1(String[] args) throws IOException
    {
        URLPatternBuilder.TestReArrangeChildPatFrags();
    }

    /**
     * Ascending by own origin count, so after sorting the least loaded candidate is first and the
     * most loaded last.
     */
    static class URLPatternOriginsCountAscComparator implements Comparator<URLPattern>
    {
        @Override
        public int compare(URLPattern o1, URLPattern o2){
            return o1.countOrigins - o2.countOrigins;
        }
    }
}
