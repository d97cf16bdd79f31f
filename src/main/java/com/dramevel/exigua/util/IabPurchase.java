/*
 * Parses one purchase's JSON into fields and keeps the original JSON, item type and signature with
 * them. The constructor throws JSONException when the text is not a JSON object. Missing fields do
 * not throw; they take the optInt, optLong and optString defaults of 0 or an empty string.
 */
package com.dramevel.exigua.util;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPurchase {
    String m_ItemType;
    String m_OriginalJson;
    String m_Signature;
    
    JSONObjectInfo m_JSONObjInfo;
    
    public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        m_ItemType = itemType;
        m_OriginalJson = jsonPurchaseInfo;
        m_Signature = signature;
        JSONObject jobj = new JSONObject(m_OriginalJson);                
        m_JSONObjInfo = new JSONObjectInfo();
        
        m_JSONObjInfo.m_nPurchaseState = jobj.optInt("purchaseState");
        m_JSONObjInfo.m_PurchaseTime = jobj.optLong("purchaseTime");
        m_JSONObjInfo.m_OrderId = jobj.optString("orderId");
        m_JSONObjInfo.m_PackageName = jobj.optString("packageName");
        m_JSONObjInfo.m_Sku = jobj.optString("productId");
        m_JSONObjInfo.m_DeveloperPayload = jobj.optString("developerPayload");
        // Tries the token key first, then purchaseToken; if neither is present, the result is an
        // empty string.
        m_JSONObjInfo.m_Token = jobj.optString("token", jobj.optString("purchaseToken"));
        
    }

    
    
    public int getPurchaseState() { 
    	return m_JSONObjInfo.m_nPurchaseState;
    }    
    public long getPurchaseTime() { 
    	return m_JSONObjInfo.m_PurchaseTime; 
    }
    public String getOrderId() { 
    	return m_JSONObjInfo.m_OrderId; 
    }
    public String getPackageName() {
    	return m_JSONObjInfo.m_PackageName; 
    }
    public String getSku() { 
    	return m_JSONObjInfo.m_Sku; 
    }
    public String getDeveloperPayload() {
    	return m_JSONObjInfo.m_DeveloperPayload; 
    }
    public String getToken() {
    	return m_JSONObjInfo.m_Token; 
    }
    public String getItemType() { 
    	return m_ItemType; 
    }
    public String getOriginalJson() { 
    	return m_OriginalJson; 
    }
    public String getSignature() { 
    	return m_Signature; 
    }

    @Override
    public String toString() { 
        return "PurchaseInfo(type:" + m_ItemType + "):" + m_OriginalJson; 
    }
    /**
     * A non-static inner class holding the parsed fields, which the constructor above fills in.
     */
    public class JSONObjectInfo 
    {
    	public int m_nPurchaseState;
        public long m_PurchaseTime;
        public String m_OrderId;
        public String m_PackageName;
        public String m_Sku;
        public String m_DeveloperPayload;
        public String m_Token;
    }
    
}
