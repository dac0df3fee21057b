/*
 * Runs a Hadoop MapReduce job that scans an HBase URL table and writes its URLs as LZO-compressed
 * text, grouped by site, cycle and info index. The job's run method reads a required task type,
 * turns it into ScanConfig flags and a scan row range, and stores the flags in the job
 * Configuration, where the mapper threads and the reducer read them back. ScanMapper parses each
 * row into a ProcessRecord and puts it on a bounded queue. Worker threads (InfoRunner instances)
 * take records, compute a cycle and info index, optionally refine and rank, and emit
 * ScanKey/ScanValue pairs through the shared mapper context. ScanReduce turns each key group into
 * text lines; mapper cleanup puts one extra record and then joins the loader and every runner
 * before the task ends.
 */
package com.evrovan.web.selector.urllib.utils;

import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.web.selector.urllib.table.NoTimeoutTableInputFormat;
import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlCycle;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.selector.HostPatStats;
import com.evrovan.web.selector.urllib.selector.PatStatWritable;
import com.evrovan.web.selector.urllib.selector.SelectRecordWritable;
import com.evrovan.web.selector.urllib.selector.mapreduce.MapInfoLoader;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;
import com.evrovan.web.selector.urllib.selector.mapreduce.Runner;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;
import com.evrovan.web.selector.urllib.table.TableUtils;
import com.evrovan.web.selector.urllib.utils.filter.ResultFilter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool entry point; the nested types are the job's mapper, reducer, partitioners, worker thread
 * and Writable key/value types, and the static fields below are set by run() before the job is
 * submitted.
 */
public class UrlLibScanToUrlList extends Configured implements Tool {
    final static String NAME = "UrlLibScanToUrlList";
    /**
     * Number of cycle buckets: passed to UrlCycle.getUrlCycle and used as the first modulus in the
     * partitioners; the TEST task lowers it to 1.
     */
    static int CYCLE_NUM = 4096;
    /**
     * Chooses between a table-snapshot input (true) and a direct table scan (false); only the
     * URL_SUCC_WITH_NONE task sets it to true.
     */
    static boolean USE_SNAPSHOT = false;

    static boolean VERBOSE = false;

    /**
     * Replaced in run() by the value of the task-type setting; run() throws when that setting is
     * absent.
     */
    static TaskType TASK_TYPE = TaskType.URL_REFINE_WITH_NONE;
    final static String CYCLE_BIGSITE = "cycle.bigsite";
    final static String USE_INDEX_ONLY = "use.index.only";
    final static String USE_REFINE_ONLY = "use.refine.only";
    final static String USE_RANKING = "use.ranking";
    final static String USE_INFOINDEX = "use.infoindex";
    final static String USE_INFO_NONE = "use.info.none";
    final static String USE_SITE = "use.site";
    final static String USE_REFINE_SITEONLY = "use.refine.siteonly";
    final static String USE_SUCC_ONLY = "use.succ.only";
    final static String USE_OUTPUT_UPD = "use.output.upd";
    final static String USE_OFFLINE_RULES = "use.offline.rules";

    final static String USE_TASK_TYPE = "use.task.type";
    final static String USE_SCAN_FILTER = "use.scan.filter";

    final static String USE_RESULT_FILTER = "use.result.filter";

    /**
     * Bundle of job flags whose field names match the configuration keys above, so one object can
     * be loaded from a Configuration, changed by the task type and written back with toConfig.
     */
    static class ScanConfig {
        boolean USE_INDEX_ONLY = false;
        boolean USE_REFINE_ONLY = false;
        boolean USE_RANKING = false;
        boolean USE_INFOINDEX = false;
        /**
         * Only USE_INFO_NONE and USE_SUCC_ONLY default to true; every other flag starts out false.
         */
        boolean USE_INFO_NONE = true;
        boolean USE_REFINE_SITEONLY = false;
        boolean USE_SUCC_ONLY = true;
        boolean USE_OUTPUT_UPD = false;
        boolean USE_OFFLINE_RULES = false;

        ScanConfig() {
        }
        /**
         * Reads each key, with the field's current default as the fallback, so a key missing from
         * conf keeps the default listed above.
         */
        ScanConfig(Configuration conf) {
            USE_INDEX_ONLY = conf.getBoolean(UrlLibScanToUrlList.USE_INDEX_ONLY, USE_INDEX_ONLY);
            USE_REFINE_ONLY = conf.getBoolean(UrlLibScanToUrlList.USE_REFINE_ONLY, USE_REFINE_ONLY);
            USE_RANKING = conf.getBoolean(UrlLibScanToUrlList.USE_RANKING, USE_RANKING);
            USE_INFOINDEX = conf.getBoolean(UrlLibScanToUrlList.USE_INFOINDEX, USE_INFOINDEX);
            USE_INFO_NONE = conf.getBoolean(UrlLibScanToUrlList.USE_INFO_NONE, USE_INFO_NONE);
            USE_REFINE_SITEONLY = conf.getBoolean(UrlLibScanToUrlList.USE_REFINE_SITEONLY, USE_REFINE_SITEONLY);
            USE_SUCC_ONLY = conf.getBoolean(UrlLibScanToUrlList.USE_SUCC_ONLY, USE_SUCC_ONLY);
            USE_OUTPUT_UPD = conf.getBoolean(UrlLibScanToUrlList.USE_OUTPUT_UPD, USE_OUTPUT_UPD);
            USE_OFFLINE_RULES = conf.getBoolean(UrlLibScanToUrlList.USE_OFFLINE_RULES, USE_OFFLINE_RULES);
        }

