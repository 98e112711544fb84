/*
 * Application subclass that stores itself in a static field when constructed. When the process
 * starts it initializes Firebase and activates the Adapty SDK with verbose logging.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.app.Application;

import com.adapty.Adapty;
import com.adapty.utils.AdaptyLogLevel;
import com.google.firebase.FirebaseApp;

public class MainApplication extends Application {
    private static MainApplication sInstance;

    public MainApplication() {
        // Set in the constructor, so it is assigned before onCreate runs.
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        Adapty.activate(getApplicationContext(), "YOUR_ADAPTY_PUBLIC_SDK_KEY");
        Adapty.setLogLevel(AdaptyLogLevel.VERBOSE);


    }
}
