package cn.lormero;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WordsandActivity extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener,
		TextToSpeech.OnInitListener {

	public static SQLiteDatabase sqldb = null;
	
	public static boolean bTrival = true;
	public static int order = 0;
	public static boolean bMustInput = false;
	
	public static String _selSubject = "";

	private int TivalNumber = 100;
	public int _wordType = 0; // 0:new word,1:due in timer task,2:in review,3:assessed for review

	private boolean copyTextFileToSDcard() {
		
		AssetManager am = getAssets();

		String[] files = null;
		try {
			files = am.list("books");
		} catch (IOException e) {
		}
		// Concatenation turns the storage root File into its path string.
		String SDCard = "" + Environment.getExternalStorageDirectory(); 
		File wordand_path = new File(SDCard + "/wordsand/");
		if (!wordand_path.exists()) {
			boolean b3 = wordand_path.mkdirs();
			if (!b3) {
				// The only failure reported: the base folder could not be created.
				return false;
			}
		}

		// Copying happens only when the folder is absent, so existing files on external storage
		// are never overwritten and a second run copies nothing.
		File path = new File(SDCard + "/wordsand/text/");
		if (!path.exists()) {
			path.mkdir();
			for (String filename : files) {

				if (!filename.endsWith(".txt"))
					continue;

				File f = new File(SDCard + "/wordsand/text/" + filename);
				if (!f.exists()) { 
					try {
						InputStream in = am.open(filename);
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
				// Known book assets are stored under their Chinese display names.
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
	 * Returns a word _id, or a code: "-1" when no word is selected, "-4" when no selected word has
	 * a time, "-2" when the trial limit is reached, "-3" when nothing is due. _wordType is set
	 * only when an _id is returned.
	 */
	public String selectOne() { 

		String sql = "select count(_id) from word where sel='1'";
		Cursor cur = sqldb.rawQuery(sql, new String[0]);
		if (!cur.moveToFirst())
			return "-1";

		int iCnt = cur.getInt(0);
		if (iCnt == 0)
			return "-1";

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

			// Days since the earliest firsttime in the whole table, rounded. With more than
			// TivalNumber (100) scheduled words and more than 7 days, for example 101 words and 8
			// days, "-2" is returned.
			sql = "select  round (julianday('now') - julianday( min(firsttime) )) from word ";
			cur = sqldb.rawQuery(sql, new String[0]);
			if (!cur.moveToFirst())
				return "-1";
			int day = cur.getInt(0);
			cur.close();

			if (iCnt > TivalNumber && day > 7)
				return "-2";
			
		}
		
		String subject = "";
		String[] subjectArgs = new String[0];
		// An empty _selSubject means all subjects; otherwise the single ? in every later query is
		// bound to it.
		if( !_selSubject.equals("") ){
			subject = " and subject=? ";
			subjectArgs = new String[] { _selSubject };
		}
		Time t = new Time();
		t.setToNow();
		String now = t.format("%Y-%m-%d %H:%M:%S");
		// task1, get the next word to learn in a definite timer task.
		sql = "select _id from word where sel='1' " + subject + " and nexttime<'" + now + "' order by nexttime desc limit 1";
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
		// An empty string means no row matched.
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
		// After the registration screen returns, the title is marked as the full version once
		// isTrival() is false.
		if (requestCode == 7788)
		{
			if (!isTrival()) {
				this.setTitle(getString(R.string.app_name)
						+ getString(R.string.app_version)
						+ " (正式版)");
			}
		}
		
		if(requestCode == 5566)
		{
			EditText myEdit = (EditText) findViewById(R.id.editText);
			// Mandatory typing disables the Yes button and shows the edit field; otherwise the
			// field is hidden.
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
}
