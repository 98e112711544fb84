/*
 * One daily quiz as stored on the device: id, date, questions, score, attempt flag and
 * per-question answer flags.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;

public class Quiz implements Serializable {
    public int quizId;
    public String date;
    public ArrayList<Question> questions;
    public int score;
    public boolean attempted;
    public ArrayList<Boolean> answeredFlags;
}
