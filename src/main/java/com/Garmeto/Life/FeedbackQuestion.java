/*
 * A Serializable holder for one question's text, its type, the answers offered and the answer
 * chosen, so a question can be put into a Bundle or Intent.
 */
package com.Garmeto.Life;

import java.io.Serializable;
import java.util.ArrayList;

/** One feedback question of a product sample (ProdSamplesFeedbackQuestions) and the answer the user gives. */
public class FeedbackQuestion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String question, questionType, selectedAnswer;
	/**
	 * Null until set. getAnswers returns this same list object, so changes made through it show up
	 * in the question.
	 */
	private ArrayList<String> answers;

	public void setQuestion(String q) {
		question = q;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestionType(String t) {
		questionType = t;
	}
	public String getQuestionType() {
		return questionType;
	}
	public void setAnswers(ArrayList<String> a) {
		answers = a;
	}
	public ArrayList<String> getAnswers() {
		return answers;
	}
	public void setSelectedAnswer(String a) {
		selectedAnswer = a;
	}
	public String getSelectedAnswer() {
		return selectedAnswer;
	}
}
