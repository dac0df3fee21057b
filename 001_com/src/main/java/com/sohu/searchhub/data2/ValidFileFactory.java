/*
 * Collects the regular files found under one or more paths on the default Hadoop FileSystem,
 * walking each path depth-first with an explicit stack. Entries whose own names start with "_" or
 * "." are skipped, and skipping a directory also drops everything beneath it. Both constructors
 * run the same walk, one over varargs and one over a list, and add the files to valid_files, which
 * getValidFiles returns. An exception prints its stack trace and ends the walk, so the list keeps
 * only the files gathered before it.
 */
package com.sohu.searchhub.data2;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ValidFileFactory {
	
	/**
	 * Created as an empty list before any file system call, so it is non-null even if listing
	 * fails; holds only non-directory paths.
	 */
	private List<Path> valid_files;

	public ValidFileFactory(String... dirs) {
		try {
			valid_files = new ArrayList<Path>();
			Configuration conf = new Configuration();
			FileSystem filesys = FileSystem.get(conf);
			for(String cur_dir : dirs){
				Path clusterinfo_path = new Path(cur_dir);
				FileStatus[] clusterinfo_file_status = filesys
						.listStatus(clusterinfo_path);
				// LIFO order means the last listed entry is visited first, so results come out in
				// depth-first, reverse-listing order.
				Stack<FileStatus> file_stack = new Stack<FileStatus>();
				for (int i = 0; i < clusterinfo_file_status.length; i++) {
					file_stack.push(clusterinfo_file_status[i]);
				}
				while (!file_stack.isEmpty()) {
					FileStatus file_status = file_stack.pop();
					Path cur_path = file_status.getPath();
					String path_name = cur_path.getName();
					// Because a skipped directory is never listed, a path such as out/_logs/part-0
					// is never reached.
					if( path_name.startsWith("_") || path_name.startsWith(".") )
						continue;
					if (file_status.isDir()) {
						FileStatus[] subfiles = filesys.listStatus(cur_path);
						for (int i = 0; i < subfiles.length; i++) {
							file_stack.push(subfiles[i]);
						}
					} else {
						valid_files.add(cur_path);
					}
				}
			}
		} catch (Exception e) {
			// Catching here also abandons any remaining input directories, not just the one that
			// failed.
			e.printStackTrace();
		}
	}
	
	public ValidFileFactory(ArrayList<String> inputs) {
		try {
			valid_files = new ArrayList<Path>();
			Configuration conf = new Configuration();
			FileSystem filesys = FileSystem.get(conf);
			for(int id = 0; id < inputs.size(); id ++) {
				String cur_dir = inputs.get(id);
				Path clusterinfo_path = new Path(cur_dir);
				FileStatus[] clusterinfo_file_status = filesys
						.listStatus(clusterinfo_path);
				Stack<FileStatus> file_stack = new Stack<FileStatus>();
				for (int i = 0; i < clusterinfo_file_status.length; i++) {
					file_stack.push(clusterinfo_file_status[i]);
				}
				while (!file_stack.isEmpty()) {
					FileStatus file_status = file_stack.pop();
					Path cur_path = file_status.getPath();
					String path_name = cur_path.getName();
					if( path_name.startsWith("_") || path_name.startsWith(".") )
						continue;
					if (file_status.isDir()) {
						FileStatus[] subfiles = filesys.listStatus(cur_path);
						for (int i = 0; i < subfiles.length; i++) {
							file_stack.push(subfiles[i]);
						}
					} else {
						valid_files.add(cur_path);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the field itself, not a copy, so caller changes alter this factory's list.
	 */
	public List<Path> getValidFiles() {
		return valid_files;
	}
}
