package cn.lormero;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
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
import java.io.File;
import java.io.IOException;

/**
 * Main study screen. It shows a word with yes/no buttons, a drawing pad, an explanation web view,
 * clip playback and speech, and keeps its settings in static fields loaded from the "config"
 * preferences.
 */
public class WordsandActivity extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener,
        TextToSpeech.OnInitListener {

    protected static String _id;
    protected static String _key;
    public static SQLiteDatabase sqldb = null;
    public static int isRunning = 1;
    public static int baseSpan = 15;
    public static float factor = 3.2f;
    public static int order = 0;
    public static int firstShow = 0;
    public static boolean bMustInput = false;
    static boolean bEnen = false;
    public static String _selSubject = "";
    public static float _WebHeightFactor = 0.0f;
    public static String username = "";
    public static TextToSpeech tts = null;
    Typeface mFaceAnsi;
    Typeface mFaceUtf8;
    private GestureDetector mGestureDetector;
    int scHeight;
    private int theme;
    boolean bDebug = false;
    private int _phase = 0;
    private String _JianPin = null;
    CountDownTimer timer = null;
    int maxCountdown = 17;
    int replyTime = 0;
    VideoView videoPlayer = null;
    private MediaPlayer mplayer = new MediaPlayer();
    /**
     * Clears the handwriting pad.
     */
    private View.OnClickListener button_listener_imgClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DrawableView dv = (DrawableView) WordsandActivity.this.findViewById(R.id.drawView);
            dv.clearView();
        }
    };
    Boolean hasMeasured = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, or the layout
        // inflates with the default theme. A stored 0 leaves the default.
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

                 // The listener stays registered and runs before every draw. The flag makes Init
                 // run only once, after the view has its size. Returning true lets the draw go
                 // ahead.
                 if (! hasMeasured) {

                 hasMeasured = true;
                 dv.Init();

                 }
                 return true;

                 }

      });
        
        String debugFile = Environment.getExternalStorageDirectory().getPath() + "/wordsand/debug";
        File debugF = new File(debugFile);
        // Debug mode is switched on just by the presence of this file on external storage.
        if (debugF.exists()) bDebug = true;
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN ); 
        
        // isRunning starts at 1 and grows with every creation of this activity.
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
      
        // These preference defaults replace the field initializers each time onCreate runs. For
        // example, baseSpan becomes 10, not 15, when nothing is stored.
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
        // The web view takes a share of the screen minus 150 px. For example, a 1280 px screen
        // with factor 1/3 gives (1280-150)/3 = 376 px.
        lp.height = (int) ((scHeight - 150) * _WebHeightFactor);
        web.setLayoutParams(lp);

        web.setBackgroundColor(Color.parseColor("#333333")); //Do Not transparent
        
        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        float vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        // Clip volume follows the ring volume as a ratio. For example, 5 of a maximum of 7 gives
        // about 0.71.
        mplayer.setVolume(vol / maxVol, vol / maxVol);  
        
        // links in the web view carry commands in tags: play audio/video clips, add or reset words
        web.setWebViewClient(new WebViewClient() {
        
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	String mp3file;
            	String  start,end;
            	int startms = 0,endms = 0;
                // Each tag test is a separate if, so one link can play a clip and also add or
                // reset a word. Returning true keeps the web view from navigating to the link.
                if (url.contains("<mp3file>")  ){
                	mp3file = getTag(url, "mp3file");
                	start = getTag(url, "start");
                	end = getTag(url, "end");
                	String[] tt = start.split(":");
                	if (tt.length == 2 ){
                		// Times are "m:s" or "h:m:s", and fields may be fractional. For example,
                		// "1:02.5" gives (1*60 + 2.5)*1000 = 62500 ms and "1:00:05" gives 3605000
                		// ms. Any other field count drops the link without playing.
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
                    	// Playback starts one second before the clip and the timer runs one second
                    	// longer, so it stops at the end time. For example, with start 62500 and
                    	// end 70000 it seeks to 61500 and stops 8500 ms later.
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
                    // The file and time range are stored on the movie button so it can replay the
                    // same clip later.
                    ImageButton btn = (ImageButton) WordsandActivity.this.findViewById(R.id.btnImgPlayMovie);
                    btn.setTag(R.id.videofilename,moviefile);
                    btn.setTag(R.id.startms, new Integer(startms));
                    btn.setTag(R.id.endms, new Integer(endms));
                    
                    ImageButton btn1 = (ImageButton) WordsandActivity.this.findViewById(R.id.btnImgPlayMark);
                    btn1.setTag(R.id.md5,md5);
                    String sql = "select * from mark where key=? and  md5=?";
                    Cursor cursor = sqldb.rawQuery(sql, new String[] {_key, md5});
                // The star shows whether a mark row already exists for the current word and this
                // md5.
                if (cursor.moveToFirst() ){
                	btn1.setImageResource(android.R.drawable.btn_star_big_on);
                	}else{
                    btn1.setImageResource(android.R.drawable.btn_star_big_off);
                }
                    LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_DrawBox);
                    ViewGroup.LayoutParams lpvv = ll.getLayoutParams();
                    // Setting the draw box width to 0 makes room for the video.
                    lpvv.width = 0;
                    ll.setLayoutParams(lpvv);                    
                    
                	videoPlayer.setVideoPath(moviefile);
                    
                    videoPlayer.requestFocus();
                	// Unlike the audio case there is no one-second lead-in, so the video pauses
                	// about one second after the end time.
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
                	// Doubling single quotes keeps the word inside the SQL string literal.
                	String sqlWord = joinWord.replaceAll("'", "''");
                	String sql = "insert into word(key,subject) values('" + sqlWord+"','eng')";
                	// Any insert failure is ignored, and the toast is shown either way.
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
                	// A reset word becomes due 30 seconds from now. The zero-padded fixed-width
                	// format makes string order match time order.
                	int span = 30000;
                	nt.set(now.toMillis(true) + span);
                	String nexttime = nt.format("%Y-%m-%d %H:%M:%S");
                	String sql = "update word set validday=0 , nexttime='" + nexttime +"' where _key='" + sqlWord + "'";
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
        // Free space in MB is available blocks times block size. For example, 1000 blocks of 4096
        // bytes is about 3.9 MB, which is under the 5 MB warning limit.
        float freesizeMB = statfs.getAvailableBlocks() * blocSize /1024.0f/1024.0f;
        
        if (freesizeMB<5){
            Toast.makeText(getBaseContext(), "现在剩余空间只有 " + String.valueOf((int)freesizeMB) + " M ,\r\n建议预留更多存储空间", Toast.LENGTH_LONG).show();
        }
        // The database is opened only if the files were copied to external storage.
        if (!copyTextFileToSDcard()){
            Toast.makeText(getBaseContext(), "sdcard 创建目录失败,请检查可用存储空间大小", Toast.LENGTH_LONG).show();
        }else{
            initSql();
            if (sqldb!=null){
            	RunThread_Download();
            	// selectOne returns a word id or a negative marker. "-1" opens the import screen,
            	// "-2" shows a purchase link, "-3" shows the next due time, and "-4" disables the
            	// buttons while data downloads.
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

                	// Because nexttime uses the fixed "%Y-%m-%d %H:%M:%S" form, the string minimum
                	// is the earliest due time.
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

					// Both answer buttons are disabled before the question is shown.
					showQuestion(_id);       
					
					// make an answer
					
	                RunThread_MakeAnswer(_id);
	                play(null);
	                
	                ((TextView)findViewById(R.id.info)).setText(getInfo(_id));
	                ((TextView)findViewById(R.id.allInfo)).setText(getAllInfo());
	
	                ((TextView)findViewById(R.id.textViewWord)).setOnTouchListener(this);
	                this.mGestureDetector = new GestureDetector(this);
	                // This activity receives the speech engine's init callback.
	                tts = new TextToSpeech(this, this);
	        
	                // countdown on the "yes" button; in phase 1 the word is revealed letter by letter as hints
	                timer = new CountDownTimer((maxCountdown+1)*1000,1000L) {
	        			public void onTick(long millisUntilFinished) {
	        				replyTime += 1;
	        				if ( (_phase==1)) {
	            				// In phase 1, hints grow over time. At tick 6 every letter is
	            				// masked, at tick 11 the first letter is shown, and at tick 16 the
	            				// first two are shown. For "apple" this gives "*****", "a****",
	            				// "ap***".
	            				if (replyTime == 6 ){
	    	                		WebView web = (WebView)findViewById(R.id.web);
	    	                		web.loadData("", "text/html", "UTF-8");
	    	                		
	    	                		String body = "**********************";
	    	    			        body = body.substring(0,_key.length());
	    	    			        
	    	                        StringBuffer sb = new StringBuffer(body);  
	    	                        for (int i=0;i<_key.length();i++) {   
	    	                            // Spaces in the key are copied into the mask, so word
	    	                            // breaks stay visible. For example, "ice cream" at tick 11
	    	                            // shows "i** *****".
	    	                            if (_key.charAt(i) == ' ')   
	    	                            {   sb.setCharAt(i, ' ');   
	    	                            }   
	    	                        }  
	    	                        body = sb.toString();
	    	                		web.loadDataWithBaseURL("about:blank", "<body style=\"color:#FFffff;background:#333333;\">"+body+"</body>", "text/html", "UTF-8", "");
	                		
	                		}else if (replyTime == 11){
	                			// Keys of three characters or fewer never get letter hints, only
	                			// the full mask.
	                			if (_key.length()>3 ){
	        	                		WebView web = (WebView)findViewById(R.id.web);
	        	                		web.loadData("", "text/html", "UTF-8");
	        	                		String body = "**********************";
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
	        	                		String body = "**********************";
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
	        				int pos = orgText.indexOf('(');
	        				if (pos>=0){
	        					// This cuts at pos-1, dropping the space before "(" as well, so "X
	        					// (12)" becomes "X" before the new count is appended.
	        					orgText = orgText.substring(0,pos-1);
	        				}
	        				btnYes.setText(orgText + " (" + String.valueOf(maxCountdown-replyTime) + ")");
	        			}
	        			public void onFinish() {
	        				
	        			}
	        		}.start();
	        		// Starting the service and clearing this app's notifications happens on every
	        		// normal start.
	        		startService(new Intent(this,MyService.class));
	        		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        		notificationManager.cancelAll();

	    			
	    			final EditText et = (EditText) findViewById(R.id.editText);
	    			et.addTextChangedListener(new TextWatcher(){
	    				  public void afterTextChanged(Editable s) {
	    					  if (s.length()<=0 || _JianPin.length()==0) return;
	 		    			  String input = s.toString();
	 		    			  // A match is either the whole hint string or a space-delimited token
	 		    			  // inside it. With " ab cd ", typing "cd" matches but typing "c" does
	 		    			  // not.
	 		    			  if (input.equals(_JianPin) || (_JianPin.contains(" "+input+" "))){
	 	    			          // _JianPin is cleared before et.setText(""), so the watcher call
	 	    			          // that setText triggers returns at the length check.
	 	    			          _JianPin = "";
	 	    			          et.setText("");
	 	    			          InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	 	    			          imm.hideSoftInputFromWindow(WordsandActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	 	    			          et.setVisibility(View.GONE);
	 	    			          Button btn = (Button)findViewById(R.id.btnYes);
	 	    			          // With must-input on, the yes button is only enabled once the
	 	    			          // correct input is typed, and it is enabled before the click is
	 	    			          // simulated.
	 	    			          if (bMustInput) ((Button) findViewById(R.id.btnYes)).setEnabled(true);
	 	    			          btn.performClick();

		    			          // In phase 0, a correct typed answer halves the counted reply
		    			          // time, e.g. 10 becomes 5, after the click has been handled.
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
                	Time endTime = new Time();
                	endTime.setToNow();
                	
                	String today = endTime.format("%Y-%m-%d");
                	// The first launch of a day inserts a count of 1. When that insert throws, the
                	// existing row for the day is incremented instead.
                	String sql = "insert into usage(day, count) values('" + today + "','1' )";
                	try{
                		sqldb.execSQL(sql);
                	}catch(Exception e){
                		try{
                        	sql = "update usage set count=count+1 where day='" + today+"'";
                        	sqldb.execSQL(sql);
                		}catch(Exception eee){
                			
                		}
                	}      
                	         	                	
                	videoPlayer = (VideoView)findViewById(R.id.videoView1);
                	 // The controller and the video view are linked to each other so the controls
                	 // act on this player.
                	 MediaController mediaco = new MediaController(this);
                     videoPlayer.setMediaController(mediaco);
                     mediaco.setMediaPlayer(videoPlayer);
                     
                     
      		    	// The version check runs last, only after a word was shown.
      		    	RunThread_CheckNewVersion();
                }
            }
            
        }
        	
    }
    

}
