/*
 * Lets the user browse to a folder and returns its path to the calling activity. It starts at the
 * StartPath extra, or at the app's files directory when that extra is missing or empty. It shows
 * only subdirectories, sorted without regard to case. Tapping an entry descends and the back
 * button climbs to the parent; each move replaces mCurrentPath and then calls searchDir, which
 * refills the name list the adapter reads. Choosing a folder sets RESULT_OK with the path under
 * ResultPath and closes the screen.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.emu.gba1x.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RomsDirActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String INTENT_RESULT_PATH = "ResultPath";

    public static final String INTENT_START_PATH = "StartPath";

    /**
     * Reads the outer mFileArray directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class RomDirAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private RomDirAdapter(Context context) {
            super();
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mFileArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // Rows are inflated once and reused through convertView; only the name text
                // changes per position.
                view = mInflater.inflate(R.layout.romdir_item, null);
            }

            // Guards against a position past the end of the list, which would otherwise throw on
            // get.
            if (position < mFileArray.size()) {
                TextView textViewName = view.findViewById(R.id.textView_dir_name);
                textViewName.setText(mFileArray.get(position));
            }

            return view;
        }

    }

    /**
     * Orders names ignoring case, so "alpha" sorts before "Beta"; plain compareTo would put "Beta"
     * first because upper-case letters have lower codes.
     */
    private class FileNameComparator implements Comparator<String> {

        public int compare(String a, String b) {
            return a.compareToIgnoreCase(b);
        }

    }

    /**
     * Holds bare folder names, not full paths; onItemClick joins a name to mCurrentPath.
     */
    ArrayList<String> mFileArray = null;

    private RomDirAdapter mAdapter;

    private FileNameComparator mComparator;

    private File mCurrentPath;

    private ImageButton mButtonBack;

    private TextView mTextPath;

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.romdir);

        mFileArray = new ArrayList<String>();
        mAdapter = new RomDirAdapter(this);
        mComparator = new FileNameComparator();

        Intent intent = getIntent();
        String startPath = intent.getStringExtra(INTENT_START_PATH);

        if (startPath == null || startPath.length() == 0) {
            mCurrentPath = getFilesDir();
        } else {
            mCurrentPath = new File(startPath);
        }
        mButtonBack = findViewById(R.id.buttonBack);
        Button buttonSelect = findViewById(R.id.buttonSelectHere);
        Button buttonDefault = findViewById(R.id.buttonDefault);
        mTextPath = findViewById(R.id.textView_path);
        mListView = findViewById(R.id.listView_dir);

        mButtonBack.setOnClickListener(this);
        buttonSelect.setOnClickListener(this);
        buttonDefault.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        searchDir();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBack:
                selectParentDir();
                break;

            case R.id.buttonSelectHere:
                // Returns the label text, which searchDir sets to mCurrentPath.getPath(), so the
                // result is the folder currently listed.
                selectFinish(mTextPath.getText().toString());
                break;

            case R.id.buttonDefault:
                // Returns the default ROM folder, whatever folder is being shown.
                selectFinish(EmuEnvironment.getDefaultRomDir());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        String name = (String)parent.getItemAtPosition(position);
        // For example, current path /data/files and tapped name roms give /data/files/roms.
        String path = mCurrentPath.getPath() + File.separator + name;

        mCurrentPath = new File(path);
        searchDir();
    }

    /**
     * Lists the subdirectories of mCurrentPath into mFileArray, then refreshes the label, the back
     * button and the list. Any exception stops the refresh at the step where it was thrown.
     */
    private void searchDir() {
        mFileArray.clear();

        try {
            File[] files = EmuEnvironment.listFiles(mCurrentPath, null);
            // An unreadable directory yields null and is shown as an empty folder.
            if (files == null) {
                files = new File[0];
            }
            // Plain files are skipped; only entries that are directories are shown.
            for (File fileItem : files) {
                String name = fileItem.getName();

                if (fileItem.isDirectory()) {
                    mFileArray.add(name);
                }
            }
            Collections.sort(mFileArray, mComparator);
            mTextPath.setText(mCurrentPath.getPath());
            // At a root, getParent returns null, so the back button is disabled there.
            mButtonBack.setEnabled(mCurrentPath.getParent() != null);

            runOnUiThread(() -> mAdapter.notifyDataSetChanged());
            // Jumps back to the top of the list for each new folder.
            mListView.setSelection(0);
        } catch (Exception e) {
            // nop
        }
    }

    /**
     * Does nothing at the root, where getParentFile returns null.
     */
    private void selectParentDir() {
        File parent = mCurrentPath.getParentFile();
        if (parent != null) {
            mCurrentPath = parent;
            searchDir();
        }
    }

    private void selectFinish(String result) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_RESULT_PATH, result);
        setResult(RESULT_OK, intent);

        finish();
    }
}
