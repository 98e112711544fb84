package helium.wordoftheday.learnenglish.vocab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app as Android would (SplashActivity, which opens
 * NewMainActivity) as a store install against the server stand-in, waits for the Words tab's
 * refresh, prints the screen's texts and saves a picture of it as target/screen.png.
 * Run it with:  mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records the intent SplashActivity starts instead of launching it, so the
        // next activity is built from it by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        // The "Updated." snackbar marks the end of the Words tab's refresh, so the texts and the
        // picture show the loaded words.
        waitUntil(main, () -> snackbarText(main).equals("Updated."));
        View screen = main.getWindow().getDecorView();
        printTexts(screen);
        // This is the same 1080x1920 size that layout() measures the screen at, so the drawing
        // matches what was laid out.
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    /**
     * Walks the views depth-first and prints each shown, non-empty TextView. Children of a
     * TextView are never visited.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