        /**
         * Writes all nine flags back. run() calls this before building the Job, so the mapper
         * threads and the reducer see the task-type overrides.
         */
        public void toConfig(Configuration conf) {
            conf.setBoolean(UrlLibScanToUrlList.USE_INDEX_ONLY, this.USE_INDEX_ONLY);
            conf.setBoolean(UrlLibScanToUrlList.USE_REFINE_ONLY, this.USE_REFINE_ONLY);
            conf.setBoolean(UrlLibScanToUrlList.USE_RANKING, this.USE_RANKING);
            conf.setBoolean(UrlLibScanToUrlList.USE_INFOINDEX, this.USE_INFOINDEX);
            conf.setBoolean(UrlLibScanToUrlList.USE_INFO_NONE, this.USE_INFO_NONE);
            conf.setBoolean(UrlLibScanToUrlList.USE_REFINE_SITEONLY, this.USE_REFINE_SITEONLY);
            conf.setBoolean(UrlLibScanToUrlList.USE_SUCC_ONLY, this.USE_SUCC_ONLY);
            conf.setBoolean(UrlLibScanToUrlList.USE_OUTPUT_UPD, this.USE_OUTPUT_UPD);
            conf.setBoolean(UrlLibScanToUrlList.USE_OFFLINE_RULES, this.USE_OFFLINE_RULES);
        }
    };

    /**
     * Each constant is mapped to a set of ScanConfig flags and a scan range in run(); the name is
     * given in the task-type setting and parsed with valueOf, which throws on an unknown name.
     */
    enum TaskType {
        TEST,
        URL_INDEX_WITH_FULL,
        URL_ALL_WITH_FULL,
        URL_REFINE_WITH_NONE,
        URL_ALL_WITH_NONE,
        URL_REFINE_WITH_REDUCER,
        URL_SUCC_WITH_NONE,
        URL_ALL_WITH_UPD,


    }


    /**
     * Map output key. Sorting and grouping follow compareTo, so one reduce call covers one
     * distinct (site, cycle, type, infoindex) combination, and every key of a site goes to the
     * same reducer through ScanPartitionerBySite.
     */
    static class ScanKey implements WritableComparable<ScanKey> {
        String site = "";
        short cycle = 0;
        int infoindex = 0;
        byte type = -1;
        /**
         * TYPE_INFO_COUNT (0) sorts before TYPE_URL_RECORD (1), so for the same site and cycle the
         * pattern-count keys reach the reducer ahead of the URL-record keys.
         */
        final static byte TYPE_URL_RECORD = 1;
        final static byte TYPE_INFO_COUNT = 0;

        @Override
        public void readFields(DataInput in) throws IOException {

            // The fields are read in the order write() writes them (infoindex before type), which
            // differs from the comparison order; writeUTF throws when the site's encoded form is
            // longer than 65535 bytes.
            site = in.readUTF();
            cycle = in.readShort();
            infoindex = in.readInt();
            type = in.readByte();
        }

        @Override
        public void write(DataOutput out) throws IOException {

            out.writeUTF(site);
            out.writeShort(cycle);
            out.writeInt(infoindex);
            out.writeByte(type);
        }

        /**
         * Orders by site string, then cycle, then type, then infoindex, so all keys of one site
         * sort together.
         */
        @Override
        public int compareTo(ScanKey o) {
            int diff = site.compareTo(o.site);
            if (diff != 0) {
                return diff;
            }

            // Short and byte differences cannot overflow an int, so plain subtraction gives the
            // right sign here.
            diff = this.cycle - o.cycle;
            if (diff != 0) {
                return diff;
            }

            diff = this.type - o.type;
            if (diff != 0) {
                return diff;
            }

            return this.infoindex - o.infoindex;
        }
    }

    /**
     * Map output value. It carries either a URL record with its rank weight and flags, or a
     * PatternCount, depending on the key type.
     */
    static class ScanValue implements Writable {
        double weight = 0.0;
        long rank_result = 0L;
        UrlRecordV2 record = null;
        UrlLibScanToUrlList.PatternCount patCount = null;

        @Override
        public void readFields(DataInput in) throws IOException {
            weight = in.readDouble();
            rank_result = in.readLong();
            // A boolean flag before each optional part tells whether it follows. A value with a
            // record and no patCount is written as weight, rank_result, true, record bytes, false.
            if (in.readBoolean()) {
                this.record = new UrlRecordV2();
                this.record.readFields(in);
            } else {
                this.record = null;
            }
            if (in.readBoolean()) {
                this.patCount = new UrlLibScanToUrlList.PatternCount();
                this.patCount.readFields(in);
            } else {
                this.patCount = null;
            }
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeDouble(weight);
            out.writeLong(rank_result);
            // Null parts are written as a single false, so the reader above rebuilds them as null
            // instead of empty objects.
            if (this.record == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                this.record.write(out);
            }
            if (this.patCount == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                this.patCount.write(out);
            }
        }

    }

    /**
     * Partitioner used by every task type, because run() only ever sets the partitioner to this
     * class. Since it hashes only the site, all keys of one site reach one reducer.
     */
    static class ScanPartitionerBySite extends Partitioner<ScanKey, ScanValue> {
        @Override
        public int getPartition(ScanKey key, ScanValue value, int numPartitions) {
            // The mask clears the sign bit so the modulus is not negative. For example, a site
            // hash of 10000 with CYCLE_NUM 4096 and 100 reducers gives 10000 % 4096 = 1808, then
            // 1808 % 100 = 8.
            return ((key.site.hashCode() & Integer.MAX_VALUE) % CYCLE_NUM) % numPartitions;
        }
    }

    static class ScanPartitionerByValue extends Partitioner<ScanKey, ScanValue> {
        @Override
        public int getPartition(ScanKey key, ScanValue value, int numPartitions) {
            return ((value.hashCode() & Integer.MAX_VALUE) % CYCLE_NUM) % numPartitions;
        }
    }


    /**
     * The map thread only parses rows and hands them off through recordInfolibQueue; matching,
     * ranking and output happen on the worker threads.
     */
    static class ScanMapper extends TableMapper<ScanKey, ScanValue> {

