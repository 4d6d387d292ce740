package cn.lormero;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordsandActivity extends Activity implements View.OnTouchListener,
	GestureDetector.OnGestureListener, TextToSpeech.OnInitListener {
	// 数据库
	public static SQLiteDatabase sqldb = null;

	boolean bDebug = false;
	public static boolean bTrival = true;

	// 自动下载的最大词数
	private int TivalNumber = 100;

	/**
	 * 0 pauses the background download; the thread ends if the pause lasts through its whole wait.
	 */
	public static int isRunning = 1;
	public static int order = 0;

	//
	// 下载MP3文件
	//
	public boolean downloadMP3File(String word) {
		if (word == null || word.length() == 0)
			return false;

		String first = word.substring(0, 1).toLowerCase();
		String filePath = "wordsand/sound/" + first; // wordsand/sound/a
		String fileName = word.toLowerCase() + ".mp3"; // a.mp3
		String fileRoot = Environment.getExternalStorageDirectory() + ""; // sdcard
		String pathName = fileRoot + "/" + filePath + "/" + fileName; // sdcard/wordsand/sound/a/a.mp3
		File file = new File(pathName); // file of sdcard/wordsand/sound/a/a.mp3
		// An existing file counts as success with no network access.
		if (file.exists())
			return true;

		String uriAPI = null;
		// Phrases use a direct address; single words get their sound address scraped from a page.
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
			// mkdir makes one level only, so the parent folder is created before the letter
			// folder.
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
		}

		return true;
	}

	//
	// 得到英文单词
	//
	private String getEn(String word) {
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
				// 22 is the length of the marker text, so start lands just after it; the other
				// offsets of 17, 23 and 22 follow the same rule and must change with their
				// markers.
				start += 22;
				end = current.indexOf("</div>", start);
				urlText = current.substring(start, end);
				urlText = urlText.replaceAll("<[^>]+>", "");
				urlText = urlText.trim();
				// Newlines become separators before all whitespace is stripped, so line breaks
				// survive as "|".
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
					// Placeholders keep the highlight and break markers from being removed by the
					// tag stripping below; they are restored per line.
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
						// A heading line sets the part of speech for the example lines after it;
						// lines before any heading get a plain key tag.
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
				// Removes repeated forms while keeping the first order; pron is padded with spaces
				// so only whole words match, e.g. "runs ran runs" gives "runs ran".
				urlText = urlText.replaceAll(" +", " ");
				String pron = " ";
				String[] p = urlText.split(" ");
				for (String item : p) {
					if (item.length() == 0)
						continue;
					if (!pron.contains(" " + item + " ")) {
						pron += item + " ";
					}
				}
				urlText = pron.trim();
				if (urlText.length() > 0)
					ret += "<form>" + urlText + "</form>";
			}
		}

		// This lookup, the image and the sound downloads run even when the first page gave
		// nothing, and then the result has no word header.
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
		String code = URLEncoder.encode(cnChar).replaceAll("%", "Zdic");
		String url = "http://www.zdic.net/zd/zi/" + code + ".htm";
		String buf = "";
		try {
			buf = download(url, "utf-8");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zc = "";
		// Compound words are collected from the whole page, before it is cut down, each followed
		// by a comma.
		Pattern p = Pattern.compile("class=cz>(.*?)</A>");
		Matcher m = p.matcher(buf);
		while (m.find())
			zc += m.group(1) + ",";

		// A failed download leaves buf empty, so this returns "".
		int start = buf.indexOf("基本解释"), end;
		if (start == -1)
			return "";

		// The end markers are tried in this order; the first one found ends the section.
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
		// When several matches exist, the last one is kept.
		while (m.find())
			py = m.group(1).trim();

		p = Pattern.compile("<p class=\"zdct\\d\">(.*?)</p>");
		m = p.matcher(buf);
		while (m.find()) {
			String str = m.group(1);
			// Paragraphs with nested tags or numeric entities are skipped.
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

	void debug(String msg) {
		Log.v("flymessage", msg);
		// The file is appended only when bDebug is set; write errors are ignored.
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
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(3000); // 等待3秒再联网
				} catch (InterruptedException e1) {
				}

				if (!isNetOk())
					return;

				// Read once when the thread starts; changing the static flag later does not affect
				// this loop.
				Boolean bTrival = isTrival();

				int downcount = 0;
				while (true) {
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
						// Exits only after the whole pause wait, up to 11 checks 10 seconds apart,
						// with isRunning still 0. A resume caught on the last check also leaves kk
						// at 10 or more, so the isRunning recheck keeps the thread alive.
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
							// With TivalNumber 100, automatic download stops once 101 words have a
							// download time.
							if (count > TivalNumber) {
								return; // 超过数量则停止自动下载
							}
						} catch (Exception e) {
							break;
						}
					}

					String sql = "";
					// Only order values 0 to 3 set a query.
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
						// progress text is cleared.
						if (c.getCount() == 1) // 最后一个
							b.putString("what", "");
						msg.setData(b);
						handler.sendMessage(msg);

						// Closed before the network fetch so no cursor stays open during slow
						// downloads.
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
						// The row keeps a null time, so the same word is picked again after the
						// 30-second pause.
						if (xml == null) {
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
						// Appends to the stored xml; setting time removes the word from the
						// pending query and counts it toward the limit.
						sql = "update word set xml=xml||? , time=? where _id=?";

						try {
							sqldb.execSQL(sql, new Object[] { xml, now, id });
							downcount++;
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
				// A summary is sent only when more than one word was saved in this run.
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

	private String download(String strUrl) throws IOException {
		URL url = new URL(strUrl);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		InputStreamReader inStreamReader = new InputStreamReader(httpConn
				.getInputStream());
		BufferedReader bufReader = new BufferedReader(inStreamReader);

		String line = "", buf = "";
		// Each line gets "\n" back, since readLine strips line endings.
		while ((line = bufReader.readLine()) != null)
			buf += line + "\n";
		return buf;
	}

	//
	// 启动一个线程，检查网络上的版本信息
	//

	private void RunThread_CheckNewVersion() {
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					// Waits 9 seconds before the version check goes online.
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
				// Dots are removed before comparing, e.g. "1.2.3" becomes 123.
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
				// what = -2 marks this message as a new-version notice.
				msg.what = -2;
				handler.sendMessage(msg);
			}
		});
		background.start();
	}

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
				if (validday != null && validday.length() != 0
						&& !validday.equals("0")) {
					float vd = Float.parseFloat(validday);
					// For example, 200 days shows three stars and "(200天)".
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
						// Values between 1 and 5 days are cut to three characters, e.g. "2.3456"
						// shows as "2.3".
						if (validday.length() > 5)
							ret += " (" + validday.substring(0, 3) + "天)";
						else
							ret += " (" + validday + "天)";
					} else {
						// One day or less is shown in hours, e.g. 0.5 shows "12.00小时".
						DecimalFormat df = new DecimalFormat("0.00");
						ret += " (" + df.format(vd * 24) + "小时)";
					}
				}
				String history = "";
				sql = "select time,yn from record where _id=?"
						+ " order by time desc limit 3";
				cursor = sqldb.rawQuery(sql, new String[] { id });

				// Up to three records, newest first. Each span is measured to the next newer
				// record, the first to now, and entries are prepended so the text reads oldest to
				// newest. Spans of a day or more show the number of days with no unit.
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
							// One unreadable time drops the whole info text.
							return "";
						}
						span = (lasttime.getTime() - thistime.getTime()) / 1000; // 距离下一条记录时间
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
						}
						lastyn = cursor.getInt(cursor.getColumnIndex("yn"));
						String arrow;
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

}
