/*
 * Runs a Hadoop job that joins per-pattern statistics with per-URL records, grouped by domain, and
 * writes a ranked list of up to 128 URLs for each site. Each mapper decides from its input path
 * whether lines are pattern stats or URL records, and emits a MergeKey (domain plus type) with a
 * MergeVal holding either kind of data. The combiner and reducer fold values with MergeVal.merge.
 * Because keys sort by domain and are partitioned by domain only, the reducer sees every key of
 * one domain in a row. It builds up a single MergeVal for that domain and scores and writes it
 * once the domain changes or the task ends.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 基于模式的推荐，计算内链
 * 
 * */
public class MR_Merge_PatternBased_Domain extends Configured implements Tool {
	
	/**
	 * Folds every value of one key into a single MergeVal; merge sums pattern counts and keeps
	 * each pattern's URL queue capped, so running this on the map side changes only how much data
	 * is shuffled.
	 */
	static class MergeCombiner extends Reducer<MergeKey, MergeVal, MergeKey, MergeVal> {
		@Override
		protected void reduce(MergeKey key, Iterable<MergeVal> values, Context context) throws IOException, InterruptedException {
			MergeVal finalVal = new MergeVal();
			for (MergeVal val : values) {
				finalVal.merge(val);
			}
			context.write(key, finalVal);
		}
	}	

	/**
	 * Sorting by domain first and type second puts a domain's pattern-stat key (10) before its URL
	 * key (20). The reducer depends on that adjacency to treat each domain as one group.
	 */
	static class MergeKey implements WritableComparable<MergeKey> {
		
		String domain;
		int type;
		static final int TYPE_PATINFO = 10;
		static final int TYPE_URL = 20;

		/**
		 * The empty domain and type -1 mark an unset key; the reducer's first output call returns
		 * early on the empty domain.
		 */
		MergeKey() {
			domain = "";
			type = -1;
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(domain);
			out.writeInt(type);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			domain = in.readUTF();
			type = in.readInt();
		}

		@Override
		public int compareTo(MergeKey o) {
			int comp = domain.compareTo(o.domain);
			if (comp != 0) {
				return comp;
			} else {
				return type - o.type;
			}
		}
	}	
	
	/**
	 * The type is chosen once per split in setup, so every line of one input file is parsed the
	 * same way; prevUrl lives across map calls within that split.
	 */
	static class MergeMapper extends Mapper<LongWritable, Text, MergeKey, MergeVal> {
		int type = 0;
		String prevUrl = "";
		
		@Override
		protected void setup(Context context)throws IOException ,InterruptedException{
			super.setup(context);
		    FileSplit fileSplit=(FileSplit)context.getInputSplit();
			String fileLoc = fileSplit.getPath().toString();
			// Any path containing "stat" is read as pattern statistics; every other input is read
			// as URL records.
			if(fileLoc.contains("stat")){
				type = MergeKey.TYPE_PATINFO;
			}else{
				type = MergeKey.TYPE_URL;
			}
			System.out.println("TYPE: " + type);
		}
		
		@Override
		protected void map(LongWritable lineNo, Text line_t, Context context) throws IOException, InterruptedException {
			
			String line = line_t.toString();
			String[] splits = line.split("\t");
			
			if (type == MergeKey.TYPE_PATINFO) {
				int infoidx = Integer.parseInt(splits[0]);
				String site = splits[1];
				int clicks = Integer.parseInt(splits[3]);
				int urls = Integer.parseInt(splits[4]);
				
				MergeKey key = new MergeKey();
				key.domain = (new UrlInfo("http://" + splits[1] + "/")).getDomain();
				key.type = type;
				MergeVal val = new MergeVal();
				MergeValPatInfo patInfo = new MergeValPatInfo();
				patInfo.url_count = urls;
				patInfo.uv_count = clicks;
				val.patInfoMap.put(infoidx, patInfo);
				val.addSiteInfoidx(site, infoidx);
				context.write(key, val);
			}
			
			if (type == MergeKey.TYPE_URL) {
				// URL lines give pattern id in column 0, uv in column 3, title in column 4 and URL
				// in column 5.
				String url = splits[5];
				
				// Only consecutive repeats are dropped, so the same URL split by other lines is
				// emitted again.
				if (prevUrl.equals(url)) {//同一个URL，出现多次的
					return;
				}
				
				MergeKey key = new MergeKey();
				key.domain = (new UrlInfo(url)).getDomain();
				key.type = type;
				
				MergeVal val = new MergeVal();
				MergeValEntry valEntry = new MergeValEntry();
				valEntry.infoidx = Integer.parseInt(splits[0]);
				valEntry.title = splits[4];
				valEntry.url = url;
				valEntry.uv = Integer.parseInt(splits[3]);
				val.pushValEntry(valEntry.infoidx, valEntry);
				
				context.write(key, val);
				// Updated only after a record is emitted, so a run of identical URLs keeps
				// comparing against its first one.
				prevUrl = url;
			}
		}
	}		
	
