package edu.telrorex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A typed list of values: 1 user answers or a base64 image, 10 an image asset, 100 and 110 shape
 * data, 120 the shape ids ("id:N") a question answers.
 */
public class ExamItem {
	private int type;
	private List<String> values = new ArrayList<String>();

	/**
	 * Makes this an empty user-answer item (type 1).
	 */
	public void reset() {
		type = 1;
		values = new ArrayList<String>();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public String getValue(int index) {
		return values.get(index);
	}
}
