/*
 * Page with nanosecond timing fields filled in as it is received, decoded and handled.
 */
package com.evrovan.web.selector.pfe;

import com.evrovan.web.selector.offsum.OriginalPage;

public class OriginalPageWithStatus extends OriginalPage {

	long recvTime;
	long asnTime;
	long hndlTime;
	long decompTime;
	long charsetTime;
	long parseTime;
	long saxTime;

}
