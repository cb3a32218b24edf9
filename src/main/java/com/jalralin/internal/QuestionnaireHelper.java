package com.jalralin.internal;

/** Cleans a questionnaire name for storage. */
final class QuestionnaireHelper {
    private QuestionnaireHelper() {
    }

    /** Null gives "", runs of white space become one space, the ends are trimmed. */
    static String normalize(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }
}
