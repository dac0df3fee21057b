/*
 * Builds and runs a MapReduce job that scans one row range of an HBase URL table, ranks each URL
 * and keeps heaps of ranked records per URL pattern. The mapper flushes its heaps whenever a row's
 * domain differs from the previous row's. It then looks up that domain's pattern library in a
 * MapFile and rebuilds the heaps. Each row becomes a UrlRecordV2, is matched to a pattern index,
 * ranked, and added to that index's heap. The combiner and reducer merge heaps that share an
 * "index-domain" key. The reducer writes the kept records to "upd" and the merged base info to
 * "info".
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;
import com.evrovan.web.selector.urllib.property.UserProperty;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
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
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * A Tool. run builds the job through createSubmittableJob, waits for it, and then cleans up the
 * snapshot job setup.
 */
@Deprecated
public class UrlLibSelectToUpdate implements Tool {
	/********************** Mapper ********************/
	// 读取HBase的url属性表, 按域名加载infolib, 用ranker计算每个url的权重并按 index-域名 分组输出
	static class UrlLibScanMapper extends TableMapper<Text, PatStatWritable> {

		/**
		 * infolibReader is keyed by the reversed domain. infolibRuntimeReader is keyed by
		 * "index-domain".
		 */
		MapFile.Reader infolibReader = null;
		MapFile.Reader infolibRuntimeReader = null;
		/**
		 * Starts empty, so the first row always takes the domain-switch branch; flushing the
		 * still-empty curPatStat at that point writes nothing.
		 */
		String curHost = "";
		InfoLibrary curInfoLib = null;
		/**
		 * A TreeMap, so writeCurPatStat emits heaps in ascending index order.
		 */
		TreeMap<Integer, PatStatWritable> curPatStat = new TreeMap<Integer, PatStatWritable>();
		Ranker ranker = new Ranker();
		RankerParam rankerParam = new RankerParam();

		/**
		 * 构造函数, 打开infolib及其运行时数据的MapFile
		 */
		public UrlLibScanMapper() throws IOException {
			// The readers are opened in setup, where the job configuration is available.
		}

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			Configuration conf = context.getConfiguration();
			// Both MapFile locations come from the job configuration and fall back to built-in
			// paths when the keys are unset.
			String uri = conf.get(UrlLibSelectToUpdateMP.INFOLIB_RULE_MAPFILE,
					"hdfs://namenode-a.example:6230/user/user1/infolib/infolib_mapfile");
			FileSystem fs = FileSystem.get(URI.create(uri), conf);
			infolibReader = new MapFile.Reader(fs, uri, conf);

			infolibRuntimeReader = new MapFile.Reader(fs, conf.get(UrlLibSelectToUpdateMP.INFOLIB_RUNTIME_MAPFILE,
					"hdfs://namenode-a.example:6230/user/user1/infolib_runtime/infolib_mapfile"), conf);
		}

		/**
		 * Only the first exception in a task prints its stack trace. Every failing row is still
		 * counted as "badline".
		 */
		private boolean hasError = false;

