/*
 * Robolectric tests of the main screen's controls, with each test launching WordsandActivity on
 * seeded rows. They cover skipping and downgrading a card, fling gestures on the answer page, how
 * a word is sounded with or without the engine, the activity every menu item starts, the result
 * returned from settings, clearing records, usage counting on start and pause, and CrashHandler
 * chaining to the handler that came before it.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	@Test
	public void skipAndDowngradeMoveOnKeepingTheNextAnswer() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK), word("cat", "<def>n.猫</def>"),
				"update word set phase=1 where key<>'apple'").get();
		// Waits until all three answers are pooled so that every later click is served at once.
		waitUntil(() -> a.answerPool.size() == 3);
		click(a, R.id.btnSkip);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", one("select sel from word where key='apple'"));
		// Skip with the positive choice clears apple's sel. Book, at phase 1, is then expected to
		// be asked by its meaning rather than by its word.
		assertEquals("n.书", text(a, R.id.textViewWord));
		// The first No reveals the answer and relabels the button; the second No moves to the next
		// card.
		click(a, R.id.btnNo);
		assertEquals("下一个", text(a, R.id.btnNo));
		click(a, R.id.btnNo);
		assertEquals("n.猫", text(a, R.id.textViewWord));
		click(a, R.id.btnSkip);
		// The neutral choice resets cat to phase 0, after which the card is expected to ask by the
		// word itself.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("0", one("select phase from word where key='cat'"));
		assertEquals("cat", text(a, R.id.textViewWord));
	}

	@Test
	public void flingShowsAndPlaysASentenceOfTheAnswer() throws Exception {
		card("mp3/song.lrc", "[00:01.00]An apple a day\n[00:03.50]keeps the doctor away\n", "gb2312");
		media(card("mp3/song.mp3", "mp3", "UTF-8").getPath(), 5000);
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		MotionEvent left = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 10, 0);
		MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 10, 0);
		answerReady(a);
		click(a, R.id.btnYes);
		// The direction comes from the velocity sign and the x positions: from 300 to 50 with
		// velocity -1000 shows a sentence, and the reverse plays it.
		a.onFling(left, right, -1000, 0);
		assertTrue(page(a).startsWith("<body style=\"color:#FFffff;background:#333333;\">An <u>apple</u> a day"));
		a.onFling(right, left, 1000, 0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player(a).getState());
	}

	@Test
	public void playerSoundsEnglishFilesAndChineseThroughTheEngine() throws Exception {
		media(card("sound/a/apple.mp3", "mp3", "UTF-8").getPath(), 5000);
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		engineReady();
		// tts stays null when no engine is present, so the English word is expected to go to the
		// media player.
		assertNull(WordsandActivity.tts);
		click(a, R.id.btnPlayer);
		waitUntil(() -> {
			try {
				return player(a).getState() == ShadowMediaPlayer.State.STARTED;
			} catch (Exception e) {
				return false;
			}
		});
		engine();
		WordsandActivity.sqldb.execSQL("insert into word(key,xml,time,subject) values('中','<cnchar>中</cnchar>'," + TIME + ",'cn_char')");
		// Clearing apple's sel makes the Chinese character the card for the second launch, and
		// that character is expected to be spoken through the engine.
		WordsandActivity.sqldb.execSQL("update word set sel=0 where key='apple'");
		WordsandActivity b = Robolectric.buildActivity(WordsandActivity.class).setup().get();
		engineReady();
		assertNotNull(WordsandActivity.tts);
		click(b, R.id.btnPlayer);
		waitUntil(() -> "中".equals(shadowOf(WordsandActivity.tts).getLastSpokenText()));
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		ActivityController<WordsandActivity> c = launch(word("apple", StudyTest.APPLE), "insert into record values(1," + TIME + ",3)",
				"update word set lasttime=" + TIME + ", nexttime='2000-01-01 00:00:00', showcount=1, validday=3");
		WordsandActivity a = c.get();
		// Each row pairs a menu id with the activity class that item is expected to start.
		Object[][] screens = { { R.id.menuAdd, EditLib.class }, { R.id.menuView, ViewRecord.class }, { R.id.menuImport, ImportLib.class },
				{ R.id.menuAbout, About.class }, { R.id.menuLogin, Login.class }, { R.id.menuReport, Report.class },
				{ R.id.menuListen, Listen.class }, { R.id.menuExam, Exam.class }, { R.id.menuLearnPad, LearnPad.class },
				{ R.id.menuDictation, Dictation.class }, { R.id.menuSetting, Setting.class }, { R.id.menuRegister, Register.class } };
		for (Object[] s : screens) {
			menu(a, (Integer) s[0]);
			assertEquals(((Class<?>) s[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// Feedback and reading start a view intent that carries a data URI instead of a component.
		menu(a, R.id.menuFeedBack);
		assertEquals("http://www.vocabapp.example/feedback.php", shadowOf(a).getNextStartedActivity().getDataString());
		menu(a, R.id.menuReading);
		assertEquals("http://www.vocabapp.example/reading/", shadowOf(a).getNextStartedActivity().getDataString());

		menu(a, R.id.menuSetting);
		Intent setting = shadowOf(a).getNextStartedActivityForResult().intent;
		// The flag is set directly because the settings screen never runs here. The returned
		// result is expected to show the input field and disable Yes.
		WordsandActivity.bMustInput = true;
		shadowOf(a).receiveResult(setting, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.editText).getVisibility());
		assertTrue(!a.findViewById(R.id.btnYes).isEnabled());

		menu(a, R.id.menuClear);
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(one("select _id from record"));
		assertNull(one("select nexttime from word"));
		// After clearing, record has no rows and nexttime is null; the count line is expected to
		// read 0/0/1.
		assertEquals("0/0/1", text(a, R.id.allInfo));

		Activity about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("背单词", text(about, R.id.appName));
	}

	@Test
	public void startsAndPausesAreCounted() {
		ActivityController<WordsandActivity> c = launch(word("apple", StudyTest.APPLE));
		String today = now(0).substring(0, 10);
		assertEquals("1", one("select count from usage where day='" + today + "'"));
		// Five seconds of looper time between start and pause are expected to be stored as usetime
		// 5 in today's row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		c.pause();
		assertEquals("5", one("select usetime from usage where day='" + today + "'"));
	}

	@Test
	public void uncaughtExceptionsAreRecordedAndHandedOn() throws Exception {
		Throwable[] seen = new Throwable[1];
		// This must be installed before init so that CrashHandler records it as the handler it
		// passes exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
		sdcard();
		// The directory has to exist, or opening the crash file fails and nothing is written.
		new File(android.os.Environment.getExternalStorageDirectory(), "wordsand").mkdirs();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.start();
		// The uncaught handler runs on the dying thread before it terminates, so join guarantees
		// that both seen and the file are filled in.
		t.join();
		assertEquals("boom", seen[0].getMessage());
		String log = new String(java.nio.file.Files.readAllBytes(new File(android.os.Environment.getExternalStorageDirectory(), "wordsand/crash.txt").toPath()));
		assertTrue(log.contains("java.lang.IllegalStateException: boom"));
	}
}
