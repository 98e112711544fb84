/*
 * Fetches a practice quiz from a web API chosen by the device's country, then shows its questions
 * one at a time. Each correct answer goes into a randomly chosen one of four option views, and the
 * three distractors fill the others. Each answer or skip appends one entry to answerResults and
 * adds ten points per correct answer. The activity then either advances currentQuestionIndex or
 * switches to a results view with a score, a star rating and a per-question list, which can be
 * shared as a captured image or as plain text. loadQuiz must succeed before any question method
 * runs, because they all read quizResponse and answerPositions.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.os.Handler;
import android.telephony.TelephonyManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import douglasspgyn.com.github.circularcountdown.CircularCountdown;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import io.techery.properratingbar.ProperRatingBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import common.DateUtils;
import app.feed.QuizAnalysisAdapter;

import data.QuizResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import api.ApiService;

/**
 * Question state is shared through fields. currentQuestionIndex selects the question,
 * answerPositions gives the slot of its correct answer, and answerResults and score collect the
 * outcome.
 */
public class PracticeActivity extends AppCompatActivity {
    ScrollView quizQuestionsScrollView;
    NestedScrollView quizResultScrollView;
    ProperRatingBar scoreStarBar;
    LinearLayout scoreAreaForImage;
    CustomTextView scoreHeadingTextView;
    FirebaseCrashlytics crashlytics;
    CustomTextView questionNumberView;
    CustomTextView questionTitleView;
    CustomTextView option1View;
    CustomTextView option2View;
    CustomTextView option3View;
    CustomTextView option4View;
    CustomTextView skipButton;
    /**
     * Captured from option1 in onCreate before any option is recolored, and used later to undo the
     * white text set on a clicked answer.
     */
    ColorStateList optionTextColors;
    QuizAnalysisAdapter resultsAdapter;
    CustomTextView scoreTextView;
    CustomTextView scoreResultTextView;
    InterstitialAd interstitialAd;
    CircularCountdown countdownView;
    LinearLayout bannerLayout;
    RecyclerView questionsRecycler;
    CardView shareWidget;
    FirebaseAnalytics analytics;

    ArrayList<Integer> answerPositions; //every entry represents an answer position and can be either 0, 1, 2 or 3
    /**
     * One entry per question in the order answered. onOptionSelected and skipQuestion each add
     * exactly one, and the option views are disabled in between, so index i matches question i.
     */
    ArrayList<Boolean> answerResults;

    /**
     * Zero-based, and only showNextQuestion increments it. setCorrectAnswerText and
     * setDistractorTexts read it directly instead of taking the question as an argument.
     */
    int currentQuestionIndex = 0;
    /**
     * Ten points per correct answer, so the maximum is ten times the question count, which
     * updateScore relies on.
     */
    int score = 0;
    QuizResponse quizResponse;
    ProgressDialog loadingDialog;

    /**
     * Uses the two-argument overload with legacy mode on API 24 and later, and the older
     * single-argument form below that.
     */
    private static Spanned fromHtml(String html) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * The bitmap takes the view's current laid-out width and height. The background is drawn
     * first, or white when the view has none, so areas the view leaves transparent come out white
     * in the shared PNG.
     */
    public static Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * The request carries today's date integer, a key derived from that date and the tranche id
     * saved by the previous successful load. On success, the returned tranche id replaces the
     * saved one, so the next request sends it back. Any exception while handling the response
     * dismisses the loading dialog and offers a retry. This includes a null body, which Retrofit
     * returns for non-success HTTP codes and which fails at quizResponse.trancheId.
     */
    protected void loadQuiz() {
        if (loadingDialog == null) {
            // Relies on the context field, which onCreate assigns before its first call. The retry
            // path reaches this method again and reuses the same dialog.
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setTitle("Please wait!");
            loadingDialog.setMessage("Loading Practice Quiz....");
            loadingDialog.setCancelable(false);
        }

        // Avoids calling show a second time when a retry starts while the dialog is still up.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        int dateInt = DateUtils.getCurrentDateInt();
        if (preferences == null) {
            preferences = new AppPreferences(PracticeActivity.this);
        }
        int lastQuizTrancheId = preferences.getTrancheId();

        getApi().getPracticeQuiz(dateInt, DateUtils.getRequestKey(this, dateInt), lastQuizTrancheId).enqueue(new Callback<QuizResponse>() {
            @Override
            public void onResponse(Call<QuizResponse> call, Response<QuizResponse> response) {
                try {
                    quizResponse = response.body();

                    preferences.setTrancheId(quizResponse.trancheId);

                    // A stored value of 0 means no first-practice date has been recorded yet, so
                    // the date is written once and never overwritten.
                    if (preferences.getIntValue("firstPracticeTimestamp") == 0) {
                        preferences.saveInt("firstPracticeTimestamp", DateUtils.getCurrentDateInt());
                    }
                    preferences.incrementPqCountToday();

                    // Runs before dismiss, inside the try. An empty question list makes get(0)
                    // throw, which lands in the catch and shows the retry dialog instead of a
                    // blank quiz.
                    showFirstQuestion();
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    loadingDialog.dismiss();
                    showRetryDialog();
                }
            }

            @Override
            public void onFailure(Call<QuizResponse> call, Throwable t) {
                // Network and response-conversion failures end here and get the same retry dialog
                // as a bad response body.
                loadingDialog.dismiss();
                showRetryDialog();
            }
        });
    }

