package edu.telrorex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An exam or one of its pages (a page is an exam itself): items, answer sets and pages.
 */
public class Exam {
	private String id;
	private String title;
	private int questionType;
	private int drawMode;
	private final ArrayList<ExamItem> items = new ArrayList<ExamItem>();
	private final List<AnswerSet> answerSets = new ArrayList<AnswerSet>();
	private final List<Exam> pages = new ArrayList<Exam>();

	/**
	 * Reads an exam file's JSON: id, title, questionType, drawMode, items ({type, values}),
	 * answerSets ({user, right, items}) and pages, which are exams of the same form.
	 */
	public static Exam fromJson(JSONObject json) throws JSONException {
		Exam exam = new Exam();
		exam.id = json.optString("id");
		exam.title = json.optString("title");
		exam.questionType = json.optInt("questionType");
		exam.drawMode = json.optInt("drawMode");
		readItems(json.optJSONArray("items"), exam.items);
		JSONArray sets = json.optJSONArray("answerSets");
		for (int i = 0; sets != null && i < sets.length(); i++) {
			AnswerSet set = new AnswerSet();
			set.setAnswer(sets.getJSONObject(i).optString("user"));
			set.setRightAnswer(sets.getJSONObject(i).optString("right", null));
			readItems(sets.getJSONObject(i).optJSONArray("items"), set.getItems());
			exam.answerSets.add(set);
		}
		JSONArray pages = json.optJSONArray("pages");
		for (int i = 0; pages != null && i < pages.length(); i++) {
			exam.pages.add(fromJson(pages.getJSONObject(i)));
		}
		return exam;
	}

	private static void readItems(JSONArray array, List<ExamItem> items) throws JSONException {
		for (int i = 0; array != null && i < array.length(); i++) {
			ExamItem item = new ExamItem();
			item.setType(array.getJSONObject(i).getInt("type"));
			JSONArray values = array.getJSONObject(i).getJSONArray("values");
			for (int k = 0; k < values.length(); k++) {
				item.getValues().add(values.getString(k));
			}
			items.add(item);
		}
	}

	/**
	 * True when every answer set that has a right answer holds it as the user's answer (case
	 * ignored), and there is at least one such set.
	 */
	public Boolean isCorrect() {
		boolean checked = false;
		for (AnswerSet set : answerSets) {
			if (set.getRightAnswer() != null) {
				if (!set.getRightAnswer().equalsIgnoreCase(set.getUserAnswer())) {
					return false;
				}
				checked = true;
			}
		}
		return checked;
	}

	public String getId() {
		return id;
	}


	public String getTitle() {
		return title;
	}


	public int getQuestionType() {
		return questionType;
	}


	public int getDrawMode() {
		return drawMode;
	}


	public ArrayList<ExamItem> getItems() {
		return items;
	}

	public List<AnswerSet> getAnswerSets() {
		return answerSets;
	}

	public AnswerSet getAnswerSet(int index) {
		return answerSets.get(index);
	}

	public List<Exam> getPages() {
		return pages;
	}
}
