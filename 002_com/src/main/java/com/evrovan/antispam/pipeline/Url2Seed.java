/*
 * Drives a two-job pipeline under one base path. It gathers submit subdirectories that have a
 * sibling ".ok" marker and runs GetUrlFromHBase on them into "output", archiving them to
 * "submit_bak" if that job succeeds. It then moves output files whose names start with JOIN or
 * PASS into a freshly recreated "new_url" and runs UrlToSender on it into "seed_output". Leading
 * -D arguments are passed to both jobs, and the process exit code combines both job results.
 */
package com.evrovan.antispam.pipeline;

import com.evrovan.antispam.utilapps.GetUrlFromHBase;
import com.evrovan.antispam.utilapps.UrlToSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.ToolRunner;

public class Url2Seed {
	/**
	 * Accepts a path only when its full string does not match the regex.
	 */
	class RegexIncludePathFilter implements PathFilter {
		private final String regex;

		public RegexIncludePathFilter(String regex) {
			this.regex = regex;
		}

		@Override
		public boolean accept(Path path) {
			return !path.toString().matches(regex);
		}
	}

	public void process(String[] argv) {
		ArrayList<String> map_reduce_args = new ArrayList<String>();
		int status = 0;
		int arg_i = 0;
		// Leading "-D" arguments are collected first, followed by the base path, the first job's
		// reducer count and the seed job's reducer count; fewer arguments raise
		// ArrayIndexOutOfBoundsException.
		while (argv[arg_i].startsWith("-D")) {
			map_reduce_args.add(argv[arg_i++]);
		}
		String base_path = argv[arg_i++];
		String sumit_reducecount = argv[arg_i++];
		String seed_reducecount = argv[arg_i++];
		String[] args = null;

		Configuration hdfs_conf = null;
		hdfs_conf = new Configuration();
		FileSystem hdfs_fs = null;
		try {
			hdfs_fs = FileSystem.get(hdfs_conf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<Path> submit_path = new ArrayList<Path>();
		try {
			Path path = new Path(base_path, "submit");
			FileStatus[] file_status = hdfs_fs.listStatus(path);
			for (FileStatus f : file_status) {
				// For example, submit/a is taken only if submit/a.ok exists; plain files are
				// ignored.
				if (f.isDirectory()
						&& hdfs_fs.exists(new Path(f.getPath() + ".ok"))) {
					submit_path.add(f.getPath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With no ready submit directory the first job is skipped and status stays 0, but the
		// later steps still run on whatever "output" already holds.
		if (submit_path.size() > 0) {
			arg_i = 0;
			// The layout is the -D options, the output path, the reducer count and then each
			// submit directory; one option and two directories give 5 entries.
			args = new String[map_reduce_args.size() + submit_path.size() + 2];
			for (int i = 0; i < map_reduce_args.size(); i++) {
				args[arg_i++] = map_reduce_args.get(i);
			}
			args[arg_i++] = new Path(base_path, "output").toString();
			args[arg_i++] = sumit_reducecount;
			for (int i = 0; i < submit_path.size(); i++) {
				args[arg_i++] = submit_path.get(i).toString();
			}

			try {
				System.out.println("map reduce:");
				for (int i = 0; i < args.length; i++) {
					System.out.print(args[i] + " ");
				}
				System.out.println("");
				Path dst = null;
				dst = new Path(base_path, "output");
				// The output directory is removed first because FileOutputFormat refuses an
				// existing output path.
				if (hdfs_fs.exists(dst)) {
					hdfs_fs.delete(dst);
				}
				status = ToolRunner.run(HBaseConfiguration.create(),
						new GetUrlFromHBase(), args);
				dst = new Path(base_path, "submit_bak");
				if (!hdfs_fs.exists(dst)) {
					hdfs_fs.mkdirs(dst);
				}
				// Submit directories are moved to submit_bak only when the job succeeded.
				if (status == 0) {
					for (int i = 0; i < submit_path.size(); i++) {
						// Renaming into the existing submit_bak directory places each submit
						// directory inside it.
						hdfs_fs.rename(submit_path.get(i), dst);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception in this stage marks the run as failed with status 1.
				status = 1;
			}
		}
		try {
			FileStatus[] srcz = null;
			Path dst = null;
			// new_url is recreated empty, and only files prefixed JOIN or PASS are moved into it.
			srcz = hdfs_fs.listStatus(new Path(base_path, "output"));
			System.out.println("len = " + srcz.length);
			dst = new Path(base_path, "new_url");
			if (hdfs_fs.exists(dst)) {
				hdfs_fs.delete(dst);
			}
			hdfs_fs.mkdirs(dst);
			Path path = null;
			String fn = null;
			for (int i = 0; i < srcz.length; i++) {
				path = srcz[i].getPath();
				fn = path.getName();
				if (fn.startsWith(GetUrlFromHBase.JOIN)) {
					hdfs_fs.rename(srcz[i].getPath(), dst);
				} else if (fn.startsWith(GetUrlFromHBase.PASS)) {
					hdfs_fs.rename(srcz[i].getPath(), dst);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			arg_i = 0;
			// The layout is the -D options, seed_output, the seed reducer count and new_url.
			args = new String[map_reduce_args.size() + 3];
			for (int i = 0; i < map_reduce_args.size(); i++) {
				args[arg_i++] = map_reduce_args.get(i);
			}
			Path dst = null;
			dst = new Path(base_path, "seed_output");
			if (hdfs_fs.exists(dst)) {
				hdfs_fs.delete(dst);
			}
			args[arg_i++] = dst.toString();
			args[arg_i++] = seed_reducecount;
			args[arg_i++] = new Path(base_path, "new_url").toString();
			System.out.println("map reduce:");
			for (int i = 0; i < args.length; i++) {
				System.out.print(args[i] + " ");
			}
			System.out.println("");
			int seed_status = ToolRunner.run(new UrlToSender(), args);
			// The seed job's status is kept only if the first stage succeeded; an exception here
			// leaves status unchanged.
			if (status == 0) {
				status = seed_status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The exit code reports a failed first job; otherwise it reflects the seed job.
		System.exit(status);
	}

	/**
	 * Echoes every argument before processing.
	 */
	public static void main(String[] argv) {
		for (int i = 0; i < argv.length; i++) {
			System.out.println(argv[i]);
		}
		new Url2Seed().process(argv);
	}

}
