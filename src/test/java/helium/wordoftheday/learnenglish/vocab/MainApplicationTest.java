package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void applicationStartsFirebaseAndResolvesResources() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertEquals("helium.wordoftheday.learnfrench.bonjour.vocab", app.getPackageName());
        assertTrue(app.getString(R.string.app_name).length() > 0);
    }
}
