/*
 * Runs DocFilterBySelection in process and checks the join it makes over three text inputs keyed
 * by doc id: docsig, selectdoc, and page titles in GBK. The job's single SequenceFile output is
 * read back into a map by string doc id. Three docs are laid out so that only one survives. The
 * field checks on that doc show which input supplies each field of the MsgNormDbSelectDoc.
 */
package com.evrovan.web.normdb;

import static org.junit.Assert.assertEquals;

import com.evrovan.web.selector.urllib.DocId;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocFilterBySelectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each input is a directory with one part-0 file, so all three can go into the job's
     * comma-separated input directory list.
     */
    private File input(String dir, byte[] text) throws Exception {
        File d = tmp.newFolder(dir);
        Files.write(new File(d, "part-0").toPath(), text);
        return d;
    }

    @Test
    public void joinsTheThreePartsOfEachDoc() throws Exception {
        String a = new DocId("http://a.com/1").getDocId();
        String b = new DocId("http://b.com/2").getDocId();
        String c = new DocId("http://c.com/3").getDocId();
        // Each docsig line has the doc id and eight fields. For a, the first field (5) becomes
        // siteRank, the second (abcd) becomes sig, and the fifth (300) becomes lastModifyTime. The
        // last field is 1 for a and c and 0 for b.
        File docsig = input("docsig", (a + "\t5\tabcd\t100\t200\t300\t1\t2\t1\n"
                + b + "\t6\tef\t1\t2\t3\t4\t5\t0\n" + c + "\t7\tgh\t1\t2\t3\t4\t5\t1\n").getBytes(StandardCharsets.UTF_8));
        // After the id, the selectdoc fields follow SelectDocItem's order: pageRank 9, userRank 8,
        // probability 0.5, tag 3, titleLength 12, titleMD5 md5a.
        File selectdoc = input("selectdoc", (a + "\t9\t8\t0.5\t3\t12\tmd5a\n" + b + "\t1\t1\t1\t1\t1\tx\n")
                .getBytes(StandardCharsets.UTF_8));
        // The titles are encoded in GBK, so the check on "标题" below only passes if the job decodes
        // that charset.
        File title = input("page_title", (a + "\t标题\tctitle\n" + b + "\tt\tc\n" + c + "\tt\tc\n")
                .getBytes(Charset.forName("GBK")));
        File out = new File(tmp.getRoot(), "out");

        Configuration conf = new Configuration();
        // A short completion poll interval lets the test see the end of the in-process job
        // quickly.
        conf.setInt("mapreduce.client.completion.pollinterval", 100);
        // Input and output are passed as configuration keys, which is why the tool gets an empty
        // argument array.
        conf.set("mapreduce.input.fileinputformat.inputdir", docsig + "," + selectdoc + "," + title);
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new DocFilterBySelection(), new String[0]));

        Map<String, MsgLA.MsgNormDbSelectDoc> docs = new HashMap<String, MsgLA.MsgNormDbSelectDoc>();
        try (SequenceFile.Reader r = new SequenceFile.Reader(FileSystem.getLocal(conf),
                new Path(new File(out, "part-r-00000").getPath()), conf)) {
            ImmutableBytesWritable k = new ImmutableBytesWritable();
            BytesWritable v = new BytesWritable();
            while (r.next(k, v)) {
                // Keys hold the binary doc id. bytesToDocid turns them back into the string form
                // that getDocId produced above, so docs.get(a) can match.
                docs.put(DocId.bytesToDocid(k.copyBytes()), MsgLA.MsgNormDbSelectDoc.parseFrom(v.copyBytes()));
            }
        }
        // b's docsig has select tag 0 and is filtered out; c has no selectdoc
        assertEquals(1, docs.size());
        MsgLA.MsgNormDbSelectDoc doc = docs.get(a);
        // pageRank and probability come from selectdoc, siteRank, sig and lastModifyTime from
        // docsig, and title and ctitle from the title input.
        assertEquals(9, doc.getPageRank());
        assertEquals(5, doc.getSiteRank());
        assertEquals("abcd", doc.getSig());
        assertEquals(0.5f, doc.getProbability(), 0f);
        assertEquals(300L, doc.getLastModifyTime());
        assertEquals("md5a", doc.getTitleMD5());
        assertEquals("标题", doc.getTitle());
        assertEquals("ctitle", doc.getCtitle());
    }
}
