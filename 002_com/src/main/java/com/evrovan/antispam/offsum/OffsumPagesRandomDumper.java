/*
 * Runs a Hadoop job that takes input lines whose first tab-separated field is a URL or docid. It
 * sends each docid to the reducer whose index picks the storage node holding it, and each reducer
 * fetches the stored records for its docids from that node in batches. DumpMapper emits docids
 * with empty values, and OffsumPartitioner chooses the reducer. DumpReducer buffers 16-byte url
 * ids; when the buffer is full it opens a random-read session with QdbClientRandom.openRandom,
 * drains it with nextRandomWithException and writes each record's bytes as an output key. cleanup
 * drains the last partial batch and closes the connection opened in setup.
 */
package com.evrovan.antispam.offsum;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.base.QdbClientRandom;
import com.evrovan.antispam.dayflow.tools.StringUtils;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.nio.channels.NotYetConnectedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * ToolRunner moves generic options such as -Dbuffersize=N into the Configuration returned by
 * getConf before run receives the remaining positional arguments.
 */
public class OffsumPagesRandomDumper extends Configured implements Tool {
  
  public static void main(String[] args) throws Exception {
    // The process exit status is run's result: 0 on success, 2 if the job fails.
    int status = ToolRunner.run(new OffsumPagesRandomDumper(), args);
    System.exit(status);
  }
  
  /**
   * Routes a docid to a reducer with the same cycle function OffsumSnapshot uses to pick a storage
   * node, so all docids sent to one reducer belong to the node that reducer connects to.
   */
  public static class OffsumPartitioner extends Partitioner<Text, Object> {
    @Override
    public int getPartition(Text key, Object val, int numPartitions) {
      byte[] docid = DocId256.docidToBytes(key.toString());
      return DocId256.getDocIdCycleByNumber(docid, numPartitions);
    }
  }
  
  public int run(String[] args) throws Exception {
    // At least three positional arguments are needed: input, output and the reducer count read
    // from args[2]. The usage line names only the first two plus the buffer option.
    if (args.length <= 2) {
      System.err.println("./OffsumPagesRandomDumper -Dbuffersize<default:1M> <input> <output>");
      System.exit(1);
    }
    Configuration conf = getConf();
    Job job = Job.getInstance(conf, "OffsumPagesRandomDumper");
    job.setJarByClass(OffsumPagesRandomDumper.class);
    
    job.setMapperClass(DumpMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    
    job.setPartitionerClass(OffsumPartitioner.class);
    
    job.setReducerClass(DumpReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    
    // The reducer count is also the modulus passed to OffsumPartitioner, so it plays the role of
    // OffsumSnapshot's partition_count when mapping docids to stores.
    int numTasks = Integer.parseInt(args[2]);
    job.setNumReduceTasks(numTasks);
    
    Path input = new Path(args[0]);
    Path output = new Path(args[1]);
    
    FileInputFormat.setInputPaths(job, input);
    FileOutputFormat.setOutputPath(job, output);
    
    boolean succeed = job.waitForCompletion(true);
    
    return succeed ? 0 : 2;
  }
  
  /**
   * Turns each input line into a docid key; the rest of the line is dropped.
   */
  public static class DumpMapper extends Mapper<LongWritable, Text, Text, Text> {
    
    static int numReducers;
    
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      // Fails the map task when no reducers are configured, because the output depends on the
      // partitioned reduce side.
      numReducers = context.getConfiguration().getInt("mapred.reduce.tasks", 0);
      if (numReducers <= 0) {
        throw new IllegalArgumentException("mapred.reduce.tasks should be greater than 0.");
      }
    }
    
    /**
     * These Text objects are static and reused for every record, and valueText is never set, so
     * every emitted value is empty.
     */
    static Text keyText = new Text();
    static Text valueText = new Text();
    
    @Override
    protected void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
      // Searches for byte 9 (tab) only within getLength, because the backing array of a Text can
      // be longer than its content.
      int ti = StringUtils.indexOf((byte) 9, value.getBytes(), value.getLength());
      // A line with no tab is used whole as the key.
      ti = ti >= 0 ? ti : value.getLength();
      String keyString = new String(value.getBytes(), 0, ti);
      String docId = null;
      // A string made of three lowercase-hex groups of 16, 16 and 32 characters joined by dashes
      // is taken as a docid already. Anything else is treated as a URL and hashed to a docid.
      if (keyString.matches("^[0-9a-f]{16}-[0-9a-f]{16}-[0-9a-f]{32}$")) {
        docId = keyString;
      } else {
        docId = WebUtils.getDocId(keyString);
      }
      keyText.set(docId);
      context.write(keyText, valueText);
    }
  }
  
