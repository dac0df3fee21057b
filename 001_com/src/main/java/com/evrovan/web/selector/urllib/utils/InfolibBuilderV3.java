/*
 * Builds, per host, a pattern library from rule lines and tags each URL from several configured
 * log sources with the pattern index the library returns for it, as a Hadoop MapReduce job. The
 * mapper picks a record type from the path of its input split and turns each line into a
 * host-and-type key plus a value. The partitioner sends all keys of a host to one reducer, and the
 * key order puts a host's rule lines (type 0) and runtime lines (type 10) before its URL lines
 * (types 100 to 107). The reducer keeps the host's patterns and runtime properties in fields
 * across reduce calls. It builds the library when the URL keys arrive and writes one line per URL,
 * plus per-index counts to a "stat" output. main must fill the static input map before run reads
 * it.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoEntry.InfoEntryPatComparator;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.InfoLibrary.ExhaustResult;
import com.evrovan.web.selector.infolib.InfoLibrary.ExhaustResultQualityComparator;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.lib.CatchExceptionTextInputFormat;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.utils.InfolibBuilderV3.BuilderVal.OutputType;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler.HandleResult;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler.RuntimeKey;
import com.evrovan.web.selector.urllib.utils.logana.PaLog;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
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

public class InfolibBuilderV3 extends Configured implements Tool {
	// build key
	static class BuilderKey implements WritableComparable<BuilderKey> {
		String host = "";
		/**
		 * Defaults to the rule type; map overwrites it with the type found for its split.
		 */
		int type = 0; // rule
		@Override
		public void write(DataOutput out) throws IOException {
			// Field order here must match readFields: type first, then host. writeUTF throws for a
			// host whose modified UTF-8 form exceeds 65535 bytes.
			out.writeInt(type);
			out.writeUTF(host);
		}
		@Override
		public void readFields(DataInput in) throws IOException {
			type = in.readInt();
			host = in.readUTF();
		}
		@Override
		public int compareTo(BuilderKey o) {
			int cmp = host.compareTo(o.host);
			if (cmp != 0)
				return cmp;
			// Types are small non-negative constants, so the subtraction cannot overflow.
			return type - o.type;
		}
	}
	// build mapper
	static class BuilderMapper extends Mapper<LongWritable, Text, BuilderKey, BuilderVal> {
		BuilderMapper() {
			// Fills the shared static map each time a mapper is constructed; setup and map both
			// read it.
			inputMap = InfolibBuilderV3.BuildInputMap();
		}
		static Map<String, Input> inputMap = null;
		
		static Pattern tabPat = Pattern.compile("\t");
		@Override
		protected void setup(Context context) 
		throws IOException, InterruptedException
		{
			// get input_path
			final String infolib_partfile_path = context.getConfiguration().get("infolib.partfile");
			// Comma-separated list; each part is matched against the split path below.
			final String infolib_runtime_path = context.getConfiguration().get("infolib.runtime");
			String[] runtime_paths = {};
			if(infolib_runtime_path != null){
				runtime_paths = infolib_runtime_path.split(",");
			}
			FileSplit fileSplit = (FileSplit) context.getInputSplit();
			final String inputPath = fileSplit.getPath().toString();
			System.err.println("INPUT_PATH: " + inputPath);
			
			// Precedence comes from the order of the checks: a runtime path match overrides a rule
			// match, and a URL input match overrides both. If nothing matches, type stays -1 and
			// map writes nothing. infolib.partfile must be set, since contains(null) throws
			// NullPointerException.
			if (inputPath.contains(infolib_partfile_path)) {
				this.type = TYPE_RULE;
			}
			for(String path : runtime_paths){
				if(inputPath.contains(path)){
					this.type = TYPE_RUNTIME;
				}
			}
			// The input map is a TreeMap, so inputs are checked in key order (url, urlas, urlla,
			// urlni, urlpa, urlrf, urlsp, urlue) and the last match wins. For example, with
			// input.urls=/d/u and input.laurls=/d/ula, a split under /d/ula/ contains both paths
			// and ends up as type 101.
			for (Entry<String, Input> inputEntry : inputMap.entrySet()) {
				String input_url_path = context.getConfiguration().get(inputEntry.getValue().conf_str);
				if (input_url_path ==null)
				{
					continue;
				}
				int pos_star = input_url_path.indexOf('*');
				if (pos_star > 0) {
					input_url_path = input_url_path.substring(0, pos_star);
				}
				if (inputPath.contains(input_url_path)) {
					this.type = inputEntry.getValue().type;
				}
			}
			
			System.err.println("TYPE: " + this.type);
		}
		int type = -1; // determined in setup() according to infilepath
		/**
		 * Rule lines are infoidx, host and pattern separated by tabs; a line with any other field
		 * count is dropped. The whole line goes to the reducer, which parses the index and pattern
		 * again.
		 */
		Map.Entry<BuilderKey, BuilderVal> handleInfoLine(String line, Context context) 
		throws IOException, InterruptedException
		{
			BuilderKey bkey = new BuilderKey();
			String[] split = tabPat.split(line);
			if (split.length != 3)
				return null;
			// infoidx host pattern
			bkey.type = TYPE_RULE;
			bkey.host = split[1];
			
			BuilderVal bval = new BuilderVal();
			bval.type = bkey.type;
			bval.line = line;
			
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
		
		/**
		 * Keys each runtime line by the host that RuntimeHandler reads from the part before the
		 * first tab. The full line is passed on so the reducer can parse its properties.
		 */
		Map.Entry<BuilderKey, BuilderVal> handleRuntimeLine(String line, Context context)
		{
			//<infoidx, htt || rct || runtimekey>
			RuntimeKey runKey = new RuntimeKey();

			// A runtime line without a tab has no key part and is skipped, as is one whose infoidx or
			// type is not a number.
			int pos_tab = line.indexOf('\t');
			if (pos_tab < 0) {
				return null;
			}
			String key_part = line.substring(0 , pos_tab);
			int rc = RuntimeHandler.handleRuntimeKey(key_part, runKey);
			if(rc < 0){
				return null;
			}
			
			// Only runtime keys whose type is 16 are kept; all others are dropped without a
			// counter.
			if(runKey.type!=16){
				return null;
			}
			
			BuilderKey bkey = new BuilderKey();
			bkey.host = runKey.host;
			bkey.type = TYPE_RUNTIME;
			
			BuilderVal bval = new BuilderVal();
			bval.type = bkey.type;
			bval.line = line;
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
		@Override
		protected void map(LongWritable key, Text value,
				Context context)
		throws IOException, InterruptedException 
		{
			
			Map.Entry<BuilderKey, BuilderVal> pair = null;
			if (this.type == TYPE_RULE)
			{
				String line = value.toString();
				pair = handleInfoLine(line, context);
				context.getCounter("GROUP", "InfoRuleLine").increment(1);
			} 
			if(this.type == TYPE_RUNTIME){
				String line = value.toString();
				pair = handleRuntimeLine(line, context);
				context.getCounter("GROUP", "InfoRuntimeLine").increment(1);
			}
			// Types are set again from the split type here.
			if (pair != null)
			{
				pair.getKey().type = this.type;
				pair.getValue().type = this.type;
				context.write(pair.getKey(), pair.getValue());
			}
			
			pair = null;
			// URL input types are distinct, so at most one handler matches this split's type; rule
			// and runtime splits match none.
			for (Input input : inputMap.values()) 
			{
				if (this.type != input.type)
					continue;
				String line = null;
				// Decodes the raw bytes as GBK instead of using the UTF-8 decoding of
				// Text.toString. getLength is needed because the backing array can be longer than
				// the valid data.
				if (input.isGBK)
				{
					line = new String(value.getBytes(), 0, value.getLength(), "GBK");
				}
				else
				{
					line = value.toString();
				}
				
				// Some handlers set this on failure. If it stays 0, the counter for a rejected
				// line is named like non-input.urls:0.
				MutableLong errNo = new MutableLong();
				pair = input.handleLine(line, errNo);
				if (pair != null) {
					context.getCounter("GROUP", input.conf_str).increment(1);
					// counter by input
					pair.getKey().type = this.type;
					pair.getValue().type = this.type;
					context.write(pair.getKey(), pair.getValue());
				} else {
					context.getCounter("GROUP", "non-"+input.conf_str+":"+errNo).increment(1);
				}
			}
				
		}
	}
	// build partitioner
	static class BuilderPartitioner extends Partitioner<BuilderKey, BuilderVal> {

		@Override
		public int getPartition(BuilderKey key, BuilderVal value,
				int numPartitions) 
		{
			// Hashes only the host and ignores type, so a host's rule, runtime and URL keys all
			// reach the same reducer, whose cross-call fields depend on that. Masking the sign bit
			// keeps the result non-negative; e.g. Integer.MIN_VALUE maps to 0.
			return (key.host.hashCode() & 0x7FFFFFFF) % numPartitions;
		}
		
	}
	// build reducer
	static class BuilderReducer extends Reducer<BuilderKey, BuilderVal, Text, Text> {
		/**
		 * Depends on the key order within each host. The rule key fills patCache and hostCache,
		 * the runtime key fills runCache, and each URL key then builds the library and uses both.
		 * These fields persist across reduce calls and are reset only when a key of the matching
		 * type arrives.
		 */
		BuilderReducer() {
			inputMap = InfolibBuilderV3.BuildInputMap();
			mos = null;
		}
		/**
		 * Per-infoidx totals for one flush of the stat output.
		 */
		static class Count {
			long total = 0; // 新增网址数量
			long click = 0; // 新增点击量
			long inc = 0; // 新增收录量
			long exact = 0; // 精确匹配>=0
			long nonexact = 0; // 模糊匹配
			/**
			 * Fields are printed in the order click, total, inc, exact, nonexact, which differs
			 * from the declaration order; the stat line carries them in this order.
			 */
			@Override
			public String toString() 
			{
				StringBuilder sb = new StringBuilder();
				sb.append(click);
				sb.append('\t');
				sb.append(total);
				sb.append('\t');
				sb.append(inc);
				sb.append('\t');
				sb.append(exact);
				sb.append('\t');
				sb.append(nonexact);
				return sb.toString();
			}
		}
		/**
		 * Library for hostCache. It is null when the current host had no rule key or when the
		 * build failed.
		 */
		InfoLibrary infolib = null;
		/**
		 * Maps infoidx to pattern for hostCache; as a TreeMap it yields entries in ascending
		 * infoidx before they are sorted for the build.
		 */
		Map<Integer, String> patCache = new TreeMap<Integer, String>();
		/**
		 * Maps infoidx to runtime properties from the last runtime key; it is cleared only when a
		 * new runtime key arrives.
		 */
		Map<Integer, PropBase> runCache = new TreeMap<Integer, PropBase>();
		/**
		 * URL counts since the last flush, keyed by matched infoidx, which is 0 when there is no
		 * match or no library.
		 */
		Map<Integer, Count> cntCache = new TreeMap<Integer, Count>();
		/**
		 * Host of the last rule key seen; each URL key's host is compared with it.
		 */
		String hostCache = "";
		
		static Pattern tabPat = Pattern.compile("\t");
		static Map<String, Input> inputMap = null;
		MultipleOutputs<Text, Text> mos;
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			// Created per task here; cleanup must close it.
			mos = new MultipleOutputs<Text, Text>(context);
		}
		
		/**
		 * Writes one "stat" line per infoidx seen since the last flush. It runs at the start of
		 * every reduce call and in cleanup, so each host's counts are written once before the next
		 * key is processed. Nothing is written while no library has been built: the counts of a host
		 * without one are dropped, not carried over to the next host.
		 */
		protected void writeAndClearCntCache(Context context)
				throws IOException, InterruptedException {
			if (cntCache.isEmpty() || infolib == null) {
				cntCache.clear();
				return ;
			}
			for (Entry<Integer, Count> entry : cntCache.entrySet())
			{
				Integer infoidx = entry.getKey();			
				// With runtime properties for the index, the line also carries its index value and
				// runtime string. Without them it holds only host, path and counts, e.g. key 12
				// with value host, path, click, total, inc, exact, nonexact.
				PropBase pb = runCache.get(infoidx);
				if(pb!=null){
					mos.write("stat", new Text(infoidx.toString()), new Text(hostCache + "\t" + infolib.getPath(infoidx) +
							"\t" + pb.getIndexValue() + "\t" + entry.getValue() + "\t" + pb.toRuntimeString() ));
				}else{
					mos.write("stat", new Text(infoidx.toString()), new Text(hostCache + "\t" + infolib.getPath(infoidx) + "\t" + entry.getValue().toString()));
				}
				
				// Adds the URL totals of every stat line written by the task.
				context.getCounter("GROUP", "write-pattern-counter").increment(entry.getValue().total);
			}
			cntCache.clear();
		}

		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			writeAndClearCntCache(context);
			// flush and close the named "stat" output
			mos.close();
		}


		@Override
		protected void reduce(BuilderKey key, Iterable<BuilderVal> values, Context context)
		throws IOException, InterruptedException 
		{
			// for url
			writeAndClearCntCache(context);
			// A rule key starts a new host: the old library and patterns are dropped before the
			// new patterns are collected.
			if (key.type == TYPE_RULE)
			{
				infolib = null;
				hostCache = key.host;
				patCache.clear();
				
				for (BuilderVal value : values)
				{
					// Fields are infoidx, host and pattern. A non-numeric index leaves infoidx at
					// 0, and any index of 0 or below is skipped. A repeated index keeps the last
					// pattern; the host field is not used.
					String[] split = tabPat.split(value.line);
					if (split.length != 3)
						continue;
					int infoidx = 0;
					try
					{
						infoidx = Integer.parseInt(split[0]);
					} catch (NumberFormatException ex)
					{
						
					}
					String host = split[1];
					String pat = split[2];
					if (infoidx > 0)
						patCache.put(infoidx, pat);
				}
			}
			
			if(key.type == TYPE_RUNTIME){
				// The previous properties are cleared only here. Lines that RuntimeHandler rejects
				// are skipped, and a repeated infoidx keeps the last one.
				runCache.clear();
				
				for(BuilderVal value : values){
					HandleResult hr = new HandleResult();
					int rc = RuntimeHandler.handleRuntime(value.line, hr);
					if(rc < 0){
						continue;
					}
					RuntimeKey runKey = hr.runKey;
					PropBase prop = hr.prop;
					
					runCache.put((int)runKey.infoidx, prop);
				}
			}
			
			// Rule and runtime keys stop here; only keys of a URL input type go on to matching.
			boolean isUrlType = false;
			for(Input input : inputMap.values())
			{
				if(input.type == key.type)
				{
					isUrlType = true;
					break;
				}
			}
			if (!isUrlType)
				return;
			
			// True only if this host had a rule key, since that key sorts before this one. The
			// library is rebuilt for each URL-type key of the host, e.g. twice when both url and
			// urlla lines exist for it.
			if (hostCache.equals(key.host))
			{
				ArrayList<InfoEntry> entries = new ArrayList<InfoEntry>();
				for (Entry<Integer, String> pat : patCache.entrySet())
				{
					InfoEntry entry = new InfoEntry();
					entry.id = pat.getKey();
					entry.host = hostCache;
					entry.pat = pat.getValue();
					entries.add(entry);
				}
				// Entries reach buildFromEntries in the order set by InfoEntryPatComparator.
				Collections.<InfoEntry>sort(entries, new InfoEntryPatComparator());
				infolib = new InfoLibrary();
				// Any exception from the build discards the library. Every URL of the host then
				// gets infoidx 0 and path "/", or no output at all in exhaust mode.
				try {
					infolib.buildFromEntries(entries);
				} catch (Exception e) {
					infolib = null;
				}
				if (infolib != null)
					System.err.println("Built "+key.host);
			} else {
				infolib = null;
			}
			// reduce
			for (BuilderVal value : values)
			{
				String url = value.output.url;
				
				// Read again for each URL. It chooses between one tagged line per URL and one line
				// per candidate pattern.
				boolean conf_exhaust = context.getConfiguration().getBoolean(CONF_INFOLIB_EXHAUST, false);
				if(!conf_exhaust)
				{
					MutableLong flags = new MutableLong(0l);
					// Stays 0, with flags 0, when there is no library or no root pattern, so such
					// URLs are counted as exact matches under infoidx 0.
					int infoidx = 0;
					if(infolib != null && infolib.getRootPattern() != null)
					{

						infoidx = infolib.getInfoidxForUrl(url, flags);
					
					}
					// Default index value, used when the infoidx has no runtime properties.
					double iv=0.02;
					PropBase pb = runCache.get(infoidx);
					if(pb != null){
						iv = pb.getIndexValue();
					}
					// A new PropBase is made so that the runtime columns below always have an
					// object to read.
					if(pb == null){
						pb = new PropBase();
					}

					String host = key.host;
					String pat = "/";
					if(infolib != null){
						pat = infolib.getPath(infoidx);
					}
					// With output.runtime set, five runtime counts are placed between the index
					// value and the input's own fields. Otherwise an OutputOld line reads:
					// infoidx, then host, pattern, flags, iv, clicks, inc, title, attach, url.
					if(context.getConfiguration().getBoolean(CONF_OUTPUT_RUNTIME, false)==true){
						context.write(new Text(Integer.toString(infoidx)), 
								new Text(host+"\t"+pat + "\t" + flags.toString()+"\t"+iv 
										+"\t"+pb.baseEntry.clickNum
										+"\t"+pb.baseEntry.viewNum
										+"\t"+pb.baseEntry.indexNum
										+"\t"+pb.baseEntry.selectNum
										+"\t"+pb.baseEntry.oldSuccNum
										+"\t"+value.output.toString()));
					}else{
					
						context.write(new Text(Integer.toString(infoidx)), 
								new Text(host+"\t"+pat + "\t" + flags.toString()+"\t"+iv 
										+"\t"+value.output.toString()));
					}
					// Counts are keyed by the matched infoidx and written by the next call to
					// writeAndClearCntCache.
					Count cnt = cntCache.get(infoidx);
					if (cnt == null)
					{
						cnt = new Count();
						cntCache.put(infoidx, cnt);
					}
					cnt.total++;
					cnt.click += value.output.getClicks();
					if (value.output instanceof OutputOld) {
						cnt.inc += ((OutputOld) value.output).inc;
					}
					// A URL counts as non-exact when the library set the MATCH_NOT_EXACT bit in
					// flags, and as exact otherwise.
					if ((flags.toLong() & InfoLibrary.MATCH_NOT_EXACT) > 0){
						cnt.nonexact++;
					}
					else{
						cnt.exact++;
					}
				}else{
					// output.exhaust
					List<ExhaustResult> infoidxList = null;
					if(infolib != null && infolib.getRootPattern() != null){
						MutableLong matchFlags = new MutableLong(0l);
						// The single-match index and flags feed only the stat counts below; the
						// written lines come from the exhaustive list.
						int infoidx = infolib.getInfoidxForUrl(url, matchFlags);
						
						infoidxList = infolib.getInfoidxForUrlExhaust(url);
						// Lines for one URL come out in the order given by
						// ExhaustResultQualityComparator.
						Collections.<ExhaustResult>sort(infoidxList, new ExhaustResultQualityComparator());
						

						for(ExhaustResult er : infoidxList){
							
							// The value starts with flags, depth, URL depth, literal count,
							// wildcard part count and wildcard part length joined by '-'. A
							// constant 0 column and the input's fields follow.
							context.write(new Text(Integer.toString(er.infoidx)), 
									new Text(er.flags + "-" +er.depth+"-"+er.urlDepth+"-"+er.literal_count+"-"+er.wildpart_count+"-"+er.wildpart_length+"\t"+0+"\t"+value.output.toString()));
							
						}
						
						context.getCounter("GROUP", "increase-pattern-counter").increment(1);
						Count cnt = cntCache.get(infoidx);
						if (cnt == null){
							cnt = new Count();
							cntCache.put(infoidx, cnt);
						}
						cnt.total++;
						cnt.click += value.output.getClicks();
						if (value.output instanceof OutputOld) {
							cnt.inc += ((OutputOld) value.output).inc;
						}
						if ((matchFlags.toLong() & InfoLibrary.MATCH_NOT_EXACT) > 0){
							cnt.nonexact++;
						}
						else{
							cnt.exact++;
						}
					}
				}
			}
		}
		
	}
	// build val
	static class BuilderVal implements Writable
	{
		/**
		 * Copied from the key; map overwrites it from the split type.
		 */
		int type = 0;
		/**
		 * Raw rule or runtime line. It is empty for URL records, which carry output instead.
		 */
		String line = ""; // info/runtime line
		/**
		 * Enclosing instance needed to create the inner Output subclasses in readFields.
		 */
		private static InfolibBuilderV3 v3 = new InfolibBuilderV3();
		
		/**
		 * Serialized by ordinal, so the order of the constants is part of the record format
		 * between map and reduce.
		 */
		enum OutputType
		{
			OLD,
			SPIDER,
			PA,
		}
		OutputType outputType = OutputType.OLD;
		Output output = null;
		@Override
		public void write(DataOutput out) throws IOException {
			// writeUTF limits line to 65535 bytes of modified UTF-8. The boolean that follows
			// tells readFields whether an output comes next.
			out.writeInt(type);
			out.writeUTF(line);
			out.writeInt(outputType.ordinal());
			out.writeBoolean(output!=null);
			if (output!=null)
				output.write(out);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			type = in.readInt();
			line = in.readUTF();
			int outputTypeInt = in.readInt();
			// The stored ordinal picks which Output subclass is created to read the remaining
			// bytes.
			outputType = OutputType.values()[outputTypeInt];
			if (!in.readBoolean())
				return ;
			switch (outputType)
			{
			case OLD:
				output = v3.new OutputOld();
				output.readFields(in);
				break;
			case SPIDER:
				output = v3.new OutputSpider();
				output.readFields(in);
				break;
			case PA:
				output = v3.new OutputPA();
				output.readFields(in);
				break;
			}
		}
	}
	
	// fetchResult
	enum FetchResult {SUCCESS, FAILURE, REDIRECT, CANCELLED, NONE};
	// url input
	abstract class Input {
		/**
		 * Configuration key that holds this input's path; it is also used in counter names.
		 */
		String conf_str = "";
		/**
		 * Key type for this input's records; each subclass passes a distinct value from 100 up.
		 */
		int type = -1;
		/**
		 * When set, map decodes the line bytes as GBK before calling handleLine.
		 */
		boolean isGBK=false;
		
		/**
		 * Outer instance used to create Output objects.
		 */
		InfolibBuilderV3 v3 = new InfolibBuilderV3();
		
		public Input(String conf_str,  int type)
		{
			this.conf_str = conf_str;
			this.type = type;
		}
		
		/**
		 * Returns null to drop a line. Some handlers first set errNo to a code, which map puts in
		 * the counter name.
		 */
		public abstract Map.Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo) 
		throws IOException, InterruptedException;
	}
	class UrlInput extends Input {
		public UrlInput() {
			super("input.urls", 100);
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo)
		throws IOException, InterruptedException {
			BuilderKey bkey = new BuilderKey();
			line = line.trim();
			String url = line.trim();
			int pos_last_tab = line.lastIndexOf('\t');
			// After trim no tab can sit at index 0, so this check only separates lines with a tab
			// from lines without one.
			if(pos_last_tab > 0)
				url = line.substring(pos_last_tab+1);
			String host = URLUtils.getDomainWithoutPort(url);
			
			bkey.host = host;
			bkey.type = type;
			BuilderVal bval = new BuilderVal();
			bval.type = bkey.type;
			bval.outputType = OutputType.OLD;
			
			OutputOld outputOld = v3.new OutputOld();
			bval.output = outputOld;
			bval.output.url = url;
			if (pos_last_tab > 0)
				outputOld.title = line.substring(0, pos_last_tab);
			
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
	}
	
	/**
	 * GBK lines with at least six tab fields. The URL is in field 0 and clicks in field 4, which
	 * becomes 0 if it is not a number. With twelve or more fields, the title is taken from field
	 * 11.
	 */
	class UrlLaInput extends Input {
		public UrlLaInput() {
			super("input.laurls", 101);
			this.isGBK=true;
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo)
		throws IOException, InterruptedException {
			BuilderKey bkey = new BuilderKey();
			String[] splits = line.split("\t");
			if (splits.length < 6)
				return null;
			String url = splits[0];
			String host = URLUtils.getDomainWithoutPort(url);
			bkey.host = host;
			
			BuilderVal bval = new BuilderVal();
			bval.type = bkey.type;
			bval.outputType = OutputType.OLD;
			
			OutputOld outputOld = v3.new OutputOld();
			bval.output = outputOld;
			bval.output.url = url;
			try
			{
				outputOld.clicks = Long.parseLong(splits[4]);
			} catch (NumberFormatException ex)
			{
				outputOld.clicks = 0;
			}			
			if (splits.length>=12) {
				outputOld.title = splits[11];
			}
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
	}
	
	/**
	 * Needs exactly six fields. String.split drops trailing empty strings, so a line whose last
	 * field is empty yields five fields and is rejected with errNo -1.
	 */
	class UrlNiInput extends Input {
		public UrlNiInput() {
			super("input.niurls", 102);
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo)
		throws IOException, InterruptedException {
			String[] splits = line.split("\t");
			if (splits.length!=6) {
				errNo.setValue(-1);
				return null;
			}
			String url = splits[4];
			if (splits[5].length() > 10 && splits[5].startsWith("http"))
				url = splits[5];
			BuilderKey bkey = new BuilderKey();
			bkey.host = URLUtils.getDomainWithoutPort(url);
			BuilderVal bval = new BuilderVal();
			bval.outputType = OutputType.OLD;
			OutputOld outputOld = v3.new OutputOld();
			bval.output = outputOld;
			// Fields 2 and 1 must be numbers. A line with a bad number is rejected.
			try {
				outputOld.clicks = Long.parseLong(splits[2]);
				bval.output.url = url;
				outputOld.inc = Integer.parseInt(splits[1]);
			} catch (NumberFormatException ex) {
				return null;
			}
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
	}
	
	/**
	 * The URL is the text before the first tab, and everything after that tab is kept as attach.
	 * Lines with no tab or an empty URL are dropped.
	 */
	class UrlRfInput extends Input {
		public UrlRfInput() {
			super("input.rfurls", 103);
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo)
		throws IOException, InterruptedException {
			int pos_tab = line.indexOf('\t');
			if(pos_tab <= 0) return null;
			String url = line.substring(0, pos_tab);
			String refer_multi = line.substring(pos_tab+1);
			
			BuilderKey bkey = new BuilderKey();
			bkey.host = URLUtils.getDomainWithoutPort(url);
			
			BuilderVal bval = new BuilderVal();
			bval.outputType = OutputType.OLD;
			OutputOld outputOld = v3.new OutputOld();
			bval.output = outputOld;
			bval.output.url = url;
			outputOld.attach = refer_multi;
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
	}
	
	class UrlUeInput extends Input {
		public UrlUeInput() {
			super("input.ueurls", 104);
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo)
		throws IOException, InterruptedException {
			String[] splits = line.split("\t");
			if (splits.length!=6)
				return null;
			int type;
			try {
				type = Integer.parseInt(splits[0]);
			} catch (NumberFormatException ex) {
				return null;
			}
			if (type!=1)
				return null;
			if (splits[1].equals(splits[3]))
				return null;
			if (splits[2].equals("__UNDEFINED__"))
				return null;
			String url = splits[5];
			if (url.length()<10 || !url.startsWith("http://")) 
				return null;
			BuilderKey bkey = new BuilderKey();
			bkey.host = URLUtils.getDomainWithoutPort(url);
			
			BuilderVal bval = new BuilderVal();
			bval.outputType = OutputType.OLD;
			
			OutputOld outputOld = v3.new OutputOld();
			bval.output = outputOld;
			bval.output.url = url;
			// clicks is 1 when fields 2 and 4 differ and 0 when they are equal; title joins both
			// with the separator |^||^|.
			outputOld.clicks = splits[2].equals(splits[4]) ? 0 : 1;
			outputOld.title = splits[2] + "|^||^|" + splits[4];
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
	}
	
	/**
	 * The URL is in field 1; fields 0, 2 and 3 are ignored. Fields from index 4 that do not start
	 * with PLACE are joined with ';' into attach, e.g. a, PLACE1, b gives a;b.
	 */
	class UrlAsInput extends Input {
		public UrlAsInput() {
			super("input.asurls", 105);
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo)
		throws IOException, InterruptedException {
			String[] splits = line.split("\t");
			if (splits.length<4) {
				errNo.setValue(-1);
				return null;
			}
			String url = splits[1];
			StringBuilder sb = new StringBuilder();
			for (int i=4; i<splits.length; i++)
			{
				if (splits[i].startsWith("PLACE")) continue;
				sb.append(';');
				sb.append(splits[i]);
			}
			
			String host = URLUtils.getDomainWithoutPort(url);
			BuilderKey bkey = new BuilderKey();
			bkey.host = host;
			BuilderVal bval = new BuilderVal();
			bval.outputType = OutputType.OLD;
			
			OutputOld outputOld = v3.new OutputOld();
			bval.output = outputOld;
			bval.output.url = url;
			// Each kept field was prefixed with ';', so the first character is dropped.
			if (sb.length() > 0)
				outputOld.attach = sb.substring(1);
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
	}
	
	/**
	 * Spider log lines carry a timestamp and then, from character 22, a status word that selects
	 * one of four parsers. Each parser reads fixed tab fields and strips fixed prefixes of two or
	 * three characters before parsing numbers.
	 */
	class UrlSpInput extends Input {
		public UrlSpInput() {
			super("input.spurls", 106);
		}
		Pattern tabPat = Pattern.compile("\t");
		/**
		 * Success lines have ten fields. Field 0 holds the time and field 8 the HTTP code; both
		 * are skipped.
		 */
		public Entry<BuilderKey, BuilderVal> handleSuccLine(String line, MutableLong errNo) 
		{
			String[] splits = tabPat.split(line);
			if (
					splits.length != 10
					)
			{
				errNo.setValue(10);
				return null;
			}
			
			// success
			OutputSpider outputSpider = new OutputSpider();
			outputSpider.fetchResult = FetchResult.SUCCESS;
			int idx = 0;
			idx++; // time
			outputSpider.url = splits[idx++];
			outputSpider.ip = splits[idx++];
			outputSpider.redr_cnt = Integer.parseInt(splits[idx++]);
			outputSpider.retry_cnt = Integer.parseInt(splits[idx++]);
			// The first two characters of the field are dropped before parsing; e.g. a field whose
			// text after them is 35 gives 35.
			outputSpider.pending = Integer.parseInt(splits[idx++].substring(2));
			outputSpider.speed = Double.parseDouble(splits[idx++].substring(2));
			outputSpider.servkey = splits[idx++];
			idx++; // httpcode
			// Three leading characters are dropped here.
			outputSpider.recv_bytes = Integer.parseInt(splits[idx++].substring(3));
			
			BuilderKey bkey = new BuilderKey();
			bkey.type = type;
			bkey.host = URLUtils.getDomainWithoutPort(outputSpider.url);
			
			BuilderVal bval = new BuilderVal();
			bval.output = outputSpider;
			bval.outputType = OutputType.SPIDER;
			bval.type = bkey.type;
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
		// failure
		public Entry<BuilderKey, BuilderVal> handleFailLine(String line, MutableLong errNo) 
		{
			// Failure lines have eight fields, with the failure type in field 1 and the URL in
			// field 2. No ip, redirect count, retry count or speed is stored for them.
			String[] splits = tabPat.split(line);
			if (
					splits.length != 8)
			{
				errNo.setValue(20);
				return null;
			}

			OutputSpider outputSpider = new OutputSpider();
			outputSpider.fetchResult = FetchResult.FAILURE;
			int idx = 0;
			idx++; // time
			outputSpider.failure_type = splits[idx++];
			outputSpider.url = splits[idx++];
			idx++; // ip
			outputSpider.pending = Integer.parseInt(splits[idx++].substring(2));
			outputSpider.servkey = splits[idx++];
			idx++; // httpcode
			outputSpider.recv_bytes = Integer.parseInt(splits[idx++].substring(3));
			
			BuilderKey bkey = new BuilderKey();
			bkey.host = URLUtils.getDomainWithoutPort(outputSpider.url);
			bkey.type = type;
			
			BuilderVal bval = new BuilderVal();
			bval.output = outputSpider;
			bval.outputType = OutputType.SPIDER;
			bval.type = bkey.type;
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
		// redirect
		public Entry<BuilderKey, BuilderVal> handleRedirectLine(String line, MutableLong errNo)
		{
			// Redirect lines need " ROOT_IS " and " RESULT " in field 0, and the URL is the text
			// between the two. From field 2 on, the fields follow the success layout.
			String[] splits = tabPat.split(line);
			if (
					splits.length != 10)
			{
				errNo.setValue(30);
				return null;
			}
			int idx = 0;
			int pos_root_is = splits[idx].indexOf(" ROOT_IS ");
			if (pos_root_is < 0)
			{
				errNo.setValue(31);
				return null;
			}
			int pos_result = splits[idx].indexOf(" RESULT ");
			if (pos_result<0)
			{
				errNo.setValue(32);
				return null;
			}
			// redirect
			OutputSpider outputSpider = new OutputSpider();
			outputSpider.fetchResult = FetchResult.REDIRECT;
			// If " RESULT " comes before the end of " ROOT_IS ", substring throws, and handleLine
			// turns that into errNo 9.
			outputSpider.url = splits[idx++].substring(pos_root_is+" ROOT_IS ".length(), pos_result);
			idx++;
			outputSpider.ip = splits[idx++];
			outputSpider.redr_cnt = Integer.parseInt(splits[idx++]);
			outputSpider.retry_cnt = Integer.parseInt(splits[idx++]);
			outputSpider.pending = Integer.parseInt(splits[idx++].substring(2));
			outputSpider.speed = Double.parseDouble(splits[idx++].substring(2));
			outputSpider.servkey = splits[idx++];
			idx++; // httpcode
			outputSpider.recv_bytes = Integer.parseInt(splits[idx++].substring(3));
			
			BuilderKey bkey = new BuilderKey();
			bkey.host = URLUtils.getDomainWithoutPort(outputSpider.url);
			bkey.type = type;
			
			BuilderVal bval = new BuilderVal();
			bval.output = outputSpider;
			bval.outputType = OutputType.SPIDER;
			bval.type = bkey.type;
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
		
		/**
		 * Cancel lines have five fields: field 1 is skipped, the URL is in field 2, and pending
		 * and speed each follow a two-character prefix.
		 */
		public Entry<BuilderKey, BuilderVal> handleCancelLine(String line, MutableLong errNo) 
		{
			String[] splits = tabPat.split(line);
			if (
					splits.length != 5)
			{
				errNo.setValue(40);
				return null;
			}
			OutputSpider outputSpider = new OutputSpider();
			outputSpider.fetchResult = FetchResult.CANCELLED;
			int idx = 0;
			idx++;
			idx++; // ip
			outputSpider.url = splits[idx++];
			outputSpider.pending = Integer.parseInt(splits[idx++].substring(2));
			outputSpider.speed = Double.parseDouble(splits[idx++].substring(2));
			
			BuilderKey bkey = new BuilderKey();
			bkey.host = URLUtils.getDomainWithoutPort(outputSpider.url);
			bkey.type = type;
			
			BuilderVal bval = new BuilderVal();
			bval.output = outputSpider;
			bval.outputType = OutputType.SPIDER;
			bval.type = bkey.type;
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo) 
		{
			// A line shorter than 22 characters cannot hold the status word and is rejected with
			// errNo 1. A line of exactly 22 leaves an empty status and gets errNo 8.
			if (line.length() < 22)
			{
				errNo.setValue(1);
				return null;
			}
			String time_stripped = line.substring(22);
			Map.Entry<BuilderKey, BuilderVal> entry = null;
			// Any exception from the parsers, such as a bad number or a short field, becomes errNo
			// 9 and drops the line.
			try
			{
				if (time_stripped.startsWith("SUCCESS")) {
					entry = handleSuccLine(line, errNo);
				} else if (time_stripped.startsWith("FAILURE")) {
					entry = handleFailLine(line, errNo);
				} else if (time_stripped.startsWith("REDIRECT")) {
					entry = handleRedirectLine(line, errNo);
				} else if (time_stripped.startsWith("CANCELLED")) {
					entry = handleCancelLine(line, errNo);
				} else if (time_stripped.startsWith("FEEDBACK")) {
					errNo.setValue(7);
				} else {
					errNo.setValue(8);
				}
			}
			catch (Exception e)
			{
				entry = null;
				errNo.setValue(9);
			}
			if (entry!=null) {
				// Characters 1 to 19 are parsed as yyyy-MM-dd HH:mm:ss in the JVM's default time
				// zone and stored as epoch seconds. A parse failure only prints the stack trace
				// and leaves time at -1.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
				try
				{
					Date date = formatter.parse(line.substring(1, 20));
					((OutputSpider)entry.getValue().output).time = (int)(date.getTime()/1000);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			return entry;
		}
	}
	
	/**
	 * Parsing is handed to PaLog.Parse, and on failure its error code becomes errNo. Only the URL
	 * and the filter code are kept.
	 */
	class UrlPaInput extends Input {
		public UrlPaInput() {
			super("input.paurls", 107);
		}
		@Override
		public Entry<BuilderKey, BuilderVal> handleLine(String line, MutableLong errNo)
		throws IOException, InterruptedException {
			
			MutableInt errCode = new MutableInt();
			PaLog paLog = PaLog.Parse(line, errCode);
			if (paLog == null)
			{
				errNo.setValue(errCode.longValue());
				return null;
			}
			BuilderKey bkey = new BuilderKey();
			bkey.host = URLUtils.getDomainWithoutPort(paLog.url);
			bkey.type = this.type;
			
			BuilderVal bval = new BuilderVal();
			bval.type = this.type;
			bval.outputType = OutputType.PA;
			OutputPA output = new OutputPA();
			output.pa_filt_code = paLog.filtCode;
			output.url = paLog.url;
			bval.output = output;
			
			return new AbstractMap.SimpleEntry<BuilderKey, BuilderVal>(bkey, bval);
		}
		
	}
	
	/**
	 * Read by run; main fills it before the tool runs.
	 */
	static Map<String, Input> inputMap = null;
	/**
	 * Each call returns new handler instances in a TreeMap keyed by short names, so iteration
	 * follows the alphabetical order of the keys, not the type values.
	 */
	static Map<String, Input> BuildInputMap()
	{
		// inputMap
		Map<String, Input> inputMap =
			new TreeMap<String, Input>();
		InfolibBuilderV3 v3 = new InfolibBuilderV3();
		inputMap.put("url", v3.new UrlInput());
		inputMap.put("urlla", v3.new UrlLaInput());
		inputMap.put("urlni", v3.new UrlNiInput());
		inputMap.put("urlrf", v3.new UrlRfInput());
		inputMap.put("urlue", v3.new UrlUeInput());
		inputMap.put("urlas", v3.new UrlAsInput());
		inputMap.put("urlsp", v3.new UrlSpInput());
		inputMap.put("urlpa", v3.new UrlPaInput());
		return inputMap;
	}
	static final String CONF_INFOLIB_PARTFILE = "infolib.partfile";
	static final String CONF_INFOLIB_RUNTIME = "infolib.runtime";
	/**
	 * When true, the reducer writes every candidate pattern for each URL instead of one tagged
	 * line.
	 */
	static final String CONF_INFOLIB_EXHAUST = "infolib.exhaust";
	
	static final String CONF_OUTPUT_DIR = "output.dir";
	/**
	 * When true, runtime counts are added to each tagged URL line.
	 */
	static final String CONF_OUTPUT_RUNTIME = "output.runtime";
	
	/**
	 * Rule and runtime types sort below the URL types 100 to 107, and the reducer's per-host order
	 * depends on that.
	 */
	static int TYPE_RULE = 0;
	static int TYPE_RUNTIME = 10;
	

	/**
	 * Base of the per-URL payloads. Subclasses call super.write and super.readFields first, so the
	 * URL is always the leading serialized field.
	 */
	abstract class Output implements Writable {
		String url = "";
		/**
		 * Summed into Count.click; only OutputOld returns a stored value, the others return 0.
		 */
		abstract long getClicks();
		@Override
		public abstract String toString();
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(url);
		}
		@Override
		public void readFields(DataInput in) throws IOException {
			url = in.readUTF();
		}
	}

	// old url
	class OutputOld extends Output {
		long clicks = 0;
		String title = "__UNKNOWN__";
		int inc = 0;
		String attach = "";
		@Override
		public void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeLong(clicks);
			out.writeUTF(title);
			out.writeInt(inc);
			// attach is written as Text, which has no 65535-byte limit, unlike writeUTF.
			Text t = new Text(attach);
			t.write(out);
		}
		@Override
		public void readFields(DataInput in) throws IOException {
			super.readFields(in);
			clicks = in.readLong();
			title = in.readUTF();
			inc = in.readInt();
			Text t = new Text();
			t.readFields(in);
			attach = t.toString();
		}
		@Override
		long getClicks() {
			return clicks;
		}
		@Override
		public String toString() 
		{
			StringBuilder sb = new StringBuilder();
			// Tab-separated clicks, inc, title, attach and url; this forms the tail of every
			// tagged line for this input kind.
			sb.append(clicks+"\t"+inc+"\t"+title+"\t"+attach+"\t"+url);
			return sb.toString();
		}
	}
	// spider urls
	class OutputSpider extends Output {
		/**
		 * Written by ordinal, so the constant order of FetchResult must match between writer and
		 * reader.
		 */
		FetchResult fetchResult = FetchResult.NONE;
		/**
		 * Epoch seconds from the log timestamp, or -1 if it was not parsed.
		 */
		int time = -1;
		// success, redirect
		String ip = "__UNKNOWN__";
		int redr_cnt = -1;
		int retry_cnt = -1;
		int pending = -1;
		double speed = -1;
		String servkey = "__UNKNOWN__";
		int recv_bytes = -1;
		// failure
		String failure_type = "__NA__";
		
		@Override
		public void write(DataOutput out) throws IOException {
			super.write(out);
			
			out.writeInt(fetchResult.ordinal());
			out.writeInt(time);
			out.writeUTF(ip);
			out.writeInt(redr_cnt);
			out.writeInt(retry_cnt);
			out.writeInt(pending);
			out.writeDouble(speed);
			out.writeUTF(servkey);
			out.writeInt(recv_bytes);
			out.writeUTF(failure_type);
		}
		@Override
		public void readFields(DataInput in) throws IOException {
			super.readFields(in);
			
			fetchResult = FetchResult.values()[in.readInt()];
			time = in.readInt();
			ip = in.readUTF();
			redr_cnt = in.readInt();
			retry_cnt = in.readInt();
			pending = in.readInt();
			speed = in.readDouble();
			servkey = in.readUTF();
			recv_bytes = in.readInt();
			failure_type = in.readUTF();
		}
		@Override
		long getClicks() {
			return 0;
		}
		/**
		 * Order is time, result, failure type, redirect and retry counts, speed, bytes, pending,
		 * servkey and url; ip is serialized but not printed.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(time).append('\t');
			sb.append(fetchResult.toString()).append('\t');
			sb.append(failure_type).append('\t');
			sb.append(redr_cnt).append('\t');
			sb.append(retry_cnt).append('\t');
			sb.append(speed).append('\t');
			sb.append(recv_bytes).append('\t');
			sb.append(pending).append('\t');
			sb.append(servkey).append('\t');
			sb.append(url);
			return sb.toString();
		}
	}
	
	// pa urls
	class OutputPA extends Output {
		int pa_filt_code = 0;
		@Override
		long getClicks() {
			return 0;
		}
		@Override
		public String toString() {
			// Filter code, then the URL.
			return pa_filt_code + "\t" + url;
		}
		@Override
		public void write(DataOutput out) throws IOException {
			super.write(out);
			
			out.writeInt(pa_filt_code);
		}
		@Override
		public void readFields(DataInput in) throws IOException {
			super.readFields(in);
			
			pa_filt_code = in.readInt();
		}
	}
	
	@Override
	public int run(String[] args) throws Exception 
	{
		// Needs infolib.partfile and output.dir to be set. infolib.runtime may list several
		// comma-separated paths, and each URL input is added only when its key is set.
		Job job = new Job(this.getConf(), "InfolibBuilderV3");
		job.setJarByClass(this.getClass());
		// Mapper
		job.setMapperClass(BuilderMapper.class);
		// Partitioner
		job.setPartitionerClass(BuilderPartitioner.class);
		// Reducer
		job.setReducerClass(BuilderReducer.class);
		
		// Input/Output Format
		job.setInputFormatClass(CatchExceptionTextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		job.setMapOutputKeyClass(BuilderKey.class);
		job.setMapOutputValueClass(BuilderVal.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		// add all the input path
		TextInputFormat.addInputPath(job, new Path(this.getConf().get(CONF_INFOLIB_PARTFILE)));
		if(this.getConf().get(CONF_INFOLIB_RUNTIME) != null){
			TextInputFormat.addInputPaths(job, this.getConf().get(CONF_INFOLIB_RUNTIME));
		}
		// Reads the static map filled by main; run fails if it is still null.
		for (Entry<String, Input> inputEntry : inputMap.entrySet())
		{
			if (this.getConf().get(inputEntry.getValue().conf_str)==null)
				continue;
			TextInputFormat.addInputPath(job, new Path(this.getConf().get(inputEntry.getValue().conf_str)));
		}
		
		TextOutputFormat.setOutputPath(job, new Path(this.getConf().get(CONF_OUTPUT_DIR)));
		// Registers the "stat" named output that the reducer writes through MultipleOutputs; both
		// sides must use the same name.
		MultipleOutputs.addNamedOutput(job, "stat", TextOutputFormat.class, Text.class, Text.class);
		
		// The tool returns 0 only when the job succeeds.
		boolean success = job.waitForCompletion(true);
		
		return success ? 0 : 1;
	}
	public static void main(String[] args) throws Exception {
		// The static map must exist before ToolRunner calls run. ToolRunner also applies generic
		// options such as -D key=value, which is one way to set the configuration keys used above.
		inputMap = InfolibBuilderV3.BuildInputMap();
		InfolibBuilderV3 v3 = new InfolibBuilderV3();
		ToolRunner.run(v3, args);
	}


}
