package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("api.default.url", "http://localhost:" + server.getPort() + "/");
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.default.url");
    }

    @Test
    public void splashOpensMainScreenWhoseWordsTabListsTheServersWords() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.wordsRecyclerView);
        String firstWord = "";
        for (int i = 0; i < 100 && !firstWord.equals("bonjour interj."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            firstWord = ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString();
        }
        assertEquals("bonjour interj.", firstWord);
        // A free user sees the upgrade row at 1, 11 and 21.
        assertEquals(ApiServer.PAGE_SIZE + 3, list.getAdapter().getItemCount());
    }
}
