package com.evrovan.web.selector.urllib.table;

/**
 * The job set-up helpers of HBase's TableMapReduceUtil (initTableMapperJob and the others), under
 * the URL library's name.
 */
public class TableMapReduceUtil extends org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil {
}
