/*
 * Static helpers shared across the app: pixel rounding, dp and sp conversion, signed and byte
 * formatting, an external cache path, and network, package and text-width checks. The dp and sp
 * conversions read the static display metrics field, which must be set first. Until then they log
 * a warning and return the input unchanged.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;

public class Utils
{
    public static Context context = null;
    public static DisplayMetrics displayMetrics = null;
    public static float density = 0;
	
    private static boolean initialized = false;
	
    private static BitmapFactory.Options decodeOptions = null;
	
    private static Object lock = new Object();
    
    public static String pendingValue = null;
    public static String pendingLabel = null;

    private static final String TAG = "SbxConsole.Utils";

    /**
     * Nudges the value 0.005 away from zero and then truncates toward zero, so 2.996 gives 3, 2.5
     * gives 2 and -2.996 gives -3.
     */
    public static int roundPixels(float px)
    {
	if(px < 0)
		return (int)(px - 0.005f);
	else
		return (int) (px + 0.005f);
    }
    
    public static String getCacheDirectory() {
        return Environment.getExternalStorageDirectory() +
                "/Android/data/com.fennolor.apps.sbxconsole/cache/";
    }
    
    /**
     * Only positive values get a plus sign: 4 gives "+4", 0 gives "0" and -3 gives "-3".
     */
    public static String formatSigned(int value){
        return value > 0 ? "+"+value : String.valueOf(value);
    }
    
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info!=null && info.isConnected();
    }
    
    /**
     * Returns false for a null context or an unknown package. Any other error is printed and also
     * gives false.
     */
    public static boolean isAppInstalled(Context ctx, String packageName) {
    	boolean result = false;
    	try {
    		if( ctx!=null ){
    			PackageManager pm = ctx.getPackageManager();
    			pm.getPackageInfo(packageName, 0);
            	result = true;
        	}
    	} catch (PackageManager.NameNotFoundException e) {
        	SbxLog.logDebug(TAG, "[isAppInstalled] App not found.");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return result;
    }
    
    /**
     * Adds the per-character widths and returns true as soon as the running sum passes the limit;
     * widths 10, 10, 10 against 25 stop at the third character. An empty string gives false.
     */
    public static boolean textExceedsWidth(String text, int width, Paint paint){
        float[] textwidth = new float[text.length()];
        // The returned count is the number of width entries filled, and it bounds the loop below.
        int result = paint.getTextWidths(text, textwidth);
        
        float sum = 0;
        for( int i=0; i<result; i++ ){
            sum += textwidth[i];
            if( sum > width ){
                return true;
            }
        }
        return (sum > width);
    }
    
    /**
     * Null gives an empty array instead of failing.
     */
    public static byte[] getLatin1Bytes(String s) throws UnsupportedEncodingException{
        byte[] buf = null;
        if(s!=null)
            buf = s.getBytes("ISO-8859-1");
        else
            buf = new byte[0];
        return buf;
    }
    
    /**
     * Rounds with roundPixels before formatting, so 2.996 gives "+3" and 0.004 gives "0".
     */
    public static String formatSignedRounded(float value){
        return formatSigned(Utils.roundPixels(value));
    }
    
    /**
     * Null gives a string holding only the terminator.
     */
    public static String appendNullTerminator(String s){
        if (s != null)
        {
                return s + '\0';
        }
        else
        {
                return '\0' + "";
        }	
    }
    
    public static float dpToPx(float dp)
    {
        float px = dp;
        if (displayMetrics == null)
        {
            SbxLog.logWarning(TAG, "[DIP] get mDisplayMetrics first before using Utils.DIP().");
        }
        else
        {
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        }
        return px;
    }
    
    /**
     * Null gives an empty string; otherwise the last character is dropped, so "abc" gives "ab".
     */
    public static String removeLastChar(String str)
    {
        if ( str != null )
        {
            return str.substring(0, str.length() - 1);
        }
        return "";
    }
    
    /**
     * Works like dpToPx, but the sp unit also follows the user's font-size scaling.
     */
    public static float spToPx(float sp)
    {
        float px = sp;
        if (displayMetrics == null)
        {
            SbxLog.logWarning(TAG, "[SP] get mDisplayMetrics first before using Utils.SP().");
        }
        else
        {
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
        }
        return px;
    }
}
