/*
 * Opens NewMainActivity at once and closes itself, so back from the main screen does not return
 * here.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, NewMainActivity.class));
        finish();
    }
}
