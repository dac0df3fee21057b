/*
 * Answers the same host-and-URL prefix lookups over a MapFile-backed rule set, but reads only the
 * requested host's entry from the open reader at call time rather than loading the file up front.
 * check fetches the host's value with reader.get, parses it into prefix_map, and then searches URL
 * prefixes from the longest stored length that fits down to the shortest.
 */
package com.evrovan.web.selector.urlprocessor;

import java.io.IOException;
import java.net.URI;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class NaivePrefixUrlProcessor extends UrlProcessor {

    MapFile.Reader reader = null;
    String prefix_mapfile_location = null;
    Configuration conf = null;
    String curHost = "";
    /**
     * Parsed table for the host of the latest lookup, keyed by prefix length and then prefix text;
     * it is shared between calls.
     */
    TreeMap<Integer, TreeMap<String, Integer>> prefix_map = null;

    public NaivePrefixUrlProcessor(String location, Configuration conf) throws IOException {
        prefix_mapfile_location = location;
        this.conf = conf;
        FileSystem fs = FileSystem.get(URI.create(prefix_mapfile_location), conf);
        reader = new MapFile.Reader(fs, prefix_mapfile_location, conf);
    }

   public int check(String host, String url) {
        if (curHost.compareTo(host) != 0) {
            // Cleared first, so a host with no entry or a failed read leaves null and check
            // returns -1 instead of using the previous host's rules.
            prefix_map = null;
            Text value = new Text();
            try {
                Writable v = reader.get(new Text(host), value);
                if (v != null) {
                    if (prefix_map == null)
                        prefix_map = new TreeMap<Integer, TreeMap<String, Integer>>();
                    // entries are separated by "|^||^|", each one is prefix<TAB>action
                    for (String s : value.toString().split("\\|\\^\\|\\|\\^\\|")) {
                        if (s.length() < 1)
                            continue;
                        int tab_pos = s.indexOf('\t');

                        // Pieces without a tab or with an empty prefix are skipped; a non-numeric
                        // action makes parseInt throw, and the IOException handler below does not
                        // catch that.
                        if (tab_pos > 0) {
                            String prefix = s.substring(0, tab_pos);
                            String action = s.substring(tab_pos + 1);

                            TreeMap<String, Integer> map = prefix_map.get(prefix.length());
                            if (map == null) {
                                map = new TreeMap<String, Integer>();
                                prefix_map.put(prefix.length(), map);
                            }
                            map.put(prefix, Integer.parseInt(action));
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure is only printed, and the call then reports -1.
                e.printStackTrace();
            }
        }

        if (prefix_map == null)
            return -1;
        // try the longest matching prefix first
        int url_length = url.length();
        Integer key_len = prefix_map.floorKey(url_length);

        while (key_len != null) {
            TreeMap<String, Integer> entry_map = prefix_map.get(key_len);
            String prefix = url.substring(0, key_len);
            Integer val = entry_map.get(prefix);
            if (val != null)
                return val;
            key_len = prefix_map.floorKey(key_len - 1);
        }
        return -1;
    }
}
