/*
 * MapReduce job that scans an HBase table and counts, for each site and resource block, how many
 * URLs were first fetched on each day. Each map call parses a row into a ProcessRecord and puts it
 * on a bounded queue read by a MapInfoLoader thread, which is also handed the runner queue. Two
 * InfoRunner threads take records, match the URL path to a block index, and write a (site, block)
 * key with a one-day histogram through the shared mapper context. Partitioning by site sends all
 * blocks of one site to one reducer, which sums the histograms and writes one text line per day.
 * In cleanup the loader is joined before the runners.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlCycle;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.selector.HostPatStats;
import com.evrovan.web.selector.urllib.selector.mapreduce.MapInfoLoader;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;
import com.evrovan.web.selector.urllib.selector.mapreduce.Runner;
import com.evrovan.web.selector.urllib.table.NoTimeoutTableInputFormat;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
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
 * Tool entry point: createSubmittableJob builds the job from the table name and the column
 * arguments, and run waits for it to finish.
 */
public class UrlLibScanToStats extends Configured implements Tool {
	/**
	 * Used as the job name prefix and as the counter group for bad rows.
	 */
	static final String NAME = "UrlLibScanToUrlList";

	/**
	 * 中间键：分站点分资源块
	 */
	static class ScanKey implements WritableComparable<ScanKey> {
		/**
		 * Keys compare by site first, then by block index, so a reducer sees each site's blocks in
		 * ascending index order.
		 */
		String site = "";
		int infoindex = 0;

		@Override
		public void readFields(DataInput in) throws IOException {
			site = in.readUTF();
			infoindex = in.readInt();
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(site);
			out.writeInt(infoindex);
		}

		@Override
		public int compareTo(ScanKey o) {
			int diff = site.compareTo(o.site);
			if (diff != 0)
				return diff;
			return infoindex - o.infoindex;
		}
	}

	/**
	 * 中间值：资源块首次抓取时间直方图
	 */
	static class ScanValue implements Writable {
		/**
		 * Maps a day string to the number of URLs first fetched that day; the TreeMap keeps days
		 * in key order, which fixes both the serialized entry order and the order of reducer
		 * output lines.
		 */
		Map<String,MutableLong> firstFetchTime=new TreeMap<String,MutableLong>();

		@Override
		public void readFields(DataInput in) throws IOException {
			// Cleared first because Hadoop reuses one instance across records; reading continues
			// until the map holds the count that write put first.
			firstFetchTime.clear();
			int count=in.readInt();
			while(firstFetchTime.size()<count) {
				String key=in.readUTF();
				long val=in.readLong();
				firstFetchTime.put(key, new MutableLong(val));
			}
		}

		@Override
		public void write(DataOutput out) throws IOException {
			// Wire format is the entry count, then each day as UTF followed by its count as a
			// long.
			out.writeInt(firstFetchTime.size());
			for(Map.Entry<String,MutableLong> entry:firstFetchTime.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeLong(entry.getValue().toLong());
			}
		}
	}

	static class ScanMapper extends TableMapper<ScanKey, ScanValue> {
		/**
		 * Set on the first exception so each task prints only one stack trace; later failures only
		 * increment the badline counter.
		 */
		private boolean hasError = false;
		Queue<Runner> runnerQueue=new LinkedList<Runner>();
		/**
		 * Bounded to 8192 records, so put in map blocks when the loader falls behind instead of
		 * buffering the whole split in memory.
		 */
		BlockingQueue<ProcessRecord> recordInfolibQueue=new ArrayBlockingQueue<ProcessRecord>(8192);
		BlockingQueue<HostPatStats> hostPatStatQueue=new LinkedBlockingQueue<HostPatStats>();
		MapInfoLoader mapInfoLoader=null;
		long progress=0;
		long parse_nanotime=0;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			// The JVM accepts this factory only once: on the local runner every map task runs in
			// one JVM, so a later task finds it set by an earlier one.
			try {
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error alreadySet) {
			}
			// The queues and the runner queue are attached before start so the loader thread sees
			// them from its first step.
			mapInfoLoader = new MapInfoLoader(context.getConfiguration());
			mapInfoLoader.setInputRecordInfolibQueue(recordInfolibQueue);
			mapInfoLoader.setOutputHostPatStatQueue(hostPatStatQueue);
			mapInfoLoader.setRunnerQueue(runnerQueue);
			//注销InfoLibLoader中对InfoLibReader和InfoLibRuntimeReader的初始化
			mapInfoLoader.getInfoLibLoader().infolibReader=null;
			mapInfoLoader.getInfoLibLoader().infolibRuntimeReader=null;
			mapInfoLoader.start();

