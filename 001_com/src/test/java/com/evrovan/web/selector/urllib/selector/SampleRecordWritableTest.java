/*
 * Builds a UrlRecordV2 with a URL, the latest versions of its four properties and a fetch count of
 * 4. It writes the record as a sample line through SampleRecordWritable (first argument 1.0),
 * parses that line back, and checks that the URL and fetch count survive the round trip.
 */
package com.evrovan.web.selector.urllib.selector;

import static org.junit.Assert.assertEquals;

import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import org.junit.Test;

/** The sample line that toSampleString writes, read back by fromSampleString. */
public class SampleRecordWritableTest {
	@Test
	public void aSampleLineReadsBackToItsUrlAndProperties() {
		UrlRecordV2 r = new UrlRecordV2();
		r.url = "http://a.example.com/1.html";
		r.firstProperty = FirstProperty.createLastestVersion();
		// The cast is needed because setFetchCount takes a short; the value 4 is what the
		// read-back record must report.
		r.firstProperty.setFetchCount((short) 4);
		r.fetchProperty = FetchProperty.createLastestVersion();
		r.laProperty = LaProperty.createLastVersion();
		r.userProperty = UserProperty.createLastVersion();

		// Serialising and parsing happen in one expression, so read holds only what the sample
		// string carries and nothing shared with r.
		SampleRecordWritable read = SampleRecordWritable.fromSampleString(new SampleRecordWritable(1.0, r).toSampleString());
		assertEquals("http://a.example.com/1.html", read.record.url);
		assertEquals(4, read.record.firstProperty.getFetchCount());
	}
}
