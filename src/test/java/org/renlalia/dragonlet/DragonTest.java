/*
 * Robolectric tests of the dragon activity's billing and cutscene playback, using an in-memory
 * billing service bound in place of Play's. start binds that service and builds the activity.
 * await pumps the main looper, because inventory and consume answers are posted there from worker
 * threads. answer feeds the last purchase launch back through onActivityResult. Tests set
 * ownership or payment on play first, then check purchaseTemp slots, MISSED_PURCHASE_COUNT or the
 * latest alert.
 */
package org.renlalia.dragonlet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.VideoView;

import com.android.vending.billing.InAppBillingService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DragonTest {
	Application app = RuntimeEnvironment.getApplication();
	InAppBillingService play = new InAppBillingService(app);
	ActivityController<dragon> host;

	// the host: Play's billing service bound, the activity started
	dragon start() {
		// Must be registered before setup: the activity binds during creation, as
		// startWithoutPlayAlerts shows by finding its alert right after setup.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), play);
		// A static field, reset so one test's count cannot carry into the next.
		dragon.MISSED_PURCHASE_COUNT = 0;
		host = Robolectric.buildActivity(dragon.class).setup();
		return host.get();
	}

	// runs the main looper until the billing worker thread's answer is done
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds. It then returns without failing, leaving
		// the following assertion to report.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Runs the callbacks the worker threads posted to the main looper.
			shadowOf(getMainLooper()).idle();
		}
	}

	// the host hands the purchase screen's answer back to the activity
	static void answer(dragon act) {
		// Passes the request code of the last purchase launch, plus the last started intent
		// carrying the stub's RESPONSE_CODE and purchase extras, as the result data.
		act.onActivityResult(shadowOf(act).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, shadowOf(act).getNextStartedActivity());
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void own(String sku) {
		// Buys through the stub directly, so the sku is already owned when the activity queries
		// inventory.
		play.setPaid(true);
		play.getBuyIntent(3, app.getPackageName(), sku, "inapp", "");
	}

	@Test
	public void startsWithOwnedPack() throws Exception {
		own("midas_diamonds_2");
		dragon act = start();
		// The tests pair midas_diamonds_2 with slot 1 and midas_diamonds_6 with slot 5; payMI 21
		// and 23 fill slots 0 and 2, and consumeGG 26 uses slot 5.
		await(() -> act.purchaseTemp[1] != null);
		assertEquals("midas_diamonds_2", act.purchaseTemp[1].getSku());
		// A pack found owned at start counts as one missed purchase.
		assertEquals(1, dragon.MISSED_PURCHASE_COUNT);
	}

	@Test
	public void startWithoutPlayAlerts() {
		// With no bindable Play service, setup reports response 3, which the activity shows as an
		// alert.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Robolectric.buildActivity(dragon.class).setup();
		assertTrue(alert().startsWith("Error: Problem setting up in-app billing"));
	}

	@Test
	public void buysPaidPack() {
		dragon act = start();
		play.setPaid(true);
		dragon.payMI(null, "trade-7", 23);
		answer(act);
		assertEquals("trade-7", act.purchaseTemp[2].getDeveloperPayload());
	}

	@Test
	public void unpaidPurchaseAlerts() {
		dragon act = start();
		// play is unpaid here, so the stub answers 1 (canceled) and no purchase is stored.
		dragon.payMI(null, "trade-8", 21);
		answer(act);
		assertNull(act.purchaseTemp[0]);
		assertTrue(alert().startsWith("Error: Error purchasing"));
	}

	@Test
	public void consumesPackOnce() throws Exception {
		own("midas_diamonds_6");
		dragon act = start();
		await(() -> act.purchaseTemp[5] != null);
		dragon.consumeGG(26);
		// Waits until the stub owns nothing. The second consume then finds no owned token, the
		// stub answers 8, and an alert follows.
		await(() -> play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		dragon.consumeGG(26);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(alert().startsWith("Error: pay:Error while consuming"));
	}

	@Test
	public void destroyUnbindsPlay() {
		start();
		host.destroy();
		// Exactly one connection, the billing one, is unbound when the activity is destroyed.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void playsCutscene() {
		dragon act = start();
		dragon.startPlayVideo();
		dragon.startPlayVideo();
		ShadowWindowManagerImpl windows = Shadow.extract(act.getWindowManager());
		VideoView video = (VideoView) windows.getViews().get(1);
		WindowManager.LayoutParams param = (WindowManager.LayoutParams) video.getLayoutParams();
		assertEquals(Gravity.CENTER, param.gravity);
		assertEquals(320, param.width);
		assertEquals(180, param.height);
		assertEquals("android.resource://org.renlalia.dragonlet/" + R.raw.cutscene2, shadowOf(video).getVideoURIString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Completion of the video removes its view from the window.
		assertFalse(windows.getViews().contains(video));
		dragon.startPlayVideo();
		host.destroy();
		assertFalse(windows.getViews().contains(video));
	}
}
