/*
 * Drives the three ways the app turns pro: the upgrade card inside the word pager, the upgrade row
 * in the words tab, and a partner code typed on the third tab. Purchases go through the test
 * billing store, whose products and granted access level each test sets with setStoreForTests, and
 * the partner code is matched against Firebase Remote Config's activated values. The billing store
 * posts its answers to the main looper after the call returns, so each test waits on the resulting
 * toast or snackbar before checking preferences and list contents.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.adapty.Adapty;
import com.adapty.models.AdaptyPaywallProduct;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import data.AdPlaceholder;
import data.SavedWord;
import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpgradeTest extends AppTestBase {

    /**
     * Both the store and the remote values are static and outlive a test, so they are cleared
     * after every test; otherwise a store set by one test would still be in place for the next.
     */
    @After
    public void resetStandIns() {
        // No products and a null access level make every purchase fail, the state the
        // unpaid-purchase test relies on.
        Adapty.setStoreForTests(Collections.emptyList(), null);
        // With the map empty, ad_remove_code is unset again, so no partner code is accepted.
        FirebaseRemoteConfig.getInstance().setActivatedValuesForTests(Collections.emptyMap());
    }

    @Test
    public void unpaidPurchaseFromTheUpgradeCardFails() throws Exception {
        SavedWord word = new SavedWord();
        word.id = 1;
        word.word = "bonjour interj.";
        word.description = "";
        word.date = "2026-12-01";
        word.source = "French Word of the Day";
        // The AdPlaceholder at index 1 is the item the pager shows as the upgrade card, so moving
        // to item 1 brings that card up.
        Intent intent = new Intent(app, NewWordDetailActivity.class).putExtra("useFile", false)
                .putExtra("words", new ArrayList<>(Arrays.asList(word, new AdPlaceholder()))).putExtra("wordId", 1);
        NewWordDetailActivity cards = Robolectric.buildActivity(NewWordDetailActivity.class, intent).setup().get();
        pager(cards).setCurrentItem(1, false);
        // The card's view exists only once the pager has bound it, so the test waits for it.
        waitUntil(cards, () -> currentCard(cards) != null);
        View card = currentCard(cards);

        // Choosing the lifetime pack must switch both radios and rewrite the heading and the price
        // line under the unlock button.
        card.findViewById(R.id.lifetimePack).performClick();
        assertTrue(((RadioButton) card.findViewById(R.id.lifetimeRadio)).isChecked());
        assertFalse(((RadioButton) card.findViewById(R.id.monthlyRadio)).isChecked());
        assertEquals("pay only once, get pro for life", ((TextView) card.findViewById(R.id.heading)).getText().toString());
        assertEquals("no free trial, pay once, get pro forever", ((TextView) card.findViewById(R.id.unlockButtonPricingTv)).getText().toString());

        // The store offers nothing here, so the purchase answers with an error; the toast must
        // report it, the progress flag must drop again, and pro must stay off.
        card.findViewById(R.id.unlockProButton).performClick();
        waitUntil(cards, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error processing purchase!"));
        assertFalse(cards.cardAdapter.progressVisible);
        assertFalse(new AppPreferences(app).isProUser());
    }

    @Test
    public void paidPurchaseFromTheWordsTabMakesTheAppAdFree() throws Exception {
        // One product at 4.99, and a purchase grants the premium access level.
        Adapty.setStoreForTests(Collections.singletonList(
                new AdaptyPaywallProduct("remove_ads_499", new BigDecimal("4.99"), "$4.99")), "premium");
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.wordsRecyclerView);
        // Waiting for the refresh to finish ensures the list has been rebuilt before its rows are
        // read.
        waitUntil(main, () -> snackbarText(main).equals("Updated."));
        View upgradeRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("$4.99", ((TextView) upgradeRow.findViewById(R.id.finalPrice)).getText().toString());
        // The crossed-out price is three times the store price: 3 × 4.99 = 14.97.
        assertEquals("$14.97", ((TextView) upgradeRow.findViewById(R.id.originalPrice)).getText().toString());

        // Tapping the row opens a confirm dialog; its positive button starts the purchase.
        upgradeRow.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(main, () -> snackbarText(main).equals("Congrats! French Word of the Day is now ad-free."));
        assertTrue(new AppPreferences(app).isProUser());
        // View type 1 is the word row, so after the purchase no upgrade or ad rows remain.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            assertEquals(1, list.getAdapter().getItemViewType(i));
        }

        // The word cards open with no upgrade card, and no interstitial is requested.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric does not start the intent itself, so the intent the tap produced is handed
        // to a new activity.
        NewWordDetailActivity cards = Robolectric.buildActivity(NewWordDetailActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(cards, () -> currentCard(cards) != null);
        View card = currentCard(cards);
        assertEquals("bonjour interj.", ((TextView) card.findViewById(R.id.wordView)).getText().toString());
        // A pro user's pager list holds only words, with no placeholder left in it.
        for (Object item : cards.words) {
            assertTrue(item instanceof SavedWord);
        }
        // The interstitialReload counter stays 0 because no interstitial was requested.
        assertEquals(0, new AppPreferences(app).getIntValue("interstitialReload"));
    }

    @Test
    public void partnerCodeIsRefusedUntilOneExistsThenAccepted() throws Exception {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        waitUntil(main, () -> main.findViewById(R.id.partnerCode) != null);
        EditText code = main.findViewById(R.id.partnerCode);
        // While no code is configured, both an empty entry and a wrong word are refused, and pro
        // stays off.
        for (String entry : new String[]{"", "bonjour"}) {
            code.setText(entry);
            main.findViewById(R.id.upgradeButton).performClick();
            assertEquals("Incorrect code entered!", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(new AppPreferences(app).isProUser());

        FirebaseRemoteConfig.getInstance().setActivatedValuesForTests(Collections.singletonMap("ad_remove_code", "Partner2026"));
        // Surrounding spaces and a different letter case are still accepted, so the check must
        // trim the entry and ignore case.
        code.setText("  pARTNER2026 ");
        main.findViewById(R.id.upgradeButton).performClick();
        // Pro is set at once on the click; only the snackbar arrives later.
        assertTrue(new AppPreferences(app).isProUser());
        waitUntil(main, () -> snackbarText(main).startsWith("Congrats!"));
    }
}
