/*
 * Hadoop job that turns desktop URLs in text input into mobile URLs. In setup, each mapper task
 * loads the lookup tables from HDFS. map then looks up the first tab field of every record and
 * emits the mobile URL as the key, with the source URL and matched pattern as the value. Records
 * that map to the same mobile URL thus meet in one reduce call. main configures the job, submits
 * it and turns the outcome into an exit status.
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

public class SogouRankMapper extends Mapper<Object, Text, Text, Text> {
	/**
	 * Set in setup and used by every map call of this task.
	 */
	TcWeb2WapUrl tc;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {

		try {
			// Files are decoded as GBK. The lookup tables go into TcWeb2WapUrl's static fields
			// before tc.fillData reads the main mapping list, in the same order Runner uses.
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
			// Any loading failure is rethrown as IOException, which fails the task instead of
			// letting it map with partial tables.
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
			// Records whose first field does not start with "http" give no output. Every lookup
			// passes request version 5, and a null result writes nothing.
			if (segs[0].startsWith("http")) {
				String wap_url = tc.getMappingURL(segs[0], 5);
				StringBuffer wap_pattern = new StringBuffer();
				if (wap_url != null) {
					// The pattern is the first tab field of hit_rule, which holds the wap
					// template. hit_rule is read right after the lookup, and an empty hit_rule
					// leaves the pattern empty, giving a value like "sourceUrl\t".
					String hit_rule = tc.hit_rule.toString();
					if (hit_rule.length() > 0) {
						wap_pattern.append(hit_rule.split("\t")[0]);
					}
					context.write(
							new Text(wap_url),
							new Text(new StringBuilder(segs[0]).append("\t")
									.append(wap_pattern).toString()));
				}
			}

		} catch (Exception e) {
			// An exception on one record, such as a malformed line, is printed and that record is
			// dropped while the task goes on.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			// Expects an input directory, an output directory and a reducer count; any other count
			// exits with status 2.
			if (args.length != 3) {
				System.out.println("Usage: hadoop jar [*.jar] com.evrovan.redirect.nifetch");
				System.out.println("<input_dir><output_dir><reduce_number>");
				System.exit(2);
				return;
			}
			Configuration conf = new Configuration();
			Job job = new Job(conf);
			job.setJobName("url.web2wap");
			job.setMapperClass(SogouRankMapper.class);
			job.setReducerClass(SogouRankReducer.class);
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			job.setInputFormatClass(CombineFileMultiTextInputFormat.class);
			int red_num = Integer.parseInt(args[2]);
			job.setNumReduceTasks(red_num);
			job.setJarByClass(SogouRankMapper.class);
			FileSystem fs = FileSystem.get(conf);
			List<Path> valid_files;
			ArrayList<String> inputs = new ArrayList<String>();
			inputs.add(args[0]);
			// Only the paths ValidFileFactory returns for the input directory are fed to the job,
			// copied into the array FileInputFormat takes.
			ValidFileFactory factory = new ValidFileFactory(inputs);
			valid_files = factory.getValidFiles();
			Path[] input_path = new Path[valid_files.size()];
			for (int i = 0; i < valid_files.size(); i++) {
				input_path[i] = valid_files.get(i);
			}
			
			FileInputFormat.setInputPaths(job, input_path);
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
