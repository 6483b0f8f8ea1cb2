/*
 * Runs one asynchronous billing operation at a time. flagStartAsync claims the single
 * asyncOperation slot and throws BillingException when it is already taken, and flagEndAsync frees
 * the slot when the work ends. startSetup must connect the service before any query, purchase or
 * consume, because they all call the service field. Inventory reads and consumes run on new
 * threads and report through mainHandler on the main thread. A purchase starts the store's intent
 * and ends only when the owning activity passes its result to handleActivityResult. Outcomes reach
 * listeners as IabResult values holding a store code (0 and up) or a helper code (-1001 to -1006).
 */
package com.zenlanor.pay.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.zenlanor.framework.base.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play in-app billing (API 3) over the store's IInAppBillingService: binds the service,
 * reads the owned purchases, starts the store's buy intent, consumes, and checks each purchase's
 * signature (SHA1withRSA) against the app's Base64 X.509 public key.
 */
public class BillingHelper {
	/**
	 * Store response codes, as the billing service returns them.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Helper codes stay below -1000 so getResponseDescription can tell them apart from store
	 * codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Every service call passes this item type, so only in-app items are handled.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Bundle and Intent keys the store uses in its answers; queryPurchases and
	 * handleActivityResult read them.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final String TAG = "IabHelper";

	private final Context context;
	private final String publicKey;
	/**
	 * Worker threads post listener calls through this handler so they run on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	/**
	 * Null until onServiceConnected sets it, and null again after a disconnect.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConn;
	/**
	 * Name of the running async operation, or null when none runs. Only the two synchronized flag
	 * methods change it.
	 */
	private String asyncOperation;
	/**
	 * Request code of the pending purchase; handleActivityResult matches results against it.
	 */
	private int requestCode;
	/**
	 * Non-null only while a purchase waits for its activity result.
	 */
	private PurchaseListener purchaseListener;

