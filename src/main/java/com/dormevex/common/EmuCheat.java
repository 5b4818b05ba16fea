package com.dormevex.common;

import com.dormevex.engine.GbaEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The cheats of one ROM. File format (.cht, UTF-8 text): each cheat starts with a header line,
 * "+name" when enabled or "-name" when disabled, followed by its code, one code line per line.
 */
public class EmuCheat {
    public static class CheatCode {
        public String name;
        public String code;
        public boolean enabled;

        CheatCode(String name, String code, boolean enabled) {
            this.name = name;
            this.code = code;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final ArrayList<CheatCode> mCodes = new ArrayList<CheatCode>();

    /**
     * An empty code cannot be added.
     */
    public boolean add(String name, String code, boolean enabled) {
        if (code == null || code.trim().length() == 0) {
            return false;
        }
        mCodes.add(new CheatCode(name, code.trim(), enabled));
        return true;
    }

    public int getCount() {
        return mCodes.size();
    }

    public CheatCode getCheatCode(int index) {
        return mCodes.get(index);
    }

    public void remove(CheatCode code) {
        mCodes.remove(code);
    }

    /**
     * Replaces the list with the file's cheats; a missing file gives an empty list.
     */
    public void load(String path) {
        mCodes.clear();
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String name = null;
            boolean enabled = false;
            StringBuilder code = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("+") || line.startsWith("-")) {
                    if (name != null) {
                        add(name, code.toString(), enabled);
                    }
                    name = line.substring(1);
                    enabled = line.charAt(0) == '+';
                    code.setLength(0);
                } else if (name != null && line.trim().length() != 0) {
                    if (code.length() != 0) {
                        code.append('\n');
                    }
                    code.append(line.trim());
                }
            }
            if (name != null) {
                add(name, code.toString(), enabled);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean save(String path) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            for (CheatCode c : mCodes) {
                writer.write((c.enabled ? "+" : "-") + c.name + "\n");
                writer.write(c.code + "\n");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the ROM's cheats and, when enable is set, hands the enabled codes to the
     * engine, one code line per entry.
     */
    public void init(String romPath, boolean enable) {
        load(SaveFileName.getCheatFilePath(romPath));
        if (enable) {
            ArrayList<String> codes = new ArrayList<String>();
            for (CheatCode c : mCodes) {
                if (c.enabled) {
                    codes.addAll(Arrays.asList(c.code.split("\n")));
                }
            }
            GbaEngine.setCheats(codes.toArray(new String[0]));
        }
    }

    /**
     * Takes the cheats back from the engine; clear also empties the list.
     */
    public void uninit(boolean clear) {
        GbaEngine.setCheats(null);
        if (clear) {
            mCodes.clear();
        }
    }
}
