/*
 * Before each test, it sets the app's installer package, starts the server on port 0 and points
 * the "api.default.url" property at the port actually bound. After each test, it stops the server
 * and clears the property. Tests drive screens with waitUntil, which repeatedly runs queued
 * main-thread work, lays the window out and sleeps so network replies on other threads can arrive.
 * Small finders read the word-card pager's current card and the snackbar text.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Runs the app as a store install against the server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // Port 0 lets the system choose a free port; getPort reads the chosen one back for the
        // URL.
        server = ApiServer.start(0);
        System.setProperty("api.default.url", "http://localhost:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.default.url");
    }

    /**
     * Runs the main looper and lays the screen out until the condition holds, for up to 5 s.
     */
    protected static void waitUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of about 50 ms each give the 5 s limit.
        for (int i = 0; i < 100; i++) {
            // The main looper runs posted work only when idled, so callbacks from finished
            // requests are delivered here.
            shadowOf(Looper.getMainLooper()).idle();
            // Lays out before each check so lists have bound their rows, e.g. a RecyclerView's
            // getChildAt(0).
            layout(activity);
            if (condition.getAsBoolean()) {
                return;
            }
            // Real time passes here, letting background threads finish their requests between
            // rounds.
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /**
     * Measures at an exact 1080 by 1920 and places the window at the origin, so views get sizes
     * and lists create children.
     */
    protected static void layout(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
    }

    /** The word-card screen's pager, inside its card slider. */
    protected static ViewPager2 pager(NewWordDetailActivity cards) {
        return (ViewPager2) ((android.view.ViewGroup) cards.findViewById(R.id.viewPager)).getChildAt(0);
    }

    /** The card at the pager's current item; null until it is laid out. */
    protected static View currentCard(NewWordDetailActivity cards) {
        // The ViewPager2's first child is its inner RecyclerView, searched by the adapter position
        // of the current item.
        RecyclerView pages = (RecyclerView) pager(cards).getChildAt(0);
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(pager(cards).getCurrentItem());
        return holder == null ? null : holder.itemView;
    }

    protected static String snackbarText(Activity activity) {
        // Returns an empty string when no snackbar is shown, so callers can compare with equals
        // directly.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }
}
