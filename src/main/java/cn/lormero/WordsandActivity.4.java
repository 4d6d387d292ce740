package cn.lormero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WordsandActivity extends Activity implements View.OnTouchListener,GestureDetector.OnGestureListener,TextToSpeech.OnInitListener{
	protected static String _id;
	public static SQLiteDatabase sqldb = null;
	public static String username="";      //空表示未登录，非空表示登录状态
	private MediaPlayer mplayer = new MediaPlayer();
	
	public static TextToSpeech tts=null;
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
     		         try
    		    	 {
    		             httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));									
    		    	     HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
    		    	     if(httpResponse.getStatusLine().getStatusCode()==200)
    		    	     {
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
     		         Toast.makeText(getBaseContext(), "完成进度上传:"+String.valueOf(cursor.getCount()), Toast.LENGTH_SHORT).show();
     		         Time mtime = new  Time();
     		         mtime.setToNow();
     		         String nowstring = mtime.format( "%Y-%m-%d %H:%M:%S" );	
    			     sql = "update word  set netsavetime='"+nowstring+"'";
    			     sqldb.execSQL(sql);  		        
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
			    		sql = sql.replace(" ", "%20");
			    		String url = "http://sync.vocabapp.example/sql.php?sql="+sql;
			    	   
			    		try {
			    			String res = download(url);
			    			String[] map2 = res.split("<\\|\\|>");
			    			sqldb.execSQL("begin;");
								Time mtime = new  Time();
								mtime.setToNow();
								String nowString = mtime.format("%Y-%m-%d %H:%M:%S");
							for(String mm :map2)
			    			{
			    				String[] tt = mm.split("<\\|>");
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
							Toast.makeText(getBaseContext(), "完成:"+String.valueOf(map2.length)+"条进度更新", Toast.LENGTH_SHORT).show(); 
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
    	if ((b & 0xFF) < 0x10)
    	hex.append("0");
    	hex.append(Integer.toHexString(b & 0xFF));
    	}
    	s = hex.toString();
    	return s;
    }
 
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
				    	String line = (lastline==null) ? br.readLine() : lastline;
				    	lastline = null;
				    	if (line==null) break;
				    	lineAry.add(line);
				    	
				    	String upWord = word.substring(0, 1).toUpperCase()+word.substring(1);
				    	if(  (line.contains(word)) ||  (line.contains(upWord)) )
				    	{
				    		 Pattern pattern = Pattern.compile( "\\b("+word+"|"+upWord+")(ing|ed|s){0,1}\\b" );
							 Matcher matcher = pattern.matcher(line);
							 if( matcher.find() )
							 {
								 if( filename.contains(".lrc") )
								 { 
									 String mp3file = filename.replace(".lrc", ".mp3");
									 File zz = new File(mp3file);
									if( zz.exists() )
									{
										lastline = br.readLine();
										if( (lastline!=null) && (line.contains("[")) && (line.contains("]")) && 
											                    (lastline.contains("[")) && (lastline.contains("]")))
										{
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
									 File zz = new File(mp4File);
									 if( zz.exists() )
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
								
								line = line.replaceAll("\\b("+word+"|"+upWord+")(ing|ed|s){0,1}\\b", "<u>"+matcher.group(0)+"</u>");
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
		    	   orgText.append(SearchOrgText(f2.getPath(),word)) ;
		       }
		    	if( count> 100) break;
		    }
		    return orgText.toString();
		}
	 
	  private void copyFile(InputStream in,OutputStream out) throws IOException
	   {
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	        out.write(buffer, 0, read);
	        }
	}
 
}