  /**
   * Batches url ids and fetches their records from the single store assigned to this reduce task.
   */
  public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
    
    /**
     * Static, so it is shared by everything in this JVM; setup replaces it once per task.
     */
    static QdbClientRandom client;
    
    /**
     * The default is used for the collection capacities below, because field initializers run
     * before setup reads "buffersize".
     */
    int bufferSize = 1048576;
    /**
     * Caps both open attempts and consecutive failed reads.
     */
    int retryTime = 20;
    int flags = 0;
    /**
     * progress counts reads in the current batch. sizeProg holds bytes since the last log line,
     * and totalSize holds bytes for the whole task.
     */
    int progress = 0;
    long sizeProg = 0;
    long totalSize = 0;
    long startTime = System.currentTimeMillis();
    long endTime = 0;
    
    /**
     * The ordered request passed to openRandom.
     */
    List<QdbClientRandom.QdbData> randomDataList = new ArrayList<QdbClientRandom.QdbData>(bufferSize);
    
    /**
     * Holds the keys whose records have not yet arrived, so after a dropped connection the request
     * can be rebuilt from just those keys.
     */
    HashSet<QdbClientRandom.QdbData> randomDataSet = new HashSet<QdbClientRandom.QdbData>(bufferSize);
    
    static SimpleDateFormat tsSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Renders a millisecond time as "yyyy-MM-dd HH:mm:ss.SSS" wrapped in square brackets, for log
     * lines.
     */
    public static String getTimeStamp(long timestamp) {
      Date date = new Date(timestamp);
      StringBuilder sb = new StringBuilder(1024);
      sb.append("[" + tsSDF.format(date) + "]");
      return sb.toString();
    }
    
    public static String getCurTimeStamp() {
      return getTimeStamp(System.currentTimeMillis());
    }
    
