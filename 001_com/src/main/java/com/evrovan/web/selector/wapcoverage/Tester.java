/*
 * Formats an incremented counter with a four-digit zero-padded pattern, then prints the largest
 * int value to standard output.
 */
package com.evrovan.web.selector.wapcoverage;

import java.text.DecimalFormat;

public class Tester {

    public static void main(String[] args){
        String STR_FORMAT = "0000";
        Integer intHao = 1;
        intHao++;
        DecimalFormat df = new DecimalFormat(STR_FORMAT);
        df.format(intHao);
        int a = Integer.MAX_VALUE;
        System.out.println(Integer.MAX_VALUE);
    }

}
