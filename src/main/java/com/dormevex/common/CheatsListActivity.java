/*
 * Loads the ROM's cheats from its cheat file into an EmuCheat and shows the same CheatCode objects
 * in a multiple-choice list. Each row's check is copied into that cheat's enabled flag. Deleting
 * from the context menu removes the object from both the EmuCheat and the adapter and then
 * reapplies the checks. Adding and editing go through showCheatCodeDialog, which does nothing
 * here. onPause writes the whole list back, so every change is kept whenever the activity leaves
 * the foreground.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.emu.gba1x.R;

/**
 * The ROM's cheats ("path" extra) as a checklist: checked = enabled. The list is saved to the
 * ROM's cheat file when the screen is left.
 */
public class CheatsListActivity extends AppCompatActivity {
    /**
     * This is the source of what onPause saves; the adapter shows its objects, so a change to a
     * cheat made through either one is seen by both.
     */
    protected EmuCheat mCheat;

    /** Holds the same CheatCode objects as mCheat, in the same order. */
    protected ArrayAdapter<EmuCheat.CheatCode> mAdapter;

    /**
     * This is the ROM path from the intent; onCreate and onPause both derive the cheat file path
     * from it.
     */
    private String mPath;

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cheats_list);
        setTitle(R.string.menu_main_cheat);

        mPath = getIntent().getStringExtra("path");
        mCheat = new EmuCheat();
        mCheat.load(SaveFileName.getCheatFilePath(mPath));
        mAdapter = new ArrayAdapter<EmuCheat.CheatCode>(this, android.R.layout.simple_list_item_multiple_choice);
        // The adapter gets the same CheatCode instances, not copies, so toggling a row changes
        // what mCheat saves.
        for (int i = 0; i < mCheat.getCount(); i++) {
            mAdapter.add(mCheat.getCheatCode(i));
        }

        mListView = findViewById(R.id.listView_cheat);
        mListView.setAdapter(mAdapter);
        // This runs after setAdapter so that the rows exist; the loaded enabled flags become the
        // initial checks.
        updateChecks();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has already toggled the row's check by the time this runs, so the new
                // checked state is copied into the cheat.
                mAdapter.getItem(position).enabled = mListView.isItemChecked(position);
            }
        });
        registerForContextMenu(mListView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list is saved on every pause, not only when the activity finishes, so edits survive
        // if the process is ended in the background.
        mCheat.save(SaveFileName.getCheatFilePath(mPath));
    }

    private void updateChecks() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // setItemChecked works by position, so this loop must run again whenever rows shift.
            mListView.setItemChecked(i, mAdapter.getItem(i).enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cheats_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_cheats_add:
            showCheatCodeDialog(null);
            return true;
        case R.id.menu_cheats_help:
            showHelpDialog();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.cheats_list_ctx, menu);
        // The header shows the long-pressed cheat's name, looked up by the row position the list
        // supplies.
        menu.setHeaderTitle(mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position).name);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        EmuCheat.CheatCode code = mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
        case R.id.menu_cheatsctx_edit:
            showCheatCodeDialog(code);
            return true;
        case R.id.menu_cheatsctx_delete:
            // CheatCode does not override equals, so removal is by identity: only this entry goes,
            // even if another cheat has the same name and code.
            mCheat.remove(code);
            mAdapter.remove(code);
            // Checked positions do not move with the rows, so they are set again.
            updateChecks();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Edits code, or adds a new one when code is null; the system specific screen provides it.
     */
    protected void showCheatCodeDialog(EmuCheat.CheatCode code) {
    }

    protected void showHelpDialog() {
        // The help text is set on the inflated view, which is then shown with a single OK button
        // that only closes the dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.help_dialog, null);
        ((TextView) view.findViewById(R.id.textView_help)).setText(R.string.msg_cheat_help);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.menu_help);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }
}
