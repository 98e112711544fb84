/*
 * Runs a timed multiple-choice quiz handed in through the launching intent, then shows and shares
 * the score. onCreate either reloads an already-attempted quiz and jumps to the results screen, or
 * starts the countdown and shows question one with its correct answer at a random slot. Option
 * taps go through onOptionSelected and skip taps through goToNextQuestion; both move on through
 * showNextQuestion or end in showResults. The shared state is questionIndex, score, answeredFlags
 * (one entry per answered or skipped question) and quizFinished, which keeps the finish event and
 * results from repeating and decides whether back asks first. Each tapped answer saves progress to
 * QuizDatabase, results send the score to the server until it reports success, and interstitial
 * ads are loaded and shown only when preferences.shouldShowAds() returns false.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import data.Quiz;
import data.QuizResponse;

import douglasspgyn.com.github.circularcountdown.CircularCountdown;
import douglasspgyn.com.github.circularcountdown.listener.CircularListener;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import io.techery.properratingbar.ProperRatingBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.feed.AppInstallUtils;
import app.feed.QuizAnalysisAdapter;
import app.feed.QuizDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import api.ApiService;

public class QuizActivity extends AppCompatActivity {

    // timer
    CircularCountdown countdownView;
    // layouts
    ScrollView questionsScrollView;
    NestedScrollView resultScrollView;
    LinearLayout shareArea;
    // buttons
    CardView shareWidget;
    // text
    CustomTextView scoreHeadingTextView, scoreTextView, scoreResultTextView;
    CustomTextView questionNumber, questionTitle;
    CustomTextView option1, option2, option3, option4;
    CustomTextView skipButton;
    // data
    Quiz todaysQuiz;
    /**
     * answeredFlags grows by one entry each time a question is answered or skipped, so entry i
     * matches question i; answeredFlagsCopy is the same list padded with false, used to save
     * partial progress without padding the live list.
     */
    ArrayList<Boolean> answeredFlags, answeredFlagsCopy;
    /**
     * Slot (0 to 3) holding the correct answer for each question, filled at random in onCreate
     * before any question is drawn.
     */
    ArrayList<Integer> answerIndexes;
    /**
     * questionIndex is the question on screen, counted from 0; score grows by 10 per correct
     * answer, so the maximum is questions.size() * 10.
     */
    int questionIndex = 0, score = 0;
    // others
    ProperRatingBar scoreStarBar;
    RecyclerView questionsRecycler;
    QuizDatabase quizStorage;
    ColorStateList defaultOptionColors;
    ApiService scoreService;
    AppPreferences preferences;
    Context context;
    FirebaseAnalytics analytics;
    /**
     * Set by showResults; once true, back leaves without the exit dialog and the timer's finish no
     * longer reopens the results.
     */
    boolean quizFinished = false;

    /**
     * Holds a loaded ad until it is shown and dismissed or fails to show, when the callbacks in
     * onCreate set it back to null so it is never shown twice.
     */
    InterstitialAd interstitialAd;


    void enableOptions(){
        option1.setClickable(true);
        option2.setClickable(true);
        option3.setClickable(true);
        option4.setClickable(true);
        // The skip button is switched along with the four options, so nothing can be tapped while
        // an answer is being marked.
        skipButton.setClickable(true);
    }


    void disableOptions(){
        option1.setClickable(false);
        option2.setClickable(false);
        option3.setClickable(false);
        option4.setClickable(false);
        // Blocking every tap during the 500 ms answer feedback stops a second tap from adding a
        // second flag for the same question.
        skipButton.setClickable(false);
    }


    /**
     * The caller must already have checked that questionIndex + 1 is below questions.size(),
     * because the index is raised before it is used to look up the question.
     */
    void showNextQuestion(){
        // increment question number
        questionIndex++;

        // set Question Number
        questionNumber.setText("Question "+(questionIndex + 1)+"/"+todaysQuiz.questions.size());

        // set question title
        try {
            // Question text may arrive Base64-encoded; when decoding throws, the catch shows the
            // stored text unchanged.
            byte[] decodedText = Base64.decode(todaysQuiz.questions.get(questionIndex).questionText, Base64.DEFAULT);
            String decodedString = new String(decodedText, "UTF-8");
            questionTitle.setText(htmlToSpanned(decodedString));
        } catch (Exception ex){
            questionTitle.setText(htmlToSpanned(todaysQuiz.questions.get(questionIndex).questionText));
        }

        // set correct Option Text
        setCorrectOptionText(answerIndexes.get(questionIndex));

        // set Option Texts
        setOtherOptionTexts(answerIndexes.get(questionIndex));

        enableOptions();

        // set skip button
        if ((questionIndex + 1) == todaysQuiz.questions.size()){
            skipButton.setText("Finish");
        } else {
            skipButton.setText("Skip >>");
        }
    }


    /**
     * An index outside 0 to 3 matches no case and leaves all four options unchanged.
     */
    void setCorrectOptionText(int optionIndex){
        switch (optionIndex){
            case 0:
                option1.setText(todaysQuiz.questions.get(questionIndex).correctAnswer); break;
            case 1:
                option2.setText(todaysQuiz.questions.get(questionIndex).correctAnswer); break;
            case 2:
                option3.setText(todaysQuiz.questions.get(questionIndex).correctAnswer); break;
            case 3:
                option4.setText(todaysQuiz.questions.get(questionIndex).correctAnswer); break;
        }
    }


    /**
     * Distractors 1, 2 and 3 always go to the three slots other than the correct one, lowest slot
     * first; e.g. with the correct answer at 2, options 1, 2 and 4 get distractors 1, 2 and 3.
     */
    void setOtherOptionTexts(int correctOptionIndex){
        switch (correctOptionIndex){
            case 0:
                option2.setText(todaysQuiz.questions.get(questionIndex).distractor1);
                option3.setText(todaysQuiz.questions.get(questionIndex).distractor2);
                option4.setText(todaysQuiz.questions.get(questionIndex).distractor3);
                break;
            case 1:
                option1.setText(todaysQuiz.questions.get(questionIndex).distractor1);
                option3.setText(todaysQuiz.questions.get(questionIndex).distractor2);
                option4.setText(todaysQuiz.questions.get(questionIndex).distractor3);
                break;
            case 2:
                option1.setText(todaysQuiz.questions.get(questionIndex).distractor1);
                option2.setText(todaysQuiz.questions.get(questionIndex).distractor2);
                option4.setText(todaysQuiz.questions.get(questionIndex).distractor3);
                break;
            case 3:
                option1.setText(todaysQuiz.questions.get(questionIndex).distractor1);
                option2.setText(todaysQuiz.questions.get(questionIndex).distractor2);
                option3.setText(todaysQuiz.questions.get(questionIndex).distractor3);
                break;
        }
    }


    /**
     * Example for the stars: 7 questions and a score of 40 give 40 / 70 * 5 = 2.86, which the int
     * cast cuts to 2 stars.
     */
    void submitScore(){
        // set score
        scoreResultTextView.setText(score+"/"+(todaysQuiz.questions.size() * 10));

        // set star bar
        scoreStarBar.setRating((int) (((float)score / (todaysQuiz.questions.size() * 10) * 5f)));

        // set scoreService
        if (scoreService == null){
            scoreService = ApiClient.getDefaultClient().create(ApiService.class);
        }

        // create timestamp
        int time = AppInstallUtils.currentTimeSeconds();

        if (preferences == null){
            preferences = new AppPreferences(this);
        }

        // set quizStorage
        if (quizStorage == null){
            quizStorage = new QuizDatabase(this);
        }

        // A quiz is marked submitted only after the server answers "success", so a failed call, an
        // unexpected body or a thrown exception leaves it unmarked and the next showResults sends
        // it again.
        if (!quizStorage.isResultSubmitted(todaysQuiz.quizId)) {
            // submit score
            String token = AppInstallUtils.buildTokenHash(context, time);
            Call<QuizResponse> call = scoreService.submitScore(time, token, preferences.getUserId(), todaysQuiz.quizId, score);
            call.enqueue(new Callback<QuizResponse>() {
                @Override
                public void onResponse(Call<QuizResponse> call, Response<QuizResponse> response) {
                    try{
                        if (response.body().status.equals("success")) {
                            // A user id issued for a new user is kept in preferences and sent with
                            // later submissions.
                            if (response.body().userStatus.equals("newuser")) {
                                preferences.setUserId(response.body().userId);
                            }
                            quizStorage.markResultSubmitted(todaysQuiz.quizId);
                        }
                    }catch (Exception ex){/* do nothing */}
                }

                @Override
                public void onFailure(Call<QuizResponse> call, Throwable t) {/* do nothing */}
            });
        }
    }


    void setupResultList(){
        QuizAnalysisAdapter adapter = new QuizAnalysisAdapter(this, this, todaysQuiz.questions, answeredFlags);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        questionsRecycler.setLayoutManager(layoutManager);
        questionsRecycler.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(questionsRecycler.getContext(), layoutManager.getOrientation());
        questionsRecycler.addItemDecoration(dividerItemDecoration);
    }


    /**
     * Draws the view's background, or white when it has none, under its content into a new bitmap
     * of the view's current size; the view must already be laid out, since Bitmap.createBitmap
     * rejects a zero width or height.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap;
        int width = view.getWidth();
        int height = view.getHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Check if view has a background.
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null)
            backgroundDrawable.draw(canvas);

        else
            // Draw white so the transparent pars of your image won't show.
            canvas.drawColor(Color.WHITE);

        // Now draw the content of the view.
        view.draw(canvas);
        return bitmap;
    }


    public void shareScore(boolean sendTo, String packageName){
        // capture the score area under a share heading, then restore the heading
        scoreHeadingTextView.setText("I scored");
        Bitmap scoreImage = captureView(shareArea);
        scoreHeadingTextView.setText("Your Score");

        // Messenger and Instagram targets always get the text share; with sendTo false the &&
        // skips both equals calls, so packageName may be null, as the share widget passes it.
        if (scoreImage == null || (sendTo && packageName.equals(getResources().getString(R.string.messenger_package_name))) || (sendTo && packageName.equals(getResources().getString(R.string.instagram_package_name)))) {
            // can't share as image, so share normally
            shareScoreText(sendTo, packageName);
        } else {
            try {
                shareScoreImage(scoreImage, sendTo, packageName);
            } catch (Exception ex) {
                // Any failure while writing the file, building the content URI or starting the
                // image share falls back to the plain text share.
                shareScoreText(sendTo, packageName);
            }
        }
    }


    void shareScoreImage(Bitmap bitmap, boolean sendTo, String packageName) throws Exception{
        if(bitmap != null){
            // The PNG overwrites whatever image the last share wrote at the same path.
            File file = new File(getExternalCacheDir() + "Image.png");
            FileOutputStream outputStream = new FileOutputStream(String.valueOf(file));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under one of its configured paths, or getUriForFile throws and shareScore falls
            // back to text.
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);

            Intent imageShareIntent = new Intent(Intent.ACTION_SEND);
            imageShareIntent.setType("image/*");
            imageShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            if (sendTo){
                imageShareIntent.setPackage(packageName);
            }

            // grant uri access to every app that can handle the intent
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(imageShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String receiverPackage = resolveInfo.activityInfo.packageName;
                grantUriPermission(receiverPackage, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // also grant access through the intent's clip data
            imageShareIntent.setClipData(ClipData.newRawUri("", imageUri));
            imageShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            String shareText = "I scored "+score+"/"+(todaysQuiz.questions.size() * 10)+" in today's quiz on Word of the Day app. Can you beat me?  Try it now : ";
            shareText+="http://vocabshare.example";
            imageShareIntent.putExtra(Intent.EXTRA_SUBJECT,"The best vocabulary builder app : http://vocabshare.example");
            imageShareIntent.putExtra(Intent.EXTRA_TITLE,"The best vocabulary builder app : http://vocabshare.example");
            imageShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(imageShareIntent, "Share Via"));
        }
    }


    /**
     * Builds the same score message as the image share without an attachment; when sendTo is true,
     * only the given package can receive it.
     */
    void shareScoreText(boolean sendTo, String packageName){
        Intent textShareIntent = new Intent(android.content.Intent.ACTION_SEND);
        textShareIntent.setType("text/plain");

        if (sendTo){
            textShareIntent.setPackage(packageName);
        }

        String shareText = "I scored "+score+"/"+(todaysQuiz.questions.size() * 10)+" in today's quiz on Word of the Day app. Can you beat me?  Try it now : ";
        shareText+="http://vocabshare.example";
        textShareIntent.putExtra(Intent.EXTRA_SUBJECT,"The best vocabulary builder app : http://vocabshare.example");
        textShareIntent.putExtra(Intent.EXTRA_TITLE,"The best vocabulary builder app : http://vocabshare.example");
        textShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(textShareIntent, "Share Via"));
    }


    /**
     * Leaving through this dialog saves the answers so far and ends the attempt; onCreate's
     * hasAttemptedQuiz check then sends any later visit straight to results.
     */
    void showExitDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.quiz_exit_dialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Button yesButton = dialog.findViewById(R.id.yesButton);
        Button noButton = dialog.findViewById(R.id.noButton);
        TextView dHead = dialog.findViewById(R.id.dialogHeading);
        TextView dQuery = dialog.findViewById(R.id.dialogQuery);
        dHead.setText("Do you really want to exit?");
        dQuery.setText("You won't be able to continue later!");

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Questions never reached are stored as unanswered, so the saved flags cover every
                // question.
                if (answeredFlags.size() < todaysQuiz.questions.size()){
                    for (int i=answeredFlags.size();i<todaysQuiz.questions.size();i++){
                        answeredFlags.add(false);
                    }
                }
                quizStorage.updateQuizResult(todaysQuiz, score, answeredFlags);
                // show interstitial ad & increment adShowCount
                if (preferences == null){
                    preferences = new AppPreferences(context);
                }

                // The ad is shown only if one has loaded, while the show count is raised whenever
                // this branch runs.
                if (!preferences.shouldShowAds()){
                    if (interstitialAd != null){
                        interstitialAd.show(QuizActivity.this);
                    }
                    preferences.incrementAdShowCount();
                }

                dialog.dismiss();
                // The superclass method is called directly so the overridden onBackPressed does
                // not open this dialog again.
                QuizActivity.super.onBackPressed();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // The full-width layout parameters are applied to the window after show().
        dialog.getWindow().setAttributes(lp);
    }


    void showQuestions(){
        resultScrollView.setVisibility(View.GONE);
        questionsScrollView.setVisibility(View.VISIBLE);
    }


    void showResults(){
        // Set before anything else so a timer finish or a second call during the answer delay does
        // not log the finish event again.
        quizFinished = true;
        // update views
        submitScore();
        resultScrollView.setVisibility(View.VISIBLE);
        questionsScrollView.setVisibility(View.GONE);
        setupResultList();

        // Padding happens after the result list is built, then the complete flags are saved with
        // the final score.
        if (answeredFlags.size() < todaysQuiz.questions.size()){
            for (int i=answeredFlags.size();i<todaysQuiz.questions.size();i++){
                answeredFlags.add(false);
            }
        }
        quizStorage.updateQuizResult(todaysQuiz, score, answeredFlags);
    }


    /**
     * A skip records the current question as unanswered; on the last question it ends the quiz
     * instead of moving on.
     */
    void goToNextQuestion(){
        int nextQuestion = questionIndex + 1;

        if (nextQuestion < todaysQuiz.questions.size()){
            disableOptions();
            answeredFlags.add(false);
            showNextQuestion();
        } else{
            // show result
            answeredFlags.add(false);

            // fire quiz finished analytics if needed
            if (analytics == null){
                analytics = FirebaseAnalytics.getInstance(this);
            }
            if (!quizFinished) {
                analytics.logEvent("todays_quiz_finished", null);
            }

            showResults();
        }
    }


    /**
     * Both branches parse with the same legacy rules, the two-argument form being required from
     * Android N on.
     */
    @SuppressWarnings("deprecation")
    private static Spanned htmlToSpanned(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }


    void onOptionSelected(final int selectedOption, final View view){
        disableOptions();

        boolean isCorrect = false;
        // The stored Integer is unboxed before ==, so values are compared, not object identity.
        if (answerIndexes.get(questionIndex) == selectedOption){
            isCorrect = true;
        }

        if (!isCorrect){
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.quiz_incorrect_answer_background));
            answeredFlags.add(false);
        } else{
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.quiz_correct_answer_background));
            answeredFlags.add(true);
            score += 10;
            // Example: the third correct answer shows "30 pts".
            scoreTextView.setText(String.format("%s"+ " pts", score));
        }

        ((TextView)view).setTextColor(getResources().getColor(R.color.white));

        // The marked answer stays visible for 500 ms before the quiz moves on; the view's colours
        // are reset only when another question follows, since the results screen replaces it after
        // the last one.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if ((questionIndex + 1) < todaysQuiz.questions.size()){
                            showNextQuestion();
                            view.setBackground(ContextCompat.getDrawable(context, R.drawable.quiz_answers_bg));
                            ((TextView)view).setTextColor(defaultOptionColors);
                        } else {
                            // show result
                            // fire quiz finished analytics if needed
                            if (analytics == null){
                                analytics = FirebaseAnalytics.getInstance(QuizActivity.this);
                            }
                            if (!quizFinished) {
                                analytics.logEvent("todays_quiz_finished", null);
                            }

                            showResults();
                        }
                    }
                },
                500);

        // copy partial answerFlags
        answeredFlagsCopy = new ArrayList<>(answeredFlags);
        if (answeredFlagsCopy.size() < todaysQuiz.questions.size()){
            for (int i=answeredFlagsCopy.size();i<todaysQuiz.questions.size();i++){
                answeredFlagsCopy.add(false);
            }
        }

        quizStorage.updateQuizResult(todaysQuiz, score, answeredFlagsCopy);
    }


    @Override
    public void onBackPressed() {
        // During a running quiz, back asks for confirmation; after the results it may show an ad
        // and then leaves.
        if (!quizFinished){
            showExitDialog();
        } else{
            // show interstitial ad & increment adShowCount
            if (preferences == null){
                preferences = new AppPreferences(this);
            }

            if (!preferences.shouldShowAds()){
                if (interstitialAd != null){
                    interstitialAd.show(QuizActivity.this);
                }
                preferences.incrementAdShowCount();
            }

            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // quizStorage and context are set first because the ad callbacks, option handlers and
        // results path below all use them.
        quizStorage = new QuizDatabase(this);
        context = this;

        if (preferences == null){
            preferences = new AppPreferences(this);
        }
        if (!preferences.shouldShowAds()) {
            final AdRequest adRequest = new AdRequestFactory().create(this);
            // Loading starts here so an ad may be ready by the time the user leaves; if loading
            // fails, interstitialAd stays null and leaving shows nothing.
            InterstitialAd.load(this, getResources().getString(R.string.daily_quiz_interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                            interstitialAd = null;

                            // set analytics
                            if (analytics == null){
                                analytics = FirebaseAnalytics.getInstance(QuizActivity.this);
                            }

                            // track admob interstitial failures
                            Bundle params = new Bundle();
                            params.putString("ad_unit_name", "DailyQuizInterstitial");
                            analytics.logEvent("failed_admob_interstitial", params);
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialAd = null;
                            // set analytics
                            if (analytics == null){
                                analytics = FirebaseAnalytics.getInstance(QuizActivity.this);
                            }

                            // track admob interstitial closes
                            Bundle params = new Bundle();
                            params.putString("ad_unit_name", "DailyQuizInterstitial");
                            analytics.logEvent("closed_admob_interstitial", params);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // set analytics
                            if (analytics == null){
                                analytics = FirebaseAnalytics.getInstance(QuizActivity.this);
                            }

                            // track admob interstitial shows
                            Bundle params = new Bundle();
                            params.putString("ad_unit_name", "DailyQuizInterstitial");
                            analytics.logEvent("showed_admob_interstitial", params);
                        }

                        @Override
                        public void onAdImpression() {
                            // set analytics
                            if (analytics == null){
                                analytics = FirebaseAnalytics.getInstance(QuizActivity.this);
                            }

                            // track admob interstitial impressions
                            Bundle params = new Bundle();
                            params.putString("ad_unit_name", "DailyQuizInterstitial");
                            analytics.logEvent("impression_admob_interstitial", params);
                        }

                        @Override
                        public void onAdClicked() {
                            // set analytics
                            if (analytics == null){
                                analytics = FirebaseAnalytics.getInstance(QuizActivity.this);
                            }

                            // track admob interstitial clicks
                            Bundle params = new Bundle();
                            params.putString("ad_unit_name", "DailyQuizInterstitial");
                            analytics.logEvent("clicked_admob_interstitial", params);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    interstitialAd = null;
                }
            });
        }

        answeredFlags = new ArrayList<>();
        // The launching intent must carry a Quiz under "todaysQuiz"; every later step reads its
        // questions.
        todaysQuiz = (Quiz) getIntent().getSerializableExtra("todaysQuiz");

        Random random = new Random();
        answerIndexes = new ArrayList<>();
        for (int i=0;i<todaysQuiz.questions.size();i++){
            // nextInt(4) gives 0 to 3, one per option view.
            int index = random.nextInt(4);
            answerIndexes.add(index);
        }

        // set layouts
        questionsScrollView = findViewById(R.id.quizQuestionsScrollView);
        resultScrollView = findViewById(R.id.quizResultScrollView);
        shareArea = findViewById(R.id.scoreAreaForImage);
        scoreHeadingTextView = findViewById(R.id.scoreHeadingTextView);

        // set backButton
        ImageView backButton = findViewById(R.id.backButton);

        // set others
        scoreStarBar = findViewById(R.id.scoreStarBar);
        questionNumber = findViewById(R.id.questionNumber);
        questionTitle = findViewById(R.id.questionTitle);
        questionsRecycler = findViewById(R.id.questionsWithAnswersRecycler);
        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);
        option4 = findViewById(R.id.option4);
        skipButton = findViewById(R.id.skipButton);
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextQuestion();
            }
        });
        shareWidget = findViewById(R.id.shareWidget);
        scoreTextView = findViewById(R.id.scoreTextView);
        scoreResultTextView = findViewById(R.id.scoreResultTextView);

        countdownView = findViewById(R.id.circularCountdown);

        // The options' starting text colours are saved before any answer recolours one, so the
        // delayed reset in onOptionSelected can restore them.
        defaultOptionColors = option1.getTextColors();

        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(0, v);
            }
        });

        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(1, v);
            }
        });

        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(2, v);
            }
        });

        option4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(3, v);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A quiz already attempted is reloaded from storage with its saved score and flags and
        // goes straight to results without starting the timer.
        if (quizStorage.hasAttemptedQuiz(todaysQuiz)){
            // show results
            todaysQuiz = quizStorage.getQuiz(todaysQuiz.quizId);
            score = todaysQuiz.score;
            // Missing or short saved flags are padded with false up to the question count, so the
            // result list has an entry for every question.
            if (todaysQuiz.answeredFlags == null){
                for (int i=0;i<todaysQuiz.questions.size();i++)
                    answeredFlags.add(false);
            } else{
                if (todaysQuiz.answeredFlags.size() < todaysQuiz.questions.size()){
                    answeredFlags = todaysQuiz.answeredFlags;
                    for (int i=answeredFlags.size();i<todaysQuiz.questions.size();i++){
                        answeredFlags.add(false);
                    }
                } else{
                    answeredFlags = todaysQuiz.answeredFlags;
                }
            }

            showResults();
        } else{
            // fire quiz started analytics
            if (analytics == null){
                analytics = FirebaseAnalytics.getInstance(this);
            }
            analytics.logEvent("todays_quiz_started", null);

            // Marked as attempted before the first question is shown, so leaving mid-quiz and
            // coming back leads to the results, not a restart.
            quizStorage.markQuizAttempted(todaysQuiz);

            // show question 1
            showQuestions();
            questionNumber.setText("Question 1/"+todaysQuiz.questions.size());
            // set question title
            try {
                byte[] decodedText = Base64.decode(todaysQuiz.questions.get(0).questionText, Base64.DEFAULT);
                String decodedString = new String(decodedText, "UTF-8");
                questionTitle.setText(htmlToSpanned(decodedString));
            } catch (Exception ex){
                questionTitle.setText(htmlToSpanned(todaysQuiz.questions.get(0).questionText));
            }
            // set correct Option Text
            setCorrectOptionText(answerIndexes.get(0));

            // set Option Texts
            setOtherOptionTexts(answerIndexes.get(0));

            // set timer
            countdownView.create(0, todaysQuiz.questions.size() * 6, 0)
                    .listener(new CircularListener() {
                        @Override
                        public void onTick(int timeLeft) {

                        }

                        @Override
                        public void onFinish(boolean newCycle, int cycleCount) {
                            if (analytics == null){
                                analytics = FirebaseAnalytics.getInstance(QuizActivity.this);
                            }
                            // A quiz that was already finished keeps its results as shown.
                            if (!quizFinished) {
                                analytics.logEvent("todays_quiz_finished", null);
                                showResults();
                            }
                        }
                    }).loop(false)
                    .start();
        }

        // make sure preferences are ready
        if (preferences == null){
            preferences = new AppPreferences(this);
        }

        // share on click
        shareWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false with a null package opens the general share chooser.
                shareScore(false, null);
            }
        });
    }
}
