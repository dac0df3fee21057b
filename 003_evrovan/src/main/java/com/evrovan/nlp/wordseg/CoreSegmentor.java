/*
 * Holds one native segmenter from the jniseg library as two opaque handles, a segmenter and a work
 * buffer, both sized by the constructor's length. Each public method passes both handles and its
 * own arguments to the static native method of the same name, and the native side fills the
 * caller's lists. An instance is constructed, optionally set up, used to segment, then released;
 * release zeroes the handles, after which isCreated reports false.
 */
package com.evrovan.nlp.wordseg;

import java.util.List;

public class CoreSegmentor {
	
	/**
	 * Zero means not created or already released; isCreated tests only this handle, not bufHandle.
	 */
	private long segHandle = 0;
	private long bufHandle = 0;

	static {
		try {
			// Runs once when the class initializes, before any native method below is called.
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
											String strinput, List<String> words,
											List<String> postags);
	
        private static native boolean segment_opt(long segHandle, long bufHandle,
                                                   String strinput, List<String> words,
                                                   List<String> optFlag,
                                                   List<String> postags);
    private static native boolean segment_etype(long segHandle, long bufHandle,
                                                   String strinput, List<String> words,
                                                   List<Integer> eType,
                                                   List<String> postags);

    
	/**
	 * The returned handles are stored without a check; a zero segHandle shows up only through
	 * isCreated.
	 */
	public CoreSegmentor(int _maxSegLength) {
		segHandle = createWordSeg(_maxSegLength);
		bufHandle = createBuf(_maxSegLength);
	}
	
	public boolean release() {
		// The && runs releaseWordSeg first and calls releaseBuf only when that returned true; both
		// branches zero the handles.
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
		// Arguments pass by position, so extSeg, nameRec and tagSeg arrive as the native isPOS,
		// isNameRec and isFilt.
		setupSegmentor(segHandle, extSeg, nameRec, tagSeg, segLevel);
	}
	
	public boolean segment(String strinput, List<String> words,
							   List<String> postags) {
		return segment(segHandle, bufHandle, strinput, words, postags);
	}
	
        public boolean segment_opt(String strinput, List<String> words,
                                   List<String> optFlag, List<String> postags)
        {
                return segment_opt(segHandle, bufHandle, strinput, words, optFlag, postags);
        }
        
	public boolean segment_etype(String strinput, List<String> words,
                                   List<Integer> eType, List<String> postags)
    {
            return segment_etype(segHandle, bufHandle, strinput, words, eType, postags);
    }
 
	
}
