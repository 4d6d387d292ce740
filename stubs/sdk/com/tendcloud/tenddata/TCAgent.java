/*
 * All calls are empty; TalkingData's SDK reports usage.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the TalkingData analytics SDK, which no registry serves. It keeps the calls the
 * app makes and sends nothing anywhere.
 */
public class TCAgent {
	public static boolean LOG_ON = false;

	public static void init(Context context) {
	}

	public static void setReportUncaughtExceptions(boolean report) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
