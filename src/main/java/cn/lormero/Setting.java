/*
 * Shows and saves the study settings kept in static fields of WordsandActivity. onCreate copies
 * the current values into the form: spacing base, factor, order, first-shown field, theme, input
 * flags and subject choice. The OK listener reads the form back, then treats a text box as a
 * command line. Fixed commands toggle a debug marker file, rename a folder, copy the database to
 * or from a backup, or store text sizes; other input is a web-height factor or a raw SQL query
 * whose rows are printed. When the box is empty or holds a factor, the listener writes the form to
 * the statics and to the "config" preferences and closes. SUBJECT, bookViewHolder and
 * SubjectArrayAdapter back the checkable subject list, and copyFile serves the backup and restore
 * commands.
 */
package cn.lormero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Setting extends Activity {
	/**
	 * Stays null when sqldb is null or the grouped query yields fewer than two subjects, because
	 * onCreate returns before creating it; the OK listener checks for null and then saves an empty
	 * subject.
	 */
	private ArrayAdapter<SUBJECT> listAdapter=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// ADJUST_PAN pans the window so the focused field stays above the soft keyboard instead of
		// resizing the layout.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		EditText baseSpanEdit =(EditText) findViewById(R.id.Setting_BaseSpan);
		baseSpanEdit.setText( String.valueOf( WordsandActivity.baseSpan));
		EditText factorEdit =(EditText) findViewById(R.id.Setting_Factor);
		factorEdit.setText( String.valueOf( WordsandActivity.factor));
		Button btn = (Button) findViewById(R.id.Setting_btnOk);
		btn.setOnClickListener(button_listener_ok);
		// Order codes 0 to 3 map to the normal, random, reverse and frq radios, the same codes the
		// OK listener writes back; a value outside that range leaves all four unchecked.
		int order=WordsandActivity.order;
		boolean normalOn=false;
		boolean randomOn=false;
		boolean reverseOn=false;
		boolean frqOn=false;
		if (order==0)
			normalOn=true;
		if (order==1)
			randomOn=true;
		if (order==2)
			reverseOn=true;
		if (order==3)
			frqOn=true;
		RadioButton radioBtn = (RadioButton) findViewById(R.id.Setting_order_normal);
		radioBtn.setChecked(normalOn);
		radioBtn = (RadioButton) findViewById(R.id.Setting_order_random);
		radioBtn.setChecked(randomOn);
		radioBtn = (RadioButton) findViewById(R.id.Setting_order_reverse);
		radioBtn.setChecked(reverseOn);
		radioBtn = (RadioButton) findViewById(R.id.Setting_order_frq);
		radioBtn.setChecked(frqOn);
		// First-shown codes 0 to 3 select the Eng, Chn, Pron and Example radios; any other value
		// checks none of them.
		int firstshow=WordsandActivity.firstShow;
		if (firstshow==0) {
			radioBtn = (RadioButton) findViewById(R.id.radioButton_firstEng);
			radioBtn.setChecked(true);
		}
		if (firstshow==1) {
			radioBtn = (RadioButton) findViewById(R.id.radioButton_firstChn);
			radioBtn.setChecked(true);
		}
		if (firstshow==2) {
			radioBtn = (RadioButton) findViewById(R.id.radioButton_firstPron);
			radioBtn.setChecked(true);
		}
		if (firstshow==3) {
			radioBtn = (RadioButton) findViewById(R.id.radioButton_firstExample);
			radioBtn.setChecked(true);
		}
		// Mode 0 is MODE_PRIVATE. The theme is stored as a style resource id, so only Theme_Light
		// or Theme_Black selects a radio; a missing key or another value leaves the layout's
		// default.
		SharedPreferences pres  = this.getSharedPreferences("config", 0); 
		if (pres.contains("theme")) {
			int theme=pres.getInt("theme",0);
			if (theme==android.R.style.Theme_Light)
				((RadioButton) findViewById(R.id.radio_Theme_Light)).setChecked(true);
			if (theme==android.R.style.Theme_Black)
				((RadioButton) findViewById(R.id.radio_Theme_Night)).setChecked(true);			
		}
		if (WordsandActivity.bMustInput) {
			CheckBox checkBox = (CheckBox) findViewById(R.id.checkMustInput);
			checkBox.setChecked(true);
		}
		if (WordsandActivity.bEnen) {
			CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxEnen);
			checkBox.setChecked(true);
		}
		// 科目列表
		 ArrayList<SUBJECT> subjectList = new ArrayList<SUBJECT>();
		 // Grouping by subject yields one row per distinct subject name.
		 String sql="select subject from word group by subject";
		 // Without a database the method returns here, after the form fields are filled, so
		 // listAdapter stays null and no subject list is shown.
		 if (WordsandActivity.sqldb==null) return ;
		 Cursor cursor = WordsandActivity.sqldb .rawQuery(sql,new String[]{});
		 // The list is built only when there are at least two subjects; with one or none the
		 // method returns, and a later save stores an empty subject.
		 if (cursor.moveToFirst()&&cursor.getCount()>1)
		 {
			 do {
			  String subject= cursor.getString(0);
			  // An empty _selSubject marks no row; otherwise only the row whose name equals it
			  // starts checked, e.g. _selSubject "A" checks row "A" alone.
			  boolean sel= WordsandActivity._selSubject.equals("")?false:WordsandActivity._selSubject.equals(subject);
			  subjectList.add(new SUBJECT(subject,sel));
			 }while (cursor.moveToNext());
		 }else
		 {
			 return;
		 }
		 this.listAdapter = new SubjectArrayAdapter(this, subjectList);
		 ListView listView = (ListView) findViewById(R.id.listView_subject);
		 listView.setAdapter(listAdapter);
		 // Tapping the row body flips the SUBJECT model, then syncs the row's check box through
		 // the holder that the adapter stored as the row tag.
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos,  long id) {
				 SUBJECT theSubject=listAdapter.getItem(pos);
				 theSubject.toggleChecked();
				 bookViewHolder viewHolder = (bookViewHolder) v.getTag();
				 viewHolder.getCheckBox().setChecked(theSubject.isChecked());				 
			}
		 });			
	}
    /**
     * Reads the whole form into locals first, then dispatches on the command box; the statics and
     * preferences are written only at the end of the fall-through path.
     */
    private View.OnClickListener button_listener_ok = new View.OnClickListener() 
    {  
        @Override  
        public void onClick(View v) {  
        	EditText baseSpanEdit =(EditText) findViewById(R.id.Setting_BaseSpan);
        	String baseSpanText=baseSpanEdit.getText().toString();
        	EditText factorEdit =(EditText) findViewById(R.id.Setting_Factor);
        	String factorText=factorEdit.getText().toString();
            int order=0;
            if (((RadioButton) findViewById(R.id.Setting_order_normal)).isChecked()) order=0;
            if (((RadioButton) findViewById(R.id.Setting_order_random)).isChecked()) order=1;
            if (((RadioButton) findViewById(R.id.Setting_order_reverse)).isChecked()) order=2;
            if (((RadioButton) findViewById(R.id.Setting_order_frq)).isChecked()) order=3;
            int firstshow=0;
            if (((RadioButton) findViewById(R.id.radioButton_firstEng)).isChecked()) firstshow=0;
            if (((RadioButton) findViewById(R.id.radioButton_firstChn)).isChecked()) firstshow=1;
            if (((RadioButton) findViewById(R.id.radioButton_firstPron)).isChecked()) firstshow=2;
            if (((RadioButton) findViewById(R.id.radioButton_firstExample)).isChecked()) firstshow=3;
            int theme=0;
            if (((RadioButton) findViewById(R.id.radio_Theme_Light)).isChecked()) theme=android.R.style.Theme_Light;
            if (((RadioButton) findViewById(R.id.radio_Theme_Night)).isChecked()) 	theme=android.R.style.Theme_Black;
            boolean bMustInput=false;
            boolean bEnen=false;
            if (((CheckBox) findViewById(R.id.checkMustInput)).isChecked()) 	bMustInput=true;
            if (((CheckBox) findViewById(R.id.checkBoxEnen)).isChecked()) 	bEnen=true;
            // Starting from the current values lets a parse failure keep them. baseSpan is parsed
            // first, so text "7" and "x" gives baseSpan 7 with the old factor, while an invalid
            // baseSpan skips the factor parse entirely.
            int baseSpan=WordsandActivity.baseSpan;
            float factor=WordsandActivity.factor;
        	try{
        	baseSpan=Integer.valueOf(baseSpanText);
        	factor	=Float.valueOf(factorText);
        	}catch ( NumberFormatException  ex ){ex.printStackTrace(); }
        	String selSubject="";
        	// Each checked row overwrites selSubject, so the saved name is the last checked row in
        	// list order; with none checked it stays "".
        	if (listAdapter!=null){
        		for (int i=0;i<listAdapter.getCount();i++) {
        			if (listAdapter.getItem(i).isChecked())
        			selSubject=listAdapter.getItem(i).getName();
        		}
        	}
        	//Sql 输入框：可输入命令，或执行查询语句
        	EditText editText=(EditText)findViewById(R.id.Setting_Sql);
        	// Trimmed so that commands typed with surrounding spaces still match exactly. Every
        	// command branch skips the save block, so the study keeps its values.
        	String sql=editText.getText().toString().trim();
        	// Only the marker file's presence matters; a failed createNewFile is ignored and the
        	// message is shown anyway.
        	if (sql.equals("debug on")) {
        		String fn=Environment.getExternalStorageDirectory().getPath()+"/wordsand/debug";
            	File file=new File(fn);
        		try {
            		file.createNewFile();
            	}catch (IOException e) {}
            	TextView tx=(TextView)Setting.this.findViewById(R.id.textResult);
	        	tx.setText("调试模式已开启");
        	}else
        	if (sql.equals("debug off")) {
        		String fn=Environment.getExternalStorageDirectory().getPath()+"/wordsand/debug";
            	File file=new File(fn);
            	// The result of delete is ignored, so the message appears even when no marker
            	// existed.
            	file.delete();
            	TextView tx=(TextView)Setting.this.findViewById(R.id.textResult);
	        	tx.setText("调试模式已关闭");
        	}else	         	                             
        	if (sql.equals("hide on")) {
	        	//功能设置：将 xxx 目录改名为隐藏目录
	            String path =Environment.getExternalStorageDirectory().getPath()+"/wordsand/xxx/";  
	            String pathnew = Environment.getExternalStorageDirectory().getPath()+"/wordsand/.xxx/";  
	            File file_old = new File(path);  
	            File file_new = new File(pathnew);  
	            TextView tx=(TextView)Setting.this.findViewById(R.id.textResult);
	            // renameTo returns false when, for example, the source folder is missing, and the
	            // outcome is shown as ok or failed.
	            if (file_old.renameTo(file_new )) {
	                tx.setText("ok");
	            }else
	            	{tx.setText("failed");}
        	}else if (sql.equals("hide off")) {
	        	//功能设置：取消 xxx 目录的隐藏
	            String path =Environment.getExternalStorageDirectory().getPath()+"/wordsand/.xxx/";  
	            String pathnew = Environment.getExternalStorageDirectory().getPath()+"/wordsand/xxx/";  
	            File file_old = new File(path);  
	            File file_new = new File(pathnew);  
	            TextView tx=(TextView)Setting.this.findViewById(R.id.textResult);
	            if (file_old.renameTo(file_new )) {
	                tx.setText("ok");
	            } else {
	                tx.setText("failed");
	            }
        	}else if (sql.equals("backup")) {
	        	//功能设置：备份数据库文件
	            String oldFileName =Environment.getExternalStorageDirectory().getPath()+"/wordsand/wordsand.db";
	            String newFileName =Environment.getExternalStorageDirectory().getPath()+"/wordsand/wordsand.bak";
	        	// copyFile returns false when the source file is missing or the copy throws, which
	        	// selects the failure text.
	        	Toast.makeText(Setting.this.getBaseContext(),copyFile(oldFileName,newFileName)?"buckup ok":"backup failed", Toast.LENGTH_SHORT).show();

        	}else	if (sql.equals("restore")) {
	        	//功能设置：恢复数据库文件
	            String oldFileName =Environment.getExternalStorageDirectory().getPath()+"/wordsand/wordsand.bak";
	            String newFileName =Environment.getExternalStorageDirectory().getPath()+"/wordsand/wordsand.db";
	        	Toast.makeText(Setting.this.getBaseContext(),copyFile(oldFileName,newFileName)?"restore ok":"restore failed", Toast.LENGTH_SHORT).show();
 
        	}else	if (sql.indexOf("headsize")==0) {
        		//功能设置：修改单词Head的尺寸
	        	int start=sql.indexOf("=");
	        	if (start>0) {
	        		String t=sql.substring(start+1);
	        		try{
	        		int textsize=Integer.parseInt(t);
		        	SharedPreferences pres  = Setting.this.getSharedPreferences("config", 0); 
		        	SharedPreferences.Editor editor = pres.edit();
		        	editor.putInt("headsize", textsize); 
		        	editor.commit(); 
	        		}catch ( NumberFormatException  ex ){ex.printStackTrace(); }
	        	}
	        	// Finishing here skips the save block, so form changes made alongside this command
	        	// are dropped.
	        	Setting.this.finish();
        	}else if (sql.indexOf("pronsize")==0) {
        		//功能设置：修改单词音标发音区域的尺寸
	        	int start=sql.indexOf("=");
	        	if (start>0) {
	        		String t=sql.substring(start+1);
	        		try{
	        		int textsize=Integer.parseInt(t);
		        	SharedPreferences pres  = Setting.this.getSharedPreferences("config", 0); 
		        	SharedPreferences.Editor editor = pres.edit();
		        	editor.putInt("pronsize", textsize); 
		        	editor.commit(); 
	        		}catch ( NumberFormatException  ex ){ex.printStackTrace(); }
	        	}
	        	Setting.this.finish();
            }else {
            	//以 0 开头的输入作为网页高度系数
            	if (sql!=null&&sql.length()>0&&sql.charAt(0)=='0') {
            		try{
            		WordsandActivity._WebHeightFactor=Float.valueOf(sql);
            		}catch ( NumberFormatException  ex ){ex.printStackTrace(); }

            	}else if (!sql.equals("")){
            		try{
			        	// Any other non-empty text runs as a raw query; each column value is
			        	// followed by " , " and each row ends with CRLF, so a row (a, b) prints "a
			        	// , b , " and a line break.
			        	Cursor cursor= WordsandActivity.sqldb.rawQuery(sql,new String[]{});
			        	String ss="";
			        	if (cursor.moveToFirst()) {
				        	do{
				        		int i;
				        		for (i=0;i<cursor.getColumnCount();i++){
				        		  String item=cursor.getString(i);
				        		  ss+=item+" , ";
				        		}
				        		ss+="\r\n";
				        	}while( cursor.moveToNext());
			        	}
			        	cursor.close();
			        	TextView tv=(TextView)Setting.this.findViewById(R.id.textResult);
			        	tv.setText(ss);
			        	// Returning here keeps the form unsaved; any failure, such as bad SQL, is
			        	// shown as a long toast and also returns.
			        	return;
            		}catch(Exception ex)
            		{
            			String ss=ex.toString();
			          	Toast.makeText(Setting.this.getBaseContext(), ss, Toast.LENGTH_LONG).show();
			          	return;
            		}
            	}
		        // The difference of Julian days, rounded, counts the days since the earliest
		        // firsttime; an earliest entry 6.6 days ago gives 7, which exceeds the 5-day limit
		        // below.
		        sql="select  round (julianday('now') - julianday( min(firsttime) )) from word " ;
		        Cursor cursor= WordsandActivity.sqldb.rawQuery(sql,new String[]{});
		        // The aggregate query returns a single row, whose first column is read as the day
		        // count.
		        if (cursor.moveToFirst()) {
		        	int days=cursor.getInt(0);
		        	cursor.close();
		        	// Settings are saved only outside trial mode or within the first 5 days.
		        	// Otherwise the dialog is shown and the study keeps its old values.
		        	if (!WordsandActivity.bTrival||days<=5)	 {
		        	WordsandActivity.baseSpan=baseSpan;
		        	WordsandActivity.factor=factor;
		        	WordsandActivity.order=order;
		        	WordsandActivity.firstShow=firstshow;
		        	WordsandActivity._selSubject=selSubject;
			        WordsandActivity.bMustInput=bMustInput;
			        WordsandActivity.bEnen=bEnen;
		        	SharedPreferences pres  = Setting.this.getSharedPreferences("config", 0); 
		        	SharedPreferences.Editor editor = pres.edit();
		        	editor.putInt("basespan", WordsandActivity.baseSpan); 
		        	editor.putFloat("factor", WordsandActivity.factor); 
		        	editor.putInt("order",order); 
		        	editor.putInt("firstshow",firstshow); 
		        	editor.putBoolean("mustinput",bMustInput); 
		        	editor.putBoolean("enen",bEnen); 
		        	editor.putString("subject", WordsandActivity._selSubject);
		        	// _WebHeightFactor is written on every save, including one set by a '0'
		        	// command above.
		        	editor.putFloat("WebHeightFactor", WordsandActivity._WebHeightFactor);
		        	// theme stays 0 when neither radio is checked, and onCreate then selects no
		        	// theme radio.
		        	editor.putInt("theme",theme); 
		        	editor.commit();  
		        	Setting.this.finish();
		        	}else{
			        	// The negative button only dismisses the dialog; the positive one opens a
			        	// web page through an ACTION_VIEW intent.
			        	new   AlertDialog.Builder( 
			        			Setting. this 
			           ).setTitle("此版本目前不能更改设置" ) 
			           .setMessage("是否升级到正式版？ ") 
			           .setNegativeButton("暂时不用", null) 
			           .setPositiveButton("去看看" ,  
			              new  DialogInterface.OnClickListener() {  
			                 @Override                
			                 public   void  onClick(DialogInterface dialog, int which) { 
			       					Intent intent = new Intent();   
			       					intent.setAction( "android.intent.action.VIEW"    ); 
			       					 Uri  content_url =  Uri.parse( 
			       					 "http://shop.example/android/buy.html" ); 
			       					 intent.setData(content_url ); 
			       					Setting.this.startActivity( intent); 

			                 } 
			              }).show(); 
		        
		        	}
		        }
            }
        }
    };  
	/**
	 * List model for one subject; orgCheck keeps the starting state so isChanged can tell whether
	 * the user altered it.
	 */
	static	class SUBJECT{
		private String name="";
	    private boolean checked = false;
	    private int bookid=-1;
	    private boolean orgCheck;
	    public SUBJECT(String name,boolean checked) {
	      this.name = name;
	      this.checked = checked;
	      this.orgCheck=checked;
	    }
	    public String getName(){
	    	return name;
	    }
	    public boolean isChecked() {
	      return checked;
	    }
	    public boolean isChanged() {
	      // XOR is true only when the current state differs from the start, so a row toggled twice
	      // reports false.
	      return checked^orgCheck;
	    }
	    public int getBookID(){
	    	return bookid;
	    }
	    public void setChecked(boolean checked) {
	      this.checked = checked;
	    }
	    public String toString() {
	      return name;
	    }
	    public void toggleChecked() {
	      checked = !checked;
	    }
	}
	/**
	 * Caches a row's views and is stored as the row's tag, so reused rows skip findViewById.
	 */
	private static class bookViewHolder{
	    private CheckBox checkBox;
	    private TextView textView;
	    public bookViewHolder(TextView textView, CheckBox checkBox) {
	      this.checkBox = checkBox;
	      this.textView = textView;
	    }
	    public CheckBox getCheckBox() {
	      return checkBox;
	    }
	    public TextView getTextView() {
	      return textView;
	    }
	  }
	/**
	 * Inflates simplerow for each subject, and each row's check box carries its SUBJECT as its
	 * tag.
	 */
	static class	SubjectArrayAdapter extends ArrayAdapter<SUBJECT>{
	    private LayoutInflater inflater;
	    public SubjectArrayAdapter(Context context, List<SUBJECT> bookList) {
	      super(context, R.layout.simplerow, R.id.rowTextView, bookList);
	      inflater = LayoutInflater.from(context);
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      bookViewHolder viewHolder;
	      SUBJECT book = this.getItem(position);
	      CheckBox checkBox;
	      TextView textView;
	      if ( convertView == null ) {
	        convertView = inflater.inflate(R.layout.simplerow, null);
	        textView = (TextView) convertView.findViewById(R.id.rowTextView);
	        checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);
	        convertView.setTag(new bookViewHolder(textView, checkBox));
	        // Attached once per inflated view; it reads the SUBJECT from the tag rather than
	        // capturing book, because a recycled row is rebound to another item.
	        checkBox.setOnClickListener( new View.OnClickListener() {
	          public void onClick(View v) {
	            CheckBox cb = (CheckBox) v ;
	            SUBJECT book = (SUBJECT)cb.getTag();
	            book.setChecked(cb.isChecked());
	          }
	        });
	       } else {
	        viewHolder = (bookViewHolder) convertView.getTag();
	        checkBox = viewHolder.getCheckBox();
	        textView = viewHolder.getTextView();
	       }
	      // Rebinding on every call makes clicks on a reused row change the current item;
	      // setChecked does not fire the click listener, so rebinding leaves the model unchanged.
	      checkBox.setTag(book);
	      checkBox.setChecked(book.isChecked());
	      textView.setText(book.getName());
	      return convertView;
	     }
	}	
    /**
     * Copies in 1444-byte chunks. Returns false when the source is missing or the copy fails.
     */
    public boolean copyFile(String oldPath,   String newPath)
	{  
		try { 
			int bytesum = 0; 
			int byteread = 0; 
			File oldfile = new File(oldPath); 
			if (oldfile.exists()) { //文件存在时 
				InputStream inStream = new FileInputStream(oldPath); //读入原文件 
				// FileOutputStream creates or truncates newPath, so a restore replaces the whole
				// database file with the backup.
				FileOutputStream fs = new FileOutputStream(newPath); 
				byte[] buffer = new byte[1444]; 
				// read returns -1 at end of stream, and only byteread bytes are written because
				// the last chunk can be short, e.g. a 3000-byte file copies as 1444, 1444 and 112.
				while ( (byteread = inStream.read(buffer)) != -1) { 
					    // bytesum is a running total, printed after each chunk.
					    bytesum += byteread; //字节数 文件大小 
					    System.out.println(bytesum); 
					    fs.write(buffer, 0, byteread); 
				} 
				inStream.close(); 
				fs.close(); 
				return true; 
			} 
		}  
		catch (Exception e) { 
			System.out.println("复制整个文件夹内容操作出错"); 
			e.printStackTrace(); 
		} 
		// Reached when the source does not exist or the copy threw an exception.
		return false; 
	}
}
