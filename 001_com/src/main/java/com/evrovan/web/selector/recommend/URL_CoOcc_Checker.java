/*
 * Declares a Hadoop Tool with four nested types, but the class constructor, every nested
 * constructor and every method body throw java.lang.Error as soon as they run. No instance of the
 * tool or its nested types can be created, and run, main, fromMemcached and parsr_coocc_info end
 * with that Error instead of returning. The only state shared between calls is the two static
 * fields, which have no initializer.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.infolib.InfoLibrary;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;

/**
 * Extends Configured so a Configuration can be attached through setConf, and implements Tool so
 * ToolRunner can call run; construction throws before either can happen.
 */
public class URL_CoOcc_Checker extends Configured implements Tool{
  
  public URL_CoOcc_Checker() {
    throw new Error("Unresolved compilation problems: \n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tMemcachedClient cannot be resolved to a type\n\tMemcachedClient cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n");
  }
  
  /**
   * Holds two strings, four int counters, a double weight and a list of InfoLibrary.ExhaustResult
   * as package-private fields with no accessors.
   */
  static class CoOccEntry {
    String url;
    String title;
    int coocc_count_7d;
    int coocc_count_7d_reweight;
    int url_uv_count_7d;
    int url_uv_count_1d;
    double weight;
    List<InfoLibrary.ExhaustResult> eResultList;
    
    CoOccEntry() {
      throw new Error("Unresolved compilation problems: \n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tMemcachedClient cannot be resolved to a type\n\tMemcachedClient cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n");
    }
    
    /**
     * Takes another CoOccEntry as its argument but throws an Error on every call, so no weight is
     * produced through it.
     */
    public void computeWeight (CoOccEntry target) {
      throw new Error("Unresolved compilation problem: \n");
    }

  }
  
  /**
   * Pairs an int counter with a PriorityQueue of CoOccEntry; its constructor and toString both
   * throw Error.
   */
  static class CoOccInfo {
    int cur_uv;
    PriorityQueue<CoOccEntry> entryQueue;
    
    CoOccInfo() {
      throw new Error("Unresolved compilation problems: \n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tMemcachedClient cannot be resolved to a type\n\tMemcachedClient cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n");
    }
        
    @Override
    public String toString() {
      throw new Error("Unresolved compilation problem: \n");
    }
    
  }
  
  /**
   * Comparator over CoOccEntry whose compare throws on every call, so a PriorityQueue or sort
   * using it fails at its first comparison of two elements.
   */
  static class CoOccEntryWeightDescComparator implements Comparator<CoOccEntry> {
    CoOccEntryWeightDescComparator() {
      throw new Error("Unresolved compilation problems: \n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tMemcachedClient cannot be resolved to a type\n\tMemcachedClient cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n");
    }
    
    public int compare (CoOccEntry left, CoOccEntry right) {
      throw new Error("Unresolved compilation problem: \n");
    }
  }
  
  /**
   * Same shape as the descending comparator, with the same throwing compare.
   */
  static class CoOccEntryWeightAscComparator implements Comparator<CoOccEntry> {
    CoOccEntryWeightAscComparator() {
      throw new Error("Unresolved compilation problems: \n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tThe import net.spy cannot be resolved\n\tMemcachedClient cannot be resolved to a type\n\tMemcachedClient cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n");
    }

    public int compare(CoOccEntry left, CoOccEntry right) {
      throw new Error("Unresolved compilation problem: \n");
    }
    
  }
  
  /**
   * Static int with no initializer, so it holds 0 until assigned.
   */
  static int QUEUE_LIMIT;
  
  /**
   * Takes a JSON string and a target CoOccEntry and is declared to return CoOccInfo, but it throws
   * before reading either argument.
   */
  static CoOccInfo parsr_coocc_info (String coocc_info_json, CoOccEntry target) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  /**
   * Static comparator field with no initializer, so it stays null until assigned.
   */
  static InfoLibrary.ExhaustResultQualityComparator eResultQualityComparator;
  
  public int run(String[] args) throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  /**
   * Declares IOException but throws Error instead, and a caller that catches only IOException will
   * not intercept it.
   */
  public static void fromMemcached () throws IOException {
    throw new Error("Unresolved compilation problems: \n\tMemcachedClient cannot be resolved to a type\n\tMemcachedClient cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n\tSerializingTranscoder cannot be resolved to a type\n");
  }
  
  
  /**
   * Throws at once, so launching the class ends in an uncaught Error.
   */
  public static void main(String [] args) throws Exception{
    throw new Error("Unresolved compilation problem: \n");
  }

}
