package com.rendavo.android.mobileassistant;

import android.content.Intent;

import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.PinProtectionManager;

public abstract class PinProtectedActivity extends LiveActivity {
	/**
	 * Shows pin entry when a remote change leaves pin protection enabled. It is registered in
	 * onResume and unregistered in onPause, so only the resumed activity reacts.
	 */
	private Runnable m_pinObserver = new Runnable() {
		public void run() {
			if(PinProtectionManager.getInstance().pinIsEnabled()) {
				activatePinCodeQuiz();
			}
		}
	};
	
	// subclasses can override this to run a task when the activity starts
	protected void onBeforePinCheck() { }

	@Override
	protected void onStart() {
		super.onStart();
		
		// The hook runs after super.onStart, and therefore before the pin check in onResume.
		onBeforePinCheck();
	}
	
	private void activatePinCodeQuiz() {
		Intent intent = new Intent(this, PasswordEntryActivity.class);
		// Each value of this extra selects a different PasswordEntryActivity flow.
		// PinProtectionActivity uses 0 to 3.
		intent.putExtra("com.rendavo.android.mobileassistant.password", 4);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		
		// register to observe any remotely initiated changes in pin properties
		PinProtectionManager.getInstance().registerRemoteChangeObserver(m_pinObserver);
		
		// ask for the pin if
		// - this activity is the first activity on the stack
		// - pin protection is enabled
		// - pin is not within grace period already
		if(	    getLiveActivityCount() <= 1
			 && PassProtectionManager.getInstance().passIsEnabled()
			 && !PassProtectionManager.getInstance().isPassProtectionInGracePeriod()
		){
			activatePinCodeQuiz();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if(getLiveActivityCount() == 1) {
			
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
	
		boolean pinIsEnabled = PassProtectionManager.getInstance().passIsEnabled();
		long lastEntryTime = PassProtectionManager.getInstance().readPassRecentEntryTimeFromStorage();

		// refresh the recent entry time if
		// - pinIsEnabled
		// - a recent entry time is stored (lastEntryTime > 0)
		if(pinIsEnabled && lastEntryTime > 0) {
			long now = System.currentTimeMillis();
			PassProtectionManager.getInstance().setPassRecentEntryTime(now);
		}
		
		
		PinProtectionManager.getInstance().unregisterRemoteChangeObserver(m_pinObserver);
		super.onPause();
	}

}
