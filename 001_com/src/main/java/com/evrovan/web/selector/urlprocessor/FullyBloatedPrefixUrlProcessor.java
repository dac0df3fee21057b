/*
 * Loads every host's prefix rules from a Hadoop MapFile into memory during construction, then
 * answers longest-prefix lookups for a host and URL. The constructor walks the whole file once. It
 * turns each value into a table keyed first by prefix length, then by prefix text, mapping to an
 * integer action, and stores that table in rules under the host key. check picks a host's table
 * into curPrefixMap and tries prefix lengths from the longest one that fits the URL down to the
 * shortest.
 */
package com.evrovan.web.selector.urlprocessor;

import java.io.IOException;
import java.net.URI;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

public class FullyBloatedPrefixUrlProcessor extends UrlProcessor {
    MapFile.Reader reader = null;
    String prefix_mapfile_location = null;
    Configuration conf = null;
    String curHost = "";
    /**
     * Host table used by check; null means the host has no rules, and check then returns -1.
     */
    TreeMap<Integer, TreeMap<String, Integer>> curPrefixMap = null;

    /**
     * Host key to its length-bucketed prefix table; a repeated host key replaces the earlier
     * table.
     */
    TreeMap<String, TreeMap<Integer, TreeMap<String, Integer>>> rules =
            new TreeMap<String, TreeMap<Integer, TreeMap<String, Integer>>>();

    public FullyBloatedPrefixUrlProcessor(String location, Configuration conf)
            throws IOException {
        prefix_mapfile_location = location;
        this.conf = conf;

        FileSystem fs = FileSystem.get(URI.create(prefix_mapfile_location),
                conf);
        reader = new MapFile.Reader(fs, prefix_mapfile_location, conf);

        // Positions the reader before the first entry so the following loop walks every entry from
        // the start (seek would read the first entry itself, and the loop would skip it).
        reader.reset();

        Text key = new Text(), val = new Text();
        while (reader.next(key, val)) {
            TreeMap<Integer, TreeMap<String, Integer>> prefix_map =
                    new TreeMap<Integer, TreeMap<String, Integer>>();

            // entries are separated by "|^||^|", each one is prefix<TAB>action
            for (String s : val.toString().split("\\|\\^\\|\\|\\^\\|")) {
                if (s.length() < 1)
                    continue;
                int tab_pos = s.indexOf('\t');

                // Requires a non-empty prefix, so pieces with no tab or a leading tab are dropped;
                // everything after the first tab must parse as an int or parseInt throws and
                // construction fails.
                if (tab_pos > 0) {
                    String prefix = s.substring(0, tab_pos);
                    String action = s.substring(tab_pos + 1);

                    TreeMap<String, Integer> map = prefix_map.get(prefix
                            .length());
                    if (map == null) {
                        map = new TreeMap<String, Integer>();
                        prefix_map.put(prefix.length(), map);
                    }
                    // A prefix repeated within one host keeps the last action read.
                    map.put(prefix, Integer.parseInt(action));
                }
            }

            rules.put(key.toString(), prefix_map);
        }
    }

    public int check(String host, String url) {
        if (curHost.compareTo(host) != 0) {
            curPrefixMap = rules.get(host);
        }

        if (curPrefixMap == null)
            return -1;

        // try the longest matching prefix first
        int url_length = url.length();
        // Example: stored lengths {5, 12, 30} and a 20-character URL give 12 first, then
        // floorKey(11) gives 5, then floorKey(4) gives null and the result is -1 if neither prefix
        // matched.
        Integer key_len = curPrefixMap.floorKey(url_length);

        while (key_len != null) {
            TreeMap<String, Integer> entry_map = curPrefixMap.get(key_len);
            String prefix = url.substring(0, key_len);
            Integer val = entry_map.get(prefix);
            if (val != null)
                return val;
            key_len = curPrefixMap.floorKey(key_len - 1);
        }
        return -1;
    }
}