			// Two runner threads; each gets the mapper context to write through and its own title
			// weight map.
			int NUM_RUNNERS = 2;
			for (int i = 0; i < NUM_RUNNERS ; ++i) {
				InfoRunner runner = new InfoRunner();
				runner.context = context;
				runner.titleSegWeight = MapInfoLoader.InitTitleSegWeight();
				runner.start();
				// The runners go into runnerQueue, which the loader was given above, and
				// waitForRunners later joins them in this order.
				runnerQueue.offer(runner);
			}
			System.out.println(UrlLibrary.getCurTS() + " Fin DupMapper.setup");
		}

		@Override
		public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException {
			try {
				ProcessRecord procRecord = new ProcessRecord();
				long parse_start = System.nanoTime();
				// A negative return skips the row without touching any counter.
				int rc=ProcessRecord.fromHBaseResult(row.copyBytes(),values,procRecord,true);
				long parse_end = System.nanoTime();
				parse_nanotime+=(parse_end-parse_start);
				if(rc<0)
					return;
				//-- 放入待处理队列
				try{
					// Blocks while the queue already holds 8192 records.
					recordInfolibQueue.put(procRecord);
				}catch(InterruptedException e){}
				progress++;
				if(progress%100000==0){
					System.out.println(UrlLibrary.getCurTS()+" MAPPER PROGRESS: "+progress);
				}
			} catch (Exception e) {
				if (!hasError) {
					hasError = true;
					e.printStackTrace();
				}
				context.getCounter(NAME, "badline").increment(1);
			}
			// After each row, at most one HostPatStats from the loader is polled and its pattern
			// statistics cleared; this runs even when the row was skipped or failed.
			HostPatStats hps=hostPatStatQueue.poll();
			if(hps!=null)
				hps.getPatStats().clear();
		}