		@Override
		public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException {
			try {
				// url
				byte[] url_byte_array = values.getValue(MetaConst.CF_V, MetaConst.QF_URL);

				// 过滤字段限制
				if (url_byte_array == null) {
					// Rows without a URL or info column are skipped and counted, not ranked.
					context.getCounter(NAME, "non-url").increment(1);
					return;
				}

				// url_info
				byte[] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
				if (info == null) {
					context.getCounter(NAME, "non-info").increment(1);
					return;
				}
				String url = null;
				try {
					url = new String(url_byte_array, charset);
				} catch (Exception e) {
					context.getCounter(NAME, "malform-url").increment(1);
					return;
				}
				String mainDomain = URLUtils.getDomainWithoutPort(url);
				if (mainDomain == null) {
					context.getCounter(NAME, "malform-domain").increment(1);
					System.out.println(("mainDomain null for url:" + url));
					return;
				}

				byte[] user = values.getValue(MetaConst.CF_V, MetaConst.QF_USER);

				//针对不同域名重新加载infolib
				byte[] la = values.getValue(MetaConst.CF_V, MetaConst.QF_LA);
				// A domain switch. The previous domain's heaps must be written before curPatStat
				// is cleared, or they would be lost.
				if(curHost.compareTo(mainDomain)!=0){
					//先写前一个域名的所有url记录，然后再更新
					writeCurPatStat(context);

					curHost = mainDomain;
					curInfoLib = null;
					curPatStat.clear();

					Text infolib_value = new Text();
					// The key is the domain reversed character by character; for example,
					// "news.example.com" becomes "moc.elpmaxe.swen". If the key is absent, the
					// Text stays empty, and the length check below skips loading.
					infolibReader.get(new Text((new StringBuffer(mainDomain)).reverse().toString()),
							infolib_value);
					//获取当前mainDomain的Infolib：String
					String value = infolib_value.toString();

					// A value shorter than 10 characters means the domain has no library.
					// Otherwise it is split on the literal separator "|^||^|", and pieces shorter
					// than 10 characters are dropped.
					if (value.length() >= 10) {
						//分割
						String[] splits = value.split("\\|\\^\\|\\|\\^\\|");
						System.err.println(mainDomain + " entry count: " + splits.length);
						System.err.println(mainDomain + " entry value: " + value);

						//格式转换  String -> InfoEntry
						ArrayList<InfoEntry> info_entries = new ArrayList<InfoEntry>();
						for (String s : splits) {
							if (s.length() >= 10) {
								InfoEntry info_entry = new InfoEntry(s);
								info_entries.add(info_entry);
							}
						}
						//排序
						Collections.sort(info_entries, new InfoEntry.InfoEntryPatComparator());

						//封装为InfoLibrary
						curInfoLib = new InfoLibrary();
						try {
							curInfoLib.buildFromEntries(info_entries);
						} catch (NullPointerException e) {
							System.err.println("Error loading InfoLibrary for " + mainDomain);
							curInfoLib = null;
						}
					}
					// Runs for every new domain whether or not an infolib was loaded; a missing
					// fallback heap is created by addToCurPatStat.
					initCurPatStat();
					//更新了当前域名下新的mainDomain对应的curInfoLib和curPatStat
				}


				// 将hbase里的一行tuple设置成url属性
				UrlRecordV2 record = new UrlRecordV2();

				// The cast requires a version-0 property. Any other version throws here, and the
				// row is counted as "badline".
				UrlProperty url_property = UrlProperty.getFromBytes(info);
				UrlPropertyV0 upv0 = (UrlPropertyV0)url_property;

				// 将老的property中fetch和first字段取出来
				FirstProperty firstProperty = FirstProperty.createLastestVersion();
				firstProperty.setFetchCount((short) upv0.fetch_count);
				firstProperty.setFirstFetchTime(upv0.first_fetch_time);
				firstProperty.setModifedCount((short) upv0.modified_count);
				firstProperty.setOrigin(upv0.origin);

				FetchProperty fetchProperty = FetchProperty.createLastestVersion();
				fetchProperty.setContentLength(upv0.content_length);
				fetchProperty.setLastFetchTime(upv0.last_fetch_time);
				fetchProperty.setLastModifiedTime(upv0.last_modified_time);
				fetchProperty.setPageDigest(upv0.page_digest);
				fetchProperty.setPageSize(upv0.page_size);

				// Failure fields are copied only for errored fetches; otherwise they keep
				// createLastestVersion's defaults.
				if(upv0.error){
					fetchProperty.setFailureFirstTime(upv0.failure_first_time);
					fetchProperty.setFailureReasonCode(upv0.failure_reason_code);
					fetchProperty.setFailureReasonGroup(upv0.failure_reason_group);
					fetchProperty.setFailureRetryCount(upv0.failure_retry_count);
				}
				record.firstProperty = firstProperty;
				record.fetchProperty = fetchProperty;

				// user
				if (user != null) {
					record.userProperty = UserProperty.getFromBytes(user);
				} else {
					// A row without a user column gets an empty version-32 property, the same kind
					// used for the age windows below.
					record.userProperty = UserProperty.createByVersion((byte)32);
				}
				// the table keeps no user counts by age: the ranker and the heaps read empty windows
				record.userProperty7Days = UserProperty.createByVersion((byte)32);
				record.userProperty1Month = UserProperty.createByVersion((byte)32);
				record.userProperty3Months = UserProperty.createByVersion((byte)32);
				// label
				if (la != null) {
					record.laProperty = LaProperty.getFromBytes(la);
				} else {
					record.laProperty = LaProperty.createByVersion((byte)32);
				}
				// url string
				record.url = url;

				//确定当前url属于当前域名下的哪个patline上
				int infoindex = 0;
				InfoEntry infoEntry = InfoLibrary.infoEntryDefault;

				if(curInfoLib!=null){
					int pos_start = url.indexOf('/', 8) + 1;
					int pos_end = url.indexOf('?', pos_start);
					String path = "";
					if (pos_end > 0) {
						path = url.substring(pos_start, pos_end);
					} else {
						path = url.substring(pos_start);
					}
					MutableLong flag = new MutableLong(0L);
					infoindex = curInfoLib.getInfoidxForPath(path, flag);
					// An index of 0 or less keeps the default entry, and the record is still added
					// under that index.
					if(infoindex>0){
						infoEntry = curInfoLib.getInfoEntry(infoindex);
					}
				}

				//调用ranker对当前url进行处理并加入相应的heapqueue中
				rankerParam.setInfoEntry(infoEntry);
				rankerParam.setUrlRecord(record);
				// no site stats here: the ranker's update model reads the default ones, as MapRunner's do without them
				rankerParam.setSiteProp(PropBase.DEFAULT);
				RankerResult rr = ranker.get_update_rank(mainDomain, url, rankerParam);
				// A fallback heap is created if infoindex has no heap in curPatStat.
				addToCurPatStat(infoindex,rr,record);
			} catch (Exception e) {
				if (! hasError) {
					hasError = true;
					e.printStackTrace();
				}
				context.getCounter(NAME, "badline").increment(1);
			}
		}

