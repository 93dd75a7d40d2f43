/*
 * Picks between production and development server addresses, and broadcasts display messages. Each
 * get...Addr method calls Debug.isDebuggerConnected() on every call rather than caching it. It
 * returns the development constant while a debugger is attached and the production one otherwise,
 * so two calls in one run can differ. displayMessage wraps the text in an Intent carrying
 * DISPLAY_MESSAGE_ACTION and broadcasts it through the given context.
 */
package com.rennemex.mncviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;

/**
 * Server addresses and messaging helpers shared across the app.
 */
public class CommonUtilities
{
 
    /**
     * This address already carries a query string, so callers adding parameters must join them
     * with an ampersand, not a question mark.
     */
    static final String SERVER_URL  = "https://viewer.news.example/v2_1/index.php?access=app&temp=mohw";
    
    static final String MEMBER_INFO_URL = "https://viewer.news.example/v2_1/api/member_info.php";

    static final String PREMIUM_API = "https://premium.news.example/mnc_type_gagong_20181029.php";
    static final String DOMAIN = "https://viewer.news.example";

    // Development server addresses, used while a debugger is attached
    static final String DEV_SERVER_URL      = "http://203.0.113.10/~mnc_android/v2_1/index.php?access=app&temp=mohw";
    static final String DEV_PREMIUM_API     = "http://203.0.113.10/~premium_api_dev/mnc_type_gagong_20181029.php";
    static final String DEV_MEMBER_INFO_URL = "http://203.0.113.10/~mnc_android/v2_1/api/member_info.php";
    /**
     * No method here switches this address on debugger state, unlike the other server addresses.
     */
    static final String API_URL             = "https://api.news.example/api/";
    static final String DEV_DOMAIN          = "http://203.0.113.10/~mnc_android";

    
    
    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";

    static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     * 
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message)
    {
        // Receivers must register for this same action string and read the text under
        // EXTRA_MESSAGE; a null message is sent as a null extra.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
   
    public static String getDomainAddr(){
    	if(Debug.isDebuggerConnected())  
    		return DEV_DOMAIN;
    	else
    		return DOMAIN;
    }
    
    public static String getServiceAddr(){
    	if(Debug.isDebuggerConnected())  
    		return DEV_SERVER_URL;
    	else
    		return SERVER_URL;
    }
    
    public static String getMemberInfoAddr(){
    	if(Debug.isDebuggerConnected())  
    		return DEV_MEMBER_INFO_URL;
    	else
    		return MEMBER_INFO_URL;
    }
    
    public static String getPremiumAddr(){
    	if(Debug.isDebuggerConnected())  
    		return DEV_PREMIUM_API;
    	else
    		return PREMIUM_API;
    }

}
