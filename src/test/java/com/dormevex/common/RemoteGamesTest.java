/*
 * Runs RomsActivity against a local HttpServer that serves /game.gba and answers 404 for any other
 * path. launchWithRemote stores one local path and one remote game, starts the activity, and
 * clicks the remote item in whichever of the list or grid is visible. waitFor then polls the main
 * looper. On success the file lands in the downloads folder, the item turns local, and it is saved
 * as the second path with the first left alone. On a 404 the row shows an error, and the item
 * stays remote and unsaved.
 */
package com.dormevex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.emu.gba1x.R;
import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A remote game from the "remoteGames" list is downloaded when clicked and then joins the
 * local list; a failed download shows its error on the row.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteGamesTest {
    private static final byte[] ROM = "remote rom bytes".getBytes();

    private HttpServer mServer;
    private String mBaseUrl;
    private RomsActivity mActivity;
    private AbsListView mList;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root catches every path; only /game.gba gets the ROM bytes.
        mServer.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/game.gba")) {
                exchange.sendResponseHeaders(200, ROM.length);
                // Closing the body stream completes the exchange; the 404 branch closes it
                // explicitly instead.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(ROM);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** Lists one local path (slot 0) and one remote game, then shows the list. */
    private Item launchWithRemote(String name, String url) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Written with commit so the values are in place before the activity reads them during
        // setup.
        mPrefs.edit()
                .putString("RomList_Path0", "/sdcard/local.gba")
                .putString("remoteGames", "[{\"name\":\"" + name + "\",\"path\":\"" + url + "\"}]")
                .putBoolean("RomList_Search", true)
                .commit();
        mActivity = Robolectric.buildActivity(RomsActivity.class).setup().get();
        AbsListView listView = mActivity.findViewById(R.id.listView_rom);
        // The adapter is reached through whichever of the list or the grid is visible.
        mList = listView.getVisibility() == View.VISIBLE ? listView : mActivity.findViewById(R.id.gridView_rom);
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            Item item = (Item) mList.getAdapter().getItem(i);
            if (item.isRemote()) {
                // The click uses a null view and passes the position as the id.
                mList.performItemClick(null, i, i);
                return item;
            }
        }
        throw new AssertionError("no remote item listed");
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle after the wait runs callbacks posted just as the condition became true,
        // before the assertions read state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void clickingRemoteGame_downloadsItAndAddsItToTheSavedList() throws Exception {
        String url = mBaseUrl + "game.gba";
        Item item = launchWithRemote("Remote Game", url);

        // The second saved path appearing marks the download as finished and recorded.
        waitFor(() -> mPrefs.contains("RomList_Path1"));

        // The download is expected under the app's files folder in emulators/GBA/downloads,
        // keeping the URL's file name.
        File file = new File(mActivity.getFilesDir(), "emulators/GBA/downloads/game.gba");
        assertArrayEquals(ROM, Files.readAllBytes(file.toPath()));
        assertFalse(item.isRemote());
        assertEquals(file.getPath(), new File(item.getPath()).getPath());
        assertEquals(item.getPath(), mPrefs.getString("RomList_Path1", ""));
        assertEquals("/sdcard/local.gba", mPrefs.getString("RomList_Path0", ""));
        // The downloaded game's URL must be gone from the stored remote list.
        assertFalse(mPrefs.getString("remoteGames", "").contains(url));
    }

    @Test
    public void missingRemoteGame_failsAndShowsErrorOnItsRow() throws Exception {
        Item item = launchWithRemote("Broken", mBaseUrl + "missing.gba");

        // getDownload is null until the download starts, so it is checked before its status.
        waitFor(() -> item.getDownload() != null && item.getDownload().getStatus() == Status.FAILED);

        int position = -1;
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            // Matched by identity, to find the row of the very item that was clicked.
            if (mList.getAdapter().getItem(i) == item) position = i;
        }
        // Builds the row fresh through the adapter so its text reflects the failed status.
        View row = mList.getAdapter().getView(position, null, mList);
        String text = ((TextView) row.findViewById(R.id.textView_romitem_name)).getText().toString();
        // The name line keeps the game's name and appends "| Error".
        assertTrue(text, text.startsWith("Broken") && text.contains("| Error"));
        assertTrue(item.isRemote());
        // A failed download adds no second path.
        assertFalse(mPrefs.contains("RomList_Path1"));
    }
}
