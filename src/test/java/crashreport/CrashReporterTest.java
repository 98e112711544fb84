/*
 * Checks the crash reporter's install and crash handling. Installing it twice keeps one instance
 * as the default uncaught-exception handler. Of two crashes, exactly one adds a saved report file;
 * the method name ties that one to the SDK class. Both crashes still reach the handler that was
 * default before installing. The recording handler is set before installing so the reporter finds
 * it as the one to pass crashes on to, and the finally block restores the JVM-wide handler for
 * later tests.
 */
package crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.FacebookSdk;
import com.facebook.internal.instrument.InstrumentUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void installsOnceSavesSdkCrashesAndPassesEveryCrashOn() {
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("local-client-token");
        // The application id and client token are set before initializing, so the SDK starts with
        // them.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        FacebookSdk.setAutoLogAppEventsEnabled(false);

        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Set before install: setting it afterwards would replace the reporter instead of sitting
        // behind it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            CrashReporter.Installer_instance.install();
            CrashReporter reporter = CrashReporter.getInstance();
            // A second install must be a no-op: same instance, still the default handler.
            CrashReporter.Installer_instance.install();
            assertSame(reporter, CrashReporter.getInstance());
            assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());

            // Report files may remain from earlier runs, so the count is taken as a baseline and
            // compared relatively.
            int saved = InstrumentUtility.listExceptionReportFiles().length;
            RuntimeException sdkCrash = crash("com.facebook.appevents.AppEventsLogger");
            RuntimeException appCrash = crash("settings.more.WordOfTheDayFragment");
            // Called directly rather than thrown, so the test thread is not ended by the crash.
            reporter.uncaughtException(Thread.currentThread(), sdkCrash);
            reporter.uncaughtException(Thread.currentThread(), appCrash);

            assertEquals(saved + 1, InstrumentUtility.listExceptionReportFiles().length);
            assertEquals(Arrays.asList(sdkCrash, appCrash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * Gives the exception a single frame in the named class, so the crash appears to happen there;
     * the method, file name and line number carry no meaning.
     */
    private static RuntimeException crash(String className) {
        RuntimeException e = new RuntimeException("crash in " + className);
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "Source.java", 10)});
        return e;
    }
}
