/*
 * Turns invalid models into tab-separated output lines, sorted by InvalidModel's natural ordering.
 * printInvalidModel keeps the sorted array in a field and formats each model with
 * invalidModelToString. outInvalidModel gives a separate line layout that includes text lengths.
 */
package com.evrovan.web.selector.template_dig;

import java.util.ArrayList;
import java.util.Arrays;

public class InvalidModelPrinter {
	String size_separator;
	String type;
	String author;
	InvalidModel[] invalid_model_arr;

	public InvalidModelPrinter() {
		size_separator = "10000";
		type = "KeepHome_DelBig_DelSmall";
		author = "jdoe";

	}

	public ArrayList<String> printInvalidModel(
			ArrayList<InvalidModel> invalid_models) {
		invalid_model_arr = new InvalidModel[invalid_models.size()];
		invalid_models.toArray(invalid_model_arr);
		Arrays.sort(invalid_model_arr);

		ArrayList<String> out_models = new ArrayList<String>();
		for (int i = 0; i < invalid_model_arr.length; i++) {
			out_models.add(invalidModelToString(invalid_model_arr[i]));
		}

		return out_models;

	}

	public String invalidModelToString(InvalidModel invalid_model) {
		// Taken once per call, so every page URL on a line carries the same timestamp in seconds.
		long time = System.currentTimeMillis() / 1000;
		StringBuffer model_str = new StringBuffer();
		model_str.append(invalid_model.invalid_text);
		model_str.append("	");
		model_str.append(size_separator);
		model_str.append("	");
		model_str.append(type);
		model_str.append("	");
		model_str.append(author);
		model_str.append("	");
		if (invalid_model.is_title) {
			model_str.append("TITLE");

		} else {
			model_str.append("ALL");
		}
		model_str.append("	");
		// Emits the site as a regex anchored at the start of an http URL.
		model_str.append("^http://" + invalid_model.site + "/");

		for (int i = 0; i < invalid_model.pages.size(); i++) {
			model_str.append("	");
			model_str.append(invalid_model.pages.get(i).url);
			model_str.append("	");
			model_str.append(time);
		}

		return model_str.toString();
	}

	/**
	 * Columns are site, text, title flag, URL count and average length, then a URL and text length
	 * pair for each page. The line ends with a trailing tab.
	 */
	String outInvalidModel(InvalidModel invalid_model) {
		String out_str = new String();

		out_str = invalid_model.site + "	" + invalid_model.invalid_text
				+ "	" + invalid_model.is_title + "	" + invalid_model.url_num
				+ "	" + invalid_model.avg_text_len + "	";
		for (int i = 0; i < invalid_model.pages.size(); i++) {
			out_str = out_str + invalid_model.pages.get(i).url + "	"
					+ invalid_model.pages.get(i).text_len + "	";
		}
		return out_str;
	}

}
