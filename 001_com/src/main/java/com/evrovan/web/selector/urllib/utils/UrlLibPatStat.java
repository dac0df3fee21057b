/*
 * Measures, for the URLs in one row-key range of an HBase table snapshot, how many whole days lie
 * between a fixed base time and each URL's last fetch, and how many URLs carry a query string, per
 * domain and per path-pattern index. The mapper reads rows in key order and keeps the current
 * domain's tallies in memory. It finds each URL's pattern index with an InfoLibrary built from a
 * MapFile lookup on that domain. It writes the tallies under keys "<index>-<domain>", and the
 * combiner and reducer add up values that share a key. The reducer writes one text line per key.
 * The job is built from a static Configuration that setConf replaces and run reads.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.VIntWritable;
import org.apache.hadoop.io.VLongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 统计UrlLib中不同path pattern下面url的抓取时间间隔分布以及动态url数量
 */
@Deprecated
public class UrlLibPatStat implements Tool {
  
  
  /**
   * Map-side partial sum: it keeps the key and value types unchanged, because its output goes on
   * to the reducer as if it came from the mapper.
   */
  static class UrlLibScanCombiner extends
  Reducer<ImmutableBytesWritable, PatStatWritable, ImmutableBytesWritable, PatStatWritable> {
    
    
    
    @Override
    protected void reduce(ImmutableBytesWritable key,
        Iterable<PatStatWritable> values, Context context) throws IOException,
        InterruptedException {
      
      // Sums go into a fresh object rather than into one of the inputs, since Hadoop may reuse a
      // single value instance across the iteration.
      PatStatWritable pat_stat = new PatStatWritable();
      
      for(PatStatWritable input : values) {        
        // Counts for the same day value are added; e.g. inputs {3:2} and {3:5, 7:1} give {3:7,
        // 7:1}.
        for(Map.Entry<Integer, Integer> entry : input.intervals.entrySet()) {          
          Integer interval = entry.getKey();
          Integer old_count = pat_stat.intervals.get(interval);
          if(old_count == null) {
            pat_stat.intervals.put(interval, entry.getValue());
          } else {
            pat_stat.intervals.put(interval, old_count + entry.getValue());
          }          
        }
        // Dynamic counts add; e.g. 4 and 6 give 10.
        pat_stat.dynamic_count += input.dynamic_count;
      }
      
      context.write(key, pat_stat);
    }
    
  }
  
  
  
  
  /**
   * map输出PatStat
   *
   */
  static class UrlLibScanMapper extends
      TableMapper<ImmutableBytesWritable, PatStatWritable> {
    
    /**
     * Set on the first exception so only that stack trace is printed; later failures only raise
     * the badline counter.
     */
    private boolean hasError = false;
    /**
     * Reused for every row; map sets only its urlProperty.
     */
    private UrlRecord record = new UrlRecord();
    MapFile.Reader infolibReader = null;
    
    
    /**
     * Stats for the current domain are kept in memory and written when the domain changes, when
     * more than 1024 records have accumulated, and at the end of the split (cleanup).
     */
    String curHost = "";
    /**
     * Keyed by pattern index for the current domain; cleared after each write so buffered counts
     * are not emitted twice.
     */
    Map<Integer, PatStatWritable> curPatStats = new TreeMap<Integer, PatStatWritable>();
    /**
     * Rows tallied since the last write; reset to 0 whenever the buffer is written.
     */
    long progress = 0;
    /**
     * Null when the domain has no usable info entries or building failed; every URL of that domain
     * then counts under index 0.
     */
    InfoLibrary curInfoLib = null;
    
    /**
     * The info library MapFile is opened once per mapper instance in setup, using the job conf.
     */
    public UrlLibScanMapper() throws IOException {

    }

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      // The info library location comes from this config key, with a fixed HDFS path as fallback.
      Configuration conf = context.getConfiguration();
      //get infolibReader
      String uri = conf.get("com.evrovan.web.selector.urllib.utils.UrlLibPatStat.infolib",
          "hdfs://urllib-namenode.example:6230/user/urllib/infolib/infolib_mapfile");
      FileSystem fs = FileSystem.get(URI.create(uri), conf);
      // Stays open for the mapper's lifetime and is queried once per new domain.
      infolibReader = new MapFile.Reader(fs, uri, conf);      

    }
    
