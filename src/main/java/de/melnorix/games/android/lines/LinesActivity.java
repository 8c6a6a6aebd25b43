/*
 * Hosts the game in a four-page swipe pager (game field, global scores, local scores and an HTML
 * help page), plus a banner ad. onCreate sets things up in order: a keystore master key, then a
 * highscore storage whose files are read and written through that key, then the game field
 * restored from encrypted preferences or, failing that, the plain ones, then the pages. onPause
 * saves the game to encrypted preferences and cancels background work, and onResume schedules the
 * periodic highscore refresh again. The other public methods take a View and act as click handlers
 * for undo, a new game and sharing a screenshot.
 */
package de.melnorix.games.android.lines;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;
import de.melnorix.games.android.util.HighscoreWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LinesActivity extends Activity {


    private WebView helpView;
    // key size
    public static final int KEY_SIZE = 256;


    // alias for master key used for highscore file encryption
    private static final String MASTER_KEY_ALIAS = "LINES_MASTER_KEY";

    // specification for master key

    public static final KeyGenParameterSpec SPEC = new KeyGenParameterSpec.Builder(
            MASTER_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE)
            .build();

    // master key for highscore file encryption

    private MasterKey masterKey;
    /**
     * Swipes between the entries of views; page indexes 0 to 3 are the game, global scores, local
     * scores and help, and onPageSelected relies on that order.
     */
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private GameField gameField;
    private ArrayList<View> views;
    /**
     * Page titles, indexed like views so that getPageTitle(i) names views.get(i).
     */
    private String[] titles;
    /**
     * Static and public, so other code can reach the highscore store; each onCreate replaces it
     * with a new instance built on this activity.
     */
    public static  HighscoreStorage<HighscoreEntry> highscoreStorage;
    private LocalHighscoreAdapter localHighscoreAdapter;
    private GlobalHighscoreAdapter globalHighscoreAdapter;
    private static final String LOG_TAG = LinesActivity.class.getName();
    /**
     * Called when the activity is first created.
     */



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // initialise master key for highscore file encryption
        try {
            // The spec's alias must equal the alias given to the builder; the spec fixes a 256-bit
            // key for GCM with no padding, usable to encrypt and decrypt.
            masterKey = new MasterKey.Builder(this, MASTER_KEY_ALIAS)
                    .setKeyGenParameterSpec(SPEC).build();
            Log.i(LOG_TAG, "creating master key" + masterKey);

        } catch (Exception e) {
            // Failure is only logged; masterKey then stays null and startup continues.
            Log.e(LOG_TAG, "error creating master key", e);
        }


        // initialize highscore storage
        highscoreStorage= new HighscoreStorage<HighscoreEntry>(this, HighscoreEntry.class) {

            private EncryptedFile openFile(String filename) throws GeneralSecurityException, IOException {
                File file = new File(getContext().getFilesDir(), filename);
                // Every highscore file goes through masterKey with the 4 KB segment AES-GCM
                // scheme, so a file written here must be read back with the same key and scheme.
                return new EncryptedFile.Builder(getContext(), file, LinesActivity.this.masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
            }

            @Override
            protected OutputStream writeFile(String filename) {
                try {
                    // remove existing file before writing it anew
                    File file = new File(getContext().getFilesDir(), filename);
                    // EncryptedFile refuses to open an output stream on an existing file, so the
                    // old file is removed first and each write replaces the whole file.
                    if (file.exists()) {
                        file.delete();
                    }

                    EncryptedFile encryptedFile = openFile(filename);

                    return encryptedFile.openFileOutput();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error opening encrypted file " + filename, e);
                    // Errors are logged and returned to the caller as a null stream rather than
                    // thrown.
                    return null;
                }
            }

            @Override
            protected InputStream readFile(String filename) {
                try {
                    EncryptedFile encryptedFile = openFile(filename);
                    return encryptedFile.openFileInput();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error opening encrypted file " + filename, e);
                    // A missing file or a key error also ends here as a null stream.
                    return null;
                }
            }
        };


        // prepare application
        setContentView(R.layout.main);
        // prepare admob


        // Load ads.
        MobileAds.initialize(this, initializationStatus ->
            Log.d(LOG_TAG,"mobile ads initialised:"+ initializationStatus.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds"))
        );
        // The ad view comes from the main layout, so it can only be found after setContentView.
        AdView adView = findViewById(R.id.mainAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // prepare pager

        pager = this.findViewById(R.id.mainPager);

        // The game field gets the same storage instance that the score adapters below read their
        // lists from.
        gameField = new GameField(this,highscoreStorage);

        // load game state
        // and reconstruct stuff from there
        SharedPreferences prefs = getEncryptedPrefs();
        // Falls back to the old plain preferences when encrypted ones cannot be opened or do not
        // yet hold GameField.GAME_STATE, so older saved games still load.
        if (prefs == null || !prefs.contains(GameField.GAME_STATE)) {
            Log.w(LOG_TAG, "reading from unsecure preferences");
            // migrate obsolete data
            prefs = getPreferences(Context.MODE_PRIVATE);
        }
        // prefs is either the encrypted store or the plain activity preferences here, never null.
        gameField.loadGameState(prefs);

        // Four titles, one for each page added to views below, in the same order.
        titles = new String[] {getString(R.string.app_name), getString(R.string.globalScores), getString(R.string.localScores), getString(R.string.help)};

        views = new ArrayList<View>();
        views.add(gameField);

        ListView highscoreView = new ListView(this);
        // The global list is built from the storage's global, local and shadow lists; the adapter
        // is kept in a field so onPageSelected can refresh it.
        highscoreView.setAdapter(globalHighscoreAdapter = new GlobalHighscoreAdapter(highscoreStorage.getGlobal(),highscoreStorage.getLocal(), highscoreStorage.getShadow()  ,this,gameField));

        views.add(highscoreView);

        ListView localHighscoreView = new ListView(this);
        // Passes the game's active entry so the local list can highlight it.
        localHighscoreView.setAdapter(localHighscoreAdapter = new LocalHighscoreAdapter(highscoreStorage.getLocal(),gameField.activeHighscoreEntry,this,gameField));


        views.add(localHighscoreView);

        // HELP!
        helpView = new WebView(this);
        // Translucent black, alpha 0xA0 out of 0xFF.
        helpView.setBackgroundColor(0xA0000000);
        String helpDocument ="";
        try {
            InputStream helpStream = getResources().openRawResource(R.raw.help);
            // available() is taken as the whole resource length and a single read fills the
            // buffer; new String then decodes it with the platform default charset.
            byte[] buffer = new byte[helpStream.available()];
            helpStream.read(buffer);
            helpDocument = new String(buffer);
            Log.d(LOG_TAG,helpDocument);
            helpStream.close();
        } catch (IOException e) {
            // On a read error helpDocument stays empty and the help page shows nothing.
            e.printStackTrace();
        }
        // Loaded with an empty base URL and parsed as UTF-8 HTML.
        helpView.loadDataWithBaseURL("", helpDocument, "text/html", "utf-8", null);

        views.add(helpView);




        // The pages are built once and kept in views; the adapter only attaches and detaches those
        // same instances, so a page keeps its state when swiped away and back.
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = views.get(position);
                container.addView(v);
                return v;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself, so identity is the match.
                return view == object;
            }
        };
        pager.setAdapter(pagerAdapter);


        // refresh highscore lists when their page gets selected

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Positions follow the order of views: 1 is the global list, 2 the local list, and
                // the game and help pages get no refresh.
                switch (position) {
                    case 1:
                        // refresh the global best scores
                        Log.d(LOG_TAG,"change score dataset");
                        // The global list is rebuilt through resetList, while the local one below
                        // only redraws from its current list.
                        globalHighscoreAdapter.resetList();
                    break;
                    case 2:
                        // refresh the local best scores
                        localHighscoreAdapter.notifyDataSetChanged();
                    break;
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

    }


    /**
     * Opens the encrypted game_state preferences with a default-alias master key, not the
     * LINES_MASTER_KEY used for highscore files; returns null on any failure so callers can fall
     * back.
     */
    protected SharedPreferences getEncryptedPrefs() {
        try {
            return EncryptedSharedPreferences.create(
                    this,
                    "game_state",
                    new MasterKey.Builder(this)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.e(LOG_TAG, "master key exception", e);
            return null;
        }
    }

    protected void onPause() {
        super.onPause();
        // The game is saved only to the encrypted store; the plain preferences read in onCreate
        // are never written here, and prefs is null if the store cannot be opened.
        SharedPreferences prefs = getEncryptedPrefs();
        gameField.pauseLines(prefs);
        // stop all background work

        Log.d(LOG_TAG,"canceling all pending work");
        // Cancels every WorkManager job of the app, the highscore refresh included, which onResume
        // schedules again.
        WorkManager.getInstance(this).cancelAllWork();
    }

    protected void onResume() {
        super.onResume();
        gameField.resumeLines();

        // restart worker for refreshing online highscore

        Log.d(LOG_TAG,"schedule periodic updated of highscores");

        // Runs HighscoreWorker every 10 minutes between a resume and the next pause.
        PeriodicWorkRequest periodicRefresh = new PeriodicWorkRequest.Builder(HighscoreWorker.class, 10, TimeUnit.MINUTES).build();
        // With KEEP, a highscoreWork that is still queued is left as it is, so a repeated resume
        // does not restart its schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("highscoreWork", ExistingPeriodicWorkPolicy.KEEP,periodicRefresh);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes a View to fit the click handler signature and hands the undo to the game field.
     */
    public void performUndo(View view){
        gameField.performUndo();

    }

    /**
     * Saves a JPEG screenshot of the whole window under cache/images, named by the current time to
     * the second, then offers it with a subject and text through a share chooser.
     */
    public void shareApp(View view) {
        View rootView = view.getRootView();
        // "HH" is a 24-hour clock, so screenshots taken twelve hours apart get different names.
        CharSequence now = DateFormat.format("yyyy-MM-dd_HH_mm_ss", new Date());

        // The result of mkdirs is not checked; it is false when the folder already exists.
        File imagePath = new File(getCacheDir(), "images");
        imagePath.mkdirs();
        File path = new File(imagePath, now + ".jpg");

        Log.i(LOG_TAG, " path: " + path);
        try {
            // The drawing cache is switched on only for the copy and turned off again straight
            // after.
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache(true);

            // copy the cached bitmap so it can be compressed after the cache is destroyed
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.destroyDrawingCache();
            rootView.setDrawingCacheEnabled(false);


            FileOutputStream outputStream = new FileOutputStream(path);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO exception while saving screenshot", e);
        }


        Intent recommendationIntent = new Intent(Intent.ACTION_SEND);
        recommendationIntent.setType("image/jpeg");
        // The authority must match a FileProvider declared for the app whose paths cover the cache
        // images folder, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(this, "de.melnorix.games.android.lines.provider", path);
        recommendationIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // Lets the app that receives the intent read the content URI.
        recommendationIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        recommendationIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommendation_subject));
        recommendationIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommendation_body));
        Log.i(LOG_TAG, "sending intent " + recommendationIntent);
        startActivity(Intent.createChooser(recommendationIntent, getString(R.string.share_via)));
    }

    public void restartGame(View view) {
        // Shows the game field's new-game dialog rather than restarting at once, so the user
        // confirms the choice.
        gameField.newGameDialog.show();

    }
}
