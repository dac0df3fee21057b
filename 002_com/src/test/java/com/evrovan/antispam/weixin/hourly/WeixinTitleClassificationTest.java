/*
 * Runs WeixinTitleClassification over title lines and decodes its LZO output. The category and
 * bigram model files from the weixin-model folder and a rule file of stuffing characters are
 * shipped through -files. Only the part-m file is read.
 */
package com.evrovan.antispam.weixin.hourly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hadoop.compression.lzo.LzopCodec;

public class WeixinTitleClassificationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flagsLongGamblingTitlesAndStuffedTitles() throws Exception {
        File in = tmp.newFolder("in");
        // Three repeats of a 12-character phrase plus 7 more characters give the 43 reported as
        // length.
        String bet = "时时彩计划稳赚不赔加微信时时彩计划稳赚不赔加微信时时彩计划稳赚不赔加微信百家乐必胜技巧";
        // Three ★☆ pairs give 6 rule characters in 20 characters overall, matching char num:6 and
        // length:20.
        String stuffed = "★☆★☆★☆今日天气晴转多云气温回升明天";
        // A short gambling title is below the length rule; a normal title matches nothing.
        Files.write(new File(in, "p").toPath(), ("u1\ti1\toid\t" + bet + "\nu2\ti2\toid\t时时彩计划\n"
                + "u3\ti3\toid\t" + stuffed + "\nu4\ti4\toid\t今日天气晴转多云气温回升\n").getBytes(StandardCharsets.UTF_8));
        File rules = new File(tmp.getRoot(), "rule.txt");
        Files.write(rules.toPath(), "★\n☆\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        // Resolved against the working folder, which must hold the model files.
        String model = new File("weixin-model").getAbsolutePath();
        String files = model + "/category," + model + "/bigram_model," + rules;

        // ToolRunner parses -files as a generic option; the remaining arguments are input, output
        // and 0.
        assertEquals(0, ToolRunner.run(new Configuration(), new WeixinTitleClassification(),
                new String[] {"-files", files, in.getPath(), out.getPath(), "0"}));

        // The codec needs a Configuration before it can open a stream.
        LzopCodec codec = new LzopCodec();
        codec.setConf(new Configuration());
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(codec.createInputStream(
                new FileInputStream(new File(out, "part-m-00000.lzo"))), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            lines.add(line);
        }
        reader.close();
        // Only the long gambling title and the stuffed title come out, in input order, each with
        // the second input field ahead of the first.
        assertEquals(2, lines.size());
        // Only the start is fixed, since the probability continues past 0.9.
        assertTrue(lines.get(0), lines.get(0).startsWith("i1\tu1\t" + bet + "\tbet rule\tlength:43\tprob:0.9"));
        // The stuff rule label begins with a space.
        assertEquals("i3\tu3\t" + stuffed + "\t stuff rule\tlength:20\tchar num:6", lines.get(1));
    }
}
