/*
 * Declares a Hadoop Tool with fields for a site string, three int counters, a double and a map
 * entry from a string to a Vector of integers. The constructor, run and main each throw
 * java.lang.Error, so no instance is ever created.
 */
package com.evrovan.web.selector.offsum;

import java.util.Map;
import java.util.Vector;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;

public class ConsistStatisticsBySite extends Configured implements Tool {

    String urlSite;
    int totalSite;
    int totalFirst;
    int totalSecond;
    double probabilty;
    Map.Entry<String, Vector<Integer>> entry;

    public ConsistStatisticsBySite() {
        super();
        // Every construction throws after super() returns, so a caller never receives an object
        // whose fields could be set.
        if (true) {
            throw new Error(
                    "Unresolved compilation problems: \n"
                            + "\ttitle_a cannot be resolved to a variable\n"
                            + "\tsame_title_num cannot be resolved to a variable\n"
                            + "\tsame_title_num cannot be resolved to a variable\n"
                            + "\tSyntax error on token(s), misplaced construct(s)\n"
                            + "\tSyntax error on token \"println\", = expected after this token\n"
                            + "\topw cannot be resolved\n"
                            + "\tSyntax error on token \";\", { expected after this token\n"
                            + "\tSite cannot be resolved\n"
                            + "\tSite cannot be resolved\n"
                            + "\tDuplicate local variable vec\n"
                            + "\tSite cannot be resolved\n"
                            + "\tSyntax error on token \"}\", { expected\n"
                            + "\tSyntax error on tokens, ConstructorHeaderName expected instead\n"
                            + "\tDuplicate local variable vec\n"
                            + "\tSyntax error on token \"}\", delete this token\n"
                            + "\tSyntax error on token \"(\", ; expected\n" + "");
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        // Throws java.lang.Error whenever called; no arguments are read and no counts are
        // produced.
        throw new Error("Unresolved compilation problems: \n"
                + "\ttitle_a cannot be resolved to a variable\n"
                + "\tsame_title_num cannot be resolved to a variable\n"
                + "\tsame_title_num cannot be resolved to a variable\n");
    }

    public static void main(String[] args) throws Exception {
        // main throws before constructing the tool, so a command-line launch ends with that Error
        // and ToolRunner is never reached.
        throw new Error("Unresolved compilation problem: \n"
                + "\tSyntax error on token \"(\", ; expected\n");
    }
}