        private boolean hasError = false;
        Queue<Runner> runnerQueue = new LinkedList<Runner>();
        /**
         * Bounded at 8192 entries, so put() in map() blocks once the consumers fall that far
         * behind, which holds back the scan.
         */
        BlockingQueue<ProcessRecord> recordInfolibQueue = new ArrayBlockingQueue<ProcessRecord>(8192);
        /**
         * Unbounded queue of HostPatStats; map() takes at most one entry per call and clears its
         * pattern statistics.
         */
        BlockingQueue<HostPatStats> hostPatStatQueue = new LinkedBlockingQueue<HostPatStats>();
        MapInfoLoader mapInfoLoader = null;
        long progress = 0;
        long parse_nanotime = 0;
        ScanConfig scanConfig = null;

        ResultFilter resultFilter = null;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            throw new Error("Unresolved compilation problem: \n\tThe field ProcessRecord.useOffline is not visible\n");
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException, InterruptedException {

            // A filter that returns true drops the row before it is parsed, so it is not counted
            // in progress or the parse counters.
            if (resultFilter != null)
                if (resultFilter.filter(values))
                    return;

            ProcessRecord procRecord = new ProcessRecord();

            long parse_start = System.nanoTime();
            // copyBytes gives the parser its own copy of the row key. The nanosecond time around
            // the call is summed into parse_nanotime, which cleanup prints.
            int rc = ProcessRecord.fromHBaseResult(row.copyBytes(), values, procRecord, true);
            long parse_end = System.nanoTime();
            parse_nanotime += (parse_end - parse_start);
            // A negative return code means the row could not be parsed. Each distinct code gets
            // its own counter, for example ERROR:-2 under the ParseRecord group, and the row is
            // dropped.
            if (rc < 0) {
                context.getCounter("ParseRecord", "ERROR:" + rc).increment(1L);
                return;
            }

            // Blocks while the bounded queue is full (see the field above).
            recordInfolibQueue.put(procRecord);

            progress += 1;
            if (progress % 100000 == 0) {
                System.out.println(UrlLibrary.getCurTS() + " MAPPER PROGRESS: " + progress);
            }
            // Takes at most one HostPatStats per call and clears its statistics map, so queued
            // entries are released gradually as rows keep arriving.
            HostPatStats hps = hostPatStatQueue.poll();
            if (hps != null)
                hps.getPatStats().clear();
        }

        /**
         * Puts one more, newly created ProcessRecord after the last parsed row and then waits for
         * the loader thread to finish. It must run before waitForRunners, as cleanup calls them.
         */
        void waitForMapInfoLoader() throws InterruptedException {
            recordInfolibQueue.put(new ProcessRecord());
            System.err.println("Mapper recordInfolibQueue empty put");
            mapInfoLoader.join();
            System.err.println("Mapper mapInfoLoader joined");
        }

        /**
         * Joins every queued runner in turn and removes it from the queue; the method returns once
         * the queue is empty.
         */
        void waitForRunners() throws InterruptedException {
            while (runnerQueue.peek() != null) {
                Runner runner = runnerQueue.poll();
                runner.join();
            }
            System.err.println("Mapper runners joined");
        }

