/*
 * Shows a fixed about screen by inflating its layout, keeping no state of its own.
 */
package cn.lormero;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
