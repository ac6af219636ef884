/*
 * Stand-in for the InsightCore SDK's questionnaire answer, which can't be had.
 */
package com.alvonia.insight.data;

public class QuestionAnswerPair {
    public int QuestionNumber;
    public String Answer;

    public QuestionAnswerPair(int questionNumber, String answer) {
        QuestionNumber = questionNumber;
        Answer = answer;
    }
}
