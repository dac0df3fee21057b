/*
 * Pairs a URL record with the ranker result computed for it, so the two travel through Hadoop as
 * one value and can be ordered by ranker weight. write and readFields handle the record first and
 * then the ranker result, so both sides must keep that order. toUpdString renders the pair as one
 * tab-separated line built from the weight and the record's first-fetch and fetch fields, and
 * turns ranker flag bits into URL property flag bits.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.UrlRecordV2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

import org.apache.hadoop.io.Writable;

/**
 * url记录及其ranker结果的Hadoop序列化类
 **/
public class SelectRecordWritable implements Writable {
	/**
	 * Sorts by ranker weight, ascending. Only the sign of the difference is used, so a fractional
	 * gap such as 0.3 is not truncated to 0 as an int cast would do.
	 */
	public static class SelectRecordWritableAscComparator implements Comparator<SelectRecordWritable> {

		@Override
		public int compare(SelectRecordWritable o1, SelectRecordWritable o2) {
			double diff = o1.rr.weight - o2.rr.weight;
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	public UrlRecordV2 record = null;
	public RankerResult rr = null;

	/**
	 * 构造函数
	 */
	public SelectRecordWritable() {
		record = null;
		rr = null;
	}

	/**
	 * 构造函数
	 */
	public SelectRecordWritable(UrlRecordV2 r, RankerResult rr) {
		this.record = r;
		this.rr = rr;
	}

	/**
	 * write方法
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		// Both fields must be set first: the no-argument constructor leaves them null, and calling
		// write on that instance throws NullPointerException.
		record.write(out);
		rr.write(out);
	}

	/**
	 * readFields方法
	 */
	@Override
	public void readFields(DataInput in) throws IOException {
		// New objects are allocated on every read, so a reused instance never keeps fields from
		// the previous record.
		record = new UrlRecordV2();
		record.readFields(in);
		rr = new RankerResult();
		rr.readFields(in);
	}

	// url_property对应的flag
	public static int URL_PROPERTY_FLAG_ERROR                      = 1;  // 是否出错
	public static int URL_PROPERTY_FLAG_INACTIVE                   = 2;  // 是否舍弃
	public static int URL_PROPERTY_FLAG_HAS_HTTP_LAST_MODIFIED_TIME= 4;

	public static int URL_PROPERTY_FLAG_IGNORE_HEAP                = 256; // 不进heap, 直接返回weight
	public static int URL_PROPERTY_FLAG_PRIORITY_VERYHIGH          = 512; //提高selector的规则优先级
	public static int URL_PROPERTY_FLAG_PRIORITY_HIGH              = 1024;

	/**
	 * 是否强制更新
	 */
	public static int URL_PROPERTY_FLAG_FORCE_UPDATE               = 2048;

	public String toUpdString() {
		StringBuilder sb = new StringBuilder();
		sb.append(rr.weight);
		sb.append('\t');

		sb.append(record.firstProperty.getFetchCount());
		sb.append('\t');
		sb.append(record.firstProperty.getModifiedCount());
		sb.append('\t');
		// first_fetchtime
		sb.append(record.firstProperty.getFirstFetchTime());
		sb.append('\t');
		// last_fetchtime
		sb.append(record.fetchProperty.getLastFetchTime());
		sb.append('\t');
		// last_modified_time
		boolean isError = record.fetchProperty.isError();
		// For a fetch marked as an error, last-modified time, content length and page size are
		// written as 0. The digest and the failure fields are written either way.
		if (isError) {
			sb.append('0');
		} else {
			sb.append(record.fetchProperty.getLastModifiedTime());
		}
		sb.append('\t');
		// content_length
		if (isError) {
			sb.append('0');
		} else {
			sb.append(record.fetchProperty.getContentLength());
		}
		sb.append('\t');

		// page_size
		if (isError) {
			sb.append('0');
		} else {
			sb.append(record.fetchProperty.getPageSize());
		}
		sb.append('\t');
		// page_digest
		sb.append(record.fetchProperty.getPageDigest());
		sb.append('\t');
		// failure_first_time
		sb.append(record.fetchProperty.getFailureFirstTime());
		sb.append('\t');
		// failure_retry
		sb.append(record.fetchProperty.getFailureRetryCount());
		sb.append('\t');
		// failure_reason_group
		sb.append(record.fetchProperty.getFailureReasonGroup());
		sb.append('\t');
		// failure_reason_code
		sb.append(record.fetchProperty.getFailureReasonCode());
		sb.append('\t');

		// The current time in whole seconds; for example, 1700000000123 ms becomes 1700000000.
		sb.append(System.currentTimeMillis() / 1000);
		sb.append('\t');

		// 将ranker结果的flag转换为url_property的flag
		int flag = 0;
		// The bit tested here sets both IGNORE_HEAP and FORCE_UPDATE (256|2048 = 2304). The next
		// two bits set PRIORITY_HIGH (1024) and PRIORITY_VERYHIGH (512). With all three set, the
		// written flag is 3840.
		if ((rr.flags & 0x100000000L) > 0) {
			flag |= URL_PROPERTY_FLAG_IGNORE_HEAP;
			flag |= URL_PROPERTY_FLAG_FORCE_UPDATE;
		}
		if ((rr.flags & 0x10000L) > 0) {
			flag |= URL_PROPERTY_FLAG_PRIORITY_HIGH;
		}

		if ((rr.flags & 0x20000L) > 0) {
			flag |= URL_PROPERTY_FLAG_PRIORITY_VERYHIGH;
		}
		sb.append(flag);
		sb.append('\t');
		sb.append(record.firstProperty.getOrigin());

		return sb.toString();
	}


};
