/*
 * Plays up to 50 selected words, alternating each word's recorded sound with a spoken Chinese
 * definition. The start button queries the shared database into playlist, and _handler then drives
 * the sequence. Message 1 advances index and plays the word's mp3; the player's completion posts
 * message 0, which looks up and speaks the definition; the speech engine's completion posts
 * message 1 again. When the speech engine could not be set up, tts is null and message 0 skips
 * straight to the next sound.
 */
package cn.lormero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Listen extends Activity implements SensorEventListener,TextToSpeech.OnInitListener,TextToSpeech.OnUtteranceCompletedListener {

private MediaPlayer mplayer = new MediaPlayer();
List<String> playlist = new ArrayList<String>();
/**
 * Position in playlist of the word being played; message 1 increments it before using it.
 */
int index=0;
/**
 * onInit sets this to null when the required engine is missing or lacks Chinese data, which
 * switches playback to sounds only.
 */
TextToSpeech tts = null;
	
/**
 * Returns true only when the package manager finds the package name; a lookup that throws counts
 * as not installed.
 */
boolean isPackageInstalled(String packageName) {
    boolean installed = false;
    PackageManager packageManager = getBaseContext().getPackageManager();
    try {
        PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
        if(pi != null) {
            installed = true;
        }
    } catch(PackageManager.NameNotFoundException e) {
        installed = false;
    }
    return installed;
}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listen);
        Button btn = (Button)findViewById(R.id.btnStartListen);
    	btn.setOnClickListener(onStartListen);
    	btn = (Button)findViewById(R.id.btnStopListen);
    	btn.setOnClickListener(onStopListen);
    	
        // Engine setup finishes asynchronously, and onInit receives the result.
        tts = new TextToSpeech(this,this);
        mplayer.setOnCompletionListener(onPlayerStop);
    }


	private View.OnClickListener onStartListen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		Time t = new Time();
		t.setToNow();
        t.format("%Y-%m-%d");
		// Picks selected words with validday below 3, lowest validday first and, among equals, the
		// latest lasttime first, at most 50.
		String sql = "select key from word where sel='1' and validday<3 order by validday , lasttime desc  limit 50";
		Cursor cursor;
		try{
			cursor = WordsandActivity.sqldb.rawQuery(sql , new String[]{});
		}
		catch(Exception e){
			return;
		}
		// With no rows, the list and the display stay unchanged and nothing plays.
		if(cursor.moveToFirst()){
			String textListen = "";
			do{
				String key = cursor.getString(0);
				playlist.add(key);
				textListen = textListen + key + "\r\n";
			}while(cursor.moveToNext());
			TextView tv = (TextView)findViewById(R.id.textListen);
			tv.setText(textListen);
			mplayer.reset();
			// Stepping back one means message 1, which increments first, plays the current index;
			// from 0 it plays the first word.
			index--;
			_handler.sendEmptyMessage(1);
		}
		cursor.close();
		}
	};
	
	private View.OnClickListener onStopListen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resetting index to 0 makes the next start begin at the first word, and the empty
			// list makes any pending message 0 return at once.
			mplayer.stop();
			playlist.clear();
			index=0;
		}
	};
	
    MediaPlayer.OnCompletionListener onPlayerStop = new MediaPlayer.OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp) {
			_handler.sendEmptyMessage(0);
		}
	};
	
	public Handler _handler = new Handler(){
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg){
			// Message 0 means the sound for playlist[index] has ended, so its definition is spoken
			// next.
			if(msg.what==0){
				if(playlist.size()==0)
					return;
				// without the speech engine the next word's sound follows at once
				if(tts==null){
					_handler.sendEmptyMessage(1);
					return;
				}
				String key = playlist.get(index);
				String sql = "select xml from word where key = ?";
				Cursor cursor;
				try {
					cursor = WordsandActivity.sqldb.rawQuery(sql , new String[]{key});
				}catch (Exception e) {
					return;
				}
				if(cursor.moveToFirst()==false)
				{
					cursor.close();
					return;
				}
				String xml = cursor.getString(0);
				cursor.close();
				// The definition is the text of the def tag in the word's stored xml. An empty
				// one, like a failed query or a missing row above, ends the sequence because no
				// further message is posted.
				String chinese = ((CrashApplication)getApplicationContext()).getTag(xml,"def").trim();
				if(chinese.length()==0)
					return;
				// A long definition is cut at the highest separator found at positions 10 down to
				// 2. Example: in a 14-character text whose only separator is a comma at position
				// 3, only the first three characters are kept. With no separator in that range,
				// the text stays whole.
				if(chinese.length()>11){
					for(int i=10;i>1;i--){
						if(chinese.charAt(i)==',' || chinese.charAt(i)=='，' || chinese.charAt(i)==';' || chinese.charAt(i)=='；' || chinese.charAt(i)=='\r' ||chinese.charAt(i)=='\n'|| chinese.charAt(i)==' ' ||chinese.charAt(i)=='.'){
							chinese = chinese.substring(0,i);
							break;
						}
					}
				}
	            tts.setEngineByPackageName("com.iflytek.tts");
	            HashMap<String, String> params = new HashMap<String, String>();
	            // The utterance id is what makes the engine call onUtteranceCompleted when speech
	            // ends, which continues the sequence.
	            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringIdCn");
	            tts.setLanguage(Locale.CHINESE);
	            tts.speak(chinese, TextToSpeech.QUEUE_FLUSH, params);
			}
			// Message 1 advances to the next word and plays its mp3, whose path uses the word's
			// first letter and the word itself in lowercase. Past the end of the list nothing
			// plays, which ends the sequence.
			if(msg.what==1){
				index++;
				if(index < playlist.size()){
			        mplayer.stop();
			        mplayer.reset();
			        try {
			        	String key = playlist.get(index);	
						mplayer.setDataSource("/mnt/sdcard/wordsand/sound/" + key.substring(0, 1).toLowerCase()+"/"+key.toLowerCase()+".mp3");
						mplayer.prepare();
					} catch (IllegalArgumentException e) {
					} catch (IllegalStateException e) {
					} catch (IOException e) {
						// no sound file: go on as if it had played
						_handler.sendEmptyMessage(0);
						return;
					}
			        mplayer.start();
				}
			}
			
		}
	};
	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) {
		// The engine is kept only when its package is installed, can be selected and supports
		// Chinese; a missing package or missing language data sets tts to null.
		if (status == TextToSpeech.SUCCESS){
			String packageName = "com.iflytek.tts";
			if (!isPackageInstalled(packageName)) {
				Toast.makeText(this, "请安装 讯飞TTS 语音引擎。", Toast.LENGTH_LONG).show();
				tts = null;
			} else {
				int result;
				// TTS引擎设置为 “com.iflytek.tts”
				result = tts.setEngineByPackageName(packageName);
				if (result == TextToSpeech.ERROR) {
					Toast.makeText(this, "setEngineByPackage(com.iflytek.tts) Error", Toast.LENGTH_LONG).show();
				} else {
					// 判断 :讯飞语音合成数据库 是否存在
					result = tts.setLanguage(Locale.CHINESE);
					if((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)){
						Toast.makeText(this," 讯飞TTS数据包或语言种类缺失。",Toast.LENGTH_LONG).show();
				    	tts = null;
					} else{
						// 设置语音读完时的事件监听
						tts.setOnUtteranceCompletedListener(this);
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
	}
	
    protected void onDestroy() {
    	super.onDestroy();
		if(tts!=null)
			tts.shutdown();
    }

    /**
     * The speech engine calls this when an utterance ends; posting to _handler moves the next step
     * onto the thread that created the handler.
     */
    public void onUtteranceCompleted(String id){
		_handler.sendEmptyMessage(1);    	
    }
}
