package cn.lormero;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class WordsandActivity extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener, TextToSpeech.OnInitListener{

	public static SQLiteDatabase sqldb = null;
	public static int firstShow = 0;
	public static boolean bMustInput = false;

	Typeface mFaceAnsi;
	Typeface mFaceUtf8;
	private int theme;

	private String mSubject = null;
	private int _phase = 0;
	private String _JianPin = null;

	protected static String _key;
	public int _wordType = 0;

	// 显示问题
	private void showQuestion(String id) {
		String sql = "select key,xml,subject,phase from word where _id = ?";
		Cursor cursor;
		try {
			cursor = sqldb.rawQuery(sql, new String[] { id });
		} catch (Exception e) {
			Log.v("flymessage", e.toString() + "\r\nerr:" + sql);
			return;
		}
		if (cursor.moveToFirst()) {
			String key = cursor.getString(0);
			String xml = cursor.getString(1);
			String subject = cursor.getString(2);
			if(subject==null) subject = "";
			int phase = cursor.getInt(3);
			_key = key;
			mSubject = subject;
			_phase = phase;
			
			String question = key;
			if (xml == null || xml.equals("")) {
				return;
			}
			//cn_char cn_word eng
			if(subject.equals("cn_word")){
				question = getTag(xml,"拼音");
				if(question == null) question = "-";
			}else if(subject.equals("cn_char")){
				if (firstShow == 0) {
					question = getTag(xml, "cnchar");
				}
				if (firstShow == 2) {
					if (getTag(xml, "拼音") != null)
						question = "<拼音>"+getTag(xml, "拼音")+"</拼音><组词>"+getTag(xml, "组词").replace(key,"~")+"</组词>";
				}
			}else if(subject.equals("eng")){
				if (firstShow == 0) {
					question = getTag(xml, "word");
					if (question==null)question =key;
				}
				else if (firstShow == 1)
					question = getTag(xml, "def");
				else if (firstShow == 2) {
					question = getTag(xml, "pron");
					if(question==null)question = getTag(xml, "pron2");
				}else if (firstShow == 3) {
					question = getTag(xml, "example");
					if(question != null && question.length()>0){
						String[] exs = question.split("\\|");
						int pos = (int)(Math.random()*exs.length-1);
						String ex = exs[pos];//exs.length-1 为最长的
						int posb = ex.indexOf("<br/>");
						if(posb <=0){
							int len = 0;
							char[] chars = ex.toCharArray();
							for (int i = 0,j=chars.length; i < j; i++) {
								if(chars[i]>128) break;
								len ++;
							}
							if(len>0) ex = ex.substring(0,len);
						}else
							ex = ex.substring(0,posb);
						// The attributes of <key ...> carry over onto <b>, so the key word is
						// shown underlined and bold.
						ex = ex.replace("<key ", "<u><b ").replace("</key>", "</b></u>");
						question = "<html><style>body{color:#FFffff; background:#333333;}</style><body>"+ex+"</body></html>";
					}
					else{
						String word = getTag(xml, "word");
						question = "<html><style>body{color:#FFffff; background:#333333;}</style><body>"+word+"</body></html>";
					}
				}
				if(phase == 1){ // 使用ji_pin
					question = getTag(xml,"def").trim();
					// Phase 1 shows at most 13 chars of the definition and expects the word itself
					// to be typed in.
					if(question.length()>13) question = question.substring(0,13);
					_JianPin = getTag(xml,"word");
					((EditText)findViewById(R.id.editText)).setVisibility(View.VISIBLE);
				}else{
					String word = getTag(xml,"def");
					// The spaces make the value at least two chars long, so for these words only
					// bMustInput decides whether typing is required.
					_JianPin = " "+getJianPin(word).trim()+" ";
				}
			}
			cursor.close();
			{
				{
					WebView web = (WebView)findViewById(R.id.web);
					// Clear the old page and pronunciation first so content from the previous word
					// never stays on screen.
					web.loadData("", "text/html", "UTF-8");
					((TextView)findViewById(R.id.textViewPron)).setText("");
					
					TextView t = (TextView) findViewById(R.id.textViewWord);
					// Phase 1 always shows the definition centred, whatever firstShow is.
					if (firstShow == 0 || phase==1) {
						t.setGravity(Gravity.CENTER);
						t.setText(question);
					}
					if (firstShow == 1) {
						t.setGravity(Gravity.LEFT);
						t.setText(question);
					}
					if (firstShow == 2) {//拼音
						if(getTag(question, "拼音")!=null){
							t.setText(getTag(question, "拼音"));
							web.loadDataWithBaseURL(
									"about:blank",
									"<body style=\"color:#FFffff;background:#333333;\">"+getTag(question, "组词")+"</body>",
									"text/html", "UTF-8", "");
						}else{
							t.setText("");
							if(xml.contains("<pron>"))//ansi
								((TextView)findViewById(R.id.textViewPron)).setTypeface(mFaceAnsi);
							else if(xml.contains("<pron2>"))//utf8
								((TextView)findViewById(R.id.textViewPron)).setTypeface(mFaceUtf8);
							((TextView)findViewById(R.id.textViewPron)).setText(question);
						}
					}
					// Only phase 0 has the example HTML here, because phase 1 replaced the
					// question with the definition.
					if(firstShow == 3 && phase==0){//例句
						t.setText("");
						web.loadDataWithBaseURL(
								"about:blank",
								question,
								"text/html", "UTF-8", "");
					}

					// Word-type colours are applied only for the black or default theme.
					if(theme == android.R.style.Theme_Black|| theme == 0){
						if(_wordType == 0 )
							t.setTextColor(Color.rgb(255, 0, 0));
						else if(_wordType == 1 )
							t.setTextColor(Color.rgb(255, 255, 100));
						else if(_wordType == 2 )
							t.setTextColor(Color.rgb(0, 255, 0));
						else if(_wordType == 3 )
							t.setTextColor(Color.rgb(100, 100, 255));
					}
					
					EditText editText = (EditText) findViewById(R.id.editText);
					if (bMustInput && _JianPin.length()>1) {
						((Button)findViewById(R.id.btnYes)).setEnabled(false);
						editText.setVisibility(View.VISIBLE);
					} else {
						editText.setVisibility(View.GONE);
						((Button)findViewById(R.id.btnYes)).setEnabled(true);
						((Button)findViewById(R.id.btnNo)).setEnabled(true);
					}
					if(phase == 1 ){ // 用拼音
						editText.setVisibility(View.VISIBLE);
					}
				}
			}
		} // if(cursor.moveToFirst())
	}
	/**
	 * Edit distance kept in two rolling rows sized to s0 rather than a full table. For example,
	 * "kitten" and "sitting" give 3, and an empty s1 gives s0's length.
	 */
	public int LevenshteinDistance(String s0, String s1) {
		int len0 = s0.length() + 1;
		int len1 = s1.length() + 1;

		int[] cost = new int[len0];
		int[] newcost = new int[len0];

		for (int i = 0; i < len0; i++)
			cost[i] = i;

		for (int j = 1; j < len1; j++) {
			newcost[0] = j;

			for (int i = 1; i < len0; i++) {
				int match = (s0.charAt(i - 1) == s1.charAt(j - 1)) ? 0 : 1;

				int cost_replace = cost[i - 1] + match;
				int cost_insert = cost[i] + 1;
				int cost_delete = newcost[i - 1] + 1;

				newcost[i] = Math.min(Math.min(cost_insert, cost_delete),
						cost_replace);
			}

			// Swapping the rows instead of copying leaves the newest row in cost, which is why the
			// result is read from cost after the loop.
			int[] swap = cost;
			cost = newcost;
			newcost = swap;
		}

		return cost[len0 - 1];
	}

	/**
	 * Same edit distance as LevenshteinDistance, but with the whole (len1+1) x (len2+1) table,
	 * where dp[i][j] holds the edits between the first i chars of word1 and the first j of word2.
	 */
	public int minDistance(String word1, String word2) {
		int len1 = word1.length();
        int len2 = word2.length();
       
        int[][] dp = new int[len1 + 1][len2 + 1];
        
        for (int i = 0; i <= len1; i++) {
            dp[i][0] = i;
        }
        
        for (int j = 0; j <= len2; j++) {
            dp[0][j] = j;
        }
       
        //iterate though, and check last char
        for (int i = 0; i < len1; i++) {
            char c1 = word1.charAt(i);
            for (int j = 0; j < len2; j++) {
                char c2 = word2.charAt(j);
               
                //if last two chars equal
                if (c1 == c2) {
                    //update dp value for +1 length
                    dp[i + 1][j + 1] = dp[i][j];
                } else {
                    int replace = dp[i][j] + 1;
                    int insert = dp[i][j + 1] + 1;
                    int delete = dp[i + 1][j] + 1;
                   
                    int min = replace > insert ? insert : replace;
                    min = delete > min ? min : delete;
                    dp[i + 1][j + 1] = min;
                }
            }
        }
       
        return dp[len1][len2];
	}
}
