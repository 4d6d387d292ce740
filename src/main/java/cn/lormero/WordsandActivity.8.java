package cn.lormero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordsandActivity extends Activity implements
		View.OnTouchListener, GestureDetector.OnGestureListener, TextToSpeech.OnInitListener {

	protected static String _id; // 卡片
	public static SQLiteDatabase sqldb = null;

	// 卡片基础记忆强度
	public static int baseSpan = 15;

	public static float factor = 3.2f; // 记忆强度增强因子

	public static int firstShow = 0;

	static boolean bEnen = false;
	// 答案缓存
	public Map<String, String> answerPool = new HashMap<String, String>();

	private String _answer;

	private String getAnswer(String id, String keyword) {

		String sql = "select xml,subject,key,phase from word where _id =?";
		String[] sqlArgs = { String.valueOf(id) };
		if (id != null && keyword == null) {
			sql = "select xml,subject,key,phase from word where _id =?";
			sqlArgs = new String[] { id };
		}
		if (id == null && keyword != null) {
			sql = "select xml,subject,key,phase from word where key =?";
			sqlArgs = new String[] { keyword };
		}

		Cursor cursor;

		cursor = sqldb.rawQuery(sql, sqlArgs);

		String xml = null;
		String subject = "";
        String key = null;
        int phase = 0;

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

				String word = getTag(xml, "word");
				if (word == null)
					word = key;
				if (id == null)
					word = keyword;
				if (firstShow == 1 || firstShow == 2 || firstShow == 3)
					ret += "<word>" + word + "</word>";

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
						if (pos1 > 0 && pos2 > 0) {
							pron2 = pron2.substring(pos1, pos2);
						}

						ret += "<pron2>[ " + pron2 + " ]</pron2> ";
					}
				}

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
						if (line.indexOf("<br/>") <= 0) {
							// 首次出现非 ASCII 字符的位置
							char[] ccc = line.toCharArray();
							int pos = 0;
							for (char c : ccc) {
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

				cursor = sqldb.rawQuery(sql, new String[0]);

				Map<String, Integer> map;
				map = new HashMap<String, Integer>();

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

							if ((len <= 4 && dist <= 1)
									|| (5 <= len && len <= 7 && dist <= 2)
									|| (8 <= len && len <= 12 && dist <= 3)
									|| (13 <= len && dist <= 4)) {
								String item = "<key>" + each + "</key><def>"
										+ def + "</def><showcount>"
										+ showcount + "</showcount>";

								if (word.charAt(0) == each.charAt(0))
									dist--;

								map.put(item, dist);
							}
						}

					} while (cursor.moveToNext() == true);

					List<Map.Entry<String, Integer>> infoIds = new ArrayList<Map.Entry<String, Integer>>(
							map.entrySet());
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

	private void save(String id, int score) {

		if (id != null) {

			Time now = new Time();
			now.setToNow();
			String nowstring = now.format("%Y-%m-%d %H:%M:%S");

			// 记录测试过程
			String sql = "insert into record(_id,[time],yn) values(?,?,?)";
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

				float newV = 0.0f; // 新的记忆强度

				if (score > 0) {
					newV = oldV + (diff_day);
					if (newV < (((float) baseSpan) / 24f / 3600f))
						newV = ((float) baseSpan) / 24f / 3600f;
				}

				if (score == 0) {
					newV = (oldV / 2f);
					if (newV > 1f)
						newV = 1f;
				}

				long span = 0;
				if (score > 0)
					span = (long) (factor * newV * (score / 5f) * 24f * 3600f * 1000f + baseSpan * 1000);
				if (score == 0)
					span = (long) (24f * newV * 3600f * 1000f + baseSpan * 1000);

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
											sql_ = "update word set maxphase=0 " +
													" where _id=?";
											sqldb.execSQL(sql_, new Object[] { _id });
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
											Time now = new Time();
											now.setToNow();
											Time nt = new Time();
											nt.set(now.toMillis(true) + span);
											String nexttime = nt
													.format("%Y-%m-%d %H:%M:%S");
											sql_ = "update word set nexttime=?"
                                                + ", phase=" + String.valueOf(0)
                                                + " where _id=?";

											sqldb.execSQL(sql_, new Object[] { nexttime, _id });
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

											sqldb.execSQL(sql_, new Object[] { nexttime, _id });

										}
									}).show();
				}

				// 间隔最长一年
				if (span / 24L / 3600L / 1000L > 365L) {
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
				if (showcount == 0) {
					cv.put("firsttime", nowstring);
				}
				if (score == 0
						|| showcount > 0 ) {
					cv.put("nexttime", nexttime);
					cv.put("validday", String.valueOf(newV));
				}
                cv.put("phase", Integer.valueOf(phase));

				String[] args = { id };

				try {
					sqldb.update("word", cv, "_id=?", args);
				} catch (Exception e) {
				}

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
		if (_answer == null)
			return false;
		String html = getTagRandom(_answer, "mp3");

		if (html == null) {
			html = getTagRandom(_answer, "orig");
		}

		if (html == null)
			return false;

		float distance = e1.getX() - e2.getX();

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
}
