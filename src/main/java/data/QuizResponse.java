package data;

import java.util.ArrayList;

/**
 * The server's answer to a practice-quiz request (questions and tranche) or a score submission
 * (status, and the user id for a new user).
 */
public class QuizResponse {
    public String status;
    public String userStatus;
    /**
     * Stays 0 when the JSON carries no userId.
     */
    public int userId;
    public int trancheId;
    public ArrayList<Question> questions;
}
