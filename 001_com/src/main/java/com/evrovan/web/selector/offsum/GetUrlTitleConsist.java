/*
 * A Hadoop Tool, launched from main, that also formats a date a given number of days before now.
 */
package com.evrovan.web.selector.offsum;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GetUrlTitleConsist extends Configured implements Tool{
	public String getBeforeDate(int offset){
		Format format = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		// Seconds now minus offset days. For example, offset 1 yields yesterday's yyyyMMdd in the
		// default time zone. offset * 86400 is computed in int, so it stays exact only while
		// offset's magnitude is at most 24855.
		long time = (date.getTime()/1000) - offset * 86400;
		date.setTime(time * 1000);
		String beforeDate = format.format(date);
		return beforeDate;
	}
	
	@Override
	public int run(String[] args) throws Exception {
		return 0;
	}
	
	 public static void main(String[] args) throws Exception {
		 Tool tool = new GetUrlTitleConsist();
		 // ToolRunner strips generic Hadoop options from args before calling run.
		 ToolRunner.run(HBaseConfiguration.create(), tool, args);
		 }
}
