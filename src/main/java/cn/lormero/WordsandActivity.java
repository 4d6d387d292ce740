package cn.lormero;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WordsandActivity extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener, TextToSpeech.OnInitListener {

	protected static String _id;
	protected static String _key;
	public static SQLiteDatabase sqldb = null;
	public static boolean bTrival = true;
	public static int isRunning = 1;
	public static int PadMode = 1;
	public static int baseSpan = 15;// base间隔
	public static float factor = (float) 3.2;// 按时间间隔系数
	public static int order = 0;
	public static int firstShow = 0;
	public static boolean bMustInput = false;
	static boolean bEnen = false;
	public static String _selSubject = "";// 要学的词库
	public static float _WebHeightFactor = (float) 0;
	public static String username = "";
	public static TextToSpeech tts = null;
	Typeface mFaceAnsi, mFaceUtf8;
	private GestureDetector mGestureDetector;
	int scHeight;
	private int theme;
	ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
	boolean bDebug = false;
	boolean isShow = true;
	private int TivalNumber = 100;
	protected boolean bFirst = true;
	public Map<String, String> answerPool = new HashMap<String, String>();
	private int _phase = 0;
	private String _answer = null;
	private String _JianPin = null;

	// For draw.....
	ArrayList<ArrayList<Point>> mHandList = new ArrayList<ArrayList<Point>>();

	private String mSubject = null;
	public int _wordType = 0;

	CountDownTimer timer = null;
	int maxCountdown = 17;
	int replyTime = 0;

	Time startTime = new Time();
	VideoView videoPlayer = null;
	private MediaPlayer mplayer = new MediaPlayer();

	// -1: 答案按钮可用; -2: 升级提示; 其他: 显示信息文字
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				// In strict mode only the "no" button is re-enabled; the "yes" button stays
				// disabled.
				if (!bMustInput)
					((Button) findViewById(R.id.btnYes)).setEnabled(true);
				((Button) findViewById(R.id.btnNo)).setEnabled(true);
			} else if (msg.what == -2) {
				String newVersion = msg.getData().getString("newversion");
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
				String ss = msg.getData().getString("what");
				TextView infoview = (TextView) findViewById(R.id.info);
				infoview.setText(ss);
				Button btn = (Button) findViewById(R.id.btnYes);
				// This only acts while the start button still shows the placeholder "...". The
				// negative codes from selectOne contain "-", so only a real id turns it into a
				// start button. It calls selectOne on every info message.
				if (btn.getText().equals("...") && !selectOne().contains("-")) {
					btn.setText("开始");
					btn.setEnabled(true);
					((Button) findViewById(R.id.btnNo)).setEnabled(true);
					((TextView) findViewById(R.id.textViewWord)).setText("");
				}
			}
		}
	};

	private View.OnClickListener button_listener_imgToggle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WebView web = (WebView) findViewById(R.id.web);
			ViewGroup.LayoutParams lpWeb = web.getLayoutParams();
			ImageButton btn = (ImageButton) findViewById(R.id.btnImgToggle);
			int free = findViewById(R.id.drawView).getHeight();
			if (isShow) {
				// Collapsing gives the web view the drawing area's height.
				lpWeb.height = lpWeb.height + free;
				btn.setImageResource(android.R.drawable.arrow_up_float);
				isShow = false;
			} else {
				// Restoring recomputes the height from the screen size rather than subtracting, so
				// repeated toggles do not drift. With scHeight 1280 and factor 0.5 the height is
				// 565.
				lpWeb.height = (int) ((scHeight - 150) * _WebHeightFactor);
				btn.setImageResource(android.R.drawable.arrow_down_float);

				isShow = true;
			}
			web.setLayoutParams(lpWeb);
		}
	};

	private View.OnClickListener button_listener_imgClear = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DrawableView dv = (DrawableView) findViewById(R.id.drawView);
			dv.clearView();
		}
	};

	private View.OnClickListener button_listener_edit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Editing is blocked in strict mode.
			if (bMustInput) {
				Toast.makeText(getBaseContext(), "在严格模式下此功能不可用",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			// The current word id travels to EditLib as the intent action.
			intent.setAction(_id);
			intent.setClass(WordsandActivity.this, EditLib.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener onBtnPlayMovie = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoView videoView = videoPlayer;

			ImageButton btn = (ImageButton) findViewById(R.id.btnImgPlayMovie);
			String tag = (String) btn.getTag(R.id.videofilename);
			int startms = ((Integer) btn.getTag(R.id.startms)).intValue();
			// Playback starts 500 ms early. With start 10000 and end 12000, the seek is to 9500
			// and the timer runs 3500 ms, pausing about 1 s past the end.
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

	private View.OnClickListener onBtnPlayMark = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageButton btn = (ImageButton) findViewById(R.id.btnImgPlayMark);
			String md5 = (String) btn.getTag(R.id.md5);
			// Without a current key there is nothing to mark.
			if (_key == null)
				return;
			// Single quotes in the key are doubled so the literal stays intact.
			String s1 = "select * from mark where key='"
					+ _key.replace("'", "''") + "' and  md5='" + md5 + "'";
			if (sqldb != null) {
				Cursor tCursor = sqldb.rawQuery(s1, new String[0]);
				// A mark that already exists is removed, otherwise it is added. The star icon
				// shows the new state.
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

	private View.OnClickListener onBtnPlayReturn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.stopPlayback();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int scWidth = dm.widthPixels;

			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_DrawBox);
			ViewGroup.LayoutParams lpvv = ll.getLayoutParams();
			// Returning from the video restores the drawing box to the full screen width.
			lpvv.width = scWidth;
			ll.setLayoutParams(lpvv);
		}
	};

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
							// The "*" wildcard becomes LIKE's "%", so "*oo*" matches any word
							// containing "oo".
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
								// A first character above 128 is taken as a meaning search,
								// matched only inside the def element.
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

								String answer = getAnswer((String) null,
										key1);
								boolean bNew = false;
								String sql = "select xml,subject,key,phase from word where key ='"
										+ key1.replace("'", "''") + "'";
								Cursor tCursor = sqldb.rawQuery(sql,
										new String[0]);
								// A word with no row is offered for joining. An existing one is
								// offered as forgotten. The link target wraps the word in the
								// matching tag.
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
			// The label text of btnYes is the state. Changing these strings changes which branch
			// runs.
			if (title.equals("开始")) {
				_id = selectOne();
				// -1 opens the library import screen. -2, -3 and -4 only show a message and leave
				// the buttons unchanged.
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
					RunThread_MakeAnswer(_id);
				}
			} else {
				// The first phase reveals the answer for _id. The countdown is cancelled here, so
				// replyTime stops growing while the answer is on screen.
				if (bFirst) {
					if (timer != null)
						timer.cancel();
					String answer = answerPool.get(_id);
					if (answer == null) {
						Toast.makeText(getBaseContext(), "正在生成答案，请稍后再点击...",
								Toast.LENGTH_SHORT).show();
						// This returns before bFirst flips, so the next press retries the reveal
						// instead of scoring a word whose answer was never shown.
						return;
					}
					String pron = getTag(answer, "pron");
					// pron takes precedence over pron2, and each uses its own typeface. The tag is
					// removed so the pronunciation is not shown twice.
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
					// firstShow 1 puts the word as a heading inside the page and drops the
					// definition. Modes 2 and 3 show the word in the TextView instead.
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
					// Faster replies score higher. With maxCountdown 17 and replyTime 3, the
					// factor is 5*14/17 ≈ 4.1, giving a score of 4. replyTime 0 gives 5, and
					// anything from 14 up falls below 1 and is raised to 1.
					if (timefactor < 1.0F)
						timefactor = 1.0F;
					if (timefactor > 5.0F)
						timefactor = 5.0F;
					// A wrong answer always saves 0. A right answer saves the clamped factor
					// truncated to an int, so the score is 1 to 5.
					int score;
					if (!yn)
						score = 0;
					else
						score = (int) timefactor;
					save(_id, score);
					_id = selectOne();
					// Code -2 ends the session: the buy link is shown and both buttons are
					// disabled.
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
					// Code -3 means nothing is left to study. The page is cleared and both buttons
					// are disabled.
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
					play(null);
					DrawableView dv = (DrawableView) findViewById(R.id.drawView);
					dv.clearView();
					((TextView) findViewById(R.id.info)).setText(getInfo(_id));
					((TextView) findViewById(R.id.allInfo)).setText(getAllInfo());
					btnYes.setText("我知道");
					btnNo.setText("不知道");
					// If the answer for the new word is already cached, the buttons stay enabled.
					// Otherwise they wait for the -1 handler message.
					if (!answerPool.containsKey(_id)) {
						btnYes.setEnabled(false);
						btnNo.setEnabled(false);
					}
					RunThread_MakeAnswer(_id);
					// replyTime is reset before the timer restarts, so the next score measures
					// only this word.
					replyTime = 0;
					if (timer != null)
						timer.start();
					_answer = null;
				}
				// Each press flips between two phases. In the first the answer is revealed; in the
				// second the reply is scored and the next word is loaded.
				bFirst = !bFirst;
			}
		}
	};
}
