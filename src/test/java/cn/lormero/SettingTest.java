/*
 * Exercises the Setting screen. The form shows the current values, and OK saves them both to
 * preferences and to WordsandActivity's static fields. A trial older than five days refuses
 * changes, and the SQL box accepts commands as well as queries. open builds a fresh Setting each
 * time, set fills an EditText, and command writes text into the SQL field and presses OK. Some
 * commands finish the screen, so each later command needs a new instance from open.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	static Setting open() {
		// setup runs the lifecycle through resume, so the form is filled before the tests read it.
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	static void set(Setting s, int id, String text) {
		((EditText) s.findViewById(id)).setText(text);
	}

	static void command(Setting s, String text) {
		set(s, R.id.Setting_Sql, text);
		click(s, R.id.Setting_btnOk);
	}

	@Test
	public void formShowsAndSavesTheSettings() {
		// A firsttime two days back keeps the install inside the trial; the cn_char row gives the
		// subject list a second entry.
		launch(word("apple", StudyTest.APPLE), "update word set firsttime=datetime('now','-2 days')",
				"insert into word(key,xml,time,subject) values('中','<cnchar>中</cnchar>'," + TIME + ",'cn_char')");
		Setting s = open();
		// The form shows the defaults: base span 10 and factor 2.8.
		assertEquals("10|2.8", text(s, R.id.Setting_BaseSpan) + "|" + text(s, R.id.Setting_Factor));
		assertTrue(((RadioButton) s.findViewById(R.id.Setting_order_normal)).isChecked());
		assertTrue(((RadioButton) s.findViewById(R.id.radioButton_firstEng)).isChecked());
		ListView subjects = s.findViewById(R.id.listView_subject);
		assertEquals(2, subjects.getAdapter().getCount());
		// The adapter order is not fixed, so the index of eng is found before it is clicked.
		int eng = subjects.getAdapter().getItem(0).toString().equals("eng") ? 0 : 1;
		subjects.performItemClick(subjects.getAdapter().getView(eng, null, subjects), eng, eng);
		set(s, R.id.Setting_BaseSpan, "20");
		set(s, R.id.Setting_Factor, "1.5");
		((RadioButton) s.findViewById(R.id.Setting_order_frq)).setChecked(true);
		((RadioButton) s.findViewById(R.id.radioButton_firstChn)).setChecked(true);
		((RadioButton) s.findViewById(R.id.radio_Theme_Night)).setChecked(true);
		((CheckBox) s.findViewById(R.id.checkMustInput)).setChecked(true);
		((CheckBox) s.findViewById(R.id.checkBoxEnen)).setChecked(true);
		click(s, R.id.Setting_btnOk);
		assertTrue(s.isFinishing());
		// Expected saved values: order 3 from the frequency radio, firstshow 1 from the
		// first-Chinese radio, subject eng from the list click, and theme Theme_Black from the
		// night radio.
		assertEquals("20|1.5|3|1|true|true|eng|" + android.R.style.Theme_Black,
				prefs().getInt("basespan", 0) + "|" + prefs().getFloat("factor", 0) + "|" + prefs().getInt("order", 0) + "|"
						+ prefs().getInt("firstshow", 0) + "|" + prefs().getBoolean("mustinput", false) + "|"
						+ prefs().getBoolean("enen", false) + "|" + prefs().getString("subject", "") + "|" + prefs().getInt("theme", 0));
		// The same values are copied into WordsandActivity's statics, which the study screen
		// reads.
		assertEquals("20|1.5|3|eng|true", WordsandActivity.baseSpan + "|" + WordsandActivity.factor + "|" + WordsandActivity.order + "|"
				+ WordsandActivity._selSubject + "|" + WordsandActivity.bMustInput);
	}

	@Test
	public void trialPastFiveDaysChangesAndSavesNothing() {
		// A firsttime six days back puts the install past the five-day limit.
		launch(word("apple", StudyTest.APPLE), "update word set firsttime=datetime('now','-6 days')");
		Setting s = open();
		set(s, R.id.Setting_BaseSpan, "20");
		set(s, R.id.Setting_Factor, "1.5");
		((RadioButton) s.findViewById(R.id.Setting_order_frq)).setChecked(true);
		((RadioButton) s.findViewById(R.id.radioButton_firstChn)).setChecked(true);
		click(s, R.id.Setting_btnOk);
		// The statics keep their defaults, nothing reaches preferences, a dialog title explains
		// the refusal, and the screen stays open.
		assertEquals("10|2.8|0|0", WordsandActivity.baseSpan + "|" + WordsandActivity.factor + "|" + WordsandActivity.order + "|" + WordsandActivity.firstShow);
		assertEquals("此版本目前不能更改设置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(prefs().contains("basespan"));
		assertFalse(s.isFinishing());
	}

	@Test
	public void sqlBoxRunsCommandsAndQueries() throws Exception {
		ActivityController<WordsandActivity> c = launch(word("apple", StudyTest.APPLE), "update word set firsttime=datetime('now')");
		// The file commands act on the wordsand folder on external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "wordsand");
		Setting s = open();
		command(s, "debug on");
		assertTrue(new File(dir, "debug").exists());
		command(s, "debug off");
		assertFalse(new File(dir, "debug").exists());
		new File(dir, "xxx").mkdir();
		// hide on renames xxx to .xxx; hide off renames it back and reports ok in the result view.
		command(s, "hide on");
		assertTrue(new File(dir, ".xxx").isDirectory());
		command(s, "hide off");
		assertEquals("ok", text(s, R.id.textResult));
		assertTrue(new File(dir, "xxx").isDirectory());
		// backup copies wordsand.db to wordsand.bak with the same length. restore reads the .bak
		// file, so after it is deleted restore reports failure.
		command(s, "backup");
		assertEquals(new File(dir, "wordsand.db").length(), new File(dir, "wordsand.bak").length());
		command(s, "restore");
		assertEquals("restore ok", ShadowToast.getTextOfLatestToast());
		new File(dir, "wordsand.bak").delete();
		command(s, "restore");
		assertEquals("restore failed", ShadowToast.getTextOfLatestToast());
		command(s, "select key, subject from word");
		// Query rows are written cell by cell, each cell followed by " , ", with CRLF ending each
		// row.
		assertEquals("apple , eng , \r\n", text(s, R.id.textResult));
		command(s, "select nothing from word");
		// A bad query shows the SQLiteException text as a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("android.database.sqlite.SQLiteException"));
		// headsize=30 is accepted and finishes the screen, so each later command gets a new screen
		// from open.
		command(s, "headsize=30");
		assertTrue(s.isFinishing());
		command(open(), "pronsize=18");
		// A bare number sets WebHeightFactor. The malformed headsize=big and 0.x leave the saved
		// values alone, so the factor stays 0.5 and the head size stays 30.
		command(open(), "0.5");
		command(open(), "headsize=big");
		command(open(), "0.x");
		assertEquals(0.5f, prefs().getFloat("WebHeightFactor", 0), 0.0001);
		// The font sizes apply on resume, so the study screen is paused and resumed before its
		// text sizes are checked.
		c.pause().resume();
		assertEquals(30f, ((TextView) c.get().findViewById(R.id.textViewWord)).getTextSize(), 0.01);
		assertEquals(18f, ((TextView) c.get().findViewById(R.id.textViewPron)).getTextSize(), 0.01);
	}
}
