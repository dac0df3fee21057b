/*
 * Finds the DOM node most likely to hold a page's main text by voting. Every candidate element
 * with more than 20 words adds one vote to each node in its parent-id list, and those nodes are
 * then ranked by vote count. Candidates and the DOM come from a MainBlockHandler, so parsing must
 * already have filled that handler. Results are only printed to standard output; nothing is
 * returned.
 */
package com.evrovan.antispam.mainBlock.util;

import com.evrovan.antispam.mainBlock.bean.Element;
import com.evrovan.antispam.mainBlock.bean.Feature;
import com.evrovan.antispam.mainBlock.bean.MainBlock;
import com.evrovan.antispam.mainBlock.tagsoup.MainBlockHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Util {
    public static void process_tagsoup(MainBlockHandler htmlContentHandler) {
        HashMap<Integer, Element> strs = htmlContentHandler.getCandidates();
        int area = 0;

        Set<Integer> key_set = strs.keySet();
        Iterator<Integer> it = key_set.iterator();

        Integer key = null;
        Element ele = null;
        Feature fea = null;

        HashMap<Integer, MainBlock> entry_hash_map = new HashMap<Integer, MainBlock>();
        MainBlock entry = null;

        int cadi_num = 0;

        while (it.hasNext()) {
            key = it.next();
            ele = strs.get(key);
            fea = ele.getFeature();

            // Only candidates with more than 20 words vote, and cadi_num counts them; that count
            // later sets the cutoff for the ranking.
            if (fea.getWordCount() > 20) {
                cadi_num++;

                ArrayList<Integer> p_list = htmlContentHandler.getDom().getParentIdArr(ele.getIdx());
                // level starts at the list size minus one and drops by one only when a new
                // MainBlock is created. A node already seen keeps the level from its first visit.
                int level = p_list.size() - 1;
                for (Integer integer : p_list) {
                    int e = integer;
                    if (e == 258) {
                        System.out.println();
                    }
                    // A node already in the map gets one more count for each qualifying candidate
                    // whose parent list contains it.
                    if (entry_hash_map.containsKey(e)) {
                        entry = entry_hash_map.get(e);
                        entry.increCount();
                    } else {
                        entry = new MainBlock(e, level--, 1);
                        entry_hash_map.put(e, entry);
                    }
                }

                System.out.println(htmlContentHandler.getDom().getParentIdStr(ele.getIdx())
                        + "\t" + fea.getWordCount()
                        + "\t" + fea.getContent().toString()
                        + "\t" + ele.getIdx() + "\t" + fea.getXpath());
            }
        }

        // Sorts by count descending, then level ascending, then element id ascending. Element ids
        // are unique map keys, so no two entries compare equal and the set drops none of them.
        TreeSet<MainBlock> entry_treeset = new TreeSet<MainBlock>(new Comparator<MainBlock>() {
            @Override
            public int compare(MainBlock o1, MainBlock o2) {
                if (o1.getCount() == o2.getCount()) {
                    if (o2.getLevel() == o1.getLevel()) {
                        return o1.getElement() - o2.getElement();
                    } else {
                        return o1.getLevel() - o2.getLevel();
                    }
                } else {
                    return o2.getCount() - o1.getCount();
                }
            }
        });

        Set<Integer> entry_keyset = entry_hash_map.keySet();
        Iterator<Integer> entry_it = entry_keyset.iterator();

        System.out.println("entry_hash_map.size = " + entry_hash_map.size());
        while (entry_it.hasNext()) {
            entry = entry_hash_map.get(entry_it.next());
            System.out.println(entry.getElement() + " " + entry.getLevel() + " " + entry.getCount());
            entry_treeset.add(entry);
        }

        System.out.println("entry_treeset.size = " + entry_treeset.size());

        MainBlock last = null;
        boolean is_find = false;
        for (MainBlock e : entry_treeset) {

            // The cutoff is half the candidate count using integer division; for example, 5
            // candidates give 2. The entry just before the first one below the cutoff is reported
            // as last, and this happens only once.
            if (!is_find && last != null && e.getCount() < (cadi_num / 2)) {
                System.out.println("last:" + last.getElement() + " " + last.getLevel() + " " + last.getCount());
                is_find = true;
            }
            last = e;
            System.out.println(e.getElement() + " " + e.getLevel() + " " + e.getCount());
        }

        System.out.println();

        System.out.println("area ratio: " + (double) area / (1920 * 675));
    }
}
