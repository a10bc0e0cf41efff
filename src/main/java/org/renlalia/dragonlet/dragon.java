/*
 * Hosts a Cocos2d-x game whose native code comes from the "dragon" library, and links that code to
 * Google Play in-app billing and a cutscene video. onCreate sets up IabHelper; once setup
 * succeeds, it queries the inventory for the six diamond SKUs. Each unconsumed purchase is kept in
 * purchaseTemp and reported through onQueryOver. The static entry points payMI and consumeGG map
 * coin_id 21..26 to array index 0..5 and reach the instance through the static _act.
 * startPlayVideo shows a letterboxed VideoView overlay and calls onVideoComplete when the video
 * ends.
 */
package org.renlalia.dragonlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.ltstat.core.Ltstat;

import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.renlalia.util.IabHelper;
import org.renlalia.util.IabResult;
import org.renlalia.util.Inventory;
import org.renlalia.util.Purchase;

public class dragon extends Cocos2dxActivity {
	static {
		// Runs once when the class loads, so the native methods declared below are bound before
		// any of them is called.
		System.loadLibrary("dragon");
	}
	
	//classes for VIDEO playing
	private android.widget.VideoView videoView = null;

	//classes for debug
	private static String TAG = "DRAGON_DEBUG";

	//classes for self
	private static Activity _act;
	/**
	 * Rebuilt on every sPlayVideo call to fit the current display size.
	 */
	private WindowManager.LayoutParams param = null;
	//classes for IAP
	//Google Play支付使用
	static int MISSED_PURCHASE_COUNT = 0;

	/**
	 * Works with MISSED_PURCHASE_COUNT, which counts the unconsumed purchases the inventory query
	 * found; this counter counts consumeDia calls. consumeDia uses the two together to space out
	 * consumption, and clearMissedPurchasesStatus zeroes both.
	 */
	static AtomicInteger CONSUME_FUNC_COUNT = new AtomicInteger(0);

	/**
	 * Order matters: index i corresponds to coin_id i+21 and to the same index in purchaseTemp.
	 */
	static final String[] MIDAS_DIAMONDS = {
		"midas_diamonds_1",
		"midas_diamonds_2",
		"midas_diamonds_3",
		"midas_diamonds_4",
		"midas_diamonds_5",
		"midas_diamonds_6",
	};

	/**
	 * Passed to launchPurchaseFlow and handed back to the helper through onActivityResult.
	 */
	static final int RC_REQUEST = 10001; // 请求码

	/**
	 * Set to null in onDestroy; every billing listener checks for null before doing anything.
	 */
	IabHelper mHelper;

