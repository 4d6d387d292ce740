/*
 * Runs a spelling dictation over the word table: the user ticks units (distinct tag values), and
 * Start builds a playlist repeating each word repeatTime times, with its def meaning after the
 * first copy. Playback is a message loop on _handler: each message 1 plays playlist[index] and
 * advances index; the next message comes from the wait timer, started when a sound file ends or
 * fails, or from TTS finishing a meaning. After the last item the user ticks correct words, and
 * Check Answer records each unticked one through saveError and can replay just those. Repeat and
 * wait counts persist in the config preferences.
 */
package cn.lormero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Dictation extends Activity  implements TextToSpeech.OnInitListener ,TextToSpeech.OnUtteranceCompletedListener
{
	/**
	 * Set to null by onInit on any setup failure; the playback loop then leaves meanings silent
	 * and lets the wait timer advance instead.
	 */
	private TextToSpeech tts;
	
	private ArrayAdapter<String> listAdapter;
	/**
	 * Tags currently ticked in the unit list, kept in step by the item click listener; Start reads
	 * it to choose which rows to load.
	 */
	ArrayList<String> unitSet;
	/**
	 * Items to be heard in order, words and meanings mixed; index points at the next one to play.
	 */
	ArrayList<String> playlist = new ArrayList<String>();
	/**
	 * Each word once per database row of the chosen units, in play order; it feeds the answer list
	 * and the right and wrong counts.
	 */
	ArrayList<String> wordlist = new ArrayList<String>();
	
	private MediaPlayer mplayer = new MediaPlayer();
	protected boolean bPause = false;
	/**
	 * -1 when no run is active; otherwise the next playlist position, so during playback it is one
	 * past the item being heard.
	 */
	int index = -1;
	
	//等待时间
	CountDownTimer timer =null;
	
	//等待时间,重复次数
	protected int waitTime=3;
	int repeatTime=2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictation);
	
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        unitSet = new ArrayList<String>();
        
        Button btnOk = (Button)findViewById(R.id.buttonDictationOk);
        btnOk.setOnClickListener(onBtnOk);
        
        Button btnStart = (Button)findViewById(R.id.buttonStartDictation);
        btnStart.setOnClickListener(onBtnStart);
        
        Button btnPause = (Button)findViewById(R.id.buttonDictationPause);
        btnPause.setOnClickListener(onBtnPause);
        
        Button btnNext = (Button)findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(onBtnNext);
        
        Button btnCheckAnswer = (Button)findViewById(R.id.buttonCheckAnswer);
        btnCheckAnswer.setOnClickListener(onBtnCheckAnswer);
        ((Button)findViewById(R.id.buttonCheckAnswer)).setVisibility(View.GONE);
        
        // Values saved by the last successful Start override the field defaults; when nothing is
        // saved both fall back to 2.
        SharedPreferences pres = getSharedPreferences("config", MODE_PRIVATE);
        repeatTime= pres.getInt("repeattime", 2);
        waitTime= pres.getInt("waittime", 2);
        
        EditText editTimes= (EditText)findViewById(R.id.editTextRepeatTime);
        editTimes.setText(String.valueOf(repeatTime));
        
        EditText editWaits= (EditText)findViewById(R.id.editTextWaitTime);
        editWaits.setText(String.valueOf(waitTime));
        
        
        ArrayList<String> unitList = new ArrayList<String>();
        
        // Grouping by tag yields one row per distinct tag.
        String strSql = "select tag from word group by tag";
        if(WordsandActivity.sqldb!=null)
		{
	        Cursor cursor=WordsandActivity.sqldb.rawQuery(strSql,new String[]{ });
		    if (cursor.moveToFirst()) 
		    {
		    	do 
		    	{
		    		 String strTag = cursor.getString(0).trim();
		    		 // In a do-while, continue jumps to the moveToNext test, so a blank tag is
		    		 // skipped without ending the loop.
		    		 if(strTag.length()==0)
		    			 continue;
	                
		    		 unitList.add(cursor.getString(0));
		    	} while (cursor.moveToNext());
		    	 
		    	cursor.close();
		    	
		       if(unitList.size()==0)
		       {
		    	   Toast toast = Toast.makeText(getBaseContext(), "当前词库没有包含单元或课程标记，不能进行听写", Toast.LENGTH_SHORT);
		           toast.show(); 
		       }
		       else
		       {
			       listAdapter = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_list_item_checked,unitList);
			       ListView listView = (ListView)findViewById(R.id.listViewUnit);
			       listView.setAdapter(listAdapter);
			       listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			       listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
			       {
			            public void onItemClick(AdapterView<?> parent, View item,
			                                    int position, long id) 
			            {
			              String strLabel = listAdapter.getItem(position);
			              
			              CheckedTextView ctv  = (CheckedTextView)item;
			              
			              // The check mark is flipped by hand below, and unitSet gains or loses
			              // the label to match the mark it is about to get.
			              if(ctv.isChecked()==false)
			              {
			            	  unitSet.add(strLabel);
			              }
			              else
			            	  unitSet.remove(strLabel);
			              
			              ctv.setChecked(!ctv.isChecked());
			              
			            }
			       });
			       
			       mplayer.setOnCompletionListener(onPlayerStop);
			       // The timer length is read from waitTime here, once; a new wait value entered
			       // at Start is saved and only used when this screen is created again. Its finish
			       // posts message 1 so the next item plays on the main thread.
			       timer = new CountDownTimer(waitTime*1000, 1000)
			        {
			            public void onTick(long millisUntilFinished) 
			            {
			            }
			            public void onFinish() 
			            {             
			            	_handler.sendEmptyMessage(1); 
			            }
			        };
		       
			       // TTS is only created when units exist; onInit later decides whether it stays
			       // usable.
			       tts = new TextToSpeech(this, this);
		       }
		    }
		}
       
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dropping pending messages and cancelling the timer keeps the loop from running after
		// teardown; timer and tts stay null when no unit was found, hence the checks.
		_handler.removeMessages(1);
		if(timer!=null) timer.cancel();
		mplayer.release();
		if(tts!=null) tts.shutdown();
	}
	
	// move on to the next item once the spoken text has finished
	public void onUtteranceCompleted(String uttId) 
	{
	     // Called when an utterance with an id ends, on a thread other than the main one; the
	     // message hands control back to _handler, which plays the next item at once with no wait.
	     _handler.sendEmptyMessage(1);  
	}
	
	public Handler _handler = new Handler() 
    {
         @SuppressLint("NewApi")
		public void handleMessage(Message msg) 
         { 
        	 if(msg.what==1)
        	 {
        		 // While paused, messages are dropped, so the chain stops after the current sound;
        		 // unpausing posts a new message to resume.
        		 if(bPause==false)
                 {
                         if(index!=-1&&index<playlist.size())
                         {
                         		// Stopping, resetting and cancelling first lets an early message,
                         		// from Next or resume, cut off whatever is still playing or
                         		// waiting.
                         		mplayer.stop();
                         		mplayer.reset();
                         		timer.cancel();
                         		
                         		String strPlay = playlist.get(index);
                         		boolean bCn=false;
                         		// Any character above U+0080 marks the item as a meaning: "猫" goes
                         		// to TTS, while "apple" is played from a sound file.
                         		for(char c:strPlay.toCharArray())
                            	{
                            		if(c>'\u0080')
                            		{
                            			bCn=true;
                            		}
                            	}
                         		
                         		if(bCn==true)
                         		{
                         			// Without TTS the meaning is skipped and the wait timer moves the
                         			// run on.
                         			if(tts==null) timer.start();
                         			else {
                         			tts.setEngineByPackageName("com.iflytek.tts");
                         			
                         			HashMap<String, String> map = new HashMap<String, String>();
                         			// Android reports utterance completion only for speech given
                         			// an utterance id, so this id is what drives
                         			// onUtteranceCompleted.
                         			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringIdCn");
                         			
                         			tts.setLanguage(Locale.CHINESE);
                         			tts.speak(strPlay, TextToSpeech.QUEUE_FLUSH, map);
                         			}
                         		}
                         		else
                         		{
                         			
		                         	try 
		                         	{
		                         		// Sound files are grouped by lower-cased first letter:
		                         		// "Apple" maps to /mnt/sdcard/wordsand/sound/a/apple.mp3.
		                         		String strPath="/mnt/sdcard/wordsand/sound/"+strPlay.substring(0,1).toLowerCase()+"/"+strPlay.toLowerCase()+".mp3";  
		                         		mplayer.setDataSource(strPath);
		                         		mplayer.prepare();
		                         	}
		                         	catch (IllegalArgumentException e) 
		                         	{
		                         		Log.v("flymessage", e.toString());
		                         	}
		                         	catch (IllegalStateException e) 
		                         	{
		                         		Log.v("flymessage", e.toString());
		                         	}
		                         	catch (IOException e) 
		                         	{
		                         		Log.v("flymessage", e.toString());
		                         		// no sound file: the wait timer moves the run on
		                         		timer.start();
		                         	}
		                         	mplayer.start();                         			
                         		}
                         		
                         		// index advances as soon as playback begins, so the progress bar
                         		// counts items started, e.g. 1 of 5 while the first is heard.
                         		index++;
                                 ProgressBar progBar =(ProgressBar)findViewById(R.id.progressBarDictaion);
                                 progBar.setProgress(index);
                         }
                         else
                         {
                                 // Reached when index is -1 or past the last item; the finish also
                                 // runs the OK step by clicking its button.
                                 Toast toast=Toast.makeText(getBaseContext(), "听写完成,请核对答案。", Toast.LENGTH_SHORT);
                                 toast.show();
                                 ((Button)findViewById(R.id.buttonDictationOk)).performClick();
                         }
                 }
        	 }
            
         } 
    }; 
	
	/**
	 * Returns the text between the first <tag> and the next </tag>, e.g. buf "<def>猫</def>" with
	 * tag "def" gives "猫"; a null buf or either tag missing gives null.
	 */
	private String getTag(String buf,String tag)
	  {
		  String strResult=null;
		  if(buf==null) return strResult;
		  String strtag="<"+tag+">";
		  String strtagend="</"+tag+">";
		  
		  int nPos=buf.indexOf(strtag);
		  if(nPos==-1) return null;
		  
		  nPos+=strtag.length();
		  int nPosend=buf.indexOf(strtagend, nPos);
		  if(nPosend==-1) return null;
		  
		  strResult=buf.substring(nPos, nPosend);
		  
		  return strResult;
	  }
	
	/**
	 * A NameNotFoundException for the name counts as not installed.
	 */
	boolean isPackageInstalled(String packagename) 
	{
	    PackageManager pm = getBaseContext().getPackageManager();  
	    try 
	    {
	    	PackageInfo pi = pm.getPackageInfo(packagename, 0);
	        if (pi != null) 
	        {
	            return true;
	        }
	        else
	        	return false;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        return false;
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) 
	{
		  String pkgSpeaker="com.iflytek.tts";
		  if (status == TextToSpeech.SUCCESS) 
		  {
			  // The speech engine must be this package; if it is absent, cannot be selected, or
			  // lacks Chinese, tts becomes null and meanings are passed over by the wait timer.
			  if(isPackageInstalled(pkgSpeaker)==false)
              {
                   Toast.makeText(this, "请安装 讯飞TTS 语音引擎。" , Toast.LENGTH_LONG).show();
                   tts=null;
              }
			  else
			  {
				  int result=tts.setEngineByPackageName(pkgSpeaker);
				  if(result==TextToSpeech.ERROR) 
				  {
			            Toast.makeText(this, "setEngineByPackage(com.iflytek.tts) Error", Toast.LENGTH_LONG).show();
			            tts=null;
			            return;
			      }
				  
			      result = tts.setLanguage(Locale.CHINESE);
			      if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) 
			      {
			    	 Toast.makeText(this, " 讯飞TTS数据包或语言种类缺失。" , Toast.LENGTH_LONG).show();
			         tts=null;
			      }
			      else
			      {
			    	  // Only on full success does speech completion feed back into the playback
			    	  // loop.
			    	  tts.setOnUtteranceCompletedListener(this);
			      }
			  }
		  		
          } 
		  else tts=null;
	}
	
	private View.OnClickListener onBtnStart = new View.OnClickListener() 
    { 
    	public void onClick(View v) 
    	{
    		// Each Start rebuilds both lists from scratch.
    		playlist.clear();
    		wordlist.clear();
    		
    		if(unitSet.size()==0)
	    	{
	    		Toast toast=Toast.makeText(getBaseContext(), "请选择听写单元或课程", Toast.LENGTH_SHORT);
	    		toast.show();
	    		return ;
       		}
    		
    		EditText editRepeatTimes = (EditText)findViewById(R.id.editTextRepeatTime);
    		// Empty or non-numeric text keeps the value in use.
    		try{
    		repeatTime=Integer.valueOf(editRepeatTimes.getText().toString());
    		}catch ( NumberFormatException  ex ){ex.printStackTrace(); }
    		
    		EditText editWaits= (EditText)findViewById(R.id.editTextWaitTime);
    		try{
    		waitTime=Integer.valueOf(editWaits.getText().toString());
    		}catch ( NumberFormatException  ex ){ex.printStackTrace(); }
    		
    		LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout_dictSetting);
    		// Hides the unit and settings panel for the length of the run.
    		layout.setVisibility(View.GONE);
    		
    		//从数据库提取
    			for(String strTag :unitSet)
    	    	{
	    			// Each unit takes the words of its own tag.
	    			String strSql = "select key,xml from word where tag=?";
			    	     Cursor cursor=WordsandActivity.sqldb.rawQuery(strSql,new String[]{ strTag });
			    	     if (cursor.moveToFirst()) 
			    	     {
		    	 	   		while (true) 
		    	 	   		{
		    	 	   			String strKey = cursor.getString(0);
		    	 	   			String strXml= cursor.getString(1);
		    	 	   			String strChinese = getTag(strXml,"def");
	    					    
	    					    // With repeatTime 2, key "cat" and def "猫" the playlist gets cat,
	    					    // 猫, cat; a missing or empty def leaves the meaning out, and
	    					    // repeatTime 0 adds nothing to playlist though the word still
	    					    // enters wordlist.
	    					    for (int nFor = 0; nFor < repeatTime; nFor++)
	    					    {
	    					    	playlist.add(strKey);
	    					    	if(nFor==0&&strChinese!=null&&strChinese.length()>0)
	    					    	{
	    					    		playlist.add(strChinese);
	    					    	}
	    					    }
                             
	    					    wordlist.add(strKey);
	    					    
			    	 	       if (cursor.moveToNext()==false) break;
			    	 	   } 
			    	 	   cursor.close();
		    			}
    			}
    		
    		// Empty when the chosen units had no rows or the repeat count is zero or less.
    		if(playlist.size()==0)
    		{
    			Toast toast=Toast.makeText(getBaseContext(), "没有需要听写的单词", Toast.LENGTH_SHORT);
	    		toast.show();
	    		return;
    		}
    		
    		  mplayer.reset();
              ProgressBar progBar =(ProgressBar)findViewById(R.id.progressBarDictaion);
              progBar.setMax(playlist.size());
              
              // Setting index to 0 and posting one message starts the chain; the settings are
              // saved only after a start that has items.
              index=0;
              Dictation.this._handler.sendEmptyMessage(1); 
              
              Toast toast=Toast.makeText(getBaseContext(), "听写开始", Toast.LENGTH_SHORT);
              toast.show(); 
              
             SharedPreferences pres = getSharedPreferences("config", MODE_PRIVATE);
  	 		 SharedPreferences.Editor editor = pres.edit();
  	 		editor.putInt("repeattime", repeatTime);
  	 	    editor.putInt("waittime", waitTime);
  	 	 	editor.commit();
              
         	} 
         };
         
     
     private View.OnClickListener onBtnPause = new View.OnClickListener() 
     { 
    	public void onClick(View v) 
    	{
            bPause=!bPause;
            
            if(bPause)
                   ((Button)findViewById(R.id.buttonDictationPause)).setText("继续");
            else
            {
                   ((Button)findViewById(R.id.buttonDictationPause)).setText("暂停");
                   _handler.sendEmptyMessage(1);
            }
         } 
     
	  };
	  
	  private View.OnClickListener onBtnNext = new View.OnClickListener() 
	     { 
	    	public void onClick(View v) 
	    	{
	    		// Moves index past every following copy of the item due next: with cat, 猫, cat,
	    		// dog and index 2, index becomes 3 (dog). If all remaining items equal it, index
	    		// stays and that item plays now.
	    		if(index<0||index>=playlist.size()) return ;
	    		String strName=playlist.get(index);
	    		for(int nI=index;nI<playlist.size();nI++)
	    		{
	    			if(playlist.get(nI).equals(strName)==false) 
	    			{
	    				index=nI;
	    				break;
	    			}
	    		}
	    		
	    		_handler.sendEmptyMessage(1);
	    		
	         } 
	     
		  };
		  
		  //添加播放完成后的处理程序
		  MediaPlayer.OnCompletionListener onPlayerStop = new MediaPlayer.OnCompletionListener() 
		  {
		   public void onCompletion(MediaPlayer mp) {
			   // After a sound file ends, the wait timer gives time to write the word before its
			   // finish posts the next message.
			   timer.start();
		   }
		  };
		  
		  private View.OnClickListener onBtnOk = new View.OnClickListener() 
	      { 
	    	public void onClick(View v) 
	    	{
	    		// index -1 marks the run over, so Next does nothing; the answer list shows
	    		// wordlist for the user to tick the words written correctly.
	    		index = -1;
	            listAdapter = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_list_item_checked,wordlist);
	            ListView listView = (ListView)findViewById(R.id.listViewWord);
	            listView.setAdapter(listAdapter);
	            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);   
	           
	            ((Button)findViewById(R.id.buttonDictationOk)).setVisibility(View.INVISIBLE);
	            ((Button)findViewById(R.id.buttonDictationPause)).setVisibility(View.INVISIBLE);
	            ((Button)findViewById(R.id.buttonCheckAnswer)).setVisibility(View.VISIBLE);
	            
	            ((TextView)findViewById(R.id.textViewDictiationHeader)).setText("请核对答案");
	            
	            listView.setVisibility(View.VISIBLE);
	         } 
	      };
	      
	      
	      
	      private View.OnClickListener onBtnCheckAnswer = new View.OnClickListener() 
	      { 
	    	public void onClick(View v) 
	    	{
	    		// The copy starts as every word and loses one occurrence per ticked row, so a word
	    		// listed twice and ticked once still counts as wrong once.
	    		final ArrayList<String> errList = (ArrayList<String>)wordlist.clone(); 
	    		
	    		ListView lView =(ListView)findViewById(R.id.listViewWord);
	    		lView.setVisibility(View.VISIBLE);
	    		SparseBooleanArray sbArray =lView.getCheckedItemPositions();
	    		for (int i = 0; i < sbArray.size(); i++) 
	    		{    
	 	           if (sbArray.valueAt(i))
	 	           {
	 	        	   String strKey = lView.getAdapter().getItem(sbArray.keyAt(i)).toString();
			 	       errList.remove(strKey);
	 	           }
	 		          
	 	        }
	    		
	    		if(errList.size()>0)
	    		{
	    			for( String strKey : errList)
	    			{
	    				saveError(strKey);
	    			}
	    			
    			     //Builder对象
    			     AlertDialog.Builder builder = new AlertDialog.Builder(Dictation.this); 
    			     //参数都是设置Alertdialog的属性
    			      builder.setTitle("是否重新听写错误单词?")
    			        .setMessage("对："+String.valueOf(wordlist.size()-errList.size())+" 错："+String.valueOf(errList.size()))
    			        .setNegativeButton("暂时不用", null)
    			        .setPositiveButton("开始听写", new DialogInterface.OnClickListener()
    			        {
    			          public void onClick(DialogInterface dialog, int which) 
    			          {
    			        	// The retry round plays only the wrong words, repeatTime times each
    			        	// and without meanings, and the next OK lists only them.
    			        	wordlist=(ArrayList<String>)errList.clone(); 
    			        	playlist.clear();
    			        	for( String strKey : wordlist)
    			 	 	    {
    			        		for(int k=0;k<repeatTime;k++)
    			        		{
	    			 	        	playlist.add(strKey);
    			        		}
    			 	 	    }
	    		              
    			        	((Button)findViewById(R.id.buttonDictationOk)).setVisibility(View.VISIBLE);
    			            ((Button)findViewById(R.id.buttonDictationPause)).setVisibility(View.VISIBLE);
    			            ((Button)findViewById(R.id.buttonCheckAnswer)).setVisibility(View.INVISIBLE);
    			            ((ListView)findViewById(R.id.listViewWord)).setVisibility(View.GONE);
    			            
    			            ProgressBar progBar =(ProgressBar)findViewById(R.id.progressBarDictaion);
    			            progBar.setMax(playlist.size());
    			            progBar.setProgress(0);
    			            
    			            index = 0;
    			            Dictation.this._handler.sendEmptyMessage(1); 
    			          }
    			        })
    			       .show();//.show()用来构建Alertdialog并显示出来
	    		}
	    		else
	    		{
	    			Toast toast=Toast.makeText(getBaseContext(), "全部正确", Toast.LENGTH_SHORT);
	           		toast.show();
	    		}
	         } 
	      
	      // Marks the word row for early review: lasttime becomes now and nexttime now plus 30
	      // seconds, with a fixed validday and phase 1; a key with no row updates nothing and
	      // database errors are ignored.
	      private void saveError(String strKey)
	      {
				double validday;
				Time time;
				String now,next ;
				time = new Time();
				time.setToNow();
				now=time.format("%Y-%m-%d %H:%M:%S");
				Time timetemp = new Time();
				timetemp.set(time.toMillis(true)+30*1000);
				next=timetemp.format("%Y-%m-%d %H:%M:%S"); 
				validday = 0.000347;
					
				ContentValues cv = new ContentValues();
				cv.put("lasttime", now);
				cv.put("nexttime",next);
				cv.put("validday", validday);
				cv.put("phase", 1);
		
				String[] args = {strKey}; 
				try
				{
					WordsandActivity.sqldb.update("word", cv, "key=?", args);
				}
				catch (Exception ex)
				{
						
				}
	      }
	      };

}
