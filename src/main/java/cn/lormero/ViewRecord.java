package cn.lormero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class ViewRecord extends Activity {
	
	/**
	 * One listener serves all five radio buttons registered in onCreate, so every click matches
	 * one branch. Each branch picks a query and its two display columns, and the shared tail below
	 * rebinds listView1 to the result.
	 */
	private View.OnClickListener button_listener = new View.OnClickListener(){
		public void onClick(View v) {
			String sql = "";
			String[] strary0 = null;
			
			if (v.getId() == R.id.radio0)
			{
				// Lists the record rows whose _id equals the current word's id. yn is aliased to
				// subText so every branch can feed its second line from a column of the same name.
				sql = "select _id, time, yn as subText  from record where _id="+WordsandActivity._id;
				strary0 = new String[]{"time","subText"};
			} else if (v.getId() == R.id.radio1)
			{
				// Covers selected words that have been reviewed, newest first. The CRLF splits
				// subText into two lines inside text2. In SQLite, || with any NULL operand yields
				// NULL, so a word with no nexttime shows an empty subtitle.
				sql = "select _id,key, lasttime || '      ('  || phase  || '级)\r\n' || nexttime || '                 ( ' ||validday || ' 天 )' as subText from word where sel='1' and lasttime is not null order by lasttime desc";
				strary0 = new String[]{"key","subText"};
			} else if (v.getId() == R.id.radio2)
			{
				// Shows selected words that have a next time, soonest due first, with the phase in
				// brackets.
				sql = "select _id,key, lasttime ||  '-->' || nexttime || '  [' || phase || ']'  as subText from word where sel='1' and nexttime is not null order by nexttime";
				strary0 = new String[]{"key","subText"};
			} else if (v.getId() == R.id.radio3)
			{
				// Puts the most often shown words first. The subtitle gives valid days and show
				// count.
				sql = "select _id, key, validday || ' 天  / '|| showcount || ' 次' as subText  from word where sel='1' and nexttime is not null order by showcount desc";
				strary0 = new String[]{"key","subText"};
			} else if (v.getId() == R.id.radio4)
			{
				// Order codes 0 to 3 choose the sort. Any other value leaves orderby empty, and
				// the rows come back in no defined order.
				String orderby = "";
				if (WordsandActivity.order==0) orderby = " order by _id ";
				if (WordsandActivity.order==1) orderby = "  order by Ord ";
				if (WordsandActivity.order==2) orderby = " order by key desc ";
				if (WordsandActivity.order==3) orderby = " order by frq ";
				
				// firsttime is null selects words never studied yet.
				sql = "select _id, key, tag as subText  from word where sel='1' and firsttime is null " + orderby;
				strary0 = new String[]{"key","subText"};
			} 
			
			ListView   listView = (ListView) findViewById(R.id.listView1);
			// The cursor is not closed here because the adapter reads it for as long as the list
			// is shown. startManagingCursor hands its lifecycle to the activity instead.
			Cursor cursor = WordsandActivity.sqldb.rawQuery(sql, new String[0]);
			startManagingCursor(cursor);
			
			// SimpleCursorAdapter needs an _id column, which is why every query above selects _id.
			// The first display column goes to text1 and the second to text2.
			ListAdapter listAdapter = new SimpleCursorAdapter(
					v.getContext(), 
					android.R.layout.simple_list_item_2,
					cursor,
					strary0,
					new int[]{android.R.id.text1, android.R.id.text2});
			
			listView.setAdapter(listAdapter);
		}};
		
		
	private View.OnClickListener onBtnSearch = new View.OnClickListener(){
		public void onClick(View v) {
			
			// Declared final because the dialog's click listener captures it.
			final String key = ((EditText)findViewById(R.id.editSearch)).getText().toString();
			final TextView tv = (TextView) findViewById(R.id.textSearch);
			
			// The key is bound as a parameter. The single text column holds first, last and next
			// dates on one line, then rounded valid days, phase and show count.
			String sql = "select _id , date(firsttime) || ' --> ' ||  date(lasttime) || ' ==>  ' || date(nexttime) ||'\n' || round(validday)  || '天  [' || phase || ']  共' ||  showcount || '次' as text from word where key=?";
					
			Cursor cursor = WordsandActivity.sqldb.rawQuery(sql, new String[]{key});
			
			// No matching word means nothing is shown; the user is offered to add the key instead.
			if (!cursor.moveToFirst())
			{
				cursor.close();
				new AlertDialog.Builder(ViewRecord.this )
				 .setTitle("在当前单词表中没有找到 " + key)
				 .setMessage("是否现在加入到单词表中 : "+key)
				 .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener(){    
					 public void onClick(DialogInterface dialog, int which)
					 {
						// Only key is supplied, so every other column of the new row takes its
						// table default.
						WordsandActivity.sqldb.execSQL("insert into word(key) values(?)", new Object[]{key});
						Toast.makeText(getApplicationContext(),  key+" 添加完成",Toast.LENGTH_SHORT).show();
					 }}).show();			
			} else {
				// Column 0 is the found word's _id. The history list uses this id rather than
				// WordsandActivity._id, so it follows the searched word.
				String id = cursor.getString(0);			
				String text = cursor.getString(1);
				cursor.close();
				tv.setText(text);
				
				sql = "select _id, time, yn as subText  from record where _id="+id;
				String strary0[] = new String[]{"time","subText"};
				
				ListView   listView = (ListView) findViewById(R.id.listView1);
				cursor = WordsandActivity.sqldb.rawQuery(sql, new String[0]);
				startManagingCursor(cursor);
				
				ListAdapter listAdapter = new SimpleCursorAdapter(
						v.getContext(), 
						android.R.layout.simple_list_item_2,
						cursor,
						strary0,
						new int[]{android.R.id.text1, android.R.id.text2});
				
				listView.setAdapter(listAdapter);
				
				// Hides the soft keyboard only after a successful search.
				InputMethodManager imm=(InputMethodManager)ViewRecord.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ViewRecord.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
	}};


	private View.OnClickListener onBtnResetWord = new View.OnClickListener(){
		public void onClick(View v) {
			final String key = ((EditText)findViewById(R.id.editSearch)).getText().toString();
			// An empty field returns without asking.
			if ( key.length() == 0) return ;
			new AlertDialog.Builder(ViewRecord.this )
				 .setTitle("操作确认")
				 .setMessage("是否重置 "+key)
				 .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener(){    
					 public void onClick(DialogInterface dialog, int which)
					 {
				// Clears the word's schedule and counters but keeps the word row and its record
				// history.
				WordsandActivity.sqldb.execSQL("update word set lasttime=null,nexttime=null,validday=0,showcount=0 , phase=0 where key=?", new Object[]{key});
					 }}).show();	
	}};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.viewrecord);   
		
		RadioButton btn = (RadioButton) findViewById(R.id.radio0);
		btn.setOnClickListener(button_listener);
		
		RadioButton btn1 = (RadioButton) findViewById(R.id.radio1);
		btn1.setOnClickListener(button_listener);
		
		RadioButton btn2 = (RadioButton) findViewById(R.id.radio2);
		btn2.setOnClickListener(button_listener);
		
		RadioButton btn3 = (RadioButton) findViewById(R.id.radio3);
		btn3.setOnClickListener(button_listener);
		
		RadioButton btn4 = (RadioButton) findViewById(R.id.radio4);
		btn4.setOnClickListener(button_listener);
		
		Button btnSearch = (Button) findViewById(R.id.buttonSearch);
		btnSearch.setOnClickListener(onBtnSearch);
		
		Button btnResetWord = (Button) findViewById(R.id.buttonResetWord);
		btnResetWord.setOnClickListener(onBtnResetWord);
		
		// 设置 当前编辑的单词
		((EditText)findViewById(R.id.editSearch)).setText(WordsandActivity._key);	


		String sql = "select _id, time, yn as subText  from record where _id="+WordsandActivity._id;
		String[] args = new String[0];
		
		// 按科目过滤
		if(!WordsandActivity._selSubject.equals("")){
			// Limits records to words of the selected subject; record._id is matched against
			// word._id.
			sql += " and _id in (select _id from word where subject=?)";
			args = new String[]{WordsandActivity._selSubject};
		}
		 
		Cursor cursor = WordsandActivity.sqldb.rawQuery(sql, args);
		
		startManagingCursor(cursor);
		
		ListAdapter listAdapter = new SimpleCursorAdapter(
				this, 
				android.R.layout.simple_list_item_2,
				cursor,
				new String[]{"time","subText"},
				new int[]{android.R.id.text1, android.R.id.text2});
		
		
		ListView   listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);
		
		final TextView tv = (TextView) findViewById(R.id.textSearch);
		
		// Same summary as the search handler, looked up by id. No _id is selected here, so the
		// text is column 0.
		sql = "select  date(firsttime) || ' --> ' ||  date(lasttime) || ' ==>  ' || date(nexttime) ||'\n' || round(validday)  || '天  [' || phase || ']  共' ||  showcount || '次' as text from word where _id='"+WordsandActivity._id+"'";
		
		cursor = WordsandActivity.sqldb.rawQuery(sql, new String[0]);
			
		// If the word is missing, textSearch keeps its layout text. This cursor is not managed, so
		// it is closed right after.
		if (cursor.moveToFirst())
		{			
			String text = cursor.getString(0);
			tv.setText(text);	
		}		
		cursor.close();
	} 

}
