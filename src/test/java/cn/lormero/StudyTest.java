package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {
	static final String APPLE = "<word>apple</word><pron2>英 [ˈæpl]</pron2><def>n.苹果</def>";
	static final String BOOK = "<word>book</word><pron2>[bʊk]</pron2><def>n.书</def>";

	@Test
	public void studyLoopRevealsScoresAndMovesOn() {
		WordsandActivity a = launch(word("apple", APPLE), word("book", BOOK)).get();
		assertEquals("apple", text(a, R.id.textViewWord));
		assertTrue(text(a, R.id.btnYes).startsWith("我认识"));
		assertEquals("不认识", text(a, R.id.btnNo));
		answerReady(a);
		click(a, R.id.btnYes);
		assertEquals("[ ˈæpl ]", text(a, R.id.textViewPron));
		assertTrue(page(a).contains("n.苹果"));
		assertEquals("正确", text(a, R.id.btnYes));
		assertEquals("错误", text(a, R.id.btnNo));
		click(a, R.id.btnYes);
		assertEquals("4", one("select yn from record where _id=1"));
		assertEquals("1", one("select showcount from word where key='apple'"));
		assertNotNull(one("select firsttime from word where key='apple'"));
		assertEquals("book", text(a, R.id.textViewWord));

		answerReady(a);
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
}