    @Override
    public void map(ImmutableBytesWritable row, Result values,
        Context context) throws IOException {
      
      try {
        
        // Rows without a url or info cell are skipped under their own counters before any domain
        // switch happens.
        byte[] urlByteArray = values.getValue(MetaConst.CF_V, MetaConst.QF_URL);        
        if(urlByteArray == null) {
          context.getCounter(NAME, "non-url").increment(1);
          return;
        }
        
        
        byte[] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
        if(info == null) { 
          context.getCounter(NAME, "non-info").increment(1);
          return;
        } 
        
        String url = null;
        try {
          url = new String(urlByteArray, charset);
        } catch (Exception e) {
          context.getCounter(NAME, "malform-url").increment(1);
          return;
        }
        
        //get domain
        String mainDomain = URLUtils.getDomainWithoutPort(url);
        // A URL with no parsable domain is skipped and counted.
        if(mainDomain == null) {
          context.getCounter(NAME, "malform-domain").increment(1);
          return;
        }

        /*
         * 更换domain的流程
         */
        if(curHost.compareTo(mainDomain) != 0) {
          //输出当前domain
          if(curHost.length() > 0) {
            // On a domain change the previous domain's buffer is written first; the length check
            // skips this on the first row, when curHost is still empty. E.g. index 3 and domain
            // "a.example" give key "3-a.example".
            for(Map.Entry<Integer, PatStatWritable> entry : curPatStats.entrySet()) {
              String key_text = entry.getKey() + "-" + curHost;
              context.write(new ImmutableBytesWritable(Bytes.toBytes(key_text)), entry.getValue()); 
            }

            curPatStats.clear();            
            progress = 0;            
          }
          
          //切换到新的domain
          curHost = mainDomain;
          // Reset before the lookup so a domain with no entry never reuses the previous domain's
          // library.
          curInfoLib = null;          
          Text infolibValue = new Text();
          // If the domain is absent the Text stays empty, its length is 0 and no library is built.
          infolibReader.get(new Text(mainDomain), infolibValue);          
          String value = infolibValue.toString();
          if(value.length() >= 10) {
            // Entries are joined by the literal sequence "|^||^|"; pieces shorter than 10 chars
            // are dropped, as is a whole value under 10 chars.
            String [] splits = value.split("\\|\\^\\|\\|\\^\\|");
            ArrayList<InfoEntry> info_entries = new ArrayList<InfoEntry>();

            for(String s : splits) {
              if(s.length() >= 10) {
                InfoEntry info_entry = new InfoEntry(s);
                info_entries.add(info_entry);
              }
            }
            
            curInfoLib = new InfoLibrary();
            // A RuntimeException while building is printed with the domain and raw value, and the
            // domain falls back to index 0.
            try {
              curInfoLib.buildFromEntries(info_entries);                
            } catch (RuntimeException e) {
              e.printStackTrace();
              System.err.println(mainDomain + "\t" + value);
              curInfoLib = null;          
            }        
          }          
        } else if (progress > 1024 && curHost.length() > 0) {
          //输出当前domain
          for(Map.Entry<Integer, PatStatWritable> entry : curPatStats.entrySet()) {
            // Same domain but more than 1024 rows since the last write: the buffer is written and
            // restarted, so one key can be emitted several times per split and is summed later.
            String key_text = entry.getKey() + "-" + curHost;
            context.write(new ImmutableBytesWritable(Bytes.toBytes(key_text)), entry.getValue());
          }
          curPatStats.clear();
          progress = 0;
        }

        
        //build urlrecord
        record.urlProperty = UrlProperty.getFromBytes(info);
        
        //ignore error URL
        UrlPropertyV0 upv0 = (UrlPropertyV0)record.urlProperty;
        // Decoded info must be a UrlPropertyV0, or the cast throws and the row becomes a badline;
        // error rows are skipped after the domain switch and do not count toward progress.
        if(upv0.error) {
          return;
        }

        //days between base_time and last fetch
        int lastFetchTime = upv0.last_fetch_time;
        // Whole days from last fetch to base_time, with integer division truncating toward zero;
        // e.g. a difference of 200000 gives 2 and one of -100000 gives -1.
        int interval = (base_time - lastFetchTime) / 86400;
        
        int infoindex = 0;
        if(curInfoLib != null) {
          int pos = url.indexOf('/', 8);
          infoindex = curInfoLib.getInfoidxForPath(url.substring(pos+1), new MutableLong(0));
        }         
        
        // Stats for an index are created on its first URL in the current buffer.
        PatStatWritable pat_stat = curPatStats.get(infoindex);
        if(pat_stat == null) {
          pat_stat = new PatStatWritable();
          curPatStats.put(infoindex, pat_stat);
        }
        
        //统计时间间隔
        Integer old_val = pat_stat.intervals.get(interval);
        if(old_val == null) {
          pat_stat.intervals.put(interval, 1);
        } else {
          pat_stat.intervals.put(interval, old_val + 1);
        }
        
        //判断是不是dynamic
        if(url.indexOf('?') > 0) {
          // A '?' anywhere after the first character marks the URL as dynamic.
          pat_stat.dynamic_count += 1;
        }
        
        // Only rows that reach this point count toward the 1024-row write threshold.
        progress ++;
      } catch(Exception e) {
        if(!hasError) {
          hasError = true;
          e.printStackTrace();
        }
        // Any failure in the row, whether decode, cast, lookup or write, skips the row and is
        // counted as badline.
        context.getCounter(NAME, "badline").increment(1);
      }
      
    }

