/*
 * Holds a flat set of long counters for one record: user clicks and views, query hits, link and
 * site totals, download outcomes, and fetch, failure and content-change counts over 1, 3, 7, 14
 * and 28 day windows. The ratio getters derive rates from pairs of these counters through
 * getRatio, which turns a non-positive denominator into 0. The record serializes as a Hadoop
 * Writable of 28 untagged longs, so write and readFields must keep exactly the same field order.
 */
package com.evrovan.web.selector.ranker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Every field is public and mutable; callers set them directly, and the ratio getters read their
 * current values at call time.
 */
@Deprecated
public class PropBaseDep implements Writable {
    // 用户部分
    public long clickNum = 0;// 点击总数
    public long viewNum = 0;// 展现总数
    // 查询部分
    public long indexNum = 0;// 文档被搜中的次数
    public long metaNum = 0;
    public long srCnt = 0;// 交集数
    public long srReferCnt = 0;// referup
    public long srDeadCnt = 0;// 死链数
    // 主页部分
    public long prTotal = 0; // 入链数
    public long urTotal = 0; // 网站规模
    public long brTotal = 0;

    public long oldSuccNum = 0; // 成功下载更新数
    public long oldFailNum = 0; // 失败下载更新数
    public long oldFiltNum = 0; // 过滤下载更新数
    public long fetchCnt1Day = 0; // 近1天内被抓取数
    public long fetchCnt3Days = 0; // 近3天内被抓取数
    public long fetchCnt7Days = 0; // 近7天内被抓取数
    public long fetchCnt14Days = 0; // 近14天内被抓取数
    public long fetchCnt28Days = 0; // 近28天内被抓取数
    public long failCnt1Day = 0; // 近1天内失败数
    public long failCnt3Days = 0; // 近3天内失败数
    public long failCnt7Days = 0; // 近7天内失败数
    public long failCnt14Days = 0; // 近14天内失败数
    public long failCnt28Days = 0; // 近28天内失败数
    public long chgCnt1Day = 0; // 近1天内md5变化个数
    public long chgCnt3Days = 0; // 近3天内md5变化个数
    public long chgCnt7Days = 0; // 近7天内md5变化个数
    public long chgCnt14Days = 0; // 近14天内md5变化个数
    public long chgCnt28Days = 0; // 近28天内md5变化个数

    // 分母不大于0时返回0
    double getRatio(long first, long second) {
        // Starting at 0 means a zero or negative denominator yields 0 instead of Infinity or NaN.
        double ratio = 0;
        if (second > 0) {
            // Both operands are cast to double first, so 3 and 4 give 0.75 rather than the integer
            // result 0.
            ratio = ((double) first) / ((double) second);
        }
        return ratio;
    }

    public double getClickViewRatio() {
        // Adding 1 keeps the denominator positive when there are no views: clickNum 5 with viewNum
        // 0 gives 5/1 = 5.0, and with viewNum 9 gives 5/10 = 0.5.
        return getRatio(clickNum, viewNum + 1);
    }

    public double getViewIndexRatio() {
        return getRatio(viewNum, indexNum + 1);
    }

    public double getIndexSuccRatio() {
        // The success-based ratios here and below also add 1 to oldSuccNum, so a record with no
        // successful downloads still divides by 1.
        return getRatio(indexNum, oldSuccNum + 1);
    }

    public double getMetaIndexRatio() {
        return getRatio(metaNum, indexNum + 1);
    }

    public double getPrRatio() {
        return getRatio(prTotal, oldSuccNum + 1);
    }

    public double getUrRatio() {
        return getRatio(urTotal, oldSuccNum + 1);
    }

    public double getBrRatio() {
        return getRatio(brTotal, oldSuccNum + 1);
    }

    public double getFailRatio1Day() {
        // The windowed failure ratios use the raw fetch count with no +1: failCnt1Day 2 with
        // fetchCnt1Day 4 gives 0.5, while a window with no fetches gives 0.
        return getRatio(failCnt1Day, fetchCnt1Day);
    }

    public double getFailRatio3Days() {
        return getRatio(failCnt3Days, fetchCnt3Days);
    }

    public double getFailRatio7Days() {
        return getRatio(failCnt7Days, fetchCnt7Days);
    }

    public double getFailRatio14Days() {
        return getRatio(failCnt14Days, fetchCnt14Days);
    }

    public double getFailRatio28Days() {
        return getRatio(failCnt28Days, fetchCnt28Days);
    }

    public double getChgRatio1Day() {
        // The change ratios divide by the fetch count of the same window, so an unfetched window
        // also yields 0.
        return getRatio(chgCnt1Day, fetchCnt1Day);
    }

    public double getChgRatio3Days() {
        return getRatio(chgCnt3Days, fetchCnt3Days);
    }

    public double getChgRatio7Days() {
        return getRatio(chgCnt7Days, fetchCnt7Days);
    }

    public double getChgRatio14Days() {
        return getRatio(chgCnt14Days, fetchCnt14Days);
    }

    public double getChgRatio28Days() {
        return getRatio(chgCnt28Days, fetchCnt28Days);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // This write order is the wire format, 28 longs or 224 bytes in total; any field added or
        // moved here must be matched in readFields.
        out.writeLong(clickNum);
        out.writeLong(viewNum);
        out.writeLong(indexNum);
        out.writeLong(metaNum);
        out.writeLong(srCnt);
        out.writeLong(srReferCnt);
        out.writeLong(srDeadCnt);
        out.writeLong(prTotal);
        out.writeLong(urTotal);
        out.writeLong(brTotal);

        out.writeLong(oldSuccNum);
        out.writeLong(oldFailNum);
        out.writeLong(oldFiltNum);
        out.writeLong(fetchCnt1Day);
        out.writeLong(fetchCnt3Days);
        out.writeLong(fetchCnt7Days);
        out.writeLong(fetchCnt14Days);
        out.writeLong(fetchCnt28Days);
        out.writeLong(failCnt1Day);
        out.writeLong(failCnt3Days);
        out.writeLong(failCnt7Days);
        out.writeLong(failCnt14Days);
        out.writeLong(failCnt28Days);
        out.writeLong(chgCnt1Day);
        out.writeLong(chgCnt3Days);
        out.writeLong(chgCnt7Days);
        out.writeLong(chgCnt14Days);
        out.writeLong(chgCnt28Days);

    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Each field is overwritten from the stream, so an instance can be reused for successive
        // records without being reset.
        clickNum = in.readLong();
        viewNum = in.readLong();
        indexNum = in.readLong();
        metaNum = in.readLong();
        srCnt = in.readLong();
        srReferCnt = in.readLong();
        srDeadCnt = in.readLong();
        prTotal = in.readLong();
        urTotal = in.readLong();
        brTotal = in.readLong();

        oldSuccNum = in.readLong();
        oldFailNum = in.readLong();
        oldFiltNum = in.readLong();

        fetchCnt1Day = in.readLong();
        fetchCnt3Days = in.readLong();
        fetchCnt7Days = in.readLong();
        fetchCnt14Days = in.readLong();
        fetchCnt28Days = in.readLong();
        failCnt1Day = in.readLong();
        failCnt3Days = in.readLong();
        failCnt7Days = in.readLong();
        failCnt14Days = in.readLong();
        failCnt28Days = in.readLong();
        chgCnt1Day = in.readLong();
        chgCnt3Days = in.readLong();
        chgCnt7Days = in.readLong();
        chgCnt14Days = in.readLong();
        chgCnt28Days = in.readLong();

    }
}
