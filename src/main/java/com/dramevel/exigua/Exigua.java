/*
 * Cocos2d-x host activity that loads the native game library, lets native code drive in-app
 * billing through static entry points, and reports purchase results back through native methods.
 * The static methods reach the running instance through mContext, which is set in onCreate, so
 * they work only after onCreate. notifyItemList must come first: it builds the IabManager, pairs
 * each native key with a SKU from appItems by position, and starts setup. Purchases then go
 * through launchPurchase, and their results return through m_PurchaseListener as a native key and
 * a converted code.
 */
package com.dramevel.exigua;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.dramevel.exigua.util.IabInventory;
import com.dramevel.exigua.util.IabManager;
import com.dramevel.exigua.util.IabPurchase;
import com.dramevel.exigua.util.IabResult;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Exigua extends Cocos2dxActivity
{	
	static
	{
		// Runs in the class initializer, so the library is loaded before any native method below
		// can be called.
		System.loadLibrary("cocos2dcpp");		
	}
	
	private static native void tonativepurchase(String strItemKey, int purchasestate);
	private static native void orientationchanged(int orientation);
	private static native void tonativeprepurchaseupdate(String[] strInitArray);
	
	int versionSDK = Build.VERSION_CODES.HONEYCOMB;
	public IabManager m_IabManager;	
	public static Context mContext;
	int m_nItemCount = 10;
	static String TAG = "ExiguaLog";
	/**
	 * Sent with each purchase and given to IabManager.setDPL, so a returned purchase passes
	 * verification only when its payload equals this string.
	 */
	String pl = "YOUR_DEVELOPER_PAYLOAD";
	
    /**
     * Yields two SKUs. Index i pairs with the i-th key passed to notifyItemList, and
     * updatePurchase sizes its result from this array.
     */
    String[] appItems = "exigua_5_6/exigua_7_8_9".split("/");
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;
        hardwareAccelerated();
    }
	

	// 하드웨어 가속 설정 //
	private void hardwareAccelerated()
	{
		versionSDK = Build.VERSION.SDK_INT;		
		if(versionSDK >= Build.VERSION_CODES.HONEYCOMB )
		{			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
		Display display = getWindowManager().getDefaultDisplay();
		// If either side reaches 1024 pixels, the orientation is locked to portrait; smaller
		// screens keep the orientation the activity already has.
		if( display.getWidth() >= 1024 || display.getHeight() >= 1024 )
		{
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    	
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	
        // RGB565 with a 16-bit depth buffer and an 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        
        return glSurfaceView;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		// Mirrors the onCreateView test: only screens with both sides under 1024 pixels forward
		// orientation changes to native code.
		if( display.getWidth() < 1024 && display.getHeight() < 1024 )
		{
			Log.d( "cocos", "display width : " + display.getWidth() + display.getHeight() );
				
			
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			
			orientationchanged(d.getOrientation());
		}
	}
	
	public void openUrl(String url)
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	startActivity(intent);
    }

	 // static 함수 //
    public static void onClickOpenUrlWebPage( String url )
    {
    	Log.d( "tTT", "onClickOpenWebPage" + url );
    	((Exigua)mContext).openUrl(url);
    }
    
    public static void notifyItemList(String[] appItemsList ) 
    {
    	Log.d( "ffjiew", "notifyItemList" + appItemsList[0] );
    	((Exigua) mContext).onCreateBilling(appItemsList);
    }
    
    private boolean m_bCreate = false;
    public void onCreateBilling(String[] appItemsList)
    {
    	// m_bCreate becomes true only after a successful inventory query, so a call made before
    	// that, or after a failed setup, builds a new manager.
    	if( !m_bCreate)
    	{
    	    String dpl = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    	    m_IabManager = new IabManager(this,dpl);
    	    
    		m_nItemCount = appItemsList.length;
    		// The mismatch is only logged. The loop below indexes appItems with the same i, so
    		// appItemsList must not be longer than appItems.
    		if( m_nItemCount != appItems.length )
    		{
    			Log.e(TAG, "Item mismatch");
    		}
    		
    		for( int i=0;i<m_nItemCount;i++)
    		{
    			// Product type 1 becomes ITEM_TYPE.IT_UNNORMAL through fromInteger.
    			m_IabManager.addPurchaseItemInfo(appItemsList[i], appItems[i], 1 );
    		}
		    
		    m_IabManager.setDPL(pl);
		    m_IabManager.setup(m_InventorySetupListener,m_ConsumeListener);   	 	    
    	}   	 
    }
	
	IabManager.OnInventorySetupListener m_InventorySetupListener = new IabManager.OnInventorySetupListener() {
		
		@Override
		public void onInventorySetupListener(IabResult result, IabInventory inv) {
			// On failure the manager is released and nulled, so launchPurchase shows its network
			// dialog until notifyItemList builds a new one.
			if (result.isFailure()) {
				if( m_IabManager != null )
					m_IabManager.dispose();
				m_IabManager = null;
				
				return;
			}
			else
			{
				m_bCreate = true;
			}				
		}
	};
    
    IabManager.OnConsumeListener m_ConsumeListener = new IabManager.OnConsumeListener() {
		
		@Override
		public void onConsumeListener(final IabPurchase purchase, IabResult result) {
			result.isSuccess();
		}
		
	};
	
	// Listener that's called when a purchase flow finishes
    IabManager.OnPurchaseListener m_PurchaseListener = new IabManager.OnPurchaseListener() {
		
		@Override
		public void onPurchaseListener(IabResult result, IabPurchase purchase) {
	        int nResult_code = result.getResponse();
	        String strItemKey = "";
	        if (result.isSuccess()) {
	            nResult_code  = 0;
	            strItemKey = purchase.getSku();
	        }
	        else
	        {
	        	nResult_code = convertErrorCode(nResult_code);
	        }
	        
	        // On failure strItemKey is empty, so the key sent with the converted error code is
	        // whatever getKey returns for an empty name.
	        tonativepurchase(m_IabManager.getKey(strItemKey),nResult_code);
	        
	    }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (!m_IabManager.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	public void launchPurchase(String strItemKey, int nProductType)
	{
		if( m_IabManager== null || m_IabManager.getInventory() == null ) // Inventory가 없으면 구매 불가.
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage("The network connection is unstable.\nCheck the connection and try again.");
            bld.setNeutralButton("OK", null);
            bld.create().show();
            
            return;
		}
		
		// An owned item is not bought again; the whole owned list is resent to native code
		// instead.
		if( m_IabManager.getInventory().getPurchase(m_IabManager.getName(strItemKey)) != null )
		{
			updatePurchase();
			return;			
		}
		
		// This overload takes no item type, so nProductType goes in the request-code position.
		m_IabManager.launchPurchaseFlow(this, m_IabManager.getName(strItemKey), nProductType, m_PurchaseListener,pl);
		
	}
	
	public static void onClickPurchase( String strItemKey , int nProductType)
	{
		Log.d(TAG,"@@ : " + strItemKey + ", ## : " + nProductType);
		((Exigua)mContext).launchPurchase( strItemKey ,nProductType);
	}
	
	public void updatePurchase()
	{
		// Entries for items that are not owned stay null, so native code gets an array as long as
		// appItems with gaps.
		String[] strInitArray = new String[appItems.length];
		
		for( int nIndex = 0; nIndex < appItems.length; nIndex++)
		{
			if( m_IabManager.getInventory().getPurchase(appItems[nIndex]) != null  )
			{
				Log.d(TAG,"???" + appItems[nIndex]);
				strInitArray[nIndex] = m_IabManager.getKey(appItems[nIndex]);
			}
		}
		Log.d(TAG,"???!!!!");
		tonativeprepurchaseupdate(strInitArray);
	}
	
	public static void onClickPrePurchaseUpdate()
	{
		((Exigua)mContext).updatePurchase();
	}
	
	 // Maps a billing response code to the error code passed to native code
	 private int convertErrorCode(int response)
	    {
	        // Example: response -1005 gives -1000 - (-1005) = 5, so errorcode is 2; response 4
	        // gives 6; an unlisted response such as 2 falls to the default of 7. In the first
	        // switch, cases 1-4, 6, 7, 9 and 10 keep the initial 7.
	        int errorcode = 7;
	        if( response <= -1000 )
	        {
	        	switch( -1000 - response )
	        	{
		            case 0 : errorcode = 0; break;
		            case 1 :
		            case 2 :
		            case 3 :
		            case 4 :
		            case 6 :
		            case 7 :
		            case 9 :
		            case 10 : break;
		            case 5 : errorcode = 2; break;
		            case 8 : errorcode = 7; break;
		            default : errorcode = 7; break;
	            }
	            
	        }
	        else
	        {
	            switch(response)
	            {
		            case 0 : errorcode = 0; break;
		            case 1 : errorcode = 2; break;
		            case 3 : errorcode = 8; break;
		            case 4 : errorcode = 6; break;
		            case 5 : errorcode = 8; break;
		            case 6 : errorcode = 8; break;
		            case 7 : errorcode = 8; break;
		            case 8 : errorcode = 8; break;
		            default : errorcode = 7; break;
	            }
	        }
	        
	        return errorcode;
	    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        if( m_IabManager != null )
	        m_IabManager.dispose();

        m_IabManager = null;
     }
	
}
