// Stand-in for the store's billing service: supports "inapp" at API 3 and owns nothing until a test's own
// addPurchase call. It never completes a purchase: the buy screen's result is the caller's to deliver.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context m_Context;
    private final ArrayList<String> m_Skus = new ArrayList<>();
    private final ArrayList<String> m_PurchaseData = new ArrayList<>();
    private final ArrayList<String> m_Signatures = new ArrayList<>();

    public BillingServiceStandIn(Context context) {
        m_Context = context;
    }

    public void addPurchase(String purchaseData, String signature) throws JSONException {
        m_Skus.add(new JSONObject(purchaseData).getString("productId"));
        m_PurchaseData.add(purchaseData);
        m_Signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every type but "inapp", subs included, gets 3 here; the real service can support
        // subscriptions.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        // The continuation token is ignored: all purchases come in one page, even with a nonzero
        // response code.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(m_Skus));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(m_PurchaseData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(m_Signatures));
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        if (response == 0 && m_Skus.contains(sku)) {
            response = 7;
        }
        result.putInt("RESPONSE_CODE", response);
        if (response == 0) {
            Intent buy = new Intent("com.android.vending.billing.PURCHASE");
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }
}
