// Stand-in for the native GBA core (a whole engine, not rebuilt): opens .gba/.zip ROMs, draws a plain picture, writes small save files.
package com.dormevex.engine;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GbaEngine extends EmuEngine {
    private static final int WIDTH = 240;
    private static final int HEIGHT = 160;
    private static final int STATE_MAGIC = 0x47535431;
    private static final String HEX = "[0-9A-F]";

    private static String mSaveDir = null;
    private static byte[] mSaveRam = null;
    private static int mFrameCount = 0;
    private static int mKeys = 0;
    private static String[] mCheats = new String[0];

    public static void loadLib(Context context) {
    }

    public static void setEmulationThread() {
    }

    public static boolean openROM(String path, String saveDir) {
        closeROM();
        if (getROMSize(path) < 0) {
            return false;
        }
        mRomPath = path;
        mSaveDir = saveDir;
        File sav = getSaveRAMFile();
        try (DataInputStream in = new DataInputStream(new FileInputStream(sav))) {
            mSaveRam = new byte[(int) sav.length()];
            in.readFully(mSaveRam);
        } catch (IOException e) {
            mSaveRam = new byte[1024];
        }
        return true;
    }

    public static void closeROM() {
        mRomPath = null;
        mSaveDir = null;
        mSaveRam = null;
        mFrameCount = 0;
        mKeys = 0;
        mCheats = new String[0];
    }

    public static boolean isOpened() {
        return mRomPath != null;
    }

    public static int getFrameCount() {
        return mFrameCount;
    }

    public static String getROMName() {
        if (mRomPath == null) {
            return null;
        }
        return new File(getROMSaveBasePath(mRomPath)).getName();
    }

    /** The unzipped size of the ROM at path (the open ROM when null), -1 when it cannot be read. */
    public static long getROMSize(String path) {
        if (path == null) {
            path = mRomPath;
        }
        if (path == null) {
            return -1;
        }
        File file = new File(path);
        if (!path.toLowerCase().endsWith(".zip")) {
            return file.isFile() && file.canRead() ? file.length() : -1;
        }
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".gba")) {
                    continue;
                }
                if (entry.getSize() >= 0) {
                    return entry.getSize();
                }
                long size = 0;
                try (InputStream in = zip.getInputStream(entry)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        size += n;
                    }
                }
                return size;
            }
        } catch (IOException ignored) {
        }
        return -1;
    }

    public static String getROMSaveBasePath(String romPath) {
        if (romPath == null) {
            return null;
        }
        int dot = romPath.lastIndexOf('.');
        if (dot <= romPath.lastIndexOf('/') + 1) {
            return romPath;
        }
        return romPath.substring(0, dot);
    }

    public static int doFrameDirect(int keys, ByteBuffer tex, byte[] snd, int sndSize) {
        if (!runFrame(keys, tex)) {
            return -1;
        }
        if (snd == null) {
            return tex != null ? 1 : 0;
        }
        Arrays.fill(snd, 0, Math.min(sndSize, snd.length), (byte) 0);
        return (tex != null ? 1 : 0) | 2;
    }

    public static int doFrameDirect2(int keys, ByteBuffer tex, ByteBuffer snd, int sndSize) {
        if (!runFrame(keys, tex)) {
            return -1;
        }
        if (snd == null) {
            return tex != null ? 1 : 0;
        }
        ByteBuffer out = snd.duplicate();
        out.clear();
        out.put(new byte[Math.min(sndSize, out.capacity())]);
        return (tex != null ? 1 : 0) | 2;
    }

    /** Draws a solid colour from the frame count and keys with a white bar moving across. */
    private static boolean runFrame(int keys, ByteBuffer tex) {
        if (mRomPath == null) {
            return false;
        }
        mKeys = keys;
        if (tex != null) {
            byte[] row = new byte[WIDTH * 4];
            byte r = (byte) (mFrameCount & 0xff), g = (byte) (keys << 4), b = (byte) (keys >> 2);
            int bar = mFrameCount % WIDTH;
            for (int x = 0; x < WIDTH; x++) {
                boolean white = x >= bar && x < bar + 8;
                row[x * 4] = white ? (byte) 0xff : r;
                row[x * 4 + 1] = white ? (byte) 0xff : g;
                row[x * 4 + 2] = white ? (byte) 0xff : b;
                row[x * 4 + 3] = (byte) 0xff;
            }
            ByteBuffer out = tex.duplicate();
            out.clear();
            for (int y = 0; y < HEIGHT; y++) {
                out.put(row);
            }
        }
        mFrameCount++;
        return true;
    }

    private static File getSaveRAMFile() {
        if (mSaveDir != null) {
            return new File(mSaveDir, getROMName() + ".sav");
        }
        return new File(getROMSaveBasePath(mRomPath) + ".sav");
    }

    /** Writes the save RAM read at open (or a blank one) when its file does not exist yet. */
    public static void flushSaveRAM() {
        if (mRomPath == null) {
            return;
        }
        File sav = getSaveRAMFile();
        if (sav.exists()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(sav)) {
            out.write(mSaveRam);
        } catch (IOException ignored) {
        }
    }

    public static void reset() {
        mFrameCount = 0;
    }

    public static boolean saveState(String path) {
        if (path == null || mRomPath == null) {
            return false;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(STATE_MAGIC);
            out.writeUTF(getROMName());
            out.writeInt(mFrameCount);
            out.writeInt(mKeys);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean loadState(String path) {
        if (path == null || mRomPath == null) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readInt() != STATE_MAGIC || !in.readUTF().equals(getROMName())) {
                return false;
            }
            mFrameCount = in.readInt();
            mKeys = in.readInt();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The forms the cheat screen produces: "XXXXXXXX:YY", ":YYYY", ":YYYYYYYY", 16 hex digits, "XXXXXXXX YYYYYYYY", "XXXXXXXX YYYY". */
    public static boolean isValidCheatCode(String line) {
        return line != null && line.matches(HEX + "{8}(:(" + HEX + "{2}|" + HEX + "{4}|" + HEX + "{8})|" + HEX + "{8}| ("
                + HEX + "{8}|" + HEX + "{4}))");
    }

    public static void setCheats(String[] codes) {
        mCheats = codes == null ? new String[0] : codes.clone();
    }

    public static String[] getCheats() {
        return mCheats.clone();
    }
}
