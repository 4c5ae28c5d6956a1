/*
 * Connects a native game to the Play Billing library: native code calls the public static methods
 * to connect, query prices, start a purchase, check held purchases and consume them, and hears
 * back through the native callbacks. All state is static and shared: the billing client, the
 * cached product details, purchases waiting to be consumed and tokens whose consume call is still
 * pending. The expected order is initialize, connectBillingSystem (a successful setup triggers
 * queryPurchases), queryProductPrices to fill the details cache, startPurchase, which opens this
 * class as an activity whose onCreate runs the billing flow, and then consumePurchase per token.
 * Statuses sent to native are 0 idle, 1 purchases waiting, 2 request running, 3 cancelled and 4
 * failure, judged by where each is sent.
 */
package com.ixvetor.util;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ixvetor.myteam2k25.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hooks.X;

public class vcgooglebilling extends Activity {
	private static final String TAG = null;

	/**
	 * True only while the last status sent was 1 or 2; the product details listener reads it so it
	 * does not replace cached details during a purchase.
	 */
	private static boolean mHasPurchaseWorking = false;

	public static native void setPurchaseStatus(int pPurchaseStatus);

	public static native void setProductPrice(int pProductNumber, String pProductId, String pProductPrice);

	public static native void checkPurchaseResult(int pIndex, String pProductId, String pPurchaseToken, String pPackageName);

	public static native void consumeCallback(String pProductId, float pPrice, String pCurrencyCode);

	public static native String getUserIdCrc();
	private static native boolean attach();
	private static native void detach();

	private static BillingClient mBillingClient;
	private static NativeActivity mGameActivity;
	/**
	 * The short-lived instance hosting the billing flow; set in onCreate, cleared in onDestroy or
	 * when a purchase update finishes it.
	 */
	private static Activity mBillingActivity;
	private static String mUserId;

	/**
	 * Every one of these constants is 0, so each use reports status 0; the nonzero statuses are
	 * passed as the literals 1 to 4.
	 */
	private static final int GOOGLE_PURCHASE_STATUS_IDLE = 0;
	private static final int GOOGLE_PURCHASE_STATUS_PURCHASED = 0;
	private static final int GOOGLE_PURCHASE_STATUS_CANCELLED = 0;
	private static final int GOOGLE_PURCHASE_STATUS_FAILED = 0;
	private static final int GOOGLE_PURCHASE_STATUS_RUNNING = 0;

	/**
	 * Tokens whose consume request has been sent but not yet answered; processPurchases skips them
	 * so a purchase reported again is not offered for consumption twice.
	 */
	private static final Map<String, Purchase> mPurchaseConsumptionInProcess = new HashMap<>();
	/**
	 * Purchased, not yet consumed purchases keyed by token; filled by processPurchases, read by
	 * checkPurchase and consumePurchase.
	 */
	private static final Map<String, Purchase> mConsumablePurchases = new HashMap<>();
	/**
	 * Stays null until the first successful details response, and startPurchase returns -1 while
	 * it is null.
	 */
	private static List<ProductDetails> mProductDetailsList = null;

	static {
		X.a(vcgooglebilling.class, 17);
		System.loadLibrary(X.a(1528));
	}

	/**
	 * The stored activity is the context for building the billing client and for starting the
	 * billing activity, so this must run before connectBillingSystem.
	 */
	public static void initialize(NativeActivity pGameActivity) {
		mGameActivity = pGameActivity;
		attach();
		notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
	}

	/**
	 * Ends the connection and drops all caches; a later connectBillingSystem builds a fresh
	 * client.
	 */
	public static void deinitalize() {
		detach();

		disconnectBillingSystem();
		mGameActivity = null;
	}

	/**
	 * Example: status 2 sets the working flag, while status 3 or 4 clears it.
	 */
	protected static void notifyPurchaseStatus(int pStatus)
	{
		setPurchaseStatus(pStatus);
		if (pStatus == 1 || pStatus == 2) {
			mHasPurchaseWorking = true;
		} else {
			mHasPurchaseWorking = false;
		}
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		try {
			super.onCreate(pSavedInstanceState);
			setContentView(R.layout.billing_layout);

			mBillingActivity = this;
			
			Bundle bundle = getIntent().getExtras();
			String productId = (String)bundle.getSerializable(X.a(1532));
			
			ProductDetails productDetails = null;
			for (ProductDetails details : mProductDetailsList) {
				if (productId.equals(details.getProductId()))
				{
					productDetails = details;
					break;
				}
			}
			
			launchBillingFlow(productDetails);
		} catch (Exception localException) {
			notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
			return;
		}
	}

