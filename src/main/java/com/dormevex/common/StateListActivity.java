/*
 * Builds the slot list for one ROM path from a single adapter of State rows, whose file paths come
 * from SaveFileName. Each row shows a cached thumbnail and the file's modification time, or
 * placeholders when the state file is missing. Load mode lists undo (-2) first, then the previous
 * auto save (-1), then slots 0-9; save mode lists only the ten slots. A click returns the row's id
 * and name and closes the screen.
 */
package com.dormevex.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.emu.gba1x.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the ROM's ("path" extra) state slots to save to or, without the "save" extra, to load
 * from; loading also offers the undo and previous auto save states when they exist. A pick returns
 * "state_id" (slot 0-9, -1 previous auto save, -2 undo) and "state_name".
 */
public class StateListActivity extends AppCompatActivity {
    /**
     * One row: the id handed back to the caller, its label, the state file, and the thumbnail
     * path. The file's existence decides the date text, whether a thumbnail is looked up, and
     * whether the row can be loaded.
     */
    private static class State {
        final int id;
        final String name;
        final File file;
        final String bitmapPath;

        State(int id, String name, String path, String bitmapPath) {
            this.id = id;
            this.name = name;
            this.file = new File(path);
            this.bitmapPath = bitmapPath;
        }
    }

    /**
     * Medium date with short time, in the default locale, for each row's second line.
     */
    private final DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    /** Rows are redrawn while scrolling, so each picture is decoded once. */
    private final BitmapCache mBitmapCache = new BitmapCache();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean save = getIntent().getBooleanExtra("save", false);
        String path = getIntent().getStringExtra("path");
        setTitle(save ? R.string.menu_main_save_state : R.string.menu_main_load_state);

        final ArrayAdapter<State> adapter = new ArrayAdapter<State>(this, 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused as it is; a new one is inflated only when the list
                // passes none.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.statelist_item, parent, false);
                }
                State state = getItem(position);
                // The cache is consulted only when the state file exists, so an empty slot shows
                // the default thumbnail even if a picture sits at its bitmap path; a null from the
                // cache also falls back to the default.
                Bitmap bitmap = state.file.exists() ? mBitmapCache.getBitmap(state.bitmapPath) : null;
                ImageView image = view.findViewById(R.id.imageView_state_thumbnail);
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    image.setImageResource(R.drawable.default_thumbnail);
                }
                ((TextView) view.findViewById(R.id.textView_state_name)).setText(state.name);
                ((TextView) view.findViewById(R.id.textView_state_date)).setText(state.file.exists()
                        ? mDateFormat.format(new Date(state.file.lastModified())) : getString(R.string.msg_state_empty));
                return view;
            }
        };
        // Only load mode adds these rows, and only when their files exist; they go in before the
        // slots, so they head the list with undo above the previous auto save.
        if (!save) {
            String undoPath = SaveFileName.getUndoSaveStatePath(this, path);
            if (new File(undoPath).exists()) {
                adapter.add(new State(-2, getString(R.string.title_state_undo), undoPath,
                        SaveFileName.getUndoSaveStateBitmapPath(this, path)));
            }
            String prevPath = SaveFileName.getPrevAutoSaveStatePath(path);
            if (new File(prevPath).exists()) {
                adapter.add(new State(-1, getString(R.string.title_state_prev_auto_save), prevPath,
                        SaveFileName.getPrevAutoSaveBitmapPath(path)));
            }
        }
        // Ten slots with ids 0-9; the label is formatted with slot + 1, so slot 0 is labelled with
        // 1.
        for (int slot = 0; slot < 10; slot++) {
            adapter.add(new State(slot, getString(R.string.format_state_slot, slot + 1),
                    SaveFileName.getSaveStatePath(path, slot), SaveFileName.getSaveStateBitmapPath(path, slot)));
        }

        // The list view is built in code and becomes the whole content view.
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                State state = adapter.getItem(position);
                // An empty slot has nothing to load.
                if (!save && !state.file.exists()) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("state_id", state.id);
                data.putExtra("state_name", state.name);
                // RESULT_OK is set only on a pick; leaving another way keeps the activity's
                // default cancelled result.
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
