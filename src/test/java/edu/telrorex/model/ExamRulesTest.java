/*
 * Checks the exam model on JSON written inline: parsing through Exam.fromJson and the isCorrect
 * rule. The exam helper wraps the text in a JSONObject, whose parser accepts the unquoted keys and
 * single quotes used here.
 */
package edu.telrorex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamRulesTest {

	private static Exam exam(String json) throws Exception {
		return Exam.fromJson(new JSONObject(json));
	}

	@Test
	public void isCorrectComparesEveryRightAnswerWithTheUsersIgnoringCase() throws Exception {
		Exam page = exam("{answerSets: [{right: 'data:Paris'}, {right: 'id:4'}, {user: 'free'}]}");
		assertFalse(page.isCorrect());
		// With set 1 still unanswered the page stays wrong; once it matches, "data:paris" counts
		// against "data:Paris", and the third set, having no right answer, is not checked.
		page.getAnswerSet(0).setAnswer("data:paris");
		assertFalse(page.isCorrect());
		page.getAnswerSet(1).setAnswer("id:4");
		assertTrue(page.isCorrect());
		// A page whose only set has no right answer is not correct.
		assertFalse(exam("{answerSets: [{user: 'data:x'}]}").isCorrect());
	}

	@Test
	public void fromJsonReadsItemsAnswerSetsAndNestedPages() throws Exception {
		Exam root = exam("{id: '7', title: 'T', drawMode: 2, items: [{type: 100, values: ['id:1:x:0']}],"
				+ " pages: [{title: 'P', items: [{type: 120, values: ['id:1']}], answerSets: [{right: 'id:2',"
				+ " items: [{type: 1, values: []}]}]}]}");
		assertEquals("7", root.getId());
		assertEquals(DrawMode.DrawLineAndFillZoom, DrawMode.fromValue(root.getDrawMode()));
		assertEquals("id:1:x:0", root.getItems().get(0).getValue(0));
		Exam page = root.getPages().get(0);
		assertEquals(120, page.getItems().get(0).getType());
		assertEquals("id:2", page.getAnswerSet(0).getRightAnswer());
		// An answer set with no user field reads back as an empty string, and draw mode 0 maps to
		// no DrawMode.
		assertEquals("", page.getAnswerSet(0).getUserAnswer());
		assertEquals(1, page.getAnswerSet(0).getItem(0).getType());
		assertNull(DrawMode.fromValue(0));
	}
}