	@Override
	protected void onDestroy() {
		try {
			mBillingActivity = null;
			super.onDestroy();
		} catch (Exception localException) {
			return;
		}
	}

	/**
	 * purchasesUpdatedListenr implementation
	 */

	private static PurchasesUpdatedListener purchasesUpdatedListenr = new PurchasesUpdatedListener() {
		// The hosting activity is closed before the response code is looked at, so it closes on
		// success and failure alike.
		@Override
		public void onPurchasesUpdated(BillingResult pBillingResult, List<Purchase> pPurchases) {
			if (pBillingResult == null) {
				return;
			}

			if (mBillingActivity != null)
			{
				mBillingActivity.finish();
				mBillingActivity = null;
			}

			int responseCode = pBillingResult.getResponseCode();
			switch (responseCode) {
				case BillingResponseCode.OK:
				{
					if (pPurchases == null || pPurchases.size() == 0)
					{
						notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
						return;
					}
					// Status 1 is sent only if at least one new purchased token was recorded;
					// otherwise no status is sent, so the previous one stands.
					int purchaseInProcess = processPurchases(pPurchases);
					if (purchaseInProcess > 0) {
						notifyPurchaseStatus(1);
					}
					break;
				}
				case BillingResponseCode.BILLING_UNAVAILABLE:
				{
					notifyPurchaseStatus(4);
					break;
				}
				case BillingResponseCode.DEVELOPER_ERROR:
				{
					notifyPurchaseStatus(4);
					break;
				}
				case BillingResponseCode.ERROR:
				{
					notifyPurchaseStatus(4);
					break;
				}
				case BillingResponseCode.FEATURE_NOT_SUPPORTED:
				{
					notifyPurchaseStatus(4);
					break;
				}
				// Records any returned purchases, then reports 1 if any consumable purchase is
				// held at all, not only ones from this response.
				case BillingResponseCode.ITEM_ALREADY_OWNED:
				{
					if (pPurchases != null && pPurchases.size() > 0) {
						processPurchases(pPurchases);
					}

					if (mConsumablePurchases.size() > 0) {
						notifyPurchaseStatus(1);
					} else {
						notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
					}
					break;
				}
				case BillingResponseCode.ITEM_UNAVAILABLE:
				{
					notifyPurchaseStatus(4);
					break;
				}
				case BillingResponseCode.SERVICE_DISCONNECTED:
				{
					notifyPurchaseStatus(4);
					
					// Reconnects at once; the setup listener then queries owned purchases again.
					if (!mBillingClient.isReady()) {
						mBillingClient.startConnection(billingClientStatListener);
					}
					break;
				}
				case BillingResponseCode.SERVICE_TIMEOUT:
				{
					notifyPurchaseStatus(4);
					break;
				}
				case BillingResponseCode.SERVICE_UNAVAILABLE:
				{
					notifyPurchaseStatus(4);
					break;
				}
				case BillingResponseCode.USER_CANCELED:
				{
					notifyPurchaseStatus(3);
					break;
				}
				default:
				{
					notifyPurchaseStatus(4);
				}
			}
		}
	};

	/**
	 * billingClientStatListener implementation
	 */

	private static BillingClientStateListener billingClientStatListener = new BillingClientStateListener() {
		@Override
		public void onBillingSetupFinished(BillingResult pBillingResult) {
			int responseCode = pBillingResult.getResponseCode();
			switch (responseCode) {
				case BillingResponseCode.OK:
				{
					queryPurchases();
					break;
				}
				default:
				{
					break;
				}
			}
		}

		@Override
		public void onBillingServiceDisconnected() {
		}
	};

	/**
	 * purchasesResponseListener implementation
	 */

