package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.emu.gba1x.R;

public class BitmapUtil {
    private static final int THUMBNAIL_WIDTH = 240;
    private static final int THUMBNAIL_HEIGHT = 160;

    /**
     * The thumbnail shown for a game without an auto state screenshot.
     */
    public static Bitmap createDefaultBitmap(Resources res) {
        return BitmapFactory.decodeResource(res, R.drawable.default_thumbnail);
    }

    /**
     * A transparent thumbnail-sized placeholder shown while a screenshot loads.
     */
    public static Bitmap createBlankBitmap() {
        return Bitmap.createBitmap(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
