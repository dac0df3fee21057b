/*
 * Measures, through the Instrumentation given to a Java agent's premain, the sizes of a
 * one-fragment URLPattern, an OriginsNode and the fragment and origins holders they reference, and
 * prints each figure to standard output.
 */
package com.evrovan.web.selector.urlpattern.v4;

import java.lang.instrument.Instrumentation;

/**
* Please append -javaagent:MyAgent.jar to VM parameter to execute this
*/
public class MyAgent {

    public static void premain(String args, Instrumentation inst) {

        PatternInfo patInfo = new PatternInfo("test");
        URLPattern pat = new URLPattern(patInfo.getPatFrags(), null, true);
        // With a null parent the node is attached to no tree, and its literal is the text form of
        // the same origins it is built from.
        OriginsNode on = new OriginsNode(patInfo.getOrigins().toString(), patInfo.getOrigins(), null);

        System.out.println("Bytes used by URLPattern: "
                + inst.getObjectSize(pat));
        // getObjectSize reports only the object itself and not the objects it references, so the
        // holders are measured separately and their figures are not part of the outer ones.
        System.out.println("Bytes used by URLPattern.PatFrags: "
                + inst.getObjectSize(pat.patFrags));

        System.out.println("Bytes used by OriginsNode: "
                + inst.getObjectSize(on));
        System.out.println("Bytes used by OriginsNode.Origins: "
                + inst.getObjectSize(on.getOrigins()));



    }

}
