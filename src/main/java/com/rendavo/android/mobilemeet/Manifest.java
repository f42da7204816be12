/*
 * Exposes one application permission name as a nested string constant.
 */
package com.rendavo.android.mobilemeet;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE="com.rendavo.android.mobilemeet.permission.C2D_MESSAGE";
    }
}
