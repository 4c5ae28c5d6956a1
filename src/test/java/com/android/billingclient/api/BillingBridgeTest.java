/*
 * Drives the static methods the engine calls on vcgooglebilling (connecting, pricing, starting,
 * checking and consuming purchases, and deinitalize) against this package's BillingClient, whose
 * static products and purchases lists the tests fill. Each test reads two outcomes: the int each
 * method returns and the ordered text of NativeSide.calls. Answers from the billing side are
 * queued on the main looper, so recorded calls appear only after idle(). Setup and the connect and
 * update helpers clear NativeSide.calls at set points, so each assertion sees only the step under
 * test.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixvetor.myteam2k25.gameactivity;
import com.ixvetor.util.vcgooglebilling;

import host.NativeSide;
import hooks.X;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's billing calls against the billing stand-in, which answers unpaid. Products and paid
 * purchases exist only where these tests put them in the stand-in's store.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {
    /**
     * Package name given to every Purchase built here; checkPurchase reports it back as the fourth
     * value of checkPurchaseResult.
     */
    private static final String PACKAGE = "com.ixvetor.myteam2k25";
    private gameactivity game;

    /**
     * The product and purchase lists are static and outlive each test, so they are emptied before
     * the activity is built; calls made while the activity starts or while billing is disconnected
     * are then dropped, leaving each test disconnected and with an empty record.
     */
    @Before
    public void startGame() {
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        game = Robolectric.buildActivity(gameactivity.class).setup().get();
        vcgooglebilling.disconnectBillingSystem();
        NativeSide.calls.clear();
    }

    /**
     * Runs every task queued on the main looper; billing answers reach NativeSide only when this
     * runs, so a check made before it sees none of them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops any product with the same id before adding, so selling gems at $1.99 and then at $5.00
     * leaves one gems entry at 5,000,000 micros; setProductPrice reports the formatted price,
     * while consumeCallback reports micros divided by a million.
     */
    private static void sell(String id, String price, long micros) {
        BillingClient.products.removeIf(p -> p.getProductId().equals(id));
        BillingClient.products.add(new ProductDetails(id, price, micros, "USD"));
    }

    /**
     * Builds a purchase without putting it in the store, so the store does not own it; paid() is
     * the only helper that adds one.
     */
    private static Purchase purchase(String token, String product, int state) {
        return new Purchase(token, List.of(product), PACKAGE, state);
    }

    /** A purchase the store holds as paid: set up by test code alone. */
    private static Purchase paid(String token, String product) {
        Purchase purchase = purchase(token, product, Purchase.PurchaseState.PURCHASED);
        BillingClient.purchases.add(purchase);
        return purchase;
    }

    /**
     * Connecting queues a purchase query, so the looper is idled until it has reported and the
     * record is then cleared; later checks see no status 2 or 0 from the connection.
     */
    private static void connect() {
        vcgooglebilling.connectBillingSystem();
        idle();
        NativeSide.calls.clear();
    }

    private static BillingClient client() throws Exception {
        Field field = vcgooglebilling.class.getDeclaredField("mBillingClient");
        field.setAccessible(true);
        return (BillingClient) field.get(null);
    }

    /**
     * Calls the client's purchases listener directly with the given response code and an empty
     * debug message, as the store would after a flow, starting from an empty record.
     */
    private static void update(int code, List<Purchase> purchases) throws Exception {
        NativeSide.calls.clear();
        client().listener.onPurchasesUpdated(new BillingResult(code, ""), purchases);
    }

    /**
     * The last setProductPrice entry, sent after the products found; its index is the count of
     * distinct products reported, e.g. 2 after gems at 0 and coins at 1.
     */
    private static String closing(int index) {
        return "vcgooglebilling.setProductPrice(" + index + ", " + X.a(2017) + ", " + X.a(2017) + ")";
    }

    @Test
    public void connectingRunsThePurchaseQuery() {
        vcgooglebilling.connectBillingSystem();
        idle();
        // Status 2 is sent as the purchase query starts; with no paid purchase in the store it
        // ends with 0, where a paid one gives 1.
        assertEquals("[vcgooglebilling.setPurchaseStatus(2), vcgooglebilling.setPurchaseStatus(0)]", NativeSide.calls.toString());
    }

    @Test
    public void pricesAreReportedForEachDistinctIdThenTheClosingEntry() throws Exception {
        assertEquals(-1, vcgooglebilling.queryProductPrices(new String[]{"gems"}));
        connect();
        sell("gems", "$1.99", 1_990_000);
        sell("coins", "$0.99", 990_000);
        // The four ids hold two distinct non-empty ones, so the repeated gems and the empty string
        // are skipped and only indexes 0 and 1 go out; the method returns 0 at once and the prices
        // follow on idle.
        assertEquals(0, vcgooglebilling.queryProductPrices(new String[]{"gems", "", "gems", "coins"}));
        idle();
        assertEquals("[vcgooglebilling.setProductPrice(0, gems, $1.99), vcgooglebilling.setProductPrice(1, coins, $0.99), "
                + closing(2) + "]", NativeSide.calls.toString());

        client().endConnection();
        // With the connection ended the query returns -2, and afterwards the client reports ready
        // again.
        assertEquals(-2, vcgooglebilling.queryProductPrices(new String[]{"gems"}));
        assertTrue(client().isReady());
    }

    @Test
    public void startPurchaseOpensTheBillingScreenWhichStopsAtItsHiddenProductKey() throws Exception {
        assertEquals(-1, vcgooglebilling.startPurchase("gems"));
        connect();
        sell("gems", "$1.99", 1_990_000);
        vcgooglebilling.queryProductPrices(new String[]{"gems"});
        idle();
        // An id that no price query has returned gives -4 even when connected; with the connection
        // ended a known id gives -3, not the -2 that queryProductPrices gives.
        assertEquals(-4, vcgooglebilling.startPurchase("unknown"));
        client().endConnection();
        assertEquals(-3, vcgooglebilling.startPurchase("gems"));
        idle();

        NativeSide.calls.clear();
        // With a ready client the call returns 0 and starts the vcgooglebilling activity itself,
        // carrying the product id as a serializable extra.
        assertEquals(0, vcgooglebilling.startPurchase("gems"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(vcgooglebilling.class.getName(), started.getComponent().getClassName());
        assertEquals("gems", started.getSerializableExtra(X.a(1531)));
        // The billing screen reads the product under another hidden key, finds none and goes back
        // to idle without a billing flow.
        Robolectric.buildActivity(vcgooglebilling.class, started).create();
        idle();
        assertEquals("[vcgooglebilling.setPurchaseStatus(2), vcgooglebilling.setPurchaseStatus(0)]", NativeSide.calls.toString());
    }

    @Test
    public void purchaseUpdatesMapEachResponseCodeToAStatus() throws Exception {
        connect();
        update(BillingClient.BillingResponseCode.OK, null);
        assertEquals("[vcgooglebilling.setPurchaseStatus(0)]", NativeSide.calls.toString());
        // A pending purchase sends no status at all; only a purchased one gives 1.
        update(BillingClient.BillingResponseCode.OK, List.of(purchase("t0", "gems", Purchase.PurchaseState.PENDING)));
        assertEquals("[]", NativeSide.calls.toString());
        update(BillingClient.BillingResponseCode.OK, List.of(purchase("t1", "gems", Purchase.PurchaseState.PURCHASED)));
        assertEquals("[vcgooglebilling.setPurchaseStatus(1)]", NativeSide.calls.toString());
        update(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertEquals("[vcgooglebilling.setPurchaseStatus(1)]", NativeSide.calls.toString());
        update(BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertEquals("[vcgooglebilling.setPurchaseStatus(3)]", NativeSide.calls.toString());
        // Each of these six failure codes maps to 4.
        for (int code : new int[]{BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT, BillingClient.BillingResponseCode.ITEM_NOT_OWNED}) {
            update(code, null);
            assertEquals("[vcgooglebilling.setPurchaseStatus(4)]", NativeSide.calls.toString());
        }
        client().endConnection();
        // A disconnect code after the connection ended also gives 4, and the client reports ready
        // again afterwards.
        update(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, null);
        assertEquals("[vcgooglebilling.setPurchaseStatus(4)]", NativeSide.calls.toString());
        assertTrue(client().isReady());

        vcgooglebilling.disconnectBillingSystem();
        connect();
        // After a disconnect and a fresh connection the same already-owned code gives 0 instead of
        // 1, so its status depends on what earlier updates left, not on the code alone.
        update(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertEquals("[vcgooglebilling.setPurchaseStatus(0)]", NativeSide.calls.toString());
    }

    @Test
    public void queriedPurchasesAreTrackedAndChecked() {
        connect();
        Purchase gems = paid("t1", "gems");
        paid("t2", "coins");
        // Paid purchases in the store are not yet tracked: checkPurchase answers 0 until
        // queryPurchases has run.
        assertEquals(0, vcgooglebilling.checkPurchase("gems"));
        vcgooglebilling.queryPurchases();
        idle();
        assertEquals("[vcgooglebilling.setPurchaseStatus(2), vcgooglebilling.setPurchaseStatus(1)]", NativeSide.calls.toString());

        NativeSide.calls.clear();
        // A tracked product gives 1 and reports its index, product, token and package; an
        // untracked one gives 0 and reports nothing.
        assertEquals(1, vcgooglebilling.checkPurchase("gems"));
        assertEquals(0, vcgooglebilling.checkPurchase("shield"));
        assertEquals("[vcgooglebilling.checkPurchaseResult(0, gems, t1, " + gems.getPackageName() + ")]", NativeSide.calls.toString());
        NativeSide.calls.clear();
        // An empty id matches every tracked purchase: the result is their count, 2, with one
        // report each.
        assertEquals(2, vcgooglebilling.checkPurchase(""));
        assertEquals(2, NativeSide.calls.size());
    }

    @Test
    public void consumingReportsThePriceAndEndsTracking() throws Exception {
        assertEquals(-1, vcgooglebilling.consumePurchase("gems", "t1"));
        sell("gems", "$1.99", 1_990_000);
        paid("t1", "gems");
        connect();
        vcgooglebilling.queryProductPrices(new String[]{"gems"});
        vcgooglebilling.queryPurchases();
        idle();
        assertEquals(-3, vcgooglebilling.consumePurchase("gems", "nope"));

        NativeSide.calls.clear();
        assertEquals(0, vcgooglebilling.consumePurchase("gems", "t1"));
        // The token is dropped as soon as the consume starts, so repeating it at once gives -3
        // before the looper has run.
        assertEquals(-3, vcgooglebilling.consumePurchase("gems", "t1"));
        idle();
        // The consume reports gems at 1,990,000 micros as 1.99 with its currency, then status 0;
        // afterwards no purchase is tracked.
        assertEquals("[vcgooglebilling.consumeCallback(gems, 1.99, USD), vcgooglebilling.setPurchaseStatus(0)]", NativeSide.calls.toString());
        assertEquals(0, vcgooglebilling.checkPurchase(""));

        client().endConnection();
        assertEquals(-2, vcgooglebilling.consumePurchase("gems", "t1"));
    }

    @Test
    public void aFailedConsumeStillDropsTheToken() throws Exception {
        connect();
        // This purchase reaches tracking only through the listener, never through the store.
        update(BillingClient.BillingResponseCode.OK, List.of(purchase("t9", "gems", Purchase.PurchaseState.PURCHASED)));
        NativeSide.calls.clear();
        assertEquals(0, vcgooglebilling.consumePurchase("gems", "t9"));
        idle();
        // The store does not own it, so the consume fails.
        assertEquals("[vcgooglebilling.setPurchaseStatus(4)]", NativeSide.calls.toString());
        assertEquals(0, vcgooglebilling.checkPurchase(""));
    }

    @Test
    public void detailsOfAProductStayFixedWhileAPurchaseIsInProgress() {
        // Details cached by the first query stay in use: re-pricing gems at $5.00 while t1 is
        // still tracked does not change what its consume reports.
        sell("gems", "$1.99", 1_990_000);
        paid("t1", "gems");
        connect();
        vcgooglebilling.queryProductPrices(new String[]{"gems"});
        idle();
        vcgooglebilling.queryPurchases();
        idle();
        sell("gems", "$5.00", 5_000_000);
        vcgooglebilling.queryProductPrices(new String[]{"gems"});
        idle();
        NativeSide.calls.clear();
        vcgooglebilling.consumePurchase("gems", "t1");
        // consumeCallback is recorded during the consume call itself, before the looper runs, so
        // it is the first entry.
        assertEquals("vcgooglebilling.consumeCallback(gems, 1.99, USD)", NativeSide.calls.get(0));

        // Once idle again, new details replace the cached ones.
        idle();
        paid("t2", "gems");
        vcgooglebilling.queryProductPrices(new String[]{"gems"});
        idle();
        vcgooglebilling.queryPurchases();
        idle();
        NativeSide.calls.clear();
        vcgooglebilling.consumePurchase("gems", "t2");
        // Priced again after t1 was consumed, gems now reports 5,000,000 micros as 5.0.
        assertEquals("vcgooglebilling.consumeCallback(gems, 5.0, USD)", NativeSide.calls.get(0));
    }

    @Test
    public void aPurchaseFlowEndsUnpaidAndDeinitializeDisconnects() throws Exception {
        connect();
        // launchBillingFlow answers OK, but once the looper runs the flow ends as a user cancel,
        // status 3.
        assertEquals(BillingClient.BillingResponseCode.OK, client().launchBillingFlow(game, BillingFlowParams.newBuilder().build()).getResponseCode());
        idle();
        assertEquals("[vcgooglebilling.setPurchaseStatus(3)]", NativeSide.calls.toString());

        sell("gems", "$1.99", 1_990_000);
        vcgooglebilling.queryProductPrices(new String[]{"gems"});
        idle();
        NativeSide.calls.clear();
        // deinitalize records only detach(), and afterwards both calls return -1 as before
        // connecting.
        vcgooglebilling.deinitalize();
        assertEquals("[vcgooglebilling.detach()]", NativeSide.calls.toString());
        assertEquals(-1, vcgooglebilling.startPurchase("gems"));
        assertEquals(-1, vcgooglebilling.queryProductPrices(new String[]{"gems"}));
    }
}