    /**
     * Writes the stats still held for the last domain of the split.
     */
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      // Without this, tallies since the last write for the split's final domain would be lost; an
      // empty buffer writes nothing.
      for(Map.Entry<Integer, PatStatWritable> entry : curPatStats.entrySet()) {
        String key_text = entry.getKey() + "-" + curHost;
        context.write(new ImmutableBytesWritable(Bytes.toBytes(key_text)), entry.getValue());
      }
      curPatStats.clear();
    }
  }
  
  /**
   * 使用PatStat
   *
   */
  static class UrlLibScanReducer extends
            Reducer<ImmutableBytesWritable, PatStatWritable, Text, Text> {
    
    private boolean hasError = false;    
    
    @Override
    protected void reduce(ImmutableBytesWritable key,
        Iterable<PatStatWritable> values, Context context) throws IOException,
        InterruptedException {
      
      try {
        //合并patstat
        PatStatWritable pat_stat = new PatStatWritable();
        
        // Merges the same way as the combiner, so partial sums from the combiner or from repeated
        // mapper writes add up.
        for(PatStatWritable v : values) {
          for(Map.Entry<Integer, Integer> entry: v.intervals.entrySet()) {
            Integer old_count = pat_stat.intervals.get(entry.getKey());
            if(old_count == null) {
              pat_stat.intervals.put(entry.getKey(), entry.getValue());
            } else {
              pat_stat.intervals.put(entry.getKey(), old_count + entry.getValue());
            }           
          }
          pat_stat.dynamic_count += v.dynamic_count;
        }
        
        //output result
        StringBuilder sb = new StringBuilder();
        
        // Line value: dynamic count, then "interval:count" pairs in ascending interval order, each
        // followed by a tab; e.g. "10\t0:4\t3:7\t".
        sb.append(pat_stat.dynamic_count + "\t");
        
        for(Map.Entry<Integer, Integer> entry: pat_stat.intervals.entrySet()) {
          sb.append(entry.getKey() + ":" + entry.getValue() + "\t");
        }
        
        // copyBytes keeps only the key's valid range, not the whole backing buffer.
        String keyStr = Bytes.toString(key.copyBytes());
        String valStr = sb.toString();
        
        context.write(new Text(keyStr), new Text(valStr));
        
      } catch(Exception e) {
        if(!hasError) {
          hasError = true;
          e.printStackTrace();
        }
        // A failing key is skipped and produces no line.
        context.getCounter(NAME, "reducerError").increment(1);
      }
    }

  }
  
  /**
   * pattern下面URL的抓取时间间隔分布以及动态URL数量
   *
   */
  static class PatStatWritable implements Writable {
    
    /**
     * Maps days since last fetch to URL count; the TreeMap keeps intervals in ascending order for
     * output.
     */
    Map<Integer, Integer> intervals = new TreeMap<Integer, Integer>();
    long dynamic_count = 0;
    
    @SuppressWarnings("unchecked")
    @Override
    public void readFields(DataInput in) throws IOException {     
      // Layout: a 4-byte entry count, then a variable-length key and value per entry, then a
      // variable-length dynamic count; the map is cleared first because Hadoop reuses instances.
      int size = in.readInt();
      intervals.clear();
      VIntWritable keyVInt = new VIntWritable();
      VIntWritable valVInt = new VIntWritable();
      
      for(int i = 0; i < size; i ++) {
        keyVInt.readFields(in);
        valVInt.readFields(in);
        intervals.put(keyVInt.get(), valVInt.get());
      }
      
      VLongWritable dynVLong = new VLongWritable();
      dynVLong.readFields(in);
      dynamic_count = dynVLong.get();
      
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void write(DataOutput out) throws IOException {
      // Must write fields in exactly the order readFields reads them.
      out.writeInt(intervals.size());
      VIntWritable keyVInt = new VIntWritable();
      VIntWritable valVInt = new VIntWritable();
      
      for(Map.Entry<Integer, Integer> entry : intervals.entrySet()) {
        keyVInt.set(entry.getKey());
        valVInt.set(entry.getValue());
        keyVInt.write(out);
        valVInt.write(out);
      }
      
      VLongWritable dynVLong = new VLongWritable(dynamic_count);
      dynVLong.write(out);
    }
  }
  
  
  /**
   * Static, so setConf on any instance replaces the configuration the job is built from.
   */
  static Configuration conf = new Configuration();  
  /**
   * Used both as the counter group and as the job name prefix.
   */
  static final String NAME = "UrlLibFetchtimeStat";
  /**
   * Reference time, in the same seconds unit as last_fetch_time, from which intervals are
   * measured.
   */
  static final int base_time = 1325347200;
  private static final Charset charset = Charset.forName("GBK");

  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException {
    
    // args[0] is the table name; later args are joined with spaces and then split again into
    // column specs.
    String tableName = args[0];
    Job job = new Job(conf, NAME + '_' + tableName);
    job.setJarByClass(UrlLibPatStat.class);
    
    // Columns are space delimited
    StringBuilder sb = new StringBuilder();
    final int columnoffset = 1;
    for (int i = columnoffset; i < args.length; i++) {
      if (i > columnoffset)
        sb.append(" ");
      sb.append(args[i]);
    }
    
    Scan scan = new Scan();
    
    // Batch and caching change only when the config value exceeds the Scan default, so the -1
    // fallback leaves them untouched.
    int batch = conf.getInt("sogou.scan.batch", -1);
    if(batch > scan.getBatch()) {
      scan.setBatch(batch);
    }
    int caching = conf.getInt("sogou.scan.caching", -1);
    if(caching > scan.getCaching()) {
      scan.setCaching(caching);
    }
    
    //get output path from conf
    Path outputDir = new Path(conf.get("sogou.output.dir", null));
    
    if (sb.length() > 0) {
      for (String columnName : sb.toString().split(" ")) {
        // "family" adds a whole column family and "family:qualifier" adds one column.
        String[] fields = columnName.split(":");
        if (fields.length == 1) {
          scan.addFamily(Bytes.toBytes(fields[0]));
        } else {
          scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
        }
      }
    }
    
    //获取该host的URL存储空间，docid后缀全部置为0
    byte [] docid_begin = DocId.url2docId("http://news.sohu.com/");
    // The first 11 bytes of a fixed host URL's docid are kept and the suffix is filled with 0 for
    // the start row and -1 (0xFF) for the stop row, so the scan covers rows that share that
    // prefix.
    for(int i = 11; i < docid_begin.length; i ++) {
      docid_begin[i] = 0;
    }
    scan.setStartRow(docid_begin);
    
    byte [] docid_end = docid_begin.clone();
    for(int i = 11; i < docid_end.length; i ++) {
      docid_end[i] = -1;
    }
    scan.setStopRow(docid_end);    
    
    //Setup mapReduce
    job.setOutputFormatClass(NullOutputFormat.class);
    // The mapper reads from a snapshot of the named table through this utility.
    TableSnapshotMapReduceUtil.
      		initTableSnapshotMapperJob(tableName, scan, UrlLibScanMapper.class, ImmutableBytesWritable.class, 
              PatStatWritable.class, job);
    
    //Setup combiner and reducer 
    job.setCombinerClass(UrlLibScanCombiner.class);
    // Both the combiner and the reducer sum by key, so a pattern on one domain ends up in a single
    // line.
    job.setReducerClass(UrlLibScanReducer.class);
    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(Result.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    TextOutputFormat.setOutputPath(job, outputDir);
    job.setNumReduceTasks(64);
    
    return job;
  }
  
  @Override
  public void setConf(Configuration conf) {
    // Replaces the static field, which run then passes to createSubmittableJob.
    UrlLibPatStat.conf = conf;      
  }
  
  @Override
  public Configuration getConf() {
    return conf;
  }
  
  @Override
  public int run(String[] args) throws Exception {
    
    Job job = createSubmittableJob(conf, args);
    
    boolean success = job.waitForCompletion(true);
    int ret = success ? 0 : 1;
    // Snapshot cleanup runs whether the job succeeded or failed, but not if waitForCompletion
    // throws.
    TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
    return ret;
  }
  
  public static void main(String[] args) throws Exception {
    
    // Keytab login happens before any configuration or cluster access.
    UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");   
    Configuration conf = HBaseConfiguration.create();
    
    UrlLibPatStat rc = new UrlLibPatStat();
    // With no args the job runs on the local runner with default args; ToolRunner applies the -D
    // options to conf before calling run.
    if(args.length == 0) {
      conf.set("hbase.rootdir", "hdfs://hbase-namenode.example:8020/hbase");
      conf.set("mapred.job.tracker", "local");
      args = new String[]{"-Dsogou.scan.batch=10", "-Dsogou.output.dir=urllib", "web_url_lib"};
    }
    System.exit(ToolRunner.run(conf, rc, args));
  }
  
}
