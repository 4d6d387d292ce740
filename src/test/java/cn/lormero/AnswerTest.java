/*
 * Robolectric tests of the answer page that WordsandActivity renders after Yes is pressed. Each
 * test seeds the word table and files on the emulated card, launches the activity, waits until the
 * answer is ready, clicks Yes and then searches the generated HTML for expected fragments. The
 * tests cover English examples and every outside source, a marked subtitle clip and a style file
 * on the card, and the separate layouts for Chinese characters and Chinese words.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerTest {
	@Test
	public void englishAnswerGathersEverySource() throws Exception {
		// Examples are split on '|'. The first two are expected in full: a translation after the
		// br goes into the engexample span, and a trailing Chinese part becomes chnexample. Later
		// examples are expected to come after the moreexample anchor.
		String ex = "<example>An <key pos=n>apple</key> a day.<br/>一天一个苹果。|Apples are red.红苹果。|e3 apple.|e4 apple.|</example>";
		String xml = StudyTest.APPLE + ex + "<enen>a round fruit</enen><note>buy some</note><same>pear,kiwi</same>";
		// Each card file adds one source for the page to search: a plain text, a lyric with its
		// mp3, a subtitle with its movie, and a picture filed under the word's first letter.
		card("text/story.txt", "Apple time: she picked an apple from the tree.\n", "gb2312");
		card("mp3/song.lrc", "[00:01.00]An apple a day\n[00:03.50]keeps the doctor away\n", "gb2312");
		card("mp3/song.mp3", "mp3", "gb2312");
		card("text/film.srt", "1\n00:00:01,000 --> 00:00:02,500\nI like this apple.\n", "gb2312");
		card("movie/film.mp4", "mp4", "gb2312");
		card("image/a/apple.jpg", "jpg", "gb2312");
		// The enen preference makes the English definition block appear on the page.
		prefs().edit().putBoolean("enen", true).commit();
		// pear is listed in apple's same tag, so its meaning is expected hidden in a span. apply
		// differs from apple by one letter and is expected among the look-alike words.
		WordsandActivity a = launch(word("apple", xml), word("pear", "<def>n.梨</def>"), word("apply", "<def>v.申请</def>")).get();
		answerReady(a);
		click(a, R.id.btnYes);
		String page = page(a);
		assertTrue(page.contains("<b class='n'>apple</b> a day.<br/><span  class='engexample'>一天一个苹果。</span>"));
		assertTrue(page.contains("<span  class='chnexample'>红苹果。</span>"));
		assertTrue(page.indexOf("id='moreexample'") < page.indexOf("e4 apple."));
		assertTrue(page.contains("<div class='enen'>a round fruit</div>"));
		assertTrue(page.contains("<div class='note'>buy some</div>"));
		assertTrue(page.contains("<u>Apple</u> time: she picked an <u>apple</u> from the tree."));
		// A lyric clip runs from its own stamp to the next line's stamp, here 00:01.00 to
		// 00:03.50.
		assertTrue(page.contains("<mp3>An <u>apple</u> a day <a href=\"<mp3file>"));
		assertTrue(page.contains("</mp3file><start>00:01.00</start><end>00:03.50</end>\">播放</a></mp3>"));
		// The subtitle time 00:00:01,000 is expected rewritten with a dot, as 00:00:01.000.
		assertTrue(page.contains("/wordsand/movie/film.mp4</moviefile><start>00:00:01.000</start><end>00:00:02.500</end>"));
		assertTrue(page.contains("<IMG align='middle' src='file:///"));
		assertTrue(page.contains("关联词") && page.contains(">pear</span> <span id='id1' style='display:none'>n.梨</span>"));
		assertTrue(page.contains("形近词") && page.contains(">apply</span>"));
		assertTrue(page.contains("url('file:///android_asset/yb.ttf')"));
	}

	@Test
	public void markedClipComesFirstAndStyleFileWins() throws Exception {
		String line = "I like this <u>apple</u>.";
		card("text/film.srt", "1\n00:00:01,000 --> 00:00:02,500\nI hate the rain.\n\n2\n00:00:03,000 --> 00:00:04,000\nI like this apple.\n", "gb2312");
		card("text/a.txt", "An apple.\n", "gb2312");
		card("movie/film.mp4", "mp4", "gb2312");
		card("style.css", "body{color:red;}", "gb2312");
		// The mark row holds the MD5 of the clip sentence as 32 lowercase hex digits; %032x keeps
		// any leading zeros, so the stored value matches the page's hash of that subtitle line.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("I like this apple.".getBytes("UTF-8"))));
		WordsandActivity a = launch(word("apple", StudyTest.APPLE), "insert into mark values('apple','" + md5 + "')").get();
		answerReady(a);
		click(a, R.id.btnYes);
		String page = page(a);
		// A style.css on the card is expected to be inlined whole, followed by a newline.
		assertTrue(page.contains("<style>body{color:red;}\n</style>"));
		assertTrue(page.contains(" ★ <a href=\"<moviefile>"));
		// The marked cue is the second one in its file, yet it is expected to be listed before the
		// plain text hit.
		assertTrue(page.indexOf(line) < page.indexOf("An <u>apple</u>."));
	}

	@Test
	public void chineseWordsHaveTheirOwnPage() {
		// Chinese entries are inserted directly with subject cn_char or cn_word, using tags that
		// differ from the English entry format.
		WordsandActivity a = launch(
				"insert into word(key,xml,time,subject) values('中','<cnchar>中</cnchar><拼音>zhōng</拼音><解释>中间<br></解释><组词>中国,</组词>'," + TIME + ",'cn_char')",
				"insert into word(key,xml,time,subject) values('一心一意','<cnword>一心一意</cnword><拼音>yī xīn yī yì</拼音><释义>只有一个心眼</释义><例句>他一心一意地学习</例句><近义>全心全意</近义>'," + TIME + ",'cn_word')").get();
		assertEquals("中", text(a, R.id.textViewWord));
		answerReady(a);
		click(a, R.id.btnYes);
		// For the character, the pinyin appears in the pronunciation view once the answer is
		// shown. For the four-character word that follows, the pinyin is itself the question.
		assertEquals("zhōng", text(a, R.id.textViewPron));
		assertTrue(page(a).contains("<span class=\"shufa\">中</span><br/>"));
		assertTrue(page(a).contains("中间<br></def><P>中国,"));
		click(a, R.id.btnYes);
		assertEquals("yī xīn yī yì", text(a, R.id.textViewWord));
		answerReady(a);
		click(a, R.id.btnYes);
		assertTrue(page(a).contains("【释义】只有一个心眼<br/>【例句】他一心一意地学习<br/>【近义】全心全意<br/>"));
	}
}
