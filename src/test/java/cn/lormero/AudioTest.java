/*
 * Robolectric tests of the listening, dictation and handwriting screens. Word sounds are
 * registered with Robolectric's media shadow at the card's sound layout. engine() and
 * engineReady() make the text-to-speech engine present or absent, and time moves by idling the
 * main looper, so posted delays between sound, wait and spoken meaning fire without real waiting.
 * Listen and Dictation are checked for playlist order, the player's data source and the last
 * spoken text. LearnPad and RecognizeChar are checked for saving sample letters and for matching
 * strokes against files in the charset directory.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	/**
	 * Sound files are filed under the key's first letter, so apple maps to a/apple.mp3 in this
	 * directory.
	 */
	static final String SOUND = "/mnt/sdcard/wordsand/sound/";

	/**
	 * Registers each key's sound at that layout with 1000 passed as its length; the idle(1100)
	 * calls below rely on a sound ending within that time.
	 */
	static void sounds(String... keys) {
		for (String k : keys)
			media(SOUND + k.charAt(0) + "/" + k + ".mp3", 1000);
	}

	static DataSource playing(Object screen) throws Exception {
		return player(screen).getDataSource();
	}

	/**
	 * Runs every task posted to the main looper that falls due within ms of simulated time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void listenPlaysEachWordAndSpeaksItsMeaning() throws Exception {
		// With validday 1, 2 and 5, Listen is expected to queue apple and book but not cat.
		launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK), word("cat", "<def>n.猫</def>"),
				"update word set validday=1 where key='apple'", "update word set validday=2 where key='book'", "update word set validday=5 where key='cat'");
		sounds("apple", "book");
		engine();
		Listen l = Robolectric.buildActivity(Listen.class).setup().get();
		engineReady();
		click(l, R.id.btnStartListen);
		assertEquals("apple\r\nbook\r\n", text(l, R.id.textListen));
		assertEquals(DataSource.toDataSource(SOUND + "a/apple.mp3"), playing(l));
		// Lets apple's sound end so that the meaning is then spoken through the engine.
		idle(1100);
		assertEquals("n.苹果", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// The completion callback is invoked by hand with the Chinese utterance id; this is what
		// moves Listen on to book.
		l.onUtteranceCompleted("stringIdCn");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(SOUND + "b/book.mp3"), playing(l));
		click(l, R.id.btnStopListen);
		assertEquals(0, l.playlist.size());
	}

	@Test
	public void withoutTheEngineListenSaysSoAndPlaysOn() throws Exception {
		// cat at 1.5 now falls between apple and book, but its sound throws FileNotFoundException
		// on load, so after apple the player is expected to move past cat to book.
		launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK), word("cat", "<def>n.猫</def>"),
				"update word set validday=1 where key='apple'", "update word set validday=1.5 where key='cat'",
				"update word set validday=2 where key='book'");
		sounds("apple", "book");
		ShadowMediaPlayer.addException(DataSource.toDataSource(SOUND + "c/cat.mp3"), new java.io.FileNotFoundException());
		Listen l = Robolectric.buildActivity(Listen.class).setup().get();
		engineReady();
		assertEquals("请安装 讯飞TTS 语音引擎。", ShadowToast.getTextOfLatestToast());
		click(l, R.id.btnStartListen);
		idle(1100);
		assertEquals(DataSource.toDataSource(SOUND + "b/book.mp3"), playing(l));
	}

	@Test
	public void dictationPlaysAUnitAndChecksTheAnswers() throws Exception {
		launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK), word("cat", "<def>n.猫</def>"),
				"update word set tag='Unit 1' where key<>'cat'", "update word set tag='Unit 10' where key='cat'");
		sounds("apple", "book");
		engine();
		ActivityController<Dictation> c = Robolectric.buildActivity(Dictation.class).setup();
		Dictation d = c.get();
		engineReady();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		click(d, R.id.buttonStartDictation);
		// Starting before any unit is chosen only raises a toast.
		assertEquals("请选择听写单元或课程", ShadowToast.getTextOfLatestToast());
		ListView units = d.findViewById(R.id.listViewUnit);
		assertEquals(2, units.getAdapter().getCount());
		units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
		((EditText) d.findViewById(R.id.editTextRepeatTime)).setText("1");
		click(d, R.id.buttonStartDictation);
		// With repeat 1, each word is queued once, followed by its meaning.
		assertEquals("[apple, n.苹果, book, n.书]", d.playlist.toString());
		assertEquals(DataSource.toDataSource(SOUND + "a/apple.mp3"), playing(d));
		ProgressBar bar = d.findViewById(R.id.progressBarDictaion);
		// Progress counts playlist items begun: apple is 1, and after book's meaning it reaches 4.
		assertEquals(1, bar.getProgress());
		click(d, R.id.buttonDictationPause);
		assertEquals("继续", text(d, R.id.buttonDictationPause));
		// While paused, 3100 ms of looper time leaves progress at 1 and speaks nothing; resuming
		// then speaks the pending meaning.
		idle(3100);
		assertEquals(1, bar.getProgress());
		click(d, R.id.buttonDictationPause);
		assertEquals("n.苹果", tts.getLastSpokenText());
		click(d, R.id.buttonNext);
		assertEquals(DataSource.toDataSource(SOUND + "b/book.mp3"), playing(d));
		idle(1100 + 2100);
		assertEquals("n.书", tts.getLastSpokenText());
		assertEquals(4, bar.getProgress());
		// As in Listen, the utterance callback is called by hand; after book's meaning this ends
		// the round and shows the check button.
		d.onUtteranceCompleted("stringIdCn");
		shadowOf(Looper.getMainLooper()).idle();
		ListView words = d.findViewById(R.id.listViewWord);
		assertEquals(View.VISIBLE, d.findViewById(R.id.buttonCheckAnswer).getVisibility());
		words.performItemClick(words.getAdapter().getView(0, null, words), 0, 0);
		// Checking is expected to give book phase 1 with a nexttime later than now(20), leave
		// apple at phase 0, and offer a dialog whose positive choice requeues only book.
		click(d, R.id.buttonCheckAnswer);
		assertEquals("1", one("select phase from word where key='book'"));
		assertTrue(one("select nexttime from word where key='book'").compareTo(now(20)) > 0);
		assertEquals("0", one("select phase from word where key='apple'"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[book]", d.playlist.toString());
		idle(1100 + 2100);
		words.performItemClick(words.getAdapter().getView(0, null, words), 0, 0);
		click(d, R.id.buttonCheckAnswer);
		assertEquals("全部正确", ShadowToast.getTextOfLatestToast());
		ShadowMediaPlayer player = player(d);
		// Destroying the activity is expected to end the player and shut the engine down.
		c.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertTrue(tts.isShutdown());
	}

	@Test
	public void withoutTheEngineDictationSkipsTheMeanings() throws Exception {
		launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK), "update word set tag='Unit 1'");
		sounds("apple", "book");
		Dictation d = Robolectric.buildActivity(Dictation.class).setup().get();
		engineReady();
		ListView units = d.findViewById(R.id.listViewUnit);
		units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
		((EditText) d.findViewById(R.id.editTextRepeatTime)).setText("");
		((EditText) d.findViewById(R.id.editTextWaitTime)).setText("x");
		click(d, R.id.buttonStartDictation);
		assertEquals("[apple, n.苹果, apple, book, n.书, book]", d.playlist.toString());
		// Without an engine, no meaning is spoken; after these summed delays the player is
		// expected to have reached book.
		idle(1100 + 2100 + 2100 + 1100 + 2100);
		assertEquals(DataSource.toDataSource(SOUND + "b/book.mp3"), playing(d));
	}

	@Test
	public void learnPadSavesLettersTheRecognizerReads() throws Exception {
		sdcard();
		LearnPad p = Robolectric.buildActivity(LearnPad.class).setup().get();
		DrawableView pad = p.findViewById(R.id.drawableViewPad);
		assertEquals("a", text(p, R.id.textPadHead));
		java.util.ArrayList<java.util.ArrayList<android.graphics.Point>> tap = new java.util.ArrayList<>();
		// Resampling at spacing 10 drops the repeated (50,50) and keeps (60,50), which lies
		// exactly 10 away.
		tap.add(points(50, 50, 50, 50, 60, 50));
		assertEquals("[[Point(50, 50), Point(60, 50)]]", p.reSample(tap, 10).toString());
		// A plain file stands where the charset directory would be, so saving fails and the pad
		// stays on letter a; the file is deleted afterwards.
		card("charset", "", "UTF-8");
		InputTest.stroke(p, pad, InputTest.letter(0, 1));
		click(p, R.id.buttonPadOk);
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertEquals("a", text(p, R.id.textPadHead));
		new java.io.File(android.os.Environment.getExternalStorageDirectory(), "wordsand/charset").delete();
		InputTest.stroke(p, pad, InputTest.letter(0, 1));
		click(p, R.id.buttonPadUndo);
		assertEquals(0, pad.m_strokeList.size());
		// One V-shaped stroke per letter, from a to z, is expected to complete the set and finish
		// the activity.
		for (int k = 0; k < 26; k++) {
			InputTest.stroke(p, pad, InputTest.letter(k, 1));
			click(p, R.id.buttonPadOk);
		}
		assertEquals("全部完成", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		java.util.ArrayList<java.util.ArrayList<android.graphics.Point>> hand = new java.util.ArrayList<>();
		hand.add(new java.util.ArrayList<>());
		for (int[] pt : InputTest.letter(7, 2))
			hand.get(0).add(new android.graphics.Point(pt[0], pt[1]));
		// This is the h shape at twice the size it was saved at, so recognition is expected to
		// ignore scale.
		assertEquals("h", new RecognizeChar().recognize(hand));
		// The bounds of (10,10), (5,20) and (30,0) are min x 5, min y 0, max x 30 and max y 20.
		assertEquals(new android.graphics.Rect(5, 0, 30, 20), new RecognizeChar().getRect(new java.util.ArrayList<>(java.util.List.of(points(10, 10, 5, 20, 30, 0)))));
		card("charset/i", "[[(0,0),(10,100)],[(0,-20),(0,-20)]]", "UTF-8");
		hand.add(points(0, -30));
		hand.set(0, points(0, 0, 10, 100));
		// The i sample now has two strokes, and the hand's second stroke is a short tap above the
		// first, so the two-stroke hand is expected to read as i.
		assertEquals("i", new RecognizeChar().recognize(hand));
		// a, b and i share a vertical first stroke, and their second strokes are 60, 34 and 34
		// long; a hand whose second stroke is 100 long is expected to match a, the closest.
		card("charset/a", "[[(0,0),(0,100)],[(100,0),(100,60)]]", "UTF-8");
		card("charset/b", "[[(0,0),(0,100)],[(100,0),(100,34)]]", "UTF-8");
		card("charset/i", "[[(0,0),(0,100)],[(100,0),(100,34)]]", "UTF-8");
		hand.set(0, points(0, 0, 0, 100));
		hand.set(1, points(100, 0, 100, 100));
		assertEquals("a", new RecognizeChar().recognize(hand));
	}

	/**
	 * Pairs consecutive values as x then y. An odd count would throw
	 * ArrayIndexOutOfBoundsException on the final value.
	 */
	static java.util.ArrayList<android.graphics.Point> points(int... xy) {
		java.util.ArrayList<android.graphics.Point> list = new java.util.ArrayList<>();
		for (int i = 0; i < xy.length; i += 2)
			list.add(new android.graphics.Point(xy[i], xy[i + 1]));
		return list;
	}
}
