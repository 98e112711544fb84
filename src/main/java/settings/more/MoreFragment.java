/*
 * Settings screen fragment for the host activity. onCreateView inflates the layout, binds the
 * views and wires every control; all saved state is read and written through
 * mainActivity.getAppPreferences(). The notification time picker and switch write preferences
 * directly, and turning notifications off also cancels the reminder alarm. The consent switches
 * change nothing until Save is pressed, which then updates both the Firebase SDKs and the stored
 * flags. context and mainActivity come from newInstance, and whichever is still null is filled in
 * later by onAttach, onCreateView or onResume.
 */
package settings.more;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import helium.wordoftheday.learnenglish.vocab.AlarmNotificationReceiver;
import helium.wordoftheday.learnenglish.vocab.NewMainActivity;
import helium.wordoftheday.learnenglish.vocab.WordsWidget;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.util.Calendar;

public class MoreFragment extends Fragment {

    TextView upgradeButton;
    EditText partnerCode;
    TextView notificationTimeText;
    /**
     * Public, unlike the other switches. Like every view field it stays null until onCreateView
     * has run.
     */
    public Switch notificationSwitch;
    Switch fabricSwitch;
    Switch firebaseSwitch;
    Switch adsSwitch;
    Switch ageSwitch;
    private CardView gdprCardView;

    /**
     * Set by init when built through newInstance; otherwise filled from the attached context in
     * onAttach, or from getActivity() in onResume.
     */
    private Context context;
    private NewMainActivity mainActivity;

