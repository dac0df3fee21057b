/*
 * Finds a run of similar link blocks around links that resemble a reference URL and returns their
 * filtered URLs. anaArray cleans the line list, takes the middle line whose anchor
 * SimilarCalc.isSame matches ref, and grows a block around it with searchUpDown; checkBlock
 * accepts or rejects each block. It then jumps 10 lines past each accepted block, first upward and
 * then downward, and stops at the first rejected block. URLs are emitted only if the middle block
 * passed, more than two other blocks were found and filterTextRepPass finds no repeated anchor
 * text.
 */
package com.evrovan.web.selector.pfe;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ArrayContentParser implements InterParser {

	private ArrayList<String> lines;
	private String ref;
	private ArrayList<UpDownLine> udArray;
	private ArrayList<Integer> simiLineNum;

	public class Type1Info {
		String anchor;
		String anchor_text;
	}

	private class UpDownLine {
		int upLineNum;
		int downLineNum;
	}

	public void printOneBlock(UpDownLine ud) {
	}

	// 以给定行为中心向上、向下扩展，确定块的起止行
	private UpDownLine searchUpDown(int lineNum) {

		Type1Info ti = new Type1Info();
		UpDownLine ud = new UpDownLine();
		SimilarCalc simi = new SimilarCalc();
		int upLineNum = 0;
		for (int i = lineNum; i > 0; i--) {
			if (getType(lines.get(i)) == 1) {
				ti = anaType1(lines.get(i));
				if (!simi.isSame(ref, ti.anchor)) {
					upLineNum = i;
					break;
				}
			} else if (getType(lines.get(i)) == 3) {
				if (anaType3(lines.get(i)).length() > 1) {
					upLineNum = i;
					break;
				}
			} else if (getType(lines.get(i)) == 2) {
				if (segTag(i)) {
					upLineNum = i;
					break;
				}
			}
		}
		upLineNum--;
		// 向上比较5行 往前扩展Type3文本行。
		int leadWordsLineNum = upLineNum;
		for (int i = 0; i < 5; i++) {
			if (leadWordsLineNum > 0) {
				leadWordsLineNum--;
				if (getType(lines.get(leadWordsLineNum)) == 3) {
					upLineNum = leadWordsLineNum;
					break;
				}
			} else
				break;
		}

		// With no boundary below, the end defaults to the last index; the decrement afterwards
		// drops the boundary line, or that last line, from the block.
		int downLineNum = lines.size() - 1;
		for (int i = lineNum; i < lines.size(); i++) {
			if (getType(lines.get(i)) == 1) {
				ti = anaType1(lines.get(i));
				if (!simi.isSame(ref, ti.anchor)) {
					downLineNum = i;
					break;
				}
			} else if (getType(lines.get(i)) == 3) {
				if (anaType3(lines.get(i)).length() > 1) {
					downLineNum = i;
					break;
				}
			} else if (getType(lines.get(i)) == 2) {
				if (segTag(i)) {
					downLineNum = i;
					break;
				}
			}
		}
		
		downLineNum--;
		// With no boundary and no nearby text line, upLineNum is -1 here and is clamped to 0.
		if (upLineNum < 0)
			ud.upLineNum = 0;
		else
			ud.upLineNum = upLineNum;

		if (downLineNum >= lines.size())
			downLineNum = lines.size() - 1;
		else
			ud.downLineNum = downLineNum;

		return ud;

	}

	/**
	 * A block passes only if it has at least 4 anchor lines, no text line longer than 10
	 * non-whitespace characters, every anchor passing the tests below, and at least 3 stripped
	 * anchor characters in total.
	 */
	private boolean checkBlock(UpDownLine ud) {

		int type1Num = 0;
		SimilarCalc simi = new SimilarCalc();
		for (int i = ud.upLineNum; i <= ud.downLineNum; i++) {
			if (getType(lines.get(i)) == 1)
				type1Num++;
		}

		if (type1Num < 4)
			return false;

		for (int i = ud.upLineNum; i <= ud.downLineNum; i++) {
			if (getType(lines.get(i)) == 3) {
				if (anaType3(lines.get(i)).length() > 10) {
					return false;
				}
			}
		}

		int allAnchorTextLen = 0;
		for (int i = ud.upLineNum; i <= ud.downLineNum; i++) {
			if (getType(lines.get(i)) == 1) {
				String out;
				Type1Info ti = anaType1(lines.get(i));
				// 锚文本类
				String anchorText = ti.anchor_text.replaceAll("<.*?>", "");
				// Removing \w drops ASCII letters, digits and underscore, so "新闻abc" counts as 2.
				String ChineseText = anchorText.replaceAll("\\w", "");

				allAnchorTextLen += ChineseText.length();
				if (ChineseText.length() > 15)
					return false;

				out = ti.anchor;

				// 论坛类
				if (!simi.forumFilter(out))
					return false;

				// 相似度类
				try {
					if (!simi.simpleUrlCheck(ref, out))
						return false;
				} catch (URISyntaxException e) {
					return false;
				}

				// 停止词
				if (ChineseText.indexOf(UrlSelectionDaemon.stopReg.get(0)) != -1) {
					for (int j = 1; j < UrlSelectionDaemon.stopReg.size(); j++) {
						if (ChineseText.indexOf(UrlSelectionDaemon.stopReg
								.get(j)) != -1) {
							return false;
						}
					}
				}

			}
		}
		if (allAnchorTextLen < 3)
			return false;
		return true;

	}

	/**
	 * True only when the concatenated anchor texts of all blocks are distinct; two identical texts
	 * make the set smaller than the list.
	 */
	private boolean filterTextRepPass() {
		ArrayList<String> anchorStrArr = new ArrayList<String>();
		Set<String> anchorStrSet = new HashSet<String>();
		Type1Info ti = new Type1Info();
		String outputStr = "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < udArray.size(); i++) {
			sb.setLength(0);
			for (int j = udArray.get(i).upLineNum; j <= udArray.get(i).downLineNum; j++) {
				if (getType(lines.get(j)) == 1) {
					ti = anaType1(lines.get(j));
					sb.append(ti.anchor_text);
				}
			}
			outputStr = sb.toString();
			anchorStrArr.add(outputStr);
			anchorStrSet.add(outputStr);
		}
		if ((anchorStrArr.size() == anchorStrSet.size()))
			return true;

		return false;
	}

	/**
	 * Created once per instance and never cleared, so each anaArray call on the same instance adds
	 * to the earlier results.
	 */
	ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128);

	@Override
	public ArrayList<OutputInfo> anaArray(String ref, ArrayList<String> arrLine, String OriPageStr) {
		// The page string is not used.
		return anaArray(ref, arrLine);
	}

	public ArrayList<OutputInfo> anaArray(String ref, ArrayList<String> arrLine) {
		this.ref = ref;
		udArray = new ArrayList<UpDownLine>();
		simiLineNum = new ArrayList<Integer>();
		lines = new ArrayList<String>();

		String tmpStr = "";
		// クリーン
		for (int i = 0; i < arrLine.size(); i++) {
			tmpStr = arrLine.get(i);
			// A start tag followed at once by its matching end tag, such as "<div>" then "</div>",
			// is dropped together with that end tag by advancing i.
			tmpStr = tmpStr.replaceFirst("<", "</");
			if ((i + 1) < arrLine.size()
					&& tmpStr.equals(arrLine.get(i + 1))) {
				i++;
			} else {
				lines.add(arrLine.get(i));
			}
		}

		int i = 0;
		SimilarCalc simi = new SimilarCalc();
		// 统计相同结构行
		for (i = 0; i < lines.size(); i++) {
			if (getType(lines.get(i)) == 1) {
				if (simi.isSame(ref, anaType1(lines.get(i)).anchor)) {
					simiLineNum.add(i);
				}
			}
		}

		if (simiLineNum.size() == 0)
			return hrefs;
		// With 5 matching lines this picks index 2, the third.
		int hitLineNum = simiLineNum.get(simiLineNum.size() / 2);
		int hitPointNum = hitLineNum;
		UpDownLine udHitLine = new UpDownLine();
		UpDownLine miHitLine = new UpDownLine();
		udHitLine = searchUpDown(hitLineNum);
		// miHitLine keeps the middle block for the downward search, because udHitLine is reused
		// while going up.
		miHitLine = searchUpDown(hitLineNum);
		boolean middlePass = true;
		if (checkBlock(udHitLine)) {
			middlePass = true;
			printOneBlock(udHitLine);
			udArray.add(udHitLine);
		} else
			middlePass = false;

		// 查找中间行的上下block
		hitPointNum = udHitLine.upLineNum - 10;

		int blockNum = 0;
		boolean lastCheck = true;
		while (hitPointNum > 0) {
			udHitLine = searchUpDown(hitPointNum);
			if (lastCheck && checkBlock(udHitLine)) {
				udArray.add(udHitLine);
				printOneBlock(udHitLine);
				blockNum++;
				lastCheck = true;
			} else {
				lastCheck = false;
				break;
			}
			hitPointNum = udHitLine.upLineNum - 10;
		}

		// 根据下行数向下去找
		hitPointNum = miHitLine.downLineNum + 10;
		lastCheck = true;
		while (hitPointNum < lines.size()) {
			udHitLine = searchUpDown(hitPointNum);
			if (lastCheck && checkBlock(udHitLine)) {
				udArray.add(udHitLine);
				printOneBlock(udHitLine);
				blockNum++;
				lastCheck = true;
			} else {
				lastCheck = false;
				break;
			}
			hitPointNum = udHitLine.downLineNum + 10;
		}
	
		// blockNum counts only the blocks above and below the middle one, so at least three of
		// them are needed besides the middle block.
		if (middlePass && blockNum > 2 && filterTextRepPass()) {
			
			for (UpDownLine ud : udArray) {
				for (int j = ud.upLineNum; j <= ud.downLineNum; j++) {
					if (getType(lines.get(j)) == 1) {
						OutputInfo su = new OutputInfo();
						su.selectType = 1;
						su.url = URIProc.outputUrlProc(anaType1(lines.get(j)).anchor);
						// Keeps only normalized URLs longer than 15 characters whose classUrl
						// result is not 5.
						if (su.url.length() > 15) {
							if (simi.classUrl(su.url) != 5) {
								hrefs.add(su);
							}
						} 
					}
				}
			}
		}

		return hrefs;
	}

	/**
	 * 1 is an anchor line "<a>url\ttext</a>", 2 is any other line wrapped in angle brackets, and 3
	 * is plain text.
	 */
	public int getType(String line) {
		int typeNum = 0;
		if (line.startsWith("<a>") && line.endsWith("</a>")) {
			typeNum = 1;
		} else if (line.startsWith("<") && line.endsWith(">")) {
			typeNum = 2;
		} else {
			typeNum = 3;
		}
		return typeNum;
	}

	/**
	 * Offset 3 skips "<a>" and length-4 drops "</a>"; the tab separates the URL from the text, and
	 * without a tab the URL is empty.
	 */
	private Type1Info anaType1(String line) {

		Type1Info type1 = new Type1Info();

		if (line.indexOf('\t') != -1) {
			int startPos = 3;
			int midPos = line.indexOf('\t');
			int endPos = line.length() - 4;
			type1.anchor = line.substring(startPos, midPos);
			type1.anchor_text = line.substring(midPos + 1, endPos);

		} else {
			int startPos = 3;
			int endPos = line.length() - 4;
			type1.anchor = "";
			type1.anchor_text = line.substring(startPos, endPos);
		}
		return type1;
	}

	private String anaType3(String line) {
		return line.replaceAll("\\s", "");
	}

	// 判断当前行及其上下各两行是否都是标签行
	private boolean segTag(int lineNum) {

		// Needs two lines on each side, and lineNum-2 > 0 means lineNum must be at least 3.
		if (lineNum - 2 > 0 && lineNum + 2 < lines.size()) {

			if (getType(lines.get(lineNum)) == 2
					&& getType(lines.get(lineNum - 1)) == 2
					&& getType(lines.get(lineNum - 2)) == 2
					&& getType(lines.get(lineNum + 1)) == 2
					&& getType(lines.get(lineNum + 2)) == 2) {
				return true;
			} else {
				return false;
			}

		} else
			return false;

	}

	public static void main(String[] args) {
	}

}
