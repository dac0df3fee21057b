package com.evrovan.web.selector.urlprocessor;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

/**
 * Loads every domain rule of the MapFile (key: a domain or host, value: the action as decimal
 * text) into memory once. A rule covers its domain and every host under it; the rule of the
 * longest matching name wins.
 */
public class FullyBloatedDomainUrlProcessor extends UrlProcessor {
    HashMap<String, Integer> rules = new HashMap<String, Integer>();

    public FullyBloatedDomainUrlProcessor(String location, Configuration conf)
            throws IOException {
        FileSystem fs = FileSystem.get(URI.create(location), conf);
        MapFile.Reader reader = new MapFile.Reader(fs, location, conf);
        try {
            Text key = new Text(), val = new Text();
            while (reader.next(key, val)) {
                // trim lets a value with trailing whitespace parse; a value that is not a number
                // throws and no processor is made.
                rules.put(key.toString(), Integer.parseInt(val.toString().trim()));
            }
        } finally {
            reader.close();
        }
    }

    public int check(String host, String url) {
        String name = host;
        while (true) {
            Integer action = rules.get(name);
            if (action != null)
                return action;
            // For "a.b.example.com" the names tried are itself, "b.example.com", "example.com" and
            // "com", then -1.
            int dot = name.indexOf('.');
            if (dot < 0)
                return -1;
            name = name.substring(dot + 1);
        }
    }
}
