/*
 * Tests the quiz screens. A daily quiz passed in an intent is scored per answer and submitted to
 * the server once. The exit dialog stores progress. The practice quiz loads from the server and
 * offers a retry dialog when the load fails. A past quiz shows with or without a stored attempt.
 * Each quiz holds three questions. Two have Base64-encoded HTML titles and one has plain HTML, and
 * the screens must show both as plain text. Quiz ids differ between tests so stored results do not
 * clash.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.QuizDatabase;
import common.DateUtils;
import data.Question;
import data.Quiz;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

public class QuizTest extends AppTestBase {

    private static Quiz quiz(int id) {
        Quiz quiz = new Quiz();
        quiz.quizId = id;
        quiz.date = "2026-12-01";
        quiz.questions = new ArrayList<>();
        for (String[] q : new String[][]{{"bonjour", "hello"}, {"la maison", "house"}, {"parler", "to speak"}}) {
            Question question = new Question();
            // UTF-8 bytes are encoded so the screen has to decode the title before showing it.
            question.questionText = Base64.encodeToString(("<p>What does <b>" + q[0] + "</b> mean?</p>")
                    .getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            if (q[0].equals("parler")) {
                // One question comes as plain text, which is not Base64.
                question.questionText = "<p><b>parler</b> = ?</p>";
            }
            // The correct answer and three distractors fill the four option buttons.
            question.correctAnswer = q[1];
            question.distractor1 = "wrong one";
            question.distractor2 = "wrong two";
            question.distractor3 = "wrong three";
            quiz.questions.add(question);
        }
        return quiz;
    }

    private static QuizActivity startDaily(Quiz quiz) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("todaysQuiz", quiz);
        return Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
    }

    /**
     * Clicks the first option whose text matches the correct answer, or the first that does not
     * for a wrong answer. It then advances the clock 600 ms so the delayed move to the next
     * question runs. If no option fits, nothing is clicked.
     */
    private static void answer(QuizActivity activity, boolean right) {
        String correct = activity.todaysQuiz.questions.get(activity.questionIndex).correctAnswer;
        for (int id : new int[]{R.id.option1, R.id.option2, R.id.option3, R.id.option4}) {
            TextView option = activity.findViewById(id);
            if (option.getText().toString().equals(correct) == right) {
                option.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                return;
            }
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyQuizScoresRightWrongAndSkippedThenSubmitsOnce() throws Exception {
        QuizActivity daily = startDaily(quiz(42));
        assertEquals("Question 1/3", text(daily, R.id.questionNumber));
        assertEquals("What does bonjour mean?", text(daily, R.id.questionTitle).trim());
        answer(daily, true);
        assertEquals("Question 2/3", text(daily, R.id.questionNumber));
        assertTrue(daily.findViewById(R.id.scoreTextView).isShown());
        // Example: one right answer gives 10 points, and the score label appears after the first
        // answer.
        assertEquals("10 pts", text(daily, R.id.scoreTextView));
        answer(daily, false);
        // After the wrong second answer the quiz is on its last question, where Skip reads Finish.
        assertEquals("Finish", text(daily, R.id.skipButton));
        assertEquals("parler = ?", text(daily, R.id.questionTitle).trim());
        // Skipping the last question ends the quiz.
        daily.findViewById(R.id.skipButton).performClick();
        // The countdown runs out after the quiz has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals(View.VISIBLE, daily.findViewById(R.id.quizResultScrollView).getVisibility());
        assertTrue(daily.findViewById(R.id.backButton).isShown());
        // Three questions at 10 points each make 30; one right answer gives 10/30 and one star of
        // five.
        assertEquals("10/30", text(daily, R.id.scoreResultTextView));
        assertEquals("\u2605\u2606\u2606\u2606\u2606", text(daily, R.id.scoreStarBar));
        RecyclerView results = daily.findViewById(R.id.questionsWithAnswersRecycler);
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals(1, results.getItemDecorationCount());
        // The result rows exist only after layout, so the third row's view holder can be found.
        layout(daily);
        TextView lastQuestion = results.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.questionText);
        assertEquals("3. parler = ?", lastQuestion.getText().toString().trim());
        // Submission is asynchronous; the stored submitted flag marks when it is done.
        waitUntil(daily, () -> new QuizDatabase(app).isResultSubmitted(42));
        int userId = new AppPreferences(app).getUserId();
        assertNotEquals(0, userId);
        assertEquals(1, server.scoresOf(userId).size());
        // The server must hold exactly one score row for this user, carrying 10 points.
        assertEquals(10, server.scoresOf(userId).get(0)[1]);

        // Reopened, the stored result shows and the score is not sent again.
        QuizActivity reopened = startDaily(quiz(42));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.quizResultScrollView).getVisibility());
        assertEquals("10/30", text(reopened, R.id.scoreResultTextView));
        // Gives a second submission time to reach the server, so the unchanged count shows it was
        // never sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.scoresOf(userId).size());
    }

    @Test
    public void exitDialogStoresTheProgressOnYesAndStaysOnNo() {
        QuizActivity daily = startDaily(quiz(43));
        answer(daily, true);
        // Back during a quiz shows a confirmation dialog instead of leaving.
        daily.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to exit?", ((TextView) dialog.findViewById(R.id.dialogHeading)).getText().toString());
        dialog.findViewById(R.id.noButton).performClick();
        assertFalse(daily.isFinishing());

        daily.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
        assertTrue(daily.isFinishing());
        Quiz stored = new QuizDatabase(app).getQuiz(43);
        assertEquals(10, stored.score);
        // One right answer is stored as 10 points with flags true, false, false for the three
        // questions.
        assertEquals(Arrays.asList(true, false, false), stored.answeredFlags);
    }

    @Test
    public void practiceQuizLoadsFromTheServerAndOffersRetryWhenItFails() throws Exception {
        PracticeActivity practice = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        waitUntil(practice, () -> text(practice, R.id.questionNumber).equals("Question 1"));
        AppPreferences preferences = new AppPreferences(app);
        // The first practice load uses set 1 and records today as the first practice day and one
        // practice quiz today.
        assertEquals(1, preferences.getTrancheId());
        assertEquals(DateUtils.getCurrentDateInt(), preferences.getIntValue("firstPracticeTimestamp"));
        assertEquals(1, preferences.getPqCountToday());
        assertTrue(text(practice, R.id.questionTitle).contains("bonjour"));

        // The port is kept so the restarted server matches the URL property set at startup.
        int port = server.getPort();
        server.stop();
        // With the server stopped, the load fails and a dialog with a retry button appears.
        PracticeActivity offline = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        waitUntil(offline, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.retryButton) != null);
        server = ApiServer.start(port);
        // Retrying after restart loads set 2, whose question mentions le livre.
        ShadowDialog.getLatestDialog().findViewById(R.id.retryButton).performClick();
        waitUntil(offline, () -> text(offline, R.id.questionNumber).equals("Question 1"));
        assertEquals(2, preferences.getTrancheId());
        assertTrue(text(offline, R.id.questionTitle).contains("le livre"));
    }

    @Test
    public void previousQuizShowsTheStoredAttemptOrJustTheQuestions() {
        // A stored attempt for quiz 44 with 20 points makes the past-quiz screen show its score.
        new QuizDatabase(app).updateQuizResult(quiz(44), 20, new ArrayList<>(Arrays.asList(true, false, true)));
        Intent attempted = new Intent(app, PreviousQuizActivity.class).putExtra("quiz", quiz(44));
        PreviousQuizActivity previous = Robolectric.buildActivity(PreviousQuizActivity.class, attempted).setup().get();
        assertEquals("01 Dec 2026", text(previous, R.id.date));
        assertEquals(View.VISIBLE, previous.findViewById(R.id.scoreArea).getVisibility());
        assertEquals("20/30", text(previous, R.id.scoreResultTextView));
        // Example: 20/30 shows three stars of five, where 10/30 showed one.
        assertEquals("\u2605\u2605\u2605\u2606\u2606", text(previous, R.id.scoreStarBar));

        Intent fresh = new Intent(app, PreviousQuizActivity.class).putExtra("quiz", quiz(45));
        PreviousQuizActivity unattempted = Robolectric.buildActivity(PreviousQuizActivity.class, fresh).setup().get();
        // Quiz 45 was never attempted, so the score area is hidden but all three questions are
        // still listed.
        assertEquals(View.GONE, unattempted.findViewById(R.id.scoreArea).getVisibility());
        RecyclerView questions = unattempted.findViewById(R.id.questionsWithAnswersRecycler);
        assertEquals(3, questions.getAdapter().getItemCount());
    }
}
