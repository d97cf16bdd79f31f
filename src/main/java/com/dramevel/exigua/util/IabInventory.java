/*
 * Maps each purchase's sku, as purchase.getSku() reports it, to that purchase. A second purchase
 * of the same sku replaces the first, and an unknown sku gives null.
 */
package com.dramevel.exigua.util;

import java.util.HashMap;
import java.util.Map;

// 소유한 아이템 목록 (sku -> purchase)
public class IabInventory {
    Map<String, IabPurchase> m_PurchaseMap = new HashMap<String, IabPurchase>();

    public void addPurchase(IabPurchase purchase) {
        m_PurchaseMap.put(purchase.getSku(), purchase);
    }

    public IabPurchase getPurchase(String sku) {
        return m_PurchaseMap.get(sku);
    }
}
