/*
 * Binds a mixed list to word cards and pro-offer cards in a RecyclerView: each bind picks the
 * layout's word half for a SavedWord with a non-empty word and the offer half for any other item.
 * Word cards decode and render the HTML description, reformat the date, pick one of five
 * gradients, and wire favorite, share, speech and read-more actions that call back into the
 * hosting NewWordDetailActivity. Offer cards show prices pushed in through setPrices and the plan
 * chosen in selectedPlan, and start a purchase through the activity. selectedPlan, the price
 * strings and progressVisible are shared by every offer row, so the setters rebind positions 1, 11
 * and 21 to show new values.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import adapters.RecyclerAdapter;
import data.SavedWord;

/**
 * Both kinds of item use one view type and one inflated layout; onBindViewHolder shows one half
 * and hides the other, so every bind must set both halves' visibility or a recycled holder keeps
 * the wrong half.
 */
public class WordDetailAdapter extends RecyclerAdapter<WordDetailAdapter.WordDetailViewHolder> {

    /**
     * Stored as passed in, without a copy, so the caller's changes to this list appear only after
     * the matching notify call.
     */
    private ArrayList<Object> items;
    private Activity activity;
    /**
     * Used for drawables, analytics, toasts and starting activities; onCreateViewHolder uses the
     * parent's context instead.
     */
    Context context;
    /**
     * Holds the lookups for both the word card and the offer card, because both live in the one
     * inflated layout.
     */
    public class WordDetailViewHolder extends RecyclerView.ViewHolder {
        LinearLayoutCompat removeAdsView, wordCardView, parentLayout;
        CustomTextView wordView;
        LinearLayoutCompat topBarControls;
        ImageView emptyStar, fullStar, ttsImage, ttsTurtleImage;
        ImageView shareWord;
        TextView readMoreButton, description, descriptionForScreenshot, dateView, sourceView;
        LinearLayout saveToFavorites;
        LinearLayout upperHalf;
        /**
         * The displayed word with its part-of-speech suffix cut off by stripPartOfSpeech; this is
         * the text sent to speech, not the label shown.
         */
        String cleanWord;
        ImageView closeButton;

        TextView monthlyPriceTv;
        TextView lifetimeFullPriceTv;
        TextView lifetimePriceTv;
        TextView unlockButtonPricingTv;
        CustomTextView heading;
        CustomTextView quizAccessTextView;

        RadioButton monthlyRadio;
        RadioButton lifetimeRadio;
        LinearLayout monthlyPack;
        LinearLayout lifetimePack;
        LinearLayout unlockProButton;
        /**
         * Covers the offer card while a purchase is in progress; its visibility follows
         * progressVisible on each bind.
         */
        public View progressOverlay;

