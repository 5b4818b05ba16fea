package com.dormevex.gba;

import android.content.Context;

/**
 * The lite restriction is always in force in this build; nothing unlocks it.
 */
public class LiteVersionHelper {
    public boolean isRestrictionEnabled(Context context) {
        return true;
    }
}