        /**
         * The map task cannot finish until the loader and every runner have been joined, because
         * runner threads write to the same mapper context.
         */
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            System.out.println("MAPPER\t" + parse_nanotime);
            System.err.println("Mapper Enter cleanup");
            super.cleanup(context);
            waitForMapInfoLoader();
            waitForRunners();
        }
    }

    /**
     * Turns each key group into text lines. The key text is "cycle-infoindex"; for example, cycle
     * 12 and info index 345 give "12-345".
     */
    static class ScanReduce extends Reducer<ScanKey, ScanValue, Text, Text> {

        static final int LIMIT = 1000000;

        UrlLibScanToUrlList.ScanConfig config = null;

        /**
         * Loads the flags that run() stored, so the output format matches the one used on the map
         * side.
         */
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            config = new UrlLibScanToUrlList.ScanConfig(context.getConfiguration());
        }

        /**
         * Info-count groups first write one INFOCOUNT line per value, followed by the PatternCount
         * fields in toString order.
         */
        @Override
        protected void reduce(ScanKey key, Iterable<ScanValue> values, Context context) throws IOException, InterruptedException {

            System.err.println("KEY: " + key.cycle + "\t" + key.infoindex + "\t" + key.type);
            if (key.type == ScanKey.TYPE_INFO_COUNT) {
                for (ScanValue value : values) {
                    context.write(new Text(key.cycle + "-" + key.infoindex), new Text("INFOCOUNT\t" + value.patCount.toString()));
                }
            }

            // Output format by flag: USE_INFO_NONE writes only the URL; USE_OUTPUT_UPD writes the
            // URL as the key and an update string as the value; otherwise the line is weight,
            // hexadecimal flags (255 becomes "ff") and a text dump of the record.
            int count = 0;
            List<SelectRecordWritable> records = new ArrayList<SelectRecordWritable>();
            for (ScanValue value : values) {
                count += 1;
                if (config.USE_INFO_NONE) {
                    context.write(new Text(key.cycle + "-" + key.infoindex), new Text(value.record.url));
                } else if (config.USE_OUTPUT_UPD) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(key.infoindex).append('\t').append(17).append('\t');
                    SelectRecordWritable srw = new SelectRecordWritable();
                    srw.record = value.record;
                    RankerResult rr = new RankerResult();
                    rr.weight = value.weight;
                    rr.flags = value.rank_result;
                    srw.rr = rr;
                    sb.append(srw.toUpdString());
                    context.write(new Text(srw.record.url), new Text(sb.toString()));
                } else {
                    context.write(new Text(key.cycle + "-" + key.infoindex), new Text(value.weight + "\t" + Long.toHexString(value.rank_result) + "\t" + value.record.toTextDumpString()));
                }
            }
            // URL-record groups end with a REFINECOUNT line giving the site, the info index and
            // the number of values in the group.
            if (key.type == ScanKey.TYPE_URL_RECORD)
                context.write(new Text(key.cycle + "-" + key.infoindex), new Text("REFINECOUNT\t" + key.site + "\t" + key.infoindex + "\t" + count));

        }

    }

    /**
     * Per-pattern match statistics that a runner emits once, the first time it decides on an info
     * index, under a TYPE_INFO_COUNT key.
     */
    static class PatternCount implements Writable {
        int infoidx = -1;
        long count_exact = 0;
        long count_not_exact = 0;
        long count_parent_total_with_sub = 0;
        String site = "";
        String pat = "";

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeInt(infoidx);
            out.writeLong(count_exact);
            out.writeLong(count_not_exact);
            out.writeLong(count_parent_total_with_sub);
            out.writeUTF(site);
            out.writeUTF(pat);
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            infoidx = in.readInt();
            count_exact = in.readLong();
            count_not_exact = in.readLong();
            count_parent_total_with_sub = in.readLong();
            site = in.readUTF();
            pat = in.readUTF();
        }

        /**
         * Tab-separated in the order site, pattern, info index, exact count, non-exact count,
         * parent-plus-children total; ScanReduce prints this string after "INFOCOUNT".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(site).append('\t');
            sb.append(pat).append('\t');
            sb.append(infoidx).append('\t');
            sb.append(count_exact).append('\t');
            sb.append(count_not_exact).append('\t');
            sb.append(count_parent_total_with_sub);
            return sb.toString();
        }
    }

    /**
     * Worker thread that takes parsed records, filters them, assigns a cycle and an info index,
     * decides whether to refine, optionally ranks, and writes map output. Its caches and timers
     * belong to this one thread.
     */
    static class InfoRunner extends Runner {

        UrlCycle urlCycle = null;

        long progress = 0;

        Mapper.Context context = null;

        Ranker ranker = new Ranker();
        Map<String, Double> titleSegWeight = null;

        /**
         * Refine decision caches. The two maps hold info indices and sites chosen for refinement,
         * and count the later records that hit them; the two sets hold info indices and sites that
         * were rejected. This way each index or site is judged only once per runner.
         */
        Map<Integer, MutableInt> refineInfoMap = new TreeMap<Integer, MutableInt>();
        Map<String, MutableInt> refineSiteMap = new HashMap<String, MutableInt>();
        Set<String> refineNotSiteSet = new TreeSet<String>();
        Set<Integer> refineNotSet = new TreeSet<Integer>();

        long match_nanotime = 0;
        long rank_nanotime = 0;

        /**
         * The flags are read again from the task Configuration, so they reflect what run() wrote
         * with toConfig.
         */
        public void run() {
            UrlLibScanToUrlList.ScanConfig config = new UrlLibScanToUrlList.ScanConfig(context.getConfiguration());

            System.out.println(getClass() + "-" + this.getId() + " started");
            System.out.println(getClass() + "-" + this.getId() + "\t" + config.USE_INDEX_ONLY + " " + config.USE_REFINE_ONLY + " " + config.USE_RANKING + " " + config.USE_INFOINDEX);
            // MD5 is used only for the default info ID of sites without a matched pattern. If the
            // algorithm is missing, md stays null and only a stack trace is printed.
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            String lastHostForHostPat = "";
            // Loops until an end record arrives; each record is processed or skipped, counted, and
            // its HostPatStats counter is bumped.
            while (true) {
                ProcessRecord record = null;
                try {
                    // An interrupt does not stop the thread. The loop simply tries to take again,
                    // so the only way out is the end record checked below.
                    record = getRecordQueue().take();
                } catch (InterruptedException e1) {

                    continue;
                }
                // A null record, or one without a URL record, ends the thread after it prints its
                // total match and rank times.
                if (record == null || record.getRecord() == null) {
                    System.out.println(getClass() + "-" + this.getId() + "\t" + match_nanotime + "\t" + rank_nanotime);
                    System.out.println(getClass() + "-" + this.getId() + " ended");
                    break;
                }
                String url = record.getRecord().url;
                // skipped records still count towards progress below
                process:
                if (url != null) {
                    if (VERBOSE)
                        System.err.println("RUNNER AFTER GOT RECORD " + url);
                    // Properties are built first because the laProperty check needs them. Records
                    // with no laProperty, or with neither index flag set, are skipped.
                    if (config.USE_INDEX_ONLY) {
                        record.buildProperty();
                        LaProperty la = record.getRecord().laProperty;
                        if (la == null || (!la.isFastIndex() && !la.isNormIndex())) {
                            break process;
                        }
                    }
                    // With USE_SUCC_ONLY on, records whose fetch property reports an error are
                    // skipped.
                    if (config.USE_SUCC_ONLY) {
                        record.buildProperty();
                        if (record.getRecord().fetchProperty.isError())
                            break process;
                    }

                    long match_start = System.nanoTime();

                    String host = URLUtils.getDomainWithoutPort(url);
                    if (host.equals("wap.sc.ct10000.com"))
                        VERBOSE = false;
                    else
                        VERBOSE = false;

                    // Cycle -1 marks that no UrlCycle is set; otherwise the cycle is the host/URL
                    // bucket within CYCLE_NUM, cast to a short.
                    short cycle = 0;
                    if (urlCycle != null)
                        cycle = (short) urlCycle.getUrlCycle(host, url, CYCLE_NUM);
                    else
                        cycle = -1;

                    int infoindex = 0;
                    MutableLong match_flags = new MutableLong(0);
                    InfoEntry infoEntry = InfoLibrary.infoEntryDefault;
                    PropBase infoProp = PropBase.DEFAULT;
                    // When no pattern matches, info index 0, the library's default InfoEntry and
                    // PropBase.DEFAULT are kept and passed on to ranking.
                    if (config.USE_INFOINDEX) {
                        int pos_start = url.indexOf('/', 8) + 1;
                        int pos_end = url.indexOf('?', pos_start);
                        String path = "";
                        if (pos_end > 0)
                            path = url.substring(pos_start, pos_end);
                        else
                            path = url.substring(pos_start);

                        // Matches the path against the host's info library and records match
                        // details in match_flags, which are later passed to the ranker.
                        infoindex = record.getHostPatStats().getInfolib().getInfoidxForPath(path, match_flags);

                        // Only a positive index counts as a match. The pattern's last property
                        // replaces the default when one exists.
                        if (infoindex > 0) {
                            infoEntry = record.getHostPatStats().getInfolib().getInfoEntry(infoindex);
                            infoProp = record.getHostPatStats().getPatStats().get(infoindex).getLastProp();
                            if (infoProp == null)
                                infoProp = PropBase.DEFAULT;
                        }
                    }
                    long match_end = System.nanoTime();
                    match_nanotime += (match_end - match_start);
                    if (VERBOSE)
                        System.err.println("RUNNER AFTER GOT INFOINDEX " + infoindex + " " + url);

                    RankerParam rankerParam = new RankerParam();

                    // Site and domain properties fall back to PropBase.DEFAULT when absent, so the
                    // ranker and the refine checks below always get a non-null PropBase.
                    if (record.getPatStatForSite() != null && record.getPatStatForSite().getLastProp() != null)
                        rankerParam.setSiteProp(record.getPatStatForSite().getLastProp());
                    else {
                        rankerParam.setSiteProp(PropBase.DEFAULT);
                        if (VERBOSE)
                            System.err.println("USING DEFAULT SITEPROP " + url);
                    }
                    if (record.getPatStatForDomain().getLastProp() != null)
                        rankerParam.setDomainProp(record.getPatStatForDomain().getLastProp());
                    else {
                        rankerParam.setDomainProp(PropBase.DEFAULT);
                        if (VERBOSE)
                            System.err.println("USING DEFAULT DOMAINPROP " + url);
                    }

                    // Refine mode keeps a record only if its info index or its site is chosen for
                    // refinement. Cached decisions are checked in a fixed order: chosen index,
                    // rejected index, chosen site, rejected site. Only a record that matches none
                    // of them leads to a new decision.
                    if (config.USE_REFINE_ONLY) {
                        if (VERBOSE)
                            System.err.println("Enter Refine Only " + url);
                        boolean skip = true;

                        // The index cache is keyed by info index alone, so a hit counts the record
                        // and keeps it whatever the site.
                        MutableInt refineCount = refineInfoMap.get(infoindex);
                        if (refineCount != null) {
                            refineCount.add(1);
                            skip = false;
                            if (VERBOSE)
                                System.err.println("IN REFINE_INFO_MAP " + url);
                        } else {
                            if (refineNotSet.contains(infoindex)) {
                                skip = true;
                                if (VERBOSE)
                                    System.err.println("IN REFINE_NOT_SET " + url);
                            } else {
                                refineCount = refineSiteMap.get(record.getSite());
                                if (refineCount != null) {
                                    refineCount.add(1);
                                    skip = false;
                                    if (VERBOSE)
                                        System.err.println("IN REFINE_SITE_MAP " + url);
                                } else {
                                    if (refineNotSiteSet.contains(record.getSite())) {
                                        skip = true;
                                        if (VERBOSE)
                                            System.err.println("IN REFINE_NOT_SITE_SET " + url);
                                    } else {
                                        // A new decision depends on the HostPatStats type. Types
                                        // other than 32, 17 and 16 keep skip true and cache
                                        // nothing, so the same check repeats for later records.
                                        HostPatStats hps = record.getHostPatStats();
                                        // 32 and 17: runtime site/domain selection; 16: runtime host pattern
                                        if (hps.getType() == 32 || hps.getType() == 17) {
                                            if (VERBOSE)
                                                System.err.println("IS RUNTIME DOMAIN SEL " + url);


                                            // A site is refined only when its site property
                                            // reports more than 1000 URLs. For example, 1500 adds
                                            // it to refineSiteMap, while 1000 or 800 adds it to
                                            // refineNotSiteSet.
                                            long total = rankerParam.getSiteProp().getNumOfUrls();
                                            if (total > 1000) {
                                                skip = false;
                                                refineSiteMap.put(record.getSite(), new MutableInt());
                                                System.out.println("Will refine site " + record.getSite() + " " + total);
                                            } else {
                                                skip = true;
                                                refineNotSiteSet.add(record.getSite());
                                                System.out.println("Will NOT refine site " + record.getSite() + " " + total);
                                            }

                                        } else if (hps.getType() == 16) {
                                            if (!hps.getInfolib().key.equals(lastHostForHostPat)) {
                                                lastHostForHostPat = new String(hps.getInfolib().key);
                                            }
                                            if (VERBOSE)
                                                System.err.println("IS RUNTIME HOST PAT " + url);

                                            long site_total = rankerParam.getSiteProp().baseEntry.oldSuccNum.get() + rankerParam.getSiteProp().baseEntry.oldFailNum.get() + rankerParam.getSiteProp().baseEntry.oldFiltNum.get();
                                            long pat_total = infoProp.baseEntry.oldSuccNum.get() + infoProp.baseEntry.oldFailNum.get() + infoProp.baseEntry.oldFiltNum.get();
                                            long pat_not_exact = infoProp.baseEntry.matchNotExact.get();

                                            // Sums the old success, failure and filtered counts
                                            // over every index that getAllChildrenIndices puts
                                            // into the set. Indices without statistics or without
                                            // a last property add nothing; for example, children
                                            // with 3+1+0 and 5+0+2 give 11.
                                            long pat_parent_total_with_sub = 0;

                                            Set<Integer> infoWithChildren = new HashSet<Integer>();
                                            hps.getInfolib().getAllChildrenIndices(infoindex, infoWithChildren);

                                            ConcurrentMap<Integer, PatStatWritable> patStatMap = hps.getPatStats();

                                            for (Integer infoidx : infoWithChildren) {
                                                PatStatWritable patStat = patStatMap.get(infoidx);
                                                if (patStat == null || patStat.getLastProp() == null)
                                                    continue;
                                                pat_parent_total_with_sub += patStat.getLastProp().baseEntry.oldSuccNum.get();
                                                pat_parent_total_with_sub += patStat.getLastProp().baseEntry.oldFailNum.get();
                                                pat_parent_total_with_sub += patStat.getLastProp().baseEntry.oldFiltNum.get();
                                            }

                                            // With USE_REFINE_SITEONLY on, nothing is decided or
                                            // cached here, so such records keep skip true and are
                                            // dropped each time.
                                            if (!config.USE_REFINE_SITEONLY) {
                                                boolean isSig = InfolibUtility.IsSignificant(pat_not_exact, pat_parent_total_with_sub);
                                                if (isSig) {
                                                    skip = false;
                                                    refineInfoMap.put(infoindex, new MutableInt(1));

                                                    System.out.println("Sig Pat: " + infoindex + " " + record.getSite() + " " + hps.getInfolib().getPath(infoindex));
                                                } else {
                                                    refineNotSet.add(infoindex);
                                                    System.out.println("Not Sig Pat: " + infoindex + " " + record.getSite() + " " + hps.getInfolib().getPath(infoindex));
                                                }
                                                // The pattern-count record is emitted only at this
                                                // first decision for an info index, since later
                                                // records with the same index hit one of the caches
                                                // above. A write failure is printed and the thread
                                                // goes on.
                                                ScanKey skey = new ScanKey();
                                                skey.infoindex = infoindex;
                                                skey.cycle = cycle;
                                                skey.site = record.getSite();
                                                skey.type = ScanKey.TYPE_INFO_COUNT;

                                                ScanValue sval = new ScanValue();
                                                sval.patCount = new PatternCount();
                                                sval.patCount.count_exact = infoProp.baseEntry.matchExact.get();
                                                sval.patCount.count_not_exact = infoProp.baseEntry.matchNotExact.get();
                                                sval.patCount.count_parent_total_with_sub = pat_parent_total_with_sub;
                                                sval.patCount.site = record.getSite();
                                                sval.patCount.pat = record.getHostPatStats().getInfolib().getPath(infoindex);

                                                try {
                                                    context.write(skey, sval);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            if (VERBOSE)
                                                System.err.println("UNKNOWN TYPE " + hps.getType() + " " + url);
                                        }
                                    }
                                }
                            }
                        }

                        // Only types 32 and 16 update the REFINE counters, so records decided by
                        // site type 17 are not counted here.
                        if (skip) {
                            if (record.getHostPatStats().getType() == 32) {
                                context.getCounter("REFINE", "NotRefineSiteCount").increment(1L);
                            }
                            if (record.getHostPatStats().getType() == 16) {
                                context.getCounter("REFINE", "NotRefineInfoCount").increment(1L);
                            }
                        } else {
                            if (record.getHostPatStats().getType() == 32) {
                                context.getCounter("REFINE", "RefineSiteCount").increment(1L);
                            }
                            if (record.getHostPatStats().getType() == 16) {
                                context.getCounter("REFINE", "RefineInfoCount").increment(1L);
                            }
                        }
                        if (VERBOSE)
                            System.err.println("RUNNER AFTER GOT REFINE " + url);
                        // A skipped record leaves the labeled block, so it is not ranked or
                        // written.
                        if (skip)
                            break process;

                    }

                    // The key's site and cycle decide the reducer and the sort position;
                    // TYPE_URL_RECORD makes the reducer append a REFINECOUNT line for the group.
                    ScanKey key = new ScanKey();
                    key.site = record.getSite();
                    key.cycle = cycle;
                    key.type = ScanKey.TYPE_URL_RECORD;
                    // Unmatched URLs get an ID derived from the site through MD5, so all of a
                    // site's unmatched URLs share one key group.
                    if (infoindex > 0) {
                        key.infoindex = infoindex;
                    } else {
                        key.infoindex = InfolibUtility.getDefaultID(md, record.getSite());
                    }

                    ScanValue value = new ScanValue();
                    value.record = record.getRecord();

                    long rank_start = System.nanoTime();
                    // With ranking on, the ranker gets the info entry, the record, the pattern and
                    // site properties, the title weights and the match flags. Its weight and flags
                    // become the value's weight and rank_result; without ranking the weight is
                    // 0.0.
                    if (config.USE_RANKING) {
                        rankerParam.setInfoEntry(infoEntry);
                        rankerParam.setUrlRecord(record.getRecord());
                        rankerParam.setInfoProp(infoProp);
                        rankerParam.setTitleSegWeight(titleSegWeight);
                        if (record.getRecord().fetchProperty.getFailureFirstTime() > 0)
                            rankerParam.use_dead_model = false;
                        else
                            rankerParam.use_dead_model = false;
                        rankerParam.match_flags = match_flags.longValue();
                        rankerParam.getUrlRecord().firstProperty.setSendTime(0);

                        RankerResult rr = ranker.get_update_rank(record.getSite(), record.getRecord().url, rankerParam);
                        value.weight = rr.weight;
                        value.rank_result = rr.flags;
                    } else {
                        value.weight = 0.0;
                    }
                    long rank_end = System.nanoTime();
                    rank_nanotime += (rank_end - rank_start);
                    if (VERBOSE)
                        System.err.println("RUNNER AFTER GOT RANK " + url);

                    // value.record is the same object as record.getRecord(), so clearing
                    // properties here also clears them on the parsed record. This is why it must
                    // come after the index-only and success-only checks, which read those
                    // properties.
                    if (config.USE_INFO_NONE) {
			//no property at all into hdfs
                        value.record.fetchProperty = null;
                        value.record.firstProperty = null;
                        value.record.paProperty = null;
                        value.record.laProperty = null;
                        value.record.userProperty = null;
                    } else {
                        record.buildProperty();
                    }

                    // A failed write is only printed, so that record is missing from the output
                    // while the task carries on.
                    try {
                        context.write(key, value);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (VERBOSE)
                        System.err.println("RUNNER AFTER OUTPUT " + url);
                }

                // Progress is logged every 100000 records, followed by the current URL.
                progress += 1;
                if (progress % 100000 == 0) {
                    System.out.println(UrlLibrary.getCurTS() + " ScanRunner-" + this.getId() + " PROGRESS: " + progress);
                    System.out.println(record.getRecord().url);
                }

                // Counts every non-terminal record taken from the queue, whether it was written or
                // skipped.
                record.getHostPatStats().procRecordCount.incrementAndGet();

            }
        }

    }

    /**
     * Expects the table name in args[0]. Settings are read from the Tool configuration, which
     * ToolRunner fills from -D options.
     */
    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = this.getConf();
        String tableName = args[0];
        Scan scan = new Scan();

        // The task type is required: a missing value throws IllegalArgumentException, and so does
        // an unknown name passed to valueOf.
        String s_task_type = this.getConf().get(UrlLibScanToUrlList.USE_TASK_TYPE, null);
        if (s_task_type == null)
            throw new IllegalArgumentException("NO TASK TYPE SPECIFIED (through " + UrlLibScanToUrlList.USE_TASK_TYPE + ")");
        else
            TASK_TYPE = TaskType.valueOf(s_task_type);
        System.err.println("TaskType: " + TASK_TYPE);

        // Flags start from the configuration and are then overridden per task type below, so an
        // explicit flag setting counts only where the task type does not set that flag.
        UrlLibScanToUrlList.ScanConfig scanConfig = new UrlLibScanToUrlList.ScanConfig(conf);

        Class<? extends Partitioner> cls = null;

        // Each case sets the scan range and the flags for one task type; a case that sets no range
        // scans the whole table unless the site setting further down limits it.
        switch (TASK_TYPE) {
            // TEST scans one region. It builds a row range from a fixed URL's document ID, then
            // replaces it with the range of the region whose start and end keys strictly enclose a
            // site key built by InfolibUtility.
            case TEST:
                USE_SNAPSHOT = false;
                scanConfig.USE_INDEX_ONLY = false;
                scanConfig.USE_INFOINDEX = true;
                scanConfig.USE_REFINE_ONLY = true;
                scanConfig.USE_RANKING = false;
                scanConfig.USE_INFO_NONE = true;
                scanConfig.USE_REFINE_SITEONLY = false;
                CYCLE_NUM = 1;

                {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    // Keeps the first 16 bytes of the document ID and fills the rest with 0x00 for
                    // the start row and 0xFF (byte -1) for the stop row, so the range covers every
                    // row sharing that 16-byte prefix.
                    byte[] docid_begin = DocId256.url2docId("http://www.docin.com/", md);
                    for (int i = 16; i < docid_begin.length; ++i)
                        docid_begin[i] = 0;
                    byte[] docid_end = docid_begin.clone();
                    for (int i = 16; i < docid_end.length; ++i)
                        docid_end[i] = -1;
		    
                    scan.setStartRow(docid_begin);
                    scan.setStopRow(docid_end);

                    HTable htable = new HTable(HBaseConfiguration.create(), "url_lib");
		    
                    {
			//find rows where a key is located
                        String targetSite = "www.shopping-on-line.com";
                        byte[] key = InfolibUtility.getKeyForHBase(md, targetSite, 0L, 34);
                        // If more than one region matched, the last one found would set the range;
                        // a key equal to a region's start key is not matched.
                        Map<HRegionInfo, ServerName> regionsInfo = htable.getRegionLocations();
                        for (HRegionInfo regionInfo : regionsInfo.keySet()) {
                            if (Bytes.compareTo(regionInfo.getStartKey(), key) < 0 && Bytes.compareTo(key, regionInfo.getEndKey()) < 0) {
                                System.out.println("REGION: " + regionInfo.toString());
                                scan.setStartRow(regionInfo.getStartKey());
                                scan.setStopRow(regionInfo.getEndKey());
                            }
                        }
                    }

                }
                break;

            // Differs from the configured defaults only in USE_INDEX_ONLY, so only records with a
            // fast-index or norm-index property are written.
            case URL_INDEX_WITH_FULL:
                scanConfig.USE_INDEX_ONLY = true;
                break;

            // Writes every record with its properties and rank fields, including records with
            // fetch errors.
            case URL_ALL_WITH_FULL:
                scanConfig.USE_INDEX_ONLY = false;
                scanConfig.USE_INFO_NONE = false;
                scanConfig.USE_SUCC_ONLY = false;
                break;
            // Refine job without properties. It needs the part and total settings so that each run
            // scans one slice of the table.
            case URL_REFINE_WITH_NONE:
                scanConfig.USE_INDEX_ONLY = false;
                scanConfig.USE_INFOINDEX = true;
                scanConfig.USE_RANKING = false;
                scanConfig.USE_REFINE_ONLY = true;
                scanConfig.USE_REFINE_SITEONLY = false;
                scanConfig.USE_INFO_NONE = true;
                scanConfig.USE_SUCC_ONLY = false;

                // Both settings default to -1, which fails the check below.
                int scanPart = conf.getInt("sogou.scan.part", -1);
                int scanTotal = conf.getInt("sogou.scan.total", -1);
                // Requires 0 <= part < total, for example part 2 of 8; any other combination
                // throws IOException before the job is built.
                if (scanPart >= 0 && scanTotal >= 0 && scanPart < scanTotal) {
                    byte[][] startStopRow = TableUtils.GetScanStartEnd(scanPart, scanTotal);
                    scan.setStartRow(startStopRow[0]);
                    scan.setStopRow(startStopRow[1]);
                    cls = ScanPartitionerBySite.class;
                } else {
                    throw new IOException("Invalid sogou.scan.part=" + scanPart + " and sogou.scan.total=" + scanTotal);
                }

                break;

            case URL_ALL_WITH_NONE:
                USE_SNAPSHOT = false;
                scanConfig.USE_INDEX_ONLY = false;
                scanConfig.USE_INFOINDEX = false;
                scanConfig.USE_RANKING = false;
                scanConfig.USE_REFINE_ONLY = false;
                scanConfig.USE_INFO_NONE = true;
                scanConfig.USE_OUTPUT_UPD = false;

                break;

            // Scans rows from {0x00} (inclusive) to {0x01} (exclusive), that is, every row key
            // whose first byte is 0.
            case URL_REFINE_WITH_REDUCER:
                USE_SNAPSHOT = false;
                scanConfig.USE_INDEX_ONLY = false;
                scanConfig.USE_INFOINDEX = true;
                scanConfig.USE_REFINE_ONLY = true;
                scanConfig.USE_RANKING = false;
                scanConfig.USE_INFO_NONE = true;
                scanConfig.USE_REFINE_SITEONLY = true;
                {
                    byte[] start = new byte[1];
                    byte[] stop = new byte[1];
                    start[0] = 0;
                    stop[0] = 1;
                    scan.setStartRow(start);
                    scan.setStopRow(stop);
                }
                break;

            case URL_SUCC_WITH_NONE:
                USE_SNAPSHOT = true;
                scanConfig.USE_INDEX_ONLY = false;
                scanConfig.USE_INFO_NONE = true;
                scanConfig.USE_INFOINDEX = false;
                scanConfig.USE_RANKING = false;
                scanConfig.USE_REFINE_ONLY = false;
                scanConfig.USE_REFINE_SITEONLY = false;
                {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] docid_begin = DocId256.url2docId("http://news.sohu.com/", md);
                }
                break;

            case URL_ALL_WITH_UPD:
                USE_SNAPSHOT = false;
                scanConfig.USE_INDEX_ONLY = false;
                scanConfig.USE_INFO_NONE = false;
                scanConfig.USE_INFOINDEX = true;
                scanConfig.USE_RANKING = true;
                scanConfig.USE_REFINE_ONLY = false;
                scanConfig.USE_REFINE_SITEONLY = false;
                scanConfig.USE_OUTPUT_UPD = true;

                {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] docid_begin = DocId256.url2docId("http://news.sohu.com/", md);
                    for (int i = 16; i < docid_begin.length; ++i)
                        docid_begin[i] = 0;
                    byte[] docid_end = docid_begin.clone();
                    for (int i = 16; i < docid_end.length; ++i)
                        docid_end[i] = -1;
                }
                break;
            default:
                break;

        }
        // Must come before new Job(...), because the Job copies the Configuration when it is
        // created.
        scanConfig.toConfig(conf);

        Job job = new Job(conf, NAME + "_" + tableName);
        job.setJarByClass(UrlLibScanToUrlList.class);

        // From here on conf is the job's own copy, so the settings read below come from that copy.
        conf = job.getConfiguration();

        // No task type leaves cls other than null or ScanPartitionerBySite, so every job
        // partitions by site.
        if (cls != null)
            job.setPartitionerClass(cls);
        else
            job.setPartitionerClass(ScanPartitionerBySite.class);

        String scan_site = conf.get("sogou.scan.site", null);
        if (scan_site != null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String url = "http://" + scan_site + "/";
            byte[] docid = DocId256.url2docId(url, md);
            // Bytes 16 to 31 are set to 0x00 for the start row and 0xFF for the stop row, so the
            // document ID must be at least 32 bytes long.
            byte[] begin = docid.clone();
            for (int i = 16; i < 32; ++i)
                begin[i] = 0;
            byte[] end = docid.clone();
            for (int i = 16; i < 32; ++i)
                end[i] = -1;
            scan.setStartRow(begin);
            scan.setStopRow(end);

            System.err.println("FOR SITE ONLY " + scan_site);
        }

        // The named class is loaded by reflection and needs a public no-argument constructor; a
        // class that is not an HBase Filter fails with ClassCastException.
        String scan_filter_classname = conf.get(UrlLibScanToUrlList.USE_SCAN_FILTER, null);
        if (scan_filter_classname != null) {
            Class<?> scan_filter_class = Class.forName(scan_filter_classname);
            scan.setFilter((Filter) scan_filter_class.newInstance());
        }


        // Both branches use the same mapper and the same map output classes; only the way rows are
        // read differs.
        if (USE_SNAPSHOT) {
            TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan, ScanMapper.class, ImmutableBytesWritable.class, KeyValue.class, job);
        } else {
	    //INPUTFORMAT
            scan.setCacheBlocks(false);
            // Fetches 1000 rows per scanner call, and block caching was turned off on the line
            // above.
            scan.setCaching(1000);
            TableMapReduceUtil.initTableMapperJob(tableName, scan, ScanMapper.class, ImmutableBytesWritable.class, KeyValue.class, job);
            // Must follow initTableMapperJob, which sets its own input format; this line replaces
            // it.
            job.setInputFormatClass(NoTimeoutTableInputFormat.class);
        }

	
        // The map output classes here must match the ScanKey/ScanValue pairs that the runner
        // threads write.
        job.setReducerClass(ScanReduce.class);
        job.setMapOutputKeyClass(ScanKey.class);
        job.setMapOutputValueClass(ScanValue.class);

	//OUTPUTFORMAT class
        job.setOutputFormatClass(TextOutputFormat.class);
        // Output files are LZO-compressed through LzopCodec, so the lzo library must be on the
        // job's classpath.
        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, LzopCodec.class);

	//OUTPUTFORMAT key value
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);


        // Blocks until the job finishes, printing progress, and maps success to 0 and failure to
        // 1.
        int ret = job.waitForCompletion(true) ? 0 : 1;

        // Snapshot jobs are cleaned up after completion, whether the job succeeded or not.
        if (USE_SNAPSHOT) {
            TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
        }
        return ret;

    }

    /**
     * HBaseConfiguration.create loads the HBase settings; ToolRunner applies generic options such
     * as -D task type and flags, then calls run(), and the process exits with its result.
     */
    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        UrlLibScanToUrlList rc = new UrlLibScanToUrlList();
        System.exit(ToolRunner.run(conf, rc, args));
    }

}
