/*
 * Supplies the rows of the home-screen word list widget. When the host asks for a data refresh,
 * the factory fetches a word list over the network and parses it with Gson. It picks a regional or
 * default API client based on the device's country code. The host then calls getCount, getViewAt
 * and getItemId, which read the same words list. Each row gets one of five layouts and a fill-in
 * intent carrying the word's fields, which merges with the click template set by WordsWidget.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.feed.AppInstallUtils;

import data.SavedWord;
import data.WordListResponse;

import api.ApiClient;
import api.ApiService;

public class WordWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WordListFactory(this.getApplicationContext(), intent);
    }

    /**
     * Serves the rows for one widget. onDataSetChanged fills words from the network, and the
     * collection callbacks read words by position.
     */
    class WordListFactory implements RemoteViewsFactory {
        private Context context;
        private int widgetId;
        /**
         * Starts empty, so getCount is 0 and the widget's empty view shows until a fetch succeeds.
         * A failed or empty fetch leaves the previous list in place.
         */
        ArrayList<SavedWord> words = new ArrayList<>();
        ApiService defaultApi;
        ApiService regionalApi;
        String countryCode;
        ArrayList<String> countryCodes;

        WordListFactory(Context context, Intent intent) {
            this.context = context;
            // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id.
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {

        }

        private String formatDate(String date) throws ParseException {
            // Parses yyyy-MM-dd and reformats it as day, abbreviated month name and year. A
            // ParseException propagates so that getViewAt can show the raw string instead.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date mDate = sdf.parse(date);
            sdf = new SimpleDateFormat("dd MMM yyyy");
            return sdf.format(mDate);
        }

        private void loadWords() throws Exception {
            int timestamp = AppInstallUtils.currentTimeSeconds();
            // Sends the current time in seconds plus a hash built from it by AppInstallUtils.
            // execute runs the call synchronously, which suits onDataSetChanged because the host
            // runs that callback off the main thread.
            String source = getApi().getWords(timestamp, AppInstallUtils.buildTokenHash(context, timestamp)).execute().body().string();
            WordListResponse response = new Gson().fromJson(source, WordListResponse.class);
            // Only a non-empty response replaces the list. clear followed by addAll keeps the same
            // list object.
            if (response.words.size() > 0) {
                if (words == null) {
                    words = new ArrayList<>();
                }
                words.clear();
                words.addAll(response.words);

            }
        }

        public ApiService getDefaultApi() {
            // Created on first use and reused afterwards.
            if (defaultApi == null) {
                defaultApi = ApiClient.getDefaultClient().create(ApiService.class);
            }
            return defaultApi;
        }

        public ApiService getApi() {
            if (countryCodes == null) {
                countryCodes = new ArrayList<>();
                countryCodes.add("us");
                countryCodes.add("ca");
                countryCodes.add("br");
                countryCodes.add("mx");
                countryCodes.add("co");
                countryCodes.add("ar");
                countryCodes.add("pe");
                countryCodes.add("ve");
                countryCodes.add("cl");
                countryCodes.add("ec");
                countryCodes.add("gt");
                countryCodes.add("cu");
                countryCodes.add("do");
                countryCodes.add("ht");
                countryCodes.add("pr");
                countryCodes.add("jm");
                countryCodes.add("tt");
                countryCodes.add("gy");
                countryCodes.add("bs");
                countryCodes.add("bz");
                countryCodes.add("bb");
                countryCodes.add("gy");
            }

            // Countries in the list use the regional client and all others use the default one.
            // Each client is built once and cached.
            if (countryCodes.contains(getCountryCode())) {
                if (regionalApi == null) {

                    regionalApi = ApiClient.getRegionalClient().create(ApiService.class);

                }
                return regionalApi;

            } else {
                return getDefaultApi();

            }
        }

        public String getCountryCode() {
            // Tries the SIM country first, then the network country, then falls back to in. The
            // value is cached in countryCode, so the lookups run only until a non-empty value is
            // stored.
            if (countryCode == null || countryCode.trim().length() <= 0) {
                try {
                    // getSystemService is called on the enclosing service, since the factory is an
                    // inner class.
                    countryCode =  ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (countryCode == null || countryCode.trim().length() <= 0) {
                try {
                    countryCode =  ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    countryCode = "in";
                }
            }
            if (countryCode == null || countryCode.trim().length() <= 0) {
                countryCode = "in";
            }
            // Lowercased because countryCodes holds lowercase codes and contains compares strings
            // exactly.
            return countryCode.toLowerCase();
        }

        @Override
        public void onDataSetChanged() {
            try {
                // Any failure is swallowed, so words keeps whatever it held before.
                loadWords();
            } catch (Exception e) {

            }
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // Shows at most 7 rows: with 10 words only the first 7 appear, and with 3 words all 3
            // appear.
            return Math.min(words.size(), 7);

        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Cycles through the five layouts word_widget_item_1 to word_widget_item_5. Position 0
            // uses 1, position 4 uses 5, position 5 returns to 1, and position 6 uses 2.
            int layoutId = (position % 5) + 1;
            int id = context.getResources().getIdentifier("word_widget_item_" + layoutId, "layout", context.getPackageName());
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    id);
            remoteViews.setTextViewText(R.id.titleTextView, words.get(position).word);
            remoteViews.setTextViewText(R.id.source, words.get(position).source);
            try {
                remoteViews.setTextViewText(R.id.date, formatDate(words.get(position).date));
            } catch (Exception e) {
                // When the date does not match yyyy-MM-dd, the stored text is shown unchanged.
                remoteViews.setTextViewText(R.id.date, words.get(position).date);
            }
            Intent fillInIntent = new Intent();
            // These extras merge into the template intent that WordsWidget sets on the list, so a
            // tap opens NewMainActivity with this word's data. gradientValue carries the same 1 to
            // 5 layout number used for the row.
            fillInIntent.putExtra("openedFromWidget", true);
            fillInIntent.putExtra("gradientValue", layoutId);
            fillInIntent.putExtra("title", words.get(position).word);
            fillInIntent.putExtra("description", words.get(position).description);
            fillInIntent.putExtra("link", words.get(position).link);
            fillInIntent.putExtra("date", words.get(position).date);
            fillInIntent.putExtra("source", words.get(position).source);
            fillInIntent.putExtra("audioLink", words.get(position).audioLink);
            fillInIntent.putExtra("id", words.get(position).id);
            remoteViews.setOnClickFillInIntent(R.id.cardView, fillInIntent);
            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every distinct layout getViewAt can return, which is five.
            return 5;
        }

        @Override
        public long getItemId(int i) {
            // Returns the word id, which together with hasStableIds lets the host keep rows
            // matched across refreshes.
            return words.get(i).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
