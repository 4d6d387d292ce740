/*
 * Tests the main study loop of WordsandActivity: showing a word, revealing it, scoring the answer
 * into record and word, and choosing the next word. APPLE and BOOK are shared xml bodies that the
 * other test classes also use. Further tests cover the end of a session, the trial cutoff,
 * selectOne's order modes, the firstshow question modes, the info line, and how reply time and
 * typed input change the score.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {
	/**
	 * Shared fixtures in which pron2 supplies the phonetic line and def the meaning.
	 */
	static final String APPLE = "<word>apple</word><pron2>英 [ˈæpl]</pron2><def>n.苹果</def>";
	static final String BOOK = "<word>book</word><pron2>[bʊk]</pron2><def>n.书</def>";

	@Test
	public void studyLoopRevealsScoresAndMovesOn() {
		WordsandActivity a = launch(word("apple", APPLE), word("book", BOOK)).get();
		assertEquals("apple", text(a, R.id.textViewWord));
		assertTrue(text(a, R.id.btnYes).startsWith("我认识"));
		assertEquals("不认识", text(a, R.id.btnNo));
		answerReady(a);
		// The first yes reveals the word: the phonetic appears in brackets and the buttons become
		// 正确 and 错误.
		click(a, R.id.btnYes);
		assertEquals("[ ˈæpl ]", text(a, R.id.textViewPron));
		assertTrue(page(a).contains("n.苹果"));
		assertEquals("正确", text(a, R.id.btnYes));
		assertEquals("错误", text(a, R.id.btnNo));
		click(a, R.id.btnYes);
		// A quick correct answer is recorded as yn 4 for word 1, and the word's showcount and
		// firsttime are set.
		assertEquals("4", one("select yn from record where _id=1"));
		assertEquals("1", one("select showcount from word where key='apple'"));
		assertNotNull(one("select firsttime from word where key='apple'"));
		assertEquals("book", text(a, R.id.textViewWord));

		answerReady(a);
		// No reveals the word, turns the no button into 下一个 and disables yes; confirming records
		// yn 0.
		click(a, R.id.btnNo);
		assertEquals("下一个", text(a, R.id.btnNo));
		assertFalse(a.findViewById(R.id.btnYes).isEnabled());
		click(a, R.id.btnNo);
		assertEquals("0", one("select yn from record where _id=2"));
		assertNotNull(one("select nexttime from word where key='book'"));
		// book is due only in ten seconds: the reviewed word without a next time comes next
		assertEquals("apple", text(a, R.id.textViewWord));
		assertTrue(text(a, R.id.allInfo).endsWith("/2/2"));
	}

	@Test
	public void nothingDueEndsTheSessionAndTheStartShowsTheNextTime() {
		WordsandActivity a = launch(word("apple", APPLE)).get();
		answerReady(a);
		click(a, R.id.btnNo);
		click(a, R.id.btnNo);
		// With the only word not yet due, the session ends with both buttons disabled; a fresh
		// start then shows the word's nexttime from the table.
		assertEquals("已经没有需要学习的单词了。", text(a, R.id.textViewWord));
		assertFalse(a.findViewById(R.id.btnYes).isEnabled());
		assertFalse(a.findViewById(R.id.btnNo).isEnabled());
		a = Robolectric.buildActivity(WordsandActivity.class).setup().get();
		assertEquals("没有需要学习的单词。\n下次时间:" + one("select nexttime from word"), text(a, R.id.textViewWord));
	}

	@Test
	public void trialEndsPastAHundredScheduledWordsAfterAWeek() {
		// A recursive CTE inserts 100 words, w1 to w100, scheduled far ahead with firsttime eight
		// days back, putting the store over a hundred scheduled words after a week.
		WordsandActivity a = launch("insert into word(key,time,lasttime,nexttime,firsttime) with recursive n(i) as "
				+ "(select 1 union all select i+1 from n where i<100) select 'w'||i," + TIME + "," + TIME
				+ ",'2099-01-01 00:00:00',datetime('now','-8 days') from n", word("apple", APPLE)).get();
		assertEquals("apple", text(a, R.id.textViewWord));
		answerReady(a);
		click(a, R.id.btnNo);
		click(a, R.id.btnNo);
		// After apple is answered, the next pick hits the trial cutoff: it shows the buy message
		// and a purchase link and disables both buttons.
		assertEquals("试用期已过，请购买正式版本。", text(a, R.id.textViewWord));
		assertTrue(page(a).contains("购买入口"));
		assertFalse(a.findViewById(R.id.btnYes).isEnabled());
		assertFalse(a.findViewById(R.id.btnNo).isEnabled());
	}

	@Test
	public void selectOneTakesDueWordsThenNewWordsInOrder() {
		WordsandActivity a = launch(word("apple", APPLE), word("book", BOOK), word("zoo", "<def>n.动物园</def>"),
				"insert into word(key,xml,time,subject) values('中','<cnchar>中</cnchar>'," + TIME + ",'cn_char')",
				"update word set frq=2 where key='book'", "update word set frq=1 where key='中'").get();
		// Rows get _id in insert order: apple 1, book 2, zoo 3, 中 4. With no subject filter,
		// orders 2 and 3 both pick 中, which has frq 1. Order 1 follows the ord column, and order 0
		// takes _id 1.
		WordsandActivity.order = 2;
		assertEquals("4", a.selectOne());
		WordsandActivity.order = 3;
		assertEquals("4", a.selectOne());
		WordsandActivity.order = 1;
		assertEquals(one("select _id from word order by ord limit 1"), a.selectOne());
		WordsandActivity.order = 0;
		assertEquals("1", a.selectOne());
		// Limited to eng, book is the only word with a frq, so order 3 picks _id 2.
		WordsandActivity._selSubject = "eng";
		WordsandActivity.order = 3;
		assertEquals("2", a.selectOne());
		// Once zoo has a past nexttime it wins over the new words, and _wordType becomes 1.
		WordsandActivity.sqldb.execSQL("update word set nexttime='2000-01-01 00:00:00' where key='zoo'");
		assertEquals("3", a.selectOne());
		assertEquals(1, a._wordType);
	}

	@Test
	public void firstShowChoosesTheQuestion() {
		// The example's key tag is rendered as underlined bold on the page.
		String xml = APPLE + "<example>I ate an <key pos=n>apple</key>.<br/>我吃了一个苹果。|</example>";
		launch(word("apple", xml));
		String[] expected = { "n.苹果", "英 [ˈæpl]", "" };
		for (int mode = 1; mode <= 3; mode++) {
			prefs().edit().putInt("firstshow", mode).commit();
			WordsandActivity a = Robolectric.buildActivity(WordsandActivity.class).setup().get();
			// Mode 1 shows the definition. Mode 2 leaves the word slot empty and shows the
			// pronunciation, and mode 3 leaves it empty and shows the example on the page.
			assertEquals(mode == 2 ? "" : expected[mode - 1], text(a, R.id.textViewWord));
			if (mode == 2)
				assertEquals(expected[1], text(a, R.id.textViewPron));
			if (mode == 3)
				assertTrue(page(a).contains("I ate an <u><b pos=n>apple</b></u>."));
		}
	}

	@Test
	public void infoShowsStarsAndHistory() {
		WordsandActivity a = launch(word("apple", APPLE),
				"update word set validday=200, showcount=2, lasttime=" + TIME + ", nexttime='2000-01-01 00:00:00'",
				"insert into record values(1,'" + now(-2 * 86400 - 4 * 3600) + "',5)",
				"insert into record values(1,'" + now(-3 * 3600) + "',0)").get();
		// validday 200 gives three stars and █ 2 reflects showcount 2; ↓ 3h matches the latest
		// record row, inserted three hours back with yn 0.
		assertEquals("★★★ (200天) █ 2 ↓ 3h", text(a, R.id.info));
		assertEquals("1/1/1", text(a, R.id.allInfo));
	}

	@Test
	public void quickerRepliesScoreHigher() {
		WordsandActivity a = launch(word("apple", APPLE), word("book", BOOK)).get();
		answerReady(a);
		click(a, R.id.btnYes);
		click(a, R.id.btnYes);
		answerReady(a);
		// Waiting twelve seconds before revealing lowers the score from 4 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		click(a, R.id.btnYes);
		click(a, R.id.btnYes);
		assertEquals("4", one("select yn from record where _id=1"));
		assertEquals("1", one("select yn from record where _id=2"));
	}

	@Test
	public void startButtonLeadsToACountedAndTypedStudy() {
		// mustinput requires typing. The words are added only after launch, so the start button is
		// shown first.
		prefs().edit().putBoolean("mustinput", true).commit();
		WordsandActivity a = launch().get();
		assertEquals("开始", text(a, R.id.btnYes));
		WordsandActivity.sqldb.execSQL(word("apple", APPLE));
		WordsandActivity.sqldb.execSQL(word("book", BOOK));
		click(a, R.id.btnYes);
		EditText et = a.findViewById(R.id.editText);
		answerReady(a);
		// The typed text "pg" still turns the yes button to 正确.
		type(a, et, "pg");
		assertEquals("正确", text(a, R.id.btnYes));
		click(a, R.id.btnYes);
		answerReady(a);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		type(a, et, "s");
		click(a, R.id.btnYes);
		// The typed answers score 5 when quick and 3 after the twelve-second wait, compared with 4
		// and 1 for the clicked answers above.
		assertEquals("5", one("select yn from record where _id=1"));
		assertEquals("3", one("select yn from record where _id=2"));
	}
}
