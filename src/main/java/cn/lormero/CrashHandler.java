/*
 * A single shared instance becomes the default handler for every thread once init has run. A later
 * uncaught exception reaches uncaughtException, which logs it, appends its trace to the crash
 * file, and then passes it to whichever handler init replaced. Only init writes the fields.
 */
package cn.lormero;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Default uncaught-exception handler: records the exception (Log, and its stack trace appended to
 * wordsand/crash.txt on external storage) and then hands it to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Without this check, a second init would record this handler as its own predecessor, and
		// uncaughtException would then call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("flymessage", "uncaught exception in " + thread.getName(), ex);
		String fileName = Environment.getExternalStorageDirectory().getPath() + "/wordsand/crash.txt";
		try {
			// Append mode keeps earlier crashes, and autoflush writes each line at once. Any
			// failure, such as a missing wordsand directory, is swallowed so that the previous
			// handler still runs.
			PrintStream ps = new PrintStream(new FileOutputStream(fileName, true), true, "UTF-8");
			ps.println(new java.util.Date() + " " + thread.getName());
			ex.printStackTrace(ps);
			ps.close();
		} catch (Exception e) {
		}
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