    Text keyText = new Text();
    
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      // The 0-based reduce partition index chooses which store this task reads.
      int partitionNo = context.getConfiguration().getInt("mapred.task.partition", -1);
      if (partitionNo < 0) {
        throw new IllegalArgumentException(
            "mapred.task.partition should be greater than or equal to 0.");
      }
      String host = context.getConfiguration().get("host", "store%03d.internal.example");
      int port = context.getConfiguration().getInt("port", 9012);
      // The %03d in the host pattern receives partitionNo + 1, so partition 0 connects to store
      // 001, the same offset OffsumSnapshot applies.
      client = new QdbClientRandom(String.format(host, partitionNo + 1), port);
      // A failed open is only logged and counted under a per-host counter; the task carries on
      // with this client.
      int ret = client.open();
      if (ret < 0) {
        System.err.println("err circle:" + String.format(host, partitionNo + 1));
        org.apache.hadoop.mapreduce.Counter ct = context.getCounter("Failure offsum connection",
            String.format(host, partitionNo + 1));
        ct.increment(1L);
      }
      // Set with -Dbuffersize=N on the command line; it is the number of keys buffered before a
      // batch is fetched.
      bufferSize = context.getConfiguration().getInt("buffersize", 1048576);
    }
    
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      
      String line = key.toString().trim();
      // Blank keys are skipped and never buffered.
      if ("".equals(line)) {
        return;
      }
      
      String urlid = "";
      int ret = 0;
      
      // Flush happens at the start of the call that finds the buffer full; that call's own key is
      // then buffered below.
      if (randomDataList.size() >= bufferSize) {
        // begin NEXT_RANDOM
        int totalCount;
        // retry counts consecutive failed reads; reOpen counts failed open attempts.
        int retry = 0;
        int reOpen = 0;
        // Tries at most retryTime times. An exception bumps reOpen and loops, while success breaks
        // with reOpen still below the cap.
        while (reOpen < retryTime) {
          try {
            // ret is taken as the number of records the session will return.
            ret = client.openRandom(randomDataList, 16777226);
          } catch (Exception e) {
            reOpen++;
            System.err
                .println("Open Random Fail: " + e.getMessage() + " , RETRY TIMES " + reOpen);
            continue;
          }
          break;
        }
        // All attempts failed, so the batch is discarded and the task fails.
        if (reOpen == retryTime) {
          System.err.println("Open Random Fail, RETRY TIMES REACH TOP , EXIST");
          try {
            client.closeRandom(flags);// stop
          } catch (NotYetConnectedException e) {
            System.err.println("Close Random Fail: " + e.getMessage());
          }
          randomDataList.clear();
          randomDataSet.clear();
          throw new IOException("Open Random Fail, RETRY TIMES REACH TOP");
        }
        totalCount = ret;
        progress = 0;
        
        QdbClientRandom.QdbData data = new QdbClientRandom.QdbData();
        
        // Each pass reads one record into the reused data object, which is cleared first.
        while (progress < totalCount) {
          data.clear();
          try {
            ret = client.nextRandomWithException(data, flags);
          } catch (Exception e) {
            // Handling is chosen by the message text: "Timeout", then "connection reset" or
            // "broken pipe" (case-insensitive), then anything else. A null message always fails
            // the task.
            if (e.getMessage() != null) {
              retry++;
              // A timeout retries the same read without advancing progress. After retryTime
              // consecutive failures the session is closed, the rest of the batch is dropped, and
              // this call returns before its own key is buffered.
              if (e.getMessage().contains("Timeout") && retry < retryTime) {
                System.err.println("NEXT_RANDOM READ TIMEOUT, RETRY TIMES " + retry);
                continue;
              } else if (e.getMessage().contains("Timeout")) {
                try {
                  client.closeRandom(flags);
                } catch (NotYetConnectedException e1) {
                  System.err.println("Close Random Fail: " + e1.getMessage());
                }
                randomDataList.clear();
                randomDataSet.clear();
                return;
              }
              if (e.getMessage().toLowerCase().contains("connection reset")
                  || e.getMessage().toLowerCase().contains("broken pipe")) {
                if (retry < retryTime) {
                  System.err.println(
                      "NEXT_RANDOM READ Connection: " + e.getMessage() + " , RETRY TIMES " + retry);
                  // Rebuilds the request from the set of keys still outstanding. For example, if
                  // 400 of 1000 records had arrived, the reopened session asks for the remaining
                  // 600.
                  randomDataList.clear();
                  randomDataList = new ArrayList<QdbClientRandom.QdbData>(randomDataSet);
                  reOpen = 0;
                  while (reOpen < retryTime) {
                    try {
                      ret = client.openRandom(randomDataList, 16777226);
                    } catch (Exception e1) {
                      reOpen++;
                      System.err.println(
                          "Open Random Fail: " + e1.getMessage() + " , RETRY TIMES " + reOpen);
                      continue;
                    }
                    break;
                  }
                  if (reOpen == retryTime) {
                    System.err.println("Open Random Fail, RETRY TIMES REACH TOP , EXIST!");
                    try {
                      client.closeRandom(flags);// stop
                    } catch (NotYetConnectedException e1) {
                      System.err.println("Close Random Fail: " + e1.getMessage());
                    }
                    randomDataList.clear();
                    randomDataSet.clear();
                    throw new IOException("Open Random Fail, RETRY TIMES REACH TOP");
                  }
                  // totalCount now counts the reopened request, so progress starts again.
                  totalCount = ret;
                  progress = 0;
                  // retry is not reset here, so failures keep counting until a read succeeds.
                  continue;
                } else {
                  System.err.println("NEXT_RANDOM READ Connection: " + e.getMessage()
                      + " RETRY TIMES REACH TOP, EXIT!");
                  try {
                    client.closeRandom(flags);// stop
                  } catch (NotYetConnectedException e1) {
                    System.err.println("Close Random Fail: " + e1.getMessage());
                  }
                  randomDataList.clear();
                  randomDataSet.clear();
                  return;
                }
              } else {
                e.printStackTrace();
                try {
                  client.closeRandom(flags);
                } catch (NotYetConnectedException e1) {
                  System.err.println("Close Random Fail: " + e1.getMessage());
                }
                randomDataList.clear();
                randomDataSet.clear();
                throw new IOException("NEXT_RANDOM READ Fail: " + e.getMessage(), e);
              }
            } else {
              e.printStackTrace();
              try {
                client.closeRandom(flags);
              } catch (NotYetConnectedException e1) {
                System.err.println("Close Random Fail: " + e1.getMessage());
              }
              randomDataList.clear();
              randomDataSet.clear();
              throw new IOException("NEXT_RANDOM READ Fail", e);
            }
          }
          // A successful read resets retry, which makes the cap a limit on consecutive failures.
          retry = 0;
          progress++;
          // A record with no payload still counts toward progress but writes nothing.
          if (data.data != null) {
            // Removal depends on QdbData equality between the returned record and the buffered
            // key; a miss is only logged.
            boolean result = randomDataSet.remove(data);
            if (!result) {
              System.err.println("RANDOMDATASET REMOVE ERROR : " + data.key);
            }
            keyText.set(data.data);
            // The record bytes become the output key. With a null value, the default
            // TextOutputFormat writes the key alone on its line.
            context.write(keyText, null);
            sizeProg += data.data.length;
            totalSize += data.data.length;
          }
          // Every 1000 reads it logs progress, bytes since the last line, total bytes and elapsed
          // milliseconds. context.progress tells the framework the task is still alive during a
          // long drain.
          if (progress % 1000 == 0) {
            endTime = System.currentTimeMillis();
            System.err.println(getCurTimeStamp() + " PROGRESS: " + progress + " " + sizeProg + " "
                + totalSize + " " + (endTime - startTime));
            sizeProg = 0;
            
            context.progress();
            
            startTime = endTime;
          }
          // Drops the payload reference before the next read reuses the object.
          data.data = null;
          if (progress == totalCount) {
            break;
          }
        }
        
        // Ends the session; both collections are then cleared so the next batch starts empty.
        try {
          client.closeRandom(flags);
        } catch (NotYetConnectedException e) {
          System.err.println("Close Random Fail: " + e.getMessage());
        }
        randomDataList.clear();
        randomDataSet.clear();
      }
      
      // Runs after any flush, so the key of the call that found the buffer full is buffered into
      // the new batch.
      QdbClientRandom.QdbData data = new QdbClientRandom.QdbData();
      data.key = new byte[16];
      
      urlid = DocId256.getUrlId(line);
      // Keys with no url id are skipped.
      if (urlid == null) {
        return;
      }
      // The first 16 bytes of the url id form the lookup key.
      System.arraycopy(DocId256.urlidToBytes(urlid), 0, data.key, 0, 16);
      randomDataList.add(data);
      randomDataSet.add(data);
      // Logs at every 100000th buffered key.
      if (randomDataList.size() % 100000 == 0) {
        System.err.println("LOADING " + randomDataList.size());
      }
    }
    
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      // Drains the partial last batch the same way as reduce. The differences are that every exit
      // path here also closes the client, and a failed open calls closeRandom twice before doing
      // so.
      if (randomDataList.size() != 0) {
        // begin NEXT_RANDOM
        int reOpen = 0;
        int ret = 0;
        while (reOpen < retryTime) {
          try {
            ret = client.openRandom(randomDataList, 16777226);
          } catch (Exception e) {
            reOpen++;
            System.err
                .println("Open Random Fail: " + e.getMessage() + " , RETRY TIMES " + reOpen);
            continue;
          }
          break;
        }
        if (reOpen == retryTime) {
          System.err.println("Open Random Fail, RETRY TIMES REACH TOP , EXIST");
          try {
            client.closeRandom(flags);// stop
          } catch (NotYetConnectedException e) {
            System.err.println("Close Random Fail: " + e.getMessage());
          }
          try {
            client.closeRandom(flags);// stop
          } catch (NotYetConnectedException e) {
            System.err.println("Close Random Fail: " + e.getMessage());
          }
          randomDataList.clear();
          randomDataSet.clear();
          client.close();
          throw new IOException("Open Random Fail, RETRY TIMES REACH TOP");
        }
        int totalCount = ret;
        progress = 0;
        int retry = 0;
        
        QdbClientRandom.QdbData data = new QdbClientRandom.QdbData();
        
        while (progress < totalCount) {
          data.clear();
          try {
            ret = client.nextRandomWithException(data, flags);
          } catch (Exception e) {
            if (e.getMessage() != null) {
              retry++;
              if (e.getMessage().contains("Timeout") && retry < retryTime) {
                System.err.println("NEXT_RANDOM READ TIMEOUT, RETRY TIMES " + retry);
                continue;
              } else if (e.getMessage().contains("Timeout")) {
                System.err.println("NEXT_RANDOM READ TIMEOUT TIMES REACH TOP, EXIT!");
                try {
                  client.closeRandom(flags);// stop
                } catch (NotYetConnectedException e1) {
                  System.err.println("Close Random Fail: " + e1.getMessage());
                }
                randomDataList.clear();
                randomDataSet.clear();
                client.close();
                return;
              }
              if (e.getMessage().toLowerCase().contains("connection reset")
                  || e.getMessage().toLowerCase().contains("broken pipe")) {
                if (retry < retryTime) {
                  System.err.println(
                      "NEXT_RANDOM READ Connection: " + e.getMessage() + " , RETRY TIMES " + retry);
                  randomDataList.clear();
                  randomDataList = new ArrayList<QdbClientRandom.QdbData>(randomDataSet);
                  reOpen = 0;
                  while (reOpen < retryTime) {
                    try {
                      ret = client.openRandom(randomDataList, 16777226);
                    } catch (Exception e1) {
                      reOpen++;
                      System.err.println(
                          "Open Random Fail: " + e1.getMessage() + " , RETRY TIMES " + reOpen);
                      continue;
                    }
                    break;
                  }
                  if (reOpen == retryTime) {
                    System.err.println("Open Random Fail, RETRY TIMES REACH TOP , EXIST");
                    try {
                      client.closeRandom(flags);// stop
                    } catch (NotYetConnectedException e1) {
                      System.err.println("Close Random Fail: " + e1.getMessage());
                    }
                    randomDataList.clear();
                    randomDataSet.clear();
                    client.close();
                    throw new IOException("Open Random Fail, RETRY TIMES REACH TOP");
                  }
                  totalCount = ret;
                  progress = 0;
                  continue;
                } else {
                  System.err.println("NEXT_RANDOM READ Connection: " + e.getMessage()
                      + " RETRY TIMES REACH TOP, EXIT!");
                  try {
                    client.closeRandom(flags);// stop
                  } catch (NotYetConnectedException e1) {
                    System.err.println("Close Random Fail: " + e1.getMessage());
                  }
                  randomDataList.clear();
                  randomDataSet.clear();
                  client.close();
                  return;
                }
              } else {
                e.printStackTrace();
                try {
                  client.closeRandom(flags);// stop
                } catch (NotYetConnectedException e1) {
                  System.err.println("Close Random Fail: " + e1.getMessage());
                }
                randomDataList.clear();
                randomDataSet.clear();
                client.close();
                throw new IOException("NEXT_RANDOM READ Fail: " + e.getMessage(), e);
              }
            } else {
              e.printStackTrace();
              try {
                client.closeRandom(flags);// stop
              } catch (NotYetConnectedException e1) {
                System.err.println("Close Random Fail: " + e1.getMessage());
              }
              randomDataList.clear();
              randomDataSet.clear();
              client.close();
              throw new IOException("NEXT_RANDOM READ Fail", e);
            }
          }
          retry = 0;
          progress++;
          if (data.data != null) {
            boolean result = randomDataSet.remove(data);
            if (!result) {
              System.err.println("RANDOMDATASET REMOVE ERROR : " + data.key);
            }
            keyText.set(data.data);
            context.write(keyText, null);
            sizeProg += data.data.length;
            totalSize += data.data.length;
          }
          if (progress % 1000 == 0) {
            endTime = System.currentTimeMillis();
            System.err.println(getCurTimeStamp() + " PROGRESS: " + progress + " " + sizeProg + " "
                + totalSize + " " + (endTime - startTime));
            sizeProg = 0;
            startTime = endTime;
            context.progress();
          }
          data.data = null;
          if (progress == totalCount) {
            break;
          }
        }
      }
      
      // Besides NotYetConnectedException, a NullPointerException from closeRandom is also only
      // logged, so the client is still closed afterwards.
      try {
        client.closeRandom(flags);
      } catch (NotYetConnectedException e) {
        System.err.println("Close Random Fail: " + e.getMessage());
      } catch (NullPointerException e2) {
        System.err.println("Close Random Fail: " + e2.getMessage());
      }
      randomDataList.clear();
      randomDataSet.clear();
      client.close();
      
      super.cleanup(context);
    }
  }
}
