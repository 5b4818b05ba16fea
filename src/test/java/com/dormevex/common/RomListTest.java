/*
 * Robolectric tests for the ROM list screen, its folder picker and the save-data location screen,
 * all working on real files created under a JUnit temporary folder. Helpers create files, seed the
 * default shared preferences as a finished search would leave them, launch the activity, and pump
 * the main looper until background work shows up. Tests drive the screens through option-menu
 * items, context-menu items carrying a made-up adapter position, and the latest alert dialog. They
 * then check the grid's item names, the files on disk and the stored preference keys. storePaths
 * has to run before launch so that the activity reads the seeded list.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dormevex.gba.MainActivity;
import com.emu.gba1x.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RomListTest {
    /**
     * A new empty folder for each test, removed by JUnit afterwards, so files from one test never
     * show up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The Robolectric application serves as the context for preferences, string lookups and
        // SaveFileName.
        app = RuntimeEnvironment.getApplication();
        // Activities under test read the same default preferences, so values written here reach
        // them and values they store can be asserted.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Grants the storage read permission on the shadow application, so any permission check in
        // the activities passes without a request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Parent folders are created first so that nested paths such as "roms/sub/deep/c.agb" work.
     * The file size equals the content length ("xxx" is 3 bytes), which the size-sort and
     * duplicate tests depend on.
     */
    private File file(String rel, String content) throws IOException {
        File f = new File(tmp.getRoot(), rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes());
        }
        return f;
    }

    /**
     * Reads the whole file as a string in the platform charset, matching how the helpers wrote it.
     */
    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /** Stores the paths as a finished search does, with save data in the app's folder. */
    private void storePaths(File... roms) {
        // Keys are RomList_Path0, RomList_Path1, … in argument order, so the first ROM passed is
        // index 0, which the rename test reads back.
        SharedPreferences.Editor e = prefs.edit().putBoolean("RomList_Search", true)
                .putBoolean("SaveFileName_RedirectDir", true);
        for (int i = 0; i < roms.length; i++) {
            e.putString("RomList_Path" + i, roms[i].getPath());
        }
        // commit writes synchronously, so the values are in place before the activity is built.
        e.commit();
        // Runs after the commit, so anything init reads from preferences already includes the
        // redirect flag just stored.
        SaveFileName.init(app);
    }

    private RomsActivity launch() {
        // setup takes the activity through create, start and resume, so views and adapters are
        // ready when it returns.
        return Robolectric.buildActivity(RomsActivity.class).setup().get();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper on each round so results posted from
     * background work get delivered, and sleeping 20 ms between checks. The condition is tested
     * before the deadline, so a condition that turns true on the last round still passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Reads display names from the grid adapter in adapter order, so the list reflects the current
     * sort and filter.
     */
    private static List<String> names(Activity a) {
        GridView grid = a.findViewById(R.id.gridView_rom);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Item) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Calls the activity's handler directly with a fake item carrying only the id, without
     * building the real menu.
     */
    private static void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static void contextMenu(Activity a, int id, int position) {
        // The view is null and the row id equals the position; the activity only gets this object
        // back through getMenuInfo.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // The anonymous subclass overrides getMenuInfo so that the context handler sees which grid
        // row was chosen.
        a.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void searchFindsRomFilesAndStoresThem() throws Exception {
        // Nested folders and the upper-case ".ZIP" count as ROMs, and so does ".bin"; the .txt and
        // .sav files below must not be stored.
        File a = file("roms/a.gba", "1");
        File b = file("roms/sub/b.ZIP", "1");
        File c = file("roms/sub/deep/c.agb", "1");
        File d = file("roms/d.bin", "1");
        file("roms/readme.txt", "1");
        file("roms/sub/e.sav", "1");
        // The search starts from the "roms" subfolder given by this key.
        prefs.edit().putString("RomList_RomRootDir", new File(tmp.getRoot(), "roms").getPath()).commit();
        RomsActivity activity = launch();

        activity.findViewById(R.id.fab).performClick();
        // The search flag turning true marks the end of the background search.
        waitFor(() -> prefs.getBoolean("RomList_Search", false));

        // Stored paths are compared as sets because their order is not asserted. The grid shows
        // names without extensions, in a, b, c, d order.
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath(), c.getPath(), d.getPath())),
                new HashSet<>(RomsActivity.getRomPathList(prefs)));
        assertEquals(Arrays.asList("a", "b", "c", "d"), names(activity));
    }

    @Test
    public void sortByTypeAndSameTypeAgainReverses() throws Exception {
        // Sizes are a=3, b=1, c=2 bytes, so a size order differs from name order.
        storePaths(file("a.gba", "xxx"), file("b.gba", "x"), file("c.gba", "xx"));
        RomsActivity activity = launch();
        assertEquals(Arrays.asList("a", "b", "c"), names(activity));

        menu(activity, R.id.menu_romlist_sort_type);
        // Item 2 gives b, c, a, which is ascending size order (1, 2, 3 bytes).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Arrays.asList("b", "c", "a"), names(activity));

        menu(activity, R.id.menu_romlist_sort_type);
        // Picking the same sort again reverses it to a, c, b and stores the reverse flag.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Arrays.asList("a", "c", "b"), names(activity));
        assertTrue(prefs.getBoolean("RomList_SortReverse", false));
    }

    @Test
    public void filterTextNarrowsAndEmptyTextRestores() throws Exception {
        storePaths(file("Alpha.gba", "1"), file("beta.gba", "1"), file("alphabet.gba", "1"));
        RomsActivity activity = launch();
        EditText search = activity.findViewById(R.id.inputSearch);

        // The leading space and the upper case still match "Alpha" and "alphabet" but not "beta".
        // Filtering completes later, so the test waits for the count.
        search.setText(" ALPHA");
        waitFor(() -> names(activity).size() == 2);
        assertEquals(Arrays.asList("Alpha", "alphabet"), names(activity));

        // Empty text brings back the full list of three.
        search.setText("");
        waitFor(() -> names(activity).size() == 3);
    }

    @Test
    public void hideDuplicatesHidesSameNameAndSizeOnly() throws Exception {
        // x.gba in d1 and d2 match in name and size (2 bytes); x.gba in d3 differs in size; y.gba
        // has the same size but another name. Only one entry collapses, so 3 are shown while
        // hiding is on.
        storePaths(file("d1/x.gba", "12"), file("d2/x.gba", "34"), file("d3/x.gba", "567"), file("d2/y.gba", "12"));
        RomsActivity activity = launch();
        assertEquals(3, names(activity).size());

        // The menu item turns hiding off and shows all four. The false value is asserted with a
        // default of true, so it must really be stored.
        menu(activity, R.id.menu_romlist_hide_duplicate_files);
        assertEquals(4, names(activity).size());
        assertFalse(prefs.getBoolean("RomList_HideDuplicateFiles", true));
    }

    @Test
    public void renameMovesSaveFilesAndRefusesDot() throws Exception {
        File rom = file("d/a.gba", "rom");
        storePaths(rom);
        // The save path is taken after storePaths, so it is the app-folder location set by the
        // redirect flag.
        String oldSave = SaveFileName.getSaveFilePath(rom.getPath());
        try (FileOutputStream out = new FileOutputStream(oldSave)) {
            out.write("sav".getBytes());
        }
        RomsActivity activity = launch();

        contextMenu(activity, R.id.menu_romlistctx_rename, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // A name with a dot is refused with a toast and the ROM stays put. The same dialog is then
        // reused, so it stays usable after the refusal.
        name.setText("a.b");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
        assertTrue(rom.exists());

        // A valid name keeps the ".gba" extension, moves the save to the new ROM's save path, and
        // rewrites stored path 0.
        name.setText("z");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File newRom = new File(rom.getParent(), "z.gba");
        assertFalse(rom.exists());
        assertEquals("rom", read(newRom.getPath()));
        assertFalse(new File(oldSave).exists());
        assertEquals("sav", read(SaveFileName.getSaveFilePath(newRom.getPath())));
        assertEquals(newRom.getPath(), prefs.getString("RomList_Path0", ""));
        assertEquals(Arrays.asList("z"), names(activity));
    }

    @Test
    public void deleteWithDataRemovesRomAndItsFiles() throws Exception {
        File a = file("a.gba", "rom");
        File b = file("b.gba", "rom");
        storePaths(a, b);
        // Slot 3 state, the ROM's save and the other ROM's save. createNewFile returning true
        // proves none of them existed before.
        File save = new File(SaveFileName.getSaveFilePath(a.getPath()));
        File state = new File(SaveFileName.getSaveStatePath(a.getPath(), 3));
        File otherSave = new File(SaveFileName.getSaveFilePath(b.getPath()));
        for (File f : new File[]{save, state, otherSave}) {
            assertTrue(f.createNewFile());
        }
        RomsActivity activity = launch();

        contextMenu(activity, R.id.menu_romlistctx_del_rom, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm button starts disabled until a choice is made in the list.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Item 2 is the choice that deletes the ROM together with its save and state files; the
        // deletion finishes in the background, hence the wait.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(activity).size() == 1);

        assertEquals(Arrays.asList("b"), names(activity));
        assertFalse(a.exists() || save.exists() || state.exists());
        // The other ROM and its save are untouched, and the stored path list shrinks to that ROM
        // alone.
        assertTrue(b.exists() && otherSave.exists());
        assertEquals(Arrays.asList(b.getPath()), RomsActivity.getRomPathList(prefs));
    }

    @Test
    public void startingGameImportsSaveBesideRomUnlessAppHasOne() throws Exception {
        File rom = file("g.gba", "rom");
        file("g.sav", "new sav");
        file("g.rtc", "new rtc");
        storePaths(rom);
        // The app folder already holds an RTC file but no save file.
        File appRtc = new File(SaveFileName.getRtcFilePath(rom.getPath()));
        try (FileOutputStream out = new FileOutputStream(appRtc)) {
            out.write("old rtc".getBytes());
        }
        RomsActivity activity = launch();

        GridView grid = activity.findViewById(R.id.gridView_rom);
        // Clicking the first grid row starts the emulator activity with the ROM path in the "Path"
        // extra.
        grid.performItemClick(null, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(rom.getPath(), started.getStringExtra("Path"));
        // The save beside the ROM is copied in because the app had none, while the app's own RTC
        // file is kept over the one beside the ROM.
        assertEquals("new sav", read(SaveFileName.getSaveFilePath(rom.getPath())));
        assertEquals("old rtc", read(appRtc.getPath()));
    }

    @Test
    public void folderPickerReturnsChosenPath() throws Exception {
        new File(tmp.getRoot(), "music").mkdirs();
        new File(tmp.getRoot(), "Games").mkdirs();
        file("x.gba", "1");
        Intent intent = new Intent(app, RomsDirActivity.class).putExtra("StartPath", tmp.getRoot().getPath());
        RomsDirActivity activity = Robolectric.buildActivity(RomsDirActivity.class, intent).setup().get();
        // Only folders are listed, so x.gba is left out, and "Games" comes before "music".
        assertEquals(Arrays.asList("Games", "music"), activity.mFileArray);

        ListView list = activity.findViewById(R.id.listView_dir);
        // Clicking row 0 opens Games, and "select here" returns that folder as ResultPath with
        // RESULT_OK.
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.buttonSelectHere).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(tmp.getRoot(), "Games").getPath(),
                shadowOf(activity).getResultIntent().getStringExtra("ResultPath"));
    }

    @Test
    public void folderPickerShowsFolderThatCannotBeListedAsEmpty() throws Exception {
        File games = new File(tmp.getRoot(), "Games");
        games.mkdirs();
        Intent intent = new Intent(app, RomsDirActivity.class).putExtra("StartPath", tmp.getRoot().getPath());
        RomsDirActivity activity = Robolectric.buildActivity(RomsDirActivity.class, intent).setup().get();
        // The folder is removed after it was listed, so clicking it opens a path that no longer
        // exists.
        assertTrue(games.delete());

        ListView list = activity.findViewById(R.id.listView_dir);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The path label still moves to the folder and the list shows no entries.
        assertEquals(games.getPath(), ((TextView) activity.findViewById(R.id.textView_path)).getText().toString());
        assertEquals(0, list.getCount());
    }

    @Test
    public void switchingSaveLocationMovesSaveAndAutoState() throws Exception {
        File rom = file("game.gba", "rom");
        storePaths(rom);
        File appSave = new File(SaveFileName.getSaveFilePath(rom.getPath()));
        // Both a save file and an auto state sit in the app folder at the start.
        File appState = new File(SaveFileName.getAutoSaveStatePath(rom.getPath()));
        try (FileOutputStream out = new FileOutputStream(appSave)) {
            out.write("sav".getBytes());
        }
        assertTrue(appState.createNewFile());
        SaveDataActivity activity = Robolectric.buildActivity(SaveDataActivity.class).setup().get();

        // Choosing "beside the ROM" moves both files next to the ROM as game.sav and game.jga,
        // clears the redirect flag, and reports a count of 2 in the toast.
        activity.findViewById(R.id.radio_savedata_beside_rom).performClick();
        assertFalse(appSave.exists() || appState.exists());
        assertEquals("sav", read(new File(tmp.getRoot(), "game.sav").getPath()));
        assertTrue(new File(tmp.getRoot(), "game.jga").exists());
        assertFalse(SaveFileName.isRedirectDir());
        assertEquals(app.getString(R.string.format_savedata_moved, 2), ShadowToast.getTextOfLatestToast());

        // Switching back moves the save into the app folder again and stores the redirect flag as
        // true.
        activity.findViewById(R.id.radio_savedata_app_folder).performClick();
        assertEquals("sav", read(appSave.getPath()));
        assertTrue(prefs.getBoolean("SaveFileName_RedirectDir", false));
    }
}
