/*
 * Runs a five-question quiz fetched over HTTP. getQuestion sends a SQL query as a URL parameter,
 * splits the reply into rows and fields, and rewrites each row as a tagged string that onBtnExamOk
 * reads back through CrashApplication.getTag. index drives the button: from 0 to size-1 each click
 * shows the next question and advances. At size, a click shows every body, option and answer for
 * checking and sets index to -1, and the next click closes the screen.
 */
package cn.lormero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Exam extends Activity {
    
	ArrayList<String> examList;
	/**
	 * Position of the next question to show; it equals the list size when the review is due, and
	 * -1 once the review is on screen.
	 */
	int index=0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam);
        
        Button btn=(Button)findViewById(R.id.btnExamOk);
        btn.setOnClickListener(onBtnExamOk);
        
        examList = new ArrayList<String>();
        // getQuestion adds rows to examList itself and returns that same list, so the empty list
        // must exist first.
        examList = getQuestion();
        if (examList==null || examList.size()==0){
			Toast.makeText(getBaseContext(), "没事适合的试题。", Toast.LENGTH_SHORT).show();
        	finish();
        }
        else{
			// The first question is shown as 下一个 shows the others.
			btn.setText("下一个");
			// A simulated click shows the first question and moves index from 0 to 1.
			onBtnExamOk.onClick(btn);
        }
    }
    /**
     * Reads the whole body line by line, ending each line with a newline; a null or empty encode
     * falls back to the platform default charset.
     */
    private String download(String strUrl  , String encode) throws IOException{
    	URL url = new URL( strUrl);
		HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
		InputStreamReader inStreamReader;
		if (encode==null || encode.equals(""))
			inStreamReader = new InputStreamReader(httpConn.getInputStream());
		else
			inStreamReader = new InputStreamReader(httpConn.getInputStream(),encode);
		BufferedReader bufReader = new BufferedReader(inStreamReader);
		String buf="";
		while (true){
			String line = bufReader.readLine();
			if (line==null) break;
			buf+= line +"\n";
		}
		bufReader.close();
		httpConn.disconnect();
    	return buf;
    }
    
    // fetches five random questions; rows are separated by <||>, fields by <|>
    private ArrayList<String> getQuestion() {
    	ArrayList<String> list=null;
    	String sql = "select id,body,question,answer,type from exam where type='拼写' or type='单选' order by rand() limit 5 ";
    	try{
			// URL-encoding in UTF-8 keeps the spaces, quotes and non-ASCII text of the query
			// intact as a parameter.
			sql= URLEncoder.encode(sql,"UTF-8");
    	}catch(UnsupportedEncodingException e){
    	}
		String url="http://quiz-server.example/sql.php?sql="+sql;
		String xml;
		try {
			xml = download(url,"utf-8");
		} catch (IOException e) {
			// The exception text is then parsed like a reply; unless it splits into exactly five
			// rows, null is returned.
			xml=e.toString();
		}
		if (xml.length()!=0){
			String[] examAry=xml.split("<\\|\\|>");
			if (examAry.length==5){
				for(String s : examAry){
					// Fields arrive in query order: id, body, question, answer, type.
					String[] items= s.split("<\\|>");
					String exam="<id>"+items[0]+"</id>";
					exam += "<body>"+items[1]+"</body>";
					exam += "<question>"+items[2]+"</question>";
					exam += "<answer>"+items[3]+"</answer>";
					exam += "<type>"+items[4]+"</type>";
					examList.add(exam);					
				}
				list=examList;
			}
		}
    	return list;
    }

    
    
	private View.OnClickListener onBtnExamOk = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CrashApplication app = (CrashApplication)getApplicationContext();
			TextView tv=(TextView)findViewById(R.id.textQuestion);
			if (index==-1){
				finish();
			}else if (index==examList.size()){
				String q="核对答案:\n\n";
				for (String line : examList){
					q+="题目:"+app.getTag(line,"body")+"\n";
					// The first four <opt> markers become A. to D. on separate lines, and
					// remaining tags are stripped; for example, "<opt>cat<opt>dog" becomes
					// "A.cat\nB.dog".
					String q2=app.getTag(line,"question")
						.replaceFirst("<opt>", "A.")
						.replaceFirst("<opt>", "\nB.")
						.replaceFirst("<opt>", "\nC.")
						.replaceFirst("<opt>", "\nD.")
						.replaceAll("<[^>]*>", "");
					if (q2.length()>0)
						q+=q2+"\n";
			        q+="答案:"+app.getTag(line,"answer")
			        	.replaceAll("<[^>]*>", "") 
			        +"\n";
			        q+="\n";
				}
				tv.setText(
					q
				);
				// -1 marks the review as shown, so the next click closes the screen.
				index=-1;
				
				Button btn=(Button)findViewById(R.id.btnExamOk);
				btn.setText("提交");
			}
			else{
				String q0,q1,q2;
				q0=app.getTag(examList.get(index),"type");
				q1=app.getTag(examList.get(index),"body");
				q2=app.getTag(examList.get(index),"question")
				.replaceFirst("<opt>", "A.")
				.replaceFirst("<opt>", "\nB.")
				.replaceFirst("<opt>", "\nC.")
				.replaceFirst("<opt>", "\nD.")
				.replaceAll("<[^>]*>", "");
				tv.setText(
						q0+"\n"+q1+"\n"+q2
					);
				index++;
			}
		}
	};	

}
