/*
 * Wraps the Play Billing client as a singleton that is also its purchase-update listener. setup
 * connects and sets isV3Enable; buyItem starts the billing flow, and onPurchasesUpdated reports
 * each result through finishPurchase to the stored listener. Unconsumed purchases are sent to the
 * game as one notification after setup and on each resume, and consumeItem consumes owned
 * purchases of one SKU and clears the saved purchase data.
 */
package com.sylelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.sylelor.activity.GameInstance;
import com.sylelor.android.ongtrumpoker.R;
import com.zentefen.purchaseV3.ZenteFenPurchase;

import org.json.JSONArray;

import java.net.URLEncoder;
import java.util.List;

/**
 * Google Play 加值(V3): 連線、購買、消耗、檢查未完成的購買
 * 購買結果交給GSPurchaseFinishedListener: result空字串表示失敗, msg為對應的錯誤訊息
 */
public class GSPurchase implements PurchasesUpdatedListener {

    /**
     * On success, result is the purchase token and purchase is set; on failure, result is empty,
     * msg holds text for the user and purchase is null.
     */
    public interface GSPurchaseFinishedListener {
        void onPurchaseFinished(String result, String code, String msg, ZenteFenPurchase purchase);
    }

    private static GSPurchase instance_;

    private BillingClient mBillingClient;
    /**
     * True only after a successful billing setup; a disconnect or onDestroy clears it.
     */
    private boolean isV3Enable = false;
    /**
     * Replaced on each purchase attempt, so only the latest caller hears results.
     */
    private GSPurchaseFinishedListener mPurchaseFinishedListener;

    public static GSPurchase getInstance() {
        if (instance_ == null) {
            instance_ = new GSPurchase();
        }
        return instance_;
    }

    private GSPurchase() {
    }

    public boolean getV3Enable() {
        return isV3Enable;
    }

