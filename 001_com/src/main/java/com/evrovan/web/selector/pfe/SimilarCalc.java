/*
 * Decides whether a candidate URL resembles a reference URL by classifying the reference by shape
 * and then applying a matching token-overlap test. classUrl sorts URLs into query-heavy,
 * hyphen-heavy, deep-path, zero-heavy or other. isSame rejects short or unclassifiable candidates,
 * dispatches on the reference's class, and falls back to path comparison when the hyphen test
 * finds nothing to compare. Overlap is measured by countCo on tokens split by each test's
 * separators, after cleaning through URIProc.
 */
package com.evrovan.web.selector.pfe;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

public class SimilarCalc {
    
    //判断相似 同一个为true， 不同为false
    public boolean isSame(String ref, String out) {
        boolean simiResult = false;
        if (out.length() < 15) {
            return false;
        }
        int tmpResult = 0;
        int choose = classUrl(ref);
        int outChoose = classUrl(out);
        if (outChoose == 5) {
            return false;
        }
        if (choose == 1) {
            tmpResult = simiForPara(ref, out);
        }
        if (choose == 2) {
            tmpResult = simiForLine(ref, out);
        }
        if (choose == 3) {
            tmpResult = simiForPath(ref, out);
        }
        if (choose == 4) {
            tmpResult = simiForCharNum(ref, out);
        }
        if (choose == 5) {
            simiResult = false;
        }
        if (tmpResult == 2) {
            tmpResult = simiForPath(ref, out);
        }

        if (tmpResult > 0) {
            simiResult = true;
        } else {
            simiResult = false;
        }
        return simiResult;
    }

    // 目前总是返回true
    public boolean simpleUrlCheck(String ref, String out) throws URISyntaxException {
        return true;
    }

