/*
 * Creates the HBase table that the bulk-load job writes into. It declares three column families
 * with their storage settings and then closes the admin connection. It runs once through
 * ToolRunner, and createTable throws if the table already exists.
 */
package com.evrovan.antispam.hbase.webkitdb;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class BuildTable extends Configured implements Tool {

	public int run(String[] args) throws Exception {
		HBaseAdmin admin = new HBaseAdmin(getConf());
		HTableDescriptor tableDesc = new HTableDescriptor(Meta.TN_WEBKITDB);
		// With the constant-size split policy set below, a region splits once one of its stores
		// grows past 4 GiB (4294967296 bytes).
		tableDesc.setMaxFileSize(4294967296L);
		tableDesc.setValue("SPLIT_POLICY", "org.apache.hadoop.hbase.regionserver.ConstantSizeRegionSplitPolicy");
		tableDesc.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Attributes)
			.setBlocksize(256 * 1024)
			.setBloomFilterType(BloomType.NONE)
			.setCompressionType(Compression.Algorithm.LZ4)
			.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF)
			.setMaxVersions(3)
			.setTimeToLive(Integer.MAX_VALUE));

		tableDesc.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Header)
			.setBlocksize(256 * 1024)
			.setBloomFilterType(BloomType.NONE)
			.setCompressionType(Compression.Algorithm.LZ4)
			.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF)
			.setMaxVersions(3));

		// Bodies get larger 1 MiB blocks, no compression and a single version, unlike the two LZ4,
		// three-version metadata families.
		tableDesc.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Body)
			.setBlocksize(1024 * 1024)
			.setBloomFilterType(BloomType.NONE)
			.setCompressionType(Compression.Algorithm.NONE)
			.setDataBlockEncoding(DataBlockEncoding.PREFIX)
			.setMaxVersions(1)
			.setTimeToLive(Integer.MAX_VALUE));

		admin.createTable(tableDesc);
		admin.close();
		return 0;
	}

	public static void main(String args[]) throws Exception {
		Tool tool = new BuildTable();
		ToolRunner.run(HBaseConfiguration.create(), tool, args);
	}
}
