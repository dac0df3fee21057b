/*
 * Runs BuildTable's main against the shared HBase minicluster, checks the table descriptor it
 * produced, then writes, flushes and reads back one row through two LZ4 families. The antispam
 * namespace is created only when it is absent, and madeNamespace records that so the finally block
 * deletes only a namespace this test added. drop runs before the main, so the descriptor checked
 * is the one the main just made, and again in finally, so later tests start without this table.
 */
package com.evrovan.antispam.hbase.webkitdb;

import static org.junit.Assert.assertEquals;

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

import com.evrovan.testutil.HBaseTestCluster;

/**
 * BuildTable's main makes antispam:webkitdb in the minicluster with LZ4 on at and hd (Hadoop's Lz4Codec
 * from stubs/, on lz4-java); a row written, flushed to LZ4 HFiles and read back comes back whole.
 * WebkitdbJobsTest makes its own antispam namespace and webkitdb table, so an existing table (of that
 * finished class) is dropped first, and what this test made is dropped after.
 */
public class BuildTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainBuildsLz4WebkitdbThatStoresAndReadsRows() throws Exception {
        // Only this Admin is closed at the end; the connection comes from HBaseTestCluster and is
        // left open for other tests.
        Admin admin = HBaseTestCluster.get().getConnection().getAdmin();
        boolean madeNamespace = false;
        try {
            // Used as an existence check: the call throws NamespaceNotFoundException when the
            // namespace is missing, and that is the only case in which it gets created.
            admin.getNamespaceDescriptor("antispam");
        } catch (NamespaceNotFoundException e) {
            admin.createNamespace(NamespaceDescriptor.create("antispam").build());
            madeNamespace = true;
        }
        drop(admin);
        try {
            HBaseTestCluster.runMain(tmp.getRoot(), BuildTable.class);
            HTableDescriptor d = admin.getTableDescriptor(Meta.TN_WEBKITDB);
            // 4294967296 is 2^32 bytes, that is 4 GiB, the maximum store file size before a region
            // splits.
            assertEquals(4294967296L, d.getMaxFileSize());
            HColumnDescriptor at = d.getFamily(Meta.CF_WEBKITDB_Attributes);
            assertEquals(Compression.Algorithm.LZ4, at.getCompressionType());
            assertEquals(3, at.getMaxVersions());
            assertEquals(Compression.Algorithm.LZ4, d.getFamily(Meta.CF_WEBKITDB_Header).getCompressionType());
            assertEquals(HColumnDescriptor.DEFAULT_TTL, d.getFamily(Meta.CF_WEBKITDB_Header).getTimeToLive());
            assertEquals(Compression.Algorithm.NONE, d.getFamily(Meta.CF_WEBKITDB_Body).getCompressionType());

            byte[] row = Bytes.toBytes("row1");
            try (Table t = HBaseTestCluster.get().getConnection().getTable(Meta.TN_WEBKITDB)) {
                t.put(new Put(row).addColumn(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url, Bytes.toBytes("http://a.test/2"))
                        .addColumn(Meta.CF_WEBKITDB_Header, Bytes.toBytes("h"), Bytes.toBytes("Content-Type: text/html")));
                // Flushing moves the put from the memstore into HFiles, so the gets below read
                // back the compressed store files and not only memory.
                admin.flush(Meta.TN_WEBKITDB);
                assertEquals("http://a.test/2", Bytes.toString(t.get(new Get(row)).getValue(Meta.CF_WEBKITDB_Attributes,
                        Meta.QF_WEBKITDB_Attributes_url)));
                assertEquals("Content-Type: text/html", Bytes.toString(t.get(new Get(row)).getValue(Meta.CF_WEBKITDB_Header,
                        Bytes.toBytes("h"))));
            }
        } finally {
            drop(admin);
            if (madeNamespace) {
                admin.deleteNamespace("antispam");
            }
            admin.close();
        }
    }

    /**
     * HBase refuses to delete an enabled table, so the table is disabled first; when it is absent
     * nothing happens, which lets this run both before and after the test.
     */
    private static void drop(Admin admin) throws Exception {
        if (admin.tableExists(Meta.TN_WEBKITDB)) {
            admin.disableTable(Meta.TN_WEBKITDB);
            admin.deleteTable(Meta.TN_WEBKITDB);
        }
    }
}
