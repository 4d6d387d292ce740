package cn.lormero;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordsandActivity extends Activity 
	implements View.OnTouchListener,GestureDetector.OnGestureListener,TextToSpeech.OnInitListener
{
	public static SQLiteDatabase sqldb = null;
	
	protected static String _id;
	protected static String _key;
	
	protected boolean bFirst = true;
	public Map<String,String> answerPool = new HashMap<String,String>(); 
	private GestureDetector mGestureDetector;
	
	CountDownTimer timer = null;
	
	Time startTime = new Time();
	public static boolean bTrival = true;
	public static int isRunning = 1; 
	
	private MediaPlayer mplayer = new MediaPlayer();
	
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg)
		{
		  String mString=(String)msg.obj;
		  Toast.makeText(getApplicationContext(), mString, Toast.LENGTH_SHORT).show();  
		}
	};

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
        long usetime = (t2-t1)/1000;
        
        String today = endTime.format("%Y-%m-%d");
        String sql="insert into usage(day, usetime ) values('"
        				+ today
        				+ "','" + String.valueOf(usetime)
        				+ "' )";
        try
        {
    	    sqldb.execSQL(sql);
        }
        catch (Exception e)
        {
        	try
        	{
	        	sql="update usage set usetime=usetime+" 
	        				+ String.valueOf(usetime)
	        				+ "  where day='" + today + "'";
	    	    sqldb.execSQL(sql);
        	}
        	catch (Exception e1) {
			}
        }
        
	}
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
				    	WordsandActivity._id = null;
				    	bFirst = false;
						Button btnYes = (Button)findViewById(R.id.btnYes);
						btnYes.performClick();
						//如果之前处理过，则需要删除
						answerPool.remove(_id);
					}
	    			
	    		})
	            .setPositiveButton("跳过", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						//设置成跳过
				    	String sql = "update word set sel=0 where _id="+WordsandActivity._id;
				    	sqldb.execSQL(sql);
				    	WordsandActivity._id = null;
				    	bFirst = false;
						Button btnYes = (Button)findViewById(R.id.btnYes);
						btnYes.performClick();
						//如果之前处理过，则需要删除
						answerPool.remove(_id);
					}
				})
	            .show();
	    }
	};

	private View.OnClickListener onBtnPlay =new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			
			mplayer.setVolume(vol/maxVol, vol/maxVol);
	    	play(null);
	    }
	};
	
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
     			sqldb.execSQL("CREATE table usage"
						+ "(_id integer " 
						+", day DATETIME unique"
						+", usetime int"
						+", count integer"
						+")");
     			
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
 	
 	
	private String getCnWord(String cnword){
		String url1 ="http://hanyu.iciba.com/hy/"+URLEncoder.encode(cnword);            
	

		String tag1="";
		String tag2="";
        String ret=null;
        
        String buf;
        try {
    		buf = download(url1, null);
    		int start = buf.indexOf("url=");
    		if ( start==-1 )
    			return null;
    		
    		start+=4;
    		int end = buf.indexOf("\"",start);
    		if ( end==-1)
    			return null;
    		
    		String url2 = "http://hanyu.iciba.com"+buf.subSequence(start,end);
    		
    		buf = download(url2, null);
    		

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
	
	private String getTagAll(String buf, String tag1, String tag2)
	{
 		String s=null;
    	int start = buf.indexOf(tag1);
    	if ( start != -1 )
    	{
  				start+=tag1.length();
    		int end = buf.lastIndexOf(tag2);
        	if ( end != -1 && end>start)
	    		s = buf.substring(start,end);
    	}	
		return s;
	}
	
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
	
	
	private String delTag(String buf, String tag)
	{
		StringBuffer sb = new StringBuffer(buf);
		int p1 = sb.indexOf("<"+tag+">");
		int p2 = sb.indexOf("</"+tag+">");
		if ( p1>=0 && p2>=0 )
            sb.delete(p1,p2);
		return sb.toString();
	}
	
	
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
		    }
		    return ;
		  } 
	  }
}
