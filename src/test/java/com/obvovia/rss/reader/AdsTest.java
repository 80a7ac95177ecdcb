package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.AdParameters;
import app.feed.AppPreferences;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void consentIsAskedAtStartAndItsFormCanBeShownAgain() throws Exception {
        SettingsActivity before = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) before.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        main.findPreference("update_consent").performClick();
        settle();
        assertTrue(ShadowLog.getLogsForTag("app.feed.MainSettingsFragment").get(0).msg.contains("No consent form is available"));

        MainActivity a = startMain();
        settle();
        assertTrue(AppPreferences.isAdsAllowed(null, a));
        assertEquals(3, prefs().getInt("consent_status", 0));

        main.findPreference("update_consent").performClick();
        settle();
        assertEquals(1, ShadowLog.getLogsForTag("app.feed.MainSettingsFragment").size());
    }

    @Test
    public void nightModeAsksNoConsentAndLoadsNoAds() throws Exception {
        RuntimeEnvironment.setQualifiers("+night");
        MainActivity a = startMain();
        settle();
        assertFalse(prefs().contains("ads_allowed"));
        ArticleListFragment articles = (ArticleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(articles.adViews.isEmpty());
    }

    @Test
    public void allowedBannersFillTheAdSlots() throws Exception {
        for (int i = 0; i < 5; i++) {
            insertItem(1, "Hela landet", "item " + i, daysAgo(i), false, false);
        }
        startMain();
        settle(); // consent given at the first start
        MainActivity a = startMain();
        ArticleListFragment articles = (ArticleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        idleUntil(() -> articles.adViews.size() == 2 && list.getAdapter().getItemCount() == 7);
        assertEquals(2, articles.adViews.size());
        RecyclerView.ViewHolder slot = laidOut(list).findViewHolderForAdapterPosition(3);
        ViewGroup container = slot.itemView.findViewById(R.id.native_template);
        assertSame(articles.adViews.get(0), container.getChildAt(0));
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void interstitialScheduleFollowsTheServersInterval() {
        assertFalse("no interval fetched yet", AdParameters.shouldShowInterstitial(app()));
        prefs().edit().putInt("interstitialAdInterval", 30).commit();
        assertFalse("the clock starts at the first check", AdParameters.shouldShowInterstitial(app()));
        AdParameters.saveInterstitialShowedDate(null, System.currentTimeMillis() - 29 * 60000, app());
        assertFalse(AdParameters.shouldShowInterstitial(app()));
        AdParameters.saveInterstitialShowedDate(null, System.currentTimeMillis() - 31 * 60000, app());
        assertTrue(AdParameters.shouldShowInterstitial(app()));
    }

    @Test
    public void leavingAnArticleShowsTheInterstitialWhenDue() throws Exception {
        long id = insertItem(1, "Hela landet", "article", daysAgo(1), false, false);
        prefs().edit().putBoolean("ads_allowed", true).putInt("interstitialAdInterval", 0).commit();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new android.content.Intent(app(), DetailActivity.class).putExtra("_id", id)).setup().get();
        settle();
        AdParameters.saveInterstitialShowedDate(null, 1, app());
        detail.finish();
        assertTrue(prefs().getLong("interstitialAdShowedDate", 0) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void premiumStaysOffUnlessAPurchaseIsHandedOver() throws Exception {
        MainActivity a = startMain();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_premium, 0);
        assertEquals("The purchase is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isPremiumPurchased(null, a));

        Purchase pending = new Purchase("com.example.premium", 2, "pending-token");
        a.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(pending));
        Purchase cancelled = new Purchase("com.example.premium", 1, "cancelled-token");
        a.onPurchasesUpdated(new BillingResult(1, "cancelled"), Collections.singletonList(cancelled));
        assertFalse(AppPreferences.isPremiumPurchased(null, a));
        assertFalse(pending.g() || cancelled.g());

        Purchase bought = new Purchase("com.example.premium", 1, "bought-token");
        a.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(bought));
        assertTrue(AppPreferences.isPremiumPurchased(null, a));
        assertTrue(bought.g());
        settle();
        assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_premium).isVisible());
    }
}
