/*
 * Bitmap cache keyed by string that evicts the least recently used entries once their total size
 * in kilobytes exceeds the size given to the constructor.
 */
package com.rendavo.android.mobileassistant;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class ThumbnailCache extends LruCache<String, Bitmap> {
    final ScreenSharePageFragment fragment;

    ThumbnailCache(ScreenSharePageFragment fragment, int size) {
        super(size);

        this.fragment = fragment;
    }

    // entries are measured in kilobytes
    @Override protected int sizeOf(String key, Bitmap value) {
        // Integer division: a 400x400 ARGB_8888 bitmap (640000 bytes) counts as 625, and a bitmap
        // under 1024 bytes counts as 0.
        return value.getByteCount() / 1024;
    }
}
