/*
 * Holds the SDK's configuration in static fields and forwards game-service calls (access, forum,
 * coupons, postbox, purchases, storage, ranking, web views) to the API classes. setInit keeps the
 * first Activity, fills any missing keys from manifest meta-data and always sends an "in" stat.
 * Every wrapper from accessEvent on first runs the same guard: CheckInit plus a network check. If
 * either fails, it logs and returns without calling the API. setInit and setUniqueUserID must both
 * run before those wrappers, because the guard needs the Activity, the user ID and all three keys.
 * sendMessage hands messages to the listener registered through setOnSendMessage.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dorlavia.plugin.api.Access;
import com.dorlavia.plugin.api.Coupon;
import com.dorlavia.plugin.api.Forum;
import com.dorlavia.plugin.api.InAppPurchase;
import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Stats;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;
import com.dorlavia.plugin.view.PNWView;

import java.io.IOException;
import java.util.HashMap;

public class Plugin {

	static final String TAG  = "DorlaViaPlugin";
	/**
	 * Only the first non-null Activity given to setInit is kept; later calls keep using it.
	 */
	private static Activity _activity;

	private static String _uuid;
	/**
	 * The user name defaults to "unknown" and the language to "auto", so neither is ever null
	 * unless a setter passes null.
	 */
	private static String _name  = "unknown";
	private static String _appID;
	private static String _secretKey;
	private static String _serviceKey;
	private static String _language = "auto";
	/**
	 * Stays 0 until the manifest or setAppVersion supplies a value.
	 */
	private static int    _appVersion = 0;

	private static OnSendMessageListener _listener;
	/**
	 * Extra help-desk fields are collected here by setHelpDeskOptional, and put replaces the value
	 * for a duplicate key. Nothing in this class ever clears it, so entries remain for later
	 * openHelpDesk calls.
	 */
	static HashMap<String,String> _optional = new HashMap<String, String>();
	

	/**
	 * True only when the Activity, user ID, app ID, service key and secret key are all non-null.
	 * The name, language and version are not checked, and an empty string counts as set.
	 */
	static final boolean CheckInit()
	{
		if(_activity == null || _uuid == null || _appID == null || _serviceKey == null || _secretKey == null)return false;
		return true;
	}
	public static void setInit(Activity activity) 
	{
		if(_activity == null)
		{
			_activity = activity;
		}
		try
		{
			// If even one key is missing, all four values are overwritten from meta-data,
			// including any already set through the setters. Bundle.getString yields null for an
			// absent entry, and getInt yields 0.
			if(_appID == null || _secretKey == null || _serviceKey == null)
			{
				// Fall back to the keys declared as manifest meta-data
				ApplicationInfo ai = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
				Bundle aBundle = ai.metaData;
				if(aBundle != null)
				{
					Plugin._appID = aBundle.getString("dorlavia_id");
					Plugin._appVersion = aBundle.getInt("dorlavia_app_version");
					Plugin._serviceKey = aBundle.getString("dorlavia_service_key");
					Plugin._secretKey = aBundle.getString("dorlavia_secret_key");
				}
			}
		}				
		catch (PackageManager.NameNotFoundException e)
		{ 	
			e.printStackTrace();
			// Returning from the catch block still runs finally, so the "in" stat is sent whether
			// or not the lookup succeeds.
			return;
		}
		finally
		{
			Plugin.stats("in");
		}
	}

	public static Activity getActivity(){
		return _activity;
	}
	
	public static String getAppID(){
		return _appID;
	}
	public static void setAppID(String value){
		_appID = value;
	}
	
	public static int getAppVersion(){
		return _appVersion;
	}
	/**
	 * Parses a decimal string, so "12" becomes 12. Non-numeric text throws NumberFormatException
	 * and leaves the previous value in place.
	 */
	public static void setAppVersion(String value){
		_appVersion = Integer.parseInt(value);
	}

	public static String getServiceKey(){
		return _serviceKey;
	}
	public static void setServiceKey(String value){
		_serviceKey = value;
	}

	public static String getSecretKey(){
		return _secretKey;
	}
	public static void setSecretKey(String value){
		_secretKey = value;
	}
	
	/**
	 * Required by CheckInit, and unlike the keys it has no manifest fallback.
	 */
	public static void setUniqueUserID(String value)
	{
		_uuid = value;
	}
	
	public static String getUniquUserID()
	{
		return _uuid;
	}
	
	public static void setUserName(String value)
	{
		_name = value;
	}
	
	public static String getUserName()
	{
		return _name;
	}

	public static void setLanguage(String value) {
		_language = value;
	}

	public static String getLanguage() {
		return _language;
	}
	
	public static void setOnSendMessage(OnSendMessageListener value) {
		_listener = value;
	}
	/**
	 * If no listener is registered, the message is silently dropped.
	 */
	public static void sendMessage(String type,String action,String message) {
		if(_listener != null) {
			_listener.onSendMessage(type,action,message);
		}
	}
	
	/**
	 * Runs on AsyncTask's background executor because fetching the advertising ID blocks. The stat
	 * is sent only when an ID is returned; a null ID or any of the three caught exceptions skips
	 * it. This method checks neither initialization nor network.
	 */
	public static void stats(String state) {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_activity);
					String adid = (adInfo != null) ? adInfo.getId() : null;
					if(adid != null) {
						Stats.connect(adid, state);
					}					
				} catch (IOException e) {
					// advertising ID unavailable; stats are skipped
				} catch (GooglePlayServicesRepairableException e) {
					// advertising ID unavailable; stats are skipped
				} catch (GooglePlayServicesNotAvailableException e) {
					// advertising ID unavailable; stats are skipped
				}
			}
		});
	}

	/**
	 * Sends the same "in" state that setInit sends on its own.
	 */
	public static void statsAccess() {
		Plugin.stats("in");
    }
	public static void statsExit() {
		Plugin.stats("out");
    }
	
	/**
	 * When the guard fails, the only sign to the caller is the Log.e line; no exception or
	 * callback is produced.
	 */
	public static void accessEvent() {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Access.event();
    }
	
    public static void forumThread(String code,int listCount) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
    	Forum.thread(code,listCount);
    }    		
    /**
     * Same as the two-argument form, but passes a null code to Forum.thread.
     */
    public static void forumThread(int listCount) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
    	Forum.thread(null,listCount);
    }
    
    /**
     * Same as the two-argument form with callbackTest fixed to false.
     */
    public static void coupon(String couponKey) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        Coupon.use(couponKey,false);
    }
    public static void coupon(String couponKey,boolean callbackTest) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        Coupon.use(couponKey,callbackTest);
    }
      
	public static void postbox() {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.item();
	}

	public static void postboxItemUse(String logUID) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.itemUse(logUID);
	}

	/**
	 * Postbox.itemSend takes the message before the valid-day count, so the arguments are
	 * reordered. For example, ("gem", 5, 7, "hi") becomes itemSend("gem", 5, "hi", 7).
	 */
	public static void postboxItemSend(String itemCode,int count,int validDay,String message) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.itemSend(itemCode, count, message ,validDay);		
	}
	/**
	 * Sends the item with a null message.
	 */
	public static void PostboxItemSend(String itemCode,int count,int validDay) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.itemSend(itemCode, count, null ,validDay);
	}

	public static void postboxItemSendFriend(String friendUUID,String itemCode,int count,int validDay,String message) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.itemFriendSend(friendUUID, itemCode, count, message ,validDay);
	}
	/**
	 * Same as the five-argument form with a null message.
	 */
	public static void postboxItemSendFriend(String friendUUID,String itemCode,int count,int validDay) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.itemFriendSend(friendUUID, itemCode, count, null ,validDay);
	}
	
	public static void postboxSubscriptionRegister(String productCode,long startDate) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.subscriptionRegister(productCode, startDate);
	}
	/**
	 * Uses Utils.timeOffset() as the start date instead of a caller-supplied value.
	 */
	public static void postboxSubscriptionRegister(String productCode) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.subscriptionRegister(productCode, Utils.timeOffset());
	}	
	public static void postboxSubscriptionCancel(String productCode) {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.subscriptionCancel(productCode);
	}

	public static void postboxClear() {
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		Postbox.clear();
	}
	
	/**
	 * Forwards with callbackTest set to false.
	 */
	public static void iapAndroid(String productID,String purchase,String signature,String currency,double price){
		if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
		InAppPurchase.android(productID,purchase,signature,currency,price,false);
    }
    public static void iapAndroid(String productID,String purchase,String signature,String currency,double price,boolean callbackTest) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
        InAppPurchase.android(productID,purchase,signature,currency,price,callbackTest);
    }
    /**
     * isTestMode is passed through unchanged, and callbackTest is fixed to false.
     */
    public static void iapAndroidOneStoreKR(String productID,String purchaseID,String receipt,String currency,double price,boolean isTestMode) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)){
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        InAppPurchase.androidOneStoreKR(productID,purchaseID,receipt,currency,price,isTestMode,false);
    }	
    public static void iapAndroidOneStoreKR(String productID,String purchaseID,String receipt,String currency,double price,boolean isTestMode,boolean callbackTest) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)){
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        InAppPurchase.androidOneStoreKR(productID,purchaseID,receipt,currency,price,isTestMode,callbackTest);
  }
  
    /**
     * isPrivate is a boxed Boolean and reaches Storage.save as given, null included.
     */
    public static void storageSave(String key, String value, Boolean isPrivate) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
        Storage.save(key, value, isPrivate);
    }
    public static void storageLoad(String key) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
			Log.e(TAG,"Check your initialization settings or internet state");
			return;
		}
        Storage.load(key);
    }
    
    public static void rankingSeason(String rankingKey) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        Ranking.season(rankingKey);
    }
    public static void rankingRecord(String rankingKey,long score,String data) {
    	
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        Ranking.record(rankingKey,score,data);
    }
    /**
     * Omits the season argument; the six-argument overload below passes an explicit season.
     */
    public static void rankingList(String rankingKey,int listCount) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
       Ranking.list(rankingKey,listCount);
    }

    public static void rankingList(String rankingKey,int season,int listCount) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
       Ranking.list(rankingKey,season,listCount);
    }
        
    public static void rankingPersonal(String rankingKey) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        Ranking.personal(rankingKey);
    }
    /**
     * Same as the one-argument form, with an explicit season forwarded to Ranking.personal.
     */
    public static void rankingPersonal(String rankingKey,int season) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
        Ranking.personal(rankingKey,season);
    }
    
    /**
     * The guard runs on the calling thread, and the view is then built and shown via
     * runOnUiThread. Each call creates a new PNWView, so the isShowing check only looks at that
     * new instance.
     */
    public static void openBanner() {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
    	_activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			PNWView viewer = new PNWView(_activity);
    			viewer.banner();
    	    	if(!viewer.isShowing()) viewer.show();
            }
        });
    }

    public static void openForum() {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
    	_activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			PNWView viewer = new PNWView(_activity);
    			viewer.forum();
    	    	if(!viewer.isShowing()) viewer.show();
            }
        });
    }

    /**
     * threadID is final because the Runnable run later on the UI thread captures it.
     */
    public static void openForumView(final String threadID) {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
    	_activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			PNWView viewer = new PNWView(_activity);
    			viewer.forumView(threadID);
    	    	if(!viewer.isShowing()) viewer.show();
            }
        });
    }
    
    /**
     * This setter also applies the init and network guard, so a value passed before setup or while
     * offline is never stored.
     */
    public static void setHelpDeskOptional(String key,String message){
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
    	_optional.put(key, message);
    }
    
    /**
     * The shared _optional map itself is handed to helpDesk, not a snapshot. Entries added later
     * can therefore still appear, because run executes on the UI thread after this method returns.
     */
    public static void openHelpDesk() {
    	if(!CheckInit() || !Utils.isNetworkState(_activity)) {
		    Log.e(TAG,"Check your initialization settings or internet state");
		    return;
		}
    	_activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			PNWView viewer = new PNWView(_activity);
    			viewer.helpDesk(_optional);
    	    	if(!viewer.isShowing()) viewer.show();
            }
        });
    }
    
}
