package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;

import android.app.Activity;
import android.util.Base64;

import com.rendavo.android.mobileassistant.models.GlobalDBHelper;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.ProtectionData;
import com.rendavo.android.mobilemeet.R;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/** What an earlier run of the app leaves on the device, for tests that start it again; the passcode entry. */
final class EarlierRun {

	private EarlierRun() {
	}

	/** The passcode was set (at updateTime): its lock state is stored and the database keyed from it. */
	static void setPasscode(String passcode, boolean expires, long updateTime) {
		File db = app().getDatabasePath(GlobalDBHelper.getCurrentDatabaseName(app()));
		db.getParentFile().mkdirs();
		SQLiteDatabase.openOrCreateDatabase(db.getPath(), key(passcode), null, null).close();
		new ProtectionData(app()).setEnabled(true).setExpires(expires).setUpdateTime(updateTime)
				.setRecentEntryTime(updateTime).store(false);
	}

	/** The database key the app derives from a passcode. */
	static String key(String passcode) {
		return Base64.encodeToString(PassProtectionManager.getInstance().generateKey(passcode.toCharArray()).getEncoded(), Base64.DEFAULT);
	}

	/** The user types a passcode into the passcode screen and taps Done. */
	static void enter(Activity entry, String passcode) {
		type(entry, R.id.editetext_password, passcode);
		click(entry, R.id.btn_done);
	}
}
