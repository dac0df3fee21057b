/*
 * Bulk-loads prepared HFiles from a filesystem path into an HBase table named on the command line,
 * using the default HBase configuration; any failure is only printed.
 */
package com.evrovan.antispam.hbase.webkitdb;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;

public class WebkitHFileLoader {

    public static void main(String[] args) {
        
        // Expects the HFile path first and the table name second, exiting with status 1 otherwise.
        if (args.length < 2) {
            System.err.println("./WebkitHFileLoader  <HFile_path> <Table Name>");
            System.exit(1);
        }   
        Configuration conf = HBaseConfiguration.create();
        byte[] TABLE = Bytes.toBytes(args[1]);   
        try{
        	HTable table = new HTable(conf,TABLE);
            LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);
			// Hands the HFiles under the given path to the table's regions.
			loader.doBulkLoad(new Path(args[0]), table);
		} catch (IOException e) {
			// Errors are printed but not rethrown, so main still returns normally.
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

}
