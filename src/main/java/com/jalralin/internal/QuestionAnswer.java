package com.jalralin.internal;

import java.io.Serializable;

/** An answer to a questionnaire shown with a speed test; numbered from 1. */
public class QuestionAnswer implements Serializable {
    public final int Number;
    public final String Answer;

    public QuestionAnswer(int number, String answer) {
        Number = number;
        Answer = answer;
    }
}
