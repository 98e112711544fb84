/*
 * Displays one past quiz and lets the user share it. onCreate takes a serialized Quiz from the
 * launching intent and swaps in the copy stored in QuizDatabase when one exists. It then fills the
 * date, the score and the star rating, and lists the questions through QuizAnalysisAdapter.
 * Tapping the share card runs shareQuiz, which captures the question list as a bitmap and sends it
 * as a PNG through a FileProvider URI. It falls back to a plain-text invitation when writing or
 * sending the image throws.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.techery.properratingbar.ProperRatingBar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.feed.QuizAnalysisAdapter;
import app.feed.QuizDatabase;
import data.Quiz;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

public class PreviousQuizActivity extends AppCompatActivity {

    CustomTextView scoreResultText, dateText, shareText;
    LinearLayout scoreArea;
    ProperRatingBar scoreStarBar;
    Quiz quiz;
    RecyclerView questionsRecycler;
    QuizAnalysisAdapter questionsAdapter;
    QuizDatabase quizRepository;
    ImageView backButton;
    CardView shareWidget;

    /**
     * Reparses a year-month-day string into day, abbreviated month and year, using the device's
     * default locale for the month name. A string that doesn't match the input pattern throws
     * ParseException, which onCreate catches so it can show the raw value instead.
     */
    private static String formatDate(String date)
            throws ParseException {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        Date d = sdf1.parse(date);
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy");
        return sdf2.format(d);
    }

    /**
     * The view must already be laid out with a nonzero width and height, because
     * Bitmap.createBitmap rejects a zero size. The background is painted first, or white when
     * there is none, so transparent areas of the view don't come out empty in the PNG.
     */
    public static Bitmap captureView(View view) {
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return screenshot;
    }

    void setupRecycler(){
        // Reads quiz.questions and quiz.answeredFlags, so it has to run after onCreate has settled
        // which Quiz to show; that is why it is the last step there.
        questionsAdapter = new QuizAnalysisAdapter(this, this, quiz.questions, quiz.answeredFlags);
        questionsAdapter.prepareForCapture();
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        questionsRecycler.setLayoutManager(llm);
        questionsRecycler.setAdapter(questionsAdapter);
        androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(questionsRecycler.getContext(), llm.getOrientation());
        questionsRecycler.addItemDecoration(dividerItemDecoration);
    }

    /**
     * When businessAppInstalled is true, the intent is pinned to appPackage, so only that app can
     * receive it. Otherwise every text handler appears in the chooser.
     */
    public void shareTextIntent(boolean businessAppInstalled, String appPackage) {
        Intent shareIntent = new   Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if(businessAppInstalled)
            shareIntent.setPackage(appPackage);
        String url = "http://vocabulary.example";
        String message = "Learn new English words every day and sound smarter. Get the best app to enhance your vocabulary : "+url;
        String subject = "The best vocabulary builder app : "+url;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, "Share Via"));
    }


    public void shareImageIntent(Bitmap bitmap, boolean businessAppInstalled, String appPackage) throws Exception{
        if(bitmap!=null) {
            // The file name is fixed, so each share overwrites the image written by the previous
            // one.
            File imageFile = new File(getExternalCacheDir()+"Image.png");
            FileOutputStream out = new FileOutputStream(imageFile.toString());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The authority is the package name plus ".provider". getUriForFile throws if the file
            // lies outside the provider's configured paths, and shareQuiz catches that and sends
            // text instead.
            Uri photoURI = FileProvider.getUriForFile(PreviousQuizActivity.this, getPackageName() + ".provider", imageFile);
            Intent share = new   Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, photoURI);
            if(businessAppInstalled)
                share.setPackage(appPackage);
            // The chooser target isn't known in advance, so every activity that can resolve the
            // intent is granted access to the URI.
            List<ResolveInfo> resInfoList = PreviousQuizActivity.this.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                PreviousQuizActivity.this.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The ClipData together with the grant flags lets the URI permission travel through
            // the chooser to whichever app the user picks.
            share.setClipData(ClipData.newRawUri("", photoURI));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String message = "I learnt the following today on Word of the Day app. You can too! Download now : http://vocabulary.example";
            String subject = "The best vocabulary builder app : http://vocabulary.example";
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TITLE, subject);
            share.putExtra(Intent.EXTRA_TEXT, message);
            PreviousQuizActivity.this.startActivity(Intent.createChooser(share, "Share Via"));
        }
    }

    public void shareQuiz(boolean businessAppInstalled, String appPackage){
        // captureView is called outside the try, so only failures while writing or sending the
        // image lead to the text fallback.
        Bitmap recordImage = captureView(questionsRecycler);
        if(recordImage==null){
            shareTextIntent(businessAppInstalled, appPackage);
        }else{
            try {
                shareImageIntent(recordImage, businessAppInstalled, appPackage);
            }catch (Exception e){
                shareTextIntent(businessAppInstalled, appPackage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previous_quiz);
        FirebaseAnalytics.getInstance(this).logEvent("previous_quiz_viewed", null);

        dateText = findViewById(R.id.date);
        scoreArea = findViewById(R.id.scoreArea);
        scoreResultText = findViewById(R.id.scoreResultTextView);
        scoreStarBar = findViewById(R.id.scoreStarBar);
        questionsRecycler = findViewById(R.id.questionsWithAnswersRecycler);
        shareWidget = findViewById(R.id.shareWidget);
        backButton = findViewById(R.id.backButton);
        shareText = findViewById(R.id.shareText);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to the superclass back handling, skipping any override of
                // onBackPressed.
                PreviousQuizActivity.super.onBackPressed();
            }
        });

        // The launching intent must carry a Quiz under "quiz"; without it, the quizId lookup below
        // fails with a NullPointerException.
        quiz = (Quiz)getIntent().getSerializableExtra("quiz");

        if(quizRepository ==null)
            quizRepository = new QuizDatabase(this);

        // A stored quiz found by quizId replaces the intent's copy completely; when the lookup
        // returns null, the intent's version is shown.
        Quiz q = quizRepository.getQuiz(quiz.quizId);
        if(q!=null)
            quiz = q;

        try{
            dateText.setText(formatDate(quiz.date));
        }catch (Exception e){
            dateText.setText(quiz.date);
        }
        if(quiz.attempted) {
            scoreArea.setVisibility(View.VISIBLE);
            // Each question is worth 10 points. For example, 7 questions and a score of 50 show
            // "50/70". The stars are then (50/70)*5 ≈ 3.57, which the cast truncates to 3. With no
            // questions the float division gives NaN, which casts to a rating of 0.
            scoreResultText.setText(quiz.score+"/"+quiz.questions.size()*10);
            scoreStarBar.setRating((int)((float)quiz.score/(float)(quiz.questions.size()*10)*5));
        }else
            scoreArea.setVisibility(View.GONE);


        shareText.setText("share the quiz with friends");

        shareWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false and null, so the share is not pinned to any app and goes to the
                // system chooser.
                PreviousQuizActivity.this.shareQuiz(false, null);
            }
        });

        setupRecycler();
    }
}
