/*
 * Variant of the URL-mapping job that also carries a traffic count. setup loads the same tables
 * from HDFS. map turns each record's first-field URL into its mobile form and emits the mobile URL
 * with a value of count, source URL and matched pattern. main submits the job with the paired
 * reducer and, unlike the other mapper in this package, passes the input argument straight to
 * FileInputFormat without filtering files.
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

public class SogouRankMapper2 extends Mapper<Object, Text, Text, Text> {
	/**
	 * Set in setup and used by every map call of this task.
	 */
	TcWeb2WapUrl tc;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {

		try {
			// Tables are read as GBK. The lookup tables are loaded into TcWeb2WapUrl's static
			// fields before tc.fillData reads the main mapping list.
			FileSystem filesys = FileSystem.get(new Configuration());
			tc = TcWeb2WapUrl.getInstance();
			BufferedReader city_data_reader = new BufferedReader(
					new InputStreamReader(
							filesys.open(new org.apache.hadoop.fs.Path(
									"/root/CustomResult/web_pdm/datauser/city.list")),
							"gbk"));
			TcWeb2WapUrl.cityData.fillData(city_data_reader);
			BufferedReader lashou_reader = new BufferedReader(
					new InputStreamReader(
							filesys.open(new org.apache.hadoop.fs.Path(
									"/root/CustomResult/web_pdm/datauser/lashoucate.lst")),
							"gbk"));
			TcWeb2WapUrl.lashoucate.fillData(lashou_reader);

			BufferedReader pc_reader = new BufferedReader(
					new InputStreamReader(
							filesys.open(new org.apache.hadoop.fs.Path(
									"/root/CustomResult/web_pdm/datauser/mapweb2wap.lst")),
							"gbk"));
			TcWeb2WapUrl.pcweb2wap.fillData(pc_reader);

			BufferedReader soso_reader = new BufferedReader(
					new InputStreamReader(
							filesys.open(new org.apache.hadoop.fs.Path(
									"/root/CustomResult/web_pdm/datauser/soweb2wap.lst")),
							"gbk"));
			TcWeb2WapUrl.soweb2wap.fillData(soso_reader);

			List<BufferedReader> readers = new ArrayList<BufferedReader>();
			readers.add(new BufferedReader(
					new InputStreamReader(
							filesys.open(new org.apache.hadoop.fs.Path(
									"/root/CustomResult/web_pdm/datauser/pattern_sogou.xml")),
							"gbk")));
			readers.add(new BufferedReader(
					new InputStreamReader(
							filesys.open(new org.apache.hadoop.fs.Path(
									"/root/CustomResult/web_pdm/datauser/url_sogou.xml")),
							"gbk")));
			TcWeb2WapUrl.xmlWeb2wap.fillMultiData(readers);

			BufferedReader tc_reader = new BufferedReader(
					new InputStreamReader(
							filesys.open(new org.apache.hadoop.fs.Path(
									"/root/CustomResult/web_pdm/datauser/tc2wap.list")),
							"gbk"));
			tc.fillData(tc_reader);
		} catch (Exception e) {
			// Wrapping the failure in IOException fails the task rather than running with empty or
			// partial tables.
			e.printStackTrace();
			throw new IOException(e);
		}

	}

	@Override
	public void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		try {
			String s = value.toString();
			CombineFileSplit fs = (CombineFileSplit) context.getInputSplit();
			String[] segs = s.split("\t");
			// Only fields starting with "http" are looked up, always with request version 5; a
			// null mapping emits nothing.
			if (segs[0].startsWith("http")) {
				String wap_url = tc.getMappingURL(segs[0], 5);
				StringBuffer wap_pattern = new StringBuffer();
				if (wap_url != null) {
					// The first tab field of hit_rule is the matched wap template. An empty
					// hit_rule leaves the pattern blank.
					String hit_rule = tc.hit_rule.toString();
					if (hit_rule.length() > 0) {
						wap_pattern.append(hit_rule.split("\t")[0]);
					}
					// pv为第1到第10列之和
					int pv = 0;
					// Rows with ten or fewer fields get pv 0. For example, fields 1 to 10 of
					// "3,0,2,0,0,0,0,0,0,1" sum to 6. A non-integer field throws, and the catch
					// below drops the whole record.
					if (segs.length > 10) {
						for (int i = 1; i <= 10; i++) {
							pv = pv + new Integer(segs[i]);
						}
					}
					// The value is "pv\tsourceUrl\tpattern", keyed by the mobile URL, so the count
					// comes first.
					context.write(
							new Text(wap_url),
							new Text(new StringBuilder().append(pv)
									.append("\t").append(segs[0])
									.append("\t").append(wap_pattern)
									.toString()));
				}
			}

		} catch (Exception e) {
			// A failure on one record is printed and that record is skipped; the task keeps
			// running.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			// Expects an input path, an output path and a reducer count; any other count exits
			// with status 2.
			if (args.length != 3) {
				System.out
						.println("Usage: hadoop jar [*.jar] com.evrovan.redirect.nifetch");
				System.out.println("<input_dir><output_dir><reduce_number>");
				System.exit(2);
				return;
			}
			Configuration conf = new Configuration();
			Job job = new Job(conf);
			job.setJobName("url.web2wap");
			job.setMapperClass(SogouRankMapper2.class);
			job.setReducerClass(SogouRankReducer2.class);
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			job.setInputFormatClass(CombineFileMultiTextInputFormat.class);
			int red_num = Integer.parseInt(args[2]);
			job.setNumReduceTasks(red_num);
			job.setJarByClass(SogouRankMapper2.class);
			// The input argument is used as given, so every file under it is read.
			FileInputFormat.setInputPaths(job, args[0]);
			FileOutputFormat.setOutputPath(job, new Path(args[1]));
			boolean flag = job.waitForCompletion(true);
			// Exits with status 0 on success, and with 2 on failure or any exception.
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
