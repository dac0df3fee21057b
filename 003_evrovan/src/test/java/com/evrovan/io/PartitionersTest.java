package com.evrovan.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.web.selector.urllib.DocId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.KeyValueTextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each partitioner of com.evrovan.io runs in a job with four reducers; the tests read which
 * reducer's output each key reached.
 */
public class PartitionersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int REDUCES = 4;

    private static final String A1 = "http://www.a.com/1.html", A2 = "http://www.a.com/2.html",
            B1 = "http://news.b.cn/x?id=1", C1 = "http://c.org/";

    private static String docid(String url) {
        return new DocId(url).getDocId();
    }

    private static String urlId(String url) {
        return docid(url).substring(34);
    }

    /** Runs the keys through a job with the partitioner and gives each key's reducer. */
    private Map<String, Integer> partitions(Class<? extends Partitioner> partitioner, Configuration conf,
            String... keys) throws Exception {
        File in = tmp.newFolder();
        StringBuilder lines = new StringBuilder();
        for (String k : keys) {
            lines.append(k).append("\t1\n");
        }
        Files.write(new File(in, "part-0").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out-" + in.getName());

        conf.setInt("mapreduce.client.completion.pollinterval", 100);
        Job job = Job.getInstance(conf, partitioner.getSimpleName());
        job.setInputFormatClass(KeyValueTextInputFormat.class);
        job.setMapperClass(Mapper.class);
        job.setReducerClass(Reducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setPartitionerClass(partitioner);
        job.setNumReduceTasks(REDUCES);
        FileInputFormat.addInputPath(job, new Path(in.getPath()));
        FileOutputFormat.setOutputPath(job, new Path(out.getPath()));
        assertTrue(job.waitForCompletion(false));

        Map<String, Integer> result = new HashMap<String, Integer>();
        for (int r = 0; r < REDUCES; r++) {
            File part = new File(out, String.format("part-r-%05d", r));
            for (String line : new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    result.put(line.substring(0, line.indexOf('\t')), r);
                }
            }
        }
        assertEquals(keys.length, result.size());
        return result;
    }

    private Map<String, Integer> partitions(Class<? extends Partitioner> partitioner, String... keys)
            throws Exception {
        return partitions(partitioner, new Configuration(), keys);
    }

    @Test
    public void docIdAndUrlIdPartitionersPlaceByUrlId() throws Exception {
        Map<String, Integer> byDoc = partitions(DocIdPartitioner.class, A1, docid(A1), docid(B1), docid(C1), "bad");
        assertEquals(byDoc.get(A1), byDoc.get(docid(A1)));
        assertEquals(0, (int) byDoc.get("bad"));
        Map<String, Integer> byUrlId = partitions(UrlIdPartitioner.class, urlId(A1), urlId(B1), urlId(C1), "xyz");
        assertEquals(byDoc.get(docid(A1)), byUrlId.get(urlId(A1)));
        assertEquals(byDoc.get(docid(B1)), byUrlId.get(urlId(B1)));
        assertEquals(byDoc.get(docid(C1)), byUrlId.get(urlId(C1)));
        assertEquals(0, (int) byUrlId.get("xyz"));
    }

    @Test
    public void opAndBinaryReleasePartitionersKeepPartitionZeroForBadKeys() throws Exception {
        Map<String, Integer> op = partitions(OpDocIdPartitioner.class, A1, docid(A1), docid(B1), docid(C1), "bad");
        assertEquals(op.get(A1), op.get(docid(A1)));
        for (String k : new String[] {A1, docid(B1), docid(C1)}) {
            assertNotEquals(0, (int) op.get(k));
        }
        assertEquals(0, (int) op.get("bad"));

        // the key is the url id with its bytes in reverse order
        String id = urlId(B1);
        StringBuilder reversed = new StringBuilder();
        for (int i = id.length() - 2; i >= 0; i -= 2) {
            reversed.append(id, i, i + 2);
        }
        Map<String, Integer> release = partitions(BinaryReleasePartitioner.class, reversed.toString(), "short");
        assertEquals(op.get(docid(B1)), release.get(reversed.toString()));
        assertEquals(0, (int) release.get("short"));
    }

    @Test
    public void siteSignatureAndScatterPartitionersKeepASiteTogether() throws Exception {
        String siteA = docid(A1).substring(0, 33);
        Map<String, Integer> site = partitions(SiteIdPartitioner.class, A1, A2, siteA + "-tail", B1, "short");
        assertEquals(site.get(A1), site.get(A2));
        assertEquals(site.get(A1), site.get(siteA + "-tail"));
        assertEquals(0, (int) site.get("short"));

        // a signature is placed like the host signature of a site id
        String hostSig = siteA.substring(17);
        Map<String, Integer> sig = partitions(SignaturePartitioner.class, hostSig + "\u0001x", "0123");
        assertEquals(site.get(A1), sig.get(hostSig + "\u0001x"));
        assertEquals(0, (int) sig.get("0123"));

        Configuration conf = new Configuration();
        conf.setInt("scatter.level", 1);
        Map<String, Integer> scatter = partitions(ScatterDocIdPartitioner.class, conf, docid(A1), docid(A2), docid(B1));
        assertEquals(site.get(A1), scatter.get(docid(A1)));
        assertEquals(site.get(A2), scatter.get(docid(A2)));
        assertEquals(site.get(B1), scatter.get(docid(B1)));
    }

    @Test
    public void certainCirclePartitionerTakesThePrefix() throws Exception {
        Map<String, Integer> p = partitions(CertainCirclePartitioner.class, "3:a", "1:b", "9:c", "d", ":e", "x:f");
        assertEquals(3, (int) p.get("3:a"));
        assertEquals(1, (int) p.get("1:b"));
        assertEquals(0, (int) p.get("9:c"));
        assertEquals(0, (int) p.get("d"));
        assertEquals(0, (int) p.get(":e"));
        assertEquals(0, (int) p.get("x:f"));
    }
}
