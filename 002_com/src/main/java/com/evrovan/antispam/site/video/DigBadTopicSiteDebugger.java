/*
 * Reads a bad-topic list from args[1] and a healthy-topic list from args[2], one trimmed non-blank
 * name per line, then scans the site records in args[0]. For each domain whose top topics favour a
 * bad topic, it prints the domain to standard error. A record is a tab-separated line holding a
 * domain, two integer counts and then topic fields. For each record the topics are ranked by
 * unique count, and the first three are checked against both sets. The domain is printed with its
 * bad topic and that topic's unique count when the bad topic ranks above every healthy one and the
 * count reaches 10.
 */
package com.evrovan.antispam.site.video;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.hadoop.io.Text;

public class DigBadTopicSiteDebugger{
  public static void main(String args[]) throws IOException {
    HashSet<String> badTopic = new HashSet<String>();
    HashSet<String> healthyTopic = new HashSet<String>();
    System.err.println("Begin Read Bad Topic...");
    InputStreamReader isr = new InputStreamReader(new FileInputStream(args[1]), Charset.forName("utf8"));
    BufferedReader br = new BufferedReader(isr);
    String line = null;
    while((line = br.readLine())!=null){
      if(line.trim().length() > 0){
        String topicName = line.trim();
        badTopic.add(topicName);
      }
    }
    br.close();
    System.err.println("End Read Bad Topic...");
    isr.close();
    
    System.err.println("Begin Read Healthy Topic...");
    isr = new InputStreamReader(new FileInputStream(args[2]), Charset.forName("utf8"));
    br = new BufferedReader(isr);
    line = null;
    while((line = br.readLine())!=null){
      if(line.trim().length() > 0){
        String topicName = line.trim();
        healthyTopic.add(topicName);
      }
    }
    br.close();
    System.err.println("End Read Bad Topic...");
    isr.close();
    
    isr = new InputStreamReader(new FileInputStream(args[0]), Charset.forName("utf8"));
    br = new BufferedReader(isr);
    line = null;
    while((line = br.readLine())!=null){
      if(line.trim().length() > 0){
        String[] lines = line.trim().split("\t");
        
        boolean hitBad = false;
        boolean hitHealthy = false;
        
        // A line with fewer than four tab-separated fields is skipped.
        if(lines.length < 3){
          continue;
        }
        if(lines.length == 3){
          continue;
        }
        
        String domain = lines[0];
        // Fields 1 and 2 must be integers, or a NumberFormatException ends the whole run.
        int anchor_num = Integer.valueOf(lines[1]);
        int doc_num = Integer.valueOf(lines[2]);
        
        HashMap<String, Integer> topicMap = new HashMap<String, Integer>();
        HashMap<String, Integer> topicUniqMap = new HashMap<String, Integer>();
        // Each topic field is split on colons: part 0 is the topic, part 2 a count and part 3 a
        // unique count, so a field with fewer than four parts throws. A topic seen twice in one
        // record has both its counts summed; for example x:p:4:2 and x:q:1:3 give x a count of 5
        // and a unique count of 5.
        for(int i = 3; i < lines.length; i ++){
          String topic = lines[i].split(":")[0];
          int count = Integer.valueOf(lines[i].split(":")[2]);
          int uniqCount = Integer.valueOf(lines[i].split(":")[3]);
          if(topicMap.containsKey(topic)){
            topicMap.put(topic, topicMap.get(topic)+count);
          }else{
            topicMap.put(topic, count);
          }
          if(topicUniqMap.containsKey(topic)){
            topicUniqMap.put(topic, topicUniqMap.get(topic)+uniqCount);
          }else{
            topicUniqMap.put(topic, uniqCount);
          }
        }
        
        int anchor_num_thread = 10;
        int topic_index_thread = 3;
        ArrayList<Map.Entry<String, Integer>> result = new ArrayList<Map.Entry<String, Integer>>(topicUniqMap.entrySet());
        // Sorts by unique count, highest first. The sort is stable, so tied topics keep the
        // HashMap's iteration order, which is unspecified.
        Collections.sort(result, new Comparator<Map.Entry<String, Integer>>(){
          @Override
          public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2){
            return e2.getValue()-e1.getValue();
          }
        });

        int endIndex;
        // This is the index of the last ranked topic checked: the top three, or all of them when
        // there are fewer. With two topics it is 1; with none it is -1, so the loop below does
        // nothing.
        endIndex = topic_index_thread > result.size() ? result.size()-1:topic_index_thread-1;
        
        int hitIndex = -1;
        int hitHealthyIndex = -1; 

        // Only the first match of each kind is kept, so each index records the highest-ranked hit
        // among the checked topics.
        for(int i = 0; i <= endIndex; i ++){
          if (!hitBad && badTopic.contains(result.get(i).getKey())){
            hitBad = true;
            hitIndex = i;
          }
          if(!hitHealthy && healthyTopic.contains(result.get(i).getKey())){
            hitHealthy = true;
            hitHealthyIndex = i;
          }
        }
        
        // A bad topic wins only when no healthy topic is among those checked or when the bad one
        // ranks strictly higher. A topic in both sets hits both at the same index and is not
        // reported. Example: A (bad, 15) and B (healthy, 12) give indexes 0 and 1, and since 15 >=
        // 10 the line "domain, A, 15" is printed.
        if(hitBad && (!hitHealthy || hitIndex < hitHealthyIndex)){
          if(result.get(hitIndex).getValue() >= anchor_num_thread){
            System.err.println(new Text(domain).toString() +
              "\t" + new Text(result.get(hitIndex).getKey() + "\t" + topicUniqMap.get(result.get(hitIndex).getKey())));
          }
        }
      }
    }
    br.close();
    System.err.println("End Read Bad Topic...");
    isr.close();
  }
}
