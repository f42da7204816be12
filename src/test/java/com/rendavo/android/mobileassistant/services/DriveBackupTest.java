package com.rendavo.android.mobileassistant.services;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.preference.PreferenceManager;

import com.rendavo.android.mobileassistant.HomeScreenActivity;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drive backup and restore of the settings: consenting at the start backs the user's settings up
 * to settings.txt in the account's Drive folder, a later change is uploaded, and after the local
 * settings are erased the next start downloads them again, each flag in its place, and goes on to
 * the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

	@Test
	public void settingsGoToDriveAndComeBackAfterErase() throws Exception {
		AppClass app = app();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("mm.environment", "dockerbat")
				.putString("mm.docker.host", "http://127.0.0.1:9/gcc/")
				.commit();
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("ann@gmail.com", "com.google"));
		GoogleDriveService service = Robolectric.setupService(GoogleDriveService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GoogleDriveService.class), service.onBind(null));
		app.initInstance();
		UserManager.getInstance().Store(new UserInfo(new Name("Ann", "Lee"), "ann@example.com", new Vector<Phone>()));
		UserManager.getInstance().setUserSetupFlag(true);
		UserManager.getInstance().setUserCallMeFlag(false);
		final File settings = new File(app.getFilesDir(), "drive-standin/ann@gmail.com/appfolder/settings.txt");

		// first start: allow Drive; the settings are backed up, then a change is uploaded
		launch();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> driveText(settings).startsWith("Ann|Lee|ann@example.com|"));
		UserManager.getInstance().setUserEmail("ann@example.org");
		waitFor(() -> driveText(settings).startsWith("Ann|Lee|ann@example.org|"));

		// the local settings are erased with Drive off; the next start restores them
		GoogleDriveAdapter.getInstance().setEnabled(false);
		UserManager.getInstance().eraseUserInfo();
		GoogleDriveAdapter.getInstance().setEnabled(true);
		shadowOf(app).clearNextStartedActivities();
		launch();
		waitFor(() -> "ann@example.org".equals(UserManager.getInstance().getUserEmail()));
		assertEquals("Ann", UserManager.getInstance().getUserName().getFirstName());
		assertFalse(UserManager.getInstance().getUserCallMeFag());
		assertEquals(HomeScreenActivity.class.getName(), started().getComponent().getClassName());
	}

	private static String driveText(File file) throws Exception {
		String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		return text.isEmpty() ? "" : GoogleDriveAdapter.getInstance().decryptString(text);
	}
}
