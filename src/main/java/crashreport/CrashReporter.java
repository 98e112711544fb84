/*
 * Captures uncaught exceptions for the whole process and uploads earlier captures.
 * Installer.install() first uploads stored reports when automatic app event logging is enabled.
 * Then, on its first run only, it wraps the current default handler in a new CrashReporter and
 * makes that the default. The static instance field marks that this step has happened, and
 * install() is synchronized so concurrent calls create at most one handler. At crash time the
 * handler saves SDK-related exceptions as report files and passes every exception on to the
 * wrapped handler; sendReports, run from install(), uploads those files.
 */
package crashreport;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.GraphResponse;

import com.facebook.internal.instrument.ExceptionAnalyzer;
import com.facebook.internal.instrument.InstrumentUtility;
import com.facebook.internal.instrument.InstrumentData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * The only Installer, since its constructor is private; install() is reached through this
     * field.
     */
    public static final Installer Installer_instance = new Installer();
    private static final String TAG;

    /**
     * Non-null once install() has run; install() checks it so the default handler is never wrapped
     * twice.
     */
    private static CrashReporter instance;
    /**
     * The default handler from before installation; when it is null, exceptions end here after
     * saving.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public static final CrashReporter getInstance() {
        return instance;
    }

    public static final String getTag() {
        return TAG;
    }

    public static final void setInstance(CrashReporter instance) {
        CrashReporter.instance = instance;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only exceptions InstrumentUtility counts as SDK-related are analysed and saved; all others
        // go straight to the previous handler.
        if (InstrumentUtility.isSDKRelatedException(e)) {
            ExceptionAnalyzer.execute(e);
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashReport).save();
        }

        // Chaining runs for every exception, saved or not, so whatever handled crashes before
        // installation still runs.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

    private CrashReporter(Thread.UncaughtExceptionHandler handler) {
        this.previousHandler = handler;
    }

    public static final class Installer {
        private Installer() {
        }

        /**
         * Loads every report file, keeps the valid ones, sorts them by InstrumentData.compareTo and
         * uploads at most the first five.
         */
        private final void sendReports() {
            // While data processing is restricted no file is read or sent, and stored reports stay
            // in place.
            if (Utility.isDataProcessingRestricted()) {
                return;
            }
            File[] reportFiles = InstrumentUtility.listExceptionReportFiles();
            List recentExceptions = new ArrayList(reportFiles.length);
            for (File file : reportFiles) {
                recentExceptions.add(InstrumentData.Builder.load(file));
            }

            // Loaded reports that fail isValid() are dropped here and are not sent.
            Collection validList = new ArrayList();
            for (Object obj : recentExceptions) {
                if (((InstrumentData) obj).isValid()) {
                    validList.add(obj);
                }
            }

            final List validReports = CollectionsKt.sortedWith((Iterable) validList, (Comparator<InstrumentData>) (o1, o2) -> compareReports(o1, o2));
            JSONArray reportsArray = new JSONArray();
            // At most five reports go out: with eight valid ones, only indices 0 to 4 are put.
            for (int i = 0; i < Math.min(validReports.size(), 5); i++) {
                reportsArray.put(validReports.get(i));
            }

            InstrumentUtility.sendReports("crash_reports", reportsArray, response -> handleSendResponse(validReports, response));
        }


        private static final int compareReports(InstrumentData o1, InstrumentData o2) {
            return o1.compareTo(o2);
        }
        /**
         * Clears the given reports only when the response carries no error and its JSON has
         * success set to true. A missing success key throws JSONException, which is ignored and
         * keeps the reports.
         */
        private static final void handleSendResponse(final List validReports, final GraphResponse response) {
            if (response.getError() != null) {
                return;
            }

            try {
                JSONObject data = response.getJsonObject();
                if (data != null && data.getBoolean("success")) {
                    Iterator it = validReports.iterator();
                    while (it.hasNext()) {
                        ((InstrumentData) it.next()).clear();
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        /**
         * Reports are sent on every call, but the handler is installed only on the first.
         */
        public final synchronized void install() {
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                sendReports();
            }
            if (CrashReporter.getInstance() != null) {
                return;
            }
            // Taken before the default is replaced, so the new CrashReporter can chain to it.
            Thread.UncaughtExceptionHandler handler =
                    Thread.getDefaultUncaughtExceptionHandler();
            CrashReporter.setInstance(new CrashReporter(handler));
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter.getInstance());
        }
    }

    static {
        TAG = CrashReporter.class.getCanonicalName();
    }

}
