package edu.telrorex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's answer and the right one for a question, with items such as the type-1 list of
 * "question:id:N#answer:A" entries.
 */
public class AnswerSet {
	private final List<ExamItem> items = new ArrayList<ExamItem>();
	private String userAnswer = "";
	private String rightAnswer;

	public List<ExamItem> getItems() {
		return items;
	}

	public ExamItem getItem(int index) {
		return items.get(index);
	}

	public void addItem(ExamItem item) {
		items.add(item);
	}

	public String getUserAnswer() {
		return userAnswer;
	}

	public String getRightAnswer() {
		return rightAnswer;
	}

	public void setRightAnswer(String rightAnswer) {
		this.rightAnswer = rightAnswer;
	}

	/**
	 * Sets the user's answer.
	 */
	public void setAnswer(String answer) {
		this.userAnswer = answer;
	}
}
