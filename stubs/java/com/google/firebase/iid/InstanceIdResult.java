// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid, not served): the device's
// instance id and its push token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
