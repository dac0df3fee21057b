/*
 * Reorders recommendation candidates for a query URL. Each candidate is wrapped in a RerankItem,
 * which carries its digit-free URL path, a path similarity to the query URL and the parts of its
 * weight. Rerank sorts one list in place. RerankFinal merges lists keyed by ExhaustResult and
 * weights each candidate from its uv, the pattern similarity and, optionally, co-occurrence; it
 * keeps the best 100 in a min-heap ordered by the comparator. Both methods print their ranked rows
 * to standard output.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.infolib.InfoLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class Reranker {
    /**
     * Orders items by ascending weight, so a PriorityQueue built with it keeps the lowest-weight
     * item at its head.
     */
    static class RerankItemWeightComparator implements Comparator<RerankItem> {
        public int compare(RerankItem o1, RerankItem o2) {
            double dif = o1.weight - o2.weight;

            if (dif < 0)
                return -1;
            else if (dif > 0)
                return 1;
            else
                return 0;
        }
    }

    static class RerankItem {
        RecommendItem recItem = null;
        double urlDistance = 0;
        double titleDistance = 0;
        double siteTitleDistance = 0;
        private String trimPath = null;
        InfoLibrary.ExhaustResult eResult = null;
        double weight = 0.0;
        double weight_pattern = 0.0;
        double weight_coocc = 0.0;
        int coocc = 0;

        public RerankItem(RecommendItem recItem) {
            this.recItem = recItem;
            StringBuilder sb = new StringBuilder();
            // FIXME: consider https
            int idx_path_begin = recItem.url.indexOf('/', 10);
            if (idx_path_begin >= 0) { 
                for (int i = idx_path_begin; i < recItem.url.length(); ++i) {
                    char c = recItem.url.charAt(i);
                    if (c == '?')
                        break;
                    if (c>= '0' && c<='9')
                        continue;
                    sb.append(c);
                }
            } else {
                sb.append('/');
            }
            setTrimPath(sb.toString());
        }
        
        public String toString() {
            // Columns in order: pv, uv, weight, weight_pattern, weight_coocc, eResult,
            // urlDistance, coocc, title, url.
            StringBuilder sb = new StringBuilder();
            // default: tab-seprated
            sb.append(recItem.pv);
            sb.append('\t');
            
            sb.append(recItem.uv);
            sb.append('\t');
            
            sb.append(weight);
            sb.append('\t');

            sb.append(weight_pattern);
            sb.append('\t');

            sb.append(weight_coocc);
            sb.append('\t');

            sb.append(eResult);
            sb.append('\t');

            sb.append(urlDistance);
            sb.append('\t');

            sb.append(coocc);
            sb.append('\t');

            sb.append(recItem.title);
            sb.append('\t');
            
            sb.append(recItem.url);
            return sb.toString();
        }

        public String getTrimPath() {
            return trimPath;
        }

        public void setTrimPath(String trimPath) {
            this.trimPath = trimPath;
        }

        public void computeDistanceTo(RerankItem otherItem) {
            int distance = Levenshtein.LD(otherItem.trimPath, trimPath);
            // urlDistance is 1 minus the Levenshtein.LD value divided by the longer trimPath
            // length. A value of 1 between two 4-character paths gives 0.75, and 0 gives 1;
            // because trimPath is never empty, the divisor is at least 1.
            urlDistance = 1-(double)distance/Math.max(trimPath.length(), otherItem.trimPath.length());
        }
    }

    /**
     * Wraps each item and scores its path against the query URL, then sorts by ascending weight.
     * It then replaces the contents of recommendList in that order, so the caller's list must
     * support clear and add.
     */
    public static void Rerank(String url, List<RecommendItem> recommendList) {
        ArrayList<RerankItem> rerankList = new ArrayList<RerankItem>(recommendList.size());
        RecommendItem baseRecItem = new RecommendItem();
        baseRecItem.url = url;
        RerankItem baseRerItem = new RerankItem(baseRecItem);
        for (RecommendItem recItem: recommendList) {
            RerankItem rerItem = new RerankItem(recItem);
            rerItem.computeDistanceTo(baseRerItem);
            rerankList.add(rerItem);
        }
        Collections.sort(rerankList, new RerankItemWeightComparator());
        // Clear recommendList and add
        recommendList.clear();
        for (RerankItem rerItem: rerankList) {
            recommendList.add(rerItem.recItem);
            System.out.println(rerItem.toString());
        }
    }

    /**
     * Scores every candidate in recExhaustMap against the query pattern eResult and returns at
     * most LIMIT_FINAL items, heaviest first. A URL met under several patterns keeps only its
     * highest weight. withCoOcc multiplies weights by the co-occurrence rate, and coOccOnly drops
     * URLs absent from urlCoOcc.
     */
    public static List<RecommendItem> RerankFinal(String url, InfoLibrary.ExhaustResult eResult,
            List<RecommendItem> recommendList,
            Map<InfoLibrary.ExhaustResult, List<RecommendItem>> recExhaustMap,
            Map<String, Integer> urlCoOcc, boolean withCoOcc, boolean coOccOnly) {
        final int LIMIT_FINAL = 100;
        RerankItemWeightComparator comparator = new RerankItemWeightComparator();
        PriorityQueue<RerankItem> finalItems = new PriorityQueue<RerankItem>(LIMIT_FINAL, comparator);
        // Copied from above
        RecommendItem baseRecItem = new RecommendItem();
        baseRecItem.url = url;
        RerankItem baseRerItem = new RerankItem(baseRecItem);
        // Holds the URLs currently in finalItems and is updated on every add and eviction. A URL
        // met again under another pattern is therefore rescored instead of being queued twice.
        Set<String> urlsInQueue = new HashSet<String>();
        // Copied ends here
        for (Map.Entry<InfoLibrary.ExhaustResult, List<RecommendItem>> entry : recExhaustMap.entrySet()) {
            InfoLibrary.ExhaustResult eResultTarget = entry.getKey();
            double simPat = eResultTarget.getSimilarity(eResult);
            System.out.println(new StringBuilder("SIM: ").append(simPat).append("\t").append(eResultTarget.toString()).append("\t").append(eResult.toString()).toString());
            List<RecommendItem> recList = entry.getValue();
            for (RecommendItem recItem : recList) {
                // skip itself
                if (url.equals(recItem.url)) {
                    continue;
                }
                // The base weight is the square root of uv, so uv 400 gives 20. A candidate from
                // the same pattern (compareTo 0) keeps it, and any other is scaled by simPat, so
                // simPat 0.5 gives 10.
                double weight = Math.sqrt(recItem.uv);
                if (eResultTarget.compareTo(eResult) == 0)
                    weight *= 1.0;
                else
                    weight *= simPat;
                Integer coocc = urlCoOcc.get(recItem.url);
                // A URL with no co-occurrence count is treated as 0, or skipped entirely when
                // coOccOnly is set.
                if (coocc == null) {
                    coocc = 0;
                    
                    if (coOccOnly) {
                        continue;
                    }
                }

                // Cap co-occurrence at a third of the UV
                if (coocc > recItem.uv/3) {
                    // The cap uses integer division: uv 10 caps coocc at 3, and any uv below 3
                    // caps it at 0.
                    coocc = (int)(recItem.uv/3);
                }

                if (coocc > 0) {
                    System.out.println(coocc + "\t" + recItem.uv + "\t" + recItem.title + "\t" + recItem.url);
                }
                
                // The square is computed in int before the double division. For example, coocc 3
                // and uv 1000 give 16 / 1000^0.3, which is about 16 / 7.94 = 2.01.
                double cooccRate = (coocc+1)*(coocc+1)/(Math.pow(recItem.uv, 0.3));

                if (withCoOcc) {
                    weight *= cooccRate;
                }

                // Changing the weight of an element already in the PriorityQueue does not reorder
                // it, so after a raise the queue is rebuilt from its elements to restore heap
                // order. A lower or equal new weight leaves the stored entry unchanged, and the
                // candidate is never added a second time.
                if (urlsInQueue.contains(recItem.url)) {
                    // Rescore the weight
                    RerankItem rerItem = null;
                    // FIXME: linear search
                    boolean resort = false;
                    for (RerankItem rerItemFound : finalItems) {
                        rerItem = rerItemFound;
                        if (!rerItem.recItem.url.equals(recItem.url))
                            continue;
                        // Find result
                        if (rerItem.weight < weight) {
                            rerItem.weight = weight;
                            rerItem.weight_pattern = simPat;
                            rerItem.weight_coocc = cooccRate;
                            rerItem.coocc = coocc;
                            rerItem.eResult = eResultTarget;
                            resort = true;
                        }
                        break;
                    }
                    if (resort) {
                        PriorityQueue<RerankItem> oldQueue = finalItems;
                        finalItems = new PriorityQueue<RerankItem>(LIMIT_FINAL, comparator);
                        for (RerankItem rerItemOld : oldQueue) {
                            finalItems.add(rerItemOld);
                        }
                    }
                    continue;
                }
                
                RerankItem rerItem = new RerankItem(recItem);
                rerItem.weight = weight;
                rerItem.eResult = eResultTarget;
                rerItem.weight_pattern = simPat;
                rerItem.weight_coocc = cooccRate;
                rerItem.coocc = coocc-1;
                rerItem.computeDistanceTo(baseRerItem);
                // When the queue is full, the candidate replaces the current lowest item only if
                // it is strictly heavier; on a tie the item already held stays.
                if (finalItems.size() >= LIMIT_FINAL) {
                    RerankItem oriRerItem = finalItems.peek();
                    if (comparator.compare(oriRerItem, rerItem) < 0) {
                        finalItems.poll();
                        finalItems.add(rerItem);
                        urlsInQueue.remove(oriRerItem.recItem.url);
                        urlsInQueue.add(rerItem.recItem.url);
                    }
                } else {
                    finalItems.add(rerItem);
                    urlsInQueue.add(rerItem.recItem.url);
                }
            }
        }
        List<RecommendItem> finalRecItems = new LinkedList<RecommendItem>();
        List<RerankItem> finalRerItems = new LinkedList<RerankItem>();
        // Polling the min-heap yields ascending weight; inserting each item at index 0 leaves both
        // lists ordered heaviest first.
        for (int limit=LIMIT_FINAL; limit>0 && !finalItems.isEmpty(); --limit) {
            RerankItem rerItem = finalItems.poll();
            finalRecItems.add(0, rerItem.recItem);
            finalRerItems.add(0, rerItem);
        }
        System.out.println(new StringBuilder("FINAL: ").append(eResult.toString()).toString());
        for (RerankItem rerItem: finalRerItems) {
            System.out.println(rerItem.toString());
        }
        return finalRecItems;
    }
}
