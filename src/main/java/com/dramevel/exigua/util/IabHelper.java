/*
 * Binds to the store's in-app billing service, checks that API 3 "inapp" billing is supported, and
 * then lets callers read owned items and start purchases. startSetup must run first:
 * onServiceConnected fills m_Service and sets m_bSetupDone, which queryPurchases and
 * launchPurchaseFlow check. Those two run as runnables posted to a main-looper Handler. A purchase
 * finishes only when the caller forwards its activity result to handleActivityResult, which
 * matches the request code and listener saved at launch. Owned and new purchases are both checked
 * against the RSA public key given to the constructor, and dispose unbinds and clears the shared
 * state.
 */
package com.dramevel.exigua.util;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play in-app billing v3 service 와 통신하는 helper
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Indexed by the store's response code, so code 7 gives "Item already owned"; getResponseDesc
     * checks the range 0 to 8 before indexing.
     */
    static final String[] BILLING_DESC = { "OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };
    /**
     * Indexed by -1001 minus the helper's own negative code: -1001 gives index 0 "Remote
     * exception", -1003 gives index 2 "Signature verification failed", and -1010 gives the last
     * entry.
     */
    static final String[] HELPER_DESC = { "Remote exception", "Bad response", "Signature verification failed",
            "Send intent failed", "User cancelled", "Unknown purchase response", "Missing token", "Unknown error",
            "Subscriptions not available", "Invalid consumption" };

    /**
     * Holds the application context rather than the caller's, so the bind in startSetup and the
     * unbind in dispose go through the same context.
     */
    Context m_Context;
    String m_SignatureBase64;
    IInAppBillingService m_Service;
    ServiceConnection m_ServiceConn;
    boolean m_bSetupDone = false;
    /**
     * Work posted here runs on the main thread after the current message, and that includes the
     * binder calls made inside it.
     */
    Handler m_Handler = new Handler(Looper.getMainLooper());

    /**
     * These fields hold the one purchase in flight. A new launch overwrites them, and
     * handleActivityResult reads them and clears the listener.
     */
    int m_nRequestCode;
    String m_PurchasingItemType;
    OnIabPurchaseFinishedListener m_PurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, IabInventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, IabPurchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        m_Context = ctx.getApplicationContext();
        m_SignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The setup result arrives through this connection once the system binds the service, not
        // before startSetup returns.
        m_ServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                m_Service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                m_Service = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // -1001 is the helper's "Remote exception" code, so a failed support check
                    // reports that instead of a store code.
                    response = -1001;
                }
                // Only a store answer of 0 marks setup done. Any other code, such as 3 for
                // unsupported billing, makes queryPurchases and launchPurchaseFlow answer with
                // code 3.
                m_bSetupDone = response == 0;
                listener.onIabSetupFinished(new IabResult(response, m_bSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!m_Context.bindService(intent, m_ServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that never bound.
            m_ServiceConn = null;
            // Posted so that the failure reaches the listener after startSetup returns, as the
            // success callback does.
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
                }
            });
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Runs the query on the main looper after the current message, not on a worker thread. The
        // listener gets the result together with whatever the inventory holds so far, even on
        // failure.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                IabInventory inv = new IabInventory();
                listener.onQueryInventoryFinished(queryPurchases(inv), inv);
            }
        });
    }

    // 소유한 아이템 중 서명이 확인된 것만 inventory 에 넣는다.
    IabResult queryPurchases(IabInventory inv) {
        // Without a successful setup this returns code 3 before touching m_Service.
        if (!m_bSetupDone) {
            return new IabResult(3, "IAB helper is not set up.");
        }
        // A null token asks for the first page, and each page's INAPP_CONTINUATION_TOKEN asks for
        // the next; the loop ends on a null or empty token.
        String token = null;
        try {
            do {
                Bundle owned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, token);
                // A bundle without RESPONSE_CODE counts as OK through getResponseCode.
                int response = getResponseCode(owned.get("RESPONSE_CODE"));
                if (response != 0) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Data and signatures are paired by index, so lists of unequal length are rejected
                // as a bad response rather than misaligned.
                if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                    return new IabResult(-1002, "Bad response: owned item lists are missing.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    // An item whose signature fails is logged and left out, but the query still
                    // succeeds. If a later page fails, items from earlier pages stay in the
                    // inventory. A JSONException thrown while IabPurchase parses the data ends the
                    // whole query with -1002.
                    if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                        inv.addPurchase(new IabPurchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                    } else {
                        Log.w(TAG, "Purchase signature verification failed. Not adding item: " + dataList.get(i));
                    }
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(token));
        } catch (RemoteException e) {
            return new IabResult(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(final Activity act, final String sku, final String itemType, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        // Nothing happens until this posted message runs, and the listener is called directly only
        // on failure, always with a null purchase.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    if (!m_bSetupDone) {
                        result = new IabResult(3, "IAB helper is not set up.");
                    } else {
                        Bundle buy = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, itemType, extraData);
                        int response = getResponseCode(buy.get("RESPONSE_CODE"));
                        if (response == 0) {
                            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                            // Saved before the buy screen starts so that handleActivityResult can
                            // match its result. The return skips the listener, which hears later
                            // from handleActivityResult.
                            m_nRequestCode = requestCode;
                            m_PurchasingItemType = itemType;
                            m_PurchaseListener = listener;
                            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                            return;
                        }
                        result = new IabResult(response, "Unable to buy item");
                    }
                } catch (IntentSender.SendIntentException e) {
                    // Clears the listener saved above, so a later activity result with this
                    // request code is ignored by handleActivityResult.
                    m_PurchaseListener = null;
                    result = new IabResult(-1004, "Failed to send intent.");
                } catch (RemoteException e) {
                    result = new IabResult(-1001, "Remote exception while starting purchase flow");
                }
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no purchase is waiting, and leaves the
        // result to the caller. The listener is cleared before it is used, so a second result with
        // the same code is ignored.
        if (requestCode != m_nRequestCode || m_PurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = m_PurchaseListener;
        m_PurchaseListener = null;

        IabResult result;
        IabPurchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(-1006, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(-1002, "Null data in IAB activity result.");
        } else {
            // Missing extras give a null code, which getResponseCode treats as OK, so the outcome
            // then rests on the purchase data and the signature.
            int response = getResponseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != 0) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(-1008, "IAB returned null purchase data or signature.");
            } else {
                try {
                    // The purchase is built before verification so that the failure message can
                    // name its sku. It is passed to the listener even when the signature check
                    // fails with -1003.
                    purchase = new IabPurchase(m_PurchasingItemType, purchaseData, signature);
                    result = verifyPurchase(purchaseData, signature) ? new IabResult(0, "Success")
                            : new IabResult(-1003, "Signature verification failed for sku " + purchase.getSku());
                } catch (JSONException e) {
                    result = new IabResult(-1002, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        m_bSetupDone = false;
        // Unbinds only when startSetup bound successfully. The fields are cleared either way, so a
        // second dispose does nothing further.
        if (m_ServiceConn != null) {
            m_Context.unbindService(m_ServiceConn);
        }
        m_ServiceConn = null;
        m_Service = null;
        m_PurchaseListener = null;
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < BILLING_DESC.length) {
            return code + ":" + BILLING_DESC[code];
        }
        // With 10 helper entries this accepts -1001 down to -1010; -1005 maps to index 4 and gives
        // "-1005:User cancelled".
        if (code <= -1001 && code >= -1000 - HELPER_DESC.length) {
            return code + ":" + HELPER_DESC[-1001 - code];
        }
        return code + ":Unknown response";
    }

    // 결과 코드가 없으면 OK 로 본다.
    static int getResponseCode(Object code) {
        if (code == null) {
            return 0;
        }
        // A Number of any boxed type is read as an int, and anything else, such as a String,
        // becomes -1002.
        return code instanceof Number ? ((Number) code).intValue() : -1002;
    }

    // 공개키로 구매 데이터의 서명(SHA1withRSA)을 확인한다.
    boolean verifyPurchase(String purchaseData, String signature) {
        // The key is decoded and built again on every call. Bad Base64 in the key or the
        // signature, an invalid key, or any other security failure is logged and gives false
        // instead of throwing.
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodeBase64(m_SignatureBase64));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            verifier.update(purchaseData.getBytes());
            return verifier.verify(decodeBase64(signature));
        } catch (IabBase64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Signature verification failed: " + e);
        }
        return false;
    }

    static byte[] decodeBase64(String s) throws IabBase64DecoderException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Turns the IllegalArgumentException from malformed input into the checked
            // IabBase64DecoderException, which verifyPurchase catches.
            throw new IabBase64DecoderException(e.getMessage());
        }
    }
}