        /**
         * Every id looked up here must exist in worddetailcard_individual, or the later calls on
         * that field throw a NullPointerException.
         */
        public WordDetailViewHolder(@NonNull View itemView) {
            super(itemView);

            removeAdsView = itemView.findViewById(R.id.removeAdsView);
            wordCardView = itemView.findViewById(R.id.wordCardView);
            parentLayout = itemView.findViewById(R.id.parentLayout);
            wordView = itemView.findViewById(R.id.wordView);
            topBarControls = itemView.findViewById(R.id.topBarControls);
            emptyStar = itemView.findViewById(R.id.emptyStar);
            fullStar = itemView.findViewById(R.id.fullStar);
            ttsImage = itemView.findViewById(R.id.ttsImage);
            ttsTurtleImage = itemView.findViewById(R.id.ttsTurtleImage);
            shareWord = itemView.findViewById(R.id.shareWord);
            readMoreButton = itemView.findViewById(R.id.readMoreButton);
            description = itemView.findViewById(R.id.description);
            descriptionForScreenshot = itemView.findViewById(R.id.descriptionForScreenshot);
            saveToFavorites = itemView.findViewById(R.id.saveToFavorites);
            dateView = itemView.findViewById(R.id.dateView);
            sourceView = itemView.findViewById(R.id.sourceView);
            upperHalf = itemView.findViewById(R.id.upperHalf);
            closeButton = itemView.findViewById(R.id.closeButton);

            monthlyPriceTv = itemView.findViewById(R.id.monthlyPriceTv);
            lifetimeFullPriceTv = itemView.findViewById(R.id.lifetimeFullPriceTv);
            lifetimePriceTv = itemView.findViewById(R.id.lifetimePriceTv);
            unlockButtonPricingTv = itemView.findViewById(R.id.unlockButtonPricingTv);

            monthlyRadio = itemView.findViewById(R.id.monthlyRadio);
            lifetimeRadio = itemView.findViewById(R.id.lifetimeRadio);
            monthlyPack = itemView.findViewById(R.id.monthlyPack);
            lifetimePack = itemView.findViewById(R.id.lifetimePack);
            unlockProButton = itemView.findViewById(R.id.unlockProButton);
            progressOverlay = itemView.findViewById(R.id.progress_overlay);
            heading = itemView.findViewById(R.id.heading);
            quizAccessTextView = itemView.findViewById(R.id.quizAccessTextView);


            // Casts the activity, so this adapter works only when hosted by NewWordDetailActivity;
            // any other Activity makes the click throw ClassCastException.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewWordDetailActivity) activity).onBackPressed();
                }
            });
        }
    }

    /**
     * Only positions 1, 11 and 21 are rebound, so an offer row at any other position keeps its
     * overlay until it is rebound for another reason.
     */
    public void hideProgress(){
        progressVisible = false;
        notifyItemChanged(1);
        notifyItemChanged(11);
        notifyItemChanged(21);
    }

    /**
     * Sets the flag before notifying so the rebinds at 1, 11 and 21 read the new value and show
     * the overlay.
     */
    public void showProgress(){
        progressVisible = true;
        notifyItemChanged(1);
        notifyItemChanged(11);
        notifyItemChanged(21);
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and up matches the behavior of the one-argument fromHtml
     * used on older releases, so text renders alike on both.
     */
    public static Spanned toSpanned(String value)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(value);
    }

    /**
     * The activity must be a NewWordDetailActivity, since click handlers and bind cast it to reach
     * tts, favorites and purchase.
     */
    public WordDetailAdapter(Activity activity, Context context, ArrayList<Object> items)
    {
        this.items = items;
        this.activity = activity;
        this.context = context;
    }

    /**
     * Empty strings mean no price is known yet; the offer bind then leaves those text views
     * unchanged.
     */
    String monthlyPrice = "";
    String priceText = "";
    String priceDetail = "";
    String lifetimePrice = "";
    String priceNote = "";
    String lifetimeFullPrice = "";
    // 1 = monthly plan, 120 = lifetime plan
    int selectedPlan = 1;

    /**
     * Rebinds the same three fixed positions as the progress methods, so prices appear only on
     * offer rows at 1, 11 or 21 without a wider refresh.
     */
    public void setPrices(String monthlyPrice, String lifetimePrice, String lifetimeFullPrice){
        this.monthlyPrice = monthlyPrice;
        this.lifetimePrice = lifetimePrice;
        this.lifetimeFullPrice = lifetimeFullPrice;
        notifyItemChanged(1);
        notifyItemChanged(11);
        notifyItemChanged(21);
    }

    /**
     * Shared by all offer rows; read only during bind, so changing it needs a rebind to take
     * effect.
     */
    boolean progressVisible = false;

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself; viewType is
     * ignored since both card kinds share one layout.
     */
    @NonNull
    @Override
    public WordDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View wordDetailView = LayoutInflater.from(context).inflate(R.layout.worddetailcard_individual, parent, false);
        return new WordDetailViewHolder(wordDetailView);
    }

    /**
     * The view must already be laid out, since Bitmap.createBitmap throws IllegalArgumentException
     * for a zero width or height.
     */
    public static Bitmap captureView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Drawable d = v.getBackground();
        // Without a background drawable the bitmap would stay transparent under the view, so it is
        // filled white first and the PNG gets a solid backdrop.
        if (d!=null) d.draw(c);
        else c.drawColor(Color.WHITE);
        v.draw(c);
        return b;
    }

    /**
     * Used only around the screenshot in the share handler, so the shared image shows the card
     * without its buttons.
     */
    private void hideCardControls(WordDetailViewHolder holder){
        holder.topBarControls.setVisibility(View.GONE);
        holder.ttsImage.setVisibility(View.GONE);
        holder.ttsTurtleImage.setVisibility(View.GONE);
        holder.readMoreButton.setVisibility(View.GONE);
        holder.closeButton.setVisibility(View.GONE);
    }

    /**
     * Undoes hideCardControls; it must run right after the capture, including when capture
     * succeeds, or the card keeps its buttons hidden.
     */
    private void showCardControls(WordDetailViewHolder holder){
        holder.topBarControls.setVisibility(View.VISIBLE);
        holder.ttsImage.setVisibility(View.VISIBLE);
        holder.ttsTurtleImage.setVisibility(View.VISIBLE);
        holder.readMoreButton.setVisibility(View.VISIBLE);
        holder.closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the adapter-wide selectedPlan, so a choice made on one offer row is what
     * startPurchase receives from any row and what other rows show when rebound.
     */
    private void selectMonthlyPlan(WordDetailViewHolder holder, int position){
        selectedPlan = 1;
        holder.monthlyRadio.setChecked(true);
        holder.lifetimeRadio.setChecked(false);
        holder.heading.setText("3-days free trial, cancel anytime");

            holder.monthlyPack.setBackground(ContextCompat.getDrawable(context, R.drawable.pro_background_selected));
            holder.lifetimePack.setBackground(ContextCompat.getDrawable(context, R.drawable.pro_background));

        // Reads monthlyPrice at click or bind time; before setPrices runs, the price part is
        // empty.
        holder.unlockButtonPricingTv.setText("3-days free trial, then "+monthlyPrice+" per month");
    }

    /**
     * Sets the plan code 120 that the unlock button forwards to startPurchase, and swaps the
     * selected background onto the lifetime pack.
     */
    private void selectLifetimePlan(WordDetailViewHolder holder, int position){
        selectedPlan = 120;
        holder.lifetimeRadio.setChecked(true);
        holder.monthlyRadio.setChecked(false);
        holder.heading.setText("pay only once, get pro for life");
            holder.lifetimePack.setBackground(ContextCompat.getDrawable(context, R.drawable.pro_background_selected));
            holder.monthlyPack.setBackground(ContextCompat.getDrawable(context, R.drawable.pro_background));

        holder.unlockButtonPricingTv.setText("no free trial, pay once, get pro forever");
    }

    /**
     * A SavedWord whose trimmed-or-not word is non-empty gets the word half; anything else,
     * including an empty word, falls through to the offer half via collapseAndShowAdView.
     */
    @Override
    public void onBindViewHolder(@NonNull WordDetailViewHolder holder, int position) {
        Object item = items.get(position);
        SavedWord word;
        boolean collapseAndShowAdView = true;

        // Clipping to the outline keeps children inside the layout's shaped background, such as
        // rounded corners.
        holder.parentLayout.setClipToOutline(true);

        // Both halves' visibility is set explicitly so a holder recycled from an offer row shows
        // the word half correctly.
        if (item instanceof SavedWord && ((SavedWord) item).word.length() > 0) {
            word = (SavedWord) item;
            holder.wordCardView.setVisibility(View.VISIBLE);
            holder.removeAdsView.setVisibility(View.GONE);
            String descText = "";
            try {
                // The description is stored as Base64 of UTF-8 HTML; it is decoded, trimmed and
                // rendered as HTML in both the visible text and the copy used for screenshots.
                byte[] data = Base64.decode(word.description.trim(), Base64.DEFAULT);
                descText = new String(data, "UTF-8");
                holder.description.setText(toSpanned(descText.trim()));
                holder.descriptionForScreenshot.setText(toSpanned(descText.trim()));
            } catch (UnsupportedEncodingException e) {
                // Reached only when the UTF-8 charset is reported unsupported; the raw stored text
                // is then rendered as HTML.
                holder.description.setText(toSpanned(word.description.trim()));
                holder.descriptionForScreenshot.setText(toSpanned(word.description.trim()));
            }
            String formatedDate = "";
            try {
                // Converts a yyyy-MM-dd string to day, short month name and year, the month name
                // following the default locale; text that does not parse is shown trimmed as
                // stored.
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(word.date.trim());
                formatedDate = new SimpleDateFormat("dd MMM yyyy").format(date);

            } catch (ParseException e) {
                formatedDate = word.date.trim();
            }
            // Cycles five gradients by position, for example position 7 gives 7 % 5 + 1 = 3 and so
            // background_gradient_3; read-more passes the same number on so the web page matches
            // the card.
            int gradientValue = position % 5 + 1;
            switch (gradientValue) {
                case 1:
                    holder.readMoreButton.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_1));
                    holder.upperHalf.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_1));
                    break;
                case 2:
                    holder.readMoreButton.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_2));
                    holder.upperHalf.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_2));
                    break;
                case 3:
                    holder.readMoreButton.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_3));
                    holder.upperHalf.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_3));
                    break;
                case 4:
                    holder.readMoreButton.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_4));
                    holder.upperHalf.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_4));
                    break;
                case 5:
                    holder.readMoreButton.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_5));
                    holder.upperHalf.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_5));
                    break;
            }

            // cleanWord is refreshed on every bind so a recycled holder speaks the word it now
            // shows.
            holder.cleanWord = stripPartOfSpeech(word.word.trim());
            holder.wordView.setText(word.word.trim());
            holder.sourceView.setText(word.source.trim());
            holder.dateView.setText(formatedDate.trim());

            // Tells the activity to toggle, then flips the two stars locally instead of rebinding;
            // the next bind resyncs them from isFavorite.
            holder.saveToFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewWordDetailActivity) activity).toggleFavorite(word);
                    if (holder.emptyStar.getVisibility() == View.VISIBLE) {
                        holder.emptyStar.setVisibility(View.GONE);
                        holder.fullStar.setVisibility(View.VISIBLE);
                    } else {
                        holder.emptyStar.setVisibility(View.VISIBLE);
                        holder.fullStar.setVisibility(View.GONE);
                    }
                }
            });

            // Logs a share event, captures the card as a PNG in the external cache, grants read
            // and write access on its content Uri, and opens a chooser with the image and promo
            // text; any exception, including one rethrown from writing the file, ends in the error
            // toast.
            holder.shareWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("word", word.word);
                        bundle.putString("source", word.source);
                        FirebaseAnalytics.getInstance(context).logEvent("word_share_started", bundle);

                        // Screenshot the card without its controls
                        hideCardControls(holder);
                        // The capture happens between hide and show so the image omits the
                        // buttons; showCardControls runs before the file is written, so a write
                        // failure still leaves controls visible.
                        Bitmap bitmap = captureView(holder.parentLayout);
                        showCardControls(holder);
                        if (bitmap != null) {

                            File imagePath = new File(activity.getExternalCacheDir()+"Image.png");
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(imagePath + "");
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                            } catch (Exception e) {
                                // An image that was not written is not shared; the outer catch
                                // shows the toast.
                                e.printStackTrace();
                                throw e;
                            }

                            // The authority is the package name plus .provider, which must match a
                            // FileProvider declared for this app with a path covering the cache
                            // file, or getUriForFile throws and the toast shows.
                            final Uri contentUri = FileProvider.getUriForFile(context, activity.getPackageName()+".provider", imagePath);
                            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            // Grants the Uri to every activity that can take the share intent,
                            // since the chooser's target is not known in advance.
                            List<ResolveInfo> resInfoList =activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                activity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            // Putting the Uri in ClipData as well as EXTRA_STREAM lets the grant
                            // flags on the intent apply to it when passed through the chooser.
                            shareIntent.setClipData(ClipData.newRawUri("", contentUri));
                            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            String shareTitle = "The best French vocabulary builder app : https://vocabapp.example/french";
                            String wordText = word.word;
                            String shareText = "Learn new French words like \""+wordText + "\" every day and sound smarter. Get the best app to enhance your vocabulary : ";
                            shareText += "https://vocabapp.example/french";
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(shareIntent, "Share Via"));
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "Error sharing word. Please try again later!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Speaks cleanWord in French at normal rate; QUEUE_ADD appends to anything already
            // speaking, so repeated taps play one after another, and any exception from the shared
            // engine shows a toast.
            holder.ttsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("word", word.word.trim());
                    bundle.putString("source", word.source);
                    FirebaseAnalytics.getInstance(context).logEvent("tts_clicked", bundle);

                    try {
                        ((NewWordDetailActivity) activity).tts.setLanguage(new Locale("fr", "FR"));
                        ((NewWordDetailActivity) activity).tts.setSpeechRate(1.0f);
                        ((NewWordDetailActivity) activity).tts.speak(holder.cleanWord, TextToSpeech.QUEUE_ADD, null, "1407678");
                    } catch (Exception e) {
                        Toast.makeText(context, "Couldn't speak! Please check your locale settings and try again!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Same as the normal speech button but at rate 0.4 for slow pronunciation, with its
            // own utterance id.
            holder.ttsTurtleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("word", word.word.trim());
                    bundle.putString("source", word.source.trim());
                    FirebaseAnalytics.getInstance(context).logEvent("tts_turtle_clicked", bundle);

                    try {
                        ((NewWordDetailActivity) activity).tts.setLanguage(new Locale("fr", "FR"));
                        ((NewWordDetailActivity) activity).tts.setSpeechRate(0.4f);
                        ((NewWordDetailActivity) activity).tts.speak(holder.cleanWord, TextToSpeech.QUEUE_ADD, null, "1407679");
                    } catch (Exception e) {
                        Toast.makeText(context, "Couldn't speak! Please check your locale settings and try again!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            holder.readMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("word", word.word.trim());
                    bundle.putString("source", word.source.trim());
                    FirebaseAnalytics.getInstance(context).logEvent("read_more_clicked", bundle);

                    // Opens the word's link in WebViewActivity with the card's gradient number,
                    // using the position captured when this row was bound.
                    Intent webViewIntent = new Intent(context, WebViewActivity.class);
                    webViewIntent.putExtra("gradientValue", position % 5 + 1);
                    webViewIntent.putExtra("url", word.link);
                    context.startActivity(webViewIntent);
                }
            });

            // Sets the initial star from the activity's favorite record for this word id, since
            // the click handler only flips what is already shown.
            if (((NewWordDetailActivity) activity).isFavorite(word.id)) {
                holder.emptyStar.setVisibility(View.GONE);
                holder.fullStar.setVisibility(View.VISIBLE);
            } else {
                holder.emptyStar.setVisibility(View.VISIBLE);
                holder.fullStar.setVisibility(View.GONE);
            }

            // Marks this row as a word card so the offer half below is skipped.
            collapseAndShowAdView = false;
        }

        // Hides the quiz access text and word card and shows the offer; the overlay and plan
        // selection are recomputed from shared state on each bind.
        if(collapseAndShowAdView){
            holder.quizAccessTextView.setVisibility(View.GONE);
            holder.wordCardView.setVisibility(View.GONE);
            holder.removeAdsView.setVisibility(View.VISIBLE);

            // An empty price leaves the layout's or a recycled row's text in place, so prices
            // appear only after setPrices supplies them.
            if(monthlyPrice.length()>0){
                holder.monthlyPriceTv.setText(""+monthlyPrice+" per month");
            }

            // The full price is shown only when it differs from the lifetime price after trimming,
            // so no struck-through duplicate appears when there is no discount.
            if(lifetimeFullPrice.length()>0 && !lifetimePrice.trim().equals(lifetimeFullPrice.trim())){
                holder.lifetimeFullPriceTv.setText(" "+lifetimeFullPrice+" ");
                holder.lifetimeFullPriceTv.setVisibility(View.VISIBLE);
            }else{
                holder.lifetimeFullPriceTv.setVisibility(View.GONE);
            }

            // OR-ing the flag keeps the other paint flags and is harmless when repeated on a
            // recycled view.
            holder.lifetimeFullPriceTv.setPaintFlags(holder.lifetimeFullPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if(lifetimePrice.length()>0){
                holder.lifetimePriceTv.setText(lifetimePrice);
            }

            // Any selectedPlan other than 1 shows the lifetime plan, so the selection survives
            // rebinds and scrolling.
            if(selectedPlan == 1){
                selectMonthlyPlan(holder, position);
            }else{
                selectLifetimePlan(holder, position);
            }

            // Both the pack and its radio button select the plan, so a tap anywhere on the option
            // has the same effect.
            holder.monthlyPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMonthlyPlan(holder, position);
                }
            });

            holder.monthlyRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMonthlyPlan(holder, position);
                }
            });

            holder.lifetimePack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLifetimePlan(holder, position);
                }
            });

            holder.lifetimeRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLifetimePlan(holder, position);
                }
            });

            // Passes the current selectedPlan, 1 for monthly or 120 for lifetime, to the activity
            // at click time, not the value at bind time.
            holder.unlockProButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewWordDetailActivity) activity).startPurchase(selectedPlan);
                }
            });

            // Set on every offer bind so a recycled holder does not keep an overlay from an
            // earlier purchase state.
            if(progressVisible){
                holder.progressOverlay.setVisibility(View.VISIBLE);
            }else{
                holder.progressOverlay.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Cuts a headword before its part-of-speech marker; each cut is taken from the original word
     * at the marker's first index, and a trailing comma is dropped at the end, so "aller, v."
     * becomes "aller," and then "aller".
     */
    public String stripPartOfSpeech(String word){
        String cleanWordText = word;
        if(word.contains(" n.")){
            cleanWordText = word.substring(0, word.indexOf(" n."));
        }
        if(cleanWordText.contains(" v.")){
            cleanWordText = word.substring(0, word.indexOf(" v."));
        }
        if(cleanWordText.contains(" adj.")){
            cleanWordText = word.substring(0, word.indexOf(" adj."));
        }
        if(cleanWordText.contains(" adv.")){
            cleanWordText = word.substring(0, word.indexOf(" adv."));
        }
        // Comma forms with no space are checked after the spaced forms and only if the current
        // result still contains them, so the earliest-matching earlier cut usually removes them
        // first.
        if(cleanWordText.contains(",n.")){
            cleanWordText = word.substring(0, word.indexOf(",n."));
        }
        if(cleanWordText.contains(",v.")){
            cleanWordText = word.substring(0, word.indexOf(",v."));
        }
        if(cleanWordText.contains(",adj.")){
            cleanWordText = word.substring(0, word.indexOf(",adj."));
        }
        if(cleanWordText.contains(",adv.")){
            cleanWordText = word.substring(0, word.indexOf(",adv."));
        }
        if(cleanWordText.contains(",n. and adj.")){
            cleanWordText = word.substring(0, word.indexOf(",n. and adj."));
        }

        // These branches test for the comma-and-space form but cut at the space-prefixed marker in
        // the original word, leaving the comma for the final step to remove.
        if(cleanWordText.contains(", n.")){
            cleanWordText = word.substring(0, word.indexOf(" n."));
        }
        if(cleanWordText.contains(", v.")){
            cleanWordText = word.substring(0, word.indexOf(" v."));
        }
        if(cleanWordText.contains(", adj.")){
            cleanWordText = word.substring(0, word.indexOf(" adj."));
        }
        if(cleanWordText.contains(", adv.")){
            cleanWordText = word.substring(0, word.indexOf(" adv."));
        }
        if(cleanWordText.contains(", n. and adj.")){
            cleanWordText = word.substring(0, word.indexOf(" n. and adj."));
        }

        // Removes one trailing comma left by a cut at a spaced marker; a word with no marker and
        // no trailing comma is returned unchanged.
        if(cleanWordText.endsWith(",")){
            cleanWordText = cleanWordText.substring(0, cleanWordText.length()-1);
        }
        return cleanWordText;
    }
}