	static class MergePartitioner extends Partitioner<MergeKey, MergeVal> {
		@Override
		public int getPartition(MergeKey key, MergeVal val, int numReducers) {
			// Masking the sign bit keeps the hash non-negative before the modulo. Hashing only the
			// domain sends both key types of a domain to the same reducer.
			return (key.domain.hashCode() & Integer.MAX_VALUE) % numReducers;
		}
	}	
	
	/**
	 * State is carried across reduce calls: prevKey.domain names the domain being accumulated and
	 * prevVal holds everything merged for it so far. Output happens when a new domain arrives or
	 * in cleanup.
	 */
	static class MergeReducer extends Reducer<MergeKey, MergeVal, Text, Text> {
		
		MergeKey prevKey;
		MergeVal prevVal;
		MultipleOutputs<Text, Text> mos = null;
		
		MergeReducer() {
			prevKey = new MergeKey();
			prevVal = new MergeVal();
		}
		
		@Override
		protected void setup(Context context) throws IOException,InterruptedException { 
			mos = new MultipleOutputs<Text, Text>(context);
		}

		@Override
		protected void reduce(MergeKey key, Iterable<MergeVal> values, Context context) throws IOException, InterruptedException {
			
			// A new domain flushes the previous one first. Because a domain's two keys arrive next
			// to each other, the stat and URL data end up merged into the same prevVal.
			if (!key.domain.equals(prevKey.domain)) {
				output(context);
				prevVal = new MergeVal();
			}
			
			for (MergeVal val : values) {
				prevVal.merge(val);
			}
			
			prevKey.domain = key.domain;
		}
		
