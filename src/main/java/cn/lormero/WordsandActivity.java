/*
 * Runs the main vocabulary drill screen and keeps its state in a SQLite file under the "wordsand"
 * folder on external storage. selectOne picks the next word id and showQuestion shows its prompt.
 * Worker threads use getAnswer to build each answer page ahead of time and cache it in answerPool.
 * Presses on the yes and no buttons alternate through bFirst: one press reveals the cached answer,
 * the next scores the reply by its speed and calls save, which logs a record row and sets nexttime
 * from validday, baseSpan and factor. Background threads scrape dictionary pages to fill rows that
 * have no xml, fetch audio and images, and check for a newer version, reporting back to the UI
 * thread through handler messages. The static fields sqldb, _id, _key and the settings read in
 * onCreate are shared by listeners, threads and helpers, so initSql must open the store before any
 * of them run.
 */
package cn.lormero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.tendcloud.tenddata.TCAgent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Touch events on the word text go through mGestureDetector to this class's gesture callbacks,
 * where only onFling does any work. The text-to-speech engine reports back through onInit.
 */
public class WordsandActivity extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener, TextToSpeech.OnInitListener {

	/**
	 * _id holds the row id of the word on screen as a string, or one of selectOne's negative codes
	 * "-1" to "-4". The skip dialog sets it to null. _key holds that row's key and is set by
	 * showQuestion. Both fields are static and are also read from worker threads.
	 */
	protected static String _id; // 卡片
	protected static String _key;
	// 数据库
	public static SQLiteDatabase sqldb = null;
	/**
	 * Starts true. isTrival sets it from the stored regcode, and onCreate runs that check before
	 * the first selectOne. selectOne then uses it to apply the trial limit.
	 */
	public static boolean bTrival = true;
	/**
	 * onResume sets it to 1, onStop sets it to 0 and onCreate adds one. The download thread polls
	 * it to decide when to idle and when to exit.
	 */
	public static int isRunning = 1;
	/**
	 * onTouchEvent runs handwriting recognition only when this equals 1.
	 */
	public static int PadMode = 1;
	// 卡片基础记忆强度
	public static int baseSpan = 15;// base间隔
	// 记忆强度增强因子
	public static float factor = (float) 3.2;// 按时间间隔系数
	/**
	 * Sort mode for new words: 0 by _id, 1 by the random Ord column, 2 by key descending, 3 by
	 * frq. It is read in selectOne, RunThread_Download and RunThread_MakeAnswer, which build
	 * queries only for the values 0 to 3.
	 */
	public static int order = 0;
	/**
	 * Chooses what the prompt shows for eng words: 0 the word, 1 the definition, 2 the
	 * pronunciation, 3 an example sentence. The reveal step in onBtnYesNo and the heading logic in
	 * getAnswer trim the answer to match.
	 */
	public static int firstShow = 0;
	/**
	 * Strict mode. The yes button stays disabled until the text typed or written in editText
	 * matches _JianPin, and editing a word is refused.
	 */
	public static boolean bMustInput = false;
	/**
	 * When true, getAnswer appends the word's <enen> section to the answer page.
	 */
	static boolean bEnen = false;
	/**
	 * When not empty, selectOne only picks words of this subject. The value is passed as a bound
	 * argument.
	 */
	public static String _selSubject = "";// 要学的词库
	/**
	 * Share of the screen height, after a 150 px allowance, given to the web view. onCreate reads
	 * it from the preferences with a default of 1/3.
	 */
	public static float _WebHeightFactor = (float) 0;
	public static String username="";      //空表示未登录，非空表示登录状态
	//以下皆是音频系统 声明
	public static TextToSpeech tts = null; // 创建播放器对象
	/**
	 * mFaceAnsi renders <pron> text and mFaceUtf8 renders <pron2> text. Both are loaded from
	 * assets in onCreate.
	 */
	Typeface mFaceAnsi, mFaceUtf8;
	private GestureDetector mGestureDetector;
	/**
	 * Screen height in pixels, captured in onCreate. It is used again when the image toggle
	 * restores the web view's height.
	 */
	int scHeight;
	/**
	 * Theme resource id from the preferences, applied before the layout is built. showQuestion
	 * colours the word by its type only when this is 0 or Theme_Black.
	 */
	private int theme;
	/**
	 * Runs the getAnswer jobs queued by RunThread_MakeAnswer, at most three at a time. Jobs beyond
	 * that wait in the pool's queue.
	 */
	ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3); //核心线程数（不同时执行最大线程数）3条线程
	/**
	 * Set in onCreate when a file named "debug" exists in the wordsand folder. debug() then also
	 * appends each message to debug.txt.
	 */
	boolean bDebug = false;
	/**
	 * True while the drawing area below the web view is visible. The image toggle button flips it.
	 */
	boolean isShow = true;
	// 自动下载的最大词数
	private int TivalNumber = 100;
	/**
	 * Alternates after each scoring press. True means the next yes or no press reveals the answer.
	 * False means the next press scores the reply and moves on. The skip dialog sets it to false
	 * so that its performClick goes straight to the move-on branch.
	 */
	protected boolean bFirst = true;
	// 答案缓存
	public Map<String, String> answerPool = Collections.synchronizedMap(new HashMap<String, String>());     //答案库 key＝＝id value==答案
	/**
	 * Copied from the row's phase column by showQuestion. 1 means spelling mode, which the
	 * countdown's letter hints and the input handling check.
	 */
	private int _phase = 0;
	/**
	 * The answer page shown at reveal time, or null before it. onFling only responds while it is
	 * set.
	 */
	private String _answer = null;
	/**
	 * Expected input for the shown word. In phase 1 it is the word itself. For other eng words it
	 * is getJianPin of the definition, padded with a space on each side. It is empty for other
	 * subjects and after a successful match.
	 */
	private String _JianPin = null;

	// For draw.....
	ArrayList<ArrayList<Point>> mHandList = new ArrayList<ArrayList<Point>>();

	/**
	 * Subject of the word on screen, set by showQuestion. A null subject becomes "".
	 */
	private String mSubject = null;
	public int _wordType = 0; // 0:new word,1:due in timer task,2:in review,3:assessed for review

	/**
	 * Created in onCreate only after the store opened, so it can still be null in onPause, onStop
	 * and at reveal time, which check for that. Each tick adds one second to replyTime.
	 */
	CountDownTimer timer = null;
	/**
	 * Seconds in one answering window. The scoring formula and the countdown label both use it.
	 */
	int maxCountdown = 17;
	/**
	 * Whole seconds since the current prompt appeared, counted by timer ticks. It is reset to 0
	 * before each timer.start.
	 */
	int replyTime = 0;

	/**
	 * Set to now in onResume. onPause subtracts it from the current time to get the seconds to add
	 * to today's usage row.
	 */
	Time startTime = new Time();
	/**
	 * Assigned in onCreate from videoView1, with a MediaController attached. The movie links and
	 * movie buttons all use this one view.
	 */
	VideoView videoPlayer = null;
	/**
	 * One player shared by every audio path. Each user calls reset before setDataSource, because a
	 * player that is already prepared or playing cannot take a new source.
	 */
	private MediaPlayer mplayer = new MediaPlayer();

	// -1: 答案按钮可用; -2: 升级提示; 其他: 显示信息文字
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what -1 is sent by a pool thread once the answer for the current _id is cached, and
			// it enables the buttons. In strict mode the yes button stays disabled until the
			// TextWatcher finds a match.
			if (msg.what == -1) {
				if (!bMustInput)
					((Button) findViewById(R.id.btnYes)).setEnabled(true);
				((Button) findViewById(R.id.btnNo)).setEnabled(true);
			} else if (msg.what == -2) {
				String newVersion = msg.getData().getString("newversion");
				// The version message arrives from a thread after a 9 s delay. Building a dialog
				// on an activity that is finishing would fail, so that case is skipped.
				if (!isFinishing()) {
					new AlertDialog.Builder(WordsandActivity.this).setTitle("升级提示")
							.setMessage("是否升级到 " + newVersion)
							.setNegativeButton("暂时不用", null)
							.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse("http://www.vocab.example/android/");
									intent.setData(content_url);
									startActivity(intent);
								}
							}).show();
				}
			} else {
				// Other messages carry download progress text under "what". A "..." label on the
				// yes button means onCreate found nothing downloaded yet. Once selectOne returns a
				// real id, the button becomes 开始 so the user can begin. Each message runs
				// selectOne and its queries again.
				String ss = msg.getData().getString("what");
				TextView infoview = (TextView) findViewById(R.id.info);
				infoview.setText(ss);
				Button btn = (Button) findViewById(R.id.btnYes);
				if (btn.getText().equals("...") && !selectOne().contains("-")) {
					btn.setText("开始");
					btn.setEnabled(true);
					((Button) findViewById(R.id.btnNo)).setEnabled(true);
					((TextView) findViewById(R.id.textViewWord)).setText("");
				}
			}
		}
	};

	/**
	 * Hides or shows the drawing area by resizing the web view. Hiding adds drawView's current
	 * height to the web view. Showing recomputes the height from scHeight, so the two paths do not
	 * have to cancel out exactly.
	 */
	private View.OnClickListener button_listener_imgToggle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WebView web = (WebView) findViewById(R.id.web);
			ViewGroup.LayoutParams lpWeb = web.getLayoutParams();
			ImageButton btn = (ImageButton) findViewById(R.id.btnImgToggle);
			int free = findViewById(R.id.drawView).getHeight();
			if (isShow) {
				lpWeb.height = lpWeb.height + free;
				btn.setImageResource(android.R.drawable.arrow_up_float);
				isShow = false;
			} else {
				// Example: scHeight 1280 and factor 1/3 give (1280 - 150) / 3 = 376 px, the same
				// formula onCreate uses.
				lpWeb.height = (int) ((scHeight - 150) * _WebHeightFactor);
				btn.setImageResource(android.R.drawable.arrow_down_float);

				isShow = true;
			}
			web.setLayoutParams(lpWeb);
		}
	};

	/**
	 * Wipes all strokes from the handwriting area.
	 */
	private View.OnClickListener button_listener_imgClear = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DrawableView dv = (DrawableView) findViewById(R.id.drawView);
			dv.clearView();
		}
	};

	/**
	 * Opens EditLib for the current word, passing its id as the intent action.
	 */
	private View.OnClickListener button_listener_edit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In strict mode, editing would let the user read the answer, so the editor is not
			// opened.
			if (bMustInput) {
				Toast.makeText(getBaseContext(), "在严格模式下此功能不可用",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.setAction(_id);
			intent.setClass(WordsandActivity.this, EditLib.class);
			startActivity(intent);
		}
	};

	/**
	 * Replays the movie clip whose file name and times the web view's link handler stored as tags
	 * on this button. Playback starts 0.5 s early and is paused by a countdown.
	 */
	private View.OnClickListener onBtnPlayMovie = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoView videoView = videoPlayer;

			ImageButton btn = (ImageButton) findViewById(R.id.btnImgPlayMovie);
			String tag = (String) btn.getTag(R.id.videofilename);
			int startms = ((Integer) btn.getTag(R.id.startms)).intValue();
			// The start is moved back before the duration is computed, so the duration grows too.
			// With start 10000 and end 12000, playback seeks to 9500 and the timer runs 12000 -
			// 9500 + 1000 = 3500 ms, pausing at about 13000.
			startms = startms - 500;
			int endms = ((Integer) btn.getTag(R.id.endms)).intValue();

			videoView.seekTo(startms);
			videoView.start();

			CountDownTimer timer = new CountDownTimer(endms - startms + 1000,
					1000) {
				@Override
				public void onFinish() {
					videoPlayer.pause();
				}

				@Override
				public void onTick(long arg0) {

				}
			};
			timer.start();
		}
	};

	/**
	 * Toggles a bookmark on the subtitle line whose md5 the link handler stored as a tag. If a
	 * mark row for (_key, md5) exists it is deleted, otherwise one is inserted. The star icon
	 * follows the new state.
	 */
	private View.OnClickListener onBtnPlayMark = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageButton btn = (ImageButton) findViewById(R.id.btnImgPlayMark);
			String md5 = (String) btn.getTag(R.id.md5);
			if (_key == null)
				return;
			// Single quotes in the key are doubled so the word can be placed inside the quoted SQL
			// literal.
			String s1 = "select * from mark where key='"
					+ _key.replace("'", "''") + "' and  md5='" + md5 + "'";
			if (sqldb != null) {
				Cursor tCursor = sqldb.rawQuery(s1, new String[0]);
				if (tCursor.moveToFirst()) {
					s1 = "delete from mark where key='"
							+ _key.replace("'", "''") + "' and  md5='" + md5
							+ "'";
					sqldb.execSQL(s1);
					btn.setImageResource(android.R.drawable.btn_star_big_off);
					Toast.makeText(getBaseContext(), "收藏已删除",
							Toast.LENGTH_SHORT).show();
				} else {
					s1 = "insert into mark values('" + _key.replace("'", "''")
							+ "','" + md5 + "')";
					sqldb.execSQL(s1);
					Toast.makeText(getBaseContext(), "收藏成功", Toast.LENGTH_SHORT)
							.show();
					btn.setImageResource(android.R.drawable.btn_star_big_on);
				}
				tCursor.close();
			}
		}
	};

	/**
	 * Stops the movie and gives the drawing box the full screen width again, undoing the width of
	 * 0 set when a movie link opened.
	 */
	private View.OnClickListener onBtnPlayReturn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.stopPlayback();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int scWidth = dm.widthPixels;

			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_DrawBox);
			ViewGroup.LayoutParams lpvv = ll.getLayoutParams();
			lpvv.width = scWidth;
			ll.setLayoutParams(lpvv);
		}
	};

	/**
	 * Opens a search dialog with three modes. A pattern containing * lists matching keys. Text
	 * starting with a non-ASCII character searches definitions. Anything else shows the full
	 * answer page for that exact key.
	 */
	private View.OnClickListener onBtnSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater factory = LayoutInflater.from(WordsandActivity.this);
			final View view = factory.inflate(R.layout.searchbox, null);

			new AlertDialog.Builder(WordsandActivity.this).setTitle("单词查询")
					.setView(view)
					.setMessage("1.可以用*号进行模式查询,如 \"*oo*\"  可查询所有包含有\"oo\"的单词。\r\n2.可以输入中文词义。")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							EditText edit = (EditText) view
									.findViewById(R.id.searchWord);
							String searchword = edit.getText().toString();
							if (searchword.length() == 0)
								return;

							WebView web = (WebView) findViewById(R.id.web);
							// Each * becomes SQL's % wildcard, so "*oo*" is bound as "%oo%" and
							// matches any key containing "oo".
							if (searchword.contains("*")) {
								String sql = "select key, xml from word where key like ?";

								Cursor tCursor = sqldb.rawQuery(sql,
										new String[] { searchword.replaceAll("\\*", "%") });
								if (tCursor.moveToFirst()) {
									String html = "";
									do {
										String key = tCursor.getString(0);
										String def = getTag(
												tCursor.getString(1), "def");
										html = html
												+ "<div><span style='color:#ffff00;'>"
												+ key
												+ "</span> <span style='color:#D0D0FF;'>"
												+ def + "</span></div>";
									} while (tCursor.moveToNext());
									html = "<div style='color:white;'>" + html
											+ "</div>";
									web.getSettings().setDefaultTextEncodingName(
											"UTF-8");
									web.loadDataWithBaseURL("about:blank",
											html, "text/html", "UTF-8", "");
								} else {
									Toast.makeText(getBaseContext(),
											"没有搜索到符合条件的词",
											Toast.LENGTH_SHORT).show();
								}
								tCursor.close();

							} else if (searchword.charAt(0) > 128) {
								String sql = "select key, xml from word where xml like ?";
								Cursor tCursor = sqldb.rawQuery(sql,
										new String[] { "%<def>%" + searchword + "%</def>%" });
								if (tCursor.moveToFirst()) {
									String html = "";
									do {
										String key = tCursor.getString(0);
										String def = getTag(
												tCursor.getString(1), "def");
										html = html
												+ "<div><span style='color:#ffff00;'>"
												+ key
												+ "</span> <span style='color:#D0D0FF;'>"
												+ def + "</span></div>";
									} while (tCursor.moveToNext());
									html = "<div style='color:white;'>" + html
											+ "</div>";
									web.getSettings().setDefaultTextEncodingName(
											"UTF-8");
									web.loadDataWithBaseURL("about:blank",
											html, "text/html", "UTF-8", "");
								} else {
									Toast.makeText(getBaseContext(),
											"没有搜索到符合条件的词",
											Toast.LENGTH_SHORT).show();
								}
								tCursor.close();
							} else {
								String key1 = searchword;
								String html = "";

								// The lookup is by key. When no row has that key, getAnswer builds
								// the entry with getEn, which goes to the network.
								String answer = getAnswer(null,
										key1);
								boolean bNew = false;
								String sql = "select xml,subject,key,phase from word where key ='"
										+ key1.replace("'", "''") + "'";
								Cursor tCursor = sqldb.rawQuery(sql,
										new String[0]);
								// A missing row means the word is not stored. The page then offers
								// a <join> link, otherwise a <forget> link. The web view's link
								// handler carries out both actions.
								if (tCursor.moveToFirst() == false) {
									bNew = true;
								}

								tCursor.close();
								if (bNew)
									html = "<div style='text-align:center; font-size:150%;color:white;'>"
											+ key1
											+ "</div>"
											+ "<div style='text-align:right;'><a href='<join>"
											+ key1
											+ "</join>'>(加入学习)</a></div>";
								else
									html = "<div style='text-align:center; font-size:150%;color:white;'>"
											+ key1
											+ "</div>"
											+ "<div style='text-align:right;'><a href='<forget>"
											+ key1
											+ "</forget>'>(不记得了)</a></div>";

								html = html + answer;
								web.getSettings().setDefaultTextEncodingName(
										"UTF-8");
								web.loadDataWithBaseURL("about:blank", html,
										"text/html", "UTF-8", "");
							}
						}
					}).show();

		}
	};

	Boolean hasMeasured = false;

	/**
	 * Drives the drill. With the 开始 label it selects and shows a word. Otherwise bFirst decides
	 * whether this press reveals the answer or scores the reply and loads the next word. The yes
	 * or no choice is taken from which button was pressed.
	 */
	private View.OnClickListener onBtnYesNo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btnYes = (Button) findViewById(R.id.btnYes);
			Button btnNo = (Button) findViewById(R.id.btnNo);
			WebView web = (WebView) findViewById(R.id.web);
			boolean yn;
			if (v.getId() == R.id.btnYes)
				yn = true;
			else
				yn = false;
			CharSequence title = btnYes.getText();
			// The button's current label is the state the code tests here. Labels set elsewhere,
			// such as "...", never match 开始 and fall through to the reveal or score branch.
			if (title.equals("开始")) {
				_id = selectOne();
				if (_id.equals("-1")) {
					Intent intent = new Intent();
					intent.setClass(WordsandActivity.this, ImportLib.class);
					startActivity(intent);
				} else if (_id.equals("-2")) {
					Toast.makeText(getBaseContext(), "试用期结束",
							Toast.LENGTH_SHORT).show();
				} else if (_id.equals("-3")) {
					Toast.makeText(getBaseContext(), "没有需要学的了",
							Toast.LENGTH_SHORT).show();
				} else if (_id.equals("-4")) {
					Toast.makeText(getBaseContext(), "正在下载资料,请稍后再点",
							Toast.LENGTH_SHORT).show();
				} else {
					showQuestion(_id);
					btnYes.setText("我认识");
					btnNo.setText("不认识");
					btnYes.setEnabled(false);
					btnNo.setEnabled(false);
					// Queues answer building for this id and a few upcoming ones. Both buttons
					// stay disabled until the pool thread's -1 message reports that this id's
					// answer is ready.
					RunThread_MakeAnswer(_id);
					replyTime = 0;
					timer.start();
				}
			} else {
				if (bFirst) {
					if (timer != null)
						timer.cancel();
					// The cached page may not exist yet. In that case the press is refused and
					// bFirst is left as it was, so the next press tries the reveal again. The
					// countdown has already been cancelled at this point.
					String answer = answerPool.get(_id);
					if (answer == null) {
						Toast.makeText(getBaseContext(), "正在生成答案，请稍后再点击...",
								Toast.LENGTH_SHORT).show();
						return;
					}
					_answer = answer;
					// <pron> is preferred over <pron2>. Whichever is found is moved out of the
					// HTML into textViewPron with the typeface that matches it.
					String pron = getTag(answer, "pron");
					if (pron != null) {
						((TextView) findViewById(R.id.textViewPron)).setTypeface(mFaceAnsi);
						((TextView) findViewById(R.id.textViewPron)).setText(pron);
						answer = delTag(answer, "pron");
					} else {
						String pron2 = getTag(answer, "pron2");
						if (pron2 != null) {
							((TextView) findViewById(R.id.textViewPron)).setTypeface(mFaceUtf8);
							((TextView) findViewById(R.id.textViewPron)).setText(pron2);
							answer = delTag(answer, "pron2");
						}
					}
					String key = getTag(answer, "word");
					if (key == null)
						key = _key;
					// In mode 1 the prompt was the definition, so the definition and word elements
					// are removed from the page and the word is shown as a centred heading. Modes
					// 2 and 3 put the word into textViewWord instead.
					if (firstShow == 1) {
						answer = delTag(answer, "def");
						answer = delTag(answer, "word");
						answer = "<center><h3>" + key + "</h3></center>" + answer;
					}
					if (firstShow == 2) {
						answer = delTag(answer, "word");
						((TextView) findViewById(R.id.textViewWord)).setText(key);
					}
					if (firstShow == 3) {
						answer = delTag(answer, "word");
						((TextView) findViewById(R.id.textViewWord)).setText(key);
					}
					web.getSettings().setDefaultTextEncodingName("UTF-8");
					web.getSettings().setJavaScriptEnabled(true);
					web.loadDataWithBaseURL("about:blank", answer, "text/html",
							"UTF-8", "");
					// After 不认识 the yes button is disabled and the no button becomes 下一个, so the
					// next press scores 0. After 我认识 the buttons become 正确 and 错误 so the user can
					// check themselves.
					if (!yn) {
						btnYes.setEnabled(false);
						btnNo.setText("下一个");
					} else {
						btnYes.setText("正确");
						btnNo.setText("错误");
					}
				} else {
					// 回答越快得分越高, 限定在 1 到 5 之间
					float timefactor = 5.0F * (maxCountdown - replyTime) / maxCountdown;
					// Worked values with maxCountdown 17: replyTime 0 gives 5.0. replyTime 5 gives
					// 5 × 12 / 17 ≈ 3.53, and the int cast makes the score 3. replyTime 15 gives
					// about 0.59, which is raised to 1. A correct answer therefore always scores
					// from 1 to 5.
					if (timefactor < 1.0F)
						timefactor = 1.0F;
					if (timefactor > 5.0F)
						timefactor = 5.0F;
					int score;
					// A no press in the scoring step, whether labelled 错误 or 下一个, records 0, which
					// halves the memory strength in save.
					if (!yn)
						score = 0;
					else
						score = (int) timefactor;
					save(_id, score);
					// The next word is picked only after save, so the word just answered already
					// has its new nexttime and will not come back at once unless its interval was
					// very short.
					_id = selectOne();
					if (_id.equals("-2")) {
						((TextView) findViewById(R.id.textViewWord))
								.setText("试用期已过，请购买正式版本。");
						web = (WebView) findViewById(R.id.web);
						web.getSettings().setDefaultTextEncodingName("UTF-8");
						web.loadDataWithBaseURL("about:blank",
								"<center><P><P><a href='http://www.vocab.example/buynow.asp?os=android'>购买入口</a></center>",
								"text/html", "UTF-8", "");
						btnYes.setEnabled(false);
						btnNo.setEnabled(false);
						return;
					}
					if (_id.equals("-3")) {
						((TextView) findViewById(R.id.textViewWord))
								.setText("已经没有需要学习的单词了。");
						((TextView) findViewById(R.id.textViewPron)).setText("");
						web.loadData("", "text/html", "UTF-8");
						((Button) findViewById(R.id.btnYes)).setEnabled(false);
						((Button) findViewById(R.id.btnNo)).setEnabled(false);
						return;
					}
					showQuestion(_id);
					// A null argument makes play look up the new _id on a thread and speak it or
					// play its audio.
					play(null);
					DrawableView dv = (DrawableView) findViewById(R.id.drawView);
					dv.clearView();
					((TextView) findViewById(R.id.info)).setText(getInfo(_id));
					((TextView) findViewById(R.id.allInfo)).setText(getAllInfo());
					btnYes.setText("我知道");
					btnNo.setText("不知道");
					// When the next answer is already cached, the buttons keep the state
					// showQuestion gave them. Otherwise they wait for the -1 message.
					if (!answerPool.containsKey(_id)) {
						btnYes.setEnabled(false);
						btnNo.setEnabled(false);
					}
					RunThread_MakeAnswer(_id);
					replyTime = 0;
					if (timer != null)
						timer.start();
					// Clears the revealed page so that flings do nothing until the next reveal.
					_answer = null;
				}
				// The -2 and -3 branches return before this line, so bFirst stays false and a
				// later press runs the scoring branch again.
				bFirst = !bFirst;
			}
		}
	};

	/**
	 * Shows the String carried in msg.obj as a short toast on the UI thread.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg)
		{
		  String mString=(String)msg.obj;
		  Toast.makeText(getApplicationContext(), mString, Toast.LENGTH_SHORT).show();  
		}
	};

	/**
	 * Each visible session restarts the usage clock and re-applies the text sizes saved in the
	 * preferences. A stored size of 0 is replaced with 40 for the word and 16 for the
	 * pronunciation.
	 */
	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	isRunning = 1;
    	TCAgent.onResume(this);
    	
    	startTime.setToNow();
    	SharedPreferences pres = WordsandActivity.this.getSharedPreferences("config", MODE_PRIVATE);	
		if(pres.contains("headsize"))
		{
			int textsize = pres.getInt("headsize",20);
			if(textsize==0) textsize=40;
			((TextView)findViewById(R.id.textViewWord)).setTextSize(textsize);
		}
		if(pres.contains("pronsize"))
		{
			int textsize = pres.getInt("pronsize",16);
			if(textsize==0) textsize=16;
			((TextView)findViewById(R.id.textViewPron)).setTextSize(textsize);
		}
    	
     }
	/**
	 * Stops audio and the countdown, then adds this session's length to today's usage row.
	 */
	@Override
	protected void onPause(){
	    super.onPause();
	    
	    mplayer.stop();
	    if(timer!=null)  timer.cancel();
	    
	    TCAgent.onPause(this);
        
	    Time endTime = new Time();  
        endTime.setToNow();
        long t1 = startTime.toMillis(true);
        long t2 = endTime.toMillis(true);
        // Whole seconds since onResume. For example, 90.7 s of use adds 90.
        long usetime = (t2-t1)/1000;
        
        String today = endTime.format("%Y-%m-%d");
        String sql="insert into usage(day, usetime ) values('"
        				+ today
        				+ "','" + String.valueOf(usetime)
        				+ "' )";
        // The day column is unique, so a second session on the same day makes the insert throw.
        // The catch then adds the seconds to the existing row, for example 300 + 90 = 390.
        try
        {
    	    sqldb.execSQL(sql);
        }
        catch (Exception e)
        {
        	try
        	{
	        	sql="update usage set usetime=ifnull(usetime,0)+" 
	        				+ String.valueOf(usetime)
	        				+ "  where day='" + today + "'";
	    	    sqldb.execSQL(sql);
        	}
        	catch (Exception e1) {
			}
        }
        
	}
	/**
	 * Setting isRunning to 0 lets the download thread go idle and, if the app stays stopped long
	 * enough, exit.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		isRunning = 0;
		mplayer.stop();
	    if(timer!=null)  timer.cancel();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
	}
	
	/**
	 * Used as the touch listener of textViewWord, so swipes there reach onFling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Offers two ways out for the current word. 降级 resets phase to 0 and 跳过 clears sel, which
	 * removes the word from every selection query. Both then drop the cached answer, set _id to
	 * null and bFirst to false, and click the yes button.
	 */
	private View.OnClickListener onBtnSkip =new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	new AlertDialog.Builder(WordsandActivity.this)
	    		.setTitle("修改状态:"+WordsandActivity._key)
	    		.setMessage("跳过：太简单了，不要再出现了。\n降级：只要认得就可以了。 ")    
	    		.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int which) {  
	                }  
	            })  
	    		.setNeutralButton("降级", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//降级
				    	String sql = "update word set phase=0 where _id="+WordsandActivity._id;
				    	sqldb.execSQL(sql);
						//如果之前处理过，则需要删除
						answerPool.remove(_id);
				    	WordsandActivity._id = null;
				    	bFirst = false;
						Button btnYes = (Button)findViewById(R.id.btnYes);
						// Because bFirst is false, the click runs the scoring branch. save ignores
						// a null id, so nothing is recorded, and selectOne loads the next word.
						btnYes.performClick();
					}
	    			
	    		})
	            .setPositiveButton("跳过", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						//设置成跳过
				    	String sql = "update word set sel=0 where _id="+WordsandActivity._id;
				    	sqldb.execSQL(sql);
						//如果之前处理过，则需要删除
						answerPool.remove(_id);
				    	WordsandActivity._id = null;
				    	bFirst = false;
						Button btnYes = (Button)findViewById(R.id.btnYes);
						btnYes.performClick();
					}
				})
	            .show();
	    }
	};

	/**
	 * Replays the current word's audio at a volume scaled to the ring stream, so the clip follows
	 * the phone's ring volume.
	 */
	private View.OnClickListener onBtnPlay =new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			
			// Example: ring volume 5 of 7 gives 0.714 for both channels.
			mplayer.setVolume(vol/maxVol, vol/maxVol);
	    	play(null);
	    }
	};
	
    /**
     * Opens the store at wordsand/wordsand.db on external storage. A new file gets all five
     * tables. An existing one gets the word columns that older files lack, with errors ignored. If
     * opening or creating fails, sqldb is left null and onCreate skips everything that needs it.
     */
    public void initSql()
 	{
    	//生成数据库
     	String sqlfile = Environment.getExternalStorageDirectory().getPath() +"/wordsand/wordsand.db";

     	File dbFile = new File(sqlfile); 
     	//创建表格
     	if(dbFile.exists()==false)
     	{
     		try{
     			sqldb = openOrCreateDatabase(sqlfile,SQLiteDatabase.CREATE_IF_NECESSARY,null);
     		}catch (Exception e){
     			Toast.makeText(this.getBaseContext(), "数据库生成错误："+e.toString()+"\n请联系词汇之沙客服解决。", Toast.LENGTH_SHORT).show();
     			sqldb = null;
     			return;
     		}
     		sqldb.setLocale(Locale.getDefault());
     		sqldb.setLockingEnabled(true);
     		sqldb.setVersion(1);
     		try{     	
     			// Word rows: key is unique, sel is a flag compared as '1', time marks when xml was
     			// downloaded, and ord gets a random default used by order 1. frq defaults to 99999
     			// so unranked words sort last under order 3. firsttime, lasttime and nexttime hold
     			// the schedule, validday the memory strength in days, and phase and maxphase the
     			// spelling-mode state.
     			sqldb.execSQL("CREATE table word"
     												+ "(_id integer primary key autoincrement," 
     												+"key TEXT UNIQUE" 
     												+",xml TEXT DEFAULT('')"
     												+",sel BOOLEAN DEFAULT('1')"
     												+",subject TEXT default('eng')"
     												+", book TEXT DEFAULT('')"
     												+",tag TEXT DEFAULT('')"
     												+",time DATETIME"
     												+",ord INTEGER DEFAULT( abs(random()%11111))"
     												+",frq integer default(99999) "
     												+",firsttime DATETIME"
     												+",nexttime DATETIME"
     												+",lasttime DATETIME"
     												+",netsavetime DATETIME"
     												+",showcount integer default(0) "
     												+",phase integer default(0) "
     												+",maxphase integer default(-1) "
     												+",validday float"
     												+")");
     			
     			// One row per scored answer. yn holds the 0 to 5 score that getInfo draws as a bar
     			// or arrow.
     			sqldb.execSQL("CREATE table record"
     												+ "(_id integer " 
     												+", time DATETIME"
     												+", yn integer"
     												+")");
     			sqldb.execSQL("CREATE table book" 
     												+ "(_id integer primary key autoincrement ," 
     												+" book TEXT UNIQUE "
     												+",sel BOOLEAN DEFAULT(0)"
     												+",tagary TEXT"
     												+",seltagary TEXT"
     												+")");
     			// One row per day, unique on day. onPause adds to usetime and onCreate adds to
     			// count.
     			sqldb.execSQL("CREATE table usage"
						+ "(_id integer " 
						+", day DATETIME unique"
						+", usetime int"
						+", count integer"
						+")");
     			
     			// Bookmarked subtitle lines, identified by the word and the MD5 of the line's
     			// HTML.
     			sqldb.execSQL("CREATE table mark"
     												+ "( key Text" 
     												+", md5 TEXT UNIQUE"
     												+")");
     			
 				
     		}catch (Exception e){
     			String ss = e.toString();
     			Toast.makeText(this.getBaseContext(), ss, Toast.LENGTH_LONG).show();
     			sqldb = null;
     			return;
     		}
     	}else{
     		sqldb = openOrCreateDatabase(sqlfile,SQLiteDatabase.CREATE_IF_NECESSARY,null);
     		sqldb.setLocale(Locale.getDefault());
     		sqldb.setLockingEnabled(true);
     		
     		// add columns that older databases lack; failures mean the column already exists
     		try
     		{
     			String sql = "ALTER TABLE word ADD COLUMN phase integer default(0)";
     			sqldb.execSQL(sql);
     		}catch ( Exception e ) {
     		}
     		
     		try
     		{
     			String sql = "ALTER TABLE word ADD COLUMN maxphase integer default(-1)";
     			sqldb.execSQL(sql);
     			
     		}catch ( Exception e ) {
     		}
     		try
     		{
     			String sql = "ALTER TABLE word ADD COLUMN netsavetime DATETIME";
     			sqldb.execSQL(sql);
     			
     		}catch ( Exception e ) {
     		}
     		try
     		{
     			String sql = "ALTER TABLE word ADD COLUMN showcount integer default(0)";
     			sqldb.execSQL(sql);
     			
     		}catch ( Exception e ) {
     		}
     	}
 		
 	}
 	
 	/**
 	 * Returns the response body as text, with "\n" added after every line including the last. A
 	 * null or empty encode uses the platform's default charset.
 	 */
 	private String download(String strUrl, String encode) throws IOException { 
 		URL url = new URL(strUrl);
 		HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
 		InputStreamReader inStreamReader ;
 		
 		if(encode==null || encode.equals(""))
 			inStreamReader=new InputStreamReader(httpConn.getInputStream());
 		else
 			inStreamReader=new InputStreamReader(httpConn.getInputStream(),encode);
 		
 		BufferedReader bufReader = new BufferedReader(inStreamReader); 
 		String line ="";
 		String buf="";
 		
 		while((line = bufReader.readLine()) != null) 
 			buf+=line+"\n";
 		return buf;
 	} 
 	
 	
 	/**
 	 * Only reports whether an active network interface exists. It does not test whether a server
 	 * can be reached.
 	 */
 	public boolean isNetOk(){
 		ConnectivityManager manager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
 		NetworkInfo info = manager.getActiveNetworkInfo();
		if ( info!=null && info.isAvailable())
 			return true;
 		return false;
 	}
 	
 	
 	public Boolean isTrival()
 	{
 		
 	     CrashApplication  app = (CrashApplication) getApplicationContext();
 	     String machineCode = app.getMachineCode();
 	     
 		long x = 0;
 		try {
 			 x = Long.parseLong(machineCode);
 		} catch (NumberFormatException nfe) {
 			
 		}
 		// the valid registration code is taken from the digits of sin(machine code)
 		Double y = Math.sin(x);
 		String okreg = y.toString().substring(3, 11);
 		
    	SharedPreferences pres = getSharedPreferences("config", MODE_PRIVATE );
    	// With no regcode stored, bTrival keeps whatever value it already had.
    	if ( pres.contains("regcode") )
     	{
    		String regcode = pres.getString("regcode", null);
    		if ( regcode.equals(okreg) )
    			bTrival = false;
    		else
    			bTrival = true; 
     	}
    	
		return bTrival;
 	}
 	
 	
	/**
	 * Builds an xml fragment for a Chinese word from a web dictionary. The first page carries a
	 * redirect path, and the page it points to is scraped by fixed marker strings. Word pages and
	 * idiom pages are parsed differently. The result is null when the redirect is missing, the
	 * idiom page lacks pinyin, neither page type is recognised, or a download fails.
	 */
	private String getCnWord(String cnword){
		String url1 ="http://hanyu.iciba.com/hy/"+URLEncoder.encode(cnword);            
	

		String tag1="";
		String tag2="";
        String ret=null;
        
        String buf;
        try {
    		buf = download(url1, null);
    		// The redirect target runs from after "url=" (4 characters, hence the start + 4) to
    		// the next double quote.
    		int start = buf.indexOf("url=");
    		if ( start==-1 )
    			return null;
    		
    		start+=4;
    		int end = buf.indexOf("\"",start);
    		if ( end==-1)
    			return null;
    		
    		String url2 = "http://hanyu.iciba.com"+buf.subSequence(start,end);
    		
    		buf = download(url2, null);
    		

    		// Word pages are recognised by "cizu" in the path. Every field here is optional and is
    		// added only when both of its markers are found.
    		if ( url2.contains("cizu"))
    		{
    			String ss="";
    		    ret = "<cnchar>"+cnword+"</cnchar>";
    			tag1="<div class=\"js12\"><font color=\"#008097\">";
    			tag2="</font>"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					ss = buf.substring(start,end);
    					ret += "<拼音>"+ss+"</拼音>";
    				}
    			}
    			
    			tag1="<span class=\"js212\"></span>";
    			tag2="<"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					ss = buf.substring(start,end);
    					ret += "<释义>"+ss+"</释义>";
    				}
    			}

    			
    			tag1="[例句]&nbsp;&nbsp;</span>";
    			tag2="<"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					ss = buf.substring(start,end);
    					ret += "<例句>"+ss+"</例句>";
    				}
    			}
    			
    			tag1="[同义]&nbsp;&nbsp;</span>";
    			tag2="<"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					ss = buf.substring(start,end);
    					ret += "<同义>"+ss+"</同义>";
    				}
    			}
    			
    			tag1="[反义]&nbsp;&nbsp;</span>";
    			tag2="<"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					ss = buf.substring(start,end);
    					ret += "<反义>"+ss+"</反义>";
    				}
    			}
    		}
    			
    			
    		// Idiom pages are recognised by "chengyu" in the path. Pinyin is required here, the
    		// other fields are optional.
    		if ( url2.contains("chengyu"))
    		{
    			String sy ,py,fy,jy,lj;
    			ret = "<cnword>"+cnword+"</cnword>";
    			
    			tag1="<div class=\"cy12\">";
    			tag2="</div>"; 
    			start = buf.indexOf(tag1);
    			if ( start == -1 )
    			{
    				return null;
    			}
    			start+=tag1.length();
    			end = buf.indexOf(tag2,start);
    			if ( end == -1 )	
    			{
    				return null;
    			}
    			py = buf.substring(start,end);
    			ret += "<拼音>"+py+"</拼音>";
    			
    			
    			tag1="[释义]&nbsp;&nbsp;</span>";
    			tag2="</li>"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					sy = buf.substring(start,end);
    					ret += "<释义>"+sy+"</释义>";
    				}
    			}
    			
    			// Near-synonyms and antonyms are taken from the href of the first link after the
    			// label, between "/cy/" and the next "/". Only one of each is kept.
    			tag1="[近义]&nbsp;&nbsp;</span><a href=\"/cy/";
    			tag2="/"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					jy = buf.substring(start,end);
    					ret += "<近义>"+jy+"</近义>";
    				}
    			}
    			
    			tag1="[反义]&nbsp;&nbsp;</span><a href=\"/cy/";
    			tag2="/"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					fy = buf.substring(start,end);
    					ret += "<反义>"+fy+"</反义>";
    				}
    			}
    			
    			tag1="[例句]&nbsp;&nbsp;</span>";
    			tag2="</li>"; 
    			start = buf.indexOf(tag1);
    			if ( start != -1 )
    			{
    				start+=tag1.length();
    				end = buf.indexOf(tag2,start);
    				if ( end != -1 )
    				{
    					lj = buf.substring(start,end);
    					ret += "<例句>"+lj+"</例句>";
    				}
    			}
    		}
         } 
        catch (IOException e2) {
			e2.printStackTrace();
		}

        return ret;
	}
 
	
	/**
	 * Returns the text between the first <tag> and the first </tag> after it. Example:
	 * getTag("<def>to swim</def>", "def") gives "to swim". It returns null when buf is null or
	 * either marker is missing, and "" for an empty element.
	 */
	private String getTag(String buf, String tag)
	{
 		String s=null;
		if ( buf != null ) {	
			String tag1="<"+tag+">"; 
			String tag2="</"+tag+">"; 
	    	int start = buf.indexOf(tag1);
	    	if ( start != -1 )
	    	{
  				start+=tag1.length();
	    		int end = buf.indexOf(tag2,start);
	        	if ( end != -1 )
		    		s = buf.substring(start,end);
	    	}	
		}
		return s;
	}
	
	/**
	 * Unlike getTag, the end is the last occurrence of tag2, so everything between the first
	 * opening marker and the final closing marker is returned, nested markers included.
	 */
	private String getTagAll(String buf, String tag1, String tag2)
	{
 		String s=null;
    	int start = buf.indexOf(tag1);
    	if ( start != -1 )
    	{
  				start+=tag1.length();
    		// A last tag2 that falls before the start leaves s null.
    		int end = buf.lastIndexOf(tag2);
        	if ( end != -1 && end>start)
	    		s = buf.substring(start,end);
    	}	
		return s;
	}
	
	/**
	 * Picks one element's content at random. The pattern is non-greedy and '.' does not match
	 * newlines, so an element whose content spans lines is never matched.
	 */
	private String getTagRandom(String buf, String tag)
	{
 		String s=null;
		if ( buf != null  && !buf.equals("") ) {	
			String tag1="<"+tag+">"; 
			String tag2="</"+tag+">"; 
			String exp = tag1+"(.*?)"+tag2;
			
			Pattern pattern = Pattern.compile(exp); 
			Matcher matcher = pattern.matcher(buf);
			int cc=0;
			String[] list = new String[33];
			while(matcher.find())
			{	    	
				String ss = matcher.group(1);
				list[cc] = ss;
				// Stops after storing 31 matches (cc reaches 31), which stays within the 33-slot
				// array. rid is then uniform over 0..cc-1.
				if (++cc>30 )
					break;
			}
			if ( cc!=0 )
			{
				int rid = (int)(Math.random()*cc);
				s = list[rid];
			}
		}
		return s;
	}
	
	
	/**
	 * Removes the first <tag> through the end of the first </tag>. The closing marker's length is
	 * tag.length() + 3 for "</" and ">", so for "def" the six characters of "</def>" are removed.
	 */
	private String delTag(String buf, String tag)
	{
		StringBuffer sb = new StringBuffer(buf);
		int p1 = sb.indexOf("<"+tag+">");
		int p2 = sb.indexOf("</"+tag+">");
		// If either marker is missing, the text is returned unchanged.
		if ( p1>=0 && p2>=0 )
            sb.delete(p1,p2+tag.length()+3);
		return sb.toString();
	}
	
	
	/**
	 * Caches a word image at wordsand/image/<first letter>/<word>.jpg, skipping the download when
	 * the file already exists. An IO error deletes the partly written file so that a later call
	 * retries.
	 */
	public void downloadImageFile(String word) {
		if ( word.length()==0 )
			return;
		String az = word.substring(0,1).toLowerCase();

		String urlStr = "http://bcs.duapp.com/ws-image/"+az+"/"+word+"_1.jpg";
	    String path = "wordsand/image/"+az;
	    String fileName = word+".jpg";

	    String SDCard = Environment.getExternalStorageDirectory() + "";
	    String pathName = SDCard + "/" + path + "/" + fileName;
	    
		File file = new File(pathName);
		
		if ( file.exists() == false ) {
		    InputStream  input = null;
		    OutputStream output = null;
		    HttpURLConnection connection = null;
		    
		    try {
		      pathName.toLowerCase();
		      URL url = new URL(urlStr);
		      connection = (HttpURLConnection)url.openConnection();
		      input = connection.getInputStream();
		      
		      String dir = SDCard + "/" + path;
		      // mkdir creates only one level, so the image folder is created before its letter
		      // subfolder.
		      new File(SDCard+"/wordsand/image").mkdir();
		      new File(dir).mkdir();  //新建文件夹

		      file.createNewFile();//新建文件
		      output = new FileOutputStream(file);
		        //读取大文件
		      byte[] buffer = new byte[4 * 1024];
		      int temp;
		      while ( (temp = input.read(buffer)) != -1) {
		        output.write(buffer,0,temp);
		      }
		        output.flush();
		        output.close();
		      return ;
		    }
		    catch (MalformedURLException e) {
		    }catch (IOException e) {
		      e.printStackTrace();
		      file.delete();
		    }
		    return ;
		  } 
	  }


	//
	// 下载MP3文件
	//
	public boolean downloadMP3File(String word) {
		// Caches the pronunciation at wordsand/sound/<first letter>/<word>.mp3 and returns true
		// when the file exists or was just written. For example, "Apple" becomes
		// sdcard/wordsand/sound/a/apple.mp3. Keys containing a space use a phrase-audio URL.
		// Single words scrape the dictionary page for the first mp3 link.
		if (word == null || word.length() == 0)
			return false;

		String first = word.substring(0, 1).toLowerCase();
		String filePath = "wordsand/sound/" + first; // wordsand/sound/a
		String fileName = word.toLowerCase() + ".mp3"; // a.mp3
		String fileRoot = Environment.getExternalStorageDirectory() + ""; // sdcard
		String pathName = fileRoot + "/" + filePath + "/" + fileName; // sdcard/wordsand/sound/a/a.mp3
		File file = new File(pathName); // file of sdcard/wordsand/sound/a/a.mp3
		if (file.exists())
			return true;

		String uriAPI = null;
		if (word.contains(" "))
			uriAPI = "http://www.jszx100.com/fileServer/audio/word/" + word + ".mp3";
		else {
			String getShowPage = "http://www.iciba.com/" + word;
			try {
				String text = download(getShowPage, null);
				if (text == null || text.equals(""))
					return false;

				int start = text.indexOf("http://res.iciba.com/resource/amp3/");

				if (start == -1)
					return false;

				int end = text.indexOf(".mp3", start);
				if (end == -1)
					return false;
				else
					end += 4;
				uriAPI = text.substring(start, end);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		try {
			pathName.toLowerCase();
			URL url = new URL(uriAPI);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();

			String dirName = fileRoot + "/" + filePath; // sdcard/wordsand/sound/a
			File dirFile = new File(fileRoot + "/wordsand/sound");
			dirFile.mkdir();
			dirFile = new File(dirName);
			dirFile.mkdir();

			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int ch = -1;
			while ((ch = is.read(buf)) != -1)
				fos.write(buf, 0, ch);
			fos.flush();
			fos.close();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			Log.v("flymessage", "download failed");
			// A partly written file would otherwise count as cached by the exists check above, so
			// it is deleted.
			file.delete();
			return false;
		}

		return true;
	}

	//
	// 得到英文单词
	//
	private String getEn(String word) {
		// Builds the eng xml for a word: <word>, then <pron2>, <def>, <example> and <form> scraped
		// from a mobile dictionary page, then any <wordlib> block from a second lookup. Image and
		// audio downloads run as side effects, so this blocks for several network round trips.
		Log.v("flymessage", word + "...");
		String ret = "";
		String current = "", urlText = "";
		String url = "http://3g.dict.cn/s.php?q=" + word;
		try {
			current = download(url, null);
		} catch (IOException e) {
			Log.v("flymessage", "dict.cn..error.");
		}
		if (current != null && current.length() > 0) {
			ret = "<word>" + word + "</word>\n";
			int start = 0, end;
			start = current.indexOf("<div class=\"phonetic\">");
			if (start != -1) {
				// 22 is the length of the marker <div class="phonetic">, so start then points just
				// past it.
				start += 22;
				end = current.indexOf("</div>", start);
				urlText = current.substring(start, end);
				urlText = urlText.replaceAll("<[^>]+>", "");
				urlText = urlText.trim();
				// Lines of the phonetic block are joined with "|" before all remaining whitespace
				// is removed.
				urlText = urlText.replaceAll("\\n", "|");
				urlText = urlText.replaceAll("\\s*", "");
				if (urlText.length() > 0)
					ret += "<pron2>" + urlText + "</pron2>\n";
			}
			start = current.indexOf("<div class=\"exp\">");
			if (start != -1) {
				start += 17;
				end = current.indexOf("</div>", start);
				if (end > 0) {
					String def = current.substring(start, end).trim();
					def = def.replaceAll("<br/>", ";");
					def = def.replaceAll("<[^>]+>", "");
					def = def.replaceAll("\\s*", "");
					if (def.length() > 0)
						ret += "<def>" + def + "</def>\n";
				}
			}
			start = current.indexOf("<section class=\"stbox\">");
			if (start != -1) {
				start += 23;
				end = current.indexOf("</section>", start);
				if (end > 0) {
					urlText = current.substring(start, end);
					// Brace placeholders keep the highlighted word and the line breaks from being
					// removed by the general tag strip. The loop below turns them back into <key>
					// and <br/> tags.
					urlText = urlText.replaceAll("<em class=hot>", "{key}");
					urlText = urlText.replaceAll("</em>", "{/key}");
					urlText = urlText.replaceAll("<br/>", "{br/}");
					urlText = urlText.replaceAll("<[^>]+>", "");
					urlText = urlText.replaceAll("\\t", "");
					urlText = urlText.replaceAll("例句与用法", "");
					String[] lines = urlText.split("\n");
					urlText = "";
					String pos = "";
					// ■用作动词
					for (String str : lines) {
						if (str.length() == 0)
							continue;
						// A header line such as "用作动词" sets the part of speech for the lines that
						// follow, and <key pos=v> records it. Each kept line ends with "|", the
						// separator getAnswer and showQuestion split on.
						if (str.contains("用作名词"))
							pos = "n";
						else if (str.contains("用作动词"))
							pos = "v";
						else if (str.contains("用作形容词"))
							pos = "adj";
						else if (str.contains("用作副词"))
							pos = "adv";
						else {
							if (pos.length() > 0) {
								str = str.replaceAll("\\{key\\}",
										"<key pos=" + pos + ">");
							} else
								str = str.replaceAll("\\{key\\}", "<key>");
							str = str.replaceAll("\\{/key\\}", "</key>");
							str = str.replaceAll("\\{br/\\}", "<br/>");
							urlText += str + "|";
						}
					}
					if (urlText.length() > 0)
						ret += "<example>" + urlText + "</example>\n";
				}
			}
			start = current.indexOf("<p class=\"transformc\">");
			if (start != -1) {
				start += 22;
				end = current.indexOf("</p>", start);
				if (end > 0) {
					urlText = current.substring(start, end);
					urlText = urlText.replaceAll("&nbsp;", "");
					urlText = urlText.replaceAll("[\u4e00-\uffff]*", "");
					urlText = urlText.replaceAll("<[^>]+>", "");
				} else
					urlText = "";
				urlText = urlText.replaceAll(" +", " ");
				String pron = " ";
				String[] p = urlText.split(" ");
				for (String item : p) {
					if (item.length() == 0)
						continue;
					// Deduplicates the forms. pron starts and ends with a space, so " item "
					// matches whole tokens only. Example: "swims swam swam" becomes "swims swam".
					if (!pron.contains(" " + item + " ")) {
						pron += item + " ";
					}
				}
				urlText = pron.trim();
				if (urlText.length() > 0)
					ret += "<form>" + urlText + "</form>";
			}
		}

		url = "http://www.vocab-site.example/api/lookup.asp?word=" + word;
		try {
			current = download(url, null);
			if (current != null)
				ret += getTag(current, "wordlib");
		} catch (IOException e) {
			e.printStackTrace();
		}
		downloadImageFile(word);
		downloadMP3File(word);

		return ret;
	}

	//
	// 得到中文单字
	//
	private String getCnChar(String cnChar) {
		String ret = "";
		// The page name is the URL-encoded character with each % replaced by the site's fixed
		// prefix.
		String code = URLEncoder.encode(cnChar).replaceAll("%", "Zdic");
		String url = "http://www.zdic.net/zd/zi/" + code + ".htm";
		String buf = "";
		try {
			buf = download(url, "utf-8");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zc = "";
		// Compound words are gathered from the whole page, before the page is cut down to the
		// basic-definition section below.
		Pattern p = Pattern.compile("class=cz>(.*?)</A>");
		Matcher m = p.matcher(buf);
		while (m.find())
			zc += m.group(1) + ",";

		// The section runs from "基本解释" up to the first of three later headings that is found.
		// Without a start or an end the result is "".
		int start = buf.indexOf("基本解释"), end;
		if (start == -1)
			return "";

		end = buf.indexOf("汉英互译");
		if (end == -1)
			end = buf.indexOf("方言集汇");
		if (end == -1)
			end = buf.indexOf("详细解释");
		if (end == -1)
			return "";

		buf = buf.substring(start, end);

		String py = "", explain = "";
		p = Pattern.compile("<span class=\"dicpy\">(.*?)<script>");
		m = p.matcher(buf);
		// When several pinyin spans match, the last one wins.
		while (m.find())
			py = m.group(1).trim();

		p = Pattern.compile("<p class=\"zdct\\d\">(.*?)</p>");
		m = p.matcher(buf);
		while (m.find()) {
			String str = m.group(1);
			// Paragraphs that contain markup or numeric character entities are skipped, so only
			// plain-text definitions are kept.
			if (str.contains("<") || str.contains("&#"))
				continue;
			str = str.trim();
			explain += str + "<br>";
		}

		ret = "<cnchar>" + cnChar + "</cnchar>";
		ret += "<拼音>" + py + "</拼音>";
		ret += "<解释>" + explain + "</解释>";
		ret += "<组词>" + zc + "</组词>";
		return ret;
	}

	/**
	 * Always logs. With bDebug set, the message is also appended with CRLF to wordsand/debug.txt,
	 * and file errors are ignored.
	 */
	void debug(String msg) {
		Log.v("flymessage", msg);
		if (bDebug) {
			String fileName = Environment.getExternalStorageDirectory()
					.getPath() + "/wordsand/debug.txt"; // sdcard
			try {
				FileOutputStream fos = new FileOutputStream(fileName, true);
				fos.write(msg.getBytes());
				String rn = "\r\n";
				fos.write(rn.getBytes());
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	//
	// 把缺省的词数据，录入数据库
	//
	private void RunThread_Download() {
		// Starts a thread that fills rows that have no xml yet. It waits 3 s, exits at once
		// without a network, then repeatedly takes the first pending word in the chosen order and
		// fetches it by subject. On success it appends the xml and stamps time. Progress goes to
		// handler, whose check can switch the yes button to 开始.
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(3000); // 等待3秒再联网
				} catch (InterruptedException e1) {
				}

				if (!isNetOk())
					return;

				// A local copy, fixed when the thread starts, so a later registration does not
				// lift the cap for this thread.
				Boolean bTrival = isTrival();

				int downcount = 0;
				while (true) {
					// Idle wait while the app is stopped: up to 11 checks 10 s apart. The thread
					// exits only if it was still stopped after the tenth check or later. For
					// example, an app left stopped makes the thread exit after about 110 s. A
					// restart resumes the loop.
					if (isRunning == 0) {
						int kk;
						for (kk = 0; kk < 11; kk++) {
							try {
								Thread.sleep(10000); // 10秒钟
							} catch (InterruptedException e) {
							}
							if (isRunning != 0)
								break;
						}
						if (kk >= 10)
							if (isRunning == 0) {
								debug("exit thread");
								return;
							}
					}

					if (bTrival) {
						String sql = "select count() from word where time is not null"; // 已下载的词数量
						Cursor cs = null;
						try {
							cs = sqldb.rawQuery(sql, new String[] {});
							cs.moveToFirst();
							int count = cs.getInt(0);
							cs.close();
							// With more than TivalNumber downloaded words the thread ends, not
							// just pauses.
							if (count > TivalNumber) {
								return; // 超过数量则停止自动下载
							}
						} catch (Exception e) {
							break;
						}
					}

					String sql = "";
					if (order == 0)
						sql = "select _id,key,subject from word where time is null and sel='1' order by _id limit 2";
					if (order == 1)
						sql = "select _id,key,subject from word where time is null and sel='1' order by Ord limit 2";
					if (order == 2)
						sql = "select _id,key,subject from word where time is null and sel='1' order by key desc limit 2";
					if (order == 3)
						sql = "select _id,key,subject from word where time is null and sel='1' order by frq limit 2";

					Cursor c = null;
					try {
						c = sqldb.rawQuery(sql, new String[] {});
					} catch (Exception e) {
						break;
					}
					if (c.moveToFirst()) {
						String id = c.getString(0);
						String key = c.getString(1);
						String subject = c.getString(2);

						String xml = null;

						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("what", key + "...");
						// With limit 2, a count of 1 means this is the last pending word, so the
						// progress text is cleared instead of showing "key...".
						if (c.getCount() == 1) // 最后一个
							b.putString("what", "");
						msg.setData(b);
						handler.sendMessage(msg);

						if (c != null)
							c.close();

						if (subject == null)
							subject = "eng";

						if (subject.equals("cn_word")) { // 中文词语
							xml = getCnWord(key);
						} else if (subject.equals("cn_char")) { // 中文单字
							xml = getCnChar(key);
						} else if (subject.equals("eng")) { // 英文
							xml = getEn(key);
						}
						// A failed word is not stamped, so after the 30 s wait the same word is
						// tried again.
						if (xml == null || xml.length() == 0) {
							msg = new Message();
							b = new Bundle();
							b.putString("what", key + " 下载失败");
							msg.setData(b);
							handler.sendMessage(msg);

							try {
								Thread.sleep(30000);
							} catch (InterruptedException e) {
								continue;
							}
							continue;
						}
						Time tt = new Time();
						tt.setToNow();
						String now = tt.format("%Y-%m-%d %H:%M:%S");
						// || keeps the existing xml and appends the new fragment. The time stamp
						// is what makes the word count as downloaded in selectOne.
						sql = "update word set xml=xml||? , time=? where _id=?";

						try {
							sqldb.execSQL(sql, new Object[] { xml, now, id });
							downcount++;
							// The handler hears of the stored word too, so a lone pending word
							// turns btnYes into 开始.
							msg = new Message();
							msg.setData(b);
							handler.sendMessage(msg);
						} catch (SQLException e) {
							return;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					} else {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
						c.close();
					}
				}
				// The loop only ends through a break on a query error, so this summary appears
				// only on that path.
				if (downcount > 1) {
					Message mm = new Message();
					Bundle bb = new Bundle();
					bb.putString("what", "下载完成,共" + String.valueOf(downcount)
							+ "个");
					mm.setData(bb);
					handler.sendMessage(mm);
				}
			}
		});
		background.start();
	}

	/**
	 * Same as the two-argument download with the default charset.
	 */
	private String download(String strUrl) throws IOException {
		URL url = new URL(strUrl);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		InputStreamReader inStreamReader = new InputStreamReader(httpConn
				.getInputStream());
		BufferedReader bufReader = new BufferedReader(inStreamReader);

		String line = "", buf = "";
		while ((line = bufReader.readLine()) != null)
			buf += line + "\n";
		return buf;
	}

	//
	// 启动一个线程，检查网络上的版本信息
	//

	private void RunThread_CheckNewVersion() {
		// After 9 s, reads a version string from the server, removes the dots and compares it as
		// an integer with the installed versionName. Example: "2.3.1" becomes 231, which beats 229
		// from "2.2.9" and sends the -2 upgrade message.
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(9000);
				} catch (InterruptedException e) {
				}
				String newVersion = null;
				try {
					newVersion = download("http://www.vocab-site.example/android/version.txt")
							.trim();
				} catch (IOException e) {
				}

				if (newVersion == null || newVersion.length() == 0)
					return;
				int newV = Integer
						.parseInt(newVersion.replaceAll("\\.", ""), 10);

				PackageManager pm = getPackageManager();
				PackageInfo pi = null;
				try {
					pi = pm.getPackageInfo(getPackageName(),
							PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				String version = "null";
				// A missing package info falls back to the app_version string resource, and a null
				// versionName becomes "null".
				if (pi != null)
					if (pi.versionName != null)
						version = pi.versionName;
					else
						version = "null";
				else
					version = getString(R.string.app_version);

				int thisV = Integer.parseInt(version.replaceAll("\\.", ""), 10);

				if (newVersion == null || newVersion.length() <= 0
						|| newV <= thisV)
					return;

				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("newversion", newVersion);
				msg.setData(b);
				msg.what = -2;
				handler.sendMessage(msg);
			}
		});
		background.start();
	}

	/**
	 * Builds the status line under the word: stars and the remaining interval from validday, then
	 * the last three answers as bars or arrows with the gaps between them. A row with no lasttime
	 * shows "---".
	 */
	private String getInfo(String id) {
		String ret = "";

		String sql = "select validday,lasttime from word where _id=?";
		Cursor cursor = sqldb.rawQuery(sql, new String[] { id });
		if (cursor != null && cursor.moveToFirst()) {
			String strlasttime = cursor.getString(1);
			if (strlasttime == null) {
				ret = "---";
				cursor.close();
			} else {
				String validday = cursor.getString(0);
				// Stars: above 360 days four, above 180 three, above 30 two, above 5 one. A null,
				// empty or "0" validday adds no strength part.
				if (validday != null && validday.length() != 0
						&& !validday.equals("0")) {
					float vd = Float.parseFloat(validday);
					if (vd > 360)
						ret += "★★★★";
					else if (vd > 180)
						ret += "★★★";
					else if (vd > 30)
						ret += "★★";
					else if (vd > 5)
						ret += "★";

					if (vd > 5)
						ret += " (" + String.valueOf((int) Math.floor(vd))
								+ "天)";
					else if (vd > 1) {
						// Days between 1 and 5 show the stored text. A long value is cut to three
						// characters, so "3.14159" shows as "3.1天".
						if (validday.length() > 5)
							ret += " (" + validday.substring(0, 3) + "天)";
						else
							ret += " (" + validday + "天)";
					} else {
						// Under one day the value is shown in hours, for example 0.5 gives
						// "12.00小时".
						DecimalFormat df = new DecimalFormat("0.00");
						ret += " (" + df.format(vd * 24) + "小时)";
					}
				}
				String history = "";
				sql = "select time,yn from record where _id=?"
						+ " order by time desc limit 3";
				cursor.close();
				cursor = sqldb.rawQuery(sql, new String[] { id });

				if (cursor.moveToFirst()) {
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date thistime = null, lasttime = new Date();
					long span;
					String unit = "", tm;
					int lastyn;
					do {
						tm = cursor.getString(cursor.getColumnIndex("time"));
						try {
							thistime = df.parse(tm); // 本条记录的时间
						} catch (ParseException e) {
							e.printStackTrace();
							Log.v("flymessage", tm);
							Toast.makeText(getBaseContext(), tm,
									Toast.LENGTH_LONG).show();
							return "";
						}
						// lasttime starts at now, so the first gap is from the newest record to
						// now and each later gap is between two consecutive records. Because each
						// entry is prepended, the oldest record is listed first.
						span = (lasttime.getTime() - thistime.getTime()) / 1000; // 距离下一条记录时间
						// Units: below 60 s seconds, below an hour minutes, below a day hours,
						// otherwise days with no unit letter. Example: 7,200 s shows as "2h".
						if (span < 60)
							unit = "s";
						else if (span < 3600) {
							unit = "m";
							span = span / 60;
						} else if (span < 3600 * 24) {
							unit = "h";
							span = span / 3600;
						} else {
							span = span / (3600 * 24);
							unit = "";
						}
						lastyn = cursor.getInt(cursor.getColumnIndex("yn"));
						String arrow;
						// One glyph per score from 0 to 5. Scores 2 and 3 share a glyph, and any
						// other value shows an up arrow.
						if (lastyn == 0)
							arrow = "↓";
						else if (lastyn == 1)
							arrow = "▃";
						else if (lastyn == 2)
							arrow = "▅";
						else if (lastyn == 3)
							arrow = "▅";
						else if (lastyn == 4)
							arrow = "▇";
						else if (lastyn == 5)
							arrow = "█";
						else
							arrow = "↑";
						history = String.format(" %s %d%s", arrow, span, unit)
								+ history;
						lasttime = thistime;
					} while (cursor.moveToNext());
				}
				cursor.close();
				ret += history;
			}
		} else
			ret = "error getInfo(String " + id + ")";
		return ret;
	}


	/**
	 * Returns "due/learned/selected", for example "12/340/2000". Due means nexttime has passed and
	 * learned means lasttime is set.
	 */
	private String getAllInfo()
	{
		Time mtime = new  Time();
		mtime.setToNow();
		String nowString = mtime.format("%Y-%m-%d %H:%M:%S");
		String sql = "select count(_id) from word where sel='1' and nexttime<'"+nowString+"'";

		Cursor  cursor = sqldb.rawQuery(sql, new String[] {});	
		cursor.moveToFirst();	
		String waitting = cursor.getString(0);
		cursor.close();
		
		sql = "select count(_id) from word where sel='1' ";
		cursor = sqldb.rawQuery(sql, new String[] {});	
		cursor.moveToFirst();	
		String all = cursor.getString(0);
		cursor.close();
		
		sql = "select count(_id) from word where lasttime is not null";
		cursor = sqldb.rawQuery(sql, new String[] {});	
		cursor.moveToFirst();	
		String learned = cursor.getString(0);
		cursor.close();
		
		return waitting+"/"+learned+"/"+all;
	}
	
	/**
	 * mp3格式：http://开头
	 * 其他格式：<mp3><mp3file>
	 * 
	 */
	private void play( String XML )
	{
		if( XML != null)
		{
	        if( XML.indexOf("http://")==0)
	        {
				try {
				    mplayer.reset();
					mplayer.setDataSource(XML);
					mplayer.prepare();
					mplayer.start();
				} catch (IllegalArgumentException | IllegalStateException | IOException e) {
				}		        	
	        }else
	        {
	    		String mp3file = getTag(XML,"mp3file");
	    		if( mp3file != null )
	    		{
	    			String start = getTag(XML,"start");
	    			String end = getTag(XML,"end");
	    		
		    		int startms=0,endms=0;
		    		// Times are "mm:ss.f" or "hh:mm:ss.f". Any other shape returns without
		    		// playing. Example: "01:23.5" gives 83500 ms and "1:02:03" gives 3723000 ms.
		    		String[] tt = start.split(":");
		    		if( tt.length == 2 )
		    		{
		    			startms = (int)(1000* ( Float.valueOf(tt[0])*60 + Float.valueOf(tt[1]) ));
		    		}else if( tt.length == 3 )
		    		{
		    			startms = (int)(1000* ( Float.valueOf(tt[0])*3600+Float.valueOf(tt[1])*60 + Float.valueOf(tt[2]) ));
		    		}else
		    			return ;
		    		
		    		tt = end.split(":");
		    		if( tt.length == 2 )
		    		{
		    			endms = (int)(1000* ( Float.valueOf(tt[0])*60 + Float.valueOf(tt[1]) ));
		    		}else if( tt.length == 3 )
		    		{
		    			endms = (int)(1000* ( Float.valueOf(tt[0])*3600+Float.valueOf(tt[1])*60 + Float.valueOf(tt[2]) ));
		    		}else
		    			return ;
		    		
		    		try {
		    		    mplayer.reset();
						mplayer.setDataSource(mp3file);
			    		mplayer.prepare();
			    		// Playback begins 1 s early and the stop timer runs end - start + 1000 ms.
			    		// Example: 83500 to 86000 seeks to 82500 and stops after 3500 ms, at about
			    		// 86000.
			    		mplayer.seekTo(startms-1000);
			    		mplayer.start();
			    		CountDownTimer count = new CountDownTimer(endms-startms+1000,1000){
						@Override
						public void onFinish() {
							mplayer.stop();
						}
						@Override
						public void onTick(long millisUntilFinished) {
						}};
						count.start();
		    		} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

	    		}	        	
	        }
		}else
		{		
			// _id is read when the thread runs, not when play is called, so a quick move to
			// another word plays that word instead.
			Thread background = new Thread(new Runnable(){
				@SuppressLint("NewApi")
				@Override
				public void run()
				{
	    			String sql = "select key,subject from word where _id ='"+_id+"'";
	    			Cursor cursor = sqldb.rawQuery(sql, new String[] {});	
	    			if( cursor.moveToFirst() )
	    			{
	    				String key = cursor.getString(0);
	    				String subject = cursor.getString(1);
	    				if( subject==null )	subject ="";
	    				cursor.close();
	    				// Chinese subjects are spoken with tts when it exists. eng words play the
	    				// cached mp3, downloading it first, and stop if the download fails. Other
	    				// subjects play nothing.
	    				if( (subject.equals("cn_char")) || (subject.equals("cn_word")))
	    				{
	    					if( tts!=null )
	    					{
	    						tts.setEngineByPackageName("com.iflytek.tts");
	    						tts.setLanguage(Locale.CHINESE);
	    						tts.speak(key, TextToSpeech.QUEUE_FLUSH, null);
	    					}
	    				}else if( subject.equals("eng") )
	    				{
	    					String SDCard =  Environment.getExternalStorageDirectory() + "";
	    					String mp3file = SDCard+"/wordsand/sound/"+key.substring(0,1).toLowerCase()+"/"+key.toLowerCase()+".mp3";
	    		    		File file = new File(mp3file);
	    		    		if( !file.exists() )
	    		    		{
	    		    			boolean b = downloadMP3File(key);
	    		    			if( !b )  return;
	    		    		}
							try {
								mplayer.reset();
								mplayer.setDataSource(mp3file);
			    			    mplayer.prepare();
								mplayer.start();
							}catch (IllegalArgumentException e) {
							   e.printStackTrace();
							}catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
	    				}
	    			}						
				}});
			background.start();
		}
	}
    /**
     * Handles the options menu. Clear, feedback, reading, upload, download, settings and register
     * are handled here. Any other item starts the intent attached in onCreateOptionsMenu.
     */
    @Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if(  item.getItemId() == R.id.menuClear )
		{
			new AlertDialog.Builder(this)
			.setTitle("操作确认")
			.setMessage("是否清除学习记录？")
			.setNegativeButton("取消",null)
			.setPositiveButton("确定",new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialoginterface, int i )
				{
					// Removes the answer history and resets every word's schedule. xml, sel and
					// the download stamp are kept, so words return as new.
					sqldb.execSQL("delete from record");
					sqldb.execSQL("update word set lasttime=null,nexttime=null,validday=0,showcount=0,phase=0");
		    		TextView tt = (TextView)findViewById(R.id.allInfo);			
		    		tt.setText(getAllInfo());		
				}})
			.show();
		}else if( item.getItemId() == R.id.menuFeedBack )
		{			
			Intent intent = new Intent();        
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://www.vocabapp.example/feedback.php");   
			intent.setData(content_url);   
			startActivity(intent); 			
		}else if( item.getItemId() == R.id.menuReading )
		{			
			Intent intent = new Intent();        
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://www.vocabapp.example/reading/");   
			intent.setData(content_url);   
			startActivity(intent); 			
		}else if( item.getItemId() == R.id.menuUploadRecord )
		{	
    		SharedPreferences pres = getSharedPreferences("config", MODE_PRIVATE);    		
    		String userid = pres.getString("userid", "");			
    		if( userid.length()==0 )
    		{
    			Toast.makeText(getBaseContext(), "请先登录", Toast.LENGTH_SHORT).show();
    		}else
    		{
    			// Uploads rows with validday above 0 and no netsavetime as CSV lines of key,
    			// nexttime, showcount, firsttime, lasttime and validday. After an HTTP 200 these
    			// rows get netsavetime stamped so the next upload skips them. save sets the stamp
    			// back to null whenever a word is answered.
    			String sql = "select key,nexttime,showcount,firsttime,lasttime,validday from word where  validday>0 and  netsavetime is NULL";
    			String strSQL = "userid="+userid+"&words=";
    			String words="";
    			Cursor cursor = sqldb.rawQuery(sql, new String[] {});				
    		    if( cursor.moveToFirst() ) 
    		    {
    		         do
    		         {
    		        	 words += cursor.getString(0)+","+cursor.getString(1)+","+cursor.getString(2)+","+
    		                                          cursor.getString(3)+","+cursor.getString(4)+","+cursor.getString(5)+"\n";		        	 
    		         }while(cursor.moveToNext());	
    		         String url="http://sync.vocabapp.example/saveword.php";
    		    	 HttpPost httpRequest =new HttpPost(url);
    		    	 List <NameValuePair> params=new ArrayList <NameValuePair>();
    		    	 params.add(new BasicNameValuePair("userid",userid));
    		    	 params.add(new BasicNameValuePair("words",words.trim()));
    		    	 boolean saved=false;
     		         try
    		    	 {
    		             httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));									
    		    	     HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
    		    	     if(httpResponse.getStatusLine().getStatusCode()==200)
    		    	     {
    		    	    	 saved=true;
    		    	     }else
    		    	     {
    		    	    	 Log.v("flymessage","ret!=200");
    		    	     }
    		    	}catch (ClientProtocolException e)
    		    	{
							e.printStackTrace();
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}	 
     		         // On failure the rows stay unstamped and are sent again next time.
     		         if(!saved)
     		         {
     		        	 Toast.makeText(getBaseContext(), "进度上传失败", Toast.LENGTH_SHORT).show();
     		        	 return true;
     		         }
     		         Toast.makeText(getBaseContext(), "完成进度上传:"+String.valueOf(cursor.getCount()), Toast.LENGTH_SHORT).show();
     		         Time mtime = new  Time();
     		         mtime.setToNow();
     		         String nowstring = mtime.format( "%Y-%m-%d %H:%M:%S" );	
    			     sql = "update word  set netsavetime=? where validday>0 and netsavetime is NULL";
    			     sqldb.execSQL(sql, new Object[] { nowstring });  		        
    		    }else
    		    {
			         Toast.makeText(getBaseContext(), "没有需要上传的进度", Toast.LENGTH_SHORT).show();
    		    } 		
    		}
		}
		else if( item.getItemId() == R.id.menuDownloadRecord )
		{		
			if( username.length()==0 )
    		{
    			Toast.makeText(getBaseContext(), "请先登录", Toast.LENGTH_SHORT).show(); 
    		}else
    		{
				new AlertDialog.Builder(this)
				.setTitle("操作确认")
				.setMessage("是否下载网络进度？")
				.setNegativeButton("取消",null)
				.setPositiveButton("确定",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialoginterface, int i )
					{
			    		SharedPreferences pres = getSharedPreferences("config", MODE_PRIVATE);    		
			    		String userid = pres.getString("userid", "");					
						// Maps each line of frq.dat to its 1-based line number. Downloaded words
						// whose lowercase form is in the file get that number as frq.
						Map<String, Integer> map = new HashMap<String, Integer>();
					    InputStream in = null;
					    try {
							in= getResources().getAssets().open("frq.dat");
						} catch (IOException e1) {}
					    BufferedReader br=null;
						try {
							br = new BufferedReader(new InputStreamReader(in,"gb2312"));
						} catch (UnsupportedEncodingException e1) {	}
					    String fline = null;	
						int frq=0;
				        while(true)
				        {
			        			try {
			        				fline = br.readLine();
			        				if( fline == null )
			        				{
			        					break;
			        				}
			        			} catch (IOException e) {}
			        			++frq;
			        			map.put(fline, frq);
				        }						
						
			    		String sql = "select word,firsttime,nexttime,lasttime, validtime,showcount "+
			    		             "from save where firsttime <>'0000-00-00 00:00:00'  and userid="+userid;
			    		// Spaces are replaced with %20 so that the SQL text can travel in the URL
			    		// query.
			    		sql = sql.replace(" ", "%20");
			    		String url = "http://sync.vocabapp.example/sql.php?sql="+sql;
			    	   
			    		try {
			    			String res = download(url);
			    			// Rows are separated by <||> and fields by <|>. A row without exactly
			    			// six fields is skipped. Each row updates the word by key, or inserts
			    			// it when no row matched, inside one begin/commit transaction.
			    			String[] rows = res.split("<\\|\\|>");
			    			sqldb.execSQL("begin;");
								Time mtime = new  Time();
								mtime.setToNow();
								String nowString = mtime.format("%Y-%m-%d %H:%M:%S");
							for(String row :rows)
			    			{
			    				String[] tt = row.split("<\\|>");
								if (tt.length != 6 )	continue;
								String word 	  = tt[0];
								String firsttime = tt[1];
								String nexttime	  = tt[2];
								String lasttime  = tt[3];
								String validtime = tt[4];
								String showcount  = tt[5];
								ContentValues cv = new ContentValues();
									cv.put("firsttime", firsttime);
									cv.put("nexttime", nexttime);
									cv.put("lasttime", lasttime);
									cv.put("validday", validtime);
									cv.put("showcount", showcount);
									cv.put("netsavetime", nowString);
									Integer thefrq = map.get(word.toLowerCase());
									if( thefrq != null ) cv.put("frq",thefrq);
								String[] args2 = { word };
								int iRet = sqldb.update("word", cv,"key=?",args2);
								if( iRet == 0 )
								{
									cv.put("key", word);
									sqldb.insert("word", null, cv);
								}	
			    			}
							sqldb.execSQL("commit;");
							// The count shown is rows.length, which includes any skipped rows.
							Toast.makeText(getBaseContext(), "完成:"+String.valueOf(rows.length)+"条进度更新", Toast.LENGTH_SHORT).show(); 
				    		TextView tt2 = (TextView)findViewById(R.id.allInfo);			
				    		tt2.setText(getAllInfo());
							
			    		} catch (IOException e) {
			    			Log.v("flymessage","download err "+e.getMessage() );
				    		Toast.makeText(getBaseContext(), "进度更新失败", Toast.LENGTH_SHORT).show();					    			
			    		}     			
					}})
				.show();		
    		}			
		}else if( item.getItemId() == R.id.menuSetting )
		{
			Intent intent = new Intent();
			intent.setClass(this, Setting.class);
			// Request codes 5566 and 7788 are handled in onActivityResult.
			startActivityForResult(intent,5566);
		}else if( item.getItemId() == R.id.menuRegister )
		{
			Intent intent = new Intent();
			intent.setClass(this, Register.class);
			startActivityForResult(intent,7788);
		}
		else {
    		Intent intent = item.getIntent();
	        startActivity(intent);
		}
		return true;
	}    
    	
    // string 转 md5
    public String stringToMD5(String string){
    	// Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters, or null if
    	// MD5 or UTF-8 is unavailable.
    	byte[] hash;
    	String s = null;
    	try {
    	hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
    	} catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        return s;
    	} catch (UnsupportedEncodingException e) {
    	e.printStackTrace();
    	return s;
    	}

    	StringBuilder hex = new StringBuilder(hash.length * 2);
    	for (byte b : hash) {
    	// Bytes below 0x10 get a leading zero, so 0x0a becomes "0a" and every byte takes two
    	// characters.
    	if ((b & 0xFF) < 0x10)
    	hex.append("0");
    	hex.append(Integer.toHexString(b & 0xFF));
    	}
    	s = hex.toString();
    	return s;
    }
 
    /**
     * Searches the .txt, .lrc and .srt files under Path, including subfolders, for whole-word hits
     * on word or its capitalised form, optionally followed by ing, ed or s. It returns each hit as
     * an HTML block. Files are read as gb2312. Each call stops after more than 100 hits, and each
     * level of recursion keeps its own count.
     */
    private String SearchOrgText( String Path,String word )
	{
    	if( word==null)
    		return "";
    	if( word.length()==0 )
    		return "";
    	
		StringBuffer orgText = new StringBuffer();
		int count=0;
		File f = new File(Path);
		File[] files = f.listFiles();
		if( files== null)
			return "";
		    for(File f2 : files)  
		    {    		    	  
		       if( f2.isFile() )
		       {
		    	  String filename = f2.getAbsolutePath();
		    	  if( (!filename.endsWith(".txt")) && (!filename.endsWith(".lrc")) && (!filename.endsWith(".srt")) )
		    		  continue;
		    	  File file = new File(filename);
		    	   InputStream in = null;
				     try {in = new BufferedInputStream(new FileInputStream(file));} catch (FileNotFoundException e1) {e1.printStackTrace();}
				   BufferedReader br=null;
				     try {br = new BufferedReader(new InputStreamReader(in,"gb2312"));} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
				 String lastline = null;//最近的一行
				 ArrayList<String> lineAry = new ArrayList<String>();
				  try {				
				    for(;;)
				    {
				    	// For .lrc files the next line is read to get the end time. That line is
				    	// kept in lastline and handled on the next pass, so it is not skipped.
				    	String line = (lastline==null) ? br.readLine() : lastline;
				    	lastline = null;
				    	if (line==null) break;
				    	lineAry.add(line);
				    	
				    	// Only the first letter changes case, so "walk" becomes "Walk". Hits are
				    	// found for walk, walks, walked, walking and their capitalised forms.
				    	String upWord = word.substring(0, 1).toUpperCase()+word.substring(1);
				    	if(  (line.contains(word)) ||  (line.contains(upWord)) )
				    	{
				    		 Pattern pattern = Pattern.compile( "\\b("+word+"|"+upWord+")(ing|ed|s){0,1}\\b" );
							 Matcher matcher = pattern.matcher(line);
							 if( matcher.find() )
							 {
								 // An .lrc hit becomes a playable link only when an .mp3 with the
								 // same name exists and both lines carry [time] stamps. A hit
								 // without a following stamped line is dropped.
								 if( filename.contains(".lrc") )
								 { 
									 String mp3file = filename.replace(".lrc", ".mp3");
									 File mp3 = new File(mp3file);
									if( mp3.exists() )
									{
										lastline = br.readLine();
										if( (lastline!=null) && (line.contains("[")) && (line.contains("]")) && 
											                    (lastline.contains("[")) && (lastline.contains("]")))
										{
											// A line "[01:23.50]text" gives start "01:23.50", and
											// the next line's stamp is the end. The link format is
											// what play and the web view's link handler parse.
											String start = line.substring(1, line.indexOf("]"));
											String end = lastline.substring(1, lastline.indexOf("]"));
											
											line = line.substring(line.indexOf("]")+1);
											line = "<mp3>"+line+" <a href=\"<mp3file>"+mp3file+"</mp3file><start>"+start+"</start><end>"+end+"</end>\">播放</a></mp3>";
										}else
											continue;
									}
								}
								boolean bMark=false;
								if( filename.contains(".srt") )
								{
									 String from = f2.getName().replace(".srt","");
									 String tt; String start=""; String end="";
									 // Walks back from the line before the hit, adding earlier
									 // subtitle text until the "-->" timing line. "00:01:02,500"
									 // becomes "00:01:02.500", which splits into three time parts.
									 for( int i=lineAry.size()-2;i>0;--i )
									 {
										 tt = lineAry.get(i);
										if (tt.indexOf("-->")>0)
										{
											String[] tt2 = tt.split("-->");
											start = tt2[0].trim().replace(",", ".");
											end = tt2[1].trim().replace(",", ".");
											break;
										}else
										{
											line += "<br />"+tt;
										}
									 }
									 String mp4File = Environment.getExternalStorageDirectory()+ "/wordsand/movie/"+from+".mp4";																										 										
									 File mp4 = new File(mp4File);
									 // With the matching .mp4 present, the line's MD5 identifies
									 // its bookmark, and a marked line gets a star and is moved to
									 // the top of the output.
									 if( mp4.exists() )
									{
											String markStr = "";
									 		String md5 = stringToMD5(line);
									 		String sql = "select * from mark where key='"+word.replace("'", "''")+"' and  md5='"+md5+"'";
									 		Cursor cursor = sqldb.rawQuery(sql, new String[] {});	
									 		if( cursor.moveToFirst() )
									 		{
									 			bMark=true;
									 			markStr = " ★ ";
									 		}
									 		cursor.close();
										line = "<div>"+line+"</div><div  style='text-align:right; font-size:80%;'>"+markStr+"<a href=\"<moviefile>"+mp4File+"</moviefile><start>"+start+"</start><end>"+end+"</end><md5>"+md5+"</md5>\">"+from+"</a></div>";
									 }else
										line = "<div>"+line+"</div> <div style='text-align:right; font-size:80%; color:grey;'>"+from+"</div>";
								}		
								
								// $0 wraps the whole matched form, suffix included, in <u>.
								line = line.replaceAll("\\b("+word+"|"+upWord+")(ing|ed|s){0,1}\\b", "<u>$0</u>");
								line = "<div style='border-bottom:1px solid #555; margin-bottom:15px;'>"+line.replace("|", "<br>")+"</div>";									
								if( bMark )
									orgText.insert(0,line);
								else
									orgText.append(line);
								++count;	
								if(count>100) break;
							 }
				    	}
				    }  // end of for
				    br.close();in.close();
				  } catch (IOException e) 
				  {
					e.printStackTrace();
			      }
		    	lineAry.clear();
		    	if( count>100 ) break;
		       }else if (f2.isDirectory() )
		       {
		    	   // A subfolder's hits are appended with the subfolder's own count, so the total
		    	   // can pass 100.
		    	   orgText.append(SearchOrgText(f2.getPath(),word)) ;
		       }
		    	if( count> 100) break;
		    }
		    return orgText.toString();
		}
	 
	  /**
	   * Copies until end of stream. Closing both streams is left to the caller.
	   */
	  private void copyFile(InputStream in,OutputStream out) throws IOException
	   {
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	        out.write(buffer, 0, read);
	        }
	}
 


	/**
	 * Seeds the SD card from the app's books assets. The .txt files go to wordsand/text, and four
	 * named lists go to wordsand/books under Chinese file names. Each folder is filled only when
	 * this call creates it, so a file deleted later is not restored. It returns false only when
	 * the wordsand folder cannot be created.
	 */
	private boolean copyTextFileToSDcard() {
		
		AssetManager am = getAssets();

		String[] files = null;
		try {
			files = am.list("books");
		} catch (IOException e) {
		}
		String SDCard = "" + Environment.getExternalStorageDirectory(); 
		File wordand_path = new File(SDCard + "/wordsand/");
		if (!wordand_path.exists()) {
			if (!wordand_path.mkdirs()) {
				return false;
			}
		}

		File path = new File(SDCard + "/wordsand/text/");
		if (!path.exists()) {
			path.mkdir();
			for (String filename : files) {

				if (!filename.endsWith(".txt"))
					continue;

				File f = new File(SDCard + "/wordsand/text/" + filename);
				if (!f.exists()) { 
					try {
						InputStream in = am.open("books/" + filename);
						OutputStream out = new FileOutputStream(SDCard + "/wordsand/text/" + filename);
						copyFile(in, out);
						in.close();
						out.flush();
						out.close();
					} catch (Exception e) {
						Log.e("tag", e.getMessage());
					}
				}
			}
		}
		
		path = new File(SDCard + "/wordsand/books/");
		if(!path.exists())
		{
			path.mkdir();
			files = null;
			try {
				files = am.list("books");
			} catch (IOException e) {
			}
			for (String filename : files) {
				String newfile = null;
				// Maps the four bundled list names to the names shown to the user.
				if(filename.equals("cet4.txt")) newfile="四级.txt";
				if(filename.equals("cet6.txt")) newfile="六级.txt";
				if(filename.equals("TOEFL.txt")) newfile="托福.txt";
				if(filename.equals("IELTS.txt")) newfile="雅思.txt";
				File f = new File(SDCard + "/wordsand/books/" + newfile);
				if (!f.exists())
				{
					try {
						InputStream in = am.open( "books/" + filename );
						OutputStream out = new FileOutputStream(SDCard + "/wordsand/books/" + newfile);
						copyFile(in, out);
						in.close();
						out.flush();
						out.close();
					} catch (Exception e) {
						Log.v("flymessage", e.toString());
					}
					
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns a word id string, or -1 when nothing is selected, -4 when nothing is downloaded yet,
	 * -2 when the trial has run out, or -3 when nothing is left. The order of preference is a word
	 * whose nexttime has passed, then a downloaded new word, then an answered word with no
	 * nexttime, then a word with validday above 30 seen longest ago. _wordType records which case
	 * matched.
	 */
	public String selectOne() { 

		String sql = "select count(_id) from word where sel='1'";
		Cursor cur = sqldb.rawQuery(sql, new String[0]);
		if (!cur.moveToFirst())
			return "-1";

		int iCnt = cur.getInt(0);
		if (iCnt == 0)
			return "-1";

		// Downloaded means the time column is set. Selected words that are all still waiting for
		// the download thread give -4.
		sql = "select count(_id) from word where sel='1' and time is not null";
		cur = sqldb.rawQuery(sql, new String[0]);
		if (!cur.moveToFirst())
			return "-4";
		cur.moveToFirst();
		iCnt = cur.getInt(0);
		cur.close();
		if (iCnt == 0)
			return "-4";
		// in trial mode, stop after too many scheduled words and more than 7 days of use
		if (bTrival) {
			sql = "select count(_id) from word where nexttime is not null";
			cur = sqldb.rawQuery(sql, new String[0]);
			if (!cur.moveToFirst())
				return "-1";
			iCnt = cur.getInt(0);
			cur.close();

			// Days since the earliest firsttime, rounded. The -2 code needs both more than
			// TivalNumber scheduled words and more than 7 such days.
			sql = "select  round (julianday('now') - julianday( min(firsttime) )) from word ";
			cur = sqldb.rawQuery(sql, new String[0]);
			if (!cur.moveToFirst())
				return "-1";
			int day = cur.getInt(0);
			cur.close();

			if (iCnt > TivalNumber && day > 7)
				return "-2";
			
		}
		
		// The subject fragment carries its own spaces, so it can be dropped in before the "and" of
		// the later queries with or without a subject.
		String subject = "";
		String[] subjectArgs = new String[0];
		if( !_selSubject.equals("") ){
			subject = " and subject=? ";
			subjectArgs = new String[] { _selSubject };
		}
		Time t = new Time();
		t.setToNow();
		String now = t.format("%Y-%m-%d %H:%M:%S");
		// task1, get the next word to learn in a definite timer task.
		sql = "select _id from word where sel='1' " + subject + " and nexttime<'" + now + "' order by nexttime desc limit 1";
		// nexttime is compared as text. The "yyyy-MM-dd HH:mm:ss" format sorts the same way as the
		// times, and descending order picks the word that became due most recently.
		cur = sqldb.rawQuery(sql, subjectArgs);
		if (cur.moveToFirst() &&cur.getCount()>0) {
			_wordType = 1;
			String w = cur.getString(0);
			cur.close();
			return w;
		}
		
		// task2, get a new word to learn.
		if( order == 0 )
			sql = "select _id from word where sel='1' " + subject + "and time is not null and lasttime is null order by _id limit 1";
		
		if( order == 1 )
			sql = "select _id from word where sel='1' " + subject + "and time is not null and lasttime is null order by Ord limit 1";
		
		if( order == 2 )
			sql = "select _id from word where sel='1' " + subject + "and time is not null and lasttime is null order by key desc limit 1";
		
		if( order == 3 )
			sql = "select _id from word where sel='1' " + subject + "and time is not null and lasttime is null order by frq  limit 1";
		
		// The sort is chosen by order as in the download thread, so with order 0 new words are
		// offered in import order.
		cur = sqldb.rawQuery(sql, subjectArgs);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			_wordType = 0;
			String w = cur.getString(0);
			cur.close();
			return w;
		}	
		
		// task3, get a word in review, on the end.
		sql = "select _id from word where sel='1' " + subject + "and time is not null and lasttime is not null and nexttime is null limit 1";
		// An answered word with no nexttime is one whose first answer was correct: save does not
		// schedule that case.
		cur = sqldb.rawQuery(sql, subjectArgs);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			_wordType = 2;
			String w = cur.getString(0);
			cur.close();
			return w;
		}

		// task4, get a word for assessing whether to put to review list, on the end.
		sql = "select _id from word where sel='1' " + subject + "and time is not null and lasttime is not null and validday > 30 order by lasttime limit 1";
		// Words with validday above 30 and no due time are offered, oldest lasttime first, before
		// -3 is given.
		cur = sqldb.rawQuery(sql, subjectArgs);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			_wordType = 3;
			String w = cur.getString(0);
			cur.close();
			return w;
		}
		return "-3";		
	}

	public String getSubject(String wordid)
	{
		String sql = "select subject from word where id=?";
		Cursor cur = sqldb.rawQuery(sql, new String[] { String.valueOf(wordid) });
		if (cur.moveToFirst())
			return cur.getString(0);
		return "";
	}
	
	// add the menu in the main activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		menu.findItem(R.id.menuAdd).setIntent(new Intent(this, EditLib.class));
		menu.findItem(R.id.menuView).setIntent(new Intent(this, ViewRecord.class));
		menu.findItem(R.id.menuSetting).setIntent(new Intent(this, Setting.class));
		menu.findItem(R.id.menuImport).setIntent(new Intent(this, ImportLib.class));
		menu.findItem(R.id.menuRegister).setIntent(new Intent(this, Register.class));
		menu.findItem(R.id.menuAbout).setIntent(new Intent(this, About.class));
		menu.findItem(R.id.menuLogin).setIntent(new Intent(this, Login.class));
		menu.findItem(R.id.menuReport).setIntent(new Intent(this, Report.class));
		menu.findItem(R.id.menuListen).setIntent(new Intent(this, Listen.class));
		menu.findItem(R.id.menuExam).setIntent(new Intent(this, Exam.class));
		menu.findItem(R.id.menuLearnPad).setIntent(new Intent(this, LearnPad.class));
		menu.findItem(R.id.menuDictation).setIntent(new Intent(this, Dictation.class));		
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 7788 is the register screen. When the registration now checks out, the title gets the
		// full-version suffix.
		if (requestCode == 7788)
		{
			if (!isTrival()) {
				this.setTitle(getString(R.string.app_name)
						+ getString(R.string.app_version)
						+ " (正式版)");
			}
		}
		
		// 5566 is the settings screen. Whatever bMustInput holds on return decides whether the yes
		// button waits for input and whether the edit box is shown.
		if(requestCode == 5566)
		{
			EditText myEdit = (EditText) findViewById(R.id.editText);
			if (bMustInput) 
			{
				Button btn = (Button) findViewById(R.id.btnYes);
				btn.setEnabled(false);
				myEdit.setVisibility(View.VISIBLE);
			}
			else
			{
				Button btn = (Button) findViewById(R.id.btnYes);
				btn.setEnabled(true);
				myEdit.setVisibility(View.GONE);
			}
		}		
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The stored theme is applied before super.onCreate and setContentView so the layout is
        // built with it.
        SharedPreferences pres = getSharedPreferences("config", 0);
        if (pres.contains("theme")){
        	theme = pres.getInt("theme", 0);
        	if (theme!=0 ) setTheme(theme);
        }
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
      final DrawableView dv = (DrawableView)findViewById(R.id.drawView);
      ViewTreeObserver vto = dv.getViewTreeObserver();
      
      // initialize the drawing view once, on its first layout pass
      vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

          @Override
          public boolean onPreDraw() {

                 // The pre-draw listener fires on every frame. hasMeasured limits dv.Init to the
                 // first pass, when the view has its size.
                 if (! hasMeasured) {

                 hasMeasured = true;
                 dv.Init();

                 }
                 return true;

                 }

      });
        
        String debugFile = Environment.getExternalStorageDirectory().getPath() + "/wordsand/debug";
        File debugF = new File(debugFile);
        if (debugF.exists()) bDebug = true;
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN ); 
        
        // Marks the app as running for the download thread, which polls isRunning.
        isRunning+=1;        
        TCAgent.LOG_ON = true;
        TCAgent.init(this);
        TCAgent.setReportUncaughtExceptions(true);

        ImageButton btn;

        
        btn = (ImageButton) this.findViewById(R.id.btnImgClear);
        btn.setOnClickListener(button_listener_imgClear);
        
        btn = (ImageButton) this.findViewById(R.id.btnImgToggle);
        btn.setOnClickListener(button_listener_imgToggle);
        
        btn = (ImageButton) this.findViewById(R.id.btnImgSearch);
        btn.setOnClickListener(onBtnSearch);
        
        btn = (ImageButton) this.findViewById(R.id.btnImgPlayMovie);
        btn.setOnClickListener(onBtnPlayMovie);
        
        btn = (ImageButton) this.findViewById(R.id.btnImgPlayMark);
        btn.setOnClickListener(onBtnPlayMark);
        
        btn = (ImageButton) this.findViewById(R.id.btnImgPlayReturn);
        btn.setOnClickListener(onBtnPlayReturn);
        
        Button button;
        button = (Button) this.findViewById(R.id.btnYes);
        button.setOnClickListener(onBtnYesNo);
        button = (Button) this.findViewById(R.id.btnNo);
        button.setOnClickListener(onBtnYesNo);
        
        btn = (ImageButton) this.findViewById(R.id.btnPlayer);
        btn.setOnClickListener(onBtnPlay);
        
        btn = (ImageButton) this.findViewById(R.id.btnEdit);
        btn.setOnClickListener(button_listener_edit);
        
        
        btn = (ImageButton) this.findViewById(R.id.btnSkip);
        btn.setOnClickListener(onBtnSkip);
        
