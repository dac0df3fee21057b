/*
 * Prints the domains that have at least a given page count, at most a given depth, and one of a
 * listed set of topics among their leading topic fields. The topic set is loaded first, one
 * trimmed name per line. Then each tab-separated data line is checked against the two numeric
 * thresholds from the command line.
 */
package com.evrovan.antispam.site.video;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;

public class FilterKnockOffSite {
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("PredictKnockOffSite.jar <topic> <test> ");
            System.exit(-1);
        }

        String topicPath = args[0];
        String dataSetPath = args[1];
        // args[2] is the minimum page count and args[3] the maximum depth, and both bounds are
        // inclusive.
        float count_threshold = Float.parseFloat(args[2]);
        float depth_threahold = Float.parseFloat(args[3]);

        HashSet<String> topics = new HashSet<String>();

        System.err.println("read topic........");
        InputStreamReader isr = new InputStreamReader(new FileInputStream(topicPath),
                Charset.forName("utf8"));
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        while ((line = br.readLine()) != null) {
            topics.add(line.trim());
        }
        br.close();
        isr.close();

        System.err.println("read data........");
        isr = new InputStreamReader(new FileInputStream(dataSetPath),
                Charset.forName("utf8"));
        br = new BufferedReader(isr);
        line = null;
        while ((line = br.readLine()) != null) {
            String[] lines = line.split("\t");
            if(lines.length < 4) continue;
            String domain = lines[0];
            float page_count = Float.parseFloat(lines[1]);
            float depth = Float.parseFloat(lines[2]);
            
            if(page_count >= count_threshold && depth <= depth_threahold){
                // Only fields 3 to 9 are checked, and the domain is printed once per matching
                // topic, so it can appear several times.
                for(int i=3; i<10 && i<lines.length;i++){
                    String topic = lines[i].split(":")[0];
                    if(topics.contains(topic))
                        System.out.println(domain);
                }
            }
        }
    }
}
