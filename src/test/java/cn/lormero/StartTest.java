/*
 * Boots WordsandActivity on an empty store and checks first-run setup: the database file, the
 * books folder and a bundled text file on external storage, the five tables, a toast asking for an
 * import, the ImportLib launch and the start label on the yes button.
 */
package cn.lormero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.widget.Button;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void emptyStoreCreatesDatabaseAndOpensImport() {
		WordsandActivity a = Robolectric.buildActivity(WordsandActivity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), "wordsand");
		assertTrue(new File(dir, "wordsand.db").exists());
		assertTrue(new File(dir, "books").isDirectory());
		assertTrue(new File(dir, "text/cet4.txt").length() > 0);
		Cursor c = WordsandActivity.sqldb.rawQuery(
				"select group_concat(name) from (select name from sqlite_master where type='table' and name in ('word','record','book','usage','mark') order by name)", null);
		c.moveToFirst();
		assertEquals("book,mark,record,usage,word", c.getString(0));
		assertEquals("请导入词库", ShadowToast.getTextOfLatestToast());
		assertEquals(ImportLib.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("开始", ((Button) a.findViewById(R.id.btnYes)).getText().toString());
		// The manifest's targetSdkVersion is expected to be 10.
		assertEquals(10, a.getApplicationInfo().targetSdkVersion);
	}
}
