package cn.lormero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WordsandActivity extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener, TextToSpeech.OnInitListener {
    protected static String _id;
    public static SQLiteDatabase sqldb = null;
    public static int PadMode = 1;
    public static int order = 0;
    public static boolean bMustInput = false;

    //以下皆是音频系统 声明
    public static TextToSpeech tts = null; // 创建播放器对象

    /**
     * At most 3 answers are fetched at the same time.
     */
    ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3); //核心线程数（不同时执行最大线程数）3条线程
    public Map<String, String> answerPool = new HashMap<String, String>();     //答案库 key＝＝id value==答案


    @Override
    @SuppressLint("NewApi")
    public void onInit(int status) {
        //TTS引擎初始化完成
        if (status == TextToSpeech.SUCCESS) {
            String szPackage = "com.iflytek.tts"; //讯飞 TTS 引擎
            // When the engine package is missing, tts is set to null, so other code must check for
            // null. Later setup failures only show a toast and keep tts.
            if (isPackageInstalled(szPackage) == false) {
                tts = null;
                return; //讯飞 TTS 引擎未安装
            }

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
        String jp = "";
        // A null input gives an empty string.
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
                // A line matches when its first character is the input character; the character at
                // index 2 is appended, and lines shorter than 3 characters are skipped.
                if (line.length() >= 3 && cnChar.equals(line.substring(0, 1))) {
                    jp = jp + line.substring(2, 3);
                    bFind = true;
                    break;
                }
            }
            // Unmatched characters add one space, and runs of them collapse, so two unknown
            // characters in a row give a single space.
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

        // Recognition runs only for this action code; every other event goes to super and is still
        // reported as consumed, since the method always returns true.
        if (event.getAction() == 0x6f) {
            DrawableView dv = (DrawableView) this.findViewById(R.id.drawView);
            if (PadMode == 1 && bMustInput && dv.m_strokeList != null)
            {
                RecognizeChar rc = new RecognizeChar();
                String cc = rc.Do(dv.m_strokeList);
                if (cc != null) {
                    if (cc.length() == 0) {
                        // An empty result with two or more strokes clears the pad; with a single
                        // stroke the strokes are kept so the next stroke is recognised together
                        // with it.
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
                        // "[back]" deletes one character only when the field is not empty; on an
                        // empty field nothing is appended, because "[back]" is longer than one
                        // character, but the strokes are still cleared.
                        if (cc.equals("[back]") && et.getText().length() > 0) {
                            ss = ss.substring(0, ss.length() - 1);
                            et.setText(ss);
                            dv.clearStrock(dv.m_strokeList.size() - 1);
                        } else if (cc.length() == 1) {
                            et.setText(et.getText() + cc);
                        }

                        // setText moves the caret, so it is put back at the end of the text.
                        et.setSelection(et.getText().toString().length());//光标位置准确
                        dv.m_strokeList.clear();
                    }
                }
            }
        }
        return true;
    }

    ArrayList<String> GetBingImage(String word, int page, int count) {
        ArrayList<String> imgAry = new ArrayList<String>();
        // The network check comes before the cache lookup, so offline calls return an empty list
        // even when URLs are stored.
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
            int pos1 = xml.indexOf("src=\"", pos2);
            if (pos1 == -1) break;
            // Skips the 5 characters of src=" to reach the start of the URL.
            pos1 += 5;
            pos2 = xml.indexOf("\"", pos1);
            if (pos2 == -1) break;
            String imgUrl = xml.substring(pos1, pos2);
            imgAry.add(imgUrl);
            sqlSave += imgUrl + ",";
        }

        if (sqlSave.length() > 0) {
            // The trailing comma is dropped and the list is wrapped in an img tag and appended to
            // xml, so the next call reads it from the cache.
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
     * Builds the ids to prefetch: the current id first, then overdue words, new words in the
     * chosen order, reviewed words without a next time, and words with validday over 30. Each
     * later query runs only while the list has fewer than 6 ids, so it can end up longer than 6.
     */
    private void RunThread_MakeAnswer(String nowId)        // 准备后台下一行答案！
    {
        ArrayList<String> waitAry = new ArrayList<String>();
        waitAry.add(0, nowId);                            //当前Id 第一位

        Time tt = new Time();
        tt.setToNow();
        String now = tt.format("%Y-%m-%d %H:%M:%S");            //获取当前时间！
        // The fixed-width, zero-padded time format makes string comparison match time order.
        String sql = "select _id from word where sel='1' and nexttime<'" + now + "' order by nexttime desc limit 4";
        Cursor cursor = sqldb.rawQuery(sql, new String[]{});    //询问数据库，将 _id 逐个放入 waitAry
        if (cursor.moveToFirst()) {
            do {
                // In a do-while, continue jumps to moveToNext(), so skipping the current id still
                // moves the cursor on.
                if (cursor.getString(0).equals(nowId)) continue;
                waitAry.add(cursor.getString(0));                //将 _id 添加到数组
            } while (cursor.moveToNext());
            cursor.close();
        }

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
                cursor.close();
            }
        }

        if (waitAry.size() < 6) {
            sql = "select _id from word where sel='1' and time is not null and lasttime is not null and nexttime is null limit 3";
            cursor = sqldb.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0).equals(nowId)) continue;
                    waitAry.add(cursor.getString(0));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        if (waitAry.size() < 6) {
            sql = "select _id from word where sel='1' and time is not null and lasttime is not null and validday > 30 order by lasttime limit 3";
            cursor = sqldb.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0).equals(nowId)) continue;
                    waitAry.add(cursor.getString(0));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        // Ids that already have an answer are not fetched again.
        for (String id : waitAry) {
            if (answerPool.containsKey(id))
                continue;
            final String index = id;
            fixedThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    String thisIndex = index;
                    String answer = getAnswer(thisIndex, null);    //answer <answer><mean>n.&amp;vi.游泳</mean> <cli><exm>We went for a swim after lunch.</exm></cli></answer>
                    answerPool.put(thisIndex, answer);
                    // Only the answer for the id now shown sends -1 to the handler.
                    if (thisIndex.equals(_id)) {
                        handler.sendEmptyMessage(-1);
                    }
                }
            });
            try {
                // Waits 100 ms between submissions to stagger the fetches.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        return;
    }
}
