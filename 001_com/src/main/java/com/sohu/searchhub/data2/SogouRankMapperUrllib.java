/*
 * Runs a Hadoop job that maps each input record whose first tab field starts with "http" to a wap
 * URL using the TcWeb2WapUrl rule tables. It emits the wap URL as key and "source URL\tmatched
 * rule pattern" as value. setup must finish before any map call: it fills the static tables of
 * TcWeb2WapUrl and the singleton's own rule table from fixed HDFS paths read as GBK. map reads
 * tc.hit_rule right after each lookup, so the lookup and the read share the singleton's mutable
 * state. main wires this mapper to SogouRankReducer.
 */
package com.sohu.searchhub.data2;

import com.evrovan.mapreduce.lib.input.CombineFileMultiTextInputFormat;
import com.evrovan.mapreduce.lib.input.CombineFileSplit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class SogouRankMapperUrllib extends
		Mapper<Object, Text, Text, Text> {

	TcWeb2WapUrl tc;
	
	@Override
	protected void setup(
			Mapper<Object, Text, Text, Text> .Context context)
			throws IOException, InterruptedException {
		// Any failure while loading a table is printed and fails the task, so map never runs
		// with partly filled or empty rule tables.
		try {
			// A fresh Configuration is used here rather than the task's, so the file system is the
			// default one from the classpath settings.
			FileSystem filesys = FileSystem.get(new Configuration());

			// The singleton is kept in a field because map calls its lookup and reads its hit_rule
			// buffer; the tables filled below are static fields reached through the class.
			tc = TcWeb2WapUrl.getInstance();

			// 读取城市文件
			BufferedReader city_data_reader = null;
			city_data_reader = new BufferedReader(new InputStreamReader(filesys.open(
					new Path("/user/etluser/web2wapconf/city.list")), "gbk"));
		
			TcWeb2WapUrl.cityData.fillData(city_data_reader);
			
			// 读取拉手分类文件
			BufferedReader lashou_reader = null;
			lashou_reader = new BufferedReader(new InputStreamReader(filesys.open(
					new Path("/user/etluser/web2wapconf/lashoucate.lst")), "gbk"));

			TcWeb2WapUrl.lashoucate.fillData(lashou_reader);
			
			// 读取pc2wap
			BufferedReader pc_reader = null;
			pc_reader = new BufferedReader(new InputStreamReader(filesys.open(
					new Path("/user/etluser/web2wapconf/mapweb2wap.lst")), "gbk"));
			
			TcWeb2WapUrl.pcweb2wap.fillData(pc_reader);
			
			// 读取soso2wap
			BufferedReader soso_reader = null;
			soso_reader = new BufferedReader(new InputStreamReader(filesys.open(
					new Path("/user/etluser/web2wapconf/soweb2wap.lst")), "gbk"));
			
			TcWeb2WapUrl.soweb2wap.fillData(soso_reader);
			
			// 读取通用类xml配置文件
			List<BufferedReader> readers = new ArrayList<BufferedReader>();
			readers.add(new BufferedReader(new InputStreamReader(filesys
					.open(new Path("/user/etluser/web2wapconf/pattern_sogou.xml")),
					"gbk")));
			readers.add(new BufferedReader(new InputStreamReader(filesys
					.open(new Path("/user/etluser/web2wapconf/url_sogou.xml")),
					"gbk")));
			
			TcWeb2WapUrl.xmlWeb2wap.fillMultiData(readers);

			// 读取团购规则文件
			BufferedReader tc_reader = null;
			tc_reader = new BufferedReader(new InputStreamReader(filesys.open(
					new Path("/user/etluser/web2wapconf/tc2wap.list")), "gbk"));

			// The rule table on the instance is filled last, after all static tables it may
			// consult are loaded.
			tc.fillData(tc_reader);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	
	@Override
	public void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		try {
			String s = value.toString();
			CombineFileSplit fs = (CombineFileSplit)context.getInputSplit();
			
			// For a record that is a URL with no tab, split still yields one element, so segs[0]
			// always exists.
			String[] segs = s.split("\t");
	
			if(!segs[0].startsWith("http"))
				return ;
	
			// A null result means no rule mapped the URL, and the record is dropped.
			String wap_url = tc.getMappingURL(segs[0], 5);
			
			StringBuffer wap_pattern = new StringBuffer();
			
			if(wap_url!=null){
				// Only the first tab field of hit_rule is kept; for a hit_rule of "P\tW\t5", "P"
				// is appended.
				String hit_rule = tc.hit_rule.toString();
				if(hit_rule.length()>0)
					wap_pattern.append(hit_rule.split("\t")[0]);
				// If the pattern is empty the value ends in a tab, and the reducer's split drops
				// that trailing empty field, so it sees one field instead of two.
				context.write(new Text(wap_url), new Text(segs[0]+"\t"+wap_pattern));
			}
				
		} catch (Exception e) {
			// A failing record is only logged and skipped, so the task goes on with the next line.
			e.printStackTrace();
		}
		
	}


	public static void main(String[] args) {
		try {
			// Exactly three arguments are required: input dir, output dir and reducer count.
			if (args.length != 3) {
				System.out
						.println("Usage: hadoop jar [*.jar] com.evrovan.redirect.nifetch");
				System.out
						.println("<input_dir><output_dir><reduce_number>");

				System.exit(2);
			}

			Configuration conf = new Configuration();

			@SuppressWarnings("deprecation")
			Job job = new Job(conf);
			job.setJobName("url.web2wap");
			
			job.setMapperClass(SogouRankMapperUrllib.class);
			job.setReducerClass(SogouRankReducer.class);

			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);

			// 自定义处理combiner split的inputformat
			job.setInputFormatClass(CombineFileMultiTextInputFormat.class);

			// A non-numeric reducer count throws here; the outer catch then exits with code 2.
			job.setNumReduceTasks(Integer.parseInt(args[2]));

			job.setJarByClass(SogouRankMapperUrllib.class);

			FileInputFormat.setInputPaths(job, new Path(args[0]));
			FileOutputFormat.setOutputPath(job, new Path(args[1]));

			// Passing true prints job progress; the process exits 0 only when the job completed
			// and succeeded.
			boolean flag = job.waitForCompletion(true);
			if (flag && job.isSuccessful()) {
				System.exit(0);
			} else {
				System.exit(2);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
		}
	}	
	
	
}