    /**
     * Cancels the reminder alarm by rebuilding a PendingIntent for AlarmNotificationReceiver with
     * request code 1000. AlarmManager.cancel only removes an alarm whose PendingIntent matches
     * this one, so the scheduling side must use the same receiver and request code.
     */
    private void cancelNotificationAlarm() {
        Intent alarmIntent = new Intent(context, AlarmNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void enableCrashReporting() {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    private void enableAnalytics() {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    /**
     * With auto-init off, Firebase Messaging does not generate a registration token on its own.
     */
    private void enablePushMessaging() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * Stores context and activity before the fragment is attached. The activity must be a
     * NewMainActivity, or the cast in init throws ClassCastException. A fragment the system
     * recreates skips this path, which is why onAttach fills in both fields.
     */
    public static MoreFragment newInstance(Context context, Activity activity) {
        MoreFragment f = new MoreFragment();
        f.init(context, activity);
        return f;
    }

    private void disableCrashReporting() {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    private void disableAnalytics() {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
    }

    private void disablePushMessaging() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    private void init(Context context, Activity activity) {
        this.context = context;
        mainActivity = (NewMainActivity) activity;
    }

    /**
     * Spans from the first occurrence of highlight to the end of its last one. For example, "see
     * here and here" with "here" gives start 4 and end 13 + 4 = 17, covering both words and the
     * text between. highlight must occur in text; otherwise indexOf returns -1 and setSpan throws.
     * LinkMovementMethod is what routes taps to the ClickableSpan.
     */
    public static void setClickableSpan(TextView tv, String text, String highlight, ClickableSpan span) {
        SpannableString styledText = new SpannableString(text);
        int start = text.indexOf(highlight);
        int end = text.lastIndexOf(highlight) + highlight.length();
        styledText.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(styledText);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Syncs the switch with the stored notification flag. Because it dereferences
     * notificationSwitch unguarded, it needs onCreateView to have run.
     */
    public void refreshNotificationSwitch() {
        notificationSwitch.setChecked(mainActivity.getAppPreferences().getAreNotificationsEnabled());
    }

    /**
     * Fills in only what newInstance did not supply, so values passed to init are kept.
     */
    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        if (this.context == null)
            this.context = attachedContext;
        if (mainActivity == null)
            mainActivity = (NewMainActivity) attachedContext;
    }

    /**
     * Each switch is null-checked, so this can be called before the view exists, in which case it
     * does nothing.
     */
    public void refreshSwitches() {
        if (fabricSwitch != null)
            fabricSwitch.setChecked(mainActivity.getAppPreferences().getIsFabricEnabled());
        if (firebaseSwitch != null)
            firebaseSwitch.setChecked(mainActivity.getAppPreferences().getIsFirebaseAnalyticsEnabled());
        if (adsSwitch != null)
            adsSwitch.setChecked(mainActivity.getAppPreferences().getIsPreferenceBasedAdsEnabled());
        if (ageSwitch != null)
            ageSwitch.setChecked(mainActivity.getAppPreferences().getIsOlderThan16());
    }

    public void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        String shareBody = "Learn new French words every day and sound smarter. Get the best app to enhance your vocabulary : " + "https://app-download.example/french";
        String shareLink = "https://app-download.example/french";
        String shareSub = "The best French vocabulary builder app : " + shareLink;
        share.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        share.putExtra(Intent.EXTRA_TITLE, shareSub);
        share.putExtra(Intent.EXTRA_TEXT, shareBody);
        // Wraps the send intent in a chooser so the user picks the target app every time.
        context.startActivity(Intent.createChooser(share, "Share Via"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_more, container, false);
        upgradeButton = view.findViewById(R.id.upgradeButton);
        partnerCode = view.findViewById(R.id.partnerCode);
        notificationTimeText = view.findViewById(R.id.notificationTimeText);
        notificationSwitch = view.findViewById(R.id.notificationSwitch);
        final TextView saveButton = view.findViewById(R.id.saveButton);
        fabricSwitch = view.findViewById(R.id.fabricSwitch);
        firebaseSwitch = view.findViewById(R.id.firebaseSwitch);
        adsSwitch = view.findViewById(R.id.adsSwitch);
        ageSwitch = view.findViewById(R.id.ageSwitch);
        if (mainActivity == null)
            mainActivity = (NewMainActivity) getActivity();
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case-insensitive match: the typed code is lowercased and trimmed, while the
                // remote config value "ad_remove_code" is only lowercased.
                if (partnerCode.getText().toString().toLowerCase().trim().equals(mainActivity.getRemoteConfig().getString("ad_remove_code").toLowerCase())) {
                    mainActivity.updateAdFreeState(true);
                } else {
                    Toast.makeText(context,"Incorrect code entered!", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Converts the stored 24-hour time to 12-hour form. Hour 0 gives 12 AM, 12 gives 12 PM,
        // and 15:05 gives "03:05 PM".
        int hour = mainActivity.getAppPreferences().getNotificationHour();
        int minute = mainActivity.getAppPreferences().getNotificationMinute();
        String am_pm = (hour >= 12) ? "PM" : "AM";
        hour = hour % 12;
        hour = (hour != 0) ? hour : 12;
        setNotificationTimeText(String.format("%02d", hour) + ":" + String.format("%02d", minute) + " " + am_pm);
        notificationTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics.getInstance(context).logEvent("notification_time_change_started", null);
                Calendar now = Calendar.getInstance();
                // The final false argument puts the picker in 12-hour mode.
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // Saves the raw 24-hour values before hourOfDay is reused for
                                // display.
                                mainActivity.getAppPreferences().setNotificationHour(hourOfDay);
                                mainActivity.getAppPreferences().setNotificationMinute(minute);
                                String am_pm = (hourOfDay >= 12) ? "PM" : "AM";
                                hourOfDay = hourOfDay % 12;
                                hourOfDay = (hourOfDay != 0) ? hourOfDay : 12;
                                setNotificationTimeText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute) + " " + am_pm);
                                Bundle params = new Bundle();
                                // Uses the already converted 12-hour hour with unpadded parts and
                                // no AM/PM, so 15:05 is logged as "3:5".
                                params.putString("time", String.valueOf(hourOfDay) + ":" + String.valueOf(minute));
                                FirebaseAnalytics.getInstance(context).logEvent("notification_time_set", params);
                                // Control passes to the host activity after the new time has been
                                // stored.
                                mainActivity.checkNotificationPermission(true);

                            }
                        },
                        false
                );
                // Opens the picker at the saved time.
                tpd.setInitialSelection(mainActivity.getAppPreferences().getNotificationHour(), mainActivity.getAppPreferences().getNotificationMinute());
                tpd.show(getParentFragmentManager(), "timepicker");
            }
        });
        notificationSwitch.setChecked(mainActivity.getAppPreferences().getAreNotificationsEnabled());
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the new state after the tap. Switching on does not
                // enable anything here: the switch is put back to off, and the activity's
                // checkNotificationPermission takes over. refreshNotificationSwitch can later
                // bring the switch in line with the stored flag.
                if (notificationSwitch.isChecked()) {
                    FirebaseAnalytics.getInstance(context).logEvent("notification_switched_on", null);
                    notificationSwitch.setChecked(false);
                    mainActivity.checkNotificationPermission(true);
                } else {
                    FirebaseAnalytics.getInstance(context).logEvent("notification_switched_off", null);
                    // Switching off clears the stored flag and cancels the pending alarm.
                    mainActivity.getAppPreferences().disableNotifications();
                    cancelNotificationAlarm();
                }
            }
        });
        gdprCardView = view.findViewById(R.id.cardViewEeaGdpr);
        gdprCardView.setVisibility(View.VISIBLE);
        CardView widgetCardView = view.findViewById(R.id.widgetCardView);
        CardView shareCardView = view.findViewById(R.id.shareCardView);
        // requestPinAppWidget exists only from API 26 (O), and even then the current launcher
        // decides whether pinning is supported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            widgetCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppWidgetManager mAppWidgetManager =context.getSystemService(AppWidgetManager.class);
                    ComponentName myProvider = new ComponentName(context, WordsWidget.class);
                    if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                        // Passing no extras and no callback means the fragment gets no
                        // confirmation that the widget was actually added.
                        mAppWidgetManager.requestPinAppWidget(myProvider, null, null);
                        FirebaseAnalytics.getInstance(context).logEvent("widget_pin_requested", null);

                    } else {
                        new AlertDialog.Builder(context).setTitle("Not Supported!").setMessage("Looks like your launcher doesn't support automatic pinning of widget. Please try adding the widget manually!").setPositiveButton("OK", null).show();
                        Bundle params = new Bundle();
                        FirebaseAnalytics.getInstance(context).logEvent("widget_pin_error", params);
                    }
                }
            });
        } else {
            widgetCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context).setTitle("Not Supported!").setMessage("Looks like your launcher doesn't support automatic pinning of widget. Please try adding the widget manually!").setPositiveButton("OK", null).show();
                    Bundle params = new Bundle();
                    FirebaseAnalytics.getInstance(context).logEvent("widget_pin_error", params);
                }
            });
            // Before API 26 the widget card is hidden.
            widgetCardView.setVisibility(View.GONE);
        }
        shareCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics.getInstance(context).logEvent("app_share_started", null);
                shareApp();
            }
        });
        TextView privacyPolicyText = view.findViewById(R.id.privacyPolicyText);
        // Builds the text with the app name read from string resources.
        String text = "Our app uses & may share information as required with Firebase (by Google), Fabric (by Google), OneSignal, & Facebook. By using " + context.getResources().getString(R.string.app_name) + ", you agree to the terms & conditions listed here.";
        privacyPolicyText.setText(text);
        // Replaces the plain text set just above with a spanned copy. In this text, "here" appears
        // only in the closing words unless the app name contains it.
        setClickableSpan(privacyPolicyText, text, "here", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal-terms.example/terms/french"));
                startActivity(privacyPolicyIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        });
        // Loads the stored consent flags. Toggling these switches changes nothing until Save is
        // pressed.
        fabricSwitch.setChecked(mainActivity.getAppPreferences().getIsFabricEnabled());
        firebaseSwitch.setChecked(mainActivity.getAppPreferences().getIsFirebaseAnalyticsEnabled());
        adsSwitch.setChecked(mainActivity.getAppPreferences().getIsPreferenceBasedAdsEnabled());
        ageSwitch.setChecked(mainActivity.getAppPreferences().getIsOlderThan16());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each switch is applied both to the SDK and to the stored preference, so the two
                // stay in step.
                if (fabricSwitch.isChecked()) {
                    enableCrashReporting();
                    mainActivity.getAppPreferences().enableFabric();
                } else {
                    disableCrashReporting();
                    mainActivity.getAppPreferences().disableFabric();
                }
                // One switch controls both analytics collection and push-message auto-init.
                if (firebaseSwitch.isChecked()) {
                    enableAnalytics();
                    enablePushMessaging();
                    mainActivity.getAppPreferences().enableFirebaseAnalytics();
                    mainActivity.getAppPreferences().enableFirebaseMessaging();
                } else {
                    disableAnalytics();
                    disablePushMessaging();
                    mainActivity.getAppPreferences().disableFirebaseAnalytics();
                    mainActivity.getAppPreferences().disableFirebaseMessaging();
                }
                // The ads and age switches are only stored here; no SDK call is made for them in
                // this fragment.
                if (adsSwitch.isChecked()) {
                    mainActivity.getAppPreferences().enablePreferenceBasedAds();
                } else {
                    mainActivity.getAppPreferences().disablePreferenceBasedAds();
                }

                if (ageSwitch.isChecked()) {
                    mainActivity.getAppPreferences().markOlderThan16();
                } else {
                    mainActivity.getAppPreferences().clearOlderThan16();
                }
                Toast.makeText(context, "Preferences Saved!", Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }

    /**
     * Appends " Edit" and styles only that word. index is the length of text, so the span runs
     * from index + 1 to index + 5. For example, "03:05 PM" has length 8, making the span 9 to 13
     * of "03:05 PM Edit". Requires notificationTimeText and context to be set.
     */
    public void setNotificationTimeText(String text) {
        Spannable spannable = new SpannableString(text + " Edit");
        int index = text.length();
        spannable.setSpan(
                new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent)),
                index + 1, index + 5,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.75f), index + 1, index + 5,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        notificationTimeText.setText(spannable);
    }

    /**
     * Fills context from the activity if neither init nor onAttach supplied one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (context == null)
            this.context = getActivity();
    }
}
