/*
 * Scans the url_lib HBase table inside this JVM and feeds each row to a ScanMapper through a
 * hand-built mapper context instead of a submitted job. The mapper parses rows into ProcessRecords
 * and puts them on a bounded queue read by a MapInfoLoader thread. That thread is also handed a
 * HostPatStats output queue and the queue of four InfoRunner threads. Each runner takes records
 * from its own queue, works out a cycle and an info index, may filter and rank the record, and
 * writes a ScanKey/ScanValue pair to a context whose record writer discards it. Static flags set
 * from TASK_TYPE in createSubmittableJob steer every runner, so they must be set before
 * ScanMapper.setup starts the threads.
 */
package com.evrovan.web.selector.urllib.utils;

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
import com.evrovan.web.selector.urllib.selector.mapreduce.MapInfoLoader;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;
import com.evrovan.web.selector.urllib.selector.mapreduce.Runner;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.map.WrappedMapper;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlLibScanToUrlListPF extends Configured implements Tool {
	/**
	 * Also used as the counter group for rows that throw in ScanMapper.map.
	 */
	final static String NAME = "UrlLibScanToUrlList";
	/**
	 * Passed to UrlCycle.getUrlCycle as the cycle count and used as the first modulus in
	 * ScanPartitioner; the TEST task lowers it to 16.
	 */
	static int CYCLE_NUM = 4096;
	static boolean USE_SNAPSHOT = false;
	
	/**
	 * Each value selects which InfoRunner flags createSubmittableJob sets before the scan starts.
	 */
	enum TaskType {
		TEST,
		URL_INDEX_WITH_FULL,
		URL_ALL_WITH_FULL,
		URL_REFINE_WITH_NONE,
	}; 
	static TaskType TASK_TYPE = TaskType.TEST;

    /**
     * Builds the Scan, sets the static task flags, then runs the whole scan in-process through
     * ScanMapper and returns null rather than a Job.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException, NoSuchAlgorithmException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        // args[0] is skipped; the rest are joined with spaces and split again as column specs,
        // e.g. {"x", "f", "f:q"} gives "f f:q", so family f is added whole and column f:q is added
        // alone.
        int columnoffset = 1;

        for (int i = columnoffset; i < args.length; i++) {
          if (i > columnoffset) {
            sb.append(" ");
          }
          sb.append(args[i]);
        }
        Scan scan = new Scan();
        // The configured value is used only when it exceeds the Scan's current batch; the -1
        // default never does, so 10000 applies.
        int batch = conf.getInt("sogou.scan.batch", -1);
        if (batch > scan.getBatch())
        	scan.setBatch(batch);
        else
        	scan.setBatch(10000);
        
        // Same rule as batch: an unset or small caching value falls back to 10000.
        int caching = conf.getInt("sogou.scan.caching", -1);
        if (caching > scan.getCaching())
        	scan.setCaching(caching);
        else
        	scan.setCaching(10000);
        
        if (sb.length() > 0) {
          for (String columnName : sb.toString().split(" ")) {
            String[] fields = columnName.split(":");
            if (fields.length == 1) {
              scan.addFamily(Bytes.toBytes(fields[0]));
            } else {
              scan.addColumn(Bytes.toBytes(fields[0]),
                  Bytes.toBytes(fields[1]));
            }
          }
        }
        
        switch(TASK_TYPE) {
        case TEST:
        	USE_SNAPSHOT = false;
        	InfoRunner.USE_INDEX_ONLY = false;
    		InfoRunner.USE_INFOINDEX = true;
    		InfoRunner.USE_REFINE_ONLY = false;
    		CYCLE_NUM = 16;
            // TEST narrows the scan to keys that share their first 16 bytes with one URL's docid:
            // the bytes after those 16 are set to 0 for the start row and to 0xFF (-1) for the
            // stop row.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] docid_begin = DocId256.url2docId("http://news.sohu.com/", md);
            for (int i = 16; i < docid_begin.length; ++i)
            	docid_begin[i] = 0;
            byte[] docid_end = docid_begin.clone();
            for (int i = 16; i < docid_end.length; ++i)
            	docid_end[i] = -1;
            scan.setStartRow(docid_begin);
            scan.setStopRow(docid_end);
        	break;
        case URL_INDEX_WITH_FULL:
    		InfoRunner.USE_INDEX_ONLY = true;
    		break;
        case URL_ALL_WITH_FULL:
    		InfoRunner.USE_INDEX_ONLY = false;
    		break;
        // Refine-only mode keeps the per-index filter and turns ranking off, so every written
        // value has weight 0.
        case URL_REFINE_WITH_NONE:
    		InfoRunner.USE_INDEX_ONLY = false;
    		InfoRunner.USE_INFOINDEX = true;
    		InfoRunner.USE_RANKING = false;
    		InfoRunner.USE_REFINE_ONLY = true;
        }
        
        // A part number selects one of 16 key ranges by the high nibble of the first key byte,
        // e.g. 3 gives start 0x30 and stop 0x40; 15 gives start 0xF0 with no stop row, so the scan
        // runs to the table end; values above 15 throw.
        String scan_part = conf.get("sogou.scan.part", null);
        if (scan_part != null && scan_part.length() > 0) {
        	int i = Integer.parseInt(scan_part);
        	byte[] begin = new byte[1];
        	begin[0] = (byte) (i<<4);
            scan.setStartRow(begin);
            if (i < 0xf) {
            	byte[] end = new byte[1];
            	end[0] = (byte) ((i+1)<<4);
                scan.setStopRow(end);
            } else if (i != 0xf) {
            	throw new IOException("Illegal sogou.scan.part");
            }
        }
        
        HTable table = new HTable(conf, "url_lib");
        ResultScanner scanner = table.getScanner(scan);
        Result result = null;
        ScanMapper mapper = new ScanMapper();
        // The context wraps a MapContextImpl with a new TaskAttemptID and MyRecordWriter, so every
        // context.write from the runners ends in MyRecordWriter, which drops the pair.
        Mapper.Context context = new WrappedMapper<ImmutableBytesWritable, Result, ScanKey, ScanValue>().getMapContext(
        		new MapContextImpl<ImmutableBytesWritable, Result, ScanKey, ScanValue>(conf, new TaskAttemptID(), null, new MyRecordWriter(), null, null, null));
        mapper.setup(context);
        
        // Each row is handed to map in scan order; cleanup then blocks until the loader and all
        // runners have finished.
        while ((result = scanner.next()) != null) {
        	mapper.map(new ImmutableBytesWritable(result.getRow()), result, context);
        }
        mapper.cleanup(context);
        
        return null;
      }
    
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        // The null Job is ignored; the work is already done when createSubmittableJob returns.
        Job job = createSubmittableJob(conf, args);
        
		return 0;
    }
    
    public static void main(String[] args) throws Exception {
		UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
    	
        Configuration conf = HBaseConfiguration.create();
        // ScanMapper.setup opens this path as a URL through the Hadoop stream handler factory and
        // builds each runner's UrlCycle from it.
        conf.set("com.evrovan.web.selector.cycle.bigsite", "hdfs://hdfs.example:6230/user/demo/bigsite.lst");
        UrlLibScanToUrlListPF rc = new UrlLibScanToUrlListPF();
        ToolRunner.run(conf, rc, args);
    }
    
	/**
	 * Worker thread that turns queued ProcessRecords into ScanKey/ScanValue pairs; the static
	 * flags are shared by all runners, the instance fields belong to one runner.
	 */
	static class InfoRunner extends Runner {
		static boolean USE_INDEX_ONLY = true;
		static boolean USE_REFINE_ONLY = true;
		static boolean USE_RANKING = true;
		static boolean USE_INFOINDEX = true;
		
        UrlCycle urlCycle = null;
		long progress = 0;
		Mapper.Context context = null;
        Ranker ranker = new Ranker();
        Map<String, Double> titleSegWeight = null;
        /**
         * Caches of info indices already judged worth keeping or skipping for refineSite; they are
         * cleared whenever the site changes, so they only help while one site's records arrive in
         * a row.
         */
        Set<Integer> refineSet = new TreeSet<Integer>();
        Set<Integer> refineNotSet = new TreeSet<Integer>();
        String refineSite = null;
        /**
         * Nanoseconds accumulated for path matching and for ranking, printed when the runner ends.
         */
        long match_nanotime = 0;
        long rank_nanotime = 0;
        
		@Override
		public void run() {
			int handleCount = 0;
			System.out.println(this.getClass() + "-" + getId() + " started");
			while (true) {
				ProcessRecord record = null;
				try {
					// take blocks until a record arrives; an interrupt is ignored and the loop
					// waits again.
					record = getRecordQueue().take();
				} catch (InterruptedException e) {
					continue;
				}
				handleCount += 1;
				// A record carrying no UrlRecord is the end marker: the runner prints its timings
				// and count and stops.
				if (record == null || record.getRecord() == null) {
					System.out.println(this.getClass() + "-" + getId()
							+ "\t"
							+ match_nanotime + "\t" + rank_nanotime); 
					
					System.out.println(this.getClass() + "-" + getId()
							+ " ended" + "\t" + handleCount);
					// no more data
					return;
				}

				final String url = record.getRecord().url;
				if (url != null) {
					int rc = record.buildProperty();
					if(rc >= 0) {
                        // 1st: useIndexOnly
                        if (USE_INDEX_ONLY) {
                            LaProperty la = record.getRecord().laProperty;
                			if (la == null || (! la.isFastIndex() && ! la.isNormIndex())) {
                				record.getHostPatStats().procRecordCount.incrementAndGet();
                				continue;
                			}
                        }

                        long match_start = System.nanoTime();
                        String host = URLUtils.getDomainWithoutPort(url);
                        // The cycle is derived from host and URL with CYCLE_NUM slots and cast to
                        // short for the key.
                        short cycle = (short) urlCycle.getUrlCycle(host, url, CYCLE_NUM);
                        int infoindex = 0;
                        MutableLong match_flags = new MutableLong(0);
                        InfoEntry infoEntry = InfoLibrary.infoEntryDefault;
                        PropBase infoProp = PropBase.DEFAULT;
                        if (USE_INFOINDEX) {
                        	// http://site/path?query // skip ?query 
                            int pos_start = url.indexOf('/', 8) + 1;
                            int pos_end = url.indexOf('?', pos_start);
                            String path = "";
                            if (pos_end > 0)
                                path = url.substring(pos_start, pos_end);
                            else
                                path = url.substring(pos_start);

	                       	// An index of 0 means no pattern matched, so the default entry and
	                       	// property stay in place; match_flags is filled by the lookup and
	                       	// later passed to the ranker.
	                       	infoindex = record.getHostPatStats().getInfolib().getInfoidxForPath(path, match_flags);
	                       	if (infoindex > 0) {
	                       		infoEntry = record.getHostPatStats().getInfolib().getInfoEntry(infoindex);
		                       	infoProp = record.getHostPatStats().getPatStats().get(infoindex).getLastProp();
		                       	if (infoProp == null)
		                       		infoProp = PropBase.DEFAULT;
	                       	}
                        }
                        long match_end = System.nanoTime();
                        match_nanotime += match_end - match_start;
                        
                        RankerParam rankerParam = new RankerParam();
                        // Missing site or domain properties fall back to PropBase.DEFAULT so the
                        // ranker always gets a value.
                        if (record.getPatStatForSite() != null && record.getPatStatForSite().getLastProp() != null)
                        	rankerParam.setSiteProp(record.getPatStatForSite().getLastProp());
                        else
                        	rankerParam.setSiteProp(PropBase.DEFAULT);
                        if (record.getPatStatForDomain().getLastProp() != null)
                        	rankerParam.setDomainProp(record.getPatStatForDomain().getLastProp());
                        else
                        	rankerParam.setDomainProp(PropBase.DEFAULT);
			
                        // 2nd: refine only, decided once per info index of a host
                        if (USE_REFINE_ONLY) {
	                        // The caches hold decisions for one site only, so they are reset when
	                        // a record from another site arrives.
	                        if (!record.getSite().equals(refineSite)) {
	                        	refineSet.clear();
	                        	refineNotSet.clear();
	                        	refineSite = record.getSite();
	                        }
	                        boolean skip = true;
	                        if (refineSet.contains(infoindex)) {
	                        	skip = false;
	                        } else if (refineNotSet.contains(infoindex)) {
	                        	skip = true;
	                        } else {
	                        	HostPatStats hps = record.getHostPatStats();
	                        	System.out.println("HPS.TYPE=" + hps.getType());
	                        	// For type 32 the site's old success, failure and filtered counts
	                        	// decide, e.g. 600 + 300 + 200 = 1100 is over 1024, so the index
	                        	// is kept; exactly 1024 is skipped. Types other than 32 or 16
	                        	// leave skip true and cache nothing, so the record is dropped and
	                        	// the check runs again next time.
	                        	if (hps.getType() == 32) {
		                        	long total = rankerParam.getSiteProp().baseEntry.oldSuccNum.get()
		                        			+ rankerParam.getSiteProp().baseEntry.oldFailNum.get()
		                        			+ rankerParam.getSiteProp().baseEntry.oldFiltNum.get();
		                        	if (total > 1024) {
		                        		skip = false;
		                        		refineSet.add(infoindex);
		                        	}
		                        	else
		                        		refineNotSet.add(infoindex);
	                        	} else if (hps.getType() == 16) {
		                        	ConcurrentMap<Integer, PatStatWritable> patStatMap = hps.getPatStats();
		                        	long site_total = rankerParam.getSiteProp().baseEntry.oldSuccNum.get()
		                        			+ rankerParam.getSiteProp().baseEntry.oldFailNum.get()
		                        			+ rankerParam.getSiteProp().baseEntry.oldFiltNum.get();
		                        	long pat_total = infoProp.baseEntry.oldSuccNum.get()
		                        			+ infoProp.baseEntry.oldFailNum.get()
		                        			+ infoProp.baseEntry.oldFiltNum.get();
		                        	long pat_not_exact = infoProp.baseEntry.matchNotExact.get();
		                        	long pat_parent_total_with_sub = 0;
		                        	Set<Integer> infoWithChildren = new HashSet<Integer>();
		                        	// Sums the old success, failure and filtered counts over the
		                        	// index set filled by getAllChildrenIndices, skipping entries
		                        	// with no stats; that sum and the pattern's matchNotExact
		                        	// count feed the significance test.
		                        	hps.getInfolib().getAllChildrenIndices(infoindex, infoWithChildren);
		                        	for (int infoidx : infoWithChildren) {
		                        		PatStatWritable patStat = patStatMap.get(infoidx);
		                        		if (patStat == null || patStat.getLastProp() == null)
		                        			continue;
		                        		pat_parent_total_with_sub += patStat.getLastProp().baseEntry.oldSuccNum.get();
		                        		pat_parent_total_with_sub += patStat.getLastProp().baseEntry.oldFailNum.get();
		                        		pat_parent_total_with_sub += patStat.getLastProp().baseEntry.oldFiltNum.get();
																}
		                        	boolean isSig = InfolibUtility.IsSignificant(pat_not_exact, pat_parent_total_with_sub);
		                        	if (isSig) {
		                        		skip = false;
		                        		refineSet.add(infoindex);
		                        		System.out.println("Sig Pat: " + infoindex);
		                        	}
		                        	else {
		                        		refineNotSet.add(infoindex);
                        				System.out.println("Not Sig Pat: " + infoindex);
		                        	}
	                        	}//if hps.getType() == 16
	                        }
	                        // Skipped records are counted before continue, because the count at
	                        // the loop end is not reached.
	                        if (skip) {
	                        	record.getHostPatStats().procRecordCount.incrementAndGet();
	                        	continue;
	                        }
                        }//USE_REFINE_ONLY
                        
                        // The key orders output by cycle first, then by info index.
                        ScanKey key = new ScanKey();
                        key.cycle = cycle;
                        key.infoindex = infoindex;
                        ScanValue value = new ScanValue();
                        value.record = record.getRecord();
                        rankerParam.setInfoEntry(infoEntry);
                        rankerParam.setUrlRecord(value.record);
                        rankerParam.setInfoProp(infoProp);
                        rankerParam.setTitleSegWeight(titleSegWeight); 
                        if (record.getRecord().fetchProperty.getFailureFirstTime() > 0)
                        	rankerParam.use_dead_model = false;
                        else
                        	rankerParam.use_dead_model = false;

										rankerParam.match_flags = match_flags.longValue();
                        rankerParam.getUrlRecord().firstProperty.setSendTime(0);

                        // With ranking off, weight is 0 and rank_result keeps its 0 default.
                        long rank_start = System.nanoTime();
                        if (USE_RANKING) {
                        	RankerResult rr = ranker.get_update_rank(record.getSite(), record.getRecord().url, rankerParam);
                        	value.weight = rr.weight;
                        	value.rank_result = rr.flags;
                        } else {
                        	value.weight = 0;
                        }
                        long rank_end = System.nanoTime();
                        rank_nanotime += rank_end - rank_start;
                        
                        try {
							// Behind the hand-built context this write goes to MyRecordWriter,
							// which keeps nothing.
							context.write(key, value);
						} catch (IOException | InterruptedException e) {}
					
						// Counts written pairs per runner and logs one line with the current URL
						// every 100000 pairs.
						progress += 1;
						if (progress % 100000 == 0) {
							System.out.println(UrlLibrary.getCurTS() + " DupRunner-" + getId() + " PROGRESS: " + progress);
                            System.out.println(cycle + "\t" + url);
                        }
					}
				}
				// Records reaching the loop end, including those with a null URL or a negative
				// buildProperty result, are counted here; every path that continues earlier counts
				// itself, so each record is counted once.
				record.getHostPatStats().procRecordCount.incrementAndGet();
			}
		}
	}
	
	/**
	 * Receives every pair written through the hand-built context and discards it; close does
	 * nothing either.
	 */
	static class MyRecordWriter extends RecordWriter<ScanKey, ScanValue> {

		@Override
		public void write(ScanKey key, ScanValue value) throws IOException,
				InterruptedException {
		}

		@Override
		public void close(TaskAttemptContext context) throws IOException,
				InterruptedException {
		}
		
	}
	
	/**
	 * Serialized as a short cycle followed by an int info index; readFields must keep that order.
	 */
	static class ScanKey implements WritableComparable<ScanKey> {
		short cycle = 0;
		int infoindex = 0;

		@Override
		public void readFields(DataInput in) throws IOException {
			cycle = in.readShort();
			infoindex = in.readInt();
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeShort(cycle);
			out.writeInt(infoindex);
		}
		
		@Override
		public int compareTo(ScanKey o) {
			if (cycle < o.cycle) return -1;
			if (cycle > o.cycle) return 1;
			return infoindex - o.infoindex;
		}
		
	}
	
	/**
	 * Producer side: parses rows and feeds the loader's queue, then in cleanup ends and joins the
	 * loader and runner threads.
	 */
	static class ScanMapper extends TableMapper<ScanKey, ScanValue> {
		private boolean hasError = false;
		
		static final String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";

		/**
		 * Filled in setup, shared with the MapInfoLoader, and drained by waitForRunners.
		 */
		Queue<Runner> runnerQueue = new LinkedList<Runner>();
		
		/**
		 * Bounded at 8192, so map blocks in put while the loader is behind.
		 */
		BlockingQueue<ProcessRecord> recordInfolibQueue = new ArrayBlockingQueue<ProcessRecord>(8192); 
		/**
		 * Receives HostPatStats from the loader; map takes at most one per row and clears its
		 * pattern stats to free memory.
		 */
		BlockingQueue<HostPatStats> hostPatStatQueue = new LinkedBlockingQueue<HostPatStats>();
		
		MapInfoLoader mapInfoLoader = null;
		
		long progress = 0;
                long parse_nanotime = 0;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			
			// Register the URL with this handler
			try {
				// URL.setURLStreamHandlerFactory may be called only once per JVM and throws an
				// Error on later calls, which is caught here.
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error alreadySet) {
				// set by an earlier task in this JVM: it serves this one too
			}
			
			String bigsite_file = context.getConfiguration().get(CYCLE_BIGSITE, "");
			
			//start MapInfoLoader
			mapInfoLoader = new MapInfoLoader(context.getConfiguration());

			mapInfoLoader.setInputRecordInfolibQueue(recordInfolibQueue);
			mapInfoLoader.setOutputHostPatStatQueue(hostPatStatQueue);
			mapInfoLoader.setRunnerQueue(runnerQueue);

			mapInfoLoader.getInfoLibLoader().infolibReader = null;
			mapInfoLoader.getInfoLibLoader().infolibRuntimeReader = null;
			
			mapInfoLoader.start();

			//start four InfoRunners
			for (int i=0; i<4; ++i) {
				InfoRunner runner = new InfoRunner();
				runner.context = context;
                runner.titleSegWeight = MapInfoLoader.InitTitleSegWeight();
				runner.setRecordQueue(new ArrayBlockingQueue<ProcessRecord>(128));
                InputStream in = new URL(bigsite_file).openStream();
                runner.urlCycle = UrlCycle.buildFromInputStream(in);
                IOUtils.closeStream(in);

				runner.start();
				// Runners are queued only after starting, in start order, for the loader and for
				// waitForRunners.
				runnerQueue.offer(runner);
			}

			System.out.println(UrlLibrary.getCurTS() + " Fin DupMapper.setup");
			
		}

		// map
		@Override
		public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException {
			try {
				ProcessRecord procRecord = new ProcessRecord();
                                long parse_start = System.nanoTime();
				// The row key is copied because the writable's buffer can be shared; a negative
				// result drops the row without counting it.
				int rc = ProcessRecord.fromHBaseResult(row.copyBytes(), values, procRecord, false);
                                long parse_end = System.nanoTime();
                                parse_nanotime += parse_end - parse_start;
				if (rc < 0) return;
				
				try {
					// An interrupt during put drops this record.
					recordInfolibQueue.put(procRecord);
				} catch (InterruptedException e) {}
				
				progress += 1;
				if (progress % 100000 == 0) {
					System.out.println(UrlLibrary.getCurTS() + " MAPPER PROGRESS: " + progress);
				}
			} catch (Exception e) {
				if (!hasError) {
					hasError = true;
					e.printStackTrace();
				}
				context.getCounter(NAME, "badline").increment(1);
			}
			
			// try to free one HostPatStat obj
			HostPatStats hps = hostPatStatQueue.poll();
			if (hps != null) {
				hps.getPatStats().clear();
			}
		}

		/**
		 * Puts an empty ProcessRecord on the loader's queue as an end marker, then waits for the
		 * loader thread to exit.
		 */
		void waitForMapInfoLoader() {
			try {
				recordInfolibQueue.put(new ProcessRecord());
			} catch (InterruptedException e) {}
			System.err.println("Mapper recordInfolibQueue empty put");

			try {
				mapInfoLoader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			System.err.println("Mapper mapInfoLoader joined");
		}
		
		/**
		 * Joins runners in the order they were queued; a runner's queue entry is removed before
		 * its join.
		 */
		void waitForRunners() {
			while (runnerQueue.peek() != null) {
				Runner runner = runnerQueue.poll();
				try {
					runner.join();
				} catch (InterruptedException e) {}
			}
			System.err.println("Mapper runners joined");
		}
		
		// cleanup, submit the remaining
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			System.out.println("MAPPER\t" + parse_nanotime);
			
			System.err.println("Mapper Enter cleanup");
			
			super.cleanup(context);
			
			// The loader is ended and joined before the runners are joined.
			waitForMapInfoLoader();
			
			waitForRunners();
		}
	}

	/**
	 * Partitions by cycle, e.g. cycle 10 with CYCLE_NUM 16 and 4 partitions gives partition 2; the
	 * info index does not affect placement.
	 */
	static class ScanPartitioner extends Partitioner<ScanKey, ScanValue> {

		@Override
		public int getPartition(ScanKey key, ScanValue value,
				int numPartitions) {
			return key.cycle % CYCLE_NUM % numPartitions;
		}
		
	}

	/**
	 * Writes one text line per value, keyed "cycle-infoindex" (e.g. "3-7"), with the weight, the
	 * rank flags in hex and the record's text dump.
	 */
	static class ScanReduce extends Reducer<ScanKey, ScanValue, Text, Text> {

		@Override
		protected void reduce(ScanKey key, Iterable<ScanValue> values,
				Reducer<ScanKey, ScanValue, Text, Text>.Context context)
				throws IOException, InterruptedException {
			for (ScanValue value : values) {
				context.write(new Text(key.cycle + "-" + key.infoindex), new Text(value.weight + "\t" + Long.toHexString(value.rank_result) + "\t" + value.record.toTextDumpString()));
			}
		}
		
	}

	/**
	 * Serialized as weight, rank flags, then the record; readFields makes a new UrlRecordV2 on
	 * every call, and write needs a non-null record.
	 */
	static class ScanValue implements Writable {
		double weight = 0;
		long rank_result = 0;
		UrlRecordV2 record = null;
		
		@Override
		public void readFields(DataInput in) throws IOException {
			weight = in.readDouble();
			rank_result = in.readLong();
			record = new UrlRecordV2();
			record.readFields(in);
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeDouble(weight);
			out.writeLong(rank_result);
			record.write(out);
		}

	}
}