		//在最后处理手尾域名
		protected void cleanup(Context context) throws IOException, InterruptedException {
			// The last domain in the split never triggers a switch, so its heaps are written here.
			writeCurPatStat(context);
		}

		//对每一个curPatStat的小heap：先写入key为 index-域名 （如果index为0则为 0-主域名）
		//							 和小heap内元素(value)
		void writeCurPatStat(Context context) throws IOException, InterruptedException{
			for(Map.Entry<Integer, PatStatWritable> entry : curPatStat.entrySet()){
				String key_val = "";
				int key = entry.getKey();
				// Index 0 uses URLUtils.getMainDomain(curHost) instead of the host. Hosts with the
				// same getMainDomain result therefore share one reducer key, e.g. "0-" followed by
				// that result.
				if(key==0) {
					key_val = key + "-" + URLUtils.getMainDomain(curHost);
				} else {
					key_val = entry.getKey() + "-" + curHost;
				}
				context.write(new Text(key_val), entry.getValue());
			}
		}

		//根据curInfoLib初始化curPatStat
		void initCurPatStat(){
			// With a library, every index gets an empty heap built from its entry. Without one, a
			// single index-0 heap with an old-heap max of 16 is used.
			if(curInfoLib!=null) {
				for (int index : curInfoLib.getAllIndices()) {
					InfoEntry info_entry = curInfoLib.getInfoEntry(index);
					String key = index + "-" + curHost;
					Text runtime_val = new Text();
					try {
						infolibRuntimeReader.get(new Text(key), runtime_val);
					} catch (IOException e) {
						e.printStackTrace();
					}
					String value = runtime_val.toString();
					value.split("\t");

					PatStatWritable pat_stat = new PatStatWritable(info_entry, null, 0);
					curPatStat.put(index, pat_stat);
				}
			}else{
				PatStatWritable pat_stat = new PatStatWritable();
				pat_stat.setOldHeapMax(16);
				curPatStat.put(0, pat_stat);
			}
		}