	// 每个商品对应一个待消耗的Purchase
	Purchase[] purchaseTemp = new Purchase[MIDAS_DIAMONDS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must be assigned before any static entry point runs, since each of them casts _act to
		// dragon.
		_act = this;
		
		//创建我们的videoview 负责播放video用
		videoView = new android.widget.VideoView(_act);

		/* TODO 上传的商品名称一定要和下面这个数组中提交的一致：如midas_diamonds_1 * */
		//抽出自base64加密后的公钥，这应该是相对固定的。在谷歌开发者后台->查询应用密钥(公钥)
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// 用上面的参数初始化
		Log.d(TAG, "pay:Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// 关闭调试日志
	    mHelper.enableDebugLogging(false);
	    
	    Log.d(TAG, "pay:Starting setup.");
	    // Setup completes asynchronously, and the inventory query starts only if it succeeds.
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	        	Log.d(TAG, "Setup finished.");

	            if (!result.isSuccess()) {
	                // 初始化错误
	                complain("Problem setting up in-app billing: " + result);
	                return;
	            }

				// 成功,可以查询可销售商品
				if (mHelper == null) return;

				Log.d(TAG, "pay:Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});		
		
		// Runs right after setup starts, without waiting for the billing result.
		Ltstat.initOnCreate(this);
	}

	boolean verifyDeveloperPayload(Purchase p) {
		// Reads the payload but returns true for every purchase, so in practice only the null
		// check filters purchases.
		p.getDeveloperPayload();
		return true;
	}

	//查询库存结果监听
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "pay:Query inventory finished.");
			// 在helper尚未活动的时候不做处理
			if (mHelper == null) return;

			// 查询是否出错
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// 查询是否有未消耗的物品，并把结果通知游戏
			for (int i = 0; i < MIDAS_DIAMONDS.length; i++) {
				// A null result means no unconsumed purchase exists for this SKU.
				Purchase purchase = inventory.getPurchase(MIDAS_DIAMONDS[i]);  //查询已购买记录
				if (purchase != null && verifyDeveloperPayload(purchase)) { //查询非空且正确
					Log.d(TAG, "pay:We have item Consuming it." + MIDAS_DIAMONDS[i]);

					// Stored without being consumed; consumption waits until consumeGG is called
					// for the matching coin_id. Each purchase found raises MISSED_PURCHASE_COUNT,
					// which later decides whether consumeDia staggers its calls.
					purchaseTemp[i] = purchase; // 临时保存Purchase，只消耗不加物品数
                    MISSED_PURCHASE_COUNT++;

					Log.d(TAG, "pay:purchaseTemp:Purchase: "+purchaseTemp[i]);
					Log.d(TAG, "pay:purchaseTemp:Signature:"+purchaseTemp[i].getSignature());
					Log.d(TAG, "pay:query:mHelper:"+mHelper);
					Log.d(TAG, "pay:query:mConsumeFinishedListener:"+mConsumeFinishedListener);

                                        onQueryOver(MIDAS_DIAMONDS[i],
						    purchase.getOriginalJson(),
						    purchase.getSignature());
                                        
				} else {
                                        // The string "0" in both fields tells the native side that
                                        // this SKU has nothing pending.
                                        onQueryOver(MIDAS_DIAMONDS[i], "0", "0");
                                }
			}

			Log.d(TAG, "pay:Initial inventory query finished; enabling main UI.");
		}
	};
	
	//支付流程结束的动作监听
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "pay:Purchase finished: purchase: " + purchase);
			if (purchase != null) Log.d(TAG, "pay:Signature:"+purchase.getSignature());
			Log.d(TAG, "pay:result:"+result);
			// 如果该先结束服务则什么都不做
			if (mHelper == null) return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}

			// A fresh purchase resets the counters, so its later consumption is not delayed.
			clearMissedPurchasesStatus();

			Log.d(TAG, "pay:Purchase successful.");

			// 根据商品类型做不同的行为
			for (int i=0; i<MIDAS_DIAMONDS.length; i++) {
                                // Finds the index by SKU; if no SKU matches, nothing is stored and
                                // setPayID is not called.
                                if (purchase.getSku().equals(MIDAS_DIAMONDS[i])) {
                                        Log.d(TAG, "pay:Purchase is "+MIDAS_DIAMONDS[i]+"Starting midas_diamonds consumption.");

					purchaseTemp[i] = purchase; //临时保存Purchase，只消耗不加物品数

					Log.d(TAG, "pay:purchaseTemp:Purchase: "+purchaseTemp[i]);

					// Only hands the purchase data to native code; consumption still waits for
					// consumeGG.
					setPayID(1, purchase.getOriginalJson(), purchase.getSignature());
				
					return;
                                }
			}
		}
	};

	//消耗动作监听
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.d(TAG, "pay:Purchase finished: purchase: " + purchase);
			if (purchase != null) Log.d(TAG, "pay:Signature:"+purchase.getSignature());
			Log.d(TAG, "pay:result:"+result);
			// helper为空直接返回
			if (mHelper == null) return;

			// 如果消耗失败则给出提示
			if (!result.isSuccess()) {
				// A failed consume only shows an alert; the entry in purchaseTemp stays in place.
				complain("pay:Error while consuming: " + result);
			}

			Log.d(TAG, "pay:End consumption flow.");
		}
	};

	public static void payMI(final String[] arrData, String mmTradeSeq, int coin_id) {
		// For example, coin_id 21 maps to midas_diamonds_1 and 26 maps to index 5. Any value
		// outside 21..26 throws ArrayIndexOutOfBoundsException.
		String skuName = MIDAS_DIAMONDS[coin_id-21]; //coin_id<->skuName

		Log.d(TAG, "pay:skuName:"+skuName+"cpOrderId:"+mmTradeSeq);
		((dragon)_act).pay(skuName, mmTradeSeq);
	}

	public void pay(String skuName, String mmTradeSeq) {
		// Clears any stagger left over from an inventory query before the new purchase starts.
		clearMissedPurchasesStatus();

		mHelper.launchPurchaseFlow(this, skuName, RC_REQUEST, mPurchaseFinishedListener, mmTradeSeq);
	}

	public static void consumeGG(int coin_id) {
		((dragon) _act).consumeDia(coin_id);
	}

	void consumeDia(int coin_id) {
		Log.d(TAG, "pay:consumeDia:levelid" + coin_id);
		Log.d(TAG, "pay:consumeDia:purchaseTemp:"+purchaseTemp[coin_id-21]);
		Log.d(TAG, "pay:consumeDia:purchaseTemp:Signature:"+purchaseTemp[coin_id-21].getSignature());
		Log.d(TAG, "pay:consumeDia:mHelper:"+mHelper);
		Log.d(TAG, "pay:consumeDia:mConsumeFinishedListener:"+mConsumeFinishedListener);

		//wait for some time
		if (MISSED_PURCHASE_COUNT > 1) {
			// With more than one missed purchase, the nth call sleeps (n-1)*3000 ms: the first
			// call waits 0 ms, the second 3000 ms and the third 6000 ms. This blocks the calling
			// thread.
			int tmp_count = CONSUME_FUNC_COUNT.addAndGet(1);
			if (tmp_count > 1) try { Thread.sleep((tmp_count-1)*3000); } catch (InterruptedException e) {e.printStackTrace();}
		}
		// The slot must already be filled by the inventory query or a purchase; otherwise the log
		// line above already throws NullPointerException.
		mHelper.consumeAsync(purchaseTemp[coin_id-21], mConsumeFinishedListener);
	}

	//支付完成后，当前Activity会执行到这个函数
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "pay:onActivityResult("+requestCode+","+resultCode+","+data);
		if (mHelper == null) return;

		// Results the helper does not handle fall through to the base activity.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// 如果不是与helper有关的返回，采取基类实现
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		
	}

	public void onDestroy() {	
		super.onDestroy();
		// The overlay belongs to the window manager, not the activity layout, so it has to be
		// removed here if the video is still showing.
		if (videoView.getParent() != null) getWindowManager().removeView(videoView);

		// 摧毁helper释放资源
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			// Setting the field to null afterwards makes any callback still pending return early.
			mHelper.dispose();
			mHelper = null;
		}
	}

	void complain(String message) {
		// Every billing failure ends up both logged and shown as a dialog.
		Log.e(TAG, "pay:**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "pay:Showing alert dialog: " + message);
		bld.create().show();
	}

	void clearMissedPurchasesStatus() {
		MISSED_PURCHASE_COUNT = 0;
		CONSUME_FUNC_COUNT.set(0);
	}

	public void sPlayVideo() {
		// Views can only be added to the window on the UI thread.
		_act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				float base_scale = 16.0f/9.0f;
				int cw = wm.getDefaultDisplay().getWidth();
				int ch = wm.getDefaultDisplay().getHeight();
				int vw = cw, vh = ch;
				// The video is fitted to 16:9. On 2400x1080 the ratio 2.22 exceeds 1.78, so
				// vw=1920 and vh=1080. On 1024x768 the ratio is 1.33, so vh=576.
				if (cw*1.0/ch > base_scale) {
					vw = (int) (ch * base_scale);
				} else {
					vh = (int) (cw/base_scale);
				}

				param = new WindowManager.LayoutParams();
				param.gravity = Gravity.CENTER;
				param.width = vw;
				param.height = vh;

				// Skips adding the view when it is already attached from an earlier call.
				if (videoView.getParent() == null) wm.addView(videoView, param);
				videoView.bringToFront();
		
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// Tells native code first, then removes the overlay.
						onVideoComplete();
						wm.removeView(videoView);
					}
				});

				String uri = "android.resource://" + getPackageName() + "/" + R.raw.cutscene2;
				videoView.setVideoURI(Uri.parse(uri));
				videoView.start();
			}
		});
	} 

	/**
	 * These callbacks are implemented in the library loaded by the static initializer.
	 */
	public native void onQueryOver(String skuName, String originaljson, String signature);
	public native void onVideoComplete();
	public native void setPayID(int i, String originaljson, String signature);
	
	/**
	 * Native or static callers reach sPlayVideo through the stored activity.
	 */
	public static void startPlayVideo()
	{
		((dragon)_act).sPlayVideo();
	}
	

}
