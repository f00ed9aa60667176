package edu.telrorex.model;

/**
 * How the exam screens show shapes: Normal lets the user answer, CorrectAnswerShow colours the
 * answers by result and locks editing.
 */
public enum ShowMode {
	Normal, CorrectAnswerShow
}
