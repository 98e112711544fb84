/*
 * Binds a mixed list of word cards, retry rows, remove-ads offers, banner ads and loading spinners
 * into a RecyclerView. getItemViewType picks a number from each entry's class, onCreateViewHolder
 * inflates the matching layout and holder for that number, and onBindViewHolder fills the holder
 * by its class. Word cards read SavedWord fields, decode Base64 HTML when encodedContent is set,
 * and open one of two detail screens on tap. Price strings set through updatePrices stay in fields
 * that each remove-ads row reads when bound, and the list reference is shared with the caller
 * until setItems replaces it.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import data.AdPlaceholder;
import data.LoadErrorItem;
import data.SavedWord;
import helium.wordoftheday.learnenglish.vocab.NewMainActivity;
import helium.wordoftheday.learnenglish.vocab.NewWordDetailActivity;
import helium.wordoftheday.learnenglish.vocab.WordDetailActivity;
import helium.wordoftheday.learnenglish.vocab.inhouseadviews.BannerAd;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;
import settings.more.WordOfTheDayFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Mixes five row kinds in one list: a SavedWord, LoadErrorItem, AdPlaceholder or BannerAd object, or a
 * null entry that shows as a loading row.
 */
public class WordCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The three price strings start empty, so remove-ads rows bound before a successful
     * updatePrices call take the last branch of onBindViewHolder and hide all price views.
     */
    String originalPrice = "";
    String finalPrice = "";
    String percentageOff = "";
    /**
     * Shown as-is on every remove-ads row at bind time.
     */
    String captionText = "";

    boolean priceVisible = true;
    /**
     * Chooses the tap target: true opens WordDetailActivity with one word's fields, false opens
     * NewWordDetailActivity with a bundle.
     */
    boolean legacyDetailScreen = true;

    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    private Fragment fragment;
    private ArrayList<Object> items;
    /**
     * When true, each SavedWord.description holds Base64 text that decodes to UTF-8 HTML; when
     * false it is HTML already.
     */
    private boolean encodedContent;

    /**
     * Keeps the caller's list object itself, so changes the caller makes to it appear once a
     * notify method runs.
     */
    public WordCardAdapter(Context context, Activity activity, Fragment fragment, ArrayList<Object> items, boolean encodedContent, String captionText, boolean legacyDetailScreen) {

        this.context = context;
        this.activity = activity;
        this.items = items;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        this.encodedContent = encodedContent;
        this.captionText = captionText;
        this.legacyDetailScreen = legacyDetailScreen;
    }
    /**
     * Converts a "yyyy-MM-dd" date into "dd MMM yyyy".
     */
    private static String formatDate(String originalDate) throws ParseException {
        // SimpleDateFormat uses the default locale, so the month abbreviation follows the device
        // language; a string not matching the input pattern throws ParseException, which the bind
        // code catches to show the raw date.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");
        Date date = input.parse(originalDate);
        return output.format(date);
    }

    private static Spanned toSpanned(String text) {
        // API 24 and later need the two-argument Html.fromHtml; FROM_HTML_MODE_LEGACY keeps the
        // spacing of the older single-argument form used below that level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(text);
    }

    /**
     * Does nothing unless all three strings are non-empty; for a percentage_off of "30" the stored
     * text becomes "(30% off)".
     */
    public void updatePrices(String final_price, String original_price, String percentage_off) {
        if (final_price.length() > 0 && original_price.length() > 0 && percentage_off.length() > 0) {
            priceVisible = true;
            finalPrice = final_price;
            originalPrice = original_price;
            percentageOff = "(" + percentage_off + "% off)";

            // Only positions 1, 11 and 21 are refreshed, each only if the list reaches it; a
            // remove-ads row at any other position shows new prices only when it is bound again.
            if (items != null) {
                if (items.size() > 1) {
                    notifyItemChanged(1);
                }

                if (items.size() > 11) {
                    notifyItemChanged(11);
                }

                if (items.size() > 21) {
                    notifyItemChanged(21);
                }
            }
        }
    }

    /**
     * Replaces the shared list and redraws every row, since no finer change is known.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so getItemViewType and onBindViewHolder are never asked
        // for a position.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The instanceof checks run before the null check, so a null entry falls through to 2
        // (loading) and any other non-null entry is taken as a SavedWord (1) and cast as one when
        // bound.
        if (items.get(position) instanceof LoadErrorItem) {
            return 3;
        } else if (items.get(position) instanceof AdPlaceholder) {
            return 4;
        } else if (items.get(position) instanceof BannerAd) {
            return 5;
        } else if (items.get(position) != null) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WordViewHolder) {
            final WordViewHolder wordHolder = (WordViewHolder) holder;
            // Cycles five backgrounds by position: position 7 gives 7 % 5 + 1 = 3, so
            // background_gradient_3; the same 1 to 5 index is stored in the SavedWord and sent to
            // the legacy detail screen.
            int gradientIndex = holder.getAdapterPosition() % 5 + 1;
            switch (gradientIndex) {
                case 1:
                    wordHolder.backgroundLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_1));
                    break;
                case 2:
                    wordHolder.backgroundLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_2));
                    break;
                case 3:
                    wordHolder.backgroundLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_3));
                    break;
                case 4:
                    wordHolder.backgroundLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_4));
                    break;
                case 5:
                    wordHolder.backgroundLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_gradient_5));
                    break;
            }

            ((SavedWord) items.get(holder.getAdapterPosition())).gradientIndex = gradientIndex;
            wordHolder.titleText.setText(((SavedWord) items.get(holder.getAdapterPosition())).word);
            // Base64 bytes are decoded, built into a UTF-8 string and parsed as HTML; if building
            // the string or setting the text throws, the exception is dropped and contentText
            // keeps the text it had before this bind.
            if (encodedContent) {
                byte[] data = Base64.decode(((SavedWord) items.get(holder.getAdapterPosition())).description, Base64.DEFAULT);
                try {
                    wordHolder.contentText.setText(toSpanned(new String(data, "UTF-8")));
                } catch (Exception ignored) {
                }
            } else {
                wordHolder.contentText.setText(toSpanned(((SavedWord) items.get(holder.getAdapterPosition())).description));
            }
            wordHolder.sourceText.setText(((SavedWord) items.get(holder.getAdapterPosition())).source);

            // Shows the reformatted date when it parses and falls back to the stored date string
            // otherwise.
            try {
                wordHolder.dateText.setText(formatDate(((SavedWord) items.get(holder.getAdapterPosition())).date));
            } catch (Exception ex) {
                wordHolder.dateText.setText(((SavedWord) items.get(holder.getAdapterPosition())).date);
            }

            // The listener reads holder.getAdapterPosition() at tap time rather than the bound
            // position, so it follows the row if items move; the catch below swallows any
            // exception from the lookup, decoding or launch, leaving the tap with no effect.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (legacyDetailScreen) {
                            Intent intent = new Intent(context, WordDetailActivity.class);
                            intent.putExtra("gradientValue", gradientIndex);
                            intent.putExtra("title", ((SavedWord) items.get(holder.getAdapterPosition())).word);
                            // The legacy screen gets the decoded HTML string, not the Base64 text.
                            if (encodedContent) {
                                byte[] data = Base64.decode(((SavedWord) items.get(holder.getAdapterPosition())).description, Base64.DEFAULT);
                                intent.putExtra("description", new String(data, "UTF-8"));
                            } else {
                                intent.putExtra("description", ((SavedWord) items.get(holder.getAdapterPosition())).description);
                            }
                            intent.putExtra("link", ((SavedWord) items.get(holder.getAdapterPosition())).link);
                            intent.putExtra("date", ((SavedWord) items.get(holder.getAdapterPosition())).date);
                            intent.putExtra("source", ((SavedWord) items.get(holder.getAdapterPosition())).source);
                            intent.putExtra("audioLink", ((SavedWord) items.get(holder.getAdapterPosition())).audioLink);
                            intent.putExtra("id", ((SavedWord) items.get(holder.getAdapterPosition())).id);

                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, NewWordDetailActivity.class);
                            final Bundle bundle = new Bundle();
                            // Position of the tapped row in the adapter list, sent with the word's
                            // id.
                            final int currentWord = holder.getAdapterPosition();
                            // Lists of up to 30 items are passed in the bundle, without banner ad
                            // views, which cannot be serialized. Longer ones only set useFile, so
                            // the detail screen must load the words another way; this keeps the
                            // Intent small.
                            if (items.size() <= 30) {
                                // The copy keeps every entry that is not a BannerAd, including
                                // nulls, LoadErrorItem and AdPlaceholder entries.
                                ArrayList<Object> words = new ArrayList<>();
                                for (Object item : items) {
                                    if (!(item instanceof BannerAd)) {
                                        words.add(item);
                                    }
                                }
                                bundle.putSerializable("words", words);
                                bundle.putBoolean("useFile", false);
                            } else {
                                bundle.putBoolean("useFile", true);
                            }
                            bundle.putInt("wordId", ((SavedWord) items.get(holder.getAdapterPosition())).id);
                            bundle.putInt("currentWord", currentWord);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            // Recycled holders may still show a full star from an earlier row, so each bind resets
            // the off image; a tap changes only this view's image and writes nothing to the
            // SavedWord.
            wordHolder.bookmarkButton.setImageResource(android.R.drawable.btn_star_big_off);
            wordHolder.bookmarkButton.setOnClickListener(v -> {
                wordHolder.bookmarkButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full));
            });

        } else if (holder instanceof RemoveAdsViewHolder) {
            // The cast requires the adapter to have been built with a NewMainActivity, or a tap
            // throws ClassCastException.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewMainActivity) activity).showPurchaseDialog();
                }
            });

            // Full discount display needs both strings set, no comma in the original price, and
            // trimmed original and final prices that differ; an original of "$4.99" with a final
            // of "$2.99" shows the struck-through original, the percentage and the final price.
            if (originalPrice.length() > 0 && percentageOff.length() > 0 && !originalPrice.contains(",") && !originalPrice.trim().equals(finalPrice.trim())) {
                ((RemoveAdsViewHolder) holder).originalPriceText.setText(originalPrice);
                ((RemoveAdsViewHolder) holder).percentageOffText.setText(percentageOff);

                ((RemoveAdsViewHolder) holder).originalPriceText.setVisibility(View.VISIBLE);
                ((RemoveAdsViewHolder) holder).percentageOffText.setVisibility(View.VISIBLE);
                ((RemoveAdsViewHolder) holder).lifetimePriceHolder.setVisibility(View.VISIBLE);

                // finalPrice is not part of the condition above, so it is set only when non-empty
                // and otherwise keeps what the layout already holds.
                if (finalPrice.length() > 0) {
                    ((RemoveAdsViewHolder) holder).finalPriceText.setText(finalPrice);
                }
            } else if (originalPrice.length() > 0 && percentageOff.length() > 0 && (originalPrice.contains(",") || originalPrice.trim().equals(finalPrice.trim()))) {
                ((RemoveAdsViewHolder) holder).originalPriceText.setVisibility(View.GONE);
                ((RemoveAdsViewHolder) holder).percentageOffText.setVisibility(View.GONE);
                ((RemoveAdsViewHolder) holder).lifetimePriceHolder.setVisibility(View.VISIBLE);

                if (finalPrice.length() > 0) {
                    ((RemoveAdsViewHolder) holder).finalPriceText.setText(finalPrice);
                }
            } else {
                ((RemoveAdsViewHolder) holder).originalPriceText.setVisibility(View.GONE);
                ((RemoveAdsViewHolder) holder).percentageOffText.setVisibility(View.GONE);
                ((RemoveAdsViewHolder) holder).lifetimePriceHolder.setVisibility(View.GONE);
            }
            ((RemoveAdsViewHolder) holder).captionText.setText(captionText);
        } else if (holder instanceof AdViewHolder) {
            // A BannerAd is a View, and a View can have only one parent, so the container is
            // cleared and the ad is detached from any earlier container before being added;
            // addView would throw IllegalStateException otherwise.
            BannerAd ad = (BannerAd) items.get(holder.getAdapterPosition());
            ((AdViewHolder) holder).adContainer.removeAllViews();
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            ((AdViewHolder) holder).adContainer.addView(ad);
        } else if (holder instanceof RetryViewHolder) {
            // Needs the fragment passed to the constructor to be a WordOfTheDayFragment;
            // loadMore(true) asks it to fetch again.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WordOfTheDayFragment) fragment).loadMore(true);
                }
            });
        } else {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the numbers from getItemViewType to layouts: type 4, an AdPlaceholder, gets the
        // remove-ads layout, and type 2 (null entries) plus any unknown number get the loading
        // layout.
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.layout_wordcard2, parent, false);
            return new WordViewHolder(v);
        } else if (viewType == 3) {
            View v = inflater.inflate(R.layout.template_retry, parent, false);
            return new RetryViewHolder(v);
        } else if (viewType == 4) {
            View v = inflater.inflate(R.layout.layout_remove_ads_holder, parent, false);
            return new RemoveAdsViewHolder(v);
        } else if (viewType == 5) {
            View v = inflater.inflate(R.layout.inhouse_ad_holder, parent, false);
            return new AdViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
    }

    /**
     * Holds the views of layout_wordcard2; backgroundLayout receives the gradient chosen from the
     * row's position.
     */
    private class WordViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView contentText;
        TextView dateText;
        TextView sourceText;
        ImageView bookmarkButton;
        LinearLayout backgroundLayout;

        private WordViewHolder(View v) {
            super(v);
            backgroundLayout = v.findViewById(R.id.backgroundLinear);
            titleText = v.findViewById(R.id.titleTextView);
            contentText = v.findViewById(R.id.contentTextView);
            dateText = v.findViewById(R.id.date);
            sourceText = v.findViewById(R.id.source);
            bookmarkButton = v.findViewById(R.id.bookmarkButton);
        }
    }

    private class RetryViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        RetryViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    private class RemoveAdsViewHolder extends RecyclerView.ViewHolder {
        /**
         * These field initializers run after super(v) returns, so itemView is already set when
         * findViewById is called.
         */
        TextView originalPriceText = itemView.findViewById(R.id.originalPrice);
        TextView finalPriceText = itemView.findViewById(R.id.finalPrice);
        TextView percentageOffText = itemView.findViewById(R.id.percentageOff);
        FlexboxLayout lifetimePriceHolder = itemView.findViewById(R.id.lifetimePriceHolder);
        TextView captionText = itemView.findViewById(R.id.captionText);

        RemoveAdsViewHolder(View v) {
            super(v);
            // The strike-through flag is added once at creation, so the original price appears
            // crossed out in every bind that shows it.
            originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Card that receives the BannerAd view on each bind.
         */
        CardView adContainer;

        AdViewHolder(View v) {
            super(v);
            adContainer = itemView.findViewById(R.id.cardView);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        LoadingViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }
}
