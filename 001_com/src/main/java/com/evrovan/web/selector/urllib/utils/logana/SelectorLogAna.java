/*
 * Runs a Hadoop MapReduce job that turns crawler selector log lines into per-cycle statistics
 * keyed by site and infoidx. The mapper reads three whitespace-split log line shapes (unfetch
 * results, heap pops and handle results) and also "||"-keyed property records of type 16. For each
 * line it emits an AnaKey and an AnaVal that holds counters and a heap/sent snapshot. The combiner
 * and reducer merge values per cycle through AnaVal.add. The partitioner sends every key of one
 * site to the same reducer, and keys sort by site and then infoidx, so the reducer can keep a
 * running per-site summary across reduce calls and flush it when the site changes and at cleanup.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.lib.CatchExceptionTextInputFormat;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SelectorLogAna extends Configured implements Tool{

	private static class AnaMapper extends
			Mapper<LongWritable, Text, AnaKey, AnaVal> {

		/**
		 * The field indexes used below count tokens split on runs of whitespace, so a leading
		 * space or a doubled separator would shift every index.
		 */
		Pattern spcPat = Pattern.compile("\\s+");
		/**
		 * Set once per split in setup and stamped on every value this mapper emits; it stays 0
		 * when the input path has no ".spider".
		 */
		int cycle = 0;
		/**
		 * Limits stack-trace printing to the first exception in each mapper instance; later
		 * failures are only counted.
		 */
		boolean is_error = false;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			FileSplit fileSplit = (FileSplit) (context.getInputSplit());
			String path = fileSplit.getPath().toString();

			int idx = path.indexOf(".spider");
			if (idx < 0) {
				return;
			}
			// Takes the two characters right after ".spider" as the cycle, so "x.spider07" gives
			// 7; non-digits or fewer than two trailing characters make setup throw.
			cycle = Integer.parseInt(path.substring(idx + 7, idx + 9));
		}

		@Override
		protected void map(LongWritable lineNo, Text line_t, Context context)
				throws IOException, InterruptedException {
			String line = line_t.toString();
			AnaKey key = new AnaKey();
			AnaVal val = new AnaVal();
			String url = null;
			val.cycle = cycle;
			// Picks which timestamp field, time_old or time_new, receives this line's time after
			// parsing.
			int type_line = 0; //1 for old, 2 for new
			try {
				// Unfetch line: token 4 is the result code, token 7 the infoidx and token 9 the
				// URL; a code other than 0, 1 or 2 still emits a value with no counter raised.
				if (line.contains("] main_thread: unfetch ")) { // from main-thread handling
					String[] splits = spcPat.split(line);
					int handle_result = Integer.parseInt(splits[4]);
					long infoidx = Long.parseLong(splits[7]); // infoidx
					// AnaKey holds an int, so a larger infoidx is dropped without counting;
					// negative values are not checked.
					if (infoidx > Integer.MAX_VALUE)
						return;
					key.infoidx = (int)infoidx;
					
					if (handle_result == 0) {
						val.unfetch_0++;
					} else if (handle_result == 1) {
						val.unfetch_1++;
					} else if (handle_result == 2) {
						val.unfetch_2++;
					}

					url = splits[9];

				} else if (line.contains("] pas_thrd: ")) { // from thread handling, pop and go
					String[] splits = spcPat.split(line);
					// Tokens here look like a four-character "xxx=" prefix followed by a value,
					// which substring(4) strips.
					long infoidx = Long.parseLong(splits[4].substring(4)); // infoidx
					if (infoidx > Integer.MAX_VALUE)
						return;
					key.infoidx = (int)infoidx;
					
					// Token 3 chooses the heap; if it is neither "n" nor "o", url stays null and
					// the value is emitted with only the cycle under the default site.
					if (splits[3].equals("n")) {
						// pop from new heap
						val.pop_new++;
						val.new_sent_limit = Integer.parseInt(splits[5].substring(4));
						val.new_sent_size = Integer.parseInt(splits[6].substring(4));
						val.new_heap_limit = Integer.parseInt(splits[7].substring(4));
						val.new_heap_size = Integer.parseInt(splits[8].substring(4));
						url = splits[9];
						type_line = 2;
					}
					if (splits[3].equals("o")) {
						val.pop_old++;
						// Old-heap pop lines carry their sizes at tokens 14 to 18, not at the
						// positions the new-heap branch uses.
						val.old_sent_limit = Integer.parseInt(splits[14].substring(4)); // pop from old heap
						val.old_sent_size = Integer.parseInt(splits[15].substring(4));
						val.old_heap_limit = Integer.parseInt(splits[16].substring(4));
						val.old_heap_size = Integer.parseInt(splits[17].substring(4));
						url = splits[18];
						type_line = 1;
					}
				} else if (line.substring(20).contains("] handle: st=")) { // from thread handling, handle results
					String[] splits = spcPat.split(line);
					// Handle lines with "iv=" at token 6 are not parsed, yet they still reach the
					// final write with infoidx 0, the default site and only the cycle set.
					if (!splits[6].startsWith("iv=")) {
						long infoidx = Long.parseLong(splits[5].substring(4)); // infoidx
						if (infoidx > Integer.MAX_VALUE)
							return;
						key.infoidx = (int)infoidx;
						boolean is_new = false;
						// "id=0" selects the new heap and any other id the old one; "st=0" counts
						// as a success.
						if (splits[4].equals("id=0")) {
							is_new = true;
						}
						boolean is_succ = false;
						if (splits[3].equals("st=0")) {
							is_succ = true;
						}
						if (is_new) {
							// add to new heap
							val.handle_new++;
							if (is_succ) {
								val.handle_new_succ++;
							}
							val.new_sent_limit = Integer.parseInt(splits[6].substring(4));
							val.new_sent_size = Integer.parseInt(splits[7].substring(4));
							val.new_heap_limit = Integer.parseInt(splits[8].substring(4));
							val.new_heap_size = Integer.parseInt(splits[9].substring(4));
							type_line = 2;
						} else { // add to old heap
							val.handle_old++;
							if (is_succ) {
								val.handle_old_succ++;
							}
							val.old_sent_limit = Integer.parseInt(splits[6].substring(4));
							val.old_sent_size = Integer.parseInt(splits[7].substring(4));
							val.old_heap_limit = Integer.parseInt(splits[8].substring(4));
							val.old_heap_size = Integer.parseInt(splits[9].substring(4));
							type_line = 1;
						}
						url = splits[10];
					}
				} else {
					
					// Any other line is read as a property record whose text before the tab must
					// split into exactly three "||" parts with type 16 last; only its iv is
					// emitted, and every other record is dropped.
					int pos_tab = line.indexOf('\t');
					if(pos_tab >= 0){
						String sub_key = line.substring(0, pos_tab);
						String[] splits = sub_key.split("\\|\\|");
						if(splits.length == 3){
							try{
								int type = Integer.parseInt(splits[2]);
								if(type == 16){
									long infoidx = Long.parseLong(splits[1]);
									if(infoidx > Integer.MAX_VALUE) return;
									PropBase pb = PropBase.buildFromLine(line.substring(pos_tab+1));
									key.infoidx = (int)infoidx;
									val.iv = pb.getIndexValue();
									context.write(key, val);
								}
							}catch(Exception e){
							}
						}
					}
					// Property records return early, so their site stays "__UNKNOWN__" and they
					// get no timestamp.
					return;
				} 
			} catch (Exception e) {
				if (!is_error) {
					e.printStackTrace();
					is_error = true;
				}
				if (e == null || e.getStackTrace() == null) {
					context.getCounter("EXCEPTION", "LINE-UNKNOWN")
							.increment(1);
					return;
				}
				// Finds the first stack frame that belongs to the mapper class and counts the
				// failure under "LINE-" plus that frame's source line, which groups failures by
				// the statement that threw.
				for (StackTraceElement ste : e.getStackTrace()) {
					if (!ste.getClassName().equals(this.getClass().getName())) {
						continue;
					}
					context.getCounter("EXCEPTION",
							"LINE-" + ste.getLineNumber()).increment(1);
					return;
				}
				// If no frame belongs to the mapper, the failure is not counted.
				return;
			}
			
			if (url != null) {
				// Keys by domain with the port removed, so host:8080 and host fall under one site.
				key.site = URLUtils.getDomainWithoutPort(url);
			}
			if(type_line > 0){
				// Characters 1 to 19 hold "yyyy-MM-dd HH:mm:ss", parsed in the JVM default time
				// zone; the result is stored as epoch seconds in an int, and an unparsable stamp
				// drops the whole line.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date date = formatter.parse(line.substring(1, 20));
					if(type_line == 1){
						// Only one of the two times is set, and the other stays 0, so add() never
						// takes the unused snapshot from this value as the latest.
						val.time_old = (int)(date.getTime()/1000);
					}
					if(type_line == 2){
						val.time_new = (int)(date.getTime()/1000);
					}
				} catch (ParseException e) {
					return;
				}
			}
			
			context.write(key, val);
		}

	}

	/**
	 * Serialized as an int followed by a UTF string; readFields must keep the same order.
	 */
	private static class AnaKey implements WritableComparable<AnaKey> {
		int infoidx = 0;
		/**
		 * Used whenever a line yields no URL.
		 */
		String site = "__UNKNOWN__";
		
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(infoidx);
			out.writeUTF(site);
		}
		
		@Override
		public void readFields(DataInput in) throws IOException {
			infoidx = in.readInt();
			site = in.readUTF();
		}

		@Override
		public int compareTo(AnaKey o) {
			// Sorting by site first keeps all of a site's keys contiguous, in infoidx order, at
			// the reducer, which the per-site summary relies on.
			int diff = site.compareTo(o.site);
			if(diff != 0) return diff;
			return infoidx - o.infoidx;
		}

	}
	
	/**
	 * Merges values that share a cycle, so each key can still leave the map side as several
	 * values, one per cycle; HashMap order is irrelevant because the reducer regroups.
	 */
	private static class AnaCombiner extends
		Reducer<AnaKey, AnaVal, AnaKey, AnaVal> {
		@Override
		protected void reduce(AnaKey key, Iterable<AnaVal> values,
				Context context) throws IOException, InterruptedException {
			Map<Integer, AnaVal> valMap = new HashMap<Integer, AnaVal>();
			for (AnaVal val : values) {
				AnaVal combVal = valMap.get(val.cycle);
				if (combVal == null) {
					combVal = new AnaVal();
					combVal.cycle = val.cycle;
					valMap.put(combVal.cycle, combVal);
				}
				combVal.add(val);
			}
			for(AnaVal combVal : valMap.values()){
				context.write(key, combVal);
			}
		}
	}
	
	private static class AnaReducer extends
			Reducer<AnaKey, AnaVal, Text, Text> {

		/**
		 * Hold the running summary of the current site across reduce calls; this only works
		 * because each site goes to one reducer and its keys arrive together.
		 */
		AnaVal siteVal = null;
		String site = "";
		@Override
		protected void reduce(AnaKey key, Iterable<AnaVal> values, Context context)
				throws IOException, InterruptedException {
			
			// TreeMap makes per-cycle lines come out in ascending cycle order.
			Map<Integer, AnaVal> valMap = new TreeMap<Integer, AnaVal>();
			for (AnaVal val : values) {
				AnaVal combVal = valMap.get(val.cycle);
				if (combVal == null) {
					combVal = new AnaVal();
					combVal.cycle = val.cycle;
					valMap.put(combVal.cycle, combVal);
				}
				combVal.add(val);
			}
			AnaVal totalVal = new AnaVal();
			// With times starting at Integer.MAX_VALUE, add() never copies a snapshot, so the
			// snapshot fields are summed explicitly below, and the time column of total lines
			// prints 2147483647.
			totalVal.time_old = Integer.MAX_VALUE;
			totalVal.time_new = Integer.MAX_VALUE;
			for(AnaVal combVal : valMap.values()){
				// Output key is "infoidx<TAB>site" and the value is the per-cycle AnaVal text.
				context.write(new Text("" + key.infoidx + "\t" + key.site), new Text(combVal.toString()));
				
				totalVal.add(combVal);
				
				totalVal.old_heap_size += combVal.old_heap_size;
				totalVal.old_heap_limit += combVal.old_heap_limit;
				totalVal.old_sent_size += combVal.old_sent_size;
				totalVal.old_sent_limit += combVal.old_sent_limit;
				totalVal.new_heap_size += combVal.new_heap_size;
				totalVal.new_heap_limit += combVal.new_heap_limit;
				totalVal.new_sent_size += combVal.new_sent_size;
				totalVal.new_sent_limit += combVal.new_sent_limit;
				totalVal.new_cache_size += combVal.new_cache_size;
				totalVal.new_cache_limit += combVal.new_cache_limit;

			}
			// The total line is written only when the key spans more than one cycle.
			if(valMap.size() > 1){
				context.write(new Text("" + key.infoidx + "\t" + key.site), new Text(totalVal.toString()));
			}
			// A new site flushes the previous site's summary under the infoidx column "0" and
			// restarts with MAX_VALUE times, so again snapshots are summed, not replaced.
			if(!site.equals(key.site)){
				if(siteVal != null){
					context.write(new Text("0" + "\t" + site), new Text(siteVal.toString()));
				}
				site = key.site;
				siteVal = new AnaVal();
				siteVal.time_new = Integer.MAX_VALUE;
				siteVal.time_old = Integer.MAX_VALUE;
			}
			siteVal.add(totalVal);
			
			siteVal.old_heap_size += totalVal.old_heap_size;
			siteVal.old_heap_limit += totalVal.old_heap_limit;
			siteVal.old_sent_size += totalVal.old_sent_size;
			siteVal.old_sent_limit += totalVal.old_sent_limit;
			siteVal.new_heap_size += totalVal.new_heap_size;
			siteVal.new_heap_limit += totalVal.new_heap_limit;
			siteVal.new_sent_size += totalVal.new_sent_size;
			siteVal.new_sent_limit += totalVal.new_sent_limit;
			siteVal.new_cache_size += totalVal.new_cache_size;
			siteVal.new_cache_limit += totalVal.new_cache_limit;

		}
		
		@Override
		protected void cleanup(
				Reducer<AnaKey, AnaVal, Text, Text>.Context context)
				throws IOException, InterruptedException {
			// The last site has no successor to trigger its flush, so it is written here.
			if(siteVal != null){
				context.write(new Text("0" + "\t" + site), new Text(siteVal.toString()));
			}

		}

	}

	/**
	 * Holds one record's counters, the latest old and new heap/sent snapshots with their times,
	 * and the index value iv.
	 */
	private static class AnaVal implements Writable {
		
		int cycle = 0;
		
		int unfetch_0 = 0;
		int unfetch_1 = 0;
		int unfetch_2 = 0;
		
		int pop_new = 0;
		int pop_old = 0;
		
		int handle_new = 0;
		int handle_new_succ = 0;
		int handle_old = 0;
		int handle_old_succ = 0;
		
		
		int old_heap_size	= 0;
		int old_heap_limit 	= 0;
		int old_sent_size 	= 0;
		int old_sent_limit 	= 0;
		int new_heap_size 	= 0;
		int new_heap_limit 	= 0;
		int new_sent_size 	= 0;
		int new_sent_limit 	= 0;
		int new_cache_size 	= 0;
		int new_cache_limit = 0;
		int time_old 		= 0;
		int time_new 		= 0;
		double iv			= 0;
		

		/**
		 * write and readFields must list the fields in the same order and with the same types; a
		 * new field needs both.
		 */
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(cycle);
			out.writeInt(unfetch_0);
			out.writeInt(unfetch_1);
			out.writeInt(unfetch_2);
			out.writeInt(pop_new);
			out.writeInt(pop_old);
			out.writeInt(handle_new);
			out.writeInt(handle_new_succ);
			out.writeInt(handle_old);
			out.writeInt(handle_old_succ);
			out.writeInt(old_heap_size);
			out.writeInt(old_heap_limit);
			out.writeInt(old_sent_size);
			out.writeInt(old_sent_limit);
			out.writeInt(new_heap_size);
			out.writeInt(new_heap_limit);
			out.writeInt(new_sent_size);
			out.writeInt(new_sent_limit);
			out.writeInt(new_cache_size);
			out.writeInt(new_cache_limit);
			out.writeInt(time_old);
			out.writeInt(time_new);
			out.writeDouble(iv);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			cycle = in.readInt();
			unfetch_0 = in.readInt();
			unfetch_1 = in.readInt();
			unfetch_2 = in.readInt();
			pop_new = in.readInt();
			pop_old = in.readInt();
			handle_new = in.readInt();
			handle_new_succ = in.readInt();
			handle_old = in.readInt();
			handle_old_succ = in.readInt();
			old_heap_size = in.readInt();
			old_heap_limit = in.readInt();
			old_sent_size = in.readInt();
			old_sent_limit = in.readInt();
			new_heap_size = in.readInt();
			new_heap_limit = in.readInt();
			new_sent_size = in.readInt();
			new_sent_limit = in.readInt();
			new_cache_size = in.readInt();
			new_cache_limit = in.readInt();
			time_old = in.readInt();
			time_new = in.readInt();
			iv = in.readDouble();
		}
		
		/**
		 * Counters add up, cycle is untouched and iv keeps the larger value. A snapshot is
		 * replaced only when the other value is later and has a positive heap limit: with time_old
		 * 100 and o.time_old 160 with old_heap_limit 50, the four old fields and time 160 are
		 * copied; with limit 0, nothing changes.
		 */
		public void add(AnaVal o){
			unfetch_0 += o.unfetch_0;
			unfetch_1 += o.unfetch_1;
			unfetch_2 += o.unfetch_2;
			
			pop_new += o.pop_new;
			pop_old += o.pop_old;
			
			handle_new += o.handle_new;
			handle_new_succ += o.handle_new_succ;
			handle_old += o.handle_old;
			handle_old_succ += o.handle_old_succ;
			
			if(time_old < o.time_old && o.old_heap_limit > 0){
				time_old = o.time_old;
				old_heap_size	 	= o.old_heap_size;
				old_heap_limit 		= o.old_heap_limit;
				old_sent_size 		= o.old_sent_size;
				old_sent_limit 		= o.old_sent_limit;
			}
			if(time_new < o.time_new && o.new_heap_limit > 0){
				time_new = o.time_new;
				new_heap_size 		= o.new_heap_size;
				new_heap_limit 		= o.new_heap_limit;
				new_sent_size 		= o.new_sent_size;
				new_sent_limit 		= o.new_sent_limit;
				new_cache_size 		= o.new_cache_size;
				new_cache_limit 	= o.new_cache_limit;		
			}
			if(iv < o.iv){
				iv = o.iv;
			}
		}
		
		/**
		 * Prints cycle, the later of the two times, iv, then the labelled counters and snapshot
		 * fields, tab-separated; the trailing tab is cut off by the substring.
		 */
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(cycle).append('\t');
			sb.append(Math.max(time_new, time_old)).append('\t');
			sb.append(iv).append('\t');
			sb.append("uf0=" + unfetch_0).append('\t');
			sb.append("uf1=" + unfetch_1).append('\t');
			sb.append("uf2=" + unfetch_2).append('\t');
			
			sb.append("ppn=" + pop_new).append('\t');
			sb.append("ppo=" + pop_old).append('\t');
			
			sb.append("hdn=" + handle_new).append('\t');
			sb.append("hns=" + handle_new_succ).append('\t');
			sb.append("hdo=" + handle_old).append('\t');
			sb.append("hos=" + handle_old_succ).append('\t');
			
			sb.append("nhs=" + new_heap_size).append('\t');
			sb.append("nhl=" + new_heap_limit).append('\t');
			sb.append("nss=" + new_sent_size).append('\t');
			sb.append("nsl=" + new_sent_limit).append('\t');
			
			sb.append("ohs=" + old_heap_size).append('\t');
			sb.append("ohl=" + old_heap_limit).append('\t');
			sb.append("oss=" + old_sent_size).append('\t');
			sb.append("osl=" + old_sent_limit).append('\t');
			
			sb.append("ncs=" + new_cache_size).append('\t');
			sb.append("ncl=" + new_cache_limit).append('\t');
			return sb.substring(0, sb.length() - 1);
		}
	}

	private static class AnaPartitioner extends Partitioner<AnaKey, AnaVal> {
		@Override
		public int getPartition(AnaKey key, AnaVal value, int numPartitions) {
			// Partitions on the site hash alone, with the sign bit masked so a negative hash still
			// gives a valid index.
			return ((key.site.hashCode() & Integer.MAX_VALUE) % numPartitions);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(this.getConf(), "SelectorLogAna");
		job.setJarByClass(this.getClass());

		job.setMapperClass(AnaMapper.class);
		// The combiner can run because AnaVal.add merges partial values of the same cycle the same
		// way the reducer does.
		job.setCombinerClass(AnaCombiner.class);
		job.setPartitionerClass(AnaPartitioner.class);
		job.setReducerClass(AnaReducer.class);
		// Map output types are declared here because the reducer writes Text pairs instead.
		job.setMapOutputKeyClass(AnaKey.class);
		job.setMapOutputValueClass(AnaVal.class);
		
		job.setInputFormatClass(CatchExceptionTextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// 0 when the job succeeds, 1 when it fails.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new SelectorLogAna();
		// ToolRunner applies generic command-line options to an HBase-based configuration before
		// calling run, and its result becomes the exit status.
		System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
	}

}
