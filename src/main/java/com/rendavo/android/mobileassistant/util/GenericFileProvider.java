/*
 * FileProvider subclass that adds no behavior, giving the app its own provider class.
 */
package com.rendavo.android.mobileassistant.util;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
