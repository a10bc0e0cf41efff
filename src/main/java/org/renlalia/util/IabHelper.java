/*
 * Wraps the bound Play billing service for one-time "inapp" items. startSetup binds the service
 * and reports whether billing v3 is supported. A purchase runs through a buy intent whose answer
 * comes back later through handleActivityResult. Inventory queries and consumption run on new
 * worker threads and post their results to the main looper. Calls made before the service
 * connects, or after dispose, hit a null mService; the catch turns that into response 6 for the
 * listener.
 */
package org.renlalia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

// Google Play in-app billing v3, "inapp" items; results carry Play's response codes (0 OK, 1 canceled, 6 error)
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	static String TAG = "IabHelper";

	boolean mDebugLog = true;
	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so async listeners run on the main thread even though the work
	 * runs on worker threads.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// the purchase awaiting its answer
	int mRequestCode;
	/**
	 * Only one purchase is tracked: a second launchPurchaseFlow before the first answer replaces
	 * this listener and mRequestCode.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	// the game's server checks the signature, so the key is not kept
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts at 6 so that an exception from isBillingSupported reports an error
				// instead of success.
				int response = 6;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					Log.e(TAG, "isBillingSupported", e);
				}
				// Android calls onServiceConnected again if the service reconnects after a
				// disconnect, so the listener can fire more than once.
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support checked."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding succeeds, the listener is called only later from onServiceConnected; when
		// it fails, response 3 is reported at once.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Clearing mServiceConn below makes a second dispose, or one before startSetup, skip
		// unbindService.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Stays 6 if getBuyIntent throws, including when mService is still null.
		int response = 6;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				// Saved only once Play grants the buy intent, so a failed launch leaves any
				// earlier pending purchase untouched.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// The listener is not called here; it runs from handleActivityResult when the
				// purchase screen returns.
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "getBuyIntent", e);
		}
		// For example, a buy intent refused with 7 (already owned) reaches the listener as 7 with
		// a null purchase.
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	// the purchase screen's answer: false when it is not ours
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		// Canceled gives 1; OK without data gives 6; OK with data but no RESPONSE_CODE extra
		// defaults to 0.
		int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0) try {
			// Null or malformed purchase JSON throws here, and the catch turns it into 6. The
			// signature is kept but not checked.
			purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		} catch (Exception e) {
			response = 6; // purchase data missing or unreadable
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase answered."), purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inv = new Inventory();
			int response = 6;
			try {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				response = owned.getInt("RESPONSE_CODE");
				// The loop stops at once unless the response is 0. A null list throws and becomes
				// 6 in the catch.
				for (int i = 0; response == 0 && i < data.size(); i++) {
					Purchase p = new Purchase(data.get(i), signatures.get(i));
					// Keyed by sku, so a repeated sku keeps the later purchase.
					inv.mPurchaseMap.put(p.getSku(), p);
				}
			} catch (Exception e) {
				Log.e(TAG, "getPurchases", e);
				response = 6;
			}
			IabResult result = new IabResult(response, "Inventory queried.");
			// Result and inventory are handed to the main thread; the worker thread then ends.
			mHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		new Thread(() -> {
			int response = 6;
			try {
				// Play identifies the purchase by its token, not its sku.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			} catch (Exception e) {
				Log.e(TAG, "consumePurchase", e);
			}
			IabResult result = new IabResult(response, "Consume of " + purchase.getSku());
			mHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}
}
