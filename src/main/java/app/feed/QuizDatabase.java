/*
 * Keeps one SQLite row per quiz id, with the questions and answer flags stored as Gson JSON and
 * integer flags for attempted and submitted. markQuizAttempted inserts the row only the first
 * time. updateQuizResult calls it first so that its update has a row to change.
 * markResultSubmitted then sets submitted once the score has been sent. getQuiz turns a row back
 * into a Quiz, and hasAttemptedQuiz checks that copy.
 */
package app.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import data.Question;
import data.Quiz;

import java.util.ArrayList;

/**
 * Stores each daily quiz that was opened: its questions, whether it was attempted, the score and
 * answers, and whether the score reached the server.
 */
public class QuizDatabase extends SQLiteOpenHelper {
    private final Gson gson = new Gson();

    public QuizDatabase(Context context) {
        // With version 1 and an empty onUpgrade, raising the version leaves the existing table
        // exactly as it is.
        super(context, "quizzes", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE quizzes(quizId INTEGER PRIMARY KEY, date TEXT, questions TEXT, score INTEGER,"
                + " attempted INTEGER, answeredFlags TEXT, submitted INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void markQuizAttempted(Quiz quiz) {
        ContentValues values = new ContentValues();
        values.put("quizId", quiz.quizId);
        values.put("date", quiz.date);
        values.put("questions", gson.toJson(quiz.questions));
        values.put("attempted", 1);
        // CONFLICT_IGNORE leaves an existing row untouched, so reopening a quiz neither resets its
        // score and flags nor refreshes its stored questions.
        getWritableDatabase().insertWithOnConflict("quizzes", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean hasAttemptedQuiz(Quiz quiz) {
        Quiz stored = getQuiz(quiz.quizId);
        return stored != null && stored.attempted;
    }

    public void updateQuizResult(Quiz quiz, int score, ArrayList<Boolean> answeredFlags) {
        // This guarantees the row exists; the update alone would change zero rows for a quiz that
        // was never marked attempted.
        markQuizAttempted(quiz);
        ContentValues values = new ContentValues();
        values.put("score", score);
        values.put("answeredFlags", gson.toJson(answeredFlags));
        getWritableDatabase().update("quizzes", values, "quizId = ?", new String[]{String.valueOf(quiz.quizId)});
    }

    public boolean isResultSubmitted(int quizId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT submitted FROM quizzes WHERE quizId = ?",
                new String[]{String.valueOf(quizId)})) {
            // The result is false when no row exists or when submitted was never set to 1.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    public void markResultSubmitted(int quizId) {
        ContentValues values = new ContentValues();
        values.put("submitted", 1);
        // Changes nothing when no row exists for quizId, so the quiz must have been stored before.
        getWritableDatabase().update("quizzes", values, "quizId = ?", new String[]{String.valueOf(quizId)});
    }

    /**
     * The stored quiz, or null when it was never opened.
     */
    public Quiz getQuiz(int quizId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT date, questions, score, attempted, answeredFlags FROM quizzes WHERE quizId = ?",
                new String[]{String.valueOf(quizId)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Quiz quiz = new Quiz();
            quiz.quizId = quizId;
            quiz.date = cursor.getString(0);
            // Gson returns null for a NULL column, so a quiz opened but never scored comes back
            // with null answeredFlags.
            quiz.questions = gson.fromJson(cursor.getString(1), new TypeToken<ArrayList<Question>>() { }.getType());
            quiz.score = cursor.getInt(2);
            quiz.attempted = cursor.getInt(3) == 1;
            quiz.answeredFlags = gson.fromJson(cursor.getString(4), new TypeToken<ArrayList<Boolean>>() { }.getType());
            return quiz;
        }
    }
}
