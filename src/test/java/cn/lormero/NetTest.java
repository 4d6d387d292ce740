/*
 * Robolectric tests of every feature that reaches the network, served by StubSites. They cover
 * downloading pending words, pictures and sounds; the upgrade check; importing books; login;
 * uploading and fetching progress; and exams. The app does this work on background threads, so the
 * tests poll with waitUntil or sleep and then read the database through one(). Some StubSites
 * settings are static, so a test that changes one puts it back in a finally block.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubsites.StubSites;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	@Before
	public void sites() throws Exception {
		// Starts the stub server before each test, so every request in the test reaches it.
		StubSites.start();
	}

	/**
	 * A pending row has only a key and a subject. A download is expected to fill xml and set time,
	 * while a failed one leaves time null.
	 */
	static String pending(String key, String subject) {
		return "insert into word(key,subject) values('" + key + "','" + subject + "')";
	}

	@Test
	public void downloadFillsWordsPicturesAndSounds() {
		WordsandActivity a = launch(pending("apple", "eng"), pending("中", "cn_char"), pending("学习", "cn_word"), pending("一心一意", "cn_word"),
				pending("book", "eng"), pending("没有这个词", "cn_word")).get();
		// The question view shows a waiting text while downloads run. Yes later changes to its
		// start label, and the unknown word is reported as failed, with a longer wait limit.
		assertEquals("正在下载资料,请稍等...", text(a, R.id.textViewWord));
		waitUntil(() -> text(a, R.id.btnYes).equals("开始"));
		waitUntil(() -> text(a, R.id.info).equals("没有这个词 下载失败"), 30);
		String apple = one("select xml from word where key='apple'");
		assertTrue(apple.startsWith("<word>apple</word>\n<pron2>英[ˈæpl]</pron2>\n<def>n.苹果;n.苹果树</def>\n<example>"));
		assertTrue(apple.contains("<key pos=n>apple</key> a day keeps the doctor away.<br/>一天一苹果，医生远离我。|"));
		assertTrue(apple.contains("<form>apples</form><same>pear,fruit</same><enen>the round fruit of a tree</enen>"));
		File card = new File(Environment.getExternalStorageDirectory(), "wordsand");
		assertTrue(new File(card, "image/a/apple.jpg").length() > 0);
		assertTrue(new File(card, "sound/a/apple.mp3").length() > 0);
		String book = one("select xml from word where key='book'");
		assertTrue(book.contains("<enen>a set of printed pages</enen>") && !book.contains("<same>"));
		assertTrue(new File(card, "image/b/book.jpg").length() > 0);
		assertTrue(new File(card, "sound/b/book.mp3").length() > 0);
		assertEquals("<cnchar>中</cnchar><拼音>zhōng</拼音><解释>和四方、上下或两端距离同等的地位。<br>在一定的范围内，里面。<br></解释><组词>中国,中心,中间,</组词>",
				one("select xml from word where key='中'"));
		assertTrue(one("select xml from word where key='学习'").startsWith("<cnchar>学习</cnchar><拼音>xué xí</拼音><释义>从阅读"));
		assertEquals("<cnword>一心一意</cnword><拼音>yī xīn yī yì</拼音><释义>只有一个心眼儿，没有别的考虑。</释义><近义>全心全意</近义><反义>三心二意</反义><例句>他一心一意地工作。</例句>",
				one("select xml from word where key='一心一意'"));
		// A failed word keeps time null, so it stays pending.
		assertNull(one("select time from word where key='没有这个词'"));
		click(a, R.id.btnYes);
		assertEquals("apple", text(a, R.id.textViewWord));
	}

	@Test
	public void aLonePendingWordTurnsYesIntoStart() {
		launch(pending("water", "eng"));
		// only one start's download thread runs, as on a device
		stopOldThreads();
		WordsandActivity a = Robolectric.buildActivity(WordsandActivity.class).setup().get();
		// Yes shows a placeholder while its only pending word is still downloading.
		assertEquals("...", text(a, R.id.btnYes));
		waitUntil(() -> text(a, R.id.btnYes).equals("开始"));
		assertTrue(one("select xml from word where key='water'").contains("<enen>the clear liquid of rain and rivers</enen>"));
	}

	@Test
	public void aFailedCharacterLookupIsTriedAgain() {
		WordsandActivity a = launch(pending("丂", "cn_char")).get();
		waitUntil(() -> text(a, R.id.info).equals("丂 下载失败"));
		assertNull(one("select time from word where key='丂'"));
	}

	@Test
	public void downloadStopsPastTheTrialsHundredWords() throws Exception {
		// The recursive query inserts w1 to w101 with time set. That is 101 learned words, more
		// than the hundred, so after five seconds apple is expected still to have no time.
		launch("insert into word(key,time) with recursive n(i) as (select 1 union all select i+1 from n where i<101) select 'w'||i," + TIME + " from n",
				pending("apple", "eng"));
		Thread.sleep(5000);
		assertNull(one("select time from word where key='apple'"));
	}

	@Test
	public void answerPagePicturesAreFetchedAndKept() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		answerReady(a);
		click(a, R.id.btnYes);
		assertTrue(page(a).contains("<IMG align='middle' src='http://bcs.duapp.com/ws-image/a/apple_1.jpg'>"));
		// The fetched picture address is expected both in the page and appended to the stored xml
		// in an img tag.
		assertTrue(one("select xml from word where key='apple'").endsWith("<img>http://bcs.duapp.com/ws-image/a/apple_1.jpg</img>"));
	}

	@Test
	public void newerVersionOffersTheUpgrade() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		// The upgrade check runs in the background, so the test waits for its dialog, then follows
		// the positive button to a view intent.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("升级提示", shadowOf(d).getTitle().toString());
		assertEquals("是否升级到 1.1", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("http://www.vocab.example/android/", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void sameVersionShowsNoUpgrade() throws Exception {
		// The installed versionName is set to the version the stub offers, so no dialog should
		// appear. The sleep outlasts the check, and the looper drain shows anything it posted.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("cn.lormero").versionName = "1.1";
		launch(word("apple", StudyTest.APPLE));
		Thread.sleep(10500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void importLibListsAndImportsNetworkBooks() {
		Intent intent = SideScreensTest.importScreen();
		ListView lv = Robolectric.buildActivity(ImportLib.class, intent).setup().get().findViewById(R.id.listView_lib);
		waitUntil(() -> lv.getAdapter().getCount() == 7);
		SideScreensTest.tickAndImport(intent, "常用汉字");
		// The character book is expected to be stored as book '|1|', with 4 cn_char rows under one
		// tag.
		assertEquals("4|cn_char|第一课", one("select count(*)||'|'||subject||'|'||tag from word where book='|1|'"));
		ImportLib eng = Robolectric.buildActivity(ImportLib.class, intent).setup().get();
		ListView list = eng.findViewById(R.id.listView_lib);
		waitUntil(() -> list.getAdapter().getCount() == 7);
		// The English book is picked by its label rather than its position in the list.
		for (int i = 0; i < 7; i++)
			if (list.getAdapter().getItem(i).toString().equals("高考词汇"))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		click(eng, R.id.btnImport);
		assertEquals(View.VISIBLE, eng.findViewById(R.id.progressBar1).getVisibility());
		waitUntil(eng::isFinishing);
		assertEquals("6", one("select count(*) from word where book='|2|' and subject='eng'"));
		// frq and tag are expected to come from the book's data: 2002 and Unit 1.
		assertEquals("2002|Unit 1", one("select frq||'|'||tag from word where key='apple'"));
	}

	/**
	 * Fills in and submits the login form, then returns the activity so the caller can check
	 * whether it finished.
	 */
	static Login login(String user, String password) {
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) l.findViewById(R.id.username)).setText(user);
		((EditText) l.findViewById(R.id.password)).setText(password);
		click(l, R.id.buttonLogin);
		return l;
	}

	@Test
	public void loginStoresTheAccountOnlyWhenRight() {
		launch(word("apple", StudyTest.APPLE));
		Login l = login("reader", "wrong");
		assertEquals("错误的用户名或密码", ShadowToast.getTextOfLatestToast());
		// A wrong password stores no userid.
		assertTrue(!prefs().contains("userid"));
		l = login("reader", "secret");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// On success, the name, the password and the server's user id 7 go to prefs, and the
		// static username is set.
		assertEquals("reader|secret|7", prefs().getString("username", "") + "|" + prefs().getString("password", "") + "|" + prefs().getString("userid", ""));
		assertEquals("reader", WordsandActivity.username);
		assertTrue(l.isFinishing());
	}

	@Test
	public void syncUploadsAndBringsBackProgress() throws Exception {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK),
				"update word set firsttime='2026-01-01 08:00:00', lasttime='2026-01-02 08:00:00', nexttime='2026-02-01 08:00:00', validday=12.5, showcount=3",
				word("cat", "<def>n.猫</def>")).get();
		// With no stored userid, both menu items refuse before any request is made.
		WordsandActivity.username = "";
		menu(a, R.id.menuUploadRecord);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		menu(a, R.id.menuDownloadRecord);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The check depends on the stored userid, not on the static username. A userid of none
		// lets the upload go out, but it fails and leaves netsavetime null.
		prefs().edit().putString("userid", "none").commit();
		menu(a, R.id.menuUploadRecord);
		assertEquals("进度上传失败", ShadowToast.getTextOfLatestToast());
		assertNull(one("select netsavetime from word where key='apple'"));
		login("reader", "secret");
		menu(a, R.id.menuUploadRecord);
		// Only the two words with a lasttime are sent, which gives the count of 2. cat has no
		// lasttime and keeps netsavetime null.
		assertEquals("完成进度上传:2", ShadowToast.getTextOfLatestToast());
		assertTrue(one("select netsavetime from word where key='apple'") != null);
		assertNull(one("select netsavetime from word where key='cat'"));

		// A fresh card directory and a launch with no seeded rows stand in for a second device.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Files.createTempDirectory("sdcard"));
		WordsandActivity b = launch().get();
		menu(b, R.id.menuDownloadRecord);
		press(DialogInterface.BUTTON_POSITIVE);
		// Fetching is expected to restore apple's three times, its validday 12.5 and its showcount
		// 3, and to fill in frq 2002.
		assertEquals("2026-01-01 08:00:00|2026-02-01 08:00:00|2026-01-02 08:00:00|12.5|3|2002",
				one("select firsttime||'|'||nexttime||'|'||lasttime||'|'||validday||'|'||showcount||'|'||frq from word where key='apple'"));
		assertEquals("book", one("select key from word where key='book'"));
	}

	@Test
	public void examShowsFiveQuestionsThenTheAnswers() throws Exception {
		launch(word("apple", StudyTest.APPLE));
		Exam e = Robolectric.buildActivity(Exam.class).setup().get();
		String first = text(e, R.id.textQuestion);
		// Each question starts with its type on the first line, and a choice question also lists
		// options beginning at A.
		assertTrue(first.matches("(?s)(拼写|单选)\n.*"));
		assertEquals(first.startsWith("单选"), first.contains("\nA."));
		for (int i = 0; i < 4; i++) {
			click(e, R.id.btnExamOk);
			assertTrue(text(e, R.id.textQuestion).matches("(?s)(拼写|单选)\n.*"));
		}
		click(e, R.id.btnExamOk);
		// After five questions the answers are listed for checking, and the button changes to
		// submit; pressing it finishes the exam.
		assertTrue(text(e, R.id.textQuestion).startsWith("核对答案:\n\n题目:"));
		assertEquals("提交", text(e, R.id.btnExamOk));
		click(e, R.id.btnExamOk);
		assertTrue(e.isFinishing());
		// With only 4 questions available, the exam is expected to raise a toast and finish.
		// finally restores 99 because the setting is static on StubSites.
		StubSites.keepQuestions(4);
		try {
			e = Robolectric.buildActivity(Exam.class).setup().get();
			assertEquals("没事适合的试题。", ShadowToast.getTextOfLatestToast());
			assertTrue(e.isFinishing());
		} finally {
			StubSites.keepQuestions(99);
		}
	}
}
