/*
 * Drives the word list widget on the home screen. For each widget instance, updateWidget builds
 * the widget's views and binds the list to WordWidgetService. It sets a click template for rows, a
 * tap target on the top bar that opens NewMainActivity, and an empty view that sends a refresh
 * broadcast. onReceive handles that refresh and standard update broadcasts by asking every
 * instance to reload its list data.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

public class WordsWidget extends AppWidgetProvider {
    /**
     * Set anew on each updateWidget call and shared by the two PendingIntents built there.
     */
    int pendingFlags;

    private PendingIntent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);

        int flags = 0;

        // From API 31 a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing matching PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Every action uses request code 10000. Different actions still yield distinct
        // PendingIntents, because the action is part of intent matching.
        return PendingIntent.getBroadcast(context, 10000, intent, flags);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int widgetId) {
        // Create an Intent to launch the main activity
        Intent intent = new Intent(context, NewMainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                pendingFlags);
        Intent adapter = new Intent(context, WordWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Setting the data to the intent's own URI, which includes the widget id extra, makes each
        // widget's adapter intent compare as distinct. The system then binds a separate factory
        // per widget.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        // Set up the RemoteViews object
        Intent clickIntent = new Intent(context, NewMainActivity.class);
        clickIntent.setAction("actionItemClick");
        // Mutable on API 31 and later so that the fill-in intents from getViewAt can add their
        // extras to this template.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.words_widget);
        views.setRemoteAdapter(R.id.wordsListView, adapter);
        views.setPendingIntentTemplate(R.id.wordsListView, clickPendingIntentTemplate);
        // errorView is shown when the factory reports zero rows. Tapping it sends action.refresh
        // back to this provider.
        views.setEmptyView(R.id.wordsListView, R.id.errorView);
        views.setOnClickPendingIntent(R.id.topBar, pendingIntent);
        views.setOnClickPendingIntent(R.id.errorView, createBroadcastIntent(context, "action.refresh"));

        // Makes the bound factory run onDataSetChanged, so the list is reloaded each time the
        // widget is updated.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.wordsListView);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }


    @Override
    public void onEnabled(Context context) {
        // When the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // When the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive routes update broadcasts to onUpdate. Both a refresh tap and an update
        // broadcast then ask every instance of this widget to reload its list.
        if ("action.refresh".equals(intent.getAction()) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, WordsWidget.class);
            manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(componentName), R.id.wordsListView);
        }
    }
}
