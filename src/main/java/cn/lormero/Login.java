/*
 * Lets the user log in to a web service or open a registration page in the browser. Credentials
 * saved in the config preferences fill the fields. A successful login sets
 * WordsandActivity.username, saves the user name, password and returned user id to those
 * preferences, and closes the screen. Registration derives a short numeric device code from the
 * SIM serial or the Wi-Fi MAC address and passes it to the page with the app version.
 */
package cn.lormero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// Both fields are empty when nothing has been saved yet.
		SharedPreferences pres = getSharedPreferences("config", Context.MODE_PRIVATE);
		String username = pres.getString("username", "");
		String password = pres.getString("password", "");
		((EditText)findViewById(R.id.username)).setText(username);
		((EditText)findViewById(R.id.password)).setText(password);
		
		Button btn = (Button)findViewById(R.id.buttonRegister);
		btn.setOnClickListener(onButtonRegister);
		btn = (Button)findViewById(R.id.buttonLogin);
		btn.setOnClickListener(onButtonLogin);

	}
	
    private View.OnClickListener onButtonRegister = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent  intent=new Intent();
	        intent.setAction("android.intent.action.VIEW");
	        
			// The device code is the SIM serial, or else the MAC address, with every 0 and colon
			// removed and cut to 8 characters. That text is read as hexadecimal, written in
			// decimal and cut again to 8 digits. Example: 00:1a:2b:3c:4d:5e becomes 1a2b3c4d5e,
			// then 1a2b3c4d, which is 439041101, giving 43904110. With neither source, the code
			// starts from 12345678, which gives 30541989.
			String mcode;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mcode = tm.getSimSerialNumber();
	        if(mcode==null)
	        	mcode = getLocalMacAddress();
	        
	        if(mcode!=null){
	        	mcode = mcode.replace("0", "");
	        	mcode = mcode.replace(":", "");
	        	if(mcode.length()>8)
	        		mcode = mcode.substring(0,8);
	        }else{
	        	mcode = "12345678";
	        }
	        
	        long x = Long.parseLong(mcode, 16);
	        String s = String.valueOf(x);
	        if(s.length() > 8)
	        	s = s.substring(0, 8);
	        mcode = s;
	        
	        String ver = getString(R.string.app_version);
	        Uri content_url = Uri.parse("http://www.learnsite.example/register.asp?mc="+mcode+"&ver="+ver);
	        intent.setData(content_url);
	        startActivity(intent);
		}
	};
	
    private View.OnClickListener onButtonLogin = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			EditText et = (EditText)findViewById(R.id.username);
			String username = et.getText().toString();
			EditText et1 = (EditText)findViewById(R.id.password);
			String password = et1.getText().toString();
			// Both fields are URL-encoded so that spaces and symbols survive in the query string.
			String url = "http://auth.learnsite.example/login.php?username="+ URLEncoder.encode(username)+"&password="+URLEncoder.encode(password);
			try {
				// download ends every line with a newline, so the reply is trimmed before
				// comparing. A reply of exactly 0 means the login was rejected; any other reply
				// counts as success.
				String ret = download(url,null).trim();
				if(ret.equals("0")==true){
					Toast.makeText(getBaseContext(),"错误的用户名或密码", Toast.LENGTH_SHORT).show();					
				}else{
					Toast.makeText(getBaseContext(),"登录成功", Toast.LENGTH_SHORT).show();
					WordsandActivity.username = username;
					String userid = "";
					// The user id is the text between the first <id> and the first </id>; when
					// either tag is missing, an empty id is saved.
					int pos1 = ret.indexOf("<id>");
					int pos2 = ret.indexOf("</id>");
					if(pos1>=0 && pos2>=0){
						userid = ret.substring(pos1+4,pos2);
					}
		    		SharedPreferences pres = getSharedPreferences("config", Context.MODE_PRIVATE);
		    		SharedPreferences.Editor editor = pres.edit();
		    		editor.putString("username", username);
		    		editor.putString("password", password);
		    		editor.putString("userid", userid);
		    		editor.commit();
					finish();
				}
	        }catch(IOException e){
	        	Toast.makeText(getBaseContext(),"登录失败", Toast.LENGTH_SHORT).show();
	        	e.printStackTrace();
	        }
		}
	};
	
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	/**
	 * Fetches the URL and returns the whole body, each line followed by a newline. With a null or
	 * empty encode, the platform's default charset is used.
	 */
	private String download(String strUrl,String encode) throws IOException {
		URL url = new URL(strUrl);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		InputStreamReader inStreamReader;
		if(encode==null || encode.equals("")) {
			inStreamReader = new InputStreamReader(httpConn.getInputStream());
		}else {
			inStreamReader = new InputStreamReader(httpConn.getInputStream(),encode);
		}
		BufferedReader bufReader = new BufferedReader(inStreamReader);
		String buf = "";
		while (true) {
			String line = bufReader.readLine();
			if (line == null) break;
			buf += (line + "\n");
		}
		return buf;
	}
}