    ApiService defaultApiService;
    /**
     * Built lazily on first use and cached, so every later call returns the same service instance.
     */
    public ApiService getDefaultApi() {
        if (defaultApiService == null)
            defaultApiService = ApiClient.getDefaultClient().create(ApiService.class);
        return defaultApiService;
    }

    ApiService regionalApiService;
    ArrayList<String> regionalCountryCodes;
    /**
     * The country list is built once per activity. A device whose getCountryCode result is in the
     * list uses the cached regional service, and any other code falls through to the default
     * service. For example, a SIM country of "BR" is lowercased to "br", matches, and selects the
     * regional client.
     */
    public ApiService getApi() {
        if (regionalCountryCodes==null) {
            regionalCountryCodes = new ArrayList<>();
            regionalCountryCodes.add("us");
            regionalCountryCodes.add("ca");
            regionalCountryCodes.add("br");
            regionalCountryCodes.add("mx");
            regionalCountryCodes.add("co");
            regionalCountryCodes.add("ar");
            regionalCountryCodes.add("pe");
            regionalCountryCodes.add("ve");
            regionalCountryCodes.add("cl");
            regionalCountryCodes.add("ec");
            regionalCountryCodes.add("gt");
            regionalCountryCodes.add("cu");
            regionalCountryCodes.add("do");
            regionalCountryCodes.add("ht");
            regionalCountryCodes.add("pr");
            regionalCountryCodes.add("jm");
            regionalCountryCodes.add("tt");
            regionalCountryCodes.add("gy");
            regionalCountryCodes.add("bs");
            regionalCountryCodes.add("bz");
            regionalCountryCodes.add("bb");
            regionalCountryCodes.add("gy");
        }
        if (regionalCountryCodes.contains(getCountryCode()))
        {
            if (regionalApiService==null) {
                regionalApiService = ApiClient.getRegionalClient().create(ApiService.class);
            }
            return regionalApiService;
        }
        else {
            return getDefaultApi();
        }
    }

