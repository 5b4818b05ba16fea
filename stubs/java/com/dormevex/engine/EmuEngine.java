// Stand-in for the native emulator engine: holds the open ROM's path.
package com.dormevex.engine;

public class EmuEngine {
    static String mRomPath = null;

    public static String getROMFullPath() {
        return mRomPath;
    }
}
