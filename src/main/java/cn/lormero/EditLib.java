/*
 * Edits or adds one row of the word table in WordsandActivity.sqldb. The word id arrives as the
 * intent action: when it is null the screen adds a new word. Otherwise onCreate loads key and xml,
 * fills the fields from the def and note pieces, and the add button becomes an update. Definition
 * and note live together in the xml column as <def>…</def> and <note>…</note> pieces, which
 * replaceTag swaps one at a time. Delete removes the id from both the word and record tables after
 * a confirm dialog, and reload clears time and xml for real ids.
 */
package cn.lormero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class EditLib extends Activity {
	public String _id=null;
	private View.OnClickListener button_listener_del = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
	        new AlertDialog.Builder (
	        		v.getContext())
	        .setTitle("操作确认")
	        .setMessage("是否清除该项？")
	        .setNegativeButton(
	        		"取消",
	        		null
	        )
	        .setPositiveButton(
	        		"确定",
	        		new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialoginterface, int i) {
	        				// The screen stays open after deleting, and both tables are cleared
	        				// for the same id.
	        				WordsandActivity.sqldb.execSQL("delete from word where _id=?", new Object[] {_id});
	        				WordsandActivity.sqldb.execSQL("delete from record where _id=?", new Object[] {_id});
	        			}
	        		}
	        )
	        .show(); 
	    }
	};		
	private View.OnClickListener onBtnReload = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {						
			// A null id and ids -1 to -4 are left unchanged, and the screen stays open.
			if (_id==null || _id.equals("-1") || _id.equals("-2") || _id.equals("-3") || _id.equals("-4")){
				return;
			}
			try{
				// Any failure is ignored, and the screen closes either way.
				WordsandActivity.sqldb.execSQL("update word set time=null,xml='' where _id=?", new Object[] {_id});
			 }catch (Exception ex) {
			 }
			finish();
		}
	};
	private View.OnClickListener button_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String key = ((TextView)findViewById(R.id.editlib_key   )).getText().toString();
			String def = ((TextView)findViewById(R.id.editlibDef  )).getText().toString();
			String note= ((TextView)findViewById(R.id.editlibNote)).getText().toString();
			// The current xml is read first so that any tags other than def and note survive the
			// update.
			if (_id!=null){
				String sql = "select xml from word where _id=?";
				Cursor cursor = WordsandActivity.sqldb.rawQuery(sql,new String[] {_id});			
				// When no row has this id, nothing is saved and the screen stays open.
				if ( cursor.moveToFirst() ){
					String xml=cursor.getString(0);
					cursor.close();
					
					xml = replaceTag(xml,def,"def");
					xml = replaceTag(xml,note,"note");
					// Single quotes are doubled so the text fits inside a SQL string literal; only
					// the id is bound.
					sql = "update word set "
						+"key='"+key.replace("'", "''") +"'"
						+" , xml='"+xml.replace("'", "''") +"'"
						+" where _id=?";
					try{
						WordsandActivity.sqldb.execSQL(sql, new Object[] {_id});
					}
					catch (Exception ex) {
						// Any failure is reported as a duplicate key, and the screen still closes.
						Toast.makeText(getBaseContext(), key+"有重复的", Toast.LENGTH_SHORT).show();
					}
					finish();
				}else cursor.close();
			}else{
				// 添加信息
				String xml="";
				// Only non-empty fields are stored; for example, def "apple" with an empty note
				// gives "<def>apple</def>".
				if (def.length()>0){
					xml += "<def>"+def+"</def>";
				}
				if (note.length()>0){
					xml += "<note>"+note+"</note>";
				}
				String sql = "insert into word("
					+"key"
					+",xml)"
					+"values(" 
					+"'"+key.replace("'", "''") +"'"
					+",'"+xml.replace("'", "''") +"'"
					+")"
					;
				try{
					WordsandActivity.sqldb.execSQL(sql);
				}
				catch (Exception ex) {
					Toast.makeText(getBaseContext(), "已有相同词条。", Toast.LENGTH_SHORT).show();
					// Returning here keeps the typed fields, so the user can change the key and
					// try again.
					return;
				}
				((TextView)findViewById(R.id.editlib_key   )).setText(null);
				((TextView)findViewById(R.id.editlibDef  )).setText(null);
				((TextView)findViewById(R.id.editlibNote)).setText(null);
				Toast.makeText(getBaseContext(), key+" 添加完成", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editlib);
		
		// the intent action carries the word id
		Intent it=this.getIntent();
		String id = it.getAction();
		_id=id;
		
		Button btn2 = (Button)findViewById(R.id.btnDel);
		btn2.setOnClickListener(button_listener_del);
		
		Button btn1 = (Button)findViewById(R.id.btnAdd);
		btn1.setOnClickListener(button_listener);
		
		Button btn3 = (Button)findViewById(R.id.btnReload);
		btn3.setOnClickListener(onBtnReload);
		if (id!=null){
			String sql = "select key,xml"
				+" from word"
				+" where _id=?";
			Cursor cursor = WordsandActivity.sqldb.rawQuery(sql,new String[] {id});			
			if ( cursor.moveToFirst() ){
				String key= cursor.getString(0);
				String xml= cursor.getString(1);
				cursor.close();
				
				if (xml==null)
					xml="";
				String def= getTag(xml,"def");
				String note=getTag(xml,"note");
				((TextView)findViewById(R.id.editlib_key   )).setText(key);
				((TextView)findViewById(R.id.editlibDef  )).setText(def);
				((TextView)findViewById(R.id.editlibNote)).setText(note);
				
				btn1.setText("修改");
			}else cursor.close();
		}  
	}
	
	/**
	 * Returns the text between the first opening tag and the next closing tag after it, or null
	 * when buf is null or either tag is missing; for "<def>a</def>", start=5 and end=6 give "a".
	 */
	private String getTag(String buf, String tag){
		String s = null;
		if ( buf!=null ){
			String tag1="<"+tag+">";
			String tag2="</"+tag+">";
			int start = buf.indexOf(tag1);
			if (start!=-1){
				start +=tag1.length();
				int end = buf.indexOf(tag2,start);
				if (end!=-1)
					s=buf.substring(start, end);
			}			
		}
		return s;
	}
	/**
	 * Uses the first opening and first closing tag anywhere in org, deletes from the opening
	 * through the end of the closing tag, and inserts the new pair there; for "<def>x</def>" with
	 * news "y", this yields "<def>y</def>". If either tag is missing, a pair is appended, so an
	 * empty value still writes empty tags.
	 */
	private String replaceTag(String org, String news, String tag){
		StringBuffer sb = new StringBuffer(org);
        int p1=sb.indexOf("<"+tag+">");
        int p2=sb.indexOf("</"+tag+">");
        if(p1>=0 && p2>=0){
            sb.delete(p1, p2+("</"+tag+">").length());
            sb.insert(p1, "<"+tag+">"+news+"</"+tag+">");
        }else{
            sb.append("<"+tag+">"+news+"</"+tag+">");
        }
        return sb.toString();
	}
}