	private static PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult pBillingResult, List<Purchase> pPurchases) {
			int responseCode = pBillingResult.getResponseCode();
			switch (responseCode) {
				case BillingResponseCode.OK:
				{
					if (pPurchases == null || pPurchases.size() <= 0)
					{
						notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
						return;
					}

					processPurchases(pPurchases);

					if (mConsumablePurchases.size() > 0) {
						notifyPurchaseStatus(1);
					} else {
						notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
					}
					break;
				}
				default:
				{
					notifyPurchaseStatus(4);
				}
			}
		}
	};

	/**
	 * productDetailsResponseListener implementation
	 */

	private static ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
		@Override
		public void onProductDetailsResponse(BillingResult pBillingResult, List<ProductDetails> pProductDetailsList) {
			final String itemNmae = X.a(2017);
			final String itemPrice = itemNmae;
			
			if (pBillingResult == null)
			{
				setProductPrice(0,
								itemNmae,
								itemPrice);
				return;
			}

			int responseCode = pBillingResult.getResponseCode();
			switch (responseCode) {
				case BillingResponseCode.OK:
				{
					if (pProductDetailsList == null) {
						setProductPrice(0,
										itemNmae,
										itemPrice);
						break;
					}

					// The first response is copied whole; later ones replace entries with the same
					// product id and append ids not yet cached, so details from several queries
					// add up.
					if (mProductDetailsList == null)
					{
						mProductDetailsList = new ArrayList<>();
						mProductDetailsList.addAll(pProductDetailsList);
					}
					else
					{
						for (ProductDetails newDetails : pProductDetailsList)
						{
							String newId = newDetails.getProductId();
							int idx = -1;
							for (ProductDetails oldDetails : mProductDetailsList)
							{
								if (newId.equals(oldDetails.getProductId()))
								{
									idx = mProductDetailsList.indexOf(oldDetails);
									
									// While a purchase is running the old object is kept, since
									// the billing flow may be using it.
									if (!mHasPurchaseWorking)
									{
										mProductDetailsList.set(idx, newDetails);
									}
									
									break;
								}
							}
							
							if (idx == -1)
							{
								mProductDetailsList.add(newDetails);
							}							
						}
					}					
					
					int productNumber = 0;
					for (ProductDetails productDetails : pProductDetailsList) {
						final String productId = productDetails.getProductId();
						final String productPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
						
						setProductPrice(productNumber++,
										productId,
										productPrice);
					}

					setProductPrice(productNumber,
									itemNmae,
									itemPrice);
					break;
				}
				case BillingResponseCode.BILLING_UNAVAILABLE:
				case BillingResponseCode.DEVELOPER_ERROR:
				case BillingResponseCode.ERROR:
				case BillingResponseCode.FEATURE_NOT_SUPPORTED:
				case BillingResponseCode.ITEM_UNAVAILABLE:
				case BillingResponseCode.SERVICE_DISCONNECTED:
				case BillingResponseCode.SERVICE_UNAVAILABLE:
				{
					setProductPrice(0,
									itemNmae,
									itemPrice);
					break;
				}
				case BillingResponseCode.SERVICE_TIMEOUT:
				case BillingResponseCode.USER_CANCELED:
				default:
				{
					setProductPrice(0,
									itemNmae,
									itemPrice);
					break;
				}
			}
		}
	};

	/**
	 * consumeResponseListener implementation
	 */

	private static ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(BillingResult pBillingResult, String pPurchaseToken) {
			mConsumablePurchases.remove(pPurchaseToken);
			mPurchaseConsumptionInProcess.remove(pPurchaseToken);

			if (pBillingResult.getResponseCode() == BillingResponseCode.OK)
			{
				notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
			}
			else
			{
				notifyPurchaseStatus(4);
			}
		}
	};

	/**
	 * util
	 */

	public static void disconnectBillingSystem() {
		if (mBillingClient != null) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}

		mPurchaseConsumptionInProcess.clear();
		mConsumablePurchases.clear();
		mProductDetailsList = null;
	}

	/**
	 * For each purchase: if it is purchased and not being consumed, it is stored (or overwritten)
	 * by token and counted; otherwise its token is removed. Example: purchased A, pending B and
	 * purchased C already being consumed returns 1, leaving only A. A token listed twice is
	 * counted twice.
	 */
	private static int processPurchases(List<Purchase> pPurchases) {
		int purchaseInProcess = 0;

		if (pPurchases == null || pPurchases.size() <= 0)
		{
			return purchaseInProcess;
		}

		logAcknowledgementStatus(pPurchases);

		for (Purchase purchase : pPurchases) {
			final String purchaseToken = purchase.getPurchaseToken();

			if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					&& (!mPurchaseConsumptionInProcess.containsKey(purchaseToken))) {
				mConsumablePurchases.put(purchaseToken, purchase);
				purchaseInProcess++;
			} else {
				if (mConsumablePurchases.containsKey(purchaseToken)) {
					mConsumablePurchases.remove(purchaseToken);
				}
			}
		}

		return purchaseInProcess;
	}

	/**
	 * Returns the library response code, or 2 when the client is not ready, after starting a
	 * reconnect; onCreate ignores the value.
	 */
	private static int launchBillingFlow(ProductDetails pProductDetails) {
		if (!mBillingClient.isReady())
		{
			notifyPurchaseStatus(4);
			connectBillingSystem();
			return 2;
		}

		// An activity reference from which the billing flow is up.
		Activity activity = mBillingActivity;

		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
			List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(pProductDetails)
				.build());

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(productDetailsParamsList)
			.setObfuscatedAccountId(getUserIdCrc())
			.build();

		// Launch the billing flow
		BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);

		int responseCode = billingResult.getResponseCode();
		switch (responseCode)
		{
			// OK leaves the status as is; the outcome arrives later through the purchases-updated
			// listener.
			case BillingResponseCode.OK:
				break;
			case BillingResponseCode.USER_CANCELED:
				notifyPurchaseStatus(3);
				break;
			default:
				notifyPurchaseStatus(4);
		}

		return responseCode;
	}

	// checks for existing purchases
	public static void queryPurchases()
	{
		// With no client nothing happens; if it is not ready, the reconnect's setup listener calls
		// this again once connected.
		if (mBillingClient == null)
		{
			return;
		}
		else if (!mBillingClient.isReady()) {
			connectBillingSystem();
			return;
		}

		notifyPurchaseStatus(2);

		mBillingClient.queryPurchasesAsync(X.a(1530), purchasesResponseListener);
	}

	// initializes Google BillingClient and performs query
	public static void connectBillingSystem()
	{
		// The client is built once and reused; pending purchases are allowed, and processPurchases
		// keeps them out of the consumable map until they turn purchased.
		if (mBillingClient == null)
		{
			mBillingClient =
				BillingClient.newBuilder(mGameActivity)
					.setListener(purchasesUpdatedListenr)
					.enablePendingPurchases()
					.build();
		}

		if (!mBillingClient.isReady()) {
			mBillingClient.startConnection(billingClientStatListener);
		}
	}

	// queries price of items
	// returns -1 if BillingClient is null
	// returns -2 if BillingClient is not ready
	//  returns 0 if no error
	public static int queryProductPrices(String[] pProductIdList)
	{
		if (mBillingClient == null)
		{
			return -1;
		}
		else if (!mBillingClient.isReady())
		{
			connectBillingSystem();
			return -2;
		}

		// Empty ids and duplicates are skipped. Example: {"a", "", "a", "b"} queries only "a" and
		// "b".
		Set<String>	productIds = new HashSet<>();
		ArrayList<QueryProductDetailsParams.Product> productlist = new ArrayList<>();
		for (String productId : pProductIdList)
		{
			if(productId.isEmpty() || productIds.contains(productId))
			{
				continue;
			}
		
			productIds.add(productId);

			QueryProductDetailsParams.Product product =
				QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(X.a(1529))
					.build();
			productlist.add(product);
		}
		productIds.clear();
		
		QueryProductDetailsParams queryProductDetailsParams =
			QueryProductDetailsParams.newBuilder()
				.setProductList(productlist)
				.build();
		
		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);

		return 0;
	}

	/*
	 *	initiates the purchase flow of product
	 * 	returns -1 if mProductDetailsList is null
	 * 	returns -2 if mBillingClient is null
	 * 	returns -3 if mBillingClient is not ready
	 * 	returns -4 if ProductDetails not found
	*/
	public static int startPurchase(String pProductId)
	{
		// The checks run in this order, so with no cached details the result is -1 even if the
		// client is also missing.
		if (mProductDetailsList == null)
		{
			return -1;
		}
		else if (mBillingClient == null)
		{
			return -2;
		}
		else if (!mBillingClient.isReady()) {
			connectBillingSystem();
			return -3;
		}

		ProductDetails productDetails = null;
		for (ProductDetails details : mProductDetailsList) {
			if (pProductId.equals(details.getProductId()))
			{
				productDetails = details;
				break;
			}
		}

		if (productDetails == null)
		{
			return -4;
		}
		
		try {
			notifyPurchaseStatus(2);
			// The billing flow needs an activity to host it, so this class is started as one and
			// its onCreate launches the flow.
			Intent localIntent = new Intent(mGameActivity, vcgooglebilling.class);
			Bundle localBundle = new Bundle();
			localBundle.putSerializable(X.a(1531), pProductId);
			localIntent.putExtras(localBundle);
			mGameActivity.startActivity(localIntent);
		} catch (Exception localException) {
			// If the activity cannot be started, the status 2 sent above is reset.
			notifyPurchaseStatus(GOOGLE_PURCHASE_STATUS_IDLE);
		}
		
		return 0;
	}

	/*
	 * consumes purchase
	 * 	returns  0 if success
	 * 	returns -1 if mBillingClient is null
	 * 	returns -2 if mBillingClient is not ready
	 * 	returns -3 if purcahse not found
	 * 	returns -4 if purcahse is already in process
	*/
	public static int consumePurchase(String productId, String purchaseToken)
	{		
		if (mBillingClient == null)
		{
			return -1;
		}
		else if (!mBillingClient.isReady()) {
			connectBillingSystem();
			return -2;
		}

		// A token that is missing, already consumed or already moved to the in-process map returns
		// -3 before the -4 check is reached.
		Purchase purchase = mConsumablePurchases.get(purchaseToken);
		if (purchase == null)
		{
			return -3;
		}
		else if ((mPurchaseConsumptionInProcess.get(purchaseToken)) != null) {
			return -4;
		}
		
		// The price is reported to native before the consume request and only when the product id
		// matches cached details; exceptions such as a missing one-time offer are swallowed, so
		// consumption goes ahead anyway.
		if (mProductDetailsList != null) {
			try {
				for (ProductDetails details : mProductDetailsList) {
					if (!productId.equals(details.getProductId()))
					{
						continue;
					}

					ProductDetails.OneTimePurchaseOfferDetails purchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
					long priceAmountMicros = purchaseOfferDetails.getPriceAmountMicros();
					String priceCurrencyCode = purchaseOfferDetails.getPriceCurrencyCode();

					// Prices come in micros. Example: 1990000 micros gives 1.99.
					final float price = (float)priceAmountMicros / 1000000f;
					consumeCallback(productId, price, priceCurrencyCode);
					break;
				}
			} catch (Exception localException) {
			}
		}
		
		// The token is moved to the in-process map before the async call, so calling again with
		// the same token returns -3 instead of sending a second consume.
		mConsumablePurchases.remove(purchaseToken);
		mPurchaseConsumptionInProcess.put(purchaseToken, purchase);
		
		ConsumeParams consumeParams =
			ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
		mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
		
		return 0;
	}

	/*
	 * checks if a purhcase process is ongoing
	 * returns 0 if no purchase is ongoing
	 * returns 1 if purchase is ongoing
	 * with an empty productId, reports every ongoing purchase and returns their count
	*/
	public static int checkPurchase(String productId)
	{
		// Only the first product of each purchase is compared. With an id given, the first match
		// is reported at index 0 and 1 is returned; with an empty id every held purchase is
		// reported with indexes 0, 1, 2 in hash map order, which is not fixed.
		if (mConsumablePurchases.size() == 0)
		{
			return 0;
		}

		if (productId.length() > 0)
		{
			for (Purchase purchase : mConsumablePurchases.values()) {

				if (productId.equals(purchase.getProducts().get(0))) {
					checkPurchaseResult(0,
										purchase.getProducts().get(0),
										purchase.getPurchaseToken(),
											purchase.getPackageName());
					return 1;
				}
			}
			return 0;
		}
		else
		{	
			int i = 0;
			for (Purchase purchase : mConsumablePurchases.values()) {
				checkPurchaseResult(i,
									purchase.getProducts().get(0),
									purchase.getPurchaseToken(),
									purchase.getPackageName());

				i++;
			}
			return i;
		}
	}

	private static void logAcknowledgementStatus(List<Purchase> pPurchases)
	{
	}	
}
