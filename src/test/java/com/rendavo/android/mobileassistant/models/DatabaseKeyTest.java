package com.rendavo.android.mobileassistant.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.rendavo.android.mobileassistant.JobSupport;

/**
 * The start (AppClass.initInstance) on a fresh install keys the new database with the key derived
 * from the app's default text; a later start derives the same key from the stored salt and opens
 * the file, while another key (here the raw default text it was first created with) is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseKeyTest {

	@Test
	public void startKeysTheDatabaseAndOnlyThatKeyReopensIt() {
		AppClass app = JobSupport.app();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("mm.environment", "dockerbat")
				.putString("mm.docker.host", "http://127.0.0.1:9/gcc/")
				.commit();

		app.initInstance();

		assertTrue(ModelManager.getInstance().isInitialized());
		assertTrue(GlobalDBHelper.GetColumns(DatabaseManager.getInstance().getDBHelper().getWritableDatabase(), "billingref").contains("refcode"));

		String keyOfFirstStart = DatabaseManager.DEFAULT_PASS;
		DatabaseManager.resetDefault(); // what the next start derives from the salt it finds stored
		assertEquals(keyOfFirstStart, DatabaseManager.DEFAULT_PASS);
		assertTrue(DatabaseManager.getInstance().testPassword(DatabaseManager.DEFAULT_PASS));
		assertFalse(DatabaseManager.getInstance().testPassword(DatabaseManager.getDefault()));
	}
}
