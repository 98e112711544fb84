/*
 * Reads every shown value from the launching intent. The gradient picks one of five backgrounds,
 * the description is rendered as HTML through WordDetailAdapter.toSpanned, and the yyyy-MM-dd date
 * is reformatted as dd MMM yyyy. The read-more button passes the gradient and the link on to
 * WebViewActivity.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the one word its extras carry (title, HTML description, date, source, gradient) and
 * opens the word's link in the in-app browser.
 */
public class WordDetailActivity extends AppCompatActivity {
    /**
     * Index 0 holds gradient 1, so a value maps to the index one below it.
     */
    private static final int[] GRADIENTS = {R.drawable.background_gradient_1, R.drawable.background_gradient_2,
            R.drawable.background_gradient_3, R.drawable.background_gradient_4, R.drawable.background_gradient_5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);
        Intent intent = getIntent();
        // For example, 1 maps to index 0 and 5 to index 4, while 6 wraps round to index 0; 0 or a
        // negative value is clamped to 1 first, the default when the extra is missing.
        int gradientValue = intent.getIntExtra("gradientValue", 1);
        String date = intent.getStringExtra("date");

        ((LinearLayout) findViewById(R.id.backgroundLinear)).setBackground(
                ContextCompat.getDrawable(this, GRADIENTS[(Math.max(gradientValue, 1) - 1) % 5]));
        ((TextView) findViewById(R.id.titleTextView)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.source)).setText(intent.getStringExtra("source"));
        ((TextView) findViewById(R.id.contentTextView)).setText(
                WordDetailAdapter.toSpanned(String.valueOf(intent.getStringExtra("description"))));
        // A null date, or text not in yyyy-MM-dd form, throws here and is then shown as received.
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            ((TextView) findViewById(R.id.date)).setText(new SimpleDateFormat("dd MMM yyyy").format(parsed));
        } catch (Exception e) {
            ((TextView) findViewById(R.id.date)).setText(date);
        }
        findViewById(R.id.readMoreButton).setOnClickListener(v -> {
            Intent webViewIntent = new Intent(this, WebViewActivity.class);
            // The raw extra is passed on, before the clamp and wrap used for the background above.
            webViewIntent.putExtra("gradientValue", gradientValue);
            webViewIntent.putExtra("url", intent.getStringExtra("link"));
            startActivity(webViewIntent);
        });
    }
}
