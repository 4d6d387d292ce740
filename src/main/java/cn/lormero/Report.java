/*
 * Shows today's study report from the database held in WordsandActivity. It counts the selected
 * words first learned today and last studied today, and reads today's time and use count from the
 * usage table. The text is set only when both word counts return a row; a failing query leaves the
 * view empty.
 */
package cn.lormero;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.TextView;

public class Report extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		TextView tv = (TextView)findViewById(R.id.reportText);
		
		// 计算新学数量
		String report="";

        Time now=new Time();
        now.setToNow();
        String today = now.format("%Y-%m-%d");		
		// Dates are compared as strings, so a stored value that begins with today's date and
		// continues with a time sorts after the bare date.
		String sql = "select count(_id) from word where sel='1' and firsttime>'"+today+"'";
		Cursor cursor = null;
		try{
			cursor = WordsandActivity.sqldb.rawQuery(sql, new String[]{});
		}catch (Exception ex)
		{
			return;
		}
		if(cursor.moveToFirst())
		{
			report += "今日新学 :" + cursor.getString(0) + "\r\n";
			cursor.close();
			
			// 计算今日学习数量
			sql = "select count(_id) from word where sel='1' and lasttime>'"+today+"'";
			cursor = WordsandActivity.sqldb.rawQuery(sql, new String[]{});
			if(cursor.moveToFirst())
			{
				report += "今日学习 :" + cursor.getString(0) + "\r\n";
				cursor.close();
				
				// 用时
				sql = "select usetime,count from usage where day='"+today+"'";
				try{
					cursor = WordsandActivity.sqldb.rawQuery(sql, new String[]{});
				}catch (Exception ex)
				{
					return;
				}
				if(cursor.moveToFirst())
				{
					long usetime = cursor.getLong(0);
					// Seconds are shown in the largest unit exceeded: 5400 gives 1.5 hours, 90
					// gives 1.5 minutes, and exactly 3600 gives 60.0 minutes.
					if(usetime>3600)
					{
						report += "今日用时 :" + String.valueOf(usetime/3600.0f) + " 小时\r\n";
					}
					else if(usetime>60)
					{
						report += "今日用时 :" + String.valueOf(usetime/60.0f) + " 分\r\n";
					}
					else
					{
						report += "今日用时 :" + String.valueOf(usetime) + " 秒\r\n";
					}
					
					report += "今日次数 :" + cursor.getString(1) + "次\r\n";
				}
				cursor.close();
				tv.setText(report);
			}
		}
	}
}
