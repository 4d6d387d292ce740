/*
 * Checks spelling mode. due marks a word as long learned, with validday 31, showcount 2 and a
 * chosen nexttime. answerRight reveals the current word and confirms it, and upgrade checks the
 * upgrade prompt before pressing one of its buttons. In phase 1 the meaning is shown as the
 * question, and the word is hinted letter by letter over time.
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
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SpellingTest {
	static String due(String key, String nexttime) {
		return "update word set validday=31, showcount=2, lasttime=" + TIME + ", nexttime='" + nexttime + "' where key='" + key + "'";
	}

	static void answerRight(WordsandActivity a) {
		answerReady(a);
		click(a, R.id.btnYes);
		click(a, R.id.btnYes);
	}

	static void upgrade(int which) {
		assertEquals("是否升级到拼写模式？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(which);
	}

	@Test
	public void upgradeButtonsActOnTheSavedWord() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK), word("cat", "<def>n.猫</def>"),
				due("apple", "2000-01-03 00:00:00"), due("book", "2000-01-02 00:00:00"), due("cat", "2000-01-01 00:00:00")).get();
		answerRight(a);
		// Declining the prompt leaves apple at maxphase 0 and phase 0, while book, not yet
		// answered, keeps maxphase -1.
		upgrade(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0|0", one("select maxphase||'|'||phase from word where key='apple'"));
		assertEquals("-1|0", one("select maxphase||'|'||phase from word where key='book'"));
		answerRight(a);
		// Accepting moves book to phase 1 and resets its validday to 1.0.
		upgrade(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1|1.0", one("select phase||'|'||validday from word where key='book'"));
		answerRight(a);
		// The neutral button keeps cat at phase 0 but pushes its nexttime more than 29 days ahead.
		upgrade(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("0", one("select phase from word where key='cat'"));
		assertTrue(one("select nexttime from word where key='cat'").compareTo(now(29 * 86400)) > 0);
	}

	@Test
	public void phaseOneAsksTheMeaningAndHintsTheWord() {
		WordsandActivity a = launch(word("ice cream", "<word>ice cream</word><def>n.冰淇淋；冰激凌；雪糕；冷饮</def>"),
				"update word set phase=1").get();
		// Phase 1 shows the definition in the word slot, cut after its third segment.
		assertEquals("n.冰淇淋；冰激凌；雪糕；", text(a, R.id.textViewWord));
		EditText et = a.findViewById(R.id.editText);
		assertEquals(View.VISIBLE, et.getVisibility());
		answerReady(a);
		// Every five seconds the mask reveals one more letter while spaces stay visible: "***
		// *****", then "i** *****", then "ic* *****".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(page(a).contains(">*** *****</body>"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(page(a).contains(">i** *****</body>"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(page(a).contains(">ic* *****</body>"));
		// Typing the full answer hides the input box and switches the yes button to 正确.
		type(a, et, "ice cream");
		assertEquals(View.GONE, et.getVisibility());
		assertEquals("正确", text(a, R.id.btnYes));
	}

	@Test
	public void phaseOneHintsAPhraseLongerThanTheMask() {
		WordsandActivity a = launch(word("as a matter of fact indeed", "<def>事实上</def>"), "update word set phase=1").get();
		answerReady(a);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After ten seconds one letter is shown, as in the test above, and every other word of the
		// phrase stays masked at its own length.
		assertTrue(page(a).contains(">a* * ****** ** **** ******</body>"));
	}
}