		//将url记录加入对应infoindex的curPatStat
		void addToCurPatStat(int infoindex, RankerResult rr, UrlRecordV2 record){
			// A heap missing for the index is created on demand with the same old-heap max of 16.
			// Each record gets a fresh RankerParam.
			PatStatWritable pat_stat = curPatStat.get(infoindex);
			if (pat_stat == null) {
				pat_stat = new PatStatWritable();
				pat_stat.setOldHeapMax(16);
				curPatStat.put(infoindex, pat_stat);
			}
			pat_stat.addRecord(record,rr,new RankerParam());
		}
	}

	/********************** Reducer ********************/
	// 合并同一key下的PatStatWritable, 输出heap中的记录(upd)和基础信息(info)
	static class UrlLibScanReducer extends Reducer<Text, PatStatWritable, Text, Text> {

		@Override
		protected void setup(
				Reducer<Text, PatStatWritable, Text, Text>.Context context)
						throws IOException, InterruptedException {
			super.setup(context);
			// Named outputs go through MultipleOutputs, which is created here and closed in
			// cleanup so its writers are flushed.
			mos = new MultipleOutputs(context);
		}


		@Override
		protected void cleanup(
				Reducer<Text, PatStatWritable, Text, Text>.Context context)
						throws IOException, InterruptedException {
			super.cleanup(context);
			mos.close();
		}

		private MultipleOutputs<Text, Text> mos = null;
		private boolean hasError = false;

		@Override
		protected void reduce(Text key, Iterable<PatStatWritable> values, Context context)
				throws IOException, InterruptedException {
			try {
				//对当前域名下的每一个路径上的url
				PatStatWritable pat_stat = new PatStatWritable();
				for (PatStatWritable value : values) {
					// 先收集pat_stat
					pat_stat.setBaseInfo(value);
					for (SelectRecordWritable record : value.getMinHeap()) {
						pat_stat.addRecord(record.record, record.rr, null);
					}
				}
				// Each kept record is written to "upd" as its weight, a tab, and the record's
				// toString. The merged base info goes to "info" under the same key.
				for (SelectRecordWritable selectRecordWritable : pat_stat.getMinHeap()) {
					StringBuilder sb = new StringBuilder();
					sb.append(selectRecordWritable.rr.weight);
					sb.append("\t");
					sb.append(selectRecordWritable.record.toString());
					mos.write("upd", key, new Text(sb.toString()));
				}
				// 写入info
				mos.write("info", key, pat_stat.getBaseInfoStringForSelector());
			} catch (Exception e) {
				if (! hasError) {
					hasError = true;
					e.printStackTrace();
				}
				// Any failure drops this key's output and is counted as "reducerError"; only the
				// first stack trace is printed.
				context.getCounter(NAME, "reducerError").increment(1);
			}
		}
	}

	/********************** Combiner ********************/

	static class UrlLibScanCombiner extends Reducer<Text, PatStatWritable, Text, PatStatWritable> {
		@Override
		protected void reduce(Text key, Iterable<PatStatWritable> values, Context context)
				throws IOException, InterruptedException {
			// Performs the same merge as the reducer but emits the merged heap, so the reducer
			// merges partial results again.
			PatStatWritable pat_stat = new PatStatWritable();
			for (PatStatWritable value : values) {
				// 先收集pat_stat
				pat_stat.setBaseInfo(value);
				for (SelectRecordWritable record : value.getMinHeap()) {
					pat_stat.addRecord(record.record, record.rr, null);
				}
			}
			context.write(key, pat_stat);
		}
	}

	static Configuration conf = new Configuration();
	static final String NAME = "UrlLibFetchtimeStat";
	static final int base_time = 1325347200/*2012-01-01:00:00 +0800*/;
	/**
	 * URL bytes from the table are decoded as GBK.
	 */
	private static final Charset charset = Charset.forName("GBK");

	/**
	 * Sets up the actual job.
	 *
	 * @param conf  The current configuration.
	 * @param args  The command line parameters.
	 * @return The newly created job.
	 * @throws IOException When setting up the job fails.
	 */
	// tablename column_families options
	public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
		// args[0] is the table name. Each later argument is a column spec: "family" adds a whole
		// family, and "family:qualifier" adds one column. For example, {"t", "v", "f:q"} scans
		// family v plus column f:q.
		String tableName = args[0];

		Job job = new Job(conf, NAME+"_" + tableName);
		job.setJarByClass(UrlLibSelectToUpdate.class);

		// columns: column_name ...
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < args.length; i++) {
			if (i > 1) {
				sb.append(" ");
			}
			sb.append(args[i]);
		}
		Scan scan = new Scan();

		// 配置值大于默认值时才设置batch
		int batch = conf.getInt("sogou.scan.batch", -1);
		if (batch > scan.getBatch()) {
			scan.setBatch(batch);
		}
		// 设置更大的值
		int caching = conf.getInt("sogou.scan.caching", -1);
		if (caching > scan.getCaching()) {
			scan.setCaching(caching);
		}

		// The output directory must be configured; a null string makes the Path constructor throw.
		final Path outputDir = new Path(conf.get("sogou.output.dir", null));
		if (sb.length() > 0) {
			for (String columnName : sb.toString().split(" ")) {
				String [] fields = columnName.split(":");
				int columnoffset = 1;
				if (fields.length == 1) {
					scan.addFamily(Bytes.toBytes(fields[0]));
				} else {
					scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[columnoffset]));
				}
			}
		}

		// 该站点docid前缀对应的范围
		byte[] docid_begin = DocId.url2docId("http://news.sohu.com/");
		for (int i = 11; i < docid_begin.length; ++i) {
			docid_begin[i] = 0;
		}
		scan.setStartRow(docid_begin);

		byte[] docid_end = docid_begin.clone();
		for (int i = 11; i < docid_end.length; ++i) {
			docid_end[i] = (byte)0xff;
		}
		scan.setStopRow(docid_end);

		job.setOutputFormatClass(NullOutputFormat.class);

		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(
				tableName,        // input table
				scan,	          // Scan instance to control CF and attribute selection
				UrlLibScanMapper.class,   // mapper class
				Text.class,	          // mapper output key
				PatStatWritable.class,   // mapper output value
				job
				);
		job.setCombinerClass(UrlLibScanCombiner.class);
		job.setReducerClass(UrlLibScanReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Result.class);

		TextOutputFormat.setOutputPath(job, outputDir);
		job.setOutputFormatClass(TextOutputFormat.class);
		MultipleOutputs.addNamedOutput(job, "info", TextOutputFormat.class, Text.class, Text.class);
		MultipleOutputs.addNamedOutput(job, "upd", TextOutputFormat.class, Text.class, Text.class);

		// 4096 reduce tasks spread the "index-domain" keys.
		job.setNumReduceTasks(4096);

		return job;
	}

	@Override
	public void setConf(Configuration conf) {
		// conf is static, so setting it here replaces the configuration for every instance and for
		// run.
		UrlLibSelectToUpdate.conf = conf;
	}

	@Override
	public Configuration getConf() {
		return conf;
	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = createSubmittableJob(conf, args);
		int ret =  job.waitForCompletion(true) ? 0 : 1;
		// Snapshot cleanup runs whether the job succeeded or failed.
		TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
		return ret;
	}

	/**
	 * Main entry point.
	 *
	 * @param args  The command line parameters.
	 * @throws Exception When running the job fails.
	 */
	public static void main(String[] args) throws Exception {
		// The keytab login happens before the configuration is built or the job is submitted.
		UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
		Configuration conf = HBaseConfiguration.create();
		UrlLibSelectToUpdate rc =  new UrlLibSelectToUpdate();
		// With no arguments, the job runs in local mode with a batch of 10, output dir "urllib"
		// and table "web_url_lib".
		if (args.length == 0) {
			String[] params = new String[] {
					"-Dsogou.scan.batch=10",
					"-Dsogou.output.dir=urllib",
					"web_url_lib",
			};
			args = params;
			conf.set("hbase.rootdir","hdfs://namenode-b.example:8020/hbase");
			conf.set("mapred.job.tracker", "local");
		}
		System.exit(ToolRunner.run(conf, rc, args));
	}
}
