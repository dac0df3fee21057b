/*
 * Boosts an elapsed-days value by matching title segments against two weight tables on
 * RankerParam. Each segment found in the hard table multiplies days by 1.5. If fewer than 4
 * matched, the largest soft-table weights fill the remaining slots, each multiplying by 1 +
 * weight/2. The overall factor is written to param.titleReweight as a side effect.
 */
package com.evrovan.web.selector.ranker;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.regex.Pattern;

public class ReweighterTitle implements IReweighter {
	public ReweighterTitle() {
	}
	@Override
	public double ReweightDay(double day_to_now, RankerParam param) {
		int seg_hit = 0;
		Set<String> title_bag = null;
		double origin = day_to_now;
		// BASE
		if (param.getTitleSegWeight() != null
				&& !param.getTitleSegWeight().isEmpty()
				&& param.urlRecord.paProperty != null) {
			String title = param.urlRecord.paProperty.getTitle();
			if (title != null) {
				title_bag = GenTitleBag(title);
				for (String title_seg : title_bag) {
					if (param.getTitleSegWeight().containsKey(title_seg)) {
						seg_hit++;
						day_to_now *= 1.5;
					}
					// The test runs after counting, so at most 5 hard hits apply, for a factor of
					// up to 1.5^5 = 7.59. Which segments count depends on HashSet iteration order.
					if (seg_hit > TITLE_SEG_LIMIT) {
						break;
					}
				}
			}
		}
		// SOFT
		if (seg_hit < TITLE_SEG_LIMIT && param.getTitleSegWeightSoft() != null
				&& !param.getTitleSegWeightSoft().isEmpty()
				&& param.urlRecord.paProperty != null) {
			String title = param.urlRecord.paProperty.getTitle();
			if (title != null) {
				if (title_bag == null) {
					title_bag = GenTitleBag(title);
				}
				// A min-heap keeps the best soft weights, capped at 4 minus the hard hits. With 1
				// hit and weights 0.2, 0.8, 0.4 and 0.6, it keeps 0.8, 0.6 and 0.4, a factor of
				// 1.4 × 1.3 × 1.2 = 2.184.
				PriorityQueue<Double> pq = new PriorityQueue<Double>(10);
				for (String title_seg : title_bag) {
					Double seg_weight = param.getTitleSegWeightSoft().get(
							title_seg);
					if (seg_weight == null) {
						continue;
					}
					if (pq.size() < TITLE_SEG_LIMIT - seg_hit) {
						pq.add(seg_weight);
					} else {
						Double min = pq.peek();
						if (min < seg_weight) {
							pq.poll();
							pq.add(seg_weight);
						}
					}
				}
				for (Double seg_weight : pq) {
					day_to_now *= (1 + seg_weight / 2);
				}
			}
		}
		// titleReweight is left as it was when the input days are 0 or less.
		if (origin > 0) {
			param.titleReweight = day_to_now / origin;
		}
		return day_to_now;
	}

	static Pattern TitleSegPat = Pattern.compile("#");
	final static int TITLE_SEG_LIMIT = 4;

	static Set<String> GenTitleBag(String title) {
		// Segments are split on '#' and deduplicated, so a repeated segment counts once.
		// Pattern.split drops trailing empty strings.
		String title_segs[] = TitleSegPat.split(title);
		Set<String> title_bag = new HashSet<String>();
		for (String title_seg : title_segs) {
			title_bag.add(title_seg);
		}
		return title_bag;
	}
}
