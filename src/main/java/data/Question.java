/*
 * A plain holder for one multiple-choice question: its text, the correct answer and three
 * distractors.
 */
package data;

import java.io.Serializable;

public class Question implements Serializable {
    /**
     * Base64-encoded HTML.
     */
    public String questionText;
    public String correctAnswer;
    public String distractor1;
    public String distractor2;
    public String distractor3;
}
