/*
 * Drives a storage screen that shows a 5-by-20 grid of coloured blocks, fills it through a timed,
 * paced analysis, then sorts the blocks by colour while asking the package manager to free cache
 * space. onCreate reads the "CacheDefrag" preferences, starts FileCounter, decides through
 * shouldDefrag whether a run is due, schedules a repeating alarm and either shows a dialog or
 * starts AnalysisTask at once. The three AsyncTasks work on background threads and post Messages
 * to mHandler, which updates the shared ProgressDialog, the file count and the five row layouts on
 * the main thread. The sort messages move block views that the analysis messages created, so a
 * rearrangement works on the grid an earlier AnalysisTask drew. The colour sequence is shared
 * between runs through preferences, SaveLoad and BarData.
 */
package com.dralafen.defrag;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ocpsoft.pretty.time.PrettyTime;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class home_activity extends ActionBarActivity {

    /**
     * Passed as the requested byte count to freeStorageAndNotify in clearCache; the largest long
     * is used as the amount to free.
     */
    private final static long ALL_YOUR_CACHE_ARE_BELONG_TO_US = Long.MAX_VALUE;
    /**
     * Blocks in the grid: five rows of NOC each, 5 × 20 = 100. Both tasks loop exactly this many
     * times.
     */
    public final static int NUMBER_OF_BARS = 100;
    /**
     * MINUTS is used as a height in dp (height_bar = 30 × density). MILLIS is the milliseconds per
     * second, used for the interstitial retry delay and the 15-minute step in
     * getLastAnalysisHours.
     */
    public final static int SECONDS = 30, MINUTS = 30, MILLIS = 1000;
    public final static int REAL_MULTIPLY = 50;
    /**
     * Blocks per row. width_bar is the screen width divided by this value, and getLayout and
     * detectMultiple turn a flat index into a row and a column with it.
     */
    public final static int NOC = 20;
    /**
     * DEBUG_MIN sets the bounds of the pause per swap in StartRearangement: 4 × 50 = 200 to 4 ×
     * 250 = 1000 ms.
     */
    public static final int DEBUG_MIN = 4, DEBUG_MAX = 20;
    /**
     * Created lazily on the first clearCache call and reused after that.
     */
    private CachePackageDataObserver mClearCacheObserver;
    private static final int RESULT_SETTINGS = 1;
    private InterstitialAd interstitial;
    /**
     * Set once an interstitial has actually been shown. From then on showInterstitial stops
     * rescheduling itself.
     */
    private boolean hasShownInterstitial = false;
    private View backgroundFade;
    private TextView tvHint;
    /**
     * Static, so one task reference is shared by every instance of the activity. Each
     * StartAnalysis call replaces it.
     */
    static AnalysisTask analysisTask;
    StartRearangement startRearangement;
    FileCounter fc;
    SaveLoad saveLoad;
    TableLayout tContent;
    SharedPreferences prefs, newPrefs;
    TextView tvLastRun, tvLastRunTitle;
    TextView tvFreeSpace, tvFreeSpaceTitle;
    ProgressDialog dialog;
    long analysed_at;
    Handler handler = new Handler();
    AdView mAdView;

    LinearLayout llStart;
    int current_space_free;
    /**
     * shouldDefrag decides what a tap on llVertical does. It is cleared when a rearrangement
     * finishes.
     */
    boolean isFirstRun, hasDefragged, isAnalysed, isAlarmSet, shouldDefrag = false;

    SharedPreferences.Editor editor;
    LinearLayout LinLayH1, LinLayH2, LinLayH3, LinLayH4, LinLayH5, llVertical;
    int width_bar, height_bar;
    String savedIntArray;
    /**
     * Replaced by BarData.getAllBars() in both tasks. The handler reads it to label
     * MSG_SORT_STORAGE_BAR swaps, so it must hold the same list the sorter is swapping.
     */
    ArrayList<BarItem> allBarItems = new ArrayList<BarItem>();
    /**
     * Codes handled by mHandler: a progress text line, a new block, a swap of two blocks, and the
     * running file count.
     */
    private final int MSG_ADD_GENERAL_STRING = 1, MSG_ADD_BAR_ITEM = 2, MSG_SORT_STORAGE_BAR = 3, MSG_FILE_COUNT = 4;

    Handler mHandler;
    TextView tvFilesTitle, tvFiles;
    private int fileCount = 0;
    private boolean menuItemsVisible = false;

    /**
     * Retries every MILLIS ms until the interstitial has loaded and is shown. It is posted 5 s
     * after a rearrangement starts and removed when that run ends or the activity is destroyed.
     */
    private Runnable showInterstitial = new Runnable() {

        @Override
        public void run() {
            if (!hasShownInterstitial) {
                displayInterstitial();
                mHandler.postDelayed(showInterstitial, MILLIS);
            }
        }
    };

    public home_activity() {
        // Built in the constructor, which runs on the main thread, so messages from the background
        // tasks are handled there and may touch widgets. The cases that use dialog rely on the
        // sending task having created it in onPreExecute.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ADD_GENERAL_STRING:
                        dialog.setProgress(msg.arg1);
                        dialog.setMessage((String) msg.obj);
                        break;
                    case MSG_ADD_BAR_ITEM:
                        BarItem _bi = (BarItem) msg.obj;
                        dialog.setProgress(msg.arg1);
                        // Centres the dialog's built-in message view while scanning.
                        TextView tvMessage = (TextView) dialog.findViewById(android.R.id.message);
                        tvMessage.setGravity(Gravity.CENTER);
                        dialog.setMessage(getResources().getString(R.string.scanning) + _bi.getMessage() + "...");
                        addStorageBarItem(_bi);
                        break;
                    case MSG_SORT_STORAGE_BAR:
                        // arg1 is the position the block came from (i) and arg2 the position it
                        // goes to (j). Progress follows j, which runs from 0 to 99 against
                        // setMax(100).
                        dialog.setMessage(getResources().getString(R.string.old) + allBarItems.get(msg.arg1).getMessage() + getResources().getString(R.string._new) + allBarItems.get(msg.arg2).getMessage());
                        dialog.setProgress(msg.arg2);
                        updateLayout(msg.arg1, msg.arg2);
                        break;
                    case MSG_FILE_COUNT:
                        tvFiles.setText("" + msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        saveLoad = new SaveLoad(this);
        tvLastRunTitle = (TextView) findViewById(R.id.tvLastRunTitle);
        tvFreeSpaceTitle = (TextView) findViewById(R.id.tvFreeSpaceTitle);
        tvFilesTitle = (TextView) findViewById(R.id.tvFilesTitle);
        tvLastRun = (TextView) findViewById(R.id.tvLastRun);
        tvFreeSpace = (TextView) findViewById(R.id.tvFreeSpace);
        tvFiles = (TextView) findViewById(R.id.tvFiles);

        llStart = (LinearLayout) findViewById(R.id.llStart);
        tContent = (TableLayout) findViewById(R.id.tContent);
        llVertical = (LinearLayout) findViewById(R.id.llVertical);
        LinLayH1 = (LinearLayout) findViewById(R.id.LinLayH1);
        LinLayH2 = (LinearLayout) findViewById(R.id.LinLayH2);
        LinLayH3 = (LinearLayout) findViewById(R.id.LinLayH3);
        LinLayH4 = (LinearLayout) findViewById(R.id.LinLayH4);
        LinLayH5 = (LinearLayout) findViewById(R.id.LinLayH5);

        backgroundFade = this.findViewById(R.id.backgroundFade);

        tvHint = (TextView) findViewById(R.id.tvHint);

        // Private store for run state: isFirstRun, isAnalysed, hasDefragged, run_at, analysed_at,
        // savedIntArray and the alarm flag.
        prefs = getSharedPreferences("CacheDefrag", MODE_PRIVATE);

        newPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        editor = prefs.edit();

        // Block size: with 1080 px width, width_bar = 1080 / 20 = 54 px. At density 2, height_bar
        // = 30 × 2 = 60 px.
        float scale = getResources().getDisplayMetrics().density;
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated

        // Runs before Utils.sFree, sApps and sMedia are read here and by AnalysisTask.
        Utils.calculatePercentages();

        width_bar = width / NOC;
        height_bar = (int) (MINUTS * scale);

        // The first call subtracts 5% of total space and stores that amount in Utils.sDifference.
        storageIndicator(true);

        Tracker t = ((app) getApplication()).getTracker();
        t.setScreenName("home_activity");
        t.send(new HitBuilders.AppViewBuilder().build());

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = (AdView) this.findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        // When the banner loads, it is shown and a 50 dp bottom margin is reserved on tContent so
        // the banner does not cover the grid.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tContent.getLayoutParams();
                lp.setMargins(0, 0, 0, Utils.dpToPx(getResources(), 50));
                tContent.setLayoutParams(lp);
            }
        });

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        // Create ad request.
        adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);


        // The same key string is written by StartRearangement.onPostExecute, so both spellings
        // must stay identical.
        current_space_free = prefs.getInt("current_sapce_free", Utils.sFree);

        int correction = Math.abs(current_space_free - Utils.sFree);

        // isFirstRun is true on a fresh install and is set back to true after every rearrangement.
        // The next launch that finds a run due therefore clears isAnalysed once.
        isFirstRun = prefs.getBoolean("isFirstRun", true);
        hasDefragged = prefs.getBoolean("hasDefragged", false);
        isAlarmSet = prefs.getBoolean("alarm_set", false);

        BarData.init();
        setTextFields();
        fc = new FileCounter();
        fc.execute(new String[]{});


        // More than 5 steps means at least 90 minutes since the last analysis. correction is the
        // absolute difference between the stored and the current Utils.sFree. It is 0 when
        // "current_sapce_free" is missing, because the default is Utils.sFree itself.
        if (getLastAnalysisHours() > 5 || correction > 10 || !hasDefragged) {
            shouldDefrag = true;

            if (isFirstRun) {
                editor.putBoolean("isAnalysed", false).apply();
                editor.putBoolean("isFirstRun", false).apply();
            }

        }

        // When nothing is due, the hint text is set after 500 ms on the main-thread handler.
        if (!shouldDefrag) {
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    tvHint.setText(getResources().getString(R.string.cache_defrag_not_needed));
                }
            };
            handler.postDelayed(run, 500);
        }


        // The alarm is scheduled only once; the persisted flag stops later launches from
        // rescheduling it.
        if (!isAlarmSet) {
            setAlarm();
            editor.putBoolean("alarm_set", true).apply();
        }


        // When the key is true the dialog is skipped and the analysis runs at speed 15. Otherwise
        // the dialog's buttons start it at 10 or 25.
        boolean showNewDialog = prefs.getBoolean("show_download_new", false);

        if (showNewDialog)
            StartAnalysis(15);
        else
            showNewDialog();

        // listeners
        llVertical.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Gives press feedback by swapping the background colour. Returning false lets the
                // click listener still fire.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    llVertical.setBackgroundColor(getResources().getColor(R.color.greyy));
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    llVertical.setBackgroundColor(getResources().getColor(R.color.grey));
                }
                return false;
            }
        });

        llVertical.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // "Yes" starts StartRearangement and queues the interstitial retry loop 5 s later.
                // "Later" only closes the dialog.
                if (shouldDefrag) {

                    new AlertDialog.Builder(home_activity.this)
                            .setMessage(getResources().getString(R.string.takes_while))
                            .setPositiveButton(getResources().getString(R.string.yes), new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startRearangement = new StartRearangement();
                                    startRearangement.execute(new String[]{});
                                    mHandler.postDelayed(showInterstitial, 5000);
                                }
                            })
                            .setNeutralButton(getResources().getString(R.string.later), new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                } else {
                    // When no defrag is due, a tap replaces this listener with one that only shows
                    // a toast, and passes itself on to it, so this tap shows the toast too.
                    llVertical.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Toast.makeText(home_activity.this, getResources().getString(R.string.all_good), Toast.LENGTH_SHORT).show();
                        }
                    });
                    llVertical.performClick();
                }
            }
        });
    }

    private void showNewDialog() {
        // Not cancelable, so one of its three buttons must be chosen, and each one starts
        // AnalysisTask. The speed value scales every pause in that task.
        new AlertDialog.Builder(this).setTitle(R.string.dialog_new_app_title).setCancelable(false).setMessage(R.string.dialog_new_app_message)
                .setPositiveButton(R.string.dialog_new_app_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartAnalysis(10);
                        try {
                            // Tries the store app's market URI first and falls back to the web
                            // page when no activity handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.storage.clean")));

                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.storage.clean")));
                        }
                        ((app) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("new_app").setAction("download").build());
                    }
                })
                .setNeutralButton(R.string.dialog_new_app_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartAnalysis(10);
                        ((app) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("new_app").setAction("later").build());
                    }
                })
                .setNegativeButton(R.string.dialog_new_app_never, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StartAnalysis(25);
                                editor.putBoolean("show_download_new", true);
                                ((app) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("new_app").setAction("never").build());
                            }
                        }
                )
                .setIcon(R.drawable.google_play)
                .show();
    }

    private void showShareDialog() {
        // The checkbox stores show_rateshare as the inverse of its state, and
        // StartRearangement.onPostExecute reads it before showing this dialog.
        View dialog_layout = LayoutInflater.from(this).inflate(R.layout.dialog_succes, null);
        CheckBox cbShowRateShare = (CheckBox) dialog_layout.findViewById(R.id.cbNeverShowAgain);
        cbShowRateShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("show_rateshare", !isChecked).apply();
                ((app) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("complete").setAction("checked:" + isChecked).build());
            }
        });
        new AlertDialog.Builder(this).setTitle(R.string.succes).setView(dialog_layout).setPositiveButton(R.string.dialog_share_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=com.dralafen.defrag");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Without an activity for the market URI, the exception is swallowed and only the
                // analytics event is sent.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                }
                ((app) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("complete").setAction("rate").build());
            }
        }).setNeutralButton(R.string.dialog_share_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((app) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("complete").setAction("close").build());
            }
        }).setNegativeButton(R.string.dialog_share_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds one explicit text intent per installed activity from the four listed
                // package names. The first becomes the chooser target and the rest go in as
                // EXTRA_INITIAL_INTENTS. If none match, a plain text chooser is shown. If no share
                // activity exists at all, nothing is launched.
                List<Intent> targetShareIntents = new ArrayList<Intent>();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

                if (!resInfos.isEmpty()) {

                    for (ResolveInfo resInfo : resInfos) {
                        String packageName = resInfo.activityInfo.packageName;
                        if (packageName.contains("com.whatsapp") || packageName.contains("com.facebook.orca") ||
                                packageName.contains("com.viber.voip") || packageName.contains("jp.naver.line.android")) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.dialog_share_text));
                            intent.setPackage(packageName);
                            targetShareIntents.add(intent);
                        }
                    }
                    if (!targetShareIntents.isEmpty()) {
                        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getResources().getString(R.string.dialog_share_share));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                        startActivity(chooserIntent);
                    } else {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.dialog_share_text));
                        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.dialog_share_share)));
                    }

                }
                ((app) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("complete").setAction("share").build());
            }
        }).setIcon(android.R.drawable.ic_menu_share)
                .show();
    }

    private void setTextFields() {
        // A run_at of 0 means no rearrangement has been recorded. Otherwise PrettyTime renders the
        // elapsed time as a phrase in the current locale.
        long run_at = prefs.getLong("run_at", 0);
        PrettyTime p = new PrettyTime();
        p.setLocale(getBaseContext().getResources().getConfiguration().locale);
        tvLastRun.setText(run_at != 0 ? p.format(new Date(run_at)) : getResources().getString(R.string.never));
        tvLastRunTitle.setText(R.string.last_run);
        tvFreeSpaceTitle.setText(R.string.free_space);
        tvFilesTitle.setText(R.string.files);
    }

    /**
     * Counts only regular files, recursing into every non-file entry, and posts the running total
     * after each file. The field is set to the incoming counter on entry and returned, so the
     * caller carries on from the subtree's total. Example: starting at 0 with file f1 then a
     * folder of two files, f1 gives 1, the recursion starts at 1 and returns 3. Directories whose
     * listFiles returns null are skipped.
     */
    private int getFileCount(File file, int counter) {
        fileCount = counter;
        File[] dirs = file.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isFile()) {
                    fileCount++;
                    sendMessage(fileCount);
                } else {
                    fileCount = getFileCount(dir, fileCount);
                }
            }
        }
        return fileCount;
    }

    /**
     * One MSG_FILE_COUNT message per file; the handler shows arg1 in tvFiles.
     */
    private void sendMessage(int arg) {
        Message msg = mHandler.obtainMessage(MSG_FILE_COUNT);
        msg.arg1 = arg;
        mHandler.sendMessage(msg);
    }

    private void setAlarm() {

        // Action and data take part in Intent.filterEquals, so they decide which PendingIntent
        // getService returns; the extra does not.
        Intent alarmIntent = new Intent(home_activity.this, service.class);
        alarmIntent.setData(Uri.parse("cdf://" + 99));
        alarmIntent.setAction(String.valueOf(99));
        alarmIntent.putExtra("cdf://", 99);

        PendingIntent displayIntent = PendingIntent.getService(home_activity.this, 0, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The first wake-up is three days from now, and it repeats every three days with
        // RTC_WAKEUP, starting the service even from sleep.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                3 * AlarmManager.INTERVAL_DAY,
                displayIntent);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;

        // Back finishes the activity directly; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            res = true;
        } else
            res = super.onKeyDown(keyCode, event);
        return res;
    }

    /**
     * Looks up PackageManager's freeStorageAndNotify(long, IPackageDataObserver) by reflection and
     * invokes it. If the method is missing or the call fails, the stack trace is printed and the
     * run continues. It is called from StartRearangement's background thread.
     */
    private final void clearCache() {
        if (mClearCacheObserver == null) {
            mClearCacheObserver = new CachePackageDataObserver();
        }
        final PackageManager mPM = getPackageManager();
        try {
            final Class[] classes = new Class[]{long.class, IPackageDataObserver.class};
            final Method freeStorageAndNotify = mPM.getClass().getMethod("freeStorageAndNotify", classes);
            try {
                freeStorageAndNotify.invoke(mPM, ALL_YOUR_CACHE_ARE_BELONG_TO_US, mClearCacheObserver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first call, 5% of total space is subtracted from free space and kept in
     * Utils.sDifference. With a total of 16000 and 8000 free, this shows (7200 / 16000) * 100 =
     * 45%.
     */
    public void storageIndicator(boolean isFirst) {


        // With isFirst false nothing is subtracted, so the same 8000 of 16000 shows 50% instead of
        // 45%.
        float totalSpaceInternal = Utils.getInternalStorageSpace();

        float partialSpace = 0;

        if (isFirst) {
            partialSpace = (float) (totalSpaceInternal * 0.05);
            Utils.sDifference = (int) partialSpace;
        }

        float freeSpaceInternal = Utils.getInternalFreeSpace() - partialSpace;
        int percentageFree = (int) (freeSpaceInternal / totalSpaceInternal * 100);
        tvFreeSpace.setText(percentageFree + "%");
    }

    /**
     * Blocks the calling background thread for a random time between the given bounds. An
     * interruption is only printed.
     */
    private void sleeping(int min, int max) {
        try {
            Thread.sleep(Utils.getRandomIntBetween(min, max));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // counted in steps of 15 minutes, capped at 100
    private int getLastAnalysisHours() {
        // Also stores the read value in analysed_at. A missing key defaults to now, giving 0. One
        // step is MILLIS × 60 × 15 = 900000 ms, so 2 hours gives 8.
        analysed_at = prefs.getLong("analysed_at",
                System.currentTimeMillis());
        int lastAnalysisHours = (int) ((System.currentTimeMillis() - analysed_at) / (MILLIS * 60 * 15));
        if (lastAnalysisHours > 100)
            lastAnalysisHours = 100;
        return lastAnalysisHours;
    }


    /**
     * The speed value becomes AnalysisTask._duration and scales every pause in it.
     */
    public void StartAnalysis(int speed) {
        analysisTask = new AnalysisTask(speed);
        analysisTask.execute(new String[]{});
    }

    /**
     * Only the block's colour code is used to draw; its message is used by the handler for the
     * dialog text.
     */
    private void addStorageBarItem(BarItem bi) {
        drawChart(bi.getColor());
    }

    /**
     * Swaps the blocks at two flat grid positions. Both views are picked before any removal, and
     * removeView works by reference, so the shifting of indices inside a shared row does not
     * matter. Example: from 25 is row 2, column 5, and to 3 is row 1, column 3. When a row has
     * fewer children than the target index, addView throws and vTo is appended to that row's end
     * instead.
     */
    private void updateLayout(int from, int to) {

        View vFrom = getLayout(from).getChildAt(detectMultiple(from));
        View vTo = getLayout(to).getChildAt(detectMultiple(to));

        //Remove The old View
        getLayout(from).removeView(vFrom);
        //Add to new Postion
        getLayout(to).addView(vFrom, detectMultiple(to));

        //Remove New View
        getLayout(to).removeView(vTo);

        try {
            getLayout(from).addView(vTo, detectMultiple(from));
        } catch (Exception e) {
            getLayout(from).addView(vTo);
        }
        getLayout(from).invalidate();
        getLayout(to).invalidate();
    }

    private int detectMultiple(int i) {
        // i / NOC is integer division before the float conversion, so check is the row number.
        // Example: 47 / 20 = 2, and 47 − 20 × 2 = 7 is the column.
        float check = (i / NOC);
        if (check > 0) {
            return (int) (i - (NOC * check));
        } else
            return i;
    }

    /**
     * Colour codes 1 to 4 map to red, blue, yellow and green; any other code keeps the drawable's
     * own colour. The code is kept as the view's tag. The row is chosen from the total child
     * count, so blocks fill rows of 20 from left to right and top to bottom.
     */
    public void drawChart(int color) {

        LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = li.inflate(R.layout.block, null);
        view.setBackgroundResource(R.drawable.background);
        GradientDrawable gd = (GradientDrawable) view.getBackground().getCurrent();


        if (color == 1)
            gd.setColor(getResources().getColor(R.color.red));
        else if (color == 2)
            gd.setColor(getResources().getColor(R.color.blue));
        else if (color == 3)
            gd.setColor(getResources().getColor(R.color.yellow));
        else if (color == 4)
            gd.setColor(getResources().getColor(R.color.green));

        view.setTag(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width_bar, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        int allChild = LinLayH1.getChildCount() + LinLayH2.getChildCount() + LinLayH3.getChildCount() + LinLayH4.getChildCount() + LinLayH5.getChildCount();
        getLayout(allChild).addView(view);
    }

    /**
     * Positions 0 to 19 map to LinLayH1, 20 to 39 to LinLayH2, and so on up to 80 to 99 on
     * LinLayH5; any other position gives null.
     */
    private LinearLayout getLayout(int position) {

        if (position < NOC)
            return LinLayH1;
        else if (position < NOC * 2)
            return LinLayH2;
        else if (position < NOC * 3)
            return LinLayH3;
        else if (position < NOC * 4)
            return LinLayH4;
        else if (position < NOC * 5)
            return LinLayH5;
        else
            return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending interstitial retries from running after the activity is gone.
        if (showInterstitial != null)
            mHandler.removeCallbacks(showInterstitial);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The settings item is hidden while a task runs. The tasks toggle menuItemsVisible and
        // call invalidateOptionsMenu to rerun this. It starts false, so settings stay hidden until
        // the first task finishes.
        MenuItem settings = menu.findItem(R.id.menu_settings);
        settings.setVisible(menuItemsVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent settingsIntent;

        // handle item selection
        switch (item.getItemId()) {
            case R.id.menu_settings:
                settingsIntent = new Intent(this, preference_activity.class);
                startActivityForResult(settingsIntent, RESULT_SETTINGS);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from settings, the current configuration is applied through
        // onConfigurationChanged, which rebuilds the texts from setTextFields.
        switch (requestCode) {
            case RESULT_SETTINGS:
                Configuration conf = getResources().getConfiguration();
                onConfigurationChanged(conf);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setTextFields();

    }

    /**
     * onPreExecute shows the progress dialog. doInBackground frees cache and sorts the bar list by
     * colour, posting one swap message per move. onPostExecute records the run and refreshes the
     * screen.
     */
    public class StartRearangement extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(home_activity.this, R.style.CPD);
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setProgressDrawable(getResources().getDrawable(R.drawable.mpb));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.setMax(100);
            // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it,
            // while the dialog itself stays non-cancelable.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.show();

            Animation animationFadeIn = AnimationUtils.loadAnimation(home_activity.this, R.anim.fade_in);
            backgroundFade.setAnimation(animationFadeIn);
            backgroundFade.setVisibility(View.VISIBLE);

            menuItemsVisible = false;
            invalidateOptionsMenu();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            clearCache();
            allBarItems = BarData.getAllBars();
            int COLOR = 1;
            int j, i, size = allBarItems.size();
            boolean done = false;
            BarItem bi;
            StringBuilder str = new StringBuilder();
            // Walks the positions in order and swaps the first later bar of the current colour
            // into position j. When none is left, position j is searched again with the next
            // colour: 1 comes first, then 2, then 3. Once COLOR reaches 4, the remaining slots are
            // all green and are left as they are. allBarItems must hold at least NUMBER_OF_BARS
            // entries or get(j) throws.
            for (j = 0; j < NUMBER_OF_BARS; j++) {

                // bi is the block at j before the search; a match at i is swapped with it. For
                // colours 2,1 at j = 0, colour 1 is found at i = 1 and the order becomes 1,2. At j
                // = 1 no 1 is left, so COLOR becomes 2 and the search restarts at i = 1, where the
                // 2 is swapped with itself.
                bi = allBarItems.get(j);

                for (i = j; i < NUMBER_OF_BARS; i++) {

                    if (COLOR == 4) {
                        str.append(COLOR + ",");
                        break;
                    }

                    if (allBarItems.get(i).getColor() == COLOR) {
                        // Paces each swap so the grid change can be seen.
                        sleeping(DEBUG_MIN * 50, DEBUG_MIN * 250);
                        BarItem _bi = allBarItems.get(i);
                        allBarItems.set(j, _bi);
                        allBarItems.set(i, bi);
                        //Send message to update the UI;
                        sendMessage(i, j);
                        // One code per slot, so str ends as the sorted sequence, for example
                        // "1,1,2,3,4,4," for six slots.
                        str.append(COLOR + ",");
                        break;
                    } else if (i == size - 1 && !done) {
                        if (COLOR == 3) {
                            done = true;
                            COLOR = 4;
                        }
                        if (COLOR == 2) {
                            COLOR = 3;
                        }
                        if (COLOR == 1) {
                            COLOR = 2;
                        }
                        // search position j again with the next colour
                        i = j - 1;
                    }
                }
            }

            // The colour sequence is saved both to preferences and through saveLoad. AnalysisTask
            // later rebuilds the bars from the saveLoad copy.
            editor.putString("savedIntArray", str.toString()).commit();
            saveLoad.saveFile(home_activity.this, str.toString());
            return null;
        }


        private void sendMessage(int old, int _new) {
            Message msg = mHandler.obtainMessage(MSG_SORT_STORAGE_BAR);
            msg.arg1 = old;
            msg.arg2 = _new;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void onPostExecute(Boolean paramBoolean) {
            // Records the run: hasDefragged, run_at, the current Utils.sFree for the next
            // correction check, and isFirstRun = true. It then redraws the indicator without the
            // 5% deduction and shows the share dialog unless the user opted out.
            shouldDefrag = false;
            Animation animationFadeOut = AnimationUtils.loadAnimation(home_activity.this, R.anim.fade_out);
            backgroundFade.setAnimation(animationFadeOut);
            backgroundFade.setVisibility(View.INVISIBLE);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
            }
            tvHint.setText(getResources().getString(R.string.succes));
            editor.putBoolean("hasDefragged", true).commit();
            editor.putLong("run_at", System.currentTimeMillis()).commit();
            editor.putInt("current_sapce_free", Utils.sFree).commit();
            editor.putBoolean("isFirstRun", true).commit();
            storageIndicator(false);

            // stop trying to show the interstitial
            if (showInterstitial != null)
                mHandler.removeCallbacks(showInterstitial);

            boolean showRateAndShare = prefs.getBoolean("show_rateshare", true);
            if (showRateAndShare)
                showShareDialog();

            menuItemsVisible = true;
            invalidateOptionsMenu();

            setTextFields();


        }
    }

    /**
     * Counts the files under Environment.getRootDirectory() on a background thread. The UI sees
     * the count only through MSG_FILE_COUNT messages.
     */
    public class FileCounter extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            getFileCount(Environment.getRootDirectory(), 0);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean paramBoolean) {
        }
    }

    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
            hasShownInterstitial = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Two paths. Without a prior analysis and with a saved sequence under 10 characters, it shows
     * the general steps and draws 100 random colour codes. Otherwise it parses the saved sequence,
     * shuffles it by elapsed time and redraws it. Both paths append to BarData, post one
     * MSG_ADD_BAR_ITEM per block and save the sequence.
     */
    private class AnalysisTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Initialised when the task is constructed in StartAnalysis. barItemString needs at least
         * NUMBER_OF_BARS labels.
         */
        private String generalString[] = Utils.getGeneralString(home_activity.this),
                barItemString[] = Utils.getBarItemString();
        private int _duration;


        public AnalysisTask(int duration) {
            _duration = duration;
        }

        @Override
        protected void onPreExecute() {
            savedIntArray = prefs.getString("savedIntArray", "empty");
            // Read on the main thread before doInBackground starts.
            isAnalysed = prefs.getBoolean("isAnalysed", false);


            dialog = new ProgressDialog(home_activity.this, R.style.CPD);
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setMax(100);
            dialog.setProgressDrawable(getResources().getDrawable(R.drawable.mpb));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(" Message ");
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.show();

            Animation animationFadeIn = AnimationUtils.loadAnimation(home_activity.this, R.anim.fade_in);
            backgroundFade.setAnimation(animationFadeIn);
            backgroundFade.setVisibility(View.VISIBLE);

            menuItemsVisible = false;
            invalidateOptionsMenu();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            allBarItems = BarData.getAllBars();

            String afterDelete = saveLoad.loadFile(home_activity.this);

            // A full saved sequence of 100 codes is 200 characters. "4,4,4,4,4," is exactly 10 and
            // already takes the reuse path.
            if (!isAnalysed && afterDelete.length() < 10) {

                int j;
                for (j = 0; j < generalString.length; j++) {
                    try {
                        // Pauses _duration × 100 ms per line, so speed 10 gives 1 s. The line
                        // index becomes the dialog progress.
                        Thread.sleep(_duration * 100);
                        Message msg = mHandler.obtainMessage(MSG_ADD_GENERAL_STRING);
                        msg.arg1 = j;
                        msg.obj = generalString[j];
                        mHandler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                int value, i, randomPercent;
                StringBuilder str = new StringBuilder();
                BarItem bi;
                for (i = 0; i < NUMBER_OF_BARS; i++) {
                    sleeping(_duration, _duration * 5);

                    Random random = new Random();
                    // nextInt(101) + 1 gives 1 to 101. The Utils shares are used as cumulative
                    // thresholds. For example, with sFree 30, sApps 40 and sMedia 20: 25 gives 4,
                    // 50 gives 3, 85 gives 2, and 95 gives 1.
                    randomPercent = random.nextInt(101) + 1;

                    if (randomPercent < Utils.sFree) {
                        value = 4;
                    } else if (randomPercent < Utils.sFree + Utils.sApps)
                        value = 3;
                    else if (randomPercent < Utils.sFree + Utils.sApps + Utils.sMedia)

                        value = 2;
                    else
                        value = 1;

                    // Each position gets its own label from barItemString, which the handler shows
                    // while scanning.
                    bi = new BarItem(value,
                            barItemString[i]);

                    Message msg = mHandler.obtainMessage(MSG_ADD_BAR_ITEM);
                    msg.obj = bi;
                    msg.arg1 = i;
                    mHandler.sendMessage(msg);
                    BarData.addBarItem(bi);
                    str.append(value + ",");
                }
                // Saved to both preferences and the file. Setting isAnalysed makes later runs take
                // the reuse path.
                editor.putString("savedIntArray", str.toString()).commit();
                editor.putBoolean("isAnalysed", true).commit();
                saveLoad.saveFile(home_activity.this, str.toString());
            } else {
                savedIntArray = afterDelete;
                // Missing or non-numeric tokens become 4 (green). A saved "1,2," gives 1, 2 and
                // then 98 fours.
                StringTokenizer st = new StringTokenizer(savedIntArray, ",");
                int i, barItems[] = new int[NUMBER_OF_BARS];
                for (i = 0; i < NUMBER_OF_BARS; i++) {
                    try {
                        barItems[i] = Integer.parseInt(st.nextToken());
                    } catch (Exception e) {
                        barItems[i] = 4;
                    }
                }


                Random generator = new Random();

                // shuffle more bars the longer it has been since the last analysis
                for (i = 0; i < getLastAnalysisHours(); i++) {
                    int from = generator.nextInt(NUMBER_OF_BARS);

                    int to = generator.nextInt(NUMBER_OF_BARS);

                    int t1 = barItems[from];

                    int t2 = barItems[to];

                    barItems[from] = t2;
                    barItems[to] = t1;
                }

                StringBuilder str = new StringBuilder();
                for (i = 0; i < NUMBER_OF_BARS; i++) {
                    BarItem bi;
                    int value;
                    try {
                        sleeping(_duration, _duration * 6);
                        value = barItems[i];
                    } catch (Exception e) {
                        sleeping(_duration, _duration * 2);
                        value = 4;
                    }

                    bi = new BarItem(value,
                            barItemString[i]);
                    BarData.addBarItem(bi);

                    Message msg = mHandler.obtainMessage(MSG_ADD_BAR_ITEM);
                    msg.obj = bi;
                    msg.arg1 = i;
                    mHandler.sendMessage(msg);

                    str.append(value + ",");
                    // Saved after every block, so the stored sequence grows with each bar while
                    // the task runs.
                    editor.putString("savedIntArray", str.toString()).commit();
                    saveLoad.saveFile(home_activity.this, str.toString());
                }
            }

            // Refreshes the shared list from BarData after all blocks were added.
            allBarItems = BarData.getAllBars();

            return null;
        }

        @Override
        protected void onPostExecute(Boolean paramBoolean) {
            // Shows the start area and stamps analysed_at, which restarts the 15-minute step
            // count. The toast shows for speeds above 2, and all three shown callers pass 10, 15
            // or 25.
            llStart.setVisibility(View.VISIBLE);

            editor.putLong("analysed_at", System.currentTimeMillis()).commit();

            Animation animationFadeOut = AnimationUtils.loadAnimation(home_activity.this, R.anim.fade_out);
            backgroundFade.setAnimation(animationFadeOut);
            backgroundFade.setVisibility(View.INVISIBLE);

            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
            }

            if (_duration > 2)
                Toast.makeText(home_activity.this, getResources().getString(R.string.complete), Toast.LENGTH_SHORT).show();
            menuItemsVisible = true;
            invalidateOptionsMenu();
        }
    }

    /**
     * The callback is empty, so how much cache was freed does not affect the flow.
     */
    private class CachePackageDataObserver extends IPackageDataObserver.Stub {
        @Override
        public void onRemoveCompleted(final String packageName, final boolean succeeded) {
        }
    }

}
