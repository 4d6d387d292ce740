/*
 * Starts WordsandActivity under Robolectric with a real wall clock and a lower-case external
 * storage folder, seeds its SQLite store through the static WordsandActivity.sqldb, and drives the
 * screen with clicks, typing, menus and dialog presses. Background work is awaited by polling:
 * each helper idles the main looper so callbacks posted from the app's threads run before the test
 * looks. launch must run first, because the other helpers read sqldb and the storage folder it
 * sets up.
 */
package cn.lormero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as Android does and waits for what its threads produce. */
final class TestApp {
	/**
	 * Already wrapped in single quotes, so it can be spliced into SQL as a literal.
	 */
	static final String TIME = "'2026-01-01 00:00:00'";

	/** A word whose data is already downloaded. */
	static String word(String key, String xml) {
		// Values are pasted in as they stand; word("a","<x/>") gives insert into
		// word(key,xml,time) values('a','<x/>','2026-01-01 00:00:00').
		return "insert into word(key,xml,time) values('" + key + "','" + xml + "'," + TIME + ")";
	}

	/** Starts the app once with an empty store, which creates it, runs the statements, starts it again. */
	static ActivityController<WordsandActivity> launch(String... sql) {
		realClock();
		sdcard();
		// The statements below run through the static sqldb that this first run leaves set. The
		// second controller then starts on the seeded rows.
		Robolectric.buildActivity(WordsandActivity.class).setup().pause().stop();
		for (String s : sql)
			WordsandActivity.sqldb.execSQL(s);
		return Robolectric.buildActivity(WordsandActivity.class).setup();
	}

	/** A card path in lower case, as a phone's /mnt/sdcard (Robolectric's holds the test's name). */
	static void sdcard() {
		String path = Environment.getExternalStorageDirectory().getPath();
		// A lower-case path is kept as it is, so files written by card before launch stay in the
		// folder the app reads.
		if (path.equals(path.toLowerCase()))
			return;
		// Old threads are stopped before the folder changes, so they cannot write into the new
		// one.
		stopOldThreads();
		try {
			ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ends the download threads an earlier test's screens started, so that they write nothing into
	 * this test's store: without a store they leave their loop once woken.
	 */
	static void stopOldThreads() {
		// Both statics are set before any interrupt, so a thread that wakes sees them.
		WordsandActivity.sqldb = null;
		WordsandActivity.isRunning = 1;
		// At most 100 rounds of 100 ms, about 10 s. After that it returns even if such threads
		// still run.
		for (int i = 0; i < 100; i++) {
			boolean alive = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement e : t.getValue())
					if (e.getClassName().startsWith("cn.lormero.WordsandActivity$") && t.getKey() != Thread.currentThread()) {
						t.getKey().interrupt();
						alive = true;
						break;
					}
			if (!alive)
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/** The device clock reads the real time, as a phone's does (Robolectric starts it at 1970). */
	static void realClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	static void waitUntil(BooleanSupplier condition) {
		waitUntil(condition, 20);
	}

	static void waitUntil(BooleanSupplier condition, int seconds) {
		// Each round idles the main looper before checking. The default of 20 seconds gives 400
		// rounds of 50 ms.
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		// Throws AssertionError, failing the test.
		fail("timed out");
	}

	/** Waits until the current word's answer is made. */
	static void answerReady(WordsandActivity a) {
		waitUntil(() -> a.answerPool.containsKey(WordsandActivity._id));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String page(Activity a) {
		// Only the most recent loadDataWithBaseURL counts; earlier pages are not kept.
		return shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. The name must match the file the app reads its settings from.
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
	}

	/** Writes a file under wordsand/ on external storage, as the user would put it on the card. */
	static File card(String path, String content, String charset) throws Exception {
		// Called first so the file lands in the folder the app will read, not in Robolectric's
		// test-named one.
		sdcard();
		File f = new File(Environment.getExternalStorageDirectory(), "wordsand/" + path);
		f.getParentFile().mkdirs();
		// The charset argument lets a test write files that are not UTF-8.
		Files.write(f.toPath(), content.getBytes(charset));
		return f;
	}

	/** The device clock's time, as the app formats it. */
	static String now(long plusSeconds) {
		// A value below 10^12 ms means the clock is still near Robolectric's start, so the real
		// time is set first. now(60) gives the clock time plus one minute, formatted in the JVM's
		// default zone.
		if (ShadowSystem.currentTimeMillis() < 1000000000000L)
			realClock();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ShadowSystem.currentTimeMillis() + plusSeconds * 1000));
	}

	/** Types into a field that has the focus. */
	static void type(Activity a, EditText et, String text) {
		et.requestFocus();
		// Also records the field as the activity's current focus, so code that asks the activity
		// for its focused view finds it.
		shadowOf(a).setCurrentFocus(et);
		et.setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The speech engine of the last screen reports that it is ready, as the device's does. */
	static void engineReady() {
		// Only the most recently created engine is told it is ready.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog on screen. */
	static void press(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a menu item of the study screen. */
	static void menu(WordsandActivity a, int id) {
		// A fresh menu is filled by the screen itself, so findItem sees exactly the items it
		// creates.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The player of a screen that keeps it in its mplayer field. */
	static ShadowMediaPlayer player(Object screen) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses. A screen whose
		// mplayer is inherited throws NoSuchFieldException.
		Field f = screen.getClass().getDeclaredField("mplayer");
		f.setAccessible(true);
		return shadowOf((MediaPlayer) f.get(screen));
	}

	/** Media the device's player can play, lasting ms. */
	static void media(String path, int ms) {
		// The second MediaInfo argument is the preparation delay, so the media is ready at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** Installs the Chinese speech engine the app asks for. */
	static void engine() {
		PackageInfo engine = new PackageInfo();
		// The package name the app checks for before using this engine.
		engine.packageName = "com.iflytek.tts";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engine);
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
	}

	static String one(String sql) {
		android.database.Cursor c = WordsandActivity.sqldb.rawQuery(sql, null);
		// Returns the first column of the first row, or null when the query returns no rows.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}
}
