/*
 * Exercises the main screen's ad and subscription handling and its navigation drawer under
 * Robolectric. The first test goes from the drawer to the purchase screen, checks the listed
 * offers and taps one. It then hands a purchase recorded through BillingClient to the screen's
 * private listener and follows the main screen's restart without its banner. The second test
 * checks the intent each drawer link starts, and the third drives MyAdsSubscriptionHandler
 * directly to show how the stored expiry grows per product and selects the show or hide callback.
 */
package astro.com.synastry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.navigation.NavigationView;

import astro.com.synastry.Purchase.PurchaseActivity;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The subscription screen over the billing stand-in, the banner and consent on
 * the main screen, the drawer links; and the rules of the stored subscription expiry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SubscriptionAdsTest {

    /**
     * Reads a private field declared on the given class; the class is passed separately because
     * getDeclaredField does not search superclasses.
     */
    private static Object field(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Runs every task queued on the main looper, so posted UI updates and callbacks finish before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity (fresh install) and drops the registration screen it opens on top. */
    private static ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        // Each getNextStartedActivity call removes one queued intent, so this empty loop drains
        // the queue and later calls see only intents the test itself causes.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
        }
        return controller;
    }

    /**
     * Counts log lines under tag MYTEST that start with onQueryPurchasesResponse; comparing the
     * count before and after a tap shows how many purchase queries ran.
     */
    private static long queryPurchasesFlows() {
        return ShadowLog.getLogsForTag("MYTEST").stream()
                .filter(l -> l.msg.startsWith("onQueryPurchasesResponse")).count();
    }

    @Test
    public void offersListTapEndsUnpaidAndRecordedPurchaseHidesMainBanner() throws Exception {
        AstroApplication app = (AstroApplication) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> mainController = startMain(null);
        MainActivity main = mainController.get();
        // On a fresh install with no expiry stored, the banner is visible and consent and ad setup
        // have both run.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adViewMain).getVisibility());
        assertNotNull(field(MainActivity.class, main, "consentInformation"));
        assertTrue(((AtomicBoolean) field(MainActivity.class, main, "adsInitialized")).get());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_get_full_access, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), open.getComponent().getClassName());
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, open).setup().visible().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        // Four rows: one header and three offers.
        assertEquals(4, list.getAdapter().getItemCount());
        // Header row, then the offers cheapest first: title, price, monthly price, grace days of the period.
        String[][] offers = {
                {"No ads for 3 months", "2.99 USD", "1.00 USD / month", "7-days"},
                {"No ads for 6 months", "4.99 USD", "0.83 USD / month", "14-days"},
                {"No ads for 12 months", "7.99 USD", "0.67 USD / month", "14-days"}};
        // Offers start at adapter position 1, after the header. The monthly price is the price
        // over the months, rounded to cents: 2.99 / 3 = 0.997 gives 1.00, 4.99 / 6 = 0.832 gives
        // 0.83, and 7.99 / 12 = 0.666 gives 0.67.
        for (int i = 0; i < offers.length; i++) {
            View row = list.getLayoutManager().findViewByPosition(i + 1);
            assertEquals(offers[i][0], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
            assertEquals(offers[i][1], ((TextView) row.findViewById(R.id.price_text)).getText().toString());
            assertEquals(offers[i][2], ((TextView) row.findViewById(R.id.monthly_price_text)).getText().toString());
            // Only the start of the grace text is checked, so the rest of its wording is free to
            // differ.
            assertTrue(((TextView) row.findViewById(R.id.grace_text)).getText().toString().startsWith(offers[i][3]));
            assertEquals("", ((TextView) row.findViewById(R.id.status_text)).getText().toString());
        }

        // A tap runs the purchase flow; the stand-in ends it cancelled and nothing is granted.
        View first = list.getLayoutManager().findViewByPosition(1);
        long flows = queryPurchasesFlows();
        first.findViewById(R.id.subscribe_button).performClick();
        idle();
        // The tap adds exactly one purchase query; the expiry stays 0, app.initialized stays false
        // and the status text stays empty, so nothing was granted.
        assertEquals(flows + 1, queryPurchasesFlows());
        assertEquals(0, MyAdsSubscriptionHandler.getExpiryTime(app));
        assertFalse(app.initialized);
        assertEquals("", ((TextView) first.findViewById(R.id.status_text)).getText().toString());

        // Play reports a completed purchase (recorded by this test) to the screen's listener.
        long boughtAt = System.currentTimeMillis();
        BillingClient.recordPurchaseForTest("no_ads_3months", boughtAt);
        // Holds the BillingResult and purchase list from the asynchronous query, filled once idle
        // runs the callback.
        Object[] answer = new Object[2];
        BillingClient.newBuilder(app).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> { answer[0] = result; answer[1] = purchases; });
        idle();
        // The list is then passed to the screen's private purchasesListener, as the billing
        // library would after a purchase.
        List<Purchase> purchases = (List<Purchase>) answer[1];
        ((PurchasesUpdatedListener) field(PurchaseActivity.class, screen, "purchasesListener"))
                .onPurchasesUpdated((BillingResult) answer[0], purchases);
        idle();
        assertTrue(purchases.get(0).g());
        assertEquals("Active", ((TextView) first.findViewById(R.id.status_text)).getText().toString());
        // The stored expiry is in seconds, so the purchase time in milliseconds is divided by
        // 1000; it must lie more than 90 days past the purchase.
        assertTrue(MyAdsSubscriptionHandler.getExpiryTime(app) > boughtAt / 1000 + 90L * 24 * 3600);
        assertTrue(app.initialized);

        // Back on the main screen it restarts itself, and the new one shows no banner and asks no consent.
        mainController.pause().resume();
        // Resuming the main screen after the purchase makes it start a new MainActivity; that
        // intent is taken here and used to build the new instance.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = startMain(restart).get();
        // With a future expiry, the new instance hides the banner, has no consentInformation and
        // leaves adsInitialized false.
        assertEquals(View.GONE, again.findViewById(R.id.adViewMain).getVisibility());
        assertNull(field(MainActivity.class, again, "consentInformation"));
        assertFalse(((AtomicBoolean) field(MainActivity.class, again, "adsInitialized")).get());
    }

    @Test
    public void drawerLinksFireTheirIntents() throws Exception {
        MainActivity main = startMain(null).get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();

        menu.performIdentifierAction(R.id.nav_sendMessage_us, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent rides inside the chooser as EXTRA_INTENT; its subject carries the
        // version code read from the package manager.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        int versionCode = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;
        assertEquals("Support (Synastry)(Ver." + versionCode + ")", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // No Facebook app: the web page; with it installed (header button): the app's page link.
        menu.performIdentifierAction(R.id.nav_fb, 0);
        // With no app installed under that package name, the drawer link opens a web address.
        assertEquals("https://www.facebook.com/ExamplePage-100000000000000/", shadowOf(main).getNextStartedActivity().getDataString());
        // Registering a package with this name in the shadow package manager makes the header
        // button use the app link instead.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(main.getPackageManager()).installPackage(facebook);
        nav.getHeaderView(0).findViewById(R.id.button_fb).performClick();
        assertEquals("fb://page/100000000000000", shadowOf(main).getNextStartedActivity().getDataString());

        menu.performIdentifierAction(R.id.nav_shareApp, 0);
        // Share opens the store listing for this package id.
        assertEquals("market://details?id=astro.com.synastry", shadowOf(main).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.nav_linkPloc, 0);
        assertEquals("https://docs.google.com/document/d/e/EXAMPLE_DOCUMENT_ID/pub", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void expiryDecidesAdsAndEachProductAddsItsPeriod() {
        AstroApplication app = (AstroApplication) RuntimeEnvironment.getApplication();
        // A plain Activity serves as host; each checkSubscription call here has run one of the two
        // callbacks by the time the next assertion reads ran.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String[] ran = new String[1];
        // ran records which callback ran last.
        Runnable showAds = () -> ran[0] = "show", hideAds = () -> ran[0] = "hide";

        // With no expiry stored, ads are shown.
        MyAdsSubscriptionHandler.checkSubscription(activity, showAds, hideAds);
        assertEquals("show", ran[0]);

        long jan2024 = 1704067200000L; // 2024-01-01T00:00Z
        // Takes the purchase time in milliseconds and stores the expiry in seconds.
        MyAdsSubscriptionHandler.extendSubscription(app, jan2024, "no_ads_3months");
        // 1712534400 − 1704067200 = 8,467,200 s, which is 98 days: the three months from the
        // purchase plus 7 grace days.
        assertEquals(1712534400L, MyAdsSubscriptionHandler.getExpiryTime(app)); // + 3 months + 7 days
        MyAdsSubscriptionHandler.checkSubscription(activity, showAds, hideAds);
        assertEquals("show", ran[0]); // expiry past
        MyAdsSubscriptionHandler.extendSubscription(app, jan2024 - 86_400_000L, "no_ads_3months"); // ends earlier: kept
        MyAdsSubscriptionHandler.extendSubscription(app, System.currentTimeMillis(), "no_ads_1month"); // unknown
        // Neither a purchase ending earlier nor an unknown product id changes the stored expiry.
        assertEquals(1712534400L, MyAdsSubscriptionHandler.getExpiryTime(app));

        // A purchase made now moves the expiry past the current time, so the hide callback runs.
        MyAdsSubscriptionHandler.extendSubscription(app, System.currentTimeMillis(), "no_ads_3months");
        MyAdsSubscriptionHandler.checkSubscription(activity, showAds, hideAds);
        assertEquals("hide", ran[0]); // expiry ahead
    }
}
