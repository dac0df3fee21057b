/*
 * Checks the schema that BuildTable's main produces and that data survives an LZ4 round trip. The
 * test makes sure the arp namespace exists, runs main, and checks the table and family settings.
 * It then writes one row to the two LZ4 families, forces it to disk and reads it back. Cleanup
 * sits in finally, so a failed assertion still leaves no arp:normdb behind for the other test
 * classes.
 */
package com.evrovan.web.normdb;

import static org.junit.Assert.assertEquals;

import com.evrovan.testutil.HBaseTestCluster;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BuildTable's main makes arp:normdb in the minicluster with LZ4 on sd and pi (Hadoop's Lz4Codec from
 * stubs/, on lz4-java); a row written, flushed to LZ4 HFiles and read back comes back whole. The table
 * is dropped after, since NormdbBulkJobsTest makes its own arp:normdb.
 */
public class BuildTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainBuildsLz4NormdbThatStoresAndReadsRows() throws Exception {
        Admin admin = HBaseTestCluster.get().getConnection().getAdmin();
        // Other test classes share this cluster and may already have made the namespace, so it is
        // created only when the lookup throws.
        try {
            admin.getNamespaceDescriptor("arp");
        } catch (NamespaceNotFoundException e) {
            admin.createNamespace(NamespaceDescriptor.create("arp").build());
        }
        try {
            HBaseTestCluster.runMain(tmp.getRoot(), BuildTable.class);
            HTableDescriptor d = admin.getTableDescriptor(Meta.TN_NORMDB);
            // 0x8000000000 is 2^39 bytes, a region max file size of 512 GiB.
            assertEquals(0x8000000000L, d.getMaxFileSize());
            HColumnDescriptor sd = d.getFamily(Meta.CF_NORMDB_SelectDoc);
            assertEquals(Compression.Algorithm.LZ4, sd.getCompressionType());
            assertEquals(3, sd.getMaxVersions());
            // A TTL of 2592000 seconds is 30 days (30 × 86400).
            assertEquals(2592000, sd.getTimeToLive());
            assertEquals(Compression.Algorithm.LZ4, d.getFamily(Meta.CF_NORMDB_PageInfo).getCompressionType());
            assertEquals(Compression.Algorithm.NONE, d.getFamily(Meta.CF_NORMDB_XmlPage).getCompressionType());

            byte[] row = Bytes.toBytes("row1");
            try (Table t = HBaseTestCluster.get().getConnection().getTable(Meta.TN_NORMDB)) {
                t.put(new Put(row).addColumn(Meta.CF_NORMDB_SelectDoc, Meta.QF_NORMDB_SelectDoc_SelectDoc, Bytes.toBytes("doc one"))
                        .addColumn(Meta.CF_NORMDB_PageInfo, Meta.QF_NORMDB_PageInfo_Url, Bytes.toBytes("http://a.test/1")));
                // The flush moves the memstore into HFiles, so the gets below read through the LZ4
                // codec and not from memory.
                admin.flush(Meta.TN_NORMDB);
                assertEquals("doc one", Bytes.toString(t.get(new Get(row)).getValue(Meta.CF_NORMDB_SelectDoc,
                        Meta.QF_NORMDB_SelectDoc_SelectDoc)));
                assertEquals("http://a.test/1", Bytes.toString(t.get(new Get(row)).getValue(Meta.CF_NORMDB_PageInfo,
                        Meta.QF_NORMDB_PageInfo_Url)));
            }
        } finally {
            // This is checked because main may fail before it makes the table, and HBase only
            // deletes a table after it has been disabled.
            if (admin.tableExists(Meta.TN_NORMDB)) {
                admin.disableTable(Meta.TN_NORMDB);
                admin.deleteTable(Meta.TN_NORMDB);
            }
            admin.close();
        }
    }
}