    // forum filter
    public boolean forumFilter(String url) {
        if (url.indexOf("forum") != -1) {
            return false;
        }
        if (url.indexOf("thread") != -1 && url.indexOf("view") != -1) {
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and the first hit wins. A query with at least two '&' is class 1; more
     * than three '-' or '_' in total is class 2; more than two '/' in the cleaned tail is class 3;
     * more than three '0' characters there is class 4; anything else is class 5. For example,
     * /a-b-c_d-e.html has four such characters and is class 2.
     */
    public int classUrl(String url) {
        int classNum = 0;
        int count = 0;
        if (hasQuery(url)) { //找'?'
            count = findCharNum(url, '&');
            if (count > 1) {
                classNum = 1;
                return classNum;
            }
        }
        count = findCharNum(url, '-') + findCharNum(url, '_');
        if (count > 3 && classNum == 0) {
            classNum = 2;
            return classNum;
        }
        String tailStr = URIProc.getTail(url);
        tailStr = URIProc.urlProc(tailStr);
        count = findCharNum(tailStr, '0');
        int splitNum = findCharNum(tailStr, '/');
        if (splitNum > 2 && classNum == 0) {
            classNum = 3;
            return classNum;
        }
        if (classNum == 0 && count > 3) {
            classNum = 4;
            return classNum;
        } else {
            classNum = 5;
            return classNum;
        }
    }

    /**
     * Splits the cleaned tails on '/', '-', '0' and '&' (the argument is a regex alternation) and
     * counts them as similar when at least half of the reference tokens recur.
     */
    private int simiForCharNum(String ref, String out) {
        int simiResult = 0;
        String refClean = URIProc.rmHtml(URIProc.getTail(URIProc.urlProc(ref)));
        String outClean = URIProc.rmHtml(URIProc.getTail(URIProc.urlProc(out)));
        if (countCo(refClean, outClean, "/|-|0|&") < 0.5) {
            simiResult = 0;//不同
        } else {
            simiResult = 1;//相同
        }
        return simiResult;
    }

    /**
     * Similar when at least 30 percent of the path segments in the reference tail recur in the
     * candidate's tail.
     */
    private int simiForPath(String ref, String out) {
        int simiResult = 0;
        String refClean = URIProc.getTail(URIProc.urlProc(ref));
        String outClean = URIProc.getTail(URIProc.urlProc(out));
        if (countCo(refClean, outClean, "/") < 0.3) {
            simiResult = 0;//不同
        } else {
            simiResult = 1;//相同
        }
        return simiResult;
    }

    /**
     * Returns 2 when either URL has no path segment with more than two '-' or '_'. Otherwise the
     * result is 0 only when the total counts differ by more than 2 and under 30 percent of the
     * segment tokens are shared. For example, counts 6 and 3 with no shared tokens give 0, and
     * counts 6 and 5 give 1.
     */
    private int simiForLine(String ref, String out) {
        int simiResult = 0;
        String refClean = URIProc.urlProc(ref);
        String outClean = URIProc.urlProc(out);

        int refCount = findCharNum(refClean, '-') + findCharNum(refClean, '_');
        int outCount = findCharNum(outClean, '-') + findCharNum(outClean, '_');

        String refGot = getLineLine(refClean);
        String outGot = getLineLine(outClean);
        if (refGot == null || outGot == null) {
            simiResult = 2;
        } else {
            if (Math.abs(refCount - outCount) > 2 && countCo(refGot, outGot, "-|_") < 0.3) {
                simiResult = 0;
            } else {
                simiResult = 1;
            }
        }
        return simiResult;
    }

    /**
     * Looks only at the candidate: it is similar when its cleaned query string contains any '&',
     * whatever the reference holds.
     */
    private int simiForPara(String ref, String out) {
        int simiResult = 0;

        String outClean = URIProc.urlProc(findQuery(out));
        int count = findCharNum(outClean, '&');
        if (count > 0) {
            simiResult = 1;
        }
        return simiResult;
    }

    /**
     * Returns the first slash-separated segment with more than two '-' or '_', passed through
     * rmHtml, or null when no segment qualifies.
     */
    private String getLineLine(String url) {
        String lineLine = null;
        int count = 0;
        String[] words = url.split("/");
        for (String s : words) {
            count = findCharNum(s, '-') + findCharNum(s, '_');
            if (count > 2) {
                return URIProc.rmHtml(s);
            }

        }
        return lineLine;

    }

    /**
     * Ratio of candidate tokens found in the reference's set of distinct non-empty tokens.
     * Repeated candidate tokens count each time, so the ratio can exceed 1, and an empty reference
     * set gives 0. For example, a/b/c/d against a/b/x split on / gives 2/4 = 0.5.
     */
    private double countCo(String refStr, String outStr, String spliter) {
        double rate = 0;
        String[] refStrWords = refStr.split(spliter);
        String[] outStrWords = outStr.split(spliter);
        //建立链接1中的字串集合 因为用这个就不用在里面再找一次
        Set<String> refWordsSet = new HashSet<String>();
        for (String s : refStrWords) {
            if (s.length() > 0) {
                refWordsSet.add(s);
            }
        }
        int num = 0;
        for (String s : outStrWords) {
            if (refWordsSet.contains(s)) {
                num++;
            }
        }
        if (refWordsSet.size() > 0) {
            rate = (double) num / (double) refWordsSet.size();
        } else {
            rate = 0.0;
        }
        return rate;
    }

    private boolean hasQuery(String url) {
        if (url.indexOf('?') != -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the query including its leading '?', or null when there is none.
     */
    private String findQuery(String url) {

        String query = null;
        int startPos = url.indexOf('?');
        if (startPos == -1) {
            return null;
        }
        int endPos = url.length();
        query = url.substring(startPos, endPos);
        return query;
    }

    /**
     * Counts occurrences of c by moving one position past each indexOf hit.
     */
    private int findCharNum(String url, char c) {
        int pos = 0;
        int num = 0;
        for (pos = 0; (pos = url.indexOf(c, pos)) != -1; pos += 1) {
            num += 1;
        }
        return num;

    }

    public static void main(String[] args) {
    }
}
