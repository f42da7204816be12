/*
 * Base activity that can show a pass-code screen when the app resumes. onResume launches
 * PasswordEntryActivity for a result when at most one live activity is counted, protection is on
 * and the grace period is over. onPause records the current time as the recent entry time, which
 * PassProtectionManager uses.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;

import com.rendavo.android.mobileassistant.models.PassProtectionManager;

public abstract class PassProtectedActivity extends LiveActivity {
	/**
	 * Request code for the pass-code screen, so its result can be told apart in onActivityResult.
	 */
	public static final int PASS_CODE_REQUEST = 5551;

	public PassProtectedActivity() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		onBeforePassCheck();
	}

	/**
	 * Empty hook that runs after super.onStart on every start; subclasses override it.
	 */
	protected void onBeforePassCheck() {
	}

	private void activatePassCodeQuiz() {
		Intent intent = new Intent(this, PasswordEntryActivity.class);
		intent.putExtra("com.rendavo.android.mobileassistant.password", 4);
		this.startActivityForResult(intent, PASS_CODE_REQUEST);
	}

	@Override
	protected void onResume() {
		// The count limit asks for the pass code only when this activity is the only live one
		// counted, not while the user moves between the app's screens.
		if (LiveActivity.getLiveActivityCount() <= 1
				&& PassProtectionManager.getInstance().passIsEnabled()
				&& PassProtectionManager.getInstance()
						.isPassProtectionInGracePeriod() == false) {
			activatePassCodeQuiz();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		boolean bPassIsOn = PassProtectionManager.getInstance()
				.passIsEnabled();
        long oldExitTime = PassProtectionManager.getInstance()
                .readPassRecentEntryTimeFromStorage();
        // The time is written only when protection is on and a time greater than zero is already
        // stored.
        if(bPassIsOn && oldExitTime > 0)
        {
    		long currentTime = System.currentTimeMillis();
    		PassProtectionManager.getInstance().setPassRecentEntryTime(
    				currentTime);
        }
		super.onPause();
	}
}