		/**
		 * For every site of the domain, plus the domain itself, this picks the 128 best-weighted
		 * URLs across all patterns and writes them as one line. It then writes every site and
		 * pattern pair to the "patinfo" named output.
		 */
		protected void output(Context context) throws IOException, InterruptedException {
			
			// Skips the initial empty key. As a result, records whose domain is empty are merged
			// but never written.
			if (prevKey.domain.length() == 0) {
				return;
			}
			
			System.out.println("Final output for " + prevKey.domain + " " + prevVal.infoidxQueueMap.size() + " " + prevVal.patInfoMap.size() + " " + prevVal.siteInfoidxMap.size());
			
			MergeValEntryQualityDescComparator finalComparator = new MergeValEntryQualityDescComparator();
			finalComparator.patInfoMap = prevVal.patInfoMap;
			
			//计算site_pos
			for (Entry<String, Set<Integer>> sitePatEntry : prevVal.siteInfoidxMap.entrySet()) {
				// site_pos is the share of the site's URLs held by larger patterns. Example: URL
				// counts 50, 30 and 20 (total 100) sort descending to positions 0, 0.5 and 0.8.
				ArrayList<MergeValPatInfo> patInfos = new ArrayList<MergeValPatInfo>();
				long total_urls = 0;
				for (Integer infoidx : sitePatEntry.getValue()) {
					MergeValPatInfo patInfo = prevVal.patInfoMap.get(infoidx);
					patInfos.add(patInfo);
					total_urls += patInfo.url_count;
				}
				Collections.sort(patInfos, new Comparator<MergeValPatInfo>() {
					@Override
					public int compare(MergeValPatInfo o1, MergeValPatInfo o2) {
						return o2.url_count - o1.url_count;
					}					
				});
				// If the site's counts sum to zero, its patterns keep the default site_pos of 1.0
				// and are later skipped by the 0.95 cut.
				if (total_urls > 0) {
					long met_urls = 0L;
					for (MergeValPatInfo patInfo : patInfos) {
						patInfo.site_pos = ((double)met_urls) / ((double)total_urls);
						met_urls += patInfo.url_count;
					}
				}
			}
			
			//主域名本身也要输出
			Set<Integer> domainInfoidx = prevVal.siteInfoidxMap.get(prevKey.domain);
			// An empty set registers the bare domain as a site, so it gets its own recommendation
			// line but contributes nothing to patinfo.
			if (domainInfoidx == null) {
				prevVal.siteInfoidxMap.put(prevKey.domain, new TreeSet<Integer>());
			}
			for (String site : prevVal.siteInfoidxMap.keySet()) {
				// The comparator reads curSite on every comparison, so it must be set before the
				// queue for this site is filled.
				finalComparator.curSite = site;
				// This min-heap under the weight comparator holds at most 128 entries; its head is
				// the weakest entry kept, and a new entry replaces it only if it weighs strictly
				// more.
				PriorityQueue<MergeValEntry> finalRecQueue = new PriorityQueue<MergeValEntry>(128, finalComparator);
				for (Entry<Integer, PriorityQueue<MergeValEntry>> infoidxQueueEntry : prevVal.infoidxQueueMap.entrySet()) {			
					Integer infoidx = infoidxQueueEntry.getKey();
					MergeValPatInfo patInfo = prevVal.patInfoMap.get(infoidx);
					if (patInfo == null || patInfo.site_pos > 0.95) {//跳过无信息及排在末尾的模式
						continue;
					}
					for (MergeValEntry entry : infoidxQueueEntry.getValue()) {
						if (finalRecQueue.size() < 128) {
							finalRecQueue.add(entry);
						} else {
							MergeValEntry minEntry = finalRecQueue.peek();
							if (finalComparator.compare(minEntry, entry) < 0) {
								finalRecQueue.poll();
								finalRecQueue.add(entry);
							}
						}
					}
				}
				System.out.println("Final output for " + site + " " + finalRecQueue.size());
				StringBuilder sb = new StringBuilder();
				ArrayList<MergeValEntry> finalRecList = new ArrayList<MergeValEntry>();
				// Polling returns entries from lowest to highest weight, so reversing the list
				// puts the heaviest first.
				while (!finalRecQueue.isEmpty()) {
					MergeValEntry valEntry = finalRecQueue.poll();
					finalRecList.add(valEntry);
				}
				Collections.reverse(finalRecList);
				for (MergeValEntry valEntry : finalRecList) {
					sb.append("\t");
					MergeValPatInfo patInfo = prevVal.patInfoMap.get(valEntry.infoidx);
					// Each item is "uv id-uvCount-urlCount-sitePos-sameSiteWeight-otherSiteWeight
					// url title". Items are separated by tabs, and substring(1) removes the
					// leading tab.
					sb.append(valEntry.uv 
							+ " " + valEntry.infoidx + "-" + patInfo.uv_count + "-" + patInfo.url_count + "-" + patInfo.site_pos + "-" + finalComparator.getWeightNoDifSite(valEntry) + "-" + finalComparator.getWeightDifSite(valEntry) 
							+ " " + valEntry.url + " " + valEntry.title);
				}
				if (sb.length() > 0) {
					context.write(new Text(site), new Text(sb.substring(1))); 
				}
			}
			
			//输出patinfo
			for (Entry<String, Set<Integer>> siteInfoidxEntry : prevVal.siteInfoidxMap.entrySet()) {
				for (Integer infoidx : siteInfoidxEntry.getValue()) {
					MergeValPatInfo patInfo = prevVal.patInfoMap.get(infoidx);
					if (patInfo == null) {
						// A site can list a pattern id that has no stats in patInfoMap; such ids
						// are written as NULL.
						mos.write("patinfo", new Text(infoidx.toString()), new Text(siteInfoidxEntry.getKey() + "\t" + "NULL"));
					} else {
						mos.write("patinfo", new Text(infoidx.toString()), new Text(siteInfoidxEntry.getKey() + "\t" + patInfo.toString()));	
					}
				}
			}
		}	
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			// Flushes the last domain, which no later key would trigger, before the named outputs
			// are closed.
			output(context);
			mos.close();
		}
	}

	static class MergeValEntry implements WritableComparable<MergeValEntry> {
		String url;
		String title;
		int uv;
		int infoidx;

		MergeValEntry() {
			url = "";
			title = "";
			uv = 0;
			infoidx = 0;
		}
		
		public void write(DataOutput out) throws IOException {
			out.writeUTF(url);
			out.writeUTF(title);
			out.writeInt(uv);
			out.writeInt(infoidx);
		}

		public void readFields(DataInput in) throws IOException {
			url = in.readUTF();
			title = in.readUTF();
			uv = in.readInt();
			infoidx = in.readInt();
		}

		@Override
		public int compareTo(MergeValEntry o) {
			// Orders entries by uv alone, so the per-pattern heaps in MergeVal keep the highest-uv
			// entries.
			return uv - o.uv;
		}
	}
	
	/**
	 * Orders entries by quality weight for the current site. An entry whose URL domain, without
	 * port, equals curSite keeps its full weight; any other entry is divided by sqrt(uv) when the
	 * two entries differ on that test.
	 */
	static class MergeValEntryQualityDescComparator implements Comparator<MergeValEntry> {

		String curSite;
		Map<Integer, MergeValPatInfo> patInfoMap;
		
		MergeValEntryQualityDescComparator() {
			curSite = "";
			patInfoMap = null;
		}
		
		@Override
		public int compare(MergeValEntry o1, MergeValEntry o2) {
			
			// True means the URL's domain matches curSite, despite the variable name.
			boolean siteDif1 = URLUtils.getDomainWithoutPort(o1.url).equals(curSite);
			boolean siteDif2 = URLUtils.getDomainWithoutPort(o2.url).equals(curSite);
			
			double weight1 = 0.0, weight2 = 0.0;
			if (siteDif1 == siteDif2) {
				weight1 = getWeightNoDifSite(o1);
				weight2 = getWeightNoDifSite(o2);
			} else {
				if (siteDif1) {
					weight1 = getWeightNoDifSite(o1);
				} else {
					weight1 = getWeightDifSite(o1);
				}
				if (siteDif2) {
					weight2 = getWeightNoDifSite(o2);
				} else {
					weight2 = getWeightDifSite(o2);
				}
			}
			
			double diff = weight1 - weight2;
			if (diff < 0.0) {
				return -1;
			} else if (diff > 0.0) {
				return 1;
			} else {
				return 0;				
			}
		}
		
		/**
		 * Example: a full weight of 9 with uv 16 becomes 9/4 = 2.25. A uv of 0 is left undivided.
		 */
		public double getWeightDifSite(MergeValEntry entry) {
			double weight = getWeightNoDifSite(entry);
			if (entry.uv > 0) {
				weight = weight / Math.sqrt(entry.uv);
			}
			return weight;
		}
		
		/**
		 * The weight is uv × (1 − site_pos/2)² × ln(url_count). Example: uv 16 with site_pos 0.5
		 * gives 16 × 0.5625 = 9, then × ln(url_count); a url_count of 1 gives 0. The entry's
		 * pattern id must be present in patInfoMap.
		 */
		public double getWeightNoDifSite(MergeValEntry entry) {
			double weight = entry.uv;
			MergeValPatInfo patInfo = patInfoMap.get(entry.infoidx);
			weight = weight * Math.pow(1.0 - patInfo.site_pos / 2, 2);
			weight = weight * Math.log(patInfo.url_count);
			return weight;
		}
	}
	
	/**
	 * Holds the per-domain aggregate: top URL entries per pattern id, summed stats per pattern id,
	 * and the pattern ids seen for each site. TreeMaps give a stable key order for both
	 * serialization and output.
	 */
	static class MergeVal implements Writable {
		
		Map<Integer, PriorityQueue<MergeValEntry>> infoidxQueueMap;
		Map<Integer, MergeValPatInfo> patInfoMap;
		Map<String, Set<Integer>> siteInfoidxMap;
		
		MergeVal() {
			infoidxQueueMap = new TreeMap<Integer, PriorityQueue<MergeValEntry>>();
			patInfoMap = new TreeMap<Integer, MergeValPatInfo>();
			siteInfoidxMap = new TreeMap<String, Set<Integer>>();
		}
		
		public void pushValEntry(int infoidx, MergeValEntry valEntry) {
			PriorityQueue<MergeValEntry> infoidxQueue = infoidxQueueMap.get(infoidx);
			if (infoidxQueue == null) {
				infoidxQueue = new PriorityQueue<MergeValEntry>();
				infoidxQueueMap.put(infoidx, infoidxQueue);
			}
			// Each pattern keeps at most 1024 entries. Once full, a new entry evicts the lowest-uv
			// head only if its uv is strictly greater.
			if (infoidxQueue.size() < 1024) {
				infoidxQueue.add(valEntry);
			} else {
				MergeValEntry minEntry = infoidxQueue.peek();
				if (minEntry.compareTo(valEntry) < 0) {
					infoidxQueue.poll();
					infoidxQueue.add(valEntry);
				}
			}
		}
		
		public void addPatInfo(int infoidx, MergeValPatInfo patInfo) {
			MergeValPatInfo oriPatInfo = patInfoMap.get(infoidx);
			if (oriPatInfo == null) {
				oriPatInfo = new MergeValPatInfo();
				patInfoMap.put(infoidx, oriPatInfo);
			}
			// Counts from repeated stat records for the same pattern id are added together,
			// starting from a zeroed MergeValPatInfo.
			oriPatInfo.url_count += patInfo.url_count;
			oriPatInfo.uv_count += patInfo.uv_count;
		}
		
		public void addSiteInfoidx(String site, int infoidx) {
			Set<Integer> infoidxSet = siteInfoidxMap.get(site);
			if (infoidxSet == null) {
				infoidxSet = new TreeSet<Integer>();
				siteInfoidxMap.put(site, infoidxSet);
			}
			infoidxSet.add(infoidx);
		}
		
		/**
		 * The merge is additive: queues are re-pushed under the 1024 cap, stats are summed, and
		 * site sets are unioned, which is why the combiner and reducer can apply it in any
		 * grouping.
		 */
		public void merge(MergeVal other) {
			
			for (Entry<Integer, PriorityQueue<MergeValEntry>> entry : other.infoidxQueueMap.entrySet()) {
				for (MergeValEntry valEntry : entry.getValue()) {
					pushValEntry(entry.getKey(), valEntry);
				}
			}
			System.out.println("MERGE1: " + other.infoidxQueueMap.size() + " to " + infoidxQueueMap.size());
			
			for (Entry<Integer, MergeValPatInfo> entry : other.patInfoMap.entrySet()) {
				addPatInfo(entry.getKey(), entry.getValue());
			}
			System.out.println("MERGE2: " + other.patInfoMap.size() + " to " + patInfoMap.size());		
			
			for (Entry<String, Set<Integer>> entry : other.siteInfoidxMap.entrySet()) {
				for (Integer infoidx : entry.getValue()) {
					addSiteInfoidx(entry.getKey(), infoidx);
				}
			}
			System.out.println("MERGE3: " + other.siteInfoidxMap.size() + " to " + siteInfoidxMap.size());
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(infoidxQueueMap.size());
			for (Entry<Integer, PriorityQueue<MergeValEntry>> entry : infoidxQueueMap.entrySet()) {
				out.writeInt(entry.getKey());
				PriorityQueue<MergeValEntry> queue = entry.getValue();
				out.writeInt(queue.size());
				// Entries are written in the heap's internal order; readFields rebuilds a heap
				// from them, so that order has no meaning.
				for (MergeValEntry valEntry : queue) {
					valEntry.write(out);
				}
			}
			
			out.writeInt(patInfoMap.size());
			for (Entry<Integer, MergeValPatInfo> entry : patInfoMap.entrySet()) {
				out.writeInt(entry.getKey());
				entry.getValue().write(out);
			}
			
			out.writeInt(siteInfoidxMap.size());
			for (Entry<String, Set<Integer>> entry : siteInfoidxMap.entrySet()) {
				out.writeUTF(entry.getKey());
				Set<Integer> infoidxSet = entry.getValue();
				out.writeInt(infoidxSet.size());
				for (Integer infoidx : infoidxSet) {
					out.writeInt(infoidx);
				}
			}
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			
			// Clearing first allows Hadoop to reuse this object for successive values. The loops
			// stop on collection size, relying on the written keys being distinct.
			infoidxQueueMap.clear();
			int count = in.readInt();
			while (infoidxQueueMap.size() < count) {
				int infoidx = in.readInt();
				int queueSize = in.readInt();
				PriorityQueue<MergeValEntry> queue = new PriorityQueue<MergeValEntry>();
				while (queue.size() < queueSize) {
					MergeValEntry entry = new MergeValEntry();
					entry.readFields(in);
					queue.add(entry);
				}
				infoidxQueueMap.put(infoidx, queue);
			}
			
			patInfoMap.clear();
			count = in.readInt();
			while (patInfoMap.size() < count) {
				int infoidx = in.readInt();
				MergeValPatInfo patInfo = new MergeValPatInfo();
				patInfo.readFields(in);
				patInfoMap.put(infoidx, patInfo);
			}
			
			
			siteInfoidxMap.clear();
			count = in.readInt();
			while (siteInfoidxMap.size() < count) {
				String site = in.readUTF();
				int infoidxCount = in.readInt();
				Set<Integer> infoidxSet = new TreeSet<Integer>();
				while (infoidxSet.size() < infoidxCount) {
					infoidxSet.add(in.readInt());
				}
				siteInfoidxMap.put(site, infoidxSet);
			}
		}
	}
	
	
	static class MergeValPatInfo implements Writable {
		
		int url_count;
		int uv_count;
		double site_pos;
		
		MergeValPatInfo() {
			url_count = 0;
			uv_count = 0;
			// A default of 1.0 places a pattern past the 0.95 cut until output computes its
			// position.
			site_pos = 1.0;
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			// site_pos is not serialized, so any deserialized instance carries 1.0 until the
			// reducer recomputes it.
			out.writeInt(url_count);
			out.writeInt(uv_count);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			url_count = in.readInt();
			uv_count = in.readInt();
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(uv_count);
			sb.append('\t');
			sb.append(url_count);
			sb.append('\t');
			sb.append(site_pos);
			return sb.toString();
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		
		Job job = new Job(getConf(), "MR_Merge_PatternBased_Domain");
		job.setJarByClass(getClass());
		job.setMapperClass(MergeMapper.class);
		job.setPartitionerClass(MergePartitioner.class);
		job.setCombinerClass(MergeCombiner.class);
		job.setReducerClass(MergeReducer.class);
		job.setMapOutputKeyClass(MergeKey.class);
		job.setMapOutputValueClass(MergeVal.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// Registers the "patinfo" named output that the reducer writes through MultipleOutputs;
		// without it, those writes have no destination.
		MultipleOutputs.addNamedOutput(job, "patinfo", TextOutputFormat.class, Text.class, Text.class); 
		
		job.waitForCompletion(true);
		// Maps the job's outcome to the process exit code: 0 for success, 1 otherwise.
		return job.isSuccessful() ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
	    Tool tool = new MR_Merge_PatternBased_Domain();
		System.exit(ToolRunner.run(tool, args));
	}
}
