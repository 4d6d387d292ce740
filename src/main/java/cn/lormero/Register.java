/*
 * Registration screen. It shows the machine code from CrashApplication and pre-fills any code
 * saved earlier under "regcode" in the private "config" preferences. When OK is pressed, it saves
 * the typed code there, returns RESULT_OK with the extra "register" set to true, and closes.
 */
package cn.lormero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Register extends Activity {

	/**
	 * Returns the MAC address reported for the current Wi-Fi connection.
	 */
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	private View.OnClickListener button_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText ed = (EditText) findViewById(R.id.register_regcode);
			String regcode = ed.getText().toString();
			SharedPreferences pres = getSharedPreferences("config",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			editor.putString("regcode", regcode);
			// commit writes synchronously, so the code is stored before the caller receives the
			// result.
			editor.commit();
			Intent result = new Intent();
			result.putExtra("register", true);
			setResult(RESULT_OK, result);
			finish();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		CrashApplication app = (CrashApplication)getApplicationContext();

		String mcode = app.getMachineCode();
		TextView mcodeText = (TextView) findViewById(R.id.register_machinecode);
		mcodeText.setText("机器码:" + mcode);
		
		// read from config
		SharedPreferences pres = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Only an earlier save fills the field; otherwise it keeps what the layout defines.
		if (pres.contains("regcode")) {
			String regcode = pres.getString("regcode", null);
			EditText edit = (EditText) findViewById(R.id.register_regcode);
			edit.setText(regcode);
		}

		Button btn = (Button) findViewById(R.id.register_btnok);
		btn.setOnClickListener(button_listener);
	}

}
