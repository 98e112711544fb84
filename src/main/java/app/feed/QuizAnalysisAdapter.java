/*
 * Shows one row per quiz question: the decoded question HTML numbered from 1, its correct answer,
 * and a Right or Wrong mark taken from answeredFlags at the same index. prepareForCapture and
 * restoreAfterCapture flip a shared flag and rebind every row, so the marks are hidden while the
 * list is captured and shown again afterwards. The two calls are meant to be made in that order
 * around a capture.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import data.Question;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a quiz's questions with their answers and whether each was answered right. Readied for
 * capture, the list shows what was learnt: the questions and answers without the marks.
 */
public class QuizAnalysisAdapter extends RecyclerView.Adapter<QuizAnalysisAdapter.QuestionHolder> {
    private final Context context;
    private final List<Question> questions;
    /**
     * May be null or shorter than questions; rows past its end get no mark at all.
     */
    private final ArrayList<Boolean> answeredFlags;
    private boolean capturing = false;

    /**
     * The activity argument is not kept; only the context is used, for inflating rows.
     */
    public QuizAnalysisAdapter(Activity activity, Context context, List<Question> questions, ArrayList<Boolean> answeredFlags) {
        this.context = context;
        this.questions = questions;
        this.answeredFlags = answeredFlags;
    }

    public void prepareForCapture() {
        capturing = true;
        notifyDataSetChanged();
    }

    public void restoreAfterCapture() {
        capturing = false;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public QuestionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new QuestionHolder(LayoutInflater.from(context).inflate(R.layout.quiz_analysis_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionHolder holder, int position) {
        Question question = questions.get(position);
        String html;
        try {
            // When the text is not valid Base64, decoding throws and the raw text is used, so
            // plain HTML also renders.
            html = new String(Base64.decode(question.questionText, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            html = question.questionText;
        }
        holder.questionText.setText((position + 1) + ". ");
        // The Html.fromHtml overload that takes a mode exists only from API 24 (N); older devices
        // use the one-argument form.
        holder.questionText.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
        holder.answerText.setText(question.correctAnswer);
        boolean answered = answeredFlags != null && position < answeredFlags.size();
        // A mark is hidden when no flag exists for the row or a capture is in progress.
        holder.resultText.setVisibility(answered && !capturing ? View.VISIBLE : View.GONE);
        // Text and colour are still set while capturing, because recycled holders keep old values.
        // For example, answeredFlags [true, false] marks row 1 Right in green and row 2 Wrong in
        // red, and a third row gets no mark.
        if (answered) {
            boolean right = answeredFlags.get(position);
            holder.resultText.setText(right ? "Right" : "Wrong");
            holder.resultText.setTextColor(right ? Color.rgb(46, 125, 50) : Color.rgb(198, 40, 40));
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    static class QuestionHolder extends RecyclerView.ViewHolder {
        final TextView questionText;
        final TextView answerText;
        final TextView resultText;

        QuestionHolder(View itemView) {
            super(itemView);
            questionText = itemView.findViewById(R.id.questionText);
            answerText = itemView.findViewById(R.id.answerText);
            resultText = itemView.findViewById(R.id.resultText);
        }
    }
}
