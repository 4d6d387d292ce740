/*
 * Robolectric tests of answer input when typing is required. The initials of a meaning must be
 * typed, or drawn by hand, before the answer counts. letter builds V-shaped strokes that differ by
 * where their low point sits. stroke replays a point list as one touch gesture on a view, and each
 * handwritten letter is matched against samples saved as files under the charset directory.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	@Test
	public void typedInitialsOfTheMeaningPressYes() {
		// mustinput shows the edit field and keeps Yes disabled until the right initials arrive.
		prefs().edit().putBoolean("mustinput", true).commit();
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		EditText et = a.findViewById(R.id.editText);
		assertEquals(View.VISIBLE, et.getVisibility());
		assertFalse(a.findViewById(R.id.btnYes).isEnabled());
		answerReady(a);
		type(a, et, "xy");
		assertEquals(View.VISIBLE, et.getVisibility());
		// pg are the initials this test treats as apple's meaning. Once they are typed, the field
		// hides and Yes is relabelled, while the wrong xy left the field in place.
		type(a, et, "pg");
		assertEquals(View.GONE, et.getVisibility());
		assertEquals("正确", text(a, R.id.btnYes));
	}

	@Test
	public void chineseWordAsksForNoInitials() {
		prefs().edit().putBoolean("mustinput", true).commit();
		// The character comes first and asks for no typing; the English word after it does.
		WordsandActivity a = launch("insert into word(key,xml,time,subject) values('中','<cnchar>中</cnchar>'," + TIME + ",'cn_char')",
				word("apple", StudyTest.APPLE)).get();
		EditText et = a.findViewById(R.id.editText);
		assertEquals(View.GONE, et.getVisibility());
		assertTrue(a.findViewById(R.id.btnYes).isEnabled());
		answerReady(a);
		click(a, R.id.btnYes);
		click(a, R.id.btnYes);
		assertEquals(View.VISIBLE, et.getVisibility());
		answerReady(a);
		type(a, et, "pg");
		assertEquals("正确", text(a, R.id.btnYes));
	}

	@Test
	public void chineseCharWithoutWordsShowsItsPinyin() {
		// With firstshow set to 2, a character without a word list is expected to be asked by its
		// pinyin.
		prefs().edit().putInt("firstshow", 2).commit();
		WordsandActivity a = launch("insert into word(key,xml,time,subject) values('中','<cnchar>中</cnchar><拼音>zhōng</拼音>'," + TIME + ",'cn_char')").get();
		assertEquals("zhōng", text(a, R.id.textViewWord));
	}

	/** A V with its lowest point at x = 4 * the letter's place, points evenly spaced along it as LearnPad saves them. */
	static int[][] letter(int k, int scale) {
		// l1 is the arm from (0,0) down to (4k,100), and l2 is the arm from there up to (100,0).
		// Screen y grows downward, so the V points down.
		double l1 = Math.hypot(4 * k, 100), l2 = Math.hypot(100 - 4 * k, 100);
		int[][] p = new int[21][];
		for (int i = 0; i <= 20; i++) {
			// s walks the combined length in 20 equal steps, giving 21 points. For k 0, l1 is 100
			// and l2 is about 141.4, so point 5 has s of about 60.4 and lands at (0,60). The scale
			// is applied before the value is truncated to int.
			double s = (l1 + l2) * i / 20;
			double x = s <= l1 ? 4 * k * s / l1 : 4 * k + (100 - 4 * k) * (s - l1) / l2;
			double y = s <= l1 ? 100 * s / l1 : 100 - 100 * (s - l1) / l2;
			p[i] = new int[] { (int) (x * scale), (int) (y * scale) };
		}
		return p;
	}

	static void stroke(WordsandActivity a, int[][] points) {
		stroke(a, a.findViewById(R.id.drawView), points);
	}

	static void stroke(android.app.Activity a, View pad, int[][] points) {
		int[] at = new int[2];
		pad.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// The loop runs one step past the last point, so the final event is ACTION_UP at the last
		// point. Every point is offset by the view's window position plus 5 so that it falls
		// inside the view.
		for (int i = 0; i <= points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int[] p = points[Math.min(i, points.length - 1)];
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, at[0] + 5 + p[0], at[1] + 5 + p[1], 0));
		}
		// Drains the looper so that work posted after the gesture, such as recognition, finishes
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void handwrittenLettersGoIntoTheField() throws Exception {
		prefs().edit().putBoolean("mustinput", true).commit();
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		EditText et = a.findViewById(R.id.editText);
		stroke(a, letter(2, 1));
		// Before any sample files exist, a stroke adds nothing to the field.
		assertEquals("", et.getText().toString());
		click(a, R.id.btnImgClear);
		for (int k = 0; k < 26; k++) {
			StringBuilder s = new StringBuilder();
			for (int[] p : letter(k, 2))
				s.append(s.length() == 0 ? "[[" : ",").append("(").append(p[0]).append(",").append(p[1]).append(")");
			card("charset/" + (char) ('a' + k), s + "]]", "UTF-8");
		}
		stroke(a, letter(2, 1));
		assertEquals("c", et.getText().toString());
		stroke(a, letter(16, 1));
		assertEquals("cq", et.getText().toString());
		int[][] back = new int[18][];
		for (int i = 0; i < back.length; i++)
			back[i] = new int[] { 200 - 10 * i, 10 + i % 3 };
		stroke(a, back);
		assertEquals("c", et.getText().toString());
	}
}
