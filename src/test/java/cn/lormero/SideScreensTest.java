/*
 * Covers the secondary screens reached from WordsandActivity: book import, word editing, the study
 * record list, the daily report and registration. tickAndImport clicks one named book in
 * ImportLib's list, presses import and waits for the screen to finish. Ticking a book that is
 * already imported and importing again drops it. importScreen boots the app on an empty store and
 * captures the intent it starts for ImportLib, which the import test reuses for every ImportLib it
 * builds.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
	static ImportLib tickAndImport(Intent intent, String book) {
		ImportLib imp = Robolectric.buildActivity(ImportLib.class, intent).setup().get();
		ListView lv = imp.findViewById(R.id.listView_lib);
		// Only the item whose text equals book is clicked, which toggles that item's tick.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(book))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		click(imp, R.id.btnImport);
		// Import finishes the activity only some time after the click, so the test polls for
		// isFinishing.
		waitUntil(imp::isFinishing);
		return imp;
	}

	/** The empty store's first start, which opens the import screen with this intent. */
	static Intent importScreen() {
		// The clock and external storage are prepared before the activity is built, because the
		// first start creates its store on external storage.
		realClock();
		sdcard();
		WordsandActivity a = Robolectric.buildActivity(WordsandActivity.class).setup().get();
		// On an empty store the first start launches ImportLib, and that started intent is
		// returned.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void importLibAddsAndDropsBundledBooks() {
		Intent intent = importScreen();
		ListView lv = Robolectric.buildActivity(ImportLib.class, intent).setup().get().findViewById(R.id.listView_lib);
		java.util.Set<String> names = new java.util.TreeSet<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(lv.getAdapter().getItem(i).toString());
		assertTrue(names.containsAll(java.util.Arrays.asList("四级", "六级", "托福", "雅思")));
		tickAndImport(intent, "四级");
		// After the first import the book is marked selected. Its ten sample words are stored with
		// book '|1|' and sel 1, with tag, frq and xml taken from the bundled data.
		assertEquals("1", one("select sel from book where book='四级'"));
		assertEquals("10", one("select count(*) from word where book='|1|' and sel='1'"));
		assertEquals("Unit 2", one("select tag from word where key='admire'"));
		assertEquals("2011", one("select frq from word where key='abandon'"));
		assertTrue(one("select xml from word where key='abandon'").startsWith("<word>abandon</word><def>v.放弃；抛弃</def>"));
		// Importing the same tick again unselects the book, which leaves no selected words.
		tickAndImport(intent, "四级");
		assertEquals("0", one("select count(*) from word where sel='1'"));
		java.io.File books = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "wordsand/books");
		// With the books folder renamed away there is nothing to list, and import simply finishes.
		assertTrue(books.renameTo(new java.io.File(books.getParent(), "old")));
		ImportLib none = Robolectric.buildActivity(ImportLib.class, intent).setup().get();
		click(none, R.id.btnImport);
		assertTrue(none.isFinishing());
	}

	@Test
	public void editLibAddsEditsReloadsAndDeletes() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE + "<note>red</note>")).get();
		// Built with a plain intent, EditLib adds a new entry whose xml is made of def and note
		// tags from the fields.
		EditLib add = Robolectric.buildActivity(EditLib.class, new Intent(a, EditLib.class)).setup().get();
		((EditText) add.findViewById(R.id.editlib_key)).setText("pear");
		((EditText) add.findViewById(R.id.editlibDef)).setText("n.梨");
		((EditText) add.findViewById(R.id.editlibNote)).setText("yellow");
		click(add, R.id.btnAdd);
		assertEquals("pear 添加完成", ShadowToast.getTextOfLatestToast());
		assertEquals("<def>n.梨</def><note>yellow</note>", one("select xml from word where key='pear'"));
		((EditText) add.findViewById(R.id.editlib_key)).setText("pear");
		click(add, R.id.btnAdd);
		// A key that already exists is refused with a toast.
		assertEquals("已有相同词条。", ShadowToast.getTextOfLatestToast());

		click(a, R.id.btnEdit);
		// The edit button opens EditLib with an intent that preloads the current word. In that
		// mode the button reads 修改, and saving finishes the screen.
		Intent edit = shadowOf(a).getNextStartedActivity();
		EditLib e = Robolectric.buildActivity(EditLib.class, edit).setup().get();
		assertEquals("apple|n.苹果|red|修改", text(e, R.id.editlib_key) + "|" + text(e, R.id.editlibDef) + "|" + text(e, R.id.editlibNote) + "|" + text(e, R.id.btnAdd));
		((EditText) e.findViewById(R.id.editlibNote)).setText("green");
		click(e, R.id.btnAdd);
		assertTrue(one("select xml from word where key='apple'").contains("<def>n.苹果</def><note>green</note>"));
		assertTrue(e.isFinishing());
		e = Robolectric.buildActivity(EditLib.class, edit).setup().get();
		click(e, R.id.btnReload);
		// Reload empties apple's xml and time, so the concatenation yields only the separator.
		assertEquals("|", one("select xml||'|'||ifnull(time,'') from word where key='apple'"));
		// A record row for word 1 is inserted, so the delete can be shown to remove records as
		// well.
		WordsandActivity.sqldb.execSQL("insert into record values(1," + TIME + ",3)");
		e = Robolectric.buildActivity(EditLib.class, edit).setup().get();
		click(e, R.id.btnDel);
		// Delete asks for confirmation; confirming removes the word and its record rows.
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(one("select key from word where key='apple'"));
		assertNull(one("select _id from record"));
	}

	@Test
	public void viewRecordListsSearchesAddsAndResets() {
		// cat stays unscheduled while apple and book get history; the three record rows feed the
		// summary and the filter counts.
		WordsandActivity a = launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK), word("cat", "<def>n.猫</def>"),
				"update word set firsttime=" + TIME + ", lasttime=" + TIME + ", nexttime='2000-01-01 00:00:00', showcount=2, validday=3 where key<>'cat'",
				"insert into record values(1," + TIME + ",3)", "insert into record values(1,'2026-01-02 00:00:00',0)",
				"insert into record values(2," + TIME + ",5)").get();
		assertEquals("apple", WordsandActivity._key);
		WordsandActivity._selSubject = "eng";
		ViewRecord v = Robolectric.buildActivity(ViewRecord.class).setup().get();
		ListView lv = v.findViewById(R.id.listView1);
		// The summary for the current word apple shows its first, last and next times, validday as
		// 3.0 days and its two record rows.
		assertEquals("2026-01-01 --> 2026-01-01 ==>  2000-01-01\n3.0天  [0]  共2次", text(v, R.id.textSearch));
		assertEquals(2, lv.getAdapter().getCount());
		int[] radios = { R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4 };
		// Each radio filter gives the listed count; only the last narrows the list to one word.
		int[] counts = { 2, 2, 2, 2, 1 };
		for (int i = 0; i < radios.length; i++) {
			click(v, radios[i]);
			assertEquals(counts[i], lv.getAdapter().getCount());
		}
		EditText search = v.findViewById(R.id.editSearch);
		search.setText("book");
		shadowOf(v).setCurrentFocus(search);
		click(v, R.id.buttonSearch);
		assertEquals(1, lv.getAdapter().getCount());
		search.setText("kiwi");
		// Searching for a missing word offers to add it, and confirming adds kiwi.
		click(v, R.id.buttonSearch);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("kiwi 添加完成", ShadowToast.getTextOfLatestToast());
		search.setText("book");
		// Reset asks for confirmation, then sets validday to 0 and clears lasttime.
		click(v, R.id.buttonResetWord);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0.0|", one("select validday||'|'||ifnull(lasttime,'') from word where key='book'"));
		Dialog last = ShadowAlertDialog.getLatestDialog();
		search.setText("");
		click(v, R.id.buttonResetWord);
		// With empty search text, reset opens no new dialog, so the latest dialog is still the one
		// from before.
		assertSame(last, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void reportShowsTodaysCountsAndAnyUse() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		// Two yes clicks reveal the word and then score it, so today shows one new word and one
		// studied word.
		answerReady(a);
		click(a, R.id.btnYes);
		click(a, R.id.btnYes);
		Activity r = Robolectric.buildActivity(Report.class).setup().get();
		assertTrue(text(r, R.id.reportText).startsWith("今日新学 :1\r\n今日学习 :1\r\n今日用时 :"));
		assertTrue(text(r, R.id.reportText).endsWith("今日次数 :1次\r\n"));
		// Without usage rows the report stops after the two counts and leaves out the time and
		// session lines.
		WordsandActivity.sqldb.execSQL("delete from usage");
		r = Robolectric.buildActivity(Report.class).setup().get();
		assertEquals("今日新学 :1\r\n今日学习 :1\r\n", text(r, R.id.reportText));
	}

	@Test
	public void registerStoresTheCodeAndAWrongOneKeepsTheTrial() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		menu(a, R.id.menuRegister);
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		Register r = Robolectric.buildActivity(Register.class, intent).setup().get();
		// The machine code is the label followed by digits only.
		assertTrue(text(r, R.id.register_machinecode).matches("机器码:\\d+"));
		((EditText) r.findViewById(R.id.register_regcode)).setText("11111111");
		click(r, R.id.register_btnok);
		// The code is stored even when it is wrong.
		assertEquals("11111111", prefs().getString("regcode", null));
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		// After the result is passed back, the title lacks the full-version mark and bTrival stays
		// set, so a wrong code keeps the trial.
		assertFalse(a.getTitle().toString().contains("正式版"));
		assertTrue(WordsandActivity.bTrival);
	}
}