		/**
		 * Queues an empty ProcessRecord after the last real row, then waits for the loader thread
		 * to finish.
		 */
		void waitForMapInfoLoader(){
			try{
				recordInfolibQueue.put(new ProcessRecord());
			}catch(InterruptedException e){}
			System.err.println("Mapper recordInfolibQueue empty put");

			try {
				mapInfoLoader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			System.err.println("Mapper mapInfoLoader joined");
		}

		/**
		 * Joins every runner in queue order; an interrupt is ignored and waiting moves on to the
		 * next runner.
		 */
		void waitForRunners(){
			while(runnerQueue.peek()!=null){
				Runner runner=runnerQueue.poll();
				try {
					runner.join();
				} catch (InterruptedException e) {
				}
			}
			System.err.println("Mapper runners joined");
		}

		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			System.out.println("MAPPER\t"+parse_nanotime);
			System.err.println("Mapper Enter cleanup");
			super.cleanup(context);

			// Loader first, then runners, so every record the loader handed on has been processed
			// and written through the context before cleanup returns.
			waitForMapInfoLoader();
			waitForRunners();
		}
	}

	static class ScanCombiner extends Reducer<ScanKey, ScanValue, ScanKey, ScanValue> {
		@Override
		protected void reduce(ScanKey key, Iterable<ScanValue> values, Context context)
						throws IOException, InterruptedException {
			// Sums per-day counts across all values for the key; for example {A:2} and {A:1, B:4}
			// give {A:3, B:4}.
			ScanValue finalVal=new ScanValue();
			for (ScanValue val : values) {
				for(Map.Entry<String,MutableLong> entry:val.firstFetchTime.entrySet()) {
					MutableLong ml=finalVal.firstFetchTime.get(entry.getKey());
					if(ml==null) {
						ml=new MutableLong(0);
						finalVal.firstFetchTime.put(entry.getKey(), ml);
					}
					ml.add(entry.getValue().toLong());
				}
			}
			context.write(key, finalVal);
		}
	}

	static class ScanPartitionerBySite extends Partitioner<ScanKey, ScanValue> {
		@Override
		public int getPartition(ScanKey key, ScanValue value, int numPartitions) {
			// Only the site is hashed, so every block index of a site reaches the same reducer.
			// Masking with Integer.MAX_VALUE clears the sign bit so a negative hash still gives a
			// valid partition: hashCode -5 becomes 2147483643, which with 4 partitions gives 3.
			return (key.site.hashCode() & Integer.MAX_VALUE)%numPartitions;
		}
	}

	static class ScanReduce extends Reducer<ScanKey, ScanValue, Text, Text> {
		static final int LIMIT=1000000;

		@Override
		protected void reduce(ScanKey key, Iterable<ScanValue> values, Context context)
						throws IOException, InterruptedException {
			System.err.println("KEY: "+key.infoindex);
			int count=0;

			// Merges the histograms the same way as the combiner, then writes one line per day
			// with key "site<TAB>index" and value "day<TAB>count".
			ScanValue finalVal=new ScanValue();
			for (ScanValue val : values) {
				for(Map.Entry<String,MutableLong> entry:val.firstFetchTime.entrySet()) {
					MutableLong ml=finalVal.firstFetchTime.get(entry.getKey());
					if(ml==null) {
						ml=new MutableLong(0);
						finalVal.firstFetchTime.put(entry.getKey(), ml);
					}
					ml.add(entry.getValue().toLong());
				}
			}
			for(Map.Entry<String,MutableLong> entry:finalVal.firstFetchTime.entrySet()) {
				context.write(new Text(key.site+"\t"+key.infoindex), new Text(entry.getKey()+"\t"+entry.getValue()));
			}
		}
	}

	/**
	 * Runner针对一条记录的计算
	 */
	static class InfoRunner extends Runner {
		UrlCycle urlCycle = null;
		long progress=0;
		Mapper.Context context=null;

		Ranker ranker = new Ranker();

		Map<String,Double> titleSegWeight = null;

		Map<Integer, MutableInt> refineInfoMap=new TreeMap<Integer,MutableInt>();
		Map<String, MutableInt> refineSiteMap=new HashMap<String,MutableInt>();
		Set<Integer> refineNotSet=new TreeSet<Integer>();
		/**
		 * Accumulated nanoseconds spent finding the block index; printed together with
		 * rank_nanotime when the runner ends.
		 */
		long match_nanotime=0;
		long rank_nanotime=0;

		@Override
		public void run() {
			System.out.println(getClass() + "-" + getId() + " started");
			// The digest is only used to derive a default block ID for URLs whose path matches no
			// block; if MD5 is unavailable, md stays null.
			MessageDigest md=null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			while (true) {
				ProcessRecord record=null;
				try {
					// An interrupt is ignored and the take retried, so the runner stops only on an
					// end record.
					record = getRecordQueue().take();
				} catch (InterruptedException e1) {
					continue;
				}
				// A null record, or one with no inner record, ends the loop after printing this
				// runner's accumulated timings.
				if (record == null || record.getRecord()==null) {
					System.out.println(getClass() + "-" + getId()+"\t"+match_nanotime+"\t"+rank_nanotime);
					System.out.println(getClass() + "-" + getId() + " ended");
					break;
				}
				String url = record.getRecord().url;
				if(url!=null) {
         			//-- 计算资源块特征
    				//-- 获取资源块
    				long match_start = System.nanoTime();
    				URLUtils.getDomainWithoutPort(url);
    				int infoindex = 0;
    				MutableLong match_flags = new MutableLong(0L);
    				InfoEntry infoEntry = InfoLibrary.infoEntryDefault;
    				PropBase infoProp = PropBase.DEFAULT;
    				int pos_start = url.indexOf('/',8) + 1;
    				int pos_end = url.indexOf('?', pos_start);
    				String path = "";
    				if (pos_end > 0)
    					path = url.substring(pos_start,pos_end);
    				else
    					path = url.substring(pos_start);
    				// A positive index means the path matched a block in the host's infolib; then
    				// that block's entry and last property replace the defaults, and the default
    				// property stays if the block has none.
    				infoindex = record.getHostPatStats().getInfolib().getInfoidxForPath(path, match_flags);
    				if (infoindex > 0) {
    					infoEntry      = record.getHostPatStats().getInfolib().getInfoEntry(infoindex);
    					infoProp       = record.getHostPatStats().getPatStats().get(infoindex).getLastProp();
    					if (infoProp == null)
    						infoProp = PropBase.DEFAULT;
    				}
					long match_end = System.nanoTime();
					match_nanotime+=(match_end-match_start);

    				RankerParam rankerParam = new RankerParam();
    				if (record.getPatStatForSite() != null && record.getPatStatForSite().getLastProp() != null)
    					rankerParam.setSiteProp(record.getPatStatForSite().getLastProp());
    				else
    					rankerParam.setSiteProp(PropBase.DEFAULT);

    				if (record.getPatStatForDomain().getLastProp() != null)
    					rankerParam.setDomainProp(record.getPatStatForDomain().getLastProp());
    				else
    					rankerParam.setDomainProp(PropBase.DEFAULT);
    				ScanKey key=new ScanKey();
    				key.site=record.getSite();
    				// Unmatched URLs fall into a per-site default block whose ID is computed from
    				// the site name with the MD5 digest.
    				if(infoindex>0)
    					key.infoindex=infoindex;
    				else
    					key.infoindex=InfolibUtility.getDefaultID(md, record.getSite());
    				ScanValue value=new ScanValue();
    				// buildProperty runs before firstProperty is read; the first fetch time in
    				// seconds becomes a day string, and the value counts this URL once for that
    				// day.
    				record.buildProperty();
    				int first_time_day=record.getRecord().firstProperty.getFirstFetchTime();
    				String dt=UrlLibrary.sec2day(first_time_day);
    				value.firstFetchTime.put(dt, new MutableLong(1));
    				try {
						// Both runners write through the same mapper context, so their writes are
						// serialized on it.
						synchronized (context) {
							context.write(key, value);
						}
					} catch (IOException | InterruptedException e) {
					}
    				progress++;
    				if(progress%100000==0){
    					System.out.println(UrlLibrary.getCurTS()+" DupRunner-"+getId()+" PROGRESS: "+progress);
    				}
				}
				//--- 将hps标记为处理完毕
				record.getHostPatStats().procRecordCount.incrementAndGet();
			}
		}
	}

	public static Job createSubmittableJob(Configuration conf, String[] args)
			throws IOException, NoSuchAlgorithmException {
		String tableName = args[0];
		Job job = new Job(conf, NAME+"_"+tableName);
		job.setJarByClass(UrlLibScanToStats.class);
		StringBuilder sb = new StringBuilder();
		// Arguments after the table name are joined with spaces; columnoffset keeps a space from
		// being added before the first one.
		int columnoffset=1;

		for (int i = 1; i < args.length; i++) {
			if (i > columnoffset)
				sb.append(" ");
			sb.append(args[i]);
		}
		Scan scan = new Scan();
		// Rows fetched per scanner round trip.
		scan.setCaching(1000);

		Path outputDir = new Path(conf.get("sogou.output.dir", null));
		if (sb.length() > 0) {
			// Each column argument is either a family, which adds the whole family, or
			// family:qualifier, which adds one column; with no column arguments the scan reads
			// every column.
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

		// An optional part number limits the scan by the high 4 bits of the row's first byte: part
		// 3 scans from 0x30 up to 0x40. Part 15 sets no stop row, so the scan runs to the table
		// end; parts above 15 throw.
		String scan_part = conf.get("sogou.scan.part", null);
		if (scan_part != null && scan_part.length() > 0) {
			int i = Integer.parseInt(scan_part);
			byte[] begin = new byte[1];
			begin[0] = (byte)(i<<4);
			scan.setStartRow(begin);

			if (i < 15) {
				byte[] end = new byte[1];
				end[0] = (byte)((i+1)<<4);
				scan.setStopRow(end);
			} else if (i != 15) {
				throw new IOException("Illegal sogou.scan.part");
			}
		}

		// The site option is applied after the part limits, so it replaces both rows: the range
		// covers rows whose first 16 bytes match the docid of the site's root URL, with the
		// remaining bytes going from all 0 to all 0xFF.
		String scan_site = conf.get("sogou.scan.site", null);
		if (scan_site != null) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			String url="http://"+scan_site+"/";
			byte[] docid = DocId256.url2docId(url,md);
			byte[] begin = docid.clone();
			for (int i = 16; i < 32; i++)
				begin[i] = 0;
			byte[] end = docid.clone();
			for (int i = 16; i < 32; i++)
				end[i] = -1;
			scan.setStartRow(begin);
			scan.setStopRow(end);
			job.setJobName(NAME+"_"+tableName+"_"+scan_site);
		}

		if(USE_SNAPSHOT){
			//-- 以snapshot为数据源
			TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan,
					ScanMapper.class, ImmutableBytesWritable.class, KeyValue.class, job);
		}else{
			//-- 直接以hbase为数据源
			TableMapReduceUtil.initTableMapperJob(tableName, scan,
					ScanMapper.class, ImmutableBytesWritable.class, KeyValue.class, job);
			job.setInputFormatClass(NoTimeoutTableInputFormat.class);
		}
		// These calls come after the init call above, so they replace its
		// ImmutableBytesWritable/KeyValue map output classes and the shuffle carries ScanKey and
		// ScanValue.
		job.setReducerClass(ScanReduce.class);
		job.setMapOutputKeyClass(ScanKey.class);
		job.setMapOutputValueClass(ScanValue.class);

		TextOutputFormat.setOutputPath(job, outputDir);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		return job;
	}

	/**
	 * Fixed to false here, so both run and createSubmittableJob take the direct table path.
	 */
	static boolean USE_SNAPSHOT = false;

	/*
	 * @param args The command line parameters.
	 */
	@Override
	public int run(String[] args) throws Exception {
		Job job = createSubmittableJob(getConf(), args);
		// In snapshot mode, cleanup runs after the job ends, whether it succeeded or not.
		int ret = job.waitForCompletion(true) ? 0 : 1;
		if(USE_SNAPSHOT){
			TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
		}
		return ret;
	}

	/*
	 * @param args The command line parameters.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		UrlLibScanToStats rc = new UrlLibScanToStats();
		// ToolRunner applies generic command-line options to the HBase configuration before
		// calling run.
		System.exit(ToolRunner.run(conf, rc, args));
  }
}
