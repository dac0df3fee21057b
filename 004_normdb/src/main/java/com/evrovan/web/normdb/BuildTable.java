/*
 * Creates the normdb HBase table with five column families, each tuned for what it stores. The
 * small, often-rewritten SelectDoc and PageInfo families use compact 256 KB blocks with LZ4 and
 * FAST_DIFF. The three page-body families use uncompressed 1 MB blocks with PREFIX encoding and
 * keep one version forever. The tool runs once through ToolRunner, and createTable throws if a
 * table of that name already exists.
 */
package com.evrovan.web.normdb;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.compress.Compression.Algorithm;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.ConstantSizeRegionSplitPolicy;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class BuildTable extends Configured implements Tool {
  
  public int run(String[] args) throws Exception {
    // The admin client connects with the configuration that ToolRunner filled from the command
    // line's generic options.
    HBaseAdmin admin = new HBaseAdmin(getConf());
    
    HTableDescriptor tableDesc = new HTableDescriptor(Meta.TN_NORMDB);

    tableDesc.setMaxFileSize(0x1000000000L); // 64G max region size
    tableDesc.setMaxFileSize(0x8000000000L); // 512G max file size
    // ConstantSizeRegionSplitPolicy splits a region once a store file passes the table's max file
    // size, not at a threshold that grows with the region count.
    tableDesc.setValue(HTableDescriptor.SPLIT_POLICY, ConstantSizeRegionSplitPolicy.class.getName());
    
    // SelectDoc keeps up to 3 versions and expires cells after 3600 * 24 * 30 = 2,592,000 seconds,
    // which is 30 days. Loaders must therefore write current timestamps, or the cells vanish at
    // the next major compaction.
    tableDesc.addFamily(new HColumnDescriptor(Meta.CF_NORMDB_SelectDoc)
                      .setBlocksize(256 << 10) // 256KB
                      .setBloomFilterType(BloomType.NONE)
                      .setCompressionType(Algorithm.LZ4)
                      .setDataBlockEncoding(DataBlockEncoding.FAST_DIFF)
                      .setMaxVersions(3)
                      .setTimeToLive(3600 * 24 * 30)
                      );

    // PageInfo keeps one version and sets no TTL, so HBase's default of never expiring applies.
    tableDesc.addFamily(new HColumnDescriptor(Meta.CF_NORMDB_PageInfo)
        .setBlocksize(256 << 10) // 256KB
        .setBloomFilterType(BloomType.NONE)
        .setCompressionType(Algorithm.LZ4)
        .setDataBlockEncoding(DataBlockEncoding.FAST_DIFF)
        .setMaxVersions(1)
        );

    // XmlPage, SpiderPage and RenderTree share settings: 1 << 20 = 1,048,576-byte blocks, no
    // compression, PREFIX key encoding, one version and no expiry.
    tableDesc.addFamily(new HColumnDescriptor(Meta.CF_NORMDB_XmlPage)
        .setBlocksize(1 << 20) // 1MB
        .setBloomFilterType(BloomType.NONE)
        .setCompressionType(Algorithm.NONE)
        .setDataBlockEncoding(DataBlockEncoding.PREFIX)
        .setMaxVersions(1)
        .setTimeToLive(HConstants.FOREVER)
        );
    
    tableDesc.addFamily(new HColumnDescriptor(Meta.CF_NORMDB_SpiderPage)
        .setBlocksize(1 << 20) // 1MB
        .setBloomFilterType(BloomType.NONE)
        .setCompressionType(Algorithm.NONE)
        .setDataBlockEncoding(DataBlockEncoding.PREFIX)
        .setMaxVersions(1)
        .setTimeToLive(HConstants.FOREVER)
        );
    
    tableDesc.addFamily(new HColumnDescriptor(Meta.CF_NORMDB_RenderTree)
        .setBlocksize(1 << 20) // 1MB
        .setBloomFilterType(BloomType.NONE)
        .setCompressionType(Algorithm.NONE)
        .setDataBlockEncoding(DataBlockEncoding.PREFIX)
        .setMaxVersions(1)
        .setTimeToLive(HConstants.FOREVER)
        );
    
    // Create the table.
    admin.createTable(tableDesc);
    // The admin is closed only after createTable returns. An exception from createTable skips this
    // line and propagates out of run.
    admin.close();
    
    // Returns 0 whenever it gets here; every failure surfaces as an exception instead.
    return 0;
  }
  
  public static void main(String[] args) throws Exception{
    Tool tool = new BuildTable();
    // ToolRunner parses generic options such as -D into the HBase configuration before calling
    // run.
    ToolRunner.run(HBaseConfiguration.create(), tool, args);
  }
}
