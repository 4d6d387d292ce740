/*
 * Runs a background thread that, once a minute, counts the selected words whose review time has
 * passed and posts a notification when that count changes. The thread reads the database handle
 * and the isRunning flag that WordsandActivity exposes. It exits once onDestroy clears
 * ServiceRunning.
 */
package cn.lormero;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.text.format.Time;

public class MyService extends Service {
	/**
	 * 1 while the service lives; the background thread checks it after each sleep and exits once
	 * it is 0.
	 */
	public int ServiceRunning=0;

	@Override
	public void onCreate() {
		ServiceRunning = 1;
		BackThread();		
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		ServiceRunning = 0;
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}
	@Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void BackThread(){
		//后台不断检查数据库,并pop Message
		Thread background = new Thread(new Runnable(){
			// Every reminder uses notification id 0, so each new one replaces the previous one;
			// tapping it opens WordsandActivity.
			private void popMsg(String msg){
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager m_NotificationManager = (NotificationManager)getSystemService(ns);

				Notification m_Notification = new Notification();
				m_Notification.icon=R.drawable.icon;
				m_Notification.tickerText = "词汇之沙单词复习提醒";
				m_Notification.defaults = Notification.DEFAULT_SOUND;

				Context context = getApplicationContext(); // 上下文
				CharSequence contentTitle = "词汇之沙"; // 通知栏标题
				CharSequence contentText = msg; // 通知栏内容
				Intent notificationIntent = new Intent(context, WordsandActivity.class);
				PendingIntent contentItent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

				// 通知栏单击事件的处理
				m_Notification.setLatestEventInfo(context, contentTitle, contentText, contentItent);

				m_NotificationManager.notify(0, m_Notification); 
			}
			@Override
			public void run(){
				int lastCount = 0;
				// Each check comes after a full minute of sleep, so nothing is posted in the first
				// minute, and a stop can take up to a minute to take effect.
				while(true){
					try {
	                    Thread.sleep(60000);
	                } catch (InterruptedException e) {}
					if(ServiceRunning==0)
						break;
					// Checks are skipped while the main activity is running and before it has
					// opened the database.
					if(WordsandActivity.isRunning!=0 || WordsandActivity.sqldb==null)
						continue;
					Time tt = new Time();
					tt.setToNow();
			        // This timestamp format sorts as text in time order, so the text comparison
			        // with nexttime finds words already due when nexttime is stored in the same
			        // format.
			        String now = tt.format("%Y-%m-%d %H:%M:%S"); 
			    	String sql = "select count(*) from word where sel='1' and nexttime<'"+now+"'";
			    	Cursor cursor;
			    	try{
			    		cursor = WordsandActivity.sqldb.rawQuery(sql, new String[] {});
			    	}catch(Exception e){
			    		continue;
			    	}
			    	if(cursor != null && cursor.moveToFirst() && cursor.getInt(0)>0) {
			    		int count = cursor.getInt(0);
			    		// A notification is posted only when the due count differs from the last
			    		// nonzero count seen. A count of 0 leaves lastCount unchanged, so a count
			    		// that drops to 0 and comes back to the same number posts nothing.
			    		if(lastCount!=count){
							String msg = cursor.getString(0);
							popMsg("需要复习的单词共有："+msg+" 个");
			    		}
			    		lastCount = count;
			    	}
			    	cursor.close();			    	
				}
			}
		});
		background.start();
	}
}
