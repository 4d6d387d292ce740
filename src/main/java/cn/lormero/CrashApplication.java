/*
 * Application subclass that installs the CrashHandler when the process starts and offers two
 * helpers: an eight-character device code built from phone identifiers, the Wi-Fi MAC address and
 * the Android ID, and a lookup of the text between an XML-style open tag and close tag.
 */
package cn.lormero;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class CrashApplication extends Application
{
	  public String getLocalMacAddress(){
			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			return info.getMacAddress();
	    }
	    
	  public String  getMachineCode()
		{
			String code = "";
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
			String ANDROID_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// An exception from any telephony call skips the calls after it, but the MAC and
			// Android ID parts below are still added; a null part is appended as the text null,
			// whose letters the filter strips.
			try{
				code += telephonyManager.getSimSerialNumber();
				code += telephonyManager.getDeviceId();
				code += telephonyManager.getLine1Number();
				code += telephonyManager.getSubscriberId();  
		    }catch(Exception ex){}
			
			code += String.valueOf(getLocalMacAddress());
			code += ANDROID_ID;
			code += "12345678";
			// Strips slashes, spaces, zeros, colons, dashes and ASCII letters, so "A1:0B-23"
			// becomes "123"; the appended "12345678" keeps at least eight characters after
			// filtering.
			code = code.replace("/", "").replace(" ", "").replace("0","").replace(":", "").replace("-","").replaceAll("[a-z]", "").replaceAll("[A-Z]", "");
			
			if(code.length()>8) code=code.substring(0,8);
			if(code.length()==0) code = "12345678";
			
			return code;
		}
		
	  
	 @Override 
	  public void onCreate() { 
		super.onCreate(); 
		CrashHandler catchHandler = CrashHandler.getInstance(); 
		catchHandler.init(getApplicationContext()); 
	}

	  public String getTag(String buf,String tag)
	  {
		  String strResult=null;
		  String strtag="<"+tag+">";
		  String strtagend="</"+tag+">";
		  
		  int nPos=buf.indexOf(strtag);
		  if(nPos==-1) return null;
		  
		  nPos+=strtag.length();
		  int nPosend=buf.indexOf(strtagend, nPos);
		  if(nPosend==-1) return null;
		  
		  strResult=buf.substring(nPos, nPosend);
		  
		  return strResult;
	  }
	
}
