/*
 * Runs a Hadoop MapReduce job that finds which catalogue entries (names with optional aliases)
 * appear near the start of page titles in GBK-encoded, tab-separated log lines. Before any map
 * call, the mapper's setup reads the catalogue from the URL in the video.list setting and builds
 * an Aho-Corasick automaton over UTF-16BE bytes. For each line, map filters the automaton hits by
 * position and neighbouring characters, then emits one (resource, entry) pair per surviving
 * resource. The partitioner and RecKey ordering both use the resource name, so one reduce call
 * sees every entry for a name. The reducer writes a URL_MATCH line per entry and a DOMAIN_UV line
 * per domain, counting distinct user ids.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.telrelor.ahocorasick.template.AhoCorasick;
import org.telrelor.ahocorasick.template.SearchResult;

public class CategoryRecommender extends Configured implements Tool {

	/**
	 * Map output key that carries a whole Resource but sorts and groups by name alone. Its write
	 * needs resource to be set, which map always does.
	 */
	static class RecKey implements WritableComparable<RecKey> {
		Resource resource = null;

		@Override
		public void write(DataOutput out) throws IOException {
			resource.write(out);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			// A new Resource is built here rather than refilling the old one.
			resource = new Resource();
			resource.readFields(in);
		}

		@Override
		public int compareTo(RecKey o) {
			// Only names are compared, so resources with equal names group into one reduce call
			// whatever their other fields.
			return this.resource.name.compareTo(o.resource.name);
		}
	}

	static class RecMapper extends Mapper<LongWritable, Text, RecKey, RecVal> {

		/**
		 * Keyed by name, so a repeated catalogue name keeps only the last line's Resource here,
		 * while every line's patterns stay in the automaton; its size is the LOADED count.
		 */
		Map<String, Resource> resMap = new TreeMap<String, Resource>();
		/**
		 * Byte-pattern automaton whose outputs are the Resources owning each name or alias; filled
		 * and prepared in setup, searched in locateMatchResource.
		 */
		AhoCorasick<Resource> ac = new AhoCorasick<Resource>();
		
		// 可作用于之前
		Pattern char_before_pat = Pattern.compile(" |\u9286\ufffd\u9286\u59a1\u9286\u5aa9-|\u951b\u5cfe\u9286\u6077_|\\[");
		// 可作用于之后
		Pattern char_after_pat = Pattern.compile(" |\u9286\ufffd\u9286\u59a1\u9286\u5aa9-|\u951b\u5cfe\u9286\u6192_|\u934f\u2585\\(|\\]");

		/**
		 * 初始化工作，装载电影库
		 */
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			
			try {
				// A JVM accepts this factory only once and throws an Error on a later call, which
				// is swallowed so a second task in a reused JVM still starts; it lets the
				// catalogue URL use Hadoop file-system schemes.
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error e) {
				// may be do nothing
			}
			// There is no default, so the video.list key must be set or opening the URL fails.
			String loc_video_list = context.getConfiguration().get(CONF_VIDEO_LIST);
			InputStream in_film = new URL(loc_video_list).openStream();

			BufferedReader br_film = new BufferedReader(
					new InputStreamReader(in_film, UTF8));
			String line_film = null;
			while ((line_film = br_film.readLine()) != null) {
				// Each catalogue line is name, a tab, then aliases separated by semicolons;
				// "A\tB;;C" gives aliases B and C, the empty piece being skipped.
				String[] splits = line_film.split("\t");
				Resource resource = new Resource();
				resource.name = splits[0];
				// Empty names are skipped here; a line without an alias column has no aliases.
				if (resource.name.length() < 1)
					continue;
				resMap.put(resource.name, resource);
				// Patterns are encoded as UTF-16BE bytes (no byte-order mark), so a search text
				// must be encoded the same way to match.
				ac.add(resource.name.getBytes(UTF16), resource);
				String[] aliases = splits.length > 1 ? splits[1].split(";") : new String[0];
				for (String alias : aliases) {
					if (alias.length() >= 1) {
						ac.add(alias.getBytes(UTF16), resource);
						resource.aliasList.add(alias);
					}
				}
			}
			br_film.close();
			in_film.close();
			System.err.println("LOADED: " + resMap.size());
			// Must run after the last add and before any search.
			ac.prepare();

		}

		/**
		 * 查找关键词匹配的电影结果，并进行过滤
		 */
		Set<Resource> locateMatchResource(String urlTitle) {
			// Two passes: collect candidates from the automaton, then keep only those found within
			// the first ten characters with acceptable neighbours. TreeSet ordering by name
			// collapses duplicate hits into one Resource.
			Set<Resource> resSet = new TreeSet<Resource>();
			long beforeMatch = System.nanoTime();
			Iterator<SearchResult<Resource>> iter = ac.search(urlTitle
					.getBytes(UTF16));
			while (iter.hasNext()) {
				SearchResult<Resource> sr = iter.next();
				for (Resource res : sr.getOutputs()) {
					resSet.add(res);
				}

			}
			long afterMatch = System.nanoTime();
			System.out.println(UrlLibrary.getCurTS() + " AcMatch " + (afterMatch - beforeMatch));
			
			Set<Resource> resultResSet = new TreeSet<Resource>();
			long beforeFilt = System.nanoTime();
			for (Resource res : resSet) {
				// The name is tried first; only if it is absent are aliases tried in order, and
				// the first one found sets both position and length. Title "XYZ film" with name
				// "ABC" absent and alias "XYZ" gives position 0, length 3.
				int idx_name = urlTitle.indexOf(res.name);
				int name_length = res.name.length();
				
				for (String alias : res.aliasList) {
					if (idx_name >= 0)
						break;
					idx_name = urlTitle.indexOf(alias);
					name_length = alias.length();
				}
				
				//不存在或者位置不小于10，那么直接忽略
				if (idx_name < 0 || idx_name >= 10) {
					continue;
				}
				// A match at position 0 needs no check before it.
				if (idx_name > 0) {
					String char_before = urlTitle.substring(idx_name-1, idx_name);
					if (char_before_pat.matcher(char_before).matches() == false) 
						continue;
				}
				
				int idx_name_end = idx_name + name_length;
				// A match that ends the title needs no check after it. For title "[Foo] x" and
				// name "Foo", position 1 follows "[", end 4 precedes "]", so the resource is kept.
				if (idx_name_end < urlTitle.length()) {
					String char_after = urlTitle.substring(idx_name_end, idx_name_end + 1);
					if (char_after_pat.matcher(char_after).matches() == false) 
						continue;
				}
				resultResSet.add(res);
			}
			long afterFilt = System.nanoTime();
			System.out.println(UrlLibrary.getCurTS() + " Filt " + (afterFilt - beforeFilt));
			return resultResSet;
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			// Decodes only the first getLength bytes, since the Text buffer can be longer than its
			// content.
			String line = new String(value.getBytes(), 0, value.getLength(),
					GBK);
			String[] splits = line.split("\t");
			// 用户ID字段位于下标10
			if (splits.length < 11)
				return;

			// Field layout: url, pv, uv, staytime, title at index 4, five ignored fields, user ids
			// at index 10.
			int idx = 0;
			RecEntry recEntry = new RecEntry();
			recEntry.url = splits[idx++];
			recEntry.pv = 0;
			recEntry.uv = 0;
			recEntry.staytime = 0;
			// Parsing stops at the first bad number, so with "12", "x", "30" pv is 12 while uv and
			// staytime stay 0.
			try {
				recEntry.pv = Integer.parseInt(splits[idx++]);
				recEntry.uv = Integer.parseInt(splits[idx++]);
				recEntry.staytime = Integer.parseInt(splits[idx++]);
			} catch (NumberFormatException e) {
				// do nothing here
			}
			// 解析失败时也从标题字段继续
			idx = 4;

			recEntry.title = splits[idx++];
			// Titles under three characters are dropped before the costly match.
			if (recEntry.title.length() < 3)
				return;

			// 查找电影结果，关键
			Set<Resource> matchResSet = locateMatchResource(recEntry.title);
			if (matchResSet.isEmpty()) 
				return;

			// 跳过几个字段
			idx++;
			idx++;
			idx++;
			idx++;
			idx++;

			String userids = splits[idx++];
			// Ids are separated by '^'; each is hex-decoded and converted to a long.
			String[] useridArray = userids.split("\\^");
			for (String userid : useridArray) {
				byte[] bytes = UrlLibrary.HexStringToBytes(userid, 0);
				recEntry.userids.add(UrlLibrary.toLong(bytes, 0));
			}

			// Every matched resource gets its own key but shares the one RecEntry, which
			// serialization copies.
			for (Resource matchRes : matchResSet) {
				RecKey recKey = new RecKey();
				recKey.resource = matchRes;
				RecVal recVal = new RecVal();
				recVal.recEntryList.add(recEntry);
				context.write(recKey, recVal);
			}
		}

	}

	static class RecPartitioner extends Partitioner<RecKey, RecVal> {
		@Override
		public int getPartition(RecKey key, RecVal val, int numPartitions) {
			// Masking the sign bit keeps negative hash codes from giving a negative partition.
			return (key.resource.name.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}

	}

	static class RecReducer extends Reducer<RecKey, RecVal, Text, Text> {
		@Override
		protected void reduce(RecKey key, Iterable<RecVal> values,
				Context context) throws IOException, InterruptedException {
			// TreeMap makes the DOMAIN_UV lines come out in domain order.
			Map<String, Set<Long>> domainUserids = new TreeMap<String, Set<Long>>();

			for (RecVal val : values) {
				for (RecEntry recEntry : val.recEntryList) {
					UrlInfo urlInfo = new UrlInfo(recEntry.url);
					String domain = urlInfo.getDomain();
					Set<Long> userids = domainUserids.get(domain);
					if (userids == null) {
						userids = new HashSet<Long>();
						domainUserids.put(domain, userids);
					}
					// A set union, so a user seen on several URLs of one domain counts once: ids
					// {1,2} and {2,3} give 3.
					userids.addAll(recEntry.userids);

					// Written per entry as values arrive, before any DOMAIN_UV line for the same
					// resource.
					context.write(new Text("URL_MATCH"), 
							new Text(key.resource.name + "\t" + recEntry.url + "\t" + recEntry.uv + "\t" + recEntry.title));
							
				}
			}
			for (Map.Entry<String, Set<Long>> entry : domainUserids
					.entrySet()) {
				context.write(new Text("DOMAIN_UV"), new Text(key.resource.name + "\t" + entry.getKey()
									+ "\t" + entry.getValue().size()));
			}
		}

	}

	/**
	 * Catalogue entry; map fills only name and aliases, the other fields keep their defaults but
	 * are still serialized.
	 */
	static class Resource implements WritableComparable<Resource> {
		String name = "__UNDEFINED__";
		List<String> aliasList = new ArrayList<String>();

		String type = "__UNKNOWN__";
		String region = "__UNKNWON__";

		int resource = -2;
		int length = -1;
		String pic_loc = "http://foo.bar/";

		int hitcount = -1;

		@Override
		public void write(DataOutput out) throws IOException {
			// The write order here must match readFields exactly; writeUTF limits each string to
			// 65535 encoded bytes.
			out.writeUTF(name);
			out.writeInt(aliasList.size());
			for (String alias : aliasList) {
				out.writeUTF(alias);
			}

			out.writeUTF(type);
			out.writeUTF(region);

			out.writeInt(resource);
			out.writeInt(length);
			out.writeUTF(pic_loc);

			out.writeInt(hitcount);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			name = in.readUTF();

			int size = in.readInt();
			// Cleared first so a reused object keeps no aliases from a previous record.
			aliasList.clear();
			while (aliasList.size() < size) {
				String alias = in.readUTF();
				aliasList.add(alias);
			}

			type = in.readUTF();
			region = in.readUTF();

			resource = in.readInt();
			length = in.readInt();
			pic_loc = in.readUTF();

			hitcount = in.readInt();
		}

		@Override
		public int compareTo(Resource o) {
			// Equal names compare as equal, which is what lets the TreeSets in locateMatchResource
			// keep one Resource per name.
			return name.compareTo(o.name);
		}

		@Override
		public String toString() {
			return "NAME:" + name;
		}
	}

	static Charset GBK = Charset.forName("GBK");
	static Charset UTF8 = Charset.forName("UTF-8");
	static Charset UTF16 = Charset.forName("UTF-16BE");

	/**
	 * Configuration key holding the catalogue URL.
	 */
	static final String CONF_VIDEO_LIST = "video.list";
	
	/**
	 * One parsed log line; map resets pv, uv and staytime to 0 before parsing.
	 */
	static class RecEntry implements Writable {
		String url = "__UNKNOWN__";
		int pv = -1;
		int uv = -1;
		int staytime = -1;

		String title = "__UNDEFINED__";
		Set<Long> userids = new HashSet<Long>();

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(url);
			out.writeInt(pv);
			out.writeInt(uv);
			out.writeInt(staytime);
			out.writeUTF(title);

			// Count first, then ids; readFields reads until the set reaches the count, which works
			// because the ids come from a set and so are distinct.
			out.writeInt(userids.size());
			for (Long userid : userids) {
				out.writeLong(userid);

			}
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			url = in.readUTF();
			pv = in.readInt();
			uv = in.readInt();
			staytime = in.readInt();
			title = in.readUTF();

			userids.clear();
			int size = in.readInt();
			while (userids.size() < size) {
				userids.add(in.readLong());
			}
		}
	}

	/**
	 * List of entries for one key; map always sends a single entry.
	 */
	static class RecVal implements Writable {
		List<RecEntry> recEntryList = new ArrayList<RecEntry>();

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(recEntryList.size());
			for (RecEntry entry : recEntryList) {
				entry.write(out);
			}
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			// Cleared because Hadoop can reuse one value object across reduce iterations.
			recEntryList.clear();
			int size = in.readInt();
			while (recEntryList.size() < size) {
				RecEntry entry = new RecEntry();
				entry.readFields(in);
				recEntryList.add(entry);
			}
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		// run returns 0 when the job succeeds and 1 otherwise.
		Job job = new Job(getConf(), "CategoryRecommender");
		job.setJarByClass(getClass());

		job.setMapperClass(RecMapper.class);
		job.setPartitionerClass(RecPartitioner.class);
		job.setReducerClass(RecReducer.class);

		job.setMapOutputKeyClass(RecKey.class);
		job.setMapOutputValueClass(RecVal.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// run returns 0 only when the job succeeds. Input and output paths and the
		// video.list location must come from the configuration, for example through ToolRunner's
		// generic options.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	/**
	 * Builds a String-output automaton from a local file, skipping names and aliases shorter than
	 * two characters. It then searches a fixed sample text and prints each match and the search
	 * time in nanoseconds.
	 */
	static void test() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream("/search/someuser/workspace/film.u8")));
		AhoCorasick<String> ac = new AhoCorasick<String>();
		String line = null;
		while ((line = br.readLine()) != null) {
			String[] splits = line.split("\t");
			String name = splits[0];
			if (name.length() < 2)
				continue;
			ac.add(name.getBytes(UTF16), name);
			String[] aliases = splits[1].split(";");
			for (String alias : aliases) {
				if (alias.length() >= 2) {
					ac.add(alias.getBytes(UTF16), alias);
				}
			}
		}
		ac.prepare();

		long before = System.nanoTime();
		Iterator<SearchResult<String>> result = ac.search("test123".getBytes(
				UTF16));
		while (result.hasNext()) {
			SearchResult<String> sss = result.next();
			for (String s : sss.getOutputs()) {
				System.out.println("MATCH: " + s);
			}
		}
		long after = System.nanoTime();
		System.out.println(after - before);
		System.out.println("DONE");
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new CategoryRecommender();
		// The process exit code is run's result, as passed back by ToolRunner.
		System.exit(ToolRunner.run(tool, args));
	}
}
