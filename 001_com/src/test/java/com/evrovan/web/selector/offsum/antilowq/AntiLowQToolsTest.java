package com.evrovan.web.selector.offsum.antilowq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.offsum.OffsumHBaseToolsTest;
import com.evrovan.web.selector.offsum.OffsumPageWritableV2;
import com.evrovan.web.selector.urllib.DocId;

public class AntiLowQToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Table offsumTable() throws Exception {
        TableName t = TableName.valueOf("offsum");
        if (HBaseTestCluster.get().getHBaseAdmin().tableExists(t)) {
            HBaseTestCluster.get().deleteTable(t);
        }
        return HBaseTestCluster.get().createTable(t, Bytes.toBytes("c"));
    }

    static void put(Table table, byte[] key, byte[] page) throws Exception {
        table.put(new Put(key).addColumn(Bytes.toBytes("c"), Bytes.toBytes("page"), page));
    }

    Configuration jobConf(String in) throws Exception {
        Configuration conf = HBaseTestCluster.conf();
        conf.set("mapreduce.framework.name", "local");
        if (in != null) {
            conf.set("mapreduce.input.fileinputformat.inputdir", new File(in).toURI().toString());
        }
        conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").toURI().toString());
        return conf;
    }

    String output() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "out/part-r-00000").toPath()), StandardCharsets.UTF_8);
    }

    static final String SNAP = "HTTP/1.1 200 OK\r\n\r\n<html>x</html>";

    @Test
    public void cleanUpScanTagsDeprecatedPagesOfTheOffsumTable() throws Exception {
        Table table = offsumTable();
        String a = "http://www.a.com/1.html", b = "http://www.b.com/2.html", c = "http://www.c.com/3.html";
        // a under the last 16 bytes of its 256-bit docid; b under its old 128-bit docid
        put(table, Arrays.copyOfRange(OffsumHBaseToolsTest.docid(a), 16, 32), OffsumHBaseToolsTest.page(a, "snapshot", SNAP, "xmlpage", "<p>a</p>"));
        put(table, DocId.url2docId(b), OffsumHBaseToolsTest.page(b, "snapshot", SNAP, "xmlpage", "<p>b</p>"));
        put(table, Bytes.toBytes("k3"), OffsumHBaseToolsTest.page(c, "snapshot", SNAP, "tpage", "t"));
        assertEquals(0, ToolRunner.run(jobConf(null), new OffsumScanToCleanUp(), new String[0]));
        assertEquals("0\t" + a + "\t0\t0\n0\t" + b + "\t1\t0\tWRONGKEY\n0\t" + c + "\t1\t0\tNOXPAGE\tTPAGE\n", output());
    }

    @Test
    public void deprecatedToBulkDeletesTheRowsOfWrongKeys() throws Exception {
        Table table = offsumTable();
        String b = "http://www.b.com/2.html";
        put(table, DocId.url2docId(b), Bytes.toBytes("old"));
        put(table, Bytes.toBytes("other"), Bytes.toBytes("kept"));
        File in = tmp.newFile("tags");
        Files.write(in.toPath(), ("0\thttp://www.a.com/1.html\t0\t0\n0\t" + b + "\t1\t0\tWRONGKEY\n"
                + "0\thttp://www.c.com/\t1\t0\tNOXPAGE\tTPAGE\n").getBytes(StandardCharsets.UTF_8));
        Configuration conf = jobConf(in.getPath());
        assertEquals(0, ToolRunner.run(conf, new DeprecatedToBulk(), new String[0]));

        new LoadIncrementalHFiles(conf).doBulkLoad(new Path(new File(tmp.getRoot(), "out").toURI()),
                HBaseTestCluster.get().getHBaseAdmin(), table,
                HBaseTestCluster.get().getConnection().getRegionLocator(table.getName()));
        assertEquals(1, HBaseTestCluster.get().countRows(table));
    }

    static OffsumPageWritableV2 parse(byte[] bytes) {
        OffsumPageWritableV2 opw = new OffsumPageWritableV2();
        opw.buildFromBytes(bytes, false);
        return opw;
    }

    @Test
    public void foreignCountsXmlPageCharactersByUnicodeBlockAndSkipsInvalidPages() throws Exception {
        AntiForeign foreign = new AntiForeign();
        assertEquals(new TreeSet<String>(Arrays.asList("BASIC_LATIN:3", "CJK_UNIFIED_IDEOGRAPHS:2")),
                new TreeSet<String>(foreign.process(null, parse(OffsumHBaseToolsTest.page("http://a.com/",
                        "snapshot", "ignored", "xmlpage", "<p>\u4e2d\u6587")))));
        assertNull(foreign.process(null, parse(OffsumHBaseToolsTest.page("http://a.com/", "xmlpage",
                "<p delinvalid-page=\"1\">x</p>"))));
    }

    @Test
    public void demoMainsTellTheBytesAreNoUtf8() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            AntiDeprecated.main(new String[0]);
            AntiForeign.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // bytes 0x80-0xff are no UTF-8: each main says so, then prints them decoded
        String out = bytes.toString("UTF-8");
        assertEquals(0, out.indexOf("not utf8\n\u0000\u0001\u0002"));
        assertEquals(out.length() / 2, out.lastIndexOf("not utf8\n\u0000\u0001\u0002"));
    }
}
