// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (play-services-tasks, not on
// the build's class path).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
