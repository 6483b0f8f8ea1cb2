package stubs.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Google Play store app: its in-app billing service (IInAppBillingService, API 3,
 * bound with action com.android.vending.billing.InAppBillingService.BIND in package
 * com.android.vending) and its purchase screen. Every purchase ends user-cancelled unless the
 * test's own call to setPurchase names its SKU; the purchase is then signed with the store's RSA
 * key pair (made once per JVM), whose public key the server stand-in hands out as
 * googleplay_public_key.
 */
public class StubStore extends IInAppBillingService.Stub {

	private static final String PACKAGE = "com.android.vending";
	private static KeyPair keys;

	private String purchaseSku;
	private boolean goodSignature;
	private String buySku;
	private String buyPayload;
	private int orders;
	private long consumeMillis;
	/** Owned purchases: token -> {purchase JSON, signature}. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	/** Puts the store on the device: binding its billing service now reaches this stand-in. */
	public static StubStore install() {
		StubStore store = new StubStore();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService"), store);
		return store;
	}

	public static synchronized String publicKeyBase64() {
		if (keys == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				keys = generator.generateKeyPair();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** The test's own call: the next buy of this SKU is paid (signed wrongly unless goodSignature). */
	public synchronized void setPurchase(String sku, boolean goodSignature) {
		purchaseSku = sku;
		this.goodSignature = goodSignature;
	}

	public synchronized boolean owns(String sku) {
		for (String[] p : owned.values()) {
			if (sku.equals(skuOf(p[0]))) {
				return true;
			}
		}
		return false;
	}

	/** The test's own call: the account already owns a paid, unconsumed copy of the SKU. */
	public synchronized void own(String sku) throws Exception {
		newPurchase(sku, "", true);
	}

	/** The test's own call: each consume takes this long, as over a slow network. */
	public void delayConsume(long millis) {
		consumeMillis = millis;
	}

	/** True while a buy intent waits for its answer. */
	public synchronized boolean isBuying() {
		return buySku != null;
	}

	/**
	 * The purchase screen closes: the store's answer to the last buy intent goes to the activity
	 * that started it, as the store delivers it (RESPONSE_CODE, INAPP_PURCHASE_DATA,
	 * INAPP_DATA_SIGNATURE).
	 */
	public void answer(Activity activity) throws Exception {
		Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		synchronized (this) {
			if (buySku != null && buySku.equals(purchaseSku)) {
				String[] p = newPurchase(buySku, buyPayload, goodSignature);
				purchaseSku = null;
				data.putExtra("INAPP_PURCHASE_DATA", p[0]);
				data.putExtra("INAPP_DATA_SIGNATURE", p[1]);
				data.putExtra("RESPONSE_CODE", 0);
				resultCode = Activity.RESULT_OK;
			} else {
				data.putExtra("RESPONSE_CODE", 1);
			}
			buySku = null;
		}
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
	}

	private String[] newPurchase(String sku, String payload, boolean good) throws Exception {
		String token = "token-" + (++orders);
		String json = new JSONObject().put("orderId", "GPA.0000-" + orders)
				.put("packageName", RuntimeEnvironment.getApplication().getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", token)
				.toString();
		String[] p = new String[] {json, sign(good ? json : json + " ")};
		owned.put(token, p);
		return p;
	}

	private static String skuOf(String json) {
		try {
			return new JSONObject(json).getString("productId");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sign(String text) throws GeneralSecurityException {
		publicKeyBase64();
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(sig.sign());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// Every request gets an empty DETAILS_LIST in this stub, whatever SKUs skusBundle names,
		// unlike Google Play, which returns one details JSON for each SKU it knows.
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle b = new Bundle();
		if (owns(sku)) {
			b.putInt("RESPONSE_CODE", 7);
			return b;
		}
		buySku = sku;
		buyPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		// This stub ignores type and continuationToken and returns every owned purchase at once,
		// unlike Google Play, which lists only purchases of the given type and may page them with
		// INAPP_CONTINUATION_TOKEN.
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> jsons = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			skus.add(skuOf(p[0]));
			jsons.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		try {
			Thread.sleep(consumeMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
