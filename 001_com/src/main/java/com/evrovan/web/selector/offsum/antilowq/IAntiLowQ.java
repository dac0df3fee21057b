package com.evrovan.web.selector.offsum.antilowq;

import com.evrovan.web.selector.offsum.OffsumPageWritableV2;

import java.util.Set;

/**
 * A low-quality check over one offsum page: the tags it finds for the page stored under the row
 * key, or null when it has none to give.
 */
public interface IAntiLowQ {
	Set<String> process(byte[] key, OffsumPageWritableV2 opw);
}