    Context context;
    String countryCode;
    /**
     * Tries the SIM country first, then the network country, then a fixed fallback. The result is
     * cached in countryCode, so later calls skip the telephony lookups. crashlytics must already
     * be set, which onCreate does before calling loadQuiz.
     */
    public String getCountryCode() {
        if (countryCode == null || countryCode.trim().length() <= 0) {
            try {
                countryCode = ((TelephonyManager) PracticeActivity.this.getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        // Runs when the SIM lookup returned null or blank, or threw.
        if (countryCode == null || countryCode.trim().length() <= 0) {
            try {
                countryCode = ((TelephonyManager) PracticeActivity.this.getSystemService(TELEPHONY_SERVICE)).getNetworkCountryIso();
            } catch (Exception e) {
                crashlytics.recordException(e);
                countryCode = "in"; //default to Indian country code
            }
        }

        // Covers both lookups returning an empty string without throwing.
        if (countryCode == null || countryCode.trim().length() <= 0) {
            countryCode = "in";
        }

        // The returned value is lowercased to match the lowercase entries in getApi's list, even
        // if the cached field keeps the case the platform returned.
        return countryCode.toLowerCase();
    }

    /**
     * Draws every correct-answer slot up front, one per question, so answerPositions has the same
     * length and order as the question list. Question text is treated as Base64-encoded UTF-8
     * HTML. If decoding throws, the raw string is rendered instead.
     */
    void showFirstQuestion()
    {
        //Theory: The following array represents the position of the correct answer. Position represented by 0, 1, 2 or 3
        Random random = new Random();
        answerPositions = new ArrayList<>();

        for (int i=0;i<quizResponse.questions.size();i++)
        {
            // nextInt(4) yields only 0 to 3, exactly the cases the two setter switches handle.
            int position = random.nextInt(4);
            answerPositions.add(position);
        }

        // The first question is always numbered 1. Later numbers come from currentQuestionIndex +
        // 1 in showNextQuestion.
        questionNumberView.setText("Question " + 1);

        try {
            byte[] data = Base64.decode(quizResponse.questions.get(0).questionText, Base64.DEFAULT);
            String questionText = new String(data, "UTF-8");
            questionTitleView.setText(fromHtml(questionText));
        } catch (Exception e) {
            questionTitleView.setText(fromHtml(quizResponse.questions.get(0).questionText));
        }


        // currentQuestionIndex is still 0 here, so both setters read the same question as the
        // title above. For example, a position of 2 puts the correct answer in option3 and
        // distractors 1 to 3 in options 1, 2 and 4.
        setCorrectAnswerText(answerPositions.get(0));
        setDistractorTexts(answerPositions.get(0));
    }

    void enableOptions() {
        option1View.setClickable(true);
        option2View.setClickable(true);
        option3View.setClickable(true);
        option4View.setClickable(true);
        skipButton.setClickable(true);
    }

    /**
     * Called as soon as an answer is chosen, so a second tap during the 500 ms delay cannot add
     * another answerResults entry or score twice.
     */
    void disableOptions()
    {
        option1View.setClickable(false);
        option2View.setClickable(false);
        option3View.setClickable(false);
        option4View.setClickable(false);
        skipButton.setClickable(false);
    }

    /**
     * Both callers first check that currentQuestionIndex + 1 is below the question count, so the
     * incremented index is always valid. With 10 questions, moving to index 9 gives 9 + 1 == 10,
     * and the skip button turns into "Finish".
     */
    void showNextQuestion()
    {
        currentQuestionIndex++;

        questionNumberView.setText("Question " + (currentQuestionIndex+1));
        try {
            byte[] data = Base64.decode(quizResponse.questions.get(currentQuestionIndex).questionText, Base64.DEFAULT);
            String questionText = new String(data, "UTF-8");
            questionTitleView.setText(fromHtml(questionText));
        } catch (Exception e) {
            questionTitleView.setText(fromHtml(quizResponse.questions.get(currentQuestionIndex).questionText));
        }

        setCorrectAnswerText(answerPositions.get(currentQuestionIndex));
        setDistractorTexts(answerPositions.get(currentQuestionIndex));

        // Reverses the disableOptions call made when the previous question was answered or
        // skipped.
        enableOptions();

        if (currentQuestionIndex + 1 == quizResponse.questions.size()) {
            skipButton.setText("Finish");
        } else {
            skipButton.setText("Skip >>");
        }
    }

    /**
     * Writes only the view at the given slot. Values outside 0 to 3 leave all four views
     * unchanged.
     */
    void setCorrectAnswerText(int answerPosition)
    {
        switch (answerPosition)
        {
            case 0:
                option1View.setText(quizResponse.questions.get(currentQuestionIndex).correctAnswer);
                break;
            case 1:
                option2View.setText(quizResponse.questions.get(currentQuestionIndex).correctAnswer);
                break;
            case 2:
                option3View.setText(quizResponse.questions.get(currentQuestionIndex).correctAnswer);
                break;
            case 3:
                option4View.setText(quizResponse.questions.get(currentQuestionIndex).correctAnswer);
                break;
        }
    }

    /**
     * Fills the three slots the correct answer did not take, with distractors in ascending view
     * order. Together with setCorrectAnswerText, this overwrites all four views, so no text from
     * the previous question remains.
     */
    void setDistractorTexts(int answerPosition)
    {
        switch (answerPosition)
        {
            case 0:
                option2View.setText(quizResponse.questions.get(currentQuestionIndex).distractor1);
                option3View.setText(quizResponse.questions.get(currentQuestionIndex).distractor2);
                option4View.setText(quizResponse.questions.get(currentQuestionIndex).distractor3);
                break;
            case 1:
                option1View.setText(quizResponse.questions.get(currentQuestionIndex).distractor1);
                option3View.setText(quizResponse.questions.get(currentQuestionIndex).distractor2);
                option4View.setText(quizResponse.questions.get(currentQuestionIndex).distractor3);
                break;
            case 2:
                option1View.setText(quizResponse.questions.get(currentQuestionIndex).distractor1);
                option2View.setText(quizResponse.questions.get(currentQuestionIndex).distractor2);
                option4View.setText(quizResponse.questions.get(currentQuestionIndex).distractor3);
                break;
            case 3:
                option1View.setText(quizResponse.questions.get(currentQuestionIndex).distractor1);
                option2View.setText(quizResponse.questions.get(currentQuestionIndex).distractor2);
                option3View.setText(quizResponse.questions.get(currentQuestionIndex).distractor3);
                break;

        }
    }

    /**
     * The maximum is the question count times ten. The stars are the score fraction times 5,
     * truncated by the int cast. For example, 70 points on 10 questions shows "70/100" and 70/100
     * × 5 = 3.5, which gives 3 stars.
     */
    void updateScore()
    {
        scoreResultTextView.setText(this.score + "/" + quizResponse.questions.size() * 10);
        scoreStarBar.setRating((int) ((float) this.score / (float) (quizResponse.questions.size() * 10) * 5));
    }

    /**
     * Builds the per-question review list from the same question list and answerResults. It is
     * called once from showResults, after the question view has been hidden.
     */
    void setupResults() {
        resultsAdapter = new QuizAnalysisAdapter(this,this,quizResponse.questions, answerResults);
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        questionsRecycler.setLayoutManager(recyclerLayoutManager);
        questionsRecycler.setAdapter(resultsAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(questionsRecycler.getContext(), recyclerLayoutManager.getOrientation());
        questionsRecycler.addItemDecoration(itemDecoration);
    }

    /**
     * When specific is true, the intent is limited to packageName. A chooser is still shown, which
     * lists only that package's matching activities.
     */
    public void shareText(boolean specific, String packageName) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        if (specific) {
            sendIntent.setPackage(packageName);
        }
        String msg = "Learn new English words every day and sound smarter. Get the best app to enhance your vocabulary : " + "http://learnwords.example";
        String subject = "The best vocabulary builder app : http://learnwords.example";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TITLE, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sendIntent, "Share Via"));
    }
    /**
     * Writes the bitmap as a PNG under the external cache directory and turns it into a content
     * URI through FileProvider. The authority packageName + ".provider" has to match a provider
     * the app declares. File or provider errors propagate to the caller, which falls back to
     * shareText, and a null bitmap does nothing.
     */
    public void shareImage(Bitmap bitmap, boolean specific, String packageName) throws Exception {
        if (bitmap != null) {
            File cachePath = new File(getExternalCacheDir()+"Image.png");
            FileOutputStream outputStream = new FileOutputStream(String.valueOf(cachePath));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            Uri bmpUri = FileProvider.getUriForFile(this, getPackageName()+".provider", cachePath);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            if (specific) {
                shareIntent.setPackage(packageName);
            }

            // Grants read and write access to every package that can handle the intent, so
            // whichever target the user picks in the chooser can open the URI.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String receiverPackage = resolveInfo.activityInfo.packageName;
                grantUriPermission(receiverPackage, bmpUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Putting the URI in ClipData as well makes the grant flags on the intent apply to it
            // when the chooser hands the intent on.
            shareIntent.setClipData(ClipData.newRawUri("", bmpUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String msg = "I learnt the following today on Word of the Day app. You can too! Download now : " + "http://learnwords.example";
            String subject = "The best vocabulary builder app : http://learnwords.example";
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(shareIntent, "Share Via"));
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. Retry calls loadQuiz again, which
     * shows the loading dialog once more. Exit calls super.onBackPressed directly, which skips
     * this activity's override and its interstitial logic.
     */
    void showRetryDialog() {
        final Dialog dialog = new Dialog(PracticeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.practicequiz_retry_dialog);
        dialog.setCancelable(false);

        // Copies the window's current attributes and widens them to full width. They are applied
        // only after dialog.show() below.
        WindowManager.LayoutParams dialogLayoutParams = new WindowManager.LayoutParams();
        dialogLayoutParams.copyFrom(dialog.getWindow().getAttributes());
        dialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Button retryButton = dialog.findViewById(R.id.retryButton);
        Button exitButton = dialog.findViewById(R.id.exitButton);
        TextView dialogHeading = dialog.findViewById(R.id.dialogHeading);
        TextView dialogQuery = dialog.findViewById(R.id.dialogQuery);

        dialogHeading.setText("Error!");
        dialogQuery.setText("Looks like there is an issue connecting to our servers. Check your internet connection and try again.");

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                loadQuiz();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PracticeActivity.super.onBackPressed();
            }
        });

        // Skips showing the dialog when a response arrives after the activity has started
        // finishing, since a dialog cannot be shown on a closing activity's window.
        if (!isFinishing()) {
            dialog.show();
            dialog.getWindow().setAttributes(dialogLayoutParams);
        }
    }

    /**
     * Swaps the question scroll view for the results scroll view and fills in the score and the
     * review list. Both callers append the final question's entry to answerResults just before
     * calling this.
     */
    void showResults()
    {
        quizFinished = true;
        updateScore();
        quizResultScrollView.setVisibility(View.VISIBLE);
        quizQuestionsScrollView.setVisibility(View.GONE);
        setupResults();

        // Pads with false for any question that has no entry, so answerResults ends up as long as
        // the question list.
        if (answerResults.size() < quizResponse.questions.size()) {
            for (int i=answerResults.size();i<quizResponse.questions.size();i++) {
                answerResults.add(false);
            }
        }

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(PracticeActivity.this);
        }

        analytics.logEvent("practice_quiz_finished", null);
    }

    boolean quizFinished = false;
    AppPreferences preferences;
    /**
     * When preferences.shouldShowAds() returns false, shows the interstitial if one finished
     * loading, and counts the attempt even when none had loaded. It then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (preferences == null) {
            preferences = new AppPreferences(this);
        }
        if (!preferences.shouldShowAds()) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            }
            preferences.incrementAdShowCount();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);

        if (preferences == null) {
            preferences = new AppPreferences(this);
        }
        // Uses the same preference check as onBackPressed, so an ad is loaded only when a back
        // press will try to show it.
        if (!preferences.shouldShowAds()) {
            AdRequest adRequest = new AdRequestFactory().create(PracticeActivity.this);
            InterstitialAd.load(PracticeActivity.this,getResources().getString(R.string.practice_quiz_interstitial_ad_unit_id),
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            // Assigned asynchronously. A back press before loading finishes shows
                            // no ad.
                            interstitialAd = ad;

                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdClicked() {
                                    if (analytics == null) {
                                        analytics = FirebaseAnalytics.getInstance(PracticeActivity.this);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ad_unit_name", "PracticeQuizInterstitial");
                                    analytics.logEvent("clicked_admob_interstitial", bundle);
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Cleared after dismissal because an interstitial ad object
                                    // can be shown only once.
                                    interstitialAd = null;
                                    if (analytics == null) {
                                        analytics = FirebaseAnalytics.getInstance(PracticeActivity.this);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ad_unit_name", "PracticeQuizInterstitial");
                                    analytics.logEvent("closed_admob_interstitial", bundle);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Also cleared when showing fails, so no later back press
                                    // tries this ad again.
                                    interstitialAd = null;
                                    if (analytics == null) {
                                        analytics = FirebaseAnalytics.getInstance(PracticeActivity.this);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ad_unit_name", "PracticeQuizInterstitial");
                                    analytics.logEvent("failed_admob_interstitial", bundle);
                                }

                                @Override
                                public void onAdImpression() {
                                    if (analytics == null) {
                                        analytics = FirebaseAnalytics.getInstance(PracticeActivity.this);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ad_unit_name", "PracticeQuizInterstitial");
                                    analytics.logEvent("impression_admob_interstitial", bundle);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    if (analytics == null) {
                                        analytics = FirebaseAnalytics.getInstance(PracticeActivity.this);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ad_unit_name", "PracticeQuizInterstitial");
                                    analytics.logEvent("showed_admob_interstitial", bundle);
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            interstitialAd = null;
                        }
                    });
        }

        // crashlytics, context and answerResults are assigned before loadQuiz runs. getCountryCode
        // records exceptions through crashlytics, the loading dialog needs context, and answer
        // handling appends to answerResults.
        crashlytics = FirebaseCrashlytics.getInstance();
        context = this;
        answerResults = new ArrayList<>();
        quizQuestionsScrollView = findViewById(R.id.quizQuestionsScrollView);
        quizResultScrollView = findViewById(R.id.quizResultScrollView);
        scoreAreaForImage = findViewById(R.id.scoreAreaForImage);
        scoreHeadingTextView = findViewById(R.id.scoreHeadingTextView);
        ImageView backButton = findViewById(R.id.backButton);
        scoreStarBar = findViewById(R.id.scoreStarBar);
        questionNumberView = findViewById(R.id.questionNumber);
        questionTitleView = findViewById(R.id.questionTitle);
        questionsRecycler = findViewById(R.id.questionsWithAnswersRecycler);
        option1View = findViewById(R.id.option1);
        option2View = findViewById(R.id.option2);
        option3View = findViewById(R.id.option3);
        option4View = findViewById(R.id.option4);
        skipButton = findViewById(R.id.skipButton);
        // The skip button also ends the quiz, because skipQuestion moves to the results after the
        // last question.
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipQuestion();
            }
        });
        shareWidget = findViewById(R.id.shareWidget);
        scoreTextView = findViewById(R.id.scoreTextView);
        scoreResultTextView = findViewById(R.id.scoreResultTextView);
        countdownView = findViewById(R.id.circularCountdown);
        bannerLayout = findViewById(R.id.fb_banner);
        // Read before any option has been restyled, so it holds the layout's original text colors.
        optionTextColors = option1View.getTextColors();

        // The four option views map to slots 0 to 3, the same numbering that answerPositions
        // stores.
        option1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(0,v);
            }
        });

        option2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(1,v);
            }
        });

        option3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(2,v);
            }
        });

        option4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(3,v);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Creates the dialog here too; loadQuiz only builds one when this field is still null.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setTitle("Please wait!");
            loadingDialog.setMessage("Loading Practice Quiz....");
            loadingDialog.setCancelable(false);
        }

        loadQuiz();

        if(preferences == null)
        {
            preferences = new AppPreferences(PracticeActivity.this);
        }

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(PracticeActivity.this);
        }

        analytics.logEvent("practice_quiz_started", null);

        // Shares with no target package, so the chooser lists every app that accepts the share.
        shareWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResults(false, null);
            }
        });
    }

    /**
     * Records a skipped question as wrong. When the current question is the last one (index 9 of
     * 10, so 10 < 10 is false), this goes to the results instead of advancing.
     */
    void skipQuestion() {
        if (currentQuestionIndex + 1 < quizResponse.questions.size()) {
            disableOptions();
            answerResults.add(false);
            showNextQuestion();
        } else {
            answerResults.add(false);
            showResults();
        }
    }
    /**
     * Lets the adapter change its rows for capture, then waits 1000 ms on the current thread's
     * looper before capturing, giving the list time to redraw. Only questionsRecycler is captured.
     * The adapter is restored after either share path.
     */
    public void shareResults(boolean specific, String packageName) {
        resultsAdapter.prepareForCapture();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = captureView(questionsRecycler);
                if (bitmap == null) {
                    shareText(specific, packageName);
                } else {
                    try {
                        shareImage(bitmap, specific, packageName);
                    } catch (Exception e) {
                        shareText(specific, packageName);
                    }
                }
                resultsAdapter.restoreAfterCapture();
            }
        }, 1000);
    }

    /**
     * Compares the tapped slot with the stored slot for the current question. For example, with
     * answerPositions[3] == 1, tapping option2 (slot 1) is correct and raises the score from 30 to
     * 40. Only the tapped view is restyled, with a correct or incorrect background and white text.
     */
    void onOptionSelected(final int selectedOption, final View v) {
        disableOptions();

        if (answerPositions.get(currentQuestionIndex) == selectedOption) {
            v.setBackground(ContextCompat.getDrawable(this,R.drawable.quiz_correct_answer_background));
            answerResults.add(true);
            score = score+10;
            scoreTextView.setText(score + " pts");
        } else {
            v.setBackground(ContextCompat.getDrawable(this,R.drawable.quiz_incorrect_answer_background));
            answerResults.add(false);
        }

        ((TextView) v).setTextColor(getResources().getColor(R.color.white));

        // The 500 ms delay keeps the highlighted answer visible before the next question replaces
        // the texts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the tapped view has its background and text color reset, because it is the
                // only option that was restyled. On the last question, the results view replaces
                // the question view, so no reset is done.
                if (currentQuestionIndex + 1 < quizResponse.questions.size()) {
                    showNextQuestion();
                    v.setBackground(ContextCompat.getDrawable(context,R.drawable.quiz_answers_bg));
                    ((TextView) v).setTextColor(optionTextColors);
                } else {
                    showResults();
                }
            }
        },500);
    }
}
