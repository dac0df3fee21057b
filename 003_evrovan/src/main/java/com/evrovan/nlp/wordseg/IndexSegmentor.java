/*
 * Wraps a jniseg segmenter as a handle pair, like CoreSegmentor, but always sizes it at 65536 and
 * returns per-term TermInfo records instead of word and tag strings. segment fills terms for the
 * given keyfield. segmentOutstr also fills outstr, whose first element WordSegWrapper reads as
 * text that the term offsets index into. release zeroes the handles, after which isCreated is
 * false.
 */
package com.evrovan.nlp.wordseg;

import java.util.List;

public class IndexSegmentor {
	
	private long segHandle = 0;
	private long bufHandle = 0;

	static {
		try {
			System.loadLibrary("jniseg");
		} catch (Exception e) {
			System.err.println("load libs error");
		}
	}

	private static native long createWordSeg(int maxSegLength);
	private static native long createBuf(int maxSegLength);

	private static native boolean releaseWordSeg(long segHandle);
	private static native boolean releaseBuf(long bufHandle);

    
	private static native void setupSegmentor(long handle, boolean isPOS,
											  boolean isNameRec, boolean isFilt, int segLevel);

	private static native boolean segment(long segHandle, long bufHandle,
											String strinput, List<TermInfo> terms,
										    int keyfield);
    private static native boolean segmentOutstr(long segHandle, long bufHandle,
	                                                String strinput, 
											    	List<TermInfo> terms,
									                List<String> outstr, 
												    int keyfield);



	public IndexSegmentor() {
		// Both native objects get the same fixed size of 65536; callers cannot choose it.
		segHandle = createWordSeg(65536);
		bufHandle = createBuf(65536);
	}
	
	public boolean release() {
		// releaseBuf runs only if releaseWordSeg returns true, yet both handles are zeroed either
		// way.
		if (releaseWordSeg(segHandle) && releaseBuf(bufHandle)) {
			System.err.println("release success");
			segHandle = 0;
			bufHandle = 0;
			return true;
		}
		else {
			segHandle = 0;
			bufHandle = 0;
			return false;
		}
	}
	
	public boolean isCreated() {
		return segHandle != 0;
	}
	
	public void setup(boolean extSeg, boolean nameRec,
			          boolean tagSeg, int segLevel) {
		setupSegmentor(segHandle, extSeg, nameRec, tagSeg, segLevel);
	}
	
	public boolean segment(String strinput, 
						   List<TermInfo> terms,
						   int keyfield) {
		return segment(segHandle, bufHandle, strinput, terms, keyfield);
	}
	
    public boolean segmentOutstr(String strinput, 
								   List<TermInfo> terms,
	                               List<String> outstr, 
								   int keyfield)
    {
            return segmentOutstr(segHandle, bufHandle, strinput, terms, outstr, keyfield);
    }
	
}
