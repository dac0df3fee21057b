package com.evrovan.antispam.lowquality;

import com.evrovan.antispam.mainBlock.bean.ExpireItem;

/**
 * A text node picked as a feature of a page: its text and xpath, the same pair as ExpireItem.
 */
public class FeatureItem extends ExpireItem {
}
