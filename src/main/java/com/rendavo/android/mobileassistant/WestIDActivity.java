package com.rendavo.android.mobileassistant;

import android.os.Bundle;

import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;

/**
 * West ID sign-in. It is switched off in this build (BuildConfig.USE_WEST_ID is false): the
 * screen closes at once and no West ID session exists to renew or end.
 */
public class WestIDActivity extends LiveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static class Renew {

        /**
         * Without a West ID session no token can be renewed: the response carries none.
         */
        public static ValidationManagerResponse renew(String conferenceCode, boolean useMobileNum) {
            return new ValidationManagerResponse();
        }

        public static void logout() {
        }
    }
}
