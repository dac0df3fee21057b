package com.evrovan.antispam.testutil;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Rows of the webkit page table (antispam:webkitdb) in the test minicluster: at:u the url, by:bo the
 * deflated html, other at: attributes as given. The table is shared with other tests: made here
 * only when missing, and dropped again by drop() only if made here.
 */
public class WebkitRows {
	private static boolean made;

	/**
	 * Creates the namespace and table only when the table is missing. made records that this class
	 * did so, so drop() never removes a table another test made. The method is synchronized with
	 * drop() so two callers cannot both create.
	 */
	public static synchronized void ensureTable() throws Exception {
		Admin admin = HBaseTestCluster.get().getHBaseAdmin();
		if (admin.tableExists(Meta.TN_WEBKITDB)) {
			return;
		}
		// getNamespaceDescriptor throws NamespaceNotFoundException for an absent namespace, which
		// makes it the existence check here.
		try {
			admin.getNamespaceDescriptor("antispam");
		} catch (NamespaceNotFoundException e) {
			admin.createNamespace(NamespaceDescriptor.create("antispam").build());
		}
		HTableDescriptor d = new HTableDescriptor(Meta.TN_WEBKITDB);
		d.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Attributes));
		d.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Header));
		d.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Body));
		admin.createTable(d);
		made = true;
	}

	/** Drops the table and namespace if this class made them (other tests make their own). */
	public static synchronized void drop() throws Exception {
		if (!made) {
			return;
		}
		Admin admin = HBaseTestCluster.get().getHBaseAdmin();
		admin.disableTable(Meta.TN_WEBKITDB);
		admin.deleteTable(Meta.TN_WEBKITDB);
		// The namespace is deleted only after its table has gone.
		admin.deleteNamespace("antispam");
		made = false;
	}

	/** attributes: name=value pairs for the at: family. */
	public static void put(String url, String html, String... attributes) throws Exception {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		Deflater deflater = new Deflater();
		deflater.setInput(bytes);
		deflater.finish();
		// Input length plus 1024 lets a single deflate call hold all the output, even for html
		// that does not shrink. n is the compressed length, and copyOf trims the buffer to it.
		byte[] buffer = new byte[bytes.length + 1024];
		int n = deflater.deflate(buffer);
		deflater.end();
		Put p = new Put(DocId256.url2docId(url));
		p.addColumn(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url, Bytes.toBytes(url));
		p.addColumn(Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html, Arrays.copyOf(buffer, n));
		for (String a : attributes) {
			// The limit of 2 keeps any later '=' in the value: "k=a=b" gives k and "a=b". A pair
			// with no '=' has no kv[1] and throws.
			String[] kv = a.split("=", 2);
			p.addColumn(Meta.CF_WEBKITDB_Attributes, Bytes.toBytes(kv[0]), Bytes.toBytes(kv[1]));
		}
		Table t = HBaseTestCluster.get().getConnection().getTable(Meta.TN_WEBKITDB);
		t.put(p);
		t.close();
	}
}
