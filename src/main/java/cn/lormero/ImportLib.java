/*
 * Lets the user choose word books to import into the shared SQLite database
 * `WordsandActivity.sqldb`. `onCreate` lists the .txt files under the external wordsand/books
 * directory. If a network is available, it also starts a thread that fetches a remote book list
 * through `getList`; the `Handler` gets that result as message -3 and adds each name to the list
 * with its stored `_id` and `sel` flag. The import button writes selection changes to the `book`
 * and `word` tables, and for newly checked books with no stored row it runs `myRun` on a
 * background thread. `myRun` parses each such book into `word` rows inside one transaction and
 * reports progress codes to the `Handler`, which closes the activity on -2.
 */
package cn.lormero;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportLib extends Activity {
	/**
	 * Names from the remote list, filled on the worker thread by `myRunLoadList` and read by the
	 * `Handler` on message -3; it is null when `getList` hit an `IOException`.
	 */
	private List<String> thelist;
	/**
	 * Same list object the adapter wraps, so rows appended here show up after
	 * `notifyDataSetChanged`.
	 */
	ArrayList<book> bookList = new ArrayList<book>();
	private ArrayAdapter<book> listAdapter ;

	/**
	 * Progress bar whose maximum is set to 100 in `onCreate`, so message codes 0 to 100 map
	 * directly onto it.
	 */
	private ProgressBar bar;
	
	/**
	 * Message codes: -1 resets progress after a book, -2 hides the bar and finishes, -3 means the
	 * remote list is ready, -4 means the remote list failed, and any other value is a progress
	 * percentage.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what==-1)
			  bar.setProgress(0);
			if (msg.what==-2) 
			{
				bar.setVisibility(View.INVISIBLE);
				finish();
			}
			if (msg.what==-3)
			{
				// An empty remote list is reported with a toast instead of adding rows; a null
				// list never reaches here because it is sent as -4.
				if (thelist.size()!=0)
				{
					for(int i=0;i<thelist.size();i++) {
						// A `bookid` of -1 and `sel` false mark a name with no row in the `book`
						// table yet; `myRun` later uses -1 to decide which books to download.
						int bookid=-1;
						boolean sel = false;
						String sql="select _id,sel from book where book=?";
						Cursor cursor=WordsandActivity.sqldb.rawQuery(sql, new String[]{thelist.get(i)});
						if (cursor.getCount()>0) {
							cursor.moveToFirst();  
							bookid = cursor.getInt(0);
							if (cursor.getInt(1)==1) sel=true;
							else sel=false;
						}						
						cursor.close();
						bookList.add(new book(thelist.get(i),bookid,sel));
					}
					listAdapter.notifyDataSetChanged();
				}else {
					Toast.makeText(getBaseContext(), 
						      "网络词库读取失败。",
						      Toast.LENGTH_LONG).show();
				}
			} else {
			    if (msg.what==-4) {
			    	Toast.makeText(getBaseContext(), 
						      "网络故障",
						      Toast.LENGTH_LONG).show();
			    } else 	bar.setProgress(msg.what);
			}
		}
	};
	
	Runnable myRunLoadList=new Runnable()
	{ 
		@Override
		public void run() {
			// `bMsg` is false, so fetching the list sends no progress messages.
			thelist = getList("http://www.vocab-source.example/download/android/english/list.asp",false);
			if (thelist==null) handler.sendEmptyMessage(-4);
			else handler.sendEmptyMessage(-3);
		}
	};
	
	Runnable myRun=new Runnable() {
		@SuppressWarnings("unused")
		@Override
		public void run() {
			// Maps each word to its 1-based line number in frq.dat, so the first line gets rank 1;
			// a word listed twice keeps its later rank.
			Map<String, Integer> map = new HashMap <String, Integer>(); 
			InputStream in=null;
			try {
				in=getResources().getAssets().open("frq.dat");
			} catch (IOException e) {
			}
			
			BufferedReader br=null;
			try {
				br = new BufferedReader(new InputStreamReader(in, "gb2312"));
			} catch (UnsupportedEncodingException e1) {
			}
			int frq=0;
			String line=null;
			while(true) {
				try {
					line=br.readLine();
					if (line==null) break;
				} catch (IOException e) {
					break;
				}
				frq++;
				map.put(line, frq);
			}
			
			
			// All inserts and updates for every book run in one transaction, committed after the
			// loop.
			WordsandActivity.sqldb.execSQL("begin;");
			for(int pid=0;pid<listAdapter.getCount();pid++) {
				book thebook=listAdapter.getItem(pid);
				String bookid;
				List<String> itemlist;
				// The `_id` is looked up again because `onBtnImport` may have just inserted this
				// book's row; books still without a row are skipped.
				String sql="select _id from book where book=?";
				Cursor cursor=WordsandActivity.sqldb.rawQuery(sql, new String[]{thebook.getName()});
				if (cursor.getCount()==0) {cursor.close(); continue;}
				cursor.moveToFirst();  
				bookid = cursor.getString(0);
				cursor.close();
				// Words are loaded only for books that had no row when the list was built, whose
				// checkbox changed, and that are now checked.
				if ((thebook.getBookID()==-1)&&thebook.isChanged()&&thebook.isChecked()) //下载单词数据
				{
					// A local file with the book's name is used before any download.
					File f = new File(Environment.getExternalStorageDirectory()+ "/wordsand/books/"+thebook.getName()+".txt");
					if (f.exists()) {
						itemlist=new ArrayList<String>();
						List<String> subject=new ArrayList<String>();
						BufferedInputStream in1=null;
						try {
							in1=new BufferedInputStream(new FileInputStream(f));
						} catch (FileNotFoundException e1) {
						}
						BufferedReader br1=null;
						try {
							br1 = new BufferedReader(new InputStreamReader(in1,"UTF-8"));
						} catch (UnsupportedEncodingException e1) {
						}
						
						try {
							while(true) {
								line=br1.readLine();
								if (line==null) break;
								itemlist.add(line);
							}
						} catch (IOException e) {
						}
					}else {
						String url="http://www.vocab-source.example/download/android/english/"+URLEncoder.encode(thebook.getName())+".txt";
						// With `bMsg` true, `getList` sends progress while downloading if the
						// first line carries a `<count>` value.
						itemlist = getList(url, true);
					}
				
					// A failed download (null) or an empty file skips the book without sending the
					// -1 reset.
					if (itemlist==null) continue;
					if (itemlist.size()==0) continue;
					
					
		
					String subjectStr=null;
					// `total` is taken before the subject line is removed, so percentages use the
					// original line count.
					int total=itemlist.size();
					// For example, a first line "<subject>abc</subject>" gives start = index + 9
					// (the length of "<subject>"), so "abc" is stored in the `subject` column of
					// every word of this book.
					if (itemlist.get(0).contains("<subject>")) {
						String subjStr=itemlist.get(0);
						itemlist.remove(0);
						int start = subjStr.indexOf("<subject>");
						if (start>-1) {
							start += 9;
							int end = subjStr.indexOf("</subject>",start);
							subjectStr=subjStr.substring(start, end);
						}
					}
					String tag=null;
					
					bar.setVisibility(View.VISIBLE);
					bar.setSecondaryProgress(100);
					int g=0;
					for(int i=0;i<itemlist.size();i++) {
						line=itemlist.get(i);
						// Runs of spaces collapse to one before parsing.
						line=line.replaceAll(" +"," ");
						if (line.length()==0) continue;
						// A line wrapped in parentheses, such as "(Unit 1)", sets tag "Unit 1" for
						// every following word until the next such line.
						if ((line.charAt(0)=='(') && (line.charAt(line.length()-1)==')')) {
							tag=line.substring(1, line.length()-1);
						} else {
							// Word lines are key|text. For example, "apple|n. fruit" gives
							// `<word>apple</word><def>n. fruit</def>`; text already holding
							// `<def>` or `<pron>` is only prefixed with the `<word>` element. A
							// line without '|' stores no `xml`.
							String[] keys=line.split("\\|");
							String key=keys[0].trim();
							if (key.length()==0) continue;
							String xml=null;
							if (keys.length>1) {
								xml=keys[1];
								if ((!xml.contains("<def>"))&&(!xml.contains("<pron>")))
									xml="<word>"+key+"</word><def>"+xml+"</def>";
								else 
									xml="<word>"+key+"</word>"+xml;
							}
							boolean isok=true;
							ContentValues cv = new ContentValues();	
							cv.put("key", key); 
							// The `book` column holds pipe-delimited book ids such as "|3|", which
							// `onBtnImport` matches with LIKE '%|3|%'.
							cv.put("book", "|"+bookid+"|");
							if (subjectStr!=null) cv.put("subject", subjectStr);
							if (xml!=null) cv.put("xml", xml);
							if (tag!=null) cv.put("tag", tag);
							
							try {
								// `insert` returns -1 on failure, for example a constraint on an
								// existing key; that result and an exception are both treated as
								// "word already present".
								if (WordsandActivity.sqldb.insert("word", null, cv)==-1)
									isok=false;
							} catch (Exception e) {
								isok=false;
							}
							// For an existing word, this book's id is appended to its list, so
							// "|2|" becomes "|2|3|". It is skipped if "|3|" is already there or
							// the key matches other than exactly one row.
							if (isok==false)  {
								sql="select book from word where key=?";
								cursor=WordsandActivity.sqldb.rawQuery(sql, new String[]{key});
								if ((cursor==null)||(cursor.moveToFirst()==false)||(cursor.getCount()!=1)) {
									cursor.close();
								} else {
									String orgbookid=cursor.getString(0);
									if (orgbookid.contains("|"+bookid+"|")==false) {
										String newbookid=orgbookid+bookid+"|";
										sql = "update word set book=? where key=?";
										try {
											WordsandActivity.sqldb.execSQL(sql, new Object[]{newbookid, key});
										} catch (Exception e) {
											Log.v("flymessage",key+" : "+e.toString());
										}
								    }
									cursor.close();
								}
							}
							
							// The frequency rank is applied whether the word was just inserted or
							// already existed.
							Integer thefrq = map.get(key);
							if (thefrq!=null) {
								sql="update word set frq=? where key=?";
								try {
									WordsandActivity.sqldb.execSQL(sql, new Object[]{thefrq, key});
								} catch (Exception e) {
									Log.v("flymessage",key+" : "+e.toString());
								}
							}
							
							// Sends a percentage only when it passes `g`. For example, with
							// `total` 200 and `i` 2, 1 > 0 sends 1 and sets `g` to 2, so the next
							// message waits until the percentage reaches 3.
							if (total>0) {
								if (((i*100)/total)>g)
								{
								  handler.sendEmptyMessage((i*100)/total);
								  g=(i*100)/total+1;
								}
							}
							
						}
					}
					// Resets the bar to 0 after each imported book.
					handler.sendEmptyMessage(-1);
				}
			}
			// -2 hides the bar and closes the activity on the main thread.
			handler.sendEmptyMessage(-2);
			WordsandActivity.sqldb.execSQL("commit;");
		}
    };
    
    private View.OnClickListener  onBtnImport = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			boolean bNeedImport=false;
		        for(int i=0;i<listAdapter.getCount();i++)
		        {
		        	book thebook = listAdapter.getItem(i);
		        	// `isChanged` is true only when the checkbox now differs from the state loaded
		        	// at construction.
		        	if (thebook.isChanged()) {  //标志有变化
		        		String sql;
		        		if (thebook.isChecked()) {  //选中了
		        			// The insert may throw when the name already exists; that is ignored,
		        			// and the following update sets `sel` on whichever row exists.
		        			sql = "insert into book(book) values(?)";
		        			try {
		        				WordsandActivity.sqldb.execSQL(sql, new Object[]{thebook.getName()});
							} catch (Exception e) {
							}
		        			sql = "update book set sel='1' where book=?";
		        			WordsandActivity.sqldb.execSQL(sql, new Object[]{thebook.getName()});
		        			// Only books that had no row when listed need their words loaded by
		        			// `myRun`.
		        			if (thebook.getBookID()==-1) bNeedImport=true;
						}else  {  //取消选中
		        			sql = "update book set sel='0' where book=?";
		        			try {
		        				WordsandActivity.sqldb.execSQL(sql, new Object[]{thebook.getName()});
							} catch (Exception e) {
							}
						}
		        		// Books that already had a row get the `sel` flag of their words flipped,
		        		// found by matching "|id|" inside the `book` column.
		        		if (thebook.bookid>-1) {
		        			if (thebook.isChecked()) {
		        				sql = "update word set sel='1' where book like '%|"+thebook.getBookID()+"|%'";
							}else {
								sql = "update word set sel='0' where book like '%|"+thebook.getBookID()+"|%'";
							}
		        			try {
		        				Log.v("flymessage",sql); 
		        				WordsandActivity.sqldb.execSQL(sql);
							} catch (Exception e) {
							}
		        		}
					}
				}
		        // The button is disabled while `myRun` works; `myRun` finishes the activity
		        // through message -2. Without any download, the activity closes at once.
		        if (bNeedImport) {
		        	((Button)findViewById(R.id.btnImport)).setEnabled(false);
		        	((Button)findViewById(R.id.btnImport)).setText("下载中...");
					bar.setVisibility(View.VISIBLE);
					Thread thread=new Thread(myRun);
					  thread.start();
		        }else finish();
		}	
    };

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.importlib);
        
		// `listFiles` returns null when the directory is missing or unreadable, which is treated
		// as no local books.
		String SDCard = Environment.getExternalStorageDirectory() + "";
		String booksDir = SDCard + "/" + "wordsand/books/";
		File f = new File(booksDir);
		File[] files=f.listFiles();
		if (files==null) files=new File[0];
        for (File file : files) {   
            if (file.isFile()) {
                // Strips every ".txt" from the file name to get the book name stored in the `book`
                // table.
                String filename=file.getName().replace(".txt","");
                int bookid;
                boolean sel=false;
        		String sql="select _id,sel from book where book=?";
        		Cursor cursor=null;
        		try {
    				cursor=WordsandActivity.sqldb.rawQuery(sql, new String[]{filename});
    			} catch (Exception e) {continue;}
        		bookid=-1;
        		sel = false;
        		if (cursor.getCount()>0) {
        			cursor.moveToFirst();  
        			bookid = cursor.getInt(0);
        			if (cursor.getInt(1)==1) sel=true;
        			else sel=false;
        		}
        		cursor.close();
        		bookList.add(new book(filename,bookid,sel));
            }
        }
        
        // The adapter is built from the local entries; remote entries are appended later by the
        // `Handler`.
        listAdapter = new BookArrayAdapter(getBaseContext(), bookList);
        
        ListView listView = (ListView) findViewById(R.id.listView_lib);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Toggles the model and the visible checkbox together, so `isChanged` matches what
				// the user sees.
				book thebook = listAdapter.getItem(position);
				thebook.toggleChecked();
				bookViewHolder viewHolder = (bookViewHolder) item.getTag();
				viewHolder.getCheckBox().setChecked(thebook.isChecked());	
			}
        });


        Button btnImport=(Button)findViewById(R.id.btnImport);
        btnImport.setOnClickListener(onBtnImport);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				book thebook = listAdapter.getItem(position);
				thebook.toggleChecked();
				bookViewHolder viewHolder = (bookViewHolder) item.getTag();
				viewHolder.getCheckBox().setChecked(thebook.isChecked());	
			}
        });
        bar=(ProgressBar)findViewById(R.id.progressBar1);
        bar.setMax(100);
        // Without an active network, only local books are listed and the remote list is never
        // requested.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info==null || !info.isAvailable()) {
			Toast.makeText(getBaseContext(), 
					      "网络不可用",
					      Toast.LENGTH_LONG).show();
		}else {
		   Thread thread=new Thread(myRunLoadList);
		   thread.start();
		}
	}
	
	
	/**
	 * Reads the response line by line, trimming each line and removing ".txt". It returns null on
	 * any `IOException`, including connection failures. With `bMsg`, a first line
	 * "<count>250</count>" sets `total` to 250 and progress becomes count*100/250; that line is
	 * still added to the result.
	 */
	private List<String> getList(String strUrl,Boolean bMsg) {
		List<String> data = new ArrayList<String>();
	        try {
	            URL url = new URL(strUrl);
	            int count=0;
	            int total = 0;
	            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	            InputStreamReader inStreamReader = new InputStreamReader(
	                httpConn.getInputStream());
	            BufferedReader bufReader = new BufferedReader(inStreamReader);
	            // read content and save them in data variable
	            String line = "";
	            int g=0;
	            while ((line = bufReader.readLine()) != null) {
	            	line=line.trim();
	            	line=line.replace(".txt", "");
	                data.add(line);
	                count++;
	                if (bMsg) {
		                if (count==1) {
		                	int start = line.indexOf("<count>");
							if (start>-1) {
								start += 7;
								int end = line.indexOf("</count>",start);
								total=Integer.parseInt(line.substring(start, end));
							}
		                }
		                if (total>0) {
							if (((count*100)/total)>g) {
								handler.sendEmptyMessage((count*100)/total);
								g=(count*100)/total+1;
							}
		                }
	                }
	            }
	        } catch (IOException ex) {
	        	data =  null;
	        }
		return data;
	 }
	
	/**
	 * Rereads one fixed local book file and sets the `tag` column of existing `word` rows from its
	 * parenthesized section lines. Single quotes are doubled so that tag and key stay inside their
	 * SQL literals.
	 */
	void updateTag() {
		List<String> itemlist=null;
		File f = new File(Environment.getExternalStorageDirectory()+ "/wordsand/books/人教版英语七年级上册.txt");
		if (f.exists()) {
			itemlist=new ArrayList<String>();
			List<String> subject=new ArrayList<String>();
			BufferedInputStream in1=null;
			try {
				in1=new BufferedInputStream(new FileInputStream(f));
			} catch (FileNotFoundException e1) {
			}
			BufferedReader br1=null;
			try {
				br1 = new BufferedReader(new InputStreamReader(in1,"UTF-8"));
			} catch (UnsupportedEncodingException e1) {
			}
			String line=null;
			try {
				while(true) {
					line=br1.readLine();
					if (line==null) break;
					itemlist.add(line);
				}
			} catch (IOException e) {
			}
		}
		if (itemlist==null) return;
		if (itemlist.size()==0) return;
		
		int total=itemlist.size();

		String tag=null;
		
		bar.setVisibility(View.VISIBLE);
		bar.setSecondaryProgress(100);
		for(int i=0;i<itemlist.size();i++) {
			String line=itemlist.get(i);
			line=line.replaceAll(" +"," ");
			if (line.length()==0) continue;
			if ((line.charAt(0)=='(') && (line.charAt(line.length()-1)==')')) {
				tag=line.substring(1, line.length()-1);
			} else {
				String[] keys=line.split("\\|");
				String key=keys[0].trim();
				if (key.length()==0) continue;
				
				// Words before the first tag line, or under an empty "()" tag, are left unchanged.
				if (tag==null) continue;
				if (tag.length()==0) continue;
						
    			
				String sql = "update word set tag='"+tag.replace("'", "''")+"' where key='"+key.replace("'", "''")+"'";
				try {
					WordsandActivity.sqldb.execSQL(sql);
				} catch (Exception e) {
					Log.v("flymessage",tag+" : "+key+" "+e.toString());
				}
			}
		}
		Log.v("flymessage","ok222 ");
	}
	
	/**
	 * Caches a row's checkbox and text view in the row's tag so recycled rows skip `findViewById`.
	 */
	private static class bookViewHolder {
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
	 * List model: `checked` is the current state and `orgCheck` is the state at construction.
	 * Because `isChanged` is their XOR, toggling twice makes the book unchanged again.
	 */
	static class book {
		private String name = "";
		private boolean checked = false;
		/**
		 * -1 means the book had no row in the `book` table when this entry was created.
		 */
		private int bookid=-1;
		private boolean orgCheck;
		
		public book(String name,int bookid,boolean checked) {
			this.name = name;
			this.checked = checked;
			this.orgCheck = checked;
			this.bookid = bookid;
		}
		  
		public String getName() {
		    return name;
		}

		public boolean isChecked() {
		    return checked;
		}
		
		public boolean isChanged() {
			return (checked ^ orgCheck);
		}

		public int getBookID() {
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
	 * Reuses row views. Each call stores the current `book` in the checkbox's tag, so the single
	 * click listener made when the row was inflated always updates the book now shown.
	 */
	static class BookArrayAdapter extends ArrayAdapter<book> {

		  private LayoutInflater inflater;
		  
		  public BookArrayAdapter(Context context, List<book> bookList) {
		    super(context, R.layout.simplerow, R.id.rowTextView, bookList);
		    inflater = LayoutInflater.from(context);
		  }

		  @Override
		  public View getView(final int position, View convertView, ViewGroup parent) {
		    final bookViewHolder viewHolder;
		    book book = getItem(position);
		    CheckBox checkBox ;
		    TextView textView ;
		    if (convertView == null) {
		      convertView = inflater.inflate(R.layout.simplerow, null);
		      textView = (TextView) convertView.findViewById(R.id.rowTextView);
		      checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);
		      convertView.setTag(new bookViewHolder(textView, checkBox));

		      checkBox.setOnClickListener( new View.OnClickListener() {
		    	  @Override
		    	  public void onClick(View v) {
		    		  CheckBox cb = (CheckBox) v;
			          book book1 = (book) cb.getTag();
			          book1.setChecked(cb.isChecked());
		    	  }
		      } );
		    }  else {
		      viewHolder = (bookViewHolder) convertView.getTag();
		      checkBox = viewHolder.getCheckBox();
		      textView = viewHolder.getTextView();
		    }
		    // This rebinding must happen on every call; without it, a recycled checkbox would
		    // change the book it showed before.
		    checkBox.setTag(book); 
		    checkBox.setChecked(book.isChecked());
		    textView.setText(book.getName());
		    return convertView;
		  }	
		  
	}
}