//      ***** read  configure section     *********
        username =pres.getString("username", "");
      
        // Settings from the preferences, read once here. The defaults are 10 s base span, factor
        // 2.8, order 0, prompt mode 0 and no strict mode.
        baseSpan  = pres.getInt("basespan", 10);
        factor = pres.getFloat("factor", 2.8f);
        order = pres.getInt("order", 0);
        firstShow =  pres.getInt("firstshow", 0);
        bMustInput  =pres.getBoolean("mustinput", false);

        _selSubject = pres.getString("subject", "");
        _WebHeightFactor = pres.getFloat("WebHeightFactor", 1.0f/3.0f);
        bEnen =pres.getBoolean("enen", false);

        mFaceAnsi=Typeface.createFromAsset(getAssets(), "yb.ttf"); //音标字体
        mFaceUtf8=Typeface.createFromAsset(getAssets(), "L_10646.TTF");

        TextView textWord = (TextView)findViewById(R.id.textViewPron);
        textWord.setTypeface(mFaceAnsi);

        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        scHeight = dm.heightPixels;
        WebView web = (WebView)findViewById(R.id.web);
        
        ViewGroup.LayoutParams lp = web.getLayoutParams();
        // The same formula the image toggle uses to restore the height, for example (1280 - 150) /
        // 3 = 376 px.
        lp.height = (int) ((scHeight - 150) * _WebHeightFactor);
        web.setLayoutParams(lp);

        web.setBackgroundColor(Color.parseColor("#333333")); //Do Not transparent
        
        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        float vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        // The player starts at the ring stream's share of its maximum, as the play button does.
        mplayer.setVolume(vol / maxVol, vol / maxVol);  
        
        // links in the web view carry commands in tags: play audio/video clips, add or reset words
        web.setWebViewClient(new WebViewClient() {
        
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Every link click is consumed (true is returned), so the web view never
            	// navigates. Each marker in the URL starts an action, and all matching actions
            	// run.
            	String mp3file;
            	String  start,end;
            	int startms = 0,endms = 0;
                if (url.contains("<mp3file>")  ){
                	mp3file = getTag(url, "mp3file");
                	start = getTag(url, "start");
                	end = getTag(url, "end");
                	String[] tt = start.split(":");
                	if (tt.length == 2 ){
                		startms = (int) ((Float.valueOf(tt[0])*60 + Float.valueOf(tt[1]))*1000);
                	}else if (tt.length == 3){
                		startms = (int) ((Float.valueOf(tt[0])*60*60 + Float.valueOf(tt[1])*60 + Float.valueOf(tt[2]))*1000);
                	}else {
                		return true;
                	}

                	tt = end.split(":");
                	if (tt.length == 2 ){
                		endms = (int) ((Float.valueOf(tt[0])*60 + Float.valueOf(tt[1]))*1000);
                	}else if (tt.length == 3){
                		endms = (int) ((Float.valueOf(tt[0])*60*60 + Float.valueOf(tt[1])*60 + Float.valueOf(tt[2]))*1000);
                	}else {
                		return true;
                	}
                    try  
                    {  
                        mplayer.reset();  
                        mplayer.setDataSource(mp3file);  
                    	mplayer.prepare();  
                    	// Same timing as play: a 1 s lead-in, then a stop after end - start + 1000
                    	// ms.
                    	mplayer.seekTo(startms-1000);
                        mplayer.start();
                		new CountDownTimer((endms-startms+1000),1000L) {
                			public void onTick(long millisUntilFinished) {
                			}
                			public void onFinish() {
                				mplayer.stop();
                			}
                		}.start();
                    } catch (IllegalArgumentException e)  
                    {  
                        e.printStackTrace();  
                    } catch (IllegalStateException e)  
                    {  
                        e.printStackTrace();  
                    } catch (IOException e)  
                    {  
                        e.printStackTrace();  
                    }
                }
                if (url.contains("<moviefile>")){
                	
                	String moviefile = getTag(url, "moviefile");
                	start = getTag(url, "start");
                	end = getTag(url, "end");
                	String md5 = getTag(url, "md5");
                	String[] tt = start.split(":");

                	
                	if (tt.length == 2 ){
                		startms = (int) ((Float.valueOf(tt[0])*60 + Float.valueOf(tt[1]))*1000);
                	}else if (tt.length == 3){
                		startms = (int) ((Float.valueOf(tt[0])*60*60 + Float.valueOf(tt[1])*60 + Float.valueOf(tt[2]))*1000);
                	}else {
                		return true;
                	}

                	tt = end.split(":");
                	if (tt.length == 2 ){
                		endms = (int) ((Float.valueOf(tt[0])*60 + Float.valueOf(tt[1]))*1000);
                	}else if (tt.length == 3){
                		endms = (int) ((Float.valueOf(tt[0])*60*60 + Float.valueOf(tt[1])*60 + Float.valueOf(tt[2]))*1000);
                	}else {
                		return true;
                	}    
                    // The movie file and range are stored on the movie button, so the replay
                    // button can play the same clip again.
                    ImageButton btn = (ImageButton) WordsandActivity.this.findViewById(R.id.btnImgPlayMovie);
                    btn.setTag(R.id.videofilename,moviefile);
                    btn.setTag(R.id.startms, startms);
                    btn.setTag(R.id.endms, endms);
                    
                    ImageButton btn1 = (ImageButton) WordsandActivity.this.findViewById(R.id.btnImgPlayMark);
                    btn1.setTag(R.id.md5,md5);
                    String sql = "select * from mark where key=? and  md5=?";
                    // The bound arguments look up whether this word and line are already marked,
                    // and the star icon shows the result.
                    Cursor cursor = sqldb.rawQuery(sql, new String[] {_key, md5});
                if (cursor.moveToFirst() ){
                	btn1.setImageResource(android.R.drawable.btn_star_big_on);
                	}else{
                    btn1.setImageResource(android.R.drawable.btn_star_big_off);
                }
                cursor.close();
                    LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_DrawBox);
                    ViewGroup.LayoutParams lpvv = ll.getLayoutParams();
                    // A width of 0 hides the drawing box to make room for the video. The return
                    // button sets it back to the screen width.
                    lpvv.width = 0;
                    ll.setLayoutParams(lpvv);                    
                    
                	videoPlayer.setVideoPath(moviefile);
                    
                    videoPlayer.requestFocus();
                	videoPlayer.seekTo(startms);
                	videoPlayer.start();
                	new CountDownTimer((endms-startms+1000),1000L) {
            			public void onTick(long millisUntilFinished) {
            			}
            			public void onFinish() {
            				videoPlayer.pause();
            			}
            		}.start();
                }
                
                if (url.contains("<join>")  ){
                	String joinWord = getTag(url, "join");
                	String sqlWord = joinWord.replaceAll("'", "''");
                	// The key column is unique, so joining a stored word throws and the error is
                	// ignored. The toast is shown either way.
                	String sql = "insert into word(key,subject) values('" + sqlWord+"','eng')";
                	try{
                		sqldb.execSQL(sql);
                	}catch(Exception e){
                		
                	}
                	Toast.makeText(getBaseContext(),"已加入:" + joinWord, Toast.LENGTH_SHORT).show();
                }
                if (url.contains("<forget>")  ){
                	String sqlWord = (getTag(url, "forget")).replaceAll("'", "''");
                	Time now = new Time();
                	now.setToNow();
                	Time nt = new Time();
                	// A forgotten word gets validday 0 and a nexttime 30 s from now, so selectOne
                	// soon offers it as due.
                	int span = 30000;
                	nt.set(now.toMillis(true) + span);
                	String nexttime = nt.format("%Y-%m-%d %H:%M:%S");
                	String sql = "update word set validday=0 , nexttime='" + nexttime +"' where key='" + sqlWord + "'";
                	try{
                		sqldb.execSQL(sql);
                	}catch(Exception e){
                		
                	}
                }
                
                return true;

            }  
        });
        if (!isTrival()){
        	this.setTitle(this.getTitle() + " (正式版)");
        }
        File path = Environment.getExternalStorageDirectory();
        StatFs statfs = new StatFs(path.getPath());
        long blocSize = statfs.getBlockSize(); 
        // Free space in MB is available blocks times block size, divided by 2^20. Below 5 MB the
        // user is warned but setup continues.
        float freesizeMB = statfs.getAvailableBlocks() * blocSize /1024.0f/1024.0f;
        
        if (freesizeMB<5){
            Toast.makeText(getBaseContext(), "现在剩余空间只有 " + String.valueOf((int)freesizeMB) + " M ,\r\n建议预留更多存储空间", Toast.LENGTH_LONG).show();
        }
        // The store is opened only when the folders exist. If initSql leaves sqldb null,
        // everything below is skipped, including creating timer and tts.
        if (!copyTextFileToSDcard()){
            Toast.makeText(getBaseContext(), "sdcard 创建目录失败,请检查可用存储空间大小", Toast.LENGTH_LONG).show();
        }else{
            initSql();
            if (sqldb!=null){
            	RunThread_Download();
            	// The first pick handles the same codes as the 开始 button, but here it sets the
            	// screen up for each code instead of showing a toast.
            	_id = selectOne();
            	
                TextView tv = (TextView)findViewById(R.id.textViewWord);
                if (_id.equals("-1")){
                	Toast.makeText(getBaseContext(), "请导入词库", Toast.LENGTH_LONG).show();
                	
			    	Intent intent = new Intent();
					intent.setClass(WordsandActivity.this, ImportLib.class);
					startActivity(intent);

					((Button) findViewById(R.id.btnYes)).setText("开始");
					((Button) findViewById(R.id.btnNo)).setText("");
					((Button) findViewById(R.id.btnNo)).setEnabled(false);  
                	
            	}else if (_id.equals("-2")){
            		

            		((TextView)findViewById(R.id.textViewWord)).setText("试用期已过，请购买正式版本。");
            		
            		WebView web1 = (WebView)findViewById(R.id.web);
            		web1.getSettings().setDefaultTextEncodingName("UTF-8");
            		web1.loadDataWithBaseURL("about:blank", "<center><br/><br/><a href='http://www.studyshop.example/buynow.asp?os=android' ><span style=\"color=#F0F0FF\">购买入口</span</a></center>", "text/html", "UTF-8", "");

                }else if (_id.equals("-3")){

                	// Shows the earliest nexttime, so the user can see when the next word becomes
                	// due.
                	String sql = "select min(nexttime) from word";
                	Cursor cursor = sqldb.rawQuery(sql, new String[] {});
                	cursor.moveToFirst();
                	String nexttime= cursor.getString(0);
                	tv.setGravity(Gravity.LEFT); 
                	tv.setText("没有需要学习的单词。\n下次时间:"+nexttime);
                	((Button) findViewById(R.id.btnYes)).setEnabled(false); 
                	((Button) findViewById(R.id.btnNo)).setEnabled(false);  
                	cursor.close();
                	
                }else if (_id.equals("-4")){

            		((TextView)findViewById(R.id.textViewWord)).setText("正在下载资料,请稍等...");
            		((Button) findViewById(R.id.btnYes)).setText("...");
                	((Button) findViewById(R.id.btnYes)).setEnabled(false); 
                	((Button) findViewById(R.id.btnNo)).setEnabled(false);  
                }else{
                	((Button) findViewById(R.id.btnYes)).setEnabled(false); 
                	((Button) findViewById(R.id.btnNo)).setEnabled(false);  
                	((Button) findViewById(R.id.btnYes)).setText("我认识");
                	((Button) findViewById(R.id.btnNo)).setText("不认识");

					// A real id is shown at once, with its answer prepared in the background.
					showQuestion(_id);       
					
					// make an answer
					
	                RunThread_MakeAnswer(_id);
	                play(null);
	                
	                ((TextView)findViewById(R.id.info)).setText(getInfo(_id));
	                ((TextView)findViewById(R.id.allInfo)).setText(getAllInfo());
                }
	                // The rest of the set-up runs whenever the store opened, so that 开始 leads to
	                // a fully set-up screen.
	                ((TextView)findViewById(R.id.textViewWord)).setOnTouchListener(this);
	                this.mGestureDetector = new GestureDetector(this);
	                // onInit receives the engine's status and may set tts back to null.
	                tts = new TextToSpeech(this, this);
	        
	                // countdown on the "yes" button; in phase 1 the word is revealed letter by letter as hints
	                timer = new CountDownTimer((maxCountdown+1)*1000,1000L) {
	        			// Runs about once per second. In spelling mode it shows masked hints, and
	        			// in every mode it refreshes the remaining seconds on the yes button.
	        			public void onTick(long millisUntilFinished) {
	        				replyTime += 1;
	        				// Hints in spelling mode: at 6 s a mask of stars, at 11 s the first
	        				// letter and stars, at 16 s the first two letters. For "apple" that is
	        				// "*****", then "a****", then "ap***". Words of three characters or
	        				// fewer get only the first mask.
	        				if ( (_phase==1)) {
	            				if (replyTime == 6 ){
	    	                		WebView web = (WebView)findViewById(R.id.web);
	    	                		web.loadData("", "text/html", "UTF-8");
	    	                		
	    	                		// Each character becomes "*", then the loop below puts spaces
	    	                		// back, so "ice cream" shows as "*** *****".
	    	                		String body = _key.replaceAll(".", "*");
	    	    			        body = body.substring(0,_key.length());
	    	    			        
	    	                        StringBuffer sb = new StringBuffer(body);  
	    	                        for (int i=0;i<_key.length();i++) {   
	    	                            if (_key.charAt(i) == ' ')   
	    	                            {   sb.setCharAt(i, ' ');   
	    	                            }   
	    	                        }  
	    	                        body = sb.toString();
	    	                		web.loadDataWithBaseURL("about:blank", "<body style=\"color:#FFffff;background:#333333;\">"+body+"</body>", "text/html", "UTF-8", "");
	                		
	                		}else if (replyTime == 11){
	                			if (_key.length()>3 ){
	        	                		WebView web = (WebView)findViewById(R.id.web);
	        	                		web.loadData("", "text/html", "UTF-8");
	        	                		String body = _key.replaceAll(".", "*");
	        	                		body = _key.substring(0,1) + body.substring(0,_key.length()-1);
	        	                		
	        	                        StringBuffer sb = new StringBuffer(body);  
	        	                        for (int i=0;i<_key.length();i++) {   
	        	                            if (_key.charAt(i) == ' ')   
	        	                            {   sb.setCharAt(i, ' ');   
	        	                            }   
	        	                        }  
	        	                        body = sb.toString();
	        	                		web.loadDataWithBaseURL("about:blank", "<body style=\"color:#FFffff;background:#333333;\">"+body+"</body>", "text/html", "UTF-8", "");
	        	                }
	                		}else if (replyTime == 16){
	        	                	if (_key.length()>3 ){
	        	                		WebView web = (WebView)findViewById(R.id.web);
	        	                		web.loadData("", "text/html", "UTF-8");
	        	                		String body = _key.replaceAll(".", "*");
	        	                		body = _key.substring(0,2) + body.substring(0,_key.length()-2);

	        	                        
	        	                        StringBuffer sb = new StringBuffer(body);  
	        	                        for (int i=0;i<_key.length();i++) {   
	        	                            if (_key.charAt(i) == ' ')   
	        	                            {   sb.setCharAt(i, ' ');   
	        	                            }   
	        	                        }  
	        	                        body = sb.toString();
	        	                		web.loadDataWithBaseURL("about:blank", "<body style=\"color:#FFffff;background:#333333;\">"+body+"</body>", "text/html", "UTF-8", "");
	        	                	}
	                		}
	        				}
	        				Button btnYes = (Button) findViewById(R.id.btnYes);
	        				String orgText = btnYes.getText().toString();
	        				// Removes the previous " (n)" suffix, including the space before "(".
	        				// For example, "我认识 (12)" becomes "我认识" before " (11)" is added.
	        				int pos = orgText.indexOf('(');
	        				if (pos>=0){
	        					orgText = orgText.substring(0,pos-1);
	        				}
	        				// The label shows maxCountdown minus the seconds so far, for example
	        				// 17 - 5 = 12 after five ticks.
	        				btnYes.setText(orgText + " (" + String.valueOf(maxCountdown-replyTime) + ")");
	        			}
	        			public void onFinish() {
	        				
	        			}
	        		};

	    			
	    			final EditText et = (EditText) findViewById(R.id.editText);
	    			// Checks the typed text after each change against _JianPin. On a match the box
	    			// is cleared and hidden, the keyboard closed, the yes button enabled if strict
	    			// mode had disabled it, and the yes button clicked as if the user knew the
	    			// word.
	    			et.addTextChangedListener(new TextWatcher(){
	    				  public void afterTextChanged(Editable s) {
	    					  // An empty _JianPin means no input is expected or a match was
	    					  // already handled. Returning here also prevents a second match when
	    					  // setText("") below fires the watcher again.
	    					  if (s.length()<=0 || _JianPin.length()==0) return;
	 		    			  String input = s.toString();
	 		    			  // _JianPin is padded with spaces, so input matching one
	 		    			  // space-separated run counts. Example: " ab cd " accepts "ab" or
	 		    			  // "cd".
	 		    			  if (input.equals(_JianPin) || (_JianPin.contains(" "+input+" "))){
	 	    			          _JianPin = "";
	 	    			          et.setText("");
	 	    			          InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	 	    			          imm.hideSoftInputFromWindow(WordsandActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	 	    			          et.setVisibility(View.GONE);
	 	    			          Button btn = (Button)findViewById(R.id.btnYes);
	 	    			          if (bMustInput) ((Button) findViewById(R.id.btnYes)).setEnabled(true);
	 	    			          btn.performClick();

		    			          // The click above revealed the answer and cancelled the timer,
		    			          // so halving replyTime raises the coming score. 10 s gives 5 s,
		    			          // and the score goes from 2 to 3.
		    			          if (_phase==0) replyTime = replyTime/2;
		    			          return;
	 		    			  }

	    			  }

	    			  public void beforeTextChanged(CharSequence s, int start, 
	    			    int count, int after) {
	    			  }

	    			  public void onTextChanged(CharSequence s, int start, 
	    			    int before, int count) {
	    			   }
	    			  });                	                	
                	// The video view gets a MediaController so the user can pause and seek the
                	// clips started by links.
                	videoPlayer = (VideoView)findViewById(R.id.videoView1);
                	 MediaController mediaco = new MediaController(this);
                     videoPlayer.setMediaController(mediaco);
                     mediaco.setMediaPlayer(videoPlayer);
                if (!_id.startsWith("-")){
	        		// The countdown runs only while a word is shown, so 开始 keeps its label.
	        		timer.start();
	        		// These steps run only when a real word was shown. Each such launch adds one
	        		// to today's usage count, using the same insert-then-update pattern as
	        		// onPause, and starts the version check.
	        		startService(new Intent(this,MyService.class));
	        		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        		notificationManager.cancelAll();
                	Time endTime = new Time();
                	endTime.setToNow();
                	
                	String today = endTime.format("%Y-%m-%d");
                	String sql = "insert into usage(day, count) values('" + today + "','1' )";
                	try{
                		sqldb.execSQL(sql);
                	}catch(Exception e){
                		try{
                        	sql = "update usage set count=ifnull(count,0)+1 where day='" + today+"'";
                        	sqldb.execSQL(sql);
                		}catch(Exception eee){
                			
                		}
                	}      
                	         	                	
      		    	RunThread_CheckNewVersion();
                }
            }
            
        }
        	
    }
    



	// 显示问题
	private void showQuestion(String id) {
		// Loads the row for id, sets _key, mSubject, _phase and _JianPin, and fills the prompt
		// views according to subject, firstShow and phase. A row with empty xml returns before the
		// views are touched, so the previous prompt stays on screen.
		String sql = "select key,xml,subject,phase from word where _id = ?";
		Cursor cursor;
		try {
			cursor = sqldb.rawQuery(sql, new String[] { id });
		} catch (Exception e) {
			Log.v("flymessage", e.toString() + "\r\nerr:" + sql);
			return;
		}
		if (cursor.moveToFirst()) {
			String key = cursor.getString(0);
			String xml = cursor.getString(1);
			String subject = cursor.getString(2);
			if(subject==null) subject = "";
			int phase = cursor.getInt(3);
			_key = key;
			mSubject = subject;
			_phase = phase;
			// Only eng words ask for input; the others keep no initials of the previous word.
			_JianPin = "";
			
			String question = key;
			// Words still waiting for the download thread have no content to show.
			if (xml == null || xml.equals("")) {
				cursor.close();
				return;
			}
			//cn_char cn_word eng
			if(subject.equals("cn_word")){
				// Chinese words are prompted by their pinyin, or "-" when it is missing.
				question = getTag(xml,"拼音");
				if(question == null) question = "-";
			}else if(subject.equals("cn_char")){
				if (firstShow == 0) {
					question = getTag(xml, "cnchar");
				}
				if (firstShow == 2) {
					// Mode 2 for characters packs the pinyin and the compounds with the character
					// replaced by "~". The display step below takes the two parts apart again with
					// getTag.
					if (getTag(xml, "拼音") != null)
						question = "<拼音>"+getTag(xml, "拼音")+"</拼音><组词>"+(getTag(xml, "组词") == null ? "" : getTag(xml, "组词").replace(key,"~"))+"</组词>";
				}
			}else if(subject.equals("eng")){
				if (firstShow == 0) {
					question = getTag(xml, "word");
					if (question==null)question =key;
				}
				else if (firstShow == 1)
					question = getTag(xml, "def");
				else if (firstShow == 2) {
					question = getTag(xml, "pron");
					if(question==null)question = getTag(xml, "pron2");
				}else if (firstShow == 3) {
					question = getTag(xml, "example");
					if(question != null && question.length()>0){
						String[] exs = question.split("\\|");
						// The expression lies in [-1, len - 1) and the cast truncates toward zero.
						// With 3 examples it gives 0 or 1, so the last example is not chosen.
						int pos = (int)(Math.random()*exs.length-1);
						String ex = exs[pos];//exs.length-1 为最长的
						// Without a "<br/>" the sentence is cut at the first non-ASCII character,
						// which keeps the English part only. Otherwise the text before the break
						// is kept.
						int posb = ex.indexOf("<br/>");
						if(posb <=0){
							int len = 0;
							char[] chars = ex.toCharArray();
							for (int i = 0,j=chars.length; i < j; i++) {
								if(chars[i]>128) break;
								len ++;
							}
							if(len>0) ex = ex.substring(0,len);
						}else
							ex = ex.substring(0,posb);
						ex = ex.replace("<key ", "<u><b ").replace("</key>", "</b></u>");
						question = "<html><style>body{color:#FFffff; background:#333333;}</style><body>"+ex+"</body></html>";
					}
					else{
						String word = getTag(xml, "word");
						question = "<html><style>body{color:#FFffff; background:#333333;}</style><body>"+word+"</body></html>";
					}
				}
				// Spelling mode prompts with the definition, cut to 13 characters, and expects the
				// word itself. Other eng prompts expect the space-padded initials of the
				// definition.
				if(phase == 1){ // 使用ji_pin
					question = getTag(xml,"def").trim();
					if(question.length()>13) question = question.substring(0,13);
					_JianPin = getTag(xml,"word");
					((EditText)findViewById(R.id.editText)).setVisibility(View.VISIBLE);
				}else{
					String word = getTag(xml,"def");
					_JianPin = " "+getJianPin(word).trim()+" ";
				}
			}
			cursor.close();
			{
				{
					WebView web = (WebView)findViewById(R.id.web);
					web.loadData("", "text/html", "UTF-8");
					((TextView)findViewById(R.id.textViewPron)).setText("");
					
					TextView t = (TextView) findViewById(R.id.textViewWord);
					// In spelling mode the definition prompt is centred whatever firstShow is.
					if (firstShow == 0 || phase==1) {
						t.setGravity(Gravity.CENTER);
						t.setText(question);
					}
					if (firstShow == 1) {
						t.setGravity(Gravity.LEFT);
						t.setText(question);
					}
					if (firstShow == 2) {//拼音
						if(getTag(question, "拼音")!=null){
							t.setText(getTag(question, "拼音"));
							web.loadDataWithBaseURL(
									"about:blank",
									"<body style=\"color:#FFffff;background:#333333;\">"+getTag(question, "组词")+"</body>",
									"text/html", "UTF-8", "");
						}else{
							t.setText("");
							if(xml.contains("<pron>"))//ansi
								((TextView)findViewById(R.id.textViewPron)).setTypeface(mFaceAnsi);
							else if(xml.contains("<pron2>"))//utf8
								((TextView)findViewById(R.id.textViewPron)).setTypeface(mFaceUtf8);
							((TextView)findViewById(R.id.textViewPron)).setText(question);
						}
					}
					if(firstShow == 3 && phase==0){//例句
						t.setText("");
						web.loadDataWithBaseURL(
								"about:blank",
								question,
								"text/html", "UTF-8", "");
					}

					// Colours by word type: new red, due yellow, answered with no due time green,
					// candidate for review blue.
					if(theme == android.R.style.Theme_Black|| theme == 0){
						if(_wordType == 0 )
							t.setTextColor(Color.rgb(255, 0, 0));
						else if(_wordType == 1 )
							t.setTextColor(Color.rgb(255, 255, 100));
						else if(_wordType == 2 )
							t.setTextColor(Color.rgb(0, 255, 0));
						else if(_wordType == 3 )
							t.setTextColor(Color.rgb(100, 100, 255));
					}
					
					EditText editText = (EditText) findViewById(R.id.editText);
					// Other subjects set _JianPin to "", so strict input applies only to eng
					// words, which get at least the two padding spaces.
					if (bMustInput && _JianPin.length()>1) {
						((Button)findViewById(R.id.btnYes)).setEnabled(false);
						editText.setVisibility(View.VISIBLE);
					} else {
						editText.setVisibility(View.GONE);
						((Button)findViewById(R.id.btnYes)).setEnabled(true);
						((Button)findViewById(R.id.btnNo)).setEnabled(true);
					}
					// Spelling mode always shows the input box, strict or not.
					if(phase == 1 ){ // 用拼音
						editText.setVisibility(View.VISIBLE);
					}
				}
			}
		} // if(cursor.moveToFirst())
	}
	public int LevenshteinDistance(String s0, String s1) {
		// Edit distance computed with two rolling rows, each as long as s0 plus one. Example:
		// "kitten" and "sitting" give 3.
		int len0 = s0.length() + 1;
		int len1 = s1.length() + 1;

		int[] cost = new int[len0];
		int[] newcost = new int[len0];

		for (int i = 0; i < len0; i++)
			cost[i] = i;

		for (int j = 1; j < len1; j++) {
			newcost[0] = j;

			for (int i = 1; i < len0; i++) {
				int match = (s0.charAt(i - 1) == s1.charAt(j - 1)) ? 0 : 1;

				int cost_replace = cost[i - 1] + match;
				int cost_insert = cost[i] + 1;
				int cost_delete = newcost[i - 1] + 1;

				newcost[i] = Math.min(Math.min(cost_insert, cost_delete),
						cost_replace);
			}

			// Swapping the arrays makes the row just filled the previous row for the next
			// character of s1.
			int[] swap = cost;
			cost = newcost;
			newcost = swap;
		}

		return cost[len0 - 1];
	}

	public int minDistance(String word1, String word2) {
		int len1 = word1.length();
        int len2 = word2.length();
       
        // Edit distance with the full (len1 + 1) × (len2 + 1) table. getAnswer uses it for
        // look-alike words. Example: "swim" and "swam" give 1.
        int[][] dp = new int[len1 + 1][len2 + 1];
        
        for (int i = 0; i <= len1; i++) {
            dp[i][0] = i;
        }
        
        for (int j = 0; j <= len2; j++) {
            dp[0][j] = j;
        }
       
        //iterate though, and check last char
        for (int i = 0; i < len1; i++) {
            char c1 = word1.charAt(i);
            for (int j = 0; j < len2; j++) {
                char c2 = word2.charAt(j);
               
                //if last two chars equal
                if (c1 == c2) {
                    //update dp value for +1 length
                    dp[i + 1][j + 1] = dp[i][j];
                } else {
                    // Takes the cheapest of replacing, inserting or deleting one character.
                    int replace = dp[i][j] + 1;
                    int insert = dp[i][j + 1] + 1;
                    int delete = dp[i + 1][j] + 1;
                   
                    int min = replace > insert ? insert : replace;
                    min = delete > min ? min : delete;
                    dp[i + 1][j + 1] = min;
                }
            }
        }
       
        return dp[len1][len2];
	}


	/**
	 * Builds the complete answer page for a word, looked up by id or, with a null id, by keyword.
	 * A keyword with no row is built with getEn from the network. The page is wrapped with the
	 * default style, or with style.css when that file exists. Pool threads and the search dialog
	 * call it, and for eng words it also scans folders and may query the image service.
	 */
	private String getAnswer(String id, String keyword) {

		String sql = "select xml,subject,key,phase from word where _id =?";
		// These defaults are replaced below whenever exactly one of id and keyword is given.
		String[] sqlArgs = { String.valueOf(id) };
		if (id != null && keyword == null) {
			sql = "select xml,subject,key,phase from word where _id =?";
			sqlArgs = new String[] { id };
		}
		if (id == null && keyword != null) {
			sql = "select xml,subject,key,phase from word where key =?";
			sqlArgs = new String[] { keyword };
		}

		Cursor cursor = sqldb.rawQuery(sql, sqlArgs);

		String xml = null;
		String subject = "";
        String key = null;
        int phase = 0;

		// The first call finds no row, so a keyword search falls back to getEn. The second call
		// only repositions a cursor that has rows.
		if (cursor.moveToFirst() == false && keyword != null) {
			xml = getEn(keyword);
            subject = "eng";
		} else if (cursor.moveToFirst() == true) {
			xml = cursor.getString(0);
			subject = cursor.getString(1);
            key = cursor.getString(2);
            phase = cursor.getInt(3);
		}

		if (subject == null) {
			subject = "";
		}

		cursor.close();

		String ret = "";
		if (xml == null) {
			ret = "";
		} else {

			// Characters get a large calligraphy heading, then pinyin, definition and compounds.
			if (xml.contains("<cnchar>")) {
                key = getTag(xml, "cnchar");
				ret = "<span class=\"shufa\">" + key
						+ "</span><br/>";
				ret = ret + "<pron>" + getTag(xml, "拼音") + "</pron>";
				ret = ret + "<def>" + getTag(xml, "解释") + "</def>";
				ret = ret + "<P>";
				ret = ret + getTag(xml, "组词");
			} else if (xml.contains("<cnword>") || subject.equals("cn_word") ) {

				ret = "<span class=\"shufa\">" + key + "</span><br/>";
				Log.v("flymessage", "key= " + ret);
				ret = ret + "<pron>" + getTag(xml, "拼音") + "</pron>";
				ret = ret + "【释义】" + getTag(xml, "释义") + "<br/>";
				ret = ret + "【例句】" + getTag(xml, "例句") + "<br/>";

				if (getTag(xml, "近义") != null) {
					ret = ret + "【近义】" + getTag(xml, "近义") + "<br/>";
				}

				if (getTag(xml, "反义") != null) {
					ret = ret + "【反义】" + getTag(xml, "反义") + "<br/>";
				}
			} else {

				ret = "";

				// The heading word comes from <word>, then the key. A keyword search uses the
				// keyword itself.
				String word = getTag(xml, "word");
				if (word == null)
					word = key;
				if (id == null)
					word = keyword;
				if (firstShow == 1 || firstShow == 2 || firstShow == 3)
					ret += "<word>" + word + "</word>";

				// Spelling mode replaces anything added so far with a large centred word, because
				// the prompt showed only the definition.
				if (phase == 1)
					ret = "<word><div style='font-size:160%;text-align:center;'>" + word
							+ "</div></word>";

				String pron = getTag(xml, "pron");
				if (pron != null)
					ret += "<pron>[ " + pron + " ]</pron> ";
				else {
					String pron2 = getTag(xml, "pron2");
					if (pron2 != null) {
						// 取方括号内的音标
						int pos1 = pron2.indexOf("[");
						int pos2 = -1;
						if (pos1 >= 0) {
							pos1++;
							pos2 = pron2.indexOf("]", pos1);
						}
						// Only the text inside the first square brackets is kept, so "a[b]c" gives
						// "b". Without brackets the value is used whole.
						if (pos1 > 0 && pos2 > 0) {
							pron2 = pron2.substring(pos1, pos2);
						}

						ret += "<pron2>[ " + pron2 + " ]</pron2> ";
					}
				}

				// The definition is always added, even when missing.
				ret += "<def>" + getTag(xml, "def") + "</def>";

				if (bEnen) {
					String enen = getTag(xml, "enen");
					if (enen != null)
						ret += "<div class='enen'>" + enen + "</div>";
				}

				String example = getTag(xml, "example");
				if (example != null && example.length() > 0) {
					example = example.replace("<key pos=n>", "<b class='n'>");
					example = example.replace("<key pos=v>", "<b class='v'>");
					example = example.replace("<key pos=adj>", "<b class='adj'>");
					example = example.replace("<key pos=adv>", "<b class='adv'>");

					example = example.replace("<key>", "<b>");
					example = example.replace("</key>", "</b>");

					String[] egs = example.split("\\|");
					example = "";
					int count = 0 ;
					for (String line : egs) {
						// A line without "<br/>" is split at its first character above 0x80 into
						// the English sentence and a chnexample span. A line with a break gets the
						// part after it wrapped as engexample. From the fourth example on, lines
						// go into a hidden block that the "more" link reveals.
						if (line.indexOf("<br/>") <= 0) {
							// 首次出现非 ASCII 字符的位置
							int pos = 0;
							for (char c : line.toCharArray()) {
								if (c > 0x80)
									break;
								++pos;
							}

							if (pos > 0) {
								line = line.subSequence(0, pos) + "<br/>"
										+ "<span  class='chnexample'>" + line.substring(pos)
										+ "</span>";
							}
						} else {
							line = line.replace("<br/>", "<br/>"
                                    + "<span  class='engexample'>")
									+ "</span>";
						}
						if ( count == 3 ){
                            example += "<div id='morebtn' style='text-align:right; color:grey;' onclick=\"  document.getElementById('moreexample').style.display='' ; document.getElementById('morebtn').style.display='none' \">more</div>"
                                        +"<div id='moreexample' style='display:none;'>" ;
                        }
						example += "<div style='padding-bottom:10px;' class='example'>" + line+"</div>";
						++count;
					}
					if ( count >= 3 ){
						example += "</div>" ;
					}
					ret += "<hr />" + example;
				}

                // Subtitle and lyric hits from the wordsand/mp3 folder come first, with local
                // text-file hits after the note.
                String Mp3Path = Environment.getExternalStorageDirectory().getPath()
                        + "/wordsand/mp3/";
                String Mp3Text = SearchOrgText(Mp3Path, word);
                if (Mp3Text != null && !Mp3Text.equals("") ) {
                    ret += ("<hr/>"+ Mp3Text);
                }

				String note = getTag(xml, "note");
				if (note != null && note.length() > 0) {
					note = note.replace("\n", "<br />");
					ret += "<hr /><div class='note'>" + note + "</div>";
				}

                String Path = Environment.getExternalStorageDirectory().getPath()
                    + "/wordsand/text/";
                String orgText = SearchOrgText(Path, word);
                if (orgText != null && !orgText.equals("") ) {
			        ret += ("<hr/>"+ orgText);
                }

				// The image path is lowercased as a whole, so the cached file is looked for under
				// a lowercase word and letter.
				String az = word.substring(0, 1);
				String fileName = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/wordsand/image/"
						+ az
						+ "/"
						+ word
						+ ".jpg";
				fileName = fileName.toLowerCase();

				File file = new File(fileName);
				// Image URLs come from the <img> element cached in xml, or from the image service,
				// which stores them for next time.
				ArrayList<String> BingImgAry = GetBingImage(word, 1, 3);
				if (file.exists() || BingImgAry.size() > 0) {

					ret += "<hr /><div style='overflow-x:auto; overflow-y:hidden;white-space:nowrap'>";
					if (file.exists())
						ret += "<IMG align='middle' src='file:///" + fileName
								+ "'> ";
					if (BingImgAry.size() > 0) {
						for (String imgUrl : BingImgAry) {
							ret += "<IMG align='middle' src='" + imgUrl + "'> ";
						}
					}

					ret += "</div>";
				}
				String same = getTag(xml, "same");
				int jsid = 1;

				// <same> lists related keys separated by commas. Each stored one shows its
				// definition hidden until tapped, grey when it has never been shown.
				if (same != null) {
					for (String each : same.split(",")) {

						String sql_ = "select xml , showcount from word where key =?"
								+ " order by showcount";

						Cursor cursor_ = sqldb.rawQuery(sql_, new String[] { each });
						if (cursor_.moveToFirst() == true) {

							if (jsid == 1) {
								ret += "<hr /><div style='float:right; color:grey; font-size:80%;'>关联词</div>";
							}

							xml = cursor_.getString(0);
							String def = getTag(xml, "def");
							int showcount = cursor_.getInt(1);

							String colorStyle = " style='color:#FF80FF;' ";
							if (showcount == 0)
								colorStyle = " style='color:grey;' ";

							ret += "<div><span "
									+ colorStyle
									+ " onclick=\"document.getElementById('id"
									+ String.valueOf(jsid) + "').style.display=''\">"
									+ each + "</span> <span id='id" + String.valueOf(jsid) + "' style='display:none'>" + def + "</span></div>";

							++jsid;
						}
						cursor_.close();
					}
				}

				jsid = 1;

				// 找形近词
				sql = "select key, xml , showcount from word";

				// Scans every key in the table. The same word, empty keys and keys differing in
				// length by more than 5 are skipped.
				cursor = sqldb.rawQuery(sql, new String[0]);

				Map<String, Integer> map = new HashMap<String, Integer>();

				if (cursor.moveToFirst() == true) {
					do {
						String each = cursor.getString(0);
						String def = getTag(cursor.getString(1), "def");
						int showcount = cursor.getInt(2);

						if (each.equals(word) || each.length() == 0
								|| Math.abs(word.length() - each.length()) > 5) {
							;
						} else {

							int dist = minDistance(word, each);
							int len = (word.length() + each.length()) / 2;

							// The allowed distance grows with the average length: up to 4
							// characters 1, 5 to 7 characters 2, 8 to 12 characters 3, longer 4.
							// Example: "swim" and "swam" have an average of 4 and a distance of 1,
							// so they match.
							if ((len <= 4 && dist <= 1)
									|| (5 <= len && len <= 7 && dist <= 2)
									|| (8 <= len && len <= 12 && dist <= 3)
									|| (13 <= len && dist <= 4)) {
								String item = "<key>" + each + "</key><def>"
										+ def + "</def><showcount>"
										+ showcount + "</showcount>";

								// A shared first letter lowers the distance used for ranking, so
								// "swim" and "swam" rank at 0.
								if (word.charAt(0) == each.charAt(0))
									dist--;

								// The whole item string is the map key, so two rows that produce
								// identical key, definition and count collapse into one entry.
								map.put(item, dist);
							}
						}

					} while (cursor.moveToNext() == true);

					List<Map.Entry<String, Integer>> infoIds = new ArrayList<Map.Entry<String, Integer>>(
							map.entrySet());
					// Closest words come first.
					Collections.sort(infoIds,
							new Comparator<Map.Entry<String, Integer>>() {
								@Override
								public int compare(Map.Entry<String, Integer> o1,
										Map.Entry<String, Integer> o2) {
									return (o1.getValue() - o2.getValue());
								}
							});

					for (int i = 0; i < infoIds.size(); i++) {
						String item = infoIds.get(i).getKey();
						String eachdist = infoIds.get(i).getValue().toString();
						int showcount = Integer.parseInt(getTag(item,
								"showcount"));
						String def = getTag(item, "def");
						String each = getTag(item, "key");

						if ( i == 0 ){
							ret += "<hr /><div style='float:right; color:grey; font-size:80%;'>形近词</div>";
						}
						String colorStyle = " style='color:#8080FF;' ";
						if (showcount == 0)
							colorStyle = " style='color:grey;' ";

						ret += "<div><span "
								+ colorStyle
								+ " onclick=\"document.getElementById('looklike" + String.valueOf(jsid) + "').style.display=''\">"
								+ each + "</span> <span id='looklike"
								+ String.valueOf(jsid) + "' style='display:none; color:#a8a8a0;'>" + def
								+ "</span></div>";

						++jsid;

					}

				}

				cursor.close();
			}

			// Default styles: the pronunciation fonts load from assets and the calligraphy font
			// from the SD card path.
			String style = "" +
			 "@font-face { font-family: \"myface\"; src: " +
			 "url('file:///android_asset/yb.ttf');}" +
			 "pron{font-family: 'myface';}" +
			 "@font-face { font-family: \"myface2\"; src: url('file:///android_asset/L_10646.TTF');}" +
			 "pron2{font-family: 'myface2';}"
			 +
			 "@font-face { font-family: \"shufaface\"; src: url('file:///mnt/sdcard/wordsand/shufa.ttf');}"
			 + ".shufa {font-family: 'shufaface'; font-size:90px; }" +
			 "body{color:#FFffff; background:#333333;}" +
			 "hr{ color:grey; border-bottom:1px; solid;}" +
			 ".enen{ color:#FAA; }" +
			 ".n{ color:#88F; }"+
			 ".v{ color:#F77; }"+
			 ".adj{ color:#7F7; }"+
			 ".adv{ color:#F7F; }";

			String styleFile = Environment.getExternalStorageDirectory().getPath()
					+ "/wordsand/style.css";

			// When style.css exists, it replaces the built-in rules entirely instead of adding to
			// them.
			if (new File(styleFile).exists()) {
				// Read text from file
				style = "";
				try {
					InputStream instream = new FileInputStream(styleFile);
					if (instream != null) {
						InputStreamReader inputreader = new InputStreamReader(
								instream);
						BufferedReader buffreader = new BufferedReader(
								inputreader);
						String line;

						while ((line = buffreader.readLine()) != null) {
							style += line + "\n";
						}
						instream.close();
					}
				}

				catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}

			ret = "<html>" + "<style>" + style + "</style>" + "<body>" + ret + "</body></html>";
		}
		return ret;
	}

	/**
	 * Records a 0 to 5 score for the word and reschedules it. For example, with factor 2.8 and
	 * baseSpan 10, an old strength of 2 days, a last view 3 days ago and score 4 give a new
	 * strength of 5 and an interval of 2.8 × 5 × 0.8 = 11.2 days plus 10 s. A null id does
	 * nothing.
	 */
	private void save(String id, int score) {

		if (id != null) {

			Time now = new Time();
			now.setToNow();
			String nowstring = now.format("%Y-%m-%d %H:%M:%S");

			// 记录测试过程
			String sql = "insert into record(_id,[time],yn) values(?,?,?)";
			// Every answer adds a history row, which getInfo shows as the recent bars.
			sqldb.execSQL(sql, new Object[] { id, nowstring, String.valueOf(score) });

			// 更新下次检查时间
			sql = "select validday,lasttime,showcount , phase,key ,maxphase from word where _id=?";
			Cursor cursor = sqldb.rawQuery(sql, new String[] { id });
			// 更新数据库状态
			if (cursor.moveToFirst() == true) {
				float oldV = cursor.getFloat(cursor.getColumnIndex("validday"));
				String lasttime = cursor.getString(cursor.getColumnIndex("lasttime"));
				int showcount = cursor.getInt(cursor.getColumnIndex("showcount"));
                int phase = cursor.getInt(cursor.getColumnIndex("phase"));

				int maxphase = cursor.getInt(cursor.getColumnIndex("maxphase"));
				String key = cursor.getString(cursor.getColumnIndex("key"));

				cursor.close();

				// Days since the last view count only for a word shown before. A lasttime that
				// fails to parse is taken as now, which gives about 0.
				float diff_day = 0.0f;
				if (showcount > 0 && lasttime != null) {
					// 未显示过的不能算Validday
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date lt = new Date();
					try {
						lt = df.parse(lasttime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// 距上次记忆的天数
					diff_day = ((now.toMillis(true) - lt.getTime()) / 1000f / 24f / 3600f);
				}

				// baseSpan is in seconds, so baseSpan / 86400 is its value in days. With 10 s the
				// floor is about 0.000116 days.
				float newV = 0.0f; // 新的记忆强度

				// A correct answer adds the days since the last view. The floor keeps a new word's
				// strength above zero.
				if (score > 0) {
					newV = oldV + (diff_day);
					if (newV < (((float) baseSpan) / 24f / 3600f))
						newV = ((float) baseSpan) / 24f / 3600f;
				}

				// A wrong answer halves the strength, capped at 1 day. The interval below is then
				// that many days plus baseSpan, for example 2 days giving 1 day plus 10 s.
				if (score == 0) {
					newV = (oldV / 2f);
					if (newV > 1f)
						newV = 1f;
				}

				// A correct answer is scaled by score / 5, so a score of 5 uses the full factor ×
				// strength and a score of 1 uses a fifth of it.
				long span = 0;
				if (score > 0)
					span = (long) (factor * newV * (score / 5f) * 24f * 3600f * 1000f + baseSpan * 1000);
				if (score == 0)
					span = (long) (24f * newV * 3600f * 1000f + baseSpan * 1000);

				// A well-known word (strength above 30 days, never asked about) is switched to
				// spelling mode at once, with strength 1 and a 30 s interval, and the update below
				// stores that. The dialog buttons then rewrite the row to match the user's choice.
				if (score > 0 && phase == 0 && oldV > 30f && maxphase == -1 ) {
					phase = 1;
					newV = 1f;
					span = 30000;

					// 弹出对话框，询问是否升级到拼写模式。
					new AlertDialog.Builder(this)
							.setTitle("升级")
							.setMessage("是否升级到拼写模式？")
							.setNegativeButton("永不升级",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String sql_;
											sql_ = "update word set maxphase=0, phase=0 " +
													" where _id=?";
											// 永不升级 sets maxphase to 0, which keeps this offer from
											// appearing again.
											sqldb.execSQL(sql_, new Object[] { id });
										}
									})
							.setNeutralButton("下次再说",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String sql_;

											// 30 天后再提示
											long span = 30L * 24L * 3600L * 1000L;
											// 下次再说 sets phase to 0 and nexttime 30 days ahead.
											// maxphase stays -1, so the offer can come back.
											Time now = new Time();
											now.setToNow();
											Time nt = new Time();
											nt.set(now.toMillis(true) + span);
											String nexttime = nt
													.format("%Y-%m-%d %H:%M:%S");
											sql_ = "update word set nexttime=?"
                                                + ", phase=" + String.valueOf(0)
                                                + " where _id=?";

											sqldb.execSQL(sql_, new Object[] { nexttime, id });
										}
									})
							.setPositiveButton("现在升级",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											// 进入拼写模式，记忆强度重置为1天
											String sql_;

											Time now = new Time();
											now.setToNow();
											Time nt = new Time();
											int span = 30000;
											nt.set(now.toMillis(true) + span);
											String nexttime = nt
													.format("%Y-%m-%d %H:%M:%S");
											sql_ = "update word set phase=1"
                                                    + ", validday=1"
                                                    + " , nexttime=? "
                                                    + " where _id=?";

											// 现在升级 confirms spelling mode with a 1-day strength,
											// due in 30 s.
											sqldb.execSQL(sql_, new Object[] { nexttime, id });

										}
									}).show();
				}

				// 间隔最长一年
				if (span / 24L / 3600L / 1000L > 365L) {
					// The interval is capped at 365 days.
					span = 24L * 3600L * 1000L * 365L;
				}
				Time nt = new Time();
				nt.set(now.toMillis(true) + span);
				String nexttime = nt.format("%Y-%m-%d %H:%M:%S");
				// 更新数据
				ContentValues cv = new ContentValues();
				cv.put("lasttime", nowstring);
				cv.put("showcount", Integer.valueOf(showcount + 1));
                cv.putNull("netsavetime");
				// firsttime is set only on the first answer.
				if (showcount == 0) {
					cv.put("firsttime", nowstring);
				}
				// nexttime and validday are written after a wrong answer or for a word seen
				// before. A correct first answer leaves nexttime null, which puts the word into
				// selectOne's third group.
				if (score == 0
						|| showcount > 0 ) {
					cv.put("nexttime", nexttime);
					cv.put("validday", String.valueOf(newV));
				}
                // phase is written every time, so the spelling-mode switch above is stored before
                // the dialog is answered.
                cv.put("phase", Integer.valueOf(phase));

				String[] args = { id };

				try {
					sqldb.update("word", cv, "_id=?", args);
				} catch (Exception e) {
				}

				// A word due within 15 minutes keeps its cached page because it comes back soon.
				// Longer intervals free the entry.
				if ( span/1000 > 60*15 ){
							// 间隔超过15分钟时从 answerPool 中移除
							answerPool.remove(id);
				}
			}
		}
	}

	@Override
	// 添加滑动手势
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Works only after the answer is revealed. A random <mp3> snippet is used, or an <orig>
		// snippet when there is none.
		if (_answer == null)
			return false;
		String html = getTagRandom(_answer, "mp3");

		if (html == null) {
			html = getTagRandom(_answer, "orig");
		}

		if (html == null)
			return false;

		// Positive means the finger moved left.
		float distance = e1.getX() - e2.getX();

		// More than 110 px left shows the snippet in the web view. More than 110 px right plays
		// it, and play reads the <mp3file> link inside the snippet.
		if (distance > 110) {
			WebView web = (WebView) this.findViewById(R.id.web);
			web.loadDataWithBaseURL(
					"about:blank",
					"<body style=\"color:#FFffff;" + "background:#333333;\"" + ">"
							+ html + "</body>", "text/html", "UTF-8", "");
		} else if (distance < -110) {
            play(html);
		}

		return false;
	}

    boolean isPackageInstalled(String packageName){

        // A missing package throws NameNotFoundException, which is reported as false.
        PackageManager packageManager = getBaseContext().getPackageManager();
        try{
            PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
            if (pi != null){
                return true;
            }else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }



    @Override
    @SuppressLint("NewApi")
    public void onInit(int status) {
        //TTS引擎初始化完成
        if (status == TextToSpeech.SUCCESS) {
            // Chinese speech needs this one engine package. Without it tts becomes null and play
            // speaks nothing.
            String szPackage = "com.iflytek.tts"; //讯飞 TTS 引擎
            if (isPackageInstalled(szPackage) == false) {
                tts = null;
                return; //讯飞 TTS 引擎未安装
            }

            // On success the language is set to Chinese, with a toast when its data is missing or
            // unsupported.
            int result = tts.setEngineByPackageName(szPackage);
            if (result == TextToSpeech.ERROR) {
                Toast.makeText(this, "setEngineByPackage(com.iflytek.tts) Error", Toast.LENGTH_LONG).show();
            } else {
                result = tts.setLanguage(Locale.CHINESE);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(this, " 讯飞TTS数据包或语言种类缺失。", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private String getJianPin(String cnString) {
        // Builds one initial per character from hypy.dat. A line whose first character is the
        // character contributes its character at index 2. Characters with no line add a space, but
        // never two spaces in a row. The asset is opened and read from the top again for each
        // character.
        String jp = "";
        if (cnString == null) return jp;
        for (int i = 0; i < cnString.length(); i++) {
            String cnChar = cnString.substring(i, i + 1);
            InputStream in = null;
            try {
                in = getResources().getAssets().open("hypy.dat");
            } catch (IOException e) {
            }
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(in, "gb2312"));
            } catch (UnsupportedEncodingException e1) {
            }
            String line = null;
            boolean bFind = false;
            while (true) {
                try {
                    if (!((line = br.readLine()) != null)) break;
                } catch (IOException e) {
                }
                // Lines shorter than 3 characters are skipped, so substring(2, 3) is never out of
                // range.
                if (line.length() >= 3 && cnChar.equals(line.substring(0, 1))) {
                    jp = jp + line.substring(2, 3);
                    bFind = true;
                    break;
                }
            }
            try {
                br.close();
            } catch (IOException e) {
            }
            if (!bFind)
                if (!jp.endsWith(" ")) {
                    jp = jp + " ";
                }
        }
        return jp;
    }

    // 书写记录处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // For this action value, and only in handwriting mode with strict input, the strokes drawn
        // so far go to the recogniser.
        if (event.getAction() == 0x6f) {
            DrawableView dv = (DrawableView) this.findViewById(R.id.drawView);
            if (PadMode == 1 && bMustInput && dv.m_strokeList != null)
            {
                RecognizeChar rc = new RecognizeChar();
                String cc = rc.recognize(dv.m_strokeList);
                if (cc != null) {
                    if (cc.length() == 0) {
                        // An empty result with two or more strokes clears the pad. With a single
                        // stroke the stroke is kept.
                        if (dv.m_strokeList.size() >= 2) {
                            for (int i = 0; i < dv.m_strokeList.size(); i++) {
                                dv.clearStrock(i);
                            }
                            dv.m_strokeList.clear();
                            return true;
                        }
                    } else {
                        EditText et = (EditText) this.findViewById(R.id.editText);
                        String ss = et.getText().toString();
                        // "[back]" removes the last typed character and the stroke that produced
                        // it. Any one-character result is appended, which fires the TextWatcher's
                        // match check.
                        if (cc.equals("[back]") && et.getText().length() > 0) {
                            ss = ss.substring(0, ss.length() - 1);
                            et.setText(ss);
                            dv.clearStrock(dv.m_strokeList.size() - 1);
                        } else if (cc.length() == 1) {
                            et.setText(et.getText() + cc);
                        }

                        et.setSelection(et.getText().toString().length());//光标位置准确
                        dv.m_strokeList.clear();
                    }
                }
            }
        }
        return true;
    }

    ArrayList<String> GetBingImage(String word, int page, int count) {
        // Returns image URLs for a word, empty when there is no network. The cached <img> list in
        // the row's xml is returned first, so the image service is queried only once per stored
        // word.
        ArrayList<String> imgAry = new ArrayList<String>();
        if (isNetOk() == false)
            return imgAry;

        String sql = "select xml from word where key=?";
        Cursor cursor = sqldb.rawQuery(sql, new String[]{word});
        if (cursor.moveToFirst()) {
            String img = getTag(cursor.getString(0), "img");  // img: 以逗号分隔的图片地址
            if (img != null) {
                String[] ary = img.split(",");
                for (String url : ary) {
                    imgAry.add(url);
                }
            }

        }
        cursor.close();

        if (imgAry.size() > 0)
            return imgAry;

        // page and count go into the query, so getAnswer's call asks for 3 results starting at 1.
        String url = "http://cn.bing.com/images/async?q=" + word + "&async=content&first=" + String.valueOf(page) + "&count=" + String.valueOf(count);
        String xml = null;
        try {
            xml = download(url);
        } catch (IOException e) {
        }
        if (xml == null || xml.length() == 0) return imgAry;

        int pos2 = 0;
        String sqlSave = "";
        while (true) {
            // Collects every src="..." value in the response, in order. The search resumes after
            // the previous closing quote.
            int pos1 = xml.indexOf("src=\"", pos2);
            if (pos1 == -1) break;
            pos1 += 5;
            pos2 = xml.indexOf("\"", pos1);
            if (pos2 == -1) break;
            String imgUrl = xml.substring(pos1, pos2);
            imgAry.add(imgUrl);
            sqlSave += imgUrl + ",";
        }

        // The URLs are joined with commas without the last one and appended to the row's xml,
        // which the cache check above reads next time.
        if (sqlSave.length() > 0) {
            sqlSave = "<img>" + sqlSave.substring(0, sqlSave.length() - 1) + "</img>";
            sql = "update word set xml = xml || ? where key=?";
            try {
                sqldb.execSQL(sql, new Object[]{sqlSave, word});
            } catch (Exception ee) {
            }
        }

        return imgAry;
    }

    /**
     * Queues answer building for the current word first, then the words selectOne is likely to
     * pick next: up to 4 due, then new, answered and review words while fewer than 6 are listed.
     * Ids already cached are skipped. When the current id's page is ready, handler gets -1 to
     * enable the buttons.
     */
    private void RunThread_MakeAnswer(String nowId)        // 准备后台下一行答案！
    {
        ArrayList<String> waitAry = new ArrayList<String>();
        waitAry.add(0, nowId);                            //当前Id 第一位

        Time tt = new Time();
        tt.setToNow();
        String now = tt.format("%Y-%m-%d %H:%M:%S");            //获取当前时间！
        String sql = "select _id from word where sel='1' and nexttime<'" + now + "' order by nexttime desc limit 4";
        Cursor cursor = sqldb.rawQuery(sql, new String[]{});    //询问数据库，将 _id 逐个放入 waitAry
        if (cursor.moveToFirst()) {
            do {
                // The current id is already first in the list. continue in this do-while still
                // reaches moveToNext.
                if (cursor.getString(0).equals(nowId)) continue;
                waitAry.add(cursor.getString(0));                //将 _id 添加到数组
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Each later group is queried only while the list has fewer than 6 ids, but a group may
        // push it past 6. For example, 1 + 4 due = 5 lets up to 4 new ids in, for 9.
        if (waitAry.size() < 6) {
            if (order == 0) sql = "select _id from word where sel='1' and time is not null and lasttime is null order by _id limit 4";
            if (order == 1) sql = "select _id from word where sel='1' and time is not null and lasttime is null order by Ord limit 4";
            if (order == 2) sql = "select _id from word where sel='1' and time is not null and lasttime is null order by key desc limit 4";
            if (order == 3) sql = "select _id from word where sel='1' and time is not null and lasttime is null order by frq  limit 4";

            cursor = sqldb.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0).equals(nowId)) continue;
                    waitAry.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (waitAry.size() < 6) {
            sql = "select _id from word where sel='1' and time is not null and lasttime is not null and nexttime is null limit 3";
            cursor = sqldb.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0).equals(nowId)) continue;
                    waitAry.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (waitAry.size() < 6) {
            sql = "select _id from word where sel='1' and time is not null and lasttime is not null and validday > 30 order by lasttime limit 3";
            cursor = sqldb.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0).equals(nowId)) continue;
                    waitAry.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        for (final String id : waitAry) {
            if (answerPool.containsKey(id))
                continue;
            fixedThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    String answer = getAnswer(id, null);    //answer <answer><mean>n.&amp;vi.游泳</mean> <cli><exm>We went for a swim after lunch.</exm></cli></answer>
                    answerPool.put(id, answer);
                    // _id is read when the job finishes, so a page for a word the user has already
                    // left is cached without sending a message.
                    if (id.equals(_id)) {
                        handler.sendEmptyMessage(-1);
                    }
                }
            });
            // Pauses the calling thread for 100 ms after each submission.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        return;
    }
}
