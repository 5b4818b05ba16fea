package com.dormevex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Decoded state thumbnails by file path, limited to an eighth of the heap.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache() {
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    /**
     * Returns the cached bitmap, or decodes the file and caches it; null when it cannot be read.
     */
    public Bitmap getBitmap(String path) {
        Bitmap bitmap = get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                put(path, bitmap);
            }
        }
        return bitmap;
    }

    public Bitmap getCachedBitmap(String path) {
        return get(path);
    }
}