	public interface SetupListener {
		void onSetupFinished(IabResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an asynchronous operation is started while another one is still running. */
	public static class BillingException extends Exception {
		public BillingException(String message) {
			super(message);
		}
	}

	public BillingHelper(Context ctx, String base64PublicKey) {
		// The application context lets the binding outlive the activity that made the helper.
		// Every signature check fails unless publicKey is the app's Base64 X.509 key.
		context = ctx.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/** Binds the store's billing service; BILLING_UNAVAILABLE when no store answers. */
	public void startSetup(final SetupListener listener) {
		// Success is reported from this callback rather than from bindService. A connected service
		// is then asked for API 3 in-app support.
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				// asInterface gives null for a null binder, which is reported as billing
				// unavailable.
				if (service == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device.");
				} else {
					try {
						int response = service.isBillingSupported(3, context.getPackageName(),
								ITEM_TYPE_INAPP);
						// Any non-zero store code from isBillingSupported is passed on as the
						// setup result.
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Error checking for billing v3 support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"RemoteException while setting up in-app billing.");
					}
				}
				logDebug("Setup finished: " + result);
				listener.onSetupFinished(result);
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// false means no service matched the intent. The listener then hears BILLING_UNAVAILABLE
		// at once, on the caller's thread.
		if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the store's billing service; the helper's owner calls it when it is destroyed. */
	public void dispose() {
		// A second call finds serviceConn null and does nothing.
		if (serviceConn != null) {
			context.unbindService(serviceConn);
			serviceConn = null;
		}
	}

	/** Reads the owned in-app purchases whose signatures hold, off the main thread. */
	public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
		// Throws before any thread starts if another operation runs, so nothing is queued.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE,
							"Error parsing JSON response while refreshing inventory.");
				}
				// The slot is freed on the worker thread before the listener runs, so the listener
				// may start the next operation.
				flagEndAsync();
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// inv holds whatever was added before an error, so it can be partial when
						// the result is a failure.
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned purchases, passing each page's continuation token (null at first) and
	 * stopping when the token is null or empty. A store error code stops the loop at once with
	 * that code, and missing lists give IABHELPER_BAD_RESPONSE. Purchases that fail the signature
	 * check are left out of inv while the pages go on, and the result is then
	 * IABHELPER_VERIFICATION_FAILED even if others verified.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP,
					continueToken);
			// A missing RESPONSE_CODE counts as OK.
			int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (dataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
				} else {
					logDebug("Purchase signature verification FAILED: " + dataList.get(i));
					verificationFailed = true;
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	/** Starts the store's buy intent; handleActivityResult reads its answer. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			PurchaseListener listener, String extraData) throws BillingException {
		// The slot stays taken after this method returns, until handleActivityResult or an error
		// below frees it.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// A non-zero store code, such as 7 for an item already owned, ends the flow here and
			// frees the slot.
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before sending the intent, since the answer arrives later through
			// handleActivityResult.
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			// Clearing the listener stops a later result from matching a flow that never started.
			purchaseListener = null;
			listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
					"Failed to send intent."), null);
		} catch (RemoteException e) {
			// purchaseListener was never set on this path, so only the slot needs freeing.
			flagEndAsync();
			listener.onPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/** Returns true when the result was the answer to the purchase flow's buy intent. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving when no purchase waits, are left to the
		// caller.
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		// Cleared before the listener runs, so the same result delivered a second time returns
		// false.
		purchaseListener = null;
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		// Null data wins over the result code. RESULT_OK with store code 0 reads and verifies the
		// purchase, and RESULT_OK with another code passes that code on. RESULT_CANCELED counts as
		// a user cancel, and any other result code as unknown.
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK
				&& data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				if (purchaseData == null) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData");
				} else {
					// Built before the check, so a purchase whose signature fails still reaches
					// the listener, with IABHELPER_VERIFICATION_FAILED.
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					if (verifyPurchase(purchaseData, dataSignature)) {
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} else {
						result = new IabResult(IABHELPER_VERIFICATION_FAILED,
								"Signature verification failed for sku " + purchase.getSku());
					}
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase finished: " + result);
		listener.onPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes the purchase off the main thread so that its SKU can be bought again. */
	public void consumeAsync(final Purchase purchase, final ConsumeListener listener)
			throws BillingException {
		// Same single-operation rule as the inventory query: a running operation makes this throw
		// before any thread starts.
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				String sku = purchase.getSku();
				try {
					// Consumes by the purchase's token. Store code 0 lets the SKU be bought again,
					// and other codes pass through unchanged.
					int response = service.consumePurchase(3, context.getPackageName(),
							purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + sku : "Error consuming sku " + sku);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"Remote exception while consuming sku " + sku);
				}
				// Freed before the main-thread callback, as in queryInventoryAsync.
				flagEndAsync();
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** The text of a store response code (0..8) or of a helper code (-1001 and below). */
	public static String getResponseDescription(int code) {
		// Each entry's text before the colon is its code, and the array position is what the
		// lookups below use.
		String[] storeMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/"
				+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
				+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response").split("/");
		if (code <= -1000) {
			// -1003 gives index 3, the signature message, and -1000 gives index 0. -1007 lies past
			// the seven entries and gives "-1007:Unknown IAB Helper Error".
			int index = -1000 - code;
			return index < helperMsgs.length ? helperMsgs[index] : code + ":Unknown IAB Helper Error";
		}
		// Store codes 0 to 8 index storeMsgs directly. 9, or a negative code above -1000 such as
		// -5, gives "-5:Unknown".
		return code >= 0 && code < storeMsgs.length ? storeMsgs[code] : code + ":Unknown";
	}

	/** SHA1withRSA over the purchase JSON, checked with the Base64 X.509 public key. */
	boolean verifyPurchase(String signedData, String signature) {
		// Empty data, an empty key or an empty signature fails at once, before any crypto work.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey)
				|| TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Synchronized on the helper, so the check and the claim cannot interleave between threads.
	 */
	private synchronized void flagStartAsync(String operation) throws BillingException {
		if (asyncOperation != null) {
			throw new BillingException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Clears the slot whichever operation holds it, with no check that one is running.
	 */
	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = null;
	}

	private void logDebug(String msg) {
		// Messages are built even when logging is off; they are only dropped here.
		if (debugLog) {
			LogUtil.d(TAG, msg);
		}
	}
}