    /**
     * Must run before buyItem and consumeItem; until then mBillingClient is null.
     */
    public void setup() {
        mBillingClient = BillingClient.newBuilder(GSGameInstance.getSharedInstance().getContext())
                .setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                isV3Enable = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (isV3Enable) {
                    // Each time the connection comes up, the game is told about purchases it has
                    // not consumed.
                    checkOldPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isV3Enable = false;
            }
        });
    }

    public void onResume() {
        if (isV3Enable) {
            checkOldPurchase();
        }
    }

    public void onDestroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        // Cleared even when no client existed, so later buyItem calls fail with
        // BILLING_UNAVAILABLE until setup runs again.
        isV3Enable = false;
    }

    /**
     * 未消耗的購買一次通知遊戲, 由遊戲決定消耗
     */
    private void checkOldPurchase() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Nothing is posted when the query fails or finds no purchases.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases.isEmpty()) {
                    return;
                }
                // The value is "iapp_bill_consume " followed by [[json1, json2], [sig1, sig2]],
                // with the original JSON and the signature of each purchase at the same index.
                final String value = "iapp_bill_consume " + generatePurchaseArray(purchases).toString();
                GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted on the GL thread, where the native engine runs.
                        GSNativeMethod.postNotificationMessageWithValue("NotifyHaveOldPurchase", value);
                    }
                });
            }
        });
    }

    /**
     * 有尚未完成的購買時不能再購買, 顯示提示對話框
     */
    public static void buyItem(String productId, String payload, GSPurchaseFinishedListener listener) {
        getInstance().launchPurchaseFlow(productId, payload, listener);
    }

    private void launchPurchaseFlow(String productId, String payload, GSPurchaseFinishedListener listener) {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();
        // When saved purchase data exists, the user sees a dialog and the flow stops; the listener
        // is not stored or called.
        if (GameInstance.getSharedInstance().loadPurchaseData() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            AlertDialog ad = builder.create();
            ad.setTitle(R.string.zentefen_purchase_message_title);
            ad.setMessage(activity.getString(R.string.zentefen_purchase_has_unfinished));
            // A null Message makes the button just close the dialog.
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.zentefen_game_dialog_confirm), (Message) null);
            ad.show();
            return;
        }
        // Stored before the availability check so that the failure below still reaches this
        // listener.
        mPurchaseFinishedListener = listener;
        if (!isV3Enable) {
            finishPurchase(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "", null);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).setObfuscatedAccountId(payload).build();
        mBillingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Each purchase is reported in its own listener call, and only its first SKU is kept.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                ZenteFenPurchase zenteFenPurchase = new ZenteFenPurchase(BillingClient.SkuType.INAPP, purchase.getSkus().get(0),
                        purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
                finishPurchase(code, "", zenteFenPurchase);
            }
        } else {
            // Any other code, or OK without a purchase list, is reported as a failure with the
            // billing debug message.
            finishPurchase(code, billingResult.getDebugMessage(), null);
        }
    }

    /**
     * Results are dropped when no listener has been stored yet.
     */
    private void finishPurchase(int code, String debugMessage, ZenteFenPurchase purchase) {
        if (mPurchaseFinishedListener == null) {
            return;
        }
        if (purchase != null) {
            mPurchaseFinishedListener.onPurchaseFinished(purchase.getToken(), String.valueOf(code), "", purchase);
            return;
        }
        Context context = GSGameInstance.getSharedInstance().getContext();
        String msg;
        // Known codes map to localized strings; ITEM_ALREADY_OWNED reuses the "unfinished
        // purchase" text.
        switch (code) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                msg = context.getString(R.string.zentefen_purchase_google_cancel);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                msg = context.getString(R.string.zentefen_purchase_google_unavailable);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                msg = context.getString(R.string.zentefen_purchase_google_item_unavailable);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                msg = context.getString(R.string.zentefen_purchase_has_unfinished);
                break;
            default:
                // Other codes pass the raw debug message through, which is empty when the caller
                // gave "".
                msg = debugMessage;
                break;
        }
        mPurchaseFinishedListener.onPurchaseFinished("", String.valueOf(code), msg, null);
    }

    /**
     * 消耗此商品所有已擁有的購買; 成功後清除保存的購買資料, notifyGame為true時通知遊戲
     */
    public static void consumeItem(final String sku, final boolean notifyGame) {
        // Does nothing when setup has not run or onDestroy has cleared the client.
        final BillingClient client = getInstance().mBillingClient;
        if (client == null) {
            return;
        }
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Every owned purchase that lists the SKU is consumed on its own, so several
                // matches can clear the data and post the notification more than once.
                for (Purchase purchase : purchases) {
                    if (!purchase.getSkus().contains(sku)) {
                        continue;
                    }
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    client.consumeAsync(params, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String token) {
                            // A failed consume leaves the saved purchase data in place.
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                return;
                            }
                            // Clearing the saved data lets buyItem start a new purchase.
                            GameInstance.getSharedInstance().savePurchaseData(null);
                            if (notifyGame) {
                                GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * V3的購買資料格式: "signedData=..&signature=.."(URL編碼)
     */
    public static String generateIabPurchase(String signedData, String signature) {
        // Each part is form-encoded, so a space becomes '+' and '&' or '=' are escaped; for
        // example, "a b" gives "signedData=a+b".
        return String.format("signedData=%s&signature=%s", URLEncoder.encode(signedData), URLEncoder.encode(signature));
    }

    /**
     * Builds two parallel arrays, original JSON and signature, with matching indices.
     */
    private static JSONArray generatePurchaseArray(List<Purchase> purchases) {
        JSONArray originalArray = new JSONArray();
        JSONArray signatureArray = new JSONArray();
        for (Purchase purchase : purchases) {
            originalArray.put(purchase.getOriginalJson());
            signatureArray.put(purchase.getSignature());
        }
        JSONArray totalArray = new JSONArray();
        totalArray.put(originalArray);
        totalArray.put(signatureArray);
        return totalArray;
    }
}
