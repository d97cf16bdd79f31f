/*
 * Wraps IabHelper to run in-app billing for a list of items the caller defines. setup starts the
 * helper; on success it queries the inventory asynchronously, stores it, and then notifies the
 * caller's setup listener. Items are registered by key with addPurchaseItemInfo before any
 * purchase, and getKey and getName translate between those keys and store SKUs. Each
 * launchPurchaseFlow overload records the caller's listener, which m_PurchaseFinishedListener
 * calls after it checks the result and the developer payload. The activity must forward
 * handleActivityResult for a purchase flow to complete.
 */
package com.dramevel.exigua.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabManager {
    // Debug tag, for logging
    static final String TAG = "IabManager";

    // The helper object
    public IabHelper m_IabHelper;
    private Context m_Context;

    /**
     * verifyDeveloperPayload accepts only purchases whose payload equals this value, so until
     * setDPL is called only an empty payload passes.
     */
    String m_dpl = "";
    boolean m_SubscribedToInfinitePurchase = false;
    
    // Item 관련 정보. 정확히는 item 구매 시 필요한 productType 를 캐싱하기 위해서 필요
    
    public enum ITEM_TYPE { IT_NORMAL , IT_UNNORMAL, IT_SUBSCRIPTION; 
    

        /**
         * Caches values() on first use, because each call to values() returns a new array.
         */
        private static ITEM_TYPE[] values = null;
        public static ITEM_TYPE fromInteger(int i) {
            if(values == null) {
                values = ITEM_TYPE.values();
            }
            // Looks up by ordinal: 0 is IT_NORMAL, 1 is IT_UNNORMAL and 2 is IT_SUBSCRIPTION; any
            // other value throws ArrayIndexOutOfBoundsException.
            return values[i];
        }
    };
    /**
     * A non-static inner class, so each instance belongs to an IabManager; it holds the store SKU
     * and type for one registered key.
     */
    public class purchaseItemInfo
    {              
        private String name; // item Name    
        private ITEM_TYPE type;
       
    	public void setName( String strName) { name =  strName; }
    	public void setType( ITEM_TYPE it ) { type = it; }
    	public void setType( int i ) { type = ITEM_TYPE.fromInteger(i); }
    	public String getName() { return name; }
    	public ITEM_TYPE getType() { return type; }
    }; 
    
    /**
     * Keyed by the caller's item key, with the SKU in the value; registering the same key again
     * replaces the earlier entry.
     */
    Map<String, purchaseItemInfo> m_purchaseItemInfoMap;
    
    /**
     * Starts as an empty inventory from the constructor. A successful query replaces it, and
     * successful purchases of registered SKUs are added to it.
     */
    IabInventory m_inv;       
    

    OnInventorySetupListener m_InvSetupListener;
    public interface OnInventorySetupListener {
        void onInventorySetupListener(IabResult result,IabInventory inv);
    }    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,IabInventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // The caller is told about the failure too, but m_inv keeps its previous contents.
                m_InvSetupListener.onInventorySetupListener(result,inventory);
                
                return;
            }

            m_inv = inventory;
            Log.d(TAG, "Query inventory was successful.");

            m_InvSetupListener.onInventorySetupListener(result,inventory);                        
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(IabPurchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            // Only logs and forwards; the listener passed to setup decides what the outcome means.
            m_ConsumeListener.onConsumeListener(purchase,result);
            
            Log.d(TAG, "End consumption flow.");
            
        }        
    };
    
    public interface OnConsumeListener {
        void onConsumeListener(IabPurchase purchase, IabResult result);
    }
     OnConsumeListener m_ConsumeListener;

    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                m_PurchaseListener.onPurchaseListener(result,purchase);
                return;
            }
            // The payload is checked only after the store reports success. A mismatch is reported
            // as response -1003, which Exigua.convertErrorCode maps through case 3 to code 7.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                m_PurchaseListener.onPurchaseListener(new IabResult(-1003,"Fail to verifyDeveloperPayload"),purchase);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            
            
            // Only SKUs registered through addPurchaseItemInfo are added to the inventory and
            // reported. A successful purchase of any other SKU ends here without calling the
            // listener.
            for (String key : m_purchaseItemInfoMap.keySet()) {
            	purchaseItemInfo pid = m_purchaseItemInfoMap.get(key);
            	if( purchase.getSku().equals(pid.getName()))
            	{
            		Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
            		m_inv.addPurchase(purchase);
                    
                    m_PurchaseListener.onPurchaseListener(result,purchase);                    
            		return;
            	}
            }                        
        }
    };
    
    public interface OnPurchaseListener {
        void onPurchaseListener(IabResult result, IabPurchase purchase);
    }
    
    // Listener that's called when a purchase flow finishes
    OnPurchaseListener m_PurchaseListener; 
    


    public IabInventory getInventory()
    {    	
    	return m_inv;
    }
    
    public void addPurchaseItemInfo( String strPHKey, String name ,int productType ) 
    {
       purchaseItemInfo pid = new purchaseItemInfo();
       pid.setName(name);
       pid.setType(productType);
       m_purchaseItemInfoMap.put(strPHKey,pid);
       
       Log.d(TAG,"addPurchaseItemInfo : m_purchaseItemInfoMap [" + m_purchaseItemInfoMap.size()+"]");
    }
    
    public String getKey(String strItemName)
    {
    	// A linear reverse lookup: with duplicate names, the first match in HashMap iteration
    	// order wins, and an unknown name returns an empty string.
    	for (String key : m_purchaseItemInfoMap.keySet()) 
        {
    		purchaseItemInfo pid = m_purchaseItemInfoMap.get(key);
    		if( strItemName.equals(pid.getName()))
    			return key;
        }
    	
    	return "";
    }
    
    public String getName(String strPHKey)
    {
    	// Returns the SKU for a registered key, or an empty string when the key is not in the map.
    	for (String key : m_purchaseItemInfoMap.keySet()) 
        {
    		if(key.equals(strPHKey))
    		{
	    		purchaseItemInfo pid = m_purchaseItemInfoMap.get(strPHKey);
	    		return pid.getName();
    		}
        }
    	
    	return "";
    }
    
    
    public IabManager(Context ctx,String base64PublicKey) {
    	Log.d(TAG, "Creating IAB manager");         
        m_IabHelper = new IabHelper(ctx,base64PublicKey);
        m_Context = ctx;
        if( m_Context == null )
        {
        	Log.e(TAG,"Context is null");
        }

        m_purchaseItemInfoMap = new HashMap<String,purchaseItemInfo>();
        m_inv = new IabInventory();
    }

    public void setDPL(String dpl)
    {
        m_dpl = dpl;
    }
    public boolean getSubscribedToInfinitePurchase() {
        return m_SubscribedToInfinitePurchase;
    }

    public void setup(OnInventorySetupListener invlistener,OnConsumeListener consumelistener) {
        m_InvSetupListener = invlistener;
        m_ConsumeListener = consumelistener;
        m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           @Override
           public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On setup failure an error is logged and nothing else happens: no inventory query
                // is made and the setup listener is not called.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory");
                // The inventory is queried only after setup succeeds, and m_GotInventoryListener
                // is where m_inv gets replaced.
                m_IabHelper.queryInventoryAsync( m_GotInventoryListener);
            }
         });
    }
    
    // Verifies the developer payload of a purchase.
    boolean verifyDeveloperPayload(IabPurchase purchase) {
        String payload = purchase.getDeveloperPayload();     
        Log.d(TAG,"verifyDeveloperPayload : " + payload);
        
        // getDeveloperPayload comes from optString, so a purchase with no payload field has an
        // empty payload.
        if( payload.equals(m_dpl))
        {                	
        	Log.d(TAG,"verifyDeveloperPayload key");
        	return true;
        }
              
        return false;
    }

    /**
     * Each overload overwrites m_PurchaseListener, so only the listener of the most recently
     * started flow receives a result.
     */
    public void launchPurchaseFlow(Activity act , String sku, String itemType, int requestCode , OnPurchaseListener listener,String dpl)
    {
    	m_PurchaseListener = listener;
    	m_IabHelper.launchPurchaseFlow(act, sku, itemType, requestCode, m_PurchaseFinishedListener,dpl);    	
    }
    
    public void launchPurchaseFlow(Activity act , String sku, int requestCode , OnPurchaseListener listener,String dpl)
    {
    	m_PurchaseListener = listener;
    	m_IabHelper.launchPurchaseFlow(act, sku, requestCode, m_PurchaseFinishedListener,dpl);    	
    }
    
    public void launchPurchaseFlow(Activity act , String sku, int requestCode , OnPurchaseListener listener)
    {
    	m_PurchaseListener = listener;
    	m_IabHelper.launchPurchaseFlow(act, sku, requestCode, m_PurchaseFinishedListener);    	
    }
    
    /**
     * Returns true when the helper handled the result, so the activity can skip its own handling.
     */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent data)
    {
    	return m_IabHelper.handleActivityResult(requestCode, responseCode, data);
    }
    
    /**
     * Only logs; unlike alert, it shows nothing to the user.
     */
    public void complain(String message) {
        Log.e(TAG, "**** As Error: " + message);
    }

    public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(m_Context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    
    public void dispose() {
        Log.d(TAG, "Destroying helper.");
        if (m_IabHelper != null) {
            m_IabHelper.dispose();
        }
        // m_IabHelper is null from here on, so this manager must not be used for billing again.
        m_IabHelper = null;
    } 

}
