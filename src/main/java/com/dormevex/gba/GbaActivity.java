/*
 * Adds the GBA-specific parts of the emulator screen: opening the cheat list for the loaded ROM,
 * and a controller settings dialog. Both do nothing unless GbaEngine reports that a game is open.
 * The dialog's four checkboxes mirror the inherited fields mHideVPad, the two turbo bits of
 * mTurboKeyState and mToggleLR. Each tick is applied at once rather than when OK is pressed.
 */
package com.dormevex.gba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.emu.gba1x.R;
import com.dormevex.common.EmuActivity;
import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GbaEngine;

public class GbaActivity extends EmuActivity {
    /* (non-Javadoc)
     * @see com.dormevex.common.EmuActivity#showCheatListActivity()
     */
    @Override
    protected void showCheatListActivity() {
        if (!GbaEngine.isOpened())
            return;
        if (!mEnableCheat)
            return;
        //show cheat list
        Intent iCheat = new Intent(this, GbaCheatsActivity.class);
        iCheat.putExtra("path", EmuEngine.getROMFullPath());
        // The ROM's full path goes in the "path" extra. Request code 4 is the value the activity's
        // result callback receives when the cheat screen returns.
        startActivityForResult(iCheat, 4);
    }

    /* (non-Javadoc)
     * @see com.dormevex.common.EmuActivity#showControllerDlg()
     */
    @Override
    protected void showControllerDlg() {
        if (!GbaEngine.isOpened())
            return;

        // Bit 0 of mTurboKeyState is turbo A and bit 1 is turbo B, so a state of 3 checks both
        // boxes. The order of this array must match the items in title_array_controller_settings.
        boolean bTurboA = ((mTurboKeyState & 1) != 0);
        boolean bTurboB = ((mTurboKeyState & (1 << 1)) != 0);
        boolean[] bSetting = new boolean[] { mHideVPad, bTurboA, bTurboB, mToggleLR };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_main_controller);
        // A null listener only closes the dialog; there is nothing to commit because every change
        // has already been applied.
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setMultiChoiceItems(R.array.title_array_controller_settings, bSetting, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch(which) {
                case 0:
                    mHideVPad = isChecked;
                    setVPadEnabled(!mHideVPad);
                    break;
                case 1:
                    // Only this button's bit changes. With a state of 2, checking A gives 3, and
                    // the whole mask is then passed to setTurbo.
                    if (isChecked)
                        mTurboKeyState |= 1;
                    else
                        mTurboKeyState &= ~(1);
                    setTurbo(mTurboKeyState);
                    break;
                case 2:
                    if (isChecked)
                        mTurboKeyState |= (1 << 1);
                    else
                        mTurboKeyState &= ~(1 << 1);
                    setTurbo(mTurboKeyState);
                    break;
                case 3:
                    mToggleLR = isChecked;
                    mView.setEnableToggleLR(mToggleLR);
                    break;
                }
            }
        });
        builder.show();
    }
}
