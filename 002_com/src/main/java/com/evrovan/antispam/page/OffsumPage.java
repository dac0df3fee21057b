package com.evrovan.antispam.page;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;

/** An offline summary page as the page store hands it out: the same record as OffsumPageWritableV3. */
public class OffsumPage extends OffsumPageWritableV3 {
}
