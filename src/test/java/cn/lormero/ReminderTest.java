/*
 * Checks the background reminder for due words. Launching the study screen with one word made due
 * starts MyService. After the activity is paused and stopped, a service built from that same
 * intent posts a notification with the count of due words, and tapping it reopens
 * WordsandActivity.
 */
package cn.lormero;

import static cn.lormero.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	@Test
	public void stoppedAppIsRemindedOfDueWords() {
		ActivityController<WordsandActivity> c = launch(word("apple", StudyTest.APPLE), word("book", StudyTest.BOOK),
				"update word set nexttime='2000-01-01 00:00:00' where key='apple'");
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		// The service is created only after the activity has paused and stopped, which is the
		// stopped-app case this test covers.
		c.pause().stop();
		Robolectric.buildService(MyService.class, service).create();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting is not immediate, so the test polls until the manager holds a notification, with
		// 70 as the limit.
		waitUntil(() -> shadowOf(nm).size() > 0, 70);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("需要复习的单词共有：1 个", shadowOf(n).getContentText().toString());
		assertEquals(WordsandActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
