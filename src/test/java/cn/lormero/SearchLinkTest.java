/*
 * Drives the search dialog and the web view's link handling on WordsandActivity. search opens the
 * dialog from the search button, types the text, confirms and drains the main looper, so the page
 * holds the result before it is read. link passes a URL straight to the web view's WebViewClient,
 * bypassing any page load. The tests cover wildcard, meaning and exact-word searches, the join,
 * forget and mp3 link tags, and movie clip playback with its mark, return, replay and toggle
 * buttons.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.VideoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SearchLinkTest {
	static void search(WordsandActivity a, String text) {
		click(a, R.id.btnImgSearch);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.searchWord)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted after the positive button finish before the test
		// reads the page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchFindsPatternsMeaningsAndWords() {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK)).get();
		// A pattern with asterisks matches apple only, and each result lists the word followed by
		// a span with its definition.
		search(a, "*pp*");
		assertTrue(page(a).contains("apple</span> <span style='color:#D0D0FF;'>n.苹果</span>"));
		assertFalse(page(a).contains("book"));
		search(a, "书");
		assertTrue(page(a).contains("book</span> <span style='color:#D0D0FF;'>n.书</span>"));
		search(a, "apple");
		// An exact hit on a stored word shows a forget link whose href wraps the key in forget
		// tags; an unknown word such as kiwi gets a join link instead.
		assertTrue(page(a).contains("<a href='<forget>apple</forget>'>(不记得了)</a>"));
		assertTrue(page(a).contains("<def>n.苹果</def>"));
		search(a, "kiwi");
		assertTrue(page(a).contains("<a href='<join>kiwi</join>'>(加入学习)</a>"));
		search(a, "");
		assertTrue(page(a).contains("kiwi"));
		search(a, "*zz*");
		// A pattern that matches nothing shows a toast instead of a result page.
		assertEquals("没有搜索到符合条件的词", ShadowToast.getTextOfLatestToast());
	}

	static boolean link(WordsandActivity a, String url) {
		WebView web = a.findViewById(R.id.web);
		// Returns the client's answer on whether it handled the URL itself; the join case expects
		// true.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void linksJoinForgetAndPlay() throws Exception {
		// apple starts with validday 40 and a far-future nexttime, so the reset done by forgetting
		// is visible in both columns.
		WordsandActivity a = launch(word("apple", StudyTest.APPLE), "update word set validday=40, nexttime='2099-01-01 00:00:00'",
				word("book", StudyTest.BOOK)).get();
		assertTrue(link(a, "<join>kiwi</join>"));
		assertEquals("已加入:kiwi", ShadowToast.getTextOfLatestToast());
		// Joining kiwi inserts a new word row with subject eng.
		assertEquals("eng", one("select subject from word where key='kiwi'"));
		link(a, "<forget>apple</forget>");
		assertEquals("0", one("select validday from word where key='apple'"));
		String next = one("select nexttime from word where key='apple'");
		// Forgetting sets validday to 0 and puts nexttime between now(25) and now(35).
		assertTrue(next.compareTo(now(25)) > 0 && next.compareTo(now(35)) < 0);
		java.io.File mp3 = card("mp3/song.mp3", "mp3", "UTF-8");
		// media receives the file path and 5000 before the mp3 link is followed; the link's start
		// and end tags carry the clip bounds.
		media(mp3.getPath(), 5000);
		link(a, "<mp3file>" + mp3.getPath() + "</mp3file><start>00:01.00</start><end>00:03.50</end>");
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, player(a).getState());
	}

	@Test
	public void clipLinkPlaysAndControlsWork() throws Exception {
		WordsandActivity a = launch(word("apple", StudyTest.APPLE)).get();
		String movie = card("movie/film.mp4", "mp4", "UTF-8").getPath();
		// The movie link gives start and end as hh:mm:ss.mmm, and its md5 tag becomes the key of
		// the mark row.
		link(a, "<moviefile>" + movie + "</moviefile><start>00:00:01.000</start><end>00:00:02.500</end><md5>m1</md5>");
		VideoView video = a.findViewById(R.id.videoView1);
		assertEquals(movie, shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// While a clip plays, the draw box collapses to width 0; the return button later restores
		// it to the full screen width.
		assertEquals(0, a.findViewById(R.id.linearLayout_DrawBox).getLayoutParams().width);
		ImageButton movieBtn = a.findViewById(R.id.btnImgPlayMovie);
		// Start and end are parsed to milliseconds and kept as tags on the movie button:
		// 00:00:01.000 gives 1000 and 00:00:02.500 gives 2500.
		assertEquals(1000, movieBtn.getTag(R.id.startms));
		assertEquals(2500, movieBtn.getTag(R.id.endms));
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(((ImageButton) a.findViewById(R.id.btnImgPlayMark)).getDrawable()).getCreatedFromResId());

		// The mark button toggles. The first click stores a mark row with md5 m1 and the current
		// word apple, and the second click deletes it.
		click(a, R.id.btnImgPlayMark);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("apple", one("select key from mark where md5='m1'"));
		click(a, R.id.btnImgPlayMark);
		assertEquals("收藏已删除", ShadowToast.getTextOfLatestToast());
		assertNull(one("select key from mark where md5='m1'"));

		click(a, R.id.btnImgPlayReturn);
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertEquals(a.getResources().getDisplayMetrics().widthPixels, a.findViewById(R.id.linearLayout_DrawBox).getLayoutParams().width);
		// Replaying from the movie button restarts the video after return has stopped it.
		click(a, R.id.btnImgPlayMovie);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		View web = a.findViewById(R.id.web);
		int height = web.getLayoutParams().height;
		// The toggle grows the web view by the draw view's height, and a second click returns it
		// to the saved height.
		click(a, R.id.btnImgToggle);
		assertEquals(height + a.findViewById(R.id.drawView).getHeight(), web.getLayoutParams().height);
		click(a, R.id.btnImgToggle);
		assertEquals(height, web.getLayoutParams().height);
	}
}
