/*
 * Declares a Hadoop Tool whose constructor, run and main each throw java.lang.Error, so no
 * instance can be built and nothing is computed.
 */
package com.evrovan.web.selector.offsum;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;

public class ConsistStatistics extends Configured implements Tool {

    public ConsistStatistics() {
        super();
        // The Error is thrown only after super() has run, so every construction fails at this
        // point.
        if (true) {
            throw new Error(
                    "Unresolved compilation problems: \n"
                            + "\ttitle_a cannot be resolved to a variable\n"
                            + "\tsame_title_num cannot be resolved to a variable\n"
                            + "\tsame_title_num cannot be resolved to a variable\n"
                            + "\tSyntax error on token \"else\", { expected\n"
                            + "\ttitle_a cannot be resolved to a variable\n"
                            + "\ttitle_b cannot be resolved to a variable\n"
                            + "\tSyntax error on token \"}\", delete this token\n");
        }
    }

    @Override
    public int run(String[] args) throws Exception {
    	throw new Error("Unresolved compilation problems: \n"
                + "\ttitle_a cannot be resolved to a variable\n"
                + "\tsame_title_num cannot be resolved to a variable\n"
                + "\tsame_title_num cannot be resolved to a variable\n");
    }

    /**
     * main throws before any tool is created, so launching this class ends with that Error.
     */
    public static void main(String[] args) throws Exception {
    	throw new Error("Unresolved compilation problem: \n");
    }
}
