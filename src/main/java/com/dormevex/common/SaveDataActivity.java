package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.emu.gba1x.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows where save data is kept (beside the ROMs or in the app's folder) and switches it, moving
 * every listed game's files to the new place.
 */
public class SaveDataActivity extends AppCompatActivity {
    private RadioGroup mRadioGroup;
    private TextView mTextLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_data);
        setTitle(R.string.menu_romlist_manage_save_data);
        SaveFileName.init(this);

        mTextLocation = findViewById(R.id.textView_savedata_location);
        mRadioGroup = findViewById(R.id.radioGroup_savedata);
        mRadioGroup.check(SaveFileName.isRedirectDir() ? R.id.radio_savedata_app_folder : R.id.radio_savedata_beside_rom);
        updateLocation();
        // Set after the initial check, so showing the current place moves nothing.
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean redirect = checkedId == R.id.radio_savedata_app_folder;
            if (redirect != SaveFileName.isRedirectDir()) {
                int moved = switchSaveDir(redirect);
                updateLocation();
                Toast.makeText(this, getString(R.string.format_savedata_moved, moved), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateLocation() {
        if (SaveFileName.isRedirectDir()) {
            mTextLocation.setText(getString(R.string.format_savedata_location_app, SaveFileName.getCurrentSaveDir()));
        } else {
            mTextLocation.setText(R.string.savedata_location_beside_rom);
        }
    }

    /**
     * Moves each listed game's files to the other place, overwriting what is there, since the
     * files in use so far are the current ones. A file that cannot be copied stays where it was.
     * Returns the number of files moved.
     */
    private int switchSaveDir(boolean redirect) {
        boolean old = SaveFileName.isRedirectDir();
        SaveFileName.setRedirectDir(this, redirect);
        // Creates the app's folders when they become the target.
        SaveFileName.init(this);
        int moved = 0;
        for (String path : RomsActivity.getRomPathList(PreferenceManager.getDefaultSharedPreferences(this))) {
            ArrayList<String> oldList = SaveFileName.createSaveFileList(path, old);
            ArrayList<String> newList = SaveFileName.createSaveFileList(path, redirect);
            for (int i = 0; i < oldList.size(); i++) {
                File oldFile = new File(oldList.get(i));
                if (!oldFile.exists()) {
                    continue;
                }
                try {
                    DataImporter.copyFile(oldFile, new File(newList.get(i)));
                    oldFile.delete();
                    moved++;
                } catch (IOException e) {
                    // nop
                }
            }
        }
        return moved;
    }

    /**
     * Tells the user that save data now lives in the app's folder (or, when the default just
     * applied keeps it beside the games, where it is).
     */
    public static void showKitkatUpdateNoticeDlg(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_notice)
                .setMessage(SaveFileName.isRedirectDir() ? R.string.msg_savedata_kitkat_notice : R.string.msg_savedata_beside_rom_notice)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
