/*
 * Shows the user's GBA ROMs in a list or grid, lets the user play, rename or delete them, and
 * downloads remote games through Fetch. ROM paths live in shared preferences as a numbered
 * sequence of keys. A background SearchRomRunnable fills that sequence, reporting to mHandler, and
 * remote entries come from a JSON list stored under "remoteGames". loadRomPathPreferences merges
 * both sources into mRomInfo, which RomListAdapter renders, filters and section-indexes. Fetch
 * events attach each Download to the item whose id matches the request identifier, and a completed
 * download turns that item into a local path-list entry.
 */
package com.dormevex.common;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.custom.ads.AdsUtils;
import com.custom.utilities.Utils;
import com.emu.gba1x.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormevex.engine.GbaEngine;
import com.dormevex.gba.MainActivity;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Downloader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The single activity behind the ROM list. It also receives Fetch control calls through
 * ActionListener and item clicks from both the ListView and the GridView, which share one adapter
 * and one mRomInfo model.
 */
@SuppressWarnings("deprecation")
public class RomsActivity extends AppCompatActivity implements ActionListener, AdapterView.OnItemClickListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Marker written over a path key to hide a ROM without breaking the numbered key sequence;
     * getRomPathList skips it, and replacePreferencesPath never matches it as an old path.
     */
    public static final String PATH_EMPTY = "/";
    /**
     * Prefix of the numbered keys RomList_Path0, RomList_Path1 and so on. The first empty value
     * ends the sequence, so every reader and writer stops at the first gap.
     */
    public static final String PREF_PATH = "RomList_Path";
    /**
     * Fetch namespace, so this screen's downloads are kept apart from any other Fetch instance in
     * the app.
     */
    static final String FETCH_NAMESPACE = "GridView";
    /**
     * Name text size in sp used by getView for view type 2; TEXT_SIZE_SMALL below is used for view
     * type 1.
     */
    private static final float TEXT_SIZE_LARGE = 12.0F;
    private static final float TEXT_SIZE_SMALL = 9.0F;
    private static final String PREF_SEARCH = "RomList_Search";
    /**
     * Set once a search has been saved on Marshmallow or later; while it is missing there,
     * onResume treats the list as searched.
     */
    private static final String PREF_SEARCH6 = "RomList_Search6";
    private static final String PREF_LASTPOSITION = "RomList_LastPosition";
    private static final String PREF_HIDEDUPLICATEFILES = "RomList_HideDuplicateFiles";
    private static final String PREF_HIDEREMOTEGAMES = "RomList_HideRemtoeGames";
    private static final String PREF_SORTTYPE = "RomList_SortType";
    private static final String PREF_SORTREVERSE = "RomList_SortReverse";
    private static final String PREF_VIEWTYPE = "RomList_ViewType";
    private static final String PREF_SHOWGRID = "RomList_ShowGrid";
    private static final String PREF_ROMROOTDIR = "RomList_RomRootDir";
    private static final String PREF_CREATEMAINSHORTCUT = "RomList_CreateMainShortcut";

    private RomListAdapter mAdapter = null;
    private boolean mAutoLoadState = false;
    private BitmapCache mBitmapCache = null;
    private Bitmap mBlankBitmap = null;
    private boolean mBusy = false;
    private DateFormat mDateFormat = null;
    private Bitmap mDefBitmap = null;
    private int mGridColumns = -1;
    private GridView mGridView = null;
    /**
     * Receives SearchRomRunnable's messages on the main thread, so the progress dialog and the
     * list are only touched from the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1: search finished, 2 and 3: progress update
            switch (msg.what) {
                case 1:
                    onSearchRomFilesFinish();
                    break;
                case 2:
                case 3:
                    updateProgressMessage();
                    break;
            }
        }
    };
    /**
     * Read back from preferences in loadRomPathPreferences and passed to createItemList; the menu
     * check mark mirrors it.
     */
    boolean mHideDuplicateFiles = true;
    boolean mHideRemoteGames = false;
    /**
     * Adapter position of the last started game, persisted under PREF_LASTPOSITION and re-found
     * after each sort so it keeps pointing at the same item.
     */
    private int mLastPosition = 0;
    private ListView mListView = null;
    private ProgressDialog mProgressDlg = null;
    private RomInfo mRomInfo = new RomInfo();
    /**
     * Paths collected by the running search; the same list object is handed to SearchRomRunnable,
     * so its size is the live count shown in the progress message. It is set to null once the
     * search ends.
     */
    private ArrayList<String> mRomPathList = null;
    private String mRomRootDir;
    private SearchRomRunnable mRunnable = null;
    /**
     * Overwritten from preferences by loadRomPathPreferences before the first sort, so this
     * initial value does not reach a sort.
     */
    private boolean mSortReverse = true;
    private int mSortType = 0;
    private TextView mTextViewListInfo = null;
    /**
     * Non-null only while a search runs; startSearchRomFiles refuses to start a second search
     * while it is set.
     */
    private Thread mThread = null;
    /**
     * 0 is the list layout, 1 the grid with three cells per short screen side and small text, 2
     * the grid with two cells and large text.
     */
    private int mViewType = 2;
    /**
     * False between onPause and onResume. It is passed to the ad helper and checked by the delayed
     * redirects, so those do nothing on a paused screen.
     */
    private Boolean isRunning = true;
    private int frequency = 0;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Fetch fetch;

    /**
     * Every Fetch event except completion only forwards the Download to update, which attaches it
     * to the matching item and refreshes the adapter.
     */
    private final FetchListener fetchListener =  new AbstractFetchListener() {

        @Override
        public void onQueued(Download download, boolean waitingOnNetwork) {
            update(download);
        }

        @Override
        public void onCompleted(Download download) {
            // Runs on the computation scheduler because removeFromRemoteList parses and rewrites
            // the stored JSON. The adapter refresh happens in the subscriber on the main thread.
            compositeDisposable.add(Observable.fromCallable(() -> {
                for (int i = 0; i < mRomInfo.getItemCount(); i++) {
                    Item item = mRomInfo.getItem(i);
                    // Downloads are matched to items by the identifier that startDownload set from
                    // item.getId(); downloads with no matching item are ignored.
                    if (item.getId() != download.getIdentifier()) {
                        continue;
                    }
                    // Drops the entry from the stored remote list, then turns the in-memory item
                    // into a local file at the same path startDownload wrote to, so a later reload
                    // finds it in the numbered path keys.
                    removeFromRemoteList(item);
                    item.setRemote(false);
                    final String downloadPath = getFilesDir() + "/emulators/GBA/downloads/";
                    item.setPath(downloadPath + item.getNameExt());
                    // Removes the status suffix that getView appends to the displayed name.
                    item.setName(item.getName().replace(getStatusString(download.getStatus()), ""));
                    if (mRomPathList == null) {
                        mRomPathList = new ArrayList<>();
                    }
                    mRomPathList.add(item.getPath());
                    // Persists only the path just added, written into the first free numbered
                    // slot.
                    saveLastGameToPreferences();
                    break;
                }
                return true;
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).doOnError(throwable -> Log.e("RomsActivity", "onCompleted problem")).subscribe(aBoolean -> {
                        update(download);
                        runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                    }
            ));

        }

        @Override
        public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            update(download);
        }

        @Override
        public void onPaused(Download download) {
            update(download);
        }

        @Override
        public void onResumed(Download download) {
            update(download);
        }

        @Override
        public void onCancelled(Download download) {
            update(download);
        }

        @Override
        public void onRemoved(Download download) {
            update(download);
        }

        @Override
        public void onDeleted(Download download) {
            update(download);
        }

        @Override
        public void onError(Download download, Error error, Throwable throwable) {
            update(download);
        }
    };

    @Override
    public void onPauseDownload(int id) {
        // The four control methods forward the download id straight to Fetch; Fetch then reports
        // the new state through fetchListener.
        fetch.pause(id);
    }

    @Override
    public void onResumeDownload(int id) {
        fetch.resume(id);
    }

    @Override
    public void onRemoveDownload(int id) {
        fetch.remove(id);
    }

    @Override
    public void onRetryDownload(int id) {
        fetch.retry(id);
    }

    @Override
    public void startDownload(Item item) {
        // The target is inside app-private storage, and onCompleted builds the same path again, so
        // the two must stay in step. For example, with a name of "Game.gba" the file lands in that
        // downloads folder as "Game.gba".
        final String downloadPath = getFilesDir() + "/emulators/GBA/downloads/";
        final Request request = new Request(item.getPath(), downloadPath + item.getNameExt());
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        // The identifier is what update and onCompleted use to find the item again.
        request.setIdentifier(item.getId());

        fetch.enqueue(request, enqueuedRequest -> Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_SHORT).show(),
                error -> Toast.makeText(getApplicationContext(), "Failed to Download", Toast.LENGTH_SHORT).show());
    }

    /**
     * Text shown after a game name in the list; a completed download adds nothing. For example,
     * DOWNLOADING yields "| Downloading", and getView may extend it with a percentage.
     */
    String getStatusString(Status status) {
        switch (status) {
            case COMPLETED:
                return "";
            case DOWNLOADING:
                return "| Downloading";
            case FAILED:
                return "| Error";
            case PAUSED:
                return "| Paused";
            case QUEUED:
                return "| Waiting in Queue";
            case REMOVED:
                return "| Removed";
            case NONE:
                return "| Not Queued";
            default:
                return "| Unknown";
        }
    }

    /**
     * Linear search over the visible items, so an item filtered out of the current view gets no
     * Download attached until it is visible again.
     */
    private void update(Download download) {
        Log.e("onUpdate", getStatusString(download.getStatus()));
        for (int i = 0; i < mRomInfo.getItemCount(); i++) {
            Item item = mRomInfo.getItem(i);
            if (item.getId() == download.getIdentifier()) {
                item.setDownload(download);

                // Fetch callbacks and the Rx subscriber can arrive off the UI thread, so the
                // adapter refresh is posted to it.
                runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                break;
            }
        }
    }

    /**
     * Walks the numbered keys to the first empty one and stores the newest path of mRomPathList
     * there. For example, with Path0 and Path1 set, the new path goes to Path2, which keeps the
     * sequence gap-free. Nothing is written when the list is null or empty.
     */
    private void saveLastGameToPreferences() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; ; i++) {
            String path = PREF_PATH + i;
            String file = p.getString(path, "");
            if (file.length() != 0) {
                continue;
            }
            ArrayList<String> pathList = mRomPathList;
            if (pathList != null && pathList.size() > 0) {
                try {
                    SharedPreferences.Editor editor = p.edit();
                    editor.putString(path, mRomPathList.get(mRomPathList.size() - 1)).apply();
                } catch (Exception ignored) { }
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Item item = mRomInfo.getItem(position);
        if (item != null) {
            Download download = item.getDownload();
            // A remote item with no download yet, or whose download was deleted, removed or
            // cancelled, starts a fresh download after the interstitial. Paused resumes,
            // downloading pauses, failed retries, and other states such as queued do nothing.
            if (item.isRemote()) {
                if (download != null) {
                    if (download.getStatus() == Status.DELETED || download.getStatus() == Status.REMOVED || download.getStatus() == Status.CANCELLED) {
                        AdsUtils.showInterstitialAd(isRunning, this, () -> startDownload(item));
                    } else if (download.getStatus() == Status.PAUSED) {
                        onResumeDownload(download.getId());
                    } else if (download.getStatus() == Status.DOWNLOADING) {
                        onPauseDownload(download.getId());
                    } else if (download.getStatus() == Status.FAILED) {
                        onRetryDownload(download.getId());
                    }
                } else {
                    AdsUtils.showInterstitialAd(isRunning, this, () -> startDownload(item));
                }
            } else {
                // Local files start with the auto-load setting read from EmuActivity at click
                // time.
                AdsUtils.showInterstitialAd(isRunning, this, () -> startGame(position, EmuActivity.getAutoLoadState(this)));
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_rate:
                Utils.rateDialog(this);
                break;
            case R.id.nav_share:
                Utils.share(this);
                break;
            case R.id.nav_romlist_help:
                showHelpDialog();
                break;
            case R.id.nav_romlist_preferences:
                AdsUtils.showInterstitialAd(isRunning, this, this::showPreferencesActivity);
                break;
            case R.id.nav_romlist_manage_save_data:
                AdsUtils.showInterstitialAd(isRunning, this, this::showSaveDataManageActivity);
                break;
            case R.id.nav_romlist_romdir:
                AdsUtils.showInterstitialAd(isRunning, this, this::showRomDirActivity);
                break;
            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Needs both the runnable and the dialog, so messages that arrive after onSearchRomFilesFinish
     * has cleared them are dropped. The count is read from the shared path list that the search
     * thread is filling.
     */
    private void updateProgressMessage() {
        if (mRunnable != null && mProgressDlg != null) {
            String msg = getString(R.string.msg_romlist_searching) +
                    "\n\n" +
                    getString(R.string.msg_romlist_search_count) +
                    mRomPathList.size() +
                    "\n" +
                    getString(R.string.msg_romlist_search_location) +
                    mRunnable.mSearchPath;
            mProgressDlg.setMessage(msg);
        }
    }

    /**
     * Loads the native engine library, creates the notification channel and writes default
     * emulator settings, in that order.
     */
    private void initApplication() {
        GbaEngine.loadLib(this);
        EmulatorService.createNotificationChannel(this);
        EmuActivity.setDefaultPreferences(this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes back presses first. Otherwise Utils.onExit decides, and the
        // activity's default back handling runs only when that returns false.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!Utils.onExit(this, false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.roms_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_romlist);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view ->{
            AdsUtils.showInterstitialAd(isRunning, this, this::startSearchRomFiles);
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // When the emulator engine already has a game open, this screen closes before any ROM
        // state is built; the listeners above are already attached by then.
        if (GbaEngine.isOpened()) {
            finish();
            return;
        }

        SaveFileName.init(this);
        initApplication();

        // Restores the busy flag so a game launched before a recreation still blocks a second
        // launch until its result arrives.
        if (savedInstanceState != null) {
            mBusy = savedInstanceState.getBoolean("Busy");
        }
        mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

        Button button = findViewById(R.id.buttonSearch);
        button.setOnClickListener(view -> startSearchRomFiles());

        ImageButton dirButton = findViewById(R.id.buttonRomDir);
        dirButton.setOnClickListener(view -> showRomDirActivity());

        ImageButton helpButton = findViewById(R.id.buttonHelp);
        helpButton.setOnClickListener(view -> showHelpDialog());

        Button tvButton = findViewById(R.id.buttonMenu);
        tvButton.setOnClickListener(view -> showTVOptionsMenu());

        // These on-screen buttons duplicate the toolbar and drawer actions for devices without
        // touch input, so they are hidden when a touchscreen exists.
        if (EmuEnvironment.isExistTouchScreen(this)) {
            button.setVisibility(View.GONE);
            dirButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            tvButton.setVisibility(View.GONE);
        }

        ((EditText) findViewById(R.id.inputSearch)).addTextChangedListener(new TextWatcher() {
            // One filter for every change, so its single worker publishes the queries in order.
            private Filter mFilter = null;

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (mFilter == null) {
                    mFilter = mAdapter.getFilter();
                }
                mFilter.filter(charSequence);
            }
        });

        // The adapter is created in initRomList, so the text watcher above can first ask for a
        // filter only after this call.
        initRomList();

        // At most three downloads run at once, each using the parallel HTTP downloader, in this
        // screen's own namespace.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .setHttpDownloader(new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL))
                .setNamespace(FETCH_NAMESPACE)
                .build();

        fetch = Fetch.Impl.getInstance(fetchConfiguration);

        rateAndShare();
        runGameFromIntent();

        // Resets a stored "counter" value on every creation of the screen.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("counter", 0).apply();
        AdsUtils.initInterstitial(this);
        // Runs after the normal layout is built; when the stored "removed" flag is set it replaces
        // the whole layout.
        setupSafeMode();

        setupPromoteMode();
    }

    /**
     * Shows the promotion dialog once for each increase of the stored "version_online" over
     * "version_local". The local value is updated right away, so the dialog does not come back
     * until the online value rises again. Any exception only prints its stack trace.
     */
    private void setupPromoteMode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int version_local = sharedPreferences.getInt("version_local", 0);
        // AtomicBoolean gives the negative-button lambda and the delayed task one shared, mutable
        // flag.
        AtomicBoolean redirect = new AtomicBoolean(false);

        try {
            int version_online = sharedPreferences.getInt("version_online", 0);

            if (version_local < version_online) {
                redirect.set(true);
                final AlertDialog promoteDialog = Utils.promote(RomsActivity.this, sharedPreferences.getString("app_to_promote", ""));
                final Button positiveButton = promoteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = promoteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(view -> {
                    redirect.set(false);
                    promoteDialog.hide();
                });
                sharedPreferences.edit().putInt("version_local", version_online).apply();
                Toast.makeText(RomsActivity.this, "You will be Redirected in 3 seconds", Toast.LENGTH_SHORT).show();
                // After 3000 ms the positive button is clicked automatically, unless the user
                // pressed the negative button or the screen is paused.
                new Handler().postDelayed(() -> {
                    if (!isRunning)
                        return;
                    if (redirect.get())
                        positiveButton.performClick();
                }, 3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When "removed" is true, the ROM list layout is swapped for an alternative page. That page
     * links to the "app_to_promote" target and opens it after 3000 ms if the screen is still
     * running.
     */
    private void setupSafeMode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean delete = sharedPreferences.getBoolean("removed", false);

        if (delete) {
            setContentView(R.layout.activity_alternative);
            ((TextView) findViewById(R.id.remove_txt)).setText(Html.fromHtml(getString(R.string.remove_msg)));
            Toast.makeText(this, "You will be Redirected in 3 seconds", Toast.LENGTH_SHORT).show();
            findViewById(R.id.googleBadge).setOnClickListener(view -> Utils.redirectTo(this, sharedPreferences.getString("app_to_promote", "")));
            new Handler().postDelayed(() -> {
                if (!isRunning)
                    return;
                Utils.redirectTo(this, sharedPreferences.getString("app_to_promote", ""));
            }, 3000);
        }
    }


    /**
     * Starts a game passed in the "gamePath" extra, first importing its save file. Before KitKat
     * the writable-save-folder check is skipped.
     */
    private void runGameFromIntent() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("gamePath");
        if (path != null) {
            File savePath = new File(path);
            SaveFileName.init(this);
            SaveFileName.importSaveFile(path);
            if (!EmuEnvironment.isKitkatOrLater() || isAvailableSaveDir(savePath)) {
                // Marks the screen busy so startGame ignores clicks until the emulator result,
                // request 3, clears it.
                mBusy = true;
                mAutoLoadState = EmuActivity.getAutoLoadState(this);
                startEmuActivity(path);
                return;
            }
            showSaveDirErrorMsg();
        }
    }

    /**
     * Calls Utils.onExit with true once "rateAndShare" is set. That flag is set only after
     * "defaultGames" has become false, so it first takes effect on a later launch.
     */
    private void rateAndShare() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean("rateAndShare", false))
            Utils.onExit(this, true);
        if (!sharedPreferences.getBoolean("defaultGames", true))
            sharedPreferences.edit().putBoolean("rateAndShare", true).apply();
    }

    private void showSnackBar() {
        Snackbar snackBar = Snackbar.make(findViewById(R.id.coordinatorLayout), "Get Started", Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction(R.string.menu_help, view -> showHelpDialog());
        snackBar.show();
    }

    /**
     * Wires both views to this activity for clicks and context menus, and recomputes grid columns
     * on each global layout pass. It builds the list right away only when a previous search was
     * saved.
     */
    private void initRomList() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        mAdapter = new RomListAdapter(this);

        mListView = findViewById(R.id.listView_rom);
        mListView.setFocusableInTouchMode(true);
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(this);

        mTextViewListInfo = findViewById(R.id.textView_list_info);

        mDefBitmap = BitmapUtil.createDefaultBitmap(getResources());
        mBlankBitmap = BitmapUtil.createBlankBitmap();
        mBitmapCache = new BitmapCache();
        mGridView = findViewById(R.id.gridView_rom);
        mGridView.setFocusableInTouchMode(true);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnCreateContextMenuListener(this);
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(this::setGridColumnNum);

        // When no view type has been saved, the PREF_SHOWGRID flag picks the large grid (2) or the
        // list (0).
        mViewType = p.getInt(PREF_VIEWTYPE, p.getBoolean(PREF_SHOWGRID, true) ? 2 : 0);
        mRomRootDir = p.getString(PREF_ROMROOTDIR, EmuEnvironment.getDefaultRomDir());
        if (p.getBoolean(PREF_SEARCH, false)) {
            SaveFileName.setDefRedirectDir(this, false);
            updateRomList();
        }
    }

    /**
     * Keeps the first visible position across the switch and shows exactly one of list, grid or
     * the empty-list message. Both adapters are detached first so only the visible view is bound.
     */
    private void switchListView() {
        int pos;
        if (mGridView == null) {
            mTextViewListInfo.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
            mListView.setSelection(mLastPosition);
            return;
        }
        // The position is taken from whichever view was on screen before the switch.
        if (mGridView.getVisibility() == View.VISIBLE) {
            pos = mGridView.getFirstVisiblePosition();
        } else {
            pos = mListView.getFirstVisiblePosition();
        }
        mListView.setAdapter(null);
        mGridView.setAdapter(null);
        if (mViewType == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
        } else {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            mGridView.setAdapter(mAdapter);
            mGridView.setNumColumns(mGridColumns);
        }
        setSelection(pos);
        // With no items, both views are hidden and a "Get Started" snackbar pointing to help is
        // shown.
        if (mRomInfo.getItemCount() == 0) {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mTextViewListInfo.setText(R.string.msg_romlist_no_game_file);
            mTextViewListInfo.setVisibility(View.VISIBLE);
            showSnackBar();
            return;
        }
        mTextViewListInfo.setVisibility(View.GONE);
    }

    /**
     * Picks a column count from the physical short screen side, ignored until the grid has a size
     * and is visible. Example: on a 1080x1920 screen in view type 2, the cell is 1080/2 = 540, and
     * a 1080 px grid gives 2 columns. With a 400 px cell (1200/3) and a 1920 px grid, 1920/400 =
     * 4, but 1920/4 = 480 > 400, so 5 columns.
     */
    private void setGridColumnNum() {
        if (mGridView != null) {
            int w = mGridView.getWidth();
            int h = mGridView.getHeight();
            if (!(w == 0 || h == 0 || mGridView.getVisibility() != View.VISIBLE)) {
                int i;
                Point p = new Point();
                Display display = getWindowManager().getDefaultDisplay();
                // getRealSize includes system bars, so the cell size does not change when they
                // show or hide.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(p);
                } else {
                    display.getSize(p);
                }
                int size = Math.min(p.x, p.y);
                int div = 2;
                if (mViewType == 1) {
                    div = 3;
                }
                int col = size / div;
                try {
                    i = w / col;
                    // Rounds up when whole columns would leave cells wider than the target size.
                    if (w / i > col) {
                        i++;
                    }
                } catch (ArithmeticException e) {
                    i = 2;
                }
                // The grid is only touched when the count actually changes. The layout listener
                // fires on every layout pass, and each change here causes another pass.
                if (mGridColumns != i) {
                    int pos = mGridView.getFirstVisiblePosition();
                    mGridView.setNumColumns(i);
                    runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                    mGridColumns = i;
                    setSelection(pos);
                }
            }
        }
    }

    /**
     * Re-finds the last played item after sorting and stores its new index, so the saved position
     * follows the item rather than the slot. It then scrolls to firstItem if one is given.
     */
    private void sortRomList(Item firstItem) {
        Item lastItem = mRomInfo.getItem(mLastPosition);
        mRomInfo.sortItems(mSortType, mSortReverse);
        if (lastItem != null) {
            mLastPosition = mRomInfo.findItem(lastItem);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_LASTPOSITION, mLastPosition).apply();
        }
        if (firstItem != null) {
            setSelection(mRomInfo.findItem(firstItem));
        }
    }

    /**
     * In grid mode the selection is moved back to the start of its row. Example: position 7 with 3
     * columns selects 6. The adapter is set again, so this also rebinds the view.
     */
    private void setSelection(int pos) {
        if (mViewType == 0) {
            mListView.setAdapter(mAdapter);
            mListView.setSelection(pos);
            return;
        }
        mGridView.setAdapter(mAdapter);
        mGridView.setSelection(pos - (pos % mGridColumns));
    }

    /**
     * Full reload: detach views, drop cached thumbnails, rebuild items from preferences, then lay
     * out and select. The empty dialog appears only when nothing at all was found.
     */
    private void updateRomList() {
        mListView.setAdapter(null);
        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        if (mBitmapCache != null) {
            mBitmapCache.evictAll();
        }
        SaveFileName.init(this);
        loadRomPathPreferences();
        setGridColumnNum();
        switchListView();
        setSelection(mLastPosition);
        runOnUiThread(() -> mAdapter.notifyDataSetChanged());
        if (mRomInfo.getItemCount() == 0) {
            showEmptyDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
        // Pausing Fetch while hidden; onResume registers the listener again before unfreezing.
        fetch.freeze();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the user's orientation preference each time the screen returns; -1 is the
        // fallback when none is stored.
        setRequestedOrientation(EmuPreferences.getInt(this, R.string.pref_key_other_orientation, -1));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        boolean search = p.getBoolean(PREF_SEARCH, false);
        // On Marshmallow or later, a list that was never searched there still gets its default
        // redirect folder set.
        if (EmuEnvironment.isMarshmallowOrLater() && !p.getBoolean(PREF_SEARCH6, false)) {
            search = true;
        }
        if (search) {
            SaveFileName.setDefRedirectDir(this, SaveFileName.isRedirectDir());
        }
        fetch.addListener(fetchListener);
        fetch.unfreeze();
        isRunning = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only signals the runnable; the thread finishes on its own and reports through mHandler.
        if (mRunnable != null) {
            mRunnable.mCancel = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("Busy", mBusy);
    }

    @Override
    public void onDestroy() {
        // The search is cancelled and its thread joined before the dialog, bitmaps and Fetch are
        // released, so the search thread is no longer running when they go.
        if (mRunnable != null) {
            mRunnable.mCancel = true;
        }
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException ignored) { }
            mThread = null;
        }
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        if (mBitmapCache != null) {
            mBitmapCache.evictAll();
        }
        if (mDefBitmap != null) {
            mDefBitmap.recycle();
        }
        if (fetch != null) fetch.close();
        if (compositeDisposable != null) compositeDisposable.dispose();
        super.onDestroy();
    }

    void startSearchRomFiles() {
        // Without read permission, a request with code 1 is made and onRequestPermissionsResult
        // restarts the search once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return;
        }
        // A second call while a search is running does nothing.
        if (mThread == null) {
            mRomPathList = new ArrayList<>();
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setCancelable(false);
            mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), (dialog, which) -> dialog.cancel());
            // Cancelling the dialog only sets the runnable's cancel flag; cleanup still happens in
            // onSearchRomFilesFinish when the thread reports.
            mProgressDlg.setOnCancelListener(dialog -> {
                if (mRunnable != null && mThread != null) {
                    mRunnable.mCancel = true;
                }
            });
            updateProgressMessage();
            mProgressDlg.show();
            // The screen is kept on until onSearchRomFilesFinish clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The runnable shares mRomPathList and reports through mHandler, which is how the
            // count and the finish reach the UI thread.
            mRunnable = new SearchRomRunnable(mRomRootDir, mHandler, mRomPathList);
            mThread = new Thread(mRunnable);
            mThread.start();
        }
    }

    /**
     * Restores sort and position settings and reads local paths and, unless hidden, the remote
     * games JSON. The item list is built and sorted on the UI thread, so the adapter never sees a
     * half-built list.
     */
    private void loadRomPathPreferences() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        mLastPosition = p.getInt(PREF_LASTPOSITION, 0);
        mSortType = p.getInt(PREF_SORTTYPE, 0);
        mSortReverse = p.getBoolean(PREF_SORTREVERSE, false);
        mRomInfo.clear();
        ArrayList<String> pathList = getRomPathList(p);
        mHideRemoteGames = p.getBoolean(PREF_HIDEREMOTEGAMES, false);
        String json = p.getString("remoteGames", "");
        // An empty string or the hide option yields an empty remote list rather than parsing.
        List<Item> remoteItems = !json.isEmpty() && !mHideRemoteGames
                ? new Gson().fromJson(json, new TypeToken<List<Item>>() {
                }.getType())
                : new ArrayList<>();

        mHideDuplicateFiles = p.getBoolean(PREF_HIDEDUPLICATEFILES, true);

        runOnUiThread(() -> {
            mRomInfo.createItemList(pathList, mHideDuplicateFiles, remoteItems);
            mRomInfo.sortItems(mSortType, mSortReverse);
            mAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Collects the numbered path keys up to the first empty one and skips hidden "/" entries.
     * Example: Path0 "a", Path1 "/", Path2 "b", Path3 empty gives ["a", "b"].
     */
    public static ArrayList<String> getRomPathList(SharedPreferences p) {
        ArrayList<String> pathList = new ArrayList<>();
        for (int i = 0; ; i++) {
            String path = p.getString(PREF_PATH + i, "");
            if (path.length() == 0) {
                break;
            }
            if (!path.equals("/")) {
                pathList.add(path);
            }
        }
        return pathList;
    }

    /**
     * Replaces the whole stored path sequence with the search result. Old keys are removed up to
     * the first empty one, then the new list is written from index 0.
     */
    private void savePreferences() {
        if (mRomPathList != null) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = p.edit();
            for (int i = 0; ; i++) {
                String path = PREF_PATH + i;
                String file = p.getString(path, "");
                if (file.length() != 0) {
                    editor.remove(path);
                } else {
                    editor.apply();
                    for (int j = 0; j < mRomPathList.size(); j++) {
                        editor.putString(PREF_PATH + j, mRomPathList.get(j));
                    }
                    String remoteGames = p.getString("remoteGames", "");
                    // The list is marked as searched when either local paths or remote games
                    // exist, so the next start loads it in initRomList.
                    editor.putBoolean(PREF_SEARCH, mRomPathList.size() > 0 || !remoteGames.isEmpty());
                    // Indices change with a new search, so the saved last position is reset to the
                    // top.
                    editor.putInt(PREF_LASTPOSITION, 0);
                    if (EmuEnvironment.isMarshmallowOrLater()) {
                        editor.putBoolean(PREF_SEARCH6, true);
                    }
                    // commit writes synchronously, so updateRomList, which runs next in
                    // onSearchRomFilesFinish, reads the new keys.
                    editor.commit();
                    return;
                }
            }
        }
    }

    /**
     * A cancelled search keeps the previous stored list. Either way the dialog, the keep-screen-on
     * flag and all search state are cleared, which allows the next search to start.
     */
    private void onSearchRomFilesFinish() {
        if (!(mRunnable == null || mRunnable.mCancel)) {
            savePreferences();
            updateRomList();
        }
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRomPathList = null;
        mProgressDlg = null;
        mRunnable = null;
        mThread = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.romlist, menu);
        // Without a grid view the view-type and sort-type entries are removed.
        if (mGridView == null) {
            menu.removeItem(R.id.menu_romlist_view_type);
            menu.removeItem(R.id.menu_romlist_sort_type);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu entries may be missing, for example in the TV popup's menu, hence the null checks.
        MenuItem item = menu.findItem(R.id.menu_romlist_hide_duplicate_files);
        if (item != null) {
            item.setCheckable(true);
            item.setChecked(mHideDuplicateFiles);
        }
        item = menu.findItem(R.id.menu_romlist_hide_remote_games);
        if (item != null) {
            item.setCheckable(true);
            item.setChecked(mHideRemoteGames);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rate:
                Utils.rateDialog(this);
                break;
            case R.id.share:
                Utils.share(this);
                break;
            case R.id.menu_romlist_view_type:
                onViewType();
                break;
            case R.id.menu_romlist_sort_type:
                onSortType();
                break;
            case R.id.menu_romlist_hide_duplicate_files:
                onHideDuplicateFiles();
                break;
            case R.id.menu_romlist_hide_remote_games:
                onHideRemoteGames();
                break;
            case R.id.menu_romlist_preferences:
                showPreferencesActivity();
                break;
            case R.id.menu_romlist_manage_save_data:
                showSaveDataManageActivity();
                break;
            default:
                break;
        }
        return true;
    }

    private void onViewType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_romlist_view_type);
        builder.setNegativeButton(R.string.button_cancel, null);
        // The chosen index is the new view type: 0 list, 1 small grid, 2 large grid.
        builder.setSingleChoiceItems(R.array.title_array_view_type, mViewType, (dialogInterface, item) -> {
            if (item != -1) {
                mViewType = item;
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                p.edit().putInt(PREF_VIEWTYPE, mViewType).apply();
                switchListView();
                runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void onSortType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_romlist_sort_type);
        builder.setNegativeButton(R.string.button_cancel, null);
        // Choosing the current sort type again flips the direction, while a new type starts
        // unreversed. Example: type 1 ascending, choose 1 again, and it becomes descending.
        builder.setSingleChoiceItems(R.array.title_array_sort_type, mSortType, (dialogInterface, type) -> {
            if (type != -1) {
                if (mSortType == type) {
                    mSortReverse = !mSortReverse;
                } else {
                    mSortReverse = false;
                }
                mSortType = type;
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                p.edit().putInt(PREF_SORTTYPE, mSortType).apply();
                p.edit().putBoolean(PREF_SORTREVERSE, mSortReverse).apply();
                sortRomList(mRomInfo.getItem(mLastPosition));
                runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Both toggles reset the saved position, because hiding or showing entries shifts indices,
     * then reload everything from preferences.
     */
    private void onHideDuplicateFiles() {
        mHideDuplicateFiles = !mHideDuplicateFiles;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        p.edit().putBoolean(PREF_HIDEDUPLICATEFILES, mHideDuplicateFiles).apply();
        p.edit().putInt(PREF_LASTPOSITION, 0).apply();
        updateRomList();
    }

    private void onHideRemoteGames() {
        mHideRemoteGames = !mHideRemoteGames;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        p.edit().putBoolean(PREF_HIDEREMOTEGAMES, mHideRemoteGames).apply();
        p.edit().putInt(PREF_LASTPOSITION, 0).apply();
        updateRomList();
    }

    private void showPreferencesActivity() {
        startActivityForResult(new Intent(this, EmuPrefActivity.class), 0);
    }

    private void showHelpDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.help_dialog, null);
        ((TextView) view.findViewById(R.id.textView_help)).setText(R.string.msg_rom_help);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.menu_help);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_romlist_search_usage, (dialogInterface, i) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, getString(R.string.app_name) + " " + getString(R.string.keyword_search_usage));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ignored) { }
        });
        builder.show();
    }

    /**
     * Ignored while finishing, while the engine has a game open, or while busy with a launch. The
     * position is saved before the file is checked.
     */
    private void startGame(int position, boolean autoLoad) {
        if (!isFinishing() && !GbaEngine.isOpened() && !mBusy) {
            mLastPosition = position;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_LASTPOSITION, mLastPosition).apply();
            Item item = mRomInfo.getItem(position);
            File savePath = new File(item.getPath());
            // A local file is launched only if its save folder is writable. A missing file that is
            // remote is downloaded instead, and any other missing file shows an error toast.
            if (savePath.exists()) {
                SaveFileName.init(this);
                SaveFileName.importSaveFile(item.getPath());
                if (!EmuEnvironment.isKitkatOrLater() || isAvailableSaveDir(savePath)) {
                    mBusy = true;
                    mAutoLoadState = autoLoad;
                    startEmuActivity(item.getPath());
                    return;
                }
                showSaveDirErrorMsg();
            } else if (item.isRemote()) {
                Log.e("RomList", "IsUrl");
                startDownload(item);
            } else {
                Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Request code 3; onActivityResult clears mBusy and refreshes this ROM's entry when the
     * emulator returns.
     */
    private void startEmuActivity(String path) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Path", path);
        intent.putExtra("AutoLoad", mAutoLoadState);
        startActivityForResult(intent, 3);
    }

    /**
     * Refreshes the thumbnail and the item for the played path, and re-sorts only when sort type 3
     * is active and the emulator returned RESULT_OK. Any exception, such as a missing result
     * intent, falls back to a full reload.
     */
    private void onEmuActivityFinish(int result, Intent intent) {
        try {
            String path = intent.getStringExtra("Path");
            updateAutoSaveStateBitmap(path);
            mRomInfo.updateItemFromPath(path);
            if (result == RESULT_OK && mSortType == 3) {
                sortRomList(mRomInfo.getItem(mLastPosition));
            }
            runOnUiThread(() -> mAdapter.notifyDataSetChanged());
        } catch (Exception e) {
            updateRomList();
        }
    }

    /**
     * Checks the redirected save folder when one is set, otherwise the folder holding the ROM.
     */
    private boolean isAvailableSaveDir(File defaultSavePath) {
        String dir = SaveFileName.getCurrentSaveDir();
        if (dir != null) {
            return isWritableDir(dir);
        }
        return isWritableDir(defaultSavePath.getParent());
    }

    /**
     * Tests by creating and deleting a temporary file. A file that already exists still counts as
     * writable, because only an IOException returns false.
     */
    private boolean isWritableDir(String dir) {
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        File file = new File(dir + "test.tmp");
        try {
            file.createNewFile();
            file.delete();
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    private void showSaveDirErrorMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_notice));
        builder.setMessage(R.string.msg_error_savedir);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    /**
     * Skipped while the activity is finishing, since a dialog cannot be shown then.
     */
    private void showEmptyDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(R.string.msg_rom_not_found);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.menu_help, (dialog, which) -> { dialog.dismiss(); showHelpDialog(); });
            builder.show();
        }
    }

    /**
     * Opens the folder picker at the current root. Request code 1 stores the result and starts a
     * new search.
     */
    private void showRomDirActivity() {
        Intent intent = new Intent(this, RomsDirActivity.class);
        intent.putExtra("StartPath", mRomRootDir);
        startActivityForResult(intent, 1);
    }

    private void showSaveDataManageActivity() {
        // Save data cannot be managed while the engine has a game open.
        if (!GbaEngine.isOpened()) {
            startActivityForResult(new Intent(this, SaveDataActivity.class), 2);
        }
    }

    /**
     * Request codes are 1 for the ROM folder picker, 2 for the save data manager and 3 for the
     * emulator.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An interstitial is attempted on every result, whatever the request code.
        AdsUtils.showInterstitialAd(true, this, () -> {});
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The chosen folder is persisted before searching, so it becomes the root for
                    // later searches.
                    mRomRootDir = data.getStringExtra("ResultPath");
                    PreferenceManager.getDefaultSharedPreferences(RomsActivity.this).edit().putString(PREF_ROMROOTDIR, mRomRootDir).apply();
                    startSearchRomFiles();
                    return;
                }
                return;
            case 2:
                updateRomList();
                return;
            case 3:
                mBusy = false;
                onEmuActivityFinish(resultCode, data);
                return;
            default:
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!GbaEngine.isOpened()) {
            getMenuInflater().inflate(R.menu.romlist_ctx, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info position indexes the currently visible items.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Item romItem = mRomInfo.getItem(menuInfo.position);
        switch (item.getItemId()) {
            case R.id.menu_romlistctx_start_new:
                AdsUtils.showInterstitialAd(isRunning, this, () -> startGame(menuInfo.position, false));
                break;
            case R.id.menu_romlistctx_rename:
                showRenameDialog(romItem);
                break;
            case R.id.menu_romlistctx_show_info:
                showInformationDialog(romItem);
                break;
            case R.id.menu_romlistctx_del_rom:
                showDeleteRomFileDialog(romItem);
                break;
            case R.id.menu_romlistctx_del_data:
                showDeleteDataFileDialog(romItem);
                break;
            default:
                break;
        }
        // Every choice, including unknown ids, is also passed to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Local ROMs are hidden by overwriting their path key with "/", and remote ones are dropped
     * from the JSON list. The file stays on disk. Preference work runs on the computation
     * scheduler and the item removal on the main thread.
     */
    private void hideRomFile(Item item) {
        compositeDisposable.add(Observable.fromCallable(() -> {
            if (!item.isRemote()) {
                replacePreferencesPath(item.getPath(), PATH_EMPTY);
            } else {
                removeFromRemoteList(item);
            }
            return true;
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).doOnError(throwable -> Log.e("RomsActivity", "removeFromRemoteList problem")).subscribe(aBoolean -> {
            mRomInfo.removeItem(item);
            mRomInfo.buildSectionIndex();
            runOnUiThread(() -> mAdapter.notifyDataSetChanged());
            // When the last item goes, the searched flag is cleared so the next start does not
            // load an empty list.
            if (mRomInfo.getItemCount() == 0) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                p.edit().putBoolean(PREF_SEARCH, false).apply();
            }
        }));
    }

    /**
     * Removes the first stored remote entry whose path equals the item's path, then writes the
     * list back as JSON.
     */
    private void removeFromRemoteList(Item item) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String json = p.getString("remoteGames", "[{}]");
        Gson gson = new Gson();
        List<Item> remoteItems = gson.fromJson(json, new TypeToken<List<Item>>() {
        }.getType());
        for (int i = 0; remoteItems != null && i < remoteItems.size(); i++) {
            if (item.getPath().equals(remoteItems.get(i).getPath())) {
                remoteItems.remove(i);
                break;
            }
        }

        p.edit().putString("remoteGames", gson.toJson(remoteItems)).apply();
    }

    /**
     * Drops the cached thumbnail and loads it again, so a fresh auto-save image replaces the stale
     * one.
     */
    private void updateAutoSaveStateBitmap(String romPath) {
        if (mBitmapCache != null) {
            String saveStateBitmapPath = SaveFileName.getAutoSaveBitmapPath(romPath);
            mBitmapCache.remove(saveStateBitmapPath);
            mBitmapCache.getBitmap(saveStateBitmapPath);
        }
    }

    /**
     * Also refreshes the item and re-sorts, because the item's play data can change once its
     * auto-save state is gone.
     */
    private void deleteAutoSaveState(Item item) {
        String autoSaveStatePath = SaveFileName.getAutoSaveStatePath(item.getPath());
        File file = new File(autoSaveStatePath);
        if (file.exists()) {
            file.delete();
        }
        String saveStateBitmapPath = SaveFileName.getAutoSaveBitmapPath(item.getPath());
        file = new File(saveStateBitmapPath);
        if (file.exists()) {
            file.delete();
            if (mBitmapCache != null) {
                mBitmapCache.remove(saveStateBitmapPath);
            }
        }
        item.update();
        sortRomList(item);
        runOnUiThread(() -> mAdapter.notifyDataSetChanged());
    }

    private void deleteSaveState(Item item) {
        // Save-state slots 0 to 9, each with its state file and its thumbnail.
        for (int i = 0; i < 10; i++) {
            File file = new File(SaveFileName.getSaveStatePath(item.getPath(), i));
            if (file.exists()) {
                file.delete();
            }
            file = new File(SaveFileName.getSaveStateBitmapPath(item.getPath(), i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void deleteSaveFile(Item item) {
        File file = new File(SaveFileName.getSaveFilePath(item.getPath()));
        if (file.exists()) {
            file.delete();
        }
        file = new File(SaveFileName.getRtcFilePath(item.getPath()));
        if (file.exists()) {
            file.delete();
        }
    }

    private void deleteCheatFile(Item item) {
        File file = new File(SaveFileName.getCheatFilePath(item.getPath()));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Removes the auto-save state, the save and clock files, the ten state slots and the cheat
     * file, but leaves the ROM.
     */
    private void deleteAllDataFile(Item item) {
        deleteAutoSaveState(item);
        deleteSaveFile(item);
        deleteSaveState(item);
        deleteCheatFile(item);
    }

    /**
     * Deletes the ROM file and its preference or remote entry on the computation scheduler, then
     * removes the item on the main thread, as hideRomFile does.
     */
    private void deleteRomFile(Item item) {
        compositeDisposable.add(Observable.fromCallable(() -> {
            File romFile = new File(item.getPath());
            if (romFile.exists()) {
                romFile.delete();
            }
            if (!item.isRemote()) {
                replacePreferencesPath(item.getPath(), PATH_EMPTY);
            } else {
                removeFromRemoteList(item);
            }
            return true;
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).doOnError(throwable -> Log.e("RomsActivity", "deleteRomFile problem")).subscribe(aBoolean -> {
            mRomInfo.removeItem(item);
            mRomInfo.buildSectionIndex();
            runOnUiThread(() -> mAdapter.notifyDataSetChanged());
            if (mRomInfo.getItemCount() == 0) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                p.edit().putBoolean(PREF_SEARCH, false).apply();
            }
        }));
    }

    /**
     * Data files are removed first, while the item still holds its path; deleteRomFile then runs
     * in the background.
     */
    private void deleteRomFileAndAllDataFile(Item item) {
        deleteAllDataFile(item);
        deleteRomFile(item);
    }

    /**
     * Rewrites the first numbered key equal to oldPath. When none is found before the first empty
     * key, nothing changes. "/" entries are skipped so a hidden slot is never reused.
     */
    private void replacePreferencesPath(String oldPath, String newPath) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        int i = 0;
        while (true) {
            String file = p.getString(PREF_PATH + i, "");
            if (file.length() == 0) {
                return;
            }
            if (!file.equals(PATH_EMPTY) && file.equals(oldPath)) {
                break;
            }
            i++;
        }
        p.edit().putString(PREF_PATH + i, newPath).apply();
    }

    private void showDeleteRomFileDialog(final Item item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.getName());
        builder.setNegativeButton(R.string.button_cancel, null);
        // The checked row picks the action: 0 hides, 1 deletes the ROM, 2 deletes the ROM and all
        // its data.
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            switch (checked) {
                case 0:
                    hideRomFile(item);
                    break;
                case 1:
                    deleteRomFile(item);
                    break;
                case 2:
                    deleteRomFileAndAllDataFile(item);
                    break;
                default:
                    break;
            }
        });
        // OK is enabled only once a row is checked, and it starts disabled right after the dialog
        // is shown.
        builder.setSingleChoiceItems(R.array.title_array_del_rom, -1, (dialog, which) -> ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which != -1));
        builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void showDeleteDataFileDialog(final Item item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.getName());
        builder.setNegativeButton(R.string.button_cancel, null);
        // Rows 0 to 4 map to auto-save state, save states, save file, cheat file, and all of them.
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            switch (checked) {
                case 0:
                    deleteAutoSaveState(item);
                    break;
                case 1:
                    deleteSaveState(item);
                    break;
                case 2:
                    deleteSaveFile(item);
                    break;
                case 3:
                    deleteCheatFile(item);
                    break;
                case 4:
                    deleteAllDataFile(item);
                    break;
                default:
                    break;
            }
        });
        builder.setSingleChoiceItems(R.array.title_array_del_data, -1, (dialog, which) -> ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which != -1));
        builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void showInformationDialog(Item item) {
        // The size the engine reports is shown next to the file size on disk.
        long romSize = GbaEngine.getROMSize(item.getPath());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_romlist_rom_info));
        builder.setNegativeButton(R.string.button_ok, null);
        builder.setMessage(String.format(getString(R.string.format_romlist_rom_info), item.getNameExt(), item.getDir(), formatFileSize(item.getSize()), formatFileSize(romSize), formatLastPlayed(item.getLastPlayedDay(), item.getLastPlayed())));
        builder.show();
    }

    /**
     * Uses binary units. Example: 16777216 bytes is at least 1048576, so 16.0 goes to the MB
     * format. -1 shows the error text.
     */
    public String formatFileSize(long size) {
        String text;
        if (size == -1) {
            text = getString(R.string.format_romlist_filesize_error);
        } else if (size >= 1073741824) {
            text = String.format(getString(R.string.format_romlist_filesize_gb), size / 1073741824.0f);
        } else if (size >= 1048576) {
            text = String.format(getString(R.string.format_romlist_filesize_mb), size / 1048576.0f);
        } else if (size >= 1024) {
            text = String.format(getString(R.string.format_romlist_filesize_kb), size / 1024.0f);
        } else {
            text = String.format(getString(R.string.format_romlist_filesize_b), size);
        }
        return text;
    }

    /**
     * lastPlayed is a day count and dateModified a timestamp, with -1 meaning never played. That
     * text is empty in grid views and shown only in the list view.
     */
    private String formatLastPlayed(int lastPlayed, long dateModified) {
        if (dateModified == -1) {
            String NEVER_PLAYED = "";
            if (mViewType == 0) {
                NEVER_PLAYED = getString(R.string.msg_romlist_not_played);
            }
            return NEVER_PLAYED;
        }

        String modified;
        // A negative day count means a future date, shown with its absolute value. Months are
        // whole 30-day steps and years 365-day steps. Example: 45 gives 1 month and 800 gives 2
        // years.
        if (lastPlayed < 0) {
            modified = String.format(getString(R.string.format_romlist_future), -lastPlayed);
        } else if (lastPlayed == 0) {
            modified = getString(R.string.format_romlist_today);
        } else if (lastPlayed == 1) {
            modified = getString(R.string.format_romlist_yesterday);
        } else if (lastPlayed < 30) {
            modified = String.format(getString(R.string.format_romlist_days), lastPlayed);
        } else if (lastPlayed < 60) {
            modified = String.format(getString(R.string.format_romlist_month), lastPlayed / 30);
        } else if (lastPlayed < 365) {
            modified = String.format(getString(R.string.format_romlist_months), lastPlayed / 30);
        } else if (lastPlayed < 730) {
            modified = String.format(getString(R.string.format_romlist_year), lastPlayed / 365);
        } else {
            modified = String.format(getString(R.string.format_romlist_years), lastPlayed / 365);
        }
        return mDateFormat.format(dateModified) + " (" + modified + ")";
    }

    /**
     * Keeps the folder and the extension and lets the user edit only the base name. Example:
     * "Game.gba" keeps ".gba", and a new name "Other" becomes dir + "Other.gba".
     */
    private void showRenameDialog(final Item item) {
        String ext;
        final String dir = item.getDir();
        final String nameExt = item.getNameExt();
        final int pos = nameExt.lastIndexOf(".");
        if (pos != -1) {
            ext = nameExt.substring(pos);
        } else {
            ext = "";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.menu_romlistctx_rename));
        final EditText editText = new EditText(this);
        editText.setText(item.getName());
        editText.setMaxLines(1);
        builder.setView(editText);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        final AlertDialog dialog = builder.show();
        // The click handler is replaced after show, so the dialog stays open when the name is
        // rejected or the rename fails.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String newName = editText.getText().toString();
            if (newName.length() != 0) {
                // Dots are refused too, so the user cannot change the kept extension.
                char[] invalidChars = new char[]{'.', '*', '/', '\\', '\"', ':', '?', '<', '>', '|'};
                for (int i = 0; i < invalidChars.length; i++) {
                    if (newName.contains("" + invalidChars[i])) {
                        Toast.makeText(this, R.string.msg_romlist_error_invalidchar, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (renameRomFile(item, dir + newName + ext)) {
                    dialog.dismiss();
                } else {
                    Toast.makeText(this, R.string.msg_romlist_error_rename, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Index 0 of both lists is the ROM itself, followed by its save files in the order
     * createSaveFileList returns. The first pass refuses any existing target so nothing is moved
     * unless every target is free.
     */
    private boolean renameRomFile(Item item, String newPath) {
        String oldPath = item.getPath();
        ArrayList<String> oldFileList = SaveFileName.createSaveFileList(oldPath);
        ArrayList<String> newFileList = SaveFileName.createSaveFileList(newPath);
        oldFileList.add(0, oldPath);
        newFileList.add(0, newPath);
        int i;
        for (i = 0; i < oldFileList.size(); i++) {
            File oldFile = new File(oldFileList.get(i));
            File newFile = new File(newFileList.get(i));
            if (!newFile.equals(oldFile) && newFile.exists()) {
                return false;
            }
        }
        for (i = 0; i < oldFileList.size(); i++) {
            File oldFile = new File(oldFileList.get(i));
            File newFile = new File(newFileList.get(i));
            // Files that are absent or unchanged are skipped, and the first failed rename returns
            // false.
            if (!newFile.equals(oldFile) && oldFile.exists() && !oldFile.renameTo(newFile)) {
                return false;
            }
        }
        // The item, its stored path key, the section index and the sort order are updated, in that
        // order.
        item.update(newPath);
        replacePreferencesPath(oldPath, newPath);
        mRomInfo.buildSectionIndex();
        sortRomList(item);
        runOnUiThread(() -> mAdapter.notifyDataSetChanged());
        return true;
    }

    /**
     * Popup version of the options menu for the non-touch Menu button; it reuses the same prepare
     * and select handlers.
     */
    private void showTVOptionsMenu() {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.buttonMenu));
        getMenuInflater().inflate(R.menu.romlist_tv, popupMenu.getMenu());
        onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popupMenu.show();
    }

    /**
     * Stars show how recently a game was played: 0 to 3 days gives 3, 4 to 14 gives 2, 15 to 29
     * gives 1, otherwise 0. Stars appear only on Jelly Bean or later.
     */
    private int getStarCount(long lastPlayed) {
        int i = 0;
        if (EmuEnvironment.isJellyBeanOrLater() && lastPlayed >= 0) {
            if (lastPlayed <= 3) {
                i = 3;
            } else if (lastPlayed <= 14) {
                i = 2;
            } else if (lastPlayed < 30) {
                i = 1;
            }
        }
        return i;
    }

    /**
     * Request 1 starts a search and request 2 reloads; a denial or an empty result only refreshes
     * the view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            switchListView();
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    startSearchRomFiles();
                    return;
                case 2:
                    updateRomList();
                    return;
                default:
                    return;
            }
        } else {
            switchListView();
        }
    }

    /**
     * Reads mRomInfo directly, so any change to that model needs notifyDataSetChanged on the UI
     * thread.
     */
    public class RomListAdapter extends BaseAdapter implements SectionIndexer, Filterable {
        private Context mContext;
        private LayoutInflater mInflater;

        RomListAdapter(Object context) {
            mContext = (Context) context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mRomInfo.getItemCount();
        }

        public Object getItem(int position) {
            return mRomInfo.getItem(position);
        }

        /**
         * Positions serve as ids, so ids are not stable across sorting or filtering.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused across view types, so a row inflated for the list could be reused
            // after switching to the grid.
            if (convertView == null) {
                convertView = mInflater.inflate(mViewType != 0 ? R.layout.romlist_item2 : R.layout.romlist_item, null);
            }

            ImageView imageView;
            RatingBar ratingBar = convertView.findViewById(R.id.ratingBar_romitem);
            imageView = convertView.findViewById(R.id.imageView_romitem_image);

            TextView nameTextView = convertView.findViewById(R.id.textView_romitem_name);
            switch (mViewType) {
                case 1:
                    nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SMALL);
                    break;
                case 2:
                    nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_LARGE);
                    break;
            }

            if (mRomInfo.getItemCount() > position) {
                if (mRomInfo.getItem(position) == null) {
                    return convertView;
                }

                Item item = mRomInfo.getItem(position);
                // Only local items force the rating and image visible here; the blocks below can
                // hide them again.
                if (!item.isRemote()) {
                    ratingBar.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                }
                Download download = item.getDownload();
                String name = item.getName();
                if (download == null) {
                    nameTextView.setText(name);
                } else {

                    // Replaces the download hint in the stored name with the status text. Example:
                    // "Game\n (Need Downloading)" while downloading at 42 shows "Game |
                    // Downloading 42 %".
                    name = name.replace("\n (Need Downloading)", " " + getStatusString(download.getStatus()));

                    Status status = item.getDownload().getStatus();
                    if (status == Status.DOWNLOADING || status == Status.PAUSED) name += " " + download.getProgress() + " %";

                    nameTextView.setText(name);
                }
                TextView subInfo = convertView.findViewById(R.id.textView_romitem_subinfo);
                if (subInfo != null) {
                    subInfo.setText(String.format(getString(R.string.format_romlist_sub_info), formatLastPlayed(item.getLastPlayedDay(), item.getLastPlayed()), formatFileSize(item.getSize())));
                }
                if (ratingBar != null) {
                    int stars = getStarCount(item.getLastPlayedDay());
                    if (stars == 0) {
                        ratingBar.setVisibility(View.GONE);
                    } else {
                        ratingBar.setVisibility(View.VISIBLE);
                        ratingBar.setNumStars(stars);
                        ratingBar.setRating(stars);
                    }
                }
                if (mBitmapCache != null) {
                    String bitmapPath = SaveFileName.getAutoSaveBitmapPath(item.getPath());
                    // A cache hit is shown at once. Otherwise a blank bitmap is shown while
                    // BitmapLoadTask loads the thumbnail off the UI thread.
                    Bitmap bitmap = mBitmapCache.getCachedBitmap(bitmapPath);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        new BitmapLoadTask(bitmapPath, imageView, mBitmapCache, mDefBitmap).execute();
                        imageView.setImageBitmap(mBlankBitmap);
                    }
                    // The tag records which thumbnail this reused view now expects, and
                    // BitmapLoadTask checks it before setting its result.
                    imageView.setTag(bitmapPath);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.layout_romitem_image).setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        public Filter getFilter() {
            // performFiltering runs on the filter's worker thread against the backup list, so
            // repeated queries always filter the full set rather than the last result.
            return new Filter() {
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    mRomInfo.setItems((ArrayList) results.values);
                    runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                }

                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<Item> tempList = new ArrayList<>();
                    // A null or empty query restores every backup item. Otherwise names are
                    // matched as lowercase substrings of the trimmed query; for example "MAR "
                    // matches "Mario".
                    if (charSequence == null || charSequence.toString().length() <= 0) {
                        filterResults.count = mRomInfo.getBKItemCount();
                        filterResults.values = mRomInfo.getBackupItems();
                    } else {
                        for (int i = 0; i < mRomInfo.getBKItemCount(); i++) {
                            if (mRomInfo.getBKItem(i).getName().toLowerCase().contains(charSequence.toString().trim().toLowerCase())) {
                                tempList.add(mRomInfo.getBKItem(i));
                            }
                        }
                        filterResults.count = tempList.size();
                        filterResults.values = tempList;
                    }
                    return filterResults;
                }
            };
        }

        public Object[] getSections() {
            return mRomInfo.getIndexer().getSections();
        }

        public int getPositionForSection(int section) {
            return mRomInfo.getIndexer().getPositionForSection(section);
        }

        public int getSectionForPosition(int position) {
            // Returns section 0 when no indexer has been built yet.
            return mRomInfo.getIndexer() != null ? mRomInfo.getIndexer().getSectionForPosition(position) : 0;
        }
    }

    /**
     * Loads one thumbnail through the cache in the background and falls back to the default bitmap
     * when loading returns null.
     */
    public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private BitmapCache mBitmapCache;
        private ImageView mImageView;
        private String mPath;
        private Bitmap mDefBitmap;

        BitmapLoadTask(String path, ImageView v, BitmapCache bitmapCache, Bitmap defBitmap) {
            mPath = path;
            mImageView = v;
            mBitmapCache = bitmapCache;
            mDefBitmap = defBitmap;
        }

        protected Bitmap doInBackground(Void... unused) {
            return mBitmapCache.getBitmap(mPath);
        }

        protected void onPostExecute(Bitmap result) {
            // The view may have been reused for another row meanwhile, so the result is set only
            // if the tag still names this path.
            if (mImageView.getTag().equals(mPath)) {
                mImageView.setImageBitmap(result == null ? mDefBitmap : result);
            }
        }
    }
}
